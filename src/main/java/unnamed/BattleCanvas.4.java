/*
 * Renders a 208x208 full-screen Nokia canvas scene and its intro animation, and loads the data it
 * needs. World objects live in the 11-slot eventTable: addSprite fills slots, sortSprites orders
 * the activeIds draw list by tile row, and drawSprites draws them with offsetX/offsetY applied,
 * handing the type 14 entry to drawPlayer. The move methods only set the facing and the moving
 * flag after a walkability check, while drawPlayer and nextFrame turn animPhase, facing2 and
 * animTick2 into a frame cut from a sprite sheet. drawHud, drawBar and drawGauge build panels from
 * end caps mirrored with DirectGraphics, and drawIntroStage steps a multi-stage intro one frame
 * per call. loadResource, loadTextResource and splitString read bundled bytes and UTF-16LE text
 * and cut it into pieces.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import src.Main;

public final class BattleCanvas extends FullCanvas implements Runnable {
    public Main game;
    public Thread thread;
    private int frameDelay = 100;
    private int elapsedFrames;
    private boolean running;
    private byte keyDir;
    private byte frameCounter2 = 0;
    /**
     * Font.getFont(0, 0, 8) asks MIDP for the system face, plain style, small size.
     */
    private static final Font font = Font.getFont(0, 0, 8);
    private RecordStore recordStore;
    private byte[] recordData = {1};
    private boolean finished;
    private byte subMode;
    public String title;
    public String message;
    private byte frameCounter;
    private int mapWidth2;
    private int mapHeight2;
    // Player sprite sheets: frames run across in 16 px columns, facings down in 32 px rows.
    private Image[] barImages = new Image[2];
    private byte animPhase;
    private byte facing2;
    private byte animTick2;
    private int playerX;
    private int playerY;
    private int targetX;
    private int targetY;
    private boolean moving;
    /**
     * offsetX/offsetY shift world pixel positions into screen space; drawPlayer and drawSprites
     * both add them before drawing.
     */
    private int offsetX;
    private int offsetY;
    private byte[] flagBytes;
    private Image background;
    private byte catTicks;
    private boolean blink;
    private byte flashTicks;
    private byte battleState;
    private Image[] heroImages;
    private Image[] barTiles;
    private byte pendingMode;

    /**
     * Cuts one 16x32 frame out of the sheet chosen by animTick2: it clips to the destination
     * rectangle and draws the whole sheet shifted left by the column and up by the row. For
     * example, flagBytes[animPhase] = 2 and facing2 = 3 give sx = 32 and sy = 96, so the sheet is
     * drawn at (dx - 32, dy - 96) and only that cell shows. Anchor 20 is Graphics.TOP | LEFT.
     */
    private void drawPlayer(Graphics g) {
        int dx = this.playerX + this.offsetX;
        int dy = this.playerY + this.offsetY;
        int sx = this.flagBytes[this.animPhase] * 16;
        int sy = this.facing2 * 32;
        g.setClip(dx, dy, 16, 32);
        g.drawImage(this.barImages[this.animTick2], dx - sx, dy - sy, 20);
        // Restores the full 208x208 screen clip so later drawing is not confined to the sprite
        // cell.
        g.setClip(0, 0, 208, 208);
        if (this.elapsedFrames == 0) {
            this.animPhase = 1;
        }
    }

    /**
     * Only records the destination and facing; nothing here changes playerX, playerY or moving.
     */
    private void setTargetPosition(int tx, int ty, byte d) {
        this.targetX = tx;
        this.targetY = ty;
        this.facing2 = d;
    }

    /**
     * Steps animPhase through the indices of flagBytes and wraps to 0 after the last, so
     * drawPlayer always reads a valid entry; with four entries the phase runs 0, 1, 2, 3, 0.
     */
    private void nextFrame() {
        this.animPhase++;
        if (this.animPhase >= this.flagBytes.length) {
            this.animPhase = 0;
        }
    }

    /**
     * The four move methods share one shape. Each sets the facing first, so the sprite turns even
     * when blocked, then checks that the neighbouring tile is on the map and passes isWalkable
     * before setting moving. The row is taken at playerY + 16, the lower half of the 32-pixel-tall
     * sprite, and the column comes from playerX. The facings are 0 up, 1 left, 2 down and 3 right,
     * which are the row indices drawPlayer multiplies by 32.
     */
    private void moveUp() {
        this.facing2 = 0;
        if (pixelToTile(this.playerY + 16, (byte) 1) > 0 && isWalkable(pixelToTile(this.playerX, (byte) 0), pixelToTile(this.playerY + 16, (byte) 1) - 1)) {
            this.moving = true;
        }
    }

    private void moveDown() {
        this.facing2 = (byte) 2;
        // The bound mapHeight2 - 1 keeps the row + 1 lookup inside the map; moveRight does the
        // same with mapWidth2.
        if (pixelToTile(this.playerY + 16, (byte) 1) < mapHeight2 - 1 && isWalkable(pixelToTile(this.playerX, (byte) 0), pixelToTile(this.playerY + 16, (byte) 1) + 1)) {
            this.moving = true;
        }
    }

    private void moveLeft() {
        this.facing2 = (byte) 1;
        if (pixelToTile(this.playerX, (byte) 0) > 0 && isWalkable(pixelToTile(this.playerX, (byte) 0) - 1, pixelToTile(this.playerY + 16, (byte) 1))) {
            this.moving = true;
        }
    }

    private void moveRight() {
        this.facing2 = (byte) 3;
        if (pixelToTile(this.playerX, (byte) 0) < mapWidth2 - 1 && isWalkable(pixelToTile(this.playerX, (byte) 0) + 1, pixelToTile(this.playerY + 16, (byte) 1))) {
            this.moving = true;
        }
    }

    // Objects: [0]=tile x, [1]=tile y, [2]=status (-1 = free slot), [3]=type.
    private int[][] eventTable;
    private int enemyCount;
    /**
     * Slot indices into eventTable in draw order. sortSprites permutes them and drawSprites walks
     * them, so the array must hold all 11 slot numbers.
     */
    private int[] activeIds;
    private Image[] enemyImages;
    private Image[] buttonImages2;
    private byte animFrom;
    private String[] itemNames;
    private byte[][] choiceTable;
    private Image backgroundTile;
    private Image bikeImage;
    private Image baseImage;
    private Image catImage;
    private Image banner;
    private Image flowerImage;
    private byte bonusLevel;
    private byte blinkTicks;
    private byte shieldLevel;
    private byte difficulty;
    private byte maxLevel2;

    /**
     * Takes the first of the 11 eventTable slots whose status is -1, marks it 1, and stores the
     * type and tile position. When every slot is taken, the call returns without storing anything.
     * An object of type 14 also leaves its slot index in enemyCount.
     */
    private void addSprite(int objectId, int tx, int ty) {
        for (int id = 0; id < 11; id++) {
            if (this.eventTable[id][2] == -1) {
                if (objectId == 14) {
                    this.enemyCount = id;
                }
                this.eventTable[id][2] = 1;
                this.eventTable[id][3] = objectId;
                this.eventTable[id][0] = tx;
                this.eventTable[id][1] = ty;
                return;
            }
        }
    }

    /**
     * Draws the occupied slots in activeIds order, so call sortSprites first to get the right
     * overlap. A type 14 entry stands for the player: its tile fields are refreshed from the pixel
     * position and drawPlayer renders it. Other types are cut from the background sheet at column
     * type * 16.
     */
    private void drawSprites(Graphics g) {
        for (int i = 0; i < 11; i++) {
            int id = this.activeIds[i];
            if (this.eventTable[id][2] != -1) {
                if (this.eventTable[id][3] == 14) {
                    this.eventTable[id][0] = pixelToTile(this.playerX, (byte) 0);
                    this.eventTable[id][1] = pixelToTile(this.playerY, (byte) 1);
                    drawPlayer(g);
                } else {
                    int dx = tileToPixel(this.eventTable[id][0], (byte) 0) + this.offsetX;
                    int dy = tileToPixel(this.eventTable[id][1], (byte) 1) + this.offsetY;
                    // Skips objects whose 16x32 cell lies wholly outside the 208x208 screen; for
                    // example, dx = -16 is fully off the left edge and is not drawn.
                    if (dx > -16 && dx < 208 && dy > -32 && dy < 208) {
                        g.setClip(dx, dy, 16, 32);
                        g.drawImage(this.background, dx - (this.eventTable[id][3] * 16), dy, 20);
                    }
                }
            }
        }
        g.setClip(0, 0, 208, 208);
    }

    // Orders the draw list by tile y so nearer objects are drawn last.
    private void sortSprites() {
        // Exchange sort over the 11 entries: after pass i, position i holds the smallest remaining
        // tile y. Entries with equal y are not guaranteed to keep their order. Free slots are
        // sorted too, using whatever y they last held.
        for (int i = 0; i < 11; i++) {
            for (int j = i + 1; j < 11; j++) {
                if (this.eventTable[this.activeIds[j]][1] < this.eventTable[this.activeIds[i]][1]) {
                    int tmp = this.activeIds[j];
                    this.activeIds[j] = this.activeIds[i];
                    this.activeIds[i] = tmp;
                }
            }
        }
    }

    /**
     * Builds a panel row at y = 20 from a left cap, the same cap mirrored at x = 146, and seven
     * middle tiles at 18-pixel steps from x = 20 to x = 128. A portrait and marker appear only
     * when animFrom is listed in choiceTable[0] or [1]. Side 0 draws on the right, side 1 mirrored
     * on the left, and side 2 both, with the left one using image imageIndex + 1 + extra. A
     * duplicate entry in a choiceTable row draws the same image again.
     */
    private void drawHud(Graphics g, byte imageIndex, byte side, int spriteType, byte extra) {
        g.drawImage(this.buttonImages2[1], 1, 20, 20);
        DirectGraphics dg2 = DirectUtils.getDirectGraphics(g);
        // 8192 is DirectGraphics.FLIP_HORIZONTAL, so the right cap is the left cap mirrored rather
        // than a separate image.
        dg2.drawImage(this.buttonImages2[1], 146, 20, 20, 8192);
        for (int i = 0; i < 7; i++) {
            g.drawImage(this.buttonImages2[2], 20 + (i * 18), 20, 20);
        }
        if (side == 0) {
            for (int i2 = 0; i2 < this.choiceTable[0].length; i2++) {
                if (this.animFrom == this.choiceTable[0][i2]) {
                    g.drawImage(this.enemyImages[imageIndex], 100, 122, 20);
                    g.drawImage(this.buttonImages2[0], 90, 99, 20);
                }
            }
        } else if (side == 1) {
            for (int i3 = 0; i3 < this.choiceTable[0].length; i3++) {
                if (this.animFrom == this.choiceTable[0][i3]) {
                    dg2.drawImage(this.enemyImages[imageIndex], 5, 122, 20, 8192);
                    dg2.drawImage(this.buttonImages2[0], 51, 99, 20, 8192);
                }
            }
        } else if (side == 2) {
            for (int i4 = 0; i4 < this.choiceTable[0].length; i4++) {
                if (this.animFrom == this.choiceTable[0][i4]) {
                    g.drawImage(this.enemyImages[imageIndex], 100, 122, 20);
                    g.drawImage(this.buttonImages2[0], 90, 99, 20);
                }
            }
            for (int i5 = 0; i5 < this.choiceTable[1].length; i5++) {
                if (this.animFrom == this.choiceTable[1][i5]) {
                    dg2.drawImage(this.enemyImages[(imageIndex + 1) + extra], 5, 122, 20, 8192);
                    dg2.drawImage(this.buttonImages2[0], 51, 99, 20, 8192);
                }
            }
        }
        // For sides 0 and 1, an animFrom listed in choiceTable[1] also shows sprite column
        // spriteType from the background sheet in a 16x32 window at (6, 21).
        for (int i6 = 0; i6 < this.choiceTable[1].length; i6++) {
            if (this.animFrom == this.choiceTable[1][i6] && side != 2) {
                g.setClip(6, 21, 16, 32);
                g.drawImage(this.background, 6 - (spriteType * 16), 24, 20);
                g.setClip(0, 0, 208, 208);
            }
        }
        g.setColor(0, 0, 0);
        // The item name wraps at 11 characters per line, starting at (24, 25) with 19-pixel line
        // spacing.
        drawWrappedText(g, this.itemNames[this.animFrom], 11, 24, 25, 19);
    }

    /**
     * Cuts the text into fixed chunks of charsPerLine characters, with no word breaking. lineCount
     * is length / charsPerLine + 1, so 25 characters at 11 per line give three lines of 11, 11 and
     * 3 characters. At exactly 22 characters, the third line is the empty string.
     */
    private static void drawWrappedText(Graphics gfx, String text, int charsPerLine, int x, int y, int lineHeight) {
        int lineCount = (text.length() / charsPerLine) + 1;
        for (int i = 0; i < lineCount; i++) {
            if (i < lineCount - 1) {
                gfx.drawString(text.substring(i * charsPerLine, (i * charsPerLine) + charsPerLine), x, y + (i * lineHeight), 20);
            } else {
                gfx.drawString(text.substring(i * charsPerLine), x, y + (i * lineHeight), 20);
            }
        }
    }

    /**
     * Reads the whole resource into memory in 1024-byte chunks and returns the bytes. Any
     * exception, including the NullPointerException from read when getResourceAsStream finds no
     * resource, prints a message and returns null, so callers must check for null.
     */
    private byte[] loadResource(String filename) {
        try {
            byte[] data = null;
            InputStream is = getClass().getResourceAsStream(filename);
            ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
            byte[] b = new byte[1024];
            int n;
            while ((n = is.read(b)) != -1) {
                os.write(b, 0, n);
            }
            data = os.toByteArray();
            is.close();
            os.close();
            return data;
        } catch (Exception e) {
            System.out.println("loadResData's exception.");
            return null;
        }
    }

    // Decodes a UTF-16LE text resource, dropping the leading byte-order mark.
    private String loadTextResource(String fname) {
        byte[] bArr;
        // A failed load falls through to return null.
        if ((bArr = loadResource(fname)) != null) {
            int iBytes = bArr.length;
            StringBuffer sb = new StringBuffer("");
            int index = 0;
            int i = 0;
            while (i < iBytes) {
                // Java bytes are signed, so each half is lifted to 0..255 before combining. The
                // first byte is low and the second high, so 0x41, 0x00 gives 'A' and 0x2D, 0x4E
                // gives character 0x4E2D.
                int c = bArr[i];
                if (c < 0) {
                    c += 256;
                }
                int hb = bArr[i + 1];
                if (hb < 0) {
                    hb += 256;
                }
                int ch;
                // Line feeds stay as newlines while carriage returns become spaces, so a CR LF
                // pair ends up as a space followed by a newline.
                switch (ch = c + (hb << 8)) {
                    case 10:
                        sb.append('\n');
                        break;
                    case 13:
                        sb.append(' ');
                        break;
                    default:
                        sb.append((char) ch);
                        break;
                }
                i += 2;
            }
            return sb.toString().substring(1);
        }
        return null;
    }

    /**
     * Splits on every occurrence of sign and keeps empty pieces. "a,b,,c" with "," gives {"a",
     * "b", "", "c"}, and a trailing separator adds a final empty string. A source without the
     * separator comes back as a one-element array holding the whole string.
     */
    private static String[] splitString(String source, String sign) {
        int idx = 0;
        Vector p = new Vector();
        Object obj = null;
        int temp3 = 0;
        idx = source.indexOf(sign);
        while (idx < source.length() && idx != -1) {
            p.addElement(source.substring(temp3, idx));
            // temp3 marks where the next piece starts, just past the separator that ended the
            // previous one.
            temp3 = idx + sign.length();
            idx = source.indexOf(sign, idx + sign.length());
        }
        p.addElement(source.substring(temp3));
        String[] pt = new String[p.size()];
        for (int i = 0; i < pt.length; i++) {
            pt[i] = (String) p.elementAt(i);
        }
        return pt;
    }

    /**
     * Plays one frame of a staged intro per call, with bonusLevel as the stage (0 to 5). Each
     * stage has its own byte counter, which is bumped before it is tested, so a counter starting
     * at 0 reads 1 on its first frame. A stage hands over by setting bonusLevel to the next value
     * when its counter hits its last tick. Sprites are cut from bikeImage in 15-pixel columns and
     * from baseImage in 32-pixel columns by clip and offset.
     */
    private void drawIntroStage(Graphics g) {
        switch (this.bonusLevel) {
            case 0:
                short[] xPos = {98, 132, 63, 89};
                short[] yPos = {57, 118, 118, 88};
                // Every three ticks another piece appears at its xPos/yPos spot, first in column 0
                // and three ticks later in its final column: 15, 30 or 45 for the three bike
                // pieces and 32 for the base. Tick 24 holds the finished picture and moves on to
                // stage 1.
                this.blinkTicks++;
                if (this.blinkTicks >= 0 && this.blinkTicks <= 2) {
                    g.setClip(xPos[0], yPos[0], 15, 15);
                    g.drawImage(this.bikeImage, xPos[0] - 0, yPos[0], 20);
                    break;
                } else if (this.blinkTicks >= 3 && this.blinkTicks <= 5) {
                    g.setClip(xPos[0], yPos[0], 15, 15);
                    g.drawImage(this.bikeImage, xPos[0] - 15, yPos[0], 20);
                    break;
                } else if (this.blinkTicks >= 6 && this.blinkTicks <= 8) {
                    g.setClip(xPos[0], yPos[0], 15, 15);
                    g.drawImage(this.bikeImage, xPos[0] - 15, yPos[0], 20);
                    g.setClip(xPos[1], yPos[1], 15, 15);
                    g.drawImage(this.bikeImage, xPos[1] - 0, yPos[1], 20);
                    break;
                } else if (this.blinkTicks >= 9 && this.blinkTicks <= 11) {
                    g.setClip(xPos[0], yPos[0], 15, 15);
                    g.drawImage(this.bikeImage, xPos[0] - 15, yPos[0], 20);
                    g.setClip(xPos[1], yPos[1], 15, 15);
                    g.drawImage(this.bikeImage, xPos[1] - 30, yPos[1], 20);
                    break;
                } else if (this.blinkTicks >= 12 && this.blinkTicks <= 14) {
                    g.setClip(xPos[0], yPos[0], 15, 15);
                    g.drawImage(this.bikeImage, xPos[0] - 15, yPos[0], 20);
                    g.setClip(xPos[1], yPos[1], 15, 15);
                    g.drawImage(this.bikeImage, xPos[1] - 30, yPos[1], 20);
                    g.setClip(xPos[2], yPos[2], 15, 15);
                    g.drawImage(this.bikeImage, xPos[2] - 0, yPos[2], 20);
                    break;
                } else if (this.blinkTicks >= 15 && this.blinkTicks <= 17) {
                    g.setClip(xPos[0], yPos[0], 15, 15);
                    g.drawImage(this.bikeImage, xPos[0] - 15, yPos[0], 20);
                    g.setClip(xPos[1], yPos[1], 15, 15);
                    g.drawImage(this.bikeImage, xPos[1] - 30, yPos[1], 20);
                    g.setClip(xPos[2], yPos[2], 15, 15);
                    g.drawImage(this.bikeImage, xPos[2] - 45, yPos[2], 20);
                    break;
                } else if (this.blinkTicks >= 18 && this.blinkTicks <= 20) {
                    g.setClip(xPos[0], yPos[0], 15, 15);
                    g.drawImage(this.bikeImage, xPos[0] - 15, yPos[0], 20);
                    g.setClip(xPos[1], yPos[1], 15, 15);
                    g.drawImage(this.bikeImage, xPos[1] - 30, yPos[1], 20);
                    g.setClip(xPos[2], yPos[2], 15, 15);
                    g.drawImage(this.bikeImage, xPos[2] - 45, yPos[2], 20);
                    g.setClip(xPos[3], yPos[3], 32, 32);
                    g.drawImage(this.baseImage, xPos[3] - 0, yPos[3], 20);
                    break;
                } else if (this.blinkTicks >= 21 && this.blinkTicks <= 23) {
                    g.setClip(xPos[0], yPos[0], 15, 15);
                    g.drawImage(this.bikeImage, xPos[0] - 15, yPos[0], 20);
                    g.setClip(xPos[1], yPos[1], 15, 15);
                    g.drawImage(this.bikeImage, xPos[1] - 30, yPos[1], 20);
                    g.setClip(xPos[2], yPos[2], 15, 15);
                    g.drawImage(this.bikeImage, xPos[2] - 45, yPos[2], 20);
                    g.setClip(xPos[3], yPos[3], 32, 32);
                    g.drawImage(this.baseImage, xPos[3] - 32, yPos[3], 20);
                    break;
                } else if (this.blinkTicks == 24) {
                    g.setClip(xPos[0], yPos[0], 15, 15);
                    g.drawImage(this.bikeImage, xPos[0] - 15, yPos[0], 20);
                    g.setClip(xPos[1], yPos[1], 15, 15);
                    g.drawImage(this.bikeImage, xPos[1] - 30, yPos[1], 20);
                    g.setClip(xPos[2], yPos[2], 15, 15);
                    g.drawImage(this.bikeImage, xPos[2] - 45, yPos[2], 20);
                    g.setClip(xPos[3], yPos[3], 32, 32);
                    g.drawImage(this.baseImage, xPos[3] - 32, yPos[3], 20);
                    this.bonusLevel = (byte) 1;
                    break;
                }
                break;
            case 1:
                // Six spots in a ring. shieldLevel, difficulty and maxLevel2 index them and must
                // stay in 0..5. Each frame the three bike pieces advance one spot, with the latter
                // two wrapping from 5 to 0, and the stage ends in the frame where shieldLevel is
                // already 5.
                short[] xPos2 = {98, 61, 63, 98, 132, 135};
                short[] yPos2 = {57, 72, 118, 133, 118, 72};
                g.setClip(89, 88, 32, 32);
                // 57 = 89 - 32, so the base shows its second 32-pixel column.
                g.drawImage(this.baseImage, 57, 88, 20);
                g.setClip(xPos2[this.shieldLevel], yPos2[this.shieldLevel], 15, 15);
                g.drawImage(this.bikeImage, xPos2[this.shieldLevel] - 15, yPos2[this.shieldLevel], 20);
                g.setClip(xPos2[this.difficulty], yPos2[this.difficulty], 15, 15);
                g.drawImage(this.bikeImage, xPos2[this.difficulty] - 30, yPos2[this.difficulty], 20);
                g.setClip(xPos2[this.maxLevel2], yPos2[this.maxLevel2], 15, 15);
                g.drawImage(this.bikeImage, xPos2[this.maxLevel2] - 45, yPos2[this.maxLevel2], 20);
                if (this.shieldLevel < 5) {
                    this.shieldLevel = (byte) (this.shieldLevel + 1);
                } else {
                    this.bonusLevel = (byte) 2;
                }
                if (this.difficulty < 5) {
                    this.difficulty = (byte) (this.difficulty + 1);
                } else {
                    this.difficulty = (byte) 0;
                }
                if (this.maxLevel2 < 5) {
                    this.maxLevel2 = (byte) (this.maxLevel2 + 1);
                    break;
                } else {
                    this.maxLevel2 = (byte) 0;
                    break;
                }
            case 2:
                // Ticks 1 to 4 show the settled scene with the flower. Ticks 5 to 15 drop the
                // flower and bob the cat by 2 pixels each frame through blink. Tick 16 shows the
                // flower scene once more and starts stage 3.
                this.catTicks = (byte) (this.catTicks + 1);
                if (this.catTicks >= 5 && this.catTicks <= 15) {
                    if (this.blink) {
                        g.drawImage(this.catImage, 56, 47 + 2, 20);
                    } else {
                        g.drawImage(this.catImage, 56, 47, 20);
                    }
                    this.blink = !this.blink;
                    g.setClip(89, 88, 32, 32);
                    g.drawImage(this.baseImage, 57, 88, 20);
                    g.setClip(98, 57, 15, 15);
                    // 83 = 98 - 15, 33 = 63 - 30 and 87 = 132 - 45, so each bike piece keeps the
                    // final column it reached in stage 0.
                    g.drawImage(this.bikeImage, 83, 57, 20);
                    g.setClip(63, 118, 15, 15);
                    g.drawImage(this.bikeImage, 33, 118, 20);
                    g.setClip(132, 118, 15, 15);
                    g.drawImage(this.bikeImage, 87, 118, 20);
                    break;
                } else if (this.catTicks >= 0 && this.catTicks <= 4) {
                    g.setClip(89, 88, 32, 32);
                    g.drawImage(this.baseImage, 57, 88, 20);
                    g.setClip(98, 57, 15, 15);
                    g.drawImage(this.bikeImage, 83, 57, 20);
                    g.setClip(63, 118, 15, 15);
                    g.drawImage(this.bikeImage, 33, 118, 20);
                    g.setClip(132, 118, 15, 15);
                    g.drawImage(this.bikeImage, 87, 118, 20);
                    g.setClip(0, 0, 208, 208);
                    g.drawImage(this.flowerImage, 76, 72, 20);
                    break;
                } else if (this.catTicks == 16) {
                    g.setClip(89, 88, 32, 32);
                    g.drawImage(this.baseImage, 57, 88, 20);
                    g.setClip(98, 57, 15, 15);
                    g.drawImage(this.bikeImage, 83, 57, 20);
                    g.setClip(63, 118, 15, 15);
                    g.drawImage(this.bikeImage, 33, 118, 20);
                    g.setClip(132, 118, 15, 15);
                    g.drawImage(this.bikeImage, 87, 118, 20);
                    g.setClip(0, 0, 208, 208);
                    g.drawImage(this.flowerImage, 76, 72, 20);
                    this.bonusLevel = (byte) 3;
                    break;
                }
                break;
            case 3:
                // Draws a band centred on y = 104 that widens over ticks 1 to 14 until it nearly
                // covers the screen: purple on the edges, pink inside and white in the middle. The
                // scene is drawn over the band only while the tick is at most 11. Tick 15 draws
                // nothing and starts stage 4.
                this.flashTicks = (byte) (this.flashTicks + 1);
                if (this.flashTicks >= 0 && this.flashTicks <= 2) {
                    g.setColor(171, 0, 182);
                    g.fillRect(0, 104, 208, 4);
                } else if (this.flashTicks >= 3 && this.flashTicks <= 5) {
                    g.setColor(171, 0, 182);
                    g.fillRect(0, 100, 208, 2);
                    g.fillRect(0, 104 + 4, 208, 2);
                    g.setColor(245, 95, 255);
                    g.fillRect(0, 104 + 2, 208, 2);
                    g.fillRect(0, 104 - 2, 208, 2);
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 104, 208, 2);
                } else if (this.flashTicks >= 6 && this.flashTicks <= 8) {
                    g.setColor(171, 0, 182);
                    g.fillRect(0, 104 - 24, 208, 2);
                    g.fillRect(0, 104 + 26, 208, 2);
                    g.setColor(245, 95, 255);
                    g.fillRect(0, 104 + 24, 208, 2);
                    g.fillRect(0, 104 - 22, 208, 2);
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 104 - 20, 208, 44);
                } else if (this.flashTicks >= 9 && this.flashTicks <= 11) {
                    g.setColor(171, 0, 182);
                    g.fillRect(0, 40, 208, 2);
                    g.fillRect(0, 170, 208, 2);
                    g.setColor(245, 95, 255);
                    g.fillRect(0, 168, 208, 2);
                    g.fillRect(0, 42, 208, 2);
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 44, 208, 124);
                } else if (this.flashTicks >= 12 && this.flashTicks <= 14) {
                    g.setColor(171, 0, 182);
                    g.fillRect(0, 0, 208, 2);
                    g.fillRect(0, 204, 208, 2);
                    g.setColor(245, 95, 255);
                    g.fillRect(0, 202, 208, 2);
                    g.fillRect(0, 2, 208, 2);
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 4, 208, 198);
                } else if (this.flashTicks == 15) {
                    this.bonusLevel = (byte) 4;
                }
                if (this.flashTicks <= 11) {
                    g.drawImage(this.catImage, 56, 47 + 2, 20);
                    g.setClip(89, 88, 32, 32);
                    g.drawImage(this.baseImage, 57, 88, 20);
                    g.setClip(98, 57, 15, 15);
                    g.drawImage(this.bikeImage, 83, 57, 20);
                    g.setClip(63, 118, 15, 15);
                    g.drawImage(this.bikeImage, 33, 118, 20);
                    g.setClip(132, 118, 15, 15);
                    g.drawImage(this.bikeImage, 87, 118, 20);
                    break;
                }
                break;
            case 4:
                // Fades the screen through white, light grey, dark grey and black, two ticks each.
                // Tick 8 sets no colour, so the fill keeps the black from tick 7. It also starts
                // stage 5 and restarts track 0 when finished is set.
                this.battleState = (byte) (this.battleState + 1);
                if (this.battleState >= 0 && this.battleState <= 1) {
                    g.setColor(255, 255, 255);
                } else if (this.battleState >= 2 && this.battleState <= 3) {
                    g.setColor(175, 175, 175);
                } else if (this.battleState >= 4 && this.battleState <= 5) {
                    g.setColor(59, 59, 59);
                } else if (this.battleState >= 6 && this.battleState <= 7) {
                    g.setColor(0, 0, 0);
                } else if (this.battleState == 8) {
                    this.bonusLevel = (byte) 5;
                    if (this.finished) {
                        stopMusic();
                        playMusic(0);
                    }
                }
                g.fillRect(0, 0, 208, 208);
                break;
            case 5:
                // Five rows of backgroundTile at 52-pixel steps fill the 208-pixel height.
                for (int i = 0; i < 5; i++) {
                    g.drawImage(this.backgroundTile, 0, i * 52, 20);
                }
                drawEffects2(g);
                // On every tenth frame frameCounter resets and one new effect is added at y = 0;
                // the reset also keeps the byte counter from overflowing.
                this.frameCounter = (byte) (this.frameCounter + 1);
                if (this.frameCounter >= 10) {
                    this.frameCounter = (byte) 0;
                    addEffect(104 + randomBelow(208), 0);
                }
                // The scene is redrawn 21 to 23 pixels higher than in earlier stages (base 88 to
                // 65, bike pieces 57 to 34 and 118 to 95), with the banner at y = 37.
                g.drawImage(this.catImage, 56, 26, 20);
                g.setClip(89, 65, 32, 32);
                g.drawImage(this.baseImage, 57, 65, 20);
                g.setClip(98, 34, 15, 15);
                g.drawImage(this.bikeImage, 83, 34, 20);
                g.setClip(63, 95, 15, 15);
                g.drawImage(this.bikeImage, 33, 95, 20);
                g.setClip(132, 95, 15, 15);
                g.drawImage(this.bikeImage, 87, 95, 20);
                g.setClip(0, 0, 208, 208);
                g.drawImage(this.banner, 25, 52 - 15, 20);
                break;
        }
        // Most branches leave a small clip behind, so the full screen clip is restored for the
        // next caller.
        g.setClip(0, 0, 208, 208);
    }

    /**
     * Draws a horizontal bar: the left cap barTiles[0] at x, two middles at x + 10 and x + 26, and
     * the cap mirrored at x + 42.
     */
    private void drawBar(Graphics g, int x, int y) {
        g.drawImage(this.barTiles[0], x, y, 20);
        for (int i = 0; i < 2; i++) {
            g.drawImage(this.barTiles[1], x + 10 + (i * 16), y, 20);
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(this.barTiles[0], x + 10 + 32, y, 20, 8192);
    }

    /**
     * Draws value segments at 19-pixel steps from x + 12, between the left cap and its mirror
     * placed just after the last segment. A value of 3 puts segments at x + 12, x + 31 and x + 50
     * and the right cap at x + 69; a value of 0 puts the right cap at x + 12 with no segments.
     */
    private void drawGauge(Graphics g, int x, int y, int value) {
        g.drawImage(this.heroImages[0], x, y, 20);
        DirectGraphics dg2 = DirectUtils.getDirectGraphics(g);
        dg2.drawImage(this.heroImages[0], x + 12 + (19 * value), y, 20, 8192);
        for (int i = 0; i < value; i++) {
            g.drawImage(this.heroImages[1], x + 12 + (i * 19), y, 20);
        }
    }

}
