/*
 * Runs one Bluetooth LE scan at a time on an AsyncTask and reports the first device whose class
 * passes isDeviceSupported to a one-shot ResultListener. startScan stores the listener and
 * launches a ScanTask. The task gets the LE scanner on the UI thread, starts a low-latency scan in
 * the background and polls every 100 ms until the callback finds a device, the scan fails or
 * doCancel is called. onPostExecute stops the scan, reports the result unless the task was
 * canceled, and clears scanTask so a new scan can start.
 */
package com.galdato.shell.settings.bluetooth;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BTLeScanner {
	private static final String TAG = "BTLeScanner";
	
	public interface ResultListener {
		public void leScanFinished(BluetoothDevice device);
	}
	
	private Context context;
	private ResultListener resultListener = null;
	private ScanTask scanTask = null;
	
	public BTLeScanner(Context context) {
		this.context = context;
	}
	
	/**
	 * Delivers at most one result per listener: the listener is cleared after the call, so later
	 * calls do nothing until startScan sets a new one.
	 */
	private void fireResultFinished(BluetoothDevice device) {
		if (resultListener != null) {
			resultListener.leScanFinished(device);
			resultListener = null;
		}
	}
	
	
	// supported: peripheral device with "remote control" minor class
	public static boolean isDeviceSupported(BluetoothDevice device) {
		// Only the low 13 bits of the device class are compared with the constant, so other class
		// bits do not affect the match.
		return (device.getBluetoothClass().getDeviceClass() & 0x1fff) == 1292;
	}
	
	public boolean isScanActive() {
		// Stays true after stopScan until the task reaches onPostExecute and clears scanTask.
		return scanTask != null;
	}
	
	public boolean startScan(ResultListener listener) {
		// Returns false without replacing the current listener while a task is still alive.
		if (scanTask != null) {
			Log.w(TAG, "scan already in progress");
			return false;
		}
		
		Log.i(TAG, "starting LE scan");
		
		this.resultListener = listener;
		
		scanTask = new ScanTask(context);
        scanTask.execute();
        
        return true;
	}
	
	public void stopScan() {
		if (scanTask == null) return;
		Log.i(TAG, "stopping LE scan");
		// Sets the cancel flag, which ends the background polling loop, and stops the system scan;
		// the task still completes and clears scanTask in onPostExecute.
		scanTask.doCancel();
		fireResultFinished(null);
	}
	
	
	public class ScanTask extends AsyncTask<Void, Void, Void> {
		private Context context;
		private BluetoothLeScanner scanner = null;
		/**
		 * Written on the scan callback thread and read by the polling loop, hence volatile.
		 */
		private volatile BluetoothDevice foundDevice = null;
		private volatile boolean scanFailed = false, canceled = false;
		
		public ScanTask(Context context) {
			this.context = context;
		}
		
		/**
		 * Synchronized because the callback, doCancel and onPostExecute all call it; nulling
		 * scanner, even when stopping throws, makes repeated calls no-ops.
		 */
		private synchronized void doStopScan() {
			try {
				if (scanner != null) {
					Log.i(TAG, "stopping scan");
					scanner.stopScan(scanCallback);
					scanner = null;
				}
			} catch (Exception e) {
				Log.e(TAG, "failed to stop scan: " + e.getMessage());
				scanner = null;
			}
		}
		
		public void doCancel() {
			canceled = true;
			doStopScan();
		}
		
		private ScanCallback scanCallback = new ScanCallback () {
	        @Override
	        public void onScanResult(int callbackType, ScanResult result) {
	            BluetoothDevice device = result.getDevice();
	            // Devices without a name are skipped before any class check.
	            if (device == null || device.getName() == null) return;
	            
	            // ignore if fail occured, or device already found
	            if (scanFailed || foundDevice != null) {
	            	Log.w(TAG, "cb: ignoring device: " + device);
	            	return;
	            }
	            
	            BluetoothClass devClass = device.getBluetoothClass();
	            
	            String desc = "";
	            if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE)
	            	desc += "LE ";
	            desc += devClass.toString();
	            
	            Log.i(TAG, "cb: device " + device.getName() + ", addr " + device.getAddress() + ", class " + desc);
	            
	            // check that device supported
	            if (isDeviceSupported(device)) {
	            	Log.i(TAG, "cb: device is supported");
	            	// Setting foundDevice ends the polling loop and makes later callbacks ignore
	            	// further devices.
	            	foundDevice = device;
	            	// stop scan
	            	doStopScan();
	            }
	        }
	        
	        @Override
	        public void onScanFailed(int errorCode) {
	            super.onScanFailed(errorCode);
	            scanFailed = true;
	            Log.i(TAG, "cb: scan failed; code: " + errorCode);
	        }
	    };
	    
		@Override
	    public void onPreExecute() {
			super.onPreExecute();
			BluetoothManager manager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
			// Runs on the UI thread before doInBackground; a null scanner here makes the
			// background step log a failure and return.
			scanner = manager.getAdapter().getBluetoothLeScanner();
	    }
		
		@Override
		public Void doInBackground(Void... voids) {
			if (scanFailed) {
				Log.i(TAG, "bg: scanFailed on the start");
				return null;
			}
			
			foundDevice = null;
			
			if (scanner == null) {
				Log.i(TAG, "bg: failed to get le scanner");
				return null;
			}
			Log.i(TAG, "bg: starting scan");
			try {
				// An empty filter list passes every advertiser to the callback, so device
				// selection is left to isDeviceSupported.
				List<ScanFilter> filters = new ArrayList<ScanFilter>();
				ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
				scanner.startScan(filters, settings, scanCallback);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "bg: failed to start scan: " + e.getMessage());
				return null;
			}
			
			// There is no time limit: the loop ends only on a found device, a scan failure or a
			// cancel.
			while (foundDevice == null && !scanFailed && !canceled) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {}
			}
			
			Log.i(TAG, canceled ? "bg: scan canceled" : ((foundDevice == null) ? "bg: no suitable devices found" : "bg: device found"));
			
			return null;
		}
		
		@Override
	    public void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        doStopScan();
	        
	        // A canceled task reports nothing here, since stopScan already sent null to the
	        // listener.
	        if (!canceled)
	        	fireResultFinished(foundDevice);
	        
	        resultListener = null;
	        scanTask = null;
	        scanner = null;
	    }
	}
}
