/*
 * Draws a horizontal track with two round thumbs marking a start and end time inside a duration,
 * and lets the user drag either thumb. Every change, whether from code or touch, goes through
 * applyRange, which clamps the pair to the duration and keeps a gap of at least one second (or the
 * whole duration if shorter), then redraws and notifies the listener. On press the nearer thumb is
 * picked and it keeps following the finger until release. Times and x positions convert through
 * valueToX and xToValue over a track inset by the thumb radius.
 */
package com.example.tagmusicplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ClipRangeBar extends View {
    public interface Listener {
        /**
         * fromUser is true only for changes made by dragging; setDurationMs and setRange report
         * false.
         */
        void onRangeChanged(long startMs, long endMs, boolean fromUser);
    }

    private static final int THUMB_START = 1;
    private static final int THUMB_END = 2;

    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Listener listener;
    /**
     * Starts at 1 rather than 0 so ratios against the duration never divide by zero before a
     * duration is set.
     */
    private long durationMs = 1L;
    private long startMs;
    private long endMs = 1L;
    /**
     * Zero means no thumb is being dragged; otherwise it holds THUMB_START or THUMB_END.
     */
    private int draggingThumb;
    private float thumbRadius;
    private float inactiveStroke;
    private float activeStroke;

    public ClipRangeBar(Context context) {
        super(context);
        // Sizes are given in dp and multiplied by density to get pixels.
        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 10f * density;
        inactiveStroke = 2f * density;
        activeStroke = 6f * density;
        inactivePaint.setColor(0xFFBDBDBD);
        inactivePaint.setStrokeWidth(inactiveStroke);
        inactivePaint.setStrokeCap(Paint.Cap.ROUND);
        activePaint.setColor(0xFF212121);
        activePaint.setStrokeWidth(activeStroke);
        activePaint.setStrokeCap(Paint.Cap.ROUND);
        thumbPaint.setColor(0xFF212121);
        thumbPaint.setStyle(Paint.Style.FILL);
        // Four thumb radii leaves room for the circles above and below the centered track.
        setMinimumHeight((int) (thumbRadius * 4f));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = Math.max(1L, durationMs);
        // Re-clamps the current range to the new duration; e.g. 5000..9000 becomes 5000..6000 when
        // the duration drops to 6000.
        applyRange(startMs, endMs, false);
    }

    public void setRange(long startMs, long endMs) {
        applyRange(startMs, endMs, false);
    }

    public long getStartMs() {
        return startMs;
    }

    public long getEndMs() {
        return endMs;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Width takes whatever the parent offers; height is at least four thumb radii, then
        // resolved against the parent's constraint.
        int height = Math.max(getSuggestedMinimumHeight(), (int) (thumbRadius * 4f));
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = trackLeft();
        float right = trackRight();
        float y = getHeight() / 2f;
        // The thin inactive line spans the full track, and the thicker active line and thumbs are
        // drawn over it.
        canvas.drawLine(left, y, right, y, inactivePaint);
        float startX = valueToX(startMs);
        float endX = valueToX(endMs);
        canvas.drawLine(startX, y, endX, y, activePaint);
        canvas.drawCircle(startX, y, thumbRadius, thumbPaint);
        canvas.drawCircle(endX, y, thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press anywhere picks the closer thumb and jumps it to the touch point at once,
                // so a tap also moves a thumb.
                draggingThumb = nearestThumb(x);
                // Keeps a scrolling parent from taking over the gesture while a thumb is dragged;
                // released again on up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggingThumb != 0) {
                    moveThumb(x);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggingThumb = 0;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    private void moveThumb(float x) {
        long value = xToValue(x);
        // Same gap rule as applyRange; limiting the dragged thumb here keeps it from pushing the
        // other one along, e.g. with end at 8000 the start stops at 7000.
        long minGap = Math.min(1000L, Math.max(1L, durationMs));
        if (draggingThumb == THUMB_START) {
            applyRange(Math.min(value, endMs - minGap), endMs, true);
        } else if (draggingThumb == THUMB_END) {
            applyRange(startMs, Math.max(value, startMs + minGap), true);
        }
    }

    /**
     * Clamps start to 0..duration-minGap first, then end to start+minGap..duration. Example:
     * duration 10000 and request 9500..9800 give minGap 1000, start 9000, end 10000. A duration
     * under one second makes minGap equal to it, so the range always becomes the whole duration.
     */
    private void applyRange(long nextStart, long nextEnd, boolean fromUser) {
        long minGap = Math.min(1000L, Math.max(1L, durationMs));
        long clampedStart = clamp(nextStart, 0L, durationMs - minGap);
        long clampedEnd = clamp(nextEnd, clampedStart + minGap, durationMs);
        // Unchanged values skip the listener, but a drag still redraws.
        if (clampedStart == startMs && clampedEnd == endMs) {
            if (fromUser) invalidate();
            return;
        }
        startMs = clampedStart;
        endMs = clampedEnd;
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(startMs, endMs, fromUser);
        }
    }

    private int nearestThumb(float x) {
        float startDistance = Math.abs(x - valueToX(startMs));
        float endDistance = Math.abs(x - valueToX(endMs));
        // Ties go to the start thumb, which decides which one moves when both sit at the same x.
        return startDistance <= endDistance ? THUMB_START : THUMB_END;
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float valueToX(long valueMs) {
        float left = trackLeft();
        float right = trackRight();
        float ratio = durationMs <= 0L ? 0f : (float) valueMs / durationMs;
        // The ratio is capped to 0..1 so out-of-range values draw at the track ends.
        return left + Math.max(0f, Math.min(1f, ratio)) * (right - left);
    }

    private long xToValue(float x) {
        float left = trackLeft();
        float right = trackRight();
        // Kept at least 1 pixel so the division holds before layout gives the track a width.
        // Example: track 100..500, duration 60000, x=300 gives ratio 0.5 and 30000 ms.
        float width = Math.max(1f, right - left);
        float ratio = Math.max(0f, Math.min(1f, (x - left) / width));
        return Math.round(ratio * durationMs);
    }

    private static long clamp(long value, long min, long max) {
        // When the bounds cross, the lower bound wins.
        if (max < min) return min;
        return Math.max(min, Math.min(max, value));
    }
}
