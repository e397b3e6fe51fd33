/*
 * Keeps a process-wide set of days: setIsCallingWalks adds or removes every date in a range, and
 * isCallingWalks answers for one date, so a range marked by one call is read back day by day.
 */
package com.qualafen.petcheck.util;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * Marks the days a walks call is fetching, kept in memory for the process. A marked day's page
 * shows the progress bar.
 */
public class ApiHelper {

    /**
     * Static, so marks outlive any screen; LocalDate equality makes a day marked twice a single
     * entry, and one clear removes it.
     */
    private static final Set<LocalDate> sCallingDays = new HashSet<LocalDate>();

    /** Marks or clears every day from "from" through "to", both included. */
    public static void setIsCallingWalks(Context context, boolean isCalling, LocalDate from, LocalDate to) {
        // Steps one day at a time; when from is after to, nothing changes.
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            if (isCalling) {
                sCallingDays.add(day);
            } else {
                sCallingDays.remove(day);
            }
        }
    }

    public static boolean isCallingWalks(Context context, LocalDate day) {
        return sCallingDays.contains(day);
    }
}
