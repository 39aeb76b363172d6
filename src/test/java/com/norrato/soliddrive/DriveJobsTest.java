/*
 * Runs the Google Drive screens against GoogleStandIn, started before each test on the
 * soliddrive.google address with a temporary folder holding notes.txt, song.mp3, reports/q1.txt
 * and an empty folder, and stopped after it. Sign-in is played by fetching the consent URL that
 * the WebView loaded, without following redirects, and passing the Location header to the page's
 * WebViewClient, which starts the token exchange. The tests cover the choose-cloud screen, listing
 * with paging and sorting, rename, delete, share, the reader, audio, logout and the toasts of
 * failed changes. rootTitles checks results through the Drive service directly rather than through
 * the list.
 */
package com.norrato.soliddrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.norrato.soliddrive.asyntask.CreateFolderTask;
import com.norrato.soliddrive.asyntask.DownloadFileTask;
import com.norrato.soliddrive.fragment.ChooseCloudFragment;
import com.norrato.soliddrive.fragment.GoogleDriveFragment;
import com.norrato.soliddrive.fragment.LoginFragment;
import com.norrato.soliddrive.fragment.LoginGoogleDrive;
import com.norrato.soliddrive.util.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.GoogleStandIn;

public class DriveJobsTest extends AppTestBase {
	/**
	 * Tests that stop it start a new one before they end, so stopGoogle after each test acts on a
	 * started instance.
	 */
	private GoogleStandIn google;
	private File drive;

	@Before
	public void startGoogle() throws Exception {
		drive = Files.createTempDirectory("drive").toFile();
		write(drive, "notes.txt", "hello drive");
		write(drive, "song.mp3", "la");
		write(new File(drive, "reports"), "q1.txt", "first quarter");
		new File(drive, "empty").mkdir();
		google = GoogleStandIn.start(System.getProperty("soliddrive.google"), drive, "Drive User");
	}

	@After
	public void stopGoogle() {
		google.stop();
	}

	/** Signs in through the page, playing the browser that follows its redirect. */
	private void signInDrive() throws Exception {
		start();
		click(R.id.btn_googledrive_login);
		awaitScreen(LoginGoogleDrive.class);
		WebView page = (WebView) shown().getView();
		// Redirects are not followed so the Location header, the redirect URL carrying the code,
		// can be read and handed on as a browser would.
		HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
		signIn.setInstanceFollowRedirects(false);
		// When that URL starts with REDIRECT_URI, LoginGoogleDrive takes its code and starts
		// GetTokenTask.
		shadowOf(page).getWebViewClient().onPageStarted(page, signIn.getHeaderField("Location"), null);
	}

	private void openDriveList() throws Exception {
		openDriveList(4);
	}

	/**
	 * rows is the root row count to wait for: 4 for the default folder, 5 once the many folder is
	 * added.
	 */
	private void openDriveList(int rows) throws Exception {
		signInDrive();
		awaitScreen(ChooseCloudFragment.class);
		click(R.id.layout_gd);
		awaitScreen(GoogleDriveFragment.class);
		await(() -> names().size() == rows);
	}

	private String idOf(String title) {
		GoogleDriveFragment list = (GoogleDriveFragment) shown();
		// Optional.get throws NoSuchElementException when no listed item has that title.
		return list.getListRootItems().stream().filter(file -> file.getTitle().equals(title)).findFirst().get().getId();
	}

	private List<String> rootTitles() throws IOException {
		List<String> titles = new ArrayList<String>();
		for (com.google.api.services.drive.model.File file : CommonUtils.service.files().list()
				.setQ("'root' in parents").execute().getItems()) {
			titles.add(file.getTitle());
		}
		// Sorted in natural String order, so uppercase sorts before lowercase, e.g. New folder
		// before empty.
		Collections.sort(titles);
		return titles;
	}

	@Test
	public void signInShowsTheNameAndASavedTokenSkipsThePage() throws Exception {
		signInDrive();
		awaitScreen(ChooseCloudFragment.class);
		assertEquals("Drive User", text(shown().getView(), R.id.tv_username_gd));
		// Clearing the in-memory session keeps the saved token, so the second sign-in goes
		// straight to choose-cloud without the page.
		CommonUtils.service = null;
		CommonUtils.accountNameGD = null;
		start();
		click(R.id.btn_googledrive_login);
		awaitScreen(ChooseCloudFragment.class);
	}

