/*
 * Shows one Google Drive folder listing and lets the user open files, enter and leave folders,
 * sort, rename, delete and share items. Each listing comes from a ListFileTask given a Drive query
 * on a parent id and this fragment, whose getters expose the adapter, list view and root items.
 * Navigation lives in two shared stacks: CommonUtils.folderTree holds parent ids and
 * CommonUtils.folderName holds titles to restore; item clicks push them and backHandler pops them.
 * A row popup sets currentFileSelected, which the rename, share and delete actions in onClick then
 * act on, each dialog's OK button tagged with its action.
 */
package com.norrato.soliddrive.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.google.api.services.drive.model.File;
import com.norrato.soliddrive.BaseActivity;
import com.norrato.soliddrive.R;
import com.norrato.soliddrive.adapter.DropboxAdapter;
import com.norrato.soliddrive.adapter.GoogleDriveAdapter;
import com.norrato.soliddrive.asyntask.DeleteFileTask;
import com.norrato.soliddrive.asyntask.ListFileTask;
import com.norrato.soliddrive.asyntask.RenameFileTask;
import com.norrato.soliddrive.util.CommonUtils;
import com.norrato.soliddrive.util.Constant;

import java.util.ArrayList;
import java.util.List;

public class GoogleDriveFragment extends BaseFragment implements View.OnClickListener, BaseActivity.EvenHandler {
	private ListView listView;
	private TextView emptyText;
	private GoogleDriveAdapter mAdapter;
	private Context mContext;
	/**
	 * The item that rename, delete, share and reading act on; set by the constructor, by an item
	 * tap and by opening a row's popup.
	 */
	private File currentFileSelected;
	private List<File> listRootItems = new ArrayList<File>();
	private LinearLayout sortName;
	private LinearLayout sortDate;
	private LinearLayout sortSize;
	private ImageView btnReverseSort;
	private Dialog renameDialog;
	private Dialog deleteDialog;
	private RelativeLayout contentLayout;
	private View popupView;
	/**
	 * Static, so it outlives this instance; backHandler falls back to it when currentFileSelected
	 * is null.
	 */
	public static File lastFileSelected;

	public GoogleDriveFragment() {
	}

	/**
	 * The platform recreates fragments through the empty constructor, so a file passed here is not
	 * restored after recreation.
	 */
	@SuppressLint("ValidFragment")
	public GoogleDriveFragment(File currentFileSelected) {
		this.currentFileSelected = currentFileSelected;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_dropbox, container, false);
		init(v);
		initEvent();
		activity.hideActionSearch();
		String fileId = null;
		Bundle bundle = getArguments();
		// A "fileId" argument selects the folder to list; without it, a signed-in session lists
		// the Drive root instead.
		if (bundle != null) {
			fileId = bundle.getString("fileId");
		}

