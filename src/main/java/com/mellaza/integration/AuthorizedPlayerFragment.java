/*
 * Builds a black player screen in code, turns the passed video argument into a media key, fetches
 * up to five HTTPS stream links for it on a background thread with a stored bearer token, and
 * plays them through a media3 ExoPlayer reached only by reflection. onViewCreated drives the flow:
 * parse the arguments, hide the system bars and bottom navigation, build the player and its
 * listener, then request links. Results return through the main-thread Handler and are dropped
 * unless the view is alive and the generation still matches. A player error moves on to the next
 * untried link at the current position, while the bottom button lets the user pick any link.
 * onDestroyView releases the player and restores the saved window state.
 */
package com.mellaza.integration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AuthorizedPlayerFragment extends Fragment {
    /**
     * Static pool shared by every instance, so at most two link requests run at once and later
     * ones queue.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * links and labels are parallel lists where index i describes the same server; both are filled
     * together, only on the main thread, so their sizes stay equal.
     */
    private final ArrayList<String> links = new ArrayList<>();
    private final ArrayList<String> labels = new ArrayList<>();
    /**
     * Indexes tried since the last manual choice; fallback skips these, which stops automatic
     * retries from looping.
     */
    private final HashSet<Integer> attempted = new HashSet<>();

    private View playerView;
    private View bottomNav;
    private TextView status;
    private Button linkButton;
    /**
     * Held as Object because the media3 types are reached only through reflection.
     */
    private Object player;
    private Object listener;

    private boolean alive;
    private boolean paused;
    private boolean wasPlaying;
    private boolean fullscreenApplied;
    private int previousSystemUi;
    private int previousNavVisibility;
    /**
     * Incremented in onViewCreated and onDestroyView; background callbacks capture the value at
     * start and do nothing if it has changed, so a late reply never touches a newer view.
     */
    private int generation;
    /**
     * -1 means no link chosen yet; it is also the preselected dialog item, where -1 selects none.
     */
    private int active = -1;
    private String media = "";
    private String title = "";

    /**
     * Rounds dp times display density, e.g. 14 at density 2.625 gives 36.75, which rounds to 37
     * px.
     */
    private int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * getMethod finds only public methods, inherited ones included, by exact parameter types, so
     * primitives must be given as int.class or boolean.class while invoke boxes and unboxes the
     * values.
     */
    private Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = target.getClass().getMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    private Object call(Object target, String name) throws Exception {
        return call(target, name, new Class<?>[0]);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle saved) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);

        FrameLayout surface = new FrameLayout(context);
        surface.setBackgroundColor(Color.BLACK);
        // Height 0 with weight 1 lets the surface take all height left after the 50dp panel.
        root.addView(surface, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        try {
            Class<?> type = Class.forName("androidx.media3.ui.PlayerView");
            playerView = (View) type.getConstructor(Context.class).newInstance(context);
            surface.addView(playerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            call(playerView, "setUseController", new Class<?>[]{boolean.class}, true);
            call(playerView, "setControllerShowTimeoutMs", new Class<?>[]{int.class}, 4500);
        } catch (Throwable ignored) {
            // When the media3 view cannot be built, a blank TextView fills the surface;
            // setupPlayer then fails at a reflective call and the status shows the initialization
            // error.
            playerView = new TextView(context);
            surface.addView(playerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setPadding(dp(context, 14), 0, dp(context, 14), 0);
        panel.setBackgroundColor(0xFF151518);

        status = new TextView(context);
        status.setTextColor(Color.WHITE);
        status.setTextSize(14);
        status.setMaxLines(2);
        status.setText("Connecting to Mainstream…");
        panel.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        linkButton = new Button(context);
        linkButton.setText("Select Another Link");
        linkButton.setFocusable(true);
        // Stays disabled until at least one link has been accepted.
        linkButton.setEnabled(false);
        linkButton.setOnClickListener(v -> alternatives());
        panel.addView(linkButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(context, 46)));

        root.addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 50)));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle saved) {
        super.onViewCreated(view, saved);
        alive = true;
        paused = false;
        active = -1;
        attempted.clear();
        links.clear();
        labels.clear();
        // Captured by the lambdas below to recognise replies meant for this view.
        int current = ++generation;

        try {
            Bundle args = getArguments();
            // Any missing or malformed argument jumps to the catch, which sets the status and
            // returns before fullscreen, player or network work.
            if (args == null) throw new IllegalStateException();
            // Lets the Bundle unmarshal the app's own classes stored under videoType.
            args.setClassLoader(requireContext().getClassLoader());
            title = args.getString("title", "");
            Object video = args.get("videoType");
            if (video == null) throw new IllegalStateException();
            // The branch is chosen by simple class name, and every getter is then reached
            // reflectively.
            String type = video.getClass().getSimpleName();
            if ("Movie".equals(type)) {
                String id = String.valueOf(call(video, "getId"));
                // Accepts 1 to 10 digits with no leading zero: "42" passes, "042" and "0" fail,
                // and a null id becomes "null" and fails.
                if (!id.matches("[1-9][0-9]{0,9}")) throw new IllegalStateException();
                media = "movie:" + id;
            } else if ("Episode".equals(type)) {
                Object show = call(video, "getTvShow");
                Object season = call(video, "getSeason");
                String id = String.valueOf(call(show, "getId"));
                int seasonNumber = ((Number) call(season, "getNumber")).intValue();
                int episodeNumber = ((Number) call(video, "getNumber")).intValue();
                // Season 0 is allowed but an episode must be at least 1; show 42, season 1,
                // episode 3 gives "tv:42:1:3".
                if (!id.matches("[1-9][0-9]{0,9}") || seasonNumber < 0 || episodeNumber < 1) {
                    throw new IllegalStateException();
                }
                media = "tv:" + id + ":" + seasonNumber + ":" + episodeNumber;
            } else {
                throw new IllegalStateException();
            }
        } catch (Throwable ignored) {
            status.setText("This title does not have a valid media reference.");
            return;
        }

        // Runs before player setup, so the saved flags are restored in onDestroyView even if the
        // player fails to build.
        setupFullscreen();
        try {
            setupPlayer();
        } catch (Throwable ignored) {
            status.setText("Unable to initialize the video player.");
            return;
        }

        String token = requireContext()
            .getSharedPreferences("xtream_login_cache", Context.MODE_PRIVATE)
            .getString("token", "");
        if (token == null || token.isEmpty()) {
            status.setText("Sign out and sign in again to activate Mainstream playback.");
            return;
        }

        // Local copy so the background task keeps the value current at request time.
        final String media = this.media;
        IO.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(
                    "https://playback.example/api/playback.php?media="
                        + URLEncoder.encode(media, "UTF-8")
                ).openConnection();
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(28000);
                // Redirects are not followed, so a 3xx reply fails the non-200 check below.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Authorization", "Bearer " + token);
                JSONObject parsed;
                try {
                    int code = connection.getResponseCode();
                    // Posted so the TextView is touched only on the main thread; the finally block
                    // still disconnects after this return.
                    if (code == 401) {
                        main.post(() -> {
                            if (alive && current == generation) {
                                status.setText("Your session expired. Sign in again.");
                            }
                        });
                        return;
                    }
                    // Other status codes reach the outer catch and show the connect error.
                    if (code != 200) throw new IOException("Playback request failed");

                    // Read the response body, capped to guard against oversized replies
                    try (InputStream input = connection.getInputStream();
                         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[4096];
                        int total = 0;
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            total += count;
                            // Checked before writing, so the body is rejected as soon as it passes
                            // 500000 bytes; 122 full reads reach 499712 and one more full read
                            // throws.
                            if (total > 500000) throw new IOException();
                            output.write(buffer, 0, count);
                        }
                        parsed = new JSONObject(
                            new String(output.toByteArray(), StandardCharsets.UTF_8)
                        );
                    }
                } finally {
                    connection.disconnect();
                }
                // Parsing happens off the main thread, while the lists are changed only inside the
                // posted task.
                JSONArray result = parsed.optJSONArray("links");
                main.post(() -> {
                    if (!alive || current != generation) return;
                    if (parsed.optBoolean("success") && result != null) {
                        // Only the first five entries are examined, not the first five valid ones,
                        // so skipped non-objects or non-HTTPS URLs leave fewer than five links.
                        for (int i = 0; i < Math.min(5, result.length()); i++) {
                            JSONObject item = result.optJSONObject(i);
                            if (item == null) continue;
                            String url = item.optString("url");
                            if (!url.startsWith("https://")) continue;
                            links.add(url);
                            // The fallback label uses the size after adding, so numbering follows
                            // kept links: the first kept one is 1 even if entries before it were
                            // skipped.
                            labels.add(item.optString(
                                "label",
                                "Mainstream Server Link " + links.size()
                            ));
                        }
                    }
                    if (links.isEmpty()) {
                        status.setText("No approved video is available for this title.");
                    } else {
                        linkButton.setEnabled(true);
                        // Playback begins with the first kept link from the start.
                        play(0, 0);
                    }
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    if (alive && current == generation) {
                        status.setText("Unable to connect to Mainstream Server. Please try again.");
                    }
                });
            }
        });
    }

    private void setupFullscreen() {
        try {
            Activity activity = requireActivity();
            View decor = activity.getWindow().getDecorView();
            // Read before changing so onDestroyView can restore it; fullscreenApplied is set only
            // once the read succeeded.
            previousSystemUi = decor.getSystemUiVisibility();
            fullscreenApplied = true;
            decor.setSystemUiVisibility(
                previousSystemUi
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
            // Looked up by resource name at runtime; 0 means the app defines no such id.
            int id = activity.getResources().getIdentifier(
                "bnv_main",
                "id",
                activity.getPackageName()
            );
            if (id != 0) {
                bottomNav = activity.findViewById(id);
                if (bottomNav != null) {
                    previousNavVisibility = bottomNav.getVisibility();
                    bottomNav.setVisibility(View.GONE);
                    // Set to GONE again in a posted task, overriding a visibility change made
                    // later in the current main-thread message while the view is alive.
                    main.post(() -> {
                        if (alive && bottomNav != null) {
                            bottomNav.setVisibility(View.GONE);
                        }
                    });
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private void setupPlayer() throws Exception {
        Context context = requireContext();
        Class<?> builderType = Class.forName("androidx.media3.exoplayer.ExoPlayer$Builder");
        Object builder = builderType.getConstructor(Context.class).newInstance(context);
        player = call(builder, "build");

        Class<?> playerType = Class.forName("androidx.media3.common.Player");
        call(playerView, "setPlayer", new Class<?>[]{playerType}, player);

        // Reflective Player.Listener that reacts to errors and playback start
        Class<?> listenerType = Class.forName("androidx.media3.common.Player$Listener");
        // A dynamic Proxy implements Player.Listener, so every listener callback arrives in this
        // handler by method name.
        listener = Proxy.newProxyInstance(
            listenerType.getClassLoader(),
            new Class<?>[]{listenerType},
            (proxy, method, args) -> {
                String name = method.getName();
                // Object methods use identity semantics so the proxy behaves correctly in
                // collections.
                if ("hashCode".equals(name)) return System.identityHashCode(proxy);
                if ("equals".equals(name)) return proxy == args[0];
                if ("toString".equals(name)) return "MainstreamPlayerListener";
                // Posted to the main thread, and the alive check drops it after the view is
                // destroyed.
                if ("onPlayerError".equals(name)) main.post(() -> {
                    if (alive) fallback();
                });
                if ("onIsPlayingChanged".equals(name)
                    && args != null
                    && Boolean.TRUE.equals(args[0])) {
                    main.post(() -> {
                        if (alive && active >= 0) {
                            // Shows the title and active label once playback has actually started.
                            status.setText(title + "  ·  " + labels.get(active));
                        }
                    });
                }
                // A proxy returning null for a primitive return type would throw on unboxing, so
                // boolean and int get false and 0.
                if (method.getReturnType() == boolean.class) return false;
                if (method.getReturnType() == int.class) return 0;
                return null;
            }
        );
        // Instead of calling addListener here, the player, that method name, its parameter types
        // and the listener go to PlayerUiHook.afterPlayerListener.
        PlayerUiHook.afterPlayerListener(
            this,
            player,
            "addListener",
            new Class<?>[]{listenerType},
            new Object[]{listener}
        );
    }

    private long position() {
        try {
            // Any failure, a null player included, yields 0, so a switch then starts from the
            // beginning.
            return ((Number) call(player, "getCurrentPosition")).longValue();
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    private void play(int index, long startPosition) {
        if (!alive || player == null || index < 0 || index >= links.size()) return;
        active = index;
        // Marked before trying, so a failure handled by this call's fallback never picks the same
        // index again.
        attempted.add(index);
        status.setText("Connecting " + labels.get(index) + "…");
        try {
            Class<?> itemType = Class.forName("androidx.media3.common.MediaItem");
            Object item = itemType.getMethod("fromUri", String.class)
                .invoke(null, links.get(index));
            call(player, "setMediaItem", new Class<?>[]{itemType}, item);
            // Seeking before prepare starts the new source at the carried position; 0 skips the
            // seek.
            if (startPosition > 0) {
                call(player, "seekTo", new Class<?>[]{long.class}, startPosition);
            }
            call(player, "prepare");
            // While paused the media is prepared but not started; onResume starts it only if it
            // was playing before.
            if (!paused) call(player, "play");
        } catch (Throwable ignored) {
            // A reflection failure here is handled like a player error.
            fallback();
        }
    }

    private void fallback() {
        // Taken before switching, so the next link resumes where the failed one stopped.
        long currentPosition = position();
        for (int i = 0; i < links.size(); i++) {
            if (!attempted.contains(i)) {
                play(i, currentPosition);
                return;
            }
        }
        // Reached once every index is in attempted; only a manual choice clears the set.
        status.setText("All available links failed. Select another link to retry.");
    }

    private void alternatives() {
        if (!alive || links.isEmpty()) return;
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
            .setTitle("Mainstream Server Links")
            .setSingleChoiceItems(labels.toArray(new String[0]), active, (dlg, index) -> {
                long currentPosition = position();
                dlg.dismiss();
                // Clearing gives every link another automatic try after the user's choice.
                attempted.clear();
                play(index, currentPosition);
            })
            .setNegativeButton("Cancel", null)
            .create();
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
        }
    }

    @Override
    public void onPause() {
        paused = true;
        try {
            // Records playWhenReady rather than whether it is playing, so a player that was
            // buffering also resumes.
            wasPlaying = player != null && Boolean.TRUE.equals(call(player, "getPlayWhenReady"));
            if (player != null) call(player, "pause");
        } catch (Throwable ignored) {
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        try {
            if (player != null && wasPlaying && active >= 0) call(player, "play");
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onDestroyView() {
        alive = false;
        // The bump invalidates in-flight network replies, and removing callbacks drops already
        // posted tasks, including listener posts.
        generation++;
        main.removeCallbacksAndMessages(null);
        try {
            if (player != null) {
                call(player, "release");
                player = null;
            }
        } catch (Throwable ignored) {
        }
        try {
            // Restores the navigation visibility and system UI flags saved in setupFullscreen.
            if (bottomNav != null) bottomNav.setVisibility(previousNavVisibility);
            if (fullscreenApplied) {
                requireActivity().getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(previousSystemUi);
            }
        } catch (Throwable ignored) {
        }
        super.onDestroyView();
    }
}
