package net.priretro.Queenringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background, then tells the callback on the main
 * thread whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean allDeleted = true;
        for (String path : paths)
            allDeleted &= new File(path).delete();
        return allDeleted;
    }

    @Override
    protected void onPostExecute(Boolean allDeleted) {
        callback.onComplete(allDeleted);
    }
}
