/*
 * Base for one on-screen input control placed inside a FrameLayout. init builds the subclass's
 * view through createView, adds it with wrap-content params, and adds a hidden stroke-drawn border
 * view beside it. A single touch listener routes each event by mode: in CONFIGURATION mode the
 * events drive a one-finger drag that moves the view by its left and top margins, and in any other
 * mode they go to the subclass's handleGameInput. A static owner field lets only one wrapper drag
 * at a time across all instances. Positions are stored in the InputConfiguration as 0..1 ratios of
 * the space left after the element's size, and loadConfiguration turns them back into pixel
 * margins, size, scale and alpha, waiting for a layout pass if the container has no size yet.
 */
package com.telvatra.virtualtouch.input.wrapper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.telvatra.virtualtouch.input.base.InputConfiguration;
import com.telvatra.virtualtouch.input.base.InputMode;
import com.telvatra.virtualtouch.input.bridge.GamePadInputBridge;
import com.telvatra.virtualtouch.input.listener.DragTouchListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 输入元素包装器基类
 *
 * 用于包装单个输入元素（如按键、方向盘等），提供统一的接口来管理：
 * 1. 创建和销毁元素视图
 * 2. 在配置模式下支持拖拽、缩放功能
 * 3. 在游戏模式下处理用户输入
 * 4. 维护元素的配置状态
 *
 * 所有具体的输入元素都应继承此类。
 */
public abstract class InputElementWrapper {

    /**
     * Property key that marks a configuration whose left/top ratios are relative to the container
     * size minus the element size. When the key is absent, loadConfiguration uses the
     * container-relative form instead.
     */
    private static final String POSITION_USES_AVAILABLE_SPACE = "positionUsesAvailableSpace";

    protected FrameLayout container;                   // 父容器

    /**
     * Separate sibling view in the same container that draws the edit frame. It is moved, scaled
     * and removed together with the element view.
     */
    private View borderView; // 编辑模式边框视图（蓝色框）

    protected Context context;
    protected View view;                                // 元素的 View
    protected InputConfiguration configuration;        // 元素的配置信息
    /**
     * Starts as ACTIVE, so the border stays hidden until the mode is changed to CONFIGURATION.
     */
    protected InputMode currentMode = InputMode.ACTIVE;
    protected GamePadInputBridge inputBridge;          // 输入桥接器（用于发送输入事件）

    // 拖拽状态
    private boolean isDragging = false;
    /**
     * Id of the pointer that started the current edit drag. Moves and lifts from other fingers are
     * ignored by matching against this id.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;


    /**
     * A release closer than this distance (scaled by display density) counts as a tap rather than
     * a move. At density 2.0 the cutoff is 20 px.
     */
    private static final float CLICK_THRESHOLD_DP = 10f; // 点击阈值，单位 dp
    /**
     * Shared by every wrapper, so only one element can be dragged in edit mode at once. It is set
     * in acquireEditDragOwner and cleared only by its owner on finish, cancel or cleanup.
     */
    private static InputElementWrapper activeEditDragOwner;

    // 编辑状态
    private static final int BORDER_WIDTH = 4;              // 边框宽度（像素）
    private static final int BORDER_COLOR = Color.argb(200, 33, 150, 243); // 蓝色

    // 拖拽监听器列表
    private final List<DragTouchListener> dragTouchListeners = new ArrayList<>();

    /**
     * Screen coordinates of the pointer at ACTION_DOWN. Both MOVE and the final distance test
     * measure from here.
     */
    private float dragStartX, dragStartY;
    /**
     * Layout margins at the start of the drag. Each MOVE adds the total pointer delta to these
     * values instead of accumulating per-event steps.
     */
    private int originalLeft, originalTop;

    /**
     * Visual scale applied through setScaleX/Y, so the layout size and the saved position ratios
     * do not change with it.
     */
    private float scale = 1.0f;      // 元素整体缩放（1.0 = 原始大小）
    private float alpha = 1.0f;      // 元素透明度（0.0 = 全透明, 1.0 = 不透明）

