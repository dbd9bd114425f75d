// Stand-in for the app's backend server (test side): friendships between children.
package ai.spirits.bamboo.stubs;

import com.alibaba.fastjson.JSONArray;

import static ai.spirits.bamboo.stubs.Backend.obj;

final class FriendRoutes {
    static void register(Backend b) {
        Store s = b.store;

        // FIND_FRIEND + child number -> SearchResultBean {bobyName, id}
        b.route("/auth/friend/get/findFriend/", r -> {
            if (r.userId == null) return Backend.noUser();
            String no = r.tail == null ? "" : r.tail.trim();
            synchronized (s) {
                for (Store.Child c : s.children.values()) {
                    if (no.equals(c.number)) return obj("bobyName", c.name, "id", c.id);
                }
            }
            return Reply.fail(1, "未找到该小朋友，请检查ID是否正确");
        });

        // APPLY_A_FIREND {bobyId: my child, followerId: the other child, online, share, accompany, pk, ranking}
        b.route("/auth/friend/applyFriend", r -> {
            if (r.userId == null) return Backend.noUser();
            String mine = r.str("bobyId"), other = r.str("followerId");
            synchronized (s) {
                Store.Child me = s.children.get(mine), them = s.children.get(other);
                if (!s.mayUseChild(r.userId, me)) return Reply.fail(1, "请先选择小主人");
                if (them == null) return Reply.fail(1, "该小朋友不存在");
                if (me.id.equals(them.id)) return Reply.fail(1, "不能添加自己为好友");
                Store.Friendship f = find(s, me.id, them.id);
                if (f != null && f.status == 1) return Reply.fail(1, "你们已经是好友了");
                if (f == null) {
                    f = new Store.Friendship();
                    f.id = s.nextId();
                    f.fromChild = me.id;
                    f.toChild = them.id;
                    s.friendships.add(f);
                } else if (!f.fromChild.equals(me.id)) {
                    // they asked first: asking back makes the friendship
                    f.status = 1;
                    return Reply.of(0, "你们已成为好友", null);
                }
                f.createDate = Backend.now();
                f.online = r.num("online", 0);
                f.share = r.num("share", 0);
                f.accompany = r.num("accompany", 0);
                f.pk = r.num("pk", 0);
                f.ranking = r.num("ranking", 0);
            }
            return Reply.of(0, "好友申请已发送", null);
        });

        // REQUEST_APPROVAL_FRIEND {bobyId} -> [ApproveFriendBean] requests waiting for this child
        b.route("/auth/friend/findApprovalFriend", r -> {
            if (r.userId == null) return Backend.noUser();
            String mine = r.str("bobyId");
            synchronized (s) {
                if (!s.mayUseChild(r.userId, s.children.get(mine))) return Reply.fail(1, "请先选择小主人");
                JSONArray list = new JSONArray();
                for (Store.Friendship f : s.friendships) {
                    if (f.status != 0 || !f.toChild.equals(mine)) continue;
                    Store.Child from = s.children.get(f.fromChild);
                    if (from == null) continue;
                    list.add(obj("id", f.id, "bobyName", from.name, "bobyId", from.id, "photoImg", from.photo,
                            "pk", f.pk, "relation", 0, "ranking", f.ranking, "share", f.share));
                }
                return list;
            }
        });

        // APPROVAL_FRIEND {id}: accept a request made to my child
        b.route("/auth/friend/approvalFriend", r -> {
            if (r.userId == null) return Backend.noUser();
            synchronized (s) {
                Store.Friendship f = null;
                for (Store.Friendship x : s.friendships) if (x.id.equals(r.str("id"))) f = x;
                if (f == null) return Reply.fail(1, "好友申请不存在");
                if (!s.mayUseChild(r.userId, s.children.get(f.toChild))) return Reply.fail(1, "无权处理该申请");
                f.status = 1;
            }
            return Reply.of(0, "已添加好友", null);
        });

        // DELETE_FRIEND {bobyId: my child, followerId: the friend}
        b.route("/auth/friend/delFriend", r -> {
            if (r.userId == null) return Backend.noUser();
            String mine = r.str("bobyId"), other = r.str("followerId");
            synchronized (s) {
                if (!s.mayUseChild(r.userId, s.children.get(mine))) return Reply.fail(1, "请先选择小主人");
                Store.Friendship f = find(s, mine, other);
                if (f == null) return Reply.fail(1, "你们还不是好友");
                s.friendships.remove(f);
            }
            return Reply.of(0, "已删除好友", null);
        });

        // CHILD_FRIENDS {bobyId} -> [ChildInformationBean] of the child's friends
        b.route("/auth/friend/myFriend", r -> {
            if (r.userId == null) return Backend.noUser();
            String mine = r.str("bobyId");
            synchronized (s) {
                if (!s.mayUseChild(r.userId, s.children.get(mine))) return Reply.fail(1, "请先选择小主人");
                JSONArray list = new JSONArray();
                for (Store.Friendship f : s.friendships) {
                    if (f.status != 1) continue;
                    String other = f.fromChild.equals(mine) ? f.toChild : f.toChild.equals(mine) ? f.fromChild : null;
                    Store.Child c = other == null ? null : s.children.get(other);
                    if (c != null) list.add(ChildRoutes.childInfo(b, c));
                }
                return list;
            }
        });
    }

    /** the request or friendship between two children, either way round */
    private static Store.Friendship find(Store s, String a, String b) {
        for (Store.Friendship f : s.friendships) {
            if ((f.fromChild.equals(a) && f.toChild.equals(b)) || (f.fromChild.equals(b) && f.toChild.equals(a))) return f;
        }
        return null;
    }
}
