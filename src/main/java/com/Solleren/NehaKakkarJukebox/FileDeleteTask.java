package com.Solleren.NehaKakkarJukebox;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether every one of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    /** Told on the main thread once the files are deleted or could not be. */
    public interface FileDeleteListener {
        void onFinished(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onFinished(success);
        }
    }
}
