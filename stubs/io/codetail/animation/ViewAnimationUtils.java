// Small replacement for the circular-reveal library's ViewAnimationUtils: it hands on to the
// framework's android.view.ViewAnimationUtils circular reveal.
package io.codetail.animation;

import android.view.View;

public final class ViewAnimationUtils {
    private ViewAnimationUtils() {
    }

    /**
     * Calls the framework directly, so it needs API 21 or later; the library also reveals on older
     * releases.
     */
    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        return new SupportAnimator(android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius));
    }
}
