/*
 * A View that draws one key of an on-screen keyboard and turns touches on it into key events for
 * the owning VirtualKeyboard and an optional listener. A touch-down marks the key pressed and runs
 * handleKeyDown; touch-up or cancel runs handleKeyUp. handleKeyDown toggles combo mode, adds the
 * key to a combo, or updates shift, caps, ctrl or alt state on the keyboard and then tells the
 * listener. The keyboard pushes shift, caps and combo flags back through setters, and
 * onElementDraw reads them to pick colours and letter case. Setters that change appearance call
 * invalidate so the key redraws.
 */
package com.telvatra.virtualtouch.input;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Class representing a realistic keyboard key
 */
public class KeyboardKey extends View {

  /**
   * onKeyDown receives the character from getKeyPressChar, which is 0 when the key has no label.
   */
  public interface KeyboardKeyListener {
    void onKeyDown(int keyCode, char keyChar);
    void onKeyUp(int keyCode);
  }

  /**
   * MODIFIER changes the fill when active, the shift border, letter casing and repeat eligibility;
   * SPECIAL is checked only with the two glyph labels in onElementDraw.
   */
  public enum KeyType {
    NORMAL, FUNCTION, MODIFIER, SPECIAL
  }

  private VirtualKeyboard keyboard;
  private KeyboardKeyListener listener;

  private int normalColor = 0xF0888888;

  protected int pressedColor = 0xF00000FF;
  private final Paint paint = new Paint();
  private final RectF rect = new RectF();
  private final RectF backgroundRect = new RectF();

  private static final int KEY_PRESSED_BACKGROUND_COLOR = 0x52A2C38B;
  private static final int KEY_PRESSED_TEXT_COLOR = 0xFFA2C38B;

  /**
   * A non-empty shiftLabel is drawn small in the top-left corner, with label centred beneath it.
   */
  private String label = "";
  private String shiftLabel = "";
  /**
   * Holds Android KeyEvent codes; -1 marks the combo-mode toggle, and any negative code disables
   * repeat.
   */
  private int keyCode = 0;
  private KeyType keyType = KeyType.NORMAL;
  private float widthMultiplier = 1.0f;
  /**
   * A value of 0 or less means the size comes from the key height.
   */
  private float fixedTextSize = -1f;
  /**
   * Zero means no icon; any other id draws the icon instead of text.
   */
  private int iconDrawableResId = 0;

  private boolean isCapsLocked = false;
  private boolean isShifted = false;

  /**
   * Ignores a second DOWN until an UP or CANCEL, so each press sends one key-down and one key-up.
   */
  private boolean isKeyDownSent = false;
  // Set only when the listener heard this press's key-down, so only then does it hear a key-up.
  private boolean isKeyDownReported = false;
  private float touchDownX = 0;
  private float touchDownY = 0;

  private boolean isScrolling = false;

  /**
   * Milliseconds: the first repeat fires 500 ms after start, then every 50 ms.
   */
  private static final long KEY_REPEAT_START_DELAY = 500;
  private static final long KEY_REPEAT_INTERVAL = 50;
  private static final float SCROLL_THRESHOLD = 20f;
  private boolean isRepeating = false;
  private Handler keyRepeatHandler;
  private Runnable keyRepeatRunnable;

  private boolean isInComboMode = false;


  /**
   * ARGB values; setOpacity rewrites only the top alpha byte of the background and border.
   */
  private int keyBackgroundColor = 0xCC2E2E2E;
  private int keyPressedColor = 0xF0444444;
  private int keyBorderColor = 0xF0444444;
  private int keyTextColor = 0xFFFFFFFF;

  private int shiftHighlightColor = 0xF000FF00;

  private int modifierActiveColor = 0xF0666666;

  public KeyboardKey(VirtualKeyboard keyboard, Context context) {
    super(context);
    this.keyboard = keyboard;
  }

  public void setKeyListener(KeyboardKeyListener listener) {
    this.listener = listener;
  }

  public void setLabel(String label) {
    this.label = label;

    invalidate();
  }

  public void setShiftLabel(String shiftLabel) {
    this.shiftLabel = shiftLabel;

    invalidate();
  }

  public void setKeyCode(int keyCode) {
    this.keyCode = keyCode;
  }

  public void setKeyType(KeyType keyType) {
    this.keyType = keyType;

    invalidate();
  }

