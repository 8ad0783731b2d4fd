/*
 * Exposes a native calling module to Android apps. The public account, call, conference,
 * subscription and device methods forward to native functions through the handle in nativeModule_,
 * while the class itself handles the Android side: network and airplane-mode monitoring, telephony
 * call-state tracking, audio routing through AppRTCAudioManager, the proximity wake lock and the
 * WebRTC camera capturer. Events come in through the private On* and post* methods, are packed
 * into Bundles and posted to EventsHandler on the main looper. The handler updates audio and
 * camera state and then notifies the model and service listeners. handler_, the shared EGL base,
 * the audio manager and the monitors exist only between initialize and unInitialize. The per-call
 * sets calls_, videoCalls_ and telHeldCalls_ decide when the shared audio manager and camera are
 * stopped or paused.
 */
package com.pelvifen;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.ContextUtils;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglRenderer;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSink;
import org.webrtc.apprtc.AppRTCAudioManager;

/** Class representing application interface for PelvifenCore module */
public class PelvifenCore implements AppRTCAudioManager.AudioManagerEvents, AutoCloseable {

    /**
     * Static and not final: setHomeFolder replaces it with the brand name plus "Core", and from
     * then on every instance and nested class logs under that tag.
     */
    private static String TAG = "PelvifenCore";

    static {
        // Both libraries are loaded when the class is first used, so every native method below,
        // including module_Create in the constructor, can rely on them. pelvifenMedia is loaded
        // before pelvifen.
        System.loadLibrary("pelvifenMedia");
        System.loadLibrary("pelvifen");
    }

    // --------------- NESTED STRUCTURES  ---------------------

    /** Structure keeps int to be used as 'out' parameter in methods return id(user, call, subscription...) */
    public static class IdOutArg {
        /**
         * Native calls such as account_Add, call_Invite and call_PlayFile write the new id here,
         * so callers should read it only after a kOK result.
         */
        public int value;
    }


    /** Enum for DTMF sending method used in callSendDtmf method */
    public enum DtmfMethod {
        /**
         * The int values are what call_SendDtmf receives as its method argument.
         */
        RTP(0),  /**< Tones sent in RTP */
        INFO(1); /**< SIP INFO */

        private final int value;
        DtmfMethod(int newValue) { value = newValue;}
        public int getValue() {return value;}
        public static DtmfMethod fromInt(int s) {
            // Only 1 maps to INFO; every other value, for example 2 or -1, falls back to RTP.
            return (s==INFO.getValue())? INFO : RTP; }
    }

    /** Enum of player states. Passed with IPelvifenModelListener::onPlayerState event */
    public enum PlayerState {
        STARTED(0),
        STOPPED(1),
        FAILED(2);

        private final int value;
        PlayerState(int newValue) { value = newValue;}
        public int getValue() {return value;}
        /**
         * Linear search over the constants; an unmatched value such as 7 yields FAILED rather than
         * null.
         */
        public static PlayerState fromInt(int s) {
            for (var v : PlayerState.values()) {
                if (v.getValue()==s) return v;
            }
            return FAILED;
        }
    }

    /** Enum of hold states. Passed with IPelvifenModelListener::onCallHeld event */
    public enum HoldState {
        NONE(0),                 /**< Call is unholded */
        LOCAL(1),                /**< Call is on local hold */
        REMOTE(2),               /**< Call is on remote hold */
        /**
         * The value 3 equals LOCAL (1) plus REMOTE (2), which is why isLocal and isRemote both
         * accept it.
         */
        LOCAL_AND_REMOTE(3);     /**< Call is on both local and remote hold */

        private final int value;
        HoldState(int newValue) { value = newValue;}
        public int getValue() {return value;}
        /**
         * An unknown value maps to NONE, and the kCallHeld handler treats NONE as unheld, so it
         * restarts audio and resumes the camera for that call.
         */
        public static HoldState fromInt(int s) {
            for (var v : HoldState.values()) {
                if (v.getValue()==s) return v;
            }
            return NONE;
        }
        /**
         * Example: LOCAL_AND_REMOTE makes both isLocal and isRemote true, LOCAL makes only isLocal
         * true, and NONE makes both false.
         */
        public boolean isLocal()  { return (value == LOCAL.value || value == LOCAL_AND_REMOTE.value); }
        public boolean isRemote() { return (value == REMOTE.value || value == LOCAL_AND_REMOTE.value); }
    }

    /** State of the network passed with IPelvifenModelListener::onNetworkState() callback */
    public enum NetworkState {
        /**
         * These values are produced by calcNetworkState, sent as ints through OnNetworkChanged,
         * and converted back with fromInt in EventsHandler.
         */
        LOST(0),         /**< Network is just lost */
        RESTORED(1),     /**< Network is up */
        SWITCHED(2),     /**< Network has been changed, e.g from WiFi to 3G */
        UNDEFINED(3);    /**< Undefined state */

        private final int value;
        NetworkState(int newValue) { value = newValue;}
        public int getValue() {return value;}
        /**
         * Any value outside 0..3 becomes UNDEFINED.
         */
        public static NetworkState fromInt(int s) {
            for (var v : NetworkState.values()) {
                if (v.getValue()==s) return v;
            }
            return UNDEFINED;
        }
    }

    /** Available Audio Device types */
    public enum AudioDevice {
        /**
         * App-facing mirror of AppRTCAudioManager.AudioDevice. None means that neither the app nor
         * the manager has picked a device yet.
         */
        SpeakerPhone,
        WiredHeadset,
        Earpiece,
        Bluetooth,
        None;

        /**
         * The NONE constant and any constant not listed here fall through the switch and map to
         * Earpiece, so a manager-reported device never becomes None.
         */
        public static AudioDevice fromRtcDevice(AppRTCAudioManager.AudioDevice selDevice) {
            switch (selDevice){
                case EARPIECE: return Earpiece;
                case BLUETOOTH: return Bluetooth;
                case WIRED_HEADSET: return WiredHeadset;
                case SPEAKER_PHONE: return SpeakerPhone;
            }
            return Earpiece;
        }

        /**
         * Package-private reverse mapping; None goes to the manager's NONE through the default
         * branch.
         */
        AppRTCAudioManager.AudioDevice getRtcDevice() {
            switch (this) {
                case SpeakerPhone:  return AppRTCAudioManager.AudioDevice.SPEAKER_PHONE;
                case WiredHeadset:  return AppRTCAudioManager.AudioDevice.WIRED_HEADSET;
                case Earpiece:      return AppRTCAudioManager.AudioDevice.EARPIECE;
                case Bluetooth:     return AppRTCAudioManager.AudioDevice.BLUETOOTH;
                default:            return AppRTCAudioManager.AudioDevice.NONE;
            }
        }
    }


    // --------------- DEFINITIONS  ---------------------

    /// Success result code
    public static final int kOK = 0;

    /// Empty CallId
    public static final int kEmptyCallId = 0;

    /// This error is returned on attempt to make/accept call when app has not been granted microphone permission
    private static final int EMicPermRequired = -1111;

    private static final int kStartRtcAudioMgr  = -2;
    private static final int kStopRtcAudioMgr   = -1;
    //Message codes handled by EventsHandler
    private static final int kTrialModeNotified = 0;
    private static final int kDevicesAudioChanged = 1;
    private static final int kNetworkChanged    = 2;
    private static final int kAccountRegState   = 3;
    private static final int kPlayerState       = 4;
    private static final int kRingerState       = 5;
    private static final int kCallProceeding    = 6;
    private static final int kCallTerminated    = 7;
    private static final int kCallConnected     = 8;
    private static final int kCallIncoming      = 9;
    private static final int kCallDtmfReceived  = 10;
    private static final int kCallSwitched      = 11;
    private static final int kCallTransferred   = 12;
    private static final int kCallRedirected    = 13;
    private static final int kCallHeld          = 14;
    private static final int kCheckNetworkChanged    = 15; //Raised by network monitor
    private static final int kTelStateChanged        = 16; //Raised by telephony state listener
    private static final int kSubscriptionState      = 17;
    /**
     * Raised by AirplaneModeReceiver. Like kCheckNetworkChanged, it ends in checkIsNetworkChanged
     * on the main thread.
     */
    private static final int kAirPlaneModeChanged    = 18;



    // --------------- Keys for transferring data via Bundle ---------------------

