// Stand-in for the app's backend server (test side): children, their photos, medals and invite commands.
package ai.spirits.bamboo.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static ai.spirits.bamboo.stubs.Backend.obj;

final class ChildRoutes {
    /** most children on one lamp */
    static final int MAX_CHILDREN = 3;
    /** a small round medal picture, served for every medal */
    private static final byte[] MEDAL_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAAeUlEQVR42u2XyQ0AIAgELcIiLNbC7EobUAO6yMZAwteZeAEpRSij1dx36QY2E9GCoSKrRXsr04RKSKFSmafwKwkU/FgCCZ9JPIerJFwF0GevvguWcNEuhEAIUAm4PMP4CSmKEUU5dm9IKFoyiqaUoi2nGExoRrNvYwB0LZKz7QjIvgAAAABJRU5ErkJggg==");

    static void register(Backend b) {
        Store s = b.store;

        // BIND_CHILD multipart {userId, bobyName, sex, birthday, deviceNo, file}
        b.route("/auth/user/bindingBody", r -> {
            if (r.userId == null) return Backend.noUser();
            String name = r.str("bobyName"), sex = r.str("sex"), birthday = r.str("birthday");
            String bad = check(name, sex, birthday);
            if (bad != null) return Reply.fail(1, bad);
            byte[] photo = photo(r);
            if (photo == null) return Reply.fail(1, "请上传小主人照片");
            List<String> others;
            synchronized (s) {
                String deviceNo = r.str("deviceNo");
                Store.Device d = deviceNo == null || deviceNo.isEmpty() || "null".equals(deviceNo)
                        ? s.activeDeviceOf(r.userId) : s.devices.get(deviceNo);
                if (d == null || !d.binders.contains(r.userId)) return Reply.fail(1, "请先绑定小叶精灵");
                if (s.childrenOf(d.deviceNo).size() >= MAX_CHILDREN) return Reply.fail(1, "每台小叶精灵最多添加" + MAX_CHILDREN + "位小主人");
                Store.Child c = s.addChild(d.deviceNo, name.trim(), sex, birthday);
                c.photo = b.putFile("child-" + c.id + "-" + System.currentTimeMillis() + ".jpg", photo, "image/jpeg");
                others = new ArrayList<>(d.binders);
                others.remove(r.userId);
            }
            for (String u : others) b.refreshUser(u);
            return Reply.of(0, "添加成功", null);
        });

        // UPDATE_CHILD_INFO {bobyName, sex, birthday, id}
        b.route("/auth/user/modifyBody", r -> {
            if (r.userId == null) return Backend.noUser();
            String name = r.str("bobyName"), sex = r.str("sex"), birthday = r.str("birthday");
            String bad = check(name, sex, birthday);
            if (bad != null) return Reply.fail(1, bad);
            List<String> others;
            synchronized (s) {
                Store.Child c = s.children.get(r.str("id"));
                if (!s.mayUseChild(r.userId, c)) return Reply.fail(1, "小主人不存在");
                c.name = name.trim();
                c.sex = sex;
                c.birthday = birthday;
                others = bindersBut(s, c, r.userId);
            }
            for (String u : others) b.refreshUser(u);
            return Reply.of(0, "修改成功", null);
        });

        // UPDATE_CHILD_HEADIMG multipart {bobyId, file}
        b.route("/auth/user/modifyBobyPhoto", r -> {
            if (r.userId == null) return Backend.noUser();
            byte[] photo = photo(r);
            if (photo == null) return Reply.fail(1, "请上传小主人照片");
            String url;
            List<String> others;
            synchronized (s) {
                Store.Child c = s.children.get(r.str("bobyId"));
                if (!s.mayUseChild(r.userId, c)) return Reply.fail(1, "小主人不存在");
                c.photo = b.putFile("child-" + c.id + "-" + System.currentTimeMillis() + ".jpg", photo, "image/jpeg");
                url = c.photo;
                others = bindersBut(s, c, r.userId);
            }
            for (String u : others) b.refreshUser(u);
            return Reply.of(0, "修改成功", url);
        });

        // UNBIND_CHILD + id
        b.route("/auth/user/get/unbindingBody/", r -> {
            if (r.userId == null) return Backend.noUser();
            List<String> others;
            synchronized (s) {
                Store.Child c = s.children.get(r.tail);
                if (!s.mayUseChild(r.userId, c)) return Reply.fail(1, "小主人不存在");
                others = bindersBut(s, c, r.userId);
                s.removeChild(c.id);
            }
            for (String u : others) b.refreshUser(u);
            return Reply.of(0, "删除成功", null);
        });

        // GET_CHILD_INFO + id: read as ChildrenInDevData (AddChildActivity) and as ChildInformationBean (ConsummationActivity)
        b.route("/auth/user/get/bobyInfo/", r -> {
            if (r.userId == null) return Backend.noUser();
            synchronized (s) {
                Store.Child c = s.children.get(r.tail);
                if (c == null) return Reply.fail(1, "小主人不存在");
                JSONObject o = childInfo(b, c);
                o.putAll(childInDev(c));
                return o;
            }
        });

        // CHILDREN_LIST + userId -> [ChildrenInDevData] of my default lamp
        b.route("/auth/user/get/myBoby/", r -> {
            if (r.userId == null) return Backend.noUser();
            synchronized (s) {
                JSONArray list = new JSONArray();
                Store.Device d = s.activeDeviceOf(r.userId);
                if (d != null) for (Store.Child c : s.childrenOf(d.deviceNo)) list.add(childInDev(c));
                return list;
            }
        });

        // FIND_MEDAL + id -> [MedalBean] the child has earned
        b.route("/auth/act/get/findMedal/", r -> {
            if (r.userId == null) return Backend.noUser();
            synchronized (s) {
                Store.Child c = s.children.get(r.tail);
                if (c == null) return Reply.fail(1, "小主人不存在");
                int friends = 0;
                for (Store.Friendship f : s.friendships) {
                    if (f.status == 1 && (c.id.equals(f.fromChild) || c.id.equals(f.toChild))) friends++;
                }
                String img = b.file("medal.png") == null ? b.putFile("medal.png", MEDAL_PNG, "image/png") : b.domain() + "/files/medal.png";
                JSONArray list = new JSONArray();
                medal(list, img, "M001", "新人报到", 1);
                medal(list, img, "M002", "学习之星", level(c.studyCoin, 10, 100, 500));
                medal(list, img, "M003", "金叶收藏家", level(c.goldLeaf, 10, 50, 200));
                medal(list, img, "M004", "交友达人", level(friends, 1, 3, 10));
                medal(list, img, "M005", "专注达人", level(c.growth, 10, 100, 1000));
                return list;
            }
        });

        // SAVE_COMMAND {userId, content, type} -> a 32-hex command id (the app turns it into the share code)
        b.route("/auth/oper/instruct", r -> {
            if (r.userId == null) return Backend.noUser();
            String content = r.str("content");
            if (content == null || content.isEmpty()) return Reply.fail(1, "口令内容为空");
            String id = UUID.randomUUID().toString().replace("-", "");
            synchronized (s) {
                s.commands.put(id, content);
            }
            return id;
        });

        // GET_COMMAND + id -> the saved content {babyNo, instructType}
        b.route("/auth/oper/get/instruct/", r -> {
            if (r.userId == null) return Backend.noUser();
            String content;
            synchronized (s) {
                content = r.tail == null ? null : s.commands.get(r.tail.toLowerCase());
            }
            if (content == null) return Reply.fail(1, "口令已失效");
            try {
                return JSON.parseObject(content);
            } catch (RuntimeException e) {
                return content;
            }
        });
    }

