/*
 * Stand-in for the account half of the app's backend (with StubServer): users and logins, settings,
 * bank cards, the safe code, payment orders, the balance and its finance records, and the operator's
 * pages (about, help, the newest version, the share image). Payment gateways are not reached: Trade/CheckPaid
 * settles an order paid by a third party only when that gateway's stand-in answers paid, which tests
 * alone set (PayTask.paid for Alipay, WXAPIFactory.payErrCode 0 for WeChat).
 */
package com.melnoza.bingo.server;

import com.alipay.sdk.app.PayTask;
import com.melnoza.bingo.server.StubServer.Req;
import com.melnoza.bingo.server.StubServer.Upload;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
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
import java.util.UUID;
import java.util.function.Predicate;

import static com.melnoza.bingo.server.StubServer.fail;
import static com.melnoza.bingo.server.StubServer.money;
import static com.melnoza.bingo.server.StubServer.now;
import static com.melnoza.bingo.server.StubServer.ok;
import static com.melnoza.bingo.server.StubServer.page;

public final class AccountApi {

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
            if (user == null) return fail("该手机号未注册");
            if (!user.getString("password").equalsIgnoreCase(req.s("pwd"))) return fail("密码错误");
            return login(s, user, req);
        });
        s.route("API/User/AssistLogin", req -> {
            String prefix = assistPrefix(req.s("logintype"));
            JSONObject user = prefix == null || req.s("logininfo").isEmpty() ? null : byAssist(s, prefix, req.s("logininfo"));
            if (user == null) return fail("该账号未绑定,请先注册");
            return login(s, user, req);
        });
        s.route("API/User/Register", req -> newUser(s, req));
        s.route("API/User/CheckMobileExist", req -> byMobile(s, req.s("mobile")) != null
                ? ok("该手机号已注册") : fail("该手机号未注册"));
        s.route("API/User/FindPassword", req -> {
            JSONObject user = byMobile(s, req.s("mobile"));
            if (user == null) return fail("该手机号未注册");
            if (req.s("password").isEmpty()) return fail("密码不能为空");
            user.put("password", req.s("password"));
            return ok("密码修改成功");
        });

        // SetUp
        s.route("API/SetUp/FeedBack", req -> {
            if (req.s("contents").trim().isEmpty()) return fail("反馈内容不能为空");
            s.db.insert("feedback", new JSONObject().put("email", req.s("email"))
                    .put("contents", req.s("contents")).put("AddDate", now()));
            return ok("感谢您的反馈");
        });
        s.route("API/SetUp/ModfiyPwd", req -> {
            JSONObject user = user(s, req.i("userId"));
            if (user == null) return fail("用户不存在");
            if (!user.getString("password").equalsIgnoreCase(req.s("oldPwd"))) return fail("原密码错误");
            if (req.s("newPwd").isEmpty()) return fail("新密码不能为空");
            user.put("password", req.s("newPwd"));
            return ok("修改成功");
        });
        s.route("API/SetUp/ModfiyUserBasic", req -> {
            JSONObject user = user(s, req.i("userId"));
            if (user == null) return fail("用户不存在");
            if (req.s("userName").trim().isEmpty()) return fail("昵称不能为空");
            if (req.s("nickName").trim().isEmpty()) return fail("真实姓名不能为空");
            user.put("user_name", req.s("userName")).put("nick_name", req.s("nickName")).put("sex", req.s("sex"))
                    .put("address", req.s("address")).put("qq", req.s("qq")).put("email", req.s("email"))
                    .put("summary", req.s("summary"));
            if (req.form.containsKey("typeId")) { // the photographer's form also sends its type and company
                int type = req.i("typeId");
                user.put("type_id", req.s("typeId")).put("type_name",
                        type >= 1 && type <= ContentApi.CATEGORIES.length ? ContentApi.CATEGORIES[type - 1] : "");
            }
            if (req.form.containsKey("company")) user.put("CompanyName", req.s("company"));
            return ok("修改成功");
        });
        s.route("API/SetUp/ModfiyHeadPic", req -> image(s, req, "headPic", "faceimg"));
        s.route("API/SetUp/ModfiyBgImage", req -> image(s, req, "bgImage", "bgImage"));
        s.route("API/SetUp/ModfiyToke", req -> {
            JSONObject user = user(s, req.i("userId"));
            if (user == null) return fail("用户不存在");
            String status = req.s("tokeStatus");
            if (!"0".equals(status) && !"1".equals(status)) return fail("设置不正确");
            user.put("TokeStatus", status);
            return ok("设置成功");
        });

        // UserCenter
        s.route("API/UserCenter/Share", req -> ok(s.data.getProperty("customer.phone"))
                .put("Data", s.data.getProperty("version.msg"))
                .put("DataA", s.data.getProperty("share.url"))
                .put("DataB", s.data.getProperty("version.file"))
                .put("DataC", s.data.getProperty("share.content")));
        s.route("API/UserCenter/CheckUpdate", req -> {
            if (req.i("version") >= Integer.parseInt(s.data.getProperty("version.code"))) {
                return fail("已是最新版本");
            }
            return ok("有新版本").put("Data", new JSONObject()
                    .put("Address", s.data.getProperty("version.file"))
                    .put("Summary", s.data.getProperty("version.summary")));
        });
        s.route("API/UserCenter/AddBankCard", req -> {
            JSONObject user = user(s, req.i("UserId"));
            if (user == null) return fail("用户不存在");
            String card = req.s("BankCard").replaceAll("\\s", "");
            if (req.s("UserName").trim().isEmpty() || req.s("BankName").trim().isEmpty()
                    || req.s("Address").trim().isEmpty()) {
                return fail("请填写完整的银行卡信息");
            }
            if (!card.matches("\\d{12,19}")) return fail("银行卡号不正确");
            JSONObject row = s.db.insert("bankcard", new JSONObject().put("UserId", user.getInt("id"))
                    .put("UserName", req.s("UserName").trim()).put("BankName", req.s("BankName").trim())
                    .put("Address", req.s("Address").trim()).put("BankCard", card));
            row.put("ID", row.getInt("id"));
            return ok("添加成功");
        });
        s.route("API/UserCenter/GetBankCardList", req -> page(
                s.db.where("bankcard", c -> c.optInt("UserId") == req.i("UserId")), req));
        s.route("API/UserCenter/DeleteBankCard", req -> {
            if (s.db.removeIds("bankcard", req.s("idList")).isEmpty()) return fail("银行卡不存在");
            return ok("删除成功");
        });
        s.route("API/UserCenter/SetSafeCode", req -> {
            JSONObject user = user(s, req.i("UserId"));
            if (user == null) return fail("用户不存在");
            if (req.s("safecode").isEmpty()) return fail("安全码不能为空");
            user.put("safecode", req.s("safecode"));
            return ok("设置成功");
        });
        s.route("API/UserCenter/GetAttestationCode", req -> {
            JSONObject user = user(s, req.i("UserId"));
            if (user == null) return fail("用户不存在");
            JSONObject refusal = safeCodeRefusal(user, req, "验证码匹配有误");
            if (refusal != null) return refusal;
            return ok("验证成功");
        });
        s.route("API/UserCenter/SetMoney", req -> {
            JSONObject user = user(s, req.i("UserId"));
            if (user == null) return fail("用户不存在");
            JSONObject refusal = safeCodeRefusal(user, req, "安全码验证错误");
            if (refusal != null) return refusal;
            BigDecimal money = money(req.s("money"));
            if (money == null || money.signum() <= 0) return fail("请输入正确的提现金额");
            JSONObject card = s.db.first("bankcard", c -> c.optInt("ID") == req.i("BankId")
                    && c.optInt("UserId") == user.optInt("id"));
            if (card == null) return fail("请选择银行卡");
            if (balance(user).compareTo(money) < 0) return fail("余额不足");
            setBalance(user, balance(user).subtract(money));
            String number = card.getString("BankCard");
            record(s, user, 4, BigDecimal.ZERO, money, "提现到" + card.getString("BankName") + "(尾号"
                    + number.substring(number.length() - 4) + ")", "TX" + stamp() + user.getInt("id"), card.getInt("ID"), false);
            return ok("提现成功");
        });
        s.route("API/UserCenter/ResetMobile", req -> {
            JSONObject user = user(s, req.i("UserId"));
            if (user == null) return fail("用户不存在");
            String mobile = req.s("newMobile").trim();
            if (mobile.isEmpty()) return fail("手机号不能为空");
            JSONObject other = byMobile(s, mobile);
            if (other != null && other != user) return fail("该手机号已被使用");
            user.put("mobile", mobile);
            return ok("修改成功");
        });
        s.route("API/UserCenter/AssistBind", req -> {
            JSONObject user = user(s, req.i("UserId"));
            if (user == null) return fail("用户不存在");
            String prefix = assistPrefix(req.s("types"));
            if (prefix == null) return fail("绑定类型不正确");
            String id = req.s("assistId");
            if (id.isEmpty()) return fail("授权失败");
            JSONObject other = byAssist(s, prefix, id);
            if (other != null && other != user) return fail("该账号已绑定其他用户");
            user.put(prefix + "_id", id).put(prefix + "_name", req.s("assistname"));
            return ok("绑定成功");
        });
        s.route("API/UserCenter/AssistUnbind", req -> {
            JSONObject user = user(s, req.i("UserId"));
            if (user == null) return fail("用户不存在");
            String prefix = assistPrefix(req.s("types"));
            if (prefix == null) return fail("解绑类型不正确");
            user.put(prefix + "_id", "").put(prefix + "_name", "");
            return ok("解绑成功");
        });
        s.route("API/UserCenter/GetOrderNum", req -> orderNumber(s, req));

        // Trade, Weixin
        s.route("API/Trade/CheckPaid", req -> {
            JSONObject order = order(s, req.s("OrderNum"));
            if (order == null) return fail("订单不存在");
            if (order.getBoolean("Paid")) return ok("已支付");
            int charge = order.getInt("ChargeType");
            boolean alipay = charge == 1 || charge == 3;
            if (charge == 0 || (alipay ? !PayTask.paid : WXAPIFactory.payErrCode != 0)) return fail("订单未支付");
            return settle(s, order);
        });
        s.route("API/Trade/Recharge", req -> pay(s, req, o -> o.optInt("ChargeType") == 0
                && (o.optInt("Types") == 1 || o.optInt("Types") == 2)));
        s.route("API/Trade/OrderPaid", req -> pay(s, req, o -> o.optInt("ChargeType") == 0
                && o.optInt("Types") == 0 && o.optInt("TaskId") == req.i("TaskId")).put("Data", req.s("OrderNum")));
        s.route("API/Trade/ExtractDeposit", req -> {
            JSONObject user = user(s, req.i("UserId"));
            if (user == null) return fail("用户不存在");
            if (user.getInt("deposit") == 0) return fail("您还未缴纳保证金");
            BigDecimal deposit = money(s.data.getProperty("needdeposit"));
            setBalance(user, balance(user).add(deposit));
            user.put("deposit", 0);
            record(s, user, 0, deposit, BigDecimal.ZERO, "退还保证金", "BZ" + stamp() + user.getInt("id"), 0, true);
            return ok("保证金已退还");
        });
        s.route("API/Weixin/Index", req -> {
            JSONObject order = order(s, req.s("out_trade_no"));
            if (order == null) return fail("订单不存在");
            if (order.getBoolean("Paid")) return fail("订单已支付");
            if (req.i("total_fee") <= 0) return fail("金额不正确");
            return ok("成功").put("Data",
                    new JSONObject().put("prepay_id", "wx" + order.getString("OrderNum")).toString());
        });

        // MyFinance
        s.route("API/MyFinance/GetFinanceRecord", req -> financeRecords(s, req));
    }

    // ---- users

    private static JSONObject user(StubServer s, int id) {
        return s.db.byId("user", id);
    }

    private static JSONObject byMobile(StubServer s, String mobile) {
        return s.db.first("user", u -> mobile.trim().equals(u.optString("mobile")));
    }

    /** The user bound to this Sina ("sina") or WeChat ("wechat") id. */
    private static JSONObject byAssist(StubServer s, String prefix, String id) {
        return s.db.first("user", u -> id.equals(u.optString(prefix + "_id")));
    }

    private static JSONObject login(StubServer s, JSONObject user, Req req) throws Exception {
        if (user.getInt("is_lock") != 0) return fail("该账号已被锁定");
        String channel = req.s("channel_id");
        if (!channel.isEmpty() && !"null".equals(channel)) user.put("TokeId", channel);
        user.put("viplimit", s.data.getProperty("viplimit")).put("needdeposit", s.data.getProperty("needdeposit"));
        return ok("登录成功").put("Data", user).put("DataA", user.optString("CompanyName"));
    }

    private static JSONObject newUser(StubServer s, Req req) throws Exception {
        int group = req.i("group_id");
        String mobile = req.s("mobile").trim();
        if (group != 1 && group != 2) return fail("用户类型不正确");
        if (mobile.isEmpty()) return fail("手机号不能为空");
        if (req.s("password").isEmpty()) return fail("密码不能为空");
        if (byMobile(s, mobile) != null) return fail("该手机号已注册");
        String sinaId = req.s("sinaid");
        String wechatId = req.s("wechatid");
        if (!sinaId.isEmpty() && byAssist(s, "sina", sinaId) != null
                || !wechatId.isEmpty() && byAssist(s, "wechat", wechatId) != null) {
            return fail("该账号已绑定其他用户");
        }
        String name = !req.s("sinaname").isEmpty() ? req.s("sinaname")
                : !req.s("wechatname").isEmpty() ? req.s("wechatname") : mobile;
        JSONObject user = new JSONObject()
                .put("summary", "").put("sex", "").put("safe_answer", "").put("password", req.s("password"))
                .put("telphone", "").put("amount", "0.00").put("nick_name", "").put("vip", "0")
                .put("brithday", "").put("qq", "").put("rep_ip", "").put("reg_time", now())
                .put("faceimg", "").put("type_id", "").put("user_name", name).put("address", "")
                .put("email", "").put("safe_question", "").put("type_name", "").put("mobile", mobile)
                .put("imaccount", "bingo" + UUID.randomUUID().toString().replace("-", "").substring(0, 12))
                .put("safecode", "").put("TokeId", "").put("TokeStatus", "1")
                .put("sina_id", sinaId).put("sina_name", sinaId.isEmpty() ? "" : req.s("sinaname"))
                .put("wechat_id", wechatId).put("wechat_name", wechatId.isEmpty() ? "" : req.s("wechatname"))
                .put("bgImage", "")
                .put("collCount", 0).put("is_lock", 0).put("group_id", group).put("exp", 0).put("point", 0)
                .put("attCount", 0).put("comCount", 0).put("IsShare", 0).put("deposit", 0).put("ReceiveOrderNum", 0);
        s.db.insert("user", user);
        return ok("注册成功").put("Data", user.getString("imaccount"));
    }

    private static JSONObject image(StubServer s, Req req, String field, String key) throws Exception {
        JSONObject user = user(s, req.i("userId"));
        if (user == null) return fail("用户不存在");
        List<Upload> files = req.uploads(field);
        if (files.isEmpty() || files.get(0).data.length == 0) return fail("请选择图片");
        String url = s.store(files.get(0));
        user.put(key, url);
        return ok("修改成功").put("Data", url);
    }

    private static String assistPrefix(String types) {
        return "sina".equals(types) ? "sina" : "wechat".equals(types) ? "wechat" : null;
    }

    /** The reply refusing the request's IdentifyCode for the user's safe code, or null when it matches. */
    private static JSONObject safeCodeRefusal(JSONObject user, Req req, String mismatch) throws Exception {
        String safecode = user.getString("safecode");
        if (safecode.isEmpty()) return fail("您还未设置安全码");
        if (!identifyCodeMatches(user.getInt("id") + "", safecode, req.s("money"), req.s("IdentifyCode"))) {
            return fail(mismatch);
        }
        return null;
    }

    /**
     * The app sends MD5(MD5(yyyyMMddHH + id + safecode + money).substring(16)) in lower-case hex, made
     * on its own clock and zone; any zone of the present hour or of the hour before it is taken.
     */
    private static boolean identifyCodeMatches(String id, String safecode, String money, String code) throws Exception {
        SimpleDateFormat hour = new SimpleDateFormat("yyyyMMddHH");
        hour.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar at = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        at.add(Calendar.HOUR_OF_DAY, -13);
        for (int i = 0; i <= 28; i++) {
            if (md5(md5(hour.format(at.getTime()) + id + safecode + money).substring(16)).equals(code)) return true;
            at.add(Calendar.HOUR_OF_DAY, 1);
        }
        return false;
    }

    private static String md5(String text) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            out.append(String.format("%02x", b & 0xff));
        }
        return out.toString();
    }

    // ---- money

    private static String yuan(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static BigDecimal balance(JSONObject user) {
        BigDecimal amount = money(user.optString("amount"));
        return amount == null ? BigDecimal.ZERO : amount;
    }

    private static void setBalance(JSONObject user, BigDecimal amount) throws Exception {
        user.put("amount", yuan(amount));
    }

    /** Adds a finance row (RecordEntity shape); types 0 and 3 are income, 1, 2, 4 and 5 expense. */
    private static void record(StubServer s, JSONObject user, int types, BigDecimal get, BigDecimal set, String summary,
            String number, int bankId, boolean done) throws Exception {
        JSONObject row = s.db.insert("finance", new JSONObject().put("Number", number)
                .put("UserId", user.getInt("id")).put("UserName", user.getString("user_name")).put("BankID", bankId)
                .put("Summary", summary).put("GetMoney", yuan(get)).put("SetMoney", yuan(set))
                .put("Amount", user.getString("amount")).put("Status", done ? "true" : "false")
                .put("Types", String.valueOf(types)).put("AddDate", now()));
        row.put("ID", row.getInt("id"));
    }

    private static JSONObject order(StubServer s, String number) {
        return s.db.first("payorder", o -> number.equals(o.optString("OrderNum")));
    }

    /** Settles the user's unpaid order "OrderNum" when it is of the kind this endpoint pays. */
    private static JSONObject pay(StubServer s, Req req, Predicate<JSONObject> kind) throws Exception {
        JSONObject order = order(s, req.s("OrderNum"));
        if (order == null || order.getInt("UserId") != req.i("UserId") || !kind.test(order)) return fail("订单不存在");
        if (order.getBoolean("Paid")) return fail("订单已支付");
        return settle(s, order);
    }

    /**
     * Makes a payment order. Types: 0 task, 1 VIP, 2 deposit, 3 top-up; ChargeType: 0 balance, 1 Alipay,
     * 2 WeChat, 3 balance + Alipay, 4 balance + WeChat. The price is the server's own (task money, VIP
     * price, deposit); the third-party part is the whole price, or tmoney for the mixed kinds.
     */
    private static JSONObject orderNumber(StubServer s, Req req) throws Exception {
        JSONObject user = user(s, req.i("UserId"));
        if (user == null) return fail("用户不存在");
        int types = req.i("Types");
        int charge = req.i("ChargeType");
        if (charge < 0 || charge > 4 || charge > 2 && types != 0) return fail("支付方式不正确");
        BigDecimal price;
        int taskId = 0;
        if (types == 0) {
            JSONObject task = s.db.byId("task", req.i("TaskId"));
            if (task == null) return fail("任务不存在");
            if (task.optInt("UserId") != user.getInt("id")) return fail("只能支付自己发布的任务");
            if (task.optInt("Status") >= 3) return fail("该任务已支付");
            price = money(task.optString("Money"));
            taskId = req.i("TaskId");
        } else if (types == 1) {
            if ("1".equals(user.getString("vip"))) return fail("您已是VIP");
            price = money(s.data.getProperty("viplimit"));
        } else if (types == 2) {
            if (user.getInt("deposit") != 0) return fail("您已缴纳保证金");
            price = money(s.data.getProperty("needdeposit"));
        } else if (types == 3) {
            if (charge == 0) return fail("支付方式不正确");
            price = money(req.s("tmoney"));
        } else {
            return fail("订单类型不正确");
        }
        if (price == null || price.signum() <= 0) return fail("金额不正确");
        if (types == 1 || types == 2) {
            // the amount sent (ymoney from the balance, else tmoney) has to be the VIP price or the deposit
            BigDecimal sent = money(req.s(charge == 0 ? "ymoney" : "tmoney"));
            if (sent == null || sent.compareTo(price) != 0) return fail("金额不正确");
        }
        BigDecimal third = charge == 0 ? BigDecimal.ZERO : price;
        if (charge > 2) {
            third = money(req.s("tmoney"));
            if (third == null || third.signum() <= 0 || third.compareTo(price) > 0) return fail("金额不正确");
        }
        JSONObject order = s.db.insert("payorder", new JSONObject().put("UserId", user.getInt("id"))
                .put("Types", types).put("ChargeType", charge).put("TaskId", taskId).put("Money", yuan(price))
                .put("tmoney", yuan(third)).put("Paid", false).put("AddDate", now()));
        order.put("OrderNum", "BG" + stamp() + order.getInt("id"));
        return ok("成功").put("Data", order.getString("OrderNum"));
    }

    /** Applies a paid order: the balance part is taken from the balance, then its effect and record. */
    private static JSONObject settle(StubServer s, JSONObject order) throws Exception {
        JSONObject user = user(s, order.getInt("UserId"));
        if (user == null) return fail("用户不存在");
        int types = order.getInt("Types");
        BigDecimal price = money(order.getString("Money"));
        BigDecimal fromBalance = types == 3 ? BigDecimal.ZERO : price.subtract(money(order.getString("tmoney")));
        JSONObject task = null;
        if (types == 0) {
            task = s.db.byId("task", order.getInt("TaskId"));
            if (task == null) return fail("任务不存在");
            if (task.optInt("Status") >= 3) return fail("该任务已支付");
        }
        if (order.getInt("ChargeType") == 0 && balance(user).compareTo(fromBalance) < 0) {
            return fail("余额不足");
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
        return ok("支付成功");
    }

    /** Pays the task's escrowed money to its photographer when the customer accepts the work. */
    static void payPhotographer(StubServer s, JSONObject task) throws Exception {
        JSONObject user = user(s, task.getInt("PersonId"));
        BigDecimal price = money(task.getString("Money"));
        setBalance(user, balance(user).add(price));
        record(s, user, 0, price, BigDecimal.ZERO, "任务收入:" + task.optString("Title"),
                "RW" + stamp() + task.getInt("id"), 0, true);
    }

    // ---- finance records

    private static JSONObject financeRecords(StubServer s, Req req) throws Exception {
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
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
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
        return page(rows, req).put("DataA", yuan(in)).put("DataB", yuan(out));
    }

    private static String stamp() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }
}
