/*
 * Draws a rating of 0 to 5 as a row of five bitmaps, vertically centred: bright stars from
 * ZhaonimeiApp.mApp.mStar first, gray mStarGray for the rest.
 */
package com.telrilin.zhaonimeigonglue.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.telrilin.zhaonimeigonglue.ZhaonimeiApp;

public class RatingView extends View {
	//分数
	int mRating = 0;
	Context mContext;
	Paint mPaint;
	int mWidth;
	int mHeight;
	
	public RatingView(Context context){
		this(context, null);
	}
	
	public RatingView(Context context, AttributeSet attrs){
		super(context, attrs);
		mContext = context;
		mPaint = new Paint();
		// Each slot is the star width plus 2 px; the star bitmaps must be loaded before any
		// RatingView is built.
		mWidth = ZhaonimeiApp.mApp.mStar.getWidth() + 2;
		mHeight = ZhaonimeiApp.mApp.mStar.getHeight();
	}
	
	/**
	 * Example: 7 clamps to 5 and -3 to 0. It does not invalidate; the adapter sets it while
	 * binding a row, before drawing.
	 */
	public void setRating(int rating){
		mRating = rating;
		if(mRating > 5){
			mRating = 5;
		} else if(mRating < 0){
			mRating = 0;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int i = 0;
		int top = (getHeight() - mHeight) / 2;
		//画亮的星，其余画灰色的
		for(i = 0; i < mRating; i++){
			canvas.drawBitmap(ZhaonimeiApp.mApp.mStar, mWidth * i, top, mPaint);
		}
		// The gray stars continue at slot i = mRating, so rating 3 draws bright at 0 to 2 and gray
		// at 3 and 4, always five in all.
		for(int j = 0; j < 5-mRating; j++){
			canvas.drawBitmap(ZhaonimeiApp.mApp.mStarGray, mWidth * (i+j), top, mPaint);
		}
	}

}
