package com.pelvifen;

/**
 * Settings of Pelvifen module, passed to PelvifenCore.initialize
 */
@SuppressWarnings("unused")
public class IniData {

    /**
     * Native settings object read by initialize.
     */
    public long getHandle() { return nativeHandle_; }

    /**
     * Native defaults are loaded here. The Java copies start blank and false, and getters report
     * only those copies.
     */
    public IniData() { nativeHandle_ = getDefault(); }

    //Folder where module stores settings and logs (app's external files folder if leave blank)
    public void setHomeFolder(String s) {
        setHomeFolder(nativeHandle_, s);
        // The copy is updated after the native call. After initialize with a blank folder,
        // getHomeFolder returns the chosen folder ending in a separator.
        homeFolder_ = s;
    }
    /**
     * Reflects only what was set here or written back by initialize.
     */
    public String getHomeFolder() { return homeFolder_; }

    //Brand name used as prefix of log tag
    public void setBrandName(String s) {
        setBrandName(nativeHandle_, s);
        brandName_ = s;
    }
    public String getBrandName() { return brandName_; }

    //Turn screen off by proximity sensor during calls
    public void setUseProximity(boolean b) {
        setUseProximity(nativeHandle_, b);
        useProximity_ = b;
    }
    public boolean getUseProximity() { return useProximity_; }

    //Hold calls while the phone has a GSM call
    public void setUseTelState(boolean b) {
        setUseTelState(nativeHandle_, b);
        useTelState_ = b;
    }
    public boolean getUseTelState() { return useTelState_; }

    private final long nativeHandle_;
    private String homeFolder_ = "";
    private String brandName_ = "";
    private boolean useProximity_ = false;
    private boolean useTelState_ = false;

    private native long getDefault();

    private native void setHomeFolder(long handle, String s);
    private native void setBrandName(long handle, String s);
    private native void setUseProximity(long handle, boolean b);
    private native void setUseTelState(long handle, boolean b);
}
