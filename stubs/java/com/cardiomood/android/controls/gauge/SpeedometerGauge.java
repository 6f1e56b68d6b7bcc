// Stand-in for cardiomood's SpeedometerGauge (android-widgets): keeps its values and draws a plain half-disc gauge.
package com.cardiomood.android.controls.gauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SpeedometerGauge extends View {
    public interface LabelConverter {
        String getLabelFor(double progress, double maxProgress);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<double[]> ranges = new ArrayList<>();
    private double maxSpeed = 100;
    private double majorTickStep = 20;
    private int minorTicks = 1;
    private double speed;
    private String unitsText = "";
    private int unitsTextColor = Color.WHITE;
    private LabelConverter labelConverter;
    private float cx, cy, r;

    public SpeedometerGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
        invalidate();
    }

    public void setLabelConverter(LabelConverter labelConverter) {
        this.labelConverter = labelConverter;
        invalidate();
    }

    public void setUnitsText(String unitsText) {
        this.unitsText = unitsText;
        invalidate();
    }

    public String getUnitsText() {
        return unitsText;
    }

    public void setMajorTickStep(double majorTickStep) {
        this.majorTickStep = majorTickStep;
        invalidate();
    }

    public void setMinorTicks(int minorTicks) {
        this.minorTicks = minorTicks;
        invalidate();
    }

    public void addColoredRange(double begin, double end, int color) {
        ranges.add(new double[]{begin, end, color});
        invalidate();
    }

    /** Moves the needle at once; the duration and delay of the animation are ignored. */
    public void setSpeed(double speed, long duration, long startDelay) {
        this.speed = speed;
        invalidate();
    }

    public double getSpeed() {
        return speed;
    }

    public void setUnitsTextColor(int unitsTextColor) {
        this.unitsTextColor = unitsTextColor;
        invalidate();
    }

    private float angle(double value) {
        return (float) (180 + 180 * value / maxSpeed);
    }

    private float x(float f, double value) {
        return cx + f * r * (float) Math.cos(Math.toRadians(angle(value)));
    }

    private float y(float f, double value) {
        return cy + f * r * (float) Math.sin(Math.toRadians(angle(value)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        r = Math.min(getWidth() / 2f, getHeight() - 8f) - 4;
        if (r <= 0 || maxSpeed <= 0) {
            return;
        }
        cx = getWidth() / 2f;
        cy = r + 4;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF3A3A3A);
        canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), 180, 180, true, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r / 12);
        RectF rim = new RectF(cx - r * 0.9f, cy - r * 0.9f, cx + r * 0.9f, cy + r * 0.9f);
        for (double[] range : ranges) {
            paint.setColor((int) range[2]);
            canvas.drawArc(rim, angle(range[0]), angle(range[1]) - angle(range[0]), false, paint);
        }

        paint.setStrokeWidth(2);
        paint.setColor(Color.LTGRAY);
        paint.setTextSize(r / 8);
        paint.setTextAlign(Paint.Align.CENTER);
        double step = majorTickStep / (minorTicks + 1);
        for (int i = 0; step > 0 && i * step <= maxSpeed; i++) {
            double v = i * step;
            boolean major = i % (minorTicks + 1) == 0;
            float inner = major ? 0.7f : 0.75f;
            canvas.drawLine(x(0.8f, v), y(0.8f, v), x(inner, v), y(inner, v), paint);
            if (major && labelConverter != null) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText(labelConverter.getLabelFor(v, maxSpeed), x(0.58f, v), y(0.58f, v), paint);
                paint.setStyle(Paint.Style.STROKE);
            }
        }

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(r / 30);
        canvas.drawLine(cx, cy, x(0.85f, speed), y(0.85f, speed), paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(unitsTextColor);
        paint.setTextSize(r / 6);
        canvas.drawText(unitsText, cx, cy - r * 0.15f, paint);
    }
}
