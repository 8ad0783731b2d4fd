/*
 * Runs video calls against Robolectric's shadow cameras and judges capture by what WebRTC logs.
 * Capture must start at the set size and rate, follow a camera switch and new parameters, go on
 * while any video call is unheld and stop when the last one ends. Before each test the cameras are
 * registered and a handler starts collecting WebRTC log messages; after it the handler is removed.
 */
package com.pelvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class VideoTest extends CoreTestBase {

    /** What WebRTC's camera capturer logs, e.g. "CameraCapturer: startCapture: 640x480@15" */
    final List<String> webrtcLog = new CopyOnWriteArrayList<>();
    /**
     * Appends every record's message to webrtcLog; the copy-on-write list can take appends while a
     * test is iterating it.
     */
    final Handler logHandler = new Handler() {
        @Override public void publish(LogRecord record) { webrtcLog.add(record.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };

    @Before public void cameras() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A legacy camera2 level makes WebRTC take its Camera1 path, which Robolectric's ShadowCamera serves
        CameraCharacteristics legacy = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(legacy).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", legacy);
        // The back camera gets Camera1 id 0 and the front id 1, the ids that awaitOpened is later
        // given.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 0 : 1, info);
        }
        Logger.getLogger("org.webrtc.Logging").addHandler(logHandler);
    }

    /**
     * The logger is process-wide, so without removal each test's handler would stay attached and
     * keep filling an old list.
     */
    @After public void stopLog() { Logger.getLogger("org.webrtc.Logging").removeHandler(logHandler); }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), until the given id was the last opened, then
     * asserts it so that a timeout fails the test.
     */
    static void awaitOpened(int cameraId) throws InterruptedException {
        for (int i = 0; i < 100 && ShadowCamera.getLastOpenedCameraId() != cameraId; i++) Thread.sleep(50);
        assertEquals(cameraId, ShadowCamera.getLastOpenedCameraId());
    }

    @Test public void videoCallCapturesSwitchesAndRenders() throws Exception {
        int[] call = connect(true);
        expect(model, "connected " + call[0] + " true", "connected " + call[1] + " true");
        assertTrue(webrtcLog.toString(), webrtcLog.contains("CameraCapturer: startCapture: 640x480@15"));
        // The front camera (id 1) opens first; after dvcSwitchCamera the back one (id 0) must be
        // the last opened.
        awaitOpened(1);
        assertEquals(PelvifenCore.kOK, core.dvcSwitchCamera());
        awaitOpened(0);

        VideoData params = new VideoData();
        params.setWidth(320);
        params.setHeight(240);
        params.setFramerate(10);
        assertEquals(PelvifenCore.kOK, core.dvcSetVideoParams(params));
        // After these two callHold calls the log must contain a capture start at the new
        // 320x240@10.
        core.callHold(call[0]);
        idle();
        core.callHold(call[0]);
        idle();
        assertTrue(webrtcLog.toString(), webrtcLog.contains("CameraCapturer: startCapture: 320x240@10"));

        PelvifenVideoRenderer renderer = new PelvifenVideoRenderer(app);
        renderer.setScalingType(PelvifenVideoRenderer.ScalingType.SCALE_ASPECT_FILL);
        assertEquals(PelvifenCore.kOK, core.callSetVideoRenderer(call[1], renderer));
        renderer.release();
    }

    @Test public void captureGoesOnWhileOneVideoCallIsUnheld() {
        addAccount("103");
        int[] first = connect(true);
        // A second video call from acc1 to 103 is accepted with video, so one video call stays
        // unheld after the first is held.
        invite(dest(acc1, "103", true));
        core.callAccept(model.incomingCallId, true);
        idle();
        core.callHold(first[0]);
        idle();
        assertTrue(webrtcLog.toString(), webrtcLog.stream().noneMatch(line -> line.equals("CameraCapturer: Stop capture")));
    }

    @Test public void cameraStopsWithTheLastVideoCallBesideAudioCalls() {
        addAccount("103");
        addAccount("104");
        // A video call taken as audio-only, placed while the camera was not allowed
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        invite(dest(acc1, "104", true));
        core.callAccept(model.incomingCallId, false);
        idle();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        int[] video = connect(true);
        // An audio-only call to 103 is placed, then the only video call ends; capture must stop
        // even though audio calls remain.
        invite(dest(acc1, "103", false));
        core.callBye(video[0]);
        idle();
        assertTrue(webrtcLog.toString(), webrtcLog.contains("CameraCapturer: Stop capture"));
    }
}
