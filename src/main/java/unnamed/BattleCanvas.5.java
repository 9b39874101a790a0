/*
 * Full-screen canvas state for two characters: their current and capped values, an item inventory,
 * and equipment and skill levels, plus two menu panels that show and upgrade them. Using an item
 * goes through applyRecoveryA or applyRecoveryB, which read the item id from the inventory entry
 * at selectedIndex, raise that character's values up to their caps, lower itemCounts for that id
 * and set confirmPending. The two panel painters draw a two-tab header whose selected tab comes
 * from fireCooldown or musicState, then show the current level, its cost and the next level from
 * parallel tables indexed by level. Both painters advance the shared cursorFrame on every call, so
 * the marker animation steps once per paint.
 */
package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import src.Main;

public final class BattleCanvas extends FullCanvas implements Runnable {
    public Main game;
    private boolean running;
    /**
     * Both the item-use and paint code read this canvas-wide state directly, so every field below
     * is shared between them with no copying.
     */
    private byte level;
    private byte mode;
    private Player musicPlayer = null;
    private Image backgroundImage = null;
    private int money;
    /**
     * Holds one image per tab; the panels pick the entry by the selected tab index, 0 or 1, so it
     * must stay exactly two long.
     */
    private Image[] barImages = new Image[2];
    private Image background2;
    /**
     * Index 0 is drawn under every header tab and index 1 over the selected tab, so the selected
     * tab shows the second image on top of the first.
     */
    private Image[] slotImages;
    /**
     * Indexed by item id, the value at index 0 of an inventory entry; the item-use methods lower
     * the count for that id by one for each use.
     */
    private byte[] itemCounts;
    /**
     * Position in inventory of the item the item-use methods act on; it must be a valid index or
     * elementAt throws.
     */
    private int selectedIndex;
    /**
     * Each element is an int[] whose index 0 is the item id that chooses the switch case in the
     * item-use methods.
     */
    private Vector inventory;
    /**
     * Set to true whenever an item is spent; this code never clears it, so whoever reads it must
     * reset it.
     */
    private boolean confirmPending;
    /**
     * Current equipment levels used by drawUpgradePanel: 0 to 6, where 6 is the last level that
     * has no next-level row.
     */
    private byte firstDefenseLevel;
    private byte firstAttackLevel;
    private byte secondDefenseLevel;
    private byte secondAttackLevel;
    /**
     * In drawUpgradePanel this is the selected header tab, 0 or 1, and it also indexes barImages
     * and the tab names, so values outside 0 to 1 throw.
     */
    private byte fireCooldown;
    /**
     * Selects which of the two equipment lines the upgrade panel shows: 0 reads the defense levels
     * and fireValues, 1 reads the attack levels and angles.
     */
    private byte modeIndex;
    /**
     * The four stat tables and the two cost tables are indexed by the same equipment level;
     * because the panel reads level + 1 while the level is below 6, each needs at least 7 entries.
     */
    private int[] attackTable;
    private int[] armorDefensesOne;
    private int[] defenseTable;
    private int[] armorDefensesTwo;
    private int[] fireValues;
    private int[] angles;
    /**
     * Level labels shown after each equipment name; the upgrade panel reads level + 1 for levels
     * below 6, so at least 7 entries are needed.
     */
    private final String[] equipNames;
    private Image cursorImage;
    /**
     * Animation step of the moving marker, kept in 0 to 3 by both painters; each paint advances it
     * by one, so at 3 it returns to 0.
     */
    private byte cursorFrame;
    /**
     * Permanent stats that item ids 8 and 9 raise by 5 with no upper bound.
     */
    private int secondStatB;
    private int secondStatA;
    private int firstStatB;
    private int firstStatA;
    /**
     * Value restored by the healing items in applyRecoveryB and capped at altPanelWidth.
     */
    private int attack;
    /**
     * Value restored by the healing items in applyRecoveryA and capped at altPanelHeight.
     */
    private int healthA;
    /**
     * Restored by item ids 3 to 7 in applyRecoveryB and capped at altPanelX.
     */
    private int energyB;
    /**
     * Restored by item ids 3 to 7 in applyRecoveryA and capped at altPanelY.
     */
    private int altPowerLeft;
    /**
     * The four fields below act only as the caps for attack, healthA, energyB and altPowerLeft in
     * the item-use methods.
     */
    private int altPanelWidth;
    private int altPanelHeight;
    private int altPanelX;
    private int altPanelY;
    /**
     * In drawSwitchPanel this is the selected header tab, 0 or 1, and it picks whether levelFlags
     * or cellFlags is read.
     */
    private byte musicState;
    /**
     * Selects the skill within the tab: 0 or 1 for tab 0, and 0 to 2 for tab 1.
     */
    private byte sfxState;
    /**
     * Indexed by skill level, and by level + 1 for the next-level row, so it needs one more entry
     * than the longest level table.
     */
    private final String[] digitNames;
    /**
     * Row 1 holds skill levels for tab 0, one per skill; each level indexes digitNames and is
     * compared with its table's length to detect the top level.
     */
    private byte[][] levelFlags;
    /**
     * Row 1 holds skill levels for tab 1, three skills, read the same way as levelFlags.
     */
    private byte[][] cellFlags;
    /**
     * Per-level cost tables for the five skills; a skill whose level equals its table length is
     * shown as at the top.
     */
    private int[] baseAttack;
    private int[] baseDamage;
    private int[] cardCounts;
    private int[] cardTimers;
    private int[] armorPrices;

