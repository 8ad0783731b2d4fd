package com.pelvifen;

// Notifies about ringer state changes and incoming/terminated calls
public interface IPelvifenServiceListener {
    /**
     * True when ringing starts and false when it stops.
     */
    void onRingerState(boolean started);

    void onCallIncoming(int callId, int accId, boolean withVideo, String from, String to);

    void onCallTerminated(int callId, int statusCode);
}
