/*
 * MIDlet entry point: the constructor stores the instance statically so quit can end the app from
 * anywhere, and startApp shows a single GameCanvas, recreating it if it was cleared.
 */
package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {
    private GameCanvas screen = new GameCanvas();
    private static CatMID instance;

    public CatMID() {
        instance = this;
    }


    public final void destroyApp(boolean unconditional) {}

    public final void pauseApp() {}

    public static final void quit() {
        instance.notifyDestroyed();
        instance = null;
    }

    public final void startApp() {
        if (this.screen == null) {
            this.screen = new GameCanvas();
        }
        // Calls setCurrent only when the canvas is not already the one being shown.
        if (Display.getDisplay(this).getCurrent() != this.screen) Display.getDisplay(this).setCurrent(this.screen);
    }
}
