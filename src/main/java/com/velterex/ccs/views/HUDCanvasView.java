/*
 * Custom View that keeps an ordered list of shapes, each with a fill and an optional outline, and
 * paints them on every draw. addShape returns the HUDShape handle that removeShape later accepts.
 * onDraw stretches every shape to the view size minus padding, then paints its fill and its
 * border. The add, remove and clear methods only edit the list and never call invalidate, so
 * changes show at the next redraw.
 */
package com.velterex.ccs.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class HUDCanvasView extends View {
    /**
     * List order is paint order; the list changes only through the methods below.
     */
    private ArrayList<HUDShape> shapes = new ArrayList<HUDShape>();
    
    public HUDCanvasView(Context context) {
        super(context);
    }

    public HUDCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HUDCanvasView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
	    int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        // Example: a width of 200 with 10 px padding on each side gives a content width of 180.
        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;
	    
	    // Shapes paint in insertion order, so later ones cover earlier ones. Each is resized to
	    // the padded content size on every draw and drawn inside the padding.
	    canvas.save();
	    canvas.translate(paddingLeft, paddingTop);
	    for (HUDShape hs : shapes) {
	    	hs.getShape().resize(contentWidth, contentHeight);
	    	hs.draw(canvas);
	    }
	    canvas.restore();
	}
	
	/**
	 * Keep the returned handle to remove this shape later.
	 */
	public HUDShape addShape(Shape shape, Paint paint) {
		HUDShape shapeEx = new HUDShape(shape, paint);
		shapes.add(shapeEx);
		return shapeEx;
	}
	
	public HUDShape addShape(Shape shape, Paint paint, Paint border) {
		HUDShape shapeEx = new HUDShape(shape, paint, border);
		shapes.add(shapeEx);
		return shapeEx;
	}
	
	public void removeShape(HUDShape shape) {
		// HUDShape does not override equals, so this matches by identity; an unknown handle leaves
		// the list unchanged.
		shapes.remove(shape);
	}
	
	public void removeShape(int index) {
		// Later shapes shift down one index; an out-of-range index throws
		// IndexOutOfBoundsException.
		shapes.remove(index);
	}
	
	public void clear() {
		shapes.clear();
	}
	
	public class HUDShape {
		private final Shape mShape;
		private final Paint mPaint;
		private final Paint mBorder;
		
		public HUDShape(Shape shape, Paint paint) {
			mShape = shape;
			mPaint = paint;
			mBorder = null;
		}
		
		public HUDShape(Shape shape, Paint paint, Paint border) {
			mShape = shape;
			mPaint = paint;
			mBorder = border;
			// This changes the caller's Paint object itself, so any other user of that Paint also
			// draws in stroke style.
			mBorder.setStyle(Paint.Style.STROKE);
		}
		
		public void draw(Canvas canvas) {
			// The border is painted after the fill so the outline sits on top.
			mShape.draw(canvas, mPaint);
			if (mBorder != null)
				mShape.draw(canvas, mBorder);
		}
		
		/**
		 * @return the shape
		 */
		public Shape getShape() {
			return mShape;
		}
	}
}
