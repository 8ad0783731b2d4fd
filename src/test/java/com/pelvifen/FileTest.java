/*
 * Checks playing a file into a call and recording a call to a file, using temporary files.
 */
package com.pelvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

public class FileTest extends CoreTestBase {

    @Test public void playReportsStartedStoppedAndFailed() throws Exception {
        int[] call = connect(false);
        File mp3 = File.createTempFile("greeting", ".mp3");
        PelvifenCore.IdOutArg player = new PelvifenCore.IdOutArg();
        PelvifenCore.IdOutArg missing = new PelvifenCore.IdOutArg();
        // The return code is not checked; the id in player is what is stopped and then expected in
        // the events.
        core.callPlayFile(call[0], mp3.getPath(), false, player);
        assertEquals(PelvifenCore.kOK, core.callStopPlayFile(player.value));
        // A path that does not exist still yields an id; the failure is expected later as a FAILED
        // player event.
        core.callPlayFile(call[0], mp3.getPath() + ".none", false, missing);
        idle();
        expect(model, "player " + player.value + " STARTED", "player " + player.value + " STOPPED",
                "player " + missing.value + " FAILED");
    }

    @Test public void recordCreatesTheFile() throws Exception {
        int[] call = connect(false);
        // The name is built from the temp folder and nanoTime, so the file should not exist before
        // recording starts.
        File out = new File(File.createTempFile("rec", "").getParentFile(), "call-" + System.nanoTime() + ".mp3");
        assertEquals(PelvifenCore.kOK, core.callRecordFile(call[1], out.getPath()));
        assertEquals(PelvifenCore.kOK, core.callStopRecordFile(call[1]));
        // Recording is judged only by the file existing after stop.
        assertTrue(out.exists());
        out.delete();
    }
}
