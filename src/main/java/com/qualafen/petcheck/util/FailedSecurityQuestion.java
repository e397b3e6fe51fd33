/*
 * Serializable record of a failed security question: message, attempt count, integer is_locked.
 */
package com.qualafen.petcheck.util;

import java.io.Serializable;

public class FailedSecurityQuestion implements Serializable {
  public String message;
  public int failed_attempts;
  public int is_locked;
}
