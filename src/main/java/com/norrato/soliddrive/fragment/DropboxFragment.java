/*
 * Browses a Dropbox account folder by folder and lets the user sort, open, rename, delete and
 * share entries. Each remote call runs as a loader whose id picks the work in onCreateLoader and
 * the UI update in onLoadFinished, and every finished loader is destroyed. Navigation state is the
 * current path dirFolder plus a stack of earlier paths in listDirFolder. The per-row popup menu
 * sets currentEntry, which the rename, delete, share and read loaders all act on. Dialog and popup
 * buttons all send their clicks to onClick, which dispatches on view id.
 */
package com.norrato.soliddrive.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI.DropboxLink;
import com.dropbox.client2.DropboxAPI.Entry;
import com.norrato.soliddrive.BaseActivity.EvenHandler;
import com.norrato.soliddrive.R;
import com.norrato.soliddrive.adapter.DropboxAdapter;
import com.norrato.soliddrive.adapter.DropboxAdapter.PopupListener;
import com.norrato.soliddrive.asyntask.DeleteFolderFileLoader;
import com.norrato.soliddrive.asyntask.GetUserInfoDBLoader;
import com.norrato.soliddrive.asyntask.ListDropboxDataLoader;
import com.norrato.soliddrive.asyntask.ReadDropboxFileLoader;
import com.norrato.soliddrive.asyntask.RenameFolderLoader;
import com.norrato.soliddrive.asyntask.ShareFolderFileLoader;
import com.norrato.soliddrive.dropbox.DropBoxManager;
import com.norrato.soliddrive.util.CommonUtils;
import com.norrato.soliddrive.util.Constant;

import java.util.ArrayList;
import java.util.List;

