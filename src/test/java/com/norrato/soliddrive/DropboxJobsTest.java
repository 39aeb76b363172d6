/*
 * Drives the Dropbox screens end to end against the temporary folder that AppTestBase fills: the
 * first screen, sign-in, listing with sorting and folder navigation, rename and delete through a
 * row's popup, and logout. Each test awaits the screen or list state it needs, because loading
 * runs as background work.
 */
package com.norrato.soliddrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.norrato.soliddrive.fragment.ChooseCloudFragment;
import com.norrato.soliddrive.fragment.LoginFragment;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

public class DropboxJobsTest extends AppTestBase {

	@Test
	public void firstScreenOffersBothClouds() {
		start();
		assertTrue(shown() instanceof LoginFragment);
		assertEquals("Dropbox", text(shown().getView(), R.id.btn_dropbox_login));
		assertEquals("Google Drive", text(shown().getView(), R.id.btn_googledrive_login));
		// The header title is read from the action bar's custom view, not from the fragment.
		assertEquals(activity.getString(R.string.title_first_screen), text(activity.getSupportActionBar().getCustomView(), R.id.tv_header_title));
	}

	@Test
	public void signInStoresTheTokenAndShowsTheAccount() throws Exception {
		signInDropbox();
		assertEquals("Dropbox User", text(shown().getView(), R.id.tv_username_db));
		// A new start is linked at once.
		start();
		click(R.id.btn_dropbox_login);
		awaitScreen(ChooseCloudFragment.class);
	}

	@Test
	public void listOpensFoldersAndGoesBack() throws Exception {
		openDropboxList();
		// The folder holds five entries but four rows show, so com.dropbox.attributes is expected
		// to be left out.
		await(() -> names().size() == 4);
		assertEquals(Arrays.asList("a.pdf", "b.txt", "docs", "empty"), names());
		click(R.id.sort_size);
		// Sorting by size puts a.pdf last, and reversing then brings it first.
		assertEquals("a.pdf", names().get(3));
		click(R.id.btn_sort_reverse);
		assertEquals("a.pdf", names().get(0));
		openFoldersAndGoBack("docs", "inner.txt");
	}

	@Test
	public void renameAndDeleteChangeTheFolder() throws Exception {
		openDropboxList();
		await(() -> names().size() == 4);
		popup("b.txt", R.id.tv_editName);
		((EditText) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.edt_name)).setText("c.txt");
		clickDialog(R.id.btn_ok);
		await(() -> names().contains("c.txt"));
		// The rename is checked on disk as well as in the list.
		assertTrue(new File(dropbox, "c.txt").exists());
		assertFalse(new File(dropbox, "b.txt").exists());
		// The view is made again while the popup is open.
		popup("docs");
		// Detach and attach rebuild the fragment's view while the popup is open; the list must
		// still show its four rows afterwards.
		activity.getSupportFragmentManager().beginTransaction().detach(shown()).commitNow();
		activity.getSupportFragmentManager().beginTransaction().attach(shown()).commitNow();
		await(() -> names().size() == 4);
		popup("docs", R.id.tv_delete);
		clickDialog(R.id.btn_ok);
		await(() -> !names().contains("docs"));
		assertFalse(new File(dropbox, "docs").exists());
	}

	@Test
	public void logoutUnlinksAndReturnsToTheFirstScreen() throws Exception {
		openDropboxList();
		activity.findViewById(R.id.action_more).performClick();
		awaitScreen(LoginFragment.class);
		// After logout the Dropbox button no longer goes straight to choose-cloud, so the login
		// screen stays.
		click(R.id.btn_dropbox_login);
		assertTrue(shown() instanceof LoginFragment);
	}
}
