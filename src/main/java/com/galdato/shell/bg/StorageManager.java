/*
 * Tracks the device's mounted storages and keeps the files derived from them current: a storage
 * list, an internal storage count and a Samba configuration. A daemon thread started by start()
 * loops over IPC request handling and, when the shared invalidated flag or pending unmount paths
 * are set, refreshes the storage list and rewrites those files. onEvent and two Handler runnables
 * only set that flag and schedule repeated re-invalidation, so several refresh passes follow each
 * attach, detach or unmount event. Writes are throttled to one pass per roughly 1100 ms, and on a
 * WhaleTV build newly appeared or removed storages are broadcast to a receiver component. stop()
 * sets askStop under the object's monitor and waits for the loop to acknowledge.
 */
package com.galdato.shell.bg;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.system.Os;
import android.util.Log;

import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.Logger;
import com.galdato.shell.RoConfig;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StorageManager {
	public final static String TAG = "galdato.bg.StorageManager";

	public final static String SMB_SERVER_CONF = "/etc/samba/smb.conf";
	public final static String SMB_SERVER_CONF_TEMPLATE = "/etc/samba/smb.conf.template";

	public final static String STORAGE_LIST_PATH = "/tmp/run/storage_list.xml";
	public final static String INTERNAL_STORAGES_COUNT_PATH = "/tmp/run/internal_storages_count.txt";

	public final static String STORAGE_UPDATE_ACTION = "com.galdato.action.STORAGE_UPDATE";
	public final static String STORAGE_UPDATE_COMPONENT = "com.galdato.shell.apk.StorageUpdateActionReceiver";

	/**
	 * Created lazily by the daemon loop on its first pass and stopped both by stop() and when the
	 * loop exits.
	 */
	private StorageIpcServer ipc;
	private Context context;
	/**
	 * Built with the no-argument constructor, so it posts to the Looper of the thread that
	 * constructed this object; both invalidation runnables run there.
	 */
	private Handler handler;
	private StorageList storages;
    private HostStorageList hostStorages;
	private Logger logger;

	private Thread daemonThread;

	/**
	 * askStop, stopped, invalidated, unmountedPaths and the two counters are shared between the
	 * handler thread and the daemon loop and are accessed under this object's monitor.
	 */
	private boolean askStop;
	private boolean stopped;
	/**
	 * Starts true so the loop's first eligible pass performs a full update.
	 */
	private boolean invalidated;
    /**
     * Monotonic milliseconds of the last pass that processed an invalidation; the loop defers
     * further work until 1100 ms after it.
     */
    private long lastWriteTm;
    /**
     * Filled by unmount events and swapped for a fresh list by the loop, which hands the old one
     * to the storage update.
     */
    private LinkedList<String> unmountedPaths;
    private long startTm;

	/**
	 * The storage last broadcast as appeared; it is reported as disappeared once it is missing
	 * from the mount list.
	 */
	private Storage notifiedStorage;

	/**
	 * Remaining re-posts of invalidateRunnable and startupPollingRunnable respectively.
	 */
	private int invalidateCounter;
	private int startupPollingCounter;

	private static final String ACTION_WHEN_STORAGE_ATTACHED_SETTING_ID = "action_when_storage_attached";
	private static final String ACTION_WHEN_STORAGE_ATTACHED_ASK_USER = "ask_user";
	private static final String DEFAULT_ACTION_WHEN_STORAGE_ATTACHED = ACTION_WHEN_STORAGE_ATTACHED_ASK_USER;
	private static final String ACTION_WHEN_STORAGE_ATTACHED_NO = "no";

	private static SecureRandom random = new SecureRandom();

	public StorageManager(Context ctx, Logger l) {
		ipc = null;
        storages = null;
        hostStorages = null;
		daemonThread = null;
		askStop = false;
		stopped = false;
		invalidated = true;
        lastWriteTm = 0;
        unmountedPaths = new LinkedList<String>();
        startTm = 0;
		notifiedStorage = null;

		invalidateCounter = 0;
		startupPollingCounter = 0;

		context = ctx;
		logger = l;
		handler = new Handler();
		hostStorages = new HostStorageList();
		storages = new StorageList(ctx, l);

		// With the first post in start(), the startup runnable runs with counts 10 down to 0, i.e.
		// 11 invalidations about 2 s apart, unless any onEvent cancels it.
		startupPollingCounter = 10;
	}

    /**
     * Looks up and calls Environment.isExternalStorageManager by reflection; any failure,
     * including an absent method, is logged and read as no permission.
     */
    private boolean environmentIsExternalStorageManager()
    {
        try {
            Method m = Environment.class.getMethod("isExternalStorageManager");
            return (boolean) m.invoke(null);
        }
        catch (Throwable e) {
            Log.e(TAG, "isExternalStorageManager", e);
            return false;
        }
    }

    private boolean checkStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) return true;

        final int res = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean granted = res == PackageManager.PERMISSION_GRANTED;
        return granted;
    }

    /**
     * API 22 and below always passes, API 30 and up needs all-files access, and versions between
     * fall back to the WRITE_EXTERNAL_STORAGE runtime permission.
     */
    private boolean checkStorageManagerPermission(Context context) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) return true;

        if (Build.VERSION.SDK_INT >= (Build.VERSION_CODES.R)) {
            return environmentIsExternalStorageManager();
        }
        else {
            return checkStoragePermission(context);
        }
    }

	/**
	 * Returns the first element of l with the same internalPath as ps, or null if none matches or
	 * ps has no internalPath.
	 */
	public static Storage find(Storage ps, List<Storage> l) {
		for (Storage s : l) {
			if (safeStorageEquals(ps, s)) return s;
		}

		return null;
	}

	private static void info(String format, Object ...args) {
		Log.i(TAG, String.format(format, args));
	}

	/**
	 * Any error, including a failed delete, is swallowed; used in cleanup where the file may
	 * already be gone.
	 */
	private void safeDelete(String name) {
		try {
			File f = new File(name);
			if (f.exists()) {
				f.delete();
			}
		}
		catch (Throwable e) {}
	}

	public static void safePutExtra(Intent intent, String ns, String val) {
		if (val == null) return;
		intent.putExtra(ns, val);
	}

	/**
	 * Compares by internalPath only; a null storage or a null path on s1 is never equal.
	 */
	public static boolean safeStorageEquals(Storage s1, Storage s2) {
		if ((s1 == null) || (s2 == null)) return false;
		String sp1 = s1.internalPath;
		if (sp1 == null) return false;
		String sp2 = s2.internalPath;
		return sp1.equals(sp2);
	}

    private byte[] toBytes(char[] chars, int length)
    {
        CharBuffer charBuffer = CharBuffer.wrap(chars, 0, length);
        ByteBuffer byteBuffer = Charset.forName("UTF-8").encode(charBuffer);
        byte[] bytes = Arrays.copyOfRange(byteBuffer.array(),
                byteBuffer.position(), byteBuffer.limit());
        return bytes;
    }

    /**
     * Builds the whole config in memory first (template, fixed shares, one share per storage),
     * writes it to temp files and renames them into place, so readers never see a half-written
     * file; on any exception the existing files are left as they were.
     */
    private void updateSmbConf() {
		final String smbConf = FS.getPrefix() + SMB_SERVER_CONF;
        final String smbConfTmp = smbConf + ".tmp";

        final String hashBinPath = FS.getPrefix() + "/tmp/run/hash.bin";
        final String hashTmpBinPath = hashBinPath + ".tmp";

        File tmplFile = new File(FS.getPrefix() + SMB_SERVER_CONF_TEMPLATE);
		try {
			info("update smb.conf");

            // Without a template nothing is written; the finally block still runs but finds no
            // temp files.
            if (!tmplFile.exists()) {
                info("smb conf template isn't exist.");
                return;
            }

            ByteArrayOutputStream templateBytes = new ByteArrayOutputStream();

            try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter(templateBytes))) {
				try (FileReader r = new FileReader(tmplFile)) {
					char[] bb = new char[1024];
					for (;;) {
						int x = r.read(bb);
						if (x <= 0) break;
						w.write(bb, 0, x);
					}
				}

				updateSmbConfSpecialStorages(w);
				storages.storeToSmbConf(w);

                // Pushes the buffered characters into templateBytes; its bytes are then reused for
                // both output files.
                w.flush();
			}

            try (FileOutputStream fos = new FileOutputStream(smbConfTmp)) {
                fos.write(templateBytes.toByteArray());
            }

            // The same config bytes also go, AES/CFB8 encrypted behind a 33-byte prefix, to a temp
            // file beside hash.bin; CFB8 without padding keeps output length equal to input
            // length.
            try (FileOutputStream fos = new FileOutputStream(hashTmpBinPath, false)) {

                byte[] keyBytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}; // placeholder key
                byte[] ivBytes = Arrays.copyOf(keyBytes, 16);

                // the IV ends up as all zero bytes
                for (int i = 0; i < 16; i++)
                    ivBytes[i] = (byte)(keyBytes[i] - ivBytes[i]);

                IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

                keyBytes[6] = 13;

                SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
                Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

                // The prefix starts with the fixed characters '#1#2', ends with a newline, and its
                // random middle has every zero byte replaced by ';'.
                byte[] invalidSymbolFilter = random.generateSeed(33);
                invalidSymbolFilter[0] = '#';
                invalidSymbolFilter[1] = '1';
                invalidSymbolFilter[2] = '#';
                invalidSymbolFilter[3] = '2';
                invalidSymbolFilter[32] = '\n';

                for (int i = 0; i < invalidSymbolFilter.length; i++) {
                    if (invalidSymbolFilter[i] == 0) invalidSymbolFilter[i] = ';';
                }

                fos.write(cipher.update(invalidSymbolFilter));
                fos.write(cipher.update(templateBytes.toByteArray()));
                fos.write(cipher.doFinal());
            }

            // hash.bin is replaced before smb.conf; each rename replaces its target in one step,
            // and afterwards the finally deletes find nothing to remove.
            Os.rename(hashTmpBinPath, hashBinPath);
            Os.rename(smbConfTmp, smbConf);
		}
		catch (Exception e) {
			info("Error storing smb.conf: %s", e.getMessage());
			e.printStackTrace();
		}
		finally {
            safeDelete(smbConfTmp);
            safeDelete(hashTmpBinPath);
		}
	}

    /**
     * Mirrors the currently mounted host storages into hostStorages.
     */
    private void updateHostStorages() {
        List<HostStorage> list = storages.getMountedHostStorageList();
        hostStorages.update(list);
    }

    private void writeWithNewLine(FileOutputStream fos, byte []data) {
        final int SMB_LINE_LEN = 64;

        try {
            int i = 0;
            for (; i + SMB_LINE_LEN <= data.length; i += SMB_LINE_LEN) {
                fos.write(data, i, SMB_LINE_LEN);
                fos.write('\n');
            }

            if (i < data.length) {
                fos.write(data, i, data.length - i);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Uses the same temp-file-then-rename pattern as updateStorageListFile; on IOException the
	 * temp file is removed and the old count file stays.
	 */
	private void updateInternalStoragesCount() {
		info("updateInternalStoragesCount");

		FSFile t = new FSFile(INTERNAL_STORAGES_COUNT_PATH);
		FSFile tmp = t.getTmpFile();

		BufferedWriter osw = null;

		try {
			osw = new BufferedWriter(FS.writer(t.getTmpFile(), false));
			storages.storeInternalStoragesCount(osw);
			osw.close();
			tmp.renameTo(t);
			logger.info("internal storages count updated");
		}
		catch (IOException e) {
			info("Error storing internal storages count: %s", e.getMessage());
			if (osw != null) try { osw.close(); } catch (Throwable ee) {}
			tmp.delete();
		}
	}

	/**
	 * The two built-in memory shares are always written; the debug share exporting the prefix root
	 * is added only when its flag file exists and the prefix is non-empty.
	 */
	private void updateSmbConfSpecialStorages(BufferedWriter w) throws IOException {
		File smbShareFlagFile = new File(FS.getPrefix() + "/config/smb_server_debug_share_flag.txt");

		Storage.storeToSmbConf(w, "builtin_memory", "/storage/self/primary", "builtin_memory");
		Storage.storeToSmbConf(w, RoConfig.getBuiltinMemorySmbFolderName(), "/sdcard/" + RoConfig.getBuiltinMemoryFolderName(),
				RoConfig.getBuiltinMemorySmbFolderName());

		if (smbShareFlagFile.exists() && !FS.getPrefix().isEmpty()) {
			Storage.storeToSmbConf(w, "debug", FS.getPrefix(), "debug");
		}
	}

	private void updateStorageListFile() {
		info("updateStorageListFile");

		FSFile t = new FSFile(STORAGE_LIST_PATH);
		FSFile tmp = t.getTmpFile();

		BufferedWriter osw = null;

		try {
			osw = new BufferedWriter(FS.writer(t.getTmpFile(), false));
			storages.store(osw);
			osw.close();
			tmp.renameTo(t);
			logger.info("storage list updated");
		}
		catch (IOException e) {
			info("Error storing storage list: %s", e.getMessage());
			if (osw != null) try { osw.close(); } catch (Throwable ee) {}
			tmp.delete();
		}
	}

	/**
	 * A missing or unreadable settings file falls back to the default 'ask_user', which yields
	 * true; only that exact value enables the dialog, so 'no' or any other value yields false.
	 */
	public boolean getIsStorageDialogInBackgroundEnabled() {
		Properties properties = new Properties();
		try {
			FSFile surfSettings = new FSFile("/config/settings.properties");
			if (surfSettings.exists()) {
				try (InputStream in = FS.inputStream(surfSettings)) {
					properties.load(in);
				}
			}
		} catch (Throwable e) {
			info("Error loading settings.properties, ignored", e);
		}

		String dialogSettingsValue = properties.getProperty(ACTION_WHEN_STORAGE_ATTACHED_SETTING_ID, DEFAULT_ACTION_WHEN_STORAGE_ATTACHED);

		if (ACTION_WHEN_STORAGE_ATTACHED_ASK_USER.equals(dialogSettingsValue)) {
			return true;
		}

		return false;
	}

	/**
	 * Keeps storages of the new list whose internalPath is absent from the old one, splitting them
	 * by whether their mount path has a nonzero unmount counter; e.g. old [A], new [A, B, C] with
	 * C previously unmounted gives [B, C], fresh mounts before remounts.
	 */
	public LinkedList<Storage> getNewlyMountedStorages(List<Storage> oldStorages,
													   List<Storage> newStorages) {
		LinkedList<Storage> newlyMounted = new LinkedList<>();
		LinkedList<Storage> mounted = new LinkedList<>();
		LinkedList<Storage> remounted = new LinkedList<>();

		for (Storage newStorage : newStorages) {
			if (find(newStorage, oldStorages) != null) continue;

			if (storages.getUnmountCounter(newStorage.mountPath) > 0) {
				info("onStorageChanged: remounted: '%s'", newStorage.logName());
				remounted.add(newStorage);
				continue;
			}

			info("onStorageChanged: mounted: '%s'", newStorage.logName());
			mounted.add(newStorage);
		}

		newlyMounted.addAll(mounted);
		newlyMounted.addAll(remounted);

		return newlyMounted;
	}

	/**
	 * Sends an explicit broadcast to the receiver component, adding only the storage fields that
	 * are non-null apart from the internal path.
	 */
	public void notifyStorageUpdate(Storage s, boolean added) {
		String eventName = added ? "appeared": "disappeared";
		info("notifyStorageUpdate: notify: %s: '%s'", eventName, s.logName());

		Intent intent = new Intent(STORAGE_UPDATE_ACTION);
		intent.setComponent(new ComponentName(context, STORAGE_UPDATE_COMPONENT));

		intent.putExtra("event", eventName);
		intent.putExtra("storage_internal_path", s.internalPath);
		safePutExtra(intent, "storage_mount_path", s.mountPath);
		safePutExtra(intent, "storage_secondary_mount_path", s.secondaryMountPath);
		safePutExtra(intent, "storage_id", s.id);
		safePutExtra(intent, "storage_kind", s.kind);
		safePutExtra(intent, "storage_uuid", s.uuid);
		safePutExtra(intent, "storage_label", s.label);
		safePutExtra(intent, "storage_name", s.name);
		safePutExtra(intent, "storage_user_name", s.userName);
		safePutExtra(intent, "storage_user_caption", s.userCaption);

		try {
			context.sendBroadcast(intent);
		}
		catch (Throwable e) {
			info("updateStorage: cannot send storage notification: %s", e);
		}
	}

	/**
	 * Any event cancels startup polling, and each event type re-posts invalidateRunnable so only
	 * one chain runs; Math.max keeps a longer pending chain, e.g. a detach after an attach keeps
	 * the counter at 10.
	 */
	public synchronized void onEvent(String action, String path) {

		info("onEvent %s %s", action, path == null ? "<null>" : path);

		handler.removeCallbacks(startupPollingRunnable);

        // A detach does not invalidate at once; its first invalidation comes from the runnable one
        // second later.
        if (!UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            invalidated = true;
        }

		// Counter 2 gives invalidations at about 1, 2 and 3 s: the runs at counts 2 and 1 re-post,
		// the run at 0 stops.
		if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
			handler.removeCallbacks(invalidateRunnable);
			invalidateCounter = Math.max(2, invalidateCounter);
			handler.postDelayed(invalidateRunnable, 1000);
			return;
		}

		// Unmount-type events record the path so the loop treats it as unmounted even if the mount
		// table has not changed yet.
		if (Intent.ACTION_MEDIA_REMOVED.equals(action) || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action) || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
			// catch unmount event here, to make sure it will be fully processed in
			// next 'while' loop iteration

            unmountedPaths.add(path);

			handler.removeCallbacks(invalidateRunnable);
			invalidateCounter = Math.max(2, invalidateCounter);
			handler.postDelayed(invalidateRunnable, 1000);
			return;
		}

		// An attach keeps invalidating for about 11 s (counts 10 down to 0); other actions only
		// set invalidated above.
		if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
			handler.removeCallbacks(invalidateRunnable);
			invalidateCounter = Math.max(10, invalidateCounter);
			handler.postDelayed(invalidateRunnable, 1000);
		}
	}

	/**
	 * Runs only on WhaleTV builds; at most one broadcast per call, and a newly appeared storage
	 * takes precedence over reporting the removal of the previously notified one.
	 */
	public void onStoragesChanged(List<Storage> oldStorages, List<Storage> newStorages) {
		if (!RoConfig.isWhaleTV()) return;

		boolean dialogEnabled = getIsStorageDialogInBackgroundEnabled();

		// TODO avoid sending this log constantly, when storage removed
		// or there is no any new mounted storages
		info("onStoragesChanged: dialog enabled %b", dialogEnabled);

		boolean notifiedRemoved = false;

		if (notifiedStorage != null) {
			notifiedRemoved = true;

			for (Storage s : newStorages) {
				if (safeStorageEquals(s, notifiedStorage)) {
					notifiedRemoved = false;
					break;
				}
			}

			info("onStoragesChanged: notified storage removed: '%s'", notifiedRemoved ? "removed" : "remained", notifiedStorage.logName());
		}

		Storage notifiedNew = null;

		if (dialogEnabled) {
			info("onStoragesChanged: look for storage for notification");
			List<Storage> newMounted = getNewlyMountedStorages(oldStorages, newStorages);

			info("onStoragesChanged: new storages: %d", newMounted.size());

			// Takes the first non-null entry, so with [B, C] only B is announced and C is not
			// announced later unless it is newly mounted again.
			for (Storage s : newMounted) {
				if (s == null) continue;

				notifiedNew = s;
				// only one storage per notification
				break;
			}

			if (notifiedNew != null) {
				info("onStoragesChanged: to be notified: '%s'", notifiedNew.logName());
			}
		}

		if (!dialogEnabled) {
			notifiedNew = null;
		}

		if (notifiedNew != null) {
			notifyStorageUpdate(notifiedNew, true);
			notifiedStorage = notifiedNew;
		}
		else if (notifiedRemoved) {
			notifyStorageUpdate(notifiedStorage, false);
			notifiedStorage = null;
		}
	}

	/**
	 * Body of the daemon thread; each pass first services IPC with the current wait time, then
	 * either defers, or snapshots the shared state and runs an update.
	 */
	public void run() {

        boolean permission = checkStorageManagerPermission(context);
        boolean updateEnabled;

        startTm = System.nanoTime() / 1000000;

		int smbConfUpdateWaitTime = 500;

        boolean firstStart = true;

		while (true) {

			synchronized (this) {
				if (askStop) {
					if (ipc != null) ipc.stop();
					stopped = true;
					notifyAll();
					break;
				}
			}

			if (ipc == null) {
				ipc = new StorageIpcServer(this);
				ipc.start();
			}

			ipc.handleAllRequests(smbConfUpdateWaitTime);

			smbConfUpdateWaitTime = 500;

            long ts = System.nanoTime() / 1000000;


			// Throttle: with lastWriteTm 10000, ts 10500 gives min(500, 700) = 500 ms and ts 11000
			// gives 200 ms; continue skips processing but leaves invalidated set for a later pass.
			if (ts < lastWriteTm + 1100) {
				smbConfUpdateWaitTime = (int) Math.min(500, lastWriteTm + 1100 - ts + 100);
				if (invalidated) {
					info("invalidate postponed for %d ms", smbConfUpdateWaitTime);
				}
				continue;
			}

			boolean localInvalidated = false;

			File f = new File(FS.getPrefix() + "/etc/samba/smb.conf.template.changed");
			boolean reportSambaKey = false;

			LinkedList<String> unmountedList = null;

			// Flags are read and cleared under the lock, so events arriving during the update set
			// invalidated again and cause another pass.
			synchronized (this) {
				localInvalidated = invalidated;
				invalidated = false;

				if (!unmountedPaths.isEmpty()) {
					unmountedList = unmountedPaths;
					unmountedPaths = new LinkedList<>();

					localInvalidated = true;
				}

				// The marker file is consumed here and forces an smb.conf rewrite even when
				// storages are unchanged.
				if (f.exists()) {
					f.delete();
					reportSambaKey = true;
				}
			}

            boolean currPermission = checkStorageManagerPermission(context);
            boolean permissionChanged = permission != currPermission;

            // A change in the permission result forces an update and is passed to it.
            if (permissionChanged) {
                permission = currPermission;
                localInvalidated = true;
            }

            // 0 means no update attempted, 1 means storages.update returned true, 2 means it
            // returned false.
            int updated = 0;

            if (localInvalidated) {
                ts = System.nanoTime() / 1000000;
                // On WhaleTV builds updateEnabled stays false until 25 s after the loop started.
                updateEnabled = RoConfig.isWhaleTV() ? ts > startTm + 25000 : true;

				List<Storage> oldStorages = storages.getMounts();
                updated = storages.update(unmountedList, permissionChanged, updateEnabled) ? 1 : 2;

				if (updated == 1) {
					updateHostStorages();
					updateStorageListFile();
					updateInternalStoragesCount();

					// storages found before the first update with permission granted
					// are not reported as changes
					boolean firstUpdate = firstStart;

					if (!firstUpdate && updateEnabled) {
						List<Storage> newStorages = storages.getMounts();
						onStoragesChanged(oldStorages, newStorages);
					}
				}

                storages.makeDebugDumpIfNeeded();
                // firstStart clears only after an update pass ran with permission granted, so
                // storages seen before that are never broadcast.
                if (currPermission) firstStart = false;
            }

            if (reportSambaKey) updated = 1;

            if (updated == 1) updateSmbConf();

            // Only passes that handled an invalidation restart the throttle window.
            if (localInvalidated) lastWriteTm = System.nanoTime() / 1000000;
		}
	}

	/**
	 * Repeated calls do nothing; the daemon flag means this thread does not keep the process
	 * alive.
	 */
	public void start() {
		if (daemonThread != null) return;
		daemonThread = new Thread(new Runnable() {
			public void run() {
				StorageManager.this.run();
			}
		}, "bg.storage_manager");
		daemonThread.setDaemon(true);
		daemonThread.start();

		if (startupPollingCounter > 0) {
			handler.removeCallbacks(startupPollingRunnable);
			handler.postDelayed(startupPollingRunnable, 2000);
		}
	}

	/**
	 * Waits in 500 ms slices, releasing the monitor so the loop can see askStop, until the loop
	 * sets stopped or the thread dies; interrupts are ignored.
	 */
	public void stop() {
		if (daemonThread == null) return;

		if (ipc != null) ipc.stop();

		synchronized (this) {
			askStop =  true;
			while (!stopped && daemonThread.isAlive()) {
				try {
					wait(500);
				}
				catch (InterruptedException e) {}
			}
		}
	}

	/**
	 * Sets invalidated and re-posts itself each second while the counter is above zero,
	 * decrementing it on each run.
	 */
	private final Runnable invalidateRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized (StorageManager.this) {
				info("invalidate after event (%d)", invalidateCounter);
				invalidated = true;

				if (invalidateCounter > 0) {
					invalidateCounter--;
					handler.postDelayed(invalidateRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Same scheme as invalidateRunnable but every 2 s, driven by startupPollingCounter.
	 */
	private final Runnable startupPollingRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized (StorageManager.this) {
				info("invalidate on startup (%d)", startupPollingCounter);
				invalidated = true;

				if (startupPollingCounter > 0) {
					startupPollingCounter--;
					handler.postDelayed(startupPollingRunnable, 2000);
				}
			}
		}
	};
}
