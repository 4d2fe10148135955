package com.lorvoza.otalibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import shadows.platform.ShadowBleRemoteGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBleRemoteGatt.class)
public class OTAManagerTest {

    /** Collects what OTAManager reports, as BTR4OtaHandler receives it. */
    static class Events implements OtaCallback {
        final CountDownLatch powerKnown = new CountDownLatch(1);
        final CountDownLatch finished = new CountDownLatch(1);
        volatile String version;
        volatile int power = -1;
        volatile int progress;
        volatile int connectStatus = 1;
        volatile boolean success;
        volatile String failure;

        public void connectStatus(int status) { connectStatus = status; }
        public void getPower(int p) { power = p; powerKnown.countDown(); }
        public void onError(String error) { failure = error; finished.countDown(); }
        public void onOtaFail(String msg) { failure = msg; finished.countDown(); }
        public void onOtaSuccess() { success = true; finished.countDown(); }
        public void process(int value) { progress = value; }
        public void remoteVersion(String v, BluetoothDevice device) { version = v; }
    }

    private BluetoothGatt gatt;

    private Events upgrade(byte[] image) throws Exception {
        File file = File.createTempFile("remote", ".bin");
        file.deleteOnExit();
        if (image == null) {
            file.delete();
        } else {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(image);
            }
        }
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        Events events = new Events();

        LogUtil.init(true);
        OTAManager ota = OTAManager.getInstance();
        ota.initData(RuntimeEnvironment.getApplication());
        ota.setBluetoothDeviceCallback(events);
        ota.startConnect(device);

        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        gatt = shadowDevice.getBluetoothGatts().get(shadowDevice.getBluetoothGatts().size() - 1);
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyConnection(device.getAddress());

        assertTrue(events.powerKnown.await(5, TimeUnit.SECONDS));
        ota.otaData(file.getPath());
        assertTrue(events.finished.await(20, TimeUnit.SECONDS));
        return events;
    }

    private static byte[] image(int size) {
        byte[] image = new byte[size];
        new Random(7).nextBytes(image);
        return image;
    }

    @Test
    public void firmwareFileIsWrittenIntoTheRemoteFlash() throws Exception {
        ShadowBleRemoteGatt.remote = new ShadowBleRemoteGatt.Remote();
        ShadowBleRemoteGatt.remote.version = "R4-2.3";
        ShadowBleRemoteGatt.remote.battery = 87;
        byte[] image = image(5000);

        Events events = upgrade(image);

        assertNull(events.failure);
        assertTrue(events.success);
        assertEquals("R4-2.3", events.version);
        assertEquals(87, events.power);
        assertEquals(100, events.progress);
        // A type-0 remote whose reported base equals the start address gets the image at 80 KiB.
        assertEquals(80 * 1024, ShadowBleRemoteGatt.remote.imageAddress);
        assertArrayEquals(image, Arrays.copyOfRange(ShadowBleRemoteGatt.remote.flash, 80 * 1024, 80 * 1024 + 5000));
        assertEquals(5000, ShadowBleRemoteGatt.remote.receivedLength);
        assertTrue(ShadowBleRemoteGatt.remote.crcMatches);
        // Two pages are erased, each waiting for its own write acknowledgement.
        assertEquals(2, ShadowBleRemoteGatt.remote.commands.stream().filter(c -> c == 3).count());
    }

    @Test
    public void missingFirmwareFileEndsTheUpgradeAsAFailure() throws Exception {
        ShadowBleRemoteGatt.remote = new ShadowBleRemoteGatt.Remote();

        Events events = upgrade(null);

        assertNotNull(events.failure);
        assertFalse(events.success);
    }

    @Test
    public void typeOneRemoteGetsTheImageAtTheAddressItReports() throws Exception {
        ShadowBleRemoteGatt.remote = new ShadowBleRemoteGatt.Remote();
        ShadowBleRemoteGatt.remote.status = 0x10;
        ShadowBleRemoteGatt.remote.baseAddress = 0x20000;
        byte[] image = image(300);

        Events events = upgrade(image);

        assertTrue(events.success);
        assertEquals(0x20000, ShadowBleRemoteGatt.remote.imageAddress);
        assertArrayEquals(image, Arrays.copyOfRange(ShadowBleRemoteGatt.remote.flash, 0x20000, 0x20000 + 300));
        assertTrue(ShadowBleRemoteGatt.remote.crcMatches);

        // The finished upgrade closes the connection: a new one is needed before the next.
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        for (int i = 0; i < 500 && !shadowGatt.isClosed(); i++) {
            Thread.sleep(10);
        }
        assertTrue(shadowGatt.isClosed());
        events.connectStatus = 1;
        OTAManager.getInstance().otaData("/nonexistent");
        assertEquals(-1, events.connectStatus);
    }
}
