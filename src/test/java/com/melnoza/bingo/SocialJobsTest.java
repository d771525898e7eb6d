/*
 * Robolectric tests drive the app's social screens (collections, followings and fans, Discover
 * posts and comments, bask shows and works albums) against the StubServer held in server. Each
 * test seeds users, tasks, posts or albums through the same API paths the app calls, using the
 * helpers at the end. It then starts activities, taps views and waits until lists, toasts or
 * labels settle, and checks both the screen and the records in server.db. Several tests make one
 * path fail once, or hold its answer behind a CountDownLatch, to exercise paging, retry and
 * lifecycle handling. Static fields of Common carry state between screens, so resetShared puts
 * them back after every test.
 */
package com.melnoza.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoza.bingo.activity.*;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.DiscoverEntity;
import com.melnoza.bingo.refresh.PullToRefreshListView;
import com.melnoza.bingo.server.StubServer;
import com.melnoza.bingo.util.HttpTool;
import com.nui.multiphotopicker.view.ImageBucketChooseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Jobs 71-92: collections, following and fans, Discover posts and comments, bask shows, works albums. */
public class SocialJobsTest extends AppTest {

    /**
     * Common keeps screen-to-screen state in static fields that outlive each activity. A value one
     * test leaves set, such as a selected photo index, a delete flag or the page MainActivity
     * starts on, would otherwise reach the next test, so each one is put back to a starting value
     * here.
     */
    @After
    public void resetShared() {
        // Following from an author's page sets this to 1; see
        // followsAndUnfollowsFromTheAuthorsPageButNotOneself.
        Common.isAttrModify = 0;
        Common.isDelDiscover = false;
        Common.discoverEntity = null;
        Common.myBaskShowEntity = null;
        // Cleared in place rather than reassigned, so the same list object stays in Common for the
        // next test.
        Common.imageToSeeList.clear();
        Common.selectIndex = 0;
        // The viewer's face button sets Common.index to the position of the photo it was opened on
        // (1 in addsAnAlbumWithPickedPhotosAndAChosenCover).
        Common.index = 0;
        Common.imageToSeeIshow = false;
        Common.imageToSeeIshowDetele = false;
        Common.imageToSeeIshowFace = false;
        Common.imageToSeeIshowComm = false;
        // meRow and feed set pageIndex before they start MainActivity, and then read the fragment
        // at that index.
        Common.pageIndex = 0;
    }

    // ---- K. Collections ----

    @Test
    public void customerOpensCollectedPhotographersAndTasksFromTheMePage() throws Exception {
        // Group 1 is a customer and group 2 a photographer, as the me-page index passed to meRow
        // below shows (3 for customers, 4 for photographers). me is the user who uses the screens;
        // user only adds other accounts.
        int me = me("13900000001", 1);
        int camerist = user("13900000002", 2);
        int task = task(user("13900000003", 1), "亲子写真");
        // Collect type 2 takes a user id and type 3 a task id. The task is collected last and the
        // list is newest first, so the task is row 0 and the photographer is row 1.
        collect(me, 2, camerist);
        collect(me, 3, task);

        MyCollectionActivity a = meRow(3, R.id.rl_my_collection, MyCollectionActivity.class);
        ListView list = list(a, R.id.my_collection_pull_list_view);
        assertEquals("亲子写真", name(row(list, 0)));
        assertEquals("13900000002", name(row(list, 1)));

        // A task row opens the task detail with the task id as TID; a photographer row opens the
        // photographer page with the id as userid.
        row(list, 0).performClick();
        Intent detail = next(a, FindServiceDetailActivity.class);
        assertEquals(task, detail.getIntExtra("TID", -1));
        row(list, 1).performClick();
        assertEquals(camerist, next(a, CameristDetailActivtiy.class).getIntExtra("userid", -1));
    }

    /**
     * Mobiles 13900000012, 13 and 14 are collected in that order. Newest first, the rows read 14,
     * 13, 12, so removing positions 0 and 2 leaves 13 alone, both on screen and in the collect
     * table.
     */
    @Test
    public void customerRemovesSeveralCollectionsAtOnce() throws Exception {
        int me = me("13900000011", 1);
        for (int i = 2; i <= 4; i++) collect(me, 2, user("1390000001" + i, 2));

        MyCollectionActivity a = start(MyCollectionActivity.class);
        ListView list = list(a, R.id.my_collection_pull_list_view);
        removeRows(a, list, 0, 2);
        untilRows(list, 1);
        assertEquals("13900000013", name(row(list, 0)));
        assertEquals(1, server.db.all("collect").size());
        // The dock label reads 编辑 outside edit mode, 取消 in edit mode with nothing ticked, and 删除
        // once a row is ticked; 编辑 here shows that finishing the delete left edit mode.
        assertEquals("编辑", text(a, R.id.dock_right_tv));
    }

    /**
     * The second collection is added after the tick, so only a pull from the top can bring it in.
     * Once it shows as row 0, neither of the two rows may still carry a tick.
     */
    @Test
    public void aRefreshInEditModeDropsTheChecks() throws Exception {
        int me = me("13900000241", 1);
        collect(me, 2, user("13900000242", 2));
        MyCollectionActivity a = start(MyCollectionActivity.class);
        ListView list = list(a, R.id.my_collection_pull_list_view);
        tickTheFirstRow(a, list);
        collect(me, 2, user("13900000243", 2));
        PullToRefreshListView pull = (PullToRefreshListView) a.findViewById(R.id.my_collection_pull_list_view);
        // In these tests setRefreshing(true) is the pull from the top that reloads the first page,
        // and setRefreshing(false) is the pull from the bottom that asks for the next page.
        pull.setRefreshing(true);
        until(() -> !pull.isRefreshing());
        assertEquals("13900000243", name(row(list, 0)));
        for (int p = 0; p < 2; p++) assertFalse(((CheckBox) row(list, p).findViewById(R.id.cb_my_collection_item_service)).isChecked());
    }

    /**
     * On the photographer's me page (index 4), a collected task row shows the task owner's mobile
     * as its name and the task Summary, which task() builds as title + 的要求.
     */
    @Test
    public void photographerOpensCollectedTasksFromTheMePage() throws Exception {
        int me = me("13900000021", 2);
        int task = task(user("13900000022", 1), "婚礼跟拍");
        collect(me, 3, task);

        CameristMyCollectionActivity a = meRow(4, R.id.rl_my_collection, CameristMyCollectionActivity.class);
        View row = row(list(a, R.id.my_collection_pull_list_view), 0);
        assertEquals("13900000022", name(row));
        assertTrue(texts(row).contains("婚礼跟拍的要求"));
        row.performClick();
        assertEquals(task, next(a, FindServiceDetailActivity.class).getIntExtra("TID", -1));
    }

    @Test
    public void photographerRemovesCollectedTasks() throws Exception {
        int me = me("13900000031", 2);
        int owner = user("13900000032", 1);
        // Tasks 任务1 to 任务3 are collected in order. Newest first, the rows read 任务3, 任务2, 任务1, so
        // removing positions 1 and 2 leaves only 任务3.
        for (int i = 1; i <= 3; i++) collect(me, 3, task(owner, "任务" + i));

        CameristMyCollectionActivity a = start(CameristMyCollectionActivity.class);
        ListView list = list(a, R.id.my_collection_pull_list_view);
        removeRows(a, list, 1, 2);
        untilRows(list, 1);
        assertEquals(1, server.db.all("collect").size());
        assertTrue(texts(row(list, 0)).contains("任务3的要求"));
    }

    /**
     * Two collected tasks list as 任务2 and 任务1, and the test ticks row 1 (任务1). It then adds 任务3
     * and pulls from the top, so the rows become 任务3, 任务2, 任务1. The tick is dropped, 任务1 is ticked
     * again at row 2, and it is deleted. If the old tick had stayed on position 1, 任务2 would go
     * too, and the last two checks would fail.
     */
    @Test
    public void aPullFromTheTopDropsTheTickedRowsSoDeleteTakesOnlyThoseTickedAfter() throws Exception {
        int me = me("13900000033", 2);
        int owner = user("13900000034", 1);
        for (int i = 1; i <= 2; i++) collect(me, 3, task(owner, "任务" + i));

        CameristMyCollectionActivity a = start(CameristMyCollectionActivity.class);
        ListView list = list(a, R.id.my_collection_pull_list_view);
        // Waits until both rows are laid out before switching to edit mode.
        row(list, 1);
        click(a, R.id.dock_right_tv);
        row(list, 1).performClick();
        collect(me, 3, task(owner, "任务3"));
        ((PullToRefreshListView) a.findViewById(R.id.my_collection_pull_list_view)).setRefreshing(true);
        // After the reload 任务1 has moved from row 1 to row 2; the wait ends only when three rows
        // show with it last.
        until(() -> list.getAdapter().getCount() == 3 && texts(row(list, 2)).contains("任务1的要求"));
        // Still in edit mode, but 取消 rather than 删除 shows that the tick placed before the reload
        // is gone.
        assertEquals("取消", text(a, R.id.dock_right_tv));
        row(list, 2).performClick();
        click(a, R.id.dock_right_tv);
        // dialog_queren is the confirm button of the delete dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_queren).performClick();
        untilRows(list, 2);
        assertEquals(2, server.db.all("collect").size());
        assertTrue(texts(row(list, 1)).contains("任务2的要求"));
    }

