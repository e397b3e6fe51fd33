/*
 * ORMLite join row in walk_pets linking one walk to one pet; the id is generated on insert, and
 * each foreign field is stored as only the referenced walk_id or pet_id column.
 */
package com.qualafen.petcheck.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "walk_pets")
public class WalkPet implements Serializable {
    public WalkPet() {
    }

    public WalkPet(Walk walk, Pet pet) {
        this.walk = walk;
        this.pet = pet;
    }

    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField(foreign = true, columnName = "walk_id")
    public Walk walk;

    @DatabaseField(foreign = true, columnName = "pet_id")
    public Pet pet;
}
