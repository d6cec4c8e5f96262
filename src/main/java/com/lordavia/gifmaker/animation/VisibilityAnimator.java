/*
 * Wraps a fade of one view whose target state and delay are fixed at construction, so a caller
 * builds one animator per change, optionally sets the listener, and then calls startAnimation.
 */
package com.lordavia.gifmaker.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Fades a view in (visible) or out (not visible) after a start delay in milliseconds. A shown view
 * is made VISIBLE before it fades in; a hidden one becomes GONE once it has faded out. The listener
 * hears the new visibility when the fade ends.
 */
public class VisibilityAnimator {

    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    private final View view;
    private final boolean visible;
    private final int startDelay;
    private VisibilityListener listener;

    public VisibilityAnimator(View view, boolean visible, int startDelay) {
        this.view = view;
        this.visible = visible;
        this.startDelay = startDelay;
    }

    public void setListener(VisibilityListener listener) {
        this.listener = listener;
    }

    public void startAnimation() {
        if (visible) {
            // Alpha goes to 0 before the view becomes visible, so it never shows fully opaque for
            // a frame before the fade starts.
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate()
                .alpha(visible ? 1f : 0f)
                .setStartDelay(startDelay)
                .setDuration(view.getResources().getInteger(android.R.integer.config_shortAnimTime))
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The view becomes GONE only after the fade, so it stays drawn while
                        // fading out; an ended fade-in leaves it VISIBLE.
                        if (!visible) {
                            view.setVisibility(View.GONE);
                        }
                        if (listener != null) {
                            listener.onVisibilityChanged(visible);
                        }
                    }
                });
    }
}
