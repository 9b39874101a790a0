/*
 * Draws the frame-by-frame battle animations on a full-screen 208x208 canvas and applies their
 * results to the shared battle state. Each draw method is meant to be called once per frame. It
 * bumps a frame counter (achievementCount, or column 16 of the active unit's unitStats row) and
 * picks what to draw from the range the counter falls in. When the counter reaches its last range,
 * the method damages the live enemy slots in unitStats, lowers enemyCount2, sets battlePhase and
 * the power counters, and may switch music. After each clipped blit the clip is reset to the whole
 * screen so later drawing is not cut off.
 */
package unnamed;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import src.Main;

/**
 * Every coordinate and clip below assumes a 208x208 drawing area, and anchor 20 is
 * Graphics.TOP|LEFT while anchor 3 is HCENTER|VCENTER.
 */
public final class BattleCanvas extends FullCanvas implements Runnable {
	public Main game;
	public Thread thread;
	private int frameDelay = 100;
	private boolean running;
	private byte selectedIndex2;
	private byte keyDir;
	private byte frameCounter2 = 0;
	private static final Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private boolean finished;
	private int score2;
	private byte choice;
	/**
	 * Only index 5 is read here: when it is nonzero, a surviving enemy sets attackReady instead of
	 * moving battlePhase to 3.
	 */
	private byte[] flags;
	private Image backgroundTile;
	private int selectedIndex;
	private byte attackIndex;
	/**
	 * Indexed by attackIndex and added to baseAttack to get the raw attack value in drawAttack.
	 */
	private int[] attackTable;
	private int baseAttack;
	/**
	 * Both power counters are clamped at zero after every deduction, so they never go negative
	 * here.
	 */
	private int powerLeft;
	private int altPowerLeft;
	/**
	 * Indexed by column 4 of the selected slotsA row to get the power cost of an attack.
	 */
	private int[] costTable;
	/**
	 * Column 2 of a row picks the attack formula (1 normal, 2 one and a half times), and column 4
	 * indexes costTable.
	 */
	private int[][] slotsA;
	private Image boyImage;
	private Image endingImage;
	private byte attackPhase;
	private byte attackReady;
	private byte attackStep;
	private byte effectTicks;
	private int enemyCount2;
	private int actionType2;
	private byte enemyWait;
	private int cannonX;
	private int cannonY;
	/**
	 * Rows 0 and 1 are the two enemy slots, matching attackDir 0 and 1. Column 10 is lowered by
	 * damage, column 2 is set to -1 once a slot is defeated, column 13 is subtracted from attack
	 * power, column 16 is drawAttack's frame counter and column 22 picks the next activeUnit.
	 */
	private int[][] unitStats;
	private boolean animating;
	private boolean hitFlag;
	private byte attackDir;
	private byte hitKind;
	private int lastDamage;
	/**
	 * Values set here are 3 (enemy survived without flags[5]), 4 (all enemies defeated) and 7
	 * (drawTurnStart finished).
	 */
	private byte battlePhase;
	private byte activeUnit;
	private byte actionTimer;
	private Image shadowImage;
	private boolean effectActive;
	private int targetX2;
	private int targetY2;
	/**
	 * A byte frame counter shared by drawIntro and drawTurnStart; drawTurnStart resets it after
	 * frame 15 but drawIntro never does.
	 */
	private byte achievementState;
	private byte achievementCount;
	private Image[] effectImages;
	private Image[] charImages;
	/**
	 * Phase of the current animation: 0 to 2 are the wind-up frames, 3 is the travelling effect
	 * and 4 is the impact or finish.
	 */
	private byte drawMode;
	private byte animFrame3;
	private boolean damageDealt;
	private boolean battleIntro;
	private byte bonusState;
	private int bonusScore;
	/**
	 * Vertical position of the travelling effect in drawAttack, advanced by 15 per frame.
	 */
	private int bonusTimer;
	/**
	 * Frame index, 0 to 3, of the 28-pixel impact strip in effectImages[6].
	 */
	private byte bonusCount;
	/**
	 * Top of the impact sprite, fixed at 20 above the travel limit once the effect arrives.
	 */
	private int bannerY;
	private byte dustFrame;

