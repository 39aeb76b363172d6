/*
 * Deletes one Dropbox path through DropBoxManager on a loader thread and shows a progress dialog
 * meanwhile. The result is a one-item list holding the deleted path, or null when Dropbox throws.
 * deliverResult caches the list, so a later start hands it back instead of repeating the delete.
 */
package com.norrato.soliddrive.asyntask;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.dropbox.client2.exception.DropboxException;
import com.norrato.soliddrive.dropbox.DropBoxManager;

import java.util.ArrayList;
import java.util.List;

public class DeleteFolderFileLoader extends AsyncTaskLoader<List<?>> {
	private DropBoxManager dropboxManager;
	private ProgressDialog progress;
	private String path;
	private List<?> result;

	public DeleteFolderFileLoader(Context context, DropBoxManager manager,
			String path) {
		super(context);
		this.dropboxManager = manager;
		this.progress = new ProgressDialog(context);
		this.path = path;
	}

	@Override
	protected void onStartLoading() {
		// A delete that has finished is delivered again instead of being run a second time.
		if (result != null) {
			deliverResult(result);
			return;
		}
		progress.setMessage("in progress ..");
		progress.show();
		super.onStartLoading();
		forceLoad();
	}

	@Override
	public List<?> loadInBackground() {
		List<String> result = null;
		try {
			dropboxManager.deleteFile(path);
			// The list is built only after deleteFile returns, so a thrown exception leaves the
			// result null.
			result = new ArrayList<String>();
			result.add(path);
		} catch (DropboxException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void deliverResult(List<?> data) {
		// A null result from a failed delete leaves the cache empty, so the next start runs the
		// delete again.
		result = data;
		progress.dismiss();
		super.deliverResult(data);
	}
}
