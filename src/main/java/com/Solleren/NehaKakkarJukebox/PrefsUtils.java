package com.Solleren.NehaKakkarJukebox;

public class PrefsUtils {

    /**
     * Downloads can go ahead only while external storage is available to hold them.
     */
    public static boolean canDownload() {
        return StorageUtils.isStorageAvailable();
    }
}
