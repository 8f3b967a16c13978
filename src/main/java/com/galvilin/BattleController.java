/*
 * Handles battle actions on the shared GameState and its host GameView. processTurn toggles the
 * hero in and out of action 12 and collects nearby entries. Other methods spawn units, queue skill
 * effects, roll reward entries, switch overlay frames, adjust a capacity counter and start skill
 * actions. Unit types are resolved by scanning levelStats[1] for the first id whose tileGroupInfo
 * bits 4–9 match, with index 0 as the fallback. rollEffects fills effects for processTurn to
 * drain, and sortedNodes is kept ordered by stats[1] for enqueueAction.
 */
package com.galvilin;

import com.obvator.sanguo.GameActivity;

import java.util.Vector;

public class BattleController {
    /**
     * This is static, so every instance shares it. When false, the next processTurn enters action
     * 12; when true, it tries to return to action 0 and also gets past the view lock.
     */
    static boolean toggle = false;
    protected GameState game;
    protected GameView data;
    /**
     * Holds SkillEffect nodes in ascending stats[1] order. It is not created here, so it must be
     * assigned before enqueueAction or insertSorted runs.
     */
    protected Vector sortedNodes;
    /**
     * Each entry is a short[5] of value, x pixel, y pixel, kind and amount, in that order.
     */
    protected Vector effects = new Vector();
    /**
     * The offsets are none, +y, +x, -y and -x; only row 0 is read, so rolled entries sit on the
     * unit's own cell.
     */
    protected byte[][] offsets = new byte[][]{{0, 0}, {0, 1}, {1, 0}, {0, -1}, {-1, 0}};

    public BattleController(GameState game) {
        this.game = game;
        this.data = game.host;
    }

    /**
     * Each call that gets past the gates flips the mode. A call returns at once unless
     * hero.state[10] is 0, 1, 11 or 12, or if the view is locked and no return is pending.
     */
    public void processTurn(byte direction) {
        boolean nextToggle = false;
        if (this.data.isLocked() && !toggle || this.game.hero.state[10] != 0 && this.game.hero.state[10] != 1 && this.game.hero.state[10] != 11 && this.game.hero.state[10] != 12) {
            return;
        }

        if (this.game.hero.state[10] == 6 || this.game.hero.state[10] == 9) {
            return;
        }

        // This is cleared before either branch, so it also resets when the return is blocked
        // below.
        this.game.hero.state[6] = 0;
        if (toggle) {
            // The hero's stats[0], stats[1], state[22] and state[9] become the screen cell that
            // findUnitAt tests for another unit.
            short[] cell = this.game.toScreenPoint(this.game.hero.stats[0], this.game.hero.stats[1], this.game.hero.state[22], this.game.hero.state[9]);
            short cellX = cell[0];
            short cellY = cell[1];
            this.game.flagA = true;
            // blocked by another unit: stay in the current mode
            if (this.game.findUnitAt(cellX, cellY, this.game.hero.flags >> 16 & 255, this.game.hero.flags >> 24 & 255, this.game.hero, true, null, 3) != null) {
                // Returning here leaves toggle true, so the next call retries the return.
                this.game.flagA = false;
                return;
            }

            this.game.flagA = false;
            // state[22] takes state[32] only once the way is clear, so a blocked attempt leaves it
            // unchanged.
            this.game.hero.state[22] = this.game.hero.state[32];
            this.game.hero.setAction(direction, direction, 0, false);

            // collect the effects lying around the scene's position
            for (int i = 0; i < this.effects.size(); ++i) {
                short[] effect = (short[]) this.effects.elementAt(i);
                // This builds a 14×14 box centred on the entry; an entry at (100, 60) spans x
                // 93–107 and y 53–67.
                short[] bounds = new short[]{(short) (effect[1] - 7), (short) (effect[2] - 7), (short) (effect[1] + 7), (short) (effect[2] + 7)};
                // When grantReward returns false, the entry stays and can be collected on a later
                // pass.
                if (this.game.hero.hitsRect(bounds) && this.game.hero.grantReward(effect[0], effect[3], effect[4], true)) {
                    this.effects.removeElementAt(i);
                    // Stepping back keeps the element that shifted into slot i from being skipped.
                    --i;
                }
            }
        } else {
            this.game.hero.setAction(direction, direction, 12, false);
        }

        if (!toggle) {
            nextToggle = true;
        }

        // nextToggle is true only when toggle was false, so each completed call alternates the
        // mode.
        toggle = nextToggle;
    }

