// Stand-in for the FastBle library's BleManager: a small replacement written from this app's callers.
// It does the work over android.bluetooth (BluetoothLeScanner, BluetoothDevice.connectGatt, BluetoothGatt)
// and calls every callback on the main thread.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Connect: connectGatt, then on STATE_CONNECTED discoverServices, then requestMtu(247); onConnectSuccess comes
 * after onMtuChanged (or at once if requestMtu returns false). notify and write go through one queue per
 * connection, one GATT operation at a time: a write ends with onCharacteristicWrite, a notify (which enables the
 * characteristic's notification and writes its CCCD) with onDescriptorWrite, or either with the operate timeout.
 */
public class BleManager {

    private static final String TAG = "BleManager";
    private static final BleManager INSTANCE = new BleManager();
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int MTU = 247;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    private Handler handler;
    private Context context;
    private BluetoothAdapter adapter;
    private boolean log;
    private long connectOverTime = 10000;
    private int operateTimeout = 5000;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private BleScanState scanState = BleScanState.STATE_IDLE;
    private ScanCallback scanCallback;
    private BleScanCallback bleScanCallback;
    private final List<BleDevice> scanResults = new ArrayList<>();
    private final Runnable scanTimeout = this::cancelScan;
    private final Map<String, Connection> connections = new HashMap<>();

    /** Call once, before anything else. */
    public void init(Application app) {
        context = app;
        handler = new Handler(Looper.getMainLooper());
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager != null ? manager.getAdapter() : null;
        scanState = BleScanState.STATE_IDLE;
        scanCallback = null;
        connections.clear();
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    /** Not used: the app reconnects by itself after onConnectFail / onDisConnected. */
    public BleManager setReConnectCount(int count, long interval) {
        return this;
    }

    /** Not used: the app writes with split == false, so each write is sent whole. */
    public BleManager setSplitWriteNum(int num) {
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        if (adapter != null) {
            adapter.enable();
        }
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public BleScanState getScanSate() {
        return scanState;
    }

    /** Scans for the rule's timeout. Each device (by MAC) is reported once per scan. */
    public void scan(final BleScanCallback callback) {
        BluetoothLeScanner scanner = isBlueEnable() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null || scanState == BleScanState.STATE_SCANNING) {
            handler.post(() -> callback.onScanStarted(false));
            return;
        }
        scanState = BleScanState.STATE_SCANNING;
        bleScanCallback = callback;
        scanResults.clear();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                final ScanCallback self = this;
                handler.post(() -> onFound(self, result));
            }
        };
        handler.post(() -> callback.onScanStarted(true));
        handler.postDelayed(scanTimeout, scanRule.getScanTimeOut());
        // Scans with no filter and uses only the rule's timeout; FastBle also filters results by
        // the rule's device names, MACs and service UUIDs.
        scanner.startScan(null, new ScanSettings.Builder().build(), scanCallback);
    }

    private void onFound(ScanCallback from, ScanResult result) {
        if (from != scanCallback) {
            return;
        }
        BluetoothDevice device = result.getDevice();
        ScanRecord record = result.getScanRecord();
        String name = device.getName();
        if (name == null && record != null) {
            name = record.getDeviceName();
        }
        BleDevice bleDevice = new BleDevice(device, name, record != null ? record.getBytes() : new byte[0], result.getRssi());
        if (!scanResults.contains(bleDevice)) {
            scanResults.add(bleDevice);
            bleScanCallback.onScanning(bleDevice);
        }
    }

    /** Stops a running scan; its onScanFinished follows. */
    public void cancelScan() {
        if (scanState != BleScanState.STATE_SCANNING) {
            return;
        }
        handler.removeCallbacks(scanTimeout);
        BluetoothLeScanner scanner = isBlueEnable() ? adapter.getBluetoothLeScanner() : null;
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        scanState = BleScanState.STATE_IDLE;
        scanCallback = null;
        final BleScanCallback callback = bleScanCallback;
        final List<BleDevice> found = new ArrayList<>(scanResults);
        handler.post(() -> callback.onScanFinished(found));
    }

    /**
     * Returns nothing here, while FastBle's connect returns the BluetoothGatt it opens.
     */
    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        Connection old = connections.get(bleDevice.getMac());
        if (old != null) {
            old.close();
        }
        final Connection c = new Connection(bleDevice, callback);
        connections.put(bleDevice.getMac(), c);
        handler.post(callback::onStartConnect);
        handler.postDelayed(c.connectTimeout, connectOverTime);
        c.gatt = bleDevice.getDevice().connectGatt(context, false, c);
        if (c.gatt == null) {
            handler.post(() -> c.fail(BleException.ERROR_CODE_GATT, "connectGatt failed"));
        }
    }

    public void connect(String mac, BleGattCallback callback) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        connect(new BleDevice(device, device.getName(), new byte[0], 0), callback);
    }

    /** The device's GATT while a connection to it exists, else null. */
    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        Connection c = connection(bleDevice);
        return c != null ? c.gatt : null;
    }

    /** True after onConnectSuccess until the disconnect; false for null. */
    public boolean isConnected(BleDevice bleDevice) {
        Connection c = connection(bleDevice);
        return c != null && c.connected;
    }

    /** Disconnects (onDisConnected with isActiveDisConnected true follows); cancels a connect in progress. Null is a no-op. */
    public void disconnect(BleDevice bleDevice) {
        Connection c = connection(bleDevice);
        if (c == null) {
            return;
        }
        if (!c.connected) {
            c.close();
            return;
        }
        c.activeDisconnect = true;
        c.gatt.disconnect();
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String characteristicUuid, final BleNotifyCallback callback) {
        Connection c = connection(bleDevice);
        BluetoothGattCharacteristic characteristic = c != null ? c.characteristic(serviceUuid, characteristicUuid) : null;
        if (characteristic == null) {
            handler.post(() -> callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "not connected or no such characteristic")));
            return;
        }
        c.notifyCallbacks.put(characteristic.getUuid(), callback);
        c.enqueue(new Operation(characteristic, null, null, callback));
    }

    /** Queues one write of the whole data (split is ignored; the app passes false). */
    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data, boolean split, final BleWriteCallback callback) {
        Connection c = connection(bleDevice);
        BluetoothGattCharacteristic characteristic = c != null ? c.characteristic(serviceUuid, characteristicUuid) : null;
        if (characteristic == null || data == null) {
            handler.post(() -> callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "not connected, no such characteristic or no data")));
            return;
        }
        c.enqueue(new Operation(characteristic, data, callback, null));
    }

    private Connection connection(BleDevice bleDevice) {
        return bleDevice != null ? connections.get(bleDevice.getMac()) : null;
    }

    private void log(String msg) {
        if (log) {
            Log.d(TAG, msg);
        }
    }

    /** A write (data != null) or a notify enable (data == null). */
    private static class Operation {
        final BluetoothGattCharacteristic characteristic;
        final byte[] data;
        final BleWriteCallback writeCallback;
        final BleNotifyCallback notifyCallback;

        Operation(BluetoothGattCharacteristic characteristic, byte[] data, BleWriteCallback writeCallback, BleNotifyCallback notifyCallback) {
            this.characteristic = characteristic;
            this.data = data;
            this.writeCallback = writeCallback;
            this.notifyCallback = notifyCallback;
        }

        void report(boolean ok, int code, String why) {
            if (writeCallback != null) {
                if (ok) {
                    writeCallback.onWriteSuccess(1, 1, data);
                } else {
                    writeCallback.onWriteFailure(new BleException(code, why));
                }
            } else if (ok) {
                notifyCallback.onNotifySuccess();
            } else {
                notifyCallback.onNotifyFailure(new BleException(code, why));
            }
        }
    }

    /** One connection. The platform calls it on any thread; every event is handled on the main thread. */
    private class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        final LinkedList<Operation> queue = new LinkedList<>();
        final Runnable connectTimeout = () -> fail(BleException.ERROR_CODE_TIMEOUT, "connect timeout");
        final Runnable operationTimeout = () -> finish(false, BleException.ERROR_CODE_TIMEOUT, "operation timeout");
        BluetoothGatt gatt;
        Operation current;
        boolean mtuRequested;
        boolean connected;
        boolean activeDisconnect;
        boolean closed;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        BluetoothGattCharacteristic characteristic(String serviceUuid, String characteristicUuid) {
            BluetoothGattService service = connected ? gatt.getService(UUID.fromString(serviceUuid)) : null;
            return service != null ? service.getCharacteristic(UUID.fromString(characteristicUuid)) : null;
        }

        void close() {
            closed = true;
            handler.removeCallbacks(connectTimeout);
            handler.removeCallbacks(operationTimeout);
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
            if (connections.get(device.getMac()) == this) {
                connections.remove(device.getMac());
            }
        }

        void fail(int code, String why) {
            if (closed) {
                return;
            }
            log("connect " + device.getMac() + " failed: " + why);
            close();
            callback.onConnectFail(device, new BleException(code, why));
        }

        void connectDone() {
            connected = true;
            handler.removeCallbacks(connectTimeout);
            callback.onConnectSuccess(device, gatt, BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            handler.post(() -> {
                if (closed) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (!connected && !g.discoverServices()) {
                        fail(BleException.ERROR_CODE_GATT, "discoverServices failed");
                    }
                } else if (!connected) {
                    fail(BleException.ERROR_CODE_GATT, "connection state " + newState + ", status " + status);
                } else {
                    close();
                    callback.onDisConnected(activeDisconnect, device, g, status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            handler.post(() -> {
                if (closed || connected) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(BleException.ERROR_CODE_GATT, "service discovery status " + status);
                    return;
                }
                // The MTU request is this stub's own step: FastBle reports onConnectSuccess right
                // after service discovery and changes the MTU only through its separate setMtu
                // call.
                mtuRequested = true;
                if (!g.requestMtu(MTU)) {
                    connectDone();
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, final int mtu, final int status) {
            handler.post(() -> {
                if (closed || connected || !mtuRequested) {
                    return;
                }
                log("mtu " + mtu + ", status " + status);
                connectDone();
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
            handler.post(() -> {
                if (current != null && current.data == null) {
                    finish(status == BluetoothGatt.GATT_SUCCESS, BleException.ERROR_CODE_GATT, "descriptor write status " + status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, final int status) {
            handler.post(() -> {
                if (current != null && current.data != null) {
                    finish(status == BluetoothGatt.GATT_SUCCESS, BleException.ERROR_CODE_GATT, "write status " + status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            changed(characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            changed(characteristic, value);
        }

        private void changed(BluetoothGattCharacteristic characteristic, byte[] value) {
            final byte[] data = value != null ? value.clone() : new byte[0];
            final UUID uuid = characteristic.getUuid();
            handler.post(() -> {
                BleNotifyCallback notifyCallback = notifyCallbacks.get(uuid);
                if (!closed && notifyCallback != null) {
                    notifyCallback.onCharacteristicChanged(data);
                }
            });
        }

        /**
         * Operations wait here for the one in flight; FastBle starts each one at once, so there a
         * write made while another is pending fails instead.
         */
        void enqueue(final Operation op) {
            handler.post(() -> {
                queue.add(op);
                next();
            });
        }

        private void next() {
            while (current == null && !queue.isEmpty() && !closed) {
                final Operation op = queue.poll();
                if (start(op)) {
                    current = op;
                    handler.postDelayed(operationTimeout, operateTimeout);
                } else {
                    log("could not start operation on " + op.characteristic.getUuid());
                    handler.post(() -> op.report(false, BleException.ERROR_CODE_GATT, "operation could not be started"));
                }
            }
        }

        private boolean start(Operation op) {
            BluetoothGattCharacteristic c = op.characteristic;
            if (op.data != null) {
                c.setValue(op.data);
                return gatt.writeCharacteristic(c);
            }
            BluetoothGattDescriptor descriptor = c.getDescriptor(CCCD);
            return gatt.setCharacteristicNotification(c, true) && descriptor != null
                    && descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    && gatt.writeDescriptor(descriptor);
        }

        private void finish(boolean ok, int code, String why) {
            Operation op = current;
            if (op == null) {
                return;
            }
            current = null;
            handler.removeCallbacks(operationTimeout);
            if (!ok) {
                log("operation on " + op.characteristic.getUuid() + " failed: " + why);
            }
            op.report(ok, code, why);
            next();
        }
    }
}
