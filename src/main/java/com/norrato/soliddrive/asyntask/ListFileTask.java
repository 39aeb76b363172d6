/*
 * Runs a Drive files-list query and fills the GoogleDriveFragment's root item list with every page
 * of matches. It then binds that list to the fragment's adapter and list view and updates the
 * empty-list message. The constructor casts its Fragment to GoogleDriveFragment, so any other
 * fragment type throws ClassCastException there. An I/O failure gives a long toast. An auth error
 * the user can resolve starts the intent it carries with request code 4444.
 */
package com.norrato.soliddrive.asyntask;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.norrato.soliddrive.fragment.GoogleDriveFragment;

import java.io.IOException;

public class ListFileTask extends AbstractAsynTask {

  private Drive service;
  private GoogleDriveFragment fragment;
  private String query;
  private boolean failed;

  public ListFileTask(Drive service, Fragment fragment, String query) {
    super(fragment.getActivity());
    this.service = service;
    this.fragment = (GoogleDriveFragment) fragment;
    // An example query is "'root' in parents and trashed=false", the form other tasks build from a
    // parent id.
    this.query = query;
    this.progress.setMessage("Loading...");
  }

  @Override
  protected Void doInBackground(Void... params) {
    try {
      retrieveItems(service);
    } catch (UserRecoverableAuthIOException e) {
      this.fragment.startActivityForResult(e.getIntent(), 4444);
    } catch (IOException e) {
      e.printStackTrace();
      failed = true;
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    super.onPostExecute(result);
    if(fragment.getListRootItems()!=null) {
      fragment.getAdapter().setData(fragment.getListRootItems());
      fragment.getListView().setAdapter(fragment.getAdapter());
    }
    // This runs on every outcome, so the empty message reflects the list as it now stands.
    fragment.showMessageEmpty();
    if (failed) {
      Toast.makeText(fragment.getActivity(), "Load google drive data fail", Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Retrieve the File resources matching the query into the fragment's list.
   * 
   * @param service
   *          Drive API service instance.
   * @throws IOException 
   */
  private void retrieveItems(Drive service) throws IOException {
    // The list is cleared before the first page, so the results replace the previous listing.
    // After a failure it holds whatever pages had already arrived.
    fragment.getListRootItems().clear();
    Drive.Files.List request = service.files().list();
	try {
	   // Drive answers one page at a time; each page's token asks for the next.
	   do {
	     // The same query is set on every pass, so only the page token changes between requests.
	     FileList files = request.setQ(query).execute();
	     fragment.getListRootItems().addAll(files.getItems());
	     request.setPageToken(files.getNextPageToken());
	   } while (request.getPageToken() != null && request.getPageToken().length() > 0);
	} catch (UserRecoverableAuthIOException e) {
		   fragment.startActivityForResult(e.getIntent(), 4444);
	   
	}
    
  }

}
