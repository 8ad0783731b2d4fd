/*
 * Checks a call's life between accounts 101 and 102 on one core: invite, ringing, accept, bye and
 * reject. It checks the events each leg and each listener reports, and that no call is placed
 * without microphone permission.
 */
package com.pelvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;

public class CallTest extends CoreTestBase {

    @Test public void outgoingCallConnectsAndByeEndsBothLegs() {
        int out = invite(dest(acc1, "102", false));
        int in = model.incomingCallId;
        // The caller's leg reports proceeding with the Ringing response before any accept.
        expect(model, "proceeding " + out + " Ringing");
        core.callAccept(in, false);
        idle();
        expect(model, "connected " + out + " false", "connected " + in + " false");

        assertEquals(PelvifenCore.kOK, core.callBye(out));
        idle();
        // A bye gives status 0 on both legs, while a reject passes on its own code.
        expect(model, "terminated " + out + " 0", "terminated " + in + " 0");
    }

    @Test public void withoutMicPermissionNoCallIsPlaced() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        int err = core.callInvite(dest(acc1, "102", false), new PelvifenCore.IdOutArg());
        // The exact code -1111 is pinned, and getErrText must have its own text for it.
        assertEquals(-1111, err);
        assertNotEquals("Unknown error", core.getErrText(err));
        idle();
        assertEquals("[]", model.events.toString());
    }

    @Test public void incomingCallReachesBothListenersAndRings() {
        invite(dest(acc1, "102", false));
        int in = model.incomingCallId;
        // The incoming event carries the callee's leg, account 102, and caller and callee URIs
        // built from the extension and the server name.
        String incoming = "incoming " + in + " " + acc2 + " false sip:101@pbx sip:102@pbx";
        expect(model, incoming);
        // The service listener gets the incoming call followed by ringer true; accepting the call
        // then gives ringer false.
        assertEquals("[" + incoming + ", ringer true]", service.events.toString());

        core.callAccept(in, false);
        idle();
        expect(service, "ringer false");
    }

    @Test public void rejectEndsBothLegsWithItsCode() {
        int out = invite(dest(acc1, "102", false));
        int in = model.incomingCallId;
        assertEquals(PelvifenCore.kOK, core.callReject(in, 603));
        idle();
        expect(model, "terminated " + out + " 603", "terminated " + in + " 603");
        // The service listener sees only the callee's leg terminated, then the ringer stop.
        expect(service, "terminated " + in + " 603", "ringer false");
    }
}
