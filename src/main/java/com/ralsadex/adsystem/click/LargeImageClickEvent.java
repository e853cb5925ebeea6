/*
 * Click action that shows a picture named by the landing-page JSON, either in a dialog inside this
 * app or through a separate picture viewer. The "viewtype" field chooses the path: "0" downloads
 * and decodes the picture in the background behind a cancellable wait label, then shows it scaled
 * to the screen; "1" or empty downloads it to the ad's file name and asks AdUtil for a viewer
 * intent. The isShowPictureDialog flag is shared between the dismiss listener and the decode task,
 * so dismissing the wait label stops the picture from being decoded or shown. Both click logs are
 * uploaded for every type.
 */
package com.ralsadex.adsystem.click;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.tclwidget.TCLDLabel;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralsadex.adsystem.AdConfigure;
import com.ralsadex.adsystem.core.AdUtil;
import com.ralsadex.adsystem.core.AdsUploadClickLog;
import com.ralsadex.adsystem.database.SelfLog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * picture Viewer Click
 * 
 *
 */
public class LargeImageClickEvent extends ClickEvent {

	private static final String TAG = "LargeImageClickEvent";

	private String mPicUrl;
	private String mPicPath;
	private String mViewType;
	/**
	 * Set true before each wait label is shown and false when it is dismissed; PictureDecoder
	 * reads it in both its background and its main thread steps.
	 */
	private boolean isShowPictureDialog = true;

	protected LargeImageClickEvent(String ldp, String path) {
		super(ldp);
		mPicPath = path;
		parseJson();
	}

	@Override
	protected boolean parseJson() {

		try {
			JSONObject jsonObj = new JSONObject(mLdp);

			// A missing "url" or "viewtype" key makes parseJson return false; with mViewType null,
			// run shows nothing but still uploads the click logs.
			mPicUrl = jsonObj.getString("url");
			mViewType = jsonObj.getString("viewtype");

			SelfLog.show(TAG,
					"~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
			SelfLog.show(TAG, "pic_url " + mPicUrl);
			SelfLog.show(TAG, "ViewType " + mViewType);
			SelfLog.show(TAG,
					"~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");

			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void run() {

		if ("0".equals(mViewType)) { // 调用系统图片显示

			try {
				TCLProgressDialog mWaitDialog = new TCLProgressDialog(mContext);

				// Reset before showing, so an earlier dismissal does not cancel this new request.
				isShowPictureDialog = true;
				mWaitDialog.show();
				// Must follow show, because the wrapper creates its label only inside show and
				// ignores a listener set before that.
				mWaitDialog.setOnDismissListener(mDismissListener);// 监听取消时，将标志设为false
				new PictureDecoder(mWaitDialog).execute(mPicUrl.trim());
			} catch (Exception e) {
				// Any failure while starting the dialog or task returns here, before the click
				// logs are uploaded.
				return;
			}

		} else if ("1".equals(mViewType) || "".equals(mViewType)) { // 调用apk图片显示

			// Unlike the "0" path, no wait label is shown and the picture is saved under the ad's
			// own file name mPicPath.
			String[] params = { mPicUrl.trim(), mPicPath };

			new PictureDownloader().execute(params);

		}

		new AdsUploadClickLog.Builder(mContext,
				mClickm, mPackageName).build();
		new AdsUploadClickLog.Builder(mContext,
				mClicktpm, mPackageName).build();

	}

	DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			isShowPictureDialog = false;
		}
	};

	@Override
	public String getActivityName() {

		// Only viewtype "1" names the picture viewer activity; every other type returns null.
		if ("1".equals(mViewType)) {
			
			return AdConfigure.ACTIVITY_NAME_PICTUREVIEWER;
		}
		return null;
	}

	private class PictureDecoder extends AsyncTask<String, Void, Void> {

		private Bitmap bitmap;
		private boolean isDone;
		private String filepath;

		private TCLProgressDialog mAdWaitDialog;

		public PictureDecoder(TCLProgressDialog dialog) {

			mAdWaitDialog = dialog;
		}

		@Override
		public Void doInBackground(String... params) {

			// Every decode reuses one fixed file in the app's files directory, deleting the
			// previous picture first.
			filepath = mContext.getFilesDir().getAbsolutePath()
					+ "/click_open.jpg";

			File file = new File(filepath);
			if (file.exists()) {

				file.delete();
			}

			SelfLog.show(TAG, filepath + " PictureDecoder ~~~~~~~ " + params[0]);
			isDone = AdUtil.downLoadPicture(params[0], filepath, mContext);
			if (isDone) {

				// Skips decoding once the wait label was dismissed, so no bitmap is built for a
				// picture that will not be shown.
				if (isShowPictureDialog) {

					bitmap = BitmapFactory.decodeFile(filepath);
				}
			}
			return null;
			
		}

		@Override
		public void onPostExecute(Void result) {

			if (isDone) {

				if (bitmap != null) {
					if (isShowPictureDialog) {
						// mContext must be an Activity here; its display gives the screen size in
						// pixels that bounds the picture dialog.
						DisplayMetrics dm = new DisplayMetrics();
						((Activity) mContext).getWindowManager()
								.getDefaultDisplay().getMetrics(dm);
						int width = dm.widthPixels;
						int height = dm.heightPixels;

						AdPictureDialog aPicture = new AdPictureDialog(mContext, 
								width, height, bitmap);

						aPicture.show();
					}
				}
			}
			// The label is dismissed in every case, which also fires the dismiss listener and sets
			// isShowPictureDialog to false.
			if (mAdWaitDialog != null) {
				mAdWaitDialog.dismiss();
			}
		}
	}

	class TCLProgressDialog {
		private static final String TAG = "TCLProgressDialog";

		private TCLDLabel mpDialog;

		private Context mContext;

		public TCLProgressDialog(Context context) {
			this.mContext = context;
		}

		public void show() {
			// The label is created here and not in the constructor, so setOnDismissListener and
			// dismiss do nothing before show.
			mpDialog = TCLDLabel.makeTCLDLabel(mContext);

			mpDialog.setCancelable(true);
			// A bad window token or state error is only logged, leaving the label created but not
			// shown.
			try {
				mpDialog.show();
			} catch (WindowManager.BadTokenException e) {
				Log.e(TAG, "" + e);
			} catch (IllegalStateException e) {
				Log.e(TAG, "" + e);
			}
		}

		public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
			if (mpDialog != null) {
				mpDialog.setOnDismissListener(dismissListener);
			}
		}

		public void dismiss() {
			if (mpDialog != null) {
				mpDialog.dismiss();
			}
		}
	}

