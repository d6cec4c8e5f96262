/*
 * Bottom-anchored exit dialog whose buttons depend on whether rating is done. If rating is not
 * done, the sure button opens the rating flow and cancel finishes the host activity. Once rating
 * is done, the labels switch to exit and cancel, the rating prompt is hidden, and a native ad for
 * the adUnitId argument is created and attached to ad_container. The native ad is released in
 * onDestroy.
 */
package com.lordavia.core.activity.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.lordavia.ad.AdManager;
import com.lordavia.ad.provider.NativeAd;
import com.lordavia.core.R;
import com.lordavia.core.channel.StoreManager;
import com.lordavia.core.rate.RateDialog;

public class ExitDialogFragment extends DialogFragment {
    protected ViewGroup adContainer;
    private NativeAd nativeAd;

    /**
     * The id travels in the arguments Bundle, so it survives fragment recreation. An empty or
     * missing id means no ad is created.
     */
    public static DialogFragment newInstance(String adUnitId) {
        DialogFragment instance = new ExitDialogFragment();
        Bundle args = new Bundle();
        args.putString("adUnitId", adUnitId);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public int getTheme() {
        return R.style.ActionSheetDialogStyle;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requestFeature has to run before the dialog's content is set, which is why it happens
        // right after the dialog is created.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_bottom_exit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ActionSheetDialogStyle);
        Button btnSure = view.findViewById(R.id.btn_sure);
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        adContainer = view.findViewById(R.id.ad_container);
        // Rating not done: the layout's own texts and rate prompt stay. Sure rates and closes only
        // the dialog, while cancel also finishes the activity.
        if (!RateDialog.isRateDone(getActivity())) {
            btnSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RateDialog.rateApp(getActivity());
                    ExitDialogFragment.this.dismiss();
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ExitDialogFragment.this.dismiss();
                    ExitDialogFragment.this.getActivity().finish();
                }
            });
        } else {
            btnSure.setText(R.string.sure_exit_app);
            btnCancel.setText(android.R.string.cancel);
            btnSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExitDialogFragment.this.dismiss();
                    ExitDialogFragment.this.getActivity().finish();
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ExitDialogFragment.this.dismiss();
                }
            });
            // Users who have rated see no rating prompt, and the ad container is filled instead.
            view.findViewById(R.id.rate_prompt_layout).setVisibility(View.GONE);
            String adUnitId = getArguments().getString("adUnitId");

            if (!TextUtils.isEmpty(adUnitId)) {
                // The store checks override the AdManager platform in the order facebook, xiaomi,
                // qq, and the first match wins. For example, if isFacebook and isXiaomi are both
                // true, the platform is facebook.
                String platform = AdManager.getInstance().getPlatform();
                if (StoreManager.getInstance().isFacebook()) {
                    platform = "facebook";
                } else if (StoreManager.getInstance().isXiaomi()) {
                    platform = "xiaomi";
                } else if (StoreManager.getInstance().isGdt()) {
                    platform = "qq";
                }
                // Any failure, including a null ad or a null container, is printed and swallowed
                // so the dialog still opens.
                try {
                    // Assigned before attachContainer, so if attaching throws, onDestroy still
                    // releases the created ad.
                    nativeAd = AdManager.getInstance().createNativeAd(platform, getActivity(), adUnitId);
                    // Adds the exit_menu trigger to the same tracker that the NativeAd constructor
                    // tagged as native.
                    nativeAd.trackLoad("exit_menu");
                    nativeAd.attachContainer(adContainer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Gravity and a MATCH_PARENT width are set here, once the window exists, to make
                // the dialog a full-width bottom sheet.
                window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    public void onDestroy() {
        // nativeAd is null when rating was not done, the id was empty, or creation failed before
        // assignment.
        if (nativeAd != null) {
            nativeAd.release();
        }
        super.onDestroy();
    }
}
