/*
 * Tests the home screen's network strip and the catalog dialog its tiles open, under Robolectric
 * and against the backend run from stubs/. App.launch clears ProviderStrip's process-wide
 * directory first, and App.remember plants a directory and its fetch time directly, which is how
 * the five-minute freshness rule is tested. The helpers find tiles as focusable FrameLayouts named
 * by content description, read the latest dialog's non-button texts by index (label, status,
 * titles), and reach a title's cell through its label's parent. Most checks wait on the main
 * looper for background loading to finish.
 */
package com.mellaza.official;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProviderStripTest {
    /**
     * These are the names the served directory yields in order. The stored copy keeps all four
     * served entries, but the strip shows only these three.
     */
    private static final List<String> SERVED = List.of("Northwind TV", "Summit Max", "Lakeside");

    private static List<FrameLayout> tiles(MainActivity activity) {
        List<FrameLayout> tiles = new ArrayList<>();
        for (FrameLayout tile : App.all(activity.findViewById(R.id.provider_strip), FrameLayout.class)) {
            // Only focusable FrameLayouts count as tiles, so any non-focusable FrameLayout inside
            // the strip is left out.
            if (tile.isFocusable()) tiles.add(tile);
        }
        return tiles;
    }

    private static List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<>();
        for (FrameLayout tile : tiles(activity)) names.add(String.valueOf(tile.getContentDescription()));
        return names;
    }

    private static FrameLayout tile(MainActivity activity, String name) {
        for (FrameLayout tile : tiles(activity)) if (name.contentEquals(tile.getContentDescription())) return tile;
        // Throwing here makes a missing tile fail the test with its name instead of a null
        // pointer.
        throw new AssertionError("no tile " + name);
    }

    private static String stored(MainActivity activity) {
        // Gives "" until a fetched directory has been saved. Tests use isEmpty() to tell whether a
        // fetch has completed.
        return activity.getSharedPreferences("mflix_network_directory", 0).getString("json", "");
    }

    private static View root() {
        // The catalog is whichever dialog was shown last. After a swap, this is the new dialog.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static Button button(String text) {
        return App.button(root(), text);
    }

    /** The catalog's texts other than buttons: its label, its status, then the titles. */
    private static String text(int index) {
        List<TextView> texts = App.all(root(), TextView.class);
        // Button extends TextView, so buttons are dropped to keep index 0 as the label and index 1
        // as the status.
        texts.removeIf(view -> view instanceof Button);
        return texts.get(index).getText().toString();
    }

    private static String status() {
        return text(1);
    }

    private static LinearLayout cell(String title) {
        for (TextView label : App.all(root(), TextView.class)) {
            // A cell is the LinearLayout holding the title label. Its child 0 is the poster
            // ImageView.
            if (title.contentEquals(label.getText()) && label.getParent() instanceof LinearLayout) return (LinearLayout) label.getParent();
        }
        throw new AssertionError("no title " + title);
    }

    /** Opens a network's catalog from the TV home screen. */
    private static MainActivity catalogOf(String network) throws Exception {
        // App.launch() runs in TV mode with touch off, so the first tile takes focus.
        MainActivity activity = App.launch().get();
        tile(activity, network).performClick();
        return activity;
    }

    @Test
    public void homeShowsTheBundledNetworksAndTheBar() throws Exception {
        MainActivity activity = App.launch().get();
        // On a TV the first tile takes focus, so the refresh from the stand-in does not re-render the
        // strip; the disabled and the unnamed entries of the asset are skipped.
        assertEquals(List.of("Northwind TV", "Harbor Plus", "Summit Max"), names(activity));
        // The bar is looked up by its resource name and resolves to the same id as R.id.bnv_main.
        View bar = activity.findViewById(activity.getResources().getIdentifier("bnv_main", "id", activity.getPackageName()));
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void refreshRendersAndStoresTheServedDirectory() throws Exception {
        // In touch mode no tile holds focus, so the strip re-renders at once.
        MainActivity activity = App.launch(true).get();
        // The strip re-renders asynchronously, so the test waits until it shows the served names.
        App.waitFor(() -> names(activity).equals(SERVED));
        assertEquals(4, new JSONArray(stored(activity)).length());
    }

    @Test
    public void aFreshDirectoryIsNotFetchedAgainUntilFiveMinutesPass() throws Exception {
        MainActivity first = App.launch().get();
        // The first launch fetches and saves a directory. Clearing the preferences afterwards
        // makes any later save visible.
        App.waitFor(() -> !stored(first).isEmpty());
        first.getSharedPreferences("mflix_network_directory", 0).edit().clear().commit();
        JSONArray remembered = new JSONArray("[{\"name\":\"Remembered\",\"key\":\"remembered\"}]");
        // A directory fetched 4 minutes ago counts as fresh. It is rendered as it is, and nothing
        // is fetched or stored during the next 2 s.
        App.remember(remembered, System.currentTimeMillis() - Duration.ofMinutes(4).toMillis());
        // The activity is built directly rather than through App.launch, which would clear the
        // planted directory.
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of("Remembered"), names(fresh));
        App.idle(Duration.ofSeconds(2));
        assertEquals("", stored(fresh));

        // At 5 minutes and 1 second the directory is stale, so a fetch runs and saves again.
        App.remember(remembered, System.currentTimeMillis() - Duration.ofMinutes(5).plusSeconds(1).toMillis());
        MainActivity stale = Robolectric.buildActivity(MainActivity.class).setup().get();
        App.waitFor(() -> !stored(stale).isEmpty());
    }

    @Test
    public void aLoadedLogoReplacesTheName() throws Exception {
        MainActivity activity = App.launch().get();
        // Northwind TV names a logo_path, Harbor Plus a logo_url, Summit Max neither.
        App.waitFor(() -> tile(activity, "Northwind TV").getChildAt(1).getVisibility() == View.VISIBLE
            && tile(activity, "Harbor Plus").getChildAt(1).getVisibility() == View.VISIBLE);
        // In a tile, child 0 is the name text and child 1 the logo ImageView. A loaded logo is
        // shown in place of the name.
        assertEquals(View.GONE, tile(activity, "Northwind TV").getChildAt(0).getVisibility());
        assertNotNull(((ImageView) tile(activity, "Harbor Plus").getChildAt(1)).getDrawable());
        // A network with neither a logo path nor a logo URL keeps its name and hides the empty
        // image.
        assertEquals(View.VISIBLE, tile(activity, "Summit Max").getChildAt(0).getVisibility());
        assertEquals(View.GONE, tile(activity, "Summit Max").getChildAt(1).getVisibility());
    }

    @Test
    public void aLogoOverTheImageCapIsRefused() throws Exception {
        // A valid PNG of noise, just over the 1,500,000 bytes an image may have, served by the stand-in.
        File file = new File("stubs/images/oversized.png");
        // 800 by 700 pixels of noise hold 1,680,000 bytes of raw RGB that PNG compression can
        // barely shrink. The fixed seed makes the file the same on every run.
        BufferedImage noise = new BufferedImage(800, 700, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(7);
        for (int y = 0; y < noise.getHeight(); y++) for (int x = 0; x < noise.getWidth(); x++) noise.setRGB(x, y, random.nextInt());
        ImageIO.write(noise, "png", file);
        try {
            assertTrue(file.length() > 1_500_000);
            // The second network serves as a control. Once its logo is shown, loading has run, and
            // the extra second gives the oversized logo time to be refused.
            App.remember(new JSONArray("[{\"name\":\"Oversized\",\"key\":\"o\",\"logo_path\":\"/oversized.png\"},"
                + "{\"name\":\"Harbor\",\"key\":\"h\",\"logo_path\":\"/harbor.png\"}]"), System.currentTimeMillis());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            App.waitFor(() -> tile(activity, "Harbor").getChildAt(1).getVisibility() == View.VISIBLE);
            App.idle(Duration.ofSeconds(1));
            assertEquals(View.VISIBLE, tile(activity, "Oversized").getChildAt(0).getVisibility());
        } finally {
            // Deleting the file in finally keeps it out of the served folder even when an
            // assertion fails.
            file.delete();
        }
    }

    @Test
    public void aTileOpensThePagedCatalogWithoutRepeatedTitles() throws Exception {
        catalogOf("Northwind TV");
        assertTrue(text(0).endsWith("TV Shows"));
        // With three titles per page, 3 pages means 7 to 9 rows. This network has 7, one of them a
        // duplicate.
        App.waitFor(() -> status().equals("3 titles · Page 1 of 3"));
        button("Load more").performClick();
        // Page 2 repeats Harbor Lights, which is dropped.
        App.waitFor(() -> status().equals("5 titles · Page 2 of 3"));
        // Focus on a card of the last row loads the next page.
        cell("Open Water").requestFocus();
        // Page 3 adds the seventh row, so the count reaches 6 unique titles and the button turns
        // into the disabled "All pages loaded".
        App.waitFor(() -> status().equals("6 titles · Page 3 of 3"));
        assertFalse(button("All pages loaded").isEnabled());
    }

    @Test
    public void anUnavailableCatalogShowsItsMessageAndRetry() throws Exception {
        catalogOf("Harbor Plus");
        // With no titles of that type, the backend answers available:false with this message. The
        // catalog then offers Retry and no button for the other type.
        App.waitFor(() -> status().equals("This network has no titles of this kind."));
        assertTrue(button("Retry").isEnabled());
        assertNull(button("Movies"));
    }

    @Test
    public void theSwapButtonOpensTheOtherType() throws Exception {
        catalogOf("Northwind TV");
        Dialog shows = ShadowDialog.getLatestDialog();
        button("Movies").performClick();
        // The swap closes the old dialog and opens a new one for movies.
        assertFalse(shows.isShowing());
        assertTrue(text(0).endsWith("Movies"));
        // Two movies fit on one page of three, so the status reads "Page 1 of 1".
        App.waitFor(() -> status().equals("2 titles · Page 1 of 1"));
        assertNotNull(button("TV Shows"));
    }

    @Test
    public void postersLoadInTheCatalogCells() throws Exception {
        catalogOf("Northwind TV");
        App.waitFor(() -> status().startsWith("3 titles"));
        App.waitFor(() -> ((ImageView) cell("Harbor Lights").getChildAt(0)).getDrawable() != null);
        // A title served without a poster path keeps an empty ImageView.
        assertNull(((ImageView) cell("Cold Front").getChildAt(0)).getDrawable());
    }

    @Test
    public void aTitleOpensItsMovieOrTvShowScreen() throws Exception {
        MainActivity activity = catalogOf("Northwind TV");
        App.waitFor(() -> status().startsWith("3 titles"));
        cell("Harbor Lights").performClick();
        App.waitFor(() -> App.nav(activity).getCurrentDestination().getId() == R.id.tv_show);
        Bundle args = App.nav(activity).getCurrentBackStackEntry().getArguments();
        assertEquals("101", args.getString("id"));
        // The poster and banner addresses are handed on as arguments, even though the TV-show
        // screen does not display them.
        assertEquals("https://image.tmdb.org/t/p/w342/poster.png", args.getString("poster"));
        assertEquals("https://image.tmdb.org/t/p/w342/banner.png", args.getString("banner"));

        // Popping back and reopening the tile checks that a fresh catalog opens from home.
        App.nav(activity).popBackStack();
        App.waitFor(() -> App.nav(activity).getCurrentDestination().getId() == R.id.home);
        tile(activity, "Northwind TV").performClick();
        App.waitFor(() -> status().startsWith("3 titles"));
        button("Movies").performClick();
        App.waitFor(() -> status().startsWith("2 titles"));
        cell("First Light").performClick();
        App.waitFor(() -> App.nav(activity).getCurrentDestination().getId() == R.id.movie);
        assertEquals("201", App.nav(activity).getCurrentBackStackEntry().getArguments().getString("id"));
        App.waitFor(() -> activity.findViewById(R.id.heading) != null);
        // The heading comes from MovieFragment's "Movie " + id.
        assertEquals("Movie 201", ((TextView) activity.findViewById(R.id.heading)).getText().toString());
    }
}
