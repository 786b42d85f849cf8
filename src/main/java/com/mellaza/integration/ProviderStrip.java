/*
 * Shows a horizontal row of focusable network tiles under a title, backed by a provider directory.
 * On attach it renders the directory from a static in-memory copy, SharedPreferences or a bundled
 * asset, then refreshes it over HTTP on a shared two-thread pool at most once per TTL. The new
 * copy is stored statically and in preferences. Logos and posters load on a separate three-thread
 * pool into a shared byte-sized LruCache, and every view update is posted back to the main thread.
 * A tile click opens a full-screen paged catalog dialog, and a title click navigates by
 * reflection.
 */
package com.mellaza.integration;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mellaza.official.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProviderStrip extends LinearLayout {
    /**
     * Both endpoints are built by appending a relative name directly, so this prefix must end with
     * a slash.
     */
    private static final String BASE = "https://catalog.example/api/";
    /**
     * Five minutes in milliseconds; onAttachedToWindow skips the network refresh while the static
     * directory is younger than this.
     */
    private static final long DIRECTORY_TTL = 5L * 60L * 1000L;
    /**
     * These static pools are shared by every strip and catalog screen, which bounds concurrency to
     * two JSON requests and three image downloads at a time.
     */
    private static final ExecutorService NET = Executors.newFixedThreadPool(2);
    private static final ExecutorService IMAGES = Executors.newFixedThreadPool(3);
    /**
     * Capacity is counted in bytes because sizeOf returns getByteCount; for example, a 400x600
     * ARGB_8888 bitmap costs 960,000 bytes of the roughly 6 MiB budget.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(6 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Volatile because a NET thread writes it and the main thread reads it; being static, a strip
     * attached later reuses a fetch made by another instance.
     */
    private static volatile JSONArray directory;
    private static volatile long fetchedAt;

    private final HorizontalScrollView scroll;
    private final LinearLayout strip;
    /**
     * Main-thread flag that blocks overlapping directory refreshes from this instance; only the
     * posted callbacks clear it.
     */
    private boolean loading;
    private int generation;

    public ProviderStrip(Context context) { this(context, null); }
    /**
     * Assigns a generated id when none came from XML, then stacks a 23dp title over a 70dp
     * horizontal scroller that holds the tile row; clipping is disabled so children can draw
     * beyond their parents' bounds.
     */
    public ProviderStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getId() == NO_ID) setId(generateViewId());
        setOrientation(VERTICAL);
        setClipChildren(false); setClipToPadding(false);
        setPadding(dp(10), dp(2), dp(10), 0);
        TextView title = new TextView(context);
        title.setText("Popular Networks");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(17);
        title.setGravity(Gravity.CENTER_VERTICAL);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, dp(23)));
        scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        scroll.setFocusable(false);
        // The scroller itself never takes focus, and FOCUS_AFTER_DESCENDANTS lets the tiles inside
        // receive it first.
        scroll.setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        strip = new LinearLayout(context);
        strip.setOrientation(HORIZONTAL);
        strip.setClipChildren(false); strip.setClipToPadding(false);
        scroll.addView(strip, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, dp(70)));
    }
    /**
     * Converts dp to rounded pixels; for example, 10dp at density 2.0 gives 20px.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Show the in-memory, stored or bundled directory first, then refresh it from the network.
        if (strip.getChildCount() == 0) try {
            JSONArray brands = directory;
            if (brands == null) {
                // The empty default means nothing has been stored yet, which falls through to the
                // asset.
                String cached = getContext().getSharedPreferences("mflix_network_directory", Context.MODE_PRIVATE).getString("json", "");
                if (!cached.isEmpty()) brands = new JSONArray(cached);
            }
            if (brands == null) try (InputStream in = getContext().getAssets().open("mflix_networks.json")) {
                // The bundled asset is capped at 300,000 bytes by read, which throws beyond that.
                brands = new JSONArray(new String(read(in, 300_000), StandardCharsets.UTF_8));
            }
            render(brands);
        } catch (Exception ignored) {}
        // Returns when a refresh is already running or the static copy is fresh; for example, a
        // fetch made four minutes ago means no request.
        if (loading || (directory != null && System.currentTimeMillis() - fetchedAt <= DIRECTORY_TTL)) return;
        loading = true;
        NET.execute(() -> {
            try {
                // Capped at 200,000 bytes with a 5 s read timeout; the data is accepted only when
                // success is true and a providers array is present.
                JSONObject response = new JSONObject(new String(fetch(BASE + "network-directory.php", 200_000, 5000), StandardCharsets.UTF_8));
                JSONArray providers = response.optJSONArray("providers");
                if (response.optBoolean("success") && providers != null) {
                    directory = providers; fetchedAt = System.currentTimeMillis();
                    getContext().getSharedPreferences("mflix_network_directory", Context.MODE_PRIVATE).edit().putString("json", providers.toString()).apply();
                    // Re-rendering is skipped when detached or when focus is inside the strip,
                    // because render removes every tile, including the focused one.
                    MAIN.post(() -> { loading = false; if (isAttachedToWindow() && !hasFocus()) render(providers); });
                    return;
                }
            } catch (Exception ignored) {}
            // Any failure leaves the directory untouched and only clears the flag, so a later
            // attach can retry.
            MAIN.post(() -> loading = false);
        });
    }
    @Override protected void onDetachedFromWindow() { super.onDetachedFromWindow(); generation++; }

    /**
     * Tiles showing a logo get a white fill; a focused tile gets a 3dp red border instead of a 1dp
     * grey one.
     */
    private GradientDrawable bg(boolean focused, boolean logo) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(7));
        drawable.setColor(logo ? 0xFFFFFFFF : 0xFF242427);
        drawable.setStroke(dp(focused ? 3 : 1), focused ? 0xFFDC2736 : 0xFF6A6A6A);
        return drawable;
    }
    /**
     * Accepts logo_url only under the image.tmdb.org/t/p/ prefix, otherwise builds a w185 URL from
     * logo_path, so "/a.png" becomes ".../w185/a.png"; an empty result leaves the tile text-only.
     */
    private String logoUrl(JSONObject provider) {
        String explicit = provider.optString("logo_url", "");
        if (explicit.startsWith("https://image.tmdb.org/t/p/")) return explicit;
        String path = provider.optString("logo_path", "");
        return path.startsWith("/") ? "https://image.tmdb.org/t/p/w185" + path : "";
    }
    /**
     * Returns an empty string when the path is missing, and loadImage then ignores the call.
     */
    private String posterUrl(String path) { return path.startsWith("/") ? "https://image.tmdb.org/t/p/w342" + path : ""; }

    /**
     * Rebuilds every tile from scratch; entries flagged enabled=false (the default is true) and
     * entries missing a name or key are skipped.
     */
    private void render(JSONArray brands) {
        strip.removeAllViews();
        int previous = NO_ID;
        for (int index = 0; index < brands.length(); index++) {
            JSONObject provider = brands.optJSONObject(index);
            if (provider == null || !provider.optBoolean("enabled", true)) continue;
            String name = provider.optString("name"), key = provider.optString("key"), logo = logoUrl(provider);
            if (name.isEmpty() || key.isEmpty()) continue;
            FrameLayout item = new FrameLayout(getContext());
            // Each tile needs its own id because the left and right focus links refer to tiles by
            // id.
            item.setId(generateViewId());
            item.setFocusable(true); item.setClickable(true); item.setContentDescription(name);
            item.setBackground(bg(false, false));
            LayoutParams params = new LayoutParams(dp(111), dp(62));
            params.setMargins(dp(2), dp(2), dp(9), dp(2));
            strip.addView(item, params);
            // Chain left/right focus between neighbouring tiles.
            if (previous != NO_ID) {
                View left = strip.findViewById(previous);
                if (left != null) left.setNextFocusRightId(item.getId());
                item.setNextFocusLeftId(previous);
            }
            previous = item.getId();
            TextView text = new TextView(getContext());
            text.setText(name); text.setTextColor(0xFFFFFFFF); text.setGravity(Gravity.CENTER);
            text.setTextSize(13); text.setMaxLines(2);
            // The name fills the tile and stays visible until a logo loads.
            item.addView(text, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setVisibility(GONE); image.setPadding(dp(6), dp(6), dp(6), dp(6));
            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            imageParams.setMargins(dp(4), dp(4), dp(4), dp(4));
            item.addView(image, imageParams);
            // Centers the focused tile in the scroller, clamped to [0, max]; for example, a 1000px
            // strip in a 400px scroller gives max 600, and a tile at 700 that is 222 wide gives
            // 611, which is clamped to 600.
            item.setOnFocusChangeListener((view, focused) -> {
                view.setBackground(bg(focused, image.getVisibility() == VISIBLE));
                if (focused) {
                    int max = Math.max(0, strip.getWidth() - scroll.getWidth());
                    int center = view.getLeft() + view.getWidth() / 2 - scroll.getWidth() / 2;
                    scroll.smoothScrollTo(Math.max(0, Math.min(max, center)), 0);
                }
            });
            // Every tile opens the TV catalog at page 1; movies are reached through the swap
            // button.
            item.setOnClickListener(view -> catalog(provider, 1, "tv"));
            // When the logo loads, the name text is hidden and the white background is applied,
            // keeping the focus border if the tile holds focus.
            if (!logo.isEmpty()) loadImage(logo, image, () -> { text.setVisibility(GONE); item.setBackground(bg(item.hasFocus(), true)); });
        }
    }
    /**
     * Copies the stream in 8 KB chunks and throws once the running total exceeds limit, so exactly
     * limit bytes pass and limit+1 fail.
     */
    private static byte[] read(InputStream input, int limit) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int total = 0, read;
        while ((read = input.read(buffer)) != -1) { total += read; if (total > limit) throw new IOException("response too large"); output.write(buffer, 0, read); }
        return output.toByteArray();
    }
    /**
     * Uses a 3.5 s connect timeout and does not follow redirects, so a 3xx counts as non-200 and
     * throws; the connection is disconnected on every path.
     */
    private static byte[] fetch(String location, int limit, int readTimeout) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        try {
            connection.setConnectTimeout(3500); connection.setReadTimeout(readTimeout); connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != 200) throw new IOException("metadata unavailable");
            try (InputStream input = connection.getInputStream()) { return read(input, limit); }
        } finally { connection.disconnect(); }
    }
    /**
     * URLs outside the image prefix are ignored. A cache hit is applied synchronously and runs
     * success immediately; a miss is downloaded and decoded on the IMAGES pool.
     */
    private void loadImage(String url, ImageView view, Runnable success) {
        if (!url.startsWith("https://image.tmdb.org/t/p/")) return;
        Bitmap cached = CACHE.get(url);
        if (cached != null) { view.setImageBitmap(cached); view.setVisibility(VISIBLE); if (success != null) success.run(); return; }
        IMAGES.execute(() -> { try {
            byte[] bytes = fetch(url, 1_500_000, 6000);
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            // The bounds-only decode reads the dimensions without allocating pixels; undecodable
            // data returns here and leaves the view hidden.
            if (bounds.outWidth < 1 || bounds.outHeight < 1) return;
            // Downsample until both sides fit within 600 px.
            bounds.inSampleSize = 1;
            while (bounds.outWidth / bounds.inSampleSize > 600 || bounds.outHeight / bounds.inSampleSize > 600) bounds.inSampleSize *= 2;
            bounds.inJustDecodeBounds = false;
            Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (image == null) return;
            // Keyed by URL, so the same logo or poster is later served synchronously from the
            // cache.
            CACHE.put(url, image);
            MAIN.post(() -> { view.setImageBitmap(image); view.setVisibility(VISIBLE); if (success != null) success.run(); });
        } catch (Exception ignored) {} });
    }
    // Unwraps context wrappers to find the hosting activity.
    private Activity activity() {
        // Returns null for contexts that are not activities; the loop also stops when a wrapper
        // returns itself as its base, which would otherwise loop forever.
        Context current = getContext();
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) return (Activity) current;
            Context base = ((ContextWrapper) current).getBaseContext();
            if (base == current) break;
            current = base;
        }
        return null;
    }
    /**
     * Does nothing without a live activity; otherwise each call creates a fresh screen.
     */
    private void catalog(JSONObject provider, int page, String type) {
        Activity activity = activity();
        if (activity == null || activity.isFinishing()) return;
        new CatalogScreen(activity, provider, page, type).show();
    }
    /**
     * A paged full-screen grid of titles for one provider and type. page holds the last loaded
     * page and total the known page count; seen removes duplicate ids across pages, busy blocks
     * concurrent loads, and closed makes late callbacks do nothing after dismissal.
     */
    private final class CatalogScreen {
        private final Activity activity; private final JSONObject provider; private final Dialog dialog; private final LinearLayout body; private final TextView status; private final Button next; private final LinearLayout rows; private final HashSet<Integer> seen = new HashSet<>(); private LinearLayout currentRow; private int page; private int total = 1; private boolean busy, closed; private int columns; private int loaded; private final String type;
        CatalogScreen(Activity activity, JSONObject provider, int page, String type) {
            // Stores page-1 because load requests page+1; for example, catalog(..., 1, ...) stores
            // 0 and the first load asks for page 1.
            this.activity = activity; this.provider = provider; this.type = type; this.page = page - 1;
            dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar_Fullscreen);
            body = new LinearLayout(activity); body.setOrientation(VERTICAL); body.setBackgroundColor(0xFF151518); body.setPadding(dp(14), dp(8), dp(14), dp(8));
            LinearLayout top = new LinearLayout(activity); top.setGravity(Gravity.CENTER_VERTICAL);
            Button back = new Button(activity); back.setText("Back"); back.setOnClickListener(v -> dialog.dismiss()); top.addView(back);
            TextView label = new TextView(activity); label.setText(provider.optString("name") + " — " + ("movie".equals(type) ? "Movies" : "TV Shows")); label.setTextSize(20); label.setTextColor(0xFFFFFFFF); label.setPadding(dp(12), 0, 0, 0); top.addView(label, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            JSONArray ids = provider.optJSONArray("watch_provider_ids");
            // The swap button appears only when the provider lists watch_provider_ids; it
            // dismisses this screen and opens the other type at page 1.
            if (ids != null && ids.length() > 0) { Button swap = new Button(activity); swap.setText("movie".equals(type) ? "TV Shows" : "Movies"); swap.setOnClickListener(v -> { dialog.dismiss(); catalog(provider, 1, "movie".equals(type) ? "tv" : "movie"); }); top.addView(swap); }
            body.addView(top, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            status = new TextView(activity); status.setTextColor(0xFFDDDDDD); status.setTextSize(14); status.setPadding(dp(4), dp(3), 0, dp(5)); body.addView(status);
            ScrollView list = new ScrollView(activity); list.setFillViewport(false); list.setFocusable(false);
            rows = new LinearLayout(activity); rows.setOrientation(VERTICAL); list.addView(rows, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            body.addView(list, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            LinearLayout footer = new LinearLayout(activity); footer.setGravity(Gravity.CENTER);
            next = new Button(activity); next.setText("Load more"); next.setOnClickListener(v -> load()); footer.addView(next); body.addView(footer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // Landscape screens get more, narrower columns.
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // For example, at 1920x1080 and density 1, gridWidth is 1892 (landscape), 1892/112
            // gives 16, and the cap makes it 8 columns; at 1080x1920 and density 2, 1024/230 gives
            // 4 columns.
            int gridWidth = metrics.widthPixels - dp(28); int columnCount = gridWidth > metrics.heightPixels ? Math.max(4, gridWidth / dp(112)) : Math.max(2, gridWidth / dp(115)); columns = Math.min(gridWidth > metrics.heightPixels ? 8 : 5, columnCount);
            dialog.setContentView(body); dialog.setOnDismissListener(d -> closed = true);
            // Infinite scroll loads the next page within 120dp of the bottom; requiring scrollY >
            // 0 stops the initial layout from triggering a load.
            list.getViewTreeObserver().addOnScrollChangedListener(() -> { if (!closed && !busy && this.page < total && list.getChildCount() > 0 && list.getScrollY() + list.getHeight() >= rows.getHeight() - dp(120) && list.getScrollY() > 0) load(); });
        }
        /**
         * The layout is set after show so the window fills the screen, and the first page starts
         * loading at once.
         */
        void show() { dialog.show(); if (dialog.getWindow() != null) dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); load(); }
        void load() {
            // Returns once the last known page is loaded; the next button stays disabled until the
            // response or error arrives.
            if (closed || busy || (page >= total && page > 0)) return; busy = true; next.setEnabled(false); int wanted = page + 1; status.setText("Loading page " + wanted + "…");
            NET.execute(() -> { try {
                // Only the provider key is URL-encoded; type and page are appended as they are.
                String location = BASE + "network-catalog.php?provider=" + URLEncoder.encode(provider.optString("key"), "UTF-8") + "&type=" + type + "&page=" + wanted;
                JSONObject response = new JSONObject(new String(fetch(location, 2_000_000, 15_000), StandardCharsets.UTF_8)); JSONArray results = response.optJSONArray("results");
                // Ignored if the dialog has closed. An unavailable response or missing results
                // shows the server's message and Retry without advancing the page; total is kept
                // at least page, so a missing total_pages disables Load more.
                MAIN.post(() -> { if (closed || !dialog.isShowing()) return; busy = false; if (!response.optBoolean("available", false) || results == null) { status.setText(response.optString("message", "Catalog unavailable.")); next.setEnabled(true); next.setText("Retry"); return; } page = wanted; total = Math.max(page, response.optInt("total_pages", page));
                    // seen.add returns false for repeated ids, and id 0 is rejected, so only new
                    // titles are appended and counted.
                    for (int i = 0; i < results.length(); i++) { JSONObject item = results.optJSONObject(i); if (item != null && item.optInt("id") != 0 && seen.add(item.optInt("id"))) append(item); } status.setText(loaded + " titles · Page " + page + " of " + total); next.setText(page < total ? "Load more" : "All pages loaded"); next.setEnabled(page < total); });
            } catch (Exception e) { MAIN.post(() -> { if (!closed && dialog.isShowing()) { busy = false; status.setText("Unable to load page " + wanted + "."); next.setText("Retry"); next.setEnabled(true); } }); } });
        }
        void append(JSONObject item) {
            // Starts a new row whenever loaded is a multiple of columns, for example at 0, 4 and 8
            // with 4 columns; weightSum lets a partial last row keep full-row cell widths.
            if (loaded % columns == 0 || currentRow == null) { currentRow = new LinearLayout(activity); currentRow.setOrientation(HORIZONTAL); currentRow.setWeightSum(columns); rows.addView(currentRow, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); }
            // The poster height is 1.5 times the estimated cell width, with a 70dp floor; for
            // example, 1024px over 4 columns at density 2 gives 240 and then 360px.
            int width = activity.getResources().getDisplayMetrics().widthPixels - dp(28); int image = (int) (Math.max(dp(70), width / columns - dp(8)) * 1.5f); String title = item.optString("name", item.optString("title", ""));
            LinearLayout cell = new LinearLayout(activity); cell.setOrientation(VERTICAL); cell.setFocusable(true); cell.setClickable(true); cell.setBackground(bg(false, false)); cell.setPadding(dp(3), dp(3), dp(3), dp(3));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(44) + image, 1); params.setMargins(dp(4), dp(4), dp(4), dp(4)); currentRow.addView(cell, params);
            ImageView poster = new ImageView(activity); poster.setScaleType(ImageView.ScaleType.FIT_CENTER); cell.addView(poster, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, image));
            TextView label = new TextView(activity); label.setText(title); label.setTextSize(13); label.setTextColor(0xFFFFFFFF); label.setMaxLines(2); label.setGravity(Gravity.CENTER); cell.addView(label, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // A title without poster_path gets an empty URL, so the poster stays blank.
            loadImage(posterUrl(item.optString("poster_path", "")), poster, null);
            // Focusing a card in the last row loads the next page.
            cell.setOnFocusChangeListener((view, focused) -> { view.setBackground(bg(focused, false)); if (focused && page < total && !busy && view.getParent() == rows.getChildAt(rows.getChildCount() - 1)) load(); });
            // The dialog is dismissed before navigating. loaded is incremented after the cell is
            // added, so the next row check sees the right count.
            cell.setOnClickListener(view -> { dialog.dismiss(); openNative(item, type); }); loaded++;
        }
    }
    // Navigation is resolved reflectively so the strip works without a compile-time dependency on it.
    private void openNative(JSONObject item, String type) {
        try {
            // A missing or zero id aborts without a message.
            Bundle args = new Bundle(); String id = String.valueOf(item.optInt("id", 0)); if ("0".equals(id)) return; args.putString("id", id);
            // Only TV navigation receives poster and banner URLs, passed as null when absent.
            if (!"movie".equals(type)) { String poster = posterUrl(item.optString("poster_path", "")); String backdrop = posterUrl(item.optString("backdrop_path", "")); args.putString("poster", poster.isEmpty() ? null : poster); args.putString("banner", backdrop.isEmpty() ? null : backdrop); }
            // The nav controller is looked up from this strip view, and any failure, such as a
            // missing class, controller or destination, falls to the toast.
            Class<?> navigation = Class.forName("androidx.navigation.Navigation"); Object controller = navigation.getMethod("findNavController", View.class).invoke(null, this);
            controller.getClass().getMethod("navigate", int.class, Bundle.class).invoke(controller, "movie".equals(type) ? R.id.action_home_to_movie : R.id.action_home_to_tv_show, args);
        } catch (Throwable ignored) { Toast.makeText(getContext(), "Unable to open this title.", Toast.LENGTH_SHORT).show(); }
    }
}
