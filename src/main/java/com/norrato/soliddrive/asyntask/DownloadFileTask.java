/*
 * Downloads the contents of one Google Drive file as text in the background and keeps the text in
 * data. The GET request is built with the Drive service's own request factory from the file's
 * download URL. onPostExecute adds nothing to the base class.
 */
package com.norrato.soliddrive.asyntask;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.norrato.soliddrive.fragment.GoogleDriveFragment;

import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class DownloadFileTask extends AbstractAsynTask {

	private Drive service;
	private File file;
	private GoogleDriveFragment fragment;
	private String data;

	public DownloadFileTask(Drive service, GoogleDriveFragment fragment,
			File file) {
		super(fragment.getActivity());
		this.service = service;
		this.fragment = fragment;
		this.file = file;
		this.progress.setMessage("Loading...");
	}

	@Override
	protected Void doInBackground(Void... params) {
		data = downloadFile(service, file);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}

	/**
	 * Returns null when the file has no download URL, an empty one, or when the request or read
	 * throws. Otherwise it returns the whole body as one string.
	 */
	private String downloadFile(Drive service, File file) {
		String data = null;
		if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0) {
			try {
				HttpResponse resp = service
						.getRequestFactory()
						.buildGetRequest(new GenericUrl(file.getDownloadUrl()))
						.execute();
				try {
					// IOUtils.toString without a charset decodes the bytes with the platform
					// default charset.
					data = IOUtils.toString(resp.getContent());
				} finally {
					// The finally block closes the content stream whether or not the read
					// succeeded.
					IOUtils.closeQuietly(resp.getContent());
				}

			} catch (IOException e) {
				// An error occurred.
				e.printStackTrace();
				return null;
			}
		} else {
			// The file doesn't have any content stored on Drive.
			return null;
		}

		return data;
	}
}
