/*
 * Fetches the Dropbox account info through DropBoxManager on a loader thread and delivers it as a
 * one-item list, or null when Dropbox throws. Each start shows the dialog and forces a fresh load.
 * The dialog is dismissed on delivery or when loading stops.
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

public class GetUserInfoDBLoader extends AsyncTaskLoader<List<?>> {
	private ProgressDialog progress;
	private DropBoxManager dropboxManager;
	private String TAG = "GetUserInfoDBLoader";

	public GetUserInfoDBLoader(Context context, DropBoxManager manager) {
		super(context);
		dropboxManager = manager;
		progress = new ProgressDialog(context);
	}

	@Override
	protected void onStartLoading() {
		progress.setMessage("Get user info");
		progress.show();
		super.onStartLoading();
		forceLoad();
	}

	public List<?> loadInBackground() {

		List<DropboxAPI.Account> result = null;
		try {
			DropboxAPI.Account account = dropboxManager.getUserInfo();
			// The list is created only after getUserInfo returns, so a failure leaves the result
			// null.
			result = new ArrayList<DropboxAPI.Account>();
			result.add(account);
		} catch (DropboxException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onStopLoading() {
		// Dismissing here keeps the dialog from staying up when loading stops before a result
		// arrives.
		progress.dismiss();
		super.onStopLoading();
	}

	public void deliverResult(List<?> data) {
		progress.dismiss();
		super.deliverResult(data);
	}
}
