// Stand-in for the child's study lamp (test side): answers the app and the backend over MQTT
// (ai-device-<no> in, ai-app-<no> out) and speaks the BLE pairing protocol as a fastble Peripheral.
package ai.spirits.bamboo.stubs;

import ai.spirits.bamboo.android.utils.BambooAesUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.Peripheral;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class Lamp implements Peripheral {
    public final String mac;
    /** the MAC without colons, upper-case: the MQTT topic suffix and the AES key seed */
    public final String deviceNo;
    public volatile String version;
    /** what an upgrade installs when it names no version; null: the current version with its last number + 1 */
    public volatile String latest;
    public volatile int battery = 85;
    public volatile int volume = 2;
    /** false: C1007 answers "offline" and nothing else is answered over MQTT */
    private volatile boolean online = true;

    public boolean getOnline() {
        return online;
    }

    /** Going off or on line is announced once on the app topic (as the broker's last will would);
     *  an offline lamp answers nothing. */
    public void setOnline(boolean online) throws MqttException {
        this.online = online;
        reply("C1007", online ? "online" : "offline");
    }
    /** Wi-Fi names that C3001/C3002 can join */
    public final Set<String> ssids = ConcurrentHashMap.newKeySet();
    /** study plans set by the backend (C1009): bobyId -> minutes */
    public final Map<String, String> plans = new ConcurrentHashMap<>();
    /** texts of the messages played (C1004) */
    public final List<String> played = new CopyOnWriteArrayList<>();

    private final Backend backend;
    private final String brokerUrl;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final StringBuilder ble = new StringBuilder();
    private volatile Consumer<byte[]> notifier;
    private MqttClient client;
    private int photos;

    public Lamp(Backend backend, String brokerUrl, String mac, String version) {
        this.backend = backend;
        this.brokerUrl = brokerUrl;
        this.mac = mac;
        this.deviceNo = deviceNo(mac);
        this.version = version;
        ssids.add("HomeWiFi");
    }

    public static String deviceNo(String mac) {
        return mac.replace(":", "").toUpperCase();
    }

    public void start() throws MqttException {
        client = new MqttClient(brokerUrl, "lamp-" + deviceNo, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        client.connect(options);
        client.subscribe("ai-device-" + deviceNo, 1, (topic, message) -> {
            JSONObject cmd = JSON.parseObject(new String(message.getPayload(), StandardCharsets.UTF_8));
            worker.execute(() -> {
                try {
                    command(cmd);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        });
    }

    public void stop() {
        worker.shutdownNow();
        try {
            if (client != null) {
                if (client.isConnected()) client.disconnect();
                client.close();
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    private void command(JSONObject cmd) throws Exception {
        String code = cmd.getString("code");
        if (!online) return;
        switch (code) {
            case "C1005":
                reply("C1005", version);
                break;
            case "C1007":
                reply("C1007", battery + "|" + volume);
                break;
            case "C1008":
                volume = cmd.getIntValue("volum");
                synchronized (backend.store) { // the lamp reports its volume to the backend, as it does a new version
                    Store.Device d = backend.store.devices.get(deviceNo);
                    if (d != null) d.volume = Integer.toString(volume);
                }
                reply("C1008", Integer.toString(volume));
                break;
            case "C1003":
                reply("C1003", backend.putFile("photo-" + deviceNo + "-" + (++photos) + ".txt", photo(), "text/plain"));
                break;
            case "C1004":
                played.add(cmd.getString("msg"));
                // saying it takes a moment: the app lists the message when its send returns, then marks it played
                Thread.sleep(1000);
                reply("C1004", cmd.getString("data"));
                break;
            case "C1006":
                upgrade(cmd.getString("data"));
                break;
            case "C1009":
                plans.put(cmd.getString("bobyId"), cmd.getString("data"));
                break;
            default:
        }
    }

    private void reply(String code, Object data) throws MqttException {
        JSONObject o = new JSONObject(true);
        o.put("code", code);
        o.put("data", data);
        publish(o);
    }

    private void publish(JSONObject o) throws MqttException {
        client.publish("ai-app-" + deviceNo, o.toJSONString().getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /** a small JPEG as the app downloads it: Base64 text with one junk byte put in (ShowPhotoActivity.decodeImg) */
    private static byte[] photo() throws IOException {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x8BC34A));
        g.fillRect(0, 0, 64, 48);
        g.setColor(Color.WHITE);
        g.fillOval(20, 12, 24, 24);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        String text = Base64.getEncoder().encodeToString(out.toByteArray());
        int n = text.length();
        int r = n % (n >= 200000 ? 20 : n >= 100000 ? 10 : 5);
        text = r == 0 ? text + "x" : text.substring(0, r - 1) + "x" + text.substring(r - 1);
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /** C1006: a few progress reports a moment apart (each package takes a while), then success; the new version becomes current */
    private void upgrade(String target) throws Exception {
        String next = target != null && target.matches("v?\\d+(\\.\\d+)+") ? target
                : latest != null ? latest : bump(version);
        int total = 3;
        for (int i = 1; i <= total; i++) {
            Thread.sleep(200);
            progress(i + "-" + total, "", next);
        }
        version = next;
        synchronized (backend.store) {
            Store.Device d = backend.store.devices.get(deviceNo);
            if (d != null) d.version = next;
        }
        progress(total + "-" + total, "success", next);
    }

    private void progress(String progress, String result, String next) throws MqttException {
        JSONObject data = new JSONObject(true);
        data.put("progress", progress);
        data.put("result", result);
        data.put("version", next);
        reply("C1006", data);
    }

    private static String bump(String v) {
        int i = v.lastIndexOf('.') + 1;
        return v.substring(0, i) + (Integer.parseInt(v.substring(i)) + 1);
    }

    /** C1012: the low-battery notice */
    public void pushLowBattery() throws MqttException {
        reply("C1012", Integer.toString(battery));
    }

    public void runStudySession(String bobyId, int[] scores) throws Exception {
        runStudySession(bobyId, scores, new Date());
    }

    /**
     * A study session as the lamp reports it: C1002 B2001 at start, one scored point (B2003) a minute,
     * then B2000 "本次学习结束"; afterwards the session is posted to the backend's /stub/study.
     */
    public void runStudySession(String bobyId, int[] scores, Date start) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String planStatus = plans.containsKey(bobyId) ? "1" : "0";
        JSONArray points = new JSONArray();
        JSONArray messages = new JSONArray();
        String end = null;
        for (int i = 0; i <= scores.length + 1; i++) {
            String time = f.format(new Date(start.getTime() + i * 60000L));
            String type = i == 0 ? "B2001" : i > scores.length ? "B2000" : "B2003";
            int score = i == 0 || i > scores.length ? 0 : scores[i - 1];
            String msg = i == 0 ? "开始学习" : i > scores.length ? "本次学习结束" : "专注度" + score + "分";
            JSONObject point = new JSONObject(true);
            point.put("score", score);
            point.put("bobyId", bobyId);
            point.put("time", time);
            point.put("type", type);
            JSONObject message = new JSONObject(true);
            message.put("createDate", time);
            message.put("msg", msg);
            message.put("recordId", "");
            message.put("type", type);
            JSONObject o = new JSONObject(true);
            o.put("code", "C1002");
            o.put("bobyId", bobyId);
            o.put("data", point.toJSONString());
            o.put("message", message.toJSONString());
            o.put("planStatus", planStatus);
            publish(o);
            points.add(point);
            messages.add(message);
            end = time;
        }
        JSONObject session = new JSONObject(true);
        session.put("deviceNo", deviceNo);
        session.put("bobyId", bobyId);
        session.put("start", f.format(start));
        session.put("end", end);
        session.put("points", points);
        session.put("messages", messages);
        HttpURLConnection c = (HttpURLConnection) new URL(backend.domain() + Backend.ROOT + "/stub/study").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(session.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) throw new IOException("/stub/study answered " + c.getResponseCode());
        c.getInputStream().readAllBytes();
    }

    // ---- BLE ----

    @Override
    public String name() {
        return "Yeer Genie";
    }

    @Override
    public String mac() {
        return mac;
    }

    @Override
    public int rssi() {
        return -50;
    }

    @Override
    public void connected(Consumer<byte[]> notifier) {
        this.notifier = notifier;
        synchronized (ble) {
            ble.setLength(0);
        }
    }

    /** chunks of "#cgxy#" + Base64(AES) + "#end#" */
    @Override
    public void written(byte[] chunk) {
        String text;
        synchronized (ble) {
            ble.append(new String(chunk, StandardCharsets.US_ASCII));
            int end = ble.indexOf("#end#");
            if (end < 0) return;
            text = ble.substring(ble.indexOf("#cgxy#") + 6, end);
            ble.delete(0, end + 5);
        }
        // answered a moment later: the app turns notify on only after its last write succeeds
        worker.execute(() -> {
            try {
                Thread.sleep(100);
                pairing(JSON.parseObject(BambooAesUtils.INSTANCE.decode(text, deviceNo)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void disconnected() {
        notifier = null;
    }

    /** C3001 join Wi-Fi; C3002 join Wi-Fi, then upgrade from the given url */
    private void pairing(JSONObject cmd) throws Exception {
        JSONObject data = cmd.getJSONObject("data");
        boolean joined = ssids.contains(data.getString("ssid"));
        if (joined) online = true;
        JSONObject answer = new JSONObject(true);
        answer.put("success", joined ? "true" : "false");
        if (joined) {
            JSONObject v = new JSONObject(true);
            v.put("version", version);
            answer.put("data", v);
        }
        byte[] out = ("#cgxy#" + BambooAesUtils.INSTANCE.encode(answer.toJSONString(), deviceNo) + "#end#")
                .getBytes(StandardCharsets.US_ASCII);
        Consumer<byte[]> n = notifier;
        if (n != null) {
            for (int i = 0; i < out.length; i += 20) {
                n.accept(Arrays.copyOfRange(out, i, Math.min(i + 20, out.length)));
            }
        }
        if (joined && "C3002".equals(cmd.getString("code"))) upgrade(data.getString("url"));
    }
}
