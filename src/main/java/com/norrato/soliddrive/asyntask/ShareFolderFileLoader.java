/*
 * Loads a Dropbox share link for one path on a background thread and shows a progress dialog until
 * the result arrives. onStartLoading shows the dialog and forces a load, loadInBackground asks
 * DropBoxManager.shareFile for the link, and deliverResult dismisses the dialog before passing the
 * result on.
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

public class ShareFolderFileLoader extends AsyncTaskLoader<List<?>> {

	private String TAG = "ShareFolderFileLoader";
	private DropBoxManager dropboxManager;
	private ProgressDialog progress;
	private String path;

	public ShareFolderFileLoader(Context context, DropBoxManager dropboxManager, String path) {
		super(context);
		this.dropboxManager = dropboxManager;
		progress = new ProgressDialog(context);
		this.path = path;
	}

	// show progress and start loading in background
	@Override
	protected void onStartLoading() {
		progress.setMessage("in progress ..");
		progress.show();
		super.onStartLoading();
		this.forceLoad();
	}

	@Override
	public List<?> loadInBackground() {
		List<DropboxAPI.DropboxLink> listDb;
		try {
			DropboxAPI.DropboxLink share = dropboxManager.shareFile(path);

			listDb = new ArrayList<DropboxAPI.DropboxLink>();
			listDb.add(share);
		} catch (DropboxException e) {
			e.printStackTrace();
			// A failed share delivers null instead of a list, so the receiver must check for null;
			// on success the list holds exactly one link.
			listDb = null;


		}
		return listDb;
	}
	@Override
	public void deliverResult(List<?> data) {
		progress.dismiss();
		super.deliverResult(data);

	}
}
