/*
 * Runs one skill effect, either a projectile or an effect that stays in place, from its cast to
 * its end. `launch` fills the shared `state` and `stats` arrays from a skill id. `update` then
 * runs once per tick: it advances the animation and either moves the effect and tests it against
 * units or scans the current frame's hit boxes. `strikeActor` filters each candidate unit and
 * passes it to `applyHit`, which computes damage, status effects, hit reactions and popup data.
 * `draw` renders the current frame. The effect stays live while `state[3]` is not -1; `launch`
 * must run before `update` or `draw` is useful.
 */
package com.galvilin;

import game.ui.graphics.CanvasPainter;

public class SkillEffect {

	private GameState world;
	protected int lastScreenX;
	private Unit owner;

	/**
	 * Byte slots as used below: 0 and 1 are the grid cell, 2 is the per-tick step, 3 is the
	 * animation row (-1 means finished), 4 is the kind, 5 is the frame index, 7 ends the effect
	 * after the last row, 8 is the facing, 12 is the side flag, 13 is the slot, 14 enables the hit
	 * scan, 15 is the skill id and 16 is passed to the sprite drawer.
	 */
	protected byte[] state;

	protected int startX;
	protected int startY;
	protected int targetX;
	protected int targetY;
	/**
	 * Slots 0 and 1 hold the position, 2 the range (0 means the effect stays in place), 3 the
	 * distance travelled so far, 4 the base damage and 5 the number of animation loops left for
	 * effects that stay in place.
	 */
	protected short[] stats;

	protected int redrawFlags;

	/**
	 * Indexed as frames[row][frame]; each entry is a tile id that `loadFrame` resolves through the
	 * host's `findTileSlot`.
	 */
	protected short[][] frames;
	/**
	 * Tick counter, wrapped at 126 and reset to 0 whenever the frame advances, so a modulo test on
	 * it is true on each tick where the frame changes.
	 */
	protected byte frameStep;
	/**
	 * Once true, `strikeActor` skips any unit whose `seen` entry for this slot is already set, so
	 * such targets are hit only once.
	 */
	protected boolean hasHit;
	/**
	 * Frame-delay multiplier read by `loadFrame` with flag 0; every `loadFrame` call first resets
	 * it to 1.
	 */
	protected byte maxFrameStep;

	/**
	 * Flat list of boxes, four values each (x1, y1, x2, y2), relative to the effect's position.
	 */
	protected short[] hitBoxes;

	protected byte[] offsets;
	/**
	 * Packed value: the low 4 bits are the frame delay, bits 10-15 seed `state[2]`, and bits 16-23
	 * and 24-31 are passed to `findUnitAt`.
	 */
	protected int header;
	/**
	 * Centre of the most recent hit box for skill 19, used as the point that nearby units are
	 * pulled toward.
	 */
	protected short lastX;
	protected short lastY;
	/**
	 * Makes kind 12 and kind 39 projectiles queue their follow-up action only once.
	 */
	protected boolean fired;
	/**
	 * Set once skill 19 has recorded a hit-box centre; the pull toward `lastX`/`lastY` only runs
	 * while this is set.
	 */
	protected boolean armed;

	public SkillEffect(GameState world) {
		this.fired = false;
		this.hasHit = false;
		this.redrawFlags = 0x03;
		this.lastScreenX = 0;
		this.armed = false;
		this.world = world;
		this.state = new byte[17];
		// Row -1 marks the effect as inactive until `launch` sets a real row.
		this.state[3] = -1;
		this.maxFrameStep = 1;
		this.hitBoxes = new short[4];
		this.offsets = new byte[4];
		this.stats = new short[6];
		this.state[16] = 0;
	}

	/**
	 * Returns 1 only for 1 and 0 for any other value, so a unit's `state[13]` can be compared with
	 * the side flag in `state[12]`.
	 */
	byte toFlag(int v) {
		return (byte) ((v != 1) ? 0 : 1);
	}

	// Reads frame data: 0 = frame delay, 1 = hit boxes, 2 = offsets
	int loadFrame(int frame, int action, int flag) {
		// Clears the boxes and delay first, so a missing tile slot (-1) leaves four zero values
		// instead of data from the previous frame. The result carries one bit per flag that
		// succeeded: 1, 2 or 4, and 0 on failure.
		int out = 0;
		for (int i = 0; i < this.hitBoxes.length; i++) {
			this.hitBoxes[i] = 0;
		}
		this.maxFrameStep = 1;
		final int f = this.world.host.findTileSlot(this.frames[frame][action]);
		if (f != -1) {
			switch (flag) {
			case 0:
				// The delay comes from bits 19-22 of the slot word; for example, a field value of
				// 3 makes the frame wait three times the header's base delay.
				this.maxFrameStep = (byte) ((f >> 19) & 0xF);
				out = 1;
				break;
			case 1:
				// Bits 8-18 of the slot word give the table offset, and the all-ones value 2047 is
				// turned into -1.
				int off = (f >> 8) & 0x7FF;
				if (off == 2047) {
					off = -1;
				}

				int i2 = 1;
				int a2 = this.world.host.getIntTable(off);
				if (a2 != 0) {
					// The top 5 bits of the first word give the box count (0-31). Each box takes
					// two words, and each 10-bit field minus 512 gives a signed coordinate in
					// -512..511; for example, a field of 528 becomes 16.
					final int len = (a2 >> 27) & 0x1F;
					this.hitBoxes = new short[len * 4];
					for (int i = 0; i < len; i++) {
						this.hitBoxes[i * 4 + 0] = (short) (((a2 >> 16) & 0x3FF) - 512);
						this.hitBoxes[i * 4 + 1] = (short) ((a2 & 0x3FF) - 512);
						// The index runs one word ahead, so after the last box one further table
						// word has been read.
						a2 = this.world.host.getIntTable(i2++ + off);
						this.hitBoxes[i * 4 + 2] = (short) (((a2 >> 16) & 0x3FF) - 512);
						this.hitBoxes[i * 4 + 3] = (short) ((a2 & 0x3FF) - 512);
						a2 = this.world.host.getIntTable(i2++ + off);
					}
					out = 2;
				}
				break;
			case 2:
				// The low byte of the slot word gives the offset table index, and 255 is turned
				// into -1.
				int wo = f & 0xFF;
				if (wo == 255) {
					wo = -1;
				}

				final int ret = this.world.host.getIntTable(wo);
				if (ret != 0) {
					// Each byte is shifted by 128 with byte wraparound: a byte of 100 becomes -28,
					// and 133 becomes 5.
					this.offsets[0] = (byte) ((byte) ((ret >> 24) & 0xFF) - 128);
					this.offsets[1] = (byte) ((byte) ((ret >> 16) & 0xFF) - 128);
					this.offsets[2] = (byte) ((byte) ((ret >> 8) & 0xFF) - 128);
					this.offsets[3] = (byte) ((byte) (ret & 0xFF) - 128);
					out = 4;
				}
				break;
			default:
				break;
			}
		}
		return out;
	}

