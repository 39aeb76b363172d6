package com.norrato.soliddrive.asyntask;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.norrato.soliddrive.fragment.GoogleDriveFragment;
import com.norrato.soliddrive.fragment.ReadGoogleDriveFileFragment;

import java.io.IOException;

/**
 * Deletes the Drive ids passed to execute(), then refreshes the calling screen. The Long result is
 * the number of ids deleted, or null when a delete failed.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Long> {

  private Drive service;
  private File file;
  private ProgressDialog progress;
private Fragment fragment;

  /**
   * file supplies only the parent id used for the refresh. The ids to delete come from execute's
   * arguments.
   */
  public DeleteFileTask(Drive service, Fragment fragment, File file) {
    this.service = service;
    this.fragment = fragment;
    this.file = file;
    progress = new ProgressDialog(fragment.getActivity());
    progress.setMessage("Deleting...");
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    progress.show();
  }
  @Override
  protected void onPostExecute(Long result) {
    super.onPostExecute(result);
    Toast.makeText(fragment.getActivity(), result == null ? "Delete failed!" : "Deleted!",
        Toast.LENGTH_SHORT).show();
    progress.dismiss();
    // A GoogleDriveFragment reloads the parent's listing. After a delete, a
    // ReadGoogleDriveFileFragment leaves with its changed result, so that the list reloads.
    // Other fragments only show the toast.
    if(fragment instanceof GoogleDriveFragment) {
       new ListFileTask(service, fragment, "'" + file.getParents().get(0).getId() + "' in parents and trashed=false")
      .execute();
    } else if(result != null && fragment instanceof ReadGoogleDriveFileFragment) {
      ((ReadGoogleDriveFileFragment) fragment).onBackClick();
    }
  }

  @Override
  protected Long doInBackground(String... arrId) {
    try {
	// The first failing delete ends the loop, so later ids are not attempted.
	for(String id: arrId)
	    service.files().delete(id).execute();
    } catch (IOException e) {
      System.out.println("An error occurred: " + e);
      return null;
    }
    return (long) arrId.length;
  }

}
