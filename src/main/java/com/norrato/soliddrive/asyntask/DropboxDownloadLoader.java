/*
 * Downloads one Dropbox entry to a local file and delivers a one-item list holding that
 * java.io.File. A horizontal progress bar is fed by a DropBoxManager.DownloadListener during the
 * download. If the manager reports the entry as already downloaded, onStartLoading skips the
 * network and delivers the existing file at once, without showing the dialog. Any of the three
 * caught exceptions in loadInBackground yields null.
 */
package com.norrato.soliddrive.asyntask;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.norrato.soliddrive.dropbox.DropBoxManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class DropboxDownloadLoader extends AbsAsynctaskLoader {

    private DropBoxManager dropboxManager;
    private DropboxAPI.Entry entry;
    private Context mContext;
    private DropBoxManager.DownloadListener listener;

    public DropboxDownloadLoader(Context context, DropBoxManager manager, DropboxAPI.Entry entry) {
        super(context);
        this.TAG = "DropboxDownloadLoader";
        dropboxManager = manager;
        this.entry = entry;
        mContext = context;
        progress.setMax(100);
        progress.setMessage("Downloading ..");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The empty format hides the count text until the first progress callback replaces it with
        // the byte counts.
        progress.setProgressNumberFormat("");

        initEvent();
    }

    /* Init event */
    private void initEvent() {
        listener = new DropBoxManager.DownloadListener() {

            @Override
            public void onDownloading(long current, long total) {
                // The cast to float keeps the division from truncating. For example, current 250
                // and total 1000 give 25.0, which is set as 25 on a bar whose max is 100.
                float percent = current / (float)total*100;
                // Shows the raw byte counts, for example "250/1000", in place of the usual number
                // format.
                progress.setProgressNumberFormat(current + "/" + total);
                Log.d(TAG, "percent " + percent + "  current " + current + "  total "+ total);
                progress.setProgress((int)percent);
            }
        };
    }

    @Override
    protected void onStartLoading() {
        if (!dropboxManager.isDownloaded(entry)) {
            progress.show();

            if (isForceLoad) {
                forceLoad();
            }
        } else {
            // The local file is reused, and the listener never runs on this path.
            List<File> result = new ArrayList<File>();
            result.add(dropboxManager.getFile(entry));

            deliverResult(result);
        }
    }

    public List<?> loadInBackground() {
        try {
            // The listener is passed in, so its progress callbacks fire while this call runs.
            dropboxManager.downloadFile(entry, listener);
            List<File> result = new ArrayList<File>();
            result.add(dropboxManager.getFile(entry));
            return result;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (DropboxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Delegates to AbsAsynctaskLoader, which dismisses the dialog even on the already-downloaded
     * path, where it was never shown.
     */
    public void deliverResult(List<?> data) {
        super.deliverResult(data);
    }
}
