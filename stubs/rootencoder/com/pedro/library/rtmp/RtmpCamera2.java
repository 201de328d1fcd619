// 替身（stand-in）：RootEncoder 库（摄像头/编码器/RTMP 的设备封装）的替身，按本项目调用方写成，只含被调用的成员。
package com.pedro.library.rtmp;

import android.content.Context;

import com.pedro.common.ConnectChecker;
import com.pedro.library.base.Camera2Base;
import com.pedro.library.view.OpenGlView;

public class RtmpCamera2 extends Camera2Base {
    public RtmpCamera2(Context context, ConnectChecker connectChecker) {
        super(context, connectChecker);
    }

    /**
     * Only the view's context is kept here; in RootEncoder this constructor also draws the camera
     * preview into the given view.
     */
    public RtmpCamera2(OpenGlView openGlView, ConnectChecker connectChecker) {
        super(openGlView.getContext(), connectChecker);
    }
}
