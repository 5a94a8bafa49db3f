/*
 * Drives a full cold start: builds the launcher activity from the package's launch intent, waits
 * on the main looper until it asks for another activity, and builds that one from the intent it
 * sent. It then waits until the fresh-picks strip shows photos and lets the clock run on. Finally
 * it draws the window into a PNG and walks the view tree depth-first for the texts a user would
 * see.
 */
package com.caldato.baseapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.lucasr.twowayview.TwoWayView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The README's start command: starts the app's launcher activity under Robolectric against the replacement
 * server, follows it to Home and writes what Home shows to target/start (home.txt, home.png).
 * Not a test: surefire's default includes leave it out of `mvn -B test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        final Activity splash = startActivity(launch);
        // peek leaves the started intent queued, so the get on the next line can still take it.
        TestUtil.waitFor(() -> Shadows.shadowOf(splash).peekNextStartedActivity() != null);
        final Activity home = startActivity(Shadows.shadowOf(splash).getNextStartedActivity());
        // The cast assumes freshPicks is a TwoWayView in Home's layout; any other view type throws
        // ClassCastException here.
        final TwoWayView picks = (TwoWayView) home.findViewById(R.id.freshPicks);
        // the picks are shown once their photos have replaced the logo; then their fade-ins run to the end
        TestUtil.waitFor(() -> picks.isShown() && picks.getChildCount() > 0 && ((ImageView) picks.getChildAt(0)
                .findViewById(R.id.gal_image)).getScaleType() == ImageView.ScaleType.CENTER_CROP);
        // Advancing the looper's clock by one second runs whatever animation frames fall within
        // it, so the capture does not catch an image halfway through its fade.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View decor = home.getWindow().getDecorView();
        // Width and height come from the 360x780 dp qualifier after layout; had layout not run
        // they would be 0 and createBitmap would throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, "home.png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(decor, texts);
        // Written as UTF-8, one line per visible text, in the same order that is printed to
        // stdout.
        Files.write(new File(dir, "home.txt").toPath(), texts.toString().getBytes("UTF-8"));
        System.out.print(texts);
    }

    private static Activity startActivity(Intent intent) throws Exception {
        // Needs an explicit component: a null component throws NullPointerException, and a class
        // that is not an Activity throws ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, so the returned activity is
        // laid out and in front.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view instanceof TextView && view.isShown()) {
            TextView textView = (TextView) view;
            // An empty field falls back to its hint, so an empty search box with hint "Search"
            // adds "Search".
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                texts.append(text).append('\n');
            }
        }
        // Containers are visited in child order, so texts come out top of the tree first; hidden
        // groups add nothing because isShown also checks ancestors.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
