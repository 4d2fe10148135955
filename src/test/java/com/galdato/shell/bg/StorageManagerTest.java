package com.galdato.shell.bg;

import static com.galdato.shell.bg.BgTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.galdato.shell.FS;
import com.galdato.shell.apk.StartHost;

import java.io.File;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import shadows.bg.ShadowLocalSocket;

/**
 * The storage manager of the background service, from the start: its storage list and its socket.
 * The service keeps process-wide state, so each start runs in a sandbox (a process) of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "shadows.bg.storage")
public class StorageManagerTest {

    /** The system mounts a volume (a folder on this machine) and announces it. */
    private static File mount(String id, String label, String fsUuid) {
        File path = new File(app().getCacheDir(), "media/" + fsUuid);
        path.mkdirs();
        StorageManager sm = (StorageManager) app().getSystemService(Context.STORAGE_SERVICE);
        shadowOf(sm).addStorageVolume(new StorageVolume(id, path, path, label, false, true, false, false, false, 0,
                Process.myUserHandle(), null, fsUuid, Environment.MEDIA_MOUNTED));
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(path)));
        return path;
    }

    /** The storage_list.xml entry of a volume id, or "" while there is none. */
    private static String listed(String id) {
        String list = FS.readTextFile(com.galdato.shell.bg.StorageManager.STORAGE_LIST_PATH, "");
        for (String entry : list.split("<storage>")) {
            if (entry.contains("<id>" + id + "</id>")) return entry;
        }
        return "";
    }

    @Test
    public void aPluggedUsbVolumeIsListedWithItsLinkAndTheBayDiskIsCounted() throws Exception {
        StartHost.startUntilMainActivity();
        // The drive bay's disk: its block device hangs off the bay's USB port in sysfs.
        String bayPort = "devices/platform/soc/soc:usb@fde00000/fde00000.dwc3/xhci-hcd.0.auto/usb2/2-1/2-1.1/2-1.1:1.0";
        new File(prefix(), "sys/" + bayPort + "/host0/target0:0:0/0:0:0:0/block/sda/sda1").mkdirs();
        File node = new File(prefix(), "sys/dev/block/8:1");
        node.getParentFile().mkdirs();
        Files.createSymbolicLink(node.toPath(), Paths.get("../../" + bayPort + "/host0/target0:0:0/0:0:0:0/block/sda/sda1"));

        File bay = mount("public:8,1", "HDD", "5678-EF01");
        File stick = mount("public:8,33", "STICK", "1234-ABCD");

        assertTrue("listed", StartHost.runUntil(() -> listed("public:8,33").contains("<is_mounted>1</is_mounted>")
                && listed("public:8,1").contains("<is_mounted>1</is_mounted>"), Duration.ofSeconds(30)));
        assertTrue(listed("public:8,33").contains("<kind>usb</kind>"));
        assertTrue(listed("public:8,33").contains("<name>STICK_1234_abcd</name>"));
        assertTrue(listed("public:8,1").contains("<kind>internal_usb_hdd</kind>"));
        assertEquals(stick.toPath(), Files.readSymbolicLink(new File(prefix(), "tmp/mnt/storage/STICK_1234_abcd").toPath()));
        assertEquals(bay.toPath(), Files.readSymbolicLink(new File(prefix(), "tmp/mnt/storage/HDD_5678_ef01").toPath()));
        // the count is written just after the list
        assertTrue("counted", StartHost.runUntil(() -> "1".equals(
                FS.readTextFile(com.galdato.shell.bg.StorageManager.INTERNAL_STORAGES_COUNT_PATH, "").trim()), Duration.ofSeconds(30)));
    }

    @Test
    @Config(instrumentedPackages = "shadows.bg.sync")
    public void anUnmountedStorageStaysInTheSyncListWhenAnotherIsPlugged() throws Exception {
        write(HostStorageList.PATH, "1700000000\tOLD_DISK\t\n");
        StartHost.startUntilMainActivity();
        mount("public:8,33", "STICK", "1234-ABCD");

        assertTrue("synced", StartHost.runUntil(() -> FS.readTextFile(HostStorageList.PATH, "").contains("\tSTICK_1234_abcd\t"),
                Duration.ofSeconds(30)));
        assertTrue(FS.readTextFile(HostStorageList.PATH, "").startsWith("1700000000\tOLD_DISK\t\n"));
    }

    /** The core's request over the socket file; the answer comes back before the socket closes. */
    private static String ask(String cmd) {
        try (SocketChannel ch = SocketChannel.open(ShadowLocalSocket.address(FS.makePath(StorageIpcServer.getPath())))) {
            ch.write(StandardCharsets.UTF_8.encode("cmd=" + cmd + "\n\n"));
            try (InputStream in = Channels.newInputStream(ch)) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    @Config(instrumentedPackages = "shadows.bg.ipc")
    public void theSocketAnswersAndHoldsRequestsWhileSuspended() throws Exception {
        StartHost.startUntilMainActivity();
        File socket = new File(FS.makePath(StorageIpcServer.getPath()));
        assertTrue("socket", StartHost.runUntil(socket::exists, Duration.ofSeconds(30)));

        assertEquals("status=ok\n", ask(StorageIpcServer.STORAGE_IPC_CMD_SUSPEND_IPC));
        CompletableFuture<String> held = CompletableFuture.supplyAsync(() -> ask(StorageIpcServer.STORAGE_IPC_CMD_EJECT));
        Thread.sleep(1500);
        assertFalse(held.isDone());
        assertEquals("status=ok\n", ask(StorageIpcServer.STORAGE_IPC_CMD_RESUME_IPC));
        assertEquals("status=op_failed\n", held.get(10, TimeUnit.SECONDS));
    }
}