    /**
     * Called when an edit-mode touch ends within CLICK_THRESHOLD_DP of where it began.
     */
    private OnElementClickListener elementClickListener;

    /**
     * 初始化元素包装器
     *
     * @param container   游戏界面容器
     * @param inputBridge 输入桥接器
     */
    public void init(FrameLayout container, GamePadInputBridge inputBridge) {
        // The view and container set here are used by loadConfiguration, getConfiguration and
        // every drag method. The configuration is reset here, so a loadConfiguration call has to
        // come after init.
        this.container = container;
        this.context = container.getContext();
        this.inputBridge = inputBridge;
        this.configuration = new InputConfiguration();
        this.configuration.setType(getElementType());

        // The subclass supplies the view. A null result aborts init before the listener is set or
        // anything is added to the container.
        this.view = createView(context);
        if (this.view == null) {
            throw new IllegalStateException("createView() returned null");
        }

        // 设置触摸监听器
        this.view.setOnTouchListener((v, event) -> {


            // The mode is read on every event, so a mode switch in the middle of a gesture sends
            // the rest of that gesture to the other handler.
            if (currentMode == InputMode.CONFIGURATION) {
                return handleEditTouch(event);
            } else {
                // 游戏模式：处理游戏输入
                return handleGameInput(event);
            }
        });

        // 添加到容器
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // The view starts at the container's top-left with zero margins. loadConfiguration or
        // moveTo positions it later.
        container.addView(this.view, layoutParams);

        // 创建编辑模式边框视图
        createBorderView();

    }

    /**
     * 设置输入模式
     *
     * @param inputMode 模式
     */
    public void setInputMode(InputMode inputMode) {
        // Repeated calls with the same mode do nothing, so onInputModeChanged fires only on a real
        // change.
        if (currentMode != inputMode) {
            currentMode = inputMode;
            onInputModeChanged(inputMode);
        }
    }

    /**
     * 获取输入模式
     *
     * @return 输入模式
     */
    public InputMode getInputMode() {
        return currentMode;
    }

    /**
     * 输入模式变化时的回调（子类可重写）
     *
     * @param inputMode 输入模式
     */
    protected void onInputModeChanged(InputMode inputMode) {
        // 更新编辑边框显示
        if (inputMode == InputMode.CONFIGURATION) {
            showEditBorder();
        } else {
            hideEditBorder();
        }
    }