  public void setWidthMultiplier(float multiplier) {
    this.widthMultiplier = multiplier;
  }

  public float getWidthMultiplier() {
    return widthMultiplier;
  }

  public void setFixedTextSize(float size) {
    this.fixedTextSize = size;

    invalidate();
  }


  public void setIconDrawable(int drawableResId) {
    this.iconDrawableResId = drawableResId;

    invalidate();
  }

  public void setShifted(boolean shifted) {
    this.isShifted = shifted;

    invalidate();
  }

  public void setCapsLocked(boolean capsLocked) {
    this.isCapsLocked = capsLocked;

    invalidate();
  }

  public void setComboMode(boolean comboMode) {
    this.isInComboMode = comboMode;

    invalidate();
  }

  public boolean isInComboMode() {
    return isInComboMode;
  }

  public KeyType getKeyType() {
    return keyType;
  }

  public int getKeyCode() {
    return keyCode;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    onElementDraw(canvas);
  }

  /**
   * Scales with screen height and truncates; for example, 1920 px gives 7.68, which becomes 7.
   */
  protected int getDefaultStrokeWidth() {
    int heightPixels = getResources().getDisplayMetrics().heightPixels;
    return (int) (heightPixels * 0.004f);
  }

  /**
   * Draws the rounded fill, then the border stroke, then an icon or text. The shared paint is
   * reset for style, colour and size at each step.
   */
  protected void onElementDraw(Canvas canvas) {
    int width = getWidth();
    int height = getHeight();

    // For example, an 80 px tall key gets a 12 px corner radius.
    float cornerRadius = height * 0.15f;

    paint.setAntiAlias(true);

    paint.setStyle(Paint.Style.FILL);

    if (isPressed()) {
      paint.setColor(KEY_PRESSED_BACKGROUND_COLOR);
    }
    else {
      if (keyType == KeyType.MODIFIER && isActiveModifier()) {
        paint.setColor(modifierActiveColor);
      }
      else {
        paint.setColor(keyBackgroundColor);
      }
    }

    backgroundRect.set(0, 0, width, height);

    canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, paint);

    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(getDefaultStrokeWidth());

    // Combo mode overrides the border; otherwise a shift modifier is highlighted while shift or
    // caps is on.
    if (isInComboMode) {
      paint.setColor(shiftHighlightColor);
    }
    else {
      if (keyType == KeyType.MODIFIER && (isShifted || isCapsLocked) && isShiftKey()) {
        paint.setColor(shiftHighlightColor);
      }
      else {
        paint.setColor(keyBorderColor);
      }
    }

    canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, paint);

    paint.setStyle(Paint.Style.FILL);

    // This colour is used for text; drawIcon tints with the same choice through its own filter.
    paint.setColor(isPressed() ? KEY_PRESSED_TEXT_COLOR : keyTextColor);

    if (iconDrawableResId != 0) {
      drawIcon(canvas, width, height);
    }

    else {
      // For example, a 100 px tall key with no fixed size gets 35 px text.
      float finalTextSize = fixedTextSize > 0 ? fixedTextSize : height * 0.35f;

      paint.setTextSize(finalTextSize);

      boolean hasShiftLabel = shiftLabel != null && !shiftLabel.isEmpty();

      // These glyph labels are always centred alone, skipping the shift label and letter casing.
      if ("×".equals(label) || "⌫".equals(label) || (keyType == KeyType.SPECIAL && ("×".equals(label) || "⌫".equals(label)))) {
        paint.setTextAlign(Paint.Align.CENTER);

        drawTextCentered(canvas, label, width, height);
      }

      else if (hasShiftLabel) {
        // At 35 px text, the corner label is 22.75 px. Its baseline is padding plus its size, so
        // its top sits about one padding from the edge.
        float subTextSize = finalTextSize * 0.65f;

        float padding = getDefaultStrokeWidth() * 2;

        paint.setTextSize(subTextSize);

        paint.setTextAlign(Paint.Align.LEFT);

        canvas.drawText(shiftLabel, padding, padding + subTextSize, paint);

        if (label != null && !label.isEmpty()) {
          paint.setTextSize(finalTextSize);

          paint.setTextAlign(Paint.Align.CENTER);

          drawTextCentered(canvas, label, width, height);
        }
      }

      else {
        // Only this branch applies shift or caps casing.
        String displayLabel = getDisplayLabel();

        if (displayLabel != null && !displayLabel.isEmpty()) {
          paint.setTextAlign(Paint.Align.CENTER);

          drawTextCentered(canvas, displayLabel, width, height);
        }
      }
    }

  }


  /**
   * Modifiers keep their label. A single letter is upper case when shift or caps is on, and lower
   * case otherwise; both on still gives upper case. Other labels are returned unchanged, for
   * example "a" shifted gives "A" and "Tab" stays "Tab".
   */
  private String getDisplayLabel() {
    if (keyType == KeyType.MODIFIER) {
      return label;
    }

    if (label != null && label.length() == 1 && Character.isLetter(label.charAt(0))) {
      if (isCapsLocked || isShifted) {
        return label.toUpperCase();
      }
      else {
        return label.toLowerCase();
      }
    }

    return label;
  }


  /**
   * Centres the glyph box vertically. With ascent -28 and descent 7, textHeight is 35 and the
   * baseline is h/2 + 17.5 - 7 = h/2 + 10.5.
   */
  private void drawTextCentered(Canvas canvas, String text, int width, int height) {
    Paint.FontMetrics metrics = paint.getFontMetrics();

    float textHeight = metrics.descent - metrics.ascent;

    float baseline = (height / 2.0f) + ((textHeight / 2.0f) - metrics.descent);

    float centerX = width / 2.0f;

    canvas.drawText(text, centerX, baseline, paint);
  }


  /**
   * Draws a square icon at 40% of the key height, centred and tinted with SRC_IN so only its shape
   * takes the colour. Any exception, such as a missing resource, is swallowed so the rest of the
   * key still draws.
   */
  private void drawIcon(Canvas canvas, int width, int height) {
    try {
      Resources resources = getContext().getResources();

      Drawable drawable = resources.getDrawable(iconDrawableResId);

      if (drawable != null) {
        int iconSize = (int) (height * 0.4f);

        int left = (width - iconSize) / 2;

        int top = (height - iconSize) / 2;

        drawable.setBounds(left, top, left + iconSize, top + iconSize);

        drawable.setColorFilter(isPressed() ? KEY_PRESSED_TEXT_COLOR : keyTextColor, PorterDuff.Mode.SRC_IN);

        drawable.draw(canvas);
      }
    }

    catch (Exception e) {
    }
  }


  private boolean isShiftKey() {
    return keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT;
  }


  /**
   * Shift and caps read this key's own flags, while ctrl and alt ask the keyboard. Other codes are
   * never active.
   */
  private boolean isActiveModifier() {
    if (isShiftKey()) {
      return isShifted || isCapsLocked;
    }
    if (keyCode == KeyEvent.KEYCODE_CTRL_LEFT || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT) {
      return keyboard.isCtrlPressed();
    }
    if (keyCode == KeyEvent.KEYCODE_ALT_LEFT || keyCode == KeyEvent.KEYCODE_ALT_RIGHT) {
      return keyboard.isAltPressed();
    }
    if (keyCode == KeyEvent.KEYCODE_CAPS_LOCK) {
      return isCapsLocked;
    }
    return false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return onElementTouchEvent(event);
  }

  /**
   * Returns true for every action so this view keeps receiving the gesture; moves and other
   * actions are ignored.
   */
  public boolean onElementTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();

    switch (action) {
      case MotionEvent.ACTION_DOWN: {
        if (!isKeyDownSent) {
          isKeyDownSent = true;

          setPressed(true);

          handleKeyDown();

          invalidate();
        }
        return true;
      }
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL: {
        if (isKeyDownSent) {
          isKeyDownSent = false;

          setPressed(false);

          handleKeyUp();

          invalidate();
        }
        return true;
      }
      default:
        return true;
    }
  }

  public void setOpacity(int opacity) {
    // Expects opacity 0–100. For example, 50 gives 50*255/100 = 127 and keeps the RGB bits of
    // the background and border colours that onElementDraw reads.
    int alpha = (opacity * 255) / 100;

    keyBackgroundColor = (alpha << 24) | (keyBackgroundColor & 0x00FFFFFF);

    keyBorderColor = (alpha << 24) | (keyBorderColor & 0x00FFFFFF);

    invalidate();
  }


  /**
   * The combo toggle and combo collection return before isKeyDownReported is set, so the later
   * touch-up reports nothing. Caps lock toggles on press only and has no matching release action.
   */
  private void handleKeyDown() {
    if (keyCode == -1) {
      keyboard.toggleComboMode();

      return;
    }

    if (keyboard.isInComboMode()) {
      // A null label is passed to the combo as an empty string.
      String keyLabel = (label != null && !label.isEmpty()) ? label : "";

      keyboard.addComboKey(keyCode, keyLabel);

      return;
    }

    if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
      keyboard.setShiftPressed(true);

      keyboard.updateKeyLabels();
    }
    else if (keyCode == KeyEvent.KEYCODE_CAPS_LOCK) {
      keyboard.toggleCapsLock();
    }
    else if (keyCode == KeyEvent.KEYCODE_CTRL_LEFT || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT) {
      keyboard.setCtrlPressed(true);
    }
    else if (keyCode == KeyEvent.KEYCODE_ALT_LEFT || keyCode == KeyEvent.KEYCODE_ALT_RIGHT) {
      keyboard.setAltPressed(true);
    }

    isKeyDownReported = true;

    if (listener != null) {
      // The character follows the current casing; for example, "a" while shifted sends 'A'.
      char keyChar = getKeyPressChar();

      listener.onKeyDown(keyCode, keyChar);
    }
  }


  private void handleKeyUp() {
    // The combo toggle and keys collected into a combo reported no key-down, so they release
    // nothing.
    if (!isKeyDownReported) {
      return;
    }
    isKeyDownReported = false;

    // Mirrors the modifier changes from handleKeyDown, except caps lock, which stays toggled.
    if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
      keyboard.setShiftPressed(false);

      keyboard.updateKeyLabels();
    }
    else if (keyCode == KeyEvent.KEYCODE_CTRL_LEFT || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT) {
      keyboard.setCtrlPressed(false);
    }
    else if (keyCode == KeyEvent.KEYCODE_ALT_LEFT || keyCode == KeyEvent.KEYCODE_ALT_RIGHT) {
      keyboard.setAltPressed(false);
    }

    if (listener != null) {
      listener.onKeyUp(keyCode);
    }
  }


  /**
   * Returns the first character of the display label, so a multi-character label such as "Esc"
   * yields 'E'. An empty or null label yields 0.
   */
  private char getKeyPressChar() {
    if (label != null && !label.isEmpty()) {
      String displayLabel = getDisplayLabel();

      if (displayLabel != null && !displayLabel.isEmpty()) {
        return displayLabel.charAt(0);
      }
    }
    return (char) 0;
  }


  /**
   * Replaces all four colours, including any alpha set earlier by setOpacity.
   */
  public void setColors(int background, int pressed, int textColor, int border) {
    this.keyBackgroundColor = background;
    this.keyPressedColor = pressed;
    this.keyTextColor = textColor;
    this.keyBorderColor = border;

    invalidate();
  }

  /**
   * Repeat is refused in combo mode, for negative codes and modifiers, and for tab, enter, escape,
   * caps lock and numpad enter.
   */
  private boolean shouldEnableKeyRepeat() {
    if (keyboard.isInComboMode()) {
      return false;
    }

    if (keyCode < 0) {
      return false;
    }

    if (keyType == KeyType.MODIFIER) {
      return false;
    }

    if (keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_CAPS_LOCK || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
      return false;
    }

    return true;
  }

  /**
   * Takes the handler from the keyboard on first use and schedules nothing if it is null. The
   * runnable reposts itself every interval until stopKeyRepeat removes it.
   */
  private void startKeyRepeat() {
    if (keyRepeatHandler == null) {
      keyRepeatHandler = keyboard.getHandler();
    }

    if (keyRepeatHandler == null) {
      return;
    }

    keyRepeatRunnable = new Runnable() {
      @Override
      public void run() {
        if (!isRepeating) {
          isRepeating = true;
          handleKeyDown();
        }
        handleKeyDown();
        if (keyRepeatHandler != null) {
          keyRepeatHandler.postDelayed(this, KEY_REPEAT_INTERVAL);
        }
      }
    };

    keyRepeatHandler.postDelayed(keyRepeatRunnable, KEY_REPEAT_START_DELAY);
  }

  /**
   * Removes any pending repeat and drops the runnable, so a later start builds a new one.
   */
  private void stopKeyRepeat() {
    if (keyRepeatHandler != null && keyRepeatRunnable != null) {
      keyRepeatHandler.removeCallbacks(keyRepeatRunnable);
      keyRepeatRunnable = null;
    }
  }
}
