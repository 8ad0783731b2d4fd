package com.pelvifen;

/**
 * Properties of SIP-account
 */
@SuppressWarnings("unused")
public class AccData {

    /**
     * The handle is fixed at construction; every setter writes straight into the native object it
     * points to, so this class holds no Java-side copy of the settings.
     */
    public long getHandle() { return nativeHandle_; }

    public AccData()
    {
        // Each new instance gets its own native object pre-filled with library defaults, so any
        // property left unset keeps the default value.
        nativeHandle_ = getDefault();
    }

    //SIP-server and SIP-extension ("sip:predefined")
    public void setSipServer(String s)
    {
        setSipServer(nativeHandle_, s);
    }

    public void setSipExtension(String s)
    {
        setSipExtension(nativeHandle_, s);
    }


    //Authorization params (username equals to SIP-extension if leave blank)
    public void setSipAuthId(String s)
    {
        setSipAuthId(nativeHandle_, s);
    }

    public void setSipPassword(String s)
    {
        setSipPassword(nativeHandle_, s);
    }

    //Expire time
    public void setExpireTime(int t)
    {
        setExpireTime(nativeHandle_, t);
    }

    //SIP-proxy server if it is different from main SIP-server
    public void setSipProxyServer(String s){
        setSipProxyServer(nativeHandle_, s);
    }

    //STUN-server address used if WebRTC enabled
    public void setStunServer(String s)
    {
        setStunServer(nativeHandle_, s);
    }

    //TURN-server address used if WebRTC enabled
    public void setTurnServer(String s)
    {
        setTurnServer(nativeHandle_, s);
    }

    public void setTurnUser(String s)
    {
        setTurnUser(nativeHandle_, s);
    }

    public void setTurnPassword(String s)
    {
        setTurnPassword(nativeHandle_, s);
    }

    // User-Agent of outgoing SIP messages
    public void setUserAgent(String s) { setUserAgent(nativeHandle_, s); }

    //SIP display-name
    public void setDisplayName(String s)
    {
        setDisplayName(nativeHandle_, s);
    }

    /**
    * The instance ID used in the SIP "+sip.instance" header (e.g.:"rand-text-2345").
    * This is an optional parameter that needs to be unique per account/instance
    * and if it is left blank the library will generate a random string itself.
    */
    public void setInstanceId(String s)
    {
        setInstanceId(nativeHandle_, s);
    }

    // Indicate the RingTone file is placed in one of the "raw" resources folder
    // without file extension, if it's null or empty then system default ringtone will be used
    public void setRingToneFile(String n) {
        setRingToneFile(nativeHandle_, n);
    }

    //Mode of using secure media encoding
    public enum SecureMediaMode{
        /**
         * The numeric values are what crosses the native boundary; reordering constants is
         * harmless, but changing a number changes what the native side receives.
         */
        DISALED(0),
        SDES_SRTP(1),
        DTLS_SRTP(2);
        private final int value;

        SecureMediaMode(int newValue) {
            value = newValue;
        }

        public int getValue() { return value; }

        /**
         * Any unknown number maps to DISALED instead of throwing, so a value this enum does not
         * list reads back as "secure media off".
         */
        public static SecureMediaMode fromInt(int s) {
            for (SecureMediaMode mode : SecureMediaMode.values()) {
                if(mode.getValue() == s) return mode;
            }
            return DISALED;
        }
    }
    public void setSecureMediaMode(SecureMediaMode m) {
        // Passes the numeric value rather than the ordinal, e.g. DTLS_SRTP sends 2.
        setSecureMediaMode(nativeHandle_, m.getValue());
    }

    // Use "sip:host:port;transport=tls" scheme in Request and Route headers of outgoing SIP messages if TLS-transport used.
    public void setUseSipSchemeForTls(boolean b) { setUseSipSchemeForTls(nativeHandle_, b); }

    // Enable/disable RTCP multiplexing.
    public void setRtcpMuxEnabled(boolean b) { setRtcpMuxEnabled(nativeHandle_, b); }

    // Activate/deactivate ICE (interactive connectivity establishment)
    public void setIceEnabled(boolean b) { setIceEnabled(nativeHandle_, b); }

    //SIP-header "X-". Note: name of header should be w/o X- prefix (e.g. "MessageType")
    public void addXHeader(String h, String v) {
        addXHeader(nativeHandle_, h, v);
    }

    //SIP-contact header parameter, "expires" must be specified as a regular expires header instead of contact parameter
    public void addXContactUriParam(String p, String v) {
        addXContactUriParam(nativeHandle_, p, v);
    }

    //Incoming keep-alive packets time period (STUN or CRLF)
    public void setKeepAliveTime(int t) { setKeepAliveTime(nativeHandle_, t); }

    //Transport protocol used for TRANSPORT (default is TCP)
    public enum SipTransport{
        UDP(0),
        TCP(1),
        TLS(2);
        private final int value;

        SipTransport(int newValue) {
            value = newValue;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any unknown number falls back to TCP, which matches the default transport stated above.
         */
        public static SipTransport fromInt(int s) {
            for (SipTransport transp : SipTransport.values()) {
                if(transp.getValue() == s) return transp;
            }
            return TCP;
        }
    }
    /**
     * A null argument throws NullPointerException here, before the native call.
     */
    public void setTranspProtocol(SipTransport s) { setTranspProtocol(nativeHandle_, s.getValue());  }
    public void setTranspPort(int p) { setTranspPort(nativeHandle_, p); }
    public void setTranspTlsCaCert(String v) { setTranspTlsCaCert(nativeHandle_, v); }
    public void setTranspBindAddr(String v) { setTranspBindAddr(nativeHandle_, v); }
    public void setTranspPreferIPv6(boolean b) { setTranspPreferIPv6(nativeHandle_, b); }

