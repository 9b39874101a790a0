package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Battles: set up by fields on an encounter or story map, then driven by keys and paints. */
public class BattleTest {
    private Harness game;
    private int steps;

    @After
    public void stop() {
        Connection.paid = false;
        if (game != null) {
            game.stop();
        }
    }

    /** Dice that give the values in turn, over and over, for every randomBelow. */
    private static Random dice(final int[] values) {
        return new Random() {
            private int i;

            public int nextInt() {
                return values[i++ % values.length];
            }
        };
    }

    /** Starts the game, sound off, and waits for the title. */
    private void boot() {
        game = new Harness();
        game.waitFor("phase", 0);
        game.set("soundOn", Boolean.FALSE);
    }

    private void onMap(int stage, int x, int y) {
        boot();
        game.load(stage, x, y);
    }

    /** Paints until the field holds the value (at most 2000 frames). */
    private void until(String field, int value) {
        for (int i = 0; i < 2000 && game.num(field) != value; i++) {
            game.paint();
        }
        assertEquals(field, value, game.num(field));
    }

    /** Takes one step on map 7 with the dice loaded for a battle against n enemies, to the menu. */
    private void encounter(int n) {
        game.set("random", dice(new int[] {1, n - 1, 0, 0}));
        game.set("stepCounter", 5);
        game.press(steps++ % 2 == 0 ? -2 : -1);
        game.waitFor("phase", 14);
        until("canNavigate", 1);
        game.set("random", new Random(7));
    }

    private int[][] enemies() {
        return (int[][]) game.get("unitStats");
    }

    private byte[] flags() {
        return (byte[]) game.get("flags");
    }

    /** Calls one of the game's skill adders, as the skill trainer or a load does. */
    private void learn(String adder, int id) throws Exception {
        Method m = BattleCanvas.class.getDeclaredMethod(adder, new Class[] {int.class});
        m.setAccessible(true);
        m.invoke(game.canvas, new Object[] {Integer.valueOf(id)});
    }

    /** Paints until the acting member has the command menu again, or the battle is decided. */
    private void settle() {
        for (int i = 0; i < 2000 && game.num("phase") == 14 && game.num("battlePhase") != 4
                && (game.num("attackPhase") != 0 || game.num("hitFlag") == 1); i++) {
            game.paint();
        }
    }

    /** Command 攻击 on enemy row 0 (the lower row when down is true), played to the next menu. */
    private void attack(boolean down) {
        game.press(-5);
        until("battlePhase", 1);
        if (down) {
            game.press(-2);
        }
        game.press(-5);
        settle();
    }

    /** Attacks with whoever has the turn until the battle is decided or turns run out. */
    private void fight(int turns) {
        for (int i = 0; i < turns && game.num("phase") == 14 && game.num("battlePhase") != 4; i++) {
            attack(false);
        }
    }

    /** Moves the command cursor down n entries and confirms. */
    private void command(int n) {
        for (int i = 0; i < n; i++) {
            game.press(-2);
            game.paint();
        }
        game.press(-5);
    }

    /** Moves the command cursor back up n entries. */
    private void up(int n) {
        for (int i = 0; i < n; i++) {
            game.press(-1);
            game.paint();
        }
    }

    /** Job 12: the dialogue after the map-9 key ends in a two-enemy battle the partner joins. */
    @Test
    public void storyBattleOnMap9() {
        onMap(9, 5, 10);
        // The partner waiting on map 9 (kind 13), as the map's objects place her.
        int[][] objects = (int[][]) game.get("eventTable");
        objects[10] = new int[] {12, 12, 1, 13};
        game.set("dialogStart", 0);
        game.set("dialogEnd", 0);
        game.set("phase", 15);
        game.press(-5);
        assertEquals(14, game.num("phase"));
        assertEquals(2, flags()[5]);
        assertEquals(1, enemies()[0][9]);
        assertEquals(1, enemies()[1][9]);
        until("canNavigate", 1);
        command(3);
        assertEquals("no fleeing before she joins", 0, game.num("attackPhase"));
        up(3);
        fight(40);
        assertEquals(4, game.num("battlePhase"));
        game.press(-5);
        assertEquals(15, game.num("phase"));
        assertEquals(6, game.num("dialogStart"));
        assertEquals(3, flags()[5]);
        assertEquals(-1, objects[10][2]);
    }

