package com.dalvitix.dev3.englishaudiobible;

import android.os.AsyncTask;

/**
 * Deletes files in the background and reports whether all went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onDeleted(boolean success);
    }

    public FileDeleteTask(DeleteResultListener listener) { throw new UnsupportedOperationException("TODO"); }

    @Override
    protected Boolean doInBackground(String... paths) { throw new UnsupportedOperationException("TODO"); }
}
