/*
 * Drives the home page, the square, the photographers' pages, chat and the photo picker with
 * Robolectric, against the server AppTest starts for each test. The private helpers seed that
 * server with the same API calls the app makes: register, ModfiyUserBasic, AddCase, SubmitTask and
 * SubmitOrder. Each test then starts activities and waits with until for background loads to
 * finish. It checks rows freshly bound by the list adapters, toasts, the next started intents and
 * the server's db tables. The screens share statics on Common and MainActivity.fragmentsList, so
 * lists are reached through fragment 0 (home) and 1 (square), and resetSharedState clears those
 * statics after every test.
 */
package com.melnoza.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.melnoza.bingo.activity.AddRepresentativeWorksActivity;
import com.melnoza.bingo.activity.BaskShowActivity;
import com.melnoza.bingo.activity.CameristDetailActivtiy;
import com.melnoza.bingo.activity.CommActivity;
import com.melnoza.bingo.activity.FindServiceDetailActivity;
import com.melnoza.bingo.activity.HomePageCaseDetailActivtiy;
import com.melnoza.bingo.activity.ImageToSeeActivity;
import com.melnoza.bingo.activity.LoginActivity;
import com.melnoza.bingo.activity.MainActivity;
import com.melnoza.bingo.activity.NewCameristDetailActivtiy;
import com.melnoza.bingo.activity.PublishActivity;
import com.melnoza.bingo.activity.SearchActivity;
import com.melnoza.bingo.activity.WebViewActivity;
import com.melnoza.bingo.city.CityActivity;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.UserEntity;
import com.melnoza.bingo.refresh.PullToRefreshListView;
import com.melnoza.bingo.server.StubServer;
import com.melnoza.bingo.util.HttpTool;
import com.nui.multiphotopicker.view.ImageBucketChooseActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public class HomeJobsTest extends AppTest {

    /**
     * Statics on Common live on from one test to the next in the same JVM, so every flag,
     * selection and shared entity the screens set is reset here. The chat logout ends any session
     * left by chatLogin or by a login through LoginActivity.
     */
    @After
    public void resetSharedState() {
        EMChatManager.getInstance().logout();
        Common.isRun = false;
        Common.isShowHeZuo = false;
        Common.isAttrModify = 0;
        Common.imageToSeeIshow = false;
        Common.imageToSeeIshowDetele = false;
        Common.imageToSeeIshowComm = false;
        Common.imageToSeeIshowFace = false;
        // The shared viewer list is emptied in place, not replaced, so the list object Common
        // exposes stays the same.
        Common.imageToSeeList.clear();
        Common.selectIndex = 0;
        Common.index = 0;
        Common.caseEntity = null;
        Common.findCameristEntity = null;
        Common.findServiceEntity = null;
    }

    // ---- 20-23, 101: the home page ----

    @Test
    public void homeShowsTheBannersAndPagesTheCasesFromTheBottom() throws Exception {
        // Five cases from one photographer: the first load of the home list shows four cards, and
        // the fifth arrives only with the next page.
        int p = photographer("13800000101", "小林", "上海");
        for (int i = 1; i <= 5; i++) addCase(p, "作品" + i, "写真", 1);
        start(MainActivity.class);
        PullToRefreshListView list = homeList();
        until(() -> cards(list) == 4);
        ViewPager banners = (ViewPager) list.findViewById(R.id.mViewPager);
        // The carousel's adapter counts two banners from GetMainPageInfo.
        assertEquals(2, banners.getAdapter().getCount());
        // Row 0 of the home list is the banner header, so the first case card is row 1.
        assertTrue(texts(row(list, 1)).contains("小林"));

        // failNextPage pulls up once while nothing answers at the host. The next pull up must ask
        // for that same page again and bring the fifth card, not skip it.
        failNextPage(list);
        list.setRefreshing(false);
        until(() -> cards(list) == 5);
        // A pull up past the last page only toasts 已经是最后一页 and keeps the five cards.
        list.setRefreshing(false);
        untilToast("已经是最后一页");
        assertEquals(5, cards(list));
    }

    @Test
    public void aBannerOpensItsPageOrItsPhotographer() throws Exception {
        int p = photographer("13800000102", "小林", "上海");
        // Points the second banner's link at the photographer's id, so that banner opens the
        // photographer's page while the first still opens its help page.
        server.data.setProperty("banner.2.link", String.valueOf(p));
        MainActivity main = start(MainActivity.class);
        PullToRefreshListView list = homeList();
        // Waits until the carousel has bound at least one banner image.
        until(() -> list.findViewById(R.id.loop_item_iv) != null);
        ViewPager banners = (ViewPager) list.findViewById(R.id.mViewPager);
        // Jumps to page 0 with no smooth scroll before tapping its image.
        banners.setCurrentItem(0, false);
        banners.findViewById(R.id.loop_item_iv).performClick();
        Intent web = next(main, WebViewActivity.class);
        assertEquals(Common.HOST + "NewsArticle/Help", web.getStringExtra("url"));
        assertEquals("使用帮助", web.getStringExtra("title"));

        banners.setCurrentItem(1, false);
        banners.findViewById(R.id.loop_item_iv).performClick();
        Intent camerist = next(main, CameristDetailActivtiy.class);
        // The photographer arrives as the int extra userid; -1 would mean it was missing.
        assertEquals(p, camerist.getIntExtra("userid", -1));
    }

    @Test
    public void bannersThatArriveAfterTheHeaderIsDrawnFillTheCarousel() throws Exception {
        // The real banner reply is fetched first. The route then holds it back, polling answer
        // every 20 ms for at most 500 rounds, about 10 s, before it replies.
        JSONObject banners = api("API/MainPage/GetMainPageInfo");
        AtomicBoolean answer = new AtomicBoolean();
        server.route("API/MainPage/GetMainPageInfo", req -> {
            for (int i = 0; i < 500 && !answer.get(); i++) Thread.sleep(20);
            return banners;
        });
        start(MainActivity.class);
        PullToRefreshListView list = homeList();
        // The header and its empty ViewPager are drawn before any banner arrives. Only then is the
        // reply let through, so the carousel must fill from banners that come later.
        until(() -> list.findViewById(R.id.mViewPager) != null);
        answer.set(true);
        ViewPager pager = (ViewPager) list.findViewById(R.id.mViewPager);
        until(() -> pager.getAdapter().getCount() == 2);
    }

    @Test
    public void aPullFromTheTopRebuildsTheCarouselForFewerBannersAndTheShownOneOpens() throws Exception {
        MainActivity main = start(MainActivity.class);
        // Waits for the carousel with two banners and shows the second one before the data
        // shrinks.
        ViewPager banners = banners(2);
        banners.setCurrentItem(1, false);
        // With the second banner's picture gone from the server data, the pull from the top must
        // rebuild the adapter down to one page. Tapping the shown page must then open the
        // remaining banner's help page, even though page 1 was shown before.
        server.data.remove("banner.2.picture");
        homeList().setRefreshing(true);
        until(() -> banners.getAdapter().getCount() == 1);
        banners.findViewById(R.id.loop_item_iv).performClick();
        assertEquals(Common.HOST + "NewsArticle/Help", next(main, WebViewActivity.class).getStringExtra("url"));
    }

    @Test
    public void theCarouselTurnsOnlyWhileTheHomePageIsResumed() throws Exception {
        // Copies banner 1's picture into a third slot so that the carousel has three pages and can
        // turn from item 1 to item 2.
        server.data.setProperty("banner.3.picture", server.data.getProperty("banner.1.picture"));
        // Kept as an ActivityController so the test can pause and resume the activity.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager banners = banners(3);
        until(() -> banners.getCurrentItem() == 1);
        main.pause();
        // Four seconds of main-looper time while paused must leave the page where it was. After
        // resume, the same span must move it on by one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, banners.getCurrentItem());
        main.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(2, banners.getCurrentItem());
    }

    @Test
    public void collectingAPhotographerFromAHomeCardTogglesAndReloadsTheSquare() throws Exception {
        int p = photographer("13800000103", "小林", "上海");
        addCase(p, "作品", "写真", 1);
        UserEntity me = logIn("13800000104", "secret1", 1);
        start(MainActivity.class);
        PullToRefreshListView list = homeList();
        // The photographers tab of the square is loaded as well, since collecting from a home card
        // must reload it.
        PullToRefreshListView square = squareList(1);
        until(() -> cards(list) == 1 && count(square) == 1);
        View heart = row(list, 1).findViewById(R.id.iv_main_item_collect);
        // Collect type 2 is expected for a photographer. The first tap must turn the heart green,
        // store the collect row and refresh the square's icon. The second tap must restore the
        // icon and empty the collect table.
        twice(heart, () -> icon(heart) == R.drawable.green_collect && collected(me, 2, p)
                && icon(row(square, 0).findViewById(R.id.iv_find_camerist_shouchang)) == R.drawable.sshouchang2x_01_01,
                () -> icon(heart) == R.drawable.shouchang2x && server.db.all("collect").isEmpty());
    }

    @Test
    public void aCaseCardOpensTheCaseDetailWhereCooperationOpensPublishing() throws Exception {
        int p = photographer("13800000105", "小林", "上海");
        addCase(p, "海边婚纱", "婚纱", 3);
        logIn("13800000108", "secret1", 1);
        MainActivity main = start(MainActivity.class);
        PullToRefreshListView list = homeList();
        until(() -> cards(list) == 1);
        // Tapping the card's frame sets Common.caseEntity before HomePageCaseDetailActivtiy
        // starts. The detail page reads the case from there, not from the intent.
        row(list, 1).findViewById(R.id.main_item_fl_click).performClick();
        Intent next = next(main, HomePageCaseDetailActivtiy.class);
        assertEquals(p, Common.caseEntity.getUserid());

        HomePageCaseDetailActivtiy detail = start(HomePageCaseDetailActivtiy.class, next);
        PullToRefreshListView photos = works(detail);
        // Four rows: the photographer header plus the three photos of the case.
        until(() -> count(photos) == 4);
        String header = texts(row(photos, 0));
        assertTrue(header, header.contains("小林") && header.contains("海边婚纱") && header.contains("上海"));
        View follow = row(photos, 0).findViewById(R.id.iv_Attr);
        follow.performClick();
        // The icon is checked again on a freshly bound header row, so the follow state must be
        // kept in the adapter's data and not only on the tapped view.
        until(() -> icon(follow) == R.drawable.green_notice);
        assertEquals(R.drawable.green_notice, icon(row(photos, 0).findViewById(R.id.iv_Attr)));
        // With a customer logged in, 寻求协作 on the case detail opens PublishActivity.
        clickText(root(detail), "寻求协作");
        next(detail, PublishActivity.class);
    }

    @Test
    public void aCaseWhosePhotographerFailsToLoadSaysSoInsteadOfABlankPage() throws Exception {
        int p = photographer("13800000107", "小林", "上海");
        addCase(p, "海边婚纱", "婚纱", 3);
        // Every photographer detail call now fails with 网络繁忙. The detail page must toast that
        // message and show iv_nocontent instead of staying blank.
        server.route("API/Square/GetPhotographerDetail", req -> StubServer.fail("网络繁忙"));
        MainActivity main = start(MainActivity.class);
        PullToRefreshListView list = homeList();
        until(() -> cards(list) == 1);
        row(list, 1).findViewById(R.id.main_item_fl_click).performClick();
        HomePageCaseDetailActivtiy detail = start(HomePageCaseDetailActivtiy.class, next(main, HomePageCaseDetailActivtiy.class));
        // Waits for every task started so far, including the failing detail load, and for its
        // onPostExecute.
        untilTasksDone();
        assertEquals("网络繁忙", toast());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_nocontent).getVisibility());
    }

    @Test
    public void aCardWhosePhotoIsMissingShowsTheLoadingGifFromTheServer() throws Exception {
        int p = photographer("13800000106", "小林", "上海");
        addCase(p, "作品", "写真", 1);
        // Removes every uploaded photo from the server's files, so the card's image request fails
        // and the card falls back to the image the server serves instead. The bitmap checked below
        // is 8 by 4 pixels.
        server.files.keySet().removeIf(path -> path.startsWith("upload/"));
        start(MainActivity.class);
        PullToRefreshListView list = homeList();
        until(() -> cards(list) == 1 && list.findViewById(R.id.iv_main_item_bg) != null);
        ImageView card = (ImageView) list.findViewById(R.id.iv_main_item_bg);
        until(() -> card.getDrawable() instanceof BitmapDrawable);
        assertEquals(8, ((BitmapDrawable) card.getDrawable()).getBitmap().getWidth());
        assertEquals(4, ((BitmapDrawable) card.getDrawable()).getBitmap().getHeight());
    }

    // ---- 24-31: the square and its search ----

    @Test
    public void squareListsOpenTasksByCategoryAndOldestFirstWhenLatestIsOff() throws Exception {
        int owner = customer("13800000111");
        // Three tasks in two categories and two cities. 婚纱外景, published last, heads the list in
        // the default order.
        task(owner, "婚纱跟拍", 2, "上海", "300");
        task(owner, "儿童写真", 3, "上海", "300");
        task(owner, "婚纱外景", 2, "北京", "300");
        start(MainActivity.class);
        PullToRefreshListView list = squareList(0);
        until(() -> count(list) == 3);
        assertTrue(texts(row(list, 0)).contains("婚纱外景"));
        // Each task row shows the label for the time left.
        assertTrue(texts(row(list, 0)).contains("剩余时间："));

        View square = MainActivity.fragmentsList.get(1).getView();
        square.findViewById(R.id.square_ll_category_1).performClick();
        // Picks category 2 in the popup. The outside touch that closes the popup leads to the
        // reload, which leaves the two category-2 tasks.
        popup().findViewById(R.id.category_ll_2).performClick();
        closePopup();
        until(() -> count(list) == 2 && texts(row(list, 1)).contains("婚纱跟拍"));

        // A second round taps category 2 again and switches off the date order. All three tasks
        // come back, with the oldest, 婚纱跟拍, first.
        square.findViewById(R.id.square_ll_category_1).performClick();
        popup().findViewById(R.id.category_ll_2).performClick();
        popup().findViewById(R.id.square_date_rl).performClick();
        closePopup();
        until(() -> count(list) == 3 && texts(row(list, 0)).contains("婚纱跟拍"));
    }

    @Test
    public void searchingTasksByKeywordTypeCityAndPriceNarrowsTheList() throws Exception {
        int owner = customer("13800000112");
        task(owner, "婚纱外拍", 2, "上海", "300");
        task(owner, "婚纱外拍京", 2, "北京", "300");
        task(owner, "婚纱外拍贵", 2, "上海", "800");
        task(owner, "儿童外拍", 3, "上海", "300");
        MainActivity main = start(MainActivity.class);
        PullToRefreshListView list = squareList(0);
        until(() -> count(list) == 4);
        // dock_right_iv on the square opens SearchActivity for the tasks tab.
        MainActivity.fragmentsList.get(1).getView().findViewById(R.id.dock_right_iv).performClick();
        Intent ask = next(main, SearchActivity.class);

        SearchActivity search = start(SearchActivity.class, ask);
        type(search, R.id.search_conditions_et, "外拍");
        click(search, R.id.search_type_ll);
        clickText(popup(), "婚纱");
        pickCity(search, "上", "上海");
        click(search, R.id.search_price_ll);
        clickText(popup(), "0-500");
        click(search, R.id.search_but);
        // SearchActivity finishes with result code 500. The test hands that result to MainActivity
        // as the system would, and the square reloads with it.
        assertEquals(500, shadowOf(search).getResultCode());
        shadowOf(main).receiveResult(ask, 500, shadowOf(search).getResultIntent());
        // Only 婚纱外拍 meets all four conditions: 婚纱外拍京 is in 北京, 婚纱外拍贵 costs 800, and 儿童外拍 has
        // another category.
        until(() -> count(list) == 1);
        assertEquals("婚纱外拍", text(row(list, 0), R.id.tv_find_service_title));
    }

    @Test
    public void laterPagesOfATaskSearchKeepItsKeywordAndPriceAndAFailedOneIsAskedForAgain() throws Exception {
        int owner = customer("13800000124");
        task(owner, "儿童照", 3, "上海", "300");
        task(owner, "外拍贵", 2, "上海", "800");
        // Twelve tasks, ten of which contain 外拍 and cost 300, plus one at 800. A search for 外拍 at
        // any price therefore fills its first page of ten and leaves one more to load.
        for (int i = 1; i <= 10; i++) task(owner, "外拍" + i, 2, "上海", "300");
        start(MainActivity.class);
        PullToRefreshListView list = squareList(0);
        until(() -> count(list) == 10);
        Fragment square = MainActivity.fragmentsList.get(1);
        // Calls the square fragment's onActivityResult directly, with the intent the search screen
        // would return. 500-1000 matches only 外拍贵.
        square.onActivityResult(200, 500, search("外拍", "500-1000"));
        until(() -> count(list) == 1);
        // An empty price drops that condition: eleven tasks contain 外拍, and ten of them fill the
        // first page.
        square.onActivityResult(200, 500, search("外拍", ""));
        until(() -> count(list) == 10);
        // A failed next page must not show the empty-content image. The retry after it must still
        // carry the keyword, so it brings 外拍贵 as the eleventh row and leaves 儿童照 out.
        failNextPage(list);
        assertEquals(View.GONE, ((View) list.getParent()).findViewById(R.id.iv_nocontent).getVisibility());
        list.setRefreshing(false);
        until(() -> !list.isRefreshing());
        assertEquals(11, count(list));
        assertEquals("外拍贵", text(row(list, 10), R.id.tv_find_service_title));
    }

    @Test
    public void collectingATaskFromTheSquareToggles() throws Exception {
        task(customer("13800000113"), "婚纱跟拍", 2, "上海", "300");
        UserEntity me = logIn("13800000114", "secret1", 2);
        start(MainActivity.class);
        PullToRefreshListView list = squareList(0);
        until(() -> count(list) == 1);
        View heart = row(list, 0).findViewById(R.id.iv_find_service_item_collect);
        // The table holds one task, so row 0 gives its id.
        int t = server.db.all("task").get(0).optInt("id");
        // Collect type 3 is expected for a task.
        twice(heart, () -> icon(heart) == R.drawable.green_collect && collected(me, 3, t),
                () -> icon(heart) == R.drawable.shouchang2x && server.db.all("collect").isEmpty());
    }

    @Test
    public void squareListsPhotographersByCategoryAndACardOpensTheirPage() throws Exception {
        int lin = photographer("13800000115", "小林", "上海");
        int wang = photographer("13800000116", "小王", "北京");
        addCase(lin, "婚纱集", "婚纱", 2);
        addCase(wang, "儿童集", "儿童", 1);
        MainActivity main = start(MainActivity.class);
        View square = MainActivity.fragmentsList.get(1).getView();
        PullToRefreshListView list = squareList(1);
        until(() -> count(list) == 2);
        square.findViewById(R.id.square_ll_category_2).performClick();
        square.findViewById(R.id.square_ll_category_2).performClick();
        // After category 3 is picked, only the photographer whose case is 儿童 stays in the list, as
        // the wait below requires.
        popup().findViewById(R.id.category_ll_3).performClick();
        closePopup();
        until(() -> count(list) == 1);
        String card = texts(row(list, 0));
        assertTrue(card, card.contains("小王") && card.contains("北京"));

        row(list, 0).findViewById(R.id.find_camerist_item).performClick();
        Intent next = next(main, NewCameristDetailActivtiy.class);
        assertEquals(wang, next.getIntExtra("userid", -1));
        NewCameristDetailActivtiy page = start(NewCameristDetailActivtiy.class, next);
        PullToRefreshListView works = works(page);
        // Row 0 is the profile header with the count of works, and row 1 is the single work.
        until(() -> count(works) == 2 && texts(row(works, 1)).contains("儿童集"));
        assertTrue(texts(row(works, 0)).contains("作品图集(1)"));
    }

    @Test
    public void aPhotographersPageFromTheSquarePagesTheWorksOnceAndKeepsTheFollowIcon() throws Exception {
        int p = photographer("13800000123", "小林", "上海");
        // Eleven works, one more than a first page holds here. The first load shows the header and
        // ten works, newest first, ending with 作品2, and 作品1 comes with the next page.
        for (int i = 1; i <= 11; i++) addCase(p, "作品" + i, "写真", 1);
        logIn("13800000124", "secret1", 1);
        MainActivity main = start(MainActivity.class);
        PullToRefreshListView list = squareList(1);
        until(() -> count(list) == 1);
        row(list, 0).findViewById(R.id.find_camerist_item).performClick();
        NewCameristDetailActivtiy page = start(NewCameristDetailActivtiy.class, next(main, NewCameristDetailActivtiy.class));
        PullToRefreshListView works = works(page);
        until(() -> count(works) == 11 && texts(row(works, 10)).contains("作品2"));
        works.setRefreshing(false);
        // texts ends each text with a newline, so matching 作品1\n keeps the check off 作品10 and
        // 作品11.
        until(() -> count(works) == 12 && texts(row(works, 11)).contains("作品1\n"));
        // A pull from the top reloads the first page. The pull up after it must load the second
        // page exactly once, so once every task is done the list holds twelve rows, not thirteen.
        works.setRefreshing(true);
        until(() -> count(works) == 11);
        works.setRefreshing(false);
        untilTasksDone();
        assertEquals(12, count(works));

        // The follow icon must survive the reloads and show on a freshly bound header as well.
        View follow = row(works, 0).findViewById(R.id.iv_Attr);
        follow.performClick();
        until(() -> icon(follow) == R.drawable.green_notice);
        assertEquals(R.drawable.green_notice, icon(row(works, 0).findViewById(R.id.iv_Attr)));
    }

    @Test
    public void searchingPhotographersByKeywordAndCity() throws Exception {
        photographer("13800000117", "小林影像", "上海");
        photographer("13800000118", "小林工作室", "北京");
        photographer("13800000119", "老王", "上海");
        MainActivity main = start(MainActivity.class);
        View square = MainActivity.fragmentsList.get(1).getView();
        PullToRefreshListView list = squareList(1);
        until(() -> count(list) == 3);
        square.findViewById(R.id.square_ll_category_2).performClick();
        square.findViewById(R.id.dock_right_iv).performClick();
        // The intent is taken raw so that its index extra can be read; 1 asks the search screen
        // for photographers.
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(1, ask.getIntExtra("index", -1));

        SearchActivity search = start(SearchActivity.class, ask);
        // A photographer search has no price condition, so that row is hidden.
        assertEquals(View.GONE, search.findViewById(R.id.search_price_ll).getVisibility());
        type(search, R.id.search_conditions_et, "小林");
        pickCity(search, "北", "北京");
        click(search, R.id.search_but);
        shadowOf(main).receiveResult(ask, 500, shadowOf(search).getResultIntent());
        // Only 小林工作室 has both the keyword and 北京.
        until(() -> count(list) == 1);
        assertTrue(texts(row(list, 0)).contains("小林工作室"));
    }

    @Test
    public void laterPagesOfAPhotographerSearchKeepItsKeywordUntilAPullFromTheTopDropsIt() throws Exception {
        photographer("13800000126", "小林影像", "上海");
        // Ten more photographers, 小林1 to 小林10, with distinct mobiles built from the loop counter.
        // 小林影像 is registered first and 老王 last, and the square lists newest first, so 老王 heads the
        // unfiltered first page.
        for (int i = 1; i <= 10; i++) photographer("138000002" + (10 + i), "小林" + i, "上海");
        photographer("13800000125", "老王", "上海");
        start(MainActivity.class);
        PullToRefreshListView list = squareList(1);
        until(() -> count(list) == 10 && texts(row(list, 0)).contains("老王"));
        Fragment square = MainActivity.fragmentsList.get(1);
        square.getView().findViewById(R.id.square_ll_category_2).performClick();
        // The keyword 小林 matches eleven photographers. The first page of ten starts with 小林10, and
        // 小林影像, the oldest, is left for the next page.
        square.onActivityResult(200, 500, search("小林", ""));
        until(() -> texts(row(list, 0)).contains("小林10"));
        // After a failed page, the retry must still carry the keyword and bring 小林影像 as row 10.
        failNextPage(list);
        list.setRefreshing(false);
        until(() -> !list.isRefreshing());
        assertEquals(11, count(list));
        assertTrue(texts(row(list, 10)).contains("小林影像"));
        // A pull from the top drops the keyword. Paging on after it reaches all twelve
        // photographers, 老王 included.
        list.setRefreshing(true);
        until(() -> !list.isRefreshing());
        list.setRefreshing(false);
        until(() -> !list.isRefreshing());
        assertEquals(12, count(list));
    }

    @Test
    public void followingAndCollectingAPhotographerFromTheSquareToggle() throws Exception {
        int p = photographer("13800000120", "小林", "上海");
        addCase(p, "作品", "写真", 1);
        UserEntity me = logIn("13800000121", "secret1", 1);
        start(MainActivity.class);
        PullToRefreshListView list = squareList(1);
        PullToRefreshListView home = homeList();
        until(() -> count(list) == 1 && cards(home) == 1);
        View card = row(list, 0);
        View follow = card.findViewById(R.id.iv_find_camerist_guanzhu);
        View collect = card.findViewById(R.id.iv_find_camerist_shouchang);
        // Tapping the attention area toggles the follow icon and the photographer's attCount on
        // the server, then takes both back.
        twice(card.findViewById(R.id.ll_find_camerist_item_attention),
                () -> icon(follow) == R.drawable.sguanzhu2x && server.db.byId("user", p).optInt("attCount") == 1,
                () -> icon(follow) == R.drawable.weiguanzhu2x && server.db.all("attention").isEmpty());
        // Collecting from the square must also turn the heart of the same photographer's home card
        // green (row 1, after the banner row).
        card.findViewById(R.id.ll_find_camerist_item_collection).performClick();
        until(() -> icon(collect) == R.drawable.sshouchang2x_01_01 && collected(me, 2, p)
                && icon(row(home, 1).findViewById(R.id.iv_main_item_collect)) == R.drawable.green_collect);
    }

    @Test
    public void aPhotoOfTheSquaresGalleryOpensTheViewerWhoseCommentButtonOpensTheComments() throws Exception {
        int p = photographer("13800000122", "小林", "上海");
        addCase(p, "作品", "写真", 2);
        int caseId = server.db.all("case").get(0).optInt("id");
        MainActivity main = start(MainActivity.class);
        PullToRefreshListView list = squareList(1);
        until(() -> count(list) == 1);
        Gallery gallery = (Gallery) row(list, 0).findViewById(R.id.mGallery);
        // Sends an item click for the gallery's first photo, with a view bound by its adapter.
        gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);
        Intent next = untilStarted(main);
        assertEquals(ImageToSeeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(caseId, next.getIntExtra("CaseId", -1));
        // Both photos of the case are put in Common.imageToSeeList for the viewer.
        assertEquals(2, Common.imageToSeeList.size());

        ImageToSeeActivity viewer = start(ImageToSeeActivity.class, next);
        // The title shows the position among the two photos, starting at 1/2.
        assertEquals("1/2", text(viewer, R.id.dock_center_tv));
        clickText(root(viewer), "评论");
        Intent comments = next(viewer, CommActivity.class);
        assertEquals(caseId, comments.getIntExtra("CaseId", -1));
    }

    // ---- 32-40: a photographer's page ----

    @Test
    public void aPhotographersPageShowsTheProfileAndPagesTheWorks() throws Exception {
        int p = photographer("13800000131", "小林", "上海");
        for (int i = 1; i <= 11; i++) addCase(p, "作品" + i, "写真", 1);
        // Opened straight by intent, with the userid extra that camerist sets.
        CameristDetailActivtiy page = start(CameristDetailActivtiy.class, camerist(p));
        PullToRefreshListView works = works(page);
        until(() -> count(works) == 11 && texts(row(works, 10)).contains("作品2"));
        String header = texts(row(works, 0));
        assertTrue(header, header.contains("小林") && header.contains("作品图集(11)"));

        works.setRefreshing(false);
        until(() -> count(works) == 12 && texts(row(works, 11)).contains("作品1\n"));
        // A pull up after the last page only toasts 已经是最后一页. The pull from the top and the pull up
        // after it must then load page two only once, giving twelve rows.
        works.setRefreshing(false);
        untilToast("已经是最后一页");
        works.setRefreshing(true);
        until(() -> count(works) == 11);
        works.setRefreshing(false);
        untilTasksDone();
        assertEquals(12, count(works));
    }

    @Test
    public void aPhotographersPageWhoseProfileFailsToLoadSaysSoAndAPullShowsIt() throws Exception {
        int p = photographer("13800000139", "小林", "上海");
        addCase(p, "作品", "写真", 1);
        // The real profile is fetched once. The route then fails only while fail is set: getAndSet
        // clears the flag, so each later call answers a fresh copy of the saved reply.
        JSONObject profile = api("API/Square/GetPhotographerDetail", "userid", p + "");
        AtomicBoolean fail = new AtomicBoolean();
        server.route("API/Square/GetPhotographerDetail",
                req -> fail.getAndSet(false) ? StubServer.fail("网络繁忙") : new JSONObject(profile.toString()));
        // Both photographer detail activities get the same check. The failed first load toasts
        // 网络繁忙, and a pull from the top then shows the header with 小林 and the one work.
        for (Class<? extends Activity> type : Arrays.asList(CameristDetailActivtiy.class, NewCameristDetailActivtiy.class)) {
            fail.set(true);
            Activity page = start(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra("userid", p));
            untilTasksDone();
            assertEquals("网络繁忙", toast());
            works(page).setRefreshing(true);
            until(() -> count(works(page)) == 2 && texts(row(works(page), 0)).contains("小林"));
        }
    }

    @Test
    public void followingAndCollectingOnAPhotographersPageToggle() throws Exception {
        int p = photographer("13800000132", "小林", "上海");
        UserEntity me = logIn("13800000133", "secret1", 1);
        CameristDetailActivtiy page = start(CameristDetailActivtiy.class, camerist(p));
        PullToRefreshListView works = works(page);
        until(() -> count(works) == 1);
        View follow = row(works, 0).findViewById(R.id.iv_Attr);
        View collect = row(works, 0).findViewById(R.id.iv_Coll);
        // The checks below read him again on each poll, so they follow the counts the server
        // writes to this user row.
        JSONObject him = server.db.byId("user", p);
        twice(follow, () -> icon(follow) == R.drawable.green_notice && him.optInt("attCount") == 1,
                () -> icon(follow) == R.drawable.bigweiguanzhu2x && him.optInt("attCount") == 0);
        twice(collect, () -> icon(collect) == R.drawable.green_collect && him.optInt("collCount") == 1,
                () -> icon(collect) == R.drawable.shouchang2x && him.optInt("collCount") == 0);
        // A third tap follows again, and a freshly bound header must show it.
        follow.performClick();
        until(() -> icon(follow) == R.drawable.green_notice);
        assertEquals(R.drawable.green_notice, icon(row(works, 0).findViewById(R.id.iv_Attr)));
    }

    @Test
    public void praisingAndDispraisingAWorkCountsAndASecondTapTakesItBack() throws Exception {
        int p = photographer("13800000134", "小林", "上海");
        addCase(p, "作品", "写真", 1);
        // The case row in the server's table; its Praise and Dispraise counts follow the taps.
        JSONObject work = server.db.all("case").get(0);
        logIn("13800000135", "secret1", 1);
        CameristDetailActivtiy page = start(CameristDetailActivtiy.class, camerist(p));
        PullToRefreshListView works = works(page);
        until(() -> count(works) == 2 && texts(row(works, 1)).contains("作品"));
        View row = row(works, 1);
        // Each pair of taps counts one praise and then takes it back, on screen and on the server;
        // dispraise works the same way.
        twice(row.findViewById(R.id.ll_camerist_detail_item_bottom_praise),
                () -> "1".equals(text(row, R.id.tv_camerist_detail_item_bottom_praise)) && work.optInt("Praise") == 1,
                () -> "0".equals(text(row, R.id.tv_camerist_detail_item_bottom_praise)) && work.optInt("Praise") == 0);
        twice(row.findViewById(R.id.ll_camerist_detail_item_bottom_dispraise),
                () -> "1".equals(text(row, R.id.tv_camerist_detail_item_bottom_dispraise)) && work.optInt("Dispraise") == 1,
                () -> "0".equals(text(row, R.id.tv_camerist_detail_item_bottom_dispraise)) && work.optInt("Dispraise") == 0);
    }

    @Test
    public void theEvaluationsButtonListsTheShowsAboutThePhotographer() throws Exception {
        int p = photographer("13800000138", "小林", "上海");
        int c = customer("13800000139");
        int t = task(c, "婚纱跟拍", 2, "上海", "300");
        // The owner picks p with status 1, then statuses 2 to 5 are set in turn before the
        // customer posts a show with one photo and the title 拍得很好.
        bid(t, p);
        api("API/Task/SetOrderStatus", "TaskId", t + "", "PhotographerId", p + "", "Status", "1");
        for (int s = 2; s <= 5; s++) api("API/Task/SetOrderStatus", "TaskId", t + "", "Status", s + "");
        upload("API/MyOrderShow/ShowOrder", 1, "UserId", c + "", "TaskId", t + "", "Title", "拍得很好", "AttrSort", "婚纱",
                "selectId", "0");

        CameristDetailActivtiy page = start(CameristDetailActivtiy.class, camerist(p));
        PullToRefreshListView works = works(page);
        until(() -> count(works) == 1);
        // iv_kehupingjia on the header opens BaskShowActivity, titled 客户评价, listing the shows
        // about this photographer.
        row(works, 0).findViewById(R.id.iv_kehupingjia).performClick();
        Intent next = next(page, BaskShowActivity.class);
        BaskShowActivity shows = start(BaskShowActivity.class, next);
        assertEquals("客户评价", text(shows, R.id.dock_center_tv));
        PullToRefreshListView list = (PullToRefreshListView) shows.findViewById(R.id.back_show_ll);
        until(() -> count(list) == 1);
        assertTrue(texts(row(list, 0)).contains("拍得很好"));
    }

    @Test
    public void theTaskOwnerChoosesABidderWhoIsThenAsked() throws Exception {
        int p = photographer("13800000141", "小林", "上海");
        // The logged-in user publishes the task, so the bidder's page is seen by the task's owner.
        int t = task(logIn("13800000142", "secret1", 1).getId(), "婚纱跟拍", 2, "上海", "300");
        bid(t, p);
        CameristDetailActivtiy page = bidderPage(t);
        clickText(root(page), "合作");
        // The confirmation dialog asks before anything is sent; dialog_queren confirms.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("确认要与此摄影师合作吗？"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_queren).performClick();
        untilToast("等待摄影师同意");
        // Once the choice is sent, the 合作 button hides, the task moves to status 1 and PersonId
        // records the photographer.
        assertEquals(View.GONE, page.findViewById(R.id.but_camerist_detail_hezuo).getVisibility());
        assertEquals(1, server.db.byId("task", t).optInt("Status"));
        assertEquals(p, server.db.byId("task", t).optInt("PersonId"));
    }

    // ---- 98-102: chat list, unread count, viewer, city picker, photo picker ----

    @Test
    public void aCustomersChatReachesThePhotographerAsUnreadInTheirConversations() throws Exception {
        int p = photographer("13800000136", "小林", "上海");
        // The photographer's chat account, which ChatActivity must receive as userId.
        String account = server.db.byId("user", p).optString("imaccount");
        UserEntity me = logIn("13800000137", "secret1", 1);
        // The customer's chat session has to be logged in before any line is sent.
        chatLogin(me.getImaccount());
        CameristDetailActivtiy page = start(CameristDetailActivtiy.class, camerist(p));
        until(() -> count(works(page)) == 1);
        row(works(page), 0).findViewById(R.id.iv_camerist_detail_chat).performClick();
        Intent next = next(page, ChatActivity.class);
        assertEquals(account, next.getStringExtra("userId"));
        View chat = root(start(ChatActivity.class, next));
        // Each line goes into the first EditText of the chat screen and is sent with 发送.
        for (String line : new String[] {"在吗", "明天能拍吗"}) {
            ((EditText) find(chat, EditText.class)).setText(line);
            clickText(chat, "发送");
        }
        // The chat screen shows a sent line after the sender's account and a full-width colon.
        until(() -> texts(chat).contains(me.getImaccount() + "：明天能拍吗"));

        // the photographer logs in on their side and opens the "我的" tab
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.login_name, "13800000136");
        type(login, R.id.login_pwd, "secret1");
        clickText(root(login), "登录");
        // A login through LoginActivity starts MainActivity, whose intent is taken from the login
        // screen.
        MainActivity main = start(MainActivity.class, untilStarted(login));
        // main_tab_3 shows fragment 4 of fragmentsList, which carries the unread badge.
        click(main, R.id.main_tab_3);
        View mePage = MainActivity.fragmentsList.get(4).getView();
        assertEquals(View.VISIBLE, mePage.findViewById(R.id.unread_msg_number).getVisibility());
        // Two unread messages, one for each sent line.
        assertEquals("2", text(mePage, R.id.unread_msg_number));
        mePage.findViewById(R.id.rl_chat_record).performClick();
        Class<? extends Activity> chats = com.easemob.chatuidemo.activity.MainActivity.class;
        Activity conversations = start(chats, next(main, chats));
        // The conversation row shows the unread count followed by the last message.
        assertTrue(texts(root(conversations)).contains("(2条未读)\n明天能拍吗"));
    }

    @Test
    public void thePickerAddsPhotosAndTheViewerPicksTheCoverAndDeletes() throws Exception {
        logIn("13800000153", "secret1", 2);
        // Three PNGs in the public pictures folder, each written from banner 1's image data, for
        // the album picker to list.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        for (String name : new String[] {"a.png", "b.png", "c.png"}) write(new File(pictures, name));
        AddRepresentativeWorksActivity works = start(AddRepresentativeWorksActivity.class);
        AdapterView<?> grid = (AdapterView<?>) works.findViewById(R.id.mGridview_add_representative);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.publish_message_image).performClick();
        // The second choice of the image dialog opens the album picker.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_image_tv_1).performClick();
        Intent pick = next(works, ImageBucketChooseActivity.class);
        // With no photo added yet, the picker is allowed 20.
        assertEquals(20, pick.getIntExtra("can_add_image_size", -1));

        ImageBucketChooseActivity picker = start(ImageBucketChooseActivity.class, pick);
        ListView files = (ListView) find(root(picker), ListView.class);
        // Positions 0 and 2 are chosen. The viewer list later ends with c.png, so the two photos
        // are the first and third files listed.
        files.performItemClick(null, 0, 0);
        files.performItemClick(null, 2, 2);
        clickText(root(picker), "确定");
        shadowOf(works).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Once the picker's result is handed back, the grid counts three items.
        until(() -> grid.getAdapter().getCount() == 3);

        // Tapping the second photo fills Common.imageToSeeList and opens the viewer at 2/2.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.publish_message_image).performClick();
        Intent see = shadowOf(works).getNextStartedActivity();
        assertTrue(Common.imageToSeeList.get(1).endsWith("c.png"));
        ImageToSeeActivity viewer = start(ImageToSeeActivity.class, see);
        assertEquals("2/2", text(viewer, R.id.dock_center_tv));
        // 设为封面 returns click=true, and the works screen then records the cover index 1 in
        // Common.index.
        clickText(root(viewer), "设为封面");
        assertTrue(shadowOf(viewer).getResultIntent().getBooleanExtra("click", false));
        shadowOf(works).receiveResult(see, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        assertEquals(1, Common.index);

        grid.getAdapter().getView(0, null, grid).findViewById(R.id.publish_message_image).performClick();
        see = shadowOf(works).getNextStartedActivity();
        viewer = start(ImageToSeeActivity.class, see);
        // Deleting the first photo leaves 1/1 and moves the cover index from 1 to 0, since the
        // cover photo moved up one place.
        clickText(root(viewer), "删除");
        assertEquals("1/1", text(viewer, R.id.dock_center_tv));
        assertEquals(0, Common.index);
        shadowOf(works).receiveResult(see, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        // After the viewer's result, the grid counts one item fewer.
        until(() -> grid.getAdapter().getCount() == 2);
    }

    // ---- rules and refusals ----

    @Test
    public void aLoggedOutUserIsToldToLogInBeforeAnyToggleOrChat() throws Exception {
        int p = photographer("13800000161", "小林", "上海");
        addCase(p, "作品", "写真", 1);
        task(customer("13800000162"), "婚纱跟拍", 2, "上海", "300");
        start(MainActivity.class);
        PullToRefreshListView home = homeList();
        PullToRefreshListView tasks = squareList(0);
        PullToRefreshListView camerists = squareList(1);
        until(() -> cards(home) == 1 && count(tasks) == 1 && count(camerists) == 1);
        // Four controls on list rows that need a login: the home heart, the task heart, and the
        // follow and collect areas on a photographer card.
        View[] gated = {row(home, 1).findViewById(R.id.iv_main_item_collect),
                row(tasks, 0).findViewById(R.id.iv_find_service_item_collect),
                row(camerists, 0).findViewById(R.id.ll_find_camerist_item_attention),
                row(camerists, 0).findViewById(R.id.ll_find_camerist_item_collection)};
        CameristDetailActivtiy page = start(CameristDetailActivtiy.class, camerist(p));
        PullToRefreshListView works = works(page);
        until(() -> count(works) == 2 && texts(row(works, 1)).contains("作品"));
        View header = row(works, 0);
        // Five more on the photographer's page: follow, collect, chat, praise and dispraise.
        View[] onPage = {header.findViewById(R.id.iv_Attr), header.findViewById(R.id.iv_Coll),
                header.findViewById(R.id.iv_camerist_detail_chat),
                row(works, 1).findViewById(R.id.ll_camerist_detail_item_bottom_praise),
                row(works, 1).findViewById(R.id.ll_camerist_detail_item_bottom_dispraise)};
        for (View[] views : new View[][] {gated, onPage}) {
            for (View v : views) {
                // Toasts are reset before each tap, so the asserted toast comes from that tap.
                ShadowToast.reset();
                v.performClick();
                assertEquals("您还没有登录", toast());
            }
        }
        // until with a condition that already holds just idles the main looper, so any work posted
        // by the taps runs before the checks.
        until(() -> true);
        // The chat button must not have started ChatActivity for a logged-out user.
        assertNull(shadowOf(page).getNextStartedActivity());
        // No tap reached the server: the collect, attention and praise tables stay empty.
        assertTrue(server.db.all("collect").isEmpty() && server.db.all("attention").isEmpty()
                && server.db.all("praise").isEmpty());
    }

    @Test
    public void aBidderWhoWithdrewMeanwhileCannotBeChosenAndTheServerSaysWhy() throws Exception {
        int p = photographer("13800000163", "小林", "上海");
        int t = task(logIn("13800000164", "secret1", 1).getId(), "婚纱跟拍", 2, "上海", "300");
        bid(t, p);
        CameristDetailActivtiy page = bidderPage(t);
        // The bidder withdraws after the page is shown, so the page still offers 合作.
        api("API/Task/CancelTender", "TaskId", t + "", "UserId", p + "");
        clickText(root(page), "合作");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_queren).performClick();
        // The server's reason is toasted, the button stays visible and the task stays at status 0.
        untilToast("该摄影师没有投标此任务");
        assertEquals(View.VISIBLE, page.findViewById(R.id.but_camerist_detail_hezuo).getVisibility());
        assertEquals(0, server.db.byId("task", t).optInt("Status"));
    }

    // ---- helpers ----

    private int userId(String mobile) {
        // Looks up the id the server gave to the registered mobile.
        return server.db.first("user", u -> mobile.equals(u.optString("mobile"))).optInt("id");
    }

    /** A registered photographer with the name and city of their profile. */
    private int photographer(String mobile, String name, String city) throws Exception {
        // Photographers register with group 2; customer registers with group 1.
        register(mobile, "secret1", 2);
        int id = userId(mobile);
        // Sets the name, the nick name and the city as address, which the cards and the searches
        // show.
        api("API/SetUp/ModfiyUserBasic", "userId", id + "", "userName", name, "nickName", name, "address", city,
                "summary", "");
        return id;
    }

    private int customer(String mobile) throws Exception {
        register(mobile, "secret1", 1);
        return userId(mobile);
    }

    /** A work of the photographer with n photos, uploaded as AddRepresentativeWorksActivity does. */
    private void addCase(int user, String title, String sort, int n) throws Exception {
        // Posts the case with CaseType 0, selectId 0 and Money 100, with n photos.
        upload("API/UserCenter/AddCase", n, "UserId", user + "", "CaseType", "0", "selectId", "0", "Title", title,
                "AttrSort", sort, "Money", "100");
    }

    /** Posts the fields with n photos under "images", as the app's upload screens do. */
    private void upload(String path, int n, String... fields) throws Exception {
        HashMap<String, String> form = new HashMap<String, String>();
        for (int i = 0; i < fields.length; i += 2) form.put(fields[i], fields[i + 1]);
        List<File> files = new ArrayList<File>();
        // Each photo is a temp PNG filled by write with banner 1's image data.
        for (int i = 0; i < n; i++) files.add(write(File.createTempFile("photo", ".png")));
        JSONObject reply = new JSONObject(HttpTool.postHttp(path, form, files, "images"));
        // The reply goes into the message, so a refusal shows why.
        assertEquals(reply.toString(), "y", reply.getString("Status"));
    }

    /** Taps twice: the first tap's effect shows, then the second undoes it. */
    private static void twice(View tap, BooleanSupplier done, BooleanSupplier undone) {
        tap.performClick();
        // Each wait ends as soon as its condition holds, and each must hold within until's
        // timeout.
        until(done);
        tap.performClick();
        until(undone);
    }

    /**
     * True when the collect table has a row with this user, collect type and target id.
     */
    private boolean collected(UserEntity user, int type, int id) {
        return server.db.first("collect", r -> r.optInt("UserId") == user.getId() && r.optInt("CollectType") == type
                && r.optInt("CollectId") == id) != null;
    }

    /** A task the customer publishes, as PublishActivity sends it, already through the review. */
    private int task(int owner, String title, int category, String city, String money) throws Exception {
        // A review time of 0 seconds lets the task through the review at once, so it lists in the
        // square.
        server.data.setProperty("task.review.seconds", "0");
        JSONObject reply = api("API/Task/SubmitTask", "UserId", owner + "", "Title", title, "CategoryId", category + "",
                "CategoryName", "", "Summary", "", "Money", money, "EndDate", "2099-12-31", "City", city);
        assertEquals(reply.toString(), "y", reply.getString("Status"));
        // The id is read from the table's first row; the tests that use it publish only one task.
        return server.db.all("task").get(0).optInt("id");
    }

    private static void bid(int task, int photographer) throws Exception {
        // The photographer bids 280 with CompleteTime 3, IsHideMoney and IsEndOvert both 0.
        JSONObject reply = api("API/Square/SubmitOrder", "TaskId", task + "", "UserId", photographer + "", "Money", "280",
                "CompleteTime", "3", "Summary", "", "IsHideMoney", "0", "IsEndOvert", "0");
        assertEquals(reply.toString(), "y", reply.getString("Status"));
    }

    /** The owner's task page, whose bid row opens the bidder's page as FindServiceDetailActivity does. */
    private static CameristDetailActivtiy bidderPage(int task) {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), FindServiceDetailActivity.class);
        FindServiceDetailActivity detail = start(FindServiceDetailActivity.class, open.putExtra("TID", task));
        ListView bids = works(detail).getRefreshableView();
        // Waits for the one bid row and for Common.isShowHeZuo; resetSharedState clears that flag
        // after each test.
        until(() -> bids.getAdapter() != null && bids.getAdapter().getCount() == 1 && Common.isShowHeZuo);
        bids.performItemClick(bids.getAdapter().getView(0, null, bids), 0, 0);
        Intent next = next(detail, CameristDetailActivtiy.class);
        // The bidder's page is started with index 1 from the bid row.
        assertEquals(1, next.getIntExtra("index", -1));
        CameristDetailActivtiy page = start(CameristDetailActivtiy.class, next);
        until(() -> count(works(page)) == 1);
        return page;
    }

    private File write(File f) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            // banner.1.image holds Base64; the decoded bytes become each file's content.
            out.write(Base64.getDecoder().decode(server.data.getProperty("banner.1.image")));
        }
        return f;
    }

    private static void chatLogin(String account) {
        boolean[] done = new boolean[1];
        // The chat password is the account name, as register creates the account.
        EMChatManager.getInstance().login(account, account, new EMCallBack() {
            public void onSuccess() {
                done[0] = true;
            }

            // Errors are ignored, so a failed login ends in until's timeout.
            public void onError(int code, String message) {
            }

            public void onProgress(int progress, String status) {
            }
        });
        until(() -> done[0]);
    }

    private static Intent camerist(int userId) {
        return new Intent(RuntimeEnvironment.getApplication(), CameristDetailActivtiy.class)
                .putExtra("userid", userId);
    }

    /** Picks the city in CityActivity as the search screen opens it, and hands the result back. */
    private static void pickCity(SearchActivity search, String filter, String city) {
        click(search, R.id.search_area_ll);
        Intent ask = shadowOf(search).getNextStartedActivity();
        CityActivity picker = start(CityActivity.class, ask);
        type(picker, R.id.city_search_et, filter);
        ListView list = (ListView) picker.findViewById(R.id.city_lv);
        // The filter must leave the wanted city first in the list before it is picked.
        assertEquals(city, list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        assertEquals(city, shadowOf(picker).getResultIntent().getStringExtra("cityName"));
        // Hands the picker's result back so that the search screen shows the city.
        shadowOf(search).receiveResult(ask, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(city, text(search, R.id.search_area_et));
    }

    private static Intent next(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // When nothing was started, next is null and the test fails on getComponent.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static PullToRefreshListView works(Activity a) {
        return (PullToRefreshListView) a.findViewById(R.id.pull_list_view);
    }

    private static String text(Object in, int id) {
        // in may be an activity or a view; in both cases the id must name a TextView.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static PullToRefreshListView homeList() {
        // Fragment 0 of MainActivity's list is the home page.
        return (PullToRefreshListView) MainActivity.fragmentsList.get(0).getView().findViewById(R.id.pull_list_view);
    }

    /** The home carousel, once it shows this many banners. */
    private static ViewPager banners(int count) {
        PullToRefreshListView list = homeList();
        // Waits until the carousel exists and its adapter counts the wanted banners, then looks
        // the pager up again to return it.
        until(() -> list.findViewById(R.id.mViewPager) != null
                && ((ViewPager) list.findViewById(R.id.mViewPager)).getAdapter().getCount() == count);
        return (ViewPager) list.findViewById(R.id.mViewPager);
    }

    /** What the search screen hands back to the square: the keyword and the price ("" for none), no type or area. */
    private static Intent search(String conditions, String price) {
        // type -1 and an empty area carry no category or city condition.
        return new Intent().putExtra("conditions", conditions).putExtra("type", -1).putExtra("area", "")
                .putExtra("price", price);
    }

    private static PullToRefreshListView squareList(int tab) {
        // Tab 0 is the task list, and any other value gives the photographers list.
        return (PullToRefreshListView) MainActivity.fragmentsList.get(1).getView()
                .findViewById(tab == 0 ? R.id.pull_list_view_0 : R.id.pull_list_view_1);
    }

    private static int count(PullToRefreshListView list) {
        ListView lv = list.getRefreshableView();
        // Counts the rows of the adapter, any header row included, and 0 while no adapter is set.
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
    }

    /** The case cards of the home list, after its banner row. */
    private static int cards(PullToRefreshListView home) {
        // The home adapter puts the banner row at 0, so five rows mean four cards.
        return count(home) - 1;
    }

    /** The row at the position, bound by the list's adapter with its listeners. */
    private static View row(PullToRefreshListView list, int position) {
        ListView lv = list.getRefreshableView();
        // Each call binds a new row (convertView null), so it reflects the adapter's data at that
        // moment, and its listeners act like those of the shown row.
        return lv.getAdapter().getView(position, null, lv);
    }

    private static int icon(View image) {
        // The resource id Robolectric records for a drawable made from a resource.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** The window of the last shown popup. */
    private static View popup() {
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        // The last root view registered with WindowManagerGlobal is taken as the newest window,
        // which here is the open popup.
        return WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]);
    }

    /** Touches outside the shown popup, which closes it. */
    private static void closePopup() {
        // An ACTION_OUTSIDE event at 0,0, which the popup dismisses on; until then lets the
        // dismiss callbacks run.
        MotionEvent outside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0);
        popup().dispatchTouchEvent(outside);
        until(() -> true);
    }

    /**
     * Depth-first search for the first view of this type, the root included; returns null when
     * none is found.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
