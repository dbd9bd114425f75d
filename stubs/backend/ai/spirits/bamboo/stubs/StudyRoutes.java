// Stand-in for the app's backend server (test side): the study sessions the lamp reports, and the
// month history, day lists, session reports and home-card data computed from them.
package ai.spirits.bamboo.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class StudyRoutes {
    /** one finished session as the lamp reported it, with what is computed from it */
    static final class Session {
        String id, childId, deviceNo;
        long start, end;
        int planTime;                 // minutes
        final List<Point> points = new ArrayList<>();
        final List<String[]> messages = new ArrayList<>(); // {createDate, msg}
        int validTime, time5, score;  // seconds, seconds, 0..100
    }

    static final class Point {
        long time;
        int score;
        String type;
    }

    static void register(Backend b) {
        b.route("/stub/study", r -> {
            synchronized (b.store) {
                return record(b, r.json);
            }
        });
        b.route("/auth/report/queryLearningNew", r -> {
            synchronized (b.store) {
                return month(b, r.str("bobyId"), r.str("month"));
            }
        });
        b.route("/auth/report/findSameDayList", r -> {
            synchronized (b.store) {
                return day(b, r.str("bobyId"), r.str("month"));
            }
        });
        b.route("/auth/report/get/dataReport/", r -> {
            synchronized (b.store) {
                for (Session s : sessions(b)) if (s.id.equals(r.tail)) return report(b, s);
                return Reply.fail(1, "学习记录不存在");
            }
        });
        b.route("/auth/report/get/todayReport/", r -> {
            synchronized (b.store) {
                Session s = latestToday(b, r.tail);
                return s == null ? Reply.fail(1, "今日暂无学习报告") : report(b, s);
            }
        });
        b.route("/auth/index/indexData", r -> {
            synchronized (b.store) {
                return home(b, r.str("bobyId"));
            }
        });
    }

    /**
     * Records a session in the lamp's report form ({deviceNo, bobyId, start, end, points, messages}),
     * as POST ROOT+"/stub/study" does; returns the record id. For tests that need sessions on other days.
     */
    public static String addSession(Backend b, JSONObject body) {
        synchronized (b.store) {
            Object o = record(b, body);
            return o instanceof Reply ? null : (String) o;
        }
    }

    @SuppressWarnings("unchecked")
    static List<Session> sessions(Backend b) {
        return (List<Session>) b.store.extra.computeIfAbsent("study.sessions", k -> new ArrayList<Session>());
    }

    private static Object record(Backend b, JSONObject j) {
        Store.Child c = b.store.children.get(j.getString("bobyId"));
        if (c == null) return Reply.fail(1, "孩子不存在");
        Session s = new Session();
        s.id = b.store.nextId();
        s.childId = c.id;
        s.deviceNo = j.getString("deviceNo") != null ? j.getString("deviceNo") : c.deviceNo;
        JSONArray pts = j.getJSONArray("points");
        if (pts != null) {
            for (int i = 0; i < pts.size(); i++) {
                JSONObject p = pts.getJSONObject(i);
                Point pt = new Point();
                pt.time = parse(p.getString("time"));
                pt.score = p.getIntValue("score");
                pt.type = p.getString("type") == null ? "" : p.getString("type");
                s.points.add(pt);
            }
        }
        s.points.sort((x, y) -> Long.compare(x.time, y.time));
        JSONArray msgs = j.getJSONArray("messages");
        if (msgs != null) {
            for (int i = 0; i < msgs.size(); i++) {
                JSONObject m = msgs.getJSONObject(i);
                s.messages.add(new String[]{m.getString("createDate"), m.getString("msg") == null ? "" : m.getString("msg")});
            }
        }
        long now = System.currentTimeMillis();
        s.start = j.getString("start") != null ? parse(j.getString("start")) : s.points.isEmpty() ? now : s.points.get(0).time;
        s.end = j.getString("end") != null ? parse(j.getString("end")) : s.points.isEmpty() ? now : s.points.get(s.points.size() - 1).time;
        s.planTime = j.containsKey("planTime") ? j.getIntValue("planTime") : c.studyPlan;
        // valid time: intervals whose closing point is a studying state; deep focus: those scoring 80+
        long sum = 0;
        int n = 0;
        for (int i = 0; i < s.points.size(); i++) {
            Point p = s.points.get(i);
            if (!studying(p.type)) continue;
            if (i > 0) {
                int dt = (int) ((p.time - s.points.get(i - 1).time) / 1000);
                s.validTime += dt;
                if (p.score >= 80) s.time5 += dt;
            }
            if (!"B2001".equals(p.type)) {
                sum += p.score;
                n++;
            }
        }
        s.score = n == 0 ? 0 : Math.round((float) sum / n);
        sessions(b).add(s);
        int minutes = s.validTime / 60;
        c.growth += minutes;
        ShopRoutes.ledger(b, c, "coin", minutes, "学习奖励");
        ShopRoutes.ledger(b, c, "leaf", minutes / 10, "学习奖励");
        return s.id;
    }

    /** B2000 (ended), B2006/B2009/B2010 (away) and B2008 (offline) are not study time */
    private static boolean studying(String type) {
        return !(type.equals("B2000") || type.equals("B2006") || type.equals("B2008") || type.equals("B2009") || type.equals("B2010"));
    }

    private static Object month(Backend b, String childId, String month) {
        int[] ym = ints(month);
        Map<String, Long> days = new TreeMap<>((x, y) -> y.compareTo(x)); // "MM-dd", latest first
        for (Session s : sessions(b)) {
            if (!s.childId.equals(childId)) continue;
            Calendar cal = cal(s.start);
            if (ym.length < 2 || cal.get(Calendar.YEAR) != ym[0] || cal.get(Calendar.MONTH) + 1 != ym[1]) continue;
            days.merge(fmt(s.start, "MM-dd"), (s.end - s.start) / 1000, Long::sum);
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Long> e : days.entrySet()) {
            JSONObject o = new JSONObject();
            o.put("data", e.getKey());
            o.put("sumTimes", hms(e.getValue().intValue()));
            list.add(o);
        }
        return list;
    }

    private static Object day(Backend b, String childId, String date) {
        int[] ymd = ints(date);
        JSONArray list = new JSONArray();
        for (Session s : sorted(b, childId)) {
            Calendar cal = cal(s.start);
            if (ymd.length < 3 || cal.get(Calendar.YEAR) != ymd[0] || cal.get(Calendar.MONTH) + 1 != ymd[1]
                    || cal.get(Calendar.DAY_OF_MONTH) != ymd[2]) continue;
            String mode = s.planTime > 0 ? "计划学习" : "自由学习";
            JSONObject o = new JSONObject();
            o.put("id", s.id);
            o.put("score", String.valueOf(s.score));
            o.put("times", hms(s.validTime));
            o.put("beginTitle", mode + "开始");
            o.put("endTitle", mode + "结束");
            o.put("diffTime", hms((int) ((s.end - s.start) / 1000)));
            o.put("beginTime", fmt(s.start));
            o.put("endTime", fmt(s.end));
            o.put("bobyId", s.childId);
            list.add(o);
        }
        return list;
    }

    private static Object report(Backend b, Session s) {
        Store.Child c = b.store.children.get(s.childId);
        Session prev = null;
        int times = 0;
        for (Session o : sorted(b, s.childId)) {
            if (o.start < s.start) prev = o;
            if (fmt(o.start, "yyyy-MM-dd").equals(fmt(s.start, "yyyy-MM-dd"))) times++;
        }
        JSONObject r = new JSONObject();
        r.put("id", s.id);
        r.put("bobyId", s.childId);
        r.put("bobyName", c == null ? "" : c.name);
        r.put("deviceNo", s.deviceNo == null ? "" : s.deviceNo);
        r.put("beginTime", s.start);
        r.put("endTime", s.end);
        r.put("beginHour", cal(s.start).get(Calendar.HOUR_OF_DAY));
        r.put("validTime", s.validTime);
        r.put("time5", s.time5);
        r.put("planTime", s.planTime);
        r.put("score", String.valueOf(s.score));
        r.put("levelName", level(s.score));
        r.put("times", times);
        r.put("status", 1);
        r.put("chatList", chart(b, s));
        r.put("messageList", messages(s, false));
        if (prev != null) {
            r.put("beforeDate", fmt(prev.start));
            r.put("beforeTime", String.valueOf(s.validTime - prev.validTime));
            r.put("beforeTime5", String.valueOf(s.time5 - prev.time5));
            r.put("beforeScore", String.format("%.1f", (float) (s.score - prev.score)));
            r.put("beforeLeveName", level(prev.score));
        }
        return r;
    }

    /** the card's data: the chart and log of today's latest session, or code 1 with the total alone */
    private static Object home(Backend b, String childId) {
        int total = 0;
        for (Session s : sessions(b)) if (s.childId.equals(childId)) total += s.validTime;
        Session s = latestToday(b, childId);
        if (s == null) {
            JSONObject o = new JSONObject();
            o.put("totalTime", total);
            return Reply.of(1, "今日暂无学习数据", o);
        }
        JSONObject o = new JSONObject();
        o.put("bobyId", childId);
        o.put("planStatus", s.planTime > 0 ? 1 : 0);
        o.put("planTimes", String.valueOf(s.planTime));
        o.put("totalTime", total);
        o.put("chatList", chart(b, s));
        o.put("messageList", messages(s, true));
        return o;
    }

    private static JSONArray chart(Backend b, Session s) {
        Store.Child c = b.store.children.get(s.childId);
        JSONArray list = new JSONArray();
        for (Point p : s.points) {
            JSONObject o = new JSONObject();
            o.put("score", p.score);
            o.put("type", p.type);
            o.put("createDate", fmt(p.time));
            o.put("hour", fmt(p.time, "HH"));
            o.put("status", 0);
            o.put("planStatus", s.planTime > 0 ? 1 : 0);
            o.put("bobyId", s.childId);
            o.put("bobyName", c == null ? "" : c.name);
            o.put("deviceNo", s.deviceNo == null ? "" : s.deviceNo);
            o.put("recordId", s.id);
            list.add(o);
        }
        return list;
    }

    private static JSONArray messages(Session s, boolean nonEmpty) {
        JSONArray list = new JSONArray();
        for (String[] m : s.messages) {
            JSONObject o = new JSONObject();
            o.put("createDate", m[0] == null ? fmt(s.end) : m[0]);
            o.put("msg", m[1]);
            list.add(o);
        }
        if (list.isEmpty() && nonEmpty) {
            JSONObject o = new JSONObject();
            o.put("createDate", fmt(s.end));
            o.put("msg", "本次学习结束");
            list.add(o);
        }
        return list;
    }

    private static Session latestToday(Backend b, String childId) {
        String today = fmt(System.currentTimeMillis(), "yyyy-MM-dd");
        Session last = null;
        for (Session s : sorted(b, childId)) if (fmt(s.start, "yyyy-MM-dd").equals(today)) last = s;
        return last;
    }

    private static List<Session> sorted(Backend b, String childId) {
        List<Session> l = new ArrayList<>();
        for (Session s : sessions(b)) if (s.childId.equals(childId)) l.add(s);
        l.sort((x, y) -> Long.compare(x.start, y.start));
        return l;
    }

    private static String level(int score) {
        return score >= 90 ? "精通" : score >= 80 ? "熟练" : score >= 60 ? "进阶" : "新手";
    }

    /** seconds as the app writes durations: "45秒", "3分5秒", "1小时2分5秒" */
    static String hms(int s) {
        if (s < 60) return s + "秒";
        if (s < 3600) return s / 60 + "分" + s % 60 + "秒";
        return s / 3600 + "小时" + s % 3600 / 60 + "分" + s % 60 + "秒";
    }

    static String fmt(long ms) {
        return fmt(ms, "yyyy-MM-dd HH:mm:ss");
    }

    static String fmt(long ms, String pattern) {
        return new SimpleDateFormat(pattern).format(ms);
    }

    /** "yyyy-MM-dd HH:mm:ss" to epoch ms (now when missing or malformed) */
    static long parse(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
        } catch (ParseException | NullPointerException e) {
            return System.currentTimeMillis();
        }
    }

    private static Calendar cal(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return c;
    }

    /** "2024-3" -> {2024, 3}; "2024-03-05" -> {2024, 3, 5} */
    private static int[] ints(String s) {
        if (s == null) return new int[0];
        String[] p = s.trim().split("-");
        int[] r = new int[p.length];
        try {
            for (int i = 0; i < p.length; i++) r[i] = Integer.parseInt(p[i].trim());
        } catch (NumberFormatException e) {
            return new int[0];
        }
        return r;
    }
}
