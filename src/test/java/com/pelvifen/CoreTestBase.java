/*
 * Gives each test a fresh PelvifenCore built on the application context. A Recorder is set as
 * model listener and another as service listener, and accounts 101 and 102 are added. setUp drains
 * the main looper and clears both recorders, so each test sees only its own events. The helpers
 * build account and destination data, place and accept calls, and check events. Each helper
 * asserts kOK, so a failing step stops the test where it happens.
 */
package com.pelvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** A PelvifenCore from the application context, initialized, with accounts 101 and 102 registered */
@RunWith(RobolectricTestRunner.class)
public abstract class CoreTestBase {
    final Application app = RuntimeEnvironment.getApplication();
    final Recorder model = new Recorder();
    final Recorder service = new Recorder();
    PelvifenCore core;
    /**
     * Ids of accounts 101 and 102; tests call from acc1 to extension 102.
     */
    int acc1, acc2;

    /**
     * Called once by setUp; a subclass can override it to initialize with other settings.
     */
    IniData ini() { return new IniData(); }

    @Before public void setUp() {
        // Only the microphone and phone state are granted; CallTest denies RECORD_AUDIO again to
        // test refusal.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        core = new PelvifenCore(app);
        core.setModelListener(model);
        core.setServiceListener(service);
        assertEquals(PelvifenCore.kOK, core.initialize(ini()));
        acc1 = addAccount("101");
        acc2 = addAccount("102");
        // Registration events are drained before clearing; otherwise they would show up in the
        // test's recorder.
        idle();
        model.events.clear();
        service.events.clear();
    }

    @After public void tearDown() { core.close(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static AccData account(String ext) {
        AccData acc = new AccData();
        acc.setSipServer("pbx");
        acc.setSipExtension(ext);
        return acc;
    }

    int addAccount(String ext) {
        PelvifenCore.IdOutArg id = new PelvifenCore.IdOutArg();
        assertEquals(PelvifenCore.kOK, core.accountAdd(account(ext), id));
        return id.value;
    }

    static DestData dest(int accId, String ext, boolean video) {
        DestData dest = new DestData();
        dest.setAccountId(accId);
        dest.setExtension(ext);
        dest.setVideoCall(video);
        return dest;
    }

    /**
     * Asserts kOK and drains the looper, so on return model.incomingCallId holds the callee's leg.
     */
    int invite(DestData dest) {
        PelvifenCore.IdOutArg id = new PelvifenCore.IdOutArg();
        assertEquals(PelvifenCore.kOK, core.callInvite(dest, id));
        idle();
        return id.value;
    }

    /** Places and accepts a call from account 101 to 102; returns {caller's leg, callee's leg} */
    int[] connect(boolean video) {
        int out = invite(dest(acc1, "102", video));
        // Read after invite has drained the events; this is the leg that must be accepted.
        int in = model.incomingCallId;
        assertEquals(PelvifenCore.kOK, core.callAccept(in, video));
        idle();
        return new int[]{out, in};
    }

    static void expect(Recorder recorder, String... events) {
        // Checks containment only, not order or exclusivity: extra events pass. The message prints
        // the whole list on failure.
        assertTrue(recorder.events.toString(), recorder.events.containsAll(Arrays.asList(events)));
    }
}
