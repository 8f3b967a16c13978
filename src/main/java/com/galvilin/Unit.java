/*
 * Models one game unit whose animation, combat and status data sit mostly in the arrays state,
 * stats and hp, addressed by fixed indices. A unit is constructed, sized by allocate (a 14-byte or
 * 79-byte state) or by readState, placed by initialize and filled from template tables by
 * loadStats or loadLevel. Each tick takeTurn advances the animation clock and timers, then runs
 * the handler of the action chosen by setAction; attack handlers turn frame hit boxes from
 * loadData and getHitBox into attackEnemies calls that damage other units directly. Drawing
 * methods render frames and overlays, and writeState and readState persist fields in one matching
 * order.
 */
package com.galvilin;

import game.ui.graphics.CanvasPainter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Unit {

	/**
	 * Static, so it is shared by every unit; each constructor call overwrites it with the
	 * GameState passed in, and all methods reach the host, the hero and the unit lists through it.
	 */
	protected static GameState game;
	static int[] keys = new int[] { 273678753, 689963808, -1991245422 };
	// state info
	public static boolean defeated = false;

	protected byte spawnDelay = 0;
	protected byte layer = 0;
	/**
	 * Knockback mode set on a target by attackEnemies and played out in takeTurn action 8: 1 to 3
	 * push once by 8, 16 or 32 pixels, 4 pushes 4 pixels per frame, and 5 to 7 push 32, 48 or 64
	 * pixels per frame; 0 means none. setAction's action 8 also reads it to pick the hit row.
	 */
	protected byte attackMode = 0;
	/**
	 * Direction code (1 or 3) that the knockback in action 8 pushes along; attackEnemies sets 1
	 * when the target stands at or to the right of the attacker's x, else 3.
	 */
	protected byte aimDirection = 0;
	/**
	 * Set by setAction for action 8 with attackMode 5 to 7; while it is set, attackEnemies treats
	 * the unit as busy and leaves its animation alone. Cleared when action 8 ends.
	 */
	protected boolean charging = false;
	/**
	 * Set by setAction for action 8 with attackMode 4, cleared by most other knockback assignments
	 * and at the end of action 8; a retreating target keeps its current action when hit.
	 */
	protected boolean retreating = false;
	protected boolean pendingReset = false;
	/**
	 * Combo stance 0 to 3 taken from state[12] when action 3 starts on difficulty 2; takeTurn's
	 * action 3 uses it to choose the sound slot and the effect spawned on frame 2.
	 */
	protected byte stance = 0;
	protected byte effectDelay = 0;
	/**
	 * Nonzero selects row effectIndex - 1 of the tile group of kind 52 that drawEffect plays;
	 * drawEffect sets it back to 0 after the last frame.
	 */
	protected byte effectIndex = 0;
	/**
	 * Frame of that effect, advanced once per drawEffect call rather than per tick.
	 */
	protected byte effectFrame = 0;
	/**
	 * Only game.hero's value is read: attackEnemies lets units of a kind other than 1 land hits
	 * only while it is 0 or less.
	 */
	protected short cooldown = 0;
	/**
	 * Countdown decremented every second statSlots step in takeTurn and never below 0; actions 35,
	 * 75, 76, 78 and 80 set it to 50, 450, 200, 400 or 200 when they finish.
	 */
	protected short moveDelay = 0;
	protected short hitTimer = 0;
	protected short slowTimer = 0;
	/**
	 * Number of effects actions 78 and 80 have spawned; each loop adds one at frame 2, and the
	 * action repeats until six are out, then clears the count.
	 */
	protected short summonCount = 0;
	/**
	 * Ticks left to show the health popup; attackEnemies sets it on a hit and takeTurn counts it
	 * down, clearing game.hero.hasPopup when a unit with state[25] 3 or 5 reaches 0.
	 */
	protected short popupTimer = 0;
	/**
	 * Read on game.hero: true while a large bar for a state[25] 3-or-5 target is shown, which
	 * stops attackEnemies from resetting the trailing value statBonus[5].
	 */
	protected boolean hasPopup = false;
	/**
	 * frozen blocks frame advance and the box hits of action 3; frozenTimer is decremented at each
	 * frame advance before that check and clears frozen on reaching 0, so the value 1 that
	 * attackEnemies sets on difficulty 1 lifts it at the very next advance.
	 */
	protected boolean frozen = false;
	protected int frozenTimer = 0;
	/**
	 * armorBonus through blockTimer are saved by writeState and restored by readState; within this
	 * class only attackBonusTimer, shieldTimer and speedBoost are assigned, when actions 25, 32
	 * and 34 end.
	 */
	protected short armorBonus = 0;
	protected short attackBonusTimer = 0;
	protected short shieldTimer = 0;
	protected short speedBoost = 0;
	protected short evadeTimer = 0;
	protected short blockTimer = 0;
	/**
	 * When true, action 1 shows the directional walk row (directionOffset + facing) instead of row
	 * 1, and a kind-1 unit reaching the end of its path switches to action 12 and clears it.
	 */
	protected boolean ordered = false;
	/**
	 * While true each damaging hit by this unit is raised by 20% in attackEnemies, and drawHalo
	 * shows a halo for a state[13] == 1 unit; takeTurn spends it down.
	 */
	protected boolean buffActive = false;
	/**
	 * buffCharges and buffDuration both drop by 1 every second statSlots step while the buff is
	 * on; when charges hit 0 with duration left, 50 more are bought with skillData entry 0 field 3
	 * from stats[4], or the buff ends if stats[4] is too low.
	 */
	protected int buffCharges = 50;
	protected int buffDuration = 0;
	protected int multiplier = 1;
	/**
	 * 0 or 1, set from movement directions (1 for direction 1, 0 for direction 3); added to
	 * animation row numbers and passed to the sprite draw, and getHitBox mirrors hit boxes only
	 * when it is 0.
	 */
	protected int facing = 0;
	protected int paused = 0;
	protected boolean ready = false;
	/**
	 * Name shown above a target with state[25] 1 or 2; filled from monsterData field 0 by
	 * attackEnemies.
	 */
	protected String popupText = "";
	protected int reserve = 0;
	/**
	 * Set while knockback modes 4 to 7 play; a kind-3 unit that ends action 8 with it set answers
	 * with action 77 and clears it.
	 */
	public boolean attacking = false;
	/**
	 * Set when action 93 finishes; a kind-5 unit whose hp runs out goes to action 93 only while
	 * this is false, and afterwards dies through action 5.
	 */
	protected boolean exited = false;
	/**
	 * Percent chance that a kind-4 target blocks a hit outright, making the damage 0 and playing
	 * action 94. The attacker's own value is the one compared, 30 unless changed.
	 */
	protected int blockChance = 30;
	/**
	 * Cleared when a target blocks; the end of action 3 then sends stepActor mode 0 once and sets
	 * it again, while later loop ends send mode 3.
	 */
	protected boolean idle = true;
	/**
	 * Frame advances of haste left; action 81 starts it at 150 with state[22] raised by 40%, and
	 * reaching 0 restores state[22] from state[32]. drawAura shows its aura for units other than
	 * kind 1.
	 */
	protected int hasteTimer = 0;
	protected boolean finished = false;
	protected int enragedTimer = 0;
	protected short[] buffer;
	protected int lastHit = 0;
	protected int lastTurn = 0;
	// graphics
	byte directionOffset = (byte) 20;
	/**
	 * Row 0 to 3 of hit-effect group 0 used for normal hits, picked by randomBelow(4) in
	 * attackEnemies and read by drawOverlays.
	 */
	byte rowIndex = (byte) 0;
	byte[][] frameTable = new byte[5][2];
	short[][] pointTable = new short[3][2];
	// references
	protected EventScriptRunner controller;
	/**
	 * The game's effectManager: spawns effects through enqueueAction, rolls death effects through
	 * rollEffects and supplies skill values through reserved.
	 */
	protected BattleController spawner;
	// pathfinding
	protected Vector path;
	// array data
	protected short[] hitBoxes;
	/**
	 * Body box offsets x1, y1, x2, y2 relative to the unit, decoded by loadData mode 2 and used by
	 * hitsRect.
	 */
	protected byte[] bounds;

	// constructor
	public Unit(GameState game_instance) {
		// Overwrites the static game for all units. state, stats and hp are not created here;
		// allocate or readState must run before initialize, setAction or takeTurn touch them.
		game = game_instance;
		this.controller = game.turnController;
		this.spawner = game.effectManager;
		this.path = new Vector();
		// A single-box array; loadData zeroes it and replaces it when a frame carries hit boxes.
		this.hitBoxes = new short[4];
		this.bounds = new byte[4];
		this.speedScale = (byte) 1;
		this.seen = new boolean[100];
	}

	/**
	 * Returns the point one step of size step from (baseX, baseY) along the line through (x1, y1)
	 * and (x2, y2), moving along whichever axis the line changes more on, toward x2 or y2, and
	 * solving the other coordinate from the line in hundredths. Example: line (0,0)-(10,5), base
	 * (0,0), step 2 gives x 2 and y ((2-10)*100*(0-5)/(0-10) + 500)/100 = 1, so (2, 1).
	 */
	public static short[] interpolatePoint(int x1, int y1, int x2, int y2, int baseX, int baseY, int step) {
		// Step along the dominant axis and interpolate the other coordinate
		if (Math.abs(y2 - y1) < Math.abs(x2 - x1)) {
			int newX = baseX + (x2 < x1 ? -step : step);
			if (y1 != y2) {
				// The x difference is strictly larger than the y difference here, so x1 differs
				// from x2 and the division is defined.
				y1 = ((newX - x2) * 100 * (y1 - y2) / (x1 - x2) + y2 * 100) / 100;
			}
			x1 = newX;
		} else {
			int newY = baseY + (y2 < y1 ? -step : step);
			if (x1 != x2) {
				// Here the y difference is at least the x difference, so a nonzero x difference
				// guarantees y1 != y2 for the division.
				x1 = (newY - y2) * 100 * (x1 - x2) / (y1 - y2) / 100 + x2;
			}
			y1 = newY;
		}

		// Calculate and return new point
		return new short[] { (short) x1, (short) y1 };
	}

	/**
	 * For targetType 0 or 1 returns the screen y in stats[1]; otherwise a grid value state[1]*100
	 * + 100 - state[0], so cell x 5, y 3 gives 395, and within one row a larger grid x gives a
	 * smaller value.
	 */
	int getPosition(int targetType) {
		return targetType < 2 ? (int) this.stats[1] : this.state[1] * 100 + 100 - this.state[0];
	}

	// mode 0 reads the animation speed, 1 the hit boxes, 2 the bounds of a frame
	int loadData(int row, int frame, int mode) {
		// The result reports what was loaded: 1 for the speed, 2 when hit boxes were decoded, 4
		// when bounds were set, 0 when the frame has no tile slot or no data; callers test bit 1
		// for hit boxes.
		int index = 1;
		int result = 0;
		// Clears the hit boxes in every mode, so the mode-0 call takeTurn makes on each frame
		// advance also empties the previous frame's boxes until an attack handler reloads them.
		for (int i = 0; i < hitBoxes.length; i++) {
			hitBoxes[i] = 0;
		}
		// The packed word for tile frames[row][frame] holds the speed in bits 19-22, the hit-box
		// table base in bits 8-18 and the bounds slot in bits 0-7; -1 means no slot.
		int tile = game.host.findTileSlot(frames[row][frame]);
		if (tile != -1) {
			switch (mode) {
			case 0:
				// Bits 19-22 become the speed factor that takeTurn multiplies with state[75], so 2
				// doubles the ticks between frames, and 0 makes the divisor 0, which takeTurn
				// treats as every tick.
				speedScale = (byte) (tile >> 19 & 0xf);
				result = 1;
				break;
			case 1: {
				// An 11-bit table base; the all-ones value 2047 marks no table and is turned into
				// -1.
				int base = tile >> 8 & 0x7ff;
				if (base == 2047) {
					base = -1;
				}
				// The first word carries the box count in its top five bits and the first box's
				// top-left corner; each box takes two consecutive words, base+2k and base+2k+1,
				// and the count is read from the first word only.
				int packed = game.host.getIntTable(base);
				if (packed != 0) {
					int count = packed >> 27 & 0x1f;
					hitBoxes = new short[count * 4];
					for (; result < count; result++) {
						// Each coordinate is a 10-bit field biased by 512, covering -512 to 511: a
						// stored 612 gives 100 and 412 gives -100.
						hitBoxes[result * 4 + 0] = (short) ((packed >> 16 & 0x3ff) - 512);
						hitBoxes[result * 4 + 1] = (short) ((packed & 0x3ff) - 512);
						int corner = game.host.getIntTable(index++ + base);
						hitBoxes[result * 4 + 2] = (short) ((corner >> 16 & 0x3ff) - 512);
						hitBoxes[result * 4 + 3] = (short) ((corner & 0x3ff) - 512);
						packed = game.host.getIntTable(index++ + base);
					}
					// A count of 0 still reports 2 with an empty array, so callers' box loops do
					// nothing.
					result = (byte) 2;
				}
				break;
			}
			case 2: {
				// The low byte is the bounds slot; 255 means none and maps to -1.
				int slot = tile & 0xff;
				int entry = game.host.getIntTable(slot != 255 ? slot : -1);
				if (entry != 0) {
					// Each byte v of the entry is stored as v - 128, range -128 to 127; for
					// example 0x90 (144) becomes 16.
					bounds[0] = (byte) ((byte) (entry >> 24 & 0xff) - 128);
					bounds[1] = (byte) ((byte) (entry >> 16 & 0xff) - 128);
					bounds[2] = (byte) ((byte) (entry >> 8 & 0xff) - 128);
					bounds[3] = (byte) ((byte) (entry & 0xff) - 128);
					result = (byte) 4;
				}
				break;
			}
			default:
				break;
			}
		}
		return result;
	}

	/**
	 * Decides the damage scale in percent for one hit: 100 normally, or 200 plus levelBonus of
	 * skill 31 (plus 20 when this unit's skill 44 is at level 4) when the roll is below this
	 * unit's stat 2. For targets other than the hero with a weapon index other than 3, levelBonus
	 * of skill 44 lowers the roll first. A bonus of 15 gives 215, turning 168 damage into 361 in
	 * attackEnemies.
	 */
	short evaluateTarget(Unit enemy, int weaponIndex) {
		int roll = game.randomBelow(100);
		short result;
		if ((enemy != game.hero && weaponIndex != 3 ? roll - game.levelBonus(44, skillLevels[44][1], 0) : roll) < game
				.unitStat(2, this)) {
			int critical = game.levelBonus(31, skillLevels[31][1], 0) + 200;
			result = (short) ((skillLevels[44][1] == 4 ? 20 : 0) + critical);
		} else {
			result = 100;
		}
		// Every evaluated hit clears the target's status timer 11, whatever the scale.
		enemy.statusTimers[11] = 0;
		return result;
	}

	/**
	 * If the unit owns a script (state[8] > 0), an event-2 runner for it is queued on messageQueue
	 * with exitTarget 4 and flag bit 19 set; then the unit returns to action 0 and is hidden.
	 */
	void die() {
		if (this.state[8] > 0) {
			EventScriptRunner selector = new EventScriptRunner(this.state[8], 2, game.tileValue(-1, this.state[8], 0, false), this,
					true);
			game.messageQueue.addElement(selector);
			game.host.exitTarget = 4;
			game.bitField(0, 19, true);
		}
		this.setAction(this.state[9], this.state[11], 0, false);
		// Set after setAction, which would otherwise pick a visible row; a negative row makes
		// isInactive true and stops draw and the animation step in takeTurn.
		this.state[7] = -1;
	}

	/**
	 * Switches to action act_type: stores direction outcome in state[9], animSpeed in state[11]
	 * and the action in state[10], updates facing, then picks the animation row state[7] and in
	 * most cases restarts at frame 0 (state[6]). Cases 11 and 12 keep the current frame; without
	 * frames the unit is hidden instead.
	 */
	void setAction(int outcome, int animSpeed, int act_type, boolean preserveAction) {
	        this.state[9] = (byte)outcome;
	        this.state[11] = (byte)animSpeed;
	        this.state[10] = (byte)act_type;
	        // Directions 1, 4 and 5 face 1; 3, 6 and 7 face 0; 0, 2 and values above 7 keep the
	        // current facing, unless preserveAction with outcome 0 forces 0.
	        if (outcome < 4) {
	            if (outcome == 1) {
	                this.facing = 1;
	            } else if (outcome == 3) {
	                this.facing = 0;
	            }
	        } else {
	            if (outcome == 4 || outcome == 5) {
	                this.facing = 1;
	            }
	            if (outcome == 6 || outcome == 7) {
	                this.facing = 0;
	            }
	        }
	        if (preserveAction && outcome == 0) {
	            this.facing = 0;
	        }
	        // Taken after the facing update so the row choices below use the new facing.
	        int facingOffset = this.facing;
	        // Only extended units have state[41], the last attacker's state[13] written by
	        // attackEnemies, so the clear is guarded by the array length.
	        if (this.state.length > 14) {
	            this.state[41] = -1;
	            this.pendingReset = false;
	        }
	        // Each action change resets the speed factor; loadData restores it from frame data on
	        // the next frame advance.
	        this.speedScale = (byte)1;
	        if (this.frames == null) {
	            this.state[7] = -1;
	        } else {
	            switch (this.state[10]) {
	                // Idle-type actions also clear the combo index state[12]; with preserveAction
	                // the row comes from animSpeed instead of row 0.
	                case 0: 
	                case 7: {
	                    this.state[12] = (byte)0;
	                    this.state[6] = (byte)0;
	                    if (!preserveAction) {
	                        this.state[7] = (byte)0;
	                        break;
	                    }
	                    this.state[7] = (byte)animSpeed;
	                    break;
	                }
	                case 1: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)1;
	                    break;
	                }
	                case 2: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)(95 + facingOffset);
	                    break;
	                }
	                case 3: {
	                    this.state[6] = (byte)0;
	                    // For state[13] == 1 the row is 5 plus the combo index (state[12] 2 gives
	                    // row 7) and hero.turnAdvanced is set; the sound slot depends on
	                    // difficulty and combo index, and difficulty 2 also records the stance
	                    // read by action 3 in takeTurn. Other units use row 6.
	                    if (this.state[13] == 1) {
	                        game.hero.turnAdvanced = true;
	                        this.state[7] = (byte)(this.state[12] + 5);
	                        if (game.difficulty == 0) {
	                            if (this.state[12] == 0) {
	                                game.host.playEffectSlot(25);
	                            } else if (this.state[12] == 1) {
	                                game.host.playEffectSlot(26);
	                            } else if (this.state[12] == 2) {
	                                game.host.playEffectSlot(27);
	                            }
	                            break;
	                        }
	                        if (game.difficulty == 1) {
	                            if (this.state[12] == 0) {
	                                game.host.playEffectSlot(21);
	                            } else if (this.state[12] == 1) {
	                                game.host.playEffectSlot(22);
	                            } else if (this.state[12] == 2) {
	                                game.host.playEffectSlot(23);
	                            } else {
	                                game.host.playEffectSlot(24);
	                            }
	                            break;
	                        }
	                        if (game.difficulty != 2) break;
	                        if (this.state[12] == 0) {
	                            this.stance = 0;
	                            game.host.playEffectSlot(29);
	                        } else if (this.state[12] == 1) {
	                            this.stance = 1;
	                        } else if (this.state[12] == 2) {
	                            this.stance = 2;
	                            game.host.playEffectSlot(31);
	                        } else {
	                            this.stance = 3;
	                            game.host.playEffectSlot(32);
	                        }
	                        break;
	                    }
	                    this.state[7] = (byte)6;
	                    break;
	                }
	                case 5: {
	                    this.state[6] = (byte)0;
	                    if (this.state[13] == 1) {
	                        this.state[7] = (byte)4;
	                        break;
	                    }
	                    this.state[7] = (byte)5;
	                    break;
	                }
	                case 6: {
	                    this.state[6] = (byte)0;
	                    if (this.state[13] == 1) {
	                        this.state[7] = (byte)(59 + facingOffset);
	                        break;
	                    }
	                    this.state[7] = (byte)(20 + facingOffset);
	                    break;
	                }
	                case 8: {
	                    this.state[6] = (byte)0;
	                    // Hit reaction row: modes 5 to 7 use row 4 and mark charging; mode 4 uses
	                    // row 3, or row 20 for state[13] == 1 units or while hero.defeated2, and
	                    // marks retreating; any other mode uses row 2.
	                    if (this.attackMode >= 5 && this.attackMode <= 7) {
	                        this.state[7] = (byte)4;
	                        this.charging = true;
	                        break;
	                    }
	                    if (this.attackMode == 4) {
	                        if (this.state[13] != 1 && !game.hero.defeated2) {
	                            this.state[7] = (byte)3;
	                        } else {
	                            this.state[7] = (byte)20;
	                        }
	                        this.retreating = true;
	                        break;
	                    }
	                    this.state[7] = (byte)2;
	                    break;
	                }
	                case 9: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)(12 + facingOffset);
	                    break;
	                }
	                case 11: {
	                    // Directional rows: directionOffset (20 by default) plus facing, so facing
	                    // 1 gives row 21; the frame is not reset.
	                    this.state[7] = (byte)(this.directionOffset + facingOffset);
	                    break;
	                }
	                case 12: {
	                    this.state[7] = (byte)(this.directionOffset + facingOffset);
	                    break;
	                }
	                case 13: {
	                    this.state[6] = (byte)0;
	                    // state[62] 1 or 4 takes the row from state[61]; any other value leaves
	                    // the previous row in place.
	                    if (this.state[62] == 1) {
	                        this.state[7] = this.state[61];
	                        break;
	                    }
	                    if (this.state[62] != 4) break;
	                    this.state[7] = this.state[61];
	                    break;
	                }
	                case 14: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)9;
	                    break;
	                }
	                case 15: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)10;
	                    break;
	                }
	                case 16: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)11;
	                    break;
	                }
	                case 17: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)12;
	                    break;
	                }
	                case 18: {
	                    // Cases 18, 19, 25, 26, 32 and 33 pick rows 13 to 15 or 16 to 18 by
	                    // difficulty; only case 18 keeps the current frame on difficulty 0.
	                    // Difficulty 2 gives row 15 here.
	                    if (game.difficulty != 0) {
	                        this.state[6] = (byte)0;
	                    }
	                    this.state[7] = (byte)(13 + game.difficulty);
	                    break;
	                }
	                case 19: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)(16 + game.difficulty);
	                    break;
	                }
	                case 20: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)19;
	                    break;
	                }
	                case 21: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)9;
	                    break;
	                }
	                case 22: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)10;
	                    break;
	                }
	                case 23: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)11;
	                    break;
	                }
	                case 24: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)12;
	                    break;
	                }
	                case 25: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)(13 + game.difficulty);
	                    break;
	                }
	                case 26: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)(16 + game.difficulty);
	                    break;
	                }
	                case 27: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)19;
	                    break;
	                }
	                case 28: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)9;
	                    break;
	                }
	                case 29: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)10;
	                    break;
	                }
	                case 30: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)11;
	                    break;
	                }
	                case 31: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)12;
	                    break;
	                }
	                case 32: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)(13 + game.difficulty);
	                    break;
	                }
	                case 33: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)(16 + game.difficulty);
	                    break;
	                }
	                case 34: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)19;
	                    break;
	                }
	                case 35: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)8;
	                    break;
	                }
	                case 71: 
	                case 72: 
	                case 73: 
	                case 74: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)8;
	                    break;
	                }
	                case 75: 
	                case 76: 
	                case 81: 
	                case 82: 
	                case 91: {
	                    this.state[6] = (byte)0;
	                    // As in case 13, except that state[62] 4 adds facing to the state[61] row.
	                    if (this.state[62] == 1) {
	                        this.state[7] = this.state[61];
	                        break;
	                    }
	                    if (this.state[62] != 4) break;
	                    this.state[7] = (byte)(facingOffset + this.state[61]);
	                    break;
	                }
	                case 77: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)9;
	                    break;
	                }
	                case 78: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)38;
	                    break;
	                }
	                case 79: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)7;
	                    break;
	                }
	                case 80: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)26;
	                    break;
	                }
	                case 92: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)22;
	                    break;
	                }
	                case 93: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)9;
	                    break;
	                }
	                case 94: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)8;
	                    break;
	                }
	                case 95: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)9;
	                    break;
	                }
	                case 96: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)7;
	                    break;
	                }
	                case 98: {
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)9;
	                    break;
	                }
	                default: {
	                    // Unlisted actions clear the combo index and show row 0 or 1, equal to
	                    // facing.
	                    this.state[12] = (byte)0;
	                    this.state[6] = (byte)0;
	                    this.state[7] = (byte)facingOffset;
	                }
	            }
	        }
	    }


	/**
	 * Fills stats from explicit values: stat_values[2] is max and current hp, [3] sets stats[10]
	 * and stats[11] to 90% and 110% of it, [4] goes to stats[12], [5] to stats[8] truncated to a
	 * byte, [6] to rank, and [1] picks one of three built-in drop tables. Template fields 1, 11,
	 * 12 and 13 still come from monsterData. Frameless units and kind 50 are skipped.
	 */
	void loadStats(int level, int templateId, int[] stat_values, String skillData, int prop2) {
		if (this.frames == null || (this.flags >> 4 & 63) == 50) {
			return;
		}
		this.stats[25] = (short) level;
		// The level is clamped to 1..99.
		if (this.stats[25] <= 0) {
			this.stats[25] = 1;
		} else if (this.stats[25] > 99) {
			this.stats[25] = 99;
		}
		this.spriteIndex = (short) templateId;
		this.state[74] = (byte) game.host.accessSlot(game.host.monsterData, templateId, 11, 0, null, false);
		this.state[75] = (byte) game.host.accessSlot(game.host.monsterData, templateId, 12, 0, null, false);
		// state[31] and state[32] keep baseline copies of state[75] (frame divisor) and state[22]
		// (move step); status timers and haste change the live values, and takeTurn and reset
		// restore them from these copies.
		this.state[31] = this.state[75];
		this.state[22] = (byte) game.host.accessSlot(game.host.monsterData, templateId, 13, 0, null, false);
		this.state[32] = this.state[22];
		this.state[30] = (byte) 0;
		this.state[49] = (byte) 0;
		this.state[14] = (byte) 0;
		this.stats[15] = (short) 0;
		this.state[54] = (byte) 0;
		this.state[19] = (byte) 0;
		this.stats[20] = (short) 0;
		// Clears drop types state[50..53], chances state[15..18] and amounts stats[16..19].
		for (int i = 0; i < 4; ++i) {
			this.state[i + 50] = (byte) 0;
			this.state[i + 15] = (byte) 0;
			this.stats[i + 15 + 1] = (short) 0;
		}
		// Splits template field 1 as four decimal digits into state[23..26], most significant
		// first: 1203 yields 1, 2, 0, 3 by dividing by 1000, 100, 10 and 1 and subtracting each
		// digit's share.
		short code = (short) game.host.accessSlot(game.host.monsterData, templateId, 1, 0, null, false);
		int div = 1000;
		for (int i = 0; i < 4; ++i) {
			this.state[i + 23] = (byte) (code / div);
			code -= this.state[i + 23] * div;
			div /= 10;
		}
		// state[39] starts as the second digit; attackEnemies turns a 1 here into 2 when the unit
		// is hit.
		this.state[39] = this.state[24];
		String table;
		// Each table holds rows separated by '%' with 21 numbers separated by '/'; each row
		// becomes one 21-byte drops entry in order. The three tables differ only in field 11 of
		// some rows.
		if (stat_values[1] == 0) {
			table = "1/4/0/80/1/3/5/4/10/0/0/8/0/0/0/0/0/0/0/0/1%1/4/0/0/1/3/6/4/10/0/0/8/0/0/0/0/0/0/0/0/2%1/4/0/0/1/3/7/4/10/0/0/6/0/0/0/0/0/0/0/0/3%1/4/0/0/1/3/8/4/10/0/0/9/0/0/0/0/0/0/0/0/-1";
		} else if (stat_values[1] == 1) {
			table = "1/4/0/80/1/3/5/4/10/0/0/8/0/0/0/0/0/0/0/0/1%1/4/0/0/1/3/6/4/10/0/0/8/0/0/0/0/0/0/0/0/2%1/4/0/0/1/3/7/4/10/0/0/6/0/0/0/0/0/0/0/0/3%1/4/0/0/1/3/8/4/10/0/0/7/0/0/0/0/0/0/0/0/-1";
		} else {
			table = "1/4/0/80/1/3/5/4/10/0/0/0/0/0/0/0/0/0/0/0/1%1/4/0/0/1/3/6/4/10/0/0/0/0/0/0/0/0/0/0/0/2%1/4/0/0/1/3/7/4/10/0/0/6/0/0/0/0/0/0/0/0/3%1/4/0/0/1/3/8/4/10/0/0/7/0/0/0/0/0/0/0/0/-1";
		}
		if (!table.equals("")) {
			String[] rows = GameView.splitLines(table, '%');
			this.drops = new byte[rows.length][21];
			for (int i = 0; i < rows.length; ++i) {
				String[] temp = GameView.splitLines(rows[i], '/');
				this.drops[i][0] = (byte) Integer.parseInt(temp[0]);
				this.drops[i][1] = (byte) Integer.parseInt(temp[1]);
				this.drops[i][2] = (byte) Integer.parseInt(temp[2]);
				this.drops[i][3] = (byte) Integer.parseInt(temp[3]);
				this.drops[i][4] = (byte) Integer.parseInt(temp[4]);
				this.drops[i][5] = (byte) Integer.parseInt(temp[5]);
				this.drops[i][6] = (byte) Integer.parseInt(temp[6]);
				this.drops[i][7] = (byte) Integer.parseInt(temp[7]);
				this.drops[i][8] = (byte) Integer.parseInt(temp[8]);
				this.drops[i][9] = (byte) Integer.parseInt(temp[9]);
				this.drops[i][10] = (byte) Integer.parseInt(temp[10]);
				this.drops[i][11] = (byte) Integer.parseInt(temp[11]);
				this.drops[i][12] = (byte) Integer.parseInt(temp[12]);
				this.drops[i][13] = (byte) Integer.parseInt(temp[13]);
				this.drops[i][14] = (byte) Integer.parseInt(temp[14]);
				this.drops[i][15] = (byte) Integer.parseInt(temp[15]);
				this.drops[i][16] = (byte) Integer.parseInt(temp[16]);
				this.drops[i][17] = (byte) Integer.parseInt(temp[17]);
				this.drops[i][18] = (byte) Integer.parseInt(temp[18]);
				this.drops[i][19] = (byte) Integer.parseInt(temp[19]);
				this.drops[i][20] = (byte) Integer.parseInt(temp[20]);
			}
		}
		// Example: stat_values[3] of 50 gives stats[10] 45 and stats[11] 55, truncated toward
		// zero.
		this.stats[10] = (short) (int) (stat_values[3] * 0.9);
		this.stats[11] = (short) (int) (stat_values[3] * 1.1);
		this.stats[12] = (short) stat_values[4];
		this.hp[1] = stat_values[2];
		this.hp[0] = this.hp[1];
		this.stats[14] = (short) 0;
		this.rank = (byte) stat_values[6];
		this.stats[8] = (byte) stat_values[5];
		// Fixed values: stats[7] and stats[24] feed skill damage formulas in attackEnemies, and
		// stats[9] and stats[24] reduce status chances against this unit.
		this.stats[7] = (short) 50;
		this.stats[9] = (short) 10;
		this.stats[24] = (short) 50;
	}

	/**
	 * Places an allocated unit at grid cell (startIndex, squareSize), stored in state[0], state[1]
	 * and in state[2], state[3], and converts it to the screen position in stats through
	 * toIsoPoint. With obsPoints as the animation rows it also stores flags, kind, frames and
	 * targetIndex, loads the first frame's bounds and measures the first frame's sprite. The unit
	 * stays hidden (state[7] -1) until setAction.
	 */
	void initialize(int startIndex, int squareSize, short[][] obsPoints, int mainPropertyId, int itemIndex, int colRow) {

		state[0] = state[2] = (byte) startIndex;
		state[1] = state[3] = (byte) squareSize;

		// Extended units start without a move target: action 1 treats state[27] or state[28] equal
		// to -1 as none.
		if (state.length > 14) {
			state[27] = (byte) -1;
			state[28] = (byte) -1;
			extended = true;
		} else {
			extended = false;
		}

		inView = false;

		game.toIsoPoint(state[2], state[3], stats);
		// state[8] is the script id that die, attackAt and canReach use; 0 means none.
		state[8] = (byte) itemIndex;
		state[7] = (byte) -1;
		targetIndex = -1;

		if (obsPoints != null) {
			flags = mainPropertyId;
			// Bits 4-9 of flags give the kind: kind 1 takes its attack stats from game.hero in
			// attackEnemies, kinds 45 and up join team 0 and count as inactive for
			// isInactive(true), and kind 50 skips stat loading and the timer work in takeTurn.
			kind = (flags >> 4) & 63;
			frames = obsPoints;
			targetIndex = colRow;
			// Mode 2 fills bounds from the first frame of row 0, which hitsRect uses.
			loadData(0, 0, 2);

			short[] intBounds = new short[4];
			short[] tempInt = frames[0];
			game.host.computeSpriteBounds(startIndex, squareSize, tempInt[0], intBounds, -1);
			// Width and height come from the pixel box of the first tile of row 0; height lifts
			// popups, labels and effects above the unit.
			width = (short) (intBounds[2] - intBounds[0]);
			height = (short) (intBounds[3] - intBounds[1]);
		}
		// stats[2] is a reset countdown: takeTurn decrements it while positive and calls reset
		// when it reaches 0, so 0 means no reset pending.
		this.stats[2] = (short) 0;
		this.acted = false;
		this.dirty = false;
		this.flagged = false;
	}

	/**
	 * Has no body here; takeTurn calls it each tick for a state[13] == 1 unit not held by timers 9
	 * or 11 while the battle is on, passing its two ints and the advanced flag, which most action
	 * handlers force to false. Subclasses can override it.
	 */
	void update(int state_index, boolean crossedRuntime, int animDivisor) {
	}

	/**
	 * True when the unit uses the 79-byte state; it is written first so readState can allocate
	 * before reading the arrays.
	 */
	protected boolean extended;
	/**
	 * Set when an action's animation completes a loop, or holds at its end while
	 * game.waitingInput; cleared only by initialize in this class.
	 */
	protected boolean acted;
	/**
	 * When true and game.hideUnits is set, a moving unit outside the kind 0/1 branch of action 1
	 * makes the map view follow it; reset clears it.
	 */
	protected boolean dirty;
	protected boolean flagged;
	protected int targetIndex;
	/**
	 * Copy of flags bits 4-9, refreshed by initialize and readState; drawAura compares it, while
	 * most methods recompute the kind from flags.
	 */
	protected int kind;
	protected byte tag, mark;
	/**
	 * hp[0] current, hp[1] maximum, hp[2] the damage of the hit being applied by attackEnemies.
	 * allocate creates it only for extended units; readState always restores it.
	 */
	protected int[] hp;
	/**
	 * Index 0 and 1 are the screen position, 2 the reset countdown, 4 a resource refilled from 6
	 * and spent by the buff, 7 to 12 and 24 combat values, 14 the experience reward, 15 to 22
	 * equipment ids or drop values and 25 the level. Compact units hold only indices 0 to 2.
	 */
	protected short[] stats;
	/**
	 * Byte slots: 0-1 grid cell, 6 frame, 7 animation row (negative hides the unit), 8 script id,
	 * 9 direction, 10 action, 11 speed argument, 12 combo index, 13 a class value compared with 1
	 * and 46. Indices 14 and up exist only in the 79-byte layout, which is why many reads are
	 * guarded by state.length > 14.
	 */
	protected byte[] state;
	protected byte[] extraBytes;
	protected byte tick;
	protected boolean inView;
	/**
	 * Animation rows: frames[row] lists the tile id of each frame; null marks a frameless unit,
	 * which hitsRect, isVisible and canReach handle separately.
	 */
	protected short[][] frames;
	/**
	 * Optional shadow frames drawn by drawShadow; when longer than the current row they also set
	 * the frame count in takeTurn.
	 */
	protected short[] overlayFrames;
	/**
	 * Fourteen timers in extended units: 0-7 hold equipment and set bonuses added in loadLevel,
	 * 8-13 count down every second statSlots step. Timer 13 drains 2% hp every 60 statSlots steps;
	 * 9 and 11 pause update, and 9 also stops a hit unit from resuming its path.
	 */
	protected short[] statusTimers;
	/**
	 * Bits 0-3 are the frame divisor for kind-50 units, bits 4-9 the kind, and bits 16-23 and
	 * 24-31 are passed to findUnitAt for collision checks.
	 */
	protected int flags;
	protected byte rank;
	/**
	 * Six bytes per skill id: [0] the value from spawner.reserved, [1] the level (level 4 unlocks
	 * extra effects in several formulas), [2] and [4] the cost, [3] the id action 6 passes to
	 * enqueueAction.
	 */
	protected byte[][] skillLevels;
	/**
	 * Drop rows: 21 bytes from loadStats or 32 from loadLevel; writeState stores each row's
	 * length, so either shape reads back.
	 */
	protected byte[][] drops;
	protected String label;
	/**
	 * Template id, used to look up the name in monsterData when the unit is hit.
	 */
	protected short spriteIndex;
	/**
	 * damageTexts holds int[3] entries {damage, remaining lifetime, damage scale} added per hit,
	 * counted down in takeTurn and drawn by drawOverlays.
	 */
	protected Vector pending, damageTexts;
	/**
	 * Speed factor from loadData mode 0, reset to 1 by setAction.
	 */
	protected byte speedScale;
	protected short width, height;
	protected boolean[] seen;

	/**
	 * Draws the current frame and, for extended units, the hp popup bar, the label for state[13]
	 * 46, overlays for status timers 9, 10, 11 and 13, and the sequences counted by state[47] and
	 * state[48]. game.ally is drawn only while the hero has allyActive set and is not in battle;
	 * hidden units are skipped.
	 */
	void draw(CanvasPainter imageObject, short[] rect) {
		if ((this != game.ally || game.hero.allyActive && !game.hero.inBattle)
				&& state[7] >= 0) {
			// viewBounds[6] and [7] shift world coordinates into screen space; every draw method
			// applies the same shift.
			int x = stats[0] + game.viewBounds[6];
			int y = stats[1] + game.viewBounds[7];

			// frames
			game.host.drawShortSprite(imageObject, frames[state[7]], x, y, Math.min(state[6], frames[state[7]].length - 1), -1,
					rect, state[13] == 1, facing, 10);

			if (state.length > 14) {
				if ((state[25] == 2 || state[25] == 1) && popupTimer > 0) {
					// The bar scales current hp to 141 pixels: 50 of 100 hp gives 70, which
					// becomes the right edge of the clip rectangle for the filled bar sprite.
					int health = hp[0] * 141 / hp[1];
					short[] ints2 = { (short) (x - 70), (short) (y - height), (short) (health + x - 70),
							(short) (y - height + 7) };
					game.host.drawSpriteAt(imageObject, GameView.glyphSprites, x - 70, y - height, 1, 33, null);
					game.host.drawSpriteAt(imageObject, GameView.glyphSprites, x - 70, y - height, 1, 34, ints2);
					imageObject.setFont(GameView.font);
					GameView.drawLabelColor(popupText, x - GameView.font.stringWidth(popupText) / 2,
							y - height - game.host.lineHeight, imageObject, 16777215, 0, 20);
				}
				if (state[13] == 46 && !label.equals("")) {
					imageObject.setFont(GameView.font);
					GameView.drawLabelColor(label, x - GameView.font.stringWidth(label) / 2, y - height, imageObject,
							16777215, 0, 20);
				}
				// state[47] counts down in takeTurn; drawing frame length - state[47] plays the
				// sequence forward, starting at frame 0 when the counter equals the sequence
				// length.
				if (state[47] > 0) {
					game.host.drawShortSprite(imageObject, game.host.tileGroups[game.levelStats[0][1]][1], x, y,
							game.host.tileGroups[game.levelStats[0][1]][1].length - state[47], -1, rect, false, -1, 10);
				}
				if (statusTimers != null && statusTimers[9] > 0) {
					// Finds the level's tile group of kind 54; when none matches, index 0 is used.
					// The frame follows game.statSlots[0], so all units' overlays of one kind
					// animate in step.
					int groupIndex = 0;
					for (int i = 0; i < game.levelStats[1].length; i++) {
						short group = game.levelStats[1][i];
						if ((game.host.tileGroupInfo[group] >> 4 & 63) == 54) {
							groupIndex = i;
							break;
						}
					}
					game.host.drawShortSprite(imageObject, game.host.tileGroups[game.levelStats[1][groupIndex]][0],
							x, y - height, game.statSlots[0], -1, rect, false, -1, 10);
				}
				if (statusTimers != null && statusTimers[11] > 0) {
					int groupIndex = 0;
					for (int i = 0; i < game.levelStats[1].length; i++) {
						short group = game.levelStats[1][i];
						// Same lookup for the timer-11 overlay, kind 60; the timer-13 and timer-10
						// overlays below use kinds 61 and 58.
						if ((game.host.tileGroupInfo[group] >> 4 & 63) == 60) {
							groupIndex = i;
							break;
						}
					}
					game.host.drawShortSprite(imageObject, game.host.tileGroups[game.levelStats[1][groupIndex]][0],
							x, y, game.statSlots[0], -1, rect, false, -1, 10);
				}
				if (statusTimers != null && statusTimers[13] > 0) {
					int groupIndex = 0;
					for (int i = 0; i < game.levelStats[1].length; i++) {
						short group = game.levelStats[1][i];
						if ((game.host.tileGroupInfo[group] >> 4 & 63) == 61) {
							groupIndex = i;
							break;
						}
					}
					// Units in actions 11 or 12 get this overlay 50 pixels higher.
					if (state[10] == 11 || state[10] == 12) {
						game.host.drawShortSprite(imageObject, game.host.tileGroups[game.levelStats[1][groupIndex]][0],
								x, y - 50, game.statSlots[0], -1, rect, false, -1, 10);
					} else {
						game.host.drawShortSprite(imageObject, game.host.tileGroups[game.levelStats[1][groupIndex]][0],
								x, y, game.statSlots[0], -1, rect, false, -1, 10);
					}
				}
				if (statusTimers != null && statusTimers[10] > 0) {
					int groupIndex = 0;
					for (int i = 0; i < game.levelStats[1].length; i++) {
						short group = game.levelStats[1][i];
						if ((game.host.tileGroupInfo[group] >> 4 & 63) == 58) {
							groupIndex = i;
							break;
						}
					}
					game.host.drawShortSprite(imageObject, game.host.tileGroups[game.levelStats[1][groupIndex]][0],
							x, y, game.statSlots[0], -1, rect, false, -1, 10);
				}
				// Miss sequence started by attackEnemies, played the same way as state[47].
				if (state[48] > 0) {
					game.host.drawShortSprite(imageObject, game.host.tileGroups[game.levelStats[0][1]][2], x, y,
							game.host.tileGroups[game.levelStats[0][1]][2].length - state[48], -1, rect, false, -1, 10);
				}
			}
		}
	}

	/**
	 * Restores a unit written by writeState in exactly the order written: extended comes first so
	 * allocate can size the arrays, then hp, stats and overlayFrames replace the fresh ones. The
	 * extended block is read only when the allocated state is longer than 14 bytes.
	 */
	void readState(DataInputStream in) throws IOException {
		extended = in.readBoolean();
		this.allocate(extended);
		hp = (int[]) game.host.readArray(in, 0, 1);
		stats = (short[]) game.host.readArray(in, 0, 2);
		overlayFrames = (short[]) game.host.readArray(in, 0, 2);
		// Fills the array allocate just made, so the state length follows the extended flag, not
		// the stream.
		in.read(state);
		hitBoxes = (short[]) game.host.readArray(in, 0, 2);
		in.read(bounds);
		height = in.readShort();
		width = in.readShort();
		targetIndex = in.readInt();
		flags = in.readInt();
		// kind is not stored; it is recomputed from the restored flags.
		kind = (flags >> 4) & 63;
		if (state.length > 14) {
			spriteIndex = in.readShort();
			statusTimers = (short[]) game.host.readArray(in, 0, 2);
			int count = in.readInt();
			skillLevels = new byte[count][6];
			for (int i = 0; i < count; i++) {
				in.read(skillLevels[i]);
			}
			// A drops count of 0 leaves drops untouched, matching the 0 writeState emits for a
			// null table.
			byte dropsSize = in.readByte();
			if (dropsSize != 0) {
				drops = new byte[dropsSize][];
				for (int i = 0; i < dropsSize; i++) {
					byte length = in.readByte();
					drops[i] = new byte[length];
					in.read(drops[i]);
				}
			}
			rank = in.readByte();
			exited = in.readBoolean();
			moveDelay = in.readShort();
			hitTimer = in.readShort();
			slowTimer = in.readShort();
			armorBonus = in.readShort();
			attackBonusTimer = in.readShort();
			shieldTimer = in.readShort();
			speedBoost = in.readShort();
			evadeTimer = in.readShort();
			blockTimer = in.readShort();
		}
		finished = in.readBoolean();
	}

	/**
	 * Writes the unit in the order readState expects; any field added here must be read back at
	 * the same position. The extended block needs skillLevels and statusTimers to exist.
	 */
	void writeState(DataOutputStream out) throws IOException {
		out.writeBoolean(extended);
		game.host.writeArray(out, hp, 1);
		game.host.writeArray(out, stats, 2);
		game.host.writeArray(out, overlayFrames, 2);
		out.write(state);
		game.host.writeArray(out, hitBoxes, 2);
		out.write(bounds);
		out.writeShort(height);
		out.writeShort(width);
		out.writeInt(targetIndex);
		out.writeInt(flags);
		if (state.length > 14) {
			out.writeShort(spriteIndex);
			game.host.writeArray(out, statusTimers, 2);
			out.writeInt(skillLevels.length);
			for (int j = 0; j < skillLevels.length; j++) {
				out.write(skillLevels[j]);
			}
			if (drops == null) {
				out.writeByte(0);
			} else {
				// The row count and each row length are single bytes read back with readByte, so
				// values above 127 would come back negative.
				out.writeByte(drops.length);
				for (int i = 0; i < drops.length; i++) {
					out.writeByte(drops[i].length);
					out.write(drops[i]);
				}
			}
			out.writeByte(rank);
			out.writeBoolean(exited);
			out.writeShort(moveDelay);
			out.writeShort(hitTimer);
			out.writeShort(slowTimer);
			out.writeShort(armorBonus);
			out.writeShort(attackBonusTimer);
			out.writeShort(shieldTimer);
			out.writeShort(speedBoost);
			out.writeShort(evadeTimer);
			out.writeShort(blockTimer);
		}
		out.writeBoolean(finished);
	}

	/**
	 * Creates the arrays of an extended unit (79-byte state, 26 stats, 3 hp values, 45 skill rows,
	 * 14 status timers and two vectors) or a compact one (14-byte state and 3 stats), then hides
	 * the unit. Compact units get no hp, skills, timers or vectors here, so reset and being hit in
	 * attackEnemies need the extended layout.
	 */
	void allocate(boolean extendedData) {
		if (extendedData) {
			hp = new int[3];
			skillLevels = new byte[45][6];
			stats = new short[26];
			state = new byte[79];
			pending = new Vector();
			damageTexts = new Vector();
			statusTimers = new short[14];
		} else {
			stats = new short[3];
			state = new byte[14];
		}
		state[7] = -1;
	}

	/**
	 * Fills dirs with directions ranked toward screen point (x, y): [0] along the larger grid
	 * difference, [1] the other axis's direction, [2] its opposite, [3] the opposite of [0], and
	 * [4] equal to [0] in every branch. Codes: 0 for growing grid y, 2 for shrinking, 1 for
	 * growing x, 3 otherwise. Example: dx 2, dy -5 gives {2, 1, 3, 0, 2}.
	 */
	void chooseDirection(byte[] dirs, int x, int y) {
		// The offset to the target is stretched tenfold before conversion to a grid cell, so
		// nearby targets more readily map to a cell other than the unit's own.
		int targetX = (x - stats[0]) * 10 + stats[0];
		int targetY = (y - stats[1]) * 10 + stats[1];
		short[] cell = game.toGridPoint(targetX, targetY, null, true);
		int dx = cell[0] - state[0];
		int dy = cell[1] - state[1];
		// Ties go to the horizontal branch; with dx and dy both 0 the order starts with 3 and then
		// 2.
		if (Math.abs(dy) > Math.abs(dx)) {
			if (dy > 0) {
				dirs[0] = (byte) 0;
				dirs[4] = (byte) 0;
				dirs[3] = (byte) 2;
			} else {
				dirs[0] = (byte) 2;
				dirs[4] = (byte) 2;
				dirs[3] = (byte) 0;
			}
			if (dx > 0) {
				dirs[1] = (byte) 1;
				dirs[2] = (byte) 3;
				if (state[23] == 2) {
					if (dirs[0] == 2) {
						dirs[4] = 2;
					}
				} else if (state[23] == 3) {
					if (dirs[0] == 2) {
						dirs[4] = 2;
					}
				}
			} else {
				dirs[1] = (byte) 3;
				dirs[2] = (byte) 1;
				if (state[23] == 2) {
					if (dirs[0] == 0) {
						if (dx < 0) {
							dirs[4] = 0;
						}
					}
				} else if (state[23] == 3) {
					if (dirs[0] == 0) {
						dirs[4] = 0;
					}
				}
			}
		} else {
			if (dx > 0) {
				dirs[0] = (byte) 1;
				dirs[4] = (byte) 1;
				dirs[3] = (byte) 3;
			} else {
				dirs[0] = (byte) 3;
				dirs[4] = (byte) 3;
				dirs[3] = (byte) 1;
			}
			if (dy > 0) {
				dirs[1] = (byte) 0;
				dirs[2] = (byte) 2;
			} else {
				dirs[1] = (byte) 2;
				dirs[2] = (byte) 0;
			}
		}
	}

	/**
	 * Applies one attack from this unit to every unit in game.sortedUnits that is active, on the
	 * other team, not in one of the listed actions and overlapping area. For each target it rolls
	 * a dodge, computes damage into a.hp[2], applies the multipliers and status effects of
	 * skillSlot, then turns the target, starts its hit reaction, subtracts hp, updates popups and
	 * queues a damage number.
	 */
	void attackEnemies(short[] area, int skillSlot, byte attackLayer) {
		// Shared across targets: chooseDirection fills it only for targets that are turned, and
		// dirs[4] becomes the target's new direction.
		byte[] dirs = new byte[5];
		for (int idx = 0; idx < game.sortedUnits.size(); idx++) {
			int ownKind = flags >> 4 & 63;
			Unit a = (Unit) game.sortedUnits.elementAt(idx);
			int targetKind = a.flags >> 4 & 63;
			// Units of kinds other than 1 can hit only while game.hero.cooldown is 0 or less;
			// targets in the listed actions, and action-13 targets with state[65] 2, are skipped.
			if (!a.isInactive(true) && getTeam() != a.getTeam() && (ownKind == 1 || game.hero.cooldown <= 0)
					&& a.state[10] != 11 && a.state[10] != 12 && a.state[10] != 77 && a.state[10] != 78
					&& a.state[10] != 79 && a.state[10] != 80 && a.state[10] != 82 && a.state[10] != 91
					&& a.state[10] != 20 && a.state[10] != 34 && a.state[10] != 27 && a.state[10] != 35
					&& a.state[10] != 98 && (a.state[10] != 13 || a.state[65] != 2) && a.state[10] != 95
					&& a.state[10] != 94 && a.hitsRect(area)) {
				// When state[64] is 0 the target may dodge through rollHit, and a dodge deals no
				// damage; nonzero state[64] makes every hit land.
				if (state[64] == 0 && !rollHit(a)) {
					// missed: show the miss animation on the target
					a.state[48] = (byte) game.host.tileGroups[game.levelStats[0][1]][2].length;
				} else {
					short damageScale = evaluateTarget(a, skillSlot);
					if (ownKind == 1) {
						// Kind-1 attackers take attack (stat 9) and penetration (stat 5, capped at
						// 100) from game.hero; the target's defence stat 10 is reduced by
						// penetration. Attack 200, defence 40, penetration 25: 40*75/100 = 30, so
						// 200*70/100 = 140.
						short attack = (short) game.unitStat(9, game.hero);
						a.hp[2] = attack * (100 - game.unitStat(10, a) * (100 - Math.min(100, game.unitStat(5, game.hero))) / 100) / 100;
						if (a.hp[2] < 1) {
							a.hp[2] = 1;
						}
						// An equipped item whose mapData field 4 is positive adds that percentage:
						// 20 turns 140 into 168.
						if (game.hero.equippedItems[0][4] > 0
								&& game.host.accessSlot(game.host.mapData, game.hero.equippedItems[0][4] + game.hero.equipOffset - 1, 4, 0, null, false) > 0) {
							int bonus = game.host.accessSlot(game.host.mapData, game.hero.equippedItems[0][4] + game.hero.equipOffset - 1, 4, 0, null, false);
							int base = a.hp[2];
							a.hp[2] = bonus * a.hp[2] / 100 + base;
						}
						// The critical scale applies last: 168 at 215 gives 361.
						a.hp[2] = a.hp[2] * damageScale / 100;
					} else {
						// Other attackers use their own attack and penetration, while the defence
						// term is read from game.hero rather than the target.
						short attack = (short) game.unitStat(9, this);
						a.hp[2] = attack * (100 - game.unitStat(10, game.hero) * (100 - Math.min(100, game.unitStat(5, this))) / 100) / 100;
						if (a.hp[2] < 1) {
							a.hp[2] = 1;
						}
						a.hp[2] = a.hp[2] * damageScale / 100;
					}
					// Slot 3 is the basic attack run by action 3; for kind-1 attackers the
					// knockback mode follows difficulty and the attacker's row state[7], and only
					// targets that canBeTargeted receive it.
					if (skillSlot == 3) {
						if (ownKind == 1) {
							if (game.difficulty == 1) {
								if (canBeTargeted(a)) {
									if (state[7] >= 5 && state[7] <= 6) {
										a.attackMode = 2;
										a.retreating = false;
									} else if (state[7] == 7) {
										a.attackMode = 4;
									} else {
										a.attackMode = 6;
										a.retreating = false;
									}
								}
							} else if (game.difficulty == 0) {
								if (canBeTargeted(a)) {
									if (state[7] >= 5 && state[7] <= 6) {
										a.attackMode = 2;
										a.retreating = false;
									} else if (state[7] == 7) {
										a.attackMode = 4;
									} else {
										a.attackMode = 7;
										a.retreating = false;
									}
								}
							} else if (game.difficulty == 2 && canBeTargeted(a)) {
								if (state[7] == 7) {
									a.attackMode = 4;
								} else if (state[7] == 8) {
									a.attackMode = 6;
									a.retreating = false;
								}
							}
							// On difficulty 1 each basic hit sets frozenTimer 1 on the attacker,
							// and on the target unless it is in action 13 with state[65] 1 or
							// more.
							if (game.difficulty == 1) {
								frozenTimer = 1;
								frozen = true;
								if (a.state[10] != 13 || a.state[65] < 1) {
									a.frozenTimer = 1;
									a.frozen = true;
								}
							}
							// Hero skill 42: against targets isMelee accepts, a levelBonus-percent
							// chance makes the hit equal to the target's max hp; against the
							// others, level 4 adds 10% of max hp when randomBelow(100) is below
							// 10.
							if (game.hero.skillLevels[42][1] > 0) {
								if (isMelee(a) && game.randomBelow(100) < game.levelBonus(42, game.hero.skillLevels[42][1], 0)) {
									a.hp[2] = a.hp[1];
								}
								if (!isMelee(a) && game.hero.skillLevels[42][1] == 4 && game.randomBelow(100) < 10) {
									a.hp[2] += a.hp[1] / 10;
								}
							}
						}
					} else if (skillSlot == 13) {
						// Scripted hits scale by state[63] tenths (15 gives 1.5 times) and apply
						// the effect picked by state[66]: 1 and 6 to 11 set knockback modes, 2 to
						// 5 and 12 set status timers.
						a.hp[2] = a.hp[2] * state[63] / 10;
						switch (state[66]) {
						case 1:
							a.attackMode = 5;
							a.retreating = false;
							break;
						case 2:
							// The chance is (100 - levelBonus of hero skill 41) * 30 / 100
							// percent, so a bonus of 20 gives 24; durations halve when that skill
							// is at level 4.
							if (game.randomBelow(100) < (100 - game.levelBonus(41, game.hero.skillLevels[41][1], 0)) * 30 / 100) {
								a.statusTimers[9] = (short) (20 / (game.hero.skillLevels[41][1] == 4 ? 2 : 1));
							}
							break;
						case 3:
							if (game.randomBelow(100) < (100 - game.levelBonus(41, game.hero.skillLevels[41][1], 0)) * 30 / 100) {
								a.statusTimers[11] = (short) (40 / (game.hero.skillLevels[41][1] == 4 ? 2 : 1));
							}
							break;
						case 4:
							if (game.randomBelow(100) < (100 - game.levelBonus(41, game.hero.skillLevels[41][1], 0)) * 30 / 100) {
								a.statusTimers[13] = (short) (150 / (game.hero.skillLevels[41][1] == 4 ? 2 : 1));
							}
							break;
						case 5:
							if (game.randomBelow(100) < (100 - game.levelBonus(41, game.hero.skillLevels[41][1], 0)) * 30 / 100) {
								a.statusTimers[10] = (short) (50 / (game.hero.skillLevels[41][1] == 4 ? 2 : 1));
							}
							break;
						case 6:
							a.attackMode = 4;
							break;
						case 7:
							a.attackMode = 6;
							a.retreating = false;
							break;
						case 8:
							a.attackMode = 1;
							a.retreating = false;
							break;
						case 9:
							a.attackMode = 7;
							a.retreating = false;
							break;
						case 10:
							a.attackMode = 2;
							a.retreating = false;
							break;
						case 11:
							a.attackMode = 3;
							a.retreating = false;
							break;
						case 12:
							a.statusTimers[12] = (short) (50 / (game.hero.skillLevels[41][1] == 4 ? 2 : 1));
							break;
						default:
							break;
						}
					} else if (skillSlot == 14) {
						// Slots 14 to 34 take their level from skill row skillSlot - 14, and the
						// added stat term, where present, uses stats[7] for 14 to 20, stats[8] for
						// 21 to 27 and stats[24] for 28 to 34. For 14: base 100, level 3, stats[7]
						// 50 gives 70 + 36 + 50 = 156.
						a.hp[2] = (int) (a.hp[2] * 0.7 + a.hp[2] * skillLevels[0][1] * 0.12 + stats[7] * 1);
						if (canBeTargeted(a)) {
							a.attackMode = 2;
							a.retreating = false;
						}
						// Timer 13 (the 2% hp drain) is applied with a chance of 50 minus the
						// target's stats[9] percent.
						if (game.randomBelow(100) < 50 - a.stats[9]) {
							a.statusTimers[13] = 150;
						}
						// At hero skill 28 level 4 the hero heals 5% of the damage, at least 1,
						// capped at max hp.
						if (game.hero.skillLevels[28][1] == 4) {
							int heal = a.hp[2] * 5 / 100;
							if (heal < 1) {
								heal = 1;
							}
							game.hero.hp[0] = heal + game.hero.hp[0];
							if (game.hero.hp[0] > game.hero.hp[1]) {
								game.hero.hp[0] = game.hero.hp[1];
							}
						}
					} else if (skillSlot == 15) {
						a.hp[2] = (int) (a.hp[2] * 0.4 + a.hp[2] * skillLevels[1][1] * 0.08 + stats[7] * 0.8);
						if (canBeTargeted(a)) {
							a.attackMode = 3;
							a.retreating = false;
						}
					} else if (skillSlot == 16) {
						a.hp[2] = (int) (a.hp[2] * 1.2 + a.hp[2] * skillLevels[2][1] * 0.08);
						if (state[6] <= 12) {
							if (canBeTargeted(a)) {
								a.attackMode = 2;
								a.retreating = false;
							}
						} else if (canBeTargeted(a)) {
							a.attackMode = 7;
							a.retreating = false;
						}
					} else if (skillSlot == 17) {
						a.hp[2] = (int) (a.hp[2] * 0.75 + a.hp[2] * skillLevels[3][1] * 0.07);
						if (state[6] <= 8) {
							if (canBeTargeted(a)) {
								a.attackMode = 4;
							}
						} else if (state[6] >= 23) {
							if (canBeTargeted(a)) {
								a.attackMode = 5;
								a.retreating = false;
							}
						} else if (canBeTargeted(a)) {
							a.attackMode = 3;
							a.retreating = false;
						}
					} else if (skillSlot == 18) {
						if (game.difficulty == 0) {
							a.hp[2] = (int) (a.hp[2] * 0.55 + skillLevels[4][1] * stats[7] * 0.25);
						} else if (game.difficulty == 1) {
							a.hp[2] = (int) (a.hp[2] * 0.65 + skillLevels[4][1] * stats[7] * 0.25);
						} else {
							a.hp[2] = (int) (a.hp[2] * 0.9 + skillLevels[4][1] * stats[7] * 0.4);
						}
						// Timer 9 chance is (100 - target stats[24]) * 20 / 100 percent: stats[24]
						// 50 gives 10.
						if (game.difficulty == 1 && game.randomBelow(100) < (100 - a.stats[24]) * 20 / 100) {
							a.statusTimers[9] = 20;
						}
					} else if (skillSlot == 19) {
						if (game.difficulty == 0) {
							a.hp[2] = (int) (a.hp[2] * 0.5 + skillLevels[5][1] * stats[7] * 0.2);
						} else if (game.difficulty == 1) {
							a.hp[2] = (int) (a.hp[2] * 1.2 + skillLevels[5][1] * stats[7] * 0.5);
						} else {
							// Difficulty 2 uses integer arithmetic: four times the base plus twice
							// level times stats[7].
							a.hp[2] = a.hp[2] * 4 + skillLevels[5][1] * stats[7] * 2;
						}
						if (game.difficulty == 0 && canBeTargeted(a)) {
							a.attackMode = 4;
						}
						if (game.difficulty == 1 && game.randomBelow(100) < (100 - a.stats[24]) * 30 / 100) {
							a.statusTimers[9] = 20;
						}
					} else if (skillSlot == 20) {
						a.hp[2] = (int) (a.hp[2] * 1.5 + a.hp[2] * skillLevels[6][1] * 0.15 + stats[7] * 5);
						if (canBeTargeted(a)) {
							a.attackMode = 3;
							a.retreating = false;
						}
						if (game.hero.skillLevels[26][1] == 4 && game.randomBelow(100) < 100 - a.stats[9]) {
							a.statusTimers[13] = 150;
						}
					} else if (skillSlot == 28) {
						a.hp[2] = (int) (a.hp[2] * 2.2 + a.hp[2] * skillLevels[14][1] * 0.4 + stats[24] * 4);
						if (game.randomBelow(100) < (100 - a.stats[24]) * 20 / 100) {
							a.statusTimers[9] = 20;
						}
					} else if (skillSlot == 29) {
						a.hp[2] = (int) (a.hp[2] * 0.8 + a.hp[2] * skillLevels[15][1] * 0.12 + stats[24] * 2);
						if (canBeTargeted(a)) {
							a.attackMode = 6;
							a.retreating = false;
						}
					} else if (skillSlot != 30 && skillSlot != 31) {
						if (skillSlot == 32) {
							// On difficulty 1, slot 32 keeps the base damage.
							if (game.difficulty == 0) {
								a.hp[2] = (int) (a.hp[2] * 2 + skillLevels[18][1] * stats[24] * 0.7);
								if (canBeTargeted(a)) {
									a.attackMode = 4;
								}
							} else if (game.difficulty != 1) {
								a.hp[2] = (int) (a.hp[2] * 1.5 + skillLevels[18][1] * stats[24] * 0.5);
							}
						} else if (skillSlot == 33) {
							// Difficulty 0 leaves slot 33 at base damage.
							if (game.difficulty != 0) {
								if (game.difficulty == 1) {
									a.hp[2] = (int) (a.hp[2] * 1 + skillLevels[19][1] * stats[24] * 0.4);
								} else {
									a.hp[2] = (int) (a.hp[2] * 1.6 + skillLevels[19][1] * stats[24] * 0.7);
								}
							}
							if (game.difficulty == 2 && game.randomBelow(100) < (100 - a.stats[24]) * 50 / 100) {
								a.statusTimers[9] = 20;
							}
							if (game.difficulty == 1 && canBeTargeted(a)) {
								a.attackMode = 1;
							}
						} else if (skillSlot == 34) {
							a.hp[2] = (int) (a.hp[2] * 2 + a.hp[2] * skillLevels[20][1] * 0.2 + stats[24] * 4);
						} else if (skillSlot == 21) {
							a.hp[2] = (int) (a.hp[2] * 0.8 + a.hp[2] * skillLevels[7][1] * 0.12 + stats[8]);
							if (state[6] <= 9 && canBeTargeted(a)) {
								a.attackMode = 4;
							}
						} else if (skillSlot == 22) {
							a.hp[2] = (int) (a.hp[2] * 0.6 + a.hp[2] * skillLevels[8][1] * 0.1 + stats[8]);
							if (canBeTargeted(a)) {
								a.attackMode = 4;
							}
						} else if (skillSlot == 23) {
							a.hp[2] = (int) (a.hp[2] * 1 + a.hp[2] * skillLevels[9][1] * 0.12 + stats[8] * 1.5);
							if (canBeTargeted(a)) {
								a.attackMode = 3;
								a.retreating = false;
							}
						} else if (skillSlot == 24) {
							a.hp[2] = (int) (a.hp[2] * 0.8 + a.hp[2] * skillLevels[10][1] * 0.1 + stats[8]);
							if (game.randomBelow(100) < 50 - a.stats[9]) {
								a.statusTimers[13] = 150;
							}
						} else if (skillSlot == 25) {
							if (game.difficulty == 0) {
								a.hp[2] = (int) (a.hp[2] * 1.2 + skillLevels[11][1] * stats[8] * 0.5);
								if (game.randomBelow(100) < (100 - a.stats[24]) * 20 / 100) {
									a.statusTimers[9] = 20;
								}
							} else if (game.difficulty == 1) {
								a.hp[2] = (int) (a.hp[2] * 1.3 + skillLevels[11][1] * stats[8] * 0.5);
							} else {
								a.hp[2] = (int) (a.hp[2] * 1 + skillLevels[11][1] * stats[8] * 0.4);
							}
							if (game.difficulty == 1 && canBeTargeted(a)) {
								a.attackMode = 6;
								a.retreating = false;
							}
						} else if (skillSlot == 26) {
							if (game.difficulty == 0) {
								a.hp[2] = (int) (a.hp[2] * 3.5 + skillLevels[12][1] * stats[8] * 1.5);
								if (game.randomBelow(100) < 30 - a.stats[9]) {
									a.statusTimers[11] = 30;
								}
							} else if (game.difficulty == 1) {
								a.hp[2] = (int) (a.hp[2] * 1.3 + skillLevels[12][1] * stats[8] * 0.5);
							} else {
								a.hp[2] = (int) (a.hp[2] * 1.6 + skillLevels[12][1] * stats[8] * 0.6);
								if (game.randomBelow(100) < (100 - a.stats[24]) * 30 / 100) {
									a.statusTimers[9] = 20;
								}
							}
						} else if (skillSlot == 27) {
							a.hp[2] = (int) (a.hp[2] * (3.0 + skillLevels[13][1] * 0.25) + stats[8] * 3);
							if (game.randomBelow(100) < (100 - a.stats[24]) * 30 / 100) {
								a.statusTimers[11] = 40;
							}
						} else if (skillSlot == 76) {
							// Slot 76 heals the attacker by 2% of max hp per target, capped at
							// max, and mirrors the new hp into hero.statBonus[1], raising
							// statBonus[5] if needed; the target takes base damage.
							hp[0] += hp[1] * 2 / 100;
							if (hp[0] > hp[1]) {
								hp[0] = hp[1];
							}
							game.hero.statBonus[1] = hp[0];
							if (game.hero.statBonus[5] < game.hero.statBonus[1]) {
								game.hero.statBonus[5] = game.hero.statBonus[1];
							}
						} else if (skillSlot != 82) {
							// Slots 79 and 82 deal base damage only; 77 adds knockback mode 6 and
							// 98 sets timer 9 to 40.
							if (skillSlot == 77) {
								if (canBeTargeted(a)) {
									a.attackMode = 6;
									a.retreating = false;
								}
							} else if (skillSlot != 79 && skillSlot == 98) {
								a.statusTimers[9] = 40;
							}
						}
					}
					// An active buff adds 20% after all skill scaling.
					if (buffActive) {
						a.hp[2] = (int) (a.hp[2] + a.hp[2] * 0.2);
					}
					// Kind-1 hits on targets other than state[25] 4 raise the combo and reset its
					// timer to 50.
					if (ownKind == 1 && a.state[25] != 4) {
						game.combo++;
						game.comboTimer = 50;
					}
					// Life steal on basic attacks while hero timer 6 runs: damage times
					// unitStat(8) percent, at least 1, so 300 damage at 5 heals 15.
					if (ownKind == 1 && game.hero.statusTimers[6] > 0 && skillSlot == 3) {
						int heal = a.hp[2] * game.unitStat(8, game.hero) / 100;
						if (heal < 1) {
							heal = 1;
						}
						game.hero.hp[0] = heal + game.hero.hp[0];
						if (game.hero.hp[0] > game.hero.hp[1]) {
							game.hero.hp[0] = game.hero.hp[1];
						}
					}
					// Damage is capped at 99999999, then the hasFeatureC reduction to 10% applies,
					// then the floor of 1, so each landed hit does at least 1 unless a block
					// zeroes it below.
					if (a.hp[2] > 99999999) {
						a.hp[2] = 99999999;
					}
					if (game.host.hasFeatureC && game.hero.defeated2) {
						a.hp[2] = a.hp[2] * 10 / 100;
					}
					if (a.hp[2] < 1) {
						a.hp[2] = 1;
					}
					// A second-digit value of 1 becomes 2 on the first hit.
					if (a.state[39] == 1) {
						a.state[39] = 2;
					}
					// targets busy with a skill or already knocked back keep their animation
					int keepsAction = 0;
					// Actions 14 to 19, 21 to 26, 28 to 33, 75, 76, 81 and 92 qualify, as do
					// action 13 with state[65] 1, charging at modes 5 and up, and retreating; such
					// targets lose timers 9 and 11 instead of being turned.
					if (a.state[10] == 14 || a.state[10] == 15 || a.state[10] == 16 || a.state[10] == 17 || a.state[10] == 18
							|| a.state[10] == 19 || a.state[10] == 28 || a.state[10] == 29 || a.state[10] == 30
							|| a.state[10] == 31 || a.state[10] == 32 || a.state[10] == 33 || a.state[10] == 21
							|| a.state[10] == 22 || a.state[10] == 23 || a.state[10] == 24 || a.state[10] == 25
							|| a.state[10] == 26 || a.state[10] == 75 || a.state[10] == 76 || a.state[10] == 81
							|| a.state[10] == 92 || a.state[10] == 13 && a.state[65] == 1 || a.attackMode >= 5 && a.charging
							|| a.retreating) {
						keepsAction = 1;
						a.statusTimers[9] = 0;
						a.statusTimers[11] = 0;
					}
					if (keepsAction == 0) {
						// Turns the target toward the attacker's position and uses dirs[4] as its
						// new direction.
						a.chooseDirection(dirs, stats[0], stats[1]);
						a.aimDirection = (byte) (a.stats[0] >= stats[0] ? 1 : 3);
						// Uses this unit's blockChance against kind-4 targets: a block zeroes the
						// damage and plays action 94, which chains to the counter action 95.
						if (game.randomBelow(100) < blockChance && targetKind == 4) {
							GameView.logValue("Block!", 0.0F, true);
							a.hp[2] = 0;
							a.setAction(dirs[4], dirs[4], 94, false);
							a.idle = false;
						} else {
							a.setAction(dirs[4], dirs[4], 8, false);
						}
						// Basic-attack status procs: attacker timer 2 gives timer 9 with chance
						// unitStat(6) * (100 - stats[24]) / 100 (40 against 50 gives 20); timer 3
						// or item field 5 gives timer 11; timer 5 or item field 8 gives timer 13
						// with chance unitStat(4) minus stats[9].
						if (statusTimers[2] > 0 && skillSlot == 3 && game.randomBelow(100) < game.unitStat(6, this) * (100 - a.stats[24]) / 100) {
							a.statusTimers[9] = game.buffCodes[2];
						}
						if ((statusTimers[3] > 0 || game.hero.equippedItems[0][4] > 0
								&& game.host.accessSlot(game.host.mapData, game.hero.equippedItems[0][4] + game.hero.equipOffset - 1, 5, 0, null, false) > 0 && ownKind == 1)
								&& skillSlot == 3 && game.randomBelow(100) < game.unitStat(7, this) * (100 - a.stats[24]) / 100) {
							a.statusTimers[11] = game.buffCodes[0];
						}
						if ((statusTimers[5] > 0 || game.hero.equippedItems[0][4] > 0
								&& game.host.accessSlot(game.host.mapData, game.hero.equippedItems[0][4] + game.hero.equipOffset - 1, 8, 0, null, false) > 0 && ownKind == 1)
								&& skillSlot == 3 && game.randomBelow(100) < game.unitStat(4, this) - a.stats[9]) {
							a.statusTimers[13] = 150;
						}
						// Clears the target's pending count state[42], so action 6 ends to idle
						// instead of holding in action 9.
						a.state[42] = 0;
					}
					// Before subtracting, records the target's hp as the trailing value
					// statBonus[5] for a large-bar target, unless a large bar is already up.
					if (a.state[13] > 1 && (a.state[25] == 3 || a.state[25] == 5) && !game.hero.hasPopup) {
						game.hero.statBonus[5] = a.hp[0];
					}
					// hp stops at 0; a target brought to 0 restarts action 8, whose handler then
					// sends it to action 5 or 93.
					a.hp[0] -= a.hp[2];
					if (a.hp[0] <= 0) {
						a.hp[0] = 0;
						a.state[42] = 0;
						a.setAction(dirs[4], dirs[4], 8, false);
					}
					// Units with state[13] above 1 update the popup: state[25] 1 or 2 show a small
					// bar with the name for hero.energyRegen ticks, 3 or 5 the hero-wide large bar
					// for hero.energyMax ticks. Level, class value and second digit go to
					// statBonus[2..4].
					if (a.state[13] > 1) {
						String[] strings = { "" };
						game.host.accessSlot(game.host.monsterData, a.spriteIndex, 0, 0, strings, false);
						if (a.state[25] == 2 || a.state[25] == 1) {
							game.hero.popupTimer = game.hero.energyRegen;
							a.popupTimer = game.hero.energyRegen;
							a.popupText = strings[0];
						}
						if (a.state[25] == 3 || a.state[25] == 5) {
							a.popupTimer = game.hero.energyMax;
							game.hero.hasPopup = true;
							game.hero.statBonus[0] = a.hp[1];
							game.hero.statBonus[1] = a.hp[0];
							game.hero.title = strings[0];
						}
						game.hero.statBonus[2] = a.stats[25];
						game.hero.statBonus[3] = a.state[13];
						game.hero.statBonus[4] = a.state[24];
					}
					// Remembers the class value of the last attacker; setAction clears it to -1.
					a.state[41] = state[13];
					if (a.state[25] != 4) {
						// The lifetime is the length of row 1 of the critical or normal number
						// sprite set, and drawOverlays plays that row as the lifetime counts down.
						int[] entry = { a.hp[2],
								damageScale > 100 ? (short) ((short[]) game.host.spareSprites.elementAt(1)).length
										: (short) ((short[]) game.host.iconSprites.elementAt(1)).length,
								damageScale };
						a.damageTexts.addElement(entry);
					}
					// Critical hits start hit-effect group 1 row 0 and flag game.specialAttack;
					// takeTurn clears the flag on that effect's first countdown step.
					if (damageScale > 100) {
						game.specialAttack = true;
						a.state[43] = (byte) game.host.tileGroups[game.levelStats[0][1]][0].length;
						a.state[45] = 4;
					} else {
						a.state[43] = (byte) game.host.tileGroups[game.levelStats[0][0]][0].length;
						a.state[45] = 0;
						a.rowIndex = (byte) game.randomBelow(4);
					}
				}
			}
		}
	}

	/**
	 * Always false in this class; action 11 ends the tick early when it returns true, and action
	 * 18 on difficulty 0 calls it each tick. Subclasses can override it.
	 */
	boolean canUseSkill(int skill_id, byte tar_type) {
		return false;
	}

	boolean canReach(int x, int y) {
		// Only units with a script (state[8] > 0) that are of nonzero kind or frameless can answer
		// true, and then only when turnController finds an event of type x in the script's map
		// layer.
		if (((flags >> 4 & 63) > 0 || frames == null) && state[8] > 0) {
			return game.turnController.containsEventType(game.mapLayerA[state[8]], x,
					game.tileValue(-1, state[8], 0, false));
		} else {
			return false;
		}
	}

	/**
	 * A hit lands unless the roll is below the target's stat 3: stat 3 of 15 turns rolls 0 to 14
	 * into dodges.
	 */
	boolean rollHit(Unit target) {
		return game.randomBelow(100) >= game.unitStat(3, target);
	}


	/**
	 * Tests whether the body box overlaps rect. Framed units use bounds from loadData mode 2 and
	 * are skipped while inactive; frameless units use half of mapFlags[10] and [11] plus 2 on each
	 * side, so 32 gives x offsets -18 to 18. Offsets are added to the point toGridPoint returns
	 * for the unit's position.
	 */
	boolean hitsRect(short[] rect) {
		short[] ints = new short[4];
		int x1 = bounds[0];
		int y1 = bounds[1];
		int x2 = bounds[2];
		int y2 = bounds[3];

		if (frames == null) {
			x1 = -((game.mapFlags[10] >> 1) + 2);
			y1 = -((game.mapFlags[11] >> 1) + 2);
			x2 = (game.mapFlags[10] >> 1) + 2;
			y2 = (game.mapFlags[11] >> 1) + 2;
		} else {
			if (isInactive(false)) {
				return false;
			}
		}
		short[] intm = game.toGridPoint((int) stats[0], (int) stats[1], null, false);
		ints[0] = (short) (x1 + intm[0]);
		ints[1] = (short) (y1 + intm[1]);
		ints[2] = (short) (x2 + intm[0]);
		ints[3] = (short) (y2 + intm[1]);

		return GameView.intersectRect(rect, ints);
	}

	/**
	 * Mirrors a hit box around the unit's x when facing is 0; facing 1 returns ints unchanged.
	 * With add false, box index of hitBoxes becomes absolute with its edges swapped: x -10..40 at
	 * x 100 becomes 60..110. With add true, ints is already absolute and each x becomes 2*x0 - x:
	 * 120..150 at 100 becomes 50..80; callers pass index 0, as ints holds one box.
	 */
	public short[] getHitBox(short[] ints, int index, boolean add) {
		short[] tempInts;
		if (facing == 0) {
			if (!add) {
				ints[2] = (short) (-hitBoxes[index * 4 + 0] + stats[0]);
				ints[1] = (short) (hitBoxes[index * 4 + 1] + stats[1]);
				ints[0] = (short) (-hitBoxes[index * 4 + 2] + stats[0]);
				ints[3] = (short) (hitBoxes[index * 4 + 3] + stats[1]);
			} else {
				tempInts = (short[]) ints.clone();
				ints[2] = (short) (-tempInts[index * 4 + 0] + stats[0] * 2);
				ints[1] = (short) (tempInts[index * 4 + 1]);
				ints[0] = (short) (-tempInts[index * 4 + 2] + stats[0] * 2);
				ints[3] = (short) (tempInts[index * 4 + 3]);
			}
		}
		return ints;
	}

	/**
	 * Team 0 for kinds 0, 1 and 45 and up, team 1 otherwise, so kind 5 is team 1; attackEnemies
	 * only hits units of the other team.
	 */
	int getTeam() {
		int ownKind = this.flags >> 4 & 63;
		return ownKind <= 1 || ownKind >= 45 ? 0 : 1;
	}

	/**
	 * Loads a unit's full data from monsterData template templateId when levelUp is false, or
	 * applies one level of growth from levelTable when true. level is stored in stats[25] first in
	 * both cases; frameless units and kind 50 are skipped.
	 */
	void loadLevel(int level, int templateId, int unused, boolean levelUp) {
		if (this.frames == null || (this.flags >> 4 & 63) == 50) {
			return;
		}
		this.stats[25] = (short) level;
		if (!levelUp) {
			// A level of 0 or less becomes the hero's level plus randomBelow(5) - 1, clamped to
			// 1..99; a positive level is kept as given.
			if (this.stats[25] <= 0) {
				this.stats[25] = game.hero.stats[25];
				this.stats[25] += game.randomBelow(5) - 1;
				if (this.stats[25] < 1) {
					this.stats[25] = 1;
				} else if (this.stats[25] > 99) {
					this.stats[25] = 99;
				}
			}
			this.spriteIndex = (short) templateId;
			this.state[74] = (byte) game.host.accessSlot(game.host.monsterData, templateId, 11, 0, null, false);
			this.state[75] = (byte) game.host.accessSlot(game.host.monsterData, templateId, 12, 0, null, false);
			this.state[31] = this.state[75];
			this.state[22] = (byte) game.host.accessSlot(game.host.monsterData, templateId, 13, 0, null, false);
			this.state[32] = this.state[22];
			this.state[30] = 0;
			// state[13] == 1 units read eight equipment item ids from fields 14 to 21; stored
			// bytes come back signed, so negatives get 256 added (-56 becomes 200).
			if (this.state[13] == 1) {
				for (int b = 0; b < 8; ++b) {
					this.stats[b + 15] = (short) game.host.accessSlot(game.host.monsterData, templateId, b + 14, 0, null, false);
					if (this.stats[b + 15] < 0) {
						this.stats[b + 15] += 256;
					}
				}
			} else {
				// Other units get drop data: stats[15] from field 3 and stats[20] from field 30
				// with fixed values 5 and 50 in state[49], state[14] and state[19], and four
				// entries of type, amount and chance from fields 14+3b, 15+3b and 16+3b.
				this.state[49] = 5;
				this.state[14] = 50;
				this.stats[15] = (short) game.host.accessSlot(game.host.monsterData, templateId, 3, 0, null, false);
				this.state[54] = 0;
				this.state[19] = 50;
				this.stats[20] = (short) game.host.accessSlot(game.host.monsterData, templateId, 30, 0, null, false);
				for (int b = 0; b < 4; ++b) {
					byte type = (byte) game.host.accessSlot(game.host.monsterData, templateId, b * 3 + 14, 0, null, false);
					int amount = (short) game.host.accessSlot(game.host.monsterData, templateId, b * 3 + 15, 0, null, false);
					if (amount < 0) {
						amount += 256;
						amount = (short) amount;
					}
					byte chance = (byte) game.host.accessSlot(game.host.monsterData, templateId, b * 3 + 16, 0, null, false);
					this.state[b + 50] = type;
					this.state[b + 15] = chance;
					this.stats[b + 16] = (short) amount;
				}
				// With hero skill 40 at level 4, one of the four drops picked by randomBelow(4) is
				// copied over the field-30 slot (state[54], state[19], stats[20]).
				if (game.hero.skillLevels[40][1] == 4) {
					int n = game.randomBelow(4);
					byte type = (byte) game.host.accessSlot(game.host.monsterData, templateId, n * 3 + 14, 0, null, false);
					int amount = (short) game.host.accessSlot(game.host.monsterData, templateId, n * 3 + 15, 0, null, false);
					if (amount < 0) {
						amount += 256;
						amount = (short) amount;
					}
					byte chance = (byte) game.host.accessSlot(game.host.monsterData, templateId, n * 3 + 16, 0, null, false);
					this.state[54] = type;
					this.state[19] = chance;
					this.stats[20] = (short) amount;
				}
			}
			short code = (short) game.host.accessSlot(game.host.monsterData, templateId, 1, 0, null, false);
			int div = 1000;
			for (int b = 0; b < 4; ++b) {
				this.state[b + 23] = (byte) (code / div);
				code -= this.state[b + 23] * div;
				div /= 10;
			}
			this.state[39] = this.state[24];
			String[] n4 = { "" };
			game.host.accessSlot(game.host.monsterData, templateId, 28, 0, n4, false);
			// Field 28 holds five '%' sections of '/' lists indexed by drop: section 0 gives
			// dropData ids whose own '%' fields fill bytes 0 and 5 to 17, sections 1 to 4 fill
			// bytes 1 to 4, and bytes 18 to 31 are 0 except byte 20, which is -1.
			if (!n4[0].equals("")) {
				n4 = GameView.splitLines(n4[0], '%');
				String[] string = GameView.splitLines(n4[0], '/');
				String[] string2 = GameView.splitLines(n4[1], '/');
				String[] string3 = GameView.splitLines(n4[2], '/');
				String[] string4 = GameView.splitLines(n4[3], '/');
				String[] string5 = GameView.splitLines(n4[4], '/');
				String[] entry = { "" };
				this.drops = new byte[string.length][32];
				for (int b = 0; b < string.length; ++b) {
					game.host.accessSlot(game.host.dropData, Integer.parseInt(string[b]), 0, 0, entry, false);
					entry = GameView.splitLines(entry[0], '%');
					this.drops[b][0] = (byte) Integer.parseInt(entry[0]);
					this.drops[b][1] = (byte) Integer.parseInt(string2[b]);
					this.drops[b][2] = (byte) Integer.parseInt(string3[b]);
					this.drops[b][3] = (byte) Integer.parseInt(string4[b]);
					this.drops[b][4] = (byte) Integer.parseInt(string5[b]);
					this.drops[b][5] = (byte) Integer.parseInt(entry[1]);
					this.drops[b][6] = (byte) Integer.parseInt(entry[2]);
					this.drops[b][7] = (byte) Integer.parseInt(entry[3]);
					this.drops[b][8] = (byte) Integer.parseInt(entry[4]);
					this.drops[b][9] = (byte) Integer.parseInt(entry[5]);
					this.drops[b][10] = (byte) Integer.parseInt(entry[6]);
					this.drops[b][11] = (byte) Integer.parseInt(entry[7]);
					this.drops[b][12] = (byte) Integer.parseInt(entry[8]);
					this.drops[b][13] = (byte) Integer.parseInt(entry[9]);
					this.drops[b][14] = (byte) Integer.parseInt(entry[10]);
					this.drops[b][15] = (byte) Integer.parseInt(entry[11]);
					this.drops[b][16] = (byte) Integer.parseInt(entry[12]);
					this.drops[b][17] = (byte) Integer.parseInt(entry[13]);
					this.drops[b][18] = 0;
					this.drops[b][19] = 0;
					this.drops[b][20] = -1;
					this.drops[b][21] = 0;
					this.drops[b][22] = 0;
					this.drops[b][23] = 0;
					this.drops[b][24] = 0;
					this.drops[b][25] = 0;
					this.drops[b][26] = 0;
					this.drops[b][27] = 0;
					this.drops[b][28] = 0;
					this.drops[b][29] = 0;
					this.drops[b][30] = 0;
					this.drops[b][31] = 0;
				}
			}
			n4[0] = "";
			game.host.accessSlot(game.host.monsterData, templateId, 29, 0, n4, false);
			// Field 29 reads as ids, '%', levels; each listed skill row gets its level, the
			// spawner.reserved value, skillData field 1, and the field-4 cost in both slots 2 and
			// 4.
			if (!n4[0].equals("")) {
				String[] parts = GameView.splitLines(n4[0], '%');
				String[] skillIds = GameView.splitLines(parts[0], '/');
				String[] skillValues = GameView.splitLines(parts[1], '/');
				for (int n5 = 0; n5 < skillIds.length; n5++) {
					byte skill = (byte) Integer.parseInt(skillIds[n5]);
					this.skillLevels[skill][0] = this.spawner.reserved(skill);
					this.skillLevels[skill][1] = (byte) Integer.parseInt(skillValues[n5]);
					this.skillLevels[skill][3] = (byte) game.host.accessSlot(game.host.skillData, skill, 1, 0, null, false);
					byte cost = (byte) game.host.accessSlot(game.host.skillData, skill, 4, 0, null, false);
					byte[] byArray = this.skillLevels[skill];
					this.skillLevels[skill][2] = cost;
					byArray[4] = cost;
				}
			}
			// Field 2 is max hp; fields 3 to 6 go to stats[6..9], and for state[13] == 1 fields 4
			// to 6 are also copied into hero.buttonXs[0..2].
			for (int b = 0; b < 5; ++b) {
				if (b == 0) {
					this.hp[1] = game.host.accessSlot(game.host.monsterData, templateId, b + 2, 0, null, false);
				} else {
					this.stats[b + 5] = (short) game.host.accessSlot(game.host.monsterData, templateId, b + 2, 0, null, false);
					if (this.state[13] == 1 && b > 1) {
						game.hero.buttonXs[b - 2] = (short) game.host.accessSlot(game.host.monsterData, templateId, b + 2, 0, null, false);
					}
				}
			}
			this.stats[24] = (short) game.host.accessSlot(game.host.monsterData, templateId, 7, 0, null, false);
			if (this.state[13] == 1) {
				game.hero.buttonXs[3] = this.stats[24];
			}
			this.stats[10] = (short) game.host.accessSlot(game.host.monsterData, templateId, 8, 0, null, false);
			this.stats[12] = (short) game.host.accessSlot(game.host.monsterData, templateId, 10, 0, null, false);
			if (this.state[13] == 1) {
				// Rebuilds the hero's equipment rows from the ids in hero.stats[15..]; item ids
				// are 1-based, so itemData is indexed by id - 1.
				for (int b = 0; b < game.hero.equippedItems.length; ++b) {
					game.hero.equippedItems[b][0] = game.hero.stats[b + 15];
					game.hero.equippedItems[b][1] = 0;
					game.hero.equippedItems[b][2] = 1;
					game.hero.equippedItems[b][3] = (short) game.host.accessSlot(game.host.itemData, game.hero.stats[b + 15] - 1, 1, 0, null, false);
					game.hero.equippedItems[b][4] = 0;
					game.hero.equippedItems[b][5] = 0;
					game.hero.equippedItems[b][6] = 0;
					game.hero.equippedItems[b][7] = 0;
					game.hero.equippedItems[b][8] = 0;
					game.hero.equippedItems[b][9] = 0;
					game.hero.equippedItems[b][10] = (short) game.host.accessSlot(game.host.itemData, game.hero.stats[b + 15] - 1, 14, 0, null, false);
					game.hero.equippedItems[b][11] = (short) game.host.accessSlot(game.host.itemData, game.hero.stats[b + 15] - 1, 22, 0, null, false);
					game.hero.equippedItems[b][12] = (short) game.host.accessSlot(game.host.itemData, game.hero.stats[b + 15] - 1, 23, 0, null, false);
				}
				// equipment bonuses
				for (int b = 0; b < 8; ++b) {
					if (this.stats[b + 15] != 0) {
						short statMask = (short) game.host.accessSlot(game.host.itemData, this.stats[b + 15] - 1, 2, 0, null, false);
						short armor = (short) game.host.accessSlot(game.host.itemData, this.stats[b + 15] - 1, 7, 0, null, false);
						this.stats[12] = (short) (armor + this.stats[12]);
						short extra = (short) game.host.accessSlot(game.host.itemData, this.stats[b + 15] - 1, 6, 0, null, false);
						this.stats[23] = (short) (extra + this.stats[23]);
						byte valueIndex = 0;
						if (statMask > 0) {
							for (int bit = 0; bit < 6; bit++) {
								if ((statMask >> bit & 1) == 1) {
									short value = (short) game.host.accessSlot(game.host.itemData, this.stats[b + 15] - 1, valueIndex + 3, 0, null,
											false);
									// Bit 5 also adds ten times the value to hero stats[6]; bit 0
									// raises max hp by the value and bit 4 by ten times it.
									if (bit == 5) {
										game.hero.stats[24] += value;
										game.hero.stats[6] = (short) (value * 10 + game.hero.stats[6]);
									} else {
										this.stats[bit + 5] += value;
										if (bit == 0) {
											this.hp[1] += value;
										}
										if (bit == 4) {
											this.hp[1] = value * 10 + this.hp[1];
										}
									}
									valueIndex++;
								}
							}
						}
						// The field-8 mask adds values from field 9 onward into
						// statusTimers[0..7], one field per set bit.
						short statusMask = (short) game.host.accessSlot(game.host.itemData, this.stats[b + 15] - 1, 8, 0, null, false);
						if (statusMask > 0) {
							byte statusIndex = 0;
							for (int bit = 0; bit < 8; bit++) {
								if ((statusMask >> bit & 1) == 1) {
									short value = (short) game.host.accessSlot(game.host.itemData, this.stats[b + 15] - 1, statusIndex + 9, 0, null,
											false);
									this.statusTimers[bit] = (short) (value + this.statusTimers[bit]);
									statusIndex++;
								}
							}
						}
					}
				}
				// set bonuses
				byte set1 = 0;
				byte set2 = 0;
				byte set3 = 0;
				byte set4 = 0;
				// Set bonuses: each distinct set id (field 17) among the eight items is handled
				// once, tracked in set1 to set4; when at least field 16 items share it, every
				// member adds its field-18 masked values (fields 19 onward) to statusTimers[0..7].
				// Three items of a set needing two all grant their bonuses.
				for (int i = 0; i < 8; i++) {
					byte setId = (byte) game.host.accessSlot(game.host.itemData, this.stats[i + 15] - 1, 17, 0, null, false);
					byte needed = (byte) game.host.accessSlot(game.host.itemData, this.stats[i + 15] - 1, 16, 0, null, false);
					if (setId > 0 && set1 != setId && set2 != setId && set3 != setId && set4 != setId) {
						if (set1 == 0) {
							set1 = setId;
						} else if (set2 == 0) {
							set2 = setId;
						} else if (set3 == 0) {
							set3 = setId;
						} else if (set4 == 0) {
							set4 = setId;
						}
						byte count = 0;
						for (int j = 0; j < 8; j++) {
							count = game.host.accessSlot(game.host.itemData, this.stats[j + 15] - 1, 17, 0, null, false) == setId
									? (byte) (count + 1) : count;
						}
						if (count >= needed) {
							for (int k = 0; k < 8; k++) {
								if (game.host.accessSlot(game.host.itemData, this.stats[k + 15] - 1, 17, 0, null, false) == setId) {
									short mask = (short) game.host.accessSlot(game.host.itemData, this.stats[k + 15] - 1, 18, 0, null, false);
									if (mask > 0) {
										byte valueIndex = 0;
										for (int m = 0; m < 8; m++) {
											if ((mask >> m & 1) == 1) {
												short value = (short) game.host.accessSlot(game.host.itemData, this.stats[k + 15] - 1, valueIndex + 19,
														0, null, false);
												this.statusTimers[m] = (short) (value + this.statusTimers[m]);
												valueIndex++;
											}
										}
									}
								}
							}
						}
					}
				}
			} else {
				// Only non-hero units read stats[11] from field 9.
				this.stats[11] = (short) game.host.accessSlot(game.host.monsterData, templateId, 9, 0, null, false);
			}
			// stats[14] is the experience awarded in takeTurn's action 5; hp and stats[4] then
			// start full.
			this.stats[14] = (short) game.host.accessSlot(game.host.monsterData, templateId, 26, 0, null, false);
			this.rank = (byte) game.host.accessSlot(game.host.monsterData, templateId, 27, 0, null, false);
			this.hp[0] = this.hp[1];
			this.stats[4] = this.stats[6];
			return;
		}
		// Level-up path: levels above 99 are clamped with no growth; otherwise achievements 10-15
		// are checked and the levelTable row for the difficulty adds max hp ([4]) and stats[6]
		// ([5]), refills both, and raises hero stats 7, 8, 9 and 24 and buttonXs[0..3] by [0] to
		// [3].
		if (this.stats[25] > 99) {
			this.stats[25] = 99;
		} else {
			game.checkAchievement(10, true);
			game.checkAchievement(11, true);
			game.checkAchievement(12, true);
			game.checkAchievement(13, true);
			game.checkAchievement(14, true);
			game.checkAchievement(15, true);
			this.hp[1] += game.levelTable[game.difficulty][4];
			this.stats[6] += game.levelTable[game.difficulty][5];
			this.hp[0] = this.hp[1];
			this.stats[4] = this.stats[6];
			game.hero.stats[7] += game.levelTable[game.difficulty][0];
			game.hero.stats[8] += game.levelTable[game.difficulty][1];
			game.hero.stats[9] += game.levelTable[game.difficulty][2];
			game.hero.stats[24] += game.levelTable[game.difficulty][3];
			game.hero.buttonXs[0] += game.levelTable[game.difficulty][0];
			game.hero.buttonXs[1] += game.levelTable[game.difficulty][1];
			game.hero.buttonXs[2] += game.levelTable[game.difficulty][2];
			game.hero.buttonXs[3] += game.levelTable[game.difficulty][3];
		}
	}

	/**
	 * Draws, for visible extended units, the hit effect counted down in state[43] and the numbers
	 * in damageTexts.
	 */
	void drawOverlays(CanvasPainter imageObject, short[] rect) {
		if (this.state[7] >= 0) {
			int x = this.stats[0] + game.viewBounds[6];
			int y = this.stats[1] + game.viewBounds[7];
			if (this.state.length > 14) {
				if (this.state[43] > 0 && this.state[25] != 4) {
					int group;
					byte row;
					// state[45] picks the effect: 0 uses group 0 with the random rowIndex, 4 group
					// 1 row 0 (critical hits), 5 group 1 row 1, anything else group 0 row 0.
					if (this.state[45] == 0) {
						row = this.rowIndex;
						group = 0;
					} else if (this.state[45] == 4) {
						group = 1;
						row = 0;
					} else if (this.state[45] == 5) {
						group = 1;
						row = 1;
					} else {
						group = 0;
						row = 0;
					}
					game.host.drawShortSprite(imageObject, game.host.tileGroups[game.levelStats[0][group]][row], x, y - 5,
							game.host.tileGroups[game.levelStats[0][group]][row].length - this.state[43], -1, rect, false, -1, 10);
					// On the first frame of a critical effect on a unit other than the hero, the
					// hero's hitFlash is set to 10.
					if (group == 1 && this != game.hero && this.state[43] == game.host.tileGroups[game.levelStats[0][1]][0].length) {
						game.hero.hitFlash = 10;
					}
				}
				if (this.damageTexts != null) {
					for (int index = 0; index < this.damageTexts.size(); ++index) {
						int[] nArray = (int[]) this.damageTexts.elementAt(index);
						// A zero-damage entry from a block shows group 1 row 3 instead of a
						// number; critical entries use spareSprites, others iconSprites.
						if (nArray[0] == 0) {
							game.host.drawShortSprite(imageObject, game.host.tileGroups[game.levelStats[0][1]][3], x, y - 5,
									game.host.tileGroups[game.levelStats[0][1]][3].length - this.state[43], -1, rect, false, -1, 10);
						} else if (nArray[2] > 100) {
							game.host.drawStringSprites(imageObject, game.host.spareSprites, x, y - this.height / 2,
									((short[]) game.host.spareSprites.elementAt(1)).length - nArray[1], String.valueOf(nArray[0]), rect);
						} else {
							game.host.drawStringSprites(imageObject, game.host.iconSprites, x, y - this.height / 2,
									((short[]) game.host.iconSprites.elementAt(1)).length - nArray[1], String.valueOf(nArray[0]), rect);
						}
					}
				}
			}
		}
	}

	/**
	 * Starts the unit's script with event x_index: turnController runs it at once, and if it stops
	 * before the end of the script's event layer it is queued on messageQueue with exitTarget 4
	 * and flag bit 19 set. Returns what executeEvents reported; a negative x_index, no script, or
	 * a framed kind-0 unit returns false.
	 */
	boolean attackAt(int x_index) {
		boolean handled = false;
		int ownKind = (flags >> 4) & 63;
		if (x_index >= 0) {
			if ((ownKind > 0 || frames == null) && state[8] > 0) {
				EventScriptRunner script = new EventScriptRunner(state[8], x_index, game.tileValue(-1, state[8], 0, false), this);
				handled = game.turnController.executeEvents(script);
				if (script != null && game.mapLayerA[state[8]] != null && script.eventIndex != game.mapLayerA[state[8]].length) {
					game.messageQueue.addElement(script);
					game.host.exitTarget = 4;
					game.bitField(0, 19, true);
				}
			}
		} else {
			handled = false;
		}
		return handled;
	}

	// Advances timers and animation by one tick and runs the current action; returns true when the turn must wait
	boolean takeTurn(int advanceTick, int way) {
		// Two phases: the animation clock and timers move for visible framed units, then the
		// handler for action state[10] runs. loopEnded is 1 on the tick the row wrapped back to
		// frame 0, which most handlers use to chain to the next action; advanced is passed to
		// update.
		int ownKind = flags >> 4 & 63;
		int loopEnded = 0;
		boolean advanced;
		if (state[7] >= 0 && frames != null) {
			tick++;
			// The byte tick wraps at 126 and is reset to 0 whenever a frame advances, so a divisor
			// d advances one frame every d ticks; handlers test divisor < 2 || tick % divisor == 0
			// to act only on the tick a frame advanced.
			tick %= 126;
			// Kind 50 keeps the divisor from flags bits 0-3 and skips all timer work; other kinds
			// use state[75] * speedScale.
			int divisor = flags & 0xf;
			if (ownKind != 50) {
				if (state[43] > 0) {
					state[43]--;
					// The first countdown step of a critical hit effect sets the map view's timer
					// to 3 and clears specialAttack.
					if (state[45] == 4 && state[43] == game.host.tileGroups[game.levelStats[0][1]][0].length - 1) {
						game.mapView.timer = 3;
						game.mapView.flags2 = 0;
						game.specialAttack = false;
					}
				}
				if (state[47] > 0) {
					state[47]--;
				}
				if (state[48] > 0) {
					state[48]--;
				}
				if (popupTimer > 0) {
					popupTimer--;
					if (popupTimer == 0 && (state[25] == 3 || state[25] == 5)) {
						game.hero.hasPopup = false;
					}
				}
				// Trailing bar: statBonus[5] closes 1/40 of its gap to statBonus[1] and snaps once
				// within 50, so 1000 against 200 first drops to 980. Every unit not of kind 50
				// runs this on its tick, so more units close the gap faster.
				if (game.hero.statBonus[5] > game.hero.statBonus[1]) {
					game.hero.statBonus[5] -= (game.hero.statBonus[5] - game.hero.statBonus[1]) / 40;
					if (game.hero.statBonus[5] <= game.hero.statBonus[1] + 50) {
						game.hero.statBonus[5] = game.hero.statBonus[1];
					}
				}
				// Timer 13 drains 2% of max hp whenever game.statSlots[0] is a multiple of 60, so
				// 500 max hp loses 10. A unit drained to 0 dies through action 5, or goes to
				// action 93 if it is kind 5 and not yet exited.
				if (game.statSlots[0] % 60 == 0 && statusTimers[13] > 0) {
					hp[0] -= hp[1] * 2 / 100;
					if (hp[0] <= 0) {
						hp[0] = 0;
						if (ownKind == 5 && !exited) {
							setAction(state[9], state[11], 93, false);
						} else {
							state[46] = 7;
							// defeated is static, so this sets one flag shared by every unit;
							// action 5's loop end clears it.
							defeated = true;
							setAction(state[9], state[11], 5, false);
						}
					}
					if (state[25] == 3 || state[25] == 5) {
						game.hero.statBonus[1] = hp[0];
					}
				}
				// Every second statSlots step timers 8-13 count down: timer 8 halves the frame
				// divisor, 10 halves and 12 zeroes the move step state[22], and when any of those
				// three ends both values are restored from state[31] and state[32].
				if (game.statSlots[0] % 2 == 0) {
					for (int i = 0; i < 6; i++) {
						if (statusTimers[i + 8] > 0) {
							if (i == 0) {
								state[75] = (byte) (state[31] / 2);
								state[22] = state[32];
							} else if (i == 2) {
								state[22] = (byte) (state[32] / 2);
							} else if (i == 4) {
								state[22] = 0;
							}
							statusTimers[i + 8]--;
							if (statusTimers[i + 8] <= 0 && (i == 0 || i == 2 || i == 4)) {
								state[75] = state[31];
								state[22] = state[32];
							}
						}
					}
					if (moveDelay > 0) {
						moveDelay--;
						if (moveDelay <= 0) {
							moveDelay = 0;
						}
					}
					if (hitTimer > 0) {
						hitTimer--;
						if (hitTimer <= 0) {
							hitTimer = 0;
						}
					}
					if (slowTimer > 0) {
						slowTimer--;
						if (slowTimer <= 0) {
							slowTimer = 0;
						}
					}
					if (buffActive && buffCharges > 0 && buffDuration > 0) {
						buffCharges--;
						buffDuration--;
						if (buffDuration <= 0) {
							buffCharges = 0;
							buffDuration = 0;
							buffActive = false;
						}
						if (buffCharges <= 0 && buffDuration > 0) {
							if (stats[4] >= game.host.accessSlot(game.host.skillData, 0, 3, 0, null, false)) {
								buffCharges = 50;
								stats[4] -= game.host.accessSlot(game.host.skillData, 0, 3, 0, null, false);
							} else {
								buffCharges = 0;
								buffDuration = 0;
								buffActive = false;
							}
						}
					}
				}
				// Each damage number loses one lifetime step per tick; removal steps i back so the
				// following entry is not skipped.
				if (damageTexts != null && damageTexts.size() != 0) {
					for (int i = 0; i < damageTexts.size(); i++) {
						int[] entry = (int[]) damageTexts.elementAt(i);
						if (entry[1] > 0) {
							entry[1]--;
							if (entry[1] <= 0) {
								damageTexts.removeElementAt(i);
								i--;
							}
						}
					}
				}
				divisor = state[75] * speedScale;
			}
			// A divisor of 0 or 1 advances a frame every tick.
			if (divisor < 2 || tick % divisor == 0) {
				tick = 0;
				int length = frames[state[7]].length;
				// Overlay frames longer than the row extend the animation; indices past the row
				// are clamped when drawn.
				int frameCount = overlayFrames != null && length < overlayFrames.length ? overlayFrames.length : length;
				int ended;
				if (state[6] + 1 < frameCount) {
					// frozenTimer is consumed before the freeze check, so a timer of 1 lifts the
					// freeze at this same advance.
					if (frozenTimer > 0) {
						frozenTimer--;
						if (frozenTimer <= 0) {
							frozenTimer = 0;
							frozen = false;
						}
					}
					if (!frozen) {
						state[6]++;
					}
					ended = 0;
				} else if (!game.waitingInput) {
					state[6] = 0;
					ended = 1;
				} else {
					acted = true;
					ended = 0;
				}
				// Mode 0 refreshes speedScale for the new frame and clears the hit boxes.
				if (state[6] < frames[state[7]].length) {
					loadData(state[7], state[6], 0);
				}
				// Haste counts down on frame advances and restores the baseline step when done.
				if (hasteTimer > 0) {
					hasteTimer--;
					if (hasteTimer == 0) {
						state[22] = state[32];
					}
				}
				game.redrawFlags |= 1;
				loopEnded = ended;
				advanced = true;
			} else {
				advanced = false;
			}
		} else {
			advanced = false;
		}
		// Most handlers clear advanced, so update sees true only for actions 0, 1, 4, 7 and
		// unlisted ones.
		switch (state[10]) {
		case 0:
			// state[4] is a plain countdown decremented by actions 0, 3 and 7.
			if (state[4] > 0) {
				state[4]--;
			}
			if (loopEnded != 0) {
				// Units of kind 0 or 1 ask the controller for their next step only when state[13]
				// is 46; other kinds do so on every loop end.
				if (ownKind <= 1) {
					if (state[13] == 46) {
						controller.stepActor(this, 0, 0, ownKind);
					}
				} else {
					controller.stepActor(this, 0, 0, ownKind);
				}
				acted = true;
			}
			break;
		case 1:
			// The first waypoint of path, or else the target cell state[27], state[28], sets the
			// direction; the unit then tries to step state[22] pixels that way and checks for
			// blockers.
			if (frames != null) {
				byte[] dirs = new byte[5];
				short[] target = new short[2];
				int blocked = 0;
				byte moveFlags;
				waypointDone: {
					noTarget: {
						if (path != null && path.size() > 0) {
							short[] waypoint = (short[]) path.firstElement();
							game.toIsoPoint(waypoint[0], waypoint[1], target);
							// A waypoint counts as reached when both screen axes are within one
							// step; it is removed and the next tick steers to the following one.
							if (Math.abs(stats[0] - target[0]) <= state[22] && Math.abs(stats[1] - target[1]) <= state[22]) {
								path.removeElement(waypoint);
							} else {
								chooseDirection(dirs, target[0], target[1]);
								state[9] = dirs[0];
								if (ordered) {
									if (dirs[0] == 1) {
										facing = 1;
									} else if (dirs[0] == 3) {
										facing = 0;
									}
									state[7] = (byte) (facing + directionOffset);
								} else {
									if (dirs[0] == 1) {
										facing = 1;
									} else if (dirs[0] == 3) {
										facing = 0;
									}
									state[7] = 1;
								}
								state[11] = (byte) facing;
								game.turnController.checkStuck(this);
							}
							// Path finished: kind-1 units end in action 12 if ordered, else action
							// 0 with direction state[9] % 4; moveFlags 1 tells the controller the
							// move completed.
							if (path.size() == 0) {
								if (ownKind == 1) {
									if (ordered) {
										ordered = false;
										setAction(state[9], state[11], 12, false);
									} else {
										setAction(state[9] % 4, state[11], 0, false);
									}
								}
								state[40] = 0;
								moveFlags = 1;
								break waypointDone;
							}
						} else {
							// Units of kind 0 or 1 without state[13] 46 and without a path keep
							// stepping in direction state[9] with moveFlags 0.
							if (ownKind <= 1 && state[13] != 46) {
								break noTarget;
							}
							// Other units without a target go idle, notify the controller and end
							// the turn with false.
							if (state[27] == -1 || state[28] == -1) {
								setAction(state[9] % 4, state[11], 0, false);
								controller.stepActor(this, 1, 1, ownKind);
								game.redrawFlags |= 2;
								return false;
							}
							game.toIsoPoint(state[27], state[28], target);
							if (Math.abs(stats[0] - target[0]) > state[22] || Math.abs(stats[1] - target[1]) > state[22]) {
								chooseDirection(dirs, target[0], target[1]);
								state[9] = dirs[0];
								if (dirs[0] == 1) {
									facing = 1;
								} else if (dirs[0] == 3) {
									facing = 0;
								}
								state[7] = 1;
								state[11] = (byte) facing;
								game.turnController.checkStuck(this);
								moveFlags = 0;
								break waypointDone;
							}
							// On arrival, units of kind 2 and above clear the target and report
							// completion.
							if (ownKind > 1) {
								state[27] = -1;
								state[28] = -1;
								state[40] = 0;
								moveFlags = 1;
								break waypointDone;
							}
						}
					}
					moveFlags = 0;
				}
				// The candidate position lies one move step state[22] ahead in direction state[9].
				short[] ahead = game.toScreenPoint(stats[0], stats[1], state[22], state[9]);
				short nextX = ahead[0];
				short nextY = ahead[1];
				Unit blocker = game.findUnitAt(nextX, nextY, flags >> 16 & 255, flags >> 24 & 255, this, true, null, 3);
				Unit obstacle;
				resolved: {
					if (blocker != null && blocker != this) {
						int stepped;
						steppedBlock: {
							notStepped: {
								// Kind 0 or 1 units without state[13] 46: a frameless blocker ends
								// the tick with true; a blocker with an event of type 4 has it
								// queued as a script and also returns true; any other framed
								// blocker stops the step.
								if (ownKind == 1 && state[13] != 46) {
									if (blocker.frames == null) {
										return true;
									}
									if (blocker.canReach(4, 0)) {
										EventScriptRunner runner = new EventScriptRunner(blocker.state[8], 4,
												game.tileValue(-1, blocker.state[8], 0, false), blocker);
										game.messageQueue.addElement(runner);
										game.host.exitTarget = 4;
										game.bitField(0, 19, true);
										return true;
									}
									break notStepped;
								}
								// Other units blocked by a framed unit report moveFlags bit 2 and
								// stay put; a frameless blocker does not stop their step.
								if (blocker.frames != null) {
									moveFlags |= 2;
									stepped = 1;
									controller.stepActor(this, 1, moveFlags, ownKind);
									break steppedBlock;
								}
							}
							stepped = 0;
						}
						blocked = stepped;
						obstacle = blocker.frames == null ? null : blocker;
					} else {
						// findUnitAt returned this unit: kind 0/1 units take a pending hero push
						// of half a step and stay put; others report bit 2 and stay put.
						if (blocker != null) {
							if (ownKind <= 1 && state[13] != 46) {
								if (game.hero.pushDirection >= 0) {
									castEffect(state[22] / 2, game.hero.pushDirection);
									game.hero.pushDirection = -1;
								}
							} else {
								moveFlags |= 2;
								blocked = 1;
								controller.stepActor(this, 1, moveFlags, ownKind);
								obstacle = blocker;
								break resolved;
							}
						}
						obstacle = blocker;
					}
				}
				// With nothing in the way the unit moves and its grid cell is recomputed.
				if (obstacle == null) {
					stats[0] = nextX;
					stats[1] = nextY;
					short[] cell = game.toGridPoint(stats[0], stats[1], null, true);
					state[0] = (byte) cell[0];
					state[1] = (byte) cell[1];
					game.redrawFlags |= 2;
				}
				if (ownKind <= 1 && state[13] != 46) {
					break;
				}
				if (dirty && game.hideUnits) {
					game.mapView.followTarget(this);
				}
				// Other units notify the controller on even frames unless they were already
				// notified as blocked.
				if (state[6] % 2 == 0 && blocked == 0) {
					controller.stepActor(this, 1, moveFlags, ownKind);
				}
			}
			break;
		case 2:
			advanced = false;
			// Loop end refreshes the hero's rewards, hides the companion and returns this unit to
			// idle.
			if (loopEnded != 0) {
				game.hero.refreshRewards();
				game.hero.companion.state[7] = -1;
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 3:
			if (state[4] > 0) {
				state[4]--;
			}
			advanced = false;
			// Frame 0 never hits. Frames with decoded hit boxes use them, mirrored by getHitBox,
			// and the box branch skips while frozen; otherwise frames with a tile marker use strip
			// bounds. Hits fire only on the advance tick, so each frame hits once per box.
			if (state[6] != 0) {
				if ((loadData(state[7], state[6], 1) >> 1 & 1) == 1) {
					for (int k = 0; k < hitBoxes.length / 4; k++) {
						short[] area = { (short) (hitBoxes[k * 4 + 0] + stats[0]), (short) (hitBoxes[k * 4 + 1] + stats[1]),
								(short) (hitBoxes[k * 4 + 2] + stats[0]), (short) (hitBoxes[k * 4 + 3] + stats[1]) };
						getHitBox(area, k, false);
						int divisor = state[75] * speedScale;
						if ((divisor < 2 || tick % divisor == 0) && !frozen) {
							// Kind-1 units lunge 8 pixels toward their facing before the hit on
							// difficulty 1, or on difficulty 0 in rows 5 to 8; castEffect moves
							// only when the spot is free.
							if (ownKind == 1 && (game.difficulty == 1 || game.difficulty == 0 && state[7] >= 5 && state[7] <= 8)) {
								castEffect(8, facing == 1 ? 1 : 3);
							}
							attackEnemies(area, 3, layer);
						}
					}
				} else if (game.host.hasTileMarker(frames[state[7]], state[6])) {
					short[] area = new short[4];
					game.host.computeStripBounds(stats[0], stats[1], frames[state[7]], state[6], area);
					getHitBox(area, 0, true);
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						if (ownKind == 1 && (game.difficulty == 1 || game.difficulty == 0 && state[7] >= 5 && state[7] <= 8)) {
							castEffect(8, facing == 1 ? 1 : 3);
						}
						attackEnemies(area, 3, layer);
					}
				}
			}
			// On difficulty 0, combo stance 3 plays sound slot 28 at frame 3.
			if (game.difficulty == 0 && ownKind == 1) {
				int divisor = state[75] * speedScale;
				if ((divisor < 2 || tick % divisor == 0) && stance == 3 && state[6] == 3) {
					game.host.playEffectSlot(28);
				}
			}
			// Difficulty 2: stances 1 and 2 spawn effects 20 and 21 at frame 2, stance 0 plays
			// slot 29 at frame 0 and stance 1 slot 30 at frame 2.
			if (game.difficulty == 2) {
				int effectId = 0;
				int triggerFrame = 0;
				switch (stance) {
				case 1:
					effectId = 20;
					triggerFrame = 2;
					break;
				case 2:
					effectId = 21;
					triggerFrame = 2;
					break;
				default:
					break;
				}
				if (state[6] == triggerFrame || state[6] == -1) {
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						switch (stance) {
						case 0:
							game.host.playEffectSlot(29);
							break;
						case 1:
							if (state[6] == triggerFrame) {
								game.host.playEffectSlot(30);
							}
							break;
						default:
							break;
						}
						if (effectId != 0) {
							spawner.enqueueAction(stats[0], stats[1], facing, effectId, 33, this);
						}
					}
				}
			}
			// Loop end: kinds above 1 report to the controller, with mode 0 once after a block and
			// mode 3 otherwise; others repeat action 3 for the next combo step while state[12] is
			// nonzero and hero.turnAdvanced is clear, else go idle.
			if (loopEnded != 0) {
				if (ownKind > 1) {
					if (!idle) {
						GameView.logValue("aiMove NPC_IDLE", 0.0F, true);
						controller.stepActor(this, 0, 0, ownKind);
						idle = true;
					} else {
						controller.stepActor(this, 3, 0, ownKind);
					}
				} else if (state[12] != 0 && !game.hero.turnAdvanced) {
					setAction(state[9], state[11], 3, false);
				} else {
					setAction(state[9], state[11], 0, false);
				}
				acted = true;
			}
			break;
		case 4:
			if (loopEnded != 0 && ownKind > 1) {
				controller.stepActor(this, 4, 0, ownKind);
			}
			break;
		case 5:
			advanced = false;
			// Death loop end: the state[13] == 1 unit stays on frame 4, timers and popup are
			// cleared, die hides the unit and runs its script, and other units award experience
			// from stats[14], roll their effects and count the kill unless the battle is over.
			if (loopEnded != 0) {
				if (state[13] == 1) {
					state[6] = 4;
				}
				defeated = false;
				statusTimers[9] = 0;
				statusTimers[11] = 0;
				statusTimers[13] = 0;
				popupTimer = 0;
				if (state[25] == 3 || state[25] == 5) {
					game.hero.hasPopup = false;
				}
				die();
				if (state[13] != 1 && !game.battleOver) {
					spawner.rollEffects(this);
					short reward = stats[14];
					game.hero.addExperience(reward, false);
					game.killCount++;
					game.checkAchievement(0, true);
					game.checkAchievement(1, true);
					game.checkAchievement(2, true);
					game.checkAchievement(3, true);
					game.checkAchievement(4, true);
				}
				acted = true;
			}
			break;
		case 6:
			advanced = false;
			// Frame 2 spawns the skill named by state[44]; afterwards a positive state[42] keeps
			// the unit in action 9 until it reaches 0.
			if (state[6] == 2) {
				int divisor = state[75] * speedScale;
				if (divisor < 2 || tick % divisor == 0) {
					spawner.enqueueAction(stats[0], stats[1], state[9], skillLevels[state[44]][3], state[44], this);
				}
			}
			if (loopEnded != 0) {
				if (state[42] > 0) {
					setAction(state[9], state[11], 9, false);
					break;
				}
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 7:
			if (state[4] > 0) {
				state[4]--;
			}
			if (loopEnded != 0 && ownKind > 1) {
				controller.stepActor(this, 7, 0, ownKind);
			}
			break;
		case 8:
			advanced = false;
			// Knockback plays in frames 0 to 5 on advance ticks; modes 1 to 3 push once and clear,
			// 4 to 7 push on every such frame until the loop ends, and castEffect stops each push
			// at an occupied spot.
			if (state[6] <= 5) {
				int divisor = state[75] * speedScale;
				if ((divisor < 2 || tick % divisor == 0) && attackMode > 0) {
					switch (attackMode) {
					case 1:
						castEffect(8, aimDirection);
						attackMode = 0;
						break;
					case 2:
						for (int k = 0; k < 2; k++) {
							castEffect(8, aimDirection);
						}
						attackMode = 0;
						break;
					case 3:
						for (int k = 0; k < 4; k++) {
							castEffect(8, aimDirection);
						}
						attackMode = 0;
						break;
					case 4:
						castEffect(4, aimDirection);
						attacking = true;
						break;
					case 5:
						attacking = true;
						castEffect(32, aimDirection);
						if (state[6] == 8) {
							attackMode = 0;
						}
						break;
					case 6:
						attacking = true;
						castEffect(48, aimDirection);
						if (state[6] == 8) {
							attackMode = 0;
						}
						break;
					case 7:
						attacking = true;
						castEffect(64, aimDirection);
						if (state[6] == 8) {
							attackMode = 0;
						}
						break;
					default:
						break;
					}
				}
			}
			// A unit killed during its hit reaction switches to action 5, or to action 93 if it is
			// kind 5 and not yet exited.
			if (hp[0] <= 0) {
				hp[0] = 0;
				if (ownKind == 5 && !exited) {
					setAction(state[9], state[11], 93, false);
				} else {
					state[46] = 7;
					defeated = true;
					setAction(state[9], state[11], 5, false);
				}
			}
			// Loop end clears the knockback flags; a living unit not held by timer 9 resumes its
			// path or idles, kinds above 1 other than 3 report mode 8, and a kind-3 unit pushed by
			// modes 4-7 counters with action 77.
			if (loopEnded != 0) {
				attackMode = 0;
				charging = false;
				retreating = false;
				if (hp[0] <= 0) {
					hp[0] = 0;
					state[46] = 7;
					defeated = true;
					setAction(state[9], state[11], 5, false);
				} else if (statusTimers[9] <= 0) {
					if (path != null && path.size() > 0) {
						setAction(state[9], state[11], 1, false);
					} else {
						setAction(state[9], state[11], 0, false);
					}
					if (ownKind > 1 && ownKind != 3) {
						controller.stepActor(this, 8, 0, ownKind);
					} else if (ownKind == 3 && attacking) {
						setAction(state[9], state[11], 77, false);
						attacking = false;
					}
				} else {
					setAction(state[9], state[11], 0, false);
				}
				acted = true;
			}
			break;
		case 9:
			advanced = false;
			if (loopEnded != 0 && state[42] <= 0) {
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 11:
			advanced = false;
			// Action 11 ends the tick early with true whenever canUseSkill returns true.
			if (canUseSkill(ownKind, state[10])) {
				return true;
			}
			break;
		case 12:
			advanced = false;
			break;
		case 13:
			advanced = false;
			// Scripted attack: a positive state[67] lunges that many pixels on hit frames, and
			// hits use slot 13.
			if (state[6] != 0) {
				if ((loadData(state[7], state[6], 1) >> 1 & 1) == 1) {
					if (state[67] > 0) {
						castEffect(state[67], facing == 1 ? 1 : 3);
					}
					for (int k = 0; k < hitBoxes.length / 4; k++) {
						short[] area = { (short) (hitBoxes[k * 4 + 0] + stats[0]), (short) (hitBoxes[k * 4 + 1] + stats[1]),
								(short) (hitBoxes[k * 4 + 2] + stats[0]), (short) (hitBoxes[k * 4 + 3] + stats[1]) };
						getHitBox(area, k, false);
						int divisor = state[75] * speedScale;
						if (divisor < 2 || tick % divisor == 0) {
							attackEnemies(area, 13, layer);
						}
					}
				} else if (game.host.hasTileMarker(frames[state[7]], state[6])) {
					short[] area = new short[4];
					game.host.computeStripBounds(stats[0], stats[1], frames[state[7]], state[6], area);
					getHitBox(area, 0, true);
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						attackEnemies(area, 13, layer);
					}
				}
			}
			// state[68] enables an extra effect state[69] spawned at frame state[76] or state[77]
			// when nonzero, at the hero's position when state[70] is 3 and at this unit otherwise.
			if (state[68] > 0 && (state[76] > 0 && state[6] == state[76] || state[77] > 0 && state[6] == state[77])) {
				int divisor = state[75] * speedScale;
				if (divisor < 2 || tick % divisor == 0) {
					spawner.enqueueAction(state[70] == 3 ? (int) game.hero.stats[0] : (int) stats[0],
							state[70] == 3 ? (int) game.hero.stats[1] : (int) stats[1], facing == 1 ? 1 : 0, state[69], 39, this);
				}
			}
			// At loop end the extra effect also fires when state[76] is 0; state[78] names the
			// next queued action, -1 meaning idle.
			if (loopEnded != 0) {
				if (state[68] > 0 && state[76] == 0) {
					spawner.enqueueAction(state[70] == 3 ? (int) game.hero.stats[0] : (int) stats[0],
							state[70] == 3 ? (int) game.hero.stats[1] : (int) stats[1], facing == 1 ? 1 : 0, state[69], 39, this);
				}
				if (state[78] == -1) {
					setAction(state[9], state[11], 0, false);
					break;
				}
				controller.queueAction(this, state[78]);
			}
			break;
		case 14:
			advanced = false;
			// Skill actions 14 to 34 share one pattern: a sound on frame 1, the map blackout for
			// most, hits on marked frames with skillSlot equal to the action, and at loop end the
			// blackout lifts and the unit idles.
			playEffect(33);
			if (state[6] != 0) {
				if (state[6] == 1) {
					// Frame 1 sets the map view's flags2 to 1 and timer to 10; frames with hit
					// boxes also lunge 16 pixels.
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						game.mapView.flags2 = 1;
						game.mapView.timer = 10;
					}
				}
				if ((loadData(state[7], state[6], 1) >> 1 & 1) == 1) {
					castEffect(16, facing == 1 ? 1 : 3);
					for (int k = 0; k < hitBoxes.length / 4; k++) {
						short[] area = { (short) (hitBoxes[k * 4 + 0] + stats[0]), (short) (hitBoxes[k * 4 + 1] + stats[1]),
								(short) (hitBoxes[k * 4 + 2] + stats[0]), (short) (hitBoxes[k * 4 + 3] + stats[1]) };
						int divisor = state[75] * speedScale;
						if (divisor < 2 || tick % divisor == 0) {
							attackEnemies(area, 14, layer);
						}
					}
				} else if (game.host.hasTileMarker(frames[state[7]], state[6])) {
					short[] area = new short[4];
					game.host.computeStripBounds(stats[0], stats[1], frames[state[7]], state[6], area);
					getHitBox(area, 0, true);
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						attackEnemies(area, 14, layer);
					}
				}
			}
			if (loopEnded != 0) {
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 15:
			advanced = false;
			game.mapView.blackout = true;
			playEffect(34);
			if (state[6] != 0) {
				if ((loadData(state[7], state[6], 1) >> 1 & 1) == 1) {
					for (int k = 0; k < hitBoxes.length / 4; k++) {
						short[] area = { (short) (hitBoxes[k * 4 + 0] + stats[0]), (short) (hitBoxes[k * 4 + 1] + stats[1]),
								(short) (hitBoxes[k * 4 + 2] + stats[0]), (short) (hitBoxes[k * 4 + 3] + stats[1]) };
						int divisor = state[75] * speedScale;
						if (divisor < 2 || tick % divisor == 0) {
							attackEnemies(area, 15, layer);
						}
					}
				} else if (game.host.hasTileMarker(frames[state[7]], state[6])) {
					short[] area = new short[4];
					game.host.computeStripBounds(stats[0], stats[1], frames[state[7]], state[6], area);
					getHitBox(area, 0, true);
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						castEffect(32, facing == 1 ? 1 : 3);
						attackEnemies(area, 15, layer);
					}
				}
			}
			if (loopEnded != 0) {
				game.mapView.blackout = false;
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 16:
			advanced = false;
			game.mapView.blackout = true;
			playEffect(35);
			if (state[6] != 0) {
				if ((loadData(state[7], state[6], 1) >> 1 & 1) == 1) {
					for (int k = 0; k < hitBoxes.length / 4; k++) {
						short[] area = { (short) (hitBoxes[k * 4 + 0] + stats[0]), (short) (hitBoxes[k * 4 + 1] + stats[1]),
								(short) (hitBoxes[k * 4 + 2] + stats[0]), (short) (hitBoxes[k * 4 + 3] + stats[1]) };
						int divisor = state[75] * speedScale;
						if (divisor < 2 || tick % divisor == 0) {
							attackEnemies(area, 16, layer);
						}
					}
				} else if (game.host.hasTileMarker(frames[state[7]], state[6])) {
					short[] area = new short[4];
					game.host.computeStripBounds(stats[0], stats[1], frames[state[7]], state[6], area);
					getHitBox(area, 0, true);
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						attackEnemies(area, 16, layer);
					}
				}
			}
			if (state[6] >= 12) {
				int divisor = state[75] * speedScale;
				if (divisor < 2 || tick % divisor == 0) {
					game.mapView.flags2 = 1;
					game.mapView.timer = 10;
				}
			}
			if (loopEnded != 0) {
				game.mapView.blackout = false;
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 17:
			advanced = false;
			game.mapView.blackout = true;
			playEffect(36);
			if (state[6] >= 13) {
				int divisor = state[75] * speedScale;
				if (divisor < 2 || tick % divisor == 0) {
					castEffect(32, facing == 1 ? 1 : 3);
				}
			}
			if (state[6] != 0) {
				if ((loadData(state[7], state[6], 1) >> 1 & 1) == 1) {
					for (int k = 0; k < hitBoxes.length / 4; k++) {
						short[] area = { (short) (hitBoxes[k * 4 + 0] + stats[0]), (short) (hitBoxes[k * 4 + 1] + stats[1]),
								(short) (hitBoxes[k * 4 + 2] + stats[0]), (short) (hitBoxes[k * 4 + 3] + stats[1]) };
						getHitBox(area, k, false);
						int divisor = state[75] * speedScale;
						if (divisor < 2 || tick % divisor == 0) {
							attackEnemies(area, 17, layer);
						}
					}
				} else if (game.host.hasTileMarker(frames[state[7]], state[6])) {
					short[] area = new short[4];
					game.host.computeStripBounds(stats[0], stats[1], frames[state[7]], state[6], area);
					getHitBox(area, 0, true);
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						attackEnemies(area, 17, layer);
					}
				}
			}
			if (loopEnded != 0) {
				game.mapView.blackout = false;
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 18:
			advanced = false;
			// playSoundIfFrame receives game.difficulty, so the slot is 37 plus difficulty on
			// frame 1.
			playSoundIfFrame(37, game.difficulty);
			if (game.difficulty != 0) {
				game.mapView.blackout = true;
			}
			// Difficulty 0 skips the hit logic and only queries canUseSkill.
			if (game.difficulty == 0) {
				canUseSkill(ownKind, state[10]);
			} else if (state[6] != 0) {
				if (state[6] == 1) {
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						game.mapView.flags2 = 1;
						game.mapView.timer = 10;
					}
				}
				if ((loadData(state[7], state[6], 1) >> 1 & 1) == 1) {
					for (int k = 0; k < hitBoxes.length / 4; k++) {
						short[] area = { (short) (hitBoxes[k * 4 + 0] + stats[0]), (short) (hitBoxes[k * 4 + 1] + stats[1]),
								(short) (hitBoxes[k * 4 + 2] + stats[0]), (short) (hitBoxes[k * 4 + 3] + stats[1]) };
						int divisor = state[75] * speedScale;
						if (divisor < 2 || tick % divisor == 0) {
							attackEnemies(area, 18, layer);
						}
					}
				} else if (game.host.hasTileMarker(frames[state[7]], state[6])) {
					short[] area = new short[4];
					game.host.computeStripBounds(stats[0], stats[1], frames[state[7]], state[6], area);
					getHitBox(area, 0, true);
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						attackEnemies(area, 18, layer);
					}
				}
			}
			if (loopEnded != 0) {
				game.mapView.blackout = false;
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 19:
			advanced = false;
			game.mapView.blackout = true;
			playSoundIfFrame(40, game.difficulty);
			if (state[6] != 0) {
				if ((loadData(state[7], state[6], 1) >> 1 & 1) == 1) {
					for (int k = 0; k < hitBoxes.length / 4; k++) {
						short[] area = { (short) (hitBoxes[k * 4 + 0] + stats[0]), (short) (hitBoxes[k * 4 + 1] + stats[1]),
								(short) (hitBoxes[k * 4 + 2] + stats[0]), (short) (hitBoxes[k * 4 + 3] + stats[1]) };
						getHitBox(area, k, false);
						int divisor = state[75] * speedScale;
						if (divisor < 2 || tick % divisor == 0) {
							attackEnemies(area, 19, layer);
						}
					}
				} else if (game.host.hasTileMarker(frames[state[7]], state[6])) {
					short[] area = new short[4];
					game.host.computeStripBounds(stats[0], stats[1], frames[state[7]], state[6], area);
					getHitBox(area, 0, true);
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						attackEnemies(area, 19, layer);
					}
				}
			}
			if (loopEnded != 0) {
				game.mapView.blackout = false;
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 20:
			advanced = false;
			game.mapView.blackout = true;
			playEffect(43);
			if (state[6] != 0) {
				if ((loadData(state[7], state[6], 1) >> 1 & 1) == 1) {
					for (int k = 0; k < hitBoxes.length / 4; k++) {
						short[] area = { (short) (hitBoxes[k * 4 + 0] + stats[0]), (short) (hitBoxes[k * 4 + 1] + stats[1]),
								(short) (hitBoxes[k * 4 + 2] + stats[0]), (short) (hitBoxes[k * 4 + 3] + stats[1]) };
						getHitBox(area, k, false);
						int divisor = state[75] * speedScale;
						if (divisor < 2 || tick % divisor == 0) {
							attackEnemies(area, 20, layer);
						}
					}
				} else if (game.host.hasTileMarker(frames[state[7]], state[6])) {
					short[] area = new short[4];
					game.host.computeStripBounds(stats[0], stats[1], frames[state[7]], state[6], area);
					getHitBox(area, 0, true);
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						attackEnemies(area, 20, layer);
					}
				}
			}
			if (loopEnded != 0) {
				game.mapView.blackout = false;
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 21:
			advanced = false;
			game.mapView.blackout = true;
			playEffect(44);
			if (state[6] != 0) {
				if ((loadData(state[7], state[6], 1) >> 1 & 1) == 1) {
					for (int k = 0; k < hitBoxes.length / 4; k++) {
						short[] area = { (short) (hitBoxes[k * 4 + 0] + stats[0]), (short) (hitBoxes[k * 4 + 1] + stats[1]),
								(short) (hitBoxes[k * 4 + 2] + stats[0]), (short) (hitBoxes[k * 4 + 3] + stats[1]) };
						getHitBox(area, k, false);
						int divisor = state[75] * speedScale;
						if (divisor < 2 || tick % divisor == 0) {
							attackEnemies(area, 21, layer);
						}
					}
				} else if (game.host.hasTileMarker(frames[state[7]], state[6])) {
					short[] area = new short[4];
					game.host.computeStripBounds(stats[0], stats[1], frames[state[7]], state[6], area);
					getHitBox(area, 0, true);
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						attackEnemies(area, 21, layer);
					}
				}
			}
			// Frames 13 and 15 each spawn effect 31 at the unit.
			if (state[6] == 13) {
				int divisor = state[75] * speedScale;
				if (divisor < 2 || tick % divisor == 0) {
					spawner.enqueueAction(stats[0], stats[1], facing, 31, 27, this);
				}
			}
			if (state[6] == 15) {
				int divisor = state[75] * speedScale;
				if (divisor < 2 || tick % divisor == 0) {
					spawner.enqueueAction(stats[0], stats[1], facing, 31, 27, this);
				}
			}
			if (loopEnded != 0) {
				game.mapView.blackout = false;
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 22:
			advanced = false;
			game.mapView.blackout = true;
			playEffect(45);
			// Frames 3 to 13 lunge 32 pixels each.
			if (state[6] >= 3 && state[6] <= 13) {
				int divisor = state[75] * speedScale;
				if (divisor < 2 || tick % divisor == 0) {
					castEffect(32, facing == 1 ? 1 : 3);
				}
			}
			if (state[6] != 0) {
				if ((loadData(state[7], state[6], 1) >> 1 & 1) == 1) {
					for (int k = 0; k < hitBoxes.length / 4; k++) {
						short[] area = { (short) (hitBoxes[k * 4 + 0] + stats[0]), (short) (hitBoxes[k * 4 + 1] + stats[1]),
								(short) (hitBoxes[k * 4 + 2] + stats[0]), (short) (hitBoxes[k * 4 + 3] + stats[1]) };
						getHitBox(area, k, false);
						int divisor = state[75] * speedScale;
						if (divisor < 2 || tick % divisor == 0) {
							attackEnemies(area, 22, layer);
						}
					}
				} else if (game.host.hasTileMarker(frames[state[7]], state[6])) {
					short[] area = new short[4];
					game.host.computeStripBounds(stats[0], stats[1], frames[state[7]], state[6], area);
					getHitBox(area, 0, true);
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						attackEnemies(area, 22, layer);
					}
				}
			}
			if (loopEnded != 0) {
				game.mapView.blackout = false;
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 23:
			advanced = false;
			game.mapView.blackout = true;
			playEffect(46);
			if (state[6] != 0) {
				if ((loadData(state[7], state[6], 1) >> 1 & 1) == 1) {
					for (int k = 0; k < hitBoxes.length / 4; k++) {
						short[] area = { (short) (hitBoxes[k * 4 + 0] + stats[0]), (short) (hitBoxes[k * 4 + 1] + stats[1]),
								(short) (hitBoxes[k * 4 + 2] + stats[0]), (short) (hitBoxes[k * 4 + 3] + stats[1]) };
						getHitBox(area, k, false);
						int divisor = state[75] * speedScale;
						if (divisor < 2 || tick % divisor == 0) {
							attackEnemies(area, 23, layer);
						}
					}
				} else if (game.host.hasTileMarker(frames[state[7]], state[6])) {
					short[] area = new short[4];
					game.host.computeStripBounds(stats[0], stats[1], frames[state[7]], state[6], area);
					getHitBox(area, 0, true);
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						attackEnemies(area, 23, layer);
					}
				}
			}
			if (loopEnded != 0) {
				game.mapView.blackout = false;
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 24:
			advanced = false;
			playEffect(47);
			if (state[6] != 0) {
				if ((loadData(state[7], state[6], 1) >> 1 & 1) == 1) {
					for (int k = 0; k < hitBoxes.length / 4; k++) {
						short[] area = { (short) (hitBoxes[k * 4 + 0] + stats[0]), (short) (hitBoxes[k * 4 + 1] + stats[1]),
								(short) (hitBoxes[k * 4 + 2] + stats[0]), (short) (hitBoxes[k * 4 + 3] + stats[1]) };
						getHitBox(area, k, false);
						int divisor = state[75] * speedScale;
						if (divisor < 2 || tick % divisor == 0) {
							attackEnemies(area, 24, layer);
						}
					}
				} else if (game.host.hasTileMarker(frames[state[7]], state[6])) {
					short[] area = new short[4];
					game.host.computeStripBounds(stats[0], stats[1], frames[state[7]], state[6], area);
					getHitBox(area, 0, true);
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						attackEnemies(area, 24, layer);
					}
				}
			}
			if (loopEnded != 0) {
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 25:
			advanced = false;
			if (game.difficulty != 0) {
				game.mapView.blackout = true;
			}
			playSoundIfFrame(48, game.difficulty);
			if (state[6] != 0) {
				if ((loadData(state[7], state[6], 1) >> 1 & 1) == 1) {
					if (game.difficulty == 1 && state[6] >= 8) {
						castEffect(32, facing == 1 ? 1 : 3);
					}
					for (int k = 0; k < hitBoxes.length / 4; k++) {
						short[] area = { (short) (hitBoxes[k * 4 + 0] + stats[0]), (short) (hitBoxes[k * 4 + 1] + stats[1]),
								(short) (hitBoxes[k * 4 + 2] + stats[0]), (short) (hitBoxes[k * 4 + 3] + stats[1]) };
						int divisor = state[75] * speedScale;
						if (divisor < 2 || tick % divisor == 0) {
							attackEnemies(area, 25, layer);
						}
					}
				} else if (game.host.hasTileMarker(frames[state[7]], state[6])) {
					short[] area = new short[4];
					game.host.computeStripBounds(stats[0], stats[1], frames[state[7]], state[6], area);
					getHitBox(area, 0, true);
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						attackEnemies(area, 25, layer);
					}
				}
			}
			if (loopEnded != 0) {
				game.mapView.blackout = false;
				// Hero skill 30 grants attackBonusTimer of 150, or 300 at level 4, from (6 + 6) *
				// 25.
				if (game.hero.skillLevels[30][1] > 0) {
					int bonus;
					if (game.hero.skillLevels[30][1] == 4) {
						bonus = 6;
					} else {
						bonus = 0;
					}
					bonus += 6;
					attackBonusTimer = (short) (bonus * 25);
				}
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 26:
			advanced = false;
			if (game.difficulty != 0) {
				game.mapView.blackout = true;
			}
			playSoundIfFrame(51, game.difficulty);
			if (state[6] != 0) {
				if (game.difficulty == 0 && state[6] == 1) {
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						game.mapView.flags2 = 1;
						game.mapView.timer = 10;
					}
				}
				if ((loadData(state[7], state[6], 1) >> 1 & 1) == 1) {
					for (int k = 0; k < hitBoxes.length / 4; k++) {
						short[] area = { (short) (hitBoxes[k * 4 + 0] + stats[0]), (short) (hitBoxes[k * 4 + 1] + stats[1]),
								(short) (hitBoxes[k * 4 + 2] + stats[0]), (short) (hitBoxes[k * 4 + 3] + stats[1]) };
						getHitBox(area, k, false);
						int divisor = state[75] * speedScale;
						if (divisor < 2 || tick % divisor == 0) {
							attackEnemies(area, 26, layer);
						}
					}
				} else if (game.host.hasTileMarker(frames[state[7]], state[6])) {
					short[] area = new short[4];
					game.host.computeStripBounds(stats[0], stats[1], frames[state[7]], state[6], area);
					getHitBox(area, 0, true);
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						attackEnemies(area, 26, layer);
					}
				}
			}
			if (loopEnded != 0) {
				game.mapView.blackout = false;
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 27:
			advanced = false;
			game.mapView.blackout = true;
			playEffect(54);
			if (state[6] != 0) {
				if ((loadData(state[7], state[6], 1) >> 1 & 1) == 1) {
					for (int k = 0; k < hitBoxes.length / 4; k++) {
						short[] area = { (short) (hitBoxes[k * 4 + 0] + stats[0]), (short) (hitBoxes[k * 4 + 1] + stats[1]),
								(short) (hitBoxes[k * 4 + 2] + stats[0]), (short) (hitBoxes[k * 4 + 3] + stats[1]) };
						getHitBox(area, k, false);
						int divisor = state[75] * speedScale;
						if (divisor < 2 || tick % divisor == 0) {
							attackEnemies(area, 27, layer);
						}
					}
				} else if (game.host.hasTileMarker(frames[state[7]], state[6])) {
					short[] area = new short[4];
					game.host.computeStripBounds(stats[0], stats[1], frames[state[7]], state[6], area);
					getHitBox(area, 0, true);
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						attackEnemies(area, 27, layer);
					}
				}
			}
			if (loopEnded != 0) {
				game.mapView.blackout = false;
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 28:
			advanced = false;
			playEffect(55);
			// Frame 5 spawns effect 22 at the unit.
			if (state[6] == 5) {
				int divisor = state[75] * speedScale;
				if (divisor < 2 || tick % divisor == 0) {
					if (facing == 1) {
						spawner.enqueueAction(stats[0], stats[1], facing, 22, 34, this);
					} else {
						spawner.enqueueAction(stats[0], stats[1], facing, 22, 34, this);
					}
				}
			}
			if (state[6] != 0) {
				if ((loadData(state[7], state[6], 1) >> 1 & 1) == 1) {
					for (int k = 0; k < hitBoxes.length / 4; k++) {
						short[] area = { (short) (hitBoxes[k * 4 + 0] + stats[0]), (short) (hitBoxes[k * 4 + 1] + stats[1]),
								(short) (hitBoxes[k * 4 + 2] + stats[0]), (short) (hitBoxes[k * 4 + 3] + stats[1]) };
						getHitBox(area, k, false);
						int divisor = state[75] * speedScale;
						if (divisor < 2 || tick % divisor == 0) {
							attackEnemies(area, 28, layer);
						}
					}
				} else if (game.host.hasTileMarker(frames[state[7]], state[6])) {
					short[] area = new short[4];
					game.host.computeStripBounds(stats[0], stats[1], frames[state[7]], state[6], area);
					getHitBox(area, 0, true);
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						attackEnemies(area, 28, layer);
					}
				}
			}
			if (loopEnded != 0) {
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 29:
			advanced = false;
			game.mapView.blackout = true;
			playEffect(56);
			if (state[6] != 0) {
				if ((loadData(state[7], state[6], 1) >> 1 & 1) == 1) {
					for (int k = 0; k < hitBoxes.length / 4; k++) {
						short[] area = { (short) (hitBoxes[k * 4 + 0] + stats[0]), (short) (hitBoxes[k * 4 + 1] + stats[1]),
								(short) (hitBoxes[k * 4 + 2] + stats[0]), (short) (hitBoxes[k * 4 + 3] + stats[1]) };
						getHitBox(area, k, false);
						int divisor = state[75] * speedScale;
						if (divisor < 2 || tick % divisor == 0) {
							attackEnemies(area, 29, layer);
						}
					}
				} else if (game.host.hasTileMarker(frames[state[7]], state[6])) {
					short[] area = new short[4];
					game.host.computeStripBounds(stats[0], stats[1], frames[state[7]], state[6], area);
					getHitBox(area, 0, true);
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						attackEnemies(area, 29, layer);
					}
				}
			}
			if (loopEnded != 0) {
				game.mapView.blackout = false;
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 30:
			advanced = false;
			playEffect(57);
			// Frame 6: the last active unit in unitList within 15 grid steps (summed axis
			// distances) becomes game.mapHeroRef and receives effect 32; with none the effect
			// lands on this unit, and mapHeroRef is cleared afterwards.
			if (state[6] == 6) {
				int divisor = state[75] * speedScale;
				if (divisor < 2 || tick % divisor == 0) {
					game.mapView.flags2 = 1;
					game.mapView.timer = 10;
					for (int k = 0; k < game.unitList.size(); k++) {
						Unit other = (Unit) game.unitList.elementAt(k);
						if (Math.abs(Math.abs(state[0] - other.state[0]) + Math.abs(state[1] - other.state[1])) < 15 && !other.isInactive(true)) {
							game.mapHeroRef = other;
						}
					}
					if (game.mapHeroRef != null) {
						spawner.enqueueAction(game.mapHeroRef.stats[0], game.mapHeroRef.stats[1], 0, 32, 18, this);
						game.mapHeroRef = null;
					} else {
						spawner.enqueueAction(stats[0], stats[1], 0, 32, 18, this);
					}
				}
			}
			if (loopEnded != 0) {
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 31:
			advanced = false;
			playEffect(58);
			// Frames 8 to 12 lunge 64 pixels each; even frames also spawn three effect-33 copies
			// 130 pixels left when facing 1, right otherwise, at y offsets -80, 0 and 80.
			if (state[6] >= 8 && state[6] <= 12) {
				int divisor = state[75] * speedScale;
				if (divisor < 2 || tick % divisor == 0) {
					castEffect(64, facing == 1 ? 1 : 3);
					if (state[6] % 2 == 0) {
						if (facing == 1) {
							spawner.enqueueAction(stats[0] - 130, stats[1], 1, 33, 24, this);
							spawner.enqueueAction(stats[0] - 130, stats[1] - 80, 1, 33, 24, this);
							spawner.enqueueAction(stats[0] - 130, stats[1] + 80, 1, 33, 24, this);
						} else {
							spawner.enqueueAction(stats[0] + 130, stats[1], 0, 33, 24, this);
							spawner.enqueueAction(stats[0] + 130, stats[1] - 80, 0, 33, 24, this);
							spawner.enqueueAction(stats[0] + 130, stats[1] + 80, 0, 33, 24, this);
						}
					}
				}
			}
			if (loopEnded != 0) {
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 32:
			advanced = false;
			playSoundIfFrame(59, game.difficulty);
			if (game.difficulty != 1) {
				game.mapView.blackout = true;
			}
			if (state[6] != 0) {
				// Frame 4 spawns effect 23 on difficulty 1, or effect 34 150 pixels right when
				// facing 1 (left otherwise) on difficulty 0.
				if (game.difficulty == 1 && state[6] == 4) {
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						spawner.enqueueAction(stats[0], stats[1], facing, 23, 35, this);
					}
				}
				if (game.difficulty == 0 && state[6] == 4) {
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						if (facing == 1) {
							spawner.enqueueAction(stats[0] + 150, stats[1], facing, 34, 25, this);
						} else {
							spawner.enqueueAction(stats[0] - 150, stats[1], facing, 34, 25, this);
						}
					}
				}
				if ((loadData(state[7], state[6], 1) >> 1 & 1) == 1) {
					for (int k = 0; k < hitBoxes.length / 4; k++) {
						short[] area = { (short) (hitBoxes[k * 4 + 0] + stats[0]), (short) (hitBoxes[k * 4 + 1] + stats[1]),
								(short) (hitBoxes[k * 4 + 2] + stats[0]), (short) (hitBoxes[k * 4 + 3] + stats[1]) };
						getHitBox(area, k, false);
						int divisor = state[75] * speedScale;
						if (divisor < 2 || tick % divisor == 0) {
							attackEnemies(area, 32, layer);
						}
					}
				} else if (game.host.hasTileMarker(frames[state[7]], state[6])) {
					short[] area = new short[4];
					game.host.computeStripBounds(stats[0], stats[1], frames[state[7]], state[6], area);
					getHitBox(area, 0, true);
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						attackEnemies(area, 32, layer);
					}
				}
			}
			if (loopEnded != 0) {
				game.mapView.blackout = false;
				// Hero skill 37 grants a shieldTimer of 250 when the action ends.
				if (game.hero.skillLevels[37][1] > 0) {
					shieldTimer = 250;
				}
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 33:
			advanced = false;
			playSoundIfFrame(62, game.difficulty);
			if (game.difficulty != 0) {
				game.mapView.blackout = true;
			}
			// On difficulty 0, frame 6 spawns effect 36 150 pixels left when facing 0, right when
			// facing 1.
			if (state[6] == 6 && game.difficulty == 0) {
				int divisor = state[75] * speedScale;
				if (divisor < 2 || tick % divisor == 0) {
					if (facing == 0) {
						spawner.enqueueAction(stats[0] - 150, stats[1], facing, 36, 19, this);
					} else {
						spawner.enqueueAction(stats[0] + 150, stats[1], facing, 36, 19, this);
					}
				}
			}
			if (state[6] != 0) {
				if ((loadData(state[7], state[6], 1) >> 1 & 1) == 1) {
					for (int k = 0; k < hitBoxes.length / 4; k++) {
						short[] area = { (short) (hitBoxes[k * 4 + 0] + stats[0]), (short) (hitBoxes[k * 4 + 1] + stats[1]),
								(short) (hitBoxes[k * 4 + 2] + stats[0]), (short) (hitBoxes[k * 4 + 3] + stats[1]) };
						getHitBox(area, k, false);
						int divisor = state[75] * speedScale;
						if (divisor < 2 || tick % divisor == 0) {
							castEffect(32, facing == 1 ? 1 : 3);
							attackEnemies(area, 33, layer);
						}
					}
				} else if (game.host.hasTileMarker(frames[state[7]], state[6])) {
					short[] area = new short[4];
					game.host.computeStripBounds(stats[0], stats[1], frames[state[7]], state[6], area);
					getHitBox(area, 0, true);
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						attackEnemies(area, 33, layer);
					}
				}
			}
			if (loopEnded != 0) {
				game.mapView.blackout = false;
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 34:
			advanced = false;
			game.mapView.blackout = true;
			playEffect(65);
			if (state[6] != 0) {
				if ((loadData(state[7], state[6], 1) >> 1 & 1) == 1) {
					for (int k = 0; k < hitBoxes.length / 4; k++) {
						short[] area = { (short) (hitBoxes[k * 4 + 0] + stats[0]), (short) (hitBoxes[k * 4 + 1] + stats[1]),
								(short) (hitBoxes[k * 4 + 2] + stats[0]), (short) (hitBoxes[k * 4 + 3] + stats[1]) };
						getHitBox(area, k, false);
						int divisor = state[75] * speedScale;
						if (divisor < 2 || tick % divisor == 0) {
							castEffect(32, facing == 1 ? 1 : 3);
							attackEnemies(area, 34, layer);
						}
					}
				} else if (game.host.hasTileMarker(frames[state[7]], state[6])) {
					short[] area = new short[4];
					game.host.computeStripBounds(stats[0], stats[1], frames[state[7]], state[6], area);
					getHitBox(area, 0, true);
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						attackEnemies(area, 34, layer);
					}
				}
			}
			if (loopEnded != 0) {
				game.mapView.blackout = false;
				// Hero skill 38 grants speedBoost of levelBonus times 25, using this unit's level
				// of skill 38.
				if (game.hero.skillLevels[38][1] > 0) {
					speedBoost = (short) (game.levelBonus(38, skillLevels[38][1], 1) * 25);
				}
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 35:
			advanced = false;
			// Moves onto the hero's position, sets a 50-tick move delay and chains to action 98.
			if (loopEnded != 0) {
				stats[0] = game.hero.stats[0];
				stats[1] = game.hero.stats[1];
				moveDelay = 50;
				setAction(state[9], state[11], 98, false);
			}
			break;
		case 71:
			advanced = false;
			// Actions 71 and 74 spawn effect 12 or 16 in direction state[9] at loop end.
			if (loopEnded != 0) {
				spawner.enqueueAction(stats[0], stats[1], state[9], 12, 14, this);
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 72:
			advanced = false;
			// Actions 72 and 73 spawn effect 19 or 20 on every active unit within 12 grid steps of
			// this one.
			if (loopEnded != 0) {
				for (int k = 0; k < game.unitList.size(); k++) {
					Unit other = (Unit) game.unitList.elementAt(k);
					int distance = Math.abs(Math.abs(state[0] - other.state[0]) + Math.abs(state[1] - other.state[1]));
					if (state[10] != 11 && state[10] != 12 && distance < 12 && !other.isInactive(true)) {
						spawner.enqueueAction(other.stats[0], other.stats[1], 0, 19, 33, this);
					}
				}
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 73:
			advanced = false;
			if (loopEnded != 0) {
				for (int k = 0; k < game.unitList.size(); k++) {
					Unit other = (Unit) game.unitList.elementAt(k);
					int distance = Math.abs(Math.abs(state[0] - other.state[0]) + Math.abs(state[1] - other.state[1]));
					if (state[10] != 11 && state[10] != 12 && distance < 12 && !other.isInactive(true)) {
						spawner.enqueueAction(other.stats[0], other.stats[1], 0, 20, 33, this);
					}
				}
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 74:
			advanced = false;
			if (loopEnded != 0) {
				spawner.enqueueAction(stats[0], stats[1], state[9], 16, 14, this);
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 75:
			advanced = false;
			if (loopEnded != 0) {
				// Jumps to the fixed screen point (896, 448), sets a 450-tick move delay and
				// chains to action 97, which spawns two units when its loop ends.
				stats[0] = 896;
				stats[1] = 448;
				moveDelay = 450;
				setAction(state[9], state[11], 97, false);
			}
			break;
		case 76:
			advanced = false;
			// Slot 76 hits heal this unit by 2% of max hp per target; a 200-tick move delay
			// follows.
			if (state[6] != 0 && (loadData(state[7], state[6], 1) >> 1 & 1) == 1) {
				for (int k = 0; k < hitBoxes.length / 4; k++) {
					short[] area = { (short) (hitBoxes[k * 4 + 0] + stats[0]), (short) (hitBoxes[k * 4 + 1] + stats[1]),
							(short) (hitBoxes[k * 4 + 2] + stats[0]), (short) (hitBoxes[k * 4 + 3] + stats[1]) };
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						attackEnemies(area, 76, layer);
					}
				}
			}
			if (loopEnded != 0) {
				moveDelay = 200;
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 77:
			advanced = false;
			// Lunges and hits with slot 77 on hit frames, then reports mode 8.
			if (state[6] != 0 && (loadData(state[7], state[6], 1) >> 1 & 1) == 1) {
				for (int k = 0; k < hitBoxes.length / 4; k++) {
					short[] area = { (short) (hitBoxes[k * 4 + 0] + stats[0]), (short) (hitBoxes[k * 4 + 1] + stats[1]),
							(short) (hitBoxes[k * 4 + 2] + stats[0]), (short) (hitBoxes[k * 4 + 3] + stats[1]) };
					getHitBox(area, k, false);
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						castEffect(32, facing == 1 ? 1 : 3);
						attackEnemies(area, 77, layer);
					}
				}
			}
			if (loopEnded != 0) {
				controller.stepActor(this, 8, 0, ownKind);
			}
			break;
		case 78:
			advanced = false;
			// Frame 2 spawns effect 19 near the hero using randomBelow(120) - 60 offsets, and the
			// row replays until six are made, then a 400-tick move delay (200 for action 80)
			// follows.
			if (state[6] > 1) {
				int divisor = state[75] * speedScale;
				if ((divisor < 2 || tick % divisor == 0) && state[6] == 2) {
					spawner.enqueueAction(game.hero.stats[0] + game.randomBelow(120) - 60,
							game.hero.stats[1] + game.randomBelow(120) - 60, 0, 19, 33, this);
					summonCount++;
				}
			}
			if (loopEnded != 0) {
				if (summonCount >= 6) {
					summonCount = 0;
					moveDelay = 400;
					setAction(state[9], state[11], 0, false);
					break;
				}
				setAction(state[9], state[11], 78, false);
			}
			break;
		case 79:
			advanced = false;
			// Frames 1 to 4 lunge 32 pixels each, hits use slot 79, and loop end reports mode 3.
			if (state[6] >= 1 && state[6] <= 4) {
				int divisor = state[75] * speedScale;
				if (divisor < 2 || tick % divisor == 0) {
					castEffect(32, facing == 1 ? 1 : 3);
				}
			}
			if (state[6] != 0 && (loadData(state[7], state[6], 1) >> 1 & 1) == 1) {
				for (int k = 0; k < hitBoxes.length / 4; k++) {
					short[] area = { (short) (hitBoxes[k * 4 + 0] + stats[0]), (short) (hitBoxes[k * 4 + 1] + stats[1]),
							(short) (hitBoxes[k * 4 + 2] + stats[0]), (short) (hitBoxes[k * 4 + 3] + stats[1]) };
					getHitBox(area, k, false);
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						attackEnemies(area, 79, layer);
					}
				}
			}
			if (loopEnded != 0) {
				controller.stepActor(this, 3, 0, ownKind);
			}
			break;
		case 80:
			advanced = false;
			if (state[6] > 1) {
				int divisor = state[75] * speedScale;
				if ((divisor < 2 || tick % divisor == 0) && state[6] == 2) {
					spawner.enqueueAction(game.hero.stats[0] + game.randomBelow(120) - 60,
							game.hero.stats[1] + game.randomBelow(120) - 60, 0, 19, 33, this);
					summonCount++;
				}
			}
			if (loopEnded != 0) {
				if (summonCount >= 6) {
					summonCount = 0;
					moveDelay = 200;
					setAction(state[9], state[11], 0, false);
					break;
				}
				setAction(state[9], state[11], 80, false);
			}
			break;
		case 81:
			advanced = false;
			if (loopEnded != 0) {
				// Haste lasts 150 frame advances with the move step at 1.4 times the baseline, so
				// 10 becomes 14.
				hasteTimer = 150;
				state[22] = (byte) (int) (state[32] * 1.4);
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 82:
			advanced = false;
			if (loopEnded != 0) {
				// Spawns effect 36 150 pixels left when facing 0, right otherwise.
				if (facing == 0) {
					spawner.enqueueAction(stats[0] - 150, stats[1], facing, 36, 19, this);
				} else {
					spawner.enqueueAction(stats[0] + 150, stats[1], facing, 36, 19, this);
				}
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 91:
			advanced = false;
			if (loopEnded != 0) {
				// Lands 20 pixels from the hero on a side picked by randomBelow(4), then attacks
				// with action 92.
				switch (game.randomBelow(4)) {
				case 0:
					stats[0] = (short) (game.hero.stats[0] - 20);
					stats[1] = game.hero.stats[1];
					break;
				case 1:
					stats[0] = (short) (game.hero.stats[0] + 20);
					stats[1] = game.hero.stats[1];
					break;
				case 2:
					stats[0] = game.hero.stats[0];
					stats[1] = (short) (game.hero.stats[1] - 20);
					break;
				case 3:
					stats[0] = game.hero.stats[0];
					stats[1] = (short) (game.hero.stats[1] + 20);
					break;
				default:
					break;
				}
				setAction(state[9], state[11], 92, false);
			}
			break;
		case 92:
			advanced = false;
			if (state[6] != 0 && (loadData(state[7], state[6], 1) >> 1 & 1) == 1) {
				for (int k = 0; k < hitBoxes.length / 4; k++) {
					short[] area = { (short) (hitBoxes[k * 4 + 0] + stats[0]), (short) (hitBoxes[k * 4 + 1] + stats[1]),
							(short) (hitBoxes[k * 4 + 2] + stats[0]), (short) (hitBoxes[k * 4 + 3] + stats[1]) };
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						attackEnemies(area, 92, layer);
					}
				}
			}
			if (loopEnded != 0) {
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 93:
			advanced = false;
			// Marks exited so the next death goes through action 5, clears timer 13 and the hit
			// effect, restores the step and full hp, and refills the hero's large bar from
			// statBonus[0].
			if (loopEnded != 0) {
				exited = true;
				statusTimers[13] = 0;
				game.hero.statBonus[1] = game.hero.statBonus[0];
				state[43] = 0;
				state[22] = state[32];
				hp[0] = hp[1];
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 94:
			advanced = false;
			// A block (94) chains to action 95, which spawns effect 37 at frame 2.
			if (loopEnded != 0) {
				setAction(state[9], state[11], 95, false);
			}
			break;
		case 95:
			advanced = false;
			if (state[6] == 2) {
				int divisor = state[75] * speedScale;
				if (divisor < 2 || tick % divisor == 0) {
					spawner.enqueueAction(stats[0], stats[1], facing, 37, 29, this);
				}
			}
			if (loopEnded != 0) {
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 96:
			advanced = false;
			// Frames 6, 8 and 10 spawn effect 11.
			if (state[6] == 6 || state[6] == 8 || state[6] == 10) {
				int divisor = state[75] * speedScale;
				if (divisor < 2 || tick % divisor == 0) {
					spawner.enqueueAction(stats[0], stats[1], facing, 11, 30, this);
				}
			}
			if (loopEnded != 0) {
				setAction(state[9], state[11], 0, false);
			}
			break;
		case 97:
			if (loopEnded == 0) {
				advanced = false;
				break;
			}
			// spawnUnit is called twice with fixed arguments before the unit idles.
			game.effectManager.spawnUnit(2, 7, 7, 26, 14, 200, false, true, "", 0, 0);
			game.effectManager.spawnUnit(2, 7, 7, 30, 14, 200, false, true, "", 0, 0);
			setAction(state[9], state[11], 0, false);
			advanced = false;
			break;
		case 98:
			advanced = false;
			if (state[6] != 0) {
				if ((loadData(state[7], state[6], 1) >> 1 & 1) == 1) {
					for (int k = 0; k < hitBoxes.length / 4; k++) {
						short[] area = { (short) (hitBoxes[k * 4 + 0] + stats[0]), (short) (hitBoxes[k * 4 + 1] + stats[1]),
								(short) (hitBoxes[k * 4 + 2] + stats[0]), (short) (hitBoxes[k * 4 + 3] + stats[1]) };
						getHitBox(area, k, false);
						int divisor = state[75] * speedScale;
						if (divisor < 2 || tick % divisor == 0) {
							attackEnemies(area, 98, layer);
						}
					}
				} else if (game.host.hasTileMarker(frames[state[7]], state[6])) {
					short[] area = new short[4];
					game.host.computeStripBounds(stats[0], stats[1], frames[state[7]], state[6], area);
					getHitBox(area, 0, true);
					int divisor = state[75] * speedScale;
					if (divisor < 2 || tick % divisor == 0) {
						attackEnemies(area, 98, layer);
					}
				}
			}
			if (loopEnded != 0) {
				setAction(state[9], state[11], 0, false);
			}
			break;
		default:
			break;
		}
		// update runs for the state[13] == 1 unit only while timers 9 and 11 are idle and the
		// battle continues.
		if (state[13] == 1 && !game.battleOver && statusTimers[9] <= 0 && statusTimers[11] <= 0) {
			update(advanceTick, advanced, way);
		}
		// The stats[2] countdown calls reset on reaching 0.
		if (stats[2] > 0) {
			stats[2]--;
			if (stats[2] <= 0) {
				reset();
			}
		}
		return false;
	}

	/**
	 * False for opponents whose state[25] is 3 or 5, the same values that get the large health
	 * bar.
	 */
	public boolean isMelee(Unit opponent) {
		return (opponent.state[25] != 3 && opponent.state[25] != 5);
	}

	/**
	 * Hidden (negative row) or dying (action 5) units are inactive; with ignoreEnemies, kinds 45
	 * and up also count, which keeps them out of attackEnemies and the proximity searches.
	 */
	boolean isInactive(boolean ignoreEnemies) {
		return (state[7] < 0) || state[10] == 5 || ignoreEnemies && ((flags >> 4) & 63) >= 45;
	}

	/**
	 * Frameless units are visible within the grid view viewBounds[2..5] widened by one cell,
	 * framed units when their current frame's sprite bounds meet rect, and hidden framed units
	 * never. A change of the answer requests a redraw.
	 */
	boolean isVisible(short[] rect) {
		boolean visible = true;
		boolean active = !(state[7] < 0 && frames != null);

		if (active) {
			if (frames == null) {
				if (state[0] < game.viewBounds[2] - 1 || state[0] >= game.viewBounds[4] + 1 || state[1] < game.viewBounds[3] - 1
						|| state[1] >= game.viewBounds[5] + 1) {
					visible = false;
				}
			} else {
				short[] ints = new short[4];
				int x = stats[0] + game.viewBounds[6];
				short y = stats[1];
				int y2 = game.viewBounds[7] + y;
				short[] frame = frames[state[7]];
				int minRow = Math.min(state[6], frame.length - 1);

				game.host.computeSpriteBounds(x, y2, frame[minRow], ints, -1);
				visible = GameView.intersectRect(rect, ints);
			}
		} else {
			visible = active;
		}
		if (inView != visible) {
			game.redrawFlags |= 2;
			inView = visible;
		}
		return visible;
	}

	/**
	 * Restores a unit when its stats[2] countdown ends: full hp and stats[4], cleared queues,
	 * timers 8-13 and hit effect, baseline divisor and step, and the idle action. Needs the
	 * extended arrays.
	 */
	void reset() {
		this.hp[0] = this.hp[1];
		this.stats[4] = this.stats[6];
		this.dirty = false;
		this.path.removeAllElements();
		this.pending.removeAllElements();
		this.damageTexts.removeAllElements();
		for (int i = 0; i < 6; i++) {
			this.statusTimers[i + 8] = (short) 0;
		}
		this.state[43] = 0;
		this.state[75] = this.state[31];
		this.state[22] = this.state[32];
		this.setAction(this.state[9], this.state[11], 0, false);
		game.redrawFlags |= 2;
	}

	/**
	 * Plays slot slotId on frame 1 of the current action, on the frame-advance tick only.
	 */
	public void playEffect(int slotId) {
		playSoundIfFrame(slotId, -1);
	}

	/**
	 * Moves the unit step pixels in direction to the point toScreenPoint gives when findUnitAt
	 * finds no unit there, then recomputes its grid cell; otherwise it stays put. Lunges and
	 * knockback use it, so they stop at occupied spots.
	 */
	void castEffect(int step, int direction) {
		short[] ints = game.toScreenPoint(stats[0], stats[1], step, direction);
		short x = ints[0];
		short y = ints[1];

		if (game.findUnitAt(x, y, (flags >> 16) & 255, (flags >> 24) & 255, this, true, null, 3) == null) {
			stats[0] = x;
			stats[1] = y;
			ints = game.toGridPoint(stats[0], stats[1], null, true);
			state[0] = (byte) ints[0];
			state[1] = (byte) ints[1];
		}
	}

	/**
	 * Draws the shadow frame half of tileSize[1] below the point height above the unit, with the
	 * frame index clamped to the shadow row's length.
	 */
	void drawShadow(CanvasPainter imageObject, short[] rect) {
		if (overlayFrames != null) {
			int x = game.viewBounds[6] + stats[0];
			int y = stats[1] + game.viewBounds[7] - height;
			game.host.drawShortSprite(imageObject, overlayFrames, x, game.tileSize[1] / 2 + y,
					Math.min(state[6], overlayFrames.length - 1), -1, rect, false, -1, 10);
		}
	}

	/**
	 * False when the target's state[26], the fourth digit of its template code, is 2;
	 * attackEnemies uses it only to gate knockback, so such targets still take damage.
	 */
	public boolean canBeTargeted(Unit enemy) {
		return (enemy.state[26] != (byte) 2);
	}

	/**
	 * With difficulty -1 the slot plays on frame 1; otherwise only when game.difficulty matches,
	 * and the slot is offset by it, so (37, 2) plays slot 39 on difficulty 2. Both cases require
	 * the frame-advance tick.
	 */
	public void playSoundIfFrame(int slotId, int difficulty) {
		if (difficulty == -1) {
			if (state[6] == 1) {
				int v = state[75] * speedScale;
				if (v < 2 || tick % v == 0) {
					game.host.playEffectSlot(slotId);
				}
			}
		} else {
			if (state[6] == 1 && game.difficulty == difficulty) {
				int v = state[75] * speedScale;
				if (v < 2 || tick % v == 0) {
					game.host.playEffectSlot(slotId + difficulty);
				}
			}
		}
	}

	/**
	 * Plays the effect row chosen by effectIndex from the group of kind 52, one frame per call;
	 * after the last frame effectIndex, effectFrame and effectDelay return to 0.
	 */
	void drawEffect(CanvasPainter imageObject, short[] rect) {
		int groupIndex;
		if (effectIndex > 0) {
			groupIndex = 0;
			for (int i = 0; i < game.levelStats[1].length; i++) {
				short g = game.levelStats[1][i];
				int info = game.host.tileGroupInfo[g];
				if (((info >> 4) & 63) == 52) {
					groupIndex = i;
					break;
				}
			}
			game.host.drawShortSprite(imageObject,
					game.host.tileGroups[game.levelStats[1][groupIndex]][effectIndex - 1],
					game.viewBounds[6] + stats[0], stats[1] + game.viewBounds[7] - this.height,
					effectFrame, -1, null,
					false, -1, 10);
			effectFrame++;
			if (effectFrame > game.host.tileGroups[game.levelStats[1][groupIndex]][effectIndex - 1].length - 1) {
				effectFrame = 0;
				effectIndex = 0;
				effectDelay = 0;
			}
		}
	}

	/**
	 * Picks the first level group of kind 40 while hasted or kind 55 while timer 12 runs, or group
	 * 0 if none, and draws it at half the statSlots rate: kind-1 units only for timer 12, others
	 * only for haste.
	 */
	void drawAura(CanvasPainter imageObject, short[] rect) {
		int groupIndex = 0;
		while (true) {
			if (groupIndex >= game.levelStats[1].length) {
				groupIndex = 0;
				break;
			}
			short group = game.levelStats[1][groupIndex];
			int info = game.host.tileGroupInfo[group];
			if (hasteTimer > 0 && ((info >> 4) & 63) == 40
					|| statusTimers != null && statusTimers[12] > 0 && ((info >> 4) & 63) == 55) {
				break;
			}
			groupIndex++;
		}
		if (kind == 1 && statusTimers != null && statusTimers[12] > 0) {
			game.host.drawShortSprite(imageObject, game.host.tileGroups[game.levelStats[1][groupIndex]][0],
					game.viewBounds[6] + stats[0], game.viewBounds[7] + stats[1],
					game.statSlots[0] / 2, -1,
					rect, false, -1, 10);
		}
		if (kind != 1 && hasteTimer > 0) {
			game.host.drawShortSprite(imageObject, game.host.tileGroups[game.levelStats[1][groupIndex]][0],
					game.viewBounds[6] + stats[0], game.viewBounds[7] + stats[1],
					game.statSlots[0] / 2, -1,
					rect, false, -1, 10);
		}
	}

	/**
	 * For the state[13] == 1 unit with an active buff, draws the kind-11 group at the hero's
	 * position, row 1 during actions 11 and 12 and row 0 otherwise.
	 */
	public void drawHalo(CanvasPainter imageObject, short[] rect) {
		int groupIndex;
		if (this.buffActive && this.state[13] == 1) {
			groupIndex = 0;
			for (int i = 0; i < game.levelStats[1].length; ++i) {
				short group = game.levelStats[1][i];
				int info = game.host.tileGroupInfo[group];
				if (((info >> 4) & 63) != 11)
					continue;
				groupIndex = i;
				break;
			}
			int row = this.state[10] != 0 && this.state[10] != 1 ? (this.state[10] != 12 && this.state[10] != 11 ? 0 : 1) : 0;
			game.host.drawShortSprite(imageObject,
					game.host.tileGroups[game.levelStats[1][groupIndex]][row],
					game.viewBounds[6] + game.hero.stats[0],
					game.viewBounds[7] + game.hero.stats[1],
					game.statSlots[0] / 2, -1,
					null, false, -1, 10);
		}
	}

}