	// Returns the damage multiplier in percent (critical hit or 100)
	short calcDamage(Unit target, Unit owner, int st) {
		// Rolls once per hit. For the hero, on any skill except 15, level bonus 44 is taken off
		// the roll, which widens the crit window. A crit happens when the adjusted roll is below
		// the owner's `unitStat(2)`. The multiplier is then 200 plus level bonus 31, plus 20 more
		// at skill 44 level 4; for example, a bonus of 10 at level 4 gives 230. Otherwise it is
		// 100. Every call also clears the target's `statusTimers[11]`.
		final int r = this.world.randomBelow(100);
		short crit;

		int cRate = r;
		if (owner == this.world.hero && st != 15) {
			cRate -= this.world.levelBonus(44, owner.skillLevels[44][1], 0);
		}

		if (cRate < this.world.unitStat(2, owner)) {
			final int base = this.world.levelBonus(31, owner.skillLevels[31][1], 0) + 200;
			crit = (short) (((owner.skillLevels[44][1] == 4) ? 20 : 0) + base);
		} else {
			crit = 100;
		}
		target.statusTimers[11] = 0;
		return crit;
	}

	void launch(int x, int y, short[][] frames, int header, int kind, int anim, int skill, Unit owner, int slot) {
		// Clears this slot's `seen` entry and `reserve` on every unit and the hero, so a new cast
		// can hit every target again and hit counters start from 0.
		for (int i = 0; i < this.world.unitList.size(); i++) {
			final Unit u = (Unit) this.world.unitList.elementAt(i);
			u.seen[slot] = false;
			u.reserve = 0;
		}
		this.world.hero.seen[slot] = false;
		this.hasHit = false;
		this.header = header;
		this.frames = frames;
		this.owner = owner;
		this.stats[3] = 0;
		this.stats[5] = 0;
		this.stats[0] = (short) x;
		this.stats[1] = (short) y;
		this.state[2] = (byte) (this.header >> 10 & 0x3F);
		this.state[8] = this.state[3] = (byte) anim;
		this.state[4] = (byte) kind;
		this.state[15] = (byte) skill;
		this.state[5] = 0;
		this.state[6] = 0;
		this.state[9] = 1;
		this.state[7] = 0;
		this.state[11] = 0;
		this.state[12] = 0;
		this.frameStep = 0;
		this.maxFrameStep = 1;
		this.offsets[0] = 0;
		this.offsets[1] = 0;
		this.offsets[2] = 0;
		this.offsets[3] = 0;
		this.state[13] = (byte) slot;
		this.state[14] = 1;
		this.stats[4] = 0;
		// Only the offset bytes are loaded here; the frame delay and hit boxes are loaded later,
		// in `update`.
		this.loadFrame(0, 0, 2);
		// The side flag is 1 when the owner's `state[13]` is 1 or equals the hero's faction; the
		// hit scan in `update` skips units whose `toFlag` value matches it.
		if (this.owner != null && (this.owner.state[13] == 1 || this.owner.state[13] == this.world.hero.factionId)) {
			this.state[12] = 1;
		}
		// Each skill sets its base damage (`stats[4]`, usually from `unitStat(9)`), its range
		// (1250, 2000, 120 or 1720 means it travels; 0 means it stays in place), any loop count in
		// `stats[5]` and the draw parameter in `state[16]`.
		switch (this.state[15]) {
		case 14:
			this.stats[4] = (short) this.world.unitStat(9, this.owner);
			this.stats[2] = 1250;
			this.state[2] = 1;
			this.state[7] = 0;
			this.state[11] = 1;
			this.state[16] = 20;
			break;
		case 15:
		case 17:
			this.stats[4] = (short) this.world.unitStat(9, this.owner);
			this.stats[2] = 1250;
			this.state[2] = 1;
			this.state[7] = 0;
			this.state[3] = 1;
			this.state[11] = 1;
			this.state[16] = 10;
			break;
		case 16:
		case 20:
			this.stats[4] = (short) this.world.unitStat(9, this.owner);
			// For skills 16 and 20, a travelling range is kept unless the kind is 16, or the kind
			// is 12 with animation row 2; those cases stay in place and allow their follow-up to
			// fire again.
			if (this.state[4] != 16 && (this.state[4] != 12 || this.state[3] != 2)) {
				this.stats[2] = 1250;
			} else {
				this.stats[2] = 0;
				this.fired = false;
			}
			if (this.state[4] == 16) {
				this.state[3] = 0;
			}
			this.state[7] = 0;
			this.state[11] = 1;
			break;
		case 18:
			this.stats[4] = (short) this.world.unitStat(9, this.owner);
			this.stats[2] = 0;
			this.state[7] = 0;
			this.state[11] = 1;
			break;
		case 19:
			this.stats[4] = (short) this.world.unitStat(9, this.owner);
			this.stats[2] = 0;
			this.state[7] = 0;
			this.state[11] = 1;
			this.state[3] = 0;
			break;
		case 21:
			this.stats[4] = (short) this.world.unitStat(9, this.owner);
			this.stats[2] = 0;
			this.state[7] = 0;
			this.state[11] = 1;
			this.stats[5] = 6;
			break;
		case 22:
			this.stats[4] = (short) this.world.unitStat(9, this.owner);
			this.stats[2] = 0;
			this.state[7] = 0;
			this.state[11] = 1;
			if (this.state[3] == 1) {
				this.stats[5] = 10;
			}
			break;
		case 23:
			this.stats[4] = (short) this.world.unitStat(9, this.owner);
			this.stats[2] = 1250;
			this.state[7] = 0;
			this.state[11] = 1;
			break;
		case 24:
			this.stats[4] = (short) this.world.unitStat(9, this.owner);
			// A negative `stats[11]` on the hero is replaced by 32000 before it is used as the
			// upper bound of the random damage below.
			if (this.owner == this.world.hero && this.owner.stats[11] < 0) {
				this.owner.stats[11] = 32000;
			}
			if (this.owner == this.world.ally) {
				// For the ally, damage is stats[10] + 2*stats[7] plus a random bonus of about a
				// tenth of that; for example, 50 + 2*10 = 70 plus `randomBelow(7)`.
				this.stats[4] = (short) (this.owner.stats[10] + this.owner.stats[7] * 2
						+ this.world.randomBelow((this.owner.stats[10] + this.owner.stats[7] * 2 + 1) / 10));
			} else {
				// Any other owner gets stats[10] plus `randomBelow` of (stats[11] - stats[10] +
				// 1).
				this.stats[4] = (short) (this.owner.stats[10] + this.world.randomBelow(this.owner.stats[11] - this.owner.stats[10] + 1));
			}
			this.stats[2] = 0;
			this.state[7] = 0;
			this.state[3] = 0;
			this.state[11] = 1;
			this.stats[5] = 24;
			this.state[16] = 10;
			break;
		case 25:
			this.stats[2] = 0;
			this.state[7] = 0;
			this.state[3] = 0;
			this.state[11] = 1;
			this.state[16] = 10;
			break;
		case 26:
			this.stats[4] = (short) this.world.unitStat(9, this.owner);
			this.stats[2] = 1250;
			this.state[2] = 1;
			this.state[7] = 0;
			this.state[3] = 1;
			this.state[11] = 1;
			this.state[16] = 10;
			break;
		case 27:
			this.stats[4] = (short) this.world.unitStat(9, this.owner);
			this.stats[2] = 0;
			this.state[7] = 0;
			this.state[3] = 0;
			this.state[11] = 1;
			this.state[16] = 10;
			break;
		case 28:
			this.stats[4] = (short) this.world.unitStat(9, this.owner);
			this.stats[2] = 1250;
			this.state[2] = 1;
			this.state[7] = 0;
			this.state[3] = 1;
			this.state[11] = 1;
			this.state[16] = 10;
			break;
		case 29:
			// Skill 29 deals 40% of the base stat, truncated; for example, 250 becomes 100.
			this.stats[4] = (short) (int) (this.world.unitStat(9, this.owner) * 0.4);
			this.stats[2] = 1250;
			this.state[2] = 1;
			this.state[7] = 0;
			this.state[3] = 0;
			this.state[11] = 1;
			this.state[16] = 10;
			break;
		case 30:
			this.stats[4] = (short) this.world.unitStat(9, this.owner);
			this.stats[2] = 1250;
			this.state[2] = 1;
			this.state[7] = 0;
			this.state[3] = 0;
			this.state[11] = 1;
			this.state[16] = 10;
			break;
		case 31:
			this.stats[2] = 0;
			this.stats[4] = (short) this.world.unitStat(9, this.owner);
			this.state[7] = 0;
			this.state[11] = 1;
			break;
		case 32:
			this.stats[2] = 2000;
			this.stats[5] = 15;
			break;
		case 33:
		case 34:
		case 35:
			this.stats[4] = (short) this.world.unitStat(9, this.owner);
			this.stats[2] = 0;
			this.state[7] = 0;
			this.state[3] = 0;
			this.state[11] = 1;
			this.state[16] = 10;
			break;
		case 39:
			this.stats[4] = (short) this.world.unitStat(9, this.owner);
			// The owner's `state[70]` selects the projectile mode: 3 stays in place, 2 gets range
			// 120, and any other value gets 1720.
			if (this.owner.state[70] == 3) {
				this.stats[2] = 0;
			} else if (this.owner.state[70] == 2) {
				this.stats[2] = 120;
			} else {
				this.stats[2] = 1720;
			}
			this.state[7] = 0;
			if (this.owner.state[70] != 3) {
				// start from the edge of the owner in the facing direction
				this.stats[0] += GameState.dirOffsets[this.state[8]][0] * this.owner.width / 2;
				if (this.state[8] != 0) {
					this.stats[1] += GameState.dirOffsets[this.state[8]][1] * this.owner.height / 2;
				}
			}
			// Only modes 4 to 7 keep the launched animation row; any other mode uses row 0.
			if (this.owner.state[70] != 4 && this.owner.state[70] != 5 && this.owner.state[70] != 6 && this.owner.state[70] != 7) {
				this.state[3] = 0;
			}
			// The per-tick step comes from the owner's `state[73]`, replacing the header value.
			this.state[2] = this.owner.state[73];
			// Modes 2, 5 and 6 record the start point and the hero's current position, which
			// `update` later uses for interpolation.
			if (this.owner.state[70] == 2 || this.owner.state[70] == 5 || this.owner.state[70] == 6) {
				this.startX = this.stats[0];
				this.startY = this.stats[1];
				this.targetX = this.world.hero.stats[0];
				this.targetY = this.world.hero.stats[1];
			}
			if (this.state[4] == 39) {
				this.fired = false;
			}
			this.state[11] = 1;
			break;
		case 46:
			this.stats[2] = 0;
			this.state[7] = 0;
			this.state[3] = 0;
			this.state[11] = 1;
			break;
		case 80:
			this.stats[2] = 0;
			this.state[7] = 0;
			this.state[11] = 1;
			break;
		default:
			break;
		}
		// The grid cell is worked out from the position after any per-skill shift above.
		final short[] ss = this.world.toGridPoint(this.stats[0], this.stats[1], null, true);
		this.state[0] = (byte) ss[0];
		this.state[1] = (byte) ss[1];
	}

