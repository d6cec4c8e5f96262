/*
 * Asks the user to rate the app and opens the current channel's store page, recording that in the
 * "rate" preferences file. showRateIfNeeded checks a static showing flag and isRateDone before
 * building the dialog. Its positive button goes through rateApp, which marks the app rated, opens
 * the store and notifies a RateCallback context.
 */
package com.lordavia.core.rate;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.lordavia.core.R;
import com.lordavia.core.activity.dialog.ExitDialogFragment;
import com.lordavia.core.channel.StoreManager;

import java.lang.ref.WeakReference;

public class RateDialog {
    /**
     * Static, so it covers every context. The dialog's dismiss listener clears it.
     */
    private static boolean dialogShowing = false;

    public interface RateCallback {
        void onRated();
    }

    /**
     * 打开应用商店进行评论
     */
    public static void rateApp(Context context) {
        // Saved before the store opens, so the app counts as rated even if no store activity
        // starts.
        saveCommented(context, true);
        StoreManager.getInstance().openStore(context, context.getPackageName());
        if (context instanceof RateCallback) {
            ((RateCallback) context).onRated();
        }
    }


    private static void saveStartUpTimes(Context context, int times) {
        getPrefs(context).edit().putInt("start_up_times", times).apply();
    }

    private static void saveCommented(Context context, boolean commented) {
        getPrefs(context).edit().putBoolean("is_commented", commented).apply();
    }

    public static void showExitDialog(AppCompatActivity activity, String adUnitId) {
        ExitDialogFragment.newInstance(adUnitId).show(activity.getSupportFragmentManager(), "BottomExitDialogFragment");
    }

    /**
     * 如果需要显示评论，则显示
     */
    public static void showRateIfNeeded(WeakReference<Context> contextWeakReference) {
        // A cleared reference means the context is gone, so nothing is shown.
        Context context = contextWeakReference.get();
        if (context != null) {
            if (!dialogShowing && shouldShowRate(context)) {
                showRateDialog(context);
            }
        }
    }

    public static boolean isRateDone(Context context) {
        // Only these channels track rating. Any other channel counts as done and is never
        // prompted.
        if (StoreManager.getInstance().isGooglePlay() || StoreManager.getInstance().isSamsungChannel()) {
            return getPrefs(context).getBoolean("is_commented", false);
        }
        return true;
    }

    public static int getStartUpTimes(Context context) {
        return getPrefs(context).getInt("start_up_times", 0);
    }

    public static void incrementStartUpTimes(Context context) {
        int times = getStartUpTimes(context);
        // The count stops at 3: 0, 1, 2, 3, then it stays 3.
        if (times < 3) {
            saveStartUpTimes(context, times + 1);
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("rate", Context.MODE_PRIVATE);
    }

    private static boolean shouldShowRate(Context context) {
        return !isRateDone(context);
    }

    private static void showRateDialog(final Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_comment_dialog, null);
        new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(R.string.goto_now, (dialog, which) -> rateApp(context))
                .setNegativeButton(R.string.no_thanks, (dialog, which) -> {
                })
                .setOnDismissListener(dialog -> dialogShowing = false)
                .show();
        // Set after show(). Pressing either button or cancelling dismisses the dialog and clears
        // it.
        dialogShowing = true;
    }
}
