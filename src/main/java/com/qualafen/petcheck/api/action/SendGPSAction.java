/*
 * Uploads a batch of GPS positions for a walk to the gps_multiple_positions endpoint and hands the
 * reply to success as a Walk or an error message. The walk id travels in the URL, while the
 * positions string, already JSON, is sent unchanged as the request body.
 */
package com.qualafen.petcheck.api.action;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.qualafen.petcheck.api.PetCheckApiResponse;
import com.qualafen.petcheck.model.Walk;
import com.qualafen.petcheck.util.Constants;
import com.qualafen.petcheck.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class SendGPSAction extends PostAbstractAction {

    public static final String EXTRA_WALKER_ID = "walker_id";
    public static final String EXTRA_WALK_ID = "walk_id";
    public static final String EXTRA_POSITIONS = "positions";

    public SendGPSAction(Intent intent, HttpClient httpClient) {
        super(intent, httpClient);
    }

    @Override
    protected String getUrl() {
        return Constants.BASE_URL + "gps_multiple_positions";
    }

    @Override
    protected void parseResponse(String response) throws JSONException {
        Log.d(TAG, "Response: " + response);
        PetCheckApiResponse<Walk> parsed = new PetCheckApiResponse<Walk>();
        if (response.contains("\"message\"")) {
            JSONObject parsedJson = new JSONObject(response);
            parsed.setError(parsedJson.optString("message"));
        } else {
            // Registering DateTimeDeserializer makes Gson read any DateTime values in the reply
            // with it rather than by reflection.
            Gson gson = new GsonBuilder().
                    registerTypeAdapter(DateTime.class, new DateTimeDeserializer()).create();
            Walk walk = gson.fromJson(response, Walk.class);
            parsed.setData(walk);
        }
        success(parsed);
    }

    @Override
    protected HttpRequestBase getHttpRequest() {
        HttpPost httpRequest = new HttpPost(getUrl() +
                "?walk_id=" + PARAMS.getInt("walk_id"));
        String positions = PARAMS.getString("positions");

        httpRequest.addHeader("Accept", "application/json");
        httpRequest.addHeader("Content-type", "application/json");

        // If the entity cannot be built, only a log line is written and the POST goes out with the
        // JSON headers but no body.
        try {
            HttpEntity jsonEntity = new StringEntity(positions);
            httpRequest.setEntity(jsonEntity);
        } catch (Exception e) {
            Log.d(TAG, "Failed to parse json");
        }

        return httpRequest;
    }

}
