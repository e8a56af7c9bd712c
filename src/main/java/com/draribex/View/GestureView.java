/*
 * Turns touches on a media player surface into playback gestures. Each touch goes through onTouch
 * into a GestureDetector fed by PlayerGestureHelper, whose callbacks arrive in
 * MyPlayerGestureListener. On each down event the listener records the duration, position, music
 * volume and window brightness. Later scroll callbacks compute new values from the total finger
 * travel since that down event, measured against those recorded values, and pass them on to
 * GestureListener. On up or cancel, the final seek position and the end of the scroll gesture are
 * reported. Without a listener, or with gestures disabled, every callback does nothing.
 */
package com.draribex.View;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public final class GestureView extends View implements View.OnTouchListener {
    /**
     * Media length in milliseconds, read on each down event; 0 until then.
     */
    private int mDuration = 0;
    private AudioManager mAudioManager;
    private GestureDetector mGestureDetector;
    private PlayerGestureHelper mGestureHelper;
    private GestureListener mGestureListener;
    private boolean mGestureEnable = true;
    private Window mWindow;
    private int mMaxVolume = 0;
    /**
     * Last clamped seek target, kept so onTouch can report it on release.
     */
    private int mNewProgress = 0;
    private int mOldProgress = 0;
    private int mOldVolume = 0;
    /**
     * Brightness from 0 to 1 at touch start; the base for every brightness scroll.
     */
    private float mOldBrightness = 0;

    public GestureView(Context context) {
        super(context);
        init(context);
    }

    public GestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GestureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // 手势控制器
        mGestureHelper = new PlayerGestureHelper(context, new MyPlayerGestureListener());
        mGestureDetector = new GestureDetector(getContext(), mGestureHelper);
        // 设置播放器宽高
        post(() -> mGestureHelper.setPlayerSize(getWidth(), getHeight()));
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 禁用手势
        if (!mGestureEnable) return false;
        // Handled before the detector sees the event, so the helper still reports the mode of the
        // gesture that is ending. The event is then passed to the detector as usual.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            PlayerGestureHelper.GestureMode gestureMode = mGestureHelper.getGestureMode();
            if (gestureMode == PlayerGestureHelper.GestureMode.PROGRESS) {
                if (mGestureListener != null)
                    mGestureListener.onGestureProgressUp(mNewProgress, mDuration);
            }
            // Any of the three scroll modes ends with onScrollGestureEnd; taps do not.
            if (gestureMode == PlayerGestureHelper.GestureMode.PROGRESS ||
                    gestureMode == PlayerGestureHelper.GestureMode.BRIGHTNESS ||
                    gestureMode == PlayerGestureHelper.GestureMode.VOLUME) {
                if (mGestureListener != null)
                    mGestureListener.onScrollGestureEnd();
            }
            if (mGestureListener != null)
                mGestureListener.onActionUp();
        }
        return mGestureDetector.onTouchEvent(event);
    }

    public void setGestureEnable(boolean gestureEnable) {
        mGestureEnable = gestureEnable;
    }

    public void setGestureListener(GestureListener gestureListener) {
        mGestureListener = gestureListener;
    }

    /**
     * Dragging up the full view height adds 2.0, so half the height covers the whole 0 to 1 range.
     * Example: height 1000, start y 800, now 550 gives 250*2/1000 = 0.5; an old value of 0.5 then
     * becomes 1.0. The result is clamped to 0..1.
     */
    private float getNewBrightness(float startY, float y) {
        float yMoved = (startY - y) * 2 / getHeight();
        float newBrightness = mOldBrightness + yMoved;
        if (newBrightness < 0) {
            newBrightness = 0;
        } else newBrightness = Math.min(newBrightness, 1);
        return newBrightness;
    }


    /**
     * 分段增加进度,
     * 时间越长增长的进度越小
     *
     * @param x      x
     * @param xStart x
     * @return float
     */
    private float getNewProgress(float x, float xStart) {
        // Positive when the finger has moved right, which seeks forward.
        float xMoved = x - xStart;
        float newProgress;
        int mul;

        // Thresholds are 1 hour, 30 minutes and 10 minutes in milliseconds. Media from 3 to 10
        // minutes long still uses the divisor 2.
        if (mDuration >= 1000 * 60 * 60) mul = 10;
        else if (mDuration >= 1000 * 60 * 30) mul = 5;
        else if (mDuration >= 1000 * 60 * 10) mul = 3;
        else mul = 2;

        // Media shorter than 3 minutes maps the full width to the full duration. Example for 2
        // hours: a 100 px drag on a 1000 px view gives 0.1*7,200,000/10 = 72,000 ms. The sum is
        // not clamped here; onGestureProgress clamps it.
        if (mDuration < 180000) newProgress = xMoved / getWidth() * mDuration;
        else newProgress = ((xMoved / getWidth()) * mDuration) / mul;
        newProgress = mOldProgress + newProgress;
        return newProgress;
    }

    /**
     * getDuration, getCurrent and getActivityWindow are queried on each down event. The other
     * methods only report gestures and their results.
     */
    public interface GestureListener {
        void onDown();

        int getCurrent();

        int getDuration();

        Window getActivityWindow();

        void onGestureDoubleTap();

        void onGestureSingleTap();

        void onDoubleTapEvent();

        void onGestureProgressUp(int newProgress, int duration);

        void onActionUp();

        void onShowPress();

        void onLongPress();

        void onGestureBrightness(float brightness);

        void onGestureVolume(int newVolume, int maxVolume);

        void onGestureProgress(int newProgress, int duration);

        void onScrollGestureEnd();
    }

    class MyPlayerGestureListener implements PlayerGestureHelper.OnPlayerGestureListener {

        @Override
        public void onDown(MotionEvent event) {
            if (!mGestureEnable || mGestureListener == null) return;
            // Recorded once per touch, so each scroll is measured from the state at touch start
            // and not from the previous step.
            mDuration = mGestureListener.getDuration();
            mOldProgress = mGestureListener.getCurrent();
            mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            mOldVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mWindow = mGestureListener.getActivityWindow();
            if (mWindow != null) {
                WindowManager.LayoutParams lp = mWindow.getAttributes();
                mOldBrightness = lp.screenBrightness;
                // -1 means no override, so the window follows the system setting. Scrolling then
                // starts from mid brightness.
                if (mOldBrightness == -1) mOldBrightness = 0.5f;
            }
            mGestureListener.onDown();
        }

        @Override
        public void onGestureBrightness(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!mGestureEnable || mGestureListener == null) return;
            float brightness = getNewBrightness(e1.getY(), e2.getY());
            // Without a window the value is still computed and reported, but it is not applied.
            if (mWindow != null) {
                WindowManager.LayoutParams lp = mWindow.getAttributes();
                lp.screenBrightness = brightness;
                mWindow.setAttributes(lp);
            }
            mGestureListener.onGestureBrightness(brightness);
        }

        @Override
        public void onGestureDoubleTap(MotionEvent event) {
            if (!mGestureEnable || mGestureListener == null) return;
            mGestureListener.onGestureDoubleTap();
        }

        @Override
        public void onGestureProgress(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!mGestureEnable || mGestureListener == null) return;
            // The duration may have been 0 at touch start, for example before the media knew its
            // length, so it is read again here.
            if (mDuration == 0) {
                mDuration = mGestureListener.getDuration();
            }
            float progress = getNewProgress(e2.getX(), e1.getX());
            // Clamps to 0..duration because getNewProgress can go past either end.
            if (progress > mDuration) {
                progress = mDuration;
            } else if (progress < 0) {
                progress = 0;
            }
            mNewProgress = (int) progress;
            mGestureListener.onGestureProgress(mNewProgress, mDuration);
        }

        @Override
        public void onGestureSingleTap(MotionEvent event) {
            if (!mGestureEnable || mGestureListener == null) return;
            mGestureListener.onGestureSingleTap();
        }

        @Override
        public void onGestureVolume(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!mGestureEnable || mGestureListener == null) return;
            // The full view height equals twice the maximum volume. Example: max 15, height 1000,
            // a 200 px drag upward gives 200*30/1000 = 6; old volume 5 becomes 11. The int cast
            // truncates before clamping to 0..max.
            int volume = (int) (((e1.getY() - e2.getY()) * (mMaxVolume * 2)) / getHeight() + mOldVolume);
            if (volume < 0) volume = 0;
            else volume = Math.min(volume, mMaxVolume);
            // FLAG_PLAY_SOUND plays the system volume tone on each change.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
            mGestureListener.onGestureVolume(volume, mMaxVolume);
        }

        @Override
        public void onDoubleTapEvent(MotionEvent event) {
            if (!mGestureEnable || mGestureListener == null) return;
            mGestureListener.onDoubleTapEvent();
        }

        @Override
        public void onLongPress(MotionEvent event) {
            if (!mGestureEnable || mGestureListener == null) return;
            mGestureListener.onLongPress();
        }

        @Override
        public void onShowPress(MotionEvent event) {
            if (!mGestureEnable || mGestureListener == null) return;
            mGestureListener.onShowPress();
        }
    }
}
