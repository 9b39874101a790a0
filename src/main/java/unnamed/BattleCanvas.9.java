/*
 * Draws two battle attack animations on a 208x208 canvas, one frame per call, and applies their
 * hits to up to two enemies. The skill attack times itself with enemies[activeEnemy][16]; the
 * special attack uses specialFrame and specialStep. Both counters advance on every call, so the
 * animation speed follows the caller's frame rate. At the point of impact the same resolution
 * runs: damage minus enemy column 13 is taken from column 10, with a minimum of 1. A defeated
 * enemy gets column 2 = -1, and battleState, activeEnemy and the companion and enemy step fields
 * are set for what runs next. Magic points are charged by skillCosts[skills[skillIndex][4]] and
 * kept at zero or above.
 */
package unnamed;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import src.Main;

// Battle-scene drawing and hit resolution of the game canvas.
// Members used here that are declared in other parts:
//   void playMusic(int musicId)
//   void stopMusic()
//   void tickUnitTimers()
//   void drawSprites2(Graphics graphics)
//   void drawDamage(Graphics graphics, byte kind, byte target)
//   void drawCharacter(Graphics graphics, int x, int y, int a, int b)
public final class BattleCanvas extends FullCanvas implements Runnable {

    public Main midlet;
    private int frameDelay = 100;
    private boolean active;
    private byte gameState;
    private RecordStore recordStore;
    private byte[] settings = {1};
    private boolean soundOn;
    private int timer;
    private byte mode;
    // Direction components scaled by 1000
    public static final int[][] DIRECTIONS;
    /**
     * Only index 5 is read here: when it is non-zero, the companion is drawn and the companion
     * phase fields take over after a hit instead of battleState 3.
     */
    private byte[] partyFlags;
    private Image backgroundTile;
    private int skillIndex;
    private byte weaponIndex;
    /**
     * Indexed by weaponIndex; the entry is added to attackPhase's attackPower to form the base
     * that every damage formula multiplies.
     */
    private int[] weaponPower;
    private int attackPower;
    private int magicPoints;
    /**
     * Indexed by column 4 of the current skill row, giving the magic points one cast costs.
     */
    private int[] skillCosts;
    /**
     * One row per skill; column 2 picks the damage multiplier (3 to 6) and column 4 picks the cost
     * slot in skillCosts.
     */
    private int[][] skills;
    private Image heroImage;
    private Image companionImage;
    private byte companionStep;
    private byte companionPhase;
    private byte attackStep;
    private byte shakeFrame;
    /**
     * Chooses the targeting branch: at 2 both enemies are hit, at 1 only the one named by
     * remainingEnemy. Every defeat decrements it, and reaching zero ends the battle with
     * battleState 4.
     */
    private int enemiesAlive;
    /**
     * Read only when one enemy is left: 1 selects enemies[0] and projectile slot 0, 2 selects
     * enemies[1] and slot 1.
     */
    private int remainingEnemy;
    private byte enemyStep;
    /**
     * Per-enemy rows; the columns used here are 0 and 1 (position for the hit effect), 2 (set to
     * -1 when defeated and then skipped), 10 (reduced by damage, defeated at zero or below), 13
     * (subtracted from damage), 16 (skill animation counter) and 22 (picks the next activeEnemy).
     */
    private int[][] enemies;
    private boolean screenShake;
    private boolean showDamage;
    private byte damageTarget;
    private byte damageKind;
    private int damageValue;
    /**
     * Set to 3 when a hit leaves an enemy standing and there is no companion, and to 4 when the
     * last enemy falls.
     */
    private byte battleState;
    /**
     * Row whose column 16 times the skill attack and whose position places the hit effect; updated
     * from column 22 when an enemy is defeated.
     */
    private byte activeEnemy;
    private byte companionFrame;
    private Image shadowImage;
    private boolean hitEffect;
    private int hitEffectX;
    private int hitEffectY;
    private byte hitEffectCount;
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
    /**
     * Indices used here: 0, 1 and 2 for the special windup, 11 for the projectile strip, 12 and 13
     * for the strike.
     */
    private Image[] effectImages;
    /**
     * Stage of the skill attack: 0 and 1 are the preparing pose, 2 is casting with parked
     * projectiles, 3 is flight, and 4 resolves the hit.
     */
    private byte attackPhase;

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
        if (skills[skillIndex][2] == 3) {
            damage = (attackPower + weaponPower[weaponIndex]) * 2;
        } else if (skills[skillIndex][2] == 4) {
            damage = (attackPower + weaponPower[weaponIndex]) * 5 / 2;
        } else if (skills[skillIndex][2] == 5) {
            damage = (attackPower + weaponPower[weaponIndex]) * 3;
        } else if (skills[skillIndex][2] == 6) {
            damage = (attackPower + weaponPower[weaponIndex]) * 7 / 2;
        }

