/*
 * Runs one turn-based battle screen: every paint call draws a backdrop chosen by stage, then
 * branches on attackPhase and battlePhase to draw menus, move the attacking party member, apply
 * damage to rows of unitStats and hand the turn on. All battle state lives in fields that persist
 * between frames, and the painting code changes counters as it draws, so each repaint moves every
 * animation forward by exactly one step. A resolved hit stores lastDamage, hitFlag, hitKind and
 * attackDir. The end of paintScene reads these through drawDamageNumber, which floats the number
 * and, after five frames, ends the battle if a party value has reached zero. tickUnitTimers runs
 * only when an enemy's HP in column 10 drops to zero, and it turns that enemy's reward into
 * levels.
 */
package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import src.Main;

/**
 * Extends the Nokia FullCanvas so the battle is drawn over the whole display instead of a screen
 * with softkey bars.
 */
public final class BattleCanvas extends FullCanvas implements Runnable {
   public Main game;
   public Thread thread;
   private int frameDelay = 100;
   private int elapsedFrames;
   private boolean running;
   private byte phase;
   private byte mode;
   private byte selectedIndex2;
   private Random random = new Random();
   private byte keyDir;
   private byte frameCounter2 = 0;
   /**
    * Font.getFont(0, 0, 8) asks MIDP for the system face, plain style and small size.
    */
   private static final Font font = Font.getFont(0, 0, 8);
   private RecordStore recordStore;
   /**
    * Starts as a one-byte array holding 1.
    */
   private byte[] saveData = new byte[] {1};
   private boolean finished;
   /**
    * Audio calls in this class run only inside `if (finished)` blocks, so when finished is false
    * no music is started or stopped here.
    */
   private Player musicPlayer = null;
   private Image backgroundImage = null;
   private int score2;
   private byte stage;
   private boolean paused;
   private int score;
   private byte choice;
   private String dialogSubtext;
   private Image[] buttonImages = new Image[2];
   /**
    * Rows are read as pairs scaled by 1000: column 1 moves x and column 0 moves y. For example, an
    * entry of 500 with a step of 30 moves 30 * 500 / 1000 = 15 pixels per frame.
    */
   public static final int[][] speedTable;
   /**
    * flags[5] controls everything about the second party member: its experience, its turn
    * (attackReady = 1), its idle sprite and whether enemies pick their target at random.
    */
   private byte[] flags;
   private Image[] bgFrames;
   private byte actionType;
   private boolean dialogOpen;
   private int selectedIndex;
   private byte attackItemIndex;
   private byte armorIndexOne;
   private byte defenseItemIndex;
   private byte armorIndexTwo;
   /**
    * attackTable is indexed by attackItemIndex and defenseTable by defenseItemIndex. Each adds its
    * entry to the matching member's power in the damage formula.
    */
   private int[] attackTable;
   private int[] armorDefensesOne;
   private int[] defenseTable;
   private int[] armorDefensesTwo;
   /**
    * Indexed by the current level, so it must have an entry for every level up to the cap of 30
    * used in tickUnitTimers.
    */
   private final int[] expRequired;
   private int attackPower;
   private int altAttackPower;
   private int vitality;
   private int altVitality;
   /**
    * Recomputed on each level-up. Its drop to zero or below, checked in drawDamageNumber, ends the
    * battle.
    */
   private int attack;
   /**
    * Recomputed on the second member's level-up. Like attack, a value of zero or below ends the
    * battle in drawDamageNumber.
    */
   private int altHitPoints;
   private int powerLeft;
   private int altPowerLeft;
   private int altPanelWidth;
   private int altPanelHeight;
   private int altPanelX;
   private int altPanelY;
   private int experience;
   private int altExperience;
   private int level;
   private int altLevel;
   private int[][] slotsA;
   private int[][] slotsB;
   private Image[] backgroundSet1;
   private Image[] armorImages;
   private Image[] backIcons;
   private Image[] accessoryImages;
   private Image boyImage;
   private Image endingImage;
   /**
    * Top-level screen state: 0 command menu, 1 a one-frame alternate menu frame, 2 action
    * resolution driven by battlePhase, 3 skill panel, 4 inventory, 5 escape result.
    */
   private byte attackPhase;
   /**
    * Whose turn it is: 0 for the first party member (attack values, slotsA), 1 for the second (alt
    * values, slotsB).
    */
   private byte attackReady;
   /**
    * Menu cursor. While attackPhase is 0 it indexes the four command labels, so it must stay
    * within 0..3.
    */
   private byte attackStep;
   private byte attackFrames;
   private byte cycleCount;
   /**
    * 1 means the escape succeeded. Any other value makes attackPhase 5 show the failure message.
    */
   private int escapeResult;
   /**
    * Counts the frames the escape message has been shown. Both outcomes act once it reaches 10 and
    * then reset it to 0.
    */
   private byte choiceIndex;
   /**
    * Number of enemies still standing. Each defeat lowers it, and reaching zero switches
    * battlePhase to 4 (victory).
    */
   private int enemyCount2;
   private int actionType2;
   /**
    * Row of unitStats that gets its action set up in battlePhase 3 when two enemies remain. A
    * failed escape resets it to 0.
    */
   private byte enemyWait;
   private byte creditsState;
   private byte creditsIndex;
   /**
    * Screen position of the first member's attack sprite. Each frame of battlePhase 2 moves it
    * toward the target until it passes a threshold.
    */
   private int cannonX;
   private int cannonY;
   private int leftX;
   private int leftY;
   /**
    * One row per enemy. Columns as used here: 0 and 1 screen position, 2 set to -1 on removal, 9
    * behaviour type, 10 HP, 13 defence, 15 experience reward, 16 reset when an action starts, 18
    * action state, 19 chosen target, 22 the row that becomes activeUnit after this one falls.
    */
   private int[][] unitStats;
   private byte hitCount;
   private byte animFrame2;
   private boolean hitFlag;
   private byte attackDir;
   /**
    * Frame of the floating damage number, 0..4. Each frame raises the text 5 pixels.
    */
   private byte damageFrame;
   /**
    * Chooses which value and position drawDamageNumber uses: 0 costTotal, 1 enemyDamageNumber, 2
    * lastDamage over an enemy.
    */
   private byte hitKind;
   private int enemyDamageNumber;
   private int costTotal;
   private int lastDamage;
   private int burstCount;
   /**
    * Sub-state of attackPhase 2: 0 slide-out, 1 and 6 target marker, 2 attack animation and hit, 3
    * enemies choose actions, 4 victory banner, 5 skill or item animation, 7 absorb result.
    */
   private byte battlePhase;
   /**
    * Row of unitStats currently targeted, 0 or 1. It also decides the attack path and where the
    * damage number appears.
    */
   private byte activeUnit;
   /**
    * Slide counter. It drops by 8 per frame in battlePhase 0 and climbs back by 8 per frame while
    * the menu is shown.
    */
   private int bonusPoints;
   private byte actionTimer;
   private Image shadowImage;
   private byte effectFrameIndex;
   private boolean effectActive;
   private int targetX2;
   private int targetY2;
   /**
    * How many copies of the hit effect drawEffectFrames stacks, 45 pixels apart. Every assignment
    * here sets it to 1.
    */
   private byte achievementState;
   private byte achievementIndex;
   /**
    * Three rows. Column 2 of every row is set to -1 whenever the second member's turn ends.
    */
   private int[][] battleTable;
   private boolean damageDealt;
   private int bonusScore;
   /**
    * Cleared on any level-up so other code can tell the stats have changed.
    */
   private boolean statsUnchanged;