    /**
     * Creates a unit, appends it to game.unitList and sets its team, layer, stats and facing. With
     * lookupByType, typeId is matched against the type bits of each roster id: info 0x2A5 gives
     * (0x2A5 >> 4) & 63 = 42. Otherwise typeId is used as the roster index directly. label must
     * not be null; an empty string sets no label.
     */
    void spawnUnit(int typeId, int team, int layer, int posX, int posY, int animation, boolean onMap, boolean lookupByType, String label, int turn, int facing) {
        Unit unit = new Unit(this.game);
        int index;
        if (lookupByType) {
            index = 0;

            while (true) {
                if (index >= this.game.levelStats[1].length) {
                    // If no roster id has that type, the first roster entry is used.
                    index = 0;
                    break;
                }

                short id = this.game.levelStats[1][index];
                if ((this.data.tileGroupInfo[id] >> 4 & 63) == typeId) {
                    break;
                }

                ++index;
            }
        } else {
            index = typeId;
        }

        short unitId = this.game.levelStats[1][index];
        int spriteFlags = this.data.tileGroupInfo[unitId];
        short[][] frames = this.data.tileGroups[unitId];
        if (frames == null) {
            unit.allocate(false);
        } else {
            unit.allocate(true);
        }

        unit.lastHit = typeId;
        unit.lastTurn = turn;
        unit.state[13] = (byte) layer;
        unit.initialize(posX, posY, frames, spriteFlags, 0, unitId);
        this.game.unitList.addElement(unit);
        unit.state[8] = (byte) team;
        // onMap units load stats from the map route's pvpData and sessionKey; the others load
        // through loadLevel.
        if (onMap) {
            unit.loadStats(this.game.mapRoute.pvpData[0], animation, this.game.mapRoute.pvpData, this.game.mapRoute.sessionKey, 0);
        } else {
            unit.loadLevel(1, animation, 0, false);
        }

        if (!label.equals("")) {
            unit.label = label;
            // The position is narrowed to a byte, so coordinates above 127 wrap: 200 becomes -56.
            unit.tag = (byte) posX;
            unit.mark = (byte) posY;
        }

        if (!lookupByType) {
            // a facing above 1 means a random one
            if (facing > 1) {
                unit.facing = this.game.randomBelow(2);
            } else {
                unit.facing = facing;
            }

            unit.setAction(unit.facing, unit.state[11], 0, false);
        } else {
            // Units found by type face along their own state[11], and the facing argument is
            // ignored.
            unit.setAction(unit.state[11], unit.state[11], 0, false);
        }

        this.game.redrawFlags |= 3;
    }

    /**
     * Starts a SkillEffect of typeId at (x, y). A spent node is reused if one exists; otherwise a
     * new one is created.
     */
    protected void enqueueAction(int x, int y, int level, int typeId, int power, Unit source) {
        int index = 0;

        while (true) {
            if (index >= this.game.levelStats[1].length) {
                index = 0;
                break;
            }

            short id = this.game.levelStats[1][index];
            if ((this.data.tileGroupInfo[id] >> 4 & 63) == typeId) {
                break;
            }

            ++index;
        }

        boolean reused = false;
        int slot = 0;

        // reuse the first finished node, if any
        while (true) {
            if (slot >= this.sortedNodes.size()) {
                break;
            }

            SkillEffect node = (SkillEffect) this.sortedNodes.elementAt(slot);
            // A non-negative state[3] marks a node still in use.
            if (node.state[3] >= 0) {
                ++slot;
                continue;
            }

            // The node is removed first so insertSorted can place it where its new stats[1]
            // belongs; its old index is passed to launch as the slot.
            this.sortedNodes.removeElementAt(slot);
            short id = this.game.levelStats[1][index];
            node.launch(x, y, this.data.tileGroups[id], this.data.tileGroupInfo[id], typeId, level, power, source, slot);
            // insertSorted refuses a node whose state[3] is still negative after launch, which
            // leaves the node out of the list.
            this.insertSorted(node, true);
            reused = true;
            break;
        }

        if (!reused) {
            SkillEffect node = new SkillEffect(this.game);
            short id = this.game.levelStats[1][index];
            // A new node gets slot size()+1, while a reused node keeps the index it was removed
            // from.
            node.launch(x, y, this.data.tileGroups[id], this.data.tileGroupInfo[id], typeId, level, power, source, this.sortedNodes.size() + 1);
            this.insertSorted(node, true);
        }
    }

