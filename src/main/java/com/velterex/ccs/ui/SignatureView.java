/*
 * Collects touches into a single Path. A down event starts a new subpath, every other event
 * extends it with a line, and the view then redraws. onDraw fills the background and strokes the
 * path. getImage renders the same drawing into a bitmap, and clearSignature empties the path under
 * a new background colour.
 */
package com.velterex.ccs.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The pad SignatureActivity shows: finger strokes are drawn as paths on a background colour.
 */
public class SignatureView extends View {
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int bgColor = Color.WHITE;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(bgColor);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every action other than down, including up, adds a line to the touch point, so the lift
        // point also ends the stroke.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            path.moveTo(event.getX(), event.getY());
        else
            path.lineTo(event.getX(), event.getY());
        invalidate();
        return true;
    }

    /**
     * The drawing as a bitmap of the view's size, 1x1 while the view has no size.
     */
    public Bitmap getImage() {
        // The sides are at least 1 because a bitmap cannot be created with a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    public void clearSignature(int color) {
        bgColor = color;
        path.reset();
        invalidate();
    }
}
