// Stand-in for FastBle (com.clj.fastble): a BLE device living in this process (not part of the library).
package com.clj.fastble;

import java.util.function.Consumer;

/**
 * A BLE device in this process, registered with BleManager.registerPeripheral. Every call comes
 * on the main looper.
 */
public interface Peripheral {
    /** Advertised name, e.g. "Yeer Genie". */
    String name();

    /** "AA:BB:CC:DD:EE:01" */
    String mac();

    int rssi();

    /** The app connected; the notifier delivers notify bytes to the app's BleNotifyCallback (from any thread). */
    void connected(Consumer<byte[]> notifier);

    /** Every packet the app writes to the write characteristic (the 2nd characteristic of service 0). */
    void written(byte[] chunk);

    void disconnected();
}
