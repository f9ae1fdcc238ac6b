/*
 * Paints a button as a dark gradient under a translucent grey layer, with a centered icon in the
 * top two thirds and centered text beneath it. While pressed, it switches to the selected icon and
 * text color. onTouchEvent only flips the pressed flag and fires the listener on ACTION_UP. The
 * thread started in the constructor calls postInvalidate every 100 ms, and those timed redraws are
 * what show a press or any setter change.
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

public class HomeButtonView extends View implements Runnable
{
	public interface OnHomeBTNClickListener
	{
		void onHomeBTNClick(View v);
	}
		
	/**
	 * Set on ACTION_DOWN and cleared on UP or CANCEL; onDraw reads it to pick the icon and text
	 * color.
	 */
	private boolean mSelectButton;
	/**
	 * Drawable resource ids; 0 means no icon is drawn for that state.
	 */
	private int mSelectIconId;
	private int mUnselectIconId;
	private String mText;
	private int mTextSize = 20;
	private final int mSelTextColor = 0xFF999900;
	private final int mUnSelTextColor = 0xFFFFFFFF;
	private final int mSelBgColor = 0xFF9E9D8C;
	private final int mUnSelBgColor = 0x7F7E7E7E;
	private Paint mPaint; 
	private Thread mThread;
	
	private OnHomeBTNClickListener mOnHomeBTNClickListener;
	
	public HomeButtonView(Context context, AttributeSet attrs)
	{
		super(context ,attrs);
		
		mPaint=new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.YELLOW);
    	mPaint.setAntiAlias(true);
    	
    	// The loop ends only when this thread is interrupted, which happens when the view leaves
    	// its window.
    	mThread = new Thread(this);
    	mThread.start();
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		mThread.interrupt();
	}
	
	public void setShowIcon(int selectId, int unselectId)
	{
		mSelectIconId = selectId;
		mUnselectIconId = unselectId;
	}
	
	public void setText(String text)
	{
		mText = text; 
	}	
	
	public void setTextSize(int size)
	{
		mTextSize = size; 
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		Rect r = new Rect();
		// Takes the size of the part of the view visible on screen and places it at the origin, so
		// a view clipped by its parent lays out within that visible size.
		getGlobalVisibleRect(r);
		
		Rect rect = new Rect(0, 0, r.width(), r.height());
	
		Paint linearPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); 
		linearPaint.setShader(new LinearGradient(0, 0, 0, rect.height(), 
				0xFF3E3E3E, 0xFF292929, Shader.TileMode.CLAMP));
		canvas.drawRect(rect, linearPaint);
	
		// Painted over the gradient; its alpha of 0x7F lets about half of the gradient show
		// through.
		mPaint.setColor(mUnSelBgColor);
		
		canvas.drawRect(rect, mPaint);

		Bitmap icon = null;
		// The icon area is the top two thirds: in a 90 px tall view height is 60, so a 40 px icon
		// starts at y 10 and the text baseline sits at 60 plus mTextSize.
		int height = rect.height()*2/3;
		if(mSelectButton&&mSelectIconId!=0)
		{
			icon = BitmapFactory.decodeResource(this.getResources(), mSelectIconId);
			float iStartX=(rect.width()-icon.getWidth())/2;
			float iStartY=(height-icon.getHeight())/2;
			canvas.drawBitmap(icon, iStartX, iStartY, null);
		}
		else if(mUnselectIconId!=0)
		{
			// A pressed button with no select icon set also reaches this branch and shows its
			// unselected icon.
			icon = BitmapFactory.decodeResource(this.getResources(), mUnselectIconId);
			float iStartX=(rect.width()-icon.getWidth())/2;
			float iStartY=(height-icon.getHeight())/2;
			canvas.drawBitmap(icon, iStartX, iStartY, null);
		}
		
		if(mSelectButton)
			mPaint.setColor(mSelTextColor);
		else
			mPaint.setColor(mUnSelTextColor);
		// Null or empty text ends drawing here, after the icon.
		if(mText==null||mText.length()==0)return;
		mPaint.setTextSize(mTextSize);
		// Sums the per-character widths to get the text width used for horizontal centering.
		float width=0;
		float[] charWidths=new float[mText.length()];
		mPaint.getTextWidths(mText, charWidths);
		for(int i=0;i<mText.length();i++)
		{
			width+=charWidths[i];
		}
		float nStartY=height+mTextSize;
		float nStartX=(rect.width()-width)/2;
		canvas.drawText(mText, nStartX, nStartY, mPaint);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		final int action = event.getAction();
		switch (action) 
		{	
		case MotionEvent.ACTION_DOWN:
		{
			mSelectButton = true;
		}
		break;
		
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
		{
			mSelectButton = false;
		}
		break;	
		}
		
		// Fires on every ACTION_UP this view receives, wherever the finger lifts; CANCEL clears
		// the press without firing.
		if(mOnHomeBTNClickListener!=null)
		{
			if(event.getAction()==MotionEvent.ACTION_UP)
			{
				mOnHomeBTNClickListener.onHomeBTNClick(this);
			}
		}

		// Returning true keeps the rest of the gesture coming to this view after DOWN.
		return true;
	}
	
	public void setOnHomeBTNClickListener(OnHomeBTNClickListener onHomeBTNClickListener)
	{
		mOnHomeBTNClickListener = onHomeBTNClickListener;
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
				// sleep clears the interrupted flag when it throws, so setting it again is what
				// ends the loop, after one last postInvalidate.
				Thread.currentThread().interrupt();   
			}   
			postInvalidate();   
		}
		
	}
}
