/*
 * Splits the screen width into fifths with integer division. For example, 1080 px gives a tab
 * width of 216, and the offset is two tabs, which is 432.
 */
package com.qualafen.petcheck.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class SlidingTabHelper {
  public static int getTabOffset(Resources resources) {

    DisplayMetrics metrics = resources.getDisplayMetrics();
    int tabWidth = metrics.widthPixels / 5;

    return tabWidth * 2;
  }

  public static int getTabWidth(Resources resources) {

    DisplayMetrics metrics = resources.getDisplayMetrics();
    return metrics.widthPixels / 5;
  }
}
