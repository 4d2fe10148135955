/*
 * Runs a Bluetooth LE firmware upgrade of one remote device through a single shared instance.
 * startConnect opens the GATT client, and gattCallback then chains service discovery, notification
 * enabling, a version read, a battery read and an MTU request; discovery stores the control
 * characteristic that otaByteArray and otaData require. An upgrade runs on a PriorityTaskExecutor
 * thread as a fixed command sequence: device type query, base address query, 4096-byte page
 * erases, chunked data writes, then a CRC and length packet. Each step sends a packet and blocks
 * on lock until onCharacteristicChanged stores the reply in the firmwareData field and sets
 * responseReceived; the upgrade thread then parses that reply. Every upgrade ends by dropping the
 * control characteristic and closing the client, so a new connection and discovery must happen
 * before the next one.
 */
package com.lorvoza.otalibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class OTAManager {
    /**
     * The JVM creates instance when SingletonHolder is first loaded, so getInstance returns the
     * same OTAManager every time without explicit locking.
     */
    public static class SingletonHolder {
        private static final OTAManager instance = new OTAManager();

        public static OTAManager get() {
            return instance;
        }
    }

    public static OTAManager getInstance() {
        return SingletonHolder.get();
    }

    //程序升级需要的数据------------------start----------------------------------------------
    private final static String TAG = "XH_" + OTAManager.class.getSimpleName();
    /**
     * Rebuilt by initData: cleared, then given one entry for the version service/characteristic
     * pair and one for the battery pair.
     */
    private List<DeviceInfo> deviceInfoList = new ArrayList<>();//特征参数记录
    private Context context;
    //写完毕标识
    private volatile boolean writeDone = false;
    /**
     * Holds the value of the most recent notification, not the firmware image; methods whose image
     * parameter has the same name reach this field through this.firmwareData.
     */
    private byte[] firmwareData = null;
    //固件更新
    private int flashBaseAddress = 80 * 1024;
    private int startAddress = 0x00;//从0开始开启OTA进入值
    /**
     * The upgrade thread waits on this monitor with a timeout; onCharacteristicChanged and
     * onCharacteristicRead call notifyAll on it.
     */
    private final Object lock = new Object();
    /**
     * Only onCharacteristicChanged sets it; the upgrade thread clears it before each awaited
     * command and checks it after the wait.
     */
    private boolean responseReceived = false;
    private BluetoothGatt gatt = null;
    private OtaPacketBuilder commandSender;
    /**
     * Characteristic ff01 from the fe00 service, found during discovery; it must be non-null for
     * otaByteArray and otaData to start, and each upgrade clears it when it ends.
     */
    private BluetoothGattCharacteristic controlCharacteristic;
    private BluetoothDevice device;
    private OtaCallback callback;

    /**
     * Spin count of erasePages' wait for a write acknowledgement.
     */
    private int retryCounter;

    /**
     * Bytes per write-data packet; only the final packet can be shorter, and onMtuChanged leaves
     * this value unchanged.
     */
    private int mtuChunkSize = 110;
    /**
     * Upper bound in milliseconds for each wait on a command reply, except the final 3000 ms wait.
     */
    private int timeoutMs = 5000;

    /**
     * False while connected, so a failed send is retried every 50 ms until it succeeds; a
     * disconnect sets it true, and the upgrade then returns at its next failed send.
     */
    private boolean retryOnError = true;

    /**
     * Nulls the field after closing, so repeated calls return at once.
     */
    private void closeGatt() {
        if (gatt == null) {
            return;
        }

        gatt.close();
        gatt = null;
    }

    private OTAManager() {
    }

    /**
     * Table-driven update over len bytes from off: each byte is XORed with crc / 256, the low 8
     * bits index CRC_TABLE, and the entry is XORed into crc shifted left by 8.
     */
    private int updateCrc32(int crc, byte[] buf, int off, int len) {
        while (len-- != 0) {
            crc = (crc << 8) ^ OtaConstants.CRC_TABLE[((crc / 256) ^ buf[off++]) & 0xff];
            crc &= -1;
        }
        crc &= -1;
        return crc;
    }

    /**
     * Walks data in 256-byte blocks, skips the first, and feeds every later block to updateCrc32
     * with each byte inverted. For 600 bytes: bytes 0-255 are skipped, 256-511 are processed, then
     * 512-599 through a reallocated 88-byte buffer. Input of 256 bytes or fewer yields 0.
     */
    private int computeCrc32(byte[] data) {
        int crc = 0;
        byte[] buf = new byte[256];

        int block = 0;
        for (int off = 0; off < data.length; off += 256) {
            int remaining = data.length - off;
            // Only the final partial block shrinks the buffer, so no later iteration needs the
            // full size again.
            if (remaining > 0 && remaining < buf.length) {
                LogUtil.d(TAG, "total2:" + remaining);
                buf = new byte[remaining];
            }
            // The copy is inverted below, leaving the caller's array unchanged.
            System.arraycopy(data, off, buf, 0, buf.length);
            // the first block is left out of the checksum
            if (block == 0) {

            } else {
                for (int j = 0; j < buf.length; ++j) {
                    buf[j] ^= -1;
                }
                crc = updateCrc32(crc, buf, 0, buf.length);
            }
            ++block;
        }

        return crc;
    }

    /**
     * Same checksum as computeCrc32, computed by reading the file at filePath: the first read, up
     * to 256 bytes, is skipped, and block boundaries follow the counts each read returns.
     */
    private int computeFileCrc(String filePath) throws IOException {
        File file = new File(filePath);
        int count = 0;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        InputStream inputStream = new BufferedInputStream(fileInputStream);

        int crc = 0;
        int block = 0;
        byte[] buf = new byte[256];
        try {
        while ((count = inputStream.read(buf, 0, buf.length)) != -1) {
            // the first block is left out of the checksum
            if (block == 0) {

            } else {
                for (int j = 0; j < count; ++j) {
                    buf[j] ^= -1;
                }
                crc = updateCrc32(crc, buf, 0, count);
            }
            ++block;
        }
        } finally {
            // Runs even when a read throws, so the stream is released on every path.
            inputStream.close();
        }

        return crc;
    }

    /**
     * Delegates to writeFirmwareInBlocks on the executor thread.
     */
    private void writeFirmware(byte[] firmwareData) {
        writeFirmwareInBlocks(firmwareData);
    }

    //写入flash-块写入-------------------------------------------
    private synchronized void writeFirmwareInBlocks(byte[] firmwareData) {
        try {
            int total = firmwareData.length;

            // Each command is followed by a wait of up to timeoutMs for a notification.
            // responseReceived is cleared before the command is sent, and only onCharacteristicChanged sets
            // it. A wait that ends without it counts as a timeout and ends the upgrade.
            //等待回复
            responseReceived = false;
            // Command 0 carries no payload; its reply is parsed below for the device type.
            commandSender.sendPacket(0, 0, null, 0, controlCharacteristic, gatt);
            synchronized (lock) {
                lock.wait(timeoutMs);
            }
            if (!responseReceived) {
                callback.onOtaFail("OTA_CMD_NVDS_TYPE B, timeout exits");
                LogUtil.d(TAG, "OTA_CMD_NVDS_TYPE 超时退出！");
                return;
            }

            // Bit 0x10 of the reply's status code picks the address scheme: clear gives type 0,
            // set gives type 1.
            int deviceType = commandSender.getStatusCode(this.firmwareData) & 0x10;
            deviceType = (deviceType == 0x00) ? 0 : 1;
            //等待回复
            responseReceived = false;
            // Command 1's reply carries the base address that readInt extracts below.
            commandSender.sendPacket(1, 0, null, 0, controlCharacteristic, gatt);
            synchronized (lock) {
                lock.wait(timeoutMs);
            }
            if (!responseReceived) {
                callback.onOtaFail("OTA_CMD_GET_STR_BASE, timeout exits");
                LogUtil.d(TAG, "OTA_CMD_GET_STR_BASE 超时退出！");
                return;
            }
            LogUtil.d(TAG, "deviceType：" + deviceType);
            int addr = 0;
            // Type 0 with a reported base of 0 writes from 81920; with any other base it writes
            // from startAddress, 0. Type 1 writes from the reported address itself.
            switch (deviceType) {
                case 0:
                    int baseAddress = commandSender.readInt(this.firmwareData);
                    addr = startAddress;
                    if (baseAddress == addr) addr = flashBaseAddress;
                    break;
                case 1:
                    addr = commandSender.readInt(this.firmwareData);
                    LogUtil.d(TAG, "addr0:" + addr);
                    break;
                default:
                    return;
            }

            // erasePages has already reported the failure, so this returns quietly; finally still
            // closes the connection.
            if (erasePages(addr, total, controlCharacteristic, gatt) == -1) return;
            // One-second pause between the last page erase and the first data write.
            Thread.sleep(1000);

            byte[] chunk = new byte[mtuChunkSize];
            int tempData = 0;//累计写入的数据量
            int preRate = 0;//上一次进度

            // With 250 bytes and 110-byte chunks the offsets are 0, 110, 220; the last chunk is
            // reallocated to 30 bytes, and a start address A is written as A, A+110, A+220.
            for (int offset = 0; offset < firmwareData.length; offset += mtuChunkSize) {
                responseReceived = false;
                LogUtil.d(TAG, "OTA_CMD_WRITE_DATA B");

                int lastLen = 0;//最后一块的长度
                lastLen = firmwareData.length - offset;
                if (lastLen > 0 && lastLen < chunk.length) {
                    LogUtil.d(TAG, "total2:" + lastLen);
                    chunk = new byte[lastLen];
                }
                System.arraycopy(firmwareData, offset, chunk, 0, chunk.length);
                // The send result decides retries: while retryOnError is false the loop sleeps 50
                // ms and resends the same chunk; once true, the upgrade ends without an onOtaFail
                // call.
                while (!commandSender.sendPacket(5, addr, chunk, chunk.length, controlCharacteristic, gatt)) {
                    Thread.sleep(50);
                    LogUtil.d(TAG, "send_data error");
                    if (!retryOnError) continue;
                    return;
                }
                addr += chunk.length;
                tempData += chunk.length;
                // Integer percentage reported only when it rises; 250 bytes in 110-byte chunks
                // gives 44, 88, 100.
                int rate = tempData * 100 / total;
                if (preRate < rate) {
                    preRate = rate;
                    callback.process(preRate);
                }
                //等待消息反馈
                synchronized (lock) {
                    // The flag was cleared before the send, so a reply arriving before this wait
                    // starts still counts.
                    lock.wait(timeoutMs);
                }
                if (!responseReceived) {
                    callback.onOtaFail("OTA_CMD_WRITE_DATA, timeout exits");
                    LogUtil.d(TAG, "OTA_CMD_WRITE_DATA 超时退出！");
                    return;
                }
            }

            // Covers the whole image except its first 256 bytes.
            int crc = computeCrc32(firmwareData);

            //数据包发送完成，发送 CRC32 校验值
            commandSender.sendLongPacket(9, crc, null, (long) total, controlCharacteristic, gatt);
            //等待回复
            responseReceived = false;
            // After command 9 carries the CRC and the total length, the thread waits up to 3000
            // ms; the flag is not checked here, so onOtaSuccess follows once the wait ends.
            synchronized (lock) {
                lock.wait(3000);
            }

            LogUtil.d(TAG, "OTA_CMD_REBOOT");
            callback.onOtaSuccess();
        } catch (Exception e) {
            // Exceptions, including an interrupted wait, are logged and reported as a failure.
            LogUtil.d(TAG, "ex:" + e);
            callback.onOtaFail("OTA exception: " + e);
        } finally {
            LogUtil.d(TAG, "finally:");
            // finally runs on every exit, early returns included, so each attempt ends with the
            // characteristic cleared and the client closed.
            controlCharacteristic = null;
            closeGatt();
        }
    }

    /**
     * Erases ceil(total / 4096) pages from address, stepping 4096 each time: 10000 bytes gives 2
     * remainder 1808, so 3 pages at address, +4096 and +8192. Each page needs a reply notification
     * and then a successful write acknowledgement. Returns -1 after reporting onOtaFail on a
     * timeout, otherwise 0; a total of 0 erases nothing.
     */
    private int erasePages(int address, long total, BluetoothGattCharacteristic controlCharacteristic, BluetoothGatt gatt) {
        long pages = total / 4096;
        if (total % 4096 != 0) {
            pages++;
        }
        for (int page = 0; page < pages; page++) {
            //等待回复
            responseReceived = false;
            writeDone = false;
            commandSender.sendPacket(3, address, null, 0, controlCharacteristic, gatt);
            // An interrupted wait is only logged; the flag check below decides the outcome.
            try {
                synchronized (lock) {
                    lock.wait(timeoutMs);
                }
            } catch (Exception e) {
                LogUtil.d(TAG, "OTA_CMD_PAGE_ERASE " + e.getMessage());
            }
            if (!responseReceived) {
                callback.onOtaFail("OTA_CMD_PAGE_ERASE, timeout exits");
                LogUtil.d(TAG, "OTA_CMD_PAGE_ERASE 超时退出！");
                return -1;
            }
            //等待回调---允许写入
            retryCounter = 0;
            // Busy loop with no sleep until onCharacteristicWrite reports success; every 8000
            // spins command 3 is resent for the same page.
            while (!writeDone) {
                retryCounter++;
                if (retryCounter % 8000 == 0) {
                    LogUtil.d(TAG, "send_data once more");
                    commandSender.sendPacket(3, address, null, 0, controlCharacteristic, gatt);
                    //等待回复
                    responseReceived = false;
                }
            }
            address += 4096;
        }
        return 0;
    }
    //---------------------------end----------------------------

    public void close() {
        // Closes the client without a prior disconnect and leaves controlCharacteristic as it is.
        closeGatt();
    }

    /*
      初始化数据
     **/
    public void initData(Context context) {
        // startConnect passes this context to connectGatt, and both upgrade paths use the
        // commandSender created here, so this must run first.
        this.context = context;
        if (deviceInfoList != null) {
            deviceInfoList.clear();
        }
        commandSender = new OtaPacketBuilder();
        deviceInfoList.add(new DeviceInfo("遥控器版本", "Null",
                OtaConstants.VERSION_SERVICE_UUID, OtaConstants.VERSION_CHARACTERISTIC_UUID));
        deviceInfoList.add(new DeviceInfo("遥控器电量", "Null",
                OtaConstants.BATTERY_SERVICE_UUID, OtaConstants.BATTERY_CHARACTERISTIC_UUID));
    }

    /**
     * @param data
     * @Description: ota升级数据源
     */
    public void otaByteArray(byte[] data) {
        // The callback is invoked directly here and throughout, so setBluetoothDeviceCallback must
        // run before any upgrade or connection.
        if (controlCharacteristic != null) {
            // The image is written on the shared executor at priority 5; this call returns
            // immediately and results arrive through the callback.
            PriorityTaskExecutor.getInstance().execute(() -> writeFirmware(data), 5);
        } else {
            LogUtil.d(TAG, "Please check whether the Bluetooth connection is normal or whether the service exists");
            callback.connectStatus(-1);
        }

    }

    public void otaData(String path) {
        // Same gating as otaByteArray, but the upgrade reads its data from the file at path.
        if (controlCharacteristic != null) {
            PriorityTaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    performFileOta(path);
                }
            }, 5);
        } else {
            LogUtil.d(TAG, "Please check whether the Bluetooth connection is normal or whether the service exists");
            callback.connectStatus(-1);
        }

    }

    /**
     * @param callback
     * @Description:设置是否连接遥控器 ota监听器
     */
    public void setBluetoothDeviceCallback(OtaCallback callback) {
        // Receives connection status, version, battery level, progress, success and failure
        // reports.
        this.callback = callback;
    }

    /**
     * @param bluetoothDevice
     * @Description:与遥控器建立联系
     */
    public void startConnect(BluetoothDevice bluetoothDevice) {
        // Kept so the version report can name the device it came from.
        device = bluetoothDevice;
        // The previous client is disconnected and closed here before the new connection replaces
        // it.
        if (gatt != null) {
            // The previous client is disconnected and released before a new one replaces it.
            gatt.disconnect();
            closeGatt();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // autoConnect is false, and from API 23 the LE transport is requested explicitly.
            gatt = bluetoothDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = bluetoothDevice.connectGatt(context, false, gattCallback);
        }
    }

    /**
     * 连接状态的监听
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            LogUtil.i(TAG, "status: " + status + " newstate: " + newState);
            // Connecting re-enables indefinite send retries, raises the connection priority on API
            // 21+, and starts service discovery, which continues the chain below.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtil.i(TAG, "Connected to GATT server.");
                retryOnError = false;
                callback.connectStatus(0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect makes a running upgrade give up at its next failed send.
                retryOnError = true;
                callback.connectStatus(-1);
                LogUtil.d(TAG, "Disconnected from GATT server.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogUtil.d(TAG, "onServicesDiscovered : " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    // Service fe00 holds ff01, written to as the control characteristic, and ff02,
                    // whose notifications carry the replies.
                    final UUID serviceUuidValue = UUID.fromString("02f00000-0000-0000-0000-00000000fe00");
                    final UUID count = UUID.fromString("02f00000-0000-0000-0000-00000000ff01");
                    final UUID uuidValue = UUID.fromString("02f00000-0000-0000-0000-00000000ff02");
                    //确认uuidService是否存在
                    final List<BluetoothGattService> serviceList = gatt.getServices();
                    if (serviceList == null) {
                        LogUtil.d(TAG, "BluetoothGattService is null");
                        callback.onError("BluetoothGattService is null");
                    }
                    for (int i = 0; i < serviceList.size(); i++) {
                        BluetoothGattService bluetoothGattService = serviceList.get(i);
                        if (bluetoothGattService.getUuid().equals(serviceUuidValue)) {
                            List<BluetoothGattCharacteristic> characteristics = gatt.getService(serviceUuidValue).getCharacteristics();
                            for (int j = 0; j < characteristics.size(); j++) {
                                BluetoothGattCharacteristic sss = characteristics.get(j);
                                if (sss.getUuid().equals(count)) {
                                    LogUtil.d(TAG, "UUID 存在");
                                    controlCharacteristic = characteristics.get(j);
                                } else if (sss.getUuid().equals(uuidValue)) {
                                    BluetoothGattCharacteristic mBluetoothGattCharacteristic = characteristics.get(j);
                                    // 0x2902 is the standard Client Characteristic Configuration
                                    // Descriptor; writing ENABLE_NOTIFICATION_VALUE to it turns on
                                    // ff02 notifications at the device side.
                                    BluetoothGattDescriptor descriptor = mBluetoothGattCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                    if (descriptor != null) {
                                        OTAManager.this.gatt.setCharacteristicNotification(mBluetoothGattCharacteristic, true);
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        // Completion arrives in onDescriptorWrite, which starts
                                        // the version read.
                                        boolean desc = OTAManager.this.gatt.writeDescriptor(descriptor);
                                        LogUtil.d(TAG, "onServiceDiscover连接状态: " + descriptor.getValue()[0] + ";desc:" + desc);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.d(TAG, "Exc:" + e);
                    callback.onError(e.getMessage());
                }


            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Each read is issued from the previous read's callback, so only one request is
            // pending at a time. Any wait woken by the notifyAll below finds responseReceived
            // unchanged.
            super.onCharacteristicRead(gatt, characteristic, status);
            try {
                LogUtil.d(TAG, "onCharacteristicRead");
                synchronized (lock) {
                    lock.notifyAll();
                }
                if (OtaConstants.BATTERY_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                    // The battery level is the first byte read as an unsigned 8-bit value;
                    // reporting it is followed by the MTU request that ends the setup chain.
                    final int charaProp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    LogUtil.d(TAG, "battery level is:" + charaProp);
                    callback.getPower(charaProp);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        OTAManager.this.gatt.requestMtu(126);
                    }
                } else if (OtaConstants.VERSION_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                    byte[] data = characteristic.getValue();
                    if (data == null) {
                        LogUtil.d(TAG, "data is null: ");
                        return;
                    }
                    // The version bytes are decoded as UTF-8, then the battery read is queued.
                    String version = new String(data, "UTF-8");
                    callback.remoteVersion(version, device);
                    LogUtil.i(TAG, "版本号：" + version);
                    BluetoothGattCharacteristic cjfCharacteristic = gatt.getService(OtaConstants.BATTERY_SERVICE_UUID).getCharacteristic(OtaConstants.BATTERY_CHARACTERISTIC_UUID);
                    LogUtil.d(TAG, "uuidValue:" + cjfCharacteristic);
                    gatt.readCharacteristic(cjfCharacteristic);
                }
            } catch (Exception e) {
                LogUtil.d(TAG, "onCharacteristicRead:" + e);

            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            LogUtil.d(TAG, "onCharacteristicWrite: " + status);
            // Status 0 is GATT_SUCCESS; only a successful write releases erasePages' spin loop.
            if (status == 0) {
                writeDone = true;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            LogUtil.d(TAG, "onCharacteristicChanged: ");
            try {
                // The value is stored and the flag set before notifyAll, so a thread that starts
                // waiting later still sees the reply through the flag.
                firmwareData = characteristic.getValue();
                responseReceived = true;
                synchronized (lock) {
                    lock.notifyAll();
                }
            } catch (Exception e) {
                LogUtil.d(TAG, "Error:" + e);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            LogUtil.d(TAG, "onDescriptorWrite status: " + status + ";uuid:" + descriptor.getUuid());
            try {
                // Runs whatever the write status was, moving the chain on to the version read.
                BluetoothGattCharacteristic cjfCharacteristic = gatt.getService(OtaConstants.VERSION_SERVICE_UUID).getCharacteristic(OtaConstants.VERSION_CHARACTERISTIC_UUID);
                LogUtil.d(TAG, "uuidValue:" + cjfCharacteristic);
                gatt.readCharacteristic(cjfCharacteristic);
            } catch (Exception e) {
                LogUtil.d(TAG, "Exc:" + e);
                callback.onError(e.getMessage());
            }

        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Only logs the outcome; packet size stays at mtuChunkSize.
            super.onMtuChanged(gatt, mtu, status);

            LogUtil.d(TAG, "onMtuChanged " + mtu + "; " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.d(TAG, "MTU = " + mtu + ";OTA_LENGTH:" + mtuChunkSize);
            } else {
                LogUtil.d(TAG, "onMtuChanged fail ");
            }
        }
    };

    /**
     * Same command sequence as writeFirmwareInBlocks, but the image comes from the file at path in
     * mtuChunkSize reads, and the CRC is computed by re-reading the file with computeFileCrc.
     */
    private synchronized void performFileOta(String path) {//eraseAndProgram
        FileInputStream fileInputStream = null;
        InputStream inputStream = null;
        try {
            File file = new File(path);
            fileInputStream = new FileInputStream(file);
            inputStream = new BufferedInputStream(fileInputStream);
            // Taken as the file size before anything is read; it also sizes the erase and the
            // progress percentage.
            int total = inputStream.available();
            //等待回复
            responseReceived = false;
            commandSender.sendPacket(0, 0, null, 0, controlCharacteristic, gatt);
            synchronized (lock) {
                lock.wait(timeoutMs);
            }
            if (!responseReceived) {
                callback.onOtaFail("OTA_CMD_NVDS_TYPE, timeout exits");
                LogUtil.d(TAG, "OTA_CMD_NVDS_TYPE 超时退出！");
                return;
            }

            int deviceType = commandSender.getStatusCode(this.firmwareData) & 0x10;
            deviceType = (deviceType == 0x00) ? 0 : 1;

            int readLen = 0;
            byte[] data = new byte[mtuChunkSize];
            //等待回复
            responseReceived = false;
            commandSender.sendPacket(1, 0, null, 0, controlCharacteristic, gatt);
            synchronized (lock) {
                lock.wait(timeoutMs);
            }
            if (!responseReceived) {
                callback.onOtaFail("OTA_CMD_GET_STR_BASE, timeout exits");
                LogUtil.d(TAG, "OTA_CMD_GET_STR_BASE 超时退出！");
                return;
            }
            LogUtil.d(TAG, "deviceType：" + deviceType);
            int addr = 0;
            switch (deviceType) {
                case 0:
                    int baseAddress = commandSender.readInt(this.firmwareData);
                    addr = startAddress;
                    if (baseAddress == addr) addr = flashBaseAddress;
                    break;
                case 1:
                    addr = commandSender.readInt(this.firmwareData);
                    LogUtil.d(TAG, "addr0:" + addr);
                    break;
                default:
                    return;
            }

            if (erasePages(addr, total, controlCharacteristic, gatt) == -1) return;
            Thread.sleep(1000);

            int tempData = 0;//累计写入的数据量
            int preRate = 0;//上一次进度

            // Reads from the underlying stream directly; the buffered wrapper only supplied the
            // size. data is reused, and only the readLen bytes of each read are sent.
            while ((readLen = fileInputStream.read(data, 0, mtuChunkSize)) != -1) {
                responseReceived = false;
                LogUtil.d(TAG, "OTA_CMD_WRITE_DATA");
                while (!commandSender.sendPacket(5, addr, data, readLen, controlCharacteristic, gatt)) {
                    Thread.sleep(50);
                    LogUtil.d(TAG, "send_data error");
                    if (!retryOnError) continue;
                    return;
                }
                addr += readLen;
                tempData += readLen;
                // Same rising-only percentage as the byte-array path.
                int rate = tempData * 100 / total;
                if (preRate < rate) {
                    preRate = rate;
                    callback.process(preRate);
                }

                //等待消息反馈
                synchronized (lock) {
                    lock.wait(timeoutMs);
                }
                if (!responseReceived) {
                    callback.onOtaFail("OTA_CMD_WRITE_DATA, timeout exits");
                    LogUtil.d(TAG, "OTA_CMD_WRITE_DATA 超时退出！");
                    return;
                }
            }
            // Runs after all chunks have been acknowledged.
            int crc = computeFileCrc(path);
            //数据包发送完成，发送 CRC32 校验值
            commandSender.sendLongPacket(9, crc, null, (long) total, controlCharacteristic, gatt);
            //等待回复
            responseReceived = false;
            synchronized (lock) {
                // The same unchecked 3000 ms wait precedes onOtaSuccess as in
                // writeFirmwareInBlocks.
                lock.wait(3000);
            }

            LogUtil.d(TAG, "OTA_CMD_REBOOT");
            callback.onOtaSuccess();
        } catch (Exception e) {
            LogUtil.d(TAG, "ex:" + e);
            callback.onOtaFail("OTA exception: " + e);
        } finally {
            LogUtil.d(TAG, "finally:");
            try {
                // Both streams are closed: the underlying one first, then its buffered wrapper.
                if (fileInputStream != null) {
                    fileInputStream.close();
                }

                if (inputStream != null) {
                    inputStream.close();
                }
                // As in writeFirmwareInBlocks, a new connection and discovery are needed before
                // the next upgrade.
                controlCharacteristic = null;
                closeGatt();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