    // Uses the selected inventory item on the first set of values; an item is only spent when it has an effect
    private void applyRecoveryA() {
        // The item id is read again from the inventory for each decrement, so the entry at
        // selectedIndex must not change during the call.
        switch (((int[])this.inventory.elementAt(this.selectedIndex))[0]) {
            case 0:
                // A restoring item does nothing, and is not spent, when the value is already at or
                // above its cap.
                if (this.healthA < this.altPanelHeight) {
                    this.healthA += 200;
                    // Clamps the overshoot: with healthA 900 and a cap of 1000, adding 200 gives
                    // 1100, which is cut back to 1000.
                    if (this.healthA >= this.altPanelHeight) {
                        this.healthA = this.altPanelHeight;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            case 1:
                if (this.healthA < this.altPanelHeight) {
                    this.healthA += 400;
                    if (this.healthA >= this.altPanelHeight) {
                        this.healthA = this.altPanelHeight;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            case 2:
                if (this.healthA < this.altPanelHeight) {
                    this.healthA += 1000;
                    if (this.healthA >= this.altPanelHeight) {
                        this.healthA = this.altPanelHeight;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            case 3:
                // Item ids 3 to 5 restore altPowerLeft instead of healthA, with the same check and
                // clamp against altPanelY.
                if (this.altPowerLeft < this.altPanelY) {
                    this.altPowerLeft += 100;
                    if (this.altPowerLeft >= this.altPanelY) {
                        this.altPowerLeft = this.altPanelY;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            case 4:
                if (this.altPowerLeft < this.altPanelY) {
                    this.altPowerLeft += 300;
                    if (this.altPowerLeft >= this.altPanelY) {
                        this.altPowerLeft = this.altPanelY;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            case 5:
                if (this.altPowerLeft < this.altPanelY) {
                    this.altPowerLeft += 1000;
                    if (this.altPowerLeft >= this.altPanelY) {
                        this.altPowerLeft = this.altPanelY;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            case 6:
                // Ids 6 and 7 restore both values; each value that was below its cap lowers the
                // count by one, so the item can be consumed twice in one use.
                if (this.healthA < this.altPanelHeight) {
                    this.healthA += 600;
                    if (this.healthA >= this.altPanelHeight) {
                        this.healthA = this.altPanelHeight;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                }

                if (this.altPowerLeft < this.altPanelY) {
                    this.altPowerLeft += 600;
                    if (this.altPowerLeft >= this.altPanelY) {
                        this.altPowerLeft = this.altPanelY;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                // Reached only when the second value was already full; confirmPending may already
                // be set by the first half.
                break;
            case 7:
                if (this.healthA < this.altPanelHeight) {
                    // The large step always reaches the cap, since the clamp follows it.
                    this.healthA += 9999;
                    if (this.healthA >= this.altPanelHeight) {
                        this.healthA = this.altPanelHeight;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                }

                if (this.altPowerLeft < this.altPanelY) {
                    this.altPowerLeft += 9999;
                    if (this.altPowerLeft >= this.altPanelY) {
                        this.altPowerLeft = this.altPanelY;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            case 8:
                // Ids 8 and 9 have no cap or precondition, so they are always spent and always
                // raise the stat by 5.
                this.firstStatA += 5;
                this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                this.confirmPending = true;
                return;
            case 9:
                this.secondStatA += 5;
                this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                // Any other id falls out of the switch, so nothing is changed or spent.
                this.confirmPending = true;
        }

    }

    // Uses the selected inventory item on the second set of values; an item is only spent when it has an effect
    private void applyRecoveryB() {
        // Mirrors applyRecoveryA with the other set of values: ids 0 to 2 and the health half of 6
        // and 7 act on attack, and ids 3 to 5 and the other half act on energyB.
        switch (((int[])this.inventory.elementAt(this.selectedIndex))[0]) {
            case 0:
                // No effect and no spending when attack is already at altPanelWidth.
                if (this.attack < this.altPanelWidth) {
                    this.attack += 200;
                    if (this.attack >= this.altPanelWidth) {
                        this.attack = this.altPanelWidth;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            case 1:
                if (this.attack < this.altPanelWidth) {
                    this.attack += 400;
                    if (this.attack >= this.altPanelWidth) {
                        this.attack = this.altPanelWidth;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            case 2:
                if (this.attack < this.altPanelWidth) {
                    this.attack += 1000;
                    if (this.attack >= this.altPanelWidth) {
                        this.attack = this.altPanelWidth;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            case 3:
                // Example: energyB 950 with a cap of 1000 plus 100 gives 1050, which is clamped to
                // 1000, and one item is spent.
                if (this.energyB < this.altPanelX) {
                    this.energyB += 100;
                    if (this.energyB >= this.altPanelX) {
                        this.energyB = this.altPanelX;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            case 4:
                if (this.energyB < this.altPanelX) {
                    this.energyB += 300;
                    if (this.energyB >= this.altPanelX) {
                        this.energyB = this.altPanelX;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            case 5:
                if (this.energyB < this.altPanelX) {
                    this.energyB += 1000;
                    if (this.energyB >= this.altPanelX) {
                        this.energyB = this.altPanelX;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            // Like case 6 in applyRecoveryA, both halves can each lower the count, and the method
            // returns only when energyB was raised.
            case 6:
                if (this.attack < this.altPanelWidth) {
                    this.attack += 600;
                    if (this.attack >= this.altPanelWidth) {
                        this.attack = this.altPanelWidth;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                }

                if (this.energyB < this.altPanelX) {
                    this.energyB += 600;
                    if (this.energyB >= this.altPanelX) {
                        this.energyB = this.altPanelX;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            case 7:
                if (this.attack < this.altPanelWidth) {
                    this.attack += 9999;
                    if (this.attack >= this.altPanelWidth) {
                        this.attack = this.altPanelWidth;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                }

                if (this.energyB < this.altPanelX) {
                    this.energyB += 9999;
                    if (this.energyB >= this.altPanelX) {
                        this.energyB = this.altPanelX;
                    }

                    this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                    this.confirmPending = true;
                    return;
                }
                break;
            case 8:
                // These two cases raise the B-side permanent stats with no cap, so repeated use
                // keeps adding 5.
                this.firstStatB += 5;
                this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                this.confirmPending = true;
                return;
            case 9:
                this.secondStatB += 5;
                this.itemCounts[((int[])this.inventory.elementAt(this.selectedIndex))[0]]--;
                this.confirmPending = true;
        }

    }

    /**
     * Paints the equipment upgrade screen for the tab in fireCooldown and the line in modeIndex,
     * and advances cursorFrame; the level fields it reads must stay in 0 to 6.
     */
    private void drawUpgradePanel(Graphics g) {
        g.drawImage(this.background2, 25, 25, 20);
        for (int i = 0; i < 2; i++) {
            // Tab x positions are 31 and 81 for tabs 0 and 1; the selected-tab image is then drawn
            // over one of them.
            g.drawImage(this.slotImages[0], 25 + i * 50 + 6, 5, 20);
        }
        g.drawImage(this.slotImages[1], 25 + this.fireCooldown * 50 + 6, 5, 20);
        final String[] heroNames = new String[]{"雷 特", "露 娜"};
        // The tab label is placed 5 pixels right of the tab image at the same tab offset.
        drawOutlinedText(g, heroNames[this.fireCooldown], 25 + this.fireCooldown * 50 + 6 + 5, 9, 197, 113, 2, 255, 255, 255);

        // Draw content
        g.setColor(120, 122, 52);
        g.drawRect(32, 32, 18, 28);
        g.drawRect(54, 32, 120, 42);
        g.drawRect(34, 78, 140, 97);
        g.setColor(255, 255, 255);
        g.drawRect(33, 33, 16, 26);
        g.drawRect(55, 33, 118, 40);
        g.drawRect(35, 79, 138, 95);
        // Clipping to the small framed box shows only part of the larger bar image, which is drawn
        // shifted up and left so the wanted region falls in the box; anchor 20 is TOP|LEFT.
        g.setClip(33, 33, 16, 32);
        g.drawImage(this.barImages[this.fireCooldown], 18, -36, 20);
        // Resets the clip to the 208 by 208 area the panels use before further drawing.
        g.setClip(0, 0, 208, 208);
        g.setColor(0x51, 0x00, 0x00);
        // The header line shows the equipment name with its current level label for the selected
        // tab and line.
        if (fireCooldown == 0) {

            if (modeIndex == 0) {
                g.drawString("[劫火红莲·" + equipNames[firstDefenseLevel] + "]", 58, 35, 20);
            } else if (modeIndex == 1) {
                g.drawString("[烈焰魔光·" + equipNames[firstAttackLevel] + "]", 58, 35, 20);
            }
        } else if (fireCooldown == 1) {
            if (modeIndex == 0) {
                g.drawString("[女神之泪·" + equipNames[secondDefenseLevel] + "]", 58, 35, 20);
            } else if (modeIndex == 1) {
                g.drawString("[冰蚕仙衣·" + equipNames[secondAttackLevel] + "]", 58, 35, 20);
            }
        }

        g.drawString("魂晶数量:" + money, 58, 54, 20);

        // Stays empty when modeIndex is neither 0 nor 1, so the bottom prompt then has no suffix.
        String upgradeKind = "";
        if (modeIndex == 0) {
            upgradeKind = "防御";
        } else if (modeIndex == 1) {
            upgradeKind = "攻击";
        }

        if (fireCooldown == 0) {
            if (modeIndex == 0) {
                // The first row shows the current level's value; the cost and next-level rows
                // follow only below level 6, so level 6 shows a single row.
                g.drawString("劫火红莲·" + equipNames[firstDefenseLevel] + " " + attackTable[firstDefenseLevel], 39, 81, 20);
                if (this.firstDefenseLevel < 6) {
                    g.drawString(fireValues[firstDefenseLevel] + "", 84, 109, 20);
                    g.drawString("劫火红莲·" + equipNames[firstDefenseLevel + 1] + " " + attackTable[firstDefenseLevel + 1], 39, 138, 20);
                }
            } else if (modeIndex == 1) {
                g.drawString("烈焰魔光·" + equipNames[firstAttackLevel] + " " + armorDefensesOne[firstAttackLevel], 39, 81, 20);
                if (this.firstAttackLevel < 6) {
                    g.drawString(angles[firstAttackLevel] + "", 84, 109, 20);
                    g.drawString("烈焰魔光·" + equipNames[firstAttackLevel + 1] + " " + armorDefensesOne[firstAttackLevel + 1], 39, 138, 20);
                }
            }
        } else if (fireCooldown == 1) {
            if (modeIndex == 0) {
                g.drawString("女神之泪·" + equipNames[secondDefenseLevel] + " " + defenseTable[secondDefenseLevel], 39, 81, 20);
                if (this.secondDefenseLevel < 6) {
                    g.drawString(fireValues[secondDefenseLevel] + "", 84, 109, 20);
                    g.drawString("女神之泪·" + equipNames[secondDefenseLevel + 1] + " " + defenseTable[secondDefenseLevel + 1], 39, 138, 20);
                }
            } else if (modeIndex == 1) {
                g.drawString("冰蚕仙衣·" + equipNames[secondAttackLevel] + " " + armorDefensesTwo[secondAttackLevel], 39, 81, 20);
                if (this.secondAttackLevel < 6) {
                    g.drawString(angles[secondAttackLevel] + "", 84, 109, 20);
                    g.drawString("冰蚕仙衣·" + equipNames[secondAttackLevel + 1] + " " + armorDefensesTwo[secondAttackLevel + 1], 39, 138, 20);
                }
            }
        }

        // The condition does not depend on i; when the selected line is not yet at level 6 it
        // draws the four fixed marker cells in both columns, otherwise none.
        for (int i = 0; i < 4; i++) {
            if ((fireCooldown == 0 && modeIndex == 0 && this.firstDefenseLevel < 6) ||
                (fireCooldown == 0 && modeIndex == 1 && this.firstAttackLevel < 6) ||
                (fireCooldown == 1 && modeIndex == 0 && this.secondDefenseLevel < 6) ||
                (fireCooldown == 1 && modeIndex == 1 && this.secondAttackLevel < 6)) {
                g.setClip(59, 104 + (i * 7), 9, 7);
                g.drawImage(this.cursorImage, 59, 104 + (i * 7), 20);
                g.setClip(138, 104 + (i * 7), 9, 7);
                g.drawImage(this.cursorImage, 138, 104 + (i * 7), 20);
            }
        }

        if ((fireCooldown == 0 && modeIndex == 0 && this.firstDefenseLevel < 6) ||
            (fireCooldown == 0 && modeIndex == 1 && this.firstAttackLevel < 6) ||
            (fireCooldown == 1 && modeIndex == 0 && this.secondDefenseLevel < 6) ||
            (fireCooldown == 1 && modeIndex == 1 && this.secondAttackLevel < 6)) {
            // The moving marker is drawn 7 pixels higher than its clip cell, so the clip shows a
            // different part of the same image; cursorFrame picks which of the four cells it sits
            // in.
            g.setClip(59, 104 + (this.cursorFrame * 7), 9, 7);
            g.drawImage(this.cursorImage, 59, 97 + (this.cursorFrame * 7), 20);
            g.setClip(138, 104 + (this.cursorFrame * 7), 9, 7);
            g.drawImage(this.cursorImage, 138, 97 + (this.cursorFrame * 7), 20);
            // Advanced only when the selected line can still be upgraded, so the animation pauses
            // at level 6.
            ++this.cursorFrame;
            if (this.cursorFrame >= 4) {
                this.cursorFrame = 0;
            }
        }

        // The clip is restored before the bottom text so it is not cut to the last marker cell.
        g.setClip(0, 0, 208, 208);

        // The prompt text ends with the kind chosen above from modeIndex.
        drawOutlinedText(g, "按#键升级" + upgradeKind, 58, 185, 255, 255, 255, 11, 3, 143);

        drawOutlinedText(g, "是", 5, 187, 255, 255, 255, 11, 3, 143);
        drawOutlinedText(g, "返回", 171, 187, 255, 255, 255, 11, 3, 143);
    }

    /**
     * Paints the skill screen for the tab in musicState and the skill in sfxState, and advances
     * cursorFrame on every call.
     */
    private void drawSwitchPanel(Graphics g) {
        g.drawImage(this.background2, 25, 25, 20);
        for (int i = 0; i < 2; i++) {
            g.drawImage(this.slotImages[0], 25 + i * 50 + 6, 5, 20);
        }
        // Same tab layout as the upgrade panel, but the selected tab comes from musicState.
        g.drawImage(this.slotImages[1], 25 + this.musicState * 50 + 6, 5, 20);
        final String[] heroNames = new String[]{"雷 特", "露 娜"};
        drawOutlinedText(g, heroNames[this.musicState], 25 + this.musicState * 50 + 6 + 5, 9, 197, 113, 2, 255, 255, 255);

        // Draw content
        g.setColor(120, 122, 52);
        g.drawRect(32, 32, 18, 28);
        g.drawRect(54, 32, 120, 42);
        g.drawRect(34, 78, 140, 97);
        g.setColor(255, 255, 255);
        g.drawRect(33, 33, 16, 26);
        g.drawRect(55, 33, 118, 40);
        g.drawRect(35, 79, 138, 95);
        g.setClip(33, 33, 16, 32);
        g.drawImage(this.barImages[this.musicState], 18, -36, 20);
        g.setClip(0, 0, 208, 208);
        g.setColor(0x51, 0x00, 0x00);
        if (musicState == 0) {

            if (sfxState == 0) {
                // Shows the skill name with its level label, or the not-learned text when the
                // label is the very literal compared here; the test is on string identity, not
                // content.
                if (digitNames[levelFlags[1][0]] != "零") {
                    g.drawString("[雷切·" + digitNames[levelFlags[1][0]] + "]", 58, 35, 20);
                } else {
                    g.drawString("尚未学习", 58, 35, 20);
                }
            } else if (sfxState == 1) {
                if (digitNames[levelFlags[1][1]] != "零") {
                    g.drawString("[焰爆·" + digitNames[levelFlags[1][1]] + "]", 58, 35, 20);
                } else {
                    g.drawString("尚未学习", 58, 35, 20);
                }
            }
        } else if (musicState == 1) {
            if (sfxState == 0) {
                if (digitNames[cellFlags[1][0]] != "零") {
                    g.drawString("[生命精灵·" + digitNames[cellFlags[1][0]] + "]", 58, 35, 20);
                } else {
                    g.drawString("尚未学习", 58, 35, 20);
                }
            } else if (sfxState == 1) {
                if (digitNames[cellFlags[1][1]] != "零") {
                    g.drawString("[冰岚·" + digitNames[cellFlags[1][1]] + "]", 58, 35, 20);
                } else {
                    g.drawString("尚未学习", 58, 35, 20);
                }
            } else if (sfxState == 2) {
                if (digitNames[cellFlags[1][2]] != "零") {
                    g.drawString("[暴风雪·" + digitNames[cellFlags[1][2]] + "]", 58, 35, 20);
                } else {
                    g.drawString("尚未学习", 58, 35, 20);
                }
            }
        }

        // The count shown is the same money field the upgrade panel shows.
        g.drawString("魂晶数量:" + money, 58, 54, 20);

        if (musicState == 0) {
            if (sfxState == 0) {
                if (digitNames[levelFlags[1][0]] != "零") {
                    g.drawString("雷切·" + digitNames[levelFlags[1][0]], 39, 81, 20);
                } else {
                    g.drawString("尚未学习", 39, 81, 20);
                }

                // A level equal to the table length means the top level: the cost row is skipped
                // and the next-level row shows the top-level text instead.
                if (levelFlags[1][0] < baseAttack.length) {
                    g.drawString(baseAttack[levelFlags[1][0]] + "", 84, 109, 20);
                }

                // The next label reads digitNames at level + 1, which is only reached while the
                // level is below the table length.
                if (levelFlags[1][0] < baseAttack.length) {
                    g.drawString("雷切·" + digitNames[levelFlags[1][0] + 1], 39, 138, 20);
                } else {
                    g.drawString("到达顶峰", 39, 138, 20);
                }
            } else if (sfxState == 1) {
                if (digitNames[levelFlags[1][1]] != "零") {
                    g.drawString("焰爆·" + digitNames[levelFlags[1][1]], 39, 81, 20);
                } else {
                    g.drawString("尚未学习", 39, 81, 20);
                }

                if (levelFlags[1][1] < baseDamage.length) {
                    g.drawString(baseDamage[levelFlags[1][1]] + "", 84, 109, 20);
                }

                if (levelFlags[1][1] < baseDamage.length) {
                    g.drawString("焰爆·" + digitNames[levelFlags[1][1] + 1], 39, 138, 20);
                } else {
                    g.drawString("到达顶峰", 39, 138, 20);
                }
            }
        } else if (musicState == 1) {
            // Tab 1 uses cellFlags and three skills, each with its own cost table and the same
            // top-level test.
            if (sfxState == 0) {
                if (digitNames[cellFlags[1][0]] != "零") {
                    g.drawString("生命精灵·" + digitNames[cellFlags[1][0]], 39, 81, 20);
                } else {
                    g.drawString("尚未学习", 39, 81, 20);
                }

                if (cellFlags[1][0] < cardCounts.length) {
                    g.drawString(cardCounts[cellFlags[1][0]] + "", 84, 109, 20);
                }

                if (cellFlags[1][0] < cardCounts.length) {
                    g.drawString("生命精灵·" + digitNames[cellFlags[1][0] + 1], 39, 138, 20);
                } else {
                    g.drawString("到达顶峰", 39, 138, 20);
                }
            } else if (sfxState == 1) {
                if (digitNames[cellFlags[1][1]] != "零") {
                    g.drawString("冰岚·" + digitNames[cellFlags[1][1]], 39, 81, 20);
                } else {
                    g.drawString("尚未学习", 39, 81, 20);
                }

                if (cellFlags[1][1] < cardTimers.length) {
                    g.drawString(cardTimers[cellFlags[1][1]] + "", 84, 109, 20);
                }

                if (cellFlags[1][1] < cardTimers.length) {
                    g.drawString("冰岚·" + digitNames[cellFlags[1][1] + 1], 39, 138, 20);
                } else {
                    g.drawString("到达顶峰", 39, 138, 20);
                }
            } else if (sfxState == 2) {
                if (digitNames[cellFlags[1][2]] != "零") {
                    g.drawString("暴风雪·" + digitNames[cellFlags[1][2]], 39, 81, 20);
                } else {
                    g.drawString("尚未学习", 39, 81, 20);
                }

                // The third skill's level is compared against armorPrices, so that table's length
                // sets its top level.
                if (cellFlags[1][2] < armorPrices.length) {
                    g.drawString(armorPrices[cellFlags[1][2]] + "", 84, 109, 20);
                }

                if (cellFlags[1][2] < armorPrices.length) {
                    g.drawString("暴风雪·" + digitNames[cellFlags[1][2] + 1], 39, 138, 20);
                } else {
                    g.drawString("到达顶峰", 39, 138, 20);
                }
            }
        }

        // Unlike the upgrade panel, the four marker cells are drawn with no top-level check.
        for (int i = 0; i < 4; i++) {
            g.setClip(59, 104 + (i * 7), 9, 7);
            g.drawImage(this.cursorImage, 59, 104 + (i * 7), 20);
            g.setClip(138, 104 + (i * 7), 9, 7);
            g.drawImage(this.cursorImage, 138, 104 + (i * 7), 20);
        }

        // Same offset trick as the upgrade panel: the image is drawn 7 pixels above its clip cell
        // to show the moving part.
        g.setClip(59, 104 + (this.cursorFrame * 7), 9, 7);
        g.drawImage(this.cursorImage, 59, 97 + (this.cursorFrame * 7), 20);
        g.setClip(138, 104 + (this.cursorFrame * 7), 9, 7);
        g.drawImage(this.cursorImage, 138, 97 + (this.cursorFrame * 7), 20);
        // Always advanced here, so the marker keeps moving even when the selected skill is at the
        // top level.
        ++this.cursorFrame;
        if (this.cursorFrame >= 4) {
            this.cursorFrame = 0;
        }

        // Draw bottom buttons
        g.setClip(0, 0, 208, 208);

        // The bottom prompt here is fixed text and does not depend on the selected skill.
        drawOutlinedText(g, "按#键切换技能", 58, 185, 255, 255, 255, 11, 3, 143);

        drawOutlinedText(g, "是", 5, 187, 255, 255, 255, 11, 3, 143);

        drawOutlinedText(g, "返回", 171, 187, 255, 255, 255, 11, 3, 143);
    }
}
