/*
 * Calls File.delete for each path on AsyncTask's background thread. onPostExecute then passes one
 * combined result to the listener on the main thread.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all went. A file that
 * is already gone counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onDeleted(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean allDeleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A failed delete counts only when the file still exists afterwards. With no paths at
            // all, the result is true.
            if (!file.delete() && file.exists())
                allDeleted = false;
        }
        return allDeleted;
    }

    @Override
    protected void onPostExecute(Boolean allDeleted) {
        listener.onDeleted(allDeleted);
    }
}
