/*
 * Wraps an AdManager so an application can request an ad, show its view and react to clicks. The
 * constructor builds the manager from an AdConfigure, initialises AdUtil with the package name and
 * screen size, and registers an internal AdListener; loadAd then starts the request. When the
 * manager reports a result, that listener copies the ad information, tracks the index of the
 * content now shown and forwards success or failure to the caller's AdViewLoadListener.
 * viewIsClicked runs the click action of the current content, or the default click event when no
 * ad has arrived. After destroy the manager is gone, so loadAd and getInnerView must not be called
 * again.
 */
package com.ralsadex.adsystem;

import android.content.Intent;
import android.view.View;

import com.ralsadex.adsystem.click.ClickEvent;
import com.ralsadex.adsystem.click.DefaultClickEvent;
import com.ralsadex.adsystem.core.AdManager;
import com.ralsadex.adsystem.core.AdUtil;
import com.ralsadex.adsystem.database.SelfLog;
import com.ralsadex.adsystem.info.AdsContent;
import com.ralsadex.adsystem.info.AdsInformation;

/*!
 * This is AdView class
 * 
 *
 */
public class AdView {
	/*!
	 * Content wraper, contains MediaID and Link
	 * 
	 *
	 */
	public static class AdContent {
		/*!
		 * MaterialID of picture
		 */
		public String mAdMaterialId;
		/*!
		 * Linker which notice AdClient what to do after clicked
		 */
		public String mAdLdp;

		/**
		 * Values are kept as given; onReceiveAd and onRefreshAd always build a new instance
		 * instead of changing an old one, so a reference from getAdContent keeps describing the ad
		 * that was current when it was taken.
		 */
		public AdContent(String adMaterialId, String adLdp) {
			this.mAdMaterialId = adMaterialId;
			this.mAdLdp = adLdp;

		}

	}

	/*!
	 * listener for ReadCompleted
	 * 
	 *
	 */
	public interface AdViewLoadListener {
		/*!
		 * ReadCompleted Notice
		 */
		public void loadCompleted(AdView ad);

		/*!
		 * ReadError Notice
		 */
		public void loadError(AdView ad);

	}

	private static final String TAG = "AdView";
	private AdManager mAdManager;
	/**
	 * Position in the ad content list of the ad now shown; starts at 0, is replaced only by
	 * onRefreshAd, and viewIsClicked reads the click action at this position.
	 */
	private int mIndex = 0;
	private AdViewLoadListener mAdViewLoadListener;
	/**
	 * Null until onReceiveAd runs; while it is null a click falls back to the default click event.
	 */
	private AdsInformation mAdsInformation;

	private AdConfigure mAdConfigure;
	public ClickEvent mClickEvent;
	/**
	 * -1 means no default picture was set, and getDefaultAd reports it unchanged.
	 */
	private int mDefaultPicId = -1;
	private DefaultClickEvent mDefaultClickEvent;

	/**
	 * Construct AdView with AdConfigure
	 * 
	 * @param adConfigure
	 */
	public AdView(AdConfigure adConfigure) {
		this.mAdConfigure = adConfigure;
		this.mAdManager = new AdManager(adConfigure);
		AdUtil.InitAd(this.mAdConfigure.getPackageName(),
				this.mAdConfigure.getScreenWidth(),this.mAdConfigure.getScreenHeight());
		// When the manager has no context the listener below is never registered, so load results
		// never reach the AdViewLoadListener.
		if (this.mAdManager == null || this.mAdManager.getContext() == null) {
			SelfLog.show(TAG, "mAdManager.getContext() was null.");
			return;

		}

		this.mAdManager.setAdListener(mAdListener);

	}

	/**
	 * Request the ad.
	 */
	public void loadAd() {

		this.mAdManager.sendRequest();
	}

	/**
	 * get Inner View of AdView, need this View in AppLication
	 * 
	 * @return Inner View, like : ImageView
	 */
	public View getInnerView() {

		return this.mAdManager.getInnerView();
	}

