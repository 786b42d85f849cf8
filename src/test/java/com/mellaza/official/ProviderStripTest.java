package com.mellaza.official;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mellaza.integration.ProviderStrip;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderStripTest {
    private static List<String> tiles(MainActivity activity) {
        List<String> names = new ArrayList<>();
        for (FrameLayout tile : App.all(activity.findViewById(R.id.provider_strip), FrameLayout.class)) {
            if (tile.isFocusable()) names.add(String.valueOf(tile.getContentDescription()));
        }
        return names;
    }

    @Test
    public void homeShowsTheBundledNetworksAndTheBar() throws Exception {
        MainActivity activity = App.launch().get();
        // Checked before the main looper runs again, so the refresh from the stand-in has not re-rendered.
        assertEquals(List.of("Northwind TV", "Harbor Plus", "Summit Max"), tiles(activity));
        View bar = activity.findViewById(activity.getResources().getIdentifier("bnv_main", "id", activity.getPackageName()));
        assertNotNull(bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }
}
