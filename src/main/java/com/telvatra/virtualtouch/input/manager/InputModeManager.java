/*
 * Keeps one shared registry of input element wrappers and an edit-mode flag. Entering edit mode
 * switches every registered wrapper to CONFIGURATION, and leaving it switches them back to ACTIVE
 * and drops the selection. Listeners added through addEditModeListener hear about mode changes,
 * selection changes, deletions and configuration save/load events, in the order they were added.
 * The selection is one field that only ever points at a registered wrapper, and unregistering or
 * deleting that wrapper clears it.
 */
package com.telvatra.virtualtouch.input.manager;

import com.telvatra.virtualtouch.input.base.InputMode;
import com.telvatra.virtualtouch.input.listener.EditModeListener;
import com.telvatra.virtualtouch.input.wrapper.InputElementWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 输入模式管理器
 * 管理控件的编辑模式和激活模式
 */
public class InputModeManager {

    /**
     * Created lazily by getInstance, whose class lock makes the null check and the creation one
     * step, so two threads cannot build two managers.
     */
    private static InputModeManager instance;

    private boolean isInEditMode = false;
    /**
     * The loops below iterate over a snapshot of these copy-on-write lists, so a callback that
     * adds or removes a wrapper or listener does not disturb the loop in progress; duplicates are
     * kept out by the contains checks on add.
     */
    private final List<InputElementWrapper> elements = new CopyOnWriteArrayList<>();
    private final List<EditModeListener> editModeListeners = new CopyOnWriteArrayList<>();

    // 选中的元素
    private InputElementWrapper selectedElement = null;

    private InputModeManager() {
    }

    public static synchronized InputModeManager getInstance() {
        if (instance == null) {
            instance = new InputModeManager();
        }
        return instance;
    }

    /**
     * 进入编辑模式
     */
    public void enterEditMode() {
        // The guard makes a repeated call do nothing, so listeners hear onEditModeEnter once per
        // real change of mode.
        if (!isInEditMode) {
            isInEditMode = true;

            // 将所有控件切换为配置模式
            for (InputElementWrapper wrapper : elements) {
                wrapper.setInputMode(InputMode.CONFIGURATION);
            }

            // 通知监听器
            notifyEditModeEnter();
        }
    }

    /**
     * 退出编辑模式
     */
    public void exitEditMode() {
        if (isInEditMode) {
            isInEditMode = false;

            for (InputElementWrapper wrapper : elements) {
                wrapper.setInputMode(InputMode.ACTIVE);
            }

            // The selection is dropped before the exit is announced, so listeners get
            // onElementDeselected first, and getSelectedElement already returns null when
            // onEditModeExit arrives.
            if (selectedElement != null) {
                deselectElement(selectedElement);
            }

            notifyEditModeExit();
        }
    }

    /**
     * 切换编辑模式状态
     */
    public void toggleEditMode() {
        if (isInEditMode) {
            exitEditMode();
        } else {
            enterEditMode();
        }
    }

    /**
     * 是否处于编辑模式
     *
     * @return 如果处于编辑模式返回 true
     */
    public boolean isInEditMode() {
        return isInEditMode;
    }

    public void registerElement(InputElementWrapper wrapper) {
        // contains uses equals, so a wrapper already registered is ignored and its current mode is
        // not touched again.
        if (wrapper != null && !elements.contains(wrapper)) {
            elements.add(wrapper);
            // 如果当前处于编辑模式，立即设置控件为配置模式
            if (isInEditMode) {
                wrapper.setInputMode(InputMode.CONFIGURATION);
            }
        }
    }

    public void unregisterElement(InputElementWrapper wrapper) {
        if (wrapper != null) {
            elements.remove(wrapper);
            // The selection is cleared silently here; no listener gets onElementDeselected.
            if (selectedElement == wrapper) {
                selectedElement = null;
            }
        }
    }

    public void deleteElement(InputElementWrapper wrapper) {
        if (wrapper != null) {
            // Removed from the registry first, so listeners handling onElementDeleted no longer
            // find it in getElements; cleanup runs last so they still get the wrapper before it is
            // cleaned up.
            unregisterElement(wrapper);
            notifyElementDeleted(wrapper);
            wrapper.cleanup();
        }
    }

    public List<InputElementWrapper> getElements() {
        // Returns a copy, so callers can change the list without touching the registry.
        return new ArrayList<>(elements);
    }

