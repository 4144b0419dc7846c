/*
 * Shows a full-screen payment prompt over the game and blocks the caller until the player
 * confirms, cancels or dismisses the result. show fills the static productId and orderInfo
 * according to the platform's pay type, wraps the prompt text into lines, opens PayManager with
 * itself as listener, and then repaints every 70 ms. Meanwhile the run thread acts on keys that
 * keyPressed stores in pendingKey. run scrolls the text, starts pay on key -6 once the last line
 * is visible, or quits on -7, and it clears running to release show. paint picks its layout from
 * PayManager.getState(), and the prompt's shared state lives in static fields of a single
 * instance.
 */
package app.pay;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import billing.platform.sdk.PayPlatform;
import app.game.GameCanvas;
import app.game.GameCore;
import app.game.Main;

/**
 * Implements MessageListener so that text from PayManager lands in message, which paint draws in
 * red.
 */
public final class PayCanvas extends Canvas implements Runnable, MessageListener {
    private static PayCanvas instance;
    private String message = "";
    public static String productId = null;
    public static String orderInfo = null;
    private static String notice = null;
    /**
     * pay sets this before starting PayTask and then polls until another thread clears it, which
     * is why it is volatile.
     */
    public static volatile boolean loading = false;
    public static boolean success = false;
    /**
     * True while show is blocked in its repaint loop; run clears it on every way out, and that
     * hands control back to show.
     */
    private static volatile boolean running = false;
    /**
     * Holds the wrapped prompt text from wrapText; once clearup nulls it, paint draws no prompt
     * lines.
     */
    private static String[] lines = null;
    /**
     * Number of prompt lines that fit on screen; show caps it at lines.length, so lines.length -
     * visibleLines is the last valid scroll offset.
     */
    private static int visibleLines = 0;
    private static int scrollOffset = 0;
    PayManager payManager = null;
    private int canvasWidth = getWidth();
    private int canvasHeight = getHeight();
    private static Font font = Font.getDefaultFont();
    private int lineHeight = font.getHeight();
    int itemIndex = -1;
    private int elapsed;
    boolean ready = false;
    /**
     * Created when the class first loads, using whatever Main.midlet holds at that moment.
     */
    public static PayPlatform billing = new PayPlatform(Main.midlet);
    private static Vector lineBuffer = null;
    int resultCode = -1;
    /**
     * Indexed by itemIndex and compared with GameCanvas.langParams[itemIndex][0] in both paint and
     * run; it has sixteen slots, so the item type must stay below 16.
     */
    public static int[] counts = new int[16];
    public static int consumed = 0;
    public static int amount = 0;

    /**
     * Last key code from keyPressed; the run thread reads and clears it, and 0 means no key is
     * pending.
     */
    private int pendingKey = 0;

    private PayCanvas() {
        // Full screen before it is first shown: paint's own call comes too late for the phone's
        // layout, which then keeps its title bar over the prompt and the game after it.
        setFullScreenMode(true);
    }

    public static PayCanvas getInstance() {
        if(instance == null) {
            instance = new PayCanvas();
        }

        return instance;
    }

