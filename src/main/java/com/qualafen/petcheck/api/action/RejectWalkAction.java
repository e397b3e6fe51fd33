/*
 * Rejects an unscheduled walk by POSTing to the reject_unscheduled_walk endpoint, with the
 * parameters sent in the query string by the inherited POST request.
 */
package com.qualafen.petcheck.api.action;

import android.content.Intent;

import com.qualafen.petcheck.api.PetCheckApiResponse;
import com.qualafen.petcheck.model.Walk;
import com.qualafen.petcheck.util.Constants;
import com.qualafen.petcheck.util.Log;

import org.apache.http.client.HttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class RejectWalkAction extends PostAbstractAction {

    public static final String EXTRA_WALK_ID = "walk_id";

    public RejectWalkAction(Intent intent, HttpClient httpClient) {
        super(intent, httpClient);
    }

    @Override
    protected String getUrl() {
        return Constants.BASE_URL + "reject_unscheduled_walk";
    }

    @Override
    protected void parseResponse(String response) throws JSONException {
        Log.d(TAG, "Response: " + response);
        PetCheckApiResponse<Walk> parsed = new PetCheckApiResponse<Walk>();
        // Only the error side is ever filled: a reply with a quoted "message" key sets the error,
        // and any other reply reaches success with no data, so no Walk is set.
        if (response.contains("\"message\"")) {
            JSONObject parsedJson = new JSONObject(response);
            parsed.setError(parsedJson.optString("message"));
        }
        success(parsed);
    }

}
