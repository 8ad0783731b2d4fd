/*
 * Plays the device's default ringtone and a repeating vibration for an incoming call, and stops
 * both on request. start() and stop() each drive the sound and vibration halves in turn, and each
 * half checks its own state first, so repeated calls do nothing extra. The sound only plays in
 * normal ringer mode, while vibration is skipped only in silent mode, when there is no vibrator,
 * or without the VIBRATE permission. A non-null ringtone_ and the vibratorStarted_ flag are the
 * only record of what is running, and isStarted() reports true if either is.
 */
package com.pelvifen;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.content.ContextCompat;

//The class manage sound and vibration for incoming call
public class PelvifenRinger  implements IPelvifenRinger{
    public PelvifenRinger(Context context) {
        context_ = context;
        audioManager_ = (AudioManager)context_.getSystemService(Context.AUDIO_SERVICE);
        vibrator_ = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public synchronized boolean isStarted(){
        return vibratorStarted_ || (ringtone_!=null);
    }

    @Override
    public synchronized void start(){
        startRingTone();
        startVibrator();
    }

    @Override
    public synchronized void stop(){
        stopRingTone();
        stopVibrator();
    }

    public void startRingTone(){
        // In silent or vibrate mode this returns before a Ringtone is built, so ringtone_ stays
        // null and only the vibrator can run.
        if(ringtone_!=null || audioManager_.getRingerMode()!=AudioManager.RINGER_MODE_NORMAL)
            return;

        if(ringtone_==null){
            final Uri defRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context_, RingtoneManager.TYPE_RINGTONE);
            ringtone_ = RingtoneManager.getRingtone(context_, defRingtoneUri);
        }

        // If no Ringtone could be obtained for the default URI, nothing is played and the field
        // stays null.
        if(ringtone_!=null) {
            // API 21 and below get the legacy ring stream, while newer versions get ringtone
            // attributes.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                ringtone_.setStreamType(AudioManager.STREAM_RING);
            }
            else {
                AudioAttributes aa = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build();
                ringtone_.setAudioAttributes(aa);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ringtone_.setLooping(true); //method supported since API 28
            }

            audioManager_.setMode(AudioManager.MODE_RINGTONE);
            ringtone_.play();
        }
    }

    public synchronized void stopRingTone(){
        if(ringtone_==null) return;
        ringtone_.stop();
        // Clearing the field makes isStarted() drop the sound half and lets the next
        // startRingTone() build a fresh Ringtone.
        ringtone_ = null;
    }

    public void startVibrator() {
        if(vibratorStarted_) return;

        // Vibrate mode still vibrates here, because only silent mode is excluded.
        if (!vibrator_.hasVibrator() ||
                audioManager_.getRingerMode()==AudioManager.RINGER_MODE_SILENT ||
                ContextCompat.checkSelfPermission(context_, Manifest.permission.VIBRATE)!=PackageManager.PERMISSION_GRANTED)
            return;

        long[] pattern = {500, 300, 400, 200}; // X ms off, Y ms on, X ms off...
        // With repeat index 2, the pattern runs 500 ms off, 300 ms on, then cycles 400 ms off and
        // 200 ms on until cancel().
        vibrator_.vibrate(pattern, 2); // 2 -> repeat from index 2 infinitely
        vibratorStarted_ = true;
    }

    public synchronized void stopVibrator() {
        if(!vibratorStarted_) return;

        vibrator_.cancel();
        vibratorStarted_ = false;
    }

    private Ringtone ringtone_;
    private final Vibrator vibrator_;
    private final AudioManager audioManager_;
    private final Context context_;
    private boolean vibratorStarted_ = false;
}
