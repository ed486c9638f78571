/*
 * AudioCacheMap writes these codes and reads them back, so changing a code changes how saved cache
 * files read back.
 */
package com.cymevo.djdangdutkoplooffline;

/**
 * One URI's entry in the audio cache: where its file is, whether it is downloaded, and its status.
 */
public class CacheItem {

    public enum Status {
        READY(0),
        QUEUED(1),
        DOWNLOADING(2),
        DOWNLOADED(3),
        CANCELLED(4),
        ERROR(5);

        public final int code;

        Status(int code) {
            this.code = code;
        }

        /**
         * An unknown code gives READY.
         */
        public static Status fromCode(int code) {
            // A stored code that is no longer listed reads back as READY instead of failing.
            for (Status status : values()) if (status.code == code) return status;
            return READY;
        }
    }

    public String path = "";
    public boolean downloaded;
    public Status status = Status.READY;

    /**
     * The entry given for a URI that the cache lacks.
     */
    public static CacheItem empty() {
        // Returns a new object on each call, so changes to it never reach the cache or other
        // callers.
        return new CacheItem();
    }
}