    private static final String kAccId = "AccId";
    /**
     * Each key is written by a posting method and read back under the same key in EventsHandler; a
     * mismatched key would read back 0, false or null.
     */
    private static final String kCallId = "CallId";
    private static final String kPlayerId = "PlayerId";

    /**
     * Used only by the call-redirected event, which carries two call ids instead of one.
     */
    private static final String kOrigCallId = "OrigCallId";
    private static final String kRelatedCallId = "RelatedCallId";
    private static final String kStatus = "Status";
    private static final String kState = "State";
    private static final String kHoldState = "HoldState";
    private static final String kResponse = "Response";
    private static final String kReferTo = "ReferTo";

    private static final String kHdrFrom = "HdrFrom";
    private static final String kHdrTo = "HdrTo";

    private static final String kTone = "Tone";
    private static final String kVideo = "Video";
    private static final String kStart = "Start";

    /**
     * These carry the result of checkIsNetworkChanged from the OnNetworkChanged post to the
     * kNetworkChanged case.
     */
    private static final String kName = "Name";
    private static final String kDns = "Dns";
    private static final String kHasIpv4 = "HasIpv4";
    private static final String kHasIpv6 = "HasIpv6";

    private static final String kAirplaneModeOn = "AirplaneModeOn";


    // --------------- Handler which executes in UI ---------------------
    private static class EventsHandler extends Handler {
        /**
         * Built in initialize on the main looper, so every case below runs on the main thread
         * whatever thread posted the message.
         */
        public EventsHandler(PelvifenCore core, Looper looper) {
            super(looper);
            core_ = core;
        }
        PelvifenCore core_;

        /**
         * Message codes without a case are ignored. Listener fields are null-checked in every
         * case, so events that arrive before a listener is set are dropped.
         */
        @Override public void handleMessage(Message msg) {
            switch(msg.what) {
                case kTrialModeNotified: {
                    // The flag is set even when no model listener is registered, so isTrialMode
                    // reports it later.
                    core_.trialMode_ = true;
                    if(core_.modelListener_!= null)
                        core_.modelListener_.onTrialModeNotified();
                }break;
                case kNetworkChanged: {
                    String name  = msg.getData().getString(kName);
                    String dns  = msg.getData().getString(kDns);
                    int state = msg.getData().getInt(kState);
                    boolean IPv4 = msg.getData().getBoolean(kHasIpv4);
                    boolean IPv6 = msg.getData().getBoolean(kHasIpv6);
                    // The native module is told about the change before the model listener, and
                    // this happens for every state except UNDEFINED, which checkIsNetworkChanged
                    // never posts.
                    core_.moduleHandleNetworkChanges(name, state, dns, IPv4, IPv6);
                    if(core_.modelListener_!= null) {
                        core_.modelListener_.onNetworkState(name, NetworkState.fromInt(state));
                    }
                }break;
                case kCheckNetworkChanged: {
                    // Passing false means this check did not come from an airplane-mode broadcast.
                    core_.checkIsNetworkChanged(false);
                }break;
                case kTelStateChanged:{
                    int state = msg.getData().getInt(kState);
                    // Converts the phone's call state into holds on the module's own calls.
                    core_.checkTelStateChanged(state);
                }break;
                case kAccountRegState: {
                    int accId = msg.getData().getInt(kAccId);
                    int regState = msg.getData().getInt(kState);
                    String response = msg.getData().getString(kResponse);
                    if(core_.modelListener_!= null) {
                        core_.modelListener_.onAccountRegState(accId, AccData.RegState.fromInt(regState), response);
                    }
                }break;
                case kPlayerState: {
                    int playerId = msg.getData().getInt(kPlayerId);
                    int state = msg.getData().getInt(kState);
                    if(core_.modelListener_!= null) {
                        core_.modelListener_.onPlayerState(playerId, PlayerState.fromInt(state));
                    }
                }break;
                case kRingerState: {
                    boolean start = msg.getData().getBoolean(kStart);
                    // Ringer events go only to the service listener; the model listener never sees
                    // them.
                    if(core_.serviceListener_!= null)
                        core_.serviceListener_.onRingerState(start);
                }break;
                case kCallProceeding: {
                    int callId = msg.getData().getInt(kCallId);
                    String response = msg.getData().getString(kResponse);
                    if(core_.modelListener_!= null)
                        core_.modelListener_.onCallProceeding(callId, response);
                    // The call joins calls_ and audio routing starts at the proceeding stage,
                    // before the call is connected.
                    core_.startRtcAudioManager(callId);
                }break;
                case kCallTerminated: {
                    int callId = msg.getData().getInt(kCallId);
                    int status = msg.getData().getInt(kStatus);
                    // Audio and camera are released for this call before either listener runs.
                    // Each is stopped only when it was the last call using it, because reset is
                    // false.
                    core_.stopRtcAudioManager(callId, false);
                    core_.stopCameraCapturer(callId, false);
                    if(core_.serviceListener_!= null)
                        core_.serviceListener_.onCallTerminated(callId, status);
                    if(core_.modelListener_!= null)
                        core_.modelListener_.onCallTerminated(callId, status);
                }break;
                case kCallConnected: {
                    int callId = msg.getData().getInt(kCallId);
                    String hdrFrom = msg.getData().getString(kHdrFrom);
                    String hdrTo = msg.getData().getString(kHdrTo);
                    boolean withVideo = msg.getData().getBoolean(kVideo);
                    // calls_ is a set, so a call that already started audio while proceeding is
                    // not counted twice.
                    core_.startRtcAudioManager(callId);
                    if(core_.modelListener_!= null)
                        core_.modelListener_.onCallConnected(callId, hdrFrom, hdrTo, withVideo);
                }break;
                case kCallIncoming: {
                    int callId = msg.getData().getInt(kCallId);
                    int accId = msg.getData().getInt(kAccId);
                    boolean withVideo = msg.getData().getBoolean(kVideo);
                    String hdrFrom = msg.getData().getString(kHdrFrom);
                    String hdrTo = msg.getData().getString(kHdrTo);
                    // An incoming video call is entered with false, which means it is not yet
                    // capturing. callAccept checks for this key, and startCameraCapturer later
                    // flips it to true.
                    if(withVideo) core_.videoCalls_.put(callId, false);
                    // The service listener is notified before the model listener, the same order
                    // used for termination.
                    if(core_.serviceListener_!= null) {
                        core_.serviceListener_.onCallIncoming(callId, accId, withVideo, hdrFrom, hdrTo);
                    }
                    if(core_.modelListener_!= null) {
                        core_.modelListener_.onCallIncoming(callId, accId, withVideo, hdrFrom, hdrTo);
                    }
                }break;
                case kCallDtmfReceived: {
                    int callId = msg.getData().getInt(kCallId);
                    int tone = msg.getData().getInt(kTone);
                    if(core_.modelListener_!= null)
                        core_.modelListener_.onCallDtmfReceived(callId, tone);
                }break;
                case kCallSwitched: {
                    int callId = msg.getData().getInt(kCallId);
                    if(core_.modelListener_!= null)
                        core_.modelListener_.onCallSwitched(callId);
                }break;
                case kCallTransferred:{
                    int callId = msg.getData().getInt(kCallId);
                    int status = msg.getData().getInt(kStatus);
                    if(core_.modelListener_!= null)
                        core_.modelListener_.onCallTransferred(callId, status);
                }break;
                case kCallRedirected:{
                    int origCallId = msg.getData().getInt(kOrigCallId);
                    int relatedCallId = msg.getData().getInt(kRelatedCallId);
                    String referTo = msg.getData().getString(kReferTo);
                    if(core_.modelListener_ != null)
                        core_.modelListener_.onCallRedirected(origCallId, relatedCallId, referTo);
                }break;
                case kCallHeld: {
                    int callId = msg.getData().getInt(kCallId);
                    int holdState = msg.getData().getInt(kHoldState);
                    var hs = HoldState.fromInt(holdState);
                    // NONE means fully unheld. Any hold, local or remote, removes the call from
                    // calls_, which stops the audio manager once no other call remains.
                    if(hs == HoldState.NONE) {
                        core_.startRtcAudioManager(callId);
                    } else{
                        core_.stopRtcAudioManager(callId, false);
                    }
                    // Passing true marks the call as capturing again, and false marks it paused;
                    // the camera runs while at least one video call is marked true.
                    core_.pauseCameraCapturer(callId, (hs==HoldState.NONE));
                    if(core_.modelListener_!= null)
                        core_.modelListener_.onCallHeld(callId, hs);
                }break;
                case kDevicesAudioChanged: {
                    if(core_.modelListener_!= null)
                        core_.modelListener_.onDevicesAudioChanged();
                }break;
                case kSubscriptionState: {
                    // kSubscrId is a static field declared further down; static initialisation
                    // makes its position irrelevant.
                    int subscrId = msg.getData().getInt(kSubscrId);
                    int subscrState = msg.getData().getInt(kState);
                    String response = msg.getData().getString(kResponse);
                    if(core_.modelListener_!= null)
                        core_.modelListener_.onSubscriptionState(subscrId,
                                             SubscrData.SubscrState.fromInt(subscrState), response);
                }break;
                case kAirPlaneModeChanged:{
                    boolean airplaneModeOn = msg.getData().getBoolean(kAirplaneModeOn);
                    // The boolean from the broadcast is passed through to checkIsNetworkChanged.
                    core_.checkIsNetworkChanged(airplaneModeOn);
                }break;
            }
        }
    }


