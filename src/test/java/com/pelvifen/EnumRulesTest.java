/*
 * Checks the int mappings of the SDK's enums. A number with no constant falls back to a fixed
 * default for each enum, and known numbers map back to their constants. AudioDevice also converts
 * to and from AppRTCAudioManager devices.
 */
package com.pelvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.apprtc.AppRTCAudioManager;

@RunWith(RobolectricTestRunner.class)
public class EnumRulesTest {

    /**
     * 42 matches no constant. Each enum has its own fallback, for example TCP for transport, Opus
     * for audio codec and FAILED for player state.
     */
    @Test public void unknownNumbersFallBack() {
        assertEquals(AccData.RegState.UNDEFINTED, AccData.RegState.fromInt(42));
        assertEquals(AccData.SecureMediaMode.DISALED, AccData.SecureMediaMode.fromInt(42));
        assertEquals(AccData.SipTransport.TCP, AccData.SipTransport.fromInt(42));
        assertEquals(AccData.AudioCodec.Opus, AccData.AudioCodec.fromInt(42));
        assertEquals(AccData.VideoCodec.VP8, AccData.VideoCodec.fromInt(42));
        assertEquals(SubscrData.SubscrState.UNDEFINED, SubscrData.SubscrState.fromInt(42));
        assertEquals(PelvifenCore.PlayerState.FAILED, PelvifenCore.PlayerState.fromInt(42));
        assertEquals(PelvifenCore.HoldState.NONE, PelvifenCore.HoldState.fromInt(42));
        assertEquals(PelvifenCore.NetworkState.UNDEFINED, PelvifenCore.NetworkState.fromInt(42));
        assertEquals(PelvifenCore.DtmfMethod.RTP, PelvifenCore.DtmfMethod.fromInt(42));
    }

    @Test public void knownNumbersMapBack() {
        assertEquals(AccData.VideoCodec.AV1, AccData.VideoCodec.fromInt(AccData.VideoCodec.AV1.getValue()));
        // These literals pin the numbers of PCMA, TLS and INFO, so renumbering those constants
        // breaks the test.
        assertEquals(AccData.AudioCodec.PCMA, AccData.AudioCodec.fromInt(71));
        assertEquals(AccData.SipTransport.TLS, AccData.SipTransport.fromInt(2));
        assertEquals(PelvifenCore.DtmfMethod.INFO, PelvifenCore.DtmfMethod.fromInt(1));
        // Value 3 reports both local and remote, so hold states work as two flags; REMOTE alone is
        // not local.
        PelvifenCore.HoldState both = PelvifenCore.HoldState.fromInt(3);
        assertTrue(both.isLocal() && both.isRemote());
        assertFalse(PelvifenCore.HoldState.REMOTE.isLocal());
    }

    @Test public void audioDeviceMapsBothWays() {
        for (PelvifenCore.AudioDevice device : PelvifenCore.AudioDevice.values()) {
            // None is skipped because its RTC device NONE maps back to Earpiece, as the last
            // assertion shows.
            if (device != PelvifenCore.AudioDevice.None)
                assertEquals(device, PelvifenCore.AudioDevice.fromRtcDevice(device.getRtcDevice()));
        }
        assertEquals(AppRTCAudioManager.AudioDevice.NONE, PelvifenCore.AudioDevice.None.getRtcDevice());
        assertEquals(PelvifenCore.AudioDevice.Earpiece, PelvifenCore.AudioDevice.fromRtcDevice(AppRTCAudioManager.AudioDevice.NONE));
    }
}
