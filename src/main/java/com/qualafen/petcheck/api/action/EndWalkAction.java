/*
 * Ends a walk by calling end_walk through the PostAbstractAction base, then delivers either the
 * API's error message or the updated Walk to the result receiver.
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

public class EndWalkAction extends PostAbstractAction {

    /**
     * The caller puts these keys in the PARAMS bundle for this request.
     */
    public static final String EXTRA_WALK_ID = "walk_id";
    public static final String EXTRA_WALKER_ID = "walker_id";
    public static final String EXTRA_TIMESTAMP = "ts";

    /**
     * ActionFactory builds actions by reflection through exactly this (Intent, HttpClient)
     * signature.
     */
    public EndWalkAction(Intent intent, HttpClient httpClient) {
        super(intent, httpClient);
    }

    @Override
    protected String getUrl() {
        return Constants.BASE_URL + "end_walk";
    }

    @Override
    protected void parseResponse(String responseText) throws JSONException {

        Log.d(TAG, "Response: " + responseText);
        PetCheckApiResponse<Walk> parsedResponse = new PetCheckApiResponse();

        // A body containing the quoted key is taken as an error object, not a walk.
        if (responseText.contains("\"message\"")) {
            JSONObject responseJson = new JSONObject(responseText);

            // API returned an error message
            parsedResponse.setError(responseJson.optString("message"));

        } else {

            // The adapter reads dates in the yyyy-MM-dd HH:mm:ss pattern in the device time zone;
            // a value it cannot parse leaves that field null.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(DateTime.class, new DateTimeDeserializer()).create();
            Walk walk = gson.fromJson(responseText, Walk.class);

            parsedResponse.setData(walk);
        }

        success(parsedResponse);
    }


}