    /**
     * Tries up to six slots of unit. Slot s uses type state[s+49], chance state[s+14] and value
     * stats[s+15], and succeeds when the roll is below the chance.
     */
    void rollEffects(Unit unit) {
        int count = 0;
        int limit = 5;
        // Skill 40 at level 4 raises the cap from 5 to 6, which is every slot.
        if (this.game.hero.skillLevels[40][1] == 4) {
            limit = 6;
        }

        short[] pixel = new short[2];

        for (int slot = 0; slot < 6 && count < limit; ++slot) {
            // The level bonus lowers the roll. With chance 30 and bonus 10, raw rolls 0–39
            // succeed, which is 40 in 100.
            int roll = this.game.randomBelow(100) - this.game.levelBonus(40, this.game.hero.skillLevels[40][1], 0);
            short unitX = unit.state[0];
            int gridX = this.offsets[0][0] + unitX;
            short unitY = unit.state[1];
            int gridY = this.offsets[0][1] + unitY;
            short[] effect = new short[]{0, 0, 0, 0, 0};
            byte amount = 1;
            switch (unit.state[slot + 49]) {
                case 0:
                    // Types 0 and 5 need a positive value, while types 1–4 accept 0.
                    if (roll >= unit.state[slot + 14] || unit.stats[slot + 15] <= 0) {
                        continue;
                    }

                    effect[3] = 4;
                    // This varies the value by up to ±15%. For value 200 and offset -10, 200 +
                    // (-10 × 200 / 100) = 180, and it becomes 360 when GameActivity.payedForGold
                    // is set.
                    roll = this.game.randomBelow(31) - 15;
                    if (GameActivity.payedForGold) {
                        effect[0] = (short) ((unit.stats[slot + 15] + roll * unit.stats[slot + 15] / 100) * 2);
                    } else {
                        effect[0] = (short) (unit.stats[slot + 15] + roll * unit.stats[slot + 15] / 100);
                    }
                    break;
                case 1:
                    if (roll >= unit.state[slot + 14] || unit.stats[slot + 15] < 0) {
                        continue;
                    }

                    effect[3] = 0;
                    effect[0] = unit.stats[slot + 15];
                    break;
                case 2:
                    if (roll >= unit.state[slot + 14] || unit.stats[slot + 15] < 0) {
                        continue;
                    }

                    effect[3] = 5;
                    amount = (byte) (this.game.randomBelow(3) + 1);
                    effect[0] = unit.stats[slot + 15];
                    break;
                case 3:
                    if (roll >= unit.state[slot + 14] || unit.stats[slot + 15] < 0) {
                        continue;
                    }

                    effect[3] = 6;
                    amount = (byte) (this.game.randomBelow(3) + 1);
                    effect[0] = unit.stats[slot + 15];
                    break;
                case 4:
                    if (roll >= unit.state[slot + 14] || unit.stats[slot + 15] < 0) {
                        continue;
                    }

                    effect[3] = 7;
                    amount = (byte) (this.game.randomBelow(3) + 1);
                    effect[0] = unit.stats[slot + 15];
                    break;
                case 5:
                    if (roll >= unit.state[slot + 14] || unit.stats[slot + 15] <= 0) {
                        continue;
                    }

                    effect[3] = 8;
                    roll = this.game.randomBelow(31) - 15;
                    effect[0] = (short) (unit.stats[slot + 15] + roll * unit.stats[slot + 15] / 100);
                    break;
                case 9:
                    // Type 9 never adds an entry, though a roll was already drawn for it.
                    continue;
                // Any other type skips the chance check and adds an entry with value 0, kind 0 and
                // amount 1.
                default:
                    break;
            }

            ++count;
            count = (byte) count;
            // The pixel array is shared across slots, so its values are copied into the entry
            // right away.
            this.game.toIsoPoint(gridX, gridY, pixel);
            effect[1] = pixel[0];
            effect[2] = pixel[1];
            effect[4] = amount;
            this.effects.addElement(effect);
        }
    }

    /**
     * Only mode 0 does anything. Team 1 sets the hero's overlay; any other team sets the overlay
     * of each framed unit whose state[8] equals team.
     */
    void assignTarget(Unit unit, int mode, int team, int frameIndex, int extra) {
        if (mode == 0) {
            if (team == 1) {
                // frame index 5 clears the overlay
                if (frameIndex == 5) {
                    this.game.hero.overlayFrames = null;
                } else {
                    int index = 0;

                    // roster entry of type 53 holds the overlay frames
                    while (true) {
                        if (index >= this.game.levelStats[1].length) {
                            // Without a type-53 entry, the first roster entry's frames are used.
                            index = 0;
                            break;
                        }

                        short id = this.game.levelStats[1][index];
                        if ((this.data.tileGroupInfo[id] >> 4 & 63) == 53) {
                            break;
                        }

                        ++index;
                    }

                    this.game.hero.overlayFrames = this.data.tileGroups[this.game.levelStats[1][index]][frameIndex];
                }
            } else {
                for (int i = 0; i < this.game.unitList.size(); ++i) {
                    Unit other = (Unit) this.game.unitList.elementAt(i);
                    if (other.frames != null && other.state[8] == team) {
                        if (frameIndex != 5) {
                            int index = 0;

                            while (true) {
                                if (index >= this.game.levelStats[1].length) {
                                    index = 0;
                                    break;
                                }

                                short id = this.game.levelStats[1][index];
                                if ((this.data.tileGroupInfo[id] >> 4 & 63) == 53) {
                                    break;
                                }

                                ++index;
                            }

                            other.overlayFrames = this.data.tileGroups[this.game.levelStats[1][index]][frameIndex];
                            continue;
                        }

                        other.overlayFrames = null;
                    }
                }
            }
        }
    }

