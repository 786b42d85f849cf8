/*
 * Drives the player screen end to end under Robolectric. Each test launches MainActivity, may
 * store a session token, opens a movie or TV-show screen, presses play, and waits until the player
 * fragment has a view. The helpers reach the status line, the panel buttons and the Media3 player
 * by their position in that fragment's view tree. The checks cover which titles are accepted,
 * fullscreen and bar hiding, sign-in and link errors, fallback between links, the link and
 * aspect-ratio dialogs, lifecycle pause, remote keys and undoing the hook.
 */
package com.mellaza.official;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.navigation.fragment.NavHostFragment;

import com.mellaza.integration.AuthorizedPlayerFragment;
import com.mellaza.integration.PlayerUiHook;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String TOKEN = "test-session-token";
    private static final String TONE = "https://stream.example/streams/tone.wav";

    /**
     * Both fields are replaced on every call to watch. A test that watches several titles checks
     * each one on a newly launched activity, and the earlier activities are left as they were.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Starts the app signed in with the token (none: signed out) and opens the player from a title screen. */
    private void watch(int destination, String id, String token, String season, String episode) throws Exception {
        controller = App.launch();
        activity = controller.get();
        // commit() writes the token synchronously before navigation starts, so it is already
        // stored when the player is built. A null token writes nothing and leaves the app signed
        // out.
        if (token != null) activity.getSharedPreferences("xtream_login_cache", 0).edit().putString("token", token).commit();
        Bundle args = new Bundle();
        args.putString("id", id);
        // The action leaves home with "id" as the only argument, which the movie or TV-show screen
        // reads through requireArguments().
        App.nav(activity).navigate(destination, args);
        // Navigation commits its fragment transaction on the main looper, so the play button
        // exists only after the looper has been stepped.
        App.waitFor(() -> activity.findViewById(R.id.play) != null);
        // Only the TV-show screen has these fields. Text that does not parse as a number becomes
        // -1 there.
        if (season != null) {
            ((EditText) activity.findViewById(R.id.season)).setText(season);
            ((EditText) activity.findViewById(R.id.episode)).setText(episode);
        }
        activity.findViewById(R.id.play).performClick();
        // The player counts as opened only when the primary navigation fragment is an
        // AuthorizedPlayerFragment and its view exists. The panel and status helpers need both.
        App.waitFor(() -> player() instanceof AuthorizedPlayerFragment && player().getView() != null);
    }

    private void watchMovie(String id, String token) throws Exception {
        watch(R.id.action_home_to_movie, id, token, null, null);
    }

    private Fragment player() {
        // The NavHostFragment's child manager marks the current destination's fragment as primary,
        // so after a pop this no longer returns the player.
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private LinearLayout panel() {
        // The player's root must be a ViewGroup whose second child is the control panel. Inside
        // the panel, child 0 is the status text that status() reads.
        return (LinearLayout) ((ViewGroup) player().getView()).getChildAt(1);
    }

    private String status() {
        return ((TextView) panel().getChildAt(0)).getText().toString();
    }

    private Button button(String text) {
        return App.button(panel(), text);
    }

    private PlayerView playerView() {
        // This takes the first PlayerView in layout order. The test assumes the player screen has
        // one.
        return App.all(player().getView(), PlayerView.class).get(0);
    }

    private Player exo() {
        return playerView().getPlayer();
    }

    private String playing() {
        Player player = exo();
        // Gives "" when nothing is loaded, so comparisons against the stream address fail instead
        // of throwing.
        return player.getCurrentMediaItem() == null ? "" : player.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private void waitForStatus(String text) throws InterruptedException {
        App.waitFor(() -> text.equals(status()));
    }

    private void leave() throws InterruptedException {
        // Popping returns to the title screen. The wait lasts until the player is no longer
        // primary, so its teardown has run before the caller checks what it undid.
        App.nav(activity).popBackStack();
        App.waitFor(() -> !(player() instanceof AuthorizedPlayerFragment));
    }

    private View bar() {
        return activity.findViewById(R.id.bnv_main);
    }

    private boolean key(int code, int action) {
        // The key goes through the decor view, so it passes through whatever window callback the
        // player installed. The result says whether any handler consumed it.
        return activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(action, code));
    }

    @Test
    public void moviesAndEpisodesBecomeMediaKeysAndOthersAreRefused() throws Exception {
        watchMovie("42", TOKEN);
        // The status joins the screen's title and the current link's label with "  ·  ". Here that
        // is "Movie 42" from MovieFragment plus the label "Server A".
        waitForStatus("Movie 42  ·  Server A");
        watch(R.id.action_home_to_tv_show, "42", TOKEN, "1", "3");
        // The title is built as "TV show 42 · S1 E3" by TvShowFragment from season 1 and episode
        // 3, then joined to the link label.
        waitForStatus("TV show 42 · S1 E3  ·  Episode Server");

        // No wait is needed here because the refusal is already shown once the player's view
        // exists. The id "042" is refused even though it names the same number as "42".
        watchMovie("042", TOKEN);
        assertEquals("This title does not have a valid media reference.", status());
        // Episode 0 and season -1 are both refused. A season typed as "-1" takes the same path as
        // text that does not parse.
        watch(R.id.action_home_to_tv_show, "42", TOKEN, "1", "0");
        assertEquals("This title does not have a valid media reference.", status());
        watch(R.id.action_home_to_tv_show, "42", TOKEN, "-1", "3");
        assertEquals("This title does not have a valid media reference.", status());
    }

    @Test
    public void theScreenGoesFullscreenAndHidesTheBarUntilLeft() throws Exception {
        watchMovie("42", TOKEN);
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Both flags are masked out and compared together, so the check fails if either one is
        // missing.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
        assertEquals(View.GONE, bar().getVisibility());
        leave();
        // After leaving, the fullscreen bit must be clear again and the bar restored.
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(View.VISIBLE, bar().getVisibility());
    }

    @Test
    public void aMedia3PlayerIsBuiltAndHookedForTheRemote() throws Exception {
        watchMovie("42", TOKEN);
        assertNotNull(exo());
        assertNotNull(button("Aspect Ratio"));
        // The player replaces the window callback so it can see remote keys.
        // leavingThePlayerUndoesTheHook checks that the activity gets it back.
        assertNotSame(activity, activity.getWindow().getCallback());
    }

    @Test
    public void withoutATokenTheUserIsAskedToSignIn() throws Exception {
        watchMovie("42", null);
        assertEquals("Sign out and sign in again to activate Mainstream playback.", status());
        // Without a token the link chooser stays disabled.
        assertFalse(button("Select Another Link").isEnabled());
    }

    @Test
    public void linksAreFetchedWithTheTokenAndRefusalsShown() throws Exception {
        watchMovie("42", TOKEN);
        // The chooser becoming enabled marks the end of the link fetch, and the first link is the
        // one that plays.
        App.waitFor(() -> button("Select Another Link").isEnabled());
        assertEquals(TONE, playing());

        // The backend answers 401 for a bearer token it does not list, and the player reports that
        // as an expired session.
        watchMovie("42", "expired-token");
        waitForStatus("Your session expired. Sign in again.");
        watchMovie("45", TOKEN);
        waitForStatus("No approved video is available for this title.");
    }

    @Test
    public void aFailingLinkFallsBackToTheNextAndAllFailingIsSaid() throws Exception {
        // Movie 43's first link fails, so playback falls back and the status names the backup
        // link.
        watchMovie("43", TOKEN);
        waitForStatus("Movie 43  ·  Backup Server");
        assertEquals(TONE, playing());
        // Choosing the broken link again falls back to the backup at the position reached (its end).
        App.waitFor(() -> exo().getPlaybackState() == Player.STATE_ENDED);
        // The position is taken once the backup has ended, so it is greater than zero and must
        // survive the switch.
        long position = exo().getCurrentPosition();
        assertTrue(position > 0);
        button("Select Another Link").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Item 0 is the broken link. Playing it first moves away from the working stream, and the
        // fallback then returns to that stream at the same position.
        assertNotEquals(TONE, playing());
        App.waitFor(() -> TONE.equals(playing()));
        assertEquals(position, exo().getCurrentPosition());

        // Movie 44 has no link that plays, so the player ends on the retry message.
        watchMovie("44", TOKEN);
        waitForStatus("All available links failed. Select another link to retry.");
    }

    @Test
    public void theLinkChooserPlaysTheChosenLink() throws Exception {
        watchMovie("42", TOKEN);
        waitForStatus("Movie 42  ·  Server A");
        App.waitFor(() -> exo().getCurrentPosition() > 0);
        // The position is read after playback has advanced so that carrying it over to the chosen
        // link can be checked.
        long position = exo().getCurrentPosition();
        button("Select Another Link").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The stand-in's plain-HTTP link for this title is left out.
        assertEquals(2, dialog.getListView().getCount());
        // Item 1 is Server B. Its address is the same stream with "?b" appended, and it starts
        // where Server A had reached.
        shadowOf(dialog).clickOnItem(1);
        assertEquals(TONE + "?b", playing());
        assertEquals(position, exo().getCurrentPosition());
        waitForStatus("Movie 42  ·  Server B");
    }

    @Test
    public void pauseAndResumeFollowTheScreen() throws Exception {
        watchMovie("42", TOKEN);
        waitForStatus("Movie 42  ·  Server A");
        // pause() and resume() drive the fragment's lifecycle, and the player's playWhenReady
        // follows them.
        controller.pause();
        assertFalse(exo().getPlayWhenReady());
        controller.resume();
        assertTrue(exo().getPlayWhenReady());
    }

    @Test
    public void theAspectRatioChoiceIsAppliedAndKept() throws Exception {
        // A stored choice out of range falls back to the first mode, fill.
        RuntimeEnvironment.getApplication().getSharedPreferences("mainstream_flix_player_ui", 0).edit().putInt("aspect_ratio", 7).commit();
        watchMovie("42", TOKEN);
        // Resize mode 3 is Media3's RESIZE_MODE_FILL, which the stored value 7 falls back to.
        assertEquals(3, playerView().getResizeMode());
        button("Aspect Ratio").performClick();
        // Item 2 maps to mode 4, RESIZE_MODE_ZOOM, and the index 2 itself is what is stored.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(4, playerView().getResizeMode());
        assertEquals(2, activity.getSharedPreferences("mainstream_flix_player_ui", 0).getInt("aspect_ratio", -1));
        leave();
        // Pressing play again builds a new player, which must read the stored choice and start in
        // zoom.
        activity.findViewById(R.id.play).performClick();
        App.waitFor(() -> player() instanceof AuthorizedPlayerFragment && player().getView() != null);
        assertEquals(4, playerView().getResizeMode());
    }

    @Test
    public void theRemoteShowsTheControlsOnDownAndDrivesPlaybackWhileHidden() throws Exception {
        watchMovie("42", TOKEN);
        waitForStatus("Movie 42  ·  Server A");
        controller.windowFocusChanged(true);
        // With window focus and 100 ms passed, the panel has hidden itself.
        App.idle(Duration.ofMillis(100));
        assertEquals(View.GONE, panel().getVisibility());
        // Media keys are consumed and act on playback even while the panel is hidden. Play/pause
        // toggles the state back on.
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.ACTION_DOWN));
        assertFalse(exo().getPlayWhenReady());
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN));
        assertTrue(exo().getPlayWhenReady());

        // Both the down and the up of the D-pad key are consumed. Together they show the panel,
        // enable the PlayerView controller and focus the link chooser.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_DOWN));
        assertTrue(key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_UP));
        assertEquals(View.VISIBLE, panel().getVisibility());
        assertTrue(playerView().getUseController());
        assertTrue(button("Select Another Link").isFocused());
        // Playback moves the clock a little too, so the checks keep a margin around the 5 s.
        App.idle(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, panel().getVisibility());
        // 5.5 s after the panel was shown, it is gone and the controller is disabled again.
        App.idle(Duration.ofMillis(1500));
        assertEquals(View.GONE, panel().getVisibility());
        assertFalse(playerView().getUseController());
    }

    @Test
    public void leavingThePlayerUndoesTheHook() throws Exception {
        watchMovie("42", TOKEN);
        PlayerView view = playerView();
        LinearLayout panel = panel();
        // Another listener registering on the same player leaves the view hooked once.
        PlayerUiHook.afterPlayerListener(player(), exo(), "addListener", new Class<?>[]{Player.Listener.class}, new Object[]{new Player.Listener() {}});
        // The panel must still hold exactly two buttons, the link chooser and Aspect Ratio, with
        // no copies added by the second listener.
        assertEquals(2, App.all(panel, Button.class).size());
        leave();
        // After leaving, the kept view references show the hook undone. The activity is the
        // callback again, the Aspect Ratio button is removed, the panel is visible, the controller
        // is on, and the fill mode set while hooked is gone.
        assertSame(activity, activity.getWindow().getCallback());
        assertNull(App.button(panel, "Aspect Ratio"));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(view.getUseController());
        assertNotEquals(3, view.getResizeMode());
    }
}