    /**
     * 显示计费说明并等待用户确认，返回是否支付成功
     * @param canvas 结束后恢复显示的画布
     */
    public final boolean show(Canvas canvas, int option, String customProductId, String customOrderInfo, int type) {
        // Clears keys held by the game screen so they do not carry over into the prompt; the same
        // is done again on the way out.
        Main.screen.clearKeys();
        this.itemIndex = type;
        String categoryNo ="01";
        String amountNo="01";
        // Maps the item type to the two codes appended to orderInfo under pay type 0; any type
        // outside 0 to 6 keeps the defaults of type 0.
        switch(type){
            case 0:
                categoryNo ="01";
                amountNo="01";
                break;
            case 1:
                categoryNo ="03";
                amountNo ="02";
                break;
            case 2:
                categoryNo ="03";
                amountNo ="03";
                break;
            case 3:
                categoryNo ="03";
                amountNo ="04";
                break;
            case 4:
                categoryNo ="04";
                amountNo ="05";
                break;
            case 5:
                categoryNo ="03";
                amountNo ="06";
                break;
            case 6:
                categoryNo ="06";
                amountNo ="07";
                break;
        }
        // Pay type 0 builds a space-separated order string from platform data, type 1 looks the
        // item up in a fixed table, and 99 takes the caller's values. Any other type leaves
        // productId and orderInfo as the previous call set them.
        switch(PayPlatform.getPayType()) {
            case -1:
            case 2:
            default:
                break;
            case 0:
                // Element 1 of the returned info becomes productId, and element 0 starts the order
                // string.
                String[] seperateplatInfo = PayPlatform.getPayInfo(2);
                productId = seperateplatInfo[1];
               orderInfo = "";
                orderInfo = orderInfo + seperateplatInfo[0]+" ";
                orderInfo = orderInfo + "125 ";
                orderInfo = orderInfo + "013 ";
                orderInfo = orderInfo + "Z600 ";
                orderInfo = orderInfo +PayPlatform.getPlayerId()+" ";
                orderInfo = orderInfo +PayPlatform.getServerId()+" ";
                orderInfo = orderInfo +PayPlatform.getChannelId()+" ";
                orderInfo = orderInfo +PayPlatform.getAccountId()+" ";
                orderInfo = orderInfo +PayPlatform.getDeviceId()+" ";
                orderInfo = orderInfo +categoryNo+" ";
                orderInfo = orderInfo +amountNo+" ";
                orderInfo = orderInfo +"Z600";
                break;
            case 1:
                // Each row groups the item types that share the pay info row at the same index in
                // allProductPayInfo.
                int[][] allProduct = {
                        {
                                0
                        },
                        {
                                3, 1, 2, 4, 5
                        },
                        {
                                6
                        }
                };

                String[][] allProductPayInfo = {
                        {
                                "YX,MERCHANT_ID,4,ac0f," + "CHANNEL_ID",
                                "10600000000000"
                        },
                        {
                                "YX,MERCHANT_ID,2,4546," + "CHANNEL_ID",
                                "10600000000000"
                        },
                        {
                                "YX,MERCHANT_ID,3,c20d," + "CHANNEL_ID",
                                "10600000000000"
                        }
                };

                // Example: type 3 is found in row 1, so row 1 of allProductPayInfo supplies
                // productId and orderInfo. The break leaves only the inner loop, and since no type
                // appears twice, the outer scan finds nothing more. A type that appears in no row
                // leaves both fields unchanged.
                for(int index01 = 0; index01 < allProduct.length; ++index01) {
                    int[] proInfo = allProduct[index01];

                    for(int index02 = 0; index02 < proInfo.length; ++index02) {
                        if(proInfo[index02] == type) {
                            String[] products = allProductPayInfo[index01];
                            // A row without a product id makes show return false before anything
                            // is displayed.
                            if(products[1] == null) {

                                return false;
                            }

                            productId = products[1];
                            orderInfo = products[0];
                            break;
                        }
                    }
                }
                break;
            case 99:
                productId = customProductId;
                orderInfo = customOrderInfo;
        }

        notice = "";
        // The '|' puts the spent amount on a line of its own, and consumed is shown capped at
        // GameCanvas.langCount.
        if(GameCanvas.langFlag) {
            notice = notice + "，消费满" + 21 + "元之后则不再扣费。";
            lines = wrapText(GameCanvas.langResolved[type] + "|已消费" + (consumed < GameCanvas.langCount ? consumed : GameCanvas.langCount) + "元" + notice, '|', this.canvasWidth);
        } else {
            lines = wrapText(GameCanvas.langResolved[type] + notice, '|', this.canvasWidth);
        }

        // Five pixels of margin go above and below the text. For example, a 320-pixel-high canvas
        // with 16-pixel lines gives (320 - 10) / 16 = 19 lines, which is then capped at the number
        // of wrapped lines.
        visibleLines = (this.canvasHeight - 5 - 5) / this.lineHeight;
        if(visibleLines > lines.length) {
            visibleLines = lines.length;
        }

        // Registers this canvas as the message listener, in prepay mode.
        this.payManager = PayManager.open(this, 0);
        Display.getDisplay(Main.midlet).setCurrent(this);
        if(this.payManager == null) {
            success = false;

            try {
                Thread.sleep(300L);
            } catch (InterruptedException e) {
                ;
            }


        } else {
            // The calling thread stays in this loop, repainting every 70 ms, until the run thread
            // clears running.
            running = true;
            (new Thread(this)).start();

            while(running) {
                try {
                    this.repaint();
                    Thread.sleep(70L);
                } catch (InterruptedException e) {
                    ;
                }
            }

        }


        // Restores the caller's canvas, then clearup drops the wrapped lines and returns
        // PayManager to idle, so the next show starts in state 0.
        Display.getDisplay(Main.midlet).setCurrent(canvas);
        this.clearup();
        Main.screen.clearKeys();
        return success;
    }

