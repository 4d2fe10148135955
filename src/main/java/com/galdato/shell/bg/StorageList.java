/*
 * Keeps the device's storage volumes as Storage entries keyed by internal path, read by reflection
 * on StorageManager.getVolumes and the VolumeInfo accessors, and mirrors them into symlinks under
 * MNT_PREFIX and a main-storage link at /tmp/mnt/D. The constructor resolves the reflection
 * helpers that buildInternalStorageList needs on API 23 and later. update is the main entry: it
 * rebuilds the volume list, merges it with the previous one, rewrites the public links, picks the
 * main storage and reports whether anything changed. An unmount counter per mount path and the
 * hotplug flag persist between calls and are written out by store.
 */
package com.galdato.shell.bg;

import android.content.Context;
import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import androidx.core.app.OutlinedHelpers;

import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StorageList {
    public static final String MNT_PREFIX = "/tmp/mnt/storage/";
    public static final String TAG = "galdato.bg.StorageList";
    public static final String DEBUG_DUMP_FLAG_FILE_NAME = "dune_debug_dump.txt";
    public static final String DEBUG_DUMP_DIR_NAME = "dune_debug_dump";
    /**
     * Reflection accessors for VolumeInfo members, set by initReflection_V23Plus; on lower API
     * levels they stay null.
     */
    FieldHelper fsLabelHelper;
    FieldHelper fsUuidHelper;
    /**
     * StorageManager.getVolumes, or null when the lookup failed, in which case the list builder
     * returns nothing.
     */
    Method getVolumes;
    FieldHelper idHelper;
    FieldHelper pathHelper;
    FieldHelper stateHelper;
    FieldHelper typeHelper;
    Context context = null;
    android.os.storage.StorageManager storageManager = null;
    /**
     * Current storages in scan order; update replaces the whole list, and path lookups return the
     * first entry with a matching internalPath.
     */
    LinkedList<Storage> storages = new LinkedList<>();
    /**
     * Unmount count per mount path; a path is tracked only once touchUnmountCounter has added it
     * at 0, and incUnmountCounter ignores untracked paths.
     */
    HashMap<String, Integer> unmountedPaths = new HashMap<>();
    /**
     * The value last passed to update; a change in it alone makes update report a change, and
     * store writes it as 1 or 0.
     */
    boolean hotplugEnabled = false;

    /**
     * Optional; only makeDebugDumpIfNeeded uses it, and when it is null that message is skipped.
     */
    Logger logger = null;

    /**
     * Fetches the storage system service by its name string and resolves the reflection helpers at
     * once, so the instance is ready for update.
     */
    public StorageList(Context ctx) {
        this.context = ctx;
        this.storageManager = (android.os.storage.StorageManager) ctx.getSystemService("storage");
        initReflection();
    }

    public StorageList(Context ctx, Logger logger) {
        this(ctx);
        this.logger = logger;
    }

    /** The storages mounted now, as a list of their own. */
    public List<Storage> getMounts() {
        LinkedList<Storage> res = new LinkedList<>();
        for (Storage st : this.storages) {
            if (st.isMounted) {
                res.add(st);
            }
        }
        return res;
    }

    /**
     * Storages whose makeMountedHostStorage returns null are left out.
     */
    public List<HostStorage> getMountedHostStorageList() {
        List<HostStorage> res = new LinkedList<>();
        for (Storage st : this.storages) {
            HostStorage hs = st.makeMountedHostStorage();
            if (hs != null) {
                res.add(hs);
            }
        }
        return res;
    }

    /** Writes the number of mounted storages of the built-in drive bay. */
    public void storeInternalStoragesCount(BufferedWriter writer) throws IOException {
        int count = 0;
        for (Storage st : this.storages) {
            if (st.isMounted && st.isInternalKind()) {
                count++;
            }
        }
        writer.write(Integer.toString(count));
        writer.newLine();
    }

    /** Unmounts counted for a mount path; 0 for an untracked path. */
    public int getUnmountCounter(String mount_path) {
        Integer counter = mount_path == null ? null : this.unmountedPaths.get(mount_path);
        return counter == null ? 0 : counter.intValue();
    }

    /**
     * A storage that holds DEBUG_DUMP_FLAG_FILE_NAME in its root gets a copy of the service's run
     * files (logs and state) in DEBUG_DUMP_DIR_NAME there. Each storage is checked once.
     */
    public void makeDebugDumpIfNeeded() {
        for (Storage st : this.storages) {
            if (!st.isMounted || st.debugDumpFlagChecked) {
                continue;
            }
            // The checked flag is set before the flag file test, so this Storage object is not
            // looked at again even when the dump fails; only a new object created by update is
            // checked afresh.
            st.debugDumpFlagChecked = true;
            if (!new File(st.internalPath, DEBUG_DUMP_FLAG_FILE_NAME).exists()) {
                continue;
            }
            File dst = new File(st.internalPath, DEBUG_DUMP_DIR_NAME);
            // Only regular files directly in /tmp/run are copied and subdirectories are skipped; a
            // null listing or a target directory that cannot be created skips this storage.
            FSFile[] files = new FSFile("/tmp/run").listFiles();
            if (files == null || (!dst.isDirectory() && !dst.mkdirs())) {
                info("debug dump: cannot write to '%s'", dst);
                continue;
            }
            for (FSFile f : files) {
                if (!f.isFile()) {
                    continue;
                }
                // A failed copy is logged and the remaining files are still copied.
                if (!FS.copyUsingTmp(f, new FSFile(new File(dst, f.getName()).getPath()))) {
                    info("debug dump: cannot copy %s", f.getName());
                }
            }
            if (logger != null) {
                logger.info("debug dump written to '%s'", dst);
            }
        }
    }

    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    /**
     * Turns an id such as 'public:8,1' into the device number '8:1' (7 is the length of 'public:')
     * and follows its sysfs link. A target under the listed USB port path gives
     * 'internal_usb_hdd'; any other id, any other target or a readlink failure gives 'usb'.
     */
    private String getStorageKind(String id) {
        if (id != null && id.startsWith("public:")) {
            String sysDevId = id.substring(7).replace(',', ':');
            try {
                // Block devices behind this USB port belong to the built-in drive bay
                String linkPath = Os.readlink("/sys/dev/block/" + sysDevId);
                if (linkPath.startsWith("../../devices/platform/soc/soc:usb@fde00000/fde00000.dwc3/xhci-hcd.0.auto/usb2/2-1/2-1.1/2-1.1:1.0")) {
                    return "internal_usb_hdd";
                }
            } catch (ErrnoException e) {
                info("Storage.%d: sys path: '%s'", Integer.valueOf(this.storages.size()), OutlinedHelpers.join("/sys/dev/block/", sysDevId));
            }
        }
        return "usb";
    }

    /**
     * Dispatches on API level like initReflection; below 23 the builder adds nothing, so the
     * result is empty.
     */
    public LinkedList<Storage> buildInternalStorageList() {
        LinkedList<Storage> result = new LinkedList<>();
        if (Build.VERSION.SDK_INT < 23) {
            buildInternalStorageListA5(result);
        } else {
            buildInternalStorageListA6Plus(result);
        }
        return result;
    }

    public static class PathHelper extends FieldHelper {
        public PathHelper(Class<?> c, String getterName, String fieldName) {
            super(c, getterName, fieldName);
        }

        /**
         * Same order as FieldHelper.value, but the member holds a File whose path string is
         * returned; a failing getter falls back to the field, and a failing field gives defValue.
         */
        @Override
        public String value(Object o, String defValue) {
            if (o == null) {
                return defValue;
            }
            if (this.getter != null) {
                try {
                    return ((File) this.getter.invoke(o, new Object[0])).getPath();
                } catch (Throwable e) {
                }
            }
            if (this.field != null) {
                try {
                    return ((File) this.field.get(o)).getPath();
                } catch (Throwable e) {
                    return defValue;
                }
            }
            return defValue;
        }
    }

    /**
     * Reads one member of an object by reflection, preferring a public no-argument getter and
     * falling back to a public field. Each lookup may fail and stay null, and a null class leaves
     * both null, so every read then returns the default.
     */
    public static class FieldHelper {
        Method getter;
        Field field;

        public FieldHelper(Class<?> c, String getterName, String fieldName) {
            this.getter = null;
            this.field = null;
            if (c != null) {
                if (getterName != null) {
                    try {
                        this.getter = c.getMethod(getterName, new Class[0]);
                    } catch (NoSuchMethodException e) {
                    }
                }
                if (fieldName != null) {
                    try {
                        this.field = c.getField(fieldName);
                    } catch (NoSuchFieldException e2) {
                    }
                }
            }
        }

        /**
         * Any getter failure, including a result that is not an Integer, falls through to the
         * field; a failing field read or no member at all gives defValue.
         */
        public int intValue(Object o, int defValue) {
            if (o == null) {
                return defValue;
            }
            if (this.getter != null) {
                try {
                    return ((Integer) this.getter.invoke(o, new Object[0])).intValue();
                } catch (Throwable e) {
                }
            }
            if (this.field != null) {
                try {
                    return ((Integer) this.field.get(o)).intValue();
                } catch (Throwable e) {
                    return defValue;
                }
            }
            return defValue;
        }

        /**
         * Same order as intValue, with the result cast to String.
         */
        public String value(Object o, String defValue) {
            if (o == null) {
                return defValue;
            }
            if (this.getter != null) {
                try {
                    return (String) this.getter.invoke(o, new Object[0]);
                } catch (Throwable e) {
                }
            }
            if (this.field != null) {
                try {
                    return (String) this.field.get(o);
                } catch (Throwable e) {
                    return defValue;
                }
            }
            return defValue;
        }
    }

    public void initReflection() {
        if (Build.VERSION.SDK_INT < 23) {
            initReflection_V22();
        } else {
            initReflection_V23Plus();
        }
    }

    public void initReflection_V22() {
    }

    /**
     * If getVolumes cannot be found, the field stays null. If VolumeInfo cannot be loaded, every
     * helper gets a null class and always returns its default.
     */
    public void initReflection_V23Plus() {
        try {
            this.getVolumes = android.os.storage.StorageManager.class.getDeclaredMethod("getVolumes", new Class[0]);
        } catch (NoSuchMethodException e) {
        }
        Class<?> storageVolumeType = null;
        try {
            storageVolumeType = Class.forName("android.os.storage.VolumeInfo");
        } catch (ClassNotFoundException e2) {
        }
        this.pathHelper = new PathHelper(storageVolumeType, "getPath", "path");
        // The public 'id' field serves as a fallback only up to API 26; later levels rely on getId
        // alone.
        this.idHelper = new FieldHelper(storageVolumeType, "getId", Build.VERSION.SDK_INT > 26 ? null : "id");
        this.typeHelper = new FieldHelper(storageVolumeType, "getType", "type");
        this.stateHelper = new FieldHelper(storageVolumeType, "getState", "state");
        this.fsUuidHelper = new FieldHelper(storageVolumeType, "getFsUuid", "fsUuid");
        // No getter is given for the label, so only the fsLabel field is read.
        this.fsLabelHelper = new FieldHelper(storageVolumeType, null, "fsLabel");
    }

    public void buildInternalStorageListA5(LinkedList<Storage> result) {
    }

    /**
     * A failed invoke, including one on a null getVolumes, leaves volumes null and the list empty.
     * Only volumes with a non-empty path whose type reads as 0 are kept; an unreadable type gives
     * -1 and is skipped, and a second volume with the same path is logged and dropped. The id
     * falls back to the path, while state, uuid and label keep the Storage defaults when they
     * cannot be read.
     */
    public void buildInternalStorageListA6Plus(LinkedList<Storage> result) {
        List<Object> volumes = null;
        try {
            volumes = (List) this.getVolumes.invoke(this.storageManager, new Object[0]);
        } catch (Throwable e) {
        }
        if (volumes == null) {
            return;
        }
        for (Object volume : volumes) {
            String path = this.pathHelper.value(volume, null);
            if (path != null && !path.isEmpty()) {
                if (findStorageByInternalPath(result, path) != null) {
                    info("unexpected storage storage path dublicate '%s'", path);
                } else {
                    int st_type = this.typeHelper.intValue(volume, -1);
                    if (st_type == 0) {
                        Storage storage = new Storage(path);
                        storage.internalId = this.idHelper.value(volume, path);
                        // The kind is derived from the id, so it must be set after internalId.
                        storage.kind = getStorageKind(storage.internalId);
                        storage.internalType = st_type;
                        storage.internalState = this.stateHelper.intValue(volume, storage.internalState);
                        storage.internalUuid = this.fsUuidHelper.value(volume, storage.internalUuid);
                        storage.label = this.fsLabelHelper.value(volume, storage.label);
                        info("Storage.%d: id: %s", Integer.valueOf(result.size()), storage.internalId);
                        info("Storage.%d: type: %d", Integer.valueOf(result.size()), Integer.valueOf(storage.internalType));
                        info("Storage.%d: state: %d", Integer.valueOf(result.size()), Integer.valueOf(storage.internalState));
                        info("Storage.%d: path: '%s'", Integer.valueOf(result.size()), storage.internalPath);
                        info("Storage.%d: uuid: '%s'", Integer.valueOf(result.size()), storage.internalUuid);
                        info("Storage.%d: label: '%s'", Integer.valueOf(result.size()), storage.label);
                        info("Storage.%d: kind: '%s'", Integer.valueOf(result.size()), storage.kind);
                        result.add(storage);
                    }
                }
            }
        }
    }

    /**
     * Exact string match on internalPath, returning the first hit or null.
     */
    public static Storage findStorageByInternalPath(List<Storage> list, String path) {
        for (Storage storage : list) {
            if (storage.internalPath.equals(path)) {
                return storage;
            }
        }
        return null;
    }

    /**
     * Returns true when the hotplug flag, the set of storages, the public links or status, the
     * main storage or the set of tracked mount paths changed. Paths in unmounted_paths are removed
     * from the list first, and their counters are bumped if tracked.
     */
    public boolean update(List<String> unmounted_paths, boolean restartMedia, boolean hotplugEnabled) {
        info("update", new Object[0]);
        if (this.storageManager == null) {
            return false;
        }
        boolean res = false | (this.hotplugEnabled != hotplugEnabled);
        this.hotplugEnabled = hotplugEnabled;
        List<Storage> ls = buildInternalStorageList();
        LinkedList<Storage> mounted = new LinkedList<>();
        // mounted collects new or replacing storages and unmounted the removed ones; only whether
        // each is empty feeds the result.
        LinkedList<Storage> unmounted = new LinkedList<>();
        LinkedList<Storage> new_list = new LinkedList<>();
        if (unmounted_paths != null) {
            for (String path : unmounted_paths) {
                Storage old_storage = findStorageByInternalPath(path);
                if (old_storage != null) {
                    this.storages.remove(old_storage);
                    unmounted.add(old_storage);
                    res = true;
                }
                incUnmountCounter(path);
            }
        }
        List<String[]> procMounts = null;
        for (Storage st : ls) {
            // /proc/mounts is read at most once per update, and only when at least one volume was
            // found.
            if (procMounts == null) {
                procMounts = getProcMounts();
            }
            Storage old_storage2 = findStorageByInternalPath(st.internalPath);
            if (old_storage2 == null) {
                info("new storage '%s'", st.internalPath);
            } else if (old_storage2.isSame(st)) {
                info("old storage '%s'", st.internalPath);
                this.storages.remove(old_storage2);
                new_list.add(old_storage2);
                old_storage2.completeInfo(procMounts);
                continue;
            } else {
                // A storage at the same path that differs from the scan is counted as unmounted
                // and replaced by the new object.
                info("replaced storage '%s'", st.internalPath);
                this.storages.remove(old_storage2);
                unmounted.add(old_storage2);
            }
            new_list.add(st);
            st.completeInfo(procMounts);
            mounted.add(st);
        }
        boolean res2 = res | (!mounted.isEmpty() || !unmounted.isEmpty());
        // Old storages absent from this scan are dropped here; the list must be replaced before
        // updatePublicMountPaths, which looks storages up in this.storages.
        this.storages = new_list;
        // The non-short-circuit | makes updatePublicMountPaths run even when a change is already
        // known.
        boolean res3 = res2 | updatePublicMountPaths();
        // Starts counters at 0 for any new mount path, so store and getUnmountCounter list it, and
        // a newly tracked path counts as a change.
        for (Storage st2 : this.storages) {
            if (st2.secondaryMountPath != null) {
                res3 |= touchUnmountCounter(st2.secondaryMountPath);
            }
            if (st2.mountPath != null) {
                res3 |= touchUnmountCounter(st2.mountPath);
            }
        }
        return res3;
    }

    public Storage findStorageByInternalPath(String path) {
        return findStorageByInternalPath(this.storages, path);
    }

    /**
     * Returns true only when the path was untracked and is now added at 0.
     */
    public boolean touchUnmountCounter(String mount_path) {
        if (this.unmountedPaths.get(mount_path) != null) {
            return false;
        }
        this.unmountedPaths.put(mount_path, new Integer(0));
        return true;
    }

    /**
     * Bumps a tracked path's count by one; an untracked path stays untracked and gives false.
     */
    public boolean incUnmountCounter(String mount_path) {
        Integer counter = this.unmountedPaths.get(mount_path);
        if (counter == null) {
            return false;
        }
        info("unmount path '%s'", mount_path);
        this.unmountedPaths.put(mount_path, new Integer(counter.intValue() + 1));
        return true;
    }

    public Storage findMainStorage() {
        for (Storage storage : this.storages) {
            if (storage.isMainStorage()) {
                return storage;
            }
        }
        return null;
    }

    /**
     * Prefers the storage already marked main, mounted or not, else the first mounted storage in
     * list order, else null.
     */
    public Storage selectMainStorageCandidate() {
        Storage res = findMainStorage();
        if (res != null) {
            return res;
        }
        Iterator<Storage> it = this.storages.iterator();
        while (it.hasNext()) {
            Storage storage = it.next();
            if (storage.isMounted) {
                return storage;
            }
        }
        return null;
    }

    /**
     * Promotes new_main and demotes old_main when they differ, counting every setAsMainStorage
     * call that returns true as a change. When old_main is null or its demotion returned false,
     * every other storage is demoted instead. With the same storage twice it only promotes it;
     * with (x, null) it demotes x, or all storages if that returns false. Any change bumps the
     * counter of /tmp/mnt/D.
     */
    public boolean changeMainStorage(Storage old_main, Storage new_main) {
        if (old_main == null && new_main == null) {
            return false;
        }
        boolean res = false;
        if (new_main != null && new_main.setAsMainStorage(true)) {
            info("storage: %s become main storage", new_main.internalPath);
            res = true;
        }
        if (old_main != null && old_main != new_main) {
            if (old_main.setAsMainStorage(false)) {
                info("storage: %s lost main storage status", old_main.internalPath);
                res = true;
            } else {
                old_main = null;
            }
        }
        if (old_main == null) {
            Iterator<Storage> it = this.storages.iterator();
            while (it.hasNext()) {
                Storage storage = it.next();
                if (storage != new_main && storage.setAsMainStorage(false)) {
                    info("storage: %s lost main storage status (checkme)", storage.internalPath);
                    res = true;
                }
            }
        }
        if (res) {
            incUnmountCounter("/tmp/mnt/D");
        }
        return res;
    }

    /**
     * An existing /tmp/mnt/D link that points at a mounted known storage makes that storage main,
     * giving false if it already was. Otherwise the stale link is deleted (false if that fails), a
     * new link is made to selectMainStorageCandidate and that candidate is promoted; if the
     * symlink cannot be created the candidate is demoted instead.
     */
    public boolean updateMainMountPath() {
        String targetMainPath = null;
        // Symlink pointing at the current main storage
        FSFile main_file = new FSFile("/tmp/mnt/D");
        if (main_file.exists()) {
            try {
                targetMainPath = Os.readlink(main_file.getPath());
            } catch (ErrnoException e) {
                info("cannot read link: '%s', ignored", main_file.getPath());
            }
            info("stored main target path: '%s'", targetMainPath);
            if (targetMainPath != null) {
                Storage linkedStorage = findStorageByInternalPath(targetMainPath);
                if (linkedStorage != null && linkedStorage.isMounted) {
                    Storage main_storage = findMainStorage();
                    if (linkedStorage == main_storage) {
                        return false;
                    }
                    info("change main storage due to link path '%s'->'%s'", targetMainPath, main_storage != null ? main_storage.internalPath : "<null>");
                    changeMainStorage(main_storage, linkedStorage);
                    // Returns true whatever changeMainStorage reports.
                    return true;
                }
            }
            // A link to an unknown or unmounted storage is removed before a new target is chosen.
            if (!main_file.delete()) {
                info("cannot remove not mounted main mount target, ignored", new Object[0]);
                return false;
            }
        }
        Storage main_storage2 = selectMainStorageCandidate();
        if (main_storage2 != null) {
            try {
                Os.symlink(main_storage2.internalPath, main_file.getPath());
            } catch (ErrnoException e2) {
                info("cannot create main mount target, ignored: %s", e2);
                return changeMainStorage(main_storage2, null);
            }
        }
        return changeMainStorage(main_storage2, main_storage2);
    }

    /**
     * Works in three passes: remove MNT_PREFIX entries that are not links to a known storage whose
     * name equals the entry name; make sure each internally mounted storage's
     * internalPublicMountPath links to its internalPath, marking it mounted, or otherwise
     * unmounted and failed; then OR in every storage's completeStatus and the main-link update.
     */
    public boolean updatePublicMountPaths() {
        FSFile[] files = new FSFile(MNT_PREFIX).listFiles();
        boolean res = false;
        if (files != null) {
            for (FSFile f : files) {
                String linkedPath = null;
                try {
                    linkedPath = Os.readlink(f.getPath());
                } catch (ErrnoException e) {
                    info("Cannot read link %s, ignored", f.getName());
                }
                // delete runs only for an unreadable link, a link to an unknown path or an entry
                // name that differs from the storage's name.
                if ((linkedPath == null || findStorageByInternalPath(linkedPath) == null || !f.getName().equals(findStorageByInternalPath(linkedPath).name)) && !f.delete()) {
                    info("Cannot remove link %s", f.getName());
                }
            }
        }
        for (Storage st : this.storages) {
            boolean ok = false;
            if (st.isInternallyMounted()) {
                FSFile f2 = new FSFile(st.internalPublicMountPath);
                if (f2.exists()) {
                    String linkedPath2 = null;
                    try {
                        linkedPath2 = Os.readlink(f2.getPath());
                    } catch (ErrnoException e2) {
                    }
                    if (linkedPath2 == null) {
                        info("Error read link %s", f2.getName());
                    } else {
                        Storage linkedStorage = findStorageByInternalPath(linkedPath2);
                        if (linkedStorage == st) {
                            ok = true;
                        } else if (!f2.delete()) {
                            info("Error remove old link %s", f2.getName());
                        } else {
                            if (linkedStorage != null) {
                                linkedStorage.isMounted = false;
                                linkedStorage.mountFailed = true;
                                linkedStorage.mountPath = null;
                                linkedStorage.secondaryMountPath = null;
                            }
                            ok = true;
                        }
                    }
                } else {
                    try {
                        Os.symlink(st.internalPath, f2.getPath());
                        ok = true;
                    } catch (Throwable th) {
                        info("Error create link %s", f2.getName());
                    }
                }
                if (ok) {
                    st.isMounted = true;
                    st.mountFailed = false;
                    // The public path becomes mountPath only when neither mount path is already
                    // set.
                    if (st.mountPath == null && st.secondaryMountPath == null) {
                        st.mountPath = st.internalPublicMountPath;
                    }
                }
            }
            // Storages that are not internally mounted, or whose link could not be confirmed or
            // made, lose both mount paths.
            if (!ok) {
                st.isMounted = false;
                st.mountFailed = true;
                st.mountPath = null;
                st.secondaryMountPath = null;
            }
        }
        Iterator<Storage> it = this.storages.iterator();
        while (it.hasNext()) {
            res |= it.next().completeStatus();
        }
        return res | updateMainMountPath();
    }

    /**
     * Each line is split on single spaces and kept when it has at least the device and mount point
     * fields; a read error ends the scan and returns the lines read so far, and a file that cannot
     * be opened gives an empty list.
     */
    public static List<String[]> getProcMounts() {
        List<String[]> res = new LinkedList<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/mounts"));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                String[] parts = line.split(" ");
                if (parts != null && parts.length >= 2) {
                    res.add(parts);
                }
            }
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e2) {
                }
            }
        }
        return res;
    }

    /**
     * Writes an XML-style block: each storage's own store output, then one mount entry per tracked
     * path with its public path from Storage.getPublicPath and its count, in HashMap order, then
     * the hotplug flag as 1 or 0.
     */
    public void store(BufferedWriter writer) throws IOException {
        writer.write("<storage_list>");
        writer.newLine();
        writer.write("  <storages>");
        writer.newLine();
        Iterator<Storage> it = this.storages.iterator();
        while (it.hasNext()) {
            it.next().store(writer);
        }
        writer.write("  </storages>");
        writer.newLine();
        writer.write("  <mounts>");
        writer.newLine();
        for (Map.Entry<String, Integer> umap : this.unmountedPaths.entrySet()) {
            writer.write("    <mount>");
            writer.newLine();
            writer.write("      <target>" + Storage.getPublicPath(umap.getKey()) + "</target>");
            writer.newLine();
            writer.write("      <unmounts>" + umap.getValue() + "</unmounts>");
            writer.newLine();
            writer.write("    </mount>");
            writer.newLine();
        }
        writer.write("  </mounts>");
        writer.newLine();
        writer.write(String.format("  <hotplug_enabled>%d</hotplug_enabled>", Integer.valueOf(this.hotplugEnabled ? 1 : 0)));
        writer.newLine();
        writer.write("</storage_list>");
        writer.newLine();
    }

    /**
     * Only mounted storages are passed to Storage.storeToSmbConf.
     */
    public void storeToSmbConf(BufferedWriter writer) throws IOException {
        for (Storage storage : this.storages) {
            if (storage.isMounted) {
                storage.storeToSmbConf(writer);
            }
        }
    }
}
