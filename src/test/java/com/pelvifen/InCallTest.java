/*
 * Checks in-call actions on a connected call from 101 to 102: hold and resume, sending DTMF, and
 * reading a custom header on the callee's leg.
 */
package com.pelvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InCallTest extends CoreTestBase {

    @Test public void holdAndUnholdReachBothLegs() {
        int[] call = connect(false);
        PelvifenCore.IdOutArg state = new PelvifenCore.IdOutArg();
        // The first callHold holds: the caller's leg reports LOCAL and the callee's leg REMOTE.
        core.callHold(call[0]);
        idle();
        expect(model, "held " + call[0] + " LOCAL", "held " + call[1] + " REMOTE");
        core.callGetHoldState(call[0], state);
        assertTrue(PelvifenCore.HoldState.fromInt(state.value).isLocal());

        // A second callHold on the same leg resumes, and both legs report NONE.
        core.callHold(call[0]);
        idle();
        expect(model, "held " + call[0] + " NONE", "held " + call[1] + " NONE");
        core.callGetHoldState(call[1], state);
        assertEquals(PelvifenCore.HoldState.NONE.getValue(), state.value);
    }

    @Test public void dtmfReachesThePeer() {
        int[] call = connect(false);
        // Clears the connect events so the list can be compared exactly.
        model.events.clear();
        assertEquals(PelvifenCore.kOK, core.callSendDtmf(call[0], "12#"));
        // 'x' is not accepted, and the exact list below shows that no tone from "1x" is sent at
        // all.
        assertTrue(core.callSendDtmf(call[0], "1x") < 0);
        idle();
        // '#' arrives as tone 11.
        assertEquals("[dtmf " + call[1] + " 1, dtmf " + call[1] + " 2, dtmf " + call[1] + " 11]", model.events.toString());
    }

    @Test public void xHeaderIsReadOnTheCalleesLeg() {
        DestData dest = dest(acc1, "102", false);
        dest.addXHeader("Campaign", "spring");
        invite(dest);
        // The header added as Campaign is read back as X-Campaign.
        assertEquals("spring", core.callGetSipHeader(model.incomingCallId, "X-Campaign"));
    }
}
