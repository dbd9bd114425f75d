// Stand-in for the app's backend server (test side): the gold-leaf shop and the gifts bought with
// WeChat Pay (seeded catalogue with stock), orders, each child's gold leaves and study coins with their
// ledger, the lucky box and the parents' addresses. The server never completes a payment: an order
// stays unpaid.
package ai.spirits.bamboo.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class ShopRoutes {
    /** gold leaves one opening of the lucky box costs */
    static final int LUCKY_BOX_COST = 5;

    static final class Goods {
        String id, title, typeCode, detail;
        boolean pay;              // bought with WeChat Pay (price in yuan) rather than exchanged (price in leaves)
        double price, originalPrice;
        int stock, realSales, virtualSales, sorting, colour;
        long created;
    }

    static final class Order {
        String orderNo, childId, userId, goodsId, addrId, type; // type "weixin" or "integral"
        int payStatus, integral;  // weixin: 0 unpaid, 5 paid (leaves not yet paid), 1 redeemed; integral: 1
        double price;
        long created, payDate;
    }

    static final class Address {
        String id, userId, name, phone, address, province, provinceName, city, cityName, area, areaName;
        int status;               // 1 = default
        long created;
    }

    static final class Entry {
        String id, childId, kind, title, deviceNo, userId; // kind "coin" or "leaf"
        int amount;
        long created;
    }

    static void register(Backend b) {
        b.route("/auth/shop/findGoodsNew", r -> {
            synchronized (b.store) {
                Store.Child c = b.store.children.get(r.str("bobyId"));
                if (c == null) return Reply.fail(1, "请先选择孩子");
                JSONArray gifts = new JSONArray(), paid = new JSONArray();
                for (Goods g : goods(b)) if (!g.pay) gifts.add(json(b, g, c.id, false));
                for (Order o : orders(b)) {
                    if (!o.childId.equals(c.id) || !o.type.equals("weixin") || o.payStatus != 5) continue;
                    Goods g = find(b, o.goodsId);
                    JSONObject j = new JSONObject();
                    j.put("id", g.id);
                    j.put("orderNo", o.orderNo);
                    j.put("title", g.title);
                    j.put("picUrl", pic(b, g, 0));
                    j.put("price", String.valueOf(o.price));
                    j.put("integral", String.valueOf(o.integral));
                    paid.add(j);
                }
                JSONObject data = new JSONObject();
                data.put("dataGift", gifts);
                data.put("dataPay", paid);
                return Reply.of(0, String.valueOf(c.goldLeaf), data);
            }
        });
        b.route("/auth/shop/findPayGoods", r -> {
            synchronized (b.store) {
                JSONArray list = new JSONArray();
                for (Goods g : goods(b)) if (g.pay) list.add(json(b, g, null, false));
                return list;
            }
        });
        b.route("/auth/shop/get/findGoodsInfo/", r -> {
            synchronized (b.store) {
                Goods g = find(b, r.tail);
                return g == null ? Reply.fail(1, "礼品不存在") : json(b, g, null, true);
            }
        });
        b.route("/auth/pay/exchange", r -> {
            synchronized (b.store) {
                return exchange(b, r);
            }
        });
        b.route("/auth/pay/weixinPay", r -> {
            synchronized (b.store) {
                return payBill(b, r);
            }
        });
        b.route("/auth/pay/payIntegral", r -> {
            synchronized (b.store) {
                Order o = order(b, r.str("orderNo"));
                if (o == null || !o.type.equals("weixin")) return Reply.fail(1, "订单不存在");
                if (o.payStatus == 0) return Reply.fail(1, "订单尚未支付");
                if (o.payStatus != 5) return Reply.fail(1, "该礼品已兑换");
                Store.Child c = b.store.children.get(o.childId);
                if (c.goldLeaf < o.integral) return Reply.fail(1, "金叶子不足，还差" + (o.integral - c.goldLeaf) + "片");
                ledger(b, c, "leaf", -o.integral, "兑换" + find(b, o.goodsId).title);
                o.payStatus = 1;
                return Reply.of(0, "兑换成功", o.orderNo);
            }
        });
        b.route("/auth/shop/modifyPayIntegral", r -> {
            synchronized (b.store) {
                Order o = order(b, r.str("orderNo"));
                if (o == null || !o.type.equals("weixin")) return Reply.fail(1, "订单不存在");
                if (o.payStatus != 0 && o.payStatus != 5) return Reply.fail(1, "该订单不能修改");
                int n = r.num("integral", -1);
                if (n < 0) return Reply.fail(1, "请输入正确的金叶子数量");
                o.integral = n;
                return Reply.of(0, "修改成功", null);
            }
        });
        b.route("/auth/pay/get/findOrderInfo/", r -> {
            synchronized (b.store) {
                JSONArray list = new JSONArray();
                List<Order> l = orders(b);
                for (int i = l.size() - 1; i >= 0; i--) if (l.get(i).childId.equals(r.tail)) list.add(json(b, l.get(i)));
                return list;
            }
        });
        b.route("/auth/oper/activity", r -> {
            synchronized (b.store) {
                Store.Child c = b.store.children.get(r.str("bobyId"));
                if (c == null) return Reply.fail(1, "请先选择孩子");
                if (c.goldLeaf < LUCKY_BOX_COST) return Reply.fail(1, "金叶子不足，开启宝箱需要" + LUCKY_BOX_COST + "片金叶子");
                ledger(b, c, "leaf", -LUCKY_BOX_COST, "开启幸运宝箱");
                return Reply.of(0, "success", String.valueOf(c.goldLeaf));
            }
        });
        b.route("/auth/order/bill", r -> {
            synchronized (b.store) {
                return bill(b, r.str("bobyId"), Math.max(1, r.num("offset", 1)));
            }
        });
        b.route("/auth/shop/findAddr", r -> {
            synchronized (b.store) {
                String user = user(r);
                JSONArray list = new JSONArray();
                for (Address a : addresses(b)) if (a.userId.equals(user)) list.add(json(a));
                return list;
            }
        });
        b.route("/auth/shop/saveAddr", r -> {
            synchronized (b.store) {
                Address a = new Address();
                a.id = b.store.nextId();
                a.userId = user(r);
                a.created = System.currentTimeMillis();
                Reply bad = fill(a, r);
                if (bad != null) return bad;
                addresses(b).add(a);
                return Reply.of(0, "保存成功", json(a));
            }
        });
        b.route("/auth/shop/updateAddr", r -> {
            synchronized (b.store) {
                Address a = address(b, r.str("id"));
                if (a == null) return Reply.fail(1, "地址不存在");
                Reply bad = fill(a, r);
                return bad != null ? bad : Reply.of(0, "修改成功", json(a));
            }
        });
        b.route("/auth/shop/get/delAddr/", r -> {
            synchronized (b.store) {
                Address a = address(b, r.tail);
                if (a == null) return Reply.fail(1, "地址不存在");
                addresses(b).remove(a);
                return Reply.of(0, "删除成功", null);
            }
        });
        b.route("/auth/shop/defaultAddr", r -> {
            synchronized (b.store) {
                Address a = address(b, r.str("id"));
                if (a == null) return Reply.fail(1, "地址不存在");
                for (Address x : addresses(b)) if (x.userId.equals(a.userId)) x.status = x == a ? 1 : 0;
                return Reply.of(0, "设置成功", null);
            }
        });
    }

    // ---- test hooks ----

    /** the number of the order made last (exchange or purchase), or null */
    public static String lastOrderNo(Backend b) {
        synchronized (b.store) {
            List<Order> l = orders(b);
            return l.isEmpty() ? null : l.get(l.size() - 1).orderNo;
        }
    }

    /** a saved address of the user's (seeding) */
    public static String seedAddress(Backend b, String userId, String name, String phone, boolean asDefault) {
        synchronized (b.store) {
            Address a = new Address();
            a.id = b.store.nextId();
            a.userId = userId;
            a.name = name;
            a.phone = phone;
            a.address = "幸福路1号";
            a.province = "44";
            a.provinceName = "广东省";
            a.city = "4401";
            a.cityName = "广州市";
            a.area = "440104";
            a.areaName = "越秀区";
            a.status = asDefault ? 1 : 0;
            a.created = System.currentTimeMillis();
            addresses(b).add(a);
            return a.id;
        }
    }

    /** an order's pay state, leaf price and address id, e.g. "5/30/17", or null */
    public static String orderState(Backend b, String orderNo) {
        synchronized (b.store) {
            Order o = order(b, orderNo);
            return o == null ? null : o.payStatus + "/" + o.integral + "/" + o.addrId;
        }
    }

    // ---- shared with the other route classes and the tests ----

    /** changes a child's study coins or gold leaves by amount and writes it in the ledger (call holding the store's lock) */
    public static void ledger(Backend b, Store.Child c, String kind, int amount, String title) {
        if (amount == 0) return;
        if (kind.equals("coin")) c.studyCoin += amount;
        else c.goldLeaf += amount;
        Entry e = new Entry();
        e.id = b.store.nextId();
        e.childId = c.id;
        e.kind = kind;
        e.amount = amount;
        e.title = title;
        e.deviceNo = c.deviceNo == null ? "" : c.deviceNo;
        e.userId = c.ownerId == null ? "" : c.ownerId;
        e.created = System.currentTimeMillis();
        entries(b).add(e);
    }

    // ---- state ----

    @SuppressWarnings("unchecked")
    private static <T> List<T> list(Backend b, String key) {
        return (List<T>) b.store.extra.computeIfAbsent(key, k -> new ArrayList<T>());
    }

    static List<Order> orders(Backend b) {
        return list(b, "shop.orders");
    }

    static List<Address> addresses(Backend b) {
        return list(b, "shop.addresses");
    }

    static List<Entry> entries(Backend b) {
        return list(b, "shop.ledger");
    }

    /** the catalogue, seeded on first use */
    static List<Goods> goods(Backend b) {
        List<Goods> l = list(b, "shop.goods");
        if (l.isEmpty()) {
            l.add(goods(b, false, "卡通橡皮擦套装", "stationery", 20, 30, 50, 0xE57373));
            l.add(goods(b, false, "自动铅笔", "stationery", 30, 45, 30, 0x64B5F6));
            l.add(goods(b, false, "故事绘本", "book", 80, 100, 10, 0x81C784));
            l.add(goods(b, false, "拼图玩具", "toy", 120, 150, 5, 0xFFB74D));
            l.add(goods(b, false, "爱心捐赠", "blind_box", 10, 10, 999, 0xF06292));
            l.add(goods(b, false, "限量书包", "bag", 200, 260, 0, 0x9575CD));
            l.add(goods(b, true, "护眼台灯贴", "stationery", 19.9, 29.9, 100, 0x4DB6AC));
            l.add(goods(b, true, "益智积木", "toy", 59.0, 79.0, 20, 0xFFD54F));
            l.add(goods(b, true, "儿童运动手环", "toy", 199.0, 259.0, 5, 0x7986CB));
        }
        return l;
    }

    private static Goods goods(Backend b, boolean pay, String title, String typeCode, double price, double original, int stock, int colour) {
        Goods g = new Goods();
        g.id = b.store.nextId();
        g.pay = pay;
        g.title = title;
        g.typeCode = typeCode;
        g.detail = title + "，精选好物，适合小朋友使用。";
        g.price = price;
        g.originalPrice = original;
        g.stock = stock;
        g.virtualSales = 100;
        g.colour = colour;
        g.created = System.currentTimeMillis();
        return g;
    }

    static Goods find(Backend b, String id) {
        for (Goods g : goods(b)) if (g.id.equals(id)) return g;
        return null;
    }

    static Order order(Backend b, String orderNo) {
        for (Order o : orders(b)) if (o.orderNo.equals(orderNo)) return o;
        return null;
    }

    private static Address address(Backend b, String id) {
        for (Address a : addresses(b)) if (a.id.equals(id)) return a;
        return null;
    }

    private static String user(Req r) {
        return r.str("userId") != null ? r.str("userId") : r.userId == null ? "" : r.userId;
    }

    // ---- routes ----

    private static Object exchange(Backend b, Req r) {
        Store.Child c = b.store.children.get(r.str("bobyId"));
        if (c == null) return Reply.fail(1, "请先选择孩子");
        Goods g = find(b, r.str("goodsId"));
        if (g == null || g.pay) return Reply.fail(1, "礼品不存在");
        boolean donation = g.typeCode.equals("blind_box");
        if (g.stock <= 0) return Reply.fail(1, "礼品已兑完");
        if (!donation && address(b, r.str("addrId")) == null) return Reply.fail(1, "请选择收货地址");
        if (!donation && exchanged(b, c.id, g.id)) return Reply.fail(1, "每个礼品只能兑换一次");
        int price = (int) g.price;
        if (c.goldLeaf < price) return Reply.fail(1, "金叶子不足，还差" + (price - c.goldLeaf) + "片");
        ledger(b, c, "leaf", -price, (donation ? "捐赠" : "兑换") + g.title);
        g.stock--;
        g.realSales++;
        Order o = order(b, c, g, "integral", r);
        o.payStatus = 1;
        o.integral = price;
        o.price = g.price;
        o.payDate = o.created;
        return Reply.of(0, "", o.orderNo);
    }

    private static Object payBill(Backend b, Req r) {
        Store.Child c = b.store.children.get(r.str("bobyId"));
        if (c == null) return Reply.fail(1, "请先选择孩子");
        Goods g = find(b, r.str("goodsId"));
        if (g == null || !g.pay) return Reply.fail(1, "礼品不存在");
        if (g.stock <= 0) return Reply.fail(1, "礼品已售罄");
        if (address(b, r.str("addrId")) == null) return Reply.fail(1, "请选择收货地址");
        int integral = r.num("integral", -1);
        if (integral < 0) return Reply.fail(1, "请输入正确的金叶子数量");
        Order o = order(b, c, g, "weixin", r);
        o.payStatus = 0;
        o.integral = integral;
        o.price = g.price;
        // the prepay fields the app hands to WeChat; no payment is ever made here
        JSONObject pay = new JSONObject();
        // The prepayid is built here from the order number instead of being issued by WeChat Pay's
        // order API, and the appid, partner id and signing key are fixed, so these fields have the
        // shape WeChat expects but the WeChat client would not accept them as a real payment
        // request.
        pay.put("appid", "wx0000000000000000");
        pay.put("partnerid", "1900000109");
        pay.put("prepayid", "wx" + o.orderNo);
        pay.put("noncestr", md5(o.orderNo + o.created).substring(0, 16));
        pay.put("timestamp", String.valueOf(o.created / 1000));
        pay.put("extdata", o.orderNo);
        pay.put("sign", md5("appid=" + pay.getString("appid") + "&noncestr=" + pay.getString("noncestr")
                + "&package=Sign=WXPay&partnerid=" + pay.getString("partnerid") + "&prepayid=" + pay.getString("prepayid")
                + "&timestamp=" + pay.getString("timestamp") + "&key=stand-in").toUpperCase());
        return pay;
    }

    private static Order order(Backend b, Store.Child c, Goods g, String type, Req r) {
        Order o = new Order();
        o.created = System.currentTimeMillis();
        o.orderNo = StudyRoutes.fmt(o.created, "yyyyMMddHHmmss") + b.store.nextId();
        o.childId = c.id;
        o.userId = user(r);
        o.goodsId = g.id;
        o.addrId = r.str("addrId") == null ? "" : r.str("addrId");
        o.type = type;
        orders(b).add(o);
        return o;
    }

    private static boolean exchanged(Backend b, String childId, String goodsId) {
        for (Order o : orders(b)) if (o.childId.equals(childId) && o.goodsId.equals(goodsId) && o.type.equals("integral")) return true;
        return false;
    }

    private static Object bill(Backend b, String childId, int page) {
        Store.Child c = b.store.children.get(childId);
        if (c == null) return Reply.fail(1, "请先选择孩子");
        List<Entry> mine = new ArrayList<>();
        for (Entry e : entries(b)) if (e.childId.equals(c.id) && e.kind.equals("coin")) mine.add(0, e); // newest first
        int size = 10, pages = (mine.size() + size - 1) / size;
        JSONArray rows = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(mine.size(), page * size); i++) {
            Entry e = mine.get(i);
            JSONObject o = new JSONObject();
            o.put("id", e.id);
            o.put("title", e.title);
            o.put("integral", (float) e.amount);
            o.put("createDate", StudyRoutes.fmt(e.created));
            o.put("userId", e.userId);
            o.put("deviceNo", e.deviceNo);
            rows.add(o);
        }
        JSONObject data = new JSONObject();
        data.put("rows", rows);
        data.put("total", mine.size());
        data.put("totalPage", pages);
        data.put("code", 0);
        data.put("success", true);
        data.put("msg", "success");
        return Reply.of(0, String.valueOf(c.studyCoin), data);
    }

    /** fills an address from the request; a refusal when the name or phone is empty */
    private static Reply fill(Address a, Req r) {
        String name = r.str("name") == null ? "" : r.str("name").trim();
        String phone = r.str("phone") == null ? "" : r.str("phone").trim();
        if (name.isEmpty()) return Reply.fail(1, "请填写收货人姓名");
        if (phone.isEmpty()) return Reply.fail(1, "请填写联系电话");
        a.name = name;
        a.phone = phone;
        a.address = text(r, "address");
        a.province = text(r, "province");
        a.provinceName = text(r, "provinceName");
        a.city = text(r, "city");
        a.cityName = text(r, "cityName");
        a.area = text(r, "area");
        a.areaName = text(r, "areaName");
        return null;
    }

    private static String text(Req r, String key) {
        return r.str(key) == null ? "" : r.str(key);
    }

    // ---- reply forms ----

    /** one goods in the form every gift bean reads; detail lists all its pictures */
    private static JSONObject json(Backend b, Goods g, String childId, boolean detail) {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        int run = g.stock <= 0 ? 0 : childId != null && !g.typeCode.equals("blind_box") && exchanged(b, childId, g.id) ? 2 : 1;
        JSONObject o = new JSONObject();
        o.put("id", g.id);
        o.put("title", g.title);
        o.put("detail", g.detail);
        o.put("goodsTypeCode", g.typeCode);
        o.put("goodsTypeId", g.typeCode);
        o.put("goodsNum", g.stock);
        o.put("price", g.price);
        o.put("originalPrice", g.originalPrice);
        o.put("realSales", g.realSales);
        o.put("virtualSales", g.virtualSales);
        o.put("runStatus", run);
        o.put("sorting", g.sorting);
        o.put("status", 1);
        o.put("weight", 0.5);
        o.put("unit", "件");
        o.put("beginDate", year + "-01-01");
        o.put("endDate", year + "-12-31");
        o.put("createDate", StudyRoutes.fmt(g.created));
        o.put("picUrl", detail ? pic(b, g, 0) + "," + pic(b, g, 1) : pic(b, g, 0));
        o.put("imageUrl", pic(b, g, 0));
        o.put("imageInfoUrl", pic(b, g, 1));
        return o;
    }

    private static String pic(Backend b, Goods g, int n) {
        return TrainingRoutes.served(b, "goods" + g.id + "_" + n + ".png", "image/png",
                () -> TrainingRoutes.png(200, 200, g.colour, n == 0 ? "square" : "circle"));
    }

    private static JSONObject json(Backend b, Order o) {
        Goods g = find(b, o.goodsId);
        JSONObject item = new JSONObject();
        item.put("id", o.orderNo + "-1");
        item.put("orderNo", o.orderNo);
        item.put("goodsId", g.id);
        item.put("goodsName", g.title);
        item.put("goodsNum", 1);
        item.put("imgUrl", pic(b, g, 0));
        item.put("price", o.price);
        item.put("totalPrice", o.price);
        JSONArray items = new JSONArray();
        items.add(item);
        JSONObject j = new JSONObject();
        j.put("orderNo", o.orderNo);
        j.put("type", o.type);
        j.put("payStatus", o.payStatus);
        j.put("payAmount", o.type.equals("weixin") ? o.price : 0.0);
        j.put("payDate", o.payDate == 0 ? "" : StudyRoutes.fmt(o.payDate));
        j.put("integral", o.integral);
        j.put("imageServerSite", "");
        j.put("data", items);
        return j;
    }

    private static JSONObject json(Address a) {
        JSONObject o = new JSONObject();
        o.put("id", a.id);
        o.put("userId", a.userId);
        o.put("name", a.name);
        o.put("phone", a.phone);
        o.put("address", a.address);
        o.put("province", a.province);
        o.put("provinceName", a.provinceName);
        o.put("city", a.city);
        o.put("cityName", a.cityName);
        o.put("area", a.area);
        o.put("areaName", a.areaName);
        o.put("status", a.status);
        o.put("createDate", StudyRoutes.fmt(a.created));
        return o;
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
