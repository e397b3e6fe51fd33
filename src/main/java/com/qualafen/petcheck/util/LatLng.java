/*
 * Mutable latitude and longitude pair of doubles, both set by the constructor.
 */
package com.qualafen.petcheck.util;

public class LatLng {
  public double latitude;
  public double longitude;

  public LatLng(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }
}
