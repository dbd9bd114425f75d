// Stand-in for the app's backend server (test side): each child's task list (tasks and rests run one
// after another from the list's start time), created, modified, stopped and read by the app.
package ai.spirits.bamboo.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class TaskRoutes {
    static final class Plan {
        String id, childId, deviceNo, userId;
        long start, created;
        final List<Item> items = new ArrayList<>();
    }

    static final class Item {
        String id, title;
        int planTimes, rest;   // minutes; rest 1 = a rest between tasks
        long stoppedAt;        // 0 while not stopped
    }

    static void register(Backend b) {
        b.route("/auth/user/addTodoList", r -> {
            synchronized (b.store) {
                return add(b, r);
            }
        });
        b.route("/auth/user/modifyTodoList", r -> {
            synchronized (b.store) {
                return modify(b, r);
            }
        });
        b.route("/auth/user/get/findTodoList/", r -> {
            synchronized (b.store) {
                Plan p = plans(b).get(r.tail);
                long now = System.currentTimeMillis();
                if (p != null && finished(p, now)) {
                    plans(b).remove(r.tail);
                    p = null;
                }
                return p == null ? Reply.fail(1, "暂无任务清单") : list(b, p, now);
            }
        });
        b.route("/auth/user/get/stopTodoList/", r -> {
            synchronized (b.store) {
                long now = System.currentTimeMillis();
                for (Plan p : plans(b).values()) {
                    long cursor = p.start;
                    for (Item it : p.items) {
                        long end = it.stoppedAt > 0 ? it.stoppedAt : cursor + it.planTimes * 60000L;
                        if (it.id.equals(r.tail)) {
                            if (it.stoppedAt == 0 && now < end) it.stoppedAt = Math.max(now, cursor);
                            return Reply.of(0, "已停止", null);
                        }
                        cursor = end;
                    }
                }
                return Reply.fail(1, "任务不存在");
            }
        });
    }

    /** plans by child id */
    @SuppressWarnings("unchecked")
    static Map<String, Plan> plans(Backend b) {
        return (Map<String, Plan>) b.store.extra.computeIfAbsent("task.plans", k -> new LinkedHashMap<String, Plan>());
    }

    private static Object add(Backend b, Req r) {
        Store.Child c = b.store.children.get(r.str("bobyId"));
        if (c == null) return Reply.fail(1, "请先选择孩子");
        Plan p = new Plan();
        p.id = b.store.nextId();
        p.childId = c.id;
        p.deviceNo = r.str("deviceNo") != null ? r.str("deviceNo") : c.deviceNo;
        p.userId = r.str("userId") != null ? r.str("userId") : r.userId;
        p.created = System.currentTimeMillis();
        for (JSONObject o : items(r)) p.items.add(item(b, o));
        tidy(p);
        if (!hasTask(p)) return Reply.fail(1, "请至少添加一个任务");
        p.start = start(r.str("beginTime"), p.created);
        plans(b).put(c.id, p);
        return Reply.of(0, "任务清单设置成功", p.id);
    }

    private static Object modify(Backend b, Req r) {
        String flag = r.str("flag");
        Plan p = null;
        for (Plan x : plans(b).values()) if (x.id.equals(r.str("taskId"))) p = x;
        if (p == null) return Reply.fail(1, "任务清单不存在");
        List<JSONObject> data = items(r);
        if ("add".equals(flag)) {
            for (JSONObject o : data) p.items.add(item(b, o));
        } else if ("update".equals(flag)) {
            for (JSONObject o : data) {
                for (Item it : p.items) {
                    if (!it.id.equals(o.getString("id"))) continue;
                    String title = o.getString("title");
                    if (title != null && !title.isEmpty()) it.title = title;
                    if (o.containsKey("planTimes")) it.planTimes = o.getIntValue("planTimes");
                }
            }
        } else if ("del".equals(flag)) {
            Set<String> ids = new HashSet<>();
            for (JSONObject o : data) if (o.getString("id") != null) ids.add(o.getString("id"));
            p.items.removeIf(it -> ids.contains(it.id));
        } else {
            return Reply.fail(1, "未知操作");
        }
        tidy(p);
        if (!hasTask(p)) plans(b).remove(p.childId);
        return Reply.of(0, "del".equals(flag) ? "删除成功" : "修改成功", null);
    }

    private static JSONArray list(Backend b, Plan p, long now) {
        Store.Child c = b.store.children.get(p.childId);
        JSONArray list = new JSONArray();
        long cursor = p.start;
        for (int i = 0; i < p.items.size(); i++) {
            Item it = p.items.get(i);
            long end = it.stoppedAt > 0 ? it.stoppedAt : cursor + it.planTimes * 60000L;
            int status = it.stoppedAt > 0 || now >= end ? 2 : now >= cursor ? 1 : 0;
            JSONObject o = new JSONObject();
            o.put("id", it.id);
            o.put("taskId", p.id);
            o.put("title", it.title);
            o.put("planTimes", it.planTimes);
            o.put("rest", it.rest);
            o.put("status", status);
            o.put("sorting", i);
            o.put("taskDate", StudyRoutes.fmt(cursor));
            o.put("beginTime", StudyRoutes.fmt(cursor));
            o.put("createDate", StudyRoutes.fmt(p.created));
            o.put("hour", Integer.parseInt(StudyRoutes.fmt(cursor, "H")));
            o.put("runTimes", status == 0 ? 0 : (int) ((Math.min(now, end) - cursor) / 1000));
            o.put("planStatus", 2);
            o.put("bobyId", p.childId);
            o.put("bobyName", c == null ? "" : c.name);
            list.add(o);
            cursor = end;
        }
        return list;
    }

    private static boolean finished(Plan p, long now) {
        long cursor = p.start;
        for (Item it : p.items) cursor = it.stoppedAt > 0 ? it.stoppedAt : cursor + it.planTimes * 60000L;
        return now >= cursor;
    }

    /** the posted "data": a JSON array, or its text */
    private static List<JSONObject> items(Req r) {
        Object v = r.json.get("data");
        JSONArray a = v instanceof JSONArray ? (JSONArray) v : r.str("data") == null ? new JSONArray() : JSON.parseArray(r.str("data"));
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.size(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    private static Item item(Backend b, JSONObject o) {
        Item it = new Item();
        it.id = b.store.nextId();
        it.rest = o.getIntValue("rest");
        it.title = o.getString("title") != null && !o.getString("title").isEmpty() ? o.getString("title") : it.rest == 1 ? "休息" : "任务";
        it.planTimes = o.containsKey("planTimes") ? o.getIntValue("planTimes") : 5;
        return it;
    }

    /** keeps tasks and rests alternating: drops rests at either end and a rest right after a rest */
    private static void tidy(Plan p) {
        for (Iterator<Item> i = p.items.iterator(); i.hasNext(); ) {
            Item it = i.next();
            int at = p.items.indexOf(it);
            if (it.rest == 1 && (at == 0 || p.items.get(at - 1).rest == 1)) i.remove();
        }
        while (!p.items.isEmpty() && p.items.get(p.items.size() - 1).rest == 1) p.items.remove(p.items.size() - 1);
    }

    private static boolean hasTask(Plan p) {
        for (Item it : p.items) if (it.rest == 0) return true;
        return false;
    }

    /** "HH:mm:ss" today (tomorrow when already past), or now when absent */
    private static long start(String beginTime, long now) {
        if (beginTime == null || beginTime.isEmpty()) return now;
        String[] hm = beginTime.trim().split(":");
        try {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(now);
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
            c.set(Calendar.MINUTE, hm.length > 1 ? Integer.parseInt(hm[1]) : 0);
            c.set(Calendar.SECOND, hm.length > 2 ? Integer.parseInt(hm[2]) : 0);
            c.set(Calendar.MILLISECOND, 0);
            if (c.getTimeInMillis() < now - 60000L) c.add(Calendar.DAY_OF_MONTH, 1);
            return c.getTimeInMillis();
        } catch (NumberFormatException e) {
            return now;
        }
    }
}
