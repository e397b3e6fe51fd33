/*
 * Verifies a scanned QR code for a walk with a GET to the verify_qr endpoint, turning a "message"
 * key in the JSON reply into the error and a "status" key into the data.
 */
package com.qualafen.petcheck.api.action;

import android.content.Intent;

import com.qualafen.petcheck.api.PetCheckApiResponse;
import com.qualafen.petcheck.util.Constants;
import com.qualafen.petcheck.util.Log;

import org.apache.http.client.HttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifyQrAction extends GetAbstractAction {

    public static final String EXTRA_WALK_ID = "walk_id";
    public static final String EXTRA_QR_CODE = "qr_code";

    public VerifyQrAction(Intent intent, HttpClient httpClient) {
        super(intent, httpClient);
    }

    @Override
    protected String getUrl() {
        return Constants.BASE_URL + "verify_qr";
    }

    @Override
    protected void parseResponse(String response) throws JSONException {
        Log.d(TAG, "Response: " + response);
        PetCheckApiResponse<String> parsed = new PetCheckApiResponse<String>();
        // The whole reply is parsed as one JSON object first, so a non-object reply throws
        // JSONException; if both keys appear message wins, and if neither does the response has no
        // data and no error.
        JSONObject parsedJson = new JSONObject(response);
        if (parsedJson.has("message")) {
            parsed.setError(parsedJson.optString("message"));
        } else if (parsedJson.has("status")) {
            parsed.setData(parsedJson.optString("status"));
        }
        success(parsed);
    }

}
