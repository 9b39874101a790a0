/*
 * Loads per-level tile maps from resources, draws a scrolling base layer with an overlay layer on
 * top, animates certain tile values, runs a small pool of moving effect sprites and sets player
 * stats and level state back to their starting values. loadMap and loadOverlay fill the arrays for
 * the current level. initView places the player and reads the map size from tileMap. updateCamera
 * turns the player position into offsetX and offsetY. drawTileMap and drawOverlay both draw with
 * those offsets and share animCounter, so tile animation speed depends on how many tiles both
 * passes visit.
 */
package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import src.Main;

public final class BattleCanvas extends FullCanvas implements Runnable {
    public Main main;
    public Thread thread;
    private boolean keyLocked;
    private boolean keyPressed;
    private byte menuIndex;
    private byte menuTop;
    private byte subMenu;
    private byte lastKey;
    private Random random = new Random();
    private byte gameState = 0;
    private static final Font FONT = Font.getFont(0, 0, 8);
    private byte[] soundOptions = { 1 };
    private Image arrowImage = null;
    private int arrowFrame;
    private byte dialogStep;
    private byte level;
    private boolean hasKey;
    private int steps;
    private byte dialogIndex;
    private int frameCount;
    public static final int[][] PATTERNS;
    private byte[] inventory = new byte[5];
    private boolean shopOpen;
    private boolean bossDefeated;
    private int energy;
    public String message;
    private Image effectImage = null;
    /**
     * Four effect slots, each holding x, y, a state flag where -1 marks the slot free, then the x
     * and y step added on every draw.
     */
    private int[][] effects = new int[4][5];
    private Image tileImage = null;
    /**
     * Indexed [row][column]. Tile values 1 to 280 select a 16x16 cell of tileImage, 20 cells per
     * sheet row.
     */
    private short[][] tileMap;
    private short[][] overlayMap;
    private int mapRows;
    private int mapCols;
    private int mapWidth;
    private int mapHeight;
    private byte animCounter;
    private boolean[] eventsDone = new boolean[3];
    private byte facing;
    private byte walkFrame;
    private int playerX;
    private int playerY;
    private int startTileX;
    private int startTileY;
    private byte moveStep;
    private int offsetX;
    private int offsetY;
    private byte[] itemCounts;
    private byte[] itemFlags;
    private byte enemyStep;
    private byte enemyFrame;
    private byte enemyDir;
    private byte enemyType;
    private byte bonusCount;
    private byte[] questFlags;
    private Vector messages;
    private byte hitCount;
    private byte killCount;
    private byte comboCount;
    private byte bonusLevel;
    private int attack;
    private int defense;
    private int speed;
    private int luck;
    private int hp;
    private int mp;
    private int stamina;
    private int gold;
    private int maxHp;
    private int maxMp;
    private int maxStamina;
    private int maxGold;
    private int experience;
    private int money;
    private int rank;
    private int magicLevel;
    private byte[][] skillTable;
    private byte[][] itemTable;
    private int[][] enemies;
    private int[][] objects;
    private byte skillIndex;
    private byte itemIndex;
    private byte eventStep;
    private byte talkStep;
    private byte shopIndex;
    private byte shopItem;
    private boolean ep;

    /**
     * Takes the first free slot and starts it moving 10 pixels left and 10 down per draw. When all
     * four slots are busy, the request is silently dropped.
     */
    private void addEffect(int x, int y) {
        for (int i = 0; i < 4; i++) {
            if (this.effects[i][2] == -1) {
                this.effects[i][0] = x;
                this.effects[i][1] = y;
                this.effects[i][2] = 1;
                this.effects[i][3] = -10;
                this.effects[i][4] = 10;
                return;
            }
        }
    }

