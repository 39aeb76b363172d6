package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

/**
 * Stand-in for the Dropbox Android SDK 1.x, which no registry serves, and for Dropbox sign-in:
 * startOAuth2Authentication stands for the user's approval, and finishAuthentication then issues
 * a fresh OAuth2 token.
 */
public class AndroidAuthSession {
	private boolean approved;
	private String oauth2AccessToken;
	private AccessTokenPair accessTokenPair;

	public AndroidAuthSession(AppKeyPair appKeyPair) {
	}

	public void startOAuth2Authentication(Context context) {
		approved = true;
	}

	public boolean authenticationSuccessful() {
		return approved;
	}

	public void finishAuthentication() throws IllegalStateException {
		if (!approved) {
			throw new IllegalStateException("No sign-in to finish");
		}
		approved = false;
		oauth2AccessToken = UUID.randomUUID().toString();
	}

	public String getOAuth2AccessToken() {
		return oauth2AccessToken;
	}

	public void setOAuth2AccessToken(String token) {
		oauth2AccessToken = token;
	}

	public AccessTokenPair getAccessTokenPair() {
		return accessTokenPair;
	}

	public void setAccessTokenPair(AccessTokenPair pair) {
		accessTokenPair = pair;
	}

	public boolean isLinked() {
		return oauth2AccessToken != null || accessTokenPair != null;
	}

	public void unlink() {
		oauth2AccessToken = null;
		accessTokenPair = null;
	}
}
