/*
 * Shared int codes for screens, sort orders and the file-reading request code, plus string keys
 * for intent extras and one fragment tag.
 */
package com.norrato.soliddrive.util;

public class Constant {
	public static final int LOGIN_SCREEN = 4;
	public static final int CHOOSE_CLOUD_SCREEN = 2;
	public static final int CHOOSE_ACCOUNT = 1;

	// Dropbox
	public static final int DROPBOX_LIST_SCREEN = 1;
	public static final int DROPBOX_READING_FILE_SCREEN = 3;

	// Drive
	public static final int GOOGLE_DRIVE_LIST_SCREEN = 5;
	public static final int GOOGLE_DRIVE_READING_FILE_SCREEN = 6;
	public static final int GOOGLE_DRIVE_LOGIN_SCREEN = 7;

	// Tag
	public static final String DROPBOX_DETAIL_SCREEN_TAG = "dropbox_detail_screen";
	
	// Extra
	public static final String EXTRA_SCREEN_ID = "screen_id";
	public static final String EXTRA_FILE_CONTENT = "file_content";
	public static final String EXTRA_DROPBOX_FILE_PATH = "path";
	public static final String EXTRA_DROPBOX_NEW_NAME = "new_name";
	public static final String EXTRA_DROPBOX_OLD_NAME = "old_name";
	
	// SortType
	public static final int SORT_BY_NAME = 2;
	public static final int SORT_BY_FILE_SIZE = 3;
	public static final int SORT_BY_DATE = 4;

	/**
	 * The request code passed when starting a file reader, matched when its result comes back.
	 */
	public static final int READING_FILE_REQUEST_CODE = 99;
}
