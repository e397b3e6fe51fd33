/*
 * Looks up the child views of a walk row once, in the constructor, and keeps them in public fields
 * so callers can update the row without searching again. Each field comes from findViewById on the
 * given root and is cast to the expected widget type. A layout missing one of these ids leaves
 * that field null. A view of a different type makes the cast throw ClassCastException.
 */
package com.qualafen.petcheck.util;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualafen.petcheck.R;
import com.qualafen.petcheck.view.CircleImageView;

public class ViewHolder {
  public TextView walk_name;
  public TextView walk_address;
  public TextView walk_duration;
  public TextView walk_time;
  public CircleImageView walk_image;
  public ImageView image_bg;
  public TextView walk_addons;
  public TextView walk_in_progress;
  public FrameLayout walk_status_background;
  public TextView walk_status_timer;
  public ImageView walk_status_checkmark;
  public TextView walk_customer_notes;
  public TextView walker_name;
  public RelativeLayout customer_notes_background;
  public TextView walk_more_button;

  public ViewHolder(View root) {
    this.walk_name = (TextView) root.findViewById(R.id.walk_name);
    this.walk_address = (TextView) root.findViewById(R.id.walk_address);
    this.walk_duration = (TextView) root.findViewById(R.id.walk_duration);
    this.walk_time = (TextView) root.findViewById(R.id.walk_time);
    this.walk_image = (CircleImageView) root.findViewById(R.id.walk_image);
    // The field name differs from its id: image_bg reads R.id.circle_background.
    this.image_bg = (ImageView) root.findViewById(R.id.circle_background);
    this.walk_addons = (TextView) root.findViewById(R.id.walk_addons);
    this.walk_in_progress = (TextView) root.findViewById(R.id.walk_in_progress);
    this.walk_status_background = (FrameLayout) root.findViewById(R.id.walk_status_background);
    // walk_status_timer is bound to R.id.walk_status_time, not an id with the same name.
    this.walk_status_timer = (TextView) root.findViewById(R.id.walk_status_time);
    this.walk_status_checkmark = (ImageView) root.findViewById(R.id.walk_status_checkmark);
    this.walk_customer_notes = (TextView) root.findViewById(R.id.walk_customer_notes);
    this.walker_name = (TextView) root.findViewById(R.id.walker_name);
    // The notes background is cast to RelativeLayout, so the layout must use that class or a
    // subclass of it for this id.
    this.customer_notes_background = (RelativeLayout) root.findViewById(R.id.customer_notes_background);
    this.walk_more_button = (TextView) root.findViewById(R.id.walk_more_button);
  }
}
