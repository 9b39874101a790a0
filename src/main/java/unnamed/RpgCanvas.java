/*
 * Runs a small tile-based role-playing game on a 176×208 MIDP canvas. One thread in run advances
 * the game every 100 ms or so: staged loading, walking, saving or reading a save. It then
 * repaints, while paint and keyPressed branch on the same byte state to draw and react to each
 * screen. Walking moves the hero four pixels a frame across a two-layer tile map, and tryEnterTile
 * both blocks steps and fires map changes, NPC talks and story gates keyed on the flags array.
 * Dialog ends and battle wins advance those flags or start a battle, whose step machine lives in
 * drawBattle and whose damage math lives in battleAttack. Progress goes to three record stores,
 * and every map change passes through state 5 so loadStage can rebuild images, layers, characters
 * and text.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import src.Main;

/**
 * Holds all game state as fields shared by two sides: the Runnable frame loop started by
 * startThread, and the Canvas callbacks paint and keyPressed; both read and write the same fields.
 */
public final class RpgCanvas extends Canvas implements Runnable {

    public Main main;

    public Thread thread;

    /**
     * Target frame length in milliseconds; run sleeps off whatever part of it the frame's work did
     * not use, so a frame whose work took 30 ms sleeps 70.
     */
    private int frameDelay = 100;

    /**
     * Ends the run loop once set; only the exit splash (state -4) sets it, right before asking the
     * MIDlet to be destroyed.
     */
    private boolean exiting;

    /**
     * Last pressed key code, replayed every frame through handleHeldKey while keyHeld is true so a
     * held direction keeps walking; keyReleased clears both.
     */
    private int lastKey;

    private boolean keyHeld;

    /**
     * Current screen, read by run, paint and keyPressed: -4 exit splash, -3/-2 logos, -1 first
     * load, 0 title splash, 1 intro text, 2 walking, 3 defeat, 4 ending, 5 loading, 6 title menu,
     * 7/11 help, 8/13 about, 9 in-game menu, 10/12 options, 14 dialog, 15 battle, 16 blocked-exit
     * hint, 17 saving, 18 reading a save, 19 status, 20 SMS prompt.
     */
    private byte state;

    /**
     * Step of loadStage, 0 to 6, advanced once per frame; drawLoadingBar shows it as 15 pixels per
     * step, so the 90-pixel bar is full at phase 6.
     */
    private byte phase;

    /**
     * Chooses what loadStage builds: 0 loads title art and ends on the title splash, any other
     * value loads the map named by mapId and ends on that map.
     */
    private byte loadFlag;

    private Random random = new Random();

    /**
     * Grows by 2 each frame in state -3; the logo reveal clip is logoProgress × 10 pixels on a
     * side.
     */
    private byte logoProgress;

    /**
     * Frame counter for the timed splash screens; each one leaves after 10 paints, about a second
     * at the 100 ms frame length.
     */
    private byte frameCount = 0;

    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Current map, 0 to 9; it picks the tile sheet, layer files, characters, dialog file, music,
     * exits and, for maps 2, 4 and 5, the battle art.
     */
    private byte mapId;

    /**
     * Two-frame cursor strip, 18 pixels per frame, loaded once and kept across loads because no
     * load phase clears it.
     */
    private Image okIcon = null;

    /**
     * Horizontal offset into okIcon, flipping between 0 and 18 on each paint of the cursor.
     */
    private int cursorFrame;

    private String[] menuItems = {"继续游戏", "保存游戏", "帮助", "关于", "退出"};

    /**
     * Selected row shared by the title menu and the in-game menu, both 0 to 4 with wraparound;
     * resetGameState puts it back to 0.
     */
    private byte menuIndex;

    private Image titleImage = null;

    private Image backgroundImage = null;

    /**
     * Story progress saved in the record: [0] map 0 opening talk, [1] map 6 talk, [2] map 8 talk,
     * [3] map 2 chain 0→5, [4] map 3 chain 0→3, [5] and [6] one-time talks on maps 7 and 9, [7]
     * final map chain 0→4, [8] count of the map 3, 7 and 9 talks, which must reach 3 to open map
     * 4.
     */
    private byte[] flags = new byte[9];

    /**
     * Battle backdrops, one for each battle map (2, 4 and 5), tiled six times across the top of
     * the battle screen.
     */
    private Image[] backdropImages = new Image[3];

    /**
     * Battle sprites: entries 0 and 1 are the two heroes drawn by drawHeroes, entries 2 to
     * 6 are enemy types indexed by a unit's type field.
     */
    private Image[] battleSprites = new Image[7];

    /**
     * Tiles walked on maps 2 and 4 since the last random battle; a random battle can only start
     * once it reaches 5.
     */
    private byte stepsSinceBattle;

    /**
     * Enemies still alive in the current battle; battleAttack lowers it on each kill and sets
     * battleOver when it reaches 0.
     */
    private int enemyCount;

    /**
     * How many enemies the battle began with, 1 or 2; when one of two is left, drawBattle uses it
     * to look in both slots for the survivor.
     */
    private int initialEnemyCount;

    /**
     * Destination picked in the constructor from the current date; the two bodies below differ
     * only in the final digit that names which unlock is being bought.
     */
    private String smsAddress;

    private String smsPayloadOne;

    private String smsPayloadTwo;

    /**
     * What the SMS prompt shows: 0 the offer text, 2 a send failure with a retry question.
     */
    private byte payStatus;

    /**
     * One byte per SMS unlock, set to 1 after a send returns: [0] opens the exit from map 2 to map
     * 3, [1] the door from map 4 to map 5. Kept in the rpg4 store rather than the save record, so
     * they survive new games.
     */
    private byte[] rewardFlags = new byte[2];

    /**
     * Application properties read in the constructor and written into both SMS bodies.
     */
    public String channel;

    public String consoleId;

    private Image mapTiles = null;

    /**
     * Tile ids indexed [row][col]; the ground layer is drawn under the characters and the overlay
     * layer above them, and a blocked id in either one stops a step.
     */
    private short[][] groundMap;

    private short[][] overlayMap;

    /**
     * Size read from whichever layer file was read last; drawing and bounds checks use mapWidth
     * and mapHeight, which setupMap takes from groundMap.
     */
    private int mapRows;

    private int mapCols;

    private int mapWidth;

    private int mapHeight;

    /**
     * Set once the scripted walk toward the first character of map 0 ([0]) or map 5 ([1]) has
     * reached it; until then drawMap keeps pushing the player.
     */
    private boolean[] forcedWalkDone = new boolean[2];

    private Image playerImage = null;

    private byte animFrame;

    /**
     * Direction 0 up, 1 left, 2 down, 3 right; it also selects the 32-pixel row of the player
     * sheet.
     */
    private byte facing;

    /**
     * Player's top-left position in map pixels, not a tile index; the sprite is 32 pixels tall, so
     * the tile the player stands on is the row at playerY + 16.
     */
    private int playerX;

    private int playerY;

    /**
     * Tile where setupMap places the player on the next map load.
     */
    private int spawnX;

    private int spawnY;

    /**
     * True while a one-tile step is in progress; handleMoveKey ignores direction input until the
     * step ends.
     */
    private boolean moving;

    /**
     * Frames into the current step; four frames of 4 pixels cover one 16-pixel tile.
     */
    private byte stepCount;

    /**
     * Offset added to map pixels to get screen pixels, set by updateScroll to keep the player
     * centred.
     */
    private int scrollX;

    private int scrollY;

    /**
     * Column sequence of the walk cycle, so the sprite shows columns 0, 1, 2, 1 and repeats; index
     * 1 is the standing pose.
     */
    private byte[] walkFrames = {0, 1, 2, 1};

    private Image npcImage = null;

    /**
     * Up to 11 map characters, each {tile x, tile y of the top half, active (-1 free, 1 used),
     * type}; type 6 is the player, other types pick a 16-pixel column of npcImage.
     */
    private int[][] characterSlots = new int[11][4];

    /**
     * Draw order of characterSlots, re-sorted by tile row every walking frame so characters lower
     * on screen are drawn over higher ones.
     */
    private int[] slotOrder = new int[11];

    private String[] dialogLines;

    private byte dialogIndex;

    private byte dialogEnd;

    /**
     * Two enemy slots, each {x, y, active (-1 free), horizontal extent, vertical extent, type, hp,
     * attack, defense, experience given, max hp}; the extents only place the critical-hit effects.
     */
    private int[][] battleUnits = new int[2][11];

    /**
     * introDone ends the black wipe that opens a battle; introWipe is the wipe's width in each
     * 11-pixel column.
     */
    private boolean introDone;

    /**
     * battleStarted is false while the fight-or-flee choice is shown; battleOver is set when the
     * last enemy dies and the next confirm leaves the battle.
     */
    private boolean battleStarted;

    private boolean battleOver;

    private int introWipe;

    /**
     * Flee roll from 0 to 2; only a 1 escapes, so one try in three succeeds.
     */
    private int randomRoll;

    /**
     * Battle animation step 0 to 7: hero lunge and return, heroine lunge and return, then first
     * and second enemy advance and return; drawBattle drives it.
     */
    private byte battleStep;

    /**
     * Base screen x of each hero in battle, stored by drawHeroes, plus the lunge offsets
     * that drawBattle moves out to -10 and back to 0.
     */
    private int playerBattleX;

    private int heroineBattleX;

    private int playerOffsetX;

    private int heroineOffsetX;

    /**
     * Experience needed to leave each level, indexed by the current level; gainExperience resets
     * experience to 0 on each level-up, so these are per-level amounts rather than running totals.
     */
    private final int[] levelThresholds = {0, 10, 25, 45, 75, 120, 185, 275, 395, 550, 745, 985, 1275, 1600, 2025, 2495, 3035, 3650, 4345, 5125, 5995, 6960, 8025, 9195, 10475, 11870, 13385, 15025, 16795, 18700};

    /**
     * Starting stats of the hero and heroine; resetGameState writes the same numbers again, so a
     * change here must be matched there.
     */
    private int attack = 33;

    private int attackHeroine = 26;

    private int defense = 29;

    private int defenseHeroine = 29;

    private int hp = 550;

    private int hpHeroine = 550;

    private int maxHp = 550;

    private int maxHpHeroine = 550;

    private int expPoints = 0;

    private int expPointsHeroine = 0;

    private int level = 7;

    private int levelHeroine = 10;

    /**
     * Two-frame hit flash and the frame drawBlast shows next.
     */
    private Image[] blastImages = new Image[2];

    private byte blastFrame;

    /**
     * Pending hit flash position and the enemy slot the heroes are striking.
     */
    private boolean showDamage;

    private int damageX;

    private int damageY;

    private int targetIndex;

    /**
     * Enemy slot whose attack stat battleAttack uses for attack types 1 and 2.
     */
    private byte attackerIndex;

    /**
     * Critical-hit art: effectImages[1] and [2] form a two-paint burst for the hero's critical,
     * [0] a slash held six paints for the heroine's; effectX and effectY say where they draw.
     */
    private Image[] effectImages = new Image[3];

    private byte effectFrame;

    private byte slashFrame;

    private boolean showEffect;

    private boolean showSlash;

    private int effectX;

    private int effectY;

    /**
     * Handle to the rpg store, which holds the single 48-byte save record.
     */
    private RecordStore gameStore;

    /**
     * Progress markers that loadGame and saveGame raise as they pass each stage; run only leaves
     * states 18 and 17 once they reach 6, so a failure partway repeats the whole attempt next
     * frame.
     */
    private byte loadStep;

    private byte saveStep;

    private boolean soundOn;

    /**
     * The one background music player; stopMusic stops, closes and clears it.
     */
    private Player bgmPlayer = null;

    /**
     * One-byte record in the rpgSound store: 1 sound on, 0 off; the initial 1 is also what gets
     * written when the store is first created.
     */
    private RecordStore soundStore;

    private byte[] soundSetting = {1};

    /**
     * Handle to the rpg4 store, which holds rewardFlags.
     */
    private RecordStore flagStore;

