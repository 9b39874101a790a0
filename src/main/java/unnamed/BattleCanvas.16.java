/*
 * Saves and restores game state as byte records in three MIDP record stores: "rpg2" holds the
 * character, map position, money, progression tables and inventory; "rpg3" holds unlock flags, two
 * saved dates and a few settings; "rpg4" holds five selection bytes. Each save method opens its
 * store, packs fields into a byte array at fixed offsets and overwrites record 1. Each load method
 * reads record 1 and unpacks the same offsets, so a save method and its load method must keep the
 * same layout. The init methods add an all-zero record so that record 1 exists. Every failure is
 * caught and printed, so callers get no error signal and fields may be left partly restored.
 */
package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import src.Main;

public final class BattleCanvas  extends FullCanvas implements Runnable
{

    public Main game;
    public Thread thread;

    private boolean running;
    /**
     * In saveMainData this is set from 0 to 6 as each section of the record is built and written,
     * so after a failed save its value shows the last section reached.
     */
    private byte mode;
    /**
     * In loadMainData, selectedIndex2 is stepped from 0 to 6 in the same way, marking how far the
     * last load got before returning or failing.
     */
    private byte selectedIndex2, stage, dialogType;
    private int money;
    private byte hintCount;


    private Image[] arrowImages = new Image[2];
    private byte frame;
    private int frameCount, offset, counter;

    private Image[] buttonImages = new Image[2];

    public static final int speedTable[][];
    /**
     * Five bytes that saveSlots and loadSlots copy to and from the "rpg4" record in index order.
     */
    private byte[] selected = new byte[5];
    private boolean messageSent, extraFlag;
    private int cooldown;
    public String message;


    private boolean flags2[] = new boolean[3];
    private byte facing2;
    private int playerX, playerY, targetX, targetY;
    private int offsetX, offsetY;
    private byte[] flags, itemFlags;
    private byte subState, storedMode;
    /**
     * The savedYears, savedMonths and savedDays arrays are read and written at indexes 0 and 1 by
     * the config methods. Years take two bytes in the record, while months and days take one byte
     * each.
     */
    private int[] savedYears;
    private byte[] savedMonths, savedDays;
    private byte[] itemCounts;

    /**
     * Each element is an int array, and only its first value is persisted, as one byte per
     * element.
     */
    private Vector inventory;

    private byte storyStage, achievementLevel, pathLevel, passiveLevel;

    private int health, maxHealth, mana, maxMana, attack, defense;
    private int speed, altPowerLeft, altPanelWidth, altPanelHeight, altPanelX, altPanelY, experience, nextLevelExperience, level, skillPoints;

    /**
     * levelFlags and cellFlags are read as at least 2 by 4 and 2 by 3 tables. The counts in row 1
     * decide how many addPassive and addActive calls a load makes.
     */
    private byte[][] levelFlags;
    private byte[][] cellFlags;
    private byte storedChoice;
    private boolean[] unlockedFlags;


    private RecordStore settingsStore;
    private RecordStore progressStore;
    private RecordStore historyStore;

