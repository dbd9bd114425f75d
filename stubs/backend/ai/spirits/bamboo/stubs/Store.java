// Stand-in for the app's backend server (test side): the in-memory data behind every route.
package ai.spirits.bamboo.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** Shared state; public and mutable, synchronize on the Store when changing it. */
public final class Store {
    public final Map<String, User> users = new LinkedHashMap<>();      // by userId
    public final Map<String, Device> devices = new LinkedHashMap<>();  // by deviceNo
    public final Map<String, Child> children = new LinkedHashMap<>();  // by child id ("bobyId")
    /** token -> userId */
    public final Map<String, String> tokens = new LinkedHashMap<>();
    /** mobile -> the last phone code issued and not yet used */
    public final Map<String, String> phoneCodes = new LinkedHashMap<>();
    /** requests to bind a lamp someone else owns */
    public final List<BindRequest> bindRequests = new ArrayList<>();
    /** friend requests and friendships between children */
    public final List<Friendship> friendships = new ArrayList<>();
    /** invite commands (SAVE_COMMAND): 32-hex id -> the content JSON text */
    public final Map<String, String> commands = new LinkedHashMap<>();
    /** free-form per-route state (route classes keep their own lists here, keyed by a name of their choice) */
    public final Map<String, Object> extra = new LinkedHashMap<>();
    /** the newest lamp firmware version the server offers (CHECK_DEVICE_VERSION, DEVICE_UPGRADE) */
    public volatile String deviceVersion = "v1.0.5";
    /** the app version the server offers (APP_VERSION) */
    public volatile String appVersion = "1.0.0";

    private final AtomicLong ids = new AtomicLong(1000);

    public static final class User {
        public String id, account, secret, name, photo, mobile;
        public int vip;
        /** the WeChat auth code this user signed in with, if any */
        public String wxCode;
        /** deviceNo of the lamp this user set as default (activate == 1) */
        public String activeDevice;
        /** photos and messages used on usedDay (daily allowance) */
        public int photosUsed, messagesUsed;
        public String usedDay = "";
    }

    public static final class Device {
        public String id, deviceNo, mac, version, ownerId;
        public List<String> binders = new ArrayList<>(); // userIds
        public String name = "";
        public String createDate = Backend.now();
        /** 0 until the new-user gift is taken, then 1 */
        public int bigGiftStatus = 0;
        /** what the device list reports until the lamp's own C1007 answer arrives */
        public boolean online = true;
        /** volume as the lamp last reported it (C1008); battery as the device list reports it */
        public String volume = "2", battery = "100";
    }

    public static final class Child {
        public String id, deviceNo, ownerId, name, sex, birthday, photo, number;
        public int goldLeaf, studyCoin, growth;
        public String createDate = Backend.now();
        /** study plan minutes set by SET_STUDY_PLAN (0: none) */
        public int studyPlan;
    }

    public static final class BindRequest {
        public String id, deviceNo, userId, createDate;
        /** 2 waiting, 1 approved, 0 refused (MyRequestDeviceAdapter: 0 offers a re-request) */
        public int status = 2;
    }

    public static final class Friendship {
        /** fromChild asked to befriend toChild */
        public String id, fromChild, toChild, createDate;
        /** 0 waiting, 1 friends */
        public int status;
        public int share, accompany, pk, ranking, online;
    }

    /** unique ids as decimal text */
    public String nextId() {
        return Long.toString(ids.incrementAndGet());
    }

    // ---- seeding API (tests and the start command) ----

    /** a user with a fresh secret; account = mobile, or "user<id>" */
    public synchronized User addUser(String name, String mobile) {
        User u = new User();
        u.id = nextId();
        u.account = mobile != null ? mobile : "user" + u.id;
        u.secret = Long.toHexString(Double.doubleToLongBits(Math.random())) + Long.toHexString(System.nanoTime());
        u.name = name;
        u.photo = "";
        u.mobile = mobile;
        users.put(u.id, u);
        return u;
    }

    /** a lamp owned (and bound) by ownerId, or unbound when ownerId is null; becomes the owner's default if none */
    public synchronized Device addDevice(String ownerId, String deviceNo, String mac, String version) {
        Device d = new Device();
        d.id = nextId();
        d.deviceNo = deviceNo;
        d.mac = mac;
        d.version = version;
        d.ownerId = ownerId;
        if (ownerId != null) {
            d.binders.add(ownerId);
            User u = users.get(ownerId);
            if (u != null && (u.activeDevice == null || !devices.containsKey(u.activeDevice))) u.activeDevice = deviceNo;
        }
        devices.put(deviceNo, d);
        return d;
    }

    /** a child on a lamp; sex "1" boy / "0" girl, birthday yyyy-MM-dd */
    public synchronized Child addChild(String deviceNo, String name, String sex, String birthday) {
        Child c = new Child();
        c.id = nextId();
        c.deviceNo = deviceNo;
        Device d = deviceNo == null ? null : devices.get(deviceNo);
        c.ownerId = d == null ? null : d.ownerId;
        c.name = name;
        c.sex = sex;
        c.birthday = birthday;
        c.photo = "";
        c.number = String.format("%08d", Long.parseLong(c.id));
        children.put(c.id, c);
        return c;
    }

    /** a fresh token for this user (what GET_TOKEN answers) */
    public synchronized String tokenFor(String userId) {
        String t = "tk" + nextId() + Long.toHexString(System.nanoTime());
        tokens.put(t, userId);
        return t;
    }

    public synchronized String userOfToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    public synchronized List<Child> childrenOf(String deviceNo) {
        List<Child> l = new ArrayList<>();
        for (Child c : children.values()) if (c.deviceNo != null && c.deviceNo.equals(deviceNo)) l.add(c);
        return l;
    }

    /** lamps this user owns or is bound to */
    public synchronized List<Device> devicesOf(String userId) {
        List<Device> l = new ArrayList<>();
        for (Device d : devices.values()) if (userId != null && d.binders.contains(userId)) l.add(d);
        return l;
    }

    public synchronized Device deviceById(String id) {
        for (Device d : devices.values()) if (d.id.equals(id)) return d;
        return null;
    }

    /** the user's default lamp (activate == 1): the one set, else the first bound one */
    public synchronized Device activeDeviceOf(String userId) {
        User u = users.get(userId);
        List<Device> mine = devicesOf(userId);
        if (u == null || mine.isEmpty()) return null;
        Device d = u.activeDevice == null ? null : devices.get(u.activeDevice);
        if (d == null || !d.binders.contains(userId)) {
            d = mine.get(0);
            u.activeDevice = d.deviceNo;
        }
        return d;
    }

    /** whether this user may act on the child (bound to its lamp, or its owner) */
    public synchronized boolean mayUseChild(String userId, Child c) {
        if (c == null || userId == null) return false;
        Device d = c.deviceNo == null ? null : devices.get(c.deviceNo);
        return d != null ? d.binders.contains(userId) : userId.equals(c.ownerId);
    }

    /** removes a lamp with its children, their friendships and the bind requests for it */
    public synchronized void removeDevice(Device d) {
        devices.remove(d.deviceNo);
        List<String> gone = new ArrayList<>();
        for (Child c : childrenOf(d.deviceNo)) gone.add(c.id);
        for (String id : gone) removeChild(id);
        bindRequests.removeIf(q -> q.deviceNo.equals(d.deviceNo));
    }

    public synchronized void removeChild(String childId) {
        children.remove(childId);
        friendships.removeIf(f -> childId.equals(f.fromChild) || childId.equals(f.toChild));
    }
}
