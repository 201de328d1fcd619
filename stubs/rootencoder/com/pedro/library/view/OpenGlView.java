// 替身（stand-in）：RootEncoder 库（摄像头/编码器/RTMP 的设备封装）的替身，按本项目调用方写成，只含被调用的成员。
package com.pedro.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** 预览 view：布局可直接 inflate 的 SurfaceView */
public class OpenGlView extends SurfaceView {
    public OpenGlView(Context context) {
        super(context);
    }

    public OpenGlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