    /**
     * Writes the full character record as record 1 of "rpg2". Its length is 142 fixed bytes plus
     * one byte per inventory element, so the record shrinks or grows with the inventory.
     */
    private void saveMainData()
    {
        try
        {
            settingsStore = RecordStore.openRecordStore("rpg2", true);

            // On the first save the store is empty and setRecord(1) would have no record to
            // replace. initMainSave adds one, and since it is the first record in the store it
            // gets ID 1.
            if (settingsStore.getNumRecords() == 0)
            {
                initMainSave();
            }

            mode = 0;
            // With three inventory elements the array is 145 bytes: offsets 0 to 141 are fixed and
            // 142 to 144 hold the items.
            byte data[] = new byte[142 + inventory.size()];

            if (!flags2[0])
            {
                data[0] = 0;
            } else
            {
                data[0] = 1;
            }
            if (!flags2[1])
            {
                data[1] = 0;
            } else
            {
                data[1] = 1;
            }
            if (!flags2[2])
            {
                data[2] = 0;
            } else
            {
                data[2] = 1;
            }
            mode = 1;

            // The three copy loops place itemFlags at offset 3, flags at 23 and itemCounts at 56.
            // That leaves room for at most 20, 33 and 12 entries before each block runs into the
            // next fixed offset.
            for (int i = 3; i < (3 + itemFlags.length); i++)
            {
                data[i] = itemFlags[i - 3];
            }
            for (int i = 23; i < (23 + flags.length); i++)
            {
                data[i] = flags[i - 23];
            }
            for (int i = 56; i < (56 + itemCounts.length); i++)
            {
                data[i] = itemCounts[i - 56];
            }
            mode = 2;

            // The four progression levels are stored as single bytes at offsets 68 to 71.
            data[68] = storyStage;
            data[69] = achievementLevel;
            data[70] = pathLevel;
            data[71] = passiveLevel;
            mode = 3;

            // 16-bit values, high byte first
            data[72] = (byte) ((health >> 8) & 0xff);
            data[73] = (byte) (health & 0xff);
            data[74] = (byte) ((maxHealth >> 8) & 0xff);
            data[75] = (byte) (maxHealth & 0xff);
            data[76] = (byte) ((mana >> 8) & 0xff);
            data[77] = (byte) (mana & 0xff);
            data[78] = (byte) ((maxMana >> 8) & 0xff);
            data[79] = (byte) (maxMana & 0xff);
            data[80] = (byte) ((attack >> 8) & 0xff);
            data[81] = (byte) (attack & 0xff);
            data[82] = (byte) ((defense >> 8) & 0xff);
            data[83] = (byte) (defense & 0xff);
            data[84] = (byte) ((speed >> 8) & 0xff);
            data[85] = (byte) (speed & 0xff);
            data[86] = (byte) ((altPowerLeft >> 8) & 0xff);
            data[87] = (byte) (altPowerLeft & 0xff);
            data[88] = (byte) ((altPanelWidth >> 8) & 0xff);
            data[89] = (byte) (altPanelWidth & 0xff);
            data[90] = (byte) ((altPanelHeight >> 8) & 0xff);
            data[91] = (byte) (altPanelHeight & 0xff);
            data[92] = (byte) ((altPanelX >> 8) & 0xff);
            data[93] = (byte) (altPanelX & 0xff);
            data[94] = (byte) ((altPanelY >> 8) & 0xff);
            data[95] = (byte) (altPanelY & 0xff);
            data[96] = (byte) ((experience >> 8) & 0xff);
            data[97] = (byte) (experience & 0xff);
            data[98] = (byte) ((nextLevelExperience >> 8) & 0xff);
            data[99] = (byte) (nextLevelExperience & 0xff);
            data[100] = (byte) ((level >> 8) & 0xff);
            data[101] = (byte) (level & 0xff);
            data[102] = (byte) ((skillPoints >> 8) & 0xff);
            data[103] = (byte) (skillPoints & 0xff);

            mode = 4;

            // Offsets 104 to 117 hold the map state: stage, facing, pixel position, the
            // pixelToTile results and the scroll offsets.
            data[104] = stage;
            data[105] = facing2;
            data[106] = (byte) ((playerX >> 8) & 0xff);
            data[107] = (byte) (playerX & 0xff);
            data[108] = (byte) ((playerY >> 8) & 0xff);
            data[109] = (byte) (playerY & 0xff);
            // pixelToTile is passed 0 with playerX and 1 with playerY. Its 16-bit results are what
            // loadMainData later reads into targetX and targetY.
            data[110] = (byte) ((pixelToTile(playerX, (byte) 0) >> 8) & 0xff);
            data[111] = (byte) (pixelToTile(playerX, (byte) 0) & 0xff);
            data[112] = (byte) ((pixelToTile(playerY, (byte) 1) >> 8) & 0xff);
            data[113] = (byte) (pixelToTile(playerY, (byte) 1) & 0xff);
            data[114] = (byte) ((offsetX >> 8) & 0xff);
            data[115] = (byte) (offsetX & 0xff);
            data[116] = (byte) ((offsetY >> 8) & 0xff);
            data[117] = (byte) (offsetY & 0xff);
            // upper half of money; the lower half goes to 134 and 135
            data[118] = (byte) (money >> 24);
            // The 32-bit money value is split around the flag and table bytes. For example, 100000
            // is 0x000186A0, which writes 0x00 and 0x01 here and 0x86 and 0xA0 at offsets 134 and
            // 135.
            data[119] = (byte) (money >> 16);
            if (!unlockedFlags[0])
            {
                data[120] = 0;
            } else
            {
                data[120] = 1;
            }
            if (!unlockedFlags[1])
            {
                data[121] = 0;
            } else
            {
                data[121] = 1;
            }
            // Only the first three columns of each levelFlags row go here. Column 3 is appended at
            // offsets 140 and 141, after the money and inventory count.
            data[122] = levelFlags[0][0];
            data[123] = levelFlags[0][1];
            data[124] = levelFlags[0][2];
            data[125] = levelFlags[1][0];
            data[126] = levelFlags[1][1];
            data[127] = levelFlags[1][2];

            data[128] = cellFlags[0][0];
            data[129] = cellFlags[0][1];
            data[130] = cellFlags[0][2];
            data[131] = cellFlags[1][0];
            data[132] = cellFlags[1][1];
            data[133] = cellFlags[1][2];

            data[134] = (byte) (money >> 8);
            data[135] = (byte) (money >> 0);
            // The inventory size is written big-endian over four bytes, and loadMainData uses it
            // to know how many trailing item bytes to read.
            data[136] = (byte) (inventory.size() >> 24);
            data[137] = (byte) (inventory.size() >> 16);
            data[138] = (byte) (inventory.size() >> 8);
            data[139] = (byte) (inventory.size() >> 0);

            data[140] = levelFlags[0][3];
            data[141] = levelFlags[1][3];

            for (int i = 142; i < (142 + inventory.size()); i++)
            {
                int[] element = (int[]) (inventory.elementAt(i - 142));
                int elementValue = element[0];
                // byteValue keeps only the low 8 bits of element[0]. A value of 200 is stored as
                // -56 and comes back as -56, so only -128 to 127 round-trip.
                data[i] = new Integer(elementValue).byteValue();
            }

            mode = 5;
            // setRecord replaces the whole record, so the 154-byte placeholder from initMainSave
            // is resized to this array's length.
            settingsStore.setRecord(1, data, 0, data.length);
            settingsStore.closeRecordStore();
            mode = 6;
        } catch (Exception e)
        {
            System.out.println("saveGame2():" + e.getMessage());
        }
    }

