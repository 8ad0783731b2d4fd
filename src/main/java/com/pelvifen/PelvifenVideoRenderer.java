/*
 * Shows WebRTC video frames in a SurfaceView that is tied to the single shared EGL context from
 * PelvifenEglBase and draws with a GlRectDrawer. It offers its own scaling enum, which is mapped
 * one to one onto the WebRTC scaling types.
 */
package com.pelvifen;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.EglBase;
import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public  class PelvifenVideoRenderer extends SurfaceViewRenderer {

    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL,
        SCALE_ASPECT_BALANCED,
    }

    /**
     * Both constructors bind to the shared EGL context, so PelvifenEglBase.create() must run before
     * any renderer is built.
     */
    public PelvifenVideoRenderer(Context context) { super(context);
        init();
    }

    public PelvifenVideoRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setScalingType(ScalingType scalingType) {
        RendererCommon.ScalingType webrtcScalingType;
        switch (scalingType) {
            case SCALE_ASPECT_FIT: webrtcScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT; break;
            case SCALE_ASPECT_FILL: webrtcScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL; break;
            case SCALE_ASPECT_BALANCED: webrtcScalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED; break;
            // Each current constant has its own case, so this throws only for a constant added
            // later without a mapping.
            default:  throw new IllegalArgumentException();
        }
        super.setScalingType(webrtcScalingType);
    }

    private void init() {
        // Passing null for renderer events means no first-frame or resolution callbacks are
        // delivered to this class.
        super.init(PelvifenEglBase.getInstance().getContext(),
                null, EglBase.CONFIG_PLAIN, new GlRectDrawer());
    }
}
