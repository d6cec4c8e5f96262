/*
 * Sets up the main screen: buttons that ask the host listener to open video-to-GIF, the user's
 * GIFs, the photo album picker or the more menu, plus a remove-ads button and a help button whose
 * visibility depends on the store channel. Each navigation click does nothing when no listener is
 * attached. initView wires all buttons, makes the app bar transparent and reports the screen to
 * the analytics tracker.
 */
package com.lordavia.gifmaker.component.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lordavia.ad.AdManager;
import com.lordavia.analytics.firebase.FirebaseTracker;
import com.lordavia.core.channel.StoreManager;
import com.lordavia.gifmaker.R;

/**
 * 主界面Fragment
 *
 */

public class HomeFragment extends BaseFragment{
    /**
     * 开启Youtube视频教程
     */
    private void openTutorialVideo() {
        // Tries the YouTube app through the vnd.youtube scheme first; if no activity handles it,
        // the same video is opened as a web page.
        Intent appIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("vnd.youtube:" + "0DR8nghSQJ8"));
        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.youtube.com/watch?v="
                        + "0DR8nghSQJ8"));
        try {
            startActivity(appIntent);
        } catch (ActivityNotFoundException ex) {
            startActivity(webIntent);
        }
    }

    /**
     * 更新按钮
     * @param isHideAd 是否隐藏去广告按钮
     */
    private void updateButtons(boolean isHideAd) {
        View btnRemoveAd = findView(R.id.btn_ad);
        // The remove-ads button appears only when not asked to hide, the app is the free version
        // and the channel is Google Play or Samsung; otherwise it is set to GONE and takes no
        // space.
        if (!isHideAd && StoreManager.getInstance().isFree() && (StoreManager.getInstance().isGooglePlay() || StoreManager.getInstance().isSamsungChannel())) {
            btnRemoveAd.setVisibility(View.VISIBLE);
            btnRemoveAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AdManager.getInstance().removeAds(getActivity());
                }
            });
        } else {
            btnRemoveAd.setVisibility(View.GONE);
        }

        View btnHelp = findView(R.id.btn_helper);
        // The help button, which opens the tutorial video, shows only for overseas channels.
        if (StoreManager.getInstance().isOversea()) {
            btnHelp.setVisibility(View.VISIBLE);
            btnHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openTutorialVideo();
                }
            });
        } else {
            btnHelp.setVisibility(View.GONE);
        }
    }

    /**
     * 创建HomeFragment实例
     *
     * @return HomeFragment实例
     */
    public static Fragment newInstance() {
        return new HomeFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main;
    }

    @Nullable
    @Override
    protected void initView(Bundle savedInstanceState) {
        View btnMore = findView(R.id.btn_more);
        // The button is shown and wired only when the layout provides it.
        if (btnMore != null) {
            btnMore.setVisibility(View.VISIBLE);
            btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getListener() != null) {
                        getListener().showMore();
                    }
                }
            });
        }

        // Passing false leaves the remove-ads button to the channel checks alone.
        updateButtons(false);
        setTransparentAppBar();

        findView(R.id.video_to_gif).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getListener() != null) {
                    getListener().openVideoToGif();
                }
            }
        });
        findView(R.id.my_gif).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getListener() != null) {
                    getListener().openMyGif();
                }
            }
        });
        findView(R.id.photo_to_gif).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getListener() != null) {
                    getListener().openAlbums(13);
                }
            }
        });

        // Reports a screen view each time the view is set up.
        FirebaseTracker.getInstance().trackScreen(getActivity(), "主界面");
    }

    @Override
    protected int getBackgroundColorRes() {
        return R.color.page_background_main;
    }
}
