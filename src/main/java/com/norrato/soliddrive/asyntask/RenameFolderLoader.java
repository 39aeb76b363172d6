/*
 * Renames a Dropbox path from dirFolder to newFolder through DropBoxManager on a loader thread.
 * The resulting entry is delivered as a one-item list, or null when Dropbox throws. deliverResult
 * caches that list, so a later start hands it back instead of renaming again.
 */
package com.norrato.soliddrive.asyntask;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.norrato.soliddrive.dropbox.DropBoxManager;

import java.util.ArrayList;
import java.util.List;

public class RenameFolderLoader extends AsyncTaskLoader<List<?>> {
    private ProgressDialog progress;
    private DropBoxManager dropboxManager;
    private String TAG = "RenameFolderLoader";
    private String dirFolder;
    private String newFolder;
    /**
     * Set only in deliverResult, which AsyncTaskLoader calls on the main thread.
     */
    private List<?> result;

    public RenameFolderLoader(Context context, DropBoxManager manager, String dirFolder, String newFolder) {
        super(context);
        dropboxManager = manager;
        progress = new ProgressDialog(context);
        this.dirFolder = dirFolder;
        this.newFolder =  newFolder;
    }

    @Override
    protected void onStartLoading() {
        // A rename that has finished is delivered again instead of being run a second time.
        if (result != null) {
            deliverResult(result);
            return;
        }
        progress.setMessage("in progress ..");

        progress.show();

        super.onStartLoading();
        forceLoad();
    }

    public List<?> loadInBackground() {

        // This local variable hides the cached field of the same name; the field changes only in
        // deliverResult.
        List<DropboxAPI.Entry> result = null;
        try {
            DropboxAPI.Entry entry = dropboxManager.renameFile(dirFolder, newFolder);
            result = new ArrayList<DropboxAPI.Entry>();
            result.add(entry);
        } catch (DropboxException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void deliverResult(List<?> data) {
        // A null result from a failed rename leaves the cache empty, so the next start runs the
        // rename again.
        result = data;
        progress.dismiss();
        super.deliverResult(data);
    }

}
