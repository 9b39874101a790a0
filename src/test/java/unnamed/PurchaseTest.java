package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Jobs 23-26: the SMS offers and the map gates, refused by the billing stand-in, then paid. */
public class PurchaseTest {
    private Harness game;

    @After
    public void stop() {
        Connection.paid = false;
        if (game != null) {
            game.stop();
        }
    }

    /** Set-up: loads map stage with the player on tile (x, y), facing down. */
    private void goTo(int stage, int x, int y) {
        game.set("facing", 2);
        game.load(stage, x, y);
    }

    /** Set-up: stands below the map's SMS person (kind 3) on tile (x, y); the step up opens its offer. */
    private void offer(int stage, int x, int y, int option) {
        goTo(stage, x, y + 1);
        game.press(-1);
        assertEquals(27, game.num("phase"));
        assertEquals(option, game.num("purchaseOption"));
        assertEquals(0, game.num("errorState"));
    }

    /** Answers yes to the prompt on screen, with the billing stand-in paid or not. */
    private void send(boolean paid) {
        Connection.paid = paid;
        game.press(-6);
        Connection.paid = false;
        game.frames(2);
    }

    /** Saves to slot 0, quits to the title (which resets the game) and continues slot 0. */
    private void saveQuitContinue() {
        game.press(-6);
        game.press(-2);
        game.press(-2);
        game.press(-5);
        game.press(-1);
        game.press(-5);
        game.waitFor("phase", 2);
        game.press(-6);
        game.press(-1);
        game.press(-5);
        while (game.num("menuIndex") != 4) {
            game.press(-2);
        }
        game.press(-5);
        game.waitFor("phase", 0);
        game.press(-5);
        game.press(-4);
        game.press(-5);
        game.press(-1);
        game.press(-5);
        game.waitFor("phase", 2);
    }

    /** Job 23: the flee offer; once paid it is kept by a save and every flee succeeds. */
    @Test
    public void fleeOffer() {
        game = new Harness();
        game.newGame();
        offer(5, 2, 6, 0);
        send(false);
        assertEquals(27, game.num("phase"));
        assertEquals(2, game.num("errorState"));
        assertEquals(0, game.num("messageSent"));
        send(true);
        assertEquals(2, game.num("phase"));
        assertEquals(1, game.num("messageSent"));
        saveQuitContinue();
        assertEquals(1, game.num("messageSent"));
        goTo(7, 6, 10);
        game.set("stepCounter", 5);
        for (int i = 0; i < 60 && game.num("phase") != 14; i++) {
            game.press(i % 2 == 0 ? -3 : -4);
            game.frames(3);
        }
        for (int i = 0; i < 100 && game.num("canNavigate") == 0; i++) {
            game.frames(1);
        }
        game.press(-2);
        game.press(-2);
        game.press(-2);
        game.press(-5);
        assertEquals(1, game.num("fleeRoll"));
        assertEquals(0, game.num("fleeAttempts"));
        game.waitFor("phase", 2);
    }

    /** Job 24: crystals, refused, then paid twice: 20000 on map 13, 3000 on map 2. */
    @Test
    public void crystalOffer() {
        game = new Harness();
        game.newGame();
        offer(13, 9, 8, 1);
        send(false);
        assertEquals(27, game.num("phase"));
        assertEquals(2, game.num("errorState"));
        assertEquals(0, game.num("money"));
        send(true);
        assertEquals(2, game.num("phase"));
        assertEquals(20000, game.num("money"));
        offer(2, 9, 4, 1);
        send(true);
        assertEquals(23000, game.num("money"));
    }

    /** Job 25: the hidden-story offer; once paid it shows as open and is kept by a save. */
    @Test
    public void hiddenStoryOffer() {
        game = new Harness();
        game.newGame();
        game.set("level", 12);
        offer(12, 13, 5, 2);
        send(false);
        assertEquals(27, game.num("phase"));
        assertEquals(2, game.num("errorState"));
        assertEquals(0, game.num("extraFlag"));
        send(true);
        assertEquals(2, game.num("phase"));
        assertEquals(1, game.num("extraFlag"));
        assertEquals(15, game.num("cooldown"));
        offer(12, 13, 5, 2);
        send(true);
        assertEquals(27, game.num("phase"));
        game.press(-7);
        saveQuitContinue();
        assertEquals(1, game.num("extraFlag"));
        assertEquals(15, game.num("cooldown"));
    }

    /** Job 26: each of the five gates stays shut until paid, then lets the player through. */
    @Test
    public void mapGates() {
        game = new Harness();
        game.newGame();
        ((byte[]) game.get("flags"))[15] = 3;
        ((byte[]) game.get("flags"))[17] = 1;
        ((boolean[]) game.get("forcedWalkDone"))[2] = true;
        // map, tile beside the gate, the key toward it, the map behind it
        int[][] gates = {{10, 15, 18, -2, 11}, {19, 6, 3, -1, 20}, {17, 1, 5, -3, 12}, {18, 1, 22, -3, 23}, {27, 5, 10, -1, 27}};
        for (int i = 0; i < gates.length; i++) {
            int[] g = gates[i];
            goTo(g[0], g[1], g[2]);
            game.press(g[3]);
            assertEquals(28, game.num("phase"));
            send(false);
            assertEquals(28, game.num("phase"));
            assertEquals(2, game.num("errorState"));
            game.press(-7);
            game.press(g[3]);
            assertEquals(28, game.num("phase"));
            assertEquals(0, game.at("selected", i));
            send(true);
            assertEquals(2, game.num("phase"));
            assertEquals(1, game.at("selected", i));
            game.press(g[3]);
            game.frames(3);
            game.waitFor("stage", g[4]);
            game.arrive();
        }
        assertEquals(144, game.num("playerY"));
        saveQuitContinue();
        for (int i = 0; i < gates.length; i++) {
            assertEquals(1, game.at("selected", i));
        }
    }
}
