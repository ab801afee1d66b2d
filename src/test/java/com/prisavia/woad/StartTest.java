package com.prisavia.woad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the launcher does, and writes what its first screen shows to standard output and
 * target/start-screen.png: the README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @SuppressWarnings("unchecked")
    static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, found.size());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
        return Robolectric.buildActivity(launcher, main).setup().get();
    }

    private static void printTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void launcherShowsFirstScreenAndDrawerOpensEachEntry() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof MainActivity);
        MainActivity main = (MainActivity) activity;
        assertTrue(RuntimeEnvironment.getApplication() instanceof WoADApplication);
        assertEquals(main, MainActivity.getInstance());

        View root = activity.getWindow().getDecorView();
        StringBuilder shown = new StringBuilder();
        Toolbar toolbar = activity.findViewById(R.id.toolbar_main);
        shown.append(toolbar.getTitle()).append('\n');
        printTexts(activity.findViewById(R.id.fragment_container), shown);
        System.out.println("First screen shows:\n" + shown);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());

        Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());

        main.getDrawerLayout().openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
        assertTrue(main.getDrawerLayout().isDrawerOpen(GravityCompat.START));
        ListView entries = activity.findViewById(R.id.drawer_list);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            List<Fragment> before = new ArrayList<>(main.getSupportFragmentManager().getFragments());
            entries.performItemClick(null, i, i);
            ShadowLooper.idleMainLooper();
            List<Fragment> after = new ArrayList<>(main.getSupportFragmentManager().getFragments());
            after.removeAll(before);
            assertFalse("drawer entry " + entries.getAdapter().getItem(i) + " opens a screen", after.isEmpty());
            assertTrue(after.get(0).isAdded());
        }
    }
}
