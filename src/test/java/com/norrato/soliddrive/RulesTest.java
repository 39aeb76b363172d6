/*
 * Checks the rules under the app's jobs, mostly without screens: the sort orders of the Dropbox
 * and Drive list adapters, what the Dropbox list and delete loaders deliver, how DropBoxManager
 * keeps its sign-in and judges a local copy complete, and the size, icon and sampling helpers of
 * CommonUtils. The loader and manager tests run against the Dropbox folder of AppTestBase.
 */
package com.norrato.soliddrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.os.Environment;

import com.dropbox.client2.DropboxAPI;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.norrato.soliddrive.adapter.DropboxAdapter;
import com.norrato.soliddrive.adapter.GoogleDriveAdapter;
import com.norrato.soliddrive.asyntask.DeleteFolderFileLoader;
import com.norrato.soliddrive.asyntask.ListDropboxDataLoader;
import com.norrato.soliddrive.dropbox.DropBoxManager;
import com.norrato.soliddrive.util.CommonUtils;
import com.norrato.soliddrive.util.Constant;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the jobs rest on. */
public class RulesTest extends AppTestBase {

	/**
	 * Builds an entry by hand with the path "/name", so fileName gives the name back; modified
	 * uses the same date format that DropboxAPI writes for real files.
	 */
	private static DropboxAPI.Entry entry(String name, long bytes, String modified) {
		DropboxAPI.Entry entry = new DropboxAPI.Entry();
		entry.path = "/" + name;
		entry.bytes = bytes;
		entry.modified = modified;
		return entry;
	}

