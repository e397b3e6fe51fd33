package com.qualafen.petcheck.api.action;

import android.content.Intent;

import com.qualafen.petcheck.api.PetCheckApiResponse;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Abstract class for all GET actions
 * Subclass should implement getUrl() and parseResponse().
 */
public abstract class GetAbstractAction extends AbstractAction<PetCheckApiResponse> {

    public GetAbstractAction(Intent intent, HttpClient httpClient) {
        super(intent, httpClient);
    }

    /**
     * @return the HTTP GET request with the params attached as query string
     */
    @Override
    protected HttpRequestBase getHttpRequest() {
        // Every entry in PARAMS goes into the query string. If the URL is malformed, the request
        // is returned without a URI.
        HttpGet getRequest = new HttpGet();
        attachUriWithQuery(getRequest, PARAMS);
        return getRequest;
    }
}