    /**
     * Creates the all-zero placeholder record. It runs only when saveMainData finds "rpg2" empty,
     * and its size is replaced by the first real save.
     */
    private void initMainSave()
    {
        byte data[] = new byte[154];
        try
        {
            settingsStore = RecordStore.openRecordStore("rpg2", true);
            settingsStore.addRecord(data, 0, data.length);
        } catch (Exception e)
        {
            System.out.println("initGameSave2:" + e.getMessage());
        }
    }

    /**
     * Restores the fields written by saveMainData from record 1 of "rpg2". No placeholder is
     * created here, so if the store is empty, getRecord throws and the catch prints the message
     * with every field unchanged.
     */
    private void loadMainData()
    {

        try
        {
            selectedIndex2 = 0;
            settingsStore = RecordStore.openRecordStore("rpg2", true);
            byte data[] = settingsStore.getRecord(1);
            selectedIndex2 = 1;

            // A flag byte other than 0 or 1 leaves the current boolean as it was, rather than
            // forcing it to false.
            if (data[0] == 0)
            {
                flags2[0] = false;
            } else if (data[0] == 1)
            {
                flags2[0] = true;
            }
            if (data[1] == 0)
            {
                flags2[1] = false;
            } else if (data[1] == 1)
            {
                flags2[1] = true;
            }
            if (data[2] == 0)
            {
                flags2[2] = false;
            } else if (data[2] == 1)
            {
                flags2[2] = true;
            }

            for (int i = 0; i < itemFlags.length; i++)
            {
                itemFlags[i] = data[i + 3];
            }
            for (int i = 0; i < flags.length; i++)
            {
                flags[i] = data[i + 23];
            }
            // Exactly 12 bytes are read here instead of itemCounts.length, matching the 12 slots
            // from 56 to 67.
            for (int i = 0; i < 12; i++)
            {
                itemCounts[i] = data[i + 56];
            }
            selectedIndex2 = 2;
            storyStage = data[68];
            achievementLevel = data[69];
            pathLevel = data[70];
            passiveLevel = data[71];
            selectedIndex2 = 3;
            // Each pair is rebuilt as an unsigned 16-bit value, so only 0 to 65535 round-trips.
            // For example, 300 was saved as 1 and 44 and gives (1 << 8) + 44 = 300, while -1 saved
            // as 0xFF 0xFF comes back as 65535.
            health = ((data[72] & 0xff) << 8) + (data[73] & 0xff);
            maxHealth = ((data[74] & 0xff) << 8) + (data[75] & 0xff);
            mana = ((data[76] & 0xff) << 8) + (data[77] & 0xff);
            maxMana = ((data[78] & 0xff) << 8) + (data[79] & 0xff);
            attack = ((data[80] & 0xff) << 8) + (data[81] & 0xff);
            defense = ((data[82] & 0xff) << 8) + (data[83] & 0xff);
            speed = ((data[84] & 0xff) << 8) + (data[85] & 0xff);
            altPowerLeft = ((data[86] & 0xff) << 8) + (data[87] & 0xff);
            altPanelWidth = ((data[88] & 0xff) << 8) + (data[89] & 0xff);
            altPanelHeight = ((data[90] & 0xff) << 8) + (data[91] & 0xff);
            altPanelX = ((data[92] & 0xff) << 8) + (data[93] & 0xff);
            altPanelY = ((data[94] & 0xff) << 8) + (data[95] & 0xff);
            experience = ((data[96] & 0xff) << 8) + (data[97] & 0xff);
            nextLevelExperience = ((data[98] & 0xff) << 8) + (data[99] & 0xff);
            level = ((data[100] & 0xff) << 8) + (data[101] & 0xff);
            skillPoints = ((data[102] & 0xff) << 8) + (data[103] & 0xff);

            selectedIndex2 = 4;
            stage = data[104];
            facing2 = data[105];
            playerX = ((data[106] & 0xff) << 8) + (data[107] & 0xff);
            playerY = ((data[108] & 0xff) << 8) + (data[109] & 0xff);
            // The saved pixelToTile results are loaded into targetX and targetY, not back into the
            // player position.
            targetX = ((data[110] & 0xff) << 8) + (data[111] & 0xff);
            targetY = ((data[112] & 0xff) << 8) + (data[113] & 0xff);
            offsetX = ((data[114] & 0xff) << 8) + (data[115] & 0xff);
            offsetY = ((data[116] & 0xff) << 8) + (data[117] & 0xff);
            // This 16-bit value from the upper money bytes is only temporary; money is rebuilt
            // from all four bytes once offsets 134 and 135 are read.
            money = ((data[118] & 0xff) << 8) + (data[119] & 0xff);

            if (data[120] == 0)
            {
                unlockedFlags[0] = false;
            } else if (data[120] == 1)
            {
                unlockedFlags[0] = true;
            }
            if (data[121] == 0)
            {
                unlockedFlags[1] = false;
            } else if (data[121] == 1)
            {
                unlockedFlags[1] = true;
            }

            levelFlags[0][0] = data[122];
            levelFlags[0][1] = data[123];
            levelFlags[0][2] = data[124];
            levelFlags[1][0] = data[125];
            levelFlags[1][1] = data[126];
            levelFlags[1][2] = data[127];

            // addPassive(14) is called on every successful load. Then each count in row 1 adds
            // consecutive indices from a fixed base, so levelFlags[1][1] equal to 2 calls
            // addPassive(7) and addPassive(8).
            addPassive(14);
            for (int i = 0; i < levelFlags[1][0]; i++)
            {
                addPassive(0 + i);
            }
            for (int i = 0; i < levelFlags[1][1]; i++)
            {
                addPassive(7 + i);
            }


            cellFlags[0][0] = data[128];
            cellFlags[0][1] = data[129];
            cellFlags[0][2] = data[130];
            cellFlags[1][0] = data[131];
            cellFlags[1][1] = data[132];
            cellFlags[1][2] = data[133];

            // cellFlags row 1 counts drive addActive from bases 0, 7 and 12 in the same way as the
            // passive loop above.
            for (int i = 0; i < cellFlags[1][0]; i++)
            {
                addActive(0 + i);
            }
            for (int i = 0; i < cellFlags[1][1]; i++)
            {
                addActive(7 + i);
            }
            for (int i = 0; i < cellFlags[1][2]; i++)
            {
                addActive(12 + i);
            }

            // The bytes are recombined in the order they were split. 0x00, 0x01, 0x86 and 0xA0
            // give 65536 + 34304 + 160 = 100000.
            money = ((data[118] & 0xff) << 24) |
                    ((data[119] & 0xff) << 16) |
                    ((data[134] & 0xff) << 8) |
                    ((data[135] & 0xff) << 0);


            int inventorySize = ((data[136] & 0xff) << 24) |
                    ((data[137] & 0xff) << 16) |
                    ((data[138] & 0xff) << 8) |
                    ((data[139] & 0xff) << 0);

            levelFlags[0][3] = data[140];
            levelFlags[1][3] = data[141];
            // A nonzero levelFlags[1][3] adds passive 15 on top of the counted ones.
            if (levelFlags[1][3] != 0)
            {
                addPassive(15);
            }

            // Items are appended without clearing the Vector first, so a load onto a non-empty
            // inventory keeps the existing elements ahead of the restored ones.
            for (int i = 0; i < inventorySize; i++)
            {
                int[] newItemArray = {data[i + 142]};
                inventory.addElement(newItemArray);
            }
            selectedIndex2 = 5;
            settingsStore.closeRecordStore();
            selectedIndex2 = 6;
        } catch (Exception e)
        {
            System.out.println("readGame2():" + e.getMessage());
        }
    }


