package com.velnebex.guidemaster;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import apistub.ApiServer;

import com.velnebex.guidemaster.log.CrashHandler;
import com.velnebex.guidemaster.page.LoginPage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app as Android does under Robolectric, against the API stand-in: each test gets a fresh
 * GuideMasterApp (its start-up runs once per instance), and pages are driven on the main looper while
 * the app's worker threads talk to the server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static ApiServer server;

    /** The app's CrashHandler ends the process after the handler it finds; this one only reports. */
    private static final Thread.UncaughtExceptionHandler REPORT = (thread, error) -> error.printStackTrace();

    static {
        Thread.setDefaultUncaughtExceptionHandler(REPORT);
    }

    /** Pages this test opened: destroyed after it, so none hears a later test's broadcasts. */
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        server = ApiServer.start();
    }

    @Before
    public void reportCrashes() {
        Thread.setDefaultUncaughtExceptionHandler(REPORT);
        CrashHandler.getInstance().init(app());
        server = ApiServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void forgetApp() throws Exception {
        for (ActivityController<?> page : OPENED) {
            try {
                page.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished or destroyed by the test itself
            }
        }
        OPENED.clear();
        forget(GuideMasterApp.class, "sInstance");
        // the support library's one LocalBroadcastManager would carry receivers and broadcasts on
        forget(LocalBroadcastManager.class, "mInstance");
    }

    private static void forget(Class<?> owner, String staticField) throws Exception {
        Field instance = owner.getDeclaredField(staticField);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected static GuideMasterApp app() {
        return GuideMasterApp.getInstance();
    }

    /** Runs the main looper until the condition holds (worker threads and the server answer meanwhile). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a page with the intent its caller builds: created, started, resumed and visible. */
    public static <T extends Activity> T open(Class<T> page, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(page, intent);
        OPENED.add(controller);
        return controller.setup().get();
    }

    /** The next Activity the page started, waiting for it when it is started from a worker thread. */
    public static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Signs in through LoginPage as the user would (a seeded account of stubs/apistub/seed.json). */
    public static void signIn(String accountName, String password) throws Exception {
        LoginPage login = open(LoginPage.class, new Intent());
        ((EditText) login.findViewById(R.id.account_name)).setText(accountName);
        ((EditText) login.findViewById(R.id.password_editText)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        waitUntil(() -> app().getCurrentUser() != null && login.isFinishing());
    }
}
