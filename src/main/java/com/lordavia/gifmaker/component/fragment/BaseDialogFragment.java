/*
 * Base for dialogs shown as a sheet along the bottom of the screen. Subclasses give a layout id
 * and may give a height through getHeight, which defaults to wrap content. The dialog is created
 * without a title bar, and each onStart resizes its window to full width at that height with
 * bottom gravity. When the host context implements MainCallbacks it is kept in listener, so
 * subclasses can report results.
 */
package com.lordavia.gifmaker.component.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lordavia.gifmaker.R;
import com.lordavia.gifmaker.component.MainCallbacks;

public abstract class BaseDialogFragment extends DialogFragment {


    protected MainCallbacks listener;

    @Override
    public int getTheme() {
        return R.style.ActionSheetDialogStyle;
    }

    protected abstract int getLayoutId();

    /**
     * Subclasses may return a pixel height or a LayoutParams constant; onStart reads it each time
     * the dialog starts.
     */
    protected int getHeight(){
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof MainCallbacks){
            listener = (MainCallbacks) context;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        //makes dialog wider and move it to bottom
        final Dialog dialog = getDialog();
        if (dialog != null) {
            final Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, getHeight());
        }
    }
}
