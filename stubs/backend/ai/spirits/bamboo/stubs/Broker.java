// Stand-in for the app's MQTT broker (test side): Moquette in this process on 127.0.0.1, no auth, in memory.
package ai.spirits.bamboo.stubs;

import io.moquette.broker.Server;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class Broker {
    private final int port;
    private Server server;

    /** an ephemeral port */
    public Broker() {
        this(0);
    }

    public Broker(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", Integer.toString(port));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        server = new Server();
        server.startServer(p);
        // Moquette notes the port it bound on its event loop, a moment after startServer returns
        for (int i = 0; i < 400 && server.getPort() == 0; i++) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    public String url() {
        return "tcp://127.0.0.1:" + server.getPort();
    }

    /** publishes from inside the broker, QoS 1 */
    public void publish(String topic, String payload) {
        server.internalPublish(MqttMessageBuilders.publish()
                .topicName(topic)
                .retained(false)
                .qos(MqttQoS.AT_LEAST_ONCE)
                .payload(Unpooled.copiedBuffer(payload.getBytes(StandardCharsets.UTF_8)))
                .build(), "backend");
    }

    public void stop() {
        if (server != null) server.stopServer();
        server = null;
    }
}
