/*
 * Shows one Dropbox entry inside ReadFileActivity and lets the user rename, share or delete it.
 * The entry comes from the constructor, or else from JSON in the activity's intent. onCreateView
 * uses the file extension to decide between fetching a link for an online document viewer and
 * downloading the file, and starts a loader keyed by a resource id for either choice.
 * onLoadFinished dispatches on that id to fill the web view, video view or image view, or to hand
 * the file to another app, and destroys each loader once its result is handled. A successful
 * rename or delete sets isFileChanged, which onBackClick turns into the activity's result code.
 */
package com.norrato.soliddrive.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.dropbox.client2.DropboxAPI;
import com.google.gson.Gson;
import com.mogoweb.chrome.WebView;
import com.mogoweb.chrome.WebViewClient;
import com.norrato.soliddrive.BaseActivity;
import com.norrato.soliddrive.R;
import com.norrato.soliddrive.ReadFileActivity;
import com.norrato.soliddrive.asyntask.DeleteFolderFileLoader;
import com.norrato.soliddrive.asyntask.DropboxDownloadLoader;
import com.norrato.soliddrive.asyntask.ReadDropboxFileLoader;
import com.norrato.soliddrive.asyntask.RenameFolderLoader;
import com.norrato.soliddrive.asyntask.ShareFolderFileLoader;
import com.norrato.soliddrive.dropbox.DropBoxManager;
import com.norrato.soliddrive.util.CommonUtils;
import com.norrato.soliddrive.util.Constant;
import com.norrato.soliddrive.view.TouchImageView;

import java.io.File;
import java.net.URLConnection;
import java.util.List;

/**
 * setupHeader registers this instance with the activity as its event handler. The same instance is
 * also the loader callbacks and the click listener for the search buttons and for the buttons of
 * both dialogs.
 */
public class ReadDropboxFileFragment extends Fragment implements BaseActivity.EvenHandler, LoaderManager.LoaderCallbacks<List<?>>, BaseActivity.ActionMoreEvenHandler, View.OnClickListener
{
    /**
     * Assigned in init by casting getActivity(), so the hosting activity must be a
     * ReadFileActivity or the cast throws ClassCastException.
     */
    private ReadFileActivity activity;
	private WebView webView;
	private VideoView videoView;
	private TouchImageView imageView;
	/**
	 * The local file delivered by the download loader; video playback, image decoding and the
	 * external viewer all read from this copy.
	 */
	private File currentFile;

	private DropBoxManager mDropboxManager;
	private Context mContext;
	private ProgressDialog mProgress;
	private Dialog renameDialog, deleteDialog;
	private RelativeLayout searchLayout;
	private EditText edtSearch;
	/**
	 * The entry being shown. After a successful rename it is replaced by the returned entry, so
	 * later rename, share and delete requests use the new path.
	 */
	private DropboxAPI.Entry dropboxFile;
	
	/**
	 * Used by the framework when it makes the fragment again, as after a rotation; onCreate then
	 * reads the entry from the activity's intent.
	 */
	public ReadDropboxFileFragment()
	{
	}

	/**
	 * Setting the entry here makes onCreate skip reading it from the intent.
	 */
	public ReadDropboxFileFragment(DropboxAPI.Entry file)
	{
		dropboxFile = file;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Only reached when no entry was passed in. The intent extra must hold a DropboxAPI.Entry
		// serialized with Gson, because onCreateView reads the file name from it right away.
		if(dropboxFile == null)
			dropboxFile = new Gson().fromJson(getActivity().getIntent().getStringExtra(Constant.EXTRA_FILE_CONTENT), DropboxAPI.Entry.class);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_read_file, container, false);
		
		// init must run first: setupHeader uses activity, and hideContent uses the three content
		// views that init assigns.
		init(v);
		setupHeader();

		String fileName = dropboxFile.fileName();
		// Example: "Report.PDF" is lowercased to "report.pdf", matches ".pdf" and goes to the web
		// viewer. "clip.mp4" matches no entry in listWebviewSupport, so it is downloaded.
		Action action = Action.checkActionLoading(fileName);
		
