/*
 * Checks PelvifenRinger against the ringer mode, using Robolectric's audio, vibrator and media
 * player shadows. In normal mode it must ring and vibrate, in vibrate mode only vibrate, and in
 * silent mode do neither. stop must end both each time.
 */
package com.pelvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RingerTest {

    @Test public void ringsAndVibratesByRingerMode() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE);
        // The default ringtone is set and registered with the media player shadow, with a duration
        // of 1000 and no preparation delay, so it can be played.
        Uri tone = Uri.parse("file:///system/media/ring.ogg");
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, tone);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        PelvifenRinger ringer = new PelvifenRinger(app);

        int[] modes = {AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT};
        for (int mode : modes) {
            // The mode is reset on each pass, so MODE_RINGTONE can only come from this start.
            audio.setMode(AudioManager.MODE_NORMAL);
            audio.setRingerMode(mode);
            ringer.start();
            // Ringing is detected by the audio mode switching to MODE_RINGTONE.
            assertEquals("ringtone in mode " + mode, mode == AudioManager.RINGER_MODE_NORMAL, audio.getMode() == AudioManager.MODE_RINGTONE);
            assertEquals("vibration in mode " + mode, mode != AudioManager.RINGER_MODE_SILENT, shadowOf(vibrator).isVibrating());
            ringer.stop();
            assertFalse(ringer.isStarted());
            assertFalse(shadowOf(vibrator).isVibrating());
        }
        // Shows that stop cancelled the vibration at least once.
        assertTrue(shadowOf(vibrator).isCancelled());
    }
}
