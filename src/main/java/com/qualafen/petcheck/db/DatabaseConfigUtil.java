/*
 * A build-time entry point that writes an OrmLite table configuration file for the Customer and
 * Walk entities.
 */
package com.qualafen.petcheck.db;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.qualafen.petcheck.model.Customer;
import com.qualafen.petcheck.model.Walk;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {
	
	/**
	 * Only the classes listed here get entries in the generated config file.
	 */
	private static final Class<?>[] classes = new Class[] { Customer.class, Walk.class };	
	
    public static void main(String[] args) throws Exception {
    	writeConfigFile("ormlite_config.txt", classes);
    }
	
}
