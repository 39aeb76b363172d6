/*
 * Lists the children of one Dropbox folder through DropBoxManager and delivers them as entries,
 * leaving out any name that contains the metadata file name. Each start shows the dialog and
 * forces a fresh listing. Delivery or stopping dismisses the dialog. When getListEntry returns
 * null, which the code treats as an error, the result is null.
 */
package com.norrato.soliddrive.asyntask;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.norrato.soliddrive.dropbox.DropBoxManager;

import java.util.ArrayList;
import java.util.List;

public class ListDropboxDataLoader extends AsyncTaskLoader<List<?>> {
    private ProgressDialog progress;
    private DropBoxManager dropboxManager;
    private String TAG = "ListDropboxDataLoader";
    private String dirFolder;

    // Dropbox metadata file, left out of the listing
    private final String metadataFile = "com.dropbox.attributes";

    public ListDropboxDataLoader(Context context, DropBoxManager manager, String dirFolder) {
        super(context);
        dropboxManager = manager;
        progress = new ProgressDialog(context);
        this.dirFolder = dirFolder;
    }

    @Override
    protected void onStartLoading() {
        progress.setMessage("Load dropbox data");

        progress.show();

        super.onStartLoading();
        forceLoad();
    }

    /**
     * The return type narrows the inherited List<?> to a list of entries.
     */
    public List<DropboxAPI.Entry> loadInBackground() {

        List<DropboxAPI.Entry> result = null;

        Log.d(TAG, "loadInBackGround");
        DropboxAPI.Entry entry = dropboxManager.getListEntry(dirFolder, 1000, true);
        if (entry == null) { // error
            Log.d(TAG, "get list entry error");
            return null;
        }
        result = new ArrayList<DropboxAPI.Entry>();
        for (DropboxAPI.Entry e: entry.contents) {
            // The check uses contains rather than equals, so a name such as
            // "x.com.dropbox.attributes.bak" is dropped as well.
            if (!e.fileName().contains(metadataFile)) {
                result.add(e);
            }
        }
        return result;
    }

    @Override
    protected void onStopLoading() {
        // Dismissing here keeps the dialog from staying up when loading stops before delivery.
        progress.dismiss();
        super.onStopLoading();
    }

    public void deliverResult(List<?> data) {
        progress.dismiss();
        super.deliverResult(data);
    }
}
