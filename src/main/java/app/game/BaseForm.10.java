/*
 * Advances every live actor by one tick. For each actor it counts down the timers, chooses a
 * destination and path while the actor waits, and runs its numbered state script (idle work,
 * visits, dispatch, talk and others). It then pays any timed output into the shared stock and coin
 * counters, smooths the actor's screen position and animates its home marker. All state sits in
 * static parallel arrays indexed by actor, while hp, stats and calcStat take the unit id held in
 * unitId, and partnerIndex maps a unit id back to an actor index. Entity arrays and initEntry
 * calls use the slot held in actorSlot, and actors later in the loop see changes made by earlier
 * ones in the same tick.
 */
package app.game;

import ralrarex.android.task.Job;
import app.main.Game;

/**
 * ユニット管理
 */
public class BaseForm extends Job {

    /**
     * Overwritten with a stage marker as updateUnits moves through its phases, so the value left
     * behind names the last phase entered; the five-digit values mark the individual output tiers.
     */
    public static int step;
    /**
     * Compared only against 1000 here: a dispatch from work needs at least 1000, and the role-2
     * talk entry in state 8 fires only below 1000.
     */
    public static int budget;
    /**
     * Raised by deliveries of product kind 5 or 6, and only while it is below 999; visit rewards
     * are also scaled down once it passes 50, 75 or 100.
     */
    static int coins;
    /**
     * Set to 1 every time coins is raised here; nothing in this file clears it.
     */
    static int coinsDirty;
    static int saveCounter;
    /**
     * Reset at the start of each tick, then incremented once for every actor that reaches the work
     * branch of state 2 during alert time with idleTime at least 10.
     */
    static int actionCount;
    static int eventStage;
    /**
     * Row of itemValues that holds the per-kind stock limits applied while eventStage is 5.
     */
    static int filmIndex;
    /**
     * Any positive value puts idle actors into work mode and lowers the retreat threshold; new
     * work progress accrues only while this stays below alertLimit, unless eventStage is 3.
     */
    static int alertLevel;
    static int alertLimit;
    /**
     * Any nonzero value skips the whole work-progress step for every actor, though running output
     * timers still advance.
     */
    static int workLock;
    /**
     * Only actors whose home point is below this value get their home marker cell written.
     */
    static int capacity;
    /**
     * Fill level of candidateList; both places that fill the list reset it to 0 first, so the list
     * never carries entries over between uses.
     */
    static int candidateCount;

    /**
     * Offsets 0 to 2 added to frame 43, so every animation built from it cycles frames 43 to 45;
     * an index divided by k steps one entry every k ticks, and the 12 entries repeat after 12*k
     * ticks.
     */
    static int[] walkCycle = new int[]{2, 1, 0, 1, 0, 1, 0, 1, 2, 1, 0, 1};
    /**
     * Holds 140; fifteen times it, 2100, is the count dayLog[2] must exceed before a dispatch can
     * be rolled.
     */
    static int spawnGap = 70 * 2;

    // オブジェ管理
    static int[] equipFlags;
    /**
     * Indexed by unit id; a visit in state 12 continues only while the target's entry is 3.
     */
    static int[] unitKind;
    /**
     * Indexed by unit id and yields an actor index, letting a stored unit id reach the partner's
     * per-actor arrays.
     */
    static short[] partnerIndex;
    /**
     * Indexed by unit id; columns 0 and 3 feed the work gain used outside eventStage 3.
     */
    static short[][] baseStats;
    /**
     * Indexed by unit id; drained at random during work but floored at 1 there, and compared with
     * 50 and the retreat threshold.
     */
    static short[] hp;
    /**
     * Per-row stock limits for product kinds 0 to 3, read at row filmIndex only while eventStage
     * is 5.
     */
    static int[][] itemValues;
    static int[] dayLog;
    /**
     * Entries 0 to 3 receive work output by kind; entry 4 also receives kind 4 output, is spent by
     * kind 6 and drives the eventStage 3 checks.
     */
    static int[] stock;
    /**
     * Set to 1 for every stock entry changed here; nothing in this file clears it.
     */
    static int[] itemDirty;
    /**
     * Set to 1 for the product kind of any class-2 output whose timer passes 35, for kinds 0 to 4.
     */
    static int[] learnedFlags;

    /**
     * Number of actor rows scanned each tick; every per-actor array must be at least this long.
     */
    static int unitCount;
    static byte[] alive;
    static short[] headingAngles;
    /**
     * Clock for the current state script; every transition in this file resets it to 0 so the next
     * script starts counting from 1.
     */
    static int[] idleTime;
    /**
     * 0 means no animation; a departure from home sets 1, and each later tick advances it through
     * the home-marker bounce until 8, when it returns to 0.
     */
    static int[] arrivedFlags;

    /**
     * Selects how long actionTimer runs: type 1 ends at 38, type 2 at 48, type 3 at 36 and type 4
     * at 16; 0 means none.
     */
    static int[] actionType;
    static int[] actionTimer;
    /**
     * Output clock: while cooldown is 0 it counts up from 1 each tick, and deliveries and resets
     * happen at fixed values depending on attackClass and productKind.
     */
    static int[] attackTimer;
    /**
     * Counts down each tick; while above 0 the attack timer is held and no new work gain accrues.
     */
    static int[] cooldown;
    /**
     * Classes 0 and 1 deliver at attackTimer 10 and finish after 40 or 50; class 2 grows amount
     * over time, delivers at 130 and finishes at 140.
     */
    static byte[] attackClass;
    /**
     * Kinds 0 to 4 add to stock, kind 5 adds to coins, and kind 6 spends stock[4] for coins and
     * may drop stock.
     */
    static byte[] productKind;
    static byte[] dropIndex;
    static byte[] dropAmount;
    /**
     * Quantity paid when the output timer delivers; class 2 starts it at 0 and grows it one step
     * at a time.
     */
    static int[] amount;
    /**
     * While above 0, only the cooldown countdown and the home-marker code run for this actor; the
     * state script, timers and position update all wait.
     */
    static short[] delayTimer;

    public static short[] frameIds;

