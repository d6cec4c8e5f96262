/*
 * Gives every subclass its content view in onCreate from the layout resource it returns, after the
 * AppCompat setup in super.onCreate.
 */
package com.lordavia.gifmaker.component;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatActivity;

/**
 * Base for the app's plain activities: shows the layout that getLayoutRes() names.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected abstract @LayoutRes
    int getLayoutRes();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutRes());
    }
}
