/*
 * A process-wide singleton that runs all SQLite reads and writes for walks, pets, the walk-pet
 * join table and customers through one shared OrmLite helper. Writers store each walk first, then
 * its pets, then a WalkPet row linking the two, so the join query in getPetsForWalk can find them.
 * No method throws: each catches, logs and returns null, an empty list or nothing. Callers get an
 * instance from getInstance, and destroyInstance closes the helper so the next getInstance builds
 * a fresh one.
 */
package com.qualafen.petcheck.db;

import android.content.Context;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.qualafen.petcheck.model.Customer;
import com.qualafen.petcheck.model.Pet;
import com.qualafen.petcheck.model.Walk;
import com.qualafen.petcheck.model.WalkPet;
import com.qualafen.petcheck.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.joda.time.LocalDate;

public class DatabaseWrapper {

    /**
     * The single instance that getInstance hands out; cleared by destroyInstance.
     */
    private static DatabaseWrapper ourInstance = null;
    /**
     * Static, so every instance shares one open database helper. It is null before the first
     * getInstance and after destroyInstance.
     */
    private static DatabaseHelper helper;
    private static final String TAG = DatabaseWrapper.class.getSimpleName();
    /**
     * Built on the first getPetsForWalk call and reused after that; only its walk argument changes
     * between calls.
     */
    PreparedQuery<Pet> petsForWalkQuery;

    private Context mContext;
    /**
     * These start at -60 and only ever count up, so placeholder walks and pets get negative ids.
     * Each new placeholder takes the first id at or above the last one used that has no stored
     * row.
     */
    private int blankWalkId = -60;
    private int blankPetId = -60;

    /**
     * A null helper (after destroyInstance) forces a new instance even when one already exists, so
     * callers never get a wrapper whose helper is closed.
     */
    public static DatabaseWrapper getInstance(Context context) {
        if (ourInstance == null || helper == null) {
            ourInstance = new DatabaseWrapper(context);
        }
        return ourInstance;
    }

    private DatabaseWrapper(Context context){
        mContext = context;
        if (helper == null){
            helper = new DatabaseHelper(context);
        }
    }

    /**
     * Needs a prior getInstance, because helper.close() is called on the static helper without a
     * null check.
     */
    public static void destroyInstance(){
        helper.close();
        helper = null;
        ourInstance = null;
    }

    /**
     * Writes one walk with createOrUpdate, then each of its pets and a WalkPet join row, each as
     * its own statement with no batch.
     */
    public void insertWalk(Walk walk){
        try {
            helper.getWalkDao().createOrUpdate(walk);
            if (walk.pets != null) {
                for (Pet pet : walk.pets) {
                    // Each pet is tagged with the walk's customer_photo_id before it is saved,
                    // which changes the caller's Pet objects.
                    pet.customer_id = walk.customer_photo_id;
                    helper.getPetDao().createOrUpdate(pet);

                    WalkPet walkPet = new WalkPet(walk, pet);
                    helper.getWalkPetDao().createOrUpdate(walkPet);
                }
            }
            
        }catch(Exception e) {
            Log.d(TAG, "Failed to insertWalk, " + walk.walk_id, e);
        }
    }