    /**
     * 处理编辑模式的触摸（拖拽）
     * 编辑模式下只有一个手指可以拖拽元素
     *
     * @param event 触摸事件
     * @return 是否消费了事件
     */
    private boolean handleEditTouch(MotionEvent event) {
        // Every handled action returns true, so the view keeps receiving the rest of the gesture.
        // Only unrecognised actions return false.
        final int action = event.getActionMasked();
        final int pointerIndex = event.getActionIndex();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // 指针坐标统一由 view 在屏幕上的位置加上事件内坐标换算得到
                if (!acquireEditDragOwner()) {
                    // Another wrapper already owns the edit drag. The touch is consumed, but
                    // isDragging stays false, so the later MOVE and UP events of this gesture do
                    // nothing here.
                    return true;
                }
                // Each pointer's screen position is the view's on-screen location plus that
                // pointer's in-view coordinate, so this works for any pointer index, not only the
                // first.
                activePointerId = event.getPointerId(pointerIndex);
                float downX = getPointerRawX(event, pointerIndex);
                float downY = getPointerRawY(event, pointerIndex);
                // Raising the element and its border keeps the dragged element drawn above its
                // siblings.
                bringElementToFront();
                // 开始拖拽
                dragStartX = downX;
                dragStartY = downY;

                // 计算按钮的原边距
                FrameLayout.LayoutParams downParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                originalLeft = downParams.leftMargin;
                originalTop = downParams.topMargin;

                isDragging = true;

                // 通知监听器
                notifyDragStart(downX, downY);

                return true;

            // Extra fingers neither start nor join a drag.
            case MotionEvent.ACTION_POINTER_DOWN:
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                // Lifting the dragging finger while others stay down ends the drag the same way as
                // ACTION_UP. Lifting any other finger changes nothing.
                if (isDragging && event.getPointerId(pointerIndex) == activePointerId) {
                    finishEditDrag(getPointerRawX(event, pointerIndex), getPointerRawY(event, pointerIndex));
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                if (isDragging) {
                    // Pointer indices shift as fingers come and go, so the index is looked up by
                    // id on every move. If the id is missing, the event is skipped.
                    int moveIndex = event.findPointerIndex(activePointerId);
                    if (moveIndex < 0) {
                        return true;
                    }
                    float moveX = getPointerRawX(event, moveIndex);
                    float moveY = getPointerRawY(event, moveIndex);
                    float dx = moveX - dragStartX;
                    float dy = moveY - dragStartY;
                    // Example: with originalLeft 100 and the pointer 35.7 px to the right, the int
                    // cast gives newLeft 135. The value is then clamped so the view stays inside
                    // the container.
                    int newLeft = (int) (originalLeft + dx);
                    int newTop = (int) (originalTop + dy);
                    // 限制在容器内
                    newLeft = Math.max(0, Math.min(newLeft, container.getWidth() - view.getWidth()));
                    newTop = Math.max(0, Math.min(newTop, container.getHeight() - view.getHeight()));
                    moveElement(newLeft, newTop);
                    // 通知监听器拖拽移动
                    notifyDragMove(dx, dy);
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (isDragging) {
                    // If the drag pointer is not found in the final event, the drag is cancelled
                    // instead of finished, so no position is saved and no click fires.
                    int upIndex = event.findPointerIndex(activePointerId);
                    if (upIndex >= 0) {
                        finishEditDrag(getPointerRawX(event, upIndex), getPointerRawY(event, upIndex));
                    } else {
                        cancelEditDrag();
                    }

                }
                return true;

            // A cancelled gesture leaves the view where the last MOVE put it, but the ratios in
            // the configuration are not updated.
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    cancelEditDrag();
                }
                return true;

            default:
                return false;
        }
    }

    /**
     * Claims the static drag slot if it is free or already held by this wrapper. Returns false
     * when another wrapper holds it.
     */
    private boolean acquireEditDragOwner() {
        if (activeEditDragOwner == null || activeEditDragOwner == this) {
            activeEditDragOwner = this;
            return true;
        }
        return false;
    }

    /**
     * Only the current owner can clear the slot, so cleanup on a different wrapper leaves an
     * active drag intact.
     */
    private void releaseEditDragOwner() {
        if (activeEditDragOwner == this) {
            activeEditDragOwner = null;
        }
    }

    /**
     * Builds the screen X for the given pointer. When the view is null, it returns the first
     * pointer's raw X regardless of the index.
     */
    private float getPointerRawX(MotionEvent event, int pointerIndex) {
        if (view == null) {
            return event.getRawX();
        }
        // Fills the shared viewLocationOnScreen array, which is reused instead of allocating a new
        // array on every move.
        view.getLocationOnScreen(viewLocationOnScreen);
        return viewLocationOnScreen[0] + event.getX(pointerIndex);
    }

    private float getPointerRawY(MotionEvent event, int pointerIndex) {
        if (view == null) {
            return event.getRawY();
        }
        view.getLocationOnScreen(viewLocationOnScreen);
        return viewLocationOnScreen[1] + event.getY(pointerIndex);
    }

