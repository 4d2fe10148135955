/*
 * Declares queries and an on/off switch for the CVBS output.
 */
package com.galdato.platform;

public interface DisplayCvbsManager {
    boolean isConfigurable();

    boolean isCvbsOn();
    boolean setCvbs(boolean on);
}
