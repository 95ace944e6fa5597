/*
 * Holds the player's progress (the stats array, item counters, packed flags, per-map slot bytes)
 * and runs play on a tile map built from packed tile words. update is the per-tick entry point and
 * branches on the mode byte in flagWords[1]: modes 1 to 3 run scene scripts and then hand over to
 * mode 4, mode 4 drives the menu, popup and cursor, and mode 5 is the challenge selection screen.
 * Menu commands, tile touches and script words all lead into shared helpers that change stats,
 * counters, slot bytes and tiles. Challenges, card panels and animations run their own
 * sleep-and-repaint loops and block until they finish, so callers resume only after those loops
 * end. paint reads the same fields (challenge, panel, menu, popup, pendingOverlay) to choose what
 * to draw, and saveGame and loadGame write and read the persisted fields in one fixed order.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScene
{
    /**
     * Twenty-five bytes that resetData fills with defaults and that saveGame and loadGame carry;
     * the constructor leaves them all zero until resetData runs.
     */
    byte[] statValues;
    boolean challengeMode;
    /**
     * Set to true by hidePopup and by updatePopup when the popup text wraps around, and set to
     * false by showPopup.
     */
    boolean dirty;
    boolean overlayDrawn;
    boolean busy;
    boolean introPlaying;
    /**
     * While set, paint returns without drawing. The next update clears it and then plays the intro
     * on a first run, or restarts the screen effect otherwise.
     */
    private boolean pendingReset;
    boolean firstRun;
    /**
     * While true, each update releases the scene resources and returns. startGame and a successful
     * loadGame clear it; exitToMenu and a failed loadLevel set it.
     */
    private boolean idle;
    boolean showingAnimation;
    /**
     * While true, each tile touch costs 15 from stats[3], except for place id 35 and during busy
     * travel. Service type 13 clears it, and it is the first value in a saved record.
     */
    private boolean chargesEnergy = true;
    /**
     * Redraw bits. update repaints whenever any bit is set, and paint clears them all at its end;
     * the starting value 127 forces the first full paint.
     */
    protected byte dirtyFlags;
    boolean ended;
    /**
     * One value for each of the three challenges. paintChallengeMenu picks the title row
     * (levels[i] - 1) / 50 from string table 25 + i.
     */
    short[] levels;
    protected short[] sceneImages;
    protected GameCanvas host;
    protected Vector sortedSprites;
    /**
     * One byte for each of the three keys, set by script action 13. When all three are nonzero the
     * game ends through a save-and-exit, and loadMenus builds menu 3 from them.
     */
    byte[] keys;
    /**
     * Tile size that loadLevel derives from layout[10] and layout[11] according to the layout
     * type.
     */
    protected byte[] tileSize;
    InputStream mediaStream;
    /**
     * Three rows of {place id, x, y}, most recent first, kept in order by pushHistory. fillMenu
     * turns each row whose id is positive into a menu 5 item.
     */
    byte[][] visitedChallenges;
    /**
     * Same layout as visitedChallenges; fillMenu turns these rows into menu 6 items.
     */
    byte[][] visitedShops;
    /**
     * Parameters of the loaded map: [0] layout type, [1] to [5] bit shifts for tile slots 0 to 4,
     * [6] and [7] screen step per column, [8] and [9] screen step per row, [10] and [11] tile
     * width and height.
     */
    protected byte[] layout;
    /**
     * Ground images; a ground value v draws tileImages[2v - 2], so only the even entries are
     * reached.
     */
    protected short[] tileImages;
    /**
     * The open menu. While it is not null, update passes keys to it instead of handleKey, and
     * paint draws it on top of the map.
     */
    MenuList menu;
    /**
     * Menu tree built by loadMenus and indexed by the menu number from its text; menus 3, 5 and 6
     * are rebuilt from keys and history.
     */
    MenuList[] menus;
    GameStage challenge;
    int animationFrame;
    /**
     * -1 when no overlay is shown. Otherwise it is the frame of overlayFrames that paint draws in
     * place of both map layers; pickOverlay sets it to 0, 1 or 2.
     */
    byte pendingOverlay;
    /**
     * On the challenge screen, challenge i starts only when unlocked[i] is at least 1. Script
     * action 13 sets these from counters 0, 1 and 2.
     */
    byte[] unlocked;
    /**
     * Popup geometry: [0] to [3] box left, top, right and bottom, [4] text width, [5] current text
     * x, [6] scroll step per tick, [7] drawing style 1 to 3. null means no popup.
     */
    short[] popup;
    int popupColor;
    static byte[][] dirsX = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    /**
     * [0] is a tick counter that drives animation timing; [1] packs four bytes read through
     * accessFlag slots 0 to 3 (mode, state, current map); [2] packs the two 16-bit timers of
     * accessFlag slots 4 and 5.
     */
    protected int[] flagWords;
    /**
     * A table of 1024 bits (32 ints of 32 bits each) that script action 10 sets or clears.
     */
    private int[] bits;
    /**
     * Seventy item counters. incrementCounter and decrementCounter keep each one between 0 and 10,
     * and counters with fixed meanings gate services (for example 36 for music, 52 for daily
     * gold).
     */
    byte[] flagCounts;
    /**
     * Scripts of the loaded map. mapLayers[0] is the map script that runSceneScript runs, and its
     * length plus one sets the size of a new slot array.
     */
    protected int[][] mapLayers;
    /**
     * Packed tile words indexed [row][column]. The value of slot s is word >> layout[s + 1] &
     * masks[s]: slot 0 is ground, slot 1 is the object layer, slot 2 is the object type and slot 3
     * is the object script.
     */
    protected int[][] tileData;
    protected int[] masks;
    /**
     * One byte array per map, or null before the first visit. Byte 0 of the current map is the
     * varVal for map scripts, and script action 3 and unlockOnSpecial write other bytes.
     */
    private byte[][] slots;
    /**
     * While positive, command 11 does nothing and buildMenu disables item 1; command 12 turns it
     * into fame and sets it back to 0.
     */
    byte combo;
    /**
     * [0] maps object-layer values (from 1 up) to animation ids; [1] maps object types to
     * animation ids, with entry 0 used for the cursor.
     */
    protected byte[][] tileTypes;
    /**
     * Highlighted row on the challenge screen, wrapping within 0 to 2.
     */
    int selected;
    /**
     * Three queued cursor phases. update hands the first nonzero one to the cursor once the
     * cursor's phase is 0 or less, and clears that entry.
     */
    byte[] pendingMoves;
    /**
     * loadLevel sets it to 1 on map 0 and to 0 elsewhere. In mode 4 the cursor acts with key 0 in
     * phase 0 and with the real key in phase 1, and waitUntilIdle loops until it is 0.
     */
    byte phase;
    /**
     * Thirty-seven bytes; each place id touched is set to 1. resetData marks 20, 32 and 35 from
     * the start.
     */
    byte[] achievements;
    /**
     * Drawing rectangle as left, top, right, bottom, set to the whole screen by the constructor.
     */
    private short[] viewport;
    /**
     * [0] and [1] screen position written by computeScreenPos; [2] to [5] visible first column,
     * first row, end column and end row (ends exclusive); [6] and [7] scroll offset; [8] and [9]
     * map pixel width and height; [10] and [11] map column and row counts.
     */
    protected short[] cameraBounds;
    /**
     * One Enemy per tile that has an object type or a script, rebuilt by loadLevel. saveGame and
     * loadGame walk them in list order.
     */
    protected Vector objects;
    protected Cursor cursor;
    /**
     * [0] gold (0 to 99999), [1] fame (0 to 999), [2] time used today, [3] points spent on tile
     * touches, [4] day time limit, [5] daily refill for [3], [6] and [7] the values changed by
     * trainStrength and gainEnergy.
     */
    int[] stats;
    static byte[][] dirsY = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
    /**
     * Seeded from the clock in the constructor; all dice rolls go through nextRandom.
     */
    private Random rng;
    /**
     * Card scene that is open. While it is not null, paint hands drawing to it.
     */
    CardScene panel;
    Player music;
    /**
     * Challenge ranks read by script action 4 at index (type & 254); type 1 reads entry 0, and
     * types 2 and 3 both read entry 2.
     */
    byte[] ranks;
    String popupText;
    String dogName;
    protected String[][] labels;
    String[] songs;
    /**
     * Record store name used by saveGame, loadGame and the new-game delete.
     */
    private String storeName = "superdog";
    /**
     * Extra sprite spawned by service type 2; paintTiles draws it and the cursor in depth order.
     */
    Enemy toy;
    Vector animationFrames;
    Vector overlayFrames;
    Vector menuMarks;
    Vector itemFrames;
    Vector upgradeLists;
    Vector panelDigits;
    Vector hudDigits;
    Vector stageDigits;
    Vector iconImages;
    Vector descriptions = new Vector();
    /**
     * Item table. Column 0 is the name, 2 the fame needed, 3 the price, 5 the service type and 6
     * the service value.
     */
    Vector costTable;
    /**
     * Place table. Column 0 is the name, 1 the fame threshold for a gold payout and 2 the item
     * used by startEncounter.
     */
    Vector places;
    Vector messages;

    /**
     * Sets defaults that match resetData for stats, then places the viewport over the whole screen
     * and loads the three digit frame sets; slotCount fixes how many maps can hold slot data.
     */
    public GameScene(GameCanvas host, int slotCount)
    {
        panel = null;
        songs = new String[] {"/1.mid", "/2.mid", "/3.mid", "/4.mid", "/5.mid", "/6.mid", "/7.mid", "/8.mid", "/9.mid"};
        challengeMode = false;
        // Same starting values as resetData: 200 gold, 1 fame, no time used, 60 points, time limit
        // 100, refill 60, then 50 and 100.
        stats = new int[] {200, 1, 0, 60, 100, 60, 50, 100};
        achievements = null;
        levels = new short[3];
        ranks = new byte[3];
        statValues = new byte[25];
        visitedShops = new byte[3][3];
        visitedChallenges = new byte[3][3];
        keys = new byte[3];
        combo = 0;
        upgradeLists = new Vector();
        overlayFrames = new Vector();
        itemFrames = new Vector();
        iconImages = new Vector();
        panelDigits = new Vector();
        hudDigits = new Vector();
        stageDigits = new Vector();
        menuMarks = new Vector();
        costTable = new Vector();
        places = new Vector();
        popupText = null;
        popup = null;
        phase = 1;
        music = null;
        toy = null;
        dogName = "\u4ed9\u72d7";
        firstRun = true;
        dirty = false;
        tileSize = new byte[] {24, 24};
        // All seven low bits set, so the first update repaints the screen.
        dirtyFlags = 127;
        overlayDrawn = false;
        idle = true;
        bits = new int[32];
        flagWords = new int[3];
        rng = new Random();
        pendingReset = false;
        pendingMoves = new byte[3];
        busy = false;
        selected = 0;
        pendingOverlay = -1;
        animationFrames = new Vector();
        animationFrame = 0;
        introPlaying = false;
        ended = false;
        messages = new Vector();
        mediaStream = null;
        this.host = host;
        cameraBounds = new short[12];
        tileTypes = new byte[2][];
        viewport = new short[4];
        viewport[0] = 0;
        viewport[1] = 0;
        viewport[2] = GameCanvas.screenWidth;
        viewport[3] = GameCanvas.screenHeight;
        // Arrays are created on the first visit to each map in loadLevel, or read back by
        // loadGame.
        slots = new byte[slotCount][];
        objects = new Vector();
        sortedSprites = new Vector();
        cursor = new Cursor(this);
        // Seeding from the clock gives different rolls each run.
        rng.setSeed(System.currentTimeMillis());
        // Digit frames used by the panel, the HUD popup number (hudDigits in paintPopup style 3)
        // and the stage display.
        this.host.loadFrameSet(2, panelDigits, false);
        this.host.loadFrameSet(30, hudDigits, false);
        this.host.loadFrameSet(37, stageDigits, true);
    }

    /**
     * stats[2] is the time used so far; endDay resets it to 0 and handleMenuCommand case 2
     * checks it against stats[4].
     */
    final void addTime(int timeDelta)
    {
        stats[2] += timeDelta;
    }

    /**
     * Raises one item counter by one, holding it at the cap of 10; buyItem and script action 6 use
     * it.
     */
    final void incrementCounter(int idx)
    {
        if (++flagCounts[idx] > 10)
        {
            // Counter caps at 10
            flagCounts[idx] = 10;
        }
    }

    // Give gold gradually with animated number update
    final void addGold(int goldAmount)
    {
        // Animate gold increase in 5 steps
        int original = stats[0];
        // A fifth of the amount is used as the step. Amounts below 5 give a step of 0 and no
        // animation, and the loop runs amount / step times: 23 gives step 4 and five steps, while
        // 9 gives step 1 and nine steps.
        int dp = goldAmount / 5;
        if (dp > 0)
        {
            for (int i = 0; i < goldAmount / dp; i++)
            {
                stats[0] += dp;

                // Each step redraws with a 50 ms pause, so the method blocks while the number
                // counts up.
                updatePopup(0);
                host.sleep(50);
                host.repaintNow();

            }
        }
        // Setting the exact sum afterwards makes up for what the integer steps left over (23 shows
        // 20 during the steps, then 23).
        stats[0] = original + goldAmount;
        // Cap at 99999 (5 digits)
        if (stats[0] > 99999)
        {
            stats[0] = 99999;
        }
    }

    // Add fame (capped at 999)
    final void addFame(int g)
    {
        // The message shows string 8 of table 4 followed by the amount, before fame changes.
        String s = host.getString(4, 8);
        host.showMessage(s + String.valueOf(g), null);
        stats[1] += g;

        // Cap fame at 999
        if (stats[1] > 999)
        {
            stats[1] = 999;
        }
    }

    /**
     * Price comes from column 3 of costTable. It returns true whenever the gold is enough, even
     * when the counter is already at 10 and nothing is bought; it returns false only when gold is
     * short.
     */
    final boolean buyItem(int itemId)
    {
        int cost = host.transferValue(costTable, itemId, 3, 0, null, false);
        if (stats[0] >= cost)
        {
            // Max 10 of each item collectible
            if (flagCounts[itemId] >= 10)
            {
                host.showMessage(host.getString(6, 11), null);
            }
            else
            {
                // Deduct gold and increment item count
                spendGold(cost);
                incrementCounter(itemId);
            }
            return true;
        }
        host.showMessage(host.getString(4, 6), null);

        return false;
    }

    // Release the loaded scene resources
    final void resetState()
    {
        // Each frame vector is released through the host and then replaced with an empty one, so
        // later loads fill fresh vectors.
        host.releaseFrameData(overlayFrames);
        overlayFrames = new Vector();
        host.releaseFrameData(itemFrames);
        itemFrames = new Vector();
        host.releaseFrameData(menuMarks);
        menuMarks = new Vector();
        host.releaseFrameData(iconImages);
        iconImages = new Vector();
        // Text tables and the open panel, menu and challenge are dropped too, then a collection is
        // requested. update calls this on every tick while idle, and loadLists calls it before
        // reloading.
        costTable = null;
        costTable = new Vector();
        places = null;
        places = new Vector();
        host.releaseFrameData(upgradeLists);
        upgradeLists = new Vector();
        descriptions = null;
        descriptions = new Vector();
        panel = null;
        menu = null;
        menus = null;
        challenge = null;

        System.gc();
    }

    final boolean loadMenus(String[] itemText)
    {
        String tokens[] = null;
        hidePopup();

        menu = null;
        menus = null;

        tokens = host.splitByChar(itemText[0], ',');

        // Text whose first field is not "M" is rejected and leaves menu and menus null.
        if (tokens[0].compareTo("M") != 0)
        {
            return false;
        }

        menus = new MenuList[Integer.parseInt(tokens[1])];

        int[] fileData = new int[5];
        for (int i = 1; i < itemText.length; i += fileData[1] + 1)
        {
            tokens = host.splitByChar(itemText[i], ',');
            for (int t = 0; t < fileData.length; t++)
            {
                fileData[t] = Integer.parseInt(tokens[t]);
            }
            String labels[] = new String[fileData[1]];
            // The list is created with empty labels, which the item loop fills in.
            menus[fileData[0]] = new MenuList(labels, this, (byte) fileData[4]);
            for (int t = 0; t < fileData[1]; t++)
            {
                String entry = itemText[i + 1 + t];
                tokens = host.splitByChar(entry, ',');
                menus[fileData[0]].setLabel(t, tokens[0]);
                menus[fileData[0]].packItem(t, Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]), Integer.parseInt(tokens[3]), Integer.parseInt(tokens[4]));
            }

            // A negative parent marks the root that becomes the open menu; any other block is
            // attached as a child of an earlier menu at the given item slot.
            if (fileData[2] < 0)
            {
                menu = menus[fileData[0]];
            }
            else
            {
                menus[fileData[2]].setChild(fileData[3], menus[fileData[0]]);
            }
        }
        // History menus are rebuilt after parsing, which replaces any menus 5 and 6 from the text
        // and attaches them under menus[4].
        fillMenu(visitedChallenges, 5);
        fillMenu(visitedShops, 6);

        // A held key turns item i of menu 3 into type 5 and keeps its other fields. Command 5 then
        // plays animation 32 plus the quantity. Keys not held get a blank label and type -1.
        if ((keys[0] != 0) || (keys[1] != 0) || (keys[2] != 0))
        {
            for (int i = 0; i < keys.length; i++)
            {
                if (keys[i] > 0)
                {
                    menus[3].packItem(i, 5, menus[3].getQuantity(i), menus[3].getCost(i), menus[3].getImageId(i));
                }
                else
                {
                    menus[3].setLabel(i, "");
                    menus[3].packItem(i, -1, 0, 0, 0);
                }
            }
        }
        else
        {
            // With no key held, menu 3 becomes an empty list attached as child 1 of menus[2].
            String[] labels = new String[0];
            menus[3] = new MenuList(labels, this, (byte) 3);
            menus[2].setChild(1, menus[3]);
        }

        // Layout is called on the root block's menu, so the text must contain a block with a
        // negative parent.
        menu.layout();

        return true;
    }

    // Adjust the popup scroll speed and handle the soft keys
    final void handleKey(int key)
    {
        // First pass sets the popup scroll step: number keys 1, 2, 3, 4, 6, 8 and 9 scroll 10
        // pixels per tick, and any other key, including the 0 that idle ticks pass in, scrolls 5.
        switch (key)
        {
        case Canvas.KEY_NUM1:
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM3:
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM8:
        case Canvas.KEY_NUM9:
            if (popup != null)
            {
                popup[6] = 10;
            }
            break;
        default:
            if (popup != null)
            {
                popup[6] = 5;
            }
            break;
        }
        switch (key)
        {
        // Key code -7 dismisses the popup.
        case -7:
            hidePopup();
            return;

        case -6:
            // Key code -6 opens the main menu only on a map (not challenge mode, phase 0); any
            // other case just clears keys.
            if (!challengeMode && phase == 0)
            {
                if (cursor == null)
                {
                    return;
                }
                // While the cursor is busy (nonzero phase, or state[10] of 2, 5, 12 or 13) a red
                // warning popup is shown instead of the menu.
                if ((cursor.getPhase() != 0) || (cursor.state[10] == 12) || (cursor.state[10] == 13) || (cursor.state[10] == 2) || (cursor.state[10] == 5))
                {
                    showPopup(host.getString(4, 12), 1, 0xff0000);
                }
                else
                {
                    // The menu is loaded from string table 8 only when none is open and the intro
                    // is not running.
                    if ((menu == null) && (!introPlaying))
                    {
                        String itemText = host.getString(8, -1);
                        String[] itemLines = host.splitLines(itemText);

                        loadMenus(itemLines);
                    }
                }
            }
            // Keys are cleared so that a held key does not reopen the menu on the next tick.
            host.resetKeys();
            return;

        case Canvas.KEY_STAR:
            return;

        // Key 7 closes the whole menu tree, but only on a map in phase 0.
        case Canvas.KEY_NUM7:
            if ((challengeMode) || (phase != 0))
            {
                break;
            }
            menu = null;
            menus = null;

            hidePopup();
            break;

        default:
            break;
        }
    }

    /**
     * Runs the action of a chosen menu item. commandType is the item type, and param1 to param3
     * are its quantity, cost and image id. Cases 6 and 7 read x and y from param2 and param3, and
     * case 8 reads the item index from param3.
     */
    final void handleMenuCommand(int commandType, int param1, int param2, int param3)
    {
        // The menu is closed before any action runs, so an action that blocks or opens a panel
        // does not draw the menu over itself.
        menu = null;
        String tokens[] = new String[1];
        switch (commandType)
        {
        case 1:
        {
            String saveDesc[] = new String[1];
            // Row 6 of descriptions is shown as a prompt, and the confirm dialog then decides
            // between save-and-exit and a cancel popup.
            host.transferValue(descriptions, 6, 0, 0, saveDesc, false);

            showPopup(saveDesc[0], 1, 0);

            if (host.confirm(host.getString(23, -1)))
            {
                exitToMenu(true);
                return;
            }
            showPopup(host.getString(6, 1), 1, 0);
            return;
        }

        case 2:
            // Needs points left in stats[3] and at least 50 units of time before stats[4]; with a
            // limit of 100 and 60 used, only 40 remain, so it is refused.
            if (stats[3] <= 0)
            {
                host.showMessage(host.getString(4, 2), null);
                return;
            }

            if (stats[4] - stats[2] < 50)
            {
                host.showMessage(host.getString(4, 17), null);
                return;
            }

            // Spends 50 time and reloads map 0 with the cursor at (10, 9), then centers on tile
            // (5, 5) and sets phase 1.
            addTime(50);

            host.startEffect(-1);
            stopMusic();
            loadLevel(0, 10, 9, 0);
            scrollCamera(5, 5, true, true);

            hidePopup();
            cursor.showLabel();
            phase = 1;

            host.startEffect(1);

            return;

        case 3:
            // Card scene mode 0 runs its own loop until it closes; the panel field is set while it
            // runs so that paint delegates to it.
            panel = new CardScene(0, this, null);
            panel.runLoop();
            panel.release();
            panel = null;
            return;

        case 4:
        {
            menu = null;
            menus = null;
            host.transferValue(descriptions, 5, 0, 0, tokens, false);
            showPopup(tokens[0], 1, 0);
            if (host.confirm(host.getString(22, -1)))
            {
                try
                {
                    // Both flags are set before the store is deleted. While pendingReset is set,
                    // paint draws nothing, and the next update plays the intro again. The store
                    // is deleted last, so that where none exists yet the data is still reset.
                    firstRun = true;
                    pendingReset = true;
                    exitToMenu(false);
                    resetData();
                    RecordStore.deleteRecordStore(storeName);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                return;
            }
            showPopup(host.getString(6, 1), 1, 0);
            return;
        }

        // Shows the key animation for param1 (frame set 32 + param1) and loops until key -7.
        // playAnimation leaves showingAnimation set, so it is cleared here.
        case 5:
        {
            showPopup(host.getString(6, 0), 1, 0);
            playAnimation(32 + param1);
            while (host.pollKey() != -7)
            {
                host.sleep(50);
                updatePopup(0);
                host.repaintNow();
            }

            showingAnimation = false;
            hidePopup();

            return;
        }

        case 6:
        case 7:
            // busy makes onTileTouched skip the per-touch charge and the zero-points check.
            busy = true;

            stopMusic();
            // The level is loaded with the cursor one row above the target tile; the target is
            // then touched and the cursor is waited on until phase 0.
            loadLevel(0, param2, param3 - 1, 0);
            scrollCamera(param2, param3, true, true);
            onTileTouched(param2, param3);
            waitUntilIdle();

            // Each trip costs 10 time units.
            addTime(10);

            busy = false;

            return;

        case 8:
        {
            // Service type and value come from columns 5 and 6 of costTable for the item in
            // param3, and column 2 holds the fame needed.
            int serviceType = host.transferValue(costTable, param3, 5, 0, null, false);
            int subType = host.transferValue(costTable, param3, 6, 0, null, false);

            if (stats[1] < host.transferValue(costTable, param3, 2, 0, null, false))
            {
                // Not enough fame for this service
                host.showMessage(host.getString(6, 2), null);
                return;
            }

            switch (serviceType)
            {
            case 0:
                host.showMessage(host.getString(6, 9), null);
                break;

            case 2:
            {
                // Spawn the toy at a random position in the lower half of the screen
                toy = new Enemy(this, 0, 0);

                // The toy's animation comes from tileTypes[1] at the service value, so the value
                // must be a valid object type index.
                byte toyType = tileTypes[1][subType];
                int timing = host.timings[toyType];
                int[][] frames = host.animations[toyType];

                toy.init(1, 1, frames, timing, 0, slots[1]);
                toy.changeState(0, 2);

                // x falls in [10, width - 11] and y in the lower half, 10 px from its edges; on a
                // 176 x 208 screen that is x 10..165 and y 114..187. data[5] is set to between
                // -29 and -20.
                toy.data[0] = toy.data[2]
                                  = (short)(10 + nextRandom((GameCanvas.screenWidth - 20)));
                toy.data[1] = toy.data[3]
                                  = (short)((GameCanvas.screenHeight / 2) + 10
                                            + nextRandom((GameCanvas.screenHeight / 2 - 20)));
                toy.data[5] = (short)(0 - (20 + nextRandom(10)));

                // Send the cursor next to the toy
                cursor.data[3] = (short)(toy.data[0] + 20);
                cursor.data[4] = (short)(toy.data[1] - 10);
                cursor.data[5] = (short) cursor.computeDirection();

                cursor.changeState(cursor.data[5], 12);
                break;
            }

            case 3:
                // This service needs at least 10 in stats[6] and in stats[7] and one of item 62;
                // it then puts the cursor into state 6 with the service value in state[2].
                if (stats[6] < 10)
                {
                    host.showMessage(host.getString(4, 15), null);
                    break;
                }
                if (stats[7] < 10)
                {
                    host.showMessage(host.getString(4, 16), null);
                    break;
                }
                if (flagCounts[62] < 1)
                {
                    host.showMessage(host.getString(6, 7), null);
                    break;
                }
                cursor.changeState(0, 6);
                cursor.state[2] = (byte) subType;
                break;

            // Puts the cursor into state 10 and applies the item through trainStrength, which also
            // consumes it.
            case 4:
                cursor.changeState(0, 10);
                trainStrength(param3);
                break;

            case 5:
                // The limit grows by 10 only while it is below 150, so 145 can still rise to 155.
                if (stats[4] >= 150)
                {
                    host.showMessage(host.getString(6, 4), null);
                    break;
                }
                host.showMessage(host.getString(6, 3), null);
                stats[4] += 10;
                decrementCounter(param3);
                break;

            case 7:
                cursor.changeState(0, 11);
                // Item 33 gives the service value as fame, but only when stats[7] is above 80, and
                // it is not consumed; other items go through gainEnergy.
                if (param3 == 33)
                {
                    if (stats[7] > 80)
                    {
                        addFame(subType);
                    }
                    break;
                }
                gainEnergy(param3);
                break;

            case 8:
                // Music needs item 36. A value above the nine songs stops playback; otherwise song
                // value - 1 plays in a loop, and item 40 also puts the cursor into state 5.
                if (flagCounts[36] <= 0)
                {
                    menu = null;
                    host.showMessage(host.getString(4, 18), null);
                    break;
                }
                if (subType > songs.length)
                {
                    stopMusic();
                    break;
                }
                playMusic(subType - 1, -1);

                if (param3 == 40)
                {
                    cursor.changeState(0, 5);
                }
                break;

            case 9:
            {
                // Text block 17 is reloaded into messages; for a positive value, that row is
                // wrapped to the screen width less 8 and shown through handleCommand(1), then the
                // standard text from strings[3] is put back.
                messages = new Vector();
                host.loadTextBlock(17, messages);

                String[] temp = new String[1];

                if (subType > 0)
                {
                    host.transferValue(messages, subType, 0, 0, temp, false);

                    host.wrappedText = host.wrapText(temp[0], GameCanvas.screenWidth - 8);
                }
                host.handleCommand(1);
                if (subType > 0)
                {
                    host.wrappedText = host.wrapText(host.strings[3], GameCanvas.screenWidth - 8);
                }
                break;
            }

            case 10:
                // Sets the daily refill that endDay copies into stats[3]: value 15 gives 75.
                stats[5] = 60 + subType;
                host.showMessage(host.getString(6, 8) + stats[5], null);
                decrementCounter(param3);
                break;

            case 12:
            {
                // Exchange the item for another one
                String tempMsg[] = new String[1];
                host.transferValue(costTable, param3, 0, 0, tempMsg, false);
                String temp = "+" + tempMsg[0]
                              + host.getString(6, 6);
                host.transferValue(costTable, subType, 0, 0, tempMsg, false);
                String cText = temp + tempMsg[0];

                host.showMessage(cText, null);

                // The whole stack of param3 is cleared and the target item gains one.
                flagCounts[param3] = 0;
                flagCounts[subType]++;

                break;
            }

            case 13:
                host.showMessage(host.getString(6, 13), null);
                // Turns off the per-touch charge; only a loaded save can turn it back on.
                chargesEnergy = false;
                decrementCounter(param3);
                break;

            case 15:
                addFame(5);
                decrementCounter(param3);
                break;

            case 16:
                // Raises fame to at least 300 and leaves higher fame unchanged.
                if (stats[1] < 300)
                {
                    stats[1] = 300;
                }
                host.showMessage(host.getString(6, 5), null);
                decrementCounter(param3);
                break;

            default:
                break;
            }

            // Any nonzero service type, including one stopped by a check above, costs 5 time
            // units; type 0 costs none.
            if (serviceType != 0)
            {
                addTime(5);
                return;
            }
            break;
        }

        case 11:
            // While a combo is held this command does nothing. Otherwise nextRandom(100) above 95
            // (96 to 99, 4 in 100) adds 1 fame.
            if (combo > 0)
            {
                return;
            }

            host.showMessage(host.getString(4, 0), null);

            if (nextRandom(100) > 95)
            {
                addFame(1);
            }

            return;

        case 12:
            // Turns the whole combo into fame and clears it.
            if (combo > 0)
            {
                host.showMessage(host.getString(4, 1), null);
                addFame(combo);
                combo = 0;
                return;
            }
            host.showMessage(host.getString(4, 9), null);
            break;

        default:
            break;
        }
    }

    /**
     * Mode 5 is the challenge screen; every other mode draws the map. In both branches a running
     * challenge takes over, and on the map an animation or panel takes over before layers, cursor,
     * menu and popup.
     */
    final void paint(Graphics g)
    {
        if (pendingReset)
        {
            return;
        }
        if (accessFlag(0, 0, false) != 5)
        {
            if (showingAnimation)
            {
                paintBackground(g);
                paintPopup(g);
            }
            else if (challenge != null)
            {
                challenge.paint(g);
            }
            else if (panel != null)
            {
                panel.paint(g);
            }
            else
            {
                // An overlay replaces both map layers while pendingOverlay is 0 or more.
                if (pendingOverlay < 0)
                {
                    paintGround(g);
                    paintTiles(g);
                }
                else
                {
                    paintOverlay(g);
                }

                // In cursor phase 1 the cursor is drawn again on top of the tiles.
                if (cursor.getPhase() == 1)
                {
                    cursor.paint(g);
                }

                // Draw the menu item list overlay
                if (menu != null)
                {
                    menu.paint(g);
                }
                if (popup != null)
                {
                    paintPopup(g);
                }
            }
        }
        else if (challenge != null)
        {
            challenge.paint(g);
        }
        else
        {
            paintChallengeMenu(g);

            if (popup != null)
            {
                paintPopup(g);
            }
        }

        // Clearing the bits tells update that the screen is up to date.
        dirtyFlags = 0;
    }

    /**
     * Full-screen black with the current animation frame centered; used while showingAnimation is
     * set.
     */
    final void paintBackground(Graphics g)
    {
        g.setColor(0x000000);//black
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        host.drawVectorFrame(g, animationFrames, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, animationFrame, -1);
    }

    /**
     * Draws the overlay only on the first paint after pickOverlay. Later paints leave the area
     * untouched until clearOverlay resets overlayDrawn.
     */
    final void paintOverlay(Graphics g)
    {
        if (!overlayDrawn && pendingOverlay >= 0)
        {
            overlayDrawn = true;
            host.drawVectorFrame(g, overlayFrames, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, pendingOverlay, -1);
        }
    }

    // Render the active popup notification
    final void paintPopup(Graphics g)
    {
        if (popup == null)
        {
            return;
        }
        // Style 1 is a white box and style 2 a black box, both with scrolling text; style 3 is a
        // white box with centered text, a blinking icon and the stats[3] number.
        switch (popup[7])
        {
        case 1:
            g.setColor(0xffffff);//white
            g.fillRoundRect(popup[0], popup[1], popup[2] - popup[0], popup[3] - popup[1], 10, 10);
            g.setColor(0x959595);//grey
            g.drawRoundRect(popup[0], popup[1], popup[2] - popup[0], popup[3] - popup[1], 10, 10);
            // The clip is 5 pixels in from each side, so scrolling text is cut off inside the
            // rounded border.
            g.setClip(popup[0] + 5, popup[1],  popup[2] - popup[0] - 10, popup[3] - popup[1]);
            g.setColor(popupColor);
            g.drawString(popupText, popup[5], popup[1] + (popup[3] - popup[1]) / 2 - host.smallFont.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
            break;
        case 2:
            g.setColor(0x000000);//black
            g.fillRoundRect(popup[0], popup[1], popup[2] - popup[0], popup[3] - popup[1], 10, 10);
            g.setColor(0x959595);//grey
            g.drawRoundRect(popup[0], popup[1], popup[2] - popup[0], popup[3] - popup[1], 10, 10);
            g.setClip(popup[0] + 5, popup[1], popup[2] - popup[0] - 10, popup[3] - popup[1]);
            g.setColor(popupColor);
            g.drawString(popupText, popup[5], popup[1] + (popup[3] - popup[1]) / 2 - host.smallFont.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
            break;
        case 3:
            g.setColor(0xffffff);//white
            g.fillRoundRect(popup[0], popup[1], popup[2] - popup[0], popup[3] - popup[1], 10, 10);
            g.setColor(0x959595);//grey
            g.drawRoundRect(popup[0], popup[1], popup[2] - popup[0], popup[3] - popup[1], 10, 10);
            g.setClip(popup[0] + 5, popup[1],  popup[2] - popup[0] - 10, popup[3] - popup[1]);
            g.setColor(popupColor);
            g.drawString(popupText, popup[0] + (popup[2] - popup[0]) / 2, popup[1] + (popup[3] - popup[1]) / 2 - host.smallFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
            // (tick / 4) % 2 switches icon frames every four ticks: ticks 0 to 3 show frame 0 and
            // ticks 4 to 7 show frame 1.
            host.drawVectorFrame(g, iconImages, popup[0], popup[3], (flagWords[0] / 4) % 2, -1);
            host.drawNumber(g, popup[0] + 2, popup[3] - 7, String.valueOf(stats[3]), 1, hudDigits, 6);
            break;
        default:
            break;
        }
        // The clip goes back to the full screen so that later drawing is not cut.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // Draw the object layer, then the cursor and the toy in depth order
    private void paintTiles(Graphics g)
    {
        // Nothing is drawn before a map is loaded.
        if (tileData == null)
        {
            return;
        }

        // Starts from the screen position of the rightmost visible column in the first visible
        // row, then adds the scroll offset.
        computeScreenPos(cameraBounds[4] - 1, cameraBounds[3], cameraBounds);
        int rowX = cameraBounds[0] + cameraBounds[6];
        int rowY = cameraBounds[1] + cameraBounds[7];

        // Half tile sizes widen the visibility test, so a tile whose center is just off screen but
        // whose edge shows is still drawn.
        int mw = layout[10] >> 1;
        int mh = layout[11] >> 1;
        for (int ro = cameraBounds[3]; ro < cameraBounds[5]; ro++)
        {
            int tx = rowX;
            int ty = rowY;

            // Layout type 5 shifts even rows half a tile to the right.
            if (layout[0] == 5 && ro % 2 == 0)
            {
                tx += layout[10] >> 1;
            }
            // Columns are walked from right to left; each step moves left by layout[6] and down by
            // layout[7], so nearer tiles are drawn later.
            for (int co = cameraBounds[4] - 1; co >= cameraBounds[2]; co--)
            {
                int tileId;
                // Layouts 0 and 1 skip the viewport test, because scrollCamera already cut their
                // range to the visible tiles; other layouts cover the whole map and are filtered
                // here.
                if (((layout[0] < 2) || ((tx + mw) > viewport[0] && (ty + mh) > viewport[1] && (tx - mw) < viewport[2] && (ty - mh) < viewport[3]))
                        && (tileId = tileData[ro][co] >> layout[2] & masks[1]) > 0)
                {
                    // Object value v (1 or more) draws animation tileTypes[0][v - 1], with the
                    // tick counter choosing the frame.
                    host.drawSpriteSet(g, host.animations[tileTypes[0][tileId - 1]][0], tx, ty, flagWords[0], -1, viewport);
                }

                tx -= layout[6];
                ty += layout[7];
            }
            // The next row starts one row step away from the previous row's start.
            rowX += layout[9];
            rowY += layout[8];
        }

        if (toy != null)
        {
            // The sprite with the smaller y is drawn first, so the lower one on screen ends up in
            // front.
            if (toy.data[1] < cursor.data[1])
            {
                toy.drawFrame(g, viewport);
                cursor.draw(g, viewport);
            }
            else
            {
                cursor.draw(g, viewport);
                toy.drawFrame(g, viewport);
            }
            return;
        }

        cursor.draw(g, viewport);
    }

    // Draw the ground layer, from right to left in each row
    private void paintGround(Graphics g)
    {
        // Grey fill first, so cells with no ground image show grey.
        g.setColor(0x7f7f7f);
        g.fillRect(viewport[0], viewport[1], viewport[2] - viewport[0], viewport[3] - viewport[1]);
        if (tileData == null)
        {
            return;
        }
        computeScreenPos(cameraBounds[4] - 1, cameraBounds[3], cameraBounds);
        int rowX = cameraBounds[0] + cameraBounds[6];
        int rowY = cameraBounds[1] + cameraBounds[7];

        int mw = layout[10] >> 1;
        int mh = layout[11] >> 1;
        for (int ro = cameraBounds[3]; ro < cameraBounds[5]; ro++)
        {
            int tx = rowX;
            int ty = rowY;

            if (layout[0] == 5 && ro % 2 == 0)
            {
                tx += layout[10] >> 1;
            }
            for (int co = cameraBounds[4] - 1; co >= cameraBounds[2]; co--)
            {
                int tileId;
                // Ground value v selects image 2v - 2 and is drawn only when 2v fits within
                // tileImages: v = 3 draws tileImages[4], and v = 0 draws nothing.
                if (((layout[0] < 2) || ((tx + mw) > viewport[0] && (ty + mh) > viewport[1] && (tx - mw) < viewport[2] && (ty - mh) < viewport[3]))
                        && (tileId = (tileData[ro][co] >> layout[1] & masks[0]) * 2) > 0 && tileId <= tileImages.length)
                {
                    host.drawFrame(g, tileImages[tileId - 2], tx, ty, viewport, 0);
                }

                tx -= layout[6];
                ty += layout[7];
            }
            rowX += layout[9];
            rowY += layout[8];
        }
    }

    /**
     * Three rows, a quarter of the screen height apart, starting a quarter of the way down: on a
     * 208-pixel screen the tops are 52, 104 and 156. Each row shows the challenge name on the left
     * and a title box on the right.
     */
    final void paintChallengeMenu(Graphics g)
    {
        int screenWidth = GameCanvas.screenWidth;
        int screenHeight = GameCanvas.screenHeight;
        g.setColor(0xf6e9bc);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setColor(0x000000);
        g.drawString("挑战项目", screenWidth / 2 - 20, screenHeight / 2 - screenHeight / 4 - 20, Graphics.TOP | Graphics.HCENTER);
        g.drawString("称号", screenWidth - 20, screenHeight / 2 - screenHeight / 4 - 20, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < 3; i++)
        {
            String cItem = host.getString(24, i);
            g.setColor(0xffffff);
            g.fillRoundRect(20, screenHeight / 2 - screenHeight / 4 + screenHeight / 4 * i, screenWidth - 60, 20, 15, 15);
            g.fillRoundRect(screenWidth - 35, screenHeight / 2 - screenHeight / 4 + screenHeight / 4 * i, 30, 20, 15, 15);
            g.setColor(0x000000);
            g.drawRoundRect(20, screenHeight / 2 - screenHeight / 4 + screenHeight / 4 * i, screenWidth - 60, 20, 15, 15);
            g.drawRoundRect(screenWidth - 35, screenHeight / 2 - screenHeight / 4 + screenHeight / 4 * i, 30, 20, 15, 15);

            // The selected row's text is black and the others are light grey.
            if (selected == i)
            {
                g.setColor(0x000000);
            }
            else
            {
                g.setColor(0xcdcdcd);
            }
            g.drawString(cItem, screenWidth / 2 - 10, screenHeight / 2 - screenHeight / 4 + screenHeight / 4 * i + 2, Graphics.TOP | Graphics.HCENTER);//game name

            // Title index (levels[i] - 1) / 50 gives 0 for levels 1 to 50 and 1 for 51 to 100;
            // level 0 also gives 0 because Java division truncates toward zero.
            g.drawString(host.getString(25 + i, (levels[i] - 1) / 50), screenWidth - 10, screenHeight / 2 - screenHeight / 4 + screenHeight / 4 * i + 2, Graphics.TOP | Graphics.HCENTER);//title
        }
    }

    // Handle touch on a map tile - attempt to interact with the object
    // tileX/tileY: the map tile coordinates that were touched
    final boolean onTileTouched(int tileX, int tileY)
    {
        // Reads the object-layer value at the tile; the tile must hold an object value of at least
        // 1, since it indexes tileTypes[0] at value - 1.
        int object = getLayerValue(tileX, tileY, 1);
        // The object's timing word packs the place id in bits 4 to 9, the kind in bits 10 to 15, a
        // text index in bits 16 to 23 and a stage in bits 24 to 31.
        int timing = host.timings[tileTypes[0][object - 1]];
        int id = timing >> 4 & 0x3f;

        // In challenge mode the place id goes straight to startEncounter, with no charge and no
        // history.
        if (challengeMode)
        {
            startEncounter(id, tileX, tileY);
            return true;
        }
        int kind = timing >> 10 & 0x3f;
        int stage = timing >> 24 & 0xff;
        // Column 1 of places is the fame threshold used by kind 3.
        int fameNeeded = host.transferValue(places, id, 1, 0, null, false);
        if (!busy)
        {
            // Outside busy travel, a touch with no points left is refused unless the place is id
            // 35; otherwise it costs 15 while chargesEnergy is set.
            if ((stats[3] <= 0) && (id != 35))
            {
                host.showMessage(host.getString(4, 2), null);
                waitUntilIdle();
                return false;
            }
            if ((id != 35) && (chargesEnergy))
            {
                stats[3] -= 15;
            }
        }
        // A charge below 0 is brought back to 0: 10 points less 15 leaves 0, not -5.
        if (stats[3] < 0)
        {
            stats[3] = 0;
        }

        // Marks the place as visited in achievements.
        achievements[id] = 1;

        // Dispatch based on object type
        switch (kind)
        {
        // Kind 1 opens card scene mode 1 with text block bits 16 to 23, records the place in
        // visitedShops and activates its object before the scene runs.
        case 1:
        {
            int textIndex = timing >> 16 & 0xff;
            host.startEffect(-2);
            hidePopup();
            String[] entries = host.splitLines(host.getString(textIndex, -1));

            panel = new CardScene(1, this, entries);

            if (stage >= 0)
                panel.setStage(stage);

            host.startEffect(2);
            pushHistory(id, tileX, tileY, visitedShops);

            activateObject(tileX, tileY);
            panel.runLoop();

            host.startEffect(-2);

            panel.release();
            panel = null;
            hidePopup();
            host.startEffect(2);
            cursor.showLabel();
            break;
        }
        // Kind 2 opens card scene mode 3 and restores the cursor label when it closes.
        case 2:
        {
            hidePopup();

            panel = new CardScene(3, this, null);

            if (stage >= 0)
                panel.setStage(stage);

            panel.runLoop();
            host.startEffect(-2);

            panel.release();
            panel = null;
            host.startEffect(2);
            cursor.showLabel();
            break;
        }
        case 3:
        {
            host.startEffect(-2);

            // At or below the fame threshold from places column 1, the stage is forced to 8 and
            // gold is paid out instead of a special unlock.
            if (stats[1] <= fameNeeded)
            {
                stage = 8;
            }
            panel = new CardScene(2, this, null);
            host.startEffect(2);
            if (stage >= 0)
                panel.setStage(stage);
            if (stats[1] <= fameNeeded)
            {
                rewardGold();
            }
            else
            {
                // Above the threshold, a special unlock can activate the object; if it fails, gold
                // is paid instead. Only places 5, 14 and 18 enter visitedChallenges.
                if (unlockOnSpecial(id))
                {
                    activateObject(tileX, tileY);
                }
                else
                {
                    rewardGold();
                }
                if ((id == 5) ||
                        (id == 14) ||
                        (id == 18))
                {
                    pushHistory(id, tileX, tileY, visitedChallenges);
                }
            }
            // The cursor label comes back only when in phase 1 and not idle, since a save-and-exit
            // may have run.
            if (phase != 0 && !idle)
            {
                cursor.showLabel();
            }
            break;
        }
        // Kind 4 runs global script type 1, the same path startEncounter uses for ordinary places.
        case 4:
        {
            hidePopup();
            runSceneScript(1, false);
            break;
        }
        default:
            break;
        }
        return true;
    }

    // Sign of n * n - target
    static final long compareSquares(long n, long target)
    {
        // Helper for integerSqrt: 3 against 10 gives -1 and 4 against 16 gives 0.
        long val = (n * n) - target;
        if (val > 0L)
        {
            return 1L;
        }
        if (val < 0L)
        {
            return -1L;
        }
        return 0L;
    }

    /**
     * Adds column 6 of the item's costTable row to stats[6], capped at 999. Above 150 it also
     * takes 20 from stats[7], not below 0, then gives 1 fame and consumes one of the item.
     */
    final void trainStrength(int itemId)
    {
        int cost = host.transferValue(costTable, itemId, 6, 0, null, false);
        stats[6] += cost;

        if (stats[6] > 999)
        {
            stats[6] = 999;
        }

        if (stats[6] > 150)
        {
            stats[7] -= 20;
            // Cap at 0
            if (stats[7] < 0)
            {
                stats[7] = 0;
            }
        }
        addFame(1);
        decrementCounter(itemId);
    }

    // Reward the player with a random amount of gold and close the panel
    final void rewardGold()
    {
        if (panel != null)
        {
            panel.setStage(8);
        }

        // Payout table for rewardGold.
        int[] rewardAmounts =
        {
            5, 10, 100, 10000
        };
        byte index;
        // A roll of 999 pays 10000 (1 in 1000), 951 to 998 pays 100 (48 in 1000), 851 to 950 pays
        // 10 (100 in 1000), and 0 to 850 pays 5.
        int roll = nextRandom(1000);
        if (roll == 999)
        {
            index = 3;
        }
        else
        {
            if (roll > 950)
            {
                index = 2;
            }
            else
            {
                if (roll > 850)
                {
                    index = 1;
                }
                else
                {
                    index = 0;
                }
            }
        }
        host.showMessage(host.getString(4, 10) + rewardAmounts[index], null);
        // Add gold (capped at 99999)
        stats[0] += rewardAmounts[index];
        if (stats[0] > 99999)
        {
            stats[0] = 99999;
        }
        // panel must be non-null here; only setStage above is guarded.
        panel.release();
        panel = null;
        host.startEffect(1);
    }

    /**
     * Builds a style-3 list from the history rows and attaches it under menus[4]: menu 5 as child
     * 1 and anything else as child 2. It does nothing until menus is loaded.
     */
    final void fillMenu(byte[][] history, int menuIdx)
    {
        int itemCount;
        if (menus == null)
        {
            return;
        }
        itemCount = 0;
        // Counts leading rows with a positive id and stops at the first empty row, so only the
        // most recent block is listed.
        for (int i = 0; i < history.length && history[i][0] > 0; i++)
        {
            itemCount++;
        }
        String[] labels = new String[itemCount];
        String[] temp = new String[1];
        menus[menuIdx] = new MenuList(labels, this, (byte) 3);
        for (int i = 0; i < itemCount; i++)
        {
            // Labels come from column 0 of places for the place id.
            host.transferValue(places, history[i][0], 0, 0, temp, false);

            menus[menuIdx].setLabel(i, temp[0]);
            // Challenge rows become type 6 items and shop rows type 7 items, both with quantity
            // id, cost x and image y, which handleMenuCommand reads as param2 and param3 for
            // travel.
            if (menuIdx == 5)
            {
                menus[menuIdx].packItem(i, 6, history[i][0], history[i][1], history[i][2]);
            }
            else
            {
                menus[menuIdx].packItem(i, 7, history[i][0], history[i][1], history[i][2]);
            }
        }
        if (menuIdx == 5)
        {
            menus[4].setChild(1, menus[menuIdx]);
        }
        else
        {
            menus[4].setChild(2, menus[menuIdx]);
        }
    }

    /**
     * Returns 0 for a slot outside 0 to 4, a slot whose mask is 0, or a tile outside the map;
     * otherwise the packed field. With shift 8 and mask 0xff, word 0x1234 gives 0x12.
     */
    final int getLayerValue(int x, int y, int slot)
    {
        if (slot < 0 || slot > 4)
        {
            return 0;
        }
        int mask = masks[slot];
        if (mask == 0)
        {
            return 0;
        }
        byte shift = layout[slot + 1];

        if (x < 0 || y < 0 || y >= tileData.length || x >= tileData[y].length)
        {
            return 0;
        }
        return tileData[y][x] >> shift & mask;
    }

    // Generate random integer in [0, range)
    protected final int nextRandom(int range)
    {
        int n = Math.abs(rng.nextInt());
        // With a positive range the result is n % range, so nextRandom(3) gives 0, 1 or 2; a range
        // of 0 or less returns n itself.
        return (range > 0) ? n % range : n;
    }

    // Get or set a byte of a map's slot data
    final byte accessSlot(int map, int index, int value, boolean set)
    {
        // A negative map means the current map, taken from flag byte 2. A missing array or an
        // index out of range returns 7, which runScript treats as "run nothing".
        byte[] data;
        if (map < 0)
        {
            map = accessFlag(2, 0, false);
        }
        if ((data = slots[map]) == null)
        {
            return 7;
        }
        if ((index < 0 || index >= data.length))
        {
            return 7;
        }

        if (data == null)
        {
            return 0;
        }

        if (set)
        {
            data[index] = (byte) value;
            return 0;
        }

        return data[index];
    }

    // Get or set a packed state value:
    //   slots 0-3 are bytes of flagWords[1], higher slots are halves of flagWords[2]
    final int accessFlag(int slot, int value, boolean set)
    {
        int result = 0;
        if (set)
        {
            // Slots 0 to 3 are byte fields of flagWords[1]; slot 2, for example, is bits 16 to 23.
            if (slot < 4)
            {
                int shift = slot * 8;
                flagWords[1] &= ~(0xff << shift);
                flagWords[1] |= value << shift;
            }
            else
            {
                // Java uses only the low five bits of an int shift count, so slot 4 shifts by 64 &
                // 31 = 0 (the low half) and slot 5 by 80 & 31 = 16 (the high half).
                int shift = slot * 16;
                flagWords[2] &= ~(0xffff << shift);
                flagWords[2] |= value << shift;
            }
        }
        else if (slot < 4)
        {
            // Reads are masked to 8 bits for slots 0 to 3 and to 16 bits for slots 4 and 5.
            result = flagWords[1] >> slot * 8 & 0xff;
        }
        else
        {
            result = flagWords[2] >> slot * 16 & 0xffff;
        }
        return result;
    }

    // Reset the cursor and wait until the phase returns to 0
    final void waitUntilIdle()
    {
        // Puts the cursor into a fixed state and position, draws one frame, then hands it key -6
        // before waiting.
        cursor.state[0] = 10;
        cursor.state[1] = 9;
        cursor.moveCursor(0);
        host.sleep(50);
        host.repaintNow();
        cursor.changeState(0, 0);
        cursor.act(-1, -6);
        // Runs whole ticks with key 0 until some step sets phase to 0, so the caller blocks until
        // then.
        while (phase != 0)
        {
            host.sleep(50);
            host.repaintNow();
            update(0);
        }
    }

    // Compute isometric screen coordinates from tile position
    final short[] computeScreenPos(int tileX, int tileY, short[] camInfo)
    {
        // A null target writes into cameraBounds itself.
        if (camInfo == null)
        {
            camInfo = cameraBounds;
        }
        // x = layout[6] * column + layout[9] * row, and y = layout[8] * row + layout[7] * (columns
        // - column - 1), so the last column has no column offset in y.
        camInfo[0] = (short)(layout[6] * tileX + layout[9] * tileY);
        camInfo[1] = (short)(layout[8] * tileY + layout[7] * (cameraBounds[10] - tileX - 1));

        if (layout[0] == 5)
        {
            camInfo[0] += layout[10] >> 1;
        }
        // Half a tile is added to reach the tile center. With a 24 by 24 square grid (layout[6] =
        // 24, layout[8] = 24, layout[7] = layout[9] = 0), column 2, row 3 gives (60, 84) before
        // scrolling.
        camInfo[0] += layout[10] >> 1;
        camInfo[1] += layout[11] >> 1;
        return camInfo;
    }

    /**
     * Plays the opening: hint 8 from text block 15, animation 28 with music, messages 2 to 6 and
     * global script type 0, then a scripted demo that feeds timeline keys into update.
     */
    final void playIntro()
    {
        introPlaying = true;

        host.loadTextBlock(15, messages);

        String[] hint = new String[1];

        host.transferValue(messages, 8, 0, 0, hint, false);
        host.wrappedText = host.wrapText(hint[0], GameCanvas.screenWidth - 8);
        host.handleCommand(1);
        hidePopup();
        playMusic(0, -1);

        if (playAnimation(28))
        {
            // Holds the last frame on screen while the messages show.
            animationFrame = GameCanvas.getFrameCount(animationFrames) - 1;
            stopMusic();
            host.resetKeys();
            for (int i = 2; i < 7; i++)
            {
                host.transferValue(messages, i, 0, 0, hint, false);
                host.showMessage(hint[0], null);
            }
            // Item 10 is given before the opening script runs.
            flagCounts[10] = 1;
            host.releaseFrameData(animationFrames);
            runSceneScript(0, false);
            showingAnimation = false;
            host.startEffect(1);
            phase = 1;
            int timeline[] =
            {
                -1, -4, -6, -4, -4, -4, -2, -6
            };
            int sequenceIndex = 0;
            flagWords[0] = 1;
            // While ended is false, every fifth tick feeds the next timeline key to update, and
            // the other ticks run update(0). The loop exits only through the break once all eight
            // keys are used.
            do
            {
                host.sleep(50);
                if (flagWords[0] % 5 == 0 && !ended)
                {
                    // Every fifth tick: play the next scripted key
                    if (sequenceIndex > timeline.length - 1)
                    {
                        break;
                    }
                    update(timeline[sequenceIndex]);

                    // After the third key, ended is set; after the fourth, hint 7 is shown.
                    if (sequenceIndex == 2)
                    {
                        ended = true;
                    }
                    else
                    {
                        if (sequenceIndex == 3)
                        {
                            host.transferValue(messages, 7, 0, 0, hint, false);
                            host.showMessage(hint[0], null);
                        }
                    }
                    sequenceIndex++;
                }
                else
                {
                    update(0);
                }
                host.repaintNow();
            }
            while (true);
        }

        // Drops the intro text and puts back the standard text from strings[3].
        messages = null;
        host.wrappedText = host.wrapText(host.strings[3], GameCanvas.screenWidth - 8);
        introPlaying = false;
    }

    /**
     * Resets both overlay fields so that no overlay shows and the next pickOverlay is drawn once.
     */
    final void clearOverlay()
    {
        pendingOverlay = -1;
        overlayDrawn = false;
    }

    // Clear the active popup notification
    final void hidePopup()
    {
        popup = null;
        // Clearing the popup also stops updatePopup from passing keys to handleKey a second time.
        dirty = true;
    }

    /**
     * Releases the previous scene lists, then loads the four frame sets and the item, place and
     * description tables that menus and services index. The upgrade frames load with the flag set
     * to true only on a first run.
     */
    final void loadLists()
    {
        resetState();
        host.loadFrameSet(20, overlayFrames, false);
        host.loadFrameSet(21, itemFrames, false);

        host.loadFrameSet(22, menuMarks, false);
        host.loadFrameSet(23, iconImages, false);
        host.loadTextBlock(13, costTable);

        host.loadTextBlock(14, places);

        if (firstRun)
        {
            host.loadFrameSet(18, upgradeLists, true);
        }
        else
        {
            host.loadFrameSet(18, upgradeLists, false);
        }
        host.loadTextBlock(12, descriptions);
    }

    // Reset all player stats and flags to default values
    final void resetData()
    {
        stats = new int[]
        {
            200, 1, 0, 60, 100, 60, 50, 100
        };

        achievements = null;
        flagCounts = null;

        ranks = new byte[3];

        // Unlike the constructor's all-zero array, a new game gets these 25 defaults.
        statValues = new byte[]
        {
            0, 5, 0, 0, 5, 5, 5, 5, 10, 10, 10, 20, 10, 10, 10, 20, 20, 5, 15, 20, 20, 20, 20, 20, 20
        };

        achievements = new byte[37];

        keys = new byte[3];
        flagCounts = new byte[70];
        unlocked = new byte[3];
        // Places 20, 32 and 35 start as visited.
        achievements[32] = 1;
        achievements[20] = 1;
        achievements[35] = 1;

        visitedChallenges = new byte[3][3];

        visitedShops = new byte[3][3];

        messages = new Vector();
    }

    // Insert a visible sprite into the depth-sorted list (binary search)
    private boolean addSprite(Enemy sprite)
    {
        // Sprites outside the viewport are not added, and the method then returns false.
        if (!sprite.checkVisible(viewport))
        {
            return false;
        }

        // Keeps the list in ascending order of getCoord for the layout type, so drawing in list
        // order puts farther sprites first.
        if (sortedSprites.size() == 0)
        {
            sortedSprites.addElement(sprite);
        }
        else
        {
            int key = sprite.getCoord(layout[0]);
            int low = 0;
            int high = sortedSprites.size() - 1;
            int mid = (0 + high) / 2;

            // A key at or below the first entry goes to the front, and one at or above the last
            // goes to the end, so the search below runs only strictly inside the range.
            if (key <= ((Enemy) sortedSprites.elementAt(0)).getCoord(layout[0]))
            {
                sortedSprites.insertElementAt(sprite, 0);
            }
            else
            {
                if (key < ((Enemy) sortedSprites.elementAt(high)).getCoord(layout[0]))
                {
                    // The search narrows to neighbouring indexes low and high with key between
                    // them, then inserts after low. Keys [2, 5, 9] with 6 give low 1 and high 2,
                    // so the list becomes [2, 5, 6, 9].
                    while (high - low > 1)
                    {
                        int midKey = ((Enemy) sortedSprites.elementAt(mid)).getCoord(layout[0]);

                        // An equal key stops the search and is inserted right after that entry.
                        if (key == midKey)
                        {
                            low = mid;
                            break;
                        }

                        if (key > midKey)
                        {
                            low = mid;
                        }
                        else
                        {
                            high = mid;
                        }

                        mid = (low + high) / 2;
                    }
                    sortedSprites.insertElementAt(sprite, low + 1);
                    return true;
                }
                sortedSprites.insertElementAt(sprite, high + 1);
            }
        }
        return true;
    }

    /**
     * Returns true in every mode except 4.
     */
    protected final boolean isPlaying()
    {
        if (accessFlag(0, 0, false) != 4)
        {
            return true;
        }
        return false;
    }

    /**
     * Only id 34 has a special result: byte 4 of map 0's data becomes 1, 2 or 3 depending on
     * whether counter 47, counter 48 or both are nonzero. With neither the result is false; any
     * other id gives true, so that place's object script is activated.
     */
    final boolean unlockOnSpecial(int id)
    {
        boolean res = true;
        switch (id)
        {
        case 34:
            if (flagCounts[47] > 0 && flagCounts[48] <= 0)
            {
                accessSlot(0, 4, 1, true);
            }
            else
            {
                if (flagCounts[48] > 0 && flagCounts[47] <= 0)
                {
                    accessSlot(0, 4, 2, true);
                }
                else
                {
                    if (flagCounts[48] > 0 && flagCounts[47] > 0)
                    {
                        accessSlot(0, 4, 3, true);
                    }
                    else
                    {
                        res = false;
                    }
                }
            }
            break;
        default:
            break;
        }
        return res;
    }

    // Load game state from persistent storage (RMS)
    // Returns true on success
    final boolean loadGame(boolean ask)
    {
        // When asked and declined, it returns true without loading anything.
        if ((ask && !host.confirm(host.getString(6, -1))))
        {
            return true;
        }
        // The scene is reset first, and pendingReset stays set afterwards, so nothing is painted
        // until the next update clears it.
        host.resetScene(this);
        boolean val = false;
        RecordStore recStore = null;
        try
        {
            pendingReset = true;

            recStore = RecordStore.openRecordStore(storeName, true);

            // Record ids start at 1; only the first record with data is read, and the loop then
            // breaks.
            for (int i = 1; i < recStore.getNextRecordID(); i++)
            {
                byte[] temp = null;
                if (recStore.getRecordSize(i) > 0 && (temp = recStore.getRecord(i)) != null)
                {
                    ByteArrayInputStream file = new ByteArrayInputStream(temp, 0, temp.length);
                    DataInputStream din = new DataInputStream(file);
                    try
                    {
                        // Fields are read in exactly the order saveGame writes them, so any change
                        // to one method must be made to the other.
                        chargesEnergy = din.readBoolean();

                        flagWords = (int[]) host.readArray(din, 0, 1);

                        // Each slot array is stored as a length byte followed by its bytes, and
                        // length 0 means null.
                        for (int j = 0; j < slots.length; j++)
                        {
                            byte slen = din.readByte();
                            if (slen == 0)
                            {
                                slots[j] = null;
                            }
                            else
                            {
                                slots[j] = new byte[slen];
                                din.read(slots[j]);
                            }
                        }

                        bits = (int[]) host.readArray(din, 0, 1);

                        cursor.load(din);

                        // Reads one block per Enemy already in objects, so the list must match, in
                        // count and order, the one that was saved.
                        for (int j = 0; j < objects.size(); j++)
                        {
                            ((Enemy) objects.elementAt(j)).load(din);
                        }

                        phase = din.readByte();

                        stats = (int[]) host.readArray(din, 0, 1);

                        achievements = (byte[]) host.readArray(din, 0, 3);

                        flagCounts = (byte[]) host.readArray(din, 0, 3);

                        unlocked = (byte[]) host.readArray(din, 0, 3);

                        ranks = (byte[]) host.readArray(din, 0, 3);

                        statValues = (byte[]) host.readArray(din, 0, 3);

                        keys = (byte[]) host.readArray(din, 0, 3);

                        levels = (short[]) host.readArray(din, 0, 2);

                        for (int j = 0; j < visitedChallenges.length; j++)
                        {
                            visitedChallenges[j] = (byte[]) host.readArray(din, 0, 3);
                        }

                        for (int j = 0; j < visitedShops.length; j++)
                        {
                            visitedShops[j] = (byte[]) host.readArray(din, 0, 3);
                        }

                        // Mode 3 makes the next update go straight to mode 4 without the new-map
                        // scripts of modes 1 and 2.
                        accessFlag(0, 3, true);
                        val = true;

                        // Only a complete read clears idle and returns true; a read error leaves
                        // val false.
                        idle = false;
                    }
                    catch (Exception ex)
                    {
                    }

                    // The stream is closed and the loop ends after the first record with data,
                    // whether it was read fully or not.
                    din.close();
                    break;
                }
            }

            recStore.closeRecordStore();
            return val;
        }
        catch (Exception ex)
        {
        }

        return val;
    }

    /**
     * Loads map data through the host, sets the tile size, resets the per-map timers, places or
     * re-skins the cursor, builds objects and prepares slot data. Returns false, with idle set,
     * when loading fails.
     */
    private boolean loadLevel(int map, int x, int y, int facing)
    {
        int type;
        if (!host.loadScene(map, this, true))
        {
            String[] msg = new String[]
            {
                String.valueOf(map)
            };

            host.showMessage(host.formatString(host.strings[9], msg), null);
            idle = true;
            return false;
        }

        // Layouts 2, 3 and 4 scale 24 by layout[10] / 44, / 42 and / 33: a width of 44 gives 24
        // and 22 gives 12.
        switch (layout[0])
        {
        case 2:
            tileSize[0] = tileSize[1] = (byte) ((layout[10] * 24) / 44);
            break;
        case 3:
            tileSize[0] = tileSize[1] = (byte) ((layout[10] * 24) / 42);
            break;
        case 4:
            tileSize[0] = tileSize[1] = (byte) ((layout[10] * 24) / 33);
            break;
        case 5:
            tileSize[0] = tileSize[1] = layout[10];
            break;
        default:
            tileSize[0] = layout[10];
            tileSize[1] = layout[11];
            break;
        }

        // Records the map in flag byte 2, which accessSlot uses for map -1.
        accessFlag(2, map, true);

        // Clearing flagWords[2] stops both script timers.
        flagWords[2] = 0;

        // A non-negative x creates a new cursor at (x, y) facing as asked; a negative x keeps the
        // cursor where it is and only swaps its frames and timing for the map's type 0.
        if (tileTypes[1].length > 0)
        {
            type = tileTypes[1][0];
            if (x >= 0)
            {
                cursor = new Cursor(this);
                cursor.init(x, y, host.animations[type], host.timings[type], 0, null);

                cursor.changeState(facing, 0);

                cursor.moveCursor(0);

                // Sets the cursor's target equal to its position so that it starts at rest.
                cursor.data[3] = cursor.data[0];
                cursor.data[4] = cursor.data[1];
            }
            else
            {
                cursor.frames = host.animations[type];

                cursor.flags = host.timings[type];
            }
        }
        objects.removeAllElements();

        // On a first visit the slot array gets one byte per map script plus one, all set to 1, and
        // mode 2 queues the map's setup scripts; on a return visit mode 1 runs only the enter
        // scripts.
        if (slots[map] == null)
        {
            slots[map] = new byte[mapLayers.length + 1];
            for (int k = 0; k < slots[map].length; k++)
            {
                slots[map][k] = 1;
            }
            accessFlag(0, 2, true);
        }
        else
        {
            accessFlag(0, 1, true);
        }
        // Create an object for every tile that has an object type or state
        for (int i = 0; i < tileData.length; i++)
        {
            for (int j = 0; j < tileData[i].length; j++)
            {
                // Cells with an object type (slot 2) or a script (slot 3) get an object; type v
                // takes its animation from tileTypes[1][v - 1], and a script-only cell has no
                // frames.
                int cellType = tileData[i][j] >> layout[3] & masks[2];
                int cellScript = tileData[i][j] >> layout[4] & masks[3];
                if (cellType > 0 || cellScript > 0)
                {
                    Enemy object = new Enemy(this, 0, 0);

                    int timing = 0;
                    int[][] frames = null;
                    if (cellType > 0)
                    {
                        byte objectType = tileTypes[1][cellType - 1];
                        timing = host.timings[objectType];
                        frames = host.animations[objectType];
                    }

                    object.init(j, i, frames, timing, cellScript, slots[map]);

                    objects.addElement(object);
                }
            }
        }

        if (map == 0)
        {
            phase = 1;
            // While byte 3 of map 0 is below 3, tiles (0,0), (1,0) and (0,1) lose their object
            // value and (1,1) gets object 35.
            if (accessSlot(0, 3, 0, false) < 3)
            {
                setTileValue(0, 0, 1, 0);
                setTileValue(1, 0, 1, 0);
                setTileValue(0, 1, 1, 0);
                setTileValue(1, 1, 1, 35);
            }
        }
        else
        {
            phase = 0;
        }

        return true;
    }

    /**
     * A new game clears stats, slot data, bits and flags. challengeMode goes to the challenge screen
     * (mode 5); otherwise the lists load and play starts in mode 4, and returning players run
     * script type 1.
     */
    final boolean startGame()
    {
        idle = false;

        if (firstRun)
        {
            resetData();
            for (int i = 0; i < slots.length; i++)
            {
                slots[i] = null;
            }
            for (int i = 0; i < bits.length; i++)
            {
                bits[i] = 0;
            }
            for (int i = 0; i < flagWords.length; i++)
            {
                flagWords[i] = 0;
            }
        }
        if (challengeMode)
        {
            showPopup(host.getString(6, 14), 1, 0);
            accessFlag(0, 5, true);
        }
        else
        {
            loadLists();
            idle = false;
            accessFlag(0, 4, true);
            if (!firstRun)
            {
                runSceneScript(1, false);
            }
        }

        return true;
    }

    // End of a day: pay upkeep and adjust stats
    final void endDay()
    {
        // Runs the day-end messages with a screen effect between them.
        host.showMessage(host.getString(4, 13), null);
        host.startEffect(-1);
        host.startEffect(1);
        host.showMessage(host.getString(4, 11), null);
        // Item 52 pays 50 gold each day, still capped at 99999.
        if (flagCounts[52] > 0)
        {
            stats[0] += 50;
        }
        // Cap gold at 99999
        if (stats[0] > 99999)
        {
            stats[0] = 99999;
        }
        stats[2] = 0;
        // Points refill from stats[5], which service type 10 can raise.
        stats[3] = stats[5];
        // The fame penalties are checked before the drops below, so 40 in stats[6] avoids the
        // penalty today even though it falls to 0 (40 - 50, clamped).
        if (stats[6] < 30)
        {
            loseFame(10);
        }
        if (stats[7] < 10)
        {
            loseFame(10);
        }

        reduceStrength(50);
        reduceEnergy(15);
        cursor.state[5] = 0;
        cursor.changeState(0, 0);
    }

    // Play a full-screen frame animation
    final boolean playAnimation(int frameSet)
    {
        // Loads the frames into animationFrames and blocks until they have played;
        // showingAnimation stays set, so callers clear it.
        host.loadFrameSet(frameSet, animationFrames, true);

        animationFrame = 0;
        showingAnimation = true;

        // During the intro, messages 0 and 1 are shown before the frames start.
        if (introPlaying)
        {
            host.startEffect(1);
            String[] temp = new String[1];
            for (int i = 0; i < 2; i++)
            {
                host.transferValue(messages, i, 0, 0, temp, false);
                host.showMessage(temp[0], null);
            }
        }

        // One frame every three ticks of 50 ms, about 150 ms each: 20 frames last about 3 seconds.
        while (animationFrame < GameCanvas.getFrameCount(animationFrames))
        {
            flagWords[0]++;
            host.sleep(50);
            if (flagWords[0] % 3 == 0)
            {
                animationFrame++;
            }
            host.repaintNow();
        }
        return true;
    }

    /**
     * Any playing song is stopped first. The song index reads the songs table, and a loop count of
     * -1 asks the player to repeat without end; errors are printed and leave music off.
     */
    final void playMusic(int song, int loopCount)
    {
        try
        {
            stopMusic();

            mediaStream = null;

            mediaStream = getClass().getResourceAsStream(songs[song]);
            music = Manager.createPlayer(mediaStream, "audio/midi");
            music.realize();
            music.setLoopCount(loopCount);
            music.start();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a style-0 menu from "label,type,quantity,cost,image" lines, using the same field
     * order as loadMenus items.
     */
    final void buildMenu(String[] attList)
    {
        hidePopup();
        String[] labelList = new String[attList.length];

        menu = new MenuList(labelList, this, (byte) 0);

        String tokens[] = null;
        for (int i = 0; i < attList.length; i++)
        {
            tokens = host.splitByChar(attList[i], ',');
            menu.setLabel(i, tokens[0]);
            menu.packItem(i, Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]), Integer.parseInt(tokens[3]), Integer.parseInt(tokens[4]));
        }

        // Without item 28, entry 2 becomes type -1; while a combo is held, entry 1 does too.
        if (flagCounts[28] < 1)
        {
            menu.packItem(2, -1, menu.getQuantity(2), menu.getCost(2), menu.getImageId(2));
        }
        if (combo > 0)
        {
            menu.packItem(1, -1, menu.getQuantity(1), menu.getCost(1), menu.getImageId(1));
        }
        menu.layout();
    }

    /**
     * Stores trick as the queued phase of one of the three slots; update later hands it to the
     * cursor.
     */
    final void queueMove(int trick, int slot)
    {
        pendingMoves[slot] = (byte) trick;
    }

    // Record an interaction in the history matrix
    // If the entity exists at [row][0], swap it to the top; otherwise insert new record
    final void pushHistory(int id, int x, int y, byte[][] history)
    {
        // The history is 3 by 3: rows are entries, with columns id, x and y.
        boolean isNew = true;
        int slot = 0;

        // Find an existing slot for this entity
        for (int i = 0; i < history.length; i++)
        {
            // The last matching row is the one swapped.
            if (history[i][0] == id)
            {
                isNew = false;
                slot = i;
            }
        }
        if (isNew)
        {
            // Shift rows down to make room at row 0
            for (int i = history.length - 1; i >= 1; i--)
            {
                // Columns are copied up to history.length, which matches the three columns because
                // the arrays are square. The oldest row falls off: rows [A, B, C] with new D
                // become [D, A, B].
                for (int j = 0; j < history.length; j++)
                {
                    history[i][j] = history[i - 1][j];
                }
            }
            history[0][0] = (byte) id;
            history[0][1] = (byte) x;
            history[0][2] = (byte) y;

            return;
        }
        // Existing entity: swap row 0 with the found slot
        byte tmp[] = new byte[3];
        for (int i = 0; i < tmp.length; i++)
        {
            tmp[i] = history[0][i];
        }
        for (int i = 0; i < tmp.length; i++)
        {
            history[0][i] = history[slot][i];
        }
        for (int i = 0; i < tmp.length; i++)
        {
            history[slot][i] = tmp[i];
        }
    }

    // Exit to title screen, optionally saving the game first
    final boolean exitToMenu(boolean save)
    {
        if (save)
        {
            // Saving happens before the scene reset, while tileData is still loaded, because
            // saveGame writes nothing without it.
            saveGame(0);
        }

        idle = true;
        menu = null;
        menus = null;
        // After the reset, idle makes each update release resources until startGame or loadGame
        // runs.
        this.host.resetScene(this);
        return true;
    }

    // Divide by ten the given number of times, rounding half away from zero
    static final int roundDigits(long value, int digits)
    {
        // Rounds the magnitude and keeps the sign, so negative values round away from zero too.
        int sign = value >= 0L ? 1 : -1;
        long abs = Math.abs(value);
        for (int i = 0; i < digits; i++)
        {
            // Each step rounds on the current last digit, so 1234567 with 2 steps gives 123457 and
            // then 12346, and 1449 with 2 gives 145 and then 15.
            if (abs % 10L >= 5L)
            {
                abs = abs / 10L + 1L;
            }
            else
            {
                abs /= 10L;
            }
        }
        return (int) abs * sign;
    }

    /**
     * One game tick. key is the pressed key code or 0. It returns false in every path but the idle
     * one, and returns early when the cursor's act returns true, which skips the timers and the
     * final repaint.
     */
    final boolean update(int key)
    {
        // While idle, every tick releases the scene lists again and does nothing else.
        if (idle)
        {
            resetState();
            return true;
        }

        flagWords[0]++;

        // The mode is read before pendingReset is handled, so this tick follows the mode that was
        // set before any intro ran.
        int mode = accessFlag(0, 0, false);

        // A first run plays the whole intro inside this call; later resets only restart the screen
        // effect.
        if (pendingReset)
        {
            pendingReset = false;
            if (firstRun)
            {
                firstRun = false;
                playIntro();
            }
            else
            {
                host.startEffect(1);
                host.resetKeys();
            }
        }

        switch (mode)
        {
        // Mode 2 (new map) runs map script type 0 and object step 0, then falls into mode 1, which
        // runs type 1 and object step 1, then into mode 3, which moves on to mode 4.
        case 2:
            runSceneScript(0, true);
            notifyTiles(0, 0);
            // falls through
        case 1:
            runSceneScript(1, true);
            notifyTiles(1, 0);

            dirtyFlags |= 3;
            // falls through
        case 3:
        {
            accessFlag(0, 4, true);
            break;
        }
        case 4:
            if (challenge != null)
            {
                if (challenge.update(key))
                {
                    exitToMenu(false);
                }
            }
            else
            {
                if (menu != null)
                {
                    // menu.update returning true means the menu closed. A confirmed item runs its
                    // command, and a cancel shows a popup when no moves are queued.
                    if (menu.update(key))
                    {
                        // Player selected a menu option
                        if (menu.confirmed)
                        {
                            handleMenuCommand(menu.getType(menu.selected), menu.getQuantity(menu.selected), menu.getCost(menu.selected), menu.getImageId(menu.selected));
                            menu = null;
                        }
                        else
                        {
                            menu = null;
                            if (pendingMoves[0] == 0 && pendingMoves[1] == 0 && pendingMoves[2] == 0)
                            {
                                showPopup(host.getString(6, 1), 1, 0);
                            }
                        }
                    }
                }
                else
                {
                    handleKey(key);
                }
                // Runs every tick in mode 4 so that the popup scrolls even when no key is pressed.
                updatePopup(key);

                // Update cursor movement
                if (cursor != null)
                {
                    // Once the cursor's phase is 0 or less, the first queued move is handed over;
                    // with nothing queued, a negative phase and no menu, the cursor is sent to
                    // phase 2.
                    if (cursor.getPhase() <= 0)
                    {
                        boolean queued = false;

                        for (int i = 0; i < pendingMoves.length; i++)
                        {
                            if (pendingMoves[i] != 0)
                            {
                                cursor.setPhase(pendingMoves[i]);
                                pendingMoves[i] = 0;
                                queued = true;
                                break;
                            }
                        }

                        if (!queued && cursor.getPhase() != 0 && menu == null)
                        {
                            cursor.state[4] = 0;
                            cursor.setPhase(2);
                        }
                    }
                    if (toy != null)
                    {
                        toy.act(-1, 0);
                    }

                    // In phase 0 the cursor acts without the key, and in phase 1 it gets the key.
                    if (phase == 0)
                    {
                        if (cursor.act(-1, 0))
                        {
                            return false;
                        }
                    }
                    else if (phase == 1 && cursor.act(-1, key))
                    {
                        return false;
                    }
                }
            }
            host.repaintNow();
            break;

        case 5:
        {
            // Key codes -1 and -2 move the highlight up and down with wraparound. -7 saves and
            // exits, then falls through and also moves the highlight. -6 and -5 start the
            // highlighted challenge.
            switch (key)
            {
            case -7:
                exitToMenu(true);
                // falls through
            case -1:
                if (--selected < 0)
                {
                    selected = 2;
                }
                break;

            case -6:
            case -5:
            {
                // Blocked challenges show a message and start nothing.
                if (unlocked[selected] < 1)
                {
                    host.showMessage(host.getString(6, 12), null);
                    break;
                }
                host.startEffect(-1);
                challenge = new GameStage((byte)(selected + 1), this);
                int stageIndex;
                // Challenge types 1, 2 and 3 start at stages 7, 2 and 12, the same pairs that
                // startEncounter uses for places 14, 3 and 18.
                if (selected == 0)
                {
                    stageIndex = 7;
                }
                else if (selected == 1)
                {
                    stageIndex = 2;
                }
                else
                {
                    stageIndex = 12;
                }
                challenge.setStage(stageIndex);
                host.startEffect(1);

                // Runs the challenge in its own 50 ms loop with polled keys until its update
                // returns true, then returns to the selection screen with its popup.
                while (true)
                {
                    host.sleep(50);
                    if (challenge.update(host.pollKey()))
                    {
                        challenge.releaseVectors();
                        challenge = null;
                        host.startEffect(-2);
                        host.startEffect(2);
                        showPopup(host.getString(6, 14), 1, 0);
                        break;
                    }
                    host.repaintNow();
                }
                break;
            }

            case -2:
                if (++selected > 2)
                {
                    selected = 0;
                }
                break;

            default:
                break;
            }
            updatePopup(key);
            host.resetKeys();
            host.repaintNow();
            break;
        }
        default:
            break;
        }
        // Count down the two script timers and fire their events
        for (int i = 4; i <= 5; i++)
        {
            // Timer slots 4 and 5 count down one per tick. When one reaches 0, script type 8 runs:
            // slot 5 runs the map script and slot 4 the global script. A timer set to 20 fires on
            // the twentieth update.
            int num = accessFlag(i, 0, false);
            if (num > 0)
            {
                num--;
                accessFlag(i, num, true);
                if (num <= 0)
                {
                    runSceneScript(8, (i == 5));
                }
            }
        }

        if (dirtyFlags != 0)
        {
            host.repaintNow();
        }
        return false;
    }

    // Scroll the popup text and pass the key on
    final void updatePopup(int key)
    {
        if (popup != null)
        {
            // Moves the text left by the step. Once its right end passes the box's left edge it
            // restarts at the screen's right edge: with 100 pixels of text and left edge 3, the
            // restart comes when x falls below -97.
            popup[5] -= popup[6];
            if (popup[5] + popup[4] < popup[0])
            {
                popup[5] = (short) GameCanvas.screenWidth;
                dirty = true;
            }
            // Keys reach handleKey here only while a popup is shown.
            handleKey(key);
        }
    }

    /**
     * Hands the step to each object in list order and stops at the first one whose act returns
     * true.
     */
    private void notifyTiles(int param, int i)
    {
        for (int j = 0; j < objects.size(); j++)
        {
            if (((Enemy) objects.elementAt(j)).act(param, i))
            {
                return;
            }
        }
    }

    // Save game state to persistent storage (RMS)
    // Returns true on success, false on failure or if no map data loaded
    final boolean saveGame(int slot)
    {
        // Nothing is saved until a map is loaded, and the method then returns false.
        if (tileData == null)
        {
            return false;
        }
        boolean val = false;
        RecordStore recStore = null;

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        try
        {
            try
            {
                // The field order here is the order loadGame reads back.
                out.writeBoolean(chargesEnergy);

                host.writeArray(out, flagWords, 1);
                // Each slot array is written as a length byte and its bytes, with 0 for a null
                // array.
                for (int j = 0; j < slots.length; j++)
                {
                    if (slots[j] == null)
                    {
                        out.writeByte(0);
                    }
                    else
                    {
                        out.writeByte(slots[j].length);
                        out.write(slots[j]);
                    }
                }

                host.writeArray(out, bits, 1);
                cursor.save(out);

                out.writeByte(phase);

                host.writeArray(out, stats, 1);

                host.writeArray(out, achievements, 3);

                host.writeArray(out, flagCounts, 3);

                host.writeArray(out, unlocked, 3);

                host.writeArray(out, ranks, 3);

                host.writeArray(out, statValues, 3);

                host.writeArray(out, keys, 3);

                host.writeArray(out, levels, 2);
                for (int j = 0; j < visitedChallenges.length; j++)
                {
                    host.writeArray(out, visitedChallenges[j], 3);
                }
                for (int j = 0; j < visitedShops.length; j++)
                {
                    host.writeArray(out, visitedShops[j], 3);
                }

                // The old store is deleted after everything is written to memory. Because the
                // delete is the last step of this try, a missing store stops nothing, and the new
                // store below then holds a single record.
                RecordStore.deleteRecordStore(storeName);
            }
            catch (Exception ex)
            {
            }

            out.close();
            byte[] bData = file.toByteArray();

            recStore = RecordStore.openRecordStore(storeName, true);

            // The single record becomes record 1 of the fresh store, the first one loadGame reads.
            recStore.addRecord(bData, 0, bData.length);
            recStore.closeRecordStore();

            val = true;
        }
        catch (Exception e)
        {
        }
        return val;
    }

    // Sell an item for a quarter of its price
    final boolean sellItem(int itemId)
    {
        // The refund is a quarter of column 3 of costTable, rounded down: a price of 30 gives 7,
        // and prices below 4 give 0 and are refused.
        int refund = host.transferValue(costTable, itemId, 3, 0, null, false) / 4;
        if (refund > 0)
        {
            addGold(refund);
            decrementCounter(itemId);

            return true;
        }

        host.showMessage(host.getString(4, 14), null);

        return false;
    }

    /**
     * Centers the view on a screen point, or on a tile when isTileCoord is set, clamping so that
     * no space past the map edges shows. It then recomputes the visible tile range and marks the
     * background dirty. Returns false without changes when the offset did not move and
     * forceRefresh is false.
     */
    final boolean scrollCamera(int sx, int sy, boolean isTileCoord, boolean forceRefresh)
    {
        // Convert tile coordinates to screen position if flag set
        if (isTileCoord)
        {
            // Tile coordinates go through computeScreenPos, which overwrites cameraBounds[0] and
            // [1].
            computeScreenPos(sx, sy, cameraBounds);
            sx = cameraBounds[0];
            sy = cameraBounds[1];
        }

        short oldScreenX = cameraBounds[6];
        short oldScreenY = cameraBounds[7];
        // Center the viewport on (sx, sy)
        cameraBounds[6] = (short)(((viewport[2] + viewport[0]) >> 1) - sx);
        // Clamp to prevent scrolling past left edge
        if (cameraBounds[6] > viewport[0])
        {
            cameraBounds[6] = viewport[0];
        }
        // Clamp to prevent scrolling past right edge
        if (viewport[2] - cameraBounds[6] > cameraBounds[8])
        {
            cameraBounds[6] = (short)(viewport[2] - cameraBounds[8]);
        }

        cameraBounds[7] = (short)(((viewport[3] + viewport[1]) >> 1) - sy);
        // Clamp to prevent scrolling past top edge
        if (cameraBounds[7] > viewport[1])
        {
            cameraBounds[7] = viewport[1];
        }
        // Clamp to prevent scrolling past bottom edge
        if (viewport[3] - cameraBounds[7] > cameraBounds[9])
        {
            cameraBounds[7] = (short)(viewport[3] - cameraBounds[9]);
        }

        if (!forceRefresh)
        {
            if (oldScreenX == cameraBounds[6]
                    && oldScreenY == cameraBounds[7])
            {
                // No movement - skip update
                return false;
            }
        }
        // Recompute the visible tile range based on tile layout type
        if (layout[0] < 2)
        {
            // Layouts 0 and 1 form a plain grid: the first visible column is the hidden width
            // divided by the tile width, and the end column rounds up. With offset -224 and
            // 24-pixel tiles that gives columns 9 up to 17.
            cameraBounds[2] = (short)((viewport[0] - cameraBounds[6]) / layout[10]);
            cameraBounds[4] = (short)((viewport[2] - cameraBounds[6] + layout[10] - 1)
                                      / layout[10]);
            cameraBounds[3] = (short)((viewport[1] - cameraBounds[7]) / layout[11]);
            cameraBounds[5] = (short)((viewport[3] - cameraBounds[7] + layout[11] - 1)
                                      / layout[11]);

            // Clamp to valid tile range
            if (cameraBounds[2] < 0)
            {
                cameraBounds[2] = 0;
            }
            if (cameraBounds[3] < 0)
            {
                cameraBounds[3] = 0;
            }
            if (cameraBounds[5] > cameraBounds[11])
            {
                cameraBounds[5] = cameraBounds[11];
            }
            if (cameraBounds[4] > cameraBounds[10])
            {
                cameraBounds[4] = cameraBounds[10];
            }
        }
        else
        {
            // Other layouts: show full map range
            cameraBounds[3] = 0;
            // Other layouts are not a plain grid, so the whole map is kept and the paint methods
            // test each tile against the viewport.
            cameraBounds[2] = 0;
            cameraBounds[4] = cameraBounds[10];
            cameraBounds[5] = cameraBounds[11];
        }
        // Mark background as dirty (needs full redraw)
        dirtyFlags |= 1;
        return true;
    }

    /**
     * Writes value into slot 0 to 4 of a tile word, keeping the other fields: with mask 0xff and
     * shift 8, word 0x1234 with value 0x56 becomes 0x5634. Returns false for a bad slot, a zero
     * mask or a tile outside the map.
     */
    final boolean setTileValue(int x, int y, int slot, int value)
    {
        if (slot < 0 || slot > 4)
        {
            return false;
        }
        int mask = masks[slot];
        if (mask == 0)
        {
            return false;
        }
        byte shift = layout[slot + 1];
        if (x < 0 || y < 0 || y >= tileData.length || x >= tileData[y].length)
        {
            return false;
        }

        int masked = value & mask;
        tileData[y][x] &= ~(mask << shift);
        tileData[y][x] |= masked << shift;
        return true;
    }

    /**
     * Picks one of overlay frames 0 to 2; paintOverlay then draws it once.
     */
    final void pickOverlay()
    {
        pendingOverlay = (byte) nextRandom(3);
    }

    // Dispatch a challenge or a place's service by object id
    final void startEncounter(int id, int col, int row)
    {
        // Places 3, 14 and 18 run challenge types 2, 1 and 3 at stages 2, 7 and 12, each in its
        // own loop until the challenge reports it is done.
        if (id == 3)
        {
            challenge = new GameStage((byte) 2, this);
            challenge.setStage(2);

            while (true)
            {
                host.sleep(50);
                if (challenge.update(host.pollKey()))
                {
                    challenge.releaseVectors();
                    challenge = null;
                    host.startEffect(1);
                    return;
                }
                host.repaintNow();
            }
        }
        if (id == 14)
        {
            challenge = new GameStage((byte) 1, this);
            challenge.setStage(7);

            while (true)
            {
                host.sleep(50);
                if (challenge.update(host.pollKey()))
                {
                    challenge.releaseVectors();
                    challenge = null;
                    host.startEffect(1);
                    return;
                }
                host.repaintNow();
            }
        }
        if (id == 18)
        {
            challenge = new GameStage((byte) 3, this);
            challenge.setStage(12);

            while (true)
            {
                host.sleep(50);
                if (challenge.update(host.pollKey()))
                {
                    challenge.releaseVectors();
                    challenge = null;
                    host.startEffect(1);
                    return;
                }
                host.repaintNow();
            }
        }
        // Other places run global script type 1, then ten ticks of 50 ms so that its effects
        // settle.
        hidePopup();
        runSceneScript(1, false);

        for (int i = 0; i < 10; i++)
        {
            host.sleep(50);
            update(0);
        }
        // Place 35 opens the save-and-exit prompt and stops there.
        if (id == 35)
        {
            handleMenuCommand(1, 0, 0, 0);
            return;
        }

        // Other places run their service: column 2 of places names the item passed as param3 to
        // command 8.
        handleMenuCommand(8, 0, 0, host.transferValue(places, id, 2, 0, null, false));

        // Waits until the cursor's state[10] returns to 0 before reloading the map.
        while (cursor.state[10] != 0)
        {
            host.sleep(50);
            update(0);
        }

        host.startEffect(-1);

        // The cursor is put back one row above the place, but not above row 0.
        if (--row < 0)
        {
            row = 0;
        }
        loadLevel(0, col, row, 0);

        scrollCamera(5, 5, true, true);

        hidePopup();
        cursor.showLabel();
        host.startEffect(1);
    }

    /**
     * Creates a fresh popup in a 20-pixel box with a 3-pixel margin at the bottom of the screen;
     * on 176 by 208 that is (3, 185) to (173, 205). The text starts at the right edge and scrolls
     * 5 pixels per tick.
     */
    final void showPopup(String hint, int mode, int color)
    {
        popupText = hint;
        popupColor = color;

        popup = new short[8];
        popup[0] = 3;
        popup[1] = (short)(GameCanvas.screenHeight - 3 - 20);
        popup[2] = (short)(GameCanvas.screenWidth - 3);
        popup[3] = (short)(GameCanvas.screenHeight - 3);
        popup[4] = (short) host.smallFont.stringWidth(popupText);
        popup[5] = (short) GameCanvas.screenWidth;
        popup[6] = 5;
        popup[7] = (short) mode;
        dirty = false;
    }

    // Integer square root via binary search
    static final int integerSqrt(long n)
    {
        // Works on the magnitude and gives the sign back at the end, so -16 gives -4.
        int sign = n >= 0L ? 1 : -1;
        long abs = Math.abs(n);
        long low = 0L;
        long high = abs;
        long mid = (0L + high) / 2L;
        // Keeps the root between low and high, choosing the half in which n * n - target changes
        // sign. For 10 the range narrows to 3 and 4, and the result is 3.
        while ((high - low) > 1L)
        {
            if (compareSquares(low, abs) * compareSquares(mid, abs) <= 0L)
            {
                high = mid;
                mid = (low + high) / 2L;
                continue;
            }
            low = mid;
            mid = (mid + high) / 2L;
        }
        // An exact square returns high (16 gives 4); otherwise mid, the lower neighbour.
        return (int)(sign * (compareSquares(high, abs) == 0L ? high : mid));
    }

    /**
     * Stops and closes the player and drops it; errors are ignored, and music stays non-null if
     * stop fails.
     */
    final void stopMusic()
    {
        try
        {
            if (music != null)
            {
                music.stop();
                music.close();
                music = null;
            }
        }
        catch (Exception e)
        {
        }
    }

    // Reduce energy, not below 0
    final void reduceEnergy(int amount)
    {
        stats[7] -= amount;
        if (stats[7] < 0)
        {
            stats[7] = 0;
        }
    }

    /**
     * Lowers stats[6] by the amount; endDay takes 50 a day this way.
     */
    final void reduceStrength(int amount)
    {
        stats[6] -= amount;
        // Cap at 0
        if (stats[6] < 0)
        {
            stats[6] = 0;
        }
    }

    // Decrement an item counter, not below 0
    final void decrementCounter(int idx)
    {
        if (--flagCounts[idx] < 0)
        {
            flagCounts[idx] = 0;
        }
    }

    // Spend gold with animated number decrease (mirror of addGold)
    final void spendGold(int amount)
    {
        // Animate gold decrease in 5 steps
        int original = stats[0];
        // Counts down in fifths the same way addGold counts up, then sets the exact difference and
        // clamps at 0, so spending more than the balance leaves 0.
        int dp = amount / 5;
        if (dp != 0)
        {
            for (int i = 0; i < amount / dp; i++)
            {
                stats[0] -= dp;

                updatePopup(0);
                host.sleep(50);
                host.repaintNow();
            }
        }
        stats[0] = original - amount;
        if (stats[0] < 0)
        {
            stats[0] = 0;
        }
    }

    /**
     * Lowers fame without going below 0; endDay takes 10 for each low stat.
     */
    final void loseFame(int g)
    {
        stats[1] -= g;
        if (stats[1] < 0)
        {
            // Fame cannot go below 0
            stats[1] = 0;
        }
    }

    // Gain energy from an item, capped at 999
    final void gainEnergy(int itemId)
    {
        // Adds column 6 of costTable for the item to stats[7], capped at 999, then gives 1 fame
        // and consumes one of the item.
        int cost = host.transferValue(costTable, itemId, 6, 0, null, false);
        stats[7] += cost;
        if (stats[7] > 999)
        {
            stats[7] = 999;
        }

        addFame(1);
        decrementCounter(itemId);
    }

    /**
     * Step 4 goes to the first object at the tile; other objects at the same place get nothing.
     */
    final void activateObject(int x, int y)
    {
        for (int i = 0; i < objects.size(); i++)
        {
            Enemy object = (Enemy) objects.elementAt(i);
            if (object.state[0] == x && object.state[1] == y)
            {
                object.act(4, 0);
                return;
            }
        }
    }

    // Run the script lines whose type matches commandType and whose condition matches
    final boolean runScript(int[] script, int commandType, int varVal, int varOld, String[] menuDlg, Enemy owner)
    {
        // Each int is one script line: bits 28 to 31 give the line type, bits 24 to 26 a condition
        // (0 means always), bit 27 makes the condition test varOld instead of varVal, and bits 20
        // to 23 give the action. A varVal of 7 runs nothing.
        if ((script == null) || (varVal == 7))
        {
            return false;
        }
        boolean hasMatchedLine = false;
        for (int scriptIdx = 0; scriptIdx < script.length; scriptIdx++)
        {
            if (((script[scriptIdx] >> 28) & 15) != commandType)
            {
                continue;
            }
            int condition = (script[scriptIdx] >> 24) & 7;
            if (condition != 0)
            {
                // A line with condition 3 runs only when varVal (or varOld if bit 27 is set)
                // equals 3.
                if ((((script[scriptIdx] >> 27) & 1) == 0
                        ? condition != varVal
                        : condition != varOld))
                {
                    continue;
                }
            }

            // Matching type 4 lines reset the cursor and clear keys; these lines are the only way
            // the result becomes true without an early return.
            if (commandType == 4)
            {
                cursor.changeState(cursor.state[9], 0);
                host.resetKeys();
                hasMatchedLine = true;
            }

            switch ((script[scriptIdx] >> 20) & 0xf)
            {
            case 0:
            {
                String[] labels = null;
                // Show the text lines
                int idx = (script[scriptIdx] >> 10) & 255;

                // Action 0 shows the lines of text bits 10 to 17. A leading '@' ties a line to the
                // owner's frame and '^' to the cursor's, and the mark is removed before showing.
                labels = host.splitLines(menuDlg[idx]);
                for (int i = 0; i < labels.length; i++)
                {
                    int[] targetInfo = null;
                    char c = labels[i].charAt(0);
                    if (c == '@' && owner != null)
                    {
                        targetInfo = owner.getLastFrame();
                        labels[i] = labels[i].substring(1);
                    }
                    else if (c == '^')
                    {
                        targetInfo = cursor.getLastFrame();
                        labels[i] = labels[i].substring(1);
                    }
                    host.showMessage(labels[i], targetInfo);
                }
                break;
            }

            case 1:
            {
                // Change level
                int mapIndex = (script[scriptIdx] >> 12) & 255;
                // Action 1 packs map bits 12 to 19, x bits 7 to 11, y bits 2 to 6 and facing bits
                // 0 to 1, so x and y reach up to 31.
                int x = (script[scriptIdx] >> 7) & 31;
                int y = (script[scriptIdx] >> 2) & 31;
                int p2 = (script[scriptIdx] & 3);

                // The current map's type 3 script runs before its data is replaced, and
                // pendingReset hides painting until the next update.
                runSceneScript(3, true);
                pendingReset = true;

                loadLevel(mapIndex, x, y, p2);

                if (mapIndex == 1)
                {
                    showPopup(host.getString(6, 1), 1, 0);
                }
                scrollCamera(x, y, true, true);
                sortedSprites.removeAllElements();
                addSprite(cursor);
                dirtyFlags = 0X7F;
                // Returns at once, so later lines written for the old map do not run.
                return true;
            }

            case 2:
                // The 20-bit argument sets the owner's timer, the map timer (slot 5) for the map
                // script, or the global timer (slot 4) otherwise. Timer slots hold only 16 bits,
                // so values above 65535 spill over.
                if (owner != null)
                {
                    owner.data[2] = (short)(script[scriptIdx] & 0xfffff);
                }
                else if (script == mapLayers[0])
                {
                    accessFlag(5, (script[scriptIdx] & 0xfffff), true);
                }
                else
                {
                    accessFlag(4, (script[scriptIdx] & 0xfffff), true);
                }
                break;

            case 3:
            {
                // Action 3 writes value bits 0 to 3 at index bits 4 to 11; a map field of 0
                // becomes -1, which means the current map.
                int map = ((script[scriptIdx] >> 12) & 255) - 1;
                accessSlot(map, (script[scriptIdx] >> 4) & 255, script[scriptIdx] & 15, true);

                if (map == accessFlag(2, 0, false))
                {
                    for (int i = 0; i < objects.size(); i++)
                    {
                        objects.elementAt(i);
                    }
                }
                break;
            }

            case 4:
                // Challenge type 2 is free; type 3 costs 30 gold, and other types cost 20; item 6
                // takes 10 off.
                if ((script[scriptIdx] & 255) != 2)
                {
                    int price = 20;
                    if ((script[scriptIdx] & 255) == 3)
                    {
                        price = 30;
                    }

                    if (flagCounts[6] > 0)
                    {
                        price -= 10;
                    }
                    // Short of gold, the panel is closed and the script stops.
                    if (stats[0] < price)
                    {
                        host.showMessage(host.getString(4, 6), null);
                        panel.release();
                        panel = null;
                        return true;
                    }
                    stats[0] -= price;
                }
                challenge = new GameStage((byte)(script[scriptIdx] & 255), this);
                // The stage is one past the stored rank, so rank 0 starts at stage 1.
                challenge.setStage((ranks[script[scriptIdx] & 254]) + 1);

                while (true)
                {
                    host.sleep(50);
                    if (challenge.update(host.pollKey()))
                    {
                        boolean won = challenge.ending;
                        challenge.releaseVectors();
                        challenge = null;
                        host.startEffect(-2);
                        host.startEffect(2);

                        if (won)
                        {
                            // A win raises the rank. Type 3 at ranks 9, 10 and 11 writes 3, 4 and
                            // 5 into byte 2 of map 0; type 1 at ranks 4, 5 and 6 writes them into
                            // byte 1.
                            ranks[script[scriptIdx] & 254]++;
                            if ((script[scriptIdx] & 255) == 3)
                            {
                                if (ranks[script[scriptIdx] & 254] == 9)
                                {
                                    accessSlot(0, 2, 3, true);
                                }
                                else if (ranks[script[scriptIdx] & 254] == 10)
                                {
                                    accessSlot(0, 2, 4, true);
                                }
                                else if (ranks[script[scriptIdx] & 254] == 11)
                                {
                                    accessSlot(0, 2, 5, true);
                                }
                            }
                            else if ((script[scriptIdx] & 255) == 1)
                            {
                                if (ranks[script[scriptIdx] & 254] == 4)
                                {
                                    accessSlot(0, 1, 3, true);
                                }
                                else if (ranks[script[scriptIdx] & 254] == 5)
                                {
                                    accessSlot(0, 1, 4, true);
                                }
                                else if (ranks[script[scriptIdx] & 254] == 6)
                                {
                                    accessSlot(0, 1, 5, true);
                                }
                            }
                            // A win runs this script's type 6 lines and adds 5 fame; a loss runs
                            // its type 2 lines.
                            runScript(script, 6, varVal, varOld, menuDlg, owner);

                            addFame(5);
                            break;
                        }
                        runScript(script, 2, varVal, varOld, menuDlg, owner);
                        break;
                    }
                    host.repaintNow();
                }
                break;

            case 5:
                // Action 5 turns the owner to facing bits 0 to 2 with state 0; lines without an
                // owner skip it.
                if (owner != null)
                {
                    owner.changeState(script[scriptIdx] & 7, 0);
                }
                break;

            case 6:
            {
                // Give or take an item, or gold for indexes past the item table
                int index = ((script[scriptIdx] >> 10) & 1023);
                // The change is the low 10 bits less 500, so 510 gives +10 and 497 gives -3.
                // Indexes past the 70 counters change gold by the change times 1000 instead.
                int delta = ((script[scriptIdx]) & 1023) - 500;
                if (delta > 0)
                {
                    if (index > flagCounts.length - 1)
                    {
                        host.showMessage(host.getString(4, 21) + delta * 1000, null);

                        addGold(delta * 1000);
                    }
                    else
                    {
                        // The notice is "!" followed by the item index.
                        String s = "!" + index;
                        host.showMessage(s, null);

                        incrementCounter(index);
                    }
                }
                else
                {
                    if (delta < 0)
                    {
                        if (index > flagCounts.length - 1)
                        {
                            spendGold(-delta * 1000);
                        }
                        else
                        {
                            decrementCounter(index);
                        }
                    }
                }
                break;
            }

            case 7:
                break;

            case 8:
                // Action 8 closes the panel, if one is open, and ends the script.
                if (panel != null)
                {
                    panel.release();
                }
                panel = null;
                return true;

            case 9:
                rewardGold();
                break;

            case 10:
            {
                // Set or clear one bit of the bit table
                int bitIndex = (script[scriptIdx] >> 1) & 1023;
                // Bits 1 to 10 choose a bit and bit 0 is its value; bit 37 is bit 5 of word 1.
                int bit = script[scriptIdx] & 1;
                int word = bitIndex / 32;
                int shift = bitIndex % 32;
                bits[word] &= ~(1 << shift);
                bits[word] |= (bit << shift);

                break;
            }

            case 11:
            {
                // Yes/no question
                int textIndex = (script[scriptIdx] >> 14) & 63;
                // The low byte becomes varVal for the type 9 (yes) or type 10 (no) lines.
                int value = (script[scriptIdx] & 255);

                if (host.confirm(menuDlg[textIndex]))
                {
                    runScript(script, 9, value, varOld, menuDlg, owner);
                    break;
                }
                runScript(script, 10, value, varOld, menuDlg, owner);
                break;
            }

            case 12:
            {
                // Multiple choice question
                int itemIndex = ((script[scriptIdx] >> 14) & 63);
                // Bits 8 to 13 and bits 0 to 7 are checked with the cursor's canMove; the question
                // is skipped only when bits 0 to 7 are nonzero and canMove returns false.
                int key = script[scriptIdx] >> 8 & 63;
                int possibleMove = script[scriptIdx] & 255;

                boolean ask = ((possibleMove > 0) && !cursor.canMove(key, possibleMove, false)) ? false : true;

                if (ask)
                {
                    String []strs = host.splitLines(menuDlg[itemIndex]);

                    if (strs.length > 3)
                    {
                        String label = strs[0] + "\n" + strs[1] + "\n" + strs[2];
                        String opts[] = new String[strs.length - 3];

                        for (int i = 0; i < opts.length; i++)
                        {
                            opts[i] = strs[i + 3];
                        }

                        // Show dialog and get player selection
                        int choice = host.showChoice(label, opts);
                        // The first three text lines are the prompt and its two soft key labels,
                        // and the rest are the options. The chosen index goes to type 11 lines;
                        // since condition 0 means "always", only options 1 to 7 can be told apart.
                        if (choice >= 0)
                        {
                            runScript(script, 11, choice, choice, menuDlg, owner);
                        }
                    }
                }
                break;
            }

            case 13:
            {
                // Action 13 grants key bits 0 to 5 and plays song 6 + key and animation 32 + key
                // until key -7 is pressed.
                byte keyIndex = (byte)(script[scriptIdx] & 63);
                keys[keyIndex] = 1;
                playMusic(6 + keyIndex, -1);
                playAnimation(32 + keyIndex);

                showPopup(host.getString(6, 0), 1, 0);

                while (host.pollKey() != -7)
                {
                    host.sleep(50);
                    updatePopup(0);
                    host.repaintNow();
                }

                showingAnimation = false;
                host.releaseFrameData(animationFrames);
                hidePopup();
                stopMusic();

                panel.release();
                panel = null;
                host.startEffect(1);
                // With all three keys the final message shows and the game is saved and exited.
                if ((keys[0] != 0) && (keys[1] != 0) && (keys[2] != 0))
                {
                    host.showMessage(host.getString(5, 2), null);
                    exitToMenu(true);
                    return true;
                }
                hidePopup();
                host.resetKeys();
                host.showMessage(host.getString(5, 1), null);
                // Items 0, 1 and 2 unlock challenges 1, 2 and 0 on the challenge screen.
                if (flagCounts[0] > 0)
                {
                    unlocked[1] = 1;
                }
                if (flagCounts[1] > 0)
                {
                    unlocked[2] = 1;
                }
                if (flagCounts[2] > 0)
                {
                    unlocked[0] = 1;
                }
                // Counters, ranks and map 0's slot bytes are reset, while visitedShops, keys and
                // unlocks stay.
                flagCounts = new byte[70];
                ranks = new byte[3];
                for (int i = 0; i < slots[0].length; i++)
                {
                    slots[0][i] = 1;
                }

                // Start over, keeping gold and fame
                int gold = stats[0];
                int fame = stats[1];
                stats = new int[]
                {
                    200, 1, 0, 60, 100, 60, 50, 100
                };
                stats[0] = gold;
                stats[1] = fame;

                visitedChallenges = new byte[3][3];
                // The new round starts with one each of items 10, 23, 28, 31, 36, 40, 52 and 53,
                // then the game is saved and exited.
                flagCounts[23] = 1;
                flagCounts[31] = 1;
                flagCounts[53] = 1;
                flagCounts[40] = 1;
                flagCounts[36] = 1;
                flagCounts[10] = 1;
                flagCounts[28] = 1;
                flagCounts[52] = 1;
                exitToMenu(true);

                return true;
            }

            case 14:
            {
                int x = (script[scriptIdx] >> 15) & 31;
                int y = (script[scriptIdx] >> 10) & 31;
                // Action 14 writes value bits 0 to 6 into slot bits 7 to 9 of tile (bits 15 to 19,
                // bits 10 to 14).
                setTileValue(x, y, (script[scriptIdx] >> 7) & 7, script[scriptIdx] & 127);

                // A change at tile (1, 1) makes the cursor move through steps 2 and 0.
                if (x == 1 && y == 1)
                {
                    cursor.moveCursor(2);
                    cursor.moveCursor(0);
                }
                break;
            }

            default:
                break;
            }
        }
        // Lines that do not return early give true only if a type 4 line matched.
        return hasMatchedLine;
    }

    /**
     * Runs one line type of either the loaded map's script, with that map's text labels[0], or the
     * host's global script with its strings.
     */
    private void runSceneScript(int type, boolean mapScript)
    {
        // With mapScript, the current map's script runs with varVal = byte 0 of the map's data and
        // varOld = flag byte 1; without it, the global script runs with flag byte 1 as both.
        int curState = accessFlag(1, 0, false);
        if (mapScript)
        {
            if (mapLayers != null)
                runScript(mapLayers[0], type, accessSlot(-1, 0, 0, false), curState, labels[0], null);
            return;
        }

        runScript(host.globalScript, type, curState, curState, host.strings, null);
    }
}
