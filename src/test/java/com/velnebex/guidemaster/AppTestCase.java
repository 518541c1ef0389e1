package com.velnebex.guidemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import apistub.ApiServer;

import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.log.CrashHandler;
import com.velnebex.guidemaster.page.LoginPage;
import com.velnebex.guidemaster.service.KeepAliveService;
import com.velnebex.guidemaster.webview.BaseWebView;
import com.velnebex.guidemaster.webview.BrowserLayer;
import com.velnebex.guidemaster.webview.bridge.WebBridge;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as Android does under Robolectric, against the API stand-in: each test gets a fresh
 * GuideMasterApp (its start-up runs once per instance), and pages are driven on the main looper while
 * the app's worker threads talk to the server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Shared by every test in the class; each test's setup replaces it, and stopServer stops
     * whichever is current.
     */
    protected static ApiServer server;

    /** The app's CrashHandler ends the process after the handler it finds; this one only reports. */
    private static final Thread.UncaughtExceptionHandler REPORT = (thread, error) -> error.printStackTrace();

    static {
        // Set at class load, so a crash before the first test's setup is also only reported.
        Thread.setDefaultUncaughtExceptionHandler(REPORT);
    }

    /** Pages this test opened: destroyed after it, so none hears a later test's broadcasts. */
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    /**
     * REPORT is restored before CrashHandler.init, so the handler CrashHandler finds and falls
     * back to is the reporting one, not a previous test's.
     */
    @Before
    public void reportCrashes() {
        Thread.setDefaultUncaughtExceptionHandler(REPORT);
        CrashHandler.getInstance().init(app());
        server = ApiServer.start();
    }

    /**
     * Runs once per class, after the last test.
     */
    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void forgetApp() throws Exception {
        // Teardown runs pause, stop and destroy in that order; each step throws when the page has
        // already passed it, so a page the test finished itself is skipped.
        for (ActivityController<?> page : OPENED) {
            try {
                page.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished or destroyed by the test itself
            }
        }
        OPENED.clear();
        // Clearing the singleton makes the next test's app() return that test's fresh application.
        setStatic(GuideMasterApp.class, "sInstance", null);
        // the support library's one LocalBroadcastManager would carry receivers and broadcasts on
        setStatic(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Sets a static field as a new process would find it (statics outlive a test's app). */
    public static void setStatic(Class<?> owner, String staticField, Object value) throws Exception {
        // getDeclaredField finds only fields declared on owner itself, not inherited ones; a wrong
        // name throws NoSuchFieldException.
        Field field = owner.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A fresh API stand-in with the seeded state; the app's pooled connections to the old one go with its client. */
    public static void restartServer() throws Exception {
        server.stop();
        // Dropping the held client makes the app build a new one, so no pooled connection points
        // at the stopped server.
        setStatic(Class.forName("com.velnebex.guidemaster.io.remote.download.HttpClientHolder"), "client", null);
        server = ApiServer.start();
    }

    protected static GuideMasterApp app() {
        return GuideMasterApp.getInstance();
    }

    /** Runs the main looper until the condition holds (worker threads and the server answer meanwhile). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The condition is tried before every turn, so one that already holds costs no sleep;
        // otherwise the loop idles the looper, then sleeps 20 ms so worker threads run, and fails
        // with "timed out" after 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs whatever the main thread was handed when the condition became true;
        // waitUntil(() -> true) therefore means a single idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a page with the intent its caller builds: created, started, resumed and visible. */
    public static <T extends Activity> T open(Class<T> page, Intent intent) {
        return launch(page, intent).get();
    }

    /** As open, for a test that drives the page's life cycle itself. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> page, Intent intent) {
        // Recorded before setup, so a page whose setup throws is still torn down after the test.
        ActivityController<T> controller = Robolectric.buildActivity(page, intent);
        OPENED.add(controller);
        return controller.setup();
    }

    /** The next Activity started (by this page, or by the app), waiting for it when it is started from a worker thread. */
    public static Intent nextStarted(final ContextWrapper context) throws Exception {
        final Intent[] next = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each call consumes one recorded start, so two calls see two different intents.
                next[0] = shadowOf(context).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Signs in through LoginPage as the user would (a seeded account of stubs/apistub/seed.json). */
    public static void signIn(String accountName, String password) throws Exception {
        // Opened with an empty intent, as a test rather than another page would start it.
        LoginPage login = open(LoginPage.class, new Intent());
        type(login, R.id.account_name, accountName);
        type(login, R.id.password_editText, password);
        login.findViewById(R.id.login_btn).performClick();
        // Waits for both the signed-in user and the login page finishing itself.
        waitUntil(() -> app().getCurrentUser() != null && login.isFinishing());
    }

    /**
     * Sets the text directly, without key events or an input method.
     */
    public static void type(Activity page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /**
     * Reads the view's current text as a String, whatever its CharSequence type.
     */
    public static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The text of a text view of the latest dialog. */
    public static String dialogText(int id) {
        // Only the most recently created dialog is searched.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** The views of a class under root, depth first. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        // Pre-order: root first when it matches, then each child's subtree in child order.
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** The page's web views, in layout order. */
    public static List<BaseWebView> webs(Activity page) {
        return views(page.getWindow().getDecorView(), BaseWebView.class);
    }

    /** The page a BrowserLayer's web view loaded last. */
    public static String lastUrl(View browserLayer) {
        // Null when the layer's web view has loaded nothing; a view that is not a BrowserLayer
        // throws ClassCastException.
        return shadowOf(((BrowserLayer) browserLayer).webView).getLastLoadedUrl();
    }

    /** The pages the web views under root have loaded (those that loaded one). */
    public static List<String> loadedUrls(View root) {
        List<String> urls = new ArrayList<String>();
        for (WebView web : views(root, WebView.class)) {
            // Web views that have loaded nothing are left out, so the list can be shorter than the
            // number of web views.
            if (shadowOf(web).getLastLoadedUrl() != null) {
                urls.add(shadowOf(web).getLastLoadedUrl());
            }
        }
        return urls;
    }

    /** The shown child of a list (or any view group) whose given text view reads text, or null. */
    public static View row(ViewGroup list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only children that exist now are searched, so a row a list has not laid out is not
            // found; the first match wins.
            TextView label = (TextView) list.getChildAt(i).findViewById(textId);
            if (label != null && label.getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps a shown row of a list, as the list reports a tap on it. */
    public static void tapRow(ListView list, View row) {
        // A row that is not a child of the list gives an invalid position.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /**
     * A finger's tap where the middle of a view is drawn: the window hands it to whatever view is
     * there, so a view drawn 0 px wide gets none. Then the double-tap time passes.
     */
    public static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        // The idle first finishes pending layout, so the location and size are current.
        long t = SystemClock.uptimeMillis();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // For a view at (0, 100) sized 200 by 50, the touch lands at (100, 125).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up 50 ms apart make a short tap, not a long press.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the clock a second puts any following tap outside the double-tap timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The content of the popup window shown last. */
    public static View popup() {
        return shadowOf(app()).getLatestPopupWindow().getContentView();
    }

    /** The page's menu, as its title-bar button opens it. */
    public static View menu(Activity page) {
        page.findViewById(R.id.second_mixed_btn).performClick();
        // Lets the popup's show run before checking that it is showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(shadowOf(app()).getLatestPopupWindow().isShowing());
        return popup();
    }

    /** A picture in the app's files, as the gallery hands it back (small enough to need no cropping). */
    public static Uri picture(String name) throws Exception {
        // A 160 by 120 image with an 80 by 60 filled rectangle centred in it (margins of 40 and
        // 30), written as PNG whatever the name's extension.
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(40, 30, 80, 60);
        File file = new File(app().getCacheDir(), name);
        ImageIO.write(image, "png", file);
        return Uri.fromFile(file);
    }

    /** Taps the tile, picks "local" in the picture dialog and hands the gallery's picture back; its request code. */
    public static int pickPicture(Activity page, View tile, String name) throws Exception {
        // The picture dialog must be the latest dialog, or local_btn is not found in it.
        tile.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.local_btn).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(page).getNextStartedActivityForResult();
        // The returned request code lets the test match the result the page receives.
        shadowOf(page).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picture(name)));
        return gallery.requestCode;
    }

    /** The device installs a package with a launcher activity and tells the app, as Android does. */
    public static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Stamped with the current time as the first install time.
        info.firstInstallTime = System.currentTimeMillis();
        shadowOf(app().getPackageManager()).installPackage(info);
        // e.g. install("com.x") adds launcher activity com.x/com.x.Main and sends package:com.x.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, launcher);
        // Robolectric registers the manifest's receivers without their <data> scheme, so the
        // package broadcast is handed to the app's receiver directly
        new KeepAliveService().onReceive(app(), new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
    }

    /** A call a web page makes into the app, as its injected script sends it (a number stands for a function). */
    public static JSONObject bridge(WebView web, String method, Object... args) throws Exception {
        // Numbers in args play the part of function ids, as the injected script would send them.
        JSONArray list = new JSONArray();
        for (Object arg : args) {
            list.put(arg);
        }
        JSONObject answer = new JSONObject(WebBridge.handlePrompt(web, new JSONObject().put("method", method).put("args", list).toString()));
        // The answer's text is the failure message, so a 500 shows the exception.
        assertEquals(answer.toString(), 200, answer.getInt("code"));
        // Runs main-thread work the called method posted before the test looks at its effects.
        waitUntil(() -> true);
        return answer;
    }

    /** The app's local broadcasts of this action, from now on. */
    public static List<Intent> broadcasts(String action) {
        final List<Intent> seen = new ArrayList<Intent>();
        // The receiver stays on the shared manager until forgetApp clears it, and the list fills
        // as broadcasts are delivered on the main looper.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, new IntentFilter(action));
        return seen;
    }

    /** How a test sends one of the app's requests: request::send, or an upload. */
    public interface Send {
        /**
         * Implemented by a test as request::send, or as an upload call taking the same callback.
         */
        void to(Callback<BasePojo> callback) throws Exception;
    }

    /** Sends one of the app's requests and waits: the server's reply, or the exception it failed with. */
    public static Object outcome(Send send) throws Exception {
        // An array, so the anonymous callback can store the answer.
        final Object[] answer = new Object[1];
        send.to(new Callback<BasePojo>() {
            @Override
            public void onSuccess(BasePojo reply) {
                answer[0] = reply;
            }

            @Override
            public void onError(Exception e) {
                answer[0] = e;
            }
        });
        // Whichever of success or error fires first is what the method returns.
        waitUntil(() -> answer[0] != null);
        return answer[0];
    }

    /** The server's reply to one of the app's requests; a failure is thrown. */
    public static BasePojo fetch(Send send) throws Exception {
        Object answer = outcome(send);
        if (answer instanceof Exception) {
            // Request failures surface as the test's own exception.
            throw (Exception) answer;
        }
        return (BasePojo) answer;
    }

    /** A copy of one of the API stand-in's stores (a collection of its state), as it holds it now. */
    public static List<Object> stored(String store) throws Exception {
        // Read by reflection; a wrong store name throws NoSuchFieldException.
        Field state = ApiServer.class.getDeclaredField("state");
        state.setAccessible(true);
        Object held = state.get(server);
        Field field = held.getClass().getDeclaredField(store);
        field.setAccessible(true);
        // The copy is made while holding the state object's lock, and later changes on the server
        // don't alter the returned list.
        synchronized (held) {
            return new ArrayList<Object>((java.util.Collection<?>) field.get(held));
        }
    }

    /** The bytes the API stand-in serves at this URL. */
    public static byte[] served(String url) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            byte[] buf = new byte[8192];
            // Reads in 8 KB chunks until end of stream; the stream is closed even when a read
            // fails.
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }
}
