// Test side only: orders as a test sets them up at the backend stand-in, which never completes a payment
// by itself.
package ai.spirits.bamboo.stubs;

public final class ShopOrders {
    /** what a completed WeChat payment would do: the order becomes paid (stock taken), ready for the child to redeem */
    public static boolean markPaid(Backend b, String orderNo) {
        synchronized (b.store) {
            ShopRoutes.Order o = ShopRoutes.order(b, orderNo);
            if (o == null || !o.type.equals("weixin") || o.payStatus != 0) return false;
            ShopRoutes.Goods g = ShopRoutes.find(b, o.goodsId);
            g.stock--;
            g.realSales++;
            o.payStatus = 5;
            o.payDate = System.currentTimeMillis();
            return true;
        }
    }

    /** an order of the child's for the goods with this title (seeding): a purchase in this pay state for a goods
     *  bought with WeChat Pay, else an exchange; returns its number */
    public static String seedOrder(Backend b, String childId, String title, int payStatus, int integral) {
        synchronized (b.store) {
            ShopRoutes.Goods g = null;
            for (ShopRoutes.Goods x : ShopRoutes.goods(b)) if (x.title.equals(title)) g = x;
            ShopRoutes.Order o = new ShopRoutes.Order();
            o.created = System.currentTimeMillis();
            o.orderNo = StudyRoutes.fmt(o.created, "yyyyMMddHHmmss") + b.store.nextId();
            o.childId = childId;
            o.userId = b.store.children.get(childId).ownerId;
            o.goodsId = g.id;
            o.addrId = "";
            o.type = g.pay ? "weixin" : "integral";
            o.payStatus = payStatus;
            o.integral = integral;
            o.price = g.price;
            o.payDate = payStatus == 0 ? 0 : o.created;
            ShopRoutes.orders(b).add(o);
            return o.orderNo;
        }
    }
}
