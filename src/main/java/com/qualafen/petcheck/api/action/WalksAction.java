/*
 * Fetches a walker's walks between a start and end with a GET to the walks endpoint and passes
 * them to success as a list, or passes the server's error message. The start and end parameters
 * are also parsed into Joda LocalDate values and handed to success with the result, whichever
 * branch was taken.
 */
package com.qualafen.petcheck.api.action;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.qualafen.petcheck.api.PetCheckApiResponse;
import com.qualafen.petcheck.model.Walk;
import com.qualafen.petcheck.util.Constants;
import com.qualafen.petcheck.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.client.HttpClient;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;

public class WalksAction extends GetAbstractAction {

    public static final String EXTRA_WALKER_ID = "walker_id";
    public static final String EXTRA_START = "start";
    public static final String EXTRA_END = "end";

    public WalksAction(Intent intent, HttpClient httpClient) {
        super(intent, httpClient);
    }

    @Override
    protected String getUrl() {
        return Constants.BASE_URL + "walks";
    }

    @Override
    protected void parseResponse(String response) throws JSONException {
        Log.d(TAG, "Response: " + response);
        PetCheckApiResponse<ArrayList<Walk>> parsed = new PetCheckApiResponse<ArrayList<Walk>>();
        if (response.contains("\"message\"")) {
            JSONObject parsedJson = new JSONObject(response);
            parsed.setError(parsedJson.optString("message"));
        } else {
            Gson gson = new GsonBuilder().
                    registerTypeAdapter(DateTime.class, new DateTimeDeserializer()).create();
            // The reply is a JSON array of walks, copied into a new ArrayList because
            // Arrays.asList returns a fixed-size view; an empty array yields an empty, growable
            // list.
            Walk[] walksArray = gson.fromJson(response, Walk[].class);
            ArrayList<Walk> walks = new ArrayList<Walk>(Arrays.asList(walksArray));
            parsed.setData(walks);
        }

        // LocalDate parses the start and end strings as ISO dates, so a badly formed string throws
        // here before success is called.
        success(parsed, new LocalDate(PARAMS.getString(EXTRA_START)), new LocalDate(PARAMS.getString(EXTRA_END)));
    }
}
