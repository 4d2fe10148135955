/*
 * Lets a component report which of the two scaling modes it accepts and switch between them.
 */
package com.galdato.shell.internalplayer;

public interface VideoScaler {

    int SCALING_MODE_NORMAL = 0;
    int SCALING_MODE_FULL_STRETCH = 1;

    boolean scalingModeSupported(int scalingMode);

    void setScalingMode(int scalingMode);

    int getScalingMode();
}
