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
package unnamed;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import src.Main;

/**
 * Keeps all battle state in fields rather than separate objects, and addresses the two units as
 * rows 0 and 1 of unitStats.
 */
public final class BattleCanvas extends FullCanvas implements Runnable {
    public Main game;
    private int frameDelay = 100;
    /**
     * When true, a won battle stops the music and then calls playMusic(4).
     */
    private boolean finished;
    private Image backgroundImage = null;
    private int frameCount;
    private byte gameState;
    private byte menuChoice;
    private byte menuIndex;
    // Direction vectors scaled by 1000
    public static final int[][] DIRECTION_TABLE;
    /**
     * Only index 5 is read here: nonzero sends a physical strike that leaves targets standing into
     * block mode instead of phase 3.
     */
    private byte[] flags;
    /**
     * Row index into slotsA for physical strikes and into slotsB for magic.
     */
    private int selectedIndex;
    /**
     * Index into attackTable, whose entry is added to attackPower for physical damage.
     */
    private byte attackLevel;
    /**
     * Index into defenseTable, whose entry is added to magicPower to form the magic damage base.
     */
    private byte defenseLevel;
    private int[] attackTable;
    private int[] defenseTable;
    private int attackPower;
    private int magicPower;
    /**
     * Pool reduced by attackCostTable after each physical strike and clamped at 0.
     */
    private int attackPoints;
    /**
     * Pool reduced by costTable once per magic cast or completed charge, and clamped at 0.
     */
    private int magicPoints;
    /**
     * Indexed by column 4 of a slotsA row.
     */
    private int[] attackCostTable;
    /**
     * Indexed by column 4 of a slotsB row.
     */
    private int[] costTable;
    /**
     * Physical action rows: column 2 is the level, giving a damage multiplier of level+1, and
     * column 4 selects the cost entry.
     */
    private int[][] slotsA;
    /**
     * Magic action rows: column 2 is the level, which also sets the particle count and the charge
     * multiplier, and column 4 selects the cost entry.
     */
    private int[][] slotsB;
    private Image attackImage;
    private Image endingImage;
    private byte blockStep;
    private byte blockMode;
    private byte attackStep;
    private byte effectTicks;
    /**
     * Number of targets still standing; it drops on each defeat, and reaching 0 moves the battle
     * to phase 4. A value of 2 selects the two-target magic path.
     */
    private int enemyCount2;
    /**
     * 1 or 2: picks the direction row for unit 0's approach, and the target and sprite position
     * for magic.
     */
    private int actionType2;
    private byte targetIndex;
    /**
     * Current top-left of the moving strike sprite; paintAttack moves it toward its stop point on
     * each call.
     */
    private int attackX;
    private int attackY;
    /**
     * Per-unit rows indexed by activeUnit. Columns 0 and 1 are the position; 2 is -1 once
     * defeated; 9 adjusts the effect height; 10 is reduced by damage; 13 is subtracted from
     * damage; 16 is the animation counter; 22 chooses the next activeUnit after a defeat.
     */
    private int[][] unitStats;
    private boolean animating;
    private boolean hitFlag;
    private byte attackDir;
    private byte hitKind;
    private int lastDamage;
    /**
     * Counts the impact calls of a physical strike, 0 to 4, and resets to 0 when damage is
     * applied.
     */
    private int flashCount;
    /**
     * Set to 3 to continue the battle after a hit, and to 4 once no targets remain.
     */
    private byte battlePhase;
    /**
     * 0 or 1: the unitStats row that is currently animated and hit.
     */
    private byte activeUnit;
    /**
     * Call counter inside one charge cycle; it is also reset to 0 when a physical strike enters
     * block mode.
     */
    private byte battleTimer;
    private Image cannonImage;
    private boolean effectActive;
    /**
     * Effect target position, copied from the hit unit's coordinates with a small offset.
     */
    private int targetX2;
    private int targetY2;
    /**
     * 1 for a single-target effect and 2 for the two-target magic effect.
     */
    private byte achievementState;
    private int[][] battleTable;
    private Image[] effectImages;
    private Image[] spellImages;
    /**
     * 0 to 2 are wind-up stages, 3 is the approach and impact, and 4 is after damage.
     */
    private byte attackStage;
    /**
     * Completed charge cycles; the third completed cycle resolves the charged spell.
     */
    private byte chargeCount;
    /**
     * Particle frame index alternating between 0 and 1, kept between paintDust calls.
     */
    private byte dustFrame;
    /**
     * Spark frame index alternating between 0 and 1, kept between paintSparks calls.
     */
    private byte jackpotState;