    /**
     * Writes the 18-byte "rpg3" record. Record 1 must already exist; loadConfig creates it on an
     * empty store, and otherwise setRecord throws and the catch only prints.
     */
    private void saveConfig()
    {
        try
        {
            progressStore = RecordStore.openRecordStore("rpg3", true);
            byte data[] = new byte[18];

            if (!unlockedFlags[0])
            {
                data[0] = 0;
            } else
            {
                data[0] = 1;
            }
            if (!unlockedFlags[1])
            {
                data[1] = 0;
            } else
            {
                data[1] = 1;
            }
            // Each date takes four bytes: a big-endian 16-bit year, then one byte for the month
            // and one for the day. Date 0 is at offsets 2 to 5 and date 1 at 6 to 9.
            data[2] = (byte) ((savedYears[0] >> 8) & 0xff);
            data[3] = (byte) (savedYears[0] & 0xff);
            data[4] = (byte) savedMonths[0];
            data[5] = (byte) savedDays[0];
            data[6] = (byte) ((savedYears[1] >> 8) & 0xff);
            data[7] = (byte) (savedYears[1] & 0xff);
            data[8] = (byte) savedMonths[1];
            data[9] = (byte) savedDays[1];
            if (!messageSent)
            {
                data[10] = 0;
            } else
            {
                data[10] = 1;
            }
            if (!extraFlag)
            {
                data[11] = 0;
            } else
            {
                data[11] = 1;
            }
            // cooldown is written as a full 32-bit big-endian int at offsets 12 to 15.
            data[12] = (byte) (cooldown >> 24);
            data[13] = (byte) (cooldown >> 16);
            data[14] = (byte) (cooldown >> 8);
            data[15] = (byte) (cooldown >> 0);
            data[16] = storedMode;
            data[17] = storedChoice;
            progressStore.setRecord(1, data, 0, data.length);
            progressStore.closeRecordStore();
        } catch (Exception e)
        {
            System.out.println("saveGame3():" + e.getMessage());
        }
    }

