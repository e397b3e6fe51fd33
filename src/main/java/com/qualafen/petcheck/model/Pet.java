/*
 * ORMLite row for one pet in the pets table, keyed by pet_id, holding the photo, medicine,
 * feeding, vet and note details for one of a customer's animals.
 */
package com.qualafen.petcheck.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "pets")
public class Pet implements Serializable {

    @DatabaseField(columnName = "pet_id", id = true)
    public int id;

    @DatabaseField
    public int customer_id;

    @DatabaseField
    public String photo;

    /**
     * Joins a fixed S3 prefix, the owner's customer_id and the stored file name, e.g. customer 7
     * with photo "rex.jpg" ends in "/pets/7/rex.jpg".
     */
    public String getPhotoURL() {
        return "https://s3.amazonaws.com/example-assets/pets/"
                + customer_id + "/" + photo;
    }

    @DatabaseField
    public String name;

    @DatabaseField
    public String collar_info;

    @DatabaseField
    public String medicine_info;

    @DatabaseField
    public String vet_name;

    @DatabaseField
    public String vet_phone;

    @DatabaseField
    public String vet_address;

    @DatabaseField
    public String vet_address2;

    @DatabaseField
    public String vet_city;

    @DatabaseField
    public String vet_state;

    @DatabaseField
    public String vet_zip;

    @DatabaseField
    public String feeding_instructions;

    @DatabaseField
    public String notes;

    @DatabaseField
    public int pee;

    @DatabaseField
    public int poo;

}
