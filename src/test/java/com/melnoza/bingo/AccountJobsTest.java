/*
 * Robolectric tests that drive the account screens end to end against a server whose tables and
 * uploaded files the tests read through server.db and server.files. The screens covered are
 * third-party login, registration, password reset and change, logout, phone change, profile edits,
 * avatar and background upload, account binding, the push switch and cache clearing. Every screen
 * is opened through open, which records its controller so that closeScreens can tear it down after
 * the test. closeScreens also resets the static flags in Common and logs out of chat, because that
 * state outlives a single test. Most checks read back through the same API the app uses, for
 * example login, to prove the change reached the server.
 */
package com.melnoza.bingo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.melnoza.bingo.activity.BackPwdActivity;
import com.melnoza.bingo.activity.LoginActivity;
import com.melnoza.bingo.activity.MainActivity;
import com.melnoza.bingo.activity.MobileAuthenticationActivity;
import com.melnoza.bingo.activity.ModifyCameristDataActivity;
import com.melnoza.bingo.activity.ModifyNormalDataActivity;
import com.melnoza.bingo.activity.ModifyPwdActivity;
import com.melnoza.bingo.activity.RegisterActivity;
import com.melnoza.bingo.activity.ResetPwdActivity;
import com.melnoza.bingo.activity.SetupActivity;
import com.melnoza.bingo.city.CityActivity;
import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.entity.UserEntity;
import com.melnoza.bingo.util.ImageTool;
import com.melnoza.bingo.util.MD5;

