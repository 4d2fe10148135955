/*
 * Bridges actions from the auto-scan and manual-set screens with a BLE remote-control link.
 * startup reads three system properties, creates the SmartSetProtocol with this listener attached,
 * and registers an Android receiver for TV power and HDMI intents. handleBroadcast turns screen
 * actions into BLE commands, while listener callbacks update shared scan state (IR index, total
 * index, volume step count, TV check) and report back through the autoSet and manualSet handlers.
 * autoScanHandler sends each IR request after a delay chosen in sendToRCUIRRequest, and
 * autoSetHandler runs the PID-request retries and a no-response timeout. startup must run before
 * handleBroadcast or the disconnect methods, because they use the protocol object without null
 * checks.
 */
package com.galdato.shell.settings.bluetooth.smartset;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galdato.shell.ParseUtils;
import com.galdato.shell.settings.bluetooth.ble.SmartSetBleDefine;
import com.galdato.shell.settings.bluetooth.ble.SmartSetProtocol;
import com.galdato.shell.settings.bluetooth.ble.SmartSetProtocolListener;
import com.galdato.shell.settings.bluetooth.util.BLEUtil;
import com.galdato.shell.settings.bluetooth.util.BroadcastHandler;
import com.galdato.shell.settings.bluetooth.util.SmartSetLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Suppresses deprecation warnings such as the one for the no-argument Handler constructor used by
 * the two handler fields below.
 */
@SuppressWarnings("deprecation")
public class SmartSetServer implements BroadcastHandler {
	
	/**
	 * Action names used as keys for handleBroadcast and for calls into the autoSet and manualSet
	 * handlers; the six android.* names are the intents registered with the receiver in startup.
	 */
	public static final String INTENT_APP_END = "com.galdato.INTENT_APP_END";	
   
	public static final String INTENT_AUTO_PAIRING = "com.galdato.AUTO_PAIRING";
	
	public static final String INTENT_AUTOSCAN = "com.galdato.AUTOSCAN";		
	public static final String INTENT_MANUALSET = "com.galdato.MANUALSET";	
	public static final String INTENT_RCU_NO_RESPONSE_TIMEOUT =
			"com.galdato.RCU_NO_RESPONSE_TIMEOUT";	
		
	public static final String INTENT_HDMI_EDID_DATA = "com.galdato.HDMI_EDID_DATA";
	public static final String INTENT_HDMI_EDID_REQ_DATA = "com.galdato.HDMI_EDID_REQ_DATA";
	public static final String INTENT_CMD_KEY_REQUEST = "com.galdato.CMD_KEY_REQUEST";	
	public static final String INTENT_USER_END_CMD = "com.galdato.USER_END_CMD";	
	public static final String INTENT_AUTOSCAN_ACTIVITY = "com.galdato.autoscanactivity";		
	public static final String INTENT_MANUALSET_ACTIVITY = "com.galdato.manualsetactivity";		
	
	public static final String INTENT_INDEX_VOL_UP = "com.galdato.INDEX_VOL_UP";
	public static final String INTENT_INDEX_VOL_DOWN =	"com.galdato.INDEX_VOL_DOWN";
	public static final String INTENT_REQUEST_BATTERY_VALUE =
			"com.galdato.REQUEST_BATTERY_VALUE";
	public static final String INTENT_REQUEST_VERSION = "com.galdato.REQUEST_VERSION";
	public static final String INTENT_REQUEST_TOTAL_INDEX_WITH_VID =
			"com.galdato.REQUEST_TOTAL_INDEX_WITH_VID";
	public static final String INTENT_SET_STOP_REQUEST = "com.galdato.SET_STOP_REQUEST";
	public static final String INTENT_RESET_STOP_REQUEST = "com.galdato.RESET_STOP_REQUEST";
	
	public static final String INTENT_SEND_POWERSTATUS = "android.intent.action.TVPOWERSTATUS";
	public static final String INTENT_REQ_POWERSTATUS =
			"android.intent.action.REQUEST_TVPOWERSTATUS";
	
	
	public static final String INTENT_MANUALSET_ACTIVITY_SELECT_VID =
			"com.galdato.manualset.SELECT_VID";
	public static final String INTENT_MANUALSET_ACITIVITY_SELECT_RCU_INDEX =
			"com.galdato.SELECT_RCU_INDEX";	
	public static final String INTENT_BRAND_NAME_AND_TOTAL_INDEX =
			"com.galdato.BRAND_NAME_AND_TOTAL_INDEX";
	public static final String INTENT_TOTAL_INDEX = "com.galdato.TOTAL_INDEX";
	public static final String INTENT_MANUALSET_START = "com.galdato.MANUALSET_START";
	public static final String INTENT_MANUALSET_ACTIVITY_START_SUCCESS =
			"com.galdato.manualset.START_ACTIVITY_SUCCESS";
	public static final String INTENT_MANUALSET_ACTIVITY_STOP_SUCCESS =
			"com.galdato.manualset.STOP_ACTIVITY_SUCCESS";
	
	public static final String INTENT_MANUALSET_APP_END = "com.galdato.MANUALSET_APP_END";
	public static final String INTENT_MANUALSET_CONFIRMED_OR_STOPPED =
			"com.galdato.MANUALSET_CONFIRMED_OR_STOPPED";
	
	public static final String INTENT_SEND_IR_RESPONSE = "com.galdato.SEND_IR_RESPONSE";
	
	public static final String INTENT_HDMI_PLUGGED = "android.intent.action.HDMI_PLUGGED";
	public static final String INTENT_HDMI_AUDIO_PLUG = "android.media.action.HDMI_AUDIO_PLUG";
	public static final String INTENT_SCREEN_ON = "android.intent.action.SCREEN_ON";
	public static final String INTENT_SCREEN_OFF = "android.intent.action.SCREEN_OFF";
	
	public static final int mAutoScan_Senario = 0xf1;
	
	/**
	 * How long sendAutoSetResponse waits, in milliseconds, before its -1 message fires and the
	 * written command counts as unanswered.
	 */
	private static final int DELAY_TIME_SENDCOMMAND = 3000;
	
	/**
	 * Values of the status extra in the TV power broadcast, compared in mSmartSetReceiver;
	 * CheckPowerStatus also takes ON and STANDBY and forwards them to the remote as a byte.
	 */
	public static final int POWER_STATUS_ON = 0;
	public static final int POWER_STATUS_STANDBY = 1; 
	public static final int POWER_STATUS_TRANSIENT_TO_ON = 2;
	public static final int POWER_STATUS_TRANSIENT_TO_STANDBY = 3;
	public static final int POWER_STATUS_TIMEOUT = -1;
	
	
	public static final String TAG = "SmartSetServer";

	private boolean mEnableAutoSet = false;
	private boolean mEnablePowerSync = false;
	
	/**
	 * Raw EDID bytes parsed from the hex string of the last EDID action; bytes 8 and 9 are read
	 * again as the vendor ID whenever a total-index request is built.
	 */
	private byte[] mEdidRawData = null;
	/**
	 * Vendor ID from EDID bytes 8-9, only updated when it is positive as a short.
	 */
	private short mEdidRawVendor = 0;
	private String mEdidVendor = null;
	private String mEdidTVVendorFullName = null;
	/**
	 * Upper nibble of the byte that follows the matched sequence in the EDID extension block, or
	 * -1 when the sequence is not found.
	 */
	private byte mEdidExtPort = -1;
	/**
	 * True only after a 128- or 256-byte EDID gave a positive vendor ID and a known full vendor
	 * name; it decides whether manual-set replies carry a brand name, and selecting an index or
	 * requesting by VID clears it.
	 */
	private boolean mEnableEdid = false;

