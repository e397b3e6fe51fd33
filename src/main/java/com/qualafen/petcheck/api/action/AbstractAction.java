package com.qualafen.petcheck.api.action;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.qualafen.petcheck.api.PetCheckApiResponse;
import com.qualafen.petcheck.util.Constants;
import com.qualafen.petcheck.util.Log;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;

/**
 * Abstract class for all API actions (request + parse)
 * Subclasses must implement getHttpRequest, getUrl and parseResponse.
 */
public abstract class AbstractAction <R extends PetCheckApiResponse> extends AsyncTask<Object, Object, R> {


    // result codes
    public static final int STATUS_SUCCESS = 0;
    /**
     * STATUS_TIMEOUT covers every connection-level error (socket timeout, connect timeout, refused
     * host, socket error, unknown host), not only slow responses. Only parse and other errors
     * report STATUS_FAILURE.
     */
    public static final int STATUS_FAILURE = 1;
    public static final int STATUS_TIMEOUT = 2;

    protected Bundle PARAMS;

    /**
     * Extras
     */
    public static final String EXTRA_ERROR_MESSAGE = "EXTRA_ERROR_MESSAGE";
    public static final String EXTRA_RECEIVER = "EXTRA_RECEIVER";
    public static final String EXTRA_PARAMS = "PARAMS";
    public static final String EXTRA_RESPONSE = "EXTRA_RESPONSE";
    public static final String EXTRA_API_KEY = "API_Key";
    public static final String EXTRA_TIMEOUT_MESSAGE = "EXTRA_TIMEOUT_MESSAGE";

    protected static final String TAG = AbstractAction.class.getSimpleName();
    /**
     * Times are read as device-local wall-clock time. For example, "2014-03-05 14:30:00" becomes
     * 14:30 in Constants.DEVICE_TIME_ZONE. Strings in any other layout, such as ISO
     * "2014-03-05T14:30:00", do not match.
     */
    public static DateTimeFormatter dateParser =
            DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
                    .withZone(DateTimeZone.forTimeZone(Constants.DEVICE_TIME_ZONE));


    /**
     * The HTTP client used to execute the request.
     */
    protected HttpClient httpClient;

    /**
     * (optional)
     */
    private ResultReceiver resultReceiver;

    /**
     * @param intent     - intent carrying the receiver and the request params
     * @param httpClient - HTTP connection
     */
    public AbstractAction(Intent intent, HttpClient httpClient) {
        this.httpClient = httpClient;
        // Stays null when the intent carries no receiver. In that case success, failure and
        // timeout all do nothing, and the result is dropped.
        this.resultReceiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        this.PARAMS = intent.getBundleExtra(EXTRA_PARAMS);
    }


    /**
     * Set URL string with query parameters. (ex: .../endpoint?foo=bar&instid=4)
     *
     * @param params The params to add
     */
    public void attachUriWithQuery(HttpRequestBase httpRequest, Bundle params) {
        try {
            Uri.Builder uriBuilder;
            Uri uri;

            uri = Uri.parse(getUrl());

            // A null bundle leaves the URL exactly as getUrl() returns it.
            if (params == null) {
                // No Parameters, just build the Uri
                httpRequest.setURI(new URI(uri.toString()));
            } else {
                Uri fullUri;
                uriBuilder = uri.buildUpon();
                // Add any parameters to the query string
                for (BasicNameValuePair pair : paramsToList(params)) {
                    // Uri.Builder percent-encodes each name and value. Pairs follow the Bundle's
                    // key order, which is not guaranteed to be the order they were put in.
                    uriBuilder.appendQueryParameter(pair.getName(), pair.getValue());
                }
                fullUri = uriBuilder.build();
                httpRequest.setURI(new URI(fullUri.toString()));
            }

            Log.d(TAG, "Setting api key: " + EXTRA_API_KEY);
            httpRequest.getAllHeaders();

        } catch (URISyntaxException e) {
            Log.e(TAG, "URI syntax was incorrect: " + getUrl(), e);
        }
    }

    /**
     * Utility function to turn Bundle into a list of Name/Value pairs
     *
     * @param params - The Bundle of parameters to convert
     * @return - A List of BasicNameValuePairs
     */
    protected static List<BasicNameValuePair> paramsToList(Bundle params) {
        // Null values are dropped rather than sent as empty parameters. Other values go through
        // toString(), so Integer 4 becomes "instid=4".
        List<BasicNameValuePair> formList = new ArrayList<BasicNameValuePair>(params.size());
        for (String key : params.keySet()) {
            Object value = params.get(key);
            Log.d(TAG, "key: " + key + ", value: " + value);

            if (value != null) {
                formList.add(new BasicNameValuePair(key, value.toString()));
            }
        }

        return formList;
    }

    @Override
    protected R doInBackground(Object... params) {
        // The AsyncTask result is always null. Callers get the outcome only through the
        // ResultReceiver.
        doInBackground();
        return null;
    }

