/*
 * Decides whether the player may step onto a map tile, and while testing it fires the current
 * stage's exits, gates, story dialogs, pickups and the battle start. A call first rejects off-map
 * coordinates. It then runs the stage's exit and trigger rules, which may change stage, phase,
 * flags and the target position. Next it rejects tiles whose base or overlay id is on the blocking
 * list of the stage's tileset. Finally it rejects tiles one row below an active event and runs
 * that event's reaction. All of this works through fields shared with the rest of the canvas:
 * phase picks what runs next, flags and itemFlags record story and pickup progress, and money,
 * itemCounts and inventory hold the player's goods.
 */
package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

import src.Main;

/**
 * Full-screen canvas that is also a Runnable; the fields below are the shared game state that
 * isWalkable reads and changes in place.
 */
public final class BattleCanvas extends FullCanvas implements Runnable {
    public Main main;
    public Thread thread;
    private int frameDelay = 100;
    /**
     * Current game mode; isWalkable only writes it. Examples: 5 after a map change, 15 alongside a
     * dialog range, 17 with blockReason, 19 with reward text, 16 with choice, 27 with facing, 28
     * with errorState 0, 14 for the battle start.
     */
    private byte phase;
    /**
     * Reset to 1 on every map transition made by isWalkable.
     */
    private byte level;
    private RecordStore recordStore;
    /**
     * When true, every map transition calls stopMusic first, and the stage-27 battle start also
     * calls playMusic(0).
     */
    private boolean finished;
    /**
     * Index of the current map, 0 to 28; it selects the tileset category, the exit rules and the
     * event reactions. An exit overwrites it partway through isWalkable.
     */
    private byte stage;
    /**
     * Set to 0, 1 or 2 together with phase 16 by events of kind 6, 9 or 10 in stages 2, 3, 5, 13
     * and 14.
     */
    private byte choice;
    /**
     * Reward text shown with phase 19; dialogType 1 means dialogSubtext is filled as well, as in
     * the stage-9 pickup at x 3.
     */
    private String dialogText;
    private String dialogSubtext;
    private byte dialogType;
    /**
     * Raised by fixed rewards of 80, 100, 200 or 800; isWalkable checks no upper bound.
     */
    private int money;
    /**
     * Five gate entries: a zero entry at a gated passage gives phase 28 with errorState 0 instead
     * of a move.
     */
    private byte[] selected = new byte[5];
    private byte errorState;
    /**
     * Set with phase 27 and effectType 3 to 0, 1 or 2, depending on which kind-3 event was
     * touched.
     */
    private byte facing;
    /**
     * Both layers are indexed row first, [tileY][tileX], and must cover mapWidth2 by mapHeight2,
     * because isWalkable reads them after only a bounds check against those two values.
     */
    private short[][] tileMap;
    private short[][] overlayMap;
    private int mapWidth2;
    private int mapHeight2;
    /**
     * Three switches set by specific events: [0] by the first stage-4 talk, [1] by the stage-21
     * scene, [2] on entering stage 27 and at the battle start.
     */
    private boolean[] flags2 = new boolean[3];
    /**
     * Compared with 2 at the south exit of stage 0.
     */
    private byte facing2;
    /**
     * One row per event: [0] x, [1] y, [2] -1 while inactive, [3] kind. A pickup rewrites [3] to
     * 12 so it pays out once.
     */
    private int[][] eventTable;
    /**
     * Row indexes into eventTable; isWalkable scans the first 11 entries, so the array must hold
     * at least 11 valid indexes.
     */
    private int[] activeIds;
    private byte animState;
    private byte dialogMode;
    /**
     * Copied from the touched event's kind, or 99 for a spent pickup, and overridden by some
     * reactions with 1, 2, 3, 10 or 15.
     */
    private int effectType;
    /**
     * Start and end indexes of the dialog lines used with phase 15; equal values select a single
     * index.
     */
    private byte dialogStart;
    private byte dialogEnd;
    /**
     * Values 0 to 7 name which locked passage was hit; it is always set together with phase 17.
     */
    private byte blockReason;
    /**
     * Story progress counters, one per quest thread. Most step through small states such as
     * 0→1→2→3, and gates compare them with >= or ==.
     */
    private byte[] flags;
    /**
     * One-time pickup markers set to 1 when collected. itemFlags[2] and itemFlags[4] also act as
     * keys: the first for stage 0's south exit, the second for the stage-8 talk.
     */
    private byte[] itemFlags;
    /**
     * Set to fixed milestones (0, 2, 3, 5, 6, 7, 10, 13, 14) as story events fire.
     */
    private byte questStep;
    /**
     * Stack size per item id. The matching inventory entry, an int[] holding that id, is added
     * only while the count is still zero, so each id is added once however often its count grows.
     */
    private byte[] itemCounts;
    private Vector inventory;
    /**
     * This field and the battle fields below it are reset by the stage-27 battle start before the
     * game enters phase 14.
     */
    private boolean battleEnded;
    private byte encounterRate;
    private int queuedEvents;
    private int elapsed;
    private byte eventState;
    private byte attackPhase;
    private byte turnCount;
    private byte attackStep;
    private int enemyCount2;
    private int actionType2;
    private byte battlePhase;
    private int bonusPoints;
    private boolean battleIntro;
    private byte bonusState;

