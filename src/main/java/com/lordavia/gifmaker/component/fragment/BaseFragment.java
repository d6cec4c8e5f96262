/*
 * Base for the app's full-screen fragments: subclasses supply a layout id and an initView, and
 * this class inflates the layout, prepares the page and then calls initView from onViewCreated.
 * Before initView it paints the background and installs the layout's toolbar as the support action
 * bar, so getActionBar inside initView refers to it. Afterwards it sizes an optional fake status
 * bar view. The host activity becomes the listener when it implements MainCallbacks, and the home
 * button triggers the activity's back handling.
 */
package com.lordavia.gifmaker.component.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lordavia.gifmaker.R;
import com.lordavia.gifmaker.component.MainCallbacks;
import com.lordavia.watermark.database.TextMarkDao;
import com.lordavia.watermark.database.WatermarkDbHelper;

public abstract class BaseFragment extends Fragment {

    private TextMarkDao textMarkDao;

    protected MainCallbacks listener;

    /**
     * Looks up the platform's status_bar_height dimension by name and returns its pixel size, or 0
     * when no such resource exists.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * Takes a color resource id, not a color value, and the layout must contain app_bar_layout. On
     * Lollipop and later the shadow is removed by setting the elevation to 0.
     */
    protected void setAppBarColor(int colorId) {
        AppBarLayout appBarLayout = findView(R.id.app_bar_layout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appBarLayout.setElevation(0.0f);
        }
        appBarLayout.setBackgroundColor(ContextCompat.getColor(getContext(), colorId));
    }

    protected abstract @LayoutRes
    int getLayoutId();

    protected abstract @Nullable
    void initView(Bundle state);

    /**
     * Searches the inflated root, so it works only after onCreateView has returned a view; before
     * that getView() is null.
     */
    protected <V extends View> V findView(@IdRes int resId) {
        return getView().findViewById(resId);
    }

    protected MainCallbacks getListener() {
        return listener;
    }

    /**
     * Assumes the host is an AppCompatActivity. When the layout has a toolbar, the result is that
     * toolbar's action bar, set in onViewCreated.
     */
    protected ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    protected @ColorRes
    int getBackgroundColorRes() {
        return R.color.page_background;
    }

    protected boolean isFakeStatusBarEnabled() {
        return true;
    }

    protected void setTransparentAppBar() {
        setAppBarColor(android.R.color.transparent);
    }

    /**
     * Created on the first call from WatermarkDbHelper.getInstance and reused on later calls.
     */
    protected TextMarkDao getTextMarkDao() {
        if (textMarkDao == null) {
            textMarkDao = new TextMarkDao(WatermarkDbHelper.getInstance(getContext()));
        }
        return textMarkDao;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainCallbacks) {
            listener = (MainCallbacks) context;
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the fragment take part in the options-menu callbacks that onOptionsItemSelected and
        // subclasses' onCreateOptionsMenu rely on.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // The up arrow reports android.R.id.home and is handled as a back press and marked
        // consumed. Other items return false so the host can handle them.
        if(item.getItemId() == android.R.id.home){
            getActivity().onBackPressed();
            ret = true;
        }
        return ret;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getView() != null) {
            getView().setBackgroundColor(ResourcesCompat.getColor(getResources(), getBackgroundColorRes(), null));
            // A clickable root consumes touches, so taps on empty areas do not reach a page
            // layered underneath.
            getView().setClickable(true);
        }
        View toolbar = findView(R.id.toolbar);
        if(toolbar != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar((Toolbar) toolbar);
            getActionBar().setDisplayShowHomeEnabled(false);
        }

        initView(savedInstanceState);
        View fakeStatusBar = findView(R.id.fake_status_bar);
        if (fakeStatusBar != null && isFakeStatusBarEnabled()) {
            // From KitKat on, the fake bar is resized to the status bar height; on older versions
            // it keeps its layout height. Subclasses opt out through isFakeStatusBarEnabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //status bar height
                int statusBarHeight = getStatusBarHeight();
                ViewGroup.LayoutParams params = fakeStatusBar.getLayoutParams();
                params.height = statusBarHeight;
                fakeStatusBar.setLayoutParams(params);
            }
        }
    }


}
