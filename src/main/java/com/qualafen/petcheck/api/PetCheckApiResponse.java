/*
 * Carries the outcome of one API call to its receiver: an error message, the data, or both.
 */
package com.qualafen.petcheck.api;

import android.os.Bundle;

import java.io.Serializable;

/**
 * What an action hands to its receiver: either an error message or the parsed data (some actions
 * set both), and for some actions the request params.
 */
public class PetCheckApiResponse<T> implements Serializable {

    private String error;

    private T data;

    /**
     * A Bundle is not Serializable, so the params are left out when the response is serialized.
     */
    private transient Bundle params;

    public boolean hasError() {
        // Only the error decides: a response with both set counts as an error, and its data is
        // ignored by callers that check this first.
        return error != null;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setParams(Bundle params) {
        this.params = params;
    }
}