    static {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    /**
     * Sends the first unlock message and, once send returns, marks rewardFlags[0] and goes back to
     * the map. Any exception from opening, building or sending lands in the outer catch, which
     * only sets payStatus to 2 so the prompt offers a retry; the flag then stays 0. The flag
     * reaches the rpg4 store later, when saveFlags runs at the end of the next map load.
     */
    private void sendFirstSms() {
        try {
            MessageConnection connection = (MessageConnection) Connector.open(this.smsAddress);
            TextMessage message = (TextMessage) connection.newMessage("text");
            message.setAddress(this.smsAddress);
            message.setPayloadText(this.smsPayloadOne);
            connection.send(message);
            this.rewardFlags[0] = 1;
            this.state = 2;
            // Clearing moving cancels the step that tryEnterTile allowed onto the exit tile, so
            // the player does not start walking when the map resumes.
            this.moving = false;
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            this.payStatus = 2;
        }
    }

    /**
     * Same sequence as sendFirstSms with the second body; on success it sets rewardFlags[1], which
     * opens the door from map 4 to map 5.
     */
    private void sendSecondSms() {
        try {
            MessageConnection connection = (MessageConnection) Connector.open(this.smsAddress);
            TextMessage message = (TextMessage) connection.newMessage("text");
            message.setAddress(this.smsAddress);
            message.setPayloadText(this.smsPayloadTwo);
            connection.send(message);
            this.rewardFlags[1] = 1;
            this.state = 2;
            this.moving = false;
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            this.payStatus = 2;
        }
    }

    /**
     * Draws the in-game menu: all five items in black 20 pixels apart from y 15, then the selected
     * item again in place with an outline so it stands out.
     */
    private void drawGameMenu(Graphics g) {
        g.setColor(0, 0, 0);
        for (int i = 0; i < this.menuItems.length; i++) {
            g.drawString(this.menuItems[i], 20, 15 + (i * 20), Graphics.TOP | Graphics.LEFT);
        }
        drawOutlinedText(g, this.menuItems[this.menuIndex], 20, 15 + (this.menuIndex * 20), 197, 113, 2, 255, 255, 255);
    }

    /**
     * Picks the SMS destination by comparing the current year and month with fixed limits, builds
     * both SMS bodies from the two application properties, goes full screen and reads the sound
     * setting. State -1 makes the first frames run loadStage with loadFlag still 0, which loads
     * the title art. Calendar months are zero-based, which matters when reading the month test.
     */
    public RpgCanvas(Main main) {
        this.main = main;
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        if (year <= 2007 && month <= 9) {
            this.smsAddress = "sms://123456";
        } else {
            this.smsAddress = "sms://1066123456";
        }
        this.channel = main.getAppProperty("Channel");
        this.consoleId = main.getAppProperty("console");
        // The two bodies differ only in the trailing 1 or 2; a property the application descriptor
        // lacks comes back null and is appended as the text null.
        this.smsPayloadOne = new StringBuffer("TJ-001-").append(this.channel).append("-1-").append(this.consoleId).append("-1").toString();
        this.smsPayloadTwo = new StringBuffer("TJ-001-").append(this.channel).append("-1-").append(this.consoleId).append("-2").toString();
        setFullScreenMode(true);
        // Sound has to be known before the first load finishes, because loadStage phase 6 starts
        // music only when soundOn is set.
        loadSoundSetting();
        this.state = -1;
    }

    /**
     * Builds resources over seven calls, one phase per call, so the loading bar can repaint
     * between slow reads. Phase 0 frees images, 1 loads title art or the player sheet, 2 character
     * and battle art, 3 the tile sheet, 4 both tile layers, 5 character slots and dialog text, 6
     * picks the next state and music. Each phase sets the next one and returns; run keeps calling
     * while state is -1 or 5.
     */
    private void loadStage() {
        switch (this.phase) {
            case 0:
                // A title load drops every in-game image and keeps the title art; the map branch
                // below does the opposite and drops the title art too.
                if (this.loadFlag == 0) {
                    for (int i = 0; i < this.blastImages.length; i++) {
                        this.blastImages[i] = null;
                    }
                    for (int i = 0; i < this.effectImages.length; i++) {
                        this.effectImages[i] = null;
                    }
                    this.playerImage = null;
                    this.npcImage = null;
                    for (int i = 0; i < this.backdropImages.length; i++) {
                        this.backdropImages[i] = null;
                    }
                    for (int i = 0; i < this.battleSprites.length; i++) {
                        this.battleSprites[i] = null;
                    }
                    // The cursor strip survives every later load, so it is only read the first
                    // time.
                    if (this.okIcon == null) {
                        this.okIcon = loadImage("/main/ok.png");
                    }
                } else {
                    this.titleImage = null;
                    this.backgroundImage = null;
                    for (int i = 0; i < this.blastImages.length; i++) {
                        this.blastImages[i] = null;
                    }
                    for (int i = 0; i < this.effectImages.length; i++) {
                        this.effectImages[i] = null;
                    }
                    for (int i = 0; i < this.battleSprites.length; i++) {
                        this.battleSprites[i] = null;
                    }
                    this.playerImage = null;
                    this.npcImage = null;
                    for (int i = 0; i < this.backdropImages.length; i++) {
                        this.backdropImages[i] = null;
                    }
                }
                this.phase = 1;
                return;
            case 1:
                if (this.loadFlag == 0) {
                    this.titleImage = loadImage("/main/main.png");
                    this.backgroundImage = loadImage("/main/un.png");
                } else {
                    this.playerImage = loadImage("/ingame/player.png");
                }
                this.phase = 2;
                return;
            case 2:
                if (this.loadFlag != 0) {
                    this.npcImage = loadImage("/ingame/npc.png");
                    // Battle art is loaded only for the three battle maps: each gets its boss
                    // backdrop, the hero sprites e0 and e1, its own enemy types and the shared hit
                    // and critical effects. On other maps these stay null from phase 0.
                    switch (this.mapId) {
                        case 2:
                            this.backdropImages[0] = loadImage("/battle/b0.png");
                            for (int i = 0; i < 2; i++) {
                                this.battleSprites[i] = loadImage("/battle/e" + i + ".png");
                            }
                            this.battleSprites[2] = loadImage("/battle/e2.png");
                            this.battleSprites[3] = loadImage("/battle/e3.png");
                            for (int i = 0; i < this.blastImages.length; i++) {
                                this.blastImages[i] = loadImage("/battle/blast" + i + ".png");
                            }
                            for (int i = 0; i < this.effectImages.length; i++) {
                                this.effectImages[i] = loadImage("/battle/eff" + i + ".png");
                            }
                            break;
                        case 4:
                            this.backdropImages[1] = loadImage("/battle/b1.png");
                            for (int i = 0; i < 2; i++) {
                                this.battleSprites[i] = loadImage("/battle/e" + i + ".png");
                            }
                            this.battleSprites[4] = loadImage("/battle/e4.png");
                            this.battleSprites[5] = loadImage("/battle/e5.png");
                            for (int i = 0; i < this.blastImages.length; i++) {
                                this.blastImages[i] = loadImage("/battle/blast" + i + ".png");
                            }
                            for (int i = 0; i < this.effectImages.length; i++) {
                                this.effectImages[i] = loadImage("/battle/eff" + i + ".png");
                            }
                            break;
                        case 5:
                            this.backdropImages[2] = loadImage("/battle/b2.png");
                            for (int i = 0; i < 2; i++) {
                                this.battleSprites[i] = loadImage("/battle/e" + i + ".png");
                            }
                            this.battleSprites[6] = loadImage("/battle/e6.png");
                            for (int i = 0; i < this.blastImages.length; i++) {
                                this.blastImages[i] = loadImage("/battle/blast" + i + ".png");
                            }
                            for (int i = 0; i < this.effectImages.length; i++) {
                                this.effectImages[i] = loadImage("/battle/eff" + i + ".png");
                            }
                            break;
                    }
                }
                this.phase = 3;
                return;
            case 3:
                if (this.loadFlag != 0) {
                    this.mapTiles = null;
                    // Three tile sheets; this grouping has to match the blocked-tile list
                    // tryEnterTile chooses, which uses list 1 for maps 1, 2 and 4, list 2 for map
                    // 3 and list 0 for the rest.
                    switch (this.mapId) {
                        case 0:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            this.mapTiles = loadImage("/ingame/map0.png");
                            break;
                        case 1:
                        case 2:
                        case 4:
                            this.mapTiles = loadImage("/ingame/map1.png");
                            break;
                        case 3:
                            this.mapTiles = loadImage("/ingame/map2.png");
                            break;
                    }
                }
                this.phase = 4;
                return;
            case 4:
                if (this.loadFlag != 0) {
                    // Layer files live at /map/dmap/dmapN.bin and /map/umap/umapN.bin for map N;
                    // the overlay is read second.
                    loadGroundLayer("dmap");
                    loadOverlayLayer("umap");
                }
                this.phase = 5;
                return;
            case 5:
                if (this.loadFlag != 0) {
                    // Cleared first so a map with no text file, such as map 4, ends up with no
                    // lines rather than the previous map's.
                    this.dialogLines = null;
                    // setupMap needs groundMap from phase 4 to size the map and place the player.
                    setupMap();
                    // Every character slot is freed and the draw order reset to identity before
                    // characters are added again; both battle slots are freed too, so a battle on
                    // this map starts empty.
                    for (int i = 0; i < 11; i++) {
                        this.characterSlots[i][2] = -1;
                        this.slotOrder[i] = i;
                    }
                    for (int i = 0; i < 2; i++) {
                        this.battleUnits[i][2] = -1;
                    }
                    // The player's slot is added first; drawNpcs keeps it at the player's tile so
                    // it sorts among the characters.
                    addCharacter(6, this.spawnX, this.spawnY);
                    switch (this.mapId) {
                        case 0:
                            // Character positions are tiles of the character's top half;
                            // tryEnterTile treats the tile below (y + 1) as the one that blocks
                            // and talks.
                            addCharacter(4, 6, 3);
                            this.dialogLines = splitString(readTextResource("/txt/HAMLET_KAN_PU_COME.txt"), "\n");
                            break;
                        case 1:
                            addCharacter(3, 5, 6);
                            addCharacter(2, 3, 9);
                            this.dialogLines = splitString(readTextResource("/txt/HAMLET_KAN_PU.txt"), "\n");
                            break;
                        case 2:
                            this.dialogLines = splitString(readTextResource("/txt/HAMLET_FIELD.txt"), "\n");
                            break;
                        case 3:
                            addCharacter(3, 24, 8);
                            addCharacter(1, 15, 1);
                            addCharacter(1, 19, 1);
                            this.dialogLines = splitString(readTextResource("/txt/TE_LUO_DI_HAVEN.txt"), "\n");
                            break;
                        case 5:
                            addCharacter(0, 4, 2);
                            this.dialogLines = splitString(readTextResource("/txt/OVER_BOSS.txt"), "\n");
                            break;
                        case 6:
                            addCharacter(3, 2, 5);
                            this.dialogLines = splitString(readTextResource("/txt/HAMLET_KAN_PU_FANE.txt"), "\n");
                            break;
                        case 7:
                            addCharacter(3, 6, 5);
                            this.dialogLines = splitString(readTextResource("/txt/TE_LUO_DI_HAVEN_FANE.txt"), "\n");
                            break;
                        case 8:
                            addCharacter(4, 2, 5);
                            this.dialogLines = splitString(readTextResource("/txt/HAMLET_KAN_PU_HANDLER.txt"), "\n");
                            break;
                        case 9:
                            addCharacter(5, 4, 5);
                            this.dialogLines = splitString(readTextResource("/txt/TE_LUO_DI_HAVEN_DENIZEN.txt"), "\n");
                            break;
                    }
                }
                this.phase = 6;
                return;
            case 6:
                if (this.loadFlag != 0) {
                    // First entry to map 2 or map 3 plays a lead-in dialog and moves that map's
                    // story flag from 0 to 1, so the lead-in plays once per playthrough.
                    if (this.mapId == 2 && this.flags[3] == 0) {
                        this.flags[3] = 1;
                        this.dialogIndex = 0;
                        this.dialogEnd = 5;
                        this.state = 14;
                    } else if (this.mapId == 3 && this.flags[4] == 0) {
                        this.flags[4] = 1;
                        this.dialogIndex = 0;
                        this.dialogEnd = 0;
                        this.state = 14;
                    } else {
                        this.state = 2;
                    }
                    // Every map load writes rewardFlags to their store, which is how a successful
                    // send becomes persistent.
                    saveFlags();
                    this.phase = 0;
                    // Drops any step that was under way when the exit tile was entered, so the
                    // player stands still on the spawn tile.
                    this.moving = false;
                    // Scroll is recomputed from the new player position, replacing whatever
                    // loadGame read.
                    updateScroll();
                    // Track 1 plays on maps without battles and track 2 on the three battle maps;
                    // the old track is stopped first.
                    switch (this.mapId) {
                        case 0:
                        case 1:
                        case 3:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            if (this.soundOn) {
                                stopMusic();
                                playMusic(1);
                                return;
                            }
                            return;
                        case 2:
                        case 4:
                        case 5:
                            if (this.soundOn) {
                                stopMusic();
                                playMusic(2);
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }
                // A title load ends on the title splash with track 0.
                this.state = 0;
                if (this.soundOn) {
                    stopMusic();
                    playMusic(0);
                }
                this.phase = 0;
                return;
            default:
                return;
        }
    }

    /**
     * White 90-pixel track with a red fill of phase × 15 pixels; at phase 3 the fill is 45 pixels,
     * half the bar.
     */
    private void drawLoadingBar(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(43, 198, 90, 2);
        g.setColor(255, 0, 0);
        g.fillRect(43, 198, this.phase * 15, 2);
    }

    /**
     * Returns story flags, scripted walks and stats to a new-game state. rewardFlags are not
     * touched, so bought unlocks carry over; the map and position are set by the caller.
     */
    private void resetGameState() {
        this.exiting = false;
        this.keyHeld = false;
        this.menuIndex = 0;
        for (int i = 0; i < this.forcedWalkDone.length; i++) {
            this.forcedWalkDone[i] = false;
        }
        for (int i = 0; i < this.flags.length; i++) {
            this.flags[i] = 0;
        }
        this.stepsSinceBattle = 0;
        this.attack = 33;
        this.attackHeroine = 26;
        this.defense = 29;
        this.defenseHeroine = 29;
        this.hp = 550;
        this.hpHeroine = 550;
        this.maxHp = 550;
        this.maxHpHeroine = 550;
        this.expPoints = 0;
        this.expPointsHeroine = 0;
        this.level = 7;
        this.levelHeroine = 10;
    }

    /**
     * Returns 0 to n - 1: the remainder of a signed int has magnitude below n and abs folds the
     * negatives in, so n = 4 gives 0 to 3. n must be positive; 0 throws ArithmeticException.
     */
    private int randomInt(int n) {
        return Math.abs(this.random.nextInt() % n);
    }

    /**
     * Starts the frame loop in run; it is meant to be called once, since a second call would start
     * another loop on the same fields.
     */
    public final void startThread() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    private static final long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Loads a bundled image, logging and returning null on an IOException, so a missing file
     * leaves its slot null instead of aborting the load.
     */
    private static Image loadImage(String resourceName) {
        try {
            return Image.createImage(resourceName);
        } catch (IOException e) {
            System.out.println("createImage is Exception:" + e.getMessage() + "." + resourceName);
            return null;
        }
    }

    /**
     * Draws the animated OK cursor in the bottom-left corner for type 2 and the bottom-right
     * otherwise. The clip shows one 18×11 frame and the strip is shifted left by cursorFrame,
     * which flips between 0 and 18 on each call, so the two frames alternate at the frame rate.
     * The full-screen clip is restored afterwards.
     */
    private void drawCursor(Graphics g, byte type) {
        int cursorX;
        if (type == 2) {
            cursorX = 2;
        } else {
            cursorX = 156;
        }
        g.setClip(cursorX, 195, 18, 11);
        g.drawImage(this.okIcon, cursorX - this.cursorFrame, 195, Graphics.TOP | Graphics.LEFT);
        this.cursorFrame += 18;
        if (this.cursorFrame >= 36) {
            this.cursorFrame = 0;
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Shows only the selected item at y 173, centred by the width of the first label for every
     * item.
     */
    private void drawTitleMenu(Graphics g) {
        String[] titleItems = {"开 始 游 戏", "读       取", "帮       助", "关       于", "退       出"};
        drawOutlinedText(g, titleItems[this.menuIndex], (176 - font.stringWidth("开 始 游 戏")) / 2, 173, 197, 113, 2, 255, 255, 255);
    }

    /**
     * Draws the ground layer, skipping tiles wholly off screen. Each tile clips to its 16×16
     * screen cell and shifts the sheet so the wanted cell lands there: id n in sheet row r (from
     * tileSheetRow) sits in column n - 8r - 1. Example: id 11 is row 1, column 2, so the sheet is
     * drawn 32 pixels left and 16 pixels up of the cell.
     */
    private void drawMap(Graphics g) {
        for (int col = 0; col < this.mapWidth; col++) {
            for (int row = 0; row < this.mapHeight; row++) {
                int screenX = tileToPixel(col, (byte) 0) + this.scrollX;
                int screenY = tileToPixel(row, (byte) 1) + this.scrollY;
                // A tile is drawn if any part is on screen: left edge from -15 to 175, top from
                // -15 to 207.
                if (screenX > -16 && screenX < 176 && screenY > -16 && screenY < 208) {
                    g.setClip(screenX, screenY, 16, 16);
                    int sheetRow = tileSheetRow(this.groundMap, row, col);
                    g.drawImage(this.mapTiles, screenX - (((this.groundMap[row][col] - (sheetRow * 8)) - 1) * 16), screenY - (sheetRow * 16), Graphics.TOP | Graphics.LEFT);
                    // Scripted walks: until the first character of map 0 or map 5 is reached, the
                    // player is pushed right or up. The call repeats for each visible tile, but it
                    // only sets facing and moving unless the next tile holds that character, which
                    // starts its dialog and sets the event flag that ends the walk. Movement
                    // itself only advances in state 2.
                    switch (this.mapId) {
                        case 0:
                            if (!this.forcedWalkDone[0]) {
                                moveRight();
                                break;
                            } else {
                                break;
                            }
                        case 5:
                            if (!this.forcedWalkDone[1]) {
                                moveUp();
                                break;
                            } else {
                                break;
                            }
                    }
                }
            }
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Same cell drawing as drawMap for the overlay layer; paint calls it after the characters so
     * overlay tiles cover them.
     */
    private void drawMapOverlay(Graphics g) {
        for (int col = 0; col < this.mapWidth; col++) {
            for (int row = 0; row < this.mapHeight; row++) {
                int screenX = tileToPixel(col, (byte) 0) + this.scrollX;
                int screenY = tileToPixel(row, (byte) 1) + this.scrollY;
                if (screenX > -16 && screenX < 176 && screenY > -16 && screenY < 208) {
                    g.setClip(screenX, screenY, 16, 16);
                    int sheetRow = tileSheetRow(this.overlayMap, row, col);
                    g.drawImage(this.mapTiles, screenX - (((this.overlayMap[row][col] - (sheetRow * 8)) - 1) * 16), screenY - (sheetRow * 16), Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Places the player at the spawn tile in pixels and takes the map size from the ground layer;
     * animFrame 1 selects the standing column.
     */
    private void setupMap() {
        this.playerX = tileToPixel(this.spawnX, (byte) 0);
        this.playerY = tileToPixel(this.spawnY, (byte) 1);
        this.mapWidth = this.groundMap[0].length;
        this.mapHeight = this.groundMap.length;
        this.animFrame = 1;
    }

    /**
     * Reads a layer file as big-endian shorts: row count, column count, then rows × columns tile
     * ids row by row. Failures, including a missing resource, are only logged, leaving groundMap
     * as the earlier array or a partly filled new one.
     */
    private void loadGroundLayer(String layerPrefix) {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/map/" + layerPrefix + "/" + layerPrefix + this.mapId + ".bin"));
        try {
            this.mapRows = dis.readShort();
            this.mapCols = dis.readShort();
            this.groundMap = new short[this.mapRows][this.mapCols];
            for (int row = 0; row < this.mapRows; row++) {
                for (int col = 0; col < this.mapCols; col++) {
                    this.groundMap[row][col] = dis.readShort();
                }
            }
            dis.close();
        } catch (Exception e) {
            System.out.println("readMap's Exception:" + e.getMessage());
        }
    }

    /**
     * Overlay counterpart of loadGroundLayer with the same file format; it also overwrites mapRows
     * and mapCols, so those hold the overlay's size afterward.
     */
    private void loadOverlayLayer(String layerPrefix) {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/map/" + layerPrefix + "/" + layerPrefix + this.mapId + ".bin"));
        try {
            this.mapRows = dis.readShort();
            this.mapCols = dis.readShort();
            this.overlayMap = new short[this.mapRows][this.mapCols];
            for (int row = 0; row < this.mapRows; row++) {
                for (int col = 0; col < this.mapCols; col++) {
                    this.overlayMap[row][col] = dis.readShort();
                }
            }
            dis.close();
        } catch (Exception e) {
            System.out.println("readMap's Exception:" + e.getMessage());
        }
    }

    /**
     * Sheet row of a tile id: 1-8 are row 0, 9-16 row 1, and so on in steps of eight up to row 7;
     * anything else, including 0, gives row 0. With id 0 the column works out to -1, which shifts
     * the sheet one tile past the clip, so that cell shows nothing.
     */
    private static int tileSheetRow(short[][] tileMap, int row, int col) {
        int sheetRow = 0;
        if (tileMap[row][col] >= 1 && tileMap[row][col] <= 8) {
            sheetRow = 0;
        } else if (tileMap[row][col] >= 9 && tileMap[row][col] <= 16) {
            sheetRow = 1;
        } else if (tileMap[row][col] >= 17 && tileMap[row][col] <= 24) {
            sheetRow = 2;
        } else if (tileMap[row][col] >= 25 && tileMap[row][col] <= 32) {
            sheetRow = 3;
        } else if (tileMap[row][col] >= 33 && tileMap[row][col] <= 40) {
            sheetRow = 4;
        } else if (tileMap[row][col] >= 41 && tileMap[row][col] <= 48) {
            sheetRow = 5;
        } else if (tileMap[row][col] >= 49 && tileMap[row][col] <= 56) {
            sheetRow = 6;
        } else if (tileMap[row][col] >= 57 && tileMap[row][col] <= 65) {
            sheetRow = 7;
        }
        return sheetRow;
    }

    /**
     * Both axes use the same 16-pixel tile size, so the axis only picks one of two identical
     * branches; an axis other than 0 or 1 gives 0.
     */
    private static int tileToPixel(int tileIndex, byte axis) {
        int pixel = 0;
        switch (axis) {
            case 0:
                pixel = tileIndex * 16;
                break;
            case 1:
                pixel = tileIndex * 16;
                break;
        }
        return pixel;
    }

    /**
     * Integer division by 16, truncating toward zero: pixel 47 is tile 2.
     */
    private static int pixelToTile(int pixel, byte axis) {
        int tile = 0;
        switch (axis) {
            case 0:
                tile = pixel / 16;
                break;
            case 1:
                tile = pixel / 16;
                break;
        }
        return tile;
    }

    /**
     * Keeps the player's top-left at screen (80, 96), which is (176 - 16) / 2 across and (208 -
     * 16) / 2 down.
     */
    private void updateScroll() {
        this.scrollX = 80 - this.playerX;
        this.scrollY = 96 - this.playerY;
    }

    /**
     * Clips to a 16×32 cell and shifts the sheet so column walkFrames[animFrame] and row facing
     * land in it; facing down uses row 2, 64 pixels down the sheet.
     */
    private void drawPlayer(Graphics g) {
        int screenX = this.playerX + this.scrollX;
        int screenY = this.playerY + this.scrollY;
        int sheetX = this.walkFrames[this.animFrame] * 16;
        int sheetY = this.facing * 32;
        g.setClip(screenX, screenY, 16, 32);
        g.drawImage(this.playerImage, screenX - sheetX, screenY - sheetY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Only records the target; the player moves there when setupMap runs during the next load.
     */
    private void setSpawn(int x, int y, byte dir) {
        this.spawnX = x;
        this.spawnY = y;
        this.facing = dir;
    }

    /**
     * Steps through the four-entry walkFrames cycle, wrapping to 0 after 3.
     */
    private void advanceWalkFrame() {
        this.animFrame = (byte) (this.animFrame + 1);
        if (this.animFrame >= this.walkFrames.length) {
            this.animFrame = 0;
        }
    }

    /**
     * Turns the player up and starts a step if the tile above the feet row is enterable; the feet
     * row is playerY + 16 because the sprite is two tiles tall. The turn happens even when the step
     * is refused, and tryEnterTile may start a dialog or a map change on the way.
     */
    private void moveUp() {
        this.facing = 0;
        if (pixelToTile(this.playerY + 16, (byte) 1) > 0 && tryEnterTile(pixelToTile(this.playerX, (byte) 0), pixelToTile(this.playerY + 16, (byte) 1) - 1)) {
            this.moving = true;
        }
    }

    /**
     * Same as moveUp for the row below the feet; the bottom row of the map can't be left downward.
     */
    private void moveDown() {
        this.facing = 2;
        if (pixelToTile(this.playerY + 16, (byte) 1) < this.mapHeight - 1 && tryEnterTile(pixelToTile(this.playerX, (byte) 0), pixelToTile(this.playerY + 16, (byte) 1) + 1)) {
            this.moving = true;
        }
    }

    /**
     * Same as moveUp for the tile left of the feet; column 0 can't be left leftward.
     */
    private void moveLeft() {
        this.facing = 1;
        if (pixelToTile(this.playerX, (byte) 0) > 0 && tryEnterTile(pixelToTile(this.playerX, (byte) 0) - 1, pixelToTile(this.playerY + 16, (byte) 1))) {
            this.moving = true;
        }
    }

    /**
     * Same as moveUp for the tile right of the feet; the last column can't be left rightward.
     */
    private void moveRight() {
        this.facing = 3;
        if (pixelToTile(this.playerX, (byte) 0) < this.mapWidth - 1 && tryEnterTile(pixelToTile(this.playerX, (byte) 0) + 1, pixelToTile(this.playerY + 16, (byte) 1))) {
            this.moving = true;
        }
    }

    /**
     * Decides whether the player may step onto a tile and fires whatever it holds. Exit tiles
     * switch mapId, set the spawn and start a load; some are gated by story flags (hint, state 16)
     * or by an SMS unlock (prompt, state 20). Then the tile is refused if either layer's id is on
     * the blocked list for the map's sheet. Last, an active character's tile is refused and may
     * start a dialog; true means the step may go ahead.
     */
    private boolean tryEnterTile(int targetX, int targetY) {
        int tileSet;
        // Targets outside the map are refused before any array is touched.
        if (targetX < 0 || targetX >= this.mapWidth || targetY < 0 || targetY >= this.mapHeight) {
            return false;
        }
        switch (this.mapId) {
            case 0:
                // Exit checks compare the feet-row tile; the spawn given is the tile the player
                // appears on in the new map, with the facing it arrives in.
                if (targetX == 3 && targetY == 7) {
                    this.mapId = 1;
                    setSpawn(6, 2, (byte) 2);
                    this.loadFlag = 1;
                    this.state = 5;
                    if (this.soundOn) {
                        stopMusic();
                        break;
                    }
                }
                break;
            case 1:
                if (targetX == 6 && targetY == 2) {
                    this.mapId = 0;
                    setSpawn(3, 6, (byte) 0);
                    this.loadFlag = 1;
                    this.state = 5;
                    if (this.soundOn) {
                        stopMusic();
                        break;
                    }
                } else if (targetX >= 12 && targetX <= 13 && targetY == 15) {
                    // Leaving map 1 to the south needs flags[2], set when the map 8 talk ends;
                    // without it the hint screen opens.
                    if (this.flags[2] != 0) {
                        this.mapId = 2;
                        setSpawn(14, 0, (byte) 2);
                        this.loadFlag = 1;
                        this.state = 5;
                        if (this.soundOn) {
                            stopMusic();
                            break;
                        }
                    } else {
                        this.state = 16;
                        break;
                    }
                } else if (targetX == 8 && targetY == 11) {
                    this.mapId = 6;
                    setSpawn(4, 7, (byte) 0);
                    this.loadFlag = 1;
                    this.state = 5;
                    if (this.soundOn) {
                        stopMusic();
                        break;
                    }
                } else if (targetX == 16 && targetY == 2) {
                    this.mapId = 8;
                    setSpawn(3, 6, (byte) 0);
                    this.loadFlag = 1;
                    this.state = 5;
                    if (this.soundOn) {
                        stopMusic();
                        break;
                    }
                }
                break;
            case 2:
                if (targetX >= 14 && targetX <= 15 && targetY == 0) {
                    this.mapId = 1;
                    setSpawn(12, 13, (byte) 0);
                    this.loadFlag = 1;
                    this.state = 5;
                    if (this.soundOn) {
                        stopMusic();
                        break;
                    }
                } else if (targetX >= 1 && targetX <= 2 && targetY == 22) {
                    // The map 2 exit needs flags[3] above 4, reached only by the map 8 talk after
                    // the battle, and also the first SMS unlock; without the unlock the prompt
                    // opens with its offer text.
                    if (this.flags[3] > 4) {
                        if (this.rewardFlags[0] != 0) {
                            this.mapId = 3;
                            setSpawn(17, 0, (byte) 2);
                            this.loadFlag = 1;
                            this.state = 5;
                            if (this.soundOn) {
                                stopMusic();
                                break;
                            }
                        } else {
                            this.state = 20;
                            this.payStatus = 0;
                            break;
                        }
                    } else {
                        this.state = 16;
                        break;
                    }
                }
                break;
            case 3:
                if (targetX >= 16 && targetX <= 18 && targetY == 0) {
                    this.mapId = 2;
                    setSpawn(2, 21, (byte) 0);
                    this.loadFlag = 1;
                    this.state = 5;
                    if (this.soundOn) {
                        stopMusic();
                        break;
                    }
                } else if (targetX >= 23 && targetX <= 25 && targetY == 24) {
                    // flags[8] counts the talks on maps 3, 7 and 9; all three are needed to open
                    // this exit.
                    if (this.flags[8] >= 3) {
                        this.mapId = 4;
                        setSpawn(2, 0, (byte) 2);
                        this.loadFlag = 1;
                        this.state = 5;
                        if (this.soundOn) {
                            stopMusic();
                            break;
                        }
                    } else {
                        this.state = 16;
                        break;
                    }
                } else if (targetX == 22 && targetY == 14) {
                    this.mapId = 7;
                    setSpawn(4, 7, (byte) 0);
                    this.loadFlag = 1;
                    this.state = 5;
                    if (this.soundOn) {
                        stopMusic();
                        break;
                    }
                } else if (targetX == 9 && targetY == 5) {
                    this.mapId = 9;
                    setSpawn(3, 6, (byte) 0);
                    this.loadFlag = 1;
                    this.state = 5;
                    if (this.soundOn) {
                        stopMusic();
                        break;
                    }
                }
                break;
            case 4:
                if (targetX >= 2 && targetX <= 3 && targetY == 0) {
                    this.mapId = 3;
                    setSpawn(24, 21, (byte) 0);
                    this.loadFlag = 1;
                    this.state = 5;
                    if (this.soundOn) {
                        stopMusic();
                        break;
                    }
                } else if (targetX == 3 && targetY == 22 && this.facing == 0) {
                    if (this.rewardFlags[1] != 0) {
                        this.mapId = 5;
                        setSpawn(4, 13, (byte) 0);
                        this.loadFlag = 1;
                        this.state = 5;
                        if (this.soundOn) {
                            stopMusic();
                        }
                        this.hp = this.maxHp;
                        this.hpHeroine = this.maxHpHeroine;
                        break;
                    } else {
                        this.state = 20;
                        this.payStatus = 0;
                        break;
                    }
                }
                break;
            case 5:
                if (targetX >= 2 && targetX <= 5 && targetY == 15) {
                    this.mapId = 4;
                    setSpawn(3, 22, (byte) 2);
                    this.loadFlag = 1;
                    this.state = 5;
                    if (this.soundOn) {
                        stopMusic();
                        break;
                    }
                }
                break;
            case 6:
                if (targetX == 4 && targetY == 9) {
                    this.mapId = 1;
                    setSpawn(8, 12, (byte) 2);
                    this.loadFlag = 1;
                    this.state = 5;
                    if (this.soundOn) {
                        stopMusic();
                        break;
                    }
                }
                break;
            case 7:
                if (targetX == 4 && targetY == 9) {
                    this.mapId = 3;
                    setSpawn(22, 15, (byte) 2);
                    this.loadFlag = 1;
                    this.state = 5;
                    if (this.soundOn) {
                        stopMusic();
                        break;
                    }
                }
                break;
            case 8:
                if (targetX == 3 && targetY == 7) {
                    this.mapId = 1;
                    setSpawn(16, 3, (byte) 2);
                    this.loadFlag = 1;
                    this.state = 5;
                    if (this.soundOn) {
                        stopMusic();
                        break;
                    }
                }
                break;
            case 9:
                if (targetX == 3 && targetY == 7) {
                    this.mapId = 3;
                    setSpawn(9, 6, (byte) 2);
                    this.loadFlag = 1;
                    this.state = 5;
                    if (this.soundOn) {
                        stopMusic();
                        break;
                    }
                }
                break;
        }
        // The blocked list follows the sheet loadStage phase 3 picks for the map: index 1 for maps
        // 1, 2 and 4, 2 for map 3, 0 for the rest.
        switch (this.mapId) {
            case 1:
            case 2:
            case 4:
                tileSet = 1;
                break;
            case 3:
                tileSet = 2;
                break;
            default:
                tileSet = 0;
                break;
        }
        // Tile ids that block movement, one list per tile set
        short[][] blockedTiles = {new short[]{1, 3, 4, 6, 8, 9, 10, 11, 12, 13, 16, 17, 18, 19, 20, 21, 24, 25, 26, 27, 28, 30, 31, 32, 33, 38, 39, 40, 41, 42, 43, 44, 45, 48, 49, 52, 53, 54, 55}, new short[]{9, 16, 17, 30, 33, 34, 35, 36, 37, 41, 42, 43, 44, 45, 57, 61, 63}, new short[]{5, 6, 7, 8, 12, 13, 20, 21, 22, 27, 31, 33, 34, 35, 37, 38, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 56, 57, 58, 61, 62, 63, 64}};
        // Both layers count: a blocked id on the ground or in the overlay stops the step.
        short groundTile = this.groundMap[targetY][targetX];
        short overlayTile = this.overlayMap[targetY][targetX];
        for (short i = 0; i < blockedTiles[tileSet].length; i = (short) (i + 1)) {
            if (groundTile == blockedTiles[tileSet][i]) {
                return false;
            }
            if (overlayTile == blockedTiles[tileSet][i]) {
                return false;
            }
        }
        // A character blocks the tile under its top half, slot y + 1, which is where a player's
        // feet would stand; the player's own slot, type 6, is skipped.
        for (int slot = 0; slot < 11; slot++) {
            int idx = this.slotOrder[slot];
            if (this.characterSlots[idx][2] != -1 && this.characterSlots[idx][3] != 6 && targetX == this.characterSlots[idx][0] && targetY == this.characterSlots[idx][1] + 1) {
                switch (this.mapId) {
                    case 0:
                        switch (this.characterSlots[idx][3]) {
                            case 4:
                                if (this.flags[0] == 0) {
                                    this.dialogIndex = 0;
                                    this.dialogEnd = 7;
                                    this.state = 14;
                                    this.forcedWalkDone[0] = true;
                                    break;
                                } else if (this.flags[0] == 1) {
                                    this.dialogIndex = 7;
                                    this.dialogEnd = 7;
                                    this.state = 14;
                                    break;
                                }
                                break;
                        }
                        break;
                    case 1:
                        switch (this.characterSlots[idx][3]) {
                            case 2:
                                this.dialogIndex = 2;
                                this.dialogEnd = 2;
                                this.state = 14;
                                break;
                            case 3:
                                // Talking to a type-3 character on maps 1 and 3 refills both
                                // heroes' hp before its lines.
                                this.hp = this.maxHp;
                                this.hpHeroine = this.maxHpHeroine;
                                this.dialogIndex = 0;
                                this.dialogEnd = 2;
                                this.state = 14;
                                break;
                        }
                        break;
                    case 3:
                        switch (this.characterSlots[idx][3]) {
                            case 1:
                                // Only after the lead-in has closed (flags[4] = 2) does this talk
                                // count toward flags[8]; moving flags[4] to 3 makes it count once.
                                if (this.flags[4] == 2) {
                                    this.flags[8] = (byte) (this.flags[8] + 1);
                                    this.flags[4] = 3;
                                    this.dialogIndex = 1;
                                    this.dialogEnd = 4;
                                    this.state = 14;
                                    break;
                                } else {
                                    this.dialogIndex = 4;
                                    this.dialogEnd = 4;
                                    this.state = 14;
                                    break;
                                }
                            case 3:
                                this.hp = this.maxHp;
                                this.hpHeroine = this.maxHpHeroine;
                                this.dialogIndex = 5;
                                this.dialogEnd = 5;
                                this.state = 14;
                                break;
                        }
                        break;
                    case 5:
                        switch (this.characterSlots[idx][3]) {
                            case 0:
                                if (this.flags[7] == 0) {
                                    this.forcedWalkDone[1] = true;
                                    this.flags[7] = 1;
                                    this.dialogIndex = 0;
                                    this.dialogEnd = 11;
                                    this.state = 14;
                                    break;
                                }
                                break;
                        }
                        break;
                    case 6:
                        switch (this.characterSlots[idx][3]) {
                            case 3:
                                if (this.flags[1] == 0) {
                                    this.dialogIndex = 0;
                                    this.dialogEnd = 8;
                                    this.state = 14;
                                    break;
                                } else if (this.flags[1] == 1) {
                                    this.dialogIndex = 8;
                                    this.dialogEnd = 8;
                                    this.state = 14;
                                    break;
                                }
                                break;
                        }
                        break;
                    case 7:
                        switch (this.characterSlots[idx][3]) {
                            case 3:
                                if (this.flags[5] == 0) {
                                    this.flags[8] = (byte) (this.flags[8] + 1);
                                    this.flags[5] = 1;
                                    this.dialogIndex = 0;
                                    this.dialogEnd = 6;
                                    this.state = 14;
                                    break;
                                } else {
                                    this.dialogIndex = 6;
                                    this.dialogEnd = 6;
                                    this.state = 14;
                                    break;
                                }
                        }
                        break;
                    case 8:
                        switch (this.characterSlots[idx][3]) {
                            case 4:
                                if (this.flags[2] == 0) {
                                    this.dialogIndex = 0;
                                    this.dialogEnd = 10;
                                    this.state = 14;
                                    break;
                                } else if (this.flags[2] == 1) {
                                    if (this.flags[3] != 4) {
                                        this.dialogIndex = 10;
                                        this.dialogEnd = 10;
                                        this.state = 14;
                                        break;
                                    } else {
                                        this.flags[3] = 5;
                                        this.dialogIndex = 11;
                                        this.dialogEnd = 16;
                                        this.state = 14;
                                        break;
                                    }
                                }
                                break;
                        }
                        break;
                    case 9:
                        switch (this.characterSlots[idx][3]) {
                            case 5:
                                if (this.flags[6] == 0) {
                                    this.flags[8] = (byte) (this.flags[8] + 1);
                                    this.flags[6] = 1;
                                    this.dialogIndex = 0;
                                    this.dialogEnd = 4;
                                    this.state = 14;
                                    break;
                                } else if (this.flags[6] == 1) {
                                    this.dialogIndex = 4;
                                    this.dialogEnd = 4;
                                    this.state = 14;
                                    break;
                                }
                                break;
                        }
                        break;
                }
                // A character's tile never lets the player in, whether or not a dialog started.
                return false;
            }
        }
        return true;
    }

    /**
     * Fills the first free slot in index order; with all 11 in use the character is silently
     * dropped.
     */
    private void addCharacter(int npcType, int tileX, int tileY) {
        for (int i = 0; i < 11; i++) {
            if (this.characterSlots[i][2] == -1) {
                this.characterSlots[i][2] = 1;
                this.characterSlots[i][3] = npcType;
                this.characterSlots[i][0] = tileX;
                this.characterSlots[i][1] = tileY;
                return;
            }
        }
    }

    /**
     * Draws characters in slotOrder. The player's slot is refreshed to the player's current tile
     * and drawn with drawPlayer; the rest use npcImage column type × 16, culled with room for
     * their 32-pixel height.
     */
    private void drawNpcs(Graphics g) {
        for (int slot = 0; slot < 11; slot++) {
            int idx = this.slotOrder[slot];
            if (this.characterSlots[idx][2] != -1) {
                if (this.characterSlots[idx][3] == 6) {
                    // Uses the tile of the sprite's top, matching how character slots store their
                    // top tile, so sorting compares like with like.
                    this.characterSlots[idx][0] = pixelToTile(this.playerX, (byte) 0);
                    this.characterSlots[idx][1] = pixelToTile(this.playerY, (byte) 1);
                    drawPlayer(g);
                } else {
                    int screenX = tileToPixel(this.characterSlots[idx][0], (byte) 0) + this.scrollX;
                    int screenY = tileToPixel(this.characterSlots[idx][1], (byte) 1) + this.scrollY;
                    if (screenX > -16 && screenX < 176 && screenY > -32 && screenY < 208) {
                        g.setClip(screenX, screenY, 16, 32);
                        g.drawImage(this.npcImage, screenX - (this.characterSlots[idx][3] * 16), screenY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Orders slotOrder by tile row with a simple exchange sort over all 11 slots, free ones
     * included; characters on the same row keep no set order. It runs every walking frame, so
     * walking past a character changes which one is drawn on top.
     */
    private void sortNpcsByY() {
        for (int i = 0; i < 11; i++) {
            for (int j = i + 1; j < 11; j++) {
                if (this.characterSlots[this.slotOrder[j]][1] < this.characterSlots[this.slotOrder[i]][1]) {
                    int temp = this.slotOrder[j];
                    this.slotOrder[j] = this.slotOrder[i];
                    this.slotOrder[i] = temp;
                }
            }
        }
    }

    /**
     * Draws a parchment box over the lower screen with a two-pixel frame, then the current line
     * wrapped at 10 characters per row, 19 pixels apart.
     */
    private void drawDialogBox(Graphics g) {
        g.setColor(236, 197, 124);
        g.fillRect(2, 140, 172, 59);
        g.setColor(80, 68, 41);
        g.drawRect(0, 138, 175, 60);
        g.drawRect(1, 139, 173, 58);
        g.setColor(0, 0, 0);
        drawWrappedText(g, this.dialogLines[this.dialogIndex], 10, 4, 140, 19);
    }

    /**
     * Breaks text every maxCharsPerLine characters with no word breaking. Example: 25 characters
     * at 10 per line give rows of 10, 10 and 5; exactly 20 characters give three rows with an
     * empty last one.
     */
    private static void drawWrappedText(Graphics g, String text, int maxCharsPerLine, int x, int y, int lineHeight) {
        int lineCount = (text.length() / maxCharsPerLine) + 1;
        for (int i = 0; i < lineCount; i++) {
            if (i < lineCount - 1) {
                g.drawString(text.substring(maxCharsPerLine * i, (maxCharsPerLine * i) + maxCharsPerLine), x, y + (lineHeight * i), Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(text.substring(maxCharsPerLine * i), x, y + (lineHeight * i), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Reads a bundled resource fully through a 1 KB buffer; any exception, including the one from
     * a missing resource, is logged and gives null.
     */
    private byte[] readResource(String resourcePath) {
        try {
            InputStream is = getClass().getResourceAsStream(resourcePath);
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            byte[] buffer = new byte[1024];
            while (true) {
                int bytesRead = is.read(buffer);
                if (bytesRead == -1) {
                    break;
                }
                baos.write(buffer, 0, bytesRead);
            }
            byte[] data = baos.toByteArray();
            is.close();
            baos.close();
            return data;
        } catch (Exception e) {
            System.out.println("loadResData's exception.");
            return null;
        }
    }

    // Decodes little-endian UTF-16 text and drops the leading byte-order mark
    private String readTextResource(String resourcePath) {
        int lowByte;
        int highByte;
        char ch;
        byte[] data = readResource(resourcePath);
        if (data != null) {
            int length = data.length;
            StringBuffer sb = new StringBuffer("");
            for (int i = 0; i < length; i += 2) {
                // Java bytes are signed, so negatives are raised by 256 to get 0-255 before
                // combining; for example the pair 0x0A, 0x00 gives 10, a newline.
                if (data[i] < 0) {
                    lowByte = 256 + data[i];
                } else {
                    lowByte = data[i];
                }
                if (data[i + 1] < 0) {
                    highByte = 256 + data[i + 1];
                } else {
                    highByte = data[i + 1];
                }
                switch (lowByte + (highByte << 8)) {
                    case 10:
                        ch = '\n';
                        break;
                    // Carriage returns become spaces, so a CR LF line end splits on the LF and
                    // leaves a trailing space on each line.
                    case 13:
                        ch = ' ';
                        break;
                    default:
                        ch = (char) (lowByte + (highByte << 8));
                        break;
                }
                sb.append(ch);
            }
            return sb.toString().substring(1);
        }
        return null;
    }

    /**
     * Splits on each occurrence of delimiter, keeping empty pieces. For a one-character delimiter
     * the final start, offset + 1 - length, equals offset, so "a\nb" gives "a" and "b", and "a\n"
     * gives "a" and an empty string.
     */
    private static String[] splitString(String input, String delimiter) {
        int offset = 0;
        Vector parts = new Vector();
        for (int idx = input.indexOf(delimiter); idx < input.length() && idx != -1; idx = input.indexOf(delimiter, idx + delimiter.length())) {
            parts.addElement(input.substring(offset, idx));
            offset = idx + delimiter.length();
        }
        parts.addElement(input.substring((offset + 1) - delimiter.length()));
        String[] result = new String[parts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) parts.elementAt(i);
        }
        return result;
    }

    /**
     * Clears to black and draws the screen for the current state. Several screens also advance
     * timers or animations here, so the number of paints sets their timing.
     */
    public final void paint(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        g.setFont(font);
        switch (this.state) {
            case -4:
                // Exit splash: shown for 10 paints, then the loop is told to stop and the MIDlet
                // is asked to destroy itself.
                this.frameCount = (byte) (this.frameCount + 1);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 176, 208);
                g.setFont(font);
                try {
                    g.drawImage(Image.createImage("/logo/hy.png"), 28, 20, Graphics.TOP | Graphics.LEFT);
                    g.setColor(255, 255, 255);
                    g.drawString("更多精彩游戏", (176 - font.stringWidth("更多精彩游戏")) / 2, 60, Graphics.TOP | Graphics.LEFT);
                    g.drawString("敬请登陆示例游戏站", (176 - font.stringWidth("敬请登陆示例游戏站")) / 2, 80, Graphics.TOP | Graphics.LEFT);
                    g.drawString("wap.games.example", (176 - font.stringWidth("wap.games.example")) / 2, 100, Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                }
                if (this.frameCount >= 10) {
                    this.exiting = true;
                    this.main.destroyApp(true);
                    return;
                }
                return;
            case -3:
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 208);
                // The reveal grows by 20 pixels a side per paint around the centre (88, 104); once
                // the side would pass 176, at progress 18, the next logo starts.
                this.logoProgress = (byte) (this.logoProgress + 2);
                if (this.logoProgress * 5 * 2 > 176) {
                    this.state = -2;
                    return;
                }
                try {
                    Image logoImage = Image.createImage("/logo/logo1.png");
                    g.setClip(88 - (5 * this.logoProgress), 104 - (5 * this.logoProgress), this.logoProgress * 5 * 2, this.logoProgress * 5 * 2);
                    g.drawImage(logoImage, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
                    return;
                } catch (IOException e) {
                    return;
                }
            case -2:
                this.frameCount = (byte) (this.frameCount + 1);
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, 176, 208);
                try {
                    g.drawImage(Image.createImage("/logo/yidonglogo1.png"), 25, 70, Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                }
                if (this.frameCount >= 10) {
                    this.state = -1;
                    this.frameCount = 0;
                    return;
                }
                return;
            case -1:
                try {
                    // The image is created again on each paint of the first load.
                    Image kingstarLogo = Image.createImage("/logo/logo_kingstar.png");
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, 176, 208);
                    g.drawImage(kingstarLogo, 34, 68, Graphics.TOP | Graphics.LEFT);
                    drawLoadingBar(g);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            case 0:
                // The background strip is tiled in seven 40-pixel bands to cover all 208 rows.
                for (int i = 0; i < 7; i++) {
                    g.drawImage(this.backgroundImage, 0, i * 40, Graphics.TOP | Graphics.LEFT);
                }
                g.drawImage(this.titleImage, 33, 25, Graphics.TOP | Graphics.LEFT);
                drawCursor(g, (byte) 1);
                return;
            case 1:
                String introText = "在世界颠峰，封魔导师雷特和他的女朋友冰洁圣女露娜将影响秩序平衡的魔王封印到了异界，他们曾经的同伴却也前往异世解救魔王！因此，他们也进入封印之门，前往异世。";
                g.setColor(255, 255, 255);
                drawWrappedText(g, introText, 10, 5, 2, 19);
                drawCursor(g, (byte) 1);
                return;
            case 2:
                // Ground, then characters, then overlay, so overlay tiles cover the sprites.
                drawMap(g);
                drawNpcs(g);
                drawMapOverlay(g);
                g.setFont(font);
                drawOutlinedText(g, "状态", 2, 182, 197, 113, 2, 255, 255, 255);
                return;
            case 3:
                g.setColor(255, 255, 255);
                g.drawString("游戏失败", 88, 98, Graphics.TOP | Graphics.HCENTER);
                drawCursor(g, (byte) 1);
                return;
            case 4:
                String endingText = "雷特与露娜完成了他们最终的使命回到了真实然而等待他们的确是无止境的轮回……";
                g.setColor(255, 255, 255);
                drawWrappedText(g, endingText, 10, 5, 5, 19);
                drawCursor(g, (byte) 1);
                return;
            case 5:
                drawLoadingBar(g);
                return;
            case 6:
                for (int i = 0; i < 7; i++) {
                    g.drawImage(this.backgroundImage, 0, i * 40, Graphics.TOP | Graphics.LEFT);
                }
                g.drawImage(this.titleImage, 33, 25, Graphics.TOP | Graphics.LEFT);
                drawTitleMenu(g);
                drawCursor(g, (byte) 1);
                return;
            case 7:
            case 11:
                g.setColor(255, 255, 255);
                g.drawString("游戏中上下左右键", 5, 15, Graphics.TOP | Graphics.LEFT);
                g.drawString("游戏中２４６８键", 5, 35, Graphics.TOP | Graphics.LEFT);
                g.drawString("控制人物行动", 5, 55, Graphics.TOP | Graphics.LEFT);
                g.drawString("游戏中5键确认", 5, 75, Graphics.TOP | Graphics.LEFT);
                g.drawString("游戏中按*键关闭/开始", 5, 95, Graphics.TOP | Graphics.LEFT);
                g.drawString("音乐", 5, 115, Graphics.TOP | Graphics.LEFT);
                drawCursor(g, (byte) 2);
                return;
            case 8:
            case 13:
                g.setFont(font);
                g.setColor(255, 255, 255);
                g.drawString("示例工作室", 2, 42, Graphics.TOP | Graphics.LEFT);
                g.drawString("客服电话:12345678", 2, 64, Graphics.TOP | Graphics.LEFT);
                drawCursor(g, (byte) 2);
                return;
            case 9:
                g.setColor(236, 197, 124);
                g.fillRect(0, 0, 176, 208);
                drawGameMenu(g);
                return;
            case 10:
            case 12:
                g.setColor(255, 255, 255);
                g.drawString("GAME_OPTION", 10, 10, Graphics.TOP | Graphics.LEFT);
                g.drawString("游 戏 音 效:", 20, 30, Graphics.TOP | Graphics.LEFT);
                drawCursor(g, (byte) 2);
                return;
            case 14:
                drawMap(g);
                drawNpcs(g);
                drawMapOverlay(g);
                drawDialogBox(g);
                return;
            case 15:
                // Battle opens with a wipe: 16 columns 11 pixels wide fill with black as introWipe
                // grows by 3 per paint, finishing after clip widths 0, 3, 6 and 9.
                if (!this.introDone) {
                    drawMap(g);
                    drawNpcs(g);
                    drawMapOverlay(g);
                    g.setColor(0, 0, 0);
                    for (int col = 0; col < 16; col++) {
                        g.setClip(col * 11, 0, this.introWipe, 208);
                        g.fillRect(col * 11, 0, 11, 208);
                    }
                    this.introWipe += 3;
                    if (this.introWipe >= 11) {
                        this.introDone = true;
                        return;
                    }
                    return;
                }
                // Each battle map's backdrop strip is repeated six times at 32-pixel steps along
                // the top.
                switch (this.mapId) {
                    case 2:
                        for (int col = 0; col < 6; col++) {
                            g.drawImage(this.backdropImages[0], col * 32, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    case 4:
                        for (int col = 0; col < 6; col++) {
                            g.drawImage(this.backdropImages[1], col * 32, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    case 5:
                        for (int col = 0; col < 6; col++) {
                            g.drawImage(this.backdropImages[2], col * 32, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                }
                drawBattle(g);
                return;
            case 16:
                String blockText = "";
                drawMap(g);
                drawNpcs(g);
                drawMapOverlay(g);
                g.setColor(236, 197, 124);
                g.fillRect(2, 148, 172, 59);
                g.setColor(80, 68, 41);
                g.drawRect(0, 146, 175, 60);
                g.drawRect(1, 147, 173, 58);
                // The hint depends on which gate refused the player: the map 1 south exit, the map
                // 2 exit before the story allows it, or the map 3 exit with fewer than three
                // talks.
                if (this.mapId == 1) {
                    blockText = "村内还有事情没有办完，再回去看看吧。";
                } else if (this.mapId == 2) {
                    blockText = "好象还没有回村子去找村长，目前线索很乱啊。";
                } else if (this.mapId == 3) {
                    blockText = "还没有打听到关于帝鲁的最后消息，继续努力！";
                }
                g.setColor(0, 0, 0);
                drawWrappedText(g, blockText, 10, 4, 150, 19);
                return;
            case 17:
                g.setFont(font);
                g.setColor(236, 197, 124);
                g.fillRect(0, 0, 176, 208);
                g.setColor(0, 0, 0);
                g.drawString("保存中", (176 - font.stringWidth("保存中")) / 2, 98, Graphics.TOP | Graphics.LEFT);
                return;
            case 18:
                g.setFont(font);
                g.setColor(236, 197, 124);
                g.fillRect(0, 0, 176, 208);
                g.setColor(0, 0, 0);
                g.drawString("读取中", (176 - font.stringWidth("读取中")) / 2, 98, Graphics.TOP | Graphics.LEFT);
                return;
            case 19:
                g.setFont(font);
                g.setColor(236, 197, 124);
                g.fillRect(0, 0, 176, 208);
                g.setColor(0, 0, 0);
                g.drawString("雷特:", 5, 15, Graphics.TOP | Graphics.LEFT);
                g.drawString("攻击:" + this.attack, 5, 35, Graphics.TOP | Graphics.LEFT);
                g.drawString("防御:" + this.defense, 5, 55, Graphics.TOP | Graphics.LEFT);
                g.drawString("生命:" + this.hp, 5, 75, Graphics.TOP | Graphics.LEFT);
                g.drawString("          /" + this.maxHp, 5, 95, Graphics.TOP | Graphics.LEFT);
                g.drawString("级别:" + this.level, 5, 115, Graphics.TOP | Graphics.LEFT);
                g.drawString("露娜:", 80, 15, Graphics.TOP | Graphics.LEFT);
                g.drawString("攻击:" + this.attackHeroine, 80, 35, Graphics.TOP | Graphics.LEFT);
                g.drawString("防御:" + this.defenseHeroine, 80, 55, Graphics.TOP | Graphics.LEFT);
                g.drawString("生命:" + this.hpHeroine, 80, 75, Graphics.TOP | Graphics.LEFT);
                g.drawString("          /" + this.maxHpHeroine, 80, 95, Graphics.TOP | Graphics.LEFT);
                g.drawString("级别:" + this.levelHeroine, 80, 115, Graphics.TOP | Graphics.LEFT);
                return;
            case 20:
                String chargeText = "";
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 176, 208);
                g.setColor(255, 255, 255);
                // payStatus 0 shows the offer and 2 the failure with a retry question; both show
                // the two answer labels in the bottom corners.
                if (this.payStatus == 0) {
                    chargeText = "您好，仅仅需要支付１元短信费用就可以开通后边的地图了哦～（就算再次开始游戏也不会再收费了哦～）";
                    drawWrappedText(g, chargeText, 9, 20, 20, 19);
                } else if (this.payStatus == 2) {
                    g.drawString("短信发送失败", 20, 20, Graphics.TOP | Graphics.LEFT);
                    g.drawString("是否继续发送", 20, 40, Graphics.TOP | Graphics.LEFT);
                }
                drawOutlinedText(g, "是", 155, 175, 255, 255, 255, 11, 3, 143);
                drawOutlinedText(g, "否", 5, 175, 255, 255, 255, 11, 3, 143);
                return;
            default:
                return;
        }
    }

    /**
     * Records the key for held-key repeat, then reacts by state. Many transitions only set state
     * and flags; the run loop does the loading, walking and saving on the next frame.
     */
    public final void keyPressed(int keyCode) {
        this.lastKey = keyCode;
        this.keyHeld = true;
        // Any key skips the logo screens and goes straight to the first load.
        if ((this.state == -3 || this.state == -2) && keyCode != 0) {
            this.state = -1;
        }
        switch (this.state) {
            case 0:
                if (keyCode == 22 || keyCode == 20) {
                    this.state = 6;
                    return;
                }
                return;
            case 1:
                // New game: map 0 at tile (2, 3) facing right, fresh stats, and rewardFlags read
                // again so earlier unlocks still hold. Music is stopped here and restarted by
                // loadStage phase 6.
                if (keyCode == 22 || keyCode == 20) {
                    this.loadFlag = 1;
                    this.state = 5;
                    this.mapId = 0;
                    setSpawn(2, 3, (byte) 3);
                    resetGameState();
                    loadFlags();
                    if (this.soundOn) {
                        stopMusic();
                        return;
                    }
                    return;
                }
                return;
            case 2:
                if (keyCode == 22) {
                    this.state = 9;
                } else if (keyCode == 21) {
                    this.state = 19;
                } else if (keyCode == KEY_STAR) {
                    this.soundOn = !this.soundOn;
                    saveSoundSetting();
                    if (!this.soundOn) {
                        stopMusic();
                    } else {
                        switch (this.mapId) {
                            case 0:
                            case 1:
                            case 3:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                if (this.soundOn) {
                                    stopMusic();
                                    playMusic(1);
                                    break;
                                }
                                break;
                            case 2:
                            case 4:
                            case 5:
                                if (this.soundOn) {
                                    stopMusic();
                                    playMusic(2);
                                    break;
                                }
                                break;
                        }
                    }
                }
                // Movement handling runs for every key in this state, so it also sees the menu and
                // toggle keys, which handleMoveKey ignores.
                handleMoveKey(keyCode);
                return;
            case 3:
            case 4:
                // From defeat or the ending, confirming reloads the title art and returns to the
                // title splash.
                if (keyCode == 22 || keyCode == 20) {
                    this.loadFlag = 0;
                    this.state = 5;
                    if (this.soundOn) {
                        stopMusic();
                        return;
                    }
                    return;
                }
                return;
            case 6:
                if (keyCode != 22 && keyCode != 20) {
                    // Title menu navigation uses key codes 2 and 5, wrapping around the five
                    // items.
                    if (keyCode == 2) {
                        this.menuIndex = (byte) (this.menuIndex - 1);
                        if (this.menuIndex < 0) {
                            this.menuIndex = 4;
                        }
                    } else if (keyCode == 5) {
                        this.menuIndex = (byte) (this.menuIndex + 1);
                        if (this.menuIndex > 4) {
                            this.menuIndex = 0;
                        }
                    }
                    return;
                }
                switch (this.menuIndex) {
                    case 0:
                        this.state = 1;
                        return;
                    case 1:
                        try {
                            // Reading a save is only entered when the store already holds a
                            // record; with none the key does nothing.
                            this.gameStore = RecordStore.openRecordStore("rpg", true);
                            if (this.gameStore.getNumRecords() != 0) {
                                this.state = 18;
                                this.loadStep = 0;
                            }
                            this.gameStore.closeRecordStore();
                        } catch (Exception e) {
                        }
                        return;
                    case 2:
                        this.state = 7;
                        return;
                    case 3:
                        this.state = 8;
                        return;
                    case 4:
                        // Exit goes through the exit splash, which ends the program after 10
                        // paints.
                        this.state = -4;
                        return;
                    default:
                        return;
                }
            case 7:
            case 8:
                if (keyCode == 21) {
                    this.state = 6;
                    return;
                }
                return;
            case 9:
                if (keyCode == 21) {
                    this.state = 2;
                    return;
                }
                if (keyCode != 22 && keyCode != 20) {
                    // The in-game menu moves with key codes 1 and 6, wrapping around its five
                    // items.
                    if (keyCode == 1) {
                        this.menuIndex = (byte) (this.menuIndex - 1);
                        if (this.menuIndex < 0) {
                            this.menuIndex = 4;
                        }
                    } else if (keyCode == 6) {
                        this.menuIndex = (byte) (this.menuIndex + 1);
                        if (this.menuIndex > 4) {
                            this.menuIndex = 0;
                        }
                    }
                    return;
                }
                switch (this.menuIndex) {
                    case 0:
                        this.state = 2;
                        return;
                    case 1:
                        this.state = 17;
                        this.saveStep = 0;
                        return;
                    case 2:
                        this.state = 11;
                        return;
                    case 3:
                        this.state = 13;
                        return;
                    case 4:
                        // Returning to the title resets progress in memory only; the save record
                        // is left as it is.
                        this.loadFlag = 0;
                        this.state = 5;
                        resetGameState();
                        if (this.soundOn) {
                            stopMusic();
                        }
                        return;
                    default:
                        return;
                }
            case 10:
                if (keyCode == 21) {
                    this.state = 6;
                    return;
                }
                return;
            case 11:
            case 13:
                if (keyCode == 21) {
                    this.state = 9;
                    return;
                }
                return;
            case 12:
                if (keyCode == 21) {
                    this.state = 9;
                    return;
                }
                return;
            case 14:
                // Keys 53 (the 5 key) and 20 advance one line; when dialogIndex reaches dialogEnd
                // the follow-up for the current map runs.
                if (keyCode == KEY_NUM5 || keyCode == 20) {
                    this.dialogIndex = (byte) (this.dialogIndex + 1);
                    if (this.dialogIndex >= this.dialogEnd) {
                        switch (this.mapId) {
                            case 0:
                                if (this.flags[0] == 0) {
                                    this.flags[0] = 1;
                                }
                                this.state = 2;
                                return;
                            case 1:
                                this.state = 2;
                                return;
                            case 2:
                                // Lead-in on map 2 done: flags[3] goes to 2 and the scripted
                                // battle starts with enemy types 2 and 3 in the two free slots.
                                if (this.flags[3] == 1) {
                                    this.flags[3] = 2;
                                    this.state = 15;
                                    addBattleUnit(2, 10, 52);
                                    addBattleUnit(3, 10, 119);
                                    this.enemyCount = 2;
                                    this.initialEnemyCount = 2;
                                    this.battleStarted = false;
                                    this.battleOver = false;
                                    this.introDone = false;
                                    this.introWipe = 0;
                                    this.heroineOffsetX = 0;
                                    this.playerOffsetX = 0;
                                    if (this.soundOn) {
                                        stopMusic();
                                        playMusic(3);
                                        return;
                                    }
                                    return;
                                } else if (this.flags[3] == 3) {
                                    this.flags[3] = 4;
                                    this.state = 2;
                                    return;
                                } else {
                                    return;
                                }
                            case 3:
                                if (this.flags[4] == 1) {
                                    this.flags[4] = 2;
                                    this.state = 2;
                                    return;
                                } else {
                                    this.state = 2;
                                    return;
                                }
                            case 4:
                                return;
                            case 5:
                                // flags[7] going from 1 to 2 starts the final battle against type
                                // 6, a single enemy with 5000 hp.
                                if (this.flags[7] == 1) {
                                    this.flags[7] = 2;
                                    this.state = 15;
                                    addBattleUnit(6, 10, 69);
                                    this.enemyCount = 1;
                                    this.initialEnemyCount = 1;
                                    this.battleStarted = false;
                                    this.battleOver = false;
                                    this.introDone = false;
                                    this.introWipe = 0;
                                    this.heroineOffsetX = 0;
                                    this.playerOffsetX = 0;
                                    if (this.soundOn) {
                                        stopMusic();
                                        playMusic(3);
                                        return;
                                    }
                                    return;
                                } else if (this.flags[7] == 3) {
                                    this.flags[7] = 4;
                                    this.state = 4;
                                    return;
                                } else {
                                    return;
                                }
                            case 6:
                                if (this.flags[1] == 0) {
                                    this.flags[1] = 1;
                                }
                                this.state = 2;
                                return;
                            case 7:
                                this.state = 2;
                                return;
                            case 8:
                                if (this.flags[2] == 0) {
                                    this.flags[2] = 1;
                                }
                                this.state = 2;
                                return;
                            case 9:
                                this.state = 2;
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                }
                return;
            case 15:
                if (keyCode == 21) {
                    // Scripted battles, recognised by their story flag, cannot be fled.
                    if ((this.mapId == 2 && this.flags[3] == 2) || (this.mapId == 5 && this.flags[7] == 2)) {
                        return;
                    }
                    // Flee roll: one in three escapes back to the map with map music, freeing
                    // both enemy slots for the next battle; otherwise the fight starts at once.
                    this.randomRoll = randomInt(3);
                    if (!this.battleStarted) {
                        if (this.randomRoll == 1) {
                            this.state = 2;
                            this.battleUnits[0][2] = this.battleUnits[1][2] = -1;
                            switch (this.mapId) {
                                case 0:
                                case 1:
                                case 3:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                    if (this.soundOn) {
                                        stopMusic();
                                        playMusic(1);
                                        return;
                                    }
                                    return;
                                case 2:
                                case 4:
                                case 5:
                                    if (this.soundOn) {
                                        stopMusic();
                                        playMusic(2);
                                        return;
                                    }
                                    return;
                                default:
                                    return;
                            }
                        }
                        this.battleStarted = true;
                        this.battleStep = 0;
                        return;
                    }
                    return;
                }
                // Confirm starts the fight from the choice screen; after a win it continues the
                // story dialog for scripted battles or returns to the map, switching back to map
                // music either way.
                if (keyCode == 22) {
                    if (!this.battleStarted) {
                        this.battleStarted = true;
                        this.battleStep = 0;
                    }
                    if (this.battleOver) {
                        if (this.mapId == 2 && this.flags[3] == 2) {
                            this.flags[3] = 3;
                            this.dialogIndex = 5;
                            this.dialogEnd = 13;
                            this.state = 14;
                        } else if (this.mapId == 5 && this.flags[7] == 2) {
                            this.flags[7] = 3;
                            this.dialogIndex = 11;
                            this.dialogEnd = 21;
                            this.state = 14;
                        } else {
                            this.state = 2;
                        }
                        switch (this.mapId) {
                            case 0:
                            case 1:
                            case 3:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                if (this.soundOn) {
                                    stopMusic();
                                    playMusic(1);
                                    return;
                                }
                                return;
                            case 2:
                            case 4:
                            case 5:
                                if (this.soundOn) {
                                    stopMusic();
                                    playMusic(2);
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                }
                return;
            case 16:
                // Any key closes the hint; clearing moving drops the step tryEnterTile allowed
                // onto the gate tile.
                if (keyCode != 0) {
                    this.state = 2;
                    this.moving = false;
                    return;
                }
                return;
            case 19:
                if (keyCode != 0) {
                    this.state = 2;
                    return;
                }
                return;
            case 20:
                // Declining returns to the map with the pending step cancelled; accepting sends
                // the message for the unlock that belongs to this map.
                if (keyCode == 21) {
                    this.state = 2;
                    this.moving = false;
                    return;
                } else if (keyCode == 22) {
                    if (this.mapId == 2) {
                        sendFirstSms();
                        return;
                    } else if (this.mapId == 4) {
                        sendSecondSms();
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Starts a step from key codes 1, 2, 5 and 6 or the number keys 2, 4, 6 and 8 (codes 50, 52,
     * 54, 56), but only between steps, so input during a step is dropped.
     */
    private void handleMoveKey(int keyCode) {
        if (this.moving || this.stepCount != 0) {
            return;
        }
        switch (keyCode) {
            case 1:
            case KEY_NUM2:
                moveUp();
                return;
            case 2:
            case KEY_NUM4:
                moveLeft();
                return;
            case 5:
            case KEY_NUM6:
                moveRight();
                return;
            case 6:
            case KEY_NUM8:
                moveDown();
                return;
            default:
                return;
        }
    }

    /**
     * Any release stops the held-key repeat, even if another key is still down.
     */
    public final void keyReleased(int keyCode) {
        this.lastKey = 0;
        this.keyHeld = false;
    }

    /**
     * Held keys only repeat walking; other screens react once per press.
     */
    private void handleHeldKey(int keyCode) {
        if (this.state == 2) {
            handleMoveKey(keyCode);
        }
    }

    /**
     * Frame loop: replay a held key, do the current state's work, repaint and wait for the paint
     * to finish, then sleep so each frame lasts about frameDelay. Any exception ends the loop with
     * a log line.
     */
    public final void run() {
        try {
            long previousTime = 0;
            long frameTime = 0;
            while (!this.exiting) {
                previousTime = currentTime();
                if (this.keyHeld) {
                    handleHeldKey(this.lastKey);
                }
                if (this.state == -1 || this.state == 5) {
                    loadStage();
                } else if (this.state == 2) {
                    if (this.moving) {
                        // Moves 4 pixels a frame in the facing direction; four frames make one
                        // 16-pixel tile.
                        switch (this.facing) {
                            case 0:
                                this.playerY -= 4;
                                break;
                            case 1:
                                this.playerX -= 4;
                                break;
                            case 2:
                                this.playerY += 4;
                                break;
                            case 3:
                                this.playerX += 4;
                                break;
                        }
                        this.stepCount = (byte) (this.stepCount + 1);
                        advanceWalkFrame();
                        // At the end of a step on maps 2 and 4 the tile is counted; from 5 tiles
                        // on, each step has a one-in-four chance to start a random battle, which
                        // resets the count.
                        if (this.stepCount >= 4) {
                            switch (this.mapId) {
                                case 2:
                                case 4:
                                    this.stepsSinceBattle = (byte) (this.stepsSinceBattle + 1);
                                    if (this.stepsSinceBattle >= 5 && randomInt(4) == 1) {
                                        this.state = 15;
                                        rollEncounter();
                                        this.battleStarted = false;
                                        this.battleOver = false;
                                        this.introDone = false;
                                        this.introWipe = 0;
                                        this.heroineOffsetX = 0;
                                        this.playerOffsetX = 0;
                                        this.stepsSinceBattle = 0;
                                        if (this.soundOn) {
                                            stopMusic();
                                            playMusic(3);
                                            break;
                                        }
                                    }
                                    break;
                            }
                            this.moving = false;
                            this.stepCount = 0;
                        }
                        // Scroll follows every pixel of the step, keeping the player centred.
                        updateScroll();
                    }
                    // Re-sorted every walking frame, using the player tile stored by the last
                    // paint.
                    sortNpcsByY();
                } else if (this.state == 17) {
                    // saveGame runs once per frame until it reaches step 6, then walking resumes.
                    saveGame();
                    if (this.saveStep == 6) {
                        this.saveStep = 0;
                        this.state = 2;
                    }
                } else if (this.state == 18) {
                    // After a complete read the saved map is loaded through state 5, which places
                    // the player at the saved tile through spawnX and spawnY.
                    loadGame();
                    loadFlags();
                    if (this.loadStep == 6) {
                        this.loadFlag = 1;
                        this.state = 5;
                        this.loadStep = 0;
                        loadFlags();
                        if (this.soundOn) {
                            stopMusic();
                        }
                    }
                }
                repaint();
                // serviceRepaints waits for paint to finish, so paint's timers and the loop's
                // updates don't overlap within a frame.
                serviceRepaints();
                frameTime = currentTime();
                System.gc();
                // Sleeps only the unused part of the frame; a frame slower than frameDelay doesn't
                // sleep at all.
                if (frameTime - previousTime < this.frameDelay) {
                    Thread.sleep(this.frameDelay - (frameTime - previousTime));
                }
            }
        } catch (Exception e) {
            System.out.println("Thread is Exception:" + e.getMessage());
        }
    }

    /**
     * Picks one or two enemies. One enemy is a random type from the map's pair (2 or 3 on map 2, 4
     * or 5 on map 4) at y 69; two means both types at y 52 and 119. Other maps add no units.
     */
    private void rollEncounter() {
        int count = randomInt(2) + 1;
        this.enemyCount = count;
        this.initialEnemyCount = count;
        switch (this.mapId) {
            case 2:
                if (count == 1) {
                    addBattleUnit(randomInt(2) + 2, 10, 69);
                    return;
                } else if (count == 2) {
                    addBattleUnit(2, 10, 52);
                    addBattleUnit(3, 10, 119);
                    return;
                } else {
                    return;
                }
            case 4:
                if (count == 1) {
                    addBattleUnit(randomInt(2) + 4, 10, 69);
                    return;
                } else if (count == 2) {
                    addBattleUnit(4, 10, 52);
                    addBattleUnit(5, 10, 119);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Fills a slot's stats by type: max hp and current hp, the two effect extents, attack, defense
     * and experience given. Type 6 gives no experience.
     */
    private void setBattleUnitStats(int unitType, int slotIndex) {
        switch (unitType) {
            case 2:
                this.battleUnits[slotIndex][10] = 300;
                this.battleUnits[slotIndex][6] = 300;
                this.battleUnits[slotIndex][3] = 34;
                this.battleUnits[slotIndex][4] = 46;
                this.battleUnits[slotIndex][7] = 52;
                this.battleUnits[slotIndex][8] = 15;
                this.battleUnits[slotIndex][9] = 60;
                return;
            case 3:
                this.battleUnits[slotIndex][10] = 250;
                this.battleUnits[slotIndex][6] = 250;
                this.battleUnits[slotIndex][3] = 32;
                this.battleUnits[slotIndex][4] = 47;
                this.battleUnits[slotIndex][7] = 65;
                this.battleUnits[slotIndex][8] = 10;
                this.battleUnits[slotIndex][9] = 50;
                return;
            case 4:
                this.battleUnits[slotIndex][10] = 400;
                this.battleUnits[slotIndex][6] = 400;
                this.battleUnits[slotIndex][3] = 26;
                this.battleUnits[slotIndex][4] = 48;
                this.battleUnits[slotIndex][7] = 90;
                this.battleUnits[slotIndex][8] = 15;
                this.battleUnits[slotIndex][9] = 200;
                return;
            case 5:
                this.battleUnits[slotIndex][10] = 500;
                this.battleUnits[slotIndex][6] = 500;
                this.battleUnits[slotIndex][3] = 38;
                this.battleUnits[slotIndex][4] = 50;
                this.battleUnits[slotIndex][7] = 80;
                this.battleUnits[slotIndex][8] = 20;
                this.battleUnits[slotIndex][9] = 240;
                return;
            case 6:
                this.battleUnits[slotIndex][10] = 5000;
                this.battleUnits[slotIndex][6] = 5000;
                this.battleUnits[slotIndex][7] = 95;
                this.battleUnits[slotIndex][8] = 10;
                this.battleUnits[slotIndex][9] = 0;
                this.battleUnits[slotIndex][3] = 39;
                this.battleUnits[slotIndex][4] = 59;
                return;
            default:
                return;
        }
    }

    /**
     * Takes the first free slot of the two and marks it active; with both slots in use the unit is
     * not added.
     */
    private void addBattleUnit(int unitType, int x, int y) {
        for (int i = 0; i < 2; i++) {
            if (this.battleUnits[i][2] == -1) {
                setBattleUnitStats(unitType, i);
                this.battleUnits[i][2] = 1;
                this.battleUnits[i][5] = unitType;
                this.battleUnits[i][0] = x;
                this.battleUnits[i][1] = y;
                return;
            }
        }
    }

    /**
     * Draws each live enemy with a vertical 17-pixel hp gauge to its left; gauge height is hp ×
     * 100 / maxHp × 17 / 100, so 150 of 300 hp gives 50, then 8 pixels.
     */
    private void drawBattleUnits(Graphics g) {
        for (int i = 0; i < 2; i++) {
            if (this.battleUnits[i][2] != -1) {
                g.drawImage(this.battleSprites[this.battleUnits[i][5]], this.battleUnits[i][0], this.battleUnits[i][1], Graphics.TOP | Graphics.LEFT);
                g.setColor(211, 156, 49);
                g.drawRect(this.battleUnits[i][0] - 6, this.battleUnits[i][1], 4, 18);
                g.drawRect((this.battleUnits[i][0] - 6) + 1, this.battleUnits[i][1] + 1, 2, 18);
                g.setColor(247, 94, 77);
                g.fillRect(34, 10, this.hp * 100 / this.maxHp * 25 / 100, 7);
                g.fillRect((this.battleUnits[i][0] - 6) + 2, this.battleUnits[i][1] + 2, 1, this.battleUnits[i][6] * 100 / this.battleUnits[i][10] * 17 / 100);
            }
        }
    }

    /**
     * Draws the hero at y 52 and the heroine at y 119 from battleSprites[0] and [1], shifted by
     * their lunge offsets; it also stores the base x values battleAttack uses to place hit
     * flashes.
     */
    private void drawHeroes(Graphics g, int playerBaseX, int heroineBaseX) {
        this.playerBattleX = playerBaseX;
        this.heroineBattleX = heroineBaseX;
        g.drawImage(this.battleSprites[0], this.playerBattleX + this.playerOffsetX, 52, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.battleSprites[1], this.heroineBattleX + this.heroineOffsetX, 119, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Both heroes receive the defeated unit's experience. Reaching the current level's threshold
     * adds one level and resets experience to 0, so surplus is lost and one kill gives at most one
     * level. Example: the hero at level 7 needs 275; five type-2 kills give 300, so level 8, maxHp
     * +20 and full hp. Level 30 is the cap, which also keeps the threshold index in range.
     */
    private void gainExperience(int unitIndex) {
        this.expPoints += this.battleUnits[unitIndex][9];
        if (this.level < 30 && this.expPoints >= this.levelThresholds[this.level]) {
            this.expPoints = 0;
            this.level++;
            if (this.level <= 10) {
                this.maxHp += 20;
            } else {
                this.maxHp += 60;
            }
            this.hp = this.maxHp;
            this.attack += 3;
            if (this.level == 20) {
                this.defense += 25;
            } else {
                this.defense += 2;
            }
        }
        this.expPointsHeroine += this.battleUnits[unitIndex][9];
        if (this.levelHeroine < 30 && this.expPointsHeroine >= this.levelThresholds[this.levelHeroine]) {
            this.expPointsHeroine = 0;
            this.levelHeroine++;
            if (this.levelHeroine <= 10) {
                this.maxHpHeroine += 20;
            } else {
                this.maxHpHeroine += 70;
            }
            this.hpHeroine = this.maxHpHeroine;
            this.attackHeroine += 2;
            if (this.levelHeroine == 20) {
                this.defenseHeroine += 31;
            } else {
                this.defenseHeroine += 2;
            }
        }
    }

    /**
     * Resolves one hit. Type 0 is a hero striking targetIndex, with the hero's attack on steps 0-1
     * and the heroine's on steps 2-3: one in four is a critical doing attack × 2 - defense,
     * otherwise attack - defense, never below 1. Types 1 and 2 are enemy
     * attackerIndex striking the hero or heroine for its attack minus their defense, also at least
     * 1; either hero at 0 hp ends the game in state 3. Example: attack 33 on a type-2 enemy with
     * defense 15 does 18, a critical 51.
     */
    private void battleAttack(int attackType) {
        if (attackType == 0) {
            int power = this.battleStep == 2 || this.battleStep == 3 ? this.attackHeroine : this.attack;
            int critRoll = randomInt(4);
            if (critRoll != 1) {
                this.showDamage = true;
            } else if (this.battleStep == 0 || this.battleStep == 1) {
                this.showEffect = true;
                this.effectX = (this.battleUnits[this.targetIndex][0] + (this.battleUnits[this.targetIndex][3] / 2)) - 14;
                this.effectY = (this.battleUnits[this.targetIndex][1] + (this.battleUnits[this.targetIndex][4] / 2)) - 14;
            } else if (this.battleStep == 2 || this.battleStep == 3) {
                this.showSlash = true;
                this.effectX = (this.battleUnits[this.targetIndex][0] + this.battleUnits[this.targetIndex][3]) - 50;
                this.effectY = (this.battleUnits[this.targetIndex][1] + this.battleUnits[this.targetIndex][4]) - 80;
            }
            this.damageX = this.battleUnits[this.targetIndex][0] - 7;
            this.damageY = this.battleUnits[this.targetIndex][1];
            if (critRoll != 1) {
                // Damage floors at 1, so even a weak hit always wears the target down.
                int damage = power - this.battleUnits[this.targetIndex][8] < 1 ? 1 : power - this.battleUnits[this.targetIndex][8];
                int[] target = this.battleUnits[this.targetIndex];
                target[6] = target[6] - damage;
            } else {
                int damage = (power * 2) - this.battleUnits[this.targetIndex][8] < 1 ? 1 : (power * 2) - this.battleUnits[this.targetIndex][8];
                int[] target = this.battleUnits[this.targetIndex];
                target[6] = target[6] - damage;
            }
            // A kill awards experience, frees the slot and ends the battle when no enemies remain.
            if (this.battleUnits[this.targetIndex][6] <= 0) {
                gainExperience(this.targetIndex);
                this.battleUnits[this.targetIndex][2] = -1;
                this.enemyCount--;
                if (this.enemyCount <= 0) {
                    this.battleOver = true;
                }
            }
        } else if (attackType == 1) {
            this.showDamage = true;
            this.damageX = this.playerBattleX;
            this.damageY = 52;
            // A type-2 enemy (attack 52) against defense 29 does 23 per hit.
            int damage = this.battleUnits[this.attackerIndex][7] - this.defense < 1 ? 1 : this.battleUnits[this.attackerIndex][7] - this.defense;
            this.hp -= damage;
            if (this.hp <= 0) {
                this.state = 3;
            }
        } else if (attackType == 2) {
            this.showDamage = true;
            this.damageX = this.heroineBattleX - 10;
            this.damageY = 119;
            int damage = this.battleUnits[this.attackerIndex][7] - this.defenseHeroine < 1 ? 1 : this.battleUnits[this.attackerIndex][7] - this.defenseHeroine;
            this.hpHeroine -= damage;
            if (this.hpHeroine <= 0) {
                this.state = 3;
            }
        }
    }

    /**
     * Draws and advances the battle each paint: enemies, heroes, then the fight-or-flee choice,
     * the victory banner, or one tick of the step machine, followed by the top status bar and any
     * hit effects. Steps 0 to 3 move a hero 2 pixels a paint to -10 and back, five paints each
     * way, striking at the far point; steps 4 to 7 move an enemy from x 10 to 20 and back,
     * striking at 20, then return to step 0.
     */
    private void drawBattle(Graphics g) {
        g.setFont(font);
        drawBattleUnits(g);
        drawHeroes(g, 126, 141);
        if (!this.battleStarted) {
            drawOutlinedText(g, "战斗", (176 - font.stringWidth("逃跑")) - 5, 178, 197, 113, 2, 255, 255, 255);
            drawOutlinedText(g, "逃跑", 5, 178, 197, 113, 2, 255, 255, 255);
        } else if (this.battleOver) {
            drawOutlinedText(g, "战 斗 胜 利", (176 - font.stringWidth("战 斗 胜 利")) / 2, 98, 197, 113, 2, 255, 255, 255);
        } else {
            switch (this.battleStep) {
                case 0:
                    this.playerOffsetX -= 2;
                    if (this.playerOffsetX <= -10) {
                        this.battleStep = 1;
                        // Target choice: with two live enemies one is picked at random; with one,
                        // whichever slot is still active.
                        if (this.enemyCount == 2) {
                            this.targetIndex = randomInt(this.enemyCount);
                        } else if (this.enemyCount == 1) {
                            if (this.battleUnits[0][2] != -1) {
                                this.targetIndex = 0;
                            }
                            if (this.battleUnits[1][2] != -1) {
                                this.targetIndex = 1;
                            }
                        }
                        battleAttack(0);
                    }
                    break;
                case 1:
                    this.playerOffsetX += 2;
                    if (this.playerOffsetX >= 0) {
                        this.battleStep = 2;
                    }
                    break;
                case 2:
                    this.heroineOffsetX -= 2;
                    if (this.heroineOffsetX <= -10) {
                        this.battleStep = 3;
                        if (this.enemyCount == 2) {
                            this.targetIndex = randomInt(this.enemyCount);
                        } else if (this.enemyCount == 1) {
                            if (this.battleUnits[0][2] != -1) {
                                this.targetIndex = 0;
                            }
                            if (this.battleUnits[1][2] != -1) {
                                this.targetIndex = 1;
                            }
                        }
                        battleAttack(0);
                    }
                    break;
                case 3:
                    this.heroineOffsetX += 2;
                    if (this.heroineOffsetX >= 0) {
                        this.battleStep = 4;
                    }
                    break;
                case 4:
                    // With one enemy left of two, initialEnemyCount 2 moves whichever slot survived.
                    if (this.enemyCount == 2) {
                        int[] unit = this.battleUnits[0];
                        unit[0] = unit[0] + 2;
                        if (this.battleUnits[0][0] >= 20) {
                            this.battleStep = 5;
                            this.attackerIndex = 0;
                            battleAttack(randomInt(2) + 1);
                        }
                        break;
                    }
                    if (this.enemyCount == 1) {
                        if (this.initialEnemyCount == 1) {
                            int[] unit = this.battleUnits[0];
                            unit[0] = unit[0] + 2;
                            if (this.battleUnits[0][0] >= 20) {
                                this.battleStep = 5;
                                this.attackerIndex = 0;
                                battleAttack(randomInt(2) + 1);
                            }
                            break;
                        }
                        if (this.initialEnemyCount == 2) {
                            if (this.battleUnits[0][2] == -1) {
                                int[] unit = this.battleUnits[1];
                                unit[0] = unit[0] + 2;
                                if (this.battleUnits[1][0] >= 20) {
                                    this.battleStep = 5;
                                    this.attackerIndex = 1;
                                    battleAttack(randomInt(2) + 1);
                                }
                            }
                            if (this.battleUnits[1][2] == -1) {
                                int[] unit = this.battleUnits[0];
                                unit[0] = unit[0] + 2;
                                if (this.battleUnits[0][0] >= 20) {
                                    this.battleStep = 5;
                                    this.attackerIndex = 0;
                                    battleAttack(randomInt(2) + 1);
                                }
                            }
                        }
                    }
                    break;
                case 5:
                    // With two enemies the first one's return hands over to the second (step 6);
                    // with one enemy the round starts again at step 0.
                    if (this.enemyCount == 2) {
                        int[] unit = this.battleUnits[0];
                        unit[0] = unit[0] - 2;
                        if (this.battleUnits[0][0] <= 10) {
                            this.battleStep = 6;
                        }
                        break;
                    }
                    if (this.enemyCount == 1) {
                        if (this.initialEnemyCount == 1) {
                            int[] unit = this.battleUnits[0];
                            unit[0] = unit[0] - 2;
                            if (this.battleUnits[0][0] <= 10) {
                                this.battleStep = 0;
                            }
                            break;
                        }
                        if (this.initialEnemyCount == 2) {
                            if (this.battleUnits[0][2] == -1) {
                                int[] unit = this.battleUnits[1];
                                unit[0] = unit[0] - 2;
                                if (this.battleUnits[1][0] <= 10) {
                                    this.battleStep = 0;
                                }
                            }
                            if (this.battleUnits[1][2] == -1) {
                                int[] unit = this.battleUnits[0];
                                unit[0] = unit[0] - 2;
                                if (this.battleUnits[0][0] <= 10) {
                                    this.battleStep = 0;
                                }
                            }
                        }
                    }
                    break;
                case 6:
                    if (this.enemyCount == 2) {
                        int[] unit = this.battleUnits[1];
                        unit[0] = unit[0] + 2;
                        if (this.battleUnits[1][0] >= 20) {
                            this.battleStep = 7;
                            this.attackerIndex = 1;
                            battleAttack(randomInt(2) + 1);
                        }
                    }
                    break;
                case 7:
                    if (this.enemyCount == 2) {
                        int[] unit = this.battleUnits[1];
                        unit[0] = unit[0] - 2;
                        if (this.battleUnits[1][0] <= 10) {
                            this.battleStep = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        g.setColor(193, 135, 53);
        g.drawRect(0, 0, 175, 30);
        g.drawRect(1, 1, 173, 28);
        g.setColor(235, 196, 123);
        g.fillRect(2, 2, 172, 27);
        g.setColor(0, 0, 0);
        g.drawString("雷特:", 3, 7, Graphics.TOP | Graphics.LEFT);
        g.drawString("露娜:", 88, 7, Graphics.TOP | Graphics.LEFT);
        g.setColor(211, 156, 49);
        g.drawRect(38, 12, 26, 8);
        g.drawRect(123, 12, 26, 8);
        g.setColor(247, 94, 77);
        // Hero hp bars are 25 pixels wide: 275 of 550 hp gives 50, then 12 pixels.
        g.fillRect(39, 13, this.hp * 100 / this.maxHp * 25 / 100, 7);
        g.fillRect(124, 13, this.hpHeroine * 100 / this.maxHpHeroine * 25 / 100, 7);
        if (this.showDamage) {
            drawBlast(g, this.damageX, this.damageY);
        }
        if (this.showEffect) {
            drawEffect(g, this.effectX, this.effectY);
        }
        if (this.showSlash) {
            drawSlash(g, this.effectX, this.effectY);
        }
    }

    /**
     * Two-paint hit flash: the first paint draws blastImages[1] offset by (12, 15), the second
     * draws blastImages[0] at the point itself and clears showDamage.
     */
    private void drawBlast(Graphics g, int x, int y) {
        int offsetX = 0;
        int offsetY = 0;
        if (this.blastFrame == 0) {
            offsetX = 12;
            offsetY = 15;
            this.blastFrame = 1;
        } else if (this.blastFrame == 1) {
            offsetX = 0;
            offsetY = 0;
            this.showDamage = false;
            this.blastFrame = 0;
        }
        g.drawImage(this.blastImages[this.blastFrame], x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Critical burst: effectImages[1] and then [2] on consecutive paints, then switched off.
     */
    private void drawEffect(Graphics g, int x, int y) {
        g.drawImage(this.effectImages[1 + this.effectFrame], x, y, Graphics.TOP | Graphics.LEFT);
        this.effectFrame = (byte) (this.effectFrame + 1);
        if (this.effectFrame > 1) {
            this.showEffect = false;
            this.effectFrame = 0;
        }
    }

    /**
     * Heroine's critical: effectImages[0] held for six paints, then switched off.
     */
    private void drawSlash(Graphics g, int x, int y) {
        g.drawImage(this.effectImages[0], x, y, Graphics.TOP | Graphics.LEFT);
        this.slashFrame = (byte) (this.slashFrame + 1);
        if (this.slashFrame > 5) {
            this.showSlash = false;
            this.slashFrame = 0;
        }
    }

    /**
     * Draws the text in the outline colour at all eight one-pixel neighbours, then in the fill
     * colour on top, giving a one-pixel border.
     */
    private static void drawOutlinedText(Graphics g, String text, int x, int y, int outR, int outG, int outB, int fillR, int fillG, int fillB) {
        g.setColor(outR, outG, outB);
        g.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(fillR, fillG, fillB);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Writes the game into record 1 of the rpg store as 48 bytes: two event bytes, twelve stats as
     * big-endian 16-bit pairs, pixel and tile position, scroll, the nine story flags and mapId. A
     * new store first gets an all-zero record so setRecord(1) has one to replace; saveStep tracks
     * progress for the run loop.
     */
    private void saveGame() {
        try {
            this.saveStep = 0;
            this.gameStore = RecordStore.openRecordStore("rpg", true);
            if (this.gameStore.getNumRecords() == 0) {
                initGameSave();
            }
            this.saveStep = 1;
            byte[] record = new byte[48];
            if (!this.forcedWalkDone[0]) {
                record[0] = 0;
            } else {
                record[0] = 1;
            }
            if (!this.forcedWalkDone[1]) {
                record[1] = 0;
            } else {
                record[1] = 1;
            }
            this.saveStep = 2;
            // Each value is stored high byte first, so 550 hp becomes 2 and 38; values outside 0
            // to 65535 keep only their low 16 bits.
            record[2] = (byte) ((this.attack >> 8) & 255);
            record[3] = (byte) (this.attack & 255);
            record[4] = (byte) ((this.attackHeroine >> 8) & 255);
            record[5] = (byte) (this.attackHeroine & 255);
            record[6] = (byte) ((this.defense >> 8) & 255);
            record[7] = (byte) (this.defense & 255);
            record[8] = (byte) ((this.defenseHeroine >> 8) & 255);
            record[9] = (byte) (this.defenseHeroine & 255);
            record[10] = (byte) ((this.hp >> 8) & 255);
            record[11] = (byte) (this.hp & 255);
            record[12] = (byte) ((this.hpHeroine >> 8) & 255);
            record[13] = (byte) (this.hpHeroine & 255);
            record[14] = (byte) ((this.maxHp >> 8) & 255);
            record[15] = (byte) (this.maxHp & 255);
            record[16] = (byte) ((this.maxHpHeroine >> 8) & 255);
            record[17] = (byte) (this.maxHpHeroine & 255);
            record[18] = (byte) ((this.expPoints >> 8) & 255);
            record[19] = (byte) (this.expPoints & 255);
            record[20] = (byte) ((this.expPointsHeroine >> 8) & 255);
            record[21] = (byte) (this.expPointsHeroine & 255);
            record[22] = (byte) ((this.level >> 8) & 255);
            record[23] = (byte) (this.level & 255);
            record[24] = (byte) ((this.levelHeroine >> 8) & 255);
            record[25] = (byte) (this.levelHeroine & 255);
            this.saveStep = 3;
            record[26] = (byte) ((this.playerX >> 8) & 255);
            record[27] = (byte) (this.playerX & 255);
            record[28] = (byte) ((this.playerY >> 8) & 255);
            record[29] = (byte) (this.playerY & 255);
            // The player's tile is saved so loadGame can use it as the spawn tile for the reload.
            record[30] = (byte) ((pixelToTile(this.playerX, (byte) 0) >> 8) & 255);
            record[31] = (byte) (pixelToTile(this.playerX, (byte) 0) & 255);
            record[32] = (byte) ((pixelToTile(this.playerY, (byte) 1) >> 8) & 255);
            record[33] = (byte) (pixelToTile(this.playerY, (byte) 1) & 255);
            record[34] = (byte) ((this.scrollX >> 8) & 255);
            record[35] = (byte) (this.scrollX & 255);
            record[36] = (byte) ((this.scrollY >> 8) & 255);
            record[37] = (byte) (this.scrollY & 255);
            this.saveStep = 4;
            record[38] = this.flags[0];
            record[39] = this.flags[1];
            record[40] = this.flags[2];
            record[41] = this.flags[3];
            record[42] = this.flags[4];
            record[43] = this.flags[5];
            record[44] = this.flags[6];
            record[45] = this.flags[7];
            record[46] = this.flags[8];
            record[47] = this.mapId;
            this.saveStep = 5;
            // Record ids in a record store start at 1, so the only record here is id 1.
            this.gameStore.setRecord(1, record, 0, record.length);
            this.gameStore.closeRecordStore();
            this.saveStep = 6;
        } catch (Exception e) {
            System.out.println("saveGame():" + e.getMessage());
            try { this.gameStore.closeRecordStore(); } catch (Exception ignored) { }
        }
    }

    /**
     * Adds an all-zero 48-byte record to the empty store saveGame holds open; it becomes record 1.
     */
    private void initGameSave() {
        byte[] record = new byte[48];
        try {
            this.gameStore.addRecord(record, 0, record.length);
        } catch (Exception e) {
            System.out.println("initGameSave:" + e.getMessage());
        }
    }

    /**
     * Reverses saveGame byte for byte, reading every pair as an unsigned 16-bit value. The tile
     * bytes go to spawnX and spawnY, which the next map load uses to place the player, and mapId
     * picks that map.
     */
    private void loadGame() {
        try {
            this.loadStep = 0;
            this.gameStore = RecordStore.openRecordStore("rpg", true);
            this.loadStep = 1;
            byte[] record = this.gameStore.getRecord(1);
            if (record[0] == 0) {
                this.forcedWalkDone[0] = false;
            } else {
                this.forcedWalkDone[0] = true;
            }
            if (record[1] == 0) {
                this.forcedWalkDone[1] = false;
            } else {
                this.forcedWalkDone[1] = true;
            }
            this.loadStep = 2;
            this.attack = ((record[2] & 255) << 8) + (record[3] & 255);
            this.attackHeroine = ((record[4] & 255) << 8) + (record[5] & 255);
            this.defense = ((record[6] & 255) << 8) + (record[7] & 255);
            this.defenseHeroine = ((record[8] & 255) << 8) + (record[9] & 255);
            this.hp = ((record[10] & 255) << 8) + (record[11] & 255);
            this.hpHeroine = ((record[12] & 255) << 8) + (record[13] & 255);
            this.maxHp = ((record[14] & 255) << 8) + (record[15] & 255);
            this.maxHpHeroine = ((record[16] & 255) << 8) + (record[17] & 255);
            this.expPoints = ((record[18] & 255) << 8) + (record[19] & 255);
            this.expPointsHeroine = ((record[20] & 255) << 8) + (record[21] & 255);
            this.level = ((record[22] & 255) << 8) + (record[23] & 255);
            this.levelHeroine = ((record[24] & 255) << 8) + (record[25] & 255);
            this.loadStep = 3;
            this.playerX = ((record[26] & 255) << 8) + (record[27] & 255);
            this.playerY = ((record[28] & 255) << 8) + (record[29] & 255);
            this.spawnX = ((record[30] & 255) << 8) + (record[31] & 255);
            this.spawnY = ((record[32] & 255) << 8) + (record[33] & 255);
            // loadStage phase 6 recomputes scroll from the player, so these values are replaced
            // before the map is drawn.
            this.scrollX = ((record[34] & 255) << 8) + (record[35] & 255);
            this.scrollY = ((record[36] & 255) << 8) + (record[37] & 255);
            this.loadStep = 4;
            this.flags[0] = record[38];
            this.flags[1] = record[39];
            this.flags[2] = record[40];
            this.flags[3] = record[41];
            this.flags[4] = record[42];
            this.flags[5] = record[43];
            this.flags[6] = record[44];
            this.flags[7] = record[45];
            this.flags[8] = record[46];
            this.mapId = record[47];
            this.loadStep = 5;
            this.gameStore.closeRecordStore();
            this.loadStep = 6;
        } catch (Exception e) {
            System.out.println("readGame1():" + e.getMessage());
            try { this.gameStore.closeRecordStore(); } catch (Exception ignored) { }
        }
    }

    /**
     * Creates and prefetches a media player for a bundled resource; any failure is logged and
     * gives null, and playMusic's catch absorbs the exception that follows.
     */
    private Player createPlayer(String resourcePath, String contentType) {
        Player player = null;
        try {
            InputStream stream = getClass().getResourceAsStream(resourcePath);
            player = Manager.createPlayer(stream, contentType);
            player.prefetch();
        } catch (Exception e) {
            System.out.println("createPlayer:" + e.getMessage());
        }
        return player;
    }

    /**
     * Track 0 plays at the title, 1 on maps without battles, 2 on battle maps, 3 in battle; all
     * loop forever except index 4, which plays once. It drops bgmPlayer without closing it, so
     * every caller runs stopMusic first.
     */
    private void playMusic(int trackIndex) {
        String[] tracks = {"/sound/begin.mid", "/sound/sun.mid", "/sound/shade.mid", "/sound/battle.mid", "/sound/win.mid"};
        try {
            this.bgmPlayer = null;
            this.bgmPlayer = createPlayer(tracks[trackIndex], "audio/midi");
            if (trackIndex != 4) {
                this.bgmPlayer.setLoopCount(-1);
            } else {
                this.bgmPlayer.setLoopCount(1);
            }
            this.bgmPlayer.start();
        } catch (Exception e) {
            System.out.println("musicStart:" + e.getMessage());
        }
    }

    /**
     * Stops, closes and clears the current player; with no music playing it does nothing.
     */
    private void stopMusic() {
        try {
            if (this.bgmPlayer != null) {
                this.bgmPlayer.stop();
                this.bgmPlayer.close();
                this.bgmPlayer = null;
            }
        } catch (Exception e) {
            System.out.println("musicClose: " + e.toString());
        }
    }

    /**
     * Stores soundOn as the single byte of record 1; the record is created by loadSoundSetting
     * when the canvas is built.
     */
    private void saveSoundSetting() {
        try {
            if (!this.soundOn) {
                this.soundSetting[0] = 0;
            } else if (this.soundOn) {
                this.soundSetting[0] = 1;
            }
            this.soundStore = RecordStore.openRecordStore("rpgSound", true);
            this.soundStore.setRecord(1, this.soundSetting, 0, this.soundSetting.length);
            this.soundStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("saveSound:" + e.getMessage());
            try { this.soundStore.closeRecordStore(); } catch (Exception ignored) { }
        }
    }

    private void initSoundStore() {
        try {
            this.soundStore.addRecord(this.soundSetting, 0, this.soundSetting.length);
        } catch (Exception e) {
            System.out.println("initSoundRecordStore:" + e.getMessage());
        }
    }

    /**
     * Creates the sound record with value 1 on first run, then sets soundOn from it; a byte other
     * than 0 or 1 leaves soundOn unchanged.
     */
    private void loadSoundSetting() {
        try {
            this.soundStore = RecordStore.openRecordStore("rpgSound", true);
            if (this.soundStore.getNumRecords() == 0) {
                initSoundStore();
            }
            byte[] soundData = this.soundStore.getRecord(1);
            if (soundData[0] == 0) {
                this.soundOn = false;
            } else if (soundData[0] == 1) {
                this.soundOn = true;
            }
            this.soundStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("readSoundRecordStore():" + e.getMessage());
            try { this.soundStore.closeRecordStore(); } catch (Exception ignored) { }
        }
    }

    /**
     * Writes rewardFlags to record 1 of the rpg4 store at the end of every map load; the record
     * exists by then because new game and reading a save both call loadFlags before their first
     * map load.
     */
    private void saveFlags() {
        try {
            this.flagStore = RecordStore.openRecordStore("rpg4", true);
            byte[] flagData = {this.rewardFlags[0], this.rewardFlags[1]};
            this.flagStore.setRecord(1, flagData, 0, flagData.length);
            this.flagStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("saveGame4():" + e.getMessage());
            try { this.flagStore.closeRecordStore(); } catch (Exception ignored) { }
        }
    }

    /**
     * Adds a two-byte all-zero record to the store loadFlags holds open, meaning neither unlock
     * has been bought.
     */
    private void initFlagStore() {
        byte[] flagData = new byte[2];
        try {
            this.flagStore.addRecord(flagData, 0, flagData.length);
        } catch (Exception e) {
            System.out.println("initGameSave4:" + e.getMessage());
        }
    }

    /**
     * Reads rewardFlags from the rpg4 store, creating the zeroed record first if the store is new.
     */
    private void loadFlags() {
        try {
            this.flagStore = RecordStore.openRecordStore("rpg4", true);
            if (this.flagStore.getNumRecords() == 0) {
                initFlagStore();
            }
            byte[] flagData = this.flagStore.getRecord(1);
            this.rewardFlags[0] = flagData[0];
            this.rewardFlags[1] = flagData[1];
            this.flagStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("readGame4():" + e.getMessage());
            try { this.flagStore.closeRecordStore(); } catch (Exception ignored) { }
        }
    }
}
