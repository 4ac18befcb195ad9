/*
 * IntentService handles each intent on its worker thread, one at a time. onHandleIntent reads the
 * item, asset folder and type extras, calls setSound, and sends exactly one local broadcast with
 * the result. setSound chooses the shared directory from the type, derives the MIME type from the
 * file extension and opens the source as an asset or a file. On API 29 and up it inserts a pending
 * MediaStore row and writes through it; below that it writes the file directly and inserts a row
 * pointing at its path. copy closes the output stream, and setSound closes the input stream.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a sound the system's default ringtone, notification sound or alarm sound: copies it into
 * the shared folder for that kind of sound, registered with MediaStore as that kind of sound, and
 * sets it as the default. Sends RINGTONE_SET when done, or ERROR when it fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns before any broadcast is sent.
        if (intent == null) {
            return;
        }

        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Defaults to TYPE_RINGTONE when the extra is absent. Any other unrecognised value also
        // lands in the ringtones directory, but with every IS_* flag false.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // Starts as ERROR, so a null item, a false return or any caught exception all lead to the
        // ERROR broadcast.
        String action = PREFIX + "ERROR";
        try {
            if (item != null && setSound(item, folder, type)) {
                action = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        Intent localIntent = new Intent(action);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only receivers registered through LocalBroadcastManager in this process get this
        // broadcast, and their filter must match the action and the default category.
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    /**
     * Copy the sound, register the copy and make it the default of the given type.
     * Returns false when MediaStore does not take the copy.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }

        // item.uri is treated as a path, and only its last segment is kept. For example,
        // "sounds/beep.ogg" gives "beep.ogg", which also names the copy.
        String name = new File(item.uri).getName();
        int dot = name.lastIndexOf('.');
        // The extension is lowercased, so "Beep.OGG" is looked up as "ogg". A name with no dot, or
        // an unknown extension, leaves the MIME type null, and null is what gets stored.
        String mimeType = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US)) : null;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // For the three known types exactly one of these flags is true, so the sound is listed
        // only as that kind of sound.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A bundled sound lives in the assets under the playlist's folder; anything else is a file path.
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new FileInputStream(item.uri);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore places the file in the shared folder and the app writes it through the
                // new item; others see it once it is no longer pending.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // A pending row is hidden from other apps until IS_PENDING is reset to 0 below, so
                // no one sees a half-written file.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
                copy(in, resolver.openOutputStream(uri));

                // Cleared so the update changes only IS_PENDING and does not rewrite the other
                // columns.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The directory is created only when it is missing. A failure becomes an
                // IOException, which onHandleIntent catches and reports as ERROR.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                File file = new File(dir, name);
                // A file of the same name already in that folder is overwritten.
                copy(in, new FileOutputStream(file));

                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // getContentUriForPath picks the internal or external audio table according to
                // where the path lies.
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    return false;
                }
            }
        } finally {
            // The input stream is closed on every path, including the early false returns.
            in.close();
        }

        // Writing the system default needs the WRITE_SETTINGS grant on newer Android. Without it
        // this throws SecurityException, which onHandleIntent catches as a RuntimeException, so
        // the result is ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * Copy in to out, closing out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // A read can return fewer bytes than the buffer holds, so only count bytes are written
            // each time. The loop ends only at -1, which marks end of stream.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The output is closed even when a read or write throws, which ends the MediaStore or
            // file write. The input stream stays the caller's to close.
            out.close();
        }
    }
}
