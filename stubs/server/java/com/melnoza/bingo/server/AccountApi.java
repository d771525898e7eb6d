/*
 * Stand-in for the account half of the app's backend (with StubServer): users and logins, settings,
 * bank cards, the safe code, payment orders, the balance and its finance records, and the operator's
 * pages (about, help, the newest version, the share image). Payment gateways are not reached: an order
 * paid by a third party is settled when the app reports it through Trade/CheckPaid.
 */
package com.melnoza.bingo.server;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public final class AccountApi {

    private static final String TIME = "yyyy-MM-dd HH:mm:ss";

    private AccountApi() {
    }

    static void register(StubServer s) {
        s.files.put("NewsArticle/About", s.data.getProperty("page.about").getBytes(StandardCharsets.UTF_8));
        s.files.put("NewsArticle/Help", s.data.getProperty("page.help").getBytes(StandardCharsets.UTF_8));
        s.files.put("sysadmin/infodetail/Help", s.data.getProperty("page.help").getBytes(StandardCharsets.UTF_8));
        s.files.put(s.data.getProperty("version.file"), s.data.getProperty("version.bytes").getBytes(StandardCharsets.UTF_8));
        s.files.put("img/ShareImg.png", Base64.getDecoder().decode(s.data.getProperty("share.image")));

        // User
        s.route("API/User/Login", req -> {
            JSONObject user = byMobile(s, req.s("mobile"));
            if (user == null) return StubServer.fail("该手机号未注册");
            if (!user.getString("password").equalsIgnoreCase(req.s("pwd"))) return StubServer.fail("密码错误");
            return login(s, user, req);
        });
        s.route("API/User/AssistLogin", req -> {
            String key = "sina".equals(req.s("logintype")) ? "sina_id" : "wechat".equals(req.s("logintype")) ? "wechat_id" : null;
            String id = req.s("logininfo");
            JSONObject user = key == null || id.isEmpty() ? null : s.db.first("user", u -> id.equals(u.optString(key)));
            if (user == null) return StubServer.fail("该账号未绑定,请先注册");
            return login(s, user, req);
        });
        s.route("API/User/Register", req -> newUser(s, req));
        s.route("API/User/CheckMobileExist", req -> byMobile(s, req.s("mobile")) != null
                ? StubServer.ok("该手机号已注册") : StubServer.fail("该手机号未注册"));
        s.route("API/User/FindPassword", req -> {
            JSONObject user = byMobile(s, req.s("mobile"));
            if (user == null) return StubServer.fail("该手机号未注册");
            if (req.s("password").isEmpty()) return StubServer.fail("密码不能为空");
            user.put("password", req.s("password"));
            return StubServer.ok("密码修改成功");
        });

        // SetUp
        s.route("API/SetUp/FeedBack", req -> {
            if (req.s("contents").trim().isEmpty()) return StubServer.fail("反馈内容不能为空");
            s.db.insert("feedback", new JSONObject().put("email", req.s("email"))
                    .put("contents", req.s("contents")).put("AddDate", now()));
            return StubServer.ok("感谢您的反馈");
        });
        s.route("API/SetUp/ModfiyPwd", req -> {
            JSONObject user = user(s, req.i("userId"));
            if (user == null) return StubServer.fail("用户不存在");
            if (!user.getString("password").equalsIgnoreCase(req.s("oldPwd"))) return StubServer.fail("原密码错误");
            if (req.s("newPwd").isEmpty()) return StubServer.fail("新密码不能为空");
            user.put("password", req.s("newPwd"));
            return StubServer.ok("修改成功");
        });
        s.route("API/SetUp/ModfiyUserBasic", req -> {
            JSONObject user = user(s, req.i("userId"));
            if (user == null) return StubServer.fail("用户不存在");
            if (req.s("userName").trim().isEmpty()) return StubServer.fail("昵称不能为空");
            if (req.s("nickName").trim().isEmpty()) return StubServer.fail("真实姓名不能为空");
            user.put("user_name", req.s("userName")).put("nick_name", req.s("nickName")).put("sex", req.s("sex"))
                    .put("address", req.s("address")).put("qq", req.s("qq")).put("email", req.s("email"))
                    .put("summary", req.s("summary"));
            if (req.form.containsKey("typeId")) { // the photographer's form also sends its type and company
                int type = req.i("typeId");
                user.put("type_id", req.s("typeId")).put("type_name",
                        type >= 1 && type <= ContentApi.CATEGORIES.length ? ContentApi.CATEGORIES[type - 1] : "");
            }
            if (req.form.containsKey("company")) user.put("CompanyName", req.s("company"));
            return StubServer.ok("修改成功");
        });
        s.route("API/SetUp/ModfiyHeadPic", req -> image(s, req, "headPic", "faceimg"));
        s.route("API/SetUp/ModfiyBgImage", req -> image(s, req, "bgImage", "bgImage"));
        s.route("API/SetUp/ModfiyToke", req -> {
            JSONObject user = user(s, req.i("userId"));
            if (user == null) return StubServer.fail("用户不存在");
            String status = req.s("tokeStatus");
            if (!"0".equals(status) && !"1".equals(status)) return StubServer.fail("设置不正确");
            user.put("TokeStatus", status);
            return StubServer.ok("设置成功");
        });

        // UserCenter
        s.route("API/UserCenter/Share", req -> StubServer.ok(s.data.getProperty("customer.phone"))
                .put("Data", s.data.getProperty("version.msg"))
                .put("DataA", s.data.getProperty("share.url"))
                .put("DataB", s.data.getProperty("version.file"))
                .put("DataC", s.data.getProperty("share.content")));
        s.route("API/UserCenter/CheckUpdate", req -> {
            if (req.i("version") >= Integer.parseInt(s.data.getProperty("version.code"))) {
                return StubServer.fail("已是最新版本");
            }
            return StubServer.ok("有新版本").put("Data", new JSONObject()
                    .put("Address", s.data.getProperty("version.file"))
                    .put("Summary", s.data.getProperty("version.summary")));
        });
        s.route("API/UserCenter/AddBankCard", req -> {
            JSONObject user = user(s, req.i("UserId"));
            if (user == null) return StubServer.fail("用户不存在");
            String card = req.s("BankCard").replaceAll("\\s", "");
            if (req.s("UserName").trim().isEmpty() || req.s("BankName").trim().isEmpty()
                    || req.s("Address").trim().isEmpty()) {
                return StubServer.fail("请填写完整的银行卡信息");
            }
            if (!card.matches("\\d{12,19}")) return StubServer.fail("银行卡号不正确");
            JSONObject row = s.db.insert("bankcard", new JSONObject().put("UserId", user.getInt("id"))
                    .put("UserName", req.s("UserName").trim()).put("BankName", req.s("BankName").trim())
                    .put("Address", req.s("Address").trim()).put("BankCard", card));
            row.put("ID", row.getInt("id"));
            return StubServer.ok("添加成功");
        });
        s.route("API/UserCenter/GetBankCardList", req -> StubServer.page(
                s.db.where("bankcard", c -> c.optInt("UserId") == req.i("UserId")), req));
        s.route("API/UserCenter/DeleteBankCard", req -> {
            int before = s.db.all("bankcard").size();
            for (String id : req.s("idList").split(",")) {
                s.db.remove("bankcard", c -> String.valueOf(c.optInt("ID")).equals(id.trim()));
            }
            if (s.db.all("bankcard").size() == before) return StubServer.fail("银行卡不存在");
            return StubServer.ok("删除成功");
        });
        s.route("API/UserCenter/SetSafeCode", req -> {
            JSONObject user = user(s, req.i("UserId"));
            if (user == null) return StubServer.fail("用户不存在");
            if (req.s("safecode").isEmpty()) return StubServer.fail("安全码不能为空");
            user.put("safecode", req.s("safecode"));
            return StubServer.ok("设置成功");
        });
        s.route("API/UserCenter/GetAttestationCode", req -> {
            JSONObject user = user(s, req.i("UserId"));
            if (user == null) return StubServer.fail("用户不存在");
            String safecode = user.getString("safecode");
            if (safecode.isEmpty()) return StubServer.fail("您还未设置安全码");
            if (!identifyCodeMatches(user.getInt("id") + "", safecode, req.s("money"), req.s("IdentifyCode"))) {
                return StubServer.fail("验证码匹配有误");
            }
            return StubServer.ok("验证成功");
        });
        s.route("API/UserCenter/SetMoney", req -> {
            JSONObject user = user(s, req.i("UserId"));
            if (user == null) return StubServer.fail("用户不存在");
            BigDecimal money = money(req.s("money"));
            if (money == null || money.signum() <= 0) return StubServer.fail("请输入正确的提现金额");
            JSONObject card = s.db.first("bankcard", c -> c.optInt("ID") == req.i("BankId")
                    && c.optInt("UserId") == user.optInt("id"));
            if (card == null) return StubServer.fail("请选择银行卡");
            if (balance(user).compareTo(money) < 0) return StubServer.fail("余额不足");
            setBalance(user, balance(user).subtract(money));
            String number = card.getString("BankCard");
            record(s, user, 4, BigDecimal.ZERO, money, "提现到" + card.getString("BankName") + "(尾号"
                    + number.substring(number.length() - 4) + ")", "TX" + stamp() + user.getInt("id"), card.getInt("ID"), false);
            return StubServer.ok("提现成功");
        });
        s.route("API/UserCenter/ResetMobile", req -> {
            JSONObject user = user(s, req.i("UserId"));
            if (user == null) return StubServer.fail("用户不存在");
            String mobile = req.s("newMobile").trim();
            if (mobile.isEmpty()) return StubServer.fail("手机号不能为空");
            JSONObject other = byMobile(s, mobile);
            if (other != null && other != user) return StubServer.fail("该手机号已被使用");
            user.put("mobile", mobile);
            return StubServer.ok("修改成功");
        });
        s.route("API/UserCenter/AssistBind", req -> {
            JSONObject user = user(s, req.i("UserId"));
            if (user == null) return StubServer.fail("用户不存在");
            String prefix = assistPrefix(req.s("types"));
            if (prefix == null) return StubServer.fail("绑定类型不正确");
            String id = req.s("assistId");
            if (id.isEmpty()) return StubServer.fail("授权失败");
            JSONObject other = s.db.first("user", u -> id.equals(u.optString(prefix + "_id")));
            if (other != null && other != user) return StubServer.fail("该账号已绑定其他用户");
            user.put(prefix + "_id", id).put(prefix + "_name", req.s("assistname"));
            return StubServer.ok("绑定成功");
        });
        s.route("API/UserCenter/AssistUnbind", req -> {
            JSONObject user = user(s, req.i("UserId"));
            if (user == null) return StubServer.fail("用户不存在");
            String prefix = assistPrefix(req.s("types"));
            if (prefix == null) return StubServer.fail("解绑类型不正确");
            user.put(prefix + "_id", "").put(prefix + "_name", "");
            return StubServer.ok("解绑成功");
        });
        s.route("API/UserCenter/GetOrderNum", req -> orderNumber(s, req));
        s.route("API/UserCenter/GetMoney", req -> {
            // credits a paid top-up order of the user (IWantRechargeActivity.payment, which no screen runs)
            JSONObject order = order(s, req.s("OrderNum"));
            if (order == null || order.getInt("UserId") != req.i("UserId") || order.getInt("Types") != 3) {
                return StubServer.fail("订单不存在");
            }
            if (order.getBoolean("Paid")) return StubServer.fail("订单已支付");
            BigDecimal money = money(req.s("money"));
            if (money == null || money.compareTo(money(order.getString("Money"))) != 0) return StubServer.fail("金额不正确");
            return settle(s, order);
        });

        // Trade, Weixin
        s.route("API/Trade/CheckPaid", req -> {
            JSONObject order = order(s, req.s("OrderNum"));
            if (order == null) return StubServer.fail("订单不存在");
            if (order.getBoolean("Paid")) return StubServer.ok("已支付");
            if (order.getInt("ChargeType") == 0) return StubServer.fail("订单未支付");
            return settle(s, order);
        });
        s.route("API/Trade/Recharge", req -> {
            JSONObject order = order(s, req.s("OrderNum"));
            if (order == null || order.getInt("UserId") != req.i("UserId") || order.getInt("ChargeType") != 0
                    || (order.getInt("Types") != 1 && order.getInt("Types") != 2)) {
                return StubServer.fail("订单不存在");
            }
            if (order.getBoolean("Paid")) return StubServer.fail("订单已支付");
            return settle(s, order);
        });
        s.route("API/Trade/OrderPaid", req -> {
            JSONObject order = order(s, req.s("OrderNum"));
            if (order == null || order.getInt("UserId") != req.i("UserId") || order.getInt("ChargeType") != 0
                    || order.getInt("Types") != 0 || order.getInt("TaskId") != req.i("TaskId")) {
                return StubServer.fail("订单不存在");
            }
            if (order.getBoolean("Paid")) return StubServer.fail("订单已支付");
            return settle(s, order).put("Data", order.getString("OrderNum"));
        });
        s.route("API/Trade/ExtractDeposit", req -> {
            JSONObject user = user(s, req.i("UserId"));
            if (user == null) return StubServer.fail("用户不存在");
            if (user.getInt("deposit") == 0) return StubServer.fail("您还未缴纳保证金");
            BigDecimal deposit = money(s.data.getProperty("needdeposit"));
            setBalance(user, balance(user).add(deposit));
            user.put("deposit", 0);
            record(s, user, 0, deposit, BigDecimal.ZERO, "退还保证金", "BZ" + stamp() + user.getInt("id"), 0, true);
            return StubServer.ok("保证金已退还");
        });
        s.route("API/Weixin/Index", req -> {
            JSONObject order = order(s, req.s("out_trade_no"));
            if (order == null) return StubServer.fail("订单不存在");
            if (order.getBoolean("Paid")) return StubServer.fail("订单已支付");
            if (req.i("total_fee") <= 0) return StubServer.fail("金额不正确");
            return StubServer.ok("成功").put("Data",
                    new JSONObject().put("prepay_id", "wx" + order.getString("OrderNum")).toString());
        });

        // MyFinance
        s.route("API/MyFinance/GetFinanceRecord", req -> financeRecords(s, req));
    }

    // ---- users

    static JSONObject user(StubServer s, int id) {
        return id <= 0 ? null : s.db.byId("user", id);
    }

    static JSONObject byMobile(StubServer s, String mobile) {
        String m = mobile.trim();
        return m.isEmpty() ? null : s.db.first("user", u -> m.equals(u.optString("mobile")));
    }

    private static JSONObject login(StubServer s, JSONObject user, StubServer.Req req) throws Exception {
        if (user.getInt("is_lock") != 0) return StubServer.fail("该账号已被锁定");
        String channel = req.s("channel_id");
        if (!channel.isEmpty() && !"null".equals(channel)) user.put("TokeId", channel);
        user.put("viplimit", s.data.getProperty("viplimit")).put("needdeposit", s.data.getProperty("needdeposit"));
        return StubServer.ok("登录成功").put("Data", user).put("DataA", user.optString("CompanyName"));
    }

    private static JSONObject newUser(StubServer s, StubServer.Req req) throws Exception {
        int group = req.i("group_id");
        String mobile = req.s("mobile").trim();
        if (group != 1 && group != 2) return StubServer.fail("用户类型不正确");
        if (mobile.isEmpty()) return StubServer.fail("手机号不能为空");
        if (req.s("password").isEmpty()) return StubServer.fail("密码不能为空");
        if (byMobile(s, mobile) != null) return StubServer.fail("该手机号已注册");
        String sinaId = req.s("sinaid");
        String wechatId = req.s("wechatid");
        if (!sinaId.isEmpty() && s.db.first("user", u -> sinaId.equals(u.optString("sina_id"))) != null
                || !wechatId.isEmpty() && s.db.first("user", u -> wechatId.equals(u.optString("wechat_id"))) != null) {
            return StubServer.fail("该账号已绑定其他用户");
        }
        String name = !req.s("sinaname").isEmpty() ? req.s("sinaname")
                : !req.s("wechatname").isEmpty() ? req.s("wechatname") : mobile;
        JSONObject user = new JSONObject()
                .put("summary", "").put("sex", "").put("safe_answer", "").put("password", req.s("password"))
                .put("telphone", "").put("amount", "0.00").put("nick_name", "").put("vip", "0")
                .put("brithday", "").put("qq", "").put("rep_ip", "").put("reg_time", now())
                .put("faceimg", "").put("type_id", "").put("user_name", name).put("address", "")
                .put("email", "").put("safe_question", "").put("type_name", "").put("mobile", mobile)
                .put("imaccount", "").put("safecode", "").put("TokeId", "").put("TokeStatus", "1")
                .put("sina_id", sinaId).put("sina_name", sinaId.isEmpty() ? "" : req.s("sinaname"))
                .put("wechat_id", wechatId).put("wechat_name", wechatId.isEmpty() ? "" : req.s("wechatname"))
                .put("viplimit", s.data.getProperty("viplimit")).put("needdeposit", s.data.getProperty("needdeposit"))
                .put("bgImage", "")
                .put("collCount", 0).put("is_lock", 0).put("group_id", group).put("exp", 0).put("point", 0)
                .put("attCount", 0).put("comCount", 0).put("IsShare", 0).put("deposit", 0).put("ReceiveOrderNum", 0);
        s.db.insert("user", user);
        user.put("imaccount", "bingo" + java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 12));
        return StubServer.ok("注册成功").put("Data", user.getString("imaccount"));
    }

    private static JSONObject image(StubServer s, StubServer.Req req, String field, String key) throws Exception {
        JSONObject user = user(s, req.i("userId"));
        if (user == null) return StubServer.fail("用户不存在");
        List<StubServer.Upload> files = req.files.get(field);
        if (files == null || files.isEmpty() || files.get(0).data.length == 0) return StubServer.fail("请选择图片");
        String url = s.store(files.get(0));
        user.put(key, url);
        return StubServer.ok("修改成功").put("Data", url);
    }

    private static String assistPrefix(String types) {
        return "sina".equals(types) ? "sina" : "wechat".equals(types) ? "wechat" : null;
    }

    /**
     * The app sends MD5(MD5(yyyyMMddHH + id + safecode + money).substring(16)) made on its own clock and
     * zone; any zone of the present hour or of the hour before it is taken, in either hex case.
     */
    private static boolean identifyCodeMatches(String id, String safecode, String money, String code) throws Exception {
        SimpleDateFormat hour = new SimpleDateFormat("yyyyMMddHH");
        hour.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar at = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        at.add(Calendar.HOUR_OF_DAY, -13);
        for (int i = 0; i <= 28; i++) {
            String text = hour.format(at.getTime()) + id + safecode + money;
            for (boolean upper : new boolean[] {false, true}) {
                if (md5(md5(text, upper).substring(16), upper).equalsIgnoreCase(code)) return true;
            }
            at.add(Calendar.HOUR_OF_DAY, 1);
        }
        return false;
    }

    private static String md5(String text, boolean upper) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            out.append(String.format(upper ? "%02X" : "%02x", b & 0xff));
        }
        return out.toString();
    }

    // ---- money

    static BigDecimal money(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String yuan(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static BigDecimal balance(JSONObject user) {
        BigDecimal amount = money(user.optString("amount"));
        return amount == null ? BigDecimal.ZERO : amount;
    }

    static void setBalance(JSONObject user, BigDecimal amount) throws Exception {
        user.put("amount", yuan(amount));
    }

    /** Adds a finance row (RecordEntity shape); types 0 and 3 are income, 1, 2, 4 and 5 expense. */
    static JSONObject record(StubServer s, JSONObject user, int types, BigDecimal get, BigDecimal set, String summary,
            String number, int bankId, boolean done) throws Exception {
        JSONObject row = s.db.insert("finance", new JSONObject().put("Number", number)
                .put("UserId", user.getInt("id")).put("UserName", user.getString("user_name")).put("BankID", bankId)
                .put("Summary", summary).put("GetMoney", yuan(get)).put("SetMoney", yuan(set))
                .put("Amount", user.getString("amount")).put("Status", done ? "true" : "false")
                .put("Types", String.valueOf(types)).put("AddDate", now()));
        row.put("ID", row.getInt("id"));
        return row;
    }

    static JSONObject task(StubServer s, int id) {
        return id <= 0 ? null : s.db.first("task", t -> t.optInt("ID", t.optInt("id")) == id);
    }

    private static JSONObject order(StubServer s, String number) {
        return number.isEmpty() ? null : s.db.first("payorder", o -> number.equals(o.optString("OrderNum")));
    }

    /**
     * Makes a payment order. Types: 0 task, 1 VIP, 2 deposit, 3 top-up; ChargeType: 0 balance, 1 Alipay,
     * 2 WeChat, 3 balance + Alipay, 4 balance + WeChat. The price is the server's own (task money, VIP
     * price, deposit); the third-party part is the whole price, or tmoney for the mixed kinds.
     */
    private static JSONObject orderNumber(StubServer s, StubServer.Req req) throws Exception {
        JSONObject user = user(s, req.i("UserId"));
        if (user == null) return StubServer.fail("用户不存在");
        int types = req.i("Types");
        int charge = req.i("ChargeType");
        if (charge < 0 || charge > 4 || charge > 2 && types != 0) return StubServer.fail("支付方式不正确");
        BigDecimal price;
        int taskId = 0;
        if (types == 0) {
            JSONObject task = task(s, req.i("TaskId"));
            if (task == null) return StubServer.fail("任务不存在");
            if (task.optInt("UserId") != user.getInt("id")) return StubServer.fail("只能支付自己发布的任务");
            if (task.optInt("Status") >= 3) return StubServer.fail("该任务已支付");
            price = money(task.optString("Money"));
            taskId = req.i("TaskId");
        } else if (types == 1) {
            if ("1".equals(user.getString("vip"))) return StubServer.fail("您已是VIP");
            price = money(s.data.getProperty("viplimit"));
        } else if (types == 2) {
            if (user.getInt("deposit") != 0) return StubServer.fail("您已缴纳保证金");
            price = money(s.data.getProperty("needdeposit"));
        } else if (types == 3) {
            if (charge == 0) return StubServer.fail("支付方式不正确");
            price = money(req.s("tmoney"));
        } else {
            return StubServer.fail("订单类型不正确");
        }
        if (price == null || price.signum() <= 0) return StubServer.fail("金额不正确");
        if (types == 1 || types == 2) {
            // the amount sent (ymoney from the balance, else tmoney) has to be the VIP price or the deposit
            BigDecimal sent = money(req.s(charge == 0 ? "ymoney" : "tmoney"));
            if (sent == null || sent.compareTo(price) != 0) return StubServer.fail("金额不正确");
        }
        BigDecimal third = charge == 0 ? BigDecimal.ZERO : price;
        if (charge > 2) {
            third = money(req.s("tmoney"));
            if (third == null || third.signum() <= 0 || third.compareTo(price) > 0) return StubServer.fail("金额不正确");
        }
        JSONObject order = s.db.insert("payorder", new JSONObject().put("UserId", user.getInt("id"))
                .put("Types", types).put("ChargeType", charge).put("TaskId", taskId).put("Money", yuan(price))
                .put("tmoney", yuan(third)).put("Paid", false).put("AddDate", now()));
        order.put("OrderNum", "BG" + stamp() + order.getInt("id"));
        return StubServer.ok("成功").put("Data", order.getString("OrderNum"));
    }

    /** Applies a paid order: the balance part is taken from the balance, then its effect and record. */
    private static JSONObject settle(StubServer s, JSONObject order) throws Exception {
        JSONObject user = user(s, order.getInt("UserId"));
        if (user == null) return StubServer.fail("用户不存在");
        int types = order.getInt("Types");
        BigDecimal price = money(order.getString("Money"));
        BigDecimal fromBalance = types == 3 ? BigDecimal.ZERO : price.subtract(money(order.getString("tmoney")));
        JSONObject task = null;
        if (types == 0) {
            task = task(s, order.getInt("TaskId"));
            if (task == null) return StubServer.fail("任务不存在");
            if (task.optInt("Status") >= 3) return StubServer.fail("该任务已支付");
        }
        if (order.getInt("ChargeType") == 0 && balance(user).compareTo(fromBalance) < 0) {
            return StubServer.fail("余额不足");
        }
        setBalance(user, balance(user).subtract(fromBalance));
        String via = new String[] {"余额", "支付宝", "微信", "余额+支付宝", "余额+微信"}[order.getInt("ChargeType")];
        String number = order.getString("OrderNum");
        if (types == 3) {
            setBalance(user, balance(user).add(price));
            record(s, user, 3, price, BigDecimal.ZERO, "充值(" + via + ")", number, 0, true);
        } else if (types == 1) {
            user.put("vip", "1");
            record(s, user, 1, BigDecimal.ZERO, price, "升级VIP(" + via + ")", number, 0, true);
        } else if (types == 2) {
            user.put("deposit", 1);
            record(s, user, 2, BigDecimal.ZERO, price, "缴纳保证金(" + via + ")", number, 0, true);
        } else {
            task.put("Status", "3").put("IsEntrust", true);
            record(s, user, 5, BigDecimal.ZERO, price, "托管任务金额:" + task.optString("Title") + "(" + via + ")",
                    number, 0, true);
        }
        order.put("Paid", true);
        return StubServer.ok("支付成功");
    }

    // ---- finance records

    private static JSONObject financeRecords(StubServer s, StubServer.Req req) throws Exception {
        int types = req.i("types");
        Calendar since = Calendar.getInstance();
        switch (req.i("timerange")) {
            case 0: since.add(Calendar.DAY_OF_MONTH, -7); break;
            case 1: since.add(Calendar.MONTH, -1); break;
            case 2: since.add(Calendar.MONTH, -3); break;
            case 3: since.add(Calendar.MONTH, -6); break;
            default: since = null; break;
        }
        Date from = since == null ? null : since.getTime();
        SimpleDateFormat format = new SimpleDateFormat(TIME);
        List<JSONObject> rows = s.db.where("finance", r -> {
            if (r.optInt("UserId") != req.i("UserId")) return false;
            int t = Integer.parseInt(r.optString("Types"));
            boolean income = t == 0 || t == 3;
            if (types == 1 && !income || types == 2 && income || types >= 3 && t != types) return false;
            try {
                return from == null || !format.parse(r.optString("AddDate")).before(from);
            } catch (java.text.ParseException e) {
                return false;
            }
        });
        BigDecimal in = BigDecimal.ZERO;
        BigDecimal out = BigDecimal.ZERO;
        for (JSONObject row : rows) {
            in = in.add(money(row.getString("GetMoney")));
            out = out.add(money(row.getString("SetMoney")));
        }
        return StubServer.page(rows, req).put("DataA", yuan(in)).put("DataB", yuan(out));
    }

    private static String now() {
        return new SimpleDateFormat(TIME).format(new Date());
    }

    private static String stamp() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }
}
