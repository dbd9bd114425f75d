// Stand-in for the app's backend server (test side): lamps, binding and approvals, relays to the lamp, AI chat.
package ai.spirits.bamboo.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static ai.spirits.bamboo.stubs.Backend.obj;

final class DeviceRoutes {
    /** most users bound to one lamp */
    static final int MAX_BINDERS = 5;

    static void register(Backend b) {
        Store s = b.store;

        // MY_DEVICE_LIST + userId -> [DeviceInFamilyBean]
        b.route("/auth/user/get/myDevice/", r -> {
            if (r.userId == null) return Backend.noUser();
            synchronized (s) {
                Store.Device active = s.activeDeviceOf(r.userId);
                JSONArray list = new JSONArray();
                for (Store.Device d : s.devicesOf(r.userId)) list.add(deviceBean(b, d, r.userId, d == active));
                return list;
            }
        });

        // IS_DEVICE_EXISTS + userId/deviceNo: 1 new, 0 already mine, 3 asked already, 2 binder limit, 4 bound by another
        b.route("/auth/user/get/existDevice/", r -> {
            if (r.userId == null) return Backend.noUser();
            String tail = r.tail == null ? "" : r.tail;
            String deviceNo = tail.substring(tail.lastIndexOf('/') + 1);
            synchronized (s) {
                Store.Device d = s.devices.get(deviceNo);
                if (d == null || d.binders.isEmpty()) return Reply.of(1, "新设备", null);
                if (d.binders.contains(r.userId)) return Reply.of(0, "您已绑定该小叶精灵", null);
                for (Store.BindRequest q : s.bindRequests) {
                    if (q.deviceNo.equals(deviceNo) && q.userId.equals(r.userId) && q.status == 2) {
                        return Reply.of(3, "您已申请绑定该小叶精灵，请等待管理员审批", null);
                    }
                }
                if (d.binders.size() >= MAX_BINDERS) return Reply.of(2, "已达绑定人数上限", null);
                return Reply.of(4, "这台设备已被他人绑定", null);
            }
        });

        // BIND_DEVICE {userId, deviceNo, mac, version, deviceName}
        b.route("/auth/user/bindingDevice", r -> {
            if (r.userId == null) return Backend.noUser();
            String deviceNo = r.str("deviceNo");
            if (deviceNo == null || deviceNo.isEmpty()) return Reply.fail(1, "设备编号为空");
            String owner;
            Store.BindRequest q;
            synchronized (s) {
                Store.Device d = s.devices.get(deviceNo);
                if (d == null || d.binders.isEmpty()) {
                    if (d == null) {
                        d = s.addDevice(r.userId, deviceNo, r.str("mac"), r.str("version"));
                    } else {
                        // a lamp seeded unbound: the same object, now owned
                        d.ownerId = r.userId;
                        d.binders.add(r.userId);
                        if (r.str("mac") != null) d.mac = r.str("mac");
                        if (r.str("version") != null && !r.str("version").isEmpty()) d.version = r.str("version");
                        s.activeDeviceOf(r.userId);
                    }
                    d.name = r.str("deviceName") == null ? "" : r.str("deviceName");
                    return Reply.of(0, "绑定成功", null);
                }
                if (d.binders.contains(r.userId)) {
                    if (r.str("mac") != null) d.mac = r.str("mac");
                    if (r.str("version") != null && !r.str("version").isEmpty()) d.version = r.str("version");
                    return Reply.of(0, "绑定成功", null);
                }
                if (d.binders.size() >= MAX_BINDERS) return Reply.fail(2, "已达绑定人数上限");
                q = null;
                for (Store.BindRequest x : s.bindRequests) {
                    if (x.deviceNo.equals(deviceNo) && x.userId.equals(r.userId) && x.status != 1) q = x;
                }
                if (q == null) {
                    q = new Store.BindRequest();
                    q.id = s.nextId();
                    q.deviceNo = deviceNo;
                    q.userId = r.userId;
                    s.bindRequests.add(q);
                }
                q.status = 2;
                q.createDate = Backend.now();
                owner = d.ownerId;
            }
            notifyOwner(b, owner, q);
            return Reply.of(0, "已提交绑定申请，请等待管理员审批", null);
        });

        // QUEST_LIST + userId -> [MyRequestBean]: my requests still waiting or refused
        b.route("/auth/oper/get/myApply/", r -> {
            if (r.userId == null) return Backend.noUser();
            synchronized (s) {
                JSONArray list = new JSONArray();
                for (Store.BindRequest q : s.bindRequests) {
                    if (!q.userId.equals(r.userId) || q.status == 1) continue;
                    Store.Device d = s.devices.get(q.deviceNo);
                    Store.User owner = d == null ? null : s.users.get(d.ownerId);
                    list.add(obj("status", q.status, "familyId", d == null ? "" : d.id, "photo", owner == null ? "" : owner.photo,
                            "id", q.id, "deviceNo", q.deviceNo, "userName", owner == null ? "" : owner.name,
                            "userId", q.userId, "createDate", q.createDate));
                }
                return list;
            }
        });

        // APPROVE_LIST + userId -> [ApproveBean]: requests waiting for lamps I own
        b.route("/auth/oper/get/myApprove/", r -> {
            if (r.userId == null) return Backend.noUser();
            synchronized (s) {
                JSONArray list = new JSONArray();
                for (Store.BindRequest q : s.bindRequests) {
                    Store.Device d = s.devices.get(q.deviceNo);
                    if (q.status != 2 || d == null || !r.userId.equals(d.ownerId)) continue;
                    Store.User u = s.users.get(q.userId);
                    list.add(obj("createDate", q.createDate, "status", q.status, "familyId", d.id, "id", q.id,
                            "deviceNo", q.deviceNo, "userName", u == null ? "" : u.name, "userId", q.userId,
                            "photo", u == null ? "" : u.photo));
                }
                return list;
            }
        });

        // CHECK_APPROVE + userId: "1" when a request waits for my approval
        b.route("/auth/oper/get/checkApprove/", r -> {
            if (r.userId == null) return Backend.noUser();
            synchronized (s) {
                for (Store.BindRequest q : s.bindRequests) {
                    Store.Device d = s.devices.get(q.deviceNo);
                    if (q.status == 2 && d != null && r.userId.equals(d.ownerId)) return "1";
                }
                return "0";
            }
        });

        // APPROVE_QUEST / REFUSE_QUEST {userId, data: JSON array of request ids}
        b.route("/auth/oper/approve", r -> decide(b, r, true));
        b.route("/auth/oper/refuse", r -> decide(b, r, false));

        // RE_APPROVE_QUEST + requestId: ask again
        b.route("/auth/oper/get/resApply/", r -> {
            if (r.userId == null) return Backend.noUser();
            Store.BindRequest q = null;
            String owner;
            synchronized (s) {
                for (Store.BindRequest x : s.bindRequests) if (x.id.equals(r.tail) && x.userId.equals(r.userId)) q = x;
                if (q == null) return Reply.fail(1, "申请不存在");
                Store.Device d = s.devices.get(q.deviceNo);
                if (d == null || d.binders.isEmpty()) return Reply.fail(1, "该小叶精灵已解绑，请重新绑定");
                if (d.binders.contains(r.userId)) return Reply.fail(1, "您已绑定该小叶精灵");
                q.status = 2;
                q.createDate = Backend.now();
                owner = d.ownerId;
            }
            notifyOwner(b, owner, q);
            return Reply.of(0, "已重新提交申请", null);
        });

        // ACTIVE_DEVICE {userId, id}: make this lamp my default
        b.route("/auth/user/activateDevice", r -> {
            if (r.userId == null) return Backend.noUser();
            synchronized (s) {
                Store.Device d = s.deviceById(r.str("id"));
                if (d == null || !d.binders.contains(r.userId)) return Reply.fail(1, "设备不存在");
                s.users.get(r.userId).activeDevice = d.deviceNo;
                return Reply.of(0, "设置成功", null);
            }
        });

        // UNBIND_DEVICE + id: leave the lamp; the last binder is refused (the app then offers UNBIND_DEVICE_CHILDREN)
        b.route("/auth/user/get/unbindingDevice/", r -> {
            if (r.userId == null) return Backend.noUser();
            synchronized (s) {
                Store.Device d = s.deviceById(r.tail);
                if (d == null || !d.binders.contains(r.userId)) return Reply.fail(1, "设备不存在");
                if (d.binders.size() == 1) return Reply.fail(1, "您是当前设备的最后一位绑定者");
                d.binders.remove(r.userId);
                if (r.userId.equals(d.ownerId)) d.ownerId = d.binders.get(0);
                return Reply.of(0, "解绑成功", null);
            }
        });

        // UNBIND_DEVICE_CHILDREN + id: remove the lamp with its children and data
        b.route("/auth/user/get/delDevice/", r -> {
            if (r.userId == null) return Backend.noUser();
            List<String> others;
            synchronized (s) {
                Store.Device d = s.deviceById(r.tail);
                if (d == null || !d.binders.contains(r.userId)) return Reply.fail(1, "设备不存在");
                others = new ArrayList<>(d.binders);
                others.remove(r.userId);
                s.removeDevice(d);
            }
            for (String u : others) b.refreshUser(u);
            return Reply.of(0, "解绑成功", null);
        });

        // My_FAMILY_LOGIN + userId/familyId -> [BinderBean]; status "1" where I (the owner) may remove the binder
        b.route("/auth/user/get/myFamilyLogin/", r -> {
            if (r.userId == null) return Backend.noUser();
            String tail = r.tail == null ? "" : r.tail;
            synchronized (s) {
                Store.Device d = s.deviceById(tail.substring(tail.lastIndexOf('/') + 1));
                if (d == null || !d.binders.contains(r.userId)) return new JSONArray();
                JSONArray list = new JSONArray();
                for (String uid : d.binders) {
                    Store.User u = s.users.get(uid);
                    if (u == null) continue;
                    boolean removable = r.userId.equals(d.ownerId) && !uid.equals(d.ownerId);
                    list.add(obj("photo", u.photo, "id", u.id, "userName", u.name, "status", removable ? "1" : "0"));
                }
                return list;
            }
        });

        // DELETE_BIND_USER + userId: remove that user from the lamps I own
        b.route("/auth/oper/get/delApprove/", r -> {
            if (r.userId == null) return Backend.noUser();
            String uid = r.tail;
            boolean removed = false;
            synchronized (s) {
                for (Store.Device d : s.devices.values()) {
                    if (r.userId.equals(d.ownerId) && !r.userId.equals(uid) && d.binders.remove(uid)) removed = true;
                }
            }
            if (!removed) return Reply.fail(1, "该用户未绑定您的设备");
            b.refreshUser(uid);
            return Reply.of(0, "删除成功", null);
        });

        // CHECK_DEVICE_VERSION -> {version, url, content}
        b.route("/v1/cms/get/deviceUpdate", r -> obj("version", s.deviceVersion, "url", firmwareUrl(b),
                "content", "小叶精灵固件 " + s.deviceVersion));

        // DEVICE_UPGRADE_URL {userId} -> DeviceUpgradeUrlBean {code, data: {url}}
        b.route("/auth/mini/miniUpdate", r -> {
            if (r.userId == null) return Backend.noUser();
            return obj("code", "0", "data", obj("url", firmwareUrl(b), "version", s.deviceVersion));
        });

        // DEVICE_UPGRADE {userId, deviceNo}: C1006 with the newest version to the lamp (which records its new version)
        b.route("/auth/user/renewDevice", r -> {
            if (r.userId == null) return Backend.noUser();
            String deviceNo = r.str("deviceNo");
            synchronized (s) {
                Store.Device d = s.devices.get(deviceNo);
                if (d == null || !d.binders.contains(r.userId)) return Reply.fail(1, "设备不存在");
            }
            b.publish("ai-device-" + deviceNo, obj("code", "C1006", "data", s.deviceVersion));
            return Reply.of(0, "升级指令已发送", null);
        });

        // TAKE_PHOTO {userId, deviceNo}: C1003 to the lamp, within the daily allowance
        b.route("/auth/oper/photograph", r -> {
            if (r.userId == null) return Backend.noUser();
            String deviceNo = r.str("deviceNo");
            synchronized (s) {
                Store.Device d = s.devices.get(deviceNo);
                Store.User u = s.users.get(r.userId);
                if (d == null || !d.binders.contains(r.userId)) return Reply.fail(1, "设备不存在");
                today(u);
                if (u.photosUsed >= photoLimit(u)) return Reply.fail(1, "今日抓拍次数已用完");
                u.photosUsed++;
            }
            b.publish("ai-device-" + deviceNo, obj("code", "C1003"));
            return Reply.of(0, "抓拍指令已发送", null);
        });

        // SEND_TXT_MSG_TO_DEVICE {userId, deviceNo, msg, msgId}: C1004 to the lamp, within the daily allowance
        b.route("/auth/oper/sendMessage", r -> {
            if (r.userId == null) return Backend.noUser();
            String deviceNo = r.str("deviceNo"), msg = r.str("msg"), msgId = r.str("msgId");
            if (msg == null || msg.isEmpty()) return Reply.fail(1, "消息不能为空");
            synchronized (s) {
                Store.Device d = s.devices.get(deviceNo);
                Store.User u = s.users.get(r.userId);
                if (d == null || !d.binders.contains(r.userId)) return Reply.fail(1, "设备不存在");
                today(u);
                if (u.messagesUsed >= messageLimit(u)) return Reply.fail(1, "今日发消息次数已用完");
                u.messagesUsed++;
            }
            b.publish("ai-device-" + deviceNo, obj("code", "C1004", "data", msgId, "msg", msg));
            return Reply.of(0, "发送成功", null);
        });

        // SET_STUDY_PLAN {bobyId, userId, deviceNo, time}: kept on the child, C1009 to the lamp
        b.route("/auth/user/addStudyPlan", r -> {
            if (r.userId == null) return Backend.noUser();
            String time = r.str("time");
            int minutes;
            try {
                minutes = Integer.parseInt(time == null ? "" : time.trim());
            } catch (NumberFormatException e) {
                return Reply.fail(1, "学习时长不正确");
            }
            if (minutes < 0 || minutes > 120) return Reply.fail(1, "学习时长不正确");
            String deviceNo;
            synchronized (s) {
                Store.Child c = s.children.get(r.str("bobyId"));
                if (!s.mayUseChild(r.userId, c)) return Reply.fail(1, "小主人不存在");
                c.studyPlan = minutes;
                deviceNo = r.str("deviceNo") == null || r.str("deviceNo").isEmpty() ? c.deviceNo : r.str("deviceNo");
            }
            b.publish("ai-device-" + deviceNo, obj("code", "C1009", "data", String.valueOf(minutes), "bobyId", r.str("bobyId")));
            return Reply.of(0, "设置成功", null);
        });

        // GET_GIFT_PACKAGE_WIDH_DEVNO {userId, deviceNo}: the new-user gift, once per lamp: 10 gold leaves per child
        b.route("/auth/act/noviceGiftNew", r -> {
            if (r.userId == null) return Backend.noUser();
            synchronized (s) {
                Store.Device d = s.devices.get(r.str("deviceNo"));
                if (d == null || !d.binders.contains(r.userId)) return Reply.fail(1, "设备不存在");
                if (d.bigGiftStatus != 0) return Reply.fail(1, "新手礼包已领取");
                d.bigGiftStatus = 1;
                for (Store.Child c : s.childrenOf(d.deviceNo)) c.goldLeaf += 10;
                return Reply.of(0, "领取成功", null);
            }
        });

        // FREE_PAY {userId}: VIP for this user
        b.route("/auth/pay/freePay", r -> {
            if (r.userId == null) return Backend.noUser();
            synchronized (s) {
                s.users.get(r.userId).vip = 1;
            }
            return Reply.of(0, "开通成功", null);
        });

        // SMART_CHATER_AUTH {userId, bobyId, prompt, history} -> GptChatMsg {response, history, status, time}; one gold leaf per answer
        b.route("/auth/oper/chartgpt", r -> {
            if (r.userId == null) return Backend.noUser();
            String prompt = r.str("prompt");
            if (prompt == null || prompt.trim().isEmpty()) return Reply.fail(1, "请输入内容");
            Object h = r.json.get("history");
            if (h == null && r.form.get("history") != null) h = r.form.get("history");
            JSONArray history = h instanceof JSONArray ? (JSONArray) h : h instanceof String ? JSON.parseArray((String) h) : new JSONArray();
            synchronized (s) {
                Store.Child c = s.children.get(r.str("bobyId"));
                if (!s.mayUseChild(r.userId, c)) return Reply.fail(1, "请先选择小主人");
                if (c.goldLeaf <= 0) return Reply.fail(1, "金叶子不足，快去学习赚取金叶子吧");
                c.goldLeaf--;
            }
            String p = prompt.trim();
            String answer = p.endsWith("?") || p.endsWith("？") || p.endsWith("吗")
                    ? "这是个好问题！关于「" + p + "」，我们可以一起查资料、动手试一试，再把发现讲给爸爸妈妈听。"
                    : "你说的是「" + p + "」，我记住啦。这是我们聊的第" + (history.size() + 1) + "句话。";
            JSONArray next = new JSONArray(history);
            JSONArray pair = new JSONArray();
            pair.add(prompt);
            pair.add(answer);
            next.add(pair);
            return obj("response", answer, "history", next, "status", 0, "time", Backend.now());
        });
    }

