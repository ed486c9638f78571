/*
 * Only MEDIA_MOUNTED counts as writable; MEDIA_MOUNTED_READ_ONLY and every other storage state
 * give false.
 */
package com.cymevo.djdangdutkoplooffline;

import android.os.Environment;

final class StorageHelper {

    private StorageHelper() {
    }

    /**
     * External storage, where the audio cache keeps its files, can be written while it is mounted.
     */
    static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
