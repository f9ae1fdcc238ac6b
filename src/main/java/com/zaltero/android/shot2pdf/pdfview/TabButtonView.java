/*
 * Draws a horizontal strip of equal-width tabs, each an icon with an optional caption below, and
 * reports which tab a finger was lifted over. Tabs are appended through addTabMember, and both
 * onDraw and onTouchEvent divide the view width by the tab count, so drawing slots and hit regions
 * line up. A touch sets mActiveTab, which onDraw reads to pick the selected icon and the
 * highlight. A background thread started in the constructor keeps requesting redraws until
 * onDetachedFromWindow interrupts it.
 */
package com.zaltero.android.shot2pdf.pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class TabButtonView extends View implements Runnable {
	public TabButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.YELLOW); 
		mPaint.setAntiAlias(true);
		mActiveTextPaint = new Paint();
		mActiveTextPaint.setTextAlign(Paint.Align.CENTER);
		mActiveTextPaint.setTextSize(12);
		mActiveTextPaint.setColor(Color.WHITE);
		mActiveTextPaint.setAntiAlias(true);
		mInactiveTextPaint = new Paint();
		mInactiveTextPaint.setTextAlign(Paint.Align.CENTER);
		mInactiveTextPaint.setTextSize(12);
		mInactiveTextPaint.setColor(0xFF999999);
		mInactiveTextPaint.setAntiAlias(true);
		
		// -1 means no tab is highlighted; onTouchEvent resets it to this on ACTION_UP.
		mActiveTab = -1;

		// Redraws the view periodically, until the view leaves its window
		mThread = new Thread(this);
		mThread.start();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Ends the loop in run(); without this the thread keeps posting invalidations for a
		// detached view.
		mThread.interrupt();
	}
	
	public void addTabMember(TabMember tabMember) {
		mTabMembers.add(tabMember);
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Rect drawingRect = new Rect();
		getDrawingRect(drawingRect);
		
		// Integer slot width, with the zero guard avoiding a division by zero when there are no
		// tabs, in which case the loop below draws nothing; 320 px over 3 tabs gives 106, leaving
		// 2 px unused at the right.
		int itemWidth = 
			drawingRect.width() / (mTabMembers.size() != 0 ? mTabMembers.size() : 1);
		
		for (int i = 0; i < mTabMembers.size(); i++) {
			TabMember tabMember = mTabMembers.get(i);
			// Icons are decoded from resources anew on every draw, which with the 100 ms redraw
			// loop happens about ten times a second.
			Bitmap iconBitmap = null;
			if (mActiveTab == i) {
				iconBitmap = 
					BitmapFactory.decodeResource(this.getResources(), tabMember.getSelIconId());
			}
			else {
				iconBitmap = 
					BitmapFactory.decodeResource(this.getResources(), tabMember.getUnselIconId());
			}
			
			// The copy is what gets drawn; it has the icon's size, so the centring below uses
			// iconBitmap's dimensions.
			Bitmap bmpGray = Bitmap.createBitmap(iconBitmap.getWidth(), 
					iconBitmap.getHeight(), Bitmap.Config.ARGB_8888); 
			
			Canvas cv = new Canvas();
			cv.setBitmap(bmpGray);
			
			int alpha = 0xFF000000; //透明度  
	        
	        // Copy the icon, turning fully transparent pixels into 0
	        for(int ii = 0; ii < iconBitmap.getWidth(); ii ++)  
	        { 
	            for(int j = 0; j < iconBitmap.getHeight(); j++)  
	            { 
	                int color = iconBitmap.getPixel(ii, j); 
	                
	                // Masks the alpha byte; zero means the pixel has no opacity at all.
	                if((color & alpha) == 0){
	                	bmpGray.setPixel(ii, j, 0x00000000);
	                }
	                else {
	                	bmpGray.setPixel(ii, j, iconBitmap.getPixel(ii, j));
	                }
	                
	            }  
	        } 
	            
			// Centres the icon in its slot: with itemWidth 106, i 1 and a 48 px icon, left is 106
			// + 53 - 24 = 135.
			int iconLeft = itemWidth * i + (itemWidth/2 - iconBitmap.getWidth()/2);
			
			if (mActiveTab == i) {
				// Alpha 40 of 255 gives a faint white wash; it is set on each draw, replacing the
				// colour from the constructor.
				mPaint.setARGB(40, 0xFF, 0xFF, 0xFF);
				// Inset by 1 px on each side of the slot and drawn with 5 px corner radii.
				RectF rectF = new RectF(drawingRect.left + itemWidth * i + 1, drawingRect.top + 1, 
								drawingRect.left + itemWidth * (i + 1) - 1,
								drawingRect.bottom - 1);
				canvas.drawRoundRect(rectF, 5, 5, mPaint);
				canvas.drawBitmap(bmpGray, 
						iconLeft, 
						(drawingRect.height() - iconBitmap.getHeight()) / 2, null);
				// The caption baseline sits 3 px above the bottom edge, and CENTER alignment
				// centres it on the slot's middle x.
				if (tabMember.getText() != null) {
					canvas.drawText(tabMember.getText(), itemWidth * i + itemWidth/2, 
													drawingRect.bottom - 3, mActiveTextPaint);
				}	
			}
			else {
				canvas.drawBitmap(bmpGray,
						iconLeft,
						(drawingRect.height() - iconBitmap.getHeight()) / 2, null);
				if (tabMember.getText() != null) {
					canvas.drawText(tabMember.getText(), itemWidth * i + itemWidth/2, 
							drawingRect.bottom - 3, mInactiveTextPaint);
				}
			}
		}
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		Rect drawingRect = new Rect();
		getDrawingRect(drawingRect);
		// Integer division first, then widened to float, so hit regions match the int slot widths
		// used in onDraw.
		float itemWidth = 
			drawingRect.width() / (mTabMembers.size() != 0 ? mTabMembers.size() : 1);
		
		float fPos = event.getX() / itemWidth;
		// Drops the fractional part: x 250 with itemWidth 100 gives fPos 2.5 and position 2.
		int position = (int) (fPos - fPos % 1.0f);
		// Assigned for every action, so during ACTION_MOVE the highlight follows the finger across
		// tabs.
		mActiveTab = position;
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (mActiveTab != -1) {
				return true;
			}
			else {
				mActiveTab = position;
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			mActiveTab = -1;
		}
		
		// The range check stops a release past the last slot from indexing beyond the list, such
		// as x 319 in a 320 px view with 3 tabs, where position becomes 3.
		if (mOnTabClickListener != null && event.getAction() == MotionEvent.ACTION_UP
				&& position > -1 && position < mTabMembers.size()) {
			mOnTabClickListener.onTabClick(mTabMembers.get(position).getId());
		}
		
		// Consuming every event, including ACTION_DOWN, keeps the later MOVE and UP actions of the
		// gesture coming here.
		return true;
	}
	
	public void setOnTabClickListener(OnTabClickListener onTabClickListener) {
		mOnTabClickListener = onTabClickListener;
	}
	
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// Restores the interrupt flag cleared by the exception so the while condition ends
				// the loop; postInvalidate still runs once more.
				Thread.currentThread().interrupt();
			}
			
			// postInvalidate rather than invalidate, since this runs on the background thread.
			postInvalidate();
		}
	}
	
	/**
	 * Tab description: the id passed to the listener, an optional caption (null draws none), and
	 * drawable resource ids for the selected and unselected icons.
	 */
	public static class TabMember {
		public int mId;
		public String mText;
		public int mSelIconId;
		public int mUnselIconId;
		
		public TabMember(int Id, String text, int selIconId, int unselIconId) {
			mId = Id;
			mText = text;
			mSelIconId = selIconId;
			mUnselIconId = unselIconId;
		}
		
		public int getId() {
			return mId;
		}
		
		public String getText() {
			return mText;
		}
		
		public int getSelIconId() {
			return mSelIconId;
		}

		public int getUnselIconId() {
			return mUnselIconId;
		}
	}
	
	public static interface OnTabClickListener {
		void onTabClick(int tabId);
	}
	
	private ArrayList<TabMember> mTabMembers = new ArrayList<TabMember>();
	private Paint mPaint;
	private Paint mActiveTextPaint;
	private Paint mInactiveTextPaint;
	private int mActiveTab;
	private OnTabClickListener mOnTabClickListener;
	private Thread mThread;
}