    private void clearup() {
        Main.screen.clearKeys();
        lines = null;

        PayManager.resetState();
        this.elapsed = 0;
    }

    /**
     * Splits txt at each '|' and wherever the next character would push the pixel width past
     * width. A '|' break consumes the separator, while a width break keeps the overflowing
     * character as the start of the next line. Example with 12-pixel characters and width 100: the
     * ninth character brings the total to 108, so the first eight form a line and the count
     * restarts at 12. The tail is always added, so an empty txt yields one empty line.
     */
    private static String[] wrapText(String txt, char sep, int width) {
        int fstr = 0;
        int fwidth = 0;
        int lastcut = 0;
        int len = txt.length();
        // The buffer is dropped at the end of every call, so it is created afresh here each time.
        if(lineBuffer == null) {
            lineBuffer = new Vector();
        }

        lineBuffer.removeAllElements();

        char c;
        while(true) {
            if(fstr < len) {
                c = txt.charAt(fstr);
                fwidth += font.charWidth(c);
                if(c == '|') {
                    lineBuffer.addElement(txt.substring(lastcut, fstr));
                    fwidth = 0;

                    ++fstr;
                    lastcut = fstr;
                    continue;
                }
                if(fwidth > width) {
                    lineBuffer.addElement(txt.substring(lastcut, fstr));
                    fwidth = font.charWidth(c);
                    lastcut = fstr++;
                    continue;
                }

                ++fstr;
                continue;
            }

            lineBuffer.addElement(txt.substring(lastcut, fstr));
            break;
        }

        String[] result = new String[lineBuffer.size()];

        for(int index = 0; index < result.length; ++index) {
            result[index] = (String)lineBuffer.elementAt(index);
        }

        lineBuffer.removeAllElements();
        lineBuffer = null;
        System.gc();

        return result;
    }

    /**
     * Moves one line per press: -1 or 50 (the 2 key) scrolls up, and -2 or 56 (the 8 key) scrolls
     * down. Clearing pendingKey afterwards means a held key does not repeat.
     */
    private void handleScroll() {
        if(this.pendingKey == -2 || this.pendingKey == -1 || this.pendingKey == 50 || this.pendingKey == 56) {
            if(this.pendingKey == -1 || this.pendingKey == 50) {
                --scrollOffset;
            } else if(this.pendingKey == -2 || this.pendingKey == 56) {
                ++scrollOffset;
            }

            // Clamps the offset to 0 through lines.length - visibleLines; with 12 lines and 9
            // visible, it stays within 0 to 3.
            if(scrollOffset <= 0) {
                scrollOffset = 0;
            } else if(scrollOffset >= lines.length - visibleLines) {
                scrollOffset = lines.length - visibleLines;
            }

            this.pendingKey = 0;
        }

    }