    /**
     * Adds an all-zero 18-byte record to "rpg3", which becomes record 1 of the empty store.
     */
    private void initConfigSave()
    {
        byte data[] = new byte[18];
        try
        {
            progressStore = RecordStore.openRecordStore("rpg3", true);
            progressStore.addRecord(data, 0, data.length);
        } catch (Exception e)
        {
            System.out.println("initGameSave3:" + e.getMessage());
        }
    }

    /**
     * Reads the "rpg3" record, creating the zeroed one on first run. A fresh store therefore loads
     * with both unlock flags false, zero dates, cooldown 0, and stored mode and choice 0.
     */
    private void loadConfig()
    {

        try
        {
            progressStore = RecordStore.openRecordStore("rpg3", true);

            if (progressStore.getNumRecords() == 0)
            {
                initConfigSave();
            }
            byte data[] = progressStore.getRecord(1);
            if (data[0] == 0)
            {
                unlockedFlags[0] = false;
            } else if (data[0] == 1)
            {
                unlockedFlags[0] = true;
            }
            if (data[1] == 0)
            {
                unlockedFlags[1] = false;
            } else if (data[1] == 1)
            {
                unlockedFlags[1] = true;
            }
            savedYears[0] = ((data[2] & 0xff) << 8) + (data[3] & 0xff);
            savedMonths[0] = data[4];
            savedDays[0] = data[5];
            savedYears[1] = ((data[6] & 0xff) << 8) + (data[7] & 0xff);
            savedMonths[1] = data[8];
            savedDays[1] = data[9];
            // Unlike the unlock bytes, any nonzero value here counts as true.
            if (data[10] == 0)
            {
                messageSent = false;
            } else
            {
                messageSent = true;
            }
            if (data[11] == 0)
            {
                extraFlag = false;
            } else
            {
                extraFlag = true;
            }
            // Reassembled with OR in the same big-endian order used by saveConfig, so negative
            // cooldowns round-trip.
            cooldown = ((data[12] & 0xff) << 24) |
                    ((data[13] & 0xff) << 16) |
                    ((data[14] & 0xff) << 8) |
                    ((data[15] & 0xff) << 0);
            storedMode = data[16];
            storedChoice = data[17];
            progressStore.closeRecordStore();
        } catch (Exception e)
        {
            System.out.println("readGame3():" + e.getMessage());
        }
    }


