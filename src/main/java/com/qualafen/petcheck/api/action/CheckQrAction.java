/*
 * Calls the check_qr endpoint with a GET whose query string comes from the intent's PARAMS bundle,
 * and turns the reply into either an error message or a list of Walk objects. Both outcomes reach
 * the result receiver through success(). Any exception thrown while parsing is caught in
 * AbstractAction.doInBackground and reported as a failure.
 */
package com.qualafen.petcheck.api.action;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.qualafen.petcheck.api.ApiService;
import com.qualafen.petcheck.api.PetCheckApiResponse;
import com.qualafen.petcheck.model.Walk;
import com.qualafen.petcheck.util.Constants;
import com.qualafen.petcheck.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.client.HttpClient;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckQrAction extends GetAbstractAction {

    /**
     * These are keys in PARAMS, and GetAbstractAction appends each non-null entry as a query
     * parameter.
     */
    public static final String EXTRA_QR_CODE = "qr_code";
    public static final String EXTRA_WALK_ID = "walk_id";
    public static final String EXTRA_OPTION = "option";
    public static final String EXTRA_WALKER_ID = "walker_id";

    private static final int SO_TIMEOUT = 5000;

    /**
     * The client passed in is replaced by one from ApiService.setUpHttpClient(SO_TIMEOUT), so this
     * action runs with its own timeout.
     */
    public CheckQrAction(Intent intent, HttpClient httpClient) {
        // set a timeout for communication with the API.
        super(intent, ApiService.setUpHttpClient(SO_TIMEOUT));
    }

    @Override
    protected String getUrl() {
        return Constants.BASE_URL + "check_qr";
    }

    @Override
    protected void parseResponse(String responseText) throws JSONException {

        Log.d(TAG, "Response: " + responseText);
        PetCheckApiResponse<ArrayList<Walk>> parsedResponse = new PetCheckApiResponse();

        // Any occurrence of the quoted key counts as an error reply; if the body is an array that
        // merely contains that key, new JSONObject throws JSONException and the caller reports
        // failure.
        if (responseText.contains("\"message\"")) {
            JSONObject responseJson = new JSONObject(responseText);

            // API returned an error message
            parsedResponse.setError(responseJson.optString("message"));

        } else {
            JsonParser parser = new JsonParser();
            // A body that is not an array makes getAsJsonArray throw, which is reported with the
            // generic failure message.
            JsonArray walksJson = parser.parse(responseText).getAsJsonArray();

            // A date that DateTimeDeserializer cannot parse becomes a null field rather than an
            // error.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(DateTime.class, new DateTimeDeserializer()).create();
            Walk[] walksArray = gson.fromJson(walksJson, Walk[].class);

            parsedResponse.setData(new ArrayList<>(Arrays.asList(walksArray)));
        }

        parsedResponse.setParams(PARAMS);

        success(parsedResponse);
    }


}
