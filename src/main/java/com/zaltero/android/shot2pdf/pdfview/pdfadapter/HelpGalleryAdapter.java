/*
 * Supplies a Gallery with one picture per item. Items are appended to an internal list through
 * addGalleryItem, and the count, item and id methods all read that list by position. getView
 * builds an ImageView for the item's drawable that fills the gallery cell and scales the picture
 * to fit inside it.
 */
package com.zaltero.android.shot2pdf.pdfview.pdfadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Adapter for the help gallery; each item is one full-height picture.
 */
public class HelpGalleryAdapter extends BaseAdapter {
	public HelpGalleryAdapter(Context context) {
		mContext = context;
		mGalleryItems = new ArrayList<GalleryItem>();
	}

	/**
	 * Pairs the id that getItemId reports with the drawable resource that getView shows.
	 */
	public static class GalleryItem {
		public int mId;
		public int mDrawableId;

		public GalleryItem(int id, int drawableId) {
			mId = id;
			mDrawableId = drawableId;
		}
	}

	public void addGalleryItem(GalleryItem galleryItem) {
		mGalleryItems.add(galleryItem);
	}

	public int getCount() {
		return mGalleryItems.size();
	}

	public Object getItem(int position) {
		return mGalleryItems.get(position);
	}

	public long getItemId(int position) {
		// The id comes from the item's mId, not from its position, so two items may share an id.
		return mGalleryItems.get(position).mId;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A new ImageView is created on every call, and convertView is ignored.
		ImageView imageView = new ImageView(mContext);
		imageView.setImageResource(mGalleryItems.get(position).mDrawableId);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The Gallery-specific LayoutParams make each cell match the gallery's full width and
		// height.
		imageView.setLayoutParams(new Gallery.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return imageView;
	}

	private Context mContext;
	private ArrayList<GalleryItem> mGalleryItems;
}
