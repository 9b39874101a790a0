/*
 * Runs a fixed-rate game loop on a canvas that walks the player across a map, rolls random
 * encounters, and stores sound settings and save games in record stores. run is the single driver:
 * each frame it forwards a held key to the walk handler and advances the current phase (resource
 * loading, walking, saving in phase 24, loading in phase 25). It then repaints and sleeps out the
 * rest of the frame. Walking, encounters and save/load all share the instance fields. The save and
 * load routines report progress through mode and selectedIndex2, which run polls to know when to
 * leave phases 24 and 25.
 */
package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import src.Main;

/**
 * Extends the Nokia full-screen canvas and is itself the Runnable whose run loop drives all
 * per-frame work, so every field below is read and written on that thread.
 */
public final class BattleCanvas extends FullCanvas implements Runnable {
	public Main main;
	public Thread thread;
	/**
	 * Target frame length in milliseconds; run sleeps whatever remains of it, so the loop runs at
	 * most about ten frames per second.
	 */
	private int frameDelay = 100;
	private boolean stopped;
	/**
	 * Passed by run to dispatchKey as the key code while running is true; keyReleased resets it to
	 * 0.
	 */
	private int elapsedFrames;
	/**
	 * While true, run forwards elapsedFrames to dispatchKey every frame, so a held key starts a
	 * new move as soon as the previous one finishes; keyReleased clears it.
	 */
	private boolean running;
	/**
	 * Selects what run does each frame: -1 and 5 load resources, 2 is map walking, 24 saves and 25
	 * loads a save; an encounter switches it to 14.
	 */
	private byte phase;
	private byte phase2;
	private byte level;
	/**
	 * Progress marker written by saveGame2, from 0 to 6; run leaves phase 24 only once it reads 6,
	 * which is set after the record is written and the store closed.
	 */
	private byte mode;
	/**
	 * Progress marker written by loadGame, from 0 to 6; run leaves phase 25 only once it reads 6.
	 */
	private byte selectedIndex2;
	private Random random = new Random();
	private byte keyDir;
	private byte frameCounter2 = 0;
	private static final Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
	private RecordStore recordStore;
	/**
	 * One-byte buffer for the rpgSound record; its initial 1 is what initSoundStore writes, so a
	 * fresh store loads finished as true.
	 */
	private byte[] saveData = {1};
	/**
	 * Kept in rpgSound; when true, music is swapped on encounters and stopped when phase 25
	 * completes.
	 */
	private boolean finished;
	private Player musicPlayer = null;
	private byte menuIndex;
	private byte stage;
	private boolean paused2;
	private int score;
	private byte choice;
	private String dialogText;
	private String dialogSubtext;
	private byte cursor;
	private byte dialogType;
	private int money;
	/**
	 * Chooses the routine in phase 24 and phase 25: 0 uses saveGame2 and loadGame, 1 uses
	 * saveMainData and loadMainData.
	 */
	private byte hintCount;
	private Image[] arrowImages = new Image[2];
	private int counter;
	private Image[] buttonImages = new Image[2];
	public static final int[][] speedTable;
	public String title;
	public String message;
	private boolean[] flags2 = new boolean[3];
	/**
	 * Walking direction as used by run: 0 moves up (y decreases), 1 left, 2 down, 3 right, eight
	 * pixels per frame.
	 */
	private byte facing2;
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
	private byte loadState;
	private int offsetX;
	private int offsetY;
	private byte[] flags;
	private byte[] itemFlags;
	private byte menuRow;
	private byte menuColumn;
	private byte menuPage;
	private byte[] itemCounts;
	/**
	 * Holds int arrays whose first element is saved as one byte each from offset 142 of the save
	 * record.
	 */
	private Vector inventory;
	private byte storyProgress;
	private byte questProgress;
	private byte sideQuestProgress;
	private byte eventProgress;
	private int hp;
	private int maxHp;
	private int mp;
	private int maxMp;
	private int attack;
	private int defense;
	private int speed;
	private int altPowerLeft;
	private int altPanelWidth;
	private int altPanelHeight;
	private int altPanelX;
	private int altPanelY;
	private int experience;
	private int nextExperience;
	private int magicPower;
	private int luck;
	/**
	 * Indexes [0..1][0..3] are saved at offsets 122 to 127, 140 and 141; on load, row 1 also gives
	 * how many addPassive calls to make.
	 */
	private byte[][] levelFlags;
	/**
	 * Indexes [0..1][0..2] are saved at offsets 128 to 133; on load, row 1 gives how many
	 * addActive calls to make for ids starting at 0, 7 and 12.
	 */
	private byte[][] cellFlags;
	/**
	 * Rows 0 to 14 are marked empty with -1 in column 0 before a save is loaded.
	 */
	private int[][] slotsA;
	/**
	 * Rows 0 to 16 are marked empty the same way before a save is loaded.
	 */
	private int[][] slotsB;
	private byte slotCountA;
	private byte slotCountB;
	private boolean canNavigate;
	private byte encounterRate;
	private int queuedEvents;
	private int elapsed;
	private byte eventState;
	private byte attackReady;
	/**
	 * Moves finished in an encounter stage since the last encounter; from 5 on, every further move
	 * rolls for one, and it is reset only when an encounter starts.
	 */
	private byte stepCounter;
	/**
	 * Set to 1 or 2 by spawnEncounter, always the same value as actionType2.
	 */
	private int enemyCount2;
	private int actionType2;
	private boolean battleIntro;
	private byte bonusState;
	private RecordStore saveStore;
	/**
	 * Entry 0 or 1 is set when save routine 0 or 1 runs in phase 24; both are stored at offsets
	 * 120 and 121 of the save record.
	 */
	private boolean[] unlockedFlags;