    /**
     * Each active effect is moved before it is drawn, so it first appears one step away from where
     * addEffect placed it. randomBelow(3) * 36 shifts the image by 0, 36 or 72 pixels, so the
     * 36x37 clip shows one of three frames picked at random on each draw.
     */
    private void drawEffects2(Graphics g) {
        for (int i = 0; i < 4; i++) {
            if (this.effects[i][2] != -1) {
                this.effects[i][0] += this.effects[i][3];
                this.effects[i][1] += this.effects[i][4];
                g.setClip(this.effects[i][0], this.effects[i][1], 36, 37);
                g.drawImage(effectImage, this.effects[i][0] - randomBelow(3) * 36, this.effects[i][1], 20);
                // free the slot once the effect leaves the screen
                if (this.effects[i][0] < -36 || this.effects[i][1] > 208) {
                    this.effects[i][2] = -1;
                }
            }
        }
        // Restores the full 208x208 clip that every drawing method here assumes when it returns.
        g.setClip(0, 0, 208, 208);
    }

    private int randomBelow(int bound) {
        // The remainder lies strictly between -bound and bound, so abs gives 0 to bound-1. For
        // example, nextInt -7 with bound 3 gives -1, then 1. A bound of 0 throws
        // ArithmeticException.
        return Math.abs(this.random.nextInt() % bound);
    }

    public final void startGame() {
        // Each call starts another thread on this Runnable. The field keeps only the most recent
        // one.
        this.thread = new Thread(this);
        this.thread.start();
    }

    private static final long now() {
        return System.currentTimeMillis();
    }

    private static Image loadImage(String path) {
        try {
            // Returns null when loading fails, after logging the path, so callers must handle a
            // missing image. Only IOException is caught here.
            return Image.createImage(path);
        } catch (IOException e) {
            System.out.println(new StringBuffer("createImage is Exception:").append(e.getMessage()).append(".").append(path).toString());
        }
        return null;
    }

    private void drawScroll(Graphics g, byte side) {
        // Side 1 draws at x 2; any other value draws at x 188.
        int i1 = side == 1 ? 2 : 188;
        g.setClip(i1, 195, 18, 11);
        // Shifting the image left by arrowFrame shows either its first or its second 18-pixel
        // frame in the clip. Every draw advances the frame: 0, 18, back to 0.
        g.drawImage(this.arrowImage, i1 - this.arrowFrame, 195, 20);
        this.arrowFrame += 18;
        if (this.arrowFrame >= 36) {
            this.arrowFrame = 0;
        }
        g.setClip(0, 0, 208, 208);
    }

    /**
     * Clears only input flags and animation or dialog counters. Level data, stats and maps are
     * left as they are.
     */
    private void resetState() {
        this.keyLocked = false;
        this.keyPressed = false;
        this.dialogStep = 0;
        this.walkFrame = 0;
        this.moveStep = 0;
        this.animCounter = 0;
        this.enemyType = 0;
        this.enemyDir = 0;
        this.enemyFrame = 0;
        this.enemyStep = 0;
        this.dialogIndex = 0;
        this.frameCount = 0;
        this.eventStep = 0;
    }

    /**
     * Needs eventsDone, itemFlags, itemCounts, questFlags, messages, enemies (at least 15 rows)
     * and objects (at least 17 rows) to be allocated first; a null array here throws
     * NullPointerException.
     */
    private void initLevel() {
        for (int i1 = 0; i1 < this.eventsDone.length; i1++) {
            this.eventsDone[i1] = false;
        }
        for (int i1 = 0; i1 < this.itemFlags.length; i1++) {
            this.itemFlags[i1] = 0;
        }
        for (int i1 = 0; i1 < this.itemCounts.length; i1++) {
            this.itemCounts[i1] = 0;
        }
        for (int i1 = 0; i1 < this.questFlags.length; i1++) {
            this.questFlags[i1] = 0;
        }
        // Column 0 is set to -1 in the first 15 enemy rows and the first 17 object rows; any rows
        // beyond those keep their old values.
        for (int i1 = 0; i1 < 15; i1++) {
            this.enemies[i1][0] = -1;
        }
        for (int i1 = 0; i1 < 17; i1++) {
            this.objects[i1][0] = -1;
        }
        this.hasKey = false;
        this.steps = 0;
        this.bonusCount = 0;
        this.bonusLevel = 0;
        this.comboCount = 0;
        this.killCount = 0;
        this.hitCount = 0;
        // Each current value starts equal to its maximum, so hp, mp, stamina and gold begin full.
        this.attack = 10;
        this.defense = 12;
        this.speed = 9;
        this.luck = 13;
        this.maxHp = 108;
        this.hp = 108;
        this.maxMp = 129;
        this.mp = 129;
        this.maxStamina = 80;
        this.stamina = 80;
        this.maxGold = 200;
        this.gold = 200;
        this.money = 0;
        this.experience = 0;
        this.rank = 1;
        this.magicLevel = 3;
        this.messages.removeAllElements();
        this.skillTable = new byte[][] { { 0, 1, 2, 3 }, { 0, 0, 1, 0 } };
        this.itemTable = new byte[][] { { 0, 1, 2 }, { 1, 1, 0 } };
        this.itemIndex = (byte) 0;
        this.skillIndex = (byte) 0;
        resetGroup(14);
        resetSlot(0);
        resetSlot(7);
        this.talkStep = (byte) 0;
        this.shopItem = (byte) 0;
        this.shopIndex = (byte) 0;
        this.ep = false;
        this.bossDefeated = false;
        this.shopOpen = false;
        // A new array replaces the old inventory, so any other reference to the previous array no
        // longer sees changes.
        this.inventory = new byte[5];
        this.energy = 10;
    }

