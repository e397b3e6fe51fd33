/*
 * Row entry holding an isHeader flag plus header text or a Customer.
 */
package com.qualafen.petcheck.util;

import com.qualafen.petcheck.model.Customer;

public class Item {
  public boolean isHeader;
  public String header;
  public Customer customer;
}
