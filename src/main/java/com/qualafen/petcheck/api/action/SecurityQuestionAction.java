/*
 * Fetches a walker's security question with a GET to the security_question endpoint and passes
 * either the question text or the server's error message to success.
 */
package com.qualafen.petcheck.api.action;

import android.content.Intent;

import com.google.gson.JsonParser;
import com.qualafen.petcheck.api.PetCheckApiResponse;
import com.qualafen.petcheck.util.Constants;
import com.qualafen.petcheck.util.Log;

import org.apache.http.client.HttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityQuestionAction extends GetAbstractAction {

    public static final String EXTRA_USERNAME = "walker_username";

    public SecurityQuestionAction(Intent intent, HttpClient httpClient) {
        super(intent, httpClient);
    }

    @Override
    protected String getUrl() {
        return Constants.BASE_URL + "security_question";
    }

    @Override
    protected void parseResponse(String response) throws JSONException {
        Log.d(TAG, "Response: " + response);
        PetCheckApiResponse<String> parsed = new PetCheckApiResponse<String>();
        if (response.contains("\"message\"")) {
            JSONObject parsedJson = new JSONObject(response);
            parsed.setError(parsedJson.optString("message"));
        } else {
            JsonParser jsonParser = new JsonParser();
            // The reply is read as a JSON array whose first element is the question, so ["Pet's
            // name?"] gives Pet's name?; an empty array or a non-array reply throws here instead
            // of reaching success.
            String securityQuestion = jsonParser.parse(response).getAsJsonArray().get(0).getAsString();
            parsed.setData(securityQuestion);
        }
        success(parsed);
    }

}
