/*
 * Drives one bonded BLE peripheral, chosen by both name and address, over a single GATT
 * characteristic that carries 20-byte command packets in both directions. startup() registers a
 * receiver for link and bond broadcasts and calls connectGatt(). The GATT callback then discovers
 * services, GattInit() enables notifications by writing the configuration descriptor, and that
 * descriptor write starts the mode-specific handshake. Each public SendBleCommand_ method posts a
 * message to mSmartSetProtocolHandler, which packs the arguments and writes them through
 * SendCommand(), and also queues a 3-second timeout that onCharacteristicWrite() cancels once a
 * write of that command byte is confirmed. Incoming notifications are decoded according to the
 * current SmartSet mode and passed to the listener, which must be set before startup().
 */
package com.galdato.shell.settings.bluetooth.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galdato.shell.settings.bluetooth.util.SmartSetLog;

import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

public class SmartSetProtocol {

	/**
	 * Primary service looked up by GattInit(); the command characteristic below is fetched from
	 * it.
	 */
	private static final UUID GATT_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	/**
	 * Single characteristic used both for outgoing command writes and for incoming notifications;
	 * onCharacteristicChanged ignores any other UUID.
	 */
	private static final UUID GATT_CHARACTERISTIC_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	/**
	 * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
	 * to it tells the peripheral to start sending notifications.
	 */
	private static final UUID GATT_NOTIFICATION_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Every outgoing packet is exactly this many bytes, the default BLE write payload (23-byte ATT
	 * MTU minus 3 header bytes). Byte 0 is the command, and up to 19 payload bytes follow,
	 * zero-padded.
	 */
	private static final int PACKET_PAYLOAD = 20;
	
	/**
	 * Milliseconds a queued command may wait for its onCharacteristicWrite confirmation before the
	 * listener gets onSendCommandTimeout.
	 */
	private static final int DELAY_TIME_SENDCOMMAND = 3000;

	/*** 0 : none, 1 : auto scan, 2 : manual setting, 3 : auto setting */
    private int mSmartSetMode = 0;
	
	
    /**
     * Target identity. The bonded-device search and the callbacks require both the name and the
     * address to match, so a renamed device is not picked up.
     */
    private String mBluetoothDeviceName = null;
	private String mBluetoothDeviceAddr = null;
	
	private BluetoothDevice mDevice = null;
	/**
	 * Non-null from connectGatt() until disconnectGatt() or the disconnect handling closes it;
	 * connectGatt() opens a new connection only while this is null.
	 */
	private BluetoothGatt mDeviceGatt = null;
	/**
	 * Null until GattInit() finds it; SendCommand() silently drops commands while either this or
	 * mDeviceGatt is null.
	 */
	private BluetoothGattCharacteristic mDeviceGattCharacteristic = null;
	
	private Context mBLEContext = null;
	/**
	 * Keeps registerReceiver and unregisterReceiver paired, so repeated startup() or
	 * disconnectGatt() calls neither register twice nor unregister a receiver that is not
	 * registered.
	 */
	private boolean receiverRegistered = false;

	/**
	 * Last link or bond event for the target device, written only by bleBroadcastReceiver: 1 ACL
	 * connected, 2 ACL disconnected, 3 bonded, 4 bonding, 5 not bonded; it stays 0 before any
	 * event.
	 */
	private int mBleConStatus = 0;
	private int mVendorID = 0;
	private int mTVBrandIndex = 0;
	
	/**
	 * Set true as soon as connectGatt() issues a connection request, not when the link is actually
	 * up. Cleared by disconnectGatt() or by the main-thread disconnect handling.
	 */
	private boolean mIsBLEGattConnected = false;	
	/**
	 * Read and cleared by the CMD_SET_STOP_REQUEST case of mSmartSetProtocolHandler. While true,
	 * the next stop request goes out with 1 as its second byte, whatever the caller passed.
	 */
	public boolean mIsGetStopRequest = false;
	
	private SmartSetProtocolListener mSmartSetProtocolListener = null;
	
	BluetoothAdapter mBluetoothAdapter = null;

	/**
	 * Command byte of the last packet handed to SendCommand(); reset to 0 when
	 * onCharacteristicWrite() sees that same byte written.
	 */
	private byte mSendCommand = 0;
	/**
	 * Read only through getAllwaysConnect(). While true, a GATT disconnect closes the handle on
	 * the main thread so that a later connectGatt() can reopen it.
	 */
	private boolean mAlwaysConnect = true;

    /**************************************************************************************************
     * Broadcast Receive method
     ************************************************************************************************/
	BroadcastReceiver bleBroadcastReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	
		   	// Once startup() registers it, this receives ACL connect/disconnect and bond-state
		   	// broadcasts for any device; only events for the target name and address change
		   	// mBleConStatus.
		   	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	    	SmartSetLog.i("bleBroadcastReceiver device = [" + device.getName() + "," + device.getAddress() + "]");
	    	
