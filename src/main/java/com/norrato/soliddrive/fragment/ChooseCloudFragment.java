/*
 * Shows the cloud choice screen with a Dropbox entry and a Google Drive entry, each with the
 * signed-in name and a logout button. Tapping Dropbox opens the Dropbox list directly when linked,
 * or starts authentication and lets dropboxListener move to that list once DropBoxManager reports
 * success from onResume. Tapping Google Drive reuses the shared CommonUtils service if present.
 * Otherwise it sends the user to the login screen, or rebuilds the service from a saved token and
 * checks it with CheckAuthorizationTask, with this fragment as handler.
 */
package com.norrato.soliddrive.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.TextView;

import com.norrato.soliddrive.BaseActivity;
import com.norrato.soliddrive.R;
import com.norrato.soliddrive.asyntask.CheckAuthorizationTask;
import com.norrato.soliddrive.contants.AppConstants;
import com.norrato.soliddrive.dropbox.DropBoxManager;
import com.norrato.soliddrive.util.CommonUtils;
import com.norrato.soliddrive.util.Constant;

public class ChooseCloudFragment extends BaseFragment implements View.OnClickListener, BaseActivity.EvenHandler {
	public static String TAG = ChooseCloudFragment.class.getSimpleName();
	private View layoutDB;
	private View layoutGD;
	private Button btnLogoutDB;
	private Button btnLogoutGD;
	private DropBoxManager dropboxManager;
	/**
	 * The listener removes itself after its first call, so a later resume does not navigate a
	 * second time.
	 */
	private DropBoxManager.AuthenticateListener dropboxListener = new DropBoxManager.AuthenticateListener() {

		@Override
		public void onAuthorizeFinish() {
			Bundle data = new Bundle();
			activity.moveToScreen(Constant.DROPBOX_LIST_SCREEN, data);
			dropboxManager.setOnDropBoxListener(null);
		}
	};
	
	private TextView tvUserNameDB;
	private TextView tvUserNameGD;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_choose_cloud, container, false);
		init(v);
		activity.setTitle(getResources().getString(R.string.header_application));
		activity.setEvenHandler(this);
		return v;
	}

	private void init(View v) {
		tvUserNameDB = (TextView) v.findViewById(R.id.tv_username_db);
		tvUserNameGD = (TextView) v.findViewById(R.id.tv_username_gd);
		
		btnLogoutDB = (Button) v.findViewById(R.id.btnLogoutDB);
		btnLogoutGD = (Button) v.findViewById(R.id.btnLogoutGD);
		layoutDB = v.findViewById(R.id.layout_db);
		layoutGD = v.findViewById(R.id.layout_gd);
		layoutDB.setOnClickListener(this);
		layoutGD.setOnClickListener(this);
		btnLogoutDB.setOnClickListener(this);
		btnLogoutGD.setOnClickListener(this);
		// The manager is created once per fragment instance; a linked session shows the cached
		// display name and enables logout.
		if (dropboxManager == null) {
			dropboxManager = new DropBoxManager(getActivity());
		}
		if(dropboxManager.isLinked()) {
			tvUserNameDB.setVisibility(View.VISIBLE);
			tvUserNameDB.setText(dropboxManager.getUserName());
			btnLogoutDB.setEnabled(true);
		}
		// Google Drive state lives in static CommonUtils fields, so it is shared with the rest of
		// the app rather than owned by this fragment.
		if(CommonUtils.accountNameGD != null) {
			tvUserNameGD.setVisibility(View.VISIBLE);
			tvUserNameGD.setText(CommonUtils.accountNameGD);
			btnLogoutGD.setEnabled(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Needed to finish a Dropbox login started from onClick, since the login flow returns to
		// the app through resume.
		dropboxManager.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_db:
			// The listener is set only before starting a new login; when already linked the list
			// opens at once.
			if (!dropboxManager.isLinked()) {
				dropboxManager.setOnDropBoxListener(dropboxListener);
				dropboxManager.connectToDropBox();
			} else {
				activity.moveToScreen(Constant.DROPBOX_LIST_SCREEN);
			}
			break;
			
		case R.id.btnLogoutDB:
			dropboxManager.logOut();
			tvUserNameDB.setVisibility(View.GONE);
			btnLogoutDB.setEnabled(false);
			break;
			
		case R.id.layout_gd:
			initGoogleDrive();
			break;
			
		case R.id.btnLogoutGD:
			CommonUtils.accountNameGD = null;
			CommonUtils.service = null;
			tvUserNameGD.setVisibility(View.GONE);
			btnLogoutGD.setEnabled(false);
			// Both saved tokens are cleared, so the next Google Drive tap goes to the sign-in
			// screen unless a service is rebuilt.
			CommonUtils.savePreferences(getActivity(), AppConstants.ACCESS_TOKEN_KEY_GOOGLE_DRIVE,null);
			CommonUtils.savePreferences(getActivity(), AppConstants.REFRESH_TOKEN_KEY_GOOGLE_DRIVE,null);
			// This removes every WebView cookie of the app, not only Google ones.
			CookieSyncManager.createInstance(getActivity());
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			break;
		default:
			break;
		}
	}

	private void initGoogleDrive() {
		// Both fields must be set to skip the token check and go straight to the Drive list.
		if (CommonUtils.accountNameGD != null && CommonUtils.service != null) {
			startFragmentGD();
		} else {
			// The user goes to the login screen only when neither token is saved; otherwise the
			// service is built from the saved access token and verified in the background.
			if (activity.getTokenDrive() == null && activity.getRefreshTokenDrive() == null) {

				activity.moveToScreen(Constant.GOOGLE_DRIVE_LOGIN_SCREEN);
			} else {
				CommonUtils.buildServices(activity.getTokenDrive());
				new CheckAuthorizationTask(CommonUtils.service, this).execute();
			}
		}
	}

	private void startFragmentGD() {
		activity.moveToScreen(Constant.GOOGLE_DRIVE_LIST_SCREEN);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onLogout() {

	}

	@Override
	public void onBackClick() {

		// With no attached activity, the stored activity reference goes to the login screen;
		// otherwise back finishes the host activity.
		if (getActivity() == null) {
			activity.moveToScreen(Constant.LOGIN_SCREEN);
		} else {
			activity.finish();
		}
	}

}
