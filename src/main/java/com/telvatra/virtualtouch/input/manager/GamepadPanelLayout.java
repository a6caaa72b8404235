/*
 * Builds on-screen gamepad control descriptors from a ConstraintLayout resource and later places
 * them inside a container. load inflates the layout off-screen, finds each control by view id, and
 * reads its width, height and constraint biases through readItem. Each add helper then attaches
 * kind-specific data (button flag, trigger or stick side, icon ids and entry names) by making a
 * copy through Item's with* methods. Spec holds the root padding in dp and the items in the order
 * the add calls run. calculateCenter turns an item's dp size and biases back into a pixel center
 * within a container.
 */
package com.telvatra.virtualtouch.input.manager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.telvatra.virtualtouch.R;
import com.telvatra.virtualtouch.input.gamepad.GamepadInputConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GamepadPanelLayout {
    /**
     * Kind codes stored in Item.kind; findDpad matches on KIND_DPAD, and the with* copies set the
     * code matching the data they fill in.
     */
    public static final int KIND_BUTTON = 1;
    public static final int KIND_TRIGGER = 2;
    public static final int KIND_JOYSTICK = 3;
    public static final int KIND_DPAD = 4;

    /**
     * Holds only static members and nested types, so instances are never needed.
     */
    private GamepadPanelLayout() {
    }

    /**
     * Reads geometry from the full panel layout; loadPreview reads the same view ids from the
     * preview layout, so both produce items of the same kinds in the same order.
     */
    public static Spec load(Context context) {
        return load(context, R.layout.panel_gamepad);
    }

    public static Spec loadPreview(Context context) {
        return load(context, R.layout.panel_gamepad_preview);
    }

    /**
     * The inflated views are only read for their layout params and padding, never shown. The order
     * of the add calls below fixes the order of Spec.items. A control whose id is absent from the
     * layout is skipped, so the list can be shorter than the number of add calls.
     */
    private static Spec load(Context context, int layoutRes) {
        FrameLayout parent = new FrameLayout(context);
        LayoutInflater.from(context).inflate(layoutRes, parent, true);
        // Inflating with attachToRoot true adds the layout's root as a child of the throwaway
        // FrameLayout, so index 0 is that root.
        View root = parent.getChildAt(0);
        List<Item> items = new ArrayList<>();
        addButton(context, root, items, R.id.btn_gamepad_lb, GamepadInputConstants.BUTTON_LB,
                R.drawable.gamepad_btn_lb, R.drawable.gamepad_btn_lb_pressed);
        addTrigger(context, root, items, R.id.btn_gamepad_lt, "left",
                R.drawable.gamepad_trigger_lt, R.drawable.gamepad_trigger_lt_pressed);
        addButton(context, root, items, R.id.btn_gamepad_ls, GamepadInputConstants.BUTTON_LS,
                R.drawable.gamepad_btn_ls, R.drawable.gamepad_btn_ls_pressed);
        addJoystick(context, root, items, R.id.btn_gamepad_left_stick, "left");
        addDpad(context, root, items, R.id.btn_gamepad_dpad_all);
        addButton(context, root, items, R.id.btn_gamepad_select, GamepadInputConstants.BUTTON_SELECT,
                R.drawable.gamepad_btn_select, R.drawable.gamepad_btn_select_pressed);
        addButton(context, root, items, R.id.btn_gamepad_start, GamepadInputConstants.BUTTON_START,
                R.drawable.gamepad_btn_start, R.drawable.gamepad_btn_start_pressed);
        addButton(context, root, items, R.id.btn_gamepad_y, GamepadInputConstants.BUTTON_Y,
                R.drawable.gamepad_btn_y, R.drawable.gamepad_btn_y_pressed);
        addButton(context, root, items, R.id.btn_gamepad_x, GamepadInputConstants.BUTTON_X,
                R.drawable.gamepad_btn_x, R.drawable.gamepad_btn_x_pressed);
        addButton(context, root, items, R.id.btn_gamepad_b, GamepadInputConstants.BUTTON_B,
                R.drawable.gamepad_btn_b, R.drawable.gamepad_btn_b_pressed);
        addButton(context, root, items, R.id.btn_gamepad_a, GamepadInputConstants.BUTTON_A,
                R.drawable.gamepad_btn_a, R.drawable.gamepad_btn_a_pressed);
        addButton(context, root, items, R.id.btn_gamepad_rb, GamepadInputConstants.BUTTON_RB,
                R.drawable.gamepad_btn_rb, R.drawable.gamepad_btn_rb_pressed);
        addTrigger(context, root, items, R.id.btn_gamepad_rt, "right",
                R.drawable.gamepad_trigger_rt, R.drawable.gamepad_trigger_rt_pressed);
        addButton(context, root, items, R.id.btn_gamepad_rs, GamepadInputConstants.BUTTON_RS,
                R.drawable.gamepad_btn_rs, R.drawable.gamepad_btn_rs_pressed);
        addJoystick(context, root, items, R.id.btn_gamepad_right_stick, "right");
        // getPaddingLeft and getPaddingRight are absolute sides but are stored as start and end,
        // and calculateCenter uses them that way.
        return new Spec(
                pxToDp(context, root.getPaddingLeft()),
                pxToDp(context, root.getPaddingTop()),
                pxToDp(context, root.getPaddingRight()),
                pxToDp(context, root.getPaddingBottom()),
                items);
    }

    /**
     * Returns {centerX, centerY} in pixels. Example at density 2: a 60x40 dp item is 120x80 px; in
     * a 1000x500 container with 10 dp (20 px) padding on each side and both biases 0.5,
     * horizontalTravel is 960 and x = 20 + round(0.5 * 840) = 440. verticalTravel is 460 and y =
     * 20 + round(0.5 * 380) = 210. Both lie inside the clamps (maxX 860, maxY 400), so the result
     * is {500, 250}.
     */
    public static int[] calculateCenter(Context context, View container, Spec spec, Item item) {
        int widthPx = dpToPx(context, item.widthDp);
        int heightPx = dpToPx(context, item.heightDp);
        // Falls back to the screen size when there is no container or it has not been laid out yet
        // and still reports a width of 0.
        int containerWidth = container != null && container.getWidth() > 0
                ? container.getWidth()
                : context.getResources().getDisplayMetrics().widthPixels;
        int containerHeight = container != null && container.getHeight() > 0
                ? container.getHeight()
                : context.getResources().getDisplayMetrics().heightPixels;
        int startPadding = dpToPx(context, spec.paddingStartDp);
        int topPadding = dpToPx(context, spec.paddingTopDp);
        int endPadding = dpToPx(context, spec.paddingEndDp);
        int bottomPadding = dpToPx(context, spec.paddingBottomDp);
        // The max keeps travel at least the item size so travel minus size is never negative; in a
        // container smaller than the item the bias has no effect and the item sits at the start
        // padding.
        int horizontalTravel = Math.max(widthPx, containerWidth - startPadding - endPadding);
        int verticalTravel = Math.max(heightPx, containerHeight - topPadding - bottomPadding);
        int x = startPadding + Math.round(clamp01(item.horizontalBias) * (horizontalTravel - widthPx));
        int y = topPadding + Math.round(clamp01(item.verticalBias) * (verticalTravel - heightPx));
        // The outer max keeps the allowed range non-empty, so the clamp below cannot push x before
        // startPadding even when the item is wider than the padded space.
        int maxX = Math.max(startPadding, containerWidth - endPadding - widthPx);
        int maxY = Math.max(topPadding, containerHeight - bottomPadding - heightPx);
        x = Math.max(startPadding, Math.min(x, maxX));
        y = Math.max(topPadding, Math.min(y, maxY));
        // Integer halving drops the extra pixel of an odd size, so a 121 px wide item gets its
        // center at x + 60.
        return new int[]{x + widthPx / 2, y + heightPx / 2};
    }

    /**
     * Adds a KIND_BUTTON item carrying the button flag and both icons, by id and by entry name;
     * nothing is added when readItem finds no usable view.
     */
    private static void addButton(
            Context context,
            View root,
            List<Item> items,
            int id,
            short buttonFlag,
            int normalIcon,
            int pressedIcon) {
        Item item = readItem(context, root, id, KIND_BUTTON);
        if (item != null) {
            items.add(item.withButton(
                    buttonFlag,
                    normalIcon,
                    pressedIcon,
                    resourceName(context, normalIcon),
                    resourceName(context, pressedIcon)));
        }
    }

    /**
     * Same as addButton but records the trigger side string ("left" or "right" from load) instead
     * of a button flag.
     */
    private static void addTrigger(
            Context context,
            View root,
            List<Item> items,
            int id,
            String side,
            int normalIcon,
            int pressedIcon) {
        Item item = readItem(context, root, id, KIND_TRIGGER);
        if (item != null) {
            items.add(item.withTrigger(
                    side,
                    normalIcon,
                    pressedIcon,
                    resourceName(context, normalIcon),
                    resourceName(context, pressedIcon)));
        }
    }

    /**
     * Sticks carry only their side; all icon fields stay 0 or null.
     */
    private static void addJoystick(Context context, View root, List<Item> items, int id, String side) {
        Item item = readItem(context, root, id, KIND_JOYSTICK);
        if (item != null) {
            items.add(item.withJoystick(side));
        }
    }

    /**
     * The d-pad always uses this fixed set of five drawables: a base image plus one for each
     * direction. There is no separate pressed icon, so pressedIconResId stays 0.
     */
    private static void addDpad(Context context, View root, List<Item> items, int id) {
        Item item = readItem(context, root, id, KIND_DPAD);
        if (item != null) {
            items.add(item.withDpad(
                    R.drawable.gamepad_dpad_all,
                    R.drawable.gamepad_dpad_all_up,
                    R.drawable.gamepad_dpad_all_right,
                    R.drawable.gamepad_dpad_all_down,
                    R.drawable.gamepad_dpad_all_left,
                    resourceName(context, R.drawable.gamepad_dpad_all),
                    resourceName(context, R.drawable.gamepad_dpad_all_up),
                    resourceName(context, R.drawable.gamepad_dpad_all_right),
                    resourceName(context, R.drawable.gamepad_dpad_all_down),
                    resourceName(context, R.drawable.gamepad_dpad_all_left)));
        }
    }

    /**
     * Produces a geometry-only Item with every kind-specific field 0 or null; callers replace it
     * with a with* copy. Returns null when the id is missing or the view's params are not
     * ConstraintLayout params, since the biases exist only there.
     */
    private static Item readItem(Context context, View root, int id, int kind) {
        View view = root.findViewById(id);
        if (view == null || !(view.getLayoutParams() instanceof ConstraintLayout.LayoutParams)) {
            return null;
        }
        // params.width and height can be MATCH_PARENT (-1), WRAP_CONTENT (-2) or 0 for a
        // constraint-sized view; pxToDp turns all of these into 0 dp.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        return new Item(
                id,
                kind,
                pxToDp(context, params.width),
                pxToDp(context, params.height),
                params.horizontalBias,
                params.verticalBias,
                (short) 0,
                null,
                null,
                0,
                0,
                0,
                0,
                0,
                0,
                null,
                null,
                null,
                null,
                null,
                null);
    }

    /**
     * Adding 0.5 before truncation rounds non-negative results to the nearest pixel: 25 dp at
     * density 1.5 is 37.5, which becomes 38.
     */
    private static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Non-positive input, including the negative MATCH_PARENT and WRAP_CONTENT markers, maps to 0
     * instead of a negative dp. Otherwise 90 px at density 3 gives 30 dp.
     */
    private static int pxToDp(Context context, int px) {
        if (px <= 0) {
            return 0;
        }
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * Keeps biases inside 0..1 so a stray value cannot place an item outside its travel range
     * before the pixel clamp.
     */
    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Returns the entry name alone, without package or type, for example the part after
     * "drawable/". Resources throws NotFoundException for an id that does not exist.
     */
    private static String resourceName(Context context, int resId) {
        return context.getResources().getResourceEntryName(resId);
    }

    /**
     * Result of load: root padding converted to dp plus the item list, wrapped so callers cannot
     * add or remove items.
     */
    public static final class Spec {
        public final int paddingStartDp;
        public final int paddingTopDp;
        public final int paddingEndDp;
        public final int paddingBottomDp;
        public final List<Item> items;

        private Spec(int paddingStartDp, int paddingTopDp, int paddingEndDp, int paddingBottomDp, List<Item> items) {
            this.paddingStartDp = paddingStartDp;
            this.paddingTopDp = paddingTopDp;
            this.paddingEndDp = paddingEndDp;
            this.paddingBottomDp = paddingBottomDp;
            this.items = Collections.unmodifiableList(items);
        }

        /**
         * Returns the first d-pad item, or null when the layout lacked that view; load adds at
         * most one d-pad.
         */
        public Item findDpad() {
            for (Item item : items) {
                if (item.kind == KIND_DPAD) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * One flat record for every kind. Each kind uses only some fields and leaves the rest 0 or
     * null. Buttons use buttonFlag and the normal and pressed icons. Triggers use triggerSide and
     * the normal and pressed icons. Joysticks use only stickSide. D-pads use the normal icon plus
     * the four direction icons.
     */
    public static final class Item {
        public final int viewId;
        public final int kind;
        public final int widthDp;
        public final int heightDp;
        public final float horizontalBias;
        public final float verticalBias;
        public final short buttonFlag;
        public final String triggerSide;
        public final String stickSide;
        public final int normalIconResId;
        public final int pressedIconResId;
        public final int upIconResId;
        public final int rightIconResId;
        public final int downIconResId;
        public final int leftIconResId;
        public final String normalIconName;
        public final String pressedIconName;
        public final String upIconName;
        public final String rightIconName;
        public final String downIconName;
        public final String leftIconName;

        private Item(
                int viewId,
                int kind,
                int widthDp,
                int heightDp,
                float horizontalBias,
                float verticalBias,
                short buttonFlag,
                String triggerSide,
                String stickSide,
                int normalIconResId,
                int pressedIconResId,
                int upIconResId,
                int rightIconResId,
                int downIconResId,
                int leftIconResId,
                String normalIconName,
                String pressedIconName,
                String upIconName,
                String rightIconName,
                String downIconName,
                String leftIconName) {
            this.viewId = viewId;
            this.kind = kind;
            this.widthDp = widthDp;
            this.heightDp = heightDp;
            this.horizontalBias = horizontalBias;
            this.verticalBias = verticalBias;
            this.buttonFlag = buttonFlag;
            this.triggerSide = triggerSide;
            this.stickSide = stickSide;
            this.normalIconResId = normalIconResId;
            this.pressedIconResId = pressedIconResId;
            this.upIconResId = upIconResId;
            this.rightIconResId = rightIconResId;
            this.downIconResId = downIconResId;
            this.leftIconResId = leftIconResId;
            this.normalIconName = normalIconName;
            this.pressedIconName = pressedIconName;
            this.upIconName = upIconName;
            this.rightIconName = rightIconName;
            this.downIconName = downIconName;
            this.leftIconName = leftIconName;
        }

        /**
         * Copies the geometry read from the layout and sets the kind to KIND_BUTTON; fields that
         * belong to other kinds are reset to 0 or null.
         */
        private Item withButton(
                short buttonFlag,
                int normalIconResId,
                int pressedIconResId,
                String normalIconName,
                String pressedIconName) {
            return new Item(
                    viewId,
                    KIND_BUTTON,
                    widthDp,
                    heightDp,
                    horizontalBias,
                    verticalBias,
                    buttonFlag,
                    null,
                    null,
                    normalIconResId,
                    pressedIconResId,
                    0,
                    0,
                    0,
                    0,
                    normalIconName,
                    pressedIconName,
                    null,
                    null,
                    null,
                    null);
        }

        /**
         * Like withButton, but for a trigger: the side string takes the place of the button flag.
         */
        private Item withTrigger(
                String triggerSide,
                int normalIconResId,
                int pressedIconResId,
                String normalIconName,
                String pressedIconName) {
            return new Item(
                    viewId,
                    KIND_TRIGGER,
                    widthDp,
                    heightDp,
                    horizontalBias,
                    verticalBias,
                    (short) 0,
                    triggerSide,
                    null,
                    normalIconResId,
                    pressedIconResId,
                    0,
                    0,
                    0,
                    0,
                    normalIconName,
                    pressedIconName,
                    null,
                    null,
                    null,
                    null);
        }

        /**
         * Keeps only the geometry and the stick side; every icon field is cleared.
         */
        private Item withJoystick(String stickSide) {
            return new Item(
                    viewId,
                    KIND_JOYSTICK,
                    widthDp,
                    heightDp,
                    horizontalBias,
                    verticalBias,
                    (short) 0,
                    null,
                    stickSide,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
        }

        /**
         * The normal icon fills normalIconResId/normalIconName, and the pressed slots stay empty
         * because direction icons replace them.
         */
        private Item withDpad(
                int normalIconResId,
                int upIconResId,
                int rightIconResId,
                int downIconResId,
                int leftIconResId,
                String normalIconName,
                String upIconName,
                String rightIconName,
                String downIconName,
                String leftIconName) {
            return new Item(
                    viewId,
                    KIND_DPAD,
                    widthDp,
                    heightDp,
                    horizontalBias,
                    verticalBias,
                    (short) 0,
                    null,
                    null,
                    normalIconResId,
                    0,
                    upIconResId,
                    rightIconResId,
                    downIconResId,
                    leftIconResId,
                    normalIconName,
                    null,
                    upIconName,
                    rightIconName,
                    downIconName,
                    leftIconName);
        }
    }
}
