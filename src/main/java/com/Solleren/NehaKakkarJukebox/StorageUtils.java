package com.Solleren.NehaKakkarJukebox;

import android.os.Environment;

/**
 * External storage checks.
 */
public class StorageUtils {
    private StorageUtils() {
    }

    /** True when external storage is mounted for reading and writing. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
