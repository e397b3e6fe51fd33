/*
 * Looks up customers through a GET to customer_search and gives the receiver either the API's
 * error message or the customers as an ArrayList.
 */
package com.qualafen.petcheck.api.action;

import android.content.Intent;

import com.google.gson.Gson;
import com.qualafen.petcheck.api.PetCheckApiResponse;
import com.qualafen.petcheck.model.Customer;
import com.qualafen.petcheck.util.Constants;
import com.qualafen.petcheck.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.client.HttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerSearchAction extends GetAbstractAction {

    /**
     * This key in PARAMS is sent as a query parameter.
     */
    public static final String EXTRA_LICENSEE_ID = "licensee_id";

    public CustomerSearchAction(Intent intent, HttpClient httpClient) {
        super(intent, httpClient);
    }

    @Override
    protected String getUrl() {
        return Constants.BASE_URL + "customer_search";
    }

    @Override
    protected void parseResponse(String responseText) throws JSONException {

        Log.d(TAG, "Response: " + responseText);
        PetCheckApiResponse<ArrayList<Customer>> parsedResponse = new PetCheckApiResponse();

        // The same substring test as the other actions applies: a body containing the quoted key
        // is parsed as an object to read its message.
        if (responseText.contains("\"message\"")) {
            JSONObject responseJson = new JSONObject(responseText);

            // API returned an error message
            parsedResponse.setError(responseJson.optString("message"));

        } else {

            // This uses plain Gson without the DateTime adapter; a body that is not a JSON array
            // makes fromJson throw, and doInBackground reports failure.
            Gson gson = new Gson();
            Customer[] customersArray = gson.fromJson(responseText, Customer[].class);

            parsedResponse.setData(new ArrayList<>(Arrays.asList(customersArray)));
        }

        success(parsedResponse);
    }


}
