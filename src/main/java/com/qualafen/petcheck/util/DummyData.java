/*
 * Builds fixed sample walks and customers. getDummyWalk makes one walk per index, with a scheduled
 * time placed relative to the current moment. The private insert helpers gather these objects into
 * a list and pass the whole list to a single DatabaseWrapper bulk insert.
 */
package com.qualafen.petcheck.util;

import com.qualafen.petcheck.db.DatabaseWrapper;
import com.qualafen.petcheck.model.Customer;
import com.qualafen.petcheck.model.Walk;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class DummyData {
  public static void initialize(DatabaseWrapper databaseWrapper) {
  }

  /**
   * Builds a sample walk whose walk_id equals index; every other field is fixed text.
   */
  public static Walk getDummyWalk(int index) {
    Walk walk = new Walk();
    walk.walk_id = index;
    walk.dog_name = "Fluffy";
    walk.customer_address = "123 America Ln";
    walk.customer_address2 = "Apt 2";
    walk.customer_city = "Anytown";
    walk.addons = "check yourself before you wreck this dog";
    // Times spread around today: index 15 gives now, 10 gives five days ago, 20 gives five days
    // ahead.
    walk.scheduled_time = DateTime.now().minusDays(15 - index);
    walk.service_length = "00:30:00";
    walk.service_name = "30 min walk";
    walk.dog_image = "http://www.moveoneinc.com/blog/wp-content/uploads/2011/12/Dog-2.jpg";
    walk.house_alarm_code = "1930";
    walk.customer_notes = "Fun Stuff";
    walk.customer_phone = "(555) 010 0100";
    walk.key_info = "Fake rock";
    walk.feeding_instructions = "None";

    return walk;
  }

  /**
   * Collects indices 0 to 28 but skips 13, which gives 28 walks. Their walk_id values match the
   * index, so id 13 is absent. Index 0 is scheduled fifteen days ago and index 28 thirteen days
   * ahead.
   */
  private static void insertWalks(DatabaseWrapper database) {
    List<Walk> walkList = new ArrayList<>();
    for (int i = 0; i < 29; i++) {
      if (i != 13) {
        walkList.add(getDummyWalk(i));
      }
    }

    // All walks go to the database in one insertWalks call, not one call per walk.
    database.insertWalks(walkList);
  }

  /**
   * Builds three customers with ids 3, 2 and 1, in that order, and hands them to
   * insertBulkCustomers together. The customer variable is reassigned to a new object before each
   * one is filled, so every list entry is a separate instance.
   */
  private static void insertCustomers(DatabaseWrapper database) {
    List<Customer> customerList = new ArrayList<>();

    Customer customer = new Customer();
    customer.first_name = "Alex";
    customer.last_name = "Sample";
    customer.address = "100 Example St";
    customer.address2 = "";
    customer.city = "Sampleton";
    customer.state = "IL";
    customer.customer_id = 3;

    customerList.add(customer);

    customer = new Customer();
    customer.first_name = "Jordan";
    customer.last_name = "Tester";
    customer.address = "100 Example St";
    customer.address2 = "";
    customer.city = "Sampleton";
    customer.state = "IL";
    customer.customer_id = 2;

    customerList.add(customer);

    customer = new Customer();
    customer.first_name = "Casey";
    customer.last_name = "Placeholder";
    customer.address = "100 Example St";
    customer.address2 = "";
    customer.city = "Sampleton";
    customer.state = "IL";
    customer.customer_id = 1;

    customerList.add(customer);

    database.insertBulkCustomers(customerList);
  }
}
