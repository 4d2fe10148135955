/*
 * Picks the display back end by probing, in order, a test config file, the TM1628 sysfs node, an
 * FD650 sysfs node, then a USB service built by reflection. The first match wins; if the
 * reflective constructor throws, the exception is dropped and null is returned.
 */
package com.galdato.shell.bg;

import androidx.core.app.OutlinedHelpers;

import com.galdato.shell.bg.apk.UsbVFDService;

import java.io.File;

public class VfdServiceFactory {
    public static BaseService create(ApkInstallerService apkInstaller) {
		if (OutlinedHelpers.fileExists(VfdTestService.CONFIG_PATH))
			return new VfdTestService(apkInstaller);

		if (new File(VfdTm1628Service.SYSFS_CONTROL_PATH).exists())
			return new VfdTm1628Service(apkInstaller);

		if (new File("/sys/devices/platform/fd650_dev/leds/fd650_dev/write").exists())
			return new VfdFd650Service(apkInstaller);

		try {
			String deviceName = UsbVFDService.USBFIP_DEVICE_NAME;
			return UsbVFDService.class.getConstructor(ApkInstallerService.class).newInstance(apkInstaller);
		}
		catch(Exception e) {
		}

        return null;
    }
}
