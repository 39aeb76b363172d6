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
 * Creates a folder named "New folder" at the Drive root, then reloads the root's listing.
 */
public class CreateFolderTask extends AbstractAsynTask {

	private Drive service;
	private File folder;
	private GoogleDriveFragment fragment;
	private boolean failed;

	public CreateFolderTask(Drive service, GoogleDriveFragment fragment) {
		super(fragment.getActivity());
		this.service = service;
		this.fragment = fragment;
		this.progress.setMessage("Deleting...");
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			folder = new File();
			folder.setTitle("New folder");
			// This MIME type makes Drive treat the new File as a folder.
			folder.setMimeType("application/vnd.google-apps.folder");
			// Set the parent for the new folder
			List<ParentReference> parents = Arrays
					.asList(new ParentReference().setId("root"));

			folder.setParents(parents);
			Drive.Files.Insert request = service.files().insert(folder);

			request.execute();
		} catch (IOException e) {
			System.out.println("An error occurred: " + e);
			failed = true;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		Toast.makeText(fragment.getActivity(), failed ? "Create folder failed!" : "Folder is created!",
				Toast.LENGTH_SHORT).show();
		// Runs whether or not the insert succeeded. The query reuses the parent id set on the folder.
		new ListFileTask(service, fragment, "'"
				+ folder.getParents().get(0).getId()
				+ "' in parents and trashed=false").execute();
	}
}