    // --------------- CameraCapturerHolder ---------------------
    private static class CameraCapturerHolder
    {
        /**
         * One holder wraps a single WebRTC capturer together with the texture helper it draws
         * into.
         */
        private SurfaceTextureHelper surfaceTextureHelper_;
        private CameraVideoCapturer capturer_;

        /**
         * Tracks whether startCapture is in effect, so repeated start or pause calls do not reach
         * the capturer twice.
         */
        private boolean isCapturing_ = false;
        /**
         * Preference only: getCamName still falls back to whichever camera exists.
         */
        private boolean prefferFrontCam_ = true;
        /**
         * Empty strings mean no camera of that facing was found.
         */
        private String frontCamName_ = "";
        private String backCamName_ = "";

        /**
         * Uses the Camera2 API where the device supports it and Camera1 otherwise.
         */
        static CameraCapturerHolder create(Context context) {
            CameraEnumerator enumerator = Camera2Enumerator.isSupported(context)
                    ? new Camera2Enumerator(context)
                    : new Camera1Enumerator();

            var deviceNames = enumerator.getDeviceNames();
            // With no cameras it returns null, and createCameraCapturer then leaves
            // capturerHolder_ null, so every later video step does nothing.
            if(deviceNames == null || deviceNames.length == 0) return null;

            CameraCapturerHolder holder = new CameraCapturerHolder();
            var camerasStr = new StringBuilder("Cameras ");
            // When several cameras share a facing, the last one listed wins its name field. The
            // log line marks front cameras with "F-".
            for (var deviceName : deviceNames) {
                var isFront = enumerator.isFrontFacing(deviceName);
                if(isFront) holder.frontCamName_ = deviceName;
                else holder.backCamName_ = deviceName;
                camerasStr.append(isFront ? "|F-" : "|");
                camerasStr.append(deviceName);
            }
            Log.d(TAG, camerasStr.toString());

            // The capturer opens the preferred camera, which is front unless no front camera was
            // found.
            holder.capturer_ = enumerator.createCapturer(holder.getCamName(), null);
            return holder;
        }

        /**
         * Example: preferring front with only a back camera named "1" returns "1". Preferring back
         * with only a front camera returns that front camera through the final fallback.
         */
        private String getCamName() {
            if (prefferFrontCam_ && !frontCamName_.isEmpty()) return frontCamName_;
            else if(!prefferFrontCam_ && !backCamName_.isEmpty()) return backCamName_;
            return frontCamName_.isEmpty()? backCamName_ : frontCamName_;
        }

        /**
         * Must follow a non-null create. capObsvr is the native observer from
         * call_CreateCapturerObserver, and the capturer passes its frames to it.
         */
        void initialize(Context context, CapturerObserver capObsvr) {
            // The texture helper shares the global EGL context, so PelvifenEglBase must have been
            // created in initialize() first.
            surfaceTextureHelper_ = SurfaceTextureHelper.create("PelvifenSurfaceTextureHelper",
                PelvifenEglBase.getInstance().getContext());
            capturer_.initialize(surfaceTextureHelper_, context, capObsvr);
        }

        /**
         * InterruptedException from stopCapture is only logged; both references are cleared in any
         * case, so the holder cannot be reused and a new one must be created.
         */
        void uninitialize(){
            try {
                if (capturer_ != null)
                    capturer_.stopCapture();
                if (surfaceTextureHelper_ != null)
                    surfaceTextureHelper_.dispose();
                Log.d(TAG, "uninitialize camera capturer");
            } catch (InterruptedException e) {
                Log.d(TAG, String.valueOf(e));
            }
            surfaceTextureHelper_ = null;
            capturer_ = null;
        }

        /**
         * Does nothing after uninitialize or while already capturing. The size and rate come from
         * dvcSetVideoParams or the defaults.
         */
        void startCapture(int width, int height, int fps){
            if(capturer_ != null && !isCapturing_) {
                capturer_.startCapture(width, height, fps);
                isCapturing_ = true;
                Log.d(TAG, "startCapture camera");
            }
        }

        /**
         * isCapturing_ is cleared even when stopCapture is interrupted, so the next startCapture
         * will try to start again.
         */
        void pauseCapture() {
            try {
                if (capturer_ != null && isCapturing_)
                    capturer_.stopCapture();
                isCapturing_ = false;
                Log.d(TAG, "pauseCapture camera");
            } catch (InterruptedException e) {
                Log.d(TAG, String.valueOf(e));
            }
        }

        /**
         * Needs both a front and a back camera. The capturer is switched live only while
         * capturing; otherwise only the preference flag changes.
         */
        void switchCamera() {
            if(frontCamName_.isEmpty() || backCamName_.isEmpty()) return;
            prefferFrontCam_ = !prefferFrontCam_;
            if(capturer_ != null && isCapturing_)
                capturer_.switchCamera(null, getCamName());
        }
    }


    // --------------- MEMBERS ---------------------

    private Context appContext_;
    /**
     * Handle returned by module_Create and passed as the first argument of every native call that
     * needs the module.
     */
    private final long nativeModule_;

    /**
     * isInitialized_ is always re-read from the native module rather than set locally. trialMode_
     * becomes true only through kTrialModeNotified.
     */
    private boolean isInitialized_, trialMode_;
    /**
     * Defaults of 640x480 at 15 fps, replaced by the non-zero fields given to dvcSetVideoParams.
     */
    private int capturerFrameWidth_ = 640;
    private int capturerFrameHeight_ = 480;
    private int capturerFps_ = 15;
    /**
     * Non-null only between initialize and unInitialize; every posting method dereferences it.
     */
    private EventsHandler handler_;

    /**
     * Model events go to modelListener_. The service listener receives only ringer, incoming and
     * terminated events.
     */
    private IPelvifenModelListener modelListener_;
    private IPelvifenServiceListener serviceListener_;

    /**
     * On API 24 and up the callback plus curNetwork_ are used; below that the broadcast receiver
     * plus curNetworkInfo_. The airplane receiver is registered on all versions.
     */
    private AirplaneModeReceiver airplaneModeReceiver_ = null;
    private NetMonReceiver netMonReceiver_ = null;
    private NetMonCallback netMonCallback_ = null;
    private NetworkInfo curNetworkInfo_ = null;
    private Network curNetwork_ = null;

    /**
     * At most one of these is created, depending on the API level, and only when the ini allows
     * telephony-state monitoring.
     */
    private TelCallbackListener telCallbackListener_;
    private TelStateListener telStateListener_;

    /**
     * A single capturer shared by all video calls, created on the first video call and released
     * with the last one.
     */
    private CameraCapturerHolder capturerHolder_ = null;

    /**
     * Created in initialize and dropped by stopRtcAudioManager with reset; while it is null,
     * device selection calls do nothing.
     */
    private AppRTCAudioManager rtcAudioManager_ = null;
    /**
     * Null until the first onAudioDeviceChanged, so dvcGetAudioDevices reports 0 before then.
     */
    private ArrayList<AudioDevice> availableAudioDevices_;
    /**
     * The app's chosen device, which is reapplied each time audio starts. It stays None until the
     * app or the first device event picks one.
     */
    private AudioDevice appSelAudioDevice_ = AudioDevice.None;

