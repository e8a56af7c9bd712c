/*
 * Watches device tilt through an OrientationEventListener and reports an orientation to a single
 * callback. setOrientationListener must be called before StartWatch, because the sensor callback
 * calls listener without a null check. StartWatch creates the sensor listener once and enables it,
 * StopWatch disables it, and destroy also drops it so that the next StartWatch builds a new one.
 */
package com.draribex.Utils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

public class OrientationChang {
    private OrientationEventListener mOrientationListener;
    OrientationListener listener;
    private Context mContext;

    public OrientationChang(Context context) {
        mContext = context.getApplicationContext();//防止context内存泄露
    }

    public void StartWatch() {
        if (mOrientationListener == null) {
            mOrientationListener = new OrientationEventListener(mContext, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int rotation) {
                    //根据手机角度通知方向变化
                    if (rotation >= 225 && rotation <= 315) {
                        listener.changeScape(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else if (rotation >= 45 && rotation <= 135) {
                        listener.changeScape(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                }
            };
        }
        mOrientationListener.enable();
    }


    /**
     * 停止监听手机方向
     */
    public void StopWatch() {
        if (mOrientationListener != null)
            mOrientationListener.disable();
    }

    /**
     * 销毁手机方向监听对象
     */
    public void destroy() {
        StopWatch();
        mOrientationListener = null;
    }

    public interface OrientationListener {
        void changeScape(int scape);
    }

    public void setOrientationListener(OrientationListener listener) {
        this.listener = listener;
    }
}
