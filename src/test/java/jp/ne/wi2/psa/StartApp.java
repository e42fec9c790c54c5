/*
 * Runs the app end to end as a single JUnit test, either under a test run or from main, which
 * exits with 0 on success and 1 otherwise. start() brings up the two local servers and follows at
 * most four screens, starting from the launcher intent. Each screen is built, the looper is
 * settled, and the screen is reported before the walk follows the first activity that screen
 * started. show() prints the visible text of the window and any showing dialog, then writes a PNG
 * of the decor view. The run then waits for the analytics event, and the finally block stops both
 * servers.
 */
package jp.ne.wi2.psa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import io.repro.android.stub.ReproStubServer;
import jp.ne.wi2.psa.presentation.activity.home.SplashActivity;
import jp.ne.wi2.stub.api.ApiStubServer;

/**
 * The start (not a test): Robolectric hosts the app as a phone would. With the API and analytics
 * stand-ins on 127.0.0.1, it creates PSAApp and the launcher SplashActivity, lets the main looper
 * run, follows each activity the app starts next, prints what each screen shows and saves a PNG of
 * it.
 * Run: mvn -B test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        // Failures are printed with full stack traces because JUnitCore on its own reports
        // nothing.
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ApiStubServer server = ApiStubServer.start(18080);
        ReproStubServer analytics = ReproStubServer.start(18082);
        try {
            // The phone is on a Wi-Fi network with Internet access (the analytics SDK checks it).
            AppHosts.validatedNetwork();
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Class<? extends Activity> screen = SplashActivity.class;
            // The walk ends after step 4, or earlier when a screen starts nothing with a
            // resolvable component.
            for (int step = 1; screen != null && step <= 4; step++) {
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
                Activity activity = controller.get();
                settle();
                show(step, activity);
                // Only the first started intent is followed; any others the screen queued, such as
                // permission requests, are dropped.
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null || next.getComponent() == null) break;
                intent = next;
                // The started intent itself is passed to the next build so its extras reach that
                // screen.
                screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            }
            // The SDK uploads every 10 s (Config.getUploadInterval): wait for the first launch's event.
            analytics.awaitEvent("app_first_launch", 15000);
            System.out.println("== analytics stand-in: " + analytics.events().size() + " events received");
        } finally {
            server.stop();
            analytics.stop();
        }
    }

    /** Runs the main looper while the app's background answers keep coming. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of 100 ms real sleep let background threads answer, and each round also
        // moves the looper clock 1 s ahead, so posts delayed by up to about 20 s fire.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    private static void show(int step, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen " + step + ": " + activity.getClass().getSimpleName());
        for (String text : texts(root, new ArrayList<>())) System.out.println("  " + text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  -- dialog:");
            for (String text : texts(dialog.getWindow().getDecorView(), new ArrayList<>())) System.out.println("  " + text);
        }
        // The output folder comes from the start.out system property, defaulting to target; for
        // example, step 1 writes target/screen1-SplashActivity.png.
        File png = new File(System.getProperty("start.out", "target"), "screen" + step + "-" + activity.getClass().getSimpleName() + ".png");
        // The size is clamped to at least 1 because Bitmap.createBitmap throws for a zero width or
        // height, as an unlaid-out view would give.
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (saved " + png + ")");
    }

    /**
     * Walks the tree depth first and collects non-empty TextView text; subtrees whose view is not
     * shown are skipped entirely.
     */
    private static List<String> texts(View view, List<String> out) {
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
        return out;
    }
}
