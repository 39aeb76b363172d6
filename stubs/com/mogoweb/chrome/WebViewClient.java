package com.mogoweb.chrome;

import android.graphics.Bitmap;

/**
 * Stand-in for ChromeView's WebViewClient, which no registry serves: the page callbacks that
 * com.mogoweb.chrome.WebView hands on from the platform's web view.
 */
public class WebViewClient {
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}

	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	}

	public void onPageFinished(WebView view, String url) {
	}
}
