/*
 * Fetches the signed-in Google Drive user's About record in the background. On success it stores
 * the name in CommonUtils.accountNameGD and in preferences, shows it in the BaseActivity, and then
 * moves to the next screen according to the type of fragment that started the task. If the fetch
 * gives nothing, it shows a network error toast and stays on the current screen. The fragment's
 * activity must be a BaseActivity, because both the name display and the navigation cast to it.
 */
package com.norrato.soliddrive.asyntask;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.norrato.soliddrive.BaseActivity;
import com.norrato.soliddrive.contants.AppConstants;
import com.norrato.soliddrive.fragment.ChooseCloudFragment;
import com.norrato.soliddrive.fragment.LoginFragment;
import com.norrato.soliddrive.fragment.LoginGoogleDrive;
import com.norrato.soliddrive.util.CommonUtils;
import com.norrato.soliddrive.util.Constant;

import java.io.IOException;

public class CheckAuthorizationTask extends AbstractAsynTask {

	/**
	 * GetTokenTask passes CommonUtils.service here, right after building it from a newly obtained
	 * token.
	 */
	private Drive service;
	private Fragment fragment;
	private About about;

	public CheckAuthorizationTask(Drive service, Fragment fragment) {
		super(fragment.getActivity());
		this.service = service;
		this.fragment = fragment;
		this.progress.setMessage("Get user info...");
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// An IOException leaves about null, so onPostExecute saves nothing, stays on the
			// current screen and says so.
			about = service.about().get().execute();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (about != null) {
			// The static field is set first because showUserInfo is then given that same field.
			CommonUtils.accountNameGD = about.getName();
			((BaseActivity) fragment.getActivity())
					.showUserInfo(CommonUtils.accountNameGD);
			CommonUtils.savePreferences(fragment.getActivity(),
					AppConstants.ACCOUNT_NAME_GD, about.getName());
			startFragmentGD();
		} else {
			Toast.makeText(activity, "Network Error", Toast.LENGTH_SHORT).show();
		}

	}

	private void startFragmentGD() {
		// Login fragments go to the cloud choice and ChooseCloudFragment goes to the Drive list.
		// Any other fragment stays where it is.
		if (fragment instanceof LoginFragment
				|| fragment instanceof LoginGoogleDrive) {
			((BaseActivity) fragment.getActivity()).moveToScreen(Constant.CHOOSE_CLOUD_SCREEN);
		} else if (fragment instanceof ChooseCloudFragment){
			((BaseActivity) fragment.getActivity()).moveToScreen(Constant.GOOGLE_DRIVE_LIST_SCREEN);
		}
	}

}
