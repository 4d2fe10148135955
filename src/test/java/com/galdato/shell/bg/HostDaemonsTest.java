package com.galdato.shell.bg;

import static com.galdato.shell.bg.BgTestSupport.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The host daemons start once the data is ready. The stand-in programs only record how they were
 * started. The service is left running here (stopping it would killall the daemons by name), so
 * this runs in a sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "shadows.bg.daemons")
public class HostDaemonsTest {
    @Test
    public void daemonsStartAfterReadyWithPrefixedArguments() throws Exception {
        markInstalled();
        String record = "echo \"$@\" > \"$FS_PREFIX/tmp/run/$(basename \"$0\").args\"";
        script("/bin/httpd", record);
        script("/firmware/bin/movie_indexer", record);
        script("/firmware/bin/dl_manager", record);
        String root = prefix().getPath();
        // The smb and ftp scripts run through the box's bash, given by full path; the program
        // runner puts the box root in front of every path outside /data, where a box keeps it.
        script("/bin/bash", "exec /bin/sh \"$@\"");
        for (String s : new String[] {"/firmware_ext/smbserver/etc/smb.bash", "/firmware_ext/ftpserver/etc/ftp.bash"}) {
            script(s, record);
            script(root + s, record);
        }

        startService();

        File httpd = new File(prefix(), "tmp/run/httpd.args");
        File indexer = new File(prefix(), "tmp/run/movie_indexer.args");
        File dl = new File(prefix(), "tmp/run/dl_manager.args");
        File smb = new File(prefix(), "tmp/run/smb.bash.args");
        File ftp = new File(prefix(), "tmp/run/ftp.bash.args");
        await("daemons", () -> httpd.length() > 0 && indexer.length() > 0 && dl.length() > 0
                && smb.length() > 0 && ftp.length() > 0);
        assertEquals("-p 11080 -h " + root + "/tmp/www\n", read(httpd));
        assertEquals("indexManager\n", read(indexer));
        assertEquals("\n", read(dl));
        assertEquals("\n", read(smb));
        assertEquals("\n", read(ftp));
    }
}