    /**
     * Eleven collections fill a first page of ten plus one row on the next. The first pull from
     * the bottom is sent to a port where nothing listens, so it fails. The second, after HOST is
     * restored, must still ask for that page and bring the eleventh row.
     */
    @Test
    public void aNextPageOfCollectionsThatFailsToLoadComesWithTheNextPull() throws Exception {
        int me = me("13900000037", 2);
        int owner = user("13900000038", 1);
        for (int i = 1; i <= 11; i++) collect(me, 3, task(owner, "任务" + i));

        CameristMyCollectionActivity a = start(CameristMyCollectionActivity.class);
        PullToRefreshListView pull = (PullToRefreshListView) a.findViewById(R.id.my_collection_pull_list_view);
        untilRows(pull.getRefreshableView(), 10);
        String host = Common.HOST;
        Common.HOST = "http://127.0.0.1:1/"; // nothing answers there
        pull.setRefreshing(false);
        until(() -> !pull.isRefreshing());
        // HOST is restored before the second pull so that pull reaches the test server.
        Common.HOST = host;
        pull.setRefreshing(false);
        untilRows(pull.getRefreshableView(), 11);
    }

    // ---- L. Following and fans ----

    @Test
    public void followingsOpenThePageOfTheirGroup() throws Exception {
        int me = me("13900000041", 2);
        int camerist = user("13900000042", 2);
        int customer = user("13900000043", 1);
        follow(me, camerist);
        follow(me, customer);

        MyAttentionActivity a = meRow(4, R.id.rl_my_attention, MyAttentionActivity.class);
        ListView list = list(a, R.id.my_collection_pull_list_view);
        assertEquals("13900000043", name(row(list, 0)));
        row(list, 0).performClick();
        Intent page = next(a, DiscoverAuthorDetailActivity.class);
        assertEquals(customer, page.getIntExtra("userid", -1));
        row(list, 1).performClick();
        assertEquals(camerist, next(a, CameristDetailActivtiy.class).getIntExtra("userid", -1));
    }

    /**
     * Followings list newest first as 54, 53, 52, so removing rows 0 and 1 leaves 52. attCount on
     * a user record counts that user's followers, so afterwards exactly one user, 52, still has 1.
     */
    @Test
    public void unfollowsSeveralUsersAtOnce() throws Exception {
        int me = me("13900000051", 1);
        for (int i = 2; i <= 4; i++) follow(me, user("1390000005" + i, 2));

        MyAttentionActivity a = start(MyAttentionActivity.class);
        ListView list = list(a, R.id.my_collection_pull_list_view);
        removeRows(a, list, 0, 1);
        untilRows(list, 1);
        assertEquals("13900000052", name(row(list, 0)));
        assertEquals(1, server.db.all("attention").size());
        assertEquals(1, server.db.where("user", u -> u.optInt("attCount") == 1).size());
    }

    /**
     * Ten followings give enough rows to move row 0 out of view. The list scrolls three row
     * heights away and back, so row 0 is laid out again, and is then tapped once. That tap must
     * remove the tick: no activity starts, and the label returns to 取消 (edit mode, nothing
     * ticked).
     */
    @Test
    public void aCheckedFollowingScrolledAwayAndBackUnchecksWithOneTap() throws Exception {
        int me = me("13900000251", 1);
        for (int i = 10; i <= 19; i++) {
            // The mobiles run from 13900000510 to 13900000519, clear of the logged-in user's
            // number.
            follow(me, user("139000005" + i, 2));
        }
        MyAttentionActivity a = start(MyAttentionActivity.class);
        ListView list = list(a, R.id.my_collection_pull_list_view);
        tickTheFirstRow(a, list);
        // Row height times three is enough to push the first row past the top, which the next wait
        // confirms through getFirstVisiblePosition.
        int away = row(list, 0).getHeight() * 3;
        list.scrollListBy(away);
        until(() -> list.getFirstVisiblePosition() > 0);
        list.scrollListBy(-away);
        until(() -> list.getFirstVisiblePosition() == 0);
        row(list, 0).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("取消", text(a, R.id.dock_right_tv));
    }

    /**
     * Each of eleven other users follows me, is followed by me and is collected by me, and me
     * posts eleven says, so every list has eleven entries: ten on the first page and one on the
     * next. The author page counts eleven rows on its first page because row 0 is its header.
     */
    @Test
    public void myListsAskAgainForANextPageThatFailed() throws Exception {
        int me = me("13900000261", 1);
        for (int i = 10; i <= 20; i++) {
            int other = user("139000004" + i, 1);
            follow(me, other);
            follow(other, me);
            collect(me, 2, other);
            say(me, "说说" + i);
        }
        MyAttentionActivity attention = start(MyAttentionActivity.class);
        nextPageAfterAFailedOne(attention, R.id.my_collection_pull_list_view, "API/MyAttention/GetAttentionList", 10);
        MyCollectionActivity collection = start(MyCollectionActivity.class);
        nextPageAfterAFailedOne(collection, R.id.my_collection_pull_list_view, "API/MyCollection/GetCollectionList", 10);
        FansActivity fans = start(FansActivity.class, new Intent().putExtra("UserID", me));
        nextPageAfterAFailedOne(fans, R.id.pull_list_view, "API/UserCenter/GetFansList", 10);
        DiscoverAuthorDetailActivity page = start(DiscoverAuthorDetailActivity.class, new Intent().putExtra("userid", me));
        nextPageAfterAFailedOne(page, R.id.pull_list_view, "API/Say/SayUserList", 11);
    }

