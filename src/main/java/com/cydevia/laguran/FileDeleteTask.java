package com.cydevia.laguran;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and reports the result to its
 * DeleteListener on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        /** success is true when the file was deleted. */
        void onDeleted(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // False with no path, a null path, or when delete fails, which includes a file that does
        // not exist.
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With no listener the result is dropped.
        if (listener != null)
            listener.onDeleted(success);
    }
}
