package com.mellaza.official;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.test.platform.app.InstrumentationRegistry;

import com.mellaza.integration.ProviderStrip;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android would, against the stand-in backend that the build runs from stubs/. */
final class App {
    private App() {
    }

    /** A phone starts in touch mode; a TV (touch false) gives the first tile focus. */
    static ActivityController<MainActivity> launch(boolean touch) throws Exception {
        remember(null, 0);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(touch);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static ActivityController<MainActivity> launch() throws Exception {
        return launch(false);
    }

    /** Sets the directory that ProviderStrip keeps for the whole process (each test starts without one). */
    static void remember(JSONArray providers, long fetchedAt) throws Exception {
        Field directory = ProviderStrip.class.getDeclaredField("directory");
        Field time = ProviderStrip.class.getDeclaredField("fetchedAt");
        directory.setAccessible(true);
        time.setAccessible(true);
        directory.set(null, providers);
        time.set(null, fetchedAt);
    }

    static NavController nav(MainActivity activity) {
        return Navigation.findNavController(activity, R.id.nav_host);
    }

    /** Runs the main looper in 50 ms steps while background threads work, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int step = 0; step < 400 && !condition.getAsBoolean(); step++) step();
        assertTrue(condition.getAsBoolean());
    }

    /** Lets the given time pass on the main looper's clock, in the same steps. */
    static void idle(Duration time) throws InterruptedException {
        for (long step = 0; step < time.toMillis() / 50; step++) step();
    }

    private static void step() throws InterruptedException {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(15);
    }

    /** The button under root showing the text, or null. */
    static Button button(View root, String text) {
        for (Button button : all(root, Button.class)) if (text.contentEquals(button.getText())) return button;
        return null;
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
