/*
 * Checks that, with telephone-state tracking turned on in the settings from ini(), a phone call
 * going off-hook puts an established call on local hold and going back to idle clears that hold.
 */
package com.pelvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;

public class TelephonyTest extends CoreTestBase {

    @Override IniData ini() {
        IniData ini = new IniData();
        ini.setUseTelState(true);
        return ini;
    }

    @Test public void phoneCallHoldsCallsUntilIdle() {
        int[] call = connect(false);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        PelvifenCore.IdOutArg state = new PelvifenCore.IdOutArg();

        // idle() runs between each call-state change and the read of state.value, so the core has
        // handled the change before the hold state is checked.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle();
        core.callGetHoldState(call[0], state);
        assertTrue(PelvifenCore.HoldState.fromInt(state.value).isLocal());

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        core.callGetHoldState(call[0], state);
        assertEquals(PelvifenCore.HoldState.NONE.getValue(), state.value);
    }
}
