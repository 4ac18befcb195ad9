/*
 * Download requests run one by one on the IntentService worker thread, in arrival order. Cancel
 * requests are also noted at once on the main thread in onStartCommand, in cancelledUris, which
 * the worker checks before starting and between chunks. The body goes to a sibling .part file,
 * renamed to TO_PATH only after a full copy and then deleted, so TO_PATH only ever appears
 * complete. Every broadcast is built by event, which copies the request's identifying extras so
 * receivers can tell which download it concerns.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.PendingIntent;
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
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED and ERROR. The CANCEL action stops the download of its FROM_URI,
 * whether it is running or queued. A refused, failed or cancelled download keeps no file.
 */
public class FileDownloader extends IntentService {

    /**
     * A cancel is sent as a start intent too, so it reaches both onStartCommand and, later, the
     * worker queue.
     */
    private static final String ACTION_CANCEL = "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL";
    /**
     * Prefix of every extra key, e.g. EXTRA + "FROM_URI"; requests and broadcasts use the same
     * keys.
     */
    private static final String EXTRA = "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.";

    /**
     * URIs whose download was cancelled, filled on the main thread and read by the worker
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Seen here, before the queue, so that a running download notices it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                cancelledUris.add(uri);
            }
        }
        // Passing the cancel on queues it as well, so onHandleIntent later clears its mark.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A queued cancel comes after the download it targeted, so removing the mark here keeps a
        // stale one from cancelling a later request for the same URI.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Any download it aimed at is over by now.
            cancelledUris.remove(uri);
            return;
        }
        // A request cancelled while still queued reports CANCELLED and never connects.
        if (cancelledUris.remove(uri)) {
            send(event(intent, "CANCELLED"));
            return;
        }
        send(event(intent, "DOWNLOADING"));

        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // The body is written here first, so a partial body never sits at TO_PATH.
        File partFile = new File(file.getPath() + ".part");
        // Stays ERROR unless a branch below changes it; a failed rename, for one, reports ERROR
        // with no message.
        String result = "ERROR";
        String errorMessage = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // In milliseconds: 15 s to connect and 30 s between reads; a timeout throws an
            // IOException, reported as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // "text/html; charset=utf-8" gives "text/html"
            String mimeType = connection.getContentType();
            mimeType = mimeType != null ? mimeType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Any non-2xx status is refused before the body is read; e.g. 404 / 100 gives 4.
            if (code / 100 != 2) {
                errorMessage = getString(R.string.download_http_error, code);
            } else if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                // The lowercased type without parameters is compared, so list entries must be
                // written that way.
                errorMessage = getString(R.string.download_unacceptable_type, mimeType);
            } else if (!copy(connection, intent, partFile)) {
                result = "CANCELLED";
            } else if (partFile.renameTo(file)) {
                result = "DOWNLOADED";
            }
        } catch (IOException e) {
            errorMessage = e.getMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        //noinspection ResultOfMethodCallIgnored
        partFile.delete();

        // The .part file has just been deleted whatever the outcome; this final event carries the
        // result, with ERROR_MESSAGE only when one was set.
        Intent localIntent = event(intent, result);
        if (errorMessage != null) {
            localIntent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        send(localIntent);
    }

    /**
     * Copy the answer's body to the file, with PROGRESS at most twice a second
     *
     * @return {@code false} if the download was cancelled
     */
    private boolean copy(HttpURLConnection connection, Intent intent, File toFile) throws IOException {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        // -1 when the server gives no length; it is sent unchanged as TOTAL_BYTES.
        long total = connection.getContentLength();
        long progress = 0;
        // Zero makes the first chunk always send PROGRESS.
        long lastProgressTime = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(toFile);
        try {
            byte[] buffer = new byte[16384];
            int count;
            while ((count = in.read(buffer)) > 0) {
                // Removing the mark consumes it; checked after every read, so a cancel takes
                // effect within one 16 KiB chunk, and the .part file is left for onHandleIntent to
                // delete.
                if (cancelledUris.remove(uri)) {
                    return false;
                }
                out.write(buffer, 0, count);
                progress += count;
                long now = System.currentTimeMillis();
                // With chunks arriving 200 ms apart, PROGRESS goes out on every third one: at 0,
                // 600 and 1200 ms.
                if (now - lastProgressTime >= 500) {
                    lastProgressTime = now;
                    Intent localIntent = event(intent, "PROGRESS");
                    localIntent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
                    localIntent.putExtra(EXTRA + "TOTAL_BYTES", total);
                    send(localIntent);
                }
            }
        } finally {
            // Both streams are closed even on a cancel or an error.
            out.close();
            in.close();
        }
        return true;
    }

    /**
     * A broadcast of the given event for the download the intent asked for
     */
    private Intent event(Intent request, String event) {
        // The action is the prefix plus the event name, e.g. ending in broadcast.PROGRESS;
        // receivers filter on these actions.
        Intent localIntent = new Intent("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast." + event);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        localIntent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        localIntent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        localIntent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            localIntent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        return localIntent;
    }

    private void send(Intent localIntent) {
        // Local broadcasts stay within the app's own process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