	/**
	 * Count of IR code sets reported by the remote; mIRIndex is never advanced past it.
	 */
	private int mTotalIndex = 0;
	/**
	 * 1-based position of the code set being tried; sent with every auto-scan IR request.
	 */
	private int mIRIndex = 0;
	/**
	 * Key for the next scheduled IR request; set by sendToRCUIRRequest, then read and reset to 0
	 * when the delayed runnable fires.
	 */
	private int mSendIRKey = 0;

	/**
	 * Set when a TV status change arrives while an IR request is outstanding, so the notification
	 * is sent after the cmd 37 reply instead of in between.
	 */
	private boolean mPowerStatusSendMsg = false;
	/**
	 * True from the moment an IR request is sent until its cmd 37 reply arrives.
	 */
	private boolean mIRSendMsg = false;

	/**
	 * Counts consecutive volume IR requests in the up/down check; the cmd 37 branch shows the full
	 * sequence.
	 */
	private int mVolSendCount = 0;

	private SmartSetProtocol mSmartSetProtocol = null;
	/**
	 * Flips on each standby/on transition of the TV power broadcast so each transition reaches
	 * CheckPowerStatus once.
	 */
	private boolean isCheckSmartSetFind = false;
	/**
	 * Last status extra seen, used to react to a timeout that directly follows an ON status.
	 */
	private int mOldCecPowerStatus = 0;
	

	/**
	 * 1 once the TV has been seen on during auto scan, 0 otherwise; selects which CheckPowerStatus
	 * branch can fire next.
	 */
	private int mAutoScanTVCheck = 0;
	private int mAutoScanMode = 0x31;
	
	private String mDeviceName = null;
	private String mDeviceAddr = null;

	private boolean mEnableBLE = true;
	private boolean mEnableBT = false;
	private boolean mEnableAutoPairing = true;
	
	private Context context;
	
	/**
	 * onServicesDiscovered starts the auto-set exchange only when this holds 48; DisconnectGatt
	 * resets it to 0.
	 */
	private byte		mReservedSmartSetCommand = 0;
	
	private boolean 	mDiscoveryService = false;
	/**
	 * Set in onDescriptorWrite when notifications were enabled; auto-set waits on it before
	 * sending the PID request, and ConnectGatt clears it so a previous connection's value does not
	 * count.
	 */
	private boolean 	mNotiEnableResponsed = false;

	private boolean mCreateNotificationChannel = false;
	
	
	/**
	 * Bound to the main looper, unlike the two Handler fields below, which bind to the looper of
	 * the thread that constructs this object.
	 */
	private Handler mainHandler;
	
	private BroadcastHandler autoSet;
	private BroadcastHandler manualSet;

	/**
	 * Outcome kept between the status and close actions of auto code scan: 1 after SUCCESS, 2
	 * after FAIL, 0 otherwise; only 1 leads to a stop request on close.
	 */
	private int mAutoCodeScanSave = 0;

