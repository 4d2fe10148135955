package com.galdato.shell.dvb;

/**
 * Container for a piece of data from EPG.
 */
public class EpgProgram {
    /**
     * Seconds, the same unit as the getEpgForChannel time bounds.
     */
    public long startTimeSec;
    public long endTimeSec;
    public String name;
    public String description;
}
