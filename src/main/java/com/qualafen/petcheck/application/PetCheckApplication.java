/*
 * Sets up app-wide state once at process start, before any activity runs: it initialises the
 * shared constants and the global image loader singleton.
 */
package com.qualafen.petcheck.application;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.qualafen.petcheck.util.Constants;

public class PetCheckApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before the image loader setup, so code that reads Constants later finds them
		// already initialised.
		Constants.initialize();
		
		//UniversalImageLoader
		ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
		ImageLoader.getInstance().init(config);
	}
	
}
