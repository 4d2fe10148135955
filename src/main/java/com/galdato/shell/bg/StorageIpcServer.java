/*
 * Answers storage-manager requests arriving over a named IPC endpoint, with a flag that can pause
 * request handling. A caller polls handleAllRequests, which asks the base server for new requests,
 * runs each through performRequest and hands the response back with finishRequest. performRequest
 * only toggles the shared suspended flag for suspend_ipc and resume_ipc, and answers every other
 * command with an op-failed response. While the flag is set, every request except resume_ipc stays
 * pending.
 */
package com.galdato.shell.bg;

import com.galdato.shell.SimpleIpcServer;

import java.util.Properties;

/** IPC server handling storage manager requests */
public class StorageIpcServer extends SimpleIpcServer {
    public static final String TAG = "galdato.bg.StorageIpcServer";
    public static final String STORAGE_IPC_SERVER_ID = "storage_manager";

    // requests
    public static final String STORAGE_IPC_CMD_SUSPEND_IPC    = "suspend_ipc";
    public static final String STORAGE_IPC_CMD_RESUME_IPC     = "resume_ipc";
    public static final String STORAGE_IPC_CMD_SUSPEND_UPDATE = "suspend_update";
    public static final String STORAGE_IPC_CMD_RESUME_UPDATE  = "resume_update";
    public static final String STORAGE_IPC_CMD_RESET_NAMES    = "reset_names";
    public static final String STORAGE_IPC_CMD_DISK_SPACE_USAGE = "disk_space_usage";
    public static final String STORAGE_IPC_CMD_EJECT             = "eject";
    public static final String STORAGE_IPC_CMD_EJECT_CLOSE_TRAY = "eject_close_tray";
    public static final String STORAGE_IPC_CMD_POWER_OFF_DISKS  = "power_off_disks";
    public static final String STORAGE_IPC_CMD_POWER_ON_DISKS   = "power_on_disks";
    public static final String STORAGE_IPC_CMD_POWER_OFF_EJECT_DEVICE
        = "power_off_eject_device";

    // keys
    public static final String STORAGE_IPC_KEY_PATH        = "path";
    public static final String STORAGE_IPC_KEY_TOTAL_BYTES = "total_bytes";
    public static final String STORAGE_IPC_KEY_AVAIL_BYTES = "avail_bytes";
    public static final String STORAGE_IPC_KEY_USED_BYTES  = "used_bytes";
    public static final String STORAGE_IPC_KEY_DEV_PATH    = "dev_path";
    public static final String STORAGE_IPC_KEY_TIMEOUT     = "timeout";

    /**
     * Static so the constructor can pass it to super before any field is set; it yields
     * /tmp/run/ipc__storage_manager.
     */
    public static String getPath() { return "/tmp/run/ipc__" + STORAGE_IPC_SERVER_ID; }

    StorageManager  manager;
    /**
     * Set and cleared only by performRequest; handleAllRequests reads it to decide which queued
     * requests may run.
     */
    boolean suspended = false;

    public StorageIpcServer(StorageManager manager) {
        super("galdato.bg.StorageIpcServer.super", getPath());
        this.manager = manager;
    }
    // only suspend/resume requests are supported, others fail
    private Properties performRequest(Request req)
    {
        final String cmd = req.cmdName;
        Properties res;

        info("Request '%s'", cmd);

        if (STORAGE_IPC_CMD_SUSPEND_IPC.equals(cmd)) {
            suspended = true;
            res = createOkResponse();
        }
        else if (STORAGE_IPC_CMD_RESUME_IPC.equals(cmd)) {
            suspended = false;
            res = createOkResponse();
        }
        else {
            res = createOpFailedResponse();
        }
        return res;
    }

    /** Serves pending IPC requests; while suspended,
      * only resume requests are handled. */
    public void handleAllRequests(int waitTimeoutMs)
    {
        this.lookForNewRequests(waitTimeoutMs);

        int n = this.getNumRequests();
        if (n == 0)
            return;

        if (suspended) {
            // handle "resume_ipc" requests only
            int i = 0;
            // i stays put after a handled request and n is re-read, on the assumption that
            // finishRequest drops the request so the next one moves into slot i. The loop never
            // re-checks suspended, so after a resume the other requests still wait for the next
            // call.
            while (i < n) {
                Request req = this.getRequest(i);
                final String cmd = req.cmdName;
                if (!STORAGE_IPC_CMD_RESUME_IPC.equals(cmd)) {
                    i++;
                    continue;
                }
                Properties res = performRequest(req);
                this.finishRequest(req, res);
                n = this.getNumRequests();
            }
            return;
        }
        Properties res;
        // Requests run in arrival order from slot 0, and a suspend_ipc stops the loop at once.
        // Example: pending [suspend_update, suspend_ipc, eject] gives op-failed, then ok with
        // suspended set, and eject stays queued until a resume_ipc arrives.
        while (n > 0 && !suspended) {
            Request req = this.getRequest(0);
            res = this.performRequest(req);
            this.finishRequest(req, res);
            n =this.getNumRequests();
        }
    }
}