    //Applies the mapped IP and port in Contact URI to REGISTER.
    public void setRewriteContactIp(boolean b) { setRewriteContactIp(nativeHandle_, b); }

    //The lineblock client feature allows proxy to keep an incoming call from being
    //delivered to every registrar currently registered to receive calls for a given
    //address by offering these SIP clients the opportunity to decline calls intended
    //for other clients.
    public void setVerifyIncomingCall(boolean b) { setVerifyIncomingCall(nativeHandle_, b); }

    /**
    * Always forward all outgoing messages to the proxy.
    */
    public void setForceSipProxy(boolean s) { setForceSipProxy(nativeHandle_, s); }

    /**
    * Resets the codec priority to the default values.
    */
    public void resetAudioCodecs() { resetAudioCodecs(nativeHandle_); }
    public void resetVideoCodecs() { resetVideoCodecs(nativeHandle_); }


    /**
    * Functions to add codec to the list of supported codecs of the current account.
    */
    public enum AudioCodec{
        /**
         * Audio codec IDs occupy 65..73 and video IDs 80..83, so the two ranges never overlap and
         * each ID names exactly one codec.
         */
        Opus((byte) 65),
        ISAC16((byte) 66),
        ISAC32((byte) 67),
        G722((byte) 68),
        ILBC((byte) 69),
        PCMU((byte) 70),
        PCMA((byte) 71),
        DTMF((byte) 72),
        CN((byte) 73);

        private final byte value;

        AudioCodec(byte newValue) {
            value = newValue;
        }
        public byte getValue() { return value; }

        /**
         * An unmatched number returns Opus, so a caller cannot tell an unknown ID apart from a
         * real Opus ID.
         */
        public static AudioCodec fromInt(int s) {
            for (AudioCodec codec : AudioCodec.values()) {
                if(codec.getValue() == s) return codec;
            }
            return Opus;
        }
    }
    public enum VideoCodec{
        H264((byte) 80),
        VP8((byte) 81),
        VP9((byte) 82),
        AV1((byte) 83);

        private final byte value;
        VideoCodec(byte newValue) {
            value = newValue;
        }

        public byte getValue() {
            return value;
        }
        /**
         * An unmatched number returns VP8 rather than null.
         */
        public static VideoCodec fromInt(int s) {
            for (VideoCodec codec : VideoCodec.values()) {
                if(codec.getValue() == s) return codec;
            }
            return VP8;
        }
    }
    /**
     * The byte value widens to int for the native call, e.g. PCMU goes across as 70.
     */
    public void addAudioCodec(AudioCodec c) { addAudioCodec(nativeHandle_, c.getValue()); }
    public void addVideoCodec(VideoCodec c) { addVideoCodec(nativeHandle_, c.getValue()); }


    //------------------------------------------------------------------------------------------
    //  SIP User Agent state
    //------------------------------------------------------------------------------------------
    public enum RegState{
        SUCCESS(0),
        FAILED(1),
        REMOVED(2),
        INPROGRES(3),
        /**
         * -1 is the fallback for any number not listed, so callbacks always receive a non-null
         * state.
         */
        UNDEFINTED(-1);
        private final int value;

        RegState(int newValue) {
            value = newValue;
        }

        public int getValue() { return value; }

        /**
         * Linear scan over values(); with only five constants this costs nothing.
         */
        public static RegState fromInt(int s) {
            for (RegState state : RegState.values()) {
                if(state.getValue() == s) return state;
            }
            return UNDEFINTED;
        }
    }


    private final long nativeHandle_;

    private native long getDefault();

    private native void setSipServer(long handle, String s);
    private native void setSipExtension(long handle, String s);
    private native void setSipAuthId(long handle, String s);
    private native void setSipPassword(long handle, String s);

    private native void setExpireTime(long handle, int t);
    private native void setSipProxyServer(long handle, String s);

    private native void setStunServer(long handle, String s);

    private native void setTurnServer(long handle, String s);
    private native void setTurnUser(long handle, String s);
    private native void setTurnPassword(long handle, String s);

    private native void setUserAgent(long handle, String s);
    private native void setDisplayName(long handle, String s);
    private native void setInstanceId(long handle, String s);
    private native void setRingToneFile(long handle, String s);

    private native void setSecureMediaMode(long handle, int mode);
    private native void setUseSipSchemeForTls(long handle, boolean b);
    private native void setRtcpMuxEnabled(long handle, boolean b);
    private native void setIceEnabled(long handle, boolean b);
    private native void setKeepAliveTime(long handle, int t);

    private native void setTranspProtocol(long handle, int t);
    private native void setTranspPort(long handle, int t);
    private native void setTranspTlsCaCert(long handle, String v);
    private native void setTranspBindAddr(long handle, String v);
    private native void setTranspPreferIPv6(long handle, boolean b);

    private native void addXHeader(long handle, String h, String v);
    private native void addXContactUriParam(long handle, String p, String v);
    private native void setRewriteContactIp(long handle, boolean b);
    private native void setVerifyIncomingCall(long handle, boolean b);
    private native void setForceSipProxy(long handle, boolean b);

    private native void resetAudioCodecs(long handle);
    private native void resetVideoCodecs(long handle);
    private native void addAudioCodec(long handle, int c);
    private native void addVideoCodec(long handle, int c);
}
