package com.pelvifen;

// Plays sound and vibration of incoming call
public interface IPelvifenRinger {
    /**
     * Starts ringtone and vibration for an incoming call.
     */
    void start();

    /**
     * Ends whatever start() began.
     */
    void stop();
}
