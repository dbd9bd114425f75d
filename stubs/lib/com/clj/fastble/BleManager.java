// Stand-in for FastBle (com.clj.fastble): an in-process BLE link to the Peripherals registered here.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Scans report the registered peripherals; a connected peripheral offers one service whose
 * characteristic 0 notifies and characteristic 1 is written. The app calls in on the main
 * thread and every callback is posted to the main looper. Bluetooth must be on
 * (BluetoothAdapter.getDefaultAdapter().isEnabled()) to scan and connect.
 */
public class BleManager {
    private static final BleManager INSTANCE = new BleManager();
    private static final List<Peripheral> peripherals = new CopyOnWriteArrayList<>();

    /**
     * Only these UUIDs are served: notify and write succeed only for service 0000fff0 with
     * characteristic 0000fff1 or 0000fff2, compared without regard to case, while FastBle works
     * with whatever characteristics the connected device offers.
     */
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    private Handler handler;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private int splitWriteNum = 20;

    private BleScanCallback scanCallback;
    private boolean scanStarted;
    private List<BleDevice> scanFound;
    private Runnable scanTimeout;

    /** Connected peripherals by MAC. */
    private final Map<String, Link> links = new ConcurrentHashMap<>();

    private static final class Link {
        final Peripheral peripheral;
        final BleDevice device;
        final BluetoothGatt gatt;
        BleGattCallback gattCallback;
        BleNotifyCallback notifyCallback;
        /** Notify bytes that came before notify() was called, handed over when it is. */
        final List<byte[]> pending = new ArrayList<>();

        Link(Peripheral peripheral, BleDevice device, BluetoothGatt gatt) {
            this.peripheral = peripheral;
            this.device = device;
            this.gatt = gatt;
        }
    }

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public static void registerPeripheral(Peripheral p) {
        peripherals.add(p);
        INSTANCE.main().post(() -> {
            if (INSTANCE.scanCallback != null) INSTANCE.report(INSTANCE.scanCallback, p);
        });
    }

    public static void unregisterPeripheral(Peripheral p) {
        peripherals.remove(p);
        Link link = INSTANCE.links.get(p.mac());
        if (link != null && link.peripheral == p && INSTANCE.links.remove(p.mac(), link)) {
            // Removing a connected peripheral reports a passive disconnect (isActiveDisConnected
            // false, status 0), as FastBle does when a device drops the link by itself.
            INSTANCE.main().post(() -> link.gattCallback.onDisConnected(false, link.device, link.gatt, 0));
        }
    }

