package com.pelvifen;

/**
 * Call's destination
 */

@SuppressWarnings("unused")
public class DestData {

    public long getHandle() { return nativeHandle_;}

    public DestData() {nativeHandle_ = getDefault();}

    //Phone number, SIP-extension for calling
    public void setExtension(String s){
        setExtension(nativeHandle_, s);
    }

    //Account Id that will be used for making call (if leave default no account will be used)
    public void setAccountId(int i) {
        setAccountId(nativeHandle_, i);
    }

    //Stream video (otherwice audio only invite created)
    public void setVideoCall(boolean b){
        setVideoCall(nativeHandle_, b);
        // The flag is cached so withVideo() can answer without a native call; it reflects only
        // calls made through this setter.
        withVideo_ = b;
    }
    public boolean withVideo() { return withVideo_; }

    /**
     * The call Id is stored only on the Java side and is never sent to the native object; it stays
     * 0 until setId is called.
     */
    public int getId() { return myCallId_; }
    public void setId(int id) { myCallId_ = id; }

    //Timeout of creating invite
    public void setInviteTimeout(int t) {
        setInviteTimeout(nativeHandle_, t);
    }

    //SIP-header "X-". Note: name of header should be w/o X- prefix (e.g. "MessageType")
    public void addXHeader(String h, String v) {
        addXHeader(nativeHandle_, h, v);
    }

    private final long nativeHandle_;
    private boolean withVideo_= false;
    private int myCallId_ = 0;

    private native long getDefault();

    private native void setExtension(long handle, String s);
    private native void setAccountId(long handle, int i);
    private native void setVideoCall(long handle, boolean b);
    private native void setInviteTimeout(long handle, int t);
    private native void addXHeader(long handle, String h, String v);
}
