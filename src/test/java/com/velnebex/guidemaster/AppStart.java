/*
 * Walks the app's real launch path under Robolectric and records every screen it reaches. start
 * builds SplashPage from the launcher intent, and follow turns each intent a page starts into the
 * next Activity, built from the intent's component class. show settles the main looper, draws the
 * decor view into a PNG, and prints the text of shown TextViews that visibleText gathers depth
 * first. Only when the second page is UserGuidePage does the run jump to the guide's last page and
 * click its explore view to reach a fourth screen.
 */
package com.velnebex.guidemaster;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

import com.velnebex.guidemaster.page.SplashPage;
import com.velnebex.guidemaster.page.UserGuidePage;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the API stand-in, then GuideMasterApp and SplashPage with the launcher
 * intent, following each page it starts; a screenshot of each screen goes to target/ and its visible
 * text is printed. On a first run the user guide's last page leads on to the main screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    /**
     * Robolectric's setup takes the splash through create, start and resume and makes it visible
     * before the first shot.
     */
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity page = Robolectric.buildActivity(SplashPage.class, launcher).setup().get();
        show(page, 1);
        // nextStarted waits, so a page started later from a worker thread is still followed.
        Activity next = follow(nextStarted(page));
        show(next, 2);
        if (next instanceof UserGuidePage) {
            // first run: the user pages through the guide, and its last page opens the main screen
            ViewPager pager = (ViewPager) ((ViewGroup) next.findViewById(android.R.id.content)).getChildAt(0);
            pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
            show(next, 3);
            // The pager also holds neighbouring pages, so every child is checked and only those
            // whose explore view is visible get clicked.
            for (int i = 0; i < pager.getChildCount(); i++) {
                View explore = pager.getChildAt(i).findViewById(R.id.expore_layout);
                if (explore.getVisibility() == View.VISIBLE) {
                    explore.performClick();
                }
            }
            // The fourth screen is whatever page the explore click started.
            show(follow(nextStarted(next)), 4);
        }
    }

    /**
     * Builds the page named by the intent's component with that same intent, so its extras reach
     * it; an intent with no component fails here.
     */
    @SuppressWarnings("unchecked")
    private static Activity follow(Intent intent) throws Exception {
        Class<? extends Activity> page = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity((Class<Activity>) page, intent).setup().get();
    }

    private static void show(Activity page, int screen) throws Exception {
        // A single idle of the main looper lets pending layout and posted work settle before
        // drawing.
        waitUntil(() -> true);
        View root = page.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so an unmeasured view still gives a 1 by 1
        // picture instead of an exception.
        Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // Names carry the screen number and page class, e.g. screen-2-UserGuidePage.png; the
        // target directory must already exist, or FileOutputStream throws.
        File file = new File("target", "screen-" + screen + "-" + page.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        visibleText(root, text);
        System.out.println("== " + page.getClass().getSimpleName() + " (" + file + ")" + text);
    }

    private static void visibleText(View view, StringBuilder text) {
        // isShown is false when the view or any ancestor is hidden, so a hidden group's whole
        // subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
