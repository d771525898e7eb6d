/*
 * Drives the app's launch paths under Robolectric: a first start through the welcome screen and
 * the guide to login, a guide rebuilt by rotation, login with its input checks and a server
 * refusal, guest entry, automatic login from a saved user, and the main screen's tabs. Each test
 * starts a screen, acts on its views and follows the intent that screen starts. It then asserts
 * the next screen's class and the static state left in Common and MainActivity. Users are
 * registered on the stub server first, through the inherited helpers.
 */
package com.melnoza.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.melnoza.bingo.activity.GuideActivity;
import com.melnoza.bingo.activity.LoginActivity;
import com.melnoza.bingo.activity.MainActivity;
import com.melnoza.bingo.activity.WelcomeActivity;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.UserEntity;
import com.melnoza.bingo.fragment.DiscoverFragment;
import com.melnoza.bingo.fragment.MainFragment;
import com.melnoza.bingo.fragment.MeCameristFragment;
import com.melnoza.bingo.fragment.MeNormalFragment;
import com.melnoza.bingo.fragment.SquareFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Several tests read or write static fields of Common and MainActivity, so their results depend on
 * those fields as the app leaves them.
 */
public class LaunchTest extends AppTest {

    @Test
    public void firstStartShowsTheGuideWhoseLastPageOpensLogin() {
        // With no saved preferences the welcome screen sends a first start to the guide; the
        // saved-login test below sets isAccessed to skip it.
        WelcomeActivity welcome = start(WelcomeActivity.class);
        Intent next = untilStarted(welcome);
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());