    private void initView() {
        // Tile to pixel is a plain multiply by 16, so start tile 3 becomes pixel 48.
        this.playerX = tileToPixel(this.startTileX, (byte) 0);
        this.playerY = tileToPixel(this.startTileY, (byte) 1);
        // Width is taken from row 0 alone, so every row is assumed to be as long as the first.
        // tileMap must already be loaded.
        this.mapWidth = this.tileMap[0].length;
        this.mapHeight = this.tileMap.length;
        this.facing = (byte) 1;
    }

    private void drawTileMap(Graphics g) {
        // Outer loop walks columns and inner loop walks rows, matching tileMap[row][column]
        // through the [i2][i1] indexing.
        for (int i1 = 0; i1 < this.mapWidth; i1++) {
            for (int i2 = 0; i2 < this.mapHeight; i2++) {
                int i3 = tileToPixel(i1, (byte) 0) + this.offsetX;
                int i4 = tileToPixel(i2, (byte) 1) + this.offsetY;
                // Skips any tile that would not overlap the visible 208x208 area.
                if ((i3 <= -16) || (i3 >= 208) || (i4 <= -16) || (i4 >= 208)) {
                    continue;
                }
                g.setClip(i3, i4, 16, 16);
                int i5 = tileCategory(this.tileMap, i2, i1);
                // Example: tile 45 is in sheet row 2, so the image is drawn 64 pixels left ((45 -
                // 40 - 1) * 16) and 32 pixels up, and the 16x16 clip shows that one cell. A value
                // of 0 moves the image 16 pixels right of the clip, so nothing is drawn. Anchor 20
                // is TOP | LEFT.
                g.drawImage(this.tileImage, i3 - ((this.tileMap[i2][i1] - i5 * 20 - 1) * 16), i4 - i5 * 16, 20);
                switch (this.level) {
                    // Level 21 calls moveDown for every visible tile until eventsDone[1] is set.
                    // It has no break, so it then also runs the tile animation shared with levels
                    // 0, 7 and 19.
                    case 21:
                        if (!this.eventsDone[1]) {
                            moveDown();
                        }
                    case 0:
                    case 7:
                    case 19:
                        // animated tiles
                        this.animCounter = (byte) (this.animCounter + 1);
                        if ((this.tileMap[i2][i1] == 172) && (this.animCounter % 4 == 0)) {
                            this.tileMap[i2][i1] = 173;
                        } else if ((this.tileMap[i2][i1] == 173) && (this.animCounter % 4 == 0)) {
                            this.tileMap[i2][i1] = 172;
                        }
                        // Three values cycle 73 to 74 to 174 and back to 73. Each value is checked
                        // in its own branch, so a tile moves at most one step per visit.
                        if ((this.tileMap[i2][i1] == 73) && (this.animCounter % 2 == 0)) {
                            this.tileMap[i2][i1] = 74;
                        } else if ((this.tileMap[i2][i1] == 74) && (this.animCounter % 2 == 0)) {
                            this.tileMap[i2][i1] = 174;
                        } else if ((this.tileMap[i2][i1] == 174) && (this.animCounter % 2 == 0)) {
                            this.tileMap[i2][i1] = 73;
                        }
                        if (this.animCounter > 20) {
                            this.animCounter = 0;
                        }
                        break;
                    case 4:
                        // Level 4 calls moveRight for every visible tile until eventsDone[0] is
                        // set; level 27 does the same with moveUp and eventsDone[2].
                        if (!this.eventsDone[0]) {
                            moveRight();
                        }
                        break;
                    case 11:
                    case 12:
                        this.animCounter = (byte) (this.animCounter + 1);
                        if ((this.tileMap[i2][i1] == 106) && (this.animCounter % 4 == 0)) {
                            this.tileMap[i2][i1] = 107;
                        } else if ((this.tileMap[i2][i1] == 107) && (this.animCounter % 4 == 0)) {
                            this.tileMap[i2][i1] = 106;
                        }
                        if (this.animCounter > 20) {
                            this.animCounter = 0;
                        }
                        break;
                    case 27:
                        if (!this.eventsDone[2]) {
                            moveUp();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        g.setClip(0, 0, 208, 208);
    }

    private void drawOverlay(Graphics g) {
        for (int i1 = 0; i1 < this.mapWidth; i1++) {
            for (int i2 = 0; i2 < this.mapHeight; i2++) {
                int i3 = tileToPixel(i1, (byte) 0) + this.offsetX;
                int i4 = tileToPixel(i2, (byte) 1) + this.offsetY;
                if ((i3 <= -16) || (i3 >= 208) || (i4 <= -16) || (i4 >= 208)) {
                    continue;
                }
                g.setClip(i3, i4, 16, 16);
                int i5 = tileCategory(this.overlayMap, i2, i1);
                // The overlay uses the same sheet lookup as the base layer. Overlay cells holding
                // 0 draw nothing, so the base tiles show through.
                g.drawImage(this.tileImage, i3 - ((this.overlayMap[i2][i1] - i5 * 20 - 1) * 16), i4 - i5 * 16, 20);
                switch (this.level) {
                    case 11:
                    case 12:
                        // The overlay shares animCounter with drawTileMap, so this pass carries on
                        // from wherever the base pass left the count.
                        this.animCounter = (byte) (this.animCounter + 1);
                        if ((this.overlayMap[i2][i1] == 7) && (this.animCounter % 2 == 0)) {
                            this.overlayMap[i2][i1] = 8;
                        } else if ((this.overlayMap[i2][i1] == 8) && (this.animCounter % 2 == 0)) {
                            this.overlayMap[i2][i1] = 7;
                        }
                        if (this.animCounter > 20) {
                            this.animCounter = 0;
                        }
                        break;
                    case 23:
                    case 26:
                    case 27:
                        this.animCounter = (byte) (this.animCounter + 1);
                        if ((this.overlayMap[i2][i1] == 140) && (this.animCounter % 2 == 0)) {
                            this.overlayMap[i2][i1] = 160;
                        } else if ((this.overlayMap[i2][i1] == 160) && (this.animCounter % 2 == 0)) {
                            this.overlayMap[i2][i1] = 140;
                        }
                        if (this.animCounter > 20) {
                            this.animCounter = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        g.setClip(0, 0, 208, 208);
    }

    private void loadMap(String name) {
        // Resource path is /map/name/name followed by the level and .bin; name "m" on level 4
        // reads /map/m/m4.bin. The file holds a row count and a column count as big-endian shorts,
        // then rows * columns shorts in row order.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer("/map/").append(name).append("/").append(name).append(String.valueOf(this.level)).append(".bin").toString()));
        try {
            // mapRows and mapCols are also overwritten by loadOverlay, so they describe whichever
            // map was loaded last.
            this.mapRows = in.readShort();
            this.mapCols = in.readShort();
            this.tileMap = new short[this.mapRows][this.mapCols];
            for (int i1 = 0; i1 < this.mapRows; i1++) {
                for (int i2 = 0; i2 < this.mapCols; i2++) {
                    this.tileMap[i1][i2] = in.readShort();
                }
            }
            in.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer("readMap's Exception:").append(e.getMessage()).toString());
        }
    }

    private void loadOverlay(String name) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer("/map/").append(name).append("/").append(name).append(String.valueOf(this.level)).append(".bin").toString()));
        try {
            this.mapRows = in.readShort();
            this.mapCols = in.readShort();
            // Same file layout as loadMap but stored in overlayMap. The overlay is expected to
            // have the same size as the base map, because both draw loops use mapWidth and
            // mapHeight from tileMap.
            this.overlayMap = new short[this.mapRows][this.mapCols];
            for (int i1 = 0; i1 < this.mapRows; i1++) {
                for (int i2 = 0; i2 < this.mapCols; i2++) {
                    this.overlayMap[i1][i2] = in.readShort();
                }
            }
            in.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer("readMap's Exception:").append(e.getMessage()).toString());
        }
    }

    // row of the tile sheet holding the given tile; each row has 20 tiles
    private static int tileCategory(short[][] map, int row, int col) {
        // Values outside 1 to 280, including 0, fall through to row 0. Example: 45 lies in 41 to
        // 60, so the result is 2.
        int i1 = 0;
        if (map[row][col] >= 1 && map[row][col] <= 20) {
            i1 = 0;
        } else if (map[row][col] >= 21 && map[row][col] <= 40) {
            i1 = 1;
        } else if (map[row][col] >= 41 && map[row][col] <= 60) {
            i1 = 2;
        } else if (map[row][col] >= 61 && map[row][col] <= 80) {
            i1 = 3;
        } else if (map[row][col] >= 81 && map[row][col] <= 100) {
            i1 = 4;
        } else if (map[row][col] >= 101 && map[row][col] <= 120) {
            i1 = 5;
        } else if (map[row][col] >= 121 && map[row][col] <= 140) {
            i1 = 6;
        } else if (map[row][col] >= 141 && map[row][col] <= 160) {
            i1 = 7;
        } else if (map[row][col] >= 161 && map[row][col] <= 180) {
            i1 = 8;
        } else if (map[row][col] >= 181 && map[row][col] <= 200) {
            i1 = 9;
        } else if (map[row][col] >= 201 && map[row][col] <= 220) {
            i1 = 10;
        } else if (map[row][col] >= 221 && map[row][col] <= 240) {
            i1 = 11;
        } else if (map[row][col] >= 241 && map[row][col] <= 260) {
            i1 = 12;
        } else if (map[row][col] >= 261 && map[row][col] <= 280) {
            i1 = 13;
        }
        return i1;
    }

    private static int tileToPixel(int value, byte axis) {
        // Both axes scale by 16; an axis other than 0 or 1 returns 0.
        int i1 = 0;
        switch (axis) {
            case 0:
                i1 = value * 16;
                break;
            case 1:
                i1 = value * 16;
        }
        return i1;
    }

    private static int pixelToTile(int value, byte axis) {
        // Integer division truncates toward zero, so pixels -15 to 15 all map to tile 0.
        int i1 = 0;
        switch (axis) {
            case 0:
                i1 = value / 16;
                break;
            case 1:
                i1 = value / 16;
        }
        return i1;
    }

    // keep the player centred unless the view is at a map edge
    private void updateCamera() {
        // Horizontal re-centring happens only while the player's tile is from 6 to mapWidth - 8.
        // On a 20-wide map that is tiles 6 to 12; outside that range offsetX keeps its last value,
        // so the view stops at the edge.
        if ((pixelToTile(this.playerX, (byte) 0) >= 6) && (pixelToTile(this.playerX, (byte) 0) <= this.mapWidth - 2 - 6)) {
            // Puts the player at x 96 on screen. Example: playerX 160 gives offsetX -64.
            this.offsetX = (96 - this.playerX);
        }
        // Vertical tracking tests the tile under the player's lower half (playerY + 16), from 7 to
        // mapHeight - 7.
        if ((pixelToTile(this.playerY + 16, (byte) 1) >= 7) && (pixelToTile(this.playerY + 16, (byte) 1) <= this.mapHeight - 2 - 6 + 1)) {
            this.offsetY = (96 - this.playerY);
        }
    }
}
