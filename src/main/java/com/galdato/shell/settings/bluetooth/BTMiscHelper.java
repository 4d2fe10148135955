/*
 * Keeps a read-properties-once marker in two files under /config. isReadPropsOnce is true while
 * the flag file exists or no result file exists; updateReadPropsOnceFlag writes the result file
 * and deletes the flag, after which it turns false.
 */
package com.galdato.shell.settings.bluetooth;

import com.galdato.shell.FS;
import com.galdato.shell.FSFile;

public class BTMiscHelper {
	private static final String RCU_READ_PROPS_ONCE_PATH = "/config/bt_rcu_read_props_once.flag";
	private static final String RCU_READ_PROPS_ONCE_RESULT_PATH = "/config/bt_rcu_read_props_once_result.txt";
	
	public static boolean isReadPropsOnce() {
		FSFile flagFile = new FSFile(RCU_READ_PROPS_ONCE_PATH);
		FSFile resultFile = new FSFile(RCU_READ_PROPS_ONCE_RESULT_PATH);
		return (flagFile.exists() || !resultFile.exists());
	}
	
	public static void updateReadPropsOnceFlag(String protoVersion, String name, String propsVersion) {
		// A null name passes; any other name that differs from this one returns without touching
		// either file.
		if (name != null && !name.equals("Dune Kartina RC"))
			return;
		
		FS.writeTextFileUsingTmp(RCU_READ_PROPS_ONCE_RESULT_PATH, protoVersion + " " + propsVersion + "\n", false);
		
		FSFile file = new FSFile(RCU_READ_PROPS_ONCE_PATH);
		if (file.exists())
			file.delete();
	}
}