    /**
     * Null when the app or the device does not allow a proximity lock, which turns toggleProximity
     * into a no-op.
     */
    private PowerManager.WakeLock proximityWakeLock_;

    /**
     * Maps a call id to whether its video is currently capturing (true) or held or not yet started
     * (false). A call is present only while it has video.
     */
    private final HashMap<Integer, Boolean> videoCalls_= new HashMap<>();
    /**
     * Calls this class put on hold because the phone went off-hook, remembered so they can be
     * handled again when the phone returns to idle.
     */
    private final HashSet<Integer> telHeldCalls_= new HashSet<>();
    /**
     * Ids of calls that currently need audio routing; the audio manager stops when this set
     * becomes empty.
     */
    private final HashSet<Integer> calls_= new HashSet<>();

    // --------------- PelvifenCore CONSTRUCTORS ---------------------

    /** Application shall provide reference to its context */
    public PelvifenCore(Context context) {
        appContext_ = context;
        // Prepares WebRTC's global application context before the native module, which builds on
        // WebRTC, is created.
        ContextUtils.initialize(context);
        nativeModule_ = module_Create();
        // A native module may already report itself initialized, and then initialize returns kOK
        // at once.
        isInitialized_ = module_IsInitialized(nativeModule_);
        trialMode_ = false;
    }

    /** Set IPelvifenModelListener delegate */
    public void setModelListener(IPelvifenModelListener listener) {
        modelListener_ = listener;
    }

    /** Set IPelvifenServiceListener delegate */
    public void setServiceListener(IPelvifenServiceListener listener) {
        serviceListener_ = listener;
    }

    /** Initialize PelvifenCore. Returns zero on success or error code* otherwise (zero returned if PelvifenCore is already initialized) */
    public int initialize(IniData ini) {
        // A second call leaves the first configuration in place; the ini passed now is ignored.
        if (isInitialized_) { return kOK; }

        // Created before native initialisation, so any event posted from then on has a target on
        // the main thread.
        handler_ = new EventsHandler(this, Looper.getMainLooper());

        // Both steps write into ini, and its handle is passed to module_Initialize below, so they
        // must come first.
        setHomeFolder(ini);
        addDnsServers(ini);

        // The EGL base must exist before the codec factories and any camera texture helper, which
        // all take its context.
        PelvifenEglBase.getInstance().create();
        // The two booleans are WebRTC's intel-VP8 and H.264 high-profile switches.
        VideoEncoderFactory encFactory = new DefaultVideoEncoderFactory(PelvifenEglBase.getInstance().getContext(), true, false);
        VideoDecoderFactory decFactory = new DefaultVideoDecoderFactory(PelvifenEglBase.getInstance().getContext());

        int err = module_Initialize(nativeModule_, ini.getHandle(), encFactory, decFactory);
        // Refreshed before the error check, so a failed initialisation still updates
        // isInitialized().
        isInitialized_ = module_IsInitialized(nativeModule_);
        // On failure the monitors, audio manager, wake lock and telephony listener are not
        // created.
        if(err != kOK){
            return err;
        }

        createNetMonitor();
        createRtcAudioManager();
        createProximityWakeLock(ini.getUseProximity());
        createTelStateListener(ini.getUseTelState());
        return err;
    }

    /** Uninitialize PelvifenCore */
    public int unInitialize() {
        // With reset true the camera is released whatever the call id, so the empty id 0 is enough
        // here.
        stopCameraCapturer(0, true);
        // Native teardown runs while handler_ still exists, so events it posts can still be
        // queued.
        int err = module_UnInitialize(nativeModule_);
        isInitialized_ = module_IsInitialized(nativeModule_);

        // stopTelStateListener reads appContext_, so unInitialize must run before close clears it.
        stopNetMonitor();
        stopTelStateListener();
        stopRtcAudioManager(0, true);

        // Released after the camera, whose texture helper used the shared EGL context.
        PelvifenEglBase.getInstance().release();
        handler_ = null;
        return err;
    }

    /**
     * AutoCloseable implementation
     * <p>
     * Uninitializes module and releases reference to the context
     */
    @Override public void close(){
      // After this, createNetMonitor and createRtcAudioManager return without doing anything,
      // because both check appContext_.
      unInitialize();
      appContext_ = null;
      handler_ = null;
    }


    // -------- AUDIO ------------

    void createRtcAudioManager() {
        // Creates the manager only once; it is started per call in startRtcAudioManager.
        if(rtcAudioManager_ == null && appContext_ != null)
            rtcAudioManager_ = AppRTCAudioManager.create(appContext_);
    }

    void startRtcAudioManager(int callId) {
        // The call is recorded even when no manager exists, so stopRtcAudioManager bookkeeping
        // stays consistent.
        calls_.add(callId);
        if (rtcAudioManager_ != null) {
            // start takes this class as the AudioManagerEvents receiver, which makes
            // onAudioDeviceChanged the entry point for device updates.
            rtcAudioManager_.start(this);
            //When bluetooth device is connected it will be automatically chosen by AppRtcAudioManager
            if(appSelAudioDevice_ != AudioDevice.Bluetooth)
                rtcAudioManager_.selectAudioDevice(appSelAudioDevice_.getRtcDevice());
        }
    }

    /**
     * Example: with calls 3 and 4 active, stopping 3 leaves {4} and the manager keeps running;
     * stopping 4 then empties the set and stops it.
     */
    void stopRtcAudioManager(int callId, boolean reset) {
        calls_.remove(callId);
        if(rtcAudioManager_ != null && (reset || calls_.isEmpty())) {
            rtcAudioManager_.stop();
            toggleProximity(false);
            // A reset drops the manager and the wake lock, so only a new initialize brings them
            // back.
            if(reset) {
                rtcAudioManager_ = null;
                proximityWakeLock_ = null;
            }
        }
    }

    // -------- VIDEO ------------

    void createCameraCapturer(boolean withVideo) {
        // Requires a video call, camera permission and no existing holder, so a second video call
        // reuses the first holder.
        if(withVideo && grantedCamPermission() && capturerHolder_ == null) {
            capturerHolder_ = CameraCapturerHolder.create(appContext_);
            if(capturerHolder_ != null)
                capturerHolder_.initialize(appContext_, call_CreateCapturerObserver(nativeModule_));
        }
    }

    void startCameraCapturer(int ret, int callId, boolean withVideo) {
        // Skipped when the native call failed. The call is then marked as capturing, and capture
        // starts unless it is already running.
        if(withVideo && ret == kOK && capturerHolder_ != null){
            videoCalls_.put(callId, true);
            capturerHolder_.startCapture(capturerFrameWidth_, capturerFrameHeight_, capturerFps_);
        }
    }

    void stopCameraCapturer(int callId, boolean reset) {
        // Removing the call first means an empty map signals that this was the last video call.
        videoCalls_.remove(callId);
        if(capturerHolder_ != null && (reset || videoCalls_.isEmpty())) {
            capturerHolder_.uninitialize();
            capturerHolder_ = null;
        }
    }

    /**
     * Only calls known to have video are affected. Example: with {5:true, 7:false}, holding 5
     * leaves no true value and capture pauses; unholding 7 would then restart it.
     */
    void pauseCameraCapturer(int callId, boolean unhold) {
        if(capturerHolder_ != null && videoCalls_.containsKey(callId)) {
            videoCalls_.put(callId, unhold);
            if (videoCalls_.containsValue(true)) {
                capturerHolder_.startCapture(capturerFrameWidth_, capturerFrameHeight_, capturerFps_);
            } else {
                capturerHolder_.pauseCapture();
            }
        }
    }


    // --------------- NETWORK MONITOR ---------------------

    void createNetMonitor() {
        // Without a context no receivers can be registered, and the monitor simply stays off.
        if(appContext_ == null)
            return;

        //Airplane mode notification
        airplaneModeReceiver_ = new AirplaneModeReceiver(this);
        IntentFilter airPlaneIntentFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        // Registered on every API level; its broadcast ends in checkIsNetworkChanged just like a
        // connectivity change.
        appContext_.registerReceiver(airplaneModeReceiver_, airPlaneIntentFilter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            netMonCallback_ = new NetMonCallback(this);
            ConnectivityManager connMgr = (ConnectivityManager) appContext_.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The starting network is stored before the callback is registered, so the first
            // callback compares against it.
            curNetwork_ = connMgr.getActiveNetwork();
            connMgr.registerDefaultNetworkCallback(netMonCallback_);
        } else {
            ConnectivityManager connMgr = (ConnectivityManager) appContext_.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Below API 24 the connectivity broadcast is used, and NetworkInfo objects are
            // compared instead of Network objects.
            curNetworkInfo_ = connMgr.getActiveNetworkInfo();
            netMonReceiver_ = new NetMonReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            appContext_.registerReceiver(netMonReceiver_, filter);
        }
    }

