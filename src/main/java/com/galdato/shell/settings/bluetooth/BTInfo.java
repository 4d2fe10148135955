/*
 * Holds a snapshot of Bluetooth pairing state: an auto-pairing flag, one of the STATUS_ codes, the
 * device being processed, the input device list and a fatal-error flag. The two filter methods
 * replace inputDevices with a new, shorter array and return its length. getCopy builds a separate
 * BTInfo whose devices are copied with BTDevice.getCopy.
 */
package com.galdato.shell.settings.bluetooth;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BTInfo {
	public static final int STATUS_STOPPED    = 0;
	public static final int STATUS_WAITING    = 1;
	public static final int STATUS_STARTING   = 2;
	public static final int STATUS_SCANNING   = 3;
	public static final int STATUS_PAIRING    = 4;
	public static final int STATUS_CONNECTING = 5;
	
	public boolean autoPairingActive;
	public int status;
	public BTDevice processingDevice;
	public boolean hasConnectedInputDevices;
	public BTDevice[] inputDevices;
	public boolean fatalError;
	
	public BTInfo(
			boolean autoPairingActive, int status,
			BTDevice processingDevice, boolean hasConnectedInputDevices,
			BTDevice[] inputDevices, boolean fatalError
		) {
		this.autoPairingActive = autoPairingActive;
		this.status = status;
		this.processingDevice = processingDevice;
		this.hasConnectedInputDevices = hasConnectedInputDevices;
		this.inputDevices = inputDevices;
		this.fatalError = fatalError;
	}
	
	/**
	 * Keeps only devices whose address is in macs, in their original order. For example, three
	 * devices with two of their addresses in the set leaves an array of two and returns 2, and an
	 * empty set empties the list.
	 */
	public int filterDevices(Set<String> macs) {
		List<BTDevice> list = new ArrayList<BTDevice>();
		for (BTDevice device : inputDevices)
			if (macs.contains(device.address))
				list.add(device);
		inputDevices = list.toArray(new BTDevice[list.size()]);
		return inputDevices.length;
	}
	
	public BTInfo getCopy() {
		List<BTDevice> list = new ArrayList<BTDevice>();
		for (BTDevice dev : inputDevices) list.add(dev.getCopy());
		// processingDevice may be null, so it is copied only when present; the flags and status
		// are primitives and are passed as they are.
		return new BTInfo(autoPairingActive, status, (processingDevice == null) ? null : processingDevice.getCopy(), hasConnectedInputDevices, list.toArray(new BTDevice[list.size()]), fatalError);
	}
	
	/**
	 * Drops every device whose address equals mac, compared with mac.equals so mac must be
	 * non-null, and returns the remaining count.
	 */
	public int removeInputDevice(String mac) {
		List<BTDevice> list = new ArrayList<BTDevice>();
		for (BTDevice dev : inputDevices)
			if (!mac.equals(dev.address))
				list.add(dev);
		inputDevices = list.toArray(new BTDevice[list.size()]);
		return inputDevices.length;
	}
}