	/**
	 * run linker after User clicked this AdView
	 */
	public void viewIsClicked() {
		SelfLog.show(TAG, "viewIsClicked() in  ~~~~~~~~~~~~~~~~~~");
		// The click runs only if the content's landing page is non-empty and yields a click event,
		// and then only when the content finished downloading or its ad type is "T"; otherwise the
		// click does nothing.
		if (this.mAdsInformation != null) {
			if (this.mAdsInformation.getAdsContentList().get(mIndex)
					.getLdp() != null
					&& !this.mAdsInformation.getAdsContentList().get(mIndex)
							.getLdp().equals("")
					&& this.mAdsInformation.getAdsContentList().get(mIndex)
							.getClickEvent(mAdConfigure.getContext()) != null) {
				if (this.mAdsInformation.getAdsContentList().get(mIndex)
						.isDownloadSuccess()
						|| "T".equals(this.mAdsInformation.getAdsContentList()
								.get(mIndex).getAdType())) {
					this.mAdsInformation.getAdsContentList().get(mIndex)
							.getClickEvent(mAdConfigure.getContext()).run();
				}
			}
		} else if (this.mDefaultClickEvent != null) {
			this.mDefaultClickEvent.run();
		}
	}

	/**
	 * destroy AdManager
	 */
	public void destroy() {
		SelfLog.show(TAG, "destroy  ~~~~~~~~~~~~~~~~~~");
		if (this.mAdManager != null) {

			this.mAdManager.destroyAdManager();
			// Clearing the field makes the callbacks in mAdListener ignore late results and makes
			// a second destroy do nothing.
			this.mAdManager = null;
		}
	}

	/**
	 * Set Default AD picture id and the click event for it.
	 * 
	 * @param picid
	 *            : default AD Id (int)
	 * @param d
	 *            : default click , mean what to do after default AD was
	 *            clicked.
	 */
	public void setDefaultAd(int picid, DefaultClickEvent d) {
		this.mDefaultPicId = picid;
		this.mDefaultClickEvent = d;
	}

	/**
	 * Get Default AD picture id.
	 * 
	 * @return default AD Id (int), -1 if not set
	 */
	public int getDefaultAd() {

		return this.mDefaultPicId;
	}

	/**
	 * set AdViewLoadListener,to listen the loading state.
	 * 
	 * @param adListener
	 */
	public void setAdViewLoadListener(AdViewLoadListener adListener) {

		this.mAdViewLoadListener = adListener;
	}

	/*
	 * Receives the AdManager callbacks and keeps the current ad content.
	 */
	private AdListener mAdListener = new AdListener() {

		public void onReceiveAd() {

			if (mAdManager != null) {
				mAdsInformation = mAdManager.getAdInformation();
				SelfLog.show(
						TAG,
						"onReceiveAd  ~~~~~~~~~~~~~~~~~~"
								+ mAdsInformation.getAdsContentList().size());
				// The AdContent snapshot is taken here only for a single-content list; with
				// several contents it is set when the manager reports the shown index through
				// onRefreshAd.
				if (mAdsInformation.getAdsContentList().size() == 1) {
					mAdContent = new AdContent(mAdsInformation
							.getAdsContentList().get(0).getAdMaterialId(),
							mAdsInformation.getAdsContentList().get(0).getLdp());
				}
				if (mAdViewLoadListener != null) {
					mAdViewLoadListener.loadCompleted(AdView.this);
				}
			}
		}

		public void onRefreshAd(int index) {
			SelfLog.show(TAG, "onReFreshAd  ~~~~~~~~~~~~~~~~~~");
			if (mAdManager != null) {
				// Storing the manager's index makes the next click run the action of the content
				// now displayed.
				mIndex = index;
				mAdContent = new AdContent(mAdsInformation.getAdsContentList()
						.get(mIndex).getAdMaterialId(), mAdsInformation
						.getAdsContentList().get(mIndex).getLdp());
			}

		}

		public void onFailedToReceiveAd() {
			SelfLog.show(TAG, "onFailedToReceiveAd  ~~~~~~~~~~~~~~~~~~");

			if (mAdViewLoadListener != null) {
				mAdViewLoadListener.loadError(AdView.this);
			}

		}

		public void onActivityStart(Intent i) {

		}
	};

	/**
	 * Null until an ad is received or refreshed.
	 */
	AdContent mAdContent = null;

	public AdContent getAdContent() {

		return this.mAdContent;
	}
}