    /** Job 13: a random battle on map 7 won by keys, with experience and a level-up. */
    @Test
    public void randomBattleWonGivesExperienceAndLevel() {
        onMap(7, 5, 10);
        encounter(2);
        assertEquals(2, game.num("enemiesLeft"));
        assertEquals(0, enemies()[0][9]);
        assertEquals(1, enemies()[1][9]);
        fight(40);
        assertEquals(4, game.num("battlePhase"));
        assertTrue(game.num("hp") > 0);
        // 4 + 6 experience reach the level-2 threshold of 10: level 2, experience from 0.
        assertEquals(2, game.num("level"));
        assertEquals(0, game.num("experience"));
        assertEquals(13, game.num("attackPower"));
        assertEquals(100, game.num("maxHp"));
        // Kills pay no crystals; only an absorb does.
        assertEquals(0, game.num("money"));
        game.press(-5);
        assertEquals(2, game.num("phase"));
        assertEquals(-1, enemies()[0][2]);
        assertEquals(0, game.num("attackPhase"));
    }

    /** Experience: one level at most per kill, surplus lost, no level past 30. */
    @Test
    public void levelUpThresholds() {
        onMap(7, 5, 10);
        game.set("level", 5);
        game.set("experience", 117);
        encounter(1);
        enemies()[0][10] = 1;
        attack(false);
        // 117 + 4 = 121 passes level 5's threshold of 120: level 6, and the 1 over is lost.
        assertEquals(6, game.num("level"));
        assertEquals(0, game.num("experience"));
        game.press(-5);
        game.set("level", 30);
        game.set("experience", 50000);
        encounter(1);
        enemies()[0][10] = 1;
        attack(false);
        assertEquals(30, game.num("level"));
        assertEquals(50004, game.num("experience"));
    }

    /** Damage is attack minus defence, never below 1, both ways. */
    @Test
    public void damageFloorsAtOne() {
        onMap(7, 5, 10);
        encounter(1);
        enemies()[0][13] = 500;
        enemies()[0][12] = 1;
        int hp = enemies()[0][10];
        attack(false);
        assertEquals(hp - 1, enemies()[0][10]);
        assertEquals(107, game.num("hp"));
        enemies()[0][13] = 4;
        attack(false);
        assertEquals(hp - 1 - 6, enemies()[0][10]);
    }

    /** Job 14: the absorb fails before a blow is struck, then pays the soul crystals. */
    @Test
    public void absorbSoulPaysCrystals() {
        onMap(7, 5, 10);
        encounter(2);
        command(1);
        game.press(-5);
        game.press(-5);
        until("battlePhase", 7);
        assertEquals(0, game.num("enemyDefeated"));
        game.press(-5);
        settle();
        attack(false);
        game.set("random", dice(new int[] {1}));
        command(1);
        game.press(-5);
        game.press(-5);
        until("battlePhase", 7);
        assertEquals(1, game.num("enemyDefeated"));
        game.press(-5);
        // Type 0 holds 10 crystals; the absorbed enemy gives no experience.
        assertEquals(10, game.num("money"));
        assertEquals(0, game.num("experience"));
        assertEquals(-1, enemies()[0][2]);
        assertEquals(1, game.num("enemiesLeft"));
    }

    /** Job 15: a flee that succeeds leaves for the map; the map-21 story battle refuses it. */
    @Test
    public void fleeLeavesRandomBattleButNotStoryBattle() {
        boot();
        // Map 21 after its arrival walk and the figure's talk: the battle is next.
        ((boolean[]) game.get("forcedWalkDone"))[1] = true;
        flags()[17] = 5;
        game.load(21, 5, 10);
        game.set("dialogStart", 0);
        game.set("dialogEnd", 0);
        game.set("phase", 15);
        game.press(-5);
        assertEquals(14, game.num("phase"));
        assertEquals(13, enemies()[0][9]);
        until("canNavigate", 1);
        command(3);
        assertEquals("the battle the story needs is not fled", 0, game.num("attackPhase"));
        assertEquals(6, flags()[17]);
        up(3);
        game.load(7, 5, 10);
        encounter(2);
        game.set("random", dice(new int[] {1}));
        command(3);
        assertEquals(5, game.num("attackPhase"));
        until("phase", 2);
        assertEquals(-1, enemies()[0][2]);
        assertEquals(-1, enemies()[1][2]);
    }

