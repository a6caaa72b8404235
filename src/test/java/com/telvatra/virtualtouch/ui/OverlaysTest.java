/*
 * Walks the game's overlays through the HostTest harness: the first-run gesture guide, the
 * per-mode guides, the custom scheme list and its editor, and gamepad schemes. Tests act mostly by
 * clicking view ids or texts with step, then read results back from AppPreferences, SchemeManager
 * or GamepadSchemeManager. Several end with finish, restartProcess and a new start to check what
 * persists. The helpers at the end find editor controls in InputModeManager's element list by
 * walking each view's parents up to the editor.
 */
package com.telvatra.virtualtouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.lorbeto.fufuhub.host.HostTest;
import com.telvatra.virtualtouch.R;
import com.telvatra.virtualtouch.input.KeyboardKey;
import com.telvatra.virtualtouch.input.VirtualKeyboard;
import com.telvatra.virtualtouch.input.manager.GamepadSchemeManager;
import com.telvatra.virtualtouch.input.manager.InputControlManager;
import com.telvatra.virtualtouch.input.manager.SchemeManager;
import com.telvatra.virtualtouch.model.CustomScheme;
import com.telvatra.virtualtouch.ui.views.CustomSchemeEditorView;
import com.telvatra.virtualtouch.ui.views.GestureGuideItemView;
import com.telvatra.virtualtouch.ui.views.InputModeControlView;
import com.telvatra.virtualtouch.utils.AppPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

public class OverlaysTest extends HostTest {

    /**
     * A new AppPreferences over the test application on every call.
     */
    private AppPreferences prefs() {
        return new AppPreferences(RuntimeEnvironment.getApplication());
    }

