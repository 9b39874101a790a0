package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;
import org.junit.After;
import org.junit.Test;

/** Shop, equipment upgrade and skill learning through the talk menu, and the '*' switch. */
public class TownTest {
    private Harness game;

    @After
    public void stop() {
        if (game != null) {
            game.stop();
        }
    }

    /** A new game, past map 4's opening dialogue, standing on the map. */
    private void onMap() {
        game = new Harness();
        game.newGame();
        game.pastOpening();
    }

    /** The talk menu's service entry on a service map (the map-4 guide stands in for the map's
     * service person), with money. */
    private void service(int map, int money) {
        onMap();
        game.set("stage", Integer.valueOf(map));
        game.set("money", Integer.valueOf(money));
        game.set("phase", Integer.valueOf(16));
        game.set("talkChoice", Integer.valueOf(0));
        game.press(-2);
        game.press(-5);
    }

    /** Job 18: the map-2 shop sells the second item: price paid, count and list entry added. */
    @Test
    public void shopSellsAnItem() {
        service(2, 100);
        assertEquals(20, game.num("phase"));
        game.press(-2);
        game.press(-5);
        assertEquals(1, game.num("shopConfirm"));
        game.press(-6);
        assertEquals(50, game.num("money"));
        assertEquals(1, game.at("itemCounts", 1));
        assertEquals(1, ((Vector) game.get("inventory")).size());
        game.press(-7);
        assertEquals(2, game.num("phase"));
    }

    /** The shop refuses a sale the money does not cover. */
    @Test
    public void shopRefusesWhenMoneyIsShort() {
        service(2, 40);
        game.press(-2);
        game.press(-5);
        assertEquals(2, game.num("shopConfirm"));
        game.press(-6);
        assertEquals(40, game.num("money"));
        assertEquals(0, game.at("itemCounts", 1));
        game.press(-7);
        assertEquals(20, game.num("phase"));
    }

    /** Job 19: map 3 raises the hero's weapon, then (#) his armour; each costs its level's price. */
    @Test
    public void upgradeRaisesEquipmentLevels() {
        service(3, 1000);
        assertEquals(21, game.num("phase"));
        game.press(-5);
        assertEquals(1, game.num("heroWeaponLevel"));
        assertEquals(800, game.num("money"));
        game.press(35);
        game.press(-5);
        assertEquals(1, game.num("heroArmorLevel"));
        assertEquals(650, game.num("money"));
        game.press(-4);
        assertEquals(0, game.num("trainCharacter"));
        game.press(-7);
        assertEquals(2, game.num("phase"));
    }

    /** No upgrade at level 6 or when money is short. */
    @Test
    public void upgradeRefusesAtTopOrWhenMoneyIsShort() {
        service(3, 199);
        game.press(-5);
        assertEquals(0, game.num("heroWeaponLevel"));
        game.set("money", Integer.valueOf(99999));
        game.set("heroWeaponLevel", Integer.valueOf(6));
        game.press(-5);
        assertEquals(6, game.num("heroWeaponLevel"));
        assertEquals(99999, game.num("money"));
    }

    /** Job 20: map 5 teaches the hero 雷切 level 1 and, once she has joined, raises 露娜's first
     * skill to level 2; each adds the skill row the battle's skill list reads. */
    @Test
    public void skillsAreLearnedAndRaised() {
        service(5, 1000);
        assertEquals(22, game.num("phase"));
        game.press(-5);
        assertEquals(900, game.num("money"));
        assertEquals(2, game.num("heroSkillCount"));
        assertEquals(0, ((int[][]) game.get("slotsA"))[1][0]);
        ((byte[]) game.get("flags"))[5] = 1;
        game.press(-4);
        game.press(-5);
        assertEquals(600, game.num("money"));
        assertEquals(3, game.num("partnerSkillCount"));
        assertEquals(1, ((int[][]) game.get("slotsB"))[2][0]);
        game.press(-7);
        assertEquals(2, game.num("phase"));
    }

    /** No skill purchase at the top level or when money is short; the partner tab waits for her. */
    @Test
    public void skillRefusesAtTopOrWhenMoneyIsShort() {
        service(5, 99);
        game.press(-4);
        assertEquals(0, game.num("forgeCharacter"));
        game.press(-5);
        assertEquals(1, game.num("heroSkillCount"));
        game.set("money", Integer.valueOf(99999));
        ((byte[][]) game.get("heroSkillLevels"))[1][0] = 7;
        game.press(-5);
        assertEquals(1, game.num("heroSkillCount"));
        assertEquals(99999, game.num("money"));
    }

    /** Job 22: '*' switches the walking character's sheet, only once flags[8] is set. */
    @Test
    public void starSwitchesWalkingCharacter() {
        onMap();
        game.press(42);
        assertEquals(0, game.num("viewMode"));
        ((byte[]) game.get("flags"))[8] = 1;
        game.press(42);
        assertEquals(1, game.num("viewMode"));
        game.press(42);
        assertEquals(0, game.num("viewMode"));
    }
}
