/*
 * Checks the module's life cycle on extra cores: initialize and unInitialize, the trial-mode
 * event, how the home folder is filled or kept, and that unInitialize ends calls without events.
 */
package com.pelvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

public class ModuleTest extends CoreTestBase {

    @Test public void initializeReportsTrialModeAndFillsHomeFolderThenCloses() {
        // Two rounds show that after one core is closed, a new one initializes and reports the
        // same way.
        for (int round = 0; round < 2; round++) {
            Recorder recorder = new Recorder();
            IniData ini = new IniData();
            try (PelvifenCore other = new PelvifenCore(app)) {
                other.setModelListener(recorder);
                assertEquals(PelvifenCore.kOK, other.initialize(ini));
                idle();
                assertTrue(other.isInitialized());
                assertTrue(other.isTrialMode());
                assertEquals("[trial]", recorder.events.toString());
                // The blank home folder is filled in on the IniData itself, ending with a
                // separator, and matches the core's own value.
                assertTrue(ini.getHomeFolder().endsWith(File.separator));
                assertEquals(ini.getHomeFolder(), other.getHomeFolder());

                assertEquals(PelvifenCore.kOK, other.unInitialize());
                assertFalse(other.isInitialized());
            }
        }
    }

    @Test public void givenHomeFolderIsKeptAndRepeatedInitializeIsNoOp() {
        IniData ini = new IniData();
        ini.setHomeFolder("/data/pelvifen/");
        try (PelvifenCore other = new PelvifenCore(app)) {
            other.setModelListener(model);
            other.initialize(ini);
            // A second initialize returns kOK and gives no second trial event.
            assertEquals(PelvifenCore.kOK, other.initialize(ini));
            idle();
            assertEquals("/data/pelvifen/", other.getHomeFolder());
            assertEquals("[trial]", model.events.toString());
        }
    }

    @Test public void unInitializeEndsCallsSilently() {
        int[] call = connect(false);
        model.events.clear();
        // The call ends with no terminated event; its leg id is then unknown, so callBye fails.
        core.unInitialize();
        idle();
        assertEquals("[]", model.events.toString());
        assertTrue(core.callBye(call[0]) < 0);
    }
}