	/**
	 * Mirrors a box horizontally only when facing is 0; other facings return the box unchanged.
	 * With bgFlag false, the box is rebuilt from the relative `hitBoxes` entry and the x edges are
	 * swapped: relative x -10..30 at x 100 gives 70..110. With bgFlag true, the box is already
	 * absolute and is reflected about `stats[0]` (x' = 2*stats[0] - x). A copy is read in that
	 * case so values are not overwritten mid-read, and idx must be 0 for a four-value box.
	 */
	public short[] mirrorBox(short[] hitBox, int idx, boolean bgFlag) {
		if (this.state[8] == 0) {
			if (!bgFlag) {
				hitBox[2] = (short) (-this.hitBoxes[idx * 4 + 0] + this.stats[0]);
				hitBox[1] = (short) (this.hitBoxes[idx * 4 + 1] + this.stats[1]);
				hitBox[0] = (short) (-this.hitBoxes[idx * 4 + 2] + this.stats[0]);
				hitBox[3] = (short) (this.hitBoxes[idx * 4 + 3] + this.stats[1]);
			} else {
				final short[] mirrorBox = (short[]) hitBox.clone();
				hitBox[2] = (short) (-mirrorBox[idx * 4 + 0] + this.stats[0] * 2);
				hitBox[1] = mirrorBox[idx * 4 + 1];
				hitBox[0] = (short) (-mirrorBox[idx * 4 + 2] + this.stats[0] * 2);
				hitBox[3] = mirrorBox[idx * 4 + 3];
			}
		}
		return hitBox;
	}

