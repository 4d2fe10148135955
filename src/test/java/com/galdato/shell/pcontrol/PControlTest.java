package com.galdato.shell.pcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.galdato.shell.FS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PControlTest {

    @Before
    public void setUp() {
        FS.init(RuntimeEnvironment.getApplication());
    }

    private static void writeState(String schedule) throws Exception {
        FS.writeTextFile("/tmp/run/pcontrol_state.properties",
                "# pcontrol\nschedule = " + schedule + "\ntmp_unlock_time = 0\nlock_warning_text = Locked in %d min\n", false);
    }

    @Test
    public void timeLocksFollowTheScheduleTheCoreWrites() throws Exception {
        writeState("22:00-06:00,12:30-13:00");
        PControl pc = new PControl();
        assertTrue(pc.reload());
        assertTrue(pc.tmIsLocked(PControl.hm2t(23, 0)));
        assertTrue(pc.tmIsLocked(PControl.hm2t(12, 30)));
        assertFalse(pc.tmIsLocked(PControl.hm2t(13, 0)));
        assertEquals(PControl.hm2t(12, 30), pc.findNextLockTm(PControl.hm2t(9, 0)));
        assertEquals("Locked in %d min", pc.getLockWarningTextFmt());
        assertFalse(pc.reload());
    }

    @Test
    public void malformedRangesNeverLock() throws Exception {
        writeState("25:00-06:00,10:00-10:00,bad");
        PControl pc = new PControl();
        pc.reload();
        assertFalse(pc.tmIsLocked(PControl.hm2t(3, 0)));
        assertEquals(Integer.MAX_VALUE, pc.findNextLockTm(0));
    }
}
