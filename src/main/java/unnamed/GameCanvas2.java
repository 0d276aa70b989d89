/*
 * Base full-screen canvas for the game screens. Each paint draws the subclass scene, then the
 * overlay card and the form card, then the subclass overlay. When the touch layout is on, it also
 * draws on-screen buttons and a virtual joystick. Pointer events go to the form card while one is
 * attached, and otherwise to the subclass hooks. Key presses set bits in keyState and copy them
 * into keyStatePrev, which paint clears, so a press released before the next frame is still read
 * once. Pointer fields, screen size and the paused flag are static and shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import main.Flags;
import main.GameScreen;
import main.GameResources;

// ----------------------------------------------------------------------------
//  Base - The root screen class with key input
// ----------------------------------------------------------------------------
public abstract class GameCanvas2 extends Canvas implements Layoutable {
    
    // ---- Screen size ----
    public static int screenWidth = 176;
    /**
     * Both sizes are defaults until the first paint overwrites them from getWidth and getHeight.
     */
    public static int screenHeight = 220;
    
    /** Time captured at the start of each paint */
    public static long frameTime = 0L;
    
    public MIDlet midlet;
    /**
     * Set when a press went to the form, so the matching release never reaches onPointerUp even if
     * the form has closed meanwhile.
     */
    private boolean pointerCaptured;
    public Card form;
    public Card overlay;          // Card with a template, painted before the form
    
    // ---- Sprite bank ----
    private StringUtil spriteBank = null;
    
    // ---- Touch input ----
    public static boolean pointerDown;
    public static boolean pointerDragging;
    /**
     * Holds the press position and is reset to -1,-1 on release; drags update only
     * pointerX/pointerY, so paint's hit tests use where the touch began.
     */
    public static int[] pointerPos = new int[2];
    private static boolean paused = false;
    
    /**
     * Used only by hitButton's rectangle tests.
     */
    private static short buttonOffsetX = 80;
    private static int buttonOffsetY = 20;
    // Touch joystick zone
    public static int joystickX = 80;
    /**
     * Starts from the default height (220 - 110 = 110); paint recomputes it as screenHeight -
     * joystickSize - 10, which is 150 on a 176x220 screen.
     */
    public static int joystickY = screenHeight - 110;
    public static int joystickSize = 60;
    public static int joystickInset = 30;
    /**
     * Farthest the drawn knob may sit from the joystick centre.
     */
    private static int joystickRadius = 45;
    private int stickX = 0;
    private int stickY = 0;
    
    
    // Button centers as offsets from the bottom-right corner
    private static int[][] buttonPositions = new int[][] {
            { 56,  56 },
            { 18,  18 },
            { 40,  180 },
        };
    
    // Last pressed or dragged pointer position
    public static int pointerX = 0;
    public static int pointerY = 0;
    
    // ---- Unified keyboard/joystick system ----
    protected int keyState= 0;
    /**
     * frameTime of the last keyPressed; isKeyHeld measures its repeat window from here.
     */
    private long lastKeyTime;
    /**
     * Rearmed by each keyPressed and cleared by the first isKeyHeld that reports a key.
     */
    private boolean keyRepeat = true;
    protected int keyStatePrev = 0;
    /**
     * Tracks whether one of the soft keys -6, -21 or 21 is down.
     */
    public boolean leftHeld;
    
    // ----------------------------------------------------------------
    //  Constructor
    // ----------------------------------------------------------------
    public GameCanvas2(MIDlet midlet) {
        this.midlet = midlet;
        // The canvas covers the whole display, so getWidth/getHeight in paint return the full
        // screen.
        setFullScreenMode(true);
    }
    
    // ----------------------------------------------------------------
    //  Canvas lifecycle
    // ----------------------------------------------------------------
    public final void paint(Graphics g) {
        // Any exception from a card, hook or sprite is printed and ends this frame instead of
        // leaving paint.
        try {
        // Read display dimensions
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Update time for frame-based timers
        frameTime = GameResources.now();
        drawScene(g);

        // The overlay is painted first so the form draws on top of it.
        if (overlay != null) {
            overlay.paintCard(g, spriteBank);
        }
        if (form != null) {
            form.paintCard(g, spriteBank);
            // The panel is drawn over the form only when the topmost card of the form is full
            // screen.
            if (getActiveForm() != null && getActiveForm().isFullScreen()) {
                drawPanel(g, true);
            }
        }
        drawOverlay(g);
        // Clear transient key state
        keyStatePrev = 0;
        // Reactivate the cards after 500 inactive frames
        if (form != null) {
            // While cards are inactive, each frame counts toward 500; at 500 the cards reactivate
            // and the canvas unpauses, and any active frame resets the count.
            if (!Card.isActive()) {
                if (++Card.idleTicks >= 500) {
                    Card.setActive(true);
                    paused = false;
                }
            } else {
                Card.idleTicks = 0;
            }
        }
        
        // Touch controls appear only with the touch layout, no form on the game screen, and game
        // state 4, 7 or 100.
        if (Flags.touchLayout && GameScreen.instance.form == null && (GameScreen.state == 4 || GameScreen.state == 7 || GameScreen.state == 100)) {
            // -1 means no button is under the press; where circles overlap, the later index wins.
            int pressedButton = -1;
            // Sprite index for the target button: 14 by default, 17 when the focused widget is an
            // Image2, 16 for a hostile target, 15 for any other target except the ActionBar
            // instance.
            int targetIcon = 14;
            if (pointerPos[0] != -1 && pointerPos[1] != -1) {
                for (int i = 0; i < buttonPositions.length; i++) {
                    // Centres are offsets from the bottom-right corner; on 176x220, button 0
                    // (56,56) sits at (120,164).
                    int dx = (pointerPos[0] - (screenWidth - buttonPositions[i][0]));
                    int dy = (pointerPos[1] - (screenHeight - buttonPositions[i][1]));
                    // Pressed when the press lies within 20 pixels of the centre.
                    if (GameResources.isqrt(dx * dx + dy * dy) < 20)
                        pressedButton = i;
                }
            }
            
            if (getActiveForm() != null) {
                if (getActiveForm().getFocus() instanceof Image2) {
                    targetIcon = 17;
                }
            } else if (EntityManager.target != null) {
                if (EntityManager.target.hostile) {
                    targetIcon = 16;
                } else if (EntityManager.target != ActionBar.getInstance()) {
                    targetIcon = 15;
                }
            }
            
            // Buttons are drawn only in state 4 with no active card: first the three icons, then a
            // frame over each. The frame is sprite 10 when pressed, 1 for button 0 and 3
            // otherwise. Anchor 3 is HCENTER|VCENTER.
            if (GameScreen.state == 4 && getActiveForm() == null) {
                g.drawImage(StringUtil.ballSprites[18].image, screenWidth - buttonPositions[1][0], screenHeight - buttonPositions[1][1], 3);
                g.drawImage(StringUtil.ballSprites[targetIcon].image, screenWidth - buttonPositions[0][0], screenHeight - buttonPositions[0][1], 3);
                g.drawImage(StringUtil.ballSprites[13].image, screenWidth - buttonPositions[2][0], screenHeight - buttonPositions[2][1], 3);
                for (int i = 0; i < buttonPositions.length; i++) {
                    g.drawImage(StringUtil.ballSprites[pressedButton == i ? 10 : i == 0 ? 1 : 3].image, screenWidth - buttonPositions[i][0], screenHeight - buttonPositions[i][1], 3);
                }
            }
            joystickY = screenHeight - joystickSize - 10;
            g.drawImage(StringUtil.ballSprites[0].image, joystickX, joystickY, 3);
            if (pointerDragging || pointerDown) {
                // The zone is tested on the press position: x left of joystickX + joystickSize
                // (140), and y within joystickSize of the centre. Outside it the knob keeps its
                // last place.
                if (pointerPos[0] < joystickX + joystickSize && pointerPos[1] > joystickY - joystickSize && pointerPos[1] < joystickY + joystickSize) {
                    int dx = pointerX - joystickX;
                    int dy = pointerY - joystickY;
                    // A distance of 0 takes the first branch, so the division below never divides
                    // by zero.
                    int dist = GameResources.isqrt((dx * dx + dy * dy));
                    if (dist < joystickRadius) {
                        stickX = pointerX;
                        stickY = pointerY;
                    } else {
                        // Clamps the knob to the circle: with centre (80,150) and pointer
                        // (180,150), dist is 100 and stickX is 80 + 45*100/100 = 125.
                        stickX = joystickX + joystickRadius * (pointerX - joystickX) / dist;
                        stickY = joystickY + joystickRadius * (pointerY - joystickY) / dist;
                    }
                }
            } else {
                // With no touch the knob returns to the centre.
                stickX = joystickX;
                stickY = joystickY;
            }
            g.drawImage(StringUtil.ballSprites[2].image, stickX, stickY, 3);
        }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    // ----------------------------------------------------------------
    //  Touch input - on-screen buttons
    // ----------------------------------------------------------------
    /** Returns the touch button under the point: 1, 2, 3, or 0 for none */
    public static int hitButton(int x, int y) {
        // Returns 0 when the touch layout is off or a form is shown on the game screen.
        if (!Flags.touchLayout) return 0;
        if (GameScreen.instance.form != null) return 0;
        // Button 1 is a rectangle near the top right: on 176x220, x runs from 97 to 175 and y from
        // 1 to 74, since 220 - 240 + 20 = 0.
        if (x > screenWidth - buttonOffsetX && y > (screenHeight - 240 + buttonOffsetY) &&
        x < screenWidth - buttonOffsetX + 80 && y < (screenHeight - 240 + 75 + buttonOffsetY)) return 1;
        // Button 2 spans 60x60: on 176x220, x runs from 90 to 150 and y from 154 to 214.
        if (x >= screenWidth - buttonPositions[0][0] - 30 && x <= screenWidth - buttonPositions[0][0] + 30 &&
                y >= screenHeight - buttonPositions[0][1] - 30 + buttonOffsetY && y <= screenHeight - buttonPositions[0][0] + 30 + buttonOffsetY)
            return 2;
        // Button 3 is the bottom-right 30x30 corner, inclusive. Tests run in order, so where it
        // overlaps button 2 (x 146..150, y 190..214) the answer is 2.
        if (x >= screenWidth - 30 && x <= screenWidth && y >= screenHeight - 30 && y <= screenHeight) return 3;
        return 0;
    }
    /**
     * Pause/resume all screens.
     */
    public static void setPaused(boolean p) { paused = p; }
    
    public static boolean isPaused() { return paused; }
    
    public final void detachAll() {
        // Calls attach(null) from the active card up through its owners; the loop stops at the
        // canvas, whose owner is null, and its attach(null) clears form but leaves overlay.
        for (Layoutable p = getActiveForm(); p != null; p = p.getOwner()) p.attach(null);
    }
    
    /** True when canvas can accept new actions */
    public final boolean isIdle() { return !paused && (form == null || Card.isActive()); }
    
    // ----------------------------------------------------------------
    //  Draw and input hooks
    // ----------------------------------------------------------------
    public abstract void drawScene(Graphics g);
    public abstract void drawPanel(Graphics g, boolean showIcons);
    /**
     * Runs after the cards and before the touch controls; does nothing by default.
     */
    public void drawOverlay(Graphics g) {}
    
    public final void pointerPressed(int x, int y) {
        pointerDown = true;
        pointerDragging = false;
        pointerX = x;
        pointerY = y;
        pointerPos[0] = x;
        pointerPos[1] = y;
        // While a login is busy, the press is recorded for paint but not delivered.
        if (GameScreen.loginBusy) return;
        if (form != null) {
            pointerCaptured = true;
            form.onPress(x, y);
        } else {
            onPointerDown(x, y);
        }
    }
    
    public void onPointerDown(int x, int y) {}
    public final void pointerReleased(int x, int y) {
        pointerDown = false;
        pointerDragging = false;
        // A release goes to the form if one exists now; otherwise onPointerUp runs only if the
        // press was not captured by a form.
        if (form != null) form.onRelease(x, y);
        else if (!pointerCaptured) onPointerUp(x, y);
        pointerCaptured = false;
        // -1,-1 tells paint that no touch is active.
        pointerPos[0] = -1;
        pointerPos[1] = -1;
    }
    
    public void onPointerUp(int x, int y) {}
    public final void pointerDragged(int x, int y) {
        // A drag clears pointerDown, so paint tests dragging or down; pointerPos keeps the press
        // point.
        pointerDown = false;
        pointerDragging = true;
        pointerX = x;
        pointerY = y;
        if (form != null) form.onDrag(x, y);
        else onPointerDrag(x, y);
    }
    
    public void onPointerDrag(int x, int y) {}
    
    
    // ----------------------------------------------------------------
    //  Keyboard input
    //  Bit: 0-9=digits 10=up 11=down 12=left 13=right 14=fire
    //       15=* 16=# 17=keys -6/-21/21 18=keys -7/-22/22 19=key -8
    // ----------------------------------------------------------------
    public void keyPressed(int code) {
        lastKeyTime = frameTime;
        keyRepeat = true;
        
        // Example: KEY_NUM5 sets 32 (bit 5); -7, 22 or -22 set 262144 (bit 18).
        switch (code) {
        case Canvas.KEY_NUM0: keyState |= 1; break;
        case Canvas.KEY_NUM1: keyState |= 2; break;
        case Canvas.KEY_NUM2: keyState |= 4; break;
        case Canvas.KEY_NUM3: keyState |= 8; break;
        case Canvas.KEY_NUM4: keyState |= 16; break;
        case Canvas.KEY_NUM5: keyState |= 32; break;
        case Canvas.KEY_NUM6: keyState |= 64; break;
        case Canvas.KEY_NUM7: keyState |= 128; break;
        case Canvas.KEY_NUM8: keyState |= 256; break;
        case Canvas.KEY_NUM9: keyState |= 512; break;
        case Canvas.KEY_STAR: keyState |= 32768; break;
        case Canvas.KEY_POUND: keyState |= 65536; break;
        case -7:
        case 22:
        case -22: keyState |= 262144; break;
        case 21:
        case -21:
        case -6: 
            keyState |= 131072;
            leftHeld = true;
            break;
        case -8:
            keyState |= 524288;
            break;
            
        }
        // Game actions are mapped only when no digit bit is set in keyState or keyStatePrev, so a
        // digit that getGameAction also reports as a direction or FIRE sets only its digit bit.
        if (!hasDigitKey()) {
            switch (getGameAction(code)) {
            case UP: keyState |= 1024; break;
            case LEFT: keyState |= 4096; break;
            case RIGHT: keyState |= 8192; break;
            case DOWN: keyState |= 2048; break;
            case FIRE: keyState |= 16384; break;
            }
        }
        
        // The latch survives until the end of the next paint, so a press released before that
        // frame still reads as held once.
        keyStatePrev = keyState;
    }
    
    public void keyReleased(int code) {
        switch (code) {
        case Canvas.KEY_NUM0: keyState &= ~1; break;
        case Canvas.KEY_NUM1: keyState &= ~2; break;
        case Canvas.KEY_NUM2: keyState &= ~4; break;
        case Canvas.KEY_NUM3: keyState &= ~8; break;
        case Canvas.KEY_NUM4: keyState &= ~16; break;
        case Canvas.KEY_NUM5: keyState &= ~32; break;
        case Canvas.KEY_NUM6: keyState &= ~64; break;
        case Canvas.KEY_NUM7: keyState &= ~128; break;
        case Canvas.KEY_NUM8: keyState &= ~256; break;
        case Canvas.KEY_NUM9: keyState &= ~512; break;
        case Canvas.KEY_STAR: keyState &= ~32768; break;
        case Canvas.KEY_POUND: keyState &= ~65536; break;
        case -7:
        case 22:
        case -22: keyState &= ~262144; break;
        case 21:
        case -21:
        case -6: 
            keyState &= ~131072;
            leftHeld = false;
            break;
        case -8: keyState &= ~524288; break;
        
        }
        // Game-action bits are cleared only when keyState or keyStatePrev has a bit above the ten
        // digit bits.
        if ((keyState & ~0x03FF) > 0 || (keyStatePrev & ~0x03FF) > 0) {
            switch (getGameAction(code)) {
            case UP: keyState &= ~1024; break;
            case LEFT: keyState &= ~4096; break;
            case RIGHT: keyState &= ~8192; break;
            case DOWN: keyState &= ~2048; break;
            case FIRE: keyState &= ~16384; break;
            }
        }
        
    }
    
    /** Clears all key state (used on screen exit) */
    public final void clearKeys() {
        // Clearing both words also ends any latched press.
        keyStatePrev = 0;
        keyState = 0;
    }
    
    // ----------------------------------------------------------------
    //  Query - previous-frame latch for reliable edge detection
    // ----------------------------------------------------------------
    /**
     * Returns true if the key bit is set in the latched or current key state.
     * Within a second of the last press, a repeat is ignored while a form is shown.
     * @param k key bit index
     */
    public final boolean isKeyHeld(byte k) {
        // Returns false to drop a repeat: less than 1000 frameTime units since the last press, a
        // form shown, nothing latched, and this press already reported once.
        if (frameTime - lastKeyTime < 1000 && !keyRepeat && form != null && keyStatePrev == 0) return false;
        // The latched word is checked first; either hit consumes the press for repeat suppression.
        if (((keyStatePrev >>> k) & 1) == 1) {
            keyRepeat = false;
            return true;
        }
        if (((keyState >>> k) & 1) == 1) {
            keyRepeat = false;
            return true;
        }
        
        return false;
    }
    
    /** Returns true if any key is currently held (current or prev frame) */
    public final boolean hasKeyInput() {
        // Counts latched bits too, so a press released before the next paint still counts.
        if (keyState == 0 && keyStatePrev == 0) {
            return false;
        }
        
        return true;
    }
    
    /** Returns the index of the first bit set in keyState or keyStatePrev, or -1 if none */
    public final int firstKeyIndex() {
        // Scans bits 0 to 31 from low to high; with digit 3 and UP both held it returns 3.
        int i = 0;
        int val = -1;
        while (i < 32) {
            if (((keyState >> i) & 1) != 0 || ((keyStatePrev >> i) & 1) != 0) {
                val = i;
                break;
            }
            i++;
        }
        return val;
    }
    
    /** Returns true if any digit key is currently held */
    public final boolean hasDigitKey() {
        // 0x03FF covers bits 0-9, the digit keys.
        if ((keyState & 0x03FF) == 0 && (keyStatePrev & 0x03FF) == 0) {
            return false;
        }
        
        return true;
    }
    
    // ----------------------------------------------------------------
    //  SpriteBank accessor
    // ----------------------------------------------------------------
    public final void setSpriteBank(StringUtil bank) {
        // The bank is passed to each card's paintCard.
        this.spriteBank = bank;
    }
    
    // ================================================================
    //  Single-Form GameScreen API
    //  One active Card plus an optional templated overlay.
    // ================================================================
    
    /** Returns the active widget tree. */
    public final Card getScreen() {
        // Returns only the form, never the overlay.
        return form;
    }
    
    /**
     * Replaces the widget tree (or sets the overlay if it has a template).
     *
     * @param root root widget, or null to clear
     */
    public final void attach(Card root) {
        // A card with a template replaces the overlay; any other card, or null, replaces the form
        // and leaves the overlay in place.
        if (root != null && root.template != null) {
            overlay = root;
        } else {
            form = root;
        }
        if (root != null) {
            // Each attached card is marked opening and owned by this canvas, which ends the owner
            // walk in detachAll.
            root.opening = true;
            root.setOwner(this);
        }
    }
    /**
     * Returns the active overlay form for rendering, or null.
     */
    public final Card getActiveForm() {
        // The last card of the form is the one paint checks for full screen and whose focus picks
        // the target icon.
        return form != null ? form.last() : null;
    }
    
    /** No parent: the canvas is the root of all layoutables */
    public final Layoutable getOwner() { return null; }
    
    /**
     * Resumes (true) or suspends (false) all screens.
     */
    public final void setAllActive(boolean active) {
        // The Card flag changes only while a form exists, but paused is always set; paint's idle
        // counter reactivates inactive cards after 500 frames.
        if (form != null) Card.setActive(active);
        paused = !active;
    }
    
    /**
     * Returns true when tree is visible and 
     * screen interactive.
     */
    public final boolean canAccept() {
        // Same test as isIdle.
        return !paused && (form == null || Card.isActive());
    }
    
    /**
     * Walks the widget tree to locate any
     * named card.
     */
    public final Card findScreen(String name) {
        // The search starts at the form; the overlay is not searched.
        return form != null ? form.find(name) : null;
    }
    
    /**
     * Returns the form if it has the given name, otherwise searches for it.
     */
    public final Card findOrCurrent(String name) {
        // name must be non-null while a form exists, because name.equals is called on it.
        if (form != null) return name.equals(form.getName()) ?
            form : form.findSibling(name);
        return null;
    }

}
