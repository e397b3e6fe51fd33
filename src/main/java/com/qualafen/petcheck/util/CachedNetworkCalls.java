/*
 * Stores a walk's pending calls as one comma-joined string, keyed by the walk id's text, in a
 * private preferences file. addCachedCall appends, topCachedCall reads the last name, and
 * clearCachedCalls drops them all at once, since nothing removes a single call.
 */
package com.qualafen.petcheck.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The calls of a walk that could not reach the server, kept per walk in shared preferences so that
 * they survive a restart. The top call is the one added last; "" when there is none.
 */
public class CachedNetworkCalls {

    public static final String START_WALK = "start_walk";
    public static final String END_WALK = "end_walk";
    public static final String SUBMIT_WALK = "submit_walk";
    private static final String SEPARATOR = ",";

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("cached_calls", Context.MODE_PRIVATE);
    }

    public static void addCachedCall(Context context, int walkId, String call) {
        String calls = getPreferences(context).getString(String.valueOf(walkId), "");
        // Appends after a comma, e.g. start_walk then end_walk stores "start_walk,end_walk"; the
        // first call gets no leading comma.
        calls = calls.isEmpty() ? call : calls + SEPARATOR + call;
        // commit writes synchronously, so the stored list is on disk before the method returns.
        getPreferences(context).edit().putString(String.valueOf(walkId), calls).commit();
    }

    public static boolean hasCachedCalls(Context context, int walkId) {
        return !topCachedCall(context, walkId).isEmpty();
    }

    public static String topCachedCall(Context context, int walkId) {
        String calls = getPreferences(context).getString(String.valueOf(walkId), "");
        // With no comma, lastIndexOf gives -1, so substring starts at 0 and returns the whole
        // string, which covers both a single call and the empty case.
        return calls.substring(calls.lastIndexOf(SEPARATOR) + 1);
    }

    public static void clearCachedCalls(Context context, int walkId) {
        getPreferences(context).edit().remove(String.valueOf(walkId)).commit();
    }
}
