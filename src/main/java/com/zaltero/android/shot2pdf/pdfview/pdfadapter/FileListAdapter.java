/*
 * Feeds a file list with rows showing two lines of text, an icon, a check box, a progress bar and
 * a page-index badge. Row state lives in ListItemData objects held in mListItemData, which the
 * position-based setters change in place, while setShowCheckBox and setShowPageIndex switch the
 * check box and the badge for all rows at once. getView reuses a recycled row when one is passed
 * in and rewrites every child from the stored state. None of the setters calls
 * notifyDataSetChanged, so the caller must do so for the list to show changes.
 */
package com.zaltero.android.shot2pdf.pdfview.pdfadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltero.android.shot2pdf.R;

import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter {

	
	/**
	 * Row state in display order; getView indexes it directly by position.
	 */
	ArrayList<ListItemData> mListItemData;
	private Context mContext;
	private boolean mShowCheckBox;
	private boolean mShowPageIndex;
	
	public FileListAdapter(Context context) {
		mContext = context;
		mListItemData = new ArrayList<ListItemData>();
	}

	/**
	 * Per-row state; its fields are public and the adapter's setters write them directly.
	 */
	public static class ListItemData {
		public ListItemData(String childText1, String childText2, int childIconId, boolean showCheck, boolean showProgress, boolean checkBox) {
			mClildText1 = childText1;
			mClildText2 = childText2;
			mIconId = childIconId;
			mShowCheck = showCheck;
			mShowProgress = showProgress;
			mCheckBox = checkBox;
		}
		
		public String mClildText1;
		public String mClildText2; 
		public int mIconId;
		public boolean mShowCheck;
		public boolean mShowProgress;
		public boolean mCheckBox;
		
		/**
		 * Number shown in the page-index badge; 0 or less means unnumbered, which getView draws
		 * with the page_add background.
		 */
		public int mSelectIndex = 0;
	}

	public void addListItemData(ListItemData listItemDataGroup) {
		mListItemData.add(listItemDataGroup);
	}
	
	public void addListItemData(int position, ListItemData listItemDataGroup) {
		// Accepts a position equal to the size as an append; any other out-of-range position is
		// ignored without error.
		if (position >= 0 && position <= mListItemData.size()) {
			mListItemData.add(position, listItemDataGroup);
		}
	}
	
	public void clearListAllItems() {
		mListItemData.clear();
	}
	
	/**
	 * As with every position setter here, an out-of-range position is ignored without error.
	 */
	public void setListItemText1(int position, String text1) {
		if (position >= 0 && position < mListItemData.size()) {
			ListItemData item = mListItemData.get(position);
			item.mClildText1 = text1;
			// Puts the same object back, so the list itself is unchanged; the field write above
			// already updated the row.
			mListItemData.set(position, item);
		}
	}
	
	public void setListItemText2(int position, String text2) {
		if (position >= 0 && position < mListItemData.size()) {
			ListItemData item = mListItemData.get(position);
			item.mClildText2 = text2;
			mListItemData.set(position, item);
		}
	}
	
	public void setListItemCheck(int position, boolean show) {
		if (position >= 0 && position < mListItemData.size()) {
			ListItemData item = mListItemData.get(position);
			item.mShowCheck = show;
			mListItemData.set(position, item);
		}
	}
	
	public void setListItemProgress(int position, boolean show) {
		if (position >= 0 && position < mListItemData.size()) {
			ListItemData item = mListItemData.get(position);
			item.mShowProgress = show;
			mListItemData.set(position, item);
		}
	}
	
	public void setListItemCheckBox(int position, boolean check) {
		if (position >= 0 && position < mListItemData.size()) {
			ListItemData item = mListItemData.get(position);
			item.mCheckBox = check;
			mListItemData.set(position, item);
		}
	}
	
	public void setShowCheckBox(boolean show) {
		mShowCheckBox = show;

	}
	
	public void setSelectIndex(int position, int selectIndex) {
		if (position >= 0 && position < mListItemData.size()) {
			ListItemData item = mListItemData.get(position);
			item.mSelectIndex = selectIndex;
			mListItemData.set(position, item);
		}
	}
	
	public int getSelectIndex(int position) {
		if (position >= 0 && position < mListItemData.size()) {
			ListItemData item = mListItemData.get(position);
			return item.mSelectIndex;
		}
		
		// Out-of-range positions read as 0, the same as an unnumbered row.
		return 0;
	}

	public void setShowPageIndex(boolean show) {
		mShowPageIndex = show;
	}

	public int getCount() {
		return mListItemData.size();
	}

	public Object getItem(int position) {
		if (position >= 0 && position < mListItemData.size()) {
			return mListItemData.get(position);
		}
		
		return null;
	}

	/**
	 * Every row reports id 0.
	 */
	public long getItemId(int id) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		// Inflates only when no recycled row is passed in; with a null parent the layout root's
		// own layout parameters are not applied.
		if (view == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) mContext
					.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.pdffilelistitem, null);
		}

		TextView textView = (TextView) view.findViewById(R.id.child_text1);
		textView.setText(mListItemData.get(position).mClildText1);
		TextView text2View = (TextView) view.findViewById(R.id.child_text2);
		text2View.setText(mListItemData.get(position).mClildText2);
		
		ImageView iconView = (ImageView) view.findViewById(R.id.child_image);
		iconView.setBackgroundResource(mListItemData.get(position).mIconId);

		CheckBox checkView = (CheckBox) view.findViewById(R.id.list_check);
		// Both branches set visibility because a recycled row keeps the state of the item it
		// showed before; INVISIBLE keeps the box's space in the layout.
		if (!mShowCheckBox) {
			checkView.setVisibility(View.INVISIBLE);
		}
		else {
			checkView.setVisibility(View.VISIBLE);
		}
		// The checked state is applied even while the box is hidden, so it already matches
		// mCheckBox when the box is shown again.
		if (mListItemData.get(position).mCheckBox) {
			checkView.setChecked(true);
		}
		else {
			checkView.setChecked(false);
		}
		
		ProgressBar progressView = (ProgressBar) view.findViewById(R.id.list_progress);
		// Unlike the check box, progress visibility is set per row from mShowProgress.
		if (!mListItemData.get(position).mShowProgress) {
			progressView.setVisibility(View.INVISIBLE);
		}
		else {
			progressView.setVisibility(View.VISIBLE);
		}
		
		TextView selIndexText = (TextView) view.findViewById(R.id.list_selectIndexText);
		if (!mShowPageIndex) {
			selIndexText.setVisibility(View.INVISIBLE);
		}
		else {
			selIndexText.setVisibility(View.VISIBLE);
			// For example mSelectIndex 2 shows the text 2 on the page_null background, while 0
			// shows an empty badge on page_add.
			if (mListItemData.get(position).mSelectIndex > 0) {
				selIndexText.setBackgroundResource(R.drawable.page_null);
				selIndexText.setText(""+mListItemData.get(position).mSelectIndex);
			}
			else {
				selIndexText.setBackgroundResource(R.drawable.page_add);
				selIndexText.setText("");
			}
		}

		return view;
	}
	
}