        // The 52x56 clip at (90,60) shows only the top-left frame of the companion sheet; the clip
        // is reset to the whole 208x208 screen so later draws are not cut off.
        if (partyFlags[5] != 0) {
            g.drawImage(shadowImage, 111, 112, 20);
            g.setClip(90, 60, 52, 56);
            g.drawImage(companionImage, 90, 60, 20);
            g.setClip(0, 0, 208, 208);
        }

        // Incremented before the range checks and never reset in this method, so the counter alone
        // moves the attack through its phases.
        enemies[activeEnemy][16]++;

        // Counts 0 to 1 give phase 0, counts 2 to 3 give phase 1, counts 4 to 9 give phase 2, and
        // 10 or more give flight. Once attackPhase is 4 the flight branch is skipped and the
        // projectiles stop moving.
        if (enemies[activeEnemy][16] >= 0 && enemies[activeEnemy][16] <= 1) {
            attackPhase = 0;
        } else if (enemies[activeEnemy][16] >= 2 && enemies[activeEnemy][16] <= 3) {
            attackPhase = 1;
        } else if (enemies[activeEnemy][16] >= 4 && enemies[activeEnemy][16] <= 9) {
            attackPhase = 2;
            // Both projectiles are parked at (80,140) on frame 0 during every casting call, so
            // flight always starts from the same point.
            projectileX[1] = projectileX[0] = 80;
            projectileY[1] = projectileY[0] = 140;
            projectileFrame[1] = projectileFrame[0] = 0;
        } else if (enemies[activeEnemy][16] >= 10 && attackPhase < 4) {
            // Shake runs only while projectiles fly, one shakeFrame step per call.
            shakeFrame++;
            screenShake = true;
            attackPhase = 3;

            // Move the projectiles towards the living enemies
            if (enemiesAlive == 2) {
                if (enemies[0][2] != -1) {
                    drawProjectile(g, projectileX[0], projectileY[0], projectileFrame[0]);
                    // Each projectile is drawn first and then moved, so the image trails its
                    // stored position by one step. A direction component of 500 would move it
                    // 16*500/1000 = 8 pixels per call; x uses column 1 and y uses column 0, and
                    // both are subtracted.
                    projectileX[0] -= 16 * DIRECTIONS[4][1] / 1000;
                    projectileY[0] -= 16 * DIRECTIONS[4][0] / 1000;
                    // The strip frame follows the counter's parity: even counts show frame 0 and
                    // odd counts show frame 1.
                    if (enemies[activeEnemy][16] % 2 == 0) {
                        projectileFrame[0] = 0;
                    } else {
                        projectileFrame[0] = 1;
                    }
                }
                if (enemies[1][2] != -1) {
                    drawProjectile(g, projectileX[1], projectileY[1], projectileFrame[1]);
                    projectileX[1] -= 16 * DIRECTIONS[8][1] / 1000;
                    projectileY[1] -= 16 * DIRECTIONS[8][0] / 1000;
                    if (enemies[activeEnemy][16] % 2 == 0) {
                        projectileFrame[1] = 0;
                    } else {
                        projectileFrame[1] = 1;
                    }
                }
            } else if (enemiesAlive == 1) {
                if (remainingEnemy == 1) {
                    drawProjectile(g, projectileX[0], projectileY[0], projectileFrame[0]);
                    projectileX[0] -= 16 * DIRECTIONS[5][1] / 1000;
                    projectileY[0] -= 16 * DIRECTIONS[5][0] / 1000;
                    if (enemies[activeEnemy][16] % 2 == 0) {
                        projectileFrame[0] = 0;
                    } else {
                        projectileFrame[0] = 1;
                    }
                } else if (remainingEnemy == 2) {
                    drawProjectile(g, projectileX[1], projectileY[1], projectileFrame[1]);
                    projectileX[1] -= 16 * DIRECTIONS[8][1] / 1000;
                    projectileY[1] -= 16 * DIRECTIONS[8][0] / 1000;
                    if (enemies[activeEnemy][16] % 2 == 0) {
                        projectileFrame[1] = 0;
                    } else {
                        projectileFrame[1] = 1;
                    }
                }
            }

            // Either slot reaching x <= 5 ends the flight. An idle slot stays parked at 80, so
            // only the moving projectile can trigger it.
            if (projectileX[0] <= 5 || projectileX[1] <= 5) {
                attackPhase = 4;
            }
        }

