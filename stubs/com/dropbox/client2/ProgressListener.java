package com.dropbox.client2;

/**
 * Stand-in for the Dropbox Android SDK 1.x, which no registry serves: told of a download's
 * progress.
 */
public abstract class ProgressListener {
	public abstract void onProgress(long bytes, long total);
}