	/**
	 * Runs a timed sequence keyed to achievementCount. It is incremented before any test, so a
	 * counter at 0 draws frame 1. Frames 1 to 7 are solid grey, white and dark grey flashes.
	 * Frames 8 on draw the scene with dust bursts, a three-frame sprite, a column of beam images
	 * and a white flash. From frame 37 the hit is resolved.
	 */
	private void drawIntro(Graphics g) {
		int i;
		achievementCount++;
		if ((achievementCount >= 0) && (achievementCount <= 1)) {
			g.setColor(192, 192, 192);
			g.fillRect(0, 0, 208, 208);
		} else if ((achievementCount >= 2) && (achievementCount <= 3)) {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, 208, 208);
		} else if ((achievementCount >= 4) && (achievementCount <= 5)) {
			g.setColor(192, 192, 192);
			g.fillRect(0, 0, 208, 208);
		} else if ((achievementCount >= 6) && (achievementCount <= 7)) {
			g.setColor(121, 121, 121);
			g.fillRect(0, 0, 208, 208);
		} else if (achievementCount >= 8) {
			// Five 52-pixel tiles stacked from y 0 reach y 260, which fills the 208-pixel height.
			for (int i1 = 0; i1 < 5; i1++) {
				g.drawImage(this.backgroundTile, 0, i1 * 52, 20);
			}
			drawSprites2(g);

			// The 52x22 clip shows one frame of a horizontal strip: shifting the image left by
			// animFrame3*52 brings that frame into the window. The counter wraps from 3 back to 1,
			// so frame 0 can only appear on the first pass.
			g.setClip(110, 162, 52, 22);
			g.drawImage(this.effectImages[2], 110 - this.animFrame3 * 52, 162,
					20);
			this.animFrame3 = ((byte) (this.animFrame3 + 1));
			if (this.animFrame3 >= 3) {
				this.animFrame3 = 1;
			}

			// Alternates two poses on even and odd frames. With the 80-pixel clip starting at x
			// 80, an offset of -160 shows image columns 240 to 319 and -240 shows 320 to 399.
			if (achievementCount % 2 == 0) {
				g.setClip(80, 100, 80, 82);
				g.drawImage(this.boyImage, -160, 100, 20);
				g.setClip(90, 60, 52, 56);
				g.drawImage(this.endingImage, 38, 4, 20);
			} else {
				g.setClip(80, 100, 80, 82);
				g.drawImage(this.boyImage, -240, 100, 20);
				g.setClip(90, 60, 52, 56);
				g.drawImage(this.endingImage, -14, 4, 20);
			}

			// The clip must be restored here, or the dust and sprites below would be cut to the
			// 52x56 window set just above.
			g.setClip(0, 0, 208, 208);

			// Frames 10 to 15 scatter 30 dust specks at random points from (50,50) plus
			// randomBelow offsets. dustFrame flips between 0 and 1 per speck, so neighbouring
			// specks show different 14-pixel frames.
			if ((achievementCount >= 10) && (achievementCount <= 15)) {
				for (i = 0; i < 30; i++) {
					int j = 50 + randomBelow(70);
					int k = 50 + randomBelow(80);

					g.setClip(j, k, 14, 14);
					g.drawImage(this.charImages[2], j - this.dustFrame * 14, k,
							20);
					g.setClip(0, 0, 208, 208);
					this.dustFrame = ((byte) (this.dustFrame + 1));
					if (this.dustFrame >= 2)
						this.dustFrame = 0;
				}
			} else if ((achievementCount >= 16) && (achievementCount <= 20)) {
				// Frames 16 to 20 draw twice as many specks in a smaller area starting at (64,74).
				for (i = 0; i < 60; i++) {
					int x = 64 + randomBelow(50);
					int y = 74 + randomBelow(40);
					g.setClip(x, y, 14, 14);
					g.drawImage(this.charImages[2], x - this.dustFrame * 14, y,
							20);
					g.setClip(0, 0, 208, 208);
					this.dustFrame = ((byte) (this.dustFrame + 1));
					if (this.dustFrame >= 2)
						this.dustFrame = 0;
				}
			} else if ((achievementCount >= 21) && (achievementCount <= 23)) {
				// Each of the three 56-pixel frames is held for three calls: frames 21 to 23 show
				// frame 0, 24 to 26 frame 1 and 27 to 29 frame 2.
				drawSprite(g, 76, 76, 0);
			} else if ((achievementCount >= 24) && (achievementCount <= 26)) {
				drawSprite(g, 76, 76, 1);
			} else if ((achievementCount >= 27) && (achievementCount <= 29)) {
				drawSprite(g, 76, 76, 2);
			} else if ((achievementCount >= 30) && (achievementCount <= 31)) {
				this.effectTicks = (byte) (this.effectTicks + 1);
				this.animating = true;
				// Thirteen images centred at x 104, 16 pixels apart from y 0 to 192, form a
				// vertical column over the screen.
				for (i = 0; i < 13; i++)
					g.drawImage(this.charImages[5], 104, i * 16, 3);
				drawSprite(g, 76, 76, 0);
			} else if ((achievementCount >= 32) && (achievementCount <= 34)) {
				for (i = 0; i < 13; i++) {
					g.drawImage(this.charImages[6], 104, i * 16, 3);
				}
				drawSprite(g, 76, 76, 1);
			} else if ((achievementCount >= 35) && (achievementCount <= 36)) {
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, 208, 208);
			} else if (achievementCount >= 37) {
				this.effectTicks = 0;

				if (this.enemyCount2 == 2) {
					if (this.unitStats[0][2] != -1) {
						int num = 1500;
						this.unitStats[0][10] -= num;

						this.lastDamage = num;
						this.hitFlag = true;
						this.attackDir = 0;
						this.hitKind = 2;
						drawDamageNumber(g, this.hitKind, (byte) 0);

						// At zero or below the slot is marked -1 and column 22 picks the next
						// activeUnit (0 gives 1, 1 gives 0). When enemyCount2 reaches zero,
						// battlePhase becomes 4 and, if finished is set, the music is stopped
						// before track 4 starts.
						if (this.unitStats[0][10] <= 0) {
							tickUnitTimers();
							this.unitStats[0][2] = -1;
							if (this.unitStats[0][22] == 0)
								this.activeUnit = 1;
							else if (this.unitStats[0][22] == 1) {
								this.activeUnit = 0;
							}
							this.enemyCount2 -= 1;
							if (this.enemyCount2 <= 0) {
								this.battlePhase = 4;
								if (this.finished) {
									stopMusic();
									playMusic(4);
								}
							}
						} else {
							// A surviving enemy either re-arms the attack (flags[5] set) or hands
							// control to phase 3. enemyWait is cleared only when actionType2 is 2
							// and slot 0 is still live.
							if (this.flags[5] != 0) {
								this.attackReady = 1;
								if (this.enemyCount2 > 0)
									this.attackPhase = 0;
								this.actionTimer = 0;
							} else {
								this.battlePhase = 3;
								if ((this.actionType2 == 2)
										&& (this.unitStats[0][2] != -1)) {
									this.enemyWait = 0;
								}
							}
							this.attackStep = 0;
						}

						// Each hit costs 500 of powerLeft and 1000 of altPowerLeft, clamped at 0.
						// For example, powerLeft 700 becomes 200 after one hit and 0 after the
						// second instead of -300.
						this.powerLeft -= 500;
						if (this.powerLeft <= 0) {
							this.powerLeft = 0;
						}
						this.altPowerLeft -= 1000;
						if (this.altPowerLeft <= 0) {
							this.altPowerLeft = 0;
						}
					}
					if (this.unitStats[1][2] != -1) {
						int num = 1500;
						this.unitStats[1][10] -= num;

						this.lastDamage = num;
						this.hitFlag = true;
						this.attackDir = 1;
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
							this.enemyCount2 -= 1;
							if (this.enemyCount2 <= 0) {
								this.battlePhase = 4;
								if (this.finished) {
									stopMusic();
									playMusic(4);
								}
							}
						} else {
							if (this.flags[5] != 0) {
								this.attackReady = 1;
								if (this.enemyCount2 > 0)
									this.attackPhase = 0;
								this.actionTimer = 0;
							} else {
								this.battlePhase = 3;
								if ((this.actionType2 == 2)
										&& (this.unitStats[0][2] != -1)) {
									this.enemyWait = 0;
								}
							}
							this.attackStep = 0;
						}

						this.powerLeft -= 500;
						if (this.powerLeft <= 0) {
							this.powerLeft = 0;
						}
						this.altPowerLeft -= 1000;
						if (this.altPowerLeft <= 0)
							this.altPowerLeft = 0;
					}
				} else if (this.enemyCount2 == 1) {
					// In the single-enemy case a kill always takes enemyCount2 from 1 to 0, so the
					// fight ends with battlePhase 4.
					if (this.actionType2 == 1) {
						int num = 1500;
						this.unitStats[0][10] -= num;

						this.lastDamage = num;
						this.hitFlag = true;
						this.attackDir = 0;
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
							this.enemyCount2 -= 1;
							if (this.enemyCount2 <= 0) {
								this.battlePhase = 4;
								if (this.finished) {
									stopMusic();
									playMusic(4);
								}
							} else {
								if (this.flags[5] != 0) {
									this.attackReady = 1;
									if (this.enemyCount2 > 0)
										this.attackPhase = 0;
									this.actionTimer = 0;
								} else {
									this.battlePhase = 3;
								}
								this.attackStep = 0;
							}
						} else {
							if (this.flags[5] != 0) {
								this.attackReady = 1;
								if (this.enemyCount2 > 0)
									this.attackPhase = 0;
								this.actionTimer = 0;
							} else {
								this.battlePhase = 3;
								if ((this.actionType2 == 2)
										&& (this.unitStats[0][2] != -1)) {
									this.enemyWait = 0;
								}
							}
							this.attackStep = 0;
						}

						this.powerLeft -= 500;
						if (this.powerLeft <= 0)
							this.powerLeft = 0;
						this.altPowerLeft -= 1000;
						if (this.altPowerLeft <= 0)
							this.altPowerLeft = 0;
					} else if (this.actionType2 == 2) {
						int num = 1500;
						this.unitStats[1][10] -= num;

						this.lastDamage = num;
						this.hitFlag = true;
						this.attackDir = 1;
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
							this.enemyCount2 -= 1;
							if (this.enemyCount2 <= 0) {
								this.battlePhase = 4;
								if (this.finished) {
									stopMusic();
									playMusic(4);
								}
							} else {
								if (this.flags[5] != 0) {
									this.attackReady = 1;
									if (this.enemyCount2 > 0)
										this.attackPhase = 0;
									this.actionTimer = 0;
								} else {
									this.battlePhase = 3;
								}
								this.attackStep = 0;
							}
						} else {
							if (this.flags[5] != 0) {
								this.attackReady = 1;
								if (this.enemyCount2 > 0)
									this.attackPhase = 0;
								this.actionTimer = 0;
							} else {
								this.battlePhase = 3;
								if ((this.actionType2 == 2)
										&& (this.unitStats[0][2] != -1)) {
									this.enemyWait = 0;
								}
							}
							this.attackStep = 0;
						}

