package com.qualafen.petcheck.util;

/**
 * This is a wrapper around the android.util.Log class. It was created so
 * that logging could be turned on and off without removing the logging statements
 * from the source, and also it provides a handy way to change the log level.
 */
public class Log {

  /**
   * Determines whether logging is turned on.
   */
  private static boolean isLogging = Constants.IS_DEBUG;
  /**
   * This is compared against the android.util.Log priority constants, VERBOSE through ERROR.
   */
  public static int logLevel = android.util.Log.VERBOSE;

  /**
   * Turning logging off here overrides the Constants.IS_DEBUG default for the rest of the process.
   */
  public static void setLogging(boolean isLogging) {
    Log.isLogging = isLogging;
  }

  public static boolean isLogging() {
    return isLogging;
  }

  public static int getLogLevel() {
    return logLevel;
  }

  public static void setLogLevel(int logLevel) {
    Log.logLevel = logLevel;
  }

  // Use static methods only.
  private Log() {
  }

  public static int v(String tag, String msg) {
    // Both checks must pass. A lower logLevel lets more through: at VERBOSE everything is logged,
    // and at ERROR only e() is.
    if (logLevel <= android.util.Log.VERBOSE && isLogging) {
      return android.util.Log.v(tag, msg);
    }
    // Returns 0 when the message is suppressed, rather than the byte count from android.util.Log.
    return 0;
  }

  public static int d(String tag, String msg) {
    if (logLevel <= android.util.Log.DEBUG && isLogging) {
      return android.util.Log.d(tag, msg);
    }
    return 0;
  }

  public static int d(String tag, String msg, Throwable tr) {
    if (logLevel <= android.util.Log.DEBUG && isLogging) {
      return android.util.Log.d(tag, msg, tr);
    }
    return 0;
  }

  public static int i(String tag, String msg) {
    if (logLevel <= android.util.Log.INFO && isLogging) {
      return android.util.Log.i(tag, msg);
    }
    return 0;
  }

  public static int w(String tag, String msg) {
    if (logLevel <= android.util.Log.WARN && isLogging) {
      return android.util.Log.w(tag, msg);
    }
    return 0;
  }

  public static int e(String tag, String msg) {
    if (logLevel <= android.util.Log.ERROR && isLogging) {
      return android.util.Log.e(tag, msg);
    }
    return 0;
  }

  public static int e(String tag, String msg, Throwable tr) {
    if (logLevel <= android.util.Log.ERROR && isLogging) {
      return android.util.Log.e(tag, msg, tr);
    }
    return 0;
  }
}
