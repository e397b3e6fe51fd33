/*
 * Drives PetCheckApi against the test server and records what each call sends back to a
 * ResultReceiver. One test holds two QR-code checks in a queue and then runs them in order,
 * checking that each result keeps its own params and walk; the other points the app at a socket
 * that never replies and expects the timeout code, its message and the original params.
 */
package com.qualafen.petcheck;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.qualafen.petcheck.api.PetCheckApi;
import com.qualafen.petcheck.api.PetCheckApiResponse;
import com.qualafen.petcheck.api.action.AbstractAction;
import com.qualafen.petcheck.model.Walk;
import com.qualafen.petcheck.util.Constants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The API layer: PetCheckApi → ApiService → action → server → the caller's ResultReceiver. */
public class ApiTest extends PetCheckTest {

    private final List<Integer> codes = new ArrayList<>();
    private final List<Bundle> results = new ArrayList<>();
    /**
     * Records codes and bundles in arrival order; with no handler, results are delivered straight
     * to onReceiveResult.
     */
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            codes.add(resultCode);
            results.add(resultData);
        }
    };

    @Test
    public void callsQueuedBackToBackEachComeBackWithTheirOwnParamsAndData() {
        // Both actions are made before either runs, as when the system runs them in the background.
        List<Runnable> queued = new ArrayList<>();
        // Tasks are collected instead of run, so both calls exist before either executes.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        logIn("sam");
        PetCheckApi.checkQrCode(RuntimeEnvironment.getApplication(), receiver, "PC-201-BAKER", null, "none");
        PetCheckApi.checkQrCode(RuntimeEnvironment.getApplication(), receiver, "PC-202-DIAZ", null, "none");
        runApp();
        // Exactly two tasks means one per call.
        assertEquals(2, queued.size());
        for (Runnable task : queued) {
            task.run();
        }
        runApp();

        // Both calls succeed with code 0.
        assertEquals(List.of(0, 0), codes);
        // The first result carries the first code's params and walk, so the queued actions did not
        // share state.
        assertWalk(results.get(0), "PC-201-BAKER", 1004);
        assertWalk(results.get(1), "PC-202-DIAZ", 1005);
    }

    @Test
    public void aServerThatDoesNotAnswerGivesCodeTwo() throws IOException {
        // Port 0 picks a free port; the socket accepts connections but never reads or answers, so
        // the request waits until it times out.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            // Replaces the address held in Constants for this call.
            Constants.BASE_URL = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            logIn("sam");
            PetCheckApi.checkQrCode(RuntimeEnvironment.getApplication(), receiver, "PC-201-BAKER", null, "none");
            runApp();
        }

        assertEquals(List.of(AbstractAction.STATUS_TIMEOUT), codes);
        assertEquals("Network connection is a little slow.",
                results.get(0).getString(AbstractAction.EXTRA_TIMEOUT_MESSAGE));
        // The offline start takes the QR code from the params of the call that timed out.
        assertEquals("PC-201-BAKER", results.get(0).getBundle(AbstractAction.EXTRA_PARAMS).getString("qr_code"));
    }

    private void assertWalk(Bundle result, String qrCode, int walkId) {
        assertEquals(qrCode, result.getBundle(AbstractAction.EXTRA_PARAMS).getString("qr_code"));
        PetCheckApiResponse<ArrayList<Walk>> response =
                (PetCheckApiResponse<ArrayList<Walk>>) result.getSerializable(AbstractAction.EXTRA_RESPONSE);
        Walk walk = response.getData().get(0);
        assertEquals(walkId, walk.walk_id);
        assertEquals(Walk.SCHEDULED, walk.status);
        // Parses the server's scheduled time with the app's own parser, so both sides compare as
        // the same DateTime.
        assertEquals(AbstractAction.dateParser.parseDateTime(server.walk(walkId).get("scheduled_time").getAsString()),
                walk.scheduled_time);
    }
}
