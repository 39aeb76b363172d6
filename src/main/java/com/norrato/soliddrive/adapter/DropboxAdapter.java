/*
 * Backs a list view of Dropbox entries, in which a null entry stands for the parent row drawn as
 * "...". setData and setSortType sort the list in place with a DropboxSort, setReverseSort flips
 * it or sorts it again, and each then notifies the view. getView binds recycled rows through a
 * Holder that records each row's position, and getEntryFromView uses that position to map a row
 * back to its entry. A row's select icon toggles a popup through PopupListener. checkboxSelected
 * tracks the icon currently toggled, and revertNormalState closes its popup whenever rows are
 * bound again.
 */
package com.norrato.soliddrive.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norrato.soliddrive.R;
import com.norrato.soliddrive.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DropboxAdapter extends BaseAdapter implements View.OnClickListener
{
    private static final String TAG = "DropboxAdapter";
    private List<DropboxAPI.Entry> listData;
    private Context mContext;
    private ImageLoader imageLoader;
    private SimpleDateFormat simpleDateFormat;
    /**
     * setSortType sets sortType and currentSort together, setData rebuilds currentSort from
     * sortType, and setReverseSort reuses currentSort to undo a reversal.
     */
    private int sortType = DropboxSort.NAME_SORT;
    private DropboxSort currentSort;
    private boolean isReverseSort = false;
    /**
     * The select icon of the row whose popup was last toggled; revertNormalState sets it back to
     * null after closing that popup.
     */
    private ImageView checkboxSelected;
    
    private PopupListener popupListener;
    public interface PopupListener{
		// callbacks for showing and closing the item popup
    	public abstract void onPopupShow(ImageView cb);
		public abstract void onPopupClose(ImageView cb);
	}

    public DropboxAdapter( Context con)
    {
        listData = new ArrayList<DropboxAPI.Entry>();
        mContext = con;
        simpleDateFormat = new SimpleDateFormat("dd MMM yyyy");
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * The given list is stored, not copied, and sorted in place, so the caller's list is reordered
     * too; the order is ascending by the stored sortType.
     */
    public void setData( List< DropboxAPI.Entry > list )
    {
        listData = list;
        currentSort = new DropboxSort(sortType);
        Collections.sort( listData, currentSort );
        notifyDataSetChanged();
    }
    
    /**
     * Replaces oldItem with newItem if it is in the list.
     * @param oldItem Entry
     * @param newItem Entry
     */
    public void replaceData( DropboxAPI.Entry oldItem, DropboxAPI.Entry newItem)
    {
    	// indexOf matches by equals; an entry that is not in the list leaves the list unchanged
    	// and sends no notification.
    	int index = listData.indexOf(oldItem);
    	if (index > -1) {
    		listData.set(index, newItem);
    		notifyDataSetChanged();
    	}
        
    }
    
    public void removeItem( DropboxAPI.Entry entry ) {
    	if (entry != null) {
			listData.remove(entry);
			notifyDataSetChanged();
		}
    }
    
    public boolean isDataEmpty(){
    	// A list that holds only the null parent entry counts as empty, since it has no real files
    	// or folders.
    	if (listData.size() == 0 || (listData.size() == 1 && listData.get(0) == null)) {
			return true;
		}
    	return false;
    }

    /**
     * Sorts ascending by the new key and then reverses if reverse order is on, so the chosen
     * direction survives a change of key.
     */
    public void setSortType( int type)
    {
        sortType = type;
        currentSort = new DropboxSort( type);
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
    
	public void setPopupListener(PopupListener listener){
		popupListener = listener;
	}

    @Override
    public int getCount()
    {
        return listData == null ? 0 : listData.size();
    }

    @Override
    public Object getItem( int position )
    {
        return listData.get( position );
    }

    @Override
    public long getItemId( int position )
    {
        return position;
    }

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
			// multi choice use checkbox
            holder.checkBox = (ImageView)row.findViewById(R.id.cb_command); 
            row.setTag(holder);
        }
        else
        {
            holder = (Holder) row.getTag();
        }
		// Binding any row first closes an open popup, so scrolling or a data change resets the
		// hover icon and tells the listener.
		revertNormalState();
		
		holder.checkBox.setOnClickListener(this);
		// The icon carries its row and the row carries the Holder, so code that receives the icon
		// can reach the entry through getEntryFromView.
		holder.checkBox.setTag(row);
		// Recycled rows move between positions, so the stored position is rewritten on every bind.
		holder.position = position;
		
        DropboxAPI.Entry entry = listData.get( position );

        if( entry == null )
        {
            holder.tvTitle.setText( "..." );
            holder.tvDescription.setText( "" );
        }
        else
        {
            // Folders show only the modified date; files get their size put in front, as size, " -
            // ", then the date.
            String formatDescription = simpleDateFormat.format( new Date( entry.modified) );
            if( entry.isDir )
            {
                holder.imIcon.setImageResource( R.drawable.folder );
            }
            else
            {
                CommonUtils.showIconFile( holder.imIcon,entry.fileName() );
                
                formatDescription = entry.size + " - " + formatDescription;
            }
            holder.tvDescription.setText( formatDescription );
            holder.tvTitle.setText( entry.fileName() );
        }
        return row;
    }
    // function work for custom pop-up
    private void onCheckBoxClick(){
    	if (popupListener != null && checkboxSelected != null) {
    		
    		// The icon's state is read from its drawable. A drawable with the same constant state
    		// as select means the popup is closed, so the icon switches to select_hover and the
    		// popup is shown; any other drawable closes it.
    		if (checkboxSelected.getDrawable().getConstantState() == mContext.getResources().getDrawable(R.drawable.select).getConstantState()) {
    			checkboxSelected.setImageResource(R.drawable.select_hover);
    			popupListener.onPopupShow(checkboxSelected);
    		}else {
    			checkboxSelected.setImageResource(R.drawable.select);
    			popupListener.onPopupClose(checkboxSelected);
			}
		}
    }
    
    private class Holder
    {
        public TextView tvTitle;
        public ImageView imIcon;
        public TextView tvDescription = null;
        public ImageView checkBox ;
        public int position;
        
    }

    public class DropboxSort implements Comparator< DropboxAPI.Entry >
    {
        /**
         * Built with the no-argument constructor, the comparator orders by name.
         */
        int sortType = DropboxSort.NAME_SORT;
        public DropboxSort(){}

        public DropboxSort( int sortType )
        {
            this.sortType = sortType;
        }
        
        final public static int NAME_SORT = 2;
        final public static int SIZE_SORT = 3;
        final public static int DATE_SORT = 4;

        @Override
        public int compare( DropboxAPI.Entry arg0, DropboxAPI.Entry arg1 )
        {
        	// The null parent entry, drawn as "...", sorts first.
        	if( arg0 == null || arg1 == null )
        	{
        		// For example, compare(null, e) gives -1, compare(e, null) gives 1, and two nulls
        		// give 0.
        		return arg0 == arg1 ? 0 : arg0 == null ? -1 : 1;
        	}
        	int result = 0;
            switch( sortType )
            {
                case NAME_SORT:
                     // Names are compared case-sensitively, so "Zeta" sorts before "alpha".
                     result = arg0.fileName().compareTo( arg1.fileName() );
                    break;
                case SIZE_SORT:
                     result = Long.compare(arg0.bytes, arg1.bytes);
                    break;
                case DATE_SORT:
                	// The modified values are turned into Dates and compared in time order, oldest
                	// first.
                	Date date1 = new Date(arg0.modified);
                	Date date2 = new Date(arg1.modified);
                    result = date1.compareTo(date2);
                    break;
            }
            return result ;
        }
    }

    public DropboxAPI.Entry getEntryFromView( View viewItem )
    {
        // viewItem must be a row made by getView, whose tag is a Holder.
        Holder holder = (Holder) viewItem.getTag();
        return listData.get( holder.position );
    }
    public void revertNormalState(){
    	if (checkboxSelected != null && popupListener != null) {
    		if (checkboxSelected.getDrawable().getConstantState() == mContext.getResources().getDrawable(R.drawable.select_hover).getConstantState()) {
    			checkboxSelected.setImageResource(R.drawable.select);
    			popupListener.onPopupClose(checkboxSelected);
    			checkboxSelected = null;
    		}					
		}	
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
}