	class AdPictureDialog extends Dialog {
		private Context mContext;
		private ImageView mImageView;
		private FrameLayout mFrameLayout;
		private Bitmap mBitmap;

		@SuppressWarnings("deprecation")
		public AdPictureDialog(Context _context, int width, int height,
				Bitmap bitmap) {
			super(_context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			this.mContext = _context;
			this.mBitmap = bitmap;

			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			float zoomScale = 1.0f;

			// Shrink the picture to fit the screen, keeping its aspect ratio
			if (bitmapWidth > width || bitmapHeight > height) {

				// The smaller of the two ratios is used so both sides fit, e.g. a 2000x500 bitmap
				// on a 1000x1000 screen gives ratios 0.5 and 2.0, so it is scaled by 0.5 to
				// 1000x250; equal ratios take the width branch.
				int ratioOrder = Float.compare((float) width / bitmapWidth,
						(float) height / bitmapHeight);

				if (ratioOrder >= 0) {

					zoomScale = (float) width / bitmapWidth;
				}
				if (ratioOrder < 0) {

					zoomScale = (float) height / bitmapHeight;
				}
			}

			mFrameLayout = new FrameLayout(mContext);
			this.setContentView(mFrameLayout);

			// The frame gets the scaled size while the image view fills it and FIT_CENTER keeps
			// the aspect ratio.
			FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(
					(int) (bitmapWidth * zoomScale), (int) (bitmapHeight * zoomScale));

			mFrameLayout.setLayoutParams(l);

			FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

			imageParams.gravity = Gravity.CENTER;

			mImageView = new ImageView(mContext);
			mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mImageView.setImageBitmap(this.mBitmap);
			mFrameLayout.addView(mImageView, imageParams);

		}
	}

	private class PictureDownloader extends AsyncTask<String, Void, Void> {

		private boolean isDone;
		private String filepath;

		@Override
		public Void doInBackground(String... params) {
			SelfLog.show(TAG, "PictureDownloader run  ~~~~~~~~~~~~~~~~~~");
			// params[1] is the ad's file name; downLoadPicture receives it as given, and the files
			// directory is prepended to it only for the viewer intent.
			filepath = params[1];
			isDone = AdUtil.downLoadPicture(params[0], params[1], mContext);

			return null;
		}

		@Override
		public void onPostExecute(Void result) {

			SelfLog.show(TAG, "PictureDownloader isDone =======" + isDone);
			if (isDone) {
				filepath = mContext.getFilesDir().getAbsolutePath() + "/"
						+ filepath;
				Intent intent = AdUtil.startPicViewer(filepath, mContext);
				// When the download fails, no viewer intent is built and the listener is not
				// called.
				if (mAppAdListener != null && intent != null) {

					mAppAdListener.onActivityStart(intent);
				}
			}
		}
	}
}
