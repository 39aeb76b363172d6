/*
 * Hosts every screen of the app in one activity: moveToScreen maps a screen id from Constant to a
 * new fragment placed in R.id.content, or, for the two reading screens, starts ReadFileActivity
 * for a result through the fragment now shown. The custom header is built in onCreate before the
 * first screen, because showFragment hides its user-info text and More action and so needs those
 * views. Fragments register as the EvenHandler, which then receives the back key, the header back
 * icon and the More action; with no handler the back key gets the default behaviour.
 */
package com.norrato.soliddrive;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norrato.soliddrive.contants.AppConstants;
import com.norrato.soliddrive.fragment.ChooseCloudFragment;
import com.norrato.soliddrive.fragment.DropboxFragment;
import com.norrato.soliddrive.fragment.GoogleDriveFragment;
import com.norrato.soliddrive.fragment.LoginFragment;
import com.norrato.soliddrive.fragment.LoginGoogleDrive;
import com.norrato.soliddrive.util.CommonUtils;
import com.norrato.soliddrive.util.Constant;

/**
 * The app's screen host: shows one fragment at a time by the screen ids of Constant, and starts
 * ReadFileActivity for the reading screens.
 */
public class BaseActivity extends ActionBarActivity implements View.OnClickListener {

	/**
	 * Back and Logout from the header, handled by the shown fragment.
	 */
	public interface EvenHandler {
		void onLogout();

		void onBackClick();
	}

	/**
	 * The actions of a reading screen's menu.
	 */
	public interface ActionMoreEvenHandler {
		void onClickMore(View v);

		void onMenuShareClick();

		void onMenuRenameClick();

		void onMenuDeleteClick();
	}

	/**
	 * Header views are looked up once in setupActionBar, so every method that touches them needs
	 * onCreate to have run first.
	 */
	private TextView tv_header_title;
	private TextView tv_user_info;
	private View actionSearch;
	private View actionMore;
	/**
	 * The last fragment passed to showFragment; the reading screens start ReadFileActivity through
	 * it, so a fragment must have been shown before them.
	 */
	private Fragment currentFragment;
	/**
	 * Set by fragments through setEvenHandler and not cleared when the screen changes, so each
	 * screen that wants back or More sets itself; while null, back uses the default and More does
	 * nothing.
	 */
	private EvenHandler eventHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// R.id.content in this layout is the container that showFragment replaces.
		setContentView(R.layout.read_file_activity);
		setupActionBar();
		// Must come after setupActionBar, since showFragment hides tv_user_info and actionMore,
		// which are null until then.
		moveToScreen(Constant.LOGIN_SCREEN);
	}

	private void setupActionBar() {
		LayoutInflater inflater = getLayoutInflater();
		ViewGroup viewLayout = (ViewGroup) inflater.inflate(
				R.layout.header_read_file, null);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setCustomView(viewLayout);
		tv_header_title = (TextView) viewLayout
				.findViewById(R.id.tv_header_title);
		tv_user_info = (TextView) viewLayout.findViewById(R.id.tv_user_info);
		actionSearch = viewLayout.findViewById(R.id.action_search);
		actionMore = viewLayout.findViewById(R.id.action_more);

		Typeface tf = Typeface.createFromAsset(getAssets(),
				"fonts/regular.ttf");
		// The back icon and the More action both route to onClick; the search view gets no
		// listener here.
		viewLayout.findViewById(R.id.iconBack).setOnClickListener(this);
		actionMore.setOnClickListener(this);
		tv_header_title.setTypeface(tf);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.header_background_color)));
		// Only the custom view is shown, so the header_read_file layout replaces the default title
		// bar.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	}

	public void moveToScreen(int screenId) {
		moveToScreen(screenId, null);
	}

	/**
	 * A Bundle becomes the fragment's arguments; for the Dropbox reading screen, data is the
	 * entry to read.
	 */
	public void moveToScreen(int screenId, Object data) {
		// Each list or login id builds a new fragment, so no screen state carries over a move; an
		// unknown id changes nothing.
		switch (screenId) {
		case Constant.LOGIN_SCREEN:
			showFragment(new LoginFragment(), data);
			break;
		case Constant.CHOOSE_CLOUD_SCREEN:
			showFragment(new ChooseCloudFragment(), data);
			break;
		case Constant.DROPBOX_LIST_SCREEN:
			showFragment(new DropboxFragment(), data);
			break;
		case Constant.GOOGLE_DRIVE_LIST_SCREEN:
			showFragment(new GoogleDriveFragment(), data);
			break;
		case Constant.GOOGLE_DRIVE_LOGIN_SCREEN:
			showFragment(new LoginGoogleDrive(), data);
			break;
		case Constant.DROPBOX_READING_FILE_SCREEN:
		case Constant.GOOGLE_DRIVE_READING_FILE_SCREEN:
			// Data goes over as Gson JSON text, so the reader must parse it back into the same
			// type; with null data the extra is left out.
			Intent intent = new Intent(this, ReadFileActivity.class);
			intent.putExtra(Constant.EXTRA_SCREEN_ID, screenId);
			if (data != null) {
				intent.putExtra(Constant.EXTRA_FILE_CONTENT, new Gson().toJson(data));
			}
			// Started from the fragment, so that the result reaches its onActivityResult.
			currentFragment.startActivityForResult(intent, Constant.READING_FILE_REQUEST_CODE);
			break;
		default:
			break;
		}
	}

	private void showFragment(Fragment fragment, Object data) {
		// Other data, such as a plain object, is dropped for these screens.
		if (data instanceof Bundle) {
			fragment.setArguments((Bundle) data);
		}
		currentFragment = fragment;
		// The header's account name and Logout action belong to the screens that show them.
		tv_user_info.setVisibility(View.GONE);
		showActionMore(false);
		// replace removes the old fragment and nothing goes on the back stack, so back is left to
		// eventHandler or ends the activity; commit is asynchronous, so the new view appears only
		// after the main looper runs.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content, fragment).commit();
	}

	/**
	 * An overload taking String, so it sets the header text and not the activity's own title.
	 */
	public void setTitle(String title) {
		tv_header_title.setText(title);
	}

	public String getHeaderTitle() {
		return tv_header_title.getText().toString();
	}

	public void setEvenHandler(EvenHandler handler) {
		eventHandler = handler;
	}

	public void showUserInfo(String name) {
		tv_user_info.setText(name);
		tv_user_info.setVisibility(View.VISIBLE);
	}

	public void hideActionSearch() {
		actionSearch.setVisibility(View.GONE);
	}

	public void showActionMore(boolean show) {
		actionMore.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Both tokens are read from the app's preferences through CommonUtils, under the keys of
	 * AppConstants.
	 */
	public String getTokenDrive() {
		return CommonUtils.getSharePreferences(this, AppConstants.ACCESS_TOKEN_KEY_GOOGLE_DRIVE);
	}

	public String getRefreshTokenDrive() {
		return CommonUtils.getSharePreferences(this, AppConstants.REFRESH_TOKEN_KEY_GOOGLE_DRIVE);
	}

	@Override
	public void onBackPressed() {
		// The shown fragment decides what back means, e.g. LoginGoogleDrive moves to the login
		// screen; super is never reached while a handler is set.
		if (eventHandler != null) {
			eventHandler.onBackClick();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iconBack:
			// The header icon behaves exactly like the hardware back key.
			onBackPressed();
			break;
		case R.id.action_more:
			// The More icon means logout here; it is visible only on screens that call
			// showActionMore(true), since each showFragment hides it.
			if (eventHandler != null) {
				eventHandler.onLogout();
			}
			break;
		default:
			break;
		}
	}
}
