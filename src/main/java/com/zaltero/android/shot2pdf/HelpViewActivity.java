/*
 * Shows a five-page help gallery of images with a page indicator kept in step with the selected
 * image, and a back button that closes the screen. Opening it also records in private shared
 * preferences that the help has been seen.
 */
package com.zaltero.android.shot2pdf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;

import com.zaltero.android.shot2pdf.pdfview.PageIndicatorView;
import com.zaltero.android.shot2pdf.pdfview.pdfadapter.HelpGalleryAdapter;

public class HelpViewActivity extends Activity {
	
	private PageIndicatorView  mPageView = null;
	private ImageButton mBackBTN = null;
	private Gallery mGallery = null;
	/**
	 * Must match the number of items added to the adapter below, five, so the indicator has a page
	 * for each image.
	 */
	private final int mAllPageCount = 5;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpview);
		
		mBackBTN = (ImageButton)findViewById(R.id.helpBackButton);
		mBackBTN.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				finish();
			}
		});
		
		// The flag is only written when it is still false, so it goes from unset to true on the
		// first visit and stays true.
		SharedPreferences prefer = getSharedPreferences(getString(R.string.shareFileString), Activity.MODE_PRIVATE);
		boolean hasUsed = prefer.getBoolean(getString(R.string.hasUsedString), false );
		if ( !hasUsed ){
			SharedPreferences.Editor editor = prefer.edit();
			editor.putBoolean(getString(R.string.hasUsedString), true);
			editor.commit();
		}
		
		mPageView = (PageIndicatorView)findViewById(R.id.helpPage);
		mPageView.setTotalPage(mAllPageCount);
		mPageView.setCurrentPage(0);
		
		mGallery = (Gallery)findViewById(R.id.helpGallery);
		// The gallery position is used directly as the indicator page, both counting from 0.
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				mPageView.setCurrentPage(position);
			}

			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		HelpGalleryAdapter adapter = new HelpGalleryAdapter( this );
		adapter.addGalleryItem(new HelpGalleryAdapter.GalleryItem(0, R.drawable.img1));
		adapter.addGalleryItem(new HelpGalleryAdapter.GalleryItem(1, R.drawable.img2));
		adapter.addGalleryItem(new HelpGalleryAdapter.GalleryItem(2, R.drawable.img3));
		adapter.addGalleryItem(new HelpGalleryAdapter.GalleryItem(3, R.drawable.img4));
		adapter.addGalleryItem(new HelpGalleryAdapter.GalleryItem(4, R.drawable.img5));
		mGallery.setAdapter(adapter);
		// Starts on the first image, matching the indicator set to page 0 above.
		mGallery.setSelection(0);
	}
	
	@Override
	public void onContentChanged() {
		
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
}
