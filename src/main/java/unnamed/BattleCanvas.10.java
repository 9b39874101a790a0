/*
 * Paints the attack animation of a turn-based battle screen and resolves the hit it delivers. Each
 * paint method is called once per frame with the same Graphics. It increments the active unit's
 * frame counter unitStats[activeUnit][16], picks drawMode from that counter and moves the
 * projectile held in cannonX/cannonY toward the target. After five impact frames it applies
 * damage, spends energy and sets battlePhase, attackReady or activeUnit for whatever runs next.
 * paintAttackInline draws impact frames itself from effectImages[7], while paintAttack hands them
 * to paintSparks; both rely on cannonX/cannonY holding the start position and burstCount being
 * zero when an attack begins.
 */
package unnamed;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import src.Main;

/**
 * Full-screen canvas; the paint helpers below treat the drawing area as 208 by 208 and restore
 * that full clip after every clipped draw.
 */
public final class BattleCanvas extends FullCanvas implements Runnable
{
        public Main game;
    private int frameDelay = 100;

    private boolean finished;
    private Player musicPlayer = null;

    private int tickCount;
    private byte choice;

    /**
     * Only rows 4 and 7 are read here: column 1 scales the cannonX step and column 0 the cannonY
     * step, each as 30 times the entry divided by 1000.
     */
    public static final int[][] speedTable;

    private static final int CHAR_GRANDPA = 0;

    /**
     * Only flags[5] is read here: when it is non-zero, the attack chain stays open after a hit
     * instead of moving to battlePhase 3.
     */
    private byte[] flags; // battle flags
    private int selectedIndex;
    private byte weaponIndex;
    private int[] attackTable;
    private int baseAttack;
    private int energy;
    private int[] costTable;
    /**
     * Rows are chosen by selectedIndex; column 2 plus one is the damage multiplier and column 4
     * indexes costTable for the energy charge.
     */
    private int[][] slotsA;
    private Image boyImage;
    private byte attackPhase;
    private byte attackReady;
    private byte attackStep;
    private byte impactCount;
    private int enemyCount2;
    private int actionType2;
    private byte enemyWait;
    private int cannonX;
    private int cannonY;

    /**
     * Per-unit rows. Columns 0 and 1 give the impact position, 10 is reduced by damage and ends
     * the unit at 0 or below, and 13 is subtracted from raw damage. Column 16 counts attack
     * frames, 2 is set to -1 on defeat and 22 selects the next activeUnit.
     */
    private int[][] unitStats;

    private boolean animating;
    private boolean hitFlag;
    private byte attackDir;

    private byte hitKind;

    private int lastDamage;
    // Damage dealt by the last hit

    private int burstCount;
    // Frame counter for the hit animation

    private byte battlePhase;

    private byte activeUnit;

    private byte actionTimer;

    private boolean effectActive;
    private int targetX2;
    private int targetY2;
    private byte achievementState;

    private Image[] effectImages;

    /**
     * 0 to 2 are wind-up poses, 3 is the projectile in flight and 4 the settled impact. Once it is
     * 4, the frame-10 branch skips flight and hit resolution, so damage lands once per attack.
     */
    private byte drawMode;

