/*
 * Draws a row of page dots centred in the view, where the dot at the current page index uses the
 * selected bitmap and every other dot uses the unselected one. The two setters only store a count
 * or an index and call invalidate(), so both values are read together on the next onDraw. That
 * pass decodes both bitmaps, lays the dots out from the selected dot's size and recycles both
 * bitmaps when it is done.
 */
package com.zaltero.android.shot2pdf.pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.zaltero.android.shot2pdf.R;

/**
 * A row of dots, centred in the view: one per page, the current page drawn with dot_selected and
 * the others with dot_unselected.
 */
public class PageIndicatorView extends View
{
	/**
	 * Gap in pixels between neighbouring dots, added once for each of the mTotalPage - 1 gaps.
	 */
	private static final int DOTSPACE = 10;
	private int mTotalPage = 0;
	private int mCurrentPage = 0;

	public PageIndicatorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setTotalPage(int totalPage)
	{
		mTotalPage = totalPage;
		invalidate();
	}

	public void setCurrentPage(int currentPage)
	{
		mCurrentPage = currentPage;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		Bitmap selIcon = BitmapFactory.decodeResource(getResources(), R.drawable.dot_selected);
		Bitmap unselIcon = BitmapFactory.decodeResource(getResources(), R.drawable.dot_unselected);
		int dotW = selIcon.getWidth();
		// Centres the whole row. For example, with a 480 px view, 5 pages and 12 px dots: (480 -
		// 60 - 40) / 2 = 190. With zero pages the loop draws nothing.
		int startX = (getWidth() - mTotalPage * dotW - (mTotalPage - 1) * DOTSPACE) / 2;
		int startY = (getHeight() - selIcon.getHeight()) / 2;
		for (int i = 0; i < mTotalPage; i++)
		{
			// Each dot is placed dotW + DOTSPACE further right. An mCurrentPage outside
			// 0..mTotalPage-1 leaves every dot unselected.
			canvas.drawBitmap(i == mCurrentPage ? selIcon : unselIcon, startX + i * (dotW + DOTSPACE), startY, null);
		}
		// Both bitmaps are decoded again on every draw, so they are recycled here once nothing
		// refers to them.
		selIcon.recycle();
		unselIcon.recycle();
	}
}
