// Stand-in for the app's backend server (test side): sign-in, token and account paths.
package ai.spirits.bamboo.stubs;

import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Random;

import static ai.spirits.bamboo.stubs.Backend.obj;

/**
 * Answers the sign-in, token and account routes from the in-memory Store, mostly while holding the
 * Store's lock. Real WeChat sign-in trades a one-time auth code with WeChat's service for the
 * user's identity. Here the code is only matched as plain text, so sending the same code again
 * signs in the same user. No SMS is sent either: the six-digit phone code is only kept in the
 * Store and printed to standard output, where a test can read it.
 */
final class AccountRoutes {
    private static final Random RANDOM = new Random();

    static void register(Backend b) {
        Store s = b.store;

        // SIGNIN {code}: a WeChat auth code; the same code signs in the same user
        b.route("/v1/loginApp", r -> {
            String code = r.str("code");
            if (code == null || code.isEmpty()) return Reply.fail(1, "微信授权失败，请重试");
            synchronized (s) {
                Store.User u = null;
                for (Store.User x : s.users.values()) if (code.equals(x.wxCode)) u = x;
                if (u == null) {
                    u = s.addUser("微信用户" + (s.users.size() + 1), null);
                    u.account = "wx_" + u.id;
                    u.wxCode = code;
                }
                return userBean(u);
            }
        });

        // PHONE_CODE {mobile}: issues a 6-digit code the server keeps
        b.route("/v1/sendSms", r -> {
            String mobile = r.str("mobile");
            if (mobile == null || !mobile.matches("1\\d{10}")) return Reply.fail(1, "请输入正确的手机号");
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            synchronized (s) {
                s.phoneCodes.put(mobile, code);
            }
            System.out.println("[backend] phone code for " + mobile + ": " + code);
            return Reply.of(0, "验证码已发送", null);
        });

        // SIGNIN_PHONE {mobile, code, cid}
        b.route("/v1/mobileApp", r -> {
            String mobile = r.str("mobile");
            String code = r.str("code");
            synchronized (s) {
                String issued = mobile == null ? null : s.phoneCodes.get(mobile);
                if (issued == null) return Reply.fail(1, "请先获取验证码");
                if (!issued.equals(code)) return Reply.fail(1, "验证码错误，请重新输入");
                s.phoneCodes.remove(mobile);
                Store.User u = null;
                for (Store.User x : s.users.values()) if (mobile.equals(x.mobile)) u = x;
                if (u == null) u = s.addUser("用户" + mobile.substring(7), mobile);
                return userBean(u);
            }
        });

        // GET_TOKEN {key: userId, t, sign = md5(userId + secret + t)}; -1 means sign in again
        b.route("/v1/getAccessToken", r -> {
            String key = r.str("key"), t = r.str("t"), sign = r.str("sign");
            synchronized (s) {
                Store.User u = key == null ? null : s.users.get(key);
                if (u == null || t == null || sign == null || !md5(u.id + u.secret + t).equalsIgnoreCase(sign)) {
                    return Reply.fail(-1, "身份验证失败，请重新登录");
                }
                return obj("currentToken", s.tokenFor(u.id));
            }
        });

        // GET_USER_INFO + userId
        b.route("/auth/user/get/userInfo/", r -> {
            if (r.userId == null) return Backend.noUser();
            synchronized (s) {
                Store.User u = s.users.get(r.userId);
                if (u == null) return Reply.fail(1, "用户不存在");
                return obj("bobyFlag", childCount(s, u.id) > 0 ? 1 : 0,
                        "deviceFlag", s.devicesOf(u.id).isEmpty() ? 0 : 1, "infoFlag", 1, "integral", 0, "signIn", 0,
                        "userLevel", u.vip, "id", u.id, "mobile", u.mobile == null ? "" : u.mobile,
                        "bobyNum", String.valueOf(childCount(s, u.id)), "memberName", u.name, "provinceCode", "",
                        "provinceName", "", "cityCode", "", "cityName", "", "areaCode", "", "areaName", "",
                        "userName", u.name, "photo", u.photo, "userAccount", u.account);
            }
        });

        // USER_LEVEL + userId -> UserInfo {count, userLevel, vipStatus, messageCount}
        b.route("/auth/oper/get/userLevel/", r -> {
            if (r.userId == null) return Backend.noUser();
            synchronized (s) {
                Store.User u = s.users.get(r.userId);
                if (u == null) return Reply.fail(1, "用户不存在");
                DeviceRoutes.today(u);
                return obj("count", DeviceRoutes.photoLimit(u) - u.photosUsed, "userLevel", u.vip, "vipStatus", u.vip,
                        "messageCount", DeviceRoutes.messageLimit(u) - u.messagesUsed);
            }
        });

        // UNREGIST {id}: the account, its tokens and bindings go; lamps left with no binder go with their children
        b.route("/auth/user/revokeUser", r -> {
            if (r.userId == null) return Backend.noUser();
            String id = r.str("id");
            if (id != null && !id.equals(r.userId)) return Reply.fail(1, "只能注销自己的账号");
            java.util.List<String> notify = new ArrayList<>();
            synchronized (s) {
                String uid = r.userId;
                s.users.remove(uid);
                s.tokens.values().removeIf(uid::equals);
                s.bindRequests.removeIf(q -> q.userId.equals(uid));
                for (Store.Device d : new ArrayList<>(s.devices.values())) {
                    if (!d.binders.remove(uid)) continue;
                    if (d.binders.isEmpty()) {
                        s.removeDevice(d);
                    } else if (uid.equals(d.ownerId)) {
                        d.ownerId = d.binders.get(0);
                        notify.addAll(d.binders);
                    }
                }
            }
            for (String u : notify) b.refreshUser(u);
            return Reply.of(0, "注销成功", null);
        });

        // APP_VERSION -> UpgradeAPPBean {content, version}
        b.route("/v1/cms/get/version/android", r -> obj("version", s.appVersion, "content", "当前版本：" + s.appVersion));
    }

    /** UserBean JSON: id, userAccount, secret, photo, userName */
    static JSONObject userBean(Store.User u) {
        return obj("id", u.id, "userAccount", u.account, "secret", u.secret, "photo", u.photo == null ? "" : u.photo,
                "userName", u.name, "mobile", u.mobile == null ? "" : u.mobile);
    }

    private static int childCount(Store s, String userId) {
        int n = 0;
        for (Store.Device d : s.devicesOf(userId)) n += s.childrenOf(d.deviceNo).size();
        return n;
    }

    /** lower-case hex MD5 of the UTF-8 text */
    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
