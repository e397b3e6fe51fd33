/*
 * Uploads a photo file for a walk as a multipart POST to the photos endpoint and passes the raw
 * reply text through as the response data. The file path and walk id come from the action's
 * parameters under the "photo" and "walk_id" keys, and the file goes in a part also named photo.
 */
package com.qualafen.petcheck.api.action;

import android.content.Intent;
import android.util.Log;

import com.qualafen.petcheck.api.ApiService;
import com.qualafen.petcheck.api.PetCheckApiResponse;
import com.qualafen.petcheck.util.Constants;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;

public class PhotoAction extends PostAbstractAction {

    public static final String EXTRA_PHOTO       = "photo";
    public static final String EXTRA_WALK_ID     = "walk_id";

    public PhotoAction(Intent intent, HttpClient httpClient) {
        // The passed client is replaced by the one from ApiService.setUpLongRunningHttpClient, so
        // the upload does not use the caller's client.
        super(intent, ApiService.setUpLongRunningHttpClient());
    }

    @Override
    protected String getUrl() {
        return Constants.BASE_URL + "photos";
    }

    @Override
    protected void parseResponse(String response) throws JSONException {
        PetCheckApiResponse<String> parsed = new PetCheckApiResponse<String>();
        // The reply is not parsed: whatever text the server returns is carried as data, and no
        // error is ever set.
        parsed.setData(response);
        success(parsed);
    }

    @Override
    protected HttpRequestBase getHttpRequest() {
        HttpPost httpRequest = new HttpPost(getUrl());
        String filepath = PARAMS.getString("photo");

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        File file = new File(filepath);

        FileBody fb;
        // If any step here throws, the failure is only logged and the POST is returned without a
        // body.
        try {
            fb = new FileBody(file);
            builder.addPart(EXTRA_PHOTO, fb);
            builder.addTextBody("walk_id", String.valueOf(PARAMS.getInt("walk_id")));
            HttpEntity entity = builder.build();
            httpRequest.setEntity(entity);
        } catch (Exception e) {
            Log.d(TAG, "exception: " + e);
        }

        return httpRequest;
    }

}
