/*
 * Maps Joda day-of-week numbers to three-letter day texts through a fixed array.
 */
package com.qualafen.petcheck.util;

public class DateConverter {

    private static final String[] DAYS = {"MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"};

    /**
     * Joda's day of week (1 = Monday through 7 = Sunday) as the schedule tab's day text, e.g. 3
     * gives "WED".
     */
    public static String getDateFromInt(int jodaDayOfWeek) {
        // Only 1 to 7 are valid; 0 or 8 index outside the array and throw.
        return DAYS[jodaDayOfWeek - 1];
    }
}
