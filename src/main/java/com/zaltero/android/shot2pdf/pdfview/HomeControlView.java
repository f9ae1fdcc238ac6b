/*
 * Draws a home panel in three bands: tip text at the top, added buttons stacked with equal heights
 * in an inner area, and a list icon and an about icon at the bottom. onTouchEvent rebuilds the
 * same rectangles from the same spacing values and records on ACTION_DOWN which button or icon was
 * hit. On ACTION_UP it calls at most one listener, then clears that state. A thread calls
 * postInvalidate every 100 ms until the view is detached, and these redraws are what show press
 * changes. The spacing values are static, so setHeightScreen changes them for every instance at
 * once.
 */
package com.zaltero.android.shot2pdf.pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zaltero.android.shot2pdf.R;

import java.util.ArrayList;

public class HomeControlView extends View implements Runnable
{
	/**
	 * Pixel spacing: INSPACEW insets buttons from the inner area's sides and INSPACEH separates
	 * them vertically, OUTSPACEW is the side margin and OUTSPACEH the height of the top and bottom
	 * bands.
	 */
	private static int INSPACEW = 20;
	private static int INSPACEH = 20;
	private static int OUTSPACEW = 10;
	private static int OUTSPACEH = 90;
    
	public interface OnHomePDFListClickListener
	{
		void onHomePDFListClick();
	}
	
	public interface OnHomeAboutClickListener
	{
		void onHomeAboutClick();
	}
	
	public interface OnHomeButtonClickListener
	{
		void onHomeButtonClick(int id);
	}

	/**
	 * Describes one stacked button: its id is what OnHomeButtonClickListener receives, while its
	 * index in the list fixes its position.
	 */
	public static class HomeButtonItem 
	{
		public HomeButtonItem(int id, String text, int selectIconId, int unSelectIconId)
		{
			mId = id;
			mText = text;
			mSelectIconId = selectIconId;
			mUnselectIconId = unSelectIconId;
		}
		public int getId()
		{
			return mId;
		}

		public String getText()
		{
			return mText;
		}

		public int getSelectIconId()
		{
			return mSelectIconId;
		}
	
		public int getUnselectIconId()
		{
			return mUnselectIconId;
		}
		
		public int mId;
		public String mText;
		public int mSelectIconId;
		public int mUnselectIconId;
	}
	
	private String mTipText;
	private final int mOutBgColor = 0xFF333333;
	private final int mInBgColor = 0xFF242424;
	private final int mSelTextColor = 0xFF999900;
	private final int mUnSelTextColor = 0xFFFFFFFF;
	private final int mTipTextColor = 0xFF9E9D84;
	/**
	 * Index into mButtonList of the pressed button, or -1 when none is pressed.
	 */
	private int mActiveButton = -1;
	private int mTextSize = 24;
	private int mTipTextSize = 30;
	/**
	 * Set on DOWN over a bottom icon whose listener is set, and cleared on UP or CANCEL; onDraw
	 * uses them to pick the selected icon.
	 */
	private boolean mIsSelectPDFList = false;
	private boolean mIsSelectAbout = false;
	private ArrayList<HomeButtonItem> mButtonList = new  ArrayList<HomeButtonItem>();
	private Paint mPaint; 
	private Thread mThread;

    private OnHomePDFListClickListener mOnPDFListClickListener ;
    private OnHomeAboutClickListener mOnAboutClickListener ;
    private OnHomeButtonClickListener mOnHomeButtonClickListener;
	
	/**
	 * Both constructors do the same setup and start the redraw thread at once.
	 */
	public HomeControlView(Context context)
	{
		super(context);
		mPaint=new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.YELLOW);
    	mPaint.setAntiAlias(true);
    	