    static byte[] animIndex;
    static byte[] visiting;
    static byte[] assistCount;
    /**
     * Holds a unit id rather than an actor index, so partner arrays are reached through
     * partnerIndex.
     */
    static short[] targetUnit;
    /**
     * For a visited partner: 1 means a reward is granted, -1 a refusal, 0 neither; in state 8, 1
     * means the talk sequence is running.
     */
    static byte[] talkResult;
    static short[] posX;
    static short[] posY;
    static byte[] actorState;
    /**
     * Recent screen positions per actor, oldest first; every row is assumed to be as long as row
     * 0, whose length drives all trail loops.
     */
    static short[][] trailX;
    static short[][] trailY;
    static byte[] actorSubState;
    public static short[] unitId;
    /**
     * Maps an actor to its entity slot, which indexes the entity arrays, lockState and every
     * initEntry call.
     */
    static short[] actorSlot;
    /**
     * Only role-0 actors can be chosen as visit targets; roles 1 and 2 change the talk choices in
     * state 8.
     */
    static byte[] actorRole;
    static int[] currentPoint;
    static int[] destPoint;
    /**
     * -1 when empty; state 0 consumes a set value as its next destination and clears it at once.
     */
    static int[] orderedPoint;
    static int[] pathIndex;
    /**
     * Each row must hold at least as many nodes as the longest path findPath can return.
     */
    static int[][] pathNodes;
    static int[] pathLength;
    static int[] drawX;
    static int[] drawY;
    /**
     * When either fixed coordinate is nonzero, the pair replaces the smoothed trail position on
     * screen.
     */
    static short[] fixedX;
    static short[] fixedY;
    static int[] homePoint;
    /**
     * Work progress toward a product; it is set to -1 when a product starts and back to 1 when an
     * end pose or cooldown finishes.
     */
    static int[] actionCounter;
    /**
     * End-pose clock: while above 0 it plays a short frame sequence and blocks the work branch
     * until it resets at 20.
     */
    static int[] idleTimer;
    /**
     * Maps a home point to the cell index used by cellMarks, bounceX and bounceY.
     */
    static int[] nodeButtonAlt;

    static byte[] cellOccupied;
    public static int[] entityX, entityY;
    static short[] cellMarks; // マーク
    static short[] entityLeft, entityTop, bounceX, bounceY, entityRight;
    static byte[] entityKind;

    /**
     * Indexed by entity slot; column 1 must be 0 for a low-hp retreat, and column 0 is cleared
     * when a visit starts.
     */
    static short[][] lockState;
    /**
     * Scratch list shared by the visit search, which stores actor indices, and the shortage
     * search, which stores product kinds.
     */
    static int[] candidateList;

    protected Game gameData;

