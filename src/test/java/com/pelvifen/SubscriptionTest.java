/*
 * Checks that a dialog subscription to extension 102 reports CREATED, then UPDATED early when a
 * call to 102 rings, then DESTROYED.
 */
package com.pelvifen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SubscriptionTest extends CoreTestBase {

    @Test public void createUpdateDestroy() {
        SubscrData subscr = new SubscrData();
        subscr.setAccountId(acc1);
        subscr.setExtension("102");
        subscr.setEventType("dialog");
        PelvifenCore.IdOutArg id = new PelvifenCore.IdOutArg();
        assertEquals(PelvifenCore.kOK, core.subscrCreate(subscr, id));
        // The call to 102 makes the watched extension ring, which gives the UPDATED early event.
        invite(dest(acc1, "102", false));
        assertEquals(PelvifenCore.kOK, core.subscrDestroy(id.value));
        idle();
        expect(model, "subscr " + id.value + " CREATED OK", "subscr " + id.value + " UPDATED early",
                "subscr " + id.value + " DESTROYED OK");
    }
}