	@Test
	public void tokenEndpointDownShowsNetworkError() throws Exception {
		// With the server down, the code from the redirect reaches a token exchange that fails,
		// giving a Network Error toast while the sign-in page stays shown.
		google.stop();
		start();
		click(R.id.btn_googledrive_login);
		WebView page = (WebView) shown().getView();
		shadowOf(page).getWebViewClient().onPageStarted(page, "http://localhost/?code=abc", null);
		await(() -> "Network Error".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shown() instanceof LoginGoogleDrive);
		// A redirect with an error and no code shows the error parameter in its toast.
		shadowOf(page).getWebViewClient().onPageStarted(page, "http://localhost/?error=access_denied", null);
		assertEquals("Sign-in failed: access_denied", ShadowToast.getTextOfLatestToast());
		// Restarted with an empty folder only so that stopGoogle has an instance to stop.
		google = GoogleStandIn.start(System.getProperty("soliddrive.google"), Files.createTempDirectory("d").toFile(), "");
	}

	@Test
	public void chooseCloudLogsOutOfBoth() throws Exception {
		signInDropbox();
		signInDrive();
		awaitScreen(ChooseCloudFragment.class);
		assertEquals("Dropbox User", text(shown().getView(), R.id.tv_username_db));
		// Dropbox logout hides its account name, and Google logout clears the saved token.
		click(R.id.btnLogoutDB);
		assertEquals(View.GONE, view(R.id.tv_username_db).getVisibility());
		click(R.id.btnLogoutGD);
		assertNull(activity.getTokenDrive());
		// Once logged out, the Dropbox row leaves the screen as it is, while the Drive row opens
		// the sign-in page.
		click(R.id.layout_db);
		assertTrue(shown() instanceof ChooseCloudFragment);
		click(R.id.layout_gd);
		awaitScreen(LoginGoogleDrive.class);
	}

	@Test
	public void listOpensFoldersGoesBackAndSorts() throws Exception {
		openDriveList();
		assertEquals(Arrays.asList("empty", "notes.txt", "reports", "song.mp3"), names());
		// Sorting by size and then reversing puts notes.txt first: its text, hello drive, is 11
		// bytes against 2 for song.mp3.
		click(R.id.sort_size);
		click(R.id.btn_sort_reverse);
		assertEquals("notes.txt", names().get(0));
		openFoldersAndGoBack("reports", "q1.txt");
	}

	@Test
	public void aFolderLargerThanAPageIsListedWhole() throws Exception {
		// Writes 101 files into a new folder; the list must show all 101 rows, however many pages
		// the server answers in.
		for (int i = 0; i < 101; i++) {
			write(new File(drive, "many"), i + ".txt", "");
		}
		// The server is restarted after the files are added, and the root then has 5 rows.
		google.stop();
		google = GoogleStandIn.start(System.getProperty("soliddrive.google"), drive, "Drive User");
		openDriveList(5);
		open("many");
		await(() -> names().size() == 101);
	}

	@Test
	public void renameDeleteAndShareFromTheList() throws Exception {
		openDriveList();
		popup("reports", R.id.tv_editName);
		// A folder row gets the folder rename title.
		assertEquals(activity.getString(R.string.dialog_rename_folder_title), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_name)).setText("archive");
		clickDialog(R.id.btn_ok);
		awaitNoDialog();
		// Checked on the server: reports became archive and the other titles stayed.
		assertEquals(Arrays.asList("archive", "empty", "notes.txt", "song.mp3"), rootTitles());
		popup("notes.txt", R.id.tv_delete);
		clickDialog(R.id.btn_ok);
		await(() -> !names().contains("notes.txt"));
		assertEquals(Arrays.asList("archive", "empty", "song.mp3"), rootTitles());
		popup("song.mp3", R.id.tv_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text, inside the chooser's EXTRA_INTENT, is a link under the server address.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(System.getProperty("soliddrive.google") + "/file/"));
	}