    /**
     * Moves hero.baseLuck by one; itemCounts itself is not changed. For kind above 8, it moves
     * only when itemCounts[item][2] crosses zero. For other kinds, every call moves it, and a
     * delta of 0 counts as a decrease.
     */
    boolean changeCounter(int item, int kind, int delta, boolean force) {
        if (kind > 8) {
            if (delta > 0) {
                // A count of 0 plus 1 raises it; a count of 3 plus 2 does not.
                if (this.game.hero.itemCounts[item][2] <= 0) {
                    ++this.game.hero.baseLuck;
                }
            } else if (delta < 0 && this.game.hero.itemCounts[item][2] + delta <= 0) {
                --this.game.hero.baseLuck;
            }
        } else if (delta > 0) {
            ++this.game.hero.baseLuck;
        } else {
            --this.game.hero.baseLuck;
        }

        boolean accepted;
        // Without force, exceeding capacity is clamped and refused. With baseLuck 20 and capacity
        // 20, delta 1 gives 21, which is set back to 20 and returns false. With force, 21 stays
        // and the result is true.
        if (this.game.hero.baseLuck > this.game.hero.pageCapacity && !force) {
            this.game.hero.baseLuck = this.game.hero.pageCapacity;
            accepted = false;
        } else {
            accepted = true;
        }

        return accepted;
    }

