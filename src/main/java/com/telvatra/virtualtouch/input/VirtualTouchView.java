/*
 * Captures finger touches on a transparent overlay and forwards them, by pointer id, to one of ten
 * touch contexts that report to a TouchInputListener. It also runs pinch zoom, one-finger pan and
 * double-tap reset over a view-local scale and translate transform. onTouchEvent is the hub: it
 * drops mouse and disabled input and feeds both gesture detectors. It swallows events during a
 * pinch, then either treats a zoomed single finger as tap-or-pan or dispatches down, move, up and
 * cancel to the contexts. Every transform change runs applyTranslateBounds, then
 * updateTransformMatrix, then a listener notification. Mode setters cancel active touches before
 * rebuilding the contexts.
 */
package com.telvatra.virtualtouch.input;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.telvatra.virtualtouch.input.listener.ScaleGestureListener;
import com.telvatra.virtualtouch.input.listener.TouchInputListener;
import com.telvatra.virtualtouch.input.listener.TouchModeListener;
import com.telvatra.virtualtouch.input.touch.AbsoluteTouchContext;
import com.telvatra.virtualtouch.input.touch.RelativeTouchContext;
import com.telvatra.virtualtouch.input.touch.TouchContext;
import com.telvatra.virtualtouch.input.touch.TouchMode;

import java.util.ArrayList;
import java.util.List;

/**
 * 虚拟触控视图
 * 用于处理触摸事件，支持多点触控和绝对/相对两种模式
 */
public class VirtualTouchView extends FrameLayout {
    private static final String TAG = "VirtualTouchView";
    
    /**
     * 自定义坐标转换接口
     * 允许外部接管触摸坐标的变换逻辑（如缩放、偏移等）
     */
    public interface TouchCoordinateTransformer {
        /**
         * 将屏幕坐标转换为内容坐标
         * @param x 屏幕X坐标
         * @param y 屏幕Y坐标
         * @return 变换后的坐标 [x, y]
         */
        float[] transform(float x, float y);
    }
    
    /**
     * Handed to every context when contexts are built or when this setter runs; while it is null,
     * onTouchEvent skips all per-pointer dispatch.
     */
    private TouchInputListener touchInputListener;
    /**
     * When set, it takes precedence over the inverse matrix for every mapped coordinate, and its
     * presence alone turns mapping on even at scale 1.
     */
    private TouchCoordinateTransformer coordinateTransformer;
    /**
     * Contexts are not built for this default until the first touch event arrives with a listener
     * set, because setTouchMode only rebuilds on a real change.
     */
    private TouchMode touchMode = TouchMode.ABSOLUTE;
    /**
     * Only read when AbsoluteTouchContext instances are constructed, so a change takes effect
     * through a rebuild of the contexts.
     */
    private boolean absoluteMoveRelativeEnabled = false;
    
    // 支持最多10点触控
    private final TouchContext[] touchContextMap = new TouchContext[10];
    
    // 启用/禁用状态
    private boolean isEnabled = true;
    
    // 监听器
    private final List<TouchModeListener> touchModeListeners = new ArrayList<>();
    private final List<ScaleGestureListener> scaleGestureListeners = new ArrayList<>();
    
    // 缩放手势检测器
    private ScaleGestureDetector scaleGestureDetector;
    
    // 双击手势检测器
    private GestureDetector gestureDetector;
    
    // 缩放状态
    private boolean isScaling = false;
    /**
     * Set when a pinch begins and cleared by the next ACTION_DOWN, so it spans the rest of the
     * gesture that contained the pinch.
     */
    private boolean touchConsumedByScale = false; // 当前触摸是否被缩放手势消费
    /**
     * Kept within MIN_SCALE..MAX_SCALE by onScale; resetTransform puts it back to 1.
     */
    private float currentScale = 1.0f;
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 3.0f;
    
    // 平移状态
    private float translateX = 0;
    private float translateY = 0;
    /**
     * Maps content to screen as scale about the view origin followed by translation; inverseMatrix
     * maps screen points back to content and starts as the identity.
     */
    private final Matrix transformMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    
    // 防误触参数
    private boolean isPanning = false;
    /**
     * Anchor for a pan: the finger position and the translation when the pan started; the new
     * translation is always the anchor plus the total finger delta.
     */
    private float panStartX = 0;
    private float panStartY = 0;
    private float panStartTranslateX = 0;
    private float panStartTranslateY = 0;
    /**
     * Pixel distance a zoomed single finger must exceed before it becomes a pan. Example: dx 12
     * and dy 16 give exactly 20, which is not greater, so it stays a touch.
     */
    private static final int PAN_THRESHOLD = 20;