	    	// The null check on the name keeps an unnamed device from throwing on equals();
	    	// devices that do not match are only logged.
	    	if (device.getName() != null && device.getName().equals(mBluetoothDeviceName) && device.getAddress().equals(mBluetoothDeviceAddr) == true)
	    	{
		    	if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED))
		    	{
		    		SmartSetLog.i("bleBroadcastReceiver # BluetoothDevice.ACTION_ACL_CONNECTED. mIsBLEGattConnected = " + mIsBLEGattConnected);
		    		mBleConStatus = 1;
		    	}
		        else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED))
		        {
		        	SmartSetLog.i("bleBroadcastReceiver # BluetoothDevice.ACTION_ACL_DISCONNECTED. mIsBLEGattConnected = " + mIsBLEGattConnected);
		        	mBleConStatus = 2;
		        }
		        else if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
		        {
		        	// The same device is read again from the intent. Its current bond state picks
		        	// code 3, 4 or 5, and any other state leaves the status unchanged.
		        	BluetoothDevice bond_device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		        	if(bond_device.getBondState() == BluetoothDevice.BOND_BONDED)
		        	{
		        		SmartSetLog.i("bleBroadcastReceiver # BluetoothDevice.BOND_BONDED. mIsBLEGattConnected = " + mIsBLEGattConnected);
		        		mBleConStatus = 3;
		        	}
		        	else if( bond_device.getBondState() == BluetoothDevice.BOND_BONDING)
		        	{
		        		SmartSetLog.i("bleBroadcastReceiver # BluetoothDevice.BOND_BONDING. mIsBLEGattConnected = " + mIsBLEGattConnected);
		        		mBleConStatus = 4;
		        	}
		        	else if( bond_device.getBondState() == BluetoothDevice.BOND_NONE)
		        	{
		        		SmartSetLog.i("bleBroadcastReceiver # BluetoothDevice.BOND_NONE. mIsBLEGattConnected = " + mIsBLEGattConnected);
		        		mBleConStatus = 5;
		        	}
		        }
	    	}
	    }
	};
	
    
    /**************************************************************************************************
     * Gatt Protocol callback
     ************************************************************************************************/
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback(){
    	@Override
    	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    		super.onCharacteristicChanged(gatt, characteristic);
    		
    		BluetoothDevice device = gatt.getDevice();
    		// Incoming notification path. The raw bytes are logged in hex, then decoded only when
    		// they come from the target device on the command characteristic and hold at least one
    		// byte.
    		byte[] value = characteristic.getValue();
    		StringBuilder stringBuilder = new StringBuilder();
    		stringBuilder.append("changed value : [ ");
	    	for (byte byteChar : value) {
	    		stringBuilder.append(String.format("0x%x, ", byteChar));
	    	}
	    	stringBuilder.append(" ] ");
			SmartSetLog.i("onCharacteristicChanged # [ " + mBluetoothDeviceName + "," + mBluetoothDeviceAddr + "] [" + gatt + "] " + stringBuilder);
			
			if (device.getName().equals(mBluetoothDeviceName) && device.getAddress().equals(mBluetoothDeviceAddr) == true
					&& GATT_CHARACTERISTIC_UUID.equals(characteristic.getUuid()) && value.length > 0 )
			{
	    		// Example: a first byte of (byte) 0xA0, which Java holds as -96, becomes cmd 160
	    		// after the mask.
	    		int cmd = value[0] & 0xff;
	    		// STB power status (0xA0), compared unsigned
	    		if ( cmd == 0xa0 )
	    		{
	    			// Power status needs the command, status and HDMI port bytes; a shorter packet
	    			// is dropped without a callback.
	    			if ( value.length > 2 )
	    			{
	    				byte power_status = (byte) value[1];
	    				byte hdmi_port = (byte) value[2];
	    				mSmartSetProtocolListener.onPowerStatusChanged(power_status, hdmi_port);
	    			}
	    		}
	    		else if ( mSmartSetMode == SmartSetBleDefine.MODE_AUTOSCAN )
	    		{
	    			// Hands over bytes 1 to 19 as a 19-byte array. If the notification is shorter
	    			// than 20 bytes, copyOfRange pads the tail with zeros, and bytes past index 19
	    			// are cut off. A 5-byte packet [c, a, b, d, e] yields [a, b, d, e, 0, ..., 0].
	    			byte[] val = Arrays.copyOfRange(value, 1, PACKET_PAYLOAD);
	    			mSmartSetProtocolListener.onAutoscanProtocolChanged(cmd, val);
	    		}
	    		else if ( mSmartSetMode == SmartSetBleDefine.MODE_AUTOSET )
	    		{
	    			// Autoset reports only the command byte; any payload is discarded.
	    			mSmartSetProtocolListener.onAutosetProtocolChanged(cmd, null);
	    		}
	    		else if ( mSmartSetMode == SmartSetBleDefine.MODE_MANUALSET )
	    		{
	    			// Manual-set replies are decoded by command number, and each branch requires
	    			// enough bytes for its payload. Command 17 is reported only when its second
	    			// byte is 2; otherwise it produces no callback.
	    			if ( cmd == 17 )
	    			{
	    				if ( value.length > 1 && value[1] == 2 )
	    				{
	    					mSmartSetProtocolListener.onManualsetProtocolChanged(cmd, null);
	    				}
	    			}
	    			else if ( cmd == 18 && value.length > 1 )
	    			{
	    				// Command 18 carries one status byte, passed on as a one-element array.
	    				byte[] val = new byte[1];
	    				val[0] = value[1];
	    				mSmartSetProtocolListener.onManualsetProtocolChanged(cmd, val);
	    			}
	    			else if ( cmd == 33 && value.length > 2 )
	    			{
	    				// Commands 33 and 34 carry two payload bytes; a packet [33, 0x05, 0x02,
	    				// ...] is reported as {0x05, 0x02}.
	    				byte[] val = new byte[2];
    					val[0] = value[1];
    					val[1] = value[2];
    					mSmartSetProtocolListener.onManualsetProtocolChanged(cmd, val);
	    			}
	    			else if ( cmd == 34 && value.length > 2 )
	    			{
	    				byte[] val = new byte[2];
    					val[0] = value[1];
    					val[1] = value[2];
	    				mSmartSetProtocolListener.onManualsetProtocolChanged(cmd, val);
	    			}
	    			else if ( cmd == 37 
	    					|| cmd == 16 
	    					|| cmd == 17 )
	    			{
	    				mSmartSetProtocolListener.onManualsetProtocolChanged(cmd, null);
	    			}
	    			else if ( cmd == 38 && value.length > 2 )
	    			{
	    				// In manual mode, command 38 is reported like the 0xA0 power status,
	    				// through onPowerStatusChanged.
	    				byte power_status = (byte) value[1];
		    			byte hdmi_port = (byte) value[2];
	    				mSmartSetProtocolListener.onPowerStatusChanged(power_status, hdmi_port);
	    			}
	    		}
	    		else
	    		{
	    			// Any other mode, including 0 after SmartSetMode_Error(), is only logged.
	    			SmartSetLog.i("SmartSet mode is available.");
	    		}
			}
			
			// After any decoded callback, every notification is also forwarded raw to the
			// listener, whether it matched and was decoded or not.
			mSmartSetProtocolListener.onCharacteristicChanged(gatt, characteristic);
    	}

    	@Override
    	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    		super.onCharacteristicRead(gatt, characteristic, status);
    		
    		// Reads are only logged, and no shown method here issues a characteristic read.
    		byte[] readerValue = characteristic.getValue();
    		StringBuilder stringBuilder = new StringBuilder();
    		stringBuilder.append("readed value : [");
    		for (byte byteChar : readerValue) {
	    		stringBuilder.append(String.format("0x%x, ", byteChar));
	    	}
	    	stringBuilder.append(" ] ");
			SmartSetLog.i("onCharacteristicRead [" + mBluetoothDeviceName + "," + mBluetoothDeviceAddr + "] [" + gatt + "] " + stringBuilder);
    	}

    	@Override
    	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    		super.onCharacteristicWrite(gatt, characteristic, status);
    		
    		BluetoothDevice device = gatt.getDevice();
    		byte[] writedValue = characteristic.getValue();
    		StringBuilder stringBuilder = new StringBuilder();
    		stringBuilder.append("written value : [");
	    	for (byte byteChar : writedValue) {
	    		stringBuilder.append(String.format("[0x%x]", byteChar));
	    	}
	    	stringBuilder.append(" ] ");
			SmartSetLog.i("onCharacteristicWrite # [" + mBluetoothDeviceName + "," + mBluetoothDeviceAddr + "] [" + gatt + "] " + stringBuilder);
			
			// An empty written value has no command byte to match, so the pending timeout is left
			// to fire.
			if ( writedValue.length > 0 )
			{
				byte cmd = writedValue[0];
				SmartSetLog.i("onCharacteristicWrite # writen cmd[" + String.format("0x%02x", cmd&0xff) + "] mSendCommand[" + String.format("0x%02x", mSendCommand&0xff) + "]");
    			
				// The written byte is matched only against the most recently sent command. If a
				// second command was sent before the first one's confirmation, that confirmation
				// no longer matches, and only the newer command's confirmation clears
				// mSendCommand.
				if ( cmd == mSendCommand )
				{
					// removeMessages drops every pending timeout, including those queued for
					// earlier commands, so one matching confirmation silences all outstanding
					// timeouts.
					mSmartSetProtocolHandler.removeMessages(SmartSetBleDefine.WRITEN_COMMAND_NOT_RESPPONSED);
					mSendCommand = 0;
				}
			}
    	}

    	@Override
    	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    		super.onConnectionStateChange(gatt, status, newState);
    		
    		SmartSetLog.i("onConnectionStateChanged (" + gatt.getDevice() + 
					" State:" + status + " >> " + newState + ")");

    		// Services are discovered as soon as the link is up; onServicesDiscovered() then
    		// schedules GattInit().
    		if(newState == BluetoothGatt.STATE_CONNECTED) {
	    		gatt.discoverServices();
	    	}else if(newState == BluetoothGatt.STATE_DISCONNECTED){
	    		if ( getAllwaysConnect() == true )
	    		{
	    			// Cleanup runs on the main thread, the same thread onServicesDiscovered() uses
	    			// for GattInit(), so the two never run at the same time.
	    			mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// Acts only if connectGatt() marked the connection. Closing and
							// nulling the handle lets the next connectGatt() open a fresh one
							// instead of logging that mDeviceGatt is not null.
							if ( mIsBLEGattConnected ) {
								if ( gatt != null && mDeviceGatt != null )
								{
									gatt.close();
									mDeviceGatt = null;
								}
								mIsBLEGattConnected = false;
							}
						}
					});
	    		}
	    	}
    		
			// The listener is told of every state change, including intermediate states the
			// branches above ignore.
			mSmartSetProtocolListener.onConnectionStateChanged(gatt, status, newState);
    	}

    	@Override
    	public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    		super.onDescriptorRead(gatt, descriptor, status);
    		
    		BluetoothDevice device = gatt.getDevice();
    		byte[] readerValue = descriptor.getValue();
    		StringBuilder stringBuilder = new StringBuilder();
    		stringBuilder.append("readed value : [ ");
    		for (byte byteChar : readerValue) {
	    		stringBuilder.append(String.format("0x%x, ", byteChar));
	    	}
	    	stringBuilder.append(" ] ");
			SmartSetLog.i("onDescriptorRead [" + mBluetoothDeviceName + "," + mBluetoothDeviceAddr + "] [" + gatt + "] " + stringBuilder);
    	}

    	@Override
    	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    		super.onDescriptorWrite(gatt, descriptor, status);
    		
    		BluetoothDevice device = gatt.getDevice();
    		// This is the value that was written to the descriptor, so for the notification-enable
    		// write from GattInit() its first byte is 0x01.
    		byte[] writedValue = descriptor.getValue();
    		StringBuilder stringBuilder = new StringBuilder();
    		
    		stringBuilder.append("onDescriptorWrite writern value : [");
	    	for (byte byteChar : writedValue) {
	    		stringBuilder.append(String.format("0x%x, ", byteChar));
	    	}
	    	stringBuilder.append(" ] ");
	    	SmartSetLog.i("onDescriptorWrite [" + mBluetoothDeviceName + "," + mBluetoothDeviceAddr + "] [" + gatt + "] " + stringBuilder);
			
			/*
			 * 0 = Disable Notification
			 * 1 = Enable Notification
			 */
			if (device.getName().equals(mBluetoothDeviceName) && device.getAddress().equals(mBluetoothDeviceAddr) == true)
	    	{
		        SmartSetLog.i("mSmartSetMode = " + mSmartSetMode);
		        // A first byte of 0x01 marks the notification-enable write, after which the
		        // peripheral can notify. Manual mode then sends a start request with value 2, and
		        // autoscan reports command 16 to the listener together with the written bytes.
		        if (writedValue[0] == (byte) 0x01)
		        {
		        	if ( mSmartSetMode == SmartSetBleDefine.MODE_MANUALSET )
		        		SendBleCommand_SetStartRequest((byte) 2);
		        	else if ( mSmartSetMode == SmartSetBleDefine.MODE_AUTOSCAN )
		        		mSmartSetProtocolListener.onAutoscanProtocolChanged(16, writedValue);
		        }
	    	}
			
			byte header = writedValue[0];
			
			// The listener sees every descriptor write, whether or not it matched the target
			// device.
			mSmartSetProtocolListener.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			SmartSetLog.i("onServicesDiscovered # gatt = " + gatt.getServices() + " status = " + status);
			
			// On failure nothing is initialised, but the listener is still told the status below.
			if (status == BluetoothGatt.GATT_SUCCESS) 
			{
                BluetoothDevice device = gatt.getDevice();
                SmartSetLog.i("onServiceDiscovered # device Name = [" + device.getName() + "," + device.getAddress() + "]");
                
    	    	if (device.getName().equals(mBluetoothDeviceName) && device.getAddress().equals(mBluetoothDeviceAddr) == true)
    	    	{
    	    		// GattInit() is posted to the main thread rather than run on the GATT callback
    	    		// thread, which keeps setup on the same thread as the disconnect cleanup.
    	    		mainHandler.post(new Runnable() {
						
						@Override
						public void run() {
							GattInit();
						}
					});
    	    	}
			}
			mSmartSetProtocolListener.onServicesDiscovered(gatt, status);
		}
	};
	
	/**
	 * Main-looper handler created in the constructor and used to run GattInit() and the disconnect
	 * cleanup; it stays null if the constructor found no adapter.
	 */
	private Handler mainHandler;
	
	/**************************************************************************************************
	 * SmartSetProtocol Constructor
	 * @param context
	 * @param deviceName
	 * @param deviceAddress
	 ************************************************************************************************/
	public SmartSetProtocol(Context context, String deviceName, String deviceAddress){
		this.mBLEContext = context;
		this.mBluetoothDeviceName = deviceName;
		this.mBluetoothDeviceAddr = deviceAddress;
		this.mIsBLEGattConnected = false;
	    
        // Without a default adapter the constructor returns early and leaves mBluetoothAdapter and
        // mainHandler null; connectGatt() and getSmartSetBondDevices() rely on the adapter found
        // here.
        if ((mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()) == null)
        {
        	SmartSetLog.e("SmartSetProtocol # mBluetoothAdapter is null !! --> BLE is not support or BLE is turn off !!");
        	return;
        }
        else
        {
        	SmartSetLog.i("SmartSetProtocol Constructor : device = [" + mBluetoothDeviceName + "," + mBluetoothDeviceAddr + "]");
        }
        
        mainHandler = new Handler(Looper.getMainLooper());
	}
	
	/**************************************************************************************************
	 * SmartSetProtocol Send Command for Sub Methods
	 ************************************************************************************************/
	private void SendCommand(byte cmd, byte[] val) {
		// Recorded before the null check, so a command dropped for lack of a connection still
		// becomes the current command, and its timeout still fires.
		mSendCommand = cmd;
		if ( mDeviceGatt == null || mDeviceGattCharacteristic == null )
			return;
		
		// Fixed 20-byte frame whose bytes after the payload stay zero; a command with no payload
		// is the command byte followed by 19 zeros.
		byte[] sndQueue = new byte[PACKET_PAYLOAD];
		Arrays.fill(sndQueue, (byte)0);
				
		if ( val == null)
		{
			sndQueue[0] = cmd;
		}
		else
		{	
			sndQueue[0] = cmd;
			// The payload is copied from index 1, so more than 19 payload bytes would run past the
			// frame and throw ArrayIndexOutOfBoundsException; the handler cases pass at most 5.
			for (int i = 0, j = 1; i < val.length; i++, j++)
			{
				sndQueue[j] = val[i];
			}
		}

		// The write result is not checked here. Confirmation arrives later in
		// onCharacteristicWrite(), which cancels the timeout.
		mDeviceGattCharacteristic.setValue(sndQueue);
		mDeviceGatt.writeCharacteristic(mDeviceGattCharacteristic);
		
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("SendCommand("+ String.format("0x%02x ", cmd&0xff) +", [");
    	for (byte byteChar : sndQueue) {
    		stringBuilder.append(String.format("0x%x, ", byteChar));
    	}
    	stringBuilder.append("]");
    	SmartSetLog.i(stringBuilder.toString());
	}
	
	/**************************************************************************************************
	 * SmartSetProtocol GattInit method
	 ************************************************************************************************/
	public void GattInit(){
		
		SmartSetLog.i("GattInit # mDeviceGatt[" + mDeviceGatt + "]");
		// Needs the handle from connectGatt() and completed service discovery; called too early,
		// it finds no service and returns without enabling notifications.
		if ( mDeviceGatt == null ) return;
		
		BluetoothGattService deviceGattService = mDeviceGatt.getService(GATT_SERVICE_UUID);
		if(deviceGattService == null){
			SmartSetLog.i("GattInit # No deviceGattService !!");
			return;
		}			

		mDeviceGattCharacteristic = deviceGattService.getCharacteristic(GATT_CHARACTERISTIC_UUID);
		
		if(mDeviceGattCharacteristic == null){
			SmartSetLog.i("GattInit # No mDeviceGattCharacteristic !!");
			return;
		}
		
		// Enables local delivery of notifications. The peripheral sends them only after the
		// descriptor write below, whose completion arrives in onDescriptorWrite().
		mDeviceGatt.setCharacteristicNotification(mDeviceGattCharacteristic, true);
	
		if(GATT_CHARACTERISTIC_UUID.equals(mDeviceGattCharacteristic.getUuid())){
			BluetoothGattDescriptor descriptor = mDeviceGattCharacteristic.getDescriptor(GATT_NOTIFICATION_UUID);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mDeviceGatt.writeDescriptor(descriptor);
		}
	}
	
	/**************************************************************************************************
	 * SmartSetProtocol Public Commands
	 ************************************************************************************************/
	
	//state
	public boolean IsConnectedGatt()
	{
		return mIsBLEGattConnected;
	}

	public void SendBleCommand_RequestBatteryValue()
	{
		// Every public command follows the same two steps. First the command message is queued for
		// mSmartSetProtocolHandler. Then a timeout message carrying the command in arg1 is queued
		// for 3 seconds later, and onCharacteristicWrite() removes it when the write is confirmed.
		mSmartSetProtocolHandler.obtainMessage(SmartSetBleDefine.CMD_REQUEST_BATTERY_VALUE).sendToTarget();
		
		// Timeout in case the write is not acknowledged
		Message delayWritenCallback = Message.obtain();
		delayWritenCallback.what = SmartSetBleDefine.WRITEN_COMMAND_NOT_RESPPONSED;
		delayWritenCallback.arg1 = SmartSetBleDefine.CMD_REQUEST_BATTERY_VALUE;
		mSmartSetProtocolHandler.sendMessageDelayed(delayWritenCallback, DELAY_TIME_SENDCOMMAND);
	}

	public void SendBleCommand_RequestVersion()
	{
		mSmartSetProtocolHandler.obtainMessage(SmartSetBleDefine.CMD_REQUEST_VERSION).sendToTarget();
		
		// Timeout in case the write is not acknowledged
		Message delayWritenCallback = Message.obtain();
		delayWritenCallback.what = SmartSetBleDefine.WRITEN_COMMAND_NOT_RESPPONSED;
		delayWritenCallback.arg1 = SmartSetBleDefine.CMD_REQUEST_VERSION;
		mSmartSetProtocolHandler.sendMessageDelayed(delayWritenCallback, DELAY_TIME_SENDCOMMAND);
	}
	
	public void SendBleCommand_NotifyTVStatus(byte power_status)
	{
		short cmd = SmartSetBleDefine.CMD_NOTIFY_TV_STATUS;
		
		SmartSetLog.i("SendBleCommand_NotifyTVStatus # cmd = [CMD_NOTIFY_TV_STATUS], status = [" + power_status + "]");
		
		// power_status travels in arg1 as a sign-extended int, and the handler casts it back to a
		// byte.
		mSmartSetProtocolHandler.obtainMessage((int) cmd, power_status, 0).sendToTarget();
		
		// Timeout in case the write is not acknowledged
		Message delayWritenCallback = Message.obtain();
		delayWritenCallback.what = SmartSetBleDefine.WRITEN_COMMAND_NOT_RESPPONSED;
		delayWritenCallback.arg1 = cmd;
		mSmartSetProtocolHandler.sendMessageDelayed(delayWritenCallback, DELAY_TIME_SENDCOMMAND);
	}

	public void SendBleCommand_STBPowerStatus(byte power_status, byte hdmi_port)
	{
		short cmd = SmartSetBleDefine.CMD_STB_POWER_STATUS;
		// arg1 and arg2 become the two payload bytes, power status first.
		mSmartSetProtocolHandler.obtainMessage((int) cmd, power_status, hdmi_port).sendToTarget();
		
		// Timeout in case the write is not acknowledged
		Message delayWritenCallback = Message.obtain();
		delayWritenCallback.what = SmartSetBleDefine.WRITEN_COMMAND_NOT_RESPPONSED;
		delayWritenCallback.arg1 = cmd;
		mSmartSetProtocolHandler.sendMessageDelayed(delayWritenCallback, DELAY_TIME_SENDCOMMAND);
	}
	
	public byte SendBleCommand_GetCurrentCommand()
	{
		SmartSetLog.i("SendBleCommand_GetCurrentCommand # cmd = [" + String.format("0x%02x ", mSendCommand&0xff) + "]");
		// Returns 0 once the last command's write has been confirmed.
		return mSendCommand;
	}
	
	public void SendBleCommand_SetStartResponse(byte mode){
		short cmd = SmartSetBleDefine.CMD_SET_START_RESPONSE;

		SmartSetLog.i("SendBleCommand_SetStartResponse # cmd = [CMD_SET_START_RESPONSE], mode = [" + mode + "]");
		
		mSmartSetProtocolHandler.obtainMessage((int) cmd, mode, 0).sendToTarget();
		
		// Timeout in case the write is not acknowledged
		Message delayWritenCallback = Message.obtain();
		delayWritenCallback.what = SmartSetBleDefine.WRITEN_COMMAND_NOT_RESPPONSED;
		delayWritenCallback.arg1 = cmd;
		mSmartSetProtocolHandler.sendMessageDelayed(delayWritenCallback, DELAY_TIME_SENDCOMMAND);
	}
	 
	public void SendBleCommand_SetStopResponse(byte mode){
		short cmd = SmartSetBleDefine.CMD_SET_STOP_RESPONSE;
		
		SmartSetLog.i("SendBleCommand_SetStopResponse # cmd = [CMD_SET_STOP_RESPONSE], mode = [" + mode + "]");
		mSmartSetProtocolHandler.obtainMessage((int) cmd, mode, 0).sendToTarget();
		
		// Timeout in case the write is not acknowledged
		Message delayWritenCallback = Message.obtain();
		delayWritenCallback.what = SmartSetBleDefine.WRITEN_COMMAND_NOT_RESPPONSED;
		delayWritenCallback.arg1 = cmd;
		mSmartSetProtocolHandler.sendMessageDelayed(delayWritenCallback, DELAY_TIME_SENDCOMMAND);
	}

	public void SendBleCommand_ResetStopRequest(byte mode){
		short cmd = SmartSetBleDefine.CMD_SET_STOP_REQUEST;
		
		SmartSetLog.i("SendBleCommand_SetStopResponse # cmd = [CMD_SET_STOP_RESPONSE], mode = [" + mode + "]");
		// An arg2 of 2 becomes the second payload byte, unless mIsGetStopRequest is set, in which
		// case the handler sends 1.
		mSmartSetProtocolHandler.obtainMessage((int) cmd, mode, 2).sendToTarget();
		
		// Timeout in case the write is not acknowledged
		Message delayWritenCallback = Message.obtain();
		delayWritenCallback.what = SmartSetBleDefine.WRITEN_COMMAND_NOT_RESPPONSED;
		delayWritenCallback.arg1 = cmd;
		mSmartSetProtocolHandler.sendMessageDelayed(delayWritenCallback, DELAY_TIME_SENDCOMMAND);
	}
	
	public void SendBleCommand_SendIRRequest(short index, byte keyValue){
		short cmd = SmartSetBleDefine.CMD_SEND_IR_REQUEST;

		SmartSetLog.i("SendBleCommand_SendIRRequest # cmd = [CMD_SEND_IR_REQUEST], index = [" + index + "], keyValue = [" + String.format("0x%02x ", keyValue&0xff) + "]");
		// index goes in arg1 and keyValue in arg2. The handler sends the index high byte first,
		// followed by the key byte.
		mSmartSetProtocolHandler.obtainMessage((int)cmd, index, keyValue).sendToTarget();
		
		// Timeout in case the write is not acknowledged
		Message delayWritenCallback = Message.obtain();
		delayWritenCallback.what = SmartSetBleDefine.WRITEN_COMMAND_NOT_RESPPONSED;
		delayWritenCallback.arg1 = cmd;
		mSmartSetProtocolHandler.sendMessageDelayed(delayWritenCallback, DELAY_TIME_SENDCOMMAND);
	}

	public void SendBleCommand_KeyResponse(){
		short cmd = SmartSetBleDefine.CMD_KEY_RESPONSE;
		
		SmartSetLog.i("SendBleCommand_KeyResponse # cmd = [CMD_KEY_RESPONSE]");
		// Sent with no payload: one command byte and 19 zero bytes.
		mSmartSetProtocolHandler.obtainMessage((int)cmd).sendToTarget();
		
		// Timeout in case the write is not acknowledged
		Message delayWritenCallback = Message.obtain();
		delayWritenCallback.what = SmartSetBleDefine.WRITEN_COMMAND_NOT_RESPPONSED;
		delayWritenCallback.arg1 = cmd;
		mSmartSetProtocolHandler.sendMessageDelayed(delayWritenCallback, DELAY_TIME_SENDCOMMAND);
	}

	public void SendBleCommand_SetStartRequest(byte val){
		short cmd = SmartSetBleDefine.CMD_SET_START_REQUEST;
		
		SmartSetLog.i("SendBleCommand_SetStartRequest # cmd = [CMD_SET_START_REQUEST], mode = [" + val + "]");
		// arg2 is 0, so the start request always goes out as [cmd, val, 0, ...].
		mSmartSetProtocolHandler.obtainMessage((int)cmd, val, 0).sendToTarget();
		
		// Timeout in case the write is not acknowledged
		Message delayWritenCallback = Message.obtain();
		delayWritenCallback.what = SmartSetBleDefine.WRITEN_COMMAND_NOT_RESPPONSED;
		delayWritenCallback.arg1 = cmd;
		mSmartSetProtocolHandler.sendMessageDelayed(delayWritenCallback, DELAY_TIME_SENDCOMMAND);
	}
	
	public void SendBleCommand_SetStopRequest(byte val){
		short cmd = SmartSetBleDefine.CMD_SET_STOP_REQUEST;
		
		SmartSetLog.i("SendBleCommand_SetStopResponse # cmd = [CMD_SET_STOP_RESPONSE], mode = [" + val + "]");
		// An arg2 of 1 becomes the second payload byte; this method and
		// SendBleCommand_ResetStopRequest differ only in that byte.
		mSmartSetProtocolHandler.obtainMessage((int)cmd, val, 1).sendToTarget();
		
		// Timeout in case the write is not acknowledged
		Message delayWritenCallback = Message.obtain();
		delayWritenCallback.what = SmartSetBleDefine.WRITEN_COMMAND_NOT_RESPPONSED;
		delayWritenCallback.arg1 = cmd;
		mSmartSetProtocolHandler.sendMessageDelayed(delayWritenCallback, DELAY_TIME_SENDCOMMAND);
	}

	public void SendBleCommand_SetNumberByPIDRequest(short vid, short pid, byte hdmi_port){
		short cmd = SmartSetBleDefine.CMD_SET_NUMBER_BY_PID_REQUEST;
		
		SmartSetLog.i("SendBleCommand_SetNumberByPIDRequest # cmd = [CMD_SET_NUMBER_BY_PID_REQUEST], vid = ["
				+ String.format("0x%04x ", vid&0xffff) + "], pid = [" + pid + "], hdmi_port = [" + hdmi_port + "]");
		// hdmi_port rides in msg.obj as an autoboxed Byte because arg1 and arg2 already hold vid
		// and pid; the handler unboxes it with a (byte) cast.
		mSmartSetProtocolHandler.obtainMessage((int)cmd, vid, pid, hdmi_port).sendToTarget();
		
		// Timeout in case the write is not acknowledged
		Message delayWritenCallback = Message.obtain();
		delayWritenCallback.what = SmartSetBleDefine.WRITEN_COMMAND_NOT_RESPPONSED;
		delayWritenCallback.arg1 = cmd;
		mSmartSetProtocolHandler.sendMessageDelayed(delayWritenCallback, DELAY_TIME_SENDCOMMAND);
	}

	public void SendBleCommand_SetNumberByIndexRequest(short vid, short index){
		short cmd = SmartSetBleDefine.CMD_SET_NUMBER_BY_INDEX_REQUEST;
		
		SmartSetLog.i("SendBleCommand_SetNumberByIndexRequest # cmd = [CMD_SET_NUMBER_BY_INDEX_REQUEST], vid = ["
				+ String.format("0x%04x ", vid&0xffff) + "], index = ["+ index +"]");
		// vid and index are sent low byte first, unlike the PID request.
		mSmartSetProtocolHandler.obtainMessage((int) cmd, vid, index).sendToTarget();
		
		// Timeout in case the write is not acknowledged
		Message delayWritenCallback = Message.obtain();
		delayWritenCallback.what = SmartSetBleDefine.WRITEN_COMMAND_NOT_RESPPONSED;
		delayWritenCallback.arg1 = cmd;
		mSmartSetProtocolHandler.sendMessageDelayed(delayWritenCallback, DELAY_TIME_SENDCOMMAND);
	}
	
	public void SendBleCommand_TotalIndexRequestWithVid(short vid){
		short cmd = SmartSetBleDefine.CMD_TOTAL_INDEX_REQUEST_WITH_VID;
		
		SmartSetLog.i("SendBleCommand_TotalIndexRequest # cmd = [CMD_TOTAL_INDEX_REQUEST_WITH_VID], vid = ["
				+ String.format("0x%04x ", vid&0xffff) + "]");
		// Only the vid is sent, high byte first.
		mSmartSetProtocolHandler.obtainMessage((int) cmd, vid, 0).sendToTarget();
		
		// Timeout in case the write is not acknowledged
		Message delayWritenCallback = Message.obtain();
		delayWritenCallback.what = SmartSetBleDefine.WRITEN_COMMAND_NOT_RESPPONSED;
		delayWritenCallback.arg1 = cmd;
		mSmartSetProtocolHandler.sendMessageDelayed(delayWritenCallback, DELAY_TIME_SENDCOMMAND);
	}
	
	public void SendBleCommand_TotalIndexRequestWithIndex(short index){
		short cmd = SmartSetBleDefine.CMD_TOTAL_INDEX_REQUEST_WITH_INDEX;
		
		SmartSetLog.i("SendBleCommand_TotalIndexRequestWithIndex # cmd = [CMD_TOTAL_INDEX_REQUEST_WITH_INDEX], index = [" + index + "]");
		mSmartSetProtocolHandler.obtainMessage((int) cmd, index, 0).sendToTarget();
		
		// Timeout in case the write is not acknowledged
		Message delayWritenCallback = Message.obtain();
		delayWritenCallback.what = SmartSetBleDefine.WRITEN_COMMAND_NOT_RESPPONSED;
		delayWritenCallback.arg1 = cmd;
		mSmartSetProtocolHandler.sendMessageDelayed(delayWritenCallback, DELAY_TIME_SENDCOMMAND);
	}
	
	public void SmartSetMode_Error(){
		// Resetting to 0 means later notifications are only logged and a notification-enable write
		// triggers no handshake.
		mSmartSetMode = 0;
	}

	/**************************************************************************************************
	 * Handler for Commands
	 ************************************************************************************************/
	private final Handler mSmartSetProtocolHandler = new Handler() {

	    // A Handler built without a Looper binds to the thread that constructs this object, and
	    // that thread must have a Looper. Packing, SendCommand() calls and timeout reports all run
	    // there in the order they were queued.
	    @Override
	    public void handleMessage(Message msg) {
	        // The switch uses only the low byte of what, so every case label, including
	        // WRITEN_COMMAND_NOT_RESPPONSED, must fit in a byte.
	        byte cmd = (byte) msg.what;
	        SmartSetLog.i("mSmartSetProtocolHandler cmd =[" + String.format("0x%02x 0x%02x 0x%02x", cmd, msg.arg1, msg.arg2) + "]");
	        byte[] val;

	        switch (cmd) {
			case SmartSetBleDefine.CMD_STB_POWER_STATUS:
				val = new byte[2];
				val[0] = (byte) msg.arg1;
				val[1] = (byte) msg.arg2;
				SmartSetLog.i("mSmartSetProtocolHandler # handleMessage --> case CMD_STB_POWER_STATUS "
						+ "power_status["+String.format("0x%02x ", val[0]&0xff)+"] "
						+ "hdmi_port["+String.format("0x%02x ", val[1]&0xff)+"]");
				SendCommand(cmd, val);
				break;

			case SmartSetBleDefine.CMD_NOTIFY_TV_STATUS:
				
				val = new byte[1];
				val[0] = (byte) msg.arg1;
				SmartSetLog.i("mSmartSetProtocolHandler # handleMessage --> case CMD_NOTIFY_TV_STATUS "
						+ "power_status["+String.format("0x%02x ", val[0]&0xff)+"]");
				SendCommand(cmd, val);
				break;

	        case SmartSetBleDefine.CMD_SET_NUMBER_BY_PID_REQUEST:
                val = new byte[5]; // vid 2byte, pid 2byte, hdmi port 1byte
            
                // msg.arg1 = vid, msg.arg2 = pid, msg.obj = hdmi port (byte to Object)
                short vid = (short) msg.arg1;
                short pid = (short) msg.arg2;
                // A non-Byte obj here would throw ClassCastException, so this command has to be
                // queued through SendBleCommand_SetNumberByPIDRequest.
                byte hdmi_port = (byte) msg.obj;
                SmartSetLog.i("mSmartSetProtocolHandler CMD_SET_NUMBER_BY_PID_REQUEST vid[" 
                		+ String.format("0x%04x ", vid&0xffff) 
                		+ "] pid[" 
                		+ String.format("0x%04x ", pid&0xffff) 
                		+ "] hdmi_port[" 
                		+ String.format("0x%04x ", hdmi_port&0xff) + "]");
                // vid and pid go out high byte first: vid 0x1234 and pid 0x0056 become 12 34 00
                // 56, followed by the port byte.
                val[0] = (byte) ((vid >> 8) & 0xff);
                val[1] = (byte) (vid & 0xff);
                val[2] = (byte) ((pid >> 8) & 0xff);
                val[3] = (byte) (pid & 0xff);
                val[4] = (byte) hdmi_port;

                SendCommand(cmd, val);
                break;

            case SmartSetBleDefine.CMD_SET_NUMBER_BY_INDEX_REQUEST:
                val = new byte[4]; // vid 2byte, index 2byte
                
                // msg.arg1 = vid, msg.arg2 = index(singed)
				vid = (short) msg.arg1;
				short index = (short) msg.arg2;
				SmartSetLog.i("mSmartSetProtocolHandler CMD_SET_NUMBER_BY_INDEX_REQUEST vid[" 
						+ String.format("0x%04x ", vid&0xffff) 
						+ "] index[" + index + "]");
                // Low byte first here: vid 0x1234 with index 3 becomes 34 12 03 00.
                val[0] = (byte) (vid & 0xff);
                val[1] = (byte) ((vid >> 8) & 0xff);
                val[2] = (byte) (index & 0xff);
                val[3] = (byte) ((index >> 8) & 0xff);

                SendCommand(cmd, val);
                break;

            case SmartSetBleDefine.CMD_SET_STOP_REQUEST:
            	
            	// A pending stop request overrides the caller's set/reset byte with 1, and the
            	// flag is cleared after one use in either branch.
            	if ( mIsGetStopRequest == true )
            	{
            		val = new byte[2];
                    val[0] = (byte) msg.arg1;
                    val[1] = (byte) 1;
                    SmartSetLog.i("mSmartSetProtocolHandler CMD_SET_STOP_RESPONSE mode[" 
                    		+ String.format("0x%02x ", val[0]&0xff) + "]");
                    SendCommand(cmd, val);
            	}
            	else
            	{
            		val = new byte[2];
                    val[0] = (byte) msg.arg1;
                    val[1] = (byte) msg.arg2;

                    SmartSetLog.i("mSmartSetProtocolHandler CMD_SET_STOP_REQUEST - SET mode[" 
                    		+ String.format("0x%02x ", val[0]&0xff) + "] SET/RESET [" 
                    		+ String.format("0x%02x ", val[1]&0xff) + "]");
                    SendCommand(cmd, val);
            	}
            	mIsGetStopRequest = false;
                break;

            case SmartSetBleDefine.CMD_TOTAL_INDEX_REQUEST_WITH_INDEX:
                val = new byte[2];
                index = (short) msg.arg1;
                SmartSetLog.i("mSmartSetProtocolHandler CMD_TOTAL_INDEX_REQUEST_WITH_INDEX index[" + index + "]");
                // The index goes high byte first: 300 (0x012C) becomes 01 2C.
                val[0] = (byte) ((index >> 8) & 0xff);
                val[1] = (byte) (index & 0xff);
                SendCommand(cmd, val);
                break;
                
            case SmartSetBleDefine.CMD_TOTAL_INDEX_REQUEST_WITH_VID:
                val = new byte[2];
                vid = (short) msg.arg1;

                SmartSetLog.i("mSmartSetProtocolHandler CMD_TOTAL_INDEX_REQUEST_WITH_VID vid[ "
						+ String.format("0x%04x ", vid&0xffff) + "]");
                val[0] = (byte) ((vid >> 8) & 0xff);
                val[1] = (byte) (vid & 0xff);
                SendCommand(cmd, val);
                break;

            case SmartSetBleDefine.CMD_KEY_RESPONSE:
            	SmartSetLog.i("mSmartSetProtocolHandler CMD_KEY_RESPONSE");
                SendCommand(cmd, null);
            	break; 
            	
            case SmartSetBleDefine.CMD_SET_START_REQUEST:
            	val = new byte[2];
                val[0] = (byte) msg.arg1;
                val[1] = (byte) msg.arg2;

                SmartSetLog.i("mSmartSetProtocolHandler CMD_SET_START_REQUEST mode[" + 
                		String.format("0x%02x ", val[0]&0xff) + 
                		"] status[" + 
                		String.format("0x%02x ", val[1]&0xff) + "]");
                SendCommand(cmd, val);
                break;
                
            case SmartSetBleDefine.CMD_SEND_IR_REQUEST:
            	val = new byte[3];
                vid = (short) msg.arg1;
                // arg1 carries the index from SendBleCommand_SendIRRequest; it is sent high byte
                // first, followed by the key byte.
                byte keyval = ((byte) msg.arg2);

                SmartSetLog.i("mSmartSetProtocolHandler CMD_SEND_IR_REQUEST vid[" + vid + "] keyValue["
                		+ String.format("0x%02x ", keyval&0xff) + "]");
                val[0] = (byte) ((vid >> 8) & 0xff);
                val[1] = (byte) (vid & 0xff);

                val[2] = keyval;

                SendCommand(cmd, val);
                break;
	        
            case SmartSetBleDefine.CMD_REQUEST_BATTERY_VALUE:
            case SmartSetBleDefine.CMD_REQUEST_VERSION:
                // These two commands carry no payload.
                SendCommand(cmd, null);
                break;
	        
	        // Fires DELAY_TIME_SENDCOMMAND after a command was queued, unless
	        // onCharacteristicWrite() removed it first.
	        case SmartSetBleDefine.WRITEN_COMMAND_NOT_RESPPONSED:
	        	SmartSetLog.i("mSmartSetProtocolHandler WRITEN_COMMAND_NOT_RESPPONSED");
	        	// Reports the command stored in msg.arg1 when this timeout was queued.
	        	mSmartSetProtocolListener.onSendCommandTimeout((byte) msg.arg1);
	        	break;

	            // Unknown codes are ignored, so a command without a case here is never written,
	            // and its queued timeout still fires.
	            default:
	            	break;
	        }
	    }
	};
	
	/**************************************************************************************************
	 * SmartSetProtocol startup() for Connect 
	 ************************************************************************************************/
    public void startup()
    {
    	// Registers the receiver only once per startup/disconnect cycle, before connecting.
    	if ( receiverRegistered == false ) {
    		IntentFilter iFilter = new IntentFilter();
    		iFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            iFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            iFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            mBLEContext.registerReceiver(bleBroadcastReceiver, iFilter);
            receiverRegistered = true;
    	}
        // Returns without waiting; the connection then continues through bluetoothGattCallback.
        connectGatt();
    }

    /**************************************************************************************************
     * Service connection interface (GATT connection method)
     ************************************************************************************************/
	public boolean connectGatt()
	{
        SmartSetLog.d("++connectGatt mIsBLEGattConnected["+mIsBLEGattConnected+"] mBluetoothDeviceName["+mBluetoothDeviceName+","+mBluetoothDeviceAddr+"] mDeviceGatt=["+mDeviceGatt+"]");
        
		// Only bonded devices are searched, so the target must already be paired; otherwise
		// nothing connects and the flag is left unchanged.
		for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
			SmartSetLog.i("connectGatt device name = [" + device.getName() + "," + device.getAddress() + "] device mac = " + device.getAddress());
			
			if (device.getName() != null && device.getName().equals(mBluetoothDeviceName) && device.getAddress().equals(mBluetoothDeviceAddr) == true)
			{
				if ( mDeviceGatt == null )
				{
					mDevice = device;
					
					SmartSetLog.i("mDeviceGatt is null");
					// With autoConnect set to true, Android connects whenever the device becomes
					// available instead of making a single direct attempt; the flag below is set
					// right away, before any link exists.
					mDeviceGatt = device.connectGatt(mBLEContext, true, bluetoothGattCallback);
					SmartSetLog.i("connectGatt["+mDeviceGatt+"]");
					// 여기에서 onServicesDiscovered() Callback 으로 GattInit() 로 진입되어 진행된다
					mIsBLEGattConnected = true;
				}
				else
				{
					SmartSetLog.i("connectGatt mDeviceGatt is not null !!");
				}
			}
			else
			{
				SmartSetLog.i("mDev : [" + mBluetoothDeviceName + "," + mBluetoothDeviceAddr + "]; dev: [" + device.getName() + "," + device.getAddress() + "]");
			}
        }
		
		SmartSetLog.d("--connectGatt mIsBLEGattConnected["+mIsBLEGattConnected+"]");
        // Returns the request flag, not the link state: true once a request has been issued, now
        // or earlier.
        return mIsBLEGattConnected;
	}

	public void disconnectGatt() {
        SmartSetLog.d("++disconnectGatt mDeviceGatt=["+mDeviceGatt+"]");

        if ( mDeviceGatt != null )
        {
        	// Closing and nulling the handle lets a later startup() or connectGatt() open a new
        	// connection.
        	mDeviceGatt.close();
            mDeviceGatt = null;
        }
        mIsBLEGattConnected = false;
        if ( receiverRegistered == true ) {
        	// The receiver is unregistered here, so startup() must be called again to receive link
        	// and bond events.
        	mBLEContext.unregisterReceiver(bleBroadcastReceiver);
        	receiverRegistered = false;
        }
        
        SmartSetLog.d("--disconnectGatt");
    }

	
	/**************************************************************************************************
	 * SmartSetProtocol getter/setter value Condition
	 ************************************************************************************************/
	
	public boolean getAllwaysConnect()
	{
		SmartSetLog.i("mAlwaysConnect = " + mAlwaysConnect);
		return mAlwaysConnect;
	}
	
	public boolean getBLEGattConnect()
	{
		SmartSetLog.i("getBLEGattConnect = " + mIsBLEGattConnected);
		return mIsBLEGattConnected;
	}
	
	public Set<BluetoothDevice> getSmartSetBondDevices()
	{
		// Returns the adapter's current set of paired devices; this needs the adapter found at
		// construction.
		return mBluetoothAdapter.getBondedDevices();
	}
	
	public int getSmartSetMode()
	{
		SmartSetLog.i("getSmartSetMode = " + mSmartSetMode);
		return mSmartSetMode;
	}
	
	public void setSmartSetMode(int mode)
	{
		SmartSetLog.i("setSmartSetMode = " + mode);
		// Each incoming notification and descriptor write reads the mode, so set it before
		// startup() for the handshake in onDescriptorWrite() to follow the intended mode.
		mSmartSetMode = mode;
	}

	public void setSmartSetProtocolListener(SmartSetProtocolListener listener)
	{
		// Callbacks and timeouts call the listener without a null check, so it must be set before
		// startup() or any SendBleCommand_ call.
		mSmartSetProtocolListener = listener;
	}
}
