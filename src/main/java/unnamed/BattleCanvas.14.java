/*
 * Routes every key press of a Nokia full-screen game canvas through one state machine. keyPressed
 * records the raw key, then switches on the byte field state to decide which screen reacts; each
 * branch edits fields or calls helpers such as enterMap, spawnEnemy, useItemOnHero or the purchase
 * methods. Most branches end by assigning state, which is how the title, intro, map, in-game menu,
 * settings, battle, dialogue, talk, shop, training, forge, quiz, load and purchase screens hand
 * control to each other. Story progress lives in the questState and questFlags slots, and the map
 * id together with those slots picks which dialogue range, event or battle comes next. Several
 * fields are shared across screens: money is earned in battles and rewards and spent in the shop,
 * training and forge, and listScroll with listIndex drives every scrolling list, so a screen
 * resets them when it opens.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.util.Calendar;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import src.Main;

/**
 * Holds all game state in instance fields and reacts to input through keyPressed. As a FullCanvas
 * it receives the Nokia soft key codes (-6 left, -7 right) and the centre key -5. It also gets the
 * arrow codes (-1 up, -2 down, -3 left, -4 right) and the standard digit, star (42) and pound (35)
 * key codes. It implements Runnable, so an instance can be the body of the thread held in the
 * thread field.
 */
