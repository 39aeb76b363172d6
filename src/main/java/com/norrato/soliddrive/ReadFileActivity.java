/*
 * Hosts one file-reading fragment, chosen from the launching intent's extras, under a custom
 * action bar that holds a back icon and a title view. onCreate forces the overflow menu and builds
 * the header. It then either shows the fragment or, when there are no extras, shows an error toast
 * and finishes. Afterwards a fragment can set the header text through setTitle and register an
 * EvenHandler that receives back-icon clicks. Options-menu selections are forwarded to
 * currentFragment, the state the activity and its fragment share.
 */
package com.norrato.soliddrive;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.google.gson.Gson;
import com.norrato.soliddrive.fragment.ReadDropboxFileFragment;
import com.norrato.soliddrive.fragment.ReadGoogleDriveFileFragment;
import com.norrato.soliddrive.util.Constant;

import java.lang.reflect.Field;

public class ReadFileActivity extends ActionBarActivity implements
		View.OnClickListener {
	private TextView tv_header_title;
	private Fragment currentFragment;
	private BaseActivity.EvenHandler eventHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.read_file_activity);
		getOverflowMenu();
		// The header is built before any fragment is added because setTitle writes to
		// tv_header_title, which only setupActionBar assigns.
		setupActionBar();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			showScreen(bundle);
		} else {
			Toast.makeText(this, "reading file error", Toast.LENGTH_LONG).show();
			this.finish();
		}
	}

	/**
	 * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false, so the
	 * action bar acts as if there is no hardware menu key and shows its overflow button. If the
	 * field is missing or cannot be written, the exception is printed and startup goes on.
	 */
	private void getOverflowMenu() {

		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Shows the fragment for the screen ID passed in the bundle.
	 * 
	 * @param bundle
	 */
	private void showScreen(Bundle bundle) {
		// getInt gives 0 when the key is missing. Only the two reading screens show a fragment.
		// Any other value leaves currentFragment null.
		int screenID = bundle.getInt(Constant.EXTRA_SCREEN_ID);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		switch (screenID) {
		case Constant.GOOGLE_DRIVE_READING_FILE_SCREEN:
			currentFragment = new ReadGoogleDriveFileFragment();
			ft.replace(R.id.content, currentFragment);
			ft.commit();
			break;

		case Constant.DROPBOX_READING_FILE_SCREEN:
			// The Dropbox entry arrives as a JSON string under EXTRA_FILE_CONTENT and is rebuilt
			// with Gson.
			String fileJson = bundle.getString(Constant.EXTRA_FILE_CONTENT);
			// If the extra is missing, fileJson is null and Gson returns null, so the Dropbox
			// fragment is then built with a null entry.
			DropboxAPI.Entry entry = new Gson().fromJson(fileJson, DropboxAPI.Entry.class);
			currentFragment = new ReadDropboxFileFragment(entry);
			ft.replace(R.id.content, currentFragment);
			ft.commit();
			break;
		}
	}

	/**
	 * Replaces the stock action bar content with the header_read_file layout. The home icon and
	 * title are hidden, the title view gets the bundled regular font, and the back icon sends its
	 * clicks to onClick.
	 */
	private void setupActionBar() {
		LayoutInflater inflater = getLayoutInflater();
		ViewGroup viewLayout = (ViewGroup) inflater.inflate(
				R.layout.header_read_file, null);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(viewLayout);
		tv_header_title = (TextView) viewLayout
				.findViewById(R.id.tv_header_title);

		Typeface tf = Typeface.createFromAsset(getAssets(),
				"fonts/regular.ttf");
		viewLayout.findViewById(R.id.iconBack).setOnClickListener(this);
		tv_header_title.setTypeface(tf);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.header_background_color)));
		// Passing only DISPLAY_SHOW_CUSTOM clears every other display flag, so the custom view is
		// shown alone.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	}
	
	/**
	 * Writes into the custom header view, not the action bar title; a null title falls back to the
	 * header_application string.
	 */
	public void setTitle(String title) {
		if (title == null) {
			tv_header_title.setText(getResources().getString(R.string.header_application));
		} else {
			tv_header_title.setText(title);
		}
	}
	
	/**
	 * Only one handler is kept: a later call replaces the earlier one, and passing null makes the
	 * back icon do nothing.
	 */
	public void setEvenHandler(BaseActivity.EvenHandler clickLogout) {
		eventHandler = clickLogout;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu handling is delegated to the displayed fragment.
		return currentFragment.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.iconBack:
			// With no handler registered, a back-icon click is ignored and the activity stays
			// open.
			if (eventHandler != null) {
				eventHandler.onBackClick();
			}
			break;

		default:
			break;
		}

	}
	
}
