/*
 * Wraps a Dropbox API session for the app and mirrors Dropbox files under external storage. The
 * session is built from tokens saved in private SharedPreferences. connectToDropBox starts
 * authentication when unlinked, and onResume must be called when the app comes back so the
 * finished token is stored and the listener is told. Remote operations such as share, rename,
 * delete and metadata pass straight to DropboxAPI. logOut unlinks the session and wipes the
 * preference file, including the cached display name.
 */
package com.norrato.soliddrive.dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DropBoxManager {

	/**
	 * The values of these two constants also serve as the preference key names under which
	 * storeAuth and loadAuth keep the token.
	 */
	final private static String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	final private static String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	/**
	 * One preference file holds both the saved tokens and the account display name, so clearing it
	 * drops both.
	 */
	private final static String ACCOUNT_PREFS_NAME = "solidwork";
	private final static String DROPBOX_NAME = "dropbox_name";
	private static final String TAG = "DropBoxManager";

	/**
	 * Told when authentication is finished, either by onResume after a fresh login or by
	 * connectToDropBox when the session is already linked.
	 */
	public static interface AuthenticateListener {

		void onAuthorizeFinish();
	}

	/*
	 * listener download process
	 */
	public interface DownloadListener {

		/**
		 * current and total are passed through from the Dropbox ProgressListener, both counted in
		 * bytes.
		 */
		void onDownloading(long current, long total);
	}

	// listen for done intent when authorize finish
	private AuthenticateListener dropboxListener;

	// main dropbox api
	private DropboxAPI<AndroidAuthSession> mApi;
	private Context mContext;

	/**
	 * The session is built with any saved token, so isLinked can be true right after construction
	 * without a new login.
	 */
	public DropBoxManager(Context context) {
		mContext = context;
		AndroidAuthSession session = buildSession();
		mApi = new DropboxAPI<AndroidAuthSession>(session);
	}

	// set on listen for done intent
	public void setOnDropBoxListener(AuthenticateListener listener) {
		dropboxListener = listener;
	}

	// call back when resume app
	public void onResume() {
		AndroidAuthSession session = mApi.getSession();
		// This is true only once the login flow has returned successfully. finishAuthentication
		// completes it, and storeAuth must follow so the token survives restarts; a failure is
		// only logged.
		if (session.authenticationSuccessful()) {
			try {
				session.finishAuthentication();
				storeAuth(session);
				if (dropboxListener != null) {
					dropboxListener.onAuthorizeFinish();
				}
			} catch (IllegalStateException e) {
				Log.i("DropBoxManager", "Error authenticating", e);
			}
		}
	}

	// connect to drop box
	public void connectToDropBox() {
		// When unlinked this only launches the login flow; the listener fires later from onResume.
		if (!mApi.getSession().isLinked()) {
			mApi.getSession().startOAuth2Authentication(mContext);
		} else {
			dropboxListener.onAuthorizeFinish();
		}
	}

	// check to see if already link or not 
	public boolean isLinked() {
		return mApi.getSession().isLinked();
	}

	// create drop box session and load saved authenticate key into it
	private AndroidAuthSession buildSession() {
		AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
		AndroidAuthSession session = new AndroidAuthSession(appKeyPair);
		loadAuth(session);
		return session;
	}

	/*
	 * download file from dropbox
	 */
	public DropboxAPI.DropboxFileInfo downloadFile(DropboxAPI.Entry cloud, final DownloadListener listener) throws DropboxException,
			IOException {

		File root = Environment.getExternalStorageDirectory();
		// downloadFile, isDownloaded and getFile all build the same path, external
		// storage/Dropbox followed by the file's Dropbox path, so same-named files from
		// different Dropbox folders map to different local files.
		File dir = new File(root.getAbsolutePath() + "/Dropbox");

		File file = new File(dir, cloud.path);
		// mkdirs creates the Dropbox folder and any subfolders of the file's path before the
		// stream opens; an existing local file is truncated and overwritten.
		file.getParentFile().mkdirs();
		FileOutputStream outputStream = new FileOutputStream(file);

		try {
			return mApi.getFile(cloud.path, null, outputStream, new ProgressListener() {

				@Override
				public void onProgress(long bytes, long total) {
					if (listener != null) {
						listener.onDownloading(bytes, total);
					}
				}
			});
		} finally {
			// The stream is closed whether or not getFile throws, so an interrupted download
			// leaves a shorter file that isDownloaded reports as not downloaded.
			outputStream.close();
		}
	}

	/*
	 * check if this file have download or not
	 */
	public boolean isDownloaded(DropboxAPI.Entry cloud) {
		File root = Environment.getExternalStorageDirectory();
		File dir = new File(root.getAbsolutePath() + "/Dropbox");
		File file = new File(dir, cloud.path);
		boolean value = false;
		if (file.exists()) {
			Log.d("DropboxManager", "size of file " + file.length() + " size of web " + cloud.bytes);
			// Only sizes are compared, not content. For example, 2048 local bytes against 2048
			// remote gives true, while 1000 local bytes gives false.
			if (file.length() >= cloud.bytes) {
				value = true;
			}
		}

		return value;
	}

	/*
	 * get download file
	 */
	public File getFile(DropboxAPI.Entry cloud) {
		File root = Environment.getExternalStorageDirectory();
		File dir = new File(root.getAbsolutePath() + "/Dropbox");
		File file = new File(dir, cloud.path);
		return file;
	}

	/*
	 * function to share file
	 */
	public DropboxAPI.DropboxLink shareFile(String path) throws DropboxException {
		return mApi.share(path);
	}

	/*
	 * function read file
	 */
	public DropboxAPI.DropboxLink readFile(String path) throws DropboxException {
		return mApi.media(path, false);
	}

	/*
	 * function rename file
	 */
	public DropboxAPI.Entry renameFile(String from, String to) throws DropboxException {
		return mApi.move(from, to);
	}

	/*
	 * function delete file
	 */
	public void deleteFile(String path) throws DropboxException {
		mApi.delete(path);
	}

	
	public DropboxAPI.Account getUserInfo() throws DropboxException {
		DropboxAPI.Account account = mApi.accountInfo();
		SharedPreferences pre = mContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pre.edit();
		// The display name is cached so getUserName can show it without a network call.
		editor.putString(DROPBOX_NAME, account.displayName);
		editor.commit();
		return account;
	}
	
	public String getUserName(){
		SharedPreferences pre = mContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		// Returns an empty string when getUserInfo has never run or after logOut has cleared the
		// file.
		String username = pre.getString(DROPBOX_NAME, "");
		return username;
	}
	
	/*
	 * function load saved authentication keys into the session
	 */
	private void loadAuth(AndroidAuthSession session) {

		SharedPreferences pre = mContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		String key = pre.getString(APP_KEY, null);
		String secret = pre.getString(APP_SECRET, null);

		// Missing or empty values mean there is no saved login, so the session stays unlinked.
		if (key == null || secret == null || key.length() == 0 || secret.length() == 0)
			return;

		// storeAuth writes the literal "oauth2:" as the key for an OAuth 2 token, with the token
		// itself as the secret; any other key is read as an OAuth 1 key/secret pair.
		if (key.equals("oauth2:")) {

			session.setOAuth2AccessToken(secret);
		} else {
			session.setAccessTokenPair(new AccessTokenPair(key, secret));
		}
	}

	/*
	 * function store authenticate key for next time
	 */
	private void storeAuth(AndroidAuthSession session) {

		// An OAuth 2 token takes precedence. The OAuth 1 pair is stored only when no OAuth 2 token
		// exists, and nothing is written if neither is set.
		String oauth2AccessToken = session.getOAuth2AccessToken();
		if (oauth2AccessToken != null) {
			SharedPreferences prefs = mContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(APP_KEY, "oauth2:");
			editor.putString(APP_SECRET, oauth2AccessToken);
			editor.commit();
			return;
		}

		AccessTokenPair oauth1AccessToken = session.getAccessTokenPair();
		if (oauth1AccessToken != null) {
			SharedPreferences prefs = mContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(APP_KEY, oauth1AccessToken.key);
			editor.putString(APP_SECRET, oauth1AccessToken.secret);
			editor.commit();
			return;
		}

	}

	/*
	 * function download list entry from path from dropbox
	 */
	public DropboxAPI.Entry getListEntry(String path, int limit, Boolean filter) {
		DropboxAPI.Entry response = null;
		try {
			// The Boolean is passed as the SDK's list flag, which decides whether child entries
			// are included, and limit caps how many are returned; any DropboxException is logged
			// and yields null.
			response = mApi.metadata(path, limit, null, filter, null);
		} catch (DropboxException e) {
			e.printStackTrace();
			Log.d(TAG, "get List Entry error = " + e);
		}

		return response;
	}

	/*
	 * clear session and key
	 */
	public void logOut() {
		// The session is unlinked before the stored keys are cleared, so a later buildSession
		// finds no token.
		mApi.getSession().unlink();
		clearKeys();
	}

	// delete all key and session
	private void clearKeys() {
		SharedPreferences pre = mContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pre.edit();
		edit.clear();
		edit.commit();
	}
}
