/*
 * Fetches an ad list, downloads its materials, then shows the entries one at a time in a single
 * view and rotates through them on a timer. sendRequest starts an AdMaterialObtainTask. On success
 * that task calls setAdsInformation and then downLoadAd; on failure it calls
 * notifyAdFailedToReceiveAd. Downloads run on a single-thread executor, and a latch-waiting task
 * posts CREATE_AD to mHandler once every entry has been counted down. The handler then calls
 * notifyAdReceived, which builds the view once and starts the REFREAH_AD messages that drive
 * refresh and showAds.
 */
package com.ralsadex.adsystem.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;

import com.ralsadex.adsystem.AdConfigure;
import com.ralsadex.adsystem.AdListener;
import com.ralsadex.adsystem.database.SelfLog;
import com.ralsadex.adsystem.info.AdsContent;
import com.ralsadex.adsystem.info.AdsInformation;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*******************************************
 * 类说明 广告调度器 负责广告的显示特效
 ******************************************* 
 */
public class AdManager {
    private static final String TAG = "AdManager";

    // 判断是否在刷新
    private boolean mIsRefreshing;
    // 广告实体
    private AdsInformation mAdsInformation;
    // 广告监听器
    private AdListener mAdListener;
    // 广告配置
    private AdConfigure mAdConfigure;
    // 取素材的线程
    private AdMaterialObtainTask mAdTask;
    // 自定义广告内部通用view
    private View mAdInnerView;
    // 第一次加载
    private boolean isFirstShow;
    // 显示位置
    private int index;
    // 广告的宽度
    private int width;
    // 广告的高度
    private int height;
    // 刷新广告
    private static final int REFREAH_AD = 1;
    // 创建广告的
    public static final int CREATE_AD = 2;
    // 显示多个ads的延迟时间
    private int mDelayTime = -1;
    // ads内容list
    private ArrayList<AdsContent> mAdsContents;

    /**
     * Sized to the content list in downLoadAd. Every entry counts it down exactly once, whether or
     * not it downloaded, so the waiting task is released only after each entry has been handled.
     */
    CountDownLatch mCountDownLatch;

    /**
     * Starts in first-show state at index 0 with an image view sized from the configuration, so
     * getInnerView returns a view before any ad has loaded; createInnerView may replace it.
     */
    public AdManager(AdConfigure mConfigure) {
        isFirstShow = true;
        index = 0;
        mAdConfigure = mConfigure;
        mIsRefreshing = false;
        mAdListener = null;
        mAdTask = null;
        mAdsInformation = null;

        width = mAdConfigure.getWidth();
        height = mAdConfigure.getHeight();

        mAdInnerView = new AdGifPowerImageView(mAdConfigure.getContext(), width, height);
    }

    public AdsInformation getAdInformation() {
        return mAdsInformation;
    }

    public final synchronized void setAdsInformation(AdsInformation information) {
        mAdsInformation = information;
    }

    /**
     * 根据type来创建相应的view
     */
    private final synchronized void createInnerView() {
        // Builds the view only on first show or when it is missing, so a running rotation keeps
        // its view. The type comes from the entry at index, which is 0 when notifyAdReceived calls
        // this, so every later entry is shown through the view picked for the first one.
        if (!mIsRefreshing || mAdInnerView == null) {
            SelfLog.show(TAG, "createInnerView ~~~~~~~~~ " + mAdsContents.get(index).getAdType());
            if ("T".equals(mAdsContents.get(index).getAdType())) {
                // 文字
                mAdInnerView = new AdTextView(mAdConfigure.getContext());
            } else if ("I".equals(mAdsContents.get(index).getAdType())) {
                // 图片
                mAdInnerView = new AdGifPowerImageView(mAdConfigure.getContext(), width, height);
            }
        }
    }

    public final synchronized View getInnerView() {
        return mAdInnerView;
    }

    public final synchronized Context getContext() {
        return mAdConfigure.getContext();
    }

    public final synchronized void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    // 移除Handler中待处理的刷新消息
    public final synchronized void destroyAdManager() {
        SelfLog.show(TAG, "destroyAdManager  ~~~~~~~~~");
        // Removes only REFREAH_AD messages, which stops rotation; CREATE_AD messages stay in the
        // queue.
        mHandler.removeMessages(REFREAH_AD);
    }