		if (CommonUtils.service != null && fileId != null) {
			activity.showUserInfo(CommonUtils.accountNameGD);
			activity.showActionMore(true);
			// The title comes from the folderName stack unless it is empty or its top is "..":
			// with ["Docs"] the title becomes "Docs" and the stack is left empty.
			if (CommonUtils.folderName.size() == 0 || CommonUtils.folderName.peek().equals("..")) {
				activity.setTitle(getResources().getString(R.string.header_application));
			} else {
				activity.setTitle(CommonUtils.folderName.pop());
			}
			// For fileId "abc" the query is "'abc' in parents and trashed=false", a Drive query
			// for the folder's non-trashed children. Nothing is listed when CommonUtils.service is
			// null.
			new ListFileTask(CommonUtils.service, this, "'" + fileId + "' in parents and trashed=false").execute();

		} else if (CommonUtils.service != null && CommonUtils.accountNameGD != null) {
			activity.showUserInfo(CommonUtils.accountNameGD);
			activity.showActionMore(true);
			new ListFileTask(CommonUtils.service, this, "'root' in parents and trashed=false").execute();
			activity.setTitle(getResources().getString(R.string.header_application));
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case Constant.READING_FILE_REQUEST_CODE:
			// After the reading screen returns RESULT_OK, the folder holding the file read is
			// listed again through the file's first parent id.
			if (resultCode == Activity.RESULT_OK && currentFileSelected != null) {
				new ListFileTask(CommonUtils.service, this, "'" + currentFileSelected.getParents().get(0).getId() + "' in parents and trashed=false").execute();
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void init(View v) {
		mContext = getActivity();
		listView = (ListView) v.findViewById(R.id.listDropbox);
		emptyText = (TextView) v.findViewById(R.id.tvNoResult);
		btnReverseSort = (ImageView) v.findViewById(R.id.btn_sort_reverse);
		btnReverseSort.setOnClickListener(this);
		mAdapter = new GoogleDriveAdapter(getActivity(), R.layout.dropbox_list_item);
		// popupListener is a field initializer, so it is already set when init runs from
		// onCreateView.
		mAdapter.setPopupListener(popupListener);
		contentLayout = (RelativeLayout) v.findViewById(R.id.content_layout);

		// The dialogs are built once per view; both send btn_cancel and btn_ok to this onClick,
		// and the tag on btn_ok tells rename from delete.
		renameDialog = new Dialog(mContext);
		renameDialog.setContentView(R.layout.dialog_rename_file_folder);
		renameDialog.setTitle("");
		renameDialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
		renameDialog.findViewById(R.id.btn_ok).setOnClickListener(this);
		((TextView) renameDialog.findViewById(android.R.id.title)).setGravity(Gravity.CENTER);

		deleteDialog = new Dialog(mContext);
		deleteDialog.setContentView(R.layout.dialog_delete_confirm);
		deleteDialog.setTitle("");
		deleteDialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
		deleteDialog.findViewById(R.id.btn_ok).setOnClickListener(this);
		((TextView) deleteDialog.findViewById(android.R.id.title)).setGravity(Gravity.CENTER);

		sortName = (LinearLayout) v.findViewById(R.id.sort_name);
		sortDate = (LinearLayout) v.findViewById(R.id.sort_date);
		sortSize = (LinearLayout) v.findViewById(R.id.sort_size);
		sortName.setOnClickListener(this);
		sortDate.setOnClickListener(this);
		sortSize.setOnClickListener(this);
	}

	private void readFileFragment() {
		// The file is handed to the reading screen through the shared CommonUtils.currentFile.
		CommonUtils.currentFile = currentFileSelected;
		activity.moveToScreen(Constant.GOOGLE_DRIVE_READING_FILE_SCREEN);
	}

	private void actionShare(List<String> listId, int checked, SparseBooleanArray selected, File selecteditem) {

		StringBuilder message = new StringBuilder();
		int size = selected.size();
		// Entries are walked from last to first and only those marked true add a link: {2:true,
		// 5:false} shares item 2's link alone. The share runs when the array has any entry, even
		// if none is true.
		for (int i = size - 1; i >= 0; i--) {
			if (selected.valueAt(i)) {
				message.append(mAdapter.getItem(selected.keyAt(i)).getAlternateLink()).append("\n");
			}
		}

		if (size > 0) {
			shareByEmail(message.toString());
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initEvent() {
		activity.setEvenHandler(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
				closePopup();
				// Taken before the checks below, so even a "back" row becomes the current
				// selection.
				currentFileSelected = (File) parent.getItemAtPosition(position);

				// Entering a folder below another pushes the title shown, so back can show it
				// again. Rows with mime type "back" never push a title, so going up does not grow
				// folderName.
				if (CommonUtils.folderTree.size() > 0 && !currentFileSelected.getMimeType().equals("back") && CommonUtils.isGoogleDriveFolder(currentFileSelected)) {
					CommonUtils.folderName.push(activity.getHeaderTitle());
				}

				// Non-folder rows: names are lower-cased first, so "Song.MP3" opens its alternate
				// link with ACTION_VIEW; any other file goes to the reading screen.
				if (!currentFileSelected.getMimeType().equals("back") && !CommonUtils.isGoogleDriveFolder(currentFileSelected)) {
					String fileName = currentFileSelected.getTitle().toLowerCase();
					if (fileName.endsWith(".mp3") || fileName.endsWith(".wav")) {
						Uri uri = Uri.parse(currentFileSelected.getAlternateLink());
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					} else {
						readFileFragment();
					}
				} else if (!currentFileSelected.getMimeType().equals("back") && CommonUtils.isGoogleDriveFolder(currentFileSelected)) {
					// The folder's first parent id is pushed so backHandler can list that parent
					// again. Going from root into A and then into B leaves folderTree as [root, A]
					// and folderName as ["A"], since the first level pushes no title.
					CommonUtils.folderTree.push(currentFileSelected.getParents().get(0).getId());

					activity.setTitle(currentFileSelected.getTitle());
					lastFileSelected = currentFileSelected;
				}
				// Runs for every row that counts as a folder and has an id, whichever branch above
				// was taken.
				if (CommonUtils.isGoogleDriveFolder(currentFileSelected) && currentFileSelected.getId() != null) {
					new ListFileTask(CommonUtils.service, GoogleDriveFragment.this, "'" + currentFileSelected.getId() + "' in parents and trashed=false").execute();
				}

			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any scroll change hides the popup and resets the adapter's row state, since the
				// popup sits at a fixed row position.
				closePopup();
				mAdapter.revertNormalState();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	protected void moveToFolder(DropboxAPI.Entry entry) {
	}

	protected void backToPreviousFolder() {
	}

	public void shareByEmail(String message) {
		// A plain-text ACTION_SEND shown through a chooser, so any app that takes text can send
		// the links.
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
		emailIntent.putExtra(Intent.EXTRA_TEXT, message);

		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			renameDialog.dismiss();
			deleteDialog.dismiss();
			mAdapter.revertNormalState();
			break;
		case R.id.btn_ok:
			mAdapter.revertNormalState();
			// The tag is set when a dialog is opened (in the tv_editName and tv_delete branches),
			// so OK reads the action that dialog was opened for.
			String action = (String) v.getTag();
			if (action.equals("rename")) {
				String newName = ((EditText) renameDialog.findViewById(R.id.edt_name)).getText().toString();
				renameDialog.dismiss();
				// The rename task runs only when the name changed; the new title is set on the
				// local File before the task gets it.
				if (!newName.equals(currentFileSelected.getTitle())) {
					currentFileSelected.setTitle(newName);
					new RenameFileTask(CommonUtils.service, this, currentFileSelected).execute();
				}
			} else if (action.equals("delete")) {
				deleteDialog.dismiss();
				List<String> listId = new ArrayList<String>();
				listId.add(currentFileSelected.getId());
				// The delete task gets the file and an array holding its single id.
				new DeleteFileTask(CommonUtils.service, this, currentFileSelected).execute(listId.toArray(new String[listId.size()]));
			}
			break;

		case R.id.btn_sort_reverse:
			// The current drawable is the toggle state: "sorting" switches to reversed and shows
			// the hover image, any other image switches back.
			if (CommonUtils.isImageEqual(mContext, btnReverseSort, R.drawable.sorting)) {
				btnReverseSort.setImageResource(R.drawable.sorting_hover);
				mAdapter.setReverseSort(true);
			} else {
				btnReverseSort.setImageResource(R.drawable.sorting);
				mAdapter.setReverseSort(false);
			}

			break;
		case R.id.sort_name:
			// Every sort header is reset first so that only the chosen one shows the active color.
			clearSortActive();
			sortName.setBackgroundResource(R.color.sort_background_active);
			mAdapter.setSortType(GoogleDriveAdapter.GoogleDriveSort.NAME_SORT);
			break;
		case R.id.sort_size:
			clearSortActive();
			sortSize.setBackgroundResource(R.color.sort_background_active);
			mAdapter.setSortType(GoogleDriveAdapter.GoogleDriveSort.SIZE_SORT);
			break;
		case R.id.sort_date:
			clearSortActive();
			sortDate.setBackgroundResource(R.color.sort_background_active);
			mAdapter.setSortType(GoogleDriveAdapter.GoogleDriveSort.DATE_SORT);
			break;

		case R.id.tv_editName:
			closePopup();
			renameDialog.show();
			// The title is set after show(), choosing folder or file wording from the selected
			// item.
			if (CommonUtils.isGoogleDriveFolder(currentFileSelected))
				renameDialog.setTitle(R.string.dialog_rename_folder_title);
			else
				renameDialog.setTitle(R.string.dialog_rename_file_title);

			EditText edtName = (EditText) renameDialog.findViewById(R.id.edt_name);
			edtName.setText(currentFileSelected.getTitle());
			// Places the cursor after the current name.
			edtName.setSelection(edtName.getText().toString().length());

			renameDialog.findViewById(R.id.btn_ok).setTag("rename");
			break;

		case R.id.tv_share:
			closePopup();
			shareByEmail("" + currentFileSelected.getAlternateLink());
			break;
		case R.id.tv_delete:
			closePopup();
			deleteDialog.findViewById(R.id.btn_ok).setTag("delete");
			TextView message = (TextView) deleteDialog.findViewById(R.id.tv_delete_confirm);
			// Folder and file get different title and confirmation text; the branch then reaches
			// default, which only breaks.
			if (CommonUtils.isGoogleDriveFolder(currentFileSelected)) {
				deleteDialog.setTitle(mContext.getResources().getString(R.string.dialog_delete_folder_title));
				message.setText(mContext.getResources().getString(R.string.dialog_delete_folder_confirm));
			} else {
				deleteDialog.setTitle(mContext.getResources().getString(R.string.dialog_delete_file_title));
				message.setText(mContext.getResources().getString(R.string.dialog_delete_file_confirm));
			}

			deleteDialog.show();
		default:
			break;
		}
	}

	private void clearSortActive() {
		sortName.setBackgroundResource(R.color.sort_background_normal);
		sortDate.setBackgroundResource(R.color.sort_background_normal);
		sortSize.setBackgroundResource(R.color.sort_background_normal);
	}

	@Override
	public void onLogout() {
		startLoginFragment();
	}

	private void startLoginFragment() {
		// Clearing the shared account and service makes the other screens treat Google Drive as
		// signed out.
		CommonUtils.accountNameGD = null;
		CommonUtils.service = null;
		activity.moveToScreen(Constant.GOOGLE_DRIVE_LOGIN_SCREEN);
	}

	private DropboxAdapter.PopupListener popupListener = new DropboxAdapter.PopupListener() {

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onPopupShow(ImageView v) {
			// One popup view is inflated on first use and reused for every row.
			if (popupView == null)
				popupView = createPopupView();

			// A view can have only one parent, so it is detached, from this view or one made
			// before it, before being added again at the new position.
			if (popupView.getParent() != null)
				((ViewGroup) popupView.getParent()).removeView(popupView);
			View layoutView = (View) v.getTag();
			// Puts the popup's top at the row's vertical middle: bottom 300 and height 100 give y
			// = 250.
			popupView.setY(layoutView.getBottom() - layoutView.getHeight() / 2);
			ImageView arrowImage = (ImageView) popupView.findViewById(R.id.arrow_point);
			// Lines the arrow up horizontally with the tapped icon.
			arrowImage.setX(v.getX());

			contentLayout.addView(popupView);
			// The row's file becomes the selection so the popup actions act on it; it is kept as
			// before when the adapter returns null.
			File file = mAdapter.getFileFromView(layoutView);
			if (file != null)
				currentFileSelected = file;
		}

		@Override
		public void onPopupClose(ImageView v) {
			closePopup();
		}
	};

	public void showMessageEmpty() {
		// Decides from listRootItems rather than the adapter, so that list must be filled before
		// this is called.
		if (listRootItems != null && listRootItems.size() > 0) {
			emptyText.setVisibility(View.GONE);
		} else {
			emptyText.setVisibility(View.VISIBLE);
		}
	}

	public List<File> getListRootItems() {
		return listRootItems;
	}

	public GoogleDriveAdapter getAdapter() {
		return mAdapter;
	}

	public ListView getListView() {
		return listView;
	}

	public File getCurrentFileSelected() {
		return currentFileSelected;
	}

	@Override
	public void onBackClick() {
		backHandler();
	}

	private void backHandler() {
		closePopup();
		// An empty folderTree means the root listing: both stacks are cleared and the cloud
		// chooser opens.
		if (CommonUtils.folderTree.size() == 0) {
			CommonUtils.folderName.clear();
			CommonUtils.folderTree.clear();
			activity.moveToScreen(Constant.CHOOSE_CLOUD_SCREEN);
		} else {
			if (currentFileSelected == null) {
				currentFileSelected = lastFileSelected;
			}
			// With folderTree [root, A] and folderName ["A"], back lists A under title "A", then
			// root under the app header, then leaves to the chooser.
			String folderId = CommonUtils.folderTree.pop();
			if (CommonUtils.folderName.size() == 0 || CommonUtils.folderName.peek().equals("..")) {
				activity.setTitle(getResources().getString(R.string.header_application));
			} else {
				activity.setTitle(CommonUtils.folderName.pop());
			}
			if (folderId != null)
				new ListFileTask(CommonUtils.service, this, "'" + folderId + "' in parents and trashed=false").execute();
		}
	}

	private View createPopupView() {
		// Inflated with no parent; onPopupShow adds it to contentLayout. Taps on popup_content
		// reach onClick's default branch, which does nothing.
		View view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_menu, null, false);
		view.findViewById(R.id.tv_editName).setOnClickListener(this);
		view.findViewById(R.id.tv_share).setOnClickListener(this);
		view.findViewById(R.id.tv_delete).setOnClickListener(this);
		view.findViewById(R.id.popup_content).setOnClickListener(this);
		return view;
	}

	private void closePopup() {
		// Only detaches the view; it stays in popupView for the next row.
		if (popupView != null)
			contentLayout.removeView(popupView);
	}

}