        // === HIT RESOLUTION ===
        if (attackPhase == 4) {
            // The effect is drawn twice when both enemies are targeted and once otherwise, placed
            // 7 pixels left of the active enemy.
            hitEffect = true;
            if (enemiesAlive == 2) {
                hitEffectCount = 2;
            } else {
                hitEffectCount = 1;
            }
            hitEffectX = enemies[activeEnemy][0] - 7;
            hitEffectY = enemies[activeEnemy][1];

            int unusedDamage = 0;

            if (enemiesAlive == 2) {
                if (enemies[0][2] != -1) {
                    int dealt;
                    // Every hit deals at least 1. With damage 40 and column 13 at 12, dealt = 28;
                    // with column 13 at 45, 40 - 45 = -5 is below 1, so dealt = 1.
                    if (damage - enemies[0][13] < 1) {
                        dealt = 1;
                    } else {
                        dealt = damage - enemies[0][13];
                    }
                    enemies[0][10] -= dealt;
                    // The last hit's value, target and kind are stored for drawDamage; kind 2 is
                    // used for every hit in this document, and a second hit in the same call
                    // overwrites the first.
                    damageValue = dealt;
                    showDamage = true;
                    damageTarget = 0;
                    damageKind = 2;
                    drawDamage(g, damageKind, (byte) 0);
                    if (enemies[0][10] <= 0) {
                        // Enemy 0 defeated
                        tickUnitTimers();
                        // Column 2 = -1 is the defeat mark that the later `!= -1` checks use to
                        // skip this enemy.
                        enemies[0][2] = -1;
                        // Column 22 of the fallen enemy picks the next active enemy: 0 gives 1, 1
                        // gives 0, and any other value leaves activeEnemy unchanged.
                        if (enemies[0][22] == 0) {
                            activeEnemy = 1;
                        } else if (enemies[0][22] == 1) {
                            activeEnemy = 0;
                        }
                        // When the count reaches zero the battle ends with state 4, and if sound
                        // is on, the current music is stopped before track 4 starts.
                        enemiesAlive--;
                        if (enemiesAlive <= 0) {
                            battleState = 4;
                            if (soundOn) {
                                stopMusic();
                                playMusic(4);
                            }
                        }
                    } else {
                        // A surviving enemy passes the turn on: with a companion, its phase is set
                        // to 1 and its step and frame restart. Without one, battleState becomes 3,
                        // and enemyStep restarts only when remainingEnemy is 2 and enemies[0]
                        // still stands. attackStep restarts in both cases.
                        if (partyFlags[5] != 0) {
                            companionPhase = 1;
                            if (enemiesAlive > 0) {
                                companionStep = 0;
                            }
                            companionFrame = 0;
                        } else {
                            battleState = 3;
                            if (remainingEnemy == 2 && enemies[0][2] != -1) {
                                enemyStep = 0;
                            }
                        }
                        attackStep = 0;
                    }
                }
                // The branch was chosen from enemiesAlive before enemy 0 was resolved, so enemy 1
                // is still hit in the same call even after enemy 0 falls and the count drops.
                if (enemies[1][2] != -1) {
                    int dealt;
                    if (damage - enemies[1][13] < 1) {
                        dealt = 1;
                    } else {
                        dealt = damage - enemies[1][13];
                    }
                    enemies[1][10] -= dealt;
                    damageValue = dealt;
                    showDamage = true;
                    damageTarget = 1;
                    damageKind = 2;
                    drawDamage(g, damageKind, (byte) 1);
                    if (enemies[1][10] <= 0) {
                        // Enemy 1 defeated
                        tickUnitTimers();
                        enemies[1][2] = -1;
                        if (enemies[1][22] == 0) {
                            activeEnemy = 1;
                        } else if (enemies[1][22] == 1) {
                            activeEnemy = 0;
                        }
                        enemiesAlive--;
                        if (enemiesAlive <= 0) {
                            battleState = 4;
                            if (soundOn) {
                                stopMusic();
                                playMusic(4);
                            }
                        }
                    } else {
                        if (partyFlags[5] != 0) {
                            companionPhase = 1;
                            if (enemiesAlive > 0) {
                                companionStep = 0;
                            }
                            companionFrame = 0;
                        } else {
                            battleState = 3;
                            if (remainingEnemy == 2 && enemies[0][2] != -1) {
                                enemyStep = 0;
                            }
                        }
                        attackStep = 0;
                    }
                }
                // The cost is charged once per cast, after both hits, whatever the number of
                // targets; for example 5 points minus a cost of 8 gives -3, which is clamped to 0.
                magicPoints -= skillCosts[skills[skillIndex][4]];
                if (magicPoints <= 0) {
                    magicPoints = 0;
                }
            } else if (enemiesAlive == 1) {
                if (remainingEnemy == 1) {
                    // Same resolution as the two-enemy case, with the target fixed by
                    // remainingEnemy and the cost charged right after the single hit.
                    int dealt;
                    if (damage - enemies[0][13] < 1) {
                        dealt = 1;
                    } else {
                        dealt = damage - enemies[0][13];
                    }
                    enemies[0][10] -= dealt;
                    damageValue = dealt;
                    showDamage = true;
                    damageTarget = 0;
                    damageKind = 2;
                    drawDamage(g, damageKind, (byte) 0);
                    if (enemies[0][10] <= 0) {
                        tickUnitTimers();
                        enemies[0][2] = -1;
                        if (enemies[0][22] == 0) {
                            activeEnemy = 1;
                        } else if (enemies[0][22] == 1) {
                            activeEnemy = 0;
                        }
                        enemiesAlive--;
                        if (enemiesAlive <= 0) {
                            battleState = 4;
                            if (soundOn) {
                                stopMusic();
                                playMusic(4);
                            }
                        } else {
                            if (partyFlags[5] != 0) {
                                companionPhase = 1;
                                if (enemiesAlive > 0) {
                                    companionStep = 0;
                                }
                                companionFrame = 0;
                            } else {
                                battleState = 3;
                            }
                            attackStep = 0;
                        }
                    } else {
                        if (partyFlags[5] != 0) {
                            companionPhase = 1;
                            if (enemiesAlive > 0) {
                                companionStep = 0;
                            }
                            companionFrame = 0;
                        } else {
                            battleState = 3;
                            if (remainingEnemy == 2 && enemies[0][2] != -1) {
                                enemyStep = 0;
                            }
                        }
                        attackStep = 0;
                    }
                    magicPoints -= skillCosts[skills[skillIndex][4]];
                    if (magicPoints <= 0) {
                        magicPoints = 0;
                    }
                } else if (remainingEnemy == 2) {
                    int dealt;
                    if (damage - enemies[1][13] < 1) {
                        dealt = 1;
                    } else {
                        dealt = damage - enemies[1][13];
                    }
                    enemies[1][10] -= dealt;
                    damageValue = dealt;
                    showDamage = true;
                    damageTarget = 1;
                    damageKind = 2;
                    drawDamage(g, damageKind, (byte) 1);
                    if (enemies[1][10] <= 0) {
                        tickUnitTimers();
                        enemies[1][2] = -1;
                        if (enemies[1][22] == 0) {
                            activeEnemy = 1;
                        } else if (enemies[1][22] == 1) {
                            activeEnemy = 0;
                        }
                        enemiesAlive--;
                        if (enemiesAlive <= 0) {
                            battleState = 4;
                            if (soundOn) {
                                stopMusic();
                                playMusic(4);
                            }
                        } else {
                            if (partyFlags[5] != 0) {
                                companionPhase = 1;
                                if (enemiesAlive > 0) {
                                    companionStep = 0;
                                }
                                companionFrame = 0;
                            } else {
                                battleState = 3;
                            }
                            attackStep = 0;
                        }
                    } else {
                        if (partyFlags[5] != 0) {
                            companionPhase = 1;
                            if (enemiesAlive > 0) {
                                companionStep = 0;
                            }
                            companionFrame = 0;
                        } else {
                            battleState = 3;
                            if (remainingEnemy == 2 && enemies[0][2] != -1) {
                                enemyStep = 0;
                            }
                        }
                        attackStep = 0;
                    }
                    magicPoints -= skillCosts[skills[skillIndex][4]];
                    if (magicPoints <= 0) {
                        magicPoints = 0;
                    }
                }
            }
        }