						this.powerLeft -= 500;
						if (this.powerLeft <= 0)
							this.powerLeft = 0;
						this.altPowerLeft -= 1000;
						if (this.altPowerLeft <= 0)
							this.altPowerLeft = 0;
					}
				}
			}
		}
	}

	/**
	 * Draws frame m of the 56x56 strip in charImages[4] at (x,y). For m = 2 the image is shifted
	 * 112 pixels left so its third frame lands in the clip. The full-screen clip is restored
	 * afterwards.
	 */
	private void drawSprite(Graphics g, int x, int y, int m) {
		g.setClip(x, y, 56, 56);
		g.drawImage(this.charImages[4], x - m * 56, y, 20);
		g.setClip(0, 0, 208, 208);
	}

	/**
	 * Plays the turn-start animation over 15 frames of achievementCount and then sets battlePhase
	 * to 7. Frames 10 to 12 aim the portrait at the active unit, and frame 11 decides damageDealt
	 * and copies the unit's column 14 into bonusScore.
	 */
	private void drawTurnStart(Graphics g) {
		int k = 0;
		int l = 0;
		// Defaults used when no aiming phase runs; (208,208) is the bottom-right corner of the
		// screen.
		int n1 = 208;
		int i2 = 208;

		this.achievementCount++;
		if ((this.achievementCount >= 0) && (this.achievementCount <= 1)) {
			this.drawMode = 0;
			k = this.cannonX;
			l = this.cannonY;
		} else if ((this.achievementCount >= 2) && (this.achievementCount <= 3)) {
			this.drawMode = 1;
			k = this.cannonX;
			l = this.cannonY;
		} else if ((this.achievementCount >= 4) && (this.achievementCount <= 9)) {
			this.drawMode = 2;
			k = this.cannonX;
			l = this.cannonY;
		} else if ((this.achievementCount >= 10) && (this.achievementCount <= 12)
				) {
			this.drawMode = 3;
			k = this.cannonX;
			l = this.cannonY;

			// For unit 0 the aim point is derived from its own row: x is column 0 minus 2 and y is
			// column 1 plus column 4 minus 5. Unit 1 uses the fixed point (8,165).
			if (this.activeUnit == 0) {
				n1 = this.unitStats[this.activeUnit][0] - 2;
				i2 = this.unitStats[this.activeUnit][1]
						+ this.unitStats[this.activeUnit][4] - 5;
			} else if (this.activeUnit == 1) {
				n1 = 8;
				i2 = 165;
			}

			if (this.achievementCount == 11) {
				// With battleIntro set, bonusState counts turns. On the first three, damageDealt
				// is true only when randomBelow(3) returns 1. From the fourth on it is always
				// true. Without battleIntro it is always false.
				if (this.battleIntro) {
					this.bonusState = (byte) (this.bonusState + 1);
					if (this.bonusState < 4) {
						int n2;
						if ((n2 = randomBelow(3)) == 1)
							this.damageDealt = true;
						else
							this.damageDealt = false;
					} else {
						this.damageDealt = true;
					}
				} else {
					this.damageDealt = false;
				}
				this.bonusScore = this.unitStats[this.activeUnit][14];
			}
		} else if ((this.achievementCount >= 13) && (this.achievementCount <= 15)) {
			this.drawMode = 4;
			k = this.cannonX;
			l = this.cannonY;
		} else if (this.achievementCount >= 16) {
			this.achievementCount = 0;
			this.battlePhase = 7;
		}
		// The shadow is drawn first so the portrait and sprites drawn after it appear on top.
		g.drawImage(this.shadowImage, 114, 169, 20);

		if (this.achievementCount != 0) {
			drawPortrait(g, k, l, n1, i2);
		}
		drawSprites2(g);
		// Modes 0 and 1 show a still pose from a lower part of the sheet: drawn at y 18 in a clip
		// starting at y 100, rows 82 to 163 are visible. Later modes alternate the two poses at y
		// 100 each frame.
		if ((this.drawMode != 0) && (this.drawMode != 1)) {
			g.setClip(80, 100, 80, 82);

			if (this.achievementCount % 2 == 0)
				g.drawImage(this.boyImage, -160, 100, 20);
			else {
				g.drawImage(this.boyImage, -240, 100, 20);
			}
		} else {
			g.setClip(80, 100, 80, 82);
			g.drawImage(this.boyImage, -160, 18, 20);
		}
		g.setClip(0, 0, 208, 208);
	}

	/**
	 * Animates and resolves the selected attack, timed by the active unit's column 16 rather than
	 * achievementCount, so each unit keeps its own progress between calls. The wind-up runs for
	 * frames 1 to 9. The effect then travels until drawMode reaches 4, and damage is applied on a
	 * call where the counter is 25 or more.
	 */
	private void drawAttack(Graphics g) {
		int k = 0;
		int l = 0;
		int i1 = 208;

		int i2 = 0;

		// Attack power: type 1 is baseAttack plus attackTable[attackIndex], and type 2 is that sum
		// times 3/2 in integer arithmetic. With 40 and 20 these give 60 and 90. Any other type
		// leaves 0, which still deals the minimum damage of 1.
		if (this.slotsA[this.selectedIndex][2] == 1)
			i2 = this.baseAttack + this.attackTable[this.attackIndex];
		else if (this.slotsA[this.selectedIndex][2] == 2) {
			i2 = (this.baseAttack + this.attackTable[this.attackIndex]) * 3 / 2;
		}
		if (this.flags[5] != 0) {
			g.drawImage(this.shadowImage, 111, 112, 20);

			g.setClip(90, 60, 52, 56);
			g.drawImage(this.endingImage, 90, 60, 20);
			g.setClip(0, 0, 208, 208);
		}
		this.unitStats[this.activeUnit][16] += 1;
		if ((this.unitStats[this.activeUnit][16] >= 0)
				&& (this.unitStats[this.activeUnit][16] <= 1)) {
			this.drawMode = 0;
			k = this.cannonX;
			l = this.cannonY;
		} else if ((this.unitStats[this.activeUnit][16] >= 2)
				&& (this.unitStats[this.activeUnit][16] <= 3)) {
			this.drawMode = 1;
			k = this.cannonX;
			l = this.cannonY;
		} else if ((this.unitStats[this.activeUnit][16] >= 4)
				&& (this.unitStats[this.activeUnit][16] <= 9)) {
			this.drawMode = 2;
			k = this.cannonX;
			l = this.cannonY;
		} else if ((this.unitStats[this.activeUnit][16] >= 10)
				&& (this.drawMode < 4)) {
			this.effectTicks = (byte) (this.effectTicks + 1);
			this.animating = true;
			this.drawMode = 3;
			if (this.enemyCount2 == 2) {
				if (this.unitStats[0][2] != -1) {
					g.drawImage(this.effectImages[5], 13, this.bonusTimer, 20);
				}

				if (this.unitStats[1][2] != -1) {
					g.drawImage(this.effectImages[5], 13, this.bonusTimer + 65,
							20);
				}
				// i1 is the effect's travel limit: 90 for two enemies, 130 for slot 0 alone and
				// 145 for slot 1 alone. The second enemy's copy is drawn 65 pixels lower.
				i1 = 90;
			} else if (this.enemyCount2 == 1) {
				if (this.actionType2 == 1) {
					g.drawImage(this.effectImages[5], 13, this.bonusTimer, 20);
					i1 = 130;
				} else if (this.actionType2 == 2) {
					g.drawImage(this.effectImages[5], 13, this.bonusTimer, 20);
					i1 = 145;
				}
			}
			k = this.cannonX;
			l = this.cannonY;
			// The effect moves 15 pixels per frame until bonusTimer reaches i1 minus 45. For i1 =
			// 90 and a start of 0, it moves through 15 and 30, stops at 45 and sets bannerY to 70.
			if (this.bonusTimer < i1 - 45) {
				this.bonusTimer += 15;
			} else {
				this.drawMode = 4;
				this.bannerY = (i1 - 20);
			}
		} else if (this.unitStats[this.activeUnit][16] >= 25) {
			int n2 = 0;

			// achievementState records how many enemies were present when the attack landed: 2 for
			// both, otherwise 1.
			this.effectActive = true;
			if (this.enemyCount2 == 2) {
				this.achievementState = 2;
			} else {
				this.achievementState = 1;
			}
			this.targetX2 = (this.unitStats[this.activeUnit][0] - 7);
			this.targetY2 = this.unitStats[this.activeUnit][1];

			if (this.enemyCount2 == 2) {
				if (this.unitStats[0][2] != -1) {
					int i4;
					// Damage is attack power minus the target's column 13, never less than 1.
					// Power 60 against 45 deals 15, and against 70 deals 1.
					if (i2 - this.unitStats[0][13] < 1)
						i4 = 1;
					else {
						i4 = i2 - this.unitStats[0][13];
					}
					this.unitStats[0][10] -= i4;

					this.lastDamage = i4;
					this.hitFlag = true;
					this.attackDir = 0;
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
						this.enemyCount2 -= 1;
						if (this.enemyCount2 <= 0) {
							this.battlePhase = 4;
							if (this.finished) {
								stopMusic();
								playMusic(4);
							}
						}
					} else {
						if (this.flags[5] != 0) {
							this.attackReady = 1;
							if (this.enemyCount2 > 0)
								this.attackPhase = 0;
							this.actionTimer = 0;
						} else {
							this.battlePhase = 3;
							if ((this.actionType2 == 2)
									&& (this.unitStats[0][2] != -1)) {
								this.enemyWait = 0;
							}
						}
						this.attackStep = 0;
					}

				}

				if (this.unitStats[1][2] != -1) {
					int i5;
					if (i2 - this.unitStats[1][13] < 1)
						i5 = 1;
					else {
						i5 = i2 - this.unitStats[1][13];
					}
					this.unitStats[1][10] -= i5;

					this.lastDamage = i5;
					this.hitFlag = true;
					this.attackDir = 1;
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
						this.enemyCount2 -= 1;
						if (this.enemyCount2 <= 0) {
							this.battlePhase = 4;
							if (this.finished) {
								stopMusic();
								playMusic(4);
							}
						}
					} else {
						if (this.flags[5] != 0) {
							this.attackReady = 1;
							if (this.enemyCount2 > 0)
								this.attackPhase = 0;
							this.actionTimer = 0;
						} else {
							this.battlePhase = 3;
							if ((this.actionType2 == 2)
									&& (this.unitStats[0][2] != -1)) {
								this.enemyWait = 0;
							}
						}
						this.attackStep = 0;
					}

				}

				// The attack's cost comes from costTable at the slot's column 4 and is clamped at
				// zero.
				this.powerLeft -= this.costTable[this.slotsA[this.selectedIndex][4]];
				if (this.powerLeft <= 0)
					this.powerLeft = 0;
			} else if (this.enemyCount2 == 1) {
				if (this.actionType2 == 1) {
					int i6;
					if (i2 - this.unitStats[0][13] < 1)
						i6 = 1;
					else {
						i6 = i2 - this.unitStats[0][13];
					}
					this.unitStats[0][10] -= i6;

					this.lastDamage = i6;
					this.hitFlag = true;
					this.attackDir = 0;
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
						this.enemyCount2 -= 1;
						if (this.enemyCount2 <= 0) {
							this.battlePhase = 4;
							if (this.finished) {
								stopMusic();
								playMusic(4);
							}
						} else {
							if (this.flags[5] != 0) {
								this.attackReady = 1;
								if (this.enemyCount2 > 0)
									this.attackPhase = 0;
								this.actionTimer = 0;
							} else {
								this.battlePhase = 3;
							}
							this.attackStep = 0;
						}
					} else {
						if (this.flags[5] != 0) {
							this.attackReady = 1;
							if (this.enemyCount2 > 0)
								this.attackPhase = 0;
							this.actionTimer = 0;
						} else {
							this.battlePhase = 3;
							if ((this.actionType2 == 2)
									&& (this.unitStats[0][2] != -1)) {
								this.enemyWait = 0;
							}
						}
						this.attackStep = 0;
					}

					this.powerLeft -= this.costTable[this.slotsA[this.selectedIndex][4]];
					if (this.powerLeft <= 0)
						this.powerLeft = 0;
				} else if (this.actionType2 == 2) {
					int i7;
					if (i2 - this.unitStats[1][13] < 1)
						i7 = 1;
					else {
						i7 = i2 - this.unitStats[1][13];
					}
					this.unitStats[1][10] -= i7;

					this.lastDamage = i7;
					this.hitFlag = true;
					this.attackDir = 1;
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
						this.enemyCount2 -= 1;
						if (this.enemyCount2 <= 0) {
							this.battlePhase = 4;
							if (this.finished) {
								stopMusic();
								playMusic(4);
							}
						} else {
							if (this.flags[5] != 0) {
								this.attackReady = 1;
								if (this.enemyCount2 > 0)
									this.attackPhase = 0;
								this.actionTimer = 0;
							} else {
								this.battlePhase = 3;
							}
							this.attackStep = 0;
						}
					} else {
						if (this.flags[5] != 0) {
							this.attackReady = 1;
							if (this.enemyCount2 > 0)
								this.attackPhase = 0;
							this.actionTimer = 0;
						} else {
							this.battlePhase = 3;
							if ((this.actionType2 == 2)
									&& (this.unitStats[0][2] != -1)) {
								this.enemyWait = 0;
							}
						}
						this.attackStep = 0;
					}

					this.powerLeft -= this.costTable[this.slotsA[this.selectedIndex][4]];
					if (this.powerLeft <= 0)
						this.powerLeft = 0;
				}
			}
			// This deduction runs on every resolving call, whichever branch above ran, and
			// effectTicks is cleared with it.
			this.powerLeft -= this.costTable[this.slotsA[this.selectedIndex][4]];
			if (this.powerLeft <= 0)
				this.powerLeft = 0;
			this.effectTicks = 0;
		}
		// During the wind-up the portrait moves toward (0, i1), with i1 still at its default of
		// 208. In mode 4 the impact strip plays at bannerY, stepping bonusCount through 0 to 3.
		if (this.drawMode < 3) {
			drawPortrait(g, k, l, 0, i1);
		} else if (this.drawMode == 4) {
			if (this.enemyCount2 == 2) {
				if (this.unitStats[0][2] != -1) {
					g.setClip(13, this.bannerY, 28, 28);
					g.drawImage(this.effectImages[6], 13 - this.bonusCount * 28, this.bannerY,
									20);
				}
				if (this.unitStats[1][2] != -1) {
					g.setClip(13, this.bannerY + 65, 28, 28);
					g.drawImage(this.effectImages[6], 13 - this.bonusCount * 28, this.bannerY + 65,
									20);
				}
			} else if (this.enemyCount2 == 1) {
				g.setClip(13, this.bannerY, 28, 28);
				g.drawImage(this.effectImages[6], 13 - this.bonusCount * 28, this.bannerY,
								20);
			}

			g.setClip(13, this.bannerY, 28, 28);

			g.drawImage(this.effectImages[6], 13 - this.bonusCount * 28, this.bannerY, 20);

			this.bonusCount = ((byte) (this.bonusCount + 1));
			if (this.bonusCount >= 4) {
				this.bonusCount = 0;
			}
			g.setClip(0, 0, 208, 208);
		}

		g.drawImage(this.shadowImage, 114, 169, 20);

		// Same pose switching as in drawTurnStart, but the even/odd choice follows the unit's
		// column 16 counter.
		if ((this.drawMode != 0) && (this.drawMode != 1)) {
			g.setClip(80, 100, 80, 82);

			if (this.unitStats[this.activeUnit][16] % 2 == 0)
				g.drawImage(this.boyImage, -160, 100, 20);
			else {
				g.drawImage(this.boyImage, -240, 100, 20);
			}
		} else {
			g.setClip(80, 100, 80, 82);
			g.drawImage(this.boyImage, -160, 18, 20);
		}
		g.setClip(0, 0, 208, 208);
	}

}
