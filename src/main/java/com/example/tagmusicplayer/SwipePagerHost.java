/*
 * Detects a sideways finger swipe over whatever children it hosts and reports its direction to a
 * Listener. onInterceptTouchEvent records where the gesture starts and takes the gesture over once
 * movement is clearly horizontal. From then on, onTouchEvent measures the total horizontal travel
 * at lift. Both methods share downX, so the down event must pass through interception first.
 */
package com.example.tagmusicplayer;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipePagerHost extends FrameLayout {
    public interface Listener {
        void onSwipeLeft();

        void onSwipeRight();
    }

    private final int touchSlop;
    private final int swipeThreshold;
    private Listener listener;
    private float downX;
    private float downY;
    private boolean horizontal;

    public SwipePagerHost(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Rounded to whole pixels: at density 2.0, 48 * 2 + 0.5 = 96.5, which truncates to 96 px.
        swipeThreshold = (int) (48 * density + 0.5f);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // 忽略子视图的请求，始终保留拦截水平滑动的能力。
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                horizontal = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // Claims the gesture only when sideways travel exceeds the system touch slop and
                // is more than 1.25 times the vertical travel. With dx 30, dy 20 and a smaller
                // slop, 30 > 25 so it intercepts; with dy 25 the gesture stays with the children.
                if (!horizontal && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) * 1.25f) {
                    horizontal = true;
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
            float dx = event.getX() - downX;
            // Travel of at least the threshold to the left (negative dx) fires onSwipeLeft, the
            // same to the right fires onSwipeRight, and anything shorter fires nothing.
            if (dx <= -swipeThreshold) {
                listener.onSwipeLeft();
            } else if (dx >= swipeThreshold) {
                listener.onSwipeRight();
            }
        }
        // Returning true for every event keeps this view receiving the rest of the gesture,
        // including ACTION_UP, even when no child consumed the down event.
        return true;
    }
}
