/*
 * Declares the setters that receive changes to auto resolution, auto frame rate, its fps policy
 * and the output colour depth policy.
 */
package com.galdato.platform;

public interface PlaybackSettingsChangeListener {
    void setAutoResolution(boolean value);
    void setAutoFramerate(int value);
    void setAutoFramerateFpsPolicy(int value);
    void setOutputColorDepthPolicy(int value);
}
