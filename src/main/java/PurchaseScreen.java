/*
 * Runs a text-message purchase flow whose screen and key handling are picked by the static state
 * field. paint() draws the screen for the current state. handleKey() reacts to the left and right
 * soft keys and, on confirm, creates an instance whose constructor starts a thread. run() calls
 * sendSms(), which gets the body and address from prepareSms() and the SmsBilling helper, sends
 * the message through the wireless messaging API and advances the purchase. Mode 0 unlocks the
 * game: SIM type 1 needs one message, other SIMs need two (buyStage 0, then 1, then 2), and
 * saveState() stores the progress in the "buyGame" record store, which loadState() reads or
 * creates. Mode 1 is a second purchase that refills the player's hp and mp.
 */
import billing.sms.core.SmsBilling;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class PurchaseScreen implements Runnable
{

    /**
     * Set to true when the player confirms a successful result with the left soft key.
     */
    public static boolean purchaseDone = false;
    /**
     * Read by run(); when true, the new thread sends the message at once.
     */
    public boolean autoStart = true;
    /**
     * Scrolling lines drawn in state 1, the single-message screen for SIM type 1.
     */
    private static final String buyShow[] = {
        "\u8FFD\u67E5\u540C\u4F34\u53DB\u53D8", "\u7684\u539F\u56E0,\u63ED\u7A7F", "\u9B54\u738B\u964D\u751F\u7684\u9634\u8C0B", "\u8DDF\u968F\u4E3B\u89D2\u7F57\u6770\u7684", "\u811A\u6B65,\u8E0F\u4E0A\u5F81\u8ba8", "\u6076\u9B54\u57CE\u7684\u4E0D\u5F52\u8DEF", "\u53EA\u9700\u4FE1\u606F\u8D394\u5143", "\u9700\u53D1\u9001\u4E00\u6761\u77ED\u4FE1", "4\u5143/\u6761", "\u4E0D\u542B\u901A\u8BAF\u8D39", "\u91CD\u65B0\u8FDB\u5165\u6E38\u620F\u540E", "\u65E0\u9700\u518D\u6B21\u4ED8\u8D39"
    };
    /**
     * Scrolling lines for state 5, shown at buyStage 0 on other SIMs.
     */
    private static final String buyShow2[] = {
        "\u8FFD\u67E5\u540C\u4F34\u53DB\u53D8", "\u7684\u539F\u56E0,\u63ED\u7A7F", "\u9B54\u738B\u964D\u751F\u7684\u9634\u8C0B", "\u8DDF\u968F\u4E3B\u89D2\u7F57\u6770\u7684", "\u811A\u6B65,\u8E0F\u4E0A\u5F81\u8ba8", "\u6076\u9B54\u57CE\u7684\u4E0D\u5F52\u8DEF", "\u603B\u8D44\u8D394\u5143", "\u9700\u53D1\u9001\u4E24\u6761\u77ED\u4FE1", "2\u5143/\u6761", "\u4E0D\u542B\u901A\u8BAF\u8D39", "\u91CD\u65B0\u8FDB\u5165\u6E38\u620F\u540E", "\u65E0\u9700\u518D\u6B21\u4ED8\u8D39"
    };
    /**
     * Scrolling lines for state 7, shown at buyStage 1.
     */
    private static final String buyShow3[] = {
        "\u8FFD\u67E5\u540C\u4F34\u53DB\u53D8", "\u7684\u539F\u56E0,\u63ED\u7A7F", "\u9B54\u738B\u964D\u751F\u7684\u9634\u8C0B", "\u8DDF\u968F\u4E3B\u89D2\u7F57\u6770\u7684", "\u811A\u6B65,\u8E0F\u4E0A\u5F81\u8ba8", "\u6076\u9B54\u57CE\u7684\u4E0D\u5F52\u8DEF", "\u53EA\u9700\u4FE1\u606F\u8D394\u5143", "\u5DF2\u6210\u529F\u53D1\u90011\u6761", "\u8FD8\u9700\u53D1\u9001\u4E00\u6761\u77ED\u4FE1", "2\u5143/\u6761", "\u4E0D\u542B\u901A\u8BAF\u8D39", "\u91CD\u65B0\u8FDB\u5165\u6E38\u620F\u540E", "\u65E0\u9700\u518D\u6B21\u4ED8\u8D39"
    };
    /**
     * Scrolling lines for state 8, the mode 1 purchase.
     */
    private static final String buyShow4[] = {
        "\u6B7B\u4EA1\u590D\u6D3B", "\u53EA\u9700\u4FE1\u606F\u8D392\u5143", "\u9700\u53D1\u9001\u4E00\u6761\u77ED\u4FE1", "2\u5143/\u6761", "\u4E0D\u542B\u901A\u8BAF\u8D39"
    };
    /**
     * Lines drawn centered in state 3 after a successful send.
     */
    private static final String buyShow5[] = {
        "", "\u8D2D\u4E70\u6210\u529F", "\u8BF7\u6CE8\u610F\u5B58\u76D8", "", "", ""
    };
    public static GameCanvas gameCanvas;
    public static int TEXT_TOP = 10;
    // Number of purchase messages sent so far; 2 means the game is unlocked
    public static byte buyStage = 0;
    /**
     * Set to true on leaving state 0 for the confirm screen, and to false after a confirmed
     * success.
     */
    public static boolean inPurchase = false;
    static PurchaseScreen purchaseScreen;
    public static final int MODE_FIRST = 0;
    public static final int MODE_SECOND = 1;
    /**
     * 0 is the unlock purchase and 1 the second purchase; it picks the message prepareSms() builds
     * and what sendSms() does on success.
     */
    public static int mode = 0;
    public static String smsBody;
    public static String smsAddress;
    /**
     * Fixed layout size; the scroll restart position is screenHeight - 40 = 280.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    /**
     * Drawn centered in state 2 while the worker thread sends.
     */
    private static final String sendingText[] = {
        "", "", "", "", "", "\u6B63\u5728\u53D1\u9001\u77ED\u4FE1", "\u8BF7\u7A0D\u5019\u2026\u2026", ""
    };
    /**
     * Drawn in state 4; reset() blanks its last four entries (indexes 5 to 8 of 9).
     */
    private static final String failedText[] = {
        "", "", "\u8D2D\u4E70\u5931\u8D25", "\u662F\u5426\u91CD\u65B0\u53D1\u9001", "", "", "", "", ""
    };
    public static boolean sendFailed = false;
    static boolean bought = false;
    private static String inputText = "";
    public static String resultText = "";
    public static String extraText = "";
    /**
     * The code mostly uses literals for this value; some constants below share values (STATE_INTRO
     * and STATE_START are 0, STATE_SENDING and STATE_LOADING are 2).
     */
    public static int state = 1;
    public static final int STATE_INTRO = 0;
    public static final int STATE_CONFIRM = 1;
    public static final int STATE_SCROLL_PRICE = 5;
    public static final int STATE_SCROLL_FREE = 7;
    public static final int STATE_SCROLL_SUCCESS = 8;
    public static final int STATE_SENDING = 2;
    public static final int STATE_RESULT = 3;
    public static final int STATE_FAILED = 4;
    public static final int STATE_START = 0;
    /**
     * Returned by handleKey() when the right soft key leaves a price screen.
     */
    public static final int KEY_BACK = -2;
    public static final int STATE_SCROLL_CONFIRM = 6;
    static MainMidlet midlet;
    static SmsBilling sim;
    /**
     * Y of the first scrolling line; it starts at 280 and drops 2 pixels per paint.
     */
    public static int scrollY = screenHeight - 40;
    static final int STATE_LOADING = 2;

    /**
     * Each instance starts its own thread, so creating one starts a send when autoStart is true.
     */
    public PurchaseScreen()
    {
        (new Thread(this)).start();
    }

    /**
     * Picks the first screen of the unlock purchase: SIM type 1 gets state 1 whatever buyStage is,
     * other SIMs get state 5 at buyStage 0 or state 7 at buyStage 1, and at buyStage 2 state is
     * left as it was.
     */
    public static void startPurchase()
    {
        mode = 0;
        scrollY = screenHeight - 40;
        if(sim == null)
            sim = new SmsBilling(midlet);
        if(sim.getSimType() == 1)
        {
            state = 1;
            return;
        }
        if(buyStage == 0)
        {
            state = 5;
            return;
        }
        if(buyStage == 1)
            state = 7;
    }

    /**
     * Shows state 8 for the mode 1 purchase, creating the billing helper if needed.
     */
    public static void openSecondPurchase()
    {
        if(sim == null)
            sim = new SmsBilling(midlet);
        mode = 1;
        scrollY = screenHeight - 40;
        state = 8;
    }

    public static int parseInt(String s)
    {
        // Integer.valueOf throws NumberFormatException for text that is not a decimal integer.
        return Integer.valueOf(s).intValue();
    }

    /**
     * SIM type 1 takes both body and address from getSmsInfo (index 1 in mode 0, 2 in mode 1).
     * Other SIMs take the address from getSmsTarget and build the body below. Any exception is
     * swallowed, leaving smsBody and smsAddress at their earlier values.
     */
    public static void prepareSms()
    {
        String info[] = null;
        try
        {
            if(mode == 0)
            {
                if(sim.getSimType() == 1)
                {
                    info = sim.getSmsInfo(1, 183);
                    smsBody = info[0];
                } else
                {
                    info = sim.getSmsTarget(4);
                    // Space-separated body: a fixed prefix, then device id, subscriber id, handset
                    // model, platform and version, with the mode code "01" repeated and a closing
                    // token; mode 1 uses "02".
                    smsBody = (new StringBuffer()).append("1 183 102 Z600 ").append(sim.getDeviceId()).append(" ").append(sim.getSubscriberId()).append(" ").append(sim.getHandsetModel()).append(" ").append(sim.getPlatform()).append(" ").append(sim.getVersion()).append(" 01").append(" 01").append(" Z600").toString();
                    System.out.println("\u53D1\u9001\u77ED\u4FE1");
                }
            } else
            if(sim.getSimType() == 1)
            {
                info = sim.getSmsInfo(2, 183);
                smsBody = info[0];
            } else
            {
                info = sim.getSmsTarget(2);
                smsBody = (new StringBuffer()).append("1 183 102 Z600 ").append(sim.getDeviceId()).append(" ").append(sim.getSubscriberId()).append(" ").append(sim.getHandsetModel()).append(" ").append(sim.getPlatform()).append(" ").append(sim.getVersion()).append(" 02").append(" 02").append(" Z600").toString();
            }
            smsAddress = info[1];
        }
        catch(Exception exception) { }
    }

    public static void sendSms()
    {
        prepareSms();
        smsAddress = (new StringBuffer()).append("sms://").append(smsAddress).toString();
        try
        {
            // Opening and sending block, which is why this runs on the worker thread started by
            // the constructor.
            MessageConnection connection = (MessageConnection)Connector.open(smsAddress);
            TextMessage message = (TextMessage)connection.newMessage("text");
            message.setPayloadText(smsBody);
            connection.send(message);
            connection.close();
            if(sim == null)
                sim = new SmsBilling(midlet);
            // On success in mode 0, SIM type 1 goes straight to buyStage 2. Other SIMs go from 0
            // to 1 and show state 7 for the second message, then from 1 to 2. Each mode 0 success
            // is saved.
            if(mode == 0)
            {
                if(sim.getSimType() == 1)
                {
                    bought = true;
                    buyStage = 2;
                    state = 3;
                } else
                if(buyStage == 0)
                {
                    buyStage = 1;
                    state = 7;
                    scrollY = screenHeight - 40;
                } else
                if(buyStage == 1)
                {
                    bought = true;
                    buyStage = 2;
                    state = 3;
                }
                saveState();
            } else
            if(mode == 1)
            {
                // A mode 1 success refills hp and mp if a player exists.
                state = 3;
                if(gameCanvas.player != null)
                {
                    gameCanvas.player.hp = gameCanvas.player.maxHp;
                    gameCanvas.player.mp = gameCanvas.player.maxMp;
                }
            }
        }
        catch(Exception exception)
        {
            // Any failure in opening, building or sending leads to state 4, where the player can
            // retry or go back.
            sendFailed = true;
            state = 4;
            exception.printStackTrace();
        }
    }

    public void run()
    {
        if(autoStart)
            sendSms();
    }

    /**
     * Writes buyStage as the first byte of record 1 in "buyGame". Because the store is opened with
     * create=false, it only succeeds once loadState() has created it; errors are only printed.
     */
    protected static void saveState()
    {
        RecordStore store = null;
        byte data[] = new byte[2];
        try
        {
            store = RecordStore.openRecordStore("buyGame", false);
            data[0] = buyStage;
            store.setRecord(1, data, 0, 1);
            store.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Reads buyStage from record 1, and bought is true only when it equals 2. If the store does
     * not exist, it creates it with a one-byte record holding 0, sets bought to false and then
     * calls saveState() to write the current buyStage.
     */
    protected static boolean loadState()
    {
        RecordStore store = null;
        byte data[] = new byte[1];
        try
        {
            store = RecordStore.openRecordStore("buyGame", false);
            data = store.getRecord(1);
            bought = data[0] == 2;
            buyStage = data[0];
        }
        catch(RecordStoreNotFoundException notFound)
        {
            try
            {
                store = RecordStore.openRecordStore("buyGame", true);
                store.addRecord(data, 0, 1);
                store.closeRecordStore();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            bought = false;
            saveState();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return bought;
    }

    // -6 and -7 are the left and right soft keys
    protected static int handleKey(int key)
    {
        // Returns STATE_SCROLL_CONFIRM (6) after a finished or already-made purchase, KEY_BACK
        // (-2) when leaving a price screen, and 0 otherwise.
        switch(state)
        {
        case 0: // '\0'
            // Checks the stored progress first so that a game already bought skips straight to
            // state 6.
            loadState();
            if(bought)
            {
                state = STATE_SCROLL_CONFIRM;
                return STATE_SCROLL_CONFIRM;
            }
            inPurchase = true;
            state = STATE_CONFIRM;
            scrollY = screenHeight - 40;
            return 0;

        // All four price screens share keys: left switches to state 2 and starts a worker thread,
        // right returns to the title and refills the player.
        case 1: // '\001'
        case 5: // '\005'
        case 7: // '\007'
        case 8: // '\b'
            if(key == -6)
            {
                state = STATE_SENDING;
                if(sim == null)
                    sim = new SmsBilling(midlet);
                purchaseScreen = new PurchaseScreen();
            }
            if(key == -7)
            {
                gameCanvas.returnToTitle();
                if(gameCanvas.player != null)
                {
                    gameCanvas.player.hp = gameCanvas.player.maxHp;
                    gameCanvas.player.mp = gameCanvas.player.maxMp;
                }
                return KEY_BACK;
            }
            break;

        case 3: // '\003'
            // Drops the instance, since its worker has finished by the time states 3 or 4 are set.
            purchaseScreen = null;
            if(key == -6)
            {
                // reset() sets state to 0, which is overwritten with 6 just after.
                reset();
                inPurchase = false;
                purchaseDone = true;
                sendFailed = false;
                state = STATE_SCROLL_CONFIRM;
                // Mode 0 records buyStage 2 and hands control back through GameCanvas.transitionX
                // and screenState 2. Mode 1 makes the player invincible for 100 ticks in state 0
                // and sets screenState 4.
                if(mode == 0)
                {
                    buyStage = 2;
                    GameCanvas.transitionX = 55;
                    GameCanvas.screenState = 2;
                } else
                {
                    gameCanvas.player.invincible = true;
                    gameCanvas.player.invincibleTimer = 100;
                    gameCanvas.player.setState(0);
                    GameCanvas.screenState = 4;
                }
                return STATE_SCROLL_CONFIRM;
            }
            break;

        case 4: // '\004'
            purchaseScreen = null;
            if(key == -6)
            {
                // The left key retries by going back to the price screen that matches the current
                // progress and restarting the scroll.
                if(mode == 0)
                {
                    if(sim.getSimType() == 1)
                        state = STATE_CONFIRM;
                    else
                    if(buyStage == 0)
                        state = STATE_SCROLL_PRICE;
                    else
                    if(buyStage == 1)
                        state = STATE_SCROLL_FREE;
                } else
                    state = STATE_SCROLL_SUCCESS;
                scrollY = screenHeight - 40;
                break;
            }
            if(key == -7)
            {
                gameCanvas.returnToTitle();
                if(gameCanvas.player != null)
                {
                    gameCanvas.player.hp = gameCanvas.player.maxHp;
                    gameCanvas.player.mp = gameCanvas.player.maxMp;
                }
            }
            break;
        }
        return 0;
    }

    /**
     * Clears the input and result text and blanks the last four entries of failedText.
     */
    static void reset()
    {
        state = 0;
        inputText = "";
        resultText = "";
        failedText[failedText.length - 4] = "";
        failedText[failedText.length - 3] = "";
        failedText[failedText.length - 2] = "";
        failedText[failedText.length - 1] = "";
    }

    public static void paint(Graphics g)
    {
        // Face 0, style 0 and size 8 are the MIDP system face, plain style and small size.
        g.setFont(Font.getFont(0, 0, 8));
        switch(state)
        {
        // Lines are 20 pixels apart from scrollY, and lineY ends as the last line's y. With 12
        // lines it restarts at 280 once scrollY falls to -200, after 240 paints.
        case 1: // '\001'
        {
            drawBackground(g);
            int lineY = 0;
            g.setColor(0xffffff);
            for(int line = 0; line < buyShow.length; line++)
            {
                lineY = line * 20 + scrollY;
                g.drawString(buyShow[line], 5, lineY, 20);
            }

            scrollY -= 2;
            if(lineY <= 20)
                scrollY = screenHeight - 40;
            // Black bars over the top and bottom 40 pixels hide the text outside the middle band;
            // the two labels are drawn on the bottom bar with anchor 36 (BOTTOM|LEFT).
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, 40);
            g.fillRect(0, screenHeight - 40, screenWidth, screenHeight);
            g.setColor(0xffff00);
            g.drawString("\u662F", 2, screenHeight - 5, 36);
            String noText = "\u5426";
            int noWidth = g.getFont().stringWidth(noText);
            // The right label is right-aligned by subtracting its measured width from the screen
            // edge.
            g.drawString(noText, (screenWidth - 2) - noWidth, screenHeight - 5, 36);
            return;
        }

        // Same scrolling layout as state 1, using the state 5 lines.
        case 5: // '\005'
        {
            drawBackground(g);
            int lineY = 0;
            g.setColor(0xffffff);
            for(int line = 0; line < buyShow2.length; line++)
            {
                lineY = line * 20 + scrollY;
                g.drawString(buyShow2[line], 5, lineY, 20);
            }

            scrollY -= 2;
            if(lineY <= 20)
                scrollY = screenHeight - 40;
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, 40);
            g.fillRect(0, screenHeight - 40, screenWidth, screenHeight);
            g.setColor(0xffff00);
            g.drawString("\u662F", 2, screenHeight - 5, 36);
            String noText = "\u5426";
            int noWidth = g.getFont().stringWidth(noText);
            g.drawString(noText, (screenWidth - 2) - noWidth, screenHeight - 5, 36);
            return;
        }

        // Same scrolling layout, using the state 7 lines.
        case 7: // '\007'
        {
            drawBackground(g);
            int lineY = 0;
            g.setColor(0xffffff);
            for(int line = 0; line < buyShow3.length; line++)
            {
                lineY = line * 20 + scrollY;
                g.drawString(buyShow3[line], 5, lineY, 20);
            }

            scrollY -= 2;
            if(lineY <= 20)
                scrollY = screenHeight - 40;
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, 40);
            g.fillRect(0, screenHeight - 40, screenWidth, screenHeight);
            g.setColor(0xffff00);
            g.drawString("\u662F", 2, screenHeight - 5, 36);
            String noText = "\u5426";
            int noWidth = g.getFont().stringWidth(noText);
            g.drawString(noText, (screenWidth - 2) - noWidth, screenHeight - 5, 36);
            return;
        }

        // Same scrolling layout, using the state 8 lines.
        case 8: // '\b'
        {
            drawBackground(g);
            int lineY = 0;
            g.setColor(0xffffff);
            for(int line = 0; line < buyShow4.length; line++)
            {
                lineY = line * 20 + scrollY;
                g.drawString(buyShow4[line], 5, lineY, 20);
            }

            scrollY -= 2;
            if(lineY <= 20)
                scrollY = screenHeight - 40;
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, 40);
            g.fillRect(0, screenHeight - 40, screenWidth, screenHeight);
            g.setColor(0xffff00);
            g.drawString("\u662F", 2, screenHeight - 5, 36);
            String noText = "\u5426";
            int noWidth = g.getFont().stringWidth(noText);
            g.drawString(noText, (screenWidth - 2) - noWidth, screenHeight - 5, 36);
            return;
        }

        // No key labels are drawn, since handleKey() ignores keys in state 2; anchor 17 is
        // TOP|HCENTER.
        case 2: // '\002'
            drawBackground(g);
            g.setColor(0xffffff);
            for(int line = 0; line < sendingText.length; line++)
                g.drawString(sendingText[line], screenWidth / 2, TEXT_TOP + line * 20, 17);

            return;

        // Failure screen with labels for both soft keys, which handleKey() handles in state 4.
        case 4: // '\004'
        {
            drawBackground(g);
            g.setColor(0xffffff);
            for(int line = 0; line < failedText.length; line++)
                g.drawString(failedText[line], screenWidth / 2, TEXT_TOP + line * 20, 17);

            g.setColor(0xffff00);
            g.drawString("\u786E\u8BA4", 2, screenHeight - 5, 36);
            String backText = "\u8FD4\u56DE";
            int backWidth = g.getFont().stringWidth(backText);
            g.drawString(backText, (screenWidth - 2) - backWidth, screenHeight - 5, 36);
            return;
        }

        // Only the left label is drawn, because state 3 reacts only to the left soft key.
        case 3: // '\003'
            drawBackground(g);
            g.setColor(0xffffff);
            for(int line = 0; line < buyShow5.length; line++)
                g.drawString(buyShow5[line], screenWidth / 2, TEXT_TOP + line * 20, 17);

            g.setColor(0xffff00);
            g.drawString(" ", screenWidth / 2, TEXT_TOP + 100 + 40, 17);
            g.setColor(0xffff00);
            g.drawString("\u786E\u8BA4", 2, screenHeight - 5, 36);
            return;
        }
    }

    /**
     * Resets the clip to the full screen before clearing it to black, so an earlier clip cannot
     * limit the clear.
     */
    private static void drawBackground(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

}