	void applyHit(Unit target, byte h, short bonus, Unit owner, int ind) {
		final byte[] dir = new byte[5];

		// Stores the effect owner's `state[13]` on the target before any damage is worked out.
		target.state[41] = this.owner.state[13];
		final short cDmg = this.calcDamage(target, owner, this.state[15]);
		if ((owner != this.world.hero) && (owner != this.world.ally)) {
			// Enemy attacks on the hero's side use the hero's `unitStat(10)` as reduction and the
			// owner's `unitStat(5)` (capped at 100) to cut that reduction. For example, base 200,
			// reduction 30 and 50 give 30*50/100 = 15, and 200*85/100 = 170.
			target.hp[2] = this.stats[4] * (100 - this.world.unitStat(10, this.world.hero) * (100 - Math.min(100, this.world.unitStat(5, owner))) / 100) / 100;
			if (this.state[15] == 39) {
				// In mode 0 of `owner.state[72]`, the projectile keeps flying but marks each
				// target as seen, so it hits each one once; in mode 1, `strikeActor` ends the
				// projectile on its first hit.
				if (owner.state[72] == 0) {
					target.seen[ind] = true;
					hasHit = true;
				}
				// The owner's `state[63]` scales damage in tenths; for example, 15 gives 1.5
				// times.
				target.hp[2] = target.hp[2] * owner.state[63] / 10;
				// side effect of the projectile
				switch (owner.state[66]) {
				case 1:
					target.attackMode = 5;
					target.retreating = false;
					break;
				case 2:
					// The chance is (100 - level bonus 41) * 30 / 100; for example, a bonus of 20
					// gives 24%. Hero skill 41 at level 4 halves the duration.
					if (this.world.randomBelow(100) < (100 - this.world.levelBonus(41, this.world.hero.skillLevels[41][1], 0)) * 30 / 100) {
						target.statusTimers[9] = (short) (20 / (this.world.hero.skillLevels[41][1] == 4 ? 2 : 1));
					}
					break;
				case 3:
					if (this.world.randomBelow(100) < (100 - this.world.levelBonus(41, this.world.hero.skillLevels[41][1], 0)) * 30 / 100) {
						target.statusTimers[11] = (short) (40 / (this.world.hero.skillLevels[41][1] == 4 ? 2 : 1));
					}
					break;
				case 4:
					if (this.world.randomBelow(100) < (100 - this.world.levelBonus(41, this.world.hero.skillLevels[41][1], 0)) * 30 / 100) {
						target.statusTimers[13] = (short) (150 / (this.world.hero.skillLevels[41][1] == 4 ? 2 : 1));
					}
					break;
				case 5:
					if (this.world.randomBelow(100) < (100 - this.world.levelBonus(41, this.world.hero.skillLevels[41][1], 0)) * 30 / 100) {
						target.statusTimers[10] = (short) (50 / (this.world.hero.skillLevels[41][1] == 4 ? 2 : 1));
					}
					break;
				case 6:
					target.attackMode = 4;
					break;
				case 7:
					target.attackMode = 6;
					target.retreating = false;
					break;
				case 8:
					target.attackMode = 5;
					target.retreating = false;
					break;
				case 9:
					target.attackMode = 7;
					target.retreating = false;
					break;
				case 10:
					target.attackMode = 2;
					target.retreating = false;
					break;
				case 11:
					target.attackMode = 3;
					target.retreating = false;
					break;
				case 12:
					target.statusTimers[12] = (short) (50 / (this.world.hero.skillLevels[41][1] == 4 ? 2 : 1));
					break;
				default:
					break;
				}
			} else if (this.state[15] == 29) {
				// Skill 29 counts hits on each target and stops hitting that target after the
				// fifth.
				target.reserve++;
				if (target.reserve >= 5) {
					target.seen[ind] = true;
					hasHit = true;
				}
				// Logs a fixed label for this skill each time it hits.
				GameView.logValue("反击旋风", 0.0F, true);
			}
			// Damage is kept at 1 or more before the crit and global scaling.
			if (target.hp[2] < 1) {
				target.hp[2] = 1;
			}
		} else if (owner == this.world.ally) {
			target.hp[2] = this.stats[4];
			if (target.hp[2] < 1) {
				target.hp[2] = 1;
			}
		} else {
			// Hero attacks use the target's `unitStat(10)` as reduction and the hero's
			// `unitStat(5)` to cut it, with the same formula as above.
			target.hp[2] = this.stats[4]
					* (100 - this.world.unitStat(10, target) * (100 - Math.min(100, this.world.unitStat(5, this.world.hero))) / 100) / 100;
			if (this.state[15] == 46) {
				// Skill 46 sets damage to the target's `hp[1]`, no matter what was computed
				// before.
				target.hp[2] = target.hp[1];
			}
			if (this.state[15] == 14) {
				target.seen[ind] = true;
				hasHit = true;
				// Skill 14 deals twice the base, plus 0.3 per skill-8 level, plus 3 times
				// stats[7]; for example, 100 at level 2 with stats[7] = 10 gives 200 + 60 + 30 =
				// 290.
				target.hp[2] = (int) (target.hp[2] * 2 + target.hp[2] * owner.skillLevels[8][1] * 0.3 + owner.stats[7] * 3);
				if (this.world.randomBelow(100) < 50 - target.stats[9])
					target.statusTimers[13] = 150;
			}
			if (this.state[15] == 15) {
				target.seen[ind] = true;
				hasHit = true;
				if (this.world.hero.skillLevels[42][1] > 0) {
					// `isMelee` is called with the target itself as its argument, and the result
					// decides which of the two skill-42 bonuses can apply.
					if (target.isMelee(target) && this.world.randomBelow(100) < this.world.levelBonus(42, this.world.hero.skillLevels[42][1], 0)) {
						target.hp[2] = target.hp[1];
					}
					if (!target.isMelee(target) && this.world.hero.skillLevels[42][1] == 4) {
						if (this.world.randomBelow(100) < 10)
							target.hp[2] += target.hp[1] / 10;
					}
				}
				// Hit reactions (the `attackMode` values) are only set when the owner's
				// `canBeTargeted` check passes for this target.
				if (owner.canBeTargeted(target)) {
					if (this.state[4] == 19) {
						target.attackMode = 1;
						target.retreating = false;
					}
					if (this.state[4] == 20) {
						target.attackMode = 2;
						target.retreating = false;
					}
					if (this.state[4] == 14) {
						target.attackMode = 3;
						target.retreating = false;
					}
				}
			}
			if (this.state[15] == 16) {
				target.hp[2] = (int) (target.hp[2] * 0.5 + target.hp[2] * owner.skillLevels[14][1] * 0.15
						+ owner.stats[8] * 3);
				target.hp[2] = target.hp[2]
						* (this.world.levelBonus(34, this.world.hero.skillLevels[34][1], 0) + 100) / 100;
				if (this.world.hero.skillLevels[34][1] == 4 && this.world.randomBelow(100) < 20)
					target.hp[2] = target.hp[2] * 2;
				if (owner.canBeTargeted(target)) {
					target.attackMode = 4;
				}
			}
			if (this.state[15] == 17) {
				target.seen[ind] = true;
				hasHit = true;
				target.hp[2] = (int) (target.hp[2] * 2 + target.hp[2] * owner.skillLevels[15][1] * 0.3 + owner.stats[8] * 3);
				if (owner.canBeTargeted(target)) {
					target.attackMode = 5;
					target.retreating = false;
				}

				if (this.world.hero.skillLevels[36][1] > 0) {
					final int r = this.world.randomBelow(100);
					int m;
					if (this.world.hero.skillLevels[36][1] == 4) {
						m = 30;
					} else {
						m = 0;
					}

					// Base chance is 20%, or 50% at skill-36 level 4, and it is reduced by the
					// target's `stats[24]` as a percentage.
					m += 20;
					if (r < m * (100 - target.stats[24]) / 100)
						target.statusTimers[9] = 20;
				}
			}
			if (this.state[15] == 18) {
				target.hp[2] = (int) (target.hp[2] * 2.2 + owner.skillLevels[16][1] * owner.stats[24] * 0.7);
				if (this.world.hero.skillLevels[35][1] == 4)
					target.hp[2] = target.hp[2] * 120 / 100;
				if (this.world.randomBelow(100) < 100 - target.stats[9])
					target.statusTimers[11] = 150;
			}
			if (this.state[15] == 19) {
				target.hp[2] = (int) (target.hp[2] * 0.9 + this.world.hero.skillLevels[19][1] * 0.4 * this.world.hero.stats[24]);
				if (this.world.hero.skillLevels[35][1] > 0
						&& this.world.randomBelow(100) < this.world.levelBonus(35, this.world.hero.skillLevels[35][1], 1) * (100 - target.stats[24]) / 100) {
					target.statusTimers[9] = 20;
				}
			}
			if (this.state[15] == 20) {
				target.hp[2] = (int) (target.hp[2] * 8 + target.hp[2] * owner.skillLevels[20][1] * 0.7 + owner.stats[8] * 5);
				if (this.world.hero.skillLevels[38][1] == 4 && owner.canBeTargeted(target)) {
					target.attackMode = 4;
				}
			}
			if (this.state[15] == 21) {
				target.hp[2] = (int) (target.hp[2] * 0.5 + target.hp[2] * owner.skillLevels[2][1] * 0.06 + owner.stats[24] * 1.5);
				target.hp[2] = target.hp[2]
						* (this.world.levelBonus(23, this.world.hero.skillLevels[23][1], 0) + 100) / 100;
				if (this.world.randomBelow(100) < 100)
					target.statusTimers[10] = 30;
			}
			if (this.state[15] == 22) {
				target.hp[2] = (int) (target.hp[2] * 1 + owner.skillLevels[5][1] * (owner.stats[7] + owner.stats[24]) * 0.7);
			}
			if (this.state[15] == 23) {
				target.seen[ind] = true;
				hasHit = true;
				target.hp[2] = (int) (target.hp[2] * 2 + owner.skillLevels[5][1] * (owner.stats[7] + owner.stats[24]) * 1.6);
				if (owner.canBeTargeted(target)) {
					target.attackMode = 5;
					target.retreating = false;
				}
			}
			if (this.state[15] == 24) {
				target.hp[2] = (int) (target.hp[2] * 0.8 + this.world.hero.skillLevels[17][1] * 0.3 * this.world.hero.stats[24]);
			}
			if (this.state[15] == 26) {
				// Skill 26 deals damage and a reaction up to four times per target, counted in
				// `reserve` (which `launch` resets), then marks the target as seen.
				if (target.reserve >= 4) {
					target.seen[ind] = true;
					hasHit = true;
				} else {
					target.hp[2] = (int) (target.hp[2] * 0.8 + this.world.hero.skillLevels[18][1] * 0.3 * this.world.hero.stats[24]);
					if (owner.canBeTargeted(target)) {
						target.attackMode = 1;
						target.retreating = false;
					}
					target.reserve++;
				}
			}
			if (this.state[15] == 28) {
				target.seen[ind] = true;
				hasHit = true;
				target.hp[2] = (int) (target.hp[2] * 0.8 + target.hp[2] * this.world.hero.skillLevels[7][1] * 0.12
						+ this.world.hero.stats[8]);
			}
			if (this.state[15] == 33) {
				target.seen[ind] = true;
				hasHit = true;
			}
			if (this.state[15] == 34) {
				target.hp[2] = (int) (target.hp[2] * 2.2 + target.hp[2] * this.world.hero.skillLevels[14][1] * 0.4
						+ this.world.hero.stats[24] * 4);
				if (this.world.randomBelow(100) < (100 - target.stats[24]) * 20 / 100)
					target.statusTimers[9] = 20;
			}
			if (this.state[15] == 35) {
				target.hp[2] = (int) (target.hp[2] * 4 + this.world.hero.skillLevels[18][1] * this.world.hero.stats[24] * 1.6);
				if (owner.canBeTargeted(target))
					target.attackMode = 4;
			}
			// An equipped item in slot 4 with a positive table value adds that value as a
			// percentage; for example, 15 turns 200 into 230.
			if ((this.world.hero.equippedItems[0][4] > 0) && (this.world.host.accessSlot(this.world.host.mapData,
					this.world.hero.equippedItems[0][4] + this.world.hero.equipOffset - 1, 4, 0, null, false) > 0)) {
				final int g = this.world.host.accessSlot(this.world.host.mapData,
						this.world.hero.equippedItems[0][4] + this.world.hero.equipOffset - 1, 4, 0, null, false);
				target.hp[2] += g * target.hp[2] / 100;
			}
		}

		// The crit multiplier is applied to every branch; for example, 170 with 230 gives 391.
		target.hp[2] = target.hp[2] * cDmg / 100;
		// When the host's `hasFeatureC` and the hero's `defeated2` are both set, damage drops to
		// 10%, with a minimum of 1.
		if (this.world.host.hasFeatureC) {
			if (this.world.hero.defeated2) {
				target.hp[2] = target.hp[2] * 10 / 100;
			}
			if (target.hp[2] < 1) {
				target.hp[2] = 1;
			}
		}

		// Queues a floating damage number (amount, width, multiplier) unless the target's
		// `state[25]` is 4. The width comes from a different sprite table on a crit.
		if (target.state[25] != 4) {
			final int w = cDmg > 100 ? (short) ((short[]) this.world.host.spareSprites.elementAt(1)).length
					: (short) ((short[]) this.world.host.iconSprites.elementAt(1)).length;
			final int[] courseVec = new int[3];
			courseVec[0] = target.hp[2];
			courseVec[1] = w;
			courseVec[2] = cDmg;
			target.damageTexts.addElement(courseVec);
		}

		if (target.state[10] == 11) {
			target.state[75] = target.state[31];
			target.state[22] = target.state[32];
		}

		// A hit on any unit other than the hero, unless its `state[25]` is 4, bumps the hero's
		// reward counter and sets `rewardStage` to 50.
		if ((target != this.world.hero) && (target.state[25] != 4)) {
			this.world.hero.rewardCountdown++;
			this.world.hero.rewardStage = 50;
		}

		// states in which the target is not knocked back
		boolean gFlag = (target.state[10] == 14) || (target.state[10] == 15) || (target.state[10] == 16) || (target.state[10] == 17)
				|| (target.state[10] == 18) || (target.state[10] == 19) || (target.state[10] == 28) || (target.state[10] == 29)
				|| (target.state[10] == 30) || (target.state[10] == 31) || (target.state[10] == 32) || (target.state[10] == 33)
				|| (target.state[10] == 21) || (target.state[10] == 22) || (target.state[10] == 23) || (target.state[10] == 24)
				|| (target.state[10] == 25) || (target.state[10] == 26) || (target.state[10] == 75) || (target.state[10] == 76)
				|| (target.state[10] == 81) || (target.state[10] == 92) || ((target.state[10] == 13) && (target.state[65] == 1))
				|| ((target.attackMode >= 5) && target.charging) || target.retreating;
		// Targets in these states clear status timers 9 and 11 instead of reacting to the hit.
		if (gFlag) {
			target.statusTimers[9] = 0;
			target.statusTimers[11] = 0;
		}

		// Other targets turn away from the owner's position and play hit action `h`, except that
		// skill 24 leaves the current action alone.
		if (!gFlag) {
			target.chooseDirection(dir, owner.stats[0], owner.stats[1]);
			target.aimDirection = (byte) (((owner.facing != 1) ? 3 : 1));
			if (this.state[15] != 24)
				target.setAction(h, h, 8, false);
			target.state[42] = 0;
		}

		// Caps damage so that the `hp` values stay within the display range.
		if (target.hp[2] > 99999999) {
			target.hp[2] = 99999999;
		}

		if (target.state[39] == 1) {
			target.state[39] = 2;
		}

		// Saves the target's health before subtraction so the popup can show the change.
		if ((target.state[13] > 1) && ((target.state[25] == 3) || (target.state[25] == 5))
				&& !this.world.hero.hasPopup) {
			this.world.hero.statBonus[5] = target.hp[0];
		}
		target.hp[0] -= target.hp[2];
		// A lethal hit clamps health at 0 and plays the hit action, whatever gFlag was.
		if (target.hp[0] <= 0) {
			target.hp[0] = 0;
			target.state[42] = 0;
			target.setAction(h, h, 8, false);
		}

		// A crit flags a special attack on the world and takes the flash length from tile group
		// `levelStats[0][1]`; a normal hit uses group `levelStats[0][0]` and a random row from 0
		// to 3.
		if (cDmg > 100) {
			this.world.specialAttack = true;
			target.state[43] = (byte) this.world.host.tileGroups[this.world.levelStats[0][1]][0].length;
			target.state[45] = 4;
		} else {
			target.state[43] = (byte) this.world.host.tileGroups[this.world.levelStats[0][0]][0].length;
			target.state[45] = 0;
			target.rowIndex = (byte) this.world.randomBelow(4);
		}

		if (target.state[13] > 1) {
			// The one-slot array receives the monster's name string from `accessSlot`.
			final String[] hp = { "" };
			this.world.host.accessSlot(this.world.host.monsterData, target.spriteIndex, 0, 0, hp, false);
			if ((target.state[25] == 2) || (target.state[25] == 1)) {
				this.world.hero.popupTimer = this.world.hero.energyRegen;
				target.popupTimer = this.world.hero.energyRegen;
				target.popupText = hp[0];
			}

			if ((target.state[25] == 3) || (target.state[25] == 5)) {
				target.popupTimer = this.world.hero.energyMax;
				this.world.hero.hasPopup = true;
				this.world.hero.statBonus[0] = target.hp[1];
				this.world.hero.statBonus[1] = target.hp[0];
				this.world.hero.title = hp[0];
			}
			this.world.hero.statBonus[2] = target.stats[25];
			this.world.hero.statBonus[3] = target.state[13];
			this.world.hero.statBonus[4] = target.state[24];
		}
	}

