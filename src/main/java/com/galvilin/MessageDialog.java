/*
 * Runs a singleton modal message box that both drives its own blocking input loop and paints
 * itself. The show overloads fill the static text, choice and icon fields and size the box for the
 * chosen mode. For most modes, show then loops over key and touch reads and repaints until a
 * result code is set. paint, paintLines and paintText read the same static fields, so what they
 * draw depends on show having prepared them. setLines copies the wrapped text into wrappedLines,
 * carries colour markers across line breaks and, in mode 1, pages through long text, waiting for a
 * key between pages. show clears the shared static state before returning a code whose low byte is
 * the answer.
 */
package com.galvilin;

import game.ui.graphics.CanvasPainter;

public class MessageDialog
{
    /**
     * Single shared dialog, created on the first getInstance call; the host passed on later calls
     * is ignored.
     */
    private static MessageDialog instance;
    public short pendingCursor = 0;
    /**
     * Holds a height in pixels, not a width: the background height for modes 0, 1, 2 and 10, and
     * the page height that setLines divides by lineHeight in mode 1.
     */
    public static short minWidth;
    private short width;
    private short height;
    private short top;
    /**
     * Copy of the caller's style. Each of the low three bits enables the return code equal to
     * itself: 0x1 gives 1, 0x2 gives 2 and 0x4 gives 4. When all three are clear, any confirm or
     * back input answers 4.
     */
    private byte flags;
    private byte selectedIndex;
    private short cursor;
    /**
     * Percentage from 0 to 100 that scales the mode 1 and 2 background in paint; text is drawn
     * only once it reaches 100.
     */
    public byte fadeAlpha;
    /**
     * When false, mode 1 keeps whatever contentOffset was set before show instead of deriving it
     * from the icons and alignMode.
     */
    public boolean autoSize;
    protected GameState host;
    /**
     * Wrapped or split text built by show; it is null again once show returns.
     */
    public static String[] lines;
    /**
     * Display mode stored by show; paint and paintText switch on it during the repaints.
     */
    public static byte mode;
    /**
     * Signed tint strength from updateProgress for mode 6, ranging from -255 to 255; paint treats
     * negative and positive values differently.
     */
    public static int progress;
    public static String[] options;
    /**
     * Sprite drawn beside the text. Mode 2 replaces the caller's value with element 1 of
     * uiSprites.
     */
    public static short[] icons;
    /**
     * Caption drawn by paintText in modes 1 and 2. It must stay non-null, because show and
     * paintText call equals on it; show resets it to the empty string when it ends.
     */
    public static String hint;
    /**
     * First row of wrappedLines that paintText draws; setLines advances it while paging in mode 1.
     */
    public static int scrollOffset;
    /**
     * In mode 1, the value 1 draws the icon at the left edge, shifts the text right by panelWidth
     * and moves the skip button to the bottom-right corner. Any other value draws the icon at the
     * right edge.
     */
    public byte alignMode;
    /**
     * Copy of lines made by setLines. Colour markers are carried across rows in it, and paintText
     * draws from it and may prefix rows with a marker.
     */
    public static String[] wrappedLines;
    /**
     * Pixel scroll of the credits in modes 4 and 5; both show's wait loop and paint increase it.
     */
    public static short scrollTicks;
    /**
     * Key left over from the mode 1 paging in setLines. A value of -7 makes show's main loop
     * answer as if skip had been pressed, after which the field is cleared.
     */
    public int lastKey;
    public short panelWidth;
    public short wideWidth;
    public short textInset;
    public short lineHeight_;
    public byte iconGap;
    public byte buttonWidth;
    public byte labelOffset;
    /**
     * Horizontal space reserved for the icon and insets; it is subtracted from the width used when
     * wrapping text.
     */
    public int contentOffset;
    protected GameView screen;
    /**
     * Vertical step between choice rows; paint, the touch hit test and the height calculation all
     * use it.
     */
    public int lineSpacing;
    
    /**
     * Sets the fixed layout sizes and caches the host's view. lineSpacing is computed from the
     * font's line height once, here.
     */
    private MessageDialog(final GameState host) {
        this.panelWidth = 310;
        this.wideWidth = 370;
        this.textInset = 82;
        this.lineHeight_ = 31;
        this.iconGap = 8;
        this.buttonWidth = 88;
        this.labelOffset = 29;
        this.autoSize = true;
        this.contentOffset = 0;
        this.host = host;
        this.screen = host.host;
        this.lineSpacing = this.screen.lineHeight + 20;
    }
    
    /**
     * Returns the one dialog; only the first caller's GameState is used.
     */
    public static MessageDialog getInstance(final GameState gameState) {
        if (MessageDialog.instance == null) {
            MessageDialog.instance = new MessageDialog(gameState);
        }
        return MessageDialog.instance;
    }
    
