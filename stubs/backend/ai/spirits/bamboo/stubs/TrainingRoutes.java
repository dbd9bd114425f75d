// Stand-in for the app's backend server (test side): the attention-training hub (game tiles unlocked
// by growth, notices, course videos), daily plays, submitted scores, best times and rankings, and the
// questions and images the intruder and count-shapes games ask for. Media are small generated files.
package ai.spirits.bamboo.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class TrainingRoutes {
    /** free plays per child, game and day; each further play costs one gold leaf */
    static final int FREE_PLAYS = 5;

    /** code, title, growth needed to unlock, description */
    static final String[][] GAMES = {
            {"G01", "腹式呼吸训练", "0", "跟随音频的节奏，用鼻子慢慢吸气，再用嘴巴缓缓呼气，让身体放松下来。"},
            {"G02", "冥想训练", "0", "闭上眼睛，跟随引导音频把注意力放在呼吸上，练习专注当下。"},
            {"G03", "舒尔特方格", "0", "规则：由小到大依次点击数字，用时越短，注意力越集中，限时100秒。"},
            {"G04", "入侵者", "0", "规则：在满屏的文字中快速找出两个不同的文字（入侵者），限时100秒。"},
            {"G05", "数形状", "0", "规则：数一数画面中每种图形各有几个，填入对应的答案，限时100秒。"},
            {"G06", "色块记忆", "30", "规则：在规定时间内记住色块的颜色和位置，再按原样涂色。"},
            {"G07", "曼陀罗", "60", "规则：在规定时间内记住图案各区域的颜色，再用对应的颜色填回。"},
            {"G08", "魔方墙", "120", "规则：观察左右两面魔方墙，在60秒内找出它们的不同之处。"},
            {"G09", "数独", "180", "规则：在9×9盘面中填入数字1-9，使每行、每列、每个3×3宫内的数字都不重复。"},
            {"G10", "变形数独", "240", "规则：在6×6盘面中填入数字1-6，使每行、每列、每个2×3宫内的数字都不重复。"},
    };

    /** intruder questions: the repeated character and the two intruders */
    static final String[][] INTRUDERS = {
            {"辫", "辨,辩"}, {"未", "末,朱"}, {"己", "已,巳"}, {"日", "曰,目"},
            {"人", "入,八"}, {"土", "士,干"}, {"大", "太,犬"}, {"王", "玉,主"},
    };

    /** count-shapes images: shape and colour; level 1/2/3 uses the first 4/6/8 */
    static final String[] SHAPES = {"circle", "square", "triangle", "diamond", "cross", "ring", "bar", "half"};
    static final int[] SHAPE_COLOURS = {0xE53935, 0x1E88E5, 0x43A047, 0xFDD835, 0x8E24AA, 0xFB8C00, 0x00ACC1, 0x6D4C41};

    /** course videos: title, content */
    static final String[][] VIDEOS = {
            {"认识专注力", "了解什么是专注力，以及它为什么对学习很重要。"},
            {"舒尔特方格怎么练", "跟着老师一步步掌握舒尔特方格的练习方法。"},
            {"学会深呼吸", "用简单的呼吸练习帮助自己安静下来。"},
            {"番茄学习法", "把学习时间分成小段，专注完成每一段。"},
    };

    static final class Score {
        String childId, code, level, times;
        long date;
    }

    static void register(Backend b) {
        b.route("/auth/act/get/findGame/", r -> {
            synchronized (b.store) {
                return games(b, r.tail);
            }
        });
        b.route("/v1/cms/get/cmsList/trainNotice", r -> {
            long now = System.currentTimeMillis();
            JSONObject o = new JSONObject();
            o.put("id", "1");
            o.put("title", "专注力训练营开营啦");
            o.put("beginTime", StudyRoutes.fmt(now - 86400000L));
            // a test may set when the notice ends (epoch ms) under "training.noticeEnd"
            o.put("endTime", StudyRoutes.fmt((Long) b.store.extra.getOrDefault("training.noticeEnd", now + 3 * 86400000L)));
            o.put("imageUrl", served(b, "notice1.png", "image/png", () -> png(320, 120, 0x41197F, "square")));
            o.put("originUrl", served(b, "notice1.html", "text/html;charset=utf-8", () ->
                    "<html><body><h3>专注力训练营开营啦</h3><p>每天坚持训练，提升专注力。</p></body></html>".getBytes(StandardCharsets.UTF_8)));
            JSONArray list = new JSONArray();
            list.add(o);
            return list;
        });
        b.route("/auth/act/get/findVideo/", r -> {
            JSONArray list = new JSONArray();
            for (int i = 0; i < VIDEOS.length; i++) {
                int n = i + 1;
                JSONObject o = new JSONObject();
                o.put("title", VIDEOS[i][0]);
                o.put("content", VIDEOS[i][1]);
                o.put("times", "3秒");
                o.put("integral", 0);
                o.put("imgUrl", served(b, "video" + n + ".png", "image/png", () -> png(160, 90, SHAPE_COLOURS[n], "square")));
                // a short tone stands in for the course video
                o.put("videoUrl", served(b, "video" + n + ".wav", "audio/wav", () -> wav(330 + 110 * n, 3)));
                list.add(o);
            }
            return list;
        });
        b.route("/auth/act/get/findGameTimes/", r -> {
            synchronized (b.store) {
                String[] p = r.tail == null ? new String[0] : r.tail.split("/");
                return p.length < 2 ? Reply.fail(1, "参数错误") : bestTimes(b, p[0], p[1]);
            }
        });
        b.route("/auth/act/gameRanking", r -> {
            synchronized (b.store) {
                return ranking(b, r.str("code"), r.str("level"));
            }
        });
        b.route("/auth/act/checkFeeCount/", r -> {
            synchronized (b.store) {
                return check(b, r.str("bobyId"), r.str("code"));
            }
        });
        b.route("/auth/act/train", r -> {
            synchronized (b.store) {
                return submit(b, r);
            }
        });
    }

    @SuppressWarnings("unchecked")
    static List<Score> scores(Backend b) {
        return (List<Score>) b.store.extra.computeIfAbsent("training.scores", k -> new ArrayList<Score>());
    }

    /** plays by "childId|code|yyyy-MM-dd" */
    @SuppressWarnings("unchecked")
    static Map<String, Integer> plays(Backend b) {
        return (Map<String, Integer>) b.store.extra.computeIfAbsent("training.plays", k -> new LinkedHashMap<String, Integer>());
    }

    /** the unlocked tiles and the next locked one; msg is "growth|gold leaves" */
    private static Object games(Backend b, String childId) {
        Store.Child c = b.store.children.get(childId);
        if (c == null) return Reply.fail(1, "请先选择孩子");
        JSONArray list = new JSONArray();
        for (String[] g : GAMES) {
            int need = Integer.parseInt(g[2]);
            JSONObject o = new JSONObject();
            o.put("code", g[0]);
            o.put("title", g[1]);
            o.put("integral", need);
            o.put("imgUrl", served(b, g[0] + ".png", "image/png", () -> png(240, 240, SHAPE_COLOURS[g[0].charAt(2) % 8], "circle")));
            o.put("url", g[0].equals("G01") || g[0].equals("G02")
                    ? served(b, g[0] + ".wav", "audio/wav", () -> wav(g[0].equals("G01") ? 220 : 330, 3)) : "");
            if (c.growth >= need) {
                o.put("status", "ok");
                o.put("remaining", 0);
                o.put("content", g[3]);
                o.put("msg", "");
                list.add(o);
            } else {
                o.put("status", "lock");
                o.put("remaining", (need - c.growth + 59) / 60);
                o.put("content", "成长值达到" + need + "可解锁（当前" + c.growth + "）");
                o.put("msg", "继续学习可以获得成长值");
                list.add(o);
                break;
            }
        }
        return Reply.of(0, c.growth + "|" + c.goldLeaf, list);
    }

    private static Object check(Backend b, String childId, String code) {
        Store.Child c = b.store.children.get(childId);
        if (c == null) return Reply.fail(1, "请先选择孩子");
        String[] g = game(code);
        if (g == null) return Reply.fail(1, "没有这个训练");
        if (c.growth < Integer.parseInt(g[2])) return Reply.fail(1, "该训练尚未解锁");
        String key = c.id + "|" + code + "|" + StudyRoutes.fmt(System.currentTimeMillis(), "yyyy-MM-dd");
        int used = plays(b).getOrDefault(key, 0);
        if (used < FREE_PLAYS) {
            plays(b).put(key, used + 1);
            return Reply.ok(String.valueOf(FREE_PLAYS - used - 1));
        }
        if (c.goldLeaf < 1) return Reply.fail(1, "今日免费次数已用完，金叶子不足");
        ShopRoutes.ledger(b, c, "leaf", -1, g[1]);
        plays(b).put(key, used + 1);
        return Reply.ok("-" + c.goldLeaf);
    }

    /** records a time above 0; answers intruder and count-shapes with the next question or images */
    private static Object submit(Backend b, Req r) {
        Store.Child c = b.store.children.get(r.str("bobyId"));
        if (c == null) return Reply.fail(1, "请先选择孩子");
        String code = r.str("code") == null ? "" : r.str("code");
        String level = r.str("level") == null ? "1" : r.str("level");
        if (seconds(r.str("times")) > 0) {
            Score s = new Score();
            s.childId = c.id;
            s.code = code;
            s.level = level;
            s.times = r.str("times");
            s.date = System.currentTimeMillis();
            scores(b).add(s);
            c.growth += 1;
        }
        if (code.equals("G04")) {
            String turnKey = "training.intruder." + c.id;
            int turn = (Integer) b.store.extra.getOrDefault(turnKey, 0);
            b.store.extra.put(turnKey, turn + 1);
            String[] q = INTRUDERS[turn % INTRUDERS.length];
            JSONObject o = new JSONObject();
            o.put("id", String.valueOf(turn % INTRUDERS.length + 1));
            o.put("title", q[0]);
            o.put("answer", q[1]);
            return o;
        }
        if (code.equals("G05")) {
            int n = level.equals("3") ? 8 : level.equals("2") ? 6 : 4;
            JSONArray urls = new JSONArray();
            for (int i = 0; i < n; i++) {
                int k = i;
                urls.add(served(b, "shape" + k + ".png", "image/png", () -> png(96, 96, SHAPE_COLOURS[k], SHAPES[k])));
            }
            return urls;
        }
        return Reply.of(0, "成绩已提交", null);
    }

    /** best (lowest) time per level; the cube wall also has "<level>_count", its rounds played */
    private static Object bestTimes(Backend b, String code, String childId) {
        String[] g = game(code);
        if (g == null) return Reply.fail(1, "没有这个训练");
        Map<String, String> best = new LinkedHashMap<>();
        Map<String, Integer> count = new LinkedHashMap<>();
        long last = 0;
        for (Score s : scores(b)) {
            if (!s.childId.equals(childId) || !s.code.equals(code)) continue;
            if (!best.containsKey(s.level) || seconds(s.times) < seconds(best.get(s.level))) best.put(s.level, s.times);
            count.merge(s.level, 1, Integer::sum);
            last = Math.max(last, s.date);
        }
        if (code.equals("G08")) for (Map.Entry<String, Integer> e : count.entrySet()) best.put(e.getKey() + "_count", String.valueOf(e.getValue()));
        JSONObject rule = new JSONObject();
        rule.put("level", g[3]);
        rule.put("level1", "初级：" + g[3]);
        rule.put("level2", "中级：" + g[3]);
        rule.put("level3", "高级：" + g[3]);
        JSONObject o = new JSONObject();
        o.put("id", code + childId);
        o.put("code", code);
        o.put("userId", "");
        o.put("actDate", last == 0 ? "" : StudyRoutes.fmt(last));
        o.put("actTimes", JSON.toJSONString(best));
        o.put("rule", rule.toJSONString());
        return o;
    }

    /** every child's best time at this game and level, fastest first */
    private static Object ranking(Backend b, String code, String level) {
        Map<String, String> best = new LinkedHashMap<>();
        for (Score s : scores(b)) {
            if (!s.code.equals(code) || !s.level.equals(level)) continue;
            if (!best.containsKey(s.childId) || seconds(s.times) < seconds(best.get(s.childId))) best.put(s.childId, s.times);
        }
        List<Map.Entry<String, String>> l = new ArrayList<>(best.entrySet());
        l.sort((x, y) -> Float.compare(seconds(x.getValue()), seconds(y.getValue())));
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> e : l) {
            Store.Child c = b.store.children.get(e.getKey());
            JSONObject o = new JSONObject();
            o.put("bobyId", e.getKey());
            o.put("bobyName", c == null ? "" : c.name);
            o.put("actTimes", e.getValue());
            list.add(o);
        }
        return list;
    }

    private static String[] game(String code) {
        for (String[] g : GAMES) if (g[0].equals(code)) return g;
        return null;
    }

    private static float seconds(String s) {
        try {
            return s == null ? 0 : Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- small media files, made once per backend and served with putFile ----

    /** the URL of a file served under name, generating it on first use */
    static String served(Backend b, String name, String type, Supplier<byte[]> bytes) {
        synchronized (b.store) {
            @SuppressWarnings("unchecked")
            Set<String> made = (Set<String>) b.store.extra.computeIfAbsent("files.made", k -> new HashSet<String>());
            if (made.add(name)) return b.putFile(name, bytes.get(), type);
        }
        return b.domain() + "/files/" + name;
    }

    /** a PNG of one shape in colour rgb on a light background */
    static byte[] png(int w, int h, int rgb, String shape) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                double u = (2.0 * x + 1) / w - 1, v = (2.0 * y + 1) / h - 1;
                int c = inside(shape, u, v) ? rgb : 0xF4F4F4;
                raw.write(c >> 16 & 255);
                raw.write(c >> 8 & 255);
                raw.write(c & 255);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        d.end();
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", ihdr.array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static boolean inside(String shape, double u, double v) {
        double r = Math.sqrt(u * u + v * v);
        switch (shape) {
            case "circle": return r < 0.8;
            case "square": return Math.abs(u) < 0.7 && Math.abs(v) < 0.7;
            case "triangle": return v < 0.7 && v > -0.8 && Math.abs(u) < (v + 0.8) / 1.5 * 0.8;
            case "diamond": return Math.abs(u) + Math.abs(v) < 0.85;
            case "cross": return (Math.abs(u) < 0.25 && Math.abs(v) < 0.8) || (Math.abs(v) < 0.25 && Math.abs(u) < 0.8);
            case "ring": return r < 0.8 && r > 0.45;
            case "bar": return Math.abs(u) < 0.85 && Math.abs(v) < 0.3;
            case "half": return r < 0.8 && v > 0;
            default: return false;
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** a mono 16-bit 8 kHz WAV: a soft sine tone of the given pitch and length */
    static byte[] wav(double hz, double seconds) {
        int rate = 8000, n = (int) (rate * seconds);
        ByteBuffer bb = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        bb.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * n).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        bb.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        bb.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * n);
        for (int i = 0; i < n; i++) {
            double fade = Math.min(1, Math.min(i, n - i) / (rate * 0.05));
            bb.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000 * fade));
        }
        return bb.array();
    }
}
