package com.mellaza.official;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.mellaza.integration.ProviderStrip;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android would, against the stand-in backend that the build runs from stubs/. */
final class App {
    private App() {
    }

    static ActivityController<MainActivity> launch() throws Exception {
        // ProviderStrip keeps the fetched directory for the whole process; each test starts cold.
        Field directory = ProviderStrip.class.getDeclaredField("directory");
        directory.setAccessible(true);
        directory.set(null, null);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static NavController nav(MainActivity activity) {
        return Navigation.findNavController(activity, R.id.nav_host);
    }

    /** Runs the main looper in 50 ms steps while background threads work, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int step = 0; step < 400 && !condition.getAsBoolean(); step++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(15);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Every view under root of the given type, in layout order. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }
}
