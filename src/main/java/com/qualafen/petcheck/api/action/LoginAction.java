/*
 * Logs a walker in by POSTing credentials to the login endpoint and handing the parsed reply to
 * success, either as a Walker built by Gson or as an error string.
 */
package com.qualafen.petcheck.api.action;

import android.content.Intent;

import com.google.gson.Gson;
import com.qualafen.petcheck.api.PetCheckApiResponse;
import com.qualafen.petcheck.model.Walker;
import com.qualafen.petcheck.util.Constants;
import com.qualafen.petcheck.util.Log;

import org.apache.http.Consts;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends username and password as a POST form body, so no URL holds the password. Success carries
 * either a Walker or the server's "message" text as an error.
 */
public class LoginAction extends PostAbstractAction {

    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_PASSWORD = "password";

    public LoginAction(Intent intent, HttpClient httpClient) {
        super(intent, httpClient);
    }

    @Override
    protected String getUrl() {
        return Constants.BASE_URL + "login";
    }

    @Override
    protected HttpRequestBase getHttpRequest() {
        HttpPost httpPost = new HttpPost(getUrl());
        // paramsToList turns the action's parameters into name/value pairs, which are form-encoded
        // in UTF-8 as the body, so a username of jo d is sent as username=jo+d.
        httpPost.setEntity(new UrlEncodedFormEntity(paramsToList(PARAMS), Consts.UTF_8));
        return httpPost;
    }

    @Override
    protected void parseResponse(String response) throws JSONException {
        Log.d(TAG, "Response: " + response);
        PetCheckApiResponse<Walker> parsed = new PetCheckApiResponse<Walker>();
        // Any reply holding the quoted key "message" anywhere is treated as an error object;
        // anything else is read as a Walker JSON object, and a reply that is neither makes the
        // parser throw.
        if (response.contains("\"message\"")) {
            JSONObject parsedJson = new JSONObject(response);
            parsed.setError(parsedJson.optString("message"));
        } else {
            Gson gson = new Gson();
            Walker walker = gson.fromJson(response, Walker.class);
            parsed.setData(walker);
        }

        success(parsed);
    }

}
