package com.melnoza.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.server.StubServer;

import com.alipay.sdk.app.PayTask;
import com.easemob.chat.EMChatManager;
import com.melnoza.bingo.entity.UserEntity;
import com.melnoza.bingo.refresh.PullToRefreshListView;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.MD5;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Each test gets a fresh backend stand-in on a free port of this machine, and a logged-out app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        Common.HOST = "http://127.0.0.1:" + server.start(0) + "/";
        Common.currUser = null;
        Common.pageIndex = 0;
        File[] cached = new File(Common.DIR_CACHE).listFiles(); // the saved user and the lists' caches
        if (cached != null) {
            for (File file : cached) file.delete();
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper (and its clock) until the condition holds, while background work goes on. */
    protected static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the toast with this text. */
    protected static void untilToast(String text) {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the activity starts another one, and answers its intent. */
    protected static Intent untilStarted(Activity from) {
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Taps 拍照 in the open image dialog; the camera writes the text to the file it was given and answers OK. */
    protected static void shoot(Activity a, String text) throws Exception {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_image_tv_0).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        shot.getParentFile().mkdirs();
        Files.write(shot.toPath(), text.getBytes());
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(org.robolectric.RuntimeEnvironment.getApplication(), type));
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Clicks the shown view with this text, or the clickable view around it. */
    protected static void clickText(View root, String text) {
        View view = find(root, text);
        assertTrue("no view shows " + text, view != null);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && (view.isClickable() || ((View) view.getParent()).isClickable())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The backend fails the next call of this path ("系统繁忙", no page total), then answers it as before. */
    protected void failOnce(String path) {
        Map<String, StubServer.Handler> routes = ReflectionHelpers.getField(server, "routes");
        StubServer.Handler real = routes.get(path);
        server.route(path, req -> {
            server.route(path, real);
            return new JSONObject().put("Status", "n").put("Msg", "系统繁忙");
        });
    }

    /** Posts to the backend as the app does, and answers the reply. */
    protected static JSONObject api(String path, String... fieldsAndValues) throws Exception {
        HashMap<String, String> form = new HashMap<String, String>();
        for (int i = 0; i < fieldsAndValues.length; i += 2) form.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        return new JSONObject(HttpTool.postHttp(path, form));
    }

    /** Pulls up for the list's next page while nothing answers at the backend's address, so that page fails. */
    /** Waits until the background tasks started so far are done and their results have run. */
    protected static void untilTasksDone() {
        boolean[] done = new boolean[1];
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... none) {
                return null;
            }

            protected void onPostExecute(Void none) {
                done[0] = true;
            }
        }.execute();
        until(() -> done[0]);
    }

    protected static void failNextPage(PullToRefreshListView pull) {
        untilTasksDone(); // no earlier load meets the unreachable host
        String host = Common.HOST;
        Common.HOST = "http://127.0.0.1:1/";
        pull.setRefreshing(false);
        until(() -> !pull.isRefreshing());
        Common.HOST = host;
    }

    /** CheckPaid for the order while the Alipay stand-in answers paid, as after a paid Alipay answer. */
    protected static JSONObject paidByAlipay(String order) throws Exception {
        PayTask.paid = true;
        try {
            return api("API/Trade/CheckPaid", "OrderNum", order);
        } finally {
            PayTask.paid = false;
        }
    }

    /** Registers a user on the backend and its chat account, as RegisterActivity does; answers its chat account. */
    protected static String register(String mobile, String password, int group) throws Exception {
        JSONObject reply = api("API/User/Register", "group_id", String.valueOf(group), "mobile", mobile,
                "password", MD5.getMD5(password));
        assertEquals(reply.toString(), "y", reply.getString("Status"));
        String account = reply.getString("Data");
        EMChatManager.getInstance().createAccountOnServer(account, account);
        return account;
    }

    /** Registers a user and makes it the logged-in one, as a login through LoginActivity leaves it. */
    protected static UserEntity logIn(String mobile, String password, int group) throws Exception {
        register(mobile, password, group);
        return logInAs(mobile, password);
    }

    /** Logs a registered user in on the backend and makes it the logged-in one. */
    protected static UserEntity logInAs(String mobile, String password) throws Exception {
        JSONObject reply = api("API/User/Login", "mobile", mobile, "pwd", MD5.getMD5(password), "channel_id", "");
        UserEntity user = UserEntity.getInstance(reply.getJSONObject("Data"));
        user.setMobile(mobile);
        user.setPassword(password);
        user.setisLogin(true);
        Common.currUser = user;
        return user;
    }

    /** Every text shown in the view tree, joined. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