    /**
     * Starts PayTask and waits, polling every 70ms, until loading is cleared. Only when the payment
     * succeeded is the paid item recorded, with the task tracker (quests.record).
     */
    private boolean pay() {
        // success is reset before the task starts, so a result from an earlier payment cannot be
        // read while loading is true.
        loading = true;
        success = false;
        this.elapsed = 0;
        long start = System.currentTimeMillis();
        this.resultCode = -1;
        (new Thread(new PayTask(this))).start();
        while(loading) {
            try {
                Thread.sleep(70L);
            } catch (InterruptedException e) {
                ;
            }
        }

        // Milliseconds spent waiting; the value is kept until clearup zeroes it.
        this.elapsed = (int)(System.currentTimeMillis() - start);
        loading = false;
        if(success) {
            Main.screen.core.quests.record(2, this.itemIndex);
        }

        // Called whether or not the payment succeeded.
        GameCore.finish();
        return success;
    }

    public final void keyPressed(int key) {
        // Stored for the run thread to act on, and also passed on to the game screen.
        this.pendingKey = key;
        Main.screen.keyPressed(key);
    }

    public final void keyReleased(int key) {
        this.pendingKey = 0;
        Main.screen.keyReleased(key);
    }

    public final void showMessage(String message) {
        // PayManager calls this through MessageListener, and paint draws the latest text in red.
        this.message = message;
    }

