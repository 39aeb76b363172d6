/*
 * Patches one Google Drive file with the metadata held in the given File, then shows a toast
 * chosen by outcome and by whether the file is a folder. When the caller is a GoogleDriveFragment,
 * the parent folder's listing is reloaded afterwards, even after a failed patch.
 */
package com.norrato.soliddrive.asyntask;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.norrato.soliddrive.fragment.GoogleDriveFragment;
import com.norrato.soliddrive.util.CommonUtils;

import java.io.IOException;

public class RenameFileTask extends AbstractAsynTask {
  private Drive service;
  private File file;
  private Fragment fragment;
  private boolean failed;

  public RenameFileTask(Drive service, Fragment fragment, File file) {
    super(fragment.getActivity());
    this.service = service;
    this.fragment = fragment;
    this.file = file;
    this.progress.setMessage("Renaming...");
  }

  @Override
  protected Void doInBackground(Void... params) {
    try {
      // The same File supplies both the id to patch and the request body.
      Drive.Files.Patch patchRequest = service.files().patch(file.getId(), file);
      // setFields selects which fields the response returns, here only title.
      patchRequest.setFields("title");
      patchRequest.execute();
    } catch (IOException e) {
      System.out.println("An error occurred: " + e);
      failed = true;
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    super.onPostExecute(result);
       // The toast depends on whether the patch failed and whether the file is a folder.
       if(failed) {
    	   Toast.makeText(fragment.getActivity(), "Rename failed!",
    		        Toast.LENGTH_SHORT).show();
       } else if(CommonUtils.isGoogleDriveFolder(file)) {
    	   Toast.makeText(fragment.getActivity(), "Folder is renamed!",
    		        Toast.LENGTH_SHORT).show();
       } else {
	    	Toast.makeText(fragment.getActivity(), "File is renamed!",
	    	        Toast.LENGTH_SHORT).show();
       }
    
	   if (fragment instanceof GoogleDriveFragment) {
	       // The query uses the file's first parent, so the file must have at least one. A parent
	       // id of "root" gives "'root' in parents and trashed=false".
	       new ListFileTask(service, fragment, "'" + file.getParents().get(0).getId() + "' in parents and trashed=false").execute();
	   }
  }
}
