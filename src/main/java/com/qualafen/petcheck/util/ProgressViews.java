package com.qualafen.petcheck.util;

import android.widget.ImageView;
import android.widget.TextView;

import com.qualafen.petcheck.model.Walk;

/**
 * Groups a Walk with its background image view and its timer text view.
 */
public class ProgressViews {
  public ImageView bgImageView;
  public TextView timerTextView;
  public Walk walk;
}
