/*
 * Customer row mapped by ORMLite to the customers table, with the customer's pets held alongside,
 * a one-line address builder and case-insensitive ordering by last name.
 */
package com.qualafen.petcheck.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;

@DatabaseTable(tableName = "customers")
public class Customer implements Serializable, Comparable<Customer> {

    @DatabaseField(id = true)
    public int customer_id;

    @DatabaseField(columnName = "first_name")
    public String first_name;

    @DatabaseField(columnName = "last_name")
    public String last_name;

    @DatabaseField(columnName = "address")
    public String address;

    @DatabaseField(columnName = "address2")
    public String address2;

    /**
     * Not annotated, so ORMLite does not store it; the constructor starts it empty rather than
     * null.
     */
    public ArrayList<Pet> pets;

    @DatabaseField(columnName = "city")
    public String city;

    @DatabaseField(columnName = "state")
    public String state;

    @DatabaseField(columnName = "zip")
    public String zip;

    @DatabaseField(columnName = "qr_code")
    public String qr_code;

    public Customer() {
        pets = new ArrayList<>();
    }

    /**
     * Appends address2 only when it is present; city and state are appended as they are, and zip
     * is left out, e.g. "12 Elm St", "", "Austin", "TX" gives "12 Elm St, Austin, TX".
     */
    public String getFullAddress() {
        String addressString = address;
        if (address2 != null && !address2.isEmpty()) {
            addressString += " " + address2;
        }
        addressString += ", " + city + ", " + state;

        return addressString;
    }

    /**
     * The same reference gives 0 without reading last_name; otherwise last names are compared
     * after upper-casing both.
     */
    @Override
    public int compareTo(Customer customer) {
        return (this == customer) ? 0
                : this.last_name.toUpperCase().compareTo(customer.last_name.toUpperCase());
    }
}
