/*
 * Submits a walk by POSTing to the submit_walk endpoint, with the parameters keyed by the names
 * below placed in the query string by the inherited POST request, and passes success either a Walk
 * parsed from the reply or the server's error message.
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

public class SubmitWalkAction extends PostAbstractAction {

    public static final String EXTRA_WALKER_ID = "walker_id";
    public static final String EXTRA_WALK_ID = "walk_id";
    public static final String EXTRA_WALK_DURATION = "walk_duration";
    public static final String EXTRA_WALK_META = "walk_meta";
    public static final String EXTRA_COMMENTS = "comments";

    public SubmitWalkAction(Intent intent, HttpClient httpClient) {
        super(intent, httpClient);
    }

    @Override
    protected String getUrl() {
        return Constants.BASE_URL + "submit_walk";
    }

    @Override
    protected void parseResponse(String response) throws JSONException {
        Log.d(TAG, "Response: " + response);
        PetCheckApiResponse<Walk> parsed = new PetCheckApiResponse<Walk>();
        // A quoted "message" key anywhere in the reply marks it as an error object, so
        // {"message":"Walk not found"} sets the error Walk not found; any other reply must be a
        // Walk object, read with DateTimeDeserializer handling DateTime values.
        if (response.contains("\"message\"")) {
            JSONObject parsedJson = new JSONObject(response);
            parsed.setError(parsedJson.optString("message"));
        } else {
            Gson gson = new GsonBuilder().
                    registerTypeAdapter(DateTime.class, new DateTimeDeserializer()).create();
            Walk walk = gson.fromJson(response, Walk.class);
            parsed.setData(walk);
        }
        success(parsed);
    }

}
