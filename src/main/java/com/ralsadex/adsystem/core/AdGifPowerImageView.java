/*
 * Image view for ad creatives that loads a file path and plays it as a looping Movie when it
 * decodes as one. Otherwise it shows a still bitmap from AdUtil.getNewImage. onDraw redraws the
 * movie frame by frame using mMovieStart as the loop's time base. The view always measures to the
 * fixed width and height given in the constructor.
 */
package com.ralsadex.adsystem.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ralsadex.adsystem.database.SelfLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AdGifPowerImageView extends ImageView implements
		View.OnClickListener {

	private Movie mMovie;
	private long mMovieStart;
	private Bitmap mBitmap;
	private int mImageWidth, mImageHeight;
	private static final String TAG = "AdGifPowerImageView";

	public AdGifPowerImageView(Context context) {
		super(context);
	}

	/**
	 * Only this constructor sets the size. With the others, both fields stay 0 and onMeasure
	 * reports a 0x0 view.
	 */
	public AdGifPowerImageView(Context context, int mImageWidth, int mImageHeight) {
		super(context);
		this.mImageWidth = mImageWidth;
		this.mImageHeight = mImageHeight;
	}

	public synchronized void setImageResource(String pathName) {
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(new File(pathName)), 16 * 1024);
			// The mark keeps the first 16 KB buffered, so the decoder can rewind while it probes
			// the header.
			is.mark(16 * 1024);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		SelfLog.show(TAG, "pathName ==== " + pathName + "    is ==== " + is);
		if (is != null) {
			mMovie = Movie.decodeStream(is);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			SelfLog.show(TAG, "mMovie ==== " + mMovie);
			if (mMovie != null) {
				SelfLog.show(TAG, "setImageResource if in mMovie ==== "
						+ mMovie);
			} else {
				// Not a decodable movie: fall back to a still image
				mBitmap = AdUtil.getNewImage(pathName);
				SelfLog.show(TAG, "setImageResource else in mBitmap==== " + mBitmap);
				if (mBitmap != null) {
					setImageBitmap(mBitmap);
				}
			}
		} else {
			// The file could not be opened as a stream, but the same path is still passed to the
			// bitmap loader.
			mBitmap = AdUtil.getNewImage(pathName);
			SelfLog.show(TAG, "setImageResource else mBitmap==== " + mBitmap);
			if (mBitmap != null) {
				setImageBitmap(mBitmap);
			}
		}
	}

	public AdGifPowerImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdGifPowerImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		SelfLog.show(TAG, "onDraw in mMovie==== " + mMovie);
		if (mMovie == null) {
			super.onDraw(canvas);
		} else {
			SelfLog.show(TAG, "onDraw else in ==== ");
			playMovie(canvas);
			// Invalidating after every movie frame schedules the next onDraw, which keeps the
			// animation running while mMovie is set.
			invalidate();
		}
	}
	
	public void onClick(View v) {
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The parent's measure specs are overridden by the fixed constructor size.
		setMeasuredDimension(mImageWidth, mImageHeight);
	}
	
	private boolean playMovie(Canvas canvas) {
		long now = SystemClock.uptimeMillis();
		SelfLog.show(TAG, "playMovie in now==== " + now);
		// A zero value means the loop has not started or was just reset, so the current time
		// becomes the start.
		if (mMovieStart == 0) { // first time
			mMovieStart = now;
		}

		int dur = mMovie.duration();
		if (dur == 0) {
			// A zero duration is treated as 1000 ms, which keeps the modulo below from dividing by
			// zero.
			dur = 1000;
		}

		// For example, with a start of 5000, a now of 5300 and a duration of 1000, relTime is 300.
		int relTime = (int) ((now - mMovieStart) % dur);
		SelfLog.show(TAG, "playMovie in relTime==== " + relTime);
		mMovie.setTime(relTime);
		mMovie.draw(canvas, 0, 0);
		// Once a full duration has elapsed, for example at now 6100 with relTime 100, the start is
		// cleared so the next frame restarts from 0. onDraw ignores the returned flag.
		if ((now - mMovieStart) >= dur) {
			mMovieStart = 0;
			return true;
		}
		return false;
	}
}
