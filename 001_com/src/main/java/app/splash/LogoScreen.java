/*
 * Runs a splash sequence driven entirely by repeated paint calls. The first call loads every image
 * from one packed resource and a logo page is shown, then the page waits for one of two keys to
 * choose music on or off. A short three-image scene follows, then a scripted animation that
 * advances one script row per paint, then a countdown that sets finished and drops the images. The
 * timer, state and stepIndex fields carry progress between calls, so paint must run once per frame
 * in order, and isFinished tells the caller when to stop.
 */
package app.splash;

import sound.ScreenListener;
import com.obvilio.scene.GameScreen;
import com.obvilio.engine.GameMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen
{
    private GameMIDlet          midlet;
    private int                 state;
    private int                 screenWidth;
    private int                 screenHeight;
    private int                 starCount;
    private Image               logo;
    private Image               title;
    private Image               starEmpty;
    private Image               starFilled;
    private Image               footer;
    private Image               hintImage = null;
    private Image               hintImageAlt = null;
    private Image               background = null;
    private Image[]             frames;
    private ScreenListener      listener;
    private boolean             finished = false;
    private int                 timer = 0;
    private static int          defaultDelay = 40;

    private int                 stepIndex = 0;
    /**
     * X positions of the three animation slots, added to the centring offset xx in paint; a script
     * code of 3 forces slot 0's position and 4 forces slot 2's.
     */
    private int[]               positions = { 35, 88, 140 };
    /**
     * Vertical offsets added to posY + 100 when an ordinary frame is drawn by the script.
     */
    private int[]               columns = { 16, 14, 5, 1, -3, -2, 2 };
    /**
     * Marker values used with script code 5: 18 draws hintImage, 15 draws frames[5], -2 draws
     * hintImageAlt and 0 draws nothing.
     */
    private int[]               kinds = { 18, 15, -2, 0 };
    /**
     * Each row holds three (code, value) pairs, one per slot, then a timing value; code -1 leaves
     * the slot empty. columns and kinds must stay declared above this field, because instance
     * initializers run in textual order and would otherwise read null arrays.
     */
    private int[][] script = new int[][] {
        { 2, this.columns[2], 0, this.columns[2], 1, this.columns[2], LogoScreen.defaultDelay },
        { 2, this.columns[1], 0, this.columns[1], 1, this.columns[1], LogoScreen.defaultDelay },
        { 2, this.columns[0], 0, this.columns[0], 1, this.columns[0], LogoScreen.defaultDelay },
        { -1, this.kinds[0], -1, this.kinds[0], -1, this.kinds[0], LogoScreen.defaultDelay },
        { -1, this.kinds[0], 5, this.kinds[0], -1, this.kinds[0], LogoScreen.defaultDelay },
        { -1, this.kinds[0], 5, this.kinds[1], -1, this.kinds[0], LogoScreen.defaultDelay },
        { -1, this.kinds[0], 5, this.kinds[2], -1, this.kinds[0], LogoScreen.defaultDelay },
        { -1, this.kinds[0], 5, this.kinds[3], -1, this.kinds[0], LogoScreen.defaultDelay },
        { -1, this.kinds[0], 5, this.kinds[0], -1, this.kinds[0], LogoScreen.defaultDelay },
        { -1, this.kinds[0], 5, this.kinds[1], 5, this.kinds[0], LogoScreen.defaultDelay },
        { -1, this.kinds[0], 5, this.kinds[2], 5, this.kinds[1], LogoScreen.defaultDelay },
        { 5, this.kinds[0], 5, this.kinds[3], 5, this.kinds[2], LogoScreen.defaultDelay },
        { 5, this.kinds[1], 5, this.kinds[0], 5, this.kinds[3], LogoScreen.defaultDelay },
        { 5, this.kinds[2], 5, this.kinds[1], 5, this.kinds[0], LogoScreen.defaultDelay },
        { 5, this.kinds[3], 5, this.kinds[2], 5, this.kinds[1], LogoScreen.defaultDelay },
        { 5, this.kinds[0], 5, this.kinds[3], 5, this.kinds[2], LogoScreen.defaultDelay },
        { 5, this.kinds[1], 5, this.kinds[0], 5, this.kinds[3], LogoScreen.defaultDelay },
        { 5, this.kinds[2], 2, this.columns[0], 5, this.kinds[0], LogoScreen.defaultDelay },
        { 5, this.kinds[3], 2, this.columns[1], 5, this.kinds[1], LogoScreen.defaultDelay },
        { 5, this.kinds[0], 2, this.columns[2], 5, this.kinds[2], LogoScreen.defaultDelay },
        { 5, this.kinds[1], 2, this.columns[3], 5, this.kinds[3], LogoScreen.defaultDelay },
        { 5, this.kinds[2], 2, this.columns[4], 5, this.kinds[0], LogoScreen.defaultDelay },
        { 5, this.kinds[3], 2, this.columns[5], 5, this.kinds[1], LogoScreen.defaultDelay },
        { 3, this.columns[0], 2, this.columns[6], 5, this.kinds[2], LogoScreen.defaultDelay },
        { 3, this.columns[1], 2, this.columns[6], 5, this.kinds[3], LogoScreen.defaultDelay },
        { 3, this.columns[2], 2, this.columns[6], 5, this.kinds[0], LogoScreen.defaultDelay },
        { 3, this.columns[3], 2, this.columns[6], 5, this.kinds[1], LogoScreen.defaultDelay },
        { 3, this.columns[4], 2, this.columns[6], 5, this.kinds[2], LogoScreen.defaultDelay },
        { 3, this.columns[5], 2, this.columns[6], 5, this.kinds[3], LogoScreen.defaultDelay },
        { 4, this.columns[0], 2, this.columns[6], 3, this.columns[6], LogoScreen.defaultDelay },
        { 4, this.columns[1], 2, this.columns[6], 3, this.columns[6], LogoScreen.defaultDelay },
        { 4, this.columns[2], 2, this.columns[6], 3, this.columns[6], LogoScreen.defaultDelay },
        { 4, this.columns[6], 2, this.columns[6], 3, this.columns[6], 1000 } };

    /**
     * 创建启动画面，参数中的数值被忽略，固定使用240x320
     */
    public static LogoScreen create(int starCount, GameMIDlet midlet, int option, int screenWidth, int screenHeight, GameMIDlet midlet2)
    {
        // starCount is forced to 0 here, so drawLogo always takes its no-stars branch for screens
        // built this way.
        LogoScreen screen = new LogoScreen(0, midlet, 1, 240, 320, midlet2);
        return screen;
    }

    /**
     * option and midlet2 are not stored; state stays 0 until the first paint loads the images.
     */
    private LogoScreen(int starCount, GameMIDlet midlet, int option, int screenWidth, int screenHeight, GameMIDlet midlet2)
    {
        this.starCount = starCount;
        this.midlet = midlet;
        this.state = 0;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public final boolean isFinished()
    {
        return finished;
    }

    /**
     * Clears to a dark fill and centres the logo at one third of the height, e.g. (120, 106) on
     * 240x320. With no stars the title is centred from its top edge; otherwise the title is
     * left-aligned at a width-specific offset and five star icons follow on the same row.
     */
    private void drawLogo(Graphics g)
    {
        g.setColor(14, 18, 11);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);

        int logoX = this.screenWidth >> 1;
        int logoY = this.screenHeight / 3;
        if (this.screenWidth == 320)
        {
            logoY -= 10;
        }
        g.drawImage(this.logo, logoX, logoY, 3);

        if (this.starCount <= 0)
        {
            int titleY = 0;
            if (this.screenWidth == 240)
            {
                titleY = 167;
            }
            else if (this.screenWidth == 320)
            {
                titleY = 122;
            }
            else
            {
                titleY = 108;
            }
            int titleX = this.screenWidth >> 1;
            g.drawImage(this.title, titleX, titleY, 17);
        }
        else
        {
            int iconX = 0;
            int iconY = 0;
            int space = 0;
            int nW = this.title.getWidth();
            int nH = this.title.getHeight();
            int nW2 = this.starFilled.getWidth();
            int nH2 = this.starFilled.getHeight();

            int offset_X = 0;
            int offset_Y = 0;
            if (this.screenWidth == 240)
            {
                offset_X = 30;
                offset_Y = 167;
                space = 6;
            }
            else if (this.screenWidth == 320)
            {
                offset_X = 70;
                offset_Y = 122;
                space = 6;
            }
            else if (this.screenWidth != 176 && this.screenWidth == 208)
            {
                offset_X = 28;
                offset_Y = 108;
                space = 4;
            }
            else
            {
                offset_X = 22;
                offset_Y = 108;
                space = 2;
            }

            // Stars are vertically centred on the title row. Example at width 240 with a 100-pixel
            // title and 10-pixel stars: the first star is at x = 30 + 6 + 100 = 136, the next at
            // 152.
            iconX = offset_X + space + nW;
            iconY = offset_Y + (nH - nH2) / 2;
            g.drawImage(this.title, offset_X, offset_Y, 20);
            for (int n = 0; n < 5; n++)
            {
                // Icons with index below starCount are filled, so starCount 2 gives two filled and
                // three empty stars.
                if (n < this.starCount)
                {
                    g.drawImage(this.starFilled, iconX, iconY, 20);
                }
                else
                {
                    g.drawImage(this.starEmpty, iconX, iconY, 20);
                }
                iconX += space + nW2;
            }
        }
    }

    /**
     * Backdrop for states 3 and 4. The clip is reset first so any clip left on g cannot limit the
     * fill, then the image hangs top-centred at y 55 on width 240, 15 on 320 and 0 otherwise.
     */
    private void drawBackground(Graphics g)
    {
        int n = 0;
        if (this.screenWidth == 240)
        {
            n = 55;
        } 
        else if (this.screenWidth == 320)
        {
            n = 15;
        }
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(14, 18, 11);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.drawImage(this.background, this.screenWidth >> 1, n, 17);
        return;
    }

    /**
     * 每帧调用：首帧加载资源，之后按状态绘制并推进动画
     * @param g
     */
    public final void paint(final Graphics g)
    {
        // timer counts paint calls; its values 1 and 30 start loading and the key prompt, and
        // later states reset it to 60 and 100 so neither check fires again.
        ++this.timer;
        if (this.timer == 1)
        {
            // All fourteen images are entries 0 to 13 of one pack; frames takes entries 5 to 10,
            // so frames[5] is entry 10.
            this.title = PackedImageLoader.loadImage("/res/logoPng.bin", 0);
            this.footer = PackedImageLoader.loadImage("/res/logoPng.bin", 1);
            this.background = PackedImageLoader.loadImage("/res/logoPng.bin", 2);
            this.starEmpty = PackedImageLoader.loadImage("/res/logoPng.bin", 3);
            this.starFilled = PackedImageLoader.loadImage("/res/logoPng.bin", 4);
            this.frames = new Image[6];
            for (int n = 0; n < 6; ++n)
            {
                this.frames[n] = PackedImageLoader.loadImage("/res/logoPng.bin", n + 5);
            }

            this.hintImage = PackedImageLoader.loadImage("/res/logoPng.bin", 11);
            this.hintImageAlt = PackedImageLoader.loadImage("/res/logoPng.bin", 12);
            this.logo = PackedImageLoader.loadImage("/res/logoPng.bin", 13);
            this.state = 1;
        }
        else if (this.timer == 30)
        {
            this.state = 2;
        }

        switch (this.state)
        {
        case 0:
        {
            this.drawLogo(g);
            return;
        }
        case 1:
        {
            this.drawLogo(g);
            return;
        }
        case 2:
        {
            this.drawLogo(g);
            // The footer's bottom-left corner sits on the screen's bottom edge (36 = BOTTOM |
            // LEFT).
            g.drawImage(this.footer, 0, this.screenHeight, 36);

            // 等待玩家按键选择是否开启音乐
            switch (this.midlet.getPressedKey())
            {
            // Either key records the music choice, moves to state 3 and jumps timer to 60, so
            // state 3 lasts until timer reaches 65, five paints later.
            case 262144:
            {
                GameScreen.setMusic(true);
                this.state = 3;
                this.timer = 60;
                break;
            }
            case 524288:
            {
                GameScreen.setMusic(false);
                this.state = 3;
                this.timer = 60;
                break;
            }
            default:
                break;
            }
            return;
        }

        case 3:
        {
            this.drawBackground(g);
            // Three still frames centred at mid-height, e.g. x 68, 120 and 170 on width 240.
            g.drawImage(this.frames[2], this.screenWidth / 2 - 52, this.screenHeight / 2, 3);
            g.drawImage(this.frames[0], this.screenWidth / 2, this.screenHeight / 2, 3);
            g.drawImage(this.frames[1], this.screenWidth / 2 + 50, this.screenHeight / 2, 3);
            if (this.timer == 65)
            {
                this.state = 4;
                return;
            }
            break;
        }

        case 4:
        {
            // stepIndex advances before its row is read; once it passes the last of the 33 rows
            // the state switches to 5 without drawing.
            ++this.stepIndex;
            if (this.stepIndex >= this.script.length)
            {
                this.state = 5;
                this.timer = 100;
                return;
            }
            this.drawBackground(g);

            // xx centres a 176-pixel-wide layout: (240 - 176) >> 1 = 32.
            int xx = (this.screenWidth - 176) >> 1;
            int posX = 0;
            int posY = 0;

            if (this.screenWidth == 240)
            {
                posY = 52;
            }
            else if (this.screenWidth == 320)
            {
                posY = 12;
            }

            // 每步脚本包含三组(图片编号, 纵向偏移)，编号-1表示不绘制
            for (int n = 0; n < 3; n++)
            {
                // Trace at width 240 for row {2, 5, 0, 5, 1, 5}: slot 0 draws frames[2] centred at
                // (35 + 32, 52 + 5 + 100) = (67, 157), slot 1 frames[0] at (120, 157), slot 2
                // frames[1] at (172, 157).
                if (this.script[this.stepIndex][n << 1] != -1)
                {
                    posX = this.positions[n];
                    if (this.script[this.stepIndex][n << 1] == 3)
                    {
                        posX = this.positions[0];
                    }
                    else if (this.script[this.stepIndex][n << 1] == 4)
                    {
                        posX = this.positions[2];
                    }

                    // Code 5 uses the value as a kinds marker rather than an offset; frames[5]
                    // gets a fixed y of posY + 100, and the hint images are top-centred with a
                    // per-slot x nudge from scale.
                    if (this.script[this.stepIndex][n << 1] == 5)
                    {
                        int[] scale = { 0, -1, -1 };
                        if (this.script[this.stepIndex][(n << 1) + 1] == this.kinds[0])
                        {
                            g.drawImage(this.hintImage, posX + xx + scale[n], posY + 73, 17);
                        }
                        else if (this.script[this.stepIndex][(n << 1) + 1] == this.kinds[1])
                        {
                            g.drawImage(this.frames[this.script[this.stepIndex][n << 1]], posX + xx, posY + 100, 3);
                        }
                        else if (this.script[this.stepIndex][(n << 1) + 1] == this.kinds[2])
                        {
                            g.drawImage(this.hintImageAlt, posX + xx + scale[n], posY + 72, 17);
                        }
                    }
                    else
                    {
                        g.drawImage(this.frames[this.script[this.stepIndex][n << 1]], posX + xx, (posY + this.script[this.stepIndex][(n << 1) + 1]) + 100, 3);
                    }
                }
            }
            break;
        }
        case 5:
        {
            // timer grows by two per paint here, once above and once on this line, so from 100 it
            // reads 102, 104 and so on, reaching 110 on the fifth paint.
            ++this.timer;
            if (this.timer == 110)
            {
                // finished lets the caller stop, and nulling the images releases them for
                // collection; state 5 keeps running afterwards but draws nothing.
                this.finished = true;
                this.listener = null;
                this.logo = null;
                this.title = null;
                this.starEmpty = null;
                this.starFilled = null;
                this.footer = null;
                this.hintImage = null;
                this.hintImageAlt = null;
                this.background = null;
                this.frames = null;
            }
            break;
        }
        default:
            break;
        }
        return;
    }
}
