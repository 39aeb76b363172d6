package com.dropbox.client2.exception;

/**
 * Stand-in for the Dropbox Android SDK 1.x, which no registry serves: a Dropbox call that failed.
 */
public class DropboxException extends Exception {
	public DropboxException(String message) {
		super(message);
	}
}
