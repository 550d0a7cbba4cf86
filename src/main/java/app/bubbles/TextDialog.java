/*
 * Shows a modal text box and blocks the caller until it closes, returning a button choice, the
 * typed text or nothing after a worker thread ends. The static entry points create an instance and
 * publish it in BubbleCanvas.popup, run a loop that polls keys and asks for repaints until running
 * is cleared, then null the popup again. onKey turns key codes into a selection, a backspace or a
 * scroll step. paint draws the box, a scroll bar when the text is too tall, and the soft-key hints
 * for the mode. All layout centres on a 132 by 176 area.
 */
package app.bubbles;

import javax.microedition.lcdui.Graphics;

import z.playw.bubbles.GameMIDlet;

/**
 * <pre>
 * # TextDialog
 * Display a dialog with a text and soft keys.
 *  </pre>
 */
public final class TextDialog
{
    /** Text dialog is displayed with OK soft key only.*/
    public static final int MODE_OK = 0;
    /** Text dialog is displayed with YES and NO soft key.*/
    public static final int MODE_YES_NO = 1;
    /** Text dialog is displayed without soft keys. */
    public static final int MODE_WAIT = 2;
    /** Text dialog is displayed with a input field. */
    public static final int MODE_TEXT_INPUT = 3;
    /** The willingly selected button. */
    public int selected = 0;
    /** Renderer used to paint this.*/
    public TextRenderer font;
    /** Text to display.*/
    public String text = "";
    /** Input mode. (MODE_OK, MODE_YES_NO, MODE_WAIT or MODE_TEXT_INPUT)*/
    public int mode = MODE_OK;
    /** Dialog width.*/
    public int width = 0;
    /** Dialog height.*/
    public int height = 0;
    /** Initial y position.*/
    public int top = 0;
    /** List of text lines.(result of TextRenderer.wrapLines) */
    public short[][] lines;
    /**
     * Passed on to BubbleCanvas.drawTextBox as its last two flags when the frame is painted.
     */
    private boolean doubleScrollBar = false;
    /** scroll. */
    public boolean scrolling = false;
    /** scroll length. */
    public int scrollLength = 0;
    /** scroll step. */
    public int scrollStep = 0;
    /** scroll pos. */
    public int scrollPos = 0;
    /** visible lines.*/
    public int visibleOffset = 0;
    /** scroll step. */
    public int stepSize = 10;
    /**
     * Highest input length at which key code 0 still closes a MODE_TEXT_INPUT dialog.
     */
    public int maxLength;
    /**
     * Lowest input length at which key code 0 closes a MODE_TEXT_INPUT dialog.
     */
    public int minLength;
    /**
     * Cleared by onKey to end runLoop, and set again each time runLoop starts.
     */
    private boolean running;

    private TextDialog(String text, TextRenderer font, int mode, int width, int maxHeight, boolean menuBox, boolean doubleScrollBar, boolean tDialog_scrolling)
    {
        this.doubleScrollBar = doubleScrollBar;
        this.text = text;
        this.font = font;
        this.width = width;
        // Wraps the text 15 pixels narrower than the box to leave a margin.
        this.lines = font.wrapLines(this.text.toCharArray(), this.width - 15);
        // The extra line makes room for the blank line below the text, so 5 lines with fontHeight
        // 10 and lineSpacing 2 give 6 * 12 = 72.
        this.height = (this.lines.length + 1) * (font.fontHeight + font.lineSpacing); // strings have one line space below
        if (this.height > maxHeight)           // Enable scrolling when too high. 
        {            // Make room for scroll bar on the right side.
            this.height = maxHeight;
            // Wraps again 19 pixels narrower, since the scroll bar now takes room on the right, so
            // the line count can change.
            this.lines = font.wrapLines(this.text.toCharArray(), this.width - 10 - 9);
            // Number of whole lines that fit below the frame margin. For example height 132 and a
            // 12-pixel line give (132 - 6 - 12) / 12 = 9.
            this.visibleOffset = (this.height - 6 - font.fontHeight - font.lineSpacing) / (font.fontHeight + font.lineSpacing);
            this.scrolling = true;
            this.width += 9;
            this.scrollLength = this.height - 30;
            // 10-bit fixed point length of one scroll step
            this.scrollStep = (this.scrollLength << 10) / (this.lines.length - this.visibleOffset + 1);
            // Centres the box vertically. With height 132 and fontHeight 10 the text starts at 22
            // + 10 = 32.
            this.top = ((176 - this.height) >> 1) + font.fontHeight;
        } else
        {
            // A box that needs no scrolling is shifted down by only half a font height, so 72
            // pixels high gives 52 + 5 = 57.
            this.top = ((176 - this.height) >> 1) + (font.fontHeight >> 1);
        }
        this.mode = mode;
        if (mode == MODE_WAIT)
        {
            // The wait mode always uses the full font height offset, even when the box is not
            // scrolling.
            this.top = ((176 - this.height) >> 1) + font.fontHeight;
        }
    }