    /**
     * Every constructor calls initialize after super, so both gesture detectors exist before any
     * event is delivered.
     */
    public VirtualTouchView(Context context) {
        super(context);
        initialize();
    }

    public VirtualTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public VirtualTouchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * 初始化
     */
    private void initialize() {
        // 设置背景为透明，只用于捕获触摸
        setBackgroundColor(0x00000000);
        
        // 设置为可点击，接收触摸事件
        setClickable(true);
        // Clickable and focusable keep the framework routing touch events to this view, although
        // it draws nothing.
        setFocusable(true);
        
        // 初始化缩放手势检测器
        scaleGestureDetector = new ScaleGestureDetector(getContext(), 
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(@NonNull ScaleGestureDetector detector) {
                // Fingers that started a pinch may already be driving contexts; cancelling them
                // here keeps the zoom from also producing taps or drags.
                isScaling = true;
                touchConsumedByScale = true; // 标记当前触摸被缩放消费
                // 取消所有当前的触摸
                cancelAllTouches();
                notifyScaleBegin(detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public boolean onScale(@NonNull ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                float prevScale = currentScale;
                // Clamped product. Example: scale 2.5 with factor 1.4 gives 3.5, which is clamped
                // to 3.
                currentScale = Math.max(MIN_SCALE, Math.min(currentScale * scaleFactor, MAX_SCALE));
                
                // The factor actually applied after clamping, so in the example above listeners
                // get 3/2.5 = 1.2, not 1.4; prevScale is at least 1, so the division is safe.
                float actualScaleFactor = (prevScale != 0) ? (currentScale / prevScale) : 1.0f;
                // A smaller scale allows less pan, so the translation is clamped again and
                // listeners get it after the scale factor.
                applyTranslateBounds();
                
                // 更新变换矩阵
                updateTransformMatrix();
                
                notifyScale(actualScaleFactor, detector.getFocusX(), detector.getFocusY());
                notifyTransformUpdate();
                return true;
            }

            @Override
            public void onScaleEnd(@NonNull ScaleGestureDetector detector) {
                // Scale values up to 1.05 count as not zoomed, so a pinch ending there snaps back
                // to scale 1 with no translation.
                isScaling = false;
                notifyScaleEnd();
                // 缩放结束后，如果未处于放大状态，重置变换
                if (!isZoomed()) {
                    resetTransform();
                }
            }
        });
        
        // 初始化双击手势检测器
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(@NonNull MotionEvent e) {
                // Resets zoom and pan on any double tap, because this detector sees every touch
                // event before the zoom and dispatch logic.
                resetTransform();
                return true;
            }
        });
    }

    /**
     * 设置触控输入监听器
     * @param listener 监听器
     */
    public void setTouchInputListener(TouchInputListener listener) {
        // Pushes the listener into contexts that already exist; contexts built later take it in
        // initializeTouchContexts.
        this.touchInputListener = listener;
        updateTouchContextListeners();
    }
    
    /**
     * 设置自定义坐标转换器
     */
    public void setCoordinateTransformer(TouchCoordinateTransformer transformer) {
        this.coordinateTransformer = transformer;
    }
    
    /**
     * 设置绝对触控模式下的相对移动开关
     * @param enabled 是否启用
     */
    public void setAbsoluteMoveRelativeEnabled(boolean enabled) {
        // A repeated call with the same value does nothing, so it does not cancel touches in
        // progress.
        if (this.absoluteMoveRelativeEnabled != enabled) {
            // 取消所有当前触摸，因为要重建上下文
            cancelAllTouches();
            
            this.absoluteMoveRelativeEnabled = enabled;
            
            // 如果当前是绝对模式，需要重建触控上下文以应用新设置
            if (this.touchMode == TouchMode.ABSOLUTE) {
                // In relative mode the flag is only stored and is applied on the next switch to
                // absolute mode.
                initializeTouchContexts();
            }
        }
    }
    
    /**
     * 初始化触控上下文映射
     */
    private void initializeTouchContexts() {
        // Replaces all ten contexts with fresh ones indexed by pointer id; the old ones are
        // dropped without cancelling, which is why every caller cancels first.
        for (int i = 0; i < touchContextMap.length; i++) {
            if (touchMode == TouchMode.ABSOLUTE) {
                touchContextMap[i] = new AbsoluteTouchContext(i, this, absoluteMoveRelativeEnabled);
            } else {
                touchContextMap[i] = new RelativeTouchContext(i, this);
            }
            touchContextMap[i].setTouchInputListener(touchInputListener);
        }
    }
    
    /**
     * 更新所有触控上下文的监听器
     */
    private void updateTouchContextListeners() {
        // Contexts can still be null before the first touch event, so those slots are skipped.
        for (TouchContext context : touchContextMap) {
            if (context != null) {
                context.setTouchInputListener(touchInputListener);
            }
        }
    }

    /**
     * 设置触控模式
     * @param mode 触控模式（绝对/相对）
     */
    public void setTouchMode(TouchMode mode) {
        // Order matters: touches are cancelled on the old contexts, the contexts are rebuilt for
        // the new mode, and only then are the mode listeners told.
        if (this.touchMode != mode) {
            // 取消所有当前触摸
            cancelAllTouches();
            
            // 更新模式
            this.touchMode = mode;
            
            // 重新初始化触控上下文
            initializeTouchContexts();
            
            // 通知监听器
            notifyTouchModeChanged(mode);
        }
    }

    /**
     * 获取当前触控模式
     * @return 触控模式
     */
    public TouchMode getTouchMode() {
        return touchMode;
    }

    /**
     * 设置触控是否启用
     * @param enabled true=启用，false=禁用
     */
    @Override
    public void setEnabled(boolean enabled) {
        // The state lives in this class's own field; listeners are notified only on an actual
        // change, and disabling cancels any active touches.
        if (this.isEnabled != enabled) {
            this.isEnabled = enabled;
            
            if (!enabled) {
                // 禁用时取消所有当前触摸
                cancelAllTouches();
            }
            
            // 通知监听器
            notifyTouchEnabled(enabled);
        }
    }

    /**
     * 获取触控是否启用
     * @return true=启用，false=禁用
     */
    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * 检查是否是鼠标事件（不需要处理）
     * @param event 触摸事件
     * @return true=是鼠标事件
     */
    private boolean isMouseEvent(@NonNull MotionEvent event) {
        int source = event.getSource();
        // A MotionEvent counts as mouse input if its source has either mouse bit set or if its
        // first pointer's tool type is mouse.
        return (source & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE ||
               (source & InputDevice.SOURCE_MOUSE_RELATIVE) == InputDevice.SOURCE_MOUSE_RELATIVE ||
               (event.getPointerCount() > 0 && event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // 过滤鼠标事件，不消费，让它向下传递
        if (isMouseEvent(event)) {
            // Returning false leaves mouse events unconsumed, so they can reach other handlers.
            return false;
        }

        // 如果未启用，不处理触摸事件
        if (!isEnabled) {
            return false;
        }

        // 处理手势（双击和缩放）
        if (gestureDetector != null) {
            // The double-tap detector runs first, for every event and in both modes, so a reset
            // can happen even while the view is zoomed or panning.
            gestureDetector.onTouchEvent(event);
        }
        
        boolean scaleHandled = false;
        if (scaleGestureDetector != null) {
            scaleHandled = scaleGestureDetector.onTouchEvent(event);
        }
        
        // 如果正在缩放，标记为已处理，不继续传递
        if (isScaling) {
            // 如果是 UP 事件，表示缩放结束或者手指抬起，需要重置状态
            if (event.getActionMasked() == MotionEvent.ACTION_UP || 
                event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                // 强制取消所有触摸上下文状态，防止缩放瞬间导致的残留触摸点
                cancelAllTouches();
                // When the last finger of a pinch lifts or the gesture is cancelled, contexts and
                // pan state are cleared so nothing carries into the next gesture.
                isPanning = false;
            }
            // Every event is consumed while a pinch is active, so no context sees it.
            return true;
        }

        if (touchInputListener == null) {
            // With no input listener, only gesture handling takes place, and the result is
            // whatever the scale detector reported.
            return scaleHandled;
        }

        // 确保触控上下文已初始化
        if (touchContextMap[0] == null) {
            // Lazy build, covering the default mode, which setTouchMode never initializes.
            initializeTouchContexts();
        }

        int actionMasked = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        int pointerId = event.getPointerId(actionIndex);

        // Pointer ids of 10 or more have no context, so such events are not consumed; for
        // ACTION_MOVE the checked id is that of pointer index 0.
        if (pointerId < 0 || pointerId >= touchContextMap.length) {
            return false;
        }

        TouchContext touchContext = touchContextMap[pointerId];
        if (touchContext == null) {
            return false;
        }

        // 获取触摸坐标
        float x = event.getX(actionIndex);
        float y = event.getY(actionIndex);
        long timestamp = event.getEventTime();
        
        // --- 优先处理单指防误触逻辑 (适用于所有模式) ---
        if (isZoomed() && event.getPointerCount() == 1 && pointerId == 0) {
            // Zoomed single-finger path, only for pointer id 0 alone on screen. Down starts a
            // touch at once, so a tap still registers. Moving past the threshold cancels that
            // touch and pans instead.
            switch (actionMasked) {
                case MotionEvent.ACTION_DOWN:
                    panStartX = x;
                    panStartY = y;
                    panStartTranslateX = translateX;
                    panStartTranslateY = translateY;
                    isPanning = false;
                    
                    // 立即开始触控
                    float[] startPos = transformTouchCoordinates(x, y);
                    touchContext.touchDownEvent((int) startPos[0], (int) startPos[1], timestamp, true);
                    return true;
                    
                case MotionEvent.ACTION_MOVE:
                    float dx = x - panStartX;
                    float dy = y - panStartY;
                    // Euclidean distance from the down point, not from the previous move.
                    double distance = Math.sqrt(dx * dx + dy * dy);
                    
                    if (!isPanning && distance > PAN_THRESHOLD) {
                        isPanning = true;
                        // 取消当前触摸点，防止误点
                        touchContext.cancelTouch();
                    }
                    
                    if (isPanning) {
                        // Pan is absolute from the anchor, so clamping never builds up drift.
                        // Example: anchor -300 with dx +50 gives -250 before bounds.
                        translateX = panStartTranslateX + dx;
                        translateY = panStartTranslateY + dy;
                        applyTranslateBounds();
                        updateTransformMatrix();
                        notifyTransformUpdate();
                        return true;
                    } else {
                        // 未超过阈值，正常触控
                        float[] pos = transformTouchCoordinates(x, y);
                        touchContext.touchMoveEvent((int) pos[0], (int) pos[1], timestamp);
                        return true;
                    }
                    
                case MotionEvent.ACTION_UP:
                    if (isPanning) {
                        isPanning = false;
                        // The touch was already cancelled when panning began, so no up event is
                        // sent.
                        return true;
                    }
                    // 正常抬起
                    float[] pos = transformTouchCoordinates(x, y);
                    touchContext.touchUpEvent((int) pos[0], (int) pos[1], timestamp);
                    isPanning = false;
                    return true;
                    
                case MotionEvent.ACTION_CANCEL:
                    touchContext.cancelTouch();
                    isPanning = false;
                    return true;
            }
        }

        // 更新触点数量
        updatePointerCount(event);

        // 转换坐标
        float[] transformedCoords;
        // Without zoom or a custom transformer, raw view coordinates are used as they are.
        if (shouldTransformTouchCoordinates()) {
             transformedCoords = transformTouchCoordinates(x, y);
        } else {
             transformedCoords = new float[]{x, y};
        }
        
        // The cast truncates toward zero: 12.9 becomes 12 and -0.5 becomes 0.
        int finalX = (int) transformedCoords[0];
        int finalY = (int) transformedCoords[1];

        // 将事件分发给对应的触控上下文
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                // 重置标记，这是一个新的触摸序列
                touchConsumedByScale = false;
                // A new touch sequence clears the pinch marker before the first finger is
                // reported.
                touchContext.touchDownEvent(finalX, finalY, timestamp, true);
                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                // 其他手指按下
                touchContext.touchDownEvent(finalX, finalY, timestamp, true);
                return true;

            case MotionEvent.ACTION_MOVE:
                // 手指移动时，更新所有活动的触控点位置
                for (int i = 0; i < event.getPointerCount(); i++) {
                    // MOVE carries every pointer, so each context is updated from its own index;
                    // cancelled contexts are skipped so a cancelled finger does not resume.
                    int id = event.getPointerId(i);
                    if (id >= 0 && id < touchContextMap.length) {
                        TouchContext ctx = touchContextMap[id];
                        if (ctx != null && !ctx.isCancelled()) {
                            float ex = event.getX(i);
                            float ey = event.getY(i);
                            
                            float[] t;
                            if (shouldTransformTouchCoordinates()) {
                                t = transformTouchCoordinates(ex, ey);
                            } else {
                                t = new float[]{ex, ey};
                            }
                            
                            ctx.touchMoveEvent((int) t[0], (int) t[1], timestamp);
                        }
                    }
                }
                return true;

            case MotionEvent.ACTION_UP:
                // 手指抬起，发送抬起事件
                touchContext.touchUpEvent(finalX, finalY, timestamp);
                updatePointerCount(event);
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                // 其他手指抬起，发送抬起事件
                touchContext.touchUpEvent(finalX, finalY, timestamp);
                updatePointerCount(event);
                // The finger left down may have gone down before the zoom, so it pans from where
                // it is now and from the current translation.
                if (event.getPointerCount() == 2) {
                    // The lifting pointer is still in this event, so with two pointers, 1 -
                    // actionIndex is the finger that stays: actionIndex 0 selects index 1, and 1
                    // selects 0.
                    panStartX = event.getX(1 - actionIndex);
                    panStartY = event.getY(1 - actionIndex);
                    panStartTranslateX = translateX;
                    panStartTranslateY = translateY;
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                // 触控被取消
                cancelAllTouches();
                // Cancels every context, not only the one for the action pointer.
                return true;

            default:
                break;
        }

        // Other action types are not handled here and go to FrameLayout.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(@NonNull MotionEvent event) {
        // Mouse generic motion is left unconsumed, as in onTouchEvent.
        if (isMouseEvent(event)) {
            // 鼠标事件不消费
            return false;
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onHoverEvent(@NonNull MotionEvent event) {
        // 鼠标产生的悬停事件不消费
        if (isMouseEvent(event)) {
            return false;
        }
        return super.onHoverEvent(event);
    }

    /**
     * 更新所有触控上下文的触点数量
     * @param event 触摸事件
     */
    private void updatePointerCount(@NonNull MotionEvent event) {
        // Every existing context gets the same count, including those not currently touching.
        int pointerCount = event.getPointerCount();
        for (TouchContext context : touchContextMap) {
            if (context != null) {
                context.setPointerCount(pointerCount);
            }
        }
    }

    /**
     * 取消所有触摸
     */
    private void cancelAllTouches() {
        for (TouchContext context : touchContextMap) {
            // Already cancelled contexts are skipped, so cancelTouch runs at most once per active
            // touch here.
            if (context != null && !context.isCancelled()) {
                context.cancelTouch();
            }
        }
    }

    /**
     * 添加触控模式监听器
     * @param listener 监听器
     */
    public void addTouchModeListener(TouchModeListener listener) {
        // A listener already in the list is not added again, so each registered listener is called
        // once per notification.
        if (!touchModeListeners.contains(listener)) {
            touchModeListeners.add(listener);
        }
    }

    /**
     * 移除触控模式监听器
     * @param listener 监听器
     */
    public void removeTouchModeListener(TouchModeListener listener) {
        touchModeListeners.remove(listener);
    }

    /**
     * 通知触控模式变化
     * @param mode 新的触控模式
     */
    private void notifyTouchModeChanged(TouchMode mode) {
        for (TouchModeListener listener : touchModeListeners) {
            listener.onTouchModeChanged(mode);
        }
    }

    /**
     * 通知触控启用/禁用状态变化
     * @param enabled true=启用，false=禁用
     */
    private void notifyTouchEnabled(boolean enabled) {
        for (TouchModeListener listener : touchModeListeners) {
            listener.onTouchEnabled(enabled);
        }
    }

    /**
     * 添加缩放手势监听器
     * @param listener 监听器
     */
    public void addScaleGestureListener(ScaleGestureListener listener) {
        if (!scaleGestureListeners.contains(listener)) {
            scaleGestureListeners.add(listener);
        }
    }

    /**
     * 移除缩放手势监听器
     * @param listener 监听器
     */
    public void removeScaleGestureListener(ScaleGestureListener listener) {
        scaleGestureListeners.remove(listener);
    }

    /**
     * Reports the detector focus in view coordinates, after touches have been cancelled.
     */
    private void notifyScaleBegin(float focusX, float focusY) {
        for (ScaleGestureListener listener : scaleGestureListeners) {
            listener.onScaleBegin(focusX, focusY);
        }
    }

    /**
     * scaleFactor is the clamped ratio from onScale, while the focus is passed through from the
     * detector.
     */
    private void notifyScale(float scaleFactor, float focusX, float focusY) {
        for (ScaleGestureListener listener : scaleGestureListeners) {
            listener.onScale(scaleFactor, focusX, focusY);
        }
    }

    private void notifyScaleEnd() {
        for (ScaleGestureListener listener : scaleGestureListeners) {
            listener.onScaleEnd();
        }
    }

    /**
     * Sends the full current state of scale and translation rather than deltas, so listeners can
     * apply it directly.
     */
    private void notifyTransformUpdate() {
        for (ScaleGestureListener listener : scaleGestureListeners) {
            listener.onTransformUpdate(currentScale, translateX, translateY);
        }
    }
    
    private void notifyTransformReset() {
        for (ScaleGestureListener listener : scaleGestureListeners) {
            // A reset is reported only through onTransformReset, not through onTransformUpdate.
            listener.onTransformReset();
        }
    }
    
    /**
     * 更新变换矩阵
     */
    private void updateTransformMatrix() {
        // Scale first, then translate: screen = content * scale + translate. Example: at scale 2
        // and translateX -400, screen x 100 maps back to content (100 + 400) / 2 = 250.
        transformMatrix.reset();
        transformMatrix.postScale(currentScale, currentScale);
        transformMatrix.postTranslate(translateX, translateY);
        
        // 计算逆矩阵用于将屏幕坐标转换为内容坐标
        transformMatrix.invert(inverseMatrix);
    }
    
    /**
     * 限制平移范围
     */
    private void applyTranslateBounds() {
        // At scale 1 or below, no pan is allowed and the translation is forced to zero.
        if (currentScale <= 1.0f) {
            translateX = 0;
            translateY = 0;
            return;
        }
        
        // Before layout the size is 0, so both limits are 0 and the translation is pinned to the
        // origin.
        int w = getWidth();
        int h = getHeight();
        
        // 计算最大允许平移量
        // 内容放大后的大小
        float scaledWidth = w * currentScale;
        float scaledHeight = h * currentScale;
        
        // 允许平移的范围（基于视图实际大小）
        // The matrix scales about the view origin, so the content covers the view for
        // translations from -(scaledWidth - w) to 0. Example: width 1000 at scale 2 keeps
        // translateX within -1000..0.
        float maxDx = scaledWidth - w;
        float maxDy = scaledHeight - h;
        
        if (translateX > 0) translateX = 0;
        else if (translateX < -maxDx) translateX = -maxDx;
        
        if (translateY > 0) translateY = 0;
        else if (translateY < -maxDy) translateY = -maxDy;
    }
    
    /**
     * 重置变换
     */
    private void resetTransform() {
        // Sets the identity transform and rebuilds the matrices, so coordinate mapping goes back
        // to a plain pass-through.
        currentScale = 1.0f;
        translateX = 0;
        translateY = 0;
        updateTransformMatrix();
        notifyTransformReset();
    }



    /**
     * 将屏幕触摸坐标转换为内容坐标
     */
    @NonNull
    private float[] transformTouchCoordinates(float x, float y) {
        // A custom result is used only if it has at least two finite values. Otherwise, or if the
        // transformer throws, the inverse matrix is used.
        if (coordinateTransformer != null) {
            try {
                float[] result = coordinateTransformer.transform(x, y);
                if (result != null && 
                    result.length >= 2 && 
                    !Float.isNaN(result[0]) && 
                    !Float.isNaN(result[1]) &&
                    !Float.isInfinite(result[0]) &&
                    !Float.isInfinite(result[1])) {
                    return result;
                }
            } catch (Exception e) {
                Log.e(TAG, "transformTouchCoordinates: custom transformer failed", e);
            }
        }

        // 逆变换：(x, y) -> 内容坐标
        float[] pts = new float[] { x, y };
        // mapPoints overwrites the array in place with the content coordinates.
        inverseMatrix.mapPoints(pts);
        return pts;
    }

    /**
     * 判断当前是否处于缩放状态
     * @return true=缩放中
     */
    private boolean isZoomed() {
        // The 1.05 margin keeps tiny leftover pinch scales from enabling the pan path and
        // coordinate mapping.
        return currentScale > 1.05f;
    }

    /**
     * 判断是否需要变换触摸坐标
     * @return true=需要
     */
    private boolean shouldTransformTouchCoordinates() {
        // Also true with scale 1 whenever a custom transformer is set.
        return isZoomed() || coordinateTransformer != null;
    }

    /**
     * 清理资源
     */
    public void cleanup() {
        // Touches are cancelled before the listener lists and references are cleared.
        cancelAllTouches();
        touchModeListeners.clear();
        scaleGestureListeners.clear();
        touchInputListener = null;
        coordinateTransformer = null;
    }
}