    /**
     * Upserts walks in one batch, then their pets and join rows in a second batch. A failure logs
     * once and skips the rest, so walks from the first batch may already be stored.
     */
    public void insertWalks(final List<Walk> walks, final boolean fromWalks){
        try {
            helper.getWalkDao().callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					for (Walk walk : walks) {    
					    // If a row already exists, its local photo and start-time fields are
					    // copied onto the incoming walk, so createOrUpdate keeps those values
					    // instead of replacing them with the incoming ones.
					    Walk localWalk = helper.getWalkDao().queryForId(walk.walk_id); 
					    if (localWalk != null) {
					        walk.local_dog_photo_1 = localWalk.local_dog_photo_1;
					        walk.local_dog_photo_2 = localWalk.local_dog_photo_2;
					        walk.local_dog_photo_3 = localWalk.local_dog_photo_3;
					        walk.local_start_time = localWalk.local_start_time;
					    }
					    // Records which caller stored the row; the single-argument overload passes
					    // false.
					    walk.from_walks_call = fromWalks;
	                    helper.getWalkDao().createOrUpdate(walk);
	                }

					return null;
				}
            }); 

            // Runs after all walks are stored. Pets and join rows are written whether or not the
            // walk was new.
            helper.getPetDao().callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    for (Walk walk : walks) {
                        if (walk.pets != null) {
                            for (Pet pet : walk.pets) {
                                pet.customer_id = walk.customer_photo_id;
                                helper.getPetDao().createOrUpdate(pet);
                                
                                WalkPet walkPet = new WalkPet(walk, pet);
                                helper.getWalkPetDao().createOrUpdate(walkPet);
                            }
                        }
                    }

                    return null;
                }
            }); 
        } catch(Exception e) {
            Log.d(TAG, "Failed to bulk insert walks", e);
        }
    }

    public void insertWalks(final List<Walk> walks){
        insertWalks(walks, false);
    }

    /**
     * An insert-only counterpart of insertWalks: stored walks, pets and join rows keep their
     * current values, and only missing rows are added.
     */
    public void createWalks(final List<Walk> walks) {
        try {
            helper.getWalkDao().callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    for (Walk walk : walks) {

                        // An id already in the table means the stored walk wins; the incoming copy
                        // is dropped.
                        Walk dbWalk = helper.getWalkDao().queryForId(walk.walk_id);
                        if (dbWalk == null) {
                            helper.getWalkDao().createIfNotExists(walk);
                        }
                    }

                    return null;
                }
            }); 

            helper.getPetDao().callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    for (Walk walk : walks) {
                        if (walk.pets != null) {
                            for (Pet pet : walk.pets) {
                            	// The customer id is set even on pets that already exist, but
                            	// createIfNotExists only writes it for new pets.
                            	pet.customer_id = walk.customer_photo_id;
                                helper.getPetDao().createIfNotExists(pet);
                                
                                WalkPet walkPet = new WalkPet(walk, pet);
                                helper.getWalkPetDao().createIfNotExists(walkPet);
                            }
                        }
                    }

                    return null;
                }
            }); 
        } catch(Exception e) {
            Log.d(TAG, "Failed to bulk insert walks", e);
        }
    }

    public void insertPet(Pet pet){
        try {
            helper.getPetDao().createOrUpdate(pet);
        }catch(Exception e) {
            Log.d(TAG, "Updated pets failed: "+ pet.id, e);
        }
    }

    /**
     * Returns the first walk whose walk_status is "in_process" with the given qr_code. It returns
     * null when no walk matches or when the query fails.
     */
    public Walk getInProcessWalk(String qrCode) {
        Walk walk = null;
        try {
            QueryBuilder<Walk, Integer> query = helper.getWalkDao().queryBuilder();
            query.where().eq("walk_status", "in_process").and().eq("qr_code", qrCode);
            List<Walk> walks = helper.getWalkDao().query(query.prepare());
            if(walks.size() > 0) {
                walk = walks.get(0);
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to get in process walk for qrCode: " + qrCode, e);
        }
        return walk;
    }

    public void deleteWalk(Walk walk) {
        try {
            helper.getWalkDao().delete(walk);
        } catch (Exception e) {
            Log.d(TAG, "Failed to delete walk: " + walk.walk_id, e);
        }
    }

    /**
     * Builds and stores an offline placeholder walk with one placeholder pet. For example, if
     * walks -60 and -59 exist and no walk -58 does, the loop stops at -58. The pet id is found the
     * same way.
     */
    public Walk getBlankWalk(String qrCode) {
        Walk blankWalk = null;
        try {
            blankWalk = new Walk();
            Walk existingWalk = getWalk(blankWalkId);
            while(existingWalk != null) {
                existingWalk = getWalk(++blankWalkId);
            }
            blankWalk.walk_id = blankWalkId;

            Pet blankPet = new Pet();
            Pet existingPet = getPet(blankPetId);
            while(existingPet != null) {
                existingPet = getPet(++blankPetId);
            }
            blankPet.id = blankPetId;
            // This fixed text fills the walk screen while the app is offline.
            blankPet.name = "Offline Walk";
            blankPet.photo = "no_photo";
            blankWalk.pets = new ArrayList<Pet>();
            blankWalk.pets.add(blankPet);
            blankWalk.status = "offline";
            blankWalk.walk_status = "offline";
            blankWalk.service_length = "00:30:00";
            blankWalk.service_name = "Trying to reconnect...";
            blankWalk.qr_code = qrCode;

            // Going through insertWalk also stores the placeholder pet and its join row, so
            // getPetsForWalk finds them.
            insertWalk(blankWalk);
        }catch (Exception e) {
            Log.d(TAG, "Failed to created blank walk", e);
            // Any failure returns null rather than a walk that may be only partly stored.
            blankWalk = null;
        }
        return blankWalk;
    }

    /**
     * Returns the pets linked to this walk through WalkPet rows. On failure it returns an empty
     * list, not null.
     */
    public List<Pet> getPetsForWalk(Walk walk){
        List<Pet> pets = null;
        try{
            if(petsForWalkQuery == null) {
                petsForWalkQuery = makePetsForWalksQuery();
            }
            // Index 0 is the only SelectArg, the walk_id placeholder in the inner query.
            petsForWalkQuery.setArgumentHolderValue(0, walk);
            pets = helper.getPetDao().query(petsForWalkQuery);
        }catch(Exception e){
            Log.d(TAG, "failed to get pets for walkid: " + walk.walk_id, e);
            pets = new ArrayList<Pet>();
        }
        return pets;
    }

    /**
     * Builds roughly SELECT * FROM pets WHERE pet_id IN (SELECT pet_id FROM walk_pet WHERE walk_id
     * = ?). The ? is the SelectArg, filled in on each use.
     */
    private PreparedQuery<Pet> makePetsForWalksQuery() throws SQLException {
        QueryBuilder<WalkPet, Integer> walkPetQb = helper.getWalkPetDao().queryBuilder();
        // this adds a SELECT to the query to only get the pet_id for this walk
        walkPetQb.selectColumns("pet_id");
        SelectArg walkIdArg = new SelectArg();
        walkPetQb.where().eq("walk_id", walkIdArg);
 
        // build our outer query
        QueryBuilder<Pet, Integer> petQb = helper.getPetDao().queryBuilder();
        // where the id matches the pet_id from the inner query
        petQb.where().in("pet_id", walkPetQb);
        return petQb.prepare();
    }

    public Pet getPet(int petId){
        Pet pet = null;
        try{
            pet = helper.getPetDao().queryForId(petId);
        }catch(Exception e){
            Log.d(TAG, "failed to get pet: " + petId, e);
        }
        return pet;
    }

    /**
     * This getter and the ones after it return null when the query throws, so callers must handle
     * null as well as an empty list.
     */
    public List<Walk> getAllWalks(){
        List<Walk> walks = null;
        try{
            walks = helper.getWalkDao().queryForAll();
        }catch(Exception e){
            Log.d(TAG, "failed to get walks", e);
        }
        return walks;
    }

    public List<Pet> getPets(){
        List<Pet> pets = null;
        try{
            pets = helper.getPetDao().queryForAll();
        }catch(Exception e){
            Log.d(TAG, "Failed to get pets", e);
        }
        return pets;
    }

    /**
     * Returns walks whose scheduled_time falls between midnight of the date and midnight of the
     * next day.
     */
    public List<Walk> getWalks(LocalDate date){
        List<Walk> walks = null;
        try{
            QueryBuilder<Walk, Integer> builder = helper.getWalkDao().queryBuilder();
            Log.d(TAG, "begin: " + date.toDateTimeAtStartOfDay() + ", end: " + date.plusDays(1).toDateTimeAtStartOfDay());
            // SQL BETWEEN includes both ends, so a walk scheduled exactly at the next midnight
            // also matches the next day's query.
            builder.where().between("scheduled_time", date.toDateTimeAtStartOfDay(), date.plusDays(1).toDateTimeAtStartOfDay());
            walks = helper.getWalkDao().query(builder.prepare());
        }catch(Exception e){
            Log.d(TAG, "failed to get walks for date: " + date.toString(), e);
        }
        return walks;
    }

    public Walk getWalk(Integer walkId){
    	Walk walk = null;
        try{
            walk = helper.getWalkDao().queryForId(walkId);
        }catch(Exception e){
            Log.d(TAG, "Failed to get Walk", e);
        }
        return walk;
    }

    public List<Customer> getCustomers(){
        List<Customer> customers = null;
        try{
            customers = helper.getCustomerDao().queryForAll();
        }catch(Exception e){
            Log.d(TAG, "failed to get customers", e);
        }
        return customers;
    }

    /**
     * Upserts every customer inside a batch opened on the walk DAO, which shares the same helper
     * connection.
     */
    public void insertBulkCustomers(final List<Customer> customers){
        try {
            helper.getWalkDao().callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					for (Customer customer : customers) {       
	                    helper.getCustomerDao().createOrUpdate(customer);
	                }
					
					return null;
				}
            });
        } catch(Exception e) {
            Log.d(TAG, "Failed to bulk insert walks", e);
        }
    }

}