    void stopNetMonitor() {
        if(appContext_ == null)
            return;

        //airplane mode unregister
        if(airplaneModeReceiver_ != null) {
            // unregisterReceiver throws for a receiver that is not registered, which is why the
            // null check guards it and the field is cleared afterwards.
            appContext_.unregisterReceiver(airplaneModeReceiver_);
            airplaneModeReceiver_ = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if(netMonCallback_ != null) {
                ConnectivityManager connMgr = (ConnectivityManager) appContext_.getSystemService(Context.CONNECTIVITY_SERVICE);
                connMgr.unregisterNetworkCallback(netMonCallback_);
            }
            netMonCallback_ = null;
            curNetwork_ = null;
        } else {
            if(netMonReceiver_ != null)
                appContext_.unregisterReceiver(netMonReceiver_);
            netMonReceiver_ = null;
            curNetworkInfo_ = null;
        }
    }

    /** Listener to monitor announcements about enabling Airplane mode */
    static class AirplaneModeReceiver extends BroadcastReceiver {
        PelvifenCore core_;
        AirplaneModeReceiver(PelvifenCore core) { core_ = core;}

        @Override
        public void onReceive( Context context, Intent intent ) {
            // ACTION_AIRPLANE_MODE_CHANGED carries the new mode in its boolean "state" extra;
            // false is used when the extra is absent.
            boolean isAirplaneModeOn = intent.getBooleanExtra("state", false);
            core_.postAirplaneModeChanged(isAirplaneModeOn);
            Log.d(TAG, "AirplaneModeReceiver::onModeChanged:" + isAirplaneModeOn);
        }
    }

    /** Listener to monitor network changes (used on APIs below 24) */
    static class NetMonReceiver extends BroadcastReceiver {
        PelvifenCore core_;
        NetMonReceiver(PelvifenCore core) { core_ = core;}

        public void onReceive(Context context, Intent intent) {
            // Only posts a check; the comparison happens later on the main thread in
            // checkIsNetworkChanged.
            core_.postCheckNetworkChanged();
        }
    }

    /**
     * Tracks the default network on API 24 and up. Both overrides just post a check, so a property
     * change on the same network leads to an event only if calcNetworkState sees a difference.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static class NetMonCallback extends ConnectivityManager.NetworkCallback {
        PelvifenCore core_;
        NetMonCallback(PelvifenCore core) { core_ = core;}

        /** Fired on network properties change */
        @Override
        public void onLinkPropertiesChanged(@NonNull Network network,
                                            @NonNull LinkProperties linkProperties) {
            Log.d(TAG, "NetMonCallback::onLinkPropertiesChanged");
            core_.postCheckNetworkChanged();
        }