    /**
     * Send request and parse response. Results are reported through the result receiver.
     */
    protected void doInBackground() {
        HttpResponse response = null;
        // The text stays "" if the failure happens before the body is read, so Crashlytics then
        // logs "No Response".
        String responseText = "";
        try {
            HttpRequestBase httpRequest = getHttpRequest();
            httpRequest.addHeader("api-key", "YOUR_API_KEY");

            // execute request
            response = httpClient.execute(httpRequest);

            // get response as text
            responseText = EntityUtils.toString(response.getEntity());

            // parse response
            Log.d(TAG, responseText);
            parseResponse(responseText);


        } catch (JSONException e) {
            Log.d(TAG, "why: " + e.getMessage(), e);
            String message = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.getMessage();
            Log.e(TAG, message);
            failure(message);

            logCrashlyticsException(responseText, e);
        } catch (SocketTimeoutException e) {
            Log.d(TAG, "why: " + e.getMessage(), e);
            String message = "Network connection is a little slow.";
            Log.e(TAG, message);
            timeout(message);
        } catch (ConnectTimeoutException e) {
            Log.d(TAG, "why: " + e.getMessage(), e);
            String message = "Network connection is a little slow.";
            Log.e(TAG, message);
            timeout(message);
        } catch (HttpHostConnectException e) {
            Log.d(TAG, "why: " + e.getMessage(), e);
            String message = "Network connection is a little slow.";
            Log.e(TAG, message);
            timeout(message);
        } catch (SocketException e) {
            Log.d(TAG, "why: " + e.getMessage(), e);
            String message = "Network connection is a little slow.";
            Log.e(TAG, message);
            timeout(message);
        } catch (UnknownHostException e) {
            Log.d(TAG, "why: " + e.getMessage(), e);
            String message = "Network connection is a little slow.";
            Log.e(TAG, message);
            timeout(message);
        } catch (IOException e) {
            Log.d(TAG, "why: " + e.getMessage(), e);
            String message = (e.getLocalizedMessage() != null) ? e.getLocalizedMessage() : e.getMessage();
            Log.e(TAG, message != null ? message : "");
            failure(message);

            logCrashlyticsException(responseText, e);
        } catch (Exception e) {
            Log.d(TAG, "why: " + e.getMessage(), e);
            String message = "Oops, something went wrong. Try restarting the app";
            failure(message);

            logCrashlyticsException(responseText, e);
        } finally {
            // close the response content
            try {
                // response is null when execute() threw. The resulting exception is caught here,
                // so closing never replaces the outcome already reported.
                response.getEntity().getContent().close();
            } catch (Exception e) {
                Log.d(TAG, "failed to close entity");
            }
        }
    }

    /**
     * Log an exception to Crashlytics.
     * <p/>
     * First logs the URL of the request (getUrl()) together with the data received on the
     * response, then the exception itself.
     *
     * @param responseText the data returned from the request (or "No Response" if empty)
     * @param e            the error exception
     */
    private void logCrashlyticsException(String responseText, Exception e) {
        if (responseText != null && !responseText.isEmpty()) {
            Crashlytics.log(getUrl() + ": " + responseText);
        } else {
            Crashlytics.log(getUrl() + ": No Response");
        }
        Crashlytics.logException(e);
    }

    /**
     * When the API request and response parsing was successful.
     */
    protected void success(R petCheckApiResponse) {
        // The original request bundle is sent back so the receiver can tell which request this
        // result belongs to.
        if (hasResultReceiver()) {
            Bundle params = new Bundle();
            params.putSerializable(EXTRA_RESPONSE, petCheckApiResponse);
            params.putBundle(EXTRA_PARAMS, this.PARAMS);
            getResultReceiver().send(STATUS_SUCCESS, params);
        }
    }

    /**
     * When the API request and response parsing was successful.
     */
    protected void success(R petCheckApiResponse, LocalDate start, LocalDate end) {
        if (hasResultReceiver()) {
            Bundle params = new Bundle();
            params.putSerializable(EXTRA_RESPONSE, petCheckApiResponse);
            // The keys "start" and "end" are plain literals. Receivers must use the same strings.
            params.putSerializable("start", start);
            params.putSerializable("end", end);
            params.putBundle(EXTRA_PARAMS, this.PARAMS);
            getResultReceiver().send(STATUS_SUCCESS, params);
        }
    }

    /**
     * When the API request or the response parsing failed.
     */
    protected void failure(String error) {
        if (hasResultReceiver()) {
            Bundle params = new Bundle();
            params.putSerializable(EXTRA_ERROR_MESSAGE, error);
            params.putBundle(EXTRA_PARAMS, this.PARAMS);
            getResultReceiver().send(STATUS_FAILURE, params);
        }
    }

    /**
     * When the API request timed out or the connection could not be made.
     */
    public void timeout(String error) {
        if (hasResultReceiver()) {
            Bundle params = new Bundle();
            params.putString(EXTRA_TIMEOUT_MESSAGE, error);
            params.putBundle(EXTRA_PARAMS, this.PARAMS);
            getResultReceiver().send(STATUS_TIMEOUT, params);
        }
    }

    /**
     * @return the URL of the target API action.
     */
    protected abstract String getUrl();

    /**
     * Parse JSON and send message back to receiver (callback).
     *
     * @param response
     * @throws org.json.JSONException
     */
    protected abstract void parseResponse(String response) throws JSONException;

    /**
     * @return the HTTP request to send (GET,POST,PUT,DELETE)
     */
    protected abstract HttpRequestBase getHttpRequest();

    /**
     * Replaces the receiver taken from the intent. Passing null turns off all reporting.
     */
    public void setResultReceiver(ResultReceiver resultReceiver) {
        this.resultReceiver = resultReceiver;
    }

    protected ResultReceiver getResultReceiver() {
        return resultReceiver;
    }

    protected boolean hasResultReceiver() {
        return resultReceiver != null;
    }

    // Gson typeAdapters

    public static class DateTimeDeserializer implements JsonDeserializer<DateTime> {
        /**
         * Any string that does not match dateParser gives a null DateTime instead of failing the
         * whole response.
         */
        public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {

            String dateTime = json.getAsString();
            DateTime dt = null;

            try {
                Log.d(TAG, "dateTime string: " + dateTime);
                dt = dateParser.parseDateTime(dateTime);
                Log.d(TAG, "dateTime: " + dt.toString());
            } catch (Exception e) {
                Log.d(TAG, "failed to parse datetime: " + dateTime);
            }

            return dt;

        }
    }

}
