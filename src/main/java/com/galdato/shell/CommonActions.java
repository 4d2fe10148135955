/*
 * Holds the USB permission action name, built from the package name that RoConfig returns.
 */
package com.galdato.shell;

public interface CommonActions {
    String ACTION_USB_PERMISSION = RoConfig.getPackageName() + ".USB_PERMISSION";
}
