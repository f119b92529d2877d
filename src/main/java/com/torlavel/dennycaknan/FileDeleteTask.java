/*
 * Deletes the given paths on the AsyncTask background thread and hands the listener one combined
 * result on the UI thread.
 */
package com.torlavel.dennycaknan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread and reports on the UI thread whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onResult(boolean fileDeleted);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        // Every path is tried even after a failure. One failed delete, including a file that does
        // not exist, makes the result false, and an empty path list gives true.
        for (String path : paths) {
            if (!new File(path).delete())
                deleted = false;
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onResult(deleted);
    }
}
