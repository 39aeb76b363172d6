package com.norrato.soliddrive.contants;

/**
 * Google sign-in and Drive settings, and the preference keys of the Google Drive session.
 */
public class AppConstants {
	// The app's OAuth client as registered with Google: placeholders, to be filled in.
	public static final String CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";
	public static final String CLIENT_SECRET = "YOUR_GOOGLE_CLIENT_SECRET";
	public static final String REDIRECT_URI = "http://localhost";
	public static final String GRANT_TYPE = "authorization_code";
	public static final String SCOPE = "https://www.googleapis.com/auth/drive";

	// Google's servers, unless the system property "soliddrive.google" names another one.
	private static final String SERVER = System.getProperty("soliddrive.google");
	private static final String ACCOUNTS = SERVER == null ? "https://accounts.google.com" : SERVER;
	public static final String OAUTH_URL = ACCOUNTS + "/o/oauth2/auth";
	public static final String TOKEN_URL = ACCOUNTS + "/o/oauth2/token";
	public static final String DRIVE_ROOT_URL = (SERVER == null ? "https://www.googleapis.com" : SERVER)
			+ "/";

	// Preference keys
	public static final String ACCESS_TOKEN_KEY_GOOGLE_DRIVE = "access_token_google_drive";
	public static final String REFRESH_TOKEN_KEY_GOOGLE_DRIVE = "refresh_token_google_drive";
	public static final String ACCOUNT_NAME_GD = "account_name_google_drive";
}
