/*
 * A focusable TextView with a transparent background and text size 30. It always draws a one-pixel
 * white frame and, while focused, a translucent orange overlay.
 */
package com.ralsadex.adsystem.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.TextView;

public class AdTextView extends TextView {
	
	private Paint mFocusablePaint = new Paint();// 点亮、灭灯颜色定义
	
	public AdTextView(Context context) {
		super(context);
		mFocusablePaint.setColor(0xFFFF9200);	
		// Must come after setColor, because the 0xFF alpha in that colour would otherwise make the
		// overlay opaque. An alpha of 100 out of 255 lets the text show through.
		mFocusablePaint.setAlpha(100);
		this.setTextSize(30);
		setBackgroundColor(Color.TRANSPARENT);	setFocusable(true);	    	
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint frameLinePaint = new Paint();//点亮白框颜色定义
		frameLinePaint.setColor(Color.WHITE);
		
	  	// The lines end at width-1 and height-1 so the frame sits on the last visible pixel column
	  	// and row.
	  	canvas.drawLine(0, 0, getWidth() - 1, 0, frameLinePaint);
	  	canvas.drawLine(0, 0, 0, getHeight() - 1, frameLinePaint);	
	  	canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1, frameLinePaint);
	  	canvas.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1, frameLinePaint);
	 	
	 	// Drawn after super.onDraw, so the overlay tints the text rather than sitting beneath it.
	 	if(hasFocus()){
	 		canvas.drawRect(0, 0, getWidth(), getHeight(), mFocusablePaint);//不规则广告背景颜色
	 	}	
	}

	public synchronized void showLinkedText(String adText) {
		setText(adText);
	}
}