    protected final void paint(Graphics graphics) {
        this.setFullScreenMode(true);
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        // Clears the whole screen to black on every frame before the state-specific layout is
        // drawn.
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        // States match PayManager: 0 is idle, 1 is paying, 4 is success and 5 is timeout; 2 and 3
        // are drawn the same way as 1.
        switch(PayManager.getState()) {
            case 0:
                graphics.setColor(255, 0, 0);
                // For an item whose langParams limit is 2 and whose count is 1, the latest message
                // stays at the top, above the prompt.
                if(GameCanvas.langParams[this.itemIndex][0] == 2 && counts[this.itemIndex] == 1) {
                    graphics.drawString(this.message, this.getWidth() >> 1, 0, 17);
                }

                graphics.setColor(-1);
                if(lines == null) {
                    return;
                }

                int bottomY;
                for(bottomY = 0; bottomY < visibleLines && scrollOffset + bottomY < lines.length; ++bottomY) {
                    // Lines start one line height plus 5 pixels down, which leaves the top row
                    // free for that message; anchor 0 means top-left in MIDP.
                    graphics.drawString(lines[scrollOffset + bottomY], 0, 0 + this.lineHeight * bottomY + this.lineHeight + 5, 0);
                }

                bottomY = this.canvasHeight;
                int width = this.canvasWidth;
                bottomY -= 2;
                graphics.setColor(-1);
                // Draws an upward triangle when the text is scrolled past its top, and a downward
                // one when more lines remain below.
                if(scrollOffset > 0) {
                    graphics.drawLine(width >> 1, bottomY + 5, (width >> 1) - 5, bottomY + 5 + 5);
                    graphics.drawLine(width >> 1, bottomY + 5, (width >> 1) + 5, bottomY + 5 + 5);
                    graphics.drawLine((width >> 1) + 5, bottomY + 5 + 5, (width >> 1) - 5, bottomY + 5 + 5);
                }

                if(scrollOffset + visibleLines < lines.length) {
                    graphics.drawLine(width >> 1, bottomY + 15, (width >> 1) - 5, bottomY + 5 + 5);
                    graphics.drawLine(width >> 1, bottomY + 15, (width >> 1) + 5, bottomY + 5 + 5);
                    graphics.drawLine((width >> 1) + 5, bottomY + 5 + 5, (width >> 1) - 5, bottomY + 5 + 5);
                }

                // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the two labels sit in the
                // bottom corners.
                graphics.drawString(GameCanvas.langLines[11], 0, this.getHeight(), 36);
                graphics.drawString(GameCanvas.langLines[12], this.getWidth(), this.getHeight(), 40);
                break;
            case 1:
            case 2:
            case 3:
                graphics.setColor(255, 0, 0);
                // Anchor 17 is TOP|HCENTER, so the message hangs down from the vertical middle of
                // the screen.
                graphics.drawString(this.message, this.getWidth() >> 1, this.getHeight() >> 1, 17);
                break;
            case 4:
                graphics.setColor(255, 0, 0);
                if(GameCanvas.langParams[this.itemIndex][0] == 2) {
                    if(counts[this.itemIndex] == 1) {
                        graphics.drawString(this.message, this.getWidth() >> 1, 0, 17);
                    } else {
                        // The width of one CJK character serves as a spacing unit. With a 12-pixel
                        // glyph, the bottom of the message sits 36 pixels above the screen edge,
                        // since anchor 33 is BOTTOM|HCENTER.
                        graphics.drawString(this.message, this.getWidth() >> 1, this.getHeight() - font.stringWidth("请") * 3, 33);
                    }
                } else {
                    graphics.drawString(this.message, this.getWidth() >> 1, this.getHeight() - font.stringWidth("请") * 3, 33);
                }

                // For an item whose langParams limit is 2, the prompt is drawn again while the
                // count is 1, so the player can confirm once more. When the count equals the
                // limit, the closing text is shown instead.
                if(GameCanvas.langParams[this.itemIndex][0] == 2) {
                    if(counts[this.itemIndex] == 1) {
                        graphics.setColor(-1);
                        if(lines == null) {
                            return;
                        }

                        for(bottomY = 0; bottomY < visibleLines && scrollOffset + bottomY < lines.length; ++bottomY) {
                            graphics.drawString(lines[scrollOffset + bottomY], 0, 0 + this.lineHeight * bottomY + this.lineHeight + 5, 0);
                        }

                        bottomY = this.canvasHeight;
                        width = this.canvasWidth;
                        bottomY -= 2;
                        graphics.setColor(-1);
                        if(scrollOffset > 0) {
                            graphics.drawLine(width >> 1, bottomY + 5, (width >> 1) - 5, bottomY + 5 + 5);
                            graphics.drawLine(width >> 1, bottomY + 5, (width >> 1) + 5, bottomY + 5 + 5);
                            graphics.drawLine((width >> 1) + 5, bottomY + 5 + 5, (width >> 1) - 5, bottomY + 5 + 5);
                        }

                        if(scrollOffset + visibleLines < lines.length) {
                            graphics.drawLine(width >> 1, bottomY + 15, (width >> 1) - 5, bottomY + 5 + 5);
                            graphics.drawLine(width >> 1, bottomY + 15, (width >> 1) + 5, bottomY + 5 + 5);
                            graphics.drawLine((width >> 1) + 5, bottomY + 5 + 5, (width >> 1) - 5, bottomY + 5 + 5);
                        }

                        graphics.drawString(GameCanvas.langLines[11], 0, this.getHeight(), 36);
                        graphics.drawString(GameCanvas.langLines[12], this.getWidth(), this.getHeight(), 40);
                    } else if(counts[this.itemIndex] == GameCanvas.langParams[this.itemIndex][0]) {
                        if(this.itemIndex == 0) {
                            graphics.drawString("重新开始游戏", this.getWidth() >> 1, font.stringWidth("请") << 1, 33);
                            graphics.drawString("此功能不再计费", this.getWidth() >> 1, font.stringWidth("请") << 2, 33);
                        } else {
                            graphics.drawString("请及时保存", this.getWidth() >> 1, font.stringWidth("请") << 1, 33);
                        }

                        graphics.drawString(GameCanvas.langLines[10], this.getWidth() >> 1, this.getHeight() - (font.stringWidth("请") << 1), 17);
                    }
                } else {
                    if(this.itemIndex == 0) {
                        graphics.drawString("重新开始游戏", this.getWidth() >> 1, font.stringWidth("请") << 1, 33);
                        graphics.drawString("此功能不再计费", this.getWidth() >> 1, font.stringWidth("请") << 2, 33);
                    } else {
                        graphics.drawString("请及时保存", this.getWidth() >> 1, font.stringWidth("请") << 1, 33);
                    }

                    graphics.drawString(GameCanvas.langLines[10], this.getWidth() >> 1, this.getHeight() - (font.stringWidth("请") << 1), 17);
                }
                break;
            case 5:
                graphics.setColor(255, 0, 0);
                // Timeout screen: the message sits above the quarter-height line, and
                // langLines[10] hangs from the middle.
                graphics.drawString(this.message, this.getWidth() >> 1, this.getHeight() >> 2, 33);
                graphics.drawString(GameCanvas.langLines[10], this.getWidth() >> 1, this.getHeight() >> 1, 17);
        }

    }

