package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Jobs 9-11 on the map: walking, travel, talk and treasure, and the rules of isWalkable. */
public class WorldTest {
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    private Harness game;

    @After
    public void stop() {
        if (game != null) {
            game.stop();
        }
    }

    /** A new game on map 4 with the guide's scripted walk over. */
    private void start() {
        game = new Harness();
        game.newGame();
        ((boolean[]) game.get("forcedWalkDone"))[0] = true;
    }

    /** Set-up: loads a map with the player's feet on tile (x, y), as an exit does; no battle for 5 steps. */
    private void enter(int map, int x, int y) {
        game.set("stepCounter", 0);
        game.load(map, x, y - 1);
    }

    /** Presses a walking key and paints until the step or the map load it starts is over. */
    private void step(int key) {
        game.press(key);
        for (int i = 0; i < 60 && (game.num("phase") == 5
                || game.num("phase") == 2 && (game.num("moving") == 1 || game.num("moveStep") != 0)); i++) {
            game.paint();
            Harness.sleep(50);
        }
    }

    /** The player stands on map's tile (x, y) (feet) and is painted there. */
    private void assertAt(int map, int x, int y) {
        game.paint();
        assertEquals(map, game.num("stage"));
        assertEquals(x, game.num("playerX") / 16);
        assertEquals(y, game.num("playerY") / 16 + 1);
        assertEquals(0x1e5adc, game.pixel(game.num("playerX") + game.num("offsetX") + 8,
                game.num("playerY") + game.num("offsetY") + 16));
    }

    private byte[] bytes(String name) {
        return (byte[]) game.get(name);
    }

    /**
     * Job 9: walks down map 4 to its exit, then crosses each exit of maps 0-10 there and back. Most
     * exits lie on the wall border: isWalkable fires them before its block test.
     */
    @Test
    public void walksAndTravelsThroughEveryFreeExit() {
        start();
        enter(4, 5, 6);
        for (int i = 0; i < 6; i++) {
            step(DOWN);
        }
        assertAt(0, 26, 6);
        // The story gates on the way are open, as the story leaves them, and map 10's lead-in
        // is over.
        bytes("flags")[7] = 2;
        bytes("itemFlags")[2] = 1;
        bytes("flags")[4] = 2;
        bytes("flags")[3] = 2;
        // map, feet tile, key to its exit; the map it leads to, arrival tile, key back.
        int[][] trips = {
            {0, 26, 6, UP, 4, 5, 11, DOWN}, {0, 4, 5, UP, 6, 8, 11, DOWN}, {0, 3, 13, UP, 5, 5, 17, DOWN},
            {0, 25, 19, UP, 1, 7, 11, DOWN}, {0, 10, 16, UP, 3, 5, 11, DOWN}, {0, 13, 16, UP, 2, 5, 11, DOWN},
            {0, 17, 24, DOWN, 7, 9, 1, UP}, {7, 12, 15, UP, 8, 5, 11, DOWN}, {7, 6, 25, DOWN, 9, 4, 1, UP},
            {9, 21, 27, UP, 10, 0, 4, UP}
        };
        for (int i = 0; i < trips.length; i++) {
            int[] t = trips[i];
            enter(t[0], t[1], t[2]);
            step(t[3]);
            assertAt(t[4], t[5], t[6]);
            step(t[7]);
            assertAt(t[0], t[1], t[2]);
        }
    }

    /** Harmless mistakes: a step into a wall or off the map's edge turns the player but does not move. */
    @Test
    public void wallsAndTheMapEdgeDoNotMoveThePlayer() {
        start();
        enter(4, 1, 5);
        step(LEFT);
        assertAt(4, 1, 5);
        assertEquals(1, game.num("facing"));
        enter(10, 0, 4);
        step(LEFT);
        assertAt(10, 0, 4);
        assertEquals(2, game.num("phase"));
    }

    /** isWalkable: an overlay id on the block list blocks a floor tile as a ground id does. */
    @Test
    public void overlayIdBlocksTheStep() {
        start();
        enter(2, 5, 9);
        ((short[][]) game.get("overlayMap"))[8][5] = 2;
        step(UP);
        assertAt(2, 5, 9);
        step(DOWN);
        assertAt(2, 5, 10);
    }

    /** isWalkable: the paid gate from map 10 keeps the player out while unpaid, even when asked to pay. */
    @Test
    public void unpaidGateRefusesPassage() {
        start();
        enter(10, 15, 19);
        step(DOWN);
        assertEquals(28, game.num("phase"));
        game.press(-6);
        assertEquals(2, game.num("errorState"));
        assertEquals(0, bytes("selected")[0]);
        game.press(-7);
        assertEquals(2, game.num("phase"));
        step(LEFT);
        assertAt(10, 14, 19);
    }

