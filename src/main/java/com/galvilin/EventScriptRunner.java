/*
 * Interprets packed per-map event scripts and runs the per-frame behaviour of non-hero units. The
 * instance built from a GameState does the work (it is the one reached as world.turnController).
 * Instances built from a script id and trigger are plain runner records kept in
 * world.messageQueue. executeEvents walks a runner's int row from its eventIndex, runs each entry
 * whose trigger kind and target match, and stops with a resultState when a command has to wait.
 * stepActor moves each unit through a small state machine in unit.state[29], using decideAction,
 * attackOrMove, chooseMoveTarget, queueAction and dequeueAction to pick targets and actions, while
 * endTurn, isIdle, moveTowards and checkPendingInput advance the world one step at a time while a
 * script waits.
 */
package com.galvilin;

import com.teldavan.gtwgamesdk.GTWGame;
import com.obvator.sanguo.GameActivity;

import java.util.Vector;

/**
 * Plays two roles: a runner record (first two constructors) carries one script's trigger and
 * position, while the controller (GameState constructor) owns world and config and executes
 * runners passed to it; a runner record has a null world, so the world-touching methods only work
 * on the controller.
 */
public class EventScriptRunner {
    /**
     * Set only by the GameState constructor; every AI and script method below dereferences it.
     */
    protected GameState world;
    /**
     * Created only for one save (command 4 op 7 or a purchase callback) and set back to null right
     * after.
     */
    protected SaveSlotMenu saver;
    /**
     * Host view taken from world.host; holds input reset, payment state buffer, string tables,
     * effects and map re-entry used by the commands.
     */
    protected GameView config;
    /**
     * Unit owning the script, or null for map-level scripts; command 2 writes its stats[2],
     * command 5 reloads it and command 14 turns the hero to face it.
     */
    Unit actor;
    /**
     * Row of world.mapLayerA to execute and row of world.mapStrings for the text commands 11 and
     * 12; a scene field of 0 in commands 3 and 8 also resolves to it.
     */
    int scriptId;
    /**
     * Trigger kind matched against bits 28-31 of each entry. Test commands rewrite it to 9 or 10
     * in the middle of a walk, so from then on only entries tagged with the selected kind run;
     * that is how a script branches.
     */
    int condKind;
    /**
     * An entry's target in bits 24-27 must be 0 (any) or equal this. A value of 16 makes
     * executeEvents drop the runner at once; command 12 stores the picked option number here and
     * command 4 op 7 stores difficulty + 1, so later entries can select on that number.
     */
    int condArg;
    /**
     * Position in the script row. The for loop advances it after each handled entry, a labeled
     * break out of scriptLoop leaves it on the entry that stopped the walk, and reaching the row's
     * length removes the runner from the queue.
     */
    int eventIndex;
    /**
     * Set only when a command stops the walk, telling the caller what it waits on: 1, 2 or 3 for
     * command 11's outcome, 5 after a choice or difficulty query, 6 follow, 7 camera, 8 menu, 9
     * turn limit, 10 pause, 11 action, 12 quest panel.
     */
    int resultState;
    /**
     * When true and an actor is given, start() replaces condArg once with a value read for the
     * actor's scene.
     */
    boolean repeating;
    /**
     * Map id remembered by a command 1 mode-0 entry for the following mode-1 entry; it lives on
     * the controller, so it is shared across runners.
     */
    int lastValue;
    /**
     * Guards resolveTarget so condArg is recomputed only on the first start().
     */
    boolean started;
    // Scripted movement state (script command 5), set by the script and kept on turnController.
    int holdTime;
    /**
     * Direction paired with holdTime, taken from argB of the same command 9 mode 5 entry.
     */
    byte holdDir;
    /**
     * Set from argA == 1 by command 9 mode 5 tag 1.
     */
    boolean autoMove;
    /**
     * Command 9 mode 5 tag 2 with argA 1 turns this on together with hero.autoControl and restarts
     * followStep and followDone; any other argA turns both off.
     */
    boolean following;
    int followStep;
    boolean followDone;
    /**
     * Cleared each time an entry of trigger kind 4 runs in executeEvents.
     */
    boolean frozen;

    /**
     * Runner record that keeps the given condArg on start.
     */
    public EventScriptRunner(int scriptId, int condKind, int condArg, Unit actor) {
        this(scriptId, condKind, condArg, actor, false);
    }

    /**
     * Runner record only; world and config stay null, so it is meant to be passed to the
     * controller's executeEvents.
     */
    public EventScriptRunner(int scriptId, int condKind, int condArg, Unit actor, boolean repeating) {
        this.actor = actor;
        this.scriptId = scriptId;
        this.condKind = condKind;
        this.condArg = condArg;
        this.repeating = repeating;
    }

    /**
     * Controller instance; config is world.host, so both refer to the same view.
     */
    public EventScriptRunner(GameState world) {
        this.world = world;
        this.config = world.host;
    }

    /**
     * Acts only for repeating runners with an actor and only before the first start(): condArg
     * becomes hero.tileValue for the actor's scene (actor.state[8]), so a stored scene value
     * selects which targeted entries match.
     */
    private void resolveTarget() {
        if (repeating && !started && actor != null) {
            condArg = GlobalState.state.hero.tileValue(-1, actor.state[8], 0, false);
        }
    }

    /**
     * resolveTarget must run before started is set, because it does nothing once started is true;
     * a second start() keeps the first condArg.
     */
    public void start() {
        resolveTarget();
        started = true;
    }

    /**
     * Moves play to another map: enterLevel loads it with loadFlag set, then the selection point
     * is put one tile ahead of the hero's facing and the camera follows it. For example entering
     * at (10,4) with a facing whose dirOffsets row is (1,0) selects tile (11,4). The draw list is
     * then rebuilt holding only the hero.
     */
    void restoreArea(int mapId, int tileX, int tileY, int facing) {
        world.loadFlag = true;
        world.enterLevel(mapId, tileX, tileY, facing, false);
        short[] out = new short[2];
        int tx = GameState.dirOffsets[world.hero.state[9]][0] + tileX;
        int ty = GameState.dirOffsets[world.hero.state[9]][1] + tileY;
        world.toIsoPoint(tx, ty, out);
        world.selLeft = out[0];
        world.selTop = out[1];
        world.adjustCamera(world.selLeft, world.selTop, false, false);
        world.sortedUnits.removeAllElements();
        world.insertSorted(world.hero);
        // With feature C on, a hero flagged defeated2 comes back with full hp, stats[4] set to
        // stats[6] and all six cooldown slots cleared.
        if (config.hasFeatureC && world.hero.defeated2) {
            world.hero.hp[0] = world.hero.hp[1];
            world.hero.stats[4] = world.hero.stats[6];
            for (int slot = 0; slot < 6; slot++) {
                world.hero.cooldowns[slot] = 0;
            }
        }

        // Entering map 22 clears every status timer from index 8 to the end; indices 0-7 are kept.
        if (mapId == 22 && world.hero != null) {
            for (int stat = 8; stat < world.hero.statusTimers.length; stat++) {
                world.hero.statusTimers[stat] = 0;
            }
        }

        // Sets all seven low redraw bits after the map change.
        world.redrawFlags = 0x7f;
    }

    /**
     * Runs script row 0 once for trigger condKind, with condArg read from bitField(1, 0, false).
     * With reuse the loaded mapLayerA is kept and nothing happens if none exists; without it
     * mapLayerA is replaced by a single row, config.intTableB. The runner is executed on the spot,
     * not queued, and bit 19 of field 0 is set first, as the waiting commands 11 and 12 also do.
     */
    public void startScript(int condKind, boolean reuse) {
        int index = world.bitField(1, 0, false);
        if (reuse) {
            if (world.mapLayerA != null) {
                EventScriptRunner pending = new EventScriptRunner(0, condKind, index, null);
                world.bitField(0, 19, true);
                executeEvents(pending);
            }
        } else {
            world.mapLayerA = new int[1][];
            world.mapLayerA[0] = config.intTableB;
            EventScriptRunner pending = new EventScriptRunner(0, condKind, index, null);
            world.bitField(0, 19, true);
            executeEvents(pending);
        }
    }

    /**
     * state[27] and state[28] hold the unit's target tile; -1 in both means no target.
     */
    void clearPath(Unit unit) {
        unit.path.removeAllElements();
        unit.state[27] = -1;
        unit.state[28] = -1;
    }

    /**
     * Computes a tile path for the unit with the shared pathFinder and starts it walking. Other
     * tiles are marked blocked for the search only: the hero's tile when moving anyone else, or
     * every unit with frames when moving the hero. Nothing happens when no pathFinder exists, and
     * the unit's old path stays.
     */
    void planPath(Unit unit, byte targetX, byte targetY) {
        if (world.pathFinder != null) {
            if (unit != world.hero) {
                world.pathFinder.markBlocked(world.hero.state[0], world.hero.state[1]);
            } else {
                for (int idx = 0; idx < world.unitList.size(); idx++) {
                    Unit blocker = (Unit) world.unitList.elementAt(idx);
                    if (blocker.frames != null) {
                        world.pathFinder.markBlocked(blocker.state[0], blocker.state[1]);
                    }
                }
            }

            // The steps are copied into a new Vector owned by the unit before the finder is
            // released.
            world.pathFinder.reset(unit.state[0], unit.state[1], targetX, targetY, GameState.dirOffsets);
            unit.path = new Vector<short[]>();
            for (int idx = 0; idx < world.pathFinder.path.size(); idx++) {
                unit.path.addElement(world.pathFinder.path.elementAt(idx));
            }
            world.pathFinder.release(false);
            // Unmarks exactly the tiles marked above; the two loops must stay in step or tiles
            // would stay marked in the finder.
            if (unit != world.hero) {
                world.pathFinder.clearBlocked(world.hero.state[0], world.hero.state[1]);
            } else {
                for (int idx = 0; idx < world.unitList.size(); idx++) {
                    Unit blocker = (Unit) world.unitList.elementAt(idx);
                    if (blocker.frames != null) {
                        world.pathFinder.clearBlocked(blocker.state[0], blocker.state[1]);
                    }
                }
            }

            // The first step only sets facing and the walking action through moveActorTo; an empty
            // path leaves the unit idle, facing from state[9] and state[11].
            if (unit.path.size() != 0) {
                moveActorTo(unit, ((short[]) unit.path.firstElement())[0], ((short[]) unit.path.firstElement())[1]);
            } else {
                unit.setAction(unit.state[9], unit.state[11], 0, false);
            }
        }
    }

