// Stand-in for the smartwatch: a plain stand-in written from this app's BLE code (MyBleManager,
// MyBleCmdManager, MainActivity and the screens that talk to the watch). It is test code: it drives
// Robolectric's Bluetooth shadows so that the app can find, connect to and talk to a watch.
package watchstub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.zentetor.honglinapp.util.CRC16Util;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * A watch named {@link #NAME} at {@link #MAC}. {@link #install()} puts it in the scan results (while it
 * has no link) and answers the app's connectGatt: it offers service 0x9527 with characteristics
 * 0x9528-0x952D (each notify with a CCCD; 0x9528 and 0x952A also write), connects, and answers each
 * frame the app writes once that write has completed. Replies go out as notifications (0x9529 for writes on 0x9528,
 * 0x952B for writes on 0x952A), only while the characteristic's CCCD is enabled. Everything runs on
 * the main looper, so tests pump it (shadowOf(getMainLooper()).idle()/idleFor()).
 */
public class WatchStub {

    public static final String NAME = "Test Watch";
    public static final String MAC = "AA:BB:CC:00:95:27";
    private static final UUID SERVICE = uuid(0x9527);
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Largest frame the watch sends; also its answer to 04/21. */
    private static final int MAX_FRAME = 244;
    private static final int ROOM = MAX_FRAME - 8;

    /** A command the app wrote (a multi-packet upload appears once, complete). */
    public static class Command {
        public final int group;
        public final int cmd;
        public final byte[] data;

        Command(int group, int cmd, byte[] data) {
            this.group = group;
            this.cmd = cmd;
            this.data = data;
        }
    }

    /** Every command the app wrote, in order. */
    public final List<Command> commands = new ArrayList<>();
    /** Group-3 settings by cmd: the last payload the app set. */
    public final Map<Integer, byte[]> settings = new HashMap<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    // group (5 activity, 6 heart rate, 7 sleep, 9 SpO2, 0x0A blood pressure) -> days ago -> values
    private final Map<Integer, TreeMap<Integer, int[]>> health = new HashMap<>();
    private byte[] deviceInfo = {1, 0, 0, 1, 0, 0, 0, 1};
    private byte[] sportStatus = {0, 0};
    private Calendar reportStart;
    private int[] report = new int[6];

    private Set<ScanResult> advertised;
    private ScanResult advert;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattService service;
    private ByteArrayOutputStream upload;
    private int uploadCount;
    private int[] uploadIds;

