/*
 * Manages one ad slot from material download through exposure reporting and clicks. The object
 * keeps the AdConfigure, a local AdInforDatabase, and the AdsInformation passed to
 * setAdsInformation. loadAd starts an AdMaterialObtainTask with this object. downLoad queues one
 * download runnable for each non-text material, followed by a WaittingTask, on a single-thread
 * executor. The WaittingTask rebuilds the content list, stores boot-ad PVM and PVTM urls, and
 * calls the listener. uploadPVLog sends exposure logs and records the shown index in mIndex, and
 * performClick later reads that index.
 */
package com.ralsadex.adsystem;

import android.os.SystemClock;
import android.util.Log;

import com.ralsadex.adsystem.click.DefaultClickEvent;
import com.ralsadex.adsystem.core.AdMaterialObtainTask;
import com.ralsadex.adsystem.core.AdUtil;
import com.ralsadex.adsystem.core.AdsUploadPVLog;
import com.ralsadex.adsystem.database.AdInforDatabase;
import com.ralsadex.adsystem.database.SelfLog;
import com.ralsadex.adsystem.info.AdSpotPvtpm;
import com.ralsadex.adsystem.info.AdsContent;
import com.ralsadex.adsystem.info.AdsInformation;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdObject {
	private static final String TAG = "AdObject";
	private AdMaterialObtainTask mAdTask;
	private AdConfigure mAdConfigure;
	private ArrayList<AdsContent> mAdsContents;
	/**
	 * The PVM and PVTM url lists are replaced by database lookups inside uploadPVLog, so these
	 * starting empty lists serve only as defaults.
	 */
	private ArrayList<String> mAdSpotPvmList = new ArrayList<String>();
	private ArrayList<String> mAdSpotPvtpmList = new ArrayList<String>();
	private AdInforDatabase mAdInforDatabase;
	private AdLoadListener mAdLoadListener;
	private DefaultClickEvent mDefaultClickEvent;
	private int adShowTimes = 0;
	/**
	 * This is the index of the content most recently reported on the non-boot path of uploadPVLog.
	 * okClick runs the click event of that content.
	 */
	private int mIndex;
	private AdsInformation mAdsInfo;
	/**
	 * Holds copies of the materials that passed their check, rebuilt from scratch each time a
	 * WaittingTask runs.
	 */
	private ArrayList<AdsContent> mAdContentList;
	private CountDownLatch mCountDownLatch;
	/**
	 * Set from outside through setLoadOK and reset to false by WaittingTask when loading fails.
	 * performClick uses it to choose between the ad's own click event and the default one.
	 */
	private boolean isLoadAdOK;

	public interface AdLoadListener {
		public void loadCompleted(AdObject adObject);

		public void loadError();
	}

	/**
	 * Passes the package name and screen size from the configure to AdUtil.InitAd. The configure
	 * therefore needs a context, which its constructors already require.
	 */
	public AdObject(AdConfigure configure) {
		mAdConfigure = configure;
		mAdInforDatabase = new AdInforDatabase(mAdConfigure.getContext());
		AdUtil.InitAd(mAdConfigure.getPackageName(),
				mAdConfigure.getScreenWidth(), mAdConfigure.getScreenHeight());
		
	}
	public final AdConfigure adConfigure() {
        return this.mAdConfigure;
    }

	public void loadAd() {
		Log.v(TAG, "开始获取物料" + SystemClock.currentThreadTimeMillis());
		mAdTask = new AdMaterialObtainTask(AdObject.this);
		mAdTask.execute();
		Log.v(TAG, "结束获取物料" + SystemClock.currentThreadTimeMillis());
	}

	public void setListener(AdLoadListener adLoadListener) {
		mAdLoadListener = adLoadListener;
	}

	public AdLoadListener getListener() {
		return mAdLoadListener;
	}

	public void setDefaultClickEvent(DefaultClickEvent clickEvent) {
		mDefaultClickEvent = clickEvent;
	}

	/**
	 * This getter and the three after it dereference mAdsInfo, so setAdsInformation must have been
	 * called first.
	 */
	public int getAdsRequestInterval() {
		return mAdsInfo.getAdsShowInterval();
	}

	public int getAdsLocation() {
		return mAdsInfo.getAdLocation();
	};

	public int getAdsLeft() {
		return mAdsInfo.getAdLeft();
	}

	public int getAdsTop() {
		return mAdsInfo.getAdTop();
	}

	public ArrayList<AdsContent> getAdContentList() {
		return mAdContentList;
	}

	public AdsInformation getAdsInformation() {
		return mAdsInfo;
	}

	/**
	 * Synchronized on this object, like uploadPVLog, so the info cannot be replaced while an
	 * exposure report reads it.
	 */
	public final synchronized void setAdsInformation(
			AdsInformation adsInformation) {
		mAdsInfo = adsInformation;
	}

	public void setLoadOK(boolean isOK) {
		isLoadAdOK = isOK;
	}

	// 在显示出来日志上报
	public synchronized void uploadPVLog(int i) {
		// Reads the stored boot exposure count before branching, but only the boot branch uses it.
		adShowTimes = mAdInforDatabase.getAdExposureTimes(AdConfigure.BOOT_ADTYPE);
		// 如果是开机广告
		if (AdConfigure.BOOT_ADTYPE.equals(mAdConfigure.getAdType())) {
			mAdSpotPvmList = mAdInforDatabase
					.getAdSpotInfoList(AdConfigure.BOOT_ADTYPE);
			if (AdUtil.isNetworkAvailable(mAdConfigure.getContext())) {
				SelfLog.show(TAG, "mAdSpotPvmList if ~~~~~~~ "
						+ mAdSpotPvmList.size() + "   " + adShowTimes);
				if (mAdSpotPvmList == null) {
					return;
				}
				// Example: if 2 shows were stored while offline, this show brings the count to 3.
				// Each url upload reports 3, and then 0 is saved.
				adShowTimes++; // 网络可用，本次显示计入次数后一并上报
				for (int m = 0; m < mAdSpotPvmList.size(); m++) { // 逐个上传保存的PVM url
					String adPvm = mAdSpotPvmList.get(m);
					SelfLog.show(TAG, "adPvm  ~~~~~~~ " + adPvm);
					if (adPvm != null && !adPvm.equals("")) {
						// The true flag marks the main PVM upload. The PVTM uploads below for the
						// same url pass false.
						new AdsUploadPVLog(mAdConfigure.getContext(), adPvm,
								AdUtil.getAppID(), adShowTimes, true).start();
						// 解析AdSpotPvtpmList
						mAdSpotPvtpmList = mAdInforDatabase
								.getAdSpotPvtpmInfoList(adPvm);
						SelfLog.show(TAG, "mAdSpotPvtpmList  ~~~~~~~ "
								+ mAdSpotPvtpmList.size());
						for (int n = 0; n < mAdSpotPvtpmList.size(); n++) {
							String adPvtpm = mAdSpotPvtpmList.get(n);
							SelfLog.show(TAG, "adPvtpm  ~~~~~~~ " + adPvtpm);
							if (adPvtpm != null && !adPvtpm.equals("")) {
								new AdsUploadPVLog(mAdConfigure.getContext(),
										adPvtpm, AdUtil.getAppID(), adShowTimes,
										false).start();
							}
						}
					}
				}
				adShowTimes = 0; // 执行完清零
			} else {
				SelfLog.show(TAG, "mAdSpotPvmList else ~~~~~~ "
						+ mAdSpotPvmList.size() + "   " + adShowTimes);
				if (mAdSpotPvmList != null) {
					// With no network, the count is only accumulated and saved. It is sent on the
					// next show that finds the network available.
					adShowTimes++; // 虽然显示了，表示开机成功一次，次数加一
				} else {
					adShowTimes = 0;
				}
			}
			SelfLog.show(TAG, "adShowTimes ~~~~~~~~~ " + adShowTimes);
			mAdInforDatabase.addAdExposure(AdConfigure.BOOT_ADTYPE, adShowTimes); // 保存次数
		} else {
			// i must be a valid index into mAdsInfo's content list, and mAdsInfo must be set
			// before this branch runs. The non-boot path always reports a count of 1.
			mIndex = i;
			SelfLog.show(TAG, "uploadPVLog(int i)*************************" + mIndex);
			//先解析主的PVM,再解析PVTM
			if (mAdsInfo.getAdsContentList().get(mIndex).getAdPvm() != null) {
				new AdsUploadPVLog(mAdConfigure.getContext(), mAdsInfo
						.getAdsContentList().get(mIndex).getAdPvm(), AdUtil
						.getAppID(), 1, true).start();
				for (int j = 0; j < mAdsInfo.getAdsContentList().get(mIndex)
						.getAdPvtpmList().size(); j++) {
					if(mAdsInfo.getAdsContentList().get(mIndex)
							.getAdPvtpmList().get(j).getAdPvtpm() != null){
						new AdsUploadPVLog(mAdConfigure.getContext(), mAdsInfo
								.getAdsContentList().get(mIndex)
								.getAdPvtpmList().get(j).getAdPvtpm(), AdUtil
								.getAppID(), 1, false).start();
					}
				}
			}
		}
	}

	public void performClick() {
		SelfLog.show(TAG, "performClick ~~~~~~~~ " + isLoadAdOK);
		// okClick only runs when a load succeeded. Otherwise the fallback DefaultClickEvent, if
		// one was registered, runs instead.
		if (isLoadAdOK) {
			okClick();
		} else {
			errorClick();
		}
	};

	private String errorClick() {
		String ldp = null;
		if (mDefaultClickEvent != null) {
			mDefaultClickEvent.run();
		}
		return ldp;
	}

	private String okClick() {
		SelfLog.show(TAG, "okClick mIndex~~~~~~~~~" + mIndex);
		String ldp = null;
		// The click runs only if mAdsInfo exists, the content at mIndex has a non-empty landing
		// page, and getClickEvent returns an event. In any other case nothing happens beyond a log
		// line.
		if (mAdsInfo != null
				&& mAdsInfo.getAdsContentList().get(mIndex).getLdp() != null
				&& !mAdsInfo.getAdsContentList().get(mIndex).getLdp()
						.equals("")
				&& mAdsInfo.getAdsContentList().get(mIndex)
						.getClickEvent(mAdConfigure.getContext()) != null) {
			SelfLog.show(TAG, "okClick else~~~~~~~~~~~   " + mAdsInfo
					+ "   "
					+ mAdsInfo.getAdsContentList().get(mIndex).getLdp() + "   "
					+ mAdsInfo.getAdsContentList().get(mIndex).getLdp()
							.equals("") + "   "
					+ mAdsInfo.getAdsContentList().get(mIndex).getClickEvent(mAdConfigure.getContext()));
			mAdsInfo.getAdsContentList().get(mIndex)
					.getClickEvent(mAdConfigure.getContext()).run();
			SelfLog.show(TAG, "okClick name~~~~~~~~~~~" + ldp);
		} else {
			SelfLog.show(TAG, "okClick if ~~~~~~~~~~~~   " + mAdsInfo + "   "
					+ (mAdsInfo == null ? null : mAdsInfo.getAdsContentList().get(mIndex).getLdp() + "   "
					+ "".equals(mAdsInfo.getAdsContentList().get(mIndex).getLdp()) + "   "
					+ mAdsInfo.getAdsContentList().get(mIndex).getClickEvent(mAdConfigure.getContext())));
			return null;
		}
		return ldp;
	}

	/**
	 * Runs last on the download executor. It filters the materials and tells the listener the
	 * outcome. mAdLoadListener is called without a null check, so setListener must be called
	 * before downLoad.
	 */
	private class WaittingTask implements Runnable { // 管理线程
		private final CountDownLatch latch;
		private boolean isSuccessful;

		public WaittingTask(CountDownLatch latch) {
			this.latch = latch;
		}

		@Override
		public void run() {
			try { // latch.await()处于等待结构，直到数值变为0
				SelfLog.show(TAG, "latch.await() ~~~~~~~~~~~~~~~ ");
				// The executor has one thread and runs tasks in the order they were queued. Every
				// download runnable has therefore finished before this line is reached. Text
				// materials were already counted off in downLoad.
				latch.await();
				mAdContentList = new ArrayList<AdsContent>();
				ArrayList<String> mAdSpotList = new ArrayList<String>();
				for (int i = 0; i < mAdsContents.size(); i++) {
					AdsContent adsContentNew = null;
					SelfLog.show(TAG, "WaittingTask i======" + i + "   isDownloadSuccess()===== " + mAdsContents.get(i).isDownloadSuccess());
						if(mAdsContents.get(i).getAdType().equals("T")){
							// A text material is kept only if the MD5 of its material id, length,
							// url and key matches the MD5 it carries. It involves no download.
							String newMD5 = AdUtil.md5(mAdsContents.get(i).getAdMaterialId(), 
									mAdsContents.get(i).getAdsLength(), 
									mAdsContents.get(i).getAdMaterialUrl(),
									mAdsContents.get(i).getAdKey());
							if(newMD5.equals(mAdsContents.get(i).getAdMD5())){
								adsContentNew = new AdsContent(mAdsContents.get(i).getAdFileOutputPath(),
										mAdsContents.get(i).getAdWidth(),
										mAdsContents.get(i).getAdHeight(),
										mAdsContents.get(i).getAdTitle(),
										mAdsContents.get(i).getAdType(),
										mAdsContents.get(i).getAdText(),
										mAdsContents.get(i).getAdPosition(),
										mAdsContents.get(i).getAdShowTime(),
										mAdsContents.get(i).getAdShowInterval(),
										mAdsContents.get(i).getAdShowNum(),
										mAdsContents.get(i).getAdShowMode());
								mAdContentList.add(adsContentNew);
								SelfLog.show(TAG, "WaittingTask mAdContentList.size()===== " + mAdContentList.size());
								isSuccessful = true;
							}else{
								isSuccessful = false;
							}
							
						}else{
							if (mAdsContents.get(i).isDownloadSuccess()) {
								if (AdConfigure.BOOT_ADTYPE.equals(mAdConfigure.getAdType())) { // 判断adType
									mAdSpotList.add(mAdsContents.get(i).getAdPvm()); // 提取其中的PVM url
									SelfLog.show(TAG, "WaittingTask mAdSpotList===== " + mAdSpotList.size() + "   " + mAdsContents.get(i).getAdPvtpmList().size());
									// Old PVTM rows for this PVM are removed before the new ones
									// are written, so repeated loads of the same boot ad do not
									// pile up duplicate rows.
									mAdInforDatabase.deletePvtpmItem(mAdsContents.get(i).getAdPvm()); // 开机广告加载成功,先删除可能存在的垃圾数据，再添加PVTM数据
									for (int k = 0; k < mAdsContents.get(i).getAdPvtpmList().size(); k++) { // 提取其中的PVTM url
										SelfLog.show(TAG, "WaittingTask pvtpmIndex===== " + k);
										mAdInforDatabase.addAdSpotPvtpmInfor(mAdsContents.get(i).getAdPvm(), // 把pvtm数据存入到数据库
												mAdsContents.get(i).getAdPvtpmList().get(k).getAdPvtpm());
									}
									
								}
								adsContentNew = new AdsContent(mAdsContents.get(i).getAdFileOutputPath(), //把完成加载的每个adsContent重新保存
										mAdsContents.get(i).getAdWidth(),
										mAdsContents.get(i).getAdHeight(),
										mAdsContents.get(i).getAdTitle(),
										mAdsContents.get(i).getAdType(),
										mAdsContents.get(i).getAdText(),
										mAdsContents.get(i).getAdPosition(),
										mAdsContents.get(i).getAdShowTime(),
										mAdsContents.get(i).getAdShowInterval(),
										mAdsContents.get(i).getAdShowNum(),
										mAdsContents.get(i).getAdShowMode());
								mAdContentList.add(adsContentNew);
								SelfLog.show(TAG, "WaittingTask mAdContentList.size()===== " + mAdContentList.size());
								isSuccessful = true;
							}else{
								isSuccessful = false;
							}
						}
				}
				// isSuccessful reflects only the last material in the loop. Example: with three
				// materials where only the first fails, loadCompleted is called and mAdContentList
				// holds two entries. With an empty list the loop never runs, isSuccessful stays
				// false, and loadError is called.
				if (isSuccessful){ // 最后处理的物料成功时回调加载完成
					SelfLog.show(TAG, "WaittingTask mAdSpotList.size()===== " + mAdSpotList.size());
					if (mAdSpotList != null && mAdSpotList.size() > 0) { // 开机广告，存入其中的PVM
						mAdInforDatabase.addAdSpotInfor(mAdConfigure.getAdType(), mAdSpotList); 
					}
					mAdLoadListener.loadCompleted(AdObject.this);
					SelfLog.show(TAG, "loadCompleted~~~~~~~~~~~~~~~ ");
				}
				else{
					mAdLoadListener.loadError();
					isLoadAdOK = false;
					SelfLog.show(TAG, "loadError~~~~~~~~~~~~~~~ ");
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				mAdLoadListener.loadError();
			}
		}
	}

	public void downLoad() {
		// mAdsInfo must already be set. downLoad shares the content list with it rather than
		// copying it.
		mAdsContents = mAdsInfo.getAdsContentList(); //得到一个广告的所有物料
		SelfLog.show(TAG, "downLoad() mAdsContents.size()~~~~~~~~~~~~~~~ " + mAdsContents.size());
		// The latch count equals the number of materials. Each material lowers it exactly once:
		// text ones right here in the loop, the others when their AdDownRunnable ends.
		mCountDownLatch = new CountDownLatch(mAdsContents.size()); // 设置同步计数器
		ExecutorService mExecutorService = Executors
				.newSingleThreadExecutor();
		for (AdsContent adsContent : mAdsContents) {
			SelfLog.show(TAG, "downLoad() adsContent.getAdType()~~~~~~~~~~~~~~~ " + adsContent.getAdType());
			if (!"T".equals(adsContent.getAdType())) {
				mExecutorService.execute(new AdDownRunnable(adsContent,
						mCountDownLatch)); // 线程池执行此任务
			} else {
				mCountDownLatch.countDown(); // 文字物料不下载，直接计数
			}
		}
		mExecutorService.execute(new WaittingTask(mCountDownLatch)); // 线程池执行此监听线程
		// shutdown lets the queued downloads and the WaittingTask finish, but the executor accepts
		// no further tasks.
		mExecutorService.shutdown();
	}

	private class AdDownRunnable implements Runnable { //单个物料的下载
		private final CountDownLatch latch;
		private AdsContent mAdsContent;

		public AdDownRunnable(AdsContent adsContent, CountDownLatch latch) {
			mAdsContent = adsContent;
			this.latch = latch;
		}

		@Override
		public void run() {
			// Each material gets up to three download attempts and stops at the first one that
			// returns true. The content records whether it succeeded, and WaittingTask later reads
			// that through isDownloadSuccess.
			for (int k = 0; k < 3; k++) { // 重试 3 次
				SelfLog.show(TAG, "开始下载物料" + SystemClock.currentThreadTimeMillis());
				boolean s = mAdsContent.downLoad(mAdConfigure.getContext(),
						mAdConfigure, mAdsContents);
				SelfLog.show(TAG, "结束下载物料" + SystemClock.currentThreadTimeMillis());
				SelfLog.show(TAG, "AdDownRunnable s===== " + s);
				if (s){
					break;
				}
			}
			// This countDown runs whether or not any attempt succeeded, so the latch still reaches
			// zero when downloads fail.
			latch.countDown(); //计数器减一
		}
	}
}