    /**
     * Writes the five selection bytes to record 1 of "rpg4". Like saveConfig, it needs loadSlots
     * to have created that record first.
     */
    private void saveSlots()
    {
        try
        {
            historyStore = RecordStore.openRecordStore("rpg4", true);
            byte data[] = new byte[5];

            data[0] = selected[0];
            data[1] = selected[1];
            data[2] = selected[2];
            data[3] = selected[3];
            data[4] = selected[4];

            historyStore.setRecord(1, data, 0, data.length);
            historyStore.closeRecordStore();
        } catch (Exception e)
        {
            System.out.println("saveGame4():" + e.getMessage());
        }
    }

    /**
     * Adds a zeroed five-byte record to "rpg4", so a first load gives 0 in every slot of selected.
     */
    private void initSlotSave()
    {
        byte data[] = new byte[5];
        try
        {
            historyStore = RecordStore.openRecordStore("rpg4", true);
            historyStore.addRecord(data, 0, data.length);
        } catch (Exception e)
        {
            System.out.println("initGameSave4:" + e.getMessage());
        }
    }

    /**
     * Copies record 1 of "rpg4" into selected after making sure the record exists. A read failure
     * leaves selected with its earlier values.
     */
    private void loadSlots()
    {

        try
        {
            historyStore = RecordStore.openRecordStore("rpg4", true);

            if (historyStore.getNumRecords() == 0)
            {
                initSlotSave();
            }
            byte data[] = historyStore.getRecord(1);
            selected[0] = data[0];
            selected[1] = data[1];
            selected[2] = data[2];
            selected[3] = data[3];
            selected[4] = data[4];


            historyStore.closeRecordStore();
        } catch (Exception e)
        {
            System.out.println("readGame4():" + e.getMessage());
        }
    }


}
