/*
 * Holds one storage's timestamp, name and mount path, and the constructor stores an empty mount
 * path as null, the form that marks it unmounted.
 */
package com.galdato.shell.bg;

public class HostStorage {
    public static final String TAG = "galdato.bg.HostStorage";
    public long time;
    public String name, mountPath;

    public HostStorage(long time, String name, String mountPath) {
        this.time = time;
        this.name = name;
        this.mountPath = mountPath;
        if ( this.mountPath != null && "".equals(this.mountPath) ) {
            this.mountPath=null;
        }
    }
}