	void update(int id) {
		// A finished effect drops its owner reference and asks for a redraw every tick until it is
		// launched again.
		if (this.state[3] == -1) {
			this.owner = null;
			this.world.redrawFlags |= 2;
		} else {
			boolean lFlag = false;
			// advance the animation frame
			if (this.state[3] >= 0) {
				if (this.frames != null) {
					this.frameStep++;
					this.frameStep %= 126;
					// The frame advances when the header delay is below 2, or when frameStep is a
					// multiple of delay * maxFrameStep; for example, delay 3 with multiplier 2
					// advances every 6 ticks. Wrapping back to frame 0 sets lFlag, which means one
					// animation loop has finished.
					final int v = this.header & 0xF;
					if ((v < 2) || (this.frameStep % (v * this.maxFrameStep) == 0)) {
						this.frameStep = 0;
						final int total = this.frames[this.state[3]].length;
						if (this.state[5] + 1 < total) {
							final byte[] state = this.state;
							state[5]++;
						} else {
							this.state[5] = 0;
							lFlag = true;
						}
						// Refreshes the frame delay for the new frame; this also resets the hit
						// boxes to zeros until the hit scan reloads them.
						this.loadFrame(this.state[3], this.state[5], 0);
						this.world.redrawFlags |= 1;
					}
				}
			}

			// When `state[7]` is 1, the effect ends after a full loop of its last animation row.
			if ((this.state[3] == this.frames.length - 1) && (this.state[7] == 1)) {
				if (lFlag) {
					this.world.redrawFlags |= 2;
					this.state[3] = -1;
				}
			} else if (this.stats[2] == 0) {
				// stationary effect
				if (lFlag) {
					// At the end of each loop, this slot's `seen` entries are cleared, so the next
					// loop can hit the same units again.
					for (int j = 0; j < this.world.unitList.size(); j++) {
						final Unit u = (Unit) this.world.unitList.elementAt(j);
						u.seen[id] = false;
					}
					this.world.hero.seen[id] = false;
					this.world.redrawFlags |= 2;
					// `stats[5]` counts the remaining loops; the effect ends, or hands over to a
					// follow-up, only when it reaches 0.
					if (this.stats[5] > 0) {
						final SkillEffect skillEffect = this;
						skillEffect.stats[5]--;
						if (this.stats[5] <= 0) {
							this.stats[5] = 0;
						}
					}
					if (this.stats[5] == 0) {
						if ((this.state[15] == 22) && (this.state[3] == 0)) {
							this.state[3] = -1;
							// Skill 22 queues a different follow-up for animation rows 0 and 1
							// through the owner's spawner and returns at once, so this tick runs
							// no hit scan.
							this.owner.spawner.enqueueAction(this.stats[0], this.stats[1], 1, 35, this.state[15], this.owner);
							return;
						}
						if ((this.state[15] == 22) && (this.state[3] == 1)) {
							this.state[3] = -1;
							this.owner.spawner.enqueueAction(this.stats[0], this.stats[1], 2, 35, this.state[15], this.owner);
							return;
						}
						if (this.state[15] == 19) {
							this.armed = false;
							this.state[3] = -1;
							return;
						}
						if (this.state[15] == 25) {
							this.state[3] = -1;
							// Skill 25 queues a follow-up that carries 26, and skill 27 one that
							// carries 28, both at the effect's position and facing.
							this.owner.spawner.enqueueAction(this.stats[0], this.stats[1], this.state[8], 34, 26, this.owner);
							return;
						}
						if (this.state[15] == 27) {
							this.state[3] = -1;
							this.owner.spawner.enqueueAction(this.stats[0], this.stats[1], this.state[8], 31, 28, this.owner);
							return;
						}
						this.state[3] = -1;
					}
					return;
				}
				// Skill 21 follows the hero's position each tick.
				if (this.state[15] == 21) {
					this.stats[0] = this.world.hero.stats[0];
					this.stats[1] = this.world.hero.stats[1];
				}
				// pull nearby targets toward the last hit center
				if (this.state[15] == 19 && this.armed) {
					// When the owner's kind is 1, units within 8 tiles horizontally and 10
					// vertically of the stored centre, on a different team from the hero, are
					// pulled. They are skipped when the owner's `isMelee` check on them fails or
					// when their state blocks it. Otherwise the hero is pulled. Direction 1 or 3
					// is picked by comparing the horizontal offset with one tile width, and 0 or 2
					// likewise vertically; an offset of exactly one tile gives no pull on that
					// axis.
					if (this.owner.kind == 1) {
						for (int i = 0; i < this.world.unitList.size(); i++) {
							final Unit u = (Unit) this.world.unitList.elementAt(i);
							if ((Math.abs(u.stats[0] - this.lastX) < this.world.tileSize[0] * 8)
									&& (Math.abs(u.stats[1] - this.lastY) < this.world.tileSize[1] * 10)
									&& (u.getTeam() != this.world.hero.getTeam())) {
								if (!this.owner.isMelee(u))
									continue;
								if ((u.state[23] == 4) || (u.state[26] == 2))
									continue;
								if (u.stats[0] - this.lastX < this.world.tileSize[0]) {
									u.castEffect(8, 1);
								} else if (u.stats[0] - this.lastX > this.world.tileSize[0]) {
									u.castEffect(8, 3);
								}
								if (u.stats[1] - this.lastY < this.world.tileSize[1]) {
									u.castEffect(8, 0);
								} else if (u.stats[1] - this.lastY > this.world.tileSize[1]) {
									u.castEffect(8, 2);
								}
							}
						}
					} else if ((Math.abs(this.world.hero.stats[0] - this.lastX) < this.world.tileSize[0] * 8)
							&& (Math.abs(this.world.hero.stats[1] - this.lastY) < this.world.tileSize[1] * 10)) {
						if (this.world.hero.stats[0] - this.lastX < this.world.tileSize[0]) {
							this.world.hero.castEffect(8, 1);
						} else if (this.world.hero.stats[0] - this.lastX > this.world.tileSize[0]) {
							this.world.hero.castEffect(8, 3);
						}
						if (this.world.hero.stats[1] - this.lastY < this.world.tileSize[1]) {
							this.world.hero.castEffect(8, 0);
						} else if (this.world.hero.stats[1] - this.lastY > this.world.tileSize[1]) {
							this.world.hero.castEffect(8, 2);
						}
					}
				}

				// The scan runs only when the current frame's hit boxes loaded (bit 2 of the
				// result), so `hitBoxes` holds that frame's boxes here.
				if ((this.state[4] != 80) && (this.state[14] == 1)
						&& ((this.loadFrame(this.state[3], this.state[5], 1) >> 1 & 1) == 1)) {
					for (int i = 0; i < this.hitBoxes.length / 4; i++) {
						final short[] hitBox = { (short) (this.hitBoxes[i * 4 + 0] + this.stats[0]),
								(short) (this.hitBoxes[i * 4 + 1] + this.stats[1]),
								(short) (this.hitBoxes[i * 4 + 2] + this.stats[0]),
								(short) (this.hitBoxes[i * 4 + 3] + this.stats[1]) };
						this.mirrorBox(hitBox, i, false);
						if (this.state[15] == 19) {
							this.armed = true;
							this.lastX = (short) ((hitBox[0] + hitBox[2]) / 2);
							this.lastY = (short) ((hitBox[1] + hitBox[3]) / 2);
						}
						for (int j = 0; j < this.world.unitList.size(); j++) {
							final Unit u = (Unit) this.world.unitList.elementAt(j);
							if (!u.inView)
								continue;
							if (u.isInactive(true))
								continue;
							// Skips units on the effect's own side, and units whose `state[41]`
							// equals this effect's slot.
							if (this.toFlag(u.state[13]) == this.state[12])
								continue;
							if (u.state[41] == this.state[13])
								continue;
							if (u.hitsRect(hitBox) && (u.frames != null)) {
								// Because frameStep is reset when the frame advances, strikes
								// happen on the tick the frame changes, or on every tick when the
								// delay is below 2.
								final int x = this.header & 0xF;
								if ((x < 2) || (this.frameStep % (x * this.maxFrameStep) == 0))
									this.strikeActor(u, this.owner, id);
							}
						}
					}
				} else if (this.world.host.hasTileMarker(this.frames[this.state[3]], this.state[5])) {
					final short[] s = { 0, 0, 0, 0 };
					this.world.host.computeStripBounds(this.stats[0], this.stats[1], this.frames[this.state[3]], this.state[5], s);
					final short[] hitBox = this.mirrorBox(s, 0, true);
					if (this.state[15] == 19) {
						this.armed = true;
						this.lastX = (short) ((hitBox[0] + hitBox[2]) / 2);
						this.lastY = (short) ((hitBox[1] + hitBox[3]) / 2);
					}
					for (int j = 0; j < this.world.unitList.size(); j++) {
						final Unit u = (Unit) this.world.unitList.elementAt(j);
						if (!u.inView)
							continue;
						if (u.isInactive(true))
							continue;
						if (this.toFlag(u.state[13]) == this.state[12])
							continue;
						if (u.state[41] == this.state[13])
							continue;
						if (u.hitsRect(hitBox) && (u.frames != null)) {
							final int x = this.header & 0xF;
							if ((x < 2) || (this.frameStep % (x * this.maxFrameStep) == 0))
								this.strikeActor(u, this.owner, id);
						}
					}
				}
			} else if (this.stats[3] >= this.stats[2]) {
				// travelled its full range
				this.state[3] = -1;
			} else {
				// moving projectile
				short[] pt;
				int spawnAction;
				if (this.state[15] == 39) {
					// For skill 39, the action passed to `findUnitAt` is 1 when the owner's
					// `state[71]` is 1, and 3 otherwise.
					spawnAction = (this.owner.state[71] == 1) ? 1 : 3;
					if ((this.owner.state[70] != 2) && (this.owner.state[70] != 5)) {
						if (this.owner.state[70] == 6) {
							// Mode 6 moves diagonally only when the target is more than 40 pixels
							// away on both axes; it interpolates toward a point 5 pixels diagonal
							// from the start in the target's quadrant.
							if ((Math.abs(this.startX - this.targetX) > 40) && (Math.abs(this.startY - this.targetY) > 40)) {
								if (this.targetX > this.startX) {
									if (this.targetY > this.startY) {
										pt = BattleScene.interpolatePoint(this.startX, this.startY, this.startX + 5, this.startY + 5, this.stats[0],
												this.stats[1], this.state[2]);
									} else {
										pt = BattleScene.interpolatePoint(this.startX, this.startY, this.startX + 5, this.startY - 5, this.stats[0],
												this.stats[1], this.state[2]);
									}
								} else if (this.targetY > this.startY) {
									pt = BattleScene.interpolatePoint(this.startX, this.startY, this.startX - 5, this.startY + 5, this.stats[0],
											this.stats[1], this.state[2]);
								} else {
									pt = BattleScene.interpolatePoint(this.startX, this.startY, this.startX - 5, this.startY - 5, this.stats[0],
											this.stats[1], this.state[2]);
								}
							} else {
								pt = this.world.toScreenPoint(this.stats[0], this.stats[1], this.state[2], this.state[8]);
							}
						} else if (this.owner.state[70] == 7) {
							if (this.state[8] == 3) {
								this.stats[0] -= this.state[2];
							} else if (this.state[8] == 1) {
								this.stats[0] += this.state[2];
							}
							pt = this.world.toScreenPoint(this.stats[0], this.stats[1], 0, this.state[8]);
						} else {
							pt = this.world.toScreenPoint(this.stats[0], this.stats[1], this.state[2], (this.state[8] == 0) ? 3 : 1);
						}
					} else {
						// Mode 2 re-aims at the hero's current position each tick, while mode 5
						// keeps the stored target. Only these two modes add the step to the
						// distance travelled.
						if (this.owner.state[70] == 2) {
							pt = BattleScene.interpolatePoint(this.startX, this.startY, this.world.hero.stats[0],
									this.world.hero.stats[1], this.stats[0], this.stats[1], this.state[2]);
						} else {
							pt = BattleScene.interpolatePoint(this.startX, this.startY, this.targetX, this.targetY, this.stats[0], this.stats[1],
									this.state[2]);
						}
						this.stats[3] += this.state[2];
					}
				} else if ((this.state[15] == 23) || (this.state[15] == 26) || (this.state[15] == 28) || (this.state[15] == 29)
						|| (this.state[15] == 30)) {
					// Facing 0 moves left and facing 1 moves right, 20 pixels per tick. The
					// distance still grows for other facings.
					if (this.state[8] == 0) {
						this.stats[0] -= 20;
					} else if (this.state[8] == 1) {
						this.stats[0] += 20;
					}
					this.stats[3] += 20;
					pt = this.world.toScreenPoint(this.stats[0], this.stats[1], this.state[2], (this.state[8] == 1) ? 1 : 3);
					spawnAction = 1;
				} else if ((this.state[15] == 14) || (this.state[15] == 15) || (this.state[15] == 16) || (this.state[15] == 17)
						|| (this.state[15] == 20)) {
					if (this.state[8] == 0) {
						this.stats[0] -= 5;
					} else if (this.state[8] == 1) {
						this.stats[0] += 5;
					}
					this.stats[3] += 5;
					pt = this.world.toScreenPoint(this.stats[0], this.stats[1], this.state[2], (this.state[8] == 1) ? 1 : 3);
					spawnAction = 1;
				} else {
					pt = this.world.toScreenPoint(this.stats[0], this.stats[1], this.state[2], this.state[8]);
					spawnAction = 3;
				}
				final short[] spawn = pt;
				Unit u = this.world.findUnitAt(spawn[0], spawn[1], this.header >> 16 & 0xFF, this.header >> 24 & 0xFF, this.owner, true, this,
						spawnAction);
				// No unit is hit while the hero is in state 11 or 12, or while the hero's cooldown
				// is running and the owner is not the hero.
				if ((this.world.hero.state[10] == 11) || (this.world.hero.state[10] == 12)
						|| ((this.world.hero.cooldown > 0) && (this.owner != this.world.hero))) {
					u = null;
				}
				if ((u != null) && (u.isInactive(true))) {
					u = null;
				}
				// Kinds 12 and 39 do not damage on contact; they end and queue their follow-up
				// once. All other kinds strike the unit.
				if ((u != null) && (u != this.owner)) {
					if ((this.state[4] != 12) && (this.state[4] != 39)) {
						this.strikeActor(u, this.owner, id);
					} else if (!this.fired) {
						this.fired = true;
						this.state[3] = -1;
						if (this.state[4] == 12) {
							this.owner.spawner.enqueueAction(spawn[0], spawn[1], 2, 12, this.state[15], this.owner);
						} else if (this.state[4] == 39) {
							this.owner.spawner.enqueueAction(spawn[0], spawn[1], 1, 39, 31, this.owner);
						}
					}
				} else if (u != null) {
					this.state[3] = -1;
				}
				// The move is committed only when nothing was hit, and then the grid cell is
				// refreshed.
				if (u == null) {
					this.stats[0] = spawn[0];
					this.stats[1] = spawn[1];
					final short[] ss = this.world.toGridPoint(this.stats[0], this.stats[1], null, true);
					this.state[0] = (byte) ss[0];
					this.state[1] = (byte) ss[1];
					this.world.redrawFlags |= 2;
				}
			}
		}
	}