    /**
     * 刷新
     */
    private void refresh() {
        // With several entries, this shows the current one and schedules the next. With one entry
        // it is shown once and no further message is sent, so nothing rotates.
        if (mAdsContents.size() > 1) {
            showAds(index);
            // Wraps around: with 3 entries and index 2, entry 2 is shown and index becomes 0.
            index = (index + 1) % mAdsContents.size();
            // The wait before the next display uses the interval of the entry about to be shown,
            // not the one just shown.
            mDelayTime = mAdsContents.get(index).getAdShowInterval();
            // Floors the interval at 10 seconds: an interval of 5 becomes 10 and 30 stays 30,
            // giving message delays of 10000 or 30000 milliseconds.
            mDelayTime = mDelayTime > 10 ? mDelayTime : 10;
            SelfLog.show(TAG, "notifyAdReceived ~~~~~~~~~~~~~~~ mDelayTime " + mDelayTime);
            mHandler.sendEmptyMessageDelayed(REFREAH_AD, mDelayTime * 1000);
        } else {
            showAds(0);
        }
    }

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates AdManager. refresh and notifyAdReceived run on that thread, while WaittingTask posts
     * to it from the executor thread.
     */
    private Handler mHandler = new Handler() {
        // 处理刷新和创建广告的消息
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case REFREAH_AD:
                SelfLog.show(TAG, "handleMessage refresh ~~~~~~~~~~~~~~~~~~~~~~~");
                refresh();
                break;
            case CREATE_AD:
                notifyAdReceived();
                break;
            default:
                break;
            }
        }
    };

    /*********************************
     * 发送网络请求获取广告素材
     ********************************* 
     */
    public final synchronized void sendRequest() {
        // Creates a new task on every call.
        mAdTask = new AdMaterialObtainTask(this);
        mAdTask.execute();
    }

    public void downLoadAd() {
        SelfLog.show(TAG, "downLoadAd() in  ~~~~~~~~~~~~~~~ ");
        // setAdsInformation must have been called first. This same list is the one that showAds
        // and refresh index into.
        mAdsContents = mAdsInformation.getAdsContentList();
        SelfLog.show(TAG, "downLoadAd() mAdsContents.size()~~~~~~~~~~~~~~~ " + mAdsContents.size());
        if (mAdsContents.size() > 0) {
            mCountDownLatch = new CountDownLatch(mAdsContents.size());
            // One thread runs the queued tasks in order, so downloads happen one after another and
            // the waiting task, queued last, starts only after them.
            ExecutorService exec = Executors.newSingleThreadExecutor();
            for (AdsContent mAdsContent : mAdsContents) {
                // Text entries have no material to download, but still count for the latch.
                if (!"T".equals(mAdsContent.getAdType())) {
                    exec.execute(new AdDownRunnable(mAdsContent, mCountDownLatch));
                } else {
                    mCountDownLatch.countDown();
                }
            }
            // 创建一个任务等待所有线程下载完成
            WaittingTask task = new WaittingTask(mCountDownLatch);
            exec.execute(task);
            // Lets the queued tasks finish and then the thread ends; no new tasks are accepted.
            exec.shutdown();
        } else {
            // An empty list reports failure without creating a latch or an executor.
            notifyAdFailedToReceiveAd();
        }
    }

    // 添加一个内部类 下载物料
    private class AdDownRunnable implements Runnable {

        private final CountDownLatch latch;
        private AdsContent mAdsContent;

        public AdDownRunnable(AdsContent mAdsContent, CountDownLatch latch) {
            this.mAdsContent = mAdsContent;
            this.latch = latch;
        }

        @Override
        public void run() {
            boolean s = false;
            // Makes up to three attempts and stops at the first success. If all three fail, the
            // entry stays unsuccessful, which showAds later checks through isDownloadSuccess.
            for (int i = 0; i < 3; i++) {
                SelfLog.show(TAG, "开始下载物料" + SystemClock.currentThreadTimeMillis());
                s = mAdsContent.downLoad(mAdConfigure.getContext(), mAdConfigure, mAdsContents);
                SelfLog.show(TAG, "结束下载物料" + SystemClock.currentThreadTimeMillis());
                SelfLog.show(TAG, "AdDownRunnable s===== " + s);
                if (s) {
                    break;
                }
            }
            // Counted down whether or not the download succeeded, so one failing entry does not
            // block the waiting task.
            latch.countDown();
        }
    }

    // 添加一个类，让等待线程在计数器为0时唤醒在调用await()上的线程
    class WaittingTask implements Runnable {

        private final CountDownLatch latch;

        public WaittingTask(CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            try {
                latch.await();
                // Hands display back to mHandler's thread once every entry has been counted down.
                mHandler.sendEmptyMessage(CREATE_AD);
            } catch (InterruptedException e) {
                // If the wait is interrupted, CREATE_AD is never sent, so nothing is shown or
                // reported.
                e.printStackTrace();
            }
        }

    }

    public final synchronized void notifyAdReceived() {
        // Only the first CREATE_AD builds the view and starts rotation; later ones do nothing, so
        // a second refresh chain never starts.
        if (isFirstShow) {
            createInnerView();
            isFirstShow = false;
            SelfLog.show(TAG, "notifyAdReceived ~~~~~~~~~~~~~~~ ");
            if (mAdsInformation != null) {
                mHandler.sendEmptyMessage(REFREAH_AD);
            }
        }
    }

    public final synchronized void notifyAdFailedToReceiveAd() {
        mAdTask = null;
        SelfLog.show(TAG, "notifyAdFailedToReceiveAd ~~~~~~~~~~~~~~~");
        if (mAdListener != null) {
            mAdListener.onFailedToReceiveAd();
        }
    }

    // 显示广告内容
    private final synchronized void showAds(int curr_index) {
        SelfLog.show(TAG, "showAds ~~~~~~~curr_index == " + curr_index);

        if (mAdsInformation == null && mAdListener != null) {
            mAdListener.onFailedToReceiveAd();
            return;
        }
        // The branch depends on the view class chosen in createInnerView, not on the type of the
        // entry at curr_index.
        if (mAdInnerView instanceof AdGifPowerImageView) {
            SelfLog.show(TAG, "showAds ~~~~~~~if in  == ");
            String applicationCacheDir = AdUtil.getAppCacheDir(mAdConfigure.getContext(), false);
            // An image is shown only if a cache directory exists and this entry's material was
            // downloaded. Otherwise the listener is told of failure and no page view is logged.
            if ((applicationCacheDir == null) || (!mAdsContents.get(curr_index).isDownloadSuccess())) {
                if (mAdListener != null) {
                    mAdListener.onFailedToReceiveAd();
                }
                return;
            }
            String filePath = mAdsContents.get(curr_index).getAdFileOutputPath();
            SelfLog.show(TAG, "filePath " + filePath);
            mAdInnerView.setVisibility(View.VISIBLE);
            ((AdGifPowerImageView) mAdInnerView).setImageResource(filePath);
            uploadPVLog(curr_index);
        } else if (mAdInnerView instanceof AdTextView) {
            SelfLog.show(TAG, "showAds ~~~~~~~else if in  == ");
            if (mAdsContents.get(curr_index).getAdText() == null || mAdsContents.get(curr_index).getAdText().length() < 1) {
                return;
            }

            // Text is shown only if a hash of the material id, length, URL and key equals the
            // entry's stored MD5. A mismatch returns quietly, with no failure callback.
            String md5 = AdUtil.md5(mAdsContents.get(curr_index).getAdMaterialId(), mAdsContents.get(curr_index).getAdsLength(),
                    mAdsContents.get(curr_index).getAdMaterialUrl(), mAdsContents.get(curr_index).getAdKey());
            if (!md5.equals(mAdsContents.get(curr_index).getAdMD5())) {
                return;
            }

            AdTextView view = (AdTextView) mAdInnerView;
            view.setVisibility(View.VISIBLE);
            view.setGravity(Gravity.CENTER);
            view.setText(mAdsContents.get(curr_index).getAdText());
            uploadPVLog(curr_index);
        } else {
            SelfLog.show(TAG, "error adview type ~~~~~~~~~~~~~~~~~~~");
            if (mAdListener != null) {
                mAdListener.onFailedToReceiveAd();
            }
            return;
        }

        SelfLog.show(TAG, "mAdListener ~~~~~~~~~~~~~~~~~~~" + mAdListener);
        SelfLog.show(TAG, "mIsRefreshing ~~~~~~~~~~~~~~~~~~~" + mIsRefreshing);
        // With play-by-turn on, onReceiveAd fires only for the first successful display, because
        // the block below then sets mIsRefreshing; with it off, it fires for every display.
        if ((mAdListener != null) && (!mIsRefreshing)) {
            SelfLog.show(TAG, "if (mAdListener != null && !mIsRefreshing) in ~~~~~~~~~~~~~~~~~~~");
            mAdListener.onReceiveAd();
        }
        // onRefreshAd receives the index just shown, before refresh advances it.
        if (mAdConfigure.getPlayByTurn()) {
            SelfLog.show(TAG, "if(mAdConfigure.getPlayByTurn()) in ~~~~~~~~~~~~~~~~~~~");
            mIsRefreshing = true;
            if (mAdListener != null) {
                mAdListener.onRefreshAd(curr_index);
            }
        } else {
            mIsRefreshing = false;
        }

    }

    /************************************
     * 统计上报上报
     * 
     */
    private final synchronized void uploadPVLog(int index) {
        // 广告pvm
        if (mAdsInformation.getAdsContentList().get(index).getAdPvm() != null) {
            // Starts an upload for the entry's pvm value with flag true. When there is no pvm, the
            // method returns and none of the pvtpm values are sent either.
            AdsUploadPVLog uploadPVlog = new AdsUploadPVLog(mAdConfigure.getContext(), mAdsInformation.getAdsContentList().get(index).getAdPvm(),
                    AdUtil.getAppID(), 1, true);
            uploadPVlog.start();
        } else {
            return;
        }

        // 广告pvtpm
        for (int pvtpmi = 0; pvtpmi < mAdsInformation.getAdsContentList().get(index).getAdPvtpmList().size(); pvtpmi++) {
            // Each non-null pvtpm value gets its own upload with flag false; null values are
            // skipped.
            if (mAdsInformation.getAdsContentList().get(index).getAdPvtpmList().get(pvtpmi).getAdPvtpm() != null) {
                AdsUploadPVLog uploadPVlog = new AdsUploadPVLog(mAdConfigure.getContext(), mAdsInformation.getAdsContentList().get(index)
                        .getAdPvtpmList().get(pvtpmi).getAdPvtpm(), AdUtil.getAppID(), 1, false);
                uploadPVlog.start();
            }

        }
    }

    public final AdConfigure adConfigure() {
        return mAdConfigure;
    }

}