    /**
     * Returns true only when the target is on the map, carries no blocking id and is not directly
     * below an active event. Exit and trigger rules run before the tile test, so a step can change
     * stage or phase even when the method then returns false.
     */
    private boolean isWalkable(int tileX, int tileY) {
		if ((tileX < 0) ||
			(tileX >= mapWidth2) ||
			(tileY < 0) ||
			(tileY >= mapHeight2)) {
			// Off-map targets stop here, before any trigger runs, so every exit tile has to lie
			// inside the map; for example, stage 0's south exit uses the last row, mapHeight2 - 1.
			return false;
		}

		// Tileset used by the current stage
		int category = 0;
		// Stages not listed keep category 0. Example: stage 12 maps to category 1, so
		// TILES_BLOCK[1] decides its walls. The category is fixed here, before the exit rules
		// below can change stage.
		switch (stage) {
		case 0:
		case 7:
		case 19:
		case 21:
			category = 0;
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
		case 13:
		case 14:
		case 15:
		case 16:
		case 22:
		case 28:
			category = 2;
			break;
		case 9:
		case 10:
		case 17:
		case 18:
			category = 3;
			break;
		case 11:
		case 12:
			category = 1;
			break;
		case 20:
		case 24:
		case 25:
			category = 5;
			break;
		case 23:
		case 26:
		case 27:
			category = 4;
			break;
		}

		// Tile ids that block movement, per tileset
		final short TILES_BLOCK[][] = {
		{ 1, 2, 6, 7, 8, 9, 13, 14, 16, 17, 21, 22, 23, 26, 27, 28, 29, 30,
		  33, 34, 35, 36, 37, 42, 43, 46, 49, 50, 53, 55, 61, 62, 63, 64,
		  65, 66, 77, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111,
		  112, 113, 114, 121, 122, 123, 124, 125, 126, 127, 128, 138, 143,
		  144, 145, 149, 150, 151, 152, 153, 154, 161, 162, 163, 164, 165,
		  166, 167, 170, 171, 172, 173, 176, 194, 195, 196, 197, 199, 200,
		  201, 205, 206, 207, 208, 212, 213
		},
		{ 2, 9, 15, 19, 20, 21, 23, 27, 28, 29, 32, 33, 39, 40, 42, 47, 48,
		  49, 50, 51, 52, 53, 54, 60, 61, 63, 64, 65, 67, 68, 69, 71, 72,
		  74, 76, 80, 84, 92, 93, 94, 96, 99, 100, 101, 103, 104, 106, 107,
		  109, 110, 112, 113, 128, 129, 130, 131, 132, 133, 134, 135, 136,
		  137, 138, 139, 140, 141, 142, 143, 145, 146, 147, 148, 149, 150,
		  154, 155, 156, 157, 158, 159, 161, 162, 163, 165, 166, 167, 174,
		  180, 181, 182, 183, 185, 186, 187, 191, 194, 195, 196, 201, 202,
		  203, 205, 206, 207, 209, 211, 212, 214, 215, 216, 217, 218, 219,
		  220, 223, 230, 231, 234, 235, 236, 237, 238, 239, 240
		},
		{ 2, 3, 7, 8, 9, 11, 12, 19, 20, 23, 24, 25, 26, 27, 28, 29, 30,
		  31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 43, 44, 45, 46, 50,
		  51, 52, 53, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68,
		  69, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 89,
		  90, 91, 92, 93, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106,
		  107, 109, 110, 111, 112, 113, 115, 116, 117, 118, 120, 124, 125,
		  126, 128, 129, 130, 136, 137, 138, 139, 141, 142, 143, 144, 145,
		  146, 147, 157, 158, 159, 160
		},
		{ 1, 2, 7, 8, 12, 13, 27, 28, 29, 32, 33, 34, 35, 36, 39, 40, 48,
		  49, 52, 54, 55, 56, 57, 58, 72, 73, 74, 75, 76, 77, 88, 89, 92,
		  93, 94, 95, 96, 97, 121, 124, 128, 129, 130, 131, 134, 135, 136
		},
		{ 1, 2, 6, 7, 18, 19, 21, 22, 23, 26, 27, 38, 39, 42, 43, 46, 58,
		  59, 61, 62, 63, 64, 65, 69, 71, 72, 73, 74, 78, 79, 89, 90, 98,
		  99, 101, 102, 103, 105, 106, 109, 110, 118, 119, 122, 125, 127,
		  128, 129, 130, 139, 140, 141, 142, 145, 146, 147, 148, 149, 150,
		  152, 154, 159, 160, 167, 168, 170, 171, 172, 173, 174, 175, 176
		},
		{ 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 16, 19, 20, 21, 23, 24, 25,
		  26, 28, 30, 35, 36, 37, 38, 39, 40
		}
		};

		// Both layers are read because a tile blocks when either its base id or its overlay id is
		// on the list.
		short tileId = tileMap[tileY][tileX];
		short overlayId = overlayMap[tileY][tileX];

		// Exits and triggers of the current stage
		switch (stage) {
		// Each exit sets the new stage, calls setTargetPosition with an arrival tile and a byte
		// from 0 to 3, sets level to 1, stops music when finished is set, and enters phase 5.
		// Arrival tiles pair with the opposite exit: leaving stage 1 at (7,12) lands on (25,18) of
		// stage 0, the tile that leads back into stage 1.
		case 0:
			// The south exit spans x 16 to 18 on the last row and also needs facing2 == 2. Without
			// itemFlags[2], which only the stage-1 pickup of 100 sets, it gives blockReason 0
			// instead of moving.
			if ((tileX >= 16) &&
				(tileX <= 18) &&
				(tileY >= mapHeight2 - 1) &&
				(facing2 == 2)) {
				if (itemFlags[2] == 1) {
					stage = 7;
					setTargetPosition(9, 0, (byte) 2);
					level = 1;
					if (finished) stopMusic();
					phase = 5;
					questStep = 2;
				} else {
					blockReason = 0;
					phase = 17;
				}
			} else if ((tileX == 26) && (tileY == 5)) {
				stage = 4;
				setTargetPosition(5, 10, (byte) 0);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			} else if ((tileX == 4) && (tileY == 4)) {
				stage = 6;
				setTargetPosition(8, 10, (byte) 0);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			} else if ((tileX == 3) && (tileY == 12)) {
				stage = 5;
				setTargetPosition(5, 16, (byte) 0);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			} else if ((tileX == 25) && (tileY == 18)) {
				stage = 1;
				setTargetPosition(7, 10, (byte) 0);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			} else if ((tileX == 10) && (tileY == 15)) {
				stage = 3;
				setTargetPosition(5, 10, (byte) 0);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			} else if ((tileX == 13) && (tileY == 15)) {
				stage = 2;
				setTargetPosition(5, 10, (byte) 0);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			}
			break;
		case 1:
			if (((tileX == 7) || (tileX == 8)) && (tileY == 12)) {
				stage = 0;
				setTargetPosition(25, 18, (byte) 2);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			}
			break;
		case 2:
			if ((tileX >= 4) && (tileX <= 6) && (tileY == 12)) {
				stage = 0;
				setTargetPosition(13, 15, (byte) 2);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			}
			break;
		case 3:
			if ((tileX >= 4) && (tileX <= 6) && (tileY == 12)) {
				stage = 0;
				setTargetPosition(10, 15, (byte) 2);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			}
			break;
		case 4:
			if ((tileX >= 4) && (tileX <= 6) && (tileY == 12)) {
				stage = 0;
				setTargetPosition(26, 5, (byte) 2);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			}
			break;
		case 5:
			if ((tileX >= 4) && (tileX <= 6) && (tileY == 18)) {
				stage = 0;
				setTargetPosition(3, 12, (byte) 2);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			}
			break;
		case 6:
			if ((tileX >= 7) && (tileX <= 9) && (tileY == 12)) {
				stage = 0;
				setTargetPosition(4, 4, (byte) 2);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			}
			break;
		case 7:
			if ((tileX >= 8) && (tileX <= 10) && (tileY == 0)) {
				stage = 0;
				setTargetPosition(17, 23, (byte) 0);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			} else if ((tileX == 12) && (tileY == 14)) {
				stage = 8;
				setTargetPosition(5, 10, (byte) 0);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			} else if ((tileX >= 5) && (tileX <= 7) && (tileY == 26)) {
				// flags[4] reaches 2 through the first stage-8 talk; below that the passage gives
				// blockReason 1.
				if (flags[4] >= 2) {
					stage = 9;
					setTargetPosition(4, 0, (byte) 2);
					level = 1;
					if (finished) stopMusic();
					phase = 5;
				} else {
					blockReason = 1;
					phase = 17;
				}
			}
			break;
		case 8:
			if ((tileX >= 4) && (tileX <= 6) && (tileY == 12)) {
				stage = 7;
				setTargetPosition(12, 14, (byte) 2);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			}
			break;
		case 9:
			if ((tileX >= 3) && (tileX <= 5) && (tileY == 0)) {
				stage = 7;
				setTargetPosition(6, 24, (byte) 0);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			} else if ((tileX == 21) && (tileY >= 26) && (tileY <= 28)) {
				// flags[3] reaches 2 only through the second stage-1 talk, and that talk itself
				// needs flags[4] == 3.
				if (flags[3] >= 2) {
					stage = 10;
					setTargetPosition(0, 3, (byte) 3);
					level = 1;
					if (finished) stopMusic();
					phase = 5;
				} else {
					blockReason = 2;
					phase = 17;
				}
			}
			break;
		case 10:
			if ((tileX == 0) && (tileY >= 3) && (tileY <= 5)) {
				stage = 9;
				setTargetPosition(21, 26, (byte) 1);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			} else if ((tileX >= 14) && (tileX <= 16) && (tileY == 20)) {
				// A zero selected[0] gives phase 28 with errorState 0 and leaves stage unchanged.
				if (selected[0] != 0) {
					stage = 11;
					setTargetPosition(18, 0, (byte) 2);
					level = 1;
					if (finished) stopMusic();
					phase = 5;
				} else {
					phase = 28;
					errorState = 0;
				}
			}
			break;
		case 11:
			if ((tileX == 23) && (tileY == 24)) {
				stage = 13;
				setTargetPosition(6, 23, (byte) 0);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			} else if ((tileX == 12) && (tileY == 8)) {
				stage = 15;
				setTargetPosition(5, 10, (byte) 0);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			} else if ((tileX == 29) && (tileY == 8)) {
				stage = 14;
				setTargetPosition(8, 10, (byte) 0);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			} else if ((tileX >= 20) && (tileX <= 22) && (tileY == 29)) {
				stage = 12;
				setTargetPosition(21, 0, (byte) 2);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			} else if ((tileX == 13) && (tileY == 15)) {
				stage = 28;
				setTargetPosition(5, 10, (byte) 0);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			} else if ((tileX >= 17) && (tileX <= 19) && (tileY == 0)) {
				stage = 10;
				setTargetPosition(15, 19, (byte) 0);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			} else if ((tileX == 11) && (tileY == 28)) {
				// Fires once: flags[32] moves from 1, set by the first stage-19 talk, to 2, which
				// lets the next stage-19 talk hand over item 9.
				if (flags[32] == 1) {
					dialogStart = 11;
					dialogEnd = 13;
					animState = 0;
					dialogMode = 0;
					phase = 15;
					flags[32] = 2;
				}
			}
			break;
		case 12:
			if ((tileX == 26) && (tileY == 6)) {
				stage = 16;
				setTargetPosition(5, 10, (byte) 0);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			} else if ((tileX == 34) && (tileY >= 16) && (tileY <= 18)) {
				// flags[9] counts talks; the stage-11 and stage-16 talks each add 1 only once,
				// guarded by flags[10] and flags[12].
				if (flags[9] >= 3) {
					stage = 17;
					setTargetPosition(0, 5, (byte) 3);
					level = 1;
					if (finished) stopMusic();
					phase = 5;
				} else {
					blockReason = 3;
					phase = 17;
				}
			} else if ((tileX >= 20) && (tileX <= 22) && (tileY == 0)) {
				stage = 11;
				setTargetPosition(21, 27, (byte) 0);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			} else if ((tileX >= 24) && (tileX <= 26) && (tileY == 29)) {
				// The same flags[19] >= 1 check guards the matching passage in stage 19, which
				// uses blockReason 6; passing through here sets questStep 13.
				if (flags[19] >= 1) {
					stage = 18;
					setTargetPosition(10, 0, (byte) 2);
					level = 1;
					if (finished) stopMusic();
					phase = 5;
					questStep = 13;
				} else {
					blockReason = 5;
					phase = 17;
				}
			} else if ((tileX >= 24) && (tileX <= 26) && (tileY == 28)) {
				// The row just before the exit plays a one-time dialog, marked by setting
				// flags[20] to 1.
				if ((flags[19] >= 1) && (flags[20] == 0)) {
					dialogStart = 9;
					dialogEnd = 9;
					animState = 0;
					effectType = 1;
					dialogMode = 0;
					phase = 15;
					flags[20] = 1;
				}
			}
			break;
		case 13:
			if ((tileX >= 5) && (tileX <= 7) && (tileY == 25)) {
				stage = 11;
				setTargetPosition(23, 24, (byte) 2);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			}
			break;
		case 14:
			if ((tileX >= 7) && (tileX <= 9) && (tileY == 12)) {
				stage = 11;
				setTargetPosition(29, 8, (byte) 2);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			}
			break;
		case 15:
			if ((tileX >= 4) && (tileX <= 6) && (tileY == 12)) {
				stage = 11;
				setTargetPosition(12, 8, (byte) 2);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			}
			break;
		case 16:
			if ((tileX >= 4) && (tileX <= 6) && (tileY == 12)) {
				stage = 12;
				setTargetPosition(26, 6, (byte) 2);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			}
			break;
		case 17:
			if ((tileX == 0) && (tileY >= 5) && (tileY <= 7)) {
				// Going west: while flags[17] is non-zero, selected[2] is also required, otherwise
				// phase 28 follows; with flags[17] zero the exit is free.
				if ((flags[17] != 0) && (selected[2] != 0)) {
					stage = 12;
					setTargetPosition(34, 16, (byte) 1);
					level = 1;
					if (finished) stopMusic();
					phase = 5;
				} else if (flags[17] != 0) {
					phase = 28;
					errorState = 0;
				} else {
					stage = 12;
					setTargetPosition(34, 16, (byte) 1);
					level = 1;
					if (finished) stopMusic();
					phase = 5;
				}
			} else if (((tileX == 12) || (tileX == 13)) && (tileY == 0)) {
				stage = 19;
				setTargetPosition(3, 23, (byte) 0);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			} else if (((tileX == 12) || (tileX == 13)) && (tileY == 3)) {
				// Replays on every step onto these tiles while flags[13] is below 4; nothing in
				// this method raises flags[13].
				if (flags[13] < 4) {
					dialogStart = 0;
					dialogEnd = 0;
					animState = 0;
					dialogMode = 2;
					phase = 15;
				}
			}
			break;
		case 18:
			if ((tileX == 19) && (tileY >= 19) && (tileY <= 21)) {
				stage = 19;
				setTargetPosition(21, 23, (byte) 0);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			} else if ((tileX == 0) && (tileY >= 22) && (tileY <= 24)) {
				if (selected[3] != 0) {
					stage = 23;
					setTargetPosition(33, 20, (byte) 1);
					level = 1;
					if (finished) stopMusic();
					phase = 5;
				} else {
					phase = 28;
					errorState = 0;
				}
			} else if ((tileX >= 9) && (tileX <= 11) && (tileY == 0)) {
				stage = 12;
				setTargetPosition(25, 28, (byte) 0);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			}
			break;
		case 19:
			if ((tileX == 6) && (tileY == 3)) {
				// Two checks in order: flags[15] must be exactly 3, otherwise blockReason 4; then
				// selected[1] must be non-zero, otherwise phase 28.
				if (flags[15] == 3) {
					if (selected[1] != 0) {
						stage = 20;
						setTargetPosition(9, 21, (byte) 0);
						level = 1;
						if (finished) stopMusic();
						phase = 5;
					} else {
						phase = 28;
						errorState = 0;
					}
				} else {
					blockReason = 4;
					phase = 17;
				}
			} else if ((tileX == 2) && (tileY == 15)) {
				stage = 22;
				setTargetPosition(5, 10, (byte) 0);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			} else if (((tileX == 21) || (tileX == 22)) && (tileY == 24)) {
				if (flags[19] >= 1) {
					stage = 18;
					setTargetPosition(19, 19, (byte) 1);
					level = 1;
					if (finished) stopMusic();
					phase = 5;
				} else {
					blockReason = 6;
					phase = 17;
				}
			} else if (((tileX == 3) || (tileX == 4)) && (tileY == 24)) {
				stage = 17;
				setTargetPosition(12, 0, (byte) 2);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			}
			break;
		case 20:
			if ((tileX == 15) && (tileY == 2)) {
				stage = 21;
				setTargetPosition(9, 3, (byte) 2);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			} else if ((tileX >= 8) && (tileX <= 10) && (tileY == 23)) {
				stage = 19;
				setTargetPosition(6, 3, (byte) 2);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			}
			break;
		case 21:
			if ((tileX == 9) && (tileY == 3)) {
				stage = 20;
				setTargetPosition(15, 3, (byte) 2);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			}
			break;
		case 22:
			if ((tileX >= 4) && (tileX <= 6) && (tileY == 12)) {
				stage = 19;
				setTargetPosition(2, 15, (byte) 2);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			}
			break;
		case 23:
			if ((tileX == 31) && (tileY == 3)) {
				stage = 24;
				setTargetPosition(31, 2, (byte) 2);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			} else if ((tileX == 17) && (tileY == 13)) {
				stage = 25;
				setTargetPosition(4, 2, (byte) 2);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			} else if ((tileX == 0) && (tileY >= 5) && (tileY <= 7)) {
				if (flags[22] >= 2) {
					stage = 26;
					setTargetPosition(24, 13, (byte) 1);
					level = 1;
					if (finished) stopMusic();
					phase = 5;
				} else {
					blockReason = 7;
					phase = 17;
				}
			} else if ((tileX == 34) && (tileY >= 20) && (tileY <= 22)) {
				stage = 18;
				setTargetPosition(0, 22, (byte) 3);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			} else if ((tileX >= 15) && (tileX <= 19) && (tileY == 10)) {
				if ((flags[23] == 0) && (flags[24] == 0)) {
					dialogStart = 5;
					dialogEnd = 9;
					animState = 0;
					dialogMode = 2;
					phase = 15;
					flags[23] = 1;
				} else if ((flags[23] == 0) && (flags[24] == 1)) {
					dialogStart = 9;
					dialogEnd = 11;
					animState = 0;
					dialogMode = 2;
					phase = 15;
					flags[23] = 1;
				}
			} else if ((tileX >= 32) && (tileX <= 33) && (tileY == 7)) {
				if ((flags[23] == 0) && (flags[24] == 0)) {
					dialogStart = 5;
					dialogEnd = 9;
					animState = 0;
					dialogMode = 2;
					phase = 15;
					flags[24] = 1;
				} else if ((flags[23] == 1) && (flags[24] == 0)) {
					dialogStart = 9;
					dialogEnd = 11;
					animState = 0;
					dialogMode = 2;
					phase = 15;
					flags[24] = 1;
				}
			}
			break;
		case 24:
			if ((tileX == 31) && (tileY == 1)) {
				stage = 23;
				setTargetPosition(31, 2, (byte) 2);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			}
			break;
		case 25:
			if ((tileX == 4) && (tileY == 1)) {
				stage = 23;
				setTargetPosition(17, 12, (byte) 2);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			}
			break;
		case 26:
			if ((tileX == 24) && (tileY >= 13) && (tileY <= 15)) {
				stage = 23;
				setTargetPosition(0, 5, (byte) 3);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			} else if ((tileX >= 5) && (tileX <= 7) && (tileY == 0)) {
				stage = 27;
				setTargetPosition(5, 18, (byte) 0);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
				// flags2[2] is also set on entering stage 27, as the battle start does.
				flags2[2] = true;
			}
			break;
		case 27:
			if ((tileX >= 4) && (tileX <= 6) && (tileY == 19)) {
				stage = 26;
				setTargetPosition(6, 0, (byte) 2);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			} else if ((tileX == 5) && (tileY == 8)) {
				// A one-time phase 18, marked by setting flags[27] to 1.
				if (flags[27] == 0) {
					phase = 18;
					flags[27] = 1;
				}
			} else if ((tileX == 5) && (tileY == 10)) {
				// A non-zero selected[4] enters phase 2; a zero entry gives phase 28.
				if (selected[4] != 0) {
					phase = 2;
				} else {
					phase = 28;
					errorState = 0;
				}
			}
			break;
		case 28:
			if ((tileX >= 4) && (tileX <= 6) && (tileY == 12)) {
				stage = 11;
				setTargetPosition(13, 16, (byte) 2);
				level = 1;
				if (finished) stopMusic();
				phase = 5;
			}
			break;
		}

		// Linear scan of the category's list, where a match on either id blocks. Example: in stage
		// 9 (category 3) a base id of 7 equals TILES_BLOCK[3][2], so the method returns false.
		for (short k = 0; k < TILES_BLOCK[category].length; k++) {
			if (tileId == TILES_BLOCK[category][k]) {
				return false;
            } else if (overlayId == TILES_BLOCK[category][k]) {
                return false;
            }
        }

		// An event standing right above the target tile blocks it and is triggered
		for (int e = 0; e < 11; e++) {
			// Rows with [2] == -1 and events of kind 14 never block. A match needs the same x and
			// a target row exactly one greater than the event's y.
			int idx = activeIds[e];
			if ((eventTable[idx][2] != -1) &&
				(eventTable[idx][3] != 14) &&
				(tileX == eventTable[idx][0]) &&
				(tileY == eventTable[idx][1] + 1)) {
				// '\f' is the char value 12, the kind written back after a pickup, so touching a
				// spent pickup sets effectType 99; any other kind is copied as it is.
				if (eventTable[idx][3] != '\f') {
					effectType = eventTable[idx][3];
				} else {
					effectType = 99;
				}
				// The reaction depends on both the stage and the event kind. Afterwards the step
				// is refused in every case, so the player never moves onto an event's row.
				switch (stage) {
				case 0:
					switch (eventTable[idx][3]) {
					case 2:
						dialogStart = 3;
						dialogEnd = 4;
						animState = 0;
						dialogMode = 0;
						break;
					case 3:
						dialogStart = 2;
						dialogEnd = 3;
						animState = 0;
						dialogMode = 0;
						break;
					case 4:
						if ((flags[1] == 1) || (flags[2] == 1)) {
							if (flags[2] == 0) {
								dialogStart = 4;
								dialogEnd = 6;
								animState = 0;
								dialogMode = 0;
								flags[2] = 1;
							} else if (flags[2] == 1) {
								dialogStart = 0;
								dialogEnd = 1;
								animState = 0;
								dialogMode = 0;
							} else if (flags[2] == 2) {
								dialogStart = 8;
								dialogEnd = 8;
								animState = 0;
								dialogMode = 0;
								flags[1] = 2;
							}
						} else {
							dialogStart = 0;
							dialogEnd = 1;
							animState = 0;
							dialogMode = 0;
						}
						break;
					case 5:
						if (flags[2] == 1) {
							dialogStart = 6;
							dialogEnd = 8;
							animState = 0;
							dialogMode = 0;
							flags[2] = 2;
						} else {
							dialogStart = 1;
							dialogEnd = 2;
							animState = 0;
							dialogMode = 0;
						}
						break;
					}
					phase = 15;
					break;
				case 1:
					switch (eventTable[idx][3]) {
					case 7:
						// The first talk needs flags[1] >= 1 and sets flags[3] and flags[4] to 1.
						// The second needs flags[4] == 3 from the stage-8 talk and sets flags[3]
						// to 2, which opens the stage-9 passage.
						if ((flags[1] >= 1) && (flags[3] == 0)) {
							dialogStart = 1;
							dialogEnd = 11;
							animState = 0;
							flags[3] = 1;
							flags[4] = 1;
						} else if ((flags[4] == 3) && (flags[3] == 1)) {
							dialogStart = 12;
							dialogEnd = 16;
							animState = 0;
							flags[3] = 2;
							questStep = 7;
						} else {
							dialogStart = 0;
							dialogEnd = 0;
							animState = 0;
						}
						dialogMode = 0;
						phase = 15;
						break;
					case 11:
						if (flags[3] == 0) {
							dialogStart = 11;
							dialogEnd = 11;
							animState = 0;
							dialogMode = 0;
							phase = 15;
						} else {
							// Before flags[3] is set this pickup shows only a line. Afterwards,
							// rewriting the kind to 12 stops it paying twice, and it sets
							// itemFlags[2], the key for stage 0's south exit.
							eventTable[idx][3] = 12;
							dialogText = "魂晶１００";
							phase = 19;
							dialogType = 0;
							money += 100;
							itemFlags[2] = 1;
						}
						break;
					}
					break;
				case 2:
					switch (eventTable[idx][3]) {
					case 10:
						choice = 2;
						phase = 16;
						break;
					case 3:
						// The effectType copied above is overwritten with 3 for this event.
						phase = 27;
						errorState = 0;
						effectType = 3;
						facing = 1;
						break;
					}
					break;
				case 3:
					switch (eventTable[idx][3]) {
					case 9:
						choice = 1;
						phase = 16;
						break;
					case 3:
						phase = 27;
						errorState = 0;
						effectType = 3;
						facing = 1;
						break;
					}
					break;
				case 4:
					switch (eventTable[idx][3]) {
					case 7:
						if (flags[0] == 0) {
							dialogStart = 0;
							dialogEnd = 7;
							animState = 0;
							flags[0] = 1;
							flags2[0] = true;
							questStep = 0;
						} else if (flags[0] == 1) {
							dialogStart = 7;
							dialogEnd = 7;
							animState = 0;
						}
						dialogMode = 0;
						break;
					}
					phase = 15;
					break;
				case 5:
					switch (eventTable[idx][3]) {
					case 6:
						choice = 0;
						phase = 16;
						break;
					case 3:
						// The two kind-3 events are told apart by x: x 2 gives facing 0, x 8 gives
						// facing 1.
						if (eventTable[idx][0] == 2) {
							phase = 27;
							errorState = 0;
							effectType = 3;
							facing = 0;
						} else if (eventTable[idx][0] == 8) {
							phase = 27;
							errorState = 0;
							effectType = 3;
							facing = 1;
						}
						break;
					}
					break;
				case 6:
					switch (eventTable[idx][3]) {
					case 3:
						dialogStart = 2;
						dialogEnd = 2;
						animState = 0;
						dialogMode = 0;
						break;
					case 2:
						dialogStart = 0;
						dialogEnd = 2;
						animState = 0;
						dialogMode = 0;
						break;
					}
					phase = 15;
					break;
				case 7:
					switch (eventTable[idx][3]) {
					case 11:
						eventTable[idx][3] = 12;
						itemFlags[0] = 1;
						dialogText = "魂晶８０";
						phase = 19;
						dialogType = 0;
						money += 80;
						break;
					}
					break;
				case 8:
					switch (eventTable[idx][3]) {
					case 8:
						// flags[4] moves 1→2 on the first visit, then 2→3 once itemFlags[4] is set
						// by the stage-9 pickup at x 1; that last talk uses animState 1 and
						// questStep 6.
						if (flags[4] == 1) {
							dialogStart = 1;
							dialogEnd = 8;
							animState = 0;
							dialogMode = 0;
							flags[4] = 2;
							questStep = 3;
						} else if (flags[4] == 2) {
							if (itemFlags[4] == 0) {
								dialogStart = 0;
								dialogEnd = 0;
								animState = 0;
								dialogMode = 0;
							} else if (itemFlags[4] == 1) {
								dialogStart = 8;
								dialogEnd = 11;
								animState = 1;
								dialogMode = 0;
								flags[4] = 3;
								questStep = 6;
							}
						} else if (flags[4] == 3) {
							dialogStart = 0;
							dialogEnd = 0;
							animState = 0;
							dialogMode = 0;
						}
						phase = 15;
						break;
					}
					break;
				case 9:
					switch (eventTable[idx][3]) {
					case 11:
						// The pickups are told apart by x. The one at x 1 sets itemFlags[4], the
						// key for the stage-8 talk, and shows a dialog instead of reward text. The
						// one at x 3 pays 100 and adds 2 of item 0.
						if (eventTable[idx][0] == 1) {
							dialogStart = 0;
							dialogEnd = 0;
							animState = 0;
							dialogMode = 0;
							eventTable[idx][3] = 12;
							itemFlags[4] = 1;
							questStep = 5;
							phase = 15;
						} else if (eventTable[idx][0] == 3) {
							eventTable[idx][3] = 12;
							itemFlags[5] = 1;
							dialogText = "魂晶１００";
							dialogSubtext = "草药＊２";
							phase = 19;
							dialogType = 1;
							money += 100;
							// The inventory entry is added only with the first units. itemCounts
							// is a byte array, so += narrows and the count wraps after 127.
							if (itemCounts[0] == 0) {
								int ids[] = { 0 };
								inventory.addElement(ids);
							}
							itemCounts[0] += 2;
						}
						break;
					}
					break;
				case 10:
					switch (eventTable[idx][3]) {
					case 10:
					case 2:
						// A flags[29] chain. At 0 the first talk sets it to 1. At 3 it enters
						// phase 18 and becomes 4 when flags[30] > 0. At 5, flags[31] == 1, which
						// the stage-19 pickup sets, hands over item 8 and moves flags[31] to 2.
						if (flags[29] == 0) {
							dialogStart = 5;
							dialogEnd = 5;
							animState = 0;
							effectType = 2;
							dialogMode = 0;
							phase = 15;
							flags[29] = 1;
						} else if (flags[29] == 3) {
							if (flags[30] > 0) {
								phase = 18;
								flags[29] = 4;
							} else {
								dialogStart = 16;
								dialogEnd = 16;
								animState = 0;
								effectType = 10;
								dialogMode = 0;
								phase = 15;
							}
						} else if (flags[29] == 5) {
							if ((flags[31] == 0) || (flags[31] > 2)) {
								dialogStart = 16;
								dialogEnd = 16;
								animState = 0;
								effectType = 10;
								dialogMode = 0;
								phase = 15;
							} else if (flags[31] == 1) {
								dialogStart = 17;
								dialogEnd = 19;
								animState = 1;
								effectType = 10;
								dialogMode = 0;
								phase = 15;
								flags[31] = 2;
								if (itemCounts[8] == 0) {
									int ids[] = { 8 };
									inventory.addElement(ids);
								}
								itemCounts[8]++;
							}
						}
						break;
					case 11:
						// The two pickups, told apart by x 33 or 2, each mark their own itemFlags
						// entry, and both pay 200.
						if (eventTable[idx][0] == 33) {
							eventTable[idx][3] = 12;
							itemFlags[6] = 1;
						} else if (eventTable[idx][0] == 2) {
							eventTable[idx][3] = 12;
							itemFlags[7] = 1;
						}
						dialogText = "魂晶２００";
						phase = 19;
						dialogType = 0;
						money += 200;
						break;
					}
					break;
				case 11:
					switch (eventTable[idx][3]) {
					case 5:
						dialogStart = 1;
						dialogEnd = 1;
						animState = 0;
						dialogMode = 0;
						break;
					case 9:
						dialogStart = 2;
						dialogEnd = 2;
						animState = 0;
						dialogMode = 0;
						break;
					case 2:
						dialogStart = 3;
						dialogEnd = 3;
						animState = 0;
						dialogMode = 0;
						break;
					case 4:
						dialogStart = 4;
						dialogEnd = 4;
						animState = 0;
						dialogMode = 0;
						break;
					case 1:
						// Kind-1 events are told apart by x; the one at 16 adds to flags[9] once,
						// guarded by flags[10].
						if (eventTable[idx][0] == 20) {
							dialogStart = 0;
							dialogEnd = 0;
							animState = 0;
							dialogMode = 0;
						} else if (eventTable[idx][0] == 16) {
							if (flags[10] == 0) {
								dialogStart = 5;
								dialogEnd = 5;
								animState = 0;
								dialogMode = 0;
								flags[10] = 1;
								flags[9]++;
							} else {
								dialogStart = 0;
								dialogEnd = 0;
								animState = 0;
								dialogMode = 0;
							}
						}
						break;
					}
					phase = 15;
					break;
				case 12:
					switch (eventTable[idx][3]) {
					case 8:
						dialogStart = 11;
						dialogEnd = 11;
						animState = 0;
						dialogMode = 0;
						phase = 15;
						break;
					case 7:
						dialogStart = 10;
						dialogEnd = 10;
						animState = 0;
						dialogMode = 0;
						phase = 15;
						break;
					case 3:
						phase = 27;
						errorState = 0;
						effectType = 3;
						// Facing 2 here, unlike the facing 1 or 0 used by kind-3 events in other
						// stages.
						facing = 2;
						break;
					case 1:
						if (eventTable[idx][0] == 24) {
							dialogStart = 12;
							dialogEnd = 12;
							animState = 0;
							dialogMode = 0;
							phase = 15;
						} else if (eventTable[idx][0] == 31) {
							dialogStart = 13;
							dialogEnd = 13;
							animState = 0;
							dialogMode = 0;
							phase = 15;
						}
						break;
					}
					break;
				case 13:
					switch (eventTable[idx][3]) {
					case 6:
						choice = 0;
						phase = 16;
						break;
					case 3:
						// x 3 and x 9 start phase 27 with facing 0 and 1; x 4 is only a dialog
						// line.
						if (eventTable[idx][0] == 3) {
							phase = 27;
							errorState = 0;
							effectType = 3;
							facing = 0;
						} else if (eventTable[idx][0] == 9) {
							phase = 27;
							errorState = 0;
							effectType = 3;
							facing = 1;
						} else if (eventTable[idx][0] == 4) {
							dialogStart = 16;
							dialogEnd = 16;
							animState = 0;
							dialogMode = 0;
							phase = 15;
						}
						break;
					}
					break;
				case 14:
					switch (eventTable[idx][3]) {
					case 10:
						choice = 2;
						phase = 16;
						break;
					case 9:
						choice = 1;
						phase = 16;
						break;
					case 3:
						phase = 27;
						errorState = 0;
						effectType = 3;
						facing = 1;
						break;
					}
					break;
				case 15:
					switch (eventTable[idx][3]) {
					case 11:
						// Gives 2 of item 1 and no money.
						eventTable[idx][3] = 12;
						itemFlags[3] = 1;
						dialogText = "回复剂＊２";
						phase = 19;
						dialogType = 0;
						if (itemCounts[1] == 0) {
							int ids[] = { 1 };
							inventory.addElement(ids);
						}
						itemCounts[1] += 2;
						break;
					}
					break;
				case 16:
					switch (eventTable[idx][3]) {
					case 5:
						dialogStart = 0;
						dialogEnd = 0;
						animState = 0;
						dialogMode = 0;
						break;
					case 10:
						// The second source of flags[9] increments, guarded by flags[12] so it
						// counts once.
						if (flags[12] == 0) {
							dialogStart = 2;
							dialogEnd = 6;
							animState = 0;
							dialogMode = 0;
							flags[12] = 1;
							flags[9]++;
						} else {
							dialogStart = 1;
							dialogEnd = 1;
							animState = 0;
							dialogMode = 0;
						}
						break;
					}
					phase = 15;
					break;
				case 17:
				// Stage 17 and any unlisted stage have no reaction, but the step is still refused
				// below.
				default:
					break;
				case 18:
					switch (eventTable[idx][3]) {
					case 11:
						// The pickups are told apart by y, 16 or 27; each pays 800.
						if (eventTable[idx][1] == 16) {
							eventTable[idx][3] = 12;
							itemFlags[8] = 1;
						} else if (eventTable[idx][1] == 27) {
							eventTable[idx][3] = 12;
							itemFlags[9] = 1;
						}
						dialogText = "魂晶８００";
						phase = 19;
						money += 800;
						break;
					}
					break;
				case 19:
					switch (eventTable[idx][3]) {
					case 5:
						// A flags[32] chain. At 0 the first talk sets it to 1; the stage-11 tile
						// at (11,28) then moves it to 2; this talk then gives item 9 and sets it
						// to 3. At 4 a single line repeats.
						if (flags[32] == 0) {
							dialogStart = 3;
							dialogEnd = 8;
							animState = 0;
							dialogMode = 0;
							phase = 15;
							flags[32] = 1;
						} else if (flags[32] == 1) {
							dialogStart = 0;
							dialogEnd = 0;
							animState = 0;
							dialogMode = 0;
							phase = 15;
						} else if (flags[32] == 2) {
							dialogStart = 8;
							dialogEnd = 12;
							animState = 0;
							dialogMode = 0;
							phase = 15;
							flags[32] = 3;
							if (itemCounts[9] == 0) {
								int ids[] = { 9 };
								inventory.addElement(ids);
							}
							itemCounts[9]++;
						} else if (flags[32] == 4) {
							dialogStart = 0;
							dialogEnd = 0;
							animState = 0;
							dialogMode = 0;
							phase = 15;
						}
						break;
					case 11:
						// Sets flags[31] to 1, which makes the stage-10 talk hand over item 8.
						eventTable[idx][3] = 12;
						dialogText = "落泪的水晶玫瑰";
						phase = 19;
						dialogType = 0;
						itemFlags[1] = 1;
						flags[31] = 1;
						break;
					}
					break;
				case 20:
					switch (eventTable[idx][3]) {
					case 11:
						eventTable[idx][3] = 12;
						// Gives 1 of item 4 and no money.
						itemFlags[14] = 1;
						dialogText = "冰晶露＊１";
						phase = 19;
						if (itemCounts[4] == 0) {
							int ids[] = { 4 };
							inventory.addElement(ids);
						}
						itemCounts[4]++;
						break;
					}
					break;
				case 21:
					switch (eventTable[idx][3]) {
					case 0:
						// Fires only when flags[17] is exactly 4; it moves flags[17] to 5 and sets
						// flags2[1].
						if (flags[17] == 4) {
							flags2[1] = true;
							dialogStart = 8;
							dialogEnd = 14;
							animState = 0;
							dialogMode = 2;
							phase = 15;
							flags[17] = 5;
						}
						break;
					}
					break;
				case 22:
					switch (eventTable[idx][3]) {
					case 2:
						// flags[15] moves 0→1 with questStep 10; at 3 a single line plays. The
						// stage-19 passage needs it at exactly 3.
						if (flags[15] == 0) {
							dialogStart = 0;
							dialogEnd = 4;
							flags[15] = 1;
							questStep = 10;
						} else if (flags[15] == 3) {
							dialogStart = 1;
							dialogEnd = 1;
						}
						animState = 0;
						dialogMode = 0;
						phase = 15;
						break;
					}
					break;
				case 23:
					switch (eventTable[idx][3]) {
					case 11:
						// The pickups are told apart by y, 1 or 2; each adds 1 of item 7.
						if (eventTable[idx][1] == 1) {
							eventTable[idx][3] = 12;
							itemFlags[10] = 1;
						} else if (eventTable[idx][1] == 2) {
							eventTable[idx][3] = 12;
							itemFlags[11] = 1;
						}
						dialogText = "圣之叶＊１";
						phase = 19;
						if (itemCounts[7] == 0) {
							int ids[] = { 7 };
							inventory.addElement(ids);
						}
						itemCounts[7]++;
						break;
					}
					break;
				case 24:
					switch (eventTable[idx][3]) {
					case 11:
						// This pickup at x 4 and the stage-25 pickup at x 32 share flags[22].
						// Whichever is taken first sets it to 1; the second sets it to 2 with
						// questStep 14, which opens stage 23's west passage.
						if (eventTable[idx][0] == 4) {
							eventTable[idx][3] = 12;
							itemFlags[15] = 1;
							if (flags[22] == 0) {
								dialogStart = 0;
								dialogEnd = 2;
								flags[22] = 1;
							} else if (flags[22] == 1) {
								dialogStart = 2;
								dialogEnd = 2;
								flags[22] = 2;
								questStep = 14;
							}
							animState = 0;
							effectType = 15;
							dialogMode = 0;
							phase = 15;
						} else if (eventTable[idx][0] == 7) {
							eventTable[idx][3] = 12;
							itemFlags[16] = 1;
							dialogText = "光之草";
							phase = 19;
							if (itemCounts[6] == 0) {
								int ids[] = { 6 };
								inventory.addElement(ids);
							}
							itemCounts[6]++;
						}
						break;
					}
					break;
				case 25:
					switch (eventTable[idx][3]) {
					case 11:
						if (eventTable[idx][0] == 8) {
							eventTable[idx][3] = 12;
							itemFlags[17] = 1;
							dialogText = "光之草＊１";
							phase = 19;
							if (itemCounts[6] == 0) {
								int ids[] = { 6 };
								inventory.addElement(ids);
							}
							itemCounts[6]++;
						} else if (eventTable[idx][0] == 32) {
							eventTable[idx][3] = 12;
							itemFlags[18] = 1;
							if (flags[22] == 0) {
								dialogStart = 0;
								dialogEnd = 2;
								flags[22] = 1;
							} else if (flags[22] == 1) {
								dialogStart = 2;
								dialogEnd = 2;
								flags[22] = 2;
								questStep = 14;
							}
							animState = 0;
							effectType = 15;
							dialogMode = 0;
							phase = 15;
						}
						break;
					}
					break;
				case 26:
					switch (eventTable[idx][3]) {
					case 11:
						if (eventTable[idx][0] == 2) {
							eventTable[idx][3] = 12;
							itemFlags[12] = 1;
						} else if (eventTable[idx][0] == 10) {
							eventTable[idx][3] = 12;
							itemFlags[13] = 1;
						}
						dialogText = "圣之叶＊１";
						phase = 19;
						if (itemCounts[7] == 0) {
							int ids[] = { 7 };
							inventory.addElement(ids);
						}
						itemCounts[7]++;
						break;
					}
					break;
				case 27:
					switch (eventTable[idx][3]) {
					case 0:
						// Starts the stage-27 battle. Music restarts when finished is set, phase
						// becomes 14, addSkill is called with 13, 10, 100, 0, and then the battle
						// counters and flags are reset.
						if (finished) {
							stopMusic();
							playMusic(0);
						}
						phase = 14;

						addSkill(13, 10, 100, 0);

						battleIntro = false;
						turnCount = 0;
						battleEnded = false;

						// The result of randomBelow(4) is narrowed to a byte.
						encounterRate = (byte) randomBelow(4);
						elapsed = 0;
						queuedEvents = 0;
						eventState = 4;

						flags2[2] = true;
						attackPhase = 0;
						attackStep = 0;
						turnCount = 0;
						battlePhase = 0;
						actionType2 = 1;
						enemyCount2 = 1;
						bonusPoints = 0;
						bonusState = 0;
						bonusState = 0;
						break;
					}
					break;
				case 28:
					switch (eventTable[idx][3]) {
					case 7:
						dialogStart = 0;
						dialogEnd = 0;
						animState = 0;
						dialogMode = 0;
						phase = 15;
						break;
					}
					break;
				}
				// The step is refused here whether or not the event's kind matched a branch.
				return false;
			}
		}
		// Reached only when neither tile id blocks and no active event sits one row above the
		// target.
		return true;
	}
}