    /**
     * Job 12 on map 21: from map 20's exit, the lead-in (lines 0-3), the narration, the talk, the
     * walk down to the figure and the story battle; then the way back up to map 20 is open.
     */
    @Test
    public void storyOnMap21FromArrivalToWin() {
        boot();
        game.set("attackPower", 2000);
        flags()[16] = 2;
        game.load(20, 15, 2);
        game.press(-1);
        game.waitFor("stage", 21);
        game.waitFor("phase", 15);
        assertEquals(1, flags()[17]);
        assertEquals(4, game.num("dialogEnd"));
        // Lead-in 0-3, narration, talk 4-6 and line 7: nine presses back to the map.
        for (int i = 0; i < 9; i++) {
            game.press(-5);
        }
        assertEquals(2, game.num("phase"));
        assertEquals(4, flags()[17]);
        game.waitFor("phase", 15);
        assertEquals(8, game.num("dialogStart"));
        for (int i = 0; i < 6; i++) {
            game.press(-5);
        }
        assertEquals(14, game.num("phase"));
        until("canNavigate", 1);
        fight(3);
        game.press(-5);
        assertEquals(7, flags()[17]);
        for (int i = 0; i < 3; i++) {
            game.press(-5);
        }
        for (int i = 0; i < 6 && game.num("stage") == 21; i++) {
            game.press(-1);
            game.frames(3);
        }
        game.waitFor("stage", 20);
    }

    /** Flee rule: 1 in 10 on the first four tries, then always; always once bought. */
    @Test
    public void fleeRule() {
        onMap(7, 5, 10);
        encounter(2);
        game.set("random", dice(new int[] {0}));
        for (int i = 0; i < 4; i++) {
            command(3);
            assertEquals(0, game.num("fleeRoll"));
            settle();
            assertEquals(14, game.num("phase"));
        }
        command(3);
        until("phase", 2);
        encounter(2);
        game.set("random", dice(new int[] {0}));
        game.set("messageSent", Boolean.TRUE);
        command(3);
        until("phase", 2);
    }

    /** Job 16 in battle, with the harmless mistakes: empty list, full HP, short energy. */
    @Test
    public void battleItemsAndHarmlessMistakes() {
        onMap(7, 5, 10);
        encounter(2);
        command(2);
        assertEquals(4, game.num("attackPhase"));
        game.press(-5);
        assertEquals("empty list", 0, game.num("itemSelected"));
        // Up on the empty list leaves no item under the cursor; the list is still painted.
        game.press(-1);
        game.press(-7);
        Vector items = (Vector) game.get("inventory");
        byte[] counts = (byte[]) game.get("itemCounts");
        items.addElement(new int[] {0});
        items.addElement(new int[] {1});
        counts[0] = 1;
        counts[1] = 1;
        // The cursor is still on 物品: open, mark the herb, use it on the hero at full HP.
        game.press(-5);
        game.press(-5);
        game.press(-5);
        assertEquals("full HP spends nothing", 1, counts[0]);
        settle();
        game.set("hp", 50);
        game.set("maxHp", 1000);
        command(2);
        game.press(-2);
        game.press(-5);
        game.press(-5);
        assertEquals(450, game.num("hp"));
        assertEquals(1, items.size());
        settle();
        // The last row was used up; the next use takes the row left.
        game.set("hp", 50);
        command(2);
        game.press(-5);
        game.press(-5);
        assertEquals(250, game.num("hp"));
        assertEquals(0, items.size());
        settle();
        game.set("heroEnergy", 4);
        command(1);
        game.press(-5);
        assertEquals("absorb costs 5", 3, game.num("attackPhase"));
        game.press(-7);
    }

    /** Job 21: the quiz after an ordinary win at level 10 and 13; a wrong and a right answer. */
    @Test
    public void memoryQuizAfterBattle() {
        onMap(7, 5, 10);
        game.set("level", 9);
        game.set("experience", 549);
        encounter(1);
        fight(20);
        assertEquals(10, game.num("level"));
        game.press(-5);
        assertEquals(23, game.num("phase"));
        game.press(-5);
        game.press(-2);
        game.press(-5);
        game.press(-5);
        assertEquals(2, game.num("phase"));
        assertEquals(0, game.num("quizScore"));
        assertEquals(1, game.num("questionIndex"));
        // The partner's level-up at hero level 10 opens no second quiz.
        flags()[5] = 1;
        game.set("partnerExperience", 44);
        encounter(1);
        fight(20);
        assertEquals(4, game.num("partnerLevel"));
        game.press(-5);
        assertEquals(2, game.num("phase"));
        flags()[5] = 0;
        game.set("level", 13);
        game.set("quizScore", 3);
        game.set("quizPlayed", Boolean.FALSE);
        encounter(1);
        fight(20);
        game.press(-5);
        assertEquals(23, game.num("phase"));
        game.press(-5);
        game.press(-5);
        game.press(-5);
        assertEquals(4, game.num("quizScore"));
        assertEquals(1, flags()[25]);
        assertEquals(2, game.num("heroSkillCount"));
        assertEquals(3, ((int[][]) game.get("slotsA"))[1][3]);
    }

