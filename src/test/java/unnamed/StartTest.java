package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private Harness game;

    @After
    public void stop() {
        if (game != null) {
            game.stop();
        }
    }

    /** The game starts on the splash and runs to the title screen and its menu. */
    @Test
    public void startsFromSplashToTitleMenu() {
        game = new Harness();
        assertEquals(-3, game.num("phase"));
        game.waitFor("phase", 0);
        game.waitFor("introStage", 5);
        game.press(-5);
        assertEquals(6, game.num("phase"));
        assertEquals(0, game.num("menuIndex"));
    }

    /** Job 1: a new game reads the intro pages and arrives on map 4 at tile (3, 4). */
    @Test
    public void newGameReadsIntroAndReachesMap4() {
        game = new Harness();
        game.newGame();
        assertEquals(4, game.num("stage"));
        assertEquals(1, game.num("homeMode"));
        assertEquals(3, game.num("targetX"));
        assertEquals(4, game.num("targetY"));
        assertEquals(108, game.num("hp"));
        assertEquals(1, game.num("level"));
    }
}
