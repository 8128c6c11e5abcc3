/*
 * Deletes every path given to execute on a background thread, folds the outcomes into one boolean
 * and hands it to the callback on the main thread; deleteFile also serves callers that delete
 * directly.
 */
package com.dralerio.lagukenanganpanbers;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Receives the result of a FileDeleteTask: true when no file of it is left.
     */
    public interface FileDeleteCallback {

        void onDeleteResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * Deletes the file at path; true when it is gone, also when there was none.
     */
    static boolean deleteFile(String path) {
        File file = new File(path);
        // A missing file counts as success, so deleting the same path twice still gives true.
        return !file.exists() || file.delete();
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            // The &= does not short-circuit, so later paths are still deleted after a failure;
            // with no paths the result stays true.
            result &= deleteFile(path);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteResult(result);
    }
}