	/**
	 * Receives decoded remote replies and GATT callbacks from SmartSetProtocol; each protocol
	 * callback here returns 0.
	 */
	private SmartSetProtocolListener mSmartSetProtocolListener = new SmartSetProtocolListener() {
		
		@Override
		public int onSmartSetModeChanged(int mode, byte subClass) {
			int length = 0;
			
			switch(mode) {
				case SmartSetBleDefine.MODE_AUTOSCAN:
					SmartSetLog.v("SmartSetBleDefine.MODE_AUTOSCAN");
					break;
				case SmartSetBleDefine.MODE_MANUALSET:
					SmartSetLog.v("SmartSetBleDefine.MODE_MANUALSET");
					break;
			}
			
			return length;
		}

		@Override
		public int onAutoscanProtocolChanged(int cmd, byte[] data) { 	 	
			int length = 0;
			
			SmartSetLog.v("======= ++ onAutoScanProtocolChanged ++ =======");
			
			if (cmd == 33) {						
				if(data != null && data.length >= 2) {
					// Big-endian 16-bit count: data {0x01, 0x2C} gives 256 + 44 = 300.
					mTotalIndex = (data[0] << 8) + (data[1] & 0x000000ff);
					
					String strVendorName = BLEUtil.ConvertVendorName(mEdidVendor);	
					
					SmartSetLog.v("onAutoScanProtocolChanged " +
					"Intent VenderName [ " + strVendorName + " ] TotalIndex [ " +
							mTotalIndex + " ]");
					
					// Without an autoSet handler the total is stored but the scan is not started
					// and the mode stays unchanged.
					if (autoSet != null) {
						Map<String, String> inputData = new HashMap<String, String>();
						inputData.put("autoscan_vendor_name", strVendorName);
						inputData.put("autoscan_total_index",
								Integer.toString(mTotalIndex));
						
						autoSet.handleBroadcast("com.galdato.autocodescan.SERVICE_ACT_START", inputData);
						
						mAutoScanMode = 65;// Auto Scan Mode
					}
				}				
			} else if (cmd == 37) {
							  
				if (data == null || data.length < 4) {
					return length;
				}
				// Payload layout: bytes 0-1 index, byte 2 key, byte 3 status.
				byte statusCode = data[3];
				byte indexHigh = data[0];
				byte indexLow = data[1];
				byte key = data[2];
							
		        // A TV status held back while the IR request was pending goes out now.
		        if (mPowerStatusSendMsg) {
		        	mPowerStatusSendMsg = false;
		        	mSmartSetProtocol.SendBleCommand_NotifyTVStatus(
		        			(byte) (mAutoScanTVCheck == 1 ? POWER_STATUS_ON : POWER_STATUS_STANDBY));
		        }
		        // Any IR reply, success or failure, ends the outstanding state that
		        // CheckPowerStatus checks.
		        mIRSendMsg = false;		        					        
	          	
		        // Status 1 walks the volume check up three times, then down three times. After the
		        // first VOL_UP, VOL_UP replies move mVolSendCount 0->1 and 1->2 with another
		        // VOL_UP each, then at 2 reset it to 0 and switch to VOL_DOWN; VOL_DOWN replies
		        // move it 0->1 and 1->2, and the reply at 2 reports mode 70 instead of sending
		        // more.
		        if( statusCode == 1 ) {
		        	 if (key == SmartSetBleDefine.KEY_VOL_UP) {
		             	if (mVolSendCount < 2) {
		                     mVolSendCount++;
		                     sendToRCUIRRequest(SmartSetBleDefine.KEY_VOL_UP);
		             	} 
		             	else if (mVolSendCount == 2){
		             		mVolSendCount = 0;
		             		sendToRCUIRRequest(SmartSetBleDefine.KEY_VOL_DOWN);
		             	}                     
		           	 } 
		           	 else if (key == SmartSetBleDefine.KEY_VOL_DOWN) {		           		
		                 if (mVolSendCount >= 2) {		                	 	
		               		  if(mVolSendCount == 2){         					    
	         				    mAutoScanMode = 70; 
	         				    
	         				    SendToAutoScan("com.galdato.autocodescan.SERVICE_ACT_STATUS", mAutoScanMode);		         					
		               		  }
		                 } 
		                 else {		                     		                    
		                     mVolSendCount++;		                     
		                     sendToRCUIRRequest(SmartSetBleDefine.KEY_VOL_DOWN);
		                 }
		             }		           	 		          	 
		        }
		         // Fail		              
		        else if( statusCode == 2 ) {					
		                    
		           SmartSetLog.v("[CMD_SEND_IR_RESPONSE] FAIL" + 
		           					" ==> IR Index = " + mIRIndex + " key = " + key);		                    
		        }	                 			             	
													
			} else if (cmd == 18) {
				// Even with no payload the key press is acknowledged, so every cmd 18 gets a
				// KeyResponse.
				if (data == null || data.length < 1) {
					mSmartSetProtocol.SendBleCommand_KeyResponse();
					return length;
				}
				SmartSetLog.v("[CMD_SEND_IR_RESPONSE] " +
				"==> Key Value " + data[0]);

				// Key value 1 moves to the next code set unless already at mTotalIndex, turns TV
				// power polling on and schedules request 35, which sends key 3 after 3 seconds.
				if (data[0] == 1) {
					if (mIRIndex < mTotalIndex) {
						mIRIndex += 1;
				    SmartSetLog.v("[CMD_KEY_REQUEST] ReStart " + 
				    			"==> IR Index = " + mIRIndex + " key = 1");
						
						mAutoScanMode = 50;
						
						RequestTvPowerStatusIntent(true);
					
						sendToRCUIRRequest(35);
					}
				}				

				mSmartSetProtocol.SendBleCommand_KeyResponse();
			} else if (cmd == 16) {
				SmartSetLog.v("CMD_SET_START_REQUEST");
				// Message 32 waits one second and then asks for the total index using the EDID
				// vendor ID.
				autoScanHandler.sendEmptyMessage(32);
			} else if (cmd == 38 && data != null && data.length >= 1) {
				byte result = data[0]; 			
			} else if (cmd == 17) {
				// Echoes the current mode back, closes the scan UI, and drops the link unless the
				// protocol is set to stay connected.
				mSmartSetProtocol.SendBleCommand_SetStopResponse(
																(byte) mSmartSetProtocol.getSmartSetMode());
				SendToAutoScan("com.galdato.autoscan.CLOSE_ACTIVITY", 0); // send close intent to ui, to close activity
				
				if(mSmartSetProtocol.getAllwaysConnect() == false)	{							
					DisconnectGatt();
				}
			}
				
			SmartSetLog.v("======= -- onAutoScanProtocolChanged -- =======");
						
			return length;
		}

		@Override
		public int onAutosetProtocolChanged(int cmd, byte[] data) {
			return 0;
		}

		@Override
		public int onManualsetProtocolChanged(int cmd, byte[] data) {
			int length = 0;
			
			if (cmd == 33 && data != null && data.length >= 2) {
				short totalIndex = 0;
				
				// The compound |= narrows to short, so {0x01, 0x2C} gives 300.
				totalIndex |= (data[0] << 8 & 0x0000ff00);
				totalIndex |= (data[1] & 0x000000ff);
				
				SmartSetLog.i("onManualsetProtocolChanged " +
				"# total_index = [" + totalIndex + "]");
				
				Map<String, String> inputData = new HashMap<String, String>();
				inputData.put("total_index", Integer.toString(totalIndex));
				
				// With a usable EDID the brand name goes along with the total under a different
				// action.
				if(mEnableEdid)	{							
					inputData.put("brand_name", BLEUtil.ConvertVendorName(mEdidVendor));
					manualSet.handleBroadcast(INTENT_BRAND_NAME_AND_TOTAL_INDEX, inputData);						
				}
				else {											
					manualSet.handleBroadcast(INTENT_TOTAL_INDEX, inputData);
				}				
				
				SmartSetLog.i("onManualsetProtocolChanged " +
				"# data is TOTAL_INDEX_RESPONSE" +
				" ==> Send Broadcast Action [" + INTENT_TOTAL_INDEX + "]");
								
			} else if (cmd == 16) {
				SmartSetLog.v("Send manualset_Start intent");
				
				// With a usable EDID the VID request follows 100 ms later on the main thread;
				// without one nothing is requested here.
				if(mEnableEdid)	{
										
					mainHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {												
							SmartSetLog.v("customHandler CMD_TOTAL_INDEX_REQUEST_WITH_VID");
							
							if(mEdidRawData != null)	{
								short vendor = (short) ((mEdidRawData[8] << 8 & 0x0000ff00) + 
										(mEdidRawData[9] & 0x000000ff));
								mSmartSetProtocol.SendBleCommand_TotalIndexRequestWithVid(vendor);
							}
							else	{
								SmartSetLog.v("CMD_TOTAL_INDEX_REQUEST_WITH_VID mEdidRawData NULL");
							}
						}
					}, 100);												
				}											
				SmartSetLog.v("Send manualset_Start intent");

			} else if (cmd == 17) {
				// Posted to the main thread, so the manualSet callback and the disconnect run
				// there rather than inside this callback.
				mainHandler.post(new Runnable() {
					public void run() {
						doConfirmOrStop();
					}
				});
			} else if (cmd == 37) {
				manualSet.handleBroadcast(INTENT_SEND_IR_RESPONSE, new HashMap<String, String>());
				
				SmartSetLog.i("onManualsetProtocolChanged " +
				"# data is CMD_SEND_IR_RESPONSE" + 
				" ==> Send Broadcast Action");
			}			
			
