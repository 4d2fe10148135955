package com.galdato.shell.dvb;

/**
 * Container for DVB-player state: has lock and antenna overcurrent bit.
 */
public class DvbPlayerState {
    /**
     * Sent to native code through DvbProviderAPI.firePlayerStateUpdated.
     */
    public boolean hasLock;
    public boolean antennaOvercurrent;

    public DvbPlayerState(boolean hasLock, boolean antennaOvercurrent) {
        this.hasLock = hasLock;
        this.antennaOvercurrent = antennaOvercurrent;
    }
}
