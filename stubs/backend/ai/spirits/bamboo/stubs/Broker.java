// Stand-in for the app's MQTT broker (test side): Moquette in this process on 127.0.0.1, no auth, in memory.
package ai.spirits.bamboo.stubs;

import io.moquette.broker.Server;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class Broker {
    private final int port;
    private Server server;

    /** a port that is free now (Moquette notes the port it bound on its event loop, unsafely to read meanwhile) */
    public Broker() {
        this(freePort());
    }

    private static int freePort() {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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
    }

    public String url() {
        return "tcp://127.0.0.1:" + port;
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
