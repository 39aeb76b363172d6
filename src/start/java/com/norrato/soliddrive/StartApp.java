/*
 * Starts BaseActivity under Robolectric with native graphics after seeding two temporary folders:
 * one named by dropbox.folder along with an account name, and one handed to GoogleStandIn on the
 * soliddrive.google address. It then draws the decor view into a bitmap, writes it as PNG and
 * walks the visible view tree printing each non-empty text. GoogleStandIn is stopped in finally,
 * so a failed draw or write still stops it.
 */
package com.norrato.soliddrive;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import standin.GoogleStandIn;

/**
 * The start: runs the app in Robolectric, its host, against the stand-ins of stubs/, saves a
 * picture of the first screen to target/first-screen.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		File dropbox = Files.createTempDirectory("dropbox").toFile();
		Files.write(new File(dropbox, "welcome.txt").toPath(), "Hello from Dropbox".getBytes("UTF-8"));
		System.setProperty("dropbox.folder", dropbox.getPath());
		System.setProperty("dropbox.account", "Dropbox User");
		File drive = Files.createTempDirectory("drive").toFile();
		Files.write(new File(drive, "notes.txt").toPath(), "Hello from Drive".getBytes("UTF-8"));
		GoogleStandIn google = GoogleStandIn.start(System.getProperty("soliddrive.google"), drive, "Drive User");
		try {
			BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
			// Runs the queued fragment commit, so the login screen is in the view tree before it
			// is drawn.
			shadowOf(Looper.getMainLooper()).idle();
			View screen = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size, which setup has already measured.
			Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(picture));
			// A relative path, so the target folder must exist under the working directory.
			File file = new File("target/first-screen.png");
			try (OutputStream out = new FileOutputStream(file)) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture of the first screen: " + file.getAbsolutePath());
			printTexts(screen);
		} finally {
			google.stop();
		}
	}

	private static void printTexts(View view) {
		// A hidden view skips its whole subtree, e.g. the GONE user-info text in the header is not
		// printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
