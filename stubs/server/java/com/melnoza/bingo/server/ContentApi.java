/*
 * Stand-in for the content half of the app's backend (home page, square, say posts, follows,
 * collections, show orders, works and tasks): its "API/..." endpoints and
 * the UserCenter case, fans and task-collection endpoints, doing their work on StubServer's tables.
 *
 * Tables: "case" (works, CaseType 0, and show orders, CaseType 1), "image" (the photos of a case),
 * "task" (rows in the shape the app reads a task), "bid", "comment" (Kind "case" or "say"), "say",
 * "praise", "attention", "collect". Users are AccountApi's "user" rows; their attCount (fans),
 * collCount (times collected as a photographer) and comCount (comments on their cases) are kept here.
 */
package com.melnoza.bingo.server;

import com.melnoza.bingo.server.StubServer.Req;
import com.melnoza.bingo.server.StubServer.Upload;
import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import static com.melnoza.bingo.server.StubServer.fail;
import static com.melnoza.bingo.server.StubServer.ids;
import static com.melnoza.bingo.server.StubServer.money;
import static com.melnoza.bingo.server.StubServer.now;
import static com.melnoza.bingo.server.StubServer.ok;
import static com.melnoza.bingo.server.StubServer.page;

final class ContentApi {

    /** The eight categories, in the order of the app's category lists (CategoryId 1..8). */
    static final String[] CATEGORIES = {"写真", "婚纱", "儿童", "婚礼", "外景", "宠物", "静物", "其它"};

    private final StubServer s;
    private final StubServer.Db db;

    private ContentApi(StubServer s) {
        this.s = s;
        this.db = s.db;
    }

    static void register(StubServer s) {
        ContentApi a = new ContentApi(s);
        for (int n = 1; s.data.getProperty("banner." + n + ".picture") != null; n++) {
            a.image("banner." + n + ".picture", "banner." + n + ".image");
        }
        a.image("loading.picture", "loading.image");
        a.route("MainPage/GetMainPageInfo", a::mainPageInfo);
        a.route("MainPage/GetCaseList", a::homeCases);
        a.route("Square/GetPhotographerList", a::photographers);
        a.route("Square/GetPhotographerDetail", a::photographerDetail);
        a.route("Square/GetCaseDetail", a::caseDetail);
        a.route("Square/CaseCommentsList", a::caseComments);
        a.route("Square/CommentCase", a::commentCase);
        a.route("Square/PraiseCase", req -> a.vote(req, true));
        a.route("Square/DispraiseCase", req -> a.vote(req, false));
        a.route("Square/SubmitOrder", a::submitOrder);
        a.route("Say/SelectSayData", a::sayFeed);
        a.route("Say/SayUserList", a::sayUserList);
        a.route("Say/SelfMainPage", a::selfMainPage);
        a.route("Say/SayCommentsList", a::sayComments);
        a.route("Say/DeleteSay", a::deleteSay);
        a.route("Say/AddSay", a::addSay);
        a.route("BgAttention/AddAttention", a::addAttention);
        a.route("BgCollect/AddCollect", a::addCollect);
        a.route("BgComment/SaveComment", a::saveComment);
        a.route("MyAttention/GetAttentionList", a::attentionList);
        a.route("MyAttention/DeleteAttention", a::deleteAttention);
        a.route("MyCollection/GetCollectionList", a::collectionList);
        a.route("MyCollection/DeleteCollection", a::deleteCollection);
        a.route("MyOrderShow/GetPhotographerList", a::partners);
        a.route("MyOrderShow/ShowOrder", a::showOrder);
        a.route("MyOrderShow/GetShowOrderList", a::showOrderList);
        a.route("MyTask/GetTaskList", a::myTasks);
        a.route("Task/GetTaskList", a::tasks);
        a.route("Task/GetTaskDetail", a::taskDetail);
        a.route("Task/GetTenderList", a::tenders);
        a.route("Task/SubmitTask", a::submitTask);
        a.route("Task/SetOrderStatus", a::setOrderStatus);
        a.route("Task/CancelTender", a::cancelTender);
        a.route("UserCenter/AddCase", a::addCase);
        a.route("UserCenter/EditCase", a::editCase);
        a.route("UserCenter/DeleteCase", a::deleteCase);
        a.route("UserCenter/GetUserCaseList", a::userCases);
        a.route("UserCenter/GetFansList", a::fansList);
        a.route("UserCenter/GetCollectionTaskList", a::collectedTasks);
        a.route("UserCenter/CancelCollection", a::deleteCollection);
    }

    /** Serves the operator's base64 image (imageKey) at its relative path (pathKey). */
    private void image(String pathKey, String imageKey) {
        s.files.put(s.data.getProperty(pathKey), Base64.getDecoder().decode(s.data.getProperty(imageKey)));
    }

    /** Every call first lets the operator's review pass the tasks that have waited long enough. */
    private void route(String path, StubServer.Handler handler) {
        s.route("API/" + path, req -> {
            review();
            return handler.handle(req);
        });
    }

    /** New tasks wait at -2 (审核中) for "task.review.seconds" of the operator's data, then open at 0. */
    private void review() throws Exception {
        long wait = Long.parseLong(s.data.getProperty("task.review.seconds")) * 1000;
        long now = System.currentTimeMillis();
        for (JSONObject t : db.where("task", t -> t.optInt("Status") == -2 && now - t.optLong("SubmitTime") >= wait)) {
            t.put("Status", "0");
        }
    }

    // ---- MainPage ----