    /** Game over: the party falls, 游戏结束, then select returns to the title. */
    @Test
    public void gameOverReturnsToTitle() {
        onMap(7, 5, 10);
        encounter(2);
        // Waiting: every turn an absorb that cannot succeed before a blow, until HP is gone.
        // From 101 HP, eight turns of 5 + 7, then row 0's blow ends it before row 1 has acted.
        game.set("hp", 101);
        for (int i = 0; i < 40 && game.num("phase") == 14; i++) {
            command(1);
            game.press(-5);
            game.press(-5);
            until("battlePhase", 7);
            game.press(-5);
            settle();
        }
        assertEquals(3, game.num("phase"));
        assertTrue(game.num("hp") <= 0);
        game.press(-5);
        game.waitFor("phase", 0);
        assertEquals(0, game.num("homeMode"));
        // The next battle opens on the party's command menu, not on the lost battle's enemy turn.
        game.load(7, 5, 10);
        encounter(2);
        assertEquals(0, game.num("attackPhase"));
    }

    /** Job 27: through the paid gate of map 27 to the boss, the win, the ending, the title. */
    @Test
    public void finalBossAndEnding() {
        boot();
        game.set("attackPower", 2000);
        // As on arrival from map 26: no walk up until the narration.
        ((boolean[]) game.get("forcedWalkDone"))[2] = true;
        game.load(27, 5, 10);
        game.press(-1);
        assertEquals(28, game.num("phase"));
        Connection.paid = true;
        game.press(-6);
        assertEquals(2, game.num("phase"));
        for (int i = 0; i < 3 && game.num("phase") == 2; i++) {
            game.press(-1);
            if (game.num("phase") == 2) {
                game.waitFor("moving", 0);
            }
        }
        assertEquals(18, game.num("phase"));
        game.press(-5);
        for (int i = 0; i < 5; i++) {
            game.press(-5);
        }
        game.waitFor("phase", 14);
        assertEquals(13, enemies()[0][9]);
        until("canNavigate", 1);
        command(3);
        assertEquals("no fleeing from the boss", 0, game.num("attackPhase"));
        up(3);
        fight(3);
        assertEquals(4, game.num("battlePhase"));
        game.press(-5);
        for (int i = 0; i < 4; i++) {
            game.press(-5);
        }
        assertEquals(1, game.num("gameCleared"));
        until("phase", 4);
        until("creditsDone", 1);
        until("creditsScroll", 76);
        game.press(-5);
        game.waitFor("phase", 0);
    }

    /** Every attack kind a skill list can hold plays to its result; each costs its energy once. */
    @Test
    public void everySkillKindResolves() throws Exception {
        onMap(7, 5, 10);
        flags()[5] = 3;
        encounter(2);
        int[][] u = enemies();
        u[0][10] = u[1][10] = 100000;
        int[] costs = (int[]) game.get("heroEnergyCosts");
        int[] altCosts = (int[]) game.get("partnerEnergyCosts");
        for (int s = 0; s < 17; s++) {
            game.set("hp", 500);
            game.set("maxHp", 1000);
            if (s < 16) {
                game.set("heroSkillCount", (byte) 0);
                learn("addPassive", s);
                game.set("heroEnergy", 1000);
                game.set("heroEnergyMax", 1000);
                game.set("partnerEnergy", 1000);
                int before = u[0][10] + u[1][10];
                command(1);
                game.press(-5);
                if (game.num("battlePhase") == 6) {
                    // Aim at row 1: after the absorb (14) the special (15) is aimed there too.
                    game.press(-2);
                    game.press(-5);
                }
                for (int i = 0; i < 500 && game.num("battlePhase") == 5 && game.num("actingHero") == 0; i++) {
                    game.paint();
                }
                if (s == 14) {
                    assertEquals(7, game.num("battlePhase"));
                    game.press(-5);
                } else {
                    assertTrue("hero skill " + s, u[0][10] + u[1][10] < before);
                    assertTrue("cost of " + s, s == 15 || game.num("heroEnergy") == 1000 - costs[s]);
                }
                assertEquals(1, game.num("actingHero"));
            } else {
                // No hero skill 16: a plain blow hands the turn to the partner.
                attack(true);
            }
            game.set("partnerSkillCount", (byte) 0);
            learn("addActive", s);
            game.set("partnerEnergy", 1000);
            int before = u[0][10] + u[1][10];
            command(1);
            game.press(-5);
            if (game.num("battlePhase") == 6) {
                game.press(-5);
            }
            for (int i = 0; i < 500 && game.num("battlePhase") == 5; i++) {
                game.paint();
            }
            assertEquals(3, game.num("battlePhase"));
            assertEquals("cost of partner " + s, 1000 - altCosts[s], game.num("partnerEnergy"));
            assertTrue("partner skill " + s, s < 7 ? game.num("hp") > 500 : u[0][10] + u[1][10] < before);
            settle();
        }
    }
}