    private SchemeManager schemes() {
        return SchemeManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private boolean guideItem(String title) {
        // contentEquals compares the title's characters, whatever CharSequence the TextView holds.
        return onScreen(GestureGuideItemView.class, g -> title.contentEquals(((TextView) g.findViewById(R.id.tv_gesture_title)).getText()));
    }

    /**
     * Opens the panel, then its operation-mode page, then the given mode's button.
     */
    private void panelMode(String modeButton) {
        step("click perf_button");
        step("click navOperationMode");
        step("click " + modeButton);
    }

    @Test
    public void theFirstRunGuideShowsEachModeAndExperienceSwitchesToIt() {
        // The game is started by the channel call itself, with empty resource and connect JSON.
        step("call com.lorbeto.fufuhub/native startGame {\"resourceJson\":\"{}\",\"extraconnectJson\":\"{}\"}");
        step("idle 100");
        assertTrue(guideItem("鼠标模式"));
        // While the guide is up, a physical key sends nothing.
        assertEquals("the guide holds a physical keyboard back", "", step("key down D") + step("key up D"));
        step("click radio_touch_mode");
        assertTrue(guideItem("触屏模式"));
        assertFalse(guideItem("鼠标模式"));
        // Trying the shown mode stores MODE_TOUCH as the operation mode and clears the
        // first-launch flag within 400 ms.
        step("click btn_experience");
        step("idle 400");
        assertEquals(InputControlManager.MODE_TOUCH, prefs().getOperationMode(true, -1));
        assertFalse(prefs().isFirstLaunch());
        // After the guide, a physical D goes out as key 0x8044 and touches go out as absolute
        // touches.
        assertHas(step("key down D") + step("key up D"), "stream <- key 0x8044 down");
        assertEquals("stream <- touch 0 0x08 300 100\n", step("touch down 300 100"));
        step("touch up 300 100");
        step("finish 1001");
        step("call com.lorbeto.fufuhub/native startGame {\"resourceJson\":\"{}\",\"extraconnectJson\":\"{}\"}");
        step("idle 100");
        // The second start shows no guide.
        assertFalse("only the first run", onScreen(GestureGuideItemView.class, g -> true));
    }

    @Test
    public void theInputModeGuidesOpenAndClose() {
        startGame(InputControlManager.MODE_MOUSE);
        panelMode("btnMouseMode");
        step("click btnModeGuide");
        assertTrue(guideItem("移动光标"));
        // From the mouse guide, the keyboard button opens the on-screen keyboard.
        step("click btn_keyboard_mode");
        assertTrue(find(VirtualKeyboard.class, k -> true).isVisible());
        step("click btn_close");
        // Closing takes effect within 400 ms, after which the mode control view is gone.
        step("idle 400");
        assertFalse(onScreen(InputModeControlView.class, v -> true));

        panelMode("btnTouchMode");
        step("click btnModeGuide");
        assertTrue(guideItem("单指点击"));
        // The touch-mode guide hides the mouse-mode button.
        assertEquals(View.GONE, host.top().findViewById(R.id.btn_mouse_mode).getVisibility());
        step("click btn_close");
        step("idle 400");
        assertFalse(onScreen(InputModeControlView.class, v -> true));
    }

    @Test
    public void customSchemesAreCreatedChosenEditedAndDeleted() throws Exception {
        startGame(InputControlManager.MODE_CUSTOM);
        panelMode("btnCustomMode");
        step("click btnNewScheme");
        step("click btn_next");
        step("idle 400");
        step("click btn_complete");
        step("idle 400");
        // Going through with the default name creates this scheme and makes it current.
        assertEquals("按键方案1", schemes().getCurrentScheme().getSchemeName());
        panelMode("btnCustomMode");
        step("click btnNewScheme");
        step("type et_scheme_name 射击");
        step("click btn_next");
        step("idle 400");
        step("click btn_complete");
        step("idle 400");
        // Three schemes: the built-in one at index 0 and the two new ones. The named one sits at
        // index 2, and its id is kept to find it after the delete.
        assertEquals(3, schemes().getSchemeCount());
        String shooterId = schemes().getScheme(2).getSchemeId();

        // choose 按键方案1, delete it after confirming; the built-in scheme cannot be deleted
        panelMode("btnCustomMode");
        // Opening and cancelling the new-scheme dialog leaves the scheme list, where a scheme is
        // chosen by its name.
        step("click btnNewScheme");
        step("click btn_cancel");
        step("click 按键方案1");
        assertEquals(1, schemes().getCurrentSchemeIndex());
        // Deleting asks first; btnRight confirms, leaving two schemes and the action buttons
        // hidden.
        assertHas(step("click btn_delete_scheme"), "dialog: CommonDialog [确认删除] [确定删除方案「按键方案1」吗？]");
        step("click btnRight");
        assertEquals(2, schemes().getSchemeCount());
        assertEquals(View.GONE, host.top().findViewById(R.id.ll_action_buttons).getVisibility());

        // a new scheme after the delete gets an id of its own
        step("click btn_new_scheme");
        step("click btn_next");
        step("idle 400");
        step("click btn_complete");
        step("idle 400");
        assertEquals(3, schemes().getSchemeCount());
        // The third scheme is added while the named one can still be found by its kept id.
        assertNotNull(schemes().getScheme(shooterId));

        // the chosen scheme is remembered after a restart
        panelMode("btnCustomMode");
        step("click btnNewScheme");
        step("click btn_cancel");
        step("click 射击");
        step("click btn_back");
        step("finish 1001");
        restartProcess();
        startGame(InputControlManager.MODE_CUSTOM);
        // The choice survives finish, restartProcess and a new start.
        assertEquals("射击", schemes().getCurrentScheme().getSchemeName());
    }

    @Test
    public void theEditorAddsDragsEditsClearsAndCompletesOrCancels() throws Exception {
        // An empty scheme is made current before the game starts, so the editor opens with no
        // controls.
        schemes().addScheme(new CustomScheme("scheme_e", "编辑", new ArrayList<>()));
        schemes().setCurrentSchemeIndex(1);
        startGame(InputControlManager.MODE_CUSTOM);
        panelMode("btnCustomMode");
        step("click btnModeGuide");
        step("idle 400");
        // In custom mode, btnModeGuide opens the scheme editor.
        CustomSchemeEditorView editor = find(CustomSchemeEditorView.class, e -> true);
        tap(find(KeyboardKey.class, k -> k.getKeyCode() == 32));
        step("idle 50");
        // cancel (close) saves nothing
        step("click btn_close");
        step("idle 400");
        assertEquals(0, schemes().getCurrentScheme().getElements().size());

        step("click perf_button");
        step("click btnModeGuide");
        step("idle 400");
        editor = find(CustomSchemeEditorView.class, e -> true);
        tap(find(KeyboardKey.class, k -> k.getKeyCode() == 32));
        step("click 全键盘");
        tap(find(KeyboardKey.class, k -> k.getKeyCode() == -1));
        tap(find(KeyboardKey.class, k -> k.getKeyCode() == 113));
        tap(find(KeyboardKey.class, k -> k.getKeyCode() == 31));
        tap(find(KeyboardKey.class, k -> k.getKeyCode() == -1));
        for (String tab : new String[]{"tab_mouse_container"}) step("click " + tab);
        for (String b : new String[]{"btn_mouse_left", "btn_mouse_right", "btn_mouse_middle", "btn_scroll_up", "btn_scroll_down"}) step("click " + b);
        step("click tab_direction_container");
        step("click btn_joystick_plain");
        step("click btn_joystick_wasd");
        step("click tab_gamepad_container");
        step("click btn_gamepad_add_all");
        step("idle 400");
        step("click tab_preview_container");
        int added = editorControls(editor);
        // 3 + 5 + 2 + 15 follows the steps: key 32, 全键盘 and the combo collected between the two
        // taps on -1; five mouse buttons; two joysticks; the gamepad's 15.
        assertEquals(3 + 5 + 2 + 15, added);

        // clear all after confirming, then build again
        step("click btn_clear_all");
        // Clearing asks first; btn_confirm empties the editor.
        step("click btn_confirm");
        assertEquals(0, editorControls(editor));
        step("click tab_keyboard_container");
        tap(find(KeyboardKey.class, k -> k.getKeyCode() == 32));
        tap(find(KeyboardKey.class, k -> k.getKeyCode() == 29));
        step("click tab_preview_container");

        // new controls land on one spot: drag the top one away, then edit the one beneath
        View d = editorView(editor, 1);
        int[] at = new int[2];
        d.getLocationInWindow(at);
        press(d, "down", 0);
        host.touch("move", at[0] + d.getWidth() / 2f + 150, at[1] + d.getHeight() / 2f + 100, 0);
        host.touch("up", at[0] + d.getWidth() / 2f + 150, at[1] + d.getHeight() / 2f + 100, 0);
        step("idle 50");
        assertHas(tap(editorView(editor, 0)), "dialog: ButtonEditDialog");
        ((android.widget.SeekBar) host.window().findViewById(R.id.seekbar_alpha)).setProgress(30);
        step("click btn_confirm");
        // An alpha seekbar value of 30 gives the view an alpha of 0.3.
        assertEquals(0.3f, editorView(editor, 0).getAlpha(), 0.01f);
        assertHas(tap(editorView(editor, 1)), "dialog: ButtonEditDialog");
        ((android.widget.SeekBar) host.window().findViewById(R.id.seekbar_size)).setProgress(100);
        // Size 100, applied to all, makes every control's saved width 60.
        step("click btn_apply_global");
        step("click tab_keyboard_container");
        // A third control, key 45, is added only to be deleted from its dialog.
        tap(find(KeyboardKey.class, k -> k.getKeyCode() == 45));
        step("click tab_preview_container");
        assertHas(tap(editorView(editor, 2)), "dialog: ButtonEditDialog");
        step("click btn_delete");
        assertEquals(2, editorControls(editor));
        step("click btn_complete");
        step("idle 400");

        CustomScheme saved = schemes().getCurrentScheme();
        assertEquals(2, saved.getElements().size());
        // The dragged control's stored left is above 0.5.
        assertTrue(saved.getElements().get(1).getLeft() > 0.5f);
        assertEquals("applied to all", 60, saved.getElements().get(0).getWidth());
        assertEquals(60, saved.getElements().get(1).getWidth());
        step("finish 1001");
        restartProcess();
        startGame(InputControlManager.MODE_CUSTOM);
        CustomScheme loaded = schemes().getCurrentScheme();
        // After the restart, the scheme keeps its id and each control's left and label.
        assertEquals(saved.getSchemeId(), loaded.getSchemeId());
        for (int i = 0; i < 2; i++) {
            assertEquals(saved.getElements().get(i).getLeft(), loaded.getElements().get(i).getLeft(), 0.01);
            assertEquals(saved.getElements().get(i).getProperty("label"), loaded.getElements().get(i).getProperty("label"));
        }
        // Outside the editor, the key 29 control, labelled A, sends key 65.
        assertHas(tap(editorlessControl("A")), "stream <- key 65 down");
    }

    @Test
    public void gamepadSchemesAreMadeRenamedEditedAndTheDefaultIsRebuilt() throws Exception {
        GamepadSchemeManager pads = GamepadSchemeManager.getInstance(RuntimeEnvironment.getApplication());
        // Read before any edit, to compare with after the restart.
        float defaultLeft = pads.getScheme(0).getElements().get(0).getLeft();
        startGame(InputControlManager.MODE_GAMEPAD);
        panelMode("btnGamepadMode");
        step("click layoutNewGamepadScheme");
        step("idle 400");
        step("click iv_scheme_editor_title_edit");
        step("type tv_scheme_editor_title 赛车");
        step("click btn_complete");
        step("idle 400");
        assertEquals(2, pads.getSchemeCount());
        assertEquals("赛车", pads.getCurrentScheme().getSchemeName());
        // A new gamepad scheme starts with the gamepad's 15 controls.
        assertEquals(15, pads.getCurrentScheme().getElements().size());

        // edit it: "apply to all" opacity is the gamepad opacity; cancel keeps the scheme
        panelMode("btnGamepadMode");
        step("click layoutEditGamepadScheme");
        step("idle 400");
        CustomSchemeEditorView editor = find(CustomSchemeEditorView.class, e -> true);
        // A GamepadButtonView inside the editor whose width equals its height.
        View a = find(com.telvatra.virtualtouch.input.GamepadButtonView.class, v -> isIn(v, editor) && v.getWidth() == v.getHeight());
        assertHas(tap(a), "dialog: ButtonEditDialog");
        ((android.widget.SeekBar) host.window().findViewById(R.id.seekbar_alpha)).setProgress(70);
        step("click btn_apply_global");
        // Applying opacity to all stores it as the gamepad opacity at once, before the editor is
        // cancelled.
        assertEquals(70, prefs().getGamepadButtonOpacityPercent());
        step("click btn_cancel");
        step("idle 400");
        assertEquals("赛车", pads.getCurrentScheme().getSchemeName());

        // the default gamepad scheme goes back to the panel layout on the next start
        pads.setCurrentSchemeIndex(0);
        panelMode("btnGamepadMode");
        step("click layoutEditGamepadScheme");
        step("idle 400");
        View d = editorView(find(CustomSchemeEditorView.class, e -> true), 0);
        int[] at = new int[2];
        d.getLocationInWindow(at);
        press(d, "down", 0);
        host.touch("move", at[0] + 200, at[1] + 150, 0);
        host.touch("up", at[0] + 200, at[1] + 150, 0);
        step("click btn_complete");
        step("idle 400");
        // Completing saves the moved control into the default scheme.
        assertTrue(pads.getScheme(0).getElements().get(0).getLeft() != defaultLeft);
        step("finish 1001");
        restartProcess();
        // After the restart, the default scheme is rebuilt with its first control back at
        // defaultLeft.
        assertEquals(defaultLeft, GamepadSchemeManager.getInstance(RuntimeEnvironment.getApplication())
                .getScheme(0).getElements().get(0).getLeft(), 1e-6);
    }

    private int editorControls(CustomSchemeEditorView editor) {
        // Counts manager elements whose views sit under the editor.
        int n = 0;
        for (com.telvatra.virtualtouch.input.wrapper.InputElementWrapper w
                : com.telvatra.virtualtouch.input.manager.InputModeManager.getInstance().getElements()) {
            if (isIn(w.getView(), editor)) n++;
        }
        return n;
    }

    private View editorView(CustomSchemeEditorView editor, int index) {
        int n = 0;
        for (com.telvatra.virtualtouch.input.wrapper.InputElementWrapper w
                : com.telvatra.virtualtouch.input.manager.InputModeManager.getInstance().getElements()) {
            // n++ == index compares before counting, so index 0 is the first element under the
            // editor in the manager's order.
            if (isIn(w.getView(), editor) && n++ == index) return w.getView();
        }
        throw new AssertionError("no control " + index);
    }

    private View editorlessControl(String label) {
        // Finds a ConcentricCircleButton by its centre text.
        return find(com.telvatra.virtualtouch.input.ConcentricCircleButton.class, b -> label.equals(b.getCenterText()));
    }

    private static boolean isIn(View v, View ancestor) {
        // Walks from v itself up the parents until one is not a View, such as null at the top,
        // returning true on meeting the ancestor.
        for (Object p = v; p instanceof View; p = ((View) p).getParent()) if (p == ancestor) return true;
        return false;
    }
}