public final class BattleCanvas
  extends FullCanvas
  implements Runnable
{
    /**
     * Owning MIDlet; the last entry of the title menu calls its destroyApp(true) to quit.
     */
    public Main game;
    public Thread thread;
    private int baseValue = 100;
    /**
     * Set just before destroyApp is called from the title menu, after the music has been stopped.
     */
    private boolean exiting;
    /**
     * Every press is stored here, and keyPending is set, before any state handling, so the raw key
     * is kept even when the current screen ignores it; keyPressed never clears keyPending.
     */
    private int lastKey;
    private boolean keyPending;
    /**
     * keyPressed treats 0 as the loading title, 1 as intro pages, 2 as the map, 3 and 4 as screens
     * that return to state 5, and 6 as the title menu. 7 and 8 are pages closed by the right soft
     * key, 9 is the in-game menu, 10 and 12 are sound settings, 11 and 13 are pages of that menu,
     * 14 is battle and 15 dialogue. 16 is the talk menu, 17 a popup, 18 story events, 20 to 23
     * shop, training, forge and quiz, 26 save slot choice, and 27 and 28 purchase prompts.
     */
    private byte state;
    /**
     * Set to 1 when the intro hands over to state 5, and to 0 on every other return to state 5 in
     * this method.
     */
    private byte homeMode;
    private byte auxState;
    /**
     * Turned on by left or 4 and off by right or 6 in states 10 and 12. Every music change in this
     * method is guarded by it, except that leaving either settings screen always stops the current
     * music first.
     */
    private boolean soundOn;
    private Player musicPlayer = null;
    private Image backgroundImage = null;
    /**
     * Title menu cursor, wrapping over 0 to 5 with left and right. Page 2 of the in-game menu
     * reuses it as a 0 to 4 cursor moved by up and down.
     */
    private byte menuIndex;
    /**
     * Current map. Besides story branching, it picks the track restored after in-game settings or
     * a won battle. Maps 20 and 23 to 26 use track 2, map 27 track 0, and maps 0 to 19, 21, 22 and
     * 28 track 1; any other id leaves the current music untouched.
     */
    private byte mapId;
    /**
     * Set only on map 27, when its final dialogue ends at step 4 with questState[25] 0 or at step
     * 2 with questState[25] 1.
     */
    private boolean gameCleared;
    /**
     * On map 14 it chooses which object answers the talk menu: 1 matches kind 9 and 2 matches kind
     * 10. Leaving the talk menu resets it to 0.
     */
    private byte talkTarget;
    /**
     * Set together with state 19 when the map 19 reward is granted; rewardShown becomes 1 at the
     * same moment.
     */
    private String rewardText;
    private String rewardItemText;
    private byte rewardShown;
    /**
     * Earned from defeated enemies (enemy column 14) and the map 19 reward, and spent in the shop,
     * training and forge. Each spending branch compares money with the cost before subtracting, so
     * these paths never take it below zero.
     */
    private int money;
    /**
     * Chosen save slot, 0 or 1; it indexes saveExists and the save date arrays. On the slot screen
     * and on the save page, up picks 0 and down picks 1.
     */
    private byte saveSlot;
    private Image[] slotImages = new Image[2];
    /**
     * Intro page counter. Pages 0 to 4 are shown, and the press that moves past page 4 starts the
     * game.
     */
    private byte introPage;
    /**
     * A page counts as finished when introDelay is 120 and introProgress is at least 57; a press
     * first forces these values and then advances.
     */
    private int introDelay;
    private int introProgress;
    private int introLimit;
    private Image[] buttonImages = new Image[2];
    public static final int[][] LOOKUP_TABLE;
    /**
     * When true, every flee attempt gets fleeRoll 1, and purchaseFirst is no longer offered in
     * state 27.
     */
    private boolean fullVersion;
    /**
     * purchaseThird is triggered only while this is false.
     */
    private boolean extraUnlocked;
    /**
     * Picks the method the left soft key calls in state 27: 0 purchaseFirst, 1 purchaseSecond, 2
     * purchaseThird.
     */
    private byte purchaseOption;
    public String titleText;
    public String message;
    /**
     * Only slot 2 is touched here; it is cleared when the first event dialogue of map 27 starts.
     */
    private boolean[] eventFlags = new boolean[3];
    /**
     * Both are cleared when the popup of state 17 is dismissed; popupShown is also cleared when
     * state 28 is left.
     */
    private byte popupTimer;
    /**
     * Flipped between 0 and 1 by the star key on the map, but only once questState[8] is nonzero.
     */
    private byte viewMode;
    private boolean popupShown;
    /**
     * Map objects, reached through objectOrder. Column 2 equal to -1 marks an object as gone, and
     * every scan skips it. Column 3 is a kind code that the story branches compare with 0, 6, 9,
     * 10, 13 and 14.
     */
    private int[][] objects;
    /**
     * Indices into objects. Every scan in this method walks its first 11 entries in this order, so
     * when several objects match, the last one processed decides.
     */
    private int[] objectOrder;
    /**
     * Speaker, style, portrait and side choose how a dialogue line is presented; they are set
     * together with dialogLine and dialogEnd whenever a segment starts.
     */
    private byte speakerIndex;
    private byte dialogStyle;
    private int portraitId;
    /**
     * Current and end line of the running dialogue segment. Each press increments dialogLine
     * before comparing, so the end is exclusive. A segment from 6 to 13 closes on the seventh
     * press, and one whose start equals its end closes on the first.
     */
    private byte dialogLine;
    private byte dialogEnd;
    private byte dialogSide;
    /**
     * Story progress slots, each a small step counter. Slot 5 nonzero enables the second character
     * in item targeting, status tabs, training, forge and battle turns. Other slots gate per-map
     * events: slot 13 steps from 0 to 4 on map 17, and slot 25 chooses between two dialogue ranges
     * on maps 26 and 27.
     */
    private byte[] questState;
    /**
     * Only slot 19 is used here. It becomes 1 after the map 21 story battle and switches the
     * dialogue of map 13.
     */
    private byte[] questFlags;
    /**
     * The loading title accepts the left soft key or select only when this equals 5.
     */
    private byte loadStep;
    /**
     * Talk menu cursor, wrapping over 0 to 2: 0 talks, 1 opens the map's service screen, 2 leaves.
     */
    private byte talkChoice;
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
    /**
     * Set to 1, 9 or 11 at story points in this method.
     */
    private byte hintId;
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
     */
    private int[] saveYears;
    private byte[] saveMonths;
    private byte[] saveDays;
    /**
     * Count per item id. An inventory entry is added when a count goes from 0 to 1, and removed
     * once a use leaves the count at 0 or below, so the list holds one entry per owned id.
     */
    private byte[] itemCounts;
    /**
     * Shop prices indexed by list position, so the shop's listIndex is also the id of the item
     * bought; the array length bounds shop scrolling.
     */
    private final int[] itemPrices;
    /**
     * Scroll offset and selected row of whichever list is open, shared by the shop, the menu item
     * list and the battle skill and item lists. Every move keeps listScroll equal to 20 - 20 *
     * listIndex; row 3, for example, gives -40.
     */
    private int listScroll;
    private int listIndex;
    /**
     * Shop confirmation: 0 while browsing, 1 when the item is affordable and waits for the left
     * soft key, 2 when it is too expensive. Scrolling is blocked while this is nonzero.
     */
    private byte shopConfirm;
    /**
     * Owned items, each a one-element int array whose element 0 is the item id used to index
     * itemCounts.
     */
    private Vector inventory;
    /**
     * When set, the right soft key on the battle item list ends the current character's turn
     * instead of just closing the list.
     */
    private boolean itemConfirm;
    /**
     * Training levels, named by character and then stat (trainLevel10 is character 1, stat 0).
     * Each runs from 0 to 6 and indexes trainCostsA for stat 0 or trainCostsB for stat 1 to give
     * the price of the next level.
     */
    private byte trainLevel00;
    private byte trainLevel01;
    private byte trainLevel10;
    private byte trainLevel11;
    /**
     * Training cursor: character 0 or 1 (1 only with questState[5] set), and stat 0 or 1, flipped
     * by the pound key.
     */
    private byte trainCharacter;
    private byte trainStat;
    private int[] trainCostsA;
    private int[] trainCostsB;
    /**
     * Skill energy. A first-character skill of type 3 needs heroEnergy equal to heroEnergyMax.
     * Other skills need at least the cost found through the skill's column 4.
     */
    private int heroEnergy;
    private int partnerEnergy;
    private int heroEnergyMax;
    /**
     * When it is 10, 13, 16 or 19 at an ordinary won battle and quizPlayed is false, the quiz
     * opens.
     */
    private int battleCount;
    /**
     * Forge cursor: the first character has slots 0 and 1, the second has slots 0 to 2.
     */
    private byte forgeCharacter;
    private byte forgeSlot;
    /**
     * Row 1 holds an upgrade level per slot, priced through the matching cost array: slot 0 by the
     * weapon costs, slot 1 by the armor costs and, for the partner, slot 2 by the accessory costs.
     * Column 3 of the hero row is set to 1 by the quiz.
     */
    private byte[][] heroEquip;
    private byte[][] partnerEquip;
    private int[] heroWeaponCosts;
    private int[] heroArmorCosts;
    private int[] partnerWeaponCosts;
    private int[] partnerArmorCosts;
    private int[] partnerAccessoryCosts;
    /**
     * Energy costs, indexed by column 4 of a skill row.
     */
    private int[] heroSkillCosts;
    private int[] partnerSkillCosts;
    /**
     * Skill rows selected by listIndex. Column 3 is the type, which decides whether a target must
     * be picked, and column 4 indexes the cost array.
     */
    private int[][] heroSkills;
    private int[][] partnerSkills;
    /**
     * Number of rows in each skill list; these counts bound the wrap of the battle skill cursor.
     */
    private byte heroSkillCount;
    private byte partnerSkillCount;
    /**
     * Up and down move the battle command cursor only while this is true; each story battle
     * started here sets it to false.
     */
    private boolean commandReady;
    /**
     * Set from random(4) when a story battle starts.
     */
    private byte enemyPattern;
    private int battleTimer;
    private int battleTick;
    private byte battleSpeed;
    /**
     * Battle sub-screen: 0 command menu, 1 after the command cursor moved, 2 targeting and action,
     * 3 skill list, 4 item list, 5 flee.
     */
    private byte battleMenu;
    /**
     * Whose turn it is: 0 the first character, 1 the second. The turn passes to 1 only when
     * questState[5] is set.
     */
    private byte actingHero;
    /**
     * Command cursor, wrapping over 0 to 3: 0 picks an enemy, 1 opens the skill list, 2 the item
     * list, 3 flees.
     */
    private byte commandCursor;
    /**
     * fleeAttempts counts rolled attempts in a battle and is reset after a win; fleeRoll holds the
     * result, either random(10) or 1.
     */
    private byte fleeAttempts;
    private int fleeRoll;
    private byte battlePhase;
    /**
     * enemyCount is the number spawned and enemiesAlive drops with each defeat; reaching 0 moves
     * battleState to 4.
     */
    private int enemiesAlive;
    private int enemyCount;
    private byte actionFrame;
    /**
     * Enemy slots 0 and 1. Column 2 equal to -1 means the slot is empty, and column 14 is the
     * money paid on defeat. Column 16 is reset to 0 when a skill starts against the enemy. Column
     * 22 is compared with 0 and 1 to move the target to the other slot.
     */
    private int[][] enemies;
    private byte targetBlink;
    private byte resultTimer;
    /**
     * Step within battleMenu 2. In this method 1 and 6 allow choosing a target, 2 starts the
     * attack, 3 follows the end of the party's turn, 4 is reached when every enemy is down, 5 runs
     * a skill and 7 resolves a hit.
     */
    private byte battleState;
    private byte targetIndex;
    private int turnCount;
    private byte turnStep;
    private byte hitFrame;
    private byte skillFrame;
    private byte skillStep;
    private byte skillPhase;
    /**
     * Three rows; column 2 of each is set to -1 when the second character's item turn ends.
     */
    private int[][] partyUnits;
    private byte targetFrame;
    /**
     * Checked in battleState 7 to decide whether the targeted enemy pays out and is removed.
     */
    private boolean enemyDefeated;
    private boolean attackStarted;
    private byte battleIntro;
    private int skillDamage;
    private byte skillHits;
    private byte skillDelay;
    /**
     * quizStep counts presses up to 3 per question, quizAnswer is 0 or 1 and can be changed on
     * step 1, quizScore counts answers of 0, and quizRounds counts finished questions.
     */
    private byte quizRounds;
    private byte quizStep;
    private byte quizAnswer;
    private byte quizScore;
    /**
     * Set once the quiz has opened after a battle; this method never clears it.
     */
    private boolean quizPlayed;
    /**
     * The credits can be left only after creditsDone is 1 and creditsScroll has reached 76.
     */
    private int creditsScroll;
    private byte creditsDone;
    /**
     * Whether each of the two save slots holds data; loading is refused for an empty slot.
     */
    private boolean[] saveExists;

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
        if ((state == -3 || state == -2) && keyCode != 0) {
            state = -1;
        }
        // The label lets nested switches use break dispatch to drop the press entirely.
        dispatch: switch (state) {
            case 0:
                // Until loadStep reaches 5 the left soft key and select are ignored; after that,
                // either one opens the title menu in state 6.
                if (keyCode != -6 && keyCode != -5 || loadStep != 5) {
                    break;
                }
                state = 6;
                openMainMenu();
                return;
            case 1:
                // Only 5 (53) and select (-5) act on intro pages.
                if (keyCode != 53 && keyCode != -5) {
                    break;
                }
                // skip the scrolling of the current intro page
                if (introProgress < 57) {
                    introDelay = 120;
                    introLimit = 57;
                    introProgress = 57;
                }
                // Because the block above forces the finished values, one press on a scrolling
                // page skips that page entirely. With introProgress 30, the press sets 57 and 120,
                // this test then passes, introPage goes up by one and the counters return to 0. A
                // page with progress 57 but a delay below 120 ignores the press.
                if (introDelay == 120 && introProgress >= 57) {
                    introPage++;
                    introDelay = 0;
                    introProgress = 0;
                    introLimit = 0;
                }
                // Pressing past page 4 starts play: map 4 is entered with enterMap(3, 4, 3),
                // homeMode becomes 1 and the music stops. prepareHome then runs before startHome,
                // with state already 5.
                if (introPage > 4) {
                    mapId = 4;
                    enterMap(3, 4, (byte) 3);
                    homeMode = 1;
                    if (soundOn) {
                        stopMusic();
                    }
                    state = 5;
                    prepareHome();
                    startHome();
                    return;
                }
                break;
            case 2:
                // The left soft key opens the in-game menu at cursor 0, and the star key toggles
                // viewMode once questState[8] is nonzero. The key still reaches handleMapKey
                // afterwards, even though state may already be 9.
                if (keyCode == -6) {
                    state = 9;
                    menuCursor = 0;
                } else if (keyCode == 42 && questState[8] != 0) {
                    if (viewMode == 0) {
                        viewMode = 1;
                    } else if (viewMode == 1) {
                        viewMode = 0;
                    }
                }
                handleMapKey(keyCode);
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
                state = 5;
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
                state = 5;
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
                        state = 1;
                        introPage = 0;
                        introProgress = 0;
                        introDelay = 0;
                        resetGame();
                        return;
                    case 1:
                        // Continue opens the slot screen only when at least one save exists;
                        // otherwise the press is dropped.
                        if (!saveExists[0] && !saveExists[1]) {
                            break dispatch;
                        }
                        state = 26;
                        return;
                    case 2:
                        // Entry 2 opens the sound settings (state 10); entries 3 and 4 open states
                        // 7 and 8, which the right soft key closes.
                        state = 10;
                        return;
                    case 3:
                        state = 7;
                        return;
                    case 4:
                        state = 8;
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
                    state = 6;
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
                            state = 2;
                            menuPage = 0;
                            menuCursor = 0;
                            break;
                        case 1:
                            break;
                        case 2:
                        case 3:
                        case 5:
                        case 6:
                            state = 9;
                            menuPage = 0;
                            return;
                        case 4:
                            if (itemSelected) {
                                itemSelected = false;
                                return;
                            }
                            state = 9;
                            menuPage = 0;
                        default:
                            return;
                    }
                    return;
                }
                // The pound key flips statusPage between 0 and 1, and only on page 3.
                if (keyCode == 35) {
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
                if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                    if (keyCode != -1 && keyCode != 50) {
                        if (keyCode != -2 && keyCode != 56) {
                            if (keyCode != -3 && keyCode != 52) {
                                if (keyCode != -4 && keyCode != 54) {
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
                                        if (questState[5] != 0) {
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
                                        if (itemSelected && questState[5] != 0) {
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
                                    if (questState[5] != 0) {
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
                                    if (itemSelected && questState[5] != 0) {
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
                                if (listIndex < inventory.size() - 1 && !itemSelected) {
                                    listScroll -= 20;
                                    listIndex++;
                                    return;
                                }
                                listScroll = 20;
                                listIndex = 0;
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
                            if (listIndex > 0 && !itemSelected) {
                                listScroll += 20;
                                listIndex--;
                                return;
                            }
                            // Up from row 0 wraps to the last row: with 4 items that is row 3 and
                            // scroll 20 - 3 * 20 = -40.
                            listScroll = 20 - (inventory.size() - 1) * 20;
                            listIndex = inventory.size() - 1;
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
                            listIndex = 0;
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
                        // stopping the music, calling resetGame and then unloadMap.
                        switch (menuIndex) {
                            case 0:
                                state = 2;
                                menuPage = 0;
                                return;
                            case 1:
                                state = 12;
                                return;
                            case 2:
                                state = 11;
                                return;
                            case 3:
                                state = 13;
                                return;
                            case 4:
                                homeMode = 0;
                                if (soundOn) {
                                    stopMusic();
                                }
                                state = 5;
                                resetGame();
                                unloadMap();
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
                        if (itemCounts[((int[]) inventory.elementAt(listIndex))[0]] <= 0) {
                            inventory.removeElementAt(listIndex);
                            // Removal shifts later entries up. When the removed row was not the
                            // first and itemSelected is still set, the cursor steps back one row
                            // with the matching +20 scroll. Using up the last of 3 entries at row
                            // 2 leaves row 1 and scroll 0.
                            if (listIndex > 0 && itemSelected) {
                                listScroll += 20;
                                listIndex--;
                            }
                        }
                        itemSelected = false;
                        return;
                    case 5:
                        // Saving stamps the chosen slot with today's year, zero-based month and
                        // day, and enters state 24; a slot other than 0 or 1 drops the press.
                        if (saveChoice == 0) {
                            state = 24;
                            if (saveSlot == 0) {
                                saveYears[0] = calendar.get(1);
                                saveMonths[0] = (byte) calendar.get(2);
                                saveDays[0] = (byte) calendar.get(5);
                                return;
                            }
                            if (saveSlot == 1) {
                                saveYears[1] = calendar.get(1);
                                saveMonths[1] = (byte) calendar.get(2);
                                saveDays[1] = (byte) calendar.get(5);
                                return;
                            }
                            break dispatch;
                        }
                        // Loading enters state 25 only for a slot that holds a save.
                        if (saveChoice == 1) {
                            if (saveSlot == 0 && saveExists[0]) {
                                state = 25;
                            }
                            if (saveSlot == 1 && saveExists[1]) {
                                state = 25;
                                return;
                            }
                        }
                        break dispatch;
                    case 6:
                        // Select on page 6 returns to page 0.
                        state = 9;
                        menuPage = 0;
                    default:
                        return;
                }
                return;
            case 10:
                // Left or 4 turns sound on and right or 6 turns it off; the choice takes effect
                // only when the right soft key leaves the screen.
                if (keyCode != -3 && keyCode != 52) {
                    if (keyCode == -4 || keyCode == 54) {
                        soundOn = false;
                    }
                } else {
                    soundOn = true;
                }
                // Leaving always stops the current music, restarts track 0 when sound is on,
                // returns to the title and stores the setting with saveSettings.
                if (keyCode == -7) {
                    state = 6;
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
                    state = 9;
                    menuPage = 2;
                    return;
                }
                break;
            case 12:
                if (keyCode != -3 && keyCode != 52) {
                    if (keyCode == -4 || keyCode == 54) {
                        soundOn = false;
                    }
                } else {
                    soundOn = true;
                }
                // Leaving the in-game settings restarts the map's track when sound is on; map 24
                // plays track 2 and map 27 track 0. It then returns to the system page and stores
                // the setting.
                if (keyCode == -7) {
                    state = 9;
                    if (!soundOn) {
                        stopMusic();
                    } else {
                        switch (mapId) {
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
                    switch (battleMenu) {
                        case 2:
                            // Backing out of target choice returns to the command menu; backing
                            // out of skill target choice (state 6) returns to the skill list.
                            if (battleState == 1) {
                                battleMenu = 0;
                                return;
                            }
                            if (battleState == 6) {
                                battleMenu = 3;
                                battleState = 0;
                                return;
                            }
                            break dispatch;
                        case 3:
                            // Closing the skill list returns to the command menu.
                            battleMenu = 0;
                            itemSelected = false;
                            return;
                        case 4:
                            // With an item already used, backing out passes the turn. From the
                            // first character it goes to the second when questState[5] is set,
                            // otherwise to battleState 3. After the second character, column 2 of
                            // all three partyUnits rows becomes -1 and battleState goes to 3.
                            if (itemConfirm) {
                                if (actingHero == 0) {
                                    if (questState[5] != 0) {
                                        actingHero = 1;
                                        if (enemiesAlive > 0) {
                                            battleMenu = 0;
                                        }
                                        turnStep = 0;
                                    } else {
                                        battleMenu = 2;
                                        battleState = 3;
                                    }
                                    commandCursor = 0;
                                } else if (actingHero == 1) {
                                    for (int i = 0; i < 3; i++) {
                                        partyUnits[i][2] = -1;
                                    }
                                    battleMenu = 2;
                                    battleState = 3;
                                }
                                itemConfirm = false;
                                return;
                            }
                            // Otherwise the item list simply closes and any pending choice is
                            // cancelled.
                            battleMenu = 0;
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
                if (keyCode != -5 && keyCode != 53 && keyCode != -6) {
                    if (keyCode != -1 && keyCode != 50) {
                        if (keyCode != -2 && keyCode != 56) {
                            if (keyCode != -3 && (keyCode != 52 || battleMenu != 4)) {
                                if (keyCode != -4 && (keyCode != 54 || battleMenu != 4) || !itemSelected || questState[5] == 0) {
                                    break;
                                }
                                itemTarget = 1;
                                return;
                            }
                            if (itemSelected && questState[5] != 0) {
                                itemTarget = 0;
                                return;
                            }
                            break;
                        }
                        switch (battleMenu) {
                            case 0:
                                // Down moves the command cursor, wrapping 3 to 0, only while
                                // commandReady is true; it also sets battleMenu to 1.
                                if (commandReady) {
                                    commandCursor++;
                                    if (commandCursor > 3) {
                                        commandCursor = 0;
                                    }
                                    battleMenu = 1;
                                    return;
                                }
                                break;
                            case 2:
                                // Down targets enemy slot 1 only during target choice (state 1 or
                                // 6) and only while both enemies are alive.
                                if (battleState != 1 && battleState != 6 || enemiesAlive != 2) {
                                    break;
                                }
                                targetIndex = 1;
                                return;
                            case 3:
                                if (actingHero == 0) {
                                    // Down through a skill list uses the acting character's skill
                                    // count and wraps to row 0 at the last row; with 3 skills it
                                    // goes from row 2 back to 0.
                                    if (listIndex < heroSkillCount - 1) {
                                        listScroll -= 20;
                                        listIndex++;
                                        return;
                                    }
                                    listScroll = 20;
                                    listIndex = 0;
                                    return;
                                }
                                if (actingHero == 1) {
                                    if (listIndex < partnerSkillCount - 1) {
                                        listScroll -= 20;
                                        listIndex++;
                                        return;
                                    }
                                    listScroll = 20;
                                    listIndex = 0;
                                    return;
                                }
                                break;
                            case 4:
                                // Down through the battle item list wraps to the top the same way,
                                // without the chosen-item test used in the menu.
                                if (listIndex < inventory.size() - 1) {
                                    listScroll -= 20;
                                    listIndex++;
                                    return;
                                }
                                listScroll = 20;
                                listIndex = 0;
                                return;
                            default:
                                return;
                        }
                        break;
                    }
                    switch (battleMenu) {
                        case 0:
                            // Up moves the command cursor, wrapping 0 to 3, under the same
                            // commandReady rule.
                            if (commandReady) {
                                commandCursor--;
                                if (commandCursor < 0) {
                                    commandCursor = 3;
                                }
                                battleMenu = 1;
                                return;
                            }
                            break;
                        case 2:
                            // Up targets slot 0 only if that enemy is still present.
                            if (battleState != 1 && battleState != 6 || enemies[0][2] == -1) {
                                break;
                            }
                            targetIndex = 0;
                            return;
                        case 3:
                            if (actingHero == 0) {
                                if (listIndex > 0) {
                                    listScroll += 20;
                                    listIndex--;
                                    return;
                                }
                                // Up from the first skill wraps to the last: with 4 skills that is
                                // row 3 and scroll -40.
                                listScroll = 20 - (heroSkillCount - 1) * 20;
                                listIndex = heroSkillCount - 1;
                                return;
                            }
                            if (actingHero == 1) {
                                if (listIndex > 0) {
                                    listScroll += 20;
                                    listIndex--;
                                    return;
                                }
                                listScroll = 20 - (partnerSkillCount - 1) * 20;
                                listIndex = partnerSkillCount - 1;
                                return;
                            }
                            break;
                        case 4:
                            if (listIndex > 0) {
                                listScroll += 20;
                                listIndex--;
                                return;
                            }
                            listScroll = 20 - (inventory.size() - 1) * 20;
                            listIndex = inventory.size() - 1;
                            return;
                        default:
                            return;
                    }
                    break;
                }
                switch (battleMenu) {
                    case 0:
                        // Cursor 0 starts target choice at battleState 0 with a blink counter of
                        // 6. It aims at slot 0 if that slot holds an enemy, else at slot 1.
                        if (commandCursor == 0) {
                            battleMenu = 2;
                            battleState = 0;
                            targetBlink = 6;
                            hitFrame = 0;
                            if (enemies[0][2] != -1) {
                                targetIndex = 0;
                                return;
                            }
                            targetIndex = 1;
                            return;
                        }
                        if (commandCursor == 1) {
                            // Cursors 1 and 2 open the skill or item list with the list at the
                            // top; the item list also clears both item flags.
                            battleMenu = 3;
                            listScroll = 20;
                            listIndex = 0;
                            return;
                        }
                        if (commandCursor == 2) {
                            battleMenu = 4;
                            listScroll = 20;
                            listIndex = 0;
                            itemSelected = false;
                            itemConfirm = false;
                            return;
                        }
                        if (commandCursor == 3) {
                            // story battles cannot be fled
                            if (mapId == 9 && questState[5] < 3 || mapId == 21 && questState[17] < 6 || mapId == 27) {
                                return;
                            }
                            // Without fullVersion, the first four attempts in a battle roll
                            // random(10) and are counted. From the fifth attempt on, and always
                            // with fullVersion, fleeRoll is 1.
                            battleMenu = 5;
                            if (!fullVersion) {
                                if (fleeAttempts < 4) {
                                    fleeRoll = random(10);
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
                        if (battleState == 1) {
                            battleState = 2;
                            actionFrame = 0;
                            attackStarted = true;
                            return;
                        }
                        if (battleState == 4) {
                            for (int i = 0; i < 2; i++) {
                                enemies[i][2] = -1;
                            }
                            if (mapId == 9 && questState[5] == 2) {
                                dialogLine = 6;
                                dialogEnd = 13;
                                speakerIndex = 0;
                                dialogStyle = 2;
                                state = 15;
                                questState[5] = 3;
                            } else if (mapId == 21 && questState[17] == 6) {
                                dialogLine = 14;
                                dialogEnd = 17;
                                speakerIndex = 0;
                                dialogStyle = 2;
                                state = 15;
                                for (int i = 0; i < 11; i++) {
                                    int obj = objectOrder[i];
                                    if (objects[obj][2] != -1 && objects[obj][3] == 0) {
                                        objects[obj][2] = -1;
                                    }
                                    questFlags[19] = 1;
                                }
                                questState[17] = 7;
                            } else if (mapId == 27) {
                                if (questState[25] == 0) {
                                    dialogLine = 17;
                                    dialogEnd = 17;
                                } else if (questState[25] == 1) {
                                    dialogLine = 12;
                                    dialogEnd = 14;
                                }
                                speakerIndex = 0;
                                dialogStyle = 2;
                                state = 15;
                                questState[28] = 1;
                            } else {
                                // Ordinary wins open the quiz (state 23) when battleCount is 10,
                                // 13, 16 or 19 and the quiz has not opened before. Since
                                // quizPlayed is never cleared here, this path opens it at most
                                // once.
                                if (battleCount != 10 && battleCount != 13 && battleCount != 16 && battleCount != 19 || quizPlayed) {
                                    state = 2;
                                } else {
                                    state = 23;
                                    quizPlayed = true;
                                }
                                resultTimer = 0;
                            }
                            for (int i = 0; i < 2; i++) {
                                enemies[i][2] = -1;
                            }
                            // Restores the map music after the victory track, with the same map
                            // grouping used when leaving the in-game settings.
                            switch (mapId) {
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
                            battleMenu = 0;
                            battlePhase = 0;
                            fleeRoll = 0;
                            battleState = 0;
                            return;
                        }
                        if (battleState == 6) {
                            // Confirming a skill target starts the skill (state 5) and resets
                            // column 16 of that enemy.
                            battleState = 5;
                            enemies[targetIndex][16] = 0;
                            return;
                        }
                        if (battleState == 7) {
                            // After a hit that defeated the target, its money is added and its
                            // slot is emptied. The target moves to the other slot according to
                            // column 22, and enemiesAlive drops by one.
                            if (enemyDefeated) {
                                money += enemies[targetIndex][14];
                                enemies[targetIndex][2] = -1;
                                if (enemies[targetIndex][22] == 0) {
                                    targetIndex = 1;
                                } else if (enemies[targetIndex][22] == 1) {
                                    targetIndex = 0;
                                }
                                enemiesAlive--;
                                // The last defeat switches to battleState 4 and plays victory
                                // track 4. Otherwise the turn passes to the second character when
                                // questState[5] is set, or to battleState 3.
                                if (enemiesAlive <= 0) {
                                    battleState = 4;
                                    if (soundOn) {
                                        stopMusic();
                                        playMusic(4);
                                    }
                                } else {
                                    if (questState[5] != 0) {
                                        actingHero = 1;
                                        if (enemiesAlive > 0) {
                                            battleMenu = 0;
                                        }
                                        turnStep = 0;
                                    } else {
                                        battleState = 3;
                                    }
                                    enemyDefeated = false;
                                }
                            } else if (questState[5] != 0) {
                                actingHero = 1;
                                if (enemiesAlive > 0) {
                                    battleMenu = 0;
                                }
                                turnStep = 0;
                            } else {
                                battleState = 3;
                                if (enemyCount == 2 && enemies[0][2] != -1) {
                                    actionFrame = 0;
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
                        if (actingHero == 1 && partnerSkills[listIndex][3] == 0 || actingHero == 1 && partnerSkills[listIndex][3] == 2 || actingHero == 0 && heroSkills[listIndex][3] == 1
                                || actingHero == 0 && heroSkills[listIndex][3] == 3) {
                            if (actingHero == 0) {
                                if (heroSkills[listIndex][3] != 3) {
                                    if (heroEnergy >= heroSkillCosts[heroSkills[listIndex][4]]) {
                                        battleMenu = 2;
                                        battleState = 5;
                                        enemies[targetIndex][16] = 0;
                                    }
                                } else if (heroEnergy == heroEnergyMax) {
                                    battleMenu = 2;
                                    battleState = 5;
                                    enemies[targetIndex][16] = 0;
                                }
                            } else if (actingHero == 1 && partnerEnergy >= partnerSkillCosts[partnerSkills[listIndex][4]]) {
                                battleMenu = 2;
                                battleState = 5;
                                enemies[targetIndex][16] = 0;
                            }
                            skillFrame = 0;
                            skillPhase = 0;
                            skillStep = 0;
                            skillDelay = 0;
                            skillHits = 0;
                            skillDamage = 0;
                            return;
                        }
                        // Other skills go to target choice (state 6), defaulting to the first live
                        // enemy slot, when the acting character has enough energy; otherwise the
                        // press does nothing.
                        if (actingHero == 0) {
                            if (heroEnergy >= heroSkillCosts[heroSkills[listIndex][4]]) {
                                battleMenu = 2;
                                battleState = 6;
                                if (enemies[0][2] != -1) {
                                    targetIndex = 0;
                                } else {
                                    targetIndex = 1;
                                }
                                targetFrame = 0;
                                skillFrame = 0;
                                skillPhase = 0;
                                skillStep = 0;
                                skillDelay = 0;
                                skillHits = 0;
                                skillDamage = 0;
                                return;
                            }
                            break;
                        }
                        if (actingHero == 1 && partnerEnergy >= partnerSkillCosts[partnerSkills[listIndex][4]]) {
                            battleMenu = 2;
                            battleState = 6;
                            if (enemies[0][2] != -1) {
                                targetIndex = 0;
                            } else {
                                targetIndex = 1;
                            }
                            targetFrame = 0;
                            skillFrame = 0;
                            skillPhase = 0;
                            skillStep = 0;
                            skillDelay = 0;
                            skillHits = 0;
                            skillDamage = 0;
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
                        if (itemCounts[((int[]) inventory.elementAt(listIndex))[0]] <= 0) {
                            inventory.removeElementAt(listIndex);
                            if (listIndex > 0 && !itemSelected) {
                                listScroll += 20;
                                listIndex--;
                            }
                        }
                        itemSelected = false;
                        // Using an item ends the turn. The first character hands over to the
                        // second when questState[5] is set; otherwise the party's turn ends at
                        // battleState 3 with actionFrame 0.
                        if (actingHero == 0) {
                            if (questState[5] != 0) {
                                actingHero = 1;
                                if (enemiesAlive > 0) {
                                    battleMenu = 0;
                                }
                                turnStep = 0;
                            } else {
                                battleMenu = 2;
                                battleState = 3;
                                actionFrame = 0;
                            }
                        } else if (actingHero == 1) {
                            battleMenu = 2;
                            battleState = 3;
                            actionFrame = 0;
                        }
                        commandCursor = 0;
                        return;
                    default:
                        return;
                }
                break;
            case 15:
                if (keyCode != 53 && keyCode != -5) {
                    break;
                }
                // Each press of 5 or select advances one line.
                dialogLine++;
                if (mapId == 21) {
                    if (dialogLine != 9 && dialogLine != 11 && dialogLine != 13) {
                        dialogSide = 0;
                    } else {
                        dialogSide = 1;
                    }
                } else if (mapId == 27) {
                    if (dialogLine != 0 && dialogLine != 4 && dialogLine != 5 && dialogLine != 7 && dialogLine != 8 && dialogLine != 11 && dialogLine != 15) {
                        dialogSide = 0;
                    } else {
                        dialogSide = 1;
                    }
                } else if (mapId == 19) {
                    if (dialogLine == 5) {
                        speakerIndex = 1;
                    } else {
                        speakerIndex = 0;
                    }
                } else {
                    if (mapId == 12 && questState[18] == 1) {
                        if (dialogLine != 0 && dialogLine != 2 && dialogLine != 4) {
                            if (dialogLine == 1 || dialogLine == 3 || dialogLine == 5) {
                                portraitId = 3;
                            }
                        } else {
                            portraitId = 2;
                        }
                    } else if (mapId == 10) {
                        if (dialogLine != 10 && dialogLine != 12 && dialogLine != 13 && dialogLine != 15) {
                            if (dialogLine == 11) {
                                portraitId = 10;
                            }
                        } else {
                            portraitId = 2;
                        }
                    }
                    dialogSide = 0;
                }
                // the dialogue is over: continue with what the map's story step asks for
                if (dialogLine >= dialogEnd) {
                    // Map 9 before step 2 starts a two-enemy battle: battle music, spawnEnemy(1,
                    // 10, 70, 0) and spawnEnemy(1, 10, 120, 1), and every battle counter reset.
                    // The loop hides each live kind-13 object and marks questState[5] as 2.
                    if (mapId == 9 && questState[5] < 2) {
                        if (soundOn) {
                            stopMusic();
                            playMusic(3);
                        }
                        state = 14;
                        attackStarted = false;
                        spawnEnemy(1, 10, 70, 0);
                        spawnEnemy(1, 10, 120, 1);
                        commandReady = false;
                        enemyPattern = (byte) random(4);
                        battleTick = 0;
                        battleTimer = 0;
                        battleSpeed = 4;
                        battleMenu = 0;
                        commandCursor = 0;
                        actingHero = 0;
                        battleState = 0;
                        enemyCount = 2;
                        enemiesAlive = 2;
                        turnCount = 0;
                        battleIntro = 0;
                        battleIntro = 0;
                        for (int i = 0; i < 11; i++) {
                            int obj = objectOrder[i];
                            if (objects[obj][2] != -1 && objects[obj][3] == 13) {
                                objects[obj][2] = -1;
                                questState[5] = 2;
                            }
                        }
                        return;
                    }
                    if (mapId == 10) {
                        if (questState[7] == 1) {
                            state = 18;
                            return;
                        }
                        if (questState[29] == 1) {
                            dialogLine = 6;
                            dialogEnd = 8;
                            speakerIndex = 0;
                            dialogStyle = 2;
                            state = 15;
                            questState[29] = 2;
                            return;
                        }
                        if (questState[29] == 2) {
                            dialogLine = 8;
                            dialogEnd = 10;
                            speakerIndex = 0;
                            portraitId = 10;
                            dialogStyle = 0;
                            state = 15;
                            questState[29] = 3;
                            return;
                        }
                        if (questState[29] == 4) {
                            dialogLine = 14;
                            dialogEnd = 16;
                            speakerIndex = 1;
                            portraitId = 9;
                            dialogStyle = 0;
                            state = 15;
                            questState[29] = 5;
                            return;
                        }
                        if (questState[29] == 5) {
                            state = 2;
                            questState[31] = 3;
                            return;
                        }
                        state = 2;
                        return;
                    }
                    // Maps 11 and 16 at step 1 move to the event state.
                    if (mapId == 11 && questState[10] == 1 || mapId == 16 && questState[12] == 1) {
                        state = 18;
                        return;
                    }
                    if (mapId == 13) {
                        if (questFlags[19] == 0) {
                            if (questState[11] == 1) {
                                dialogLine = 1;
                                dialogEnd = 4;
                                speakerIndex = 0;
                                dialogStyle = 2;
                                state = 15;
                                questState[11] = 2;
                                questState[9]++;
                                return;
                            }
                            if (questState[11] == 2) {
                                state = 18;
                                questState[11] = 3;
                                return;
                            }
                            state = 2;
                            return;
                        }
                        if (questFlags[19] == 1) {
                            state = 2;
                            return;
                        }
                        break;
                    }
                    if (mapId == 17) {
                        if (questState[13] < 4) {
                            state = 18;
                            questState[13]++;
                            return;
                        }
                        state = 2;
                        return;
                    }
                    if (mapId == 19) {
                        // Map 19 goes to the event state at step 0 and back to the map at step 1.
                        // At step 3 it grants the reward once: state 19 with its texts, 1000
                        // money, one more of item 8, and step 4.
                        if (questState[32] == 0) {
                            state = 18;
                            return;
                        }
                        if (questState[32] == 1) {
                            state = 2;
                            return;
                        }
                        if (questState[32] == 3) {
                            rewardText = "\u9b42\u6676\uff11\uff10\uff10\uff10";
                            rewardItemText = "\u653b\u51fb\u4e4b\u77f3\uff0a\uff11";
                            state = 19;
                            rewardShown = 1;
                            money += 1000;
                            questState[32] = 4;
                            // A new inventory entry is added only when no item 8 is owned, so ids
                            // stay unique in the list.
                            if (itemCounts[8] == 0) {
                                int[] entry = {8};
                                inventory.addElement(entry);
                            }
                            itemCounts[8]++;
                            return;
                        }
                        state = 2;
                        return;
                    }
                    if (mapId == 22) {
                        if (questState[15] == 1) {
                            dialogLine = 4;
                            dialogEnd = 6;
                            speakerIndex = 0;
                            dialogStyle = 2;
                            state = 15;
                            questState[15] = 2;
                            return;
                        }
                        state = 2;
                        questState[15] = 3;
                        return;
                    }
                    if (mapId == 20) {
                        // Map 20 at step 1 goes to the event state and sets step 2.
                        if (questState[16] == 1) {
                            state = 18;
                            questState[16] = 2;
                            return;
                        }
                        state = 2;
                        return;
                    }
                    if (mapId == 21) {
                        if (questState[17] == 1) {
                            state = 18;
                            questState[17] = 2;
                            return;
                        }
                        if (questState[17] == 3) {
                            dialogLine = 7;
                            dialogEnd = 7;
                            speakerIndex = 2;
                            dialogStyle = 0;
                            state = 15;
                            questState[17] = 4;
                            return;
                        }
                        if (questState[17] != 4 && questState[17] != 7) {
                            if (questState[17] == 5) {
                                if (soundOn) {
                                    stopMusic();
                                    playMusic(3);
                                }
                                state = 14;
                                attackStarted = false;
                                spawnEnemy(13, 10, 100, 0);
                                commandReady = false;
                                enemyPattern = (byte) random(4);
                                battleTick = 0;
                                battleTimer = 0;
                                battleSpeed = 4;
                                battleMenu = 0;
                                commandCursor = 0;
                                actingHero = 0;
                                battleState = 0;
                                enemyCount = 1;
                                enemiesAlive = 1;
                                turnCount = 0;
                                questState[17] = 6;
                                hintId = 11;
                                battleIntro = 0;
                                return;
                            }
                            break;
                        }
                        state = 2;
                        return;
                    }
                    if (mapId == 12) {
                        if (questState[18] == 1) {
                            dialogLine = 6;
                            dialogEnd = 9;
                            speakerIndex = 0;
                            dialogStyle = 2;
                            state = 15;
                            questState[18] = 2;
                            return;
                        }
                        if (questState[18] != 2 && questState[20] != 1) {
                            state = 2;
                            return;
                        }
                        state = 2;
                        return;
                    }
                    if (mapId == 23) {
                        // Map 23 returns to the map only at questState[21] 1; otherwise state
                        // stays 15.
                        if (questState[21] == 1) {
                            state = 2;
                            return;
                        }
                        break;
                    }
                    if (mapId != 24 && mapId != 25) {
                        if (mapId == 26) {
                            // Map 26 branches on questState[25]. With 1, steps 1 and 2 go to the
                            // event state and step 3 returns to the map. With 0, step 1 goes to
                            // the event state and becomes 2; anything else returns to the map.
                            if (questState[25] == 1) {
                                if (questState[26] != 1 && questState[26] != 2) {
                                    if (questState[26] == 3) {
                                        state = 2;
                                        return;
                                    }
                                    break;
                                }
                                state = 18;
                                return;
                            }
                            if (questState[25] == 0) {
                                if (questState[26] == 1) {
                                    state = 18;
                                    questState[26] = 2;
                                    return;
                                }
                                state = 2;
                                return;
                            }
                            break;
                        }
                        if (mapId == 27) {
                            // Map 27 at step 1 goes to the event state and sets step 2. Ending at
                            // step 4 with questState[25] 0, or at step 2 with questState[25] 1,
                            // sets gameCleared before returning to the map.
                            if (questState[28] == 1) {
                                state = 18;
                                questState[28] = 2;
                                return;
                            }
                            if (questState[28] == 4 && questState[25] == 0 || questState[28] == 2 && questState[25] == 1) {
                                state = 2;
                                gameCleared = true;
                                return;
                            }
                            state = 2;
                            return;
                        }
                        if (mapId == 14) {
                            // Map 14 looks at every live object. A kind-9 object at questState[30]
                            // 1 goes to the event state and sets step 2 once questState[29] is at
                            // least 3, otherwise it returns to the map; a kind-10 object returns
                            // to the map. A later object in objectOrder overrides an earlier one's
                            // choice.
                            for (int i = 0; i < 11; i++) {
                                int obj = objectOrder[i];
                                if (objects[obj][2] != -1) {
                                    if (objects[obj][3] == 9) {
                                        if (questState[30] == 1) {
                                            if (questState[29] >= 3) {
                                                state = 18;
                                                questState[30] = 2;
                                            } else {
                                                state = 2;
                                            }
                                        } else {
                                            state = 2;
                                        }
                                    } else if (objects[obj][3] == 10) {
                                        state = 2;
                                    }
                                }
                            }
                            return;
                        }
                        state = 2;
                        return;
                    }
                    if (questState[22] != 2) {
                        state = 2;
                        return;
                    }
                    dialogLine = 3;
                    dialogEnd = 5;
                    speakerIndex = 0;
                    dialogStyle = 2;
                    state = 15;
                    questState[22] = 3;
                    return;
                }
                break;
            case 16:
                // Up and down move the talk cursor over 0 to 2; select, 5 or the left soft key act
                // on it.
                if (keyCode != -1 && keyCode != 50) {
                    if (keyCode != -2 && keyCode != 56) {
                        if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                            break;
                        }
                        switch (talkChoice) {
                            case 0:
                                // Talking scans all 11 ordered objects and applies the map's
                                // dialogue for every live object not of kind 14. A break only
                                // leaves the map switch and continue moves on, so the setup of the
                                // last matching object stands.
                                for (int i = 0; i < 11; i++) {
                                    int obj = objectOrder[i];
                                    if (objects[obj][2] != -1 && objects[obj][3] != 14) {
                                        switch (mapId) {
                                            case 2:
                                                dialogLine = 0;
                                                dialogEnd = 0;
                                                speakerIndex = 0;
                                                dialogStyle = 0;
                                                state = 15;
                                                break;
                                            case 3:
                                                dialogLine = 0;
                                                dialogEnd = 0;
                                                speakerIndex = 0;
                                                dialogStyle = 0;
                                                state = 15;
                                                break;
                                            case 5:
                                                switch (objects[obj][3]) {
                                                    case 6:
                                                        if (questState[1] == 0) {
                                                            dialogLine = 0;
                                                            dialogEnd = 8;
                                                            speakerIndex = 0;
                                                            questState[1] = 1;
                                                            hintId = 1;
                                                        } else if (questState[1] != 1 && questState[1] != 3) {
                                                            if (questState[1] == 2) {
                                                                dialogLine = 9;
                                                                dialogEnd = 11;
                                                                speakerIndex = 0;
                                                                questState[1] = 3;
                                                                if (itemCounts[8] == 0) {
                                                                    int[] entry = {8};
                                                                    inventory.addElement(entry);
                                                                }
                                                                itemCounts[8]++;
                                                            }
                                                        } else {
                                                            dialogLine = 8;
                                                            dialogEnd = 8;
                                                            speakerIndex = 0;
                                                        }
                                                        dialogStyle = 0;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                state = 15;
                                                break;
                                            case 13:
                                                switch (objects[obj][3]) {
                                                    case 6:
                                                        if (questState[11] == 0) {
                                                            dialogLine = 0;
                                                            dialogEnd = 0;
                                                            speakerIndex = 0;
                                                            dialogStyle = 0;
                                                            questState[11] = 1;
                                                        } else if (questState[11] >= 3) {
                                                            dialogLine = 4;
                                                            dialogEnd = 4;
                                                            speakerIndex = 0;
                                                            dialogStyle = 0;
                                                        }
                                                        if (questFlags[19] == 1) {
                                                            if (questState[19] == 0) {
                                                                dialogLine = 8;
                                                                dialogEnd = 16;
                                                                speakerIndex = 0;
                                                                dialogStyle = 0;
                                                                questState[19] = 1;
                                                            } else if (questState[19] == 1) {
                                                                dialogLine = 4;
                                                                dialogEnd = 4;
                                                                speakerIndex = 0;
                                                                dialogStyle = 0;
                                                            }
                                                        }
                                                        state = 15;
                                                        continue;
                                                    default:
                                                        continue;
                                                }
                                            case 14:
                                                switch (objects[obj][3]) {
                                                    case 9:
                                                        if (talkTarget == 1) {
                                                            if (questState[30] == 0) {
                                                                if (questState[29] >= 3) {
                                                                    dialogLine = 1;
                                                                    dialogEnd = 1;
                                                                    speakerIndex = 1;
                                                                    dialogStyle = 0;
                                                                    state = 15;
                                                                    questState[30] = 1;
                                                                    continue;
                                                                }
                                                                dialogLine = 0;
                                                                dialogEnd = 0;
                                                                speakerIndex = 0;
                                                                dialogStyle = 0;
                                                                state = 15;
                                                                continue;
                                                            }
                                                            dialogLine = 0;
                                                            dialogEnd = 0;
                                                            speakerIndex = 0;
                                                            dialogStyle = 0;
                                                            state = 15;
                                                        }
                                                        continue;
                                                    case 10:
                                                        if (talkTarget == 2) {
                                                            dialogLine = 4;
                                                            dialogEnd = 4;
                                                            speakerIndex = 0;
                                                            dialogStyle = 0;
                                                            state = 15;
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
                                // map 14 it opens state 21 or 20 depending on talkTarget.
                                for (int i = 0; i < 11; i++) {
                                    int obj = objectOrder[i];
                                    if (objects[obj][2] != -1 && objects[obj][3] != 14) {
                                        switch (mapId) {
                                            case 2:
                                                state = 20;
                                                listScroll = 20;
                                                listIndex = 0;
                                                break;
                                            case 3:
                                                state = 21;
                                                trainCharacter = 0;
                                                trainStat = 0;
                                                break;
                                            case 5:
                                                state = 22;
                                                forgeSlot = 0;
                                                forgeCharacter = 0;
                                                break;
                                            case 13:
                                                state = 22;
                                                forgeSlot = 0;
                                                forgeCharacter = 0;
                                                break;
                                            case 14:
                                                switch (objects[obj][3]) {
                                                    case 9:
                                                        if (talkTarget == 1) {
                                                            state = 21;
                                                            trainCharacter = 0;
                                                            trainStat = 0;
                                                        }
                                                        continue;
                                                    case 10:
                                                        if (talkTarget == 2) {
                                                            state = 20;
                                                            listScroll = 20;
                                                            listIndex = 0;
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
                                state = 2;
                                talkTarget = 0;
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
                if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                    break;
                }
                state = 2;
                popupShown = false;
                popupTimer = 0;
                return;
            case 18:
                if (mapId == 10) {
                    if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                        break;
                    }
                    if (questState[30] < 3 && questState[7] == 1) {
                        dialogLine = 3;
                        dialogEnd = 5;
                        speakerIndex = 0;
                        dialogStyle = 2;
                        state = 15;
                        questState[7] = 2;
                        return;
                    }
                    dialogLine = 10;
                    dialogEnd = 14;
                    speakerIndex = 0;
                    dialogStyle = 0;
                    state = 15;
                    return;
                }
                // Maps 11, 13 and 16 play their extra segment with hint 9 only once questState[9]
                // has reached 3; maps 11 and 16 then move their own step to 2 either way.
                if (mapId == 11 && questState[10] == 1) {
                    if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                        break;
                    }
                    if (questState[9] == 3) {
                        dialogLine = 8;
                        dialogEnd = 11;
                        speakerIndex = 0;
                        dialogStyle = 2;
                        state = 15;
                        hintId = 9;
                    } else {
                        state = 2;
                    }
                    questState[10] = 2;
                    return;
                }
                if (mapId == 13 && questState[11] == 3) {
                    if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                        break;
                    }
                    if (questState[9] == 3) {
                        dialogLine = 5;
                        dialogEnd = 8;
                        speakerIndex = 0;
                        dialogStyle = 2;
                        state = 15;
                        hintId = 9;
                        return;
                    }
                    state = 2;
                    return;
                }
                if (mapId == 16 && questState[12] == 1) {
                    if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                        break;
                    }
                    if (questState[9] == 3) {
                        dialogLine = 6;
                        dialogEnd = 9;
                        speakerIndex = 0;
                        dialogStyle = 2;
                        state = 15;
                        hintId = 9;
                    } else {
                        state = 2;
                    }
                    questState[12] = 2;
                    return;
                }
                if (mapId == 17) {
                    if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                        break;
                    }
                    switch (questState[13]) {
                        case 0:
                            dialogLine = 0;
                            dialogEnd = 0;
                            speakerIndex = 0;
                            dialogStyle = 2;
                            state = 15;
                            return;
                        case 1:
                            dialogLine = 1;
                            dialogEnd = 8;
                            speakerIndex = 0;
                            dialogStyle = 2;
                            state = 15;
                            return;
                        case 2:
                            dialogLine = 8;
                            dialogEnd = 8;
                            speakerIndex = 0;
                            dialogStyle = 2;
                            state = 15;
                            return;
                        case 3:
                            dialogLine = 9;
                            dialogEnd = 9;
                            speakerIndex = 0;
                            dialogStyle = 2;
                            state = 15;
                            questState[13] = 4;
                            return;
                        case 4:
                            state = 2;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (mapId == 19) {
                    if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                        break;
                    }
                    // Map 19 at questState[14] 1 stays in the event state and moves to step 2; the
                    // next press at step 2 returns to the map.
                    if (questState[14] == 1) {
                        state = 18;
                        questState[14]++;
                        return;
                    }
                    if (questState[14] == 2) {
                        state = 2;
                        return;
                    }
                    break;
                }
                if (mapId == 20) {
                    // Maps 20 and 21 start their event dialogue only at step 2; map 21 also moves
                    // to step 3, which the end of the dialogue then handles.
                    if (keyCode != -6 && keyCode != -5 && keyCode != 53 || questState[16] != 2) {
                        break;
                    }
                    dialogLine = 3;
                    dialogEnd = 6;
                    speakerIndex = 0;
                    dialogStyle = 2;
                    state = 15;
                    return;
                }
                if (mapId == 21) {
                    if (keyCode != -6 && keyCode != -5 && keyCode != 53 || questState[17] != 2) {
                        break;
                    }
                    dialogLine = 4;
                    dialogEnd = 7;
                    speakerIndex = 0;
                    dialogStyle = 2;
                    state = 15;
                    questState[17] = 3;
                    return;
                }
                if (mapId == 26) {
                    if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                        break;
                    }
                    if (questState[25] == 1) {
                        if (questState[26] == 1) {
                            dialogLine = 3;
                            dialogEnd = 3;
                            speakerIndex = 0;
                            dialogStyle = 2;
                            state = 15;
                            questState[26] = 2;
                            return;
                        }
                        if (questState[26] == 2) {
                            dialogLine = 4;
                            dialogEnd = 4;
                            speakerIndex = 0;
                            dialogStyle = 2;
                            state = 15;
                            questState[26] = 3;
                            return;
                        }
                        break;
                    }
                    if (questState[25] == 0) {
                        dialogLine = 6;
                        dialogEnd = 8;
                        speakerIndex = 0;
                        dialogStyle = 2;
                        state = 15;
                        return;
                    }
                    break;
                }
                if (mapId == 27) {
                    if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                        break;
                    }
                    if (questState[28] == 0) {
                        if (questState[25] == 0) {
                            dialogLine = 8;
                            dialogEnd = 12;
                        } else if (questState[25] == 1) {
                            dialogLine = 0;
                            dialogEnd = 8;
                        }
                        speakerIndex = 0;
                        dialogStyle = 2;
                        state = 15;
                        dialogSide = 1;
                        eventFlags[2] = false;
                        return;
                    }
                    if (questState[28] == 2) {
                        if (questState[25] == 0) {
                            state = 18;
                            questState[28] = 3;
                            return;
                        }
                        if (questState[25] == 1) {
                            dialogLine = 14;
                            dialogEnd = 17;
                            speakerIndex = 0;
                            dialogStyle = 2;
                            state = 15;
                            return;
                        }
                        break;
                    }
                    if (questState[28] == 3 && questState[25] == 0) {
                        dialogLine = 18;
                        dialogEnd = 18;
                        speakerIndex = 0;
                        dialogStyle = 2;
                        state = 15;
                        questState[28] = 4;
                        return;
                    }
                    break;
                }
                if (mapId == 14 && questState[30] == 2) {
                    dialogLine = 2;
                    dialogEnd = 4;
                    speakerIndex = 0;
                    dialogStyle = 0;
                    state = 15;
                    questState[30] = 3;
                    return;
                }
                break;
            case 20:
                // In the shop, select checks the highlighted price and sets shopConfirm to 1 if it
                // is affordable or 2 if not.
                if (keyCode != -5 && keyCode != 53) {
                    if (keyCode == -6) {
                        // The left soft key buys only after an affordable confirm: a first copy
                        // adds an inventory entry, then the price is paid and the count raised.
                        if (shopConfirm == 1) {
                            if (itemCounts[listIndex] == 0) {
                                int[] entry = {listIndex};
                                inventory.addElement(entry);
                            }
                            money -= itemPrices[listIndex];
                            itemCounts[listIndex]++;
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
                        state = 2;
                        return;
                    }
                    if (keyCode != -1 && keyCode != 50) {
                        // Down stops at the last item, because the bound -(length - 2) * 20 equals
                        // the scroll of the last row; with 6 prices, -80 is row 5. Up stops at row
                        // 0, where the scroll is 20. Neither key moves the list while a confirm is
                        // pending.
                        if (keyCode != -2 && keyCode != 56 || listScroll <= -(itemPrices.length - 2) * 20 || shopConfirm != 0) {
                            break;
                        }
                        listScroll -= 20;
                        listIndex++;
                        return;
                    }
                    if (listScroll < 20 && shopConfirm == 0) {
                        listScroll += 20;
                        listIndex--;
                        return;
                    }
                    break;
                }
                if (money >= itemPrices[listIndex]) {
                    shopConfirm = 1;
                    return;
                }
                shopConfirm = 2;
                return;
            case 21:
                // In training, left and right switch characters once the second one exists, pound
                // flips the stat and the right soft key leaves.
                if (keyCode != -3 && keyCode != 52 && keyCode != -4 && keyCode != 54) {
                    if (keyCode == 35) {
                        if (trainStat == 0) {
                            trainStat = 1;
                            return;
                        }
                        if (trainStat == 1) {
                            trainStat = 0;
                            return;
                        }
                        break;
                    }
                    if (keyCode == -7) {
                        state = 2;
                        return;
                    }
                    if (keyCode != -5 && keyCode != 53 && keyCode != -6) {
                        break;
                    }
                    // Select buys the next level when it is below 6 and affordable; trainLevel00
                    // at 2 costs trainCostsA[2] and becomes 3.
                    if (trainCharacter == 0) {
                        if (trainStat == 0 && trainLevel00 < 6) {
                            if (money >= trainCostsA[trainLevel00]) {
                                money -= trainCostsA[trainLevel00];
                                trainLevel00++;
                                return;
                            }
                            break;
                        }
                        if (trainStat == 1 && trainLevel01 < 6 && money >= trainCostsB[trainLevel01]) {
                            money -= trainCostsB[trainLevel01];
                            trainLevel01++;
                            return;
                        }
                        break;
                    }
                    if (trainCharacter == 1) {
                        if (trainStat == 0 && trainLevel10 < 6) {
                            if (money >= trainCostsA[trainLevel10]) {
                                money -= trainCostsA[trainLevel10];
                                trainLevel10++;
                                return;
                            }
                            break;
                        }
                        if (trainStat == 1 && trainLevel11 < 6 && money >= trainCostsB[trainLevel11]) {
                            money -= trainCostsB[trainLevel11];
                            trainLevel11++;
                            return;
                        }
                    }
                    break;
                }
                if (questState[5] != 0) {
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
                if (keyCode != -3 && keyCode != 52 && keyCode != -4 && keyCode != 54) {
                    // In the forge, pound cycles the slot: between 0 and 1 for the first
                    // character, and over 0 to 2 for the second when it exists. Left and right
                    // switch characters and reset the slot to 0.
                    if (keyCode == 35) {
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
                        if (forgeCharacter == 1 && questState[5] != 0) {
                            forgeSlot++;
                            if (forgeSlot > 2) {
                                forgeSlot = 0;
                                return;
                            }
                        }
                        break;
                    }
                    if (keyCode == -7) {
                        state = 2;
                        return;
                    }
                    if (keyCode != -5 && keyCode != -6 && keyCode != 53) {
                        break;
                    }
                    if (forgeCharacter == 0) {
                        // Select buys the next upgrade while the level is below the length of its
                        // cost array and money covers it. It then passes an index to the apply
                        // method, computed after the increment: weapon level minus 1, armor level
                        // plus 6, accessory level plus 11. Armor going from 0 to 1 applies 7.
                        if (forgeSlot == 0 && heroEquip[1][0] < heroWeaponCosts.length) {
                            if (money >= heroWeaponCosts[heroEquip[1][0]]) {
                                money -= heroWeaponCosts[heroEquip[1][0]];
                                heroEquip[1][0]++;
                                applyHeroEquip(heroEquip[1][0] - 1);
                                return;
                            }
                            break;
                        }
                        if (forgeSlot == 1 && heroEquip[1][1] < heroArmorCosts.length && money >= heroArmorCosts[heroEquip[1][1]]) {
                            money -= heroArmorCosts[heroEquip[1][1]];
                            heroEquip[1][1]++;
                            applyHeroEquip(heroEquip[1][1] + 6);
                            return;
                        }
                        break;
                    }
                    if (forgeCharacter == 1) {
                        if (forgeSlot == 0 && partnerEquip[1][0] < partnerWeaponCosts.length) {
                            if (money >= partnerWeaponCosts[partnerEquip[1][0]]) {
                                money -= partnerWeaponCosts[partnerEquip[1][0]];
                                partnerEquip[1][0]++;
                                applyPartnerEquip(partnerEquip[1][0] - 1);
                                return;
                            }
                            break;
                        }
                        if (forgeSlot == 1 && partnerEquip[1][1] < partnerArmorCosts.length) {
                            if (money >= partnerArmorCosts[partnerEquip[1][1]]) {
                                money -= partnerArmorCosts[partnerEquip[1][1]];
                                partnerEquip[1][1]++;
                                applyPartnerEquip(partnerEquip[1][1] + 6);
                                return;
                            }
                            break;
                        }
                        if (forgeSlot == 2 && partnerEquip[1][2] < partnerAccessoryCosts.length && money >= partnerAccessoryCosts[partnerEquip[1][2]]) {
                            money -= partnerAccessoryCosts[partnerEquip[1][2]];
                            partnerEquip[1][2]++;
                            applyPartnerEquip(partnerEquip[1][2] + 11);
                            return;
                        }
                    }
                    break;
                }
                if (questState[5] != 0) {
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
                if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                    if (keyCode != -1 && keyCode != 50) {
                        if (keyCode != -2 && keyCode != 56 || quizStep != 1) {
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
                // quizScore reaches 4, questState[25] becomes 1, hero equip column 3 becomes 1 and
                // index 15 is applied. The answer resets to 0 for the next question, so 0 is the
                // default.
                if (quizStep >= 3) {
                    state = 2;
                    if (quizAnswer == 0) {
                        quizScore++;
                        if (quizScore >= 4) {
                            questState[25] = 1;
                            heroEquip[1][3] = 1;
                            applyHeroEquip(15);
                        }
                    }
                    quizRounds++;
                    quizAnswer = 0;
                    quizStep = 0;
                    return;
                }
                break;
            case 26:
                // On the slot screen from the title, up picks slot 0, down picks slot 1, and the
                // right soft key returns to state 0. Select loads only a slot that holds a save.
                if (keyCode != -1 && keyCode != 50) {
                    if (keyCode != -2 && keyCode != 56) {
                        if (keyCode == -7) {
                            state = 0;
                            return;
                        }
                        if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                            break;
                        }
                        if (saveSlot == 0 && saveExists[0]) {
                            state = 25;
                        }
                        if (saveSlot == 1 && saveExists[1]) {
                            state = 25;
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
                // for purchaseOption. purchaseFirst is skipped once fullVersion is set, and
                // purchaseThird once extraUnlocked is set.
                if (keyCode == -7) {
                    state = 2;
                    return;
                }
                if (keyCode == -6) {
                    if (purchaseOption == 0) {
                        if (!fullVersion) {
                            purchaseFirst();
                            return;
                        }
                        break;
                    }
                    if (purchaseOption == 1) {
                        purchaseSecond();
                        return;
                    }
                    if (purchaseOption == 2 && !extraUnlocked) {
                        purchaseThird();
                        return;
                    }
                }
                break;
            case 28:
                // The right soft key returns to the map and clears popupShown. The left soft key
                // calls the purchase method for map 10, 19, 17, 18 or 27 and does nothing on other
                // maps.
                if (keyCode == -7) {
                    state = 2;
                    popupShown = false;
                    return;
                }
                if (keyCode == -6) {
                    if (mapId == 10) {
                        purchaseForMap10();
                        return;
                    }
                    if (mapId == 19) {
                        purchaseForMap19();
                        return;
                    }
                    if (mapId == 17) {
                        purchaseForMap17();
                        return;
                    }
                    if (mapId == 18) {
                        purchaseForMap18();
                        return;
                    }
                    if (mapId == 27) {
                        purchaseForMap27();
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }
}
