/*
 * Exercises the money screens against the stub server: setting and checking the safety code,
 * listing, adding and deleting bank cards, recharge, withdrawal, deposit and VIP payment, and the
 * finance records with their filters and paging. Balances, codes and cards are set up through
 * backend calls that rebuild the digests the app sends, and the local Common.currUser is then
 * brought in line with the server row. Payment outcomes come from the static flags PayTask.paid
 * and WXAPIFactory.payErrCode. resetMoneyState puts those flags back after each test and destroys
 * the screens that listen for SMS codes.
 */
package com.melnoza.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.melnoza.bingo.activity.AddBankCardActivity;
import com.melnoza.bingo.activity.BZJActivity;
import com.melnoza.bingo.activity.BZJOKActivity;
import com.melnoza.bingo.activity.BankcardAuthenticationActivity;
import com.melnoza.bingo.activity.IWantRechargeActivity;
import com.melnoza.bingo.activity.IWantWithdrawalsActivity;
import com.melnoza.bingo.activity.IncomeExpenditureDetailedActivity;
import com.melnoza.bingo.activity.MainActivity;
import com.melnoza.bingo.activity.RechargeRecordActivity;
import com.melnoza.bingo.activity.SafetyCodeActivity;
import com.melnoza.bingo.activity.SetupSafetyCodeActivity;
import com.melnoza.bingo.activity.VIPActivity;
import com.melnoza.bingo.activity.VIPOKActivity;
import com.melnoza.bingo.activity.WithdrawalsRecordActivity;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.BankCardEntity;
import com.melnoza.bingo.refresh.PullToRefreshListView;
import com.melnoza.bingo.util.MD5;
import com.melnoza.bingo.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Jobs 57-70: safety code, bank cards, recharge, withdrawal, deposit, VIP and the finance records. */
public class MoneyJobsTest extends AppTest {

    /**
     * The code typed in SMS fields; a bingo.sms.code system property replaces the default.
     */
    private static final String SMS = System.getProperty("bingo.sms.code", "123456");
    /**
     * The card number as the card field shows it after typing: 6222021234567890123 becomes a
     * leading space and groups of four, the last group three digits long.
     */
    private static final String CARD = " 6222 0212 3456 7890 123";

    /** Screens that listen to the SMS stand-in; destroyed after each test so they stop listening. */
    private final List<ActivityController<?>> smsScreens = new ArrayList<ActivityController<?>>();

    /**
     * Destroying the SMS screens stops them listening; the pay flags go back so a PayTask payment
     * reports unpaid and a WeChat payment answers error code -1, which the screens show as failed.
     */
    @After
    public void resetMoneyState() {
        for (ActivityController<?> screen : smsScreens) screen.destroy();
        PayTask.paid = false;
        WXAPIFactory.payErrCode = -1;
    }

    // 66
    @Test
    public void safetyCodeIsSetAfterTheSmsCheckAndOpensWithdrawal() throws Exception {
        logIn("13900000001", "secret1", 2);
        SetupSafetyCodeActivity a = startSms(SetupSafetyCodeActivity.class);
        // The mobile is shown with its middle four digits masked.
        assertEquals("139****0001", text(a, R.id.et_setup_safety_code_mobile));
        click(a, R.id.but_setup_safety_code_code);
        type(a, R.id.et_setup_safety_code_code, SMS);
        type(a, R.id.et_setup_safety_code, "246810");
        type(a, R.id.et_setup_safety_code_again, "246810");
        click(a, R.id.but_setup_safe_submit);
        untilToast("安全码设置成功");
        // The server and the local user both hold hash of the code, the two-round digest that hash
        // builds below.
        assertEquals(hash("246810"), account().getString("safecode"));
        assertEquals(hash("246810"), Common.currUser.getSafecode());
        // Once the code is set, the screen opens withdrawal.
        assertEquals(IWantWithdrawalsActivity.class.getName(), untilStarted(a).getComponent().getClassName());
    }

