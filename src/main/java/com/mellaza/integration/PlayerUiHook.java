/*
 * Adds an aspect-ratio button beside an existing link button in a player's control bar, and takes
 * over remote keys so the controller stays hidden until D-pad down is pressed. afterPlayerListener
 * first runs the intercepted method on self, then, only for addListener, reads playerView and
 * linkButton out of target and, unless a Ui already holds that view, builds a Ui that owns all
 * later state. Ui records the view's
 * original settings, wraps the activity window's callback in a proxy that routes key events
 * through remote, and reverts everything in close when the view detaches or setup fails. All
 * player and view calls go through reflective lookup by name, so a missing method shows up as a
 * swallowed exception.
 */
package com.mellaza.integration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class PlayerUiHook {
    /**
     * Player views that an attached Ui holds, kept weakly; close removes its view.
     */
    private static final Set<View> HOOKED = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    private PlayerUiHook() {
    }

    /**
     * The intercepted call runs first and outside the try, so its result, or its exception, is
     * what the caller gets. Everything after it is best effort: any failure is swallowed and the
     * same result is returned.
     */
    public static Object afterPlayerListener(Object target, Object self, String methodName, Class<?>[] parameterTypes, Object[] args) throws Exception {
        Method method = self.getClass().getMethod(methodName, parameterTypes);
        method.setAccessible(true);
        Object result = method.invoke(self, args);

        try {
            // The first addListener call for a player view builds and attaches a Ui; later ones
            // leave the view to it until it closes.
            if (!"addListener".equals(methodName)) {
                return result;
            }

            Object view = field(target, "playerView");
            Object button = field(target, "linkButton");
            if (!(view instanceof View) || !(button instanceof Button) || HOOKED.contains(view)) {
                return result;
            }

            // The new button is inserted into the link button's parent, so that parent must be a
            // LinearLayout.
            ViewParent parent = ((Button) button).getParent();
            if (!(parent instanceof LinearLayout)) {
                return result;
            }

            Ui ui = new Ui((View) view, (Button) button, (LinearLayout) parent, self);
            // If attach throws partway, close undoes whichever steps already ran, because it
            // checks each piece it touches.
            try {
                ui.attach();
            } catch (Throwable ignored) {
                ui.close();
            }
        } catch (Throwable ignored) {
            // Listener registration already happened; keep playback unchanged.
        }
        return result;
    }

    /**
     * getDeclaredField finds only fields declared on the target's own runtime class, not inherited
     * ones; setAccessible lets it read private fields.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * getMethod resolves only public methods, inherited ones included, and the parameter types
     * must match exactly, such as Integer.TYPE for an int parameter. Exceptions thrown by the
     * target arrive wrapped in InvocationTargetException.
     */
    private static Object call(Object target, String name, Class<?>[] types, Object[] args) throws Exception {
        Method method = target.getClass().getMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    private static Object call0(Object target, String name) throws Exception {
        return call(target, name, new Class<?>[0], new Object[0]);
    }

    /**
     * Walks base contexts until an Activity appears. It gives up at a non-wrapper context, at a
     * wrapper whose base is itself, or after 16 steps, so a cyclic chain cannot loop forever.
     */
    private static Activity activity(Context context) {
        for (int i = 0; i < 16 && context != null; i++) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            Context next = ((ContextWrapper) context).getBaseContext();
            if (next == context) {
                return null;
            }
            context = next;
        }
        return null;
    }

    /**
     * Works only on the main thread: the handler posts to the main looper, and attach does nothing
     * anywhere else. It also listens for the player view being attached or detached.
     */
    private static final class Ui implements View.OnAttachStateChangeListener {
        /**
         * Milliseconds the controls stay up after the last key while they are shown.
         */
        private static final int TIMEOUT = 5000;
        // Resize modes: fill, fit, zoom.
        private static final int[] MODES = {
                3,
                0,
                4
        };
        /**
         * LABELS[i] is the dialog text for MODES[i]. The stored choice indexes both arrays, so
         * they must keep the same length and order.
         */
        private static final String[] LABELS = {
                "Stretch / Full Screen",
                "Fit",
                "Zoom"
        };

        final View view;
        final Button link;
        final LinearLayout bar;
        final Object player;
        final SharedPreferences prefs;
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable hideTask = new Runnable() {
            @Override
            public void run() {
                hideLater();
            }
        };
        final Runnable clearDown = new Runnable() {
            @Override
            public void run() {
                consumeDown = false;
            }
        };

        /**
         * The old fields record the link's and the view's settings before attach changes them, and
         * close writes them back. The initial values on the four non-final ones are used when the
         * matching getter cannot be called.
         */
        final int oldLeft;
        final int oldLinkId;
        final boolean oldFocusable;
        final int oldFocusMode;
        int oldResize = 0;
        int oldTimeout = 4500;
        boolean oldUseController = true;
        boolean oldAutoShow = true;

        Window window;
        Window.Callback previous;
        Window.Callback wrapper;
        Button aspect;
        AlertDialog dialog;
        /**
         * Index into MODES and LABELS of the current resize mode.
         */
        int choice;

        /**
         * visible tracks whether our controls are shown; modal is true while the aspect dialog is
         * open and suspends key handling and auto-hide; consumeDown marks that the D-pad press
         * that opened the controls is still under way; closed never goes back to false.
         */
        boolean visible;
        boolean modal;
        boolean consumeDown;
        boolean attached;
        boolean closed;

        Ui(View view, Button link, LinearLayout bar, Object player) {
            this.view = view;
            this.link = link;
            this.bar = bar;
            this.player = player;
            // Application-wide preferences, so the chosen aspect carries over to later player
            // sessions.
            prefs = view.getContext().getApplicationContext().getSharedPreferences("mainstream_flix_player_ui", Context.MODE_PRIVATE);
            oldLeft = link.getNextFocusLeftId();
            oldLinkId = link.getId();
            oldFocusable = view.isFocusable();
            // A view that isn't a ViewGroup records 0 here, and that value is never applied,
            // because every restore also checks for ViewGroup.
            oldFocusMode = view instanceof ViewGroup ? ((ViewGroup) view).getDescendantFocusability() : 0;
        }

        void attach() throws Exception {
            // Off the main thread attach returns normally with nothing installed, so the caller
            // treats it as success.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                return;
            }

            try {
                oldResize = (Integer) call0(view, "getResizeMode");
            } catch (Throwable ignored) {
            }
            try {
                oldTimeout = (Integer) call0(view, "getControllerShowTimeoutMs");
            } catch (Throwable ignored) {
            }
            try {
                oldUseController = Boolean.TRUE.equals(call0(view, "getUseController"));
            } catch (Throwable ignored) {
            }
            try {
                oldAutoShow = Boolean.TRUE.equals(call0(view, "getControllerAutoShow"));
            } catch (Throwable ignored) {
            }

            // An out-of-range stored value, such as 7, falls back to index 0.
            choice = prefs.getInt("aspect_ratio", 0);
            if (choice < 0 || choice >= MODES.length) {
                choice = 0;
            }
            apply(choice);

            aspect = new Button(bar.getContext());
            aspect.setText("Aspect Ratio");
            aspect.setContentDescription("Change video aspect ratio");
            aspect.setFocusable(true);
            aspect.setId(View.generateViewId());

            // The focus links below need an id on link; close puts back the original id.
            if (link.getId() == View.NO_ID) {
                link.setId(View.generateViewId());
            }
            // The height copies link's so the two buttons line up. The end margin is 6dp in
            // pixels, e.g. Math.round(6 × 1.5) = 9 px at density 1.5.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    link.getLayoutParams().height);
            params.setMarginEnd(Math.round(6 * bar.getResources().getDisplayMetrics().density));
            // Inserting at link's index puts the new button just before link and shifts link one
            // place right.
            bar.addView(aspect, Math.max(0, bar.indexOfChild(link)), params);
            aspect.setNextFocusRightId(link.getId());
            link.setNextFocusLeftId(aspect.getId());
            aspect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    openAspect();
                }
            });

            // Throwing here sends afterPlayerListener to close, which removes the button just
            // added.
            Activity activity = activity(view.getContext());
            if (activity == null || activity.getWindow() == null) {
                throw new IllegalStateException("No player window");
            }
            window = activity.getWindow();
            previous = window.getCallback();
            if (previous == null) {
                throw new IllegalStateException("No window callback");
            }
            // The proxy forwards every Window.Callback method to previous, except a
            // dispatchKeyEvent that remote claims, which reports it handled. Unwrapping
            // InvocationTargetException lets previous's own exceptions surface unchanged.
            wrapper = (Window.Callback) Proxy.newProxyInstance(
                    Window.Callback.class.getClassLoader(),
                    new Class<?>[]{Window.Callback.class},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if ("dispatchKeyEvent".equals(method.getName()) && args != null && args.length == 1 && args[0] instanceof KeyEvent && remote((KeyEvent) args[0])) {
                                return true;
                            }
                            try {
                                return method.invoke(previous, args);
                            } catch (InvocationTargetException error) {
                                throw error.getCause();
                            }
                        }
                    });
            // close restores previous only while this wrapper is still the window's callback, so a
            // callback installed later by other code is left in place.
            window.setCallback(wrapper);
            view.addOnAttachStateChangeListener(this);
            attached = true;
            HOOKED.add(view);

            // Keep the controller hidden until the remote asks for it.
            flag("setControllerAutoShow", false);
            call(view, "setControllerShowTimeoutMs", new Class<?>[]{Integer.TYPE}, new Object[]{0});
            // Ends setup in the hidden state, with focus on the player view.
            hideNow();
        }

        void flag(String method, boolean value) throws Exception {
            call(view, method, new Class<?>[]{Boolean.TYPE}, new Object[]{value});
        }

        void apply(int index) throws Exception {
            call(view, "setResizeMode", new Class<?>[]{Integer.TYPE}, new Object[]{MODES[index]});
        }

        /**
         * Disables the controller as well as hiding it, hides the bar, and makes the view take
         * focus before its children, so D-pad keys cannot land on hidden buttons.
         */
        void hideNow() throws Exception {
            handler.removeCallbacks(hideTask);
            visible = false;
            call0(view, "hideController");
            flag("setUseController", false);
            bar.setVisibility(View.GONE);
            if (view instanceof ViewGroup) {
                ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            }
            view.setFocusable(true);
            view.requestFocus();
        }

        /**
         * Reverses hideNow, giving back the original descendant focusability so the bar buttons
         * can take focus, then starts the auto-hide countdown.
         */
        void showControls() throws Exception {
            visible = true;
            bar.setVisibility(View.VISIBLE);
            if (view instanceof ViewGroup) {
                ((ViewGroup) view).setDescendantFocusability(oldFocusMode);
            }
            flag("setUseController", true);
            call0(view, "showController");
            schedule();
        }

        /**
         * Each call restarts the countdown from 5000 ms; nothing is posted while closed, hidden or
         * a dialog is open.
         */
        void schedule() {
            handler.removeCallbacks(hideTask);
            if (!closed && visible && !modal) {
                handler.postDelayed(hideTask, TIMEOUT);
            }
        }

        void hideLater() {
            if (closed || !visible || modal) {
                return;
            }
            // While another window holds focus, it checks again every second instead of hiding.
            if (!view.hasWindowFocus()) {
                handler.postDelayed(hideTask, 1000);
                return;
            }
            try {
                hideNow();
            } catch (Throwable ignored) {
            }
        }

        /**
         * Returning true swallows the event before the activity's own callback sees it. Nothing is
         * intercepted while a dialog is open or the view lacks window focus.
         */
        boolean remote(KeyEvent event) {
            if (closed || !attached || !view.isAttachedToWindow() || !view.hasWindowFocus() || modal) {
                return false;
            }
            int key = event.getKeyCode();
            boolean down = key == KeyEvent.KEYCODE_DPAD_DOWN;

            // The press that opened the controls still sends its repeats and its UP; all are eaten
            // so focus isn't moved a second time. On the UP, focus goes to link if it is enabled,
            // otherwise to the aspect button.
            if (down && consumeDown) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    consumeDown = false;
                    handler.removeCallbacks(clearDown);
                    Button target = link.isEnabled() ? link : aspect;
                    if (target != null) {
                        target.requestFocus();
                    }
                }
                return true;
            }

            // Past this point only key-down events are handled.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }

            // The first D-pad down while hidden shows the controls and is eaten. clearDown resets
            // consumeDown after 1200 ms in case the UP never arrives.
            if (down && !visible) {
                try {
                    showControls();
                    consumeDown = true;
                    handler.removeCallbacks(clearDown);
                    handler.postDelayed(clearDown, 1200);
                    Button target = link.isEnabled() ? link : aspect;
                    if (target != null) {
                        target.requestFocus();
                    }
                    return true;
                } catch (Throwable ignored) {
                    return false;
                }
            }

            // While hidden, media keys go straight to the player, and repeats are eaten so holding
            // the key acts once. PAUSE always pauses and PLAY always plays; PLAY_PAUSE pauses when
            // getPlayWhenReady is true and plays otherwise.
            if (!visible && (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || key == KeyEvent.KEYCODE_MEDIA_PLAY || key == KeyEvent.KEYCODE_MEDIA_PAUSE)) {
                if (event.getRepeatCount() > 0) {
                    return true;
                }
                try {
                    boolean playing = Boolean.TRUE.equals(call0(player, "getPlayWhenReady"));
                    call0(player, key == KeyEvent.KEYCODE_MEDIA_PAUSE || (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && playing) ? "pause" : "play");
                    return true;
                } catch (Throwable ignored) {
                    return false;
                }
            }

            // Any other key while visible restarts the hide countdown and passes through.
            if (visible) {
                schedule();
            }
            return false;
        }

        /**
         * modal is set and the pending hide removed before the dialog is built, so the bar stays
         * up while the user chooses.
         */
        void openAspect() {
            if (closed || modal) {
                return;
            }
            modal = true;
            handler.removeCallbacks(hideTask);
            try {
                dialog = new AlertDialog.Builder(bar.getContext())
                        .setTitle("Aspect Ratio")
                        .setSingleChoiceItems(LABELS, choice, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // The mode is applied before choice and the preference are
                                    // updated, so if apply throws neither changes; the dialog
                                    // closes either way.
                                    if (which >= 0 && which < MODES.length) {
                                        apply(which);
                                        choice = which;
                                        prefs.edit().putInt("aspect_ratio", which).apply();
                                    }
                                } catch (Throwable ignored) {
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .create();
                // After a successful show this listener is the one place modal is cleared, whether
                // the dialog ends by a selection, Cancel or back.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface finished) {
                        dialog = null;
                        modal = false;
                        if (!closed && visible) {
                            if (aspect != null) {
                                aspect.requestFocus();
                            }
                            schedule();
                        }
                    }
                });
                dialog.show();
            } catch (Throwable ignored) {
                modal = false;
                dialog = null;
                schedule();
            }
        }

        /**
         * While still open, re-attaching puts the controls back into the hidden state.
         */
        @Override
        public void onViewAttachedToWindow(View attached) {
            if (!closed) {
                try {
                    hideNow();
                } catch (Throwable ignored) {
                }
            }
        }

        /**
         * Detaching tears everything down, so the proxy does not outlive the view in its window.
         */
        @Override
        public void onViewDetachedFromWindow(View detached) {
            close();
        }

        /**
         * Runs once; each restore step has its own try so one failure does not skip the rest, and
         * it handles a partial attach.
         */
        void close() {
            if (closed) {
                return;
            }
            closed = true;
            attached = false;
            HOOKED.remove(view);
            handler.removeCallbacks(hideTask);
            handler.removeCallbacks(clearDown);

            try {
                if (window != null && window.getCallback() == wrapper) {
                    window.setCallback(previous);
                }
            } catch (Throwable ignored) {
            }
            try {
                if (dialog != null) {
                    dialog.dismiss();
                }
            } catch (Throwable ignored) {
            }
            try {
                view.removeOnAttachStateChangeListener(this);
                if (aspect != null) {
                    bar.removeView(aspect);
                }
                link.setNextFocusLeftId(oldLeft);
                link.setId(oldLinkId);
                // The bar is made visible regardless of its earlier state.
                bar.setVisibility(View.VISIBLE);
                view.setFocusable(oldFocusable);
                if (view instanceof ViewGroup) {
                    ((ViewGroup) view).setDescendantFocusability(oldFocusMode);
                }
            } catch (Throwable ignored) {
            }
            // Written back reflectively; values attach could not read are restored from the field
            // defaults.
            try {
                flag("setUseController", oldUseController);
                flag("setControllerAutoShow", oldAutoShow);
                call(view, "setControllerShowTimeoutMs", new Class<?>[]{Integer.TYPE}, new Object[]{oldTimeout});
                call(view, "setResizeMode", new Class<?>[]{Integer.TYPE}, new Object[]{oldResize});
            } catch (Throwable ignored) {
            }
        }
    }
}