	/** Files removed elsewhere while listed, then the network gone. */
	@Test
	public void changesThatFailSaySo() throws Exception {
		// Each file is deleted through the service behind the list's back, so the list's own
		// delete and rename of it fail and show their failure toasts.
		openDriveList();
		CommonUtils.service.files().delete(idOf("notes.txt")).execute();
		popup("notes.txt", R.id.tv_delete);
		clickDialog(R.id.btn_ok);
		await(() -> ShadowToast.showedToast("Delete failed!"));
		// After the failed delete the list still reloads and shows the server's three remaining
		// rows.
		await(() -> names().size() == 3);
		CommonUtils.service.files().delete(idOf("song.mp3")).execute();
		popup("song.mp3", R.id.tv_editName);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_name)).setText("tune.mp3");
		clickDialog(R.id.btn_ok);
		await(() -> ShadowToast.showedToast("Rename failed!"));
		// With the server stopped, folder creation fails too; none of the three success toasts may
		// have appeared.
		google.stop();
		new CreateFolderTask(CommonUtils.service, (GoogleDriveFragment) shown()).execute();
		await(() -> ShadowToast.showedToast("Create folder failed!"));
		assertFalse(ShadowToast.showedToast("Deleted!") || ShadowToast.showedToast("File is renamed!") || ShadowToast.showedToast("Folder is created!"));
		google = GoogleStandIn.start(System.getProperty("soliddrive.google"), drive, "");
	}

	@Test
	public void readerSearchesAndDeletesThenTheListReloads() throws Exception {
		openDriveList();
		open("notes.txt");
		// The reader was started for a result through the fragment, so its intent is taken from
		// the shadow and the activity built separately with it.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		ReadFileActivity reader = Robolectric.buildActivity(ReadFileActivity.class, started.intent).setup().get();
		idle();
		WebView page = (WebView) reader.findViewById(R.id.webView);
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(System.getProperty("soliddrive.google") + "/file/"));
		// Once the page finishes loading, the reader loads a further URL containing atob.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("atob"));
		((EditText) reader.findViewById(R.id.edt_search)).setText("drive");
		reader.findViewById(R.id.btn_search).performClick();
		// The keyword is passed quoted into searchForKeyword.
		assertEquals("javascript:searchForKeyword(\"drive\");", shadowOf(page).getLastLoadedUrl());
		shadowOf(reader).clickMenuItem(R.id.action_delete);
		clickDialog(R.id.btn_ok);
		await(() -> reader.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
		// Delivers RESULT_OK to the host as Android would, and the list then reloads without
		// notes.txt.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		await(() -> names().size() == 3 && !names().contains("notes.txt"));
	}

	@Test
	public void audioOpensOutsideAndLogoutGoesToSignIn() throws Exception {
		openDriveList();
		open("song.mp3");
		// Audio goes to another app through ACTION_VIEW instead of the reader, and the More action
		// is visible on this screen.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.action_more).getVisibility());
		// More means logout here and leads to Drive sign-in; back from there goes to the first
		// screen.
		activity.findViewById(R.id.action_more).performClick();
		awaitScreen(LoginGoogleDrive.class);
		activity.onBackPressed();
		awaitScreen(LoginFragment.class);
	}

	@Test
	public void createFolderAndDownloadWorkWhenCalled() throws Exception {
		openDriveList();
		// The tasks are run directly rather than from a button; data, a private field of
		// DownloadFileTask, is read by reflection to check the downloaded text.
		GoogleDriveFragment list = (GoogleDriveFragment) shown();
		DownloadFileTask download = new DownloadFileTask(CommonUtils.service, list, list.getListRootItems()
				.stream().filter(file -> file.getTitle().equals("notes.txt")).findFirst().get());
		download.execute();
		Field data = DownloadFileTask.class.getDeclaredField("data");
		data.setAccessible(true);
		await(() -> "hello drive".equals(data.get(download)));
		new CreateFolderTask(CommonUtils.service, list).execute();
		await(() -> names().contains("New folder"));
		// New folder sorts first because uppercase N comes before the lowercase titles.
		assertEquals(Arrays.asList("New folder", "empty", "notes.txt", "reports", "song.mp3"), rootTitles());
		assertEquals("Folder is created!", ShadowToast.getTextOfLatestToast());
	}
}
