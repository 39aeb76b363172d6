/*
 * Static helpers and shared state used across the app's screens, including the current Drive file,
 * the Drive client built from an access token, and per-activity string preferences. Other helpers
 * format sizes and dates, compute a bitmap sampling factor, pick file icons, compare ImageView
 * drawables and read a URL into a string. injectScriptFile loads an asset script into a WebView
 * page; the file viewer calls it after each page load.
 */
package com.norrato.soliddrive.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.norrato.soliddrive.R;
import com.norrato.soliddrive.contants.AppConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Stack;

public class CommonUtils {
	public static Stack<String> folderName = new Stack<String>();
	public static Stack<String> folderTree = new Stack<String>();
	public static String accountNameGD;
	/**
	 * Set elsewhere and read by ReadGoogleDriveFileFragment when the fragment is built.
	 */
	public static File currentFile;
	/**
	 * Null until buildServices runs; the rename and delete tasks receive this client, so a token
	 * must be supplied first.
	 */
	public static Drive service;

	/**
	 * Used only for the OAuth credential; the Drive client itself is built with its own transport
	 * and a Gson factory.
	 */
	private static final JsonFactory JSON_FACTORY = new JacksonFactory();
	private static final HttpTransport TRANSPORT = new NetHttpTransport();

	public static boolean isGoogleDriveFolder(File file) {
		// A MIME type of "back" also counts as a folder; a File with a null MIME type makes this
		// throw.
		return file.getMimeType().equals("application/vnd.google-apps.folder")
				|| file.getMimeType().equals("back");
	}

	public static void savePreferences(Activity activity, String key,
			String value) {
		// getPreferences is per activity, so a value saved from one activity is not read by
		// another.
		SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static String getSharePreferences(Activity activity, String key) {
		// The key is read from the same per-activity file that savePreferences writes, and a
		// missing key returns null.
		SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
		return settings.getString(key, null);
	}

	public static String readableFileSize(long size) {
		if (size <= 0)
			return "0";
		String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
		// The unit index is the floor of log base 1024; for example 1536 gives 1.06, so index 1,
		// and 1536/1024 formats as "1.5 kB", while 500 gives "500 B".
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size
				/ Math.pow(1024, digitGroups))
				+ " " + units[digitGroups];
	}

	public static String formatDate(long dateTime) {
		Date date = new Date(dateTime);
		// The pattern gives a two-digit day, the month's short name in the default locale and a
		// four-digit year, and dateTime is in epoch milliseconds.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
		return dateFormat.format(date);
	}

	public static void buildServices(String token) {
		GoogleCredential credentials = new GoogleCredential.Builder()
				.setClientSecrets(AppConstants.CLIENT_ID,
						AppConstants.CLIENT_SECRET).setJsonFactory(JSON_FACTORY)
				.setTransport(TRANSPORT).build().setAccessToken(token);
		service = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), credentials)
				.setRootUrl(AppConstants.DRIVE_ROOT_URL)
				.setApplicationName("Solid Drive").build();
	}

	public static int calculateInSampleSize(

	BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// A 4000x3000 source with a 1000x750 request halves to 2000x1500, or 3,000,000 pixels,
		// which exceeds 750,000, so the factor doubles to 2; 1000x750 is then not larger, so 2 is
		// returned.
		if (height * width >= reqHeight * reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest power-of-2 inSampleSize that keeps the
			// halved pixel area larger than the requested area.
			while ((halfHeight / inSampleSize) * (halfWidth / inSampleSize) > reqHeight
					* reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	public static int getImageOfFile(String filename) {
		int imageId;
		// Only the text after the last dot is checked, and with contains, so "report.docx" matches
		// "doc" and "data.xlsx" matches "xls"; a name with no dot is checked as a whole.
		String[] filenameArray = filename.split("\\.");
		String extension = filenameArray[filenameArray.length - 1]
				.toLowerCase();
		if (extension.contains("xls")) {
			imageId = R.drawable.file_ex;
		} else if (extension.contains("doc")) {
			imageId = R.drawable.file_w;
		} else if (extension.contains("png") || extension.contains("jpg")) {
			imageId = R.drawable.file_image;
		} else {
			imageId = R.drawable.file;
		}
		return imageId;
	}

	public static int dpToPx(Context context, int dp) {
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		// The scale uses the screen's physical horizontal dpi over 160, so 10 dp on a 320 xdpi
		// screen gives 20 px.
		int px = Math.round(dp
				* (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}

	public static void showIconFile(ImageView imv, String filename) {
		filename = filename.toLowerCase();
		if (filename.endsWith(".png") || filename.endsWith(".jpg")) {
			imv.setImageResource(R.drawable.file_image);
		} else if (filename.endsWith(".doc") || filename.endsWith(".docx")) {
			imv.setImageResource(R.drawable.file_w);
		} else if (filename.endsWith(".xls") || filename.endsWith(".xlsx")) {
			imv.setImageResource(R.drawable.file_ex);
		} else if (filename.endsWith(".pdf")) {
			imv.setImageResource(R.drawable.file_pdf);
		} else if (filename.endsWith(".ppt")) {
			imv.setImageResource(R.drawable.file_pp);
		} else if (filename.endsWith(".txt") || filename.endsWith(".rtf")) {
			imv.setImageResource(R.drawable.file_text);
		} else if (filename.endsWith(".mp3") || filename.endsWith(".mp4")
				|| filename.endsWith(".wav") || filename.endsWith(".mkv")
				|| filename.endsWith(".3gp")) {
			imv.setImageResource(R.drawable.file_video);
		} else {
			imv.setImageResource(R.drawable.file);
		}
	}

	public static boolean isImageEqual(Context context, ImageView imv,
			int resourceId) {
		// Drawables loaded from the same resource share one ConstantState, so comparing by
		// identity tells whether the view shows that resource.
		return imv.getDrawable().getConstantState() == context.getResources()
				.getDrawable(resourceId).getConstantState();
	}

	/**
	 * Reads the content at the given URL as one string with line breaks
	 * removed; on error returns what was read so far.
	 */
	public static String readHtml(String url) {
		String out = "";
		BufferedReader in = null;
		try {
			URL u = new URL(url);
			in = new BufferedReader(new InputStreamReader(u.openStream()));
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				// readLine strips line terminators, so the lines are joined with no separator
				// between them.
				out += inputLine;
			}
		} catch (MalformedURLException me) {
		} catch (IOException ioe) {
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		return out;
	}

	/**
	 * Adds the asset scriptFile to the head of the page shown in view.
	 */
	public static void injectScriptFile(Context context, WebView view, String scriptFile) {
		InputStream input = null;
		try {
			input = context.getAssets().open(scriptFile);
			// The buffer is sized by available() and filled with one read, which sets it up for
			// the whole small asset in one step.
			byte[] buffer = new byte[input.available()];
			input.read(buffer);
			input.close();

			// String-ify the script byte-array using BASE64 encoding
			String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
			view.loadUrl("javascript:(function() {" +
					"var parent = document.getElementsByTagName('head').item(0);" +
					"var script = document.createElement('script');" +
					"script.type = 'text/javascript';" +
					// Tell the browser to BASE64-decode the string into the script
					"script.innerHTML = window.atob('" + encoded + "');" +
					"parent.appendChild(script)" +
					"})()");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