    public final void paint(Graphics g)
    {
        // Draws the frame and text first, so the soft-key hints and title paint on top of them.
        this.paintFrame(g);
        this.paintFooter(g);
        if (BubbleCanvas.menuTitle != null)
        {
            BubbleCanvas.drawTextBox(g, BubbleCanvas.menuTitle, 22, 3, 87, 20, true, true, false);
        }
    }

    private final void paintFooter(Graphics g)
    {
        // Resets the clip, which paintFrame may have narrowed to the text area.
        g.setClip(0, 0, 132, 176);
        switch (this.mode)
        {
            case (TextDialog.MODE_WAIT):
            {
                return;
            }
            case (TextDialog.MODE_TEXT_INPUT):
            {
                // Only a non-empty input shows the delete hint. An empty input falls through into
                // the MODE_OK case and shows the single right arrow instead.
                if (BubbleCanvas.textInput.inputText.length() > 0)
                {
                    BubbleCanvas.drawArrow(g, 1, 162);
                    this.font.drawString(g, "C", 130, 162, Graphics.TOP | Graphics.LEFT);
                    return;
                }
            }
            case (TextDialog.MODE_OK):
            default:
            {
                BubbleCanvas.drawRightArrow(g, 130, 162);
                return;
            }
            // Yes/no shows both a left arrow and a back arrow. onKey gives selected 1 for a
            // confirm and 2 for key code 1.
            case (TextDialog.MODE_YES_NO):
            {
                BubbleCanvas.drawArrow(g, 1, 162);
                BubbleCanvas.drawBackArrow(g, 130, 162);
            }
        }
    }