	void strikeActor(Unit u, Unit owner, int id) {
		if (u == null) {
			return;
		}
		// The hero cannot be struck while the hero's cooldown is running.
		if ((this.world.hero.cooldown > 0) && (u == this.world.hero)) {
			return;
		}
		// Targets in these states are ignored by every skill except 46.
		if ((u.state[10] == 11) || (u.state[10] == 12) || (u.state[10] == 77) || (u.state[10] == 78) || (u.state[10] == 79)
				|| (u.state[10] == 80) || (u.state[10] == 82) || (u.state[10] == 91) || (u.state[10] == 20) || (u.state[10] == 34)
				|| (u.state[10] == 27) || (u.state[10] == 35) || ((u.state[10] == 13) && (u.state[65] == 2))) {
			if (this.state[15] != 46) {
				return;
			}
		}

		if (u.seen[id] && this.hasHit) {
			return;
		}
		final byte[] dir = new byte[5];
		// The hit action passed to `applyHit` is `dir[4]`, which `chooseDirection` fills from the
		// owner's position.
		u.chooseDirection(dir, this.owner.stats[0], this.owner.stats[1]);
		switch (this.state[15]) {
		// Skills 11 to 13 end after their first hit.
		case 11:
		case 12:
		case 13:
			this.applyHit(u, dir[4], (short) 0, owner, id);
			this.state[3] = -1;
			break;
		case 14:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 26:
		case 28:
		case 29:
		case 31:
		case 33:
		case 34:
		case 35:
		case 46:
			this.applyHit(u, dir[4], (short) 0, owner, id);
			break;
		case 15:
		case 30:
			this.applyHit(u, dir[4], (short) 0, owner, id);
			// Skills 15 and 30 end on a hit only for kinds 19 and 11.
			if ((this.state[4] == 19) || (this.state[4] == 11)) {
				this.state[3] = -1;
			}
			break;
		case 39:
			this.applyHit(u, dir[4], (short) 0, owner, id);
			// Skill 39 ends on its first hit only when the owner's `state[72]` is 1, which matches
			// how `applyHit` handles mode 0.
			if (owner.state[72] == 1) {
				this.state[3] = -1;
			}
			break;
		// Skill 80 ends on contact without dealing damage.
		case 80:
			this.state[3] = -1;
			break;
		default:
			break;
		}
		if (u.frames == null) {
		}
	}

	void draw(CanvasPainter g, short[] dVec) {
		if (this.state[3] >= 0) {
			// Adds the view offsets in `viewBounds[6]` and `viewBounds[7]` to turn the world
			// position into a screen position.
			final int x = this.stats[0] + this.world.viewBounds[6];
			final int y = this.stats[1] + this.world.viewBounds[7];
			// Clamps the frame index to the row's last frame, since `state[5]` can exceed the
			// length of a shorter row chosen after `launch`. Facing and `state[16]` are passed
			// through to the sprite drawer.
			this.world.host.drawShortSprite(g, this.frames[this.state[3]], x, y, Math.min(this.state[5], this.frames[this.state[3]].length - 1),
					-1, dVec, false, this.state[8], this.state[16]);
		}
	}
}