public class DropboxFragment extends BaseFragment implements LoaderCallbacks<List<?>>,
        OnClickListener, EvenHandler {
    public static final String TAG = "DropboxFragment";

    /**
     * Starting path, so a new fragment opens at the account root.
     */
    private final String FOLDER_ROOT = "/";

    private ListView listView;
    private DropboxAdapter mAdapter;
    private View popupView;
    private RelativeLayout contentLayout;

    private TextView tvEmptyResult;
    private LinearLayout sortName, sortDate, sortSize;
    private ImageView btnReverseSort;
    private Dialog renameDialog, deleteDialog;

    private Context mContext;
    private DropBoxManager dropboxManager;
    /**
     * Entry last chosen by a file tap or a row's popup; rename, delete, share and read use its
     * path, so it must be set before any of those loaders start.
     */
    private Entry currentEntry;
    /**
     * Path that the next listing loader reads; it is captured when onCreateLoader builds the
     * loader, not when restartLoader is called.
     */
    private String dirFolder = FOLDER_ROOT;
    /**
     * Stack of parent paths, with the most recent last; it is empty only at the first folder
     * shown, which onBackClick uses to decide whether to leave the screen.
     */
    private List<String> listDirFolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // dropboxManager is created in init from onCreateView, which the fragment lifecycle runs
        // before onResume.
        activity.showUserInfo(dropboxManager.getUserName());
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning activity with RESULT_OK triggers a reload of the current folder, whatever
        // the request code.
        if (resultCode == Activity.RESULT_OK) {
            loadData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dropbox, container, false);

        init(v);
        initEvent();

        Bundle bundle = getArguments();
        // With arguments, the account info is fetched first and its completion in onLoadFinished
        // starts the listing; without them the listing starts at once.
        if (bundle != null) {
            getLoaderManager().restartLoader(R.id.loader_dropbox_get_user_info, null, this);
        } else {
            loadData();
        }

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void init(View v) {
        mContext = getActivity();

        activity.hideActionSearch();
        activity.showActionMore(true);
        activity.setTitle(getString(R.string.header_application));

        contentLayout = (RelativeLayout) v.findViewById(R.id.content_layout);

        btnReverseSort = (ImageView) v.findViewById(R.id.btn_sort_reverse);
        btnReverseSort.setOnClickListener(this);

        listView = (ListView) v.findViewById(R.id.listDropbox);

        // These null checks keep the manager, folder stack and adapter when only the view is
        // rebuilt, so the current folder and list survive; the dialogs below are rebuilt each time
        // because they belong to the new view's context.
        if (dropboxManager == null) {
            dropboxManager = new DropBoxManager(getActivity());
        }

        if (listDirFolder == null) {
            listDirFolder = new ArrayList<String>();
        }

        if (mAdapter == null) {
            mAdapter = new DropboxAdapter(getActivity());
            mAdapter.setPopupListener(popupListener);
        }

        listView.setAdapter(mAdapter);

        tvEmptyResult = (TextView) v.findViewById(R.id.tvNoResult);

        renameDialog = new Dialog(mContext);
        renameDialog.setContentView(R.layout.dialog_rename_file_folder);
        renameDialog.setTitle("");
        renameDialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
        Button btnOk = (Button) renameDialog.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(this);
        // Both dialogs share the button ids btn_ok and btn_cancel, so onClick tells them apart by
        // the tag set on btn_ok just before a dialog is shown.
        btnOk.setText("Rename");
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

        // Registers this fragment as the receiver of the activity's logout and back events.
        activity.setEvenHandler(this);
    }

    private void initEvent() {
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Close old popup if have

                closePopup();

                // Folders open in place. Files are handed to the reading screen.
                Entry entry = (Entry) parent.getItemAtPosition(position);
                if (entry != null) {
                    if (entry.isDir) {
                        moveToFolder(entry);
                    } else {
                        currentEntry = entry;
                        activity.moveToScreen(Constant.DROPBOX_READING_FILE_SCREEN, currentEntry);
                    }
                }
            }
        });
        // The popup is placed from a row's coordinates at the time it opens, so any scroll state
        // change removes it and resets the adapter's row state rather than leaving it over the
        // wrong row.
        listView.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                closePopup();
                mAdapter.revertNormalState();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });
    }

    /**
     * Pushes the current path before switching. Example: at "/" opening "/Photos" leaves the stack
     * as ["/"] and dirFolder as "/Photos". restartLoader is used so a new loader is built with the
     * new path instead of reusing the old one.
     */
    protected void moveToFolder(Entry entry) {
        listDirFolder.add(dirFolder);
        dirFolder = entry.path;
        Log.d(TAG, "move to folder " + dirFolder);
        getLoaderManager().restartLoader(R.id.loader_dropbox_get_all, null, this);
    }

    /**
     * Pops the last pushed path; remove on an empty list throws, so callers must first check that
     * the stack is not empty, as onBackClick does.
     */
    protected void backToPreviousFolder() {
        dirFolder = listDirFolder.remove(listDirFolder.size() - 1);
        Log.d(TAG, "back to folder " + dirFolder);
        getLoaderManager().restartLoader(R.id.loader_dropbox_get_all, null, this);
    }

    private void loadData() {
        getLoaderManager().restartLoader(R.id.loader_dropbox_get_all, null, this);
    }

    /**
     * Carries a read-file result from onLoadFinished to a later pass of the message loop, where
     * the screen change happens.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case R.id.loader_dropbox_read_file:
                    activity.moveToScreen(Constant.DROPBOX_READING_FILE_SCREEN, msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Share the public url to email
     * 
     * @param message text to put in the mail body
     */
    public void shareByEmail(String message) {
        // The chooser lets the user pick any app that accepts ACTION_SEND with plain text; the
        // message travels as the mail body.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
            ""
        });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        this.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    public void checkDataEmpty() {
        if (mAdapter.isDataEmpty()) {
            tvEmptyResult.setVisibility(View.VISIBLE);
        } else {
            tvEmptyResult.setVisibility(View.GONE);
        }
    }

    @Override
    public Loader<List<?>> onCreateLoader(int id, Bundle bundle) {
        // Returns null for any id not listed, including the download id that onLoadFinished
        // handles.
        Loader<List<?>> loader = null;
        switch (id) {
            case R.id.loader_dropbox_get_all:
                loader = new ListDropboxDataLoader(mContext, dropboxManager, dirFolder);
                break;
            case R.id.loader_dropbox_rename:
                // Only the rename path in onClick passes a bundle; this case reads it directly and
                // does not check for null.
                String oldname = bundle.getString(Constant.EXTRA_DROPBOX_OLD_NAME);
                String newname = bundle.getString(Constant.EXTRA_DROPBOX_NEW_NAME);
                loader = new RenameFolderLoader(mContext, dropboxManager, oldname, newname);
                break;
            case R.id.loader_dropbox_delete:
                loader = new DeleteFolderFileLoader(mContext, dropboxManager, currentEntry.path);
                break;
            case R.id.loader_dropbox_get_user_info:
                loader = new GetUserInfoDBLoader(mContext, dropboxManager);
                break;
            case R.id.loader_dropbox_read_file:
                loader = new ReadDropboxFileLoader(mContext, dropboxManager, currentEntry.path);
                break;
            case R.id.loader_dropbox_share:
                loader = new ShareFolderFileLoader(mContext, dropboxManager, currentEntry.path);
                break;
            default:
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<?>> loader, List<?> data) {
        // For every loader, a null result means the remote call failed. Each case destroys its
        // loader so that a later restart with the same id builds a fresh loader.
        switch (loader.getId()) {
            case R.id.loader_dropbox_get_all:
                // On failure the previous list stays on screen and only a toast is shown.
                if (data == null) {
                    Toast.makeText(mContext, "Load dropbox data fail", Toast.LENGTH_LONG).show();
                } else {
                    mAdapter.setData((List<Entry>) data);
                    checkDataEmpty();
                }
                getLoaderManager().destroyLoader(R.id.loader_dropbox_get_all);
                break;
            case R.id.loader_dropbox_download:
                getLoaderManager().destroyLoader(R.id.loader_dropbox_download);
                break;
            case R.id.loader_dropbox_delete:
                if (data == null) {
                    Toast.makeText(mContext, "delete fail", Toast.LENGTH_LONG).show();
                } else {
                    mAdapter.removeItem(currentEntry);
                }
                getLoaderManager().destroyLoader(R.id.loader_dropbox_delete);
                // Runs even when the delete failed, so the empty label always matches the adapter.
                checkDataEmpty();
                break;
            case R.id.loader_dropbox_rename:
                if (data == null) {
                    Toast.makeText(mContext, "rename fail", Toast.LENGTH_LONG).show();
                } else {
                    // The first element is the renamed entry, which takes the old entry's place in
                    // the adapter.
                    Entry newItem = (Entry) data.get(0);
                    mAdapter.replaceData(currentEntry, newItem);
                }
                getLoaderManager().destroyLoader(R.id.loader_dropbox_rename);
                break;
            case R.id.loader_dropbox_get_user_info:
                // The account info result itself is ignored here; finishing this loader only
                // starts the folder listing.
                getLoaderManager().destroyLoader(R.id.loader_dropbox_get_user_info);
                loadData();
                break;
            case R.id.loader_dropbox_share:
                if (data == null) {
                    Toast.makeText(mContext, "share fail", Toast.LENGTH_LONG).show();
                } else {
                    // The first element is the shared link, whose url becomes the mail body.
                    DropboxLink link = (DropboxLink) data.get(0);
                    shareByEmail(link.url);
                }
                getLoaderManager().destroyLoader(R.id.loader_dropbox_share);
                break;
            case R.id.loader_dropbox_read_file:
                if (data != null) {
                    Message message = new Message();
                    message.what = R.id.loader_dropbox_read_file;
                    // The first element is whatever the reading screen receives as its argument.
                    message.obj = data.get(0);
                    mHandler.sendMessage(message);
                }
                getLoaderManager().destroyLoader(R.id.loader_dropbox_read_file);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<List<?>> loader) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sort_name:
                // Each sort tab resets all three backgrounds, then highlights itself, so only one
                // tab looks active.
                clearSortActive();
                sortName.setBackgroundResource(R.color.sort_background_active);
                mAdapter.setSortType(DropboxAdapter.DropboxSort.NAME_SORT);
                break;
            case R.id.sort_size:
                clearSortActive();
                sortSize.setBackgroundResource(R.color.sort_background_active);
                mAdapter.setSortType(DropboxAdapter.DropboxSort.SIZE_SORT);
                break;
            case R.id.sort_date:
                clearSortActive();
                sortDate.setBackgroundResource(R.color.sort_background_active);
                mAdapter.setSortType(DropboxAdapter.DropboxSort.DATE_SORT);
                break;
            case R.id.btn_sort_reverse:
                // The reverse flag is kept in the button's drawable: showing "sorting" means
                // normal order, so a tap switches to "sorting_hover" and turns reverse on; the
                // next tap undoes both.
                if (CommonUtils.isImageEqual(mContext, btnReverseSort, R.drawable.sorting)) {
                    btnReverseSort.setImageResource(R.drawable.sorting_hover);
                    mAdapter.setReverseSort(true);
                } else {
                    btnReverseSort.setImageResource(R.drawable.sorting);
                    mAdapter.setReverseSort(false);
                }
                break;
            case R.id.tv_editName:
                closePopup();
                // The title is set after show, and the field is filled with the current name with
                // the cursor at its end.
                renameDialog.show();
                if (currentEntry.isDir) {
                    renameDialog.setTitle(R.string.dialog_rename_folder_title);
                } else {
                    renameDialog.setTitle(R.string.dialog_rename_file_title);
                }
                EditText edtName = (EditText) renameDialog.findViewById(R.id.edt_name);
                edtName.setText(currentEntry.fileName());
                edtName.setSelection(edtName.getText().toString().length());
                // Tagging btn_ok here is what makes the shared button take the rename branch
                // below.
                renameDialog.findViewById(R.id.btn_ok).setTag("rename");
                break;
            case R.id.btn_cancel:
                // Both dialogs use this button id, so both are dismissed; dismissing a dialog that
                // is not showing does nothing.
                renameDialog.dismiss();
                deleteDialog.dismiss();
                mAdapter.revertNormalState();
                break;
            case R.id.btn_ok:
                mAdapter.revertNormalState();

                // The tag is read without a null check; it is set to "rename" or "delete" before
                // either dialog is shown.
                String action = (String) v.getTag();
                if (action.equals("rename")) {
                    String newName = ((EditText) renameDialog.findViewById(R.id.edt_name)).getText()
                            .toString();
                    // An unchanged name sends no request. Otherwise the new path is the entry's
                    // parent path, a slash and the typed name, and the old full path goes along
                    // with it.
                    if (!newName.equals(currentEntry.fileName())) {
                        Bundle bundle = new Bundle();
                        bundle.putString(Constant.EXTRA_DROPBOX_OLD_NAME, currentEntry.path);
                        bundle.putString(Constant.EXTRA_DROPBOX_NEW_NAME, currentEntry.parentPath() + "/" + newName);
                        getLoaderManager().restartLoader(R.id.loader_dropbox_rename, bundle, this);
                    }
                    renameDialog.dismiss();
                } else if (action.equals("delete")) {
                    deleteDialog.dismiss();
                    // The delete loader reads currentEntry.path, which the popup set when the user
                    // opened the menu on that row.
                    getLoaderManager().restartLoader(R.id.loader_dropbox_delete, null, this);
                }
                break;
            case R.id.tv_delete:
                closePopup();
                // Tagging btn_ok before show sends the shared button to the delete branch; title
                // and message depend on whether the entry is a folder.
                deleteDialog.findViewById(R.id.btn_ok).setTag("delete");
                TextView message = (TextView) deleteDialog.findViewById(R.id.tv_delete_confirm);
                if (currentEntry.isDir) {
                    deleteDialog.setTitle(mContext.getResources().getString(
                            R.string.dialog_delete_folder_title));
                    message.setText(mContext.getResources().getString(
                            R.string.dialog_delete_folder_confirm));
                } else {
                    deleteDialog.setTitle(mContext.getResources().getString(
                            R.string.dialog_delete_file_title));
                    message.setText(mContext.getResources().getString(
                            R.string.dialog_delete_file_confirm));
                }
                deleteDialog.show();
                break;

            case R.id.tv_share:
                closePopup();
                getLoaderManager().restartLoader(R.id.loader_dropbox_share, null, this);
                break;

            default:
                break;
        }
    }

    /**
     * Remove focus UI of sort tab
     */
    private void clearSortActive() {
        // Resets all three tabs; callers then highlight the chosen one.
        sortName.setBackgroundResource(R.color.sort_background_normal);
        sortDate.setBackgroundResource(R.color.sort_background_normal);
        sortSize.setBackgroundResource(R.color.sort_background_normal);
    }

    /**
     * Listen for show popup menu
     */
    private PopupListener popupListener = new PopupListener() {
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onPopupShow(ImageView v) {
            // The popup view is built once, on first use, and reused afterwards.
            if (popupView == null) {
                popupView = createPopupView();
            }

            // One popup view is reused for every row and outlives the fragment's view. It is
            // removed from its parent before being added again because a view can have only one
            // parent.
            if (popupView.getParent() != null) {
                ((ViewGroup) popupView.getParent()).removeView(popupView);
            }

            // The tapped icon's tag holds its row view. The popup's top goes to the row's vertical
            // middle, e.g. a row with bottom 180 and height 80 gives a Y of 140, and the arrow
            // lines up with the icon's x.
            View layoutView = (View) v.getTag();
            popupView.setY(layoutView.getBottom() - layoutView.getHeight() / 2);
            ImageView arrowImage = (ImageView) popupView.findViewById(R.id.arrow_point);
            arrowImage.setX(v.getX());

            contentLayout.addView(popupView);

            // currentEntry changes only when the adapter finds an entry for the row; otherwise the
            // previous choice stays.
            Entry entry = mAdapter.getEntryFromView(layoutView);
            if (entry != null) {
                currentEntry = entry;
            }
        }

        @Override
        public void onPopupClose(ImageView v) {
            closePopup();
        }
    };

    private View createPopupView() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Menu items send clicks to onClick. popup_content gets a listener too, so taps on the
        // popup's body land on it and fall through to onClick's default case.
        View view = inflater.inflate(R.layout.popup_menu, null, false);
        view.findViewById(R.id.tv_editName).setOnClickListener(this);
        view.findViewById(R.id.tv_share).setOnClickListener(this);
        view.findViewById(R.id.tv_delete).setOnClickListener(this);
        view.findViewById(R.id.popup_content).setOnClickListener(this);
        return view;
    }

    @Override
    public void onLogout() {
        // Signs the Dropbox session out before going to the login screen.
        dropboxManager.logOut();
        activity.moveToScreen(Constant.LOGIN_SCREEN);
    }

    @Override
    public void onBackClick() {
        closePopup();
        // Inside a subfolder this pops back to the parent; at the first folder it leaves for the
        // cloud choice screen.
        if (listDirFolder.size() > 0) {
            dirFolder = listDirFolder.remove(listDirFolder.size() - 1);
            Log.d(TAG, "back to folder " + dirFolder);
            getLoaderManager().restartLoader(R.id.loader_dropbox_get_all, null, this);
        } else {
            activity.moveToScreen(Constant.CHOOSE_CLOUD_SCREEN);
        }
    }

    private void closePopup() {
        if (popupView != null) {
            // removeView does nothing when the popup is not a child of contentLayout, so this can
            // be called whether or not the popup is showing.
            contentLayout.removeView(popupView);
        }
    }
}