    /**
     * Runs on its own thread, started by show, in up to three phases. First comes a confirm loop,
     * then a second confirm loop while counts[itemIndex] is still below its langParams limit, and
     * finally a wait for any key on the result screen. Every exit clears running, which ends
     * show's repaint loop.
     */
    public final void run() {
        boolean active = true;

        while(active) {
            // After a timeout, any key ends the prompt with success set to false.
            if(PayManager.getState() == 5) {
                if(this.pendingKey != 0) {
                    this.pendingKey = 0;
                    success = false;
                    running = false;
                    return;
                }

                try {
                    Thread.sleep(40L);
                } catch (InterruptedException e) {
                    ;
                }
            } else {
                this.handleScroll();
                // Key -6 confirms only once the text is scrolled to its end; with 12 lines and 9
                // visible, scrollOffset must be 3. The loop then stops after pay returns. An
                // exception from pay is swallowed, so success keeps whatever value pay had set.
                if(this.pendingKey == -6 && scrollOffset == lines.length - visibleLines) {
                    try {
                        this.pendingKey = 0;
                        scrollOffset = 0;
                        active = false;
                        success = this.pay();
                    } catch (Exception e) {
                        ;
                    }
                } else if(this.pendingKey == -7) {
                    this.pendingKey = 0;
                    scrollOffset = 0;
                    success = false;
                    running = false;
                    return;
                }
            }

            // Like the other waits: a loop that repaints without a pause floods the phone's
            // event queue, whose paint merging then fails in this thread and the prompt hangs.
            try {
                Thread.sleep(40L);
            } catch (InterruptedException e) {
                ;
            }
            this.repaint();
        }

        Main.screen.clearKeys();
        // The second confirm round runs only if this item's count, read after the first payment,
        // is still below its limit.
        if(counts[this.itemIndex] < GameCanvas.langParams[this.itemIndex][0]) {
            for(active = true; active; this.repaint()) {
                if(PayManager.getState() == 5) {
                    if(this.pendingKey != 0) {
                        success = false;
                        running = false;
                        return;
                    }

                    try {
                        Thread.sleep(40L);
                    } catch (InterruptedException e) {
                        ;
                    }
                } else {

                    this.handleScroll();
                    if(this.pendingKey == -6 && scrollOffset == lines.length - visibleLines) {
                        try {
                            this.pendingKey = 0;
                            scrollOffset = 0;
                            active = false;
                            success = this.pay();
                        } catch (Exception e) {
                            ;
                        }
                    } else if(this.pendingKey == -7) {
                        this.pendingKey = 0;
                        scrollOffset = 0;
                        success = false;
                        running = false;
                        return;
                    }
                }

                try {
                    Thread.sleep(40L);
                } catch (InterruptedException e) {
                    ;
                }
            }
        }

        // Result screen: it stays up until any key is pressed, then releases show.
        Main.screen.clearKeys();

        while(true) {
            if(this.pendingKey != 0) {
                this.pendingKey = 0;
                scrollOffset = 0;
                running = false;
            }

            try {
                Thread.sleep(40L);
            } catch (InterruptedException e) {
                ;
            }

            if(!running) {
                this.pendingKey = 0;
                return;
            }

            this.repaint();
        }
    }


}
