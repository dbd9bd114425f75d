// Stand-in harness (test side and start command): starts the backend, the MQTT broker and the lamps
// in this process and points the app at them (system properties bamboo.domain and bamboo.mqtt).
package ai.spirits.bamboo.stubs;

import com.clj.fastble.BleManager;
import org.eclipse.paho.client.mqttv3.MqttException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StandIns {
    public final Backend backend = new Backend();
    public final Broker broker = new Broker();
    /** by deviceNo */
    public final Map<String, Lamp> lamps = new LinkedHashMap<>();

    public static StandIns start() throws IOException {
        StandIns s = new StandIns();
        s.backend.start();
        s.broker.start();
        s.backend.mqtt = s.broker::publish;
        System.setProperty("bamboo.domain", s.backend.domain());
        System.setProperty("bamboo.mqtt", s.broker.url());
        return s;
    }

    /** the lamp with this MAC; started with this version, and advertised over BLE, on first use */
    public synchronized Lamp lamp(String mac, String version) throws MqttException {
        Lamp lamp = lamps.get(Lamp.deviceNo(mac));
        if (lamp == null) {
            lamp = new Lamp(backend, broker.url(), mac, version);
            lamp.start();
            BleManager.registerPeripheral(lamp);
            lamps.put(lamp.deviceNo, lamp);
        }
        return lamp;
    }

    public synchronized void stop() {
        for (Lamp lamp : lamps.values()) {
            BleManager.unregisterPeripheral(lamp);
            lamp.stop();
        }
        lamps.clear();
        broker.stop();
        backend.stop();
    }
}