	private static List<String> names(DropboxAdapter adapter) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((DropboxAPI.Entry) adapter.getItem(i)).fileName());
		}
		return names;
	}

	@Test
	public void dropboxAdapterSortsAndReverses() {
		DropboxAdapter adapter = new DropboxAdapter(RuntimeEnvironment.getApplication());
		adapter.setData(new ArrayList<DropboxAPI.Entry>(Arrays.asList(
				entry("b", 30, "Sat, 02 Jan 2021 10:00:00 +0000"),
				entry("a", 20, "Sun, 03 Jan 2021 10:00:00 +0000"),
				entry("C", 10, "Fri, 01 Jan 2021 10:00:00 +0000"))));
		// Name order is case-sensitive here: C is character 67 and a is 97, so C comes before a.
		// The Drive adapter below ignores case.
		assertEquals(Arrays.asList("C", "a", "b"), names(adapter));
		adapter.setSortType(Constant.SORT_BY_FILE_SIZE);
		assertEquals(Arrays.asList("C", "a", "b"), names(adapter));
		adapter.setSortType(Constant.SORT_BY_DATE);
		// By date, oldest first: C, then b one day later, then a.
		assertEquals(Arrays.asList("C", "b", "a"), names(adapter));
		adapter.setReverseSort(true);
		assertEquals(Arrays.asList("a", "b", "C"), names(adapter));
		adapter.setSortType(Constant.SORT_BY_NAME);
		// Changing the sort type keeps the reverse flag, so the names now run backwards.
		assertEquals(Arrays.asList("b", "a", "C"), names(adapter));
		adapter.setReverseSort(false);
		assertEquals(Arrays.asList("C", "a", "b"), names(adapter));
		// The parent entry, drawn as "...", sorts first.
		adapter.setData(new ArrayList<DropboxAPI.Entry>(Arrays.asList(entry("d", 1, "Fri, 01 Jan 2021 10:00:00 +0000"), null)));
		assertNull(adapter.getItem(0));
	}

	/**
	 * The size may be null, as it is for a folder; modified is in milliseconds since the epoch.
	 */
	private static File driveFile(String title, String mimeType, Long size, long modified) {
		return new File().setTitle(title).setMimeType(mimeType).setFileSize(size)
				.setModifiedDate(new DateTime(modified));
	}

	@Test
	public void driveAdapterSortsFoldersAsEmptyAndIgnoresCase() {
		GoogleDriveAdapter adapter = new GoogleDriveAdapter(RuntimeEnvironment.getApplication(), R.layout.dropbox_list_item);
		adapter.setData(new ArrayList<File>(Arrays.asList(
				driveFile("b.txt", "text/plain", 3000000000L, 2000),
				driveFile("Photos", "application/vnd.google-apps.folder", null, 3000),
				driveFile("a.txt", "text/plain", null, 1000))));
		List<String> titles = new ArrayList<String>();
		for (File file : adapter.getData()) {
			titles.add(file.getTitle());
		}
		// Names compare without case, so Photos follows b.txt even though P comes before the
		// lowercase letters.
		assertEquals(Arrays.asList("a.txt", "b.txt", "Photos"), titles);
		adapter.setSortType(Constant.SORT_BY_FILE_SIZE);
		// b.txt's 3000000000 bytes lie above the int range and still sort last. The null sizes of
		// Photos and a.txt count as 0, and getFileSize now returns 0, so the adapter writes that 0
		// into the file.
		assertEquals("b.txt", adapter.getItem(2).getTitle());
		assertEquals(Long.valueOf(0), adapter.getItem(0).getFileSize());
		adapter.setSortType(Constant.SORT_BY_DATE);
		adapter.setReverseSort(true);
		// Reversed date order puts the newest entry, Photos at 3000 ms, first.
		assertEquals("Photos", adapter.getItem(0).getTitle());
		// New data is sorted by name again, keeping the reverse order.
		adapter.setData(adapter.getData());
		assertEquals("Photos", adapter.getItem(0).getTitle());
		assertEquals("a.txt", adapter.getItem(2).getTitle());
		// The parent entry sorts first, here reversed to last.
		adapter.setData(new ArrayList<File>(Arrays.asList(null, driveFile("c.txt", "text/plain", 1L, 1000))));
		assertNull(adapter.getItem(1));
	}

	@Test
	public void dropboxListLeavesOutTheAttributesFileAndFailsToNull() throws Exception {
		signInDropbox();
		DropBoxManager manager = new DropBoxManager(activity);
		// loadInBackground runs on the test thread here, with no loader manager.
		List<DropboxAPI.Entry> listed = new ListDropboxDataLoader(activity, manager, "/").loadInBackground();
		List<String> names = new ArrayList<String>();
		for (DropboxAPI.Entry entry : listed) {
			names.add(entry.fileName());
		}
		assertEquals(4, names.size());
		assertFalse(names.contains("com.dropbox.attributes"));
		// A missing path makes DropboxAPI throw DropboxException; the loader turns that into null
		// instead of throwing.
		assertNull(new ListDropboxDataLoader(activity, manager, "/missing").loadInBackground());
	}

	/** A delete started again, as when the user comes back to the screen, is not run again. */
	@Test
	public void dropboxDeleteLoaderDeliversItsResultAgainOnRestart() throws Exception {
		signInDropbox();
		DeleteFolderFileLoader loader = new DeleteFolderFileLoader(activity, new DropBoxManager(activity), "/b.txt");
		List<List<?>> delivered = new ArrayList<List<?>>();
		loader.registerListener(0, (done, data) -> delivered.add(data));
		loader.startLoading();
		await(() -> delivered.size() == 1);
		loader.stopLoading();
		// By now b.txt is deleted, so running the delete again would fail. The second delivery
		// instead repeats the first result, the list of deleted paths.
		loader.startLoading();
		await(() -> delivered.size() == 2);
		assertEquals(Arrays.asList("/b.txt"), delivered.get(1));
		assertFalse(new java.io.File(dropbox, "b.txt").exists());
	}

	@Test
	public void dropboxManagerStoresReloadsAndClearsItsToken() throws Exception {
		signInDropbox();
		DropBoxManager manager = new DropBoxManager(activity);
		// signInDropbox stored a token, and this new manager reads it back.
		assertTrue(manager.isLinked());
		assertEquals("Dropbox User", manager.getUserName());
		manager.logOut();
		// logOut clears the stored token too, so a manager made afterwards is not linked and has
		// no name.
		assertFalse(new DropBoxManager(activity).isLinked());
		assertEquals("", new DropBoxManager(activity).getUserName());
	}

	@Test
	public void aFileIsDownloadedOnlyWhenTheLocalCopyIsComplete() throws Exception {
		DropBoxManager manager = new DropBoxManager(RuntimeEnvironment.getApplication());
		DropboxAPI.Entry entry = entry("song.mp3", 4, null);
		// The entry says 4 bytes. With no local file, and then with the 3-byte abc, the copy
		// counts as missing; only the 4-byte abcd matches.
		assertFalse(manager.isDownloaded(entry));
		write(new java.io.File(Environment.getExternalStorageDirectory(), "Dropbox"), "song.mp3", "abc");
		assertFalse(manager.isDownloaded(entry));
		write(new java.io.File(Environment.getExternalStorageDirectory(), "Dropbox"), "song.mp3", "abcd");
		assertTrue(manager.isDownloaded(entry));
	}

	@Test
	public void commonUtilsSizesIconsAndSampling() {
		// 0 gives a bare 0. 1536 is 1.5 times 1024, so it shows as 1.5 kB, and 2 times 1024 times
		// 1024 is exactly 2 MB, shown without a fraction.
		assertEquals("0", CommonUtils.readableFileSize(0));
		assertEquals("1.5 kB", CommonUtils.readableFileSize(1536));
		assertEquals("2 MB", CommonUtils.readableFileSize(2 * 1024 * 1024));
		// Extensions match in any case, so XLSX counts as xlsx, and a name with no extension gets
		// the plain file icon.
		assertEquals(R.drawable.file_ex, CommonUtils.getImageOfFile("sheet.XLSX"));
		assertEquals(R.drawable.file_w, CommonUtils.getImageOfFile("letter.docx"));
		assertEquals(R.drawable.file_image, CommonUtils.getImageOfFile("cat.jpg"));
		assertEquals(R.drawable.file, CommonUtils.getImageOfFile("README"));
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = 4000;
		options.outHeight = 3000;
		// A 4000 by 3000 bitmap wanted at a quarter of each side samples by 2; wanted at full
		// size, it samples by 1.
		assertEquals(2, CommonUtils.calculateInSampleSize(options, 1000, 750));
		assertEquals(1, CommonUtils.calculateInSampleSize(options, 4000, 3000));
	}
}
