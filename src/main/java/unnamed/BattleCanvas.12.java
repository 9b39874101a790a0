/*
 * Drives the battle screen on a 208x208 canvas, one frame per call of each drawing method, with
 * byte and int counters in fields setting how far each animation has got. When a counter reaches
 * its limit, the method works out damage or a bonus and moves battlePhase on: 3 after an action, 4
 * once enemyCount2 reaches zero, when the music may also change. Moving effects live in a
 * three-slot pool in battleTable. spawnEffect fills a slot and drawEffects moves and frees it.
 * Status bars scale stored values against stored maxima, and the dialogue draws a question table
 * entry chosen by questionIndex, dialogStep and choiceIndex2.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import src.Main;

// 战斗画布类 - 处理战斗画面的显示和逻辑
public final class BattleCanvas extends FullCanvas implements Runnable {
    public Main game;                      
    private int frameDelay = 100;	 
    private boolean ready;    
    private boolean finished;      
    private int score2;          
    private boolean paused;             
    private int score;               
    private byte choice;              
    private String dialogText;              
    private String dialogSubtext;                
    private byte cursor;   
    /**
     * Two portrait images, each shown through a 16x32 clip window in drawStatusBars; the second
     * only when flags[5] is nonzero.
     */
    private Image[] barImages = new Image[2];
    private Image[] enemyImages;
    private Image[] buttonImages2;  
    /**
     * Only flags[5] is read here: nonzero turns on the second portrait and its pair of bars.
     */
    private byte[] flags;
    private int selectedIndex;
    private byte defenseIndex;
    private int[] defenseTable;
    private int basePower;
    private int attack;
    private int allyHealth;
    private int powerLeft;
    private int altPowerLeft;
    private int altPanelWidth;
    private int altPanelHeight;
    private int altPanelX;
    private int altPanelY;
    /**
     * Power cost per action kind, indexed by slotsB[selectedIndex][4] and taken from altPowerLeft
     * when an action resolves.
     */
    private int[] altPowerCost;
    /**
     * Rows indexed by selectedIndex: column 2 is the level that sets the attack multiplier and the
     * result bonus, and column 4 picks the entry in altPowerCost.
     */
    private int[][] slotsB;
    private Image endingImage; 
    private byte effectTicks;
    private int enemyCount2;
    private int actionType2;
    /**
     * Per-unit rows indexed by activeUnit: [0] and [1] are the draw position, [2] is set to -1 on
     * defeat, [10] loses damage, [13] is subtracted from damage, [16] is the attack frame counter
     * and [22] picks the next activeUnit.
     */
    private int[][] unitStats;
    private boolean animating;
    private boolean hitFlag;
    private byte attackDir;
    private byte hitKind;
    private int lastDamage;
    /**
     * Set to 3 once an action resolves and to 4 when enemyCount2 falls to zero.
     */
    private byte battlePhase;
    private byte activeUnit;
    /**
     * Vertical offset of the whole status panel; every y in drawStatusBars is relative to it.
     */
    private int bonusPoints; 
    private byte actionTimer;
    private Image shadowImage;
    private boolean effectActive;
    private int targetX2;
    private int targetY2;
    private byte achievementState;
    private byte achievementCount;
    private Image[] effectFrames;
    /**
     * Effect pool of three rows: [0],[1] position, [2] -1 when free, [3],[4] frame size, [5],[6]
     * per-frame step, [7] current frame, [8] frame count, [9] image index.
     */
    private int[][] battleTable; 
    private Image[] effectImages;
    private Image[] charImages;
    private byte drawMode;
    private byte animFrame3;
    /**
     * Counts finished 8-tick cycles in skillAnimation; it is never cleared there, so the count it
     * reaches decides when the skill resolves.
     */
    private byte chargeCount;
    private byte questionIndex;
    private byte dialogStep;
    private byte choiceIndex2;


    // 渲染攻击阶段：蓄力动画结束后结算伤害
    private void attackAnimation(Graphics g)
    {	
    	// The counter rises before it is tested, so calls 1 to 15 draw the shaking sprite and the
    	// 16th call resets it to 0 and resolves the hit.
    	this.unitStats[this.activeUnit][16] += 1;	
		g.setClip(90, 60, 52, 56);
		// Odd and even frames move endingImage so a different part of it shows through the 52x56
		// window, which makes it flicker.
		if (this.unitStats[this.activeUnit][16] % 2 != 0) {
			g.drawImage(this.endingImage,-14, 4, Graphics.LEFT | Graphics.TOP);
		}	
		else {
			g.drawImage(this.endingImage,38, 4, Graphics.LEFT | Graphics.TOP);
		}	
		g.setClip(0, 0, 208, 208);		
		// For example a level of 3 in slotsB gives a multiplier of 6.
		int multiplier = this.slotsB[this.selectedIndex][2] * 2;
		if (this.unitStats[this.activeUnit][16] >= 0 && this.unitStats[this.activeUnit][16] <= 15) 
		{
			int shake = randomBelow(4);
			g.drawImage(this.charImages[3], 
							this.unitStats[this.activeUnit][0] - 2 + shake, 
							this.unitStats[this.activeUnit][1] - 20, Graphics.LEFT | Graphics.TOP);
		} else if (this.unitStats[this.activeUnit][16] >= 16)
		{
			this.unitStats[this.activeUnit][16] = 0;
			if (this.activeUnit == 0)
			{
				// Power is spent and clamped at zero before damage is worked out, so altPowerLeft
				// never goes negative.
				this.altPowerLeft -= this.altPowerCost[this.slotsB[this.selectedIndex][4]];
				if (this.altPowerLeft <= 0) {
					this.altPowerLeft = 0;
				}	
				this.battlePhase = 3;
				int damage = 0;
				// Damage is (basePower + defenseTable[defenseIndex]) * multiplier minus stat [13],
				// floored at 1: base 5, table 3, multiplier 4, stat 10 gives 8*4-10 = 22, while
				// stat 40 gives -8 and so 1.
				if ((this.basePower + this.defenseTable[this.defenseIndex]) * multiplier - 
						this.unitStats[this.activeUnit][13] < 1) {
					damage = 1;
				}						
				else {
					damage = (this.basePower + this.defenseTable[this.defenseIndex]
							) * multiplier - this.unitStats[this.activeUnit][13];
				}						
				this.unitStats[this.activeUnit][10] -= damage;
				this.lastDamage = damage;
				this.hitFlag = true; 
				this.attackDir = 0;
				this.hitKind = 2;
				// On defeat the row is marked with -1 in [2], activeUnit switches to the other
				// side as stat [22] says, and one fewer unit remains; reaching zero ends the
				// battle with phase 4 and, when finished is set, swaps to track 4.
				if (this.unitStats[this.activeUnit][10] <= 0)
				{
					tickUnitTimers();
					this.unitStats[this.activeUnit][2] = -1;
					if (unitStats[activeUnit][22] == 0) {
						activeUnit = 1;
					} else if (unitStats[activeUnit][22] == 1) {
						activeUnit = 0;
					}
					this.enemyCount2 -= 1;
					if (this.enemyCount2 <= 0) {
						this.battlePhase = 4;						
						if (finished) {
							stopMusic();
	                        playMusic(4);
						}
					}
				}
			} else {
				// Same resolution as unit 0, except attackDir is 1 so the hit is shown from the
				// other side.
				if (this.activeUnit == 1)
				{
					this.altPowerLeft -= this.altPowerCost[this.slotsB[this.selectedIndex][4]];
					if (this.altPowerLeft <= 0) {
						this.altPowerLeft = 0;
					}
					this.battlePhase = 3;
					int damage = 0;
					if ((this.basePower + this.defenseTable[this.defenseIndex]) * multiplier - 
							this.unitStats[this.activeUnit][13] < 1) {
						damage = 1;
					}
					else {
						damage = (this.basePower + this.defenseTable[this.defenseIndex]
								) * multiplier - this.unitStats[this.activeUnit][13];
					}						
					this.unitStats[this.activeUnit][10] -= damage;
					this.lastDamage = damage;
					this.hitFlag = true;
					this.attackDir = 1;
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
						this.enemyCount2 -= 1;
						if (this.enemyCount2 <= 0) {
							this.battlePhase = 4;
							if (finished) {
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
		// Uses actionTimer's parity for the same two-frame flicker as attackAnimation.
		if (this.actionTimer % 2 != 0) {
			g.drawImage(this.endingImage,-14, 4, Graphics.LEFT | Graphics.TOP);
		}	
		else {
			g.drawImage(this.endingImage,38, 4, Graphics.LEFT | Graphics.TOP);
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
						this.battleTable[slot][2] = -1;
					}
					int damage = 0;
					// Same floored damage formula as attackAnimation, with a fixed multiplier of
					// 10 in place of the slot level.
					if ((this.basePower + this.defenseTable[this.defenseIndex]) * 10 - 
							this.unitStats[this.activeUnit][13] < 1) {
						damage = 1;
					} else {
						damage = (this.basePower + this.defenseTable[this.defenseIndex]
								) * 10 - this.unitStats[this.activeUnit][13];
					}						
					this.unitStats[this.activeUnit][10] -= damage;
					this.lastDamage = damage;
					this.hitFlag = true;
					this.attackDir = 0;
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
						this.enemyCount2 -= 1;
						if (this.enemyCount2 <= 0) {
							this.battlePhase = 4;
							if (finished) {
								stopMusic();
		                        playMusic(4);
							}
						}
					}
					// Here power is spent after any defeat handling; the cost index does not
					// depend on activeUnit, so the switch above does not change it.
					this.altPowerLeft -= this.altPowerCost[this.slotsB[this.selectedIndex][4]];
					if (this.altPowerLeft <= 0) {
						this.altPowerLeft = 0;
					}	
				}
				else {
					this.actionTimer = 0;
				}
				this.effectTicks = 0;
			} else {
				this.animating = false;
				this.effectTicks = ((byte) (this.effectTicks + 1));
				this.effectActive = true;
				this.achievementState = 1;							
				this.targetX2 = (this.unitStats[this.activeUnit][0] - 7);
				this.targetY2 = this.unitStats[this.activeUnit][1];
				// One effect is spawned per cycle, on tick 1. It starts at (208,0) and steps
				// (-35,17) each frame, so x reaches -2 after six frames and drawEffects frees the
				// slot. A frame count of 0 keeps it on frame 0.
				if (this.actionTimer == 1) {
					spawnEffect(0, 208, 0, -35, 17, 0, 0, 32, 37);
				} else if (this.actionTimer >= 5)
				{
					int shake = 0;
					// From tick 5 the charging sprite jitters up to 3 pixels sideways; actionType2
					// picks a row of 80 or 50, and other values draw nothing.
					if (actionType2 == 1)
					{	
						shake = randomBelow(4);
						g.drawImage(this.charImages[3], 
								8 + shake, 80, Graphics.LEFT | Graphics.TOP);
					} else if (actionType2 == 2)
					{
						shake = randomBelow(4);
						g.drawImage(this.charImages[3], 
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
				this.animating = false;
				this.effectTicks = ((byte) (this.effectTicks + 1));
				this.effectActive = true;
				this.achievementState = 1;							
				this.targetX2 = (this.unitStats[this.activeUnit][0] - 7);
				this.targetY2 = this.unitStats[this.activeUnit][1];
				if (this.actionTimer == 1) {
					spawnEffect(0, 208, 0, -34, 32, 0, 0, 32, 37);
				} else if (this.actionTimer >= 5) {
					int shake = randomBelow(4);
					g.drawImage(this.charImages[3], 
							8 + shake, 110, Graphics.LEFT | Graphics.TOP);
				}
			} else {
				// The random result is thrown away, so this call only advances the random source.
				randomBelow(4);
				this.chargeCount = ((byte)(this.chargeCount + 1));
				if (this.chargeCount >= 3) {
					this.battlePhase = 3;
					for (int slot = 0; slot < 3; slot++) {
						this.battleTable[slot][2] = -1;
					}
					int damage = 0;
					if ((this.basePower + this.defenseTable[this.defenseIndex]) * 10 - 
							this.unitStats[this.activeUnit][13] < 1) {
						damage = 1;
					} else {
						damage = (this.basePower + this.defenseTable[this.defenseIndex]
								) * 10 - this.unitStats[this.activeUnit][13];
					}						
					this.unitStats[this.activeUnit][10] -= damage;
					this.lastDamage = damage;
					this.hitFlag = true;
					this.attackDir = 1;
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
						this.enemyCount2 -= 1;
						if (this.enemyCount2 <= 0) {
							this.battlePhase = 4;
							if (finished) {
								stopMusic();
		                        playMusic(4);
							}
						}
					}
					this.altPowerLeft -= this.altPowerCost[this.slotsB[this.selectedIndex][4]];
					if (this.altPowerLeft <= 0) {
						this.altPowerLeft = 0;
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
		// achievementCount rises each call and is not reset here. Calls 4 to 12 flash bands that
		// grow to a full white screen, 13 and 14 draw only the base, 15 to 19 show the bonus text,
		// and 20 applies it.
		this.achievementCount = ((byte)(this.achievementCount + 1));
    	g.drawImage(this.shadowImage, 111, 112, Graphics.LEFT | Graphics.TOP);
		if (this.achievementCount % 2 == 0) {
			g.setClip(90, 60, 52, 56);
			g.drawImage(this.endingImage,38, 4, Graphics.LEFT | Graphics.TOP);
		}		 		
		else {
			g.setClip(90, 60, 52, 56);
			g.drawImage(this.endingImage,-14, 4, Graphics.LEFT | Graphics.TOP);
		}	
		g.setClip(0, 0, 208, 208);		
		if (this.achievementCount >= 4 && this.achievementCount <= 6)
		{
			g.setColor(157, 157, 157);
			g.fillRect(0, 94, 208, 20);
		}
		else if (this.achievementCount >= 7 && this.achievementCount <= 9)
		{
			g.setColor(200, 200, 200);
			g.fillRect(0, 64, 208, 80);
		}
		else if (this.achievementCount >= 10 && this.achievementCount <= 12)
		{
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, 208, 208);
		}
		else if (this.achievementCount >= 15 && this.achievementCount <= 19)
		{			
		     drawOutlinedText(g, "+" + bonus, 125, 115, 197, 113, 2, 255, 255, 255);
		     drawOutlinedText(g, "+" + bonus, 120, 52, 197, 113, 2, 255, 255, 255);							 
		} else if (this.achievementCount >= 20)
		{				
			// Each value gets the bonus only while below its maximum and is then clamped: attack
			// 900 with a maximum of 1000 and bonus 150 becomes 1050, then 1000.
			if (this.attack < this.altPanelWidth)
			{
				this.attack += bonus;
				if (this.attack >= this.altPanelWidth) {
					this.attack = this.altPanelWidth;
				}
			}
			if (this.allyHealth < this.altPanelHeight)
			{
				this.allyHealth += bonus;
				if (this.allyHealth >= this.altPanelHeight) {
					this.allyHealth = this.altPanelHeight;
				}	     			
	        }								
			this.altPowerLeft -= this.altPowerCost[this.slotsB[this.selectedIndex][4]];
			if (this.altPowerLeft <= 0) {
				this.altPowerLeft = 0;
			}
			this.battlePhase = 3;
			// Clears the attack frame counter so a later attackAnimation starts its count from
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
			if (this.battleTable[i][2] == -1)
			{
				this.battleTable[i][2] = 1;
				this.battleTable[i][9] = imageIndex;
				this.battleTable[i][0] = x;
				this.battleTable[i][1] = y;
				this.battleTable[i][5] = dx;
				this.battleTable[i][6] = dy;
				this.battleTable[i][7] = frame;
				this.battleTable[i][8] = frameCount;
				this.battleTable[i][3] = width;
				this.battleTable[i][4] = height;
				this.battleTable[i][10] = 5;
				return;
			}
		}
	}
	
	private void drawEffects(Graphics g) {
		int i = 0;
		for (i = 0; i < 3; i++) {
			if (this.battleTable[i][2] != -1)
			{
				// Clips to the effect's box and shifts the image left by frame times width to show
				// one frame of a horizontal strip.
				g.setClip(this.battleTable[i][0], 
						this.battleTable[i][1], 
						this.battleTable[i][3], 
						this.battleTable[i][4]);
				g.drawImage(this.effectFrames[this.battleTable[i][9]], 
						this.battleTable[i][0] - this.battleTable[i][7] * this.battleTable[i][3], 
						this.battleTable[i][1], Graphics.LEFT | Graphics.TOP);
				this.battleTable[i][7] += 1;
				// The frame wraps to 0 at the frame count, so a count of 0 or 1 always shows frame
				// 0.
				if (this.battleTable[i][7] >= this.battleTable[i][8]) {
					this.battleTable[i][7] = 0;
				}
				this.battleTable[i][0] += this.battleTable[i][5];
				this.battleTable[i][1] += this.battleTable[i][6];
				// A slot is freed once its position leaves 0 to 208 on either axis, checked after
				// the move.
				if (this.battleTable[i][0] > 208 || 
						this.battleTable[i][0] < 0) {
					this.battleTable[i][2] = -1;
				}
				if (this.battleTable[i][1] > 208 || 
						this.battleTable[i][1] < 0) {
					this.battleTable[i][2] = -1;
				}
				// Effects using images 3, 4 and 5 are also freed once they pass x 110.
				if ((this.battleTable[i][9] == 3 || 
						this.battleTable[i][9] == 4 || 
						this.battleTable[i][9] == 5) && 
						this.battleTable[i][0] > 110) {
					this.battleTable[i][2] = -1;
				}
			}
		}	
		g.setClip(0, 0, 208, 208);
	}
	
	private void drawStatusBars(Graphics g)
	{
		g.setColor(193, 135, 53);
		// Three nested outlines form a 3-pixel border, and the fill sits inside it.
		g.drawRect(0, (this.bonusPoints + 0), 207, 50);
		g.drawRect(0 + 1, this.bonusPoints + 0 + 1, 205, 48);
		g.drawRect(0 + 2, this.bonusPoints + 0 + 2, 203, 46);
		g.setColor(235, 196, 123);
		g.fillRect(0 + 3, this.bonusPoints + 0 + 3, 202, 45);
		g.setClip(8, this.bonusPoints+10, 16, 32);			 
		// Drawn 64 pixels up, so the clip window shows a lower part of the portrait image.
		g.drawImage(this.barImages[0], -8, this.bonusPoints+10-64, Graphics.LEFT | Graphics.TOP);
		if (this.flags[5] != 0) {
			g.setClip(95, this.bonusPoints + 10, 16, 32);
			g.drawImage(this.barImages[1], 79, this.bonusPoints + 10 - 64, Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(0, 0, 208, 208);
		g.setColor(211, 156, 49);
		g.drawRect(26, this.bonusPoints + 22, 51, 5);
		g.drawRect(26, this.bonusPoints + 35, 51, 5);
		g.setColor(247, 94, 77);
		// Bar length is value*100/max*50/100 in integer steps, at most 50 pixels: attack 37 with
		// maximum 120 gives 3700/120 = 30, then 30*50/100 = 15. Each maximum is a divisor and must
		// be nonzero.
		g.fillRect(26+1, this.bonusPoints + 22+1, this.attack*100/this.altPanelWidth*50/100, 4);
		g.setColor(103, 78, 224);
		g.fillRect(26+1, this.bonusPoints + 35+1, this.powerLeft*100/this.altPanelX*50/100, 4);
		if (this.flags[5] != 0) {
			g.setColor(211, 156, 49);
			g.drawRect(113, this.bonusPoints + 22, 51, 5);
			g.drawRect(113, this.bonusPoints + 35, 51, 5);
			g.setColor(247, 94, 77);
			g.fillRect(113+1, this.bonusPoints + 22+1, this.allyHealth*100/this.altPanelHeight*50/100, 4);
			g.setColor(103, 78, 224);
			g.fillRect(113+1, this.bonusPoints+35+1, this.altPowerLeft*100/this.altPanelY*50/100, 4);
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
					x + 30 - this.animFrame3 * 52, 
					y + 62, Graphics.LEFT | Graphics.TOP);
			// animFrame3 goes back to 1 after 2, so the 52-pixel strip cycles frames 1 and 2;
			// frame 0 shows only if the counter starts at 0.
			this.animFrame3 += 1;
			if (this.animFrame3 >= 3) {
				this.animFrame3 = 1;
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
					x + 30 - this.animFrame3 * 52, 
					y + 62, Graphics.LEFT | Graphics.TOP);
			this.animFrame3 += 1;
			if (this.animFrame3 >= 3) {
				this.animFrame3 = 1;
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
					x + 30 - this.animFrame3 * 52, 
					y + 62, Graphics.LEFT | Graphics.TOP);
			this.animFrame3 += 1;
			if (this.animFrame3 >= 3) {
				this.animFrame3 = 1;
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
    	int lineIndex = 0;    	
    	// Each row is a question, a line with both options, and two replies; dialogStep and
    	// choiceIndex2 pick the column.
    	String[][] dialogues = {
    					{"雷特？还记得我们第一次相遇的的地方是哪里么？","美芙森林　　　　　迷雾都市","呵呵，能想起一点了么？","呵呵，别急慢慢来！"},
    					{"雷特？记得我们的故乡，最繁华的地方是哪吗？","风精灵主城　　　　帝国王都","呵呵，想起来了？那里有很多的精灵朋友呢！","错了哦～提示你，那里有我们很多精灵朋友哦！"},
    					{"喂，雷特，还记得我最讨厌的花嘛？","波斯雏菊　　　　　雪吻兰花","嗯，兰花幽雅的香气总能让我感到心情放松！","我最喜欢雪吻兰花了！哼！！你什么也不记得了！"},
    					{"雷特？你还记得帝鲁心上人的姓名么？","诗雨　　　　　　　雨诗","嗯…………","……再努力想想吧……"}
    					};
    	        
    	g.drawImage(this.buttonImages2[1], 1, 20, Graphics.LEFT | Graphics.TOP);
    	DirectGraphics dg = DirectUtils.getDirectGraphics(g);
	    // The same corner piece drawn mirrored closes the right end of the frame, and seven
	    // 18-pixel tiles fill the gap.
	    dg.drawImage(this.buttonImages2[1], 146, 20, Graphics.LEFT | Graphics.TOP 
	    		, DirectGraphics.FLIP_HORIZONTAL);
	    for (int i = 0; i < 7; i++) {
	    	g.drawImage(this.buttonImages2[2], 20 + 18 * i, 20, Graphics.LEFT | Graphics.TOP);
	    }
    	int side;
    	// On the option step the portrait stands on the right as drawn; on any other step both
    	// images are mirrored and moved to the left.
    	if (this.dialogStep == 1) {
    		side = 0;
    	}
    	else {
    		side = 1;
    	}
    	if (side == 0) {
    		g.drawImage(this.enemyImages[0], 100, 122, Graphics.LEFT | Graphics.TOP);
    		g.drawImage(this.buttonImages2[0], 90, 99, Graphics.LEFT | Graphics.TOP);
    	}
    	if (side == 1) {
    		dg.drawImage(this.enemyImages[1], 5, 122, Graphics.LEFT | Graphics.TOP, 
    				DirectGraphics.FLIP_HORIZONTAL);
    		dg.drawImage(this.enemyImages[0], 51, 99, Graphics.LEFT | Graphics.TOP, 
    				DirectGraphics.FLIP_HORIZONTAL);
    	}    	
    	if (this.dialogStep == 1) {
    		g.setColor(232, 156, 15);
    	
    		// The highlight bar sits behind whichever of the two 20-pixel option rows choiceIndex2
    		// selects.
    		if (this.choiceIndex2 == 0) {
    			g.fillRect(22, 24, 80, 20);
    		} else if (this.choiceIndex2 == 1) {
    			g.fillRect(22, 44, 80, 20);
    		}
    		g.setColor(81, 0, 0);
    		drawWrappedText(g, dialogues[this.questionIndex][dialogStep], 22-11, 24, 25, 19);    		
    	}
    	else
    	{
    		g.setColor(81, 0, 0);
	    	// Column is dialogStep plus choiceIndex2: step 2 with choice 0 gives 2 and with choice
	    	// 1 gives 3, so the sum must stay below 4.
	    	int answer = this.dialogStep + this.choiceIndex2;
    		drawWrappedText(g, dialogues[this.questionIndex][answer], 22-11, 24, 25, 19);
    	}
    }
}
