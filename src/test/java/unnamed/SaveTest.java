package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;

/** Jobs 2 and 3: saving to the two slots from the in-game menu and loading them back. */
public class SaveTest {
    private Harness game;

    @After
    public void stop() {
        if (game != null) {
            game.stop();
        }
    }

    /** Set-up: loads map stage with the player on tile (x, y), facing down. */
    private void goTo(int stage, int x, int y) {
        game.set("facing", 2);
        game.load(stage, x, y);
    }

    /** Set-up: progress a new game does not have, then a step right and one down by keys. */
    private void progress() {
        game.set("money", 123456);
        game.set("hp", 77);
        game.set("level", 12);
        game.set("experience", 600);
        game.set("partnerLevel", 9);
        game.set("heroWeaponLevel", 3);
        ((byte[]) game.get("flags"))[5] = 1;
        ((byte[]) game.get("flags"))[17] = 4;
        ((byte[]) game.get("itemFlags"))[2] = 1;
        ((boolean[]) game.get("forcedWalkDone"))[0] = true;
        ((byte[]) game.get("itemCounts"))[8] = 2;
        ((Vector) game.get("inventory")).addElement(new int[] {8});
        ((byte[][]) game.get("heroSkillLevels"))[1][0] = 2;
        ((byte[][]) game.get("partnerSkillLevels"))[1][2] = 1;
        game.press(-4);
        game.frames(3);
        game.press(-2);
        game.frames(3);
    }

    /** Every field a save holds: map, position, party, money, items, skill levels, story flags. */
    private String saved() {
        StringBuffer b = new StringBuffer();
        String[] nums = {"stage", "playerX", "playerY", "facing", "offsetX", "offsetY", "money", "hp", "maxHp", "level", "experience", "partnerLevel", "heroWeaponLevel"};
        String[] arrays = {"flags", "itemFlags", "forcedWalkDone", "itemCounts"};
        for (int i = 0; i < nums.length; i++) {
            b.append(nums[i]).append('=').append(game.num(nums[i])).append(' ');
        }
        for (int i = 0; i < arrays.length; i++) {
            Object a = game.get(arrays[i]);
            for (int j = 0; j < Array.getLength(a); j++) {
                b.append(Array.get(a, j)).append(',');
            }
            b.append(' ');
        }
        Vector items = (Vector) game.get("inventory");
        for (int i = 0; i < items.size(); i++) {
            b.append(((int[]) items.elementAt(i))[0]).append(';');
        }
        byte[][] skills = (byte[][]) game.get("heroSkillLevels");
        byte[][] cells = (byte[][]) game.get("partnerSkillLevels");
        return b.append(' ').append(skills[1][0]).append(cells[1][2]).toString();
    }

    /** In-game menu entry 2, the slot page, with save (tab 0) or load (tab 1) on the slot. */
    private void slotPage(int tab, int slot) {
        game.press(-6);
        game.press(-2);
        game.press(-2);
        game.press(-5);
        assertEquals(5, game.num("menuPage"));
        if (tab == 1) {
            game.press(-4);
        }
        game.press(slot == 0 ? -1 : -2);
    }

    private void save(int slot) {
        slotPage(0, slot);
        game.press(-5);
        game.waitFor("phase", 2);
        Calendar now = Calendar.getInstance();
        assertTrue(((boolean[]) game.get("saveExists"))[slot]);
        assertEquals(now.get(Calendar.YEAR), game.at("savedYears", slot));
        assertEquals(now.get(Calendar.MONTH), game.at("savedMonths", slot));
        assertEquals(now.get(Calendar.DAY_OF_MONTH), game.at("savedDays", slot));
    }

    /** The hero's and the partner's skill ids, as the battle lists hold them after a load. */
    private void assertSkills() {
        int[][] hero = (int[][]) game.get("slotsA");
        int[][] partner = (int[][]) game.get("slotsB");
        assertEquals(3, game.num("heroSkillCount"));
        assertEquals("14 0 1", hero[0][0] + " " + hero[1][0] + " " + hero[2][0]);
        assertEquals(3, game.num("partnerSkillCount"));
        assertEquals("0 7 12", partner[0][0] + " " + partner[1][0] + " " + partner[2][0]);
    }

    /** In-game menu, system page, last entry: back to the title (the game is reset). */
    private void quitToTitle() {
        game.press(-6);
        game.press(-2);
        game.press(-2);
        game.press(-2);
        game.press(-2);
        game.press(-5);
        while (game.num("menuIndex") != 4) {
            game.press(-2);
        }
        game.press(-5);
        game.waitFor("phase", 0);
    }

    /** Job 3 then job 2 for slot 0: saved from the menu, loaded after a quit through "continue". */
    @Test
    public void slot0SavesAndLoadsFromTitle() {
        game = new Harness();
        game.newGame();
        goTo(12, 20, 14);
        progress();
        String before = saved();
        save(0);
        assertFalse(((boolean[]) game.get("saveExists"))[1]);
        quitToTitle();
        assertEquals(0, game.num("money"));
        game.press(-5);
        game.press(-4);
        game.press(-5);
        assertEquals(26, game.num("phase"));
        game.press(-1);
        game.press(-5);
        game.waitFor("phase", 2);
        assertEquals(before, saved());
        assertSkills();
    }

    /** Job 3 then job 2 for slot 1: saved, moved elsewhere, loaded from the in-game menu. */
    @Test
    public void slot1SavesAndLoadsFromMenu() {
        game = new Harness();
        game.newGame();
        goTo(10, 20, 10);
        progress();
        String before = saved();
        save(1);
        goTo(5, 3, 3);
        game.set("money", 1);
        ((byte[]) game.get("flags"))[5] = 0;
        slotPage(1, 1);
        game.press(-5);
        game.waitFor("phase", 2);
        assertEquals(before, saved());
        assertSkills();
    }

    /** The two harmless mistakes: "continue" with no save, and picking an empty slot. */
    @Test
    public void emptySlotsLoadNothing() {
        game = new Harness();
        game.waitFor("phase", 0);
        game.waitFor("introStage", 5);
        game.press(-5);
        game.press(-4);
        game.press(-5);
        assertEquals(6, game.num("phase"));
        game.press(-3);
        game.press(-5);
        for (int i = 0; i < 100 && game.num("phase") == 1; i++) {
            game.press(-5);
            game.frames(1);
        }
        game.waitFor("phase", 2);
        slotPage(1, 0);
        game.press(-5);
        assertEquals(9, game.num("phase"));
        game.press(-7);
        game.press(-7);
        save(0);
        quitToTitle();
        game.press(-5);
        game.press(-4);
        game.press(-5);
        game.press(-2);
        game.press(-5);
        assertEquals(26, game.num("phase"));
        game.press(-7);
        assertEquals(0, game.num("phase"));
    }
}
