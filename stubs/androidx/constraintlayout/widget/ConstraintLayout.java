/*
 * Stand-in for the constraint layout: no constraints are used, so its children are stacked as in a
 * FrameLayout (the web view and the pop-up web views laid over it).
 */
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Constraint attributes are ignored and children are stacked as in a FrameLayout.
 */
public class ConstraintLayout extends FrameLayout {
    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
