/*
 * Draws up to two battle units every call and runs each unit's attack as a small per-tick state
 * machine. All per-unit state lives in one row of units: column 18 is the state (0 idle, 1 wind-up
 * or walk-in, 2 strike, 3 special charge) and column 16 is the tick counter that times each step.
 * Sprite kind 0 follows its own idle, wind-up and beam sequence. Every other kind picks a walk-in
 * melee path or a ranged path from column 11. When a blow lands, the code reads the target from
 * column 19, subtracts floored damage from leftHealth or attack, and records the number and kind
 * of hit. It also aims the hit effect at the target and, once every acting unit has finished,
 * zeroes attackPhase, attackStep and attackReady to end the turn. Projectiles and impact visuals
 * go to spawnEffect, so each call to the drawing method is one animation tick and also one step of
 * game logic.
 */
package unnamed;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import src.Main;

/**
 * Full-screen canvas whose battle state is the fields below. The drawing method both reads and
 * changes them, so drawing and battle logic advance together.
 */
public final class BattleCanvas extends FullCanvas implements Runnable {

    public Main main;
    private boolean running;
    private byte selectedIndex2;
    /**
     * Used by the special charge as a blink toggle: it flips on every tick, so the charge overlay
     * shows on every second tick.
     */
    private boolean pressedSoftRight;
    /**
     * Index into cannonDefenseBonus. Total defense against hits on target 1 is cannonDefense plus
     * the bonus at this index.
     */
    private byte cannonDefenseLevel;
    /**
     * Index into leftDefenseBonus. Total defense against hits on target 0 is leftDefense plus the
     * bonus at this index.
     */
    private byte leftDefenseLevel;
    private int [] cannonDefenseBonus;
    private int [] leftDefenseBonus;
    private int cannonDefense;
    private int leftDefense;
    /**
     * Reduced by the damage of every hit on target 1 (column 19 == 1). The same amount is stored
     * in costTotal.
     */
    private int attack;
    /**
     * Reduced by the damage of every hit on target 0 (column 19 == 0). The same amount is stored
     * in enemyDamageNumber.
     */
    private int leftHealth;
    /**
     * Sprite strips indexed by a unit's column 9. Frames are stacked vertically one unit height
     * (column 4) apart, and a frame is chosen by drawing the strip shifted up under a clip.
     */
    private Image[] enemyImages2;
    /**
     * attackPhase, attackReady and attackStep are always zeroed together, when the last acting
     * unit has finished its attack.
     */
    private byte attackPhase;
    private byte attackReady;
    private byte attackStep;
    /**
     * When non-zero and even, the idle draw shifts a unit 2 pixels left for that one draw only.
     */
    private byte shakeTimer;
    /**
     * Number of attacking units. When it is 2, the first unit to finish only sets enemyWait, and
     * the second one ends the turn.
     */
    private int enemyCount2;
    /**
     * Chooses the vertical walk-in step for slot 0. Only the values 1 and 2 set a step; any other
     * value leaves column 6 as it was.
     */
    private int actionType2;
    private byte enemyWait;
    /**
     * Top-left of target 1. Hits on this target are aimed at offsets from it, such as +20,+20 for
     * the hit effect.
     */
    private int cannonX;
    private int cannonY;
    /**
     * Top-left of target 0. Hits on this target are aimed at offsets from it, such as +5,+2 for
     * the hit effect.
     */
    private int leftX;
    private int leftY;
    /**
     * One row per slot (0 and 1). Columns used here: 0,1 position; 2 is -1 when the slot is empty;
     * 3,4 width and frame height; 5,6 step velocity; 9 sprite kind; 11 attack mode; 12 power; 16
     * tick counter; 17 frame index; 18 state; 19 target (0 or 1); 20,21 home position.
     */
    private int[][] units;
    /**
     * Set by a special charge: 4 sets up kind 3's repeated shots, 3 doubles the melee power of
     * kinds 5 and 9, and 1 marks kind 12's charge as done.
     */
    private byte hitCount;
    /**
     * Counts charge ticks. Once it passes 5, the current charge ends.
     */
    private byte blinkTicks;
    /**
     * When false, the shake offset is applied to units[activeUnit] instead of the unit being
     * drawn.
     */
    private boolean animating;
    /**
     * Set true on every landing hit. hitKind is 1 for a hit on target 0 and 0 for a hit on target
     * 1.
     */
    private boolean hitFlag;
    private byte hitKind;
    /**
     * Damage of the last hit on target 0, after defense and the floor of 1.
     */
    private int enemyDamageNumber;
    /**
     * Damage of the last hit on target 1, after defense and the floor of 1.
     */
    private int costTotal;
    private byte activeUnit;
    /**
     * Shadow drawn under idle units through its own 34x7 clip.
     */
    private Image shadowImage;
    /**
     * Set true on each landing hit, together with achievementState = 1 and the point in
     * targetX2/targetY2 that the hit effect aims at.
     */
    private boolean effectActive;
    private int targetX2;
    private int targetY2;
    private byte achievementState;
    /**
     * Every landing hit sets column 2 of rows 0 to 2 to -1. battleTable[0][9] == 8 doubles ranged
     * damage.
     */
    private int[][] battleTable;
    /**
     * Element 0 is the overlay blinked over a unit during a special charge.
     */
    private Image[] effectImages;


