/*
 * Runs a menu as a state machine. The current screen is held in state, which paint reads to draw
 * it and onKey reads to interpret key codes. Layout 1 acts as the title menu, with an intro
 * animation, seven items, starting or continuing a game, and exit. Layout 2 is a five-item menu
 * that can return to the title. paint also advances animation counters, so the intro frames and
 * the unfolding help and about panels move one step per paint call. Starting, continuing or
 * leaving a game configures the midlet's canvas, then calls releaseResources and detaches or
 * replaces this menu, after which it must not be painted.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen {
    /**
     * Number of text lines per page in the help and about panels; a page key moves listOffset by
     * this amount, and the page hints in paint compare against it.
     */
    int pageStep = 7;
    Sprite2 sprite;
    Image logoImage = null;
    MainMidlet midlet;
    /**
     * 1 for the title menu, 2 for the menu that can return to the title. It chooses the start
     * state, the item count, grid or list navigation in onKey, and the state that Back returns to.
     */
    byte layout;
    /**
     * Current screen: -1 intro animation, 0 main list, 1 sound settings, 2 go-online-and-quit
     * confirmation, 3 continue-or-new choice, 4 help panel, 5 about panel, 6 exit confirmation, 7
     * more-games popup, 8 two-item menu, 9 return-to-title confirmation.
     */
    int state;
    /**
     * Highlighted item, 1-based on the main list (1 to maxSelection). Screens 3 and 8 reuse it as
     * 0 or 1, which is why resuming from state 8 sets it back to 1.
     */
    byte selection = 1;
    /**
     * Item count: 7 for layout 1, 5 for layout 2 and 0 for any other layout. Navigation wraps
     * against it, and screen 3 places its frames after it.
     */
    byte maxSelection;
    /**
     * Index into sprite.frameSets; the length of that frame set bounds the intro animation in
     * state -1.
     */
    int frameIndex;
    /**
     * Intro frame being drawn; advanced once per paint and reset to 0 when the intro ends.
     */
    int frameCounter = 0;
    /**
     * Help/about panel phase: 0 opening, 1 open and scrollable, 2 closing. onKey acts on panel
     * keys only in phase 1.
     */
    int subState = 0;
    int reserved = 0;
    Image popupImage;
    /**
     * Panel size from 0 (collapsed) to 12 (full). Opening adds 2 per paint and closing removes 1.
     */
    int panelStep;
    /**
     * First visible text line of the open panel. It only changes by pageStep and is clamped at 0,
     * so it stays a multiple of pageStep, and closing resets it to 0.
     */
    int listOffset;
    boolean dirty;
    TextLayout helpPanel;
    TextLayout aboutPanel;
    /**
     * Two versions of the control help: entry 0 describes the touch keys and entry 1 the keypad.
     * The constructor lays out entry 1.
     */
    String[] helpTexts = {"【按键操作】/触摸上键：上跳跃/触摸下键：无/触摸左键：向左/触摸右键：向右/触摸确定键：确定和攻击/触摸0键：重击（击晕）/触摸*:释放必杀技能/触摸1键：左跳/触摸3键：右跳/触摸左软键：系统菜单/特定场合使用按键：/触摸7键：空中向下攻击/或踹倒敌人，障碍物/触摸9键：用绳索拉敌人/每次切关自动保存进度", "【按键操作】/2键或上键：上跳跃/8键或下键：/从墙壁上下跳/4键或左键：向左/6键或右键：向右/5键或确定键：确定和攻击/0键：重击（击晕）/*:释放必杀技能/1键：左跳/3键：右跳/左软键：系统菜单/特定场合使用按键：/7键：空中向下攻击/或踹倒敌人，障碍物/9键：用绳索拉敌人/每次切关自动保存进度"};
    String aboutText = "内容提供：星河游戏/工作室/版本号：1.0/发行商：示例发行/客服电话：000-00000000/客服邮箱：support@studio.example";
    boolean visible;
    public static final byte ITEM_ONE = 1;
    public static final byte ITEM_TWO = 2;
    public static final byte ITEM_FIVE = 5;
    public static final byte ITEM_FOUR = 4;
    public static final byte ITEM_SIX = 6;
    public static final byte ITEM_SEVEN = 7;
    public static final byte ITEM_THREE = 3;
    public static final byte SLOT_ONE = 1;
    public static final byte SLOT_FOUR = 4;
    public static final byte SLOT_TWO = 2;
    public static final byte SLOT_FIVE = 5;
    public static final byte SLOT_THREE = 3;
    public static final byte MODE_ONE = 1;
    public static final byte MODE_TWO = 2;
    public static final byte MODE_THREE = 3;

    /**
     * Stores the collaborators and picks the starting state and item count from layout. Both text
     * panels and the logo are prepared here, so paint loads nothing; the help text is wrapped to
     * width 220 and the about text to 200.
     */
    public MenuScreen(Sprite2 sprite2, MainMidlet midlet, byte layout) {
        this.midlet = midlet;
        this.sprite = sprite2;
        this.layout = layout;
        // Layout 1 starts in state -1 so the intro animation plays first, while layout 2 opens
        // straight on the list. Any other layout keeps state 0 and maxSelection 0.
        if (this.layout == 1) {
            this.state = -1;
            this.maxSelection = 7;
        } else if (this.layout == 2) {
            this.state = 0;
            this.maxSelection = 5;
        }
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.helpPanel = new TextLayout(font);
        this.helpPanel.setText(this.helpTexts[1], 220, 0);
        this.aboutPanel = new TextLayout(font);
        this.aboutPanel.setText(this.aboutText, 200, 0);
        this.logoImage = ImageLoader.load("/gameName.png");
    }

    // Stretches the image to w x h, first column by column, then row by row.
    Image scaleImage(Image back, int w, int h) {
        // The first pass stretches only horizontally, so the intermediate image keeps the source
        // height.
        Image tmpImage = Image.createImage(w, back.getHeight());
        Graphics g = tmpImage.getGraphics();
        g.setColor(0);
        // The intermediate image is filled black first, so any transparent source pixels come out
        // black.
        g.fillRect(0, 0, tmpImage.getWidth(), tmpImage.getHeight());
        short b = 0;
        while (b < w) {
            g.setClip(b, 0, 1, tmpImage.getHeight());
            // With the clip set to column b, the source is shifted so that its column
            // (sourceWidth*b)/w lands on b. For a 120-wide source and w 240, b 10 draws at x 5 and
            // shows source column 5. Widening repeats columns; narrowing skips them.
            g.drawImage(back, b - (((back.getWidth() * b) / w)), 0, 0);
            b = (short) (b + 1);
        }
        Image back2 = Image.createImage(w, h);
        Graphics g2 = back2.getGraphics();
        short c = 0;
        while (c < h) {
            g2.setClip(0, c, w, 1);
            // The same mapping is applied vertically: row c of the result shows row
            // (sourceHeight*c)/h of the stretched image. For example, source height 160 and h 320
            // show row 50 at row 100.
            g2.drawImage(tmpImage, 0, c - (((back.getHeight() * c) / h)), 0);
            c = (short) (c + 1);
        }
        return back2;
    }

    /**
     * Draws the screen for the current state. In states -1, 4 and 5 it also moves the animation on
     * by one step, so those effects run at the paint rate. All positions assume a 240x320 screen
     * centred on (120, 160).
     */
    public void paint(Graphics g) {
        switch (this.state) {
            // Intro: draws frame frameCounter, then advances it. When the counter reaches the
            // length of the frame set, it wraps to 0 and state moves from -1 to 0, the main list.
            case -1:
                this.sprite.drawFrame(120, 160, 0, this.frameCounter, 0, g);
                this.frameCounter++;
                if (this.frameCounter >= this.sprite.frameSets[this.frameIndex].length) {
                    this.frameCounter = 0;
                    this.state++;
                    return;
                }
                return;
            case 0:
                // Title list: the highlight is frame selection+2, so item 1 uses frame 3 and item
                // 7 uses frame 9.
                if (this.layout == 1) {
                    this.sprite.drawFrame(120, 160, 0, 9, 0, g);
                    // Anchor 33 is HCENTER|BOTTOM, so the logo hangs centred on the bottom edge of
                    // the screen.
                    g.drawImage(this.logoImage, 120, 320, 33);
                    this.sprite.drawFrame(120, 160, this.selection + 2, 0, 0, g);
                    return;
                } else if (this.layout == 2) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    this.sprite.drawFrame(120, 160, 0, 0, 0, g);
                    this.sprite.drawFrame(120, 160, 1, 0, 0, g);
                    // Item 4 is the music toggle and has two frames, 5 for music off and 6 for on.
                    // Item 5 therefore moves to frame 7, and items 1 to 3 use selection+1, frames
                    // 2 to 4.
                    if (this.selection == 4) {
                        if (!GameCanvas.musicEnabled) {
                            this.sprite.drawFrame(120, 160, this.selection + 1, 0, 0, g);
                        } else {
                            this.sprite.drawFrame(120, 160, this.selection + 2, 0, 0, g);
                        }
                    } else if (this.selection == 5) {
                        this.sprite.drawFrame(120, 160, this.selection + 2, 0, 0, g);
                    } else {
                        this.sprite.drawFrame(120, 160, this.selection + 1, 0, 0, g);
                    }
                    return;
                } else {
                    return;
                }
            // Sound settings: the second layer shows music off or on. Back is drawn at the right
            // because the right soft key leaves this screen in onKey.
            case 1:
                this.sprite.drawFrame(120, 160, 0, 0, 0, g);
                if (!GameCanvas.musicEnabled) {
                    this.sprite.drawFrame(120, 160, 1, 0, 0, g);
                } else {
                    this.sprite.drawFrame(120, 160, 2, 0, 0, g);
                }
                g.setColor(16711680);
                g.drawString("返回", 240, 220, 40);
                return;
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("连接网络", 90, 152, 0);
                g.drawString("并退出游戏？", 80, 182, 0);
                // Anchor 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM, so "no" and "yes" sit in the
                // lower corners that match the left and right soft keys in onKey.
                g.drawString("否", 0, 316, 36);
                g.drawString("是", 240, 316, 40);
                return;
            // Two-choice screen with selection 0 or 1. Its frames come after the item frames, at
            // maxSelection+3 or +4, which for the title layout is 10 or 11.
            case 3:
                if (this.selection == 0) {
                    this.sprite.drawFrame(120, 160, 0, 11, 0, g);
                    this.sprite.drawFrame(120, 160, this.maxSelection + 3, 0, 0, g);
                    return;
                }
                this.sprite.drawFrame(120, 160, 0, 11, 0, g);
                this.sprite.drawFrame(120, 160, this.maxSelection + 4, 0, 0, g);
                return;
            case 4:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0);
                // The clip grows with panelStep, from a 40x0 strip at the centre (panelStep 0) to
                // 10, 40, 220, 240 at panelStep 12. That is the exact rectangle filled below, so
                // the panel appears to unfold. The outline uses the same formula.
                g.setClip(120 - (((this.panelStep * 90) / 12) + 20), 160 - (((this.panelStep * 120) / 12)), (((this.panelStep * 90) / 6) + 40), ((this.panelStep * 120) / 6));
                ImageLoader.fillAlphaRect(g, 10, 40, 220, 240, -872415232);
                g.setClip(0, 0, 240, 320);
                g.setColor(16514786);
                g.drawRect(120 - (((this.panelStep * 90) / 12) + 20), 160 - (((this.panelStep * 120) / 12)), (((this.panelStep * 90) / 6) + 40), ((this.panelStep * 120) / 6));
                // Opening draws the current size, then grows it by 2. It paints at 0, 2, …, 10 and
                // switches to the open phase after the sixth paint, so the first open paint is at
                // full size.
                if (this.subState == 0) {
                    this.panelStep += 2;
                    if (this.panelStep >= 12) {
                        this.subState = 1;
                        return;
                    }
                    return;
                } else if (this.subState == 1) {
                    g.drawString("返回", 240, 316, 40);
                    this.sprite.draw(110, -58, 5, 0, g);
                    g.setClip(0, 0, 240, 320);
                    // The text is shifted up 20 pixels for each line in listOffset, so one page of
                    // 7 lines moves it by 140 pixels.
                    this.helpPanel.drawAndCheck(g, 120, 60 - (this.listOffset * 20), 20, 60, 200, 1);
                    // No page hints are drawn when all the text fits on the first page.
                    if (this.listOffset == 0 && this.listOffset + this.pageStep >= this.helpPanel.totalLines) {
                        return;
                    }
                    // The last page offers only page-up, the first only page-down, and pages in
                    // between offer both. With 16 lines and pageStep 7, offsets 0, 7 and 14 show
                    // down, both, and up, because 14 is at least 16-7 = 9.
                    if (this.listOffset >= this.helpPanel.totalLines - this.pageStep) {
                        g.drawString("上翻", 50, 296, 0);
                        return;
                    } else if (this.listOffset == 0) {
                        g.drawString("下翻", 90, 296, 0);
                        return;
                    } else {
                        g.drawString("上翻", 50, 296, 0);
                        g.drawString("下翻", 90, 296, 0);
                        return;
                    }
                } else if (this.subState == 2) {
                    // Closing takes one step per frame, 13 frames from 12, then hands back to the
                    // state this layout starts in. panelStep and subState are reset so the next
                    // open starts collapsed.
                    this.panelStep--;
                    if (this.panelStep < 0) {
                        this.panelStep = 0;
                        this.subState = 0;
                        if (this.layout == 1) {
                            this.state = -1;
                            return;
                        } else if (this.layout == 2) {
                            this.state = 0;
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                } else {
                    return;
                }
            // About panel: it unfolds, pages and closes exactly as the help panel in state 4; only
            // the title frame and the text differ.
            case 5:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0);
                g.setClip(120 - (((this.panelStep * 90) / 12) + 20), 160 - (((this.panelStep * 120) / 12)), (((this.panelStep * 90) / 6) + 40), ((this.panelStep * 120) / 6));
                ImageLoader.fillAlphaRect(g, 10, 40, 220, 240, -872415232);
                g.setClip(0, 0, 240, 320);
                g.setColor(16514786);
                g.drawRect(120 - (((this.panelStep * 90) / 12) + 20), 160 - (((this.panelStep * 120) / 12)), (((this.panelStep * 90) / 6) + 40), ((this.panelStep * 120) / 6));
                if (this.subState == 0) {
                    this.panelStep += 2;
                    if (this.panelStep >= 12) {
                        this.subState = 1;
                        return;
                    }
                    return;
                } else if (this.subState == 1) {
                    g.drawString("返回", 240, 316, 40);
                    this.sprite.draw(110, -58, 6, 0, g);
                    g.setClip(0, 0, 240, 320);
                    this.aboutPanel.drawAndCheck(g, 120, 60 - (this.listOffset * 20), 20, 60, 200, 1);
                    if (this.listOffset == 0 && this.listOffset + this.pageStep >= this.aboutPanel.totalLines) {
                        return;
                    }
                    if (this.listOffset >= this.aboutPanel.totalLines - this.pageStep) {
                        g.drawString("上翻", 50, 296, 0);
                        return;
                    } else if (this.listOffset == 0) {
                        g.drawString("下翻", 90, 296, 0);
                        return;
                    } else {
                        g.drawString("上翻", 50, 296, 0);
                        g.drawString("下翻", 90, 296, 0);
                        return;
                    }
                } else if (this.subState == 2) {
                    this.panelStep--;
                    if (this.panelStep < 0) {
                        this.panelStep = 0;
                        this.subState = 0;
                        if (this.layout == 1) {
                            this.state = -1;
                            return;
                        } else if (this.layout == 2) {
                            this.state = 0;
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                } else {
                    return;
                }
            // Exit confirmation; in onKey state 6 the right soft key answers yes.
            case 6:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("确认退出", 120, 160, 17);
                g.drawString("否", 0, 316, 36);
                g.drawString("是", 240, 316, 40);
                return;
            // More-games popup. Anchor 3 centres the image on the screen, and the labels match
            // onKey state 7: left confirms, right quits.
            case 7:
                g.setClip(0, 0, 240, 320);
                g.drawImage(this.popupImage, 120, 160, 3);
                g.setColor(16777215);
                g.setClip(0, 0, 240, 320);
                g.drawString("更多精彩游戏", 120, 140, 17);
                g.drawString("尽在游戏频道", 120, 160, 17);
                g.drawString("wap.games.example", 120, 180, 17);
                g.drawString("确认", 0, 316, 36);
                g.drawString("退出", 240, 316, 40);
                return;
            // Two-item menu: the highlight is frame selection+8, so selection 0 and 1 use frames 8
            // and 9.
            case 8:
                this.sprite.drawFrame(120, 160, 0, 0, 0, g);
                this.sprite.drawFrame(120, 160, this.selection + 8, 0, 0, g);
                return;
            // Confirmation before going back to the title menu; onKey state 9 treats the right
            // soft key as yes.
            case 9:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("确认回主菜单", 120, 160, 17);
                g.drawString("否", 0, 316, 36);
                g.drawString("是", 240, 316, 40);
                return;
            default:
                return;
        }
    }

    /**
     * Interprets one key code for the current state: it moves the highlight, switches state, or
     * leaves the menu. It writes the same state, selection, subState and listOffset fields that
     * paint draws from, so each change shows on the next paint.
     */
    public void onKey(int key) {
        switch (this.state) {
            case 0:
                // The key tests are nested. A key that is not up falls through to the down test,
                // then left, right and finally the select keys; every branch returns, so one key
                // triggers at most one action.
                if (key != GameCanvas.KEY_NUM2 && key != GameCanvas.KEY_UP) {
                    if (key != GameCanvas.KEY_NUM8 && key != GameCanvas.KEY_DOWN) {
                        if (key != GameCanvas.KEY_NUM4 && key != GameCanvas.KEY_LEFT) {
                            if (key != GameCanvas.KEY_NUM6 && key != GameCanvas.KEY_RIGHT) {
                                // The select keys are 5, fire and the left soft key; any other key
                                // is ignored here.
                                if (key != GameCanvas.KEY_NUM5 && key != GameCanvas.KEY_FIRE && key != GameCanvas.KEY_SOFT_LEFT) {
                                    return;
                                }
                                // Starting a game drops this menu: canvas.titleMenu is cleared after
                                // releaseResources, so this object must not be painted again.
                                if (this.layout == 1) {
                                    // New game: allocates ten sprite slots, creates the stage
                                    // trigger, and switches the canvas to screen 3. It then gives
                                    // the canvas the story text and every Drama image before
                                    // setting mode 1.
                                    if (this.selection == 1) {
                                        this.midlet.canvas.sprites = new Sprite2[10];
                                        this.midlet.canvas.stageTrigger = new StageTrigger(this.midlet.canvas, 50);
                                        this.midlet.canvas.setScreen((byte) 3);
                                        this.midlet.canvas.storyText = new TextLayout(this.midlet.canvas.font);
                                        this.midlet.canvas.storyText.setText("游戏故事发生在一个叫月落城的地方，月落城是世界上为数不多的大都市，月落城也成为正义和平的代表，就这样过了几百年，突然有一天所有人变的狂暴不安具有攻击性。原来一位上古恶魔来到了月落城，受到他的控制而丧失心志。只有心志坚定，没有欲望的人才能摆脱恶魔的控制。", 100, 0);
                                        for (int i = 0; i < this.midlet.canvas.dramaImages.length; i++) {
                                            this.midlet.canvas.dramaImages[i] = ImageLoader.load("/Drama" + i + ".png");
                                        }
                                        this.midlet.canvas.mode = 1;
                                        releaseResources();
                                        this.midlet.canvas.titleMenu = null;
                                        this.selection = 0;
                                    } else if (this.selection == 2) {
                                        this.state = 1;
                                    } else if (this.selection == 5) {
                                        this.state = 2;
                                    } else if (this.selection == 3) {
                                        // Continue: with an empty save it starts exactly like a
                                        // new game. Otherwise the first saved value becomes the
                                        // stage number, and play resumes on screen 2 with the
                                        // music stopped and restarted.
                                        this.midlet.canvas.sprites = new Sprite2[10];
                                        if (this.midlet.canvas.saveData.isEmpty()) {
                                            this.midlet.canvas.stageTrigger = new StageTrigger(this.midlet.canvas, 50);
                                            this.midlet.canvas.setScreen((byte) 3);
                                            this.midlet.canvas.storyText = new TextLayout(this.midlet.canvas.font);
                                            this.midlet.canvas.storyText.setText("游戏故事发生在一个叫月落城的地方，月落城是世界上为数不多的大都市，月落城也成为正义和平的代表，就这样过了几百年，突然有一天所有人变的狂暴不安具有攻击性。原来一位上古恶魔来到了月落城，受到他的控制而丧失心志。只有心志坚定，没有欲望的人才能摆脱恶魔的控制。", 100, 0);
                                            for (int i = 0; i < this.midlet.canvas.dramaImages.length; i++) {
                                                this.midlet.canvas.dramaImages[i] = ImageLoader.load("/Drama" + i + ".png");
                                            }
                                            this.midlet.canvas.mode = 1;
                                        } else {
                                            this.midlet.canvas.stageNumber = this.midlet.canvas.saveData.readData()[0];
                                            this.midlet.canvas.mode = 2;
                                            this.midlet.canvas.setScreen((byte) 2);
                                            this.midlet.canvas.soundManager.stop();
                                            this.midlet.canvas.soundManager.play("/mid/1.mid", -1);
                                        }
                                        this.selection = 0;
                                        releaseResources();
                                        this.midlet.canvas.titleMenu = null;
                                    } else if (this.selection == 4) {
                                        this.state = 4;
                                    } else if (this.selection == 7) {
                                        this.state = 6;
                                    } else if (this.selection == 6) {
                                        this.state = 5;
                                    }
                                } else if (this.layout == 2) {
                                    if (this.selection == 1) {
                                        this.midlet.canvas.setScreen((byte) 4);
                                    } else if (this.selection == 4) {
                                        GameCanvas.musicEnabled = !GameCanvas.musicEnabled;
                                        if (!GameCanvas.musicEnabled) {
                                            this.midlet.canvas.soundManager.mute();
                                        } else {
                                            this.midlet.canvas.soundManager.unmute();
                                        }
                                    } else if (this.selection == 2) {
                                        this.state = 4;
                                    } else if (this.selection == 5) {
                                        this.state = 9;
                                    } else if (this.selection == 3) {
                                        this.state = 5;
                                    }
                                }
                                return;
                            } else if (this.layout == 1 && this.selection % 2 == 1 && this.selection < this.maxSelection) {
                                this.selection = (byte) (this.selection + 1);
                                return;
                            } else {
                                return;
                            }
                        } else if (this.layout == 1 && this.selection % 2 == 0) {
                            this.selection = (byte) (this.selection - 1);
                            return;
                        } else {
                            return;
                        }
                    } else if (this.layout == 1) {
                        this.selection = (byte) (this.selection + 2);
                        if (this.selection > this.maxSelection) {
                            if (this.selection % 2 == 0) {
                                this.selection = (byte) (this.selection - (this.maxSelection - 1));
                                return;
                            } else {
                                this.selection = (byte) (this.selection - (this.maxSelection + 1));
                                return;
                            }
                        } else {
                            return;
                        }
                    } else if (this.layout == 2) {
                        this.selection = (byte) (this.selection + 1);
                        if (this.selection > this.maxSelection) {
                            this.selection = (byte) (this.selection - this.maxSelection);
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                } else if (this.layout == 1) {
                    this.selection = (byte) (this.selection - 2);
                    if (this.selection < 1) {
                        if (this.selection % 2 == 0) {
                            this.selection = (byte) (this.selection + (this.maxSelection - 1));
                            return;
                        } else {
                            this.selection = (byte) (this.selection + (this.maxSelection + 1));
                            return;
                        }
                    } else {
                        return;
                    }
                } else if (this.layout == 2) {
                    this.selection = (byte) (this.selection - 1);
                    if (this.selection < 1) {
                        this.selection = (byte) (this.selection + this.maxSelection);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            // Sound settings: fire or 5 flips the shared music flag and mutes or unmutes at once.
            // The right soft key goes back, which for the title layout is state -1, so the intro
            // animation plays again before the list.
            case 1:
                if (key == GameCanvas.KEY_FIRE || key == GameCanvas.KEY_NUM5) {
                    GameCanvas.musicEnabled = !GameCanvas.musicEnabled;
                    if (!GameCanvas.musicEnabled) {
                        this.midlet.canvas.soundManager.mute();
                        return;
                    } else {
                        this.midlet.canvas.soundManager.unmute();
                        return;
                    }
                } else if (key == GameCanvas.KEY_SOFT_RIGHT) {
                    if (this.layout == 1) {
                        this.state = -1;
                        return;
                    } else {
                        this.state = 0;
                        return;
                    }
                } else {
                    return;
                }
            // The right soft key asks the platform to open the address in the GameCenterUrl
            // application property. The midlet then exits whether or not that request succeeded; a
            // ConnectionNotFoundException is only printed.
            case 2:
                if (key == GameCanvas.KEY_SOFT_RIGHT) {
                    try {
                        this.midlet.platformRequest(this.midlet.getAppProperty("GameCenterUrl"));
                    } catch (ConnectionNotFoundException e) {
                        e.printStackTrace();
                    }
                    this.midlet.exit();
                    return;
                } else if (key == GameCanvas.KEY_SOFT_LEFT) {
                    if (this.layout == 1) {
                        this.state = -1;
                        return;
                    } else {
                        this.state = 0;
                        return;
                    }
                } else {
                    return;
                }
            // In the title layout, up and down toggle between 0 and 1. Only fire or 5 fall out of
            // this chain to start the game; other keys return.
            case 3:
                if (key != GameCanvas.KEY_NUM2 && key != GameCanvas.KEY_UP) {
                    if (key == GameCanvas.KEY_NUM8 || key == GameCanvas.KEY_DOWN) {
                        if (this.layout == 1) {
                            this.selection = (byte) (this.selection + 1);
                            if (this.selection > 1) {
                                this.selection = 0;
                                return;
                            }
                            return;
                        }
                        return;
                    } else if (key != GameCanvas.KEY_NUM5 && key != GameCanvas.KEY_FIRE) {
                        return;
                    }
                } else if (this.layout == 1) {
                    this.selection = (byte) (this.selection - 1);
                    if (this.selection < 0) {
                        this.selection = 1;
                        return;
                    }
                    return;
                } else {
                    return;
                }
                // This path allocates eight sprite slots, where the main-list path uses ten.
                // Selection 0 continues from the save when one exists; selection 1, or an empty
                // save, starts a new game with the story intro.
                this.midlet.canvas.sprites = new Sprite2[8];
                if (this.midlet.canvas.saveData.isEmpty() || this.selection != 0) {
                    this.midlet.canvas.stageTrigger = new StageTrigger(this.midlet.canvas, 50);
                    this.midlet.canvas.setScreen((byte) 3);
                    this.midlet.canvas.storyText = new TextLayout(this.midlet.canvas.font);
                    this.midlet.canvas.storyText.setText("游戏故事发生在一个叫月落城的地方，月落城是世界上为数不多的大都市，月落城也成为正义和平的代表，就这样过了几百年，突然有一天所有人变的狂暴不安具有攻击性。原来一位上古恶魔来到了月落城，受到他的控制而丧失心志。只有心志坚定，没有欲望的人才能摆脱恶魔的控制。", 100, 0);
                    for (int i = 0; i < this.midlet.canvas.dramaImages.length; i++) {
                        this.midlet.canvas.dramaImages[i] = ImageLoader.load("/Drama" + i + ".png");
                    }
                    this.midlet.canvas.mode = 1;
                } else {
                    this.midlet.canvas.stageNumber = this.midlet.canvas.saveData.readData()[0];
                    this.midlet.canvas.mode = 2;
                    this.midlet.canvas.setScreen((byte) 2);
                    this.midlet.canvas.soundManager.stop();
                    this.midlet.canvas.soundManager.play("/mid/1.mid", -1);
                }
                releaseResources();
                this.midlet.canvas.titleMenu = null;
                return;
            case 4:
            case 5:
                // Help and about act on keys only while fully open, so keys pressed during opening
                // or closing are dropped.
                if (this.subState == 1) {
                    // Back starts the closing phase and rewinds the text, so the panel reopens at
                    // its first page.
                    if (key == GameCanvas.KEY_SOFT_RIGHT) {
                        this.subState = 2;
                        this.listOffset = 0;
                    }
                    // Down advances a page only while the offset is below totalLines - pageStep,
                    // which stops it at the last page start. With 16 lines it goes 0 to 7, then 7
                    // to 14, and stops at 14 because 14 is not below 9.
                    if (key == GameCanvas.KEY_DOWN || key == GameCanvas.KEY_NUM8) {
                        if (this.state == 4 && this.listOffset < this.helpPanel.totalLines - this.pageStep) {
                            this.listOffset += this.pageStep;
                        }
                        if (this.state == 5 && this.listOffset < this.aboutPanel.totalLines - this.pageStep) {
                            this.listOffset += this.pageStep;
                        }
                    }
                    // Up goes back one page and clamps at 0.
                    if (key == GameCanvas.KEY_UP || key == GameCanvas.KEY_NUM2) {
                        this.listOffset -= this.pageStep;
                        if (this.listOffset < 0) {
                            this.listOffset = 0;
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            // Exit confirmation: the right soft key quits the midlet, and the left one returns to
            // the layout's start state.
            case 6:
                if (key == GameCanvas.KEY_SOFT_RIGHT) {
                    this.midlet.exit();
                    return;
                } else if (key == GameCanvas.KEY_SOFT_LEFT) {
                    if (this.layout == 1) {
                        this.state = -1;
                        return;
                    } else {
                        this.state = 0;
                        return;
                    }
                } else {
                    return;
                }
            // The right soft key quits. The left one opens the more-games page through
            // platformRequest and then quits, whether or not that request succeeded.
            case 7:
                if (key == GameCanvas.KEY_SOFT_RIGHT) {
                    this.midlet.exit();
                    return;
                } else if (key == GameCanvas.KEY_SOFT_LEFT) {
                    try {
                        this.midlet.platformRequest("http://portal.example/go/more");
                    } catch (ConnectionNotFoundException e2) {
                        e2.printStackTrace();
                    }
                    this.midlet.exit();
                    return;
                } else {
                    return;
                }
            // Two-item menu: up and down wrap between 0 and 1, and any of the select keys acts on
            // the highlighted item.
            case 8:
                if (key != GameCanvas.KEY_NUM2 && key != GameCanvas.KEY_UP) {
                    if (key == GameCanvas.KEY_NUM8 || key == GameCanvas.KEY_DOWN) {
                        if (this.selection < 1) {
                            this.selection = (byte) (this.selection + 1);
                            return;
                        }
                        this.selection = 0;
                        return;
                    } else if (key != GameCanvas.KEY_NUM5 && key != GameCanvas.KEY_FIRE && key != GameCanvas.KEY_SOFT_LEFT) {
                        return;
                    } else {
                        // Item 1 resumes: it creates a fresh stage trigger and resets this menu to
                        // state 0 with item 1 highlighted for its next use. The canvas then
                        // unpauses on screen 2.
                        if (this.selection == 1) {
                            this.midlet.canvas.stageTrigger = new StageTrigger(this.midlet.canvas, 50);
                            this.state = 0;
                            this.selection = 1;
                            this.midlet.canvas.setScreen((byte) 2);
                            this.midlet.canvas.paused = false;
                            return;
                        }
                        // Item 0 goes back to the title. This menu's resources and the current
                        // stage are released and the music stopped before a new layout 1 menu is
                        // built from the firstscreen resource.
                        releaseResources();
                        this.midlet.canvas.soundManager.stop();
                        this.midlet.canvas.releaseStage();
                        ResourceReader res = new ResourceReader();
                        res.open("/firstscreen");
                        // The new menu starts in state -1, so the intro animation plays again.
                        this.midlet.canvas.titleMenu = new MenuScreen(new Sprite2(res, 0), this.midlet, (byte) 1);
                        this.midlet.canvas.setScreen((byte) 1);
                        this.midlet.canvas.soundManager.play("/mid/0.mid", -1);
                        // Playback starts before the mute check, so with music off the title music
                        // is muted right after it starts.
                        if (!GameCanvas.musicEnabled) {
                            this.midlet.canvas.soundManager.mute();
                            return;
                        }
                        return;
                    }
                } else if (this.selection > 0) {
                    this.selection = (byte) (this.selection - 1);
                    return;
                } else {
                    this.selection = 1;
                    return;
                }
            // The confirmed return to the title runs the same teardown and rebuild as item 0 of
            // state 8. The left soft key goes back to the list at state 0.
            case 9:
                if (key == GameCanvas.KEY_SOFT_RIGHT) {
                    releaseResources();
                    this.midlet.canvas.soundManager.stop();
                    this.midlet.canvas.releaseStage();
                    ResourceReader res2 = new ResourceReader();
                    res2.open("/firstscreen");
                    this.midlet.canvas.titleMenu = new MenuScreen(new Sprite2(res2, 0), this.midlet, (byte) 1);
                    this.midlet.canvas.setScreen((byte) 1);
                    this.midlet.canvas.soundManager.play("/mid/0.mid", -1);
                    if (!GameCanvas.musicEnabled) {
                        this.midlet.canvas.soundManager.mute();
                        return;
                    }
                    return;
                } else if (key == GameCanvas.KEY_SOFT_LEFT) {
                    this.state = 0;
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Drops this menu's references to its sprite and logo. paint draws the sprite in most states
     * and the logo on the title list, so this may only run once the menu is being discarded or
     * replaced.
     */
    public void releaseResources() {
        if (this.sprite != null) {
            this.sprite = null;
        }
        if (this.logoImage != null) {
            this.logoImage = null;
        }
    }
}
