/*
 * Forces a square measurement: onMeasure passes the larger of the two incoming measure spec values
 * as both the width and the height spec. The parent FrameLayout then measures itself and its
 * children with that one spec in both directions. The four constructors only pass through to
 * FrameLayout.
 */
package ccom.velterex.ccs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {

    public SquareFrameLayout(Context context) {
        super(context);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Math.max works on the raw spec ints as given, so the larger of the two values wins.
        int width = Math.max(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(width, width);
    }
}