    public final void keyReleased(int key)
    {
    	// Clearing both fields stops run from dispatching a key on later frames; a move already
    	// under way still completes.
    	elapsedFrames = 0;
        this.running = false;
    }
    
    /**
     * Starts a move from a key code, accepting both the Nokia arrow codes -1 to -4 and the keypad
     * digits 2, 8, 4 and 6; keys are ignored while a move is running so a step is never
     * interrupted midway.
     */
    private void handleCommand(int key)
    {
        if( moving == true || loadState != 0 )
            return;
        switch( key )
        {
	        case -1: // '\377'
	        case 50: // '2'
	            moveUp();
	            break;

	        case -2: // '\376'
	        case 56: // '8'
	            moveDown();
	            break;

	        case -3: // '\375'
	        case 52: // '4'
	            moveLeft();
	            break;

	        case -4: // '\374'
	        case 54: // '6'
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
		long endTime=0;
        try
        {
            do
            {
                while(!stopped)
                {
                	// Frame start time, used at the end to sleep only for the unused part of
                	// frameDelay.
                	startTime = now();
                    if(running)
                    {
                    	dispatchKey(elapsedFrames);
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
                        // 3 from x = 32 gives 40 after one frame and 48 when loadState reaches 2.
                        if (moving == true)
                        {
                        	switch (facing2)
                            {
                                case 2: // '\002'
                                    playerY += 8;
                                    break;
    
                                case 1: // '\001'
                                    playerX -= 8;
                                    break;
    
                                case 0: // '\0'
                                    playerY -= 8;
                                    break;
    
                                case 3: // '\003'
                                    playerX += 8;
                                    break;
                            }
                            loadState++;
                            nextFrame();
                            // The move is complete after two sub-steps; only then are encounter
                            // stages checked and input re-enabled by clearing moving and
                            // loadState.
                            if (loadState >= 2)
                            {
                                switch (stage)
                                {
                                    default:
                                        break;
    
                                    // Only these stages roll random encounters; other stages just
                                    // finish the move.
                                    case 7: // '\007'
                                    case 9: // '\t'
                                    case 10: // '\n'
                                    case 18: // '\022'
                                    case 19: // '\023'
                                    case 20: // '\024'
                                    case 23: // '\027'
                                    case 24: // '\030'
                                    case 25: // '\031'
                                    case 26: // '\032'
                                        stepCounter++;
                                        // Once 5 moves are taken, each move gives an encounter
                                        // when randomBelow(4) returns 1.
                                        if (stepCounter >= 5)
                                        {
                                            int flag = randomBelow(4);
                                            if (flag == 1)
                                            {
                                                // With sound on, the field music is replaced by
                                                // track 3, battle.mid; stopMusic must come first
                                                // because playMusic drops its reference to the old
                                                // player without stopping it.
                                                if (finished == true)
                                                {
                                                    stopMusic();
                                                    playMusic(3);
                                                }
                                                // Enter phase 14 and reset the battle state;
                                                // encounterRate gets a fresh randomBelow(4) value
                                                // and stepCounter restarts at 0, so the next five
                                                // moves are encounter-free.
                                                phase = 14;
                                                battleIntro = false;
                                                spawnEncounter();
                                                attackReady = 0;
                                                canNavigate = false;
                                                encounterRate = (byte)randomBelow(4);
                                                elapsed = 0;
                                                queuedEvents = 0;
                                                eventState = 4;
                                                stepCounter = 0;
                                                bonusState = 0;
                                            }
                                        }
                                        break;
                                } 
                                moving = false;
                                loadState = 0;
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
                        if (hintCount == 0)
                        {
                            if (unlockedFlags[0] == false)
                                unlockedFlags[0] = true;
                            saveGame2();
                        } else
                        if (hintCount == 1)
                        {
                            if (unlockedFlags[1] == false)
                                unlockedFlags[1] = true;
                            saveMainData();
                        }
                        // For saveGame2, mode 6 is reached only when the whole save finishes
                        // without an exception; otherwise the phase stays 24 and the save is
                        // attempted again next frame.
                        if (mode == 6)// saving finished
                        {
                        	mode = 0;
                            phase = 2;
                            menuRow = 0;
                            menuColumn = 0;
                            saveConfig();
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
    
                        slotCountB = 0;
                        slotCountA = 0;
                        if (hintCount == 0)
                            loadGame();
                        else
                        if (hintCount == 1)
                            loadMainData();
                        // selectedIndex2 6 marks a completed loadGame; until then phase 25 repeats
                        // the whole reset and load each frame.
                        if (selectedIndex2 == 6)
                        {
                        	level = 1;
                            if (finished == true)
                                stopMusic();
                            // Phase 5 makes the next frame run loadResources for the loaded state.
                            phase = 5;
                            loadConfig();
                            loadSlots();
                            selectedIndex2 = 0;
                            menuRow = 0;
                            menuColumn = 0;
                        }
                    }
                    repaint();
                    serviceRepaints();
                    // Sleep only if the frame ended early; e.g. a frame that took 30 ms sleeps 70
                    // ms, and one that took 120 ms does not sleep.
                    long l=0;
                    if ((l=now()) - startTime < (long)frameDelay)
                        Thread.sleep(frameDelay - (l - startTime));
                }
                return;
            } while(true);
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer("Thread is Exception:")).append(exception.getMessage()).toString());
        }
    }

    /**
     * Picks one or two enemies with j = randomBelow(2) + 1 and registers them through addSkill by
     * stage, passing 0 as the last argument for the first entry and 1 for the second. With one
     * enemy the id is drawn from two neighbouring ids, e.g. stage 9 gives 1 or 2; with two, a
     * fixed pair is used with second arguments 20 and 10.
     */
    private void spawnEncounter()
    {
        int j = randomBelow(2) + 1;
        enemyCount2 = j;
        actionType2 = j;
        switch (stage)
        {
            default:
                break;

            case 7: // '\007'
                if (j == 1)
                    addSkill(randomBelow(2), 10, 100, 0);
                else
                if (j == 2)
                {
                    addSkill(0, 20, 90, 0);
                    addSkill(1, 10, 130, 1);
                }
                break;

            case 9: // '\t'
                if (j == 1)
                    addSkill(randomBelow(2) + 1, 10, 100, 0);
                else
                if (j == 2)
                {
                    addSkill(1, 20, 70, 0);
                    addSkill(2, 10, 130, 1);
                }
                break;

            case 10: // '\n'
                if (j == 1)
                    addSkill(randomBelow(2) + 2, 10, 100, 0);
                else
                if (j == 2)
                {
                    addSkill(2, 20, 70, 0);
                    addSkill(3, 10, 120, 1);
                }
                break;

            case 18: // '\022'
                if (j == 1)
                    addSkill(randomBelow(2) + 4, 10, 100, 0);
                else
                if (j == 2)
                {
                    addSkill(5, 20, 70, 0);
                    addSkill(4, 10, 130, 1);
                }
                break;

            case 19: // '\023'
                if (j == 1)
                    addSkill(randomBelow(2) + 5, 10, 100, 0);
                else
                if (j == 2)
                {
                    addSkill(6, 20, 70, 0);
                    addSkill(5, 10, 120, 1);
                }
                break;

            case 20: // '\024'
                if (j == 1)
                    addSkill(randomBelow(2) + 7, 10, 100, 0);
                else
                if (j == 2)
                {
                    addSkill(7, 20, 70, 0);
                    addSkill(8, 10, 130, 1);
                }
                break;

            case 23: // '\027'
                if (j == 1)
                    addSkill(randomBelow(2) + 9, 10, 100, 0);
                else
                if (j == 2)
                {
                    addSkill(9, 20, 70, 0);
                    addSkill(10, 10, 130, 1);
                }
                break;

            case 24: // '\030'
            case 25: // '\031'
                if (j == 1)
                    addSkill(randomBelow(2) + 10, 10, 100, 0);
                else
                if (j == 2)
                {
                    addSkill(11, 20, 70, 0);
                    addSkill(10, 10, 130, 1);
                }
                break;

            case 26: // '\032'
                if (j == 1)
                    addSkill(randomBelow(2) + 11, 10, 100, 0);
                else
                if (j == 2)
                {
                    addSkill(11, 20, 70, 0);
                    addSkill(12, 10, 130, 1);
                }
                break;

            // Stage 27 always adds the single id 13, whatever j is; stages not listed add nothing.
            case 27: // '\033'
                addSkill(13, 10, 100, 0);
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
	 * Writes finished as a single byte 0 or 1 into record 1 of rpgSound; record 1 must already
	 * exist, which loadSound ensures through initSoundStore, or setRecord throws and only a
	 * message is printed.
	 */
	private void saveSound()
    {
        try
        {
            if (!finished)
            {
                saveData[0] = 0;
            } else
            if (finished)
            {
                saveData[0] = 1;
            }
            recordStore = RecordStore.openRecordStore("rpgSound", true);
            recordStore.setRecord(1, saveData, 0, saveData.length);
            recordStore.closeRecordStore();
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer("saveSound:")).append(e.getMessage()).toString());
        }
    }
    
    /**
     * Adds saveData as the first record of rpgSound; the store is left open because loadSound
     * reads record 1 right after.
     */
    private void initSoundStore()
    {
        try
        {
            recordStore = RecordStore.openRecordStore("rpgSound", true);
            recordStore.addRecord(saveData, 0, saveData.length);
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer("initSoundRecordStore:")).append(e.getMessage()).toString());
        }
    }
    