    /**
     * Variant that paints the impact frames directly from effectImages[7], clipping to a 54 by 62
     * cell at the target; it swaps x/y into its locals, so drawPortrait still receives cannonX
     * then cannonY.
     */
    private void paintAttackInline(Graphics g) {
  int w = 208;
  int h = 208;
  int tearingY = 0;
  int y = 0;
  int x = 0;
  // Incremented before the range tests, so a counter starting at 0 shows pose 0 on the first call.
  unitStats [activeUnit] [16]++;
  // Frame ranges: counter 1 gives mode 0, 2–3 mode 1, 4–9 mode 2, and 10 onward the flight and
  // impact. For example, the sixth call (counter 6) gives mode 2.
  if (unitStats [activeUnit] [16] >= 0 && unitStats [activeUnit] [16] <= 1)
  {
   this.drawMode = 0;
   y = cannonX;
   x = cannonY;
  }
  else if (unitStats [activeUnit] [16] >= 2 && unitStats [activeUnit] [16] <= 3)
  {
   this.drawMode = 1;
   y = cannonX;
   x = cannonY;
  }
  else if (unitStats [activeUnit] [16] >= 4 && unitStats [activeUnit] [16] <= 9)
  {
   this.drawMode = 2;
   y = cannonX;
   x = cannonY;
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
     g.setClip(cannonX, cannonY, 80, 82);
     if (cannonX > 30 && cannonY > 70)
     {
      g.drawImage(boyImage, cannonX - 160, cannonY - 82, 20);
    if (actionType2 == 2)
    {
    // Integer division truncates: a table entry of 500 gives a 15-pixel step, and an entry below
    // 34 gives no movement on that axis.
    cannonX -= 30 * speedTable[4][1] /1000;
    cannonY -=30 * speedTable[4][0] /1000;
    }
    else if (actionType2 == 1)
    {
    cannonX -= 30 * speedTable[7][1] /1000;
    cannonY -=30 * speedTable[7][0] /1000;
    }
     }
     else
     {
   // Flight has ended; from here each call is one impact frame, and the effect target is stored 7
   // pixels left of the unit.
   this.effectActive = true;
   this.achievementState = 1;
   this.targetX2 = unitStats [activeUnit] [0] - 7;
   this.targetY2 = unitStats [activeUnit] [1];
   impactCount++;
   this.animating = false;
   // Even and odd burstCount alternate between two projectile cells and two 54-wide effect cells,
   // making the impact flicker.
   if (this.burstCount % 2 ==0)
   {
    g.drawImage(boyImage, cannonX, cannonY, 20);
    g.setClip((unitStats [activeUnit] [0]), (unitStats [activeUnit] [1]), 54, 62);

    g.drawImage(effectImages [7], unitStats [activeUnit] [0], unitStats [activeUnit] [1], 20);
    g.setClip(0, 0, w, h);
   }
   else
   {
    g.drawImage(boyImage, cannonX -320, cannonY - 82, 20);
    g.setClip((unitStats [activeUnit] [0]), (unitStats [activeUnit] [1]), 54, 62);
    g.drawImage(effectImages [7], unitStats [activeUnit] [0] -54, unitStats [activeUnit] [1], 20);
    g.setClip(0, 0, w, h);
   }

   this.burstCount++;
   // The hit resolves on the fifth impact frame, when burstCount goes from 4 to 5.
   if (this.burstCount >4)
   {
    int aZ = this.slotsA [this.selectedIndex] [2] + 1;
    this.drawMode = 4;
    this.burstCount = 0;
    int tearX = 0;
    // Every hit deals at least 1 damage
    if ((this.baseAttack + this.attackTable [weaponIndex]) *aZ - unitStats [activeUnit] [13] <1)
    {
     tearX = 1;
    }
    else
    {
     // Example: baseAttack 5, attackTable entry 3, slot column 2 of 1 (aZ 2), column 13 of 4 gives
     // (5+3)*2-4 = 12 damage.
     tearX = (this.baseAttack + this.attackTable [weaponIndex]) *aZ - unitStats [activeUnit] [13];
    }
    unitStats [activeUnit] [10] -= tearX;
    this.lastDamage = tearX;
    this.hitFlag = true;
    this.attackDir = (byte)0;
    this.hitKind = (byte)2;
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
     this.enemyCount2--;
     // The last enemy has fallen, so the battle moves to phase 4; the music switches to track 4
     // only when finished is already true.
     if (this.enemyCount2 <=0)
     {
      battlePhase = 4;
      if (finished)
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
       this.attackReady = 1;
       if (this.enemyCount2 > 0) { this.attackPhase = 0; }
       this.actionTimer = 0;
      }
      else
      {
       battlePhase = 3;
      }
      this.attackStep = 0;
     }
    }
    else
    {
     if (this.flags [5]!=0)
     {
      this.attackReady = 1;
      if (this.enemyCount2 > 0) { this.attackPhase = 0; }
      this.actionTimer = 0;
     }
     else
     {
      battlePhase = 3;
      // With action type 2 and unit 0 not yet marked defeated, the enemy wait counter restarts.
      if (this.actionType2 ==2 && unitStats [CHAR_GRANDPA] [2]!=(-1))
      {
       this.enemyWait = 0;
      }
     }
     this.attackStep = 0;
    }
    this.impactCount = 0;
    // Energy is charged per hit and clamped so it never stays negative.
    this.energy -= this.costTable [this.slotsA [this.selectedIndex] [4]];
    if (this.energy <=0) { this.energy = 0; }
   }
       }
      }
      else if (activeUnit == 1)
      {
       g.setClip(cannonX, cannonY, 80, 82);
    // Unit 1's projectile moves only horizontally, 25 pixels per frame. Starting at 120 it is
    // drawn at 120, 95, 70 and 45, and impact begins once it reaches 20.
    if (cannonX > 20)
    {
      g.drawImage(boyImage, cannonX - 160, cannonY - 82, 20);
      cannonX -=25;
    }
    else
    {
  this.effectActive = true;
  this.achievementState = 1;
  this.targetX2 = unitStats [activeUnit] [0] -7;
  this.targetY2 = unitStats [activeUnit] [1];
  impactCount++;
                this.animating = false;
   if (this.burstCount % 2 ==0)
   {
    g.drawImage(boyImage, cannonX, cannonY, 20);
    g.setClip((unitStats [activeUnit] [0]), (unitStats [activeUnit] [1]), 54, 62);

    g.drawImage(effectImages [7], unitStats [activeUnit] [0], unitStats [activeUnit] [1], 20);
   }
   else
   {
    g.drawImage(boyImage, cannonX -320, cannonY - 82, 20);
    g.setClip((unitStats [activeUnit] [0]), (unitStats [activeUnit] [1]), 54, 62);
    g.drawImage(effectImages [7], unitStats [activeUnit] [0] -54, unitStats [activeUnit] [1], 20);
   }

   this.burstCount++;
   if (this.burstCount >4)
   {
    this.drawMode = 4;
    this.burstCount = 0;
    int tearX = 0;
    int aZ = this.slotsA [this.selectedIndex] [2] + 1;

    if ((this.baseAttack + this.attackTable [weaponIndex]) *aZ - unitStats [activeUnit] [13] <1)
    {
     tearX = 1;
    }
    else
    {
     tearX = (this.baseAttack + this.attackTable [weaponIndex]) *aZ - unitStats [activeUnit] [13];
    }
    unitStats [activeUnit] [10] -= tearX;
    this.lastDamage = tearX;
    this.hitFlag = true;
    this.attackDir = (byte)1;
    this.hitKind = (byte)2;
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
     this.enemyCount2--;
     if (this.enemyCount2 <=0)
     {
      battlePhase = 4;
      if (finished)
      {
       stopMusic();
       playMusic(4);
      }
     }
     else
     {
      if (this.flags [5]!=0)
      {
       this.attackReady = 1;
       if (this.enemyCount2 > 0) { this.attackPhase = 0; }
       this.actionTimer = 0;

      }
      else
      {
       battlePhase = 3;
      }
      this.attackStep = 0;
     }
    }
    else
    {
     if (this.flags [5]!=0)
     {
      this.attackReady = 1;
      if (this.enemyCount2 > 0) { this.attackPhase = 0; }
      this.actionTimer = 0;

     }
     else
     {
      battlePhase = 3;
      if (this.actionType2 ==2 && unitStats [CHAR_GRANDPA] [2]!=(-1))
      {
       this.enemyWait = 0;
      }

     }
     this.attackStep = 0;
    }
    this.impactCount = 0;
    this.energy -= this.costTable [this.slotsA [this.selectedIndex] [4]];
    if (this.energy <=0) { this.energy = 0; }
   }
    }

    }
    // Restores the full 208 by 208 clip after the flight or impact drawing narrowed it.
    g.setClip(0, 0, w, h);
      }
  }
  // The portrait appears only during the wind-up modes 0 to 2; mode 3 relies on the flight drawing
  // above.
  if (this.drawMode <3)
  {
   drawPortrait(g,y,x,tearingY,208);
  }
  else
  if (this.drawMode == 4)
  {
   g.setClip((unitStats [activeUnit] [0]), (unitStats [activeUnit] [1]),54,62);
   g.drawImage(effectImages [7], unitStats [activeUnit] [0], unitStats [activeUnit] [1], 20);
   g.setClip(0,0,w,h);
  }
  // The attacker sprite sits in a fixed 80 by 82 window at (80, 100). Modes 0 and 1 show sheet
  // columns 240–319, rows 82–163.
  if (this.drawMode==0 || this.drawMode==1)
  {
   g.setClip(80,100,80,82);
   g.drawImage(boyImage,-160,18,20);
  }
  else
  if (this.drawMode == 2)
  {
   g.setClip(80,100,80,82);
   // In mode 2 the pose alternates each frame between sheet columns 240–319 and 320–399 on the top
   // row.
   if (unitStats [activeUnit] [16] % 2 ==0)
   {
    g.drawImage(boyImage, -160,100, 20);
   }
   else
   {
    g.drawImage(boyImage, -240,100, 20);
   }
  }
  g.setClip(0,0,w,h);
 }

    /**
     * Same frame timeline, flight and hit resolution as paintAttackInline, but impact effects at
     * the target are drawn by paintSparks; the projectile cells still alternate here.
     */
    private void paintAttack(Graphics g) {
  int w = 208;
  int h = 208;
  int x = 0;
  int y = 0;
  unitStats [activeUnit] [16]++;
  if (unitStats [activeUnit] [16] >= 0 && unitStats [activeUnit] [16] <= 1)
  {
   this.drawMode = 0;
   x = cannonX;
   y = cannonY;
  }
  else if (unitStats [activeUnit] [16] >= 2 && unitStats [activeUnit] [16] <= 3)
  {
   this.drawMode = 1;
   x = cannonX;
   y = cannonY;
  }
  else if (unitStats [activeUnit] [16] >= 4 && unitStats [activeUnit] [16] <= 9)
  {
   this.drawMode = 2;
   x = cannonX;
   y = cannonY;
  }
  else if (unitStats [activeUnit] [16] >= 10)
  {
   if (this.drawMode <4)
   {
    this.drawMode = 3;
    if (activeUnit == 0)
    {
     g.setClip(cannonX, cannonY, 80, 82);
     // Unit 0's projectile moves diagonally and lands once either coordinate reaches its bound (x
     // at 30 or below, or y at 70 or below).
     if (cannonX > 30 && cannonY > 70)
     {
      g.drawImage(boyImage, cannonX - 160, cannonY - 82, 20);
    if (actionType2 == 2)
    {
    cannonX -= 30 * speedTable[4][1] /1000;
    cannonY -=30 * speedTable[4][0] /1000;
    }
    else if (actionType2 == 1)
    {
    cannonX -= 30 * speedTable[7][1] /1000;
    cannonY -=30 * speedTable[7][0] /1000;
    }
     }
     else
     {
   this.effectActive = true;
   this.achievementState = 1;
   this.targetX2 = unitStats [activeUnit] [0] - 7;
   this.targetY2 = unitStats [activeUnit] [1];
   impactCount++;
   this.animating = false;
   if (this.burstCount % 2 ==0)
   {
    g.drawImage(boyImage, cannonX, cannonY, 20);
   }
   else
   {
    g.drawImage(boyImage, cannonX -320, cannonY - 82, 20);
   }

   // Called on every impact frame, including the one that resolves the hit.
   paintSparks(g,unitStats [activeUnit] [0], unitStats [activeUnit] [1]);

   this.burstCount++;
   if (this.burstCount >4)
   {
    this.drawMode = 4;
    this.burstCount = 0;
    int tearX = 0;
    // aZ is at least 1 when slot column 2 is non-negative, so a zero entry still applies the raw
    // attack once.
    int aZ = this.slotsA [this.selectedIndex] [2] + 1;

    if ((this.baseAttack + this.attackTable [weaponIndex]) *aZ - unitStats [activeUnit] [13] <1)
    {
     tearX = 1;
    }
    else
    {
     tearX = (this.baseAttack + this.attackTable [weaponIndex]) *aZ - unitStats [activeUnit] [13];
    }
    unitStats [activeUnit] [10] -= tearX;
    this.lastDamage = tearX;
    this.hitFlag = true;
    this.attackDir = (byte)0;
    this.hitKind = (byte)2;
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
     this.enemyCount2--;
     if (this.enemyCount2 <=0)
     {
      battlePhase = 4;
      if (finished)
      {
       stopMusic();
       playMusic(4);
      }
     }
     else
     {
      if (this.flags [5]!=0)
      {
       this.attackReady = 1;
       if (this.enemyCount2 > 0) { this.attackPhase = 0; }
       this.actionTimer = 0;

      }
      else
      {
       battlePhase = 3;
      }
      this.attackStep = 0;
     }
    }
    else
    {
     if (this.flags [5]!=0)
     {
      this.attackReady = 1;
      if (this.enemyCount2 > 0) { this.attackPhase = 0; }
      this.actionTimer = 0;

     }
     else
     {
      battlePhase = 3;
      if (this.actionType2 ==2 && unitStats [CHAR_GRANDPA] [2]!=(-1))
      {
       this.enemyWait = 0;
      }

     }
     this.attackStep = 0;
    }
    this.impactCount = 0;
    this.energy -= this.costTable [this.slotsA [this.selectedIndex] [4]];
    if (this.energy <=0) { this.energy = 0; }
   }
       }
      }
      else if (activeUnit == 1)
      {
       g.setClip(cannonX, cannonY, 80, 82);
    // Same horizontal 25-pixel approach as in the inline variant.
    if (cannonX > 20)
    {
      g.drawImage(boyImage, cannonX - 160, cannonY - 82, 20);
      cannonX -=25;
    }
    else
    {
  this.effectActive = true;
  this.achievementState = 1;
  this.targetX2 = unitStats [activeUnit] [0] -7;
  this.targetY2 = unitStats [activeUnit] [1];
  impactCount++;
                this.animating = false;
   if (this.burstCount % 2 ==0)
   {
    g.drawImage(boyImage, cannonX, cannonY, 20);
   }
   else
   {
    g.drawImage(boyImage, cannonX -320, cannonY - 82, 20);
   }

   paintSparks(g,unitStats [activeUnit] [0], unitStats [activeUnit] [1]);

   this.burstCount++;
   if (this.burstCount >4)
   {
    this.drawMode = 4;
    this.burstCount = 0;
    int tearX = 0;
    int aZ = this.slotsA [this.selectedIndex] [2] + 1;

    // If defence outweighs the scaled attack, for example 16 raw against 20, the hit still deals
    // 1.
    if ((this.baseAttack + this.attackTable [weaponIndex]) *aZ - unitStats [activeUnit] [13] <1)
    {
     tearX = 1;
    }
    else
    {
     tearX = (this.baseAttack + this.attackTable [weaponIndex]) *aZ - unitStats [activeUnit] [13];
    }
    unitStats [activeUnit] [10] -= tearX;
    this.lastDamage = tearX;
    this.hitFlag = true;
    this.attackDir = (byte)1;
    this.hitKind = (byte)2;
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
     this.enemyCount2--;
     if (this.enemyCount2 <=0)
     {
      battlePhase = 4;
      if (finished)
      {
       stopMusic();
       playMusic(4);
      }
     }
     else
     {
      if (this.flags [5]!=0)
      {
       this.attackReady = 1;
       if (this.enemyCount2 > 0) { this.attackPhase = 0; }
       this.actionTimer = 0;

      }
      else
      {
       battlePhase = 3;
      }
      this.attackStep = 0;
     }
    }
    else
    {
     if (this.flags [5]!=0)
     {
      this.attackReady = 1;
      if (this.enemyCount2 > 0) { this.attackPhase = 0; }
      this.actionTimer = 0;

     }
     else
     {
      battlePhase = 3;
      if (this.actionType2 ==2 && unitStats [CHAR_GRANDPA] [2]!=(-1))
      {
       this.enemyWait = 0;
      }

     }
     this.attackStep = 0;
    }
    this.impactCount = 0;
    this.energy -= this.costTable [this.slotsA [this.selectedIndex] [4]];
    if (this.energy <=0) { this.energy = 0; }
   }
    }

    }
    g.setClip(0, 0, w, h);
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
   g.drawImage(boyImage,-160,18,20);
  }
  else
  if (this.drawMode == 2)
  {
   g.setClip(80,100,80,82);
   // The even/odd test on the frame counter gives a two-frame loop for the mode 2 pose.
   if (unitStats [activeUnit] [16] % 2 == 0)
   {
    g.drawImage(boyImage, -160,100, 20);
   }
   else
   {
    g.drawImage(boyImage, -240,100, 20);
   }
  }
  // The final reset leaves the full clip for whatever paints after this method.
  g.setClip(0, 0, w, h);
 }

}