    /**
     * Returns true only when hero.canFlee() holds and unit.state[10] is 0, 1, 3, 4 or 7. stage is
     * stored in game.effectFlag first.
     */
    public boolean applySkill(Unit unit, byte[] skill, byte direction, int line, int stage) {
        boolean applied = false;
        if (this.game.hero.canFlee() && (unit.state[10] == 0 || unit.state[10] == 1 || unit.state[10] == 3 || unit.state[10] == 4 || unit.state[10] == 7)) {
            this.game.effectFlag = (byte) stage;
            // skill[3] values 9–29 map to action skill[3] + 5, so 9 gives 14 and 29 gives 34.
            // Other values keep the action and still return true.
            switch (skill[3]) {
                case 9:
                    unit.setAction(direction, direction, 14, false);
                    break;
                case 10:
                    unit.setAction(direction, direction, 15, false);
                    break;
                case 11:
                    unit.setAction(direction, direction, 16, false);
                    break;
                case 12:
                    unit.setAction(direction, direction, 17, false);
                    break;
                case 13:
                    unit.setAction(direction, direction, 18, false);
                    break;
                case 14:
                    unit.setAction(direction, direction, 19, false);
                    break;
                case 15:
                    unit.setAction(direction, direction, 20, false);
                    break;
                case 16:
                    unit.setAction(direction, direction, 21, false);
                    break;
                case 17:
                    unit.setAction(direction, direction, 22, false);
                    break;
                case 18:
                    unit.setAction(direction, direction, 23, false);
                    break;
                case 19:
                    unit.setAction(direction, direction, 24, false);
                    break;
                case 20:
                    unit.setAction(direction, direction, 25, false);
                    break;
                case 21:
                    unit.setAction(direction, direction, 26, false);
                    break;
                case 22:
                    unit.setAction(direction, direction, 27, false);
                    break;
                case 23:
                    unit.setAction(direction, direction, 28, false);
                    break;
                case 24:
                    unit.setAction(direction, direction, 29, false);
                    break;
                case 25:
                    unit.setAction(direction, direction, 30, false);
                    break;
                case 26:
                    unit.setAction(direction, direction, 31, false);
                    break;
                case 27:
                    unit.setAction(direction, direction, 32, false);
                    break;
                case 28:
                    unit.setAction(direction, direction, 33, false);
                    break;
                case 29:
                    unit.setAction(direction, direction, 34, false);
                    break;
                default:
                    break;
            }

            // This needs skill[1] ≥ 5 and type 13, 14, 20, 21, 27 or 28. Stage 0 arms line with
            // timer 60. Stage 1 arms it with timer 100 only if skill[1] ≥ 10, and otherwise
            // clears. Stage 2 clears, and any other stage does nothing.
            if (skill[1] >= 5 && (skill[3] == 13 || skill[3] == 14 || skill[3] == 20 || skill[3] == 21 || skill[3] == 27 || skill[3] == 28)) {
                if (this.game.effectFlag == 0) {
                    this.game.effectType = (byte) line;
                    this.game.effectPhase = 0;
                    this.game.effectData = skill;
                    this.game.effectTimer = 60;
                    if (line == 1) {
                        this.data.lineOneActive = true;
                        this.data.lineTwoActive = false;
                        this.data.lineThreeActive = false;
                    } else if (line == 2) {
                        this.data.lineTwoActive = true;
                        this.data.lineOneActive = false;
                        this.data.lineThreeActive = false;
                    } else if (line == 3) {
                        this.data.lineThreeActive = true;
                        this.data.lineOneActive = false;
                        this.data.lineTwoActive = false;
                    }
                } else if (this.game.effectFlag == 1) {
                    if (skill[1] >= 10) {
                        this.game.effectType = 0;
                        // Stage 1 puts line into effectPhase and sets effectType to 0, the reverse
                        // of stage 0.
                        this.game.effectPhase = (byte) line;
                        this.game.effectData = skill;
                        this.game.effectTimer = 100;
                        if (line == 1) {
                            this.data.lineOneActive = true;
                            this.data.lineTwoActive = false;
                            this.data.lineThreeActive = false;
                        } else if (line == 2) {
                            this.data.lineTwoActive = true;
                            this.data.lineOneActive = false;
                            this.data.lineThreeActive = false;
                        } else if (line == 3) {
                            this.data.lineThreeActive = true;
                            this.data.lineOneActive = false;
                            this.data.lineTwoActive = false;
                        }
                    } else {
                        this.game.effectType = 0;
                        this.game.effectData = null;
                        this.game.effectTimer = 0;
                        this.game.effectPhase = 0;
                        this.data.lineOneActive = false;
                        this.data.lineTwoActive = false;
                        this.data.lineThreeActive = false;
                    }
                } else if (this.game.effectFlag == 2) {
                    this.game.effectType = 0;
                    this.game.effectData = null;
                    this.game.effectTimer = 0;
                    this.game.effectPhase = 0;
                    this.data.lineOneActive = false;
                    this.data.lineTwoActive = false;
                    this.data.lineThreeActive = false;
                }
            }

            applied = true;
        }

        return applied;
    }

    // keeps sortedNodes ordered by stats[1] (binary search for the insert position)
    public boolean insertSorted(SkillEffect node, boolean force) {
        boolean inserted;
        // A node is refused when state[3] is negative, even with force, or when state[11] is 0
        // without force.
        if (node.state[11] == 0 && !force || node.state[3] < 0) {
            inserted = false;
        } else {
            if (this.sortedNodes.size() == 0) {
                this.sortedNodes.addElement(node);
            } else {
                short key = node.stats[1];
                int high = this.sortedNodes.size() - 1;
                int mid = (0 + high) / 2;
                // A tie with the first key goes in front. Keys at or above the last key are
                // appended after it.
                if (key <= ((SkillEffect) this.sortedNodes.elementAt(0)).stats[1]) {
                    this.sortedNodes.insertElementAt(node, 0);
                } else if (key < ((SkillEffect) this.sortedNodes.elementAt(high)).stats[1]) {
                    // Here first < key < last. The search keeps key above element low and below
                    // element high until they are adjacent, then inserts at low + 1. For keys 2,
                    // 5, 9, 12 and key 7, index 1 raises low, index 2 lowers high, and 7 lands at
                    // index 2.
                    int low = 0;
                    while (true) {
                        if (high - low <= 1) {
                            mid = low;
                            break;
                        }

                        short midKey = ((SkillEffect) this.sortedNodes.elementAt(mid)).stats[1];
                        // An equal key goes right after the matched element.
                        if (key == midKey) {
                            break;
                        }

                        if (key <= midKey) {
                            high = mid;
                            mid = low;
                        }

                        int next = (mid + high) / 2;
                        low = mid;
                        mid = next;
                    }

                    this.sortedNodes.insertElementAt(node, mid + 1);
                } else {
                    this.sortedNodes.insertElementAt(node, high + 1);
                }
            }

            inserted = true;
        }

        return inserted;
    }

    byte reserved(byte value) {
        return 0;
    }
}