			return length;
		}

		@Override
		public int onPowerStatusChanged(int status, int what) {
			int length = 0;
			
			return length;
		}

		@Override
		public void onSendCommandTimeout(byte cmd) {
			manualSet.handleBroadcast(INTENT_RCU_NO_RESPONSE_TIMEOUT, new HashMap<String, String>());
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, 
				BluetoothGattCharacteristic characteristic) {

			BluetoothDevice dev = gatt.getDevice();
			byte[] data = characteristic.getValue();
			if (data == null || data.length < 1) {
				return;
			}
			byte cmd = data[0];
			
			SmartSetLog.v("onCharacteristicChanged # cmd = " + 
											String.format("0x%02x", (cmd & 0x000000ff)));
			
			// auto set mode (3) and start response (0x32)
			if(mSmartSetProtocol.getSmartSetMode() == SmartSetBleDefine.MODE_AUTOSET
					&& cmd == 50) {
				
				removeAutoSetCommand((byte) -1);
				
				if(mSmartSetProtocol.getAllwaysConnect() == false)	{
					if(mSmartSetProtocol.getBLEGattConnect())	{
						DisconnectGatt();
					}
				}
				mSmartSetProtocol.setSmartSetMode(0);
			}			
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {

			BluetoothDevice dev = gatt.getDevice();
			byte[] data = descriptor.getValue();
			if (data == null || data.length < 1) {
				return;
			}
			byte cmd = data[0];

			SmartSetLog.v("onDescriptorWrite # cmd = [" + 
									String.format("0x%02x", (cmd & 0x000000ff)) + 
																		"] length = [" + data.length + "]");

			if(data.length == 2 &&
					data[0] == 0x01 && data[1] == 0x00)	{
				mNotiEnableResponsed = true;				
			}
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			SmartSetLog.v("onServicesDiscovered # gatt[" + gatt +
												"] status[" + status + 
												"] mReservedSmartSetCommand[" + mReservedSmartSetCommand +
												"] SmartSetMode[" + 
												mSmartSetProtocol.getSmartSetMode() + "]");
			mDiscoveryService = true;
			
			if(mSmartSetProtocol.getSmartSetMode() == SmartSetBleDefine.MODE_AUTOSET &&
					mReservedSmartSetCommand == 48)	{
				
				autoSetHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						SmartSetLog.v("onServicesDiscovered # mNotiEnableResponsed[" +
															mNotiEnableResponsed + "]");						
						if(mNotiEnableResponsed == true)	{
							mSmartSetProtocol.SendBleCommand_SetNumberByPIDRequest(mEdidRawVendor,
									(short) 0, mEdidExtPort);
						}
						else	{
							sendAutoSetCommand((byte) 48, 1000);
						}
						// The timeout is armed even when only a retry was scheduled; the retry
						// path in autoSetHandler does not arm it again.
						sendAutoSetResponse((byte) 48);
					}
				}, 2000);
			}						
		}

		@Override
		public void onConnectionStateChanged(BluetoothGatt gatt,
				int status, int newState) {

			SmartSetLog.v("onConnectionStateChanged # gatt = " + gatt.getServices() +
					" status = " + status);			
	        BluetoothDevice dev = gatt.getDevice();
	       
	        SmartSetLog.v("onConnectionStateChanged # device name = [" + dev.getName() + "]" );
	        	        
	        if(dev.getName().equals(mDeviceName))	{
	        	boolean connected = mSmartSetProtocol.getBLEGattConnect();
		        SmartSetLog.d("onConnectionStateChanged (" + dev +
				        		" State:" + status +
				        		" >> " + newState + ")");
		        	
		        if (newState == BluetoothProfile.STATE_CONNECTED) {
		        	
		        	SmartSetLog.v("onConnectionStateChanged # STATE_CONNECTED connected = " + connected);
		        	
		        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
		        	
		        	SmartSetLog.v("onConnectionStateChange # STATE_DISCONNECTED connected = " + connected);
		        	
		        	if(mSmartSetProtocol.getBLEGattConnect())	{		        			
		        		SmartSetLog.v("onConnectionStateChange # STATE_DISCONNECTED, gatt will be disconnected !!!");
		        	
		        		if(mSmartSetProtocol.getAllwaysConnect() == false)	{							
							DisconnectGatt();
						}
		        	}
		        	
		        	manualSet.handleBroadcast(INTENT_MANUALSET_APP_END, new HashMap<String, String>());

		        	SmartSetLog.i("onConnectionStateChanged # data is SET_STOP_REQUEST" +
		        			" ==> Send Broadcast Action [" + INTENT_MANUALSET_APP_END + "]");		        	
		        	
		        	mSmartSetProtocol.setSmartSetMode(0);
		        }
	        }
		}
	};
	
	/**
	 * Scans bytes 128-255 for 0x03, 0x0C, 0x00 in a row and returns the upper nibble of the byte
	 * that follows, else -1. match starts at 1, so element 0 of vsdb_id is not compared. Example:
	 * ... 03 0C 00 10 ... returns 1. The array needs at least 256 bytes.
	 */
	private byte GetHDMIPortFromHDMIEDIDInfo(byte[] edid) {
	
		byte hdmi_port = -1;		
		byte[] vsdb_id = { (byte) 0x65, (byte) 0x03, (byte) 0x0C, (byte) 0x00 };
		int match = 1;
		int i = 128;
		int length = 256;
		
		while (i < length) {
			if (edid[i] != vsdb_id[match]) {
				match = 1;
			} else {
				match++;
				if (match == 4) {						
					hdmi_port = (byte) ((( edid[i+1] & 0x000000f0) >> 4) &  0x0000000F);
					
					Log.d(TAG, "[" + i + "] GetHDMIPortFromHDMIEDIDInfo(hdmi port[" +
					   String.format("0x%02x ", (hdmi_port) & 0x000000ff) + "]");	
					break;
				}
			}

			i++;
		}	
		
		if(hdmi_port == -1)	{
			Log.d(TAG, "GetHDMIPortFromHDMIEDIDInfo(hdmi port[-1]");
		}
		
		return hdmi_port;
	}
	
	/**
	 * Unpacks the 16-bit vendor field in EDID bytes 8-9 into three letters of five bits each, with
	 * 1 mapping to 'A'; for example 0x0421 splits into 1, 1, 1 and gives "AAA".
	 */
	private String GetVendorIdFromHDMIEDIDInfo(byte[] edid) {					
		
		String vendor_string = null;
		
		//vendor, edid[8], edid[9]
		int vendor_id = (edid[8] << 8 & 0x0000ff00) + (edid[9] & 0x000000ff);
		char first = (char) (((vendor_id >> 10) & 0x1F) + 'A' - 1);
		char second = (char) (((vendor_id >> 5) & 0x1F) + 'A' - 1);
		char third = (char) (( vendor_id  & 0x1F) + 'A' - 1);

		vendor_string = String.copyValueOf(new char[] {first, second, third});
		
		Log.d(TAG, "GetVendorIdFromHDMIEDIDInfo(Vendor[" + vendor_string + "]");
		
		return vendor_string;
	}
	
	/**
	 * Logs the buffer as hex, sixteen bytes per log line, each line prefixed with the running
	 * index in brackets.
	 */
	private void printEdidData(byte[] data) {
		
		StringBuilder sb = new StringBuilder();		
		int size = data.length;
		
		Log.d(TAG, "printEdidData[" + size + "] = {");
		sb.append(String.format("[00] "));
		
		for(int i=1; i<size; i++) {
			
			sb.append(String.format("%02x ", (data[i-1] & 0x000000ff)));
			
			if(i%16 == 0) {
				Log.d(TAG, sb.toString());
				sb.delete(0, sb.length() - 1);
				sb.append(String.format("[%02d] ", i));
			}
		}		
	}		
	
	
	@Override
	public void handleBroadcast(String action, Map<String, String> inputData) {
		Log.v(TAG, "got local action = [" + action + "]");
		
		if (INTENT_AUTO_PAIRING.equals(action)) {
			Log.d(TAG, "INTENT_AUTO_PAIRING");
			
		}else if (INTENT_HDMI_EDID_DATA.equals(action)) {
			
			int length = 0;
			byte[] edid = null;
			String vendor = null;			
			String edid_data = inputData.get("edid");
			
			if(edid_data != null)	{
				// The edid extra is a hex string, two digits per byte.
				mEdidRawData = hexStringToByteArray(edid_data);				
			}
			else	{
				mEdidRawData = null;
			}
			
			if(mEdidRawData != null) {
				length = mEdidRawData.length;
			}
			
			mEnableEdid = false;
			Log.d(TAG, "INTENT_HDMI_EDID_DATA" + 
							"[" + byteArrayToHexString(mEdidRawData) + "]" +
							" length[" + length + "]");
						
			// Only 128- or 256-byte EDIDs are accepted; any other length leaves mEnableEdid false
			// and ends in the not-supported reply below.
			if((length == 128) || (length == 256))	{															
							
				short vendor_id = (short) ((mEdidRawData[8] << 8 & 0x0000ff00)
											+ (mEdidRawData[9] & 0x000000ff));
				
				// Read as a signed short, the vendor field must be positive, so zero or a value
				// with the top bit set is rejected.
				if(vendor_id > 0)	{						
					mEdidRawVendor = vendor_id;
					vendor = GetVendorIdFromHDMIEDIDInfo(mEdidRawData);
					mEdidVendor = vendor;
					if(mEdidVendor != null)	{
						mEdidTVVendorFullName = BLEUtil.ConvertEdidVendorToStringVender(mEdidVendor);
																				
						if(mEdidTVVendorFullName != null)	{
							Log.d(TAG, "INTENT_HDMI_EDID_DATA" +
									" TV Vendor[" + mEdidVendor + "] [" +
									mEdidTVVendorFullName + "]");
							
							// A 128-byte EDID is copied into a zero-filled 256-byte buffer so the
							// port scan can index up to 255; with only zeros in that half it finds
							// nothing and the port becomes -1.
							if(length == 256)	{
								edid = mEdidRawData;
							}
							else	{
								Log.d(TAG, "edid length is not equal 256 bytes");
								
								edid = new byte[256];
								
								System.arraycopy(mEdidRawData, 0, edid, 0, 128);		
							}
							
							mEdidExtPort = GetHDMIPortFromHDMIEDIDInfo(edid);
							Log.d(TAG, "INTENT_HDMI_EDID_DATA" +
											" TV HDMI Port[" + mEdidExtPort + "]");
							mEnableEdid = true;
						}											
					}								
				}
			
			}			
			
			// A usable EDID sends the PID request right away; otherwise manual set gets an empty
			// brand and total -1.
			if(mEnableEdid)	{					
				mSmartSetProtocol.SendBleCommand_SetNumberByPIDRequest(mEdidRawVendor,
						(short) 0, mEdidExtPort);
			}
			else {
				Log.d(TAG, "INTENT_HDMI_EDID_DATA" +
							" Current TV HDMI EDID not Supported!!!");
				
				mEnableEdid = false;
				Map<String, String> data_map = new HashMap<String, String>();
				data_map.put("brand_name", "");
				data_map.put("total_index", Integer.toString(-1));
				manualSet.handleBroadcast(INTENT_BRAND_NAME_AND_TOTAL_INDEX, data_map);
			}
			
		} else if (INTENT_REQUEST_BATTERY_VALUE.equals(action)) {
			
			Log.d(TAG, "INTENT_REQUEST_BATTERY_VALUE");
			
			mSmartSetProtocol.SendBleCommand_RequestBatteryValue();
		} else if (INTENT_REQUEST_VERSION.equals(action)) {
			
			Log.d(TAG, "INTENT_REQUEST_VERSION");
			
			mSmartSetProtocol.SendBleCommand_RequestVersion();
			
		} else if (INTENT_MANUALSET_ACTIVITY_SELECT_VID.equals(action)) {
			String vid_data = inputData.get("vid");
			int vid = ParseUtils.parseInt(vid_data, 0);
			
			Log.d(TAG, "INTENT_MANUALSET_ACTIVITY_SELECT_VID : vid = [" + vid + "]");
			
			mSmartSetProtocol.SendBleCommand_TotalIndexRequestWithVid((short) vid);

		} else if (INTENT_MANUALSET_ACTIVITY_START_SUCCESS.equals(action)) {
			
			Log.d(TAG, "INTENT_MANUALSET_ACTIVITY_START_SUCCESS");
			
			// Manual-set start and stop responses pass 2, while the auto-scan paths pass 1.
			mSmartSetProtocol.SendBleCommand_SetStartResponse((byte) 2);
		} else if (INTENT_MANUALSET_ACTIVITY_STOP_SUCCESS.equals(action)) {
			
			mSmartSetProtocol.SendBleCommand_SetStopResponse((byte) 2);
		}else if (INTENT_MANUALSET.equals(action)) {
			
			Log.d(TAG, "INTENT_MANUALSET");
			
			// The start request is sent right after ConnectGatt, without waiting for a connection
			// result.
			mSmartSetProtocol.setSmartSetMode(SmartSetBleDefine.MODE_MANUALSET);		
			
			if (mSmartSetProtocol.getBLEGattConnect() == false) {	
				ConnectGatt();
			}
			
			mSmartSetProtocol.SendBleCommand_SetStartRequest((byte) 2);
			
		} else if (INTENT_AUTOSCAN.equals(action)) {
			
			Log.d(TAG, "INTENT_AUTOSCAN");
						
			// The start request is only sent when the link is already up; otherwise the scan UI is
			// closed and a connection is started.
			if (mSmartSetProtocol.getBLEGattConnect() == false) {						
				
				SendToAutoScan("com.galdato.autocodescan.SERVICE_ACT_CLOSE", 0);
							
				ConnectGatt();
			}
			else {						
				mSmartSetProtocol.setSmartSetMode(SmartSetBleDefine.MODE_AUTOSCAN);
				
				autoScanHandler.sendEmptyMessage(16);
			}			
		}

		else if (INTENT_INDEX_VOL_UP.equals(action)
				|| INTENT_INDEX_VOL_DOWN.equals(action) ) {						
			
			String index_data = inputData.get("index");
			int index = ParseUtils.parseInt(index_data, -1);
			
			// Only the low byte of the index is sent, so index 300 goes out as 44; key 5 is used
			// for up and 6 for down, and a missing or unparsable index sends nothing.
			if( index != -1 ) {
				byte key = 0;				
				
				if( INTENT_INDEX_VOL_UP.equals(action) ) key = 5;
				else if( INTENT_INDEX_VOL_DOWN.equals(action) ) key = 6;					
				
				mSmartSetProtocol.SendBleCommand_SendIRRequest((short) (index & 0x000000ff),
						key);
			}			

		} else if (INTENT_MANUALSET_ACITIVITY_SELECT_RCU_INDEX.equals(action)) {				
										
			// Clearing mEnableEdid makes the next total-index reply go out as a plain TOTAL_INDEX
			// without a brand name.
			mEnableEdid = false;
			
			String index_data = inputData.get("rcu_index");
			int index = ParseUtils.parseInt(index_data, -1);									
			
			Log.d(TAG, "INTENT_MANUALSET_ACTIVITY_SELECT_INDEX : index = [" + index + "]");
			
			// A missing or unparsable index goes out as -1.
			mSmartSetProtocol.SendBleCommand_TotalIndexRequestWithIndex((short) index);
		} 
		
		else if( INTENT_REQUEST_TOTAL_INDEX_WITH_VID.equals(action)) {			
			
			SmartSetLog.v("CMD_TOTAL_INDEX_REQUEST_WITH_VID (manual)");
			
			if(mEdidRawData == null)	{
				SmartSetLog.v("CMD_TOTAL_INDEX_REQUEST_WITH_VID mEdidRawData NULL");					
			}
			else	{
				// Cleared for the same reason as in the index selection above: the reply then
				// carries no brand name.
				mEnableEdid = false;
				short vendor = (short) ((mEdidRawData[8] << 8 & 0x0000ff00) + 
						(mEdidRawData[9] & 0x000000ff));
				mSmartSetProtocol.SendBleCommand_TotalIndexRequestWithVid(vendor);
			}									
		} 
		
		else if( INTENT_SET_STOP_REQUEST.equals(action) ) {				
			Log.d(TAG, "INTENT_SET_STOP_REQUEST");
			
			mSmartSetProtocol.SendBleCommand_SetStopRequest((byte) 2);
		} 
		
		else if(INTENT_RESET_STOP_REQUEST.equals(action)){

			Log.d(TAG, "INTENT_RESET_STOP_REQUEST");								
			// Without a link the stop is completed locally by doConfirmOrStop instead of sending
			// the reset request.
			if(mSmartSetProtocol.getBLEGattConnect())	{						
				mSmartSetProtocol.SendBleCommand_ResetStopRequest((byte) 2);
			}
			else	{	
				doConfirmOrStop();
			}						
		}

		else if ("com.galdato.autocodescan.ACT_SERVICE_STATUS".equals(action)) {
			// Each status action overwrites mIRIndex from its index extra (default 1) before the
			// mode-specific handling below.
			int mode = 0;
			String act_service_data = inputData.get("autocodescan_act_service_data");
			
			mode = ParseUtils.parseInt(act_service_data, 65);
			
			String act_service_index = inputData.get("autocodescan_act_service_index");
			
			mIRIndex = ParseUtils.parseInt(act_service_index, 1);

			if (mode == SmartSetBleDefine.AUTOCODESCAN_MODE_START) { // Auto Scan Start
				SmartSetLog.v("Receive AUTOCODESCAN_MODE_START");

				mIRIndex = 1;

				mVolSendCount = 0;

				// Starts the volume check with a VOL_UP sent after 10 seconds.
				sendToRCUIRRequest(SmartSetBleDefine.START_KEY_VOL_UP);

			} else if (mode != SmartSetBleDefine.AUTOCODESCAN_MODE_VOL_CONTROL
					&& mode != SmartSetBleDefine.AUTOCODESCAN_MODE_VOL_CHECK) {
				// RETRY moves to the next code set, not past mTotalIndex, and restarts the volume
				// check with VOL_UP after 3 seconds.
				if (mode == SmartSetBleDefine.AUTOCODESCAN_MODE_RETRY) {
					mAutoCodeScanSave = 0;
					if (mIRIndex < mTotalIndex)
						mIRIndex++;

					mVolSendCount = 0;
					sendToRCUIRRequest(SmartSetBleDefine.RESTART_KEY_VOL_UP);
				} else if (mode == SmartSetBleDefine.AUTOCODESCAN_MODE_SUCCESS) {
					mAutoCodeScanSave = 1;
				} else if (mode == SmartSetBleDefine.AUTOCODESCAN_MODE_FAIL) {
					mAutoCodeScanSave = 2;
				}
			} else {// mode 69 or 70
				mAutoCodeScanSave = 0;
			}
		} else if ("com.galdato.autocodescan.ACT_SERVICE_CLOSE".equals(action)) {

			// Close ends auto scan: mode 0, every pending delayed IR request and message on
			// autoScanHandler dropped, and the kept outcome picks the final command: 1 sends a
			// stop request, anything else a reset-stop request.
			mSmartSetProtocol.setSmartSetMode(0);
			autoScanHandler.removeCallbacksAndMessages(null);

			// Read and then cleared, so a later close without a new status does not repeat a
			// success.
			int mAutoCodeScanSave = this.mAutoCodeScanSave;

			this.mAutoCodeScanSave = 0;

			if (mAutoCodeScanSave == 1) {
				mSmartSetProtocol.SendBleCommand_SetStopRequest((byte) 1);
			} else {
				mSmartSetProtocol.SendBleCommand_ResetStopRequest((byte) 1);
			}

		}
	}

	/**
	 * Only stores the remote's name and address and the main-thread handler; the protocol object
	 * is created later in startup.
	 */
	public SmartSetServer(Context context, String name, String addr) {
		this.context = context;
		
		mDeviceName = name;
		mDeviceAddr = addr;
		
		mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Two-state TV check keyed by mAutoScanTVCheck. From 1, a STANDBY in auto-scan mode sets mode
	 * 54 and returns to 0. From 0, status 0 sets mode 53, moves to 1, steps mIRIndex back by one
	 * (not below 1) and tells the scan UI; this branch does not check the mode. Both cancel every
	 * autoScanHandler task, including a scheduled IR send, stop power polling, and notify the
	 * remote now or after the outstanding IR reply.
	 */
	private void CheckPowerStatus(int status) {
		if (mAutoScanTVCheck == 1 && status == POWER_STATUS_STANDBY &&
				mSmartSetProtocol.getSmartSetMode() == SmartSetBleDefine.MODE_AUTOSCAN) {
			autoScanHandler.removeCallbacksAndMessages(null);
			RequestTvPowerStatusIntent(false);
			mAutoScanMode = 54;
			mAutoScanTVCheck = 0;
			
			if (mIRSendMsg == false) {
				mSmartSetProtocol.SendBleCommand_NotifyTVStatus((byte) status);
			} else {
				mPowerStatusSendMsg = true;				
			}
		} else if (mAutoScanTVCheck == 0 && status == 0) {
			autoScanHandler.removeCallbacksAndMessages(null);
			RequestTvPowerStatusIntent(false);
			mAutoScanMode = 53;
			mAutoScanTVCheck = 1;
			if (mIRIndex > 1)
				mIRIndex -= 1;
			
			if (mIRSendMsg == false) {
				mSmartSetProtocol.SendBleCommand_NotifyTVStatus((byte) status);
			} else {
				mPowerStatusSendMsg = true;				
			}
			
			SendToAutoScan("com.galdato.autoscan.AUTOSCAN_EVENT", mAutoScanMode);
		}
	}

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that builds
	 * this object. Messages 32 and 36 post delayed runnables on this same handler, which is why
	 * removeCallbacksAndMessages(null) also drops them.
	 */
	Handler autoScanHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 32: // total index request
				autoScanHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {												
						SmartSetLog.v("customHandler CMD_TOTAL_INDEX_REQUEST");
						
						if(mEdidRawData != null)	{
							short vendor = (short) ((mEdidRawData[8] << 8 & 0x0000ff00) + 
									(mEdidRawData[9] & 0x000000ff));
							mSmartSetProtocol.SendBleCommand_TotalIndexRequestWithVid(vendor);
						}
						else	{
							SmartSetLog.v("CMD_TOTAL_INDEX_REQUEST mEdidRawData NULL");
						}
					}
				}, 1000);
				break;
			case 16: // set start request
				mSmartSetProtocol.SendBleCommand_SetStartRequest((byte) 1);
				break;
			case 36: // send IR request after arg1 ms
				// arg1 holds the delay chosen in sendToRCUIRRequest. The runnable reads mSendIRKey
				// and mIRIndex when it fires, not when it is scheduled.
				int delay_time = msg.arg1;					

				autoScanHandler.postDelayed(new Runnable() {
					public void run() {

						// Marks the request as outstanding so CheckPowerStatus holds back TV
						// status until the cmd 37 reply.
						mIRSendMsg = true;

						SmartSetLog.v("ir request handler");

						if (mSendIRKey == SmartSetBleDefine.KEY_VOL_UP) {

							mAutoScanMode = 69;

							SendToAutoScan("com.galdato.autocodescan.SERVICE_ACT_STATUS", mAutoScanMode);
						} else {

							SendToAutoScan("com.galdato.autoscan.AUTOSCAN_EVENT", 50);
						}

						mSmartSetProtocol.SendBleCommand_SendIRRequest((short) mIRIndex, (byte) mSendIRKey);

						mSendIRKey = 0;
					}
				}, delay_time);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Message 48 is the PID-request retry, repeated every second while in auto-set mode until
	 * notifications are confirmed; message -1 is the no-response timeout armed by
	 * sendAutoSetResponse.
	 */
	Handler autoSetHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			
			case 48:	
				SmartSetLog.v("autoSetHandler SmartSetBleDefine.CMD_SET_NUMBER_BY_PID_REQUEST" +
								" SmartSetMode[" + mSmartSetProtocol.getSmartSetMode() + 
								"] mNotiEnableResponsed[" + mNotiEnableResponsed + "]");									
				
				if(mSmartSetProtocol.getSmartSetMode() == SmartSetBleDefine.MODE_AUTOSET)	{
					if(mNotiEnableResponsed == true)	{
						mSmartSetProtocol.SendBleCommand_SetNumberByPIDRequest(mEdidRawVendor,
								(short) 0, mEdidExtPort);
					}
					else	{
						sendAutoSetCommand((byte) 48, 1000);
					}					
				}				
				break;
				
			case -1: // written command not responded
				if(mSmartSetProtocol.getSmartSetMode() == SmartSetBleDefine.MODE_AUTOSET)	{
					
					byte command = (byte) msg.arg1;	
					
					SmartSetLog.v("autoSetHandler SmartSetBleDefine.WRITEN_COMMAND_NOT_RESPPONSED" +
								" cmd[" + String.format("0x%02x ", (command & 0x000000ff)) + "]");
					
					// Only an unanswered 48 drops the link, and only when always-connect is off
					// and the link is up.
					if(command == 48)	{
						if(mSmartSetProtocol.getAllwaysConnect() == false)	{
							if(mSmartSetProtocol.getBLEGattConnect())	{
								DisconnectGatt();
							}
						}						
					}

					//no response
					removeAutoSetCommand((byte) 48);					
					
					mSmartSetProtocol.setSmartSetMode(0);
				}
				break;
				
			}
			

		}
	};

	public void DisconnectGatt()	{						
		
		mSmartSetProtocol.disconnectGatt();
		mReservedSmartSetCommand = 0;	               
	}

	/**
	 * Clears the discovery and notification flags before connecting, so only callbacks from this
	 * connection can set them.
	 */
	private boolean ConnectGatt()	{
		
		mDiscoveryService = false;
		mNotiEnableResponsed = false;				
		
		return mSmartSetProtocol.connectGatt();
	}
	
	/**
	 * Does nothing without an autoSet handler. Event and close actions carry the mode and the
	 * current mIRIndex, the status action carries only the mode, and any other action gets an
	 * empty map.
	 */
	private void SendToAutoScan(String action, int mode) {

		SmartSetLog.v("SendToAutoScan mode = " + mode);

		if (autoSet == null) {
			return;
		}			
		
		Map<String, String> data_map = new HashMap<String, String>();
		
		if (action.equals("com.galdato.autoscan.AUTOSCAN_EVENT")
				|| action.equals("com.galdato.autoscan.CLOSE_ACTIVITY")) {
			data_map.put("autoscan_mode", Integer.toString(mode));
			data_map.put("autoscan_index", Integer.toString(mIRIndex));
		} else if (action.equals("com.galdato.autocodescan.SERVICE_ACT_STATUS")) {
			data_map.put("autocodescan_service_act_data", Integer.toString(mode));
		}

		autoSet.handleBroadcast(action, data_map);
	}

	/**
	 * Maps a request code to an IR key and a delay, then hands the delay to autoScanHandler as
	 * message 36; for example RESTART_KEY_VOL_UP sets VOL_UP with 3000 ms. Request 33 also
	 * restarts from code set 1 and turns power polling on. An unlisted code keeps the previous
	 * mSendIRKey and uses delay 0.
	 */
	private void sendToRCUIRRequest(int request) {

		Message send_msg = new Message();

		int delay = 0;

		switch (request) {
		case SmartSetBleDefine.START_KEY_VOL_UP:
			mSendIRKey = SmartSetBleDefine.KEY_VOL_UP;

			delay = 10000;

			SmartSetLog.v("send ir request start key vol up");

			break;

		case SmartSetBleDefine.RESTART_KEY_VOL_UP:
			mSendIRKey = SmartSetBleDefine.KEY_VOL_UP;
			delay = 3000;

			SmartSetLog.v("send ir request restart key vol up");

			break;

		case SmartSetBleDefine.KEY_VOL_UP:
			mSendIRKey = SmartSetBleDefine.KEY_VOL_UP;

			delay = 100;

			SmartSetLog.v("send ir request key vol up");

			break;

		case SmartSetBleDefine.KEY_VOL_DOWN:
			mSendIRKey = SmartSetBleDefine.KEY_VOL_DOWN;

			delay = 100;

			SmartSetLog.v("send ir request key vol down");

			break;

		case 35:
			mSendIRKey = 3;
			delay = 3000;

			break;

		case 34:
			mSendIRKey = 2;
			delay = 1000;

			break;

		case 36:
			mSendIRKey = 2;
			delay = 5000;

			break;

		case 33:
			mIRIndex = 1;

			RequestTvPowerStatusIntent(true);

			mSendIRKey = 3;

			delay = 1000;

			break;
		default:
			break;

		}

		send_msg.what = 36;
		send_msg.arg1 = delay;

		autoScanHandler.sendMessage(send_msg);
	}

	/**
	 * Broadcasts the TV power status request with the flag extra; true is passed when an IR step
	 * begins, and false once CheckPowerStatus has seen a change.
	 */
	private void RequestTvPowerStatusIntent(boolean flag) {

		Intent intent = new Intent();
		intent.setAction(INTENT_REQ_POWERSTATUS);
		intent.putExtra("flag", flag);
		context.getApplicationContext().sendBroadcast(intent);

		SmartSetLog.v("RequestTvPowerStatusIntent [" + intent + "] flag[" + flag + "]");
	}
	
	public void forceDisconnect()	{
		DisconnectGatt();
	}
	
	/**
	 * Runs getprop and returns the value from the first output line of the form [key]: [value]
	 * whose key matches. The pattern needs a non-empty value, so an empty property, a missing key
	 * or any exception yields defaultValue.
	 */
	private String getProperty(String key, String defaultValue) {
	    String value = defaultValue;
	    ArrayList<String> props = new ArrayList<String>();
	    Pattern pattern = Pattern.compile("\\[(.+)\\]: \\[(.+)\\]");
	    Matcher matcher = null;
	    Process process = null;
	    BufferedReader buffreader = null;
	    try {
	        process = Runtime.getRuntime().exec("getprop");
	        buffreader = new BufferedReader(new InputStreamReader(
	        process.getInputStream()));
	        String line = "";
	        while ((line=buffreader.readLine()) != null) {
	            props.add(line);
	            matcher = pattern.matcher(line);
	            if (matcher.find()) {
	            MatchResult result = matcher.toMatchResult();
	            if (result.group(1).equals(key)) {
	            value = result.group(2);
	            return(value);
	            }
	            }
	        }
	        buffreader.close();
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        if (buffreader != null) {
	            try {
	                buffreader.close();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	        if (process != null) {
	            process.destroy();
	        }
	    }
	    return value;       
	} 
	
	/**
	 * Two hex digits per byte, so "1A2B" gives {0x1A, 0x2B}; the string is expected to have even
	 * length.
	 */
	private byte[] hexStringToByteArray(String s) {

		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}
	
	/**
	 * null gives an empty string; {0x1A, 0x2B} gives "1a 2b " with a trailing space.
	 */
	private String byteArrayToHexString(byte[] array) {

		StringBuilder sb = new StringBuilder();
		
		if(array == null) {
			return sb.toString();
		}
		
		int length = array.length;
		
		for(int i=0; i<length; i++) {
			
			sb.append(String.format("%02x ", (array[i] & 0x000000ff)));			
		}
		
		return sb.toString();
	}
	
	/**
	 * Queues the handler message whose what is the command byte after timeout ms; with 48 this
	 * re-enters the PID retry in autoSetHandler.
	 */
	private void sendAutoSetCommand(byte command, int timeout)	{
		SmartSetLog.v("sendAutoSetCommand cmd[" + 
				String.format("0x%02x ", (command & 0x000000ff)) + "]");
		
		Message message = Message.obtain();
		message.what = command;				
					
		autoSetHandler.sendMessageDelayed(message, timeout);		
	}
	
	/**
	 * The byte widens with its sign, so (byte) -1 removes the timeout message whose what is -1.
	 */
	private void removeAutoSetCommand(byte command)	{
		SmartSetLog.v("removeAutoSetCommand(cmd[" + 
				String.format("0x%02x ", (command & 0x000000ff)) + "])");				
		autoSetHandler.removeMessages(command);
	}
	
	/**
	 * Reports whether a no-response timeout is still armed.
	 */
	private boolean IsExsitAutoSetResponseMessage()	{
		SmartSetLog.v("IsExsitAutoSetResponseMessage");		
		return autoSetHandler.hasMessages(-1);
	}
	
	/**
	 * Re-arms rather than stacks the timeout: any earlier -1 message is removed before a new one
	 * is queued for DELAY_TIME_SENDCOMMAND ms with the command in arg1.
	 */
	private void sendAutoSetResponse(byte command)	{
		removeAutoSetCommand((byte) -1);
				
		SmartSetLog.v("sendAutoSetResponse WRITEN_COMMAND_NOT_RESPPONSED cmd[" + 
						String.format("0x%02x ", (command & 0x000000ff)) + "]");				
		
		Message message = Message.obtain();
		message.what = -1;
		message.arg1 = command;
					
		autoSetHandler.sendMessageDelayed(message, DELAY_TIME_SENDCOMMAND);		
	}
	
	/**
	 * Tells manual set the session was confirmed or stopped, then disconnects and sets the mode to
	 * 0; this path disconnects without checking always-connect.
	 */
	private void doConfirmOrStop() {
		manualSet.handleBroadcast(INTENT_MANUALSET_CONFIRMED_OR_STOPPED, new HashMap<String, String>());
		DisconnectGatt();
		
		mSmartSetProtocol.setSmartSetMode(0);
	}
	
	/**
	 * autoSet may stay null, because both places that call it check for null first.
	 */
	public void setAutoSet(BroadcastHandler handler) {
		autoSet = handler;
	}
	
	/**
	 * manualSet is called without null checks, so it must be set before EDID, manual-set, timeout
	 * or disconnect events arrive.
	 */
	public void setManualSet(BroadcastHandler handler) {
		manualSet = handler;
	}
	
	/**
	 * Only unregisters the receiver added in startup; the protocol link is left as it is.
	 */
	public void shutdown() {
		Log.i(TAG, "shutdown");
		
		context.unregisterReceiver(mSmartSetReceiver);
	}
	
	/**
	 * Any property value other than "1" turns that switch off. The protocol is created and started
	 * with the listener attached before the receiver is registered, so power intents already find
	 * a protocol object.
	 */
	public void startup() {
		Log.d(TAG, "startup");
		
		String value1 = getProperty("galdato.smartset.rcu.enable.ble", "1");
		String value2 = getProperty("galdato.smartset.rcu.enable.bt", "0");
		String value3 = getProperty("galdato.smartset.rcu.enable.autopairing", "1");

		
		if(value1.equals("1"))	{
			mEnableBLE = true;
		}
		else	{
			mEnableBLE = false;
		}
		
		if(value2.equals("1"))	{
			mEnableBT = true;
		}
		else	{
			mEnableBT = false;
		}

		if(value3.equals("1"))	{
			mEnableAutoPairing = true;
		}
		else	{
			mEnableAutoPairing = false;
		}
		
		Log.d(TAG, "ostartup(RCU Name[" + mDeviceName + "] Enable BLE[" + mEnableBLE + 
				"] Enable BT[" + mEnableBT + "]" + " Enable AutoPairing[" + mEnableAutoPairing + "])");
		
		mSmartSetProtocol = new SmartSetProtocol(context, mDeviceName, mDeviceAddr);
		mSmartSetProtocol.setSmartSetProtocolListener(mSmartSetProtocolListener);
		mSmartSetProtocol.startup();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(INTENT_HDMI_PLUGGED);
		intentFilter.addAction(INTENT_SEND_POWERSTATUS);
		intentFilter.addAction(INTENT_HDMI_AUDIO_PLUG);
		intentFilter.addAction(INTENT_REQ_POWERSTATUS);
		intentFilter.addAction(INTENT_SCREEN_ON);
		intentFilter.addAction(INTENT_SCREEN_OFF);
		
		context.registerReceiver(mSmartSetReceiver, intentFilter);
	}
	
	/**
	 * Only the power status action changes state; the HDMI, audio and screen actions are logged. A
	 * STANDBY status, if not yet flagged, sets isCheckSmartSetFind and calls
	 * CheckPowerStatus(POWER_STATUS_ON); a later ON clears the flag and calls
	 * CheckPowerStatus(POWER_STATUS_STANDBY). A timeout right after ON is handled like STANDBY.
	 */
	private final BroadcastReceiver mSmartSetReceiver = new BroadcastReceiver() {
	    
		@Override
	    public void onReceive(Context context, Intent intent) {
			
	        String action = intent.getAction();
	        Log.v(TAG, "got Intent !! Action = [" + action + "]");
	      
	        if (INTENT_HDMI_PLUGGED.equals(action)) {

	            boolean state = intent.getBooleanExtra("state", false);
	            
	            if (state) {                
	                
	            	Log.v(TAG, "INTENT_HDMI_PLUGGED status: plugged");
	            	                
	            	            	
	            } else {
	                
	            	Log.v(TAG, "INTENT_HDMI_PLUGGED status: unplugged");
	            	              
	            	
	            }
	        } else if(INTENT_SEND_POWERSTATUS.equals(action)) {

	            int what = intent.getIntExtra("status", -1);
	            String text = null;
	            
	            if(what == POWER_STATUS_ON)	{
	            	
	            	text = "INTENT_SEND_POWERSTATUS POWER_STATUS_ON";
	            	Log.v(TAG, text + "[" + what + "]");
	            	
	            	if(isCheckSmartSetFind) {	                	
	            		
	            		isCheckSmartSetFind = false;
	            		
	            		CheckPowerStatus(POWER_STATUS_STANDBY);	                	                	
	            	}
	            	
	            }
	            else if(what == POWER_STATUS_STANDBY)	{
	            	
	            	text = "INTENT_SEND_POWERSTATUS POWER_STATUS_STANDBY";
	            	Log.v(TAG, text + "[" + what + "]");
	            	
	            	if(!isCheckSmartSetFind)	{
	            		
	            		isCheckSmartSetFind = true;	                		
	                	
	                	CheckPowerStatus(POWER_STATUS_ON);
	            	}	                			                
	            }
	            else if(what == POWER_STATUS_TRANSIENT_TO_ON)	{
	            	
	            	text = "INTENT_SEND_POWERSTATUS POWER_STATUS_TRANSIENT_TO_ON";
	            	Log.v(TAG, text + "[" + what + "]");
	            }
	            else if(what == POWER_STATUS_TRANSIENT_TO_STANDBY)	{
	            	
	            	text = "INTENT_SEND_POWERSTATUS POWER_STATUS_TRANSIENT_TO_STANDBY";
	            	Log.v(TAG, text + "[" + what + "]");
	            }
	            else if(what == POWER_STATUS_TIMEOUT)	{
	            	
	            	text = "INTENT_SEND_POWERSTATUS TIMEOUT";
	            	Log.v(TAG, text + "[" + what + "]");	 
	            	if(mOldCecPowerStatus == POWER_STATUS_ON && 
	            			!isCheckSmartSetFind)	{
	            		isCheckSmartSetFind = true;	                		
	                	
	                	CheckPowerStatus(POWER_STATUS_ON);
	            	}
	            }
	            
	            // Stored for every status, transient ones included, so the timeout check only
	            // reacts when the status just before it was ON.
	            mOldCecPowerStatus = what;	                    
	                  
	        } else if(INTENT_HDMI_AUDIO_PLUG.equals(action)) {

	            Log.v(TAG, "android.media.action.HDMI_AUDIO_PLUG");

	            int state = intent.getIntExtra("state", 0);
	            
	            if (state != 0) {                
	                
	            	Log.v(TAG, "INTENT_HDMI_AUDIO_PLUG status: audio plugged: " + state);
	            	                
	            } else {
	                
	            	Log.v(TAG, "INTENT_HDMI_AUDIO_PLUG status: audio unplugged");
	            	                
	            }
	        } else if(INTENT_SCREEN_ON.equals(action)){
	        	
	        	Log.v(TAG, "INTENT_SCREEN_ON");
	        } else if(INTENT_SCREEN_OFF.equals(action)){
	        	
	        	Log.v(TAG, "INTENT_SCREEN_OFF");			
	        }
	        
	    }
	};
	
}
