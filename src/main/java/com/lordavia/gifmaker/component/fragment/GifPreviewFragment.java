/*
 * Shows one GIF from a URI and plays it only while the page is visible to the user. initView loads
 * the URI into a GifImageView. If the result is a GifDrawable, it keeps the drawable, stops it
 * when the page is hidden, and sets loaded. Later visibility hints start or stop the same
 * drawable, and getGifInfo gathers file and frame details for display elsewhere.
 */
package com.lordavia.gifmaker.component.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lordavia.analytics.firebase.FirebaseTracker;
import com.lordavia.gifmaker.R;
import com.lordavia.gifmaker.provider.GifInfo;

import java.io.File;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GifPreviewFragment extends BaseFragment{

    private Uri gifUri;
    private GifImageView gifView;
    private GifDrawable gifDrawable;

    /**
     * Set once initView has handled a non-null URI. setUserVisibleHint touches the drawable only
     * after that, since hints can arrive before the view exists.
     */
    private boolean loaded = false;
    private View progressBar;
    private boolean animationCompleted = false;

    public static final Fragment newInstance(Uri uri){
        Fragment fragment = new GifPreviewFragment();
        Bundle args = new Bundle();
        args.putParcelable("_uri", uri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gif;
    }

    @Nullable
    @Override
    protected void initView(Bundle savedInstanceState) {
        gifView = findView(R.id.gifView);
        Bundle args = getArguments();
        gifUri = args.getParcelable("_uri");
        progressBar = findView(R.id.progressBar1);
        if(gifUri != null){
            if(!animationCompleted){
            }
            gifView.setImageURI(gifUri);
            // Only a GifDrawable can be controlled. Other images are shown as they are and leave
            // gifDrawable null, so hasGifDrawable reports false.
            if(gifView.getDrawable() != null && gifView.getDrawable() instanceof GifDrawable){
                gifDrawable = (GifDrawable) gifView.getDrawable();
                gifDrawable.addAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationCompleted(int loopNumber) {
                        if(!animationCompleted){
                            // Records that at least one loop has finished; later loops leave it
                            // true.
                            animationCompleted = true;
                        }
                    }
                });
                // A hint that came before the view applies now: a hidden page does not play.
                if(!getUserVisibleHint()){
                    gifDrawable.stop();
                }
            }
            loaded = true;
        }

        FirebaseTracker.getInstance().trackScreen(this.getActivity(), "GIF预览");
    }

    /**
     * Fills in only the fields it can get. The file size is in bytes.
     */
    public GifInfo getGifInfo(){
        GifInfo info = new GifInfo();
        if(gifUri != null){
            info.setFileName(gifUri.getPath());
        }
        if(gifDrawable != null){
            // Frame count, width and height stay 0 without a GifDrawable.
            info.setFrameCount(gifDrawable.getNumberOfFrames());
            info.setWidth(gifDrawable.getIntrinsicWidth());
            info.setHeight(gifDrawable.getIntrinsicHeight());
        }
        if(gifUri != null){
            // File.length returns 0 when nothing exists at the URI's path, for example for a URI
            // that does not name a local file.
            info.setFileSize(new File(gifUri.getPath()).length());
        }
        return info;
    }

    public boolean hasGifDrawable(){
        return gifDrawable != null;
    }



    @Override
    protected int getBackgroundColorRes() {
        // Transparent instead of the page background, so whatever sits behind the preview shows
        // through.
        return android.R.color.transparent;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(loaded){
            if(gifDrawable != null){
                if(isVisibleToUser){
                    gifDrawable.start();
                }else{
                    gifDrawable.stop();
                }
            }

        }
    }
}
