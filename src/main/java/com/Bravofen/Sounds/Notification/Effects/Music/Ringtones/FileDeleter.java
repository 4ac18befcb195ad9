/*
 * Runs the deletes in doInBackground and hands the combined result to the callback in
 * onPostExecute, on the main thread.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then tells the callback whether they were found
 * and deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleted(boolean found);
    }

    private final FileDeleteCallback callback;

    public FileDeleter(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // No paths reports false; with paths, one failed delete makes the result false, and &=
        // still tries every remaining path.
        boolean found = paths.length > 0;
        for (String path : paths) {
            found &= new File(path).delete();
        }
        return found;
    }

    @Override
    protected void onPostExecute(Boolean found) {
        if (callback != null) {
            callback.onDeleted(found);
        }
    }
}