    /** ChildrenInDevData JSON: production = study coins, consume = gold leaves */
    static JSONObject childInDev(Store.Child c) {
        return obj("bobyId", c.id, "bobyName", c.name, "sex", c.sex, "birthday", c.birthday, "img", c.photo == null ? "" : c.photo,
                "production", c.studyCoin, "consume", String.valueOf(c.goldLeaf), "status", 0);
    }

    /** ChildInformationBean JSON: the photo is imageServerSite + photoImg */
    static JSONObject childInfo(Backend b, Store.Child c) {
        String photo = c.photo == null ? "" : c.photo;
        int cut = photo.lastIndexOf('/') + 1;
        Store.Device d = c.deviceNo == null ? null : b.store.devices.get(c.deviceNo);
        return obj("id", c.id, "bobyName", c.name, "birthday", c.birthday, "sex", c.sex, "userId", c.ownerId == null ? "" : c.ownerId,
                "production", String.valueOf(c.studyCoin), "consume", String.valueOf(c.goldLeaf), "md5", "",
                "createDate", c.createDate, "hour", 0, "bobyNo", c.number, "educationDate", "", "status", 0,
                "familyId", d == null ? "" : d.id, "photoImg", photo.substring(cut), "imageServerSite", photo.substring(0, cut));
    }

    /** the checks AddChildActivity makes, or null when they pass */
    private static String check(String name, String sex, String birthday) {
        if (name == null || name.trim().isEmpty()) return "请输入小主人姓名";
        if (name.trim().length() > 10) return "小主人姓名不能超过10个字";
        if (!"0".equals(sex) && !"1".equals(sex)) return "请选择小主人性别";
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            f.setLenient(false);
            if (birthday == null || f.parse(birthday).after(new Date())) return "请选择正确的生日";
        } catch (Exception e) {
            return "请选择正确的生日";
        }
        return null;
    }

    /** the uploaded picture: the "file" part, else the first file sent */
    private static byte[] photo(Req r) {
        byte[] p = r.files.get("file");
        if (p == null) for (Map.Entry<String, byte[]> e : r.files.entrySet()) return e.getValue();
        return p == null || p.length == 0 ? null : p;
    }

    private static List<String> bindersBut(Store s, Store.Child c, String userId) {
        Store.Device d = c.deviceNo == null ? null : s.devices.get(c.deviceNo);
        List<String> l = d == null ? new ArrayList<>() : new ArrayList<>(d.binders);
        l.remove(userId);
        return l;
    }

    private static int level(int value, int one, int two, int three) {
        return value >= three ? 3 : value >= two ? 2 : value >= one ? 1 : 0;
    }

    private static void medal(JSONArray list, String img, String code, String title, int level) {
        if (level > 0) list.add(obj("imgUrl", img, "code", code, "level", level, "title", title));
    }
}