    /** Job 10: the new game walks into the guide; 5 reads the talk, and a second talk replays one line. */
    @Test
    public void talksToTheGuide() {
        game = new Harness();
        game.newGame();
        for (int i = 0; i < 50 && game.num("phase") != 15; i++) {
            game.frames(1);
        }
        assertEquals(0, game.num("dialogStart"));
        assertEquals("map 4 line 0", ((String[]) game.get("dialogLines"))[0]);
        // Line 0 shows the hero's portrait (face0), line 1 the guide's sprite (npc sheet).
        game.paint();
        assertEquals(0xc8aa8c, game.pixel(150, 150));
        game.press(53);
        assertEquals(0x28a03c, game.pixel(10, 30));
        for (int i = 0; i < 10 && game.num("phase") == 15; i++) {
            game.press(53);
        }
        assertEquals(2, game.num("phase"));
        assertEquals(1, bytes("flags")[0]);
        step(RIGHT);
        assertEquals(5, game.num("playerX") / 16);
        assertEquals(15, game.num("phase"));
        assertEquals(7, game.num("dialogStart"));
        game.press(53);
        assertEquals(2, game.num("phase"));
    }

    /** Job 10: the passage from map 7 to 9 stays shut until the first talk on map 8 moves the story on. */
    @Test
    public void aTalkOpensTheNextPassage() {
        start();
        bytes("flags")[4] = 1;
        enter(7, 6, 25);
        step(DOWN);
        assertEquals(17, game.num("phase"));
        assertEquals(1, game.num("blockReason"));
        game.press(-5);
        enter(8, 5, 6);
        step(UP);
        assertEquals(15, game.num("phase"));
        assertEquals(1, game.num("dialogStart"));
        for (int i = 0; i < 10 && game.num("phase") == 15; i++) {
            game.press(53);
        }
        assertEquals(2, bytes("flags")[4]);
        enter(7, 6, 25);
        step(DOWN);
        assertAt(9, 4, 1);
    }

    /** Job 11: a treasure on map 9 pays once and is still taken after leaving and coming back. */
    @Test
    public void picksUpTreasureOnce() {
        start();
        bytes("flags")[4] = 2;
        enter(9, 4, 1);
        step(DOWN);
        step(DOWN);
        step(LEFT);
        assertEquals(19, game.num("phase"));
        assertEquals(100, game.num("money"));
        assertEquals(2, bytes("itemCounts")[0]);
        game.waitFor("phase", 2);
        step(LEFT);
        assertEquals(2, bytes("itemCounts")[0]);
        assertEquals(1, ((java.util.Vector) game.get("inventory")).size());
        step(UP);
        step(UP);
        step(UP);
        assertAt(7, 6, 25);
        game.set("stepCounter", 0);
        step(DOWN);
        assertAt(9, 4, 1);
        step(DOWN);
        step(DOWN);
        step(LEFT);
        assertEquals(2, game.num("phase"));
        assertEquals(100, game.num("money"));
        assertEquals(2, bytes("itemCounts")[0]);
    }

    /**
     * A story map's lead-in plays on the first entry only (map 23 from map 25: lines 0-4), and
     * then map 23's trigger dialogue closes back to the map.
     */
    @Test
    public void leadInPlaysOnceThenMap23DialogueCloses() {
        start();
        enter(25, 4, 2);
        game.set("stepCounter", -100);
        // As a spent pickup leaves it: 99 would hide the dialogue box.
        game.set("portraitId", 99);
        step(UP);
        assertEquals(23, game.num("stage"));
        assertEquals(15, game.num("phase"));
        assertEquals(5, game.num("dialogEnd"));
        assertEquals(1, bytes("flags")[21]);
        assertTrue(game.num("portraitId") != 99);
        for (int i = 0; i < 5; i++) {
            game.press(53);
        }
        assertEquals(2, game.num("phase"));
        for (int i = 0; i < 4 && game.num("phase") == 2; i++) {
            step(UP);
        }
        assertEquals(9, game.num("dialogEnd"));
        for (int i = 0; i < 4; i++) {
            game.press(53);
        }
        assertEquals(2, game.num("phase"));
        for (int i = 0; i < 6 && game.num("stage") == 23; i++) {
            step(DOWN);
        }
        step(UP);
        step(UP);
        assertAt(23, 17, 13);
        assertEquals(2, game.num("phase"));
    }

    /** A later pickup shows only its own line, not the second line the map-9 pickup left behind. */
    @Test
    public void aLaterPickupDropsTheEarlierSecondLine() {
        start();
        enter(9, 3, 4);
        step(UP);
        assertEquals(1, game.num("dialogType"));
        game.waitFor("phase", 2);
        enter(20, 4, 12);
        step(UP);
        assertEquals(19, game.num("phase"));
        assertEquals(0, game.num("dialogType"));
    }
}
