package com.eltavan.dvb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eltavan.dvbmw.DVBStream;
import com.eltavan.dvbmw.DVBStreamException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The Java wrappers of the player, demux and stream natives, with natives that keep the device id
 * they are opened with and answer the failure codes a busy device, an unsupported source or a taken
 * port gives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DvbNativesTest.Player.class, DvbNativesTest.BusyDemux.class, DvbNativesTest.TakenPort.class})
public class DvbNativesTest {

    @Implements(DVBPlayer.class)
    public static class Player {
        static int openedDevId;

        @Implementation
        protected int native_open(int dev_id, int video_output_mode) {
            openedDevId = dev_id;
            return 0;
        }
    }

    @Implements(Demux.class)
    public static class BusyDemux {
        @Implementation
        protected static int native_dmx_open(int dmx_id) {
            return DemuxException.AM_DMX_ERR_BUSY;
        }

        @Implementation
        protected static int native_set_source(int dmx_id, int src) {
            return DemuxException.AM_DMX_ERR_NOT_SUPPORTED;
        }
    }

    @Implements(DVBStream.class)
    public static class TakenPort {
        @Implementation
        protected int native_streamSrvInit(int port, int getStreamSupport) {
            return -1;
        }
    }

    @Test
    public void playerReopenedAfterCloseOpensItsDevice() {
        DVBPlayer player = new DVBPlayer(1);
        assertEquals(0, player.open(0));
        player.close();
        assertEquals(0, player.open(0));
        assertEquals(1, Player.openedDevId);
    }

    @Test
    public void demuxOpenOfBusyDeviceThrows() {
        try {
            new Demux(0).open();
            fail();
        } catch (DemuxException expected) {
        }
    }

    @Test
    public void demuxUnsupportedSourceThrows() {
        try {
            new Demux(0).setSource(Demux.SRC_HIU);
            fail();
        } catch (DemuxException expected) {
        }
    }

    @Test
    public void streamInitOnTakenPortThrows() {
        try {
            new DVBStream().Init();
            fail();
        } catch (DVBStreamException expected) {
        }
    }
}
