/*
 * Creates the game canvas on the first startApp, makes it current and starts its game; later
 * startApp calls only show the same canvas again.
 */
package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import unnamed.BattleCanvas;

/** The MIDlet: shows the game's one canvas and starts its thread. */
public class Main extends MIDlet {
    private BattleCanvas canvas;

    protected void startApp() {
        // Resuming after a pause reuses the existing canvas, so startGame runs only once.
        if (canvas == null) {
            canvas = new BattleCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startGame();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
