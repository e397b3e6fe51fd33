/*
 * Keeps, in one lazily created process-wide instance, the set of calendar days already requested,
 * so callers can test a day with containsDate and find the earliest and latest recorded days.
 */
package com.qualafen.petcheck.api;

import java.util.HashSet;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class WalksApiHelper {

    private static  WalksApiHelper instance;
    private HashSet<LocalDate> datesCalled;

    private WalksApiHelper() {
        datesCalled = new HashSet<>();
    }

    public static WalksApiHelper getInstance() {
        if(instance == null) {
            instance = new WalksApiHelper();
        }
        return instance;
    }

    /**
     * With no recorded days this returns today plus five years; getMaxDate likewise falls back to
     * today minus five years.
     */
    public LocalDate getMinimumDate() {
        LocalDate date = new DateTime().plusYears(5).toLocalDate();
        for(LocalDate d : datesCalled) {
            if(d.compareTo(date) < 0) {
                date = d;
            }
        }
        return date;
    }

    public LocalDate getMaxDate() {
        LocalDate date = new DateTime().minusYears(5).toLocalDate();
        for(LocalDate d : datesCalled) {
            if(d.compareTo(date) > 0) {
                date = d;
            }
        }
        return date;
    }

    //Start and end are inclusive
    public void addDates(LocalDate start, LocalDate end) {
        // Adds one entry per day, so a three-day range adds three; if start is after end nothing
        // is added, and days already present are ignored by the set.
        LocalDate d = start;
        while(d.compareTo(end) <= 0) {
            datesCalled.add(d);
            d = d.plusDays(1);
        }
    }

    public boolean containsDate(LocalDate date) {
        return datesCalled.contains(date);
    }

}
