/*
 * Supplies rows for a dialog list, each a line of text with an icon on its left; items are
 * appended with addListItem and each row view is built in getView.
 */
package com.zaltero.android.shot2pdf.pdfview.pdfadapter;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DialogListAdapter extends BaseAdapter {
	public DialogListAdapter() {
		mListItems = new ArrayList<DialogListItem>();
	}
	
	public void addListItem(DialogListItem listItem) {
		mListItems.add(listItem);
	}
	
	public static class DialogListItem {
		public int mId;
		public int mIconId;
		public String mTextString;
		
		public DialogListItem(int id, int iconId, String textString) {
			mId = id;
			mIconId = iconId;
			mTextString = textString;
		}
	}
	
	public int getCount() {
		return mListItems.size();
	}
	
	/**
	 * Positions outside the list give null instead of throwing.
	 */
	public Object getItem(int position) {
		if (position < mListItems.size() && position >= 0) {
			return mListItems.get(position);
		}
		
		return null;
	}
	
	/**
	 * Uses the item's own mId as the row id, or 0 for a position outside the list.
	 */
	public long getItemId(int position) {
		if (position < mListItems.size() && position >= 0) {
			return mListItems.get(position).mId;
		}
		
		return 0;
	}
	
	/**
	 * Builds a new TextView on every call, ignoring convertView, and does not check position, so
	 * an index outside mListItems throws from ArrayList.get.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = new TextView(parent.getContext());
		String textStr = mListItems.get(position).mTextString;
		textView.setText(textStr);
		textView.setTextSize(18);
		AbsListView.LayoutParams param = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textView.setLayoutParams(param);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setMinHeight(60);
		textView.setTextColor(Color.BLACK);
		// The icon resource goes on the left; 0 for the other sides means no drawable there.
		textView.setCompoundDrawablesWithIntrinsicBounds(mListItems.get(position).mIconId, 0, 0, 0);
		textView.setPadding(15, 10, 15, 10);
		textView.setCompoundDrawablePadding(15);
		return textView;
	}
	
	private ArrayList<DialogListItem> mListItems;
}
