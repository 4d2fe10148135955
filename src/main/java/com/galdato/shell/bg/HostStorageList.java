/*
 * Keeps the known storages in memory and mirrors them to a tab-separated text file, one record per
 * line. The constructor first makes sure the directory exists and then loads the file. If there is
 * no file, it writes an empty one. update() merges a fresh list into the loaded one by storage
 * name. Changed mount paths, new names and storages that are no longer reported are applied to the
 * existing objects. The list is re-sorted and saved only when something actually changed.
 */
package com.galdato.shell.bg;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import androidx.core.app.OutlinedHelpers;

import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.ParseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class HostStorageList {
    public static final String TAG = "galdato.bg.HostStorageList";
    public static final String DIR_PATH = "/flashdata/sync";
    /**
     * Each line has the form time, tab, name, tab, mount path. An unmounted storage has an empty
     * third field.
     */
    public static final String PATH = "/flashdata/sync/storages.txt";
    /**
     * This is the live list that update() mutates in place. Its order is by name after any change,
     * and it is the order in which records are saved.
     */
    public List<HostStorage> storages;

    private List<HostStorage> loadHostStorages(String path) {
        List<HostStorage> storages = new ArrayList<>();
        // A missing file is created at once by saving the empty list, so later loads find a file.
        if ( !OutlinedHelpers.fileExists(path) ) {
            saveHostStorages(path, storages);
            return storages;
        }
        String text = FS.readTextFile(path,"");
        StringTokenizer tokenizer = new StringTokenizer(text, "\n");
        while ( tokenizer.hasMoreTokens() ) {
            String line = tokenizer.nextToken();
            // The limit of -1 keeps trailing empty fields. So "5\tusb\t" gives three parts with an
            // empty mount path instead of two parts, which would have been skipped.
            String[] parts = line.split("\t", -1);
            if ( parts.length != 3 ) {
                continue;
            }
            int time = ParseUtils.parseInt(parts[0],0);
            String name = parts[1];
            String mountPath = parts[2];
            if ( mountPath.isEmpty() ) {
                mountPath = null;
            }
            // A line whose time is zero or below is dropped, even if its other fields are valid.
            if ( time <= 0 ) {
                continue;
            }
            storages.add(new HostStorage(time, name, mountPath));
        }
        info("(sync) init: %d storages loaded", storages.size());
        return storages;
    }

    public HostStorageList() {
        // The directory is prepared before loading, because loading may save a new file into it.
        ensureBaseDir();
        storages = loadHostStorages(PATH);
    }

    /**
     * Only the last path component is created, since mkdir does not create parents. A failure is
     * just logged, and any later write to the file is left to report its own error.
     */
    private void ensureBaseDir() {
        FSFile dir = new FSFile(DIR_PATH);
        if ( dir.isDirectory() ) {
            return;
        }
        String path = dir.getFile().getAbsolutePath();
        try {
            // The mode requests read, write and execute for owner, group and others. The process
            // umask can still narrow it.
            Os.mkdir(path, OsConstants.S_IRWXU|OsConstants.S_IRWXG|OsConstants.S_IRWXO);
        } catch (ErrnoException e) {
            info("Error: mkdir(%s) failed: %s", path, e);
        }
    }

    private static void info(String fmt, Object ... args) {
        Log.i(TAG,String.format(fmt,args));
    }

    private void saveHostStorages(String path, List<HostStorage> storages) {
        // This counts records, not columns, and it is used only in the log line.
        int columns = 0;
        StringBuilder text = new StringBuilder();
        for (HostStorage storage : storages) {
            columns++;
            text.append(String.format("%d\t%s\t%s\n",
                    storage.time,
                    storage.name,
                    (storage.mountPath == null ? "" : storage.mountPath)));
        }
        int wr = FS.writeTextFileUsingTmpIfChanged(path, text.toString(), true);
        // Only a result of 1 is logged. Other results from the write call are ignored here.
        if ( wr == 1 ) {
            info("(sync) updated: %d storages, %d bytes", columns, text.length());
        }
    }

    /**
     * The incoming list is matched against the stored one by name. When a name appears twice in
     * the stored list, the map keeps the later object.
     */
    public void update(List<HostStorage> storages) {
        Map<String,HostStorage> oldStorages = new HashMap<>();
        for (HostStorage s : this.storages) {
            oldStorages.put(s.name,s);
        }
        boolean changed = false;
        for (HostStorage storage : storages) {
            HostStorage oldStorage = oldStorages.get(storage.name);
            if ( oldStorage == null ) {
                // Appearance of a new storage:
                info("(sync) storage '%s' is new, mounted at '%s'", storage.name, storage.mountPath);
                this.storages.add(storage);
                changed = true;
                continue;
            }
            // The comparison treats null and a path as different values and compares two paths by
            // content. The time is refreshed only when the mount path differs, so a repeated
            // report with the same path leaves the stored time alone.
            if ( oldStorage.mountPath == null ? storage.mountPath != null : !oldStorage.mountPath.equals(storage.mountPath) ) {
                // Old storage is now mounted:
                info("(sync) storage '%s' now mounted at '%s'", storage.name, storage.mountPath);
                oldStorage.time = storage.time;
                oldStorage.mountPath = storage.mountPath;
                changed = true;
            }
            // Removing each matched name leaves in the map only the stored storages missing from
            // the incoming list, and the loop below handles exactly those.
            oldStorages.remove(storage.name);
        }
        for (String name : oldStorages.keySet()) {
            HostStorage storage = oldStorages.get(name);
            // If storage has the MountPath==null then it is already unmounted:
            if ( storage.mountPath == null ) {
                continue;
            }
            // Mark the storage as unmounted:
            info("(sync) storage '%s' now unmounted", name);
            changed = true;
            storage.mountPath = null;
        }
        // Sorting with String.compareTo is case-sensitive. For example "Zip" sorts before "usb".
        if ( changed ) {
            // Sort list by name of storages.
            Collections.sort(this.storages, new Comparator<HostStorage>() {
                @Override
                public int compare(HostStorage a, HostStorage b) {
                    return a.name.compareTo(b.name);
                }
            });
            saveHostStorages(PATH,this.storages);
        }
    }
}
