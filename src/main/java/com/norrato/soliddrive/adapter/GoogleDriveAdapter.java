/*
 * Backs a list view of Google Drive files, in which a null item stands for the parent row drawn as
 * "...". It extends ArrayAdapter, but count, lookup and removal all go through its own listData.
 * setData sorts by name through setSortType. GoogleDriveSort, setReverseSort and getView work like
 * their DropboxAdapter counterparts, including the Holder position used by getFileFromView and the
 * select-icon popup tracked in checkboxSelected. It adds a set of selected positions for multiple
 * choice, changed by toggleSelection, selectView and removeSelection.
 */
package com.norrato.soliddrive.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norrato.soliddrive.R;
import com.norrato.soliddrive.util.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class GoogleDriveAdapter extends ArrayAdapter<File> implements View.OnClickListener
{
	
	private List<File> listData;
	private Context mContext;
	private ImageLoader imageLoader;
	/**
	 * Stores only selected positions, each mapped to true, so its size is the selected count.
	 */
	private SparseBooleanArray mSelectedItemsIds;
	private int sortType ;
	/**
	 * setSortType sets this together with sortType; setReverseSort reuses it to undo a reversal.
	 */
	private GoogleDriveSort currentSort;
	private boolean isReverseSort = false;
	private ImageView checkboxSelected;
	private DropboxAdapter.PopupListener popupListener;

	public GoogleDriveAdapter( Context con, int layoutResourceId)
	{
		// The layout id goes to the superclass, but getView inflates rows from dropbox_list_item.
		super( con, layoutResourceId );
		listData = new ArrayList< File >();
		mContext = con;
		imageLoader = ImageLoader.getInstance();
		mSelectedItemsIds = new SparseBooleanArray();
	}

	public void setData( List< File > list )
	{
		// The caller's list is stored and sorted in place, and the sort key is reset to name
		// order; reversal still applies if it is on.
		listData = list;
		setSortType(GoogleDriveSort.NAME_SORT);
		notifyDataSetChanged();
	}
	
	public void removeItem( DropboxAPI.Entry entry ) {
    	if (entry != null) {
			listData.remove(entry);
			notifyDataSetChanged();
		}
    }

	@Override
	public int getCount()
	{
		return listData == null ? 0 : listData.size();
	}

	@Override
	public long getItemId( int position )
	{
		return position;
	}

	@Override
	public File getItem( int position )
	{
		return listData.get( position );
	}

	@SuppressLint("NewApi")
	@Override
	public View getView( final int position, View convertView, ViewGroup parent )
	{
		View row = convertView;
		Holder holder;
		if( row == null )
		{
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			row = inflater.inflate( R.layout.dropbox_list_item, null );
			holder = new Holder();
			holder.tvTitle = (TextView)row.findViewById( R.id.filename );
			holder.imIcon = (ImageView)row.findViewById( R.id.im_icon );
			holder.tvDescription = (TextView) row.findViewById( R.id.tv_description );
			holder.checkBox = (ImageView)row.findViewById(R.id.cb_command);
			row.setTag(holder);
		}
		else
		{
			holder = (Holder) row.getTag();
		}

		File entry = listData.get( position );
		// Runs on every bind, so any rebind of the list closes an open popup.
		revertNormalState();
		holder.checkBox.setOnClickListener(this);
		holder.checkBox.setTag(row);
		holder.position = position;
		
		// The parent row gets the folder icon and an empty description.
		if( entry == null )
		{	
			holder.tvTitle.setText( "..." );
			holder.imIcon.setImageResource( R.drawable.folder );
			holder.tvDescription.setText( "" );
		}
		else
		{
			// The description combines an optional date and size. Folders, and files with no size,
			// show the date alone. A file with no date shows its size alone. A file with both
			// shows size, " - ", then date, except that a size of 0 leaves only the date.
			String formatDescription = "";
			if (entry.getModifiedDate() !=null) {
				DateTime modifiedDate = entry.getModifiedDate();
				formatDescription = CommonUtils.formatDate(modifiedDate.getValue());
			}
			if( CommonUtils.isGoogleDriveFolder( entry ) )
			{
				holder.imIcon.setImageResource( R.drawable.folder );
			}
			else
			{
				String title = entry.getTitle();
				CommonUtils.showIconFile( holder.imIcon , title);
				if (entry.getFileSize() != null) {
					if (formatDescription.isEmpty()) {
						formatDescription = CommonUtils.readableFileSize(entry.getFileSize());
					}else {
						if (entry.getFileSize() != 0) {
							formatDescription = CommonUtils.readableFileSize(entry.getFileSize()) + " - " + formatDescription;
						}
					}	
				}		
			}
			holder.tvTitle.setText( entry.getTitle() );
			holder.tvDescription.setText( formatDescription );
		}
		return row;
	}

	@Override
	public void remove( File object )
	{
		listData.remove( object );
		notifyDataSetChanged();
	}

	public List< File > getData()
	{
		return listData;
	}

	public void toggleSelection( int position )
	{
		// Position 0 is never toggled; every other position flips between selected and not
		// selected.
		if (position != 0) {
			selectView( position, !mSelectedItemsIds.get( position ) );
		}		
	}

	public File getFileFromView( View viewItem )
	{
		Holder holder = (Holder) viewItem.getTag();
		return listData.get( holder.position );
	}

	public void removeSelection()
	{
		// A fresh array drops every selection at once.
		mSelectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}
	
	public void selectView( int position, boolean value )
	{
		// Unselected positions are deleted instead of being stored as false, which keeps
		// getSelectedCount equal to the array size.
		if( value )
			mSelectedItemsIds.put( position, value );
		else
			mSelectedItemsIds.delete( position );
		notifyDataSetChanged();
	}

	public int getSelectedCount()
	{
		return mSelectedItemsIds.size();
	}

	private class Holder
	{
		public TextView tvTitle;
		public ImageView imIcon;
		public TextView tvDescription = null;
		public ImageView checkBox ;
		public int position;
	}
	/**
	 * Sorts ascending by the new key, then reverses if reverse order is on, so the direction
	 * survives a change of key.
	 */
	public void setSortType( int type)
	{
		sortType = type;
		currentSort = new GoogleDriveSort( type);
		Collections.sort( listData, currentSort );
		if( isReverseSort )
		{
			Collections.reverse( listData );
		}
		notifyDataSetChanged();
	}

	/**
	 * Turning reverse on flips the current order; turning it off sorts again with currentSort,
	 * which restores ascending order.
	 */
	public void setReverseSort(boolean value)
	{
		isReverseSort = value;
		if( isReverseSort )
		{
			Collections.reverse( listData );
		}
		else
		{
			Collections.sort( listData, currentSort );
		}
		notifyDataSetChanged();
	}
	
	public class GoogleDriveSort implements Comparator< File >
	{
		int sortType = GoogleDriveSort.NAME_SORT;
		public GoogleDriveSort() {}

		public GoogleDriveSort( int sortType )
		{
			this.sortType = sortType;
		}

		final public static int NAME_SORT = 2;
		final public static int SIZE_SORT = 3;
		final public static int DATE_SORT = 4;

		@Override
		public int compare( File arg0,  File arg1 )
		{
			// The null parent entry, drawn as "...", sorts first.
			if( arg0 == null || arg1 == null )
			{
				return arg0 == arg1 ? 0 : arg0 == null ? -1 : 1;
			}
			int result = 0;
			switch( sortType )
			{
				case NAME_SORT:
					// Titles are compared upper-cased, so name order ignores case.
					result = arg0.getTitle().toUpperCase().compareTo( arg1.getTitle().toUpperCase() );
					break;
				case SIZE_SORT:
					// This branch writes into the File objects: folders and files with no size are
					// given a fileSize of 0, and they keep it after the sort.
					if (CommonUtils.isGoogleDriveFolder(arg0)) {
						arg0.setFileSize(0L);
					}
					if (CommonUtils.isGoogleDriveFolder(arg1)) {
						arg1.setFileSize(0L);
					}
					// Both sizes stay 0 when missing, so a folder and an empty file compare equal
					// and keep their relative order.
					long bytes1 = 0;
					long bytes2 = 0;
					if (arg0.getFileSize() == null) {
						arg0.setFileSize(0L);						
					}else {
						bytes1 = arg0.getFileSize();
					}
					if (arg1.getFileSize() == null) {
						arg1.setFileSize(0L);
					}else {
						bytes2 = arg1.getFileSize();
					}
					// The smaller file comes first.
					result = Long.compare(bytes1, bytes2);
					break;
				case DATE_SORT:
					// Both files need a modified date here; the millisecond values are compared in
					// time order, oldest first.
					Date date1 = new Date(arg0.getModifiedDate().getValue());
					Date date2 = new Date(arg1.getModifiedDate().getValue());
					result =  date1.compareTo(date2);
					break;
			}
			return result;
		}
		
	}
	/**
	 * Returns the live array, so callers see later selection changes until removeSelection
	 * replaces it.
	 */
	public SparseBooleanArray getSelectedIds() {
		return mSelectedItemsIds;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.cb_command:
			// The icon selected before is reset to select, with no onPopupClose call, and then the
			// tapped icon becomes the selection.
			if (checkboxSelected != null && checkboxSelected != v) {
				checkboxSelected.setImageResource(R.drawable.select);
			}
			checkboxSelected = (ImageView) v;
			onCheckBoxClick();
			break;
			
		default:
			break;
		}
	}
	private void onCheckBoxClick(){
    	if (popupListener != null && checkboxSelected != null) {
    		// A drawable with the same constant state as select means the popup is closed, so the
    		// icon switches to select_hover and the popup is shown; any other drawable closes it.
    		if (checkboxSelected.getDrawable().getConstantState() == mContext.getResources().getDrawable(R.drawable.select).getConstantState()) {
    			checkboxSelected.setImageResource(R.drawable.select_hover);
    			popupListener.onPopupShow(checkboxSelected);
    		}else {
    			checkboxSelected.setImageResource(R.drawable.select);
    			popupListener.onPopupClose(checkboxSelected);
			}
		}
    }
	/**
	 * Uses DropboxAdapter's listener type, so one listener object can serve both adapters.
	 */
	public void setPopupListener(DropboxAdapter.PopupListener listener){
		popupListener = listener;
	}
	
	/**
	 * Acts only when the tracked icon shows select_hover: it resets the icon, tells the listener,
	 * and clears the selection.
	 */
	public void revertNormalState(){
    	if (checkboxSelected != null && popupListener != null) {
    		if (checkboxSelected.getDrawable().getConstantState() == mContext.getResources().getDrawable(R.drawable.select_hover).getConstantState()) {
    			checkboxSelected.setImageResource(R.drawable.select);
    			popupListener.onPopupClose(checkboxSelected);
    			checkboxSelected = null;
    		}					
		}	
    }
}
