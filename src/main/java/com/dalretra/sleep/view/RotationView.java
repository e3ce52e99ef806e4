/*
 * A custom view that animates an open white arc over half a second. startAnimation records a start
 * time and invalidates, and each onDraw derives progress from elapsed time, scales opacity and
 * sweep by it, then requests another frame until progress is full.
 */
package com.dalretra.sleep.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RotationView extends View {
    public RotationView(Context context) {
        this(context, null);
    }

    public RotationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotationView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public RotationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        paint = new Paint();
        paint.setColor(Color.WHITE);// 设置为白色
        paint.setAntiAlias(true); // 消除锯齿
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE); // 绘制空心圆或 空心矩形
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    public void setClockWise(boolean clockWise) {
        this.clockWise = clockWise;
    }

    final long TM_DURATION = 500;
    long tmStart = 0;
    boolean clockWise = true;

    /**
     * Passing false sets tmStart to 0, which onDraw treats as zero progress, giving a transparent
     * arc with no sweep.
     */
    public void startAnimation(boolean start) {
        if (start) {
            tmStart = System.currentTimeMillis();
        } else {
            tmStart = 0;
        }

        this.invalidate();
    }

    Paint paint;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Elapsed time is capped at TM_DURATION; for example, 250 ms after starting gives tm=250,
        // alpha 127 and a 135-degree sweep.
        long tm = Math.min(System.currentTimeMillis() - tmStart, TM_DURATION);

        if (tmStart == 0) {
            tm = 0;
        }

        // Layout previews show the finished arc.
        if (isInEditMode()) {
            tm = TM_DURATION;
        }

        paint.setAlpha((int) (255 * tm / TM_DURATION));
        // Counter-clockwise starts at 90 degrees and sweeps negatively, while clockwise starts at
        // 180 degrees; both are inset 2 pixels from each edge.
        if (!clockWise) {
            canvas.drawArc(2, 2, getWidth() - 2, getHeight() - 2, 90, -270 * tm / TM_DURATION, false, paint); // 绘制白色圆弧
        } else {
            canvas.drawArc(2, 2, getWidth() - 2, getHeight() - 2, 180, 270 * tm / TM_DURATION, false, paint); // 绘制白色圆弧
        }

        // Frames keep being requested while the capped time is below TM_DURATION.
        if (tm < TM_DURATION) {
            postInvalidate();
        }
    }
}
