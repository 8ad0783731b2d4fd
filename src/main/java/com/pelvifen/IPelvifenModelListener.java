package com.pelvifen;

/**
 * User should implement this interface and register it in order to get notifications from Pelvifen engine
 */

public interface IPelvifenModelListener {

    /**
     * Indicates activating or expiration trial mode.
     * It occures once just after Pelvifen module initialized
     */
    void onTrialModeNotified();

    /**
     * Indicates availibility of sound devices was changed.
     * It occures when removing active device is removed, or some device became available.
     */
    void onDevicesAudioChanged();

    /**
     * Notify user of registration state changed
     * @param accId         - account Id
     * @param state         - register state
     * @param  response     - response phrase from server (e.g. "OK", "Bad Credentials")
     */
    void onAccountRegState(int accId, AccData.RegState state, String response);

    /**
     * Notify user of subscription state changed
     * @param subscrId      - subscription Id
     * @param state         - subscription state
     * @param response      - response phrase from server (e.g. "OK", "Bad extension")
     */
    void onSubscriptionState(int subscrId, SubscrData.SubscrState state, String response);

    /**
     * Indicates network connection state changed
     * @param name          - network name, e.g.: eth0, wlan0
     * @param state         - network state
     */
    void onNetworkState(String name, PelvifenCore.NetworkState state);

    /**
     * Notify user of audio-file player state
     * @param playerId  - player Id
     * @param state     - player state
     */
    void onPlayerState(int playerId, PelvifenCore.PlayerState state);

    /**
     * New call received.
     * SDK calls this callback when new call before starting ringing.
     * User can reject the call with 486 just in this callback.
     * @param callId        - call Id
     * @param accId         - account Id that received the call
     * @param withVideo     - hint indicating if remote offers video stream
     * @param from          - caller identity
     * @param to            - callee identity
     */
    void onCallIncoming(int callId, int accId, boolean withVideo, String from, String to);

    /**
     * Notify user of call connected (call's state changed from StateOutgoingProgress/StateOutgoingProgress
     * to StateConnected). This callback can be usefull for custom ringtone.
     * @param callId        - call Id
     * @param from          - caller identity
     * @param to            - callee identity
     * @param withVideo     - indicates if the call has video
     */
    void onCallConnected(int callId, String from, String to, boolean withVideo);

    /**
     * Notify user of call terminated
     * @param callId        - call Id
     * @param statusCode    - SIP code received from server
     */
    void onCallTerminated(int callId, int statusCode);

    /**
     * Notification on outgoing call proceeding. Invite will create at this moment
     * @param callId        - call Id
     * @param response      - response (e.g. Ringing, Early media)
     */
    void onCallProceeding(int callId, String response);

    /**
     * Notification about transfer state. (usefull for XFER)
     * @param callId        - call Id
     * @param statusCode    - SIP code of transfer
     */
    void onCallTransferred(int callId, int statusCode);

    /**
     * Notification about call redirection state
     * @param origCallId    - original call Id (which is redirecting)
     * @param relatedCallId - related call Id
     * @param referTo       - SIP-address of destination from "Refer-To" header
     */
    void onCallRedirected(int origCallId, int relatedCallId, String referTo);

    /**
     * Notification on receiving DTMF-signal in RTP-stream
     * @param callId        - call Id
     * @param tone          - received DTMF-signal code
     */
    void onCallDtmfReceived(int callId, int tone);

    /**
     * Indicates the call was set on hold (locally or remotely) or
     * active (indicates the call was active after held locally)
     * @param callId        - call Id
     * @param state         - hold state
     */
    void onCallHeld(int callId, PelvifenCore.HoldState state);

    /**
     * Notifies that the call has been switched to main call
     * when current is an alternate of switched call
     * @param callId        - call Id
     */
    void onCallSwitched(int callId);

}