    /**
     * Opens or creates rpgSound, seeds it when empty, and sets finished from byte 0 of record 1;
     * any value other than 0 or 1 leaves finished unchanged.
     */
    private void loadSound()
    {
        try
        {
            recordStore = RecordStore.openRecordStore("rpgSound", true);
            if (recordStore.getNumRecords() == 0)
                initSoundStore();
            byte record[] = recordStore.getRecord(1);
            if (record[0] == 0)
            {
                finished = false;
            } else
            if (record[0] == 1)
            {
                finished = true;
            }
            recordStore.closeRecordStore();
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer("readSoundRecordStore():")).append(e.getMessage()).toString());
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
            InputStream inputStream = getClass().getResourceAsStream(resourcePath);
            player = Manager.createPlayer(inputStream, mimeType);
            player.prefetch();
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer("createPlayer:")).append(e.getMessage()).toString());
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
            System.out.println((new StringBuffer("musicStart:")).append(e.getMessage()).toString());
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
            System.out.println((new StringBuffer("musicClose: ")).append(exception.toString()).toString());
        }
    }
    
    /**
     * Writes the game state into record 1 of the rpg store, creating that record first on an empty
     * store. Layout: 0-2 flags2, 3 on itemFlags, 23 on flags, 56-67 itemCounts, 68-71 progress
     * bytes, 72-103 sixteen 16-bit stats, 104-117 position data, money split over 118-119 and
     * 134-135, 120-141 unlock, level and count data, then one byte per inventory entry from 142.
     * mode rises as each block is written.
     */
    private void saveGame2()
    {
        try
        {
            saveStore = RecordStore.openRecordStore("rpg", true);
            if (saveStore.getNumRecords() == 0)
                initSaveStore();
            mode = 0;
            // The record is 142 fixed bytes plus one per inventory entry; e.g. 5 entries give 147
            // bytes.
            byte data[] = new byte[142 + inventory.size()];
            if (flags2[0] == false)
                data[0] = 0;
            else
            if (flags2[0] == true)
                data[0] = 1;
            if (flags2[1] == false)
                data[1] = 0;
            else
            if (flags2[1] == true)
                data[1] = 1;
            if (flags2[2] == false)
                data[2] = 0;
            else
            if (flags2[2] == true)
                data[2] = 1;
            mode = 1;
            // itemFlags must fit in 20 bytes and flags in 33, or they run into the blocks starting
            // at offsets 23 and 56.
            for (int i = 3; i < 3 + itemFlags.length; i++)
                data[i] = itemFlags[i - 3];

            for (int j = 23; j < 23 + flags.length; j++)
                data[j] = flags[j - 23];

            for (int k = 56; k < 56 + itemCounts.length; k++)
                data[k] = itemCounts[k - 56];

            mode = 2;
            data[68] = storyProgress;
            data[69] = questProgress;
            data[70] = sideQuestProgress;
            data[71] = eventProgress;
            mode = 3;
            // Each stat is stored big-endian in two bytes, high byte first; e.g. hp = 300 becomes
            // 1 and 44. Only values 0 to 65535 come back unchanged, since loadGame rebuilds them
            // as unsigned 16-bit.
            data[72] = (byte)(hp >> 8 & 255);
            data[73] = (byte)(hp & 255);
            data[74] = (byte)(maxHp >> 8 & 255);
            data[75] = (byte)(maxHp & 255);
            data[76] = (byte)(mp >> 8 & 255);
            data[77] = (byte)(mp & 255);
            data[78] = (byte)(maxMp >> 8 & 255);
            data[79] = (byte)(maxMp & 255);
            data[80] = (byte)(attack >> 8 & 255);
            data[81] = (byte)(attack & 255);
            data[82] = (byte)(defense >> 8 & 255);
            data[83] = (byte)(defense & 255);
            data[84] = (byte)(speed >> 8 & 255);
            data[85] = (byte)(speed & 255);
            data[86] = (byte)(altPowerLeft >> 8 & 255);
            data[87] = (byte)(altPowerLeft & 255);
            data[88] = (byte)(altPanelWidth >> 8 & 255);
            data[89] = (byte)(altPanelWidth & 255);
            data[90] = (byte)(altPanelHeight >> 8 & 255);
            data[91] = (byte)(altPanelHeight & 255);
            data[92] = (byte)(altPanelX >> 8 & 255);
            data[93] = (byte)(altPanelX & 255);
            data[94] = (byte)(altPanelY >> 8 & 255);
            data[95] = (byte)(altPanelY & 255);
            data[96] = (byte)(experience >> 8 & 255);
            data[97] = (byte)(experience & 255);
            data[98] = (byte)(nextExperience >> 8 & 255);
            data[99] = (byte)(nextExperience & 255);
            data[100] = (byte)(magicPower >> 8 & 255);
            data[101] = (byte)(magicPower & 255);
            data[102] = (byte)(luck >> 8 & 255);
            data[103] = (byte)(luck & 255);
            mode = 4;
            data[104] = stage;
            data[105] = facing2;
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
            if (unlockedFlags[0] == false)
                data[120] = 0;
            else
            if (unlockedFlags[0] == true)
                data[120] = 1;
            if (unlockedFlags[1] == false)
                data[121] = 0;
            else
            if (unlockedFlags[1] == true)
                data[121] = 1;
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
            data[134] = (byte)(money >> 8);
            data[135] = (byte)(money >> 0);
            // The inventory size is stored as four big-endian bytes and tells loadGame how many
            // entries to read from offset 142.
            data[136] = (byte)(inventory.size() >> 24);
            data[137] = (byte)(inventory.size() >> 16);
            data[138] = (byte)(inventory.size() >> 8);
            data[139] = (byte)(inventory.size() >> 0);
            data[140] = levelFlags[0][3];
            data[141] = levelFlags[1][3];
            for (int l = 142; l < 142 + inventory.size(); l++)
            {
                int entry[] = (int[])inventory.elementAt(l - 142);
                // Only the low 8 bits of each entry's first element are kept.
                data[l] = (new Integer(entry[0])).byteValue();
            }
            mode = 5;
            // setRecord replaces record 1 with this array, whatever the old record's length.
            saveStore.setRecord(1, data, 0, data.length);
            saveStore.closeRecordStore();
            mode = 6;
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer("saveGame():")).append(e.getMessage()).toString());
        }
    }
    
    /**
     * Adds a 154-byte zero-filled record so that record 1 exists for saveGame2 to overwrite with
     * setRecord.
     */
    private void initSaveStore()
    {
        byte data[] = new byte[154];
        try
        {
            saveStore = RecordStore.openRecordStore("rpg", true);
            saveStore.addRecord(data, 0, data.length);
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer("initGameSave:")).append(e.getMessage()).toString());
        }
    }
    
    /**
     * Reads record 1 of rpg back into the fields using the saveGame2 layout, rebuilds passive and
     * active entries from the stored counts and appends inventory entries. selectedIndex2 records
     * progress and reaches 6 only after the store is closed; if record 1 does not exist, getRecord
     * throws and selectedIndex2 stays 0.
     */
    private void loadGame()
    {
        try
        {
            selectedIndex2 = 0;
            saveStore = RecordStore.openRecordStore("rpg", true);
            byte data[] = saveStore.getRecord(1);
            selectedIndex2 = 1;
            if (data[0] == 0)
            {
                flags2[0] = false;
            } else
            if (data[0] == 1)
            {
                flags2[0] = true;
            }
            if (data[1] == 0)
            {
                flags2[1] = false;
            } else
            if (data[1] == 1)
            {
                flags2[1] = true;
            }
            if (data[2] == 0)
            {
                flags2[2] = false;
            } else
            if (data[2] == 1)
            {
                flags2[2] = true;
            }
            for (int i = 0; i < itemFlags.length; i++)
                itemFlags[i] = data[i + 3];

            for (int j = 0; j < flags.length; j++)
                flags[j] = data[j + 23];

            // Exactly 12 item counts are read, matching offsets 56 to 67.
            for (int k = 0; k < 12; k++)
                itemCounts[k] = data[k + 56];

            selectedIndex2 = 2;
            storyProgress = data[68];
            questProgress = data[69];
            sideQuestProgress = data[70];
            eventProgress = data[71];
            selectedIndex2 = 3;
            // Each stat is rebuilt as an unsigned 16-bit value; e.g. bytes 1 and 44 give 256 + 44
            // = 300.
            hp = (data[72] & 255) << 8 | data[73] & 255;
            maxHp = (data[74] & 255) << 8 | data[75] & 255;
            mp = (data[76] & 255) << 8 | data[77] & 255;
            maxMp = (data[78] & 255) << 8 | data[79] & 255;
            attack = (data[80] & 255) << 8 | data[81] & 255;
            defense = (data[82] & 255) << 8 | data[83] & 255;
            speed = (data[84] & 255) << 8 | data[85] & 255;
            altPowerLeft = (data[86] & 255) << 8 | data[87] & 255;
            altPanelWidth = (data[88] & 255) << 8 | data[89] & 255;
            altPanelHeight = (data[90] & 255) << 8 | data[91] & 255;
            altPanelX = (data[92] & 255) << 8 | data[93] & 255;
            altPanelY = (data[94] & 255) << 8 | data[95] & 255;
            experience = (data[96] & 255) << 8 | data[97] & 255;
            nextExperience = (data[98] & 255) << 8 | data[99] & 255;
            magicPower = (data[100] & 255) << 8 | data[101] & 255;
            luck = (data[102] & 255) << 8 | data[103] & 255;
            selectedIndex2 = 4;
            stage = data[104];
            facing2 = data[105];
            playerX = (data[106] & 255) << 8 | data[107] & 255;
            playerY = (data[108] & 255) << 8 | data[109] & 255;
            // The tile coordinates stored by saveGame2 come back as targetX and targetY.
            targetX = (data[110] & 255) << 8 | data[111] & 255;
            targetY = (data[112] & 255) << 8 | data[113] & 255;
            offsetX = (data[114] & 255) << 8 | data[115] & 255;
            offsetY = (data[116] & 255) << 8 | data[117] & 255;
            if (data[120] == 0)
            {
                unlockedFlags[0] = false;
            } else
            if (data[120] == 1)
            {
                unlockedFlags[0] = true;
            }
            if (data[121] == 0)
            {
                unlockedFlags[1] = false;
            } else
            if (data[121] == 1)
            {
                unlockedFlags[1] = true;
            }
            levelFlags[0][0] = data[122];
            levelFlags[0][1] = data[123];
            levelFlags[0][2] = data[124];
            levelFlags[1][0] = data[125];
            levelFlags[1][1] = data[126];
            levelFlags[1][2] = data[127];
            // addPassive(14) is always called; each loop below then adds as many ids as the stored
            // count, e.g. levelFlags[1][1] = 3 adds 7, 8 and 9. A count of 0 or below adds
            // nothing.
            addPassive(14);
            int l = 0;
            do
            {
                if (l >= levelFlags[1][0])
                    break;
                addPassive(0 + l);
                l++;
            } while (true);
            l = 0;
            do
            {
                if (l >= levelFlags[1][1])
                    break;
                addPassive(7 + l);
                l++;
            } while (true);
            cellFlags[0][0] = data[128];
            cellFlags[0][1] = data[129];
            cellFlags[0][2] = data[130];
            cellFlags[1][0] = data[131];
            cellFlags[1][1] = data[132];
            cellFlags[1][2] = data[133];
            // Active entries come from cellFlags row 1 in three runs of ids starting at 0, 7 and
            // 12.
            l = 0;
            do
            {
                if (l >= cellFlags[1][0])
                    break;
                addActive(0 + l);
                l++;
            } while (true);
            l = 0;
            do
            {
                if (l >= cellFlags[1][1])
                    break;
                addActive(7 + l);
                l++;
            } while (true);
            l = 0;
            do
            {
                if (l >= cellFlags[1][2])
                    break;
                addActive(12 + l);
                l++;
            } while (true);
            // Rebuilds the 32-bit money from its two high bytes at offsets 118-119 and its two low
            // bytes at 134-135.
            money = (data[118] & 255) << 24 | (data[119] & 255) << 16 | (data[134] & 255) << 8 | (data[135] & 255) << 0;
            int entryCount = (data[136] & 255) << 24 | (data[137] & 255) << 16 | (data[138] & 255) << 8 | (data[139] & 255) << 0;
            levelFlags[0][3] = data[140];
            levelFlags[1][3] = data[141];
            // A nonzero levelFlags[1][3] adds passive 15 on top of the ones above.
            if (levelFlags[1][3] != 0)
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

            selectedIndex2 = 5;
            saveStore.closeRecordStore();
            selectedIndex2 = 6;
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer("readGame1():")).append(e.getMessage()).toString());
        }
    }
}
