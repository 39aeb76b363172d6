/*
 * Asks DropBoxManager for a DropboxLink to the file at path on a loader thread and delivers it as
 * a one-item list, or null when Dropbox throws. Dialog handling and forced loading come from
 * AbsAsynctaskLoader; only the "Connecting .." message is set here.
 */
package com.norrato.soliddrive.asyntask;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.norrato.soliddrive.dropbox.DropBoxManager;

import java.util.ArrayList;
import java.util.List;

public class ReadDropboxFileLoader extends AbsAsynctaskLoader {

	private DropBoxManager dropboxManager;
	private String path;
	public ReadDropboxFileLoader(Context context, DropBoxManager manager, String path) {
		super(context);
		dropboxManager = manager;
		this.path = path;
		this.progress.setMessage("Connecting ..");
	}

	@Override
	public List<?> loadInBackground() {
		List<DropboxAPI.DropboxLink> result = null;
		try {
			DropboxAPI.DropboxLink link = dropboxManager.readFile(path);	
			result = new ArrayList<DropboxAPI.DropboxLink>();
			result.add(link);
				
		} catch (DropboxException e) {
			e.printStackTrace();
		}
		return result;
	}
}
