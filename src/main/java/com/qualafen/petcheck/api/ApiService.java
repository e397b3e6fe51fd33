/*
 * Starts one API action per start command. The intent goes to ActionFactory along with a new HTTP
 * client, and the action runs on the shared AsyncTask thread pool. Timeouts and connection policy
 * come from setUpHttpClient.
 */
package com.qualafen.petcheck.api;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.qualafen.petcheck.api.action.AbstractAction;
import com.qualafen.petcheck.api.action.ActionFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Runs one API action per start: the intent's action names the action class (see ApiIntent), and
 * the action reports back through the intent's ResultReceiver.
 */
public class ApiService extends Service {

    /**
     * Milliseconds: 10 s to connect, then 30 s, or 120 s for uploads, of waiting for data.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int SO_TIMEOUT = 30 * 1000;
    private static final int LONG_RUNNING_SO_TIMEOUT = 120 * 1000;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every action gets a client of its own with the 30 s data timeout. A null action, which
        // the factory returned for the intent, is skipped.
        AbstractAction action = ActionFactory.create(intent, setUpHttpClient(SO_TIMEOUT));
        // Actions are AsyncTasks; the pool lets a slow upload run beside the other calls.
        if (action != null) {
            action.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Not restarted after being killed, so calls in flight are lost rather than resent with a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A client that waits at most soTimeoutMs for data. Each client is used for one request, so
     * its connection is closed, not kept for reuse, once the response has been read.
     */
    public static HttpClient setUpHttpClient(int soTimeoutMs) {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT)
                .setSocketTimeout(soTimeoutMs)
                .build();
        return HttpClientBuilder.create()
                .setDefaultRequestConfig(config)
                .setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE)
                .disableAutomaticRetries()
                .build();
    }

    /**
     * For uploads (photos), which may take a while on a slow network.
     */
    public static HttpClient setUpLongRunningHttpClient() {
        return setUpHttpClient(LONG_RUNNING_SO_TIMEOUT);
    }
}
