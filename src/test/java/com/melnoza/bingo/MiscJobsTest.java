package com.melnoza.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melnoza.bingo.activity.AboutActivity;
import com.melnoza.bingo.activity.AboutWeActivity;
import com.melnoza.bingo.activity.CollectionDetailActivity;
import com.melnoza.bingo.activity.DiscoverAuthorDetailActivity;
import com.melnoza.bingo.activity.EvaluationActivity;
import com.melnoza.bingo.activity.FeedbackActivity;
import com.melnoza.bingo.activity.HelpActivity;
import com.melnoza.bingo.activity.ImageToSeeActivity;
import com.melnoza.bingo.activity.MainActivity;
import com.melnoza.bingo.activity.PublishActivity;
import com.melnoza.bingo.activity.SetupActivity;
import com.melnoza.bingo.activity.TaskDetailsActivity;
import com.melnoza.bingo.activity.WebViewActivity;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.CameristEntity;
import com.melnoza.bingo.entity.UserEntity;
import com.melnoza.bingo.refresh.PullToRefreshListView;
import com.melnoza.bingo.server.StubServer;
import com.melnoza.bingo.util.HttpTool;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MiscJobsTest extends AppTest {

    @Before
    @After
    public void forgetSharedSettings() {
        Common.CustomerPhone = null;
        Common.VersionMsg = null;
        Common.PageAddress = null;
        Common.FileAddress = null;
        Common.ShareContent = null;
        // With sITelephony null the device has no phone service unless a test installs one, which
        // theServiceNumberRowDoesNothingOnADeviceWithoutAPhone relies on.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sITelephony", null);
        Common.currUser = null;
        Common.pageIndex = 0;
    }

    @Test
    public void feedbackIsKeptByTheServer() {
        FeedbackActivity feedback = start(FeedbackActivity.class);
        type(feedback, R.id.et_feedback_content, "希望能按城市筛选摄影师");
        type(feedback, R.id.et_feedback_email, "li.ming@example.com");
        clickText(feedback.getWindow().getDecorView(), "提交");
        // The thanks toast is waited for with untilToast, and the screen finishes on success.
        untilToast("感谢您的反馈");
        assertTrue(feedback.isFinishing());
        // This test's feedback is the only row in the stub's feedback table, so it is at index 0.
        JSONObject row = server.db.all("feedback").get(0);
        assertEquals("li.ming@example.com", row.optString("email"));
        assertEquals("希望能按城市筛选摄影师", row.optString("contents"));
    }

    @Test
    public void feedbackChecksContentThenEmailThenItsForm() {
        FeedbackActivity feedback = start(FeedbackActivity.class);
        View root = feedback.getWindow().getDecorView();
        // Checks run in a fixed order: empty content, then empty email, then an email of the wrong
        // form; each toast is read at once.
        clickText(root, "提交");
        assertEquals("请填写您的反馈内容", toast());
        type(feedback, R.id.et_feedback_content, "很好用");
        clickText(root, "提交");
        assertEquals("请填写邮箱地址", toast());
        // An address with no dot after the at sign counts as malformed.
        type(feedback, R.id.et_feedback_email, "li.ming@example");
        clickText(root, "提交");
        assertEquals("请填写正确的邮箱地址", toast());
        until(() -> true);
        // No feedback row was stored and the screen stays open.
        assertTrue(server.db.all("feedback").isEmpty());
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void updateCheckDownloadsTheNewerVersionAndOpensTheInstaller() throws Exception {
        new File(Common.DIR_CACHE).mkdirs(); // as WelcomeActivity leaves it at start
        // A server version equal to the app's versionCode means no update: only a toast, no
        // dialog.
        server.data.setProperty("version.code", Common.versionCode);
        AboutActivity about = start(AboutActivity.class);
        click(about, R.id.rl_about_update);
        untilToast("已是最新版本");
        assertNull(ShadowDialog.getLatestDialog());

        // One higher than versionCode counts as newer and brings up the update dialog with the
        // stub's version name and notes.
        server.data.setProperty("version.code", String.valueOf(Integer.parseInt(Common.versionCode) + 1));
        click(about, R.id.rl_about_update);
        until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // texts puts a newline after every text on the dialog: title, version, notes, then the
        // cancel and update buttons.
        assertEquals("更新\n缤果 2.0\n修复了已知问题\n优化了找服务的速度\n取消\n更新\n", texts(dialog.getWindow().getDecorView()));
        dialog.findViewById(R.id.dialog_textview_enter).performClick();
        // The installer intent is ACTION_VIEW with the APK MIME type and points at the downloaded
        // file.
        Intent install = untilStarted(about);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("下载完成", toast());
        // The progress line starts with 100 at completion, and the dialog is dismissed.
        assertTrue(((TextView) dialog.findViewById(R.id.dialog_textview_content)).getText().toString().startsWith("已完成：100"));
        assertFalse(dialog.isShowing());
        // The downloaded file, read as UTF-8 text, must equal the stub's version.bytes.
        byte[] apk = Files.readAllBytes(new File(install.getData().getPath()).toPath());
        assertEquals(server.data.getProperty("version.bytes"), new String(apk, StandardCharsets.UTF_8));
    }

    @Test
    public void eachDownloadOpensTheInstallerOnceAndAFailedOneSaysSo() throws Exception {
        new File(Common.DIR_CACHE).mkdirs();
        server.data.setProperty("version.code", String.valueOf(Integer.parseInt(Common.versionCode) + 1));
        // version.file is the server path the update downloads from; its content is replaced by
        // 100000 zero bytes.
        String path = server.data.getProperty("version.file");
        server.files.put(path, new byte[100000]); // many reads, so many progress messages
        AboutActivity about = start(AboutActivity.class);
        // temp.apk in DIR_CACHE is where the test expects the download to land.
        File apk = new File(Common.DIR_CACHE + "/temp.apk");
        for (int i = 0; i < 2; i++) {
            download(about, () -> {});
            // The download runs off the main thread, so the file's length is polled in real time,
            // for up to 15 seconds, until all 100000 bytes are written.
            long end = System.currentTimeMillis() + 15000;
            while (apk.length() < 100000 && System.currentTimeMillis() < end) Thread.sleep(10);
            Thread.sleep(200); // all progress messages wait in the queue
            // One installer intent per download: one is started and, once the queued progress
            // messages are handled, no second one follows; the second pass checks the same after
            // the first download has finished.
            untilStarted(about);
            until(() -> true);
            assertNull(shadowOf(about).getNextStartedActivity());
        }

        String host = Common.HOST;
        // Each fault is applied after the update dialog shows and before its update button is
        // tapped: a loopback address on port 1 that refuses connections, and the file removed from
        // the stub.
        Runnable[] faults = {() -> Common.HOST = "http://127.0.0.1:1/", () -> server.files.remove(path)};
        for (Runnable fault : faults) {
            // Clearing shown toasts lets untilToast find this run's failure message rather than
            // the previous one's.
            ShadowToast.reset();
            Dialog dialog = download(about, fault);
            untilToast("下载失败");
            // HOST is put back before the next fault, so only one fault applies at a time.
            Common.HOST = host;
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void customerServiceNumberFromTheServerIsDialled() throws Exception {
        List<String> dialled = answerDials();
        AboutActivity about = start(AboutActivity.class);
        TextView phone = (TextView) about.findViewById(R.id.tv_about_phone);
        until(() -> phone.getText().length() > 0);
        // The number arrives from the server after start, so the test waits for the text; dialling
        // passes it without its dashes.
        assertEquals("400-800-1234", phone.getText().toString());
        click(about, R.id.rl_about_phone);
        assertEquals(Collections.singletonList("4008001234"), dialled);
    }

    @Test
    public void theServiceNumberRowDoesNothingOnADeviceWithoutAPhone() {
        AboutActivity about = start(AboutActivity.class);
        TextView phone = (TextView) about.findViewById(R.id.tv_about_phone);
        until(() -> phone.getText().length() > 0);
        click(about, R.id.rl_about_phone);
        assertFalse(about.isFinishing());
    }

    @Test
    public void aboutAndHelpPagesComeFromTheServerAndTheirLinksOpenNewPages() throws Exception {
        AboutActivity about = start(AboutActivity.class);
        click(about, R.id.rl_about_we);
        // The about row starts a WebViewActivity whose title and loaded URL are checked; fetch
        // reads that URL from the stub over HTTP and compares it with page.about.
        WebViewActivity page = start(WebViewActivity.class, shadowOf(about).getNextStartedActivity());
        assertEquals("关于我们", ((TextView) page.findViewById(R.id.dock_center_tv)).getText().toString());
        WebView web = (WebView) page.findViewById(R.id.webView1);
        String aboutUrl = shadowOf(web).getLastLoadedUrl();
        assertEquals(server.data.getProperty("page.about"), fetch(aboutUrl));

        String link = Common.HOST + "NewsArticle/Help";
        // The String overload of shouldOverrideUrlLoading answers true and opens the link in a new
        // WebViewActivity that carries the current title and the link as url.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("关于我们", next.getStringExtra("title"));
        assertEquals(link, next.getStringExtra("url"));
        WebViewClient client = shadowOf(web).getWebViewClient(); // a redirect and a script load in place
        // With the request overload only a request with a user gesture opens a new page; without
        // one the client answers false, redirect or not, and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(web, request(link, false, true)));
        assertFalse(client.shouldOverrideUrlLoading(web, request(link, false, false)));
        assertNull(shadowOf(page).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, request(link, true, false)));
        assertEquals(link, shadowOf(page).getNextStartedActivity().getStringExtra("url"));

        // A user is logged in before the setup screen starts; its help row and the publish
        // screen's right dock text both open the help page, whose content matches page.help.
        logIn("13800000901", "secret1", 1);
        SetupActivity setup = start(SetupActivity.class);
        click(setup, R.id.rl_help);
        next = shadowOf(setup).getNextStartedActivity();
        assertEquals("帮助", next.getStringExtra("title"));
        assertEquals(server.data.getProperty("page.help"), fetch(next.getStringExtra("url")));
        PublishActivity publish = start(PublishActivity.class);
        click(publish, R.id.dock_right_tv);
        next = shadowOf(publish).getNextStartedActivity();
        assertEquals("帮助", next.getStringExtra("title"));
        assertEquals(server.data.getProperty("page.help"), fetch(next.getStringExtra("url")));
    }

    @Test
    public void shareTextIsFetchedOnceAndHandedToTheSharePanel() throws Exception {
        // Counting starts before any screen opens, so every fetch the app makes is seen.
        AtomicInteger fetches = countShareFetches();
        int author = logIn("13800000902", "secret1", 1).getId();
        DiscoverAuthorDetailActivity detail = start(DiscoverAuthorDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DiscoverAuthorDetailActivity.class).putExtra("userid", author));
        click(detail, R.id.dock_right_iv);
        until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog panel = ShadowDialog.getLatestDialog();
        String shown = texts(panel.getWindow().getDecorView());
        // The panel text begins with BINGO and the share content and includes the share URL and
        // the image URL built from HOST; passing shown as the message prints the whole text if an
        // assertion fails.
        assertTrue(shown, shown.startsWith("BINGO\n" + server.data.getProperty("share.content")));
        assertTrue(shown, shown.contains(server.data.getProperty("share.url")));
        assertTrue(shown, shown.contains(Common.HOST + "img/ShareImg.png"));
        panel.dismiss();

        // A second tap shows a new panel, told apart from the dismissed one by identity, yet the
        // fetch count stays 1, so the share text is kept after its first fetch.
        click(detail, R.id.dock_right_iv);
        until(() -> ShadowDialog.getLatestDialog() != panel);
        assertEquals(1, fetches.get());
    }

    @Test
    public void feedShareSaysSoWhenItsTextCannotBeFetchedAndTriesAgainNextTime() throws Exception {
        UserEntity user = logIn("13800000903", "secret1", 1);
        api("API/Say/AddSay", "userId", String.valueOf(user.getId()), "content", "今天的晚霞");
        // The real share reply is saved before the route is made to fail, so it can be put back
        // later.
        JSONObject reply = api("API/UserCenter/Share");
        server.route("API/UserCenter/Share", req -> StubServer.fail("系统繁忙"));
        // pageIndex 2 opens MainActivity on the page at fragment index 2, whose view holds the
        // feed with the say just added.
        Common.pageIndex = 2;
        start(MainActivity.class);
        View feed = MainActivity.fragmentsList.get(2).getView();
        until(() -> texts(feed).contains("今天的晚霞"));
        View share = feed.findViewById(R.id.ll_discover_fragment_item_share);
        share.performClick();
        // A failed fetch shows a toast and no share panel.
        untilToast("分享内容获取失败");
        assertNull(ShadowDialog.getLatestDialog());

        // With the real reply back, tapping the same item fetches again and shows the panel, so
        // the failure did not stick.
        server.route("API/UserCenter/Share", req -> reply);
        share.performClick();
        until(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .startsWith("BINGO\n" + server.data.getProperty("share.content")));
    }

    @Test
    public void collectionDetailShowsTheCaseAndTakesComments() throws Exception {
        UserEntity camerist = logIn("13800000904", "secret1", 2);
        // A three-byte file serves as the case's photo, sent in the multipart field images.
        File photo = File.createTempFile("case", ".jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        HashMap<String, String> form = new HashMap<String, String>();
        form.put("UserId", String.valueOf(camerist.getId()));
        form.put("Title", "海边婚纱");
        form.put("CaseType", "0");
        form.put("Money", "800");
        form.put("AttrSort", "2");
        form.put("selectId", "0");
        // The case is added straight through HttpTool rather than through the screens.
        HttpTool.postHttp("API/UserCenter/AddCase", form, photo, "images");
        // The only case row gives the id the detail screen needs.
        int caseId = server.db.all("case").get(0).getInt("id");
        // The detail screen takes the owner as a serializable CameristEntity, built from the
        // stub's photographer detail asked with loginid 0.
        CameristEntity entity = CameristEntity.getInstance(api("API/Square/GetPhotographerDetail",
                "userid", String.valueOf(camerist.getId()), "loginid", "0").getJSONObject("Data"));

        CollectionDetailActivity detail = start(CollectionDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CollectionDetailActivity.class)
                        .putExtra("CameristEntity", entity).putExtra("CaseId", caseId));
        ListView list = ((PullToRefreshListView) detail.findViewById(R.id.pull_list_view)).getRefreshableView();
        until(() -> texts(list).contains("海边婚纱"));

        // Submission checks run in order: empty comment, then no logged-in user; Common.currUser
        // is cleared only for the second check and restored for the real post.
        click(detail, R.id.ll_discover_detail_submit);
        assertEquals("请输入评论内容", toast());
        type(detail, R.id.et_discover_detail_comment, "光线很美");
        Common.currUser = null;
        click(detail, R.id.ll_discover_detail_submit);
        assertEquals("您还没有登录", toast());
        Common.currUser = camerist;
        click(detail, R.id.ll_discover_detail_submit);
        until(() -> texts(list).contains("光线很美"));
        // The case now shows a comment count of 1, and the stored row keeps the text and the
        // poster's id.
        assertTrue(texts(list).contains("评论 1"));
        JSONObject comment = server.db.all("comment").get(0);
        assertEquals("光线很美", comment.optString("content"));
        assertEquals(camerist.getId(), comment.optInt("user_id"));

        // A top refresh shows each comment once; a failed next page comes with the next pull; a failed post
        // keeps the text and the comments; a sent one reloads from page 1, headed by it.
        for (int i = 2; i <= 11; i++) {
            // Comments 2 to 11 make 11 in all, added straight through the stub.
            api("API/Square/CommentCase", "JectId", "" + caseId, "UserID", "" + camerist.getId(), "Comment", "评论" + i);
        }
        PullToRefreshListView pull = (PullToRefreshListView) detail.findViewById(R.id.pull_list_view);
        pull.setRefreshing(true);
        until(() -> !pull.isRefreshing());
        // Adapter counts include one row besides the comments: 11 after the top refresh and 12
        // once the next page adds comment 11 means 10 comments per page.
        assertEquals(11, list.getAdapter().getCount());
        // failOnce makes the next comment-list call fail; the first pull up fails and ends, and
        // the second pull loads the page that failed.
        failOnce("API/Square/CaseCommentsList");
        pull.setRefreshing(false);
        until(() -> !pull.isRefreshing());
        pull.setRefreshing(false);
        until(() -> list.getAdapter().getCount() == 12);
        // A failed post keeps the typed text and the 12 rows; resending succeeds and reloads from
        // page 1, so the count falls back to 11 with the new comment among them.
        failOnce("API/Square/CommentCase");
        type(detail, R.id.et_discover_detail_comment, "再来一张");
        click(detail, R.id.ll_discover_detail_submit);
        untilToast("系统繁忙");
        assertEquals("再来一张", ((TextView) detail.findViewById(R.id.et_discover_detail_comment)).getText().toString());
        assertEquals(12, list.getAdapter().getCount());
        click(detail, R.id.ll_discover_detail_submit);
        until(() -> list.getAdapter().getCount() == 11 && texts(list).contains("再来一张"));
    }

    @Test
    public void evaluationPicksATypeAndTakesAtMostNinePhotos() throws Exception {
        EvaluationActivity evaluation = start(EvaluationActivity.class);
        // The type field opens a popup list; populateItems builds its rows so row 1 can be
        // clicked.
        click(evaluation, R.id.evaluation_type_et);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView types = (ListView) popup.getContentView().findViewById(R.id.add_representative_works_dialog_lV);
        shadowOf(types).populateItems();
        types.getChildAt(1).performClick();
        assertEquals("婚纱", ((TextView) evaluation.findViewById(R.id.evaluation_type_et)).getText().toString());
        assertFalse(popup.isShowing());

        GridView grid = (GridView) evaluation.findViewById(R.id.mGridview_add_representative);
        // Each round taps the grid's last cell, the add cell, chooses the camera in the dialog,
        // writes a one-byte file at the EXTRA_OUTPUT path as a camera would, and returns
        // RESULT_OK.
        for (int i = 0; i < 9; i++) {
            shadowOf(grid).populateItems();
            grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.publish_message_image).performClick();
            Dialog choose = ShadowDialog.getLatestDialog();
            choose.findViewById(R.id.dialog_image_tv_0).performClick();
            Intent camera = shadowOf(evaluation).getNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
            shot.getParentFile().mkdirs();
            Files.write(shot.toPath(), new byte[] {1});
            shadowOf(evaluation).receiveResult(camera, Activity.RESULT_OK, null);
            until(() -> true);
        }
        // Nine photos plus the add cell make 10 grid items; one more tap on the add cell is
        // refused with a toast.
        assertEquals(10, grid.getAdapter().getCount());
        shadowOf(grid).populateItems();
        grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.publish_message_image).performClick();
        assertEquals("最多只能上传9张图片", toast());
    }

    @Test
    public void evaluationKeepsAPhotoTakenBeforeAnotherIsRemoved() throws Exception {
        EvaluationActivity evaluation = start(EvaluationActivity.class);
        GridView grid = (GridView) evaluation.findViewById(R.id.mGridview_add_representative);
        // Two shots are taken, the first is removed through the viewer, then a third is taken;
        // shoot leaves each label as the content of its photo file, which the last lines read
        // back.
        for (String shot : new String[] {"shot 0", "shot 1", null, "shot 2"}) { // null: the first removed
            shadowOf(grid).populateItems();
            // A null step taps cell 0 to open that photo; the other steps tap the last cell to add
            // one.
            grid.getChildAt(shot == null ? 0 : grid.getChildCount() - 1).findViewById(R.id.publish_message_image).performClick();
            if (shot != null) {
                shoot(evaluation, shot);
            } else {
                Intent see = shadowOf(evaluation).getNextStartedActivityForResult().intent;
                ImageToSeeActivity viewer = start(ImageToSeeActivity.class, see);
                click(viewer, R.id.image_to_see_delete);
                click(viewer, R.id.dock_left_iv);
                // The viewer's result code and intent, after delete and back, are handed to the
                // evaluation screen as its activity result.
                shadowOf(evaluation).receiveResult(see, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
            }
            until(() -> true);
        }
        shadowOf(grid).populateItems();
        grid.getChildAt(0).findViewById(R.id.publish_message_image).performClick(); // the viewer gets the photos
        List<String> shots = new ArrayList<String>();
        // Reading each file's content rather than its path shows which photos the list refers to:
        // the removed first photo is gone and the one taken before the removal remains.
        for (String uri : Common.imageToSeeList) shots.add(new String(Files.readAllBytes(new File(Uri.parse(uri).getPath()).toPath())));
        assertEquals(Arrays.asList("shot 1", "shot 2"), shots);
    }

    @Test
    public void taskDetailsSwitchesBetweenItsTwoTabs() {
        TaskDetailsActivity task = start(TaskDetailsActivity.class);
        assertEquals("任务详情", ((TextView) task.findViewById(R.id.dock_center_tv)).getText().toString());
        // The second tab hides the detail block and shows the progress block; the first tab swaps
        // them back.
        click(task, R.id.square_ll_category_2);
        assertEquals(View.GONE, task.findViewById(R.id.service_detail_ll_0).getVisibility());
        assertEquals(View.VISIBLE, task.findViewById(R.id.service_progress_ll_1).getVisibility());
        click(task, R.id.square_ll_category_1);
        assertEquals(View.VISIBLE, task.findViewById(R.id.service_detail_ll_0).getVisibility());
        assertEquals(View.GONE, task.findViewById(R.id.service_progress_ll_1).getVisibility());
        click(task, R.id.dock_left_iv);
        assertTrue(task.isFinishing());
    }

    @Test
    public void staticAboutAndHelpScreensOpenAndClose() {
        // Both screens show their title in the centre of the dock and finish from the left dock
        // image.
        Activity[] screens = {start(AboutWeActivity.class), start(HelpActivity.class)};
        String[] titles = {"关于我们", "帮助"};
        for (int i = 0; i < screens.length; i++) {
            assertEquals(titles[i], ((TextView) screens[i].findViewById(R.id.dock_center_tv)).getText().toString());
            click(screens[i], R.id.dock_left_iv);
            assertTrue(screens[i].isFinishing());
        }
    }

    /** Stands in the phone service that AboutActivity reaches by reflection; answers the numbers dialled. */
    private static List<String> answerDials() throws Exception {
        // The interface is loaded by name because it is an internal platform type.
        List<String> dialled = new ArrayList<String>();
        Class<?> type = Class.forName("com.android.internal.telephony.ITelephony");
        // Each dial call records its number; hashCode answers 0 because its int result cannot be
        // unboxed from null, and every other call answers null.
        Object phone = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            if ("dial".equals(method.getName())) dialled.add((String) args[0]);
            return "hashCode".equals(method.getName()) ? 0 : null;
        });
        // Installs the proxy into TelephonyManager's static field; forgetSharedSettings clears it
        // again.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sITelephony", phone);
        return dialled;
    }

    /** Taps 更新 and, once the new version's dialog shows, does the step and taps the dialog's 更新; answers the dialog. */
    private static Dialog download(AboutActivity about, Runnable step) {
        // Remembering the dialog shown before the tap lets the wait end only when a new dialog
        // appears, not on one left from an earlier round.
        Dialog before = ShadowDialog.getLatestDialog();
        click(about, R.id.rl_about_update);
        until(() -> ShadowDialog.getLatestDialog() != before);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The step runs while the dialog is up but before its update button is tapped, so a fault
        // it sets affects only the download.
        step.run();
        dialog.findViewById(R.id.dialog_textview_enter).performClick();
        return dialog;
    }

    /** A main-frame request for the URL, as WebView hands it to its client. */
    private static WebResourceRequest request(String url, boolean gesture, boolean redirect) {
        // The proxy answers getUrl with the parsed URL, and hasGesture and isRedirect with the
        // given flags; any other call answers true, which covers isForMainFrame.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (self, method, args) -> method.getName().equals("getUrl")
                        ? Uri.parse(url) : method.getName().equals("hasGesture") ? gesture
                        : method.getName().equals("isRedirect") ? redirect : true);
    }

    /** Counts the app's fetches of the share text, answering them as before. */
    private AtomicInteger countShareFetches() throws Exception {
        AtomicInteger count = new AtomicInteger();
        // The real reply is read first so the route can answer with it.
        JSONObject reply = api("API/UserCenter/Share");
        server.route("API/UserCenter/Share", req -> {
            count.incrementAndGet();
            // Each answer is a fresh parse of the saved reply, so the app never gets the same
            // object twice.
            return new JSONObject(reply.toString());
        });
        return count;
    }

    private static String fetch(String url) throws Exception {
        // Reads the whole body and decodes it as UTF-8 to compare with the stub's page text.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