    // Draws the two battle units and advances their attack animations and damage.
    private void drawSprites2(Graphics g) {
        // Slots are drawn in order 0 then 1, so slot 1 paints over slot 0 where they overlap. A
        // slot whose column 2 is -1 is empty and skipped.
        for(int i=0; i<2; i++) {
            if(units[i][2] != -1) {
                // Sprite kind 0 has its own sequence. Its clip and image sit 6 pixels right of
                // column 0, and the clip is the unit's box so only one frame of the strip shows.
                if(units[i][9] == 0) {
                    g.setClip(units[i][0]+6,units[i][1],units[i][3],units[i][4]);
                    switch (units[i][18]) {
                        case 0:
                            // Idle: column 17 picks frame 0, 1 or 2 by shifting the strip up that
                            // many frame heights.
                            g.drawImage(enemyImages2[units[i][9]], units[i][0]+6, units[i][1] - units[i][17]*units[i][4], Graphics.TOP|Graphics.LEFT);
                            units[i][16]++;
                            // The frame advances every third tick, so ticks 3, 6 and 9 show frames
                            // 1, 2 and 0, a 9-tick loop. The counter wraps after 100 so it stays
                            // small.
                            if(units[i][16] % 3 == 0 ) {
                                units[i][17]++;
                                if(units[i][17] >= 3)
                                    units[i][17] = 0;
                            }
                            if(units[i][16] > 100)
                                units[i][16] = 0;
                            break;
                        case 1:
                            // Wind-up shows frame 3 and spawns a spark at the unit's right edge on
                            // every tick.
                            g.drawImage(enemyImages2[units[i][9]], units[i][0]+6, units[i][1] - (1+2)*units[i][4], Graphics.TOP|Graphics.LEFT);
                            spawnEffect(2, units[i][0]+units[i][3],  units[i][1]-6, 0, 0, 0, 2, 7, 31);
                            units[i][16]++;
                            // Moves to the beam once the counter reaches 6. The counter is not
                            // zeroed here, so the beam's limit of 10 below ends four ticks after
                            // arriving at 6.
                            if(units[i][16] >= 6) {
                                units[i][18] = 2;
                            }
                            break;
                        case 2:
                            g.drawImage(enemyImages2[units[i][9]], units[i][0]+6, units[i][1] - (1+2)*units[i][4], Graphics.TOP|Graphics.LEFT);
                            spawnEffect(2, units[i][0]+units[i][3],  units[i][1]-6, 0, 0, 0, 2, 7, 31);
                            // Target 0 gets a horizontal beam 70 pixels long, starting 7 pixels
                            // past the sprite. It has blue 2-pixel edges at +4 and +12 and a
                            // 6-pixel grey core between them. The clip is widened to the full
                            // 208x208 area first so the beam is not cut to the sprite box.
                            if(units[i][19] == 0) {
                                g.setClip(0,0, 208, 208);
                                g.setColor(26,143,240);
                                g.fillRect(units[i][0] + 6 + units[i][3]+7, units[i][1] + 4, 70, 2);
                                g.fillRect(units[i][0] + 6 + units[i][3]+7, units[i][1] + 4+8, 70, 2);
                                g.setColor(216,216,216);
                                g.fillRect(units[i][0] + 6 + units[i][3]+7, units[i][1] + 4+1+1, 70, 6);
                            }
                            else if(units[i][19] == 1) {
                                g.setClip(0,0, 208, 208);
                                g.setColor(26,143,240);
                                g.drawLine(units[i][0] + 6 + units[i][3]+7, units[i][1] + 4, 120, 160);
                                g.drawLine(units[i][0] + 6 + units[i][3]+7+1, units[i][1] + 4+1, 121, 161);
                                g.drawLine(units[i][0] + 6 + units[i][3]+7-6, units[i][1] + 4+6, 114, 166);
                                g.drawLine(units[i][0] + 6 + units[i][3]+7-6, units[i][1] + 4+6, 115, 166);
                                g.setColor(216,216,216);
                                g.drawLine(units[i][0] + 6 + units[i][3]+7-1, units[i][1] + 4+1, 119, 161);
                                g.drawLine(units[i][0] + 6 + units[i][3]+7-2, units[i][1] + 4+2, 118, 162);
                                g.drawLine(units[i][0] + 6 + units[i][3]+7-3, units[i][1] + 4+3, 117, 163);
                                g.drawLine(units[i][0] + 6 + units[i][3]+7-4, units[i][1] + 4+4, 116, 164);
                            }
                            units[i][16]++;
                            // After 10 ticks the beam lands: the hit effect is aimed, the turn is
                            // settled, the unit returns to idle and damage is applied.
                            if(units[i][16] >= 10) {
                                if (units[i][19] == 0) {
                                    effectActive = true;
                                    achievementState = 1;
                                    targetX2 = leftX + 5;
                                    targetY2 = leftY + 2;
                                } else if (units[i][19] == 1) {
                                    effectActive = true;
                                    achievementState = 1;
                                    targetX2 = cannonX + 20;
                                    targetY2 = cannonY + 20;
                                }
                                // With two attackers, the first to land only sets enemyWait to 1
                                // and the second clears the phase fields. With one attacker they
                                // clear at once. In this branch the home position from columns 20
                                // and 21 is restored only when the phase fields are cleared.
                                if (enemyCount2 == 2) {
                                    if (enemyWait == 0) {
                                        enemyWait = 1;
                                    } else if (enemyWait == 1) {
                                        attackPhase = 0;
                                        attackStep = 0;
                                        attackReady = 0;
                                        units[i][0] = units[i][20];
                                        units[i][1] = units[i][21];
                                    }
                                } else {
                                    attackPhase = 0;
                                    attackStep = 0;
                                    attackReady = 0;
                                    units[i][0] = units[i][20];
                                    units[i][1] = units[i][21];
                                }
                                units[i][18] = 0;

                                // Every landing hit sets column 2 of rows 0 to 2 to -1 before
                                // damage is applied.
                                for(int u = 0; u<3; u++)
                                    battleTable[u][2] = -1;

                                // Damage is power (column 12) minus total defense, floored at 1.
                                // Power 30 against defense 10 plus bonus 5 deals 15, while power
                                // 12 gives -3 and so deals 1.
                                if(units[i][19] == 0) {
                                    int k;
                                    if(units[i][12] - (leftDefense + leftDefenseBonus[leftDefenseLevel]) < 1)
                                        k = 1;
                                    else
                                        k = units[i][12] - (leftDefense + leftDefenseBonus[leftDefenseLevel]);
                                    leftHealth = leftHealth - k;
                                    enemyDamageNumber = k;
                                    hitFlag = true;
                                    hitKind = 1;
                                }
                                else if(units[i][19] == 1) {
                                    int k;
                                    if(units[i][12] - (cannonDefense + cannonDefenseBonus[cannonDefenseLevel]) < 1)
                                        k = 1;
                                    else
                                        k = units[i][12] - (cannonDefense + cannonDefenseBonus[cannonDefenseLevel]);
                                    attack = attack - k;
                                    costTotal = k;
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
                    g.setClip(units[i][0],units[i][1],units[i][3],units[i][4]);
                    switch (units[i][18]) {
                        case 0:
                            // Idle: the shadow is drawn at the sprite's bottom edge with its own
                            // 34x7 clip, then the unit-box clip is restored for the sprite.
                            g.setClip(units[i][0]+3,units[i][1]+units[i][4]-5,34,7);
                            g.drawImage(shadowImage, units[i][0]+3,units[i][1]+units[i][4]-5,Graphics.TOP|Graphics.LEFT);
                            g.setClip(units[i][0],units[i][1],units[i][3],units[i][4]);
                            // On even non-zero shakeTimer ticks a unit moves 2 pixels left for
                            // this draw and back right afterwards, so stored positions end
                            // unchanged. When animating is false, the unit moved is
                            // units[activeUnit], which may not be the one being drawn.
                            if(shakeTimer!=0 && shakeTimer%2==0) {
                                if(!animating)
                                    units[activeUnit][0] -= 2;
                                else
                                    units[i][0] -= 2;
                            }
                            g.drawImage(enemyImages2[units[i][9]], units[i][0], units[i][1], Graphics.TOP|Graphics.LEFT);
                            if(shakeTimer!=0 && shakeTimer%2==0) {
                                if(!animating)
                                    units[activeUnit][0] += 2;
                                else
                                    units[i][0] += 2;
                            }
                            break;
                        case 1:
                            // Column 11 == 0 is the walk-in attack: frame 1 is drawn while the
                            // unit steps toward the target.
                            if(units[i][11] == 0) {
                                g.drawImage(this.enemyImages2[units[i][9]], units[i][0], units[i][1] - units[i][4], Graphics.TOP|Graphics.LEFT);
                                // Each tick adds 20 to x until x reaches 65. From x = 5 the steps
                                // go to 25, 45 and 65, and the next tick switches to the strike.
                                if(units[i][0] < 65) {
                                    // The vertical step depends on target, slot and actionType2.
                                    // Toward target 0, slot 1 rises 15 per step and slot 0 rises 5
                                    // or stays level. Toward target 1, slot 0 drops 18 or 12 and
                                    // slot 1 stays level.
                                    if (units[i][19] == 0) {
                                        units[i][5] = 20;
                                        if (i == 1)
                                            units[i][6] = -15;
                                        else
                                            if (actionType2 == 1)
                                                units[i][6] = -5;
                                            else if (actionType2 == 2)
                                                units[i][6] = 0;
                                    } else if (units[i][19] == 1) {
                                        units[i][5] = 20;
                                        if (i == 0) {
                                            if (actionType2 == 2)
                                                units[i][6] = 18;
                                            else if (actionType2 == 1)
                                                units[i][6] = 12;
                                        }
                                        else
                                            units[i][6] = 0;
                                    }
                                    units[i][0] = units[i][0] + units[i][5];
                                    units[i][1] = units[i][1] + units[i][6];
                                }
                                else {
                                    units[i][18] = 2;
                                }
                            }
                            else if (units[i][11] == 1) {
                                g.drawImage(enemyImages2[units[i][9]], units[i][0], units[i][1] - units[i][4], Graphics.TOP|Graphics.LEFT);
                                units[i][16]++;
                                if(units[i][16] >=6) {
                                    units[i][18] = 2;
                                    units[i][16] = 0;
                                    int vx = 0;
                                    int vy = 0;
                                    // Projectile velocity is 20 pixels right per tick plus a
                                    // vertical part that heads toward the target from this slot.
                                    // For example, slot 1 aiming at target 0 rises 25 per tick.
                                    if (units[i][19] == 0) {
                                        vx = 20;
                                        if (i == 1)
                                            vy = -25;
                                        else
                                            vy = -8;
                                    } else if (units[i][19] == 1) {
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
                                    if (units[i][9] == 3) {
                                        spawnEffect(3, units[i][0] + units[i][3], units[i][1] + 22, vx, vy, 0, 0, 35, 3);
                                    }
                                    else if (units[i][9] == 6) {
                                        spawnEffect(4, units[i][0] + units[i][3], units[i][1] + 22, vx, vy, 1, 1, 22, 23);
                                    }
                                    else if (units[i][9] == 10) {
                                        spawnEffect(5, units[i][0] + units[i][3], units[i][1] + 22, vx, vy, 2, 3, 28, 28);
                                    }
                                    else if (units[i][9] == 12) {
                                        if (units[i][19] == 0) {
                                            spawnEffect(6, leftX + 10, leftY+20, 0, 0, 1, 1, 40, 42);
                                        }
                                        else if (units[i][19] == 1) {
                                            spawnEffect(6, cannonX + 20, cannonY+40, 0, 0, 1, 1, 40, 42);
                                        }
                                    }
                                    else if (units[i][9] == 13) {
                                        // randomBelow(2) chooses between effect 7 and effect 8.
                                        // Either one is placed at the target's top-left corner.
                                        int rand = randomBelow(2);
                                        if (units[i][19] == 0) {
                                            if (rand == 0) {
                                                spawnEffect(7, leftX, leftY, 0, 0, 0, 4, 23, 80);
                                            }
                                            else if(rand == 1) {
                                                spawnEffect(8, leftX, leftY, 0, 0, 0, 2, 78, 76);
                                            }
                                        }
                                        else if (units[i][19] == 1) {
                                            if (rand == 0) {
                                                spawnEffect(7, cannonX, cannonY, 0, 0, 0, 4, 23, 80);
                                            }
                                            else if(rand == 1) {
                                                spawnEffect(8, cannonX, cannonY, 0, 0, 0, 2, 78, 76);
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        case 2:
                            if(units[i][11] == 0) {
                                // Melee strike: frames 2 and 3 (column 17 plus 2) are drawn, and
                                // the frame index advances on every even tick.
                                g.drawImage(this.enemyImages2[units[i][9]], units[i][0], units[i][1] - (units[i][17]+(1+1))*units[i][4], Graphics.TOP|Graphics.LEFT);
                                units[i][16]++;
                                if (units[i][16] % 2 == 0) {
                                    units[i][17]++;
                                    // The blow lands when the frame index reaches 2, that is on
                                    // the second advance. The index is then zeroed for the next
                                    // attack.
                                    if (units[i][17] >= 1 + 1) {
                                        if (units[i][19] == 0) {
                                            effectActive = true;
                                            achievementState = 1;
                                            targetX2 = leftX + 5;
                                            targetY2 = leftY + 2;
                                        } else if (units[i][19] == 1) {
                                            effectActive = true;
                                            achievementState = 1;
                                            targetX2 = cannonX + 20;
                                            targetY2 = cannonY + 20;
                                        }
                                        units[i][17] = 0;

                                        // Same turn settling as the beam. Unlike the beam, the
                                        // walk-in unit always returns to its home position below,
                                        // even while the turn waits for the other attacker.
                                        if (enemyCount2 == 2) {
                                            if (enemyWait == 0) {
                                                enemyWait = 1;
                                            } else if (enemyWait == 1) {
                                                attackPhase = 0;
                                                attackStep = 0;
                                                attackReady = 0;
                                            }
                                        } else {
                                            attackPhase = 0;
                                            attackStep = 0;
                                            attackReady = 0;
                                        }
                                        units[i][18] = 0;
                                        units[i][0] = units[i][20];
                                        units[i][1] = units[i][21];

                                        for (int u = 0; u < 3; u++)
                                            battleTable[u][2] = -1;

                                        // Kinds 5 and 9 deal double power whenever hitCount is
                                        // non-zero, which their special charge arranges by setting
                                        // it to 3. Power 20 against total defense 15 then deals 25
                                        // instead of 5. The % 1 test always holds, so only the
                                        // non-zero test decides.
                                        if (units[i][19] == 0) {
                                            int k;
                                            if (units[i][9] == 5 || units[i][9] == 9) {
                                                if(hitCount != 0 && hitCount%1 == 0) {
                                                    if (units[i][12]*2 - (leftDefense + leftDefenseBonus[leftDefenseLevel]) < 1)
                                                        k = 1;
                                                    else
                                                        k = units[i][12]*2 - (leftDefense + leftDefenseBonus[leftDefenseLevel]);
                                                }
                                                else {
                                                    if (units[i][12] - (leftDefense + leftDefenseBonus[leftDefenseLevel]) < 1)
                                                        k = 1;
                                                    else
                                                        k = units[i][12] - (leftDefense + leftDefenseBonus[leftDefenseLevel]);
                                                }
                                            }
                                            else {
                                                if (units[i][12] - (leftDefense + leftDefenseBonus[leftDefenseLevel]) < 1)
                                                    k = 1;
                                                else
                                                    k = units[i][12] - (leftDefense + leftDefenseBonus[leftDefenseLevel]);
                                            }

                                            leftHealth = leftHealth - k;
                                            enemyDamageNumber = k;
                                            hitFlag = true;
                                            hitKind = 1;
                                        } else if (units[i][19] == 1) {
                                            int k;
                                            if (units[i][9] == 5 || units[i][9] == 9) {
                                                if(hitCount != 0 && hitCount%1 == 0) {
                                                    if (units[i][12]*2 -(cannonDefense + cannonDefenseBonus[cannonDefenseLevel]) < 1)
                                                        k = 1;
                                                    else
                                                        k = units[i][12]*2 -(cannonDefense + cannonDefenseBonus[cannonDefenseLevel]);
                                                }
                                                else {
                                                    if (units[i][12] - (cannonDefense + cannonDefenseBonus[cannonDefenseLevel]) < 1)
                                                        k = 1;
                                                    else
                                                        k = units[i][12] - (cannonDefense + cannonDefenseBonus[cannonDefenseLevel]);
                                                }
                                            }
                                            else {
                                                if (units[i][12] - (cannonDefense + cannonDefenseBonus[cannonDefenseLevel]) < 1)
                                                    k = 1;
                                                else
                                                    k = units[i][12] - (cannonDefense + cannonDefenseBonus[cannonDefenseLevel]);
                                            }

                                            attack = attack - k;
                                            costTotal = k;
                                            hitFlag = true;
                                            hitKind = 0;
                                        }
                                    }
                                }
                                // The counter wraps once past 5, so it stays within 0..5 for the
                                // even-tick check.
                                if(units[i][16] > 5)
                                    units[i][16] = 0;
                            }
                            else if (units[i][11] == 1) {
                                // Ranged strike: frame 2 is held for 6 ticks. Kind 12 also spawns
                                // its target effect on each tick once the counter is past 1, that
                                // is while it reads 2 to 5.
                                g.drawImage(enemyImages2[units[i][9]], units[i][0], units[i][1] - 2*units[i][4], Graphics.TOP|Graphics.LEFT);
                                if(units[i][9] == 12){
                                    if(units[i][16] > 1) {
                                        if (units[i][19] == 0) {
                                            spawnEffect(6, leftX + 10, leftY+20, 0, 0, 1, 1, 40, 42);
                                        }
                                        else if (units[i][19] == 1) {
                                            spawnEffect(6, cannonX + 20, cannonY+40, 0, 0, 1, 1, 40, 42);
                                        }
                                    }
                                }
                                units[i][16]++;
                                if(units[i][16] >= 6) {
                                    if (units[i][19] == 0) {
                                        effectActive = true;
                                        achievementState = 1;
                                        targetX2 = leftX + 5;
                                        targetY2 = leftY + 2;
                                    } else if (units[i][19] == 1) {
                                        effectActive = true;
                                        achievementState = 1;
                                        targetX2 = cannonX + 20;
                                        targetY2 = cannonY + 20;
                                    }
                                    // Kind 3 fires again while hitCount is below 6: it goes back
                                    // to state 1 with hitCount raised. The counter is still 6 or
                                    // more, so state 1 passes straight back here on its next tick.
                                    // After a charge sets hitCount to 4, hits at 4 and 5 loop and
                                    // the hit at 6 ends the attack, three hits in all.
                                    if (units[i][9] == 3 && hitCount < 6) {
                                        units[i][18] = 1;
                                        hitCount++;
                                    } else {
                                        if (enemyCount2 == 2) {
                                            if (enemyWait == 0) {
                                                enemyWait = 1;
                                            } else if (enemyWait == 1) {
                                                attackPhase = 0;
                                                attackStep = 0;
                                                attackReady = 0;
                                            }
                                        } else {
                                            attackPhase = 0;
                                            attackStep = 0;
                                            attackReady = 0;
                                        }
                                        // Only a finished attack returns to idle. Damage below is
                                        // still applied on every repeated hit.
                                        units[i][18] = 0;
                                    }

                                    for(int u = 0; u<3; u++)
                                        battleTable[u][2] = -1;

                                    // Ranged damage is doubled when battleTable[0][9] is 8, then
                                    // floored at 1 as in melee. Power 10 against defense 12 gives
                                    // 8 when doubled, but is floored to 1 otherwise.
                                    if(units[i][19] == 0) {
                                        int k;
                                        int cc = 0;
                                        if (battleTable[0][9] == 8)
                                            cc = 2;
                                        else
                                            cc = 1;

                                        if(units[i][12] *cc - (leftDefense + leftDefenseBonus[leftDefenseLevel]) < 1)
                                            k = 1;
                                        else
                                            k = units[i][12]*cc - (leftDefense + leftDefenseBonus[leftDefenseLevel]);

                                        leftHealth = leftHealth - k;
                                        enemyDamageNumber = k;
                                        hitFlag = true;
                                        hitKind = 1;
                                    }
                                    else if(units[i][19] == 1) {
                                        int k;
                                        int cc = 0;
                                        if (battleTable[0][9] == 8)
                                            cc = 2;
                                        else
                                            cc = 1;

                                        if(units[i][12]*cc - (cannonDefense + cannonDefenseBonus[cannonDefenseLevel]) < 1)
                                            k = 1;
                                        else
                                            k = units[i][12]*cc - (cannonDefense + cannonDefenseBonus[cannonDefenseLevel]);

                                        attack = attack - k;
                                        costTotal = k;
                                        hitFlag = true;
                                        hitKind = 0;
                                    }
                                }
                            }
                            break;
                        case 3:
                            // The special move depends on sprite kind. A kind with no case here
                            // draws nothing while in state 3.
                            switch (units[i][9]) {
                                case 3:
                                    // Kind 3 charges while hitCount is 0: frame 0 is drawn, and
                                    // once blinkTicks passes 5 hitCount becomes 4. From blinkTicks
                                    // 0 the charge lasts 6 ticks and sets up the three-shot burst
                                    // in the ranged strike.
                                    if(hitCount == 0) {
                                        g.drawImage(this.enemyImages2[units[i][9]], units[i][0], units[i][1], Graphics.TOP|Graphics.LEFT);
                                        blinkTicks++;
                                        if(blinkTicks > 5) {
                                            hitCount = 4;
                                        }
                                        // The overlay sits 5 pixels above the unit box, so it is
                                        // drawn with the full 208x208 clip. The toggle flip makes
                                        // it appear on every other tick.
                                        if (pressedSoftRight) {
                                            g.setClip(0,0,208,208);
                                            g.drawImage(effectImages[0], units[i][0] + 8, units[i][1] - 5 , Graphics.TOP|Graphics.LEFT);
                                        }
                                        pressedSoftRight = !pressedSoftRight;
                                    }
                                    else {
                                        // After the charge the unit holds frame 1 for 6 ticks,
                                        // then enters the strike and fires the same kind-3
                                        // projectile as a normal ranged wind-up.
                                        g.drawImage(this.enemyImages2[units[i][9]], units[i][0], units[i][1] - units[i][4], Graphics.TOP|Graphics.LEFT);
                                        units[i][16]++;

                                        if (units[i][16] >= 6) {
                                            units[i][18] = 2;
                                            units[i][16] = 0;

                                            int vx = 0;
                                            int vy = 0;
                                            if (units[i][19] == 0) {
                                                vx = 20;
                                                if (i == 1)
                                                    vy = -25;
                                                else
                                                    vy = -8;
                                            } else if (units[i][19] == 1) {
                                                vx = 20;
                                                if (i == 0) {
                                                    vy = 12;
                                                }
                                                else
                                                    vy = 0;
                                            }
                                            spawnEffect(3, units[i][0] + units[i][3], units[i][1] + 22, vx, vy, 0, 0, 35, 3);
                                        }
                                    }
                                    break;
                                case 5:
                                case 9:
                                    // Kinds 5 and 9 charge the same way but set hitCount to 3,
                                    // then walk in exactly as in state 1. The non-zero hitCount
                                    // makes their melee strike deal double power.
                                    if(hitCount == 0) {
                                        g.drawImage(this.enemyImages2[units[i][9]], units[i][0], units[i][1], Graphics.TOP|Graphics.LEFT);
                                        blinkTicks++;
                                        if(blinkTicks > 5) {
                                            hitCount = 3;
                                        }
                                        if (pressedSoftRight) {
                                            g.setClip(0,0,208,208);
                                            g.drawImage(effectImages[0], units[i][0] + 8, units[i][1] - 5 , Graphics.TOP|Graphics.LEFT);
                                        }
                                        pressedSoftRight = !pressedSoftRight;
                                    }
                                    else {
                                        g.drawImage(this.enemyImages2[units[i][9]], units[i][0], units[i][1] - units[i][4], Graphics.TOP|Graphics.LEFT);
                                        if(units[i][0] < 65) {
                                            if (units[i][19] == 0) {
                                                units[i][5] = 20;
                                                if (i == 1)
                                                    units[i][6] = -15;
                                                else
                                                    if (actionType2 == 1)
                                                        units[i][6] = -5;
                                                    else if (actionType2 == 2)
                                                        units[i][6] = 0;
                                            } else if (units[i][19] == 1) {
                                                units[i][5] = 20;
                                                if (i == 0) {
                                                    if (actionType2 == 2)
                                                        units[i][6] = 18;
                                                    else if (actionType2 == 1)
                                                        units[i][6] = 12;
                                                }
                                                else
                                                    units[i][6] = 0;
                                            }
                                            units[i][0] = units[i][0] + units[i][5];
                                            units[i][1] = units[i][1] + units[i][6];
                                        }
                                        else {
                                            units[i][18] = 2;
                                        }
                                    }
                                    break;
                                case 12:
                                    // Kind 12 charges only while slot 0 is empty (column 2 == -1).
                                    // When the charge passes 5 ticks, it sets hitCount to 1, calls
                                    // addSkill(11, 20, 70, 0) and raises enemyCount2. It then
                                    // settles the turn using the new count and returns to idle
                                    // without striking.
                                    if(units[0][2] == -1) {
                                        g.drawImage(this.enemyImages2[units[i][9]], units[i][0], units[i][1], Graphics.TOP|Graphics.LEFT);
                                        blinkTicks++;
                                        if(blinkTicks > 5) {
                                            hitCount = 1;
                                            addSkill(11,20,70,0);
                                            enemyCount2++;
                                            if (enemyCount2 == 2) {
                                                if (enemyWait == 0) {
                                                    enemyWait = 1;
                                                } else if (enemyWait == 1) {
                                                    attackPhase = 0;
                                                    attackStep = 0;
                                                    attackReady = 0;
                                                }
                                            } else {
                                                attackPhase = 0;
                                                attackStep = 0;
                                                attackReady = 0;
                                            }
                                            units[i][18] = 0;
                                        }
                                        if (pressedSoftRight) {
                                            g.setClip(0,0,208,208);
                                            // Kind 12 draws the overlay at the unit's left edge
                                            // rather than 8 pixels in.
                                            g.drawImage(effectImages[0], units[i][0] , units[i][1] - 5 , Graphics.TOP|Graphics.LEFT);
                                        }
                                        pressedSoftRight = !pressedSoftRight;
                                    }
                                    else {
                                        // With slot 0 occupied, kind 12 holds frame 1 for 6 ticks,
                                        // then enters the strike and places effect 6 on the
                                        // target, as its ranged wind-up does.
                                        g.drawImage(this.enemyImages2[units[i][9]], units[i][0], units[i][1] - units[i][4], Graphics.TOP|Graphics.LEFT);
                                        units[i][16]++;
                                        if(units[i][16] >= 6) {
                                            units[i][18] = 2;
                                            units[i][16] = 0;
                                            if (units[i][19] == 0) {
                                                spawnEffect(6, leftX + 10, leftY+20, 0, 0, 1, 1, 40, 42);
                                            }
                                            else if (units[i][19] == 1) {
                                                spawnEffect(6, cannonX + 20, cannonY+40, 0, 0, 1, 1, 40, 42);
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

}
