/*
 * Abstract base for one permission of a package: subclasses supply a grant-command pattern and may
 * override isActual and isGranted, which default to not applicable and granted. Static helpers
 * check an array of helpers and build one combined shell command covering the applicable ones.
 */
package com.galdato.shell.apk;

abstract public class PermissionHelper {
	private final String packageName;

	public PermissionHelper(String packageName) {
		this.packageName = packageName;
	}

	static public boolean arePermissionsGranted(PermissionHelper[] permissionHelperList) {
		for (PermissionHelper permissionHelper : permissionHelperList) {
			// Helpers that are not actual are skipped; an empty array counts as granted.
			if (permissionHelper.isActual() && !permissionHelper.isGranted()) {
				return false;
			}
		}

		return true;
	}

	static public String getPermissionsGrantCmd(PermissionHelper[] permissionHelperList) {
		StringBuilder grantCmdBuilder = new StringBuilder();

		for (PermissionHelper permissionHelper : permissionHelperList) {
			if (permissionHelper.isActual()) {
				String grantCmd = permissionHelper.getGrantCmd();
				if (!grantCmd.isEmpty()) {
					grantCmdBuilder.append(grantCmd).append(";");
				}
			}
		}

		// The suffix is added once, only if a command was added: two commands a and b give
		// "a;b;appops write-settings", none gives "".
		if (grantCmdBuilder.length() > 0)
			grantCmdBuilder.append("appops write-settings");

		return grantCmdBuilder.toString();
	}

	// Can´t be static
	public String getGrantCmd() {
		String grantCmdPattern = getGrantCmdPattern();
		// Every occurrence of the placeholder becomes this helper's package name.
		return grantCmdPattern.replaceAll("@@PACKAGE_NAME@@", packageName);
	}
	
	abstract public String getGrantCmdPattern();

	public boolean isGranted() {
		return true;
	}
	
	public boolean isActual() {
		return false;
	}
}
