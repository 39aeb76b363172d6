/*
 * Trades the authorization code in LoginGoogleDrive.authCode for a Google access token in the
 * background, using the client settings from AppConstants. On success it saves the token, builds
 * the shared Drive service from it, and chains to CheckAuthorizationTask to fetch the user. A null
 * reply gives a network error toast.
 */
package com.norrato.soliddrive.asyntask;

import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.norrato.soliddrive.contants.AppConstants;
import com.norrato.soliddrive.fragment.LoginGoogleDrive;
import com.norrato.soliddrive.util.CommonUtils;
import com.norrato.soliddrive.util.GetAccessToken;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTokenTask extends AbstractAsynTask {
	private Fragment fragment;
	private JSONObject json;

	public GetTokenTask(Fragment fragment) {
		super(fragment.getActivity());
		this.fragment = fragment;
		this.progress.setMessage("Checking credential...");
	}

	@Override
	protected Void doInBackground(Void... params) {
		GetAccessToken tokenRequest = new GetAccessToken();

		// Getting JSON from URL
		json = tokenRequest.gettoken(AppConstants.TOKEN_URL, LoginGoogleDrive.authCode,
				AppConstants.CLIENT_ID, AppConstants.CLIENT_SECRET, AppConstants.REDIRECT_URI, AppConstants.GRANT_TYPE);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (json != null) {
			try {
				// Both keys must be present. A missing key throws JSONException, which is only
				// printed, so no token is saved and no further task starts.
				String tok = json.getString("access_token");
				String expire = json.getString("expires_in");
				Log.d("Expire", expire);
				CommonUtils.savePreferences(fragment.getActivity(),
						AppConstants.ACCESS_TOKEN_KEY_GOOGLE_DRIVE, tok);
				// This must run before the next line, because CheckAuthorizationTask is handed
				// CommonUtils.service.
				CommonUtils.buildServices(tok);
				new CheckAuthorizationTask(CommonUtils.service, fragment)
						.execute();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(activity, "Network Error", Toast.LENGTH_SHORT)
					.show();
			progress.dismiss();
		}
	}

}
