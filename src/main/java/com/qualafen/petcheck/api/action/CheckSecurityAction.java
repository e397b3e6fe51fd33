/*
 * Sends the walker's username and security answer as a GET query to security_check. It then
 * reports through success() either a failed attempt or the matching walker.
 */
package com.qualafen.petcheck.api.action;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualafen.petcheck.api.PetCheckApiResponse;
import com.qualafen.petcheck.model.Walker;
import com.qualafen.petcheck.util.Constants;
import com.qualafen.petcheck.util.FailedSecurityQuestion;
import com.qualafen.petcheck.util.Log;

import java.io.Serializable;

import org.apache.http.client.HttpClient;
import org.json.JSONException;

public class CheckSecurityAction extends GetAbstractAction {

    /**
     * These are PARAMS keys sent as query parameters.
     */
    public static final String EXTRA_USERNAME = "walker_username";
    public static final String EXTRA_ANSWER = "security_answer";

    public CheckSecurityAction(Intent intent, HttpClient httpClient) {
        super(intent, httpClient);
    }

    @Override
    protected String getUrl() {
        return Constants.BASE_URL + "security_check";
    }

    @Override
    protected void parseResponse(String responseText) throws JSONException {
        Log.d(TAG, "Response: " + responseText);

        PetCheckApiResponse<Serializable> parsedResponse = new PetCheckApiResponse<>();

        JsonParser parser = new JsonParser();
        JsonElement responseElement = parser.parse(responseText);

        // A JSON object with failed_attempts marks a wrong answer. lock_user and failed_message
        // must then be present too, or get returns null and the dereference throws, which
        // doInBackground turns into a generic failure.
        if (responseElement.isJsonObject() && responseElement.getAsJsonObject().get("failed_attempts") != null) {
            JsonObject responseObj = responseElement.getAsJsonObject();
            FailedSecurityQuestion question = new FailedSecurityQuestion();
            question.failed_attempts = responseObj.get("failed_attempts").getAsInt();
            question.is_locked = responseObj.get("lock_user").getAsInt();
            question.message = responseObj.get("failed_message").getAsString();
            // Both the error text and the FailedSecurityQuestion are set, so the receiver gets the
            // attempt count and lock flag along with the message.
            parsedResponse.setError(responseObj.get("failed_message").getAsString());
            parsedResponse.setData(question);
        } else {

            Gson gson = new Gson();
            // Any other body must be an array whose first element is the walker; an empty array,
            // or an object without failed_attempts, throws and is reported as a failure.
            Walker walker = gson.fromJson(responseElement.getAsJsonArray().get(0), Walker.class);
            parsedResponse.setData(walker);
        }


        success(parsedResponse);
    }

}
