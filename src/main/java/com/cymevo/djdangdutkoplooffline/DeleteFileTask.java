/*
 * Uses only the first path and reports File.delete's result, which is false when the file is
 * missing or could not be removed. The callback runs on the main thread and must not be null.
 */
package com.cymevo.djdangdutkoplooffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given file in the background and tells the callback on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