    // Returns the pressed button code in the low byte and, when choices are shown, the chosen index above it.
    int show(final String text, final int style, final int maxTicks, final String[] choices, final short[] icons, final int mode) {
        // Stored first, because paint reads the mode during every repaint made below.
        MessageDialog.mode = (byte)mode;
        // Default width; most cases below override it.
        this.width = (short)(GameView.viewWidth - 16);
        MessageDialog.icons = icons;
        this.flags = (byte)style;
        switch (mode) {
            case 0: {
                // The text wraps to width minus twice textInset. For example, with viewWidth 800
                // the width is 764 and the wrap width is 764 - 164 = 600.
                this.contentOffset = this.textInset * 2;
                this.width = (short)(GameView.viewWidth - 36);
                MessageDialog.lines = this.screen.wrapLines(text, this.width - this.contentOffset, true, 0, true);
                // The box is always three lines tall, whatever the text length. Any overflow is
                // left to paintLines, which clips it and shows scroll arrows.
                MessageDialog.minWidth = (this.height = (short)(this.screen.lineHeight * 3));
                break;
            }
            case 1: {
                // Reserves room for the portrait only when there is one; its side depends on
                // alignMode.
                if (this.autoSize) {
                    if (MessageDialog.icons == null) {
                        this.contentOffset = this.textInset * 2 + 0;
                    }
                    else if (this.alignMode == 1) {
                        this.contentOffset = this.panelWidth + this.textInset;
                    }
                    else {
                        this.contentOffset = this.wideWidth + this.textInset;
                    }
                }
                // Five lines form one page for the mode 1 paging in setLines.
                MessageDialog.minWidth = (short)(this.screen.lineHeight * 5);
                this.width = (short)(GameView.viewWidth - 36);
                MessageDialog.lines = this.screen.wrapLines(text, this.width - this.contentOffset, true, 0, true);
                // Grows with the text but never drops below the five-line page.
                this.height = (short)Math.max(MessageDialog.lines.length * this.screen.lineHeight, MessageDialog.minWidth);
                break;
            }
            case 2: {
                this.contentOffset = this.textInset * 2;
                this.width = (short)(GameView.viewWidth - 36);
                MessageDialog.lines = this.screen.wrapLines(text, this.width - this.contentOffset, true, 0, true);
                if (MessageDialog.hint.equals("")) {
                    this.height = (short)(MessageDialog.lines.length * this.screen.lineHeight + this.screen.lineHeight);
                }
                else {
                    this.height = (short)(MessageDialog.lines.length * this.screen.lineHeight + this.screen.lineHeight);
                }
                // At least four lines tall. minWidth mirrors the height so that the background
                // sprite covers the whole box.
                this.height = (short)Math.max(this.height, this.screen.lineHeight * 4);
                MessageDialog.minWidth = this.height;
                // Mode 2 ignores the caller's icons and always draws element 1 of uiSprites.
                MessageDialog.icons = (short[])this.screen.uiSprites.elementAt(1);
                break;
            }
            case 3: {
                this.width = (short)(GameView.viewWidth - 16);
                // Full width with no inset; paint draws only the first line in this mode.
                MessageDialog.lines = this.screen.wrapLines(text, this.width, true, 0, true);
                this.height = (short)(MessageDialog.lines.length * this.screen.lineHeight);
                break;
            }
            case 4:
            case 5: {
                this.width = (short)(GameView.viewWidth - 24);
                // Credits modes; the height counts every line and is clamped to the view further
                // down.
                MessageDialog.lines = this.screen.wrapLines(text, this.width, true, 0, true);
                this.height = (short)(MessageDialog.lines.length * this.screen.lineHeight);
                break;
            }
            case 6: {
                // Modes 6 and 8 split on '$' instead of wrapping and leave width and height as the
                // previous call left them.
                MessageDialog.lines = GameView.splitLines(text, '$');
                break;
            }
            case 8: {
                MessageDialog.lines = GameView.splitLines(text, '$');
                break;
            }
            case 10: {
                this.contentOffset = this.textInset * 2;
                this.width = (short)(GameView.viewWidth / 2);
                // The text wraps to a fixed 450 pixels, while the box is half the view wide.
                MessageDialog.lines = this.screen.wrapLines(text, 450, true, 0, true);
                MessageDialog.minWidth = (this.height = (short)(this.screen.lineHeight * 3));
                break;
            }
        }
        // Tells the host that a dialog is open and must be redrawn.
        this.host.dialogOpen = true;
        this.host.dialogRedraw = true;
        // Any button bit adds half a line for the button row.
        if ((this.flags & 0x7) != 0x0) {
            this.height += (short)(this.screen.lineHeight / 2);
        }
        if (choices != null) {
            MessageDialog.options = choices;
            // Each choice adds lineSpacing, less the one line already counted. With lineHeight 24
            // the spacing is 44, so three choices add 3 * 44 - 24 = 108.
            this.height += (short)(choices.length * this.lineSpacing - this.screen.lineHeight);
            MessageDialog.minWidth += (short)(choices.length * this.lineSpacing - this.screen.lineHeight);
        }
        // On overflow, menuCount becomes the number of hidden lines, which drive the cursor and
        // the arrows. With viewHeight 480 and height 500, the box is cut to 456 and (500 - 456) /
        // 24 = 1 line is hidden; two more are added when buttons are present.
        if (this.height > GameView.viewHeight - 24) {
            this.screen.menuCount = (this.height - GameView.viewHeight + 24) / this.screen.lineHeight;
            this.height = (short)(GameView.viewHeight - 24);
            if ((this.flags & 0x7) != 0x0) {
                this.screen.menuCount += 2;
            }
        }
        else {
            this.screen.menuCount = 0;
        }
        int result = 0;
        // Both the dialog's choice cursor and the view's scroll row restart at 0.
        this.screen.selectedIndex = (this.selectedIndex = 0);
        // By default the box sits 4 pixels above the bottom; with choices it is centred
        // vertically.
        this.top = (short)(GameView.viewHeight - this.height - 4);
        if (choices != null) {
            this.top = (short)(GameView.viewHeight / 2 - this.height / 2);
        }
        switch (mode) {
            case 1: {
                this.top = (short)(GameView.viewHeight - MessageDialog.minWidth - 5);
                // This loop leaves fadeAlpha at 100, stepping 20, 40, 60, 80, 100, so paint draws
                // the box fully open.
                for (this.fadeAlpha = 20; this.fadeAlpha < 100; this.fadeAlpha += 20) {}
                // Blocks in mode 1 while pages are shown, and returns after the last page or on
                // skip.
                this.setLines(MessageDialog.lines, MessageDialog.minWidth, false, this.width, this.top, mode);
                break;
            }
            case 2: {
                this.top = (short)(GameView.viewHeight / 2 - this.height / 2);
                for (this.fadeAlpha = 20; this.fadeAlpha < 100; this.fadeAlpha += 20) {}
                // In mode 2, setLines only copies the text and does not page.
                this.setLines(MessageDialog.lines, this.height, false, this.width, this.top, mode);
                break;
            }
            case 3: {
                this.top = (short)(GameView.viewHeight - GameView.viewHeight / 4);
                // Resetting the current screen's mode lets paint draw the mode 3 label.
                this.screen.currentScreen.mode = 0;
                break;
            }
            case 4: {
                // Scrolling credits; the skip button ends them early.
                while (MessageDialog.scrollTicks < MessageDialog.lines.length * this.screen.lineHeight + GameView.viewHeight) {
                    final int touch = this.screen.readTouchCode();
                    this.screen.takeKeyCode();
                    // Slot 0 is re-registered on each pass as a 100 by 100 skip button in the
                    // bottom-right corner that reports -7.
                    this.screen.setButton(0, GameView.viewWidth - 100, GameView.viewHeight - 100, 100, 100, -7);
                    final int hit = this.screen.hitTest(touch >> 16, touch & 0xFFFF);
                    if (hit != 0 || touch != 0) {
                        if (hit == -7) {
                            this.host.flagX = true;
                            result = 1;
                            break;
                        }
                        // Here the scroll advances only on input; paint adds one step per frame.
                        // Scrolling ends once the text height plus one view height has passed.
                        ++MessageDialog.scrollTicks;
                    }
                    this.screen.repaint();
                }
                // Reset so the next credits start from the bottom again.
                MessageDialog.scrollTicks = 0;
                break;
            }
            case 5: {
                // Mode 5 stops after half a view height, and always answers 1, whether it was
                // skipped or ran out.
                while (MessageDialog.scrollTicks < MessageDialog.lines.length * this.screen.lineHeight + GameView.viewHeight / 2) {
                    final int touch = this.screen.readTouchCode();
                    this.screen.takeKeyCode();
                    this.screen.setButton(0, GameView.viewWidth - 100, GameView.viewHeight - 100, 100, 100, -7);
                    final int hit = this.screen.hitTest(touch >> 16, touch & 0xFFFF);
                    if (hit != 0 || touch != 0) {
                        if (hit == -7) {
                            this.host.flagX = true;
                            break;
                        }
                        ++MessageDialog.scrollTicks;
                    }
                    this.screen.repaint();
                }
                MessageDialog.scrollTicks = 0;
                result = 1;
                break;
            }
            case 6: {
                MessageDialog.progress = 0;
                this.host.lastTickTime = System.currentTimeMillis();
                // The mode 6 and 8 screens last (delayA + 1) * 3000 ms, e.g. 9 s at delayA
                // 2. Only the bottom-right button can end mode 6 early, and mode 8 cannot be
                // ended.
                while (System.currentTimeMillis() - this.host.lastTickTime < (this.host.delayA + 1) * 3000) {
                    final int touch = this.screen.readTouchCode();
                    this.screen.takeKeyCode();
                    this.screen.setButton(0, GameView.viewWidth - 100, GameView.viewHeight - 100, 100, 100, -7);
                    final int hit = this.screen.hitTest(touch >> 16, touch & 0xFFFF);
                    if ((hit != 0 || touch != 0) && hit == -7) {
                        this.host.flagX = true;
                        break;
                    }
                    // Updates the tint before each frame; the text stays centred.
                    this.updateProgress();
                    this.screen.repaint();
                }
                result = 1;
                MessageDialog.progress = 0;
                break;
            }
            case 8: {
                this.host.lastTickTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - this.host.lastTickTime < (this.host.delayA + 1) * 3000) {
                    // Mode 8 only repaints until the time runs out.
                    this.screen.repaint();
                }
                result = 1;
                break;
            }
        }
        // Pending input is reset unless a -7 is waiting in the key queue or was left by the paging
        // in setLines, so that such a skip is still seen below.
        if (this.screen.takeKeyCode() != -7 && this.lastKey != -7) {
            this.screen.resetInput();
        }
        GameView.touchConsumed = true;
        int ticks = 0;
        // Modes 5, 6 and 8 already hold a result, and mode 4 never enters, so this loop serves the
        // question and message modes.
        while (result == 0 && mode != 4) {
            int key = this.screen.takeKeyCode();
            final int touch = this.screen.readTouchCode();
            this.screen.clearTouch();
            if (touch != 0) {
                // Touches come packed with x in the high 16 bits and y in the low 16.
                final int touchX = touch >> 16;
                final int touchY = touch & 0xFFFF;
                final int left = (GameView.viewWidth - this.width) / 2;
                final int boxTop = this.top;
                final int boxBottom = this.height + boxTop;
                if (choices != null) {
                    final int centerX = left + this.width / 2;
                    // Choice rows start lineHeight * 3 - 20 below the top, the same y that paint
                    // uses for modes 0 and 10. The hit grid is one column of lineSpacing-tall rows
                    // that starts 5 pixels higher.
                    final int choiceTop = boxTop + (this.screen.lineHeight * 3 - 20);
                    final int hitCell = this.screen.findHitCell(touchX, touchY, MessageDialog.options.length, 1, 0, choiceTop - 5, GameView.viewWidth, this.lineSpacing, 0, 0);
                    if (hitCell != -1) {
                        this.selectedIndex = (byte)hitCell;
                        // A tapped choice is treated as the confirm key -6.
                        key = -6;
                    }
                }
                else {
                    final int lineBottom = boxBottom - 8;
                    this.screen.onBottomKey(touchX, touchY);
                    if ((this.flags & 0x7) == 0x0) {
                        if (mode != 1) {
                            // With no button bits, a tap anywhere from 100 pixels above the box to
                            // 300 below it closes the box with 4. Mode 1 instead maps taps to the
                            // full-screen confirm button or the skip button.
                            if (GameView.inRect(new int[] { 0, boxTop - 100, GameView.viewWidth, lineBottom + 300 }, touchX, touchY)) {
                                result = 4;
                            }
                        }
                        else {
                            this.screen.setButton(1, 0, 0, GameView.viewWidth, GameView.viewHeight, -6);
                            if (this.alignMode == 1) {
                                this.screen.setButton(0, GameView.viewWidth - 100, GameView.viewHeight - 80, 100, 80, -7);
                            }
                            else {
                                // The skip button sits beside the portrait gap, at textInset plus
                                // the width left of contentOffset.
                                this.screen.setButton(0, this.textInset + (GameView.viewWidth - this.contentOffset), GameView.viewHeight - 80, this.buttonWidth, 80, -7);
                            }
                            key = this.screen.hitTest(touchX, touchY);
                        }
                    }
                    final int buttonTop = lineBottom - this.screen.lineHeight - 6;
                    // The close bit adds a thin tap region at the right edge of the last text
                    // line.
                    if ((this.flags & 0x4) == 0x4 && GameView.inRect(new int[] { GameView.viewWidth - 12, buttonTop, GameView.viewWidth, lineBottom - 2 }, touchX, touchY)) {
                        result = 4;
                    }
                    // The no bit answers 2 for taps near the bottom-right corner.
                    if ((this.flags & 0x2) == 0x2 && GameView.inRect(new int[] { GameView.viewWidth - 200, GameView.viewHeight - 200, GameView.viewWidth + 0, GameView.viewHeight }, touchX, touchY)) {
                        result = 2;
                    }
                    if ((this.flags & 0x1) == 0x1 && !GameView.touchConsumed && GameView.inRect(new int[] { 0, GameView.viewHeight - 200, 200, GameView.viewHeight }, touchX, touchY)) {
                        result = 1;
                    }
                }
            }
            if (key != 0) {
                if (choices != null) {
                    // Moves the highlighted choice with the key. When rows are hidden, the view's
                    // scroll row follows once the choices left below the cursor exceed the visible
                    // ones.
                    this.selectedIndex = (byte)GameView.moveCursor((int)this.selectedIndex, choices.length, key, 6);
                    this.screen.resetInput();
                    if (this.screen.menuCount > 0 && choices.length - this.selectedIndex > this.screen.menuCount - this.screen.selectedIndex) {
                        ++this.screen.selectedIndex;
                    }
                }
                else if (this.screen.menuCount > 0) {
                    // Without choices, the key scrolls the overflowing text through menuCount
                    // rows.
                    this.screen.selectedIndex = GameView.moveCursor(this.screen.selectedIndex, (int)this.screen.menuCount, key, 2);
                }
                // Later checks override earlier ones. With flags 0x5, a -6 first sets 1 and then
                // 4, so the close bit wins.
                switch (key) {
                    case -8: {
                        if ((this.flags & 0x7) == 0x0) {
                            result = 4;
                        }
                        if ((this.flags & 0x2) == 0x2) {
                            result = 2;
                            break;
                        }
                        if ((this.flags & 0x4) == 0x4) {
                            result = 4;
                            break;
                        }
                        break;
                    }
                    case -7: {
                        // When flagY is set, skip bypasses the button bits entirely: it sets flagX
                        // and answers 1.
                        if (this.host.flagY) {
                            this.host.flagX = true;
                            result = 1;
                            break;
                        }
                        if ((this.flags & 0x7) == 0x0) {
                            result = 4;
                        }
                        if ((this.flags & 0x2) == 0x2) {
                            result = 2;
                            break;
                        }
                        if ((this.flags & 0x4) == 0x4) {
                            result = 4;
                            break;
                        }
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        if ((this.flags & 0x7) == 0x0) {
                            result = 4;
                        }
                        if ((this.flags & 0x1) == 0x1) {
                            result = 1;
                        }
                        if ((this.flags & 0x4) == 0x4) {
                            result = 4;
                            break;
                        }
                        break;
                    }
                }
            }
            // A -7 left by setLines is handled like a -7 key and then cleared, so that it acts
            // only once.
            if (this.lastKey == -7) {
                if (this.host.flagY) {
                    this.host.flagX = true;
                    result = 1;
                }
                else {
                    if ((this.flags & 0x7) == 0x0) {
                        result = 4;
                    }
                    if ((this.flags & 0x2) == 0x2) {
                        result = 2;
                    }
                    else if ((this.flags & 0x4) == 0x4) {
                        result = 4;
                    }
                }
                this.lastKey = 0;
            }
            this.host.redrawFlags |= 0x1;
            // statSlots[0] counts frames; paint uses it for the bobbing arrow and the portrait
            // animation.
            ++this.host.statSlots[0];
            this.screen.repaint();
            ++ticks;
            ++this.screen.introTicks;
            // The timeout applies only with the close bit or with no style at all, and answers 1.
            // With maxTicks 30, it ends on the 31st pass.
            if (maxTicks > 0 && ticks > maxTicks && ((this.flags & 0x4) == 0x4 || this.flags == 0)) {
                result = 1;
            }
        }
        this.screen.resetInput();
        MessageDialog.icons = null;
        if (MessageDialog.options != null) {
            // The chosen index goes above the low byte. Confirming choice 2 with result 1 gives 1
            // | 2 << 8 = 513.
            result |= this.selectedIndex << 8;
        }
        MessageDialog.lines = null;
        MessageDialog.wrappedLines = null;
        MessageDialog.hint = "";
        MessageDialog.options = null;
        MessageDialog.progress = 0;
        // This uses the caller's style, not flags. Setting redrawFlags to 127 marks all seven low
        // bits so the whole scene is redrawn.
        if ((style & 0x8) != 0x0) {
            this.host.redrawFlags = 127;
            this.screen.repaint();
        }
        return result;
    }
    
    /**
     * Asks a question with choices; style 11 adds the no bit to the yes and redraw bits of style
     * 9. It returns the chosen index only when the answer was 1, and -1 otherwise. For example,
     * 513 yields 2.
     */
    int show(final String text, final String[] choices, final boolean withYes) {
        this.host.flagY = false;
        this.screen.clearTouch();
        int result;
        if (withYes) {
            result = this.show(text, 11, 0, choices, null, 0);
        }
        else {
            result = this.show(text, 9, 0, choices, null, 0);
        }
        if ((result & 0xFF) != 0x1) {
            return -1;
        }
        return result >> 8;
    }
    
    /**
     * Drops the shared text, choices and icons, but leaves hint, mode and progress unchanged.
     */
    public void clearContent() {
        MessageDialog.icons = null;
        MessageDialog.options = null;
        MessageDialog.lines = null;
        MessageDialog.wrappedLines = null;
    }
    
    void paint(final CanvasPainter canvasPainter) {
        // Centres the box horizontally. Each mode case below sets y, the row where choices and the
        // yes and no labels start.
        final int left = (GameView.viewWidth - this.width) / 2;
        final short top = this.top;
        int bottom = top + this.height;
        int right = GameView.viewWidth - 2;
        int y;
        switch (MessageDialog.mode) {
            case 0: {
                // The background extends 13 pixels above the box and covers minWidth plus 30
                // pixels.
                this.screen.drawSprite(canvasPainter, 0, top - 13, GameView.viewWidth, MessageDialog.minWidth + 26 + 4, 0, 100, 100, 1, 8, 2);
                this.paintLines(canvasPainter, left + this.textInset, top + 5, this.width, this.height, MessageDialog.lines, this.screen.selectedIndex, MessageDialog.icons, 16777215, 0, true);
                y = this.screen.lineHeight * 3 - 20 + top;
                break;
            }
            case 1:
            case 2: {
                final int halfWidth = (GameView.viewWidth - 10) / 2;
                // The background grows from the centre as fadeAlpha rises. At 50 it is half the
                // view wide and half of minWidth tall; at 100 it is full size.
                this.screen.drawSprite(canvasPainter, halfWidth - this.fadeAlpha * halfWidth / 100 + 0, top + (MessageDialog.minWidth / 2 - MessageDialog.minWidth / 2 * this.fadeAlpha / 100), (GameView.viewWidth + 0) * this.fadeAlpha / 100, (MessageDialog.minWidth + 5) * this.fadeAlpha / 100, 0, 100, 100, 1, 8, 2);
                // Text waits until the box is fully open and setLines has filled wrappedLines.
                if (this.fadeAlpha >= 100 && MessageDialog.wrappedLines != null) {
                    if (MessageDialog.mode == 2) {
                        final int lineCount = MessageDialog.lines.length;
                        // A single line in mode 2 starts at the box edge so that paintText can
                        // centre it; longer text is inset.
                        if (lineCount == 1) {
                            this.paintText(canvasPainter, left, top + 4 + this.screen.lineHeight / 2, MessageDialog.icons, lineCount, 16777215);
                        }
                        else {
                            this.paintText(canvasPainter, left + this.textInset, top + 4 + this.screen.lineHeight / 2, MessageDialog.icons, lineCount, 16777215);
                        }
                    }
                    else if (MessageDialog.icons != null) {
                        if (this.alignMode == 1) {
                            // Mode 1 shows at most four rows per frame. With alignMode 1 the text
                            // starts after the portrait gap.
                            this.paintText(canvasPainter, this.contentOffset + left - this.textInset + this.iconGap / 2, top + 4 + this.screen.lineHeight / 2, MessageDialog.icons, 4, 16777215);
                        }
                        else {
                            this.paintText(canvasPainter, this.textInset + left + this.iconGap / 2, top + 4 + this.screen.lineHeight / 2, MessageDialog.icons, 4, 16777215);
                        }
                    }
                    else {
                        this.paintText(canvasPainter, left + this.textInset, top + 4 + this.screen.lineHeight / 2, MessageDialog.icons, 4, 16777215);
                    }
                }
                // Pulls the arrow anchors in for the faded box.
                right -= 5;
                bottom += 2;
                y = top;
                break;
            }
            case 3: {
                // The label is centred, and paintHook receives bounds padded by 8 pixels on each
                // side.
                this.screen.currentScreen.paintHook(canvasPainter, GameView.viewWidth / 2 - GameView.font.stringWidth(MessageDialog.lines[0]) / 2 - 8, GameView.viewHeight - GameView.viewHeight / 4, GameView.viewWidth / 2 + GameView.font.stringWidth(MessageDialog.lines[0]) / 2 + 8);
                if (this.screen.currentScreen.mode == 0) {
                    canvasPainter.setColor(16777215);
                    canvasPainter.drawString(MessageDialog.lines[0], GameView.viewWidth / 2 - GameView.font.stringWidth(MessageDialog.lines[0]) / 2, GameView.viewHeight - GameView.viewHeight / 4, 0);
                }
                y = top;
                break;
            }
            case 4: {
                canvasPainter.setColor(0);
                canvasPainter.fillRect(0, 0, GameView.viewWidth, GameView.viewHeight);
                // The clip keeps the bottom 60 pixels free for the skip button. At most 30 lines
                // are drawn, starting at the bottom edge and moving up by scrollTicks.
                canvasPainter.setClip(0, 0, GameView.viewWidth, GameView.viewHeight - 60);
                int lineY = GameView.viewHeight;
                for (int i = 0; i < 30 && i < MessageDialog.lines.length; ++i) {
                    GameView.drawLabelColor(MessageDialog.lines[i], 12, lineY - MessageDialog.scrollTicks, canvasPainter, 16777215, 0, 20);
                    lineY += this.screen.lineHeight;
                }
                ++MessageDialog.scrollTicks;
                y = top;
                break;
            }
            case 5: {
                canvasPainter.setColor(0);
                canvasPainter.fillRect(0, 0, GameView.viewWidth, GameView.viewHeight);
                // Mode 5 draws an animated sprite at the centre and scrolls the text only in the
                // lower half.
                this.screen.drawShortSprite(canvasPainter, this.screen.tileGroups[this.host.levelStats[1][1]][0], GameView.viewWidth / 2, GameView.viewHeight / 2, this.host.statSlots[0] / 2, -1, null, false, -1, 10);
                final short screenHeight = GameView.viewHeight;
                canvasPainter.setClip(0, GameView.viewHeight / 2, GameView.viewWidth, GameView.viewHeight / 2 - 25);
                int lineY = screenHeight;
                for (int i = 0; i < 30 && i < MessageDialog.lines.length; ++i) {
                    GameView.drawLabelColor(MessageDialog.lines[i], 12, lineY - MessageDialog.scrollTicks, canvasPainter, 16777215, 0, 20);
                    lineY += this.screen.lineHeight;
                }
                ++MessageDialog.scrollTicks;
                y = top;
                break;
            }
            case 6: {
                canvasPainter.setColor(0);
                canvasPainter.fillRect(0, 0, GameView.viewWidth, GameView.viewHeight);
                // Negative progress fades towards white, positive towards black.
                if (MessageDialog.progress < 0) {
                    this.screen.fillTint(canvasPainter, 16777215, MessageDialog.progress);
                }
                else {
                    this.screen.fillTint(canvasPainter, 0, MessageDialog.progress);
                }
                for (int i = 0; i < MessageDialog.lines.length; ++i) {
                    canvasPainter.drawString(MessageDialog.lines[i], GameView.viewWidth / 2 - GameView.font.stringWidth(MessageDialog.lines[i]) / 2, GameView.viewHeight / 2 - MessageDialog.lines.length * this.screen.lineHeight / 2 + this.screen.lineHeight * i, 0);
                }
                // A bottom of -20 makes the choice loop's y < bottom test fail for any top that is
                // not negative, so no choices are drawn.
                bottom = -20;
                y = top;
                break;
            }
            case 8: {
                canvasPainter.setColor(0);
                canvasPainter.fillRect(0, 0, GameView.viewWidth, GameView.viewHeight);
                int member = 0;
                // Picks the first entry whose tileGroupInfo bits 4 to 9 are all set, falling back
                // to entry 0.
                for (int i = 0; i < this.host.levelStats[1].length; ++i) {
                    final short id = this.host.levelStats[1][i];
                    if ((this.host.host.tileGroupInfo[id] >> 4 & 0x3F) == 0x3F) {
                        member = i;
                        break;
                    }
                }
                // The frame index advances once per 200 ms of elapsed time, that is five frames a
                // second.
                this.screen.drawShortSprite(canvasPainter, this.screen.tileGroups[this.host.levelStats[1][member]][this.host.difficulty], GameView.viewWidth / 2, GameView.viewHeight / 2, (int)(System.currentTimeMillis() - this.host.lastTickTime) / 200, -1, null, false, -1, 10);
                y = top;
                break;
            }
            case 10: {
                this.screen.drawSprite(canvasPainter, 0, top - 13, GameView.viewWidth, MessageDialog.minWidth + 26 + 4, 0, 100, 100, 1, 8, 2);
                // Mode 10 draws its text from a fixed x of 310 and with a clip 200 pixels wider
                // than the box.
                this.paintLines(canvasPainter, 310, top + 5, this.width + 200, this.height, MessageDialog.lines, this.screen.selectedIndex, MessageDialog.icons, 16777215, 0, true);
                y = top + (this.screen.lineHeight * 3 - 20);
                this.screen.drawSpriteAt(canvasPainter, this.screen.panelSprites, 250, top - 13, 28, -1, null);
                break;
            }
            default: {
                y = top;
                break;
            }
        }
        // Clips choices to the box, starting at the row chosen above.
        canvasPainter.setClip(left, y, this.width, this.height);
        if (MessageDialog.options != null) {
            final int centerX = left + this.width / 2;
            // Each choice is centred, with a marker sprite 40 pixels past its end; rows stop once
            // y reaches bottom.
            for (int i = 0; i < MessageDialog.options.length && y < bottom; y += this.lineSpacing, ++i) {
                final int halfText = GameView.font.stringWidth(MessageDialog.options[i]) / 2;
                canvasPainter.setColor(16777215);
                canvasPainter.drawString(MessageDialog.options[i], centerX - halfText, y, 20);
                this.screen.drawSpriteAt(canvasPainter, this.screen.uiSprites, centerX - halfText + GameView.font.stringWidth(MessageDialog.options[i]) + 40, y - 2, 4, 18, null);
            }
        }
        canvasPainter.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
        if ((this.flags & 0x7) == 0x0 && MessageDialog.mode < 3) {
            // bob cycles through 1, 2 and 3, changing every two frames: statSlots[0] values 0 to 5
            // give 1, 1, 2, 2, 3, 3.
            final int bob = this.host.statSlots[0] / 2 % 3 + 1;
            if (MessageDialog.mode == 1) {
                if (MessageDialog.icons != null) {
                    if (this.alignMode == 1) {
                        this.screen.drawSpriteAt(canvasPainter, this.screen.uiSprites, this.contentOffset - this.textInset - 15, bottom - 25 + bob, 10, 0, null);
                        this.screen.drawSpriteAt(canvasPainter, this.screen.uiSprites, GameView.viewWidth, bottom + 6, 4, 10, null);
                    }
                    else {
                        this.screen.drawSpriteAt(canvasPainter, this.screen.uiSprites, 15, bottom - 25 + bob, 10, 0, null);
                        this.screen.drawSpriteAt(canvasPainter, this.screen.uiSprites, this.buttonWidth + (GameView.viewWidth - this.contentOffset + this.textInset), bottom + 6, 4, 10, null);
                    }
                }
                else {
                    this.screen.drawSpriteAt(canvasPainter, this.screen.uiSprites, 15, bottom - 25 + bob, 10, 0, null);
                    this.screen.drawSpriteAt(canvasPainter, this.screen.uiSprites, GameView.viewWidth, bottom + 6, 4, 10, null);
                }
            }
            else {
                this.screen.drawSpriteAt(canvasPainter, this.screen.uiSprites, right - 40, bottom - 11 - this.height / 2 + bob, 10, 0, null);
            }
        }
        // Modes 4 to 6 draw the skip sprite in the bottom-right corner.
        if (MessageDialog.mode >= 4 && MessageDialog.mode <= 6) {
            this.screen.drawSpriteAt(canvasPainter, this.screen.uiSprites, GameView.viewWidth, GameView.viewHeight, 4, 10, null);
        }
        // The no and yes labels are drawn only when no choices are shown, since choices take over
        // that row.
        if ((this.flags & 0x2) == 0x2 && MessageDialog.mode != 3 && MessageDialog.mode != 10 && MessageDialog.options == null) {
            final int textLeft = (GameView.viewWidth - this.width) / 2;
            BattleMenu.drawTitleBar(canvasPainter, "", "\u5426", this.textInset + textLeft, this.screen.lineHeight + y - 2, 16777215);
            this.screen.drawSpriteAt(canvasPainter, this.screen.uiSprites, GameView.viewWidth - ((GameView.viewWidth - this.width) / 2 + this.textInset) - GameView.font.stringWidth("\u5426") - 10 - this.labelOffset, y - 2, 4, 18, null);
        }
        if ((this.flags & 0x1) == 0x1 && MessageDialog.mode != 3 && MessageDialog.mode != 10 && MessageDialog.options == null) {
            final int textLeft = (GameView.viewWidth - this.width) / 2;
            BattleMenu.drawTitleBar(canvasPainter, "\u662f", "", this.textInset + textLeft, this.screen.lineHeight + y - 2, 16777215);
            this.screen.drawSpriteAt(canvasPainter, this.screen.uiSprites, (GameView.viewWidth - this.width) / 2 + this.textInset + GameView.font.stringWidth("\u662f") + 10, y - 2, 4, 18, null);
        }
        if (MessageDialog.mode == 10) {
            // Mode 10 adds two corner sprites, the right one bobbing like the continue arrow.
            this.screen.drawSpriteAt(canvasPainter, this.screen.uiSprites, 0, GameView.viewHeight, 4, 19, null);
            final int bob = this.host.statSlots[0] / 2 % 3 + 1;
            this.screen.drawSpriteAt(canvasPainter, this.screen.uiSprites, GameView.viewWidth, GameView.viewHeight + bob, 4, 20, null);
        }
    }
    
    /**
     * Draws an optional sprite whose top-left corner lands at (x, y), then indents the text by the
     * sprite's width. It draws clipHeight / lineHeight rows starting at firstLine; with clipHeight
     * 72 and lineHeight 24, that is three rows. Up and down arrows appear when the view's scroll
     * row has text above it or more rows below it.
     */
    void paintLines(final CanvasPainter canvasPainter, final int x, final int y, final int clipWidth, final int clipHeight, final String[] text, final int firstLine, final short[] sprite, final int color, final int outlineColor, final boolean showArrows) {
        int iconWidth;
        if (sprite != null) {
            final short[] bounds = new short[4];
            this.screen.computeSpriteBounds(0, 0, sprite[0], bounds, -1);
            this.screen.drawShortSprite(canvasPainter, sprite, x - bounds[0], y - bounds[1], this.screen.introTicks, -1, null, false, -1, 10);
            iconWidth = bounds[2] - bounds[0] + 0;
        }
        else {
            iconWidth = 0;
        }
        canvasPainter.setClip(x, y, clipWidth, clipHeight);
        int lineY = y + 1;
        for (int visible = clipHeight / this.screen.lineHeight, i = 0; i < visible && i + firstLine < text.length; ++i) {
            GameView.drawLabelColor(text[i + firstLine], iconWidth + x + 1, lineY, canvasPainter, color, outlineColor, 20);
            lineY += this.screen.lineHeight;
        }
        canvasPainter.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
        if (this.screen.selectedIndex > 0 && showArrows) {
            this.screen.drawSpriteAt(canvasPainter, this.screen.uiSprites, GameView.viewWidth / 2 - 50, GameView.viewHeight - 25, 4, 2, null);
        }
        if (this.screen.selectedIndex + 1 < this.screen.menuCount && showArrows) {
            this.screen.drawSpriteAt(canvasPainter, this.screen.uiSprites, GameView.viewWidth / 2 + 25, GameView.viewHeight - 25, 4, 3, null);
        }
    }
    
    /**
     * Mode 1 draws the portrait and a hint plate on the side chosen by alignMode. Mode 2 centres
     * the hint with its icon and moves the text down one line. After that, up to maxLines rows of
     * wrappedLines are drawn from scrollOffset onward, one character at a time.
     */
    void paintText(final CanvasPainter canvasPainter, final int x, final int y, final short[] sprite, int maxLines, final int color) {
        int lineY = y;
        switch (MessageDialog.mode) {
            case 1: {
                if (sprite != null) {
                    if (this.alignMode == 1) {
                        this.screen.drawShortSprite(canvasPainter, sprite, 0, GameView.viewHeight - 5, this.host.statSlots[0] / 2, -1, null, false, -1, 10);
                    }
                    else {
                        this.screen.drawShortSprite(canvasPainter, sprite, GameView.viewWidth, GameView.viewHeight - 5, this.host.statSlots[0] / 2, -1, null, false, -1, 10);
                    }
                }
                if (!MessageDialog.hint.equals("")) {
                    if (this.alignMode == 1) {
                        this.screen.drawSpriteAt(canvasPainter, GameView.glyphSprites, GameView.viewWidth, y - 4 - this.screen.lineHeight / 2, 2, -1, null);
                        canvasPainter.setColor(16777215);
                        GameView.drawLabelColor(MessageDialog.hint, GameView.viewWidth - 106, y - 4 - this.screen.lineHeight / 2 - 21 - GameView.font.getHeight() / 2, canvasPainter, 16777215, 0, 17);
                        break;
                    }
                    this.screen.drawSpriteAt(canvasPainter, GameView.glyphSprites, 0, y - 4 - this.screen.lineHeight / 2, 3, -1, null);
                    canvasPainter.setColor(16777215);
                    GameView.drawLabelColor(MessageDialog.hint, 106, y - 4 - this.screen.lineHeight / 2 - 21 - GameView.font.getHeight() / 2, canvasPainter, 16777215, 0, 17);
                    break;
                }
                break;
            }
            case 2: {
                if (sprite != null && !MessageDialog.hint.equals("")) {
                    this.screen.drawShortSprite(canvasPainter, sprite, GameView.viewWidth / 2 - GameView.font.stringWidth(MessageDialog.hint) / 2 - 10, y + 3, 9, -1, null, false, -1, 10);
                    canvasPainter.setColor(16777215);
                    canvasPainter.drawString(MessageDialog.hint, GameView.viewWidth / 2 - GameView.font.stringWidth(MessageDialog.hint) / 2, y, 0);
                    lineY = this.screen.lineHeight + y;
                    break;
                }
                break;
            }
        }
        // The clip starts at the text origin, spans the whole view width and is as tall as the
        // box.
        canvasPainter.setClip(x, y, GameView.viewWidth, this.height);
        final int lineCount = MessageDialog.wrappedLines.length;
        if (lineCount <= maxLines) {
            maxLines = lineCount;
        }
        int start = MessageDialog.scrollOffset;
        // A negative offset is treated as 0.
        if (start < 0) {
            start = 0;
        }
        // "&n" switches to colour n, "|" switches back to the default colour.
        byte colorCode = 0;
        for (int i = 0; i < maxLines; ++i) {
            // Rows stop at the end of the array or at the first null entry.
            final int row = (i + start) % MessageDialog.wrappedLines.length;
            if (i + start >= MessageDialog.wrappedLines.length || MessageDialog.wrappedLines[row] == null) {
                break;
            }
            int offsetX = 0;
            for (int k = 0; k < MessageDialog.wrappedLines[row].length(); ++k) {
                if (MessageDialog.wrappedLines[row].charAt(k) == '&') {
                    // Each '&' must be followed by one digit; the digit itself is skipped by the
                    // check below. The colour persists into the following rows of the same call.
                    colorCode = (byte)Integer.parseInt(MessageDialog.wrappedLines[row].substring(k + 1, k + 2));
                }
                else if (MessageDialog.wrappedLines[row].charAt(k) == '|') {
                    colorCode = 0;
                }
                else if (k <= 0 || MessageDialog.wrappedLines[row].charAt(k - 1) != '&') {
                    // When a colour carries into the first character of a row that is not the
                    // last, the row is prefixed with that marker, so later frames start the row in
                    // that colour.
                    if (k == 0 && row != MessageDialog.wrappedLines.length - 1 && colorCode != 0) {
                        MessageDialog.wrappedLines[row] = "&" + (int)colorCode + MessageDialog.wrappedLines[row];
                    }
                    else {
                        // Codes 1 and 2 select fixed colours; any other code uses the color
                        // argument.
                        switch (colorCode) {
                            case 1: {
                                canvasPainter.setColor(16711680);
                                break;
                            }
                            case 2: {
                                canvasPainter.setColor(7402495);
                                break;
                            }
                            default: {
                                canvasPainter.setColor(color);
                                break;
                            }
                        }
                        if (MessageDialog.mode == 2) {
                            if (MessageDialog.wrappedLines.length == 1) {
                                // A lone mode 2 line is centred in the box using the width of the
                                // whole row.
                                canvasPainter.drawString(String.valueOf(MessageDialog.wrappedLines[row].charAt(k)), x + 1 + offsetX + this.width / 2 - this.screen.textWidth(MessageDialog.wrappedLines[row]) / 2, lineY, 0);
                            }
                            else {
                                canvasPainter.drawString(String.valueOf(MessageDialog.wrappedLines[row].charAt(k)), x + 1 + offsetX, lineY + 2, 0);
                            }
                        }
                        else {
                            canvasPainter.drawString(String.valueOf(MessageDialog.wrappedLines[row].charAt(k)), x + 1 + offsetX, lineY + 2, 0);
                        }
                        // Characters are placed one by one, each advancing by its own width.
                        offsetX += GameView.font.stringWidth("" + MessageDialog.wrappedLines[row].charAt(k));
                    }
                }
            }
            lineY += this.screen.lineHeight;
        }
        canvasPainter.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
    }
    
    /**
     * Shows a plain message with the redraw bit only, so any confirm answers 4. flagY is kept in
     * mode 1 so that skip keeps its meaning there.
     */
    void show(final String text, final short[] icons, final int mode) {
        if (mode != 1) {
            this.host.flagY = false;
        }
        this.show(text, 8, 0, null, icons, mode);
    }
    
    /**
     * Sets the box size and position, then copies source into wrappedLines. source must have at
     * least one entry, because element 0 is written before the copy.
     */
    void setLines(final String[] source, final int boxHeight, final boolean redraw, final int boxWidth, final int boxTop, final int mode) {
        this.resetState();
        this.screen.resetInput();
        this.screen.clearTouch();
        this.height = (short)boxHeight;
        this.width = (short)boxWidth;
        this.top = (short)boxTop;
        MessageDialog.wrappedLines = new String[source.length];
        MessageDialog.wrappedLines[0] = "";
        for (int i = 0; i < source.length; ++i) {
            MessageDialog.wrappedLines[i] = source[i];
        }
        // Carry an unterminated colour marker over to the next line.
        for (int i = 0; i < source.length; ++i) {
            boolean open = false;
            int codeIndex = 0;
            for (int k = 0; k < MessageDialog.wrappedLines[i].length(); ++k) {
                if (MessageDialog.wrappedLines[i].charAt(k) == '&') {
                    open = true;
                    codeIndex = k + 1;
                }
                if (open && MessageDialog.wrappedLines[i].charAt(k) == '|') {
                    open = false;
                }
            }
            // Only the last '&' on a line counts: "a&1bc" with no '|' prefixes the next line with
            // "&1".
            if (open && i + 1 < source.length) {
                MessageDialog.wrappedLines[i + 1] = "&" + MessageDialog.wrappedLines[i].charAt(codeIndex) + MessageDialog.wrappedLines[i + 1];
            }
        }
        if (mode == 1) {
            // Pages hold minWidth / lineHeight rows and advance by one row fewer, so each page
            // repeats the last row of the one before. With 12 lines and five-row pages, it waits
            // at offsets 0 and 4 and leaves offset 8 for show's main loop.
            for (int shown = 0; MessageDialog.minWidth / this.screen.lineHeight + shown - 1 < source.length; shown = MessageDialog.scrollOffset = MessageDialog.minWidth / this.screen.lineHeight - 1 + shown) {
                // Repaints and animates until a confirm key, skip or touch arrives.
                while (this.screen.takeKeyCode() != -6 && this.screen.takeKeyCode() != -7 && this.screen.takeKeyCode() != -5 && this.screen.takeKeyCode() != 53 && this.screen.readTouchCode() == 0) {
                    ++this.screen.introTicks;
                    ++this.host.statSlots[0];
                    this.host.redrawFlags |= 0x1;
                    this.screen.repaint();
                }
                this.lastKey = this.screen.takeKeyCode();
                final int touch = this.screen.readTouchCode();
                this.screen.clearTouch();
                if (touch != 0) {
                    final int touchX = touch >> 16;
                    final int touchY = touch & 0xFFFF;
                    // Taps are mapped through the same full-screen confirm button and skip button
                    // as in show's main loop.
                    this.screen.setButton(1, 0, 0, GameView.viewWidth, GameView.viewHeight, -6);
                    if (this.alignMode == 1) {
                        this.screen.setButton(0, GameView.viewWidth - 100, GameView.viewHeight - 80, 100, 80, -7);
                    }
                    else {
                        this.screen.setButton(0, GameView.viewWidth - this.contentOffset + this.textInset, GameView.viewHeight - 80, this.buttonWidth, 80, -7);
                    }
                    this.lastKey = this.screen.hitTest(touchX, touchY);
                }
                // Skip ends the paging early; lastKey stays -7 so that show answers as if skip had
                // been pressed.
                if (this.screen.takeKeyCode() == -7 || this.lastKey == -7) {
                    return;
                }
                this.screen.resetInput();
                this.screen.clearTouch();
            }
        }
        this.screen.resetInput();
        this.screen.clearTouch();
    }
    
    /**
     * Yes or no question with no choices; style 11 enables answers 1 and 2 and the redraw. It is
     * true only for 1.
     */
    boolean show(final String text, final int mode) {
        this.host.flagY = false;
        return this.show(text, 11, 0, null, null, mode) == 1;
    }
    
    /**
     * Clears the paging position and wrapped text so that setLines starts again at the top.
     */
    public void resetState() {
        MessageDialog.scrollOffset = 0;
        this.cursor = 0;
        this.pendingCursor = 0;
        MessageDialog.wrappedLines = null;
    }
    
    // Fades in over the first third of the display time and out after the second.
    void updateProgress() {
        // The thresholds scale with delayA: each third of the display lasts (delayA + 1) seconds.
        if (System.currentTimeMillis() - this.host.lastTickTime < (this.host.delayA + 1) * 1000) {
            // With delayA 0, progress climbs from 0 to 255 over the first 1000 ms: 127 at 500
            // ms. The 255L keeps the product in long arithmetic.
            MessageDialog.progress = (int)((System.currentTimeMillis() - this.host.lastTickTime) * 255L / ((this.host.delayA + 1) * 1000));
        }
        else if (System.currentTimeMillis() - this.host.lastTickTime > (this.host.delayA + 1) * 2000) {
            // After 2000 ms (for delayA 0) progress goes from 0 to -255: -127 at 2500 ms.
            // Between the thirds it keeps its last value.
            MessageDialog.progress = -(int)((System.currentTimeMillis() - this.host.lastTickTime - (this.host.delayA + 1) * 2000) * 255L / ((this.host.delayA + 1) * 1000));
        }
    }
    
    static {
        // Static fields start empty. hint starts as the empty string because code compares it with
        // equals.
        MessageDialog.lines = null;
        MessageDialog.mode = 0;
        MessageDialog.options = null;
        MessageDialog.icons = null;
        MessageDialog.progress = 0;
        MessageDialog.hint = "";
        MessageDialog.scrollOffset = 0;
        MessageDialog.wrappedLines = null;
        MessageDialog.scrollTicks = 0;
    }
}
