/*
 * Holds capture width, height and frame rate in a native object, whose handle getHandle returns.
 * Each setter passes the value to the native object and then stores a Java copy. The getters read
 * only that copy, so they report 0 until a setter runs, whatever the native default is.
 */
package com.pelvifen;

/**
 * Parameters of local video capturer (0 keeps the current value)
 */
@SuppressWarnings("unused")
public class VideoData {

    public long getHandle() { return nativeHandle_; }

    public VideoData() { nativeHandle_ = getDefault(); }

    public void setWidth(int w) {
        setWidth(nativeHandle_, w);
        width_ = w;
    }
    public int getWidth() { return width_; }

    public void setHeight(int h) {
        setHeight(nativeHandle_, h);
        height_ = h;
    }
    public int getHeight() { return height_; }

    public void setFramerate(int f) {
        setFramerate(nativeHandle_, f);
        framerate_ = f;
    }
    public int getFramerate() { return framerate_; }

    private final long nativeHandle_;
    private int width_ = 0;
    private int height_ = 0;
    private int framerate_ = 0;

    private native long getDefault();

    private native void setWidth(long handle, int w);
    private native void setHeight(long handle, int h);
    private native void setFramerate(long handle, int f);
}
