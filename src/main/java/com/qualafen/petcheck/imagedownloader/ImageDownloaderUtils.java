/*
 * Builds the display options shared by Universal Image Loader requests: caching on disk and in
 * memory, a dog placeholder for empty or failed URIs, a progress drawable while loading, and a 500
 * ms fade-in.
 */
package com.qualafen.petcheck.imagedownloader;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.qualafen.petcheck.R;

public class ImageDownloaderUtils {

    public static DisplayImageOptions getDisplayImageOptions() {
        return new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .showImageForEmptyUri(R.drawable.dog_image_placeholder)
                .showImageOnFail(R.drawable.dog_image_placeholder)
                .showImageOnLoading(R.drawable.abs__progress_secondary_holo_dark)
                .displayer(new FadeInBitmapDisplayer(500))
                .build();
    }
}
