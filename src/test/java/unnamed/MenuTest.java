package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Title menu, sound, help, about, exit, and the in-game menu: status, items, quit. */
public class MenuTest {
    private Harness game;
    private BattleCanvas restarted;

    @After
    public void stop() throws Exception {
        if (game != null) {
            game.stop();
        }
        if (restarted != null) {
            field("exiting").set(restarted, Boolean.TRUE);
        }
    }

    private static Field field(String name) throws Exception {
        Field f = BattleCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Splash to the title menu. */
    private void titleMenu() {
        game = new Harness();
        game.waitFor("phase", 0);
        game.waitFor("introStage", 5);
        game.press(-5);
        assertEquals(6, game.num("phase"));
    }

    /** A new game, past map 4's opening dialogue, standing on the map. */
    private void onMap() {
        game = new Harness();
        game.newGame();
        game.pastOpening();
    }

    /** Opens the in-game menu and selects the main entry under the cursor moved down n rows. */
    private void menuEntry(int n) {
        game.press(-6);
        for (int i = 0; i < n; i++) {
            game.press(-2);
        }
        game.press(-5);
    }

    /** Job 4 entry and the title cursor: left and right wrap over six entries; continue needs a save. */
    @Test
    public void titleMenuWrapsOverSixEntries() {
        titleMenu();
        for (int i = 1; i <= 5; i++) {
            game.press(-4);
            assertEquals(i, game.num("menuIndex"));
        }
        game.press(-4);
        assertEquals(0, game.num("menuIndex"));
        game.press(-3);
        assertEquals(5, game.num("menuIndex"));
        game.press(-4);
        game.press(-4);
        game.press(-5);
        assertEquals(6, game.num("phase"));
    }

    /** Job 4: sound off from the title, kept in "rpgSound" across a restart of the MIDlet. */
    @Test
    public void soundOffSurvivesRestart() throws Exception {
        titleMenu();
        assertEquals(1, game.num("soundOn"));
        game.press(-4);
        game.press(-4);
        game.press(-5);
        assertEquals(10, game.num("phase"));
        game.press(-4);
        game.press(-7);
        assertEquals(6, game.num("phase"));
        assertEquals(0, game.num("soundOn"));
        // Exit (entry 5), then start the MIDlet again in the same emulator and record store.
        game.press(-3);
        game.press(-3);
        game.press(-5);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        for (int i = 0; i < 100 && restarted == null; i++) {
            Harness.sleep(50);
            restarted = (BattleCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        assertNotSame(game.canvas, restarted);
        assertEquals(Boolean.FALSE, field("soundOn").get(restarted));
    }

    /** Jobs 5 and 6 from the title: help and about, each closed by the right soft key only. */
    @Test
    public void helpAndAboutCloseByRightSoftKey() {
        titleMenu();
        int[] entries = {3, 4};
        int[] phases = {7, 8};
        for (int i = 0; i < 2; i++) {
            game.set("menuIndex", Integer.valueOf(0));
            for (int j = 0; j < entries[i]; j++) {
                game.press(-4);
            }
            game.press(-5);
            assertEquals(phases[i], game.num("phase"));
            game.press(-6);
            game.press(-5);
            assertEquals(phases[i], game.num("phase"));
            game.press(-7);
            assertEquals(6, game.num("phase"));
        }
    }

    /** Job 8: exit ends the MIDlet and the game thread. */
    @Test
    public void exitEndsMidlet() throws Exception {
        titleMenu();
        game.press(-3);
        game.press(-5);
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
        Thread t = (Thread) game.get("thread");
        t.join(2000);
        assertFalse(t.isAlive());
    }

    /** Job 17: status of the hero, then of the partner once she has joined; # flips the page. */
    @Test
    public void statusPagesOfBothCharacters() {
        onMap();
        menuEntry(0);
        assertEquals(3, game.num("menuPage"));
        game.press(-4);
        assertEquals(0, game.num("statusTab"));
        game.press(35);
        assertEquals(1, game.num("statusPage"));
        ((byte[]) game.get("flags"))[5] = 1;
        game.press(-4);
        game.press(35);
        assertEquals(1, game.num("statusTab"));
        assertEquals(0, game.num("statusPage"));
        game.press(-7);
        assertEquals(0, game.num("menuPage"));
        game.press(-7);
        assertEquals(2, game.num("phase"));
    }

    private void giveItem(int id, int count) {
        ((byte[]) game.get("itemCounts"))[id] = (byte) count;
        ((Vector) game.get("inventory")).addElement(new int[] {id});
    }

    /** Job 16: an item from the menu on the hero, then on the partner; values rise to the cap. */
    @Test
    public void itemFromMenuOnEitherCharacter() {
        onMap();
        ((byte[]) game.get("flags"))[5] = 1;
        game.set("hp", Integer.valueOf(30));
        game.set("partnerEnergy", Integer.valueOf(50));
        giveItem(0, 1);
        giveItem(3, 2);
        menuEntry(1);
        assertEquals(4, game.num("menuPage"));
        game.press(-5);
        game.press(-5);
        assertEquals(108, game.num("hp"));
        assertEquals(1, ((Vector) game.get("inventory")).size());
        assertEquals(0, game.at("itemCounts", 0));
        game.press(-5);
        game.press(-4);
        game.press(-5);
        assertEquals(150, game.num("partnerEnergy"));
        assertEquals(1, game.at("itemCounts", 3));
    }

    /** An item is not spent on a full value; one that restores both values is spent once. */
    @Test
    public void itemIsSpentOnlyWhenItActsAndOnlyOnce() {
        onMap();
        giveItem(6, 2);
        menuEntry(1);
        game.press(-5);
        game.press(-5);
        assertEquals(2, game.at("itemCounts", 6));
        game.set("hp", Integer.valueOf(30));
        game.set("heroEnergy", Integer.valueOf(10));
        game.press(-5);
        game.press(-5);
        assertEquals(108, game.num("hp"));
        assertEquals(80, game.num("heroEnergy"));
        assertEquals(1, game.at("itemCounts", 6));
    }

    /** Jobs 5, 6 and 7 in game: help and about from the system page, then quit to the title. */
    @Test
    public void systemPageHelpAboutAndQuitToTitle() {
        onMap();
        game.set("money", Integer.valueOf(500));
        menuEntry(4);
        assertEquals(2, game.num("menuPage"));
        game.press(-2);
        for (int i = 2; i <= 3; i++) {
            game.press(-2);
            game.press(-5);
            assertEquals(i == 2 ? 11 : 13, game.num("phase"));
            game.press(-7);
            assertEquals(9, game.num("phase"));
            assertEquals(2, game.num("menuPage"));
        }
        game.press(-2);
        game.press(-5);
        game.waitFor("phase", 0);
        assertEquals(0, game.num("money"));
        assertEquals(0, game.num("homeMode"));
        game.press(-5);
        assertEquals(6, game.num("phase"));
        assertTrue(((Vector) game.get("inventory")).isEmpty());
    }
}
