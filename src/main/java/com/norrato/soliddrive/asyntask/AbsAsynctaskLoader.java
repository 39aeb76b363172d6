/*
 * Base loader for list results that shows a progress dialog while work runs. onStartLoading shows
 * the dialog and starts the background load when isForceLoad is set, and deliverResult dismisses
 * it before passing the list on. Subclasses override loadInBackground, which yields null here.
 */
package com.norrato.soliddrive.asyntask;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

public class AbsAsynctaskLoader extends AsyncTaskLoader<List<?>> {
    protected ProgressDialog progress;
    protected String TAG = "AbsAsynctaskLoader";
    protected boolean isForceLoad = true;

    public AbsAsynctaskLoader(Context context) {
        super(context);

        progress = new ProgressDialog(context);
        // Touches outside the dialog don't close it, so it stays up until deliverResult dismisses
        // it.
        progress.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onStartLoading() {
        progress.show();

        super.onStartLoading();
        if (isForceLoad) {
            forceLoad();
        }
    }

    public List<?> loadInBackground() {
        return null;
    }

    public void deliverResult(List<?> data) {
        progress.dismiss();

        super.deliverResult(data);
    }
}
