package com.pelvifen;

/**
 * Properties of subscription
 */
@SuppressWarnings("unused")
public class SubscrData {
    public SubscrData() {
        // Starts from native defaults; the native object behind the handle is created once and
        // never replaced.
        nativeHandle_ = getDefault();
    }

    public long getHandle() {
        return nativeHandle_;
    }

    //Extension we are subscribing for
    public void setExtension(String s) {
        setExtension(nativeHandle_, s);
    }

    //Account Id
    public void setAccountId(int i) {
        setAccountId(nativeHandle_, i);
    }

    //MIME type to put into "accept" header
    public void setMimeSubtype(String s) {
        setMimeSubtype(nativeHandle_, s);
    }

    //Event type for incoming NOTIFY (received in "event" header like this: Event: dialog)
    public void setEventType(String s) {
        setEventType(nativeHandle_, s);
    }

    //Expire time of subscription
    public void setExpireTime(int t) {
        setExpireTime(nativeHandle_, t);
    }

    //Subscription state
    public enum SubscrState {
        CREATED(0),
        UPDATED(1),
        DESTROYED(2),
        UNDEFINED(-1);
        private final int value;

        SubscrState(int newValue) {
            value = newValue;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown numbers map to UNDEFINED (-1) rather than null.
         */
        public static SubscrState fromInt(int s) {
            for (SubscrState state : SubscrState.values()) {
                if (state.getValue() == s) return state;
            }
            return UNDEFINED;
        }
    }

    private final long nativeHandle_;
    /**
     * getBLF is declared but never called in this class.
     */
    private native long getBLF();
    private native long getDefault();

    private native void setExtension(long handle, String s);

    private native void setAccountId(long handle, int i);

    private native void setMimeSubtype(long handle, String s);

    private native void setEventType(long handle, String s);

    private native void setExpireTime(long handle, int t);
}
