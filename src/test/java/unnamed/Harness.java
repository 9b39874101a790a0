package unnamed;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real src.Main in MicroEmulator, headless, and reaches into its canvas. */
final class Harness {
    final MIDlet midlet;
    final BattleCanvas canvas;
    final Image screen;

    Harness() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "src.Main"});
        midlet = MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() == null; i++) {
            sleep(50);
        }
        canvas = (BattleCanvas) Display.getDisplay(midlet).getCurrent();
        screen = Image.createImage(208, 208);
    }

    /** Stops the game thread. */
    void stop() {
        set("exiting", Boolean.TRUE);
    }

    /** Paints one frame into the offscreen screen image. */
    void paint() {
        synchronized (canvas) {
            canvas.paint(screen.getGraphics());
        }
    }

    void press(int key) {
        synchronized (canvas) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        }
        paint();
    }

    /** Paints n frames, one about every frame length of the game loop. */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            paint();
            sleep(100);
        }
    }

    /** From the splash through the title menu's new game and the intro pages onto map 4. */
    void newGame() {
        waitFor("phase", 0);
        waitFor("introStage", 5);
        press(-5);
        press(-5);
        for (int i = 0; i < 100 && num("phase") == 1; i++) {
            press(-5);
            frames(1);
        }
        waitFor("phase", 2);
    }

    /** Past map 4's opening dialogue after newGame, standing on the map. */
    void pastOpening() {
        waitFor("phase", 15);
        for (int i = 0; i < 40 && num("phase") != 2; i++) {
            press(-5);
        }
        waitFor("phase", 2);
    }

    /** Set-up: loads map stage with the player on tile (x, y), as an exit does, then arrive(). */
    void load(int stage, int x, int y) {
        set("stage", Integer.valueOf(stage));
        set("targetX", Integer.valueOf(x));
        set("targetY", Integer.valueOf(y));
        set("homeMode", Integer.valueOf(1));
        set("phase", Integer.valueOf(5));
        arrive();
    }

    /**
     * Paints through a map load to the map; the lead-in of a first entry to a story map, and what
     * follows it, is read through with 5.
     */
    void arrive() {
        for (int i = 0; i < 200 && num("phase") == 5; i++) {
            paint();
            sleep(50);
        }
        for (int i = 0; i < 40 && (num("phase") == 15 || num("phase") == 18); i++) {
            press(53);
        }
        waitFor("phase", 2);
    }

    /** Paints frames until the field holds the value, at most about ten seconds. */
    void waitFor(String name, int value) {
        for (int i = 0; i < 200 && num(name) != value; i++) {
            paint();
            sleep(50);
        }
        if (num(name) != value) {
            throw new AssertionError(name + " is " + num(name) + ", expected " + value);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Element i of an array field, as an int. */
    int at(String name, int i) {
        return java.lang.reflect.Array.getInt(get(name), i);
    }

    int num(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    void set(String name, Object value) {
        try {
            Field f = field(name);
            if (f.getType() == byte.class) {
                value = Byte.valueOf(((Number) value).byteValue());
            }
            f.set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(String name) {
        try {
            Field f = BattleCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }
}
