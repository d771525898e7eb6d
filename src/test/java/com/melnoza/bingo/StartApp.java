package com.melnoza.bingo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app as a launcher would: the manifest's launcher activity, under Robolectric, against the backend at
 * bingo.host; follows the screens it opens and prints the one that it reaches with its texts. Run by the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        for (int hop = 0; intent != null && hop < 5; hop++) {
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            System.out.println("opened " + screen.getClass().getName());
            intent = null;
            for (long end = System.currentTimeMillis() + 8000; intent == null && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                intent = shadowOf(screen).getNextStartedActivity();
            }
        }
        System.out.println("== screen reached: " + screen.getClass().getName());
        System.out.println(AppTest.texts(screen.getWindow().getDecorView()));
    }
}
