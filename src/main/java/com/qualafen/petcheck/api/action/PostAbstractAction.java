/*
 * Base for actions sent as POST: by default it builds an HttpPost with no URI and lets
 * attachUriWithQuery set the URI with the parameters as a query string, leaving the body empty;
 * subclasses override getHttpRequest to send a body instead.
 */
package com.qualafen.petcheck.api.action;

import android.content.Intent;

import com.qualafen.petcheck.api.PetCheckApiResponse;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

@SuppressWarnings("rawtypes")
public abstract class PostAbstractAction extends AbstractAction<PetCheckApiResponse> {

    public PostAbstractAction(Intent intent, HttpClient httpClient) {
        super(intent, httpClient);
    }

    @Override
    protected HttpRequestBase getHttpRequest() {
        HttpRequestBase httpPost = new HttpPost();
        attachUriWithQuery(httpPost, PARAMS);
        return httpPost;
    }

}
