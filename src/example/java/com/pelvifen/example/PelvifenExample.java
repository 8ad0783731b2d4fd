/*
 * Drives one full call between two accounts on a single PelvifenCore. It prints each result code
 * as text through getErrText and each listener event as one line. The object is both the model
 * listener and the service listener, so every callback lands here. onCallIncoming stores the
 * callee's call id in incomingCallId, and run later uses that id to accept the call and to read a
 * header. run calls events() after each step, so callbacks queued on the main looper arrive before
 * the next step reads their results.
 */
package com.pelvifen.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.pelvifen.AccData;
import com.pelvifen.DestData;
import com.pelvifen.IPelvifenModelListener;
import com.pelvifen.IPelvifenServiceListener;
import com.pelvifen.IniData;
import com.pelvifen.PelvifenCore;
import com.pelvifen.PelvifenRinger;
import com.pelvifen.SubscrData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK used the way an app uses it, with Robolectric as the Android host: the host grants the
 * permissions a user would grant and lets the main looper run so that events arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class PelvifenExample implements IPelvifenModelListener, IPelvifenServiceListener {

    /**
     * Assigned before the core is created, so onRingerState can use it from the first ringer event
     * on.
     */
    private PelvifenRinger ringer;
    /**
     * Filled by onCallIncoming with the callee's leg id. It stays 0 until that callback runs, so
     * run drains events after callInvite before using it.
     */
    private int incomingCallId;

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // CallTest shows that callInvite is refused without RECORD_AUDIO, so the permissions are
        // granted before the core exists.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK, Manifest.permission.READ_PHONE_STATE);
        ringer = new PelvifenRinger(app);

        // try-with-resources closes the core when the block ends, even if a step throws; "closed"
        // is printed only after that.
        try (PelvifenCore core = new PelvifenCore(app)) {
            core.setModelListener(this);
            core.setServiceListener(this);
            // initialize returns a code that getErrText turns into text. The trial-mode callback
            // it causes arrives at the next events().
            print("initialize: " + core.getErrText(core.initialize(new IniData())));
            print("version: " + core.getVersion());
            events();

            // One IdOutArg is reused for both accounts. Each accountAdd overwrites value, so the
            // first id is copied out before the second call.
            PelvifenCore.IdOutArg accId = new PelvifenCore.IdOutArg();
            core.accountAdd(account("101"), accId);
            int callerAccId = accId.value;
            core.accountAdd(account("102"), accId);
            events();

            DestData dest = new DestData();
            // The call goes from account 101 to extension 102, which the second account
            // registered, so this core handles both the caller's and the callee's leg.
            dest.setAccountId(callerAccId);
            dest.setExtension("102");
            // Given without the X- prefix; it is read back below on the callee's leg as
            // X-Campaign.
            dest.addXHeader("Campaign", "spring");
            PelvifenCore.IdOutArg callId = new PelvifenCore.IdOutArg();
            // callId receives the caller's leg. The callee's leg gets its own id, which arrives
            // through onCallIncoming.
            print("invite: " + core.getErrText(core.callInvite(dest, callId)));
            events();

            // Accepts on the callee's leg, so incomingCallId must already have been set by the
            // events() drain after the invite.
            print("accept: " + core.getErrText(core.callAccept(incomingCallId, false)));
            events();
            // Sent on the caller's leg. The peer reports the digits 1, 2 and # as tones 1, 2 and
            // 11.
            print("send DTMF: " + core.getErrText(core.callSendDtmf(callId.value, "12#")));
            print("X-Campaign on the callee's leg: " + core.callGetSipHeader(incomingCallId, "X-Campaign"));
            events();

            // callHold toggles. This first call holds, with the caller's leg LOCAL and the
            // callee's REMOTE. The second call with the same id resumes both legs to NONE.
            core.callHold(callId.value);
            events();
            core.callHold(callId.value);
            events();

            // Ending the caller's leg also terminates the callee's leg.
            print("bye: " + core.getErrText(core.callBye(callId.value)));
            events();
        }
        print("closed");
    }

    private static AccData account(String extension) {
        AccData acc = new AccData();
        acc.setSipServer("pbx.example.test");
        acc.setSipExtension(extension);
        acc.setSipPassword("secret");
        return acc;
    }

    /**
     * Runs every task queued on Robolectric's main looper, which is how listener callbacks are
     * delivered in this host.
     */
    private static void events() { shadowOf(Looper.getMainLooper()).idle(); }

    private static void print(String line) { System.out.println("[example] " + line); }

    // --------------- IPelvifenServiceListener ---------------------
    @Override public void onRingerState(boolean started) {
        print("ringer " + (started ? "started" : "stopped"));
        // Makes sound and vibration follow the core's ringer state.
        if (started) ringer.start(); else ringer.stop();
    }

    // --------------- IPelvifenModelListener ---------------------
    @Override public void onTrialModeNotified() { print("trial mode"); }
    @Override public void onDevicesAudioChanged() { print("audio devices changed"); }
    @Override public void onAccountRegState(int accId, AccData.RegState state, String response) { print("account " + accId + ": " + state + " " + response); }
    @Override public void onSubscriptionState(int subscrId, SubscrData.SubscrState state, String response) { print("subscription " + subscrId + ": " + state + " " + response); }
    @Override public void onNetworkState(String name, PelvifenCore.NetworkState state) { print("network " + name + ": " + state); }
    @Override public void onPlayerState(int playerId, PelvifenCore.PlayerState state) { print("player " + playerId + ": " + state); }
    @Override public void onCallIncoming(int callId, int accId, boolean withVideo, String from, String to) {
        // Both listeners get this event, so it prints twice
        incomingCallId = callId;
        print("incoming call " + callId + " on account " + accId + " from " + from + " to " + to);
    }
    @Override public void onCallConnected(int callId, String from, String to, boolean withVideo) { print("call " + callId + " connected" + (withVideo ? " with video" : "")); }
    @Override public void onCallTerminated(int callId, int statusCode) { print("call " + callId + " terminated: " + statusCode); }
    @Override public void onCallProceeding(int callId, String response) { print("call " + callId + " proceeding: " + response); }
    @Override public void onCallTransferred(int callId, int statusCode) { print("call " + callId + " transferred: " + statusCode); }
    @Override public void onCallRedirected(int origCallId, int relatedCallId, String referTo) { print("call " + origCallId + " redirected to " + referTo + " as " + relatedCallId); }
    @Override public void onCallDtmfReceived(int callId, int tone) { print("call " + callId + " DTMF tone " + tone); }
    @Override public void onCallHeld(int callId, PelvifenCore.HoldState state) { print("call " + callId + " hold: " + state); }
    @Override public void onCallSwitched(int callId) { print("switched to call " + callId); }
}