    private void finishEditDrag(float upX, float upY) {
        isDragging = false;
        activePointerId = MotionEvent.INVALID_POINTER_ID;

        float dx = upX - dragStartX;
        float dy = upY - dragStartY;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        float density = context.getResources().getDisplayMetrics().density;
        // Example: at density 3.0 the cutoff is 30 px. A release 12 px right and 16 px down is 20
        // px away, so it counts as a click: listeners get onDragCancel, the click listener runs,
        // and the position is not saved. At 40 px, the margins are saved as ratios and listeners
        // get onDragEnd.
        if (distance < CLICK_THRESHOLD_DP * density) {
            notifyDragCancel();
            if (elementClickListener != null) {
                elementClickListener.onElementClick(this);
            }
        } else {
            savePositionToConfiguration((FrameLayout.LayoutParams) view.getLayoutParams());
            notifyDragEnd();
        }
        // The drag slot is freed last, after the listeners and the click callback have run.
        releaseEditDragOwner();
    }

    private void cancelEditDrag() {
        isDragging = false;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        notifyDragCancel();
        releaseEditDragOwner();
    }

    /**
     * The border is raised after the view, so it is drawn on top of it. The invalidate call asks
     * the container to redraw in the new child order.
     */
    private void bringElementToFront() {
        if (view != null) {
            view.bringToFront();
        }
        if (borderView != null) {
            borderView.bringToFront();
        }
        if (container != null) {
            container.invalidate();
        }
    }

    private final int[] viewLocationOnScreen = new int[2];

    /**
     * 移动元素到新位置
     *
     * @param newLeft 新的左边距
     * @param newTop  新的上边距
     */
    protected void moveElement(int newLeft, int newTop) {
        Log.e("GameActivity", "start move");
        // 直接设置位置
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        // 强制设置为左上角对齐
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        // 直接设置位置
        layoutParams.leftMargin = newLeft;
        // These margins act as offsets from the top-left because gravity is forced to TOP|START
        // just above.
        layoutParams.topMargin = newTop;
        view.setLayoutParams(layoutParams);

        // 更新边框位置
        if (borderView != null) {
            // The border tracks the view's margins but not its size. showEditBorder resizes it.
            FrameLayout.LayoutParams borderParams = (FrameLayout.LayoutParams) borderView.getLayoutParams();
            borderParams.leftMargin = newLeft;
            borderParams.topMargin = newTop;
            borderView.setLayoutParams(borderParams);
        }
    }


    /**
     * 创建编辑模式边框视图
     */
    private void createBorderView() {
        // Anonymous view that draws only a stroked rectangle over the element's bounds.
        borderView = new View(context) {
            private Paint paint;

            {
                paint = new Paint();
                paint.setColor(BORDER_COLOR);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(BORDER_WIDTH);
                setWillNotDraw(false); // 允许绘制
            }

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // 绘制蓝色矩形框，位于元素视图的边界上
                float offset = BORDER_WIDTH / 2f;
                // Insetting by half the stroke width keeps the whole 4 px stroke inside the view.
                // Example: a 100x60 view draws from (2,2) to (98,58).
                canvas.drawRect(offset, offset,
                        getWidth() - offset,
                        getHeight() - offset,
                        paint);
            }
        };

        borderView.setVisibility(View.GONE); // 默认隐藏

        // 获取元素视图的大小和位置
        FrameLayout.LayoutParams elementParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        // Copies the element's layout params at creation time. With WRAP_CONTENT these are the
        // wrap constants, so showEditBorder sets the border's real pixel size later.
        FrameLayout.LayoutParams borderParams = new FrameLayout.LayoutParams(
                elementParams.width,
                elementParams.height
        );
        borderParams.leftMargin = elementParams.leftMargin;
        borderParams.topMargin = elementParams.topMargin;

