/*
 * Callback interface that receives a ProgressViews bundle.
 */
package com.qualafen.petcheck.util;

public interface ProgressViewTracker {
  public void ReceivedProgressView(ProgressViews progressViews);
}
