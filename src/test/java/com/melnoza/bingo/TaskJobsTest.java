/*
 * Drives one task through the app's screens under Robolectric, against the server object that
 * AppTest provides: publishing, bidding, escrow payment, acceptance and the bask show. Most tests
 * first build their state with direct API calls through user, openTask, bid and advance, and only
 * then open the screens under test. They check what those screens show and also the rows stored in
 * server.db. Tasks move through integer statuses one step at a time, so a test needing a late
 * stage calls chosenTask and then advance. Static fields on Common carry the logged-in user and
 * selections between screens, so tests set Common.currUser before opening a screen, and
 * resetShared clears the rest afterwards.
 */
package com.melnoza.bingo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoza.bingo.activity.AcceptOrdersActivity;
import com.melnoza.bingo.activity.AddBaskActivity;
import com.melnoza.bingo.activity.FindServiceDetailActivity;
import com.melnoza.bingo.activity.ImageToSeeActivity;
import com.melnoza.bingo.activity.LoginActivity;
import com.melnoza.bingo.activity.ModifyNormalDataActivity;
import com.melnoza.bingo.activity.ModifyTaskDetailActivity;
import com.melnoza.bingo.activity.MyBaskShowActivity;
import com.melnoza.bingo.activity.MyOrderActivity;
import com.melnoza.bingo.activity.MyTaskActivity;
import com.melnoza.bingo.activity.OrderPaymentActivity;
import com.melnoza.bingo.activity.PingjiaActivity;
import com.melnoza.bingo.activity.PublishActivity;
import com.melnoza.bingo.activity.SafetyCodeActivity;
import com.melnoza.bingo.activity.WebViewActivity;
import com.melnoza.bingo.city.CityActivity;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.UserEntity;
import com.melnoza.bingo.refresh.PullToRefreshListView;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.ImageTool;
import com.melnoza.bingo.util.MD5;
import com.melnoza.bingo.wxapi.WXPayEntryActivity;
import com.nui.multiphotopicker.view.ImageBucketChooseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** Jobs 41-56: one task from its publishing to the bask show of the finished order, on both sides. */
@Config(qualifiers = "w400dp-h1800dp")
public class TaskJobsTest extends AppTest {
    /**
     * Every user registered by these tests shares this password, so logInAs can switch the current
     * side using only the mobile number.
     */
    private static final String PWD = "secret1";
    /**
     * Twenty days after today, in the yyyy-MM-dd form that LocalDate.toString gives, so a task's
     * end date is always in the future whenever the suite runs. Tests compare screen text and
     * stored rows against this exact string.
     */
    private static final String END = LocalDate.now().plusDays(20).toString();
    /**
     * The publishing side, registered in group 1. JUnit makes a new instance for each test, so
     * each test that uses this field sets it again.
     */
    private UserEntity customer;
    /**
     * The bidding side, registered in group 2. chosenTask registers it last, so it is the one
     * logged in afterwards.
     */
    private UserEntity camerist;

    /**
     * Common's static fields outlive a single test. Each field is put back to its starting value
     * here, so a task entity, image list or selected tab left by one test cannot steer the screens
     * of the next one.
     */
    @After
    public void resetShared() {
        Common.findServiceEntity = null;
        Common.isShowHeZuo = false;
        Common.imageToSeeList.clear();
        Common.imageToSeeIshow = false;
        Common.imageToSeeIshowFace = false;
        Common.selectIndex = 0;
        Common.index = 0;
    }

    // ---- 44, 43: publish a task and its help page

    @Test
    public void customerPublishesATaskWithDateCityAndPhotoAndItWaitsInReview() throws Exception {
        customer = user("13900000001", 1, "小美", null);
        PublishActivity publish = start(PublishActivity.class);
        // The eighth category tile; the stored row is expected to read CategoryId 8 with the name
        // 其它.
        click(publish, R.id.category_ll_8);
        type(publish, R.id.et_publish_title, "毕业合影");
        type(publish, R.id.et_publish_summary, "三十人班级合影");
        type(publish, R.id.et_publish_money, "800");
        click(publish, R.id.publish_et_date);
        // DatePickerDialog months count from zero, so 2031, 5, 9 means the ninth of June, and the
        // field shows 2031-06-09.
        pickDate(publish, 2031, 5, 9);
        assertEquals("2031-06-09", text(publish, R.id.publish_et_date));
        click(publish, R.id.publish_et_city);
        // The search key 杭 leaves 杭州 as the first row, and pickCity taps that row.
        pickCity(publish, "杭");
        assertEquals("杭州", text(publish, R.id.publish_et_city));
        byte[] photo = "photo of the class".getBytes(StandardCharsets.UTF_8);
        click(publish, R.id.publish_addimage);
        // dialog_image_tv_0 is the camera choice of the picture dialog; the next started activity
        // must be an image capture.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_image_tv_0).performClick();
        IntentForResult camera = shadowOf(publish).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        write(new File(ImageTool.ALBUM_PATH + "publish.jpg"), photo);
        // The result carries a null Intent, so the screen has to find the picture at the album
        // path, where publish.jpg was written just before. The bytes are compared with the
        // uploaded file at the end.
        shadowOf(publish).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, publish.findViewById(R.id.publish_image).getVisibility());

