/*
 * Starts a walk by POSTing to the start_walk endpoint, with its parameters in the query string,
 * and passes the reply to success as a Walk or as the server's error message.
 */
package com.qualafen.petcheck.api.action;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.qualafen.petcheck.api.PetCheckApiResponse;
import com.qualafen.petcheck.model.Walk;
import com.qualafen.petcheck.util.Constants;
import com.qualafen.petcheck.util.Log;

import org.apache.http.client.HttpClient;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class StartWalkAction extends PostAbstractAction {

    public static final String EXTRA_WALKER_ID = "walker_id";
    public static final String EXTRA_WALK_ID = "walk_id";
    public static final String EXTRA_TIMESTAMP = "ts";

    public StartWalkAction(Intent intent, HttpClient httpClient) {
        super(intent, httpClient);
    }

    @Override
    protected String getUrl() {
        return Constants.BASE_URL + "start_walk";
    }

    @Override
    protected void parseResponse(String response) throws JSONException {
        Log.d(TAG, "Response: " + response);
        PetCheckApiResponse<Walk> parsed = new PetCheckApiResponse<Walk>();
        if (response.contains("\"message\"")) {
            JSONObject parsedJson = new JSONObject(response);
            parsed.setError(parsedJson.optString("message"));
        } else {
            // DateTimeDeserializer lets Gson read Joda DateTime values in the reply.
            Gson gson = new GsonBuilder().
                    registerTypeAdapter(DateTime.class, new DateTimeDeserializer()).create();
            Walk walk = gson.fromJson(response, Walk.class);
            parsed.setData(walk);
        }
        // The request parameters are attached in both the error and the data case, so whoever
        // handles the response can still read the walker id, walk id and timestamp that were sent.
        parsed.setParams(PARAMS);
        success(parsed);
    }

}