        /** Fired when the default network is gone and no other replaces it */
        @Override
        public void onLost(@NonNull Network network) {
            Log.d(TAG, "NetMonCallback::onLost");
            core_.postCheckNetworkChanged();
        }
    }


    /**
     * Runs on the main thread. It compares the stored network with the active one, stores the new
     * one, and posts a kNetworkChanged message only when the state is not UNDEFINED.
     */
    void checkIsNetworkChanged(boolean airplaneModeOn) {
        NetworkState state = NetworkState.UNDEFINED;
        ConnectivityManager connMgr = (ConnectivityManager) appContext_.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo newInfo;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Network newNetwork = connMgr.getActiveNetwork();
            // The state is computed before curNetwork_ is overwritten, so it compares the previous
            // network with the current one.
            state = calcNetworkState(curNetwork_, newNetwork);
            newInfo = connMgr.getNetworkInfo(newNetwork);
            curNetwork_ = newNetwork;
        } else {
            newInfo = connMgr.getActiveNetworkInfo();
            state = calcNetworkState(curNetworkInfo_, newInfo);
            curNetworkInfo_ = newInfo;
        }

        // UNDEFINED covers both "still no network" and "same network", and neither produces an
        // event.
        if (state != NetworkState.UNDEFINED) {
            NetworkDetails details = collectNetwokDetails();
            // With no network the name becomes "NoNetwork", and the DNS and IP fields fall back to
            // "" and false when no details are available.
            String name = (newInfo==null)?"NoNetwork" : newInfo.getTypeName();
            String dns = (details==null)?"" : details.dns;
            boolean hasIPv4 = (details==null)? false : details.hasIPv4;
            boolean hasIPv6 = (details==null)? false : details.hasIPv6;

            // Posts a second message instead of calling the native module directly, so the native
            // update and the listener both happen in the kNetworkChanged case.
            OnNetworkChanged(name, state.getValue(), dns, hasIPv4, hasIPv6);

            Log.d(TAG, "OnNetworkChanged: " + state.name() +
                    " newInfo:" + newInfo +
                    " details:" + details +
                    " dns:" + dns +
                    " ipv4:" + hasIPv4 +
                    " ipv6:" + hasIPv6);
        }
    }


    /**
     * Takes Object so that the same rules apply to Network on newer APIs and NetworkInfo on older
     * ones. Examples: (A, null) gives LOST, (null, B) gives RESTORED, (A, B) gives SWITCHED, and
     * (A, A) or (null, null) gives UNDEFINED.
     */
    NetworkState calcNetworkState(Object curNetwork, Object newNetwork) {

        if (curNetwork != null && newNetwork == null) return NetworkState.LOST;
        if (curNetwork == null && newNetwork != null) return NetworkState.RESTORED;
        if (curNetwork != null && newNetwork != null && !curNetwork.equals(newNetwork)) return NetworkState.SWITCHED;

        Log.d(TAG, "calcNetworkState is UNDEFINED.");
        return NetworkState.UNDEFINED;
    }


    private NetworkDetails collectNetwokDetails() {
        // getActiveNetwork needs API 23, so older devices get no details and callers fall back to
        // empty DNS and no IP flags.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null;

        NetworkDetails details = new NetworkDetails();
        ConnectivityManager connMgr = (ConnectivityManager) appContext_.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties linkProp = connMgr.getLinkProperties(connMgr.getActiveNetwork());

        if (linkProp == null) {
            Log.e(TAG, "collectNetwokDetails linkProp is null.");
            return null;
        }

        // The DNS servers are passed on as the List's toString form, a bracketed, comma-separated
        // list.
        details.dns = linkProp.getDnsServers().toString();

        List<LinkAddress> linkAddrs = linkProp.getLinkAddresses();
        // Sets a flag on the first address of each family. The else-if still reaches the IPv6 test
        // once hasIPv4 is already true.
        for (LinkAddress a : linkAddrs) {
            if (!details.hasIPv4 && a.getAddress() instanceof Inet4Address) {
                details.hasIPv4 = true;
            }else if (!details.hasIPv6 && a.getAddress() instanceof Inet6Address) {
                details.hasIPv6 = true;
            }
        }

        // A network that reports no addresses is treated as IPv4.
        if (!details.hasIPv4 && !details.hasIPv6) {
            details.hasIPv4 = true;
        }

        return details;
    }


    // --------------- PROXIMITY ---------------------

    void createProximityWakeLock(boolean userAllowedProximity){

        // Skipped unless the ini allows proximity and WAKE_LOCK is granted. Without the lock every
        // toggleProximity call returns at once.
        if (!userAllowedProximity || !grantedWakeLockPermission())
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PowerManager powerManager = (PowerManager)appContext_.getSystemService(Context.POWER_SERVICE);
            if(powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)){
                // A proximity wake lock turns the screen off while something is near the sensor
                // and does not keep the CPU awake.
                proximityWakeLock_ = powerManager.newWakeLock(
                        PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                        "PelvifenCore:com.pelvifen.core");
                Log.d(TAG, "Created PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            }
        }
    }

    /**
     * WakeLocks are reference-counted by default, so comparing with isHeld keeps at most one
     * acquire outstanding and never releases a lock that is not held.
     */
    private void toggleProximity(boolean acquire) {
        if (proximityWakeLock_ == null || acquire == proximityWakeLock_.isHeld())
            return;

        Log.d(TAG, "toggleProximity acquire=" + acquire);
        if (acquire) {
            proximityWakeLock_.acquire();
        } else {
            proximityWakeLock_.release();
        }
    }



    // --------------- TELEPHONY STATE MONITOR ---------------------

    private void createTelStateListener(boolean userAllowedTelState){

        // The ini setting can disable monitoring altogether, and then no call is ever held by
        // telephony state.
        if(!userAllowedTelState)
            return;

        try {
            var telMgr = (TelephonyManager) appContext_.getSystemService(Context.TELEPHONY_SERVICE);
            // From API 31 TelephonyCallback needs READ_PHONE_STATE; without it no listener is
            // registered and the warning is logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(appContext_, Manifest.permission.READ_PHONE_STATE)
                  ==  PackageManager.PERMISSION_GRANTED) {
                    telCallbackListener_ = new TelCallbackListener(this);
                    telMgr.registerTelephonyCallback(appContext_.getMainExecutor(), telCallbackListener_);
                }
                else Log.w(TAG, "Can't register TelCallback lack of permission 'READ_PHONE_STATE'");
            }
            else{
                // Older API levels use PhoneStateListener with call-state events only.
                telStateListener_ = new TelStateListener(this);
                telMgr.listen(telStateListener_, PhoneStateListener.LISTEN_CALL_STATE);
            }
            Log.i(TAG, "Registered TelCallback");
        }catch(Exception e){
            Log.w(TAG, "Can't create TelCallback: " + e.getMessage());
        }
    }

    /**
     * Stops the callbacks that createTelStateListener registered; a listener that was never
     * created is skipped.
     */
    private void stopTelStateListener() {

        var telMgr = (TelephonyManager)appContext_.getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(telCallbackListener_ != null) telMgr.unregisterTelephonyCallback(telCallbackListener_);
        } else {
            if(telStateListener_ != null) telMgr.listen(telStateListener_, PhoneStateListener.LISTEN_NONE);
        }
    }

    @TargetApi(Build.VERSION_CODES.S)
    private static class TelCallbackListener extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        PelvifenCore core_;
        public TelCallbackListener(PelvifenCore core) { core_ = core; }

        @Override
        public void onCallStateChanged(int state){
            // Callbacks arrive on the main executor, but they are still posted through handler_
            // like the older listener's.
            core_.postTelStateChanged(state);
        }
    }


    private static class TelStateListener extends PhoneStateListener {
        PelvifenCore core_;
        public TelStateListener(PelvifenCore core) { core_ = core; }

        @Override
        public void onCallStateChanged(int state, String incomingNumber){
            core_.postTelStateChanged(state);
        }
    }


    /**
     * Called on the main thread from kTelStateChanged. OFFHOOK means the phone has an active call,
     * IDLE means it has none, and RINGING changes nothing.
     */
    private void checkTelStateChanged(int state) {
        if(state == TelephonyManager.CALL_STATE_IDLE){
            Log.i(TAG, "TEL state has changed to 'IDLE' - unhold calls");
            // callHold is called again for each call this class held when the phone went off-hook,
            // and then the record is cleared.
            for (var callId : telHeldCalls_) {
                callHold(callId);
            }
            telHeldCalls_.clear();
        }
        else if(state == TelephonyManager.CALL_STATE_OFFHOOK){
            Log.i(TAG, "TEL state has changed to 'IDLE' - hold calls");
            // The ids are recorded before callHold runs for each, so IDLE can later act on exactly
            // these calls even if calls_ changes in between.
            telHeldCalls_.addAll(calls_);
            for (var callId : calls_) {
                callHold(callId);
            }
        }
        else if(state == TelephonyManager.CALL_STATE_RINGING){
            Log.i(TAG, "TEL state has changed to 'RINGING'");
        }
    }


    // --------------- GLOBAL SETTINGS ---------------------

    /** Get path to the folder where module stores settings and logs by default */
    public String getHomeFolder() {
        // Returns the folder chosen in setHomeFolder, or the one the ini supplied.
        return module_HomeFolder( nativeModule_ );
    }

    /** Get module version */
    public String getVersion(){
        return module_Version(nativeModule_);
    }

    /** Get module version code */
    public int getVersionCode() {
        return module_VersionCode(nativeModule_);
    }

    /** Pass network changes to native module */
    private void moduleHandleNetworkChanges(String name, int state, String dns, boolean hasIPv4, boolean hasIPv6) {
        // Called from the kNetworkChanged case, so the native module sees network changes on the
        // main thread.
        module_HandleNetworkChanges(nativeModule_, name, state, dns, hasIPv4, hasIPv6);
    }

    private void moduleSetNetworkDetails(IniData ini, String dns, boolean hasIPv4, boolean hasIPv6) {
        module_SetNetworkDetails(nativeModule_, ini.getHandle(), dns, hasIPv4, hasIPv6);
    }


    public boolean isInitialized() {return isInitialized_;}
    public boolean isTrialMode() {return trialMode_;}


    // --------------- Accounts API ---------------------
    public int accountAdd(AccData acc, IdOutArg accId) {
        // accId.value is filled by the native module. The same pattern holds for the other methods
        // that take an IdOutArg.
        return account_Add(nativeModule_, acc.getHandle(), accId);
    }
    public int accountUpdate(AccData acc, int accId) {
        return account_Update(nativeModule_, acc.getHandle(), accId);
    }
    public int accountRegister(int accId, int expireTime) {
        return account_Register(nativeModule_, accId, expireTime);
    }
    public int accountUnregister(int accId) {
        return account_Unregister(nativeModule_, accId);
    }
    public int accountDelete(int accId) {
        return account_Delete(nativeModule_, accId);
    }
    public String accountGenInstId() {
        return account_GenInstId(nativeModule_);
    }

    // --------------- Calls API ----------------------

    public int callInvite(DestData dest, IdOutArg callId){
        // Fails with EMicPermRequired before any camera or native work when RECORD_AUDIO is not
        // granted.
        if(!grantedMicPermission())
            return EMicPermRequired;

        // The capturer, and its native observer, is set up before the invite; capture starts only
        // after call_Invite succeeds and has written callId.value.
        createCameraCapturer(dest.withVideo());
        int ret = call_Invite(nativeModule_, dest.getHandle(), callId);
        startCameraCapturer(ret, callId.value, dest.withVideo());
        return ret;
    }
    public int callSetVideoRenderer(int callId, PelvifenVideoRenderer r){
        return call_SetVideoRenderer(nativeModule_, callId, r);
    }
    public int callSetVideoRenderer(int callId, EglRenderer r){
        return call_SetVideoRenderer(nativeModule_, callId, r);
    }
    public int callReject(int callId) {
        // 486 is the SIP "Busy Here" response.
        return callReject(callId, 486);
    }
    public int callReject(int callId, int statusCode) {
        return call_Reject(nativeModule_, callId, statusCode);
    }
    public int callAccept(int callId, boolean withVideo){
        if(!grantedMicPermission())
            return EMicPermRequired;
        // Video is accepted only for calls that kCallIncoming put into videoCalls_. Accepting an
        // audio-only or unknown callId with withVideo=true goes ahead as audio-only and opens no
        // camera.
        boolean callHasVideo = withVideo && videoCalls_.containsKey(callId);
        createCameraCapturer(callHasVideo);
        final int ret = call_Accept(nativeModule_, callId, callHasVideo);
        startCameraCapturer(ret, callId, callHasVideo);
        // A video call accepted as audio-only no longer keeps the camera.
        if(ret == kOK && !callHasVideo) videoCalls_.remove(callId);
        return ret;
    }
    /**
     * Also used by checkTelStateChanged for both the off-hook and the idle transition.
     */
    public int callHold(int callId){
        return call_Hold(nativeModule_, callId);
    }
    public int callGetHoldState(int callId, IdOutArg holdState){
        return call_GetHoldState(nativeModule_, callId, holdState);
    }
    public int callGetVideoState(int callId, IdOutArg videoState){
        return call_GetVideoState(nativeModule_, callId, videoState);
    }
    public String callGetSipHeader(int callId, String hdrName){
        return call_GetSipHeader(nativeModule_, callId, hdrName);
    }
    public int callMuteMic(int callId, boolean mute){
        return  call_MuteMic(nativeModule_, callId, mute);
    }
    public int callMuteCam(int callId, boolean mute){
        return  call_MuteCam(nativeModule_, callId, mute);
    }
    public int callSendDtmf(int callId, String dtmfs) {
        // Defaults: 200 ms per tone, a 50 ms gap between tones, and tones sent in RTP.
        return callSendDtmf(callId, dtmfs, 200, 50, DtmfMethod.RTP);
    }
    public int callSendDtmf(int callId, String dtmfs, int durationMs, int interToneGapMs, DtmfMethod method) {
        return call_SendDtmf(nativeModule_, callId, dtmfs, durationMs, interToneGapMs, method.getValue());
    }
    /**
     * playerId receives the id that later kPlayerState events and callStopPlayFile use.
     */
    public int callPlayFile(int callId, String pathToMp3File, boolean loop, IdOutArg playerId){
        return call_PlayFile(nativeModule_, callId, pathToMp3File, loop, playerId);
    }
    public int callStopPlayFile(int playerId){
        return call_StopPlayFile(nativeModule_, playerId);
    }
    public int callRecordFile(int callId, String pathToMp3File){
        return call_RecordFile(nativeModule_, callId, pathToMp3File);
    }
    public int callStopRecordFile(int callId){
        return call_StopRecordFile(nativeModule_, callId);
    }
    public int callTransferBlind(int callId, String toExt){
        return call_TransferBlind(nativeModule_, callId, toExt);
    }
    public int callTransferAttended(int fromCallId, int toCallId){
        return call_TransferAttended(nativeModule_, fromCallId, toCallId);
    }
    public int callBye(int callId) {
        return call_Bye(nativeModule_, callId);
    }
    public int callRenegotiate(int callId){return call_Renegotiate(nativeModule_, callId);}

     // --------------- Conference API ----------------------
    public int mixerSwitchToCall(int callId){
        return mixer_SwitchToCall(nativeModule_, callId);
    }
    public int mixerMakeConference(){
        return mixer_MakeConference(nativeModule_);
    }

    // --------------- Subscrption API ----------------------
    public int subscrCreate(SubscrData subscr, IdOutArg subscrId) {return subscr_Create(nativeModule_, subscr.getHandle(), subscrId); }
    public int subscrDestroy(int subscrId) {return subscr_Destroy(nativeModule_, subscrId); }

    public String getErrText(int errCode) {return getErrorText(errCode); }

    // ---------------  Local Video capturer API ----------------

    public int dvcSwitchCamera() {
        // Returns kOK even when there is no camera or no second camera to switch to.
        if(capturerHolder_ != null)
            capturerHolder_.switchCamera();
        return kOK;
    }

    /**
     * Zero fields keep the current capture setting. Example: width 1280, height 0, fps 0 gives
     * 1280x480 at 15 fps with the defaults. The new size applies to the next startCapture, while
     * the full data goes to the native module.
     */
    public int dvcSetVideoParams(VideoData vdoData) {
        if(vdoData.getWidth() != 0)
            capturerFrameWidth_ = vdoData.getWidth();
        if(vdoData.getHeight() != 0)
            capturerFrameHeight_ = vdoData.getHeight();
        if(vdoData.getFramerate() != 0)
            capturerFps_ = vdoData.getFramerate();
        return dvc_SetVideoParams(nativeModule_, vdoData.getHandle());
    }

    /**
     * The count and the indexes used by dvcGetAudioDevice come from the list that the last
     * onAudioDeviceChanged rebuilt.
     */
    public int dvcGetAudioDevices(){
        return availableAudioDevices_ == null? 0 : availableAudioDevices_.size();
    }

    public AudioDevice dvcGetSelAudioDevice(){
        return appSelAudioDevice_;
    }

    /**
     * An out-of-range index, or no list yet, yields None instead of throwing.
     */
    public AudioDevice dvcGetAudioDevice(int index){
        return (availableAudioDevices_!= null && index < availableAudioDevices_.size() && index >= 0)?
                    availableAudioDevices_.get(index) : AudioDevice.None;
    }

    /**
     * Ignored without an audio manager, for None, or when the device is already selected. The
     * proximity lock is held for every device except the speakerphone.
     */
    public void dvcSetAudioDevice(AudioDevice device){
        if(rtcAudioManager_!= null && device != AudioDevice.None && appSelAudioDevice_ != device){
            appSelAudioDevice_ = device;
            Log.d(TAG, "setAudioDevice " + appSelAudioDevice_.name());
            rtcAudioManager_.selectAudioDevice(appSelAudioDevice_.getRtcDevice());
            toggleProximity(appSelAudioDevice_ != AudioDevice.SpeakerPhone);
        }
    }

    /**
     * Invoked by AppRTCAudioManager whenever the routed or available devices change.
     */
    @Override
    public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice selDevice,
                                     Set<AppRTCAudioManager.AudioDevice> availableDevicesSet) {
        AudioDevice rtcSelDevice = AudioDevice.fromRtcDevice(selDevice);
        // The first report adopts the manager's choice only when the app has not picked a device
        // yet.
        if(appSelAudioDevice_ == AudioDevice.None)
            appSelAudioDevice_ = rtcSelDevice;

        // The list is rebuilt each time, so devices that disappeared are dropped; its order
        // follows the set's iteration order.
        availableAudioDevices_ = new ArrayList<>();
        for (AppRTCAudioManager.AudioDevice rtcDevice : availableDevicesSet) {
            availableAudioDevices_.add(AudioDevice.fromRtcDevice(rtcDevice));
        }

        //Restore bluetooth device selected by app when it becomes available
        if(availableDevicesSet.contains(AppRTCAudioManager.AudioDevice.BLUETOOTH)) {
            Log.d(TAG, "appAudioDevice " + appSelAudioDevice_.name());
            // If the app chose Bluetooth but the manager routed elsewhere, Bluetooth is selected
            // again as soon as it is listed.
            if(appSelAudioDevice_ == AudioDevice.Bluetooth && appSelAudioDevice_ != rtcSelDevice)
                rtcAudioManager_.selectAudioDevice(appSelAudioDevice_.getRtcDevice());
        }

        OnDevicesAudioChanged();
        // Uses the app's choice, so speakerphone releases the proximity lock and any other device
        // acquires it.
        toggleProximity(appSelAudioDevice_ != AudioDevice.SpeakerPhone);
    }


    //----------- EVENTS FROM NATIVE --------------------------

    private void OnTrialModeNotified(){
        // Each method below only packs its arguments and posts them, so listener and state work
        // always runs on the main looper whichever thread calls it.
        Message msg = Message.obtain();
        msg.what = kTrialModeNotified;
        handler_.sendMessage(msg);
    }

    private void OnDevicesAudioChanged(){
        Message msg = Message.obtain();
        msg.what = kDevicesAudioChanged;
        handler_.sendMessage(msg);
    }

    /**
     * Telephony callbacks take the same posting route, so checkTelStateChanged does not race with
     * the call handlers.
     */
    private void postTelStateChanged(int state){
        Bundle bundle = new Bundle();
        bundle.putInt(kState, state);
        Message msg = Message.obtain();
        msg.what = kTelStateChanged;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    private void postCheckNetworkChanged(){
        Message msg = Message.obtain();
        msg.what = kCheckNetworkChanged;
        handler_.sendMessage(msg);
    }

    private void postAirplaneModeChanged(boolean isAirplaneModeOn){
        Bundle bundle = new Bundle();
        bundle.putBoolean(kAirplaneModeOn, isAirplaneModeOn);
        Message msg = Message.obtain();
        msg.what = kAirPlaneModeChanged;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    /**
     * Builds the kNetworkChanged message that checkIsNetworkChanged sends after a real state
     * change.
     */
    private void OnNetworkChanged(String name, int state, String dns, boolean hasIpv4, boolean hasIpv6){
        Bundle bundle = new Bundle();
        bundle.putString(kName, name);
        bundle.putString(kDns, dns);
        bundle.putInt(kState, state);
        bundle.putBoolean(kHasIpv4, hasIpv4);
        bundle.putBoolean(kHasIpv6, hasIpv6);
        Message msg = Message.obtain();
        msg.what = kNetworkChanged;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    private void OnRingerState(boolean start){
        Bundle bundle = new Bundle();
        bundle.putBoolean(kStart, start);

        Message msg = Message.obtain();
        msg.what = kRingerState;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    private void OnAccountRegState(int accId, int regState, String response){
        Bundle bundle = new Bundle();
        bundle.putInt(kAccId, accId);
        bundle.putInt(kState, regState);
        bundle.putString(kResponse, response);

        Message msg = Message.obtain();
        msg.what = kAccountRegState;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    /**
     * Declared here but used both in this method and in the kSubscriptionState case.
     */
    private final static String kSubscrId = "SubscrId";
    private void OnSubscriptionState(int subscrId, int subscrState, String response){
        Bundle bundle = new Bundle();
        bundle.putInt(kSubscrId, subscrId);
        bundle.putInt(kState, subscrState);
        bundle.putString(kResponse, response);

        Message msg = Message.obtain();
        msg.what = kSubscriptionState;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    private void OnPlayerState(int playerId, int playerState){
        Bundle bundle = new Bundle();
        bundle.putInt(kPlayerId, playerId);
        bundle.putInt(kState, playerState);

        Message msg = Message.obtain();
        msg.what = kPlayerState;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    private void OnCallProceeding(int callId, String response){
        Bundle bundle = new Bundle();
        bundle.putInt(kCallId, callId);
        bundle.putString(kResponse, response);

        Message msg = Message.obtain();
        msg.what = kCallProceeding;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    private void OnCallTerminated(int callId, int statusCode){
        Bundle bundle = new Bundle();
        bundle.putInt(kCallId, callId);
        bundle.putInt(kStatus, statusCode);

        Message msg = Message.obtain();
        msg.what = kCallTerminated;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    private void OnCallConnected(int callId, String hdrFrom, String hdrTo, boolean withVideo){
        Bundle bundle = new Bundle();
        bundle.putInt(kCallId, callId);
        bundle.putString(kHdrFrom, hdrFrom);
        bundle.putString(kHdrTo, hdrTo);
        bundle.putBoolean(kVideo, withVideo);

        Message msg = Message.obtain();
        msg.what = kCallConnected;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    private void OnCallIncoming(int callId, int accId, boolean withVideo, String hdrFrom, String hdrTo){
        Bundle bundle = new Bundle();
        bundle.putInt(kCallId, callId);
        bundle.putInt(kAccId, accId);
        bundle.putBoolean(kVideo, withVideo);
        bundle.putString(kHdrFrom, hdrFrom);
        bundle.putString(kHdrTo, hdrTo);

        Message msg = Message.obtain();
        msg.what = kCallIncoming;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    private void OnCallDtmfReceived(int callId, int tone){
        Bundle bundle = new Bundle();
        bundle.putInt(kCallId, callId);
        bundle.putInt(kTone, tone);

        Message msg = Message.obtain();
        msg.what = kCallDtmfReceived;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    private void OnCallSwitched(int callId){
        Bundle bundle = new Bundle();
        bundle.putInt(kCallId, callId);

        Message msg = Message.obtain();
        msg.what = kCallSwitched;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    private void OnCallTransferred(int callId, int statusCode){
        Bundle bundle = new Bundle();
        bundle.putInt(kCallId, callId);
        bundle.putInt(kStatus, statusCode);

        Message msg = Message.obtain();
        msg.what = kCallTransferred;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    private void OnCallRedirected(int origCallId, int relatedCallId, String referTo){
        Bundle bundle = new Bundle();
        bundle.putInt(kOrigCallId, origCallId);
        bundle.putInt(kRelatedCallId, relatedCallId);
        bundle.putString(kReferTo, referTo);

        Message msg = Message.obtain();
        msg.what = kCallRedirected;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    private void OnCallHeld(int callId, int holdState){
        Bundle bundle = new Bundle();
        bundle.putInt(kCallId, callId);
        bundle.putInt(kHoldState, holdState);

        Message msg = Message.obtain();
        msg.what = kCallHeld;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    // --------------- PRIVATE PART ---------------------

    private static class NetworkDetails {
        /**
         * dns stays null and both flags false until collectNetwokDetails fills them.
         */
        String dns;
        boolean hasIPv4;
        boolean hasIPv6;
    }

    /**
     * Checked on each invite and accept, so revoking the permission takes effect on the next call.
     */
    private boolean grantedMicPermission(){
        return ContextCompat.checkSelfPermission(appContext_,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean grantedCamPermission(){
        return ContextCompat.checkSelfPermission(appContext_,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean grantedWakeLockPermission(){
        return ContextCompat.checkSelfPermission(appContext_,
                Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Seeds the ini with the current DNS and IP families before module_Initialize; when there are
     * no details, the ini is left unchanged.
     */
    private void addDnsServers(IniData ini) {
        NetworkDetails details = collectNetwokDetails();
        if(details != null)
            module_SetNetworkDetails(nativeModule_, ini.getHandle(), details.dns, details.hasIPv4, details.hasIPv6);
    }

    /**
     * Fills the home folder only when the ini leaves it empty, and may rename the static log TAG
     * for every later log line.
     */
    private void setHomeFolder(IniData ini) {
        if (ini.getHomeFolder() == null || ini.getHomeFolder().isEmpty()) {
            // The app-specific external files directory, with a separator appended so the folder
            // path ends in one.
            String dir = appContext_.getExternalFilesDir("").getAbsolutePath();
            dir += File.separator;
            ini.setHomeFolder(dir);
        }
        if (ini.getBrandName()!=null && !ini.getBrandName().isEmpty()) {
            TAG = ini.getBrandName() + "Core";
        }
    }


    /**
     * Native entry points; each one after module_Create takes the handle that module_Create
     * returned.
     */
    private native long module_Create();
    private native boolean module_IsInitialized(long module);
    private native int module_Initialize(long module, long iniHandle, VideoEncoderFactory encFactory, VideoDecoderFactory decFactory);
    private native int module_UnInitialize(long module);
    private native String module_HomeFolder(long module);
    private native String module_Version(long module);
    private native int module_VersionCode(long module);
    private native void module_SetNetworkDetails(long module, long iniHandle, String dns, boolean hasIPv4, boolean hasIPv6);
    private native void module_HandleNetworkChanges(long module, String name, int state, String dns, boolean hasIpv4, boolean hasIpv6);

    private native int account_Add(long module, long accHandle, IdOutArg accId);
    private native int account_Update(long module, long accHandle, int accId);
    private native int account_Register(long module, int accId, int expireTime);
    private native int account_Unregister(long module, int accId);
    private native int account_Delete(long module, int accId);
    private native String account_GenInstId(long module);

    private native int call_Invite(long module, long destHandle, IdOutArg callId);
    private native int call_Reject(long module, int callId, int statusCode);
    private native int call_Accept(long module, int callId, boolean withVideo);
    private native int call_Hold(long module, int callId);
    private native int call_GetHoldState(long module, int callId, IdOutArg holdState);
    private native int call_GetVideoState(long module, int callId, IdOutArg videoState);
    private native String call_GetSipHeader(long module, int callId, String hdrName);
    private native int call_MuteMic(long module, int callId, boolean mute);
    private native int call_MuteCam(long module, int callId, boolean mute);
    private native int call_SendDtmf(long module, int callId, String dtmfs, int durationMs, int interToneGapMs, int method);
    private native int call_PlayFile(long module, int callId, String pathToMp3File, boolean loop, IdOutArg playerId);
    private native int call_StopPlayFile(long module, int playerId);
    private native int call_RecordFile(long module, int callId, String pathToMp3File);
    private native int call_StopRecordFile(long module, int callId);
    private native int call_TransferBlind(long module, int callId, String toExt);
    private native int call_TransferAttended(long module, int fromCallId, int toCallId);
    private native int call_Renegotiate(long module, int callId);
    private native int call_Bye(long module, int callId);

    private native int mixer_SwitchToCall(long module, int callId);
    private native int mixer_MakeConference(long module);

    private native int dvc_SetVideoParams(long module, long vdoHandle);

    /**
     * Returns the observer that receives camera frames; CameraCapturerHolder.initialize passes it
     * to the capturer.
     */
    private native CapturerObserver call_CreateCapturerObserver(long module);
    private native int call_SetVideoRenderer(long module, int callId, VideoSink sink);

    private native int subscr_Create(long module, long subscrHandle, IdOutArg subscrId);
    private native int subscr_Destroy(long module, int subscrId);

    /**
     * Takes no module handle, so getErrText works even before the module is initialized.
     */
    private native String getErrorText(int errCode);
}
