/*
 * Shows Google's consent page in a WebView and catches the redirect to REDIRECT_URI before it
 * loads, taking the code query parameter from it. The code is kept in the static authCode and
 * GetTokenTask is started with this fragment; a redirect without a code shows a toast naming the
 * error parameter instead. Back returns to the login screen, and logout does nothing here.
 */
package com.norrato.soliddrive.fragment;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.norrato.soliddrive.BaseActivity;
import com.norrato.soliddrive.R;
import com.norrato.soliddrive.asyntask.GetTokenTask;
import com.norrato.soliddrive.contants.AppConstants;
import com.norrato.soliddrive.util.Constant;

/**
 * Google sign-in page; its redirect to REDIRECT_URI carries the code that GetTokenTask trades
 * for a token.
 */
public class LoginGoogleDrive extends BaseFragment implements BaseActivity.EvenHandler {
	/**
	 * Holds the last code received; being static, it outlives this fragment.
	 */
	public static String authCode;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		WebView webView = (WebView) inflater.inflate(R.layout.fragment_login_google_drive, container, false);
		activity.setTitle(getString(R.string.google_drive));
		activity.setEvenHandler(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (url.startsWith(AppConstants.REDIRECT_URI)) {
					view.stopLoading();
					onRedirect(Uri.parse(url));
				} else {
					super.onPageStarted(view, url, favicon);
				}
			}
		});
		// The redirect address and scope are URL-encoded; the client id goes in as it stands.
		webView.loadUrl(AppConstants.OAUTH_URL + "?response_type=code&client_id=" + AppConstants.CLIENT_ID
				+ "&redirect_uri=" + Uri.encode(AppConstants.REDIRECT_URI) + "&scope=" + Uri.encode(AppConstants.SCOPE));
		return webView;
	}

	private void onRedirect(Uri uri) {
		String code = uri.getQueryParameter("code");
		if (code != null) {
			authCode = code;
			new GetTokenTask(this).execute();
		} else {
			Toast.makeText(getActivity(), "Sign-in failed: " + uri.getQueryParameter("error"), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onLogout() {
	}

	@Override
	public void onBackClick() {
		activity.moveToScreen(Constant.LOGIN_SCREEN);
	}
}