    /**
     * Picks the unit's next move while engaged. A unit already repositioning (state[40] == 1) goes
     * straight to attackOrMove. Otherwise, once the cooldown in state[38] is spent, each row of
     * unit.drops is a candidate: column 0 its type, 1 its range, 3 a percent chance and 4 its
     * priority. The highest priority that passes its gate wins, ties keep the earlier row, and
     * priority 0 never wins because best starts at 0.
     */
    void decideAction(Unit unit, int facingDir, int distance) {
        if (unit.state[40] == 1) {
            attackOrMove(unit, distance, 0);
            return;
        }

        int chosen = -1;
        int readyChance;
        if (unit.state[38] <= 0) {
            // pick the usable entry with the highest priority
            int best = 0;
            for (int idx = 0; idx < unit.drops.length; idx++) {
                int roll;
                // Each type draws its own roll. Types 1 and 8 pass on roll < chance and the others
                // on roll <= chance, so if randomBelow(100) yields 0-99, chance 30 passes 30 times
                // in 100 for the first and 31 for the rest.
                switch (unit.drops[idx][0]) {
                    case 1:
                        roll = world.randomBelow(100);
                        // Type 1 with column 2 at 0 needs only range; with column 2 above 0 it
                        // also needs the hero within 20 on either screen axis (stats[0] or
                        // stats[1]). Type 1 ignores moveDelay.
                        if ((unit.drops[idx][2] == 0 && distance <= unit.drops[idx][1]
                                || unit.drops[idx][2] > 0
                                        && (Math.abs(unit.stats[0] - world.hero.stats[0]) <= 20
                                                || Math.abs(unit.stats[1] - world.hero.stats[1]) <= 20)
                                        && distance <= unit.drops[idx][1])
                                && roll < unit.drops[idx][3]) {
                            if (unit.drops[idx][4] > best) {
                                best = unit.drops[idx][4];
                                chosen = idx;
                            }
                        }
                        break;
                    case 2:
                        roll = world.randomBelow(100);
                        if (distance <= unit.drops[idx][1]
                                && roll <= unit.drops[idx][3]
                                && unit.moveDelay == 0) {
                            if (unit.drops[idx][4] > best) {
                                best = unit.drops[idx][4];
                                chosen = idx;
                            }
                        }
                        break;
                    case 3:
                        roll = world.randomBelow(100);
                        // Type 3 also needs hp under 75%: 74 of 100 passes, 75 of 100 does not.
                        if (distance <= unit.drops[idx][1]
                                && roll <= unit.drops[idx][3]
                                && unit.moveDelay == 0
                                && unit.hp[0] * 100 / unit.hp[1] < 75) {
                            if (unit.drops[idx][4] > best) {
                                best = unit.drops[idx][4];
                                chosen = idx;
                            }
                        }
                        break;
                    case 4:
                        roll = world.randomBelow(100);
                        if (distance <= unit.drops[idx][1]
                                && roll <= unit.drops[idx][3]
                                && unit.moveDelay == 0) {
                            if (unit.drops[idx][4] > best) {
                                best = unit.drops[idx][4];
                                chosen = idx;
                            }
                        }
                        break;
                    case 5:
                        roll = world.randomBelow(100);
                        // Type 5 needs the hero at least 5 tiles away and still inside the row's
                        // range.
                        if (distance <= unit.drops[idx][1]
                                && distance >= 5
                                && roll <= unit.drops[idx][3]
                                && unit.moveDelay == 0) {
                            if (unit.drops[idx][4] > best) {
                                best = unit.drops[idx][4];
                                chosen = idx;
                            }
                        }
                        break;
                    case 6:
                        roll = world.randomBelow(100);
                        // Type 6 is the only gate besides type 1 that ignores moveDelay.
                        if (distance <= unit.drops[idx][1] && roll <= unit.drops[idx][3]) {
                            if (unit.drops[idx][4] > best) {
                                best = unit.drops[idx][4];
                                chosen = idx;
                            }
                        }
                        break;
                    case 7:
                        roll = world.randomBelow(100);
                        if (distance <= unit.drops[idx][1]
                                && roll <= unit.drops[idx][3]
                                && unit.moveDelay == 0) {
                            if (unit.drops[idx][4] > best) {
                                best = unit.drops[idx][4];
                                chosen = idx;
                            }
                        }
                        break;
                    case 8:
                        roll = world.randomBelow(100);
                        if (distance <= unit.drops[idx][1]
                                && unit.moveDelay == 0
                                && roll < unit.drops[idx][3]) {
                            if (unit.drops[idx][4] > best) {
                                best = unit.drops[idx][4];
                                chosen = idx;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // readyChance sets how often a chosen row is used instead of moving: the action runs when
        // randomBelow(10) <= readyChance. facingDir receives stepActor's phase, and 8 also clears
        // the reposition flag; only units with state[25] 2 (or, for other values, 1 or 2) get a
        // value below 9.
        switch (facingDir) {
            case 8:
                readyChance = 9;
                unit.state[40] = 0;
                if (unit.state[25] != 2) {
                    break;
                }

                if (unit.state[26] == 1) {
                    readyChance = 5;
                } else if (distance <= 2) {
                    // If randomBelow(10) yields 0-9, distance 1 gives readyChance 1 and passes on
                    // 0 and 1 only.
                    readyChance = distance;
                } else {
                    readyChance = 7;
                }
                break;
            default:
                readyChance = 9;
                if (unit.state[25] != 2 && unit.state[25] != 1) {
                    break;
                }

                if (unit.state[26] == 1) {
                    readyChance = 9;
                } else if (distance <= 1) {
                    readyChance = 3;
                } else {
                    readyChance = 8;
                }
                break;
        }

        // A failed readiness roll calls attackOrMove with strategy 1, which turns off its random
        // side-step branches; with no row chosen, strategy 0 keeps them.
        if (chosen >= 0) {
            if (world.randomBelow(10) <= readyChance) {
                queueAction(unit, chosen);
            } else {
                attackOrMove(unit, distance, 1);
            }
        } else {
            attackOrMove(unit, distance, 0);
        }
    }

    /**
     * Per-frame behaviour of one non-hero unit. state selects the routine: 0 idles, 47 fights
     * other units, 48-50 are skipped, all others run the hero-facing AI. phase and flags come from
     * the unit's animation; phases 0 and 7 allow a new wander target and phase 1 with flag bits
     * set ends a move.
     */
    public void stepActor(Unit unit, int phase, int flags, int state) {
        if (unit.frames == null || state == 50 || state == 49 || state == 48) {
            return;
        }

        // Units of a scene disabled by command 8 carry state[7] = -1 and stop here.
        if (unit.state[7] < 0) {
            return;
        }

        byte[] dir = new byte[5];
        switch (state) {
            case 0:
                unit.setAction(unit.state[9], unit.state[11], 0, false);
                break;
            // Routine 47 attacks other units rather than the hero, using the hero's skill table to
            // decide which attacks exist.
            case 47: {
                // While a script controls movement (skipFlag), the unit only stops when its action
                // reports flag bit 0, dropping path and target.
                if (world.skipFlag) {
                    if ((flags >> 0 & 1) != 0) {
                        unit.state[27] = -1;
                        unit.state[28] = -1;
                        unit.path.removeAllElements();
                        unit.setAction(unit.state[9], unit.state[11], 0, false);
                    }
                    break;
                }

                // Manhattan distance in tiles to the hero; the outer abs changes nothing because
                // the sum is never negative.
                int distance = Math.abs(Math.abs(unit.state[0] - world.hero.state[0])
                        + Math.abs(unit.state[1] - world.hero.state[1]));
                // Beyond 6 tiles it only follows the hero.
                if (!isWithinRange(unit, 6)) {
                    attackOrMove(unit, distance, 0);
                    break;
                }

                // During the cooldown in state[38], randomBelow(10) >= 4 makes it stand facing
                // state[11]; the rest of the rolls move it.
                if (unit.state[38] > 0) {
                    unit.state[38]--;
                    if (world.randomBelow(10) >= 4) {
                        unit.setAction(unit.state[11], unit.state[11], 0, false);
                    } else {
                        attackOrMove(unit, distance, 0);
                    }
                    break;
                }

                boolean beganAttack = false;
                // For each other active unit closer than 8 tiles it tries one random slot 0-3,
                // usable only when hero.skillLevels[10 + slot][1] is positive; a hit faces the
                // target, plays action 71 + slot, stores the target in mapHeroRef and sets a
                // cooldown of 10 calls. The loop does not stop at a hit, so the last target wins,
                // and beganAttack is set before the skill check. Nothing is tried while the hero's
                // state[10] is 11 or 12.
                for (int idx = 0; idx < world.unitList.size(); idx++) {
                    Unit other = (Unit) world.unitList.elementAt(idx);
                    int dist = Math.abs(Math.abs(unit.state[0] - other.state[0])
                            + Math.abs(unit.state[1] - other.state[1]));
                    if ((world.hero.state[10] == 11 || world.hero.state[10] == 12)
                            || dist >= 8
                            || other == unit
                            || other.isInactive(true)) {
                        continue;
                    }

                    beganAttack = true;
                    int attackIndex = world.randomBelow(4);
                    if (world.hero.skillLevels[10 + attackIndex][1] <= 0) {
                        continue;
                    }

                    unit.chooseDirection(dir, other.stats[0], other.stats[1]);
                    unit.setAction(dir[4], dir[4], 71 + attackIndex, false);
                    world.mapHeroRef = other;
                    unit.state[38] = 10;
                }

                // With no candidate in range, 3 in 10 calls move toward the hero.
                if (!beganAttack && world.randomBelow(10) < 3) {
                    attackOrMove(unit, distance, 0);
                }
                break;
            }
            default: {
                // Same script-control exit as routine 47.
                if (world.skipFlag) {
                    if ((flags >> 0 & 1) != 0) {
                        unit.state[27] = -1;
                        unit.state[28] = -1;
                        unit.path.removeAllElements();
                        unit.setAction(unit.state[9], unit.state[11], 0, false);
                    }
                    break;
                }

                // Units out of view or with status timer 9 or 11 running do nothing this frame.
                if (!unit.inView
                        || unit.statusTimers[9] > 0
                        || unit.statusTimers[11] > 0) {
                    return;
                }

                int distance = Math.abs(Math.abs(unit.state[0] - world.hero.state[0])
                        + Math.abs(unit.state[1] - world.hero.state[1]));
                // aligned means the same tile row as the hero; units with state[70] == 1 only
                // engage from that row.
                boolean aligned = Math.abs(unit.state[1] - world.hero.state[1]) < 1;
                // Setting distance to 500 puts the hero outside every range test below, so while
                // the hero is in state 11 or 12 or has a cooldown, units do not engage and only
                // wander or patrol.
                if (world.hero.state[10] == 11
                        || world.hero.state[10] == 12
                        || world.hero.cooldown > 0) {
                    distance = 500;
                }

                // Cooldown from the last action: 4 of 10 rolls stand still, the rest move toward
                // the hero only within state[74] + 1 tiles.
                if (unit.state[38] > 0) {
                    unit.state[38]--;
                    if (world.randomBelow(10) >= 6) {
                        unit.setAction(unit.state[11], unit.state[11], 0, false);
                    } else if (distance < unit.state[74] + 1) {
                        attackOrMove(unit, distance, 0);
                    }
                    break;
                }

                // state[29] is the unit's mode: 0 wanders near its home tile, 1 walks between
                // patrol points, 2 counts down at range before engaging, 3 is engaged. state[74]
                // is its range and state[39] must be at least 2 to engage.
                switch (unit.state[29]) {
                    case 0:
                        if (distance <= unit.state[74] && unit.state[39] >= 2) {
                            if (unit.state[70] == 1) {
                                if (aligned) {
                                    unit.state[29] = 3;
                                    clearPath(unit);
                                } else {
                                    attackOrMove(unit, distance, 0);
                                }
                            } else {
                                unit.state[29] = 3;
                                clearPath(unit);
                            }
                        } else if (distance < unit.state[74] && unit.state[39] >= 2) {
                            unit.state[29] = 2;
                            unit.state[4] = unit.state[30];
                            unit.chooseDirection(dir, world.hero.stats[0], world.hero.stats[1]);
                            unit.setAction(dir[4], dir[4], 4, false);
                            clearPath(unit);
                        } else if (unit.state[4] < 1 && (phase == 0 || phase == 7)) {
                            byte savedIndex = unit.state[23];
                            unit.state[27] = (byte) (world.randomBelow(unit.state[74] * 2) + unit.state[2] - unit.state[74]);
                            unit.state[28] = (byte) (world.randomBelow(unit.state[74] * 2) + unit.state[3] - unit.state[74]);
                            // A pick off the map (mapLayerB rows are y, columns x, last row and
                            // column excluded) is dropped and the unit waits 5 to 9 counts
                            // instead.
                            if (unit.state[27] < 0
                                    || unit.state[27] >= world.mapLayerB[0].length - 1
                                    || unit.state[28] < 0
                                    || unit.state[28] >= world.mapLayerB.length - 1) {
                                unit.state[4] = (byte) (world.randomBelow(5) + 5);
                                unit.setAction(unit.state[9], unit.state[11], 0, false);
                                break;
                            }

                            // Only the longer axis is kept so the walk is straight: from (10,10) a
                            // pick of (12,11) becomes (12,10).
                            if (Math.abs(unit.state[27] - unit.state[0]) > Math.abs(unit.state[28] - unit.state[1])) {
                                unit.state[28] = unit.state[1];
                            } else {
                                unit.state[27] = unit.state[0];
                            }

                            moveActorTo(unit, unit.state[27], unit.state[28]);
                        } else if (phase == 0) {
                            // In phase 0, 3 of 10 calls turn the unit one step unless state[23] is
                            // 3: state[11] goes up 1, then half the time down 2 instead, turning
                            // the other way, with -1 wrapped to 3; the action uses state[11] % 4.
                            if (world.randomBelow(10) <= 2 && unit.state[23] != 3) {
                                unit.state[11]++;
                                if (world.randomBelow(10) >= 5) {
                                    unit.state[11] -= 2;
                                    if (unit.state[11] == -1) {
                                        unit.state[11] = 3;
                                    }
                                }

                                unit.setAction(unit.state[11] % 4, unit.state[11] % 4, 7, false);
                            }
                        } else if (phase == 1 && (flags >> 0 & 3) != 0) {
                            unit.state[27] = -1;
                            unit.state[28] = -1;
                            unit.state[4] = (byte) (world.randomBelow(10) + 5);
                            unit.setAction(unit.state[11], unit.state[11], 0, false);
                        }
                        break;
                    case 1:
                        // Patrol units engage only from strictly inside range.
                        if (distance < unit.state[74] && unit.state[39] >= 2) {
                            unit.state[29] = 3;
                            clearPath(unit);
                        } else if (distance < unit.state[74] && unit.state[39] >= 2) {
                            unit.state[29] = 2;
                            unit.state[4] = unit.state[30];
                            unit.chooseDirection(dir, world.hero.stats[0], world.hero.stats[1]);
                            unit.setAction(dir[4], dir[4], 4, false);
                            clearPath(unit);
                        } else if (unit.state[4] < 1 && (phase == 0 || phase == 7)) {
                            if (unit.buffer == null) {
                                break;
                            }

                            unit.state[37] = (byte) world.randomBelow(unit.buffer.length / 2);
                            if (unit.state[36] != 0) {
                                for (int idx = 0; idx < world.unitList.size(); idx++) {
                                    Unit peer = (Unit) world.unitList.elementAt(idx);
                                    if (peer.state[36] == unit.state[36]) {
                                        peer.state[37] = unit.state[37];
                                    }
                                }
                            }

                            moveActorTo(unit, unit.buffer[unit.state[37] * 2], unit.buffer[unit.state[37] * 2 + 1]);
                        } else if (phase == 0) {
                            if (world.randomBelow(10) <= 2 && unit.state[23] != 3) {
                                unit.state[11]++;
                                if (world.randomBelow(10) >= 5) {
                                    unit.state[11] -= 2;
                                    if (unit.state[11] == -1) {
                                        unit.state[11] = 3;
                                    }
                                }

                                unit.setAction(unit.state[11] % 4, unit.state[11] % 4, 7, false);
                            }
                        } else if (phase == 1 && (flags >> 0 & 3) != 0) {
                            unit.path.removeAllElements();
                            unit.state[4] = (byte) (world.randomBelow(10) + 5);
                            unit.setAction(unit.state[9], unit.state[11], 0, false);
                        }
                        break;
                    case 2:
                        // Inside range it engages at once; exactly at range it counts state[4]
                        // down (loaded from state[30] when this mode began) and engages once it
                        // goes negative; further away it returns to its idle mode.
                        if (distance < unit.state[74]) {
                            unit.state[29] = 3;
                            clearPath(unit);
                        } else if (distance < unit.state[74] + 1) {
                            unit.state[4]--;
                            if (unit.state[4] < 0) {
                                unit.state[29] = 3;
                                clearPath(unit);
                            }
                        } else {
                            resetActorState(unit);
                        }
                        break;
                    case 3:
                        // A queued action is applied first; the unit stays engaged only within
                        // state[74] + 1 tiles.
                        dequeueAction(unit);
                        if (distance >= unit.state[74] + 1) {
                            resetActorState(unit);
                            break;
                        }

                        // Either low flag bit ends a reposition (state[40]).
                        if ((flags >> 0 & 3) != 0) {
                            unit.state[40] = 0;
                        }

                        // A new action is chosen only once the queue is empty; a null queue also
                        // waits.
                        if (unit.pending == null || unit.pending.size() != 0) {
                            break;
                        }

                        // Units tied to the hero's row go back to wandering when the hero leaves
                        // it.
                        if (unit.state[70] == 1) {
                            if (aligned) {
                                decideAction(unit, phase, distance);
                            } else {
                                unit.state[29] = 0;
                                clearPath(unit);
                            }
                        } else {
                            decideAction(unit, phase, distance);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * Picks a tile near the hero to side-step to. Each axis starts at -1..1, then both move 1 or 2
     * further in one shared random direction, giving offsets of -3..3. Depending on
     * chooseDirection's buf[0] toward the hero (0: y, 1: x, 2: y, others: x), that axis is forced
     * negative (0, 1) or positive (2, others) with a size of maxStep or maxStep + 1 when it had
     * the other sign.
     */
    void chooseMoveTarget(Unit unit, int maxStep, boolean setPathOnly) {
        byte toX = (byte) (world.randomBelow(3) - 1);
        byte toY = (byte) (world.randomBelow(3) - 1);
        if (world.randomBelow(2) == 1) {
            toX = (byte) (toX + (world.randomBelow(2) + 1));
            toY = (byte) (toY + (world.randomBelow(2) + 1));
        } else {
            toX = (byte) (toX - (world.randomBelow(2) + 1));
            toY = (byte) (toY - (world.randomBelow(2) + 1));
        }

        byte[] buf = new byte[5];
        unit.chooseDirection(buf, world.hero.stats[0], world.hero.stats[1]);
        if (buf[0] == 0) {
            if (toY >= 0) {
                toY = (byte) (-(world.randomBelow(2) + maxStep));
            }
        } else if (buf[0] == 1) {
            if (toX >= 0) {
                toX = (byte) (-(world.randomBelow(2) + maxStep));
            }
        } else if (buf[0] == 2) {
            if (toY <= 0) {
                toY = (byte) (world.randomBelow(2) + maxStep);
            }
        } else if (toX <= 0) {
            toX = (byte) (world.randomBelow(2) + maxStep);
        }

        // Units with state[70] == 1 keep their own column and only take the hero's row.
        if (unit.state[70] == 1) {
            toX = unit.state[0];
            toY = (byte) world.hero.state[1];
        } else {
            toX = (byte) (toX + world.hero.state[0]);
            toY = (byte) (toY + world.hero.state[1]);
        }

        // Clamped to the map so the result is always a valid tile; the byte cast happens before
        // clamping.
        if (toX < 0) {
            toX = 0;
        } else if (toX > world.mapLayerB[0].length - 1) {
            toX = (byte) (world.mapLayerB[0].length - 1);
        }

        if (toY < 0) {
            toY = 0;
        } else if (toY > world.mapLayerB.length - 1) {
            toY = (byte) (world.mapLayerB.length - 1);
        }

        // setPathOnly stores the target and marks the unit as moving (state[10] = 1); otherwise it
        // only turns the unit toward the tile.
        if (setPathOnly) {
            unit.state[27] = toX;
            unit.state[28] = toY;
            if (unit.state[10] != 1) {
                unit.state[10] = 1;
            }
        } else {
            moveActorTo(unit, toX, toY);
        }
    }

    /**
     * Does not walk the unit: it converts the tile to a screen point, faces the unit at it and
     * starts action 1 with dir[0] and dir[4] from chooseDirection. Units whose state[23] is 4
     * never move.
     */
    void moveActorTo(Unit unit, short targetX, short targetY) {
        if (unit.state[23] == 4) {
            return;
        }

        byte[] dir = new byte[5];
        short[] screen = new short[2];
        world.toIsoPoint(targetX, targetY, screen);
        unit.chooseDirection(dir, screen[0], screen[1]);
        unit.setAction(dir[0], dir[4], 1, false);
    }

    /**
     * Advances the world by one step while a script or camera move waits. Hero move counters and
     * input locks are cleared before hero.takeTurn(0, 0).
     */
    void endTurn(boolean keepCursor, boolean skipRefresh) {
        world.hero.rewardCountdown = 0;
        world.hero.moveFrames = 0;
        world.moveLocked = false;
        world.hero.inputLocked = false;
        world.hero.takeTurn(0, 0);
        // skipRefresh (used by moveTowards) leaves the ally, touch forwarding and monsters
        // unchanged for that step; the ally only steps when active and not in battle.
        if (!skipRefresh) {
            if (world.hero.allyActive && !world.hero.inBattle) {
                world.ally.takeTurn(0, 0);
            }

            world.forwardTouch(0, 0);
            world.updateMonsters();
        }

        // keepCursor re-aims the camera at the selection point; otherwise, unless units are
        // hidden, the hero's path is cleared through the controller.
        if (keepCursor) {
            world.adjustCamera(world.selLeft, world.selTop, false, false);
        } else if (!world.hideUnits) {
            world.turnController.clearPath(world.hero);
        }

        // The draw order is rebuilt on every call: hero first, then every unit in list order
        // through insertSorted.
        world.sortedUnits.removeAllElements();
        world.insertSorted(world.hero);
        for (int idx = 0; idx < world.unitList.size(); idx++) {
            world.insertSorted((Unit) world.unitList.elementAt(idx));
        }

        // Counts the steps taken.
        world.statSlots[0]++;
    }

    /**
     * Inclusive Manhattan distance in tiles to the hero: a unit 3 columns and 4 rows away is at 7
     * and fails range 6.
     */
    boolean isWithinRange(Unit unit, int range) {
        return Math.abs(Math.abs(unit.state[0] - world.hero.state[0])
                + Math.abs(unit.state[1] - world.hero.state[1])) <= range;
    }

    /**
     * Walks the runner's row from runner.eventIndex. Each int holds a trigger kind in bits 28-31,
     * a target in bits 24-27 (0 matches any condArg) and a command in bits 20-23 with its
     * arguments below; for example 0x41200005 is kind 4, target 1, command 2 with data 5. Returns
     * true when a kind-4 entry ran or the area changed, false otherwise.
     */
    boolean executeEvents(EventScriptRunner runner) {
        // A missing row or condArg 16 ends the runner at once.
        if (world.mapLayerA[runner.scriptId] == null || runner.condArg == 16) {
            world.messageQueue.removeElement(runner);
            return false;
        }

        boolean stateChanged = false;
        scriptLoop:
        for (; runner.eventIndex < world.mapLayerA[runner.scriptId].length; runner.eventIndex++) {
            int entry = world.mapLayerA[runner.scriptId][runner.eventIndex];
            // The mask after each shift keeps kinds 8-15 correct, because >> copies the sign bit.
            if ((entry >> 28 & 0xf) != runner.condKind) {
                continue;
            }

            int target = entry >> 24 & 0xf;
            if (target != 0 && target != runner.condArg) {
                continue;
            }

            // Every matching kind-4 entry, whatever its command, hands control back: a hero not
            // walking or moving returns to idle (or action 12 while BattleController.toggle is
            // set), and input and touch state are reset.
            if (runner.condKind == 4) {
                if (world.hero.path.size() == 0 && world.hero.state[10] != 2) {
                    if (com.galvilin.BattleController.toggle) {
                        world.hero.setAction(world.hero.state[9], world.hero.state[11], 12, false);
                    } else {
                        world.hero.state[75] = world.hero.state[31];
                        world.hero.state[22] = world.hero.state[32];
                        world.hero.setAction(world.hero.state[9], world.hero.state[11], 0, false);
                    }
                }

                world.turnController.frozen = false;
                config.resetInput();
                com.obvator.sanguo.GameThread.instance.resetTouchState();
                stateChanged = true;
            }

            // A break after a command goes on to the next entry, as does continue; break
            // scriptLoop stops the walk.
            switch (entry >> 20 & 0xf) {
                case 0: {
                    // Menu fields in bits 14-19, 10-13, 4-9 and 0-3; the walk then stops with
                    // resultState 8.
                    int camX = entry >> 14 & 0x3f;
                    int camY = entry >> 10 & 0xf;
                    int camW = entry >> 4 & 0x3f;
                    int camH = entry & 0xf;
                    world.menuPage = camX;
                    world.menuAction = camY;
                    world.menuStep = 0;
                    world.menuSubAction = camW;
                    world.menuExtra = camH;
                    runner.resultState = 8;
                    break scriptLoop;
                }
                case 1: {
                    // Mode 0 only remembers a map id from the tileX field; mode 1 then changes
                    // area to that map at (tileX, tileY, facing). A mode-0 entry with 5 followed
                    // by a mode-1 entry with (12, 7, 2) calls restoreArea(5, 12, 7, 2).
                    int mode = entry >> 18 & 3;
                    int tileX = entry >> 10 & 255;
                    int tileY = entry >> 2 & 255;
                    int facing = entry & 3;
                    if (mode == 0) {
                        lastValue = tileX;
                        continue;
                    }

                    if (mode == 1) {
                        restoreArea(lastValue, tileX, tileY, facing);
                        // Removing every queued runner ends all pending scripts of the old map.
                        world.messageQueue.removeAllElements();
                        return true;
                    }
                }
                // other modes fall through to the position handling below
                case 2: {
                    // The 20 argument bits go to the actor's stats[2]; for map-level scripts they
                    // go to bitField 5 when this runner's row is the very array in row 0, else
                    // bitField 4.
                    int data = entry & 0xfffff;
                    if (runner.actor != null) {
                        runner.actor.stats[2] = (short) data;
                    } else if (world.mapLayerA[runner.scriptId] == world.mapLayerA[0]) {
                        world.bitField(5, data, true);
                    } else {
                        world.bitField(4, data, true);
                    }
                    break;
                }
                case 3: {
                    // Map and scene fields are stored one higher so 0 means the current level and
                    // this script's row; map field 0 with scene field 4 addresses (levelId, 3).
                    int mapId = (entry >> 12 & 255) - 1;
                    int sceneId = (entry >> 5 & 127) - 1;
                    int value = entry & 31;
                    if (mapId == -1) {
                        mapId = world.levelId;
                    }

                    if (sceneId == -1) {
                        sceneId = runner.scriptId;
                    }

                    world.tileValue(mapId, sceneId, value, true);
                    break;
                }
                case 4: {
                    // op in bits 17-19, a1 in 10-16, a2 in 5-9 and a3 in 0-4 minus 15, so a3 runs
                    // from -15 to 16.
                    int op = entry >> 17 & 7;
                    int a1 = entry >> 10 & 127;
                    int a2 = entry >> 5 & 31;
                    int a3 = (entry & 31) - 15;
                    switch (op) {
                        case 0:
                            if (a2 == 1) {
                                // Multiplying first keeps small values: a1 = 1 gives 1000 / 40 *
                                // 30 = 750, a1 = 4 gives 3000.
                                world.timerA = a1 * 1000 / 40 * 30;
                            } else if (a2 == 2) {
                                if (a1 == 0) {
                                    world.showTimer = true;
                                } else if (a1 == 1) {
                                    world.showTimer = false;
                                }
                            } else if (a2 == 3) {
                                // Branch on the timer: still running selects kind 9, expired
                                // selects kind 10.
                                if (world.timerA > 0) {
                                    runner.condKind = 9;
                                } else {
                                    runner.condKind = 10;
                                }
                            } else if (a2 == 4) {
                                world.timerA = 0;
                            }
                            break;
                        case 1:
                            // Both forms close every open screen and set exitTarget 4; a2 other
                            // than 7 also passes a2 and a1 as effect type and phase.
                            if (a2 == 7) {
                                world.bitField(0, 18, true);
                                world.activeScreens.removeAllElements();
                                world.activeScreens.trimToSize();
                                world.itemFlagA = true;
                                config.exitTarget = 4;
                            } else {
                                world.bitField(0, 17, true);
                                world.effectType = (byte) a2;
                                world.effectPhase = (byte) a1;
                                world.activeScreens.removeAllElements();
                                world.activeScreens.trimToSize();
                                world.itemFlagA = true;
                                config.exitTarget = 4;
                            }
                            break;
                        case 2:
                            // Unlock checks: when the state buffer or pay flag shows the item
                            // paid, the script branches to kind 9; otherwise a payment starts and
                            // condKind keeps its value, so kind-9 entries are not selected here
                            // and the matching on...Activated callback records the purchase.
                            if (a1 == 1) {
                                if (config.stateBuffer[6] > 0) {
                                    if (config.stateBuffer[7] == 0) {
                                        com.galvilin.BattleController.toggle = false;
                                    }

                                    runner.condKind = 9;
                                } else if (!GameActivity.payedForGame) {
                                    world.startPayment(0, "", 2, 0, false);
                                } else {
                                    if (config.stateBuffer[7] == 0) {
                                        com.galvilin.BattleController.toggle = false;
                                    }

                                    runner.condKind = 9;
                                }
                            } else if (a1 != 0) {
                                if (a1 == 2) {
                                    if (GameActivity.payedForWeapon) {
                                        runner.condKind = 9;
                                    } else if (!GameActivity.payedForWeapon) {
                                        world.startPayment(6, "", 1, -1, false);
                                    }
                                    break;
                                }

                                if (a1 == 3) {
                                    if (!GameActivity.payedForBox) {
                                        MessageDialog.getInstance(world).show("宝箱已锁", null, 2);
                                    }

                                    if (GameActivity.payedForBox) {
                                        runner.condKind = 9;
                                    } else {
                                        world.startPayment(5, "", 1, -1, false);
                                    }
                                    break;
                                }

                                // Values 4 to 9 and 14 switch on a hero effect flag, set a bit of
                                // field 0, close screens and hide the hero; 10 to 13 and 15 to 17
                                // set a single flag or the speed; other values do nothing.
                                if (a1 == 4) {
                                    world.hero.guardActive = true;
                                    world.bitField(0, 10, true);
                                    world.activeScreens.removeAllElements();
                                    world.activeScreens.trimToSize();
                                    world.itemFlagA = true;
                                    config.exitTarget = 4;
                                    world.hero.onHide(true);
                                } else if (a1 == 5) {
                                    world.hero.hasteActive = true;
                                    world.bitField(0, 7, true);
                                    world.activeScreens.removeAllElements();
                                    world.activeScreens.trimToSize();
                                    world.itemFlagA = true;
                                    config.exitTarget = 4;
                                    world.hero.onHide(true);
                                } else if (a1 == 6) {
                                    world.hero.powerUpActive = true;
                                    world.bitField(0, 8, true);
                                    world.activeScreens.removeAllElements();
                                    world.activeScreens.trimToSize();
                                    world.itemFlagA = true;
                                    config.exitTarget = 4;
                                    world.hero.onHide(true);
                                } else if (a1 == 7) {
                                    world.hero.regenActive = true;
                                    world.bitField(0, 7, true);
                                    world.activeScreens.removeAllElements();
                                    world.activeScreens.trimToSize();
                                    world.itemFlagA = true;
                                    config.exitTarget = 4;
                                    world.hero.onHide(true);
                                } else if (a1 == 8) {
                                    world.hero.poisonActive = true;
                                    world.bitField(0, 7, true);
                                    world.activeScreens.removeAllElements();
                                    world.activeScreens.trimToSize();
                                    world.itemFlagA = true;
                                    config.exitTarget = 4;
                                    world.hero.onHide(true);
                                } else if (a1 == 9) {
                                    world.hero.stunActive = true;
                                    world.bitField(0, 6, true);
                                    world.activeScreens.removeAllElements();
                                    world.activeScreens.trimToSize();
                                    world.itemFlagA = true;
                                    config.exitTarget = 4;
                                    world.hero.onHide(true);
                                } else if (a1 == 10) {
                                    world.hero.flightStage = 0;
                                } else if (a1 == 11) {
                                    world.hero.showHelp = true;
                                } else if (a1 == 12) {
                                    world.hero.silenceActive = true;
                                } else if (a1 == 13) {
                                    // speedState moves from 0 to 1 only; other values are kept
                                    // before updateSpeed.
                                    if (world.speedState == 0) {
                                        world.speedState = 1;
                                    }

                                    world.updateSpeed();
                                } else if (a1 == 14) {
                                    world.hero.grantReward(0, 7, 1, false);
                                    world.hero.grantReward(1, 7, 1, false);
                                    world.bitField(0, 22, true);
                                    world.activeScreens.removeAllElements();
                                    world.activeScreens.trimToSize();
                                    world.itemFlagA = true;
                                    config.exitTarget = 4;
                                    world.hero.onHide(true);
                                    world.hero.rageActive = true;
                                } else if (a1 == 15) {
                                    config.guideFifteenShown = true;
                                } else if (a1 == 16) {
                                    config.guideSixteenShown = true;
                                } else if (a1 == 17) {
                                    config.guideSeventeenShown = true;
                                }
                            }
                            break;
                        case 3:
                            if (a1 == 0) {
                                world.hero.menuOpen = true;
                            } else if (a1 == 1) {
                                com.galvilin.BattleController.toggle = false;
                            }
                            break;
                        case 4:
                            // Adds the signed a3 to a wave table cell; low bits of 12 subtract 3.
                            world.waveTable[a1][a2] = (byte) (world.waveTable[a1][a2] + a3);
                            break;
                        case 5:
                            // a2 is a 1-based item slot; a1 0 sets the count to a3, a1 1 adds a3.
                            if (a1 == 0) {
                                world.itemCounts[a2 - 1] = (byte) a3;
                            } else if (a1 == 1) {
                                world.itemCounts[a2 - 1] += a3;
                            }
                            break;
                        case 6:
                            // A two-part test: each entry with a1 from 1 to 31 sets loadedFlag
                            // when item a1's count is below a3 (a2 0) or at least a3 (a2 1), so
                            // several tests combine as an or; a later a1 0 entry branches to kind
                            // 10 if any hit, else 9, and clears the flag. A count of 2 tested with
                            // a2 0 and a3 5 sets it.
                            if (a1 == 0) {
                                if (world.loadedFlag) {
                                    runner.condKind = 10;
                                } else {
                                    runner.condKind = 9;
                                }

                                world.loadedFlag = false;
                            } else if (a1 >= 1 && a1 <= 31) {
                                if (a2 == 0) {
                                    if (world.itemCounts[a1 - 1] < a3) {
                                        world.loadedFlag = true;
                                    }
                                } else if (a2 == 1 && world.itemCounts[a1 - 1] >= a3) {
                                    world.loadedFlag = true;
                                }
                            }
                            break;
                        case 7:
                            // Full heal, then a confirm dialog; on yes the current slot (slotIndex
                            // + 1) is saved and its name refreshed, followed by a success or
                            // failure message.
                            if (a2 == 0) {
                                world.hero.hp[0] = world.hero.hp[1];
                                world.hero.stats[4] = world.hero.stats[6];
                                if (MessageDialog.getInstance(world).show(config.calcPageOffset(4, 9), 0)) {
                                    saver = new SaveSlotMenu(world);
                                    if (saver.saveSlot(world.slotIndex + 1)) {
                                        SaveSlotMenu.slotNames[world.slotIndex] = world.localStrings[82 + world.slotIndex];
                                        saver.saveSettings();
                                        saver = null;
                                        MessageDialog.getInstance(world).show(config.getLine(config.stringTable[4], 4), null, 2);
                                    } else {
                                        MessageDialog.getInstance(world).show(config.calcPageOffset(4, 5), null, 2);
                                    }
                                }
                            } else if (a2 == 1) {
                                world.checkAchievement(a1, true);
                            } else if (a2 == 2) {
                                // Branch on coins: fewer than a1 selects kind 10, otherwise 9.
                                if (world.coinCount < a1) {
                                    runner.condKind = 10;
                                } else {
                                    runner.condKind = 9;
                                }
                            } else if (a2 == 3) {
                                world.hero.skillLevels[a1][5] = 1;
                            } else if (a2 == 4) {
                                // Stores difficulty + 1 as condArg and stops, so on resume the
                                // entries run are those targeted at that number or at 0.
                                runner.condArg = world.difficulty + 1;
                                world.bitField(0, 19, true);
                                runner.resultState = 5;
                                break scriptLoop;
                            } else if (a2 == 5) {
                                try {
                                    // The reward is pvpData[0] * 50, using 1 when the value is not
                                    // positive: pvpData[0] = 3 gives 150 gold and 150 experience.
                                    // Gold is capped at 99999999.
                                    int rewardBase = world.mapRoute.pvpData[0] > 0 ? world.mapRoute.pvpData[0] : 1;
                                    int xp = rewardBase * 50;
                                    MessageDialog.getInstance(world).show("挑战成功,获得人物经验和金钱" + xp + ",确认返回大地图!", null, 2);
                                    world.hero.finishBattle(true);
                                    world.hero.gold += xp;
                                    if (world.hero.gold > 99999999) {
                                        world.hero.gold = 99999999;
                                    }

                                    world.checkAchievement(5, true);
                                    world.checkAchievement(6, true);
                                    world.checkAchievement(7, true);
                                    world.checkAchievement(8, true);
                                    world.checkAchievement(9, true);
                                    world.hero.addExperience(xp, false);
                                    world.checkAchievement(10, true);
                                    world.checkAchievement(11, true);
                                    world.checkAchievement(12, true);
                                    world.checkAchievement(13, true);
                                    world.checkAchievement(14, true);
                                    world.checkAchievement(15, true);
                                    world.challengeWon = true;
                                    world.hero.defeated2 = false;
                                    GTWGame.UploadPvpResult(world.mapRoute.pvpId, 1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The return to exitPoints[0] (map, tileX, tileY, facing) runs
                                // even if a reward step threw. It happens only when setPhase(2, 0,
                                // false) reports a nonzero map. As with a mode-1 area change,
                                // the scripts of the map left behind end there.
                                boolean bRet = world.bitField(2, 0, false) != 0;
                                if (bRet) {
                                    world.turnController.restoreArea(world.hero.exitPoints[0][0], world.hero.exitPoints[0][1],
                                            world.hero.exitPoints[0][2], world.hero.exitPoints[0][3]);
                                    world.messageQueue.removeAllElements();
                                    return true;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 5:
                    // Only unit-owned scripts act here. npcId is bits 14-19, formType bit 13,
                    // level bits 2-12 and action bits 0-1; formType 1 loads stats from the route's
                    // pvp data, 0 uses loadLevel.
                    if (runner.actor != null) {
                        int npcId = entry >> 14 & 63;
                        int formType = entry >> 13 & 1;
                        int level = entry >> 2 & 2047;
                        int action = entry & 3;
                        runner.actor.state[13] = (byte) npcId;
                        if (formType == 1) {
                            runner.actor.loadStats(world.mapRoute.pvpData[0], level, world.mapRoute.pvpData, world.mapRoute.sessionKey, 0);
                        } else {
                            runner.actor.loadLevel(formType, level, 0, false);
                        }

                        // Only the first unit with frames carrying the same tag is examined; if
                        // its kind is 50 and action is 1 it is marked finished.
                        for (int idx = 0; idx < world.unitList.size(); idx++) {
                            Unit candidate = (Unit) world.unitList.elementAt(idx);
                            if (candidate.frames == null || candidate.state[13] != npcId) {
                                continue;
                            }

                            if (candidate.kind == 50 && action == 1) {
                                candidate.finished = true;
                                GameView.logValue("传送门已开1", 0.0f, true);
                            }
                            break;
                        }

                        runner.actor.setAction(action, action, 0, false);
                    }
                    break;
                case 6: {
                    // cause in bits 18-19, amount in 8-17, comp in 0-7 minus 100 (so -100 to 155);
                    // cause picks the reward item: 0 gives 4, 1 gives 0, 2 gives 6, 3 gives 5.
                    int cause = entry >> 18 & 3;
                    int amount = entry >> 8 & 1023;
                    int comp = (entry & 255) - 100;
                    int item = 0;
                    switch (cause) {
                        case 0:
                            item = 4;
                            break;
                        case 1:
                            item = 0;
                            break;
                        case 2:
                            item = 6;
                            break;
                        case 3:
                            item = 5;
                            break;
                        case 4:
                            item = 7;
                            break;
                        default:
                            break;
                    }

                    // amount 500 is reserved: comp is added to config.dialogHeight and shown in a
                    // message, with no item granted.
                    if (amount == 500) {
                        config.dialogHeight = config.dialogHeight + comp;
                        String message = "获得" + comp + "钻石";
                        world.showToast(message);
                        break;
                    }

                    // For cause 0 the amount is comp hundreds: low byte 110 gives comp 10 and
                    // amount 1000.
                    if (cause == 0) {
                        amount = comp * 100;
                    }

                    if (!world.hero.grantReward(amount, item, comp, true)) {
                        // no room to take the reward: drop it on the ground next to the player
                        short[] drop = new short[5];
                        short[] screen = new short[2];
                        // The drop lands one offsets[0] step from the hero's tile and is stored as
                        // [amount, screen x, screen y, item, comp] for effectManager.
                        int dropX = (short) world.hero.state[0] + world.effectManager.offsets[0][0];
                        short sceneY = (short) world.hero.state[1];
                        int dropY = world.effectManager.offsets[0][1] + sceneY;
                        drop[0] = (short) amount;
                        drop[3] = (short) item;
                        drop[4] = (short) comp;
                        world.toIsoPoint(dropX, dropY, screen);
                        drop[1] = screen[0];
                        drop[2] = screen[1];
                        world.effectManager.effects.addElement(drop);
                    }
                    break;
                }
                case 7: {
                    // mode in bits 17-19, value in 0-16: 0 adds experience, 1 and 2 add to the
                    // button and step counters, cut to short.
                    int mode = entry >> 17 & 7;
                    int value = entry & 0x1ffff;
                    if (mode == 0) {
                        world.hero.addExperience(value, true);
                    } else if (mode == 1) {
                        world.hero.buttonCount = (short) (value + world.hero.buttonCount);
                    } else if (mode == 2) {
                        world.hero.stepCount = (short) (value + world.hero.stepCount);
                    }
                    break;
                }
                case 8: {
                    // Same field layout as command 3. A nonzero value is stored in the wave table,
                    // and on the current map every unit of that scene gets state[7] = -1, which
                    // stepActor skips. Nothing happens when the map has no wave table row.
                    int currentMap = world.bitField(2, 0, false);
                    int mapId = (entry >> 12 & 0xff) - 1;
                    int sceneId = (entry >> 5 & 0x7f) - 1;
                    int value = entry & 0x1f;
                    if (mapId == -1) {
                        mapId = world.levelId;
                    }

                    if (sceneId == -1) {
                        sceneId = runner.scriptId;
                    }

                    if (world.waveTable[mapId] != null) {
                        if (value > 0) {
                            world.waveTable[mapId][sceneId] = (byte) value;
                        }

                        if (mapId == currentMap) {
                            for (int idx = 0; idx < world.unitList.size(); idx++) {
                                Unit candidate = (Unit) world.unitList.elementAt(idx);
                                if (candidate.state[8] == sceneId) {
                                    candidate.state[7] = -1;
                                }
                            }
                        }
                    }
                    break;
                }
                case 9: {
                    // mode in bits 17-19, unitTag in 12-16, argA in 6-11, argB in 0-5; argB 63
                    // ends the cutscene whatever the mode.
                    int mode = entry >> 17 & 7;
                    int unitTag = entry >> 12 & 0x1f;
                    int argA = entry >> 6 & 0x3f;
                    int argB = entry & 0x3f;
                    if (argB == 63) {
                        world.hero.cutsceneDone = true;
                        break;
                    }

                    Unit subject = null;
                    // The subject is the first unit with frames whose tag (state[13]) equals
                    // unitTag, the hero for 1, or none for 0; modes 5 to 7 read unitTag as a
                    // sub-operation instead.
                    if (unitTag > 1) {
                        for (int idx = 0; idx < world.unitList.size(); idx++) {
                            Unit candidate = (Unit) world.unitList.elementAt(idx);
                            if (candidate.frames == null || candidate.state[13] != unitTag) {
                                continue;
                            }

                            subject = candidate;
                            if (subject.kind == 50 && argA == 1) {
                                subject.finished = true;
                                GameView.logValue("传送门已开", 0.0f, true);
                            }
                            break;
                        }
                    } else if (unitTag == 1) {
                        subject = world.hero;
                    }

                    switch (mode) {
                        case 0:
                            // Mode 0 paths the subject to tile (argA, argB) under script control
                            // and needs a subject.
                            if (subject.state[13] == 1 && subject.state[10] == 12) {
                                world.hero.forcedMove = true;
                            }

                            world.skipFlag = true;
                            world.turnController.planPath(subject, (byte) argA, (byte) argB);
                            break;
                        case 1:
                            // Mode 1 pauses the script with resultState 10; a tag above 1 also
                            // hides units and marks the subject dirty.
                            world.skipFlag = true;
                            if (unitTag > 1) {
                                world.hideUnits = true;
                                subject.dirty = true;
                            }

                            runner.resultState = 10;
                            break scriptLoop;
                        case 2:
                            // Mode 2 plays action argB with argA and waits on it: activeUnit and
                            // actIndex are what checkPendingInput polls, and turnReady is cleared
                            // so its first call advances a step.
                            if (subject != null) {
                                world.skipFlag = true;
                                world.waitingInput = true;
                                subject.acted = false;
                                subject.setAction(argB, argA, 0, true);
                                world.turnReady = false;
                                world.activeUnit = subject;
                                world.actIndex = 0;
                                runner.resultState = 11;
                                break scriptLoop;
                            }
                            break;
                        case 3: {
                            short[] screen = new short[2];
                            world.toIsoPoint(argA, argB, screen);
                            world.effectManager.enqueueAction(screen[0], screen[1], 0, unitTag, 80, null);
                            break;
                        }
                        case 4:
                            // Mode 4 plays the same action without waiting; a subject whose
                            // state[10] is then 5 gets state[46] = 7 and sets the shared
                            // Unit.defeated.
                            if (subject != null) {
                                subject.setAction(argB, argA, 0, true);
                                if (argB == 11) {
                                    com.galvilin.BattleController.toggle = true;
                                }

                                subject.acted = false;
                                if (subject.state[10] == 5) {
                                    subject.state[46] = 7;
                                    Unit.defeated = true;
                                }
                            }
                            break;
                        case 5:
                            // Mode 5 sub-operations by unitTag: 0 and 6 set holdTime and holdDir,
                            // 1 autoMove, 2 follow mode, 3 a turn limit of argA times 10 with
                            // autoPlay, 4 the HUD, 5 a camera target tile, 7 equips item argB
                            // (1-based) in slot argA. Tags 2, 3 and 5 stop the walk with
                            // resultStates 6, 9 and 7.
                            if (unitTag == 0) {
                                world.turnController.holdTime = (byte) argA;
                                world.turnController.holdDir = (byte) argB;
                            } else if (unitTag == 1) {
                                world.turnController.autoMove = argA == 1;
                            } else if (unitTag == 2) {
                                if (argA == 1) {
                                    world.hero.state[75] = world.hero.state[31];
                                    world.hero.autoControl = true;
                                    world.turnController.following = true;
                                    world.turnController.followStep = 0;
                                    world.turnController.followDone = false;
                                } else {
                                    world.hero.autoControl = false;
                                    world.turnController.following = false;
                                }

                                runner.resultState = 6;
                                break scriptLoop;
                            } else if (unitTag == 3) {
                                world.turnCounter = 0;
                                world.turnLimit = argA * 10;
                                world.autoPlay = argB == 1;
                                runner.resultState = 9;
                                break scriptLoop;
                            } else if (unitTag == 4) {
                                config.hudHidden = argA == 1;
                            } else if (unitTag == 5) {
                                short[] screen = new short[2];
                                world.toIsoPoint(argA, argB, screen);
                                world.selRight = screen[0];
                                world.selBottom = screen[1];
                                world.skipFlag = true;
                                runner.resultState = 7;
                                break scriptLoop;
                            } else if (unitTag == 6) {
                                if (argA == 1) {
                                    world.turnController.holdTime = 30000;
                                } else {
                                    world.turnController.holdTime = 0;
                                }

                                world.turnController.holdDir = (byte) argB;
                            } else if (unitTag == 7) {
                                world.hero.equippedItems[argA][0] = (short) argB;
                                world.hero.equippedItems[argA][10] = (short) config.accessSlot(config.itemData, argB - 1, 14, 0, null, false);
                                world.hero.stats[argA + 15] = (short) argB;
                            }
                            break;
                        case 6:
                            if (unitTag == 0) {
                                world.hero.inBattle = argA == 1;
                                world.hero.autoControl = argB == 1;
                            } else if (unitTag == 1) {
                                // Mode 6 tag 1 aborts scripting: the whole queue is dropped and
                                // the walk returns false.
                                world.scriptAborted = true;
                                world.messageQueue.removeAllElements();
                                return false;
                            }
                            break;
                        case 7:
                            if (unitTag == 0) {
                                if (argA < 15 && argB == 0) {
                                    config.playEffect(argA - 1, argB - 1);
                                    break;
                                }

                                if (argA < 15 && argB == 0) {
                                    break;
                                }

                                // Joins two 6-bit fields into one slot number: argA 5 and argB 2
                                // give 133.
                                config.playEffectSlot(argB * 64 + argA);
                            } else if (unitTag == 1) {
                                // Tag 1 starts overlay argA with chance argB in 10, filling a new
                                // ParticleEffect array of 100 for overlays 1-3, 5 for 4, and 1 for
                                // 5 and 7; other overlay values refill the previous array.
                                int roll = world.randomBelow(10);
                                if (argA > 0 && roll < argB) {
                                    world.overlayMode = (byte) argA;
                                    switch (world.overlayMode) {
                                        case 1:
                                        case 2:
                                        case 3:
                                            world.bgUnits = new ParticleEffect[100];
                                            break;
                                        case 4:
                                            world.bgUnits = new ParticleEffect[5];
                                            break;
                                        case 5:
                                        case 7:
                                            world.bgUnits = new ParticleEffect[1];
                                            break;
                                        default:
                                            break;
                                    }

                                    for (int idx = 0; idx < world.bgUnits.length; idx++) {
                                        world.bgUnits[idx] = new ParticleEffect(16, 2, world, world.overlayMode);
                                    }
                                }
                            }
                            break;
                        case 8:
                            world.hero.cutsceneDone = true;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 10: {
                    // mode in bits 17-19, questId in 10-16, value in 2-9, extra in bits 0-1. In a
                    // heroCounters row, column 0 is compared as status and columns 3 and 4 as goal
                    // and progress.
                    int mode = entry >> 17 & 7;
                    int questId = entry >> 10 & 0x7f;
                    int value = entry >> 2 & 0xff;
                    int extra = entry & 3;
                    // Inside this block, break addProgress goes on to add progress below, a plain
                    // break from the switch goes to the effect-index step, and continue skips
                    // both; modes 0, 6 and 7 go to effectManager.assignTarget.
                    addProgress: {
                        switch (mode) {
                            case 1:
                                // Value 1 opens the quest list on this quest and stops with
                                // resultState 12, adding the panel only when no screen is open;
                                // any other value becomes the quest's status.
                                if (value == 1) {
                                    world.targetId = (byte) questId;
                                    world.nextStep = -1;
                                    world.itemFlagA = true;
                                    config.exitTarget = 19;
                                    if (world.activeScreens.size() == 0) {
                                        BattleMenu.cursorIndex = 5;
                                        BattleMenu.scrollOffset = 1;
                                        TaskListPanel view = new TaskListPanel(world);
                                        world.activeScreens.addElement(view);
                                    }

                                    world.menuIndex = questId;
                                    runner.resultState = 12;
                                    break scriptLoop;
                                }

                                world.heroCounters[questId][0] = (byte) value;
                                continue;
                            case 2:
                                // Branch on status: value 1 matches status 1 or 2, other values
                                // must be equal, and a match selects kind 9. The value is then
                                // also added as progress when the quest is active.
                                if (value == 1) {
                                    if (world.heroCounters[questId][0] != value && world.heroCounters[questId][0] != 2) {
                                        runner.condKind = 10;
                                    } else {
                                        runner.condKind = 9;
                                    }
                                } else if (world.heroCounters[questId][0] == value) {
                                    runner.condKind = 9;
                                } else {
                                    runner.condKind = 10;
                                }
                                break addProgress;
                            case 3:
                                break addProgress;
                            case 4:
                                // Unless column 1 is 1 or 3, progress at or above the goal selects
                                // kind 9; for 1 or 3 the hero must afford goal units of (extra,
                                // value). Mode 4 then goes on to set effect indices.
                                if (world.heroCounters[questId][1] != 1 && world.heroCounters[questId][1] != 3) {
                                    if (world.heroCounters[questId][4] >= world.heroCounters[questId][3]) {
                                        runner.condKind = 9;
                                    } else {
                                        runner.condKind = 10;
                                    }
                                } else if (world.hero.canAfford(extra, value, world.heroCounters[questId][3])) {
                                    runner.condKind = 9;
                                } else {
                                    runner.condKind = 10;
                                }
                                break;
                            case 5:
                                break;
                            default:
                                world.effectManager.assignTarget(runner.actor, mode, questId, value, extra);
                                continue;
                        }

                        // questId 1 addresses the hero, any other id the first unit whose scene
                        // (state[8]) equals it; value 0 leaves the effect index unchanged.
                        if (questId == 1) {
                            if (value > 0) {
                                world.hero.effectIndex = (byte) value;
                            }
                            continue;
                        }

                        for (int idx = 0; idx < world.unitList.size(); idx++) {
                            Unit candidate = (Unit) world.unitList.elementAt(idx);
                            if (candidate.frames == null || candidate.state[8] != questId) {
                                continue;
                            }

                            if (value > 0) {
                                candidate.effectIndex = (byte) value;
                            }
                            break;
                        }
                        continue;
                    }

                    // Progress counts only for status 1 or 2; checkQuestDone then evaluates the
                    // quest.
                    if (world.heroCounters[questId][0] != 1 && world.heroCounters[questId][0] != 2) {
                        continue;
                    }

                    world.heroCounters[questId][4] += value;
                    world.checkQuestDone(questId);
                    break;
                }
                case 11: {
                    // textIndex in bits 17-19, itemType 15-16, itemId 7-14, count 0-6. A positive
                    // count the hero can't afford gives resultState 3; otherwise the text is shown
                    // for confirmation, 1 on yes and 2 on no. Each path sets bit 19 of field 0 and
                    // stops.
                    int textIndex = entry >> 17 & 7;
                    int itemType = entry >> 15 & 3;
                    int itemId = entry >> 7 & 0xff;
                    int count = entry & 0x7f;
                    if (count > 0 && !world.hero.canAfford(itemType, itemId, count)) {
                        world.bitField(0, 19, true);
                        runner.resultState = 3;
                        break scriptLoop;
                    }

                    if (MessageDialog.getInstance(world).show(world.mapStrings[runner.scriptId][textIndex], 0)) {
                        world.bitField(0, 19, true);
                        runner.resultState = 1;
                        break scriptLoop;
                    }

                    world.bitField(0, 19, true);
                    runner.resultState = 2;
                    break scriptLoop;
                }
                case 12: {
                    // The text's first line is the title and each later line an option; the picked
                    // index plus 1 goes to condArg so entries targeted at 1, 2 and so on run on
                    // resume. Title, Yes, No with No picked gives condArg 2. A single-line text
                    // shows nothing and keeps condArg.
                    int textIndex = entry >> 14 & 0x3f;
                    int cancelable = entry >> 8 & 0x3f;
                    int unusedArg = entry & 0xff;
                    String[] lines = GameView.splitLines(world.mapStrings[runner.scriptId][textIndex], '\n');
                    if (lines.length > 1) {
                        String title = lines[0];
                        String[] options = new String[lines.length - 1];
                        for (int idx = 0; idx < options.length; idx++) {
                            options[idx] = lines[idx + 1];
                        }

                        int picked;
                        if (cancelable == 0) {
                            picked = MessageDialog.getInstance(world).show(title, options, false);
                        } else {
                            picked = MessageDialog.getInstance(world).show(title, options, true);
                        }

                        picked++;
                        runner.condArg = picked;
                    }

                    world.bitField(0, 19, true);
                    runner.resultState = 5;
                    break scriptLoop;
                }
                case 13: {
                    // unitTag in bits 16-19, mode 14-15, argA 5-13, argB 0-4.
                    int unitTag = entry >> 16 & 0xf;
                    int mode = entry >> 14 & 3;
                    int argA = entry >> 5 & 0x1ff;
                    int argB = entry & 0x1f;
                    Unit subject = null;
                    if (unitTag > 1) {
                        for (int idx = 0; idx < world.unitList.size(); idx++) {
                            Unit candidate = (Unit) world.unitList.elementAt(idx);
                            if (candidate.frames != null && candidate.state[13] == unitTag) {
                                subject = candidate;
                                break;
                            }
                        }
                    } else if (unitTag == 1) {
                        subject = world.hero;
                    }

                    switch (mode) {
                        case 0:
                            // Mode 0 places the hero at tile (argA, argB) and recomputes its
                            // screen position into stats.
                            world.hero.state[0] = (byte) argA;
                            world.hero.state[1] = (byte) argB;
                            world.toIsoPoint(argA, argB, world.hero.stats);
                            break;
                        case 1: {
                            // Mode 1 spawns a unit of the level's type for this tag, with argB as
                            // its scene and argA as its tag; types without frames or with flag
                            // field (bits 4-9) 50 are allocated with false.
                            Unit spawned = new Unit(world);
                            short npcType = world.levelStats[1][unitTag];
                            int npcFlags = config.tileGroupInfo[npcType];
                            short[][] frames = config.tileGroups[npcType];
                            if (frames != null && (npcFlags >> 4 & 0x3f) != 50) {
                                spawned.allocate(true);
                            } else {
                                spawned.allocate(false);
                            }

                            spawned.initialize(0, 0, frames, npcFlags, 0, npcType);
                            world.unitList.addElement(spawned);
                            spawned.state[8] = (byte) argB;
                            spawned.state[13] = (byte) argA;
                            break;
                        }
                        case 2:
                            // Mode 2 moves the subject and its home tile together, so wandering
                            // centres on the new spot; modes 2 and 3 need a subject.
                            subject.state[0] = subject.state[2] = (byte) argA;
                            subject.state[1] = subject.state[3] = (byte) argB;
                            world.toIsoPoint(argA, argB, subject.stats);
                            break;
                        case 3:
                            subject.loadLevel(1, argA, 0, false);
                            subject.setAction(argB, argB, 0, false);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 14: {
                    // talkMode in bits 17-19, textId 5-16, talkParam 0-4. The hero faces the actor
                    // and starts action 2 with these values; talkMode 0 picks slot 1-3 at random.
                    // The actor must be set.
                    int talkMode = entry >> 17 & 7;
                    int textId = entry >> 5 & 0xfff;
                    int talkParam = entry & 0x1f;
                    byte[] dir = new byte[5];
                    world.hero.chooseDirection(dir, runner.actor.stats[0], runner.actor.stats[1]);
                    if (talkMode == 0) {
                        world.hero.saveSlot = (byte) (world.randomBelow(3) + 1);
                    } else {
                        world.hero.saveSlot = (byte) talkMode;
                    }

                    world.hero.lastSkillKind = (short) textId;
                    world.hero.rankGrade = (byte) talkParam;
                    world.hero.companion = runner.actor;
                    world.hero.setAction(dir[0], dir[0], 2, false);
                    break;
                }
                default:
                    break;
            }
        }

        // Only a walk that reaches the end of the row drops the runner; one stopped by a command
        // stays queued at its eventIndex.
        if (runner.eventIndex == world.mapLayerA[runner.scriptId].length) {
            world.messageQueue.removeElement(runner);
            world.messageQueue.size();
        }

        return stateChanged;
    }

    /**
     * Steps the selection point from (startX, startY) toward the goal by stepX per axis, runs
     * endTurn(true, true) and returns false; it returns true once neither axis has a full step
     * left. From (100,50) to (110,52) with step 4 the next point is (104,52), the short y gap
     * closing at once; from (108,50) the 2-pixel gap is under one step and true is returned.
     */
    boolean moveTowards(short startX, short startY, short goalX, short goalY, int stepX) {
        boolean moved = false;
        int deltaX = goalX;
        int deltaY = goalY;
        int moveX = 0;
        int moveY = 0;
        if (Math.abs(deltaX - startX) > 0) {
            moveX = (deltaX - startX) / Math.abs(deltaX - startX) * stepX;
        }

        if (Math.abs(deltaY - startY) > 0) {
            moveY = (deltaY - startY) / Math.abs(deltaY - startY) * stepX;
        }

        if (Math.abs(startX - deltaX) >= Math.abs(moveX) && moveX != 0
                || Math.abs(startY - deltaY) >= Math.abs(moveY) && moveY != 0) {
            int nextX = Math.abs(startX - deltaX) >= Math.abs(moveX) ? startX + moveX : deltaX;
            int nextY = Math.abs(startY - deltaY) >= Math.abs(moveY) ? startY + moveY : deltaY;
            world.selLeft = (short) nextX;
            world.selTop = (short) nextY;
            endTurn(true, true);
        } else {
            moved = true;
        }

        return moved;
    }

    /**
     * Same kind and target match as executeEvents, but true only for kinds 4, 7 and 1; condArg 16
     * or more finds nothing, in line with executeEvents dropping 16.
     */
    boolean containsEventType(int[] scripts, int condKind, int condArg) {
        boolean found = false;
        if (scripts == null || condArg >= 16) {
            return found;
        }

        for (int t = 0; t < scripts.length; t++) {
            if ((scripts[t] >> 28 & 0xf) != condKind) {
                continue;
            }

            int target = scripts[t] >> 24 & 0xf;
            if (target == 0 || target == condArg) {
                if (condKind == 4 || condKind == 7 || condKind == 1) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Called by attackOrMove when a close unit switches to repositioning.
     */
    void onTick(Unit unit) {
    }

    /**
     * Packs row idx of unit.drops into the 18-byte record dequeueAction reads: byte 0 the type,
     * byte 1 (row 5) the cooldown, bytes 2-17 unit state; byte 11, from row 14, becomes state[70],
     * the row-lock flag. The record is applied at once because dequeueAction follows.
     */
    void queueAction(Unit unit, int idx) {
        byte[] buf = new byte[]{
                unit.drops[idx][0], unit.drops[idx][5], unit.drops[idx][6], unit.drops[idx][7],
                unit.drops[idx][8], unit.drops[idx][9], unit.drops[idx][10], unit.drops[idx][11],
                unit.drops[idx][2], unit.drops[idx][12], unit.drops[idx][13], unit.drops[idx][14],
                unit.drops[idx][15], unit.drops[idx][16], unit.drops[idx][17], unit.drops[idx][18],
                unit.drops[idx][19], unit.drops[idx][20]
        };
        unit.pending.addElement(buf);
        dequeueAction(unit);
    }

    /**
     * Sets a movement target toward the hero. Units with state[23] 4 never move; units whose
     * state[25] is not 1 or 2 always head for the hero's tile. Each else-if draws a fresh roll, so
     * later branches only get the chances the earlier ones leave.
     */
    void attackOrMove(Unit unit, int distance, int strategy) {
        byte[] buf = new byte[5];
        if (unit.state[23] == 4) {
            return;
        }

        if (unit.state[25] != 2 && unit.state[25] != 1) {
            unit.state[27] = world.hero.state[0];
            unit.state[28] = world.hero.state[1];
            if (unit.state[10] != 1) {
                unit.chooseDirection(buf, world.hero.stats[0], world.hero.stats[1]);
                unit.setAction(buf[0], buf[4], 1, false);
            }
        } else if (unit.state[26] == 2) {
            if (unit.state[40] == 0) {
                if (distance <= 2 && world.randomBelow(10) <= 8) {
                    unit.state[40] = 1;
                    onTick(unit);
                } else if (strategy == 0 && world.randomBelow(10) < 3) {
                    unit.state[40] = 1;
                    chooseMoveTarget(unit, 2, true);
                } else if (distance >= 2 && world.randomBelow(10) < 7) {
                    unit.state[27] = world.hero.state[0];
                    unit.state[28] = world.hero.state[1];
                    if (unit.state[10] != 1) {
                        unit.chooseDirection(buf, world.hero.stats[0], world.hero.stats[1]);
                        unit.setAction(buf[0], buf[4], 1, false);
                    }
                }
            }
        } else if (unit.path.size() == 0) {
            if (unit.state[40] == 0) {
                // Strategy 0 gives 2 in 10 a side-step, except for kind 6.
                if (strategy == 0 && world.randomBelow(10) < 2 && unit.kind != 6) {
                    unit.state[40] = 1;
                    chooseMoveTarget(unit, 1, true);
                } else if (world.randomBelow(10) < 7 && unit.state[70] != 1) {
                    unit.state[27] = world.hero.state[0];
                    unit.state[28] = world.hero.state[1];
                    if (unit.state[10] != 1) {
                        unit.chooseDirection(buf, world.hero.stats[0], world.hero.stats[1]);
                        unit.setAction(buf[0], buf[4], 1, false);
                    }
                } else if (world.randomBelow(10) < 7 && unit.state[70] == 1) {
                    if (unit.state[25] == 1) {
                        if (unit.state[0] >= world.hero.state[0]) {
                            unit.state[27] = (byte) (world.hero.state[0] + 3);
                        } else {
                            unit.state[27] = (byte) (world.hero.state[0] - 3);
                        }
                    } else {
                        unit.state[27] = world.hero.state[0];
                    }

                    unit.state[28] = world.hero.state[1];
                    if (unit.state[10] != 1) {
                        unit.chooseDirection(buf, world.hero.stats[0], world.hero.stats[1]);
                        unit.setAction(buf[0], buf[4], 1, false);
                    }
                }
            } else if (unit.state[40] == 1) {
                chooseMoveTarget(unit, 1, true);
            }
        }

        // The target keeps only the longer axis: from (4,4) toward (7,5) it becomes (7,4).
        if (Math.abs(unit.state[27] - unit.state[0]) > Math.abs(unit.state[28] - unit.state[1])) {
            unit.state[28] = unit.state[1];
        } else {
            unit.state[27] = unit.state[0];
        }

        // Marks the unit as moving (state 1), the value isIdle waits on.
        if (unit.state[10] != 1) {
            unit.state[10] = 1;
        }
    }

    /**
     * Returns true only when the hero and every unit with frames stand still (no path and
     * state[10] not 1); otherwise it runs one full endTurn step and returns false, so a caller
     * polls it until all motion ends.
     */
    boolean isIdle() {
        boolean idle = false;
        boolean stillActing = false;
        for (int idx = 0; idx < world.unitList.size(); idx++) {
            Unit unit = (Unit) world.unitList.elementAt(idx);
            if (unit.frames != null && (unit.path.size() != 0 || unit.state[10] == 1)) {
                stillActing = true;
                break;
            }
        }

        if (world.hero.path.size() != 0 || world.hero.state[10] == 1) {
            stillActing = true;
        }

        if (stillActing) {
            endTurn(false, false);
        } else {
            idle = true;
        }

        return idle;
    }

    /**
     * Applies the oldest queued record: bytes 2-14 go to state[61]-[73], bytes 15-17 to
     * state[76]-[78], byte 0 picks the action (0 idles; 1-8 face the hero and play 13, 75, 76, 96,
     * 79, 81, 82 and 35), and byte 1 becomes the cooldown in state[38]. The record is removed even
     * when its type is unknown.
     */
    void dequeueAction(Unit unit) {
        if (unit.pending == null || unit.pending.size() <= 0) {
            return;
        }

        byte[] dir = new byte[5];
        byte[] next = (byte[]) unit.pending.firstElement();
        unit.state[61] = next[2];
        unit.state[62] = next[3];
        unit.state[63] = next[4];
        unit.state[64] = next[5];
        unit.state[65] = next[6];
        unit.state[66] = next[7];
        unit.state[67] = next[8];
        unit.state[68] = next[9];
        unit.state[69] = next[10];
        unit.state[70] = next[11];
        unit.state[71] = next[12];
        unit.state[72] = next[13];
        unit.state[73] = next[14];
        unit.state[76] = next[15];
        unit.state[77] = next[16];
        unit.state[78] = next[17];

        switch (next[0]) {
            case 0:
                unit.setAction(unit.state[9], unit.state[11], 0, false);
                unit.state[38] = next[1];
                break;
            case 1:
                unit.chooseDirection(dir, world.hero.stats[0], world.hero.stats[1]);
                unit.setAction(dir[4], dir[4], 13, false);
                unit.state[38] = next[1];
                break;
            case 2:
                unit.chooseDirection(dir, world.hero.stats[0], world.hero.stats[1]);
                unit.setAction(dir[4], dir[4], 75, false);
                unit.state[38] = next[1];
                break;
            case 3:
                unit.chooseDirection(dir, world.hero.stats[0], world.hero.stats[1]);
                unit.setAction(dir[4], dir[4], 76, false);
                unit.state[38] = next[1];
                break;
            case 4:
                unit.chooseDirection(dir, world.hero.stats[0], world.hero.stats[1]);
                unit.setAction(dir[4], dir[4], 96, false);
                unit.state[38] = next[1];
                break;
            case 5:
                unit.chooseDirection(dir, world.hero.stats[0], world.hero.stats[1]);
                unit.setAction(dir[4], dir[4], 79, false);
                unit.state[38] = next[1];
                break;
            case 6:
                unit.chooseDirection(dir, world.hero.stats[0], world.hero.stats[1]);
                unit.setAction(dir[4], dir[4], 81, false);
                unit.state[38] = next[1];
                break;
            case 7:
                unit.chooseDirection(dir, world.hero.stats[0], world.hero.stats[1]);
                unit.setAction(dir[4], dir[4], 82, false);
                unit.state[38] = next[1];
                break;
            case 8:
                unit.chooseDirection(dir, world.hero.stats[0], world.hero.stats[1]);
                unit.setAction(dir[4], dir[4], 35, false);
                unit.state[38] = next[1];
                break;
            default:
                break;
        }

        unit.pending.removeElementAt(0);
    }

    /**
     * Polls the action started by command 9 mode 2. While activeUnit is still in action actIndex
     * without having acted, or turnReady is false, it advances one endTurn step and returns false;
     * the first call after the command always steps once because turnReady was cleared.
     */
    boolean checkPendingInput() {
        boolean renderReady = true;
        if (world.activeUnit.state[10] == world.actIndex && !world.activeUnit.acted || !world.turnReady) {
            world.turnReady = true;
            world.turnController.endTurn(true, false);
            renderReady = false;
        }

        return renderReady;
    }

    /**
     * Purchase callbacks share one order: set the flag, savePayState then loadPayState, mark a
     * state buffer slot (6 here, which command 4 op 2 checks), save settings through a temporary
     * SaveSlotMenu, then re-enter the map.
     */
    public void onGameActivated() {
        GameActivity.payedForGame = true;
        GameActivity.savePayState();
        GameActivity.loadPayState();
        config.stateBuffer[6] = 1;
        saver = new SaveSlotMenu(world);
        saver.saveSettings();
        saver = null;
        config.enterMap(false);
    }

    /**
     * Returns a unit to its idle mode: cooldown, queue, path, target and reposition flag cleared,
     * state[39] restored from state[24], mode 1 if it has patrol points else 0, standing toward
     * state[11]. stepActor calls it when the hero leaves range, and checkStuck after 10 still
     * calls.
     */
    void resetActorState(Unit unit) {
        unit.state[38] = 0;
        unit.pending.removeAllElements();
        unit.path.removeAllElements();
        unit.state[27] = -1;
        unit.state[28] = -1;
        unit.state[39] = unit.state[24];
        unit.state[40] = 0;
        if (unit.buffer != null) {
            unit.state[29] = 1;
        } else {
            unit.state[29] = 0;
            byte moveType = unit.state[23];
        }

        unit.setAction(unit.state[11], unit.state[11], 0, false);
    }

    /**
     * Same sequence as onGameActivated for the weapon flag and slot 3; command 4 op 2 a1 2 reads
     * payedForWeapon.
     */
    public void onShopActivated() {
        GameActivity.payedForWeapon = true;
        GameActivity.savePayState();
        GameActivity.loadPayState();
        config.stateBuffer[3] = 1;
        saver = new SaveSlotMenu(world);
        saver.saveSettings();
        saver = null;
        config.enterMap(false);
    }

    /**
     * Counts consecutive calls on the same tile (last tile in state[34] and state[35], count in
     * state[33]); the tenth such call resets the unit and the counter, and any move restarts the
     * count at 0.
     */
    void checkStuck(Unit unit) {
        if (unit.state[34] == unit.state[0] && unit.state[35] == unit.state[1]) {
            unit.state[33]++;
        } else {
            unit.state[33] = 0;
        }

        if (unit.state[33] >= 10) {
            resetActorState(unit);
            unit.state[40] = 0;
            unit.state[33] = 0;
        }

        unit.state[34] = unit.state[0];
        unit.state[35] = unit.state[1];
    }

    /**
     * Same sequence for the chest flag and slot 4; command 4 op 2 a1 3 reads payedForBox.
     */
    public void onChestActivated() {
        GameActivity.payedForBox = true;
        GameActivity.savePayState();
        GameActivity.loadPayState();
        config.stateBuffer[4] = 1;
        saver = new SaveSlotMenu(world);
        saver.saveSettings();
        saver = null;
        config.enterMap(false);
    }
}