        GuideActivity guide = start(GuideActivity.class, next);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_viewPager);
        // Index 3 is the fourth page; jumping there without smooth scrolling lets the pager build
        // that page, whose start button the next line waits for before clicking it.
        pager.setCurrentItem(3, false);
        until(() -> guide.findViewById(R.id.guide_four_start) != null);
        click(guide, R.id.guide_four_start);
        assertEquals(LoginActivity.class.getName(), untilStarted(guide).getComponent().getClassName());
    }

    @Test
    public void theGuideRecreatedOnRotationStillSwipesToLogin() {
        // setup() drives the activity to resumed and recreate() tears it down and builds a new
        // instance as a rotation does, so controller.get() answers the rebuilt guide.
        ActivityController<GuideActivity> controller = Robolectric.buildActivity(GuideActivity.class).setup().recreate();
        GuideActivity guide = controller.get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_viewPager);
        // Unlike the first test, the pages are visited one at a time, so each page change runs on
        // the rebuilt pager.
        for (int page = 1; page <= 3; page++) pager.setCurrentItem(page, false);
        until(() -> guide.findViewById(R.id.guide_four_start) != null);
        click(guide, R.id.guide_four_start);
        assertEquals(LoginActivity.class.getName(), untilStarted(guide).getComponent().getClassName());
    }

    @Test
    public void registeredUserLogsInAndReachesTheHomeTab() throws Exception {
        // The third argument is the user's group; group 2, used in the tab test, gets the page
        // held by MeCameristFragment instead.
        register("13800000010", "secret1", 1);
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.login_name, "13800000010");
        type(login, R.id.login_pwd, "secret1");
        clickText(login.getWindow().getDecorView(), "登录");
        Intent next = untilStarted(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Login leaves the answered user in Common.currUser and sets Common.isRun; both are
        // static, so they outlive the login screen.
        assertEquals("13800000010", Common.currUser.getMobile());
        assertTrue(Common.isRun);

        MainActivity main = start(MainActivity.class, next);
        // mViewPager is static, so it reads the pager of the MainActivity just started; home is
        // page 0.
        assertEquals(0, MainActivity.mViewPager.getCurrentItem());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndBadInputIsCaughtFirst() throws Exception {
        register("13800000011", "secret1", 1);
        LoginActivity login = start(LoginActivity.class);
        // Ten digits fail the phone check and five characters fail the six-to-twelve length check;
        // both toasts are read at once with toast() rather than waited for.
        type(login, R.id.login_name, "1380000001");
        type(login, R.id.login_pwd, "secret1");
        clickText(login.getWindow().getDecorView(), "登录");
        assertEquals("请输入手机号", toast());
        type(login, R.id.login_name, "13800000011");
        type(login, R.id.login_pwd, "12345");
        clickText(login.getWindow().getDecorView(), "登录");
        assertEquals("密码在6到12位", toast());

        type(login, R.id.login_pwd, "secret2");
        clickText(login.getWindow().getDecorView(), "登录");
        // The refusal text is taken from the stub by logging in with a wrong password, so the
        // assertion follows whatever message the server gives instead of a fixed one.
        String refused = api("API/User/Login", "mobile", "13800000011", "pwd", "x", "channel_id", "").getString("Msg");
        untilToast(refused);
        // A refused login leaves the screen in place: no next activity was started.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void guestEntersWithoutAUser() {
        LoginActivity login = start(LoginActivity.class);
        // Guest entry starts MainActivity at once, so the intent is read without waiting, and
        // Common.currUser stays null.
        clickText(login.getWindow().getDecorView(), "随便看看");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNull(Common.currUser);
        start(MainActivity.class, next);
        assertEquals(0, MainActivity.mViewPager.getCurrentItem());
    }

    @Test
    public void laterStartWithASavedLoginLogsInByItself() throws Exception {
        register("13800000012", "secret1", 1);
        // isAccessed true marks the guide as seen, and the saved user with isLogin true makes the
        // welcome screen log in by itself with the stored mobile and password.
        RuntimeEnvironment.getApplication().getSharedPreferences("gars", 0).edit().putBoolean("isAccessed", true).commit();
        UserEntity saved = new UserEntity();
        saved.setMobile("13800000012");
        saved.setPassword("secret1");
        saved.setisLogin(true);
        UserEntity.saveToLocal(saved);

        WelcomeActivity welcome = start(WelcomeActivity.class);
        Intent next = untilStarted(welcome);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13800000012", Common.currUser.getMobile());

        synchronized (server.db) { // the next start's login is answered only after the two seconds
            welcome = start(WelcomeActivity.class);
            // Idling three seconds while this block holds server.db shows that the welcome screen
            // does not leave once its delay has passed; it still waits for the login answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertNull(shadowOf(welcome).getNextStartedActivity());
        }
        // Once the lock is released the login is answered and MainActivity is started.
        assertEquals(MainActivity.class.getName(), untilStarted(welcome).getComponent().getClassName());
    }

    @Test
    public void eachTabOpensAndTheMeTabFollowsTheUsersGroup() throws Exception {
        // Group 2 makes the me tab open page 4 instead of page 3.
        logIn("13800000013", "secret1", 2);
        MainActivity main = start(MainActivity.class);
        assertTrue(MainActivity.fragmentsList.get(0) instanceof MainFragment);
        assertTrue(MainActivity.fragmentsList.get(1) instanceof SquareFragment);
        assertTrue(MainActivity.fragmentsList.get(2) instanceof DiscoverFragment);
        assertTrue(MainActivity.fragmentsList.get(3) instanceof MeNormalFragment);
        assertTrue(MainActivity.fragmentsList.get(4) instanceof MeCameristFragment);
        // Each tab pairs with the page at the same index in pages: tabs 1 and 2 open pages 1 and
        // 2, tab 3 opens page 4 for this user, and tab 0 comes last so the loop ends on home.
        int[] tabs = {R.id.main_tab_1, R.id.main_tab_2, R.id.main_tab_3, R.id.main_tab_0};
        int[] pages = {1, 2, 4, 0};
        for (int i = 0; i < tabs.length; i++) {
            click(main, tabs[i]);
            until(() -> true);
            assertEquals(pages[i], MainActivity.mViewPager.getCurrentItem());
            // isVisible checks that the fragment is attached and shown, not only that the pager
            // index moved.
            assertTrue(MainActivity.fragmentsList.get(pages[i]).isVisible());
        }
        // The loop already ended on page 0, so back(0) is checked to leave the pager there.
        main.back(0);
        assertEquals(0, MainActivity.mViewPager.getCurrentItem());
    }
}
