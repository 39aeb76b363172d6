/*
 * Start screen with one sign-in button per cloud. Dropbox goes straight to the cloud chooser when
 * already linked; otherwise it starts linking, and on the authorize callback it restarts a loader
 * that fetches the user info, whose non-null result is posted to mHandler, which opens the
 * chooser. Google Drive reuses the shared CommonUtils session, or builds one from the stored
 * tokens and checks it with CheckAuthorizationTask, or else opens the Drive sign-in screen.
 */
package com.norrato.soliddrive.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrato.soliddrive.BaseActivity;
import com.norrato.soliddrive.R;
import com.norrato.soliddrive.asyntask.CheckAuthorizationTask;
import com.norrato.soliddrive.asyntask.GetUserInfoDBLoader;
import com.norrato.soliddrive.dropbox.DropBoxManager;
import com.norrato.soliddrive.util.CommonUtils;
import com.norrato.soliddrive.util.Constant;

import java.util.List;

public class LoginFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<List<?>>, BaseActivity.EvenHandler {

	public static  String TAG = LoginFragment.class.getSimpleName();
	private DropBoxManager dropboxManager;
	private Context mContext;
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_login, container, false);
		init(v);
		activity.setEvenHandler(this);
		return v;
	}
	
	private void init(View v) {
		mContext = getActivity();
		activity.setTitle(mContext.getString(R.string.title_first_screen));
		dropboxManager = new DropBoxManager(mContext);
		v.findViewById(R.id.btn_dropbox_login).setOnClickListener(this);
		v.findViewById(R.id.btn_googledrive_login).setOnClickListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// dropboxManager is made in init, called from onCreateView, so it exists before onResume
		// runs.
		dropboxManager.onResume();
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_dropbox_login:
			startFragmentCloud();
			break;
		case R.id.btn_googledrive_login:
			initGoogleDrive();
			break;
		}
		

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	private void startFragmentCloud() {
		// The listener is registered only when a new link is needed and is cleared again in
		// onAuthorizeFinish.
		if (dropboxManager.isLinked()) {
			activity.moveToScreen(Constant.CHOOSE_CLOUD_SCREEN);
		} else {
			dropboxManager.setOnDropBoxListener(dropboxListener);
			dropboxManager.connectToDropBox();
		}
	}

	private void initGoogleDrive() {
		// Reuses a live shared session. If neither an access nor a refresh token is stored, it
		// goes to the sign-in screen. Otherwise the service is built from the stored access token
		// and checked by CheckAuthorizationTask.
		if ((CommonUtils.accountNameGD != null) && (CommonUtils.service != null)) {
			activity.moveToScreen(Constant.CHOOSE_CLOUD_SCREEN);
		} else {
			if ((activity.getTokenDrive() == null) && (activity.getRefreshTokenDrive() == null)) {
				activity.moveToScreen(Constant.GOOGLE_DRIVE_LOGIN_SCREEN);
			} else {
				CommonUtils.buildServices(activity.getTokenDrive());

				new CheckAuthorizationTask(CommonUtils.service, this).execute();
			}
		}
	}
	
	private DropBoxManager.AuthenticateListener dropboxListener = new DropBoxManager.AuthenticateListener() {

		@Override
		public void onAuthorizeFinish() {
			dropboxManager.setOnDropBoxListener(null);
			// Restarting instead of initializing makes each sign-in run a fresh load even if a
			// loader with this id is still held.
			getLoaderManager().restartLoader(R.id.loader_dropbox_get_user_info, null, LoginFragment.this);
		}
	};
	
	@Override
	public Loader<List<?>> onCreateLoader(int id, Bundle arg1) {
		// Any id other than the Dropbox user-info one returns null.
		Loader<List<?>> loader = null;
		switch (id) {
		case R.id.loader_dropbox_get_user_info:
			loader = new GetUserInfoDBLoader(mContext, dropboxManager);
			break;
		default:
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<List<?>> loader, List<?> data) {
		switch (loader.getId()) {
		case R.id.loader_dropbox_get_user_info:
			if (data != null) {
				Message message = new Message();
				message.what = R.id.loader_dropbox_get_user_info;
				// Only the first element is passed on; the handler reads just msg.what.
				message.obj = data.get(0);
				mHandler.sendMessage(message);
			}
			// Destroying the loader stops its finished result from being delivered again on a
			// later start.
			getLoaderManager().destroyLoader(R.id.loader_dropbox_get_user_info);
			break;

		default:
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<List<?>> arg0) {
		
	}
	
	/**
	 * The screen change runs from the handler's queue instead of inside the loader callback.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		// Only the user-info message moves on to the cloud chooser; any other what is ignored.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R.id.loader_dropbox_get_user_info:
				activity.moveToScreen(Constant.CHOOSE_CLOUD_SCREEN);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onLogout() {
	}

	@Override
	public void onBackClick() {
		// With no attached activity, it falls back to the login screen; otherwise back leaves the
		// app by finishing the activity.
		if (getActivity() == null) {
			activity.moveToScreen(Constant.LOGIN_SCREEN);
		} else {
			activity.finish();
		}
	}


}