        tap(publish, "提交");
        untilToast("提交成功,等待审核");
        assertTrue(publish.isFinishing());
        // Looks up the stored task by its title, because its id is assigned by the server.
        JSONObject task = server.db.first("task", t -> "毕业合影".equals(t.optString("Title")));
        // Status "-2" is what a fresh task stores while the review toast is shown; the date and
        // city come from the two pickers.
        assertEquals(Arrays.asList(8, "其它", "2031-06-09", "杭州", "-2"), Arrays.asList(task.getInt("CategoryId"),
                task.getString("CategoryName"), task.getString("EndDate"), task.getString("City"), task.getString("Status")));
        // The task's Picture field names the upload, and its stored bytes must equal what the
        // camera path held.
        assertArrayEquals(photo, server.files.get(task.getString("Picture")));
    }

    @Test
    public void publishingOpensTheHelpPage() throws Exception {
        customer = user("13900000001", 1, "小美", null);
        PublishActivity publish = start(PublishActivity.class);
        tap(publish, "帮助");
        Intent help = shadowOf(publish).getNextStartedActivity();
        // The help link is built from Common.HOST, so the page is served by the same backend that
        // the API calls use.
        assertEquals(Common.HOST + "sysadmin/infodetail/Help", help.getStringExtra("url"));
        WebViewActivity web = start(WebViewActivity.class, help);
        assertEquals("帮助", text(web, R.id.dock_center_tv));
        // The WebView shadow records the last URL it was asked to load, which must be the Intent's
        // url extra without any change.
        assertEquals(help.getStringExtra("url"), shadowOf((android.webkit.WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
        // Fetches the page over the network as a plain stream, to check that the backend really
        // serves help content at that address.
        String page = new String(new URL(help.getStringExtra("url")).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("使用帮助"));
    }

    @Test
    public void publishingAsksForCityPriceAndAProfileAndRefusesPhotographers() throws Exception {
        // A group-1 user created through logIn alone, with no profile name set by user(), so
        // publishing has to stop at the profile prompt.
        logIn("13900000003", PWD, 1);
        PublishActivity first = start(PublishActivity.class);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(screen(prompt).contains("请先维护个人资料，才能发任务哦！"));
        prompt.findViewById(R.id.dialog_queren).performClick();
        // Confirming the prompt sends the user to the profile editor and closes the publish
        // screen.
        assertEquals(ModifyNormalDataActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        customer = user("13900000001", 1, "小美", null);
        PublishActivity publish = start(PublishActivity.class);
        // The latest dialog is still the earlier prompt, so a user who has a profile gets no new
        // dialog when the screen opens.
        assertTrue(ShadowDialog.getLatestDialog() == prompt);
        click(publish, R.id.category_ll_1);
        type(publish, R.id.et_publish_title, "写真");
        type(publish, R.id.et_publish_summary, "外景写真");
        // The date is typed straight into the field rather than picked, which is enough for the
        // checks that follow.
        type(publish, R.id.publish_et_date, END);
        tap(publish, "提交");
        // Title, summary and date are filled, so the price is the first field found missing; the
        // city check comes after it.
        assertEquals("请输入您的出价", toast());
        type(publish, R.id.et_publish_money, "300");
        tap(publish, "提交");
        assertEquals("请输入所在城市", toast());

        // A photographer with a complete profile still gets the profile prompt on submit, and no
        // task row may appear.
        camerist = user("13900000002", 2, "阿光", null);
        PublishActivity byCamerist = start(PublishActivity.class);
        click(byCamerist, R.id.category_ll_1);
        for (int id : new int[] {R.id.et_publish_title, R.id.et_publish_summary, R.id.et_publish_money}) type(byCamerist, id, "300");
        type(byCamerist, R.id.publish_et_date, END);
        type(byCamerist, R.id.publish_et_city, "北京");
        tap(byCamerist, "提交");
        assertTrue(screen(ShadowDialog.getLatestDialog()).contains("请先维护个人资料，才能发任务哦！"));
        // Runs whatever the submit posted to the main looper before the database is checked, so a
        // late request would still be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.db.all("task").isEmpty());

        Common.currUser = null; // the same filled form without a logged-in user
        tap(byCamerist, "提交");
        assertEquals("您还没有登录", toast());
    }

    // ---- 41, 42: detail and bids, editing the open task

    @Test
    public void anyoneSeesTheDetailAndTheBidsWithHiddenPricesMasked() throws Exception {
        customer = user("13900000001", 1, "小美", null);
        camerist = user("13900000002", 2, "阿光", null);
        UserEntity other = user("13900000004", 2, "小林", null);
        // An open task in category 2, priced 300 by publish.
        int task = openTask("婚纱照", 2);
        // One bid has its price hidden and one does not, so a single view shows both the masked
        // and the plain form.
        bid(task, camerist, "500", true);
        bid(task, other, "450", false);

        // With no user logged in, the detail is seen as a stranger would see it.
        Common.currUser = null;
        FindServiceDetailActivity seen = start(FindServiceDetailActivity.class, detail(task));
        until(() -> screen(seen).contains("参与投标(2)"));
        String shown = screen(seen);
        String number = server.db.byId("task", task).getString("Number");
        assertTrue(shown, shown.contains("任务编号：" + number) && shown.contains("投标中") && shown.contains("婚纱照"));
        // The second tab of the detail holds the bid list; the counter 参与投标(2) is awaited first so
        // that both bids are loaded.
        click(seen, R.id.square_ll_category_2);
        until(() -> screen(seen).contains("报价：****"));
        assertTrue(screen(seen).contains("报价：￥450"));

        Common.currUser = customer;
        // The task's owner sees every price, including the hidden 500.
        FindServiceDetailActivity own = start(FindServiceDetailActivity.class, detail(task));
        click(own, R.id.square_ll_category_2);
        until(() -> screen(own).contains("报价：￥500"));
        assertFalse(screen(own).contains("****"));

        // An Intent with neither a TID nor an entity extra has no task to show, so the screen
        // toasts and finishes.
        FindServiceDetailActivity gone = start(FindServiceDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FindServiceDetailActivity.class));
        assertTrue(ShadowToast.showedToast("此单已下架"));
        assertTrue(gone.isFinishing());
    }

    @Test
    public void aSingleBidKeepsTheTopRowWhenTheBidListReloads() throws Exception {
        customer = user("13900000001", 1, "小美", null);
        camerist = user("13900000002", 2, "阿光", null);
        int task = openTask("婚纱照", 2);
        bid(task, camerist, "500", false);
        FindServiceDetailActivity detail = start(FindServiceDetailActivity.class, detail(task));
        click(detail, R.id.square_ll_category_2);
        // The pull-to-refresh wrapper holds the real ListView, which getRefreshableView returns.
        PullToRefreshListView pull = (PullToRefreshListView) detail.findViewById(R.id.pull_list_view);
        ListView bids = pull.getRefreshableView();
        until(() -> bids.getChildCount() == 1);
        // Starts a reload by hand; the wait that follows needs the refresh to have ended and still
        // exactly one row.
        pull.setRefreshing(true);
        until(() -> !pull.isRefreshing() && bids.getChildCount() == 1);
        // The single row must still carry its iv_zhongbiao view after the reload.
        assertNotNull(bids.getChildAt(0).findViewById(R.id.iv_zhongbiao));
    }

    @Test
    public void ownerEditsTheOpenTaskAndTheDetailReloads() throws Exception {
        customer = user("13900000001", 1, "小美", null);
        int task = openTask("婚纱照", 2);
        FindServiceDetailActivity detail = start(FindServiceDetailActivity.class, detail(task));
        // The edit button in the dock appears only once the detail has loaded for its owner.
        until(() -> detail.findViewById(R.id.dock_right_iv).getVisibility() == View.VISIBLE);
        click(detail, R.id.dock_right_iv);
        IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
        ModifyTaskDetailActivity modify = start(ModifyTaskDetailActivity.class, edit.intent);
        assertEquals("婚纱照", text(modify, R.id.et_publish_title));
        assertEquals(END, text(modify, R.id.publish_et_date));
        // The task is already in category 2, so this click clears the choice and the submit must
        // be refused; the next click selects it again.
        click(modify, R.id.category_ll_2);
        tap(modify, "提交");
        assertEquals("请选择任务类型", toast());
        click(modify, R.id.category_ll_2);
        type(modify, R.id.et_publish_title, "婚纱外景照");
        type(modify, R.id.et_publish_money, "1200");
        click(modify, R.id.publish_et_date);
        // Zero-based month 11 is December, so the stored EndDate becomes 2031-12-01.
        pickDate(modify, 2031, 11, 1);
        click(modify, R.id.publish_et_city);
        pickCity(modify, "苏");

        tap(modify, "提交");
        untilToast("提交成功");
        // The edit screen answers with result code 500. The detail receives that code, together
        // with the edit screen's result Intent, to trigger its reload.
        assertEquals(500, shadowOf(modify).getResultCode());
        shadowOf(detail).receiveResult(edit.intent, 500, shadowOf(modify).getResultIntent());
        until(() -> "婚纱外景照".equals(text(detail, R.id.tv_find_service_detail_title)));
        JSONObject row = server.db.byId("task", task);
        // Money is stored as a string, so "1200" is compared as text, while CategoryId is read as
        // an int.
        assertEquals(Arrays.asList(2, "1200", "2031-12-01", "苏州"),
                Arrays.asList(row.getInt("CategoryId"), row.getString("Money"), row.getString("EndDate"), row.getString("City")));
    }

    // ---- 51: a photographer bids

    @Test
    public void photographerBidsFromTheDetailAndTheBidListReloads() throws Exception {
        customer = user("13900000001", 1, "小美", null);
        camerist = user("13900000002", 2, "阿光", null);
        int task = openTask("婚纱照", 2);
        FindServiceDetailActivity detail = start(FindServiceDetailActivity.class, detail(task));
        until(() -> screen(detail).contains("任务编号"));
        // The bid button on the detail opens the bid form for a result, and its Intent is reused
        // to start the form.
        click(detail, R.id.but_find_service_detail);
        IntentForResult bid = shadowOf(detail).getNextStartedActivityForResult();
        AcceptOrdersActivity accept = start(AcceptOrdersActivity.class, bid.intent);
        tap(accept, "提交");
        // An empty price shows as an error on the field itself, not as a toast.
        assertEquals("请填写任务出价", ((EditText) accept.findViewById(R.id.et_accept_orders_money)).getError().toString());
        type(accept, R.id.et_accept_orders_money, "500");
        type(accept, R.id.et_accept_orders_time, "3天");
        type(accept, R.id.et_accept_orders_summary, "十年婚纱摄影经验");
        ((CheckBox) accept.findViewById(R.id.cb_accept_orders_isHideMoney)).setChecked(true);
        tap(accept, "提交");
        untilToast("提交成功");
        // The bid form also finishes with result code 500; the detail needs only that code to
        // reload its bid counter.
        assertEquals(500, shadowOf(accept).getResultCode());
        shadowOf(detail).receiveResult(bid.intent, 500, null);
        until(() -> screen(detail).contains("参与投标(1)"));
        // The only bid on the task. Its UserId must be the photographer's, and the ticked box must
        // be stored as IsHideMoney true.
        JSONObject row = server.db.first("bid", b -> b.optInt("TaskID") == task);
        assertEquals(Arrays.asList(camerist.getId(), "500", "3天", true),
                Arrays.asList(row.getInt("UserId"), row.getString("Money"), row.getString("CompleteTime"), row.getBoolean("IsHideMoney")));
    }

    @Test
    public void biddingTwiceIsRefusedAndALoggedOutPhotographerIsSentToLogin() throws Exception {
        customer = user("13900000001", 1, "小美", null);
        camerist = user("13900000002", 2, "阿光", null);
        int task = openTask("婚纱照", 2);
        bid(task, camerist, "500", false);
        // The bid form is opened directly with the task entity taken from detail, and the
        // photographer has already bid once through the API.
        Intent again = new Intent(RuntimeEnvironment.getApplication(), AcceptOrdersActivity.class)
                .putExtra("findServiceEntity", detail(task).getSerializableExtra("findServiceEntity"));
        AcceptOrdersActivity accept = start(AcceptOrdersActivity.class, again);
        type(accept, R.id.et_accept_orders_money, "480");
        type(accept, R.id.et_accept_orders_time, "2天");
        tap(accept, "提交");
        untilToast("您已投过此任务");
        // A refused second bid leaves the form open, so the same form can be submitted again.
        assertFalse(accept.isFinishing());

        // camerist is the object returned by logInAs; clearing its login flag makes the next
        // submit ask for a login and start LoginActivity.
        camerist.setisLogin(false);
        tap(accept, "提交");
        assertEquals("请先登录", toast());
        assertEquals(LoginActivity.class.getName(), shadowOf(accept).getNextStartedActivity().getComponent().getClassName());
        // Only the first bid is stored, so neither refused submit added a row.
        assertEquals(1, server.db.all("bid").size());
    }

    // ---- 53, 54, 55: the photographer's orders in progress

    @Test
    public void photographerAcceptsTheCooperation() throws Exception {
        // Leaves the task at status 1 with the photographer logged in, so the order list offers
        // 同意合作.
        int task = chosenTask();
        MyOrderActivity orders = start(MyOrderActivity.class);
        until(() -> texts(page(orders, 0)).contains("同意合作"));
        clickText(page(orders, 0), "同意合作");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(screen(ask).contains("确认接此单吗？"));
        assertEquals("确认接单", ((TextView) ask.findViewById(R.id.dialog_queren)).getText().toString());
        ask.findViewById(R.id.dialog_queren).performClick();
        until(() -> texts(page(orders, 0)).contains("等待托管金额"));
        // Confirming the dialog moves the task from status 1 to 2, and the row's label changes to
        // 等待托管金额.
        assertEquals(2, status(task));
    }

    @Test
    public void photographerGivesUpTheOrderAndItReopens() throws Exception {
        int task = chosenTask();
        MyOrderActivity orders = start(MyOrderActivity.class);
        until(() -> texts(page(orders, 0)).contains("同意合作"));
        clickText(page(orders, 0), "同意合作");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("放弃此单", ((TextView) ask.findViewById(R.id.dialog_quxiao)).getText().toString());
        // The dialog's cancel button gives the order up instead of just closing the dialog.
        ask.findViewById(R.id.dialog_quxiao).performClick();
        until(() -> page(orders, 0).findViewById(R.id.iv_nocontent).getVisibility() == View.VISIBLE);
        // Giving up returns the task to status 0 and deletes the bid, so the photographer's
        // in-progress page is left empty.
        assertEquals(0, status(task));
        assertTrue(server.db.all("bid").isEmpty());
    }

    @Test
    public void photographerHandsInTheWork() throws Exception {
        int task = chosenTask();
        // From status 1, advance sets status 2 through the API and then pays step 3 by Alipay,
        // which makes 完成任务 appear.
        advance(task, 3);
        MyOrderActivity orders = start(MyOrderActivity.class);
        until(() -> texts(page(orders, 0)).contains("完成任务"));
        clickText(page(orders, 0), "完成任务");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(screen(ask).contains("确认提交任务吗？"));
        ask.findViewById(R.id.dialog_queren).performClick();
        until(() -> texts(page(orders, 0)).contains("等待验收"));
        assertEquals(4, status(task));
    }

    @Test
    public void anOrderAcceptedFromTheSecondPageReloadsTheFirstPageAndAFailedPageIsAskedForAgain() throws Exception {
        int task = chosenTask();
        // Ten more tasks with a bid from the photographer, so the photographer has eleven orders
        // in progress and the first page holds ten of them.
        for (int i = 1; i <= 10; i++) bid(openTask("外景" + i, 1), camerist, "300", false);
        MyOrderActivity orders = start(MyOrderActivity.class);
        PullToRefreshListView pull = find(page(orders, 0), PullToRefreshListView.class);
        ListView list = pull.getRefreshableView();
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        // Makes the next page request fail once; the refresh that follows must ask for the page
        // again and append its single row.
        failNextPage(pull);
        pull.setRefreshing(false);
        until(() -> list.getAdapter().getCount() == 11);
        // Row 10 is the eleventh, the chosen task, reached only through the second page; its
        // button starts the acceptance.
        list.getAdapter().getView(10, null, list).findViewById(R.id.my_order_condent_item_fukuan).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_queren).performClick();
        // After the acceptance the list reloads from its first page, so the count falls back to
        // ten and no loading row stays behind.
        until(() -> status(task) == 2 && !texts(page(orders, 0)).contains("正在加载"));
        assertEquals(10, list.getAdapter().getCount());
    }

    // ---- 47: the escrow

    @Test
    public void customerPaysTheEscrowFromTheBalance() throws Exception {
        int task = chosenTask();
        advance(task, 2);
        // Only adds a balance: with a null name, user() skips the profile and safety code calls,
        // then recharges 1000 and logs the customer in again.
        customer = user("13900000001", 1, null, "1000");
        MyTaskActivity tasks = start(MyTaskActivity.class);
        until(() -> texts(page(tasks, 0)).contains("托管金额"));
        clickText(page(tasks, 0), "托管金额");
        // The escrow button starts the safety code screen. The code 123456 was set in user() when
        // the customer first registered.
        SafetyCodeActivity code = start(SafetyCodeActivity.class, shadowOf(tasks).getNextStartedActivity());
        type(code, R.id.et_safety_code, "123456");
        tap(code, "提交");
        OrderPaymentActivity pay = start(OrderPaymentActivity.class, untilStarted(code));
        // The price shown is the task's Money, 300, set by publish.
        assertEquals("300", text(pay, R.id.my_order_payment_money));
        click(pay, R.id.cb_my_order_payment_yue);
        assertEquals("余额充足", text(pay, R.id.tv_recharge_money));
        tap(pay, "确认支付");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(screen(ask).contains("确认付款吗？"));
        ask.findViewById(R.id.dialog_queren).performClick();
        until(pay::isFinishing);
        assertEquals(3, status(task));
        // The balance of 1000 less the 300 escrow leaves 700.00, in the server row and in the
        // logged-in user alike.
        assertEquals("700.00", server.db.byId("user", customer.getId()).getString("amount"));
        assertEquals("700.00", Common.currUser.getAmount());
    }

    @Test
    public void escrowChecksTheCodeAndTheChoiceAndThirdPartiesLeaveItUnpaid() throws Exception {
        int task = chosenTask();
        advance(task, 2);
        customer = user("13900000001", 1, null, "100");
        MyTaskActivity tasks = start(MyTaskActivity.class);
        until(() -> texts(page(tasks, 0)).contains("托管金额"));
        clickText(page(tasks, 0), "托管金额");
        Intent next = shadowOf(tasks).getNextStartedActivity();
        // The task list passes index 0, its in-progress page, in the Intent that opens the code
        // screen.
        assertEquals(0, next.getIntExtra("index", -1));
        SafetyCodeActivity code = start(SafetyCodeActivity.class, next);
        tap(code, "提交");
        assertEquals("安全码不能为空", toast());
        type(code, R.id.et_safety_code, "654321");
        tap(code, "提交");
        untilToast("安全码错误");
        // A wrong code must not move on to the payment screen.
        assertNull(shadowOf(code).getNextStartedActivity());
        type(code, R.id.et_safety_code, "123456");
        tap(code, "提交");
        OrderPaymentActivity pay = start(OrderPaymentActivity.class, untilStarted(code));
        tap(pay, "确认支付");
        assertEquals("请选择支付方式", toast());
        click(pay, R.id.cb_my_order_payment_yue);
        tap(pay, "确认支付");
        // The balance of 100 is below the price of 300, so paying from the balance alone is
        // refused.
        assertEquals("余额不足", toast());

        // Counts pay orders first, so the wait below can see that choosing Alipay created exactly
        // one new order on the server.
        int orders = server.db.all("payorder").size();
        click(pay, R.id.rl_zhifubao);
        tap(pay, "确认支付");
        until(() -> server.db.all("payorder").size() == orders + 1);
        // Gives the Alipay attempt time to come back, then drains the main looper so its outcome
        // is handled before the next choice.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Clicks the balance box again, which was ticked at the balance step, before choosing
        // WeChat.
        click(pay, R.id.cb_my_order_payment_yue);
        click(pay, R.id.rl_weixin);
        tap(pay, "确认支付");
        Intent wechat = untilStarted(pay);
        assertEquals(WXPayEntryActivity.class.getName(), wechat.getComponent().getClassName());
        start(WXPayEntryActivity.class, wechat);
        untilToast("支付失败");
        // The failed WeChat payment keeps the payment screen open and leaves both the status and
        // the balance as they were.
        assertFalse(pay.isFinishing());
        assertEquals(2, status(task));
        assertEquals("100.00", server.db.byId("user", customer.getId()).getString("amount"));
    }

    @Test
    public void escrowFromABalanceEqualToThePriceIsPaidFromTheBalance() throws Exception {
        // A balance equal to the price, 300, must count as enough.
        OrderPaymentActivity pay = escrowWithTheBalance("300");
        assertEquals("余额充足", text(pay, R.id.tv_recharge_money));
        tap(pay, "确认支付");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_queren).performClick();
        until(pay::isFinishing);
        assertEquals("0.00", server.db.byId("user", customer.getId()).getString("amount"));
        assertEquals("0.00", Common.currUser.getAmount());
    }

    @Test
    public void escrowFromASmallerBalanceAndAlipayTakesTheWholeBalance() throws Exception {
        OrderPaymentActivity pay = escrowWithTheBalance("200.2");
        // The screen shows what Alipay still has to cover: 300 − 200.20 = 99.80.
        assertEquals("99.80", text(pay, R.id.tv_recharge_money));
        click(pay, R.id.rl_zhifubao);
        // The static flag is set only while the payment runs, and the finally block clears it
        // again so that later tests are not affected.
        com.alipay.sdk.app.PayTask.paid = true;
        try {
            tap(pay, "确认支付");
            until(pay::isFinishing);
        } finally {
            com.alipay.sdk.app.PayTask.paid = false;
        }
        // The status 3 is read from the shared entity in Common, which the payment screen is
        // expected to update.
        assertEquals("3", Common.findServiceEntity.getStatus());
        // Both the balance and the Alipay part are spent, so the stored balance drops to 0.00.
        assertEquals("0.00", server.db.byId("user", customer.getId()).getString("amount"));
        assertEquals("0.00", Common.currUser.getAmount());
    }

    // ---- 48, 45: the customer's tasks in progress

    @Test
    public void customerAcceptsTheWorkAndTheTaskMovesToTheCompletedTab() throws Exception {
        int task = chosenTask();
        advance(task, 4);
        // chosenTask leaves the photographer logged in, so the customer is made the current user
        // before opening the task list.
        Common.currUser = customer;
        MyTaskActivity tasks = start(MyTaskActivity.class);
        until(() -> texts(page(tasks, 0)).contains("确认验收"));
        clickText(page(tasks, 0), "确认验收");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(screen(ask).contains("您要确认验收吗？"));
        ask.findViewById(R.id.dialog_queren).performClick();
        until(() -> page(tasks, 0).findViewById(R.id.iv_nocontent).getVisibility() == View.VISIBLE);
        // Acceptance moves the task to status 5 and pays the 300 escrow into the photographer's
        // balance.
        assertEquals(5, status(task));
        assertEquals("300.00", server.db.byId("user", camerist.getId()).getString("amount"));
        JSONObject income = server.db.first("finance", r -> r.optInt("UserId") == camerist.getId());
        // The photographer's finance record has Types "0", and its summary names the task.
        assertEquals("0", income.getString("Types"));
        assertTrue(income.getString("Summary").contains("婚纱照"));
        click(tasks, R.id.square_ll_category_2);
        until(() -> texts(page(tasks, 1)).contains("评价"));
        assertTrue(texts(page(tasks, 1)).contains("婚纱照"));
    }

    @Test
    public void customersTasksInProgressShowTheLabelOfEachStatus() throws Exception {
        customer = user("13900000001", 1, "小美", null);
        camerist = user("13900000002", 2, "阿光", null);
        // One task for each status from 0 to 5. Status 0 gets no bid, because advance to status 1
        // takes its photographer from the first bid.
        for (int status = 0; status <= 5; status++) {
            int task = openTask("任务" + status, 1);
            if (status > 0) bid(task, camerist, "300", false);
            advance(task, status);
        }
        // Any task published from here on stays under review for sixty seconds. openTask sets the
        // value back to 0, so the calls that use this setting must come after that loop.
        server.data.setProperty("task.review.seconds", "60");
        publish("任务-2", 1);
        Common.currUser = customer;
        MyTaskActivity tasks = start(MyTaskActivity.class);
        until(() -> texts(page(tasks, 0)).contains("任务-2"));
        String shown = texts(page(tasks, 0));
        // Each label shown for a status from review through acceptance, plus the bid counter of an
        // open task; 任务4 is checked by title.
        for (String label : new String[] {"审核中", "投标中", "等待同意合作", "托管金额", "任务进行中", "确认验收", "1个投标", "任务4"}) {
            assertTrue(label + " in " + shown, shown.contains(label));
        }
        // A task at status 5 belongs on the completed tab, not in the in-progress list.
        assertFalse(shown.contains("任务5"));
    }

    // ---- 52, 56: the photographer's lists

    @Test
    public void photographersOrdersInProgressShowTheLabelOfEachStatus() throws Exception {
        customer = user("13900000001", 1, "小美", null);
        camerist = user("13900000002", 2, "阿光", null);
        // Every order has the photographer's bid, so the orders at status 0 through 4 all belong
        // to the photographer.
        for (int status = 0; status <= 4; status++) {
            int task = openTask("订单" + status, 1);
            bid(task, camerist, "300", false);
            advance(task, status);
        }
        // A task without the photographer's bid must not appear in the photographer's orders.
        openTask("无关的任务", 1);
        Common.currUser = camerist;
        MyOrderActivity orders = start(MyOrderActivity.class);
        until(() -> texts(page(orders, 0)).contains("订单4"));
        String shown = texts(page(orders, 0));
        for (String label : new String[] {"投标中", "同意合作", "等待托管金额", "完成任务", "等待验收", "订单0"}) {
            assertTrue(label + " in " + shown, shown.contains(label));
        }
        assertFalse(shown.contains("无关的任务"));
    }

    @Test
    public void inProgressListsLeaveOutFinishedTasksTheServerStillSendsWithoutReloading() throws Exception {
        int task = chosenTask();
        int done = openTask("儿童照", 3);
        bid(done, camerist, "200", false);
        advance(done, 5);
        String owner = customer.getId() + "";
        // Status "0" fetches the owner's in-progress list and "1" the completed one, each as a
        // first page of ten rows.
        JSONObject open = api("API/MyTask/GetTaskList", "UserId", owner, "Status", "0", "page", "1", "pageindex", "10");
        JSONObject finished = api("API/MyTask/GetTaskList", "UserId", owner, "Status", "1", "page", "1", "pageindex", "10");
        // Adds the finished task to the in-progress reply, so both screens receive a finished row
        // on that tab and must drop it themselves.
        open.getJSONArray("Data").put(finished.getJSONArray("Data").get(0));
        int[] asked = {0};
        // The route ignores the user fields and answers only by Status, so the photographer's
        // screen gets the customer's lists too. Each call is counted.
        server.route("API/MyTask/GetTaskList", req -> {
            asked[0]++;
            return "1".equals(req.s("Status")) ? finished : open;
        });
        Common.currUser = customer;
        MyTaskActivity tasks = start(MyTaskActivity.class);
        until(() -> texts(page(tasks, 0)).contains("等待同意合作"));
        Common.currUser = camerist;
        MyOrderActivity orders = start(MyOrderActivity.class);
        until(() -> texts(page(orders, 0)).contains("同意合作"));
        long end = System.currentTimeMillis() + 1000;
        until(() -> System.currentTimeMillis() > end);
        // Four requests in all, two per screen for its two pages. A screen that reloaded after
        // dropping the finished row would push the count higher.
        assertEquals(4, asked[0]);
        assertFalse(texts(page(tasks, 0)).contains("儿童照"));
        assertFalse(texts(page(orders, 0)).contains("儿童照"));
    }

    @Test
    public void photographersCompletedOrdersAwaitEvaluationOrAreDone() throws Exception {
        int waiting = chosenTask();
        // Status 5 leaves this order waiting for evaluation, and status 6 below marks the other
        // one as done.
        advance(waiting, 5);
        int done = openTask("儿童照", 3);
        bid(done, camerist, "200", false);
        advance(done, 6);
        Common.currUser = camerist;
        MyOrderActivity orders = start(MyOrderActivity.class);
        click(orders, R.id.square_ll_category_2);
        until(() -> texts(page(orders, 1)).contains("儿童照"));
        String shown = texts(page(orders, 1));
        assertTrue(shown, shown.contains("等待评价") && shown.contains("已完成") && shown.contains(END) && shown.contains("婚纱照"));
        // A task that has reached status 5 has left the photographer's in-progress tab.
        assertFalse(texts(page(orders, 0)).contains("婚纱照"));
    }

    @Test
    public void completedTabsOfBothSidesStillLoadAfterTheScreenIsRecreated() throws Exception {
        int task = chosenTask();
        advance(task, 5);
        // recreate destroys the screen and builds it again, so the completed tab must still load
        // after its fragments are restored.
        MyOrderActivity orders = Robolectric.buildActivity(MyOrderActivity.class).setup().recreate().get();
        click(orders, R.id.square_ll_category_2);
        until(() -> texts(page(orders, 1)).contains("婚纱照"));
        Common.currUser = customer;
        MyTaskActivity tasks = Robolectric.buildActivity(MyTaskActivity.class).setup().recreate().get();
        click(tasks, R.id.square_ll_category_2);
        until(() -> texts(page(tasks, 1)).contains("婚纱照"));
    }

    @Test
    public void aFailedNextPageOfCompletedOrdersKeepsTheRowsAndIsAskedForAgain() throws Exception {
        // Only sets up the two users; the chosen task stays at status 1, so the completed tab
        // holds just the eleven tasks made below.
        chosenTask();
        for (int i = 1; i <= 11; i++) {
            int task = openTask("完成" + i, 1);
            bid(task, camerist, "300", false);
            advance(task, 5);
        }
        MyOrderActivity orders = start(MyOrderActivity.class);
        completedNextPageAfterAFailedOne(orders);
        Common.currUser = customer;
        // All eleven tasks belong to the customer, so the customer's completed tab pages through
        // the same rows.
        completedNextPageAfterAFailedOne(start(MyTaskActivity.class));
    }

    private static void completedNextPageAfterAFailedOne(FragmentActivity screen) {
        click(screen, R.id.square_ll_category_2);
        PullToRefreshListView pull = find(page(screen, 1), PullToRefreshListView.class);
        ListView list = pull.getRefreshableView();
        // The first page holds ten rows, and the eleventh comes only from a second request.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        failNextPage(pull);
        // The failed page must keep the ten rows shown, so the empty placeholder stays hidden.
        assertEquals(View.GONE, page(screen, 1).findViewById(R.id.iv_nocontent).getVisibility());
        pull.setRefreshing(false);
        until(() -> list.getAdapter().getCount() == 11);
    }

    @Test
    public void theCompletedTabOpenedWhileItLoadsShowsEachOrderOnce() throws Exception {
        advance(chosenTask(), 5);
        // One completed order for the photographer, which is returned for every request whatever
        // its Status.
        JSONObject done = api("API/MyTask/GetTaskList", "PersonId", camerist.getId() + "", "Status", "1", "page", "1", "pageindex", "10");
        AtomicBoolean answer = new AtomicBoolean();
        AtomicInteger asked = new AtomicInteger();
        server.route("API/MyTask/GetTaskList", req -> {
            // Holds each request for up to 500 × 20 ms, ten seconds, until the flag is set. This
            // lets the tab be opened while the first loads are still pending.
            for (int i = 0; i < 500 && !answer.get(); i++) Thread.sleep(20);
            asked.incrementAndGet();
            return done;
        });
        MyOrderActivity orders = start(MyOrderActivity.class);
        click(orders, R.id.square_ll_category_2);
        answer.set(true);
        long end = System.currentTimeMillis() + 1000;
        // Three requests are expected, and the count must still be three after a further second.
        // The completed page must then show the single order only once.
        until(() -> asked.get() == 3 && System.currentTimeMillis() > end);
        assertEquals(1, find(page(orders, 1), ListView.class).getAdapter().getCount());
    }

    // ---- 46, 49, 50: the customer's completed tasks and bask shows

    @Test
    public void customersCompletedTasksOfferTheEvaluationWhichPostsABaskShow() throws Exception {
        int task = chosenTask();
        advance(task, 5);
        int done = openTask("儿童照", 3);
        bid(done, camerist, "200", false);
        // Status 7 puts this task on the completed tab without the evaluation button, while the
        // status-5 task keeps the button.
        advance(done, 7);
        Common.currUser = customer;
        // The index extra 1 opens the screen on its completed page. The controller is kept so the
        // screen can be paused and resumed later.
        ActivityController<MyTaskActivity> controller = Robolectric.buildActivity(MyTaskActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyTaskActivity.class).putExtra("index", 1)).setup();
        MyTaskActivity tasks = controller.get();
        until(() -> texts(page(tasks, 1)).contains("儿童照"));
        String shown = texts(page(tasks, 1));
        assertTrue(shown, shown.contains("评价") && shown.contains("已完成") && shown.contains(END));

        clickText(page(tasks, 1), "评价");
        PingjiaActivity pingjia = start(PingjiaActivity.class, shadowOf(tasks).getNextStartedActivity());
        // The evaluation form is filled in with the chosen photographer's name.
        assertEquals("阿光", text(pingjia, R.id.add_bask_et));
        type(pingjia, R.id.editText1, "婚纱照拍得很美");
        chooseType(pingjia, "婚纱");
        pickPhotos(pingjia, "a.jpg");
        // With one picked photo, the result is shot 1 and shot 2 in that order, because a.jpg is
        // removed in the viewer.
        shotRemovedShot(pingjia, 1);
        click(pingjia, R.id.dock_right_tv);
        untilToast("晒单成功");
        until(pingjia::isFinishing);
        assertEquals(6, status(task));
        // Pausing and resuming makes the list load again, after which the evaluated task no longer
        // offers 评价.
        controller.pause().resume();
        until(() -> !texts(page(tasks, 1)).contains("评价"));
        // The show posted by the evaluation is stored as a case with CaseType 1.
        JSONObject show = server.db.first("case", c -> c.optInt("CaseType") == 1);
        assertEquals("婚纱照拍得很美", show.getString("Title"));
        JSONArray photos = show.getJSONArray("PhotoList");
        for (int i = 0; i < 2; i++) {
            assertEquals("shot " + (i + 1), new String(server.files.get(photos.getJSONObject(i).getString("ImgUrl"))));
        }
    }

    @Test
    public void customerPostsABaskShowWithAChosenCoverFromMyBaskShows() throws Exception {
        int task = chosenTask();
        advance(task, 5);
        Common.currUser = customer;
        MyBaskShowActivity shows = start(MyBaskShowActivity.class);
        // The customer has no shows yet, so the empty placeholder appears once loading ends.
        until(() -> shows.findViewById(R.id.iv_nocontent).getVisibility() == View.VISIBLE);
        tap(shows, "发布晒单");
        AddBaskActivity add = start(AddBaskActivity.class, shadowOf(shows).getNextStartedActivity());
        // The screen loads the customer's partners first; its progress bar must be gone before any
        // input.
        until(() -> add.findViewById(R.id.common_progressbar).getVisibility() == View.GONE);
        click(add, R.id.dock_right_tv);
        assertEquals("请选择合作的摄影师", toast());
        // The view tagged "1" in the partner row opens the popup list of partner photographers.
        add.findViewById(R.id.add_bask_ll).findViewWithTag("1").performClick();
        tapPopupRow("阿光");
        assertEquals("阿光", text(add, R.id.add_bask_et));
        type(add, R.id.editText1, "我们的婚纱照");
        chooseType(add, "婚纱");
        chooseType(add, "外景");
        // Picks a.jpg and b.jpg; the bytes are returned so the cover can be compared with b.jpg
        // later.
        byte[][] photos = pickPhotos(add, "a.jpg", "b.jpg");

        View grid = add.findViewById(R.id.mGridview_add_representative);
        // Photo tiles are looked up by integer tags; tile 2 is b.jpg, the second photo picked.
        until(() -> grid.findViewWithTag(2) != null);
        grid.findViewWithTag(2).performClick();
        IntentForResult see = shadowOf(add).getNextStartedActivityForResult();
        ImageToSeeActivity viewer = start(ImageToSeeActivity.class, see.intent);
        // The viewer counts from 1, so the second of two photos shows 2/2.
        assertEquals("2/2", text(viewer, R.id.dock_center_tv));
        tap(viewer, "设为封面");
        shadowOf(add).receiveResult(see.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        // Setting the cover stores its zero-based position, 1 for b.jpg.
        assertEquals(1, Common.index);
        shotRemovedShot(add, 2); // b.jpg stays the cover

        click(add, R.id.dock_right_tv);
        untilToast("晒单成功");
        until(() -> add.findViewById(R.id.common_progressbar).getVisibility() == View.GONE);
        assertTrue(add.isFinishing());
        assertEquals(6, status(task));
        JSONObject show = server.db.first("case", c -> c.optInt("CaseType") == 1);
        // Both chosen types are joined with a comma and a space, and the show is linked to the
        // photographer and to the task.
        assertEquals(Arrays.asList("我们的婚纱照", "婚纱, 外景", camerist.getId(), task),
                Arrays.asList(show.getString("Title"), show.getString("AttrSort"), show.getInt("PersonId"), show.getInt("TaskId")));
        JSONArray list = show.getJSONArray("PhotoList");
        // The cover is first in the photo list, followed by the two shots.
        assertArrayEquals(photos[1], server.files.get(list.getJSONObject(0).getString("ImgUrl")));
        for (int i = 1; i < 3; i++) {
            assertEquals("shot " + i, new String(server.files.get(list.getJSONObject(i).getString("ImgUrl"))));
        }
    }

    @Test
    public void baskShowNeedsAPartnerPhotographer() throws Exception {
        customer = user("13900000001", 1, "小美", null);
        AddBaskActivity add = start(AddBaskActivity.class);
        // The customer has no chosen photographer, so the screen toasts and closes at once.
        untilToast("您还没有合作的摄影师");
        assertTrue(add.isFinishing());
    }

    @Test
    public void myBaskShowsListTheShowsIPosted() throws Exception {
        int task = chosenTask();
        advance(task, 5);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "show.jpg");
        write(photo, "show".getBytes(StandardCharsets.UTF_8));
        // Posts a show directly through HttpTool, with the photo sent as a multipart file under
        // the field name images, without using the add screen.
        HttpTool.postHttp("API/MyOrderShow/ShowOrder", Map.of("UserId", customer.getId() + "", "TaskId", task + "",
                "Title", "海边婚纱照", "AttrSort", "婚纱, 外景"), List.of(photo), "images");
        Common.currUser = customer;
        MyBaskShowActivity shows = start(MyBaskShowActivity.class);
        until(() -> screen(shows).contains("海边婚纱照"));
        assertTrue(screen(shows).contains("婚纱, 外景"));
        assertEquals(View.GONE, shows.findViewById(R.id.iv_nocontent).getVisibility());
    }

    // ---- helpers

    /** Registers a user of the group with a profile name (then sex set), a safety code 123456 and a balance; logs in. */
    private UserEntity user(String mobile, int group, String name, String balance) throws Exception {
        // A name means a new profile: logIn registers or logs in the user, then the profile gets
        // the name and sex, and the safety code is set.
        if (name != null) {
            int id = logIn(mobile, PWD, group).getId();
            api("API/SetUp/ModfiyUserBasic", "userId", id + "", "userName", name, "nickName", name, "sex", "女");
            // The safety code is sent hashed twice: the MD5 of 123456 is cut from index 16, and
            // that part is hashed again.
            api("API/UserCenter/SetSafeCode", "UserId", id + "", "safecode", MD5.getMD5(MD5.getMD5("123456").substring(16)));
        }
        // A balance is added by creating a recharge order and paying it through Alipay. The user's
        // id is read from the database, because the name branch may have been skipped.
        if (balance != null) {
            String id = server.db.first("user", u -> mobile.equals(u.optString("mobile"))).getInt("id") + "";
            String order = api("API/UserCenter/GetOrderNum", "UserId", id, "Types", "3", "ChargeType", "1", "tmoney", balance).getString("Data");
            paidByAlipay(order);
        }
        // Logging in again makes this user current and returns it, so the last user() call decides
        // who is logged in.
        return logInAs(mobile, PWD);
    }

    /** A task of the customer, open for bids at once, priced 300. */
    private int openTask(String title, int category) throws Exception {
        // Zero review seconds let the task open for bids at once; the setting stays in force until
        // it is changed again.
        server.data.setProperty("task.review.seconds", "0");
        return publish(title, category);
    }

    private int publish(String title, int category) throws Exception {
        // Only categories 1 to 3 have a name here; category 2, for example, gives 婚纱. Every task
        // is priced 300 and ends on END.
        JSONObject reply = api("API/Task/SubmitTask", "UserId", customer.getId() + "", "UserName", "小美", "CategoryId", category + "",
                "CategoryName", new String[] {"写真", "婚纱", "儿童"}[category - 1], "Title", title, "Summary", "海边拍摄", "Money", "300", "EndDate", END, "City", "杭州");
        assertEquals(reply.toString(), "y", reply.getString("Status"));
        // Returns the id of the first task with this title, so titles must differ within one test.
        return server.db.first("task", t -> title.equals(t.optString("Title"))).getInt("id");
    }

    /** "婚纱照" of the customer with 阿光's bid, chosen by the customer (job 40); 阿光 is logged in. */
    private int chosenTask() throws Exception {
        customer = user("13900000001", 1, "小美", null);
        camerist = user("13900000002", 2, "阿光", null);
        int task = openTask("婚纱照", 2);
        bid(task, camerist, "300", false);
        advance(task, 1);
        return task;
    }

    /**
     * IsHideMoney is sent as "1" or "0", and every bid promises completion in 3天.
     */
    private void bid(int task, UserEntity who, String money, boolean hide) throws Exception {
        JSONObject reply = api("API/Square/SubmitOrder", "UserId", who.getId() + "", "TaskId", task + "", "Money", money,
                "CompleteTime", "3天", "Summary", "", "IsHideMoney", hide ? "1" : "0", "IsEndOvert", "0");
        assertEquals(reply.toString(), "y", reply.getString("Status"));
    }

    /** Moves the task through the server, as both sides would, up to the status (3 paid by Alipay). */
    private void advance(int task, int to) throws Exception {
        // The detail is requested before the status is read.
        api("API/Task/GetTaskDetail", "TaskID", task + "");
        // Steps from the current status up to to, one at a time; nothing happens when the task is
        // already there. For example, from 1 to 4 it sets 2, pays 3 and sets 4.
        for (int next = status(task) + 1; next <= to; next++) {
            JSONObject t = server.db.byId("task", task);
            // Step 3 is the escrow payment, made by the task's owner for its Money through an
            // Alipay order.
            if (next == 3) {
                String order = api("API/UserCenter/GetOrderNum", "UserId", t.getInt("UserId") + "", "Types", "0",
                        "TaskId", task + "", "ChargeType", "1", "tmoney", t.getString("Money")).getString("Data");
                assertEquals("y", paidByAlipay(order).getString("Status"));
            } else {
                // Only step 1 names a photographer, taken from the first bid on the task, so a bid
                // must exist before the task reaches status 1.
                String person = next == 1 ? server.db.first("bid", b -> b.optInt("TaskID") == task).getInt("UserId") + "" : "";
                JSONObject reply = api("API/Task/SetOrderStatus", "TaskId", task + "", "PhotographerId", person, "Status", next + "");
                assertEquals(reply.toString(), "y", reply.getString("Status"));
            }
        }
    }

    private int status(int task) {
        // optInt also reads a Status stored as a numeric string, and gives 0 when the field is
        // missing.
        return server.db.byId("task", task).optInt("Status");
    }

    private static Intent detail(int task) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindServiceDetailActivity.class).putExtra("TID", task);
        // Puts the server's current detail into the Intent as a FindServiceEntity, as the square
        // would pass it.
        JSONObject data = api("API/Task/GetTaskDetail", "TaskID", task + "").getJSONObject("Data");
        return intent.putExtra("findServiceEntity", com.melnoza.bingo.entity.FindServiceEntity.getInstance(data));
    }

    /** Takes "shot 1" after the grid's photos, removes the first photo in the viewer, takes "shot 2". */
    private static void shotRemovedShot(Activity a, int photos) throws Exception {
        // In the photo grid, the string tag "0" is the add tile, and integer tags count the photos
        // from 1.
        View grid = a.findViewById(R.id.mGridview_add_representative);
        grid.findViewWithTag("0").performClick();
        shoot(a, "shot 1");
        // Waits for the new shot's tile, one past the photos already there.
        until(() -> grid.findViewWithTag(photos + 1) != null);
        // publish_message_image is the first photo's image in the grid, which the viewer then
        // deletes.
        grid.findViewById(R.id.publish_message_image).performClick();
        IntentForResult see = shadowOf(a).getNextStartedActivityForResult();
        ImageToSeeActivity viewer = start(ImageToSeeActivity.class, see.intent);
        click(viewer, R.id.image_to_see_delete);
        click(viewer, R.id.dock_left_iv);
        shadowOf(a).receiveResult(see.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        // With one photo removed, the tile one past the original count disappears again.
        until(() -> grid.findViewWithTag(photos + 1) == null);
        grid.findViewWithTag("0").performClick();
        shoot(a, "shot 2");
    }

    /** The payment screen of the chosen task's escrow, as the customer's task list opens it, the balance ticked. */
    private OrderPaymentActivity escrowWithTheBalance(String balance) throws Exception {
        int task = chosenTask();
        advance(task, 2);
        customer = user("13900000001", 1, null, balance);
        // Sets the shared task entity directly instead of passing through the task list and the
        // code screen, so the payment screen can be started without an Intent.
        Common.findServiceEntity = com.melnoza.bingo.entity.FindServiceEntity.getInstance(
                api("API/Task/GetTaskDetail", "TaskID", task + "").getJSONObject("Data"));
        OrderPaymentActivity pay = start(OrderPaymentActivity.class);
        click(pay, R.id.cb_my_order_payment_yue);
        return pay;
    }

    private static void pickDate(Activity a, int year, int month, int day) {
        // Makes the date picker's dialog fragment show now, so that getLatestDialog returns it.
        a.getFragmentManager().executePendingTransactions();
        android.app.DatePickerDialog dialog = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets any work posted by the dialog run before the date field is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The city screen started for a result: searches, taps the first city, hands back its result. */
    private static void pickCity(Activity from, String key) {
        IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(CityActivity.class.getName(), request.intent.getComponent().getClassName());
        CityActivity city = start(CityActivity.class, request.intent);
        type(city, R.id.city_search_et, key);
        // The search leaves the wanted city as the first row; tapping it has to finish the screen
        // with its result.
        tapRow((ListView) city.findViewById(R.id.city_lv), 0);
        assertTrue(city.isFinishing());
        // Sends the city screen's own result code and data back to the screen that started it.
        shadowOf(from).receiveResult(request.intent, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
    }

    /** Puts the named photos in the device's pictures and picks them all through the add tile and the picker. */
    private static byte[][] pickPhotos(Activity editor, String... names) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        byte[][] bytes = new byte[names.length][];
        for (int i = 0; i < names.length; i++) {
            // Each file holds "photo " plus its name, so every photo can later be told apart by
            // its bytes.
            bytes[i] = ("photo " + names[i]).getBytes(StandardCharsets.UTF_8);
            write(new File(dir, names[i]), bytes[i]);
        }
        View grid = editor.findViewById(R.id.mGridview_add_representative);
        until(() -> grid.findViewWithTag("0") != null);
        grid.findViewWithTag("0").performClick();
        // dialog_image_tv_1 is the album choice, which opens the bucket picker for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_image_tv_1).performClick();
        IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        ImageBucketChooseActivity picker = start(ImageBucketChooseActivity.class, request.intent);
        ListView list = find(picker.getWindow().getDecorView(), ListView.class);
        // Ticks the first rows, one for each name, and the returned bytes follow the order of
        // names.
        for (int i = 0; i < names.length; i++) tapRow(list, i);
        tap(picker, "确定");
        shadowOf(editor).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return bytes;
    }

    /** Opens the type list of the bask show screen and taps the type. */
    private static void chooseType(Activity editor, String type) {
        // The view tagged "0" in the type row opens the popup list of types.
        editor.findViewById(R.id.add_representative_works_ll).findViewWithTag("0").performClick();
        tapPopupRow(type);
    }

    /** Taps the row with this text in the shown list of the latest popup (rows are wired by android:onClick). */
    private static void tapPopupRow(String text) {
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        // Only one of the two popup lists is in use at a time; a hidden list, or one without an
        // adapter, is skipped.
        for (ListView list : new ListView[] {(ListView) content.findViewById(R.id.add_bask_show_dialog_lv),
                (ListView) content.findViewById(R.id.add_representative_works_dialog_lV)}) {
            if (list.getVisibility() != View.VISIBLE || list.getAdapter() == null) continue;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Builds a fresh row view from the adapter; its click handler is set from the
                // layout, so performClick on it fires that handler.
                View row = list.getAdapter().getView(i, null, list);
                if (text.equals(((TextView) row.findViewById(R.id.add_representative_works_dialog_item_tv)).getText().toString())) {
                    row.performClick();
                    // Dismissing the popup after the tap ends it as a touch outside it would.
                    popup.dismiss(); // a touch outside
                    return;
                }
            }
        }
        // Fails the test when no shown list has a row with this text.
        throw new AssertionError("no row " + text);
    }

    private static void tapRow(ListView list, int position) {
        // Builds the row view for the position from the adapter and clicks it with the adapter's
        // item id. The adapter must already be set.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** The view of a page (0 in progress, 1 completed) of MyTaskActivity or MyOrderActivity, from its pager's tag. */
    private static View page(FragmentActivity host, int index) {
        // FragmentPagerAdapter tags each page as "android:switcher:" plus the pager id and the
        // position. A page that has not been created yet yields null, and the call then throws.
        return host.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.mViewPager + ":" + index).getView();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        // Searches depth first and checks the view itself before its children, so the first match
        // in layout order wins; null when none matches.
        if (type.isInstance(view)) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void tap(Activity a, String text) {
        clickText(a.getWindow().getDecorView(), text);
    }

    private static String screen(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    private static String screen(Dialog d) {
        return texts(d.getWindow().getDecorView());
    }

    private static String text(Activity a, int id) {
        // The view must be a TextView; its current text is returned as a String.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void write(File file, byte[] bytes) throws Exception {
        // Creates the parent folders, then writes the bytes, replacing any earlier file of the
        // same name.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }
}
