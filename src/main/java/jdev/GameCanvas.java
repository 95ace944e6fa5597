/*
 * Runs a Nokia full-screen canvas game shell. The constructor reads one packed resource into
 * memory, builds per-section offset tables, strings, frame and animation data, then starts a
 * thread. That thread's run() plays a timed splash, shows the main menu list, hands play to a
 * GameScene and plays an exit screen. paint() draws according to sceneState, while blocking
 * helpers such as showList, showDialog, runModalLoop and startEffect poll keys, repaint
 * synchronously and sleep on the calling thread. Frame sets, scenes and text blocks are decoded on
 * demand from rawData by offset, and images are reference-counted and loaded lazily from a second
 * resource.
 */
package jdev;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the constructor can start its own thread on run(). That thread, not the
 * UI thread, runs the splash, menu and game loops, and paint() reads the state it writes.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * looping says whether the open list accepts -7/-8 as cancel. hidden pauses the main loop
     * between hideNotify and showNotify, finished ends that loop after the exit screen, and
     * showProgress gates the loading bar.
     */
    private boolean looping, showProgress, hidden, finished;
    /**
     * Both default to 128 until an extended resource header replaces them; every clip, layout and
     * off-screen check in this class reads them.
     */
    static short screenHeight = 128, screenWidth = 128;

    /**
     * sceneState picks the screen: 0 splash, 7 end of splash, 100 main menu, 101 game, 1 scrolling
     * text, 5 credits, 102 exit. menuFlags holds the mode bits of the open dialog, and
     * loadProgress is 0 idle, 10..100 while images load and -1 afterwards.
     */
    private byte effectType, menuFlags, selectedIndex, loadProgress, effectStep, repeatDelay, cooldown, visibleCount, sceneState;

    /**
     * Two packed ints per frame, indexed by frame number times two; drawFrame describes the bit
     * layout.
     */
    int[] frameData;
    protected int[] globalScript, timings;
    private int[] menuSprites;
    /**
     * One offset array per resource section. Sections 1, 4 and 5 give byte positions in rawData
     * for text blocks, frame sets and scenes, passed straight to skip(), while section 3 lists
     * image positions within the image resource.
     */
    private int[][] offsets;
    /**
     * releaseFlag is set by keyReleased and consumed by the next pollKey. timer is a tick counter
     * reused as splash countdown, animation clock and exit countdown.
     */
    private int releaseFlag, timer;
    protected int[][][] animations;
    byte[][] effectGrid;
    byte[] effectCursor;
    /**
     * keyMap holds pairs of raw and replacement key codes, imageRefs holds one reference count per
     * image, and rawData holds the whole data resource with each byte at its resource position.
     */
    private byte[] keyMap, imageRefs, rawData;

    protected String[] strings;
    String[] wrappedText, softKeys;
    private String[] popupLines, menuLines, menuOptions;
    /**
     * dataResource supplies the header, tables and scenes; imageResource supplies encoded images
     * at the positions listed in offsets[3].
     */
    private String dataResource = "/res.png", imageResource = "/resimg.png";
    protected Font smallFont;
    Font largeFont;
    protected Image[] images;
    private Thread thread;
    /**
     * Each vector filled by loadFrameSet holds a short[] of image ids at element 0 and an int[] of
     * frame entries at element 1.
     */
    private Vector scrollArrows, screenSprites;
    protected Vector creditSprites;
    private Random random;

    /**
     * Size and current top edge of the open dialog panel; showDialog slides menuY up from
     * screenHeight to its resting row.
     */
    private short menuHeight, menuWidth, menuY;
    private GameScene game;

    /**
     * listX, listY and visibleCount describe the open list. scrollIndex is its cursor or a scroll
     * offset, maxScroll is the number of scroll steps, and heldKey is the pending key code.
     */
    private int listX, listY, scrollIndex, maxScroll, heldKey;

    /**
     * Groups of packed sprite entries; an entry with its sign bit set refers to one of these
     * groups by its low 31 bits.
     */
    protected int[][] spriteSets;

    /**
     * Row pitch for text: small font height plus 2 pixels of spacing. All panel and scroll
     * arithmetic divides by it.
     */
    protected byte lineHeight;

    /**
     * Loads every table from the data resource, then starts the game thread. Any exception during
     * loading is swallowed, leaving later fields null and no thread started.
     */
    public GameCanvas() {
        showProgress = true;
        keyMap = null;
        heldKey = 0;
        repeatDelay = 0;
        cooldown = 0;
        releaseFlag = 0;
        // Splash countdown start; run() sets the same value again before counting down.
        timer = 74;
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        lineHeight = (byte) (smallFont.getHeight() + 2);
        scrollArrows = new Vector();
        screenSprites = new Vector();
        creditSprites = new Vector();
        finished = false;
        hidden = false;
        looping = true;
        popupLines = menuLines = menuOptions = softKeys = null;
        random = new Random();

        menuSprites = null;

        effectType = 0;
        // Five columns by six rows of cells for the transition effect; startEffect replaces the
        // grid on each call.
        effectGrid = new byte[5][6];
        effectCursor = new byte[3];

        try {
            InputStream resStream = getClass().getResourceAsStream(dataResource);
            DataInputStream stream = new DataInputStream(resStream);
            // The header int packs three fields: the top 8 bits are the section count, bit 23
            // flags an extended tail, and the low 23 bits are the total length. For example,
            // 0x06800100 gives 6 sections, extended, 256 bytes.
            int head = stream.readInt();
            boolean extended = ((head >> 23) & 1) != 0;
            offsets = new int[head >> 24][];
            int length = head & 8388607;
            rawData = new byte[length];
            // Reading into index 4 leaves the 4 header bytes as zeros in rawData. As a result, a
            // rawData index equals the resource byte position, and section offsets can be given
            // straight to skip().
            stream.readFully(rawData, 4, length - 4);
            stream.close();
            stream = new DataInputStream(new ByteArrayInputStream(rawData));

            // Skips the empty header slot so parsing resumes at byte 4.
            stream.skip(4);
            // Each section's offset table is a short-counted int array; a zero count leaves that
            // section null, which loadScene checks for section 5.
            for (int i = 0; i < offsets.length; i++)
                offsets[i] = (int[]) readArray(stream, 0, 1);

            // One image slot per entry in the image offset table, all empty until updateImageRefs
            // loads them.
            images = new Image[offsets[3].length];
            imageRefs = new byte[images.length];
            // Every count starts at 1, so the first loading pass, made by loadFrameSet below,
            // loads every image. Later passes free an image only after releases bring its count to
            // 0.
            for (int i = 0; i < imageRefs.length; i++)
                imageRefs[i] = 1;

            // Reads past one string that is not kept.
            stream.readUTF();
            strings = (String[]) readArray(stream, 0, 0);
            globalScript = (int[]) readArray(stream, 0, 1);
            // Reads the frame count and sizes the array for two ints per frame. The next call
            // passes that length, so it reads exactly that many ints with no count prefix.
            frameData = new int[stream.readShort() << 1];
            frameData = (int[]) readArray(stream, frameData.length, 1);

            short count = stream.readShort();
            spriteSets = new int[count][];
            for (int i = 0; i < count; i++)
                spriteSets[i] = (int[]) readArray(stream, 0, 1);

            // Animation table: each entry is an int timing, a byte count of tracks, then that many
            // short-counted int arrays.
            byte size = stream.readByte();
            timings = new int[size];
            animations = new int[size][][];
            for (int i = 0; i < size; i++) {
                timings[i] = stream.readInt();
                short len = stream.readByte();
                animations[i] = new int[len][];
                for (int j = 0; j < len; j++)
                    animations[i][j] = (int[]) readArray(stream, 0, 1);
            }

            // Extended tail: one skipped byte, screen width and height, then a byte count of key
            // pairs. count times 2 bytes are read as the keyMap.
            if (extended) {
                stream.readByte();
                screenWidth = stream.readShort();
                screenHeight = stream.readShort();
                byte len;
                if ((len = stream.readByte()) > 0)
                    keyMap = (byte[]) readArray(stream, len << 1, 3);
            }

            stream.close();

            // Frame set 0 fills screenSprites for the splash and frame set 9 fills scrollArrows;
            // both load their images at once.
            loadFrameSet(0, screenSprites, true);
            loadFrameSet(9, scrollArrows, true);

            // 建立主线程
            thread = new Thread(this);
            thread.start();
            random.setSeed(System.currentTimeMillis());
        } catch (Exception e) {
        }
    }

    // 显示信息，使用彩色文本
    final void showMessage(String s, int[] ret) {
        int[] color = {0};
        if (s.startsWith("!")) {
            String itemStr = s.substring(1);
            int id = Integer.parseInt(itemStr);
            String[] name = new String[1];
            transferValue(game.costTable, id, 0, 0, name, false);
            s = getString(4, 4) + name[0];
            color[0] = 65280;
        } else if (s.startsWith("~")) {
            s = s.substring(1);
            color[0] = 16711680;
        } else if (s.startsWith("+")) {
            s = s.substring(1);
            color[0] = 8355584;
        }
        // Mode 24 is 16 plus 8. Bit 16 routes the text to game.showPopup with color[0] as its
        // third argument, and bit 8 repaints after closing. With no soft-key bits, any of -5 to -8
        // closes it.
        showDialog(s, 24, 0, null, color);
    }

    // 显示确认对话框
    final boolean confirm(String text) {
        // Mode 11 takes soft-key labels from text, which must be "body\nleft\nright". A -5 or -6
        // press returns 1 and -7 or -8 returns 2, so only -5 or -6 confirms.
        int result = showDialog(text, 11, 0, null, null);
        if (result == 1) return true;
        return false;
    }

    /**
     * Drops the held key and its timing, so the next pollKey returns 0 until a new press. The
     * modal loops call it on entry and exit so a key that closed one screen does not carry into
     * the next.
     */
    protected final void resetKeys() {
        releaseFlag = 0;
        heldKey = 0;
        repeatDelay = 0;
        cooldown = 0;
    }

    // 处理命令
    final void handleCommand(int command) {
        byte state;
        switch (command) {
            // Starts normal play. The menu backdrop frames are released first, and paint for state
            // 101 does not draw screenSprites.
            case 0: // 游戏模式
                repaintNow();
                releaseFrameData(screenSprites);
                game.challengeMode = false;
                if (game.startGame()) sceneState = 101;
                else showMessage(getLine(strings[4], 3), null);
                break;
            // In challenge mode this entry starts play. Otherwise it opens the scrolling help text
            // in state 1 and restores the previous state when the loop ends.
            case 1: // 读取进度
                if (game.challengeMode) {
                    if (game.startGame()) sceneState = 101;
                } else {
                    state = sceneState;
                    sceneState = 1;
                    // Scroll steps are wrapped lines plus 5 spare rows minus the rows that fit.
                    // For example, 20 lines on a 128-pixel screen with a lineHeight of 14 give 20
                    // + 5 - 9 = 16 steps.
                    int scrollSteps = wrappedText.length + 5 - screenHeight / lineHeight;
                    if (scrollSteps < 0) scrollSteps = 0;
                    menuFlags = 0;
                    game.showPopup(getString(6, 0), 1, 0);
                    runModalLoop(scrollSteps, state);
                }
                break;
            // In challenge mode this entry opens the help text; otherwise it behaves like case 3.
            case 2: // 返回菜单
                if (game.challengeMode) {
                    state = sceneState;
                    sceneState = 1;
                    int scrollSteps = wrappedText.length + 5 - screenHeight / lineHeight;
                    if (scrollSteps < 0) scrollSteps = 0;
                    menuFlags = 0;
                    game.showPopup(getString(6, 0), 1, 0);
                    runModalLoop(scrollSteps, state);
                } else {
                    if (sceneState == 101) {
                        if (game.exitToMenu(true)) {
                            loadFrameSet(1, screenSprites, true);
                            sceneState = 100;
                        }
                    } else {
                        sceneState = 102;
                        loadFrameSet(27, screenSprites, true);
                        timer = 8;
                    }
                }
                break;
            // From the game, it asks game.exitToMenu and reloads menu frame set 1 on success.
            // Elsewhere, it enters the exit screen with frame set 27 and a countdown of 8 ticks
            // that run() plays before ending.
            case 3: // 退出
                if (sceneState == 101) {
                    if (game.exitToMenu(true)) {
                        loadFrameSet(1, screenSprites, true);
                        sceneState = 100;
                    }
                } else {
                    sceneState = 102;
                    loadFrameSet(27, screenSprites, true);
                    timer = 8;
                }
                break;
            // Credits: loads frame set 3, measures its first frame, then counts the rows the
            // picture and text need beyond the screen.
            case 5:
                state = sceneState;
                sceneState = 5;
                loadFrameSet(3, creditSprites, true);
                short[] r = new short[4];
                computeVectorBounds(0, 0, creditSprites, 0, r);
                int offset;
                // Example: a 40-pixel picture, 10 text lines and lineHeight 14 on 128 pixels give
                // 44/14 = 3, plus 10, minus 9, plus 1, so 5, then 6 after the increment. A
                // negative total becomes 0.
                if ((offset = (4 + r[3] - r[1]) / lineHeight + splitLines(strings[2]).length - screenHeight / lineHeight + 1) < 0) offset = 0;
                else offset++;
                runModalLoop(offset, state);
                // Credit frames are released once the loop returns, dropping their image
                // references.
                releaseFrameData(creditSprites);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the text twice: first in shade one pixel down and right, then in color on top.
     */
    static final void drawShadowText(String s, int x, int y, Graphics g, int color, int shade) {
        g.setColor(shade);
        g.drawString(s, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(color);
        g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
    }

    // 绘制精灵组
    final void drawSpriteSet(Graphics g, int[] frameSet, int x, int y, int timing, int index, short[] clip) {
        // Picks entry timing modulo the set length, so timing acts as a looping clock. A sign-bit
        // entry expands to a spriteSets group, and index draws one part only, or every part when
        // negative.
        int[] frames = {frameSet[timing % frameSet.length]};
        if ((frames[0] >> 31) != 0) frames = spriteSets[frames[0] & Integer.MAX_VALUE];
        for (int k = 0; k < frames.length; k++) {
            if (index < 0 || k == index) {
                // Entry layout: bits 20-30 hold the frame number, bits 10-19 the x offset and bits
                // 0-9 the y offset. Both offsets are biased by 512, so a field of 515 gives +3 and
                // 500 gives -12.
                short idx = (short) ((frames[k] >> 20) & 2047);
                short dx = (short) (((frames[k] >> 10) & 1023) - 512), dy = (short) ((frames[k] & 1023) - 512);
                drawFrame(g, idx, x + dx, y + dy, clip, 0);
            }
        }
    }

    // 绘制帧
    final void drawFrame(Graphics g, int frameIdx, int x, int y, short[] clip, int colorOffset) {
        // The first int holds the image number in the top byte, then source x and source y in
        // 12-bit fields biased by 2048. The second int holds a transform code in the top byte,
        // then width and height.
        int info = frameIdx << 1;
        Image image = images[(frameData[info] >> 24) & 0xff];
        short dx = (short) (((frameData[info] >> 12) & 0xfff) - 2048 + colorOffset);
        short dy = (short) ((frameData[info] & 0xfff) - 2048);

        byte flip = (byte) ((frameData[info + 1] >> 24) & 0xff);
        short fw = (short) ((frameData[info + 1] >> 12) & 0xfff);
        short fh = (short) (frameData[info + 1] & 0xfff);

        // Image slots not loaded are null and draw nothing.
        if (image == null) return;
        // Codes 1 and 3 rotate a quarter turn, so on-screen width and height swap.
        if (flip == 1 || flip == 3) {
            int temp = fw;
            fw = fh;
            fh = (short) temp;
        }
        // x and y name the frame's center; a 20-pixel-wide frame at x = 64 starts at 54.
        x -= (fw >> 1);
        y -= (fh >> 1);
        // Screen rectangle of the frame, cut to clip when given. Empty or fully off-screen
        // rectangles return before the Graphics is touched.
        short xs = (short) x, ys = (short) y, xe = (short) (x + fw), ye = (short) (y + fh);
        if (clip != null) {
            if (xs < clip[0]) xs = clip[0];
            if (ys < clip[1]) ys = clip[1];
            if (xe > clip[2]) xe = clip[2];
            if (ye > clip[3]) ye = clip[3];
        }
        if (xe <= xs || ye <= ys) return;
        if (xs >= screenWidth || ys >= screenHeight || xe <= 0 || ye <= 0) return;

        // The clip limits drawing to the frame rectangle, so the whole sheet can be drawn offset
        // by the source position and only this frame's part shows.
        g.setClip(xs, ys, xe - xs, ye - ys);
        // DirectGraphics is fetched only when a transform is needed. A flip above 5 draws nothing.
        DirectGraphics gr = flip == 0 ? null : DirectUtils.getDirectGraphics(g);
        switch (flip) {
            case 0:
                // The sheet origin is placed so that source point (dx, dy) lands on the frame's
                // top-left corner.
                g.drawImage(image, x - dx, y - dy, Graphics.LEFT | Graphics.TOP);
                break;
            case 1:
                // In the transformed cases, the offset is measured from the image edge that the
                // transform moves to the top or left.
                gr.drawImage(image, x - dy, y - (image.getWidth() - dx - fh), Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_90);
                break;
            case 2:
                gr.drawImage(image, x - (image.getWidth() - dx - fw), y - (image.getHeight() - dy - fh), Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_180);
                break;
            case 3:
                gr.drawImage(image, x - (image.getHeight() - dx - fh), y - dy, Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_270);
                break;
            case 4:
                gr.drawImage(image, x - (image.getWidth() - dx - fw), y - dy, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                break;
            case 5:
                gr.drawImage(image, x - dx, y - (image.getHeight() - dy - fh), Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_VERTICAL);
                break;
        }
        // Restores the full-screen clip that the rest of paint relies on.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // 绘制选中项
    protected final void drawCenteredItem(Graphics g, String[] items, int x, int y, int width, int height) {
        // Draws only items[scrollIndex], centered in the bounds of part 0 of screenSprites' first
        // frame placed at screen center, and raised 6 pixels.
        int w[] = new int[items.length];
        measureWidths(items, w);
        short[] s = new short[4];
        computeVectorBoundsAt(screenWidth / 2, screenHeight / 2, screenSprites, 0, s, 0);
        g.setColor(0);
        g.drawString(items[scrollIndex], s[0] + (s[2] - s[0]) / 2, s[1] + (s[3] - s[1]) / 2 - 6, Graphics.HCENTER | Graphics.TOP);
    }

    // 绘制面板
    final void drawMenuPanel(Graphics g, int x, int y, int width, int height, String[] items, int yOffset, int[] anim) {
        // Bit 1 of menuFlags selects the rounded soft-key style with a 5-pixel inner margin; other
        // modes draw a plain boxed panel.
        if ((menuFlags & 1) == 1) {
            g.setColor(16777215);
            g.fillRoundRect(x, y, width, height, 15, 15);
            g.setColor(9803157);
            g.drawRoundRect(x, y, width, height, 15, 15);
            x += 5;
            width -= 5;
        } else {
            g.setColor(16181692);
            g.fillRect(x, y, width, height);
            g.setColor(0);
            g.drawRect(x, y, width, height);
        }

        // A portrait animation, when given, sits at the panel's top-left and pushes the text right
        // by its width.
        int ofx = 0;
        if (anim != null) {
            short[] s = {0, 0, 0, 0};
            computeSpriteBounds(0, 0, anim[0], s, -1);
            drawSpriteSet(g, anim, x - s[0], y - s[1], timer, -1, null);
            ofx += s[2] - s[0];
        }

        g.setClip(x, y, width, height);
        y++;
        // Rows that fit: the plain style reserves 24 pixels and the rounded style none. One row
        // more is given up when a dialog with soft-key bits is open.
        int visible = (height - 24) / lineHeight;
        if ((menuFlags & 1) == 1) visible = height / lineHeight;
        if (menuLines != null && (menuFlags & 7) != 0) visible--;
        for (int i = 0, idx; i < visible; i++)
            if ((idx = i + yOffset) < items.length) {
                // A leading '#' marks a heading: the mark is dropped, and the text is drawn
                // shadowed with 2 extra pixels of spacing.
                if (items[idx].length() > 0 && items[idx].charAt(0) == '#') {
                    drawShadowText(items[idx].substring(1), x + ofx + 1, ++y, g, 127, 13619151);
                    y++;
                } else {
                    g.setColor(0);
                    g.drawString(items[idx], ofx + x + 1, y, Graphics.LEFT | Graphics.TOP);
                }
                y += lineHeight;
            }

        // In the rounded style, the two soft-key labels are drawn on pills below the last line,
        // one at each side.
        if ((menuFlags & 1) == 1) {
            y += 5;
            x -= 5;
            width += 5;
            g.setColor(15965375);
            g.fillRoundRect(x + 5, y - 2, smallFont.stringWidth(softKeys[0]) + 10, lineHeight, 15, 15);
            g.fillRoundRect(x + width - smallFont.stringWidth(softKeys[1]) - 20 - 5, y - 2, smallFont.stringWidth(softKeys[1]) + 10, lineHeight, 15, 15);
            g.setColor(0);
            g.drawString(softKeys[0], x + 10, y, Graphics.LEFT | Graphics.TOP);
            g.drawString(softKeys[1], x + width - smallFont.stringWidth(softKeys[1]) - 20, y, Graphics.LEFT | Graphics.TOP);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        // One arrow shows when scrollIndex is above 0, and another while scroll steps remain.
        if (scrollIndex > 0) drawVectorFrame(g, scrollArrows, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
        if (scrollIndex + 1 < maxScroll) drawVectorFrame(g, scrollArrows, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
    }

    /**
     * With no list open, it draws parts 0 and 3 of arrow frame 1 in the bottom corners. With a
     * list open, it draws parts 1 and 2 instead, the right one only for a cancelable list, then
     * the selected item.
     */
    private void drawPopupChrome(Graphics g) {
        if (popupLines == null) {
            drawVectorFrame(g, scrollArrows, 1, screenHeight - 1, 1, 0);
            drawVectorFrame(g, scrollArrows, screenWidth - 1, screenHeight - 1, 1, 3);
        } else {
            drawVectorFrame(g, scrollArrows, 1, screenHeight - 1, 1, 1);
            if (looping) drawVectorFrame(g, scrollArrows, screenWidth - 1, screenHeight - 1, 1, 2);
            drawCenteredItem(g, popupLines, listX, listY, visibleCount, timer);
        }
    }

    // 绘制数字
    protected final void drawNumber(Graphics g, int x, int y, String text, int align, Vector sprites, int interval) {
        // align 0 right-aligns the last glyph at x, and align 2 stacks glyphs upward with the last
        // at y. For "123" with interval 6 and align 0, the glyphs go at x-12, x-6 and x.
        if (align == 0) x -= (text.length() - 1) * interval;
        else if (align == 2) y += (text.length() - 1) * interval;
        for (int n = 0; n < text.length(); n++) {
            char c = text.charAt(n);
            // Digits map to frames 0-9, and '-', '/' and '+' to 10-12. Any character whose code
            // minus 48 falls outside 0..12 is skipped.
            int index = c - 48;
            switch (c) {
                case '-':
                    index = 10;
                    break;
                case '/':
                    index = 11;
                    break;
                case '+':
                    index = 12;
                    break;
            }
            if (index >= 0 && index <= 12)
                if (align < 2) drawVectorFrame(g, sprites, x + n * interval, y, index, -1);
                else drawVectorFrame(g, sprites, x, y - n * interval, index, -1);
        }
    }

    /**
     * Draws four diagonal one-pixel copies in the outline color, then the text in shade on top.
     */
    static final void drawOutlineText(String s, int x, int y, Graphics g, int shade, int outline) {
        g.setColor(outline);
        g.drawString(s, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(s, x - 1, y + 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(s, x + 1, y - 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(s, x - 1, y - 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(shade);
        g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
    }

    // 绘制帧
    final void drawVectorFrame(Graphics g, Vector frames, int x, int y, int frameIdx, int part) {
        if (frames.size() < 2) return;
        drawSpriteSet(g, (int[]) frames.elementAt(1), x, y, frameIdx, part, null);
    }

    /**
     * Replaces %0 to %9 with the arg of that index, dropping the marker when that arg is missing
     * or null. A % followed by a non-digit yields that character, so "%%" gives "%". For example,
     * "Lv %0/%1" with {"3","9"} gives "Lv 3/9".
     */
    final String formatString(String fmt, String[] args) {
        String s = "";
        for (int i = 0; i < fmt.length(); i++) {
            char c = fmt.charAt(i);
            if (c != '%') s += c;
            else if ((c = fmt.charAt(++i)) >= '0' && c <= '9') {
                int idx = c - 48;
                if (idx < args.length && args[idx] != null) s += args[idx];
            } else s += c;
        }
        return s;
    }

    /**
     * Drops one reference from each scene image without a loading pass (mode 0), then clears the
     * decoded tables so loadScene can refill them.
     */
    final void resetScene(GameScene scene) {
        scene.sortedSprites.removeAllElements();
        updateImageRefs(scene.sceneImages, 0);
        scene.sceneImages = null;
        scene.layout = null;
        scene.masks = null;
        scene.tileImages = null;
        scene.labels = null;
        scene.mapLayers = null;
        scene.tileData = null;
    }

    // 释放帧图资源
    final void releaseFrameData(Vector frames) {
        // Element 0 is the image id list. Its references drop without a loading pass, so the
        // images are freed at the next pass made with bit 2.
        if (frames.size() > 0) updateImageRefs((short[]) frames.elementAt(0), 0);
        frames.removeAllElements();
    }

    /**
     * Number of frame entries at element 1; the vector must already be loaded.
     */
    static final int getFrameCount(Vector frames) {
        return ((int[]) frames.elementAt(1)).length;
    }

    // 返回帧图大小
    final void computeSpriteBounds(int x, int y, int frameIdx, short[] result, int part) {
        // Writes into result the union of the boxes of the chosen parts. The first part overwrites
        // result and later parts widen it. When no part matches, result keeps its prior contents.
        boolean flag = false;
        short[] r1 = {0, 0, 0, 0};
        int[] frames = {frameIdx};
        if ((frameIdx >> 31) != 0) frames = spriteSets[frameIdx & Integer.MAX_VALUE];
        if (frames.length <= 0) return;
        for (int k = 0; k < frames.length; k++) {
            if (part < 0 || k == part) {
                int fID = (frames[k] >> 20) & 2047;
                short dx = (short) (((frames[k] >> 10) & 1023) - 512), dy = (short) ((frames[k] & 1023) - 512);
                if (!flag) {
                    computeFrameBounds(x + dx, y + dy, fID, result);
                    flag = true;
                } else {
                    computeFrameBounds(x + dx, y + dy, fID, r1);
                    if (result[0] > r1[0]) result[0] = r1[0];
                    if (result[1] > r1[1]) result[1] = r1[1];
                    if (result[2] < r1[2]) result[2] = r1[2];
                    if (result[3] < r1[3]) result[3] = r1[3];
                }
            }
        }
    }

    // 返回帧图大小
    final void computeFrameBounds(int x, int y, int frameIdx, short[] r) {
        // Returns the box as left, top, right, bottom for a frame centered on x, y, using the
        // untransformed width and height from the second frameData int.
        int info = frameIdx << 1;
        short w = (short) ((frameData[info + 1] >> 12) & 0xfff);
        short h = (short) (frameData[info + 1] & 0xfff);
        r[0] = (short) (x - (w >> 1));
        r[1] = (short) (y - (h >> 1));
        r[2] = (short) (r[0] + w);
        r[3] = (short) (r[1] + h);
    }

    // 返回帧图大小
    final void computeVectorBoundsAt(int x, int y, Vector frames, int frameIdx, short[] result, int part) {
        if (frames.size() < 2) return;
        int[] idx = (int[]) frames.elementAt(1);
        computeSpriteBounds(x, y, idx[frameIdx % idx.length], result, part);
    }

    // 返回帧图大小
    final void computeVectorBounds(int x, int y, Vector frames, int frameIdx, short[] result) {
        if (frames.size() < 2) return;
        int[] idx = (int[]) frames.elementAt(1);
        computeSpriteBounds(x, y, idx[frameIdx % idx.length], result, -1);
    }

    // 读取按键
    protected final int pollKey() {
        // Called once per tick. A fresh press (repeatDelay -1) returns the key once, then -1000
        // for four ticks, then the key on every tick until release. A press while another key is
        // held, or during cooldown, gets repeatDelay 0 and returns the key from the first tick on.
        int result = 0;
        if (cooldown > 0) cooldown--;
        if (repeatDelay > 0) {
            repeatDelay--;
            result = -1000;
        } else if (heldKey != 0) {
            result = heldKey;
            if (repeatDelay < 0) repeatDelay = 4;
        }
        // A release takes effect after this tick's result, so a press and release between two
        // polls still yields the key once. Cooldown then runs for 16 ticks.
        if (releaseFlag != 0) {
            releaseFlag = 0;
            heldKey = 0;
            repeatDelay = 0;
            cooldown = 16;
        }
        return result;
    }

    // 返回最大文本宽度
    final int measureWidths(String[] lines, int[] widths) {
        // Returns the widest line in small-font pixels and fills widths when given. A null array
        // returns 0; otherwise lines needs at least one element.
        if (lines == null) return 0;
        int w = smallFont.stringWidth(lines[0]), h = w;
        if (widths != null) widths[0] = w;
        for (int k = 1; k < lines.length; k++) {
            w = smallFont.stringWidth(lines[k]);
            if (widths != null) widths[k] = w;
            if (h < w) h = w;
        }
        return h;
    }

    // 显示列表并处理用户命令
    final int showList(String[] lines, int visCount, int startX, int startY, boolean loop) {
        // Opens a list with the cursor at 0 and blocks until a choice. -5 or -6 returns the
        // cursor, and -7 or -8 returns -1 only when loop is true and is ignored otherwise. Arrows
        // move the cursor with wrapping in both key pairs.
        if (visCount > lines.length) visCount = lines.length;
        looping = loop;
        popupLines = lines;
        scrollIndex = timer = 0;
        visibleCount = (byte) visCount;
        listX = startX;
        listY = startY;
        game.dirtyFlags = 127;
        resetKeys();
        boolean flag = true;
        while (flag) {
            timer++;
            int key = pollKey();
            if (key != 0) {
                scrollIndex = wrapIndex(scrollIndex, popupLines.length, key, 7);
                switch (key) {
                    case -8:
                    case -7: // 确定/返回键
                        if (!looping) break;
                        flag = false;
                        scrollIndex = -1;
                        break;
                    case -6:
                    case -5: // 中间键
                        flag = false;
                        break;
                }
            }
            // Keys are cleared after every tick, so a held key moves the cursor once and
            // auto-repeat never applies here.
            resetKeys();
            if (flag) {
                repaintNow();
                sleep(50);
            }
        }
        resetKeys();
        popupLines = null;
        game.dirtyFlags = 127;
        if (sceneState != 100) repaintNow();
        return scrollIndex;
    }

    // 产生一个随机数
    protected final int nextRandom(int max) {
        // Returns 0..max-1 for a positive max, so max 6 gives 0..5. A max of 0 or less returns the
        // full value.
        int n = Math.abs(random.nextInt());
        if (max > 0) n %= max;
        return n;
    }

    /**
     * An out-of-range textId gives null. A negative lineId gives the whole string; otherwise the
     * result is that '\n'-separated line.
     */
    final String getString(int textId, int lineId) {
        if (textId >= 0 && textId < strings.length) {
            if (lineId < 0) return strings[textId];
            return getLine(strings[textId], lineId);
        }
        return null;
    }

    /**
     * Peels lines off the front until lineId reaches 0. A lineId past the last line gives "", and
     * a negative lineId gives the first line. For "a\nb\nc" and lineId 1, the result is "b".
     */
    final String getLine(String text, int lineId) {
        while (text.length() > 0) {
            int i;
            String line;
            if ((i = text.indexOf('\n')) < 0) {
                line = text;
                text = "";
            } else {
                line = text.substring(0, i);
                text = text.substring(i + 1);
            }

            if (lineId <= 0) return line;
            lineId--;
        }
        return "";
    }

    // 隐藏事件处理函数
    protected final void hideNotify() {
        // Read by run(), which idles in 50 ms sleeps while hidden is set.
        hidden = true;
    }

    /**
     * Overwrites r2 with its intersection with r1, as left, top, right, bottom, and reports
     * whether that area is non-empty. On false, r2 is left partly clipped, with the x fields
     * updated first.
     */
    static final boolean intersects(short[] r1, short[] r2) {
        r2[0] = (short) Math.max(r1[0], r2[0]);
        r2[2] = (short) Math.min(r1[2], r2[2]);
        if (r2[2] <= r2[0]) return false;
        r2[1] = (short) Math.max(r1[1], r2[1]);
        r2[3] = (short) Math.min(r1[3], r2[3]);
        if (r2[3] <= r2[1]) return false;
        return true;
    }

    protected final void keyPressed(int key) {
        // keyMap pairs remap a device code to the code the game expects; the first match wins.
        if (keyMap != null)
            for (int i = 0; i < keyMap.length; i += 2)
                if (key == keyMap[i]) {
                    key = keyMap[i + 1];
                    break;
                }

        // While the splash runs, keys only skip ahead and are never stored as held. The timer
        // counts down 74..51, 50..26 and 25..1 for three screens. A key jumps to the current
        // screen's end, where run() itself plays the transition at 49 and 24.
        if (sceneState == 0 && timer > 1) {
            if (timer < 75) {
                if (timer > 50) {
                    timer = 50;
                } else if (timer > 25) {
                    timer = 25;
                } else timer = 1;
            }
            return;
        }

        // Only a change of key restarts timing, so repeated press events for the key already held
        // change nothing.
        if (heldKey != key) {
            if (heldKey == 0 && cooldown <= 0)
                repeatDelay = -1;
            else
                repeatDelay = 0;

            heldKey = key;
            releaseFlag = 0;
        }
    }

    // 按键释放处理
    protected final void keyReleased(int key) {
        // The release reaches pollKey through releaseFlag; cooldown is set to 8 only when none is
        // running.
        if (heldKey != 0) {
            releaseFlag = -1;
            if (cooldown <= 0) cooldown = 8;
        }
    }

    /**
     * A length of 0 or less reads a short count from the stream, and a count of 0 or less returns
     * null with nothing more read. Type 0 reads UTF strings, 1 ints, 2 shorts and 3 raw bytes.
     */
    protected final Object readArray(DataInputStream stream, int length, int type) throws Exception {
        if (length <= 0) length = stream.readShort();
        if (length <= 0) return null;
        switch (type) {
            case 0:
                String[] string = new String[length];
                for (int i = 0; i < length; i++) string[i] = stream.readUTF();
                return string;
            case 1:
                int[] integer = new int[length];
                for (int i = 0; i < length; i++) integer[i] = stream.readInt();
                return integer;
            case 2:
                short[] shorts = new short[length];
                for (int i = 0; i < length; i++) shorts[i] = stream.readShort();
                return shorts;
            case 3:
                byte[] bytes = new byte[length];
                stream.read(bytes);
                return bytes;
        }
        return null;
    }

    // 绘制画面
    protected final void paint(Graphics g) {
        // Draws the screen for sceneState, then on top the loading bar or the open dialog, then
        // the transition effect, so a dialog or effect covers any state.
        g.setFont(smallFont);
        switch (sceneState) {
            case 0:
            case 7:
            case 100:
                if (screenSprites.size() > 0) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // The backdrop frame is |14 - timer/5|, which falls from 14 to 0 as timer
                    // rises to 70 and climbs again afterwards, so the animation plays back and
                    // forth.
                    drawVectorFrame(g, screenSprites, screenWidth / 2, screenHeight / 2, Math.abs(14 - timer / 5), -1);
                }
                if (sceneState == 100) drawPopupChrome(g);
                else if (sceneState == 0)
                    formatString(getLine(strings[4], 0), new String[]{"" + (timer / 5)});
                else getLine(strings[4], 1);
                break;
            case 1:
                drawMenuPanel(g, 0, 0, screenWidth, screenHeight, wrappedText, scrollIndex, null);
                game.paintPopup(g);
                break;
            // Credits: a picture followed by centered lines from strings[2]. A block taller than
            // the screen scrolls by scrollIndex rows; otherwise it is centered vertically.
            case 5:
                String[] sentence = splitLines(strings[2]);
                short[] s = {0, 0, 0, 0};
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                computeVectorBounds(0, 0, creditSprites, timer, s);
                int y;
                if ((y = 4 + s[3] - s[1] + sentence.length * lineHeight) > screenHeight)
                    y = -scrollIndex * lineHeight + 2;
                else y = (screenHeight - y) / 2;
                drawVectorFrame(g, creditSprites, screenWidth / 2, y, timer, -1);
                y += s[3] - s[1] + 2;
                g.setColor(16777184);
                for (int j = 0; j < sentence.length; j++) {
                    g.drawString(sentence[j], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
                    y += lineHeight;
                }
                drawVectorFrame(g, scrollArrows, screenWidth - 1, screenHeight - 1, 1, 2);
                if (scrollIndex > 0) drawVectorFrame(g, scrollArrows, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
                if (scrollIndex + 1 < maxScroll)
                    drawVectorFrame(g, scrollArrows, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
                break;
            // List chrome is drawn over the game when the game reports not playing or a list is
            // open.
            case 101:
                game.paint(g);
                if (!game.isPlaying() || popupLines != null)
                    drawPopupChrome(g);
                break;
            // The exit screen draws frame set 27 by timer, adding a dark band with two fixed
            // captions once timer drops below 5.
            case 102:
                drawVectorFrame(g, screenSprites, screenWidth / 2, screenHeight / 2, timer, -1);
                if (timer < 5) {
                    g.setColor(855309);
                    g.fillRect(0, screenHeight / 2 - 10, screenWidth, screenHeight / 2 + 10);
                    g.setColor(14540253);
                    g.drawString("\u611f \u8c22 \u60a8 \u4f7f \u7528", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("\u793a \u4f8b \u5de5 \u4f5c \u5ba4 \u4ea7 \u54c1", screenWidth / 2, screenHeight / 2 + 20, Graphics.HCENTER | Graphics.TOP);
                }
                break;
        }

        // While images load, a bar half the screen wide fills in proportion. On 128 pixels with
        // loadProgress 55, it is 64*55/100 = 35 pixels wide.
        if (loadProgress > 0 && showProgress) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            getLine(strings[4], 1);
            int w = screenWidth / 2;
            int x = (screenWidth - w) >> 1;
            int h = screenHeight - lineHeight;
            g.setColor(12308356);
            g.fillRect(x, h, w * loadProgress / 100, 3);
        } else if (menuLines != null) {
            short x, y, xe, ye;
            xe = (short) ((screenWidth - menuWidth) / 2);
            y = menuY;
            ye = (short) (y + menuHeight);
            if ((menuFlags & 1) == 1) {
                drawMenuPanel(g, xe, screenHeight / 2 - menuHeight / 2, menuWidth, (short) (menuHeight - lineHeight), menuLines, 0, menuSprites);
            } else {
                if ((menuFlags & 16) == 16)
                    game.paintPopup(g);
                else
                    drawMenuPanel(g, xe, y, menuWidth, menuHeight, menuLines, scrollIndex, menuSprites);
            }
            g.setClip(xe, y, menuWidth, menuHeight);
            short w;
            // Options follow the text lines, centered and clipped to the panel. The selected one
            // uses another color and gets parts of arrow frame 2 on both sides.
            if (menuOptions != null) {
                y += menuLines.length * lineHeight + 2;
                w = (short) (xe + menuWidth / 2);
                for (int i = 0; i < menuOptions.length && y < ye; i++, y += lineHeight) {
                    x = (short) (smallFont.stringWidth(menuOptions[i]) / 2);
                    drawShadowText(menuOptions[i], w - x, y, g, (i == selectedIndex) ? 9568433 : 7340168, 13619151);
                    if (i == selectedIndex) {
                        drawVectorFrame(g, scrollArrows, w - x - 2, y + lineHeight / 2, 2, 0);
                        drawVectorFrame(g, scrollArrows, w + x + 2, y + lineHeight / 2, 2, 1);
                    }
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }

        // Transition effect over the 5 by 6 grid. Each cell is a fifth or a sixth of the screen
        // plus 1, so on 128 by 128 pixels cells are 26 by 22.
        if (effectType != 0) {
            short xs, ys, xe, ye;
            xs = ys = 0;
            xe = (short) (screenWidth / effectGrid.length + 1);
            ye = (short) (screenHeight / effectGrid[0].length + 1);
            if (effectType == 1 || effectType == -1)
                for (int i = 0; i < effectGrid.length; i++)
                    for (int j = 0; j < effectGrid[0].length; j++) {
                        // paint itself advances the effect: each started, negative cell drops by
                        // one per paint until -5. Type 1 draws (5+v)/5 of a cell, full black for
                        // untouched cells and shrinking to nothing. Type -1 draws (-v)/5, empty
                        // for untouched cells and growing to a full cell.
                        if (effectGrid[i][j] <= -5) {
                            if (effectType > 0) continue;
                        } else if (effectGrid[i][j] < 0) effectGrid[i][j]--;

                        g.setColor(0);
                        int x = i * xe + xe / 2;
                        int y = j * ye + ye / 2;
                        if (effectType > 0)
                            g.fillRect(x - (5 + effectGrid[i][j]) * xe / 10, y - (5 + effectGrid[i][j]) * ye / 10, (5 + effectGrid[i][j]) * xe / 5, (5 + effectGrid[i][j]) * ye / 5);
                        else
                            g.fillRect(x - (0 - effectGrid[i][j]) * xe / 10, y - (0 - effectGrid[i][j]) * ye / 10, (0 - effectGrid[i][j]) * xe / 5, (0 - effectGrid[i][j]) * ye / 5);
                    }
            else if (effectType == 2) {
                // Type 2 blacks out everything below a line that moves down as effectStep falls
                // from 10 to 0, uncovering the screen. Type -2 blacks out from the top down to a
                // moving line, covering it.
                g.setColor(0);
                g.fillRect(xs, ys + (10 - effectStep) * screenHeight / 10, screenWidth, screenHeight);
            } else if (effectType == -2) {
                g.setColor(0);
                g.fillRect(xs, ys, screenWidth, (10 - effectStep) * screenHeight / 10);
            }
        }
    }

    // 文字块内容
    final boolean loadTextBlock(int index, Vector table) {
        // Decodes text block index from section 1: element 0 holds row strings and element 1 row
        // codes, then each record adds a string array of s1 and an int array of s2. Read errors
        // leave the table partly filled; the result is true in every case.
        table.removeAllElements();
        DataInputStream stream;
        try {
            stream = new DataInputStream(new ByteArrayInputStream(rawData));
            try {
                stream.skip(offsets[1][index]);
                short rows = stream.readShort(), cols = stream.readShort();

                String[] lines = (String[]) readArray(stream, rows, 0);
                int[] integers = (int[]) readArray(stream, rows, 1);
                table.addElement(lines);
                table.addElement(integers);

                short s1 = stream.readShort(), s2 = stream.readShort();

                for (int i = 0; i < cols; i++) {
                    String[] texts = new String[s1];
                    for (int j = 0; j < s1; j++)
                        texts[j] = stream.readUTF();
                    table.addElement(texts);
                    int[] ints = new int[s2];
                    for (int j = 0; j < s2; j++)
                        ints[j] = stream.readInt();
                    table.addElement(ints);
                }
            } catch (Exception e1) {
            }
            stream.close();
        } catch (Exception e1) {
        }
        return true;
    }

    // 地图资源
    final boolean loadScene(int index, GameScene scene, boolean loadNow) {
        // Releases the previous scene first. The method returns false only for a missing section
        // or a bad index, and true otherwise, even if decoding stopped early.
        resetScene(scene);
        if (offsets[5] == null || index < 0 || index >= offsets[5].length) return false;
        DataInputStream stream;
        try {
            stream = new DataInputStream(new ByteArrayInputStream(rawData));
            try {
                stream.skip(offsets[5][index]);
                // The block starts with a name string that is skipped, then scene image ids, base
                // labels and script, a 12-byte layout and 5 mask ints.
                stream.readUTF();
                scene.sceneImages = (short[]) readArray(stream, 0, 2);
                String[] mapLabels = (String[]) readArray(stream, 0, 0);
                int[] mapScript = (int[]) readArray(stream, 0, 1);
                scene.layout = new byte[12];
                stream.read(scene.layout);
                scene.masks = (int[]) readArray(stream, 5, 1);

                // Tile images come as count pairs of shorts; two short-counted tile type rows
                // follow.
                short count = stream.readShort();
                if (count > 0)
                    scene.tileImages = (short[]) readArray(stream, count * 2, 2);

                for (int i = 0; i < 2; i++) {
                    short cols = stream.readShort();
                    scene.tileTypes[i] = new byte[cols];
                    stream.read(scene.tileTypes[i]);
                }

                // Index 0 of labels and mapLayers holds the base strings and script read above;
                // the size further pairs fill 1..size.
                short size = stream.readShort();
                scene.labels = new String[size + 1][];
                scene.mapLayers = new int[size + 1][];
                scene.labels[0] = mapLabels;
                scene.mapLayers[0] = mapScript;

                for (int i = 0; i < size; i++) {
                    scene.labels[i + 1] = (String[]) readArray(stream, 0, 0);
                    scene.mapLayers[i + 1] = (int[]) readArray(stream, 0, 1);
                }

                byte rs = stream.readByte();
                byte cs = stream.readByte();
                scene.tileData = new int[cs][];
                for (int i = 0; i < cs; i++)
                    scene.tileData[i] = (int[]) readArray(stream, rs, 1);
                // Entries 8 and 9 combine the grid size with layout bytes 6 to 9. With rs 10, cs 8
                // and bytes 16, 0, 8, 0, the results are 160 and 64.
                scene.cameraBounds[8] = (short) (rs * scene.layout[6] + cs * scene.layout[9]);
                scene.cameraBounds[9] = (short) (cs * scene.layout[8] + rs * scene.layout[7]);
                scene.cameraBounds[10] = rs;
                scene.cameraBounds[11] = cs;
            } catch (Exception e1) {
            }
            stream.close();
            // sceneImages is the scene's image list. loadNow true loads the images now, while
            // false only counts them.
            updateImageRefs(scene.sceneImages, loadNow ? 3 : 1);
        } catch (Exception e) {
        }
        return true;
    }

    // 加载帧信息
    final boolean loadFrameSet(int index, Vector frames, boolean loadNow) {
        // Releases the vector's old images, then appends image ids and entries from section 4. If
        // decoding fails before both arrays are read, nothing is appended. The result is true in
        // every case.
        releaseFrameData(frames);
        DataInputStream stream;
        short[] imageIds = null;
        try {
            stream = new DataInputStream(new ByteArrayInputStream(rawData));
            try {
                stream.skip(offsets[4][index]);
                imageIds = (short[]) readArray(stream, 0, 2);
                int entries[] = (int[]) readArray(stream, 0, 1);
                frames.addElement(imageIds);
                frames.addElement(entries);
            } catch (Exception e1) {
            }
            stream.close();
            // loadNow true loads the images at once, while false only counts them until a later load.
            updateImageRefs(imageIds, loadNow ? 3 : 1);
        } catch (Exception e) {
        }
        return true;
    }

    // 更新图像
    final void updateImageRefs(short[] imageIdx, int mode) {
        // Bit 1 of mode picks increment over decrement for each listed id, and ids outside the
        // image table are skipped. Without bit 2, only the counts change.
        if (imageIdx != null) {
            for (int i = 0; i < imageIdx.length; i++) {
                int idx;
                if ((idx = imageIdx[i]) < 0 || idx >= images.length) continue;
                if ((mode & 1) != 0) imageRefs[idx]++;
                else imageRefs[idx]--;
            }
        }
        if ((mode & 2) == 0) return;

        // The pass drops each image whose count is 0 or less and counts wanted images not yet
        // loaded. When there are none, the resource is never opened.
        int count = 0;
        for (int i = 0; i < imageRefs.length; i++) {
            if (imageRefs[i] <= 0) images[i] = null;
            else if (images[i] == null) count++;
        }
        if (count <= 0) return;

        // Progress is shown only from state 7 on, starting at 10 percent.
        if (sceneState >= 7) {
            loadProgress = 10;
            repaintNow();
        }

        int loaded = 0;
        DataInputStream stream;
        try {
            InputStream resStream = getClass().getResourceAsStream(imageResource);
            stream = new DataInputStream(resStream);

            // The image resource is read in order from offsets[3][0]; each image is a short length
            // followed by that many encoded bytes.
            stream.skipBytes(offsets[3][0]);

            // Images not needed are skipped by the gap to the next listed offset, so offsets[3]
            // must give each image's start in order.
            for (int i = 0; i < imageRefs.length; i++) {
                if (imageRefs[i] > 0 && images[i] == null) {
                    byte[] bytes = new byte[stream.readShort()];
                    stream.readFully(bytes);
                    images[i] = Image.createImage(bytes, 0, bytes.length);
                    if (sceneState < 7) continue;
                    // Progress runs from 10 to 100; with 3 images to load, the second gives 10 +
                    // 90*2/3 = 70.
                    loadProgress = (byte) (10 + 90 * ++loaded / count);
                    repaintNow();
                } else if (i + 1 < imageRefs.length) stream.skipBytes(offsets[3][i + 1] - offsets[3][i]);
            }

            // Setting -1 hides the bar until the next loading pass.
            if (loadProgress >= 0) {
                loadProgress = -1;
                repaintNow();
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    // --关键的动画线程，主函数
    public final void run() {
        // 游戏开始
        game = new GameScene(this, offsets[5] == null ? 0 : offsets[5].length);
        // A saved game clears firstRun, and any positive count in keys[0..2] turns on challenge
        // mode. That mode selects strings[1] and frame set 26 for the menu.
        if (game.loadGame(false)) {
            game.firstRun = false;
            if (game.keys[0] > 0 || game.keys[1] > 0 || game.keys[2] > 0)
                game.challengeMode = true;
        } else {
            game.firstRun = true;
        }
        timer = 74;

        // Splash: 74 ticks of about 50 ms. A transition effect starts at 49 and 24 and blocks this
        // thread while it plays. At 0, the menu backdrop loads and a last effect runs.
        while (timer > 0) {
            timer--;
            if (timer == 24 || timer == 49) startEffect(1);

            if (timer <= 0) {
                // 加载下一副图
                if (!game.challengeMode) loadFrameSet(1, screenSprites, true);
                else loadFrameSet(26, screenSprites, true);

                sceneState = 7;
                startEffect(1);
            }

            sleep(50);
            repaintNow();
        }
        // The help text is wrapped once to the screen width less 8 pixels, for handleCommand and
        // state 1.
        wrappedText = wrapText(strings[3], screenWidth - 8);
        sceneState = 100;
        repaintNow();
        try {
            long start, end;
            start = System.currentTimeMillis();
            // Main loop at one tick per 50 ms: if a tick's work took 30 ms, it sleeps 20 more, and
            // longer ticks do not sleep. timer rises by one per tick.
            while (!finished) {
                if (hidden) {
                    sleep(50);
                } else {
                    switch (sceneState) {
                        // The menu list blocks inside showList. Its result goes to handleCommand,
                        // which may run a whole modal screen before this loop continues.
                        case 100:
                            if (game.challengeMode)
                                handleCommand(showList(splitLines(strings[1]), 3, -1, screenHeight - lineHeight * 3 - 10, false));
                            else
                                handleCommand(showList(splitLines(strings[0]), 3, -1, screenHeight - lineHeight * 3 - 10, false));
                            resetKeys();
                            break;
                        case 101:
                            // One key per tick goes to game.update. A true result ends play and
                            // returns to the menu, with challenge mode recomputed from keys and
                            // the matching backdrop loaded.
                            int key = pollKey();
                            if (game.update(key)) {
                                sceneState = 100;
                                if (!(game.keys[0] > 0 || game.keys[1] > 0 || game.keys[2] > 0))
                                    game.challengeMode = false;
                                else
                                    game.challengeMode = true;
                                if (game.challengeMode)
                                    loadFrameSet(26, screenSprites, true);
                                else
                                    loadFrameSet(1, screenSprites, true);
                                break;
                            } else {
                                if (key != 0)
                                    game.isPlaying();
                            }
                            break;
                        case 102:
                            // Counts down only while the exit frame set is loaded, then ends the
                            // loop, stops music and calls CatMID.quit().
                            while (timer > 0) {
                                if (screenSprites.size() >= 2) timer--;
                                sleep(50);
                                repaintNow();
                            }
                            finished = true;
                            game.stopMusic();
                            CatMID.quit();
                            break;
                        default:
                            break;
                    }
                }
                if ((end = System.currentTimeMillis()) - start < 50)
                    Thread.sleep(50 - (end - start));
                start = System.currentTimeMillis();
                timer++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 发动效果
    final void startEffect(int type) {
        // Runs the whole effect on the caller's thread with 10 ms sleeps and synchronous repaints.
        // Positive types clear effectType at the end. Negative types leave it set, so the screen
        // stays covered until another call.
        effectGrid = new byte[5][6];
        effectCursor = new byte[3];
        effectType = (byte) type;
        // The cursor path uses one of two GameScene direction tables, chosen at random.
        byte[][] DIR = nextRandom(2) == 0 ? GameScene.dirsX : GameScene.dirsY;
        if (type == 1 || type == -1) {
            // Types 1 and -1 start cell (0,0) and walk a cursor that marks a cell per step; paint
            // then grows or shrinks each marked cell. The cursor turns to the next direction when
            // the next cell is off the grid or already marked.
            effectGrid[0][0]--;
            effectStep = 30;
            while (effectStep >= 0) {
                if (game != null) game.dirtyFlags = 127;
                int nx = effectCursor[0] + DIR[effectCursor[2]][0], ny = effectCursor[1] + DIR[effectCursor[2]][1];
                if ((nx > effectGrid.length - 1 || ny > effectGrid[0].length - 1 || nx < 0 || ny < 0 ||
                        effectGrid[nx][ny] < 0) && ++effectCursor[2] > DIR.length - 1)
                    effectCursor[2] = 0;

                effectCursor[0] += DIR[effectCursor[2]][0];
                effectCursor[1] += DIR[effectCursor[2]][1];
                effectGrid[effectCursor[0]][effectCursor[1]]--;
                repaintNow();
                sleep(10);
                effectStep--;
            }
        } else if (type == 2 || type == -2) {
            // Types 2 and -2 only step effectStep down from 11 to 0, and paint turns it into the
            // sliding edge.
            effectStep = 11;
            while (effectStep >= 0) {
                if (game != null) game.dirtyFlags = 127;
                repaintNow();
                sleep(10);
                effectStep--;
            }
        }
        if (effectType > 0) effectType = 0;
    }

    // 计算索引值
    static final int wrapIndex(int current, int max, int key, int mode) {
        // Mode bit 2 lets -2 move forward and -1 back, bit 1 lets -4 forward and -3 back, and bit
        // 4 wraps at the ends. For current 2, max 3 and key -2, mode 7 gives 0 while mode 2 keeps
        // 2.
        if ((key == -2 && (mode & 2) != 0) || (key == -4 && (mode & 1) != 0)) {
            if (current + 1 < max) current++;
            else if ((mode & 4) != 0) current = 0;
        }

        if ((key == -1 && (mode & 2) != 0) || (key == -3 && (mode & 1) != 0)) {
            if (current > 0) current--;
            else if ((mode & 4) != 0) current = max - 1;
        }
        return current;
    }

    // 循环显示菜单并处理用户输入
    private void runModalLoop(int offset, byte returnState) {
        // Scrolls with -1/-2 only, from 0 to offset-1 without wrapping, and feeds each key to
        // game.updatePopup. -5 to -8 or KEY_NUM7 leave and restore returnState.
        maxScroll = (short) offset;
        scrollIndex = 0;
        int key;
        boolean flag = true;
        timer = 0;
        repaintNow();
        while (flag) {
            key = pollKey();
            game.updatePopup(key);
            if (key != 0) {
                scrollIndex = wrapIndex(scrollIndex, offset, key, 2);
                switch (key) {
                    case -8:
                    case -7:
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM7:
                        // 返回到主进程
                        flag = false;
                        sceneState = returnState;
                        resetKeys();
                        game.dirtyFlags = 127;
                        break;
                }
            }
            repaintNow();
            timer++;
            sleep(50);
        }
    }

    // 简单显示一则文字选项并等待结果
    final int showChoice(String message, String[] options) {
        int state;
        // Success needs result 1, from a -5 or -6 press. The chosen option index travels in bits 8
        // and up of showDialog's result.
        if (((state = showDialog(message, 11, 0, options, null)) & 255) != 1)
            return -1;
        return state >> 8;
    }

    // 显示对话框并处理用户输入
    final int showDialog(String text, int mode, int limit, String[] options, int anim[]) {
        // 先作为滑入步长，之后作为等待计数
        int ticks = 4;
        int result = 0;
        // Mode bits: 1 splits text as "body\nleft\nright" for soft-key labels, 2 makes -7/-8
        // return 2, and 4 makes -5 to -8 return 4 and lets the limit return 1. 8 repaints after
        // closing, and 16 hands display to game.showPopup with anim[0].
        menuFlags = (byte) mode;
        if ((mode & 16) != 16) {
            menuWidth = (short) (screenWidth - 8);
            menuSprites = anim;

            // Text wraps to the panel width less 8, and less a portrait's width when given. The
            // panel is at least two rows tall, or the portrait's height.
            int width = menuWidth - 8, maxHeight = lineHeight * 2;
            if (menuSprites != null) {
                short[] s = {0, 0, 0, 0};
                computeSpriteBounds(0, 0, menuSprites[0], s, -1);
                width -= s[2] - s[0];
                maxHeight = s[3] - s[1];
            }

            if ((mode & 1) == 1) {
                menuLines = splitByChar(text, '\n');
                text = menuLines[0];
                softKeys = new String[2];
                softKeys[0] = menuLines[1];
                softKeys[1] = menuLines[2];
            }
            menuLines = wrapText(text, width);
            menuHeight = (short) Math.max(menuLines.length * lineHeight, maxHeight);
            // Soft-key modes add a row plus 8 pixels for the label row.
            if ((menuFlags & 7) != 0) menuHeight += lineHeight + 8;

            if (options != null) {
                menuOptions = options;
                menuHeight += options.length * lineHeight;
            }

            // Panels taller than the screen less 24 are capped and scroll. For example, on 128
            // pixels a height of 132 with lineHeight 14 gives maxScroll 28/14 = 2, plus 2 with
            // soft keys.
            if (menuHeight > screenHeight - 24) {
                maxScroll = (menuHeight - screenHeight + 24) / lineHeight;
                menuHeight = (short) (screenHeight - 24);
                if ((menuFlags & 7) != 0) maxScroll += 2;
            } else maxScroll = 0;

            scrollIndex = selectedIndex = 0;
            // Slide-in: menuY starts at screenHeight and moves up by 4, 8, 12 and so on every 10
            // ms. For a target row of 60, it goes 124, 116, 104, 88, 68, then clamps at 60.
            int j = screenHeight - menuHeight - 4;
            menuY = screenHeight;
            while (menuY > j) {
                menuY -= ticks;
                if (menuY < j) menuY = (short) j;
                ticks += 4;
                repaintNow();
                sleep(10);
            }
            // ticks restarts at 0 here and from then counts wait ticks for limit.
            ticks = 0;
            resetKeys();
        } else {
            game.showPopup(text, 1, anim[0]);
            menuLines = new String[1];
        }

        // Each tick forwards the key to game.panel and game.popup when present. Arrows move the
        // option cursor with wrapping, or scroll the text when there are no options.
        while (result == 0) {
            int key = pollKey();
            if (game.panel != null) game.panel.onKey(key);
            if (game.popup != null) game.updatePopup(key);

            if (key != 0) {
                if (options != null) {
                    selectedIndex = (byte) wrapIndex(selectedIndex, options.length, key, 6);
                    // Scrolls down one step whenever the options from the selection to the end
                    // outnumber the scroll steps left.
                    if (maxScroll > 0 && options.length - selectedIndex > maxScroll - scrollIndex)
                        scrollIndex++;
                } else if (maxScroll > 0)
                    scrollIndex = wrapIndex(scrollIndex, maxScroll, key, 2);

                switch (key) {
                    case -8:
                    case -7:
                        if ((menuFlags & 7) == 0) result = 4;
                        if ((menuFlags & 2) == 2) {
                            result = 2;
                            break;
                        }
                        if ((menuFlags & 4) == 4) result = 4;
                        break;
                    case -6:
                    case -5:
                        // Either key also hides the game's popup before the result is chosen.
                        game.hidePopup();
                        if ((menuFlags & 7) == 0) result = 4;
                        if ((menuFlags & 1) == 1) {
                            result = 1;
                        }
                        if ((menuFlags & 4) == 4) result = 4;
                        break;
                }
                // Arrow presses are cleared each time, so the cursor moves once per press.
                if (key == -3 || key == -4 || key == -1 || key == -2) resetKeys();
            }

            repaintNow();
            sleep(50);
            ticks++;
            timer++;
            // With limit above 0, the dialog closes itself after limit ticks, but only for mode 0
            // or with bit 4.
            if (limit > 0 && ticks > limit) {
                if ((menuFlags & 4) == 4 || menuFlags == 0) result = 1;
            }
        }

        resetKeys();
        menuSprites = null;
        // The selected option is packed above the low byte, so option 2 with result 1 returns
        // 0x201.
        if (menuOptions != null) result |= selectedIndex << 8;
        menuLines = menuOptions = null;
        if ((mode & 8) != 0) {
            game.dirtyFlags = 127;
            repaintNow();
        }
        return result;
    }

    // 显示事件处理函数
    protected final void showNotify() {
        // Clears hidden so run() resumes its ticks.
        hidden = false;
        if (game != null) game.dirtyFlags = 127;
    }

    // 停止毫秒
    final void sleep(int time) {
        // An interruption ends the sleep early and is ignored.
        try {
            Thread.sleep(time);
        } catch (Exception e) {
        }
    }

    // 文本的自动换行
    final String[] wrapText(String text, int maxWidth) {
        // Breaks by character: a '\n' ends a line, and a character that would push the line past
        // maxWidth starts a new one. A trailing empty line is dropped, but empty lines from
        // consecutive '\n' are kept. If four characters fit, "abcdef" gives "abcd" and "ef".
        Vector lines = new Vector();
        int len = text.length();
        String line = "";
        for (int i = 0; i < len; i++) {
            char s;
            if ((s = text.charAt(i)) == '\n') {
                lines.addElement(line);
                line = "";
            } else if (smallFont.stringWidth(line + s) > maxWidth) {
                lines.addElement(line);
                line = "" + s;
            } else line += s;
        }
        if (line.length() > 0) lines.addElement(line);
        String[] result = new String[lines.size()];
        for (int j = 0; j < lines.size(); j++)
            result[j] = (String) lines.elementAt(j);
        lines.removeAllElements();

        return result;
    }

    // 拆分自定义符号
    final String[] splitByChar(String text, char del) {
        // Cuts at each delimiter, but the loop needs the delimiter past index 0. Text starting
        // with del, or the rest after two adjacent delimiters, comes back as one last element with
        // del kept. "a,b,c" gives three parts, and "a,,b" gives "a" and ",b".
        Vector lines = new Vector();
        int i;
        while ((i = text.indexOf(del)) > 0) {
            lines.addElement(text.substring(0, i));
            text = text.substring(i + 1);
        }
        lines.addElement(text);
        String[] result = new String[lines.size()];
        for (int j = 0; j < lines.size(); j++)
            result[j] = (String) lines.elementAt(j);
        lines.removeAllElements();
        return result;
    }

    // 拆分文本
    final String[] splitLines(String text) {
        // Same rule as splitByChar with '\n': "x\n\ny" yields "x" and "\ny".
        Vector lines = new Vector();
        int i;
        while ((i = text.indexOf('\n')) > 0) {
            lines.addElement(text.substring(0, i));
            text = text.substring(i + 1);
        }
        lines.addElement(text);
        String[] result = new String[lines.size()];
        for (int j = 0; j < lines.size(); j++)
            result[j] = (String) lines.elementAt(j);
        lines.removeAllElements();
        return result;
    }

    // 立刻重画
    final void repaintNow() {
        // serviceRepaints waits for paint to finish, so the blocking loops here see each frame
        // drawn before they sleep or change state.
        repaint();
        serviceRepaints();
    }

    // 读写数据表中的文本或数值
    final int transferValue(Vector dataTable, int record, int field, int value, String[] texts, boolean isWrite) {
        // The table vector uses the loadTextBlock layout. Element 1 holds codes, and each record
        // keeps its strings at 2*record+2 and its ints right after.
        int id;
        // Records past the table return 0. A field code packs the type in the low byte (0 for
        // text), an index in the next byte, then a bit offset and a bit size in the top two bytes.
        if ((id = record * 2 + 2) + 1 >= dataTable.size()) return 0;
        int[] codes = (int[]) dataTable.elementAt(1);
        if (field >= codes.length) return 0;
        int code = codes[field], index, valSize, valOffset;
        index = (code >> 8) & 255;
        valOffset = (code >> 16) & 255;
        valSize = (code >> 24) & 255;
        if ((code & 255) == 0) {
            if (texts != null)
                if (isWrite)
                    ((String[]) dataTable.elementAt(id))[index] = texts[0];
                else texts[0] = ((String[]) dataTable.elementAt(id))[index];
        } else {
            int[] integers = (int[]) dataTable.elementAt(id + 1);
            if (!isWrite) {
                // Read example: word 0x00001230 with offset 4 and size 8 gives 0x23. A size of 32
                // or more returns the whole word shifted.
                id = integers[index];
                id >>= valOffset;
                if (valSize < 32) id &= (1 << valSize) - 1;
                return id;
            }
            // 合并编码
            if (valSize >= 32) integers[index] = value;
            else {
                // Write example: value 5 with size 4 and offset 8 clears bits 8-11 and sets them
                // to 5, turning 0x0000FFFF into 0x0000F5FF. Text fields return 0 after reading or
                // writing texts[0].
                int mask = (1 << valSize) - 1;
                int pack = value & mask;
                integers[index] &= ~(mask << valOffset);
                integers[index] |= pack << valOffset;
            }
        }
        return 0;
    }

    protected final void writeArray(DataOutputStream tempStream, Object obj, int type) throws Exception {
        // Writes a short count and the elements in the form readArray reads back. null writes
        // count 0, which readArray returns as null, and type 3 writes the count before the bytes,
        // matching readArray with a length of 0.
        if (obj == null) {
            tempStream.writeShort(0);
            return;
        }

        switch (type) {
            case 0:
                String[] strings = (String[]) obj;
                tempStream.writeShort(strings.length);
                for (int i = 0; i < strings.length; i++)
                    tempStream.writeUTF(strings[i]);
                break;
            case 1:
                int[] integers = (int[]) obj;
                tempStream.writeShort(integers.length);
                for (int j = 0; j < integers.length; j++)
                    tempStream.writeInt(integers[j]);
                break;
            case 2:
                short[] shorts = (short[]) obj;
                tempStream.writeShort(shorts.length);
                for (int k = 0; k < shorts.length; k++)
                    tempStream.writeShort(shorts[k]);
                break;
            case 3:
                byte[] bytes = (byte[]) obj;
                tempStream.writeShort(bytes.length);
                tempStream.write(bytes);
                break;
        }
    }
}
