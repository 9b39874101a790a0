package unnamed;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import src.Main;

public final class BattleCanvas extends FullCanvas implements Runnable {

    /**
     * Owning MIDlet; the last entry of the title menu calls its destroyApp(true) to quit.
     */
    public Main game;
    public Thread thread;
    /**
     * Target frame length in milliseconds; run sleeps whatever remains of it, so the loop runs at
     * most about ten frames per second.
     */
    private int frameDelay = 100;
    /**
     * Set just before destroyApp is called from the title menu, after the music has been stopped.
     */
    private boolean exiting;
    /**
     * Every press is stored here, and keyPending is set, before any state handling, so the raw key
     * is kept even when the current screen ignores it; keyPressed never clears keyPending.
     *
     * Passed by run to dispatchKey as the key code while running is true; keyReleased resets it to
     * 0.
     */
    private int lastKey;
    /**
     * While true, run forwards lastKey to dispatchKey every frame, so a held key starts a
     * new move as soon as the previous one finishes; keyReleased clears it.
     */
    private boolean keyPending;
    /**
     * Current game mode; isWalkable only writes it. Examples: 5 after a map change, 15 alongside a
     * dialog range, 17 with blockReason, 19 with reward text, 16 with choice, 27 with facing, 28
     * with errorState 0, 14 for the battle start.
     *
     * Screen selector read by paint; negative values are the splash chain, where paint itself
     * moves from -3 to -2 to -1.
     *
     * keyPressed treats 0 as the loading title, 1 as intro pages, 2 as the map, 3 and 4 as screens
     * that return to state 5, and 6 as the title menu. 7 and 8 are pages closed by the right soft
     * key, 9 is the in-game menu, 10 and 12 are sound settings, 11 and 13 are pages of that menu,
     * 14 is battle and 15 dialogue. 16 is the talk menu, 17 a popup, 18 story events, 20 to 23
     * shop, training, forge and quiz, 26 save slot choice, and 27 and 28 purchase prompts.
     *
     * Selects what run does each frame: -1 and 5 load resources, 2 is map walking, 24 saves and 25
     * loads a save; an encounter switches it to 14.
     */
    private byte phase;
    private byte loaderStep;
    /**
     * Reset to 1 on every map transition made by isWalkable.
     *
     * Both the item-use and paint code read this canvas-wide state directly, so every field below
     * is shared between them with no copying.
     *
     * Set to 1 when the intro hands over to state 5, and to 0 on every other return to state 5 in
     * this method.
     */
    private byte homeMode;
    /**
     * Progress marker written by saveGame, from 0 to 6; run leaves phase 24 only once it reads 6,
     * which is set after the record is written and the store closed.
     *
     * In saveMainData this is set from 0 to 6 as each section of the record is built and written,
     * so after a failed save its value shows the last section reached.
     */
    private byte saveProgress;
    /**
     * Progress marker written by loadGame, from 0 to 6; run leaves phase 25 only once it reads 6.
     */
    private byte loadProgress;
    private Random random = new Random();
    /**
     * In phase -3 this grows by 2 per frame as the unit of the logo reveal square; paint never
     * resets it, so re-entering -3 needs it zeroed first.
     */
    private byte logoProgress;
    /**
     * Frames shown on the second splash; paint resets it to 0 when it moves on after 10.
     */
    private byte splashFrames = 0;
    /**
     * The system face, plain style and small size.
     */
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private RecordStore soundStore;
    /**
     * Starts as a one-byte array holding 1.
     *
     * One-byte buffer for the rpgSound record; its initial 1 is what initSoundStore writes, so a
     * fresh store loads soundOn as true.
     */
    private byte[] soundRecord = {1};
    /**
     * When true, every map transition calls stopMusic first, and the stage-27 battle start also
     * calls playMusic(0).
     *
     * When true, a won battle stops the music and then calls playMusic(4).
     *
     * Turned on by left or 4 and off by right or 6 in states 10 and 12. Every music change in this
     * method is guarded by it, except that leaving either settings screen always stops the current
     * music first.
     *
     * Kept in rpgSound; when true, music is swapped on encounters and stopped when phase 25
     * completes.
     */
    private boolean soundOn;
    /**
     * Audio calls in this class run only inside `if (soundOn)` blocks, so when soundOn is false
     * no music is started or stopped here.
     */
    private Player musicPlayer = null;
    private Image arrowImage = null;
    private int arrowFrame;
    /**
     * Title menu cursor, wrapping over 0 to 5 with left and right. Page 2 of the in-game menu
     * reuses it as a 0 to 4 cursor moved by up and down.
     */
    private byte menuIndex;
    /**
     * Index of the current map, 0 to 28; it selects the tileset category, the exit rules and the
     * event reactions. An exit overwrites it partway through isWalkable.
     *
     * Current map. Besides story branching, it picks the track restored after in-game settings or
     * a won battle. Maps 20 and 23 to 26 use track 2, map 27 track 0, and maps 0 to 19, 21, 22 and
     * 28 track 1; any other id leaves the current music untouched.
     */
    private byte stage;
    /**
     * Set only on map 27, when its final dialogue ends at step 4 with flags[25] 0 or at step
     * 2 with flags[25] 1.
     */
    private boolean gameCleared;
    private int endingWipeWidth;
    /**
     * Set to 0, 1 or 2 together with phase 16 by events of kind 6, 9 or 10 in stages 2, 3, 5, 13
     * and 14.
     *
     * On map 14 it chooses which object answers the talk menu: 1 matches kind 9 and 2 matches kind
     * 10. Leaving the talk menu resets it to 0.
     */
    private byte choice;
    /**
     * Reward text shown with phase 19; dialogType 1 means dialogSubtext is filled as well, as in
     * the stage-9 pickup at x 3.
     *
     * Set together with state 19 when the map 19 reward is granted; dialogType becomes 1 at the
     * same moment.
     */
    private String dialogText;
    private String dialogSubtext;
    private byte rewardTicks;
    private byte dialogType;
    /**
     * Raised by fixed rewards of 80, 100, 200 or 800; isWalkable checks no upper bound.
     *
     * Earned from defeated enemies (enemy column 14) and the map 19 reward, and spent in the shop,
     * training and forge. Each spending branch compares money with the cost before subtracting, so
     * these paths never take it below zero.
     */
    private int money;
    /**
     * Chosen save slot, 0 or 1; it indexes saveExists and the save date arrays. On the slot screen
     * and on the save page, up picks 0 and down picks 1.
     *
     * Chooses the routine in phase 24 and phase 25: 0 uses saveGame and loadGame, 1 uses
     * saveMainData and loadMainData.
     */
    private byte saveSlot;
    private Image[] storyImages = new Image[2];
    /**
     * Intro page counter. Pages 0 to 4 are shown, and the press that moves past page 4 starts the
     * game.
     */
    private byte introPage;
    /**
     * Story reveal state for phase 1: introWidth is the revealed width of the current text row,
     * introScroll the top of that row, and introLimit the height of rows already shown at full width.
     *
     * A page counts as finished when introWidth is 120 and introScroll is at least 57; a press
     * first forces these values and then advances.
     */
    private int introWidth;
    private int introScroll;
    private int introLimit;
    private Image[] hitFlashImages = new Image[2];
    // Unit vectors every 10 degrees, scaled by 1000
    /**
     * Rows are read as pairs scaled by 1000: column 1 moves x and column 0 moves y. For example, an
     * entry of 500 with a step of 30 moves 30 * 500 / 1000 = 15 pixels per frame.
     */
    // Direction components scaled by 1000
    /**
     * Only rows 4 and 7 are read here: column 1 scales the attackX step and column 0 the attackY
     * step, each as 30 times the entry divided by 1000.
     */
    // Direction vectors scaled by 1000
    public static final int[][] speedTable;
    /**
     * Five gate entries: a zero entry at a gated passage gives phase 28 with errorState 0 instead
     * of a move.
     *
     * Five bytes that saveSlots and loadSlots copy to and from the "rpg4" record in index order.
     */
    private byte[] selected = new byte[5];
    /**
     * When true, every flee attempt gets fleeRoll 1, and sendPrimarySms is no longer offered in
     * state 27.
     */
    private boolean messageSent;
    /**
     * sendRegisterSms is triggered only while this is false.
     */
    private boolean extraFlag;
    private int cooldown;
    private String serviceAddress;
    private String purchaseCode1;
    private String purchaseCode2;
    private String purchaseCode3;
    private String option1Text;
    private String option2Text;
    private String option3Text;
    private String option4Text;
    private String option5Text;
    private byte errorState;
    /**
     * Set with phase 27 and portraitId 3 to 0, 1 or 2, depending on which kind-3 event was
     * touched.
     *
     * Picks the method the left soft key calls in state 27: 0 sendPrimarySms, 1 sendScoreSms, 2
     * sendRegisterSms.
     */
    private byte purchaseOption;
    public String title;
    public String message;
    private Image effectImage = null;
    /**
     * Four effect slots, each holding x, y, a state flag where -1 marks the slot free, then the x
     * and y step added on every draw.
     */
    private int[][] effects = new int[4][5];
    private byte frameCounter;
    /**
     * Phase 5 indexes into six-point position tables; starting at 0, 2 and 4 keeps the three
     * sprites two positions apart as each advances and wraps every frame.
     */
    private byte orbIndex1 = 0;
    private byte orbIndex2 = 2;
    private byte orbIndex3 = 4;
    private Image tileImage = null;
    /**
     * Indexed [row][column]. Tile values 1 to 280 select a 16x16 cell of tileImage, 20 cells per
     * sheet row.
     *
     * Both layers are indexed row first, [tileY][tileX], and must cover mapWidth by mapHeight,
     * because isWalkable reads them after only a bounds check against those two values.
     */
    private short[][] tileMap;
    private short[][] overlayMap;
    private int mapRows;
    private int mapCols;
    private int mapWidth;
    private int mapHeight;
    private byte animCounter;
    /**
     * Three switches set by specific events: [0] by the first stage-4 talk, [1] by the stage-21
     * scene, [2] on entering stage 27 and at the battle start.
     *
     * Only slot 2 is touched here; it is cleared when the first event dialogue of map 27 starts.
     */
    private boolean[] forcedWalkDone = new boolean[3];
    // Player sprite sheets: frames run across in 16 px columns, facings down in 32 px rows.
    /**
     * Holds one image per tab; the panels pick the entry by the selected tab index, 0 or 1, so it
     * must stay exactly two long.
     *
     * Two portrait images, each shown through a 16x32 clip window in drawStatusBars; the second
     * only when flags[5] is nonzero.
     */
    private Image[] iconImages = new Image[2];
    /**
     * Both are cleared when the popup of state 17 is dismissed; moving is also cleared when
     * state 28 is left.
     */
    private byte animPhase;
    /**
     * Compared with 2 at the south exit of stage 0.
     *
     * Walking direction as used by run: 0 moves up (y decreases), 1 left, 2 down, 3 right, eight
     * pixels per frame.
     */
    private byte facing;
    /**
     * Flipped between 0 and 1 by the star key on the map, but only once flags[8] is nonzero.
     */
    private byte viewMode;
    private int playerX;
    private int playerY;
    private int targetX;
    private int targetY;
    /**
     * True while a 16-pixel move is in progress; handleCommand ignores keys until run clears it.
     */
    private boolean moving;
    /**
     * Counts the 8-pixel sub-steps of the current move; run ends the move when it reaches 2, so
     * each move covers 16 pixels.
     */
    private byte moveStep;
    /**
     * offsetX/offsetY shift world pixel positions into screen space; drawPlayer and drawSprites
     * both add them before drawing.
     */
    private int offsetX;
    private int offsetY;
    private byte[] walkFrames;
    private Image npcImage;
    // Objects: [0]=tile x, [1]=tile y, [2]=status (-1 = free slot), [3]=type.
    /**
     * One row per event: [0] x, [1] y, [2] -1 while inactive, [3] kind. A pickup rewrites [3] to
     * 12 so it pays out once.
     *
     * Map objects, reached through activeIds. Column 2 equal to -1 marks an object as gone, and
     * every scan skips it. Column 3 is a kind code that the story branches compare with 0, 6, 9,
     * 10, 13 and 14.
     */
    private int[][] eventTable;
    private int playerRow;
    /**
     * Row indexes into eventTable; isWalkable scans the first 11 entries, so the array must hold
     * at least 11 valid indexes.
     *
     * Slot indices into eventTable in draw order. sortSprites permutes them and drawSprites walks
     * them, so the array must hold all 11 slot numbers.
     *
     * Indices into objects. Every scan in this method walks its first 11 entries in this order, so
     * when several objects match, the last one processed decides.
     */
    private int[] activeIds;
    private Image[] portraitImages;
    private Image[] dialogFrameImages;
    /**
     * Speaker, style, portrait and side choose how a dialogue line is presented; they are set
     * together with dialogStart and dialogEnd whenever a segment starts.
     */
    private byte speakerIndex;
    private byte dialogMode;
    /**
     * Copied from the touched event's kind, or 99 for a spent pickup, and overridden by some
     * reactions with 1, 2, 3, 10 or 15.
     */
    private int portraitId;
    /**
     * Start and end indexes of the dialog lines used with phase 15; equal values select a single
     * index.
     *
     * Current and end line of the running dialogue segment. Each press increments dialogStart
     * before comparing, so the end is exclusive. A segment from 6 to 13 closes on the seventh
     * press, and one whose start equals its end closes on the first.
     */
    private byte dialogStart;
    private byte dialogEnd;
    /**
     * Values 0 to 7 name which locked passage was hit; it is always set together with phase 17.
     */
    private byte blockReason;
    private String[] dialogLines;
    private byte dialogSide;
    private byte[][] portraitLines;
    /**
     * Story progress counters, one per quest thread. Most step through small states such as
     * 0→1→2→3, and gates compare them with >= or ==.
     *
     * flags[5] controls everything about the second party member: its experience, its turn
     * (actingHero = 1), its idle sprite and whether enemies pick their target at random.
     *
     * Only index 5 is read here: when it is nonzero, a surviving enemy sets actingHero instead of
     * moving battlePhase to 3.
     *
     * Only index 5 is read here: when it is non-zero, the companion is drawn and the companion
     * phase fields take over after a hit instead of battlePhase 3.
     *
     * Only flags[5] is read here: when it is non-zero, the attack chain stays open after a hit
     * instead of moving to battlePhase 3.
     *
     * Only index 5 is read here: nonzero sends a physical strike that leaves targets standing into
     * block mode instead of phase 3.
     *
     * Only flags[5] is read here: nonzero turns on the second portrait and its pair of bars.
     *
     * Story progress slots, each a small step counter. Slot 5 nonzero enables the second character
     * in item targeting, status tabs, training, forge and battle turns. Other slots gate per-map
     * events: slot 13 steps from 0 to 4 on map 17, and slot 25 chooses between two dialogue ranges
     * on maps 26 and 27.
     */
    private byte[] flags;
    /**
     * One-time pickup markers set to 1 when collected. itemFlags[2] and itemFlags[4] also act as
     * keys: the first for stage 0's south exit, the second for the stage-8 talk.
     *
     * Only slot 19 is used here. It becomes 1 after the map 21 story battle and switches the
     * dialogue of map 13.
     */
    private byte[] itemFlags;
    private Image backgroundTile;
    private Image bikeImage;
    private Image baseImage;
    private Image catImage;
    private Image banner;
    private Image flowerImage;
    /**
     * The loading title accepts the left soft key or select only when this equals 5.
     */
    private byte introStage;
    private byte blinkTicks;
    private byte ringIndex1;
    private byte ringIndex2;
    private byte ringIndex3;
    private byte catTicks;
    /**
     * Used by the special charge as a blink toggle: it flips on every tick, so the charge overlay
     * shows on every second tick.
     */
    private boolean blink;
    private byte flashTicks;
    private byte fadeTicks;
    private Image[] gaugeImages;
    /**
     * Talk menu cursor, wrapping over 0 to 2: 0 talks, 1 opens the map's service screen, 2 leaves.
     */
    private byte talkChoice;
    private Image[] barTiles;
    private Image[] bgFrames;
    /**
     * In-game menu page. On page 0 the cursor values 0 to 4 open pages 3, 4, 5, 6 and 2. Moving
     * the cursor on page 0 also switches the page to 1.
     */
    private byte menuPage;
    private byte menuCursor;
    /**
     * statusTab flips on left or right on page 3 once the second character exists. statusPage
     * flips on the pound key on that page and is reset to 0 when the page opens.
     */
    private byte statusTab;
    /**
     * Save page choice: 0 stamps today's date into the slot and enters state 24; 1 enters state 25
     * only when that slot holds a save.
     */
    private byte saveChoice;
    private Image panelBackground;
    /**
     * Index 0 is drawn under every header tab and index 1 over the selected tab, so the selected
     * tab shows the second image on top of the first.
     */
    private Image[] tabImages;
    /**
     * Set to fixed milestones (0, 2, 3, 5, 6, 7, 10, 13, 14) as story events fire.
     *
     * Set to 1, 9 or 11 at story points in this method.
     */
    private byte questStep;
    /**
     * Two-step item use. The first select sets itemSelected, left and right then choose itemTarget
     * 0 for the first character or 1 for the second, and the next select applies the item.
     */
    private byte itemTarget;
    private boolean itemSelected;
    private byte statusPage;
    /**
     * Read with field numbers 1, 2 and 5, which are Calendar.YEAR, Calendar.MONTH and
     * Calendar.DAY_OF_MONTH.
     */
    private Calendar calendar;
    /**
     * Save date per slot. The month comes from Calendar.MONTH, so it is zero-based (January is 0);
     * month and day both fit a byte.
     *
     * The savedYears, savedMonths and savedDays arrays are read and written at indexes 0 and 1 by
     * the config methods. Years take two bytes in the record, while months and days take one byte
     * each.
     */
    private int[] savedYears;
    private byte[] savedMonths;
    private byte[] savedDays;
    private final String[] menuLabels;
    private final String[] helpLines;
    /**
     * Stack size per item id. The matching inventory entry, an int[] holding that id, is added
     * only while the count is still zero, so each id is added once however often its count grows.
     *
     * Indexed by item id, the value at index 0 of an inventory entry; the item-use methods lower
     * the count for that id by one for each use.
     *
     * Count per item id. An inventory entry is added when a count goes from 0 to 1, and removed
     * once a use leaves the count at 0 or below, so the list holds one entry per owned id.
     */
    private byte[] itemCounts;
    /**
     * Shop prices indexed by list position, so the shop's selectedIndex is also the id of the item
     * bought; the array length bounds shop scrolling.
     */
    private final int[] itemPrices;
    /**
     * Scroll offset and selected row of whichever list is open, shared by the shop, the menu item
     * list and the battle skill and item lists. Every move keeps listScroll equal to 20 - 20 *
     * selectedIndex; row 3, for example, gives -40.
     */
    private int listScroll;
    // battle flags
    /**
     * Position in inventory of the item the item-use methods act on; it must be a valid index or
     * elementAt throws.
     *
     * Row index into slotsA for physical strikes and into slotsB for magic.
     */
    private int selectedIndex;
    /**
     * Shop confirmation: 0 while browsing, 1 when the item is affordable and waits for the left
     * soft key, 2 when it is too expensive. Scrolling is blocked while this is nonzero.
     */
    private byte shopConfirm;
    /**
     * Each element is an int[] whose index 0 is the item id that chooses the switch case in the
     * item-use methods.
     *
     * Owned items, each a one-element int array whose element 0 is the item id used to index
     * itemCounts.
     *
     * Holds int arrays whose first element is saved as one byte each from offset 142 of the save
     * record.
     *
     * Each element is an int array, and only its first value is persisted, as one byte per
     * element.
     */
    private Vector inventory;
    /**
     * Set to true whenever an item is spent; this code never clears it, so whoever reads it must
     * reset it.
     *
     * When set, the right soft key on the battle item list ends the current character's turn
     * instead of just closing the list.
     */
    private boolean confirmPending;
    /**
     * Current equipment levels used by drawUpgradePanel: 0 to 6, where 6 is the last level that
     * has no next-level row.
     *
     * Index into heroWeaponTable, whose entry is added to attackPower for physical damage.
     *
     * Training levels, named by character and then stat (partnerWeaponLevel is character 1, stat 0).
     * Each runs from 0 to 6 and indexes weaponCosts for stat 0 or armorCosts for stat 1 to give
     * the price of the next level.
     */
    private byte heroWeaponLevel;
    /**
     * Index into heroArmorTable. Total defense against hits on target 1 is vitality plus
     * the bonus at this index.
     */
    private byte heroArmorLevel;
    /**
     * Index into partnerWeaponTable, whose entry is added to magicPower to form the magic damage base.
     */
    private byte partnerWeaponLevel;
    /**
     * Index into partnerArmorTable. Total defense against hits on target 0 is partnerVitality plus the
     * bonus at this index.
     */
    private byte partnerArmorLevel;
    /**
     * In drawUpgradePanel this is the selected header tab, 0 or 1, and it also indexes iconImages
     * and the tab names, so values outside 0 to 1 throw.
     *
     * Training cursor: character 0 or 1 (1 only with flags[5] set), and stat 0 or 1, flipped
     * by the pound key.
     */
    private byte trainCharacter;
    /**
     * Selects which of the two equipment lines the upgrade panel shows: 0 reads the defense levels
     * and weaponCosts, 1 reads the attack levels and angles.
     */
    private byte modeIndex;
    /**
     * The four stat tables and the two cost tables are indexed by the same equipment level;
     * because the panel reads level + 1 while the level is below 6, each needs at least 7 entries.
     *
     * heroWeaponTable is indexed by heroWeaponLevel and partnerWeaponTable by partnerWeaponLevel. Each adds its
     * entry to the matching member's power in the damage formula.
     *
     * Indexed by heroWeaponLevel and added to attackPower to get the raw attack value in drawAttack.
     *
     * Indexed by heroWeaponLevel; the entry is added to drawMode's attackPower to form the base
     * that every damage formula multiplies.
     */
    private int[] heroWeaponTable;
    private int[] heroArmorTable;
    private int[] partnerWeaponTable;
    private int[] partnerArmorTable;
    private int[] weaponCosts;
    private int[] armorCosts;
    /**
     * Level labels shown after each equipment name; the upgrade panel reads level + 1 for levels
     * below 6, so at least 7 entries are needed.
     */
    private final String[] equipNames;
    private Image cursorImage;
    /**
     * Animation step of the moving marker, kept in 0 to 3 by both painters; each paint advances it
     * by one, so at 3 it returns to 0.
     */
    private byte cursorFrame;
    /**
     * Indexed by the current level, so it must have an entry for every level up to the cap of 30
     * used in tickUnitTimers.
     */
    private final int[] expRequired;
    /**
     * Permanent stats that item ids 8 and 9 raise by 5 with no upper bound.
     */
    private int attackPower;
    private int magicPower;
    private int vitality;
    private int partnerVitality;
    /**
     * Value restored by the healing items in useItemOnHero and capped at maxHp.
     *
     * Reduced by the damage of every hit on target 1 (column 19 == 1). The same amount is stored
     * in heroDamageNumber.
     *
     * Recomputed on each level-up. Its drop to zero or below, checked in drawDamageNumber, ends the
     * battle.
     */
    private int hp;
    /**
     * Value restored by the healing items in useItemOnPartner and capped at partnerMaxHp.
     *
     * Reduced by the damage of every hit on target 0 (column 19 == 0). The same amount is stored
     * in enemyDamageNumber.
     *
     * Recomputed on the second member's level-up. Like attack, a value of zero or below ends the
     * battle in drawDamageNumber.
     */
    private int partnerHp;
    /**
     * Restored by item ids 3 to 7 in useItemOnHero and capped at heroEnergyMax.
     *
     * Both power counters are clamped at zero after every deduction, so they never go negative
     * here.
     *
     * Pool reduced by heroEnergyCosts after each physical strike and clamped at 0.
     *
     * Skill energy. A first-character skill of type 3 needs heroEnergy equal to heroEnergyMax.
     * Other skills need at least the cost found through the skill's column 4.
     */
    private int heroEnergy;
    /**
     * Restored by item ids 3 to 7 in useItemOnPartner and capped at partnerEnergyMax.
     *
     * Pool reduced by partnerEnergyCosts once per magic cast or completed charge, and clamped at 0.
     */
    private int partnerEnergy;
    /**
     * The four fields below act only as the caps for attack, partnerHp, heroEnergy and partnerEnergy in
     * the item-use methods.
     */
    private int maxHp;
    private int partnerMaxHp;
    private int heroEnergyMax;
    private int partnerEnergyMax;
    private int experience;
    private int partnerExperience;
    /**
     * When it is 10, 13, 16 or 19 at an ordinary won battle and quizPlayed is false, the quiz
     * opens.
     */
    private int level;
    private int partnerLevel;
    /**
     * In drawSwitchPanel this is the selected header tab, 0 or 1, and it picks whether heroSkillLevels
     * or partnerSkillLevels is read.
     *
     * Forge cursor: the first character has slots 0 and 1, the second has slots 0 to 2.
     */
    private byte forgeCharacter;
    /**
     * Selects the skill within the tab: 0 or 1 for tab 0, and 0 to 2 for tab 1.
     */
    private byte forgeSlot;
    /**
     * Indexed by skill level, and by level + 1 for the next-level row, so it needs one more entry
     * than the longest level table.
     */
    private final String[] digitNames;
    /**
     * Row 1 holds skill levels for tab 0, one per skill; each level indexes digitNames and is
     * compared with its table's length to detect the top level.
     *
     * Row 1 holds an upgrade level per slot, priced through the matching cost array: slot 0 by the
     * weapon costs, slot 1 by the armor costs and, for the partner, slot 2 by the accessory costs.
     * Column 3 of the hero row is set to 1 by the quiz.
     *
     * Indexes [0..1][0..3] are saved at offsets 122 to 127, 140 and 141; on load, row 1 also gives
     * how many addPassive calls to make.
     *
     * heroSkillLevels and partnerSkillLevels are read as at least 2 by 4 and 2 by 3 tables. The counts in row 1
     * decide how many addPassive and addActive calls a load makes.
     */
    private byte[][] heroSkillLevels;
    /**
     * Row 1 holds skill levels for tab 1, three skills, read the same way as heroSkillLevels.
     *
     * Indexes [0..1][0..2] are saved at offsets 128 to 133; on load, row 1 gives how many
     * addActive calls to make for ids starting at 0, 7 and 12.
     */
    private byte[][] partnerSkillLevels;
    private final String[] achievementNames;
    private final String[] achievementHints;
    /**
     * Per-level cost tables for the five skills; a skill whose level equals its table length is
     * shown as at the top.
     */
    private int[] thunderCutCosts;
    private int[] flameBurstCosts;
    private int[] lifeSpiritCosts;
    private int[] iceMistCosts;
    private int[] blizzardCosts;
    /**
     * Indexed by column 4 of the selected slotsA row to get the power cost of an attack.
     *
     * Indexed by column 4 of the current skill row, giving the magic points one cast costs.
     *
     * Indexed by column 4 of a slotsA row.
     *
     * Energy costs, indexed by column 4 of a skill row.
     */
    private int[] heroEnergyCosts;
    /**
     * Indexed by column 4 of a slotsB row.
     *
     * Power cost per action kind, indexed by slotsB[selectedIndex][4] and taken from partnerEnergy
     * when an action resolves.
     */
    private int[] partnerEnergyCosts;
    private final String[] towerNames;
    private final String[] towerInfo;
    /**
     * Column 2 of a row picks the attack formula (1 normal, 2 one and a half times), and column 4
     * indexes heroEnergyCosts.
     *
     * One row per skill; column 2 picks the damage multiplier (3 to 6) and column 4 picks the cost
     * slot in heroEnergyCosts.
     *
     * Rows are chosen by selectedIndex; column 2 plus one is the damage multiplier and column 4
     * indexes heroEnergyCosts for the energy charge.
     *
     * Physical action rows: column 2 is the level, giving a damage multiplier of level+1, and
     * column 4 selects the cost entry.
     *
     * Skill rows selected by selectedIndex. Column 3 is the type, which decides whether a target must
     * be picked, and column 4 indexes the cost array.
     *
     * Rows 0 to 14 are marked empty with -1 in column 0 before a save is loaded.
     */
    private int[][] slotsA;
    /**
     * Magic action rows: column 2 is the level, which also sets the particle count and the charge
     * multiplier, and column 4 selects the cost entry.
     *
     * Rows indexed by selectedIndex: column 2 is the level that sets the attack multiplier and the
     * result bonus, and column 4 picks the entry in partnerEnergyCosts.
     *
     * Rows 0 to 16 are marked empty the same way before a save is loaded.
     */
    private int[][] slotsB;
    /**
     * Number of rows in each skill list; these counts bound the wrap of the battle skill cursor.
     */
    private byte heroSkillCount;
    private byte partnerSkillCount;
    /**
     * This field and the battle fields below it are reset by the stage-27 battle start before the
     * game enters phase 14.
     *
     * Up and down move the battle command cursor only while this is true; each story battle
     * started here sets it to false.
     */
    private boolean canNavigate;
    /**
     * Set from randomBelow(4) when a story battle starts.
     */
    private byte wipePattern;
    private int wipeWidth;
    private int wipeHeight;
    private byte wipeBlocks;
    private Image[] backgroundSet1;
    private Image[] backgroundSet2;
    private Image[] backgroundSet3;
    private Image[] backgroundSet4;
    private Image boyImage;
    private Image companionImage;
    /**
     * Sprite strips indexed by a unit's column 9. Frames are stacked vertically one unit height
     * (column 4) apart, and a frame is chosen by drawing the strip shifted up under a clip.
     */
    private Image[] enemyImages;
    /**
     * attackPhase, actingHero and commandCursor are always zeroed together, when the last acting
     * unit has finished its attack.
     *
     * Top-level screen state: 0 command menu, 1 a one-frame alternate menu frame, 2 action
     * resolution driven by battlePhase, 3 skill panel, 4 inventory, 5 escape result.
     *
     * Battle sub-screen: 0 command menu, 1 after the command cursor moved, 2 targeting and action,
     * 3 skill list, 4 item list, 5 flee.
     */
    private byte attackPhase;
    /**
     * Whose turn it is: 0 for the first party member (attack values, slotsA), 1 for the second (alt
     * values, slotsB).
     *
     * Whose turn it is: 0 the first character, 1 the second. The turn passes to 1 only when
     * flags[5] is set.
     */
    private byte actingHero;
    /**
     * Menu cursor. While attackPhase is 0 it indexes the four command labels, so it must stay
     * within 0..3.
     *
     * Command cursor, wrapping over 0 to 3: 0 picks an enemy, 1 opens the skill list, 2 the item
     * list, 3 flees.
     */
    private byte commandCursor;
    /**
     * When non-zero and even, the idle draw shifts a unit 2 pixels left for that one draw only.
     */
    private byte effectTicks;
    /**
     * Moves finished in an encounter stage since the last encounter; from 5 on, every further move
     * rolls for one, and it is reset only when an encounter starts.
     */
    private byte stepCounter;
    private byte levelComplete;
    private byte shakeFrame2;
    /**
     * fleeAttempts counts rolled attempts in a battle and is reset after a win; fleeRoll holds the
     * result, either randomBelow(10) or 1.
     */
    private byte fleeAttempts;
    /**
     * 1 means the escape succeeded. Any other value makes attackPhase 5 show the failure message.
     */
    private int fleeRoll;
    /**
     * Counts the frames the escape message has been shown. Both outcomes act once it reaches 10 and
     * then reset it to 0.
     */
    private byte fleeMessageTimer;
    /**
     * Number of attacking units. When it is 2, the first unit to finish only sets enemyWait, and
     * the second one ends the turn.
     *
     * Number of enemies still standing. Each defeat lowers it, and reaching zero switches
     * battlePhase to 4 (victory).
     *
     * Chooses the targeting branch: at 2 both enemies are hit, at 1 only the one named by
     * enemyCount. Every defeat decrements it, and reaching zero ends the battle with
     * battlePhase 4.
     *
     * Number of targets still standing; it drops on each defeat, and reaching 0 moves the battle
     * to phase 4. A value of 2 selects the two-target magic path.
     *
     * enemyCount is the number spawned and enemiesLeft drops with each defeat; reaching 0 moves
     * battlePhase to 4.
     *
     * Set to 1 or 2 by spawnEncounter, always the same value as enemyCount.
     */
    private int enemiesLeft;
    /**
     * Chooses the vertical walk-in step for slot 0. Only the values 1 and 2 set a step; any other
     * value leaves column 6 as it was.
     *
     * Read only when one enemy is left: 1 selects enemies[0] and projectile slot 0, 2 selects
     * enemies[1] and slot 1.
     *
     * 1 or 2: picks the direction row for unit 0's approach, and the target and sprite position
     * for magic.
     */
    private int enemyCount;
    /**
     * Row of unitStats that gets its action set up in battlePhase 3 when two enemies remain. A
     * failed escape resets it to 0.
     */
    private byte enemyWait;
    private byte heroLevelUp;
    private byte partnerLevelUp;
    /**
     * Top-left of target 1. Hits on this target are aimed at offsets from it, such as +20,+20 for
     * the hit effect.
     *
     * Screen position of the first member's attack sprite. Each frame of battlePhase 2 moves it
     * toward the target until it passes a threshold.
     *
     * Current top-left of the moving strike sprite; paintAttack moves it toward its stop point on
     * each call.
     */
    private int attackX;
    private int attackY;
    /**
     * Top-left of target 0. Hits on this target are aimed at offsets from it, such as +5,+2 for
     * the hit effect.
     */
    private int partnerX;
    private int partnerY;
    /**
     * One row per slot (0 and 1). Columns used here: 0,1 position; 2 is -1 when the slot is empty;
     * 3,4 width and frame height; 5,6 step velocity; 9 sprite kind; 11 attack mode; 12 power; 16
     * tick counter; 17 frame index; 18 state; 19 target (0 or 1); 20,21 home position.
     *
     * One row per enemy. Columns as used here: 0 and 1 screen position, 2 set to -1 on removal, 9
     * behaviour type, 10 HP, 13 defence, 15 experience reward, 16 reset when an action starts, 18
     * action state, 19 chosen target, 22 the row that becomes activeUnit after this one falls.
     *
     * Rows 0 and 1 are the two enemy slots, matching damageTarget 0 and 1. Column 10 is lowered by
     * damage, column 2 is set to -1 once a slot is defeated, column 13 is subtracted from attack
     * power, column 16 is drawAttack's frame counter and column 22 picks the next activeUnit.
     *
     * Per-enemy rows; the columns used here are 0 and 1 (position for the hit effect), 2 (set to
     * -1 when defeated and then skipped), 10 (reduced by damage, defeated at zero or below), 13
     * (subtracted from damage), 16 (skill animation counter) and 22 (picks the next activeUnit).
     *
     * Per-unit rows. Columns 0 and 1 give the impact position, 10 is reduced by damage and ends
     * the unit at 0 or below, and 13 is subtracted from raw damage. Column 16 counts attack
     * frames, 2 is set to -1 on defeat and 22 selects the next activeUnit.
     *
     * Per-unit rows indexed by activeUnit. Columns 0 and 1 are the position; 2 is -1 once
     * defeated; 9 adjusts the effect height; 10 is reduced by damage; 13 is subtracted from
     * damage; 16 is the animation counter; 22 chooses the next activeUnit after a defeat.
     *
     * Per-unit rows indexed by activeUnit: [0] and [1] are the draw position, [2] is set to -1 on
     * defeat, [10] loses damage, [13] is subtracted from damage, [16] is the attack frame counter
     * and [22] picks the next activeUnit.
     *
     * Enemy slots 0 and 1. Column 2 equal to -1 means the slot is empty, and column 14 is the
     * money paid on defeat. Column 16 is reset to 0 when a skill starts against the enemy. Column
     * 22 is compared with 0 and 1 to move the target to the other slot.
     */
    private int[][] unitStats;
    /**
     * Set by a special charge: 4 sets up kind 3's repeated shots, 3 doubles the melee power of
     * kinds 5 and 9, and 1 marks kind 12's charge as done.
     */
    private byte hitCount;
    /**
     * Counts charge ticks. Once it passes 5, the current charge ends.
     */
    private byte enemyChargeTicks;
    /**
     * When false, the shake offset is applied to units[activeUnit] instead of the unit being
     * drawn.
     */
    private boolean shakeAll;
    /**
     * Set true on every landing hit. hitKind is 1 for a hit on target 0 and 0 for a hit on target
     * 1.
     */
    private boolean hitFlag;
    private byte damageTarget;
    /**
     * Frame of the floating damage number, 0..4. Each frame raises the text 5 pixels.
     */
    private byte damageFrame;
    /**
     * Chooses which value and position drawDamageNumber uses: 0 heroDamageNumber, 1 enemyDamageNumber, 2
     * lastDamage over an enemy.
     */
    private byte hitKind;
    /**
     * Damage of the last hit on target 0, after defense and the floor of 1.
     */
    private int enemyDamageNumber;
    /**
     * Damage of the last hit on target 1, after defense and the floor of 1.
     */
    private int heroDamageNumber;
    private int lastDamage;
    // Damage dealt by the last hit
    /**
     * Counts the impact calls of a physical strike, 0 to 4, and resets to 0 when damage is
     * applied.
     */
    private int burstCount;
    /**
     * Sub-state of attackPhase 2: 0 slide-out, 1 and 6 target marker, 2 attack animation and hit, 3
     * enemies choose actions, 4 victory banner, 5 skill or item animation, 7 absorb result.
     *
     * Values set here are 3 (enemy survived without flags[5]), 4 (all enemies defeated) and 7
     * (drawTurnStart finished).
     *
     * Set to 3 when a hit leaves an enemy standing and there is no companion, and to 4 when the
     * last enemy falls.
     *
     * Set to 3 to continue the battle after a hit, and to 4 once no targets remain.
     *
     * Set to 3 once an action resolves and to 4 when enemiesLeft falls to zero.
     *
     * Step within attackPhase 2. In this method 1 and 6 allow choosing a target, 2 starts the
     * attack, 3 follows the end of the party's turn, 4 is reached when every enemy is down, 5 runs
     * a skill and 7 resolves a hit.
     */
    private byte battlePhase;
    /**
     * Row of unitStats currently targeted, 0 or 1. It also decides the attack path and where the
     * damage number appears.
     *
     * Row whose column 16 times the skill attack and whose position places the hit effect; updated
     * from column 22 when an enemy is defeated.
     *
     * 0 or 1: the unitStats row that is currently animated and hit.
     */
    private byte activeUnit;
    /**
     * Slide counter. It drops by 8 per frame in battlePhase 0 and climbs back by 8 per frame while
     * the menu is shown.
     *
     * Vertical offset of the whole status panel; every y in drawStatusBars is relative to it.
     */
    private int panelOffset;
    /**
     * Call counter inside one charge cycle; it is also reset to 0 when a physical strike enters
     * block mode.
     */
    private byte actionTimer;
    /**
     * Shadow drawn under idle units through its own 34x7 clip.
     */
    private Image shadowImage;
    private byte effectFrameIndex;
    /**
     * Set true on each landing hit, together with hitEffectCount = 1 and the point in
     * hitFlashX/hitFlashY that the hit effect aims at.
     */
    private boolean effectActive;
    /**
     * Effect target position, copied from the hit unit's coordinates with a small offset.
     */
    private int hitFlashX;
    private int hitFlashY;
    /**
     * How many copies of the hit effect drawEffectFrames stacks, 45 pixels apart. Every assignment
     * here sets it to 1.
     *
     * A byte frame counter shared by drawIntro and drawTurnStart; drawTurnStart resets it after
     * frame 15 but drawIntro never does.
     *
     * 1 for a single-target effect and 2 for the two-target magic effect.
     */
    private byte hitEffectCount;
    private byte hitFrame;
    private byte skillFrame;
    /**
     * Slot 0 flies towards enemies[0] and slot 1 towards enemies[1]; the three projectile arrays
     * share that slot index.
     */
    private int[] projectileX;
    private int[] projectileY;
    private byte[] projectileFrame;
    /**
     * Counts calls of the special attack; frames 0 to 7 are screen flashes and 8 onward draw the
     * scene.
     */
    private byte specialFrame;
    /**
     * Zero until the special animation first reaches frame 13, then counts calls, and its value
     * picks the strike, shake and damage stages.
     */
    private byte specialStep;
    private Image[] effectFrames;
    /**
     * Every landing hit sets column 2 of rows 0 to 2 to -1. effectPool[0][9] == 8 doubles ranged
     * damage.
     *
     * Three rows. Column 2 of every row is set to -1 whenever the second member's turn ends.
     *
     * Effect pool of three rows: [0],[1] position, [2] -1 when free, [3],[4] frame size, [5],[6]
     * per-frame step, [7] current frame, [8] frame count, [9] image index.
     *
     * Three rows; column 2 of each is set to -1 when the second character's item turn ends.
     */
    private int[][] effectPool;
    /**
     * Element 0 is the overlay blinked over a unit during a special charge.
     *
     * Indices used here: 0, 1 and 2 for the special windup, 11 for the projectile strip, 12 and 13
     * for the strike.
     */
    private Image[] effectImages;
    private Image[] spellImages;
    /**
     * Phase of the current animation: 0 to 2 are the wind-up frames, 3 is the travelling effect
     * and 4 is the impact or finish.
     *
     * Stage of the skill attack: 0 and 1 are the preparing pose, 2 is casting with parked
     * projectiles, 3 is flight, and 4 resolves the hit.
     *
     * 0 to 2 are wind-up poses, 3 is the projectile in flight and 4 the settled impact. Once it is
     * 4, the frame-10 branch skips flight and hit resolution, so damage lands once per attack.
     *
     * 0 to 2 are wind-up stages, 3 is the approach and impact, and 4 is after damage.
     */
    private byte drawMode;
    private byte stripFrame;
    /**
     * Checked in battlePhase 7 to decide whether the targeted enemy pays out and is removed.
     */
    private boolean enemyDefeated;
    private boolean attackStarted;
    private byte absorbAttempts;
    private int absorbReward;
    /**
     * Vertical position of the travelling effect in drawAttack, advanced by 15 per frame.
     */
    private int flyEffectY;
    /**
     * Frame index, 0 to 3, of the 28-pixel impact strip in effectImages[6].
     */
    private byte impactFrame;
    /**
     * Top of the impact sprite, fixed at 20 above the travel limit once the effect arrives.
     */
    private int impactY;
    /**
     * Completed charge cycles; the third completed cycle resolves the charged spell.
     *
     * Counts finished 8-tick cycles in skillAnimation; it is never cleared there, so the count it
     * reaches decides when the skill resolves.
     */
    private byte chargeCount;
    /**
     * Particle frame index alternating between 0 and 1, kept between paintDust calls.
     */
    private byte dustFrame;
    /**
     * Spark frame index alternating between 0 and 1, kept between paintSparks calls.
     */
    private byte sparkFrame;
    /**
     * quizStep counts presses up to 3 per question, quizAnswer is 0 or 1 and can be changed on
     * step 1, quizScore counts answers of 0, and questionIndex counts finished questions.
     */
    private byte questionIndex;
    private byte quizStep;
    private byte quizAnswer;
    private byte quizScore;
    /**
     * Cleared on a hero level-up so other code can tell the stats have changed.
     *
     * Set once the quiz has opened after a battle; this method never clears it.
     */
    private boolean quizPlayed;
    private Image endingImage;
    /**
     * Ending-text reveal state for phase 4, used like the story fields: creditsWidth is the width,
     * creditsScroll the row top, creditsLimit the finished-row height and creditsDone the paragraph.
     */
    private int creditsWidth;
    /**
     * The credits can be left only after creditsDone is 1 and creditsScroll has reached 76.
     */
    private int creditsScroll;
    private int creditsLimit;
    private byte creditsDone;
    private RecordStore saveStore;
    /**
     * Whether each of the two save slots holds data; loading is refused for an empty slot.
     *
     * Entry 0 or 1 is set when save routine 0 or 1 runs in phase 24; both are stored at offsets
     * 120 and 121 of the save record.
     */
    private boolean[] saveExists;
    private RecordStore saveStore2;
    private RecordStore progressStore;
    private RecordStore historyStore;

    static
    {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        speedTable = (new int[][] {
            new int[] {
                1000, 0
            }, new int[] {
                985, 174
            }, new int[] {
                940, 342
            }, new int[] {
                866, 500
            }, new int[] {
                766, 643
            }, new int[] {
                643, 766
            }, new int[] {
                500, 866
            }, new int[] {
                342, 940
            }, new int[] {
                174, 985
            }, new int[] {
                0, 1000
            }, new int[] {
                -174, 985
            }, new int[] {
                -342, 940
            }, new int[] {
                -500, 866
            }, new int[] {
                -643, 766
            }, new int[] {
                -766, 643
            }, new int[] {
                -866, 500
            }, new int[] {
                -940, 342
            }, new int[] {
                -985, 174
            }, new int[] {
                -1000, 0
            }, new int[] {
                -985, -174
            }, new int[] {
                -940, -342
            }, new int[] {
                -866, -500
            }, new int[] {
                -766, -643
            }, new int[] {
                -643, -766
            }, new int[] {
                -500, -866
            }, new int[] {
                -342, -940
            }, new int[] {
                -174, -985
            }, new int[] {
                0, -1000
            }, new int[] {
                174, -985
            }, new int[] {
                342, -940
            }, new int[] {
                500, -866
            }, new int[] {
                643, -766
            }, new int[] {
                766, -643
            }, new int[] {
                866, -500
            }, new int[] {
                940, -342
            }, new int[] {
                985, -174
            }
        });
    }

    /**
     * Picks the SMS destination by the current date and builds the eight SMS bodies from the two
     * application properties, fills the game's constant tables, gives a valid new-game party, then
     * reads the sound setting, the save dates with the paid offers, and the paid map passages.
     * Every purchase flag stays off until a send succeeds or a load restores it. The game opens on
     * the splash chain (phase -3); homeMode 0 makes the first load the title.
     */
    public BattleCanvas(Main main) {
        this.game = main;
        this.calendar = Calendar.getInstance();
        int year = this.calendar.get(Calendar.YEAR);
        int month = this.calendar.get(Calendar.MONTH);
        if (year <= 2007 && month <= 9) {
            this.serviceAddress = "sms://123456";
        } else {
            this.serviceAddress = "sms://1066123456";
        }
        this.title = main.getAppProperty("Channel");
        this.message = main.getAppProperty("console");
        String prefix = new StringBuffer("TJ-001-").append(this.title).append("-1-").append(this.message).append("-").toString();
        this.purchaseCode1 = prefix + "1";
        this.purchaseCode2 = prefix + "2";
        this.purchaseCode3 = prefix + "3";
        this.option1Text = prefix + "4";
        this.option2Text = prefix + "5";
        this.option3Text = prefix + "6";
        this.option4Text = prefix + "7";
        this.option5Text = prefix + "8";
        // Title menu entries, drawn by paintGameMenu.
        this.menuLabels = new String[] { "开始游戏", "继续", "游戏音效", "帮助", "关于", "退出" };
        // One objective line per hint id (questStep), shown on menu page 6.
        this.helpLines = new String[15];
        for (int i = 0; i < this.helpLines.length; i++) {
            this.helpLines[i] = "目标 " + i;
        }
        // Item ids 0-9 as useItemOnHero and useItemOnPartner apply them: names, effects, prices.
        this.achievementNames = new String[] { "草药", "回复剂", "大回复剂", "魔力露", "冰晶露", "大魔力露", "光之草", "圣之叶", "体力果", "力量果" };
        this.achievementHints = new String[] { "HP+200", "HP+400", "HP+1000", "MP+100", "MP+300", "MP+1000", "HP/MP+600", "HP/MP全满", "体力+5", "攻击+5" };
        this.itemPrices = new int[] { 20, 50, 120, 30, 80, 200, 150, 300, 500, 500 };
        // Skill kind names: hero kinds 0-3, partner kinds 0-2.
        this.towerNames = new String[] { "雷切", "焰爆", "灵魂吸取", "封印" };
        this.towerInfo = new String[] { "生命精灵", "冰岚", "暴风雪" };
        this.equipNames = new String[] { "一阶", "二阶", "三阶", "四阶", "五阶", "六阶", "七阶" };
        this.digitNames = new String[] { "零", "一", "二", "三", "四", "五", "六", "七" };
        // Experience for the next level, by level (RpgCanvas's table); the level cap is 30.
        this.expRequired = new int[] { 0, 10, 25, 45, 75, 120, 185, 275, 395, 550, 745, 985, 1275, 1600, 2025, 2495, 3035, 3650, 4345, 5125, 5995, 6960, 8025, 9195, 10475, 11870, 13385, 15025, 16795, 18700, 20700 };
        this.walkFrames = new byte[] { 0, 1, 2, 1 };
        this.portraitLines = new byte[][] { {}, {} };
        this.heroWeaponTable = new int[] { 0, 5, 10, 18, 28, 40, 55 };
        this.heroArmorTable = new int[] { 0, 3, 6, 10, 15, 21, 28 };
        this.partnerWeaponTable = new int[] { 0, 5, 10, 18, 28, 40, 55 };
        this.partnerArmorTable = new int[] { 0, 3, 6, 10, 15, 21, 28 };
        this.weaponCosts = new int[] { 200, 500, 1000, 2000, 4000, 8000 };
        this.armorCosts = new int[] { 150, 400, 800, 1600, 3200, 6400 };
        this.thunderCutCosts = new int[] { 100, 300, 600, 1200, 2400, 4800, 9600 };
        this.flameBurstCosts = new int[] { 100, 300, 600, 1200, 2400, 4800, 9600 };
        this.lifeSpiritCosts = new int[] { 100, 300, 600, 1200, 2400, 4800, 9600 };
        this.iceMistCosts = new int[] { 200, 600, 1200, 2400, 4800 };
        this.blizzardCosts = new int[] { 200, 600, 1200, 2400, 4800 };
        // Energy cost by skill id: hero 0-6 strike, 7-13 flame, 14 absorb, 15 special (which
        // spends full energy anyway); partner 0-6 heal, 7-11 ice, 12-16 blizzard.
        this.heroEnergyCosts = new int[] { 8, 10, 12, 15, 18, 22, 26, 10, 12, 15, 18, 22, 26, 30, 5, 80 };
        this.partnerEnergyCosts = new int[] { 10, 12, 15, 18, 22, 26, 30, 12, 15, 18, 22, 26, 20, 25, 30, 35, 40 };
        this.eventTable = new int[11][4];
        this.activeIds = new int[11];
        this.flags = new byte[33];
        this.itemFlags = new byte[20];
        this.savedYears = new int[2];
        this.savedMonths = new byte[2];
        this.savedDays = new byte[2];
        this.itemCounts = new byte[12];
        this.inventory = new Vector();
        this.slotsA = new int[16][5];
        this.slotsB = new int[17][5];
        this.unitStats = new int[2][23];
        this.effectPool = new int[3][11];
        this.projectileX = new int[2];
        this.projectileY = new int[2];
        this.projectileFrame = new byte[2];
        this.saveExists = new boolean[2];
        resetGame();
        loadSound();
        loadConfig();
        loadSlots();
        this.phase = -3;
    }

    /** Opens the title menu on its first entry. */
    private void openMainMenu() {
        this.menuIndex = 0;
    }

    private void sendPrimarySms() {
        try {
            MessageConnection messageConnection = (MessageConnection)Connector.open(serviceAddress);
            TextMessage textMessage =
                (TextMessage)messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setAddress(serviceAddress);
            textMessage.setPayloadText(purchaseCode1);
            messageConnection.send(textMessage);

            messageSent = true;
            phase = 2;
            if (messageConnection != null) {
                try {
                    messageConnection.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
       catch (Exception e) {
            errorState = 2;
        }
    }

    private void sendScoreSms() {
        try {
            MessageConnection messageConnection = (MessageConnection)Connector.open(serviceAddress);
            TextMessage textMessage =
                (TextMessage)messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setAddress(serviceAddress);
            textMessage.setPayloadText(purchaseCode2);
            messageConnection.send(textMessage);

            phase = 2;
            if (stage == 13 || stage == 14) {
                money += 20000;
            } else {
                money += 3000;
            }
            if (messageConnection != null) {
                try {
                    messageConnection.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
       catch (Exception e) {
            errorState = 2;
        }
    }

    private void sendRegisterSms() {
        try {
            MessageConnection messageConnection = (MessageConnection)Connector.open(serviceAddress);
            TextMessage textMessage =
                (TextMessage)messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setAddress(serviceAddress);
            textMessage.setPayloadText(purchaseCode3);
            messageConnection.send(textMessage);

            if (!extraFlag) {
                extraFlag = true;
                phase = 2;
                if (level < 10)
                    cooldown = 10;
                else
                    cooldown = 3 + level;
            }
            if (messageConnection != null) {
                try {
                    messageConnection.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
       catch (Exception e) {
            errorState = 2;
        }
    }

    private void purchaseForMap10() {
        try {
            MessageConnection messageConnection = (MessageConnection)Connector.open(serviceAddress);
            TextMessage textMessage =
                (TextMessage)messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setAddress(serviceAddress);
            textMessage.setPayloadText(option1Text);
            messageConnection.send(textMessage);

            selected[0] = 1;
            phase = 2;
            moving = false;
            if (messageConnection != null) {
                try {
                    messageConnection.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
       catch (Exception e) {
            errorState = 2;
        }
    }

    private void purchaseForMap19() {
        try {
            MessageConnection messageConnection = (MessageConnection)Connector.open(serviceAddress);
            TextMessage textMessage =
                (TextMessage)messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setAddress(serviceAddress);
            textMessage.setPayloadText(option2Text);
            messageConnection.send(textMessage);

            selected[1] = 1;
            phase = 2;
            moving = false;
            if (messageConnection != null) {
                try {
                    messageConnection.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
       catch (Exception e) {
            errorState = 2;
        }
    }

    private void purchaseForMap17() {
        try {
            MessageConnection messageConnection = (MessageConnection)Connector.open(serviceAddress);
            TextMessage textMessage =
                (TextMessage)messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setAddress(serviceAddress);
            textMessage.setPayloadText(option3Text);
            messageConnection.send(textMessage);

            selected[2] = 1;
            phase = 2;
            moving = false;
            if (messageConnection != null) {
                try {
                    messageConnection.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
       catch (Exception e) {
            errorState = 2;
        }
    }

    private void purchaseForMap18() {
        try {
            MessageConnection messageConnection = (MessageConnection)Connector.open(serviceAddress);
            TextMessage textMessage =
                (TextMessage)messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setAddress(serviceAddress);
            textMessage.setPayloadText(option4Text);
            messageConnection.send(textMessage);

            selected[3] = 1;
            phase = 2;
            moving = false;
            if (messageConnection != null) {
                try {
                    messageConnection.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
       catch (Exception e) {
            errorState = 2;
        }
    }

    private void purchaseForMap27() {
        try {
            MessageConnection messageConnection = (MessageConnection)Connector.open(serviceAddress);
            TextMessage textMessage =
                (TextMessage)messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setAddress(serviceAddress);
            textMessage.setPayloadText(option5Text);
            messageConnection.send(textMessage);

            selected[4] = 1;
            phase = 2;
            moving = false;
            if (messageConnection != null) {
                try {
                    messageConnection.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
       catch (Exception e) {
            errorState = 2;
        }
    }

    private static final int CHAR_GRANDPA = 0;


    /*
    * Loads per-level tile maps from resources, draws a scrolling base layer with an overlay layer on
    * top, animates certain tile values, runs a small pool of moving effect sprites and sets player
    * stats and level state back to their starting values. loadMap and loadOverlay fill the arrays for
    * the current level. initView places the player and reads the map size from tileMap. updateCamera
    * turns the player position into offsetX and offsetY. drawBackground and drawForeground both draw with
    * those offsets and share animCounter, so tile animation speed depends on how many tiles both
    * passes visit.
    */


    /**
     * Takes the first free slot and starts it moving 10 pixels left and 10 down per draw. When all
     * four slots are busy, the request is silently dropped.
     */
    private void addEffect(int x, int y) {
        for (int i = 0; i < 4; i++) {
            if (this.effects[i][2] == -1) {
                this.effects[i][0] = x;
                this.effects[i][1] = y;
                this.effects[i][2] = 1;
                this.effects[i][3] = -10;
                this.effects[i][4] = 10;
                return;
            }
        }
    }


    /**
     * Each active effect is moved before it is drawn, so it first appears one step away from where
     * addEffect placed it. randomBelow(3) * 36 shifts the image by 0, 36 or 72 pixels, so the
     * 36x37 clip shows one of three frames picked at random on each draw.
     */
    private void drawTitleEffects(Graphics g) {
        for (int i = 0; i < 4; i++) {
            if (this.effects[i][2] != -1) {
                this.effects[i][0] += this.effects[i][3];
                this.effects[i][1] += this.effects[i][4];
                g.setClip(this.effects[i][0], this.effects[i][1], 36, 37);
                g.drawImage(effectImage, this.effects[i][0] - randomBelow(3) * 36, this.effects[i][1], Graphics.TOP | Graphics.LEFT);
                // free the slot once the effect leaves the screen
                if (this.effects[i][0] < -36 || this.effects[i][1] > 208) {
                    this.effects[i][2] = -1;
                }
            }
        }
        // Restores the full 208x208 clip that every drawing method here assumes when it returns.
        g.setClip(0, 0, 208, 208);
    }


    private int randomBelow(int bound) {
        // The remainder lies strictly between -bound and bound, so abs gives 0 to bound-1. For
        // example, nextInt -7 with bound 3 gives -1, then 1. A bound of 0 throws
        // ArithmeticException.
        return Math.abs(this.random.nextInt() % bound);
    }


    public final void startGame() {
        // Each call starts another thread on this Runnable. The field keeps only the most recent
        // one.
        this.thread = new Thread(this);
        this.thread.start();
    }


    private static final long now() {
        return System.currentTimeMillis();
    }


    private static Image loadImage(String path) {
        try {
            // Returns null when loading fails, after logging the path, so callers must handle a
            // missing image. Only IOException is caught here.
            return Image.createImage(path);
        } catch (IOException e) {
            System.out.println("createImage is Exception:" + e.getMessage() + "." + path);
        }
        return null;
    }


    private void drawScroll(Graphics g, byte side) {
        // Side 1 draws at x 2; any other value draws at x 188.
        int arrowX = side == 1 ? 2 : 188;
        g.setClip(arrowX, 195, 18, 11);
        // Shifting the image left by arrowFrame shows either its first or its second 18-pixel
        // frame in the clip. Every draw advances the frame: 0, 18, back to 0.
        g.drawImage(this.arrowImage, arrowX - this.arrowFrame, 195, Graphics.TOP | Graphics.LEFT);
        this.arrowFrame += 18;
        if (this.arrowFrame >= 36) {
            this.arrowFrame = 0;
        }
        g.setClip(0, 0, 208, 208);
    }


    /**
     * Clears only input flags and animation or dialog counters. Level data, stats and maps are
     * left as they are.
     */
    private void resetState() {
        this.exiting = false;
        this.keyPending = false;
        this.menuIndex = 0;
        this.viewMode = 0;
        this.moveStep = 0;
        this.animCounter = 0;
        this.saveChoice = 0;
        this.statusTab = 0;
        this.menuCursor = 0;
        this.menuPage = 0;
        this.choice = 0;
        this.money = 0;
        this.stepCounter = 0;
    }


    /**
     * Needs forcedWalkDone, itemFlags, flags, itemCounts, messages, enemies (at least 15 rows)
     * and objects (at least 17 rows) to be allocated first; a null array here throws
     * NullPointerException.
     */
    private void resetGame() {
        for (int i = 0; i < this.forcedWalkDone.length; i++) {
            this.forcedWalkDone[i] = false;
        }
        for (int i = 0; i < this.itemFlags.length; i++) {
            this.itemFlags[i] = 0;
        }
        for (int i = 0; i < this.flags.length; i++) {
            this.flags[i] = 0;
        }
        for (int i = 0; i < this.itemCounts.length; i++) {
            this.itemCounts[i] = 0;
        }
        // Column 0 is set to -1 in the first 15 enemy rows and the first 17 object rows; any rows
        // beyond those keep their old values.
        for (int i = 0; i < 15; i++) {
            this.slotsA[i][0] = -1;
        }
        for (int i = 0; i < 17; i++) {
            this.slotsB[i][0] = -1;
        }
        this.gameCleared = false;
        this.endingWipeWidth = 0;
        this.questStep = 0;
        this.partnerArmorLevel = 0;
        this.partnerWeaponLevel = 0;
        this.heroArmorLevel = 0;
        this.heroWeaponLevel = 0;
        // Each current value starts equal to its maximum, so hp, mp, stamina and gold begin full.
        this.attackPower = 10;
        this.magicPower = 12;
        this.vitality = 9;
        this.partnerVitality = 13;
        this.maxHp = 108;
        this.hp = 108;
        this.partnerMaxHp = 129;
        this.partnerHp = 129;
        this.heroEnergyMax = 80;
        this.heroEnergy = 80;
        this.partnerEnergyMax = 200;
        this.partnerEnergy = 200;
        this.partnerExperience = 0;
        this.experience = 0;
        this.level = 1;
        this.partnerLevel = 3;
        this.inventory.removeAllElements();
        this.heroSkillLevels = new byte[][] { { 0, 1, 2, 3 }, { 0, 0, 1, 0 } };
        this.partnerSkillLevels = new byte[][] { { 0, 1, 2 }, { 1, 1, 0 } };
        this.partnerSkillCount = 0;
        this.heroSkillCount = 0;
        addPassive(14);
        addActive(0);
        addActive(7);
        this.questionIndex = 0;
        this.quizScore = 0;
        this.quizStep = 0;
        this.quizPlayed = false;
        this.extraFlag = false;
        this.messageSent = false;
        // A new array replaces the old inventory, so any other reference to the previous array no
        // longer sees changes.
        this.selected = new byte[5];
        this.cooldown = 10;
    }


    private void initView() {
        // Tile to pixel is a plain multiply by 16, so start tile 3 becomes pixel 48.
        this.playerX = tileToPixel(this.targetX, (byte) 0);
        this.playerY = tileToPixel(this.targetY, (byte) 1);
        // Width is taken from row 0 alone, so every row is assumed to be as long as the first.
        // tileMap must already be loaded.
        this.mapWidth = this.tileMap[0].length;
        this.mapHeight = this.tileMap.length;
        this.animPhase = 1;
    }


    private void drawBackground(Graphics g) {
        // Outer loop walks columns and inner loop walks rows, matching tileMap[row][column]
        // through the [row][col] indexing.
        for (int col = 0; col < this.mapWidth; col++) {
            for (int row = 0; row < this.mapHeight; row++) {
                int screenX = tileToPixel(col, (byte) 0) + this.offsetX;
                int screenY = tileToPixel(row, (byte) 1) + this.offsetY;
                // Skips any tile that would not overlap the visible 208x208 area.
                if ((screenX <= -16) || (screenX >= 208) || (screenY <= -16) || (screenY >= 208)) {
                    continue;
                }
                g.setClip(screenX, screenY, 16, 16);
                int sheetRow = tileSheetRow(this.tileMap, row, col);
                // Example: tile 45 is in sheet row 2, so the image is drawn 64 pixels left ((45 -
                // 40 - 1) * 16) and 32 pixels up, and the 16x16 clip shows that one cell. A value
                // of 0 moves the image 16 pixels right of the clip, so nothing is drawn.
                g.drawImage(this.tileImage, screenX - ((this.tileMap[row][col] - sheetRow * 20 - 1) * 16), screenY - sheetRow * 16, Graphics.TOP | Graphics.LEFT);
                switch (this.stage) {
                    // Level 21 calls moveDown for every visible tile until forcedWalkDone[1] is set.
                    // It has no break, so it then also runs the tile animation shared with levels
                    // 0, 7 and 19.
                    case 21:
                        if (!this.forcedWalkDone[1]) {
                            moveDown();
                        }
                    case 0:
                    case 7:
                    case 19:
                        // animated tiles
                        this.animCounter = (byte) (this.animCounter + 1);
                        if ((this.tileMap[row][col] == 172) && (this.animCounter % 4 == 0)) {
                            this.tileMap[row][col] = 173;
                        } else if ((this.tileMap[row][col] == 173) && (this.animCounter % 4 == 0)) {
                            this.tileMap[row][col] = 172;
                        }
                        // Three values cycle 73 to 74 to 174 and back to 73. Each value is checked
                        // in its own branch, so a tile moves at most one step per visit.
                        if ((this.tileMap[row][col] == 73) && (this.animCounter % 2 == 0)) {
                            this.tileMap[row][col] = 74;
                        } else if ((this.tileMap[row][col] == 74) && (this.animCounter % 2 == 0)) {
                            this.tileMap[row][col] = 174;
                        } else if ((this.tileMap[row][col] == 174) && (this.animCounter % 2 == 0)) {
                            this.tileMap[row][col] = 73;
                        }
                        if (this.animCounter > 20) {
                            this.animCounter = 0;
                        }
                        break;
                    case 4:
                        // Level 4 calls moveRight for every visible tile until forcedWalkDone[0] is
                        // set; level 27 does the same with moveUp and forcedWalkDone[2].
                        if (!this.forcedWalkDone[0]) {
                            moveRight();
                        }
                        break;
                    case 11:
                    case 12:
                        this.animCounter = (byte) (this.animCounter + 1);
                        if ((this.tileMap[row][col] == 106) && (this.animCounter % 4 == 0)) {
                            this.tileMap[row][col] = 107;
                        } else if ((this.tileMap[row][col] == 107) && (this.animCounter % 4 == 0)) {
                            this.tileMap[row][col] = 106;
                        }
                        if (this.animCounter > 20) {
                            this.animCounter = 0;
                        }
                        break;
                    case 27:
                        if (!this.forcedWalkDone[2]) {
                            moveUp();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        g.setClip(0, 0, 208, 208);
    }


    private void drawForeground(Graphics g) {
        for (int col = 0; col < this.mapWidth; col++) {
            for (int row = 0; row < this.mapHeight; row++) {
                int screenX = tileToPixel(col, (byte) 0) + this.offsetX;
                int screenY = tileToPixel(row, (byte) 1) + this.offsetY;
                if ((screenX <= -16) || (screenX >= 208) || (screenY <= -16) || (screenY >= 208)) {
                    continue;
                }
                g.setClip(screenX, screenY, 16, 16);
                int sheetRow = tileSheetRow(this.overlayMap, row, col);
                // The overlay uses the same sheet lookup as the base layer. Overlay cells holding
                // 0 draw nothing, so the base tiles show through.
                g.drawImage(this.tileImage, screenX - ((this.overlayMap[row][col] - sheetRow * 20 - 1) * 16), screenY - sheetRow * 16, Graphics.TOP | Graphics.LEFT);
                switch (this.stage) {
                    case 11:
                    case 12:
                        // The overlay shares animCounter with drawBackground, so this pass carries on
                        // from wherever the base pass left the count.
                        this.animCounter = (byte) (this.animCounter + 1);
                        if ((this.overlayMap[row][col] == 7) && (this.animCounter % 2 == 0)) {
                            this.overlayMap[row][col] = 8;
                        } else if ((this.overlayMap[row][col] == 8) && (this.animCounter % 2 == 0)) {
                            this.overlayMap[row][col] = 7;
                        }
                        if (this.animCounter > 20) {
                            this.animCounter = 0;
                        }
                        break;
                    case 23:
                    case 26:
                    case 27:
                        this.animCounter = (byte) (this.animCounter + 1);
                        if ((this.overlayMap[row][col] == 140) && (this.animCounter % 2 == 0)) {
                            this.overlayMap[row][col] = 160;
                        } else if ((this.overlayMap[row][col] == 160) && (this.animCounter % 2 == 0)) {
                            this.overlayMap[row][col] = 140;
                        }
                        if (this.animCounter > 20) {
                            this.animCounter = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        g.setClip(0, 0, 208, 208);
    }


    private void loadMap(String name) {
        // Resource path is /map/name/name followed by the level and .bin; name "m" on level 4
        // reads /map/m/m4.bin. The file holds a row count and a column count as big-endian shorts,
        // then rows * columns shorts in row order.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/map/" + name + "/" + name + this.stage + ".bin"));
        try {
            // mapRows and mapCols are also overwritten by loadOverlay, so they describe whichever
            // map was loaded last.
            this.mapRows = in.readShort();
            this.mapCols = in.readShort();
            this.tileMap = new short[this.mapRows][this.mapCols];
            for (int row = 0; row < this.mapRows; row++) {
                for (int col = 0; col < this.mapCols; col++) {
                    this.tileMap[row][col] = in.readShort();
                }
            }
            in.close();
        } catch (Exception e) {
            System.out.println("readMap's Exception:" + e.getMessage());
        }
    }


    private void loadOverlay(String name) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/map/" + name + "/" + name + this.stage + ".bin"));
        try {
            this.mapRows = in.readShort();
            this.mapCols = in.readShort();
            // Same file layout as loadMap but stored in overlayMap. The overlay is expected to
            // have the same size as the base map, because both draw loops use mapWidth and
            // mapHeight from tileMap.
            this.overlayMap = new short[this.mapRows][this.mapCols];
            for (int row = 0; row < this.mapRows; row++) {
                for (int col = 0; col < this.mapCols; col++) {
                    this.overlayMap[row][col] = in.readShort();
                }
            }
            in.close();
        } catch (Exception e) {
            System.out.println("readMap's Exception:" + e.getMessage());
        }
    }


    // row of the tile sheet holding the given tile; each row has 20 tiles
    private static int tileSheetRow(short[][] map, int row, int col) {
        // Values outside 1 to 280, including 0, fall through to row 0. Example: 45 lies in 41 to
        // 60, so the result is 2.
        int sheetRow = 0;
        if (map[row][col] >= 1 && map[row][col] <= 20) {
            sheetRow = 0;
        } else if (map[row][col] >= 21 && map[row][col] <= 40) {
            sheetRow = 1;
        } else if (map[row][col] >= 41 && map[row][col] <= 60) {
            sheetRow = 2;
        } else if (map[row][col] >= 61 && map[row][col] <= 80) {
            sheetRow = 3;
        } else if (map[row][col] >= 81 && map[row][col] <= 100) {
            sheetRow = 4;
        } else if (map[row][col] >= 101 && map[row][col] <= 120) {
            sheetRow = 5;
        } else if (map[row][col] >= 121 && map[row][col] <= 140) {
            sheetRow = 6;
        } else if (map[row][col] >= 141 && map[row][col] <= 160) {
            sheetRow = 7;
        } else if (map[row][col] >= 161 && map[row][col] <= 180) {
            sheetRow = 8;
        } else if (map[row][col] >= 181 && map[row][col] <= 200) {
            sheetRow = 9;
        } else if (map[row][col] >= 201 && map[row][col] <= 220) {
            sheetRow = 10;
        } else if (map[row][col] >= 221 && map[row][col] <= 240) {
            sheetRow = 11;
        } else if (map[row][col] >= 241 && map[row][col] <= 260) {
            sheetRow = 12;
        } else if (map[row][col] >= 261 && map[row][col] <= 280) {
            sheetRow = 13;
        }
        return sheetRow;
    }


    private static int tileToPixel(int value, byte axis) {
        // Both axes scale by 16; an axis other than 0 or 1 returns 0.
        int pixel = 0;
        switch (axis) {
            case 0:
                pixel = value * 16;
                break;
            case 1:
                pixel = value * 16;
        }
        return pixel;
    }


    private static int pixelToTile(int value, byte axis) {
        // Integer division truncates toward zero, so pixels -15 to 15 all map to tile 0.
        int tile = 0;
        switch (axis) {
            case 0:
                tile = value / 16;
                break;
            case 1:
                tile = value / 16;
        }
        return tile;
    }


    // keep the player centred unless the view is at a map edge
    private void updateCamera() {
        // Horizontal re-centring happens only while the player's tile is from 6 to mapWidth - 8.
        // On a 20-wide map that is tiles 6 to 12; outside that range offsetX keeps its last value,
        // so the view stops at the edge.
        if ((pixelToTile(this.playerX, (byte) 0) >= 6) && (pixelToTile(this.playerX, (byte) 0) <= this.mapWidth - 2 - 6)) {
            // Puts the player at x 96 on screen. Example: playerX 160 gives offsetX -64.
            this.offsetX = (96 - this.playerX);
        }
        // Vertical tracking tests the tile under the player's lower half (playerY + 16), from 7 to
        // mapHeight - 7.
        if ((pixelToTile(this.playerY + 16, (byte) 1) >= 7) && (pixelToTile(this.playerY + 16, (byte) 1) <= this.mapHeight - 2 - 6 + 1)) {
            this.offsetY = (96 - this.playerY);
        }
    }


    /*
    * Decides whether the player may step onto a map tile, and while testing it fires the current
    * stage's exits, gates, story dialogs, pickups and the battle start. A call first rejects off-map
    * coordinates. It then runs the stage's exit and trigger rules, which may change stage, phase,
    * flags and the target position. Next it rejects tiles whose base or overlay id is on the blocking
    * list of the stage's tileset. Finally it rejects tiles one row below an active event and runs
    * that event's reaction. All of this works through fields shared with the rest of the canvas:
    * phase picks what runs next, flags and itemFlags record story and pickup progress, and money,
    * itemCounts and inventory hold the player's goods.
    */


    /**
     * Returns true only when the target is on the map, carries no blocking id and is not directly
     * below an active event. Exit and trigger rules run before the tile test, so a step can change
     * stage or phase even when the method then returns false.
     */
    private boolean isWalkable(int tileX, int tileY) {
		if ((tileX < 0) ||
			(tileX >= mapWidth) ||
			(tileY < 0) ||
			(tileY >= mapHeight)) {
			// Off-map targets stop here, before any trigger runs, so every exit tile has to lie
			// inside the map; for example, stage 0's south exit uses the last row, mapHeight - 1.
			return false;
		}

		// Tileset used by the current stage
		int category = 0;
		// Stages not listed keep category 0. Example: stage 12 maps to category 1, so
		// TILES_BLOCK[1] decides its walls. The category is fixed here, before the exit rules
		// below can change stage.
		switch (stage) {
		case 0:
		case 7:
		case 19:
		case 21:
			category = 0;
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
		case 13:
		case 14:
		case 15:
		case 16:
		case 22:
		case 28:
			category = 2;
			break;
		case 9:
		case 10:
		case 17:
		case 18:
			category = 3;
			break;
		case 11:
		case 12:
			category = 1;
			break;
		case 20:
		case 24:
		case 25:
			category = 5;
			break;
		case 23:
		case 26:
		case 27:
			category = 4;
			break;
		}

		// Tile ids that block movement, per tileset
		final short TILES_BLOCK[][] = {
		{ 1, 2, 6, 7, 8, 9, 13, 14, 16, 17, 21, 22, 23, 26, 27, 28, 29, 30,
		  33, 34, 35, 36, 37, 42, 43, 46, 49, 50, 53, 55, 61, 62, 63, 64,
		  65, 66, 77, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111,
		  112, 113, 114, 121, 122, 123, 124, 125, 126, 127, 128, 138, 143,
		  144, 145, 149, 150, 151, 152, 153, 154, 161, 162, 163, 164, 165,
		  166, 167, 170, 171, 172, 173, 176, 194, 195, 196, 197, 199, 200,
		  201, 205, 206, 207, 208, 212, 213
		},
		{ 2, 9, 15, 19, 20, 21, 23, 27, 28, 29, 32, 33, 39, 40, 42, 47, 48,
		  49, 50, 51, 52, 53, 54, 60, 61, 63, 64, 65, 67, 68, 69, 71, 72,
		  74, 76, 80, 84, 92, 93, 94, 96, 99, 100, 101, 103, 104, 106, 107,
		  109, 110, 112, 113, 128, 129, 130, 131, 132, 133, 134, 135, 136,
		  137, 138, 139, 140, 141, 142, 143, 145, 146, 147, 148, 149, 150,
		  154, 155, 156, 157, 158, 159, 161, 162, 163, 165, 166, 167, 174,
		  180, 181, 182, 183, 185, 186, 187, 191, 194, 195, 196, 201, 202,
		  203, 205, 206, 207, 209, 211, 212, 214, 215, 216, 217, 218, 219,
		  220, 223, 230, 231, 234, 235, 236, 237, 238, 239, 240
		},
		{ 2, 3, 7, 8, 9, 11, 12, 19, 20, 23, 24, 25, 26, 27, 28, 29, 30,
		  31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 43, 44, 45, 46, 50,
		  51, 52, 53, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68,
		  69, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 89,
		  90, 91, 92, 93, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106,
		  107, 109, 110, 111, 112, 113, 115, 116, 117, 118, 120, 124, 125,
		  126, 128, 129, 130, 136, 137, 138, 139, 141, 142, 143, 144, 145,
		  146, 147, 157, 158, 159, 160
		},
		{ 1, 2, 7, 8, 12, 13, 27, 28, 29, 32, 33, 34, 35, 36, 39, 40, 48,
		  49, 52, 54, 55, 56, 57, 58, 72, 73, 74, 75, 76, 77, 88, 89, 92,
		  93, 94, 95, 96, 97, 121, 124, 128, 129, 130, 131, 134, 135, 136
		},
		{ 1, 2, 6, 7, 18, 19, 21, 22, 23, 26, 27, 38, 39, 42, 43, 46, 58,
		  59, 61, 62, 63, 64, 65, 69, 71, 72, 73, 74, 78, 79, 89, 90, 98,
		  99, 101, 102, 103, 105, 106, 109, 110, 118, 119, 122, 125, 127,
		  128, 129, 130, 139, 140, 141, 142, 145, 146, 147, 148, 149, 150,
		  152, 154, 159, 160, 167, 168, 170, 171, 172, 173, 174, 175, 176
		},
		{ 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 16, 19, 20, 21, 23, 24, 25,
		  26, 28, 30, 35, 36, 37, 38, 39, 40
		}
		};

		// Both layers are read because a tile blocks when either its base id or its overlay id is
		// on the list.
		short tileId = tileMap[tileY][tileX];
		short overlayId = overlayMap[tileY][tileX];

		// Exits and triggers of the current stage
		switch (stage) {
		// Each exit sets the new stage, calls setTargetPosition with an arrival tile and a byte
		// from 0 to 3, sets level to 1, stops music when soundOn is set, and enters phase 5.
		// Arrival tiles pair with the opposite exit: leaving stage 1 at (7,12) lands on (25,18) of
		// stage 0, the tile that leads back into stage 1.
		case 0:
			// The south exit spans x 16 to 18 on the last row and also needs facing == 2. Without
			// itemFlags[2], which only the stage-1 pickup of 100 sets, it gives blockReason 0
			// instead of moving.
			if ((tileX >= 16) &&
				(tileX <= 18) &&
				(tileY >= mapHeight - 1) &&
				(facing == 2)) {
				if (itemFlags[2] == 1) {
					stage = 7;
					setTargetPosition(9, 0, (byte) 2);
					homeMode = 1;
					if (soundOn) stopMusic();
					phase = 5;
					questStep = 2;
				} else {
					blockReason = 0;
					phase = 17;
				}
			} else if ((tileX == 26) && (tileY == 5)) {
				stage = 4;
				setTargetPosition(5, 10, (byte) 0);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			} else if ((tileX == 4) && (tileY == 4)) {
				stage = 6;
				setTargetPosition(8, 10, (byte) 0);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			} else if ((tileX == 3) && (tileY == 12)) {
				stage = 5;
				setTargetPosition(5, 16, (byte) 0);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			} else if ((tileX == 25) && (tileY == 18)) {
				stage = 1;
				setTargetPosition(7, 10, (byte) 0);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			} else if ((tileX == 10) && (tileY == 15)) {
				stage = 3;
				setTargetPosition(5, 10, (byte) 0);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			} else if ((tileX == 13) && (tileY == 15)) {
				stage = 2;
				setTargetPosition(5, 10, (byte) 0);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			}
			break;
		case 1:
			if (((tileX == 7) || (tileX == 8)) && (tileY == 12)) {
				stage = 0;
				setTargetPosition(25, 18, (byte) 2);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			}
			break;
		case 2:
			if ((tileX >= 4) && (tileX <= 6) && (tileY == 12)) {
				stage = 0;
				setTargetPosition(13, 15, (byte) 2);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			}
			break;
		case 3:
			if ((tileX >= 4) && (tileX <= 6) && (tileY == 12)) {
				stage = 0;
				setTargetPosition(10, 15, (byte) 2);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			}
			break;
		case 4:
			if ((tileX >= 4) && (tileX <= 6) && (tileY == 12)) {
				stage = 0;
				setTargetPosition(26, 5, (byte) 2);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			}
			break;
		case 5:
			if ((tileX >= 4) && (tileX <= 6) && (tileY == 18)) {
				stage = 0;
				setTargetPosition(3, 12, (byte) 2);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			}
			break;
		case 6:
			if ((tileX >= 7) && (tileX <= 9) && (tileY == 12)) {
				stage = 0;
				setTargetPosition(4, 4, (byte) 2);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			}
			break;
		case 7:
			if ((tileX >= 8) && (tileX <= 10) && (tileY == 0)) {
				stage = 0;
				setTargetPosition(17, 23, (byte) 0);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			} else if ((tileX == 12) && (tileY == 14)) {
				stage = 8;
				setTargetPosition(5, 10, (byte) 0);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			} else if ((tileX >= 5) && (tileX <= 7) && (tileY == 26)) {
				// flags[4] reaches 2 through the first stage-8 talk; below that the passage gives
				// blockReason 1.
				if (flags[4] >= 2) {
					stage = 9;
					setTargetPosition(4, 0, (byte) 2);
					homeMode = 1;
					if (soundOn) stopMusic();
					phase = 5;
				} else {
					blockReason = 1;
					phase = 17;
				}
			}
			break;
		case 8:
			if ((tileX >= 4) && (tileX <= 6) && (tileY == 12)) {
				stage = 7;
				setTargetPosition(12, 14, (byte) 2);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			}
			break;
		case 9:
			if ((tileX >= 3) && (tileX <= 5) && (tileY == 0)) {
				stage = 7;
				setTargetPosition(6, 24, (byte) 0);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			} else if ((tileX == 21) && (tileY >= 26) && (tileY <= 28)) {
				// flags[3] reaches 2 only through the second stage-1 talk, and that talk itself
				// needs flags[4] == 3.
				if (flags[3] >= 2) {
					stage = 10;
					setTargetPosition(0, 3, (byte) 3);
					homeMode = 1;
					if (soundOn) stopMusic();
					phase = 5;
				} else {
					blockReason = 2;
					phase = 17;
				}
			}
			break;
		case 10:
			if ((tileX == 0) && (tileY >= 3) && (tileY <= 5)) {
				stage = 9;
				setTargetPosition(21, 26, (byte) 1);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			} else if ((tileX >= 14) && (tileX <= 16) && (tileY == 20)) {
				// A zero selected[0] gives phase 28 with errorState 0 and leaves stage unchanged.
				if (selected[0] != 0) {
					stage = 11;
					setTargetPosition(18, 0, (byte) 2);
					homeMode = 1;
					if (soundOn) stopMusic();
					phase = 5;
				} else {
					phase = 28;
					errorState = 0;
				}
			}
			break;
		case 11:
			if ((tileX == 23) && (tileY == 24)) {
				stage = 13;
				setTargetPosition(6, 23, (byte) 0);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			} else if ((tileX == 12) && (tileY == 8)) {
				stage = 15;
				setTargetPosition(5, 10, (byte) 0);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			} else if ((tileX == 29) && (tileY == 8)) {
				stage = 14;
				setTargetPosition(8, 10, (byte) 0);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			} else if ((tileX >= 20) && (tileX <= 22) && (tileY == 29)) {
				stage = 12;
				setTargetPosition(21, 0, (byte) 2);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			} else if ((tileX == 13) && (tileY == 15)) {
				stage = 28;
				setTargetPosition(5, 10, (byte) 0);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			} else if ((tileX >= 17) && (tileX <= 19) && (tileY == 0)) {
				stage = 10;
				setTargetPosition(15, 19, (byte) 0);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			} else if ((tileX == 11) && (tileY == 28)) {
				// Fires once: flags[32] moves from 1, set by the first stage-19 talk, to 2, which
				// lets the next stage-19 talk hand over item 9.
				if (flags[32] == 1) {
					dialogStart = 11;
					dialogEnd = 13;
					speakerIndex = 0;
					dialogMode = 0;
					phase = 15;
					flags[32] = 2;
				}
			}
			break;
		case 12:
			if ((tileX == 26) && (tileY == 6)) {
				stage = 16;
				setTargetPosition(5, 10, (byte) 0);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			} else if ((tileX == 34) && (tileY >= 16) && (tileY <= 18)) {
				// flags[9] counts talks; the stage-11 and stage-16 talks each add 1 only once,
				// guarded by flags[10] and flags[12].
				if (flags[9] >= 3) {
					stage = 17;
					setTargetPosition(0, 5, (byte) 3);
					homeMode = 1;
					if (soundOn) stopMusic();
					phase = 5;
				} else {
					blockReason = 3;
					phase = 17;
				}
			} else if ((tileX >= 20) && (tileX <= 22) && (tileY == 0)) {
				stage = 11;
				setTargetPosition(21, 27, (byte) 0);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			} else if ((tileX >= 24) && (tileX <= 26) && (tileY == 29)) {
				// The same flags[19] >= 1 check guards the matching passage in stage 19, which
				// uses blockReason 6; passing through here sets questStep 13.
				if (flags[19] >= 1) {
					stage = 18;
					setTargetPosition(10, 0, (byte) 2);
					homeMode = 1;
					if (soundOn) stopMusic();
					phase = 5;
					questStep = 13;
				} else {
					blockReason = 5;
					phase = 17;
				}
			} else if ((tileX >= 24) && (tileX <= 26) && (tileY == 28)) {
				// The row just before the exit plays a one-time dialog, marked by setting
				// flags[20] to 1.
				if ((flags[19] >= 1) && (flags[20] == 0)) {
					dialogStart = 9;
					dialogEnd = 9;
					speakerIndex = 0;
					portraitId = 1;
					dialogMode = 0;
					phase = 15;
					flags[20] = 1;
				}
			}
			break;
		case 13:
			if ((tileX >= 5) && (tileX <= 7) && (tileY == 25)) {
				stage = 11;
				setTargetPosition(23, 24, (byte) 2);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			}
			break;
		case 14:
			if ((tileX >= 7) && (tileX <= 9) && (tileY == 12)) {
				stage = 11;
				setTargetPosition(29, 8, (byte) 2);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			}
			break;
		case 15:
			if ((tileX >= 4) && (tileX <= 6) && (tileY == 12)) {
				stage = 11;
				setTargetPosition(12, 8, (byte) 2);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			}
			break;
		case 16:
			if ((tileX >= 4) && (tileX <= 6) && (tileY == 12)) {
				stage = 12;
				setTargetPosition(26, 6, (byte) 2);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			}
			break;
		case 17:
			if ((tileX == 0) && (tileY >= 5) && (tileY <= 7)) {
				// Going west: while flags[17] is non-zero, selected[2] is also required, otherwise
				// phase 28 follows; with flags[17] zero the exit is free.
				if ((flags[17] != 0) && (selected[2] != 0)) {
					stage = 12;
					setTargetPosition(34, 16, (byte) 1);
					homeMode = 1;
					if (soundOn) stopMusic();
					phase = 5;
				} else if (flags[17] != 0) {
					phase = 28;
					errorState = 0;
				} else {
					stage = 12;
					setTargetPosition(34, 16, (byte) 1);
					homeMode = 1;
					if (soundOn) stopMusic();
					phase = 5;
				}
			} else if (((tileX == 12) || (tileX == 13)) && (tileY == 0)) {
				stage = 19;
				setTargetPosition(3, 23, (byte) 0);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			} else if (((tileX == 12) || (tileX == 13)) && (tileY == 3)) {
				// Replays on every step onto these tiles while flags[13] is below 4; nothing in
				// this method raises flags[13].
				if (flags[13] < 4) {
					dialogStart = 0;
					dialogEnd = 0;
					speakerIndex = 0;
					dialogMode = 2;
					phase = 15;
				}
			}
			break;
		case 18:
			if ((tileX == 19) && (tileY >= 19) && (tileY <= 21)) {
				stage = 19;
				setTargetPosition(21, 23, (byte) 0);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			} else if ((tileX == 0) && (tileY >= 22) && (tileY <= 24)) {
				if (selected[3] != 0) {
					stage = 23;
					setTargetPosition(33, 20, (byte) 1);
					homeMode = 1;
					if (soundOn) stopMusic();
					phase = 5;
				} else {
					phase = 28;
					errorState = 0;
				}
			} else if ((tileX >= 9) && (tileX <= 11) && (tileY == 0)) {
				stage = 12;
				setTargetPosition(25, 28, (byte) 0);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			}
			break;
		case 19:
			if ((tileX == 6) && (tileY == 3)) {
				// Two checks in order: flags[15] must be exactly 3, otherwise blockReason 4; then
				// selected[1] must be non-zero, otherwise phase 28.
				if (flags[15] == 3) {
					if (selected[1] != 0) {
						stage = 20;
						setTargetPosition(9, 21, (byte) 0);
						homeMode = 1;
						if (soundOn) stopMusic();
						phase = 5;
					} else {
						phase = 28;
						errorState = 0;
					}
				} else {
					blockReason = 4;
					phase = 17;
				}
			} else if ((tileX == 2) && (tileY == 15)) {
				stage = 22;
				setTargetPosition(5, 10, (byte) 0);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			} else if (((tileX == 21) || (tileX == 22)) && (tileY == 24)) {
				if (flags[19] >= 1) {
					stage = 18;
					setTargetPosition(19, 19, (byte) 1);
					homeMode = 1;
					if (soundOn) stopMusic();
					phase = 5;
				} else {
					blockReason = 6;
					phase = 17;
				}
			} else if (((tileX == 3) || (tileX == 4)) && (tileY == 24)) {
				stage = 17;
				setTargetPosition(12, 0, (byte) 2);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			}
			break;
		case 20:
			if ((tileX == 15) && (tileY == 2)) {
				stage = 21;
				setTargetPosition(9, 3, (byte) 2);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			} else if ((tileX >= 8) && (tileX <= 10) && (tileY == 23)) {
				stage = 19;
				setTargetPosition(6, 3, (byte) 2);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			}
			break;
		case 21:
			if ((tileX == 9) && (tileY == 3)) {
				stage = 20;
				setTargetPosition(15, 3, (byte) 2);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			}
			break;
		case 22:
			if ((tileX >= 4) && (tileX <= 6) && (tileY == 12)) {
				stage = 19;
				setTargetPosition(2, 15, (byte) 2);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			}
			break;
		case 23:
			if ((tileX == 31) && (tileY == 3)) {
				stage = 24;
				setTargetPosition(31, 2, (byte) 2);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			} else if ((tileX == 17) && (tileY == 13)) {
				stage = 25;
				setTargetPosition(4, 2, (byte) 2);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			} else if ((tileX == 0) && (tileY >= 5) && (tileY <= 7)) {
				if (flags[22] >= 2) {
					stage = 26;
					setTargetPosition(24, 13, (byte) 1);
					homeMode = 1;
					if (soundOn) stopMusic();
					phase = 5;
				} else {
					blockReason = 7;
					phase = 17;
				}
			} else if ((tileX == 34) && (tileY >= 20) && (tileY <= 22)) {
				stage = 18;
				setTargetPosition(0, 22, (byte) 3);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			} else if ((tileX >= 15) && (tileX <= 19) && (tileY == 10)) {
				if ((flags[23] == 0) && (flags[24] == 0)) {
					dialogStart = 5;
					dialogEnd = 9;
					speakerIndex = 0;
					dialogMode = 2;
					phase = 15;
					flags[23] = 1;
				} else if ((flags[23] == 0) && (flags[24] == 1)) {
					dialogStart = 9;
					dialogEnd = 11;
					speakerIndex = 0;
					dialogMode = 2;
					phase = 15;
					flags[23] = 1;
				}
			} else if ((tileX >= 32) && (tileX <= 33) && (tileY == 7)) {
				if ((flags[23] == 0) && (flags[24] == 0)) {
					dialogStart = 5;
					dialogEnd = 9;
					speakerIndex = 0;
					dialogMode = 2;
					phase = 15;
					flags[24] = 1;
				} else if ((flags[23] == 1) && (flags[24] == 0)) {
					dialogStart = 9;
					dialogEnd = 11;
					speakerIndex = 0;
					dialogMode = 2;
					phase = 15;
					flags[24] = 1;
				}
			}
			break;
		case 24:
			if ((tileX == 31) && (tileY == 1)) {
				stage = 23;
				setTargetPosition(31, 2, (byte) 2);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			}
			break;
		case 25:
			if ((tileX == 4) && (tileY == 1)) {
				stage = 23;
				setTargetPosition(17, 12, (byte) 2);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			}
			break;
		case 26:
			if ((tileX == 24) && (tileY >= 13) && (tileY <= 15)) {
				stage = 23;
				setTargetPosition(0, 5, (byte) 3);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			} else if ((tileX >= 5) && (tileX <= 7) && (tileY == 0)) {
				stage = 27;
				setTargetPosition(5, 18, (byte) 0);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
				// forcedWalkDone[2] is also set on entering stage 27, as the battle start does.
				forcedWalkDone[2] = true;
			}
			break;
		case 27:
			if ((tileX >= 4) && (tileX <= 6) && (tileY == 19)) {
				stage = 26;
				setTargetPosition(6, 0, (byte) 2);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			} else if ((tileX == 5) && (tileY == 8)) {
				// A one-time phase 18, marked by setting flags[27] to 1.
				if (flags[27] == 0) {
					phase = 18;
					flags[27] = 1;
				}
			} else if ((tileX == 5) && (tileY == 10)) {
				// A non-zero selected[4] enters phase 2; a zero entry gives phase 28.
				if (selected[4] != 0) {
					phase = 2;
				} else {
					phase = 28;
					errorState = 0;
				}
			}
			break;
		case 28:
			if ((tileX >= 4) && (tileX <= 6) && (tileY == 12)) {
				stage = 11;
				setTargetPosition(13, 16, (byte) 2);
				homeMode = 1;
				if (soundOn) stopMusic();
				phase = 5;
			}
			break;
		}

		// Linear scan of the category's list, where a match on either id blocks. Example: in stage
		// 9 (category 3) a base id of 7 equals TILES_BLOCK[3][2], so the method returns false.
		for (short k = 0; k < TILES_BLOCK[category].length; k++) {
			if (tileId == TILES_BLOCK[category][k]) {
				return false;
            } else if (overlayId == TILES_BLOCK[category][k]) {
                return false;
            }
        }

		// An event standing right above the target tile blocks it and is triggered
		for (int slot = 0; slot < 11; slot++) {
			// Rows with [2] == -1 and events of kind 14 never block. A match needs the same x and
			// a target row exactly one greater than the event's y.
			int eventId = activeIds[slot];
			if ((eventTable[eventId][2] != -1) &&
				(eventTable[eventId][3] != 14) &&
				(tileX == eventTable[eventId][0]) &&
				(tileY == eventTable[eventId][1] + 1)) {
				// Kind 12 is written back after a pickup, so touching a
				// spent pickup sets portraitId 99; any other kind is copied as it is.
				if (eventTable[eventId][3] != 12) {
					portraitId = eventTable[eventId][3];
				} else {
					portraitId = 99;
				}
				// The reaction depends on both the stage and the event kind. Afterwards the step
				// is refused in every case, so the player never moves onto an event's row.
				switch (stage) {
				case 0:
					switch (eventTable[eventId][3]) {
					case 2:
						dialogStart = 3;
						dialogEnd = 4;
						speakerIndex = 0;
						dialogMode = 0;
						break;
					case 3:
						dialogStart = 2;
						dialogEnd = 3;
						speakerIndex = 0;
						dialogMode = 0;
						break;
					case 4:
						if ((flags[1] == 1) || (flags[2] == 1)) {
							if (flags[2] == 0) {
								dialogStart = 4;
								dialogEnd = 6;
								speakerIndex = 0;
								dialogMode = 0;
								flags[2] = 1;
							} else if (flags[2] == 1) {
								dialogStart = 0;
								dialogEnd = 1;
								speakerIndex = 0;
								dialogMode = 0;
							} else if (flags[2] == 2) {
								dialogStart = 8;
								dialogEnd = 8;
								speakerIndex = 0;
								dialogMode = 0;
								flags[1] = 2;
							}
						} else {
							dialogStart = 0;
							dialogEnd = 1;
							speakerIndex = 0;
							dialogMode = 0;
						}
						break;
					case 5:
						if (flags[2] == 1) {
							dialogStart = 6;
							dialogEnd = 8;
							speakerIndex = 0;
							dialogMode = 0;
							flags[2] = 2;
						} else {
							dialogStart = 1;
							dialogEnd = 2;
							speakerIndex = 0;
							dialogMode = 0;
						}
						break;
					}
					phase = 15;
					break;
				case 1:
					switch (eventTable[eventId][3]) {
					case 7:
						// The first talk needs flags[1] >= 1 and sets flags[3] and flags[4] to 1.
						// The second needs flags[4] == 3 from the stage-8 talk and sets flags[3]
						// to 2, which opens the stage-9 passage.
						if ((flags[1] >= 1) && (flags[3] == 0)) {
							dialogStart = 1;
							dialogEnd = 11;
							speakerIndex = 0;
							flags[3] = 1;
							flags[4] = 1;
						} else if ((flags[4] == 3) && (flags[3] == 1)) {
							dialogStart = 12;
							dialogEnd = 16;
							speakerIndex = 0;
							flags[3] = 2;
							questStep = 7;
						} else {
							dialogStart = 0;
							dialogEnd = 0;
							speakerIndex = 0;
						}
						dialogMode = 0;
						phase = 15;
						break;
					case 11:
						if (flags[3] == 0) {
							dialogStart = 11;
							dialogEnd = 11;
							speakerIndex = 0;
							dialogMode = 0;
							phase = 15;
						} else {
							// Before flags[3] is set this pickup shows only a line. Afterwards,
							// rewriting the kind to 12 stops it paying twice, and it sets
							// itemFlags[2], the key for stage 0's south exit.
							eventTable[eventId][3] = 12;
							dialogText = "魂晶１００";
							phase = 19;
							dialogType = 0;
							money += 100;
							itemFlags[2] = 1;
						}
						break;
					}
					break;
				case 2:
					switch (eventTable[eventId][3]) {
					case 10:
						choice = 2;
						phase = 16;
						break;
					case 3:
						// The portraitId copied above is overwritten with 3 for this event.
						phase = 27;
						errorState = 0;
						portraitId = 3;
						purchaseOption = 1;
						break;
					}
					break;
				case 3:
					switch (eventTable[eventId][3]) {
					case 9:
						choice = 1;
						phase = 16;
						break;
					case 3:
						phase = 27;
						errorState = 0;
						portraitId = 3;
						purchaseOption = 1;
						break;
					}
					break;
				case 4:
					switch (eventTable[eventId][3]) {
					case 7:
						if (flags[0] == 0) {
							dialogStart = 0;
							dialogEnd = 7;
							speakerIndex = 0;
							flags[0] = 1;
							forcedWalkDone[0] = true;
							questStep = 0;
						} else if (flags[0] == 1) {
							dialogStart = 7;
							dialogEnd = 7;
							speakerIndex = 0;
						}
						dialogMode = 0;
						break;
					}
					phase = 15;
					break;
				case 5:
					switch (eventTable[eventId][3]) {
					case 6:
						choice = 0;
						phase = 16;
						break;
					case 3:
						// The two kind-3 events are told apart by x: x 2 gives facing 0, x 8 gives
						// facing 1.
						if (eventTable[eventId][0] == 2) {
							phase = 27;
							errorState = 0;
							portraitId = 3;
							purchaseOption = 0;
						} else if (eventTable[eventId][0] == 8) {
							phase = 27;
							errorState = 0;
							portraitId = 3;
							purchaseOption = 1;
						}
						break;
					}
					break;
				case 6:
					switch (eventTable[eventId][3]) {
					case 3:
						dialogStart = 2;
						dialogEnd = 2;
						speakerIndex = 0;
						dialogMode = 0;
						break;
					case 2:
						dialogStart = 0;
						dialogEnd = 2;
						speakerIndex = 0;
						dialogMode = 0;
						break;
					}
					phase = 15;
					break;
				case 7:
					switch (eventTable[eventId][3]) {
					case 11:
						eventTable[eventId][3] = 12;
						itemFlags[0] = 1;
						dialogText = "魂晶８０";
						phase = 19;
						dialogType = 0;
						money += 80;
						break;
					}
					break;
				case 8:
					switch (eventTable[eventId][3]) {
					case 8:
						// flags[4] moves 1→2 on the first visit, then 2→3 once itemFlags[4] is set
						// by the stage-9 pickup at x 1; that last talk uses speakerIndex 1 and
						// questStep 6.
						if (flags[4] == 1) {
							dialogStart = 1;
							dialogEnd = 8;
							speakerIndex = 0;
							dialogMode = 0;
							flags[4] = 2;
							questStep = 3;
						} else if (flags[4] == 2) {
							if (itemFlags[4] == 0) {
								dialogStart = 0;
								dialogEnd = 0;
								speakerIndex = 0;
								dialogMode = 0;
							} else if (itemFlags[4] == 1) {
								dialogStart = 8;
								dialogEnd = 11;
								speakerIndex = 1;
								dialogMode = 0;
								flags[4] = 3;
								questStep = 6;
							}
						} else if (flags[4] == 3) {
							dialogStart = 0;
							dialogEnd = 0;
							speakerIndex = 0;
							dialogMode = 0;
						}
						phase = 15;
						break;
					}
					break;
				case 9:
					switch (eventTable[eventId][3]) {
					case 11:
						// The pickups are told apart by x. The one at x 1 sets itemFlags[4], the
						// key for the stage-8 talk, and shows a dialog instead of reward text. The
						// one at x 3 pays 100 and adds 2 of item 0.
						if (eventTable[eventId][0] == 1) {
							dialogStart = 0;
							dialogEnd = 0;
							speakerIndex = 0;
							dialogMode = 0;
							eventTable[eventId][3] = 12;
							itemFlags[4] = 1;
							questStep = 5;
							phase = 15;
						} else if (eventTable[eventId][0] == 3) {
							eventTable[eventId][3] = 12;
							itemFlags[5] = 1;
							dialogText = "魂晶１００";
							dialogSubtext = "草药＊２";
							phase = 19;
							dialogType = 1;
							money += 100;
							// The inventory entry is added only with the first units. itemCounts
							// is a byte array, so += narrows and the count wraps after 127.
							if (itemCounts[0] == 0) {
								int ids[] = { 0 };
								inventory.addElement(ids);
							}
							itemCounts[0] += 2;
						}
						break;
					}
					break;
				case 10:
					switch (eventTable[eventId][3]) {
					case 10:
					case 2:
						// A flags[29] chain. At 0 the first talk sets it to 1. At 3 it enters
						// phase 18 and becomes 4 when flags[30] > 0. At 5, flags[31] == 1, which
						// the stage-19 pickup sets, hands over item 8 and moves flags[31] to 2.
						if (flags[29] == 0) {
							dialogStart = 5;
							dialogEnd = 5;
							speakerIndex = 0;
							portraitId = 2;
							dialogMode = 0;
							phase = 15;
							flags[29] = 1;
						} else if (flags[29] == 3) {
							if (flags[30] > 0) {
								phase = 18;
								flags[29] = 4;
							} else {
								dialogStart = 16;
								dialogEnd = 16;
								speakerIndex = 0;
								portraitId = 10;
								dialogMode = 0;
								phase = 15;
							}
						} else if (flags[29] == 5) {
							if ((flags[31] == 0) || (flags[31] > 2)) {
								dialogStart = 16;
								dialogEnd = 16;
								speakerIndex = 0;
								portraitId = 10;
								dialogMode = 0;
								phase = 15;
							} else if (flags[31] == 1) {
								dialogStart = 17;
								dialogEnd = 19;
								speakerIndex = 1;
								portraitId = 10;
								dialogMode = 0;
								phase = 15;
								flags[31] = 2;
								if (itemCounts[8] == 0) {
									int ids[] = { 8 };
									inventory.addElement(ids);
								}
								itemCounts[8]++;
							}
						}
						break;
					case 11:
						// The two pickups, told apart by x 33 or 2, each mark their own itemFlags
						// entry, and both pay 200.
						if (eventTable[eventId][0] == 33) {
							eventTable[eventId][3] = 12;
							itemFlags[6] = 1;
						} else if (eventTable[eventId][0] == 2) {
							eventTable[eventId][3] = 12;
							itemFlags[7] = 1;
						}
						dialogText = "魂晶２００";
						phase = 19;
						dialogType = 0;
						money += 200;
						break;
					}
					break;
				case 11:
					switch (eventTable[eventId][3]) {
					case 5:
						dialogStart = 1;
						dialogEnd = 1;
						speakerIndex = 0;
						dialogMode = 0;
						break;
					case 9:
						dialogStart = 2;
						dialogEnd = 2;
						speakerIndex = 0;
						dialogMode = 0;
						break;
					case 2:
						dialogStart = 3;
						dialogEnd = 3;
						speakerIndex = 0;
						dialogMode = 0;
						break;
					case 4:
						dialogStart = 4;
						dialogEnd = 4;
						speakerIndex = 0;
						dialogMode = 0;
						break;
					case 1:
						// Kind-1 events are told apart by x; the one at 16 adds to flags[9] once,
						// guarded by flags[10].
						if (eventTable[eventId][0] == 20) {
							dialogStart = 0;
							dialogEnd = 0;
							speakerIndex = 0;
							dialogMode = 0;
						} else if (eventTable[eventId][0] == 16) {
							if (flags[10] == 0) {
								dialogStart = 5;
								dialogEnd = 5;
								speakerIndex = 0;
								dialogMode = 0;
								flags[10] = 1;
								flags[9]++;
							} else {
								dialogStart = 0;
								dialogEnd = 0;
								speakerIndex = 0;
								dialogMode = 0;
							}
						}
						break;
					}
					phase = 15;
					break;
				case 12:
					switch (eventTable[eventId][3]) {
					case 8:
						dialogStart = 11;
						dialogEnd = 11;
						speakerIndex = 0;
						dialogMode = 0;
						phase = 15;
						break;
					case 7:
						dialogStart = 10;
						dialogEnd = 10;
						speakerIndex = 0;
						dialogMode = 0;
						phase = 15;
						break;
					case 3:
						phase = 27;
						errorState = 0;
						portraitId = 3;
						// Facing 2 here, unlike the facing 1 or 0 used by kind-3 events in other
						// stages.
						purchaseOption = 2;
						break;
					case 1:
						if (eventTable[eventId][0] == 24) {
							dialogStart = 12;
							dialogEnd = 12;
							speakerIndex = 0;
							dialogMode = 0;
							phase = 15;
						} else if (eventTable[eventId][0] == 31) {
							dialogStart = 13;
							dialogEnd = 13;
							speakerIndex = 0;
							dialogMode = 0;
							phase = 15;
						}
						break;
					}
					break;
				case 13:
					switch (eventTable[eventId][3]) {
					case 6:
						choice = 0;
						phase = 16;
						break;
					case 3:
						// x 3 and x 9 start phase 27 with facing 0 and 1; x 4 is only a dialog
						// line.
						if (eventTable[eventId][0] == 3) {
							phase = 27;
							errorState = 0;
							portraitId = 3;
							purchaseOption = 0;
						} else if (eventTable[eventId][0] == 9) {
							phase = 27;
							errorState = 0;
							portraitId = 3;
							purchaseOption = 1;
						} else if (eventTable[eventId][0] == 4) {
							dialogStart = 16;
							dialogEnd = 16;
							speakerIndex = 0;
							dialogMode = 0;
							phase = 15;
						}
						break;
					}
					break;
				case 14:
					switch (eventTable[eventId][3]) {
					case 10:
						choice = 2;
						phase = 16;
						break;
					case 9:
						choice = 1;
						phase = 16;
						break;
					case 3:
						phase = 27;
						errorState = 0;
						portraitId = 3;
						purchaseOption = 1;
						break;
					}
					break;
				case 15:
					switch (eventTable[eventId][3]) {
					case 11:
						// Gives 2 of item 1 and no money.
						eventTable[eventId][3] = 12;
						itemFlags[3] = 1;
						dialogText = "回复剂＊２";
						phase = 19;
						dialogType = 0;
						if (itemCounts[1] == 0) {
							int ids[] = { 1 };
							inventory.addElement(ids);
						}
						itemCounts[1] += 2;
						break;
					}
					break;
				case 16:
					switch (eventTable[eventId][3]) {
					case 5:
						dialogStart = 0;
						dialogEnd = 0;
						speakerIndex = 0;
						dialogMode = 0;
						break;
					case 10:
						// The second source of flags[9] increments, guarded by flags[12] so it
						// counts once.
						if (flags[12] == 0) {
							dialogStart = 2;
							dialogEnd = 6;
							speakerIndex = 0;
							dialogMode = 0;
							flags[12] = 1;
							flags[9]++;
						} else {
							dialogStart = 1;
							dialogEnd = 1;
							speakerIndex = 0;
							dialogMode = 0;
						}
						break;
					}
					phase = 15;
					break;
				case 17:
				// Stage 17 and any unlisted stage have no reaction, but the step is still refused
				// below.
				default:
					break;
				case 18:
					switch (eventTable[eventId][3]) {
					case 11:
						// The pickups are told apart by y, 16 or 27; each pays 800.
						if (eventTable[eventId][1] == 16) {
							eventTable[eventId][3] = 12;
							itemFlags[8] = 1;
						} else if (eventTable[eventId][1] == 27) {
							eventTable[eventId][3] = 12;
							itemFlags[9] = 1;
						}
						dialogText = "魂晶８００";
						dialogType = 0;
						phase = 19;
						money += 800;
						break;
					}
					break;
				case 19:
					switch (eventTable[eventId][3]) {
					case 5:
						// A flags[32] chain. At 0 the first talk sets it to 1; the stage-11 tile
						// at (11,28) then moves it to 2; this talk then gives item 9 and sets it
						// to 3. At 4 a single line repeats.
						if (flags[32] == 0) {
							dialogStart = 3;
							dialogEnd = 8;
							speakerIndex = 0;
							dialogMode = 0;
							phase = 15;
							flags[32] = 1;
						} else if (flags[32] == 1) {
							dialogStart = 0;
							dialogEnd = 0;
							speakerIndex = 0;
							dialogMode = 0;
							phase = 15;
						} else if (flags[32] == 2) {
							dialogStart = 8;
							dialogEnd = 12;
							speakerIndex = 0;
							dialogMode = 0;
							phase = 15;
							flags[32] = 3;
							if (itemCounts[9] == 0) {
								int ids[] = { 9 };
								inventory.addElement(ids);
							}
							itemCounts[9]++;
						} else if (flags[32] == 4) {
							dialogStart = 0;
							dialogEnd = 0;
							speakerIndex = 0;
							dialogMode = 0;
							phase = 15;
						}
						break;
					case 11:
						// Sets flags[31] to 1, which makes the stage-10 talk hand over item 8.
						eventTable[eventId][3] = 12;
						dialogText = "落泪的水晶玫瑰";
						phase = 19;
						dialogType = 0;
						itemFlags[1] = 1;
						flags[31] = 1;
						break;
					}
					break;
				case 20:
					switch (eventTable[eventId][3]) {
					case 11:
						eventTable[eventId][3] = 12;
						// Gives 1 of item 4 and no money.
						itemFlags[14] = 1;
						dialogText = "冰晶露＊１";
						dialogType = 0;
						phase = 19;
						if (itemCounts[4] == 0) {
							int ids[] = { 4 };
							inventory.addElement(ids);
						}
						itemCounts[4]++;
						break;
					}
					break;
				case 21:
					switch (eventTable[eventId][3]) {
					case 0:
						// Fires only when flags[17] is exactly 4; it moves flags[17] to 5 and sets
						// forcedWalkDone[1].
						if (flags[17] == 4) {
							forcedWalkDone[1] = true;
							dialogStart = 8;
							dialogEnd = 14;
							speakerIndex = 0;
							dialogMode = 2;
							phase = 15;
							flags[17] = 5;
						}
						break;
					}
					break;
				case 22:
					switch (eventTable[eventId][3]) {
					case 2:
						// flags[15] moves 0→1 with questStep 10; at 3 a single line plays. The
						// stage-19 passage needs it at exactly 3.
						if (flags[15] == 0) {
							dialogStart = 0;
							dialogEnd = 4;
							flags[15] = 1;
							questStep = 10;
						} else if (flags[15] == 3) {
							dialogStart = 1;
							dialogEnd = 1;
						}
						speakerIndex = 0;
						dialogMode = 0;
						phase = 15;
						break;
					}
					break;
				case 23:
					switch (eventTable[eventId][3]) {
					case 11:
						// The pickups are told apart by y, 1 or 2; each adds 1 of item 7.
						if (eventTable[eventId][1] == 1) {
							eventTable[eventId][3] = 12;
							itemFlags[10] = 1;
						} else if (eventTable[eventId][1] == 2) {
							eventTable[eventId][3] = 12;
							itemFlags[11] = 1;
						}
						dialogText = "圣之叶＊１";
						dialogType = 0;
						phase = 19;
						if (itemCounts[7] == 0) {
							int ids[] = { 7 };
							inventory.addElement(ids);
						}
						itemCounts[7]++;
						break;
					}
					break;
				case 24:
					switch (eventTable[eventId][3]) {
					case 11:
						// This pickup at x 4 and the stage-25 pickup at x 32 share flags[22].
						// Whichever is taken first sets it to 1; the second sets it to 2 with
						// questStep 14, which opens stage 23's west passage.
						if (eventTable[eventId][0] == 4) {
							eventTable[eventId][3] = 12;
							itemFlags[15] = 1;
							if (flags[22] == 0) {
								dialogStart = 0;
								dialogEnd = 2;
								flags[22] = 1;
							} else if (flags[22] == 1) {
								dialogStart = 2;
								dialogEnd = 2;
								flags[22] = 2;
								questStep = 14;
							}
							speakerIndex = 0;
							portraitId = 15;
							dialogMode = 0;
							phase = 15;
						} else if (eventTable[eventId][0] == 7) {
							eventTable[eventId][3] = 12;
							itemFlags[16] = 1;
							dialogText = "光之草";
							dialogType = 0;
							phase = 19;
							if (itemCounts[6] == 0) {
								int ids[] = { 6 };
								inventory.addElement(ids);
							}
							itemCounts[6]++;
						}
						break;
					}
					break;
				case 25:
					switch (eventTable[eventId][3]) {
					case 11:
						if (eventTable[eventId][0] == 8) {
							eventTable[eventId][3] = 12;
							itemFlags[17] = 1;
							dialogText = "光之草＊１";
							dialogType = 0;
							phase = 19;
							if (itemCounts[6] == 0) {
								int ids[] = { 6 };
								inventory.addElement(ids);
							}
							itemCounts[6]++;
						} else if (eventTable[eventId][0] == 32) {
							eventTable[eventId][3] = 12;
							itemFlags[18] = 1;
							if (flags[22] == 0) {
								dialogStart = 0;
								dialogEnd = 2;
								flags[22] = 1;
							} else if (flags[22] == 1) {
								dialogStart = 2;
								dialogEnd = 2;
								flags[22] = 2;
								questStep = 14;
							}
							speakerIndex = 0;
							portraitId = 15;
							dialogMode = 0;
							phase = 15;
						}
						break;
					}
					break;
				case 26:
					switch (eventTable[eventId][3]) {
					case 11:
						if (eventTable[eventId][0] == 2) {
							eventTable[eventId][3] = 12;
							itemFlags[12] = 1;
						} else if (eventTable[eventId][0] == 10) {
							eventTable[eventId][3] = 12;
							itemFlags[13] = 1;
						}
						dialogText = "圣之叶＊１";
						dialogType = 0;
						phase = 19;
						if (itemCounts[7] == 0) {
							int ids[] = { 7 };
							inventory.addElement(ids);
						}
						itemCounts[7]++;
						break;
					}
					break;
				case 27:
					switch (eventTable[eventId][3]) {
					case 0:
						// Starts the stage-27 battle. Music restarts when soundOn is set, phase
						// becomes 14, spawnEnemy is called with 13, 10, 100, 0, and then the battle
						// counters and flags are reset.
						if (soundOn) {
							stopMusic();
							playMusic(0);
						}
						phase = 14;

						spawnEnemy(13, 10, 100, 0);

						attackStarted = false;
						actingHero = 0;
						canNavigate = false;

						// The result of randomBelow(4) is narrowed to a byte.
						wipePattern = (byte) randomBelow(4);
						wipeHeight = 0;
						wipeWidth = 0;
						wipeBlocks = 4;

						forcedWalkDone[2] = true;
						attackPhase = 0;
						commandCursor = 0;
						actingHero = 0;
						battlePhase = 0;
						enemyCount = 1;
						enemiesLeft = 1;
						panelOffset = 0;
						absorbAttempts = 0;
						break;
					}
					break;
				case 28:
					switch (eventTable[eventId][3]) {
					case 7:
						dialogStart = 0;
						dialogEnd = 0;
						speakerIndex = 0;
						dialogMode = 0;
						phase = 15;
						break;
					}
					break;
				}
				// The step is refused here whether or not the event's kind matched a branch.
				return false;
			}
		}
		// Reached only when neither tile id blocks and no active event sits one row above the
		// target.
		return true;
	}


    /*
    * Renders a 208x208 full-screen Nokia canvas scene and its intro animation, and loads the data it
    * needs. World objects live in the 11-slot eventTable: addSprite fills slots, sortSprites orders
    * the activeIds draw list by tile row, and drawSprites draws them with offsetX/offsetY applied,
    * handing the type 14 entry to drawPlayer. The move methods only set the facing and the moving
    * flag after a walkability check, while drawPlayer and nextFrame turn animPhase, facing and
    * viewMode into a frame cut from a sprite sheet. drawHud, drawBar and drawGauge build panels from
    * end caps mirrored with DirectGraphics, and drawIntroStage steps a multi-stage intro one frame
    * per call. loadResource, loadTextResource and splitString read bundled bytes and UTF-16LE text
    * and cut it into pieces.
    */


    /**
     * Cuts one 16x32 frame out of the sheet chosen by viewMode: it clips to the destination
     * rectangle and draws the whole sheet shifted left by the column and up by the row. For
     * example, walkFrames[animPhase] = 2 and facing = 3 give sx = 32 and sy = 96, so the sheet is
     * drawn at (dx - 32, dy - 96) and only that cell shows.
     */
    private void drawPlayer(Graphics g) {
        int dx = this.playerX + this.offsetX;
        int dy = this.playerY + this.offsetY;
        int sx = this.walkFrames[this.animPhase] * 16;
        int sy = this.facing * 32;
        g.setClip(dx, dy, 16, 32);
        g.drawImage(this.iconImages[this.viewMode], dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
        // Restores the full 208x208 screen clip so later drawing is not confined to the sprite
        // cell.
        g.setClip(0, 0, 208, 208);
        if (this.lastKey == 0) {
            this.animPhase = 1;
        }
    }


    /**
     * Only records the destination and facing; nothing here changes playerX, playerY or moving.
     */
    private void setTargetPosition(int tx, int ty, byte direction) {
        this.targetX = tx;
        this.targetY = ty;
        this.facing = direction;
    }


    /**
     * Steps animPhase through the indices of walkFrames and wraps to 0 after the last, so
     * drawPlayer always reads a valid entry; with four entries the phase runs 0, 1, 2, 3, 0.
     */
    private void nextFrame() {
        this.animPhase++;
        if (this.animPhase >= this.walkFrames.length) {
            this.animPhase = 0;
        }
    }


    /**
     * The four move methods share one shape. Each sets the facing first, so the sprite turns even
     * when blocked, then checks that the neighbouring tile is on the map and passes isWalkable
     * before setting moving. The row is taken at playerY + 16, the lower half of the 32-pixel-tall
     * sprite, and the column comes from playerX. The facings are 0 up, 1 left, 2 down and 3 right,
     * which are the row indices drawPlayer multiplies by 32.
     */
    private void moveUp() {
        this.facing = 0;
        if (pixelToTile(this.playerY + 16, (byte) 1) > 0 && isWalkable(pixelToTile(this.playerX, (byte) 0), pixelToTile(this.playerY + 16, (byte) 1) - 1)) {
            this.moving = true;
        }
    }


    private void moveDown() {
        this.facing = 2;
        // The bound mapHeight - 1 keeps the row + 1 lookup inside the map; moveRight does the
        // same with mapWidth.
        if (pixelToTile(this.playerY + 16, (byte) 1) < mapHeight - 1 && isWalkable(pixelToTile(this.playerX, (byte) 0), pixelToTile(this.playerY + 16, (byte) 1) + 1)) {
            this.moving = true;
        }
    }


    private void moveLeft() {
        this.facing = 1;
        if (pixelToTile(this.playerX, (byte) 0) > 0 && isWalkable(pixelToTile(this.playerX, (byte) 0) - 1, pixelToTile(this.playerY + 16, (byte) 1))) {
            this.moving = true;
        }
    }


    private void moveRight() {
        this.facing = 3;
        if (pixelToTile(this.playerX, (byte) 0) < mapWidth - 1 && isWalkable(pixelToTile(this.playerX, (byte) 0) + 1, pixelToTile(this.playerY + 16, (byte) 1))) {
            this.moving = true;
        }
    }


    /**
     * Takes the first of the 11 eventTable slots whose status is -1, marks it 1, and stores the
     * type and tile position. When every slot is taken, the call returns without storing anything.
     * An object of type 14 also leaves its slot index in playerRow.
     */
    private void addSprite(int objectId, int tx, int ty) {
        for (int id = 0; id < 11; id++) {
            if (this.eventTable[id][2] == -1) {
                if (objectId == 14) {
                    this.playerRow = id;
                }
                this.eventTable[id][2] = 1;
                this.eventTable[id][3] = objectId;
                this.eventTable[id][0] = tx;
                this.eventTable[id][1] = ty;
                return;
            }
        }
    }


    /**
     * Draws the occupied slots in activeIds order, so call sortSprites first to get the right
     * overlap. A type 14 entry stands for the player: its tile fields are refreshed from the pixel
     * position and drawPlayer renders it. Other types are cut from the background sheet at column
     * type * 16.
     */
    private void drawSprites(Graphics g) {
        for (int i = 0; i < 11; i++) {
            int id = this.activeIds[i];
            if (this.eventTable[id][2] != -1) {
                if (this.eventTable[id][3] == 14) {
                    this.eventTable[id][0] = pixelToTile(this.playerX, (byte) 0);
                    this.eventTable[id][1] = pixelToTile(this.playerY, (byte) 1);
                    drawPlayer(g);
                } else {
                    int dx = tileToPixel(this.eventTable[id][0], (byte) 0) + this.offsetX;
                    int dy = tileToPixel(this.eventTable[id][1], (byte) 1) + this.offsetY;
                    // Skips objects whose 16x32 cell lies wholly outside the 208x208 screen; for
                    // example, dx = -16 is fully off the left edge and is not drawn.
                    if (dx > -16 && dx < 208 && dy > -32 && dy < 208) {
                        g.setClip(dx, dy, 16, 32);
                        g.drawImage(this.npcImage, dx - (this.eventTable[id][3] * 16), dy, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        g.setClip(0, 0, 208, 208);
    }


    // Orders the draw list by tile y so nearer objects are drawn last.
    private void sortSprites() {
        // Exchange sort over the 11 entries: after pass i, position i holds the smallest remaining
        // tile y. Entries with equal y are not guaranteed to keep their order. Free slots are
        // sorted too, using whatever y they last held.
        for (int i = 0; i < 11; i++) {
            for (int j = i + 1; j < 11; j++) {
                if (this.eventTable[this.activeIds[j]][1] < this.eventTable[this.activeIds[i]][1]) {
                    int tmp = this.activeIds[j];
                    this.activeIds[j] = this.activeIds[i];
                    this.activeIds[i] = tmp;
                }
            }
        }
    }


    /**
     * Builds a panel row at y = 20 from a left cap, the same cap mirrored at x = 146, and seven
     * middle tiles at 18-pixel steps from x = 20 to x = 128. A portrait and marker appear only
     * when dialogStart is listed in portraitLines[0] or [1]. Side 0 draws on the right, side 1 mirrored
     * on the left, and side 2 both, with the left one using image imageIndex + 1 + extra. A
     * duplicate entry in a portraitLines row draws the same image again.
     */
    private void drawHud(Graphics g, byte imageIndex, byte side, int spriteType, byte extra) {
        g.drawImage(this.dialogFrameImages[1], 1, 20, Graphics.TOP | Graphics.LEFT);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // The right cap is the left cap mirrored rather than a separate image.
        dg.drawImage(this.dialogFrameImages[1], 146, 20, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        for (int i = 0; i < 7; i++) {
            g.drawImage(this.dialogFrameImages[2], 20 + (i * 18), 20, Graphics.TOP | Graphics.LEFT);
        }
        if (side == 0) {
            for (int i = 0; i < this.portraitLines[0].length; i++) {
                if (this.dialogStart == this.portraitLines[0][i]) {
                    g.drawImage(this.portraitImages[imageIndex], 100, 122, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(this.dialogFrameImages[0], 90, 99, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else if (side == 1) {
            for (int i = 0; i < this.portraitLines[0].length; i++) {
                if (this.dialogStart == this.portraitLines[0][i]) {
                    dg.drawImage(this.portraitImages[imageIndex], 5, 122, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    dg.drawImage(this.dialogFrameImages[0], 51, 99, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                }
            }
        } else if (side == 2) {
            for (int i = 0; i < this.portraitLines[0].length; i++) {
                if (this.dialogStart == this.portraitLines[0][i]) {
                    g.drawImage(this.portraitImages[imageIndex], 100, 122, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(this.dialogFrameImages[0], 90, 99, Graphics.TOP | Graphics.LEFT);
                }
            }
            for (int i = 0; i < this.portraitLines[1].length; i++) {
                if (this.dialogStart == this.portraitLines[1][i]) {
                    dg.drawImage(this.portraitImages[(imageIndex + 1) + extra], 5, 122, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    dg.drawImage(this.dialogFrameImages[0], 51, 99, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                }
            }
        }
        // For sides 0 and 1, an dialogStart listed in portraitLines[1] also shows sprite column
        // spriteType from the background sheet in a 16x32 window at (6, 21).
        for (int i = 0; i < this.portraitLines[1].length; i++) {
            if (this.dialogStart == this.portraitLines[1][i] && side != 2) {
                g.setClip(6, 21, 16, 32);
                g.drawImage(this.npcImage, 6 - (spriteType * 16), 24, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 208, 208);
            }
        }
        g.setColor(0, 0, 0);
        // The item name wraps at 11 characters per line, starting at (24, 25) with 19-pixel line
        // spacing.
        drawWrappedText(g, this.dialogLines[this.dialogStart], 11, 24, 25, 19);
    }


    /**
     * Cuts the text into fixed chunks of charsPerLine characters, with no word breaking. lineCount
     * is length / charsPerLine + 1, so 25 characters at 11 per line give three lines of 11, 11 and
     * 3 characters. At exactly 22 characters, the third line is the empty string.
     */
    private static void drawWrappedText(Graphics gfx, String text, int charsPerLine, int x, int y, int lineHeight) {
        int lineCount = (text.length() / charsPerLine) + 1;
        for (int i = 0; i < lineCount; i++) {
            if (i < lineCount - 1) {
                gfx.drawString(text.substring(i * charsPerLine, (i * charsPerLine) + charsPerLine), x, y + (i * lineHeight), Graphics.TOP | Graphics.LEFT);
            } else {
                gfx.drawString(text.substring(i * charsPerLine), x, y + (i * lineHeight), Graphics.TOP | Graphics.LEFT);
            }
        }
    }


    /**
     * Reads the whole resource into memory in 1024-byte chunks and returns the bytes. Any
     * exception, including the NullPointerException from read when getResourceAsStream finds no
     * resource, prints a message and returns null, so callers must check for null.
     */
    private byte[] loadResource(String filename) {
        try {
            byte[] data = null;
            InputStream in = getClass().getResourceAsStream(filename);
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            data = out.toByteArray();
            in.close();
            out.close();
            return data;
        } catch (Exception e) {
            System.out.println("loadResData's exception.");
            return null;
        }
    }


    // Decodes a UTF-16LE text resource, dropping the leading byte-order mark.
    private String loadTextResource(String fname) {
        byte[] bytes;
        // A failed load falls through to return null.
        if ((bytes = loadResource(fname)) != null) {
            int byteCount = bytes.length;
            StringBuffer sb = new StringBuffer("");
            int i = 0;
            while (i < byteCount) {
                // Java bytes are signed, so each half is lifted to 0..255 before combining. The
                // first byte is low and the second high, so 0x41, 0x00 gives 'A' and 0x2D, 0x4E
                // gives character 0x4E2D.
                int low = bytes[i];
                if (low < 0) {
                    low += 256;
                }
                int high = bytes[i + 1];
                if (high < 0) {
                    high += 256;
                }
                int ch;
                // Line feeds stay as newlines while carriage returns become spaces, so a CR LF
                // pair ends up as a space followed by a newline.
                switch (ch = low + (high << 8)) {
                    case 10:
                        sb.append('\n');
                        break;
                    case 13:
                        sb.append(' ');
                        break;
                    default:
                        sb.append((char) ch);
                        break;
                }
                i += 2;
            }
            return sb.toString().substring(1);
        }
        return null;
    }


    /**
     * Splits on every occurrence of sign and keeps empty pieces. "a,b,,c" with "," gives {"a",
     * "b", "", "c"}, and a trailing separator adds a final empty string. A source without the
     * separator comes back as a one-element array holding the whole string.
     */
    private static String[] splitString(String source, String sign) {
        int idx = 0;
        Vector pieces = new Vector();
        int pieceStart = 0;
        idx = source.indexOf(sign);
        while (idx < source.length() && idx != -1) {
            pieces.addElement(source.substring(pieceStart, idx));
            // pieceStart marks where the next piece starts, just past the separator that ended the
            // previous one.
            pieceStart = idx + sign.length();
            idx = source.indexOf(sign, idx + sign.length());
        }
        pieces.addElement(source.substring(pieceStart));
        String[] parts = new String[pieces.size()];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = (String) pieces.elementAt(i);
        }
        return parts;
    }


    /**
     * Plays one frame of a staged intro per call, with introStage as the stage (0 to 5). Each
     * stage has its own byte counter, which is bumped before it is tested, so a counter starting
     * at 0 reads 1 on its first frame. A stage hands over by setting introStage to the next value
     * when its counter hits its last tick. Sprites are cut from bikeImage in 15-pixel columns and
     * from baseImage in 32-pixel columns by clip and offset.
     */
    private void drawIntroStage(Graphics g) {
        switch (this.introStage) {
            case 0:
                short[] xPos = {98, 132, 63, 89};
                short[] yPos = {57, 118, 118, 88};
                // Every three ticks another piece appears at its xPos/yPos spot, first in column 0
                // and three ticks later in its final column: 15, 30 or 45 for the three bike
                // pieces and 32 for the base. Tick 24 holds the finished picture and moves on to
                // stage 1.
                this.blinkTicks++;
                if (this.blinkTicks >= 0 && this.blinkTicks <= 2) {
                    g.setClip(xPos[0], yPos[0], 15, 15);
                    g.drawImage(this.bikeImage, xPos[0] - 0, yPos[0], Graphics.TOP | Graphics.LEFT);
                    break;
                } else if (this.blinkTicks >= 3 && this.blinkTicks <= 5) {
                    g.setClip(xPos[0], yPos[0], 15, 15);
                    g.drawImage(this.bikeImage, xPos[0] - 15, yPos[0], Graphics.TOP | Graphics.LEFT);
                    break;
                } else if (this.blinkTicks >= 6 && this.blinkTicks <= 8) {
                    g.setClip(xPos[0], yPos[0], 15, 15);
                    g.drawImage(this.bikeImage, xPos[0] - 15, yPos[0], Graphics.TOP | Graphics.LEFT);
                    g.setClip(xPos[1], yPos[1], 15, 15);
                    g.drawImage(this.bikeImage, xPos[1] - 0, yPos[1], Graphics.TOP | Graphics.LEFT);
                    break;
                } else if (this.blinkTicks >= 9 && this.blinkTicks <= 11) {
                    g.setClip(xPos[0], yPos[0], 15, 15);
                    g.drawImage(this.bikeImage, xPos[0] - 15, yPos[0], Graphics.TOP | Graphics.LEFT);
                    g.setClip(xPos[1], yPos[1], 15, 15);
                    g.drawImage(this.bikeImage, xPos[1] - 30, yPos[1], Graphics.TOP | Graphics.LEFT);
                    break;
                } else if (this.blinkTicks >= 12 && this.blinkTicks <= 14) {
                    g.setClip(xPos[0], yPos[0], 15, 15);
                    g.drawImage(this.bikeImage, xPos[0] - 15, yPos[0], Graphics.TOP | Graphics.LEFT);
                    g.setClip(xPos[1], yPos[1], 15, 15);
                    g.drawImage(this.bikeImage, xPos[1] - 30, yPos[1], Graphics.TOP | Graphics.LEFT);
                    g.setClip(xPos[2], yPos[2], 15, 15);
                    g.drawImage(this.bikeImage, xPos[2] - 0, yPos[2], Graphics.TOP | Graphics.LEFT);
                    break;
                } else if (this.blinkTicks >= 15 && this.blinkTicks <= 17) {
                    g.setClip(xPos[0], yPos[0], 15, 15);
                    g.drawImage(this.bikeImage, xPos[0] - 15, yPos[0], Graphics.TOP | Graphics.LEFT);
                    g.setClip(xPos[1], yPos[1], 15, 15);
                    g.drawImage(this.bikeImage, xPos[1] - 30, yPos[1], Graphics.TOP | Graphics.LEFT);
                    g.setClip(xPos[2], yPos[2], 15, 15);
                    g.drawImage(this.bikeImage, xPos[2] - 45, yPos[2], Graphics.TOP | Graphics.LEFT);
                    break;
                } else if (this.blinkTicks >= 18 && this.blinkTicks <= 20) {
                    g.setClip(xPos[0], yPos[0], 15, 15);
                    g.drawImage(this.bikeImage, xPos[0] - 15, yPos[0], Graphics.TOP | Graphics.LEFT);
                    g.setClip(xPos[1], yPos[1], 15, 15);
                    g.drawImage(this.bikeImage, xPos[1] - 30, yPos[1], Graphics.TOP | Graphics.LEFT);
                    g.setClip(xPos[2], yPos[2], 15, 15);
                    g.drawImage(this.bikeImage, xPos[2] - 45, yPos[2], Graphics.TOP | Graphics.LEFT);
                    g.setClip(xPos[3], yPos[3], 32, 32);
                    g.drawImage(this.baseImage, xPos[3] - 0, yPos[3], Graphics.TOP | Graphics.LEFT);
                    break;
                } else if (this.blinkTicks >= 21 && this.blinkTicks <= 23) {
                    g.setClip(xPos[0], yPos[0], 15, 15);
                    g.drawImage(this.bikeImage, xPos[0] - 15, yPos[0], Graphics.TOP | Graphics.LEFT);
                    g.setClip(xPos[1], yPos[1], 15, 15);
                    g.drawImage(this.bikeImage, xPos[1] - 30, yPos[1], Graphics.TOP | Graphics.LEFT);
                    g.setClip(xPos[2], yPos[2], 15, 15);
                    g.drawImage(this.bikeImage, xPos[2] - 45, yPos[2], Graphics.TOP | Graphics.LEFT);
                    g.setClip(xPos[3], yPos[3], 32, 32);
                    g.drawImage(this.baseImage, xPos[3] - 32, yPos[3], Graphics.TOP | Graphics.LEFT);
                    break;
                } else if (this.blinkTicks == 24) {
                    g.setClip(xPos[0], yPos[0], 15, 15);
                    g.drawImage(this.bikeImage, xPos[0] - 15, yPos[0], Graphics.TOP | Graphics.LEFT);
                    g.setClip(xPos[1], yPos[1], 15, 15);
                    g.drawImage(this.bikeImage, xPos[1] - 30, yPos[1], Graphics.TOP | Graphics.LEFT);
                    g.setClip(xPos[2], yPos[2], 15, 15);
                    g.drawImage(this.bikeImage, xPos[2] - 45, yPos[2], Graphics.TOP | Graphics.LEFT);
                    g.setClip(xPos[3], yPos[3], 32, 32);
                    g.drawImage(this.baseImage, xPos[3] - 32, yPos[3], Graphics.TOP | Graphics.LEFT);
                    this.introStage = 1;
                    break;
                }
                break;
            case 1:
                // Six spots in a ring. ringIndex1, difficulty and ringIndex3 index them and must
                // stay in 0..5. Each frame the three bike pieces advance one spot, with the latter
                // two wrapping from 5 to 0, and the stage ends in the frame where ringIndex1 is
                // already 5.
                short[] ringX = {98, 61, 63, 98, 132, 135};
                short[] ringY = {57, 72, 118, 133, 118, 72};
                g.setClip(89, 88, 32, 32);
                // 57 = 89 - 32, so the base shows its second 32-pixel column.
                g.drawImage(this.baseImage, 57, 88, Graphics.TOP | Graphics.LEFT);
                g.setClip(ringX[this.ringIndex1], ringY[this.ringIndex1], 15, 15);
                g.drawImage(this.bikeImage, ringX[this.ringIndex1] - 15, ringY[this.ringIndex1], Graphics.TOP | Graphics.LEFT);
                g.setClip(ringX[this.ringIndex2], ringY[this.ringIndex2], 15, 15);
                g.drawImage(this.bikeImage, ringX[this.ringIndex2] - 30, ringY[this.ringIndex2], Graphics.TOP | Graphics.LEFT);
                g.setClip(ringX[this.ringIndex3], ringY[this.ringIndex3], 15, 15);
                g.drawImage(this.bikeImage, ringX[this.ringIndex3] - 45, ringY[this.ringIndex3], Graphics.TOP | Graphics.LEFT);
                if (this.ringIndex1 < 5) {
                    this.ringIndex1 = (byte) (this.ringIndex1 + 1);
                } else {
                    this.introStage = 2;
                }
                if (this.ringIndex2 < 5) {
                    this.ringIndex2 = (byte) (this.ringIndex2 + 1);
                } else {
                    this.ringIndex2 = 0;
                }
                if (this.ringIndex3 < 5) {
                    this.ringIndex3 = (byte) (this.ringIndex3 + 1);
                    break;
                } else {
                    this.ringIndex3 = 0;
                    break;
                }
            case 2:
                // Ticks 1 to 4 show the settled scene with the flower. Ticks 5 to 15 drop the
                // flower and bob the cat by 2 pixels each frame through blink. Tick 16 shows the
                // flower scene once more and starts stage 3.
                this.catTicks = (byte) (this.catTicks + 1);
                if (this.catTicks >= 5 && this.catTicks <= 15) {
                    if (this.blink) {
                        g.drawImage(this.catImage, 56, 47 + 2, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(this.catImage, 56, 47, Graphics.TOP | Graphics.LEFT);
                    }
                    this.blink = !this.blink;
                    g.setClip(89, 88, 32, 32);
                    g.drawImage(this.baseImage, 57, 88, Graphics.TOP | Graphics.LEFT);
                    g.setClip(98, 57, 15, 15);
                    // 83 = 98 - 15, 33 = 63 - 30 and 87 = 132 - 45, so each bike piece keeps the
                    // final column it reached in stage 0.
                    g.drawImage(this.bikeImage, 83, 57, Graphics.TOP | Graphics.LEFT);
                    g.setClip(63, 118, 15, 15);
                    g.drawImage(this.bikeImage, 33, 118, Graphics.TOP | Graphics.LEFT);
                    g.setClip(132, 118, 15, 15);
                    g.drawImage(this.bikeImage, 87, 118, Graphics.TOP | Graphics.LEFT);
                    break;
                } else if (this.catTicks >= 0 && this.catTicks <= 4) {
                    g.setClip(89, 88, 32, 32);
                    g.drawImage(this.baseImage, 57, 88, Graphics.TOP | Graphics.LEFT);
                    g.setClip(98, 57, 15, 15);
                    g.drawImage(this.bikeImage, 83, 57, Graphics.TOP | Graphics.LEFT);
                    g.setClip(63, 118, 15, 15);
                    g.drawImage(this.bikeImage, 33, 118, Graphics.TOP | Graphics.LEFT);
                    g.setClip(132, 118, 15, 15);
                    g.drawImage(this.bikeImage, 87, 118, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, 208, 208);
                    g.drawImage(this.flowerImage, 76, 72, Graphics.TOP | Graphics.LEFT);
                    break;
                } else if (this.catTicks == 16) {
                    g.setClip(89, 88, 32, 32);
                    g.drawImage(this.baseImage, 57, 88, Graphics.TOP | Graphics.LEFT);
                    g.setClip(98, 57, 15, 15);
                    g.drawImage(this.bikeImage, 83, 57, Graphics.TOP | Graphics.LEFT);
                    g.setClip(63, 118, 15, 15);
                    g.drawImage(this.bikeImage, 33, 118, Graphics.TOP | Graphics.LEFT);
                    g.setClip(132, 118, 15, 15);
                    g.drawImage(this.bikeImage, 87, 118, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, 208, 208);
                    g.drawImage(this.flowerImage, 76, 72, Graphics.TOP | Graphics.LEFT);
                    this.introStage = 3;
                    break;
                }
                break;
            case 3:
                // Draws a band centred on y = 104 that widens over ticks 1 to 14 until it nearly
                // covers the screen: purple on the edges, pink inside and white in the middle. The
                // scene is drawn over the band only while the tick is at most 11. Tick 15 draws
                // nothing and starts stage 4.
                this.flashTicks = (byte) (this.flashTicks + 1);
                if (this.flashTicks >= 0 && this.flashTicks <= 2) {
                    g.setColor(171, 0, 182);
                    g.fillRect(0, 104, 208, 4);
                } else if (this.flashTicks >= 3 && this.flashTicks <= 5) {
                    g.setColor(171, 0, 182);
                    g.fillRect(0, 100, 208, 2);
                    g.fillRect(0, 104 + 4, 208, 2);
                    g.setColor(245, 95, 255);
                    g.fillRect(0, 104 + 2, 208, 2);
                    g.fillRect(0, 104 - 2, 208, 2);
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 104, 208, 2);
                } else if (this.flashTicks >= 6 && this.flashTicks <= 8) {
                    g.setColor(171, 0, 182);
                    g.fillRect(0, 104 - 24, 208, 2);
                    g.fillRect(0, 104 + 26, 208, 2);
                    g.setColor(245, 95, 255);
                    g.fillRect(0, 104 + 24, 208, 2);
                    g.fillRect(0, 104 - 22, 208, 2);
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 104 - 20, 208, 44);
                } else if (this.flashTicks >= 9 && this.flashTicks <= 11) {
                    g.setColor(171, 0, 182);
                    g.fillRect(0, 40, 208, 2);
                    g.fillRect(0, 170, 208, 2);
                    g.setColor(245, 95, 255);
                    g.fillRect(0, 168, 208, 2);
                    g.fillRect(0, 42, 208, 2);
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 44, 208, 124);
                } else if (this.flashTicks >= 12 && this.flashTicks <= 14) {
                    g.setColor(171, 0, 182);
                    g.fillRect(0, 0, 208, 2);
                    g.fillRect(0, 204, 208, 2);
                    g.setColor(245, 95, 255);
                    g.fillRect(0, 202, 208, 2);
                    g.fillRect(0, 2, 208, 2);
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 4, 208, 198);
                } else if (this.flashTicks == 15) {
                    this.introStage = 4;
                }
                if (this.flashTicks <= 11) {
                    g.drawImage(this.catImage, 56, 47 + 2, Graphics.TOP | Graphics.LEFT);
                    g.setClip(89, 88, 32, 32);
                    g.drawImage(this.baseImage, 57, 88, Graphics.TOP | Graphics.LEFT);
                    g.setClip(98, 57, 15, 15);
                    g.drawImage(this.bikeImage, 83, 57, Graphics.TOP | Graphics.LEFT);
                    g.setClip(63, 118, 15, 15);
                    g.drawImage(this.bikeImage, 33, 118, Graphics.TOP | Graphics.LEFT);
                    g.setClip(132, 118, 15, 15);
                    g.drawImage(this.bikeImage, 87, 118, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                break;
            case 4:
                // Fades the screen through white, light grey, dark grey and black, two ticks each.
                // Tick 8 sets no colour, so the fill keeps the black from tick 7. It also starts
                // stage 5 and restarts track 0 when soundOn is set.
                this.fadeTicks = (byte) (this.fadeTicks + 1);
                if (this.fadeTicks >= 0 && this.fadeTicks <= 1) {
                    g.setColor(255, 255, 255);
                } else if (this.fadeTicks >= 2 && this.fadeTicks <= 3) {
                    g.setColor(175, 175, 175);
                } else if (this.fadeTicks >= 4 && this.fadeTicks <= 5) {
                    g.setColor(59, 59, 59);
                } else if (this.fadeTicks >= 6 && this.fadeTicks <= 7) {
                    g.setColor(0, 0, 0);
                } else if (this.fadeTicks == 8) {
                    this.introStage = 5;
                    if (this.soundOn) {
                        stopMusic();
                        playMusic(0);
                    }
                }
                g.fillRect(0, 0, 208, 208);
                break;
            case 5:
                // Five rows of backgroundTile at 52-pixel steps fill the 208-pixel height.
                for (int i = 0; i < 5; i++) {
                    g.drawImage(this.backgroundTile, 0, i * 52, Graphics.TOP | Graphics.LEFT);
                }
                drawTitleEffects(g);
                // On every tenth frame frameCounter resets and one new effect is added at y = 0;
                // the reset also keeps the byte counter from overflowing.
                this.frameCounter = (byte) (this.frameCounter + 1);
                if (this.frameCounter >= 10) {
                    this.frameCounter = 0;
                    addEffect(104 + randomBelow(208), 0);
                }
                // The scene is redrawn 21 to 23 pixels higher than in earlier stages (base 88 to
                // 65, bike pieces 57 to 34 and 118 to 95), with the banner at y = 37.
                g.drawImage(this.catImage, 56, 26, Graphics.TOP | Graphics.LEFT);
                g.setClip(89, 65, 32, 32);
                g.drawImage(this.baseImage, 57, 65, Graphics.TOP | Graphics.LEFT);
                g.setClip(98, 34, 15, 15);
                g.drawImage(this.bikeImage, 83, 34, Graphics.TOP | Graphics.LEFT);
                g.setClip(63, 95, 15, 15);
                g.drawImage(this.bikeImage, 33, 95, Graphics.TOP | Graphics.LEFT);
                g.setClip(132, 95, 15, 15);
                g.drawImage(this.bikeImage, 87, 95, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 208, 208);
                g.drawImage(this.banner, 25, 52 - 15, Graphics.TOP | Graphics.LEFT);
                break;
        }
        // Most branches leave a small clip behind, so the full screen clip is restored for the
        // next caller.
        g.setClip(0, 0, 208, 208);
    }


    /**
     * Draws a horizontal bar: the left cap barTiles[0] at x, two middles at x + 10 and x + 26, and
     * the cap mirrored at x + 42.
     */
    private void drawBar(Graphics g, int x, int y) {
        g.drawImage(this.barTiles[0], x, y, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 2; i++) {
            g.drawImage(this.barTiles[1], x + 10 + (i * 16), y, Graphics.TOP | Graphics.LEFT);
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(this.barTiles[0], x + 10 + 32, y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
    }


    /**
     * Draws value segments at 19-pixel steps from x + 12, between the left cap and its mirror
     * placed just after the last segment. A value of 3 puts segments at x + 12, x + 31 and x + 50
     * and the right cap at x + 69; a value of 0 puts the right cap at x + 12 with no segments.
     */
    private void drawGauge(Graphics g, int x, int y, int value) {
        g.drawImage(this.gaugeImages[0], x, y, Graphics.TOP | Graphics.LEFT);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(this.gaugeImages[0], x + 12 + (19 * value), y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        for (int i = 0; i < value; i++) {
            g.drawImage(this.gaugeImages[1], x + 12 + (i * 19), y, Graphics.TOP | Graphics.LEFT);
        }
    }


    /*
    * Full-screen canvas state for two characters: their current and capped values, an item inventory,
    * and equipment and skill levels, plus two menu panels that show and upgrade them. Using an item
    * goes through useItemOnPartner or useItemOnHero, which read the item id from the inventory entry
    * at selectedIndex, raise that character's values up to their caps, lower itemCounts for that id
    * and set confirmPending. The two panel painters draw a two-tab header whose selected tab comes
    * from trainCharacter or forgeCharacter, then show the current level, its cost and the next level from
    * parallel tables indexed by level. Both painters advance the shared cursorFrame on every call, so
    * the marker animation steps once per paint.
    */


    // Uses the selected inventory item on the first set of values; an item is only spent when it has an effect
    private void useItemOnPartner() {
        // The item id is read again from the inventory for each decrement, so the entry at
        // selectedIndex must not change during the call.
        switch (((int[])this.inventory.elementAt(this.selectedIndex))[0]) {
            case 0:
                // A restoring item does nothing, and is not spent, when the value is already at or
                // above its cap.
                if (this.partnerHp < this.partnerMaxHp) {
                    this.partnerHp += 200;
                    // Clamps the overshoot: with partnerHp 900 and a cap of 1000, adding 200 gives
                    // 1100, which is cut back to 1000.
                    if (this.partnerHp >= this.partnerMaxHp) {
                        this.partnerHp = this.partnerMaxHp;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            case 1:
                if (this.partnerHp < this.partnerMaxHp) {
                    this.partnerHp += 400;
                    if (this.partnerHp >= this.partnerMaxHp) {
                        this.partnerHp = this.partnerMaxHp;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            case 2:
                if (this.partnerHp < this.partnerMaxHp) {
                    this.partnerHp += 1000;
                    if (this.partnerHp >= this.partnerMaxHp) {
                        this.partnerHp = this.partnerMaxHp;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            case 3:
                // Item ids 3 to 5 restore partnerEnergy instead of partnerHp, with the same check and
                // clamp against partnerEnergyMax.
                if (this.partnerEnergy < this.partnerEnergyMax) {
                    this.partnerEnergy += 100;
                    if (this.partnerEnergy >= this.partnerEnergyMax) {
                        this.partnerEnergy = this.partnerEnergyMax;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            case 4:
                if (this.partnerEnergy < this.partnerEnergyMax) {
                    this.partnerEnergy += 300;
                    if (this.partnerEnergy >= this.partnerEnergyMax) {
                        this.partnerEnergy = this.partnerEnergyMax;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            case 5:
                if (this.partnerEnergy < this.partnerEnergyMax) {
                    this.partnerEnergy += 1000;
                    if (this.partnerEnergy >= this.partnerEnergyMax) {
                        this.partnerEnergy = this.partnerEnergyMax;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            case 6:
                // Ids 6 and 7 restore both values; the first half spends the item only when the
                // second will not, so one use spends one.
                if (this.partnerHp < this.partnerMaxHp) {
                    this.partnerHp += 600;
                    if (this.partnerHp >= this.partnerMaxHp) {
                        this.partnerHp = this.partnerMaxHp;
                    }

                    if (this.partnerEnergy >= this.partnerEnergyMax) {
                        this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    }
                    this.confirmPending = true;
                }

                if (this.partnerEnergy < this.partnerEnergyMax) {
                    this.partnerEnergy += 600;
                    if (this.partnerEnergy >= this.partnerEnergyMax) {
                        this.partnerEnergy = this.partnerEnergyMax;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                // Reached only when the second value was already full; confirmPending may already
                // be set by the first half.
                break;
            case 7:
                if (this.partnerHp < this.partnerMaxHp) {
                    // The large step always reaches the cap, since the clamp follows it.
                    this.partnerHp += 9999;
                    if (this.partnerHp >= this.partnerMaxHp) {
                        this.partnerHp = this.partnerMaxHp;
                    }

                    if (this.partnerEnergy >= this.partnerEnergyMax) {
                        this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    }
                    this.confirmPending = true;
                }

                if (this.partnerEnergy < this.partnerEnergyMax) {
                    this.partnerEnergy += 9999;
                    if (this.partnerEnergy >= this.partnerEnergyMax) {
                        this.partnerEnergy = this.partnerEnergyMax;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            case 8:
                // Ids 8 and 9 have no cap or precondition, so they are always spent and always
                // raise the stat by 5.
                this.partnerVitality += 5;
                this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                this.confirmPending = true;
                return;
            case 9:
                this.magicPower += 5;
                this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                // Any other id falls out of the switch, so nothing is changed or spent.
                this.confirmPending = true;
        }

    }


    // Uses the selected inventory item on the second set of values; an item is only spent when it has an effect
    private void useItemOnHero() {
        // Mirrors useItemOnPartner with the other set of values: ids 0 to 2 and the health half of 6
        // and 7 act on attack, and ids 3 to 5 and the other half act on heroEnergy.
        switch (((int[])this.inventory.elementAt(this.selectedIndex))[0]) {
            case 0:
                // No effect and no spending when attack is already at maxHp.
                if (this.hp < this.maxHp) {
                    this.hp += 200;
                    if (this.hp >= this.maxHp) {
                        this.hp = this.maxHp;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            case 1:
                if (this.hp < this.maxHp) {
                    this.hp += 400;
                    if (this.hp >= this.maxHp) {
                        this.hp = this.maxHp;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            case 2:
                if (this.hp < this.maxHp) {
                    this.hp += 1000;
                    if (this.hp >= this.maxHp) {
                        this.hp = this.maxHp;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            case 3:
                // Example: heroEnergy 950 with a cap of 1000 plus 100 gives 1050, which is clamped to
                // 1000, and one item is spent.
                if (this.heroEnergy < this.heroEnergyMax) {
                    this.heroEnergy += 100;
                    if (this.heroEnergy >= this.heroEnergyMax) {
                        this.heroEnergy = this.heroEnergyMax;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            case 4:
                if (this.heroEnergy < this.heroEnergyMax) {
                    this.heroEnergy += 300;
                    if (this.heroEnergy >= this.heroEnergyMax) {
                        this.heroEnergy = this.heroEnergyMax;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            case 5:
                if (this.heroEnergy < this.heroEnergyMax) {
                    this.heroEnergy += 1000;
                    if (this.heroEnergy >= this.heroEnergyMax) {
                        this.heroEnergy = this.heroEnergyMax;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            // Like case 6 in useItemOnPartner, one use spends one, and the method returns only
            // when heroEnergy was raised.
            case 6:
                if (this.hp < this.maxHp) {
                    this.hp += 600;
                    if (this.hp >= this.maxHp) {
                        this.hp = this.maxHp;
                    }

                    if (this.heroEnergy >= this.heroEnergyMax) {
                        this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    }
                    this.confirmPending = true;
                }

                if (this.heroEnergy < this.heroEnergyMax) {
                    this.heroEnergy += 600;
                    if (this.heroEnergy >= this.heroEnergyMax) {
                        this.heroEnergy = this.heroEnergyMax;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            case 7:
                if (this.hp < this.maxHp) {
                    this.hp += 9999;
                    if (this.hp >= this.maxHp) {
                        this.hp = this.maxHp;
                    }

                    if (this.heroEnergy >= this.heroEnergyMax) {
                        this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    }
                    this.confirmPending = true;
                }

                if (this.heroEnergy < this.heroEnergyMax) {
                    this.heroEnergy += 9999;
                    if (this.heroEnergy >= this.heroEnergyMax) {
                        this.heroEnergy = this.heroEnergyMax;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            case 8:
                // These two cases raise the B-side permanent stats with no cap, so repeated use
                // keeps adding 5.
                this.vitality += 5;
                this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                this.confirmPending = true;
                return;
            case 9:
                this.attackPower += 5;
                this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                this.confirmPending = true;
        }

    }


    /**
     * Paints the equipment upgrade screen for the tab in trainCharacter and the line in modeIndex,
     * and advances cursorFrame; the level fields it reads must stay in 0 to 6.
     */
    private void drawUpgradePanel(Graphics g) {
        g.drawImage(this.panelBackground, 25, 25, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 2; i++) {
            // Tab x positions are 31 and 81 for tabs 0 and 1; the selected-tab image is then drawn
            // over one of them.
            g.drawImage(this.tabImages[0], 25 + i * 50 + 6, 5, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(this.tabImages[1], 25 + this.trainCharacter * 50 + 6, 5, Graphics.TOP | Graphics.LEFT);
        final String[] heroNames = new String[]{"雷 特", "露 娜"};
        // The tab label is placed 5 pixels right of the tab image at the same tab offset.
        drawOutlinedText(g, heroNames[this.trainCharacter], 25 + this.trainCharacter * 50 + 6 + 5, 9, 197, 113, 2, 255, 255, 255);

        // Draw content
        g.setColor(120, 122, 52);
        g.drawRect(32, 32, 18, 28);
        g.drawRect(54, 32, 120, 42);
        g.drawRect(34, 78, 140, 97);
        g.setColor(255, 255, 255);
        g.drawRect(33, 33, 16, 26);
        g.drawRect(55, 33, 118, 40);
        g.drawRect(35, 79, 138, 95);
        // Clipping to the small framed box shows only part of the larger bar image, which is drawn
        // shifted up and left so the wanted region falls in the box.
        g.setClip(33, 33, 16, 32);
        g.drawImage(this.iconImages[this.trainCharacter], 18, -36, Graphics.TOP | Graphics.LEFT);
        // Resets the clip to the 208 by 208 area the panels use before further drawing.
        g.setClip(0, 0, 208, 208);
        g.setColor(0x51, 0x00, 0x00);
        // The header line shows the equipment name with its current level label for the selected
        // tab and line.
        if (trainCharacter == 0) {

            if (modeIndex == 0) {
                g.drawString("[劫火红莲·" + equipNames[heroWeaponLevel] + "]", 58, 35, Graphics.TOP | Graphics.LEFT);
            } else if (modeIndex == 1) {
                g.drawString("[烈焰魔光·" + equipNames[heroArmorLevel] + "]", 58, 35, Graphics.TOP | Graphics.LEFT);
            }
        } else if (trainCharacter == 1) {
            if (modeIndex == 0) {
                g.drawString("[女神之泪·" + equipNames[partnerWeaponLevel] + "]", 58, 35, Graphics.TOP | Graphics.LEFT);
            } else if (modeIndex == 1) {
                g.drawString("[冰蚕仙衣·" + equipNames[partnerArmorLevel] + "]", 58, 35, Graphics.TOP | Graphics.LEFT);
            }
        }

        g.drawString("魂晶数量:" + money, 58, 54, Graphics.TOP | Graphics.LEFT);

        // Stays empty when modeIndex is neither 0 nor 1, so the bottom prompt then has no suffix.
        String upgradeKind = "";
        if (modeIndex == 0) {
            upgradeKind = "防御";
        } else if (modeIndex == 1) {
            upgradeKind = "攻击";
        }

        if (trainCharacter == 0) {
            if (modeIndex == 0) {
                // The first row shows the current level's value; the cost and next-level rows
                // follow only below level 6, so level 6 shows a single row.
                g.drawString("劫火红莲·" + equipNames[heroWeaponLevel] + " " + heroWeaponTable[heroWeaponLevel], 39, 81, Graphics.TOP | Graphics.LEFT);
                if (this.heroWeaponLevel < 6) {
                    g.drawString(weaponCosts[heroWeaponLevel] + "", 84, 109, Graphics.TOP | Graphics.LEFT);
                    g.drawString("劫火红莲·" + equipNames[heroWeaponLevel + 1] + " " + heroWeaponTable[heroWeaponLevel + 1], 39, 138, Graphics.TOP | Graphics.LEFT);
                }
            } else if (modeIndex == 1) {
                g.drawString("烈焰魔光·" + equipNames[heroArmorLevel] + " " + heroArmorTable[heroArmorLevel], 39, 81, Graphics.TOP | Graphics.LEFT);
                if (this.heroArmorLevel < 6) {
                    g.drawString(armorCosts[heroArmorLevel] + "", 84, 109, Graphics.TOP | Graphics.LEFT);
                    g.drawString("烈焰魔光·" + equipNames[heroArmorLevel + 1] + " " + heroArmorTable[heroArmorLevel + 1], 39, 138, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else if (trainCharacter == 1) {
            if (modeIndex == 0) {
                g.drawString("女神之泪·" + equipNames[partnerWeaponLevel] + " " + partnerWeaponTable[partnerWeaponLevel], 39, 81, Graphics.TOP | Graphics.LEFT);
                if (this.partnerWeaponLevel < 6) {
                    g.drawString(weaponCosts[partnerWeaponLevel] + "", 84, 109, Graphics.TOP | Graphics.LEFT);
                    g.drawString("女神之泪·" + equipNames[partnerWeaponLevel + 1] + " " + partnerWeaponTable[partnerWeaponLevel + 1], 39, 138, Graphics.TOP | Graphics.LEFT);
                }
            } else if (modeIndex == 1) {
                g.drawString("冰蚕仙衣·" + equipNames[partnerArmorLevel] + " " + partnerArmorTable[partnerArmorLevel], 39, 81, Graphics.TOP | Graphics.LEFT);
                if (this.partnerArmorLevel < 6) {
                    g.drawString(armorCosts[partnerArmorLevel] + "", 84, 109, Graphics.TOP | Graphics.LEFT);
                    g.drawString("冰蚕仙衣·" + equipNames[partnerArmorLevel + 1] + " " + partnerArmorTable[partnerArmorLevel + 1], 39, 138, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // The condition does not depend on i; when the selected line is not yet at level 6 it
        // draws the four fixed marker cells in both columns, otherwise none.
        for (int i = 0; i < 4; i++) {
            if ((trainCharacter == 0 && modeIndex == 0 && this.heroWeaponLevel < 6) ||
                (trainCharacter == 0 && modeIndex == 1 && this.heroArmorLevel < 6) ||
                (trainCharacter == 1 && modeIndex == 0 && this.partnerWeaponLevel < 6) ||
                (trainCharacter == 1 && modeIndex == 1 && this.partnerArmorLevel < 6)) {
                g.setClip(59, 104 + (i * 7), 9, 7);
                g.drawImage(this.cursorImage, 59, 104 + (i * 7), Graphics.TOP | Graphics.LEFT);
                g.setClip(138, 104 + (i * 7), 9, 7);
                g.drawImage(this.cursorImage, 138, 104 + (i * 7), Graphics.TOP | Graphics.LEFT);
            }
        }

        if ((trainCharacter == 0 && modeIndex == 0 && this.heroWeaponLevel < 6) ||
            (trainCharacter == 0 && modeIndex == 1 && this.heroArmorLevel < 6) ||
            (trainCharacter == 1 && modeIndex == 0 && this.partnerWeaponLevel < 6) ||
            (trainCharacter == 1 && modeIndex == 1 && this.partnerArmorLevel < 6)) {
            // The moving marker is drawn 7 pixels higher than its clip cell, so the clip shows a
            // different part of the same image; cursorFrame picks which of the four cells it sits
            // in.
            g.setClip(59, 104 + (this.cursorFrame * 7), 9, 7);
            g.drawImage(this.cursorImage, 59, 97 + (this.cursorFrame * 7), Graphics.TOP | Graphics.LEFT);
            g.setClip(138, 104 + (this.cursorFrame * 7), 9, 7);
            g.drawImage(this.cursorImage, 138, 97 + (this.cursorFrame * 7), Graphics.TOP | Graphics.LEFT);
            // Advanced only when the selected line can still be upgraded, so the animation pauses
            // at level 6.
            ++this.cursorFrame;
            if (this.cursorFrame >= 4) {
                this.cursorFrame = 0;
            }
        }

        // The clip is restored before the bottom text so it is not cut to the last marker cell.
        g.setClip(0, 0, 208, 208);

        // The prompt text ends with the kind chosen above from modeIndex.
        drawOutlinedText(g, "按#键升级" + upgradeKind, 58, 185, 255, 255, 255, 11, 3, 143);

        drawOutlinedText(g, "是", 5, 187, 255, 255, 255, 11, 3, 143);
        drawOutlinedText(g, "返回", 171, 187, 255, 255, 255, 11, 3, 143);
    }


    /**
     * Paints the skill screen for the tab in forgeCharacter and the skill in forgeSlot, and advances
     * cursorFrame on every call.
     */
    private void drawSwitchPanel(Graphics g) {
        g.drawImage(this.panelBackground, 25, 25, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 2; i++) {
            g.drawImage(this.tabImages[0], 25 + i * 50 + 6, 5, Graphics.TOP | Graphics.LEFT);
        }
        // Same tab layout as the upgrade panel, but the selected tab comes from forgeCharacter.
        g.drawImage(this.tabImages[1], 25 + this.forgeCharacter * 50 + 6, 5, Graphics.TOP | Graphics.LEFT);
        final String[] heroNames = new String[]{"雷 特", "露 娜"};
        drawOutlinedText(g, heroNames[this.forgeCharacter], 25 + this.forgeCharacter * 50 + 6 + 5, 9, 197, 113, 2, 255, 255, 255);

        // Draw content
        g.setColor(120, 122, 52);
        g.drawRect(32, 32, 18, 28);
        g.drawRect(54, 32, 120, 42);
        g.drawRect(34, 78, 140, 97);
        g.setColor(255, 255, 255);
        g.drawRect(33, 33, 16, 26);
        g.drawRect(55, 33, 118, 40);
        g.drawRect(35, 79, 138, 95);
        g.setClip(33, 33, 16, 32);
        g.drawImage(this.iconImages[this.forgeCharacter], 18, -36, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 208, 208);
        g.setColor(0x51, 0x00, 0x00);
        if (forgeCharacter == 0) {

            if (forgeSlot == 0) {
                // Shows the skill name with its level label, or the not-learned text when the
                // label is the very literal compared here; the test is on string identity, not
                // content.
                if (digitNames[heroSkillLevels[1][0]] != "零") {
                    g.drawString("[雷切·" + digitNames[heroSkillLevels[1][0]] + "]", 58, 35, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString("尚未学习", 58, 35, Graphics.TOP | Graphics.LEFT);
                }
            } else if (forgeSlot == 1) {
                if (digitNames[heroSkillLevels[1][1]] != "零") {
                    g.drawString("[焰爆·" + digitNames[heroSkillLevels[1][1]] + "]", 58, 35, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString("尚未学习", 58, 35, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else if (forgeCharacter == 1) {
            if (forgeSlot == 0) {
                if (digitNames[partnerSkillLevels[1][0]] != "零") {
                    g.drawString("[生命精灵·" + digitNames[partnerSkillLevels[1][0]] + "]", 58, 35, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString("尚未学习", 58, 35, Graphics.TOP | Graphics.LEFT);
                }
            } else if (forgeSlot == 1) {
                if (digitNames[partnerSkillLevels[1][1]] != "零") {
                    g.drawString("[冰岚·" + digitNames[partnerSkillLevels[1][1]] + "]", 58, 35, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString("尚未学习", 58, 35, Graphics.TOP | Graphics.LEFT);
                }
            } else if (forgeSlot == 2) {
                if (digitNames[partnerSkillLevels[1][2]] != "零") {
                    g.drawString("[暴风雪·" + digitNames[partnerSkillLevels[1][2]] + "]", 58, 35, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString("尚未学习", 58, 35, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // The count shown is the same money field the upgrade panel shows.
        g.drawString("魂晶数量:" + money, 58, 54, Graphics.TOP | Graphics.LEFT);

        if (forgeCharacter == 0) {
            if (forgeSlot == 0) {
                if (digitNames[heroSkillLevels[1][0]] != "零") {
                    g.drawString("雷切·" + digitNames[heroSkillLevels[1][0]], 39, 81, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString("尚未学习", 39, 81, Graphics.TOP | Graphics.LEFT);
                }

                // A level equal to the table length means the top level: the cost row is skipped
                // and the next-level row shows the top-level text instead.
                if (heroSkillLevels[1][0] < thunderCutCosts.length) {
                    g.drawString(thunderCutCosts[heroSkillLevels[1][0]] + "", 84, 109, Graphics.TOP | Graphics.LEFT);
                }

                // The next label reads digitNames at level + 1, which is only reached while the
                // level is below the table length.
                if (heroSkillLevels[1][0] < thunderCutCosts.length) {
                    g.drawString("雷切·" + digitNames[heroSkillLevels[1][0] + 1], 39, 138, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString("到达顶峰", 39, 138, Graphics.TOP | Graphics.LEFT);
                }
            } else if (forgeSlot == 1) {
                if (digitNames[heroSkillLevels[1][1]] != "零") {
                    g.drawString("焰爆·" + digitNames[heroSkillLevels[1][1]], 39, 81, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString("尚未学习", 39, 81, Graphics.TOP | Graphics.LEFT);
                }

                if (heroSkillLevels[1][1] < flameBurstCosts.length) {
                    g.drawString(flameBurstCosts[heroSkillLevels[1][1]] + "", 84, 109, Graphics.TOP | Graphics.LEFT);
                }

                if (heroSkillLevels[1][1] < flameBurstCosts.length) {
                    g.drawString("焰爆·" + digitNames[heroSkillLevels[1][1] + 1], 39, 138, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString("到达顶峰", 39, 138, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else if (forgeCharacter == 1) {
            // Tab 1 uses partnerSkillLevels and three skills, each with its own cost table and the same
            // top-level test.
            if (forgeSlot == 0) {
                if (digitNames[partnerSkillLevels[1][0]] != "零") {
                    g.drawString("生命精灵·" + digitNames[partnerSkillLevels[1][0]], 39, 81, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString("尚未学习", 39, 81, Graphics.TOP | Graphics.LEFT);
                }

                if (partnerSkillLevels[1][0] < lifeSpiritCosts.length) {
                    g.drawString(lifeSpiritCosts[partnerSkillLevels[1][0]] + "", 84, 109, Graphics.TOP | Graphics.LEFT);
                }

                if (partnerSkillLevels[1][0] < lifeSpiritCosts.length) {
                    g.drawString("生命精灵·" + digitNames[partnerSkillLevels[1][0] + 1], 39, 138, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString("到达顶峰", 39, 138, Graphics.TOP | Graphics.LEFT);
                }
            } else if (forgeSlot == 1) {
                if (digitNames[partnerSkillLevels[1][1]] != "零") {
                    g.drawString("冰岚·" + digitNames[partnerSkillLevels[1][1]], 39, 81, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString("尚未学习", 39, 81, Graphics.TOP | Graphics.LEFT);
                }

                if (partnerSkillLevels[1][1] < iceMistCosts.length) {
                    g.drawString(iceMistCosts[partnerSkillLevels[1][1]] + "", 84, 109, Graphics.TOP | Graphics.LEFT);
                }

                if (partnerSkillLevels[1][1] < iceMistCosts.length) {
                    g.drawString("冰岚·" + digitNames[partnerSkillLevels[1][1] + 1], 39, 138, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString("到达顶峰", 39, 138, Graphics.TOP | Graphics.LEFT);
                }
            } else if (forgeSlot == 2) {
                if (digitNames[partnerSkillLevels[1][2]] != "零") {
                    g.drawString("暴风雪·" + digitNames[partnerSkillLevels[1][2]], 39, 81, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString("尚未学习", 39, 81, Graphics.TOP | Graphics.LEFT);
                }

                // The third skill's level is compared against blizzardCosts, so that table's length
                // sets its top level.
                if (partnerSkillLevels[1][2] < blizzardCosts.length) {
                    g.drawString(blizzardCosts[partnerSkillLevels[1][2]] + "", 84, 109, Graphics.TOP | Graphics.LEFT);
                }

                if (partnerSkillLevels[1][2] < blizzardCosts.length) {
                    g.drawString("暴风雪·" + digitNames[partnerSkillLevels[1][2] + 1], 39, 138, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString("到达顶峰", 39, 138, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // Unlike the upgrade panel, the four marker cells are drawn with no top-level check.
        for (int i = 0; i < 4; i++) {
            g.setClip(59, 104 + (i * 7), 9, 7);
            g.drawImage(this.cursorImage, 59, 104 + (i * 7), Graphics.TOP | Graphics.LEFT);
            g.setClip(138, 104 + (i * 7), 9, 7);
            g.drawImage(this.cursorImage, 138, 104 + (i * 7), Graphics.TOP | Graphics.LEFT);
        }

        // Same offset trick as the upgrade panel: the image is drawn 7 pixels above its clip cell
        // to show the moving part.
        g.setClip(59, 104 + (this.cursorFrame * 7), 9, 7);
        g.drawImage(this.cursorImage, 59, 97 + (this.cursorFrame * 7), Graphics.TOP | Graphics.LEFT);
        g.setClip(138, 104 + (this.cursorFrame * 7), 9, 7);
        g.drawImage(this.cursorImage, 138, 97 + (this.cursorFrame * 7), Graphics.TOP | Graphics.LEFT);
        // Always advanced here, so the marker keeps moving even when the selected skill is at the
        // top level.
        ++this.cursorFrame;
        if (this.cursorFrame >= 4) {
            this.cursorFrame = 0;
        }

        // Draw bottom buttons
        g.setClip(0, 0, 208, 208);

        // The bottom prompt here is fixed text and does not depend on the selected skill.
        drawOutlinedText(g, "按#键切换技能", 58, 185, 255, 255, 255, 11, 3, 143);

        drawOutlinedText(g, "是", 5, 187, 255, 255, 255, 11, 3, 143);

        drawOutlinedText(g, "返回", 171, 187, 255, 255, 255, 11, 3, 143);
    }


    /*
    * Draws up to two battle units every call and runs each unit's attack as a small per-tick state
    * machine. All per-unit state lives in one row of units: column 18 is the state (0 idle, 1 wind-up
    * or walk-in, 2 strike, 3 special charge) and column 16 is the tick counter that times each step.
    * Sprite kind 0 follows its own idle, wind-up and beam sequence. Every other kind picks a walk-in
    * melee path or a ranged path from column 11. When a blow lands, the code reads the target from
    * column 19, subtracts floored damage from partnerHp or attack, and records the number and kind
    * of hit. It also aims the hit effect at the target and, once every acting unit has finished,
    * zeroes attackPhase, commandCursor and actingHero to end the turn. Projectiles and impact visuals
    * go to spawnEffect, so each call to the drawing method is one animation tick and also one step of
    * game logic.
    */



    // Draws the two battle units and advances their attack animations and damage.
    private void drawBattleUnits(Graphics g) {
        // Slots are drawn in order 0 then 1, so slot 1 paints over slot 0 where they overlap. A
        // slot whose column 2 is -1 is empty and skipped.
        for(int i=0; i<2; i++) {
            if(unitStats[i][2] != -1) {
                // Sprite kind 0 has its own sequence. Its clip and image sit 6 pixels right of
                // column 0, and the clip is the unit's box so only one frame of the strip shows.
                if(unitStats[i][9] == 0) {
                    g.setClip(unitStats[i][0]+6,unitStats[i][1],unitStats[i][3],unitStats[i][4]);
                    switch (unitStats[i][18]) {
                        case 0:
                            // Idle: column 17 picks frame 0, 1 or 2 by shifting the strip up that
                            // many frame heights.
                            g.drawImage(enemyImages[unitStats[i][9]], unitStats[i][0]+6, unitStats[i][1] - unitStats[i][17]*unitStats[i][4], Graphics.TOP|Graphics.LEFT);
                            unitStats[i][16]++;
                            // The frame advances every third tick, so ticks 3, 6 and 9 show frames
                            // 1, 2 and 0, a 9-tick loop. The counter wraps after 100 so it stays
                            // small.
                            if(unitStats[i][16] % 3 == 0 ) {
                                unitStats[i][17]++;
                                if(unitStats[i][17] >= 3)
                                    unitStats[i][17] = 0;
                            }
                            if(unitStats[i][16] > 100)
                                unitStats[i][16] = 0;
                            break;
                        case 1:
                            // Wind-up shows frame 3 and spawns a spark at the unit's right edge on
                            // every tick.
                            g.drawImage(enemyImages[unitStats[i][9]], unitStats[i][0]+6, unitStats[i][1] - 3*unitStats[i][4], Graphics.TOP|Graphics.LEFT);
                            spawnEffect(2, unitStats[i][0]+unitStats[i][3],  unitStats[i][1]-6, 0, 0, 0, 2, 7, 31);
                            unitStats[i][16]++;
                            // Moves to the beam once the counter reaches 6. The counter is not
                            // zeroed here, so the beam's limit of 10 below ends four ticks after
                            // arriving at 6.
                            if(unitStats[i][16] >= 6) {
                                unitStats[i][18] = 2;
                            }
                            break;
                        case 2:
                            g.drawImage(enemyImages[unitStats[i][9]], unitStats[i][0]+6, unitStats[i][1] - 3*unitStats[i][4], Graphics.TOP|Graphics.LEFT);
                            spawnEffect(2, unitStats[i][0]+unitStats[i][3],  unitStats[i][1]-6, 0, 0, 0, 2, 7, 31);
                            // Target 0 gets a horizontal beam 70 pixels long, starting 7 pixels
                            // past the sprite. It has blue 2-pixel edges at +4 and +12 and a
                            // 6-pixel grey core between them. The clip is widened to the full
                            // 208x208 area first so the beam is not cut to the sprite box.
                            if(unitStats[i][19] == 0) {
                                g.setClip(0,0, 208, 208);
                                g.setColor(26,143,240);
                                g.fillRect(unitStats[i][0] + 6 + unitStats[i][3]+7, unitStats[i][1] + 4, 70, 2);
                                g.fillRect(unitStats[i][0] + 6 + unitStats[i][3]+7, unitStats[i][1] + 4+8, 70, 2);
                                g.setColor(216,216,216);
                                g.fillRect(unitStats[i][0] + 6 + unitStats[i][3]+7, unitStats[i][1] + 4+1+1, 70, 6);
                            }
                            else if(unitStats[i][19] == 1) {
                                g.setClip(0,0, 208, 208);
                                g.setColor(26,143,240);
                                g.drawLine(unitStats[i][0] + 6 + unitStats[i][3]+7, unitStats[i][1] + 4, 120, 160);
                                g.drawLine(unitStats[i][0] + 6 + unitStats[i][3]+7+1, unitStats[i][1] + 4+1, 121, 161);
                                g.drawLine(unitStats[i][0] + 6 + unitStats[i][3]+7-6, unitStats[i][1] + 4+6, 114, 166);
                                g.drawLine(unitStats[i][0] + 6 + unitStats[i][3]+7-6, unitStats[i][1] + 4+6, 115, 166);
                                g.setColor(216,216,216);
                                g.drawLine(unitStats[i][0] + 6 + unitStats[i][3]+7-1, unitStats[i][1] + 4+1, 119, 161);
                                g.drawLine(unitStats[i][0] + 6 + unitStats[i][3]+7-2, unitStats[i][1] + 4+2, 118, 162);
                                g.drawLine(unitStats[i][0] + 6 + unitStats[i][3]+7-3, unitStats[i][1] + 4+3, 117, 163);
                                g.drawLine(unitStats[i][0] + 6 + unitStats[i][3]+7-4, unitStats[i][1] + 4+4, 116, 164);
                            }
                            unitStats[i][16]++;
                            // After 10 ticks the beam lands: the hit effect is aimed, the turn is
                            // settled, the unit returns to idle and damage is applied.
                            if(unitStats[i][16] >= 10) {
                                if (unitStats[i][19] == 0) {
                                    effectActive = true;
                                    hitEffectCount = 1;
                                    hitFlashX = partnerX + 5;
                                    hitFlashY = partnerY + 2;
                                } else if (unitStats[i][19] == 1) {
                                    effectActive = true;
                                    hitEffectCount = 1;
                                    hitFlashX = attackX + 20;
                                    hitFlashY = attackY + 20;
                                }
                                // With two attackers, the first to land only sets enemyWait to 1
                                // and the second clears the phase fields. With one attacker they
                                // clear at once. In this branch the home position from columns 20
                                // and 21 is restored only when the phase fields are cleared.
                                if (enemiesLeft == 2) {
                                    if (enemyWait == 0) {
                                        enemyWait = 1;
                                    } else if (enemyWait == 1) {
                                        attackPhase = 0;
                                        commandCursor = 0;
                                        actingHero = 0;
                                        unitStats[i][0] = unitStats[i][20];
                                        unitStats[i][1] = unitStats[i][21];
                                    }
                                } else {
                                    attackPhase = 0;
                                    commandCursor = 0;
                                    actingHero = 0;
                                    unitStats[i][0] = unitStats[i][20];
                                    unitStats[i][1] = unitStats[i][21];
                                }
                                unitStats[i][18] = 0;

                                // Every landing hit sets column 2 of rows 0 to 2 to -1 before
                                // damage is applied.
                                for(int row = 0; row<3; row++)
                                    effectPool[row][2] = -1;

                                // Damage is power (column 12) minus total defense, floored at 1.
                                // Power 30 against defense 10 plus bonus 5 deals 15, while power
                                // 12 gives -3 and so deals 1.
                                if(unitStats[i][19] == 0) {
                                    int damage;
                                    if(unitStats[i][12] - (partnerVitality + partnerArmorTable[partnerArmorLevel]) < 1)
                                        damage = 1;
                                    else
                                        damage = unitStats[i][12] - (partnerVitality + partnerArmorTable[partnerArmorLevel]);
                                    partnerHp = partnerHp - damage;
                                    enemyDamageNumber = damage;
                                    hitFlag = true;
                                    hitKind = 1;
                                }
                                else if(unitStats[i][19] == 1) {
                                    int damage;
                                    if(unitStats[i][12] - (vitality + heroArmorTable[heroArmorLevel]) < 1)
                                        damage = 1;
                                    else
                                        damage = unitStats[i][12] - (vitality + heroArmorTable[heroArmorLevel]);
                                    hp = hp - damage;
                                    heroDamageNumber = damage;
                                    hitFlag = true;
                                    hitKind = 0;
                                }
                            }
                            break;
                    }
                }
                else {
                    // All other sprite kinds clip to the unit's own box, so only the current frame
                    // of the strip shows.
                    g.setClip(unitStats[i][0],unitStats[i][1],unitStats[i][3],unitStats[i][4]);
                    switch (unitStats[i][18]) {
                        case 0:
                            // Idle: the shadow is drawn at the sprite's bottom edge with its own
                            // 34x7 clip, then the unit-box clip is restored for the sprite.
                            g.setClip(unitStats[i][0]+3,unitStats[i][1]+unitStats[i][4]-5,34,7);
                            g.drawImage(shadowImage, unitStats[i][0]+3,unitStats[i][1]+unitStats[i][4]-5,Graphics.TOP|Graphics.LEFT);
                            g.setClip(unitStats[i][0],unitStats[i][1],unitStats[i][3],unitStats[i][4]);
                            // On even non-zero effectTicks ticks a unit moves 2 pixels left for
                            // this draw and back right afterwards, so stored positions end
                            // unchanged. When shakeAll is false, the unit moved is
                            // units[activeUnit], which may not be the one being drawn.
                            if(effectTicks!=0 && effectTicks%2==0) {
                                if(!shakeAll)
                                    unitStats[activeUnit][0] -= 2;
                                else
                                    unitStats[i][0] -= 2;
                            }
                            g.drawImage(enemyImages[unitStats[i][9]], unitStats[i][0], unitStats[i][1], Graphics.TOP|Graphics.LEFT);
                            if(effectTicks!=0 && effectTicks%2==0) {
                                if(!shakeAll)
                                    unitStats[activeUnit][0] += 2;
                                else
                                    unitStats[i][0] += 2;
                            }
                            break;
                        case 1:
                            // Column 11 == 0 is the walk-in attack: frame 1 is drawn while the
                            // unit steps toward the target.
                            if(unitStats[i][11] == 0) {
                                g.drawImage(this.enemyImages[unitStats[i][9]], unitStats[i][0], unitStats[i][1] - unitStats[i][4], Graphics.TOP|Graphics.LEFT);
                                // Each tick adds 20 to x until x reaches 65. From x = 5 the steps
                                // go to 25, 45 and 65, and the next tick switches to the strike.
                                if(unitStats[i][0] < 65) {
                                    // The vertical step depends on target, slot and enemyCount.
                                    // Toward target 0, slot 1 rises 15 per step and slot 0 rises 5
                                    // or stays level. Toward target 1, slot 0 drops 18 or 12 and
                                    // slot 1 stays level.
                                    if (unitStats[i][19] == 0) {
                                        unitStats[i][5] = 20;
                                        if (i == 1)
                                            unitStats[i][6] = -15;
                                        else
                                            if (enemyCount == 1)
                                                unitStats[i][6] = -5;
                                            else if (enemyCount == 2)
                                                unitStats[i][6] = 0;
                                    } else if (unitStats[i][19] == 1) {
                                        unitStats[i][5] = 20;
                                        if (i == 0) {
                                            if (enemyCount == 2)
                                                unitStats[i][6] = 18;
                                            else if (enemyCount == 1)
                                                unitStats[i][6] = 12;
                                        }
                                        else
                                            unitStats[i][6] = 0;
                                    }
                                    unitStats[i][0] = unitStats[i][0] + unitStats[i][5];
                                    unitStats[i][1] = unitStats[i][1] + unitStats[i][6];
                                }
                                else {
                                    unitStats[i][18] = 2;
                                }
                            }
                            else if (unitStats[i][11] == 1) {
                                g.drawImage(enemyImages[unitStats[i][9]], unitStats[i][0], unitStats[i][1] - unitStats[i][4], Graphics.TOP|Graphics.LEFT);
                                unitStats[i][16]++;
                                if(unitStats[i][16] >=6) {
                                    unitStats[i][18] = 2;
                                    unitStats[i][16] = 0;
                                    int vx = 0;
                                    int vy = 0;
                                    // Projectile velocity is 20 pixels right per tick plus a
                                    // vertical part that heads toward the target from this slot.
                                    // For example, slot 1 aiming at target 0 rises 25 per tick.
                                    if (unitStats[i][19] == 0) {
                                        vx = 20;
                                        if (i == 1)
                                            vy = -25;
                                        else
                                            vy = -8;
                                    } else if (unitStats[i][19] == 1) {
                                        vx = 20;
                                        if (i == 0) {
                                            vy = 12;
                                        }
                                        else
                                            vy = 0;
                                    }

                                    // Kinds 3, 6 and 10 fire a moving projectile from the unit's
                                    // right edge, 22 pixels down. Kind 12 places a stationary
                                    // effect on the target, and kind 13 places one of two effects
                                    // on the target.
                                    if (unitStats[i][9] == 3) {
                                        spawnEffect(3, unitStats[i][0] + unitStats[i][3], unitStats[i][1] + 22, vx, vy, 0, 0, 35, 3);
                                    }
                                    else if (unitStats[i][9] == 6) {
                                        spawnEffect(4, unitStats[i][0] + unitStats[i][3], unitStats[i][1] + 22, vx, vy, 1, 1, 22, 23);
                                    }
                                    else if (unitStats[i][9] == 10) {
                                        spawnEffect(5, unitStats[i][0] + unitStats[i][3], unitStats[i][1] + 22, vx, vy, 2, 3, 28, 28);
                                    }
                                    else if (unitStats[i][9] == 12) {
                                        if (unitStats[i][19] == 0) {
                                            spawnEffect(6, partnerX + 10, partnerY+20, 0, 0, 1, 1, 40, 42);
                                        }
                                        else if (unitStats[i][19] == 1) {
                                            spawnEffect(6, attackX + 20, attackY+40, 0, 0, 1, 1, 40, 42);
                                        }
                                    }
                                    else if (unitStats[i][9] == 13) {
                                        // randomBelow(2) chooses between effect 7 and effect 8.
                                        // Either one is placed at the target's top-left corner.
                                        int effectChoice = randomBelow(2);
                                        if (unitStats[i][19] == 0) {
                                            if (effectChoice == 0) {
                                                spawnEffect(7, partnerX, partnerY, 0, 0, 0, 4, 23, 80);
                                            }
                                            else if(effectChoice == 1) {
                                                spawnEffect(8, partnerX, partnerY, 0, 0, 0, 2, 78, 76);
                                            }
                                        }
                                        else if (unitStats[i][19] == 1) {
                                            if (effectChoice == 0) {
                                                spawnEffect(7, attackX, attackY, 0, 0, 0, 4, 23, 80);
                                            }
                                            else if(effectChoice == 1) {
                                                spawnEffect(8, attackX, attackY, 0, 0, 0, 2, 78, 76);
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        case 2:
                            if(unitStats[i][11] == 0) {
                                // Melee strike: frames 2 and 3 (column 17 plus 2) are drawn, and
                                // the frame index advances on every even tick.
                                g.drawImage(this.enemyImages[unitStats[i][9]], unitStats[i][0], unitStats[i][1] - (unitStats[i][17]+(1+1))*unitStats[i][4], Graphics.TOP|Graphics.LEFT);
                                unitStats[i][16]++;
                                if (unitStats[i][16] % 2 == 0) {
                                    unitStats[i][17]++;
                                    // The blow lands when the frame index reaches 2, that is on
                                    // the second advance. The index is then zeroed for the next
                                    // attack.
                                    if (unitStats[i][17] >= 1 + 1) {
                                        if (unitStats[i][19] == 0) {
                                            effectActive = true;
                                            hitEffectCount = 1;
                                            hitFlashX = partnerX + 5;
                                            hitFlashY = partnerY + 2;
                                        } else if (unitStats[i][19] == 1) {
                                            effectActive = true;
                                            hitEffectCount = 1;
                                            hitFlashX = attackX + 20;
                                            hitFlashY = attackY + 20;
                                        }
                                        unitStats[i][17] = 0;

                                        // Same turn settling as the beam. Unlike the beam, the
                                        // walk-in unit always returns to its home position below,
                                        // even while the turn waits for the other attacker.
                                        if (enemiesLeft == 2) {
                                            if (enemyWait == 0) {
                                                enemyWait = 1;
                                            } else if (enemyWait == 1) {
                                                attackPhase = 0;
                                                commandCursor = 0;
                                                actingHero = 0;
                                            }
                                        } else {
                                            attackPhase = 0;
                                            commandCursor = 0;
                                            actingHero = 0;
                                        }
                                        unitStats[i][18] = 0;
                                        unitStats[i][0] = unitStats[i][20];
                                        unitStats[i][1] = unitStats[i][21];

                                        for (int row = 0; row < 3; row++)
                                            effectPool[row][2] = -1;

                                        // Kinds 5 and 9 deal double power whenever hitCount is
                                        // non-zero, which their special charge arranges by setting
                                        // it to 3. Power 20 against total defense 15 then deals 25
                                        // instead of 5. The % 1 test always holds, so only the
                                        // non-zero test decides.
                                        if (unitStats[i][19] == 0) {
                                            int damage;
                                            if (unitStats[i][9] == 5 || unitStats[i][9] == 9) {
                                                if(hitCount != 0 && hitCount%1 == 0) {
                                                    if (unitStats[i][12]*2 - (partnerVitality + partnerArmorTable[partnerArmorLevel]) < 1)
                                                        damage = 1;
                                                    else
                                                        damage = unitStats[i][12]*2 - (partnerVitality + partnerArmorTable[partnerArmorLevel]);
                                                }
                                                else {
                                                    if (unitStats[i][12] - (partnerVitality + partnerArmorTable[partnerArmorLevel]) < 1)
                                                        damage = 1;
                                                    else
                                                        damage = unitStats[i][12] - (partnerVitality + partnerArmorTable[partnerArmorLevel]);
                                                }
                                            }
                                            else {
                                                if (unitStats[i][12] - (partnerVitality + partnerArmorTable[partnerArmorLevel]) < 1)
                                                    damage = 1;
                                                else
                                                    damage = unitStats[i][12] - (partnerVitality + partnerArmorTable[partnerArmorLevel]);
                                            }

                                            partnerHp = partnerHp - damage;
                                            enemyDamageNumber = damage;
                                            hitFlag = true;
                                            hitKind = 1;
                                        } else if (unitStats[i][19] == 1) {
                                            int damage;
                                            if (unitStats[i][9] == 5 || unitStats[i][9] == 9) {
                                                if(hitCount != 0 && hitCount%1 == 0) {
                                                    if (unitStats[i][12]*2 -(vitality + heroArmorTable[heroArmorLevel]) < 1)
                                                        damage = 1;
                                                    else
                                                        damage = unitStats[i][12]*2 -(vitality + heroArmorTable[heroArmorLevel]);
                                                }
                                                else {
                                                    if (unitStats[i][12] - (vitality + heroArmorTable[heroArmorLevel]) < 1)
                                                        damage = 1;
                                                    else
                                                        damage = unitStats[i][12] - (vitality + heroArmorTable[heroArmorLevel]);
                                                }
                                            }
                                            else {
                                                if (unitStats[i][12] - (vitality + heroArmorTable[heroArmorLevel]) < 1)
                                                    damage = 1;
                                                else
                                                    damage = unitStats[i][12] - (vitality + heroArmorTable[heroArmorLevel]);
                                            }

                                            hp = hp - damage;
                                            heroDamageNumber = damage;
                                            hitFlag = true;
                                            hitKind = 0;
                                        }
                                    }
                                }
                                // The counter wraps once past 5, so it stays within 0..5 for the
                                // even-tick check.
                                if(unitStats[i][16] > 5)
                                    unitStats[i][16] = 0;
                            }
                            else if (unitStats[i][11] == 1) {
                                // Ranged strike: frame 2 is held for 6 ticks. Kind 12 also spawns
                                // its target effect on each tick once the counter is past 1, that
                                // is while it reads 2 to 5.
                                g.drawImage(enemyImages[unitStats[i][9]], unitStats[i][0], unitStats[i][1] - 2*unitStats[i][4], Graphics.TOP|Graphics.LEFT);
                                if(unitStats[i][9] == 12){
                                    if(unitStats[i][16] > 1) {
                                        if (unitStats[i][19] == 0) {
                                            spawnEffect(6, partnerX + 10, partnerY+20, 0, 0, 1, 1, 40, 42);
                                        }
                                        else if (unitStats[i][19] == 1) {
                                            spawnEffect(6, attackX + 20, attackY+40, 0, 0, 1, 1, 40, 42);
                                        }
                                    }
                                }
                                unitStats[i][16]++;
                                if(unitStats[i][16] >= 6) {
                                    if (unitStats[i][19] == 0) {
                                        effectActive = true;
                                        hitEffectCount = 1;
                                        hitFlashX = partnerX + 5;
                                        hitFlashY = partnerY + 2;
                                    } else if (unitStats[i][19] == 1) {
                                        effectActive = true;
                                        hitEffectCount = 1;
                                        hitFlashX = attackX + 20;
                                        hitFlashY = attackY + 20;
                                    }
                                    // Kind 3 fires again while hitCount is below 6: it goes back
                                    // to state 1 with hitCount raised. The counter is still 6 or
                                    // more, so state 1 passes straight back here on its next tick.
                                    // After a charge sets hitCount to 4, hits at 4 and 5 loop and
                                    // the hit at 6 ends the attack, three hits in all.
                                    if (unitStats[i][9] == 3 && hitCount < 6) {
                                        unitStats[i][18] = 1;
                                        hitCount++;
                                    } else {
                                        if (enemiesLeft == 2) {
                                            if (enemyWait == 0) {
                                                enemyWait = 1;
                                            } else if (enemyWait == 1) {
                                                attackPhase = 0;
                                                commandCursor = 0;
                                                actingHero = 0;
                                            }
                                        } else {
                                            attackPhase = 0;
                                            commandCursor = 0;
                                            actingHero = 0;
                                        }
                                        // Only a finished attack returns to idle. Damage below is
                                        // still applied on every repeated hit.
                                        unitStats[i][18] = 0;
                                    }

                                    for(int row = 0; row<3; row++)
                                        effectPool[row][2] = -1;

                                    // Ranged damage is doubled when effectPool[0][9] is 8, then
                                    // floored at 1 as in melee. Power 10 against defense 12 gives
                                    // 8 when doubled, but is floored to 1 otherwise.
                                    if(unitStats[i][19] == 0) {
                                        int damage;
                                        int multiplier = 0;
                                        if (effectPool[0][9] == 8)
                                            multiplier = 2;
                                        else
                                            multiplier = 1;

                                        if(unitStats[i][12] *multiplier - (partnerVitality + partnerArmorTable[partnerArmorLevel]) < 1)
                                            damage = 1;
                                        else
                                            damage = unitStats[i][12]*multiplier - (partnerVitality + partnerArmorTable[partnerArmorLevel]);

                                        partnerHp = partnerHp - damage;
                                        enemyDamageNumber = damage;
                                        hitFlag = true;
                                        hitKind = 1;
                                    }
                                    else if(unitStats[i][19] == 1) {
                                        int damage;
                                        int multiplier = 0;
                                        if (effectPool[0][9] == 8)
                                            multiplier = 2;
                                        else
                                            multiplier = 1;

                                        if(unitStats[i][12]*multiplier - (vitality + heroArmorTable[heroArmorLevel]) < 1)
                                            damage = 1;
                                        else
                                            damage = unitStats[i][12]*multiplier - (vitality + heroArmorTable[heroArmorLevel]);

                                        hp = hp - damage;
                                        heroDamageNumber = damage;
                                        hitFlag = true;
                                        hitKind = 0;
                                    }
                                }
                            }
                            break;
                        case 3:
                            // The special move depends on sprite kind. A kind with no case here
                            // draws nothing while in state 3.
                            switch (unitStats[i][9]) {
                                case 3:
                                    // Kind 3 charges while hitCount is 0: frame 0 is drawn, and
                                    // once enemyChargeTicks passes 5 hitCount becomes 4. From enemyChargeTicks
                                    // 0 the charge lasts 6 ticks and sets up the three-shot burst
                                    // in the ranged strike.
                                    if(hitCount == 0) {
                                        g.drawImage(this.enemyImages[unitStats[i][9]], unitStats[i][0], unitStats[i][1], Graphics.TOP|Graphics.LEFT);
                                        enemyChargeTicks++;
                                        if(enemyChargeTicks > 5) {
                                            hitCount = 4;
                                        }
                                        // The overlay sits 5 pixels above the unit box, so it is
                                        // drawn with the full 208x208 clip. The toggle flip makes
                                        // it appear on every other tick.
                                        if (blink) {
                                            g.setClip(0,0,208,208);
                                            g.drawImage(effectImages[0], unitStats[i][0] + 8, unitStats[i][1] - 5 , Graphics.TOP|Graphics.LEFT);
                                        }
                                        blink = !blink;
                                    }
                                    else {
                                        // After the charge the unit holds frame 1 for 6 ticks,
                                        // then enters the strike and fires the same kind-3
                                        // projectile as a normal ranged wind-up.
                                        g.drawImage(this.enemyImages[unitStats[i][9]], unitStats[i][0], unitStats[i][1] - unitStats[i][4], Graphics.TOP|Graphics.LEFT);
                                        unitStats[i][16]++;

                                        if (unitStats[i][16] >= 6) {
                                            unitStats[i][18] = 2;
                                            unitStats[i][16] = 0;

                                            int vx = 0;
                                            int vy = 0;
                                            if (unitStats[i][19] == 0) {
                                                vx = 20;
                                                if (i == 1)
                                                    vy = -25;
                                                else
                                                    vy = -8;
                                            } else if (unitStats[i][19] == 1) {
                                                vx = 20;
                                                if (i == 0) {
                                                    vy = 12;
                                                }
                                                else
                                                    vy = 0;
                                            }
                                            spawnEffect(3, unitStats[i][0] + unitStats[i][3], unitStats[i][1] + 22, vx, vy, 0, 0, 35, 3);
                                        }
                                    }
                                    break;
                                case 5:
                                case 9:
                                    // Kinds 5 and 9 charge the same way but set hitCount to 3,
                                    // then walk in exactly as in state 1. The non-zero hitCount
                                    // makes their melee strike deal double power.
                                    if(hitCount == 0) {
                                        g.drawImage(this.enemyImages[unitStats[i][9]], unitStats[i][0], unitStats[i][1], Graphics.TOP|Graphics.LEFT);
                                        enemyChargeTicks++;
                                        if(enemyChargeTicks > 5) {
                                            hitCount = 3;
                                        }
                                        if (blink) {
                                            g.setClip(0,0,208,208);
                                            g.drawImage(effectImages[0], unitStats[i][0] + 8, unitStats[i][1] - 5 , Graphics.TOP|Graphics.LEFT);
                                        }
                                        blink = !blink;
                                    }
                                    else {
                                        g.drawImage(this.enemyImages[unitStats[i][9]], unitStats[i][0], unitStats[i][1] - unitStats[i][4], Graphics.TOP|Graphics.LEFT);
                                        if(unitStats[i][0] < 65) {
                                            if (unitStats[i][19] == 0) {
                                                unitStats[i][5] = 20;
                                                if (i == 1)
                                                    unitStats[i][6] = -15;
                                                else
                                                    if (enemyCount == 1)
                                                        unitStats[i][6] = -5;
                                                    else if (enemyCount == 2)
                                                        unitStats[i][6] = 0;
                                            } else if (unitStats[i][19] == 1) {
                                                unitStats[i][5] = 20;
                                                if (i == 0) {
                                                    if (enemyCount == 2)
                                                        unitStats[i][6] = 18;
                                                    else if (enemyCount == 1)
                                                        unitStats[i][6] = 12;
                                                }
                                                else
                                                    unitStats[i][6] = 0;
                                            }
                                            unitStats[i][0] = unitStats[i][0] + unitStats[i][5];
                                            unitStats[i][1] = unitStats[i][1] + unitStats[i][6];
                                        }
                                        else {
                                            unitStats[i][18] = 2;
                                        }
                                    }
                                    break;
                                case 12:
                                    // Kind 12 charges only while slot 0 is empty (column 2 == -1).
                                    // When the charge passes 5 ticks, it sets hitCount to 1, calls
                                    // spawnEnemy(11, 20, 70, 0) and raises enemiesLeft. It then
                                    // settles the turn using the new count and returns to idle
                                    // without striking.
                                    if(unitStats[0][2] == -1) {
                                        g.drawImage(this.enemyImages[unitStats[i][9]], unitStats[i][0], unitStats[i][1], Graphics.TOP|Graphics.LEFT);
                                        enemyChargeTicks++;
                                        if(enemyChargeTicks > 5) {
                                            hitCount = 1;
                                            spawnEnemy(11,20,70,0);
                                            enemiesLeft++;
                                            if (enemiesLeft == 2) {
                                                if (enemyWait == 0) {
                                                    enemyWait = 1;
                                                } else if (enemyWait == 1) {
                                                    attackPhase = 0;
                                                    commandCursor = 0;
                                                    actingHero = 0;
                                                }
                                            } else {
                                                attackPhase = 0;
                                                commandCursor = 0;
                                                actingHero = 0;
                                            }
                                            unitStats[i][18] = 0;
                                        }
                                        if (blink) {
                                            g.setClip(0,0,208,208);
                                            // Kind 12 draws the overlay at the unit's left edge
                                            // rather than 8 pixels in.
                                            g.drawImage(effectImages[0], unitStats[i][0] , unitStats[i][1] - 5 , Graphics.TOP|Graphics.LEFT);
                                        }
                                        blink = !blink;
                                    }
                                    else {
                                        // With slot 0 occupied, kind 12 holds frame 1 for 6 ticks,
                                        // then enters the strike and places effect 6 on the
                                        // target, as its ranged wind-up does.
                                        g.drawImage(this.enemyImages[unitStats[i][9]], unitStats[i][0], unitStats[i][1] - unitStats[i][4], Graphics.TOP|Graphics.LEFT);
                                        unitStats[i][16]++;
                                        if(unitStats[i][16] >= 6) {
                                            unitStats[i][18] = 2;
                                            unitStats[i][16] = 0;
                                            if (unitStats[i][19] == 0) {
                                                spawnEffect(6, partnerX + 10, partnerY+20, 0, 0, 1, 1, 40, 42);
                                            }
                                            else if (unitStats[i][19] == 1) {
                                                spawnEffect(6, attackX + 20, attackY+40, 0, 0, 1, 1, 40, 42);
                                            }
                                        }
                                    }
                                    break;
                            }
                            break;
                    }
                }
            }
        }
        // The clip is reset to the full 208x208 area so that drawing done after this method is not
        // cut to the last unit's box.
        g.setClip(0,0, 208, 208);
    }


    /*
    * Runs one turn-based battle screen: every paint call draws a backdrop chosen by stage, then
    * branches on attackPhase and battlePhase to draw menus, move the attacking party member, apply
    * damage to rows of unitStats and hand the turn on. All battle state lives in fields that persist
    * between frames, and the painting code changes counters as it draws, so each repaint moves every
    * animation forward by exactly one step. A resolved hit stores lastDamage, hitFlag, hitKind and
    * damageTarget. The end of paintScene reads these through drawDamageNumber, which floats the number
    * and, after five frames, ends the battle if a party value has reached zero. tickUnitTimers runs
    * only when an enemy's HP in column 10 drops to zero, and it turns that enemy's reward into
    * levels.
    */


   /**
    * Draws the floating damage number for the current hit and advances its five-frame lifetime. It
    * is called once per paint while hitFlag is set.
    */
   private void drawDamageNumber(Graphics graphics, byte damageKind, byte enemyIndex) {
      // Kind 0 and kind 1 have fixed anchors. Kind 2 places the number over the enemy row given by
      // enemyIndex.
      if(damageKind == 0) {
         // The y position falls 5 pixels per frame. From 115 it reads 115, 110, 105, 100, 95 over
         // frames 0..4.
         drawOutlinedText(graphics, "-" + heroDamageNumber, 125, 115 - this.damageFrame * 5, 197, 113, 2, 255, 255, 255);
      } else if(damageKind == 1) {
         drawOutlinedText(graphics, "-" + enemyDamageNumber, 120, 52 - this.damageFrame * 5, 197, 113, 2, 255, 255, 255);
      } else if(damageKind == 2) {
         int textY = 0;
         // Rows 0 and 1 sit at y 60 and 111. Any other enemyIndex leaves textY at 0, so the number
         // would draw at the top edge.
         if(enemyIndex == 0) {
            textY = 60;
         } else if(enemyIndex == 1) {
            textY = 111;
         }

         drawOutlinedText(graphics, "-" + lastDamage, 30, textY - this.damageFrame * 5, 197, 113, 2, 255, 255, 255);
      }

      ++this.damageFrame;
      // Five frames have been shown (0..4), so the number is retired. The battle-over check
      // happens only at this point, which lets the last hit's number finish before the phase
      // changes.
      if(this.damageFrame > 4) {
         this.hitFlag = false;
         this.damageFrame = 0;
         // Either party value reaching zero or below sends the top-level phase to 3.
         if(this.partnerHp <= 0 || this.hp <= 0) {
            this.phase = 3;
            if(this.soundOn) {
               stopMusic();
            }
         }
      }

   }


   // Adds the defeated unit's experience and levels up each hero once its threshold is reached.
   private void tickUnitTimers() {
      // Experience is added every time, but leveling happens only once per call. The counter
      // resets to 0, so any surplus is lost: needing 50, holding 45 and gaining 12 gives level+1
      // and experience 0, not 7.
      this.experience += this.unitStats[this.activeUnit][15];
      // The level stops rising at 30. The threshold is looked up for the current level before it
      // increases.
      if(this.experience >= this.expRequired[this.level] && this.level < 30) {
         this.heroLevelUp = 1;
         this.experience = 0;
         ++this.level;
         // Uses vitality before its +2 below. With vitality 4 and armour defence 3 this gives 10 +
         // 40 + 18 = 68.
         this.hp = 10 + 10 * this.vitality + 6 * this.heroArmorTable[this.heroArmorLevel];
         this.maxHp = this.hp;
         this.attackPower += 3;
         this.vitality += 2;
         if(this.level >= 10) {
            // The gain grows from 10 to 20 from level 10 onward. Because heroEnergyMax is then set to
            // the new value, the increases add up across level-ups.
            this.heroEnergy = this.heroEnergyMax + 20;
         } else {
            this.heroEnergy = this.heroEnergyMax + 10;
         }

         this.heroEnergyMax = this.heroEnergy;
         this.quizPlayed = false;
      }

      // The second member gains experience from the same kill only when flags[5] is set.
      if(this.flags[5] != 0) {
         this.partnerExperience += this.unitStats[this.activeUnit][15];
         if(this.partnerExperience >= this.expRequired[this.partnerLevel] && this.partnerLevel < 30) {
            this.partnerLevelUp = 1;
            this.partnerExperience = 0;
            ++this.partnerLevel;
            // Same shape as the first member's formula with smaller constants. With partnerVitality 4
            // and armour defence 3 this gives 9 + 36 + 18 = 63.
            this.partnerHp = 9 + 9 * this.partnerVitality + 6 * this.partnerArmorTable[this.partnerArmorLevel];
            this.partnerMaxHp = this.partnerHp;
            this.magicPower += 2;
            this.partnerVitality += 2;
            if(this.partnerLevel >= 10) {
               // The step doubles from 20 to 40 from level 10 onward, and it accumulates through
               // partnerEnergyMax just like the first member's.
               this.partnerEnergy = this.partnerEnergyMax + 40;
            } else {
               this.partnerEnergy = this.partnerEnergyMax + 20;
            }

            this.partnerEnergyMax = this.partnerEnergy;
         }
      }

   }


   /**
    * Plays the two-frame hit effect at the given point, one step per call. The second call clears
    * effectActive, so the effect shows for exactly two paints.
    */
   private void drawEffectFrames(Graphics graphics, int effectX, int effectY) {
      int yOffset;
      int xOffset = yOffset = 0;
      // The first call switches to image 1, offset (12, 15). The second call switches back to
      // image 0 with no offset and ends the effect. The index is changed before drawing, so the
      // image drawn is the new one.
      if(this.effectFrameIndex == 0) {
         xOffset = 12;
         yOffset = 15;
         this.effectFrameIndex = 1;
      } else if(this.effectFrameIndex == 1) {
         xOffset = 0;
         yOffset = 0;
         this.effectActive = false;
         this.effectFrameIndex = 0;
      }

      for(int i = 0; i < this.hitEffectCount; ++i) {
         int spacing = 45;
         graphics.drawImage(this.hitFlashImages[this.effectFrameIndex], effectX + xOffset, effectY + yOffset + i * spacing, Graphics.TOP | Graphics.LEFT);
      }

   }


   /**
    * Draws one full battle frame: backdrop, sprites, the UI for the current attackPhase, and then
    * any damage number or hit effect on top. Several branches also advance turn state, so this
    * must be called exactly once per frame.
    */
   private void paintScene(Graphics graphics) {
      // Stages are grouped by backdrop set. Stages not listed here get no backdrop from this
      // switch.
      switch(this.stage) {
      case 0:
      case 7:
      case 19:
      case 21:
         graphics.drawImage(this.backgroundSet1[0], 0, 0, Graphics.TOP | Graphics.LEFT);

         // Seven 32-pixel tiles cover 224 pixels, which is enough to span the 208-pixel width used
         // by the clip resets below.
         for(int i = 0; i < 7; ++i) {
            graphics.drawImage(this.backgroundSet1[1], i * 32, 64, Graphics.TOP | Graphics.LEFT);
         }

         graphics.drawImage(this.backgroundSet1[2], -2, -2, Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.backgroundSet1[3], 178, 104, Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.backgroundSet1[3], 45, 178, Graphics.TOP | Graphics.LEFT);
         break;
      case 9:
      case 10:
      case 17:
      case 18:
         // Each pass draws two copies 30 pixels apart, so tiles land every 30 pixels starting at
         // -30.
         for(int i = 0; i < 4; ++i) {
            graphics.drawImage(this.backgroundSet1[2], i * 60, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.backgroundSet1[2], -30 + i * 60, 0, Graphics.TOP | Graphics.LEFT);
         }

         for(int i = 0; i < 7; ++i) {
            graphics.drawImage(this.backgroundSet2[2], i * 32, 64, Graphics.TOP | Graphics.LEFT);
         }

         graphics.drawImage(this.backgroundSet2[0], 5, 43, Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.backgroundSet2[0], 65, 43, Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.backgroundSet2[0], 135, 43, Graphics.TOP | Graphics.LEFT);

         for(int i = 0; i < 3; ++i) {
            graphics.drawImage(this.backgroundSet2[1], 24, 31 - i * 16, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.backgroundSet2[1], 84, 31 - i * 16, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.backgroundSet2[1], 154, 31 - i * 16, Graphics.TOP | Graphics.LEFT);
         }

         for(int i = 0; i < 5; ++i) {
            graphics.drawImage(this.backgroundSet2[3], i * 39, 175, Graphics.TOP | Graphics.LEFT);
         }
         break;
      case 20:
      case 24:
      case 25:
         for(int i = 0; i < 5; ++i) {
            graphics.drawImage(this.backgroundSet4[0], i * 48, 0, Graphics.TOP | Graphics.LEFT);
         }

         for(int i = 0; i < 7; ++i) {
            graphics.drawImage(this.backgroundSet4[1], i * 32, 64, Graphics.TOP | Graphics.LEFT);
         }

         graphics.drawImage(this.backgroundSet4[2], 69, 85, Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.backgroundSet4[2], 168, 188, Graphics.TOP | Graphics.LEFT);
         break;
      case 23:
      case 26:
      case 27:
         graphics.drawImage(this.backgroundSet3[0], 0, 0, Graphics.TOP | Graphics.LEFT);

         for(int i = 0; i < 7; ++i) {
            graphics.drawImage(this.backgroundSet3[1], i * 32, 64, Graphics.TOP | Graphics.LEFT);
         }

         graphics.drawImage(this.backgroundSet3[2], 5, 75, Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.backgroundSet3[3], 69, 178, Graphics.TOP | Graphics.LEFT);
         break;
      default:
         break;
      }

      // Sprites are drawn after the backdrop and before the UI, so menus and numbers cover them.
      this.drawBattleUnits(graphics);
      // Command labels for attack, magic, items and escape, indexed by commandCursor.
      String[] labels = new String[]{"攻　击", "魔　法", "物　品", "逃　跑"};
      switch(this.attackPhase) {
      case 0:
         graphics.drawImage(this.bgFrames[0], 0, 176, Graphics.TOP | Graphics.LEFT);
         this.drawBar(graphics, -26, 148);
         this.drawBar(graphics, 40, 187);
         this.drawGauge(graphics, 27, 158, 2);
         // Shows the label for the highlighted command only.
         this.drawOutlinedText(graphics, labels[this.commandCursor], 41, 164, 197, 113, 2, 255, 255, 255);
         this.drawHeroes(graphics, 80, 100, 90, 60, (byte)1, (byte)0);
         // Undoes the battlePhase 0 slide in steps of 8. From -56 it reaches 0 in seven frames.
         if(this.panelOffset < 0) {
            this.panelOffset += 8;
         }

         this.drawStatusBars(graphics);
         // Puts the turn marker beside whichever member's turn it is.
         if(this.actingHero == 0) {
            graphics.drawImage(this.arrowImage, 121, 120, Graphics.TOP | Graphics.LEFT);
         } else if(this.actingHero == 1) {
            graphics.drawImage(this.arrowImage, 113, 62, Graphics.TOP | Graphics.LEFT);
         }
         break;
      case 1:
         graphics.drawImage(this.bgFrames[0], 0, 180, Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.bgFrames[1], 12, 192, Graphics.TOP | Graphics.LEFT);
         this.drawBar(graphics, 0, 153);
         this.drawBar(graphics, 30, 198);
         // attackPhase 1 resets itself, so the alternate menu frame appears for a single paint
         // before the normal menu comes back.
         this.attackPhase = 0;
         this.drawHeroes(graphics, 80, 100, 90, 60, (byte)1, (byte)0);
         if(this.panelOffset < 0) {
            this.panelOffset += 8;
         }

         this.drawStatusBars(graphics);
         if(this.actingHero == 0) {
            graphics.drawImage(this.arrowImage, 121, 120, Graphics.TOP | Graphics.LEFT);
         } else if(this.actingHero == 1) {
            graphics.drawImage(this.arrowImage, 113, 62, Graphics.TOP | Graphics.LEFT);
         }
         break;
      case 2:
         switch(this.battlePhase) {
         case 0:
            // Seven frames of -8 take the counter from 0 to -56, which passes -55 and moves on to
            // the target marker.
            this.panelOffset -= 8;
            if(this.panelOffset <= -55) {
               this.battlePhase = 1;
            }

            this.drawStatusBars(graphics);
            this.drawHeroes(graphics, 80, 100, 90, 60, (byte)1, (byte)0);
            break;
         case 1: {
            // The marker sits 9 pixels right of and 13 pixels above the targeted enemy.
            int markerX = this.unitStats[this.activeUnit][0] + 9;
            int markerY = this.unitStats[this.activeUnit][1] - 13;
            graphics.drawImage(this.arrowImage, markerX, markerY, Graphics.TOP | Graphics.LEFT);
            this.drawHeroes(graphics, 80, 100, 90, 60, (byte)1, (byte)0);
            break;
         }
         case 2:
            if(this.activeUnit == 0) {
               // The first member's attack: a 5-frame wind-up, then a move toward the target, then
               // a three-step strike that applies damage.
               if(this.actingHero == 0) {
                  ++this.hitFrame;
                  // boyImage is read as a sheet of 80x82 cells. The clip window picks one cell,
                  // and the negative offsets shift the wanted cell into it: -240, -82 shows column
                  // 3 of row 1.
                  graphics.setClip(this.attackX, this.attackY, 80, 82);
                  if(this.hitFrame <= 5) {
                     graphics.drawImage(this.boyImage, this.attackX - 240, this.attackY - 82, Graphics.TOP | Graphics.LEFT);
                  } else if(this.attackX > 30 && this.attackY > 70) {
                     graphics.drawImage(this.boyImage, this.attackX - 160, this.attackY - 82, Graphics.TOP | Graphics.LEFT);
                     if(this.enemyCount == 2) {
                        this.attackX -= 30 * speedTable[4][1] / 1000;
                        this.attackY -= 30 * speedTable[4][0] / 1000;
                     } else if(this.enemyCount == 1) {
                        this.attackX -= 30 * speedTable[7][1] / 1000;
                        this.attackY -= 30 * speedTable[7][0] / 1000;
                     }
                  } else {
                     ++this.effectTicks;
                     this.effectActive = true;
                     this.hitEffectCount = 1;
                     this.hitFlashX = this.unitStats[this.activeUnit][0] - 7;
                     this.hitFlashY = this.unitStats[this.activeUnit][1];
                     graphics.drawImage(this.boyImage, this.attackX - this.burstCount * 80, this.attackY, Graphics.TOP | Graphics.LEFT);
                     // The strike cell moves every other frame. burstCount 0, 1 and 2 show columns
                     // 0..2 of row 0, and reaching 3 triggers the hit.
                     if(this.hitFrame % 2 == 0) {
                        ++this.burstCount;
                     }

                     if(this.burstCount >= 3) {
                        this.burstCount = 0;
                        int damage;
                        // Base damage is power plus weapon minus enemy defence, and it is never
                        // below 1. For example, 25 + 8 - 20 = 13, while 5 + 2 - 20 gives 1.
                        if(this.attackPower + this.heroWeaponTable[this.heroWeaponLevel] - this.unitStats[this.activeUnit][13] < 1) {
                           damage = 1;
                        } else {
                           damage = this.attackPower + this.heroWeaponTable[this.heroWeaponLevel] - this.unitStats[this.activeUnit][13];
                        }

                        // HP also loses randomBelow(attackPower / 10) extra, but lastDamage, which
                        // is what the number shows, stores only the base value.
                        this.unitStats[this.activeUnit][10] -= damage + this.randomBelow(this.attackPower / 10);
                        this.lastDamage = damage;
                        this.hitFlag = true;
                        this.damageTarget = 0;
                        this.hitKind = 2;
                        // On defeat, experience is awarded before the row is marked removed. The
                        // target then switches to the row named in column 22.
                        if(this.unitStats[this.activeUnit][10] <= 0) {
                           this.tickUnitTimers();
                           this.unitStats[this.activeUnit][2] = -1;
                           if(this.unitStats[this.activeUnit][22] == 0) {
                              this.activeUnit = 1;
                           } else if(this.unitStats[this.activeUnit][22] == 1) {
                              this.activeUnit = 0;
                           }

                           --this.enemiesLeft;
                           // The last enemy falling goes straight to the victory banner, with
                           // music 4 when audio is on.
                           if(this.enemiesLeft <= 0) {
                              this.battlePhase = 4;
                              if(this.soundOn) {
                                 this.stopMusic();
                                 this.playMusic(4);
                              }
                           } else {
                              // With a second member the turn passes to it through the command
                              // menu. Otherwise the enemies act next.
                              if(this.flags[5] != 0) {
                                 this.actingHero = 1;
                                 if(this.enemiesLeft > 0) {
                                    this.attackPhase = 0;
                                 }

                                 this.actionTimer = 0;
                              } else {
                                 this.battlePhase = 3;
                              }

                              this.commandCursor = 0;
                           }
                        } else {
                           if(this.flags[5] != 0) {
                              this.actingHero = 1;
                              if(this.enemiesLeft > 0) {
                                 this.attackPhase = 0;
                              }

                              this.actionTimer = 0;
                           } else {
                              this.battlePhase = 3;
                           }

                           this.commandCursor = 0;
                        }

                        this.effectTicks = 0;
                     }
                  }

                  // During the first member's attack, the second member stands idle in cell 0 of
                  // companionImage at a fixed spot.
                  if(this.flags[5] != 0) {
                     graphics.drawImage(this.shadowImage, 111, 112, Graphics.TOP | Graphics.LEFT);
                     graphics.setClip(90, 60, 52, 56);
                     graphics.drawImage(this.companionImage, 90, 60, Graphics.TOP | Graphics.LEFT);
                  }
               } else if(this.actingHero == 1) {
                  ++this.actionTimer;
                  graphics.drawImage(this.shadowImage, 111, 112, Graphics.TOP | Graphics.LEFT);
                  // companionImage is read as 52x56 cells. Drawing 104 pixels left of the clip shows
                  // the third cell.
                  graphics.setClip(this.partnerX, this.partnerY, 52, 56);
                  graphics.drawImage(this.companionImage, this.partnerX - 104, this.partnerY, Graphics.TOP | Graphics.LEFT);
                  // On the eighth frame the hit resolves. The enemy turn always follows, because
                  // battlePhase becomes 3 here whether or not the enemy survives.
                  if(this.actionTimer >= 8) {
                     this.effectActive = true;
                     this.hitEffectCount = 1;
                     this.hitFlashX = this.unitStats[this.activeUnit][0] - 7;
                     this.hitFlashY = this.unitStats[this.activeUnit][1];

                     for(int i = 0; i < 3; ++i) {
                        this.effectPool[i][2] = -1;
                     }

                     this.battlePhase = 3;
                     int damage;
                     // Same formula as the first member's, using magicPower and the
                     // partnerWeaponTable entry, with a minimum of 1.
                     if(this.magicPower + this.partnerWeaponTable[this.partnerWeaponLevel] - this.unitStats[this.activeUnit][13] < 1) {
                        damage = 1;
                     } else {
                        damage = this.magicPower + this.partnerWeaponTable[this.partnerWeaponLevel] - this.unitStats[this.activeUnit][13];
                     }

                     this.unitStats[this.activeUnit][10] -= damage + this.randomBelow(this.magicPower / 10);
                     this.lastDamage = damage;
                     this.hitFlag = true;
                     this.damageTarget = 0;
                     this.hitKind = 2;
                     if(this.unitStats[this.activeUnit][10] <= 0) {
                        this.tickUnitTimers();
                        this.unitStats[this.activeUnit][2] = -1;
                        if(this.unitStats[this.activeUnit][22] == 0) {
                           this.activeUnit = 1;
                        } else if(this.unitStats[this.activeUnit][22] == 1) {
                           this.activeUnit = 0;
                        }

                        --this.enemiesLeft;
                        if(this.enemiesLeft <= 0) {
                           this.battlePhase = 4;
                           if(this.soundOn) {
                              this.stopMusic();
                              this.playMusic(4);
                           }
                        }
                     }

                     this.effectTicks = 0;
                  } else {
                     if(this.actionTimer > 6) {
                        ++this.effectTicks;
                     }

                     this.spawnEffect(1, this.partnerX, this.partnerY + 15, 0, 0, 0, 3, 14, 14);
                     this.spawnEffect(0, 208, 0, -30, 15, 0, 0, 32, 37);
                  }

                  // The clip is reset before drawing the shadow. The first member is then drawn
                  // idle: image at (80, 18) with clip at (80, 100) shows the cell at (0, 82).
                  graphics.setClip(0, 0, 208, 208);
                  graphics.drawImage(this.shadowImage, 114, 169, Graphics.TOP | Graphics.LEFT);
                  graphics.setClip(80, 100, 80, 82);
                  graphics.drawImage(this.boyImage, 80, 18, Graphics.TOP | Graphics.LEFT);
               }
            } else if(this.activeUnit == 1) {
               if(this.actingHero == 0) {
                  ++this.hitFrame;
                  graphics.setClip(this.attackX, this.attackY, 80, 82);
                  if(this.hitFrame <= 5) {
                     graphics.drawImage(this.boyImage, this.attackX - 240, this.attackY - 82, Graphics.TOP | Graphics.LEFT);
                  } else if(this.attackX > 20) {
                     graphics.drawImage(this.boyImage, this.attackX - 160, this.attackY - 82, Graphics.TOP | Graphics.LEFT);
                     this.attackX -= 25;
                  } else {
                     ++this.effectTicks;
                     this.effectActive = true;
                     this.hitEffectCount = 1;
                     this.hitFlashX = this.unitStats[this.activeUnit][0] - 7;
                     this.hitFlashY = this.unitStats[this.activeUnit][1];
                     graphics.drawImage(this.boyImage, this.attackX - this.burstCount * 80, this.attackY, Graphics.TOP | Graphics.LEFT);
                     if(this.hitFrame % 2 == 0) {
                        ++this.burstCount;
                     }

                     if(this.burstCount >= 3) {
                        this.burstCount = 0;
                        int damage;
                        if(this.attackPower + this.heroWeaponTable[this.heroWeaponLevel] - this.unitStats[this.activeUnit][13] < 1) {
                           damage = 1;
                        } else {
                           damage = this.attackPower + this.heroWeaponTable[this.heroWeaponLevel] - this.unitStats[this.activeUnit][13];
                        }

                        this.unitStats[this.activeUnit][10] -= damage + this.randomBelow(this.attackPower / 10);
                        this.lastDamage = damage;
                        this.hitFlag = true;
                        this.damageTarget = 1;
                        this.hitKind = 2;
                        if(this.unitStats[this.activeUnit][10] <= 0) {
                           this.tickUnitTimers();
                           this.unitStats[this.activeUnit][2] = -1;
                           if(this.unitStats[this.activeUnit][22] == 0) {
                              this.activeUnit = 1;
                           } else if(this.unitStats[this.activeUnit][22] == 1) {
                              this.activeUnit = 0;
                           }

                           --this.enemiesLeft;
                           if(this.enemiesLeft <= 0) {
                              this.battlePhase = 4;
                              if(this.soundOn) {
                                 this.stopMusic();
                                 this.playMusic(4);
                              }
                           } else {
                              if(this.flags[5] != 0) {
                                 this.actingHero = 1;
                                 if(this.enemiesLeft > 0) {
                                    this.attackPhase = 0;
                                 }

                                 this.actionTimer = 0;
                              } else {
                                 this.battlePhase = 3;
                              }

                              this.commandCursor = 0;
                           }
                        } else {
                           if(this.flags[5] != 0) {
                              this.actingHero = 1;
                              if(this.enemiesLeft > 0) {
                                 this.attackPhase = 0;
                              }

                              this.actionTimer = 0;
                           } else {
                              this.battlePhase = 3;
                           }

                           this.commandCursor = 0;
                        }

                        this.effectTicks = 0;
                     }
                  }

                  if(this.flags[5] != 0) {
                     graphics.drawImage(this.shadowImage, 111, 112, Graphics.TOP | Graphics.LEFT);
                     graphics.setClip(90, 60, 52, 56);
                     graphics.drawImage(this.companionImage, 90, 60, Graphics.TOP | Graphics.LEFT);
                  }
               } else if(this.actingHero == 1) {
                  graphics.drawImage(this.shadowImage, 111, 112, Graphics.TOP | Graphics.LEFT);
                  ++this.actionTimer;
                  graphics.setClip(this.partnerX, this.partnerY, 52, 56);
                  graphics.drawImage(this.companionImage, this.partnerX - 104, this.partnerY, Graphics.TOP | Graphics.LEFT);
                  if(this.actionTimer >= 8) {
                     this.effectActive = true;
                     this.hitEffectCount = 1;
                     this.hitFlashX = this.unitStats[this.activeUnit][0] - 7;
                     this.hitFlashY = this.unitStats[this.activeUnit][1];

                     for(int i = 0; i < 3; ++i) {
                        this.effectPool[i][2] = -1;
                     }

                     this.battlePhase = 3;
                     int damage;
                     if(this.magicPower + this.partnerWeaponTable[this.partnerWeaponLevel] - this.unitStats[this.activeUnit][13] < 1) {
                        damage = 1;
                     } else {
                        damage = this.magicPower + this.partnerWeaponTable[this.partnerWeaponLevel] - this.unitStats[this.activeUnit][13];
                     }

                     this.unitStats[this.activeUnit][10] -= damage + this.randomBelow(this.magicPower / 10);
                     this.lastDamage = damage;
                     this.hitFlag = true;
                     this.damageTarget = 1;
                     this.hitKind = 2;
                     if(this.unitStats[this.activeUnit][10] <= 0) {
                        this.tickUnitTimers();
                        this.unitStats[this.activeUnit][2] = -1;
                        if(this.unitStats[this.activeUnit][22] == 0) {
                           this.activeUnit = 1;
                        } else if(this.unitStats[this.activeUnit][22] == 1) {
                           this.activeUnit = 0;
                        }

                        --this.enemiesLeft;
                        if(this.enemiesLeft <= 0) {
                           this.battlePhase = 4;
                           if(this.soundOn) {
                              this.stopMusic();
                              this.playMusic(4);
                           }
                        }
                     }

                     this.effectTicks = 0;
                  } else {
                     ++this.effectTicks;
                     this.spawnEffect(1, this.partnerX, this.partnerY + 15, 0, 0, 0, 3, 14, 14);
                     this.spawnEffect(0, 208, 0, -30, 22, 0, 0, 32, 37);
                  }

                  graphics.setClip(0, 0, 208, 208);
                  graphics.drawImage(this.shadowImage, 114, 169, Graphics.TOP | Graphics.LEFT);
                  graphics.setClip(80, 100, 80, 82);
                  graphics.drawImage(this.boyImage, 80, 18, Graphics.TOP | Graphics.LEFT);
               }
            }
            break;
         case 3:
            // With one enemy left, each row not marked removed sets up its own action. With two,
            // only the row in enemyWait does.
            if(this.enemiesLeft == 1) {
               for(int i = 0; i < 2; ++i) {
                  if(this.unitStats[i][2] != -1) {
                     // Column 9 groups behaviour types. Type 0 starts at once, while the next
                     // group waits until the enemy's x has fallen below 55.
                     switch(this.unitStats[i][9]) {
                     case 0:
                        if(this.unitStats[i][18] == 0) {
                           this.unitStats[i][18] = 1;
                           if(this.flags[5] != 0) {
                              // With a second member present the target is random; otherwise
                              // column 19 is fixed to 1.
                              this.unitStats[i][19] = this.randomBelow(2);
                           } else {
                              this.unitStats[i][19] = 1;
                           }

                           this.unitStats[i][16] = 0;
                        }
                        break;
                     case 1:
                     case 2:
                     case 4:
                     case 5:
                     case 7:
                     case 8:
                     case 9:
                     case 11:
                        if(this.unitStats[i][0] < 55 && this.unitStats[i][18] == 0) {
                           if(this.unitStats[i][9] != 5 && this.unitStats[i][9] != 9) {
                              this.unitStats[i][18] = 1;
                           } else {
                              // Types 5 and 9 take state 3 when randomBelow(4) returns 1, and
                              // state 1 otherwise.
                              if(this.randomBelow(4) == 1) {
                                 this.unitStats[i][18] = 3;
                              } else {
                                 this.unitStats[i][18] = 1;
                              }

                              this.enemyChargeTicks = 0;
                              this.hitCount = 0;
                           }

                           if(this.flags[5] != 0) {
                              this.unitStats[i][19] = this.randomBelow(2);
                           } else {
                              this.unitStats[i][19] = 1;
                           }
                        }
                        break;
                     case 3:
                     case 6:
                     case 10:
                     case 12:
                     case 13:
                        if(this.unitStats[i][18] == 0) {
                           // Java groups this as (type != 12 && enemyCount == 1) || type != 3. So
                           // every type except 3 takes state 1, and type 3 rolls for state 3 only
                           // when enemyCount is not 1.
                           if(this.unitStats[i][9] != 12 && this.enemyCount == 1 || this.unitStats[i][9] != 3) {
                              this.unitStats[i][18] = 1;
                           } else {
                              if(this.randomBelow(4) == 1) {
                                 this.unitStats[i][18] = 3;
                                 this.hitCount = 0;
                              } else {
                                 this.unitStats[i][18] = 1;
                                 // hitCount starts at 0 for state 3 and at 6 for state 1.
                                 this.hitCount = 6;
                              }

                              this.enemyChargeTicks = 0;
                           }

                           if(this.flags[5] != 0) {
                              this.unitStats[i][19] = this.randomBelow(2);
                           } else {
                              this.unitStats[i][19] = 1;
                           }
                        }
                        break;
                     default:
                        break;
                     }
                  }
               }
            } else if(this.enemiesLeft == 2) {
               // Same rules as the single-enemy loop, applied only to row enemyWait.
               switch(this.unitStats[this.enemyWait][9]) {
               case 0:
                  if(this.unitStats[this.enemyWait][18] == 0) {
                     this.unitStats[this.enemyWait][18] = 1;
                     if(this.flags[5] != 0) {
                        this.unitStats[this.enemyWait][19] = this.randomBelow(2);
                     } else {
                        this.unitStats[this.enemyWait][19] = 1;
                     }

                     this.unitStats[this.enemyWait][16] = 0;
                  }
                  break;
               case 1:
               case 2:
               case 4:
               case 5:
               case 7:
               case 8:
               case 9:
               case 11:
                  if(this.unitStats[this.enemyWait][0] < 55 && this.unitStats[this.enemyWait][18] == 0) {
                     if(this.unitStats[this.enemyWait][9] != 5 && this.unitStats[this.enemyWait][9] != 9) {
                        this.unitStats[this.enemyWait][18] = 1;
                     } else {
                        if(this.randomBelow(4) == 1) {
                           this.unitStats[this.enemyWait][18] = 3;
                        } else {
                           this.unitStats[this.enemyWait][18] = 1;
                        }

                        this.enemyChargeTicks = 0;
                        this.hitCount = 0;
                     }

                     if(this.flags[5] != 0) {
                        this.unitStats[this.enemyWait][19] = this.randomBelow(2);
                     } else {
                        this.unitStats[this.enemyWait][19] = 1;
                     }
                  }
                  break;
               case 3:
               case 6:
               case 10:
               case 12:
               case 13:
                  if(this.unitStats[this.enemyWait][18] == 0) {
                     if(this.unitStats[this.enemyWait][9] != 12 && this.enemyCount == 1 || this.unitStats[this.enemyWait][9] != 3) {
                        this.unitStats[this.enemyWait][18] = 1;
                     } else {
                        if(this.randomBelow(4) == 1) {
                           this.unitStats[this.enemyWait][18] = 3;
                           this.hitCount = 0;
                        } else {
                           this.unitStats[this.enemyWait][18] = 1;
                           this.hitCount = 6;
                        }

                        this.enemyChargeTicks = 0;
                     }

                     if(this.flags[5] != 0) {
                        this.unitStats[this.enemyWait][19] = this.randomBelow(2);
                     } else {
                        this.unitStats[this.enemyWait][19] = 1;
                     }
                  }
                  break;
               default:
                  break;
               }
            }

            this.drawHeroes(graphics, 80, 100, 90, 60, (byte)1, (byte)0);
            break;
         case 4:
            this.drawHeroes(graphics, 80, 100, 90, 60, (byte)1, (byte)0);
            // Three nested rectangles form a 3-pixel border, and the fill inside it carries the
            // victory text.
            graphics.setColor(80, 68, 41);
            graphics.drawRect(0, 94, 208, 40);
            graphics.drawRect(1, 95, 206, 38);
            graphics.drawRect(2, 96, 204, 36);
            graphics.setColor(236, 197, 124);
            graphics.fillRect(3, 97, 203, 35);
            graphics.setColor(81, 0, 0);
            graphics.drawString("战斗胜利", 50, 104, Graphics.TOP | Graphics.LEFT);
            break;
         case 5:
            // Skill and item animations. Column 3 of the chosen slot is the kind and column 2 the
            // id, and together they pick the painter.
            if(this.activeUnit == 0) {
               if(this.actingHero == 0) {
                  // The second member's idle sprite is hidden while kind 1 or id 7 plays.
                  if(this.flags[5] != 0 && this.slotsA[this.selectedIndex][3] != 1 && this.slotsA[this.selectedIndex][2] != 7) {
                     graphics.drawImage(this.shadowImage, 111, 112, Graphics.TOP | Graphics.LEFT);
                     graphics.setClip(90, 60, 52, 56);
                     graphics.drawImage(this.companionImage, 90, 60, Graphics.TOP | Graphics.LEFT);
                     graphics.setClip(0, 0, 208, 208);
                  }

                  switch(this.slotsA[this.selectedIndex][3]) {
                  case 0:
                     // Kind 0: ids 1–2, 3–6 and 7 or above each have their own painter. Id 0 draws
                     // nothing.
                     if(this.slotsA[this.selectedIndex][2] != 1 && this.slotsA[this.selectedIndex][2] != 2) {
                        if(this.slotsA[this.selectedIndex][2] != 3 && this.slotsA[this.selectedIndex][2] != 4 && this.slotsA[this.selectedIndex][2] != 5 && this.slotsA[this.selectedIndex][2] != 6) {
                           if(this.slotsA[this.selectedIndex][2] >= 7) {
                              this.paintBeamAttack(graphics);
                           }
                        } else {
                           this.paintAttack(graphics);
                        }
                     } else {
                        this.paintAttackInline(graphics);
                     }
                     break;
                  case 1:
                     // Kind 1: ids 1–2, 3–6 and exactly 7 each have their own painter. Other ids
                     // draw nothing.
                     if(this.slotsA[this.selectedIndex][2] != 1 && this.slotsA[this.selectedIndex][2] != 2) {
                        if(this.slotsA[this.selectedIndex][2] != 3 && this.slotsA[this.selectedIndex][2] != 4 && this.slotsA[this.selectedIndex][2] != 5 && this.slotsA[this.selectedIndex][2] != 6) {
                           if(this.slotsA[this.selectedIndex][2] == 7) {
                              this.paintIntro(graphics);
                           }
                        } else {
                           this.paintBattle(graphics);
                        }
                     } else {
                        this.drawAttack(graphics);
                     }
                     break;
                  case 2:
                     this.drawTurnStart(graphics);
                     break;
                  case 3:
                     this.drawIntro(graphics);
                     break;
                  default:
                     break;
                  }
               } else if(this.actingHero == 1) {
                  // On the second member's turn, the first member is drawn idle with the same cell
                  // selection as in battlePhase 2.
                  graphics.drawImage(this.shadowImage, 114, 169, Graphics.TOP | Graphics.LEFT);
                  graphics.setClip(80, 100, 80, 82);
                  graphics.drawImage(this.boyImage, 80, 18, Graphics.TOP | Graphics.LEFT);
                  // slotsB uses kind 0, 1 or 2. For kind 1, ids 1–2, 3–4 and 5 pick the painter.
                  switch(this.slotsB[this.selectedIndex][3]) {
                  case 0:
                     this.drawResultPhase(graphics);
                     break;
                  case 1:
                     if(this.slotsB[this.selectedIndex][2] != 1 && this.slotsB[this.selectedIndex][2] != 2) {
                        if(this.slotsB[this.selectedIndex][2] != 3 && this.slotsB[this.selectedIndex][2] != 4) {
                           if(this.slotsB[this.selectedIndex][2] == 5) {
                              this.skillAnimation(graphics);
                           }
                        } else {
                           this.drawAttackVariant(graphics);
                        }
                     } else {
                        this.paintCharge(graphics);
                     }
                     break;
                  case 2:
                     this.paintDamage(graphics);
                     break;
                  default:
                     break;
                  }
               }
            } else if(this.activeUnit == 1) {
               // Same dispatch as for row 0. The idle second member is drawn after the effect
               // instead of before it.
               if(this.actingHero == 0) {
                  switch(this.slotsA[this.selectedIndex][3]) {
                  case 0:
                     if(this.slotsA[this.selectedIndex][2] != 1 && this.slotsA[this.selectedIndex][2] != 2) {
                        if(this.slotsA[this.selectedIndex][2] != 3 && this.slotsA[this.selectedIndex][2] != 4 && this.slotsA[this.selectedIndex][2] != 5 && this.slotsA[this.selectedIndex][2] != 6) {
                           if(this.slotsA[this.selectedIndex][2] >= 7) {
                              this.paintBeamAttack(graphics);
                           }
                        } else {
                           this.paintAttack(graphics);
                        }
                     } else {
                        this.paintAttackInline(graphics);
                     }
                     break;
                  case 1:
                     if(this.slotsA[this.selectedIndex][2] != 1 && this.slotsA[this.selectedIndex][2] != 2) {
                        if(this.slotsA[this.selectedIndex][2] != 3 && this.slotsA[this.selectedIndex][2] != 4 && this.slotsA[this.selectedIndex][2] != 5 && this.slotsA[this.selectedIndex][2] != 6) {
                           if(this.slotsA[this.selectedIndex][2] == 7) {
                              this.paintIntro(graphics);
                           }
                        } else {
                           this.paintBattle(graphics);
                        }
                     } else {
                        this.drawAttack(graphics);
                     }
                     break;
                  case 2:
                     this.drawTurnStart(graphics);
                     break;
                  case 3:
                     this.drawIntro(graphics);
                     break;
                  default:
                     break;
                  }

                  if(this.flags[5] != 0 && this.slotsA[this.selectedIndex][3] != 1 && this.slotsA[this.selectedIndex][2] != 7) {
                     graphics.drawImage(this.shadowImage, 111, 112, Graphics.TOP | Graphics.LEFT);
                     graphics.setClip(90, 60, 52, 56);
                     graphics.drawImage(this.companionImage, 90, 60, Graphics.TOP | Graphics.LEFT);
                  }
               } else if(this.actingHero == 1) {
                  graphics.drawImage(this.shadowImage, 114, 169, Graphics.TOP | Graphics.LEFT);
                  graphics.setClip(80, 100, 80, 82);
                  graphics.drawImage(this.boyImage, 80, 18, Graphics.TOP | Graphics.LEFT);
                  switch(this.slotsB[this.selectedIndex][3]) {
                  case 0:
                     this.drawResultPhase(graphics);
                     break;
                  case 1:
                     if(this.slotsB[this.selectedIndex][2] != 1 && this.slotsB[this.selectedIndex][2] != 2) {
                        if(this.slotsB[this.selectedIndex][2] != 3 && this.slotsB[this.selectedIndex][2] != 4) {
                           if(this.slotsB[this.selectedIndex][2] == 5) {
                              this.skillAnimation(graphics);
                           }
                        } else {
                           this.drawAttackVariant(graphics);
                        }
                     } else {
                        this.paintCharge(graphics);
                     }
                     break;
                  case 2:
                     this.paintDamage(graphics);
                     break;
                  default:
                     break;
                  }
               }
            }

            // The clip is restored so the later drawing in this frame is not cut to a sprite cell.
            graphics.setClip(0, 0, 208, 208);
            break;
         case 6: {
            int markerX = this.unitStats[this.activeUnit][0] + 9;
            int markerY = this.unitStats[this.activeUnit][1] - 13;
            graphics.drawImage(this.arrowImage, markerX, markerY, Graphics.TOP | Graphics.LEFT);
            this.drawHeroes(graphics, 80, 100, 90, 60, (byte)1, (byte)0);
            break;
         }
         case 7:
            this.drawHeroes(graphics, 80, 100, 90, 60, (byte)1, (byte)0);
            graphics.setColor(80, 68, 41);
            graphics.drawRect(0, 94, 208, 40);
            graphics.drawRect(1, 95, 206, 38);
            graphics.drawRect(2, 96, 204, 36);
            graphics.setColor(236, 197, 124);
            graphics.fillRect(3, 97, 203, 35);
            graphics.setColor(81, 0, 0);
            // Result of an absorb: on success it also shows the number of soul crystals gained
            // from absorbReward.
            if(this.enemyDefeated) {
               graphics.drawString("吸取成功", 50, 96, Graphics.TOP | Graphics.LEFT);
               graphics.drawString("获得魂晶 " + this.absorbReward, 50, 115, Graphics.TOP | Graphics.LEFT);
            } else {
               graphics.drawString("吸取失败", 50, 104, Graphics.TOP | Graphics.LEFT);
            }
            break;
         default:
            break;
         }

         // Every branch above may leave a narrow clip. Resetting it here lets the damage number
         // and effect draw anywhere on the 208x208 area.
         graphics.setClip(0, 0, 208, 208);
         break;
      case 3:
         this.drawHeroes(graphics, 80, 100, 90, 60, (byte)1, (byte)0);
         this.drawSkillPanel(graphics);
         break;
      case 4:
         this.paintInventory(graphics);
         // The target picker covers the inventory. itemTarget 0 or 1 highlights the left or right
         // name, which sit in 42-pixel-wide cells.
         if(this.itemSelected) {
            graphics.setColor(80, 68, 41);
            graphics.drawRect(59, 89, 90, 30);
            graphics.drawRect(60, 90, 88, 28);
            graphics.drawRect(61, 91, 86, 26);
            graphics.setColor(236, 197, 124);
            graphics.fillRect(62, 92, 85, 24);
            graphics.setColor(198, 131, 19);
            graphics.fillRect(62 + this.itemTarget * 42, 92, 43, 25);
            graphics.setColor(81, 0, 0);
            graphics.drawString("雷 特", 65, 95, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("露 娜", 109, 95, Graphics.TOP | Graphics.LEFT);
         }
         break;
      case 5:
         this.drawHeroes(graphics, 80, 100, 90, 60, (byte)1, (byte)0);
         graphics.setColor(80, 68, 41);
         graphics.drawRect(0, 94, 208, 40);
         graphics.drawRect(1, 95, 206, 38);
         graphics.drawRect(2, 96, 204, 36);
         graphics.setColor(236, 197, 124);
         graphics.fillRect(3, 97, 203, 35);
         graphics.setColor(81, 0, 0);
         // Both outcomes keep the message up for 10 frames, counted by fleeMessageTimer, before acting.
         if(this.fleeRoll == 1) {
            graphics.drawString("逃跑成功", 50, 104, Graphics.TOP | Graphics.LEFT);
            ++this.fleeMessageTimer;
            if(this.fleeMessageTimer >= 10) {
               // A successful escape leaves the battle through phase 2. The stage group picks
               // which music resumes.
               this.phase = 2;
               this.damageFrame = 0;
               switch(this.stage) {
               case 0:
               case 1:
               case 2:
               case 3:
               case 4:
               case 5:
               case 6:
               case 7:
               case 8:
               case 9:
               case 10:
               case 11:
               case 12:
               case 13:
               case 14:
               case 15:
               case 16:
               case 17:
               case 18:
               case 19:
               case 21:
               case 22:
               case 28:
                  if(this.soundOn) {
                     this.stopMusic();
                     this.playMusic(1);
                  }
                  break;
               case 20:
               case 23:
               case 24:
               case 25:
               case 26:
                  if(this.soundOn) {
                     this.stopMusic();
                     this.playMusic(2);
                  }
                  break;
               case 27:
                  if(this.soundOn) {
                     this.stopMusic();
                     this.playMusic(0);
                  }
                  break;
               default:
                  break;
               }

               // Both enemy rows are marked removed, so nothing acts if the battle view is shown
               // again before being set up.
               for(int i = 0; i < 2; ++i) {
                  this.unitStats[i][2] = -1;
               }

               this.commandCursor = 0;
               this.fleeAttempts = 0;
               this.attackPhase = 0;
               this.fleeMessageTimer = 0;
               this.fleeRoll = 0;
            }
         } else {
            graphics.drawString("逃跑失败", 50, 104, Graphics.TOP | Graphics.LEFT);
            ++this.fleeMessageTimer;
            if(this.fleeMessageTimer >= 10) {
               // A failed escape by the first member passes the turn to the second member if
               // present, or else to the enemies. A failure by the second member always goes to
               // the enemies.
               if(this.actingHero == 0) {
                  if(this.flags[5] != 0) {
                     this.actingHero = 1;
                     if(this.enemiesLeft > 0) {
                        this.attackPhase = 0;
                     }

                     this.actionTimer = 0;
                  } else {
                     this.attackPhase = 2;
                     this.battlePhase = 3;
                  }

                  this.commandCursor = 0;
               } else if(this.actingHero == 1) {
                  for(int i = 0; i < 3; ++i) {
                     this.effectPool[i][2] = -1;
                  }

                  this.attackPhase = 2;
                  this.battlePhase = 3;
               }

               // enemyWait is reset so the enemy in row 0 acts first.
               this.enemyWait = 0;
               this.commandCursor = 0;
               this.fleeRoll = 0;
               this.fleeMessageTimer = 0;
            }
         }
         break;
      default:
         break;
      }

      // The damage number is drawn after the clip reset and all UI, so it appears on top. hitKind
      // picks which value is shown and damageTarget picks the enemy row.
      if(this.hitFlag) {
         this.drawDamageNumber(graphics, this.hitKind, this.damageTarget);
      }

      // The hit effect is drawn last and advances one of its two frames on each paint.
      if(this.effectActive) {
         this.drawEffectFrames(graphics, this.hitFlashX, this.hitFlashY);
      }

   }


    /*
    * Draws the frame-by-frame battle animations on a full-screen 208x208 canvas and applies their
    * results to the shared battle state. Each draw method is meant to be called once per frame. It
    * bumps a frame counter (skillFrame, or column 16 of the active unit's unitStats row) and
    * picks what to draw from the range the counter falls in. When the counter reaches its last range,
    * the method damages the live enemy slots in unitStats, lowers enemiesLeft, sets battlePhase and
    * the power counters, and may switch music. After each clipped blit the clip is reset to the whole
    * screen so later drawing is not cut off.
    */


	/**
	 * Runs a timed sequence keyed to skillFrame. It is incremented before any test, so a
	 * counter at 0 draws frame 1. Frames 1 to 7 are solid grey, white and dark grey flashes.
	 * Frames 8 on draw the scene with dust bursts, a three-frame sprite, a column of beam images
	 * and a white flash. From frame 37 the hit is resolved.
	 */
	private void drawIntro(Graphics g) {
		int i;
		skillFrame++;
		if ((skillFrame >= 0) && (skillFrame <= 1)) {
			g.setColor(192, 192, 192);
			g.fillRect(0, 0, 208, 208);
		} else if ((skillFrame >= 2) && (skillFrame <= 3)) {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, 208, 208);
		} else if ((skillFrame >= 4) && (skillFrame <= 5)) {
			g.setColor(192, 192, 192);
			g.fillRect(0, 0, 208, 208);
		} else if ((skillFrame >= 6) && (skillFrame <= 7)) {
			g.setColor(121, 121, 121);
			g.fillRect(0, 0, 208, 208);
		} else if (skillFrame >= 8) {
			// Five 52-pixel tiles stacked from y 0 reach y 260, which fills the 208-pixel height.
			for (int tileRow = 0; tileRow < 5; tileRow++) {
				g.drawImage(this.backgroundTile, 0, tileRow * 52, Graphics.TOP | Graphics.LEFT);
			}
			drawBattleUnits(g);

			// The 52x22 clip shows one frame of a horizontal strip: shifting the image left by
			// stripFrame*52 brings that frame into the window. The counter wraps from 3 back to 1,
			// so frame 0 can only appear on the first pass.
			g.setClip(110, 162, 52, 22);
			g.drawImage(this.effectImages[2], 110 - this.stripFrame * 52, 162,
					Graphics.TOP | Graphics.LEFT);
			this.stripFrame = ((byte) (this.stripFrame + 1));
			if (this.stripFrame >= 3) {
				this.stripFrame = 1;
			}

			// Alternates two poses on even and odd frames. With the 80-pixel clip starting at x
			// 80, an offset of -160 shows image columns 240 to 319 and -240 shows 320 to 399.
			if (skillFrame % 2 == 0) {
				g.setClip(80, 100, 80, 82);
				g.drawImage(this.boyImage, -160, 100, Graphics.TOP | Graphics.LEFT);
				g.setClip(90, 60, 52, 56);
				g.drawImage(this.companionImage, 38, 4, Graphics.TOP | Graphics.LEFT);
			} else {
				g.setClip(80, 100, 80, 82);
				g.drawImage(this.boyImage, -240, 100, Graphics.TOP | Graphics.LEFT);
				g.setClip(90, 60, 52, 56);
				g.drawImage(this.companionImage, -14, 4, Graphics.TOP | Graphics.LEFT);
			}

			// The clip must be restored here, or the dust and sprites below would be cut to the
			// 52x56 window set just above.
			g.setClip(0, 0, 208, 208);

			// Frames 10 to 15 scatter 30 dust specks at random points from (50,50) plus
			// randomBelow offsets. dustFrame flips between 0 and 1 per speck, so neighbouring
			// specks show different 14-pixel frames.
			if ((skillFrame >= 10) && (skillFrame <= 15)) {
				for (i = 0; i < 30; i++) {
					int speckX = 50 + randomBelow(70);
					int speckY = 50 + randomBelow(80);

					g.setClip(speckX, speckY, 14, 14);
					g.drawImage(this.spellImages[2], speckX - this.dustFrame * 14, speckY,
							Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, 208, 208);
					this.dustFrame = ((byte) (this.dustFrame + 1));
					if (this.dustFrame >= 2)
						this.dustFrame = 0;
				}
			} else if ((skillFrame >= 16) && (skillFrame <= 20)) {
				// Frames 16 to 20 draw twice as many specks in a smaller area starting at (64,74).
				for (i = 0; i < 60; i++) {
					int x = 64 + randomBelow(50);
					int y = 74 + randomBelow(40);
					g.setClip(x, y, 14, 14);
					g.drawImage(this.spellImages[2], x - this.dustFrame * 14, y,
							Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, 208, 208);
					this.dustFrame = ((byte) (this.dustFrame + 1));
					if (this.dustFrame >= 2)
						this.dustFrame = 0;
				}
			} else if ((skillFrame >= 21) && (skillFrame <= 23)) {
				// Each of the three 56-pixel frames is held for three calls: frames 21 to 23 show
				// frame 0, 24 to 26 frame 1 and 27 to 29 frame 2.
				drawSprite(g, 76, 76, 0);
			} else if ((skillFrame >= 24) && (skillFrame <= 26)) {
				drawSprite(g, 76, 76, 1);
			} else if ((skillFrame >= 27) && (skillFrame <= 29)) {
				drawSprite(g, 76, 76, 2);
			} else if ((skillFrame >= 30) && (skillFrame <= 31)) {
				this.effectTicks = (byte) (this.effectTicks + 1);
				this.shakeAll = true;
				// Thirteen images centred at x 104, 16 pixels apart from y 0 to 192, form a
				// vertical column over the screen.
				for (i = 0; i < 13; i++)
					g.drawImage(this.spellImages[5], 104, i * 16, Graphics.VCENTER | Graphics.HCENTER);
				drawSprite(g, 76, 76, 0);
			} else if ((skillFrame >= 32) && (skillFrame <= 34)) {
				for (i = 0; i < 13; i++) {
					g.drawImage(this.spellImages[6], 104, i * 16, Graphics.VCENTER | Graphics.HCENTER);
				}
				drawSprite(g, 76, 76, 1);
			} else if ((skillFrame >= 35) && (skillFrame <= 36)) {
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, 208, 208);
			} else if (skillFrame >= 37) {
				this.effectTicks = 0;

				if (this.enemiesLeft == 2) {
					if (this.unitStats[0][2] != -1) {
						int damage = 1500;
						this.unitStats[0][10] -= damage;

						this.lastDamage = damage;
						this.hitFlag = true;
						this.damageTarget = 0;
						this.hitKind = 2;
						drawDamageNumber(g, this.hitKind, (byte) 0);

						// At zero or below the slot is marked -1 and column 22 picks the next
						// activeUnit (0 gives 1, 1 gives 0). When enemiesLeft reaches zero,
						// battlePhase becomes 4 and, if soundOn is set, the music is stopped
						// before track 4 starts.
						if (this.unitStats[0][10] <= 0) {
							tickUnitTimers();
							this.unitStats[0][2] = -1;
							if (this.unitStats[0][22] == 0)
								this.activeUnit = 1;
							else if (this.unitStats[0][22] == 1) {
								this.activeUnit = 0;
							}
							this.enemiesLeft -= 1;
							if (this.enemiesLeft <= 0) {
								this.battlePhase = 4;
								if (this.soundOn) {
									stopMusic();
									playMusic(4);
								}
							}
						} else {
							// A surviving enemy either re-arms the attack (flags[5] set) or hands
							// control to phase 3. enemyWait is cleared only when enemyCount is 2
							// and slot 0 is still live.
							if (this.flags[5] != 0) {
								this.actingHero = 1;
								if (this.enemiesLeft > 0)
									this.attackPhase = 0;
								this.actionTimer = 0;
							} else {
								this.battlePhase = 3;
								if ((this.enemyCount == 2)
										&& (this.unitStats[0][2] != -1)) {
									this.enemyWait = 0;
								}
							}
							this.commandCursor = 0;
						}

						// Each hit costs 500 of heroEnergy and 1000 of partnerEnergy, clamped at 0.
						// For example, heroEnergy 700 becomes 200 after one hit and 0 after the
						// second instead of -300.
						this.heroEnergy -= 500;
						if (this.heroEnergy <= 0) {
							this.heroEnergy = 0;
						}
						this.partnerEnergy -= 1000;
						if (this.partnerEnergy <= 0) {
							this.partnerEnergy = 0;
						}
					}
					if (this.unitStats[1][2] != -1) {
						int damage = 1500;
						this.unitStats[1][10] -= damage;

						this.lastDamage = damage;
						this.hitFlag = true;
						this.damageTarget = 1;
						this.hitKind = 2;
						drawDamageNumber(g, this.hitKind, (byte) 1);

						if (this.unitStats[1][10] <= 0) {
							tickUnitTimers();
							this.unitStats[1][2] = -1;
							if (this.unitStats[1][22] == 0)
								this.activeUnit = 1;
							else if (this.unitStats[1][22] == 1) {
								this.activeUnit = 0;
							}
							this.enemiesLeft -= 1;
							if (this.enemiesLeft <= 0) {
								this.battlePhase = 4;
								if (this.soundOn) {
									stopMusic();
									playMusic(4);
								}
							}
						} else {
							if (this.flags[5] != 0) {
								this.actingHero = 1;
								if (this.enemiesLeft > 0)
									this.attackPhase = 0;
								this.actionTimer = 0;
							} else {
								this.battlePhase = 3;
								if ((this.enemyCount == 2)
										&& (this.unitStats[0][2] != -1)) {
									this.enemyWait = 0;
								}
							}
							this.commandCursor = 0;
						}

						this.heroEnergy -= 500;
						if (this.heroEnergy <= 0) {
							this.heroEnergy = 0;
						}
						this.partnerEnergy -= 1000;
						if (this.partnerEnergy <= 0)
							this.partnerEnergy = 0;
					}
				} else if (this.enemiesLeft == 1) {
					// In the single-enemy case a kill always takes enemiesLeft from 1 to 0, so the
					// fight ends with battlePhase 4.
					if (this.enemyCount == 1) {
						int damage = 1500;
						this.unitStats[0][10] -= damage;

						this.lastDamage = damage;
						this.hitFlag = true;
						this.damageTarget = 0;
						this.hitKind = 2;
						drawDamageNumber(g, this.hitKind, (byte) 0);

						if (this.unitStats[0][10] <= 0) {
							tickUnitTimers();
							this.unitStats[0][2] = -1;
							if (this.unitStats[0][22] == 0)
								this.activeUnit = 1;
							else if (this.unitStats[0][22] == 1) {
								this.activeUnit = 0;
							}
							this.enemiesLeft -= 1;
							if (this.enemiesLeft <= 0) {
								this.battlePhase = 4;
								if (this.soundOn) {
									stopMusic();
									playMusic(4);
								}
							} else {
								if (this.flags[5] != 0) {
									this.actingHero = 1;
									if (this.enemiesLeft > 0)
										this.attackPhase = 0;
									this.actionTimer = 0;
								} else {
									this.battlePhase = 3;
								}
								this.commandCursor = 0;
							}
						} else {
							if (this.flags[5] != 0) {
								this.actingHero = 1;
								if (this.enemiesLeft > 0)
									this.attackPhase = 0;
								this.actionTimer = 0;
							} else {
								this.battlePhase = 3;
								if ((this.enemyCount == 2)
										&& (this.unitStats[0][2] != -1)) {
									this.enemyWait = 0;
								}
							}
							this.commandCursor = 0;
						}

						this.heroEnergy -= 500;
						if (this.heroEnergy <= 0)
							this.heroEnergy = 0;
						this.partnerEnergy -= 1000;
						if (this.partnerEnergy <= 0)
							this.partnerEnergy = 0;
					} else if (this.enemyCount == 2) {
						int damage = 1500;
						this.unitStats[1][10] -= damage;

						this.lastDamage = damage;
						this.hitFlag = true;
						this.damageTarget = 1;
						this.hitKind = 2;
						drawDamageNumber(g, this.hitKind, (byte) 1);

						if (this.unitStats[1][10] <= 0) {
							tickUnitTimers();
							this.unitStats[1][2] = -1;
							if (this.unitStats[1][22] == 0)
								this.activeUnit = 1;
							else if (this.unitStats[1][22] == 1) {
								this.activeUnit = 0;
							}
							this.enemiesLeft -= 1;
							if (this.enemiesLeft <= 0) {
								this.battlePhase = 4;
								if (this.soundOn) {
									stopMusic();
									playMusic(4);
								}
							} else {
								if (this.flags[5] != 0) {
									this.actingHero = 1;
									if (this.enemiesLeft > 0)
										this.attackPhase = 0;
									this.actionTimer = 0;
								} else {
									this.battlePhase = 3;
								}
								this.commandCursor = 0;
							}
						} else {
							if (this.flags[5] != 0) {
								this.actingHero = 1;
								if (this.enemiesLeft > 0)
									this.attackPhase = 0;
								this.actionTimer = 0;
							} else {
								this.battlePhase = 3;
								if ((this.enemyCount == 2)
										&& (this.unitStats[0][2] != -1)) {
									this.enemyWait = 0;
								}
							}
							this.commandCursor = 0;
						}

						this.heroEnergy -= 500;
						if (this.heroEnergy <= 0)
							this.heroEnergy = 0;
						this.partnerEnergy -= 1000;
						if (this.partnerEnergy <= 0)
							this.partnerEnergy = 0;
					}
				}
			}
		}
	}


	/**
	 * Draws frame frameIndex of the 56x56 strip in spellImages[4] at (x,y). For frameIndex = 2 the image is shifted
	 * 112 pixels left so its third frame lands in the clip. The full-screen clip is restored
	 * afterwards.
	 */
	private void drawSprite(Graphics g, int x, int y, int frameIndex) {
		g.setClip(x, y, 56, 56);
		g.drawImage(this.spellImages[4], x - frameIndex * 56, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 208, 208);
	}


	/**
	 * Plays the turn-start animation over 15 frames of skillFrame and then sets battlePhase
	 * to 7. Frames 10 to 12 aim the portrait at the active unit, and frame 11 decides enemyDefeated
	 * and copies the unit's column 14 into absorbReward.
	 */
	private void drawTurnStart(Graphics g) {
		int portraitX = 0;
		int portraitY = 0;
		// Defaults used when no aiming phase runs; (208,208) is the bottom-right corner of the
		// screen.
		int aimX = 208;
		int aimY = 208;

		this.skillFrame++;
		if ((this.skillFrame >= 0) && (this.skillFrame <= 1)) {
			this.drawMode = 0;
			portraitX = this.attackX;
			portraitY = this.attackY;
		} else if ((this.skillFrame >= 2) && (this.skillFrame <= 3)) {
			this.drawMode = 1;
			portraitX = this.attackX;
			portraitY = this.attackY;
		} else if ((this.skillFrame >= 4) && (this.skillFrame <= 9)) {
			this.drawMode = 2;
			portraitX = this.attackX;
			portraitY = this.attackY;
		} else if ((this.skillFrame >= 10) && (this.skillFrame <= 12)
				) {
			this.drawMode = 3;
			portraitX = this.attackX;
			portraitY = this.attackY;

			// For unit 0 the aim point is derived from its own row: x is column 0 minus 2 and y is
			// column 1 plus column 4 minus 5. Unit 1 uses the fixed point (8,165).
			if (this.activeUnit == 0) {
				aimX = this.unitStats[this.activeUnit][0] - 2;
				aimY = this.unitStats[this.activeUnit][1]
						+ this.unitStats[this.activeUnit][4] - 5;
			} else if (this.activeUnit == 1) {
				aimX = 8;
				aimY = 165;
			}

			if (this.skillFrame == 11) {
				// With attackStarted set, absorbAttempts counts turns. On the first three, enemyDefeated
				// is true only when randomBelow(3) returns 1. From the fourth on it is always
				// true. Without attackStarted it is always false.
				if (this.attackStarted) {
					this.absorbAttempts = (byte) (this.absorbAttempts + 1);
					if (this.absorbAttempts < 4) {
						if (randomBelow(3) == 1)
							this.enemyDefeated = true;
						else
							this.enemyDefeated = false;
					} else {
						this.enemyDefeated = true;
					}
				} else {
					this.enemyDefeated = false;
				}
				this.absorbReward = this.unitStats[this.activeUnit][14];
			}
		} else if ((this.skillFrame >= 13) && (this.skillFrame <= 15)) {
			this.drawMode = 4;
			portraitX = this.attackX;
			portraitY = this.attackY;
		} else if (this.skillFrame >= 16) {
			this.skillFrame = 0;
			this.battlePhase = 7;
		}
		// The shadow is drawn first so the portrait and sprites drawn after it appear on top.
		g.drawImage(this.shadowImage, 114, 169, Graphics.TOP | Graphics.LEFT);

		if (this.skillFrame != 0) {
			drawPortrait(g, portraitX, portraitY, aimX, aimY);
		}
		drawBattleUnits(g);
		// Modes 0 and 1 show a still pose from a lower part of the sheet: drawn at y 18 in a clip
		// starting at y 100, rows 82 to 163 are visible. Later modes alternate the two poses at y
		// 100 each frame.
		if ((this.drawMode != 0) && (this.drawMode != 1)) {
			g.setClip(80, 100, 80, 82);

			if (this.skillFrame % 2 == 0)
				g.drawImage(this.boyImage, -160, 100, Graphics.TOP | Graphics.LEFT);
			else {
				g.drawImage(this.boyImage, -240, 100, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			g.setClip(80, 100, 80, 82);
			g.drawImage(this.boyImage, -160, 18, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, 208, 208);
	}


	/**
	 * Animates and resolves the selected attack, timed by the active unit's column 16 rather than
	 * skillFrame, so each unit keeps its own progress between calls. The wind-up runs for
	 * frames 1 to 9. The effect then travels until drawMode reaches 4, and damage is applied on a
	 * call where the counter is 25 or more.
	 */
	private void drawAttack(Graphics g) {
		int portraitX = 0;
		int portraitY = 0;
		int travelLimit = 208;

		int power = 0;

		// Attack power: type 1 is attackPower plus heroWeaponTable[heroWeaponLevel], and type 2 is that sum
		// times 3/2 in integer arithmetic. With 40 and 20 these give 60 and 90. Any other type
		// leaves 0, which still deals the minimum damage of 1.
		if (this.slotsA[this.selectedIndex][2] == 1)
			power = this.attackPower + this.heroWeaponTable[this.heroWeaponLevel];
		else if (this.slotsA[this.selectedIndex][2] == 2) {
			power = (this.attackPower + this.heroWeaponTable[this.heroWeaponLevel]) * 3 / 2;
		}
		if (this.flags[5] != 0) {
			g.drawImage(this.shadowImage, 111, 112, Graphics.TOP | Graphics.LEFT);

			g.setClip(90, 60, 52, 56);
			g.drawImage(this.companionImage, 90, 60, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 208, 208);
		}
		this.unitStats[this.activeUnit][16] += 1;
		if ((this.unitStats[this.activeUnit][16] >= 0)
				&& (this.unitStats[this.activeUnit][16] <= 1)) {
			this.drawMode = 0;
			portraitX = this.attackX;
			portraitY = this.attackY;
		} else if ((this.unitStats[this.activeUnit][16] >= 2)
				&& (this.unitStats[this.activeUnit][16] <= 3)) {
			this.drawMode = 1;
			portraitX = this.attackX;
			portraitY = this.attackY;
		} else if ((this.unitStats[this.activeUnit][16] >= 4)
				&& (this.unitStats[this.activeUnit][16] <= 9)) {
			this.drawMode = 2;
			portraitX = this.attackX;
			portraitY = this.attackY;
		} else if ((this.unitStats[this.activeUnit][16] >= 10)
				&& (this.drawMode < 4)) {
			this.effectTicks = (byte) (this.effectTicks + 1);
			this.shakeAll = true;
			this.drawMode = 3;
			if (this.enemiesLeft == 2) {
				if (this.unitStats[0][2] != -1) {
					g.drawImage(this.effectImages[5], 13, this.flyEffectY, Graphics.TOP | Graphics.LEFT);
				}

				if (this.unitStats[1][2] != -1) {
					g.drawImage(this.effectImages[5], 13, this.flyEffectY + 65,
							Graphics.TOP | Graphics.LEFT);
				}
				// travelLimit is the effect's travel limit: 90 for two enemies, 130 for slot 0 alone and
				// 145 for slot 1 alone. The second enemy's copy is drawn 65 pixels lower.
				travelLimit = 90;
			} else if (this.enemiesLeft == 1) {
				if (this.enemyCount == 1) {
					g.drawImage(this.effectImages[5], 13, this.flyEffectY, Graphics.TOP | Graphics.LEFT);
					travelLimit = 130;
				} else if (this.enemyCount == 2) {
					g.drawImage(this.effectImages[5], 13, this.flyEffectY, Graphics.TOP | Graphics.LEFT);
					travelLimit = 145;
				}
			}
			portraitX = this.attackX;
			portraitY = this.attackY;
			// The effect moves 15 pixels per frame until flyEffectY reaches travelLimit minus 45. For travelLimit =
			// 90 and a start of 0, it moves through 15 and 30, stops at 45 and sets impactY to 70.
			if (this.flyEffectY < travelLimit - 45) {
				this.flyEffectY += 15;
			} else {
				this.drawMode = 4;
				this.impactY = (travelLimit - 20);
			}
		} else if (this.unitStats[this.activeUnit][16] >= 25) {

			// hitEffectCount records how many enemies were present when the attack landed: 2 for
			// both, otherwise 1.
			this.effectActive = true;
			if (this.enemiesLeft == 2) {
				this.hitEffectCount = 2;
			} else {
				this.hitEffectCount = 1;
			}
			this.hitFlashX = (this.unitStats[this.activeUnit][0] - 7);
			this.hitFlashY = this.unitStats[this.activeUnit][1];

			if (this.enemiesLeft == 2) {
				if (this.unitStats[0][2] != -1) {
					int damage;
					// Damage is attack power minus the target's column 13, never less than 1.
					// Power 60 against 45 deals 15, and against 70 deals 1.
					if (power - this.unitStats[0][13] < 1)
						damage = 1;
					else {
						damage = power - this.unitStats[0][13];
					}
					this.unitStats[0][10] -= damage;

					this.lastDamage = damage;
					this.hitFlag = true;
					this.damageTarget = 0;
					this.hitKind = 2;
					drawDamageNumber(g, this.hitKind, (byte) 0);

					if (this.unitStats[0][10] <= 0) {
						tickUnitTimers();
						this.unitStats[0][2] = -1;
						if (this.unitStats[0][22] == 0)
							this.activeUnit = 1;
						else if (this.unitStats[0][22] == 1) {
							this.activeUnit = 0;
						}
						this.enemiesLeft -= 1;
						if (this.enemiesLeft <= 0) {
							this.battlePhase = 4;
							if (this.soundOn) {
								stopMusic();
								playMusic(4);
							}
						}
					} else {
						if (this.flags[5] != 0) {
							this.actingHero = 1;
							if (this.enemiesLeft > 0)
								this.attackPhase = 0;
							this.actionTimer = 0;
						} else {
							this.battlePhase = 3;
							if ((this.enemyCount == 2)
									&& (this.unitStats[0][2] != -1)) {
								this.enemyWait = 0;
							}
						}
						this.commandCursor = 0;
					}

				}

				if (this.unitStats[1][2] != -1) {
					int damage;
					if (power - this.unitStats[1][13] < 1)
						damage = 1;
					else {
						damage = power - this.unitStats[1][13];
					}
					this.unitStats[1][10] -= damage;

					this.lastDamage = damage;
					this.hitFlag = true;
					this.damageTarget = 1;
					this.hitKind = 2;
					drawDamageNumber(g, this.hitKind, (byte) 1);

					if (this.unitStats[1][10] <= 0) {
						tickUnitTimers();
						this.unitStats[1][2] = -1;
						if (this.unitStats[1][22] == 0)
							this.activeUnit = 1;
						else if (this.unitStats[1][22] == 1) {
							this.activeUnit = 0;
						}
						this.enemiesLeft -= 1;
						if (this.enemiesLeft <= 0) {
							this.battlePhase = 4;
							if (this.soundOn) {
								stopMusic();
								playMusic(4);
							}
						}
					} else {
						if (this.flags[5] != 0) {
							this.actingHero = 1;
							if (this.enemiesLeft > 0)
								this.attackPhase = 0;
							this.actionTimer = 0;
						} else {
							this.battlePhase = 3;
							if ((this.enemyCount == 2)
									&& (this.unitStats[0][2] != -1)) {
								this.enemyWait = 0;
							}
						}
						this.commandCursor = 0;
					}

				}

				// The attack's cost comes from heroEnergyCosts at the slot's column 4 and is clamped at
				// zero.
				this.heroEnergy -= this.heroEnergyCosts[this.slotsA[this.selectedIndex][4]];
				if (this.heroEnergy <= 0)
					this.heroEnergy = 0;
			} else if (this.enemiesLeft == 1) {
				if (this.enemyCount == 1) {
					int damage;
					if (power - this.unitStats[0][13] < 1)
						damage = 1;
					else {
						damage = power - this.unitStats[0][13];
					}
					this.unitStats[0][10] -= damage;

					this.lastDamage = damage;
					this.hitFlag = true;
					this.damageTarget = 0;
					this.hitKind = 2;
					drawDamageNumber(g, this.hitKind, (byte) 0);

					if (this.unitStats[0][10] <= 0) {
						tickUnitTimers();
						this.unitStats[0][2] = -1;
						if (this.unitStats[0][22] == 0)
							this.activeUnit = 1;
						else if (this.unitStats[0][22] == 1) {
							this.activeUnit = 0;
						}
						this.enemiesLeft -= 1;
						if (this.enemiesLeft <= 0) {
							this.battlePhase = 4;
							if (this.soundOn) {
								stopMusic();
								playMusic(4);
							}
						} else {
							if (this.flags[5] != 0) {
								this.actingHero = 1;
								if (this.enemiesLeft > 0)
									this.attackPhase = 0;
								this.actionTimer = 0;
							} else {
								this.battlePhase = 3;
							}
							this.commandCursor = 0;
						}
					} else {
						if (this.flags[5] != 0) {
							this.actingHero = 1;
							if (this.enemiesLeft > 0)
								this.attackPhase = 0;
							this.actionTimer = 0;
						} else {
							this.battlePhase = 3;
							if ((this.enemyCount == 2)
									&& (this.unitStats[0][2] != -1)) {
								this.enemyWait = 0;
							}
						}
						this.commandCursor = 0;
					}

					this.heroEnergy -= this.heroEnergyCosts[this.slotsA[this.selectedIndex][4]];
					if (this.heroEnergy <= 0)
						this.heroEnergy = 0;
				} else if (this.enemyCount == 2) {
					int damage;
					if (power - this.unitStats[1][13] < 1)
						damage = 1;
					else {
						damage = power - this.unitStats[1][13];
					}
					this.unitStats[1][10] -= damage;

					this.lastDamage = damage;
					this.hitFlag = true;
					this.damageTarget = 1;
					this.hitKind = 2;
					drawDamageNumber(g, this.hitKind, (byte) 1);

					if (this.unitStats[1][10] <= 0) {
						tickUnitTimers();
						this.unitStats[1][2] = -1;
						if (this.unitStats[1][22] == 0)
							this.activeUnit = 1;
						else if (this.unitStats[1][22] == 1) {
							this.activeUnit = 0;
						}
						this.enemiesLeft -= 1;
						if (this.enemiesLeft <= 0) {
							this.battlePhase = 4;
							if (this.soundOn) {
								stopMusic();
								playMusic(4);
							}
						} else {
							if (this.flags[5] != 0) {
								this.actingHero = 1;
								if (this.enemiesLeft > 0)
									this.attackPhase = 0;
								this.actionTimer = 0;
							} else {
								this.battlePhase = 3;
							}
							this.commandCursor = 0;
						}
					} else {
						if (this.flags[5] != 0) {
							this.actingHero = 1;
							if (this.enemiesLeft > 0)
								this.attackPhase = 0;
							this.actionTimer = 0;
						} else {
							this.battlePhase = 3;
							if ((this.enemyCount == 2)
									&& (this.unitStats[0][2] != -1)) {
								this.enemyWait = 0;
							}
						}
						this.commandCursor = 0;
					}

					this.heroEnergy -= this.heroEnergyCosts[this.slotsA[this.selectedIndex][4]];
					if (this.heroEnergy <= 0)
						this.heroEnergy = 0;
				}
			}
			this.effectTicks = 0;
		}
		// During the wind-up the portrait moves toward (0, travelLimit), with travelLimit still at its default of
		// 208. In mode 4 the impact strip plays at impactY, stepping impactFrame through 0 to 3.
		if (this.drawMode < 3) {
			drawPortrait(g, portraitX, portraitY, 0, travelLimit);
		} else if (this.drawMode == 4) {
			if (this.enemiesLeft == 2) {
				if (this.unitStats[0][2] != -1) {
					g.setClip(13, this.impactY, 28, 28);
					g.drawImage(this.effectImages[6], 13 - this.impactFrame * 28, this.impactY,
									Graphics.TOP | Graphics.LEFT);
				}
				if (this.unitStats[1][2] != -1) {
					g.setClip(13, this.impactY + 65, 28, 28);
					g.drawImage(this.effectImages[6], 13 - this.impactFrame * 28, this.impactY + 65,
									Graphics.TOP | Graphics.LEFT);
				}
			} else if (this.enemiesLeft == 1) {
				g.setClip(13, this.impactY, 28, 28);
				g.drawImage(this.effectImages[6], 13 - this.impactFrame * 28, this.impactY,
								Graphics.TOP | Graphics.LEFT);
			}

			g.setClip(13, this.impactY, 28, 28);

			g.drawImage(this.effectImages[6], 13 - this.impactFrame * 28, this.impactY, Graphics.TOP | Graphics.LEFT);

			this.impactFrame = ((byte) (this.impactFrame + 1));
			if (this.impactFrame >= 4) {
				this.impactFrame = 0;
			}
			g.setClip(0, 0, 208, 208);
		}

		g.drawImage(this.shadowImage, 114, 169, Graphics.TOP | Graphics.LEFT);

		// Same pose switching as in drawTurnStart, but the even/odd choice follows the unit's
		// column 16 counter.
		if ((this.drawMode != 0) && (this.drawMode != 1)) {
			g.setClip(80, 100, 80, 82);

			if (this.unitStats[this.activeUnit][16] % 2 == 0)
				g.drawImage(this.boyImage, -160, 100, Graphics.TOP | Graphics.LEFT);
			else {
				g.drawImage(this.boyImage, -240, 100, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			g.setClip(80, 100, 80, 82);
			g.drawImage(this.boyImage, -160, 18, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, 208, 208);
	}


    /*
    * Draws two battle attack animations on a 208x208 canvas, one frame per call, and applies their
    * hits to up to two enemies. The skill attack times itself with enemies[activeUnit][16]; the
    * special attack uses specialFrame and specialStep. Both counters advance on every call, so the
    * animation speed follows the caller's frame rate. At the point of impact the same resolution
    * runs: damage minus enemy column 13 is taken from column 10, with a minimum of 1. A defeated
    * enemy gets column 2 = -1, and battlePhase, activeUnit and the companion and enemy step fields
    * are set for what runs next. Magic points are charged by heroEnergyCosts[skills[selectedIndex][4]] and
    * kept at zero or above.
    */


    /**
     * Skill attack frame: animates the hero, flies the projectiles towards the
     * enemies and applies the damage once they arrive.
     */
    private void paintBattle(Graphics g) {
        // Damage scales with the skill's type
        int damage = 0;
        // Base is attackPower plus the weapon's power, and integer division truncates. With base
        // 16: type 3 gives 32, type 4 gives 80/2 = 40, type 5 gives 48, type 6 gives 112/2 = 56;
        // with base 15, type 4 gives 75/2 = 37. Any other type leaves damage at 0, so each hit
        // then deals the minimum of 1.
        if (slotsA[selectedIndex][2] == 3) {
            damage = (attackPower + heroWeaponTable[heroWeaponLevel]) * 2;
        } else if (slotsA[selectedIndex][2] == 4) {
            damage = (attackPower + heroWeaponTable[heroWeaponLevel]) * 5 / 2;
        } else if (slotsA[selectedIndex][2] == 5) {
            damage = (attackPower + heroWeaponTable[heroWeaponLevel]) * 3;
        } else if (slotsA[selectedIndex][2] == 6) {
            damage = (attackPower + heroWeaponTable[heroWeaponLevel]) * 7 / 2;
        }

        // The 52x56 clip at (90,60) shows only the top-left frame of the companion sheet; the clip
        // is reset to the whole 208x208 screen so later draws are not cut off.
        if (flags[5] != 0) {
            g.drawImage(shadowImage, 111, 112, Graphics.TOP | Graphics.LEFT);
            g.setClip(90, 60, 52, 56);
            g.drawImage(companionImage, 90, 60, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 208, 208);
        }

        // Incremented before the range checks and never reset in this method, so the counter alone
        // moves the attack through its phases.
        unitStats[activeUnit][16]++;

        // Counts 0 to 1 give phase 0, counts 2 to 3 give phase 1, counts 4 to 9 give phase 2, and
        // 10 or more give flight. Once drawMode is 4 the flight branch is skipped and the
        // projectiles stop moving.
        if (unitStats[activeUnit][16] >= 0 && unitStats[activeUnit][16] <= 1) {
            drawMode = 0;
        } else if (unitStats[activeUnit][16] >= 2 && unitStats[activeUnit][16] <= 3) {
            drawMode = 1;
        } else if (unitStats[activeUnit][16] >= 4 && unitStats[activeUnit][16] <= 9) {
            drawMode = 2;
            // Both projectiles are parked at (80,140) on frame 0 during every casting call, so
            // flight always starts from the same point.
            projectileX[1] = projectileX[0] = 80;
            projectileY[1] = projectileY[0] = 140;
            projectileFrame[1] = projectileFrame[0] = 0;
        } else if (unitStats[activeUnit][16] >= 10 && drawMode < 4) {
            // Shake runs only while projectiles fly, one effectTicks step per call.
            effectTicks++;
            shakeAll = true;
            drawMode = 3;

            // Move the projectiles towards the living enemies
            if (enemiesLeft == 2) {
                if (unitStats[0][2] != -1) {
                    drawProjectile(g, projectileX[0], projectileY[0], projectileFrame[0]);
                    // Each projectile is drawn first and then moved, so the image trails its
                    // stored position by one step. A direction component of 500 would move it
                    // 16*500/1000 = 8 pixels per call; x uses column 1 and y uses column 0, and
                    // both are subtracted.
                    projectileX[0] -= 16 * speedTable[4][1] / 1000;
                    projectileY[0] -= 16 * speedTable[4][0] / 1000;
                    // The strip frame follows the counter's parity: even counts show frame 0 and
                    // odd counts show frame 1.
                    if (unitStats[activeUnit][16] % 2 == 0) {
                        projectileFrame[0] = 0;
                    } else {
                        projectileFrame[0] = 1;
                    }
                }
                if (unitStats[1][2] != -1) {
                    drawProjectile(g, projectileX[1], projectileY[1], projectileFrame[1]);
                    projectileX[1] -= 16 * speedTable[8][1] / 1000;
                    projectileY[1] -= 16 * speedTable[8][0] / 1000;
                    if (unitStats[activeUnit][16] % 2 == 0) {
                        projectileFrame[1] = 0;
                    } else {
                        projectileFrame[1] = 1;
                    }
                }
            } else if (enemiesLeft == 1) {
                if (enemyCount == 1) {
                    drawProjectile(g, projectileX[0], projectileY[0], projectileFrame[0]);
                    projectileX[0] -= 16 * speedTable[5][1] / 1000;
                    projectileY[0] -= 16 * speedTable[5][0] / 1000;
                    if (unitStats[activeUnit][16] % 2 == 0) {
                        projectileFrame[0] = 0;
                    } else {
                        projectileFrame[0] = 1;
                    }
                } else if (enemyCount == 2) {
                    drawProjectile(g, projectileX[1], projectileY[1], projectileFrame[1]);
                    projectileX[1] -= 16 * speedTable[8][1] / 1000;
                    projectileY[1] -= 16 * speedTable[8][0] / 1000;
                    if (unitStats[activeUnit][16] % 2 == 0) {
                        projectileFrame[1] = 0;
                    } else {
                        projectileFrame[1] = 1;
                    }
                }
            }

            // Either slot reaching x <= 5 ends the flight. An idle slot stays parked at 80, so
            // only the moving projectile can trigger it.
            if (projectileX[0] <= 5 || projectileX[1] <= 5) {
                drawMode = 4;
            }
        }

        // === HIT RESOLUTION ===
        if (drawMode == 4) {
            // The effect is drawn twice when both enemies are targeted and once otherwise, placed
            // 7 pixels left of the active enemy.
            effectActive = true;
            if (enemiesLeft == 2) {
                hitEffectCount = 2;
            } else {
                hitEffectCount = 1;
            }
            hitFlashX = unitStats[activeUnit][0] - 7;
            hitFlashY = unitStats[activeUnit][1];

            if (enemiesLeft == 2) {
                if (unitStats[0][2] != -1) {
                    int dealt;
                    // Every hit deals at least 1. With damage 40 and column 13 at 12, dealt = 28;
                    // with column 13 at 45, 40 - 45 = -5 is below 1, so dealt = 1.
                    if (damage - unitStats[0][13] < 1) {
                        dealt = 1;
                    } else {
                        dealt = damage - unitStats[0][13];
                    }
                    unitStats[0][10] -= dealt;
                    // The last hit's value, target and kind are stored for drawDamageNumber; kind 2 is
                    // used for every hit in this document, and a second hit in the same call
                    // overwrites the first.
                    lastDamage = dealt;
                    hitFlag = true;
                    damageTarget = 0;
                    hitKind = 2;
                    drawDamageNumber(g, hitKind, (byte) 0);
                    if (unitStats[0][10] <= 0) {
                        // Enemy 0 defeated
                        tickUnitTimers();
                        // Column 2 = -1 is the defeat mark that the later `!= -1` checks use to
                        // skip this enemy.
                        unitStats[0][2] = -1;
                        // Column 22 of the fallen enemy picks the next active enemy: 0 gives 1, 1
                        // gives 0, and any other value leaves activeUnit unchanged.
                        if (unitStats[0][22] == 0) {
                            activeUnit = 1;
                        } else if (unitStats[0][22] == 1) {
                            activeUnit = 0;
                        }
                        // When the count reaches zero the battle ends with state 4, and if sound
                        // is on, the current music is stopped before track 4 starts.
                        enemiesLeft--;
                        if (enemiesLeft <= 0) {
                            battlePhase = 4;
                            if (soundOn) {
                                stopMusic();
                                playMusic(4);
                            }
                        }
                    } else {
                        // A surviving enemy passes the turn on: with a companion, its phase is set
                        // to 1 and its step and frame restart. Without one, battlePhase becomes 3,
                        // and enemyWait restarts only when enemyCount is 2 and enemies[0]
                        // still stands. commandCursor restarts in both cases.
                        if (flags[5] != 0) {
                            actingHero = 1;
                            if (enemiesLeft > 0) {
                                attackPhase = 0;
                            }
                            actionTimer = 0;
                        } else {
                            battlePhase = 3;
                            if (enemyCount == 2 && unitStats[0][2] != -1) {
                                enemyWait = 0;
                            }
                        }
                        commandCursor = 0;
                    }
                }
                // The branch was chosen from enemiesLeft before enemy 0 was resolved, so enemy 1
                // is still hit in the same call even after enemy 0 falls and the count drops.
                if (unitStats[1][2] != -1) {
                    int dealt;
                    if (damage - unitStats[1][13] < 1) {
                        dealt = 1;
                    } else {
                        dealt = damage - unitStats[1][13];
                    }
                    unitStats[1][10] -= dealt;
                    lastDamage = dealt;
                    hitFlag = true;
                    damageTarget = 1;
                    hitKind = 2;
                    drawDamageNumber(g, hitKind, (byte) 1);
                    if (unitStats[1][10] <= 0) {
                        // Enemy 1 defeated
                        tickUnitTimers();
                        unitStats[1][2] = -1;
                        if (unitStats[1][22] == 0) {
                            activeUnit = 1;
                        } else if (unitStats[1][22] == 1) {
                            activeUnit = 0;
                        }
                        enemiesLeft--;
                        if (enemiesLeft <= 0) {
                            battlePhase = 4;
                            if (soundOn) {
                                stopMusic();
                                playMusic(4);
                            }
                        }
                    } else {
                        if (flags[5] != 0) {
                            actingHero = 1;
                            if (enemiesLeft > 0) {
                                attackPhase = 0;
                            }
                            actionTimer = 0;
                        } else {
                            battlePhase = 3;
                            if (enemyCount == 2 && unitStats[0][2] != -1) {
                                enemyWait = 0;
                            }
                        }
                        commandCursor = 0;
                    }
                }
                // The cost is charged once per cast, after both hits, whatever the number of
                // targets; for example 5 points minus a cost of 8 gives -3, which is clamped to 0.
                heroEnergy -= heroEnergyCosts[slotsA[selectedIndex][4]];
                if (heroEnergy <= 0) {
                    heroEnergy = 0;
                }
            } else if (enemiesLeft == 1) {
                if (enemyCount == 1) {
                    // Same resolution as the two-enemy case, with the target fixed by
                    // enemyCount and the cost charged right after the single hit.
                    int dealt;
                    if (damage - unitStats[0][13] < 1) {
                        dealt = 1;
                    } else {
                        dealt = damage - unitStats[0][13];
                    }
                    unitStats[0][10] -= dealt;
                    lastDamage = dealt;
                    hitFlag = true;
                    damageTarget = 0;
                    hitKind = 2;
                    drawDamageNumber(g, hitKind, (byte) 0);
                    if (unitStats[0][10] <= 0) {
                        tickUnitTimers();
                        unitStats[0][2] = -1;
                        if (unitStats[0][22] == 0) {
                            activeUnit = 1;
                        } else if (unitStats[0][22] == 1) {
                            activeUnit = 0;
                        }
                        enemiesLeft--;
                        if (enemiesLeft <= 0) {
                            battlePhase = 4;
                            if (soundOn) {
                                stopMusic();
                                playMusic(4);
                            }
                        } else {
                            if (flags[5] != 0) {
                                actingHero = 1;
                                if (enemiesLeft > 0) {
                                    attackPhase = 0;
                                }
                                actionTimer = 0;
                            } else {
                                battlePhase = 3;
                            }
                            commandCursor = 0;
                        }
                    } else {
                        if (flags[5] != 0) {
                            actingHero = 1;
                            if (enemiesLeft > 0) {
                                attackPhase = 0;
                            }
                            actionTimer = 0;
                        } else {
                            battlePhase = 3;
                            if (enemyCount == 2 && unitStats[0][2] != -1) {
                                enemyWait = 0;
                            }
                        }
                        commandCursor = 0;
                    }
                    heroEnergy -= heroEnergyCosts[slotsA[selectedIndex][4]];
                    if (heroEnergy <= 0) {
                        heroEnergy = 0;
                    }
                } else if (enemyCount == 2) {
                    int dealt;
                    if (damage - unitStats[1][13] < 1) {
                        dealt = 1;
                    } else {
                        dealt = damage - unitStats[1][13];
                    }
                    unitStats[1][10] -= dealt;
                    lastDamage = dealt;
                    hitFlag = true;
                    damageTarget = 1;
                    hitKind = 2;
                    drawDamageNumber(g, hitKind, (byte) 1);
                    if (unitStats[1][10] <= 0) {
                        tickUnitTimers();
                        unitStats[1][2] = -1;
                        if (unitStats[1][22] == 0) {
                            activeUnit = 1;
                        } else if (unitStats[1][22] == 1) {
                            activeUnit = 0;
                        }
                        enemiesLeft--;
                        if (enemiesLeft <= 0) {
                            battlePhase = 4;
                            if (soundOn) {
                                stopMusic();
                                playMusic(4);
                            }
                        } else {
                            if (flags[5] != 0) {
                                actingHero = 1;
                                if (enemiesLeft > 0) {
                                    attackPhase = 0;
                                }
                                actionTimer = 0;
                            } else {
                                battlePhase = 3;
                            }
                            commandCursor = 0;
                        }
                    } else {
                        if (flags[5] != 0) {
                            actingHero = 1;
                            if (enemiesLeft > 0) {
                                attackPhase = 0;
                            }
                            actionTimer = 0;
                        } else {
                            battlePhase = 3;
                            if (enemyCount == 2 && unitStats[0][2] != -1) {
                                enemyWait = 0;
                            }
                        }
                        commandCursor = 0;
                    }
                    heroEnergy -= heroEnergyCosts[slotsA[selectedIndex][4]];
                    if (heroEnergy <= 0) {
                        heroEnergy = 0;
                    }
                }
            }
        }

        // === DRAW HERO ===
        if (drawMode < 3) {
            drawPortrait(g, 80, 100, 0, 0);
        }

        g.drawImage(shadowImage, 114, 169, Graphics.TOP | Graphics.LEFT);

        // The sheet is drawn at x = -160 or -240 behind an 80-wide clip starting at x 80, so it
        // shows sheet columns 240 to 319 on even counts and 320 to 399 on odd counts.
        if (drawMode != 0 && drawMode != 1) {
            // Casting frames
            g.setClip(80, 100, 80, 82);
            if (unitStats[activeUnit][16] % 2 == 0) {
                g.drawImage(boyImage, -160, 100, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(boyImage, -240, 100, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // Preparing pose
            g.setClip(80, 100, 80, 82);
            // Drawn at y = 18 behind the clip at y 100, the sheet shows rows 82 to 163 for the
            // preparing pose.
            g.drawImage(boyImage, -160, 18, Graphics.TOP | Graphics.LEFT);
        }
        // Clears the clip so the next paint step can draw over the whole screen.
        g.setClip(0, 0, 208, 208);
    }


    /**
     * The frame argument chooses a 50-pixel cell: the strip is shifted left by frame*50 under a
     * 50x30 clip at (x,y), so frame 0 shows strip columns 0 to 49 and frame 1 shows columns 50 to
     * 99. The full-screen clip is restored afterward.
     */
    private void drawProjectile(Graphics g, int x, int y, byte frame) {
        g.setClip(x, y, 50, 30);
        g.drawImage(effectImages[11], x - frame * 50, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 208, 208);
    }


    /**
     * Special attack: screen flashes, the hero animation loops, then the
     * strike effect is shown and four times the normal damage is dealt.
     */
    private void paintIntro(Graphics g) {
        // Incremented before any test, so the first drawn value is one more than the stored one.
        specialFrame++;

        // Frames 0 to 7 only flash the screen, two calls per colour: grey, white, grey, dark grey.
        // No scene is drawn under them.
        if (specialFrame >= 0 && specialFrame <= 1) {
            g.setColor(192, 192, 192);
            g.fillRect(0, 0, 208, 208);
        } else if (specialFrame >= 2 && specialFrame <= 3) {
            // White flash
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, 208, 208);
        } else if (specialFrame >= 4 && specialFrame <= 5) {
            g.setColor(192, 192, 192);
            g.fillRect(0, 0, 208, 208);
        } else if (specialFrame >= 6 && specialFrame <= 7) {
            // Dark flash
            g.setColor(121, 121, 121);
            g.fillRect(0, 0, 208, 208);
        } else if (specialFrame >= 8) {
            // Draw battle background
            for (int row = 0; row < 5; row++) {
                // Five 52-pixel tiles at y = 0, 52, 104, 156 and 208 cover the 208-pixel height;
                // sprites are drawn over them.
                g.drawImage(backgroundTile, 0, row * 52, Graphics.TOP | Graphics.LEFT);
            }
            drawBattleUnits(g);

            // Frame 8 shows only the scene. Frames 9 and 10 add windup effect 0 or 1, and the hero
            // is drawn at (-132,-20) behind the 80x82 clip at (108,62), which shows sheet columns
            // 240 to 319 and rows 82 to 163.
            if (specialFrame == 9) {
                g.drawImage(effectImages[0], 113, 86, Graphics.TOP | Graphics.LEFT);
                g.setClip(108, 62, 80, 82);
                g.drawImage(boyImage, -132, -20, Graphics.TOP | Graphics.LEFT);
            } else if (specialFrame == 10) {
                g.drawImage(effectImages[1], 135, 123, Graphics.TOP | Graphics.LEFT);
                g.setClip(108, 62, 80, 82);
                g.drawImage(boyImage, -132, -20, Graphics.TOP | Graphics.LEFT);
            } else if (specialFrame == 11) {
                // The 52x22 clip at (138,124) shows one cell of the strip: drawn at x 138, 86 and
                // 34 for frames 11, 12 and 13, it shows strip columns 0 to 51, 52 to 103 and 104
                // to 155.
                g.setClip(138, 124, 52, 22);
                g.drawImage(effectImages[2], 138, 124, Graphics.TOP | Graphics.LEFT);
                g.setClip(108, 62, 80, 82);
                g.drawImage(boyImage, -132, -20, Graphics.TOP | Graphics.LEFT);
            } else if (specialFrame == 12) {
                g.setClip(138, 124, 52, 22);
                g.drawImage(effectImages[2], 86, 124, Graphics.TOP | Graphics.LEFT);
                g.setClip(108, 62, 80, 82);
                g.drawImage(boyImage, -132, 62, Graphics.TOP | Graphics.LEFT);
            } else if (specialFrame == 13) {
                g.setClip(138, 124, 52, 22);
                g.drawImage(effectImages[2], 34, 124, Graphics.TOP | Graphics.LEFT);
                g.setClip(108, 62, 80, 82);
                // Offset -212 puts sheet columns 320 to 399 in the clip, a different hero pose
                // from frames 9 to 12.
                g.drawImage(boyImage, -212, 62, Graphics.TOP | Graphics.LEFT);
                // Loop frames 11..13 and start the strike
                specialFrame = 11;
                // After frame 13 resets the counter to 11, the next call increments it to 12, so
                // after the first pass the frames alternate between 12 and 13. The strike is
                // started only on the first pass.
                if (specialStep == 0) {
                    specialStep = 1;
                }
            }
            g.setClip(0, 0, 208, 208);
        }

        // On the call that sets the step to 1, this increment already makes it 2. specialStep is a
        // byte, so counting on past 127 wraps to negative values; once it climbs back to 0 it
        // stops advancing.
        if (specialStep != 0) {
            specialStep++;
        }

        if (specialStep != 1 && specialStep != 2) {
            // Steps 3 to 15 give 13 calls of shake with the strike image and seven copies of
            // effect 13 at x = 111, 99, …, 39. Each returns early, before any damage.
            if (specialStep >= 3 && specialStep <= 15) {
                effectTicks++;
                shakeAll = true;
                g.drawImage(effectImages[12], 123, 50, Graphics.TOP | Graphics.LEFT);
                for (int k = 0; k < 7; k++) {
                    g.drawImage(effectImages[13], 111 - k * 12, 87, Graphics.TOP | Graphics.LEFT);
                }
                return;
            }
            // Damage is applied only on the single call at step 16, after effectTicks is cleared.
            // The base is multiplied by 4: base 16 against column 13 at 20 gives 64 - 20 = 44,
            // floored at 1 like the skill attack.
            if (specialStep == 16) {
                effectTicks = 0;
                if (enemiesLeft == 2) {
                    if (unitStats[0][2] != -1) {
                        int dealt;
                        if ((attackPower + heroWeaponTable[heroWeaponLevel]) * 4 - unitStats[0][13] < 1) {
                            dealt = 1;
                        } else {
                            dealt = (attackPower + heroWeaponTable[heroWeaponLevel]) * 4 - unitStats[0][13];
                        }
                        unitStats[0][10] -= dealt;
                        lastDamage = dealt;
                        hitFlag = true;
                        damageTarget = 0;
                        hitKind = 2;
                        drawDamageNumber(g, hitKind, (byte) 0);
                        if (unitStats[0][10] <= 0) {
                            tickUnitTimers();
                            unitStats[0][2] = -1;
                            if (unitStats[0][22] == 0) {
                                activeUnit = 1;
                            } else if (unitStats[0][22] == 1) {
                                activeUnit = 0;
                            }
                            enemiesLeft--;
                            if (enemiesLeft <= 0) {
                                battlePhase = 4;
                                if (soundOn) {
                                    stopMusic();
                                    playMusic(4);
                                }
                            }
                        } else {
                            if (flags[5] != 0) {
                                actingHero = 1;
                                if (enemiesLeft > 0) {
                                    attackPhase = 0;
                                }
                                actionTimer = 0;
                            } else {
                                battlePhase = 3;
                                if (enemyCount == 2 && unitStats[0][2] != -1) {
                                    enemyWait = 0;
                                }
                            }
                            commandCursor = 0;
                        }
                    }
                    if (unitStats[1][2] != -1) {
                        int dealt;
                        if ((attackPower + heroWeaponTable[heroWeaponLevel]) * 4 - unitStats[1][13] < 1) {
                            dealt = 1;
                        } else {
                            dealt = (attackPower + heroWeaponTable[heroWeaponLevel]) * 4 - unitStats[1][13];
                        }
                        unitStats[1][10] -= dealt;
                        lastDamage = dealt;
                        hitFlag = true;
                        damageTarget = 1;
                        hitKind = 2;
                        drawDamageNumber(g, hitKind, (byte) 1);
                        if (unitStats[1][10] <= 0) {
                            tickUnitTimers();
                            unitStats[1][2] = -1;
                            if (unitStats[1][22] == 0) {
                                activeUnit = 1;
                            } else if (unitStats[1][22] == 1) {
                                activeUnit = 0;
                            }
                            enemiesLeft--;
                            if (enemiesLeft <= 0) {
                                battlePhase = 4;
                                if (soundOn) {
                                    stopMusic();
                                    playMusic(4);
                                }
                            }
                        } else {
                            if (flags[5] != 0) {
                                actingHero = 1;
                                if (enemiesLeft > 0) {
                                    attackPhase = 0;
                                }
                                actionTimer = 0;
                            } else {
                                battlePhase = 3;
                                if (enemyCount == 2 && unitStats[0][2] != -1) {
                                    enemyWait = 0;
                                }
                            }
                            commandCursor = 0;
                        }
                    }
                    // Like the skill attack, the cost is charged once per cast and clamped at
                    // zero. The early return changes nothing, because the method returns right
                    // after this block anyway.
                    heroEnergy -= heroEnergyCosts[slotsA[selectedIndex][4]];
                    if (heroEnergy <= 0) {
                        heroEnergy = 0;
                        return;
                    }
                } else if (enemiesLeft == 1) {
                    if (enemyCount == 1) {
                        int dealt;
                        if ((attackPower + heroWeaponTable[heroWeaponLevel]) * 4 - unitStats[0][13] < 1) {
                            dealt = 1;
                        } else {
                            dealt = (attackPower + heroWeaponTable[heroWeaponLevel]) * 4 - unitStats[0][13];
                        }
                        unitStats[0][10] -= dealt;
                        lastDamage = dealt;
                        hitFlag = true;
                        damageTarget = 0;
                        hitKind = 2;
                        drawDamageNumber(g, hitKind, (byte) 0);
                        if (unitStats[0][10] <= 0) {
                            tickUnitTimers();
                            unitStats[0][2] = -1;
                            if (unitStats[0][22] == 0) {
                                activeUnit = 1;
                            } else if (unitStats[0][22] == 1) {
                                activeUnit = 0;
                            }
                            enemiesLeft--;
                            if (enemiesLeft <= 0) {
                                battlePhase = 4;
                                if (soundOn) {
                                    stopMusic();
                                    playMusic(4);
                                }
                            } else {
                                if (flags[5] != 0) {
                                    actingHero = 1;
                                    if (enemiesLeft > 0) {
                                        attackPhase = 0;
                                    }
                                    actionTimer = 0;
                                } else {
                                    battlePhase = 3;
                                }
                                commandCursor = 0;
                            }
                        } else {
                            if (flags[5] != 0) {
                                actingHero = 1;
                                if (enemiesLeft > 0) {
                                    attackPhase = 0;
                                }
                                actionTimer = 0;
                            } else {
                                battlePhase = 3;
                                if (enemyCount == 2 && unitStats[0][2] != -1) {
                                    enemyWait = 0;
                                }
                            }
                            commandCursor = 0;
                        }
                        heroEnergy -= heroEnergyCosts[slotsA[selectedIndex][4]];
                        if (heroEnergy <= 0) {
                            heroEnergy = 0;
                            return;
                        }
                    } else if (enemyCount == 2) {
                        int dealt;
                        if ((attackPower + heroWeaponTable[heroWeaponLevel]) * 4 - unitStats[1][13] < 1) {
                            dealt = 1;
                        } else {
                            dealt = (attackPower + heroWeaponTable[heroWeaponLevel]) * 4 - unitStats[1][13];
                        }
                        unitStats[1][10] -= dealt;
                        lastDamage = dealt;
                        hitFlag = true;
                        damageTarget = 1;
                        hitKind = 2;
                        drawDamageNumber(g, hitKind, (byte) 1);
                        if (unitStats[1][10] <= 0) {
                            tickUnitTimers();
                            unitStats[1][2] = -1;
                            if (unitStats[1][22] == 0) {
                                activeUnit = 1;
                            } else if (unitStats[1][22] == 1) {
                                activeUnit = 0;
                            }
                            enemiesLeft--;
                            if (enemiesLeft <= 0) {
                                battlePhase = 4;
                                if (soundOn) {
                                    stopMusic();
                                    playMusic(4);
                                }
                            } else {
                                if (flags[5] != 0) {
                                    actingHero = 1;
                                    if (enemiesLeft > 0) {
                                        attackPhase = 0;
                                    }
                                    actionTimer = 0;
                                } else {
                                    battlePhase = 3;
                                }
                                commandCursor = 0;
                            }
                        } else {
                            if (flags[5] != 0) {
                                actingHero = 1;
                                if (enemiesLeft > 0) {
                                    attackPhase = 0;
                                }
                                actionTimer = 0;
                            } else {
                                battlePhase = 3;
                                if (enemyCount == 2 && unitStats[0][2] != -1) {
                                    enemyWait = 0;
                                }
                            }
                            commandCursor = 0;
                        }
                        heroEnergy -= heroEnergyCosts[slotsA[selectedIndex][4]];
                        if (heroEnergy <= 0) {
                            heroEnergy = 0;
                        }
                    }
                }
            }
            // Every step other than 1 and 2 ends here, including step 0 before the strike and
            // every step after 16.
            return;
        }
        // Reached only when the step is 1 or 2. Because step 1 becomes 2 in the same call, this
        // draws the strike image once, on the call where the loop first wraps.
        g.drawImage(effectImages[12], 123, 50, Graphics.TOP | Graphics.LEFT);
    }


    /*
    * Paints the attack animation of a turn-based battle screen and resolves the hit it delivers. Each
    * paint method is called once per frame with the same Graphics. It increments the active unit's
    * frame counter unitStats[activeUnit][16], picks drawMode from that counter and moves the
    * projectile held in attackX/attackY toward the target. After five impact frames it applies
    * damage, spends energy and sets battlePhase, actingHero or activeUnit for whatever runs next.
    * paintAttackInline draws impact frames itself from effectImages[7], while paintAttack hands them
    * to paintSparks; both rely on attackX/attackY holding the start position and burstCount being
    * zero when an attack begins.
    */


    /**
     * Variant that paints the impact frames directly from effectImages[7], clipping to a 54 by 62
     * cell at the target; portraitX and portraitY copy attackX and attackY, so drawPortrait receives attackX
     * then attackY.
     */
    private void paintAttackInline(Graphics g) {
  int screenWidth = 208;
  int screenHeight = 208;
  int portraitTargetX = 0;
  int portraitX = 0;
  int portraitY = 0;
  // Incremented before the range tests, so a counter starting at 0 shows pose 0 on the first call.
  unitStats [activeUnit] [16]++;
  // Frame ranges: counter 1 gives mode 0, 2–3 mode 1, 4–9 mode 2, and 10 onward the flight and
  // impact. For example, the sixth call (counter 6) gives mode 2.
  if (unitStats [activeUnit] [16] >= 0 && unitStats [activeUnit] [16] <= 1)
  {
   this.drawMode = 0;
   portraitX = attackX;
   portraitY = attackY;
  }
  else if (unitStats [activeUnit] [16] >= 2 && unitStats [activeUnit] [16] <= 3)
  {
   this.drawMode = 1;
   portraitX = attackX;
   portraitY = attackY;
  }
  else if (unitStats [activeUnit] [16] >= 4 && unitStats [activeUnit] [16] <= 9)
  {
   this.drawMode = 2;
   portraitX = attackX;
   portraitY = attackY;
  }
  else if (unitStats [activeUnit] [16] >= 10)
  {
   if (this.drawMode <4)
   {
    this.drawMode = 3;
    if (activeUnit == 0)
    {
     // With the clip at the projectile and the image offset by (-160, -82), only the 80 by 82
     // sheet cell at columns 160–239, rows 82–163 shows.
     g.setClip(attackX, attackY, 80, 82);
     if (attackX > 30 && attackY > 70)
     {
      g.drawImage(boyImage, attackX - 160, attackY - 82, Graphics.TOP | Graphics.LEFT);
    if (enemyCount == 2)
    {
    // Integer division truncates: a table entry of 500 gives a 15-pixel step, and an entry below
    // 34 gives no movement on that axis.
    attackX -= 30 * speedTable[4][1] /1000;
    attackY -=30 * speedTable[4][0] /1000;
    }
    else if (enemyCount == 1)
    {
    attackX -= 30 * speedTable[7][1] /1000;
    attackY -=30 * speedTable[7][0] /1000;
    }
     }
     else
     {
   // Flight has ended; from here each call is one impact frame, and the effect target is stored 7
   // pixels left of the unit.
   this.effectActive = true;
   this.hitEffectCount = 1;
   this.hitFlashX = unitStats [activeUnit] [0] - 7;
   this.hitFlashY = unitStats [activeUnit] [1];
   effectTicks++;
   this.shakeAll = false;
   // Even and odd burstCount alternate between two projectile cells and two 54-wide effect cells,
   // making the impact flicker.
   if (this.burstCount % 2 ==0)
   {
    g.drawImage(boyImage, attackX, attackY, Graphics.TOP | Graphics.LEFT);
    g.setClip((unitStats [activeUnit] [0]), (unitStats [activeUnit] [1]), 54, 62);

    g.drawImage(effectImages [7], unitStats [activeUnit] [0], unitStats [activeUnit] [1], Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, screenWidth, screenHeight);
   }
   else
   {
    g.drawImage(boyImage, attackX -320, attackY - 82, Graphics.TOP | Graphics.LEFT);
    g.setClip((unitStats [activeUnit] [0]), (unitStats [activeUnit] [1]), 54, 62);
    g.drawImage(effectImages [7], unitStats [activeUnit] [0] -54, unitStats [activeUnit] [1], Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, screenWidth, screenHeight);
   }

   this.burstCount++;
   // The hit resolves on the fifth impact frame, when burstCount goes from 4 to 5.
   if (this.burstCount >4)
   {
    int attackTimes = this.slotsA [this.selectedIndex] [2] + 1;
    this.drawMode = 4;
    this.burstCount = 0;
    int dealt = 0;
    // Every hit deals at least 1 damage
    if ((this.attackPower + this.heroWeaponTable [heroWeaponLevel]) *attackTimes - unitStats [activeUnit] [13] <1)
    {
     dealt = 1;
    }
    else
    {
     // Example: attackPower 5, heroWeaponTable entry 3, slot column 2 of 1 (attackTimes 2), column 13 of 4 gives
     // (5+3)*2-4 = 12 damage.
     dealt = (this.attackPower + this.heroWeaponTable [heroWeaponLevel]) *attackTimes - unitStats [activeUnit] [13];
    }
    unitStats [activeUnit] [10] -= dealt;
    this.lastDamage = dealt;
    this.hitFlag = true;
    this.damageTarget = 0;
    this.hitKind = 2;
    // The defeated unit is ticked through tickUnitTimers before being marked -1 in column 2, then
    // activeUnit flips according to column 22; any value other than 0 or 1 leaves activeUnit
    // unchanged.
    if (unitStats [activeUnit] [10] <=0)
    {
     tickUnitTimers();
     unitStats [activeUnit] [2] = -1;
     if (unitStats [activeUnit] [22] ==0)
     {
      activeUnit = 1;
     }
     else
     if (unitStats [activeUnit] [22] ==1)
     {
      activeUnit = 0;
     }
     this.enemiesLeft--;
     // The last enemy has fallen, so the battle moves to phase 4; the music switches to track 4
     // only when soundOn is already true.
     if (this.enemiesLeft <=0)
     {
      battlePhase = 4;
      if (soundOn)
      {
       stopMusic();
       playMusic(4);
      }
     }
     else
     {
      // Keeps the attack chain open by re-arming it; otherwise control passes to phase 3.
      if (this.flags [5]!=0)
      {
       this.actingHero = 1;
       if (this.enemiesLeft > 0) { this.attackPhase = 0; }
       this.actionTimer = 0;
      }
      else
      {
       battlePhase = 3;
      }
      this.commandCursor = 0;
     }
    }
    else
    {
     if (this.flags [5]!=0)
     {
      this.actingHero = 1;
      if (this.enemiesLeft > 0) { this.attackPhase = 0; }
      this.actionTimer = 0;
     }
     else
     {
      battlePhase = 3;
      // With action type 2 and unit 0 not yet marked defeated, the enemy wait counter restarts.
      if (this.enemyCount ==2 && unitStats [CHAR_GRANDPA] [2]!=(-1))
      {
       this.enemyWait = 0;
      }
     }
     this.commandCursor = 0;
    }
    this.effectTicks = 0;
    // Energy is charged per hit and clamped so it never stays negative.
    this.heroEnergy -= this.heroEnergyCosts [this.slotsA [this.selectedIndex] [4]];
    if (this.heroEnergy <=0) { this.heroEnergy = 0; }
   }
       }
      }
      else if (activeUnit == 1)
      {
       g.setClip(attackX, attackY, 80, 82);
    // Unit 1's projectile moves only horizontally, 25 pixels per frame. Starting at 120 it is
    // drawn at 120, 95, 70 and 45, and impact begins once it reaches 20.
    if (attackX > 20)
    {
      g.drawImage(boyImage, attackX - 160, attackY - 82, Graphics.TOP | Graphics.LEFT);
      attackX -=25;
    }
    else
    {
  this.effectActive = true;
  this.hitEffectCount = 1;
  this.hitFlashX = unitStats [activeUnit] [0] -7;
  this.hitFlashY = unitStats [activeUnit] [1];
  effectTicks++;
                this.shakeAll = false;
   if (this.burstCount % 2 ==0)
   {
    g.drawImage(boyImage, attackX, attackY, Graphics.TOP | Graphics.LEFT);
    g.setClip((unitStats [activeUnit] [0]), (unitStats [activeUnit] [1]), 54, 62);

    g.drawImage(effectImages [7], unitStats [activeUnit] [0], unitStats [activeUnit] [1], Graphics.TOP | Graphics.LEFT);
   }
   else
   {
    g.drawImage(boyImage, attackX -320, attackY - 82, Graphics.TOP | Graphics.LEFT);
    g.setClip((unitStats [activeUnit] [0]), (unitStats [activeUnit] [1]), 54, 62);
    g.drawImage(effectImages [7], unitStats [activeUnit] [0] -54, unitStats [activeUnit] [1], Graphics.TOP | Graphics.LEFT);
   }

   this.burstCount++;
   if (this.burstCount >4)
   {
    this.drawMode = 4;
    this.burstCount = 0;
    int dealt = 0;
    int attackTimes = this.slotsA [this.selectedIndex] [2] + 1;

    if ((this.attackPower + this.heroWeaponTable [heroWeaponLevel]) *attackTimes - unitStats [activeUnit] [13] <1)
    {
     dealt = 1;
    }
    else
    {
     dealt = (this.attackPower + this.heroWeaponTable [heroWeaponLevel]) *attackTimes - unitStats [activeUnit] [13];
    }
    unitStats [activeUnit] [10] -= dealt;
    this.lastDamage = dealt;
    this.hitFlag = true;
    this.damageTarget = 1;
    this.hitKind = 2;
    if (unitStats [activeUnit] [10] <=0)
    {
     tickUnitTimers();
     unitStats [activeUnit] [2] = -1;
     if (unitStats [activeUnit] [22] ==0)
     {
      activeUnit = 1;
     }
     else
     if (unitStats [activeUnit] [22] ==1)
     {
      activeUnit = 0;
     }
     this.enemiesLeft--;
     if (this.enemiesLeft <=0)
     {
      battlePhase = 4;
      if (soundOn)
      {
       stopMusic();
       playMusic(4);
      }
     }
     else
     {
      if (this.flags [5]!=0)
      {
       this.actingHero = 1;
       if (this.enemiesLeft > 0) { this.attackPhase = 0; }
       this.actionTimer = 0;

      }
      else
      {
       battlePhase = 3;
      }
      this.commandCursor = 0;
     }
    }
    else
    {
     if (this.flags [5]!=0)
     {
      this.actingHero = 1;
      if (this.enemiesLeft > 0) { this.attackPhase = 0; }
      this.actionTimer = 0;

     }
     else
     {
      battlePhase = 3;
      if (this.enemyCount ==2 && unitStats [CHAR_GRANDPA] [2]!=(-1))
      {
       this.enemyWait = 0;
      }

     }
     this.commandCursor = 0;
    }
    this.effectTicks = 0;
    this.heroEnergy -= this.heroEnergyCosts [this.slotsA [this.selectedIndex] [4]];
    if (this.heroEnergy <=0) { this.heroEnergy = 0; }
   }
    }

    }
    // Restores the full 208 by 208 clip after the flight or impact drawing narrowed it.
    g.setClip(0, 0, screenWidth, screenHeight);
      }
  }
  // The portrait appears only during the wind-up modes 0 to 2; mode 3 relies on the flight drawing
  // above.
  if (this.drawMode <3)
  {
   drawPortrait(g,portraitX,portraitY,portraitTargetX,208);
  }
  else
  if (this.drawMode == 4)
  {
   g.setClip((unitStats [activeUnit] [0]), (unitStats [activeUnit] [1]),54,62);
   g.drawImage(effectImages [7], unitStats [activeUnit] [0], unitStats [activeUnit] [1], Graphics.TOP | Graphics.LEFT);
   g.setClip(0,0,screenWidth,screenHeight);
  }
  // The attacker sprite sits in a fixed 80 by 82 window at (80, 100). Modes 0 and 1 show sheet
  // columns 240–319, rows 82–163.
  if (this.drawMode==0 || this.drawMode==1)
  {
   g.setClip(80,100,80,82);
   g.drawImage(boyImage,-160,18,Graphics.TOP | Graphics.LEFT);
  }
  else
  if (this.drawMode == 2)
  {
   g.setClip(80,100,80,82);
   // In mode 2 the pose alternates each frame between sheet columns 240–319 and 320–399 on the top
   // row.
   if (unitStats [activeUnit] [16] % 2 ==0)
   {
    g.drawImage(boyImage, -160,100, Graphics.TOP | Graphics.LEFT);
   }
   else
   {
    g.drawImage(boyImage, -240,100, Graphics.TOP | Graphics.LEFT);
   }
  }
  g.setClip(0,0,screenWidth,screenHeight);
 }


    /**
     * Same frame timeline, flight and hit resolution as paintAttackInline, but impact effects at
     * the target are drawn by paintSparks; the projectile cells still alternate here.
     */
    private void paintAttack(Graphics g) {
  int screenWidth = 208;
  int screenHeight = 208;
  int x = 0;
  int y = 0;
  unitStats [activeUnit] [16]++;
  if (unitStats [activeUnit] [16] >= 0 && unitStats [activeUnit] [16] <= 1)
  {
   this.drawMode = 0;
   x = attackX;
   y = attackY;
  }
  else if (unitStats [activeUnit] [16] >= 2 && unitStats [activeUnit] [16] <= 3)
  {
   this.drawMode = 1;
   x = attackX;
   y = attackY;
  }
  else if (unitStats [activeUnit] [16] >= 4 && unitStats [activeUnit] [16] <= 9)
  {
   this.drawMode = 2;
   x = attackX;
   y = attackY;
  }
  else if (unitStats [activeUnit] [16] >= 10)
  {
   if (this.drawMode <4)
   {
    this.drawMode = 3;
    if (activeUnit == 0)
    {
     g.setClip(attackX, attackY, 80, 82);
     // Unit 0's projectile moves diagonally and lands once either coordinate reaches its bound (x
     // at 30 or below, or y at 70 or below).
     if (attackX > 30 && attackY > 70)
     {
      g.drawImage(boyImage, attackX - 160, attackY - 82, Graphics.TOP | Graphics.LEFT);
    if (enemyCount == 2)
    {
    attackX -= 30 * speedTable[4][1] /1000;
    attackY -=30 * speedTable[4][0] /1000;
    }
    else if (enemyCount == 1)
    {
    attackX -= 30 * speedTable[7][1] /1000;
    attackY -=30 * speedTable[7][0] /1000;
    }
     }
     else
     {
   this.effectActive = true;
   this.hitEffectCount = 1;
   this.hitFlashX = unitStats [activeUnit] [0] - 7;
   this.hitFlashY = unitStats [activeUnit] [1];
   effectTicks++;
   this.shakeAll = false;
   if (this.burstCount % 2 ==0)
   {
    g.drawImage(boyImage, attackX, attackY, Graphics.TOP | Graphics.LEFT);
   }
   else
   {
    g.drawImage(boyImage, attackX -320, attackY - 82, Graphics.TOP | Graphics.LEFT);
   }

   // Called on every impact frame, including the one that resolves the hit.
   paintSparks(g,unitStats [activeUnit] [0], unitStats [activeUnit] [1]);

   this.burstCount++;
   if (this.burstCount >4)
   {
    this.drawMode = 4;
    this.burstCount = 0;
    int dealt = 0;
    // attackTimes is at least 1 when slot column 2 is non-negative, so a zero entry still applies the raw
    // attack once.
    int attackTimes = this.slotsA [this.selectedIndex] [2] + 1;

    if ((this.attackPower + this.heroWeaponTable [heroWeaponLevel]) *attackTimes - unitStats [activeUnit] [13] <1)
    {
     dealt = 1;
    }
    else
    {
     dealt = (this.attackPower + this.heroWeaponTable [heroWeaponLevel]) *attackTimes - unitStats [activeUnit] [13];
    }
    unitStats [activeUnit] [10] -= dealt;
    this.lastDamage = dealt;
    this.hitFlag = true;
    this.damageTarget = 0;
    this.hitKind = 2;
    if (unitStats [activeUnit] [10] <=0)
    {
     tickUnitTimers();
     unitStats [activeUnit] [2] = -1;
     if (unitStats [activeUnit] [22] ==0)
     {
      activeUnit = 1;
     }
     else
     if (unitStats [activeUnit] [22] ==1)
     {
      activeUnit = 0;
     }
     this.enemiesLeft--;
     if (this.enemiesLeft <=0)
     {
      battlePhase = 4;
      if (soundOn)
      {
       stopMusic();
       playMusic(4);
      }
     }
     else
     {
      if (this.flags [5]!=0)
      {
       this.actingHero = 1;
       if (this.enemiesLeft > 0) { this.attackPhase = 0; }
       this.actionTimer = 0;

      }
      else
      {
       battlePhase = 3;
      }
      this.commandCursor = 0;
     }
    }
    else
    {
     if (this.flags [5]!=0)
     {
      this.actingHero = 1;
      if (this.enemiesLeft > 0) { this.attackPhase = 0; }
      this.actionTimer = 0;

     }
     else
     {
      battlePhase = 3;
      if (this.enemyCount ==2 && unitStats [CHAR_GRANDPA] [2]!=(-1))
      {
       this.enemyWait = 0;
      }

     }
     this.commandCursor = 0;
    }
    this.effectTicks = 0;
    this.heroEnergy -= this.heroEnergyCosts [this.slotsA [this.selectedIndex] [4]];
    if (this.heroEnergy <=0) { this.heroEnergy = 0; }
   }
       }
      }
      else if (activeUnit == 1)
      {
       g.setClip(attackX, attackY, 80, 82);
    // Same horizontal 25-pixel approach as in the inline variant.
    if (attackX > 20)
    {
      g.drawImage(boyImage, attackX - 160, attackY - 82, Graphics.TOP | Graphics.LEFT);
      attackX -=25;
    }
    else
    {
  this.effectActive = true;
  this.hitEffectCount = 1;
  this.hitFlashX = unitStats [activeUnit] [0] -7;
  this.hitFlashY = unitStats [activeUnit] [1];
  effectTicks++;
                this.shakeAll = false;
   if (this.burstCount % 2 ==0)
   {
    g.drawImage(boyImage, attackX, attackY, Graphics.TOP | Graphics.LEFT);
   }
   else
   {
    g.drawImage(boyImage, attackX -320, attackY - 82, Graphics.TOP | Graphics.LEFT);
   }

   paintSparks(g,unitStats [activeUnit] [0], unitStats [activeUnit] [1]);

   this.burstCount++;
   if (this.burstCount >4)
   {
    this.drawMode = 4;
    this.burstCount = 0;
    int dealt = 0;
    int attackTimes = this.slotsA [this.selectedIndex] [2] + 1;

    // If defence outweighs the scaled attack, for example 16 raw against 20, the hit still deals
    // 1.
    if ((this.attackPower + this.heroWeaponTable [heroWeaponLevel]) *attackTimes - unitStats [activeUnit] [13] <1)
    {
     dealt = 1;
    }
    else
    {
     dealt = (this.attackPower + this.heroWeaponTable [heroWeaponLevel]) *attackTimes - unitStats [activeUnit] [13];
    }
    unitStats [activeUnit] [10] -= dealt;
    this.lastDamage = dealt;
    this.hitFlag = true;
    this.damageTarget = 1;
    this.hitKind = 2;
    if (unitStats [activeUnit] [10] <=0)
    {
     tickUnitTimers();
     unitStats [activeUnit] [2] = -1;
     if (unitStats [activeUnit] [22] ==0)
     {
      activeUnit = 1;
     }
     else
     if (unitStats [activeUnit] [22] ==1)
     {
      activeUnit = 0;
     }
     this.enemiesLeft--;
     if (this.enemiesLeft <=0)
     {
      battlePhase = 4;
      if (soundOn)
      {
       stopMusic();
       playMusic(4);
      }
     }
     else
     {
      if (this.flags [5]!=0)
      {
       this.actingHero = 1;
       if (this.enemiesLeft > 0) { this.attackPhase = 0; }
       this.actionTimer = 0;

      }
      else
      {
       battlePhase = 3;
      }
      this.commandCursor = 0;
     }
    }
    else
    {
     if (this.flags [5]!=0)
     {
      this.actingHero = 1;
      if (this.enemiesLeft > 0) { this.attackPhase = 0; }
      this.actionTimer = 0;

     }
     else
     {
      battlePhase = 3;
      if (this.enemyCount ==2 && unitStats [CHAR_GRANDPA] [2]!=(-1))
      {
       this.enemyWait = 0;
      }

     }
     this.commandCursor = 0;
    }
    this.effectTicks = 0;
    this.heroEnergy -= this.heroEnergyCosts [this.slotsA [this.selectedIndex] [4]];
    if (this.heroEnergy <=0) { this.heroEnergy = 0; }
   }
    }

    }
    g.setClip(0, 0, screenWidth, screenHeight);
      }
  }
  // After the hit has resolved, later frames in mode 4 keep repainting only the sparks at the
  // target.
  if (this.drawMode <3)
  {
   drawPortrait(g,x,y,0,208);
  }
  else if (this.drawMode == 4)
  {
      paintSparks(g,unitStats [activeUnit] [0], unitStats [activeUnit] [1]);
  }
  if (this.drawMode==0 || this.drawMode==1)
  {
   g.setClip(80,100,80,82);
   g.drawImage(boyImage,-160,18,Graphics.TOP | Graphics.LEFT);
  }
  else
  if (this.drawMode == 2)
  {
   g.setClip(80,100,80,82);
   // The even/odd test on the frame counter gives a two-frame loop for the mode 2 pose.
   if (unitStats [activeUnit] [16] % 2 == 0)
   {
    g.drawImage(boyImage, -160,100, Graphics.TOP | Graphics.LEFT);
   }
   else
   {
    g.drawImage(boyImage, -240,100, Graphics.TOP | Graphics.LEFT);
   }
  }
  // The final reset leaves the full clip for whatever paints after this method.
  g.setClip(0, 0, screenWidth, screenHeight);
 }


    /*
    * Draws the battle's attack animations one frame per call and resolves the damage each attack
    * deals. paintAttack plays the physical strike (wind-up, approach, flash, hit) and uses
    * paintSparks for hit sparks. paintDamage plays the spread magic strike, with paintDust as its
    * particle phase. paintCharge plays a charged spell that needs three cycles before it resolves.
    * Progress is kept in shared fields: the rows of unitStats, frame counters, the battle phase, the
    * count of targets still standing and the point pools. Each call therefore continues from the
    * counters the previous call left behind. Every resolution uses the same floor-at-one damage rule,
    * marks a defeated unit, may switch activeUnit, and sets battlePhase 3 to continue or 4 when no
    * targets remain.
    */


    /**
     * Plays the physical attack animation on the active target, with a beam of effectImages[9]
     * over it, and applies its damage.
     */
    private void paintBeamAttack(Graphics g) {
        // startX and startY stay 0 unless a wind-up stage copies attackX and attackY into them,
        // and they are only used when drawMode is below 3.
        int startX = 0;
        int startY = 0;
        // Column 16 is incremented before the stage is chosen. Counter values 0-1 give stage 0,
        // 2-3 give stage 1, 4-9 give stage 2, and 10 or more start stage 3.
        unitStats[activeUnit][16]++;
        if (unitStats[activeUnit][16] >= 0 && unitStats[activeUnit][16] <= 1) {
            drawMode = 0;
            startX = attackX;
            startY = attackY;
        } else if (unitStats[activeUnit][16] >= 2 && unitStats[activeUnit][16] <= 3) {
            drawMode = 1;
            startX = attackX;
            startY = attackY;
        } else if (unitStats[activeUnit][16] >= 4 && unitStats[activeUnit][16] <= 9) {
            drawMode = 2;
            startX = attackX;
            startY = attackY;
        } else if (unitStats[activeUnit][16] >= 10 && drawMode < 4) {
            drawMode = 3;
            if (activeUnit == 0) {
                // The 80x82 clip cuts one frame out of boyImage. Drawing the image at
                // attackX-160, attackY-82 exposes the sheet area x 160-240, y 82-164.
                g.setClip(attackX, attackY, 80, 82);
                // Unit 0's strike keeps travelling until attackX drops to 30 or less, or attackY
                // drops to 70 or less, whichever happens first.
                if (attackX > 30 && attackY > 70) {
                    // Still moving towards the target
                    g.drawImage(boyImage, attackX - 160, attackY - 82, Graphics.TOP | Graphics.LEFT);
                    if (enemyCount == 2) {
                        // Direction entries are scaled by 1000, so the step is multiplied by 30
                        // before dividing to keep precision: an entry of 500 moves 30*500/1000 =
                        // 15 pixels. Column 1 drives x and column 0 drives y. Row 4 serves
                        // enemyCount 2 and row 7 serves enemyCount 1.
                        attackX -= 30 * speedTable[4][1] / 1000;
                        attackY -= 30 * speedTable[4][0] / 1000;
                    } else if (enemyCount == 1) {
                        attackX -= 30 * speedTable[7][1] / 1000;
                        attackY -= 30 * speedTable[7][0] / 1000;
                    }
                } else {
                    // On arrival the effect is aimed 7 pixels left of the unit. The hit then plays
                    // over five calls while burstCount runs from 0 to 4.
                    effectActive = true;
                    hitEffectCount = 1;
                    hitFlashX = unitStats[activeUnit][0] - 7;
                    hitFlashY = unitStats[activeUnit][1];
                    effectTicks++;
                    shakeAll = false;
                    // An even burstCount shows the sheet's top-left frame, and an odd one shows x
                    // 320-400, y 82-164, giving a two-frame flicker.
                    if (burstCount % 2 == 0) {
                        g.drawImage(boyImage, attackX, attackY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(boyImage, attackX - 320, attackY - 82, Graphics.TOP | Graphics.LEFT);
                    }
                    // The clip is reset first because the column effect is drawn in full-screen
                    // coordinates.
                    g.setClip(0, 0, 208, 208);
                    // effectImages[9] is stacked in 16-pixel steps from the top, 9 pixels right of
                    // the unit. burstCount 1 draws two tiles (y 0 and 16); from 2 on it draws four
                    // tiles (down to y 48); from 3 on effectImages[10] is also added at y 64.
                    if (burstCount == 1) {
                        for (int j = 0; j < 2; j++) {
                            g.drawImage(effectImages[9], unitStats[activeUnit][0] + 9, j * 16, Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (burstCount == 2) {
                        for (int j = 0; j < 4; j++) {
                            g.drawImage(effectImages[9], unitStats[activeUnit][0] + 9, j * 16, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (burstCount >= 3) {
                        for (int j = 0; j < 4; j++) {
                            g.drawImage(effectImages[9], unitStats[activeUnit][0] + 9, j * 16, Graphics.TOP | Graphics.LEFT);
                        }
                        g.drawImage(effectImages[10], unitStats[activeUnit][0], 64, Graphics.TOP | Graphics.LEFT);
                    }
                    paintSparks(g, unitStats[activeUnit][0], unitStats[activeUnit][1]);
                    burstCount++;
                    // Damage lands when burstCount passes 4, which is the fifth impact call, and
                    // burstCount returns to 0 for the next strike.
                    if (burstCount > 4) {
                        // Apply damage to the target
                        int attackTimes = slotsA[selectedIndex][2] + 1;
                        drawMode = 4;
                        burstCount = 0;
                        int damage;
                        // Damage is (attackPower + heroWeaponTable[heroWeaponLevel]) * attackTimes minus
                        // the target's column 13, floored at 1. Example: 10 + 5 at level 1 gives
                        // 15*2 = 30, and a column 13 of 12 leaves 18. A column 13 of 40 would give
                        // -10, so 1 is dealt instead.
                        if ((attackPower + heroWeaponTable[heroWeaponLevel]) * attackTimes - unitStats[activeUnit][13] < 1) {
                            damage = 1;
                        } else {
                            damage = (attackPower + heroWeaponTable[heroWeaponLevel]) * attackTimes - unitStats[activeUnit][13];
                        }
                        // Column 10 is the value that damage reduces; at 0 or below the unit
                        // counts as defeated.
                        unitStats[activeUnit][10] -= damage;
                        lastDamage = damage;
                        hitFlag = true;
                        // damageTarget is 0 for a hit on unit 0 and 1 for a hit on unit 1, so the two
                        // sides can be told apart.
                        damageTarget = 0;
                        hitKind = 2;
                        if (unitStats[activeUnit][10] <= 0) {
                            tickUnitTimers();
                            // Column 2 set to -1 marks the unit defeated. paintDamage skips
                            // targets with this value, and the non-lethal branch below checks it
                            // before resetting enemyWait.
                            unitStats[activeUnit][2] = -1;
                            // switch the active unit
                            if (unitStats[activeUnit][22] == 0) {
                                activeUnit = 1;
                            } else if (unitStats[activeUnit][22] == 1) {
                                activeUnit = 0;
                            }
                            // One fewer target remains. At zero the battle moves to phase 4, and
                            // the music changes only when soundOn is set.
                            enemiesLeft--;
                            if (enemiesLeft <= 0) {
                                battlePhase = 4;
                                if (soundOn) {
                                    stopMusic();
                                    playMusic(4);
                                }
                            } else {
                                // With flags[5] set, the turn enters block mode with attackPhase and
                                // actionTimer reset to 0; otherwise phase 3 follows directly.
                                if (flags[5] != 0) {
                                    actingHero = 1;
                                    if (enemiesLeft > 0) {
                                        attackPhase = 0;
                                    }
                                    actionTimer = 0;
                                } else {
                                    battlePhase = 3;
                                }
                                commandCursor = 0;
                            }
                        } else {
                            if (flags[5] != 0) {
                                actingHero = 1;
                                if (enemiesLeft > 0) {
                                    attackPhase = 0;
                                }
                                actionTimer = 0;
                            } else {
                                battlePhase = 3;
                                // After a non-lethal hit with enemyCount 2, enemyWait returns
                                // to 0 as long as unit 0 is still standing.
                                if (enemyCount == 2 && unitStats[0][2] != -1) {
                                    enemyWait = 0;
                                }
                            }
                            commandCursor = 0;
                        }
                        effectTicks = 0;
                        // The cost is charged once per strike, after the hit, from heroEnergyCosts
                        // indexed by column 4 of the slot, and the pool is never left below 0.
                        heroEnergy -= heroEnergyCosts[slotsA[selectedIndex][4]];
                        if (heroEnergy <= 0) {
                            heroEnergy = 0;
                        }
                    }
                }
            } else if (activeUnit == 1) {
                g.setClip(attackX, attackY, 80, 82);
                if (attackX > 20) {
                    // Still moving towards the target
                    g.drawImage(boyImage, attackX - 160, attackY - 82, Graphics.TOP | Graphics.LEFT);
                    attackX -= 25;
                } else {
                    effectActive = true;
                    hitEffectCount = 1;
                    hitFlashX = unitStats[activeUnit][0] - 7;
                    hitFlashY = unitStats[activeUnit][1];
                    effectTicks++;
                    shakeAll = false;
                    if (burstCount % 2 == 0) {
                        g.drawImage(boyImage, attackX, attackY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(boyImage, attackX - 320, attackY - 82, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setClip(0, 0, 208, 208);
                    if (burstCount == 1) {
                        for (int j = 0; j < 2; j++) {
                            g.drawImage(effectImages[9], unitStats[activeUnit][0] + 9, j * 16, Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (burstCount == 2) {
                        for (int j = 0; j < 4; j++) {
                            g.drawImage(effectImages[9], unitStats[activeUnit][0] + 9, j * 16, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (burstCount >= 3) {
                        for (int j = 0; j < 4; j++) {
                            g.drawImage(effectImages[9], unitStats[activeUnit][0] + 9, j * 16, Graphics.TOP | Graphics.LEFT);
                        }
                        g.drawImage(effectImages[10], unitStats[activeUnit][0], 64, Graphics.TOP | Graphics.LEFT);
                    }
                    paintSparks(g, unitStats[activeUnit][0], unitStats[activeUnit][1]);
                    burstCount++;
                    if (burstCount > 4) {
                        // Apply damage to the target
                        int attackTimes = slotsA[selectedIndex][2] + 1;
                        drawMode = 4;
                        burstCount = 0;
                        int damage;
                        if ((attackPower + heroWeaponTable[heroWeaponLevel]) * attackTimes - unitStats[activeUnit][13] < 1) {
                            damage = 1;
                        } else {
                            damage = (attackPower + heroWeaponTable[heroWeaponLevel]) * attackTimes - unitStats[activeUnit][13];
                        }
                        unitStats[activeUnit][10] -= damage;
                        lastDamage = damage;
                        hitFlag = true;
                        damageTarget = 1;
                        hitKind = 2;
                        if (unitStats[activeUnit][10] <= 0) {
                            tickUnitTimers();
                            unitStats[activeUnit][2] = -1;
                            // switch the active unit
                            if (unitStats[activeUnit][22] == 0) {
                                activeUnit = 1;
                            } else if (unitStats[activeUnit][22] == 1) {
                                activeUnit = 0;
                            }
                            enemiesLeft--;
                            if (enemiesLeft <= 0) {
                                battlePhase = 4;
                                if (soundOn) {
                                    stopMusic();
                                    playMusic(4);
                                }
                            } else {
                                if (flags[5] != 0) {
                                    actingHero = 1;
                                    if (enemiesLeft > 0) {
                                        attackPhase = 0;
                                    }
                                    actionTimer = 0;
                                } else {
                                    battlePhase = 3;
                                }
                                commandCursor = 0;
                            }
                        } else {
                            if (flags[5] != 0) {
                                actingHero = 1;
                                if (enemiesLeft > 0) {
                                    attackPhase = 0;
                                }
                                actionTimer = 0;
                            } else {
                                battlePhase = 3;
                                if (enemyCount == 2 && unitStats[0][2] != -1) {
                                    enemyWait = 0;
                                }
                            }
                            commandCursor = 0;
                        }
                        effectTicks = 0;
                        heroEnergy -= heroEnergyCosts[slotsA[selectedIndex][4]];
                        if (heroEnergy <= 0) {
                            heroEnergy = 0;
                        }
                    }
                }
            }
            // The full clip is restored here because the approach frames leave the 80x82 clip set.
            g.setClip(0, 0, 208, 208);
        }
        // Stages 0-2 draw the wind-up through drawPortrait at startX and startY, which hold
        // attackX and attackY in those stages. After damage, only sparks at the active unit are
        // drawn.
        if (drawMode < 3) {
            drawPortrait(g, startX, startY, 0, 208);
        } else if (drawMode == 4) {
            paintSparks(g, unitStats[activeUnit][0], unitStats[activeUnit][1]);
        }
        // A fixed 80x82 window at (80,100) shows the attacker. Stages 0-1 hold the frame at sheet
        // x 240-320, y 82-164. Stage 2 alternates on each counter step between x 240-320 and x
        // 320-400 of the top row. Stages 3 and 4 draw nothing here.
        if (drawMode != 0 && drawMode != 1) {
            if (drawMode == 2) {
                g.setClip(80, 100, 80, 82);
                if (unitStats[activeUnit][16] % 2 == 0) {
                    g.drawImage(boyImage, -160, 100, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(boyImage, -240, 100, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            g.setClip(80, 100, 80, 82);
            g.drawImage(boyImage, -160, 18, Graphics.TOP | Graphics.LEFT);
        }
        // The clip is left at full size for whatever draws next.
        g.setClip(0, 0, 208, 208);
    }


    /**
     * Draws four randomly offset hit sparks around the given point.
     */
    private void paintSparks(Graphics g, int x, int y) {
        for (int i = 0; i < 4; i++) {
            // Each spark is offset by randomBelow(20) from (x, y), and the clip limits drawing to
            // one 40x44 cell.
            int sparkX = randomBelow(20) + x;
            int sparkY = randomBelow(20) + y;
            // Clip to only a single frame of the spark sprite (40x44 each)
            g.setClip(sparkX, sparkY, 40, 44);
            // Shifting the sheet left by sparkFrame*40 selects frame 0 or 1. sparkFrame flips
            // after every spark, so four sparks alternate frames and four flips bring it back to
            // the value it had when the call began.
            g.drawImage(effectImages[8], sparkX - sparkFrame * 40, sparkY, Graphics.TOP | Graphics.LEFT);
            sparkFrame++;
            if (sparkFrame >= 2) {
                sparkFrame = 0; // reset frame index for next call
            }
            g.setClip(0, 0, 208, 208);
        }
    }


    /**
     * Plays the magic attack animation and applies its damage to the targets,
     * handling death and turn switching.
     */
    private void paintDamage(Graphics g) {
        // Column 16 paces the spell: values 1-12 show particles, 13-18 show the hit sprite, and 19
        // or more resolve damage and reset the counter to 0. A full cycle therefore takes 19 calls
        // starting from 0.
        unitStats[activeUnit][16]++;
        // The 52x56 window at (90,60) shows the caster. With the image drawn at x 38 or x -14 it
        // exposes sheet x 52-104 or x 104-156 at y 56-112, alternating on even and odd counter
        // values.
        g.setClip(90, 60, 52, 56);
        if (unitStats[activeUnit][16] % 2 == 0) {
            g.drawImage(companionImage, 38, 4, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(companionImage, -14, 4, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 208, 208);
        // Determine who is hit and setup the effect display
        effectActive = true;
        // hitEffectCount 2 marks a two-target effect aimed at unit 0's position; otherwise the
        // effect is aimed at the active unit.
        if (enemiesLeft == 2) {
            hitEffectCount = 2;
        } else {
            hitEffectCount = 1;
        }

        if (hitEffectCount == 2) {
            // A column 9 of 0 or 2 raises the effect by 8 pixels; any other value keeps the unit's
            // y. In both cases x is shifted 8 pixels left.
            if (unitStats[0][9] != 0
                    && unitStats[0][9] != 2) {
                hitFlashY = unitStats[0][1];
            } else {
                hitFlashY = unitStats[0][1] - 8;
            }
            hitFlashX = unitStats[0][0] - 8;
        } else if (hitEffectCount == 1) {
            if (unitStats[activeUnit][9] != 0
                    && unitStats[activeUnit][9] != 2) {
                hitFlashY = unitStats[activeUnit][1];
            } else {
                hitFlashY = unitStats[activeUnit][1] - 8;
            }
            hitFlashX = unitStats[activeUnit][0] - 8;
        }

        // Trigger damage effect sprites
        effectTicks++;
        shakeAll = true;
        // During the particle frames the method returns early, so no hit sprite or damage logic
        // runs.
        if (unitStats[activeUnit][16] >= 0 && unitStats[activeUnit][16] <= 12) {
            // Show particle effects
            paintDust(g);
            return;
        } else if (unitStats[activeUnit][16] >= 13 && unitStats[activeUnit][16] <= 18) {
            // Show the hit sprite on the targets based on number of enemies
            if (enemiesLeft == 2) {
                // Only targets whose column 2 is not -1 get the hit sprite, at the fixed spots
                // (10,30) and (10,90).
                if (unitStats[0][2] != -1) {
                    g.drawImage(spellImages[3], 10, 30, Graphics.TOP | Graphics.LEFT);
                }
                if (unitStats[1][2] != -1) {
                    g.drawImage(spellImages[3], 10, 90, Graphics.TOP | Graphics.LEFT);
                }

            } else if (enemiesLeft == 1) {
                // With one target, the sprite's y comes from enemyCount: 80 for 1 and 90 for 2.
                if (enemyCount == 1) {
                    g.drawImage(spellImages[3], 10, 80, Graphics.TOP | Graphics.LEFT);
                } else if (enemyCount == 2) {
                    g.drawImage(spellImages[3], 10, 90, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else if (unitStats[activeUnit][16] >= 19) {
            // Apply damage to targets and handle death & turn flow
            unitStats[activeUnit][16] = 0;
            int damage = 0;
            // Magic scales with slotsB level+1, like the physical strike, but its base is
            // magicPower + partnerWeaponTable[partnerWeaponLevel]. Example: 8 + 4 at level 2 gives 12*3 = 36,
            // and a column 13 of 30 leaves 6.
            int attackTimes = slotsB[selectedIndex][2] + 1;

            // With two targets, both are hit in order 0 then 1, each only if still standing.
            // lastDamage, damageTarget and battlePhase end up holding the values from the last target
            // processed, and enemiesLeft can fall twice in one call.
            if (enemiesLeft == 2) {
                // Two enemies take damage
                if (unitStats[0][2] != -1) {
                    if ((magicPower + partnerWeaponTable[partnerWeaponLevel]) * attackTimes - unitStats[0][13] < 1) {
                        damage = 1;
                    } else {
                        damage = (magicPower + partnerWeaponTable[partnerWeaponLevel]) * attackTimes - unitStats[0][13];
                    }
                    unitStats[0][10] -= damage;
                    lastDamage = damage;
                    hitFlag = true;
                    damageTarget = 0;
                    hitKind = 2;
                    // drawDamageNumber is passed the target index, 0 or 1, right after the hit is
                    // recorded.
                    drawDamageNumber(g, hitKind, (byte) 0);
                    if (unitStats[0][10] <= 0) {
                        tickUnitTimers();

                        unitStats[0][2] = -1;
                        // switch the active unit
                        if (unitStats[0][22] == 0) {
                            activeUnit = 1;
                        } else if (unitStats[0][22] == 1) {
                            activeUnit = 0;
                        }
                        enemiesLeft--;
                        if (enemiesLeft <= 0) {
                            // All enemies defeated leads to battle won

                            battlePhase = 4;
                            if (soundOn) {
                                stopMusic();
                                playMusic(4);
                            }
                        } else {
                            // Unlike the physical strike, magic never checks flags[5]: while
                            // targets remain, it always continues with phase 3.
                            battlePhase = 3;
                            commandCursor = 0;
                        }
                    } else {
                        // Continue battle
                        battlePhase = 3;
                        commandCursor = 0;
                    }
                }
                if (unitStats[1][2] != -1) {

                    if ((magicPower + partnerWeaponTable[partnerWeaponLevel]) * attackTimes - unitStats[1][13] < 1) {
                        damage = 1;
                    } else {
                        damage = (magicPower + partnerWeaponTable[partnerWeaponLevel]) * attackTimes - unitStats[1][13];
                    }
                    unitStats[1][10] -= damage;
                    lastDamage = damage;
                    hitFlag = true;
                    damageTarget = 1;
                    hitKind = 2;
                    drawDamageNumber(g, hitKind, (byte) 1);
                    if (unitStats[1][10] <= 0) {
                        tickUnitTimers();

                        unitStats[1][2] = -1;
                        // switch the active unit
                        if (unitStats[1][22] == 0) {
                            activeUnit = 1;
                        } else if (unitStats[1][22] == 1) {
                            activeUnit = 0;
                        }
                        enemiesLeft--;
                        if (enemiesLeft <= 0) {
                            battlePhase = 4;
                            if (soundOn) {
                                stopMusic();
                                playMusic(4);
                            }
                        } else {
                            battlePhase = 3;
                            commandCursor = 0;
                        }
                    } else {
                        battlePhase = 3;
                        commandCursor = 0;
                    }
                }
            } else if (enemiesLeft == 1) {
                // One enemy is targeted according to enemyCount
                if (enemyCount == 1) {
                    if ((magicPower + partnerWeaponTable[partnerWeaponLevel]) * attackTimes - unitStats[0][13] < 1) {
                        damage = 1;
                    } else {
                        damage = (magicPower + partnerWeaponTable[partnerWeaponLevel]) * attackTimes - unitStats[0][13];
                    }
                    unitStats[0][10] -= damage;
                    lastDamage = damage;
                    hitFlag = true;
                    damageTarget = 0;
                    hitKind = 2;
                    drawDamageNumber(g, hitKind, (byte) 0);
                    if (unitStats[0][10] <= 0) {
                        tickUnitTimers();

                        unitStats[0][2] = -1;
                        // switch the active unit
                        if (unitStats[0][22] == 0) {
                            activeUnit = 1;
                        } else if (unitStats[0][22] == 1) {
                            activeUnit = 0;
                        }
                        enemiesLeft--;
                        if (enemiesLeft <= 0) {
                            battlePhase = 4;
                            if (soundOn) {
                                stopMusic();
                                playMusic(4);
                            }
                        } else {
                            battlePhase = 3;
                            commandCursor = 0;
                        }
                    } else {
                        battlePhase = 3;
                        commandCursor = 0;
                    }
                } else if (enemyCount == 2) {
                    if ((magicPower + partnerWeaponTable[partnerWeaponLevel]) * attackTimes - unitStats[activeUnit][13] < 1) {
                        damage = 1;
                    } else {
                        damage = (magicPower + partnerWeaponTable[partnerWeaponLevel]) * attackTimes - unitStats[activeUnit][13];
                    }
                    unitStats[activeUnit][10] -= damage;
                    lastDamage = damage;
                    hitFlag = true;
                    damageTarget = 1;
                    hitKind = 2;
                    drawDamageNumber(g, hitKind, (byte) 1);
                    if (unitStats[activeUnit][10] <= 0) {
                        tickUnitTimers();

                        unitStats[activeUnit][2] = -1;
                        // switch the active unit
                        if (unitStats[activeUnit][22] == 0) {
                            activeUnit = 1;
                        } else if (unitStats[activeUnit][22] == 1) {
                            activeUnit = 0;
                        }
                        enemiesLeft--;
                        if (enemiesLeft <= 0) {
                            battlePhase = 4;
                            if (soundOn) {
                                stopMusic();
                                playMusic(4);
                            }
                        } else {
                            battlePhase = 3;
                            commandCursor = 0;
                        }
                    } else {
                        battlePhase = 3;
                        commandCursor = 0;
                    }
                }
            }
            // The magic cost is charged once per cast, however many targets were hit, and clamped
            // at 0.
            partnerEnergy -= partnerEnergyCosts[slotsB[selectedIndex][4]];
            if (partnerEnergy <= 0) {
                partnerEnergy = 0;
            }
            effectTicks = 0;
        }
    }


    /**
     * Scatters magic particles at random spots over the screen; the strongest
     * level adds extra sprites.
     */
    private void paintDust(Graphics g) {
        // particleCount is 19 for levels 1-2, 39 for levels 3-5, and 0 (no particles)
        // for any other level.
        int particleCount = 0;

        if (slotsB[selectedIndex][2] == 1 || slotsB[selectedIndex][2] == 2) {
            particleCount = 19;
        } else if (slotsB[selectedIndex][2] == 3 || slotsB[selectedIndex][2] ==
                5 || slotsB[selectedIndex][2] == 4) {

            particleCount = 39;

        }

        for (int i = 0; i < particleCount; i++) {
            // Positions are whole multiples of 14, which snaps the particles to a 14-pixel grid;
            // the 14x14 clip shows one frame of spellImages[2].
            int particleX = randomBelow(14) * 14;
            int particleY = randomBelow(14) * 14;
            g.setClip(particleX, particleY, 14, 14);

            if (slotsB[selectedIndex][2] == 1 || slotsB[selectedIndex][2] == 2) {
                // Weaker levels use the first two frames
                g.drawImage(spellImages[2], particleX - dustFrame * 14, particleY, Graphics.TOP | Graphics.LEFT);
                //reset clip
                g.setClip(0, 0, 208, 208);
                // dustFrame alternates between 0 and 1 and is kept between calls. Because 19 and
                // 39 are odd, the starting frame flips from one call to the next.
                dustFrame++;
                if (dustFrame >= 2) {
                    dustFrame = 0;
                }

            } else if (slotsB[selectedIndex][2] == 3 || slotsB[selectedIndex][2] == 5 ||
                    slotsB[selectedIndex][2] == 4) {
                // Stronger levels use frames shifted by one
                g.drawImage(spellImages[2], particleX - (dustFrame + 1) * 14, particleY, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 208, 208);

                dustFrame++;
                if (dustFrame >= 2) {
                    dustFrame = 0;
                }

            }
        }
        // Level 5 adds ten extra sprites, each chosen by randomBelow(2) between spellImages[1] and
        // spellImages[3], at randomBelow(158), randomBelow(148). They are drawn under the full
        // clip restored by the particle loop.
        if (slotsB[selectedIndex][2] == 5) {
            for (int i = 0; i < 10; i++) {
                int spriteX = randomBelow(158);
                int spriteY = randomBelow(148);
                int spriteChoice = 0;
                if ((spriteChoice = randomBelow(2)) == 0) {
                    g.drawImage(spellImages[1], spriteX, spriteY, Graphics.TOP | Graphics.LEFT);
                } else if (spriteChoice == 1) {
                    g.drawImage(spellImages[3], spriteX, spriteY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }


    /**
     * Draws the charged magic attack and applies its damage once the charge completes.
     */
    private void paintCharge(Graphics g) {
        // This is the same caster window as in paintDamage, but here its two frames alternate on
        // actionTimer parity.
        g.setClip(90, 60, 52, 56);
        if (actionTimer % 2 == 0) {
            g.drawImage(companionImage, 38, 4, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(companionImage, -14, 4, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 208, 208);

        // Level 1 triples the magic base, and level 2 multiplies it by 9/2 with integer division:
        // a base of 7 gives 21 or 63/2 = 31. Other levels leave atkTotal at 0, so the floor below
        // yields 1 whenever column 13 is 0 or more.
        int atkTotal = 0;
        if (slotsB[selectedIndex][2] == 1) {
            atkTotal = (magicPower + partnerWeaponTable[partnerWeaponLevel]) * 3;
        } else if (slotsB[selectedIndex][2] == 2) {
            atkTotal = (magicPower + partnerWeaponTable[partnerWeaponLevel]) * 9 / 2;
        }

        // Unit 0 counts actionTimer up before drawing, so a cycle peaks on its eighth call. The
        // first two peaks reset actionTimer and the third resolves. Starting from actionTimer and
        // chargeCount of 0, damage lands on call 24. chargeCount is not reset in this method, so
        // it must be 0 before a new charge begins.
        if (activeUnit == 0) {
            actionTimer++;

            g.drawImage(shadowImage, 111, 112, Graphics.TOP | Graphics.LEFT);
            if (actionTimer >= 8) {

                // The burst sprite is placed by enemyCount: y 110 for 1 and y 80 for 2.
                if (enemyCount == 1) {
                    g.drawImage(spellImages[1], 15, 110, Graphics.TOP | Graphics.LEFT);
                } else if (enemyCount == 2) {
                    g.drawImage(spellImages[1], 15, 80, Graphics.TOP | Graphics.LEFT);
                }

                chargeCount++;

                if (chargeCount < 3) {
                    // Charge again
                    actionTimer = 0;
                } else {
                    // Charge complete: apply the attack
                    battlePhase = 3;
                    // When the charge resolves, column 2 of the first three effectPool rows is
                    // set to -1.
                    for (int slot = 0; slot < 3; slot++) {
                        effectPool[slot][2] = -1;
                    }

                    // This is the same floor-at-1 rule as the other attacks, but it uses the
                    // precomputed atkTotal with no level+1 multiplier.
                    int damage = 0;
                    if (atkTotal - unitStats[activeUnit][13] < 1) {
                        damage = 1;
                    } else {
                        damage = atkTotal - unitStats[activeUnit][13];
                    }

                    unitStats[activeUnit][10] -= damage;
                    lastDamage = damage;
                    hitFlag = true;
                    damageTarget = 0;
                    hitKind = 2;
                    // battlePhase is set to 3 before this check, so a defeat that leaves no
                    // targets overrides it with 4. Unlike the other attacks, commandCursor is left
                    // unchanged here.
                    if (unitStats[activeUnit][10] <= 0) {
                        tickUnitTimers();

                        unitStats[activeUnit][2] = -1;
                        // switch the active unit
                        if (unitStats[activeUnit][22] == 0) {
                            activeUnit = 1;
                        } else if (unitStats[activeUnit][22] == 1) {
                            activeUnit = 0;
                        }
                        enemiesLeft--;
                        if (enemiesLeft <= 0) {
                            battlePhase = 4;
                            if (soundOn) {
                                stopMusic();
                                playMusic(4);
                            }
                        }
                    }

                    // The cost is charged only on the resolving cycle, not on the two recharge
                    // cycles.
                    partnerEnergy -= partnerEnergyCosts[slotsB[selectedIndex][4]];
                    if (partnerEnergy <= 0) {
                        partnerEnergy = 0;
                    }
                }
                // effectTicks resets at the end of every 8-call cycle, including the two that only
                // recharge.
                effectTicks = 0;
                return;
            }
            // Charging frames
            shakeAll = false;
            // Before its cycle peaks, unit 0 shows the effect only on calls 6 and 7 of each cycle,
            // aimed 7 pixels left of the unit.
            if (actionTimer > 5) {
                effectTicks++;
                effectActive = true;
                hitEffectCount = 1;
                hitFlashX = unitStats[activeUnit][0] - 7;
                hitFlashY = unitStats[activeUnit][1];
            }
            // spawnEffect starts only on the first call of each cycle, so it runs three times per
            // charge.
            if (actionTimer == 1) {
                spawnEffect(0, 208, 0, -35, 17, 0, 0, 32, 37);
                return;
            }
        } else if (activeUnit == 1) {
            // Unit 1 draws the cannon before counting and, unlike unit 0, updates the effect on
            // every call 1-7 of the cycle. Its spawnEffect arguments differ from unit 0's only in
            // the fourth and fifth values.
            g.drawImage(shadowImage, 111, 112, Graphics.TOP | Graphics.LEFT);

            actionTimer++;
            if (actionTimer < 8) {

                shakeAll = false;

                effectTicks++;
                effectActive = true;
                hitEffectCount = 1;
                hitFlashX = unitStats[activeUnit][0] - 7;
                hitFlashY = unitStats[activeUnit][1];

                if (actionTimer == 1) {
                    spawnEffect(0, 208, 0, -34, 32, 0, 0, 32, 37);
                    return;
                }

            } else {

                // Unit 1's burst sprite has a single fixed spot at y 139, whatever enemyCount is.
                g.drawImage(spellImages[1], 15, 139, Graphics.TOP | Graphics.LEFT);

                chargeCount++;

                if (chargeCount < 3) {
                    // Charge again
                    actionTimer = 0;
                } else {
                    battlePhase = 3;
                    for (int slot = 0; slot < 3; slot++) {
                        effectPool[slot][2] = -1;
                    }
                    int damage = 0;
                    if (atkTotal - unitStats[activeUnit][13] < 1) {
                        damage = 1;
                    } else {
                        damage = atkTotal - unitStats[activeUnit][13];
                    }
                    unitStats[activeUnit][10] -= damage;
                    lastDamage = damage;
                    hitFlag = true;
                    damageTarget = 1;
                    hitKind = 2;
                    if (unitStats[activeUnit][10] <= 0) {
                        tickUnitTimers();

                        unitStats[activeUnit][2] = -1;
                        // switch the active unit
                        if (unitStats[activeUnit][22] == 0) {
                            activeUnit = 1;
                        } else if (unitStats[activeUnit][22] == 1) {
                            activeUnit = 0;
                        }
                        enemiesLeft--;
                        if (enemiesLeft <= 0) {
                            battlePhase = 4;
                            if (soundOn) {
                                stopMusic();
                                playMusic(4);
                            }
                        }
                    }
                    // As for unit 0, the magic cost is charged once per completed charge and
                    // clamped at 0.
                    partnerEnergy -= partnerEnergyCosts[slotsB[selectedIndex][4]];
                    if (partnerEnergy <= 0) {
                        partnerEnergy = 0;
                    }
                }
                effectTicks = 0;
            }
        }
    }


    /*
    * Drives the battle screen on a 208x208 canvas, one frame per call of each drawing method, with
    * byte and int counters in fields setting how far each animation has got. When a counter reaches
    * its limit, the method works out damage or a bonus and moves battlePhase on: 3 after an action, 4
    * once enemiesLeft reaches zero, when the music may also change. Moving effects live in a
    * three-slot pool in effectPool. spawnEffect fills a slot and drawEffects moves and frees it.
    * Status bars scale stored values against stored maxima, and the dialogue draws a question table
    * entry chosen by questionIndex, quizStep and quizAnswer.
    */



    // 渲染攻击阶段：蓄力动画结束后结算伤害
    private void drawAttackVariant(Graphics g)
    {	
    	// The counter rises before it is tested, so calls 1 to 15 draw the shaking sprite and the
    	// 16th call resets it to 0 and resolves the hit.
    	this.unitStats[this.activeUnit][16] += 1;	
		g.setClip(90, 60, 52, 56);
		// Odd and even frames move companionImage so a different part of it shows through the 52x56
		// window, which makes it flicker.
		if (this.unitStats[this.activeUnit][16] % 2 != 0) {
			g.drawImage(this.companionImage,-14, 4, Graphics.LEFT | Graphics.TOP);
		}	
		else {
			g.drawImage(this.companionImage,38, 4, Graphics.LEFT | Graphics.TOP);
		}	
		g.setClip(0, 0, 208, 208);		
		// For example a level of 3 in slotsB gives a multiplier of 6.
		int multiplier = this.slotsB[this.selectedIndex][2] * 2;
		if (this.unitStats[this.activeUnit][16] >= 0 && this.unitStats[this.activeUnit][16] <= 15) 
		{
			int shake = randomBelow(4);
			g.drawImage(this.spellImages[3], 
							this.unitStats[this.activeUnit][0] - 2 + shake, 
							this.unitStats[this.activeUnit][1] - 20, Graphics.LEFT | Graphics.TOP);
		} else if (this.unitStats[this.activeUnit][16] >= 16)
		{
			this.unitStats[this.activeUnit][16] = 0;
			if (this.activeUnit == 0)
			{
				// Power is spent and clamped at zero before damage is worked out, so partnerEnergy
				// never goes negative.
				this.partnerEnergy -= this.partnerEnergyCosts[this.slotsB[this.selectedIndex][4]];
				if (this.partnerEnergy <= 0) {
					this.partnerEnergy = 0;
				}	
				this.battlePhase = 3;
				int damage = 0;
				// Damage is (magicPower + partnerWeaponTable[partnerWeaponLevel]) * multiplier minus stat [13],
				// floored at 1: base 5, table 3, multiplier 4, stat 10 gives 8*4-10 = 22, while
				// stat 40 gives -8 and so 1.
				if ((this.magicPower + this.partnerWeaponTable[this.partnerWeaponLevel]) * multiplier - 
						this.unitStats[this.activeUnit][13] < 1) {
					damage = 1;
				}						
				else {
					damage = (this.magicPower + this.partnerWeaponTable[this.partnerWeaponLevel]
							) * multiplier - this.unitStats[this.activeUnit][13];
				}						
				this.unitStats[this.activeUnit][10] -= damage;
				this.lastDamage = damage;
				this.hitFlag = true; 
				this.damageTarget = 0;
				this.hitKind = 2;
				// On defeat the row is marked with -1 in [2], activeUnit switches to the other
				// side as stat [22] says, and one fewer unit remains; reaching zero ends the
				// battle with phase 4 and, when soundOn is set, swaps to track 4.
				if (this.unitStats[this.activeUnit][10] <= 0)
				{
					tickUnitTimers();
					this.unitStats[this.activeUnit][2] = -1;
					if (unitStats[activeUnit][22] == 0) {
						activeUnit = 1;
					} else if (unitStats[activeUnit][22] == 1) {
						activeUnit = 0;
					}
					this.enemiesLeft -= 1;
					if (this.enemiesLeft <= 0) {
						this.battlePhase = 4;						
						if (soundOn) {
							stopMusic();
	                        playMusic(4);
						}
					}
				}
			} else {
				// Same resolution as unit 0, except damageTarget is 1 so the hit is shown from the
				// other side.
				if (this.activeUnit == 1)
				{
					this.partnerEnergy -= this.partnerEnergyCosts[this.slotsB[this.selectedIndex][4]];
					if (this.partnerEnergy <= 0) {
						this.partnerEnergy = 0;
					}
					this.battlePhase = 3;
					int damage = 0;
					if ((this.magicPower + this.partnerWeaponTable[this.partnerWeaponLevel]) * multiplier - 
							this.unitStats[this.activeUnit][13] < 1) {
						damage = 1;
					}
					else {
						damage = (this.magicPower + this.partnerWeaponTable[this.partnerWeaponLevel]
								) * multiplier - this.unitStats[this.activeUnit][13];
					}						
					this.unitStats[this.activeUnit][10] -= damage;
					this.lastDamage = damage;
					this.hitFlag = true;
					this.damageTarget = 1;
					this.hitKind = 2;
					if (this.unitStats[this.activeUnit][10] <= 0)
					{
						tickUnitTimers();
						this.unitStats[this.activeUnit][2] = -1;
						if (unitStats[activeUnit][22] == 0) {
							activeUnit = 1;
						} else if (unitStats[activeUnit][22] == 1) {
							activeUnit = 0;
						}
						this.enemiesLeft -= 1;
						if (this.enemiesLeft <= 0) {
							this.battlePhase = 4;
							if (soundOn) {
								stopMusic();
		                        playMusic(4);
							}
						}
					}
				}
			}
		} 		
	}

    
	/**
	 * Each call adds one tick. Ticks 1 to 7 animate and tick 8 ends a cycle. Unit 0 needs five
	 * cycles and unit 1 needs three before the hit lands, so unit 0 takes 40 calls from a zero
	 * chargeCount.
	 */
	private void skillAnimation(Graphics g)
	{		
		g.setClip(90, 60, 52, 56);
		// Uses actionTimer's parity for the same two-frame flicker as drawAttackVariant.
		if (this.actionTimer % 2 != 0) {
			g.drawImage(this.companionImage,-14, 4, Graphics.LEFT | Graphics.TOP);
		}	
		else {
			g.drawImage(this.companionImage,38, 4, Graphics.LEFT | Graphics.TOP);
		}	
		g.setClip(0, 0, 208, 208);
		if (this.activeUnit == 0)
		{
			this.actionTimer = ((byte)(this.actionTimer + 1));
			g.drawImage(this.shadowImage, 111, 112, Graphics.LEFT | Graphics.TOP);
			// A finished cycle either resolves, once enough cycles have been counted, or sets
			// actionTimer back to 0 to replay the charge.
			if (this.actionTimer >= 8) {
				this.chargeCount = ((byte)(this.chargeCount + 1));
				if (this.chargeCount >= 5) {						
					this.battlePhase = 3;
					// All three effect slots are freed before the hit, so leftover projectiles
					// vanish the moment damage applies.
					for (int slot = 0; slot < 3; slot++) {
						this.effectPool[slot][2] = -1;
					}
					int damage = 0;
					// Same floored damage formula as drawAttackVariant, with a fixed multiplier of
					// 10 in place of the slot level.
					if ((this.magicPower + this.partnerWeaponTable[this.partnerWeaponLevel]) * 10 - 
							this.unitStats[this.activeUnit][13] < 1) {
						damage = 1;
					} else {
						damage = (this.magicPower + this.partnerWeaponTable[this.partnerWeaponLevel]
								) * 10 - this.unitStats[this.activeUnit][13];
					}						
					this.unitStats[this.activeUnit][10] -= damage;
					this.lastDamage = damage;
					this.hitFlag = true;
					this.damageTarget = 0;
					this.hitKind = 2;
					if (this.unitStats[this.activeUnit][10] <= 0)
					{
						tickUnitTimers();
						this.unitStats[this.activeUnit][2] = -1;
						if (unitStats[activeUnit][22] == 0) {
							activeUnit = 1;
						} else if (unitStats[activeUnit][22] == 1) {
							activeUnit = 0;
						}
						this.enemiesLeft -= 1;
						if (this.enemiesLeft <= 0) {
							this.battlePhase = 4;
							if (soundOn) {
								stopMusic();
		                        playMusic(4);
							}
						}
					}
					// Here power is spent after any defeat handling; the cost index does not
					// depend on activeUnit, so the switch above does not change it.
					this.partnerEnergy -= this.partnerEnergyCosts[this.slotsB[this.selectedIndex][4]];
					if (this.partnerEnergy <= 0) {
						this.partnerEnergy = 0;
					}	
				}
				else {
					this.actionTimer = 0;
				}
				this.effectTicks = 0;
			} else {
				this.shakeAll = false;
				this.effectTicks = ((byte) (this.effectTicks + 1));
				this.effectActive = true;
				this.hitEffectCount = 1;							
				this.hitFlashX = (this.unitStats[this.activeUnit][0] - 7);
				this.hitFlashY = this.unitStats[this.activeUnit][1];
				// One effect is spawned per cycle, on tick 1. It starts at (208,0) and steps
				// (-35,17) each frame, so x reaches -2 after six frames and drawEffects frees the
				// slot. A frame count of 0 keeps it on frame 0.
				if (this.actionTimer == 1) {
					spawnEffect(0, 208, 0, -35, 17, 0, 0, 32, 37);
				} else if (this.actionTimer >= 5)
				{
					int shake = 0;
					// From tick 5 the charging sprite jitters up to 3 pixels sideways; enemyCount
					// picks a row of 80 or 50, and other values draw nothing.
					if (enemyCount == 1)
					{	
						shake = randomBelow(4);
						g.drawImage(this.spellImages[3], 
								8 + shake, 80, Graphics.LEFT | Graphics.TOP);
					} else if (enemyCount == 2)
					{
						shake = randomBelow(4);
						g.drawImage(this.spellImages[3], 
								8 + shake, 50, Graphics.LEFT | Graphics.TOP);
					}
				}
			}					
		}
		else if (this.activeUnit == 1)
		{
			g.drawImage(this.shadowImage, 111, 112, Graphics.LEFT | Graphics.TOP);
			this.actionTimer = ((byte)(this.actionTimer + 1));
			if (this.actionTimer < 8)
			{
				this.shakeAll = false;
				this.effectTicks = ((byte) (this.effectTicks + 1));
				this.effectActive = true;
				this.hitEffectCount = 1;							
				this.hitFlashX = (this.unitStats[this.activeUnit][0] - 7);
				this.hitFlashY = this.unitStats[this.activeUnit][1];
				if (this.actionTimer == 1) {
					spawnEffect(0, 208, 0, -34, 32, 0, 0, 32, 37);
				} else if (this.actionTimer >= 5) {
					int shake = randomBelow(4);
					g.drawImage(this.spellImages[3], 
							8 + shake, 110, Graphics.LEFT | Graphics.TOP);
				}
			} else {
				// The random result is thrown away, so this call only advances the random source.
				randomBelow(4);
				this.chargeCount = ((byte)(this.chargeCount + 1));
				if (this.chargeCount >= 3) {
					this.battlePhase = 3;
					for (int slot = 0; slot < 3; slot++) {
						this.effectPool[slot][2] = -1;
					}
					int damage = 0;
					if ((this.magicPower + this.partnerWeaponTable[this.partnerWeaponLevel]) * 10 - 
							this.unitStats[this.activeUnit][13] < 1) {
						damage = 1;
					} else {
						damage = (this.magicPower + this.partnerWeaponTable[this.partnerWeaponLevel]
								) * 10 - this.unitStats[this.activeUnit][13];
					}						
					this.unitStats[this.activeUnit][10] -= damage;
					this.lastDamage = damage;
					this.hitFlag = true;
					this.damageTarget = 1;
					this.hitKind = 2;
					if (this.unitStats[this.activeUnit][10] <= 0)
					{
						tickUnitTimers();
						this.unitStats[this.activeUnit][2] = -1;
						if (unitStats[activeUnit][22] == 0) {
							activeUnit = 1;
						} else if (unitStats[activeUnit][22] == 1) {
							activeUnit = 0;
						}
						this.enemiesLeft -= 1;
						if (this.enemiesLeft <= 0) {
							this.battlePhase = 4;
							if (soundOn) {
								stopMusic();
		                        playMusic(4);
							}
						}
					}
					this.partnerEnergy -= this.partnerEnergyCosts[this.slotsB[this.selectedIndex][4]];
					if (this.partnerEnergy <= 0) {
						this.partnerEnergy = 0;
					}	
				}
				else {
					this.actionTimer = 0;
				}
				this.effectTicks = 0;
			}
		}
    }

		  			
	/**
	 * The level in slotsB sets the bonus, from 50 at level 1 to 800 at level 7; any other level
	 * gives 0.
	 */
	private void drawResultPhase(Graphics g)
	{		
		int bonus = 0;		
		switch (this.slotsB[this.selectedIndex][2])
		{
		case 1: 
			bonus = 50;
			break;
		case 2: 
			bonus = 80;
			break;
		case 3: 
			bonus = 150;
			break;
		case 4: 
			bonus = 250;
			break;
		case 5: 
			bonus = 380;
			break;
		case 6: 
			bonus = 550;
			break;
		case 7: 
			bonus = 800;
			break;			
		}		
		// skillFrame rises each call and is not reset here. Calls 4 to 12 flash bands that
		// grow to a full white screen, 13 and 14 draw only the base, 15 to 19 show the bonus text,
		// and 20 applies it.
		this.skillFrame = ((byte)(this.skillFrame + 1));
    	g.drawImage(this.shadowImage, 111, 112, Graphics.LEFT | Graphics.TOP);
		if (this.skillFrame % 2 == 0) {
			g.setClip(90, 60, 52, 56);
			g.drawImage(this.companionImage,38, 4, Graphics.LEFT | Graphics.TOP);
		}		 		
		else {
			g.setClip(90, 60, 52, 56);
			g.drawImage(this.companionImage,-14, 4, Graphics.LEFT | Graphics.TOP);
		}	
		g.setClip(0, 0, 208, 208);		
		if (this.skillFrame >= 4 && this.skillFrame <= 6)
		{
			g.setColor(157, 157, 157);
			g.fillRect(0, 94, 208, 20);
		}
		else if (this.skillFrame >= 7 && this.skillFrame <= 9)
		{
			g.setColor(200, 200, 200);
			g.fillRect(0, 64, 208, 80);
		}
		else if (this.skillFrame >= 10 && this.skillFrame <= 12)
		{
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, 208, 208);
		}
		else if (this.skillFrame >= 15 && this.skillFrame <= 19)
		{			
		     drawOutlinedText(g, "+" + bonus, 125, 115, 197, 113, 2, 255, 255, 255);
		     drawOutlinedText(g, "+" + bonus, 120, 52, 197, 113, 2, 255, 255, 255);							 
		} else if (this.skillFrame >= 20)
		{				
			// Each value gets the bonus only while below its maximum and is then clamped: attack
			// 900 with a maximum of 1000 and bonus 150 becomes 1050, then 1000.
			if (this.hp < this.maxHp)
			{
				this.hp += bonus;
				if (this.hp >= this.maxHp) {
					this.hp = this.maxHp;
				}
			}
			if (this.partnerHp < this.partnerMaxHp)
			{
				this.partnerHp += bonus;
				if (this.partnerHp >= this.partnerMaxHp) {
					this.partnerHp = this.partnerMaxHp;
				}	     			
	        }								
			this.partnerEnergy -= this.partnerEnergyCosts[this.slotsB[this.selectedIndex][4]];
			if (this.partnerEnergy <= 0) {
				this.partnerEnergy = 0;
			}
			this.battlePhase = 3;
			// Clears the attack frame counter so a later drawAttackVariant starts its count from
			// zero.
			this.unitStats[this.activeUnit][16] = 0;
		}		
	}

	
	/**
	 * Takes the first free slot of three; if all are busy the request is dropped silently.
	 */
	private void spawnEffect(int imageIndex, int x, int y, int dx, int dy, 
			int frame, int frameCount, int width, int height) {
		int i = 0;
		for (i = 0; i < 3; i++) {
			if (this.effectPool[i][2] == -1)
			{
				this.effectPool[i][2] = 1;
				this.effectPool[i][9] = imageIndex;
				this.effectPool[i][0] = x;
				this.effectPool[i][1] = y;
				this.effectPool[i][5] = dx;
				this.effectPool[i][6] = dy;
				this.effectPool[i][7] = frame;
				this.effectPool[i][8] = frameCount;
				this.effectPool[i][3] = width;
				this.effectPool[i][4] = height;
				this.effectPool[i][10] = 5;
				return;
			}
		}
	}

	
	private void drawEffects(Graphics g) {
		int i = 0;
		for (i = 0; i < 3; i++) {
			if (this.effectPool[i][2] != -1)
			{
				// Clips to the effect's box and shifts the image left by frame times width to show
				// one frame of a horizontal strip.
				g.setClip(this.effectPool[i][0], 
						this.effectPool[i][1], 
						this.effectPool[i][3], 
						this.effectPool[i][4]);
				g.drawImage(this.effectFrames[this.effectPool[i][9]], 
						this.effectPool[i][0] - this.effectPool[i][7] * this.effectPool[i][3], 
						this.effectPool[i][1], Graphics.LEFT | Graphics.TOP);
				this.effectPool[i][7] += 1;
				// The frame wraps to 0 at the frame count, so a count of 0 or 1 always shows frame
				// 0.
				if (this.effectPool[i][7] >= this.effectPool[i][8]) {
					this.effectPool[i][7] = 0;
				}
				this.effectPool[i][0] += this.effectPool[i][5];
				this.effectPool[i][1] += this.effectPool[i][6];
				// A slot is freed once its position leaves 0 to 208 on either axis, checked after
				// the move.
				if (this.effectPool[i][0] > 208 || 
						this.effectPool[i][0] < 0) {
					this.effectPool[i][2] = -1;
				}
				if (this.effectPool[i][1] > 208 || 
						this.effectPool[i][1] < 0) {
					this.effectPool[i][2] = -1;
				}
				// Effects using images 3, 4 and 5 are also freed once they pass x 110.
				if ((this.effectPool[i][9] == 3 || 
						this.effectPool[i][9] == 4 || 
						this.effectPool[i][9] == 5) && 
						this.effectPool[i][0] > 110) {
					this.effectPool[i][2] = -1;
				}
			}
		}	
		g.setClip(0, 0, 208, 208);
	}

	
	private void drawStatusBars(Graphics g)
	{
		g.setColor(193, 135, 53);
		// Three nested outlines form a 3-pixel border, and the fill sits inside it.
		g.drawRect(0, (this.panelOffset + 0), 207, 50);
		g.drawRect(0 + 1, this.panelOffset + 0 + 1, 205, 48);
		g.drawRect(0 + 2, this.panelOffset + 0 + 2, 203, 46);
		g.setColor(235, 196, 123);
		g.fillRect(0 + 3, this.panelOffset + 0 + 3, 202, 45);
		g.setClip(8, this.panelOffset+10, 16, 32);			 
		// Drawn 64 pixels up, so the clip window shows a lower part of the portrait image.
		g.drawImage(this.iconImages[0], -8, this.panelOffset+10-64, Graphics.LEFT | Graphics.TOP);
		if (this.flags[5] != 0) {
			g.setClip(95, this.panelOffset + 10, 16, 32);
			g.drawImage(this.iconImages[1], 79, this.panelOffset + 10 - 64, Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(0, 0, 208, 208);
		g.setColor(211, 156, 49);
		g.drawRect(26, this.panelOffset + 22, 51, 5);
		g.drawRect(26, this.panelOffset + 35, 51, 5);
		g.setColor(247, 94, 77);
		// Bar length is value*100/max*50/100 in integer steps, at most 50 pixels: attack 37 with
		// maximum 120 gives 3700/120 = 30, then 30*50/100 = 15. Each maximum is a divisor and must
		// be nonzero.
		g.fillRect(26+1, this.panelOffset + 22+1, this.hp*100/this.maxHp*50/100, 4);
		g.setColor(103, 78, 224);
		g.fillRect(26+1, this.panelOffset + 35+1, this.heroEnergy*100/this.heroEnergyMax*50/100, 4);
		if (this.flags[5] != 0) {
			g.setColor(211, 156, 49);
			g.drawRect(113, this.panelOffset + 22, 51, 5);
			g.drawRect(113, this.panelOffset + 35, 51, 5);
			g.setColor(247, 94, 77);
			g.fillRect(113+1, this.panelOffset + 22+1, this.partnerHp*100/this.partnerMaxHp*50/100, 4);
			g.setColor(103, 78, 224);
			g.fillRect(113+1, this.panelOffset+35+1, this.partnerEnergy*100/this.partnerEnergyMax*50/100, 4);
		}
	}

	
	/**
	 * drawMode picks what to draw. targetX and targetY are only used by mode 3, and any mode
	 * outside 0 to 4 draws nothing.
	 */
	private void drawPortrait(Graphics g, int x, int y, int targetX, int targetY) {
		switch (this.drawMode)
		{
		case 0: 		
			g.drawImage(this.effectImages[0], x + 5, y + 24, Graphics.LEFT | Graphics.TOP);
			break;
		case 1: 		
			g.drawImage(this.effectImages[1], x + 27, y + 61, Graphics.LEFT | Graphics.TOP);
			break;		
		case 2: 
			g.setClip(x + 30, y + 62, 52, 22);
			g.drawImage(this.effectImages[2], 
					x + 30 - this.stripFrame * 52, 
					y + 62, Graphics.LEFT | Graphics.TOP);
			// stripFrame goes back to 1 after 2, so the 52-pixel strip cycles frames 1 and 2;
			// frame 0 shows only if the counter starts at 0.
			this.stripFrame += 1;
			if (this.stripFrame >= 3) {
				this.stripFrame = 1;
			}
			g.setClip(0, 0, 208, 208);
			break;
		case 3: 
			// At the target it always shows frame 1 of the strip, the image placed 52 pixels left
			// under a 52x22 clip.
			g.setClip(targetX, targetY, 52, 22);
			g.drawImage(this.effectImages[2], targetX - 52, 
					targetY, Graphics.LEFT | Graphics.TOP);
			g.setClip(x + 30, y + 62, 52, 22);
			g.drawImage(this.effectImages[2], 
					x + 30 - this.stripFrame * 52, 
					y + 62, Graphics.LEFT | Graphics.TOP);
			this.stripFrame += 1;
			if (this.stripFrame >= 3) {
				this.stripFrame = 1;
			}
			g.setClip(0, 0, 208, 208);
			// Fifteen tiles 16 pixels apart stack upward from the target, 240 pixels in all, so
			// the column reaches past the top of the screen; effectImages[4] caps its base.
			for (int i = 0; i < 15; i++) {
				g.drawImage(this.effectImages[3], 
						targetX + 20, targetY - i * 16,
						Graphics.LEFT | Graphics.TOP);
			}
			g.drawImage(this.effectImages[4], 
					targetX + 20 - 12, 
					targetY, Graphics.LEFT | Graphics.TOP);
			break;
		case 4: 
			g.setClip(x + 30, y + 62, 52, 22);
			g.drawImage(this.effectImages[2], 
					x + 30 - this.stripFrame * 52, 
					y + 62, Graphics.LEFT | Graphics.TOP);
			this.stripFrame += 1;
			if (this.stripFrame >= 3) {
				this.stripFrame = 1;
			}
			g.setClip(0, 0, 208, 208);
			// Same column as mode 3, but anchored on the caller's own x and y rather than the
			// target.
			for (int i = 0; i < 15; i++) {
				g.drawImage(this.effectImages[3], 
						x + 30 + 25, y + 62 - i * 16,
						Graphics.LEFT | Graphics.TOP);
			}
			g.drawImage(this.effectImages[4], 
					x + 30 + 25 - 12, 
					y + 62, Graphics.LEFT | Graphics.TOP);
			break;			
		}
	}


	// 渲染问答对话：提问、两个选项和回答
    private void drawDialogue(Graphics g)
    {    	
    	// Each row is a question, a line with both options, and two replies; quizStep and
    	// quizAnswer pick the column.
    	String[][] dialogues = {
    					{"雷特？还记得我们第一次相遇的的地方是哪里么？","美芙森林　　　　　迷雾都市","呵呵，能想起一点了么？","呵呵，别急慢慢来！"},
    					{"雷特？记得我们的故乡，最繁华的地方是哪吗？","风精灵主城　　　　帝国王都","呵呵，想起来了？那里有很多的精灵朋友呢！","错了哦～提示你，那里有我们很多精灵朋友哦！"},
    					{"喂，雷特，还记得我最讨厌的花嘛？","波斯雏菊　　　　　雪吻兰花","嗯，兰花幽雅的香气总能让我感到心情放松！","我最喜欢雪吻兰花了！哼！！你什么也不记得了！"},
    					{"雷特？你还记得帝鲁心上人的姓名么？","诗雨　　　　　　　雨诗","嗯…………","……再努力想想吧……"}
    					};
    	        
    	g.drawImage(this.dialogFrameImages[1], 1, 20, Graphics.LEFT | Graphics.TOP);
    	DirectGraphics dg = DirectUtils.getDirectGraphics(g);
	    // The same corner piece drawn mirrored closes the right end of the frame, and seven
	    // 18-pixel tiles fill the gap.
	    dg.drawImage(this.dialogFrameImages[1], 146, 20, Graphics.LEFT | Graphics.TOP 
	    		, DirectGraphics.FLIP_HORIZONTAL);
	    for (int i = 0; i < 7; i++) {
	    	g.drawImage(this.dialogFrameImages[2], 20 + 18 * i, 20, Graphics.LEFT | Graphics.TOP);
	    }
    	int side;
    	// On the option step the portrait stands on the right as drawn; on any other step both
    	// images are mirrored and moved to the left.
    	if (this.quizStep == 1) {
    		side = 0;
    	}
    	else {
    		side = 1;
    	}
    	if (side == 0) {
    		g.drawImage(this.portraitImages[0], 100, 122, Graphics.LEFT | Graphics.TOP);
    		g.drawImage(this.dialogFrameImages[0], 90, 99, Graphics.LEFT | Graphics.TOP);
    	}
    	if (side == 1) {
    		dg.drawImage(this.portraitImages[1], 5, 122, Graphics.LEFT | Graphics.TOP, 
    				DirectGraphics.FLIP_HORIZONTAL);
    		dg.drawImage(this.portraitImages[0], 51, 99, Graphics.LEFT | Graphics.TOP, 
    				DirectGraphics.FLIP_HORIZONTAL);
    	}    	
    	if (this.quizStep == 1) {
    		g.setColor(232, 156, 15);
    	
    		// The highlight bar sits behind whichever of the two 20-pixel option rows quizAnswer
    		// selects.
    		if (this.quizAnswer == 0) {
    			g.fillRect(22, 24, 80, 20);
    		} else if (this.quizAnswer == 1) {
    			g.fillRect(22, 44, 80, 20);
    		}
    		g.setColor(81, 0, 0);
    		drawWrappedText(g, dialogues[this.questionIndex][quizStep], 22-11, 24, 25, 19);    		
    	}
    	else
    	{
    		g.setColor(81, 0, 0);
	    	// Column is quizStep plus quizAnswer: step 2 with choice 0 gives 2 and with choice
	    	// 1 gives 3, so the sum must stay below 4.
	    	int answer = this.quizStep + this.quizAnswer;
    		drawWrappedText(g, dialogues[this.questionIndex][answer], 22-11, 24, 25, 19);
    	}
    }


    /*
    * Draws every screen of a 208×208 full-screen game from one paint method that switches on phase:
    * splash logos, title and menus, scrolling story text, the field view with its overlays, save
    * slots and SMS purchase prompts. Each frame first clears to black, then the chosen case paints.
    * Field scenes always call drawBackground, drawSprites and drawForeground in that order, so panels
    * land on top. Many cases also advance counters held in fields, and some set phase themselves.
    * Paint therefore also times the wipes, text reveals and splash changes, and those fields must be
    * reset before a case is entered again.
    */




    @Override
    public final void paint(Graphics g) 

	{

		// Gives access to the flipped drawImage that mirrors the dialogue frame cap in phases 17
		// and 18.
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        
     
		// Clears the whole 208×208 screen each frame, so nothing drawn under an earlier clip
		// lingers.
		g.setColor(0x0000000);
		     
		g.fillRect(0, 0, 208, 208);

		// Set once here, so every drawString in all cases uses the small system font.
		g.setFont(font);
		switch (this.phase)

		{


		case -3:
		{
			g.setColor(0xffffff);		
			g.fillRect(0, 0, 208, 208);

			   
			// The reveal square has side logoProgress*10 and is centred on 104. With steps of 2 it grows
			// 20 px a frame, and once it exceeds 208 (logoProgress 22, side 220) the splash moves to
			// phase -2 without drawing.
			logoProgress +=2; 
			
			if (logoProgress*5*2>208) 
			{
				phase =-2;
				return;
			}	

			    try {
			        
			        // The image is loaded every frame; a load failure is swallowed and only the
			        // white background shows.
			        Image logoImage = Image.createImage("/logo/logo1.png");

			        // the logo is revealed through a clip square growing from the centre
			        g.setClip(104 - logoProgress * 5, 104 - logoProgress * 5, logoProgress*5*2, logoProgress*5*2);

			        g.drawImage(logoImage, 104, 104, Graphics.VCENTER | Graphics.HCENTER);

			    } catch (IOException e) {
			    }


		}	
		break;		



		case -2:
		{	splashFrames++;


	        g.setColor(0xffffff);
	        
	            
	            g.fillRect(0, 0, 208, 208);
	            
				try {
					Image image = Image.createImage("/logo/yidonglogo1.png");

			        

			        g.drawImage(image, 41, 70, Graphics.TOP| Graphics.LEFT);
				} catch (Exception e) {
				
				}
		   
		        
		        // After ten frames the counter is reset, so a later return to -2 starts fresh, and
		        // the next splash is phase -1.
		        if (splashFrames >= 10) {
		            phase = -1;
		            splashFrames = 0;
		            return;
		        }

	        
	    }break;
		case -1:
		{  
		    try {
		        
		        // Phase -1 never changes phase here; something outside paint must move on from
		        // this logo.
		        Image image = Image.createImage("/logo/logo_kingstar.png");

		        
		        g.setColor(0x000000); 
		        g.fillRect(0, 0, 208, 208);


		        
		        g.drawImage(image, 27, 52, Graphics.TOP | Graphics.LEFT);




		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		    }break;	
		case 0:
		{
			drawIntroStage(g);
		    // The title gets the drawScroll overlay only when introStage equals 5.
		    if (this.introStage == 5)
	        {
				drawScroll(g,(byte)1);

	        }
		}break;
	  
		case 1:
	{				 
		String text[] = {
				"在世界之顶峰，封魔导师雷特和冰洁之圣女露娜所"
				+"创造的最强封印。",
				"将影响秩序之平衡的魔王拜庭斯，封印到了破碎的"
				+"异界！",
				"然而他们曾经共同战斗的同伴：帝鲁，却同魔王进"
				+"行了灵魂的交易！",
				"将自己封印进了异界……企图解救拜庭斯！",
				"为了阻止帝鲁的阴谋，雷特同露娜使用空间魔法，一"
				+"同进入了异界…"
				 };    
	
		// frame picks both the paragraph and the picture: frames 0–1 use the first image and 2–4
		// the second. The text array has five entries, so frame must stay within 0..4.
		if (introPage==0 || introPage==1)
			g.drawImage(this.storyImages[0], 16, 5, Graphics.TOP | Graphics.LEFT);	
		else if (introPage==2 || introPage==3 || introPage==4)	
			g.drawImage(this.storyImages[1], 16, 5, Graphics.TOP | Graphics.LEFT);		
		
		g.setColor(0xffffff);	
		// This first pass clips to introWidth wide and from the top down to the current row, so rows
		// above are also cut at introWidth. The second pass below redraws completed rows at the full
		// 120 width.
		g.setClip(30, 110, introWidth, introScroll+19);
		drawWrappedText(g, text[introPage], 10,30, 110,19);
			
		// Trace: introWidth rises 12 per frame and reaches 120 after ten frames. The next frame it is
		// 132, so it resets to 0 and introScroll moves down one 19-px row. Rows sit at 0, 19, 38
		// and 57; once introScroll reaches 57 both values freeze at their maxima and all four rows
		// show.
		if (introScroll<57)
			introWidth+=12;
		else {
			introWidth = 120;
			introScroll = 57;}
	
		if (introWidth>120) {
			introWidth = 0;
			introScroll+=19;}
			
		// counter equals exactly 120 for one frame per row before it resets, so offset gains 19
		// once per finished row. After the freeze at 57 it grows by 19 every frame, which only
		// extends the full-width clip.
		if (introWidth>=120 && introScroll>0)	
			introLimit+=19;

		if (introScroll>0) {
			g.setClip(30, 110, 120, introLimit+19);
			drawWrappedText(g, text[introPage], 10,30, 110,19);}
		g.setClip(0, 0, 208, 208);
		    
		}break;
		
		case 2:
		{
			drawBackground(g);
			drawSprites(g);
			drawForeground(g);
			// Pause wipe: six black 30-px columns, each revealed score pixels wide, growing 3 per
			// frame. At 35 or more the ending phase 4 begins with its reveal fields zeroed, so the
			// text starts at the first row of the first paragraph.
			if (this.gameCleared)
			{
				g.setColor(0x000000);
				for (int i = 0; i < 6; i++) {
					g.setClip(i * 30, 0, endingWipeWidth, 208);
					g.fillRect(i * 30, 0, 30, 208);
				}
				endingWipeWidth += 3;
				if (endingWipeWidth >= 35) {
					phase = 4;
					creditsLimit = 0;
					creditsScroll = 0;
					creditsWidth = 0;
					creditsDone = 0;
				}
			}
		}break;

		case 3:
		{
			
			// Game-over label is drawn with an outline over the black clear.
			drawOutlinedText(g,"游 戏 结 束", 72, 95, 197, 113, 2, 0xff, 0xff, 0xff);

			drawScroll(g,(byte)1);
		}break;
	case 4:
	{
		// Same reveal scheme as the story in phase 1, but at 16 px per frame up to 160 wide, with
		// five 19-px rows (tops 0 to 76) starting at x 5.
		g.drawImage(this.endingImage, 20, 5, Graphics.TOP | Graphics.LEFT);
		String endingText[] = {"魔王的希望随着帝鲁灵魂的消散而彻底破灭！祭坛也随着封印的完成而坍塌……",
				"雷特与露娜完成了他们最终的使命回到了真实然而等待他们的确是无止境的轮回……"																								 
		};
	
		g.setColor(0xffffff);
		g.setClip(5, 110, creditsWidth, creditsScroll+19);
		drawWrappedText(g, endingText[creditsDone],10, 5, 110,19);
		
		
		if (creditsScroll<76)
			creditsWidth+=16;
		else {
			creditsWidth = 160;
			creditsScroll = 76;	}
	
		if (creditsWidth>160) {
			creditsWidth = 0;
			creditsScroll+=19;	   }
		
		if (creditsWidth>=160 && creditsScroll>0) {
			creditsLimit+=19;

			// Once the first paragraph's rows are all shown at full width, the fields reset and
			// creditsDone becomes 1. At level 1 nothing resets, so the second paragraph stays on
			// screen.
			if (creditsLimit>=76) {
				if (creditsDone==0) {
					creditsLimit = 0;
					creditsScroll = 0;
					creditsWidth = 0;
					creditsDone = 1;	}    }    }	

		if (creditsScroll>0) {
			g.setClip(5, 110, 160, creditsLimit+19);
			drawWrappedText(g, endingText[creditsDone], 10,5, 110,19);}

		g.setClip(0, 0, 208, 208);
	}

		break;
		case 5:
		{
			// Six screen positions, with x from posX and y from posY, visited in
			// turn by three sprites.
			int[] posX = {98, 61, 63, 98, 132, 135}; 
			int[] posY = {57, 72, 118, 133, 118, 72}; 

		int baseX = 89, baseY = 88, baseWidth = 32, baseHeight = 32;
    	g.setClip(baseX, baseY, baseWidth, baseHeight);
    	
    	// The clip is 32 px wide at x 89 while the image is drawn at 57, so only the strip's
    	// second 32-px frame shows.
    	g.drawImage(this.baseImage, 57, 88, Graphics.TOP | Graphics.LEFT);

    	
		int pos1 = orbIndex1; 
		int pos2 = orbIndex2; 
		int pos3 = orbIndex3;  

		int frameWidth = 15, frameHeight = 15;
		
    	g.setClip(posX[pos1], posY[pos1], frameWidth, frameHeight);
		
    	// Each sprite is clipped to 15×15 at its position and the strip is shifted left by 15, 30
    	// or 45 px. The three sprites therefore show the strip's second, third and fourth frames.
    	g.drawImage(this.bikeImage, posX[pos1]-frameWidth, posY[pos1], Graphics.TOP | Graphics.LEFT);
	        
    	g.setClip(posX[pos2], posY[pos2], frameWidth, frameHeight);
    	g.drawImage(this.bikeImage, posX[pos2]-frameWidth*2, posY[pos2], Graphics.TOP | Graphics.LEFT);
	        

    	g.setClip(posX[pos3], posY[pos3], frameWidth, frameHeight);
    	g.drawImage(this.bikeImage, posX[pos3]-frameWidth*3, posY[pos3], Graphics.TOP | Graphics.LEFT);

       
    	g.setClip(0, 0, 208, 208);


        orbIndex1++;
        orbIndex2++;
        orbIndex3++;


        // Wrapping at 6 keeps each index inside the six-entry tables.
        if (orbIndex1 >= 6) orbIndex1 = 0;
        if (orbIndex2 >= 6) orbIndex2 = 0;
        if (orbIndex3 >= 6) orbIndex3 = 0;


    }break;
		case 6:
		{
	        paintGameMenu(g);
			drawScroll(g,(byte)1);

		}break;


	    // Phases 7 and 11 share the controls text by falling through; 8/13 and 10/12 below share
	    // theirs the same way.
	    case 7:
		
		case 11: {
			g.setColor(0xffffff);
			g.drawString("游戏中上下左右键",5,25,Graphics.TOP | Graphics.LEFT);
			g.drawString("游戏中２４６８键",5,47,Graphics.TOP | Graphics.LEFT);
			g.drawString("控制人物行动",5,69,Graphics.TOP | Graphics.LEFT);
			g.drawString("游戏中#键切换某些状态",5,91,Graphics.TOP | Graphics.LEFT);
			g.drawString("游戏中5键确认",5,113,Graphics.TOP | Graphics.LEFT);
			drawScroll(g,(byte)2);
			
		} break;
		
		case 8:
		
		case 13: {
			g.setFont(font);
			g.setColor(0xffffff);
			g.drawString("示例工作室",2,42,Graphics.TOP | Graphics.LEFT);
			g.drawString("客服电话:00000000",2,64,Graphics.TOP | Graphics.LEFT);
			
			drawScroll(g,(byte)2);
		} break;

		case 9:
		
		{
			
			 drawBackground(g);
			 drawSprites(g);
			 drawForeground(g);
			 drawFieldOverlay(g);
			 
				// Two-choice name picker. The highlight x is 62 + 42*itemTarget, so 0 covers the
				// first name at 62 and 1 the second at 104.
				if(this.itemSelected)
				{
					g.setColor(0x504429);
					g.drawRect(59, 89, 90, 30);
					g.drawRect(59+1, 89+1, 90-2, 30-2);
					g.drawRect(59+2, 89+2, 90-4, 30-4);
					g.setColor(0xecc57c);
					g.fillRect(59+3, 89+3, 85, 24);
					
					g.setColor(0xc68313);
					g.fillRect(59+3+42*itemTarget, 89+3, 43, 25);
					
					g.setColor(0x510000);
					g.drawString("雷 特", 65, 95, Graphics.TOP | Graphics.LEFT);
					g.drawString("露 娜", 109, 95, Graphics.TOP | Graphics.LEFT);
				}
			 
		}break;
		
		case 10:
		
		case 12: {
			
			g.setColor(0xffffff);
			g.drawString("游 戏 音 效:",20,30,Graphics.TOP | Graphics.LEFT);
			g.drawString("开",60,50,Graphics.TOP | Graphics.LEFT);
			g.drawString("关",100,50,Graphics.TOP | Graphics.LEFT);
			// soundOn marks sound on: true outlines 开 and false outlines 关, drawn over the plain
			// labels.
			if(this.soundOn)
			{
				drawOutlinedText(g,"开",60,50, 197, 113, 2, 0xff, 0xff, 0xff);
			}
			else
			{
				drawOutlinedText(g,"关",100,50, 197, 113, 2, 0xff, 0xff, 0xff);
			}
		
			drawScroll(g,(byte)2);
		} break;
		
		case 14:
		    // Until canNavigate is set, the scene is painted and then covered by a growing black
		    // wipe chosen by wipePattern; afterwards effects and dialogue draw instead.
		    // wipeWidth, wipeHeight and wipeBlocks hold wipe progress and must be zeroed before
		    // this phase starts.
		    if (!this.canNavigate)
		    {
		        drawBackground(g);
		        drawSprites(g);
		        drawForeground(g);
		        // screen wipe before the scene is shown
		        switch(wipePattern)
		        {
		            case 0:
		            {
		                g.setColor(0x0);
		            	// Seven 30-px columns (210 px in all), each revealed wipeWidth wide at
		            	// 5 px per frame; from 0 it takes seven frames to reach 35 and finish.
		            	for (int i = 0; i < 7; i++) {
		            		
		            		g.setClip(i * 30, 0, wipeWidth, 208);
		            		g.fillRect(i * 30, 0, 30, 208);

		            	}
		            	wipeWidth += 5;
		            	if (wipeWidth >= 35) {
		            		this.canNavigate = true;
		            	}
		            	
		                break;	    
		            }
		            case 1:
		            {
		            	g.setColor(0x0);
		            	// Seven 35-px rows, each revealed wipeHeight tall at 5 px per frame, until
		            	// 35.
		            	for (int i = 0; i < 7; i++) {
		            				
		            		g.setClip(0, i*35, 208, wipeHeight);
		            		g.fillRect(0, i*35, 208, 35);		            		
				
		            	}       
		            	wipeHeight += 5;
		            	if (wipeHeight >= 35) {
		            		this.canNavigate = true;
		            	}

		                break;	    
		            }
		            case 2:
		            {
		            	// A 7×7 grid of 30×35 cells, each growing in both directions; with both
		            	// counters starting at 0 they pass the finish test together after seven
		            	// frames.
		            	for (int i = 0; i < 7; i++) {
		            		for (int j = 0; j < 7; j++) {
		            			g.setClip(i * 30, j * 35, wipeWidth, wipeHeight);
		            			g.fillRect(i * 30, j * 35, 30, 35);
		            		}
		            		
		            	}
		            	wipeWidth += 5;
		            	wipeHeight += 5;
		            	
		            	
		            	if (wipeWidth >= 30 && wipeHeight >= 35) {
		            		this.canNavigate = true;
		            	}
		                break;
		            }
		            case 3:
		            {
						// Draws wipeBlocks random 30×35 blocks, four more each frame. The scene is
						// redrawn first, so blocks do not build up between frames. From 0 the
						// counts run 0, 4 … 24, and then 28 ends the wipe.
						for (int i = 0; i < wipeBlocks; i++) {
							int blockX = randomBelow(208);
							int blockY = randomBelow(208);
							g.setColor(0x0);
							g.fillRect(blockX, blockY, 30, 35);
						}
						wipeBlocks += 4 ;
						if (wipeBlocks >= 25) {
		            		this.canNavigate = true;
		            	}

		                break;	    
		            }
		            default:
		                break;
		        }
		    }
		    else 
		    {	
		        paintScene(g);
				drawEffects(g);
		    }
		    break;
		
		case 15:
		
		{
         	drawBackground(g);
         	drawSprites(g);
         	drawForeground(g);
         	
         	// portraitId 99 suppresses the HUD; any other value is passed to drawHud with
         	// speakerIndex, dialogMode and dialogSide.
         	if(this.portraitId!=99)
         	{
         		this.drawHud(g, this.speakerIndex, this.dialogMode, this.portraitId, this.dialogSide);
         	}
         
		}break;
		
		case 16:
		{
			  drawBackground(g);
			  drawSprites(g);
			  drawForeground(g);
			 
			  g.setColor(0x504429);
		      // Four nested rectangles form a 4-px border around the three-row menu.
		      g.drawRect(86, 74, 42, 62);		      
		      g.drawRect(85, 73, 44, 64);
		      g.drawRect(84, 72, 46, 66);
		      g.drawRect(83, 71, 48, 68);
		      
		      g.setColor(0xecc57c);
			  g.fillRect(87, 75, 41, 62);
			    		    
			  g.setColor(0xc68313);
			  // Rows are 20 px apart, so talkChoice 0, 1 and 2 highlights y 75, 95 and 115.
			  g.fillRect(87, 75+20*this.talkChoice, 41, 22);
			 
			  
			  g.setColor(0x0);
			  
			  g.drawString("交谈", 92, 77, Graphics.TOP | Graphics.LEFT);
			  
			  // The middle entry depends on choice; values other than 0–2 leave that row empty.
			  if(choice==0)
			  {
			     g.drawString("封印", 92, 97, Graphics.TOP | Graphics.LEFT);
			  }
			  else if(choice==1)
			  {
				  g.drawString("升级", 92, 97, Graphics.TOP | Graphics.LEFT);
			  }
			  else if(choice==2)
			  {
				  g.drawString("交换", 92, 97, Graphics.TOP | Graphics.LEFT);
			  }
			  
			  
			  g.drawString("离开", 92, 117, Graphics.TOP | Graphics.LEFT);
			 
		}break;
		
		case 17:
		{
            String blockMessages[] = {
            		"雷特：还有事情没有办完，先不要离开吧！",
    		        "雷特：先找下库玛吧！",
    		        "雷特：坎普村的事情还没有处理完，先不要着急离开吧！",
    		        "雷特：我们还是继续打探消息吧！",
    		        "雷特：还是先找到约瑟再说吧！",
    		        "雷特：卫兵好象把守南门不让人通过的样子！",
    		        "雷特：前面泥石流把道路堵上了！",
    		        "雷特：前面死亡的气息太浓，是死亡结界！看来要靠光明之印才能通过！"
    		    };
			
              String blockMessage;

		     // blockReason must be 0..7, one of the eight block messages; any other value throws
		     // ArrayIndexOutOfBoundsException.
		     blockMessage = blockMessages[blockReason];

		     drawBackground(g);
		     drawSprites(g);
		     drawForeground(g);
		     
		     // Dialogue frame: a left cap at x 1, the same image mirrored at x 146, and seven
		     // 18-px middle tiles filling x 20 to 146.
		     g.drawImage(dialogFrameImages[1], 1, 20, Graphics.TOP | Graphics.LEFT);
		     dg.drawImage(dialogFrameImages[1], 146, 20, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);

		     
		     for (int i = 0; i < 7; i++)
		     {
		         g.drawImage(dialogFrameImages[2],20 + i * 18, 20, Graphics.TOP | Graphics.LEFT);
		     }
		     
		     // speakerIndex selects the portrait from portraitImages, so it must be a valid index into
		     // that array.
		     g.drawImage(portraitImages[speakerIndex], 100, 122, Graphics.TOP | Graphics.LEFT);
		     
		     g.drawImage(dialogFrameImages[0], 90, 99, Graphics.TOP | Graphics.LEFT);
              
		     
		     g.setColor(0x510000);
		     
		     drawWrappedText(g,blockMessage, 11,24, 25,19);

				drawScroll(g,(byte)1);
		     
		}break;
        
		case 18:
		{
	        String narrations[] = {
	               "看着面露微笑沉醉于回忆中的露娜，雷特一脸迷茫。",
	                "得到帝鲁和失踪人口的消息！",
	                "得到帝鲁在准备仪式的消息！",
	                "得到关于约瑟的消息！",
	                "露娜坐在山脚下，一副死猪样不走了～",
	                "露娜摆出一副可怜的样子，眼睛一闪一闪的～楚楚动人～",
	                "露娜往雷特身上一趴，满脸的幸福～",
	                "雷特看着的熟睡中的露娜，露娜那还挂着甜蜜微笑的脸上，露出了纯真的笑容，这",
	                "样温馨的场景让雷特感觉似曾相识！",
	                "说着雷特轻轻的站到了露娜身前！",
	                "露娜面带微笑，一副很高兴的样子！",
	                "雷特看着露娜的眼睛，轻轻的说！",
	                "露娜深情的看着雷特！",
	                "雷特注视着远方的祭坛，却没发现露娜正深情的注视着雷特！",
	                "迷之音：快～帝鲁～我等不急了！该死的封魔师，我要他们今生坠入亡灵的深渊！",
	                "露娜轻轻的走到帝鲁身边，用细微的声音祷告。",
	                "露娜默默的看着帝鲁的尸体，轻轻将一个月型耳环放到了他的尸体上！",
	                "此时雷特抱着头蹲在地上表现的很痛苦！",
	                "德克抓过信来根本没看，几下撕的粉碎。",
	                "露娜把德克的话转告给了菲尔。"
	        };

		    

	        // Index 0 is the fallback when no stage or flag branch matches, e.g. stage 17 with
	        // flags[13] at 3.
	        int dialogIndex = 0;

	        drawBackground(g);
	        drawSprites(g);
	        drawForeground(g);
		     
		     g.drawImage(dialogFrameImages[1], 1, 20, Graphics.TOP | Graphics.LEFT);
		     dg.drawImage(dialogFrameImages[1], 146, 20, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
		     
		     for (int i = 0; i < 7; i++)
		     {
		         g.drawImage(dialogFrameImages[2],20 + i * 18, 20, Graphics.TOP | Graphics.LEFT);
		     }
		     
		     g.setColor(0x0);
	        // Stage 10 shows entry 19 once flags[29] reaches 3; below that it shows entry 0.
	        if (stage == 10) 
	        {
	        	if(flags[29]<3)
	            {
	            	dialogIndex =0;
	            } 
	            else 
	            	{
	                dialogIndex = 19;
	            }
	        
	        }
	        else if (stage== 11)
            {
                dialogIndex = 1;
                
            }
	        else if (stage == 13) 
	        {
	            dialogIndex = 2;
	        }
		    else if (stage== 16)
	        {
	            
	            dialogIndex = 3;
	            
	        }

	        else if(stage==17)
	        {
                
	            if(flags[13]==0)
	            {
	                dialogIndex = 4;
	            }
	            else if(flags[13]==1)
	            {
	                dialogIndex = 5;
	            }
	            else if(flags[13]==2)
	            {
	                dialogIndex = 6;
	            }
	        	
	        }
			
	        else if(stage== 19)
	        {
	            
	            // Entries 7 and 8 are one sentence split in two: flags[14] of 1 shows the first
	            // half and 2 shows the second.
	            if(flags[14]==1)
	            {
	                
	            	dialogIndex = 7;
	            }
	            else if(flags[14]==2)
	            {
	       
	            	dialogIndex = 8;
	            }
	        }
	        else if(stage== 20)
	        {
	        	
	            dialogIndex = 9;
	        }
	        else if(stage == 21)
	        {
	        	
                dialogIndex = 10;
	        }
			
			else if (stage == 26)
			{
	        	// Example: stage 26 with flags[25] 1 and flags[26] 2 gives entry 12, while
	        	// flags[25] 0 gives 13 whatever flags[26] holds.
	        	if(flags[25]==1)
	            {
	                if(flags[26]==1)
	                {
	                  
	                	dialogIndex = 11;
	                }
                
	                else if(flags[26]==2)
	                {
	                    dialogIndex = 12;
	                }
	            
	            }
	        	
	        	else if(flags[25]==0)
	            {
	                
	                dialogIndex = 13;
	                
	        	}
	        }
	        else if( stage == 27)
	        {
	        	
                // Stage 27: flags[28] 0 gives 14; 2 gives 15 or 16 depending on flags[25]; 3 with
                // flags[25] 0 gives 17. Other combinations fall back to 0.
                if(flags[28]==0)
	            {  	
	                dialogIndex = 14;
				}             	
			
           		else if(flags[28]==2)
	            {
	                if(flags[25]==1)
	                {
	   
	                    dialogIndex = 15;
	                }
	                	
	                else if(flags[25]==0)
	                {
	                    dialogIndex = 16;
	                }
	            }
           		
           		else if(flags[28]==3)
	            {
	                if(flags[25]==0)
	                {
	   
	                    dialogIndex = 17;
	                }
   
	            }  	
			
	        }
			else if (stage == 14)
	        {
				dialogIndex = 18;
			}		
	        	
	        drawWrappedText(g,narrations[dialogIndex], 11,24, 25,19);
		     
		}break;

		case 19:
		{
			drawBackground(g);
			drawSprites(g);
			drawForeground(g);

			
			g.setColor(0x504429);
			g.drawRect(0, 84, 208 , 60);
			g.drawRect(1, 85, 206, 58);
			g.drawRect(2, 86, 204, 56);
			
			g.setColor(0xecc57c);
			g.fillRect(3, 87, 203, 55);
			
			
			g.setColor(0x510000);
			g.drawString("获得：", 10, 94, Graphics.TOP | Graphics.LEFT);
			
			   // dialogType 0 shows one item line; 1 shows dialogText and dialogSubtext on two
			   // lines.
			   if (dialogType == 0)
			   {
				    g.drawString(dialogText+"", 61, 114, Graphics.TOP | Graphics.LEFT);
			   }
			   else if (dialogType == 1)
			   {
				    g.drawString(dialogText+"", 61, 94, Graphics.TOP | Graphics.LEFT);
				    g.drawString(dialogSubtext+"", 61, 114, Graphics.TOP | Graphics.LEFT);
			    	
			   } 
				   
			   
			   // The reward box stays up for 15 frames; then paint returns to phase 2 and zeroes
			   // cursor for the next time.
			   rewardTicks++;
			   if (rewardTicks >= 15) 
			   {
				   this.phase = 2;
				   rewardTicks =0;
			   }
			
		}break;

		case 20:
		{
			drawBackground(g);
			drawSprites(g);
			drawForeground(g);
	       
			paintExchange(g);
		}break;

		case 21: {
			drawBackground(g);
			drawSprites(g);
			drawForeground(g);
			drawUpgradePanel(g);

		}break;
		case 22:
			{
			drawBackground(g);
			drawSprites(g);
			drawForeground(g);
		    drawSwitchPanel(g);
		    
		}break;

		case 23:
		{
			
			drawBackground(g);
			drawSprites(g);
			drawForeground(g);
			drawDialogue(g);
			
		}break;

		case 24:
		{

			drawBackground(g);
			drawSprites(g);
			drawForeground(g);
			
		    g.setColor(0xffffff);
			g.fillRect(59, 178, 90, 4);   
			g.setColor(0xff0000);
			// Progress bar 90 px wide, filled 15 px per step, so saveProgress 6 fills it.
			g.fillRect(59, 178, saveProgress * 15, 4);  

		}break;

		case 25:
		{

			drawBackground(g);
			drawSprites(g);
			drawForeground(g);
			
		    g.setColor(0xffffff);
			g.fillRect(59, 178, 90, 4);   
			g.setColor(0xff0000);
			// Same bar, driven by loadProgress.
			g.fillRect(59, 178, loadProgress * 15, 4);  
		    
		}break;

		case 26:
		{
		int row = 0;
		// Five 52-px tiles stacked vertically cover the 208-px height (260 px).
		for (row = 0; row < 5; row++)
        {
			g.drawImage(this.backgroundTile, 0, row * 52, Graphics.TOP | Graphics.LEFT);
        }
				
			g.drawImage(this.panelBackground, 25, 25, Graphics.TOP | Graphics.LEFT);
		    		
		    g.setColor(0x787a34);
		    g.drawRect(34, 45, 140, 46);
		    
		    g.drawRect(34, 105, 140, 46);

		    
		    g.setColor(0xffffff);
			g.drawRect(35, 46, 138, 44);
		    
		    g.drawRect(35, 106, 138, 44);

		    
		    g.setColor(0x510000);  
		   
		    // Each slot shows 空 存 档 when its saveExists entry is false, otherwise the saved
		    // date. The stored month gets 1 added, so 0 prints as 1.
		    if(!this.saveExists[0])
		    {
		       g.drawString("空 存 档", 49, 60, Graphics.TOP | Graphics.LEFT); 
		    }
		    else
		    {
		       g.drawString(savedYears[0]+"年"+(savedMonths[0]+1)+"月"+savedDays[0]+"日", 49, 60, Graphics.TOP | Graphics.LEFT); 
		    }	
		    
		    if(!this.saveExists[1])
		    {
		        g.drawString("空 存 档", 49, 120, Graphics.TOP | Graphics.LEFT); 
		    }
		    else
		    {
		        g.drawString(savedYears[1]+"年"+(savedMonths[1]+1)+"月"+savedDays[1]+"日", 49, 120, Graphics.TOP | Graphics.LEFT); 
		    }
		    

		    g.setColor(0xe89c0f);
		    
		    // saveSlot 0 or 1 outlines the chosen slot in orange over its white inner border;
		    // other values mark neither slot.
		    if(saveSlot==0)
		    {
		         g.drawRect(35, 46, 138, 44);
		    }
		    else if(saveSlot==1)
		    {
		         g.drawRect(35, 106, 138, 44);
		    }
					
			drawScroll(g,(byte)2);
					
		}break;

		case 27:
		{
			 String offerText;
		     String amountText;
		     String smallAmount = "３０００", largeAmount = "２００００", offerPrefix = null, offerSuffix = null;

		     offerPrefix = "短信精灵：怪物太强了？手中武器不好么？想观赏华丽的高段技能么？仅需要支付１元即可兑换";
		     offerSuffix = "的魂晶让您迅速富有起来哟～";
		     // Stages 13 and 14 quote the larger amount in the purchase text.
		     if(stage == 13 || stage == 14)
		     {
		        amountText = largeAmount;
		     }
		     else
		     {
		        amountText = smallAmount;
		     }
		     
		     offerText = offerPrefix+amountText+offerSuffix;
		     drawBackground(g);
		     drawSprites(g);
		     drawForeground(g);
		
		     
		     g.drawImage(this.panelBackground, 25, 18, Graphics.TOP | Graphics.LEFT);
		     
		     // A 16×32 clip with the strip drawn at 30-portraitId*16 shows frame portraitId; e.g.
		     // 2 draws the strip at x -2, exposing its third frame.
		     g.setClip(30, 28, 16, 32);
		     
		     g.drawImage(this.npcImage, 30-portraitId*16, 28, Graphics.TOP | Graphics.LEFT);
		     
		     g.setClip(0, 0, 208, 208);
		   g.setColor(0x000000);
	        
	        // facing picks the offer: 0 the escape-rate offer, 1 the currency offer, 2 the
	        // hidden-story offer. errorState 0 shows the offer and 2 a retry prompt after a failed
	        // send. messageSent and extraFlag switch offers 0 and 2 to a done message with
	        // only a 返回 label.
	        if(this.purchaseOption==0)
	        {
	        	if(this.errorState==0)
	            {
	                if(!this.messageSent)
	                {
	                	drawWrappedText(g,"短信精灵：当前游戏战斗中的逃跑率为２０％，为了您可以更快更"
	                        +"舒适的体验游戏，您仅仅需要支付１元就可以将逃跑率提高到１００％哟！", 8,51, 25,19);
	               
	                }
	                else
	                {
	        	       g.drawString("感谢您的支持", 51, 25, Graphics.TOP | Graphics.LEFT);
	        	       g.drawString("我们会继续努力的", 51, 45, Graphics.TOP | Graphics.LEFT);
	                }
		        
	            }
	        	else if(this.errorState==2)
	        	{
	                 g.drawString("短信发送失败", 51, 25, Graphics.TOP | Graphics.LEFT);
        	         g.drawString("是否继续发送", 51, 45, Graphics.TOP | Graphics.LEFT);
	             }
	                
	        	if(!this.messageSent)
	        	{
	                 drawOutlinedText(g,"是",5, 175, 255, 255, 255, 11, 3, 143);
	                 drawOutlinedText(g,"否",187, 175, 255, 255, 255, 11, 3, 143);
	        	}
	        	else
	        	{
	                 drawOutlinedText(g,"返回",171, 175, 255, 255, 255, 11, 3, 143);
	                
	        	}
	        		
	        }
	        else if(this.purchaseOption==1)
	        {
	        	if(this.errorState==0)
	            {
	        	    drawWrappedText(g,offerText, 8,51, 25,19);
	            }
	        	else if(this.errorState==2)
	        	{
	                 g.drawString("短信发送失败", 51, 25, Graphics.TOP | Graphics.LEFT);
        	         g.drawString("是否继续发送", 51, 45, Graphics.TOP | Graphics.LEFT);
	            }
	                
	            // Offer 1 has no completed state here, so its yes/no labels always show.
	            drawOutlinedText(g,"是",5, 175, 255, 255, 255, 11, 3, 143);
	            drawOutlinedText(g,"否",187, 175, 255, 255, 255, 11, 3, 143);
 
	        }
	        else if(this.purchaseOption==2)
	        {
              	if(this.errorState==0)
	            {
	                if(!this.extraFlag)
	                {
		        	    drawWrappedText(g,"短信精灵：什么？您不知道游戏有很棒的分支剧情么？啊？您没有玩出完美结局"
	                     +"么？支付1元短信费用可以开启隐藏剧情哟～", 8,51, 25,19);
		           }
	                else
	                {
		             g.drawString("已经开启", 51, 25, Graphics.TOP | Graphics.LEFT);
		             g.drawString("请继续游戏", 51, 45, Graphics.TOP | Graphics.LEFT);
	                
	                }
	            }
	        	else if(this.errorState==2)
	        	{
	                 g.drawString("短信发送失败", 51, 25, Graphics.TOP | Graphics.LEFT);
        	         g.drawString("是否继续发送", 51, 45, Graphics.TOP | Graphics.LEFT);
	            }
	                
	        	if(!this.extraFlag)
	        	{
	                 drawOutlinedText(g,"是",5, 175, 255, 255, 255, 11, 3, 143);
	                 drawOutlinedText(g,"否",187, 175, 255, 255, 255, 11, 3, 143);
	        	}
	        	else
	        	{
	        		drawOutlinedText(g,"返回",171, 175, 255, 255, 255, 11, 3, 143);
	        	}
	        		
	        }
		}break;

		case 28:
		{
			drawBackground(g);
			drawSprites(g);
			drawForeground(g);


		    g.drawImage(this.panelBackground, 25, 18, Graphics.TOP | Graphics.LEFT);
		    
            String talkText;

 
		     talkText = "您好，仅仅需要支付１元短信费用就可以开通后边的地图了哦～（就算再次开始游戏也不会再收费了哦～）";
		     
		      // Map-unlock offer: errorState 2 switches to the failed-send retry text, while the
		      // yes/no labels always show.
		      if(this.errorState==0)
	          {
	             drawWrappedText(g,talkText, 8,33, 34,19);
	          }
	        	
		      else if(this.errorState==2)
	        	{
	                 g.drawString("短信发送失败", 33, 34, Graphics.TOP | Graphics.LEFT);
       	         g.drawString("是否继续发送", 33, 54, Graphics.TOP | Graphics.LEFT);
	            }
	              
			
		         drawOutlinedText(g,"是",5, 175, 255, 255, 255, 11, 3, 143);
	             drawOutlinedText(g,"否",187, 175, 255, 255, 255, 11, 3, 143);

		}break;

		// An unknown phase leaves only the black clear on screen.
		default:
			break;

		}

	}


    /*
    * Routes every key press of a Nokia full-screen game canvas through one state machine. keyPressed
    * records the raw key, then switches on the byte field state to decide which screen reacts; each
    * branch edits fields or calls helpers such as setTargetPosition, spawnEnemy, useItemOnHero or the purchase
    * methods. Most branches end by assigning state, which is how the title, intro, map, in-game menu,
    * settings, battle, dialogue, talk, shop, training, forge, quiz, load and purchase screens hand
    * control to each other. Story progress lives in the flags and itemFlags slots, and the map
    * id together with those slots picks which dialogue range, event or battle comes next. Several
    * fields are shared across screens: money is earned in battles and rewards and spent in the shop,
    * training and forge, and listScroll with selectedIndex drives every scrolling list, so a screen
    * resets them when it opens.
    */


    /**
     * Called by the platform for each press. One switch on state handles the key. An early return
     * and a break out of the labelled switch both end the method, and nothing runs after the
     * switch.
     */
    public final void keyPressed(int keyCode) {
        this.lastKey = keyCode;
        this.keyPending = true;
        // Any nonzero key first moves state -3 or -2 to -1. No case handles -1, so that press does
        // nothing else.
        if ((phase == -3 || phase == -2) && keyCode != 0) {
            phase = -1;
        }
        // The label lets nested switches use break dispatch to drop the press entirely.
        dispatch: switch (phase) {
            case 0:
                // Until introStage reaches 5 the left soft key and select are ignored; after that,
                // either one opens the title menu in state 6.
                if (keyCode != -6 && keyCode != -5 || introStage != 5) {
                    break;
                }
                phase = 6;
                openMainMenu();
                return;
            case 1:
                // Only 5 (53) and select (-5) act on intro pages.
                if (keyCode != KEY_NUM5 && keyCode != -5) {
                    break;
                }
                // skip the scrolling of the current intro page
                if (introScroll < 57) {
                    introWidth = 120;
                    introLimit = 57;
                    introScroll = 57;
                }
                // Because the block above forces the finished values, one press on a scrolling
                // page skips that page entirely. With introScroll 30, the press sets 57 and 120,
                // this test then passes, introPage goes up by one and the counters return to 0. A
                // page with progress 57 but a delay below 120 ignores the press.
                if (introWidth == 120 && introScroll >= 57) {
                    introPage++;
                    introWidth = 0;
                    introScroll = 0;
                    introLimit = 0;
                }
                // Pressing past page 4 starts play: map 4 is entered with setTargetPosition(3, 4, 3),
                // homeMode becomes 1 and the music stops. loadConfig then runs before loadSlots,
                // with state already 5.
                if (introPage > 4) {
                    stage = 4;
                    setTargetPosition(3, 4, (byte) 3);
                    homeMode = 1;
                    if (soundOn) {
                        stopMusic();
                    }
                    phase = 5;
                    loadConfig();
                    loadSlots();
                    return;
                }
                break;
            case 2:
                // The left soft key opens the in-game menu at cursor 0, and the star key toggles
                // viewMode once flags[8] is nonzero. The key still reaches handleCommand
                // afterwards, even though state may already be 9.
                if (keyCode == -6) {
                    phase = 9;
                    menuCursor = 0;
                } else if (keyCode == KEY_STAR && flags[8] != 0) {
                    if (viewMode == 0) {
                        viewMode = 1;
                    } else if (viewMode == 1) {
                        viewMode = 0;
                    }
                }
                handleCommand(keyCode);
                return;
            case 3:
                // A soft key or select returns to state 5 with homeMode 0 and the music stopped.
                if (keyCode != -6 && keyCode != -5) {
                    break;
                }
                homeMode = 0;
                if (soundOn) {
                    stopMusic();
                }
                phase = 5;
                return;
            case 4:
                // The credits ignore keys until creditsDone is 1 and creditsScroll is at least 76.
                // After that, a soft key or select returns to state 5 the same way as state 3.
                if (keyCode != -6 && keyCode != -5 || creditsDone != 1 || creditsScroll < 76) {
                    break;
                }
                homeMode = 0;
                if (soundOn) {
                    stopMusic();
                }
                phase = 5;
                return;
            case 6:
                if (keyCode != -6 && keyCode != -5) {
                    // The left and right arrows move the title cursor and wrap: left from 0 goes
                    // to 5, right from 5 goes to 0. Number keys do nothing here.
                    if (keyCode == -3) {
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = 5;
                            return;
                        }
                        break;
                    }
                    if (keyCode == -4) {
                        menuIndex++;
                        if (menuIndex > 5) {
                            menuIndex = 0;
                            return;
                        }
                    }
                    break;
                }
                // A soft key or select acts on the highlighted title entry.
                switch (menuIndex) {
                    case 0:
                        // New game: the intro starts at page 0 with its counters cleared, then
                        // resetGame runs.
                        phase = 1;
                        introPage = 0;
                        introScroll = 0;
                        introWidth = 0;
                        resetGame();
                        return;
                    case 1:
                        // Continue opens the slot screen only when at least one save exists;
                        // otherwise the press is dropped.
                        if (!saveExists[0] && !saveExists[1]) {
                            break dispatch;
                        }
                        phase = 26;
                        return;
                    case 2:
                        // Entry 2 opens the sound settings (state 10); entries 3 and 4 open states
                        // 7 and 8, which the right soft key closes.
                        phase = 10;
                        return;
                    case 3:
                        phase = 7;
                        return;
                    case 4:
                        phase = 8;
                        return;
                    case 5:
                        // Exit stops the music when sound is on, flags exiting and asks the MIDlet
                        // to destroy itself.
                        if (soundOn) {
                            stopMusic();
                        }
                        exiting = true;
                        game.destroyApp(true);
                        break;
                    default:
                        break;
                }
                return;
            case 7:
            case 8:
                // The right soft key returns from either page to the title menu.
                if (keyCode == -7) {
                    phase = 6;
                    return;
                }
                break;
            case 9:
                if (keyCode == -7) {
                    // The right soft key backs out one level. Page 0 closes the menu back to the
                    // map, and pages 2, 3, 5 and 6 return to page 0. Page 4 first cancels a
                    // pending item choice and returns to page 0 on a second press; page 1 ignores
                    // the key.
                    switch (menuPage) {
                        case 0:
                            phase = 2;
                            menuPage = 0;
                            menuCursor = 0;
                            break;
                        case 1:
                            break;
                        case 2:
                        case 3:
                        case 5:
                        case 6:
                            phase = 9;
                            menuPage = 0;
                            return;
                        case 4:
                            if (itemSelected) {
                                itemSelected = false;
                                return;
                            }
                            phase = 9;
                            menuPage = 0;
                        default:
                            return;
                    }
                    return;
                }
                // The pound key flips statusPage between 0 and 1, and only on page 3.
                if (keyCode == KEY_POUND) {
                    if (menuPage == 3) {
                        if (statusPage == 0) {
                            statusPage = 1;
                            return;
                        }
                        if (statusPage == 1) {
                            statusPage = 0;
                            return;
                        }
                    }
                    break;
                }
                // The nested tests peel off keys in turn. Right or 6 is handled in the innermost
                // block, then left or 4, then down or 8, then up or 2. Select, the left soft key
                // and 5 fall through to the action switch at the end.
                if (keyCode != -6 && keyCode != -5 && keyCode != KEY_NUM5) {
                    if (keyCode != -1 && keyCode != KEY_NUM2) {
                        if (keyCode != -2 && keyCode != KEY_NUM8) {
                            if (keyCode != -3 && keyCode != KEY_NUM4) {
                                if (keyCode != -4 && keyCode != KEY_NUM6) {
                                    break;
                                }
                                // Right flips statusTab on page 3 once the second character
                                // exists. On page 4, with an item chosen, it targets the second
                                // character. On page 5 it flips between save and load.
                                switch (menuPage) {
                                    case 0:
                                        return;
                                    case 2:
                                        return;
                                    case 3:
                                        if (flags[5] != 0) {
                                            if (statusTab == 0) {
                                                statusTab = 1;
                                                return;
                                            }
                                            if (statusTab == 1) {
                                                statusTab = 0;
                                                return;
                                            }
                                        }
                                        break;
                                    case 4:
                                        if (itemSelected && flags[5] != 0) {
                                            itemTarget = 1;
                                            return;
                                        }
                                        break;
                                    case 5:
                                        if (saveChoice == 0) {
                                            saveChoice = 1;
                                            return;
                                        }
                                        if (saveChoice == 1) {
                                            saveChoice = 0;
                                            return;
                                        }
                                        break;
                                    default:
                                        return;
                                }
                                break;
                            }
                            // Left mirrors right: the two-valued toggles flip the same way, but on
                            // page 4 it targets the first character (itemTarget 0).
                            switch (menuPage) {
                                case 0:
                                    return;
                                case 2:
                                    return;
                                case 3:
                                    if (flags[5] != 0) {
                                        if (statusTab == 0) {
                                            statusTab = 1;
                                            return;
                                        }
                                        if (statusTab == 1) {
                                            statusTab = 0;
                                            return;
                                        }
                                    }
                                    break;
                                case 4:
                                    if (itemSelected && flags[5] != 0) {
                                        itemTarget = 0;
                                        return;
                                    }
                                    break;
                                case 5:
                                    if (saveChoice == 0) {
                                        saveChoice = 1;
                                        return;
                                    }
                                    if (saveChoice == 1) {
                                        saveChoice = 0;
                                        return;
                                    }
                                    break;
                                default:
                                    return;
                            }
                            break;
                        }
                        switch (menuPage) {
                            case 0:
                                // Down on page 0 advances the cursor, wrapping 4 to 0, and
                                // switches to page 1.
                                menuCursor++;
                                if (menuCursor > 4) {
                                    menuCursor = 0;
                                }
                                menuPage = 1;
                                return;
                            case 2:
                                // On page 2, down moves the system cursor, wrapping 4 to 0.
                                menuIndex++;
                                if (menuIndex > 4) {
                                    menuIndex = 0;
                                    return;
                                }
                                break;
                            case 3:
                                return;
                            case 4:
                                // Down moves one row and shifts the list by -20 while a next row
                                // exists and no item is chosen. Otherwise it wraps to row 0 with
                                // scroll 20; with 3 items, a press on row 2 returns to row 0.
                                if (selectedIndex < inventory.size() - 1 && !itemSelected) {
                                    listScroll -= 20;
                                    selectedIndex++;
                                    return;
                                }
                                listScroll = 20;
                                selectedIndex = 0;
                                return;
                            case 5:
                                // On the save page, down picks slot 1 and up picks slot 0.
                                saveSlot = 1;
                                return;
                            default:
                                return;
                        }
                        break;
                    }
                    switch (menuPage) {
                        case 0:
                            // Up on page 0 steps the cursor back, wrapping 0 to 4, and switches to
                            // page 1.
                            menuCursor--;
                            if (menuCursor < 0) {
                                menuCursor = 4;
                            }
                            menuPage = 1;
                            return;
                        case 1:
                            return;
                        case 2:
                            menuIndex--;
                            if (menuIndex < 0) {
                                menuIndex = 4;
                                return;
                            }
                            break;
                        case 3:
                            return;
                        case 4:
                            if (selectedIndex > 0 && !itemSelected) {
                                listScroll += 20;
                                selectedIndex--;
                                return;
                            }
                            // Up from row 0 wraps to the last row: with 4 items that is row 3 and
                            // scroll 20 - 3 * 20 = -40.
                            listScroll = 20 - (inventory.size() - 1) * 20;
                            selectedIndex = inventory.size() - 1;
                            return;
                        case 5:
                            saveSlot = 0;
                            return;
                        default:
                            return;
                    }
                    break;
                }
                switch (menuPage) {
                    case 0:
                        // Select on page 0 opens the page for the cursor. 0 opens status on its
                        // first page, and 1 opens items with the list at the top and nothing
                        // chosen. 2 opens the save page with save chosen, 3 opens page 6 and 4
                        // opens the system page 2.
                        if (menuCursor == 0) {
                            menuPage = 3;
                            statusPage = 0;
                            return;
                        }
                        if (menuCursor == 1) {
                            menuPage = 4;
                            listScroll = 20;
                            selectedIndex = 0;
                            itemSelected = false;
                            return;
                        }
                        if (menuCursor == 2) {
                            menuPage = 5;
                            saveChoice = 0;
                            return;
                        }
                        if (menuCursor == 3) {
                            menuPage = 6;
                            return;
                        }
                        if (menuCursor == 4) {
                            menuPage = 2;
                            break;
                        }
                        break dispatch;
                    case 1:
                        break;
                    case 2:
                        // On the system page, 0 goes back to the map, 1 opens the sound settings
                        // (state 12), and 2 and 3 open states 11 and 13. 4 quits to state 5 after
                        // stopping the music, calling resetGame and then resetState.
                        switch (menuIndex) {
                            case 0:
                                phase = 2;
                                menuPage = 0;
                                return;
                            case 1:
                                phase = 12;
                                return;
                            case 2:
                                phase = 11;
                                return;
                            case 3:
                                phase = 13;
                                return;
                            case 4:
                                homeMode = 0;
                                if (soundOn) {
                                    stopMusic();
                                }
                                phase = 5;
                                resetGame();
                                resetState();
                                break;
                            default:
                                break;
                        }
                        return;
                    case 3:
                        return;
                    case 4:
                        // The first select only marks the highlighted item as chosen, and does
                        // nothing on an empty list; the second select applies it to the character
                        // in itemTarget.
                        if (!itemSelected) {
                            if (inventory.size() > 0) {
                                itemSelected = true;
                                return;
                            }
                            break dispatch;
                        }
                        if (itemTarget == 0) {
                            useItemOnHero();
                        } else if (itemTarget == 1) {
                            useItemOnPartner();
                        }
                        // drop the entry once its count is used up
                        if (itemCounts[((int[]) inventory.elementAt(selectedIndex))[0]] <= 0) {
                            inventory.removeElementAt(selectedIndex);
                            // Removal shifts later entries up. When the removed row was not the
                            // first and itemSelected is still set, the cursor steps back one row
                            // with the matching +20 scroll. Using up the last of 3 entries at row
                            // 2 leaves row 1 and scroll 0.
                            if (selectedIndex > 0 && itemSelected) {
                                listScroll += 20;
                                selectedIndex--;
                            }
                        }
                        itemSelected = false;
                        return;
                    case 5:
                        // Saving stamps the chosen slot with today's year, zero-based month and
                        // day, and enters state 24; a slot other than 0 or 1 drops the press.
                        if (saveChoice == 0) {
                            phase = 24;
                            if (saveSlot == 0) {
                                savedYears[0] = calendar.get(Calendar.YEAR);
                                savedMonths[0] = (byte) calendar.get(Calendar.MONTH);
                                savedDays[0] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
                                return;
                            }
                            if (saveSlot == 1) {
                                savedYears[1] = calendar.get(Calendar.YEAR);
                                savedMonths[1] = (byte) calendar.get(Calendar.MONTH);
                                savedDays[1] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
                                return;
                            }
                            break dispatch;
                        }
                        // Loading enters state 25 only for a slot that holds a save.
                        if (saveChoice == 1) {
                            if (saveSlot == 0 && saveExists[0]) {
                                phase = 25;
                            }
                            if (saveSlot == 1 && saveExists[1]) {
                                phase = 25;
                                return;
                            }
                        }
                        break dispatch;
                    case 6:
                        // Select on page 6 returns to page 0.
                        phase = 9;
                        menuPage = 0;
                    default:
                        return;
                }
                return;
            case 10:
                // Left or 4 turns sound on and right or 6 turns it off; the choice takes effect
                // only when the right soft key leaves the screen.
                if (keyCode != -3 && keyCode != KEY_NUM4) {
                    if (keyCode == -4 || keyCode == KEY_NUM6) {
                        soundOn = false;
                    }
                } else {
                    soundOn = true;
                }
                // Leaving always stops the current music, restarts track 0 when sound is on,
                // returns to the title and stores the setting with saveSettings.
                if (keyCode == -7) {
                    phase = 6;
                    if (!soundOn) {
                        stopMusic();
                    } else {
                        stopMusic();
                        playMusic(0);
                    }
                    saveSettings();
                    return;
                }
                break;
            case 11:
            // The right soft key returns from states 11 and 13 to the system page.
            case 13:
                if (keyCode == -7) {
                    phase = 9;
                    menuPage = 2;
                    return;
                }
                break;
            case 12:
                if (keyCode != -3 && keyCode != KEY_NUM4) {
                    if (keyCode == -4 || keyCode == KEY_NUM6) {
                        soundOn = false;
                    }
                } else {
                    soundOn = true;
                }
                // Leaving the in-game settings restarts the map's track when sound is on; map 24
                // plays track 2 and map 27 track 0. It then returns to the system page and stores
                // the setting.
                if (keyCode == -7) {
                    phase = 9;
                    if (!soundOn) {
                        stopMusic();
                    } else {
                        switch (stage) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 21:
                            case 22:
                            case 28:
                                if (soundOn) {
                                    stopMusic();
                                    playMusic(1);
                                }
                                break;
                            case 20:
                            case 23:
                            case 24:
                            case 25:
                            case 26:
                                if (soundOn) {
                                    stopMusic();
                                    playMusic(2);
                                }
                                break;
                            case 27:
                                if (soundOn) {
                                    stopMusic();
                                    playMusic(0);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    menuPage = 2;
                    saveSettings();
                }
                break;
            case 14:
                // In battle, the right soft key backs out of the current sub-screen.
                if (keyCode == -7) {
                    switch (attackPhase) {
                        case 2:
                            // Backing out of target choice returns to the command menu; backing
                            // out of skill target choice (state 6) returns to the skill list.
                            if (battlePhase == 1) {
                                attackPhase = 0;
                                return;
                            }
                            if (battlePhase == 6) {
                                attackPhase = 3;
                                battlePhase = 0;
                                return;
                            }
                            break dispatch;
                        case 3:
                            // Closing the skill list returns to the command menu.
                            attackPhase = 0;
                            itemSelected = false;
                            return;
                        case 4:
                            // With an item already used, backing out passes the turn. From the
                            // first character it goes to the second when flags[5] is set,
                            // otherwise to battlePhase 3. After the second character, column 2 of
                            // all three effectPool rows becomes -1 and battlePhase goes to 3.
                            if (confirmPending) {
                                if (actingHero == 0) {
                                    if (flags[5] != 0) {
                                        actingHero = 1;
                                        if (enemiesLeft > 0) {
                                            attackPhase = 0;
                                        }
                                        actionTimer = 0;
                                    } else {
                                        attackPhase = 2;
                                        battlePhase = 3;
                                    }
                                    commandCursor = 0;
                                } else if (actingHero == 1) {
                                    for (int i = 0; i < 3; i++) {
                                        effectPool[i][2] = -1;
                                    }
                                    attackPhase = 2;
                                    battlePhase = 3;
                                }
                                confirmPending = false;
                                return;
                            }
                            // Otherwise the item list simply closes and any pending choice is
                            // cancelled.
                            attackPhase = 0;
                            itemSelected = false;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // Keys are peeled in the same order as in the menu: right first, then left, down
                // and up, while select, 5 and the left soft key reach the action switch. The arrow
                // keys set the item target in any sub-screen, but the digit keys 4 and 6 only on
                // the item list.
                if (keyCode != -5 && keyCode != KEY_NUM5 && keyCode != -6) {
                    if (keyCode != -1 && keyCode != KEY_NUM2) {
                        if (keyCode != -2 && keyCode != KEY_NUM8) {
                            if (keyCode != -3 && (keyCode != KEY_NUM4 || attackPhase != 4)) {
                                if (keyCode != -4 && (keyCode != KEY_NUM6 || attackPhase != 4) || !itemSelected || flags[5] == 0) {
                                    break;
                                }
                                itemTarget = 1;
                                return;
                            }
                            if (itemSelected && flags[5] != 0) {
                                itemTarget = 0;
                                return;
                            }
                            break;
                        }
                        switch (attackPhase) {
                            case 0:
                                // Down moves the command cursor, wrapping 3 to 0, only while
                                // canNavigate is true; it also sets attackPhase to 1.
                                if (canNavigate) {
                                    commandCursor++;
                                    if (commandCursor > 3) {
                                        commandCursor = 0;
                                    }
                                    attackPhase = 1;
                                    return;
                                }
                                break;
                            case 2:
                                // Down targets enemy slot 1 only during target choice (state 1 or
                                // 6) and only while both enemies are alive.
                                if (battlePhase != 1 && battlePhase != 6 || enemiesLeft != 2) {
                                    break;
                                }
                                activeUnit = 1;
                                return;
                            case 3:
                                if (actingHero == 0) {
                                    // Down through a skill list uses the acting character's skill
                                    // count and wraps to row 0 at the last row; with 3 skills it
                                    // goes from row 2 back to 0.
                                    if (selectedIndex < heroSkillCount - 1) {
                                        listScroll -= 20;
                                        selectedIndex++;
                                        return;
                                    }
                                    listScroll = 20;
                                    selectedIndex = 0;
                                    return;
                                }
                                if (actingHero == 1) {
                                    if (selectedIndex < partnerSkillCount - 1) {
                                        listScroll -= 20;
                                        selectedIndex++;
                                        return;
                                    }
                                    listScroll = 20;
                                    selectedIndex = 0;
                                    return;
                                }
                                break;
                            case 4:
                                // Down through the battle item list wraps to the top the same way,
                                // without the chosen-item test used in the menu.
                                if (selectedIndex < inventory.size() - 1) {
                                    listScroll -= 20;
                                    selectedIndex++;
                                    return;
                                }
                                listScroll = 20;
                                selectedIndex = 0;
                                return;
                            default:
                                return;
                        }
                        break;
                    }
                    switch (attackPhase) {
                        case 0:
                            // Up moves the command cursor, wrapping 0 to 3, under the same
                            // canNavigate rule.
                            if (canNavigate) {
                                commandCursor--;
                                if (commandCursor < 0) {
                                    commandCursor = 3;
                                }
                                attackPhase = 1;
                                return;
                            }
                            break;
                        case 2:
                            // Up targets slot 0 only if that enemy is still present.
                            if (battlePhase != 1 && battlePhase != 6 || unitStats[0][2] == -1) {
                                break;
                            }
                            activeUnit = 0;
                            return;
                        case 3:
                            if (actingHero == 0) {
                                if (selectedIndex > 0) {
                                    listScroll += 20;
                                    selectedIndex--;
                                    return;
                                }
                                // Up from the first skill wraps to the last: with 4 skills that is
                                // row 3 and scroll -40.
                                listScroll = 20 - (heroSkillCount - 1) * 20;
                                selectedIndex = heroSkillCount - 1;
                                return;
                            }
                            if (actingHero == 1) {
                                if (selectedIndex > 0) {
                                    listScroll += 20;
                                    selectedIndex--;
                                    return;
                                }
                                listScroll = 20 - (partnerSkillCount - 1) * 20;
                                selectedIndex = partnerSkillCount - 1;
                                return;
                            }
                            break;
                        case 4:
                            if (selectedIndex > 0) {
                                listScroll += 20;
                                selectedIndex--;
                                return;
                            }
                            listScroll = 20 - (inventory.size() - 1) * 20;
                            selectedIndex = inventory.size() - 1;
                            return;
                        default:
                            return;
                    }
                    break;
                }
                switch (attackPhase) {
                    case 0:
                        // Cursor 0 starts target choice at battlePhase 0 with a blink counter of
                        // 6. It aims at slot 0 if that slot holds an enemy, else at slot 1.
                        if (commandCursor == 0) {
                            attackPhase = 2;
                            battlePhase = 0;
                            hitCount = 6;
                            hitFrame = 0;
                            if (unitStats[0][2] != -1) {
                                activeUnit = 0;
                                return;
                            }
                            activeUnit = 1;
                            return;
                        }
                        if (commandCursor == 1) {
                            // Cursors 1 and 2 open the skill or item list with the list at the
                            // top; the item list also clears both item flags.
                            attackPhase = 3;
                            listScroll = 20;
                            selectedIndex = 0;
                            return;
                        }
                        if (commandCursor == 2) {
                            attackPhase = 4;
                            listScroll = 20;
                            selectedIndex = 0;
                            itemSelected = false;
                            confirmPending = false;
                            return;
                        }
                        if (commandCursor == 3) {
                            // story battles cannot be fled
                            if (stage == 9 && flags[5] < 3 || stage == 21 && flags[17] < 7 || stage == 27) {
                                return;
                            }
                            // Without messageSent, the first four attempts in a battle roll
                            // randomBelow(10) and are counted. From the fifth attempt on, and always
                            // with messageSent, fleeRoll is 1.
                            attackPhase = 5;
                            if (!messageSent) {
                                if (fleeAttempts < 4) {
                                    fleeRoll = randomBelow(10);
                                    fleeAttempts++;
                                    return;
                                }
                                fleeRoll = 1;
                                return;
                            }
                            fleeRoll = 1;
                            return;
                        }
                        break;
                    case 2:
                        // Confirming a target starts the attack animation at frame 0.
                        if (battlePhase == 1) {
                            battlePhase = 2;
                            enemyWait = 0;
                            attackStarted = true;
                            return;
                        }
                        if (battlePhase == 4) {
                            for (int i = 0; i < 2; i++) {
                                unitStats[i][2] = -1;
                            }
                            if (stage == 9 && flags[5] == 2) {
                                dialogStart = 6;
                                dialogEnd = 13;
                                speakerIndex = 0;
                                dialogMode = 2;
                                phase = 15;
                                flags[5] = 3;
                            } else if (stage == 21 && flags[17] == 6) {
                                dialogStart = 14;
                                dialogEnd = 17;
                                speakerIndex = 0;
                                dialogMode = 2;
                                phase = 15;
                                for (int i = 0; i < 11; i++) {
                                    int objectIndex = activeIds[i];
                                    if (eventTable[objectIndex][2] != -1 && eventTable[objectIndex][3] == 0) {
                                        eventTable[objectIndex][2] = -1;
                                    }
                                    itemFlags[19] = 1;
                                }
                                flags[17] = 7;
                            } else if (stage == 27) {
                                if (flags[25] == 0) {
                                    dialogStart = 17;
                                    dialogEnd = 17;
                                } else if (flags[25] == 1) {
                                    dialogStart = 12;
                                    dialogEnd = 14;
                                }
                                speakerIndex = 0;
                                dialogMode = 2;
                                phase = 15;
                                flags[28] = 1;
                            } else {
                                // Ordinary wins open the quiz (state 23) when level is 10,
                                // 13, 16 or 19 and the quiz has not opened before. Since
                                // quizPlayed is never cleared here, this path opens it at most
                                // once.
                                if (level != 10 && level != 13 && level != 16 && level != 19 || quizPlayed) {
                                    phase = 2;
                                } else {
                                    phase = 23;
                                    quizPlayed = true;
                                }
                                damageFrame = 0;
                            }
                            for (int i = 0; i < 2; i++) {
                                unitStats[i][2] = -1;
                            }
                            // Restores the map music after the victory track, with the same map
                            // grouping used when leaving the in-game settings.
                            switch (stage) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                case 16:
                                case 17:
                                case 18:
                                case 19:
                                case 21:
                                case 22:
                                case 28:
                                    if (soundOn) {
                                        stopMusic();
                                        playMusic(1);
                                    }
                                    break;
                                case 20:
                                case 23:
                                case 24:
                                case 25:
                                case 26:
                                    if (soundOn) {
                                        stopMusic();
                                        playMusic(2);
                                    }
                                    break;
                                case 27:
                                    if (soundOn) {
                                        stopMusic();
                                        playMusic(0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Resets the battle sub-screen fields, so the next battle starts on
                            // the command menu with no flee attempts counted.
                            commandCursor = 0;
                            fleeAttempts = 0;
                            attackPhase = 0;
                            fleeMessageTimer = 0;
                            fleeRoll = 0;
                            battlePhase = 0;
                            return;
                        }
                        if (battlePhase == 6) {
                            // Confirming a skill target starts the skill (state 5) and resets
                            // column 16 of that enemy.
                            battlePhase = 5;
                            unitStats[activeUnit][16] = 0;
                            return;
                        }
                        if (battlePhase == 7) {
                            // After a hit that defeated the target, its money is added and its
                            // slot is emptied. The target moves to the other slot according to
                            // column 22, and enemiesLeft drops by one.
                            if (enemyDefeated) {
                                money += unitStats[activeUnit][14];
                                unitStats[activeUnit][2] = -1;
                                if (unitStats[activeUnit][22] == 0) {
                                    activeUnit = 1;
                                } else if (unitStats[activeUnit][22] == 1) {
                                    activeUnit = 0;
                                }
                                enemiesLeft--;
                                // The last defeat switches to battlePhase 4 and plays victory
                                // track 4. Otherwise the turn passes to the second character when
                                // flags[5] is set, or to battlePhase 3.
                                if (enemiesLeft <= 0) {
                                    battlePhase = 4;
                                    if (soundOn) {
                                        stopMusic();
                                        playMusic(4);
                                    }
                                } else {
                                    if (flags[5] != 0) {
                                        actingHero = 1;
                                        if (enemiesLeft > 0) {
                                            attackPhase = 0;
                                        }
                                        actionTimer = 0;
                                    } else {
                                        battlePhase = 3;
                                    }
                                    enemyDefeated = false;
                                }
                            } else if (flags[5] != 0) {
                                actingHero = 1;
                                if (enemiesLeft > 0) {
                                    attackPhase = 0;
                                }
                                actionTimer = 0;
                            } else {
                                battlePhase = 3;
                                if (enemyCount == 2 && unitStats[0][2] != -1) {
                                    enemyWait = 0;
                                }
                            }
                            commandCursor = 0;
                            return;
                        }
                        break;
                    case 3:
                        // Second-character skills of type 0 or 2 and first-character skills of
                        // type 1 or 3 act on the current target without a targeting step. A
                        // first-character skill of type 3 needs full energy instead of its listed
                        // cost. If energy is short the list stays open, though the skill counters
                        // below are still reset.
                        if (actingHero == 1 && slotsB[selectedIndex][3] == 0 || actingHero == 1 && slotsB[selectedIndex][3] == 2 || actingHero == 0 && slotsA[selectedIndex][3] == 1
                                || actingHero == 0 && slotsA[selectedIndex][3] == 3) {
                            if (actingHero == 0) {
                                if (slotsA[selectedIndex][3] != 3) {
                                    if (heroEnergy >= heroEnergyCosts[slotsA[selectedIndex][4]]) {
                                        attackPhase = 2;
                                        battlePhase = 5;
                                        unitStats[activeUnit][16] = 0;
                                    }
                                } else if (heroEnergy == heroEnergyMax) {
                                    attackPhase = 2;
                                    battlePhase = 5;
                                    unitStats[activeUnit][16] = 0;
                                }
                            } else if (actingHero == 1 && partnerEnergy >= partnerEnergyCosts[slotsB[selectedIndex][4]]) {
                                attackPhase = 2;
                                battlePhase = 5;
                                unitStats[activeUnit][16] = 0;
                            }
                            skillFrame = 0;
                            specialStep = 0;
                            specialFrame = 0;
                            chargeCount = 0;
                            impactFrame = 0;
                            flyEffectY = 0;
                            return;
                        }
                        // Other skills go to target choice (state 6), defaulting to the first live
                        // enemy slot, when the acting character has enough energy; otherwise the
                        // press does nothing.
                        if (actingHero == 0) {
                            if (heroEnergy >= heroEnergyCosts[slotsA[selectedIndex][4]]) {
                                attackPhase = 2;
                                battlePhase = 6;
                                if (unitStats[0][2] != -1) {
                                    activeUnit = 0;
                                } else {
                                    activeUnit = 1;
                                }
                                drawMode = 0;
                                skillFrame = 0;
                                specialStep = 0;
                                specialFrame = 0;
                                chargeCount = 0;
                                impactFrame = 0;
                                flyEffectY = 0;
                                return;
                            }
                            break;
                        }
                        if (actingHero == 1 && partnerEnergy >= partnerEnergyCosts[slotsB[selectedIndex][4]]) {
                            attackPhase = 2;
                            battlePhase = 6;
                            if (unitStats[0][2] != -1) {
                                activeUnit = 0;
                            } else {
                                activeUnit = 1;
                            }
                            drawMode = 0;
                            skillFrame = 0;
                            specialStep = 0;
                            specialFrame = 0;
                            chargeCount = 0;
                            impactFrame = 0;
                            flyEffectY = 0;
                            return;
                        }
                        break;
                    case 4:
                        // The battle item list works like the menu one: the first select marks the
                        // item, the second applies it.
                        if (!itemSelected) {
                            if (inventory.size() > 0) {
                                itemSelected = true;
                                return;
                            }
                            break;
                        }
                        if (itemTarget == 0) {
                            useItemOnHero();
                        } else if (itemTarget == 1) {
                            useItemOnPartner();
                        }
                        // An entry whose count reaches 0 is removed, so the list keeps only owned
                        // items.
                        if (itemCounts[((int[]) inventory.elementAt(selectedIndex))[0]] <= 0) {
                            inventory.removeElementAt(selectedIndex);
                            if (selectedIndex > 0 && !itemSelected) {
                                listScroll += 20;
                                selectedIndex--;
                            }
                        }
                        itemSelected = false;
                        // Using an item ends the turn. The first character hands over to the
                        // second when flags[5] is set; otherwise the party's turn ends at
                        // battlePhase 3 with enemyWait 0.
                        if (actingHero == 0) {
                            if (flags[5] != 0) {
                                actingHero = 1;
                                if (enemiesLeft > 0) {
                                    attackPhase = 0;
                                }
                                actionTimer = 0;
                            } else {
                                attackPhase = 2;
                                battlePhase = 3;
                                enemyWait = 0;
                            }
                        } else if (actingHero == 1) {
                            attackPhase = 2;
                            battlePhase = 3;
                            enemyWait = 0;
                        }
                        commandCursor = 0;
                        return;
                    default:
                        return;
                }
                break;
            case 15:
                if (keyCode != KEY_NUM5 && keyCode != -5) {
                    break;
                }
                // Each press of 5 or select advances one line.
                dialogStart++;
                if (stage == 21) {
                    if (dialogStart != 9 && dialogStart != 11 && dialogStart != 13) {
                        dialogSide = 0;
                    } else {
                        dialogSide = 1;
                    }
                } else if (stage == 27) {
                    if (dialogStart != 0 && dialogStart != 4 && dialogStart != 5 && dialogStart != 7 && dialogStart != 8 && dialogStart != 11 && dialogStart != 15) {
                        dialogSide = 0;
                    } else {
                        dialogSide = 1;
                    }
                } else if (stage == 19) {
                    if (dialogStart == 5) {
                        speakerIndex = 1;
                    } else {
                        speakerIndex = 0;
                    }
                } else {
                    if (stage == 12 && flags[18] == 1) {
                        if (dialogStart != 0 && dialogStart != 2 && dialogStart != 4) {
                            if (dialogStart == 1 || dialogStart == 3 || dialogStart == 5) {
                                portraitId = 3;
                            }
                        } else {
                            portraitId = 2;
                        }
                    } else if (stage == 10) {
                        if (dialogStart != 10 && dialogStart != 12 && dialogStart != 13 && dialogStart != 15) {
                            if (dialogStart == 11) {
                                portraitId = 10;
                            }
                        } else {
                            portraitId = 2;
                        }
                    }
                    dialogSide = 0;
                }
                // the dialogue is over: continue with what the map's story step asks for
                if (dialogStart >= dialogEnd) {
                    // Map 9 before step 2 starts a two-enemy battle: battle music, spawnEnemy(1,
                    // 10, 70, 0) and spawnEnemy(1, 10, 120, 1), and every battle counter reset.
                    // The loop hides each live kind-13 object and marks flags[5] as 2.
                    if (stage == 9 && flags[5] < 2) {
                        if (soundOn) {
                            stopMusic();
                            playMusic(3);
                        }
                        phase = 14;
                        attackStarted = false;
                        spawnEnemy(1, 10, 70, 0);
                        spawnEnemy(1, 10, 120, 1);
                        canNavigate = false;
                        wipePattern = (byte) randomBelow(4);
                        wipeHeight = 0;
                        wipeWidth = 0;
                        wipeBlocks = 4;
                        attackPhase = 0;
                        commandCursor = 0;
                        actingHero = 0;
                        battlePhase = 0;
                        enemyCount = 2;
                        enemiesLeft = 2;
                        panelOffset = 0;
                        absorbAttempts = 0;
                        for (int i = 0; i < 11; i++) {
                            int objectIndex = activeIds[i];
                            if (eventTable[objectIndex][2] != -1 && eventTable[objectIndex][3] == 13) {
                                eventTable[objectIndex][2] = -1;
                                flags[5] = 2;
                            }
                        }
                        return;
                    }
                    if (stage == 10) {
                        if (flags[7] == 1) {
                            phase = 18;
                            return;
                        }
                        if (flags[29] == 1) {
                            dialogStart = 6;
                            dialogEnd = 8;
                            speakerIndex = 0;
                            dialogMode = 2;
                            phase = 15;
                            flags[29] = 2;
                            return;
                        }
                        if (flags[29] == 2) {
                            dialogStart = 8;
                            dialogEnd = 10;
                            speakerIndex = 0;
                            portraitId = 10;
                            dialogMode = 0;
                            phase = 15;
                            flags[29] = 3;
                            return;
                        }
                        if (flags[29] == 4) {
                            dialogStart = 14;
                            dialogEnd = 16;
                            speakerIndex = 1;
                            portraitId = 9;
                            dialogMode = 0;
                            phase = 15;
                            flags[29] = 5;
                            return;
                        }
                        if (flags[29] == 5) {
                            phase = 2;
                            flags[31] = 3;
                            return;
                        }
                        phase = 2;
                        return;
                    }
                    // Maps 11 and 16 at step 1 move to the event state.
                    if (stage == 11 && flags[10] == 1 || stage == 16 && flags[12] == 1) {
                        phase = 18;
                        return;
                    }
                    if (stage == 13) {
                        if (itemFlags[19] == 0) {
                            if (flags[11] == 1) {
                                dialogStart = 1;
                                dialogEnd = 4;
                                speakerIndex = 0;
                                dialogMode = 2;
                                phase = 15;
                                flags[11] = 2;
                                flags[9]++;
                                return;
                            }
                            if (flags[11] == 2) {
                                phase = 18;
                                flags[11] = 3;
                                return;
                            }
                            phase = 2;
                            return;
                        }
                        if (itemFlags[19] == 1) {
                            phase = 2;
                            return;
                        }
                        break;
                    }
                    if (stage == 17) {
                        if (flags[13] < 4) {
                            phase = 18;
                            flags[13]++;
                            return;
                        }
                        phase = 2;
                        return;
                    }
                    if (stage == 19) {
                        // Map 19 goes to the event state at step 0 and back to the map at step 1.
                        // At step 3 it grants the reward once: state 19 with its texts, 1000
                        // money, one more of item 8, and step 4.
                        if (flags[32] == 0) {
                            phase = 18;
                            return;
                        }
                        if (flags[32] == 1) {
                            phase = 2;
                            return;
                        }
                        if (flags[32] == 3) {
                            dialogText = "\u9b42\u6676\uff11\uff10\uff10\uff10";
                            dialogSubtext = "\u653b\u51fb\u4e4b\u77f3\uff0a\uff11";
                            phase = 19;
                            dialogType = 1;
                            money += 1000;
                            flags[32] = 4;
                            // A new inventory entry is added only when no item 8 is owned, so ids
                            // stay unique in the list.
                            if (itemCounts[8] == 0) {
                                int[] entry = {8};
                                inventory.addElement(entry);
                            }
                            itemCounts[8]++;
                            return;
                        }
                        phase = 2;
                        return;
                    }
                    if (stage == 22) {
                        if (flags[15] == 1) {
                            dialogStart = 4;
                            dialogEnd = 6;
                            speakerIndex = 0;
                            dialogMode = 2;
                            phase = 15;
                            flags[15] = 2;
                            return;
                        }
                        phase = 2;
                        flags[15] = 3;
                        return;
                    }
                    if (stage == 20) {
                        // Map 20 at step 1 goes to the event state and sets step 2.
                        if (flags[16] == 1) {
                            phase = 18;
                            flags[16] = 2;
                            return;
                        }
                        phase = 2;
                        return;
                    }
                    if (stage == 21) {
                        if (flags[17] == 1) {
                            phase = 18;
                            flags[17] = 2;
                            return;
                        }
                        if (flags[17] == 3) {
                            dialogStart = 7;
                            dialogEnd = 7;
                            speakerIndex = 2;
                            dialogMode = 0;
                            phase = 15;
                            flags[17] = 4;
                            return;
                        }
                        if (flags[17] != 4 && flags[17] != 7) {
                            if (flags[17] == 5) {
                                if (soundOn) {
                                    stopMusic();
                                    playMusic(3);
                                }
                                phase = 14;
                                attackStarted = false;
                                spawnEnemy(13, 10, 100, 0);
                                canNavigate = false;
                                wipePattern = (byte) randomBelow(4);
                                wipeHeight = 0;
                                wipeWidth = 0;
                                wipeBlocks = 4;
                                attackPhase = 0;
                                commandCursor = 0;
                                actingHero = 0;
                                battlePhase = 0;
                                enemyCount = 1;
                                enemiesLeft = 1;
                                panelOffset = 0;
                                flags[17] = 6;
                                questStep = 11;
                                absorbAttempts = 0;
                                return;
                            }
                            break;
                        }
                        phase = 2;
                        return;
                    }
                    if (stage == 12) {
                        if (flags[18] == 1) {
                            dialogStart = 6;
                            dialogEnd = 9;
                            speakerIndex = 0;
                            dialogMode = 2;
                            phase = 15;
                            flags[18] = 2;
                            return;
                        }
                        if (flags[18] != 2 && flags[20] != 1) {
                            phase = 2;
                            return;
                        }
                        phase = 2;
                        return;
                    }
                    if (stage == 23) {
                        // Map 23 returns to the map only at flags[21] 1; otherwise state
                        // stays 15.
                        if (flags[21] == 1) {
                            phase = 2;
                            return;
                        }
                        break;
                    }
                    if (stage != 24 && stage != 25) {
                        if (stage == 26) {
                            // Map 26 branches on flags[25]. With 1, steps 1 and 2 go to the
                            // event state and step 3 returns to the map. With 0, step 1 goes to
                            // the event state and becomes 2; anything else returns to the map.
                            if (flags[25] == 1) {
                                if (flags[26] != 1 && flags[26] != 2) {
                                    if (flags[26] == 3) {
                                        phase = 2;
                                        return;
                                    }
                                    break;
                                }
                                phase = 18;
                                return;
                            }
                            if (flags[25] == 0) {
                                if (flags[26] == 1) {
                                    phase = 18;
                                    flags[26] = 2;
                                    return;
                                }
                                phase = 2;
                                return;
                            }
                            break;
                        }
                        if (stage == 27) {
                            // Map 27 at step 1 goes to the event state and sets step 2. Ending at
                            // step 4 with flags[25] 0, or at step 2 with flags[25] 1,
                            // sets gameCleared before returning to the map.
                            if (flags[28] == 1) {
                                phase = 18;
                                flags[28] = 2;
                                return;
                            }
                            if (flags[28] == 4 && flags[25] == 0 || flags[28] == 2 && flags[25] == 1) {
                                phase = 2;
                                gameCleared = true;
                                return;
                            }
                            phase = 2;
                            return;
                        }
                        if (stage == 14) {
                            // Map 14 looks at every live object. A kind-9 object at flags[30]
                            // 1 goes to the event state and sets step 2 once flags[29] is at
                            // least 3, otherwise it returns to the map; a kind-10 object returns
                            // to the map. A later object in activeIds overrides an earlier one's
                            // choice.
                            for (int i = 0; i < 11; i++) {
                                int objectIndex = activeIds[i];
                                if (eventTable[objectIndex][2] != -1) {
                                    if (eventTable[objectIndex][3] == 9) {
                                        if (flags[30] == 1) {
                                            if (flags[29] >= 3) {
                                                phase = 18;
                                                flags[30] = 2;
                                            } else {
                                                phase = 2;
                                            }
                                        } else {
                                            phase = 2;
                                        }
                                    } else if (eventTable[objectIndex][3] == 10) {
                                        phase = 2;
                                    }
                                }
                            }
                            return;
                        }
                        phase = 2;
                        return;
                    }
                    if (flags[22] != 2) {
                        phase = 2;
                        return;
                    }
                    dialogStart = 3;
                    dialogEnd = 5;
                    speakerIndex = 0;
                    dialogMode = 2;
                    phase = 15;
                    flags[22] = 3;
                    return;
                }
                break;
            case 16:
                // Up and down move the talk cursor over 0 to 2; select, 5 or the left soft key act
                // on it.
                if (keyCode != -1 && keyCode != KEY_NUM2) {
                    if (keyCode != -2 && keyCode != KEY_NUM8) {
                        if (keyCode != -6 && keyCode != -5 && keyCode != KEY_NUM5) {
                            break;
                        }
                        switch (talkChoice) {
                            case 0:
                                // Talking scans all 11 ordered objects and applies the map's
                                // dialogue for every live object not of kind 14. A break only
                                // leaves the map switch and continue moves on, so the setup of the
                                // last matching object stands.
                                for (int i = 0; i < 11; i++) {
                                    int objectIndex = activeIds[i];
                                    if (eventTable[objectIndex][2] != -1 && eventTable[objectIndex][3] != 14) {
                                        switch (stage) {
                                            case 2:
                                                dialogStart = 0;
                                                dialogEnd = 0;
                                                speakerIndex = 0;
                                                dialogMode = 0;
                                                phase = 15;
                                                break;
                                            case 3:
                                                dialogStart = 0;
                                                dialogEnd = 0;
                                                speakerIndex = 0;
                                                dialogMode = 0;
                                                phase = 15;
                                                break;
                                            case 5:
                                                switch (eventTable[objectIndex][3]) {
                                                    case 6:
                                                        if (flags[1] == 0) {
                                                            dialogStart = 0;
                                                            dialogEnd = 8;
                                                            speakerIndex = 0;
                                                            flags[1] = 1;
                                                            questStep = 1;
                                                        } else if (flags[1] != 1 && flags[1] != 3) {
                                                            if (flags[1] == 2) {
                                                                dialogStart = 9;
                                                                dialogEnd = 11;
                                                                speakerIndex = 0;
                                                                flags[1] = 3;
                                                                if (itemCounts[8] == 0) {
                                                                    int[] entry = {8};
                                                                    inventory.addElement(entry);
                                                                }
                                                                itemCounts[8]++;
                                                            }
                                                        } else {
                                                            dialogStart = 8;
                                                            dialogEnd = 8;
                                                            speakerIndex = 0;
                                                        }
                                                        dialogMode = 0;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                phase = 15;
                                                break;
                                            case 13:
                                                switch (eventTable[objectIndex][3]) {
                                                    case 6:
                                                        if (flags[11] == 0) {
                                                            dialogStart = 0;
                                                            dialogEnd = 0;
                                                            speakerIndex = 0;
                                                            dialogMode = 0;
                                                            flags[11] = 1;
                                                        } else if (flags[11] >= 3) {
                                                            dialogStart = 4;
                                                            dialogEnd = 4;
                                                            speakerIndex = 0;
                                                            dialogMode = 0;
                                                        }
                                                        if (itemFlags[19] == 1) {
                                                            if (flags[19] == 0) {
                                                                dialogStart = 8;
                                                                dialogEnd = 16;
                                                                speakerIndex = 0;
                                                                dialogMode = 0;
                                                                flags[19] = 1;
                                                            } else if (flags[19] == 1) {
                                                                dialogStart = 4;
                                                                dialogEnd = 4;
                                                                speakerIndex = 0;
                                                                dialogMode = 0;
                                                            }
                                                        }
                                                        phase = 15;
                                                        continue;
                                                    default:
                                                        continue;
                                                }
                                            case 14:
                                                switch (eventTable[objectIndex][3]) {
                                                    case 9:
                                                        if (choice == 1) {
                                                            if (flags[30] == 0) {
                                                                if (flags[29] >= 3) {
                                                                    dialogStart = 1;
                                                                    dialogEnd = 1;
                                                                    speakerIndex = 1;
                                                                    dialogMode = 0;
                                                                    phase = 15;
                                                                    flags[30] = 1;
                                                                    continue;
                                                                }
                                                                dialogStart = 0;
                                                                dialogEnd = 0;
                                                                speakerIndex = 0;
                                                                dialogMode = 0;
                                                                phase = 15;
                                                                continue;
                                                            }
                                                            dialogStart = 0;
                                                            dialogEnd = 0;
                                                            speakerIndex = 0;
                                                            dialogMode = 0;
                                                            phase = 15;
                                                        }
                                                        continue;
                                                    case 10:
                                                        if (choice == 2) {
                                                            dialogStart = 4;
                                                            dialogEnd = 4;
                                                            speakerIndex = 0;
                                                            dialogMode = 0;
                                                            phase = 15;
                                                        }
                                                        continue;
                                                    default:
                                                        continue;
                                                }
                                            default:
                                                break;
                                        }
                                    }
                                }
                                return;
                            case 1:
                                // Choice 1 opens the map's service: map 2 opens state 20 with the
                                // list at the top, map 3 state 21, and maps 5 and 13 state 22. On
                                // map 14 it opens state 21 or 20 depending on choice.
                                for (int i = 0; i < 11; i++) {
                                    int objectIndex = activeIds[i];
                                    if (eventTable[objectIndex][2] != -1 && eventTable[objectIndex][3] != 14) {
                                        switch (stage) {
                                            case 2:
                                                phase = 20;
                                                listScroll = 20;
                                                selectedIndex = 0;
                                                break;
                                            case 3:
                                                phase = 21;
                                                trainCharacter = 0;
                                                modeIndex = 0;
                                                break;
                                            case 5:
                                                phase = 22;
                                                forgeSlot = 0;
                                                forgeCharacter = 0;
                                                break;
                                            case 13:
                                                phase = 22;
                                                forgeSlot = 0;
                                                forgeCharacter = 0;
                                                break;
                                            case 14:
                                                switch (eventTable[objectIndex][3]) {
                                                    case 9:
                                                        if (choice == 1) {
                                                            phase = 21;
                                                            trainCharacter = 0;
                                                            modeIndex = 0;
                                                        }
                                                        continue;
                                                    case 10:
                                                        if (choice == 2) {
                                                            phase = 20;
                                                            listScroll = 20;
                                                            selectedIndex = 0;
                                                        }
                                                        continue;
                                                    default:
                                                        continue;
                                                }
                                            default:
                                                break;
                                        }
                                    }
                                }
                                return;
                            case 2:
                                // Choice 2 leaves the talk menu and clears the talk target.
                                phase = 2;
                                choice = 0;
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    // Down from 2 wraps to 0, and up from 0 wraps to 2.
                    talkChoice++;
                    if (talkChoice > 2) {
                        talkChoice = 0;
                        return;
                    }
                    break;
                }
                talkChoice--;
                if (talkChoice < 0) {
                    talkChoice = 2;
                    return;
                }
                break;
            case 17:
                // The popup closes on a soft key, select or 5, and its timer restarts at 0.
                if (keyCode != -6 && keyCode != -5 && keyCode != KEY_NUM5) {
                    break;
                }
                phase = 2;
                moving = false;
                animPhase = 0;
                return;
            case 18:
                if (stage == 10) {
                    if (keyCode != -6 && keyCode != -5 && keyCode != KEY_NUM5) {
                        break;
                    }
                    if (flags[30] < 3 && flags[7] == 1) {
                        dialogStart = 3;
                        dialogEnd = 5;
                        speakerIndex = 0;
                        dialogMode = 2;
                        phase = 15;
                        flags[7] = 2;
                        return;
                    }
                    dialogStart = 10;
                    dialogEnd = 14;
                    speakerIndex = 0;
                    dialogMode = 0;
                    phase = 15;
                    return;
                }
                // Maps 11, 13 and 16 play their extra segment with hint 9 only once flags[9]
                // has reached 3; maps 11 and 16 then move their own step to 2 either way.
                if (stage == 11 && flags[10] == 1) {
                    if (keyCode != -6 && keyCode != -5 && keyCode != KEY_NUM5) {
                        break;
                    }
                    if (flags[9] == 3) {
                        dialogStart = 8;
                        dialogEnd = 11;
                        speakerIndex = 0;
                        dialogMode = 2;
                        phase = 15;
                        questStep = 9;
                    } else {
                        phase = 2;
                    }
                    flags[10] = 2;
                    return;
                }
                if (stage == 13 && flags[11] == 3) {
                    if (keyCode != -6 && keyCode != -5 && keyCode != KEY_NUM5) {
                        break;
                    }
                    if (flags[9] == 3) {
                        dialogStart = 5;
                        dialogEnd = 8;
                        speakerIndex = 0;
                        dialogMode = 2;
                        phase = 15;
                        questStep = 9;
                        return;
                    }
                    phase = 2;
                    return;
                }
                if (stage == 16 && flags[12] == 1) {
                    if (keyCode != -6 && keyCode != -5 && keyCode != KEY_NUM5) {
                        break;
                    }
                    if (flags[9] == 3) {
                        dialogStart = 6;
                        dialogEnd = 9;
                        speakerIndex = 0;
                        dialogMode = 2;
                        phase = 15;
                        questStep = 9;
                    } else {
                        phase = 2;
                    }
                    flags[12] = 2;
                    return;
                }
                if (stage == 17) {
                    if (keyCode != -6 && keyCode != -5 && keyCode != KEY_NUM5) {
                        break;
                    }
                    switch (flags[13]) {
                        case 0:
                            dialogStart = 0;
                            dialogEnd = 0;
                            speakerIndex = 0;
                            dialogMode = 2;
                            phase = 15;
                            return;
                        case 1:
                            dialogStart = 1;
                            dialogEnd = 8;
                            speakerIndex = 0;
                            dialogMode = 2;
                            phase = 15;
                            return;
                        case 2:
                            dialogStart = 8;
                            dialogEnd = 8;
                            speakerIndex = 0;
                            dialogMode = 2;
                            phase = 15;
                            return;
                        case 3:
                            dialogStart = 9;
                            dialogEnd = 9;
                            speakerIndex = 0;
                            dialogMode = 2;
                            phase = 15;
                            flags[13] = 4;
                            return;
                        case 4:
                            phase = 2;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (stage == 19) {
                    if (keyCode != -6 && keyCode != -5 && keyCode != KEY_NUM5) {
                        break;
                    }
                    // Map 19 at flags[14] 1 stays in the event state and moves to step 2; the
                    // next press at step 2 returns to the map.
                    if (flags[14] == 1) {
                        phase = 18;
                        flags[14]++;
                        return;
                    }
                    if (flags[14] == 2) {
                        phase = 2;
                        return;
                    }
                    break;
                }
                if (stage == 20) {
                    // Maps 20 and 21 start their event dialogue only at step 2; map 21 also moves
                    // to step 3, which the end of the dialogue then handles.
                    if (keyCode != -6 && keyCode != -5 && keyCode != KEY_NUM5 || flags[16] != 2) {
                        break;
                    }
                    dialogStart = 3;
                    dialogEnd = 6;
                    speakerIndex = 0;
                    dialogMode = 2;
                    phase = 15;
                    return;
                }
                if (stage == 21) {
                    if (keyCode != -6 && keyCode != -5 && keyCode != KEY_NUM5 || flags[17] != 2) {
                        break;
                    }
                    dialogStart = 4;
                    dialogEnd = 7;
                    speakerIndex = 0;
                    dialogMode = 2;
                    phase = 15;
                    flags[17] = 3;
                    return;
                }
                if (stage == 26) {
                    if (keyCode != -6 && keyCode != -5 && keyCode != KEY_NUM5) {
                        break;
                    }
                    if (flags[25] == 1) {
                        if (flags[26] == 1) {
                            dialogStart = 3;
                            dialogEnd = 3;
                            speakerIndex = 0;
                            dialogMode = 2;
                            phase = 15;
                            flags[26] = 2;
                            return;
                        }
                        if (flags[26] == 2) {
                            dialogStart = 4;
                            dialogEnd = 4;
                            speakerIndex = 0;
                            dialogMode = 2;
                            phase = 15;
                            flags[26] = 3;
                            return;
                        }
                        break;
                    }
                    if (flags[25] == 0) {
                        dialogStart = 6;
                        dialogEnd = 8;
                        speakerIndex = 0;
                        dialogMode = 2;
                        phase = 15;
                        return;
                    }
                    break;
                }
                if (stage == 27) {
                    if (keyCode != -6 && keyCode != -5 && keyCode != KEY_NUM5) {
                        break;
                    }
                    if (flags[28] == 0) {
                        if (flags[25] == 0) {
                            dialogStart = 8;
                            dialogEnd = 12;
                        } else if (flags[25] == 1) {
                            dialogStart = 0;
                            dialogEnd = 8;
                        }
                        speakerIndex = 0;
                        dialogMode = 2;
                        phase = 15;
                        dialogSide = 1;
                        forcedWalkDone[2] = false;
                        return;
                    }
                    if (flags[28] == 2) {
                        if (flags[25] == 0) {
                            phase = 18;
                            flags[28] = 3;
                            return;
                        }
                        if (flags[25] == 1) {
                            dialogStart = 14;
                            dialogEnd = 17;
                            speakerIndex = 0;
                            dialogMode = 2;
                            phase = 15;
                            return;
                        }
                        break;
                    }
                    if (flags[28] == 3 && flags[25] == 0) {
                        dialogStart = 18;
                        dialogEnd = 18;
                        speakerIndex = 0;
                        dialogMode = 2;
                        phase = 15;
                        flags[28] = 4;
                        return;
                    }
                    break;
                }
                if (stage == 14 && flags[30] == 2) {
                    dialogStart = 2;
                    dialogEnd = 4;
                    speakerIndex = 0;
                    dialogMode = 0;
                    phase = 15;
                    flags[30] = 3;
                    return;
                }
                break;
            case 20:
                // In the shop, select checks the highlighted price and sets shopConfirm to 1 if it
                // is affordable or 2 if not.
                if (keyCode != -5 && keyCode != KEY_NUM5) {
                    if (keyCode == -6) {
                        // The left soft key buys only after an affordable confirm: a first copy
                        // adds an inventory entry, then the price is paid and the count raised.
                        if (shopConfirm == 1) {
                            if (itemCounts[selectedIndex] == 0) {
                                int[] entry = {selectedIndex};
                                inventory.addElement(entry);
                            }
                            money -= itemPrices[selectedIndex];
                            itemCounts[selectedIndex]++;
                            shopConfirm = 0;
                            return;
                        }
                        break;
                    }
                    if (keyCode == -7) {
                        // The right soft key clears a pending confirm first, and leaves the shop
                        // on a second press.
                        if (shopConfirm != 0) {
                            shopConfirm = 0;
                            return;
                        }
                        phase = 2;
                        return;
                    }
                    if (keyCode != -1 && keyCode != KEY_NUM2) {
                        // Down stops at the last item, because the bound -(length - 2) * 20 equals
                        // the scroll of the last row; with 6 prices, -80 is row 5. Up stops at row
                        // 0, where the scroll is 20. Neither key moves the list while a confirm is
                        // pending.
                        if (keyCode != -2 && keyCode != KEY_NUM8 || listScroll <= -(itemPrices.length - 2) * 20 || shopConfirm != 0) {
                            break;
                        }
                        listScroll -= 20;
                        selectedIndex++;
                        return;
                    }
                    if (listScroll < 20 && shopConfirm == 0) {
                        listScroll += 20;
                        selectedIndex--;
                        return;
                    }
                    break;
                }
                if (money >= itemPrices[selectedIndex]) {
                    shopConfirm = 1;
                    return;
                }
                shopConfirm = 2;
                return;
            case 21:
                // In training, left and right switch characters once the second one exists, pound
                // flips the stat and the right soft key leaves.
                if (keyCode != -3 && keyCode != KEY_NUM4 && keyCode != -4 && keyCode != KEY_NUM6) {
                    if (keyCode == KEY_POUND) {
                        if (modeIndex == 0) {
                            modeIndex = 1;
                            return;
                        }
                        if (modeIndex == 1) {
                            modeIndex = 0;
                            return;
                        }
                        break;
                    }
                    if (keyCode == -7) {
                        phase = 2;
                        return;
                    }
                    if (keyCode != -5 && keyCode != KEY_NUM5 && keyCode != -6) {
                        break;
                    }
                    // Select buys the next level when it is below 6 and affordable; heroWeaponLevel
                    // at 2 costs weaponCosts[2] and becomes 3.
                    if (trainCharacter == 0) {
                        if (modeIndex == 0 && heroWeaponLevel < 6) {
                            if (money >= weaponCosts[heroWeaponLevel]) {
                                money -= weaponCosts[heroWeaponLevel];
                                heroWeaponLevel++;
                                return;
                            }
                            break;
                        }
                        if (modeIndex == 1 && heroArmorLevel < 6 && money >= armorCosts[heroArmorLevel]) {
                            money -= armorCosts[heroArmorLevel];
                            heroArmorLevel++;
                            return;
                        }
                        break;
                    }
                    if (trainCharacter == 1) {
                        if (modeIndex == 0 && partnerWeaponLevel < 6) {
                            if (money >= weaponCosts[partnerWeaponLevel]) {
                                money -= weaponCosts[partnerWeaponLevel];
                                partnerWeaponLevel++;
                                return;
                            }
                            break;
                        }
                        if (modeIndex == 1 && partnerArmorLevel < 6 && money >= armorCosts[partnerArmorLevel]) {
                            money -= armorCosts[partnerArmorLevel];
                            partnerArmorLevel++;
                            return;
                        }
                    }
                    break;
                }
                if (flags[5] != 0) {
                    if (trainCharacter == 0) {
                        trainCharacter = 1;
                        return;
                    }
                    if (trainCharacter == 1) {
                        trainCharacter = 0;
                        return;
                    }
                }
                break;
            case 22:
                if (keyCode != -3 && keyCode != KEY_NUM4 && keyCode != -4 && keyCode != KEY_NUM6) {
                    // In the forge, pound cycles the slot: between 0 and 1 for the first
                    // character, and over 0 to 2 for the second when it exists. Left and right
                    // switch characters and reset the slot to 0.
                    if (keyCode == KEY_POUND) {
                        if (forgeCharacter == 0) {
                            if (forgeSlot == 0) {
                                forgeSlot = 1;
                                return;
                            }
                            if (forgeSlot == 1) {
                                forgeSlot = 0;
                                return;
                            }
                            break;
                        }
                        if (forgeCharacter == 1 && flags[5] != 0) {
                            forgeSlot++;
                            if (forgeSlot > 2) {
                                forgeSlot = 0;
                                return;
                            }
                        }
                        break;
                    }
                    if (keyCode == -7) {
                        phase = 2;
                        return;
                    }
                    if (keyCode != -5 && keyCode != -6 && keyCode != KEY_NUM5) {
                        break;
                    }
                    if (forgeCharacter == 0) {
                        // Select buys the next upgrade while the level is below the length of its
                        // cost array and money covers it. It then passes an index to the apply
                        // method, computed after the increment: weapon level minus 1, armor level
                        // plus 6, accessory level plus 11. Armor going from 0 to 1 applies 7.
                        if (forgeSlot == 0 && heroSkillLevels[1][0] < thunderCutCosts.length) {
                            if (money >= thunderCutCosts[heroSkillLevels[1][0]]) {
                                money -= thunderCutCosts[heroSkillLevels[1][0]];
                                heroSkillLevels[1][0]++;
                                addPassive(heroSkillLevels[1][0] - 1);
                                return;
                            }
                            break;
                        }
                        if (forgeSlot == 1 && heroSkillLevels[1][1] < flameBurstCosts.length && money >= flameBurstCosts[heroSkillLevels[1][1]]) {
                            money -= flameBurstCosts[heroSkillLevels[1][1]];
                            heroSkillLevels[1][1]++;
                            addPassive(heroSkillLevels[1][1] + 6);
                            return;
                        }
                        break;
                    }
                    if (forgeCharacter == 1) {
                        if (forgeSlot == 0 && partnerSkillLevels[1][0] < lifeSpiritCosts.length) {
                            if (money >= lifeSpiritCosts[partnerSkillLevels[1][0]]) {
                                money -= lifeSpiritCosts[partnerSkillLevels[1][0]];
                                partnerSkillLevels[1][0]++;
                                addActive(partnerSkillLevels[1][0] - 1);
                                return;
                            }
                            break;
                        }
                        if (forgeSlot == 1 && partnerSkillLevels[1][1] < iceMistCosts.length) {
                            if (money >= iceMistCosts[partnerSkillLevels[1][1]]) {
                                money -= iceMistCosts[partnerSkillLevels[1][1]];
                                partnerSkillLevels[1][1]++;
                                addActive(partnerSkillLevels[1][1] + 6);
                                return;
                            }
                            break;
                        }
                        if (forgeSlot == 2 && partnerSkillLevels[1][2] < blizzardCosts.length && money >= blizzardCosts[partnerSkillLevels[1][2]]) {
                            money -= blizzardCosts[partnerSkillLevels[1][2]];
                            partnerSkillLevels[1][2]++;
                            addActive(partnerSkillLevels[1][2] + 11);
                            return;
                        }
                    }
                    break;
                }
                if (flags[5] != 0) {
                    if (forgeCharacter == 0) {
                        forgeCharacter = 1;
                    } else if (forgeCharacter == 1) {
                        forgeCharacter = 0;
                    }
                    forgeSlot = 0;
                    return;
                }
                break;
            case 23:
                // In the quiz, up and down pick answer 0 or 1 only on step 1, and select advances
                // the step.
                if (keyCode != -6 && keyCode != -5 && keyCode != KEY_NUM5) {
                    if (keyCode != -1 && keyCode != KEY_NUM2) {
                        if (keyCode != -2 && keyCode != KEY_NUM8 || quizStep != 1) {
                            break;
                        }
                        quizAnswer = 1;
                        return;
                    }
                    if (quizStep == 1) {
                        quizAnswer = 0;
                        return;
                    }
                    break;
                }
                quizStep++;
                // The third press ends the question, and an answer of 0 raises quizScore. When
                // quizScore reaches 4, flags[25] becomes 1, hero equip column 3 becomes 1 and
                // index 15 is applied. The answer resets to 0 for the next question, so 0 is the
                // default.
                if (quizStep >= 3) {
                    phase = 2;
                    if (quizAnswer == 0) {
                        quizScore++;
                        if (quizScore >= 4) {
                            flags[25] = 1;
                            heroSkillLevels[1][3] = 1;
                            addPassive(15);
                        }
                    }
                    questionIndex++;
                    quizAnswer = 0;
                    quizStep = 0;
                    return;
                }
                break;
            case 26:
                // On the slot screen from the title, up picks slot 0, down picks slot 1, and the
                // right soft key returns to state 0. Select loads only a slot that holds a save.
                if (keyCode != -1 && keyCode != KEY_NUM2) {
                    if (keyCode != -2 && keyCode != KEY_NUM8) {
                        if (keyCode == -7) {
                            phase = 0;
                            return;
                        }
                        if (keyCode != -6 && keyCode != -5 && keyCode != KEY_NUM5) {
                            break;
                        }
                        if (saveSlot == 0 && saveExists[0]) {
                            phase = 25;
                        }
                        if (saveSlot == 1 && saveExists[1]) {
                            phase = 25;
                            return;
                        }
                        break;
                    }
                    saveSlot = 1;
                    return;
                }
                saveSlot = 0;
                return;
            case 27:
                // The right soft key returns to the map, and the left soft key calls the method
                // for purchaseOption. sendPrimarySms is skipped once messageSent is set, and
                // sendRegisterSms once extraFlag is set.
                if (keyCode == -7) {
                    phase = 2;
                    return;
                }
                if (keyCode == -6) {
                    if (purchaseOption == 0) {
                        if (!messageSent) {
                            sendPrimarySms();
                            return;
                        }
                        break;
                    }
                    if (purchaseOption == 1) {
                        sendScoreSms();
                        return;
                    }
                    if (purchaseOption == 2 && !extraFlag) {
                        sendRegisterSms();
                        return;
                    }
                }
                break;
            case 28:
                // The right soft key returns to the map and clears moving. The left soft key
                // calls the purchase method for map 10, 19, 17, 18 or 27 and does nothing on other
                // maps.
                if (keyCode == -7) {
                    phase = 2;
                    moving = false;
                    return;
                }
                if (keyCode == -6) {
                    if (stage == 10) {
                        purchaseForMap10();
                        return;
                    }
                    if (stage == 19) {
                        purchaseForMap19();
                        return;
                    }
                    if (stage == 17) {
                        purchaseForMap17();
                        return;
                    }
                    if (stage == 18) {
                        purchaseForMap18();
                        return;
                    }
                    if (stage == 27) {
                        purchaseForMap27();
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }


    /*
    * Runs a fixed-rate game loop on a canvas that walks the player across a map, rolls random
    * encounters, and stores sound settings and save games in record stores. run is the single driver:
    * each frame it forwards a held key to the walk handler and advances the current phase (resource
    * loading, walking, saving in phase 24, loading in phase 25). It then repaints and sleeps out the
    * rest of the frame. Walking, encounters and save/load all share the instance fields. The save and
    * load routines report progress through saveProgress and loadProgress, which run polls to know when to
    * leave phases 24 and 25.
    */


    public final void keyReleased(int key)
    {
    	// Clearing both fields stops run from dispatching a key on later frames; a move already
    	// under way still completes.
    	lastKey = 0;
        this.keyPending = false;
    }

    
    /**
     * Starts a move from a key code, accepting both the Nokia arrow codes -1 to -4 and the keypad
     * digits 2, 8, 4 and 6; keys are ignored while a move is running so a step is never
     * interrupted midway.
     */
    private void handleCommand(int key)
    {
        if( moving || moveStep != 0 )
            return;
        switch( key )
        {
	        case -1:
	        case KEY_NUM2:
	            moveUp();
	            break;

	        case -2:
	        case KEY_NUM8:
	            moveDown();
	            break;

	        case -3:
	        case KEY_NUM4:
	            moveLeft();
	            break;

	        case -4:
	        case KEY_NUM6:
	            moveRight();
	            break;
        }
    }

	
	private void dispatchKey(int key)
    {
        // Key input only moves the player in phase 2; in every other phase the held key is
        // dropped.
        if (phase == 2)
            handleCommand(key);
    }

	
	/**
	 * Loops until stopped is set, after which the outer do-while returns at once; any exception
	 * ends the thread after printing its message.
	 */
	public final void run()
    {
		long startTime=0;
        try
        {
            do
            {
                while(!exiting)
                {
                	// Frame start time, used at the end to sleep only for the unused part of
                	// frameDelay.
                	startTime = now();
                    if(keyPending)
                    {
                    	dispatchKey(lastKey);
                    }
                    // Phases -1 and 5 both go to loadResources; phase 25 sets 5 after a load so
                    // resources are rebuilt for the loaded state.
                    if (phase == -1 || phase==5)
                    {
                        loadResources();
                    }
                    if (phase == 2)
                    {
                        // Advance an ongoing move by 8 pixels in the facing direction; e.g. facing
                        // 3 from x = 32 gives 40 after one frame and 48 when moveStep reaches 2.
                        if (moving)
                        {
                        	switch (facing)
                            {
                                case 2:
                                    playerY += 8;
                                    break;
    
                                case 1:
                                    playerX -= 8;
                                    break;
    
                                case 0:
                                    playerY -= 8;
                                    break;
    
                                case 3:
                                    playerX += 8;
                                    break;
                            }
                            moveStep++;
                            nextFrame();
                            // The move is complete after two sub-steps; only then are encounter
                            // stages checked and input re-enabled by clearing moving and
                            // moveStep.
                            if (moveStep >= 2)
                            {
                                switch (stage)
                                {
                                    default:
                                        break;
    
                                    // Only these stages roll random encounters; other stages just
                                    // finish the move.
                                    case 7:
                                    case 9:
                                    case 10:
                                    case 18:
                                    case 19:
                                    case 20:
                                    case 23:
                                    case 24:
                                    case 25:
                                    case 26:
                                        stepCounter++;
                                        // Once 5 moves are taken, each move gives an encounter
                                        // when randomBelow(4) returns 1.
                                        if (stepCounter >= 5)
                                        {
                                            if (randomBelow(4) == 1)
                                            {
                                                // With sound on, the field music is replaced by
                                                // track 3, battle.mid; stopMusic must come first
                                                // because playMusic drops its reference to the old
                                                // player without stopping it.
                                                if (soundOn)
                                                {
                                                    stopMusic();
                                                    playMusic(3);
                                                }
                                                // Enter phase 14 and reset the battle state;
                                                // wipePattern gets a fresh randomBelow(4) value
                                                // and stepCounter restarts at 0, so the next five
                                                // moves are encounter-free.
                                                phase = 14;
                                                attackStarted = false;
                                                spawnEncounter();
                                                actingHero = 0;
                                                attackPhase = 0;
                                                canNavigate = false;
                                                wipePattern = (byte)randomBelow(4);
                                                wipeHeight = 0;
                                                wipeWidth = 0;
                                                wipeBlocks = 4;
                                                stepCounter = 0;
                                                absorbAttempts = 0;
                                            }
                                        }
                                        break;
                                } 
                                moving = false;
                                moveStep = 0;
                            }
                            // updateCamera runs on every moving frame, including the final one, so
                            // the view follows each 8-pixel sub-step.
                            updateCamera();
                        }
                        // sortSprites runs on every phase-2 frame, even while the player stands
                        // still.
                        sortSprites();
                    } else
                    if (phase == 24)
                    {
                        if (saveSlot == 0)
                        {
                            if (!saveExists[0])
                                saveExists[0] = true;
                            saveGame();
                        } else
                        if (saveSlot == 1)
                        {
                            if (!saveExists[1])
                                saveExists[1] = true;
                            saveMainData();
                        }
                        // For saveGame, saveProgress 6 is reached only when the whole save finishes
                        // without an exception; otherwise the phase stays 24 and the save is
                        // attempted again next frame.
                        if (saveProgress == 6)// saving finished
                        {
                        	saveProgress = 0;
                            phase = 2;
                            menuPage = 0;
                            menuCursor = 0;
                            saveConfig();
                            // A gate paid on this map (map 27's opens no new map) is written
                            // now, or the load's loadSlots would take it back.
                            saveSlots();
                        }
                    } else
                    if (phase == 25)
                    {
                    	// Inventory and slot tables are reset first because loadGame appends
                    	// inventory entries rather than replacing them; without this a reload
                    	// would duplicate them.
                    	inventory.removeAllElements();
                        for (int i = 0; i < 15; i++)
                            slotsA[i][0] = -1;
    
                        for (int j = 0; j < 17; j++)
                            slotsB[j][0] = -1;
    
                        partnerSkillCount = 0;
                        heroSkillCount = 0;
                        if (saveSlot == 0)
                            loadGame();
                        else
                        if (saveSlot == 1)
                            loadMainData();
                        // loadProgress 6 marks a completed loadGame; until then phase 25 repeats
                        // the whole reset and load each frame.
                        if (loadProgress == 6)
                        {
                        	homeMode = 1;
                            if (soundOn)
                                stopMusic();
                            // Phase 5 makes the next frame run loadResources for the loaded state.
                            phase = 5;
                            loadConfig();
                            loadSlots();
                            loadProgress = 0;
                            menuPage = 0;
                            menuCursor = 0;
                        }
                    }
                    repaint();
                    serviceRepaints();
                    // Sleep only if the frame ended early; e.g. a frame that took 30 ms sleeps 70
                    // ms, and one that took 120 ms does not sleep.
                    long frameEnd=0;
                    if ((frameEnd=now()) - startTime < frameDelay)
                        Thread.sleep(frameDelay - (frameEnd - startTime));
                }
                return;
            } while(true);
        }
        catch(Exception exception)
        {
            System.out.println("Thread is Exception:" + exception.getMessage());
        }
    }


    /**
     * Picks one or two enemies with count = randomBelow(2) + 1 and registers them through spawnEnemy by
     * stage, passing 0 as the last argument for the first entry and 1 for the second. With one
     * enemy the id is drawn from two neighbouring ids, e.g. stage 9 gives 1 or 2; with two, a
     * fixed pair is used with second arguments 20 and 10.
     */
    private void spawnEncounter()
    {
        int count = randomBelow(2) + 1;
        enemiesLeft = count;
        enemyCount = count;
        switch (stage)
        {
            default:
                break;

            case 7:
                if (count == 1)
                    spawnEnemy(randomBelow(2), 10, 100, 0);
                else
                if (count == 2)
                {
                    spawnEnemy(0, 20, 90, 0);
                    spawnEnemy(1, 10, 130, 1);
                }
                break;

            case 9:
                if (count == 1)
                    spawnEnemy(randomBelow(2) + 1, 10, 100, 0);
                else
                if (count == 2)
                {
                    spawnEnemy(1, 20, 70, 0);
                    spawnEnemy(2, 10, 130, 1);
                }
                break;

            case 10:
                if (count == 1)
                    spawnEnemy(randomBelow(2) + 2, 10, 100, 0);
                else
                if (count == 2)
                {
                    spawnEnemy(2, 20, 70, 0);
                    spawnEnemy(3, 10, 120, 1);
                }
                break;

            case 18:
                if (count == 1)
                    spawnEnemy(randomBelow(2) + 4, 10, 100, 0);
                else
                if (count == 2)
                {
                    spawnEnemy(5, 20, 70, 0);
                    spawnEnemy(4, 10, 130, 1);
                }
                break;

            case 19:
                if (count == 1)
                    spawnEnemy(randomBelow(2) + 5, 10, 100, 0);
                else
                if (count == 2)
                {
                    spawnEnemy(6, 20, 70, 0);
                    spawnEnemy(5, 10, 120, 1);
                }
                break;

            case 20:
                if (count == 1)
                    spawnEnemy(randomBelow(2) + 7, 10, 100, 0);
                else
                if (count == 2)
                {
                    spawnEnemy(7, 20, 70, 0);
                    spawnEnemy(8, 10, 130, 1);
                }
                break;

            case 23:
                if (count == 1)
                    spawnEnemy(randomBelow(2) + 9, 10, 100, 0);
                else
                if (count == 2)
                {
                    spawnEnemy(9, 20, 70, 0);
                    spawnEnemy(10, 10, 130, 1);
                }
                break;

            case 24:
            case 25:
                if (count == 1)
                    spawnEnemy(randomBelow(2) + 10, 10, 100, 0);
                else
                if (count == 2)
                {
                    spawnEnemy(11, 20, 70, 0);
                    spawnEnemy(10, 10, 130, 1);
                }
                break;

            case 26:
                if (count == 1)
                    spawnEnemy(randomBelow(2) + 11, 10, 100, 0);
                else
                if (count == 2)
                {
                    spawnEnemy(11, 20, 70, 0);
                    spawnEnemy(12, 10, 130, 1);
                }
                break;

            // Stage 27 always adds the single id 13, whatever count is; stages not listed add nothing.
            case 27:
                spawnEnemy(13, 10, 100, 0);
                break;
        }
    }


	/**
	 * Draws the text eight times in the outline color, shifted one pixel in each direction around
	 * (x, y), then once unshifted in the fill color; the fill must come last so it covers the
	 * centre and leaves a one-pixel border.
	 */
	private static void drawOutlinedText(Graphics g, String text, int x, int y,
    int outlineR, int outlineG, int outlineB, int fillR, int fillG, int fillB)
	{
	    g.setColor(outlineR, outlineG, outlineB);
	
	    g.drawString(text, x - 1, y - 1, Graphics.LEFT | Graphics.TOP);
	    g.drawString(text, x + 1, y - 1, Graphics.LEFT | Graphics.TOP);
	    g.drawString(text, x - 1, y + 1, Graphics.LEFT | Graphics.TOP);
	    g.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
	
	    g.drawString(text, x - 1, y, Graphics.LEFT | Graphics.TOP);
	    g.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
	    g.drawString(text, x, y - 1, Graphics.LEFT | Graphics.TOP);
	    g.drawString(text, x, y + 1, Graphics.LEFT | Graphics.TOP);
	
	    g.setColor(fillR, fillG, fillB);
	    g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
	}


					
	/**
	 * Writes soundOn as a single byte 0 or 1 into record 1 of rpgSound; record 1 must already
	 * exist, which loadSound ensures through initSoundStore, or setRecord throws and only a
	 * message is printed.
	 */
	private void saveSettings()
    {
        try
        {
            if (!soundOn)
            {
                soundRecord[0] = 0;
            } else
            if (soundOn)
            {
                soundRecord[0] = 1;
            }
            soundStore = RecordStore.openRecordStore("rpgSound", true);
            soundStore.setRecord(1, soundRecord, 0, soundRecord.length);
            soundStore.closeRecordStore();
        }
        catch(Exception e)
        {
            System.out.println("saveSound:" + e.getMessage());
            try { soundStore.closeRecordStore(); } catch (Exception ignored) { }
        }
    }

    
    /**
     * Adds soundRecord as the first record of rpgSound, through the store loadSound holds open; it
     * reads record 1 right after and closes the store.
     */
    private void initSoundStore()
    {
        try
        {
            soundStore.addRecord(soundRecord, 0, soundRecord.length);
        }
        catch(Exception e)
        {
            System.out.println("initSoundRecordStore:" + e.getMessage());
        }
    }

    
    /**
     * Opens or creates rpgSound, seeds it when empty, and sets soundOn from byte 0 of record 1;
     * any value other than 0 or 1 leaves soundOn unchanged.
     */
    private void loadSound()
    {
        try
        {
            soundStore = RecordStore.openRecordStore("rpgSound", true);
            if (soundStore.getNumRecords() == 0)
                initSoundStore();
            byte record[] = soundStore.getRecord(1);
            if (record[0] == 0)
            {
                soundOn = false;
            } else
            if (record[0] == 1)
            {
                soundOn = true;
            }
            soundStore.closeRecordStore();
        }
        catch(Exception e)
        {
            System.out.println("readSoundRecordStore():" + e.getMessage());
            try { soundStore.closeRecordStore(); } catch (Exception ignored) { }
        }
    }

    
    /**
     * Builds and prefetches a Player for a bundled resource; returns null if the resource or
     * player cannot be created, so callers must cope with null.
     */
    private Player createPlayer(String resourcePath, String mimeType)
    {
        Player player = null;
        try
        {
            player = Manager.createPlayer(getClass().getResourceAsStream(resourcePath), mimeType);
            player.prefetch();
        }
        catch(Exception e)
        {
            System.out.println("createPlayer:" + e.getMessage());
        }
        return player;
    }

    
    /**
     * Plays one of five MIDI resources by index 0 to 4; index 4, win.mid, plays once and the rest
     * loop forever. An out-of-range id or a null player throws inside the try and is only printed,
     * leaving musicPlayer null or not started.
     */
    private void playMusic(int musicId)
    {
        String[] musicFiles = {
            "/sound/begin.mid", "/sound/sun.mid", "/sound/shade.mid", "/sound/battle.mid", "/sound/win.mid"
        };
        try
        {
            musicPlayer = null;
            musicPlayer = createPlayer(musicFiles[musicId], "audio/midi");
            if (musicId != 4)
            {
                musicPlayer.setLoopCount(-1);
            } else
            {
                musicPlayer.setLoopCount(1);
            }
            musicPlayer.start();
        }
        catch(Exception e)
        {
            System.out.println("musicStart:" + e.getMessage());
        }
    }

    
    /**
     * Stops, closes and forgets the current player; with no player it does nothing, so repeated
     * calls are harmless.
     */
    private void stopMusic()
    {
        try
        {
            if (musicPlayer != null)
            {
            	musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
            }
        }
        catch(Exception exception)
        {
            System.out.println("musicClose: " + exception.toString());
        }
    }

    
    /**
     * Writes the game state into record 1 of the rpg store, creating that record first on an empty
     * store. Layout: 0-2 forcedWalkDone, 3 on itemFlags, 23 on flags, 56-67 itemCounts, 68-71 progress
     * bytes, 72-103 sixteen 16-bit stats, 104-117 position data, money split over 118-119 and
     * 134-135, 120-141 unlock, level and count data, then one byte per inventory entry from 142.
     * saveProgress rises as each block is written.
     */
    private void saveGame()
    {
        try
        {
            saveStore = RecordStore.openRecordStore("rpg", true);
            if (saveStore.getNumRecords() == 0)
                initSaveStore();
            saveProgress = 0;
            // The record is 142 fixed bytes plus one per inventory entry; e.g. 5 entries give 147
            // bytes.
            byte data[] = new byte[142 + inventory.size()];
            if (!forcedWalkDone[0])
                data[0] = 0;
            else
            if (forcedWalkDone[0])
                data[0] = 1;
            if (!forcedWalkDone[1])
                data[1] = 0;
            else
            if (forcedWalkDone[1])
                data[1] = 1;
            if (!forcedWalkDone[2])
                data[2] = 0;
            else
            if (forcedWalkDone[2])
                data[2] = 1;
            saveProgress = 1;
            // itemFlags must fit in 20 bytes and flags in 33, or they run into the blocks starting
            // at offsets 23 and 56.
            for (int i = 3; i < 3 + itemFlags.length; i++)
                data[i] = itemFlags[i - 3];

            for (int j = 23; j < 23 + flags.length; j++)
                data[j] = flags[j - 23];

            for (int k = 56; k < 56 + itemCounts.length; k++)
                data[k] = itemCounts[k - 56];

            saveProgress = 2;
            data[68] = heroWeaponLevel;
            data[69] = heroArmorLevel;
            data[70] = partnerWeaponLevel;
            data[71] = partnerArmorLevel;
            saveProgress = 3;
            // Each stat is stored big-endian in two bytes, high byte first; e.g. hp = 300 becomes
            // 1 and 44. Only values 0 to 65535 come back unchanged, since loadGame rebuilds them
            // as unsigned 16-bit.
            data[72] = (byte)(attackPower >> 8 & 255);
            data[73] = (byte)(attackPower & 255);
            data[74] = (byte)(magicPower >> 8 & 255);
            data[75] = (byte)(magicPower & 255);
            data[76] = (byte)(vitality >> 8 & 255);
            data[77] = (byte)(vitality & 255);
            data[78] = (byte)(partnerVitality >> 8 & 255);
            data[79] = (byte)(partnerVitality & 255);
            data[80] = (byte)(hp >> 8 & 255);
            data[81] = (byte)(hp & 255);
            data[82] = (byte)(partnerHp >> 8 & 255);
            data[83] = (byte)(partnerHp & 255);
            data[84] = (byte)(heroEnergy >> 8 & 255);
            data[85] = (byte)(heroEnergy & 255);
            data[86] = (byte)(partnerEnergy >> 8 & 255);
            data[87] = (byte)(partnerEnergy & 255);
            data[88] = (byte)(maxHp >> 8 & 255);
            data[89] = (byte)(maxHp & 255);
            data[90] = (byte)(partnerMaxHp >> 8 & 255);
            data[91] = (byte)(partnerMaxHp & 255);
            data[92] = (byte)(heroEnergyMax >> 8 & 255);
            data[93] = (byte)(heroEnergyMax & 255);
            data[94] = (byte)(partnerEnergyMax >> 8 & 255);
            data[95] = (byte)(partnerEnergyMax & 255);
            data[96] = (byte)(experience >> 8 & 255);
            data[97] = (byte)(experience & 255);
            data[98] = (byte)(partnerExperience >> 8 & 255);
            data[99] = (byte)(partnerExperience & 255);
            data[100] = (byte)(level >> 8 & 255);
            data[101] = (byte)(level & 255);
            data[102] = (byte)(partnerLevel >> 8 & 255);
            data[103] = (byte)(partnerLevel & 255);
            saveProgress = 4;
            data[104] = stage;
            data[105] = facing;
            data[106] = (byte)(playerX >> 8 & 255);
            data[107] = (byte)(playerX & 255);
            data[108] = (byte)(playerY >> 8 & 255);
            data[109] = (byte)(playerY & 255);
            // The pixel position converted by pixelToTile is stored here, and loadGame reads it
            // back into targetX and targetY.
            data[110] = (byte)(pixelToTile(playerX, (byte)0) >> 8 & 255);
            data[111] = (byte)(pixelToTile(playerX, (byte)0) & 255);
            data[112] = (byte)(pixelToTile(playerY, (byte)1) >> 8 & 255);
            data[113] = (byte)(pixelToTile(playerY, (byte)1) & 255);
            data[114] = (byte)(offsetX >> 8 & 255);
            data[115] = (byte)(offsetX & 255);
            data[116] = (byte)(offsetY >> 8 & 255);
            data[117] = (byte)(offsetY & 255);
            // Money is split: its two high bytes go here and its two low bytes to offsets 134 and
            // 135; loadGame reassembles all four in that order.
            data[118] = (byte)(money >> 24);
            data[119] = (byte)(money >> 16);
            if (!saveExists[0])
                data[120] = 0;
            else
            if (saveExists[0])
                data[120] = 1;
            if (!saveExists[1])
                data[121] = 0;
            else
            if (saveExists[1])
                data[121] = 1;
            data[122] = heroSkillLevels[0][0];
            data[123] = heroSkillLevels[0][1];
            data[124] = heroSkillLevels[0][2];
            data[125] = heroSkillLevels[1][0];
            data[126] = heroSkillLevels[1][1];
            data[127] = heroSkillLevels[1][2];
            data[128] = partnerSkillLevels[0][0];
            data[129] = partnerSkillLevels[0][1];
            data[130] = partnerSkillLevels[0][2];
            data[131] = partnerSkillLevels[1][0];
            data[132] = partnerSkillLevels[1][1];
            data[133] = partnerSkillLevels[1][2];
            data[134] = (byte)(money >> 8);
            data[135] = (byte)(money >> 0);
            // The inventory size is stored as four big-endian bytes and tells loadGame how many
            // entries to read from offset 142.
            data[136] = (byte)(inventory.size() >> 24);
            data[137] = (byte)(inventory.size() >> 16);
            data[138] = (byte)(inventory.size() >> 8);
            data[139] = (byte)(inventory.size() >> 0);
            data[140] = heroSkillLevels[0][3];
            data[141] = heroSkillLevels[1][3];
            for (int pos = 142; pos < 142 + inventory.size(); pos++)
            {
                int entry[] = (int[])inventory.elementAt(pos - 142);
                // Only the low 8 bits of each entry's first element are kept.
                data[pos] = (new Integer(entry[0])).byteValue();
            }
            saveProgress = 5;
            // setRecord replaces record 1 with this array, whatever the old record's length.
            saveStore.setRecord(1, data, 0, data.length);
            saveStore.closeRecordStore();
            saveProgress = 6;
        }
        catch(Exception e)
        {
            System.out.println("saveGame():" + e.getMessage());
            try { saveStore.closeRecordStore(); } catch (Exception ignored) { }
        }
    }

    
    /**
     * Adds a 154-byte zero-filled record to the store saveGame holds open, so that record 1
     * exists for it to overwrite with setRecord.
     */
    private void initSaveStore()
    {
        byte data[] = new byte[154];
        try
        {
            saveStore.addRecord(data, 0, data.length);
        }
        catch(Exception e)
        {
            System.out.println("initGameSave:" + e.getMessage());
        }
    }

    
    /**
     * Reads record 1 of rpg back into the fields using the saveGame layout, rebuilds passive and
     * active entries from the stored counts and appends inventory entries. loadProgress records
     * progress and reaches 6 only after the store is closed; if record 1 does not exist, getRecord
     * throws and loadProgress stays 0.
     */
    private void loadGame()
    {
        try
        {
            loadProgress = 0;
            saveStore = RecordStore.openRecordStore("rpg", true);
            byte data[] = saveStore.getRecord(1);
            loadProgress = 1;
            if (data[0] == 0)
            {
                forcedWalkDone[0] = false;
            } else
            if (data[0] == 1)
            {
                forcedWalkDone[0] = true;
            }
            if (data[1] == 0)
            {
                forcedWalkDone[1] = false;
            } else
            if (data[1] == 1)
            {
                forcedWalkDone[1] = true;
            }
            if (data[2] == 0)
            {
                forcedWalkDone[2] = false;
            } else
            if (data[2] == 1)
            {
                forcedWalkDone[2] = true;
            }
            for (int i = 0; i < itemFlags.length; i++)
                itemFlags[i] = data[i + 3];

            for (int j = 0; j < flags.length; j++)
                flags[j] = data[j + 23];

            // Exactly 12 item counts are read, matching offsets 56 to 67.
            for (int k = 0; k < 12; k++)
                itemCounts[k] = data[k + 56];

            loadProgress = 2;
            heroWeaponLevel = data[68];
            heroArmorLevel = data[69];
            partnerWeaponLevel = data[70];
            partnerArmorLevel = data[71];
            loadProgress = 3;
            // Each stat is rebuilt as an unsigned 16-bit value; e.g. bytes 1 and 44 give 256 + 44
            // = 300.
            attackPower = (data[72] & 255) << 8 | data[73] & 255;
            magicPower = (data[74] & 255) << 8 | data[75] & 255;
            vitality = (data[76] & 255) << 8 | data[77] & 255;
            partnerVitality = (data[78] & 255) << 8 | data[79] & 255;
            hp = (data[80] & 255) << 8 | data[81] & 255;
            partnerHp = (data[82] & 255) << 8 | data[83] & 255;
            heroEnergy = (data[84] & 255) << 8 | data[85] & 255;
            partnerEnergy = (data[86] & 255) << 8 | data[87] & 255;
            maxHp = (data[88] & 255) << 8 | data[89] & 255;
            partnerMaxHp = (data[90] & 255) << 8 | data[91] & 255;
            heroEnergyMax = (data[92] & 255) << 8 | data[93] & 255;
            partnerEnergyMax = (data[94] & 255) << 8 | data[95] & 255;
            experience = (data[96] & 255) << 8 | data[97] & 255;
            partnerExperience = (data[98] & 255) << 8 | data[99] & 255;
            level = (data[100] & 255) << 8 | data[101] & 255;
            partnerLevel = (data[102] & 255) << 8 | data[103] & 255;
            loadProgress = 4;
            stage = data[104];
            facing = data[105];
            playerX = (data[106] & 255) << 8 | data[107] & 255;
            playerY = (data[108] & 255) << 8 | data[109] & 255;
            // The tile coordinates stored by saveGame come back as targetX and targetY.
            targetX = (data[110] & 255) << 8 | data[111] & 255;
            targetY = (data[112] & 255) << 8 | data[113] & 255;
            offsetX = (data[114] & 255) << 8 | data[115] & 255;
            offsetY = (data[116] & 255) << 8 | data[117] & 255;
            if (data[120] == 0)
            {
                saveExists[0] = false;
            } else
            if (data[120] == 1)
            {
                saveExists[0] = true;
            }
            if (data[121] == 0)
            {
                saveExists[1] = false;
            } else
            if (data[121] == 1)
            {
                saveExists[1] = true;
            }
            heroSkillLevels[0][0] = data[122];
            heroSkillLevels[0][1] = data[123];
            heroSkillLevels[0][2] = data[124];
            heroSkillLevels[1][0] = data[125];
            heroSkillLevels[1][1] = data[126];
            heroSkillLevels[1][2] = data[127];
            // addPassive(14) is always called; each loop below then adds as many ids as the stored
            // count, e.g. heroSkillLevels[1][1] = 3 adds 7, 8 and 9. A count of 0 or below adds
            // nothing.
            addPassive(14);
            int i = 0;
            do
            {
                if (i >= heroSkillLevels[1][0])
                    break;
                addPassive(0 + i);
                i++;
            } while (true);
            i = 0;
            do
            {
                if (i >= heroSkillLevels[1][1])
                    break;
                addPassive(7 + i);
                i++;
            } while (true);
            partnerSkillLevels[0][0] = data[128];
            partnerSkillLevels[0][1] = data[129];
            partnerSkillLevels[0][2] = data[130];
            partnerSkillLevels[1][0] = data[131];
            partnerSkillLevels[1][1] = data[132];
            partnerSkillLevels[1][2] = data[133];
            // Active entries come from partnerSkillLevels row 1 in three runs of ids starting at 0, 7 and
            // 12.
            i = 0;
            do
            {
                if (i >= partnerSkillLevels[1][0])
                    break;
                addActive(0 + i);
                i++;
            } while (true);
            i = 0;
            do
            {
                if (i >= partnerSkillLevels[1][1])
                    break;
                addActive(7 + i);
                i++;
            } while (true);
            i = 0;
            do
            {
                if (i >= partnerSkillLevels[1][2])
                    break;
                addActive(12 + i);
                i++;
            } while (true);
            // Rebuilds the 32-bit money from its two high bytes at offsets 118-119 and its two low
            // bytes at 134-135.
            money = (data[118] & 255) << 24 | (data[119] & 255) << 16 | (data[134] & 255) << 8 | (data[135] & 255) << 0;
            int entryCount = (data[136] & 255) << 24 | (data[137] & 255) << 16 | (data[138] & 255) << 8 | (data[139] & 255) << 0;
            heroSkillLevels[0][3] = data[140];
            heroSkillLevels[1][3] = data[141];
            // A nonzero heroSkillLevels[1][3] adds passive 15 on top of the ones above.
            if (heroSkillLevels[1][3] != 0)
                addPassive(15);
            // Each byte is widened with its sign, so an entry saved as 200 comes back as -56;
            // entries are appended, which is why run clears inventory first.
            for (int index = 0; index < entryCount; index++)
            {
                int entry[] = {
                    data[index + 142]
                };
                inventory.addElement(entry);
            }

            loadProgress = 5;
            saveStore.closeRecordStore();
            loadProgress = 6;
        }
        catch(Exception e)
        {
            System.out.println("readGame1():" + e.getMessage());
            try { saveStore.closeRecordStore(); } catch (Exception ignored) { }
        }
    }


    /*
    * Saves and restores game state as byte records in three MIDP record stores: "rpg2" holds the
    * character, map position, money, progression tables and inventory; "rpg3" holds unlock flags, two
    * saved dates and a few settings; "rpg4" holds five selection bytes. Each save method opens its
    * store, packs fields into a byte array at fixed offsets and overwrites record 1. Each load method
    * reads record 1 and unpacks the same offsets, so a save method and its load method must keep the
    * same layout. The init methods add an all-zero record so that record 1 exists. Every failure is
    * caught and printed, so callers get no error signal and fields may be left partly restored.
    */


    /**
     * Writes the full character record as record 1 of "rpg2". Its length is 142 fixed bytes plus
     * one byte per inventory element, so the record shrinks or grows with the inventory.
     */
    private void saveMainData()
    {
        try
        {
            saveStore2 = RecordStore.openRecordStore("rpg2", true);

            // On the first save the store is empty and setRecord(1) would have no record to
            // replace. initMainSave adds one, and since it is the first record in the store it
            // gets ID 1.
            if (saveStore2.getNumRecords() == 0)
            {
                initMainSave();
            }

            saveProgress = 0;
            // With three inventory elements the array is 145 bytes: offsets 0 to 141 are fixed and
            // 142 to 144 hold the items.
            byte data[] = new byte[142 + inventory.size()];

            if (!forcedWalkDone[0])
            {
                data[0] = 0;
            } else
            {
                data[0] = 1;
            }
            if (!forcedWalkDone[1])
            {
                data[1] = 0;
            } else
            {
                data[1] = 1;
            }
            if (!forcedWalkDone[2])
            {
                data[2] = 0;
            } else
            {
                data[2] = 1;
            }
            saveProgress = 1;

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
            saveProgress = 2;

            // The four progression levels are stored as single bytes at offsets 68 to 71.
            data[68] = heroWeaponLevel;
            data[69] = heroArmorLevel;
            data[70] = partnerWeaponLevel;
            data[71] = partnerArmorLevel;
            saveProgress = 3;

            // 16-bit values, high byte first
            data[72] = (byte) ((attackPower >> 8) & 0xff);
            data[73] = (byte) (attackPower & 0xff);
            data[74] = (byte) ((magicPower >> 8) & 0xff);
            data[75] = (byte) (magicPower & 0xff);
            data[76] = (byte) ((vitality >> 8) & 0xff);
            data[77] = (byte) (vitality & 0xff);
            data[78] = (byte) ((partnerVitality >> 8) & 0xff);
            data[79] = (byte) (partnerVitality & 0xff);
            data[80] = (byte) ((hp >> 8) & 0xff);
            data[81] = (byte) (hp & 0xff);
            data[82] = (byte) ((partnerHp >> 8) & 0xff);
            data[83] = (byte) (partnerHp & 0xff);
            data[84] = (byte) ((heroEnergy >> 8) & 0xff);
            data[85] = (byte) (heroEnergy & 0xff);
            data[86] = (byte) ((partnerEnergy >> 8) & 0xff);
            data[87] = (byte) (partnerEnergy & 0xff);
            data[88] = (byte) ((maxHp >> 8) & 0xff);
            data[89] = (byte) (maxHp & 0xff);
            data[90] = (byte) ((partnerMaxHp >> 8) & 0xff);
            data[91] = (byte) (partnerMaxHp & 0xff);
            data[92] = (byte) ((heroEnergyMax >> 8) & 0xff);
            data[93] = (byte) (heroEnergyMax & 0xff);
            data[94] = (byte) ((partnerEnergyMax >> 8) & 0xff);
            data[95] = (byte) (partnerEnergyMax & 0xff);
            data[96] = (byte) ((experience >> 8) & 0xff);
            data[97] = (byte) (experience & 0xff);
            data[98] = (byte) ((partnerExperience >> 8) & 0xff);
            data[99] = (byte) (partnerExperience & 0xff);
            data[100] = (byte) ((level >> 8) & 0xff);
            data[101] = (byte) (level & 0xff);
            data[102] = (byte) ((partnerLevel >> 8) & 0xff);
            data[103] = (byte) (partnerLevel & 0xff);

            saveProgress = 4;

            // Offsets 104 to 117 hold the map state: stage, facing, pixel position, the
            // pixelToTile results and the scroll offsets.
            data[104] = stage;
            data[105] = facing;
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
            if (!saveExists[0])
            {
                data[120] = 0;
            } else
            {
                data[120] = 1;
            }
            if (!saveExists[1])
            {
                data[121] = 0;
            } else
            {
                data[121] = 1;
            }
            // Only the first three columns of each heroSkillLevels row go here. Column 3 is appended at
            // offsets 140 and 141, after the money and inventory count.
            data[122] = heroSkillLevels[0][0];
            data[123] = heroSkillLevels[0][1];
            data[124] = heroSkillLevels[0][2];
            data[125] = heroSkillLevels[1][0];
            data[126] = heroSkillLevels[1][1];
            data[127] = heroSkillLevels[1][2];

            data[128] = partnerSkillLevels[0][0];
            data[129] = partnerSkillLevels[0][1];
            data[130] = partnerSkillLevels[0][2];
            data[131] = partnerSkillLevels[1][0];
            data[132] = partnerSkillLevels[1][1];
            data[133] = partnerSkillLevels[1][2];

            data[134] = (byte) (money >> 8);
            data[135] = (byte) (money >> 0);
            // The inventory size is written big-endian over four bytes, and loadMainData uses it
            // to know how many trailing item bytes to read.
            data[136] = (byte) (inventory.size() >> 24);
            data[137] = (byte) (inventory.size() >> 16);
            data[138] = (byte) (inventory.size() >> 8);
            data[139] = (byte) (inventory.size() >> 0);

            data[140] = heroSkillLevels[0][3];
            data[141] = heroSkillLevels[1][3];

            for (int i = 142; i < (142 + inventory.size()); i++)
            {
                int[] entry = (int[]) (inventory.elementAt(i - 142));
                int itemId = entry[0];
                // byteValue keeps only the low 8 bits of entry[0]. A value of 200 is stored as
                // -56 and comes back as -56, so only -128 to 127 round-trip.
                data[i] = new Integer(itemId).byteValue();
            }

            saveProgress = 5;
            // setRecord replaces the whole record, so the 154-byte placeholder from initMainSave
            // is resized to this array's length.
            saveStore2.setRecord(1, data, 0, data.length);
            saveStore2.closeRecordStore();
            saveProgress = 6;
        } catch (Exception e)
        {
            System.out.println("saveGame2():" + e.getMessage());
            try { saveStore2.closeRecordStore(); } catch (Exception ignored) { }
        }
    }


    /**
     * Creates the all-zero placeholder record in the store saveMainData holds open. It runs only
     * when saveMainData finds "rpg2" empty, and its size is replaced by the first real save.
     */
    private void initMainSave()
    {
        byte data[] = new byte[154];
        try
        {
            saveStore2.addRecord(data, 0, data.length);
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
            loadProgress = 0;
            saveStore2 = RecordStore.openRecordStore("rpg2", true);
            byte data[] = saveStore2.getRecord(1);
            loadProgress = 1;

            // A flag byte other than 0 or 1 leaves the current boolean as it was, rather than
            // forcing it to false.
            if (data[0] == 0)
            {
                forcedWalkDone[0] = false;
            } else if (data[0] == 1)
            {
                forcedWalkDone[0] = true;
            }
            if (data[1] == 0)
            {
                forcedWalkDone[1] = false;
            } else if (data[1] == 1)
            {
                forcedWalkDone[1] = true;
            }
            if (data[2] == 0)
            {
                forcedWalkDone[2] = false;
            } else if (data[2] == 1)
            {
                forcedWalkDone[2] = true;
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
            loadProgress = 2;
            heroWeaponLevel = data[68];
            heroArmorLevel = data[69];
            partnerWeaponLevel = data[70];
            partnerArmorLevel = data[71];
            loadProgress = 3;
            // Each pair is rebuilt as an unsigned 16-bit value, so only 0 to 65535 round-trips.
            // For example, 300 was saved as 1 and 44 and gives (1 << 8) + 44 = 300, while -1 saved
            // as 0xFF 0xFF comes back as 65535.
            attackPower = ((data[72] & 0xff) << 8) + (data[73] & 0xff);
            magicPower = ((data[74] & 0xff) << 8) + (data[75] & 0xff);
            vitality = ((data[76] & 0xff) << 8) + (data[77] & 0xff);
            partnerVitality = ((data[78] & 0xff) << 8) + (data[79] & 0xff);
            hp = ((data[80] & 0xff) << 8) + (data[81] & 0xff);
            partnerHp = ((data[82] & 0xff) << 8) + (data[83] & 0xff);
            heroEnergy = ((data[84] & 0xff) << 8) + (data[85] & 0xff);
            partnerEnergy = ((data[86] & 0xff) << 8) + (data[87] & 0xff);
            maxHp = ((data[88] & 0xff) << 8) + (data[89] & 0xff);
            partnerMaxHp = ((data[90] & 0xff) << 8) + (data[91] & 0xff);
            heroEnergyMax = ((data[92] & 0xff) << 8) + (data[93] & 0xff);
            partnerEnergyMax = ((data[94] & 0xff) << 8) + (data[95] & 0xff);
            experience = ((data[96] & 0xff) << 8) + (data[97] & 0xff);
            partnerExperience = ((data[98] & 0xff) << 8) + (data[99] & 0xff);
            level = ((data[100] & 0xff) << 8) + (data[101] & 0xff);
            partnerLevel = ((data[102] & 0xff) << 8) + (data[103] & 0xff);

            loadProgress = 4;
            stage = data[104];
            facing = data[105];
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
                saveExists[0] = false;
            } else if (data[120] == 1)
            {
                saveExists[0] = true;
            }
            if (data[121] == 0)
            {
                saveExists[1] = false;
            } else if (data[121] == 1)
            {
                saveExists[1] = true;
            }

            heroSkillLevels[0][0] = data[122];
            heroSkillLevels[0][1] = data[123];
            heroSkillLevels[0][2] = data[124];
            heroSkillLevels[1][0] = data[125];
            heroSkillLevels[1][1] = data[126];
            heroSkillLevels[1][2] = data[127];

            // addPassive(14) is called on every successful load. Then each count in row 1 adds
            // consecutive indices from a fixed base, so heroSkillLevels[1][1] equal to 2 calls
            // addPassive(7) and addPassive(8).
            addPassive(14);
            for (int i = 0; i < heroSkillLevels[1][0]; i++)
            {
                addPassive(0 + i);
            }
            for (int i = 0; i < heroSkillLevels[1][1]; i++)
            {
                addPassive(7 + i);
            }


            partnerSkillLevels[0][0] = data[128];
            partnerSkillLevels[0][1] = data[129];
            partnerSkillLevels[0][2] = data[130];
            partnerSkillLevels[1][0] = data[131];
            partnerSkillLevels[1][1] = data[132];
            partnerSkillLevels[1][2] = data[133];

            // partnerSkillLevels row 1 counts drive addActive from bases 0, 7 and 12 in the same way as the
            // passive loop above.
            for (int i = 0; i < partnerSkillLevels[1][0]; i++)
            {
                addActive(0 + i);
            }
            for (int i = 0; i < partnerSkillLevels[1][1]; i++)
            {
                addActive(7 + i);
            }
            for (int i = 0; i < partnerSkillLevels[1][2]; i++)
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

            heroSkillLevels[0][3] = data[140];
            heroSkillLevels[1][3] = data[141];
            // A nonzero heroSkillLevels[1][3] adds passive 15 on top of the counted ones.
            if (heroSkillLevels[1][3] != 0)
            {
                addPassive(15);
            }

            // Items are appended without clearing the Vector first, so a load onto a non-empty
            // inventory keeps the existing elements ahead of the restored ones.
            for (int i = 0; i < inventorySize; i++)
            {
                int[] entry = {data[i + 142]};
                inventory.addElement(entry);
            }
            loadProgress = 5;
            saveStore2.closeRecordStore();
            loadProgress = 6;
        } catch (Exception e)
        {
            System.out.println("readGame2():" + e.getMessage());
            try { saveStore2.closeRecordStore(); } catch (Exception ignored) { }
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

            if (!saveExists[0])
            {
                data[0] = 0;
            } else
            {
                data[0] = 1;
            }
            if (!saveExists[1])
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
            data[4] = savedMonths[0];
            data[5] = savedDays[0];
            data[6] = (byte) ((savedYears[1] >> 8) & 0xff);
            data[7] = (byte) (savedYears[1] & 0xff);
            data[8] = savedMonths[1];
            data[9] = savedDays[1];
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
            data[16] = questStep;
            data[17] = questionIndex;
            progressStore.setRecord(1, data, 0, data.length);
            progressStore.closeRecordStore();
        } catch (Exception e)
        {
            System.out.println("saveGame3():" + e.getMessage());
            try { progressStore.closeRecordStore(); } catch (Exception ignored) { }
        }
    }


    /**
     * Adds an all-zero 18-byte record to "rpg3", which loadConfig holds open; it becomes record 1
     * of the empty store.
     */
    private void initConfigSave()
    {
        byte data[] = new byte[18];
        try
        {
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
                saveExists[0] = false;
            } else if (data[0] == 1)
            {
                saveExists[0] = true;
            }
            if (data[1] == 0)
            {
                saveExists[1] = false;
            } else if (data[1] == 1)
            {
                saveExists[1] = true;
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
            questStep = data[16];
            questionIndex = data[17];
            progressStore.closeRecordStore();
        } catch (Exception e)
        {
            System.out.println("readGame3():" + e.getMessage());
            try { progressStore.closeRecordStore(); } catch (Exception ignored) { }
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
            try { historyStore.closeRecordStore(); } catch (Exception ignored) { }
        }
    }


    /**
     * Adds a zeroed five-byte record to "rpg4", which loadSlots holds open, so a first load gives
     * 0 in every slot of selected.
     */
    private void initSlotSave()
    {
        byte data[] = new byte[5];
        try
        {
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
            try { historyStore.closeRecordStore(); } catch (Exception ignored) { }
        }
    }

    /**
     * Staged resource loader. run calls it once per frame while phase is -1 or 5, and each call
     * does one step and returns, so paint shows the logo (-1) or the loading screen (5) between
     * steps. loaderStep is the step, homeMode the target: 0 loads the title, 1 loads map stage and
     * places the player on (targetX, targetY) facing facing.
     *
     * Title: 0 soft-key strip, in-game art dropped; 1 title scene art; 2 falling-effect strip; 3
     * story pictures; 4 panel; 5 end on phase 0.
     * Map: 0 sprite sheets, portraits, dialogue frame, panels; 1 tile sheet of the map's tileset;
     * 2 both layers, player position and camera; 3 dialogue lines; 4 objects and free battle
     * rows; 5 battle art; 6 ending picture, music, slot save, end on phase 2.
     *
     * The title art stays loaded during map loads: phase 5 draws bikeImage and baseImage, and
     * the battle specials and the slot screen draw backgroundTile.
     */
    private void loadResources() {
        if (this.homeMode == 0) {
            switch (this.loaderStep) {
                case 0:
                    // The soft-key strip is read once and kept: the title, the menus and the
                    // battle turn marker all draw it.
                    if (this.arrowImage == null) {
                        this.arrowImage = loadImage("/main/ok.png");
                    }
                    // Images only a map or a battle draws are dropped; the next map load reads
                    // them again.
                    this.tileImage = null;
                    this.npcImage = null;
                    this.iconImages[0] = null;
                    this.iconImages[1] = null;
                    this.portraitImages = null;
                    this.dialogFrameImages = null;
                    this.tabImages = null;
                    this.cursorImage = null;
                    this.endingImage = null;
                    this.boyImage = null;
                    this.companionImage = null;
                    this.hitFlashImages[0] = null;
                    this.hitFlashImages[1] = null;
                    this.gaugeImages = null;
                    this.barTiles = null;
                    this.bgFrames = null;
                    this.shadowImage = null;
                    this.effectFrames = null;
                    this.effectImages = null;
                    this.spellImages = null;
                    this.backgroundSet1 = null;
                    this.backgroundSet2 = null;
                    this.backgroundSet3 = null;
                    this.backgroundSet4 = null;
                    this.enemyImages = null;
                    // The map and its objects go with their art: phase 25 of a "continue" paints
                    // both before the saved map is loaded.
                    this.mapWidth = 0;
                    for (int i = 0; i < this.eventTable.length; i++) {
                        this.eventTable[i][2] = -1;
                    }
                    this.loaderStep = 1;
                    return;
                case 1:
                    // Title scene of drawIntroStage: 52-px background band, 15-px bike strip
                    // (4 frames), 32-px base strip (2 frames), cat, banner and flower.
                    if (this.backgroundTile == null) {
                        this.backgroundTile = loadImage("/main/un.png");
                    }
                    if (this.bikeImage == null) {
                        this.bikeImage = loadImage("/main/bike.png");
                    }
                    if (this.baseImage == null) {
                        this.baseImage = loadImage("/main/base.png");
                    }
                    if (this.catImage == null) {
                        this.catImage = loadImage("/main/cat.png");
                    }
                    if (this.banner == null) {
                        this.banner = loadImage("/main/main.png");
                    }
                    if (this.flowerImage == null) {
                        this.flowerImage = loadImage("/main/flower.png");
                    }
                    this.loaderStep = 2;
                    return;
                case 2:
                    // Falling sprites of the title scene: three 36x37 frames side by side. Every
                    // slot is freed (column 2 = -1), or addEffect would find none.
                    if (this.effectImage == null) {
                        this.effectImage = loadImage("/main/effect.png");
                    }
                    for (int i = 0; i < this.effects.length; i++) {
                        this.effects[i][2] = -1;
                    }
                    this.loaderStep = 3;
                    return;
                case 3:
                    // Pictures of the intro pages (phase 1): pages 0-1 and 2-4.
                    for (int i = 0; i < this.storyImages.length; i++) {
                        if (this.storyImages[i] == null) {
                            this.storyImages[i] = loadImage("/main/story" + i + ".png");
                        }
                    }
                    this.loaderStep = 4;
                    return;
                case 4:
                    // Panel of the save-slot screen (phase 26); the map panels use it too.
                    if (this.panelBackground == null) {
                        this.panelBackground = loadImage("/ingame/panel.png");
                    }
                    this.loaderStep = 5;
                    return;
                case 5:
                    // The first title load leaves the intro at stage 0, and its stage 4 starts
                    // track 0. A return after game over, the ending or quit finds the intro
                    // already at stage 5 with the music stopped, so track 0 starts here.
                    if (this.introStage == 5 && this.soundOn) {
                        stopMusic();
                        playMusic(0);
                    }
                    this.phase = 0;
                    this.loaderStep = 0;
                    return;
                default:
                    this.loaderStep = 0;
                    return;
            }
        }
        switch (this.loaderStep) {
            case 0:
                // Map art that does not depend on the map is read once and kept until the next
                // title load.
                // Hero [0] and partner [1]: 16x32 cells, 3 columns, one row per facing.
                if (this.iconImages[0] == null) {
                    this.iconImages[0] = loadImage("/ingame/player.png");
                }
                if (this.iconImages[1] == null) {
                    this.iconImages[1] = loadImage("/ingame/player1.png");
                }
                // Object sheet: one 16x32 column per kind.
                if (this.npcImage == null) {
                    this.npcImage = loadImage("/ingame/npc.png");
                }
                // Dialogue portraits. drawHud reads speaker + 1 + side for its left portrait,
                // so four entries keep every combination inside the array.
                if (this.portraitImages == null) {
                    this.portraitImages = new Image[4];
                    for (int i = 0; i < this.portraitImages.length; i++) {
                        this.portraitImages[i] = loadImage("/ingame/face" + i + ".png");
                    }
                }
                // Dialogue frame: [0] pointer, [1] end cap (mirrored for the right end), [2]
                // middle tile.
                if (this.dialogFrameImages == null) {
                    this.dialogFrameImages = new Image[3];
                    for (int i = 0; i < this.dialogFrameImages.length; i++) {
                        this.dialogFrameImages[i] = loadImage("/ingame/box" + i + ".png");
                    }
                }
                // Panels of the shop, training, forge and menu pages: the panel, its two tab
                // images and the 9x7 level marker.
                if (this.panelBackground == null) {
                    this.panelBackground = loadImage("/ingame/panel.png");
                }
                if (this.tabImages == null) {
                    this.tabImages = new Image[2];
                    for (int i = 0; i < this.tabImages.length; i++) {
                        this.tabImages[i] = loadImage("/ingame/tab" + i + ".png");
                    }
                }
                if (this.cursorImage == null) {
                    this.cursorImage = loadImage("/ingame/mark.png");
                }
                this.loaderStep = 1;
                return;
            case 1:
                // Tile sheet, 16x16 cells, 20 per row. The grouping is the one isWalkable uses
                // to pick its blocking list, so sheet and list always belong together.
                this.tileImage = null;
                switch (this.stage) {
                    case 0:
                    case 7:
                    case 19:
                    case 21:
                        this.tileImage = loadImage("/ingame/map0.png");
                        break;
                    case 11:
                    case 12:
                        this.tileImage = loadImage("/ingame/map1.png");
                        break;
                    case 9:
                    case 10:
                    case 17:
                    case 18:
                        this.tileImage = loadImage("/ingame/map3.png");
                        break;
                    case 23:
                    case 26:
                    case 27:
                        this.tileImage = loadImage("/ingame/map4.png");
                        break;
                    case 20:
                    case 24:
                    case 25:
                        this.tileImage = loadImage("/ingame/map5.png");
                        break;
                    default:
                        // 1-6, 8, 13-16, 22 and 28.
                        this.tileImage = loadImage("/ingame/map2.png");
                        break;
                }
                this.loaderStep = 2;
                return;
            case 2:
                // Ground /map/dmap/dmapN.bin and overlay /map/umap/umapN.bin for N = stage;
                // initView then puts the player on the target tile and takes the map size from
                // the ground layer.
                loadMap("dmap");
                loadOverlay("umap");
                initView();
                // updateCamera only follows the player inside its band (top tile 6..W-8 and
                // 6..H-8) and keeps the old offsets outside it, and loadGame restores them as
                // unsigned values. The camera is therefore set here to what updateCamera would
                // give at the nearest tile of the band. A map smaller than the 13-tile screen
                // has no band and is centred.
                if (this.mapWidth < 14) {
                    this.offsetX = (208 - this.mapWidth * 16) / 2;
                } else {
                    int centerTileX = this.targetX;
                    if (centerTileX < 6) {
                        centerTileX = 6;
                    }
                    if (centerTileX > this.mapWidth - 8) {
                        centerTileX = this.mapWidth - 8;
                    }
                    this.offsetX = 96 - centerTileX * 16;
                }
                if (this.mapHeight < 14) {
                    this.offsetY = (208 - this.mapHeight * 16) / 2;
                } else {
                    int centerTileY = this.targetY;
                    if (centerTileY < 6) {
                        centerTileY = 6;
                    }
                    if (centerTileY > this.mapHeight - 8) {
                        centerTileY = this.mapHeight - 8;
                    }
                    this.offsetY = 96 - centerTileY * 16;
                }
                this.loaderStep = 3;
                return;
            case 3:
                // Dialogue lines of this map: /txt/MAP_N.txt, UTF-16LE, one line per index.
                // Cleared first, as RpgCanvas does, so a map without text keeps none of the
                // previous map's lines. Maps 7, 15 and 18 have pickups only and no text file.
                this.dialogLines = null;
                switch (this.stage) {
                    case 7:
                    case 15:
                    case 18:
                        break;
                    default:
                        String text = loadTextResource("/txt/MAP_" + this.stage + ".txt");
                        if (text != null) {
                            this.dialogLines = splitString(text, "\n");
                        }
                        break;
                }
                // Lines that show the right portrait [0] and the left portrait or the object
                // icon [1]. drawHud reads both rows' lengths, so they must not be null. The
                // placeholder lines alternate: even lines the party's side, odd lines the other.
                int lineCount = this.dialogLines == null ? 0 : this.dialogLines.length;
                this.portraitLines = new byte[][] {new byte[(lineCount + 1) / 2], new byte[lineCount / 2]};
                for (int i = 0; i < lineCount; i++) {
                    this.portraitLines[i % 2][i / 2] = (byte) i;
                }
                this.loaderStep = 4;
                return;
            case 4:
                // Every object slot is freed and the draw order reset to identity before the
                // map's objects are added.
                for (int i = 0; i < 11; i++) {
                    this.eventTable[i][2] = -1;
                    this.activeIds[i] = i;
                }
                // The player first (kind 14): drawSprites hands that slot to drawPlayer, which
                // is the only way the player is drawn.
                addSprite(14, this.targetX, this.targetY);
                // Objects the scripted walks of drawBackground run into: without them the walk
                // never stops. Map 4: the guide the new game walks right to (its talk sets
                // forcedWalkDone[0]). Map 21: the figure the arrival walks down to, gone for good once
                // flags[17] is 7. Map 27: the boss at the end of the walk up.
                switch (this.stage) {
                    case 4:
                        addSprite(7, 6, 4);
                        break;
                    case 21:
                        if (this.flags[17] != 7) {
                            addSprite(0, 9, 6);
                        }
                        break;
                    case 27:
                        addSprite(0, 5, 5);
                        break;
                    case 9:
                        // The two figures the map-9 story battle hides; hiding them is what
                        // moves flags[5] to 2.
                        if (this.flags[5] < 2) {
                            addSprite(13, 10, 8);
                            addSprite(13, 12, 8);
                        }
                        break;
                    default:
                        break;
                }
                // The map's people and pickups; a pickup whose itemFlags entry is set comes back
                // taken (kind 12).
                for (int i = 0; i < MAP_OBJECTS.length; i++) {
                    byte[] mapObject = MAP_OBJECTS[i];
                    if (mapObject[0] == this.stage) {
                        addSprite(mapObject[4] >= 0 && this.itemFlags[mapObject[4]] != 0 ? 12 : mapObject[1], mapObject[2], mapObject[3]);
                    }
                }
                // Both enemy rows and the battle effect pool are freed, so a battle on this map
                // starts empty.
                for (int i = 0; i < this.unitStats.length; i++) {
                    this.unitStats[i][2] = -1;
                }
                for (int i = 0; i < this.effectPool.length; i++) {
                    this.effectPool[i][2] = -1;
                }
                this.loaderStep = 5;
                return;
            case 5:
                // Battle art, only where battles happen: random encounters on 7, 9, 10, 18,
                // 19, 20 and 23-26, story battles on 9, 21 and 27. The backdrop set and the
                // enemy strips change with the map, the rest is read once.
                this.backgroundSet1 = null;
                this.backgroundSet2 = null;
                this.backgroundSet3 = null;
                this.backgroundSet4 = null;
                // Enemy strips, indexed by enemy type (unitStats column 9): four frames of the
                // unit box stacked vertically. The array is always there; only the map's own
                // types are filled.
                this.enemyImages = new Image[14];
                boolean battles = true;
                int firstEnemy = 0;
                int lastEnemy = -1;
                switch (this.stage) {
                    case 7:
                        firstEnemy = 0;
                        lastEnemy = 1;
                        break;
                    case 9:
                        firstEnemy = 1;
                        lastEnemy = 2;
                        break;
                    case 10:
                        firstEnemy = 2;
                        lastEnemy = 3;
                        break;
                    case 18:
                        firstEnemy = 4;
                        lastEnemy = 5;
                        break;
                    case 19:
                        firstEnemy = 5;
                        lastEnemy = 6;
                        break;
                    case 20:
                        firstEnemy = 7;
                        lastEnemy = 8;
                        break;
                    case 23:
                        firstEnemy = 9;
                        lastEnemy = 10;
                        break;
                    case 24:
                    case 25:
                        firstEnemy = 10;
                        lastEnemy = 11;
                        break;
                    case 26:
                        // 11 is also what kind 12 summons.
                        firstEnemy = 11;
                        lastEnemy = 12;
                        break;
                    case 21:
                    case 27:
                        firstEnemy = 13;
                        lastEnemy = 13;
                        break;
                    default:
                        battles = false;
                        break;
                }
                if (!battles) {
                    this.boyImage = null;
                    this.companionImage = null;
                    this.hitFlashImages[0] = null;
                    this.hitFlashImages[1] = null;
                    this.gaugeImages = null;
                    this.barTiles = null;
                    this.bgFrames = null;
                    this.shadowImage = null;
                    this.effectFrames = null;
                    this.effectImages = null;
                    this.spellImages = null;
                    this.loaderStep = 6;
                    return;
                }
                for (int i = firstEnemy; i <= lastEnemy; i++) {
                    this.enemyImages[i] = loadImage("/battle/m" + i + ".png");
                }
                // Backdrop set by paintScene's grouping: set 1 on 7/19/21; set 2 plus set 1's
                // [2] on 9/10/18; set 4 on 20/24/25; set 3 on 23/26/27.
                switch (this.stage) {
                    case 7:
                    case 19:
                    case 21:
                        this.backgroundSet1 = new Image[4];
                        for (int i = 0; i < 4; i++) {
                            this.backgroundSet1[i] = loadImage("/battle/b0" + i + ".png");
                        }
                        break;
                    case 9:
                    case 10:
                    case 18:
                        this.backgroundSet1 = new Image[4];
                        this.backgroundSet1[2] = loadImage("/battle/b02.png");
                        this.backgroundSet2 = new Image[4];
                        for (int i = 0; i < 4; i++) {
                            this.backgroundSet2[i] = loadImage("/battle/b1" + i + ".png");
                        }
                        break;
                    case 23:
                    case 26:
                    case 27:
                        this.backgroundSet3 = new Image[4];
                        for (int i = 0; i < 4; i++) {
                            this.backgroundSet3[i] = loadImage("/battle/b2" + i + ".png");
                        }
                        break;
                    default:
                        // 20, 24 and 25.
                        this.backgroundSet4 = new Image[3];
                        for (int i = 0; i < 3; i++) {
                            this.backgroundSet4[i] = loadImage("/battle/b3" + i + ".png");
                        }
                        break;
                }
                // Hero (80x82 cells) and partner (52x56 cells) battle sheets.
                if (this.boyImage == null) {
                    this.boyImage = loadImage("/battle/e0.png");
                }
                if (this.companionImage == null) {
                    this.companionImage = loadImage("/battle/e1.png");
                }
                // Hit flash, drawn [1] then [0].
                for (int i = 0; i < 2; i++) {
                    if (this.hitFlashImages[i] == null) {
                        this.hitFlashImages[i] = loadImage("/battle/blast" + i + ".png");
                    }
                }
                // Command menu: gauge cap and segment, bar cap and middle, menu frames.
                if (this.gaugeImages == null) {
                    this.gaugeImages = new Image[2];
                    this.barTiles = new Image[2];
                    this.bgFrames = new Image[2];
                    for (int i = 0; i < 2; i++) {
                        this.gaugeImages[i] = loadImage("/battle/gauge" + i + ".png");
                        this.barTiles[i] = loadImage("/battle/bar" + i + ".png");
                        this.bgFrames[i] = loadImage("/battle/menu" + i + ".png");
                    }
                }
                if (this.shadowImage == null) {
                    this.shadowImage = loadImage("/battle/shadow.png");
                }
                // Strips of the battle effect pool, indexed by spawnEffect's image id 0-8.
                if (this.effectFrames == null) {
                    this.effectFrames = new Image[9];
                    for (int i = 0; i < this.effectFrames.length; i++) {
                        this.effectFrames[i] = loadImage("/battle/fx" + i + ".png");
                    }
                }
                // Skill and status effects 0-13.
                if (this.effectImages == null) {
                    this.effectImages = new Image[14];
                    for (int i = 0; i < this.effectImages.length; i++) {
                        this.effectImages[i] = loadImage("/battle/eff" + i + ".png");
                    }
                }
                // Spell pieces 1-6; entry 0 is never drawn.
                if (this.spellImages == null) {
                    this.spellImages = new Image[7];
                    for (int i = 1; i < this.spellImages.length; i++) {
                        this.spellImages[i] = loadImage("/battle/spell" + i + ".png");
                    }
                }
                this.loaderStep = 6;
                return;
            case 6:
                // The ending picture follows map 27's last dialogue (phase 4).
                if (this.stage == 27) {
                    if (this.endingImage == null) {
                        this.endingImage = loadImage("/main/end.png");
                    }
                } else {
                    this.endingImage = null;
                }
                // Map music, grouped as after a won battle or the in-game sound settings:
                // track 0 on map 27, track 2 on 20 and 23-26, track 1 elsewhere. Every way into
                // phase 5 has already stopped the old track.
                if (this.soundOn) {
                    stopMusic();
                    switch (this.stage) {
                        case 27:
                            playMusic(0);
                            break;
                        case 20:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                            playMusic(2);
                            break;
                        default:
                            playMusic(1);
                            break;
                    }
                }
                // Every map load writes the five gate unlocks to "rpg4", as RpgCanvas saveFlags
                // does, which with every save (run, phase 24) makes a bought unlock persistent.
                saveSlots();
                // An exit sets phase 5 from inside isWalkable, after which the move method may
                // still have set moving; the player stands still on the arrival tile.
                this.moving = false;
                this.moveStep = 0;
                this.phase = 2;
                // First entry to a story map plays its lead-in and moves the map's story flag
                // from 0 to 1, as RpgCanvas loadStage does, so it plays once per playthrough.
                for (int i = 0; i < LEAD_INS.length; i++) {
                    byte[] leadIn = LEAD_INS[i];
                    if (leadIn[0] == this.stage && this.flags[leadIn[1]] == 0) {
                        this.flags[leadIn[1]] = 1;
                        // Map 26 without the quiz's flags[25] has the other lead-in, line 5.
                        boolean otherLeadIn = this.stage == 26 && this.flags[25] == 0;
                        this.dialogStart = otherLeadIn ? 5 : leadIn[2];
                        this.dialogEnd = otherLeadIn ? 6 : leadIn[3];
                        this.speakerIndex = 0;
                        this.dialogMode = 2;
                        // A spent pickup's 99 would hide the box; map 12 starts on portrait 2.
                        this.portraitId = this.stage == 12 ? 2 : 0;
                        this.phase = 15;
                    }
                }
                this.loaderStep = 0;
                return;
            default:
                this.loaderStep = 0;
                return;
        }
    }

    // Objects per map: map, kind, tile x, tile y, itemFlags entry of a pickup (-1 none). An object
    // at (x, y) is touched from (x, y + 1). Kinds and the x or y that tell two apart are the ones
    // isWalkable and the talk menu test.
    private static final byte[][] MAP_OBJECTS = {
        {0, 2, 8, 8, -1}, {0, 3, 14, 8, -1}, {0, 4, 20, 10, -1}, {0, 5, 6, 18, -1},
        {1, 7, 4, 4, -1}, {1, 11, 9, 4, 2}, {2, 10, 5, 4, -1}, {2, 3, 9, 4, -1},
        {3, 9, 5, 4, -1}, {3, 3, 9, 4, -1}, {5, 6, 5, 4, -1}, {5, 3, 2, 6, -1}, {5, 3, 8, 6, -1},
        {6, 3, 4, 4, -1}, {6, 2, 8, 4, -1}, {7, 11, 3, 10, 0}, {8, 8, 5, 4, -1},
        {9, 11, 1, 2, 4}, {9, 11, 3, 2, 5}, {10, 10, 10, 8, -1}, {10, 2, 13, 8, -1},
        {10, 11, 33, 10, 6}, {10, 11, 2, 15, 7},
        {11, 5, 4, 4, -1}, {11, 9, 8, 4, -1}, {11, 2, 4, 20, -1}, {11, 4, 8, 20, -1},
        {11, 1, 20, 12, -1}, {11, 1, 16, 12, -1}, {12, 8, 5, 5, -1}, {12, 7, 9, 5, -1},
        {12, 3, 13, 5, -1}, {12, 1, 24, 14, -1}, {12, 1, 31, 10, -1}, {13, 6, 6, 4, -1},
        {13, 3, 3, 8, -1}, {13, 3, 9, 8, -1}, {13, 3, 4, 14, -1}, {14, 10, 3, 4, -1},
        {14, 9, 6, 4, -1}, {14, 3, 10, 4, -1}, {15, 11, 5, 4, 3}, {16, 5, 3, 4, -1},
        {16, 10, 8, 4, -1}, {18, 11, 5, 16, 8}, {18, 11, 5, 27, 9}, {19, 5, 12, 8, -1},
        {19, 11, 16, 14, 1}, {20, 11, 4, 10, 14}, {22, 2, 5, 4, -1}, {23, 11, 5, 1, 10},
        {23, 11, 8, 2, 11}, {24, 11, 4, 2, 15}, {24, 11, 7, 2, 16}, {25, 11, 8, 2, 17},
        {25, 11, 32, 2, 18}, {26, 11, 2, 8, 12}, {26, 11, 10, 8, 13}, {28, 7, 5, 4, -1}
    };

    // Lead-ins per map: map, flags entry, first line, end (lines first to end - 1 are shown).
    private static final byte[][] LEAD_INS = {
        {10, 7, 0, 3}, {12, 18, 0, 6}, {19, 14, 1, 3}, {20, 16, 0, 3}, {21, 17, 0, 4}, {23, 21, 0, 5}, {26, 26, 0, 3}
    };

    // Enemy stats by type 0..13 (types follow the encounter maps; 13 is the map-21/27 boss):
    // HP, attack power, defence, soul crystals (paid on absorb), experience, ranged (col 11).
    private static final int[][] enemyStats = {
        {22, 14, 1, 10, 4, 0}, {30, 16, 2, 15, 6, 0}, {60, 28, 6, 25, 10, 0},
        {70, 26, 8, 30, 14, 1}, {110, 42, 12, 50, 30, 0}, {130, 44, 14, 60, 36, 0},
        {140, 50, 15, 70, 44, 1}, {180, 58, 18, 90, 70, 0}, {200, 62, 20, 100, 80, 0},
        {240, 66, 23, 130, 120, 0}, {260, 74, 25, 150, 140, 1}, {290, 80, 27, 170, 160, 0},
        {320, 86, 30, 200, 190, 1}, {900, 72, 22, 500, 600, 1}
    };

    private void spawnEnemy(int type, int x, int y, int row) {
        int[] unit = new int[23];
        unit[0] = unit[20] = x;
        unit[1] = unit[21] = y;
        unit[2] = 1;
        // The strip holds 4 frames stacked vertically.
        Image img = enemyImages[type];
        unit[3] = img == null ? 40 : img.getWidth();
        unit[4] = img == null ? 40 : img.getHeight() / 4;
        unit[9] = type;
        unit[10] = enemyStats[type][0];
        unit[11] = enemyStats[type][5];
        unit[12] = enemyStats[type][1];
        unit[13] = enemyStats[type][2];
        unit[14] = enemyStats[type][3];
        unit[15] = enemyStats[type][4];
        unit[22] = row;
        unitStats[row] = unit;
    }

    private void addPassive(int id) {
        // ids 0-6: kind 0 levels 1-7; 7-13: kind 1 levels 1-7; 14: kind 2; 15: kind 3.
        int[] row = slotsA[heroSkillCount++];
        row[0] = id;
        row[2] = id < 7 ? id + 1 : id < 14 ? id - 6 : 1;
        row[3] = id < 7 ? 0 : id < 14 ? 1 : id - 12;
        row[4] = id;
    }

    private void addActive(int id) {
        // ids 0-6: kind 0 levels 1-7; 7-11: kind 1 levels 1-5; 12-16: kind 2 levels 1-5.
        int[] row = slotsB[partnerSkillCount++];
        row[0] = id;
        row[2] = id < 7 ? id + 1 : id < 12 ? id - 6 : id - 11;
        row[3] = id < 7 ? 0 : id < 12 ? 1 : 2;
        row[4] = id;
    }

    private void drawHeroes(Graphics g, int heroLeft, int heroTop, int partnerLeft, int partnerTop, byte heroRow, byte partnerRow) {
        attackX = heroLeft;
        attackY = heroTop;
        partnerX = partnerLeft;
        partnerY = partnerTop;
        // The partner stands behind the hero, so she is drawn first.
        if (flags[5] != 0) {
            g.drawImage(shadowImage, partnerLeft + 21, partnerTop + 52, Graphics.TOP | Graphics.LEFT);
            g.setClip(partnerLeft, partnerTop, 52, 56);
            g.drawImage(companionImage, partnerLeft, partnerTop - 56 * partnerRow, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 208, 208);
        }
        g.drawImage(shadowImage, heroLeft + 34, heroTop + 69, Graphics.TOP | Graphics.LEFT);
        g.setClip(heroLeft, heroTop, 80, 82);
        g.drawImage(boyImage, heroLeft, heroTop - 82 * heroRow, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 208, 208);
    }

    private void drawSkillPanel(Graphics g) {
        g.drawImage(panelBackground, 25, 25, Graphics.TOP | Graphics.LEFT);
        drawOutlinedText(g, actingHero == 0 ? "雷 特" : "露 娜", 39, 30, 197, 113, 2, 255, 255, 255);
        g.setColor(120, 122, 52);
        g.drawRect(34, 49, 140, 101);
        g.setColor(255, 255, 255);
        g.drawRect(35, 50, 138, 99);
        // The cursor row always sits at 70: listScroll = 20 - 20 * selectedIndex.
        g.setColor(198, 131, 19);
        g.fillRect(36, 70, 137, 20);
        g.setColor(0x51, 0x00, 0x00);
        g.drawString("魔力 " + (actingHero == 0 ? heroEnergy + "/" + heroEnergyMax : partnerEnergy + "/" + partnerEnergyMax), 39, 156, Graphics.TOP | Graphics.LEFT);
        g.setClip(36, 51, 137, 98);
        int skillCount = actingHero == 0 ? heroSkillCount : partnerSkillCount;
        for (int i = 0; i < skillCount; i++) {
            int y = 52 + listScroll + 20 * i;
            if (actingHero == 0) {
                int[] row = slotsA[i];
                g.drawString(row[3] < 2 ? towerNames[row[3]] + "·" + digitNames[row[2]] : towerNames[row[3]], 40, y, Graphics.TOP | Graphics.LEFT);
                // Kind 3 needs full energy.
                g.drawString("" + (row[3] == 3 ? heroEnergyMax : heroEnergyCosts[row[4]]), 169, y, Graphics.TOP | Graphics.RIGHT);
            } else {
                int[] row = slotsB[i];
                g.drawString(towerInfo[row[3]] + "·" + digitNames[row[2]], 40, y, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + partnerEnergyCosts[row[4]], 169, y, Graphics.TOP | Graphics.RIGHT);
            }
        }
        g.setClip(0, 0, 208, 208);
        drawOutlinedText(g, "是", 5, 187, 255, 255, 255, 11, 3, 143);
        drawOutlinedText(g, "返回", 171, 187, 255, 255, 255, 11, 3, 143);
    }

    private void paintInventory(Graphics g) {
        g.drawImage(panelBackground, 25, 25, Graphics.TOP | Graphics.LEFT);
        drawOutlinedText(g, "物　品", 39, 30, 197, 113, 2, 255, 255, 255);
        g.setColor(120, 122, 52);
        g.drawRect(34, 49, 140, 101);
        g.setColor(255, 255, 255);
        g.drawRect(35, 50, 138, 99);
        // Up on an empty list leaves the cursor at -1: no row is highlighted and no hint shown.
        if (selectedIndex >= 0 && selectedIndex < inventory.size()) {
            g.setColor(198, 131, 19);
            g.fillRect(36, 70, 137, 20);
            g.setColor(0x51, 0x00, 0x00);
            g.setClip(34, 152, 140, 24);
            g.drawString(achievementHints[((int[]) inventory.elementAt(selectedIndex))[0]], 36, 156, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0x51, 0x00, 0x00);
        g.setClip(36, 51, 137, 98);
        for (int i = 0; i < inventory.size(); i++) {
            int id = ((int[]) inventory.elementAt(i))[0];
            int y = 52 + listScroll + 20 * i;
            g.drawString(achievementNames[id], 40, y, Graphics.TOP | Graphics.LEFT);
            g.drawString("＊" + itemCounts[id], 169, y, Graphics.TOP | Graphics.RIGHT);
        }
        g.setClip(0, 0, 208, 208);
        drawOutlinedText(g, "是", 5, 187, 255, 255, 255, 11, 3, 143);
        drawOutlinedText(g, "返回", 171, 187, 255, 255, 255, 11, 3, 143);
    }

    private void paintGameMenu(Graphics g) {
        // The title scene of intro stage 5, then only the entry under menuIndex, outlined and
        // centred above the soft-key arrow.
        drawIntroStage(g);
        drawOutlinedText(g, menuLabels[menuIndex], (208 - font.stringWidth(menuLabels[menuIndex])) / 2, 165, 197, 113, 2, 255, 255, 255);
    }

    private void drawFieldOverlay(Graphics g) {
        switch (menuPage) {
            case 0:
            case 1:
            case 2: {
                // Main menu (cursor menuCursor) or system list (cursor menuIndex) in the talk-menu
                // box style: 3-px border, parchment fill, the cursor row highlighted.
                String[] labels = menuPage == 2 ? new String[]{"继续游戏", "游戏音效", "帮    助", "关    于", "返回标题"}
                        : new String[]{"状    态", "物    品", "存    取", "提    示", "系    统"};
                int cursor = menuPage == 2 ? menuIndex : menuCursor;
                g.setColor(0x504429);
                for (int i = 0; i < 3; i++) {
                    g.drawRect(66 + i, 50 + i, 76 - 2 * i, 108 - 2 * i);
                }
                g.setColor(0xecc57c);
                g.fillRect(69, 53, 71, 103);
                g.setColor(0xc68313);
                g.fillRect(69, 54 + 20 * cursor, 71, 20);
                g.setColor(0x510000);
                for (int i = 0; i < 5; i++) {
                    g.drawString(labels[i], 80, 57 + 20 * i, Graphics.TOP | Graphics.LEFT);
                }
                // Page 1 is the page 0 picture one frame after a cursor move; keyPressed ignores
                // keys there, so paint hands control back to page 0.
                if (menuPage == 1) {
                    menuPage = 0;
                }
                break;
            }
            case 3:
            case 5: {
                // Panel with two header tabs, as on the upgrade panel: hero/partner on the status page,
                // save/load on the slot page.
                String[] tabs = menuPage == 3 ? new String[]{"雷 特", "露 娜"} : new String[]{"存 档", "读 档"};
                int tab = menuPage == 3 ? statusTab : saveChoice;
                g.drawImage(this.panelBackground, 25, 25, Graphics.TOP | Graphics.LEFT);
                for (int i = 0; i < 2; i++) {
                    g.drawImage(this.tabImages[0], 31 + i * 50, 5, Graphics.TOP | Graphics.LEFT);
                }
                g.drawImage(this.tabImages[1], 31 + tab * 50, 5, Graphics.TOP | Graphics.LEFT);
                drawOutlinedText(g, tabs[tab], 36 + tab * 50, 9, 197, 113, 2, 255, 255, 255);
                if (menuPage == 5) {
                    // The two slots as the title slot screen (phase 26), saveSlot framed orange.
                    for (int i = 0; i < 2; i++) {
                        g.setColor(0x787a34);
                        g.drawRect(34, 45 + 60 * i, 140, 46);
                        g.setColor(i == saveSlot ? 0xe89c0f : 0xffffff);
                        g.drawRect(35, 46 + 60 * i, 138, 44);
                        g.setColor(0x510000);
                        g.drawString(saveExists[i] ? savedYears[i] + "年" + (savedMonths[i] + 1) + "月" + savedDays[i] + "日" : "空 存 档", 49, 60 + 60 * i, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                }
                g.setColor(120, 122, 52);
                g.drawRect(32, 32, 18, 28);
                g.drawRect(54, 32, 120, 42);
                g.drawRect(34, 78, 140, 97);
                g.setColor(255, 255, 255);
                g.drawRect(33, 33, 16, 26);
                g.drawRect(55, 33, 118, 40);
                g.drawRect(35, 79, 138, 95);
                g.setClip(33, 33, 16, 32);
                g.drawImage(this.iconImages[tab], 18, -36, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 208, 208);
                int characterLevel = tab == 0 ? level : partnerLevel;
                g.setColor(0x510000);
                g.drawString("等级:" + characterLevel, 58, 35, Graphics.TOP | Graphics.LEFT);
                g.drawString("经验:" + (tab == 0 ? experience : partnerExperience) + "/" + expRequired[characterLevel], 58, 54, Graphics.TOP | Graphics.LEFT);
                // Sub-page 0 the stats, sub-page 1 the equipment and skill levels.
                String[] rows;
                if (statusPage == 0) {
                    rows = tab == 0 ? new String[]{"生命:" + hp + "/" + maxHp, "魔力:" + heroEnergy + "/" + heroEnergyMax, "攻击:" + attackPower, "体力:" + vitality}
                            : new String[]{"生命:" + partnerHp + "/" + partnerMaxHp, "魔力:" + partnerEnergy + "/" + partnerEnergyMax, "攻击:" + magicPower, "体力:" + partnerVitality};
                } else {
                    rows = tab == 0 ? new String[]{"劫火红莲·" + equipNames[heroWeaponLevel], "烈焰魔光·" + equipNames[heroArmorLevel], "雷切·" + digitNames[heroSkillLevels[1][0]], "焰爆·" + digitNames[heroSkillLevels[1][1]]}
                            : new String[]{"女神之泪·" + equipNames[partnerWeaponLevel], "冰蚕仙衣·" + equipNames[partnerArmorLevel], "生命精灵·" + digitNames[partnerSkillLevels[1][0]], "冰岚·" + digitNames[partnerSkillLevels[1][1]], "暴风雪·" + digitNames[partnerSkillLevels[1][2]]};
                }
                for (int i = 0; i < rows.length; i++) {
                    g.drawString(rows[i], 39, 81 + 19 * i, Graphics.TOP | Graphics.LEFT);
                }
                drawOutlinedText(g, "按#键翻页", 58, 185, 255, 255, 255, 11, 3, 143);
                drawOutlinedText(g, "返回", 171, 187, 255, 255, 255, 11, 3, 143);
                return;
            }
            case 4:
                // The item list; paint draws the hero/partner picker over it.
                paintInventory(g);
                return;
            case 6:
                // The current objective by questStep.
                g.drawImage(this.panelBackground, 25, 25, Graphics.TOP | Graphics.LEFT);
                g.setColor(0x510000);
                drawWrappedText(g, helpLines[questStep], 10, 39, 40, 19);
                break;
            default:
                return;
        }
        drawOutlinedText(g, "是", 5, 187, 255, 255, 255, 11, 3, 143);
        drawOutlinedText(g, "返回", 171, 187, 255, 255, 255, 11, 3, 143);
    }

    private void paintExchange(Graphics g) {
        // Panel layout: header with the highlighted item and the money, then the price
        // list scrolled by listScroll (20 - 20 * selectedIndex), so the chosen row stays second.
        g.drawImage(this.panelBackground, 25, 25, Graphics.TOP | Graphics.LEFT);
        g.setColor(120, 122, 52);
        g.drawRect(32, 32, 142, 42);
        g.drawRect(34, 78, 140, 97);
        g.setColor(255, 255, 255);
        g.drawRect(33, 33, 140, 40);
        g.drawRect(35, 79, 138, 95);
        g.setColor(0xc68313);
        g.fillRect(36, 100, 137, 20);
        g.setColor(0x510000);
        g.drawString(achievementNames[selectedIndex] + "  拥有:" + itemCounts[selectedIndex], 39, 35, Graphics.TOP | Graphics.LEFT);
        g.drawString("魂晶数量:" + money, 39, 54, Graphics.TOP | Graphics.LEFT);
        g.setClip(36, 80, 137, 94);
        for (int i = 0; i < itemPrices.length; i++) {
            g.drawString(achievementNames[i], 39, 82 + listScroll + 20 * i, Graphics.TOP | Graphics.LEFT);
            g.drawString(itemPrices[i] + "", 120, 82 + listScroll + 20 * i, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 208, 208);
        if (shopConfirm == 0) {
            drawOutlinedText(g, "按5键购买", 58, 185, 255, 255, 255, 11, 3, 143);
        } else {
            // 1: the buy question, answered by the left soft key; 2: not enough money.
            g.setColor(0x504429);
            for (int i = 0; i < 3; i++) {
                g.drawRect(44 + i, 89 + i, 120 - 2 * i, 30 - 2 * i);
            }
            g.setColor(0xecc57c);
            g.fillRect(47, 92, 115, 25);
            g.setColor(0x510000);
            g.drawString(shopConfirm == 1 ? "购买" + achievementNames[selectedIndex] + "?" : "魂晶不足", 52, 95, Graphics.TOP | Graphics.LEFT);
            if (shopConfirm == 1) {
                drawOutlinedText(g, "是", 5, 187, 255, 255, 255, 11, 3, 143);
            }
        }
        drawOutlinedText(g, "返回", 171, 187, 255, 255, 255, 11, 3, 143);
    }
}