import kankan.wheel.widget.WheelView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class AccountJobsTest extends AppTest {

    /**
     * Holds the controller of each screen opened through open, in opening order; closeScreens
     * walks this list after each test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    /** Screens that register SMS handlers must be destroyed, or their handlers outlive the test. */
    @After
    public void closeScreens() {
        // Each screen is paused, stopped and destroyed. A failure on one screen is swallowed, so
        // the remaining screens still get closed.
        for (ActivityController<?> screen : opened) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        // Common is static and shared by every test, so the running flag goes back to false and
        // the modify counter back to 0. The chat session is logged out so the next test starts
        // without them.
        Common.isRun = false;
        Common.isModify = 0;
        EMChatManager.getInstance().logout();
    }

    // ---- jobs 4, 5: log in through Sina Weibo and WeChat

    @Test
    public void sinaLoginOpensRegisterForAnUnknownAccountAndMainForABoundOne() throws Exception {
        // Sina is expected to reach RegisterActivity as type 1 and to be bound under the types
        // value "sina".
        assertAssistLogin("新浪微博登录", "sina", 1);
    }

    @Test
    public void wechatLoginOpensRegisterForAnUnknownAccountAndMainForABoundOne() throws Exception {
        assertAssistLogin("微信登录", "wechat", 2);
    }

    @Test
    public void sinaLoginThatCannotReachTheServerSaysSoInsteadOfOpeningRegister() {
        // The host is changed only after the login screen has opened. The third-party login
        // request then cannot connect, because nothing listens on port 1.
        LoginActivity login = open(LoginActivity.class);
        Common.HOST = "http://127.0.0.1:1/";
        clickText(root(login), "新浪微博登录");
        untilToast("登录失败");
        // A failed login must stay on the login screen rather than send the user to registration.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /**
     * Runs the same button twice. The first time the third-party account 10001 is unknown, so
     * RegisterActivity must start with the expected type and the account's name and id. The
     * account is then bound to a fresh user through AssistBind. On the second press MainActivity
     * must start with that user logged in.
     */
    private void assertAssistLogin(String button, String types, int type) throws Exception {
        LoginActivity login = open(LoginActivity.class);
        clickText(root(login), button);
        Intent next = untilStarted(login);
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(type, next.getIntExtra("type", -1));
        assertEquals("tester", next.getStringExtra("name"));
        assertEquals("10001", next.getStringExtra("id"));

        // This user exists only so that the third-party id has someone to be bound to.
        UserEntity user = logIn("13800000020", "secret1", 1);
        api("API/UserCenter/AssistBind", "UserId", user.getId() + "", "types", types, "assistId", "10001",
                "assistname", "tester");
        // Clearing the current user makes the later checks prove that the second login set it
        // again, rather than logIn leaving it set.
        Common.currUser = null;
        clickText(root(login), button);
        next = untilStarted(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13800000020", Common.currUser.getMobile());
        assertTrue(Common.currUser.isLogin());
    }

    // ---- job 7: register

    @Test
    public void registerAfterASinaLoginLinksTheAccountAndTheNewUserLogsIn() throws Exception {
        // These extras mimic what a Sina login hands to RegisterActivity. Registering must
        // therefore store sina_id 10001 on the new row.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class)
                .putExtra("type", 1).putExtra("name", "tester").putExtra("id", "10001");
        RegisterActivity register = open(RegisterActivity.class, intent);
        fillRegister(register, "13800000030", "secret1", "secret1", "123456");
        clickText(root(register), "注册");
        type(register, R.id.et_mobile, "13800000039"); // edited while the code is checked: the checked number counts
        untilToast("注册成功");
        assertTrue(register.isFinishing());
        // Group 1 is what the default tab gives. The password is kept as the MD5 hex of the plain
        // text, the same form the login helper sends.
        JSONObject row = user("13800000030");
        assertEquals(1, row.getInt("group_id"));
        assertEquals(MD5.getMD5("secret1"), row.getString("password"));
        assertEquals("10001", row.getString("sina_id"));

        LoginActivity login = open(LoginActivity.class);
        // After registering, the login screen is expected to come up with the new number already
        // filled in.
        assertEquals("13800000030", text(login, R.id.login_name));
        clickText(root(login), "登录");
        assertEquals(MainActivity.class.getName(), untilStarted(login).getComponent().getClassName());
        assertEquals(row.getInt("id"), Common.currUser.getId());
    }

    @Test
    public void registerOnThePhotographerTabAsksToAgreeFirst() throws Exception {
        RegisterActivity register = open(RegisterActivity.class);
        // On the photographer tab, 注册 first shows the agreement dialog. No row may exist until the
        // agree button is pressed, and the new user then lands in group 2.
        clickText(root(register), "摄影师");
        fillRegister(register, "13800000031", "secret1", "secret1", "123456");
        clickText(root(register), "注册");
        Dialog protocol = ShadowDialog.getLatestDialog();
        assertTrue(protocol.isShowing());
        assertNull(user("13800000031"));
        protocol.findViewById(R.id.btn_agree).performClick();
        untilToast("注册成功");
        assertEquals(2, user("13800000031").getInt("group_id"));
        assertEquals("y", login("13800000031", "secret1").getString("Status"));
    }

    @Test
    public void registerRefusesMismatchedPasswordsAWrongCodeAndATakenNumber() throws Exception {
        // This number is taken first, so that the third attempt below runs into the duplicate
        // check.
        register("13800000032", "secret1", 1);
        RegisterActivity register = open(RegisterActivity.class);
        fillRegister(register, "13800000033", "secret1", "secret2", "123456");
        clickText(root(register), "注册");
        // The mismatch is read with toast rather than untilToast, because this check gives its
        // message without waiting on the server.
        assertEquals("两次输入的密码不一致", toast());

        type(register, R.id.et_again_pwd, "secret1");
        // 654321 differs from the code 123456 that the other cases accept. No user may be created
        // for that number.
        type(register, R.id.et_code, "654321");
        clickText(root(register), "注册");
        untilToast("验证码错误");
        assertNull(user("13800000033"));

        // Every field is refilled and a code is requested again before this attempt, with the
        // valid code but the number taken above.
        fillRegister(register, "13800000032", "secret1", "secret1", "123456");
        clickText(root(register), "注册");
        untilToast("该手机号已注册");
        assertFalse(register.isFinishing());
    }

    /**
     * The send-code button is pressed before the code is typed, so every attempt asks for a code
     * first, as a user would.
     */
    private void fillRegister(RegisterActivity register, String mobile, String pwd, String again, String code) {
        type(register, R.id.et_mobile, mobile);
        type(register, R.id.et_pwd, pwd);
        type(register, R.id.et_again_pwd, again);
        register.findViewById(R.id.register_but_code).performClick();
        type(register, R.id.et_code, code);
    }

    // ---- job 8: reset a forgotten password

    @Test
    public void forgottenPasswordIsResetAfterTheSmsCode() throws Exception {
        register("13800000040", "secret1", 1);
        BackPwdActivity back = open(BackPwdActivity.class);
        type(back, R.id.et_mobile_authentication_mobile, "13800000040");
        clickText(root(back), "获取验证码");
        type(back, R.id.et_mobile_authentication_code, "123456");
        clickText(root(back), "提交");
        // An existing comment below covers why the field is edited here.
        type(back, R.id.et_mobile_authentication_mobile, "13800000041"); // edited while the code is checked
        Intent next = untilStarted(back);
        assertEquals(ResetPwdActivity.class.getName(), next.getComponent().getClassName());
        // The reset screen must get the number whose code was checked, not the edited field.
        assertEquals("13800000040", next.getStringExtra("mobile"));

        ResetPwdActivity reset = open(ResetPwdActivity.class, next);
        type(reset, R.id.et_modify_pwd_newpwd, "secret9");
        type(reset, R.id.et_modify_pwd_againpwd, "secret9");
        clickText(root(reset), "确认修改");
        untilToast("密码修改成功");
        assertTrue(reset.isFinishing());
        // The old password is now answered with "n" and the new one with "y", which shows the
        // stored hash was replaced.
        assertEquals("n", login("13800000040", "secret1").getString("Status"));
        assertEquals("y", login("13800000040", "secret9").getString("Status"));
    }

    @Test
    public void passwordResetRefusesABadNumberAnUnknownOneAndUnequalPasswords() throws Exception {
        BackPwdActivity back = open(BackPwdActivity.class);
        // Ten digits fail the number check at once, before any code is sent.
        type(back, R.id.et_mobile_authentication_mobile, "1380000004");
        clickText(root(back), "获取验证码");
        assertEquals("请输入正确的手机号", toast());
        // A well-formed number that nobody owns passes the format check and is then refused by the
        // server.
        type(back, R.id.et_mobile_authentication_mobile, "13800000041");
        clickText(root(back), "获取验证码");
        type(back, R.id.et_mobile_authentication_code, "123456");
        clickText(root(back), "提交");
        untilToast("该手机号未注册");
        assertNull(shadowOf(back).getNextStartedActivity());

        // ResetPwdActivity is opened directly with an unknown number, only to exercise its own
        // check that both passwords are equal.
        Intent intent = new Intent(back, ResetPwdActivity.class).putExtra("mobile", "13800000041");
        ResetPwdActivity reset = open(ResetPwdActivity.class, intent);
        type(reset, R.id.et_modify_pwd_newpwd, "secret9");
        type(reset, R.id.et_modify_pwd_againpwd, "secret8");
        clickText(root(reset), "确认修改");
        assertEquals("新密码两次不一致", toast());
        assertFalse(reset.isFinishing());
    }

    // ---- job 9: change password

    @Test
    public void passwordIsChangedFromTheSettings() throws Exception {
        logIn("13800000050", "secret1", 2);
        SetupActivity setup = open(SetupActivity.class);
        clickText(root(setup), "修改密码");
        // The settings screen starts ModifyPwdActivity itself; the test opens it with that very
        // intent.
        Intent next = shadowOf(setup).getNextStartedActivity();
        assertEquals(ModifyPwdActivity.class.getName(), next.getComponent().getClassName());

        ModifyPwdActivity modify = open(ModifyPwdActivity.class, next);
        fillPasswords(modify, "secret1", "secret2", "secret2");
        // A successful change closes the screen, and from then on only the new password logs in.
        untilToast("修改成功,请重新登陆");
        assertTrue(modify.isFinishing());
        assertEquals("n", login("13800000050", "secret1").getString("Status"));
        assertEquals("y", login("13800000050", "secret2").getString("Status"));
    }

    @Test
    public void passwordChangeRefusesTheSamePasswordAndAWrongCurrentOne() throws Exception {
        logIn("13800000051", "secret1", 1);
        ModifyPwdActivity modify = open(ModifyPwdActivity.class);
        fillPasswords(modify, "secret1", "secret1", "secret1");
        // Both of these checks answer at once. Only the wrong current password needs the server,
        // which is why that case alone uses untilToast.
        assertEquals("新密码不能与当前密码一致", toast());
        fillPasswords(modify, "secret1", "secret2", "secret3");
        assertEquals("新密码两次不一致", toast());
        fillPasswords(modify, "wrong11", "secret2", "secret2");
        untilToast("原密码错误");
        assertFalse(modify.isFinishing());
        // After all three refusals the stored password is still the original one.
        assertEquals("y", login("13800000051", "secret1").getString("Status"));
    }

    private void fillPasswords(ModifyPwdActivity modify, String current, String fresh, String again) {
        type(modify, R.id.et_modify_pwd_currpwd, current);
        type(modify, R.id.et_modify_pwd_newpwd, fresh);
        type(modify, R.id.et_modify_pwd_againpwd, again);
        clickText(root(modify), "确认修改");
    }

    // ---- job 10: log out

    @Test
    public void photographerLogsOutFromTheMePage() throws Exception {
        UserEntity user = logIn("13800000060", "secret1", 2);
        // The user is saved locally so the test can check that logout also clears the saved copy.
        UserEntity.saveToLocal(user);
        boolean[] chat = new boolean[1];
        // Logs into chat with the im account as both user name and password, then waits for
        // success, so that logout has a live chat session to end.
        EMChatManager.getInstance().login(user.getImaccount(), user.getImaccount(), new com.easemob.EMCallBack() {
            public void onSuccess() {
                chat[0] = true;
            }

            public void onError(int code, String message) {
            }

            public void onProgress(int progress, String status) {
            }
        });
        until(() -> chat[0]);
        // The running flag and page index 4 make MainActivity open on the photographer's me page.
        Common.isRun = true;
        Common.pageIndex = 4;
        open(MainActivity.class);
        assertEquals(4, MainActivity.mViewPager.getCurrentItem());

        MainActivity.fragmentsList.get(4).getView().findViewById(R.id.me_camerist_exit).performClick();
        until(() -> true);
        // Exiting must move the pager from page 4 to page 3, the signed-out me page, which shows
        // the login prompt and hides its exit button.
        assertEquals(3, MainActivity.mViewPager.getCurrentItem());
        View me = MainActivity.fragmentsList.get(3).getView();
        assertTrue(texts(me).contains("点击登录"));
        assertEquals(View.GONE, me.findViewById(R.id.me_normal_exit).getVisibility());
        assertFalse(Common.currUser.isLogin());
        assertFalse(Common.isRun);
        assertFalse(UserEntity.toRead().isLogin());
        // A send that returns false is taken as the sign that the chat account was logged out.
        assertFalse("the chat account is logged out", EMChatManager.getInstance().sendMessage("someone", "hi"));
    }

    // ---- job 11: change the bound phone

    @Test
    public void boundPhoneIsChangedAfterTheSmsCodeToTheCurrentOne() throws Exception {
        logIn("13800000070", "secret1", 2);
        MobileAuthenticationActivity phone = open(MobileAuthenticationActivity.class);
        // The bound number is shown with its middle four digits masked: 13800000070 appears as
        // 138****0070.
        assertEquals("138****0070", text(phone, R.id.tv_mobile_authentication_mobile));
        clickText(root(phone), "获取验证码");
        untilToast("验证码已发送");
        // The new number is typed only after the code has been sent, so the code is requested for
        // the current number.
        type(phone, R.id.et_mobile_authentication_mobile, "13613613600");
        type(phone, R.id.et_mobile_authentication_code, "123456");
        clickText(root(phone), "提交");
        untilToast("修改成功");
        assertEquals("136****3600", text(phone, R.id.tv_mobile_authentication_mobile));
        assertEquals("13613613600", Common.currUser.getMobile());
        // The same user id now owns the new number, and the unchanged password still logs in with
        // it.
        assertEquals(Common.currUser.getId(), user("13613613600").getInt("id"));
        assertEquals("y", login("13613613600", "secret1").getString("Status"));
    }

    @Test
    public void phoneChangeRefusesABadNumberAWrongCodeAndATakenNumber() throws Exception {
        // This number is registered first, so it is already taken for the last attempt.
        register("13800000072", "secret1", 1);
        logIn("13800000073", "secret1", 1);
        MobileAuthenticationActivity phone = open(MobileAuthenticationActivity.class);
        clickText(root(phone), "获取验证码");
        type(phone, R.id.et_mobile_authentication_code, "123456");
        // Ten digits are refused on the screen before any request is made.
        type(phone, R.id.et_mobile_authentication_mobile, "1390000007");
        clickText(root(phone), "提交");
        assertEquals("请输入正确的手机号", toast());
        type(phone, R.id.et_mobile_authentication_mobile, "13800000072");
        // The number here is both taken and paired with a wrong code, yet the answer is 验证码错误, so
        // the code is checked before the number is.
        type(phone, R.id.et_mobile_authentication_code, "000000");
        clickText(root(phone), "提交");
        untilToast("验证码错误");
        type(phone, R.id.et_mobile_authentication_code, "123456");
        clickText(root(phone), "提交");
        untilToast("该手机号已被使用");
        // After every refusal the user still owns the original number.
        assertEquals("13800000073", Common.currUser.getMobile());
        assertEquals(Common.currUser.getId(), user("13800000073").getInt("id"));
    }

    // ---- jobs 12, 13: edit the profile

    @Test
    public void customerProfileIsSavedWithTheAddressWheelAndComesBackAtTheNextLogin() throws Exception {
        logIn("13800000080", "secret1", 1);
        SetupActivity setup = open(SetupActivity.class);
        clickText(root(setup), "修改资料");
        Intent next = shadowOf(setup).getNextStartedActivity();
        assertEquals(ModifyNormalDataActivity.class.getName(), next.getComponent().getClassName());

        ModifyNormalDataActivity modify = open(ModifyNormalDataActivity.class, next);
        type(modify, R.id.et_modify_normal_data_username, "小明");
        type(modify, R.id.et_modify_normal_data_nickname, "王明");
        modify.findViewById(R.id.rb_modify_normal_data_women).performClick();
        // Tapping the address field opens a dialog of province, city and district wheels. Index 1
        // on each wheel must give the address asserted below.
        modify.findViewById(R.id.et_modify_normal_data_address).performClick();
        Dialog wheels = ShadowDialog.getLatestDialog();
        ((WheelView) wheels.findViewById(R.id.id_province)).setCurrentItem(1);
        ((WheelView) wheels.findViewById(R.id.id_city)).setCurrentItem(1);
        ((WheelView) wheels.findViewById(R.id.id_district)).setCurrentItem(1);
        wheels.findViewById(R.id.dialog_queren).performClick();
        String address = "广东省深圳市南山区";
        assertEquals(address, text(modify, R.id.et_modify_normal_data_address));
        type(modify, R.id.et_modify_normal_data_QQ, "10086");
        type(modify, R.id.et_modify_normal_data_email, "ming@example.com");
        type(modify, R.id.et_modify_normal_data_summary, "爱拍照");
        clickText(root(modify), "提交");
        untilToast("修改成功");
        assertTrue(modify.isFinishing());

        // Logging in again through the screen proves that the fields come back from the server,
        // not from the user object the screen edited.
        UserEntity again = logInThroughTheScreen("13800000080", "secret1");
        assertEquals("小明", again.getUser_name());
        assertEquals("王明", again.getNick_name());
        assertEquals("女", again.getSex());
        assertEquals(address, again.getAddress());
        assertEquals("10086", again.getQq());
        assertEquals("ming@example.com", again.getEmail());
        assertEquals("爱拍照", again.getSummary());
    }

    @Test
    public void photographerProfileIsSavedWithCityTypeAndCompany() throws Exception {
        logIn("13800000081", "secret1", 2);
        SetupActivity setup = open(SetupActivity.class);
        clickText(root(setup), "修改资料");
        Intent next = shadowOf(setup).getNextStartedActivity();
        assertEquals(ModifyCameristDataActivity.class.getName(), next.getComponent().getClassName());

        ModifyCameristDataActivity modify = open(ModifyCameristDataActivity.class, next);
        type(modify, R.id.et_modify_camerist_data_username, "阿光");
        type(modify, R.id.et_modify_camerist_data_nickname, "李光");
        modify.findViewById(R.id.et_modify_camerist_data_address).performClick();
        // The address field starts CityActivity for a result. The test runs that screen, filters
        // by 广州, picks the first row and hands its result back by hand.
        Intent pick = shadowOf(modify).getNextStartedActivityForResult().intent;
        CityActivity city = open(CityActivity.class, pick);
        type(city, R.id.city_search_et, "广州");
        ListView cities = (ListView) city.findViewById(R.id.city_lv);
        cities.performItemClick(null, 0, 0);
        Intent picked = shadowOf(city).getResultIntent();
        shadowOf(modify).receiveResult(pick, Activity.RESULT_OK, picked);
        // The city name is taken from the picked result, so the test holds for whatever the first
        // match is.
        String cityName = picked.getStringExtra("cityName");
        assertEquals(cityName, text(modify, R.id.et_modify_camerist_data_address));

        modify.findViewById(R.id.et_modify_camerist_data_type).performClick();
        // Item 1 of the type dialog must show 婚纱. The later login shows it stored with type_id
        // "2".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("婚纱", text(modify, R.id.et_modify_camerist_data_type));
        type(modify, R.id.et_modify_camerist_data_company, "光影工作室");
        clickText(root(modify), "保存");
        untilToast("修改成功");
        assertTrue(modify.isFinishing());

        UserEntity again = logInThroughTheScreen("13800000081", "secret1");
        assertEquals("阿光", again.getUser_name());
        assertEquals("李光", again.getNick_name());
        assertEquals(cityName, again.getAddress());
        assertEquals("2", again.getType_id());
        assertEquals("婚纱", again.getType_name());
        assertEquals("光影工作室", again.getCommpany());
    }

    @Test
    public void profileNeedsANicknameAndARealName() throws Exception {
        logIn("13800000082", "secret1", 1);
        ModifyNormalDataActivity modify = open(ModifyNormalDataActivity.class);
        type(modify, R.id.et_modify_normal_data_username, "小明");
        // The nickname is left empty while the real name is filled, so the first message comes
        // from the check on the nickname field.
        type(modify, R.id.et_modify_normal_data_nickname, "");
        clickText(root(modify), "提交");
        assertEquals("请填写真实姓名", toast());
        type(modify, R.id.et_modify_normal_data_username, "");
        clickText(root(modify), "提交");
        assertEquals("请填写昵称", toast());
        assertFalse(modify.isFinishing());
        // user_name on the server still equals the mobile number, which shows that neither refused
        // attempt saved anything.
        assertEquals("13800000082", user("13800000082").getString("user_name"));
    }

    // ---- jobs 14, 15: avatar and background

    @Test
    public void avatarIsChangedFromTheSettingsWithTheCamera() throws Exception {
        logIn("13800000090", "secret1", 1);
        SetupActivity setup = open(SetupActivity.class);
        clickText(root(setup), "修改头像");
        // Each screen reads the photo from its own file under ALBUM_PATH: publish.jpg for settings
        // and main.jpg for MainActivity.
        byte[] photo = takePhoto(setup, "publish.jpg");
        untilToast("上传成功");
        String url = Common.currUser.getFaceimg();
        assertEquals(url, user("13800000090").getString("faceimg"));
        // server.files maps each stored url to the bytes that were uploaded, so equal arrays prove
        // the photo itself reached the server.
        assertArrayEquals(photo, server.files.get(url));
    }

    @Test
    public void photographerChangesAvatarAndBackgroundOnTheMePage() throws Exception {
        logIn("13800000091", "secret1", 2);
        Common.pageIndex = 4;
        MainActivity main = open(MainActivity.class);
        View me = MainActivity.fragmentsList.get(4).getView();

        // Tapping the background opens the same image dialog that the avatar uses.
        me.findViewById(R.id.bg).performClick();
        byte[] background = takePhoto(main, "main.jpg");
        untilToast("修改成功");
        String bg = Common.currUser.getBgImage();
        assertEquals(bg, user("13800000091").getString("bgImage"));
        assertArrayEquals(background, server.files.get(bg));

        me.findViewById(R.id.civ_me_camerist_fragment).performClick();
        byte[] face = takePhoto(main, "main.jpg");
        untilToast("上传成功");
        String url = Common.currUser.getFaceimg();
        assertEquals(url, user("13800000091").getString("faceimg"));
        assertArrayEquals(face, server.files.get(url));
        // Changing the avatar afterwards must leave the background set earlier untouched.
        assertEquals(bg, user("13800000091").getString("bgImage"));
    }

    /** Picks "拍照" in the image dialog, lets the camera write the photo and answers the bytes. */
    private static byte[] takePhoto(Activity a, String file) throws Exception {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_image_tv_0).performClick();
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The bytes are unique for each call, so a stale upload from an earlier photo can never
        // match.
        byte[] photo = ("photo " + System.nanoTime()).getBytes("UTF-8");
        // Creates the album folder, which may not exist yet in the test file system.
        new File(ImageTool.ALBUM_PATH).mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(ImageTool.ALBUM_PATH + file))) {
            out.write(photo);
        }
        // No data intent comes back, so the screen has only the file written above to read the
        // photo from.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        return photo;
    }

    // ---- jobs 16, 17: bind and unbind

    @Test
    public void sinaAccountIsBoundAndUnbound() throws Exception {
        assertBindAndUnbind(R.id.setup_xinlang_bangding, R.id.setup_xinlang_name, "sina");
    }

    @Test
    public void wechatAccountIsBoundAndUnbound() throws Exception {
        assertBindAndUnbind(R.id.setup_weixin_bangding, R.id.setup_weixin_name, "wechat");
    }

    /**
     * The types string is the column prefix, so "sina" checks sina_id and sina_name. Binding must
     * fill those columns and let AssistLogin with 10001 succeed. Unbinding must empty the id and
     * make that same login answer "n".
     */
    private void assertBindAndUnbind(int button, int label, String types) throws Exception {
        logIn("13800000100", "secret1", 1);
        SetupActivity setup = open(SetupActivity.class);
        assertEquals("未绑定", text(setup, label));
        setup.findViewById(button).performClick();
        // The button label turning to 取消绑定 is taken as the sign that the bind request has
        // answered.
        until(() -> "取消绑定".equals(text(setup, button)));
        assertEquals("tester", text(setup, label));
        assertEquals("10001", user("13800000100").getString(types + "_id"));
        assertEquals("tester", user("13800000100").getString(types + "_name"));
        assertEquals("y", api("API/User/AssistLogin", "logintype", types, "logininfo", "10001", "channel_id", "")
                .getString("Status"));

        // Pressing the same button again asks for confirmation before it unbinds.
        setup.findViewById(button).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定要取消绑定吗？", ((TextView) confirm.findViewById(R.id.dialog_content)).getText().toString());
        confirm.findViewById(R.id.dialog_queren).performClick();
        until(() -> "绑定".equals(text(setup, button)));
        assertEquals("未绑定", text(setup, label));
        assertEquals("", user("13800000100").getString(types + "_id"));
        assertEquals("n", api("API/User/AssistLogin", "logintype", types, "logininfo", "10001", "channel_id", "")
                .getString("Status"));
    }

    // ---- job 18: push switch

    @Test
    public void pushMessagesAreTurnedOffAndOn() throws Exception {
        logIn("13800000110", "secret1", 1);
        SetupActivity setup = open(SetupActivity.class);
        ImageView icon = (ImageView) setup.findViewById(R.id.iv_msg_setup);
        // Icons are compared by the drawable resource they were created from.
        assertEquals(R.drawable.msg_setup_open, shadowOf(icon.getDrawable()).getCreatedFromResId());
        clickText(root(setup), "消息推送");
        // Each toggle flips TokeStatus between "1" and "0", both on the in-memory user and on the
        // server row.
        until(() -> "0".equals(Common.currUser.getTokeStatus()));
        assertEquals(R.drawable.msg_setup_close, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("0", user("13800000110").getString("TokeStatus"));
        clickText(root(setup), "消息推送");
        until(() -> "1".equals(Common.currUser.getTokeStatus()));
        assertEquals(R.drawable.msg_setup_open, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The final state is read from the Data of a fresh login, not only from the stored row.
        assertEquals("1", login("13800000110", "secret1").getJSONObject("Data").getString("TokeStatus"));
    }

    // ---- job 19: clear the cache

    @Test
    public void cacheFoldersAreEmptied() throws Exception {
        logIn("13800000120", "secret1", 1);
        // One file goes into each of the cache, image-loader and audio folders, and clearing must
        // remove all three.
        File cached = new File(Common.DIR_CACHE, "list.data");
        File image = new File(Common.DIR_IMAGES + "/imageloader", "a.jpg");
        File audio = new File(Common.DIR_AUDIO, "voice.amr");
        for (File f : new File[] {cached, image, audio}) {
            f.getParentFile().mkdirs();
            new FileOutputStream(f).close();
        }
        SetupActivity setup = open(SetupActivity.class);
        clickText(root(setup), "清除缓存");
        untilToast("清除完成");
        assertFalse(cached.exists());
        assertFalse(image.exists());
        assertFalse(audio.exists());
        // The progress bar must be hidden again once clearing has finished.
        assertEquals(View.GONE, setup.findViewById(R.id.common_progressbar).getVisibility());
    }

    // ---- helpers

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        // The controller is recorded before setup, so a screen that throws while starting is still
        // torn down after the test.
        opened.add(screen);
        // setup drives the screen through create, start, resume and visible before it is returned.
        return screen.setup().get();
    }

    private <T extends Activity> T open(Class<T> type) {
        // Without an intent, the screen gets a plain one for its class with no extras.
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Logs in through LoginActivity as the user would, and answers the user it left. */
    private UserEntity logInThroughTheScreen(String mobile, String pwd) {
        // Clearing the current user means the returned user can only come from this login.
        Common.currUser = null;
        // Drains the queue of started screens, so that untilStarted below sees the MainActivity
        // this login starts and not an earlier one.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the screens started before
        }
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.login_name, mobile);
        type(login, R.id.login_pwd, pwd);
        clickText(root(login), "登录");
        assertEquals(MainActivity.class.getName(), untilStarted(login).getComponent().getClassName());
        return Common.currUser;
    }

    private JSONObject user(String mobile) {
        // Returns the first user row whose mobile matches, or null when there is none; the tests
        // assert null to mean that no account was created.
        return server.db.first("user", u -> mobile.equals(u.optString("mobile")));
    }

    private static JSONObject login(String mobile, String pwd) throws Exception {
        // Calls the login API with the MD5 of the password, the form that registration stores.
        // Status "y" or "n" tells the tests whether the pair is accepted.
        return api("API/User/Login", "mobile", mobile, "pwd", MD5.getMD5(pwd), "channel_id", "");
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
