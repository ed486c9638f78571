/*
 * Handles each request on the IntentService worker thread in a fixed order. It opens the
 * connection and sends the optional Accept header, then rejects a non-2xx answer or a listed
 * content type. It broadcasts DOWNLOADING, copies the body into the target file with a PROGRESS
 * broadcast after each chunk, and finally broadcasts DOWNLOADED. Any IOException deletes the
 * target file and becomes an ERROR broadcast with the exception text, and the connection is always
 * disconnected. reply() builds every broadcast on the request's extras, so receivers get back what
 * they sent plus the new fields.
 */
package com.cymevo.djdangdutkoplooffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import static com.cymevo.djdangdutkoplooffline.AudioCacheService.*;

/**
 * Fetches EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH. Every broadcast carries the request's
 * extras, so AudioCacheService can hand them on.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST_PREFIX =
            "com.cymevo.djdangdutkoplooffline.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            connection =
                    (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);

            int responseCode = connection.getResponseCode();
            // Integer division keeps only the status class: 206 gives 2 and passes, and 304 gives
            // 3 and fails. A -1, returned when the answer is not valid HTTP, gives 0 and also
            // fails.
            if (responseCode / 100 != 2) {
                sendError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type is compared, so "text/html; charset=utf-8" becomes "text/html".
            // The response side is lowercased but the list is not, so the list must hold lowercase
            // types. A missing header or a missing list skips the check.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(
                            contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                sendError(intent, "Unacceptable content type " + contentType);
                return;
            }

            send(reply(intent, "DOWNLOADING"));
            // This is -1 when the server sends no length, and receivers then get -1 as the total.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // The target file is opened only here, so the early returns above leave any existing
            // file untouched.
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    Intent progress = reply(intent, "PROGRESS");
                    progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                    progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                    send(progress);
                }
            }
            send(reply(intent, "DOWNLOADED"));
        } catch (IOException e) {
            file.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private Intent reply(Intent request, String what) {
        Intent intent = new Intent(BROADCAST_PREFIX + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void sendError(Intent request, String message) {
        send(reply(request, "ERROR").putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
