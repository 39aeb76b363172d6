/*
 * Each failure here is a plain DropboxException, even for an unlinked session, where the SDK
 * throws subclasses such as DropboxUnlinkedException and DropboxServerException.
 */
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the Dropbox Android SDK 1.x, which no registry serves. The account's files are the
 * folder on this machine that the system property "dropbox.folder" names, and the account's name
 * is the property "dropbox.account". Every call needs a linked session.
 */
public class DropboxAPI<SESS_T extends AndroidAuthSession> {
	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	public static class Entry {
		public String path;
		public boolean isDir;
		public long bytes;
		public String size;
		public String modified;
		public List<Entry> contents;

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}

		public String parentPath() {
			return path.substring(0, path.lastIndexOf('/'));
		}
	}

	public static class Account {
		public String displayName;
	}

	public static class DropboxLink {
		public String url;
	}

	public static class DropboxFileInfo {
	}

	/**
	 * hash and rev are ignored here, while the SDK passes them on to Dropbox.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
			throws DropboxException {
		File file = file(path);
		Entry entry = entry(file);
		File[] children = file.listFiles();
		if (list && children != null) {
			if (children.length > fileLimit) {
				throw new DropboxException("Too many files in " + path);
			}
			entry.contents = new ArrayList<Entry>();
			for (File child : children) {
				entry.contents.add(entry(child));
			}
		}
		return entry;
	}

	public DropboxFileInfo getFile(String path, String rev, OutputStream os, ProgressListener listener)
			throws DropboxException {
		File file = file(path);
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			long done = 0;
			int read;
			while ((read = in.read(buffer)) > 0) {
				os.write(buffer, 0, read);
				done += read;
				if (listener != null) {
					listener.onProgress(done, file.length());
				}
			}
		} catch (IOException e) {
			throw new DropboxException(e.toString());
		}
		// The info comes back empty, while the SDK's DropboxFileInfo carries the file's metadata.
		return new DropboxFileInfo();
	}

	public DropboxLink share(String path) throws DropboxException {
		return media(path, true);
	}

	/**
	 * Gives the local file's file: URI and ignores ssl, where the SDK gives a web link from
	 * Dropbox.
	 */
	public DropboxLink media(String path, boolean ssl) throws DropboxException {
		DropboxLink link = new DropboxLink();
		link.url = file(path).toURI().toString();
		return link;
	}

	public Entry move(String fromPath, String toPath) throws DropboxException {
		File from = file(fromPath);
		File to = new File(root(), toPath);
		if (to.exists() || !from.renameTo(to)) {
			throw new DropboxException("Cannot move " + fromPath + " to " + toPath);
		}
		return entry(to);
	}

	public void delete(String path) throws DropboxException {
		try {
			FileUtils.forceDelete(file(path));
		} catch (IOException e) {
			throw new DropboxException(e.toString());
		}
	}

	public Account accountInfo() throws DropboxException {
		root();
		Account account = new Account();
		account.displayName = System.getProperty("dropbox.account");
		return account;
	}

	private File root() throws DropboxException {
		if (!session.isLinked()) {
			throw new DropboxException("Not linked");
		}
		return new File(System.getProperty("dropbox.folder"));
	}

	private File file(String path) throws DropboxException {
		File file = new File(root(), path);
		if (!file.exists()) {
			throw new DropboxException("Not found: " + path);
		}
		return file;
	}

	private Entry entry(File file) throws DropboxException {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		Entry entry = new Entry();
		entry.path = "/" + root().toURI().relativize(file.toURI()).getPath().replaceAll("/$", "");
		entry.isDir = file.isDirectory();
		entry.bytes = entry.isDir ? 0 : file.length();
		entry.size = entry.bytes + " bytes";
		entry.modified = format.format(new Date(file.lastModified()));
		return entry;
	}
}
