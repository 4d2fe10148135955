package com.galdato.adb;

/**
 * Result of a shell command run over ADB.
 */
public class AdbShellResponse {
    public int exitCode;
    public String out;
    public String err;

    public AdbShellResponse(int exitCode, String out, String err) {
        this.exitCode = exitCode;
        this.out = out;
        this.err = err;
    }
}
