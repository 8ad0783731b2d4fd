/*
 * Checks how the core lists, selects and follows audio output devices through Robolectric's
 * AudioManager shadow. It also checks that the audio mode stays in communication while any call
 * remains.
 */
package com.pelvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.junit.Test;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import java.util.ArrayList;
import java.util.List;

public class AudioDeviceTest extends CoreTestBase {

    AudioManager audio() { return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE); }

    static AudioDeviceInfo device(int type) { return AudioDeviceInfoBuilder.newBuilder().setType(type).build(); }

    List<PelvifenCore.AudioDevice> devices() {
        List<PelvifenCore.AudioDevice> list = new ArrayList<>();
        // The device count is read again on each pass, and i is passed as the index, so list order
        // follows the core's indexes.
        for (int i = 0; i < core.dvcGetAudioDevices(); i++) list.add(core.dvcGetAudioDevice(i));
        return list;
    }

    @Test public void devicesAreListedSelectedAndFollowed() {
        // Only an earpiece is reported, yet the core is expected to list SpeakerPhone as well,
        // select Earpiece and leave the speaker off.
        shadowOf(audio()).setOutputDevices(List.of(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)));
        connect(false);
        expect(model, "devices");
        assertEquals(List.of(PelvifenCore.AudioDevice.SpeakerPhone, PelvifenCore.AudioDevice.Earpiece), devices());
        assertEquals(PelvifenCore.AudioDevice.Earpiece, core.dvcGetSelAudioDevice());
        assertFalse(audio().isSpeakerphoneOn());

        core.dvcSetAudioDevice(PelvifenCore.AudioDevice.SpeakerPhone);
        assertTrue(audio().isSpeakerphoneOn());

        // Adding a wired headset with notification is expected to move output off the speaker and
        // add WiredHeadset to the list.
        shadowOf(audio()).addOutputDevice(device(AudioDeviceInfo.TYPE_WIRED_HEADSET), true);
        assertFalse(audio().isSpeakerphoneOn());
        assertTrue(devices().contains(PelvifenCore.AudioDevice.WiredHeadset));
    }

    @Test public void audioStaysInCommunicationUntilTheLastCallEnds() {
        addAccount("103");
        int[] first = connect(false);
        // A second call, from 101 to the 103 account added above, so two calls are up at once; its
        // callee's leg comes from the recorder.
        invite(dest(acc1, "103", false));
        int second = model.incomingCallId;
        core.callAccept(second, false);
        idle();
        core.callBye(first[0]);
        idle();
        // With one call still up, the mode must stay MODE_IN_COMMUNICATION; it goes back to
        // MODE_NORMAL only after the last bye.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio().getMode());
        core.callBye(second);
        idle();
        assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
    }
}