    private synchronized Handler main() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) handler = new Handler(Looper.getMainLooper());
        return handler;
    }

    /** Nothing to set up for an in-process link. */
    public void init(Application app) {
    }

    // Accepted and without effect here: there is nothing to log, in-process links do not drop
    // and every operation completes at once.
    public BleManager enableLog(boolean enable) {
        return this;
    }

    public BleManager setReConnectCount(int count, long intervalMillis) {
        return this;
    }

    public BleManager setConnectOverTime(long millis) {
        return this;
    }

    public BleManager setOperateTimeout(int millis) {
        return this;
    }

    /** Writes longer than this go out in packets of this size. */
    public BleManager setSplitWriteNum(int num) {
        if (num > 0) splitWriteNum = num;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    /** A new scan ends the one still running (which gets its onScanFinished). */
    public void scan(BleScanCallback callback) {
        cancelScan();
        if (!bluetoothOn()) {
            main().post(() -> callback.onScanStarted(false));
            return;
        }
        scanCallback = callback;
        scanStarted = false;
        scanFound = new ArrayList<>();
        main().post(() -> {
            if (scanCallback != callback) return;
            scanStarted = true;
            callback.onScanStarted(true);
            for (Peripheral p : peripherals) report(callback, p);
        });
        scanTimeout = () -> finishScan(callback);
        // Only the rule's scan timeout is used; its name, MAC and service UUID filters, which
        // FastBle applies to scan results, are ignored here, so every registered peripheral is
        // reported.
        main().postDelayed(scanTimeout, scanRule.getScanTimeOut());
    }

    public void cancelScan() {
        if (scanCallback != null) finishScan(scanCallback);
    }

    private void report(BleScanCallback callback, Peripheral p) {
        if (scanCallback != callback || !scanStarted) return;
        BleDevice device = new BleDevice(p.name(), p.mac(), p.rssi());
        callback.onLeScan(device);
        for (BleDevice seen : scanFound) {
            if (seen.getMac().equals(device.getMac())) return;
        }
        scanFound.add(device);
        callback.onScanning(device);
    }

    private void finishScan(BleScanCallback callback) {
        if (scanCallback != callback) return;
        scanCallback = null;
        main().removeCallbacks(scanTimeout);
        List<BleDevice> found = scanFound;
        main().post(() -> callback.onScanFinished(found));
    }

    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        main().post(callback::onStartConnect);
        String mac = bleDevice.getMac();
        Peripheral peripheral = null;
        for (Peripheral p : peripherals) {
            if (p.mac().equals(mac)) peripheral = p;
        }
        // With Bluetooth off this still posts onStartConnect and then fails with "device not
        // found", where FastBle fails at once with a Bluetooth-not-enabled error before any
        // onStartConnect.
        if (peripheral == null || !bluetoothOn()) {
            main().post(() -> callback.onConnectFail(bleDevice, new BleException("device not found")));
            return;
        }
        Link existing = links.get(mac);
        boolean fresh = existing == null || existing.peripheral != peripheral;
        Link link = fresh ? new Link(peripheral, bleDevice, newGatt()) : existing;
        link.gattCallback = callback;
        links.put(mac, link);
        main().post(() -> {
            if (links.get(mac) != link) return;
            if (fresh) {
                link.peripheral.connected(bytes -> {
                    byte[] copy = bytes.clone();
                    main().post(() -> deliver(link, copy));
                });
            }
            callback.onConnectSuccess(link.device, link.gatt, BluetoothGatt.GATT_SUCCESS);
        });
    }

    private void deliver(Link link, byte[] bytes) {
        if (links.get(link.device.getMac()) != link) return;
        if (link.notifyCallback != null) link.notifyCallback.onCharacteristicChanged(bytes);
        else link.pending.add(bytes);
    }

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        Link link = links.get(bleDevice.getMac());
        // A device that is not connected gets the same exception here as a wrong UUID, where
        // FastBle reports that the device is not connected.
        if (link == null || !SERVICE.toString().equalsIgnoreCase(uuidService) || !NOTIFY.toString().equalsIgnoreCase(uuidNotify)) {
            main().post(() -> callback.onNotifyFailure(new BleException("this characteristic not support notify")));
            return;
        }
        main().post(() -> {
            if (links.get(bleDevice.getMac()) != link) {
                callback.onNotifyFailure(new BleException("device disconnected"));
                return;
            }
            link.notifyCallback = callback;
            callback.onNotifySuccess();
            // Bytes sent before notify() are replayed here, unlike a real link, where nothing is
            // delivered before notification is enabled on the characteristic.
            for (byte[] bytes : link.pending) callback.onCharacteristicChanged(bytes);
            link.pending.clear();
        });
    }

    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        Link link = links.get(bleDevice.getMac());
        if (link == null || !SERVICE.toString().equalsIgnoreCase(uuidService) || !WRITE.toString().equalsIgnoreCase(uuidWrite)) {
            main().post(() -> callback.onWriteFailure(new BleException("this characteristic not support write")));
            return;
        }
        int split = splitWriteNum;
        int total = Math.max(1, (data.length + split - 1) / split);
        for (int i = 0; i < total; i++) {
            int current = i + 1;
            byte[] chunk = Arrays.copyOfRange(data, i * split, Math.min(data.length, (i + 1) * split));
            main().post(() -> {
                if (links.get(bleDevice.getMac()) != link) {
                    callback.onWriteFailure(new BleException("device disconnected"));
                    return;
                }
                link.peripheral.written(chunk);
                callback.onWriteSuccess(current, total, chunk);
            });
        }
    }

    /** Stops the scan and drops every link; peripherals are told, callbacks are not called. */
    public void destroy() {
        cancelScan();
        for (Link link : new ArrayList<>(links.values())) link.peripheral.disconnected();
        links.clear();
    }

    private static boolean bluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * BluetoothGatt is final with a hidden constructor, so one is made by reflection, every
     * argument null, 0 or false (nothing here talks to a Bluetooth stack). Its service list:
     * under Robolectric getServices() answers from the ShadowBluetoothGatt, so the service is
     * handed to the shadow's addDiscoverableService and discovered (reflectively, as main code
     * cannot link against Robolectric); on the framework itself it goes into the field mServices.
     */
    @SuppressWarnings("unchecked")
    private static BluetoothGatt newGatt() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        try {
            Constructor<?> constructor = null;
            for (Constructor<?> c : BluetoothGatt.class.getDeclaredConstructors()) {
                if (Arrays.asList(c.getParameterTypes()).contains(BluetoothDevice.class)) constructor = c;
            }
            Class<?>[] types = constructor.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i].isPrimitive()) args[i] = Array.get(Array.newInstance(types[i], 1), 0);
            }
            constructor.setAccessible(true);
            BluetoothGatt gatt = (BluetoothGatt) constructor.newInstance(args);
            Class<?> shadowApi;
            try {
                shadowApi = Class.forName("org.robolectric.shadow.api.Shadow");
            } catch (ClassNotFoundException e) {
                shadowApi = null;
            }
            if (shadowApi != null) {
                Object shadow = shadowApi.getMethod("extract", Object.class).invoke(null, gatt);
                shadow.getClass().getMethod("addDiscoverableService", BluetoothGattService.class).invoke(shadow, service);
                gatt.discoverServices();
            } else {
                Field services = BluetoothGatt.class.getDeclaredField("mServices");
                services.setAccessible(true);
                ((List<BluetoothGattService>) services.get(gatt)).add(service);
            }
            return gatt;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make a BluetoothGatt", e);
        }
    }
}
