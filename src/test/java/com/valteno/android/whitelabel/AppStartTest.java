/*
 * Starts the app under Robolectric as a launcher would, checks that the splash then opens
 * WHTMainActivity, and records what the main screen shows. The launcher activity is found through
 * the package manager rather than named, so the test follows whatever the manifest declares. The
 * main screen's visible texts are printed, and its view tree is drawn into a 480×800 PNG under
 * target/screens.
 */
package com.valteno.android.whitelabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start as its users make it, and the README's start command: the manifest's
 * MAIN/LAUNCHER activity starts, the splash hands on to the main screen, whose texts are printed
 * and whose picture is saved (target/screens/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherSplashHandsOnToMainScreen() throws Exception {
        // Called before any activity is built, so whatever it prepares is in place when the splash
        // starts.
        testsupport.TestSupport.feedServer();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(launch, 0);
        assertNotNull("no launcher activity in the manifest", info);
        // Setting the resolved class makes this the same explicit intent a launcher delivers.
        launch.setClassName(context, info.activityInfo.name);

        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() takes the splash through its start-up lifecycle, up to resumed and visible.
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        testsupport.TestSupport.idle(2500);

        // Robolectric records started intents instead of launching them, so the main activity is
        // built below from the recorded intent. Only a start made by this point is seen, which is
        // what the idle before it allows for.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the splash started nothing", next);
        assertEquals(WHTMainActivity.class.getName(), next.getComponent().getClassName());

        Activity main = Robolectric.buildActivity(WHTMainActivity.class, next).setup().visible().get();
        testsupport.TestSupport.idle(500);
        View root = main.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Main screen texts:" + texts);

        // Measuring and laying out at exact sizes fixes the frame the picture is drawn in,
        // whatever the emulated screen is.
        int width = 480, height = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/start.png").getAbsoluteFile();
        // Creates target/screens when it is missing; FileOutputStream overwrites the picture on
        // each run.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen picture: " + file);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Invisible or gone views are skipped along with their whole subtrees, so only shown texts
        // are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
