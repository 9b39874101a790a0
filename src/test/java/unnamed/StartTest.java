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
    public void startsFromSplashToTitle() {
        game = new Harness();
        assertEquals(-3, game.num("phase"));
        game.waitFor("phase", 0);
        game.press(-5);
        for (int i = 0; i < 200 && game.num("phase") != 6; i++) {
            game.paint();
            Harness.sleep(50);
            if (i % 10 == 9) {
                game.press(-5);
            }
        }
        assertEquals(6, game.num("phase"));
    }
}
