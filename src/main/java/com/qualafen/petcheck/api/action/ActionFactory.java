package com.qualafen.petcheck.api.action;

import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Constructor;

import org.apache.http.client.HttpClient;

/**
 * Constructor for a specific API Action (POJO).
 */
public class ActionFactory {

    private static final String TAG = ActionFactory.class.getSimpleName();

    /**
     * Create an instance of the action named by the intent's action.
     *
     * @return the AbstractAction (specific type), ready to execute(), or null if the specified action doesn't exist.
     */
    public static AbstractAction create(Intent intent, HttpClient httpClient) {
        AbstractAction action = null;
        try {
            // uses reflection to create the action that extends AbstractAction
            Class<?> actionClass = Class.forName(intent.getAction());
            Constructor<?> constructor = actionClass.getConstructor(Intent.class, HttpClient.class);
            action = (AbstractAction) constructor.newInstance(intent, httpClient);

        } catch (Exception e) {
            String error = (e.getMessage() != null) ? e.getMessage() : "";
            Log.d(TAG, error, e);
            Log.e(TAG, error);
        }
        return action;
    }

}
