/*
 * Replacement for org.webrtc.apprtc.AppRTCAudioManager (WebRTC's AppRTC demo audio manager), which
 * no package registry serves (see README). Only the members PelvifenCore uses; it routes call audio
 * through android.media.AudioManager.
 */
package org.webrtc.apprtc;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.EnumSet;
import java.util.Set;

public class AppRTCAudioManager {

    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    /** Automatic choice, best first */
    private static final AudioDevice[] PRIORITY =
            {AudioDevice.BLUETOOTH, AudioDevice.WIRED_HEADSET, AudioDevice.EARPIECE, AudioDevice.SPEAKER_PHONE};

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    private AppRTCAudioManager(Context context) {
        audioManager_ = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Unlike WebRTC's AppRTCAudioManager, this stub requests no audio focus and saves no
     * microphone mute state; it only saves mode and speakerphone, switches to communication mode
     * and routes by device type, and stop restores just those two.
     */
    public void start(AudioManagerEvents events) {
        if (events_ != null) return;
        events_ = events;
        savedMode_ = audioManager_.getMode();
        savedSpeakerphoneOn_ = audioManager_.isSpeakerphoneOn();
        audioManager_.setMode(AudioManager.MODE_IN_COMMUNICATION);
        updateDevices();
        audioManager_.registerAudioDeviceCallback(deviceCallback_, null);
    }

    public void stop() {
        if (events_ == null) return;
        audioManager_.unregisterAudioDeviceCallback(deviceCallback_);
        audioManager_.setBluetoothScoOn(false);
        audioManager_.setSpeakerphoneOn(savedSpeakerphoneOn_);
        audioManager_.setMode(savedMode_);
        events_ = null;
        selected_ = AudioDevice.NONE;
        available_ = EnumSet.noneOf(AudioDevice.class);
    }

    /** NONE, or a device that isn't available, is ignored */
    public void selectAudioDevice(AudioDevice device) {
        if (available_.contains(device)) route(device);
    }

    private void updateDevices() {
        Set<AudioDevice> devices = EnumSet.of(AudioDevice.SPEAKER_PHONE);
        for (AudioDeviceInfo info : audioManager_.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (info.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    devices.add(AudioDevice.WIRED_HEADSET);
                    break;
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    devices.add(AudioDevice.BLUETOOTH);
                    break;
                case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                    devices.add(AudioDevice.EARPIECE);
                    break;
            }
        }
        if (devices.equals(available_)) return;

        // A device that appears takes the audio; when the selected one went away the best one left does.
        Set<AudioDevice> appeared = EnumSet.copyOf(devices);
        appeared.removeAll(available_);
        available_ = devices;
        AudioDevice next = best(appeared);
        if (next == AudioDevice.NONE) next = devices.contains(selected_) ? selected_ : best(devices);
        route(next);
    }

    private static AudioDevice best(Set<AudioDevice> devices) {
        for (AudioDevice device : PRIORITY) {
            if (devices.contains(device)) return device;
        }
        return AudioDevice.NONE;
    }

    private void route(AudioDevice device) {
        selected_ = device;
        audioManager_.setBluetoothScoOn(device == AudioDevice.BLUETOOTH);
        audioManager_.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        events_.onAudioDeviceChanged(selected_, EnumSet.copyOf(available_));
    }

    private final AudioDeviceCallback deviceCallback_ = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) { updateDevices(); }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) { updateDevices(); }
    };

    private final AudioManager audioManager_;
    private AudioManagerEvents events_;
    private AudioDevice selected_ = AudioDevice.NONE;
    private Set<AudioDevice> available_ = EnumSet.noneOf(AudioDevice.class);
    private int savedMode_;
    private boolean savedSpeakerphoneOn_;
}