    	mThread = new Thread(this);
    	mThread.start();
	}
	
	public HomeControlView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		mPaint=new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.YELLOW);
    	mPaint.setAntiAlias(true);
    	
    	mThread = new Thread(this);
    	mThread.start();
	}

	/**
	 * Chooses one of two spacing and text-size sets, and true restores the initial values; the
	 * change appears at the next timed redraw.
	 */
	public void setHeightScreen(boolean isHeightScreen)
	{
		if(isHeightScreen)
		{
			INSPACEW = 20;
			INSPACEH = 20;
			OUTSPACEW = 10;
			OUTSPACEH = 90;
			mTextSize = 24;
			mTipTextSize = 30;
		}
		else
		{
			INSPACEW = 15;
			INSPACEH = 15;
			OUTSPACEW = 10;
			OUTSPACEH = 70;
			mTextSize = 20;
			mTipTextSize = 26;
		}
	}
	
	public void addButtonItem(HomeButtonItem item)
	{
		mButtonList.add(item);
	}

	public void setViewTipText(String tipText)
	{
		mTipText = tipText;
	}	
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		Rect rect = new Rect();
		this.getDrawingRect(rect);
		Rect outRect = new Rect(rect.left,rect.top,rect.right,rect.bottom);
		mPaint.setColor(mOutBgColor);
		canvas.drawRect(outRect, mPaint);
		
		Rect inRect = new Rect(rect.left+OUTSPACEW,rect.top+OUTSPACEH,rect.right-OUTSPACEW,rect.bottom-OUTSPACEH);
		mPaint.setColor(mInBgColor);
		canvas.drawRect(inRect, mPaint);
		
		//tip text
		mPaint.setColor(mTipTextColor);
		mPaint.setTextSize(mTipTextSize);
		float tipWidth=0;
		// mTipText must be set before the first draw, since its length is read here with no null
		// check.
		float[] tipWidths=new float[mTipText.length()];
		mPaint.getTextWidths(mTipText, tipWidths);
		for(int i=0;i<mTipText.length();i++)
		{
			tipWidth+=tipWidths[i];
		}
		float tipStartX = rect.left +(rect.width()-tipWidth)/2;
		// The baseline lies halfway between the top edge and OUTSPACEH plus the text size: (90 +
		// 30) / 2 = 60 px, which roughly centers the tip in the top band.
		float tipStartY = rect.top +(OUTSPACEH+mTipTextSize)/2;
		canvas.drawText(mTipText, tipStartX, tipStartY, mPaint);
		
		// Each button gets an equal share of the inner height after n + 1 gaps are removed, so at
		// least one item must be added or this divides by zero. For example, an 800 px view with
		// OUTSPACEH 90 leaves 620, and three buttons with 20 px gaps give (620 - 80) / 3 = 180.
		int buttonH = (inRect.height()-(mButtonList.size()+1)*INSPACEW)/mButtonList.size();
		
		for(int i = 0;i<mButtonList.size();i++)
		{
			final HomeButtonItem buttonItem = mButtonList.get(i);
			// With the numbers above, the buttons span 110 to 290, 310 to 490 and 510 to 690,
			// leaving a 20 px gap above the inner bottom at 710.
			Rect rectButton = new Rect(rect.left+OUTSPACEW+INSPACEW,
					rect.top+OUTSPACEH+(i+1)*INSPACEH+ i*buttonH,
					rect.right-OUTSPACEW-INSPACEW,
					rect.top+OUTSPACEH+(i+1)*(INSPACEH+buttonH));
			
			Paint linearBtnPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); 
			linearBtnPaint.setShader(new LinearGradient(0, 0, 0, rectButton.height(), 
					0xFF3E3E3E, 0xFF292929, Shader.TileMode.CLAMP));
			canvas.drawRect(rectButton, linearBtnPaint);
			
			final String text = buttonItem.getText();
			final Bitmap icon;
			final int textColor;
			if(mActiveButton==i)
			{
				icon = BitmapFactory.decodeResource(this.getResources(), buttonItem.getSelectIconId());
				textColor = mSelTextColor;
			}
			else
			{
				icon = BitmapFactory.decodeResource(this.getResources(), buttonItem.getUnselectIconId());
				textColor = mUnSelTextColor;
			}
			
			float iconW = 0;
			float iconH	= 0;
			if (icon != null) {
				iconW = icon.getWidth();
				iconH = icon.getHeight();
			}
			
			final float iStartX=rectButton.left+(rectButton.width()-iconW)/2;
			// Centers the block of icon, half gap and text vertically: a 180 px button with a 64
			// px icon, text size 24 and INSPACEH 20 puts the icon at top + 41 and the baseline at
			// top + 139. A null icon counts as 0 by 0, so its text is still drawn.
			final float iStartY=rectButton.top+(rectButton.height()-iconH-mTextSize-INSPACEH/2)/2;
			if (icon != null) {
				canvas.drawBitmap(icon, iStartX, iStartY, null);
				// Bitmaps are decoded on each draw and recycled right after drawing, so none is
				// kept between frames.
				if (!icon.isRecycled()) {
					icon.recycle();
				}
			}
			mPaint.setColor(textColor);
			mPaint.setTextSize(mTextSize);
			float width=0;
			float[] charWidths=new float[text.length()];
			mPaint.getTextWidths(text, charWidths);
			for(int j=0;j<text.length();j++)
			{
				width+=charWidths[j];
			}
			
			float nStartY=iStartY+iconH+INSPACEH/2+mTextSize;
			float nStartX=rectButton.left+(rectButton.width()-width)/2;
			canvas.drawText(text, nStartX, nStartY, mPaint);			
		}
		
		//draw PDFList button
		Bitmap pdfListIcon;
		if(mIsSelectPDFList)
		{
			pdfListIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.list_sel);		
		}
		else
		{
			pdfListIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.list_unsel);
		}
		if (pdfListIcon != null) 
		{
			int pdfStartX=rect.left+OUTSPACEW;
			// Centers the icon vertically in the bottom band; the about icon below is placed the
			// same way, flush right.
			int pdfStartY=rect.bottom-OUTSPACEH+(OUTSPACEH-pdfListIcon.getHeight())/2;
			canvas.drawBitmap(pdfListIcon, pdfStartX, pdfStartY, null);
			if(!pdfListIcon.isRecycled()){
				pdfListIcon.recycle();
			}
		}
		
		//draw about button
		Bitmap aboutIcon;
		if(mIsSelectAbout)
		{
			aboutIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.about_sel);		
		}
		else
		{
			aboutIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.about_unsel);
		}
		if (aboutIcon != null) {
			int aboutStartX=rect.right-OUTSPACEW-aboutIcon.getWidth();
			int aboutStartY=rect.bottom-OUTSPACEH+(OUTSPACEH-aboutIcon.getHeight())/2;
			canvas.drawBitmap(aboutIcon,aboutStartX,aboutStartY, null);
			if(!aboutIcon.isRecycled()){
				aboutIcon.recycle();
			}
		}		
	}
	
	public void setOnHomeButtonClickListener(
			OnHomeButtonClickListener onHomeButtonClick) {
		mOnHomeButtonClickListener = onHomeButtonClick;
	}
	
	public void setOnHomePDFListClickListener(
			OnHomePDFListClickListener onHomePDFListClick) {
		mOnPDFListClickListener = onHomePDFListClick;
	}

	public void setOnHomeAboutClickListener(
			OnHomeAboutClickListener onHomeAboutClick) {
		mOnAboutClickListener = onHomeAboutClick;

	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent)
	{
		Rect rect = new Rect();
		getDrawingRect(rect);

		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) 
		{
			// While a press is being tracked, further DOWN events are ignored until UP or CANCEL
			// clears the state.
			if (mActiveButton != -1 || mIsSelectPDFList || mIsSelectAbout)
			{
				return true;
			}
			else
	
			{
				// Hit rectangles use the selected bitmaps' sizes and the same placement as onDraw.
				// An icon counts only when its listener is set; otherwise the touch falls through
				// to the button search.
				Bitmap pdfListIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.list_sel);
				if (pdfListIcon != null)
				{
					Rect pdfIconRect = new Rect(rect.left+OUTSPACEW,
							rect.bottom-OUTSPACEH+(OUTSPACEH-pdfListIcon.getHeight()) / 2,
				                    rect.left+OUTSPACEW+pdfListIcon.getWidth(),
							 rect.bottom-OUTSPACEH+(OUTSPACEH+pdfListIcon.getHeight()) / 2);
					if (pdfIconRect.contains((int) motionEvent.getX(),(int) motionEvent.getY()) && mOnPDFListClickListener!=null)
					{
						mIsSelectPDFList = true;
						return true;
					}
				}
	
				Bitmap aboutIcon = BitmapFactory
						.decodeResource(this.getResources(),
								R.drawable.about_sel);
				if (aboutIcon != null) 
				{
					Rect aboutIconRect = new Rect(rect.right-OUTSPACEW-aboutIcon.getWidth(),
							rect.bottom-OUTSPACEH+(OUTSPACEH-aboutIcon.getHeight()) / 2,
							rect.right-OUTSPACEW,
							rect.bottom-OUTSPACEH+(OUTSPACEH+aboutIcon.getHeight()) / 2);
					if (aboutIconRect.contains((int) motionEvent.getX(),(int) motionEvent.getY()) && mOnAboutClickListener!=null)
					{
						mIsSelectAbout = true;
						return true;
					}
				}
				
				// Stays -1 when no button contains the point, so that DOWN marks nothing;
				// overlapping rectangles would give the last match. With no buttons added, the
				// height division below fails by dividing by zero.
				int index = -1; 	
				Rect inRect = new Rect(rect.left+OUTSPACEW,rect.top+OUTSPACEH,rect.right-OUTSPACEW,rect.bottom-OUTSPACEH);
				int buttonH = (inRect.height()-(mButtonList.size()+1)*INSPACEW)/mButtonList.size();
				for (int i = 0; i<mButtonList.size(); i++)
				{
					Rect rectButton = new Rect(rect.left+OUTSPACEW+INSPACEW,
							rect.top+OUTSPACEH+(i+1)*INSPACEH+i*buttonH,
							rect.right-OUTSPACEW-INSPACEW,
							rect.top+OUTSPACEH+(i+1)*(INSPACEH+buttonH));
					if (rectButton.contains((int) motionEvent.getX(), (int) motionEvent.getY())) 
					{
						index = i;
					}
				}
	
				mActiveButton = index;
				// Returning true on DOWN keeps the rest of the gesture coming to this view.
				return true;
			}
		}

		else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
		{
			Bitmap pdfListIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.list_sel);
			Bitmap aboutIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.about_sel);

			Rect pdfIconRect = new Rect();
			Rect aboutIconRect = new Rect();

			// If a bitmap fails to decode, its rectangle stays empty and contains never matches,
			// so that icon cannot fire.
			if (pdfListIcon != null) 
			{
				pdfIconRect.left= rect.left+OUTSPACEW;
				pdfIconRect.top= rect.bottom - OUTSPACEH + (OUTSPACEH - pdfListIcon.getHeight()) / 2;
				pdfIconRect.right = rect.left+OUTSPACEW + pdfListIcon.getWidth();
				pdfIconRect.bottom = rect.bottom - OUTSPACEH + (OUTSPACEH + pdfListIcon.getHeight()) / 2;			
			}
			if (aboutIcon != null) 
			{
				aboutIconRect.left = rect.right - OUTSPACEW - aboutIcon.getWidth();
				aboutIconRect.top = rect.bottom - OUTSPACEH + (OUTSPACEH - aboutIcon.getHeight()) / 2;
				aboutIconRect.right = rect.right - OUTSPACEW;
				aboutIconRect.bottom = rect.bottom - OUTSPACEH + (OUTSPACEH + aboutIcon.getHeight()) / 2;
			}

			// A pressed button comes first and fires wherever the finger lifts. The about and list
			// icons fire only if UP lands inside the icon pressed on DOWN.
			if (mOnHomeButtonClickListener != null
					&& motionEvent.getAction() == MotionEvent.ACTION_UP
					&& mActiveButton > -1 && mActiveButton < mButtonList.size()) 
			{
				mOnHomeButtonClickListener.onHomeButtonClick(mButtonList.get(mActiveButton).getId());
			}
			else if(mIsSelectAbout&&mOnAboutClickListener!=null&&aboutIconRect.contains((int)motionEvent.getX(),(int)motionEvent.getY()))
			{
				mOnAboutClickListener.onHomeAboutClick();
			}
			else if(mIsSelectPDFList&&mOnPDFListClickListener!=null&&pdfIconRect.contains((int)motionEvent.getX(),(int)motionEvent.getY()))
			{
				mOnPDFListClickListener.onHomePDFListClick();
			}
			// Cleared on every UP, so the next DOWN is accepted.
			mActiveButton = -1;
			mIsSelectPDFList = false;
			mIsSelectAbout = false;
		}
		else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
		{
			// A cancelled gesture fires nothing and clears the press state as UP does.
			mActiveButton = -1;
			mIsSelectPDFList = false;
			mIsSelectAbout = false;
		}
		return true;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Stops the redraw loop so it no longer posts invalidates for a detached view.
		mThread.interrupt();
	}

	@Override
	public void run() 
	{
		while (!Thread.currentThread().isInterrupted())   
		{   
			try 
			{   
				Thread.sleep(100);   
			}
			catch (InterruptedException e)
			{   
				// Sets the flag again that sleep cleared when it threw, so the loop ends after one
				// last postInvalidate.
				Thread.currentThread().interrupt();   
			}   
			postInvalidate(); 
		}
		
	}
}
