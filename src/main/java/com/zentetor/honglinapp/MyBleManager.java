/*
 * Manages the link between the app and one Bluetooth LE device through the FastBle library, as a
 * single shared instance. It scans for devices that advertise a custom service UUID and connects
 * to one, either picked from the scan or by a saved MAC address. After a connection it finds six
 * characteristics of that service and enables notifications on them, one after another. It writes
 * command bytes to them and decodes incoming notification frames into ACK, long-packet and
 * normal-data cases, which it passes to listener callbacks. The last successfully written command
 * is kept in sendCommand, and the decoder uses it to label replies and send ACKs.
 */
package com.zentetor.honglinapp;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.zentetor.honglinapp.entity.EventMsg;
import com.zentetor.honglinapp.util.CommandModel;
import com.zentetor.honglinapp.util.UniversalMethod;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class MyBleManager {
    /**
     * The holder class creates the instance the first time getInstance runs, and JVM class
     * initialization makes that creation happen once even with several threads.
     */
    private static class BleManagerHolder {
        private static final MyBleManager manager = new MyBleManager();
    }

    public static MyBleManager getInstance() {
        return BleManagerHolder.manager;
    }

    private Context mContext;
    /**
     * Filled during startScanBle and handed to the scan listener as the same list object, not a
     * copy, so the listener sees later additions.
     */
    private ArrayList<BleDevice> deviceList = new ArrayList<>();
    /**
     * Set on connect success and cleared on failure or disconnect. setBleNotify, writeBleMsg and
     * reScanBle all depend on it.
     */
    public BleDevice connectDevice;
    /**
     * Running text log of sends and receives. It is appended to in the write and notification
     * callbacks.
     */
    public String logStr = "";
    /**
     * The command of the most recent successful write. The receive path uses its group and command
     * codes to label replies and build ACKs, and receiveDataAck can overwrite both codes.
     */
    public CommandModel sendCommand;
    private ValueDataListener mValueDataListener; //数据回调
    private LongValueSizeListener longValueSizeListener; //有长包时，第一包的回调
    private OnBleScanListener myScanListener;
    private OnReScanListener reScanListener;
    private WriteBleListener writeBleListener;

    public interface ValueDataListener {
        // type 1:设置成功，2设置失败
        // byte value : 0是第一次开锁
        // byte group : type==2，表示设置失败的命令
        void bleLckData(int type, int value, int group, int cmd);

        //普通数据回调
        void bleValueData(int group, int cmd, byte[] value) throws UnsupportedEncodingException;
    }

    /**
     * Called once per long transfer, from the first long packet, with the total size read from
     * that packet's header.
     */
    public interface LongValueSizeListener {
        //多包大小
        void getPackCount(int count, int group, int cmd);

    }

    /**
     * Called each time a new matching device is added and again when the scan ends, always with
     * the full current list.
     */
    public interface OnBleScanListener {
        void scanFinish(ArrayList deviceList);
    }

    public interface OnReScanListener {
        void scanSuc();
    }

    public interface WriteBleListener {
        void writeBleFail(int group, int cmd);
    }

    /**
     * Every connect callback calls these methods without a null check, so a listener must be set
     * before connect or connetBeforeDevice runs.
     */
    public interface OnBleConnectListener {
        void connectStart();

        void connectFail();

        void connectSuc();//连接成功，所有通道的通知打开后回调
    }

    public void setValueDataListener(ValueDataListener valueDataListener) {
        this.mValueDataListener = valueDataListener;
    }

    public void setLongValueSizeListener(LongValueSizeListener longValueSizeListener) {
        this.longValueSizeListener = longValueSizeListener;
    }

    public void setOnBleScanListener(OnBleScanListener onBleScan) {
        this.myScanListener = onBleScan;
    }

    public void setOnReScanListener(OnReScanListener reScan) {
        this.reScanListener = reScan;
    }

    public void setWriteBleListener(WriteBleListener writeBleListener) {
        this.writeBleListener = writeBleListener;
    }

    private OnBleConnectListener myConnectListener;

    public void setBleConnectListener(OnBleConnectListener connectListener) {
        this.myConnectListener = connectListener;
    }

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Must run before any scan or connect. It sets up the library with 3 reconnect tries 5 s
     * apart, 20-byte write packets, a 10 s connect timeout and a 5 s operation timeout.
     */
    public void initFastBle(Application application) {
        BleManager.getInstance().init(application); //initialize
        BleManager.getInstance()
                .enableLog(true)  // debug log
                .setReConnectCount(3, 5000)  // Number of reconnections and reconnection intervals
                .setSplitWriteNum(20)  //Subcontract write size
                .setConnectOverTime(10000)  //connection timeout setting
                .setOperateTimeout(5000);   //operation timeout setting

        // Asks the system to turn Bluetooth on if it is off. The call does not wait for the
        // adapter to be ready.
        if (!BleManager.getInstance().isBlueEnable()) {
            BleManager.getInstance().enableBluetooth();
        }

        UUID[] serviceUuids = new UUID[1];
        serviceUuids[0] = UUID.fromString(Service_Uuid);
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(6000)              // Scan timeout
                .build();
        // Each scan started by startScanBle or reScanBle ends after 6000 ms, and then
        // onScanFinished runs.
        BleManager.getInstance().initScanRule(scanRuleConfig);//scanning rule configuration


    }

    //Scanning method
    public void startScanBle() {
        // Lists nearby devices whose advertising data includes Service_Uuid. The listener is
        // updated both while scanning and at the end.
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                // Clears the list at the start of each scan, so results from an earlier scan never
                // mix in.
                deviceList.clear();
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                Log.i("TAG", "onScanning: " + bleDevice.getName());
                // Devices with no advertised name are dropped before the UUID check.
                if (null == bleDevice.getName()) {
                    return;
                }
                if (deviceList.contains(bleDevice)) {//去重
                    return;
                } else {
                    //如果包含该定制服务UUID
                    if (isUuid(getUuidsFromRecordData(bleDevice.getScanRecord()), UUID.fromString(Service_Uuid))) {
                        // A device is listed only if parsing its raw scan record finds the custom
                        // service UUID. Example: a record with a 16-bit entry 0x9527 expands to
                        // 00009527-0000-1000-8000-00805F9B34FB and matches.
                        deviceList.add(bleDevice);
                        if (null != myScanListener) myScanListener.scanFinish(deviceList);

                    }

                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // The final list goes out again here, even if it is empty.
                if (null != myScanListener) myScanListener.scanFinish(deviceList);
            }
        });
    }

    /**
     * Shared between the callbacks of a single reScanBle run. It is reset when each scan starts
     * and set once the saved MAC is seen.
     */
    boolean isReScanSuc;

    public void reScanBle() {
        if (mContext == null) {
            return;
        }
        // A connected watch is not found in scans, so a loop started now would never end.
        if (connectDevice != null) {
            return;
        }
        // The MAC is the one saved by a successful connect. If nothing was saved, it is null and
        // no scanned device matches it.
        String bleMac = mContext.getSharedPreferences("bleDevice", Context.MODE_PRIVATE).getString("bleMac", null);
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                isReScanSuc = false;
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                // scanSuc can fire several times in one scan if the device is reported more than
                // once.
                if (bleDevice.getMac().equals(bleMac) && null != reScanListener) {
                    isReScanSuc = true;
                    reScanListener.scanSuc();
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // A scan that ends without seeing the saved device starts another one. This
                // repeats until the device is seen, connectDevice is set, or mContext is null.
                if (!isReScanSuc) {
                    reScanBle();
                }
            }
        });
    }


    //Cancel scan
    public void cancelScan() {
        // Only asks the library to cancel while a scan is running.
        if (getScanState()) {
            BleManager.getInstance().cancelScan();
        }

    }

    //Get scan status
    public boolean getScanState() {
        return BleScanState.STATE_SCANNING == BleManager.getInstance().getScanSate();
    }

    //Connect ble device
    public void connect(Context context, BleDevice bleDevice) {
        // Connects to a device picked from a scan. On success it saves the device for later
        // reconnects and then starts enabling notifications.
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                myConnectListener.connectStart();
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                // Cleared before the listener runs, so any code it triggers sees no connected
                // device.
                connectDevice = null;
                myConnectListener.connectFail();
                Toast.makeText(context, mContext.getString(R.string.Device_Status), Toast.LENGTH_LONG).show();
                // Starts the saved-MAC rescan only when no scan is already running, so two scan
                // loops never run at once.
                if (!getScanState()) {
                    reScanBle();
                }
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Must be set before searchSpecifiedCharacteristicUuid, because setBleNotify
                // passes connectDevice to the library.
                connectDevice = bleDevice;
                // Saves the MAC and the name, or an empty string if there is no name. reScanBle
                // reads this MAC back later.
                context.getSharedPreferences("bleDevice", Context.MODE_PRIVATE).edit()
                        .putString("bleMac", bleDevice.getMac())
                        .putString("bleName", bleDevice.getName() != null ? bleDevice.getName() : "")
                        .apply();
                // Passes the base write UUID as the first characteristic to look for. The other
                // five come from the fields.
                searchSpecifiedCharacteristicUuid(bleDevice, Write_Base_Characteristic);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                connectDevice = null;
                myConnectListener.connectFail();
                // A disconnect started by the app only shows a toast. A disconnect from the link
                // side reconnects right away to the same device object.
                if (isActiveDisConnected) {
                    Toast.makeText(context, "断开了", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "连接断开", Toast.LENGTH_LONG).show();
                    connect(mContext, bleDevice);
                }
            }
        });
    }

    /**
     * 连接之前保存的mac对应的设备
     * @param context
     * @param bleMac
     */
    public void connetBeforeDevice(Context context, String bleMac) {
        // Reconnects using only a saved MAC, without a scan. It also posts connected and
        // disconnected events on the EventBus.
        BleManager.getInstance().connect(bleMac, new BleGattCallback() {
            @Override
            public void onStartConnect() {

            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {

                myConnectListener.connectFail();
                connectDevice = null;
                // Unlike connect, this starts the rescan loop without checking whether a scan is
                // already running.
                reScanBle();
                Toast.makeText(context, mContext.getString(R.string.Device_Status), Toast.LENGTH_LONG).show();


            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                connectDevice = bleDevice;
                // Saves only the MAC here, so a name saved earlier stays unchanged.
                context.getSharedPreferences("bleDevice", Context.MODE_PRIVATE).edit()
                        .putString("bleMac", bleDevice.getMac())
                        .apply();
                searchSpecifiedCharacteristicUuid(bleDevice, Write_Base_Characteristic);

                // The connected event is posted right away, before the staggered notification
                // setup finishes.
                EventBus.getDefault().post(new EventMsg(AppConst.ok_code, AppConst.ble_connected,bleDevice,null));

            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                connectDevice = null;
                myConnectListener.connectFail();
                if (isActiveDisConnected) {
                    Toast.makeText(context, "断开了", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "连接断开", Toast.LENGTH_LONG).show();
                    // A passive drop reconnects by the same MAC, so this repeats each time the
                    // link drops.
                    connetBeforeDevice(mContext, bleMac);
                }
                // The disconnected event is posted for both active and passive disconnects.
                EventBus.getDefault().post(new EventMsg(AppConst.ok_code, AppConst.ble_disConnected, null,null));
            }
        });
    }


    public ArrayList getDeviceList() {
        return deviceList;

    }

    public BleDevice getConnectDevice() {

        return connectDevice;

    }

    /**
     * The UUIDs are in upper case because searchSpecifiedCharacteristicUuid converts each
     * discovered UUID to upper case before comparing with TextUtils.equals.
     */
    private String Service_Uuid = "00009527-0000-1000-8000-00805F9B34FB";
    private String Write_Base_Characteristic = "00009528-0000-1000-8000-00805F9B34FB"; // write base
    private String Read_Base_Characteristic = "00009529-0000-1000-8000-00805F9B34FB";  //read base
    private String Write_Characteristic = "0000952A-0000-1000-8000-00805F9B34FB"; // write normal
    private String Read_Characteristic = "0000952B-0000-1000-8000-00805F9B34FB";  //read normal
    private String Write_Large_Characteristic = "0000952C-0000-1000-8000-00805F9B34FB"; // write large
    private String Read_Large_Characteristic = "0000952D-0000-1000-8000-00805F9B34FB";  //read large

    /**
     * Assigned only by searchSpecifiedCharacteristicUuid. Until then writeBleMsg and writeBleMsg2
     * would use null characteristics.
     */
    BluetoothGattCharacteristic writeGattCharacteristic; //写没有数据的通道
    BluetoothGattCharacteristic readGattCharacteristic;  //读没有数据的通道
    BluetoothGattCharacteristic writeGattCharacteristic2;//写有数据的通道
    BluetoothGattCharacteristic readGattCharacteristic2; //读有数据的通道
    BluetoothGattCharacteristic wLargeGattCharacteristic;
    BluetoothGattCharacteristic rLargeGattCharacteristic;

    // 设置通道
    private void searchSpecifiedCharacteristicUuid(BleDevice bleDevice, String characteristicUUid) {
        // Looks up the custom service on the connected GATT. If the service is missing, it returns
        // without enabling anything, and connectSuc never fires.
        BluetoothGatt bluetoothGatt = BleManager.getInstance().getBluetoothGatt(bleDevice);
        BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(Service_Uuid));
        if (service == null) return;
        // Resets the retry count shared by all notification requests on this connection.
        notifyRetries = 0;
        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            // Upper-cased to match the upper-case UUID constants.
            String uuid = characteristic.getUuid().toString().toUpperCase();

            // 步骤1 写通道
            if (!TextUtils.isEmpty(uuid) && TextUtils.equals(uuid, characteristicUUid)) {
                writeGattCharacteristic = characteristic;
                setBleNotify(characteristic);
            }

            // 步骤2 读通道
            if (!TextUtils.isEmpty(uuid) && TextUtils.equals(uuid, Read_Base_Characteristic)) {
                readGattCharacteristic = characteristic;
                // A new Handler posts to the calling thread's Looper. The 200, 500, 800, 1100 and
                // 1400 ms delays space out the notify requests after the first one, which starts
                // at once, so each request goes out on its own.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setBleNotify(readGattCharacteristic);
                    }
                }, 200);
            }

            // 步骤3 大数据量写通道
            if (!TextUtils.isEmpty(uuid) && TextUtils.equals(uuid, Write_Large_Characteristic)) {
                wLargeGattCharacteristic = characteristic;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setBleNotify(wLargeGattCharacteristic);
                    }
                }, 500);
            }

            // 步骤4 大数据量读通道
            if (!TextUtils.isEmpty(uuid) && TextUtils.equals(uuid, Read_Large_Characteristic)) {
                rLargeGattCharacteristic = characteristic;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setBleNotify(rLargeGattCharacteristic);
                    }
                }, 800);
            }

            // 步骤5 写有值通道
            if (!TextUtils.isEmpty(uuid) && TextUtils.equals(uuid, Write_Characteristic)) {
                writeGattCharacteristic2 = characteristic;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setBleNotify(writeGattCharacteristic2);
                    }
                }, 1100);
            }

            // 步骤6 读有值通道
            if (!TextUtils.isEmpty(uuid) && TextUtils.equals(uuid, Read_Characteristic)) {
                readGattCharacteristic2 = characteristic;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setBleNotify(readGattCharacteristic2);
                        // connectSuc fires once the last notify request has been sent. It does not
                        // wait for that request or the earlier ones to succeed.
                        myConnectListener.connectSuc();
                    }
                }, 1400);
            }
        }
    }

    /**
     * Counts failed notify attempts across every characteristic of the current connection.
     */
    private int notifyRetries;

    private void setBleNotify(BluetoothGattCharacteristic characteristic) {
        // Registers a callback for one characteristic that logs each notification and passes it to
        // onReceiveData.
        BleManager.getInstance().notify(connectDevice, characteristic.getService().getUuid().toString(),
                characteristic.getUuid().toString(), new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        Log.i("101", "打开通知成功" + characteristic.getUuid().toString());
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        Log.i("102", "打开通知失败" + characteristic.getUuid().toString());
                        // A failed enable is retried at once, up to three times per connection.
                        if (notifyRetries++ < 3) {
                            // Because the counter is shared, failures on different characteristics
                            // use up the same three retries.
                            setBleNotify(characteristic);
                        }
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // Timestamps each received packet in the log with millisecond precision.
                        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
                        try {
                            String dateString = formatter.format(new Date());
                            logStr += "[" + dateString + "]" + "接收数据=" + "\n" + UniversalMethod.bytes2String(data) + "\n" + "通道:" + characteristic.getUuid().toString() + "\n";
                            Log.i("104", "receive:" + UniversalMethod.bytes2String(data));
                            // Each notification is decoded on its own. The decoding depends on the
                            // header bytes and on sendCommand at that moment.
                            onReceiveData(data);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                });
    }

    //Write data Generally, each time 20 bytes of data are written
    public void writeBleMsg(final CommandModel command, final byte[] datas) {
        // If no device is connected, shows a toast and drops the data without calling the failure
        // listener.
        if (!BleManager.getInstance().isConnected(connectDevice)) {
            Toast.makeText(mContext, mContext.getString(R.string.Not_connected), Toast.LENGTH_SHORT).show();
            return;
        }
        // Writes to the base write characteristic found during setup.
        BleManager.getInstance().write(
                connectDevice,
                writeGattCharacteristic.getService().getUuid().toString(),
                writeGattCharacteristic.getUuid().toString(),
                datas, false, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        // sendCommand is updated only after the library reports a successful
                        // write, so replies are matched to the last command that actually went
                        // out.
                        sendCommand = command;
                        logStr += "发送数据(" + command.name + ")=" + UniversalMethod.bytes2String(justWrite) + "\n";
                        Log.i("Write=", "发送数据(" + command.name + ")=" + UniversalMethod.bytes2String(justWrite) + "\n");
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        // writeBleListener is called without a null check, so it must be set
                        // before any write can fail.
                        writeBleListener.writeBleFail(command.parentCommand, command.command);
                        Log.i("2", "失败code" + exception.getCode() + ":" + exception.getDescription());

                    }
                });
    }

    //Write data Generally, each time 20 bytes of data are written
    public void writeBleMsg2(final CommandModel command, final byte[] datas) {
        if (!BleManager.getInstance().isConnected(connectDevice)) {
            Toast.makeText(mContext, mContext.getString(R.string.Not_connected), Toast.LENGTH_SHORT).show();
            return;
        }
        // Same as writeBleMsg, but it writes to the write-with-value characteristic instead of the
        // base one.
        BleManager.getInstance().write(
                connectDevice,
                writeGattCharacteristic2.getService().getUuid().toString(),
                writeGattCharacteristic2.getUuid().toString(),
                datas, false, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        sendCommand = command;
                        logStr += "发送数据(" + command.name + ")=" + UniversalMethod.bytes2String(justWrite) + "\n";
                        Log.i("Write=", "发送数据(" + command.name + ")=" + UniversalMethod.bytes2String(justWrite) + "\n");
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        writeBleListener.writeBleFail(command.parentCommand, command.command);
                        Log.i("2", "失败code" + exception.getCode() + ":" + exception.getDescription());

                    }
                });
    }

    // 接收蓝牙数据解析
    public void onReceiveData(byte[] notifybf) throws UnsupportedEncodingException {

        // A frame needs a 6-byte header and 2 trailing bytes. Anything shorter than 8 bytes is
        // ignored.
        if (notifybf == null || notifybf.length < 6 + 2) {
            return;
        }
        // bf2: 去掉前6字节消息头和末尾2字节

        byte[] bf2 = new byte[notifybf.length - 6 - 2 - 0];
        // Copies the payload between the header and the last two bytes. Example: a 12-byte frame
        // gives bytes 6 to 9 as a 4-byte payload.
        for (int i = 0; i < bf2.length; i++) {
            bf2[i] = notifybf[i + 6 + 0];
        }

        // Bytes 1 and 2 form a little-endian count. Example: 0x02 then 0x00 gives totalPack 2.
        int totalPack = 0xff & notifybf[1]; //索引1 (包数据长度低8位)
        totalPack = totalPack | ((0xff & notifybf[2]) << 8);//索引2 (包数据长度高8位)
        byte pangNum = notifybf[3]; // 索引3 (当前包的编号 用于第几包数据)
        byte lenghPackage = notifybf[4]; //索引4(校验1)
        byte check = notifybf[5]; //索引5 (校验2)

        // Bit 7 of byte 3 marks a long packet, and bit 6 marks an ACK or control packet. Example:
        // 0xC0 sets both flags, and 0x80 sets only the long flag.
        boolean isLong = ((pangNum & 0x80) >> 7) == 1;

        boolean isCTL = ((pangNum & 0x40) >> 6) == 1;// 是否需要长包CTL包应答功能

        // Control packets go to receiveDataAck first, even before the sendCommand check.
        if (isCTL) { //  长包情况才会使用
            receiveDataAck(bf2, isLong);
            return;
        }

        // Data frames are ignored until some command has been written, because sendCommand
        // supplies the codes for ACKs and callbacks.
        if (null == sendCommand) {
            return;
        }

        if (isLong) {
            Log.i("100", "long ctrl 包");
            // The long first packet needs bytes 6 to 13, so frames shorter than 14 bytes are
            // ignored.
            if (notifybf.length < 14) {
                return;
            }
            //这里是第一包长包
            byte[] bufSize = new byte[4];
            // Bytes 10 to 13 are copied unchanged and echoed back in the long ACK.
            for (int i = 0; i < 4; i++) {
                bufSize[i] = notifybf[i + 10];
            }

            // Bytes 6 to 9 are copied in reverse order before UniversalMethod.bytesToInt turns
            // them into the total size.
            byte[] bufLong = new byte[bufSize.length];
            for (int i = 0; i < bufSize.length; i++) {
                bufLong[bufSize.length - i - 1] = notifybf[i + 6];
            }
            int longSize = UniversalMethod.bytesToInt(bufLong);//总共多少字节 总共多少包在byte7---byte10

            // longValueSizeListener is called without a null check, so it must be set before a
            // long transfer arrives.
            longValueSizeListener.getPackCount(longSize, sendCommand.parentCommand, sendCommand.command);
            // Commands in group 0x11 get no ACK from this side, both here and for normal packets.
            if (sendCommand.parentCommand != 0x11) {
                writeBleMsg(sendCommand, MyBleCmdManager.getInstance().appendLongAckData(0, bufSize, null));
            }
        } else {
            // Normal data is ACKed first, and the payload is passed on after that.
            if (sendCommand.parentCommand != 0x11) {
                writeBleMsg(sendCommand, MyBleCmdManager.getInstance().appendAckData(0, true, null));
            }
            Log.i("101", "Nomal 包");
            // When totalPack is over 1, the payload goes to the listener unparsed, labelled with
            // sendCommand. Otherwise it is parsed for its own group and command.
            if (totalPack > 1) {
                normolByte2(bf2, totalPack);
            } else {
                normolByte(bf2, totalPack);
            }
        }
    }

    // 长包情况下的应为应答
    public void receiveDataAck(byte[] data, boolean isLong) {
        // ACK packets are ignored until some command has been written.
        if (null == sendCommand) {
            return;
        }
        if (isLong) {
            Log.i("102", "long ctrl ack 包");
            //这里是长包ACK包
            //发送完成1小包大包需要反馈的ACK
            if (data.length < 8) {
                return;
            }
            byte b0 = data[0];
            byte b1 = data[1];
            byte b2 = data[2];
            byte b3 = data[3];
            byte b4 = data[4];
            byte b5 = data[5];
            byte b6 = data[6];
            byte b7 = data[7];
        } else {
            //这里是正常ACK包
            if (data.length < 1) {
                return;
            }
            byte ret = data[0];
            if (ret == 0)//发送结果,采用无响应命令发送
            {
                if (data.length < 2) {
                    return;
                }
                // On success, data[1] is passed on as the value, which the upper layer uses for
                // unlock results.
                byte value = data[1];
                mValueDataListener.bleLckData(1, value, sendCommand.parentCommand, sendCommand.command);  //上层有用到开锁后会回复一个值代表第一次开锁其他次开锁
            } else if (ret == 1) {
                // A failure reply carries the group at index 1, the command at index 3 and the
                // value at index 4, so it needs at least 5 bytes.
                if (data.length < 5) {
                    return;
                }
                byte value = data[4];
                byte parentCommand = data[1];
                byte command = data[3];
                // Overwrites the shared sendCommand with the failed command's codes, so later ACKs
                // and data callbacks use these codes.
                sendCommand.command = command;
                sendCommand.parentCommand = parentCommand;
                mValueDataListener.bleLckData(2, value, parentCommand, command);
            }
        }
    }

    // 常规数据: parentCommand, command, value
    public void normolByte(byte[] data, int totalPack) throws UnsupportedEncodingException {
        int i = 0;
        // Parses the payload of a single-packet frame into a group code, a command code and value
        // bytes.
        if (data.length < 1) {
            return;
        }
        byte H0 = data[i++];

        int count = 0;
        // If bit 7 of the first byte is set, its low 7 bits count extra header bytes to skip.
        // Example: 0x82 skips two bytes.
        if (((H0 & 0x80) >> 7) == 1) {
            count = H0 & 0x7f;
            if (i + count > data.length) {
                return;
            }
            for (int j = 0; j < count; j++) {
                byte h1 = data[i++];
            }
        }

        // There must be a group byte, a reserved byte and a command byte after the header.
        if (i + 3 > data.length) {
            return;
        }
        // 宗命令
        byte parentCommand = data[i++];
        // 预留字节
        byte H2 = data[i++];
        byte command = data[i++];

        // Everything after the command byte is the value. Example: {0x00, 0x05, 0x00, 0x07, 0xAA}
        // gives group 5, command 7 and value {0xAA}.
        int start = i;
        int len = data.length - i;
        byte[] value = new byte[len];
        System.arraycopy(data, start, value, 0, value.length);

        // This is a second ACK, built with sendCommand, on top of the one onReceiveData already
        // sent for this frame.
        if (sendCommand.parentCommand != 0x11) {
            writeBleMsg(sendCommand, MyBleCmdManager.getInstance().appendAckData(0, false, sendCommand));
        }
        // The group and command passed on come from the payload, not from sendCommand.
        if (null != mValueDataListener) {
            mValueDataListener.bleValueData(parentCommand, command, value);
        }
    }

    //收到数据应答
    public void normolByte2(byte[] data, int totalPack) throws UnsupportedEncodingException {
        // Multi-packet payloads are not parsed. Their labels come from the last sent command.
        int parentCommand = sendCommand.parentCommand;
        int command = sendCommand.command;

        // Unlike normolByte, this ACK is sent even for group 0x11.
        writeBleMsg(sendCommand, MyBleCmdManager.getInstance().appendAckData(0, false, sendCommand));
        if (null != mValueDataListener) {
            mValueDataListener.bleValueData(parentCommand, command, data);
        }
    }


    /**
     * 手动断开蓝牙
     */
    public void disConnect() {
        // A disconnect started here comes back through onDisConnected as active, so the callbacks
        // above only show a toast and do not reconnect.
        BleManager.getInstance().disconnect(connectDevice);
    }

    private static int bytesToInt(byte[] array) {
        int value = 0;
        for (int i = array.length - 1; i >= 0; i--) {
            value += array[i] * Math.pow(255, array.length - i - 1);
        }
        return value;
    }

    private List<UUID> getUuidsFromRecordData(byte[] advData) {
        List<UUID> uuids = new ArrayList<UUID>();

        // Advertising data is a series of blocks, each made of a length byte, a type byte and
        // data. Little-endian order makes getShort and getLong read UUID bytes in the order they
        // appear on air.
        ByteBuffer buffer = ByteBuffer.wrap(advData).order(ByteOrder.LITTLE_ENDIAN);
        //防止越界
        while (buffer.remaining() > 2) {
            // The length byte counts the type byte plus the data. Example: a length of 3 with type
            // 0x03 holds one 16-bit UUID.
            int length = buffer.get() & 0xff;
            // A zero length marks the padding at the end of the record.
            if (length == 0) break;
            // Stops if the block claims more bytes than remain, so a truncated record cannot read
            // past the buffer.
            if (length - 1 > buffer.remaining()) break;

            byte type = buffer.get();
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs

                    // Since length includes the type byte, a block of 1+2k bytes reads k UUIDs and
                    // stops at a length of 1.
                    while (length >= 2 && buffer.remaining() >= 2) {
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805F9B34FB",
                                buffer.getShort())));
                        length -= 2;
                    }

                    break;
                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    // Loop through the advertised 128-bit UUID's.

                    while (length >= 16 && buffer.remaining() >= 16) {
                        // The low 64 bits come first in the record, so they are read before the
                        // high 64 bits.
                        long lsb = buffer.getLong(); // 小端序，低字节 在 buffer 前面
                        long msb = buffer.getLong();
                        uuids.add(new UUID(msb, lsb));
                        length -= 16;
                    }


                    break;
                // For other block types, the position moves past the length-1 data bytes of that
                // block.
                default:
                    ((Buffer) buffer).position(buffer.position() + length - 1); //跳过
                    break;
            }
        }
        // Returns an empty list if the record has no UUID blocks.
        return uuids;
    }

    //UUIDS是否包含关系
    private boolean isUuid(List<UUID> uuids, UUID uuid) {
        // Reports a match if any parsed UUID equals the target. An empty list never matches.
        if (uuids.size() > 0) {

            for (UUID mUuid : uuids) {
                if (uuid.compareTo(mUuid) == 0) {
                    return true;
                }
            }

        }
        return false;
    }


}
