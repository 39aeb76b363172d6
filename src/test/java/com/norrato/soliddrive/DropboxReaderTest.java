/*
 * Drives ReadFileActivity through Robolectric: each test opens an entry from the Dropbox list and
 * builds the reader from the intent the list started. Documents are checked in a web viewer with a
 * search box, pictures in an image view and audio in a video view, and other files are handed to
 * another app. The last test walks the reader's menu and passes its result back to the list.
 */
package com.norrato.soliddrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DropboxReaderTest extends AppTestBase {
	/**
	 * The intent the list started for a result, kept so the last test can hand the reader's result
	 * back to the list with that same intent.
	 */
	private ShadowActivity.IntentForResult started;
	private ActivityController<ReadFileActivity> readerController;
	private ReadFileActivity reader;

	/**
	 * Robolectric only records the activity the list starts, so the reader is built from that
	 * intent. setup runs it through create, start and resume, and then the main looper is idled
	 * and no dialog may remain open.
	 */
	private void openReader(String name) throws Exception {
		openDropboxList();
		await(() -> names().contains(name));
		open(name);
		started = shadowOf(activity).getNextStartedActivityForResult();
		readerController = Robolectric.buildActivity(ReadFileActivity.class, started.intent).setup();
		reader = readerController.get();
		idle();
		awaitNoDialog();
	}

	@Test
	public void documentOpensInTheViewerAndSearches() throws Exception {
		openReader("a.pdf");
		// Turning the phone makes the screen again.
		reader = readerController.recreate().get();
		awaitNoDialog();
		WebView page = (WebView) reader.findViewById(R.id.webView);
		// DropboxAPI.media gives the file's file: URI here, so the expected viewer URL embeds that
		// URI encoded with Uri.encode.
		String url = "https://drive.google.com/viewerng/viewer?embedded=true&url="
				+ Uri.encode(new File(dropbox, "a.pdf").toURI().toString());
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		assertEquals(View.VISIBLE, reader.findViewById(R.id.layout_search).getVisibility());
		// No page really loads, so the finished callback is called by hand, and the reader answers
		// by loading a script URL that runs detectEntireHtml after 500 ms.
		shadowOf(page).getWebViewClient().onPageFinished(page, url);
		assertEquals("javascript:setTimeout(detectEntireHtml, 500)", shadowOf(page).getLastLoadedUrl());
		((EditText) reader.findViewById(R.id.edt_search)).setText("it's");
		reader.findViewById(R.id.btn_search).performClick();
		// The quote in it's arrives escaped inside the single-quoted script string; the Java
		// literal \\' is one backslash and one quote.
		assertEquals("javascript:searchForKeyword('it\\'s');", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void pictureIsDownloadedIntoTheTouchImageView() throws Exception {
		Files.copy(Paths.get("src/main/res/drawable/folder.png"), new File(dropbox, "photo.png").toPath());
		openReader("photo.png");
		ImageView image = (ImageView) reader.findViewById(R.id.image);
		await(() -> image.getVisibility() == View.VISIBLE);
		assertNotNull(image.getDrawable());
	}

	@Test
	public void audioPlaysAndOtherFilesOpenOutside() throws Exception {
		write(dropbox, "song.mp3", "la");
		write(dropbox, "data.bin", "01");
		openReader("song.mp3");
		await(() -> reader.findViewById(R.id.videoView).getVisibility() == View.VISIBLE);
		reader.findViewById(R.id.iconBack).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(reader).getResultCode());
		open("data.bin");
		reader = Robolectric.buildActivity(ReadFileActivity.class,
				shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
		// The reader has no viewer for a .bin file, so it starts an ACTION_VIEW intent for another
		// app; that start comes later, hence the wait.
		await(() -> shadowOf(reader).peekNextStartedActivity() != null);
		assertEquals(Intent.ACTION_VIEW, shadowOf(reader).getNextStartedActivity().getAction());
	}

	@Test
	public void menuRenamesSharesAndDeletesThenTheListReloads() throws Exception {
		openReader("b.txt");
		shadowOf(reader).clickMenuItem(R.id.action_rename);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_name)).setText("c.txt");
		clickDialog(R.id.btn_ok);
		await(() -> new File(dropbox, "c.txt").exists());
		awaitNoDialog();
		shadowOf(reader).clickMenuItem(R.id.action_share);
		await(() -> shadowOf(reader).peekNextStartedActivity() != null);
		// The started intent carries the mail intent in EXTRA_INTENT, and that intent's text ends
		// with the renamed file's path.
		Intent mail = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("/c.txt"));
		shadowOf(reader).clickMenuItem(R.id.action_delete);
		clickDialog(R.id.btn_ok);
		await(() -> reader.isFinishing());
		assertFalse(new File(dropbox, "c.txt").exists());
		assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
		// Robolectric hands no result back by itself, so the reader's RESULT_OK is given to the
		// list here and the list reloads. After the rename and the delete, b.txt is gone and three
		// names remain.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		await(() -> names().size() == 3 && !names().contains("b.txt"));
	}
}