		// All content views start hidden, and the matching loader result later makes one of them
		// visible.
		hideContent();
		if(action == Action.LOAD_WITH_WEBVIEW)
		{
			// restartLoader discards any existing loader with this id, so each new view starts a
			// fresh request instead of reusing an earlier result.
			getLoaderManager().restartLoader(R.id.loader_dropbox_read_file_with_webview, null, this);
		}
		else if(action == Action.DOWNLOAD_FILE)
		{
			getLoaderManager().restartLoader(R.id.loader_dropbox_download, null, this);
		}
		return v;
	}
	
	@SuppressLint("NewApi")
	private void init(View v)
	{
		// Created once per fragment instance and shared by every loader built in onCreateLoader.
		if(mDropboxManager == null)
			mDropboxManager = new DropBoxManager(getActivity());
		
		activity = (ReadFileActivity) getActivity();
		mContext = getActivity();
		mProgress = new ProgressDialog(mContext);
		
		searchLayout = (RelativeLayout) v.findViewById(R.id.layout_search);
		v.findViewById(R.id.btn_search).setOnClickListener(this);
		v.findViewById(R.id.btn_clear).setOnClickListener(this);
		
		edtSearch = (EditText) v.findViewById(R.id.edt_search);
		// Lets the keyboard's search action run the same search as the search button.
		edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
	            	String text = edtSearch.getText().toString();
	        		searchText(text);
	                handled = true;
	            }
	            // Returning false for any other action leaves it to the default editor handling.
	            return handled;
	        }
	    });
		
		// Setup video view
        videoView = (VideoView) v.findViewById(R.id.videoView);
        
        MediaController mediaController = new MediaController(mContext);
        mediaController.setAnchorView(videoView);  
        videoView.setMediaController(mediaController);
        // Together these two calls place the video surface above the window's other content, so
        // playback is not hidden behind them.
        videoView.setZOrderMediaOverlay(true);
        videoView.setZOrderOnTop(true);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
			@Override
			public void onPrepared(MediaPlayer arg0)
			{
				videoView.requestFocus();
				videoView.setBackgroundResource(R.drawable.dropbox_video_background);
			}
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				// Returning false means the error is not handled here, so the media framework goes
				// on to call any completion listener.
				return false;
			}
        });
        
        // Setup web view
        webView = (WebView) v.findViewById(R.id.webView);
        // JavaScript has to be enabled, because both search and the page-finished hook run script
        // through javascript: URLs.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDisplayZoomControls(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new AppWebViewClients());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
        	// setLayerType only exists from API 11 (Honeycomb), which is why the call is guarded
        	// by the SDK check.
        	webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
      
        // Setup image view
        imageView = (TouchImageView) v.findViewById(R.id.image);
        
        // Rename dialog
        renameDialog = new Dialog(mContext);
        renameDialog.setContentView(R.layout.dialog_rename_file_folder);
        renameDialog.setTitle("");
        renameDialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
        // Both dialogs use the same btn_cancel and btn_ok ids with this listener. onClick tells
        // the two OK buttons apart by the tag set when each dialog is opened.
        renameDialog.findViewById(R.id.btn_ok).setOnClickListener(this);
        ((TextView) renameDialog.findViewById(android.R.id.title)).setGravity(Gravity.CENTER);
        
        // Delete dialog
        deleteDialog = new Dialog(mContext);
        deleteDialog.setContentView(R.layout.dialog_delete_confirm);
        deleteDialog.setTitle("");
        deleteDialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
        deleteDialog.findViewById(R.id.btn_ok).setOnClickListener(this);
        ((TextView) deleteDialog.findViewById(android.R.id.title)).setGravity(Gravity.CENTER);
	}
	
	private void searchText(String text)
	{
		// Hides the keyboard first, then passes the keyword to searchForKeyword in the loaded page
		// through a javascript: URL.
		closeKeyboard();
		// Escape the keyword so it stays inside the JavaScript string literal
		String escaped = text.replace("\\", "\\\\").replace("'", "\\'");
		// Example: the input it's becomes searchForKeyword('it\'s'). Backslashes are doubled
		// before quotes are escaped, so the backslash added for a quote is not doubled again.
		webView.loadUrl("javascript:searchForKeyword('" + escaped + "');");
	}
	
	private boolean isShowSearch(String fileName)
	{
		// Lowercasing makes the match case-insensitive, so "NOTES.TXT" matches ".txt".
		fileName = fileName.toLowerCase();
		for(String typeFile : listShowSearch)
		{
			if(fileName.endsWith(typeFile))
				return true;
		}
		return false;
	}
	
	private void setupHeader()
	{
		activity.setTitle(dropboxFile.fileName());
		// Registration lets the activity call this fragment's handlers, such as onBackClick and
		// the menu clicks.
		activity.setEvenHandler(this);
	}
	
	private void hideContent()
	{
		webView.setVisibility(View.GONE);
		videoView.setVisibility(View.GONE);
		imageView.setVisibility(View.GONE);
	}
	
	@Override
	public void onLogout()
	{
	}

	@Override
	public void onBackClick()
	{
		// RESULT_OK tells the caller that the entry was renamed or deleted here; otherwise the
		// result is RESULT_CANCELED.
		if(isFileChanged)
			activity.setResult(Activity.RESULT_OK);
		else
			activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}


	//-------------------------------------------------------------------
	// Data loader
	//-------------------------------------------------------------------

	@SuppressWarnings("deprecation")
	@Override
	public Loader<List<?>> onCreateLoader(int id, Bundle bundle)
	{
		// Any id not handled below returns null.
		Loader<List<?>> loader = null;
		switch (id)
		{
		case R.id.loader_dropbox_read_file_with_webview:
		{
			// Only the entry's path is passed here, whereas the download loader gets the whole
			// entry.
			loader = new ReadDropboxFileLoader(mContext, mDropboxManager, dropboxFile.path);
			break;
		}
		case R.id.loader_dropbox_download:
		{
			loader = new DropboxDownloadLoader(mContext, mDropboxManager, dropboxFile);
			break;
		}
		case R.id.loader_dropbox_rename:
		{
			// Only the rename case reads the bundle. The other cases take the path from
			// dropboxFile, which is why they are started with a null bundle.
			String oldPath = bundle.getString(Constant.EXTRA_DROPBOX_OLD_NAME);
			String newPath = bundle.getString(Constant.EXTRA_DROPBOX_NEW_NAME);
			loader = new RenameFolderLoader(mContext, mDropboxManager, oldPath, newPath);
			break;
		}
		case R.id.loader_dropbox_share:
		{
			loader = new ShareFolderFileLoader(mContext, mDropboxManager, dropboxFile.path);
			break;
		}
		case R.id.loader_dropbox_delete:
		{
			loader = new DeleteFolderFileLoader(mContext, mDropboxManager, dropboxFile.path);
			break;
		}
		}
		return loader;
	}

	
	//-------------------------------------------------------------------
	// On load finished
	//-------------------------------------------------------------------
	
	@SuppressLint("DefaultLocale")
	@SuppressWarnings("unchecked")
	@Override
	public void onLoadFinished(Loader<List<?>> loader, List<?> data)
	{
		switch (loader.getId())
		{
		case R.id.loader_dropbox_read_file_with_webview:
		{
			if (data != null)
			{
				// Only the first link in the list is used. The cast depends on this id's loader
				// yielding DropboxLink items.
				DropboxAPI.DropboxLink link = ((List<DropboxAPI.DropboxLink>) data).get(0);
				
				// get google view support url
				String displayUrl = googleSupportURL + Uri.encode(link.url);
				
				// show webview
				webView.loadUrl(displayUrl);
				// The link is wrapped in the viewer prefix and percent-encoded with Uri.encode, so
				// it survives as a single query parameter.
				webView.setVisibility(View.VISIBLE);
				
				// listShowSearch holds the same extensions as listWebviewSupport, so every file
				// shown on this path also gets the search bar.
				if(isShowSearch(dropboxFile.fileName()))
				{
					searchLayout.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				Toast.makeText(mContext, "get data from dropbox fail", Toast.LENGTH_LONG).show();
			}
			// Destroying the loader once its result is handled stops that cached result from being
			// delivered to this callback again.
			getLoaderManager().destroyLoader(R.id.loader_dropbox_read_file_with_webview);
			break;
		}
		case R.id.loader_dropbox_download:
		{
			if(data != null)
			{
				currentFile = ((List<File>) data).get(0);
				// Example: "song.MP3" plays in the video view, "photo.jpg" opens as an image and
				// "notes.zip" goes to another app. Video and audio extensions are checked before
				// image extensions.
				Action action = Action.checkActionView(dropboxFile.fileName());
				if(action == Action.OPEN_WITH_VIDEO_AUDIO)
				{
					videoView.setVisibility(View.VISIBLE);
					// The web view is hidden explicitly as well, so only the player remains
					// visible.
					webView.setVisibility(View.GONE);
					videoView.setVideoPath(currentFile.getPath());
					videoView.start();
				}
				else if(action == Action.OPEN_WITH_OTHER_APP)
				{
					openFileWithOtherApp(currentFile);
				}
				else if(action == Action.OPEN_IMAGE)
				{
					openImage(currentFile);
				}
			}
			
			getLoaderManager().destroyLoader(R.id.loader_dropbox_download);
			break;
		}
		case R.id.loader_dropbox_rename:
		{
			if(data == null)
			{
				Toast.makeText(mContext, "rename fail", Toast.LENGTH_LONG).show();
			}
			else
			{
				DropboxAPI.Entry newEntry = ((List<DropboxAPI.Entry>) data).get(0);
				// Adopting the returned entry means the title and any later rename, share or
				// delete use the new name and path.
				dropboxFile = newEntry;
				activity.setTitle(newEntry.fileName());
				// Marks the change so that onBackClick reports RESULT_OK.
				isFileChanged = true;
			}
			getLoaderManager().destroyLoader(R.id.loader_dropbox_rename);
			break;
		}
		case R.id.loader_dropbox_share:
		{
			if (data == null)
			{
				Toast.makeText(mContext, "share fail", Toast.LENGTH_LONG).show();
			}
			else
			{
				String url = ((List<DropboxAPI.DropboxLink>) data).get(0).url;
				// The shared link becomes the body text of a send intent.
				shareByEmail(url);
			}
			getLoaderManager().destroyLoader(R.id.loader_dropbox_share);
			break;
		}
		case R.id.loader_dropbox_delete:
		{
			if(data == null)
			{
				Toast.makeText(mContext, "delete fail", Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(mContext, "file has been deleted", Toast.LENGTH_LONG).show();
				isFileChanged = true;
				// onBackClick sees isFileChanged set, so it finishes the activity with RESULT_OK.
				onBackClick();
			}
			getLoaderManager().destroyLoader(R.id.loader_dropbox_delete);
			break;
		}
		}
	}

	@Override
	public void onLoaderReset(Loader<List<?>> arg0)
	{

	}

	@Override
	public void onClickMore(View v)
	{
		
	}
	
	
	//-------------------------------------------------------------------
	// On click menu item
	//-------------------------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Rename, share and delete count as handled; any other item is passed to the superclass.
		boolean result = true;
        switch (item.getItemId()) {
	        case R.id.action_rename:
	        {
	            onMenuRenameClick();
	            break;
	        }
	        case R.id.action_share:
	        {
	            onMenuShareClick();
	            break;
	        }
	        case R.id.action_delete:
        	{
        		onMenuDeleteClick();
        		break;
        	}
	        default:
	            result = super.onOptionsItemSelected(item);
        }
        return result;
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.btn_cancel:
		{
			// The cancel buttons of both dialogs share one id, so both dialogs are dismissed;
			// dismissing a dialog that is not showing has no effect.
			renameDialog.dismiss();
			deleteDialog.dismiss();
			break;
		}
		case R.id.btn_ok:
		{
			// The tag is set by onMenuRenameClick or onMenuDeleteClick when the matching dialog is
			// opened, and it decides which action runs.
			String tag = (String) v.getTag();
			if(tag.equals("rename"))
			{
				EditText edit_name = (EditText) renameDialog.findViewById(R.id.edt_name);
				String newName = edit_name.getText().toString();
				
				// An unchanged name sends no request. Otherwise the new path is parentPath() plus
				// "/" plus the name, so a parent "/docs" and the name "b.txt" give "/docs/b.txt".
				if(!newName.equals(dropboxFile.fileName()))
				{
					Bundle bundle = new Bundle();
					bundle.putString(Constant.EXTRA_DROPBOX_OLD_NAME, dropboxFile.path);
					bundle.putString(Constant.EXTRA_DROPBOX_NEW_NAME, dropboxFile.parentPath() + "/" + newName);
					getLoaderManager().restartLoader(R.id.loader_dropbox_rename, bundle, this);
				}
				renameDialog.dismiss();
			}
			else if(tag.equals("delete"))
			{
				// The dialog is closed before the delete starts; the outcome is reported by a
				// toast in onLoadFinished.
				deleteDialog.dismiss();
				getLoaderManager().restartLoader(R.id.loader_dropbox_delete, null, this);
			}
			break;
		}
		case R.id.btn_clear:
		{
			edtSearch.setText("");
			// Emptying the box also calls the web view's clearMatches.
			webView.clearMatches();
			break;
		}
		case R.id.btn_search:
		{
			String text = edtSearch.getText().toString();
			searchText(text);
			break;
		}
			
		}
	}

	//-------------------------------------------------------------------
	// Other
	//-------------------------------------------------------------------
	
	public class AppWebViewClients extends WebViewClient 
	{

        private String jsFile = "file:///android_asset/";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
        {
        	// Shows progress when a link inside the page is followed; the superclass result
        	// decides whether the view loads it.
        	mProgress.setMessage("Loading data ..");
            mProgress.show();
            Log.d("shouldOverrideUrlLoading", "url = " + url);
            
            return super.shouldOverrideUrlLoading(view, url);
        }

        
        @Override
        public void onPageFinished(WebView view, String url) 
        {
        	// After each page finishes, js/search.js is injected from assets, the progress dialog
        	// is closed, and detectEntireHtml is scheduled to run in the page after 500 ms.
        	CommonUtils.injectScriptFile(mContext, view, "js/search.js");
            
            mProgress.dismiss();
            Log.d("onPageFinished", "url = " + url);
            
            view.loadUrl("javascript:setTimeout(detectEntireHtml, 500)");
            
            super.onPageFinished(view, url);
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) 
        {   
        	// Each page start shows the progress dialog, and onPageFinished dismisses it.
        	mProgress.setMessage("Loading data ..");
            mProgress.show();
            Log.d("onPageStarted", "url = " + url);
            super.onPageStarted(view, url, favicon);
        }
    }
	
	private void closeKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the search box's window token to hide the soft keyboard.
		imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
	}

	public void shareByEmail(String prefilledText)
	{
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		// An empty recipient and subject leave both for the user to fill in; only the text is
		// prefilled.
		emailIntent.putExtra(Intent.EXTRA_EMAIL,
				new String[] { "" });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
		emailIntent.putExtra(Intent.EXTRA_TEXT, prefilledText);

		// The chooser lets the user pick any app that accepts a plain-text send.
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}
	
	private void openFileWithOtherApp(File file)
	{
		Intent newIntent = new Intent(Intent.ACTION_VIEW);
		// The type is guessed from the file name alone, and it can be null when the extension is
		// not known.
		String mimeType = URLConnection.guessContentTypeFromName(file.getPath());
		newIntent.setDataAndType(Uri.fromFile(file),mimeType);
		newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
		    mContext.startActivity(newIntent);
		} catch (ActivityNotFoundException e) {
		    // Shown when no installed app accepts this file type.
		    Toast.makeText(mContext, "No handler for this type of file.", Toast.LENGTH_LONG).show();
		}
	}
	
	private void openImage(File file)
	{
		// First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    // With inJustDecodeBounds set, this call only fills outWidth and outHeight and allocates
	    // no pixels.
	    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	    
	    DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// The target size is three times the screen. For example, a 1080x1920 screen gives limits
		// of 3240x5760, and calculateInSampleSize derives the sample factor from these limits and
		// the decoded bounds.
		int resizeHeight = displaymetrics.heightPixels * 3;
		int resizeWidth = displaymetrics.widthPixels * 3;
		
		// Calculate inSampleSize
	    options.inSampleSize = CommonUtils.calculateInSampleSize(options, resizeWidth, resizeHeight);

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    
		// This second decode allocates the bitmap using the sample size chosen above.
		Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		imageView.setImageBitmap(myBitmap);
		imageView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onDestroy()
	{
		// Only a visible image holds a bitmap from openImage. recycle frees its pixel memory, and
		// clearing the drawable stops the view from drawing a recycled bitmap.
		if(imageView.getVisibility() == View.VISIBLE)
		{
			BitmapDrawable bitmap = (BitmapDrawable) imageView.getDrawable();
			if(bitmap != null)
			{
				bitmap.getBitmap().recycle();
			}
			imageView.setImageDrawable(null);
		}
		super.onDestroy();
	}
	
	
	private void createPopupMenu(View v)
	{
		// Inflates R.menu.main into a popup anchored at v. Its item listener returns false, so no
		// item is handled here.
		PopupMenu popup = new PopupMenu(mContext, v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.main, popup.getMenu());
		
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem arg0)
			{
				
				return false;
			}
		});
		
		popup.show();
	}

	
	//-------------------------------------------------------------------
	// On click menu
	//-------------------------------------------------------------------
	
	@Override
	public void onMenuShareClick()
	{
		// Starts the share request; onLoadFinished sends the returned link through shareByEmail.
		getLoaderManager().restartLoader(R.id.loader_dropbox_share, null, this);
	}
	
	@Override
	public void onMenuRenameClick()
	{
		// The title is set after show, and the edit box is prefilled with the current name.
		renameDialog.show();
		renameDialog.setTitle(R.string.dialog_rename_file_title);
		EditText edit_name = (EditText) renameDialog.findViewById(R.id.edt_name);
		edit_name.setText(dropboxFile.fileName());
		// Places the cursor at the end of the prefilled name.
		edit_name.setSelection(edit_name.getText().toString().length());
		// Tags the OK button so that onClick runs the rename branch.
		renameDialog.findViewById(R.id.btn_ok).setTag("rename");
	}
	
	@Override
	public void onMenuDeleteClick()
	{
		// Tags the shared OK button so that onClick runs the delete branch rather than the rename
		// branch.
		deleteDialog.findViewById(R.id.btn_ok).setTag("delete");
		TextView message = (TextView) deleteDialog.findViewById(R.id.tv_delete_confirm);
		deleteDialog.setTitle(mContext.getResources().getString(R.string.dialog_delete_file_title));
		message.setText(mContext.getResources().getString(R.string.dialog_delete_file_confirm));
		deleteDialog.show();
	}
	
	
	//-------------------------------------------------------------------
	// Load and view file
	//-------------------------------------------------------------------
	private enum Action
	{
		/**
		 * checkActionLoading only returns LOAD_WITH_WEBVIEW or DOWNLOAD_FILE, and checkActionView
		 * only returns the three OPEN_ values. Neither method returns UNABLE_TO_LOAD.
		 */
		LOAD_WITH_WEBVIEW, DOWNLOAD_FILE, OPEN_WITH_OTHER_APP, OPEN_WITH_VIDEO_AUDIO, OPEN_IMAGE, UNABLE_TO_LOAD;

		@SuppressLint("DefaultLocale")
		public static Action checkActionLoading(String fileName)
		{
			fileName = fileName.toLowerCase();
			for(String typeFile : listWebviewSupport)
			{
				if(fileName.endsWith(typeFile))
					return LOAD_WITH_WEBVIEW;
			}
			// Any extension not in listWebviewSupport, including a name with no extension, is
			// downloaded.
			return DOWNLOAD_FILE;
		}

		@SuppressLint("DefaultLocale")
		public static Action checkActionView(String fileName)
		{
			fileName = fileName.toLowerCase();
			for(String typeFile : listVideoAudioSupport)
			{
				if(fileName.endsWith(typeFile))
					return OPEN_WITH_VIDEO_AUDIO;
			}
			
			// Image extensions are only checked after no audio or video extension has matched.
			for(String typeFile : listImageSupport)
			{
				if(fileName.endsWith(typeFile))
					return OPEN_IMAGE;
			}
			
			// Anything not recognised as media or as an image is opened through an ACTION_VIEW
			// intent.
			return OPEN_WITH_OTHER_APP;
		}
	}
	
	//-------------------------------------------------------------------
	// Define extension file
	//-------------------------------------------------------------------
	
	private static String[] listShowSearch =
	{
		".doc", ".docx", ".pdf",".xls",".xlsx", ".txt", ".rtf"
	};
	
	/**
	 * Lowercase suffixes compared with endsWith, so each entry must keep its leading dot and stay
	 * in lowercase.
	 */
	private static String[] listWebviewSupport =
	{
		".doc", ".docx", ".pdf",".xls",".xlsx", ".txt", ".rtf"
	};
	
	/**
	 * Files with these suffixes are downloaded and then played in the fragment's own VideoView.
	 */
	private static String[] listVideoAudioSupport =
	{
		".mp3", ".mp4",".wav", ".3gp", ".mkv"
	};
	
	/**
	 * Only these two suffixes are decoded in place with openImage.
	 */
	private static String[] listImageSupport =
	{
		".jpg", ".png"
	};
	
	/**
	 * The prefix for the online document viewer; the encoded Dropbox link is appended to it.
	 */
	private String googleSupportURL = "https://drive.google.com/viewerng/viewer?embedded=true&url=";
	/**
	 * Set by a successful rename or delete, and read by onBackClick to choose the result code.
	 */
	private boolean isFileChanged = false;
	
	
}
