package jdev;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts the game's MIDlet in MicroEmulator without a window, once per JVM (each test
 * class gets its own JVM), and plays it as a player would, through the canvas's key events.
 */
final class Phone {
    static GameCanvas canvas;

    static synchronized GameCanvas start() throws Exception {
        if (canvas != null) return canvas;
        final NoUiDisplayComponent component = new NoUiDisplayComponent();
        final J2SEInputMethod input = new J2SEInputMethod();
        final J2SEFontManager fonts = new J2SEFontManager();
        final J2SEDeviceDisplay[] display = new J2SEDeviceDisplay[1];
        org.microemu.EmulatorContext context = new org.microemu.EmulatorContext() {
            public org.microemu.DisplayComponent getDisplayComponent() { return component; }
            public org.microemu.device.InputMethod getDeviceInputMethod() { return input; }
            public org.microemu.device.DeviceDisplay getDeviceDisplay() { return display[0]; }
            public org.microemu.device.FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        display[0] = new J2SEDeviceDisplay(context);
        Common emulator = new Common(context);
        List<String> args = new ArrayList<>();
        args.add("--rms");
        args.add("memory");
        args.add("--appclassloader");
        args.add("system");
        args.add("jdev.CatMID");
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        for (int i = 0; i < 100 && canvas == null; i++) {
            Thread.sleep(50);
            if (MIDletBridge.getCurrentMIDlet() != null)
                canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        return canvas;
    }

    /** Starts the game and waits for the title menu to take keys. */
    static GameCanvas title() throws Exception {
        start();
        if (!waitFor(10, () -> sceneState() == 100 && get(canvas, "popupLines") != null))
            throw new AssertionError("no title menu");
        return canvas;
    }

    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static int sceneState() throws Exception {
        return ((Byte) get(canvas, "sceneState")).intValue();
    }

    static GameScene game() throws Exception {
        return (GameScene) get(canvas, "game");
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Waits up to the given seconds for the check to hold. */
    static boolean waitFor(double seconds, Check check) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            if (check.ok()) return true;
            Thread.sleep(20);
        }
        return check.ok();
    }

    /**
     * Presses and releases each key at once, as a quick tap: a key held across two of the game's
     * polls is read twice, and more while the game's key cooldown runs.
     */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            Thread.sleep(250);
        }
    }

    /** A dialog (message, question or choice) waits for a key. */
    static boolean dialog() throws Exception {
        return get(canvas, "menuLines") != null;
    }

    /** A question or choice whose first line starts so has slid in and waits for a key. */
    static boolean asks(String start) throws Exception {
        String[] lines = (String[]) get(canvas, "menuLines");
        if (lines == null || lines[0] == null || !lines[0].startsWith(start)
                || (Short) get(canvas, "menuY") > GameCanvas.screenHeight - (Short) get(canvas, "menuHeight") - 4)
            return false;
        Thread.sleep(100); // keys pressed while it slides in are dropped
        return true;
    }

    /**
     * Plays on until the check holds: confirms every message, question and help page, and in the
     * intro's shop buys the two items it asks for before leaving.
     */
    static GameScene play(Check done) throws Exception {
        GameScene game = game();
        long end = System.currentTimeMillis() + 90000;
        while (!done.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("play timed out: energy " + game.stats[3] + ", panel "
                    + game.panel + ", cursor " + java.util.Arrays.toString(game.cursor.state) + ", phase " + game.phase
                    + ", popup " + game.popupText + ", menu " + (game.menu == null ? "none"
                    : game.menu.style + " " + java.util.Arrays.toString(game.menu.labels) + " at " + game.menu.selected));
            CardScene shop = game.panel;
            if (dialog() || sceneState() == 1) {
                if (done.ok()) break;
                press(-5);
            }
            else if (game.introPlaying && shop != null && shop.kind == 1 && shop.started && shop.menu != null) {
                int wanted = game.flagCounts[24] < 1 ? 24 : game.flagCounts[31] < 1 ? 31 : -1;
                if (wanted < 0) press(-7);
                else if (shop.menu.getImageId(shop.menu.selected) != wanted) press(-4);
                else {
                    press(-5);
                    waitFor(2, () -> game.flagCounts[wanted] > 0);
                }
            } else Thread.sleep(50);
        }
        return game;
    }

    /**
     * Starts a new game from the title and plays its intro until the dog is at home and the
     * home's first timer has asked its questions (byte 0 of the home's data is then 3).
     */
    static GameScene newGame() throws Exception {
        title();
        press(-5);
        return play(() -> {
            GameScene g = game();
            return g.phase == 0 && g.accessFlag(2, 0, false) == 1 && g.accessSlot(-1, 0, 0, false) == 3 && !dialog();
        });
    }

    /** Opens the home menu with the left soft key and confirms the entry at each index in turn. */
    static void menu(int... path) throws Exception {
        GameScene game = game();
        press(-6);
        for (int index : path) {
            waitFor(2, () -> game.menu != null && !game.menu.opening && !game.menu.closing);
            MenuList m = game.menu;
            int key = m.style == 1 && m.labels.length > 3 ? -4 : -2;
            for (int i = 0; i < 20 && m.selected != index; i++) press(key);
            press(-5);
        }
    }

    /** Uses an owned item from the home menu's item list (its first entry). */
    static void use(int item) throws Exception {
        GameScene game = game();
        waitFor(5, () -> game.menu == null && game.cursor.getPhase() == 0 && game.cursor.state[10] != 12
                && game.cursor.state[10] != 13 && game.cursor.state[10] != 2 && game.cursor.state[10] != 5);
        press(-6);
        waitFor(2, () -> game.menu != null && !game.menu.opening);
        press(-5);
        waitFor(2, () -> game.menu != null && game.menu.style == 2);
        MenuList list = game.menu;
        for (int i = 0; i < 30 && list.getImageId(list.selected) != item; i++) press(-2);
        press(-5);
    }

    /** Goes out from home through the menu and waits on the world map for keys. */
    static void goOut() throws Exception {
        GameScene game = game();
        menu(2, 0);
        if (!waitFor(3, () -> game.phase == 1 && game.accessFlag(0, 0, false) == 4))
            throw new AssertionError("not out");
    }

    /** Moves the pointer with the keys, fires it and waits for the touched place's panel. */
    static CardScene touch(int... keys) throws Exception {
        GameScene game = game();
        waitFor(3, () -> game.panel == null && game.challenge == null && !dialog() && game.cursor.state[10] == 0);
        Thread.sleep(200); // the pointer clears the keys once more after a touch
        press(keys);
        press(-5);
        waitFor(3, () -> game.panel != null || dialog());
        return game.panel;
    }

    /** Paints the canvas into an image and returns the colour at (x, y). */
    static int pixel(int x, int y) {
        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        Graphics g = image.getGraphics();
        canvas.paint(g);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