    /**
     * A fan shows on my fans list with a follow icon made from bigweiguanzhu2x. Tapping the icon
     * follows the fan back: the icon switches to green_notice and an attention record from me to
     * the fan appears.
     */
    @Test
    public void fansListFollowsAFanBack() throws Exception {
        int me = me("13900000061", 1);
        int fan = user("13900000062", 1);
        follow(fan, me);

        // My own author page; its fans label reads 粉丝 followed by the number of followers.
        View header = authorHeader(me);
        TextView fans = (TextView) header.findViewById(R.id.tv_discover_author_detail_item_top_fans);
        assertEquals("粉丝1", fans.getText().toString());
        fans.performClick();
        // The header's context is the author page activity, which started FansActivity when the
        // fans label was tapped.
        FansActivity a = open((Activity) header.getContext(), FansActivity.class);
        View row = row(list(a, R.id.pull_list_view), 0);
        assertEquals("13900000062", text(row, R.id.tv_fans_detail_item_name));
        ImageView icon = (ImageView) row.findViewById(R.id.iv_guanzhu);
        assertEquals(R.drawable.bigweiguanzhu2x, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon.performClick();
        until(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.green_notice);
        assertNotNull(server.db.first("attention", r -> r.optInt("UserId") == me && r.optInt("AttrId") == fan));
    }

    /**
     * Tapping the follow icon on a feed row writes an attention record from the logged-in user to
     * the post's author.
     */
    @Test
    public void followsAnAuthorFromTheFeed() throws Exception {
        int me = me("13900000071", 1);
        int author = user("13900000072", 1);
        say(author, "今天的晚霞");

        View feed = feed();
        row(feedList(feed), 0).findViewById(R.id.iv_discover_fragment_item_attention).performClick();
        untilToast("关注成功");
        assertNotNull(server.db.first("attention", r -> r.optInt("UserId") == me && r.optInt("AttrId") == author));
    }

    /**
     * Following from an author's page switches the label to 取消关注, raises the fans label and the
     * author's attCount to 1, and sets Common.isAttrModify. A second tap brings back the label,
     * the count and the empty attention table. On one's own page, the tap is refused with a toast
     * and writes nothing.
     */
    @Test
    public void followsAndUnfollowsFromTheAuthorsPageButNotOneself() throws Exception {
        int me = me("13900000081", 1);
        int author = user("13900000082", 2);

        View header = authorHeader(author);
        TextView attention = (TextView) header.findViewById(R.id.tv_discover_author_detail_item_top_attention);
        TextView fans = (TextView) header.findViewById(R.id.tv_discover_author_detail_item_top_fans);
        assertEquals("关注", attention.getText().toString());
        attention.performClick();
        until(() -> "取消关注".equals(attention.getText().toString()));
        assertEquals("粉丝1", fans.getText().toString());
        assertEquals(1, server.db.byId("user", author).optInt("attCount"));
        assertEquals(1, Common.isAttrModify);
        attention.performClick();
        until(() -> "关注".equals(attention.getText().toString()));
        assertEquals("粉丝0", fans.getText().toString());
        assertNull(server.db.first("attention", r -> r.optInt("UserId") == me));

        // authorHeader(me) opens the logged-in user's own page, where the follow tap must be
        // refused.
        authorHeader(me).findViewById(R.id.tv_discover_author_detail_item_top_attention).performClick();
        untilToast("不能关注自己");
        assertTrue(server.db.all("attention").isEmpty());
    }

    /**
     * After the follow, a pull from the top reloads the page and the header is looked up again as
     * row 0; its label must still read 取消关注 and not fall back to 关注.
     */
    @Test
    public void theFollowLabelStaysWhenTheAuthorsPageIsRedrawn() throws Exception {
        me("13900000271", 1);
        View header = authorHeader(user("13900000272", 2));
        header.findViewById(R.id.tv_discover_author_detail_item_top_attention).performClick();
        until(() -> "取消关注".equals(text(header, R.id.tv_discover_author_detail_item_top_attention)));
        PullToRefreshListView pull = (PullToRefreshListView) ((Activity) header.getContext()).findViewById(R.id.pull_list_view);
        pull.setRefreshing(true);
        until(() -> !pull.isRefreshing());
        assertEquals("取消关注", text(row(pull.getRefreshableView(), 0), R.id.tv_discover_author_detail_item_top_attention));
    }

    /**
     * The profile call fails once, so the page shows 系统繁忙. A pull from the top must then run to
     * its end rather than stay in the refreshing state.
     */
    @Test
    public void theAuthorsPageRefreshesWhenItsProfileFailedToLoad() throws Exception {
        int author = user("13900000281", 1);
        failOnce("API/Say/SelfMainPage");
        DiscoverAuthorDetailActivity a = start(DiscoverAuthorDetailActivity.class, new Intent().putExtra("userid", author));
        untilToast("系统繁忙");
        PullToRefreshListView pull = (PullToRefreshListView) a.findViewById(R.id.pull_list_view);
        pull.setRefreshing(true);
        until(() -> !pull.isRefreshing());
    }

    // ---- M. Discover / Say posts ----

    @Test
    public void feedPagesAndSearches() throws Exception {
        int author = user("13900000091", 1);
        // Twelve posts listed newest first put 说说12 at the top of a first page of ten.
        for (int i = 1; i <= 12; i++) say(author, "说说" + i);

        View feed = feed();
        ListView list = feedList(feed);
        PullToRefreshListView pull = (PullToRefreshListView) feed.findViewById(R.id.pull_list_view);
        untilRows(list, 10);
        assertEquals("说说12", content(row(list, 0)));
        // failNextPage, from AppTest, makes the next pull from the bottom fail.
        failNextPage(pull);
        // The list still holds ten rows after the failed page, and the iv_nocontent view must stay
        // hidden.
        assertEquals(View.GONE, feed.findViewById(R.id.iv_nocontent).getVisibility());
        pull.setRefreshing(false);
        // The retried pull from the bottom brings the last two posts, so the adapter reaches
        // twelve.
        until(() -> list.getAdapter().getCount() == 12 && !pull.isRefreshing());
        pull.setRefreshing(false);
        // A further pull finds no more posts and is answered with the last-page toast instead.
        untilToast("已经是最后一页");

        ((TextView) feed.findViewById(R.id.et_discover_fragment_key)).setText("说说7");
        // The search takes its key from et_discover_fragment_key and reloads the list with the one
        // matching post.
        feed.findViewById(R.id.ll_discover_fragment_search).performClick();
        untilRows(list, 1);
        assertEquals("说说7", content(row(list, 0)));
    }

    /**
     * Two pictures are picked into a new post and published. The server must store the text, the
     * author and both images with their bytes. After MainActivity pauses and resumes, the feed
     * shows the post with its second image slot visible.
     */
    @Test
    public void publishesAPostWithPhotosAndTheFeedShowsIt() throws Exception {
        int me = me("13900000101", 1);
        picture("say-a.png");
        picture("say-b.png");

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Fragment 2 of MainActivity is the Discover feed, and its dock right icon opens the
        // publish form.
        View feed = MainActivity.fragmentsList.get(2).getView();
        feed.findViewById(R.id.dock_right_iv).performClick();
        PublishMessageActiity a = open(main.get(), PublishMessageActiity.class);
        type(a, R.id.publish_message_et, "周末去拍樱花");
        GridView grid = (GridView) a.findViewById(R.id.publish_message_gridview);
        // In an empty grid, tile 0 is the add tile; it opens the image dialog that pickPhotos
        // answers.
        tile(grid, 0).performClick();
        pickPhotos(a, "say-a.png", "say-b.png");
        // Three tiles: the two picked photos and the add tile.
        until(() -> grid.getChildCount() == 3);
        click(a, R.id.dock_right_tv);
        untilToast("发布成功");
        assertTrue(a.isFinishing());

        JSONObject post = server.db.all("say").get(0);
        assertEquals(me, post.optInt("UserId"));
        assertEquals("周末去拍樱花", post.optString("Content"));
        JSONArray images = post.getJSONArray("SayImage");
        assertEquals(2, images.length());
        // server.files maps each stored ImgUrl to the uploaded bytes, and picture() wrote "picture
        // " + name, so this ties the first stored image to say-a.png.
        assertEquals("picture say-a.png", new String(server.files.get(images.getJSONObject(0).getString("ImgUrl"))));

        // Pausing and resuming MainActivity makes the feed load again, which is what brings the
        // new post in.
        main.pause().resume();
        ListView list = feedList(feed);
        until(() -> list.getAdapter().getCount() == 1 && list.getChildCount() > 0);
        assertEquals("周末去拍樱花", content(row(list, 0)));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.iv_dicover_fragment_item_tag1).getVisibility());
    }

    /**
     * shot 0 goes in first. shootRemoveShoot then adds shot 1, removes tile 0 (shot 0) in the
     * viewer and adds shot 2, so the post must carry shot 1 and shot 2, in that order, with no
     * trace of the removed shot.
     */
    @Test
    public void aPostKeepsACameraShotTakenBeforeARemoval() throws Exception {
        me("13900000104", 1);
        PublishMessageActiity a = start(PublishMessageActiity.class);
        type(a, R.id.publish_message_et, "随拍");
        GridView grid = (GridView) a.findViewById(R.id.publish_message_gridview);
        shootInto(a, grid, "shot 0");
        shootRemoveShoot(a, grid);
        click(a, R.id.dock_right_tv);
        untilToast("发布成功");
        assertEquals(Arrays.asList("shot 1", "shot 2"), photos(server.db.all("say").get(0).getJSONArray("SayImage")));
    }

    /**
     * The detail list has the post as its row 0 header, followed by comments newest first, so the
     * later comment 什么型号 is row 1 and 恭喜 is row 2.
     */
    @Test
    public void postShowsItsComments() throws Exception {
        int author = user("13900000111", 1);
        String guid = say(author, "新买的镜头");
        comment(user("13900000112", 1), guid, "恭喜");
        comment(user("13900000113", 1), guid, "什么型号");

        View feed = feed();
        row(feedList(feed), 0).findViewById(R.id.ll_discover_fragment_item_message).performClick();
        Intent next = next((Activity) feed.getContext(), DiscoverDetailActivity.class);
        // Tapping a post's message area stores that post's entity in Common.discoverEntity before
        // the detail screen is started.
        assertEquals(guid, Common.discoverEntity.getGuids());

        DiscoverDetailActivity a = start(DiscoverDetailActivity.class, next);
        ListView list = list(a, R.id.pull_list_view);
        untilRows(list, 3);
        assertEquals("评论 2", text(row(list, 0), R.id.tv_discover_detail_item_top_commentcount));
        assertEquals("什么型号", text(row(list, 1), R.id.tv_discover_detail_item_content));
        assertEquals("恭喜", text(row(list, 2), R.id.tv_discover_detail_item_content));
    }

    /**
     * An empty submit is refused with a toast. A comment then raises the count to 2, both in the
     * header row and in Common.discoverEntity. Tapping another user's comment turns the next
     * submit into a reply to that user: the hint names them, replyId records their id, and the new
     * row carries the reply prefix.
     */
    @Test
    public void commentsOnAPostAndRepliesToAComment() throws Exception {
        int me = me("13900000121", 1);
        int other = user("13900000122", 1);
        String guid = say(user("13900000123", 1), "海边日落");
        comment(other, guid, "好美");

        DiscoverDetailActivity a = start(DiscoverDetailActivity.class, detail(guid));
        ListView list = list(a, R.id.pull_list_view);
        untilRows(list, 2);
        click(a, R.id.ll_discover_detail_submit);
        assertEquals("请输入评论内容", toast());

        type(a, R.id.et_discover_detail_comment, "在哪拍的");
        click(a, R.id.ll_discover_detail_submit);
        untilRows(list, 3);
        // The count covers the other user's comment and the one just sent.
        assertEquals("评论 2", text(row(list, 0), R.id.tv_discover_detail_item_top_commentcount));
        assertEquals("2", Common.discoverEntity.getCommentSum());

        // Row 2 is the other user's comment, the oldest of the two, since comments list newest
        // first after the header.
        row(list, 2).performClick();
        assertEquals("回复:13900000122", ((TextView) a.findViewById(R.id.et_discover_detail_comment)).getHint().toString());
        type(a, R.id.et_discover_detail_comment, "谢谢");
        click(a, R.id.ll_discover_detail_submit);
        untilRows(list, 4);
        // get(0) is the newest comment record, the reply just sent.
        assertEquals(other, server.db.all("comment").get(0).optInt("replyId"));
        assertEquals("回复：13900000122 谢谢", text(row(list, 1), R.id.tv_discover_detail_item_content));
    }

    /**
     * Eleven comments give eleven rows: the header plus a first page of ten. A save that fails
     * must leave the typed text in the field for another try. A failed next page must be asked for
     * again by the next pull, which brings row twelve.
     */
    @Test
    public void aFailedCommentAndAFailedNextPageLoseNoComments() throws Exception {
        me("13900000291", 1);
        int other = user("13900000292", 1);
        String guid = say(other, "雪山");
        for (int i = 1; i <= 11; i++) comment(other, guid, "评论" + i);

        DiscoverDetailActivity a = start(DiscoverDetailActivity.class, detail(guid));
        untilRows(list(a, R.id.pull_list_view), 11);
        failOnce("API/BgComment/SaveComment");
        type(a, R.id.et_discover_detail_comment, "怎么上去的");
        click(a, R.id.ll_discover_detail_submit);
        untilToast("系统繁忙");
        assertEquals("怎么上去的", text(a, R.id.et_discover_detail_comment));
        nextPageAfterAFailedOne(a, R.id.pull_list_view, "API/Say/SayCommentsList", 11);
    }

    /**
     * The stub holds its answer to the comment until the latch opens, and the activity is
     * destroyed before that. When the answer finally arrives, the reply handling must still empty
     * the field without throwing.
     */
    @Test
    public void aCommentAnsweredAfterThePostWasLeftDoesNotCrash() throws Exception {
        me("13900000301", 1);
        String guid = say(user("13900000302", 1), "晚安");
        CountDownLatch answer = new CountDownLatch(1);
        // The route blocks in answer.await(), so the comment request stays pending while the
        // activity goes through pause, stop and destroy.
        server.route("API/BgComment/SaveComment", req -> {
            answer.await();
            return StubServer.ok("评论成功");
        });

        ActivityController<DiscoverDetailActivity> post = Robolectric.buildActivity(DiscoverDetailActivity.class, detail(guid)).setup();
        type(post.get(), R.id.et_discover_detail_comment, "明天见");
        click(post.get(), R.id.ll_discover_detail_submit);
        post.pause().stop().destroy();
        answer.countDown();
        // The field is read from the destroyed activity; it empties only once the delayed answer
        // has been handled.
        until(() -> text(post.get(), R.id.et_discover_detail_comment).isEmpty());
    }

    /**
     * The delete icon is INVISIBLE on another user's post and VISIBLE on one's own. Confirming the
     * dialog deletes the post on the server, finishes the screen and sets Common.isDelDiscover.
     * The other user's post stays.
     */
    @Test
    public void authorDeletesTheirOwnPostOnly() throws Exception {
        int me = me("13900000131", 1);
        String mine = say(me, "删掉这条");
        String theirs = say(user("13900000132", 1), "别人的");

        DiscoverDetailActivity other = start(DiscoverDetailActivity.class, detail(theirs));
        assertEquals(View.INVISIBLE, other.findViewById(R.id.dock_right_iv).getVisibility());

        DiscoverDetailActivity a = start(DiscoverDetailActivity.class, detail(mine));
        assertEquals(View.VISIBLE, a.findViewById(R.id.dock_right_iv).getVisibility());
        click(a, R.id.dock_right_iv);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确定要删除吗？", text(dialog, R.id.dialog_content));
        dialog.findViewById(R.id.dialog_queren).performClick();
        until(a::isFinishing);
        assertTrue(Common.isDelDiscover);
        assertEquals(1, server.db.all("say").size());
        assertEquals(theirs, server.db.all("say").get(0).optString("Guids"));
    }

    /**
     * Each tap on the praise area toggles the praise. The row's count and the post's Good field go
     * 0, 1, 0 together.
     */
    @Test
    public void praisesAPostAndTakesThePraiseBack() throws Exception {
        me("13900000141", 1);
        say(user("13900000142", 1), "求赞");

        View row = row(feedList(feed()), 0);
        TextView count = (TextView) row.findViewById(R.id.tv_discover_fragment_item_praise);
        assertEquals("0", count.getText().toString());
        row.findViewById(R.id.ll_discover_fragment_item_praise).performClick();
        until(() -> "1".equals(count.getText().toString()));
        assertEquals(1, server.db.all("say").get(0).optInt("Good"));
        row.findViewById(R.id.ll_discover_fragment_item_praise).performClick();
        until(() -> "0".equals(count.getText().toString()));
        assertEquals(0, server.db.all("say").get(0).optInt("Good"));
    }

    /**
     * The feed lists newest first: 别人的说说, 第二条, 第一条. Row 1 is therefore the author's latest post,
     * and its avatar opens the author page. On that page the header comes first, then the author's
     * two posts, newest first. The header avatar opens the photographer page with the author's id
     * and index 2.
     */
    @Test
    public void authorsPageShowsTheirPostsAndLeadsToThePhotographerPage() throws Exception {
        int author = user("13900000151", 2);
        say(author, "第一条");
        say(author, "第二条");
        say(user("13900000152", 1), "别人的说说");

        View feed = feed();
        ListView feedList = feedList(feed);
        untilRows(feedList, 3);
        row(feedList, 1).findViewById(R.id.circleImageView).performClick();
        Intent next = next((Activity) feed.getContext(), DiscoverAuthorDetailActivity.class);
        assertEquals(author, next.getIntExtra("userid", -1));

        DiscoverAuthorDetailActivity a = start(DiscoverAuthorDetailActivity.class, next);
        ListView list = list(a, R.id.pull_list_view);
        untilRows(list, 3);
        View header = row(list, 0);
        assertEquals("13900000151", text(header, R.id.tv_discover_author_detail_item_top_name));
        assertEquals("粉丝0", text(header, R.id.tv_discover_author_detail_item_top_fans));
        assertEquals("第二条", content(row(list, 1)));
        assertEquals("第一条", content(row(list, 2)));
        header.findViewById(R.id.civ_discover_author_detail_item_top).performClick();
        Intent camerist = next(a, CameristDetailActivtiy.class);
        assertEquals(author, camerist.getIntExtra("userid", -1));
        assertEquals(2, camerist.getIntExtra("index", -1));
    }

    /**
     * The four-photo post is built by posting AddSay with four files through HttpTool, as the
     * publish form does. Its photos sit in slots tag0, tag1, tag3 and tag4. Tapping the i-th of
     * these must set Common.selectIndex to i, both on the author's page (row 1, after the header)
     * and in the feed (row 0).
     */
    @Test
    public void eachPhotoOfAFourPhotoPostOpensItselfOnTheAuthorsPageAndInTheFeed() throws Exception {
        int author = user("13900000311", 1);
        HashMap<String, String> form = new HashMap<String, String>();
        form.put("userId", "" + author);
        form.put("content", "四张");
        List<File> files = new ArrayList<File>();
        for (String name : new String[] {"p311-a.png", "p311-b.png", "p311-c.png", "p311-d.png"}) files.add(picture(name));
        HttpTool.postHttp("API/Say/AddSay", form, files, "images");

        DiscoverAuthorDetailActivity a = start(DiscoverAuthorDetailActivity.class, new Intent().putExtra("userid", author));
        int[] slots = {R.id.iv_dicover_fragment_item_tag0, R.id.iv_dicover_fragment_item_tag1,
                R.id.iv_dicover_fragment_item_tag3, R.id.iv_dicover_fragment_item_tag4};
        for (View post : new View[] {row(list(a, R.id.pull_list_view), 1), row(feedList(feed()), 0)}) {
            for (int i = 0; i < slots.length; i++) {
                post.findViewById(slots[i]).performClick();
                assertEquals(i, Common.selectIndex);
            }
        }
    }

    // ---- N. Bask shows, case comments, works albums ----

    @Test
    public void photographerSeesTheBaskShowsAboutThem() throws Exception {
        int me = me("13900000161", 2);
        show(user("13900000162", 1), me, "满意的婚纱照");

        BaskShowActivity a = meRow(4, R.id.rl_back_show, BaskShowActivity.class);
        assertEquals("晒单展示", text(a, R.id.dock_center_tv));
        View row = row(list(a, R.id.back_show_ll), 0);
        assertEquals("满意的婚纱照", text(row, R.id.tv_back_show_listview_title));
        assertEquals("13900000162", text(row, R.id.tv_back_show_username));
    }

    @Test
    public void baskShowsAskAgainForANextPageThatFailed() throws Exception {
        int me = me("13900000321", 2);
        int customer = user("13900000322", 1);
        for (int i = 1; i <= 11; i++) show(customer, me, "晒单" + i);
        nextPageAfterAFailedOne(start(BaskShowActivity.class), R.id.back_show_ll, "API/MyOrderShow/GetShowOrderList", 10);
    }

    /**
     * The customer's comment on a case shows as 1 on the show row. That row opens CommActivity
     * with the case id as CaseId. Replying there raises the case's CommentSum to 2, with replyId
     * naming the customer. A pull from the top must keep two rows rather than add the reload to
     * them. Once the shows screen resumes, its row must read 2 as well.
     */
    @Test
    public void caseCommentAndReplyMoveTheCallersCount() throws Exception {
        int me = me("13900000171", 2);
        int customer = user("13900000172", 1);
        int show = show(customer, me, "外景写真");
        api("API/Square/CommentCase", "JectId", "" + show, "UserID", "" + customer, "Comment", "很专业");

        ActivityController<BaskShowActivity> shows = Robolectric.buildActivity(BaskShowActivity.class).setup();
        View showRow = row(list(shows.get(), R.id.back_show_ll), 0);
        assertEquals("1", text(showRow, R.id.tv_camerist_detail_item_bottom_commentsum));
        showRow.findViewById(R.id.ll_camerist_detail_item_bottom_comm).performClick();
        Intent next = next(shows.get(), CommActivity.class);
        assertEquals(show, next.getIntExtra("CaseId", -1));

        CommActivity a = start(CommActivity.class, next);
        ListView list = list(a, R.id.pull_list_view);
        untilRows(list, 1);
        click(a, R.id.ll_discover_detail_submit);
        assertEquals("请输入评论内容", toast());
        // Tapping the customer's comment switches the submit label to 回复, so the next send is a
        // reply.
        row(list, 0).performClick();
        assertEquals("回复", text(a, R.id.tv_discover_detail_submit));
        type(a, R.id.et_discover_detail_comment, "谢谢支持");
        click(a, R.id.ll_discover_detail_submit);
        // Newest first, the reply is row 0.
        untilRows(list, 2);
        assertEquals("回复：13900000172 谢谢支持", text(row(list, 0), R.id.tv_discover_detail_item_content));
        assertEquals(customer, server.db.all("comment").get(0).optInt("replyId"));
        assertEquals(2, server.db.byId("case", show).optInt("CommentSum"));
        PullToRefreshListView pull = (PullToRefreshListView) a.findViewById(R.id.pull_list_view);
        pull.setRefreshing(true);
        until(() -> !pull.isRefreshing());
        assertEquals(2, list.getAdapter().getCount());

        // Closing the comment screen and resuming the shows screen makes it reload, which is what
        // updates the count.
        a.finish();
        shows.pause().resume();
        until(() -> "2".equals(text(row(list(shows.get(), R.id.back_show_ll), 0), R.id.tv_camerist_detail_item_bottom_commentsum)));
    }

    /**
     * Eleven case comments give a first page of ten plus a next page that fails once and then
     * arrives. A failed post keeps the typed text and all eleven rows. Sending again succeeds and
     * reloads from the first page, so the list drops back to ten, with the new comment at row 0.
     */
    @Test
    public void caseCommentsKeepAFailedPostAndReloadFromTheFirstPageAfterASentOne() throws Exception {
        int me = me("13900000331", 2);
        int customer = user("13900000332", 1);
        int show = show(customer, me, "夜景写真");
        for (int i = 1; i <= 11; i++) {
            api("API/Square/CommentCase", "JectId", "" + show, "UserID", "" + customer, "Comment", "评论" + i);
        }

        CommActivity a = start(CommActivity.class, new Intent().putExtra("CaseId", show));
        ListView list = list(a, R.id.pull_list_view);
        nextPageAfterAFailedOne(a, R.id.pull_list_view, "API/Square/CaseCommentsList", 10);
        failOnce("API/Square/CommentCase");
        type(a, R.id.et_discover_detail_comment, "还有吗");
        click(a, R.id.ll_discover_detail_submit);
        untilToast("系统繁忙");
        assertEquals("还有吗", text(a, R.id.et_discover_detail_comment));
        assertEquals(11, list.getAdapter().getCount());
        click(a, R.id.ll_discover_detail_submit);
        untilRows(list, 10);
        assertEquals("还有吗", text(row(list, 0), R.id.tv_discover_detail_item_content));
    }

    /**
     * The row shows the title, the photo count in brackets (two photos give "(2)") and the price
     * after ￥.
     */
    @Test
    public void photographerListsTheirWorksAlbums() throws Exception {
        int me = me("13900000181", 2);
        album(me, "森系写真", "800", "w181-a.png", "w181-b.png");

        RepresentativeWorksActivity a = meRow(4, R.id.rl_representative_works, RepresentativeWorksActivity.class);
        View row = row(list(a, R.id.pull_list_view_3), 0);
        assertEquals("森系写真", text(row, R.id.tv_representative_works_title));
        assertEquals("(2)", text(row, R.id.tv_representative_works_count));
        assertEquals("￥800", text(row, R.id.money));
    }

    /**
     * Eleven albums: a first page of ten and a pull from the bottom that brings the eleventh.
     * Pausing and resuming reloads the list from its first page, so it must show ten rows with
     * 作品11 on top, not those ten added to the eleven already shown.
     */
    @Test
    public void worksAlbumsShowOnceWhenTheScreenReturnsAfterTheNextPage() throws Exception {
        int me = me("13900000182", 2);
        for (int i = 1; i <= 11; i++) album(me, "作品" + i, "100", "w182-" + i + ".png");

        ActivityController<RepresentativeWorksActivity> works = Robolectric.buildActivity(RepresentativeWorksActivity.class).setup();
        PullToRefreshListView pull = (PullToRefreshListView) works.get().findViewById(R.id.pull_list_view_3);
        untilRows(pull.getRefreshableView(), 10);
        pull.setRefreshing(false);
        untilRows(pull.getRefreshableView(), 11);
        works.pause().resume();
        untilRows(pull.getRefreshableView(), 10);
        assertEquals("作品11", text(row(pull.getRefreshableView(), 0), R.id.tv_representative_works_title));
    }

    /**
     * A new album gets a title, two types picked in a popup, three pictures and a chosen cover
     * (the second picture, w191-b). A missing amount is refused, and the album is saved with 1200.
     * On the server the cover must be first in PhotoList, and the photographer's profile must list
     * the album's case id.
     */
    @Test
    public void addsAnAlbumWithPickedPhotosAndAChosenCover() throws Exception {
        int me = me("13900000191", 2);
        picture("w191-a.png");
        picture("w191-b.png");
        picture("w191-c.png");

        ActivityController<RepresentativeWorksActivity> works = Robolectric.buildActivity(RepresentativeWorksActivity.class).setup();
        click(works.get(), R.id.dock_right_tv);
        AddRepresentativeWorksActivity a = open(works.get(), AddRepresentativeWorksActivity.class);
        type(a, R.id.editText1, "城市夜景");
        click(a, R.id.add_representative_works_et);
        // Tapping the type field opens a popup window; its content is taken from the latest popup
        // the application shadow recorded.
        View types = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's views must be measured before clickText can tap them.
        until(() -> types.getHeight() > 0);
        clickText(types, "婚纱");
        clickText(types, "外景");
        // The picked types are joined with ", " in the field, in the order they were tapped.
        assertEquals("婚纱, 外景", text(a, R.id.add_representative_works_et));

        GridView grid = (GridView) a.findViewById(R.id.mGridview_add_representative);
        tile(grid, 0).performClick();
        pickPhotos(a, "w191-a.png", "w191-b.png", "w191-c.png");
        // Four tiles: the three picked photos and the add tile.
        until(() -> grid.getChildCount() == 4);
        // Tile 1 holds w191-b; its face button in the viewer makes it the cover and sets
        // Common.index to 1.
        inViewer(a, tile(grid, 1), R.id.image_to_see_face);
        assertEquals(1, Common.index);

        click(a, R.id.dock_right_tv);
        assertEquals("您还没有输入金额", toast());
        type(a, R.id.money, "1200");
        click(a, R.id.dock_right_tv);
        untilToast("添加成功");
        assertTrue(a.isFinishing());

        JSONObject album = server.db.all("case").get(0);
        // UserId, Title, AttrSort, Worth and ImgCount are compared as one string, for example the
        // id followed by 城市夜景, "婚纱, 外景", 1200 and 3.
        assertEquals(me + " 城市夜景 婚纱, 外景 1200 3", album.optInt("UserId") + " " + album.optString("Title") + " "
                + album.optString("AttrSort") + " " + album.optString("Worth") + " " + album.optInt("ImgCount"));
        String coverUrl = album.getJSONArray("PhotoList").getJSONObject(0).getString("ImgUrl");
        // The chosen cover comes first in PhotoList even though it was the second picture picked.
        assertEquals("picture w191-b.png", new String(server.files.get(coverUrl)));

        works.pause().resume();
        ListView list = list(works.get(), R.id.pull_list_view_3);
        untilRows(list, 1);
        assertEquals("城市夜景", text(row(list, 0), R.id.tv_representative_works_title));
        JSONObject profile = api("API/Square/GetPhotographerDetail", "userid", "" + me).getJSONObject("Data");
        assertEquals(album.optInt("id"), profile.getJSONArray("PhotoImage").getJSONObject(0).getInt("CaseId"));
    }

    /**
     * With all fields filled, shot 0 goes in first. shootRemoveShoot then adds shot 1, removes
     * tile 0 (shot 0) and adds shot 2, so the saved album must hold shot 1 and shot 2 in that
     * order.
     */
    @Test
    public void aNewAlbumKeepsACameraShotTakenBeforeARemoval() throws Exception {
        me("13900000192", 2);
        AddRepresentativeWorksActivity a = start(AddRepresentativeWorksActivity.class);
        type(a, R.id.editText1, "随拍");
        type(a, R.id.add_representative_works_et, "写真");
        type(a, R.id.money, "100");
        GridView grid = (GridView) a.findViewById(R.id.mGridview_add_representative);
        shootInto(a, grid, "shot 0");
        shootRemoveShoot(a, grid);
        click(a, R.id.dock_right_tv);
        untilToast("添加成功");
        assertEquals(Arrays.asList("shot 1", "shot 2"), photos(server.db.all("case").get(0).getJSONArray("PhotoList")));
    }

    /**
     * album() first gives the works list a row whose edit icon can be tapped. The add form and
     * then the edit form each submit against an upload that fails while the form is hidden; see
     * failWhileAway.
     */
    @Test
    public void anUploadThatFailsWhileTheFormIsAwayLeavesItUncovered() throws Exception {
        album(me("13900000193", 2), "相册", "500", "w193-a.png");
        ActivityController<AddRepresentativeWorksActivity> form = Robolectric.buildActivity(AddRepresentativeWorksActivity.class).setup();
        AddRepresentativeWorksActivity a = form.get();
        type(a, R.id.editText1, "随拍");
        type(a, R.id.add_representative_works_et, "写真");
        type(a, R.id.money, "100");
        shootInto(a, (GridView) a.findViewById(R.id.mGridview_add_representative), "shot");
        failWhileAway(form, "API/UserCenter/AddCase");

        RepresentativeWorksActivity works = start(RepresentativeWorksActivity.class);
        row(list(works, R.id.pull_list_view_3), 0).findViewById(R.id.iv_representative_works_item_modify).performClick();
        failWhileAway(Robolectric.buildActivity(ModifyRepresentativeWorksActivity.class,
                next(works, ModifyRepresentativeWorksActivity.class)).setup(), "API/UserCenter/EditCase");
    }

    /** Submits the form while the server holds the reply, hides the screen until the failure comes, then shows it again. */
    private void failWhileAway(ActivityController<? extends Activity> form, String path) {
        // The route blocks until the latch opens, so the failure arrives only after the form has
        // been paused and stopped.
        CountDownLatch away = new CountDownLatch(1);
        server.route(path, req -> {
            away.await();
            return StubServer.fail("上传失败");
        });
        Activity a = form.get();
        click(a, R.id.dock_right_tv);
        // The loading view is captured before the form is hidden, so the same view can be told
        // when it shows again.
        View loading = a.findViewById(R.id.common_progress_iv);
        form.pause().stop();
        loading.onVisibilityAggregated(false); // as the window hides the screen's views, which stops the animation
        away.countDown();
        untilToast("上传失败");
        // Restarting and resuming the form, and marking the loading view visible again, must not
        // bring back the progress bar after the failure.
        form.restart().resume();
        loading.onVisibilityAggregated(true);
        assertEquals(View.GONE, a.findViewById(R.id.common_progressbar).getVisibility());
        // Clears the recorded toasts, so a later call that waits for 上传失败 cannot be met by this
        // one.
        ShadowToast.reset();
    }

    /**
     * An album with two photos is edited: the title changes, the first photo is deleted in the
     * viewer, and a camera shot is added. The saved album must keep the surviving photo's ID first
     * and then hold the shot's bytes, with two photos in all.
     */
    @Test
    public void editsAnAlbumKeepingSomePhotosAndAddingACameraShot() throws Exception {
        int me = me("13900000201", 2);
        int id = album(me, "旧标题", "500", "w201-a.png", "w201-b.png");
        // The ID of the second photo in PhotoList, the one expected to survive the edit.
        int kept = server.db.byId("case", id).getJSONArray("PhotoList").getJSONObject(1).getInt("ID");

        RepresentativeWorksActivity works = start(RepresentativeWorksActivity.class);
        row(list(works, R.id.pull_list_view_3), 0).findViewById(R.id.iv_representative_works_item_modify).performClick();
        ModifyRepresentativeWorksActivity a = open(works, ModifyRepresentativeWorksActivity.class);
        assertEquals("旧标题", text(a, R.id.editText1));
        type(a, R.id.editText1, "新标题");
        GridView grid = (GridView) a.findViewById(R.id.mGridview_add_representative);
        // Three tiles: the two stored photos and the add tile.
        until(() -> grid.getChildCount() == 3);
        // The viewer deletes tile 0 and is left with dock_left_iv; its result hands the removal
        // back to the form.
        inViewer(a, tile(grid, 0), R.id.image_to_see_delete, R.id.dock_left_iv);
        until(() -> grid.getChildCount() == 2);

        // After the removal, tile 1 is the add tile.
        tile(grid, 1).performClick();
        // In the image dialog, dialog_image_tv_0 starts the camera, while pickPhotos uses
        // dialog_image_tv_1 for the album.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_image_tv_0).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(20, camera.requestCode);
        // No camera runs under the test, so the shot's bytes are written to the path given as
        // EXTRA_OUTPUT, after its parent folders are made.
        File shot = new File(((android.net.Uri) camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath());
        shot.getParentFile().mkdirs();
        Files.write(shot.toPath(), "camera shot".getBytes());
        // RESULT_OK with no data intent; the form has only the file at the output path to go on.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        until(() -> grid.getChildCount() == 3);

        click(a, R.id.dock_right_tv);
        untilToast("修改成功");
        JSONObject album = server.db.byId("case", id);
        assertEquals("新标题", album.optString("Title"));
        JSONArray photos = album.getJSONArray("PhotoList");
        assertEquals(2, photos.length());
        assertEquals(kept, photos.getJSONObject(0).getInt("ID"));
        assertEquals("camera shot", new String(server.files.get(photos.getJSONObject(1).getString("ImgUrl"))));
    }

    /**
     * The album starts with one photo, so the grid shows two tiles. shootRemoveShoot adds shot 1,
     * removes the stored photo at tile 0 and adds shot 2, and the saved PhotoList must be exactly
     * shot 1 and shot 2.
     */
    @Test
    public void anEditedAlbumKeepsACameraShotTakenBeforeARemoval() throws Exception {
        int me = me("13900000202", 2);
        int id = album(me, "相册", "500", "w202-a.png");
        RepresentativeWorksActivity works = start(RepresentativeWorksActivity.class);
        row(list(works, R.id.pull_list_view_3), 0).findViewById(R.id.iv_representative_works_item_modify).performClick();
        ModifyRepresentativeWorksActivity a = open(works, ModifyRepresentativeWorksActivity.class);
        GridView grid = (GridView) a.findViewById(R.id.mGridview_add_representative);
        until(() -> grid.getChildCount() == 2);
        shootRemoveShoot(a, grid);
        click(a, R.id.dock_right_tv);
        untilToast("修改成功");
        assertEquals(Arrays.asList("shot 1", "shot 2"), photos(server.db.byId("case", id).getJSONArray("PhotoList")));
    }

    /**
     * Albums list newest first, so row 0 is 删掉; after the confirmed delete only 留着 shows, and the
     * server has no case with the deleted id.
     */
    @Test
    public void deletesAnAlbumAfterConfirming() throws Exception {
        int me = me("13900000211", 2);
        album(me, "留着", "100", "w211-a.png");
        int gone = album(me, "删掉", "100", "w211-b.png");

        RepresentativeWorksActivity a = start(RepresentativeWorksActivity.class);
        ListView list = list(a, R.id.pull_list_view_3);
        untilRows(list, 2);
        row(list, 0).findViewById(R.id.iv_representative_works_item_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确认要删除作品集吗？", text(dialog, R.id.dialog_content));
        dialog.findViewById(R.id.dialog_queren).performClick();
        untilToast("删除成功");
        untilRows(list, 1);
        assertEquals("留着", text(row(list, 0), R.id.tv_representative_works_title));
        assertNull(server.db.byId("case", gone));
    }

    // ---- Rules and refusals ----

    @Test
    public void guestsAreToldToLogInBeforeSocialActions() throws Exception {
        int author = user("13900000221", 1);
        String guid = say(author, "路过");

        View row = row(feedList(feed()), 0);
        row.findViewById(R.id.iv_discover_fragment_item_attention).performClick();
        assertEquals("您还没有登录", toast());
        row.findViewById(R.id.ll_discover_fragment_item_praise).performClick();
        assertEquals("您还没有登录", toast());

        authorHeader(author).findViewById(R.id.tv_discover_author_detail_item_top_attention).performClick();
        assertEquals("您还没有登录，请先登录", toast());

        DiscoverDetailActivity detail = start(DiscoverDetailActivity.class, detail(guid));
        type(detail, R.id.et_discover_detail_comment, "你好");
        click(detail, R.id.ll_discover_detail_submit);
        assertEquals("您还没有登录", toast());
        assertTrue(server.db.all("attention").isEmpty() && server.db.all("comment").isEmpty());
    }

    /**
     * The publish form checks login before content, and content of only spaces counts as empty.
     * The album form checks its name, then its type, then its photos, one refusal per submit.
     * Nothing reaches the say or case tables.
     */
    @Test
    public void publishAndAlbumFormsCheckTheirInput() throws Exception {
        PublishMessageActiity publish = start(PublishMessageActiity.class);
        type(publish, R.id.publish_message_et, "游客说说");
        click(publish, R.id.dock_right_tv);
        assertEquals("您还没有登录", toast());
        // Logging in while the form stays open lets the next submit pass the login check and reach
        // the content check.
        me("13900000231", 2);
        type(publish, R.id.publish_message_et, "  ");
        click(publish, R.id.dock_right_tv);
        assertEquals("请输入内容", toast());

        AddRepresentativeWorksActivity add = start(AddRepresentativeWorksActivity.class);
        click(add, R.id.dock_right_tv);
        assertEquals("请输入作品集名称", toast());
        type(add, R.id.editText1, "标题");
        click(add, R.id.dock_right_tv);
        assertEquals("请选择作品集类型", toast());
        type(add, R.id.add_representative_works_et, "写真");
        click(add, R.id.dock_right_tv);
        assertEquals("您还没有选择照片", toast());
        assertTrue(server.db.all("say").isEmpty() && server.db.all("case").isEmpty());
    }

    // ---- Helpers ----

    /** The header row of the user's home page, opened as MyAttention and CommActivity open it. */
    private static View authorHeader(int userId) {
        // Row 0 of the page's list is the header with the name, fans count and follow label.
        DiscoverAuthorDetailActivity page = start(DiscoverAuthorDetailActivity.class, new Intent().putExtra("userid", userId));
        return row(list(page, R.id.pull_list_view), 0);
    }

    private static int me(String mobile, int group) throws Exception {
        // Every test account uses the password secret1; the id of the logged-in user is returned.
        return logIn(mobile, "secret1", group).getId();
    }

    private int user(String mobile, int group) throws Exception {
        // The registration answer is not used; the id is looked up by mobile in the user table, so
        // every mobile a test uses must be unique.
        register(mobile, "secret1", group);
        return server.db.first("user", u -> mobile.equals(u.optString("mobile"))).optInt("id");
    }

    private int task(int owner, String title) throws Exception {
        // Summary is set to title + 的要求, the text the collection rows display.
        api("API/Task/SubmitTask", "UserId", "" + owner, "Title", title, "Money", "300", "EndDate", "2099-12-31",
                "City", "杭州", "Summary", title + "的要求", "CategoryId", "1", "CategoryName", "写真");
        // Relies on db.all putting the record just added at index 0; upload reads the case table
        // the same way.
        return server.db.all("task").get(0).optInt("id");
    }

    private static void collect(int user, int type, int id) throws Exception {
        // Asserting the success message stops a failed seed right away instead of at a later wait
        // on the screen.
        assertEquals("收藏成功", api("API/BgCollect/AddCollect", "userId", "" + user, "collectType", "" + type,
                "collectId", "" + id).getString("Msg"));
    }

    private static void follow(int user, int to) throws Exception {
        assertEquals("关注成功", api("API/BgAttention/AddAttention", "userId", "" + user, "attrId", "" + to,
                "attrType", "2").getString("Msg"));
    }

    private static String say(int author, String text) throws Exception {
        // The Data of the AddSay answer is the new post's guid, the key that detail() and
        // comment() use.
        return api("API/Say/AddSay", "userId", "" + author, "content", text).getString("Data");
    }

    private static void comment(int user, String guid, String text) throws Exception {
        // A Status of "y" marks success, as upload also checks.
        assertEquals("y", api("API/BgComment/SaveComment", "userId", "" + user, "userGuid", guid, "content", text,
                "commType", "1").getString("Status"));
    }

    /** The Common state and the extra (a copy, as a parcelled intent carries) with which the feed opens a post. */
    private static Intent detail(String guid) throws Exception {
        // Reads the first ten posts as the feed does, so the guid must be among the ten newest;
        // the userId is "0" when nobody is logged in.
        JSONArray rows = api("API/Say/SelectSayData", "page", "1", "pageSize", "10", "key", "",
                "userId", Common.currUser == null ? "0" : "" + Common.currUser.getId()).getJSONArray("Data");
        Intent intent = new Intent();
        for (int i = 0; i < rows.length(); i++) {
            if (guid.equals(rows.getJSONObject(i).getString("Guids"))) {
                // The entity in Common and the one in the extra come from separate getInstance
                // calls on the same row. If the guid is not found, the intent has no extra and
                // Common.discoverEntity keeps its earlier value.
                Common.discoverEntity = DiscoverEntity.getInstance(rows.getJSONObject(i));
                intent.putExtra("DiscoverFragmentEntity", DiscoverEntity.getInstance(rows.getJSONObject(i)));
            }
        }
        return intent;
    }

    /** A finished task of the customer done by the photographer, shown (晒单) with one photo; answers the show's case id. */
    private int show(int customer, int photographer, String title) throws Exception {
        // The stub's task.review.seconds is set to 0 before the order is walked through its
        // statuses.
        server.data.setProperty("task.review.seconds", "0");
        String task = "" + task(customer, title);
        // The photographer submits an order; the status then goes to 1 with that photographer,
        // then through 2, 3, 4 and 5 in turn, before the customer posts the show.
        api("API/Square/SubmitOrder", "TaskId", task, "UserId", "" + photographer, "Money", "300", "CompleteTime", "3");
        api("API/Task/SetOrderStatus", "TaskId", task, "Status", "1", "PhotographerId", "" + photographer);
        for (int s = 2; s <= 5; s++) api("API/Task/SetOrderStatus", "TaskId", task, "Status", "" + s);
        // The show is stored in the case table, so its id is the one CommActivity takes as CaseId.
        return upload("API/MyOrderShow/ShowOrder", new String[] {"show-" + task + ".png"}, "UserId", "" + customer,
                "TaskId", task, "Title", title, "AttrSort", "写真", "selectId", "0");
    }

    private int album(int owner, String title, String price, String... photos) throws Exception {
        return upload("API/UserCenter/AddCase", photos, "UserId", "" + owner, "CaseType", "0", "selectId", "0",
                "Title", title, "AttrSort", "写真", "Money", price);
    }

    /** Posts as the app's case forms do, pictures as "images"; answers the new case's id. */
    private int upload(String path, String[] pictures, String... fieldsAndValues) throws Exception {
        HashMap<String, String> form = new HashMap<String, String>();
        // The arguments alternate field and value; an odd count throws
        // ArrayIndexOutOfBoundsException at i + 1.
        for (int i = 0; i < fieldsAndValues.length; i += 2) form.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        List<File> files = new ArrayList<File>();
        for (String name : pictures) files.add(picture(name));
        // HttpTool.postHttp sends the fields and files as the app's forms do; Status "y" marks a
        // stored case.
        assertEquals("y", new JSONObject(HttpTool.postHttp(path, form, files, "images")).getString("Status"));
        return server.db.all("case").get(0).optInt("id");
    }

    /** A picture file in the device's Pictures folder, where the photo picker looks. */
    private static File picture(String name) throws Exception {
        // The Pictures folder is created if absent. Each file's bytes are "picture " + name, so
        // later checks can tell stored files apart by content.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), ("picture " + name).getBytes());
        return file;
    }

    /** Taps the add tile (the last) and takes a shot with this text. */
    private static void shootInto(Activity a, GridView grid, String text) throws Exception {
        // Waits until every adapter item is laid out, so the last child is the add tile.
        until(() -> grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getCount());
        int tiles = grid.getChildCount();
        tile(grid, tiles - 1).performClick();
        shoot(a, text);
        // The grid holds one tile more once the shot has been taken in.
        until(() -> grid.getChildCount() == tiles + 1);
    }

    /** Takes "shot 1", removes the first photo in the viewer, takes "shot 2". */
    private static void shootRemoveShoot(Activity a, GridView grid) throws Exception {
        shootInto(a, grid, "shot 1");
        // The tile count is taken after shot 1, so the wait below can see the removal drop it by
        // one.
        int tiles = grid.getChildCount();
        inViewer(a, tile(grid, 0), R.id.image_to_see_delete, R.id.dock_left_iv);
        until(() -> grid.getChildCount() == tiles - 1);
        shootInto(a, grid, "shot 2");
    }

    /** The contents of these photos (an album's or a post's) as the server keeps them. */
    private List<String> photos(JSONArray photos) throws Exception {
        List<String> out = new ArrayList<String>();
        // Looks each ImgUrl up in server.files; a URL that is not there gives null, and new String
        // then throws.
        for (int i = 0; i < photos.length(); i++) out.add(new String(server.files.get(photos.getJSONObject(i).getString("ImgUrl"))));
        return out;
    }

    /** Opens the photo in ImageToSeeActivity, taps these buttons there and hands its answer back. */
    private static void inViewer(Activity a, View photo, int... buttons) {
        // The photo tap starts ImageToSeeActivity for a result. The viewer is started with that
        // same intent, its buttons are tapped in the order given, and its result code and intent
        // are delivered back to the form as if the viewer had returned.
        photo.performClick();
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        ImageToSeeActivity viewer = start(ImageToSeeActivity.class, request.intent);
        for (int id : buttons) click(viewer, id);
        shadowOf(a).receiveResult(request.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
    }

    /** Chooses "相册" in the open image dialog, ticks the named pictures in the picker and hands its answer back. */
    @SuppressWarnings("unchecked")
    private static void pickPhotos(Activity a, String... names) {
        // dialog_image_tv_1 is the album choice of the image dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_image_tv_1).performClick();
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1000, request.requestCode);
        // The picker runs with the intent the form started it with, so it gets the same extras.
        ImageBucketChooseActivity picker = start(ImageBucketChooseActivity.class, request.intent);
        // find walks the picker's views depth first and returns the first ListView.
        ListView list = find(picker.getWindow().getDecorView(), ListView.class);
        for (String name : names) {
            // getPosition compares the adapter's strings with equals, so the names must match the
            // picture file names exactly; -1 means the picture is not listed.
            int position = ((ArrayAdapter<String>) list.getAdapter()).getPosition(name);
            assertTrue("no picture " + name, position >= 0);
            list.performItemClick(null, position, position);
        }
        // The picker's 确定 button sets its result, which is then delivered to the form.
        clickText(picker.getWindow().getDecorView(), "确定");
        shadowOf(a).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Starts MainActivity on the "me" page (3 customer, 4 photographer), taps the row and starts what it opens. */
    private static <T extends Activity> T meRow(int page, int rowId, Class<T> type) {
        // pageIndex is set before MainActivity starts, and fragmentsList is then indexed with the
        // same page.
        Common.pageIndex = page;
        MainActivity main = start(MainActivity.class);
        MainActivity.fragmentsList.get(page).getView().findViewById(rowId).performClick();
        return open(main, type);
    }

    /** Starts the activity that from started next, which must be of this type. */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        return start(type, next(from, type));
    }

    private static Intent next(Activity a, Class<?> type) {
        // Robolectric removes the intent it returns here, so each started activity can be read
        // only once; a null intent makes getComponent throw.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static View feed() {
        // Page 2 is the Discover feed, as feed() and publishesAPostWithPhotosAndTheFeedShowsIt
        // both use it.
        Common.pageIndex = 2;
        start(MainActivity.class);
        return MainActivity.fragmentsList.get(2).getView();
    }

    private static ListView feedList(View feed) {
        return list(feed, R.id.pull_list_view);
    }

    private static ListView list(Activity a, int id) {
        return list(a.getWindow().getDecorView(), id);
    }

    private static ListView list(View root, int id) {
        // The pull wrapper holds the ListView that actually owns the adapter and rows.
        return ((PullToRefreshListView) root.findViewById(id)).getRefreshableView();
    }

    /**
     * Waits for the list's first page of this many rows; then a pull from the bottom that the backend fails,
     * and another that must bring the next row.
     */
    private void nextPageAfterAFailedOne(Activity a, int pullId, String path, int rows) {
        // For example, with rows 10, the list first holds ten. failOnce fails the next call to the
        // path, so the first pull from the bottom ends still at ten. The second pull must then
        // bring the list to eleven.
        PullToRefreshListView pull = (PullToRefreshListView) a.findViewById(pullId);
        untilRows(pull.getRefreshableView(), rows);
        failOnce(path);
        pull.setRefreshing(false);
        until(() -> !pull.isRefreshing());
        pull.setRefreshing(false);
        untilRows(pull.getRefreshableView(), rows + 1);
    }

    /** Waits until the list has this many rows (in its adapter). */
    private static void untilRows(ListView list, int count) {
        // The adapter is null until the screen's first load sets it, which the null check covers.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
    }

    /** The shown row at the adapter position, once the list has laid it out. */
    private static View row(ListView list, int position) {
        // Waits until the adapter has the position and the list has laid it out. For example,
        // position 12 with first visible 10 needs at least three children and returns child 2. The
        // list is never scrolled here, so the position must come into view on its own.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() > position
                && list.getChildCount() > position - list.getFirstVisiblePosition());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static View tile(GridView grid, int position) {
        until(() -> grid.getChildCount() > position);
        // Both the publish grid and the album grids use publish_message_image as the view that
        // takes the tap.
        return grid.getChildAt(position).findViewById(R.id.publish_message_image);
    }

    /** Edit mode, and the first row ticked. */
    private static void tickTheFirstRow(Activity a, ListView list) {
        // The row must be laid out before edit mode starts, so that the tap below finds it.
        row(list, 0);
        click(a, R.id.dock_right_tv);
        row(list, 0).performClick();
        // 删除 on the dock shows that the tap ticked the row instead of opening it.
        assertEquals("删除", text(a, R.id.dock_right_tv));
    }

    /** Edit mode, tick the rows, 删除, confirm. */
    private static void removeRows(Activity a, ListView list, int... positions) {
        // Waits for the last given position first; the tests pass positions in ascending order, so
        // every row to tick is laid out.
        row(list, positions[positions.length - 1]);
        click(a, R.id.dock_right_tv);
        // The checkboxes show only in edit mode, so ticking starts only after they are visible.
        until(() -> row(list, 0).findViewById(R.id.cb_my_collection_item_service).getVisibility() == View.VISIBLE);
        // In edit mode each row tap toggles its tick.
        for (int p : positions) row(list, p).performClick();
        assertEquals("删除", text(a, R.id.dock_right_tv));
        click(a, R.id.dock_right_tv);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The confirm dialog's text as the collection and following screens show it.
        assertEquals("确认要与删除吗？", text(dialog, R.id.dialog_content));
        dialog.findViewById(R.id.dialog_queren).performClick();
    }

    private static String name(View row) {
        return text(row, R.id.tv_my_collection_item_name);
    }

    private static String content(View row) {
        return text(row, R.id.discover_item_content_tv);
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth first: the view itself, then each child in order, with null when no view of the
        // type is found.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
