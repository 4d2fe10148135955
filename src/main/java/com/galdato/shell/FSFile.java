package com.galdato.shell;

import java.io.File;
import java.io.IOException;

/**
 * A file named by its box path ("/config/settings.properties"). The box trees that this app keeps
 * in its own folder are looked up under FS.getPrefix(); other paths are used as they are.
 */
public class FSFile {

    private final String origPath;
    private final File file;

    public FSFile(String path) {
        origPath = path;
        file = new File(FS.makePath(path));
    }

    public FSFile(FSFile parent, String name) {
        this(parent.origPath + (parent.origPath.endsWith("/") ? "" : "/") + name);
    }

    public File getFile() { return file; }

    public String getOrigPath() { return origPath; }

    public String getPath() { return file.getPath(); }

    public String getAbsolutePath() { return file.getAbsolutePath(); }

    public String getName() { return file.getName(); }

    public FSFile getTmpFile() { return new FSFile(origPath + ".tmp"); }

    /** The folder holding this path, as a box path; null for a name without a folder. */
    public FSFile getParentFile() {
        int slash = origPath.lastIndexOf('/');
        return slash < 0 ? null : new FSFile(slash == 0 ? "/" : origPath.substring(0, slash));
    }

    public boolean exists() { return file.exists(); }

    public boolean canRead() { return file.canRead(); }

    public boolean isDirectory() { return file.isDirectory(); }

    public boolean isFile() { return file.isFile(); }

    public long length() { return file.length(); }

    public long lastModified() { return file.lastModified(); }

    public boolean delete() { return file.delete(); }

    public boolean mkdirs() { return file.mkdirs(); }

    public boolean createNewFile() throws IOException { return file.createNewFile(); }

    public boolean renameTo(FSFile dest) { return file.renameTo(dest.file); }

    public boolean setReadable(boolean readable, boolean ownerOnly) { return file.setReadable(readable, ownerOnly); }

    public boolean setWritable(boolean writable, boolean ownerOnly) { return file.setWritable(writable, ownerOnly); }

    public boolean setExecutable(boolean executable, boolean ownerOnly) { return file.setExecutable(executable, ownerOnly); }

    public FSFile[] listFiles() {
        String[] names = file.list();
        if (names == null)
            return null;
        FSFile[] files = new FSFile[names.length];
        for (int i = 0; i < names.length; i++)
            files[i] = new FSFile(this, names[i]);
        return files;
    }

    @Override
    public String toString() { return file.getPath(); }
}
