/*
 * Builds the launcher activity through launch(), which asks the package manager for this package's
 * MAIN/LAUNCHER activity, sets it up and drains the main looper. The test then walks the window's
 * views with screenTexts, writes a picture with snapshot, and checks the dashboard arrays against
 * both the screen and the manifest. AppHost.openScreen reuses launch to reach the other screens.
 */
package com.torrodor.christmas.song.lagu.natal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as a device would: the manifest's launcher activity, through the app's own
 * Application. It prints what the screen shows and writes a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherShowsTheAudioScreens() throws Exception {
        Activity activity = launch();
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        List<String> texts = screenTexts(activity.getWindow().getDecorView());
        System.out.println("Screen " + activity.getClass().getSimpleName() + " shows: " + texts);
        // The picture is written before any assertion, so a run that fails below still leaves
        // target/start.png to look at.
        snapshot(activity, new File("target/start.png"));
        String[] titles = activity.getResources().getStringArray(R.array.dashboard_titles);
        for (String title : titles) {
            // contains matches whole strings, so each title must be the entire text of one
            // TextView.
            assertTrue(title, texts.contains(title));
        }
        String[] classes = activity.getResources().getStringArray(R.array.dashboard_classes);
        // The arrays are parallel: the entry at position i shows titles[i] and opens classes[i].
        // AppHost.openScreen relies on this when it finds a list position by class name.
        assertEquals(classes.length, titles.length);
        for (String name : classes) {
            // resolveActivity gives null for a class the manifest does not declare, so each
            // dashboard entry must lead to a declared activity.
            assertNotNull(name, activity.getPackageManager().resolveActivity(new Intent().setClassName(activity, name), 0));
        }
    }

    /** Builds the activity that the manifest names as the launcher, as the home screen would. */
    static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match and throws if the manifest declares no launcher activity
        // for this package.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        // Runs what the activity posted to the main thread while starting, before the caller reads
        // its views.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Collects texts depth-first, with each view's own text before its children's. A view that is
     * not VISIBLE hides its whole subtree, and empty texts are skipped. For a visible layout
     * holding "A" and a GONE view "B", the result is [A].
     */
    static List<String> screenTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(screenTexts(group.getChildAt(i)));
            }
        }
        return texts;
    }

    static void snapshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A view that was never laid out has width or height 0, which createBitmap rejects, so
        // each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