    /** Call before the app scans: switches Bluetooth on and makes the watch findable and connectable. */
    public static WatchStub install() {
        WatchStub watch = new WatchStub();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(watch::onConnect);

        byte[] name = NAME.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06, 3, 0x03, 0x27, (byte) 0x95, (byte) (name.length + 1), 0x09}, 0, 9);
        record.write(name, 0, name.length);
        watch.advert = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -50, 0L);
        // Robolectric's scanner hands the results it holds to every scan and has no call to take one
        // back, so the watch takes its own out of that set while it has a link (advertise()).
        watch.advertised = ReflectionHelpers.getField(shadowOf(adapter.getBluetoothLeScanner()), "scanResults");
        watch.advertise();
        return watch;
    }

    /** Found in scans only while it has no link, as a watch of this kind takes one link at a time. */
    private void advertise() {
        if (isConnected()) {
            advertised.remove(advert);
        } else {
            advertised.add(advert);
        }
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Payloads of the app's commands group/cmd, oldest first. */
    public List<byte[]> received(int group, int cmd) {
        List<byte[]> list = new ArrayList<>();
        for (Command c : commands) {
            if (c.group == group && c.cmd == cmd) {
                list.add(c.data);
            }
        }
        return list;
    }

    // ---- data the watch reports ----

    /** 02/03: device number a.b.c.d. */
    public void setDeviceSn(int a, int b, int c, int d) {
        deviceInfo[0] = (byte) d;
        deviceInfo[1] = (byte) c;
        deviceInfo[2] = (byte) b;
        deviceInfo[3] = (byte) a;
    }

    /** 02/03: firmware version major.minor. */
    public void setFirmwareVersion(int major, int minor) {
        deviceInfo[6] = (byte) minor;
        deviceInfo[7] = (byte) major;
    }

    /** Steps, kcal and distance (m) of one hour (0-23), daysAgo 0 = today. */
    public void setActivity(int daysAgo, int hour, int steps, int kcal, int distance) {
        int[] v = day(0x05, daysAgo, 72);
        v[hour] = steps;
        v[24 + hour] = distance;
        v[48 + hour] = kcal;
    }

    /** A night's sleep: score and points {hour, minute, type (1 light, 2 deep, else awake)}. */
    public void setSleep(int daysAgo, int score, int[]... points) {
        int[] v = new int[1 + points.length * 3];
        v[0] = score;
        for (int i = 0; i < points.length; i++) {
            System.arraycopy(points[i], 0, v, 1 + i * 3, 3);
        }
        days(0x07).put(daysAgo, v);
    }

    /** Heart rate in the 5-minute slot holding hour:minute. */
    public void setHeartRate(int daysAgo, int hour, int minute, int bpm) {
        day(0x06, daysAgo, 288)[hour * 12 + minute / 5] = bpm;
    }

    /** SpO2 (%) in the 5-minute slot holding hour:minute. */
    public void setSpo2(int daysAgo, int hour, int minute, int percent) {
        day(0x09, daysAgo, 288)[hour * 12 + minute / 5] = percent;
    }

    /** Blood pressure in the 5-minute slot holding hour:minute. */
    public void setBloodPressure(int daysAgo, int hour, int minute, int high, int low) {
        int[] v = day(0x0A, daysAgo, 576);
        v[(hour * 12 + minute / 5) * 2] = high;
        v[(hour * 12 + minute / 5) * 2 + 1] = low;
    }

    /** 12/06: the sport running on the watch (type 0 = none) and whether it wants GPS. */
    public void setSportStatus(int type, boolean gps) {
        sportStatus = new byte[]{(byte) type, (byte) (gps ? 1 : 0)};
    }

    /** 12/05: the last sport (type 0 = none); duration in s, distance in m, pace in s/km. */
    public void setSportReport(Calendar start, int durationSeconds, int type, int steps, int kcal, int distance, int pace) {
        reportStart = start;
        report = new int[]{durationSeconds, type, steps, kcal, distance, pace};
    }

    // ---- messages the watch starts ----

    public void sendSportStart(int type, boolean gps) {
        reply(uuid(0x9529), 0x12, 0x01, new byte[]{(byte) type, (byte) (gps ? 1 : 0)});
    }

    public void sendSportEnd() {
        reply(uuid(0x9529), 0x12, 0x04, new byte[0]);
    }

    public void sendFindPhone() {
        reply(uuid(0x9529), 0x04, 0x14, new byte[0]);
    }

    public void sendEndCall() {
        reply(uuid(0x9529), 0x04, 0x1E, new byte[0]);
    }

    // ---- link ----

    private void onConnect(BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        gatt = newGatt;
        appCallback = shadow.getGattCallback();
        upload = null;
        shadow.setGattCallback(new Link(appCallback));
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int id = 0x9528; id <= 0x952D; id++) {
            boolean write = id == 0x9528 || id == 0x952A;
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | (write ? BluetoothGattCharacteristic.PROPERTY_WRITE : 0),
                    write ? BluetoothGattCharacteristic.PERMISSION_WRITE : 0);
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
            shadow.allowCharacteristicNotification(c);
        }
        shadow.addDiscoverableService(service);
        main.post(() -> shadow.notifyConnection(MAC));
    }

    /** Passes the shadow's callbacks on to the app and hears the app's completed writes. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
            main.post(WatchStub.this::advertise); // after the shadow has set its state
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue();
            app.onCharacteristicWrite(g, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS && frame != null) {
                onAppFrame(characteristic.getUuid(), frame.clone());
            }
        }
    }

    /** One frame the app wrote: [A3][serial LE2][flags][len LE2][payload][crc2]. */
    private void onAppFrame(UUID from, byte[] f) {
        if (f.length < 8) {
            return;
        }
        int serial = (f[1] & 0xFF) | ((f[2] & 0xFF) << 8);
        int flags = f[3] & 0xFF;
        byte[] p = Arrays.copyOfRange(f, 6, f.length - 2);
        UUID to = from.equals(uuid(0x952A)) ? uuid(0x952B) : uuid(0x9529);
        if ((flags & 0x40) != 0) {
            return; // the app's own acks
        }
        if ((flags & 0x80) != 0) {
            // control frame of an upload: [packet count LE4][total LE4]
            upload = new ByteArrayOutputStream();
            uploadCount = le32(p, 0);
            uploadIds = null;
            return;
        }
        if (upload != null && serial > 0) {
            int start = 0;
            if (serial == 1) {
                uploadIds = header(p);
                if (uploadIds == null) {
                    return;
                }
                start = uploadIds[2];
            }
            upload.write(p, start, p.length - start);
            send(to, frame(0, 0x50, new byte[]{0, 0}));
            if (serial >= uploadCount && uploadIds != null) {
                final int group = uploadIds[0];
                final int cmd = uploadIds[1];
                commands.add(new Command(group, cmd, upload.toByteArray()));
                upload = null;
                // after the app has counted the last packet's ack
                main.postDelayed(() -> ack(to, group, cmd), 100);
            }
            return;
        }
        int[] h = header(p);
        if (h == null) {
            return;
        }
        byte[] data = Arrays.copyOfRange(p, h[2], p.length);
        commands.add(new Command(h[0], h[1], data));
        answer(to, h[0], h[1], data);
    }

    private void answer(UUID to, int group, int cmd, byte[] data) {
        if (group == 0x02 && cmd == 0x03) {
            reply(to, group, cmd, deviceInfo);
        } else if (group == 0x04) {
            reply(to, group, cmd, cmd == 0x21 ? new byte[]{(byte) MAX_FRAME} : setting(cmd));
        } else if ((group == 0x05 || group == 0x06 || group == 0x07 || group == 0x09 || group == 0x0A) && cmd == 0x01) {
            reply(to, group, cmd, record(group, 0));
        } else if ((group == 0x05 || group == 0x06 || group == 0x07 || group == 0x09 || group == 0x0A) && cmd == 0x03) {
            for (int daysAgo : days(group).keySet()) {
                if (daysAgo > 0) {
                    reply(to, group, cmd, record(group, daysAgo));
                }
            }
        } else if (group == 0x12 && cmd == 0x06) {
            reply(to, group, cmd, sportStatus);
        } else if (group == 0x12 && cmd == 0x05) {
            reply(to, group, cmd, sportReport());
        } else {
            if (group == 0x03) {
                settings.put(cmd, data);
            }
            ack(to, group, cmd);
        }
    }

    /** The ack the app reads as success of group/cmd: bleLckData(2, 0, group, cmd). */
    private void ack(UUID to, int group, int cmd) {
        send(to, frame(0, 0x50, new byte[]{1, (byte) group, 0, (byte) cmd, 0}));
    }

    /** The last setting of cmd, or zeros in its set layout. */
    private byte[] setting(int cmd) {
        byte[] v = settings.get(cmd);
        if (v != null) {
            return v;
        }
        switch (cmd) {
            case 0x02: return new byte[17];
            case 0x03: return new byte[6];
            case 0x06: return new byte[4];
            case 0x09: case 0x0A: case 0x0B: return new byte[8];
            case 0x0D: return new byte[2];
            case 0x0E: return new byte[3];
            case 0x0F: case 0x10: return new byte[5];
            default: return new byte[1];
        }
    }

    /** Sends group/cmd with data: one frame, or a control frame and packets 1..n. */
    private void reply(UUID to, int group, int cmd, byte[] data) {
        byte[] head = commandHeader(group, cmd, data.length);
        if (head.length + data.length <= ROOM) {
            send(to, frame(0, 0x00, concat(head, data, 0, data.length)));
            return;
        }
        List<byte[]> packets = new ArrayList<>();
        int first = ROOM - head.length;
        packets.add(concat(head, data, 0, first));
        for (int i = first; i < data.length; i += ROOM) {
            packets.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + ROOM)));
        }
        byte[] control = new byte[8];
        putLe(control, 0, packets.size(), 4);
        putLe(control, 4, data.length, 4);
        send(to, frame(0, 0x80, control));
        for (int i = 0; i < packets.size(); i++) {
            send(to, frame(i + 1, 0x00, packets.get(i)));
        }
    }

    /** Notifies one frame on the main looper, in order, while connected and notifications are on. */
    private void send(final UUID to, final byte[] frame) {
        main.post(() -> {
            if (!isConnected() || shadowOf(gatt).isClosed()) {
                return;
            }
            BluetoothGattCharacteristic c = service.getCharacteristic(to);
            if (!Arrays.equals(c.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                return;
            }
            c.setValue(frame);
            appCallback.onCharacteristicChanged(gatt, c, frame);
        });
    }

    // ---- encoding ----

    private static byte[] frame(int serial, int flags, byte[] payload) {
        byte[] f = new byte[6 + payload.length];
        f[0] = (byte) 0xA3;
        putLe(f, 1, serial, 2);
        f[3] = (byte) flags;
        putLe(f, 4, payload.length, 2);
        System.arraycopy(payload, 0, f, 6, payload.length);
        return CRC16Util.getData(f);
    }

    /** [len+3][group][0][cmd] up to 127 bytes, else [0x80|n][len LE n][group][0][cmd]. */
    private static byte[] commandHeader(int group, int cmd, int length) {
        int n = 0;
        if (length > 127) {
            for (int t = length; t > 0; t >>= 8) {
                n++;
            }
        }
        byte[] h = new byte[4 + n];
        h[0] = (byte) (n == 0 ? length + 3 : 0x80 | n);
        putLe(h, 1, length, n);
        h[1 + n] = (byte) group;
        h[3 + n] = (byte) cmd;
        return h;
    }

    /** {group, cmd, data offset} of a command payload, or null if too short. */
    private static int[] header(byte[] p) {
        if (p.length < 1) {
            return null;
        }
        int i = 1 + ((p[0] & 0x80) != 0 ? p[0] & 0x7F : 0);
        if (i + 3 > p.length) {
            return null;
        }
        return new int[]{p[i] & 0xFF, p[i + 2] & 0xFF, i + 3};
    }

    /** One day's record of group in the app's layout; days without data are zeros. */
    private byte[] record(int group, int daysAgo) {
        int[] v = days(group).get(daysAgo);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        out.write(new byte[]{(byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), 0}, 0, 4);
        if (group == 0x05) {
            // [24 LE2] 24 steps LE32, [2] 24 distances LE32, [2] 24 kcal LE32
            if (v == null) {
                v = new int[72];
            }
            out.write(24);
            out.write(0);
            for (int i = 0; i < 72; i++) {
                if (i == 24 || i == 48) {
                    out.write(0);
                    out.write(0);
                }
                byte[] b = new byte[4];
                putLe(b, 0, v[i], 4);
                out.write(b, 0, 4);
            }
        } else if (group == 0x07) {
            // [score][N] then N x (hour, minute, type)
            if (v == null) {
                v = new int[1];
            }
            out.write(v[0]);
            out.write((v.length - 1) / 3);
            for (int i = 1; i < v.length; i++) {
                out.write(v[i]);
            }
        } else {
            // 288 five-minute samples (blood pressure: high, low pairs)
            if (v == null) {
                v = new int[group == 0x0A ? 576 : 288];
            }
            for (int x : v) {
                out.write(x);
            }
        }
        return out.toByteArray();
    }

    /** [start LE32][duration LE16][type][4] then (tag, LE32) for steps 0, kcal 1, distance 2, pace 3. */
    private byte[] sportReport() {
        byte[] b = new byte[28];
        if (reportStart != null) {
            Calendar c = reportStart;
            int t = ((c.get(Calendar.YEAR) - 2000) & 0x3F) << 26 | ((c.get(Calendar.MONTH) + 1) & 0x0F) << 22
                    | (c.get(Calendar.DAY_OF_MONTH) & 0x1F) << 17 | (c.get(Calendar.HOUR_OF_DAY) & 0x1F) << 12
                    | (c.get(Calendar.MINUTE) & 0x3F) << 6 | (c.get(Calendar.SECOND) & 0x3F);
            putLe(b, 0, t, 4);
        }
        putLe(b, 4, report[0], 2);
        b[6] = (byte) report[1];
        b[7] = 4;
        for (int i = 0; i < 4; i++) {
            b[8 + i * 5] = (byte) i;
            putLe(b, 9 + i * 5, report[2 + i], 4);
        }
        return b;
    }

    private TreeMap<Integer, int[]> days(int group) {
        TreeMap<Integer, int[]> m = health.get(group);
        if (m == null) {
            m = new TreeMap<>();
            health.put(group, m);
        }
        return m;
    }

    private int[] day(int group, int daysAgo, int size) {
        int[] v = days(group).get(daysAgo);
        if (v == null) {
            v = new int[size];
            days(group).put(daysAgo, v);
        }
        return v;
    }

    private static byte[] concat(byte[] head, byte[] data, int from, int to) {
        byte[] r = new byte[head.length + to - from];
        System.arraycopy(head, 0, r, 0, head.length);
        System.arraycopy(data, from, r, head.length, to - from);
        return r;
    }

    private static void putLe(byte[] b, int at, int value, int n) {
        for (int i = 0; i < n; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }

    private static int le32(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    private static UUID uuid(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }
}
