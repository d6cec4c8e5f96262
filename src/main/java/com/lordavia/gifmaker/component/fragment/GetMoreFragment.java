/*
 * Shows a page with store and rating buttons plus one native ad, both chosen by the store channel
 * the app runs under. initView sets button visibility by channel and routes all three buttons to
 * onClick. It then creates a native ad for the channel, tracks its load and attaches it to
 * ad_container. onDestroy releases the ad before the fragment is torn down.
 */
package com.lordavia.gifmaker.component.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.lordavia.ad.AdManager;
import com.lordavia.ad.provider.NativeAd;
import com.lordavia.analytics.firebase.FirebaseTracker;
import com.lordavia.core.channel.StoreManager;
import com.lordavia.core.rate.RateDialog;
import com.lordavia.gifmaker.R;

public class GetMoreFragment extends BaseFragment implements View.OnClickListener{

    private NativeAd nativeAd;

    public static final Fragment newInstance(){
        return new GetMoreFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_get_more;
    }

    @Nullable
    @Override
    protected void initView(Bundle savedInstanceState) {
        getActionBar().setTitle(R.string.get_more);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        View btnDownloadDirectly = findView(R.id.btn_download_directly);
        View btnGetMore = findView(R.id.btn_get_more_app);
        boolean isGp = StoreManager.getInstance().isGooglePlay();
        boolean isFree = StoreManager.getInstance().isFree();
        // Google Play with the free build shows both buttons, and Google Play alone shows only the
        // more-apps button. Every other channel hides both, leaving only the rate button.
        if(isGp && isFree){
            btnDownloadDirectly.setVisibility(View.VISIBLE);
            btnGetMore.setVisibility(View.VISIBLE);
        }else if(isGp){
            btnDownloadDirectly.setVisibility(View.GONE);
            btnGetMore.setVisibility(View.VISIBLE);
        }else{
            btnDownloadDirectly.setVisibility(View.GONE);
            btnGetMore.setVisibility(View.GONE);
        }

        btnDownloadDirectly.setOnClickListener(this);
        btnGetMore.setOnClickListener(this);
        findView(R.id.btn_rate).setOnClickListener(this);

        ViewGroup container = findView(R.id.ad_container);

        AdManager adManager = AdManager.getInstance();
        // Any exception while building the ad is printed and ignored, so the page still shows
        // without an ad. A null provider is also skipped before trackLoad.
        try{
            if (StoreManager.getInstance().isFacebook()) {
                String placementId = adManager.getPlatformConfig("facebook").getConfigValue("setting_page");
                nativeAd = adManager.createNativeAd("facebook", getActivity(), placementId);
                // Facebook gets priority 4 and GDT gets 3; the Xiaomi and default providers keep
                // whatever priority they were created with.
                nativeAd.setPriority(4);
            } else if (StoreManager.getInstance().isGdt()) {
                String placementId = adManager.getPlatformConfig("qq").getConfigValue("setting_page");
                nativeAd = adManager.createNativeAd("qq", getActivity(), placementId);
                nativeAd.setPriority(3);
            } else if (StoreManager.getInstance().isXiaomi()) {
                String placementId = adManager.getPlatformConfig("xiaomi").getConfigValue("setting_page");
                nativeAd = adManager.createNativeAd("xiaomi", getActivity(), placementId);

            } else {
                String placementId = adManager.getDefaultPlatformConfig().getPlacementId();
                nativeAd = adManager.createDefaultNativeAd(getActivity(), placementId);
            }

            if(nativeAd != null ){
                nativeAd.trackLoad("setting_page");
                nativeAd.attachContainer(container);
            }
        }catch (Exception e){
            e.printStackTrace();
        }


        FirebaseTracker.getInstance().trackScreen(getActivity(), "获取更多");
    }


    @Override
    public void onClick(View v) {
        // Each button id maps to one StoreManager or RateDialog call, and clicks from other views
        // do nothing.
        if(v.getId() == R.id.btn_download_directly){
            StoreManager.getInstance().openStore(getContext(), "com.lordavia.gifmaker.pro");
        }else if(v.getId() == R.id.btn_get_more_app){
            StoreManager.getInstance().openPublisher(getContext(), "M.T Player");
        }else if(v.getId() == R.id.btn_rate){
            RateDialog.rateApp(getContext());
        }
    }

    @Override
    public void onDestroy() {
        // Released before super.onDestroy. nativeAd stays null when setup failed, so the check
        // skips it.
        if(nativeAd != null ){
            nativeAd.release();
        }
        super.onDestroy();
    }
}
