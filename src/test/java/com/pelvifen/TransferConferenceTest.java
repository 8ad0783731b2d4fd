/*
 * Tests blind transfer and the mixer: a transfer must move the other side to a third account, and
 * a conference of one call must fail with an error that has its own text.
 */
package com.pelvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TransferConferenceTest extends CoreTestBase {

    @Test public void blindTransferRedirectsThePeer() {
        int acc3 = addAccount("103");
        int[] call = connect(false);
        assertEquals(PelvifenCore.kOK, core.callTransferBlind(call[1], "103"));
        idle();
        int transferred = model.incomingCallId;
        // The transferring side reports 200, the other original call ends with 0, and account 103
        // gets the new call; the redirect carries a varying id, so it is matched with \d+ instead.
        expect(model, "transferred " + call[1] + " 200", "terminated " + call[0] + " 0",
                "incoming " + transferred + " " + acc3 + " false sip:101@pbx sip:103@pbx");
        assertTrue(model.events.stream().anyMatch(e -> e.matches("redirected " + call[0] + " \\d+ sip:103@pbx")));
    }

    @Test public void switchReportsAndOneCallIsNoConference() {
        int[] call = connect(false);
        assertEquals(PelvifenCore.kOK, core.mixerSwitchToCall(call[0]));
        int err = core.mixerMakeConference();
        idle();
        expect(model, "switched " + call[0]);
        // A single call cannot form a conference, and its error code must map to a real message
        // rather than the generic one.
        assertNotEquals(PelvifenCore.kOK, err);
        assertNotEquals("Unknown error", core.getErrText(err));
    }
}