    public List<InputElementWrapper> getElementsByType(String elementType) {
        List<InputElementWrapper> result = new ArrayList<>();
        for (InputElementWrapper wrapper : elements) {
            // elementType must not be null because it is the receiver of equals; a wrapper whose
            // type is null never matches.
            if (elementType.equals(wrapper.getElementType())) {
                result.add(wrapper);
            }
        }
        return result;
    }

    public void clearAllElements() {
        // Each wrapper goes through deleteElement, so every listener gets onElementDeleted and
        // every wrapper is cleaned up, rather than the list simply being emptied.
        List<InputElementWrapper> toDelete = new ArrayList<>(elements);
        for (InputElementWrapper wrapper : toDelete) {
            deleteElement(wrapper);
        }
    }

    public void selectElement(InputElementWrapper wrapper) {
        // Wrappers that are not registered are ignored. Selecting the current selection again
        // skips the deselect but fires onElementSelected again.
        if (wrapper != null && elements.contains(wrapper)) {
            if (selectedElement != null && selectedElement != wrapper) {
                deselectElement(selectedElement);
            }

            selectedElement = wrapper;
            notifyElementSelected(wrapper);
        }
    }

    public void deselectElement(InputElementWrapper wrapper) {
        // Compares by identity with the current selection; any other wrapper is ignored and no
        // listener is called.
        if (selectedElement == wrapper) {
            selectedElement = null;
            notifyElementDeselected(wrapper);
        }
    }

    public InputElementWrapper getSelectedElement() {
        return selectedElement;
    }

    public void addEditModeListener(EditModeListener listener) {
        if (listener != null && !editModeListeners.contains(listener)) {
            editModeListeners.add(listener);
        }
    }

    public void removeEditModeListener(EditModeListener listener) {
        editModeListeners.remove(listener);
    }

    private void notifyEditModeEnter() {
        for (EditModeListener listener : editModeListeners) {
            listener.onEditModeEnter();
        }
    }

    private void notifyEditModeExit() {
        for (EditModeListener listener : editModeListeners) {
            listener.onEditModeExit();
        }
    }

    /**
     * Public, unlike the other notify methods, so code outside the manager can announce saves and
     * loads to the same listeners.
     */
    public void notifyConfigurationSaved() {
        for (EditModeListener listener : editModeListeners) {
            listener.onConfigurationSaved();
        }
    }

    public void notifyConfigurationLoaded() {
        for (EditModeListener listener : editModeListeners) {
            listener.onConfigurationLoaded();
        }
    }

    private void notifyElementSelected(InputElementWrapper wrapper) {
        for (EditModeListener listener : editModeListeners) {
            listener.onElementSelected(wrapper);
        }
    }

    private void notifyElementDeselected(InputElementWrapper wrapper) {
        for (EditModeListener listener : editModeListeners) {
            listener.onElementDeselected(wrapper);
        }
    }

    private void notifyElementDeleted(InputElementWrapper wrapper) {
        for (EditModeListener listener : editModeListeners) {
            listener.onElementDeleted(wrapper);
        }
    }

    /**
     * The value is pushed to each registered wrapper and stored nowhere, so wrappers registered
     * later keep their own scale; setGlobalAlpha works the same way.
     */
    public void setGlobalScale(float scale) {
        for (InputElementWrapper wrapper : elements) {
            wrapper.setScale(scale);
        }
    }

    public void setGlobalAlpha(float alpha) {
        for (InputElementWrapper wrapper : elements) {
            wrapper.setAlpha(alpha);
        }
    }

    public void setElementScale(InputElementWrapper wrapper, float scale) {
        if (wrapper != null && elements.contains(wrapper)) {
            wrapper.setScale(scale);
        }
    }

    public void setElementAlpha(InputElementWrapper wrapper, float alpha) {
        if (wrapper != null && elements.contains(wrapper)) {
            wrapper.setAlpha(alpha);
        }
    }

    /**
     * exitEditMode runs while wrappers and listeners are still present, so wrappers go back to
     * ACTIVE and listeners hear the exit. The wrappers are then dropped without cleanup, unlike in
     * clearAllElements.
     */
    public void cleanup() {
        exitEditMode();
        elements.clear();
        editModeListeners.clear();
        selectedElement = null;
    }
}