    private JSONObject mainPageInfo(Req req) throws Exception {
        JSONArray out = new JSONArray();
        for (int n = 1; s.data.getProperty("banner." + n + ".picture") != null; n++) {
            out.put(new JSONObject().put("picture_url", s.data.getProperty("banner." + n + ".picture"))
                    .put("link", s.data.getProperty("banner." + n + ".link", ""))
                    .put("title", s.data.getProperty("banner." + n + ".title", "")));
        }
        if (out.length() == 0) return none("暂无数据");
        return ok("成功").put("Data", out).put("PageTotal", out.length());
    }

    private JSONObject homeCases(Req req) throws Exception {
        int viewer = req.i("UserId");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject c : db.where("case", c -> c.optInt("CaseType") == 0)) {
            JSONObject u = user(c.optInt("UserId"));
            JSONObject o = new JSONObject().put("id", c.optInt("id")).put("CID", c.optInt("id"))
                    .put("userid", c.optInt("UserId")).put("group_id", u.optInt("group_id")).put("vip", vip(u))
                    .put("Worth", c.optString("Worth")).put("IsTop", c.optBoolean("IsTop"))
                    .put("CommentSum", c.optInt("CommentSum")).put("ImgUrl", cover(c).optString("ImgUrl"))
                    .put("ImgSmall", cover(c).optString("ImgSmall")).put("IsCover", true)
                    .put("IsColl", collected(viewer, 2, c.optInt("UserId")) != null ? "1" : "0");
            rows.add(str(o, u, "faceimg", "user_name", "nick_name", "imaccount"));
        }
        return page(rows, req);
    }

    // ---- Square: photographers and cases ----

    private JSONObject photographers(Req req) throws Exception {
        int category = req.i("CategoryID");
        String key = req.s("key").trim();
        String region = req.s("Region").trim();
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject u : order(db.where("user", u -> u.optInt("group_id") == 2), !"0".equals(req.s("IsLast")))) {
            if (category > 0 && !inCategory(u, category)) continue;
            if (!key.isEmpty() && !contains(key, u, "user_name", "nick_name", "CompanyName", "summary", "type_name")) continue;
            if (!inRegion(u.optString("address"), region)) continue;
            rows.add(camerist(u, req.i("UserId")));
        }
        return page(rows, req);
    }

    private JSONObject photographerDetail(Req req) throws Exception {
        JSONObject u = db.byId("user", req.i("userid"));
        if (u == null) return none("该用户不存在");
        return ok("成功").put("Data", camerist(u, req.i("loginid"))).put("PageTotal", cases(u.optInt("id"), 0).size());
    }

    private JSONObject caseDetail(Req req) throws Exception {
        JSONObject c = db.byId("case", req.i("CaseId"));
        if (c == null) return none("该作品不存在").put("DataA", "");
        c.put("Hit", c.optInt("Hit") + 1);
        JSONArray out = new JSONArray();
        JSONArray photos = c.getJSONArray("PhotoList");
        for (int i = 0; i < photos.length(); i++) {
            JSONObject p = photos.getJSONObject(i);
            out.put(new JSONObject().put("ID", p.optInt("ID")).put("CaseId", c.optInt("id"))
                    .put("ImgUrl", p.optString("ImgUrl")).put("ImgSmall", p.optString("ImgSmall"))
                    .put("IsCover", p.optBoolean("IsCover")));
        }
        return ok("成功").put("DataA", c.optString("Title")).put("Data", out).put("PageTotal", out.length());
    }

    private JSONObject caseComments(Req req) throws Exception {
        int caseId = req.i("JectId");
        return page(comments(db.where("comment", m -> "case".equals(m.optString("Kind")) && m.optInt("JectId") == caseId)), req);
    }

    private JSONObject commentCase(Req req) throws Exception {
        JSONObject c = db.byId("case", req.i("JectId"));
        int uid = req.i("UserID");
        String text = req.s("Comment").trim();
        if (c == null) return fail("该作品不存在");
        if (db.byId("user", uid) == null) return fail("请先登录");
        if (text.isEmpty()) return fail("请输入评论内容");
        db.insert("comment", new JSONObject().put("Kind", "case").put("JectId", c.optInt("id")).put("user_id", uid)
                .put("replyId", req.i("replyId")).put("content", text).put("AddDate", now()));
        c.put("CommentSum", c.optInt("CommentSum") + 1);
        recount(c.optInt("PersonId"));
        return ok("评论成功");
    }

    /** PraiseCase (good) and DispraiseCase: a toggle per user and case (Types 0) or say post (Types 1). */
    private JSONObject vote(Req req, boolean good) throws Exception {
        int uid = req.i("UserID");
        if (db.byId("user", uid) == null) return fail("请先登录");
        boolean say = "1".equals(req.s("Types"));
        JSONObject target = say ? say(req.s("JectGuid")) : db.byId("case", req.i("JectId"));
        if (target == null) return fail("内容不存在");
        String on = say ? "say:" + target.optString("Guids") : "case:" + target.optInt("id");
        String kind = good ? "good" : "bad";
        String count = say ? (good ? "Good" : "Bad") : (good ? "Praise" : "Dispraise");
        JSONObject old = db.first("praise", p -> p.optInt("UserId") == uid && on.equals(p.optString("Target"))
                && kind.equals(p.optString("Kind")));
        if (old != null) {
            db.remove("praise", p -> p == old);
            target.put(count, target.optInt(count) - 1);
            return ok(good ? "已取消赞" : "已取消踩");
        }
        db.insert("praise", new JSONObject().put("UserId", uid).put("Target", on).put("Kind", kind));
        target.put(count, target.optInt(count) + 1);
        return ok("success");
    }

    /** A photographer bids on an open task. */
    private JSONObject submitOrder(Req req) throws Exception {
        JSONObject t = db.byId("task", req.i("TaskId"));
        int uid = req.i("UserId");
        JSONObject u = db.byId("user", uid);
        if (t == null) return fail("任务不存在");
        if (u == null) return fail("请先登录");
        if (u.optInt("group_id") != 2) return fail("只有摄影师可以投标");
        if (t.optInt("UserId") == uid) return fail("不能投标自己发布的任务");
        if (t.optInt("Status") < 0 || t.optInt("Status") > 1) return fail("该任务不在投标中");
        if (!open(t)) return fail("该任务已过期");
        if (req.s("Money").trim().isEmpty() || req.s("CompleteTime").trim().isEmpty()) return fail("请填写报价和所需时间");
        if (bid(t.optInt("id"), uid) != null) return fail("您已投过此任务");
        JSONObject b = db.insert("bid", new JSONObject().put("TaskID", t.optInt("id")).put("UserId", uid)
                .put("Money", req.s("Money").trim()).put("CompleteTime", req.s("CompleteTime").trim())
                .put("Summary", req.s("Summary")).put("IsHideMoney", "1".equals(req.s("IsHideMoney")))
                .put("IsEndOvert", "1".equals(req.s("IsEndOvert"))).put("AddDate", now()));
        b.put("ID", b.optInt("id"));
        t.put("PartSum", String.valueOf(bids(t.optInt("id")).size()));
        return ok("提交成功");
    }

    // ---- Say posts ----

    private JSONObject sayFeed(Req req) throws Exception {
        pageSize(req);
        String key = req.s("key").trim();
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject x : db.all("say")) {
            JSONObject author = user(x.optInt("UserId"));
            if (!key.isEmpty() && !x.optString("Content").contains(key) && !contains(key, author, "user_name", "nick_name")) continue;
            rows.add(sayRow(x, req.i("userId")));
        }
        return page(rows, req);
    }

    private JSONObject sayUserList(Req req) throws Exception {
        int uid = req.i("UserId");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject x : db.where("say", x -> x.optInt("UserId") == uid)) rows.add(sayRow(x, 0));
        return page(rows, req);
    }

    private JSONObject selfMainPage(Req req) throws Exception {
        JSONObject u = db.byId("user", req.i("UserId"));
        if (u == null) return none("该用户不存在");
        int id = u.optInt("id");
        JSONObject o = new JSONObject().put("id", id).put("fanscount", fans(id).size())
                .put("group_id", u.optInt("group_id")).put("IsAttr", follows(req.i("LoginId"), id) != null ? 1 : 0);
        return ok("成功").put("Data", str(o, u, "user_name", "faceimg", "nick_name", "bgImage"));
    }

    private JSONObject sayComments(Req req) throws Exception {
        pageSize(req);
        String guid = req.s("sayGuid");
        return page(comments(db.where("comment", m -> "say".equals(m.optString("Kind")) && guid.equals(m.optString("SayGuid")))), req);
    }

    private JSONObject deleteSay(Req req) throws Exception {
        JSONObject x = say(req.s("Guids"));
        if (x == null) return fail("该动态不存在");
        if (x.optInt("UserId") != req.i("UserId")) return fail("只能删除自己的动态");
        String guid = x.optString("Guids");
        db.remove("say", r -> r == x);
        db.remove("comment", m -> guid.equals(m.optString("SayGuid")));
        db.remove("praise", p -> ("say:" + guid).equals(p.optString("Target")));
        return ok("删除成功");
    }

    /** Publishes a say post (PublishMessageActiity): userId, content and up to 9 files in "images". */
    private JSONObject addSay(Req req) throws Exception {
        int uid = req.i("userId");
        List<Upload> files = req.uploads("images");
        String text = req.s("content").trim();
        if (db.byId("user", uid) == null) return fail("请先登录");
        if (text.isEmpty() && files.isEmpty()) return fail("请输入内容");
        String guid = UUID.randomUUID().toString();
        JSONArray images = new JSONArray();
        for (int i = 0; i < files.size(); i++) {
            String url = s.store(files.get(i));
            images.put(new JSONObject().put("ImgGuid", UUID.randomUUID().toString()).put("SayGuid", guid)
                    .put("ImgUrl", url).put("ImgSmall", url).put("IsCover", i == 0 ? "1" : "0").put("Sorting", String.valueOf(i)));
        }
        db.insert("say", new JSONObject().put("Guids", guid).put("UserId", uid).put("Content", text).put("Hit", 0)
                .put("CommentSum", 0).put("ShareSum", 0).put("Good", 0).put("AddDate", now()).put("SayImage", images));
        return ok("发布成功").put("Data", guid);
    }

    // ---- Bg*: follow, collect, say comments ----

    private JSONObject addAttention(Req req) throws Exception {
        int uid = req.i("userId");
        int to = req.i("attrId");
        if (db.byId("user", uid) == null) return fail("请先登录");
        if (db.byId("user", to) == null) return fail("该用户不存在");
        if (uid == to) return fail("不能关注自己");
        JSONObject old = follows(uid, to);
        if (old != null) {
            db.remove("attention", r -> r == old);
            recount(to);
            return ok("已取消关注");
        }
        db.insert("attention", new JSONObject().put("UserId", uid).put("AttrId", to)
                .put("AttrType", req.i("attrType")).put("AddDate", now()));
        recount(to);
        return ok("关注成功");
    }

    /**
     * collectType 2 = a photographer (user id), 3 = a task. Type 1 (a say post) is sent only by
     * DiscoverDetailActivity's CollectTask, which nothing starts.
     */
    private JSONObject addCollect(Req req) throws Exception {
        int uid = req.i("userId");
        int type = req.i("collectType");
        int id = req.i("collectId");
        if (db.byId("user", uid) == null) return fail("请先登录");
        boolean found = type == 2 ? db.byId("user", id) != null : type == 3 && db.byId("task", id) != null;
        if (!found) return fail("收藏的内容不存在");
        JSONObject old = collected(uid, type, id);
        if (old != null) {
            db.remove("collect", r -> r == old);
        } else {
            db.insert("collect", new JSONObject().put("UserId", uid).put("CollectType", type)
                    .put("CollectId", id).put("AddDate", now()));
        }
        if (type == 2) recount(id);
        return ok(old != null ? "已取消收藏" : "收藏成功");
    }

    private JSONObject saveComment(Req req) throws Exception {
        int uid = req.i("userId");
        JSONObject x = say(req.s("userGuid"));
        String text = req.s("content").trim();
        if (db.byId("user", uid) == null) return fail("请先登录");
        if (x == null) return fail("该动态不存在");
        if (text.isEmpty()) return fail("请输入评论内容");
        db.insert("comment", new JSONObject().put("Kind", "say").put("SayGuid", x.optString("Guids")).put("user_id", uid)
                .put("replyId", req.i("replyId")).put("content", text).put("AddDate", now()));
        x.put("CommentSum", x.optInt("CommentSum") + 1);
        return ok("评论成功");
    }

    // ---- MyAttention, fans, MyCollection ----

    private JSONObject attentionList(Req req) throws Exception {
        int uid = req.i("UserId");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject r : db.where("attention", r -> r.optInt("UserId") == uid)) {
            JSONObject u = user(r.optInt("AttrId"));
            JSONObject o = new JSONObject().put("ID", r.optInt("id")).put("AddDate", r.optString("AddDate"))
                    .put("AttrType", r.optInt("AttrType")).put("AttrId", r.optInt("AttrId")).put("UserId", uid)
                    .put("group_id", u.optInt("group_id"));
            rows.add(str(o, u, "user_name", "nick_name", "faceimg", "summary", "address"));
        }
        return page(rows, req);
    }

    private JSONObject deleteAttention(Req req) throws Exception {
        List<JSONObject> removed = db.removeIds("attention", req.s("idList"));
        if (removed.isEmpty()) return fail("请选择要删除的关注");
        for (JSONObject r : removed) recount(r.optInt("AttrId"));
        return ok("删除成功");
    }

    private JSONObject fansList(Req req) throws Exception {
        int login = req.i("LoginId");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject r : fans(req.i("UserId"))) {
            JSONObject u = user(r.optInt("UserId"));
            JSONObject o = new JSONObject().put("UserId", r.optInt("UserId")).put("AttrId", r.optInt("AttrId"))
                    .put("AttrType", r.optInt("AttrType")).put("IsAttr", follows(login, r.optInt("UserId")) != null ? 1 : 0);
            rows.add(str(o, u, "user_name", "nick_name", "faceimg", "summary"));
        }
        return page(rows, req);
    }

    private JSONObject collectionList(Req req) throws Exception {
        int uid = req.i("UserId");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject r : db.where("collect", r -> r.optInt("UserId") == uid)) {
            int type = r.optInt("CollectType");
            JSONObject o = new JSONObject().put("ID", r.optInt("id")).put("CollectId", String.valueOf(r.optInt("CollectId")))
                    .put("CollectType", String.valueOf(type)).put("UserId", String.valueOf(uid)).put("AddDate", r.optString("AddDate"))
                    .put("EndDate", "").put("Title", "").put("tsummary", "").put("usummary", "").put("Picture", "").put("tfaceimg", "");
            JSONObject u = type == 2 ? db.byId("user", r.optInt("CollectId")) : null;
            JSONObject t = type == 3 ? db.byId("task", r.optInt("CollectId")) : null;
            if (u != null) {
                str(o, u, "user_name", "nick_name", "faceimg", "address");
                rows.add(o.put("usummary", u.optString("summary")).put("City", u.optString("address")));
            } else if (t != null) {
                JSONObject owner = user(t.optInt("UserId"));
                str(o, owner, "user_name", "nick_name", "faceimg", "address");
                rows.add(o.put("Title", t.optString("Title")).put("tsummary", t.optString("Summary"))
                        .put("EndDate", t.optString("EndDate")).put("City", t.optString("City"))
                        .put("Picture", t.optString("Picture")).put("tfaceimg", owner.optString("faceimg")));
            }
        }
        return page(rows, req);
    }

    /** MyCollection/DeleteCollection and UserCenter/CancelCollection: "idList" of collection ids. */
    private JSONObject deleteCollection(Req req) throws Exception {
        List<JSONObject> removed = db.removeIds("collect", req.s("idList"));
        if (removed.isEmpty()) return fail("请选择要删除的收藏");
        for (JSONObject r : removed) {
            if (r.optInt("CollectType") == 2) recount(r.optInt("CollectId"));
        }
        return ok("删除成功");
    }

    private JSONObject collectedTasks(Req req) throws Exception {
        int uid = req.i("UserId");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject r : db.where("collect", r -> r.optInt("UserId") == uid && r.optInt("CollectType") == 3)) {
            JSONObject t = db.byId("task", r.optInt("CollectId"));
            if (t == null) continue;
            JSONObject o = new JSONObject().put("ID", r.optInt("id")).put("TID", t.optInt("id")).put("UserId", t.optInt("UserId"))
                    .put("Title", t.optString("Title")).put("Status", t.optString("Status")).put("TenderCount", t.optString("PartSum"))
                    .put("Summary", t.optString("Summary")).put("City", t.optString("City")).put("AddDate", r.optString("AddDate"));
            rows.add(str(o, user(t.optInt("UserId")), "faceimg", "nick_name", "user_name"));
        }
        return page(rows, req);
    }

    // ---- Show orders (cases of CaseType 1) ----

    /** The photographers this customer worked with: one row per finished task (status 5..7). */
    private JSONObject partners(Req req) throws Exception {
        int uid = req.i("UserId");
        JSONArray out = new JSONArray();
        for (JSONObject t : db.where("task", t -> t.optInt("UserId") == uid && t.optInt("PersonId") > 0
                && t.optInt("Status") >= 5 && t.optInt("Status") <= 7)) {
            out.put(new JSONObject().put("TaskId", t.optInt("id")).put("UserId", t.optInt("PersonId")).put("taskuser", uid)
                    .put("user_name", user(t.optInt("PersonId")).optString("user_name")));
        }
        if (out.length() == 0) return none("您还没有合作的摄影师");
        return ok("成功").put("Data", out).put("PageTotal", out.length());
    }

    private JSONObject showOrder(Req req) throws Exception {
        int uid = req.i("UserId");
        JSONObject t = db.byId("task", req.i("TaskId"));
        List<Upload> files = req.uploads("images");
        if (db.byId("user", uid) == null) return fail("请先登录");
        if (t == null || t.optInt("UserId") != uid) return fail("任务不存在");
        if (files.isEmpty()) return fail("请选择图片");
        int person = t.optInt("PersonId") > 0 ? t.optInt("PersonId") : req.i("PersonId");
        JSONObject c = newCase(uid, 1, req);
        c.put("PersonId", person).put("TaskId", t.optInt("id"));
        photos(c, new ArrayList<>(), files, req.i("selectId"));
        if (t.optInt("Status") == 5) t.put("Status", "6");
        recount(person);
        return ok("晒单成功");
    }

    /** Shows posted by UserId or about UserId (the photographer). */
    private JSONObject showOrderList(Req req) throws Exception {
        int uid = req.i("UserId");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject c : db.where("case", c -> c.optInt("CaseType") == 1
                && (c.optInt("UserId") == uid || c.optInt("PersonId") == uid))) {
            rows.add(new JSONObject(c.toString()).put("UserName", user(c.optInt("UserId")).optString("user_name"))
                    .put("CommentSum", String.valueOf(c.optInt("CommentSum"))).put("Good", String.valueOf(c.optInt("Praise")))
                    .put("Bad", String.valueOf(c.optInt("Dispraise"))));
        }
        return page(rows, req);
    }

    // ---- Works (cases of CaseType 0) ----

    private JSONObject addCase(Req req) throws Exception {
        int uid = req.i("UserId");
        List<Upload> files = req.uploads("images");
        if (db.byId("user", uid) == null) return fail("请先登录");
        if (req.s("Title").trim().isEmpty()) return fail("请输入标题");
        if (files.isEmpty()) return fail("请选择图片");
        JSONObject c = newCase(uid, req.i("CaseType"), req);
        c.put("Worth", req.s("Money").trim());
        photos(c, new ArrayList<>(), files, req.i("selectId"));
        return ok("添加成功");
    }

    private JSONObject editCase(Req req) throws Exception {
        JSONObject c = db.byId("case", req.i("CaseId"));
        if (c == null) return fail("该作品不存在");
        if (c.optInt("UserId") != req.i("UserId")) return fail("只能修改自己的作品");
        if (req.s("Title").trim().isEmpty()) return fail("请输入标题");
        List<Integer> keep = ids(req.s("idlist"));
        List<JSONObject> kept = new ArrayList<>();
        JSONArray old = c.getJSONArray("PhotoList");
        for (int i = 0; i < old.length(); i++) {
            if (keep.contains(old.getJSONObject(i).optInt("ID"))) kept.add(old.getJSONObject(i));
        }
        List<Upload> files = req.uploads("images");
        if (kept.isEmpty() && files.isEmpty()) return fail("请选择图片");
        db.remove("image", p -> p.optInt("CaseId") == c.optInt("id") && !kept.contains(p));
        c.put("Title", req.s("Title").trim()).put("AttrSort", req.s("AttrSort"));
        photos(c, kept, files, req.i("selectId"));
        return ok("修改成功");
    }

    private JSONObject deleteCase(Req req) throws Exception {
        JSONObject c = db.byId("case", req.i("CaseId"));
        if (c == null) return fail("该作品不存在");
        int id = c.optInt("id");
        db.remove("case", x -> x == c);
        db.remove("image", p -> p.optInt("CaseId") == id);
        db.remove("comment", m -> "case".equals(m.optString("Kind")) && m.optInt("JectId") == id);
        db.remove("praise", p -> ("case:" + id).equals(p.optString("Target")));
        recount(c.optInt("PersonId"));
        return ok("删除成功");
    }

    private JSONObject userCases(Req req) throws Exception {
        return page(cases(req.i("UserId"), 0), req);
    }

    // ---- Tasks ----

    /** Publishes a task (no ID; waits in review at -2) or edits one (ID); CategoryId 1..8 either way. */
    private JSONObject submitTask(Req req) throws Exception {
        JSONObject u = db.byId("user", req.i("UserId"));
        if (u == null) return fail("请先登录");
        if (req.s("Title").trim().isEmpty()) return fail("请输入标题");
        if (money(req.s("Money")) == null) return fail("请输入正确的金额");
        boolean edit = req.i("ID") > 0;
        JSONObject t = edit ? db.byId("task", req.i("ID")) : new JSONObject();
        if (t == null) return fail("任务不存在");
        if (edit && t.optInt("UserId") != u.optInt("id")) return fail("只能修改自己的任务");
        if (edit && t.optInt("Status") > 0) return fail("任务已有摄影师参与，不能修改");
        if (!edit && u.optInt("group_id") == 2) return fail("摄影师不能发布任务");
        t.put("CategoryId", req.i("CategoryId")).put("CategoryName", req.s("CategoryName"))
                .put("UserName", req.s("UserName").isEmpty() ? u.optString("user_name") : req.s("UserName"))
                .put("Title", req.s("Title").trim()).put("Summary", req.s("Summary")).put("Money", req.s("Money").trim())
                .put("EndDate", req.s("EndDate").trim()).put("City", req.s("City"));
        if (!req.uploads("Picture").isEmpty()) {
            t.put("Picture", s.store(req.uploads("Picture").get(0)));
        } else if ("1".equals(req.s("DP")) || !edit) {
            t.put("Picture", "");
        }
        if (!edit) {
            t.put("UserId", u.optInt("id")).put("Province", "").put("County", "").put("Mobile", u.optString("mobile"))
                    .put("QQ", u.optString("qq")).put("Email", u.optString("email")).put("Hit", "0").put("PartSum", "0")
                    .put("IsEntrust", false).put("IsApprove", true).put("Status", "-2").put("EnsureType", "0")
                    .put("AddDate", now()).put("PersonId", 0).put("SubmitTime", System.currentTimeMillis());
            db.insert("task", t);
            t.put("ID", t.optInt("id")).put("TaskId", String.valueOf(t.optInt("id")))
                    .put("Number", new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", t.optInt("id")));
        }
        return ok("提交成功");
    }

    /** The public list: open tasks (0..1), filtered by category, key, city and price range. */
    private JSONObject tasks(Req req) throws Exception {
        int category = req.i("CategoryID");
        String key = req.s("key").trim();
        String region = req.s("Region").trim();
        BigDecimal min = money(req.s("MinMoney"));
        BigDecimal max = money(req.s("MaxMoney"));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject t : order(db.where("task", t -> t.optInt("Status") >= 0 && t.optInt("Status") <= 1),
                !"0".equals(req.s("IsLast")))) {
            BigDecimal m = money(t.optString("Money"));
            if (category > 0 && t.optInt("CategoryId") != category) continue;
            if (!key.isEmpty() && !contains(key, t, "Title", "Summary", "CategoryName")) continue;
            if (!inRegion(t.optString("City"), region)) continue;
            if (min != null && m.compareTo(min) < 0 || max != null && m.compareTo(max) > 0) continue;
            rows.add(task(t, req.i("UserId")));
        }
        return page(rows, req);
    }

    private JSONObject taskDetail(Req req) throws Exception {
        JSONObject t = db.byId("task", req.i("TaskID"));
        if (t == null) return none("任务不存在");
        t.put("Hit", String.valueOf(t.optInt("Hit") + 1));
        return ok("成功").put("Data", task(t, 0));
    }

    private JSONObject tenders(Req req) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject b : bids(req.i("TaskID"))) {
            JSONObject u = user(b.optInt("UserId"));
            JSONObject o = new JSONObject(b.toString()).put("vip", vip(u))
                    .put("CaseCount", String.valueOf(cases(b.optInt("UserId"), 0).size()));
            rows.add(str(o, u, "user_name", "nick_name", "faceimg", "address", "type_id", "type_name", "CompanyName"));
        }
        return page(rows, req);
    }

    /**
     * Moves a task along its statuses: 1 the publisher picks a bidder (PhotographerId), 2 the
     * photographer agrees, 3 paid, 4 work handed in, 5 accepted, 6 shown (晒单), 7 closed.
     */
    private JSONObject setOrderStatus(Req req) throws Exception {
        JSONObject t = db.byId("task", req.i("TaskId"));
        if (t == null) return fail("任务不存在");
        int to = req.i("Status");
        int from = t.optInt("Status");
        boolean allowed = to == 1 ? from == 0 || from == 1 : to >= 2 && to <= 7 && (from == to - 1 || from == to);
        if (!allowed) return fail("任务当前状态不能进行此操作");
        if (to == 1) {
            int person = req.i("PhotographerId");
            if (bid(t.optInt("id"), person) == null) return fail("该摄影师没有投标此任务");
            t.put("PersonId", person);
        }
        t.put("Status", String.valueOf(to));
        if (to == 5 && from == 4) AccountApi.payPhotographer(s, t);
        return ok("操作成功");
    }

    /** The photographer withdraws: the bid goes, and a task that had chosen them is open again. */
    private JSONObject cancelTender(Req req) throws Exception {
        JSONObject t = db.byId("task", req.i("TaskId"));
        int uid = req.i("UserId");
        if (t == null) return fail("任务不存在");
        if (bid(t.optInt("id"), uid) == null) return fail("您没有投标此任务");
        if (t.optInt("Status") > 1) return fail("任务已开始，不能放弃");
        db.remove("bid", b -> b.optInt("TaskID") == t.optInt("id") && b.optInt("UserId") == uid);
        t.put("PartSum", String.valueOf(bids(t.optInt("id")).size()));
        if (t.optInt("PersonId") == uid) t.put("PersonId", 0).put("Status", "0");
        return ok("已放弃此单");
    }

    /**
     * The publisher's tasks (UserId) or the photographer's (PersonId): Status "0" = unfinished
     * (-2..4), "1" = finished (5..7). A photographer sees tasks they bid on while open, and from
     * status 1 on only those where they were chosen.
     */
    private JSONObject myTasks(Req req) throws Exception {
        int owner = req.i("UserId");
        int person = req.i("PersonId");
        boolean finished = "1".equals(req.s("Status"));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject t : db.all("task")) {
            int st = t.optInt("Status");
            if (finished ? st < 5 || st > 7 : st < -2 || st > 4) continue;
            boolean mine = owner > 0 ? t.optInt("UserId") == owner
                    : person > 0 && (st >= 1 ? t.optInt("PersonId") == person : bid(t.optInt("id"), person) != null);
            if (!mine) continue;
            int p = owner > 0 ? t.optInt("PersonId") : person;
            rows.add(task(t, 0).put("TaskId", String.valueOf(t.optInt("id"))).put("PersonId", String.valueOf(p))
                    .put("PersonName", p > 0 ? user(p).optString("user_name") : ""));
        }
        return page(rows, req);
    }

    // ---- Row shapes ----

    /** A task as FindServiceEntity reads it, with the publisher's face and IM id and the viewer's IsColl. */
    private JSONObject task(JSONObject t, int viewer) throws Exception {
        JSONObject u = user(t.optInt("UserId"));
        return new JSONObject(t.toString()).put("IsApprove", open(t)).put("faceimg", u.optString("faceimg"))
                .put("imaccount", u.optString("imaccount"))
                .put("IsColl", collected(viewer, 3, t.optInt("id")) != null ? "1" : "0");
    }

    /** A photographer as FindCameristEntity and CameristEntity read it. */
    private JSONObject camerist(JSONObject u, int viewer) throws Exception {
        int id = u.optInt("id");
        JSONArray photos = new JSONArray();
        for (JSONObject c : cases(id, 0)) {
            photos.put(new JSONObject().put("UserId", id).put("CaseId", c.optInt("id"))
                    .put("ImgUrl", cover(c).optString("ImgUrl")).put("ImgSmall", cover(c).optString("ImgSmall"))
                    .put("IsCover", true).put("CommentSum", String.valueOf(c.optInt("CommentSum")))
                    .put("Good", String.valueOf(c.optInt("Praise"))).put("Bad", String.valueOf(c.optInt("Dispraise")))
                    .put("CaseType", "0"));
        }
        JSONObject o = new JSONObject().put("id", id).put("is_lock", u.optInt("is_lock")).put("group_id", u.optInt("group_id"))
                .put("vip", vip(u)).put("PhotoImage", photos.length() == 0 ? JSONObject.NULL : photos)
                .put("IsColl", collected(viewer, 2, id) != null ? "1" : "0")
                .put("IsAttr", follows(viewer, id) != null ? "1" : "0");
        return str(o, u, "user_name", "nick_name", "address", "faceimg", "mobile", "type_id", "type_name", "comCount",
                "attCount", "collCount", "CompanyName", "imaccount", "summary");
    }

    /** A say post as DiscoverEntity reads it, relative to the viewer. */
    private JSONObject sayRow(JSONObject x, int viewer) throws Exception {
        int author = x.optInt("UserId");
        JSONObject u = user(author);
        JSONArray images = x.optJSONArray("SayImage");
        JSONObject o = new JSONObject().put("vip", vip(u)).put("groupid", u.optInt("group_id")).put("UserId", author)
                .put("uid", author).put("Content", x.optString("Content")).put("Hit", String.valueOf(x.optInt("Hit")))
                .put("CommentSum", String.valueOf(x.optInt("CommentSum"))).put("ShareSum", String.valueOf(x.optInt("ShareSum")))
                .put("AddDate", x.optString("AddDate")).put("Guids", x.optString("Guids"))
                .put("isColl", 0)
                .put("gzCount", db.where("attention", r -> r.optInt("UserId") == author).size())
                .put("fansCount", fans(author).size()).put("Good", x.optInt("Good"))
                .put("IsAttr", follows(viewer, author) != null ? 1 : 0)
                .put("SayImage", images == null || images.length() == 0 ? "" : images).put("uContent", "").put("uAddDate", "");
        return str(o, u, "faceimg", "nick_name", "user_name");
    }

    /** Comments as the app's Comment reads them, newest first. */
    private List<JSONObject> comments(List<JSONObject> rows) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : rows) {
            JSONObject u = user(m.optInt("user_id"));
            JSONObject o = new JSONObject().put("id", m.optInt("id")).put("user_id", m.optInt("user_id")).put("vip", vip(u))
                    .put("content", m.optString("content")).put("AddDate", m.optString("AddDate"))
                    .put("reply_user_name", m.optInt("replyId") > 0 ? user(m.optInt("replyId")).optString("user_name") : "");
            out.add(str(o, u, "user_name", "nick_name", "faceimg"));
        }
        return out;
    }

    /** A new case row in the shape of the app's CollectionEntity and MyBaskShowEntity. */
    private JSONObject newCase(int uid, int type, Req req) throws Exception {
        JSONObject c = db.insert("case", new JSONObject().put("CaseType", type).put("UserId", uid).put("PersonId", uid)
                .put("TaskId", 0).put("Title", req.s("Title").trim()).put("AttrSort", req.s("AttrSort")).put("Worth", "")
                .put("IsTop", false).put("Hit", 0).put("CommentSum", 0).put("Praise", 0).put("Dispraise", 0)
                .put("AddDate", now()));
        return c.put("ID", c.optInt("id"));
    }

    /** Sets a case's photos: the kept ones, then the new files; the one at "selectId" goes first as the cover. */
    private void photos(JSONObject c, List<JSONObject> kept, List<Upload> files, int select) throws Exception {
        List<JSONObject> all = new ArrayList<>(kept);
        for (Upload f : files) {
            String url = s.store(f);
            JSONObject p = db.insert("image", new JSONObject().put("CaseId", c.optInt("id")).put("ImgUrl", url).put("ImgSmall", url));
            all.add(p.put("ID", p.optInt("id")));
        }
        if (select > 0 && select < all.size()) all.add(0, all.remove(select));
        JSONArray list = new JSONArray();
        for (JSONObject p : all) list.put(p.put("IsCover", list.length() == 0));
        c.put("PhotoList", list).put("ImgCount", list.length());
    }

    // ---- Look-ups ----

    /** The user, or an empty row when there is none. */
    private JSONObject user(int id) {
        JSONObject u = db.byId("user", id);
        return u == null ? new JSONObject() : u;
    }

    private List<JSONObject> cases(int uid, int type) {
        return db.where("case", c -> c.optInt("CaseType") == type && c.optInt("UserId") == uid);
    }

    private static JSONObject cover(JSONObject c) {
        JSONArray photos = c.optJSONArray("PhotoList");
        return photos == null || photos.length() == 0 ? new JSONObject() : photos.optJSONObject(0);
    }

    private JSONObject say(String guid) {
        return db.first("say", x -> guid.equals(x.optString("Guids")));
    }

    private List<JSONObject> bids(int taskId) {
        return db.where("bid", b -> b.optInt("TaskID") == taskId);
    }

    private JSONObject bid(int taskId, int uid) {
        return db.first("bid", b -> b.optInt("TaskID") == taskId && b.optInt("UserId") == uid);
    }

    private JSONObject follows(int uid, int to) {
        return db.first("attention", r -> r.optInt("UserId") == uid && r.optInt("AttrId") == to);
    }

    private List<JSONObject> fans(int uid) {
        return db.where("attention", r -> r.optInt("AttrId") == uid);
    }

    private JSONObject collected(int uid, int type, int id) {
        return db.first("collect", r -> r.optInt("UserId") == uid && r.optInt("CollectType") == type
                && r.optInt("CollectId") == id);
    }

    /** Keeps a user's counts in step: attCount fans, collCount times collected, comCount comments on their cases. */
    private void recount(int uid) throws Exception {
        JSONObject u = db.byId("user", uid);
        if (u == null) return;
        int comments = 0;
        for (JSONObject c : db.where("case", c -> c.optInt("PersonId") == uid)) comments += c.optInt("CommentSum");
        u.put("attCount", fans(uid).size()).put("comCount", comments)
                .put("collCount", db.where("collect", r -> r.optInt("CollectType") == 2 && r.optInt("CollectId") == uid).size());
    }

    private boolean inCategory(JSONObject u, int category) {
        if (String.valueOf(category).equals(u.optString("type_id"))) return true;
        if (category > CATEGORIES.length) return false;
        for (JSONObject c : cases(u.optInt("id"), 0)) {
            if (c.optString("AttrSort").contains(CATEGORIES[category - 1])) return true;
        }
        return false;
    }

    private static boolean inRegion(String place, String region) {
        if (region.isEmpty() || "[]".equals(region)) return true;
        return !place.isEmpty() && (place.contains(region) || region.contains(place));
    }

    private static boolean contains(String key, JSONObject row, String... keys) {
        for (String k : keys) {
            if (row.optString(k).contains(key)) return true;
        }
        return false;
    }

    /** Whether the task's EndDate (yyyy-MM-dd) is today or later. */
    private static boolean open(JSONObject t) {
        String end = t.optString("EndDate");
        return end.length() < 10 || end.substring(0, 10).compareTo(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) >= 0;
    }

    /** The tables keep the newest row first; IsLast "0" asks for the oldest first. */
    private static List<JSONObject> order(List<JSONObject> rows, boolean newest) {
        if (!newest) Collections.reverse(rows);
        return rows;
    }

    // ---- Helpers ----

    /** Copies text values of a user (or other) row, "" when absent. */
    private static JSONObject str(JSONObject to, JSONObject from, String... keys) throws Exception {
        for (String k : keys) to.put(k, from.optString(k, ""));
        return to;
    }

    private static String vip(JSONObject u) {
        return u.optString("vip", "0");
    }

    /** The two Say lists send "pageSize" where the others send "pageindex". */
    private static void pageSize(Req req) {
        if (req.s("pageindex").isEmpty()) req.form.put("pageindex", req.s("pageSize"));
    }

    /** A failure that still carries every key the app may read: Status, Msg, PageTotal and Data. */
    private static JSONObject none(String msg) throws Exception {
        return fail(msg).put("Data", new JSONArray());
    }
}
