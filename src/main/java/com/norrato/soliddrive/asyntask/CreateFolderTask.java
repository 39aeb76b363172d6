package com.norrato.soliddrive.asyntask;

import android.widget.Toast;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.norrato.soliddrive.fragment.GoogleDriveFragment;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Creates a Drive folder under the parent set below, then reloads that parent's listing.
 */
public class CreateFolderTask extends AbstractAsynTask {

	private Drive service;
	private File secondFolder;
	private GoogleDriveFragment fragment;

	public CreateFolderTask(Drive service, GoogleDriveFragment fragment) {
		super(fragment.getActivity());
		this.service = service;
		this.fragment = fragment;
		this.progress.setMessage("Deleting...");
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			secondFolder = new File();
			// This MIME type makes Drive treat the new File as a folder.
			secondFolder.setMimeType("application/vnd.google-apps.folder");
			// Set the parent for the new folder
			List<ParentReference> parents = Arrays
					.asList(new ParentReference().setId(""));

			secondFolder.setParents(parents);
			Drive.Files.Insert request = service.files().insert(secondFolder);

			request.execute();
		} catch (IOException e) {
			System.out.println("An error occurred: " + e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		Toast.makeText(fragment.getActivity(), "Folder is created!",
				Toast.LENGTH_SHORT).show();
		// Runs whether or not the insert succeeded, because an IOException is only printed. The
		// query reuses the parent id set on the folder.
		new ListFileTask(service, fragment, "'"
				+ secondFolder.getParents().get(0).getId()
				+ "' in parents and trashed=false").execute();
	}
}