    private static Reply decide(Backend b, Req r, boolean approve) {
        if (r.userId == null) return Backend.noUser();
        String data = r.str("data");
        JSONArray ids = data == null || data.isEmpty() ? new JSONArray() : JSON.parseArray(data);
        if (ids.isEmpty()) return Reply.fail(1, "请选择要审批的申请");
        List<String> notify = new ArrayList<>();
        Store s = b.store;
        synchronized (s) {
            for (Store.BindRequest q : s.bindRequests) {
                Store.Device d = s.devices.get(q.deviceNo);
                if (!ids.contains(q.id) || q.status != 2 || d == null || !r.userId.equals(d.ownerId)) continue;
                if (approve) {
                    if (d.binders.size() >= MAX_BINDERS) return Reply.fail(2, "已达绑定人数上限");
                    q.status = 1;
                    if (!d.binders.contains(q.userId)) d.binders.add(q.userId);
                    notify.add(q.userId);
                } else {
                    q.status = 0;
                }
            }
        }
        for (String u : notify) b.refreshUser(u);
        return Reply.of(0, approve ? "已同意" : "已拒绝", null);
    }

    /** C2002 to the lamp's owner: someone asks to bind it */
    private static void notifyOwner(Backend b, String ownerId, Store.BindRequest q) {
        String name;
        synchronized (b.store) {
            Store.User u = b.store.users.get(q.userId);
            name = u == null ? "" : u.name;
        }
        b.publish("ai-user-" + ownerId, obj("code", "C2002", "data", q.id, "msg", name + "申请绑定小叶精灵[" + q.deviceNo + "]"));
    }

