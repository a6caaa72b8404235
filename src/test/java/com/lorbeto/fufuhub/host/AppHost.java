/*
 * Drives the app under Robolectric from one-line script steps and prints what it shows or sends.
 * Live activities sit on a stack of Entry records: open pushes one after pausing and stopping the
 * one below. settle idles the main looper, pushes activities the top one started and pops finished
 * ones, handing each result to its parent, and repeats until nothing changes. Input steps build
 * touch, key, joystick and mouse events and dispatch them to window(). Dart calls go to the engine
 * of the newest Flutter activity on the stack, and messages the app sends toward Dart are printed
 * and answered.
 */
package com.lorbeto.fufuhub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.lorbeto.fufuhub.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.draletro.core.helper.APPListenerHelper;
import com.draletro.play.gamepadcontroller.GamePadInput;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The start's host: runs the app under Robolectric as Android would (the application, then the
 * launcher activity, then each activity the app starts, with results handed back to the one that
 * started it) and plays Flutter's Dart side, which is not in this repository. Each step of a script
 * is one line; everything the app shows or sends is printed.
 */
public class AppHost {

    /** One live activity, the one that started it and the request code it was started with. */
    static final class Entry {
        final ActivityController<? extends Activity> controller;
        /**
         * Null for activities opened by launch or a start step, so no result is ever handed back
         * from them.
         */
        final Entry parent;
        /**
         * -1 when the activity was not started for a result; followFinishes delivers a result only
         * when this is 0 or more.
         */
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Entry parent, int requestCode) {
            this.controller = controller;
            this.parent = parent;
            this.requestCode = requestCode;
        }
    }

    private final PrintStream out;
    /**
     * Bottom to top; the last entry is the resumed activity that top() returns.
     */
    private final List<Entry> stack = new ArrayList<>();
    /**
     * Counts already printed; Robolectric's shown toasts and dialogs keep accumulating, so only
     * entries past these counts are reported.
     */
    private int toastsSeen;
    private int dialogsSeen;

    /**
     * Points the gamepad library's output, the play-status listener and the Dart-side hook at out,
     * so everything they produce lands in one transcript.
     */
    public AppHost(PrintStream out) {
        this.out = out;
        GamePadInput.out = out;
        APPListenerHelper.getInstance().addOnPlayStatusListener((code, arg1, arg2, arg3, msg) ->
                out.println("status <- " + code + " " + msg));
        // Plays the Dart receiver for every channel message the app sends: it is printed, and when
        // a reply is expected it is answered with success(null) so native code waiting on it
        // continues.
        DartExecutor.dartSide = (channel, call, result) -> {
            out.println("flutter <- " + channel + " " + call.method + " " + format(call.arguments));
            if (result != null) result.success(null);
        };
    }

    /** Starts the launcher activity, as Android does after the application. */
    public AppHost launch() {
        // Mirrors the intent Android's launcher sends, so MainActivity sees ACTION_MAIN with
        // CATEGORY_LAUNCHER.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), MainActivity.class);
        open(intent, null, -1);
        // Follows any activities the launcher activity starts during its own setup.
        settle();
        return this;
    }

    /**
     * Reads until end of stream; blank lines and lines starting with # are skipped, each other
     * line is echoed after "> " and run.
     */
    public void run(BufferedReader script) throws IOException {
        String line;
        while ((line = script.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.println("> " + line);
            try {
                step(line);
            } catch (RuntimeException e) {
                // A failing step is printed and the script goes on, so one bad line does not end a
                // run.
                out.println("error: " + e);
            }
            // Settles even after an error, so activities started before the exception are still
            // followed.
            settle();
        }
    }

    /** Runs one script step. */
    public void step(String line) {
        // At most four words, so the fourth keeps the JSON of a call step with its spaces; e.g.
        // call ch m {"a": 1} gives w[3] = {"a": 1}. Steps that need every word split the line
        // again.
        String[] w = line.trim().split("\\s+", 4);
        switch (w[0]) {
            case "call":
                call(w[1], w[2], w.length > 3 ? parseJson(w[3]) : null);
                break;
            case "start":
                // Words from index 2 on are NAME=VALUE extras for the started intent.
                start(w[1], line.trim().split("\\s+"), 2);
                break;
            case "click":
                // Drops "click" and one separator so a label with spaces stays whole; click Sign
                // in looks for "Sign in".
                click(line.trim().substring(6).trim());
                break;
            case "touch": {
                String[] t = line.trim().split("\\s+");
                // The optional fifth word is the pointer id; without it the finger is pointer 0.
                touch(t[1], Float.parseFloat(t[2]), Float.parseFloat(t[3]), t.length > 4 ? Integer.parseInt(t[4]) : 0);
                break;
            }
            case "key":
                // w[2] is a KeyEvent constant name such as KEYCODE_ENTER; a fourth word "gamepad"
                // sends from the gamepad device, anything else from the keyboard.
                key("down".equals(w[1]), KeyEvent.keyCodeFromString(w[2]), w.length > 3 && w[3].equals("gamepad"));
                break;
            case "axes":
                axes(line.trim().split("\\s+"));
                break;
            case "mouse": {
                String[] m = line.trim().split("\\s+");
                // Without a fifth word the mouse button is "left".
                mouse(m[1], Float.parseFloat(m[2]), Float.parseFloat(m[3]), m.length > 4 ? m[4] : "left");
                break;
            }
            case "back":
                top().onBackPressed();
                break;
            case "background":
                background(Long.parseLong(w[1]));
                break;
            case "idle":
                // Advances the main looper's clock by the given milliseconds, running every task
                // that falls due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(w[1])));
                break;
            case "screenshot":
                screenshot(w[1]);
                break;
            case "finish":
                // The first word is the result code; the rest become result extras.
                finish(Integer.parseInt(w[1]), line.trim().split("\\s+"), 2);
                break;
            case "type": {
                String[] t = line.trim().split("\\s+", 3);
                // The view is looked up by its resource id name in the touched window; with no
                // text word the field is cleared.
                int id = app().getResources().getIdentifier(t[1], "id", app().getPackageName());
                ((TextView) window().findViewById(id)).setText(t.length > 2 ? t[2] : "");
                break;
            }
            case "stream":
                ((com.telvatra.virtualtouch.ui.GameActivity) top()).updateStreamParams(line.trim().substring(7));
                break;
            case "broadcast":
                // Restricted to the app's own package, so only its receivers get the broadcast.
                app().sendBroadcast(withExtras(new Intent(w[1]), line.trim().split("\\s+"), 2)
                        .setPackage(app().getPackageName()));
                break;
            default:
                // run prints this as an error line and continues with the next step.
                throw new IllegalArgumentException("unknown step " + w[0]);
        }
        // Lets a caller of step, such as a test, see every effect of the step before it returns.
        settle();
    }

    // ========== Dart side ==========

    /** A Dart call on the top Flutter activity's engine; prints the reply. */
    public void call(String channel, String method, Object arguments) {
        FlutterActivity flutter = null;
        // Searches from the top down, so the newest FlutterActivity is used even when a
        // non-Flutter activity sits above it.
        for (int i = stack.size() - 1; i >= 0 && flutter == null; i--) {
            Activity a = stack.get(i).controller.get();
            if (a instanceof FlutterActivity) flutter = (FlutterActivity) a;
        }
        if (flutter == null) throw new IllegalStateException("no Flutter activity");
        // Whichever of the three ways the reply comes back, it is printed with the method name in
        // front.
        String tag = "reply " + method + ": ";
        flutter.getFlutterEngine().getDartExecutor().callNative(channel, new MethodCall(method, arguments),
                new MethodChannel.Result() {
                    @Override public void success(Object result) { out.println(tag + "success " + format(result)); }
                    @Override public void error(String code, String message, Object details) { out.println(tag + "error " + code + " " + message); }
                    @Override public void notImplemented() { out.println(tag + "notImplemented"); }
                });
    }

    /** JSON text to the values Flutter's standard codec delivers; {"$bytes": base64} is a byte[]. */
    public static Object parseJson(String json) {
        try {
            // Wrapping in brackets lets a bare scalar parse too: parseJson("5") returns the
            // Integer 5 and parseJson("\"x\"") the String x.
            return fromJson(new JSONArray("[" + json + "]").get(0));
        } catch (Exception e) {
            // Any parse or decoding failure becomes one IllegalArgumentException carrying the
            // offending text.
            throw new IllegalArgumentException("bad JSON: " + json);
        }
    }

    private static Object fromJson(Object v) throws Exception {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            // Only an object whose sole key is $bytes becomes a byte[]; with any other key beside
            // it, it stays an ordinary map.
            if (o.length() == 1 && o.has("$bytes")) return Base64.decode(o.getString("$bytes"), Base64.DEFAULT);
            // A HashMap, so the key order of the JSON is not kept.
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                map.put(k, fromJson(o.get(k)));
            }
            return map;
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) list.add(fromJson(((JSONArray) v).get(i)));
            return list;
        }
        // JSON null becomes Java null; numbers, strings and booleans pass through as org.json
        // parsed them.
        return v == JSONObject.NULL ? null : v;
    }

    static String format(Object v) {
        // Byte arrays are printed by length only; maps and lists as JSON text; anything else, null
        // included, through String.valueOf.
        if (v instanceof byte[]) return "<" + ((byte[]) v).length + " bytes>";
        if (v instanceof Map || v instanceof List) return String.valueOf(JSONObject.wrap(v));
        return String.valueOf(v);
    }

    // ========== Activities ==========

    public Activity top() {
        // Null once the stack is empty.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private void start(String className, String[] words, int from) {
        // Opened with no parent and request code -1, so its result is never handed to another
        // activity.
        Intent intent = withExtras(new Intent(), words, from).setClassName(app(), className);
        open(intent, null, -1);
    }

    private static Intent withExtras(Intent intent, String[] words, int from) {
        for (int i = from; i < words.length; i++) {
            // Each word must contain '='; the key is the text before the first '=', the value
            // everything after it, always put as a String, so _wxapi_command_type=5 puts the
            // string "5".
            int eq = words[i].indexOf('=');
            intent.putExtra(words[i].substring(0, eq), words[i].substring(eq + 1));
        }
        return intent;
    }

    private void open(Intent intent, Entry parent, int requestCode) {
        Class<? extends Activity> cls;
        try {
            // The named class must exist and extend Activity; otherwise the step fails before the
            // stack changes.
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no activity " + intent.getComponent().getClassName());
        }
        Activity below = top();
        // The current top is paused and stopped before the new activity is created and resumed by
        // setup().
        if (below != null) stack.get(stack.size() - 1).controller.pause().stop();
        stack.add(new Entry(Robolectric.buildActivity(cls, intent).setup(), parent, requestCode));
        out.println("started " + cls.getSimpleName() + extras(intent));
    }

    /** Finishes the top activity with a result, as its own code would. */
    private void finish(int resultCode, String[] words, int from) {
        Activity activity = top();
        // Only records the result; followFinishes removes the activity and delivers the result
        // during the settle that follows.
        activity.setResult(resultCode, withExtras(new Intent(), words, from));
        activity.finish();
    }

    private void background(long ms) {
        // Only the top activity is cycled; every activity below it was already stopped by open.
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1).controller;
        c.pause().stop();
        out.println("app in background");
        // Tasks that fall due while the app is away run here, before it comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        c.restart().resume();
        out.println("app in foreground after " + ms + " ms");
    }

    /** Runs what is due, then follows started and finished activities, toasts and dialogs. */
    public void settle() {
        // Each pass runs due tasks and then follows starts and finishes; it repeats until a pass
        // finds neither, because a new or resumed activity can post more work.
        for (boolean changed = true; changed; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // The non-short-circuit | makes finishes get followed even in a pass that already
            // found starts.
            changed = followStarts() | followFinishes();
        }
        reportToastsAndDialogs();
    }

    private boolean followStarts() {
        boolean changed = false;
        ShadowActivity.IntentForResult started;
        // Always reads the current top; after open pushes a new activity, the next loop turn reads
        // that one, so starts made during its setup are followed in the same pass.
        while ((started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            changed = true;
            // Only explicit intents that resolve to a registered activity are opened; any other
            // intent is just printed with its action and data.
            if (intent.getComponent() != null
                    && app().getPackageManager().resolveActivity(intent, 0) != null) {
                // The parent is the activity whose start was just read, so its result returns to
                // it with the original request code.
                open(intent, stack.get(stack.size() - 1), started.requestCode);
            } else {
                out.println("started intent " + intent.getAction() + " " + intent.getData());
            }
        }
        return changed;
    }

    private boolean followFinishes() {
        boolean changed = false;
        // Walks top-down so removing index i never shifts entries not yet visited, and a finishing
        // child is handled before its finishing parent, which is still on the stack to receive the
        // result.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            Activity activity = e.controller.get();
            if (!activity.isFinishing()) continue;
            changed = true;
            // Computed before the removal, while i still points at the top position.
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            int code = shadowOf(activity).getResultCode();
            Intent data = shadowOf(activity).getResultIntent();
            out.println("finished " + activity.getClass().getSimpleName() + " result=" + code + extras(data));
            // Only the top one was resumed, so only it needs pausing; those below were paused and
            // stopped when covered.
            if (wasTop) e.controller.pause();
            if (e.parent != null && e.requestCode >= 0 && stack.contains(e.parent)) {
                // Delivered before the parent is restarted and resumed below, so onActivityResult
                // runs first as on Android.
                shadowOf(e.parent.controller.get()).callOnActivityResult(e.requestCode, code, data);
            }
            // The activity that becomes top comes back only when the finished one had been on top.
            if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).controller.restart().resume();
            // The finished activity is stopped after the new top resumes, then destroyed, keeping
            // Android's lifecycle order.
            if (wasTop) e.controller.stop();
            e.controller.destroy();
        }
        return changed;
    }

    private static String extras(Intent intent) {
        // A null intent or one with no extras prints nothing.
        Bundle b = intent != null ? intent.getExtras() : null;
        if (b == null || b.isEmpty()) return "";
        StringBuilder s = new StringBuilder();
        // Each extra prints as " key=value" in the Bundle's key order.
        for (String k : b.keySet()) s.append(' ').append(k).append('=').append(b.get(k));
        return s.toString();
    }

    private void reportToastsAndDialogs() {
        // Only the newest toast's text is printed; when two appear within one settle, the first
        // one's text is not shown.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Each new dialog is printed once, with its visible non-empty texts in tree order, e.g.
        // "dialog: AlertDialog [Title] [OK]".
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            Dialog d = dialogs.get(dialogsSeen);
            StringBuilder texts = new StringBuilder();
            // A dialog without a window prints only its class name.
            if (d.getWindow() != null) collectTexts(d.getWindow().getDecorView(), texts);
            out.println("dialog: " + d.getClass().getSimpleName() + texts);
        }
    }

    private static void collectTexts(View v, StringBuilder texts) {
        // A view that is not visible hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.append(" [").append(((TextView) v).getText()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    // ========== Views ==========

    /** The window a user touches: an open dropdown list, else the newest showing dialog, else the top activity. */
    public View window() {
        // Dropdowns are checked first because they are popup windows, which do not appear in the
        // dialog list.
        for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (isDropdown(w)) return w;
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Dismissed dialogs stay in Robolectric's list, so the newest one still showing is taken.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) return dialogs.get(i).getWindow().getDecorView();
        }
        return top().getWindow().getDecorView();
    }

    private static boolean isDropdown(View window) {
        // A popup's root view class has a name ending in PopupDecorView; it counts only while
        // shown.
        return window.getClass().getName().endsWith("PopupDecorView") && window.isShown();
    }

    /** Clicks the view with that id name; else taps the view whose text or description it is. */
    public void click(String name) {
        // getIdentifier gives 0 for an unknown name, which skips straight to the label search.
        int id = app().getResources().getIdentifier(name, "id", app().getPackageName());
        View v = id != 0 ? window().findViewById(id) : null;
        if (v != null) {
            // Runs the click listener directly, without touch events.
            v.performClick();
            return;
        }
        // The fallback matches the content description or the exact, case-sensitive text; the
        // first match in depth-first order wins.
        v = findLabelled(window(), name);
        if (v == null) throw new IllegalArgumentException("no view " + name);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Presses the centre: a view at (100, 200) sized 80x40 is touched at (140, 220) by a real
        // down and up, so touch listeners and list items react.
        touch("down", at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0);
        touch("up", at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0);
        // a dropdown's list picks the item once its pressed state has shown, then the dropdown fades out
        for (int ms = 0; ms < 1000 && isDropdown(v.getRootView()); ms += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static View findLabelled(View v, String label) {
        // isShown also fails when any ancestor is hidden, so hidden subtrees are skipped.
        if (!v.isShown()) return null;
        if (label.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())
                || v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findLabelled(((ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Shared by all pointers of a gesture; set when the first finger goes down.
     */
    private long downTime;
    /** Fingers now down: pointer id to its position. */
    private final Map<Integer, float[]> fingers = new java.util.TreeMap<>();

    /** A finger (pointer id, 0 by default) goes down, moves or lifts at window coordinates. */
    public void touch(String action, float x, float y, int id) {
        long now = SystemClock.uptimeMillis();
        // No finger is down, so this event starts a new gesture.
        if (fingers.isEmpty()) downTime = now;
        boolean up = "up".equals(action);
        // The acting finger is stored first, so a lifting finger still appears at its lift
        // position in its own event; it is removed afterwards.
        fingers.put(id, new float[]{x, y});
        int count = fingers.size();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        int index = 0;
        int i = 0;
        for (Map.Entry<Integer, float[]> f : fingers.entrySet()) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = f.getKey();
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = f.getValue()[0];
            coords[i].y = f.getValue()[1];
            coords[i].pressure = 1;
            // Remembers where the acting finger falls among the ordered pointers, for the action's
            // pointer index.
            if (f.getKey() == id) index = i;
            i++;
        }
        // A single finger gives DOWN or UP; with more fingers the pointer index is added. E.g.
        // fingers 0 and 1 down, 1 lifts: ACTION_POINTER_UP (6) | (1 << 8) = 262.
        int motionAction = "move".equals(action) ? MotionEvent.ACTION_MOVE
                : count == 1 ? (up ? MotionEvent.ACTION_UP : MotionEvent.ACTION_DOWN)
                : (up ? MotionEvent.ACTION_POINTER_UP : MotionEvent.ACTION_POINTER_DOWN)
                        | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // No meta or buttons, precision 1, device 0, from the touchscreen source.
        MotionEvent ev = MotionEvent.obtain(downTime, now, motionAction, count, props, coords, 0, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
        if (up) fingers.remove(id);
        window().dispatchTouchEvent(ev);
        // Recycled right after dispatch, so the event object must not be kept by a receiver.
        ev.recycle();
    }

    // ========== Physical devices ==========

    private static final int KEYBOARD = 1, GAMEPAD = 2, MOUSE = 3;
    /** Meta state of the keyboard: held Shift/Ctrl/Alt, Caps and Num Lock. */
    private int meta;
    /** The gamepad's axes and the mouse buttons held, as the devices report them with each event. */
    private final MotionEvent.PointerCoords axes = new MotionEvent.PointerCoords();
    /**
     * A button bit mask; bits 1, 2, 4, 8 and 16 are left, right, middle, back and forward, the
     * same values as MotionEvent's BUTTON_ constants.
     */
    private int mouseButtons;
    /**
     * Set when the first button goes down; used as the down time of every event while any button
     * is held.
     */
    private long mouseDownTime;

    /** The event's device, added to the InputManager once, as Android attaches it to each event. */
    private <T extends InputEvent> T fromDevice(T event) {
        int id = event.getDeviceId();
        // Each device is registered only the first time one of its events is built; later events
        // reuse it.
        if (InputDevice.getDevice(id) == null) {
            shadowOf(app().getSystemService(InputManager.class)).addInputDevice(InputDeviceBuilder.newBuilder()
                    .setId(id).setName(id == KEYBOARD ? "keyboard" : id == GAMEPAD ? "gamepad" : "mouse").setExternal(true)
                    .setSources(id == KEYBOARD ? InputDevice.SOURCE_KEYBOARD : id == GAMEPAD
                            ? InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK : InputDevice.SOURCE_MOUSE).build());
        }
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(InputDevice.getDevice(id));
        return event;
    }

    /** A key goes down or up on the keyboard or the gamepad; the window dispatches it as Android does. */
    public void key(boolean down, int code, boolean gamepad) {
        // The modifier bit this key controls, or 0 for any other key.
        int held = code == KeyEvent.KEYCODE_SHIFT_LEFT || code == KeyEvent.KEYCODE_SHIFT_RIGHT ? KeyEvent.META_SHIFT_ON
                : code == KeyEvent.KEYCODE_CTRL_LEFT || code == KeyEvent.KEYCODE_CTRL_RIGHT ? KeyEvent.META_CTRL_ON
                : code == KeyEvent.KEYCODE_ALT_LEFT || code == KeyEvent.KEYCODE_ALT_RIGHT ? KeyEvent.META_ALT_ON : 0;
        // Down sets the modifier bit, up clears it, so after a Shift down a following key down
        // carries META_SHIFT_ON.
        meta = down ? meta | held : meta & ~held;
        // Lock keys toggle on each down only: down, up, down leaves Caps Lock off.
        if (down && code == KeyEvent.KEYCODE_CAPS_LOCK) meta ^= KeyEvent.META_CAPS_LOCK_ON;
        if (down && code == KeyEvent.KEYCODE_NUM_LOCK) meta ^= KeyEvent.META_NUM_LOCK_ON;
        long now = SystemClock.uptimeMillis();
        // Gamepad keys carry no meta state; keyboard keys carry the tracked meta.
        window().dispatchKeyEvent(fromDevice(new KeyEvent(now, now, down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, code, 0,
                gamepad ? 0 : meta, gamepad ? GAMEPAD : KEYBOARD, 0, 0, gamepad ? InputDevice.SOURCE_GAMEPAD : InputDevice.SOURCE_KEYBOARD)));
    }

    /** Sets the named gamepad axes (AXIS_ names without the prefix, e.g. X=0.5); the others keep their values. */
    public void axes(String[] words) {
        for (int i = 1; i < words.length; i++) {
            // Each word is NAME=VALUE, e.g. axes X=0.5 HAT_Y=1 sets AXIS_X to 0.5 and AXIS_HAT_Y
            // to 1.
            String[] kv = words[i].split("=");
            axes.setAxisValue(MotionEvent.axisFromString("AXIS_" + kv[0]), Float.parseFloat(kv[1]));
        }
        // One ACTION_MOVE carries every current axis value, because the coordinates persist across
        // steps.
        window().dispatchGenericMotionEvent(deviceMotion(MotionEvent.ACTION_MOVE, axes, 0, GAMEPAD, InputDevice.SOURCE_JOYSTICK));
    }

    /**
     * The mouse at window coordinates: move (a hover, or a drag while a button is held), down or up of a
     * button (the touch stream with the buttons held), scroll (the wheel; amount, + is up).
     */
    public void mouse(String action, float x, float y, String arg) {
        MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
        at.x = x;
        at.y = y;
        // left gives 1, right 2, middle 4, back 8, forward 16; for scroll the word is the amount
        // and this value is not used.
        int button = 1 << Arrays.asList("left", "right", "middle", "back", "forward").indexOf(arg);
        // The buttons held before this event decide between a hover and a pressed stream.
        int was = mouseButtons;
        if ("scroll".equals(action)) {
            // The wheel amount goes on the vertical scroll axis; the held buttons travel with it.
            at.setAxisValue(MotionEvent.AXIS_VSCROLL, Float.parseFloat(arg));
            window().dispatchGenericMotionEvent(deviceMotion(MotionEvent.ACTION_SCROLL, at, mouseButtons, MOUSE, InputDevice.SOURCE_MOUSE));
            return;
        }
        if ("down".equals(action)) mouseButtons |= button;
        if ("up".equals(action)) mouseButtons &= ~button;
        // Nothing held before or after, e.g. a move with no button down, gives a hover.
        if (was == 0 && mouseButtons == 0) {
            window().dispatchGenericMotionEvent(deviceMotion(MotionEvent.ACTION_HOVER_MOVE, at, 0, MOUSE, InputDevice.SOURCE_MOUSE));
            return;
        }
        // The first button pressed starts a new gesture.
        if (was == 0) mouseDownTime = SystemClock.uptimeMillis();
        // The first button gives DOWN, releasing the last gives UP, anything between gives MOVE:
        // left down, right down, right up, left up make DOWN, MOVE, MOVE, UP.
        window().dispatchTouchEvent(deviceMotion(was == 0 ? MotionEvent.ACTION_DOWN : mouseButtons == 0 ? MotionEvent.ACTION_UP
                : MotionEvent.ACTION_MOVE, at, mouseButtons, MOUSE, InputDevice.SOURCE_MOUSE));
    }

    private MotionEvent deviceMotion(int action, MotionEvent.PointerCoords coords, int buttons, int device, int source) {
        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        // The mouse reports a mouse tool; the gamepad an unknown one.
        props.toolType = device == MOUSE ? MotionEvent.TOOL_TYPE_MOUSE : MotionEvent.TOOL_TYPE_UNKNOWN;
        long now = SystemClock.uptimeMillis();
        // One pointer whose down time is the press time while mouse buttons are held, otherwise
        // now; the device constant is also the device id.
        return fromDevice(MotionEvent.obtain(device == MOUSE && buttons != 0 ? mouseDownTime : now, now, action, 1,
                new MotionEvent.PointerProperties[]{props}, new MotionEvent.PointerCoords[]{coords}, 0, buttons, 1, 1,
                device, 0, source, 0));
    }

    public void screenshot(String file) {
        View root = window().getRootView();
        // The root of the touched window must have a nonzero size, or the bitmap cannot be
        // created.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream os = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect on the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (IOException e) {
            // Wrapped so the failure reaches run as a RuntimeException and is printed as an error
            // line.
            throw new IllegalStateException(e);
        }
        out.println("saved " + file + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }
}