        // === DRAW HERO ===
        if (attackPhase < 3) {
            drawCharacter(g, 80, 100, 0, 0);
        }

        g.drawImage(shadowImage, 114, 169, 20);

        // The sheet is drawn at x = -160 or -240 behind an 80-wide clip starting at x 80, so it
        // shows sheet columns 240 to 319 on even counts and 320 to 399 on odd counts.
        if (attackPhase != 0 && attackPhase != 1) {
            // Casting frames
            g.setClip(80, 100, 80, 82);
            if (enemies[activeEnemy][16] % 2 == 0) {
                g.drawImage(heroImage, -160, 100, 20);
            } else {
                g.drawImage(heroImage, -240, 100, 20);
            }
        } else {
            // Preparing pose
            g.setClip(80, 100, 80, 82);
            // Drawn at y = 18 behind the clip at y 100, the sheet shows rows 82 to 163 for the
            // preparing pose.
            g.drawImage(heroImage, -160, 18, 20);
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
        g.drawImage(effectImages[11], x - frame * 50, y, 20);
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
                g.drawImage(backgroundTile, 0, row * 52, 20);
            }
            drawSprites2(g);

            // Frame 8 shows only the scene. Frames 9 and 10 add windup effect 0 or 1, and the hero
            // is drawn at (-132,-20) behind the 80x82 clip at (108,62), which shows sheet columns
            // 240 to 319 and rows 82 to 163.
            if (specialFrame == 9) {
                g.drawImage(effectImages[0], 113, 86, 20);
                g.setClip(108, 62, 80, 82);
                g.drawImage(heroImage, -132, -20, 20);
            } else if (specialFrame == 10) {
                g.drawImage(effectImages[1], 135, 123, 20);
                g.setClip(108, 62, 80, 82);
                g.drawImage(heroImage, -132, -20, 20);
            } else if (specialFrame == 11) {
                // The 52x22 clip at (138,124) shows one cell of the strip: drawn at x 138, 86 and
                // 34 for frames 11, 12 and 13, it shows strip columns 0 to 51, 52 to 103 and 104
                // to 155.
                g.setClip(138, 124, 52, 22);
                g.drawImage(effectImages[2], 138, 124, 20);
                g.setClip(108, 62, 80, 82);
                g.drawImage(heroImage, -132, -20, 20);
            } else if (specialFrame == 12) {
                g.setClip(138, 124, 52, 22);
                g.drawImage(effectImages[2], 86, 124, 20);
                g.setClip(108, 62, 80, 82);
                g.drawImage(heroImage, -132, 62, 20);
            } else if (specialFrame == 13) {
                g.setClip(138, 124, 52, 22);
                g.drawImage(effectImages[2], 34, 124, 20);
                g.setClip(108, 62, 80, 82);
                // Offset -212 puts sheet columns 320 to 399 in the clip, a different hero pose
                // from frames 9 to 12.
                g.drawImage(heroImage, -212, 62, 20);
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
                shakeFrame++;
                screenShake = true;
                g.drawImage(effectImages[12], 123, 50, 20);
                for (int k = 0; k < 7; k++) {
                    g.drawImage(effectImages[13], 111 - k * 12, 87, 20);
                }
                return;
            }
            // Damage is applied only on the single call at step 16, after shakeFrame is cleared.
            // The base is multiplied by 4: base 16 against column 13 at 20 gives 64 - 20 = 44,
            // floored at 1 like the skill attack.
            if (specialStep == 16) {
                shakeFrame = 0;
                int unusedDamage = 0;
                if (enemiesAlive == 2) {
                    if (enemies[0][2] != -1) {
                        int dealt;
                        if ((attackPower + weaponPower[weaponIndex]) * 4 - enemies[0][13] < 1) {
                            dealt = 1;
                        } else {
                            dealt = (attackPower + weaponPower[weaponIndex]) * 4 - enemies[0][13];
                        }
                        enemies[0][10] -= dealt;
                        damageValue = dealt;
                        showDamage = true;
                        damageTarget = 0;
                        damageKind = 2;
                        drawDamage(g, damageKind, (byte) 0);
                        if (enemies[0][10] <= 0) {
                            tickUnitTimers();
                            enemies[0][2] = -1;
                            if (enemies[0][22] == 0) {
                                activeEnemy = 1;
                            } else if (enemies[0][22] == 1) {
                                activeEnemy = 0;
                            }
                            enemiesAlive--;
                            if (enemiesAlive <= 0) {
                                battleState = 4;
                                if (soundOn) {
                                    stopMusic();
                                    playMusic(4);
                                }
                            }
                        } else {
                            if (partyFlags[5] != 0) {
                                companionPhase = 1;
                                if (enemiesAlive > 0) {
                                    companionStep = 0;
                                }
                                companionFrame = 0;
                            } else {
                                battleState = 3;
                                if (remainingEnemy == 2 && enemies[0][2] != -1) {
                                    enemyStep = 0;
                                }
                            }
                            attackStep = 0;
                        }
                    }
                    if (enemies[1][2] != -1) {
                        int dealt;
                        if ((attackPower + weaponPower[weaponIndex]) * 4 - enemies[1][13] < 1) {
                            dealt = 1;
                        } else {
                            dealt = (attackPower + weaponPower[weaponIndex]) * 4 - enemies[1][13];
                        }
                        enemies[1][10] -= dealt;
                        damageValue = dealt;
                        showDamage = true;
                        damageTarget = 1;
                        damageKind = 2;
                        drawDamage(g, damageKind, (byte) 1);
                        if (enemies[1][10] <= 0) {
                            tickUnitTimers();
                            enemies[1][2] = -1;
                            if (enemies[1][22] == 0) {
                                activeEnemy = 1;
                            } else if (enemies[1][22] == 1) {
                                activeEnemy = 0;
                            }
                            enemiesAlive--;
                            if (enemiesAlive <= 0) {
                                battleState = 4;
                                if (soundOn) {
                                    stopMusic();
                                    playMusic(4);
                                }
                            }
                        } else {
                            if (partyFlags[5] != 0) {
                                companionPhase = 1;
                                if (enemiesAlive > 0) {
                                    companionStep = 0;
                                }
                                companionFrame = 0;
                            } else {
                                battleState = 3;
                                if (remainingEnemy == 2 && enemies[0][2] != -1) {
                                    enemyStep = 0;
                                }
                            }
                            attackStep = 0;
                        }
                    }
                    // Like the skill attack, the cost is charged once per cast and clamped at
                    // zero. The early return changes nothing, because the method returns right
                    // after this block anyway.
                    magicPoints -= skillCosts[skills[skillIndex][4]];
                    if (magicPoints <= 0) {
                        magicPoints = 0;
                        return;
                    }
                } else if (enemiesAlive == 1) {
                    if (remainingEnemy == 1) {
                        int dealt;
                        if ((attackPower + weaponPower[weaponIndex]) * 4 - enemies[0][13] < 1) {
                            dealt = 1;
                        } else {
                            dealt = (attackPower + weaponPower[weaponIndex]) * 4 - enemies[0][13];
                        }
                        enemies[0][10] -= dealt;
                        damageValue = dealt;
                        showDamage = true;
                        damageTarget = 0;
                        damageKind = 2;
                        drawDamage(g, damageKind, (byte) 0);
                        if (enemies[0][10] <= 0) {
                            tickUnitTimers();
                            enemies[0][2] = -1;
                            if (enemies[0][22] == 0) {
                                activeEnemy = 1;
                            } else if (enemies[0][22] == 1) {
                                activeEnemy = 0;
                            }
                            enemiesAlive--;
                            if (enemiesAlive <= 0) {
                                battleState = 4;
                                if (soundOn) {
                                    stopMusic();
                                    playMusic(4);
                                }
                            } else {
                                if (partyFlags[5] != 0) {
                                    companionPhase = 1;
                                    if (enemiesAlive > 0) {
                                        companionStep = 0;
                                    }
                                    companionFrame = 0;
                                } else {
                                    battleState = 3;
                                }
                                attackStep = 0;
                            }
                        } else {
                            if (partyFlags[5] != 0) {
                                companionPhase = 1;
                                if (enemiesAlive > 0) {
                                    companionStep = 0;
                                }
                                companionFrame = 0;
                            } else {
                                battleState = 3;
                                if (remainingEnemy == 2 && enemies[0][2] != -1) {
                                    enemyStep = 0;
                                }
                            }
                            attackStep = 0;
                        }
                        magicPoints -= skillCosts[skills[skillIndex][4]];
                        if (magicPoints <= 0) {
                            magicPoints = 0;
                            return;
                        }
                    } else if (remainingEnemy == 2) {
                        int dealt;
                        if ((attackPower + weaponPower[weaponIndex]) * 4 - enemies[1][13] < 1) {
                            dealt = 1;
                        } else {
                            dealt = (attackPower + weaponPower[weaponIndex]) * 4 - enemies[1][13];
                        }
                        enemies[1][10] -= dealt;
                        damageValue = dealt;
                        showDamage = true;
                        damageTarget = 1;
                        damageKind = 2;
                        drawDamage(g, damageKind, (byte) 1);
                        if (enemies[1][10] <= 0) {
                            tickUnitTimers();
                            enemies[1][2] = -1;
                            if (enemies[1][22] == 0) {
                                activeEnemy = 1;
                            } else if (enemies[1][22] == 1) {
                                activeEnemy = 0;
                            }
                            enemiesAlive--;
                            if (enemiesAlive <= 0) {
                                battleState = 4;
                                if (soundOn) {
                                    stopMusic();
                                    playMusic(4);
                                }
                            } else {
                                if (partyFlags[5] != 0) {
                                    companionPhase = 1;
                                    if (enemiesAlive > 0) {
                                        companionStep = 0;
                                    }
                                    companionFrame = 0;
                                } else {
                                    battleState = 3;
                                }
                                attackStep = 0;
                            }
                        } else {
                            if (partyFlags[5] != 0) {
                                companionPhase = 1;
                                if (enemiesAlive > 0) {
                                    companionStep = 0;
                                }
                                companionFrame = 0;
                            } else {
                                battleState = 3;
                                if (remainingEnemy == 2 && enemies[0][2] != -1) {
                                    enemyStep = 0;
                                }
                            }
                            attackStep = 0;
                        }
                        magicPoints -= skillCosts[skills[skillIndex][4]];
                        if (magicPoints <= 0) {
                            magicPoints = 0;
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
        g.drawImage(effectImages[12], 123, 50, 20);
    }
}
