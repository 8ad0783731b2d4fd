/*
 * Implements both listener interfaces and turns each callback into one short string in events, so
 * tests compare events as text. Each line keeps the fields the tests check and drops the rest,
 * such as the registration response and the network name. onCallIncoming also stores the call id,
 * which is how the helpers find the callee's leg.
 */
package com.pelvifen;

import java.util.ArrayList;
import java.util.List;

/** Listener for both interfaces that records each event as one line */
class Recorder implements IPelvifenModelListener, IPelvifenServiceListener {
    /**
     * Grows until cleared; CoreTestBase clears it after setUp, and some tests clear it again
     * before exact comparisons.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Overwritten on every incoming call, so with two calls it holds the later one.
     */
    int incomingCallId;

    @Override public void onTrialModeNotified() { events.add("trial"); }
    @Override public void onDevicesAudioChanged() { events.add("devices"); }
    /**
     * The response is left out, so lines show only the id and the state.
     */
    @Override public void onAccountRegState(int accId, AccData.RegState state, String response) { events.add("reg " + accId + " " + state); }
    @Override public void onSubscriptionState(int subscrId, SubscrData.SubscrState state, String response) { events.add("subscr " + subscrId + " " + state + " " + response); }
    /**
     * The network name is left out, so tests can match on the state alone.
     */
    @Override public void onNetworkState(String name, PelvifenCore.NetworkState state) { events.add("network " + state); }
    @Override public void onPlayerState(int playerId, PelvifenCore.PlayerState state) { events.add("player " + playerId + " " + state); }
    @Override public void onCallIncoming(int callId, int accId, boolean withVideo, String from, String to) { incomingCallId = callId; events.add("incoming " + callId + " " + accId + " " + withVideo + " " + from + " " + to); }
    @Override public void onCallConnected(int callId, String from, String to, boolean withVideo) { events.add("connected " + callId + " " + withVideo); }
    @Override public void onCallTerminated(int callId, int statusCode) { events.add("terminated " + callId + " " + statusCode); }
    @Override public void onCallProceeding(int callId, String response) { events.add("proceeding " + callId + " " + response); }
    @Override public void onCallTransferred(int callId, int statusCode) { events.add("transferred " + callId + " " + statusCode); }
    @Override public void onCallRedirected(int origCallId, int relatedCallId, String referTo) { events.add("redirected " + origCallId + " " + relatedCallId + " " + referTo); }
    @Override public void onCallDtmfReceived(int callId, int tone) { events.add("dtmf " + callId + " " + tone); }
    @Override public void onCallHeld(int callId, PelvifenCore.HoldState state) { events.add("held " + callId + " " + state); }
    @Override public void onCallSwitched(int callId) { events.add("switched " + callId); }
    /**
     * Only the service listener gets this, which is why CallTest looks for ringer lines in the
     * service recorder.
     */
    @Override public void onRingerState(boolean started) { events.add("ringer " + started); }
}
