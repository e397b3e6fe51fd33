/*
 * Creates and upgrades the local SQLite database through ORMLite. The table list drives both
 * creating and dropping, and a version change wipes every table and builds it again. DAO getters
 * hand out ORMLite's cached DAO for each model.
 */
package com.qualafen.petcheck.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.qualafen.petcheck.R;
import com.qualafen.petcheck.model.Customer;
import com.qualafen.petcheck.model.Pet;
import com.qualafen.petcheck.model.Walk;
import com.qualafen.petcheck.model.WalkPet;
import com.qualafen.petcheck.util.Log;

import java.sql.SQLException;

/**
 * Opens petcheck.db. The table configs in res/raw/ormlite_config.txt (written by
 * DatabaseConfigUtil) are loaded; classes not listed there are read from their annotations.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();
    public static final String DATABASE_NAME = "petcheck.db";
    /**
     * Raising this makes onUpgrade drop and recreate every table in TABLES.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * A model added here gets its table on the next create or upgrade, but an existing database at
     * the same version gets no new table.
     */
    private static final Class<?>[] TABLES = {Walk.class, Pet.class, WalkPet.class, Customer.class};

    public DatabaseHelper(Context context) {
        // The last argument is the raw resource holding the table configs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Failed to create tables", e);
            // Rethrown unchecked, so opening the database fails instead of running with missing
            // tables.
            throw new RuntimeException(e);
        }
    }

    /** The cached data is all fetched again from the server, so an upgrade starts empty. */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // true ignores errors, so a table that doesn't exist yet doesn't stop the drop.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Failed to drop tables", e);
            throw new RuntimeException(e);
        }
        // Built again with the same list, so the schema matches the current models.
        onCreate(db, connectionSource);
    }

    public Dao<Walk, Integer> getWalkDao() throws SQLException {
        return getDao(Walk.class);
    }

    public Dao<Pet, Integer> getPetDao() throws SQLException {
        return getDao(Pet.class);
    }

    public Dao<WalkPet, Integer> getWalkPetDao() throws SQLException {
        return getDao(WalkPet.class);
    }

    public Dao<Customer, Integer> getCustomerDao() throws SQLException {
        return getDao(Customer.class);
    }

    /** Also drops ORMLite's cached DAOs, which belong to this helper's closed connection. */
    @Override
    public void close() {
        super.close();
        // Called after super.close, so the next getDao builds a fresh DAO on a new connection.
        DaoManager.clearCache();
    }
}
