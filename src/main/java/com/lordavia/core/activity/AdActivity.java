/*
 * Base activity that decides when to offer a rate prompt or an interstitial ad. onStop checks the
 * top running task: if it belongs to another app, the app is marked as backgrounded; otherwise any
 * pending delayed show is cancelled. onStart then takes one of three paths: a returned result, a
 * return from background (skipped when the other app was a camera), or a show posted on the
 * main-thread handler after 1500 ms. Both hooks do nothing unless the Application is a
 * CoreApplication.
 */
package com.lordavia.core.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.widget.RelativeLayout;

import com.lordavia.ad.AdManager;
import com.lordavia.core.CoreApplication;
import com.lordavia.core.rate.RateDialog;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public abstract class AdActivity extends AppCompatActivity {
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The single pending delayed show, kept so onStart can replace it and onStop can cancel it.
     */
    private DelayedAdRunnable interstitialRunnableHolder;
    /**
     * Set by onActivityResult and cleared at the end of onStart, so it affects only the next
     * start.
     */
    private boolean resultReturned = false;
    private String topActivityPackage;
    private Set<String> cameraPackages = null;

    private void logEvent(String msg) {
    }

    private void showRateOrAd() {
        // Rechecked at show time because the delayed runnable can fire after activity state has
        // changed.
        if (!((CoreApplication) getApplication()).hasStartedActivity()) {
            logEvent("show RateDialog or show interstitial Ad canceled because activity stopped ");
            return;
        }
        logEvent("show RateDialog or show interstitial Ad");
        // With nextInt(2) == 0, an unrated user gets the rate dialog. On a roll of 1, or once
        // rating is done, an interstitial is shown if ads are enabled.
        if ((new Random()).nextInt(2) == 0 && !RateDialog.isRateDone(AdActivity.this)) {
            showRateDialog();
        } else if (((CoreApplication) getApplication()).isAdEnabled()) {
            showInterstitialAd();
        }
    }

    private boolean isTopActivityCamera() {
        if (cameraPackages == null) {
            cameraPackages = new HashSet<>();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
            for (ResolveInfo resolveInfo : list) {
                ActivityInfo info = resolveInfo.activityInfo;
                IntentFilter filter = resolveInfo.filter;
                // GET_RESOLVED_FILTER fills resolveInfo.filter, and only entries whose filter
                // lists image capture are counted.
                if (filter != null && filter.hasAction(MediaStore.ACTION_IMAGE_CAPTURE)) {
                    cameraPackages.add(info.packageName);
                }
            }
        }
        // A null topActivityPackage, meaning no task info was read in onStop, counts as not a
        // camera.
        return topActivityPackage != null && cameraPackages.contains(topActivityPackage);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the next onStart take the result branch, which shows nothing.
        resultReturned = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!(getApplication() instanceof CoreApplication)) {
            return;
        }

        CoreApplication app = (CoreApplication) getApplication();
        app.markActivityStarted();
        boolean delayedAdRequested = app.shouldShowDelayedAd();
        boolean backToForeground = false;
        if (app.isInBackground()) {
            backToForeground = true;
            app.markAsForeground();
        }

        // The branches are checked in order and only one runs: a returned result, then a return
        // from background, then a delayed request.
        if (resultReturned) {
            app.markReturnedFromResult();
        } else if (backToForeground) {
            logEvent("planA entry foreground");
            /**
             * 当打开相机时，从本APP切换到了相机（Activity），
             * 这时特意设置了不算作切换到后台，但依然调用Activity.onStart()
             * 通过判断打开的是否是相机来区分是从后台切换的还是通过相机切换返回
             * 如果是从相机返回则不显示任何广告
             */
            if (!isTopActivityCamera()) {
                showRateOrAd();
            }
        } else if (delayedAdRequested) {
            // If an interstitial was already requested, the flag is consumed and no delayed show
            // is scheduled.
            if (app.isInterstitialAdRequested()) {
                logEvent("planB isInterstitialAdRequested : true ");
                 /*
                 需要重置标记位
                  */
                app.setInterstitialAdRequested(false);
            } else {
                logEvent("planB try to delay popup rate or ad ");
                if (interstitialRunnableHolder != null)
                    this.handler.removeCallbacks(interstitialRunnableHolder);
                interstitialRunnableHolder = new DelayedAdRunnable();
                // If this activity stops before 1500 ms pass, the in-app branch of onStop removes
                // this runnable.
                this.handler.postDelayed(interstitialRunnableHolder, 1500L);
            }
        }

        resultReturned = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!(getApplication() instanceof CoreApplication)) {
            return;
        }

        CoreApplication app = (CoreApplication) getApplication();

        if (app.isAdEnabled()) {
            // Also records topActivityPackage, which isTopActivityCamera uses on the next onStart.
            if (isTopActivityOtherApp()) {
                logEvent("canMarkAsBackground and entry background ");
                app.markAsBackground();
            } else if (app.hasStartedActivity()) {
                logEvent("planB last topMostActivityStopped try to reset delay runnable");
                /*
                 * 标记最后一个激活的Activity的ShowAd未执行
                 */
                app.markShowAdNotExecuted();
                /**
                 * 移除任务
                 */
                if (interstitialRunnableHolder != null) {
                    // Cancels the pending show so it cannot fire after this activity has stopped.
                    this.handler.removeCallbacks(interstitialRunnableHolder);
                    interstitialRunnableHolder = null;
                }
            }
        }
    }

    protected void showRateDialog() {
        RateDialog.showRateIfNeeded(new WeakReference<Context>(this));
    }

    protected void showInterstitialAd() {
        // Passes getAdContainer(), which is null unless a subclass overrides it.
        AdManager.getInstance().showInterstitialAd(this, getAdContainer());
    }

    /**
     * 获取页面内的广告容器
     *
     * @return
     */
    protected RelativeLayout getAdContainer() {
        return null;
    }

    /**
     * 获取栈顶的Activity是否属于另一个APP
     *
     * @return true:栈顶Activity属于另一个APP<br/> false:栈顶Activity属于本APP
     */
    protected boolean isTopActivityOtherApp() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks = null;
        try {
            // Only the top task is requested. A SecurityException is printed, and the method then
            // returns false.
            runningTasks = am.getRunningTasks(1);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // The assignment inside the expression records topActivityPackage only when a task was
        // read. A false result covers both this app on top and no task info.
        return runningTasks != null && !runningTasks.isEmpty() && !(topActivityPackage = runningTasks.get(0).topActivity.getPackageName()).equals(this.getPackageName());
    }

    private final class DelayedAdRunnable implements Runnable {
        @Override
        public void run() {
            // Checked again because showRateOrAd casts the application without testing it.
            if (AdActivity.this.getApplication() != null && AdActivity.this.getApplication() instanceof CoreApplication) {
                AdActivity.this.showRateOrAd();
            }
        }
    }
}
