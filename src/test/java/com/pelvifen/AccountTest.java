/*
 * Checks the events for adding and removing an account, and that account data without a server is
 * refused with a known error text and no events.
 */
package com.pelvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccountTest extends CoreTestBase {

    @Test public void addRegistersAndUnregisterRemoves() {
        int id = addAccount("103");
        idle();
        assertEquals(PelvifenCore.kOK, core.accountUnregister(id));
        idle();
        // Registration success and removal both come through onAccountRegState for the same id, in
        // that order.
        assertEquals("[reg " + id + " SUCCESS, reg " + id + " REMOVED]", model.events.toString());
    }

    @Test public void badAccountDataGivesKnownError() {
        AccData noServer = new AccData();
        noServer.setSipExtension("104");
        // No SIP server is set; the test expects accountAdd to return a negative code and queue no
        // event.
        int err = core.accountAdd(noServer, new PelvifenCore.IdOutArg());
        assertTrue(err < 0);
        assertNotEquals("Unknown error", core.getErrText(err));
        idle();
        assertEquals("[]", model.events.toString());
    }
}
