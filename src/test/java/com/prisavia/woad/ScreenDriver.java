package com.prisavia.woad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.util.concurrent.Callable;

/**
 * Drives the running app's screens in the message and contact tests: the screen shown, its
 * toolbar items, its fields, and a bounded wait for the repositories' background writes.
 * (Kept out of src/test/java until the message screens are in the build.)
 */
final class ScreenDriver {
    private ScreenDriver() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment shown(MainActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static void click(Fragment screen, int itemId) {
        MenuItem item = ((MenuFragmentBase) screen).getMenu().findItem(itemId);
        ((Toolbar.OnMenuItemClickListener) screen).onMenuItemClick(item);
        idle();
    }

    static void type(Fragment screen, int viewId, String text) {
        ((TextView) screen.requireView().findViewById(viewId)).setText(text);
    }

    /**
     * A non-empty file under the app's files folder whose name starts with the prefix, or null.
     */
    static java.io.File written(android.content.Context context, String prefix) throws java.io.IOException {
        try (java.util.stream.Stream<java.nio.file.Path> paths = java.nio.file.Files.walk(context.getFilesDir().toPath())) {
            return paths.map(java.nio.file.Path::toFile)
                    .filter(f -> f.isFile() && f.getName().startsWith(prefix) && f.length() > 0)
                    .findFirst().orElse(null);
        }
    }

    static <T> T eventually(Callable<T> check) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            T value = check.call();
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            Thread.sleep(10);
        }
        assertTrue("not within 5 s", false);
        return null;
    }
}