    // 67
    @Test
    public void theRightSafetyCodeOpensTheScreenItGuards() throws Exception {
        logIn("13900000002", "secret1", 2);
        safeCode("246810");
        // With index 1 a correct code goes on to the deposit screen; index 2 is used in the next
        // test.
        SafetyCodeActivity a = start(SafetyCodeActivity.class, screen(SafetyCodeActivity.class).putExtra("index", 1));
        type(a, R.id.et_safety_code, "246810");
        clickText(root(a), "提交");
        assertEquals(BZJActivity.class.getName(), untilStarted(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void safetyCodeInputIsCheckedAndAWrongCodeIsRefused() throws Exception {
        logIn("13900000003", "secret1", 2);
        SetupSafetyCodeActivity setup = startSms(SetupSafetyCodeActivity.class);
        type(setup, R.id.et_setup_safety_code_code, SMS);
        type(setup, R.id.et_setup_safety_code, "246810");
        // Mismatched entries are stopped with a toast, and the server's safecode stays empty.
        type(setup, R.id.et_setup_safety_code_again, "246811");
        click(setup, R.id.but_setup_safe_submit);
        assertEquals("两次输入的安全码不一致", toast());
        assertEquals("", account().getString("safecode"));

        safeCode("246810");
        // The empty-field toast is read at once, while the wrong-code toast is waited for; neither
        // opens a screen.
        SafetyCodeActivity gate = start(SafetyCodeActivity.class, screen(SafetyCodeActivity.class).putExtra("index", 2));
        clickText(root(gate), "提交");
        assertEquals("安全码不能为空", toast());
        type(gate, R.id.et_safety_code, "135790");
        clickText(root(gate), "提交");
        untilToast("安全码错误");
        assertNull(shadowOf(gate).getNextStartedActivity());
        // The set-code link refuses once the user has a code.
        click(gate, R.id.tv_setup_safety_code);
        assertEquals("您已有安全码", toast());
        assertNull(shadowOf(gate).getNextStartedActivity());
    }

    // 68
    @Test
    public void bankCardsAreListedMaskedAndTheTappedOneIsReturned() throws Exception {
        logIn("13900000004", "secret1", 2);
        addCard(CARD);
        addCard(" 6228 4800 1234 5678");
        BankcardAuthenticationActivity a = start(BankcardAuthenticationActivity.class,
                screen(BankcardAuthenticationActivity.class).putExtra("select", 1));
        ListView rows = rows(a, R.id.pull_list_view);
        until(() -> rows.getChildCount() == 2);
        // Each number shows its first six and last four digits with the rest masked, so
        // 6222021234567890123 reads 622202**** **** ****0123.
        assertTrue(texts(rows).contains("622202**** **** ****0123"));
        assertTrue(texts(rows).contains("622848**** **** ****5678"));
        // Row 1 holds the card added first, so the later card is listed first; with select 1 a tap
        // returns result code 500 with the card, whose number comes back without the spaces it was
        // added with, and closes the picker.
        rows.getChildAt(1).performClick();
        assertEquals(500, shadowOf(a).getResultCode());
        BankCardEntity card = (BankCardEntity) shadowOf(a).getResultIntent().getSerializableExtra("bankCard");
        assertEquals("6222021234567890123", card.getBankCard());
        assertTrue(a.isFinishing());
    }

    // 69
    @Test
    public void aBankCardIsAddedWithItsNumberGroupedAsTypedAndListed() throws Exception {
        logIn("13900000005", "secret1", 2);
        // Built through a controller so the list can be paused while the add screen is open and
        // resumed afterwards, as returning to it would.
        ActivityController<BankcardAuthenticationActivity> list =
                Robolectric.buildActivity(BankcardAuthenticationActivity.class).setup();
        click(list.get(), R.id.dock_right_tv);
        Intent next = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(AddBankCardActivity.class.getName(), next.getComponent().getClassName());
        list.pause();

        AddBankCardActivity a = start(AddBankCardActivity.class, next);
        type(a, R.id.et_add_bankcard_chikaren, "张三");
        type(a, R.id.et_add_bankcard_suoshuyinhang, "工商银行");
        type(a, R.id.et_add_bankcard_kaihuhang, "深圳科技园支行");
        // typeKeys feeds the digits one at a time and the field regroups them into CARD's form.
        typeKeys(a, R.id.et_add_bankcard_kahao, "6222021234567890123");
        assertEquals(CARD, text(a, R.id.et_add_bankcard_kahao));
        typeKeys(a, R.id.et_add_bankcard_querenkahao, "6222021234567890124");
        clickText(root(a), "提交");
        assertEquals("两次输入的卡号不一致", toast());
        ((EditText) a.findViewById(R.id.et_add_bankcard_querenkahao)).setText("");
        // The confirmation field was cleared just above because typeKeys appends; retyping the
        // matching digits lets the card be added.
        typeKeys(a, R.id.et_add_bankcard_querenkahao, "6222021234567890123");
        clickText(root(a), "提交");
        untilToast("添加成功");
        assertTrue(a.isFinishing());
        // The stub stores the number as digits only, along with the branch address.
        JSONObject card = server.db.first("bankcard", c -> true);
        assertEquals("6222021234567890123", card.getString("BankCard"));
        assertEquals("深圳科技园支行", card.getString("Address"));

        // Resuming the list reloads it, and it shows the new card.
        list.resume();
        ListView rows = rows(list.get(), R.id.pull_list_view);
        until(() -> rows.getChildCount() == 1);
        assertTrue(texts(rows).contains("622202**** **** ****0123"));
    }

    // 70
    @Test
    public void aBankCardIsDeletedAfterTheConfirmation() throws Exception {
        logIn("13900000006", "secret1", 2);
        addCard(CARD);
        BankcardAuthenticationActivity a = start(BankcardAuthenticationActivity.class);
        ListView rows = rows(a, R.id.pull_list_view);
        until(() -> rows.getChildCount() == 1);
        // A long press asks for confirmation in a dialog; confirming removes the card and shows
        // the empty view.
        rows.getChildAt(0).performLongClick();
        assertTrue(texts(topWindow()).contains("确认要删除此银行卡吗？"));
        clickText(topWindow(), "确定");
        until(() -> a.findViewById(R.id.iv_nocontent).getVisibility() == View.VISIBLE);
        assertTrue(server.db.all("bankcard").isEmpty());
        assertEquals(0, rows.getChildCount());
    }

    @Test
    public void deletingACardAfterLoadingTheSecondPageShowsEachRemainingCardOnce() throws Exception {
        logIn("13900000020", "secret1", 2);
        // Six cards differ in their last digit, 0 to 5; the first page shows 5 and a pull up adds
        // the sixth, after which deleting the first row must leave 5 rows, none repeated.
        for (int i = 0; i < 6; i++) addCard(CARD.substring(0, CARD.length() - 1) + i);
        BankcardAuthenticationActivity a = start(BankcardAuthenticationActivity.class);
        ListView rows = rows(a, R.id.pull_list_view);
        until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 5);
        ((PullToRefreshListView) a.findViewById(R.id.pull_list_view)).setRefreshing(false);
        until(() -> rows.getAdapter().getCount() == 6);
        rows.getChildAt(0).performLongClick();
        clickText(topWindow(), "确定");
        until(() -> server.db.all("bankcard").size() == 5 && rows.getAdapter().getCount() == 5);
    }

    // 57
    @Test
    public void rechargeIsUnpaidUntilThePayServiceSaysPaidThenTheBalanceGrows() throws Exception {
        logIn("13900000007", "secret1", 2);
        IWantRechargeActivity a = start(IWantRechargeActivity.class);
        // A new user's balance starts at 0.00.
        assertEquals("0.00", text(a, R.id.tv_current_balance));
        type(a, R.id.tv_recharge_money, "50");
        click(a, R.id.rl_weixin);
        clickText(root(a), "提交");
        // With payErrCode -1 WeChat answers failure; the order of Types 3 exists but stays unpaid,
        // the stub reports status n, and the balance is unchanged.
        payThroughWeChat(a);
        untilToast("支付失败");
        JSONObject order = server.db.first("payorder", o -> true);
        assertEquals(3, order.getInt("Types"));
        assertFalse(order.getBoolean("Paid"));
        assertEquals("n", api("API/Trade/CheckPaid", "OrderNum", order.getString("OrderNum")).getString("Status"));
        assertEquals("0.00", account().getString("amount"));
        assertFalse(a.isFinishing());

        // PayTask.paid true makes the Alipay payment succeed, so the balance grows by 50 on the
        // server and locally, and the screen closes.
        PayTask.paid = true;
        click(a, R.id.rl_zhifubao);
        clickText(root(a), "提交");
        untilToast("支付成功");
        assertEquals("50.00", account().getString("amount"));
        assertEquals("50.00", Common.currUser.getAmount());
        assertTrue(a.isFinishing());
    }

    // 58 (with 68's picker)
    @Test
    public void withdrawalToAPickedCardLowersTheBalanceAndIsRecorded() throws Exception {
        logIn("13900000008", "secret1", 2);
        // A balance of 200, the safety code and one card are set up through the backend first.
        topUp("200");
        safeCode("246810");
        addCard(CARD);
        IWantWithdrawalsActivity a = startSms(IWantWithdrawalsActivity.class);
        assertEquals("账户可用余额：￥200.00", text(a, R.id.tv_i_want_withdrawals_money));
        type(a, R.id.et_i_want_withdrawals_saft_code, "246810");
        pickCard(a);
        assertEquals("6222021234567890123", text(a, R.id.et_i_want_withdrawals_bankcard));
        type(a, R.id.et_i_want_withdrawals_tixian_money, "80.5");
        click(a, R.id.but_yanzhengma);
        type(a, R.id.et_i_want_withdrawals_yanzhengma, SMS);
        clickText(root(a), "提交");
        untilToast("提现成功");
        // 200 - 80.5 leaves 119.50; the withdrawal is recorded as a finance row of Types 4 with
        // SetMoney 80.50 and Status false.
        assertEquals("119.50", account().getString("amount"));
        assertEquals(119.5, Double.parseDouble(Common.currUser.getAmount()), 0.001);
        assertEquals("119.50", Common.currUser.getAmount());
        JSONObject record = server.db.first("finance", r -> "4".equals(r.optString("Types")));
        assertEquals("80.50", record.getString("SetMoney"));
        assertEquals("false", record.getString("Status"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void aWithdrawalOverTheBalanceOrWithAWrongSafetyCodeIsStopped() throws Exception {
        logIn("13900000009", "secret1", 2);
        topUp("100");
        safeCode("246810");
        addCard(CARD);
        IWantWithdrawalsActivity a = startSms(IWantWithdrawalsActivity.class);
        type(a, R.id.et_i_want_withdrawals_saft_code, "246810");
        pickCard(a);
        // A lone dot is not a valid amount, 100.01 is over the 100.00 balance, and a wrong safety
        // code is refused; all three toasts are read at once and nothing changes on the server.
        type(a, R.id.et_i_want_withdrawals_tixian_money, ".");
        type(a, R.id.et_i_want_withdrawals_yanzhengma, SMS);
        clickText(root(a), "提交");
        assertEquals("请输入正确的提现金额", toast());
        type(a, R.id.et_i_want_withdrawals_tixian_money, "100.01");
        clickText(root(a), "提交");
        assertEquals("账户余额不足", toast());
        type(a, R.id.et_i_want_withdrawals_tixian_money, "100");
        type(a, R.id.et_i_want_withdrawals_saft_code, "135790");
        clickText(root(a), "提交");
        assertEquals("安全码验证错误", toast());
        assertEquals("100.00", account().getString("amount"));
        assertNull(server.db.first("finance", r -> "4".equals(r.optString("Types"))));
    }

    // 59
    @Test
    public void depositPaidFromTheBalanceOpensItsPaidScreen() throws Exception {
        logIn("13900000010", "secret1", 2);
        // A balance of 600 covers the 500 deposit, leaving 100.00, and the deposit flag becomes 1
        // on the server and locally.
        topUp("600");
        BZJActivity a = start(BZJActivity.class);
        assertEquals("￥500.00", text(a, R.id.tv_recharge_money));
        click(a, R.id.rl_yue);
        clickText(root(a), "确认支付");
        // Tapping pay opens a confirm dialog, and its OK button completes the payment.
        clickText(topWindow(), "确定");
        assertEquals(BZJOKActivity.class.getName(), untilStarted(a).getComponent().getClassName());
        assertEquals(1, account().getInt("deposit"));
        assertEquals("100.00", account().getString("amount"));
        assertEquals(1, Common.currUser.getDeposit());
        assertEquals("100.00", Common.currUser.getAmount());
    }

    @Test
    public void depositThroughAlipayOrWeChatStaysUnpaid() throws Exception {
        logIn("13900000011", "secret1", 2);
        BZJActivity a = start(BZJActivity.class);
        // Paying with no method, or from the balance of a user who has nothing in it, brings the
        // same prompt.
        clickText(root(a), "确认支付");
        assertEquals("请选择支付方式", toast());
        click(a, R.id.rl_yue);
        clickText(root(a), "确认支付");
        assertEquals("请选择支付方式", toast());
        click(a, R.id.rl_zhifubao);
        clickText(root(a), "确认支付");
        // Alipay makes an order that stays unpaid while PayTask.paid is false, and WeChat answers
        // failure; no paid screen opens and the deposit stays 0.
        until(() -> server.db.all("payorder").size() == 1);
        click(a, R.id.rl_weixin);
        clickText(root(a), "确认支付");
        payThroughWeChat(a);
        untilToast("支付失败");
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(0, account().getInt("deposit"));
        assertNull(server.db.first("payorder", o -> o.optBoolean("Paid")));
        assertEquals(0, Common.currUser.getDeposit());
    }

    // 60
    @Test
    public void takingTheDepositBackReturnsItToTheBalance() throws Exception {
        logIn("13900000012", "secret1", 2);
        topUp("500");
        // The deposit is bought through the backend with an order of Types 2 and a Recharge of
        // Types 1; the local user is then set to amount 0.00 and deposit 1 to mirror it.
        String order = api("API/UserCenter/GetOrderNum", "UserId", id(), "Types", "2", "ChargeType", "0",
                "ymoney", "500.00").getString("Data");
        api("API/Trade/Recharge", "UserId", id(), "Types", "1", "money", "500.00", "OrderNum", order);
        Common.currUser.setAmount("0.00");
        Common.currUser.setDeposit(1);
        BZJOKActivity a = start(BZJOKActivity.class);
        clickText(root(a), "提取保证金");
        // Confirming the warning returns the 500 to the balance, clears the deposit and opens
        // withdrawal.
        assertTrue(texts(topWindow()).contains("提取保证金后您将不再享有接单权利，确认要提取保证金吗？"));
        clickText(topWindow(), "确认");
        assertEquals(IWantWithdrawalsActivity.class.getName(), untilStarted(a).getComponent().getClassName());
        assertEquals("500.00", account().getString("amount"));
        assertEquals(0, account().getInt("deposit"));
        assertEquals("500.00", Common.currUser.getAmount());
        assertEquals(0, Common.currUser.getDeposit());
    }

    // 61, 62
    @Test
    public void vipBoughtFromTheBalanceShowsTheVipScreen() throws Exception {
        logIn("13900000013", "secret1", 2);
        topUp("100");
        VIPActivity a = start(VIPActivity.class);
        // The VIP price is 99.00, so a balance of 100 leaves 1.00 and vip becomes 1.
        assertEquals("￥99.00", text(a, R.id.tv_recharge_money));
        click(a, R.id.rl_yue);
        clickText(root(a), "确认支付");
        clickText(topWindow(), "确定");
        Intent next = untilStarted(a);
        assertEquals(VIPOKActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", account().getString("vip"));
        assertEquals("1.00", account().getString("amount"));
        assertEquals("99.00", server.db.first("payorder", o -> true).getString("Money"));
        assertEquals("1", Common.currUser.getVip());

        VIPOKActivity ok = start(VIPOKActivity.class, next);
        assertTrue(texts(root(ok)).contains("VIP会员"));
    }

    @Test
    public void vipThroughWeChatIsBoughtOnlyOnceWeChatAnswersPaid() throws Exception {
        logIn("13900000014", "secret1", 2);
        VIPActivity a = start(VIPActivity.class);
        click(a, R.id.rl_weixin);
        clickText(root(a), "确认支付");
        payThroughWeChat(a);
        untilToast("支付失败");
        assertEquals("0", account().getString("vip"));

        // Error code 0 is WeChat's success answer; only then is VIP recorded.
        WXAPIFactory.payErrCode = 0;
        clickText(root(a), "确认支付");
        payThroughWeChat(a);
        untilToast("支付成功");
        assertEquals(VIPOKActivity.class.getName(), untilStarted(a).getComponent().getClassName());
        assertEquals("1", account().getString("vip"));
        assertEquals("1", Common.currUser.getVip());
    }

    @Test
    public void theVipRowOfAPhotographerWithoutAVipValueOpensNothing() throws Exception {
        register("13900000015", "secret1", 2);
        // vip is set to an empty string on the server before logging in, so the user who logs in
        // has no VIP value.
        server.db.first("user", u -> "13900000015".equals(u.optString("mobile"))).put("vip", "");
        logInAs("13900000015", "secret1");
        MainActivity main = start(MainActivity.class);
        // Page 4 is this group 2 user's me page; its VIP row must open nothing.
        MainActivity.fragmentsList.get(4).getView().findViewById(R.id.rl_me_camerist_vip).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // 63
    @Test
    public void incomeAndExpenseAreListedAndFilteredByTypeAndPeriod() throws Exception {
        logIn("13900000015", "secret1", 2);
        topUp("50");
        // The first recharge is dated 40 days back, so the default period leaves it out: two rows,
        // income 300 and expense 100.
        server.db.first("finance", r -> true).put("AddDate", daysAgo(40));
        topUp("300");
        withdraw("100");
        IncomeExpenditureDetailedActivity a = start(IncomeExpenditureDetailedActivity.class);
        ListView rows = rows(a, R.id.pull_list_view);
        until(() -> rows.getChildCount() == 2);
        assertTrue(texts(rows).contains("【已完成】 充值(支付宝)"));
        assertTrue(texts(rows).contains("【进行中】 提现到工商银行(尾号0123)"));
        assertEquals("收入：300.00", text(a, R.id.tv_income_in));
        assertEquals("支出：100.00", text(a, R.id.tv_income_out));

        // Filtering by income leaves the recharge and hides the expense total; widening the period
        // to all brings back the old recharge for income 350, while the type filter still keeps
        // withdrawals out.
        click(a, R.id.square_ll_category_1);
        clickText(topWindow(), "收入");
        until(() -> rows.getChildCount() == 1);
        assertEquals("收入", text(a, R.id.square_tv_category_1));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.tv_income_out).getVisibility());
        click(a, R.id.square_ll_category_2);
        clickText(topWindow(), "全部");
        until(() -> rows.getChildCount() == 2);
        assertEquals("收入：350.00", text(a, R.id.tv_income_in));
        assertFalse(texts(rows).contains("提现"));
    }

    @Test
    public void changingAFilterAfterPagingStartsAgainAtTheFirstPage() throws Exception {
        logIn("13900000016", "secret1", 2);
        // Eleven recharges and one withdrawal make 12 records: 10 on the first page, 2 more after
        // the pull.
        for (int i = 0; i < 11; i++) topUp("10");
        withdraw("5");
        IncomeExpenditureDetailedActivity a = start(IncomeExpenditureDetailedActivity.class);
        ListView rows = rows(a, R.id.pull_list_view);
        until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 10);
        ((PullToRefreshListView) a.findViewById(R.id.pull_list_view)).setRefreshing(false);
        until(() -> rows.getAdapter().getCount() == 12);
        // Choosing expenses after paging must load from the first page, giving the single
        // withdrawal rather than adding to the 12 rows.
        click(a, R.id.square_ll_category_1);
        clickText(topWindow(), "支出");
        until(() -> rows.getAdapter().getCount() == 1);
        assertTrue(texts(rows).contains("提现"));
    }

    // 64
    @Test
    public void rechargeRecordsShowTheRechargesAndTheirSum() throws Exception {
        logIn("13900000017", "secret1", 2);
        topUp("300");
        topUp("50");
        withdraw("100");
        RechargeRecordActivity a = start(RechargeRecordActivity.class);
        ListView rows = rows(a, R.id.lv_recharge_record);
        // Only the two recharges show, summed to 350.00 and dated today.
        until(() -> rows.getChildCount() == 2);
        assertEquals("充值总数：350.00", text(a, R.id.tv_recharge_sumMoney));
        assertFalse(texts(rows).contains("提现"));
        assertTrue(texts(rows).contains(new SimpleDateFormat("yyyy/MM/dd").format(new Date())));
    }

    // 65
    @Test
    public void withdrawalRecordsShowTheWithdrawalsAndTheirSum() throws Exception {
        logIn("13900000018", "secret1", 2);
        topUp("300");
        withdraw("100");
        withdraw("20.5");
        WithdrawalsRecordActivity a = start(WithdrawalsRecordActivity.class);
        ListView rows = rows(a, R.id.lv_withdrawals_record);
        until(() -> rows.getChildCount() == 2);
        // 100 + 20.5 sums to 120.50, and recharges are left out.
        assertEquals("提现总数：120.50", text(a, R.id.tv_withdrawals_sumMoney));
        assertTrue(texts(rows).contains("【进行中】 提现到工商银行(尾号0123)"));
        assertTrue(texts(rows).contains("20.50"));
        assertFalse(texts(rows).contains("充值"));
    }

    @Test
    public void aNextPageOfRecordsThatFailedToLoadIsLoadedByTheNextPull() throws Exception {
        logIn("13900000021", "secret1", 2);
        for (int i = 0; i < 11; i++) topUp("10");
        for (int i = 0; i < 11; i++) withdraw("1");
        // Each record list shows one kind, so it holds 11 rows after the second page; the income
        // list has 22 records and reaches 20 after two pages of 10.
        nextPageAfterAFailure(start(RechargeRecordActivity.class), R.id.lv_recharge_record, 11);
        nextPageAfterAFailure(start(WithdrawalsRecordActivity.class), R.id.lv_withdrawals_record, 11);
        nextPageAfterAFailure(start(IncomeExpenditureDetailedActivity.class), R.id.pull_list_view, 20);
    }

    @Test
    public void rechargeNeedsAWayToPayAndAnAmountAboveZero() throws Exception {
        logIn("13900000019", "secret1", 2);
        IWantRechargeActivity a = start(IWantRechargeActivity.class);
        // A missing method is refused first, then an amount of 0; no order is made.
        type(a, R.id.tv_recharge_money, "50");
        clickText(root(a), "提交");
        assertEquals("请选择充值方式", toast());
        click(a, R.id.rl_zhifubao);
        type(a, R.id.tv_recharge_money, "0");
        clickText(root(a), "提交");
        assertEquals("充值金额不能小于0元", toast());
        assertTrue(server.db.all("payorder").isEmpty());
    }

    // ---- helpers

    private static Intent screen(Class<? extends Activity> type) {
        // An explicit intent for the screen, to which tests add extras before starting it.
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    private <T extends Activity> T startSms(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type, screen(type)).setup();
        // Kept so resetMoneyState can destroy the screen after the test.
        smsScreens.add(controller);
        return controller.get();
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** The newest window shown: a dialog or a popup over the screen. */
    private static View topWindow() {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        return windows.get(windows.size() - 1);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ListView rows(Activity a, int id) {
        // The list is the view inside the pull-to-refresh wrapper.
        return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
    }

    /** Focuses the field and types the keys one by one, as its text watcher sees a user type. */
    private static void typeKeys(Activity a, int id, String keys) {
        EditText field = (EditText) a.findViewById(id);
        field.requestFocus();
        // Each append is a separate text change, so the field's watcher runs once per key.
        for (char key : keys.toCharArray()) field.append(String.valueOf(key));
    }

    /** Pulls the first page's list up while the server cannot be reached, then again: the next page comes. */
    private static void nextPageAfterAFailure(Activity a, int id, int rowsAfter) {
        PullToRefreshListView list = (PullToRefreshListView) a.findViewById(id);
        // The first page holds 10 rows; with HOST on loopback port 1 the first next-page pull
        // fails, then HOST is restored and the second pull must load the page that failed, giving
        // rowsAfter.
        until(() -> list.getRefreshableView().getAdapter() != null && list.getRefreshableView().getAdapter().getCount() == 10);
        String host = Common.HOST;
        Common.HOST = "http://127.0.0.1:1/";
        list.setRefreshing(false);
        until(() -> !list.isRefreshing());
        Common.HOST = host;
        list.setRefreshing(false);
        until(() -> list.getRefreshableView().getAdapter().getCount() == rowsAfter);
    }

    /** WeChat answers the payment by starting the app's callback screen, which tells the paying screen. */
    private static void payThroughWeChat(Activity paying) {
        Intent answer = untilStarted(paying);
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        start(WXPayEntryActivity.class, answer);
    }

    /** Opens the card picker from the withdrawal screen, taps its first card and hands it back. */
    private static void pickCard(IWantWithdrawalsActivity a) {
        click(a, R.id.et_i_want_withdrawals_bankcard);
        // The picker is started for a result, and its result code and intent go back to the
        // withdrawal screen as the answer to that request.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        BankcardAuthenticationActivity cards = start(BankcardAuthenticationActivity.class, pick);
        ListView rows = rows(cards, R.id.pull_list_view);
        until(() -> rows.getChildCount() > 0);
        rows.getChildAt(0).performClick();
        shadowOf(a).receiveResult(pick, shadowOf(cards).getResultCode(), shadowOf(cards).getResultIntent());
    }

    private static String id() {
        return String.valueOf(Common.currUser.getId());
    }

    private JSONObject account() {
        // The server's row for the logged-in user.
        return server.db.byId("user", Common.currUser.getId());
    }

    private static String hash(String safeCode) {
        // Two rounds of MD5: the second digests the first digest from index 16 onward.
        return MD5.getMD5(MD5.getMD5(safeCode).substring(16));
    }

    private static void safeCode(String code) throws Exception {
        // Sets the code on the server and in the local user, so both copies match.
        api("API/UserCenter/SetSafeCode", "UserId", id(), "safecode", hash(code));
        Common.currUser.setSafecode(hash(code));
    }

    private static void addCard(String number) throws Exception {
        api("API/UserCenter/AddBankCard", "UserId", id(), "UserName", "张三", "BankName", "工商银行",
                "Address", "深圳科技园支行", "BankCard", number);
    }

    /** Tops the balance up through the backend, as a paid Alipay recharge does. */
    private void topUp(String yuan) throws Exception {
        String order = api("API/UserCenter/GetOrderNum", "UserId", id(), "Types", "3", "ChargeType", "1",
                "tmoney", yuan).getString("Data");
        assertEquals("y", paidByAlipay(order).getString("Status"));
        Common.currUser.setAmount(account().getString("amount"));
    }

    /** Withdraws to the user's card (added first if there is none) through the backend, with the safe code as the app sends it. */
    private void withdraw(String yuan) throws Exception {
        // A card and the code 246810 are added only when missing, so repeated withdrawals reuse
        // them.
        if (server.db.all("bankcard").isEmpty()) addCard(CARD);
        if (account().getString("safecode").isEmpty()) safeCode("246810");
        String card = String.valueOf(server.db.first("bankcard", c -> true).getInt("ID"));
        // IdentifyCode is hashed like the safe code, over the hour stamp, user id, hashed safe
        // code and amount: for user 7 taking 100, the text is the stamp followed by 7, hash of
        // 246810 and 100.
        String code = MD5.getMD5(MD5.getMD5(new SimpleDateFormat("yyyyMMddHH").format(new Date()) + id() + hash("246810") + yuan).substring(16));
        assertEquals("y", api("API/UserCenter/SetMoney", "UserId", id(), "money", yuan, "BankId", card, "IdentifyCode", code)
                .getString("Status"));
        Common.currUser.setAmount(account().getString("amount"));
    }

    private static String daysAgo(int days) {
        // days * 86400000L is computed in long: 40 days is 3,456,000,000 ms, beyond int's
        // 2,147,483,647.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - days * 86400000L));
    }
}