   /**
    * Draws the floating damage number for the current hit and advances its five-frame lifetime. It
    * is called once per paint while hitFlag is set.
    */
   private void drawDamageNumber(Graphics graphics, byte dmgIndex, byte enemyIndex) {
      // Kind 0 and kind 1 have fixed anchors. Kind 2 places the number over the enemy row given by
      // enemyIndex.
      if(dmgIndex == 0) {
         // The y position falls 5 pixels per frame. From 115 it reads 115, 110, 105, 100, 95 over
         // frames 0..4.
         drawOutlinedText(graphics, (new StringBuffer("-")).append(costTotal).toString(), 125, 115 - this.damageFrame * 5, 197, 113, 2, 255, 255, 255);
      } else if(dmgIndex == 1) {
         drawOutlinedText(graphics, (new StringBuffer("-")).append(enemyDamageNumber).toString(), 120, 52 - this.damageFrame * 5, 197, 113, 2, 255, 255, 255);
      } else if(dmgIndex == 2) {
         int textY = 0;
         // Rows 0 and 1 sit at y 60 and 111. Any other enemyIndex leaves textY at 0, so the number
         // would draw at the top edge.
         if(enemyIndex == 0) {
            textY = 60;
         } else if(enemyIndex == 1) {
            textY = 111;
         }

         drawOutlinedText(graphics, (new StringBuffer("-")).append(lastDamage).toString(), 30, textY - this.damageFrame * 5, 197, 113, 2, 255, 255, 255);
      }

      ++this.damageFrame;
      // Five frames have been shown (0..4), so the number is retired. The battle-over check
      // happens only at this point, which lets the last hit's number finish before the phase
      // changes.
      if(this.damageFrame > 4) {
         this.hitFlag = false;
         this.damageFrame = 0;
         // Either party value reaching zero or below sends the top-level phase to 3.
         if(this.altHitPoints <= 0 || this.attack <= 0) {
            this.phase = 3;
            if(this.finished) {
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
         this.creditsState = 1;
         this.experience = 0;
         ++this.level;
         // Uses vitality before its +2 below. With vitality 4 and armour defence 3 this gives 10 +
         // 40 + 18 = 68.
         this.attack = 10 + 10 * this.vitality + 6 * this.armorDefensesOne[this.armorIndexOne];
         this.altPanelWidth = this.attack;
         this.attackPower += 3;
         this.vitality += 2;
         if(this.level >= 10) {
            // The gain grows from 10 to 20 from level 10 onward. Because altPanelX is then set to
            // the new value, the increases add up across level-ups.
            this.powerLeft = this.altPanelX + 20;
         } else {
            this.powerLeft = this.altPanelX + 10;
         }

         this.altPanelX = this.powerLeft;
         this.statsUnchanged = false;
      }

      // The second member gains experience from the same kill only when flags[5] is set.
      if(this.flags[5] != 0) {
         this.altExperience += this.unitStats[this.activeUnit][15];
         if(this.altExperience >= this.expRequired[this.altLevel] && this.altLevel < 30) {
            this.creditsIndex = 1;
            this.altExperience = 0;
            ++this.altLevel;
            // Same shape as the first member's formula with smaller constants. With altVitality 4
            // and armour defence 3 this gives 9 + 36 + 18 = 63.
            this.altHitPoints = 9 + 9 * this.altVitality + 6 * this.armorDefensesTwo[this.armorIndexTwo];
            this.altPanelHeight = this.altHitPoints;
            this.altAttackPower += 2;
            this.altVitality += 2;
            if(this.altLevel >= 10) {
               // The step doubles from 20 to 40 from level 10 onward, and it accumulates through
               // altPanelY just like the first member's.
               this.altPowerLeft = this.altPanelY + 40;
            } else {
               this.altPowerLeft = this.altPanelY + 20;
            }

            this.altPanelY = this.altPowerLeft;
            this.statsUnchanged = false;
         }
      }

   }

   /**
    * Plays the two-frame hit effect at the given point, one step per call. The second call clears
    * effectActive, so the effect shows for exactly two paints.
    */
   private void drawEffectFrames(Graphics graphics, int cpEffectX, int cpEffectY) {
      int yOffset;
      int x = yOffset = 0;
      // The first call switches to image 1, offset (12, 15). The second call switches back to
      // image 0 with no offset and ends the effect. The index is changed before drawing, so the
      // image drawn is the new one.
      if(this.effectFrameIndex == 0) {
         x = 12;
         yOffset = 15;
         this.effectFrameIndex = 1;
      } else if(this.effectFrameIndex == 1) {
         x = 0;
         yOffset = 0;
         this.effectActive = false;
         this.effectFrameIndex = 0;
      }

      // Anchor 20 is the MIDP TOP | LEFT anchor, which is used for every drawImage in this class.
      for(int i = 0; i < this.achievementState; ++i) {
         Image cpEffectImage = this.buttonImages[this.effectFrameIndex];
         int y = 45;
         graphics.drawImage(cpEffectImage, cpEffectX + x, cpEffectY + yOffset + i * y, 20);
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
         graphics.drawImage(this.backgroundSet1[0], 0, 0, 20);

         // Seven 32-pixel tiles cover 224 pixels, which is enough to span the 208-pixel width used
         // by the clip resets below.
         for(int i = 0; i < 7; ++i) {
            graphics.drawImage(this.backgroundSet1[1], i * 32, 64, 20);
         }

         graphics.drawImage(this.backgroundSet1[2], -2, -2, 20);
         graphics.drawImage(this.backgroundSet1[3], 178, 104, 20);
         graphics.drawImage(this.backgroundSet1[3], 45, 178, 20);
         break;
      case 9:
      case 10:
      case 17:
      case 18:
         // Each pass draws two copies 30 pixels apart, so tiles land every 30 pixels starting at
         // -30.
         for(int i = 0; i < 4; ++i) {
            graphics.drawImage(this.backgroundSet1[2], i * 60, 0, 20);
            graphics.drawImage(this.backgroundSet1[2], -30 + i * 60, 0, 20);
         }

         for(int i = 0; i < 7; ++i) {
            graphics.drawImage(this.armorImages[2], i * 32, 64, 20);
         }

         graphics.drawImage(this.armorImages[0], 5, 43, 20);
         graphics.drawImage(this.armorImages[0], 65, 43, 20);
         graphics.drawImage(this.armorImages[0], 135, 43, 20);

         for(int i = 0; i < 3; ++i) {
            graphics.drawImage(this.armorImages[1], 24, 31 - i * 16, 20);
            graphics.drawImage(this.armorImages[1], 84, 31 - i * 16, 20);
            graphics.drawImage(this.armorImages[1], 154, 31 - i * 16, 20);
         }

         for(int i = 0; i < 5; ++i) {
            graphics.drawImage(this.armorImages[3], i * 39, 175, 20);
         }
         break;
      case 20:
      case 24:
      case 25:
         for(int i = 0; i < 5; ++i) {
            graphics.drawImage(this.accessoryImages[0], i * 48, 0, 20);
         }

         for(int i = 0; i < 7; ++i) {
            graphics.drawImage(this.accessoryImages[1], i * 32, 64, 20);
         }

         graphics.drawImage(this.accessoryImages[2], 69, 85, 20);
         graphics.drawImage(this.accessoryImages[2], 168, 188, 20);
         break;
      case 23:
      case 26:
      case 27:
         graphics.drawImage(this.backIcons[0], 0, 0, 20);

         for(int i = 0; i < 7; ++i) {
            graphics.drawImage(this.backIcons[1], i * 32, 64, 20);
         }

         graphics.drawImage(this.backIcons[2], 5, 75, 20);
         graphics.drawImage(this.backIcons[3], 69, 178, 20);
         break;
      default:
         break;
      }

      // Sprites are drawn after the backdrop and before the UI, so menus and numbers cover them.
      this.drawSprites2(graphics);
      // Command labels for attack, magic, items and escape, indexed by attackStep.
      String[] labels = new String[]{"攻　击", "魔　法", "物　品", "逃　跑"};
      switch(this.attackPhase) {
      case 0:
         graphics.drawImage(this.bgFrames[0], 0, 176, 20);
         this.drawBar(graphics, -26, 148);
         this.drawBar(graphics, 40, 187);
         this.drawGauge(graphics, 27, 158, 2);
         // Shows the label for the highlighted command only.
         this.drawOutlinedText(graphics, labels[this.attackStep], 41, 164, 197, 113, 2, 255, 255, 255);
         this.drawUpgradePanel(graphics, 80, 100, 90, 60, (byte)1, (byte)0);
         // Undoes the battlePhase 0 slide in steps of 8. From -56 it reaches 0 in seven frames.
         if(this.bonusPoints < 0) {
            this.bonusPoints += 8;
         }

         this.drawStatusBars(graphics);
         // Puts the turn marker beside whichever member's turn it is.
         if(this.attackReady == 0) {
            graphics.drawImage(this.backgroundImage, 121, 120, 20);
         } else if(this.attackReady == 1) {
            graphics.drawImage(this.backgroundImage, 113, 62, 20);
         }
         break;
      case 1:
         graphics.drawImage(this.bgFrames[0], 0, 180, 20);
         graphics.drawImage(this.bgFrames[1], 12, 192, 20);
         this.drawBar(graphics, 0, 153);
         this.drawBar(graphics, 30, 198);
         // attackPhase 1 resets itself, so the alternate menu frame appears for a single paint
         // before the normal menu comes back.
         this.attackPhase = 0;
         this.drawUpgradePanel(graphics, 80, 100, 90, 60, (byte)1, (byte)0);
         if(this.bonusPoints < 0) {
            this.bonusPoints += 8;
         }

         this.drawStatusBars(graphics);
         if(this.attackReady == 0) {
            graphics.drawImage(this.backgroundImage, 121, 120, 20);
         } else if(this.attackReady == 1) {
            graphics.drawImage(this.backgroundImage, 113, 62, 20);
         }
         break;
      case 2:
         switch(this.battlePhase) {
         case 0:
            // Seven frames of -8 take the counter from 0 to -56, which passes -55 and moves on to
            // the target marker.
            this.bonusPoints -= 8;
            if(this.bonusPoints <= -55) {
               this.battlePhase = 1;
            }

            this.drawStatusBars(graphics);
            this.drawUpgradePanel(graphics, 80, 100, 90, 60, (byte)1, (byte)0);
            break;
         case 1: {
            int shiftX = 0;
            int shiftY = 0;
            // The marker sits 9 pixels right of and 13 pixels above the targeted enemy.
            int markerX = this.unitStats[this.activeUnit][0] + 9;
            int markerY = this.unitStats[this.activeUnit][1] - 13;
            graphics.drawImage(this.backgroundImage, markerX, markerY, 20);
            this.drawUpgradePanel(graphics, 80, 100, 90, 60, (byte)1, (byte)0);
            break;
         }
         case 2:
            if(this.activeUnit == 0) {
               // The first member's attack: a 5-frame wind-up, then a move toward the target, then
               // a three-step strike that applies damage.
               if(this.attackReady == 0) {
                  ++this.achievementIndex;
                  // boyImage is read as a sheet of 80x82 cells. The clip window picks one cell,
                  // and the negative offsets shift the wanted cell into it: -240, -82 shows column
                  // 3 of row 1.
                  graphics.setClip(this.cannonX, this.cannonY, 80, 82);
                  if(this.achievementIndex <= 5) {
                     graphics.drawImage(this.boyImage, this.cannonX - 240, this.cannonY - 82, 20);
                  } else if(this.cannonX > 30 && this.cannonY > 70) {
                     graphics.drawImage(this.boyImage, this.cannonX - 160, this.cannonY - 82, 20);
                     if(this.actionType2 == 2) {
                        this.cannonX -= 30 * speedTable[4][1] / 1000;
                        this.cannonY -= 30 * speedTable[4][0] / 1000;
                     } else if(this.actionType2 == 1) {
                        this.cannonX -= 30 * speedTable[7][1] / 1000;
                        this.cannonY -= 30 * speedTable[7][0] / 1000;
                     }
                  } else {
                     ++this.attackFrames;
                     this.effectActive = true;
                     this.achievementState = 1;
                     this.targetX2 = this.unitStats[this.activeUnit][0] - 7;
                     this.targetY2 = this.unitStats[this.activeUnit][1];
                     graphics.drawImage(this.boyImage, this.cannonX - this.burstCount * 80, this.cannonY, 20);
                     // The strike cell moves every other frame. burstCount 0, 1 and 2 show columns
                     // 0..2 of row 0, and reaching 3 triggers the hit.
                     if(this.achievementIndex % 2 == 0) {
                        ++this.burstCount;
                     }

                     if(this.burstCount >= 3) {
                        this.burstCount = 0;
                        int extraDamage = 0;
                        int damage;
                        // Base damage is power plus weapon minus enemy defence, and it is never
                        // below 1. For example, 25 + 8 - 20 = 13, while 5 + 2 - 20 gives 1.
                        if(this.attackPower + this.attackTable[this.attackItemIndex] - this.unitStats[this.activeUnit][13] < 1) {
                           damage = 1;
                        } else {
                           damage = this.attackPower + this.attackTable[this.attackItemIndex] - this.unitStats[this.activeUnit][13];
                        }

                        // HP also loses randomBelow(attackPower / 10) extra, but lastDamage, which
                        // is what the number shows, stores only the base value.
                        this.unitStats[this.activeUnit][10] -= damage + this.randomBelow(this.attackPower / 10);
                        this.lastDamage = damage;
                        this.hitFlag = true;
                        this.attackDir = 0;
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

                           --this.enemyCount2;
                           // The last enemy falling goes straight to the victory banner, with
                           // music 4 when audio is on.
                           if(this.enemyCount2 <= 0) {
                              this.battlePhase = 4;
                              if(this.finished) {
                                 this.stopMusic();
                                 this.playMusic(4);
                              }
                           } else {
                              // With a second member the turn passes to it through the command
                              // menu. Otherwise the enemies act next.
                              if(this.flags[5] != 0) {
                                 this.attackReady = 1;
                                 if(this.enemyCount2 > 0) {
                                    this.attackPhase = 0;
                                 }

                                 this.actionTimer = 0;
                              } else {
                                 this.battlePhase = 3;
                              }

                              this.attackStep = 0;
                           }
                        } else {
                           if(this.flags[5] != 0) {
                              this.attackReady = 1;
                              if(this.enemyCount2 > 0) {
                                 this.attackPhase = 0;
                              }

                              this.actionTimer = 0;
                           } else {
                              this.battlePhase = 3;
                           }

                           this.attackStep = 0;
                        }

                        this.attackFrames = 0;
                     }
                  }

                  // During the first member's attack, the second member stands idle in cell 0 of
                  // endingImage at a fixed spot.
                  if(this.flags[5] != 0) {
                     graphics.drawImage(this.shadowImage, 111, 112, 20);
                     graphics.setClip(90, 60, 52, 56);
                     graphics.drawImage(this.endingImage, 90, 60, 20);
                  }
               } else if(this.attackReady == 1) {
                  ++this.actionTimer;
                  graphics.drawImage(this.shadowImage, 111, 112, 20);
                  // endingImage is read as 52x56 cells. Drawing 104 pixels left of the clip shows
                  // the third cell.
                  graphics.setClip(this.leftX, this.leftY, 52, 56);
                  graphics.drawImage(this.endingImage, this.leftX - 104, this.leftY, 20);
                  // On the eighth frame the hit resolves. The enemy turn always follows, because
                  // battlePhase becomes 3 here whether or not the enemy survives.
                  if(this.actionTimer >= 8) {
                     this.effectActive = true;
                     this.achievementState = 1;
                     this.targetX2 = this.unitStats[this.activeUnit][0] - 7;
                     this.targetY2 = this.unitStats[this.activeUnit][1];

                     for(int i = 0; i < 3; ++i) {
                        this.battleTable[i][2] = -1;
                     }

                     this.battlePhase = 3;
                     int damage;
                     // Same formula as the first member's, using altAttackPower and the
                     // defenseTable entry, with a minimum of 1.
                     if(this.altAttackPower + this.defenseTable[this.defenseItemIndex] - this.unitStats[this.activeUnit][13] < 1) {
                        damage = 1;
                     } else {
                        damage = this.altAttackPower + this.defenseTable[this.defenseItemIndex] - this.unitStats[this.activeUnit][13];
                     }

                     this.unitStats[this.activeUnit][10] -= damage + this.randomBelow(this.altAttackPower / 10);
                     this.lastDamage = damage;
                     this.hitFlag = true;
                     this.attackDir = 0;
                     this.hitKind = 2;
                     if(this.unitStats[this.activeUnit][10] <= 0) {
                        this.tickUnitTimers();
                        this.unitStats[this.activeUnit][2] = -1;
                        if(this.unitStats[this.activeUnit][22] == 0) {
                           this.activeUnit = 1;
                        } else if(this.unitStats[this.activeUnit][22] == 1) {
                           this.activeUnit = 0;
                        }

                        --this.enemyCount2;
                        if(this.enemyCount2 <= 0) {
                           this.battlePhase = 4;
                           if(this.finished) {
                              this.stopMusic();
                              this.playMusic(4);
                           }
                        }
                     }

                     this.attackFrames = 0;
                  } else {
                     if(this.actionTimer > 6) {
                        ++this.attackFrames;
                     }

                     this.spawnEffect(1, this.leftX, this.leftY + 15, 0, 0, 0, 3, 14, 14);
                     this.spawnEffect(0, 208, 0, -30, 15, 0, 0, 32, 37);
                  }

                  // The clip is reset before drawing the shadow. The first member is then drawn
                  // idle: image at (80, 18) with clip at (80, 100) shows the cell at (0, 82).
                  graphics.setClip(0, 0, 208, 208);
                  graphics.drawImage(this.shadowImage, 114, 169, 20);
                  graphics.setClip(80, 100, 80, 82);
                  graphics.drawImage(this.boyImage, 80, 18, 20);
               }
            } else if(this.activeUnit == 1) {
               if(this.attackReady == 0) {
                  ++this.achievementIndex;
                  graphics.setClip(this.cannonX, this.cannonY, 80, 82);
                  if(this.achievementIndex <= 5) {
                     graphics.drawImage(this.boyImage, this.cannonX - 240, this.cannonY - 82, 20);
                  } else if(this.cannonX > 20) {
                     graphics.drawImage(this.boyImage, this.cannonX - 160, this.cannonY - 82, 20);
                     this.cannonX -= 25;
                  } else {
                     ++this.attackFrames;
                     this.effectActive = true;
                     this.achievementState = 1;
                     this.targetX2 = this.unitStats[this.activeUnit][0] - 7;
                     this.targetY2 = this.unitStats[this.activeUnit][1];
                     graphics.drawImage(this.boyImage, this.cannonX - this.burstCount * 80, this.cannonY, 20);
                     if(this.achievementIndex % 2 == 0) {
                        ++this.burstCount;
                     }

                     if(this.burstCount >= 3) {
                        this.burstCount = 0;
                        int extraDamage = 0;
                        int damage;
                        if(this.attackPower + this.attackTable[this.attackItemIndex] - this.unitStats[this.activeUnit][13] < 1) {
                           damage = 1;
                        } else {
                           damage = this.attackPower + this.attackTable[this.attackItemIndex] - this.unitStats[this.activeUnit][13];
                        }

                        this.unitStats[this.activeUnit][10] -= damage + this.randomBelow(this.attackPower / 10);
                        this.lastDamage = damage;
                        this.hitFlag = true;
                        this.attackDir = 1;
                        this.hitKind = 2;
                        if(this.unitStats[this.activeUnit][10] <= 0) {
                           this.tickUnitTimers();
                           this.unitStats[this.activeUnit][2] = -1;
                           if(this.unitStats[this.activeUnit][22] == 0) {
                              this.activeUnit = 1;
                           } else if(this.unitStats[this.activeUnit][22] == 1) {
                              this.activeUnit = 0;
                           }

                           --this.enemyCount2;
                           if(this.enemyCount2 <= 0) {
                              this.battlePhase = 4;
                              if(this.finished) {
                                 this.stopMusic();
                                 this.playMusic(4);
                              }
                           } else {
                              if(this.flags[5] != 0) {
                                 this.attackReady = 1;
                                 if(this.enemyCount2 > 0) {
                                    this.attackPhase = 0;
                                 }

                                 this.actionTimer = 0;
                              } else {
                                 this.battlePhase = 3;
                              }

                              this.attackStep = 0;
                           }
                        } else {
                           if(this.flags[5] != 0) {
                              this.attackReady = 1;
                              if(this.enemyCount2 > 0) {
                                 this.attackPhase = 0;
                              }

                              this.actionTimer = 0;
                           } else {
                              this.battlePhase = 3;
                           }

                           this.attackStep = 0;
                        }

                        this.attackFrames = 0;
                     }
                  }

                  if(this.flags[5] != 0) {
                     graphics.drawImage(this.shadowImage, 111, 112, 20);
                     graphics.setClip(90, 60, 52, 56);
                     graphics.drawImage(this.endingImage, 90, 60, 20);
                  }
               } else if(this.attackReady == 1) {
                  graphics.drawImage(this.shadowImage, 111, 112, 20);
                  ++this.actionTimer;
                  graphics.setClip(this.leftX, this.leftY, 52, 56);
                  graphics.drawImage(this.endingImage, this.leftX - 104, this.leftY, 20);
                  if(this.actionTimer >= 8) {
                     this.effectActive = true;
                     this.achievementState = 1;
                     this.targetX2 = this.unitStats[this.activeUnit][0] - 7;
                     this.targetY2 = this.unitStats[this.activeUnit][1];

                     for(int i = 0; i < 3; ++i) {
                        this.battleTable[i][2] = -1;
                     }

                     this.battlePhase = 3;
                     int damage;
                     if(this.altAttackPower + this.defenseTable[this.defenseItemIndex] - this.unitStats[this.activeUnit][13] < 1) {
                        damage = 1;
                     } else {
                        damage = this.altAttackPower + this.defenseTable[this.defenseItemIndex] - this.unitStats[this.activeUnit][13];
                     }

                     this.unitStats[this.activeUnit][10] -= damage + this.randomBelow(this.altAttackPower / 10);
                     this.lastDamage = damage;
                     this.hitFlag = true;
                     this.attackDir = 1;
                     this.hitKind = 2;
                     if(this.unitStats[this.activeUnit][10] <= 0) {
                        this.tickUnitTimers();
                        this.unitStats[this.activeUnit][2] = -1;
                        if(this.unitStats[this.activeUnit][22] == 0) {
                           this.activeUnit = 1;
                        } else if(this.unitStats[this.activeUnit][22] == 1) {
                           this.activeUnit = 0;
                        }

                        --this.enemyCount2;
                        if(this.enemyCount2 <= 0) {
                           this.battlePhase = 4;
                           if(this.finished) {
                              this.stopMusic();
                              this.playMusic(4);
                           }
                        }
                     }

                     this.attackFrames = 0;
                  } else {
                     ++this.attackFrames;
                     this.spawnEffect(1, this.leftX, this.leftY + 15, 0, 0, 0, 3, 14, 14);
                     this.spawnEffect(0, 208, 0, -30, 22, 0, 0, 32, 37);
                  }

                  graphics.setClip(0, 0, 208, 208);
                  graphics.drawImage(this.shadowImage, 114, 169, 20);
                  graphics.setClip(80, 100, 80, 82);
                  graphics.drawImage(this.boyImage, 80, 18, 20);
               }
            }
            break;
         case 3:
            // With one enemy left, each row not marked removed sets up its own action. With two,
            // only the row in enemyWait does.
            if(this.enemyCount2 == 1) {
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
                              int roll;
                              // Types 5 and 9 take state 3 when randomBelow(4) returns 1, and
                              // state 1 otherwise.
                              if((roll = this.randomBelow(4)) == 1) {
                                 this.unitStats[i][18] = 3;
                              } else {
                                 this.unitStats[i][18] = 1;
                              }

                              this.animFrame2 = 0;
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
                           // Java groups this as (type != 12 && actionType2 == 1) || type != 3. So
                           // every type except 3 takes state 1, and type 3 rolls for state 3 only
                           // when actionType2 is not 1.
                           if(this.unitStats[i][9] != 12 && this.actionType2 == 1 || this.unitStats[i][9] != 3) {
                              this.unitStats[i][18] = 1;
                           } else {
                              int roll;
                              if((roll = this.randomBelow(4)) == 1) {
                                 this.unitStats[i][18] = 3;
                                 this.hitCount = 0;
                              } else {
                                 this.unitStats[i][18] = 1;
                                 // hitCount starts at 0 for state 3 and at 6 for state 1.
                                 this.hitCount = 6;
                              }

                              this.animFrame2 = 0;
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
            } else if(this.enemyCount2 == 2) {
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
                        int roll;
                        if((roll = this.randomBelow(4)) == 1) {
                           this.unitStats[this.enemyWait][18] = 3;
                        } else {
                           this.unitStats[this.enemyWait][18] = 1;
                        }

                        this.animFrame2 = 0;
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
                     if(this.unitStats[this.enemyWait][9] != 12 && this.actionType2 == 1 || this.unitStats[this.enemyWait][9] != 3) {
                        this.unitStats[this.enemyWait][18] = 1;
                     } else {
                        int roll;
                        if((roll = this.randomBelow(4)) == 1) {
                           this.unitStats[this.enemyWait][18] = 3;
                           this.hitCount = 0;
                        } else {
                           this.unitStats[this.enemyWait][18] = 1;
                           this.hitCount = 6;
                        }

                        this.animFrame2 = 0;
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

            this.drawUpgradePanel(graphics, 80, 100, 90, 60, (byte)1, (byte)0);
            break;
         case 4:
            this.drawUpgradePanel(graphics, 80, 100, 90, 60, (byte)1, (byte)0);
            // Three nested rectangles form a 3-pixel border, and the fill inside it carries the
            // victory text.
            graphics.setColor(80, 68, 41);
            graphics.drawRect(0, 94, 208, 40);
            graphics.drawRect(1, 95, 206, 38);
            graphics.drawRect(2, 96, 204, 36);
            graphics.setColor(236, 197, 124);
            graphics.fillRect(3, 97, 203, 35);
            graphics.setColor(81, 0, 0);
            graphics.drawString("战斗胜利", 50, 104, 20);
            break;
         case 5:
            // Skill and item animations. Column 3 of the chosen slot is the kind and column 2 the
            // id, and together they pick the painter.
            if(this.activeUnit == 0) {
               if(this.attackReady == 0) {
                  // The second member's idle sprite is hidden while kind 1 or id 7 plays.
                  if(this.flags[5] != 0 && this.slotsA[this.selectedIndex][3] != 1 && this.slotsA[this.selectedIndex][2] != 7) {
                     graphics.drawImage(this.shadowImage, 111, 112, 20);
                     graphics.setClip(90, 60, 52, 56);
                     graphics.drawImage(this.endingImage, 90, 60, 20);
                     graphics.setClip(0, 0, 208, 208);
                  }

                  switch(this.slotsA[this.selectedIndex][3]) {
                  case 0:
                     // Kind 0: ids 1–2, 3–6 and 7 or above each have their own painter. Id 0 draws
                     // nothing.
                     if(this.slotsA[this.selectedIndex][2] != 1 && this.slotsA[this.selectedIndex][2] != 2) {
                        if(this.slotsA[this.selectedIndex][2] != 3 && this.slotsA[this.selectedIndex][2] != 4 && this.slotsA[this.selectedIndex][2] != 5 && this.slotsA[this.selectedIndex][2] != 6) {
                           if(this.slotsA[this.selectedIndex][2] >= 7) {
                              this.paintAttack2(graphics);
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
               } else if(this.attackReady == 1) {
                  // On the second member's turn, the first member is drawn idle with the same cell
                  // selection as in battlePhase 2.
                  graphics.drawImage(this.shadowImage, 114, 169, 20);
                  graphics.setClip(80, 100, 80, 82);
                  graphics.drawImage(this.boyImage, 80, 18, 20);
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
               // Same dispatch as for row 0, except kind 3 is not handled. The idle second member
               // is drawn after the effect instead of before it.
               if(this.attackReady == 0) {
                  switch(this.slotsA[this.selectedIndex][3]) {
                  case 0:
                     if(this.slotsA[this.selectedIndex][2] != 1 && this.slotsA[this.selectedIndex][2] != 2) {
                        if(this.slotsA[this.selectedIndex][2] != 3 && this.slotsA[this.selectedIndex][2] != 4 && this.slotsA[this.selectedIndex][2] != 5 && this.slotsA[this.selectedIndex][2] != 6) {
                           if(this.slotsA[this.selectedIndex][2] >= 7) {
                              this.paintAttack2(graphics);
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
                  default:
                     break;
                  }

                  if(this.flags[5] != 0 && this.slotsA[this.selectedIndex][3] != 1 && this.slotsA[this.selectedIndex][2] != 7) {
                     graphics.drawImage(this.shadowImage, 111, 112, 20);
                     graphics.setClip(90, 60, 52, 56);
                     graphics.drawImage(this.endingImage, 90, 60, 20);
                  }
               } else if(this.attackReady == 1) {
                  graphics.drawImage(this.shadowImage, 114, 169, 20);
                  graphics.setClip(80, 100, 80, 82);
                  graphics.drawImage(this.boyImage, 80, 18, 20);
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
            int shiftX = 0;
            int shiftY = 0;
            int markerX = this.unitStats[this.activeUnit][0] + 9;
            int markerY = this.unitStats[this.activeUnit][1] - 13;
            graphics.drawImage(this.backgroundImage, markerX, markerY, 20);
            this.drawUpgradePanel(graphics, 80, 100, 90, 60, (byte)1, (byte)0);
            break;
         }
         case 7:
            this.drawUpgradePanel(graphics, 80, 100, 90, 60, (byte)1, (byte)0);
            graphics.setColor(80, 68, 41);
            graphics.drawRect(0, 94, 208, 40);
            graphics.drawRect(1, 95, 206, 38);
            graphics.drawRect(2, 96, 204, 36);
            graphics.setColor(236, 197, 124);
            graphics.fillRect(3, 97, 203, 35);
            graphics.setColor(81, 0, 0);
            // Result of an absorb: on success it also shows the number of soul crystals gained
            // from bonusScore.
            if(this.damageDealt) {
               graphics.drawString("吸取成功", 50, 96, 20);
               graphics.drawString((new StringBuffer("获得魂晶 ")).append(this.bonusScore).toString(), 50, 115, 20);
            } else {
               graphics.drawString("吸取失败", 50, 104, 20);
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
         this.drawUpgradePanel(graphics, 80, 100, 90, 60, (byte)1, (byte)0);
         this.drawSkillPanel(graphics);
         break;
      case 4:
         this.paintInventory(graphics);
         // The target picker covers the inventory. actionType 0 or 1 highlights the left or right
         // name, which sit in 42-pixel-wide cells.
         if(this.dialogOpen) {
            graphics.setColor(80, 68, 41);
            graphics.drawRect(59, 89, 90, 30);
            graphics.drawRect(60, 90, 88, 28);
            graphics.drawRect(61, 91, 86, 26);
            graphics.setColor(236, 197, 124);
            graphics.fillRect(62, 92, 85, 24);
            graphics.setColor(198, 131, 19);
            graphics.fillRect(62 + this.actionType * 42, 92, 43, 25);
            graphics.setColor(81, 0, 0);
            graphics.drawString("雷 特", 65, 95, 20);
            graphics.drawString("露 娜", 109, 95, 20);
         }
         break;
      case 5:
         this.drawUpgradePanel(graphics, 80, 100, 90, 60, (byte)1, (byte)0);
         graphics.setColor(80, 68, 41);
         graphics.drawRect(0, 94, 208, 40);
         graphics.drawRect(1, 95, 206, 38);
         graphics.drawRect(2, 96, 204, 36);
         graphics.setColor(236, 197, 124);
         graphics.fillRect(3, 97, 203, 35);
         graphics.setColor(81, 0, 0);
         // Both outcomes keep the message up for 10 frames, counted by choiceIndex, before acting.
         if(this.escapeResult == 1) {
            graphics.drawString("逃跑成功", 50, 104, 20);
            ++this.choiceIndex;
            if(this.choiceIndex >= 10) {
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
                  if(this.finished) {
                     this.stopMusic();
                     this.playMusic(1);
                  }
                  break;
               case 20:
               case 23:
               case 24:
               case 25:
               case 26:
                  if(this.finished) {
                     this.stopMusic();
                     this.playMusic(2);
                  }
                  break;
               case 27:
                  if(this.finished) {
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

               this.attackStep = 0;
               this.cycleCount = 0;
               this.attackPhase = 0;
               this.choiceIndex = 0;
               this.escapeResult = 0;
            }
         } else {
            graphics.drawString("逃跑失败", 50, 104, 20);
            ++this.choiceIndex;
            if(this.choiceIndex >= 10) {
               // A failed escape by the first member passes the turn to the second member if
               // present, or else to the enemies. A failure by the second member always goes to
               // the enemies.
               if(this.attackReady == 0) {
                  if(this.flags[5] != 0) {
                     this.attackReady = 1;
                     if(this.enemyCount2 > 0) {
                        this.attackPhase = 0;
                     }

                     this.actionTimer = 0;
                  } else {
                     this.attackPhase = 2;
                     this.battlePhase = 3;
                  }

                  this.attackStep = 0;
               } else if(this.attackReady == 1) {
                  for(int i = 0; i < 3; ++i) {
                     this.battleTable[i][2] = -1;
                  }

                  this.attackPhase = 2;
                  this.battlePhase = 3;
               }

               // enemyWait is reset so the enemy in row 0 acts first.
               this.enemyWait = 0;
               this.attackStep = 0;
               this.escapeResult = 0;
               this.choiceIndex = 0;
            }
         }
         break;
      default:
         break;
      }

      // The damage number is drawn after the clip reset and all UI, so it appears on top. hitKind
      // picks which value is shown and attackDir picks the enemy row.
      if(this.hitFlag) {
         this.drawDamageNumber(graphics, this.hitKind, this.attackDir);
      }

      // The hit effect is drawn last and advances one of its two frames on each paint.
      if(this.effectActive) {
         this.drawEffectFrames(graphics, this.targetX2, this.targetY2);
      }

   }
}