        // Added after the view, so it comes above the view in the container's child order.
        container.addView(borderView, borderParams);
    }

    /**
     * 显示编辑模式边框
     */
    protected void showEditBorder() {
        if (borderView != null) {
            // 更新边框位置和大小
            FrameLayout.LayoutParams elementParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            FrameLayout.LayoutParams borderParams = (FrameLayout.LayoutParams) borderView.getLayoutParams();

            // Sizes come from the last layout pass, so they are 0 if the view has not been laid
            // out yet.
            borderParams.width = view.getWidth();
            borderParams.height = view.getHeight();
            borderParams.leftMargin = elementParams.leftMargin;
            borderParams.topMargin = elementParams.topMargin;

            borderView.setLayoutParams(borderParams);
            borderView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏编辑模式边框
     */
    protected void hideEditBorder() {
        if (borderView != null) {
            borderView.setVisibility(View.GONE);
        }
    }

    /**
     * 将当前位置保存到配置对象
     */
    private void savePositionToConfiguration(FrameLayout.LayoutParams layoutParams) {
        // Stores the margins as fractions of the free space. Example: with a 1000x500 container, a
        // 200x100 element, leftMargin 400 and topMargin 200, the ratios are 400/800 = 0.5 and
        // 200/400 = 0.5.
        int containerWidth = container != null ? container.getWidth() : 0;
        int containerHeight = container != null ? container.getHeight() : 0;
        int elementWidth = resolveViewWidth(layoutParams);
        int elementHeight = resolveViewHeight(layoutParams);
        // 如果容器或元素尺寸为 0，说明布局尚未完成，不保存
        if (containerWidth <= 0 || containerHeight <= 0
                || elementWidth <= 0 || elementHeight <= 0) {
            // Before layout, any of these sizes can be 0. Returning here leaves the previous
            // left/top ratios in place.
            return;
        }

        int availableWidth = Math.max(0, containerWidth - elementWidth);
        int availableHeight = Math.max(0, containerHeight - elementHeight);

        // When the element fills the container's width there is no free space, so the ratio is 0
        // instead of a division by zero.
        float leftRatio = availableWidth > 0 ? (float) layoutParams.leftMargin / availableWidth : 0f;
        float topRatio = availableHeight > 0 ? (float) layoutParams.topMargin / availableHeight : 0f;

        configuration.setLeft(clamp01(leftRatio));
        configuration.setTop(clamp01(topRatio));
        // Marks the ratios as free-space based, so loadConfiguration decodes them with the same
        // formula.
        configuration.setProperty(POSITION_USES_AVAILABLE_SPACE, true);

    }

    /**
     * Falls back from the laid-out width to an explicit layout width, then to the configured width
     * in dp times density. WRAP_CONTENT and MATCH_PARENT are negative constants, so the > 0 test
     * skips them.
     */
    private int resolveViewWidth(FrameLayout.LayoutParams layoutParams) {
        int width = view != null ? view.getWidth() : 0;
        if (width <= 0 && layoutParams.width > 0) {
            width = layoutParams.width;
        }
        if (width <= 0 && configuration != null && configuration.getWidth() > 0) {
            float density = context.getResources().getDisplayMetrics().density;
            width = (int) (configuration.getWidth() * density);
        }
        return Math.max(0, width);
    }

    /**
     * Same fallback chain as resolveViewWidth, applied to the height.
     */
    private int resolveViewHeight(FrameLayout.LayoutParams layoutParams) {
        int height = view != null ? view.getHeight() : 0;
        if (height <= 0 && layoutParams.height > 0) {
            height = layoutParams.height;
        }
        if (height <= 0 && configuration != null && configuration.getHeight() > 0) {
            float density = context.getResources().getDisplayMetrics().density;
            height = (int) (configuration.getHeight() * density);
        }
        return Math.max(0, height);
    }

    /**
     * Accepts a Boolean, or a String that Boolean.parseBoolean reads as true, ignoring case. Any
     * other type, including a missing key, returns false.
     */
    private boolean isPositionUsingAvailableSpace(InputConfiguration config) {
        Object value = config.getProperty(POSITION_USES_AVAILABLE_SPACE);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return false;
    }

    /**
     * Keeps the stored ratios within 0..1 even when moveTo has set margins outside the free space.
     */
    private float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * 获取当前配置
     *
     * @return 配置对象
     */
    public InputConfiguration getConfiguration() {
        // 更新配置对象的位置信息
        savePositionToConfiguration((FrameLayout.LayoutParams) view.getLayoutParams());

        // 保存缩放和透明度到配置中
        configuration.setProperty("scale", scale);
        // Scale and alpha are stored as Float under plain keys. loadConfiguration reads them back
        // through Number, so other numeric types also load.
        configuration.setProperty("alpha", alpha);

        // 保存自定义属性
        saveCustomProperties(configuration);

        // Returns the wrapper's own configuration object, refreshed in place on each call.
        return configuration;
    }

    /**
     * 从配置加载元素状态
     *
     * @param config 配置对象
     */
    public void loadConfiguration(InputConfiguration config) {
        // A null config is ignored, and the current configuration is kept.
        if (config == null) return;
        // The passed object replaces the current configuration before any check, so it is adopted
        // even when the layout below is deferred.
        this.configuration = config;

        // 获取容器尺寸
        int containerWidth = container.getWidth();
        int containerHeight = container.getHeight();
        // While the container has no size, a one-shot global-layout listener removes itself and
        // reruns this method after the next layout. If the container is still zero-sized then, it
        // waits again.
        if (container.getWidth() == 0 || container.getHeight() == 0) {
            // 容器还没有被测量过，等待它布局后再执行 loadConfiguration
            container.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            container.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            // 重新执行加载
                            loadConfiguration(config);
                        }
                    }
            );
            return;
        }


        // 计算新位置
        float density = context.getResources().getDisplayMetrics().density;
        // The configured width and height are in dp. For example, 60 dp at density 2.75 gives 165
        // px.
        int width = (int) (config.getWidth() * density);
        int height = (int) (config.getHeight() * density);

        boolean usesAvailableSpace = isPositionUsingAvailableSpace(config);
        int availableWidth = Math.max(0, containerWidth - width);
        int availableHeight = Math.max(0, containerHeight - height);

        // 根据兼容模式选择位置计算方式
        int left;
        int top;
        // Example with a 1000x500 container and a 200x100 element: ratios of 0.5 give 400,200
        // under the free-space form and 500,250 under the container form. Either way, the clamp
        // below keeps them within 0..800 and 0..400.
        if (usesAvailableSpace) {
            // 新版配置：left/top 表示相对可移动区域的比例
            left = Math.round(config.getLeft() * availableWidth);
            top = Math.round(config.getTop() * availableHeight);
        } else {
            // 旧版配置：left/top 表示相对容器尺寸的比例
            left = Math.round(config.getLeft() * containerWidth);
            top = Math.round(config.getTop() * containerHeight);
        }

        // Keeps the element fully inside the container even for ratios above 1. When the container
        // is smaller than the element, the bound is 0.
        left = Math.max(0, Math.min(left, availableWidth));
        top = Math.max(0, Math.min(top, availableHeight));

        Log.e("GameActivity", "loadConfiguration: leftPx" + left + ",top:" + top + ".w:" + width + ",h：" + height);
        // 更新布局尺寸
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        // A fixed pixel size replaces WRAP_CONTENT here, so resolveViewWidth can fall back on
        // these values before the next layout.
        layoutParams.width = width;
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);

        // 移动元素到新位置
        moveElement(left, top);

        // 加载缩放和透明度
        Object scaleValue = config.getProperty("scale");
        // Values go through setScale and setAlpha, so a scale of 0 or less, or an alpha outside
        // 0..1, is ignored and the current value is kept.
        if (scaleValue instanceof Number) {
            setScale(((Number) scaleValue).floatValue());
        }

        Object alphaValue = config.getProperty("alpha");
        if (alphaValue instanceof Number) {
            setAlpha(((Number) alphaValue).floatValue());
        }

        // 加载自定义属性
        loadCustomProperties(config);

    }

    /**
     * 添加拖拽触摸监听器
     */
    public void addDragTouchListener(DragTouchListener listener) {
        // Duplicate registrations are ignored, so each listener receives each callback once.
        if (!dragTouchListeners.contains(listener)) {
            dragTouchListeners.add(listener);
        }
    }

    /**
     * 移除拖拽触摸监听器
     */
    public void removeDragTouchListener(DragTouchListener listener) {
        dragTouchListeners.remove(listener);
    }

    /**
     * 通知拖拽开始
     */
    private void notifyDragStart(float x, float y) {
        // Listeners are called in registration order. Registering or unregistering a listener from
        // inside a callback would make this for-each over the ArrayList throw
        // ConcurrentModificationException.
        for (DragTouchListener listener : dragTouchListeners) {
            listener.onDragStart(x, y);
        }
    }

    /**
     * 通知拖拽移动
     */
    private void notifyDragMove(float dx, float dy) {
        for (DragTouchListener listener : dragTouchListeners) {
            listener.onDragMove(dx, dy);
        }
    }

    /**
     * 通知拖拽结束
     */
    private void notifyDragEnd() {
        for (DragTouchListener listener : dragTouchListeners) {
            listener.onDragEnd();
        }
    }

    /**
     * Sent both for a cancelled gesture and for a tap, so listeners see onDragCancel instead of
     * onDragEnd whenever no save was attempted.
     */
    private void notifyDragCancel() {
        for (DragTouchListener listener : dragTouchListeners) {
            listener.onDragCancel();
        }
    }

    // ==================== 放大/缩小方法 ====================
    // 通过视图缩放实现可视缩放效果（不改变布局尺寸）

    /**
     * 设置元素缩放（通过视图矩阵变换实现可视缩放）
     *
     * @param newScale 新的缩放比例（1.0 = 原始大小）
     */
    public void setScale(float newScale) {
        // A zero or negative scale is ignored. An equal value returns early without touching the
        // views.
        if (newScale <= 0) return;
        if (this.scale == newScale) return;

        this.scale = newScale;

        // 应用到主视图和边框视图
        if (view != null) {
            // The scale is applied around each view's pivot, which is the centre by default. The
            // element therefore grows around its middle, while its margins and stored ratios stay
            // unchanged.
            view.setScaleX(newScale);
            view.setScaleY(newScale);

            // The border is scaled only when the main view exists. Both views use the same factor,
            // so the frame stays aligned with the scaled element.
            if (borderView != null) {
                borderView.setScaleX(newScale);
                borderView.setScaleY(newScale);
            }
        }
    }


    /**
     * 获取当前缩放比例
     *
     * @return 缩放比例
     */
    public float getScale() {
        return scale;
    }

    /**
     * 设置元素透明度
     *
     * @param newAlpha 新的透明度 (0.0-1.0，0.0为全透明，1.0为不透明)
     */
    public void setAlpha(float newAlpha) {
        // Out-of-range values are dropped, not clamped, so 1.2 leaves the alpha unchanged.
        if (newAlpha < 0 || newAlpha > 1) return; // 透明度应在0-1之间
        if (this.alpha == newAlpha) return;

        this.alpha = newAlpha;

        // 应用到主视图
        if (view != null) {
            // Only the main view fades; the border keeps its own opacity.
            view.setAlpha(newAlpha);
        }
    }

    /**
     * 获取当前透明度
     *
     * @return 透明度 (0.0-1.0)
     */
    public float getAlpha() {
        return alpha;
    }

    /**
     * 获取原始视图
     */
    public View getView() {
        return view;
    }

    /**
     * 获取元素当前左边距
     *
     * @return 左边距（像素）
     */
    public int getLeftMargin() {
        if (view == null) {
            return 0;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        // Returns the raw layout margin in pixels, which the visual scale does not change.
        return layoutParams.leftMargin;
    }

    /**
     * 获取元素当前上边距
     *
     * @return 上边距（像素）
     */
    public int getTopMargin() {
        if (view == null) {
            return 0;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        return layoutParams.topMargin;
    }

    /**
     * 获取元素当前实际宽度
     */
    public int getElementWidth() {
        if (view == null) {
            return 0;
        }
        // Uses the same fallback chain as position saving, so callers see the size that the ratios
        // are computed with.
        return resolveViewWidth((FrameLayout.LayoutParams) view.getLayoutParams());
    }

    /**
     * 获取元素当前实际高度
     */
    public int getElementHeight() {
        if (view == null) {
            return 0;
        }
        return resolveViewHeight((FrameLayout.LayoutParams) view.getLayoutParams());
    }

    /**
     * 获取容器宽度
     */
    public int getContainerWidth() {
        return container != null ? container.getWidth() : 0;
    }

    /**
     * 获取容器高度
     */
    public int getContainerHeight() {
        return container != null ? container.getHeight() : 0;
    }

    /**
     * 对外暴露的移动接口
     */
    public void moveTo(int left, int top) {
        // Unlike a drag, this neither clamps to the container nor updates the saved ratios. Call
        // saveCurrentPosition afterwards to store them.
        moveElement(left, top);
    }

    /**
     * 将当前布局状态刷新到配置对象
     */
    public void saveCurrentPosition() {
        if (view == null) {
            return;
        }
        // Same save as a finished drag. It is skipped without notice if layout has not yet given
        // sizes.
        savePositionToConfiguration((FrameLayout.LayoutParams) view.getLayoutParams());
    }

    /**
     * 将当前元素提至容器前端
     */
    public void bringToFrontInContainer() {
        bringElementToFront();
    }


    // ==================== 子类需要实现的方法 ====================

    /**
     * 创建元素视图
     * 子类应该在此方法中初始化并返回要显示的视图
     *
     * @param context Android 上下文
     * @return 创建的视图
     */
    protected abstract View createView(Context context);

    /**
     * 处理游戏模式下的输入事件
     *
     * @param event 触摸事件
     * @return 是否消费了事件
     */
    protected abstract boolean handleGameInput(MotionEvent event);

    /**
     * 保存自定义属性到配置对象
     *
     * @param config 配置对象
     */
    protected void saveCustomProperties(InputConfiguration config) {
        // 子类可以重写此方法保存特定属性
    }

    /**
     * 从配置对象加载自定义属性
     *
     * @param config 配置对象
     */
    protected void loadCustomProperties(InputConfiguration config) {
        // 子类可以重写此方法加载特定属性
    }

    /**
     * 获取元素类型标识符
     *
     * @return 元素类型标识符
     */
    public abstract String getElementType();

    protected GamePadInputBridge getInputBridge() {
        return inputBridge;
    }

    /**
     * 设置输入桥接器
     *
     * @param inputBridge 输入桥接器
     */
    public void setInputBridge(GamePadInputBridge inputBridge) {
        // From now on, getInputBridge returns this bridge. The view is not re-created.
        this.inputBridge = inputBridge;
    }

    /**
     * 移除当前元素对应的视图与边框
     */
    public void cleanup() {
        // A live drag is cancelled, so listeners get onDragCancel and the shared drag slot is
        // freed. Otherwise the slot is released only if this wrapper still holds it.
        if (isDragging) {
            cancelEditDrag();
        } else {
            releaseEditDragOwner();
        }
        // Each view is removed through its current parent. The wrapper's fields still reference
        // the views afterwards.
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (borderView != null && borderView.getParent() != null) {
            ((ViewGroup) borderView.getParent()).removeView(borderView);
        }
        // The drag listeners are dropped, but the click listener, configuration and bridge remain
        // set.
        dragTouchListeners.clear();
    }


    /**
     * Callback for a short edit-mode tap on an element. It receives the wrapper that was tapped.
     */
    public interface OnElementClickListener {
        void onElementClick(InputElementWrapper element);
    }

    public void setOnElementClickListener(OnElementClickListener listener) {
        // Only one click listener is held. A new one replaces the old one, and null turns tap
        // callbacks off.
        this.elementClickListener = listener;
    }
}
