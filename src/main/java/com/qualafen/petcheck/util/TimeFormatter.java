/*
 * Turns a millisecond duration into "m:ss", or "h:mm:ss" once it reaches an hour. For example,
 * 65,000 ms gives "1:05", and 3,725,000 ms gives "1:02:05". Hours are not capped at 24.
 */
package com.qualafen.petcheck.util;

public class TimeFormatter {
  public static String convertDurationToString(long timeInMs) {
    int seconds = (int) (timeInMs / 1000) % 60;
    int minutes = (int) ((timeInMs / (1000 * 60)) % 60);
    int hours = (int) (timeInMs / (1000 * 60 * 60));

    String secondString = String.valueOf(seconds);
    if (secondString.length() == 1) {
      secondString = "0" + secondString;
    }

    String timeString = minutes + ":" + secondString;

    if (hours > 0) {
      // A length of 4 means a single-digit minute such as "2:05". It is padded to "02:05" only
      // when an hour prefix follows.
      if (timeString.length() == 4) {
        timeString = "0" + timeString;
      }
      timeString = hours + ":" + timeString;
    }

    return timeString;
  }
}