    private final void paintFrame(Graphics g)
    {
        int x = (132 - this.width) >> 1;
        int y = (176 - (this.height + 11 + 5)) >> 1;
        BubbleCanvas.drawTextBox(g, null, x, y, this.width, this.height + 11 + 5, false, this.doubleScrollBar, this.doubleScrollBar);
        // Pixel part of the scroll offset inside one line. With stepSize 10, scrollPos 15 and a
        // 12-pixel line this is 5 * 12 / 10 = 6, while scrollPos / stepSize = 1 picks the first
        // line drawn.
        int y_frac = ((this.scrollPos % this.stepSize) * (this.font.fontHeight + this.font.lineSpacing)) / this.stepSize;
        if (this.scrolling)
        {
            int scrollBarX = ((132 + this.width) >> 1) - 9;
            g.setClip(0, 0, 132, 176);
            g.setColor(0xffffff);
            g.fillRect(scrollBarX, this.top + 5, 5, this.scrollLength + 1);
            g.setColor(0);
            g.drawRect(scrollBarX - 1, this.top + 5 - 1, 6, this.scrollLength + 2);
            g.setClip(0, 0, 132, 176);
            g.setColor(0xffff00);
            // The thumb's offset is the whole lines scrolled times the fixed-point scrollStep,
            // shifted back by 10 bits. Its height is one step but never below 1 pixel.
            g.fillRect(scrollBarX + 1, (this.top + 1 + 5) + ((this.scrollPos / this.stepSize) * this.scrollStep >> 10), 3, ((this.scrollStep) >> 10) > 0 ? ((this.scrollStep) >> 10) : 1);
            g.setColor(0);
            g.drawRect(scrollBarX + 1, (this.top + 1 + 5) + ((this.scrollPos / this.stepSize) * this.scrollStep >> 10), 2, ((this.scrollStep) >> 10) > 0 ? (((this.scrollStep) >> 10) - 1) : 1);
            g.setClip(0, 0, 132, 176);
            g.setColor(0xffff00);
            // These four rows build a small up-pointing triangle above the track, and the next
            // four build a down-pointing one below it.
            g.fillRect(scrollBarX - 1, this.top + 1, 7, 1);
            g.fillRect(scrollBarX, this.top, 5, 1);
            g.fillRect(scrollBarX + 1, this.top - 1, 3, 1);
            g.fillRect(scrollBarX + 2, this.top - 2, 1, 1);
            g.fillRect(scrollBarX - 1, this.top + this.scrollLength + 8, 7, 1);
            g.fillRect(scrollBarX, this.top + this.scrollLength + 9, 5, 1);
            g.fillRect(scrollBarX + 1, this.top + this.scrollLength + 10, 3, 1);
            g.fillRect(scrollBarX + 2, this.top + this.scrollLength + 11, 1, 1);
            // Clips to the text area so that the partly scrolled lines at the top and bottom are
            // cut off.
            g.setClip((132 - this.width - 9) >> 1, this.top, this.width, this.scrollLength + 5);
            // Draws one line more than fits so that the partial line uncovered by y_frac is
            // filled.
            this.font.drawLines(g, this.text.toCharArray(), this.lines, (132 - this.width - 9) >> 1, this.top - y_frac, this.width, 3, this.scrollPos / this.stepSize, this.visibleOffset + 1);
        } else
        {
            g.setClip(0, 0, 132, 176);
            this.font.drawText(g, this.text.toCharArray(), (132 - this.width) >> 1, this.top, this.width - 4, this.height - 4, Graphics.HCENTER | Graphics.TOP, this.lines);
        }
        if (this.mode == MODE_TEXT_INPUT)
        {
            g.setClip(0, 0, 132, 176);
            // The typed text is drawn centred just below the box, aligned by its bottom edge.
            this.font.drawString(g, BubbleCanvas.textInput.inputText.toString(), 132 >> 1, ((176 - this.height) >> 1) + this.height + 5, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    public static final int choose(String text, TextRenderer font, int color, int mode)
    {
        // Uses a 112-pixel-wide box limited to 132 pixels in height, with no extra frame options.
        return TextDialog.chooseWithBox(text, font, color, mode, 112, 132, false, false, false);
    }

    public static final int chooseWithBox(String text, TextRenderer font, int color, int mode, int width, int height, boolean centered, boolean doubleScrollBar, boolean tDialog_scrolling)
    {
        // runLoop blocks here until onKey clears running. The popup stays published in
        // BubbleCanvas so painting and key handling can reach it.
        BubbleCanvas.popup = new TextDialog(text, font, mode, width, height, centered, doubleScrollBar, tDialog_scrolling);
        BubbleCanvas.popup.runLoop();
        // Read before the popup reference is dropped, because the instance is unreachable
        // afterwards.
        int selected = BubbleCanvas.popup.selected;
        BubbleCanvas.popup = null;
        System.gc();
        return selected;
    }

    public static final void showAndWait(String text, TextRenderer font, int color, Thread worker) throws Exception
    {
        TextDialog.showAndWaitIn(text, font, color, worker, 112, 132, false, false);
    }

    private static void showAndWaitIn(String text, TextRenderer font, int color, Thread worker, int width, int height, boolean centered, boolean doubleScrollBar) throws Exception
    {
        // runLoop is not used here, so no keys are polled and the dialog's lifetime is tied only
        // to the worker thread.
        BubbleCanvas.popup = new TextDialog(text, font, TextDialog.MODE_WAIT, width, height, false, centered, doubleScrollBar);
        if (GameMIDlet.canvas != null)
        {
            // One repaint is requested to show the message, since no loop repaints the dialog
            // while the caller waits.
            GameMIDlet.canvas.requestRepaint();
        }
        // Blocks until the worker ends. An interrupt of the caller propagates as an exception and
        // leaves the popup set.
        worker.join();
        BubbleCanvas.popup = null;
        System.gc();
    }

    public static final String readInput(String text, TextRenderer font, int color, int minLength, int maxLength)
    {
        return TextDialog.readInputIn(text, font, color, minLength, maxLength, 112, 132, false);
    }

    private static String readInputIn(String text, TextRenderer font, int color, int minLength, int maxLength, int width, int height, boolean centered)
    {
        // Both frame flags receive the centered argument.
        BubbleCanvas.popup = new TextDialog(text, font, TextDialog.MODE_TEXT_INPUT, width, height, false, centered, centered);
        BubbleCanvas.popup.maxLength = maxLength;
        BubbleCanvas.popup.minLength = minLength;
        BubbleCanvas.textInput.setActive(true);
        if (BubbleCanvas.textInput.inputText.length() > 0)
        {
            // Empties the shared input buffer so text from an earlier prompt is not returned.
            BubbleCanvas.textInput.inputText.delete(0, BubbleCanvas.textInput.inputText.length());
        }
        BubbleCanvas.popup.runLoop();
        BubbleCanvas.textInput.active = false;
        BubbleCanvas.popup = null;
        System.gc();
        // The buffer is read after the popup is cleared. Cancelling with an empty buffer returns
        // an empty string.
        return BubbleCanvas.textInput.inputText.toString();
    }

    public final void onKey(char key)
    {
        // The wait dialog ignores every key, because it closes only when its worker thread ends.
        if ((this.mode == TextDialog.MODE_WAIT))
        {
            return;
        }
        switch (key)
        {
            // Key code 0 skips the first switch and reaches the confirm switch below. In text
            // input this is the only key that can accept the input.
            case 0:
            {
                break;
            }
            case 1:
            case 9:
            {
                switch (this.mode)
                {
                    case (TextDialog.MODE_OK):
                        this.selected = TextDialog.MODE_OK;
                        break;
                    case (TextDialog.MODE_YES_NO):
                        // In yes/no, key code 1 closes with selected 2, while key code 9 does
                        // nothing.
                        if (key == 1)
                        {
                            this.selected = 2;
                            break;
                        } else
                        {
                            return;
                        }
                    case (TextDialog.MODE_TEXT_INPUT):
                        // Acts as backspace while text remains. Once the input is empty the same
                        // key closes the dialog, returning empty text.
                        if (BubbleCanvas.textInput.inputText.length() > 0)
                        {
                            BubbleCanvas.textInput.inputText.deleteCharAt(BubbleCanvas.textInput.inputText.length() - 1);
                            return;
                        }
                        break;
                    default:
                        return;
                }
                this.running = false;
                return;
            }
            case 2:
            case '5':
            {
                // In text input these keys do nothing. In the other modes they go on to confirm.
                if ((this.mode == TextDialog.MODE_TEXT_INPUT))
                {
                    return;
                }
                break;
            }
            case 5:
            case '2':
            {
                if (this.scrolling)
                {
                    // Each press scrolls half a line at the default stepSize of 10, clamped at the
                    // top.
                    this.scrollPos -= 5;
                    if (this.scrollPos < 0)
                    {
                        this.scrollPos = 0;
                    }
                }
                return;
            }
            case 6:
            case '8':
            {
                if (this.scrolling)
                {
                    this.scrollPos += 5;
                    // Limit is the first line that still fills the view, so 20 lines with 9
                    // visible stop at scrollPos 110.
                    if (this.scrollPos >= (this.lines.length - this.visibleOffset) * this.stepSize)
                    {
                        this.scrollPos = (this.lines.length - this.visibleOffset) * this.stepSize;
                    }
                }
                return;
            }
            default:
            {
                return;
            }
        }
        switch (this.mode)
        {
            case (TextDialog.MODE_OK):
                this.selected = TextDialog.MODE_OK;
                break;
            case (TextDialog.MODE_YES_NO):
                this.selected = TextDialog.MODE_YES_NO;
                break;
            case (TextDialog.MODE_TEXT_INPUT):
                // Input is accepted only when its length lies within minLength and maxLength
                // inclusive. Otherwise the dialog stays open.
                if (BubbleCanvas.textInput.inputText.length() < this.minLength || BubbleCanvas.textInput.inputText.length() > this.maxLength)
                {
                    return;
                }
                break;
            default:
                return;
        }
        this.running = false;
    }

    private void runLoop()
    {
        this.running = true;
        while (this.running)
        {
            // The wait mode never polls keys, so a wait dialog cannot be dismissed from here.
            if (this.mode != MODE_WAIT)
            {
                GameMIDlet.canvas.processKeys();
            }
            if (GameMIDlet.canvas != null && BubbleCanvas.running)
            {
                GameMIDlet.canvas.requestRepaint();
            }
            try
            {
                // The 10 ms sleep paces the polling, and an interruption only prints a trace and
                // continues the loop.
                Thread.sleep(10);
            } catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
