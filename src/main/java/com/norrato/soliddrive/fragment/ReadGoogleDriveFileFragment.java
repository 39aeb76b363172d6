/*
 * Shows one Google Drive file, CommonUtils.currentFile, in a WebView opened at its alternate link,
 * and lets the user search its text, rename, share or delete it. The host ReadFileActivity
 * forwards back, menu and more events here once onCreate registers the fragment with
 * setEvenHandler. onCreateView builds the progress dialog, both confirmation dialogs and the
 * WebView. Each finished page gets js/search.js injected, and the search button then calls it.
 * Rename and delete run as background tasks on CommonUtils.service and set isFileChanged, which
 * onBackClick turns into the result the caller receives.
 */
package com.norrato.soliddrive.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.api.services.drive.model.File;
import com.norrato.soliddrive.BaseActivity;
import com.norrato.soliddrive.R;
import com.norrato.soliddrive.ReadFileActivity;
import com.norrato.soliddrive.asyntask.DeleteFileTask;
import com.norrato.soliddrive.asyntask.RenameFileTask;
import com.norrato.soliddrive.util.CommonUtils;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * JavaScript must be on so that the javascript: URLs used by the script injection and by
 * searchText can run in the page.
 */
@SuppressLint("SetJavaScriptEnabled")
public class ReadGoogleDriveFileFragment extends Fragment implements
		BaseActivity.EvenHandler, BaseActivity.ActionMoreEvenHandler,
		View.OnClickListener, View.OnKeyListener {

	// File types that show the search layout
	private static String[] listShowSearch = { ".txt", ".rtf" };

	private WebView webView;
	private FragmentActivity mContext;
	private ReadFileActivity activity;
	private EditText edtSearch;
	private RelativeLayout searchLayout;
	/**
	 * Set only after a rename or delete task has been started; onBackClick reads it to choose
	 * RESULT_OK or RESULT_CANCELED.
	 */
	private boolean isFileChanged = false;
	/**
	 * Shown in init and dismissed in onPageFinished, so it stays up until the first page has
	 * loaded.
	 */
	private ProgressDialog progress;

	/**
	 * Read from the shared static when the fragment object is built, so CommonUtils.currentFile
	 * must already be set by then; rename mutates this same File object.
	 */
	private File currentFileSelected = CommonUtils.currentFile;
	/**
	 * Both dialogs are built once in init and reused for every menu action; their OK buttons share
	 * one id and are told apart by a tag.
	 */
	private Dialog renameDialog;
	private Dialog deleteDialog;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a ReadFileActivity or this cast throws; registering here routes the
		// activity's back and menu events to this fragment.
		this.activity = (ReadFileActivity) this.getActivity();
		activity.setEvenHandler(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.fragment_gd_read_file, container, false);

		init(v);

		// Should show search keyword layout
		if (isShowSearch()) {
			searchLayout.setVisibility(View.VISIBLE);
		}

		return v;
	}

	@SuppressLint("NewApi")
	private void init(View v) {
		mContext = getActivity();
		// Show progress
		this.progress = new ProgressDialog(getActivity());
		this.progress
				.setMessage("Please wait while the form is loading...");
		// Nothing else blocks input while the page loads; the dialog closes when the WebView
		// reports the page finished.
		this.progress.show();

		searchLayout = (RelativeLayout) v.findViewById(R.id.layout_search);
		edtSearch = (EditText) v.findViewById(R.id.edt_search);
		v.findViewById(R.id.btn_search).setOnClickListener(this);
		v.findViewById(R.id.btn_clear).setOnClickListener(this);

		activity.setTitle(currentFileSelected.getTitle());

		renameDialog = new Dialog(mContext);
		renameDialog.setContentView(R.layout.dialog_rename_file_folder);
		// The titles start empty here and are set for each use by onMenuRenameClick or
		// onMenuDeleteClick.
		renameDialog.setTitle("");
		// Both dialogs reuse the ids btn_cancel and btn_ok, so all four buttons go to this
		// fragment's onClick.
		renameDialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
		renameDialog.findViewById(R.id.btn_ok).setOnClickListener(this);
		((TextView) renameDialog.findViewById(android.R.id.title))
				.setGravity(Gravity.CENTER);

		deleteDialog = new Dialog(mContext);
		deleteDialog.setContentView(R.layout.dialog_delete_confirm);
		deleteDialog.setTitle("");
		deleteDialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
		deleteDialog.findViewById(R.id.btn_ok).setOnClickListener(this);
		((TextView) deleteDialog.findViewById(android.R.id.title))
				.setGravity(Gravity.CENTER);

		webView = (WebView) v.findViewById(R.id.webView);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setAllowContentAccess(true);
		webView.setWebViewClient(new AppWebViewClients());
		// The file is viewed through its Drive web link rather than from downloaded content.
		webView.loadUrl(currentFileSelected.getAlternateLink());

	}

	public class AppWebViewClients extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading every link in this same view and returning true keeps navigation inside the
			// fragment instead of handing the URL to another app.
			view.loadUrl(url);
			return true;
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The script is injected after every finished page, because a navigation replaces the
			// document and drops any earlier script, including searchForKeyword.
			CommonUtils.injectScriptFile(mContext, view, "js/search.js");
			ReadGoogleDriveFileFragment.this.progress.dismiss();
		}
	}

	private void searchText(String keyword) {
		// The keyboard is hidden first so that it no longer covers the highlighted results.
		this.closeKeyboard();
		// JSONObject.quote turns the keyword into a quoted, escaped JavaScript string literal, so
		// quotes or backslashes in user input cannot break the call; searchForKeyword comes from
		// js/search.js, injected after each page load.
		webView.loadUrl("javascript:searchForKeyword(" + JSONObject.quote(keyword) + ");");
	}

	private void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
	}

	/**
	 * Handle show search layout.
	 */
	private boolean isShowSearch() {
		boolean found = false;
		// Lower-casing lets any letter case match; for example "Notes.TXT" matches ".txt", but
		// "notes.txt.pdf" matches nothing because only the ending counts.
		String fileName = currentFileSelected.getTitle().toLowerCase();
		for (String typeFile : listShowSearch) {
			if (fileName.endsWith(typeFile)) {
				found = true;
				break;
			}
		}
		return found;
	}

	@Override
	public void onLogout() {

	}

	@Override
	public void onBackClick() {
		// A cancelled rename, or one that kept the same name, leaves the flag false, so the caller
		// gets RESULT_CANCELED and does not need to refresh.
		if (isFileChanged) {
			activity.setResult(Activity.RESULT_OK);
		} else {
			activity.setResult(Activity.RESULT_CANCELED);
		}
		activity.finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Rename, share and delete consume the item; any other id falls through to the default
		// Fragment handling.
		boolean result = true;
		// Rename, share and delete report the item as handled.
		switch (item.getItemId()) {
		case R.id.action_rename:
			onMenuRenameClick();
			break;
		case R.id.action_share:
			onMenuShareClick();
			break;
		case R.id.action_delete:
			onMenuDeleteClick();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	private void startDriveFragment() {
		Bundle bundle = new Bundle();
		bundle.putString("fileId",
				currentFileSelected.getParents().get(0).getId());
	}

	@SuppressLint("NewApi")
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
			// When Enter is pressed down, this calls WebView's setFindIsUp(true) by reflection;
			// any failure, including the method being absent, is ignored, and false lets the key
			// continue to other handlers.
			try {
				Method m = WebView.class.getMethod("setFindIsUp",
						Boolean.TYPE);
				m.invoke(webView, true);

			} catch (Exception ignored) {
			}
		}
		return false;
	}

	@Override
	public void onClickMore(View v) {
	}

	@Override
	public void onClick(View v) {
		List<String> listId;
		switch (v.getId()) {

		case R.id.btn_clear:
			edtSearch.setText("");
			// clearMatches removes the WebView's find-in-page highlights along with the typed
			// keyword.
			webView.clearMatches();
			break;

		case R.id.btn_ok:
			// The tag is set by onMenuRenameClick or onMenuDeleteClick just before its dialog is
			// shown, and it tells which dialog's OK was pressed.
			String action = (String) v.getTag();
			if (action.equals("rename")) {
				String newName = ((EditText) renameDialog
						.findViewById(R.id.edt_name)).getText()
						.toString();
				renameDialog.dismiss();
				// Renaming "a.txt" to "a.txt" starts no task and leaves isFileChanged false; the
				// title is changed on the File first, so the task receives the new name.
				if (!newName.equals(currentFileSelected.getTitle())) {
					currentFileSelected.setTitle(newName);
					new RenameFileTask(CommonUtils.service, this,
							currentFileSelected).execute();
					isFileChanged = true;
				}
			} else if (action.equals("delete")) {
				deleteDialog.dismiss();
				// The delete task takes the ids as varargs, so the single id is passed as a
				// one-element array.
				listId = new ArrayList<String>();
				listId.add(currentFileSelected.getId());
				new DeleteFileTask(CommonUtils.service, this,
						currentFileSelected).execute(listId
						.toArray(new String[listId.size()]));
				isFileChanged = true;
			}
			break;
		case R.id.btn_search:
			searchText(edtSearch.getText().toString());
			break;

		case R.id.btn_cancel:
			// Both dialogs are dismissed because the shared cancel id does not show which one is
			// open.
			renameDialog.dismiss();
			deleteDialog.dismiss();
			break;
		default:
			break;
		}
	}

	private void shareByEmail() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);

		// Only the file's web link is sent, as plain text, with an empty recipient and subject;
		// the chooser lets the user pick the sending app.
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL,
				new String[] { "" });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
		emailIntent.putExtra(Intent.EXTRA_TEXT,
				currentFileSelected.getAlternateLink());
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}

	@Override
	public void onMenuShareClick() {
		shareByEmail();
	}

	@Override
	public void onMenuRenameClick() {
		// The title and text are filled in after show, and they still apply to the visible dialog;
		// the cursor is then put after the last character.
		renameDialog.show();
		if (CommonUtils.isGoogleDriveFolder(currentFileSelected)) {
			renameDialog.setTitle(R.string.dialog_rename_folder_title);
		} else {
			renameDialog.setTitle(R.string.dialog_rename_file_title);
		}
		EditText edtName = (EditText) renameDialog.findViewById(R.id.edt_name);
		edtName.setText(currentFileSelected.getTitle());
		edtName.setSelection(edtName.getText().toString().length());
		// onClick reads this tag to start the rename path.
		renameDialog.findViewById(R.id.btn_ok).setTag("rename");
	}

	@Override
	public void onMenuDeleteClick() {
		// The tag, title and message are set before show, and they change between file and folder
		// wording.
		deleteDialog.findViewById(R.id.btn_ok).setTag("delete");
		TextView message = (TextView) deleteDialog
				.findViewById(R.id.tv_delete_confirm);
		if (CommonUtils.isGoogleDriveFolder(currentFileSelected)) {
			deleteDialog.setTitle(mContext.getResources().getString(
					R.string.dialog_delete_folder_title));
			message.setText(mContext.getResources().getString(
					R.string.dialog_delete_folder_confirm));
		} else {
			deleteDialog.setTitle(mContext.getResources().getString(
					R.string.dialog_delete_file_title));
			message.setText(mContext.getResources().getString(
					R.string.dialog_delete_file_confirm));
		}
		deleteDialog.show();
	}
}