    /**
     * Plays the physical attack animation on the active target and applies its damage.
     */
    private void paintAttack(Graphics g) {
        // startX and startY stay 0 unless a wind-up stage copies attackX and attackY into them,
        // and they are only used when attackStage is below 3.
        int startX = 0;
        int startY = 0;
        // Column 16 is incremented before the stage is chosen. Counter values 0-1 give stage 0,
        // 2-3 give stage 1, 4-9 give stage 2, and 10 or more start stage 3.
        unitStats[activeUnit][16]++;
        if (unitStats[activeUnit][16] >= 0 && unitStats[activeUnit][16] <= 1) {
            attackStage = 0;
            startX = attackX;
            startY = attackY;
        } else if (unitStats[activeUnit][16] >= 2 && unitStats[activeUnit][16] <= 3) {
            attackStage = 1;
            startX = attackX;
            startY = attackY;
        } else if (unitStats[activeUnit][16] >= 4 && unitStats[activeUnit][16] <= 9) {
            attackStage = 2;
            startX = attackX;
            startY = attackY;
        } else if (unitStats[activeUnit][16] >= 10 && attackStage < 4) {
            attackStage = 3;
            if (activeUnit == 0) {
                // The 80x82 clip cuts one frame out of attackImage. Drawing the image at
                // attackX-160, attackY-82 exposes the sheet area x 160-240, y 82-164.
                g.setClip(attackX, attackY, 80, 82);
                // Unit 0's strike keeps travelling until attackX drops to 30 or less, or attackY
                // drops to 70 or less, whichever happens first.
                if (attackX > 30 && attackY > 70) {
                    // Still moving towards the target
                    g.drawImage(attackImage, attackX - 160, attackY - 82, Graphics.TOP | Graphics.LEFT);
                    if (actionType2 == 2) {
                        // Direction entries are scaled by 1000, so the step is multiplied by 30
                        // before dividing to keep precision: an entry of 500 moves 30*500/1000 =
                        // 15 pixels. Column 1 drives x and column 0 drives y. Row 4 serves
                        // actionType2 2 and row 7 serves actionType2 1.
                        attackX -= 30 * DIRECTION_TABLE[4][1] / 1000;
                        attackY -= 30 * DIRECTION_TABLE[4][0] / 1000;
                    } else if (actionType2 == 1) {
                        attackX -= 30 * DIRECTION_TABLE[7][1] / 1000;
                        attackY -= 30 * DIRECTION_TABLE[7][0] / 1000;
                    }
                } else {
                    // On arrival the effect is aimed 7 pixels left of the unit. The hit then plays
                    // over five calls while flashCount runs from 0 to 4.
                    effectActive = true;
                    achievementState = 1;
                    targetX2 = unitStats[activeUnit][0] - 7;
                    targetY2 = unitStats[activeUnit][1];
                    effectTicks++;
                    animating = false;
                    // An even flashCount shows the sheet's top-left frame, and an odd one shows x
                    // 320-400, y 82-164, giving a two-frame flicker.
                    if (flashCount % 2 == 0) {
                        g.drawImage(attackImage, attackX, attackY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(attackImage, attackX - 320, attackY - 82, Graphics.TOP | Graphics.LEFT);
                    }
                    // The clip is reset first because the column effect is drawn in full-screen
                    // coordinates.
                    g.setClip(0, 0, 208, 208);
                    // effectImages[9] is stacked in 16-pixel steps from the top, 9 pixels right of
                    // the unit. flashCount 1 draws two tiles (y 0 and 16); from 2 on it draws four
                    // tiles (down to y 48); from 3 on effectImages[10] is also added at y 64.
                    if (flashCount == 1) {
                        for (int j = 0; j < 2; j++) {
                            g.drawImage(effectImages[9], unitStats[activeUnit][0] + 9, j * 16, Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (flashCount == 2) {
                        for (int j = 0; j < 4; j++) {
                            g.drawImage(effectImages[9], unitStats[activeUnit][0] + 9, j * 16, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (flashCount >= 3) {
                        for (int j = 0; j < 4; j++) {
                            g.drawImage(effectImages[9], unitStats[activeUnit][0] + 9, j * 16, Graphics.TOP | Graphics.LEFT);
                        }
                        g.drawImage(effectImages[10], unitStats[activeUnit][0], 64, Graphics.TOP | Graphics.LEFT);
                    }
                    paintSparks(g, unitStats[activeUnit][0], unitStats[activeUnit][1]);
                    flashCount++;
                    // Damage lands when flashCount passes 4, which is the fifth impact call, and
                    // flashCount returns to 0 for the next strike.
                    if (flashCount > 4) {
                        // Apply damage to the target
                        int attackTimes = slotsA[selectedIndex][2] + 1;
                        attackStage = 4;
                        flashCount = 0;
                        int reserved = 0;
                        int damage;
                        // Damage is (attackPower + attackTable[attackLevel]) * attackTimes minus
                        // the target's column 13, floored at 1. Example: 10 + 5 at level 1 gives
                        // 15*2 = 30, and a column 13 of 12 leaves 18. A column 13 of 40 would give
                        // -10, so 1 is dealt instead.
                        if ((attackPower + attackTable[attackLevel]) * attackTimes - unitStats[activeUnit][13] < 1) {
                            damage = 1;
                        } else {
                            damage = (attackPower + attackTable[attackLevel]) * attackTimes - unitStats[activeUnit][13];
                        }
                        // Column 10 is the value that damage reduces; at 0 or below the unit
                        // counts as defeated.
                        unitStats[activeUnit][10] -= damage;
                        lastDamage = damage;
                        hitFlag = true;
                        // attackDir is 0 for a hit on unit 0 and 1 for a hit on unit 1, so the two
                        // sides can be told apart.
                        attackDir = 0;
                        hitKind = 2;
                        if (unitStats[activeUnit][10] <= 0) {
                            tickUnitTimers();
                            // Column 2 set to -1 marks the unit defeated. paintDamage skips
                            // targets with this value, and the non-lethal branch below checks it
                            // before resetting targetIndex.
                            unitStats[activeUnit][2] = -1;
                            // switch the active unit
                            if (unitStats[activeUnit][22] == 0) {
                                activeUnit = 1;
                            } else if (unitStats[activeUnit][22] == 1) {
                                activeUnit = 0;
                            }
                            // One fewer target remains. At zero the battle moves to phase 4, and
                            // the music changes only when finished is set.
                            enemyCount2--;
                            if (enemyCount2 <= 0) {
                                battlePhase = 4;
                                if (finished) {
                                    stopMusic();
                                    playMusic(4);
                                }
                            } else {
                                // With flags[5] set, the turn enters block mode with blockStep and
                                // battleTimer reset to 0; otherwise phase 3 follows directly.
                                if (flags[5] != 0) {
                                    blockMode = 1;
                                    if (enemyCount2 > 0) {
                                        blockStep = 0;
                                    }
                                    battleTimer = 0;
                                } else {
                                    battlePhase = 3;
                                }
                                attackStep = 0;
                            }
                        } else {
                            if (flags[5] != 0) {
                                blockMode = 1;
                                if (enemyCount2 > 0) {
                                    blockStep = 0;
                                }
                                battleTimer = 0;
                            } else {
                                battlePhase = 3;
                                // After a non-lethal hit with actionType2 2, targetIndex returns
                                // to 0 as long as unit 0 is still standing.
                                if (actionType2 == 2 && unitStats[0][2] != -1) {
                                    targetIndex = 0;
                                }
                            }
                            attackStep = 0;
                        }
                        effectTicks = 0;
                        // The cost is charged once per strike, after the hit, from attackCostTable
                        // indexed by column 4 of the slot, and the pool is never left below 0.
                        attackPoints -= attackCostTable[slotsA[selectedIndex][4]];
                        if (attackPoints <= 0) {
                            attackPoints = 0;
                        }
                    }
                }
            } else if (activeUnit == 1) {
                g.setClip(attackX, attackY, 80, 82);
                if (attackX > 20) {
                    // Still moving towards the target
                    g.drawImage(attackImage, attackX - 160, attackY - 82, Graphics.TOP | Graphics.LEFT);
                    attackX -= 25;
                } else {
                    effectActive = true;
                    achievementState = 1;
                    targetX2 = unitStats[activeUnit][0] - 7;
                    targetY2 = unitStats[activeUnit][1];
                    effectTicks++;
                    animating = false;
                    if (flashCount % 2 == 0) {
                        g.drawImage(attackImage, attackX, attackY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(attackImage, attackX - 320, attackY - 82, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setClip(0, 0, 208, 208);
                    if (flashCount == 1) {
                        for (int j = 0; j < 2; j++) {
                            g.drawImage(effectImages[9], unitStats[activeUnit][0] + 9, j * 16, Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (flashCount == 2) {
                        for (int j = 0; j < 4; j++) {
                            g.drawImage(effectImages[9], unitStats[activeUnit][0] + 9, j * 16, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (flashCount >= 3) {
                        for (int j = 0; j < 4; j++) {
                            g.drawImage(effectImages[9], unitStats[activeUnit][0] + 9, j * 16, Graphics.TOP | Graphics.LEFT);
                        }
                        g.drawImage(effectImages[10], unitStats[activeUnit][0], 64, Graphics.TOP | Graphics.LEFT);
                    }
                    paintSparks(g, unitStats[activeUnit][0], unitStats[activeUnit][1]);
                    flashCount++;
                    if (flashCount > 4) {
                        // Apply damage to the target
                        int attackTimes = slotsA[selectedIndex][2] + 1;
                        attackStage = 4;
                        flashCount = 0;
                        int reserved = 0;
                        int damage;
                        if ((attackPower + attackTable[attackLevel]) * attackTimes - unitStats[activeUnit][13] < 1) {
                            damage = 1;
                        } else {
                            damage = (attackPower + attackTable[attackLevel]) * attackTimes - unitStats[activeUnit][13];
                        }
                        unitStats[activeUnit][10] -= damage;
                        lastDamage = damage;
                        hitFlag = true;
                        attackDir = 1;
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
                            enemyCount2--;
                            if (enemyCount2 <= 0) {
                                battlePhase = 4;
                                if (finished) {
                                    stopMusic();
                                    playMusic(4);
                                }
                            } else {
                                if (flags[5] != 0) {
                                    blockMode = 1;
                                    if (enemyCount2 > 0) {
                                        blockStep = 0;
                                    }
                                    battleTimer = 0;
                                } else {
                                    battlePhase = 3;
                                }
                                attackStep = 0;
                            }
                        } else {
                            if (flags[5] != 0) {
                                blockMode = 1;
                                if (enemyCount2 > 0) {
                                    blockStep = 0;
                                }
                                battleTimer = 0;
                            } else {
                                battlePhase = 3;
                                if (actionType2 == 2 && unitStats[0][2] != -1) {
                                    targetIndex = 0;
                                }
                            }
                            attackStep = 0;
                        }
                        effectTicks = 0;
                        attackPoints -= attackCostTable[slotsA[selectedIndex][4]];
                        if (attackPoints <= 0) {
                            attackPoints = 0;
                        }
                    }
                }
            }
            // The full clip is restored here because the approach frames leave the 80x82 clip set.
            g.setClip(0, 0, 208, 208);
        }
        // Stages 0-2 draw the wind-up through drawAttackSprite at startX and startY, which hold
        // attackX and attackY in those stages. After damage, only sparks at the active unit are
        // drawn.
        if (attackStage < 3) {
            drawAttackSprite(g, startX, startY, 0, 208);
        } else if (attackStage == 4) {
            paintSparks(g, unitStats[activeUnit][0], unitStats[activeUnit][1]);
        }
        // A fixed 80x82 window at (80,100) shows the attacker. Stages 0-1 hold the frame at sheet
        // x 240-320, y 82-164. Stage 2 alternates on each counter step between x 240-320 and x
        // 320-400 of the top row. Stages 3 and 4 draw nothing here.
        if (attackStage != 0 && attackStage != 1) {
            if (attackStage == 2) {
                g.setClip(80, 100, 80, 82);
                if (unitStats[activeUnit][16] % 2 == 0) {
                    g.drawImage(attackImage, -160, 100, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(attackImage, -240, 100, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            g.setClip(80, 100, 80, 82);
            g.drawImage(attackImage, -160, 18, Graphics.TOP | Graphics.LEFT);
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
            int x2 = randomBelow(20) + x;
            int y2 = randomBelow(20) + y;
            // Clip to only a single frame of the spark sprite (40x44 each)
            g.setClip(x2, y2, 40, 44);
            // Shifting the sheet left by jackpotState*40 selects frame 0 or 1. jackpotState flips
            // after every spark, so four sparks alternate frames and four flips bring it back to
            // the value it had when the call began.
            g.drawImage(effectImages[8], x2 - jackpotState * 40, y2, Graphics.TOP | Graphics.LEFT);
            jackpotState++;
            if (jackpotState >= 2) {
                jackpotState = 0; // reset frame index for next call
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
            g.drawImage(endingImage, 38, 4, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(endingImage, -14, 4, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 208, 208);
        // Determine who is hit and setup the effect display
        effectActive = true;
        // achievementState 2 marks a two-target effect aimed at unit 0's position; otherwise the
        // effect is aimed at the active unit.
        if (enemyCount2 == 2) {
            achievementState = 2;
        } else {
            achievementState = 1;
        }

        if (achievementState == 2) {
            // A column 9 of 0 or 2 raises the effect by 8 pixels; any other value keeps the unit's
            // y. In both cases x is shifted 8 pixels left.
            if (unitStats[0][9] != 0
                    && unitStats[0][9] != 2) {
                targetY2 = unitStats[0][1];
            } else {
                targetY2 = unitStats[0][1] - 8;
            }
            targetX2 = unitStats[0][0] - 8;
        } else if (achievementState == 1) {
            if (unitStats[activeUnit][9] != 0
                    && unitStats[activeUnit][9] != 2) {
                targetY2 = unitStats[activeUnit][1];
            } else {
                targetY2 = unitStats[activeUnit][1] - 8;
            }
            targetX2 = unitStats[activeUnit][0] - 8;
        }

        // Trigger damage effect sprites
        effectTicks++;
        animating = true;
        // During the particle frames the method returns early, so no hit sprite or damage logic
        // runs.
        if (unitStats[activeUnit][16] >= 0 && unitStats[activeUnit][16] <= 12) {
            // Show particle effects
            paintDust(g);
            return;
        } else if (unitStats[activeUnit][16] >= 13 && unitStats[activeUnit][16] <= 18) {
            // Show the hit sprite on the targets based on number of enemies
            if (enemyCount2 == 2) {
                // Only targets whose column 2 is not -1 get the hit sprite, at the fixed spots
                // (10,30) and (10,90).
                if (unitStats[0][2] != -1) {
                    g.drawImage(spellImages[3], 10, 30, Graphics.TOP | Graphics.LEFT);
                }
                if (unitStats[1][2] != -1) {
                    g.drawImage(spellImages[3], 10, 90, Graphics.TOP | Graphics.LEFT);
                }

            } else if (enemyCount2 == 1) {
                // With one target, the sprite's y comes from actionType2: 80 for 1 and 90 for 2.
                if (actionType2 == 1) {
                    g.drawImage(spellImages[3], 10, 80, Graphics.TOP | Graphics.LEFT);
                } else if (actionType2 == 2) {
                    g.drawImage(spellImages[3], 10, 90, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else if (unitStats[activeUnit][16] >= 19) {
            // Apply damage to targets and handle death & turn flow
            unitStats[activeUnit][16] = 0;
            int damage = 0;
            // Magic scales with slotsB level+1, like the physical strike, but its base is
            // magicPower + defenseTable[defenseLevel]. Example: 8 + 4 at level 2 gives 12*3 = 36,
            // and a column 13 of 30 leaves 6.
            int attackTimes = slotsB[selectedIndex][2] + 1;

            // With two targets, both are hit in order 0 then 1, each only if still standing.
            // lastDamage, attackDir and battlePhase end up holding the values from the last target
            // processed, and enemyCount2 can fall twice in one call.
            if (enemyCount2 == 2) {
                // Two enemies take damage
                if (unitStats[0][2] != -1) {
                    if ((magicPower + defenseTable[defenseLevel]) * attackTimes - unitStats[0][13] < 1) {
                        damage = 1;
                    } else {
                        damage = (magicPower + defenseTable[defenseLevel]) * attackTimes - unitStats[0][13];
                    }
                    unitStats[0][10] -= damage;
                    lastDamage = damage;
                    hitFlag = true;
                    attackDir = 0;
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
                        enemyCount2--;
                        if (enemyCount2 <= 0) {
                            // All enemies defeated leads to battle won

                            battlePhase = 4;
                            if (finished) {
                                stopMusic();
                                playMusic(4);
                            }
                        } else {
                            // Unlike the physical strike, magic never checks flags[5]: while
                            // targets remain, it always continues with phase 3.
                            battlePhase = 3;
                            attackStep = 0;
                        }
                    } else {
                        // Continue battle
                        battlePhase = 3;
                        attackStep = 0;
                    }
                }
                if (unitStats[1][2] != -1) {

                    if ((magicPower + defenseTable[defenseLevel]) * attackTimes - unitStats[1][13] < 1) {
                        damage = 1;
                    } else {
                        damage = (magicPower + defenseTable[defenseLevel]) * attackTimes - unitStats[1][13];
                    }
                    unitStats[1][10] -= damage;
                    lastDamage = damage;
                    hitFlag = true;
                    attackDir = 1;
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
                        enemyCount2--;
                        if (enemyCount2 <= 0) {
                            battlePhase = 4;
                            if (finished) {
                                stopMusic();
                                playMusic(4);
                            }
                        } else {
                            battlePhase = 3;
                            attackStep = 0;
                        }
                    } else {
                        battlePhase = 3;
                        attackStep = 0;
                    }
                }
            } else if (enemyCount2 == 1) {
                // One enemy is targeted according to actionType2
                if (actionType2 == 1) {
                    if ((magicPower + defenseTable[defenseLevel]) * attackTimes - unitStats[0][13] < 1) {
                        damage = 1;
                    } else {
                        damage = (magicPower + defenseTable[defenseLevel]) * attackTimes - unitStats[0][13];
                    }
                    unitStats[0][10] -= damage;
                    lastDamage = damage;
                    hitFlag = true;
                    attackDir = 0;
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
                        enemyCount2--;
                        if (enemyCount2 <= 0) {
                            battlePhase = 4;
                            if (finished) {
                                stopMusic();
                                playMusic(4);
                            }
                        } else {
                            battlePhase = 3;
                            attackStep = 0;
                        }
                    } else {
                        battlePhase = 3;
                        attackStep = 0;
                    }
                } else if (actionType2 == 2) {
                    if ((magicPower + defenseTable[defenseLevel]) * attackTimes - unitStats[activeUnit][13] < 1) {
                        damage = 1;
                    } else {
                        damage = (magicPower + defenseTable[defenseLevel]) * attackTimes - unitStats[activeUnit][13];
                    }
                    unitStats[activeUnit][10] -= damage;
                    lastDamage = damage;
                    hitFlag = true;
                    attackDir = 1;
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
                        enemyCount2--;
                        if (enemyCount2 <= 0) {
                            battlePhase = 4;
                            if (finished) {
                                stopMusic();
                                playMusic(4);
                            }
                        } else {
                            battlePhase = 3;
                            attackStep = 0;
                        }
                    } else {
                        battlePhase = 3;
                        attackStep = 0;
                    }
                }
            }
            // The magic cost is charged once per cast, however many targets were hit, and clamped
            // at 0.
            magicPoints -= costTable[slotsB[selectedIndex][4]];
            if (magicPoints <= 0) {
                magicPoints = 0;
            }
            effectTicks = 0;
        }
    }

    /**
     * Scatters magic particles at random spots over the screen; the strongest
     * level adds extra sprites.
     */
    private void paintDust(Graphics g) {
        // max is the particle count: 19 for levels 1-2, 39 for levels 3-5, and 0 (no particles)
        // for any other level.
        int max = 0;

        if (slotsB[selectedIndex][2] == 1 || slotsB[selectedIndex][2] == 2) {
            max = 19;
        } else if (slotsB[selectedIndex][2] == 3 || slotsB[selectedIndex][2] ==
                5 || slotsB[selectedIndex][2] == 4) {

            max = 39;

        }

        for (int i = 0; i < max; i++) {
            // Positions are whole multiples of 14, which snaps the particles to a 14-pixel grid;
            // the 14x14 clip shows one frame of spellImages[2].
            int x2 = randomBelow(14) * 14;
            int y2 = randomBelow(14) * 14;
            g.setClip(x2, y2, 14, 14);

            if (slotsB[selectedIndex][2] == 1 || slotsB[selectedIndex][2] == 2) {
                // Weaker levels use the first two frames
                g.drawImage(spellImages[2], x2 - dustFrame * 14, y2, Graphics.TOP | Graphics.LEFT);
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
                g.drawImage(spellImages[2], x2 - (dustFrame + 1) * 14, y2, Graphics.TOP | Graphics.LEFT);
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
                int x2 = randomBelow(158);
                int y2 = randomBelow(148);
                int randomNum = 0;
                if ((randomNum = randomBelow(2)) == 0) {
                    g.drawImage(spellImages[1], x2, y2, Graphics.TOP | Graphics.LEFT);
                } else if (randomNum == 1) {
                    g.drawImage(spellImages[3], x2, y2, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws the charged magic attack and applies its damage once the charge completes.
     */
    private void paintCharge(Graphics g) {
        // This is the same caster window as in paintDamage, but here its two frames alternate on
        // battleTimer parity.
        g.setClip(90, 60, 52, 56);
        if (battleTimer % 2 == 0) {
            g.drawImage(endingImage, 38, 4, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(endingImage, -14, 4, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 208, 208);

        // Level 1 triples the magic base, and level 2 multiplies it by 9/2 with integer division:
        // a base of 7 gives 21 or 63/2 = 31. Other levels leave atkTotal at 0, so the floor below
        // yields 1 whenever column 13 is 0 or more.
        int atkTotal = 0;
        if (slotsB[selectedIndex][2] == 1) {
            atkTotal = (magicPower + defenseTable[defenseLevel]) * 3;
        } else if (slotsB[selectedIndex][2] == 2) {
            atkTotal = (magicPower + defenseTable[defenseLevel]) * 9 / 2;
        }

        // Unit 0 counts battleTimer up before drawing, so a cycle peaks on its eighth call. The
        // first two peaks reset battleTimer and the third resolves. Starting from battleTimer and
        // chargeCount of 0, damage lands on call 24. chargeCount is not reset in this method, so
        // it must be 0 before a new charge begins.
        if (activeUnit == 0) {
            battleTimer++;

            g.drawImage(cannonImage, 111, 112, Graphics.TOP | Graphics.LEFT);
            if (battleTimer >= 8) {

                // The burst sprite is placed by actionType2: y 110 for 1 and y 80 for 2.
                if (actionType2 == 1) {
                    g.drawImage(spellImages[1], 15, 110, Graphics.TOP | Graphics.LEFT);
                } else if (actionType2 == 2) {
                    g.drawImage(spellImages[1], 15, 80, Graphics.TOP | Graphics.LEFT);
                }

                chargeCount++;

                if (chargeCount < 3) {
                    // Charge again
                    battleTimer = 0;
                } else {
                    // Charge complete: apply the attack
                    battlePhase = 3;
                    // When the charge resolves, column 2 of the first three battleTable rows is
                    // set to -1.
                    for (int a = 0; a < 3; a++) {
                        battleTable[a][2] = -1;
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
                    attackDir = 0;
                    hitKind = 2;
                    // battlePhase is set to 3 before this check, so a defeat that leaves no
                    // targets overrides it with 4. Unlike the other attacks, attackStep is left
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
                        enemyCount2--;
                        if (enemyCount2 <= 0) {
                            battlePhase = 4;
                            if (finished) {
                                stopMusic();
                                playMusic(4);
                            }
                        }
                    }

                    // The cost is charged only on the resolving cycle, not on the two recharge
                    // cycles.
                    magicPoints -= costTable[slotsB[selectedIndex][4]];
                    if (magicPoints <= 0) {
                        magicPoints = 0;
                    }
                }
                // effectTicks resets at the end of every 8-call cycle, including the two that only
                // recharge.
                effectTicks = 0;
                return;
            }
            // Charging frames
            animating = false;
            // Before its cycle peaks, unit 0 shows the effect only on calls 6 and 7 of each cycle,
            // aimed 7 pixels left of the unit.
            if (battleTimer > 5) {
                effectTicks++;
                effectActive = true;
                achievementState = 1;
                targetX2 = unitStats[activeUnit][0] - 7;
                targetY2 = unitStats[activeUnit][1];
            }
            // spawnEffect starts only on the first call of each cycle, so it runs three times per
            // charge.
            if (battleTimer == 1) {
                spawnEffect(0, 208, 0, -35, 17, 0, 0, 32, 37);
                return;
            }
        } else if (activeUnit == 1) {
            // Unit 1 draws the cannon before counting and, unlike unit 0, updates the effect on
            // every call 1-7 of the cycle. Its spawnEffect arguments differ from unit 0's only in
            // the fourth and fifth values.
            g.drawImage(cannonImage, 111, 112, Graphics.TOP | Graphics.LEFT);

            battleTimer++;
            if (battleTimer < 8) {

                animating = false;

                effectTicks++;
                effectActive = true;
                achievementState = 1;
                targetX2 = unitStats[activeUnit][0] - 7;
                targetY2 = unitStats[activeUnit][1];

                if (battleTimer == 1) {
                    spawnEffect(0, 208, 0, -34, 32, 0, 0, 32, 37);
                    return;
                }

            } else {

                // Unit 1's burst sprite has a single fixed spot at y 139, whatever actionType2 is.
                g.drawImage(spellImages[1], 15, 139, Graphics.TOP | Graphics.LEFT);

                chargeCount++;

                if (chargeCount < 3) {
                    // Charge again
                    battleTimer = 0;
                } else {
                    battlePhase = 3;
                    for (int a = 0; a < 3; a++) {
                        battleTable[a][2] = -1;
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
                    attackDir = 1;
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
                        enemyCount2--;
                        if (enemyCount2 <= 0) {
                            battlePhase = 4;
                            if (finished) {
                                stopMusic();
                                playMusic(4);
                            }
                        }
                    }
                    // As for unit 0, the magic cost is charged once per completed charge and
                    // clamped at 0.
                    magicPoints -= costTable[slotsB[selectedIndex][4]];
                    if (magicPoints <= 0) {
                        magicPoints = 0;
                    }
                }
                effectTicks = 0;
            }
        }
    }
}
