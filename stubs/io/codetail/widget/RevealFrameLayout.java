// Small replacement for the circular-reveal library's RevealFrameLayout: the framework's reveal
// clips the child itself, so a plain FrameLayout holds it.
package io.codetail.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RevealFrameLayout extends FrameLayout {
    public RevealFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