    /**
     * ユーザ更新
     */
    public final void updateUnits() {
        // The reset runs before the loop, so actionCount only ever reflects the current tick.
        step = 700;
        actionCount = 0;
        for (int actor = 0; actor < unitCount; actor++) {
            step = 710;
            if (alive[actor] > 0) {
                step = 711;
                // Both countdowns run even while delayTimer holds the actor, so a delayed actor
                // can still finish its cooldown.
                if (delayTimer[actor] > 0) {
                    delayTimer[actor]--;
                }
                if (cooldown[actor] > 0) {
                    cooldown[actor]--;
                    // When cooldown reaches 0 for anything except type 2, this restarts the end
                    // pose and work progress; type 2 instead waits for attackTimer 130 to do the
                    // same.
                    if (cooldown[actor] == 0 && actionType[actor] != 2) {
                        actionCounter[actor] = 1;
                        idleTimer[actor] = 1;
                    }
                }

                // 各ユニットの行動パターンを更新
                if (delayTimer[actor] == 0) {
                    // -1 means no trip this tick; only state 0 sets it, so path searches start
                    // only from waiting actors.
                    int dest = -1;

                    if (actorState[actor] == 0) { // 0待機
                        // An actor already at home heads for point 200; one elsewhere marks its
                        // entity kind as 1 and returns home. A pending order then overrides either
                        // choice.
                        if (currentPoint[actor] == homePoint[actor]) {
                            dest = 200;
                        } else {
                            entityKind[actorSlot[actor]] = 1;
                            dest = homePoint[actor]; // 帰宅（出発点）
                        }
                        if (orderedPoint[actor] >= 0) {
                            dest = orderedPoint[actor];
                            orderedPoint[actor] = -1;
                        }
                    }
                    if (dest >= 0) {
                        destPoint[actor] = dest;
                        int[] path = findPath(currentPoint[actor], destPoint[actor]);
                        // With no path the actor stays in state 0 and searches again next tick,
                        // but a consumed order is already cleared, so that retry targets home or
                        // 200.
                        if (path == null) {
                            String msg = "たどり着けない " + actor + " " + currentPoint[actor] + "," + destPoint[actor];
                        } else {
                            // パス発見
                            if (currentPoint[actor] == homePoint[actor]) {
                                // A trip that leaves home starts the bounce animation on the home
                                // marker.
                                arrivedFlags[actor] = 1;
                            }
                            pathIndex[actor] = 0;
                            pathLength[actor] = path.length;
                            for (int j = 0; j < pathLength[actor]; j++) {
                                pathNodes[actor][j] = path[j];
                            }
                            // The path is copied into the actor's own row, and the first node is
                            // handed to setSprite; the heading is then taken toward drawX and
                            // drawY as they stand after that call.
                            setSprite(pathNodes[actor][pathIndex[actor]], actor, 1);
                            headingAngles[actor] = (short) calcAngle(posX[actor], posY[actor], drawX[actor], drawY[actor]);
                            actorState[actor] = 1; // 到着待ち
                        }
                    }

                    step = 712;

                    // State 1 is advanced entirely by moveActor, and which state follows arrival
                    // is decided there.
                    if (actorState[actor] == 1) {
                        moveActor(actor);
                    }

                    if (actorState[actor] == 2) {
                        idleTime[actor]++;

                        if (idleTime[actor] == 1) {
                            frameIds[actor] = 41;
                        }
                        // Alert time means work mode: the retreat threshold drops to 10, the idle
                        // frame toggle stops and the work branch below becomes reachable.
                        boolean isOpsTime = alertLevel > 0 ? true : false;
                        step = 713;
                        // An action is picked only when the first roll is at most 0, no output or
                        // cooldown is running, and either there is no alert or the unit's hp is at
                        // most 50.
                        if (randomInt(100) <= 0 && attackTimer[actor] == 0 && cooldown[actor] == 0
                                && (alertLevel == 0 || (alertLevel > 0 && hp[unitId[actor]] <= 50))) {
                            step = 714;
                            idleTime[actor] = 0;
                            int roll = randomInt(100);
                            // Rolls 0 to 10 try a visit, 11 to 25 go to state 3, 26 to 45 to state
                            // 4, and anything higher to state 5.
                            if (roll <= 10) {
                                // A visitor must not itself be the target of a visit; candidates
                                // are other live role-0 actors.
                                if (assistCount[actor] == 0) {
                                    // 訪問先の候補を集める
                                    candidateCount = 0;
                                    for (int i = 0; i < unitCount; i++) {
                                        if (alive[i] > 0) {
                                            if (actorRole[i] == 0) {
                                                if (i != actor) {
                                                    candidateList[candidateCount++] = i;
                                                }
                                            }
                                        }
                                    }

                                    if (candidateCount > 0) {
                                        int target = candidateList[randomInt(candidateCount)];
                                        // The chosen target must be free of visitors, not walking
                                        // and at home; otherwise nothing happens and idle
                                        // continues. On success the actor walks to the target's
                                        // home, the target's unit id is stored and the target's
                                        // visitor count is raised, which blocks other visitors.
                                        if (assistCount[target] == 0 && actorState[target] != 1) {
                                            if (currentPoint[target] == homePoint[target]) {
                                                actorState[actor] = 0;
                                                visiting[actor] = (byte) 1;
                                                orderedPoint[actor] = homePoint[target];
                                                targetUnit[actor] = unitId[target];
                                                assistCount[target]++;
                                            }
                                        }
                                    }
                                }

                            } else if (roll <= 25) {
                                actorState[actor] = 3;

                                // State 3 plays its entry immediately only outside alert time; its
                                // own script may add another one later.
                                if (isOpsTime == false) {
                                    initEntry(2, 40, actorSlot[actor]);
                                }

                            } else if (roll <= 45) {
                                actorState[actor] = 4;
                            } else {
                                actorState[actor] = 5;
                            }
                        }

                        step = 715;
                        if (isOpsTime == false) {
                            // Outside alert time the idle frame toggles every 40 ticks: idleTime
                            // 80 shows 41 and 120 shows 40.
                            if (idleTime[actor] % 80 == 0) {
                                frameIds[actor] = 41;
                            } else if (idleTime[actor] % 80 == 40) {
                                frameIds[actor] = 40;
                            }
                        } else if (actorState[actor] == 2) {
                            // 固有動作
                            step = 716;
                            // Work animation starts only after 10 idle ticks, and the running
                            // action animation takes priority over the output and work frames.
                            if (idleTime[actor] >= 10) {
                                if (actionTimer[actor] > 0) {
                                    if (actionType[actor] == 1 || actionType[actor] == 2) {
                                        animIndex[actor]++;
                                        frameIds[actor] = 43;
                                        if (animIndex[actor] > walkCycle.length * 4) {
                                            animIndex[actor] = 0;
                                        }
                                        // Example: animIndex 9 gives 9/4 = 2, walkCycle[2] = 0 and
                                        // frame 43; the wrap above keeps the index in range of the
                                        // byte.
                                        frameIds[actor] = (short) (walkCycle[(animIndex[actor] / 4) % (walkCycle.length)] + 43);

                                        // Type 2 runs its timer to 48, so from 38 through 47 this
                                        // holds the animation on frame 43.
                                        if (actionTimer[actor] / 2 >= 19) {
                                            frameIds[actor] = 43;
                                        }
                                    }
                                } else {
                                    if (attackClass[actor] == 2 && attackTimer[actor] > 0) {
                                        if (cooldown[actor] == 0) {
                                            animIndex[actor]++;

                                            // Before attackTimer 60 the frame advances every 3
                                            // ticks; from 60 onward it advances every tick.
                                            if (attackTimer[actor] < 60) {
                                                if (animIndex[actor] > walkCycle.length * 3) {
                                                    animIndex[actor] = 0;
                                                }
                                                frameIds[actor] = (short) (walkCycle[(animIndex[actor] / 3) % (walkCycle.length)] + 43);
                                            } else {
                                                if (animIndex[actor] > walkCycle.length * 2) {
                                                    animIndex[actor] = 0;
                                                }
                                                frameIds[actor] = (short) (walkCycle[(animIndex[actor] / 1) % (walkCycle.length)] + 43);
                                            }
                                        }

                                    } else {
                                        // Work slowly costs hp, but never drops it below 1 here,
                                        // so work alone cannot bring hp to 0.
                                        if (randomInt(6) == 0) {
                                            hp[unitId[actor]]--;
                                        }
                                        if (hp[unitId[actor]] <= 0) {
                                            hp[unitId[actor]] = 1;
                                        }

                                        // Work progresses only when no end pose is playing and no
                                        // global lock is set.
                                        if (idleTimer[actor] == 0 && workLock == 0) {

                                            // A dispatch needs dayLog[2] above 2100, a roll under
                                            // 3, a budget of at least 1000 and eventStage other
                                            // than 5.
                                            if (dayLog[2] > spawnGap * 15) {
                                                if (randomInt(100) < 3) {
                                                    if (budget >= 1000) {
                                                        if (eventStage != 5) {
                                                            boolean dispatched = false;
                                                            // 出動されたか
                                                            for (int other = 0; other < unitCount; other++) {
                                                                if (alive[other] > 0) {
                                                                    if (orderedPoint[other] == 40
                                                                            || (actorState[other] == 1 && destPoint[other] == 40)
                                                                            || actorState[other] == 14) {
                                                                        dispatched = true;
                                                                    }
                                                                }
                                                            }
                                                            if (dispatched == false) {
                                                                dayLog[2] = 0;
                                                                // The roll picks state 14, which later walks to
                                                                // point 40, or state 15, which plays an in-place
                                                                // sequence; dayLog[2] is reset so the wait starts
                                                                // over.
                                                                if (randomInt(3) <= 1) {
                                                                    actorState[actor] = 14;
                                                                } else {
                                                                    actorState[actor] = 15;
                                                                }
                                                                idleTime[actor] = 0;
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            frameIds[actor] = 43;
                                            if (animIndex[actor] > walkCycle.length * 5) {
                                                animIndex[actor] = 0;
                                            }
                                            // The work loop advances one walkCycle entry every 5
                                            // ticks, but the index only grows in the branches
                                            // below, so outside stage 3 and the alert-limit case
                                            // the frame stays put.
                                            frameIds[actor] = (short) (walkCycle[(animIndex[actor] / 5) % (walkCycle.length)] + 43);

                                            if (eventStage == 3) {
                                                animIndex[actor]++;
                                                // More stock[4] raises the chance of a gain: with
                                                // stock[4] at 6 the check passes when randomInt(50)
                                                // returns at most 10, and from 14 upward it always
                                                // passes.
                                                if (stock[4] + 4 >= randomInt(50) || stock[4] >= 14) {
                                                    // Example: stats 60 and 90 give (60 + 30) / 10 = 9,
                                                    // so the gain is 19 to 21 plus whatever randomInt(3)
                                                    // returns.
                                                    int gain = (calcStat(unitId[actor], 0) + calcStat(unitId[actor], 3) / 3) / 10;
                                                    gain = gain + 10 + (randomInt(3));
                                                    actionCounter[actor] += gain;
                                                }
                                                // In stage 3 a filled counter always starts a kind-6
                                                // class-0 output of amount 1, which spends stock[4]
                                                // at attackTimer 20.
                                                if (actionCounter[actor] >= 600) {
                                                    actionCounter[actor] = -1;
                                                    animIndex[actor] = 0;
                                                    actionType[actor] = 0;
                                                    actionTimer[actor] = 0;
                                                    attackClass[actor] = 0;
                                                    amount[actor] = 1;
                                                    idleTimer[actor] = 1;
                                                    attackTimer[actor] = 1;
                                                    productKind[actor] = 6;
                                                }

                                            } else if (alertLevel < alertLimit) {

                                                animIndex[actor]++;

                                                // Gain accrues only between outputs: no output timer
                                                // may be running and no cooldown pending.
                                                if (attackTimer[actor] == 0) {
                                                    if (cooldown[actor] == 0) {
                                                        if (randomInt(10) <= 8) {
                                                            int gain = baseStats[unitId[actor]][0];
                                                            gain += baseStats[unitId[actor]][3] / 3;

                                                            // Same formula as stage 3 but with raw baseStats:
                                                            // stats 60 and 90 give 9 + 10 = 19 plus the roll, so
                                                            // about 37 gains reach 700.
                                                            gain = (gain / 10) + 10 + (randomInt(3));
                                                            actionCounter[actor] += gain;
                                                        }
                                                    }
                                                }
                                                step = 717;

                                                if (actionCounter[actor] >= 700) {
                                                    // Setting the counter to -1 and starting attackTimer
                                                    // means no new gain accrues until this output and
                                                    // its end pose finish.
                                                    actionCounter[actor] = -1;
                                                    attackTimer[actor] = 1;
                                                    productKind[actor] = (byte) (randomInt(4));
                                                    if (eventStage == 5) {
                                                        // 不足品探し
                                                        candidateCount = 0;
                                                        for (int i = 0; i < 4; i++) {
                                                            if (stock[i] < itemValues[filmIndex][i]) {
                                                                candidateList[candidateCount++] = i;
                                                            }
                                                        }
                                                        if (candidateCount > 0) {
                                                            productKind[actor] = (byte) candidateList[randomInt(candidateCount)];
                                                        }
                                                    }

                                                    step = 718;
                                                    // One roll, reused for the tier choice below.
                                                    int roll = randomInt(100);

                                                    short unit = unitId[actor];
                                                    byte index = productKind[actor];

                                                    int skill = 0;

                                                    // 工作種ごとの能力値
                                                    if (index == 0) {
                                                        skill += calcStat(unit, 0) * 80 / 200;
                                                        skill += calcStat(unit, 1) * 20 / 200;

                                                    } else if (index == 1) {
                                                        skill += calcStat(unit, 0) * 20 / 200;
                                                        skill += calcStat(unit, 1) * 80 / 200;

                                                    } else if (index == 2) {
                                                        skill += calcStat(unit, 0) * 20 / 200;
                                                        skill += calcStat(unit, 2) * 80 / 200;

                                                    } else if (index == 3) {
                                                        skill += calcStat(unit, 0) * 20 / 200;
                                                        skill += calcStat(unit, 3) * 80 / 200;

                                                    }

                                                    step = 71800;

                                                    // The action fields are cleared first so that only
                                                    // the tiers with an animation set them again.
                                                    actionType[actor] = 0;
                                                    actionTimer[actor] = 0;

                                                    // Skill 24 lands in the second tier: rolls up to 50
                                                    // give 1 plain item, 51 to 93 an animated 3 to 4,
                                                    // and above 93 the class-2 output.
                                                    if (skill <= 15) {
                                                        step = 71810;
                                                        attackClass[actor] = 0; // 種別
                                                        amount[actor] = 1;
                                                        if (roll <= 20) {
                                                            amount[actor] = 2;
                                                        }

                                                    } else if (skill <= 27) {
                                                        step = 71820;

                                                        if (roll <= 50) {
                                                            attackClass[actor] = 0; // 種別
                                                            amount[actor] = 1;
                                                        } else if (roll <= 93) {
                                                            actionType[actor] = 1;
                                                            attackClass[actor] = 1; // 種別
                                                            amount[actor] = 3 + (randomInt(2));
                                                        } else {
                                                            actionType[actor] = 2;
                                                            attackClass[actor] = 2; // 種別
                                                        }
                                                    } else if (skill <= 70) {
                                                        step = 71830;
                                                        if (roll <= 20) {
                                                            step = 71832;
                                                            attackClass[actor] = 0; // 種別

                                                            amount[actor] = 1 + randomInt(2);

                                                        } else if (roll <= 65) {
                                                            step = 71834;
                                                            System.out.println("TNouryoku = " + skill);
                                                            attackClass[actor] = 1; // 種別
                                                            // Java division truncates toward zero, so skill 28
                                                            // to 34 gives (skill-35)/8 = 0 and a random range of
                                                            // 1; skill 59 gives 24/8 + 1 = 4.
                                                            amount[actor] = 3 + (randomInt(((skill - 35) / 8) + 1));
                                                        } else if (roll <= 85) {
                                                            step = 71836;
                                                            actionType[actor] = 1;
                                                            attackClass[actor] = 1; // 種別
                                                            amount[actor] = 4 + randomInt(6);

                                                        } else {
                                                            step = 71838;
                                                            actionType[actor] = 2;
                                                            attackClass[actor] = 2; // 種別
                                                        }

                                                    } else {
                                                        step = 71840;
                                                        if (roll <= 20) {
                                                            attackClass[actor] = 0; // 種別
                                                            amount[actor] = 1 + randomInt(3);
                                                        } else if (roll <= 65) {
                                                            attackClass[actor] = 1; // 種別
                                                            amount[actor] = 3 + (randomInt(((skill - 35) / 8) + 1));
                                                        } else if (roll <= 80) {
                                                            actionType[actor] = 1;
                                                            attackClass[actor] = 1; // 種別
                                                            amount[actor] = 6 + (randomInt(((skill - 35) / 8) + 1));

                                                        } else {
                                                            actionType[actor] = 2;
                                                            attackClass[actor] = 2; // 種別
                                                        }
                                                    }
                                                    // Class 0 starts the end pose at once; classes 1 and
                                                    // 2 leave it at 0 so it is started later by the
                                                    // cooldown reaching 0 or by attackTimer 130.
                                                    step = 71850;
                                                    animIndex[actor] = 0;
                                                    idleTimer[actor] = 1;
                                                    if (attackClass[actor] != 0) {
                                                        idleTimer[actor] = 0;
                                                    }

                                                    // Type 1 holds the output for 28 cooldown ticks;
                                                    // type 2 holds it for 36 and restarts amount at 0 so
                                                    // the class-2 growth sets the yield.
                                                    if (actionType[actor] == 1) {
                                                        actionTimer[actor] = 1;
                                                        cooldown[actor] = 28;
                                                    }
                                                    if (actionType[actor] == 2) {
                                                        actionTimer[actor] = 1;
                                                        cooldown[actor] = 36;
                                                        amount[actor] = 0;
                                                    }

                                                    // These two overrides come after the stage-5 choice:
                                                    // kind 4 is skipped in stage 5, but kind 5 can still
                                                    // replace any kind, including a stage-5 shortage
                                                    // pick.
                                                    step = 719;
                                                    if (randomInt(100) <= 11) {
                                                        if (eventStage != 5) {
                                                            productKind[actor] = 4;
                                                        }
                                                    }
                                                    if (randomInt(100) <= 10) {
                                                        productKind[actor] = 5;
                                                    }

                                                }
                                            }
                                        }
                                    }
                                }
                                actionCount++;
                            }
                        }

                        // Example: if capScore returned 120, an idle actor retreats to state 9
                        // once hp falls to 40*120/100 = 48, or to 12 during alert time, provided
                        // no end pose is playing and the slot's lockState column 1 is 0.
                        int limit = 40;
                        if (isOpsTime) {
                            limit = 10;
                        }
                        if (hp[unitId[actor]] <= limit * capScore(unitId[actor]) / 100 && lockState[actorSlot[actor]][1] == 0) {

                            if (idleTimer[actor] == 0) {
                                idleTime[actor] = 0;
                                actorState[actor] = 9;
                            }
                        }
                    }

                    step = 720;
                    // The output timer only advances while cooldown is 0, so an animated output is
                    // paid after its cooldown plus the fixed tick counts below.
                    if (cooldown[actor] == 0) {
                        if (attackTimer[actor] > 0) {
                            attackTimer[actor]++;

                        }
                        if (attackClass[actor] == 2) {
                            if (attackTimer[actor] > 0) {

                                // Between ticks 36 and 99 each tick has a one-in-five chance to
                                // add 1, so a class-2 yield grows with luck over about 64 ticks.
                                if (attackTimer[actor] > 35 && attackTimer[actor] < 100) {
                                    if (randomInt(5) == 0) {
                                        amount[actor]++;
                                    }
                                }
                                if (attackTimer[actor] > 35 && productKind[actor] <= 4) {
                                    learnedFlags[productKind[actor]] = 1;
                                }
                            }
                        }
                        if (attackClass[actor] <= 1) {
                            // Classes 0 and 1 pay at tick 10: kind 5 goes to coins, kind 6 waits
                            // for tick 20, and other kinds go to stock and are capped at the
                            // itemValues row in stage 5.
                            if (attackTimer[actor] == 10) {
                                if (productKind[actor] == 5) {
                                    if (coins < (1000 - 1)) {
                                        coinsDirty = 1;
                                        coins += amount[actor];
                                    }
                                } else if (productKind[actor] != 6) {
                                    stock[productKind[actor]] += amount[actor];
                                    if (eventStage == 5) {
                                        if (stock[productKind[actor]] > itemValues[filmIndex][productKind[actor]]) {
                                            stock[productKind[actor]] = itemValues[filmIndex][productKind[actor]];
                                        }
                                    }
                                    itemDirty[productKind[actor]] = 1;
                                }
                            }
                            // Kind 6 spends one stock[4], floored at 0, pays its amount in coins
                            // and may drop 1 or 2 of a random stock kind; the drop is applied only
                            // while dropIndex is not negative.
                            if (attackTimer[actor] == 20) {
                                if (productKind[actor] == 6) {
                                    stock[4]--;
                                    if (stock[4] < 0) {
                                        stock[4] = 0;
                                    }
                                    if (coins < (1000 - 1)) {
                                        coinsDirty = 1;
                                        coins += amount[actor];
                                    }

                                    // ドロップ
                                    if (randomInt(2) == 0) {
                                        dropIndex[actor] = (byte) (randomInt((4)));
                                        dropAmount[actor] = (byte) (1 + (randomInt(3) / 2));
                                    }
                                    if (dropIndex[actor] >= 0) {
                                        stock[dropIndex[actor]] += dropAmount[actor];
                                        itemDirty[dropIndex[actor]] = 1;
                                    }
                                }

                            }

                            // The output ends after tick 40, or after tick 50 for kind 6; clearing
                            // dropIndex to -1 keeps a stale drop from being paid by the next
                            // kind-6 output.
                            if ((productKind[actor] != 6 && attackTimer[actor] > 40)
                                    || (productKind[actor] == 6 && attackTimer[actor] > 50)) {
                                if (eventStage == 3) {
                                    if (stock[4] == 2) {
                                        initEntry(58, 30, actorSlot[actor]);
                                    }
                                }
                                attackTimer[actor] = 0;
                                dropIndex[actor] = -1;
                            }
                            // In stage 3, running out of stock[4] on a kind-6 output plays one of
                            // two entries at tick 40.
                            if (productKind[actor] == 6 && attackTimer[actor] == 40) {
                                if (eventStage == 3) {
                                    if (stock[4] == 0) {
                                        if (randomInt(2) == 0) {
                                            initEntry(50, 30, actorSlot[actor]);
                                        } else {
                                            initEntry(59, 30, actorSlot[actor]);
                                        }
                                    }
                                }
                            }
                        } else if (attackClass[actor] == 2) {
                            // Class 2 clears the sub state from tick 110, restarts the end pose
                            // and pays at 130, and ends at 140.
                            if (attackTimer[actor] >= 110) {
                                actorSubState[actor] = 0;
                            }
                            if (attackTimer[actor] == 130) {
                                idleTimer[actor] = 1;
                                actionCounter[actor] = 1;
                            }
                            if (attackTimer[actor] == 130) {
                                if (productKind[actor] == 5) {
                                    if (coins < (1000 - 1)) {
                                        coinsDirty = 1;
                                        coins += amount[actor];
                                    }

                                } else if (productKind[actor] != 6) {
                                    stock[productKind[actor]] += amount[actor];
                                    if (eventStage == 5) {
                                        if (stock[productKind[actor]] > itemValues[filmIndex][productKind[actor]]) {
                                            stock[productKind[actor]] = itemValues[filmIndex][productKind[actor]];
                                        }
                                    }
                                    itemDirty[productKind[actor]] = 1;
                                }
                            }
                            if (attackTimer[actor] == 140) {
                                attackTimer[actor] = 0;
                            }
                        }

                    }
                    // Any output timer that reaches 1000 is cleared together with the sub state.
                    if (attackTimer[actor] >= 1000) {
                        actorSubState[actor] = 0;
                        attackTimer[actor] = 0;
                    }

                    // Action timers run even during cooldown; type 2 fires applyChoice and sets
                    // the sub state once at tick 43.
                    if (actionTimer[actor] > 0) {
                        actionTimer[actor]++;
                        if (actionType[actor] == 1 && actionTimer[actor] / 2 >= 19) {
                            actionTimer[actor] = 0;
                        }
                        if (actionType[actor] == 2) {
                            if (actionTimer[actor] == 43) {
                                applyChoice(1, 9);
                                actorSubState[actor] = 1;
                            }
                            if (actionTimer[actor] / 2 >= 24) { // 12*2
                                actionTimer[actor] = 0;
                            }
                        }
                        if (actionType[actor] == 3 && ((actionTimer[actor] - 1) / 5) >= 7) {
                            actionTimer[actor] = 0;
                        }
                        if (actionType[actor] == 4 && ((actionTimer[actor] - 1) / 3) >= 5) {
                            actionTimer[actor] = 0;
                        }

                    }

                    // 固有動作終了時
                    if (idleTimer[actor] > 0) {
                        // The counter is raised before it is read, so frames run 44 for ticks 2 to
                        // 3, 43 for 4 to 6 and 44 until 19; at 20 work progress restarts, so the
                        // 70 limit is never reached.
                        idleTimer[actor]++;
                        if (idleTimer[actor] < 4) {
                            frameIds[actor] = 44;
                        } else if (idleTimer[actor] < 7) {
                            frameIds[actor] = 43;
                        } else if (idleTimer[actor] < 70) {
                            frameIds[actor] = 44;
                        }
                        if (idleTimer[actor] >= 20) {
                            actionCounter[actor] = 1;
                            idleTimer[actor] = 0;
                        }
                    }

                    step = 730;
                    // States 3, 4 and 5 are fixed frame scripts of 62, 100 and 90 ticks that
                    // return to idle state 2; state 3 plays entry 3 at tick 27 half the time.
                    if (actorState[actor] == 3) {
                        idleTime[actor]++;

                        if (idleTime[actor] == 1) {
                            frameIds[actor] = 40;
                        }

                        if (idleTime[actor] == 12) {
                            frameIds[actor] = 50;
                        }

                        if (idleTime[actor] == 27) {
                            if (randomInt(100) < 50) {
                                initEntry(3, 35, actorSlot[actor]);
                            }
                        }

                        if (idleTime[actor] == 52) {
                            frameIds[actor] = 40;
                        }

                        if (idleTime[actor] == 62) {
                            idleTime[actor] = 0;
                            actorState[actor] = 2;
                        }

                    }

                    if (actorState[actor] == 4) {
                        idleTime[actor]++;

                        if (idleTime[actor] == 1) {
                            frameIds[actor] = 40;
                        }
                        if (idleTime[actor] == 10) {
                            frameIds[actor] = 46;
                        }
                        if (idleTime[actor] == 30) {
                            frameIds[actor] = 47;
                        }

                        if (idleTime[actor] == 60) {
                            // At tick 60, rolls up to 30 play entry 10, rolls 31 to 60 play entry
                            // 3, and higher rolls play nothing.
                            int roll = randomInt(100);
                            if (roll <= 30) {
                                initEntry(10, 40, actorSlot[actor]);
                            } else if (roll <= 60) {
                                initEntry(3, 40, actorSlot[actor]);
                            }
                            frameIds[actor] = 46;
                        }

                        if (idleTime[actor] == 95) {
                            frameIds[actor] = 41;
                        }

                        if (idleTime[actor] == 100) {
                            idleTime[actor] = 0;
                            actorState[actor] = 2;
                        }
                    }

                    if (actorState[actor] == 5) {
                        idleTime[actor]++;

                        if (idleTime[actor] == 1) {
                            frameIds[actor] = 41;
                        }

                        if (idleTime[actor] == 20) {
                            frameIds[actor] = 48;
                        }

                        if (idleTime[actor] == 40) {
                            frameIds[actor] = 41;
                        }

                        if (idleTime[actor] == 50) {
                            frameIds[actor] = 49;
                        }

                        if (idleTime[actor] == 70) {
                            frameIds[actor] = 41;
                        }

                        if (idleTime[actor] == 90) {
                            idleTime[actor] = 0;
                            actorState[actor] = 2;
                        }

                    }

                    // States 6 and 7 are frame scripts of 100 and 140 ticks that return to state
                    // 0, so the actor chooses a destination again.
                    if (actorState[actor] == 6) {
                        idleTime[actor]++;

                        if (idleTime[actor] == 1) {
                            frameIds[actor] = 60;
                        }

                        if (idleTime[actor] == 20) {
                            frameIds[actor] = 61;
                        }

                        if (idleTime[actor] == 50) {
                            frameIds[actor] = 62;
                        }

                        if (idleTime[actor] == 60) {
                            frameIds[actor] = 61;
                        }

                        if (idleTime[actor] == 70) {
                            frameIds[actor] = 62;
                        }

                        if (idleTime[actor] == 80) {
                            frameIds[actor] = 61;
                        }

                        if (idleTime[actor] == 90) {
                            frameIds[actor] = 61;
                        }

                        if (idleTime[actor] == 100) {
                            idleTime[actor] = 0;
                            actorState[actor] = 0;
                        }

                    }

                    if (actorState[actor] == 7) {
                        idleTime[actor]++;

                        if (idleTime[actor] == 1) {
                            frameIds[actor] = 0;
                        }

                        if (idleTime[actor] == 20) {
                            frameIds[actor] = 12;
                        }

                        if (idleTime[actor] == 30) {
                            frameIds[actor] = 0;
                        }

                        if (idleTime[actor] == 40) {
                            frameIds[actor] = 13;
                        }

                        if (idleTime[actor] == 50) {
                            frameIds[actor] = 0;
                        }

                        if (idleTime[actor] == 70) {
                            frameIds[actor] = 30;
                        }

                        if (idleTime[actor] == 80) {
                            frameIds[actor] = 31;
                        }

                        if (idleTime[actor] == 90) {
                            frameIds[actor] = 30;
                        }

                        if (idleTime[actor] == 100) {
                            frameIds[actor] = 31;
                        }

                        if (idleTime[actor] == 120) {
                            frameIds[actor] = 0;
                        }

                        if (idleTime[actor] == 140) {
                            idleTime[actor] = 0;
                            actorState[actor] = 0;
                        }

                    }

                    if (actorState[actor] == 8) {
                        idleTime[actor]++;

                        // 待機
                        if (idleTime[actor] <= 120) {
                            frameIds[actor] = 50;
                        } else if (idleTime[actor] <= 200) {
                            frameIds[actor] = 51;
                        }
                        if (idleTime[actor] == 100) {
                            if (randomInt(3) == 0) {
                                idleTime[actor] = 0;
                            }

                        }
                        if (talkResult[actor] == 0) {
                            // At tick 200 either frame 52 is chosen (any role, no alert, one in
                            // five; or role 1, one in twenty) or a role-2 actor with a budget
                            // below 1000 starts the talk sequence; otherwise frame 51 stays.
                            if (idleTime[actor] == 200) {
                                if ((alertLevel == 0 && randomInt(5) == 0)
                                        || (actorRole[actor] == 1 && randomInt(20) == 0)) {
                                    frameIds[actor] = 52;
                                } else if (actorRole[actor] == 2 && alertLevel == 0 && randomInt(3) == 0) {
                                    if (budget < 1000) {

                                        initEntry(46, 30, actorSlot[actor]);
                                        talkResult[actor] = 1;
                                    }
                                }
                            }
                            if (idleTime[actor] == 200 + 30) {
                                if (frameIds[actor] == 52) {
                                    if (randomInt(2) == 0) {
                                        initEntry(34, 30, actorSlot[actor]);
                                    } else {
                                        initEntry(27, 30, actorSlot[actor]);
                                    }
                                }
                            }

                            // From tick 300 the wait restarts at random: 6 rolls in 100 for frame
                            // 52, which also plays entry 35, or 16 in 100 otherwise.
                            if (idleTime[actor] >= 300) {

                                if (frameIds[actor] == 52) {
                                    if (randomInt(100) <= 5) {
                                        idleTime[actor] = 0;
                                        initEntry(35, 30, actorSlot[actor]);
                                    }
                                } else {
                                    if (randomInt(100) <= 15) {
                                        idleTime[actor] = 0;
                                    }
                                }
                            }
                        } else if (talkResult[actor] == 1) {
                            // The talk sequence plays entries at ticks 220 and 270, then at 300
                            // ends, clears talkResult and calls shiftOffset.
                            if (idleTime[actor] == 200 + 20) {
                                initEntry(3, 30, actorSlot[actor]);
                            }
                            if (idleTime[actor] == 200 + 50) {
                                frameIds[actor] = 50;
                            }
                            if (idleTime[actor] == 200 + 70) {
                                initEntry(47, 30, actorSlot[actor]);
                            }
                            if (idleTime[actor] == 200 + 100) {
                                idleTime[actor] = 0;
                                talkResult[actor] = 0;
                                shiftOffset(3L, 6);
                            }
                        }

                    }

                    if (actorState[actor] == 9) {
                        idleTime[actor]++;

                        if (idleTime[actor] == 10) {
                            frameIds[actor] = 41;
                        }

                        // Retreat state 9 returns to state 0 only after 20 ticks and once any
                        // output and cooldown are finished.
                        if (idleTime[actor] >= 20 && attackTimer[actor] == 0 && cooldown[actor] == 0) {
                            idleTime[actor] = 0;
                            actorState[actor] = 0;
                        }
                    }

                    if (actorState[actor] == 10) {
                        idleTime[actor]++;

                        frameIds[actor] = 9;
                        // Outside stage 5, alert time makes this actor call addHitEffect every 15
                        // ticks; when the alert ends it returns to state 0.
                        if (alertLevel > 0 && eventStage != 5) {
                            if (idleTime[actor] == 15) {
                                idleTime[actor] = 0;
                                addHitEffect(4, actor, 0);
                            }
                        } else {
                            idleTime[actor] = 0;
                            actorState[actor] = 0;
                        }
                    }

                    if (actorState[actor] == 11) {
                        idleTime[actor]++;
                        frameIds[actor] = 40;
                        if (idleTime[actor] == 15) {
                            idleTime[actor] = 0;
                            actorState[actor] = 2;
                        }
                    }

                    if (actorState[actor] == 12) {
                        idleTime[actor]++;
                        frameIds[actor] = 0;
                        // The visit runs only while the target unit's kind is 3 and its actor is
                        // at home and not walking; otherwise the else branch drops the visitor
                        // back to state 0.
                        if (unitKind[targetUnit[actor]] == 3
                                && currentPoint[partnerIndex[targetUnit[actor]]] == homePoint[partnerIndex[targetUnit[actor]]]
                                && actorState[partnerIndex[targetUnit[actor]]] != 1) { // 相手が同じ場所にいるか

                            // Tick 1 puts the partner in state 13 facing this actor, stores this
                            // actor's unit id in the partner and clears column 0 of the partner's
                            // slot in lockState.
                            if (idleTime[actor] == 1) {
                                actorState[partnerIndex[targetUnit[actor]]] = 13;
                                targetUnit[partnerIndex[targetUnit[actor]]] = unitId[actor];
                                short slot = actorSlot[partnerIndex[targetUnit[actor]]];
                                lockState[slot][0] = (short) (0);
                                initEntry(6, 20, actorSlot[actor]);
                            }
                            if (idleTime[actor] == 30) {
                                // Rolls up to 15 mean refusal (-1) with a voice entry, 16 to 33 a
                                // plain voice (0), and above 33 success (1).
                                int roll = randomInt(100);
                                if (roll <= 33) {
                                    talkResult[partnerIndex[targetUnit[actor]]] = 0;
                                    int voice = 38;
                                    if (randomInt(100) < 50) {
                                        voice = 39;
                                    }
                                    initEntry(voice, 20, actorSlot[partnerIndex[targetUnit[actor]]]);
                                    if (roll <= 15) {
                                        talkResult[partnerIndex[targetUnit[actor]]] = -1;
                                    }
                                } else {
                                    talkResult[partnerIndex[targetUnit[actor]]] = 1;
                                    initEntry(7, 20, actorSlot[partnerIndex[targetUnit[actor]]]);
                                }
                            }

                            if (idleTime[actor] == 50) {
                                if (talkResult[partnerIndex[targetUnit[actor]]] == 1) {
                                    attackClass[partnerIndex[targetUnit[actor]]] = 0;

                                    // 回収資源計算
                                    int power = calcStat(unitId[actor], 1) / 2;
                                    power += calcStat(unitId[actor], 2) / 2;

                                    power += calcStat(targetUnit[actor], 1) / 2;
                                    power += calcStat(targetUnit[actor], 2) / 2;

                                    int reward;
                                    if (power > 200) {
                                        reward = 8 + (randomInt(8));
                                    } else if (power > 100) {
                                        reward = 5 + (randomInt(4));
                                    } else if (power > 50) {
                                        reward = 4 + (randomInt(4));
                                    } else {
                                        reward = 2 + (randomInt(3));
                                    }

                                    // アイテム有
                                    if (equipFlags[15] > 0) {
                                        reward += 3 + (randomInt(3));
                                    }
                                    // Example: a base of 7 with coins at 80 becomes 7*70/100 = 4;
                                    // the result is never below 1.
                                    if (coins > 100) {
                                        reward = reward * 50 / 100;
                                    } else if (coins > 75) {
                                        reward = reward * 70 / 100;
                                    } else if (coins > 50) {
                                        reward = reward * 85 / 100;
                                    }
                                    if (reward <= 0) {
                                        reward = 1;
                                    }
                                    // The reward is paid through the partner's class-0 output:
                                    // kind 5 with attackTimer 1 adds amount to coins at tick 10.
                                    amount[partnerIndex[targetUnit[actor]]] = reward;
                                    productKind[partnerIndex[targetUnit[actor]]] = 5;
                                    attackTimer[partnerIndex[targetUnit[actor]]] = 1;

                                }
                            }

                            if (idleTime[actor] == 50 + 7) {
                                if (talkResult[partnerIndex[targetUnit[actor]]] == -1) {
                                    // A refusal plays entry 55 when calcLevel gives 1 or less, and
                                    // entry 40 otherwise.
                                    if (calcLevel(unitId[actor]) <= 1) {
                                        initEntry(55, 20, actorSlot[actor]);
                                    } else {
                                        initEntry(40, 20, actorSlot[actor]);
                                    }
                                }
                            }

                            // At tick 75 the visit ends and the partner's visitor count drops,
                            // floored at 0, so it can be visited again.
                            if (idleTime[actor] == 75) {
                                idleTime[actor] = 0;
                                actorState[actor] = 0;
                                visiting[actor] = 0;

                                assistCount[partnerIndex[targetUnit[actor]]]--;
                                if (assistCount[partnerIndex[targetUnit[actor]]] < 0) {
                                    assistCount[partnerIndex[targetUnit[actor]]] = 0;
                                }
                            }
                        } else {
                            visiting[actor] = 0;
                            actorState[actor] = 0;
                            idleTime[actor] = 0;
                        }
                    }

                    if (actorState[actor] == 13) {
                        // The partner faces its visitor, frame 49 for angles from 45 to 225
                        // inclusive and 48 otherwise, and returns to idle once the visitor leaves
                        // state 12.
                        if (unitKind[targetUnit[actor]] == 3 && actorState[partnerIndex[targetUnit[actor]]] == 12) {
                            int angle = calcAngle(posX[actor], posY[actor],
                                    posX[partnerIndex[targetUnit[actor]]], posY[partnerIndex[targetUnit[actor]]]);
                            if (angle >= 45 && angle <= 225) {
                                frameIds[actor] = 49;
                            } else {
                                frameIds[actor] = 48;
                            }
                        } else {
                            actorState[actor] = 2;
                        }
                    }

                    // 出動
                    if (actorState[actor] == 14 || actorState[actor] == 15) {
                        idleTime[actor]++;

                        frameIds[actor] = 44;
                        // Tick 1 starts the type-3 action animation and plays entry 42; the frame
                        // switches to 41 from tick 26.
                        if (idleTime[actor] == 1) {
                            actionTimer[actor] = 1;
                            actionType[actor] = 3;
                        }
                        if (idleTime[actor] == 1) {
                            initEntry(42, 20, actorSlot[actor]);
                        }
                        if (idleTime[actor] >= 13 * 2) {
                            frameIds[actor] = 41;
                        }
                        // At tick 46, state 14 plays entry 16 and sets an order for point 40 that
                        // state 0 turns into a trip next tick; state 15 moves on to state 16.
                        if (idleTime[actor] >= 23 * 2) {
                            if (actorState[actor] == 14) {
                                initEntry(16, 20, actorSlot[actor]);
                                orderedPoint[actor] = 40;
                                actorState[actor] = 0; // 待機
                                idleTime[actor] = 0;
                            } else if (actorState[actor] == 15) {
                                actorState[actor] = 16;
                                idleTime[actor] = 0;

                            }
                        }
                    }

                    // State 16 plays the type-4 action animation, plays entry 45 at tick 35 and
                    // returns to idle at 55.
                    if (actorState[actor] == 16) {

                        frameIds[actor] = 40;
                        idleTime[actor]++;

                        if (idleTime[actor] == 1) {
                            actionTimer[actor] = 1;
                            actionType[actor] = 4;
                        }
                        if (idleTime[actor] == 35) {
                            initEntry(45, 20, actorSlot[actor]);
                        }
                        if (idleTime[actor] >= 55) {
                            actorState[actor] = 2;
                            idleTime[actor] = 0;
                        }

                    }

                    // The entity box sizes are rewritten every tick, so values set elsewhere for
                    // this slot do not last past the next update.
                    entityLeft[actorSlot[actor]] = (short) 16;
                    entityTop[actorSlot[actor]] = (short) 30;
                    entityRight[actorSlot[actor]] = (short) 30;

                    // 位置履歴をずらし、平均を表示位置にする
                    for (int i = 0; i < trailX[0].length - 1; i++) {
                        trailX[actor][i] = trailX[actor][i + 1];
                        trailY[actor][i] = trailY[actor][i + 1];
                    }
                    // The newest sample divides the position by 10 and shifts it by 8 left and 27
                    // up before it joins the trail.
                    trailX[actor][trailX[0].length - 1] = (short) ((posX[actor] / 10) - 8);
                    trailY[actor][trailX[0].length - 1] = (short) ((posY[actor] / 10) - 27);

                    // 大きく飛んだ場合は履歴をリセット
                    if (trailX[actor][trailX[0].length - 1] - 50 > trailX[actor][trailX[0].length - 2]
                            || trailX[actor][trailX[0].length - 1] + 50 < trailX[actor][trailX[0].length - 2]
                            || trailY[actor][trailX[0].length - 1] - 50 > trailY[actor][trailX[0].length - 2]
                            || trailY[actor][trailX[0].length - 1] + 50 < trailY[actor][trailX[0].length - 2]) {
                        for (int i = 0; i < trailX[0].length - 1; i++) {
                            trailX[actor][i] = trailX[actor][trailX[0].length - 1];
                            trailY[actor][i] = trailY[actor][trailX[0].length - 1];
                        }
                    }

                    int avgX = 0;
                    int avgY = 0;
                    for (int i = 0; i < trailX[0].length; i++) {
                        avgX += trailX[actor][i];
                        avgY += trailY[actor][i];
                    }
                    // Example: with a four-entry trail holding x values 10, 12, 14 and 16, the
                    // shown x is 52/4 = 13.
                    avgX = avgX / trailX[0].length;
                    avgY = avgY / trailY[0].length;

                    if (fixedX[actor] == 0 && fixedY[actor] == 0) {
                        entityX[actorSlot[actor]] = (short) (avgX);
                        entityY[actorSlot[actor]] = (short) (avgY);
                    } else {
                        entityX[actorSlot[actor]] = (short) (fixedX[actor]);
                        entityY[actorSlot[actor]] = (short) (fixedY[actor]);
                    }
                    // Set for every actor that got a position update this tick; nothing in this
                    // file clears it.
                    cellOccupied[actorSlot[actor]] = 1;
                }

                // This runs even while delayTimer holds the actor. Mark 19 is written when the
                // frame is at least 40, the state is below 50 and no bounce is playing; otherwise
                // 0.
                if (homePoint[actor] < capacity) {
                    if (frameIds[actor] >= 40 && actorState[actor] < 50 && arrivedFlags[actor] == 0) {
                        cellMarks[nodeButtonAlt[homePoint[actor]]] = 19;
                    } else {
                        cellMarks[nodeButtonAlt[homePoint[actor]]] = 0;
                    }
                }

                // The bounce moves the home marker by offsets of 2, 4, 5, 6, 4 and 2 left with
                // half as much down, then resets to 0 on the eighth tick.
                if (arrivedFlags[actor] > 0) {
                    arrivedFlags[actor]++;
                    if (arrivedFlags[actor] == 2) {
                        bounceX[nodeButtonAlt[homePoint[actor]]] = -2;
                        bounceY[nodeButtonAlt[homePoint[actor]]] = 1;
                    }
                    if (arrivedFlags[actor] == 3) {
                        bounceX[nodeButtonAlt[homePoint[actor]]] = -4;
                        bounceY[nodeButtonAlt[homePoint[actor]]] = 2;
                    }
                    if (arrivedFlags[actor] == 4) {
                        bounceX[nodeButtonAlt[homePoint[actor]]] = -5;
                        bounceY[nodeButtonAlt[homePoint[actor]]] = 2;
                    }
                    if (arrivedFlags[actor] == 5) {
                        bounceX[nodeButtonAlt[homePoint[actor]]] = -6;
                        bounceY[nodeButtonAlt[homePoint[actor]]] = 3;
                    }
                    if (arrivedFlags[actor] == 6) {
                        bounceX[nodeButtonAlt[homePoint[actor]]] = -4;
                        bounceY[nodeButtonAlt[homePoint[actor]]] = 2;
                    }

                    if (arrivedFlags[actor] == 7) {
                        bounceX[nodeButtonAlt[homePoint[actor]]] = -2;
                        bounceY[nodeButtonAlt[homePoint[actor]]] = 1;

                    }
                    if (arrivedFlags[actor] == 8) {
                        bounceX[nodeButtonAlt[homePoint[actor]]] = 0;
                        bounceY[nodeButtonAlt[homePoint[actor]]] = 0;
                        arrivedFlags[actor] = 0;
                    }
                }
            }
        }
    }

    // タスクの更新ステップチェック
    protected final boolean checkReady() {
        // The result comes directly from gameData.checkTask for this job, so gameData must be set
        // before this is called.
        return gameData.checkTask(this);
    }
}
