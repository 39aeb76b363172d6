package com.norrato.soliddrive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norrato.soliddrive.fragment.ChooseCloudFragment;
import com.norrato.soliddrive.fragment.DropboxFragment;
import com.norrato.soliddrive.fragment.GoogleDriveFragment;
import com.norrato.soliddrive.util.CommonUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plays the host's part for the job tests: starts BaseActivity, idles the loopers until the
 * background work lands, and taps what a user taps.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected File dropbox;
	protected ActivityController<BaseActivity> controller;
	protected BaseActivity activity;

	@Before
	public void resetApp() throws IOException {
		CommonUtils.service = null;
		CommonUtils.accountNameGD = null;
		CommonUtils.currentFile = null;
		CommonUtils.folderTree.clear();
		CommonUtils.folderName.clear();
		GoogleDriveFragment.lastFileSelected = null;
		dropbox = Files.createTempDirectory("dropbox").toFile();
		write(dropbox, "b.txt", "bb");
		write(dropbox, "a.pdf", "a pdf");
		write(dropbox, "com.dropbox.attributes", "");
		write(new File(dropbox, "docs"), "inner.txt", "inner text");
		new File(dropbox, "empty").mkdir();
		System.setProperty("dropbox.folder", dropbox.getPath());
		System.setProperty("dropbox.account", "Dropbox User");
	}

	protected static File write(File folder, String name, String text) throws IOException {
		folder.mkdirs();
		return Files.write(new File(folder, name).toPath(), text.getBytes("UTF-8")).toFile();
	}

	protected void start() {
		controller = Robolectric.buildActivity(BaseActivity.class).setup();
		activity = controller.get();
		idle();
	}

	protected void signInDropbox() throws Exception {
		start();
		click(R.id.btn_dropbox_login);
		// Back from the sign-in page: Android pauses and resumes the app.
		controller.pause().resume();
		awaitScreen(ChooseCloudFragment.class);
	}

	protected void openDropboxList() throws Exception {
		signInDropbox();
		click(R.id.layout_db);
		awaitScreen(DropboxFragment.class);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, while background tasks run. */
	protected static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	protected Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	protected void awaitScreen(final Class<?> type) throws Exception {
		await(() -> type.isInstance(shown()));
	}

	protected View view(int id) {
		return shown().getView().findViewById(id);
	}

	protected void click(int id) {
		view(id).performClick();
		idle();
	}

	protected static void clickDialog(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		idle();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected List<String> names() throws Exception {
		awaitNoDialog();
		ListView list = (ListView) view(R.id.listDropbox);
		List<String> names = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			names.add(text(list.getAdapter().getView(i, null, list), R.id.filename));
		}
		return names;
	}

	/** Waits for the progress dialogs of earlier work to close. */
	protected static void awaitNoDialog() throws Exception {
		await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	/** Taps the row of that name. */
	protected void open(String name) throws Exception {
		awaitNoDialog();
		ListView list = (ListView) view(R.id.listDropbox);
		int position = names().indexOf(name);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/**
	 * Opens folder and the empty folder, going back by the header icon and the back key, and
	 * back once more from the root to the choose-cloud screen.
	 */
	protected void openFoldersAndGoBack(String folder, String inner) throws Exception {
		open(folder);
		await(() -> names().equals(Arrays.asList(inner)));
		activity.findViewById(R.id.iconBack).performClick();
		await(() -> names().size() == 4);
		open("empty");
		await(() -> view(R.id.tvNoResult).getVisibility() == View.VISIBLE);
		activity.onBackPressed();
		await(() -> names().size() == 4);
		activity.onBackPressed();
		awaitScreen(ChooseCloudFragment.class);
	}

	/** Opens the popup of the row of that name and taps one of its actions. */
	protected void popup(String name, int action) throws Exception {
		popup(name);
		click(action);
	}

	protected void popup(String name) throws Exception {
		awaitNoDialog();
		ListView list = (ListView) view(R.id.listDropbox);
		list.getAdapter().getView(names().indexOf(name), null, list).findViewById(R.id.cb_command).performClick();
	}
}
