/*
 * Runs on the IntentService worker thread. It opens the named private file, reads it into a fresh
 * map that has the default capacity and no delete listener, and registers that map under the file
 * name. It then broadcasts a local reply whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.cymevo.djdangdutkoplooffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import static com.cymevo.djdangdutkoplooffline.AudioCacheService.EXTRA_FILENAME;
import static com.cymevo.djdangdutkoplooffline.AudioCacheService.EXTRA_MERGE_AND_DELETE;

/**
 * Reads the private file EXTRA_FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try (InputStream in = openFileInput(filename)) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            map.read(in);
            // The map is registered before the reply goes out, so a receiver of LOADED can look it
            // up by name. On any failure nothing is registered.
            AudioCacheService.registerMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent reply =
                new Intent("com.cymevo.djdangdutkoplooffline.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        // The merge flag is copied through, false when absent, so the receiver of the reply still
        // has it.
        reply.putExtra(
                EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
