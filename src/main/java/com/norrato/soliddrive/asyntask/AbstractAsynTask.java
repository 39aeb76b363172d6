package com.norrato.soliddrive.asyntask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * Base of the Google Drive tasks: progress is shown while the task runs and dismissed when it
 * ends.
 */
public abstract class AbstractAsynTask extends AsyncTask<Void, Void, Void> {
	protected Activity activity;
	protected ProgressDialog progress;

	public AbstractAsynTask(Activity activity) {
		this.activity = activity;
		progress = new ProgressDialog(activity);
		progress.setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progress.show();
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		progress.dismiss();
	}
}