    /** DeviceInFamilyBean JSON for this user */
    static JSONObject deviceBean(Backend b, Store.Device d, String userId, boolean active) {
        Store s = b.store;
        Store.User owner = s.users.get(d.ownerId);
        JSONArray kids = new JSONArray();
        for (Store.Child c : s.childrenOf(d.deviceNo)) kids.add(ChildRoutes.childInDev(c));
        return obj("volume", d.volume, "bettary", d.battery, "isOnLine", d.online, "id", d.id, "userId", d.ownerId,
                "familyId", d.id, "status", "1", "activate", active ? 1 : 0, "step", "",
                "isAdmin", userId.equals(d.ownerId) ? "1" : "0", "createDate", d.createDate,
                "userName", owner == null ? "" : owner.name, "deviceNo", d.deviceNo, "deviceName", d.name, "data", kids,
                "bigGiftStatus", d.bigGiftStatus, "version", d.version == null ? "" : d.version,
                "lastRequestTime", System.currentTimeMillis());
    }

    static String firmwareUrl(Backend b) {
        String v = b.store.deviceVersion;
        String name = "firmware-" + v + ".bin";
        if (b.file(name) == null) return b.putFile(name, ("firmware " + v).getBytes(StandardCharsets.UTF_8), "application/octet-stream");
        return b.domain() + "/files/" + name;
    }

    /** resets the user's daily counters on a new day */
    static void today(Store.User u) {
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        if (!day.equals(u.usedDay)) {
            u.usedDay = day;
            u.photosUsed = 0;
            u.messagesUsed = 0;
        }
    }

    static int photoLimit(Store.User u) {
        return u.vip == 1 ? 30 : 5;
    }

    static int messageLimit(Store.User u) {
        return u.vip == 1 ? 50 : 10;
    }
}
