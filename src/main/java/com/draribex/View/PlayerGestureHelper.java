/*
 * Routes gesture callbacks to an OnPlayerGestureListener and locks each drag into one of progress,
 * brightness or volume. onDown clears the mode, the first scroll past the touch slop fixes it, and
 * later scrolls of that drag go to the matching listener method. setPlayerSize supplies the width
 * that splits vertical drags between brightness and volume.
 */
package com.draribex.View;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class PlayerGestureHelper extends GestureDetector.SimpleOnGestureListener {
    /**
     * May be null; every callback checks it first, so modes are still tracked without a listener.
     */
    private final OnPlayerGestureListener mListener;
    private final int mTouchSlop;
    private float mPlayerWidth;
    private float mPlayerHeight;
    /**
     * Lives for one drag: cleared by onDown, set by the first scroll past the slop, read by
     * getGestureMode.
     */
    private GestureMode mGestureMode = GestureMode.NONE;

    public PlayerGestureHelper(Context context, OnPlayerGestureListener gestureListener) {
        mListener = gestureListener;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public GestureMode getGestureMode() {
        return mGestureMode;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (mListener != null) mListener.onGestureDoubleTap(e);
        return super.onDoubleTap(e);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        if (mListener != null) mListener.onDoubleTapEvent(e);
        return super.onDoubleTapEvent(e);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        mGestureMode = GestureMode.NONE;
        if (mListener != null) mListener.onDown(e);
        return true; // 必须返回true，否则无法接收后续手势事件
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (mListener != null) mListener.onLongPress(e);
        super.onLongPress(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The scroll event that picks the mode is not forwarded; only the scrolls after it reach
        // the listener. The horizontal check comes first, so a move past the slop on both axes
        // counts as progress. A move past the slop only diagonally goes by its larger axis.
        if (mGestureMode == GestureMode.NONE) {
            GestureMode mode;
            // The distances are the change since the previous scroll callback, not since the down
            // event. With a slop of 8, a delta of (6, 6) has length about 8.49, so it passes, and
            // with equal axes picks PROGRESS.
            boolean pastSlop = Math.hypot(distanceX, distanceY) > mTouchSlop;
            if (Math.abs(distanceX) > mTouchSlop || pastSlop && Math.abs(distanceX) >= Math.abs(distanceY)) {
                mode = GestureMode.PROGRESS;
            } else if (pastSlop) {
                // The side comes from the down event e1, not the current touch. Until
                // setPlayerSize runs, the width is 0, so only a negative x would pick BRIGHTNESS.
                mode = (e1.getX() < mPlayerWidth / 2f) ? GestureMode.BRIGHTNESS : GestureMode.VOLUME;
            } else {
                return true; // 移动距离很小，忽略
            }
            // Stays fixed until the next onDown, even if the drag later changes direction.
            mGestureMode = mode;
        } else if (mGestureMode == GestureMode.PROGRESS) {
            if (mListener != null) mListener.onGestureProgress(e1, e2, distanceX, distanceY);
        } else if (mGestureMode == GestureMode.BRIGHTNESS) {
            if (mListener != null) mListener.onGestureBrightness(e1, e2, distanceX, distanceY);
        } else if (mGestureMode == GestureMode.VOLUME) {
            if (mListener != null) mListener.onGestureVolume(e1, e2, distanceX, distanceY);
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        if (mListener != null) mListener.onShowPress(e);
        super.onShowPress(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // When this helper is the detector's double-tap listener, this fires only once a second
        // tap is ruled out.
        if (mListener != null) mListener.onGestureSingleTap(e);
        return super.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return super.onSingleTapUp(e);
    }

    /**
     * Only the width is read by the shown code, so it must track the player's current size for the
     * left/right split.
     */
    public void setPlayerSize(float width, float height) {
        mPlayerWidth = width;
        mPlayerHeight = height;
    }

    /**
     * getIndex and getByIndex use declaration order: NONE is 0 and PROGRESS is 3.
     */
    public enum GestureMode {
        NONE,
        BRIGHTNESS,
        VOLUME,
        PROGRESS;
        private static final GestureMode[] VALUES = values();

        public int getIndex() {
            return ordinal();
        }

        /**
         * Inverse of getIndex. For example, 3 gives PROGRESS, while -1 or 4 throws instead of
         * returning null.
         */
        public static GestureMode getByIndex(int index) {
            if (index < 0 || index >= VALUES.length) {
                throw new IllegalArgumentException("Invalid index for GestureMode enum");
            }
            return VALUES[index];
        }
    }

    public interface OnPlayerGestureListener {
        void onDoubleTapEvent(MotionEvent e);

        void onDown(MotionEvent e);

        void onGestureBrightness(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        void onGestureDoubleTap(MotionEvent e);

        void onGestureProgress(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        void onGestureSingleTap(MotionEvent e);

        void onGestureVolume(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        void onLongPress(MotionEvent e);

        void onShowPress(MotionEvent e);
    }

}
