/*
 * Runs small scripts stored as arrays of short words, where each opcode is followed by its
 * argument words and conditional opcodes carry a skip count that is added to pc when their test
 * fails. A script is loaded by startScript, select or selectAndCheck, and then execute is called
 * repeatedly with elapsed ticks. Each call resumes at pc, settles any pending waits, and runs
 * opcodes until one yields, stalls or ends the script. Opcode 49 pushes the current script on an
 * eight-level stack so that execution returns to it when the called script ends. Most opcodes act
 * through static Game calls, and sharedVars and the three id tables are static, so every runner
 * shares them.
 */
package unnamed;

public final class ScriptRunner {
    // Variables for Script interpreting and handling
    private byte scriptType;
    /**
     * Id of the running script, or -1 when none. Non-negative ids index Game.scriptOffsets, while
     * -3 and -4 select Game.builtinScripts entries 0 and 1. Jumps and calls keep this value, so it
     * names the script that was started, not the one currently executing.
     */
    private short target;
    /**
     * Words being run: Game.scriptCode itself, a builtin array, or buffer. pc and codeLength are
     * absolute indexes into it, not offsets from the script's start.
     */
    private short[] code;
    /**
     * Exclusive end index into code. A pc at or past it means the script has ended.
     */
    private short codeLength;
    /**
     * Selection from Game.selectionFor for the target cell, with -1 meaning none. Opcode 27
     * updates it, opcode 72 copies it into a variable, and loadOperands codes 32 and 33 read it.
     */
    public short selectedId;
    /**
     * Three bytes taken from resolveCell or from the startScript arguments. Entries 0 and 1 are
     * compared with the actor's position in startScript and passed to moveTowards. Entry 2 is the
     * direction used by opcodes 48 and 73.
     */
    public byte[] attributes;
    private int pc;
    private boolean waiting;
    /**
     * Clock value that a timed wait lasts until. Zero means no timer is pending.
     */
    private int waitUntil;
    /**
     * Eight local variables, which scripts address as 1000 to 1007.
     */
    private int[] vars;
    /**
     * Eight variables common to all runners. Opcodes 7 to 10 use them.
     */
    private static int[] sharedVars;
    /**
     * Ticks added up by execute since the last resetFlags. Returning from a call restores the
     * caller's value.
     */
    private int clock;
    /**
     * Actor awaited until it stops moving (opcode 16), or -1 for none.
     */
    private byte waitIdA;
    /**
     * Actor awaited until it is idle (opcodes 17 and 18), or -1 for none.
     */
    private byte waitIdB;
    /**
     * Set by opcode 41; the wait lasts while Game.isBusy is true.
     */
    private boolean waitFlag;
    /**
     * Previous result of opcode 13, kept so that the next draw can avoid repeating it.
     */
    private int lastResult;
    /**
     * 32-word scratch area for code generated by startScript and for the copied builtin -3.
     */
    private short[] buffer;
    private static short[] flaggedIds;
    private static short[] excludedIds;
    public static short[] fallbackIds;
    /**
     * Output of loadOperands: raw id, slot and actor index, in that order.
     */
    private short[] operands;
    /**
     * Set by setSuspended(true). Opcode 84 can test it, and execute clears the runner once the
     * script ends.
     */
    private boolean stopRequested;
    private byte stackDepth;
    /**
     * Call stack for opcode 49. Each level holds code, end index, return pc and clock. The arrays
     * are allocated with eight levels on the first call.
     */
    private short[][] savedCodes;
    private short[] savedLengths;
    private int[] savedPcs;
    private int[] savedClocks;
    /**
     * Target that saveState remembers. Opcode 78 restarts it, and -1 means it has been used or
     * dropped.
     */
    private short pendingTarget;
    private short savedSelection;
    /**
     * Remaining restart attempts for opcode 78. saveState sets it to 8.
     */
    private byte repeatCount;

    /**
     * Creates a runner of the given kind with no code and no selection.
     */
    public ScriptRunner(int type) {
        Game.debugRead();
        scriptType = (byte) type;
        selectedId = -1;
        attributes = new byte[3];
        buffer = new short[32];
        vars = new int[8];
        operands = new short[3];
        // buffer is allocated before this call because resetAll writes buffer[0].
        resetAll();
    }

    /**
     * Prepares newTarget for the runner's actor at cell, where -1 means no cell. With a cell, it
     * plans a path and, unless the actor already stands on the resolved spot, swaps in builtin -3
     * followed by generated words that turn the actors and jump to the real target. At the spot,
     * buffer gets only the turning words and the jump. Any call stack is dropped. The attribute
     * arguments survive only when resolveCell fails or there is no cell.
     */
    public final void startScript(short newTarget, short cell, byte attr0, byte attr1, byte attr2) {
        resetFlags();
        stackDepth = 0;
        this.target = newTarget;
        int inRange;
        // Cells at or above Game.actorSlotBase belong to an actor slot. mapped is that cell's
        // owner and inRange records the test, so later steps can make the owner turn back. Lower
        // cells give -1.
        short mapped = (inRange = (cell >= Game.actorSlotBase ? 1 : 0)) != 0 ? (short) Game.cellOwner(cell) : -1;
        if (cell != -1) {
            Actor proc = Game.actors[scriptType];
            int idx = Game.actorSlotBase + scriptType;
            byte rawAttr = Game.scriptAttr(newTarget);
            // Path planning is tried first. When it gives no cell index, findCell searches from
            // the actor's position (upper 16 bits of posX and posY), and the result is kept only
            // if it is not Game.invalidCell and isCellValid accepts it.
            proc.planPath(cell, rawAttr);
            int idx2;
            if ((idx2 = proc.pathCell()) < 0) {
                if ((idx2 = Game.findCell(cell, Game.posX[idx] >> 16, Game.posY[idx] >> 16, false, rawAttr)) != Game.invalidCell && Game.isCellValid(cell, idx2)) {
                    proc.setPath(cell, idx2);
                }
            }
            // resolveCell fills the shared static Game.cellAttrs array, so its three values are
            // copied into the arguments right away.
            byte[] cellAttrs = Game.cellAttrs;
            if (Game.resolveCell(cell, idx2, cellAttrs, rawAttr)) {
                attr0 = cellAttrs[0];
                attr1 = cellAttrs[1];
                attr2 = cellAttrs[2];
            }
            // If the actor's whole-unit position differs from the spot on either axis, the walk
            // script -3 runs first. this.target still holds the requested id, which the appended
            // jump uses. Example: an actor at (4,7) with the spot at (4,8) differs in y, so -3 is
            // chosen.
            if (newTarget != -3 && ((Game.posX[idx] >> 16) - attr0 != 0 || (Game.posY[idx] >> 16) - attr1 != 0)) {
                newTarget = -3;
            }
        }
        if (newTarget >= 0) {
            if (cell != -1) {
                // Sequence when the actor is already at the spot. The words 48 30 4 turn the
                // runner's own actor (operand code 30) to attributes[2]. A lone 0 then ends this
                // execute call, and the next call resumes at the following word.
                int idx = 0;
                short[] buf = this.buffer;
                idx++;
                buf[0] = 48;
                idx++;
                buf[1] = 30;
                idx++;
                buf[2] = 4;
                idx++;
                buf[3] = 0;
                if (inRange != 0) {
                    // When the cell belongs to another actor that is neither focused nor idle, 18
                    // mapped waits for it to become idle. The 0 after it ends the call so that the
                    // wait takes hold. Then 48 mapped 5 turns that actor to the reverse of
                    // attributes[2], so it faces back.
                    if (mapped != Game.focusedActor && !Game.isActorIdle(mapped)) {
                        idx++;
                        buf[4] = 18;
                        idx++;
                        buf[5] = mapped;
                        idx++;
                        buf[6] = 0;
                    }
                    buf[idx++] = 48;
                    buf[idx++] = mapped;
                    buf[idx++] = 5;
                }
                // The words 11 target jump into the requested script while keeping target and
                // selection. The longest sequence is 4+3+3+2 = 12 words, which fits the 32-word
                // buffer.
                buf[idx++] = 11;
                buf[idx++] = this.target;
                code = buf;
                codeLength = (short) idx;
                pc = 0;
            } else {
                // With no cell, the script loads straight from Game.scriptCode. Each script starts
                // with a three-word header at scriptOffsets[id], and the third word is the body
                // length. Example: offset 100 with scriptCode[102] = 7 gives pc 103 and codeLength
                // 110.
                code = Game.scriptCode;
                short start = Game.scriptOffsets[newTarget];
                codeLength = (short) (start + 3 + Game.scriptCode[start + 2]);
                pc = start + 3;
            }
        } else {
            // Builtin scripts are indexed by -(id + 3), so -3 gives entry 0 and -4 gives entry 1.
            short[] src = Game.builtinScripts[-(newTarget + 3)];
            int idx = 0;
            int length = src.length;
            short[] buf;
            // Builtin -3 is copied into buffer because a tail may be appended to it. Other
            // builtins run in place and are not written to.
            if (newTarget == -3) {
                buf = this.buffer;
                while (idx < length) {
                    buf[idx] = src[idx];
                    idx++;
                }
            } else {
                buf = src;
            }
            // This is true only when startScript itself switched a real target to -3. The tail
            // repeats the turning words, without the yield after the own-actor turn, and then
            // jumps to the target. Builtin -3 plus up to 11 appended words must fit in the 32-word
            // buffer.
            if (this.target != newTarget && newTarget == -3) {
                int idx2 = idx;
                if (cell != -1 && inRange != 0) {
                    buf[idx++] = 48;
                    buf[idx++] = 30;
                    buf[idx++] = 4;
                    if (mapped != Game.focusedActor && !Game.isActorIdle(mapped)) {
                        buf[idx++] = 18;
                        buf[idx++] = mapped;
                        buf[idx++] = 0;
                    }
                    buf[idx++] = 48;
                    buf[idx++] = (short) Game.cellOwner(cell);
                    buf[idx++] = 5;
                }
                buf[idx++] = 11;
                buf[idx++] = this.target;
                // idx2 marks where the tail began, so length grows by exactly the number of words
                // written.
                length += idx - idx2;
            }
            code = buf;
            codeLength = (short) length;
            pc = 0;
        }
        // selectionFor runs on every path, including cell -1.
        selectedId = Game.selectionFor(cell);
        attributes[0] = attr0;
        attributes[1] = attr1;
        attributes[2] = attr2;
    }

    /**
     * Starts Game event id with -1 as the second argument. It changes no field of any runner
     * itself.
     */
    public static void resetSelection(short id) {
        Game.startEvent(id, -1);
    }

    /**
     * Loads script index. If a script was already running, its target id is kept and true is
     * returned. If none was running, target becomes index and false is returned. The selection is
     * cleared in both cases.
     */
    public final boolean selectAndCheck(int index) {
        int none = (target == -1 ? 1 : 0);
        setTarget(index, none == 0, false);
        if (none == 0) {
            return true;
        }
        return false;
    }

    /**
     * Loads script index as the new target and clears the selection.
     */
    public final void select(int index) {
        setTarget(index, false, false);
    }

    /**
     * Loads script index from Game.scriptCode. keep leaves target unchanged, as jumps and calls
     * need. resetFlags runs every time, so the clock, pending waits and stopRequested are all
     * cleared. A negative index only rewinds pc to 0 on the current code.
     */
    private void setTarget(int index, boolean keep, boolean keepSelection) {
        if (!keep) {
            target = (short) index;
        }
        resetFlags();
        if (index >= 0) {
            code = Game.scriptCode;
            short start = Game.scriptOffsets[index];
            codeLength = (short) (start + 3 + Game.scriptCode[start + 2]);
            pc = start + 3;
        } else {
            pc = 0;
        }
        if (!keepSelection) {
            selectedId = -1;
        }
    }

    /**
     * Passing true only sets stopRequested: the current script keeps running and is cleared by
     * execute when it ends. Passing false stops the runner at once through clearTarget.
     */
    public final void setSuspended(boolean on) {
        if (on) {
            stopRequested = true;
            return;
        }
        clearTarget();
    }

    /**
     * Stops the run without resetting code or the call stack. With codeLength 0, pc 0 and waiting
     * false, execute returns at its first check.
     */
    private void clearTarget() {
        target = -1;
        codeLength = 0;
        pc = 0;
        waiting = false;
    }

    /**
     * Remembers the running target and selection, then runs builtin -4 with no cell. Opcode 78,
     * when it executes, uses these saved values to try to restart the remembered target.
     */
    public final void saveState() {
        pendingTarget = target;
        savedSelection = selectedId;
        // Opcode 78 tests repeatCount-- > 0, so a value of 8 allows eight attempts and the ninth
        // pass finishes.
        repeatCount = 8;
        startScript((short) -4, (short) -1, (byte) 0, (byte) 0, (byte) -1);
    }

    public final short getTarget() {
        return target;
    }

    /**
     * Full reset, used by the constructor. It drops the code and the call stack and clears every
     * wait. It also writes -1 into buffer[0], so buffer must already exist.
     */
    public final void resetAll() {
        target = -1;
        code = null;
        codeLength = 0;
        pc = 0;
        buffer[0] = -1;
        stackDepth = 0;
        resetFlags();
    }

    /**
     * Clears the clock, every wait condition and stopRequested. Code, pc, target and the call
     * stack stay as they are. startScript and setTarget call it before loading code.
     */
    private void resetFlags() {
        clock = 0;
        stopRequested = false;
        waitFlag = false;
        waiting = false;
        waitUntil = 0;
        waitIdA = -1;
        waitIdB = -1;
    }

    public final void clearSelection() {
        selectedId = -1;
    }

    /**
     * Advances the runner by ticks. A finished runner that is not waiting returns without touching
     * the clock. Otherwise the clock grows, satisfied waits are cleared, and if none remain the
     * interpreter runs opcodes from pc. Opcode 0 yields to the next word, 21 and 23 stall on the
     * same word, and 1, 3, 29, 55 and an exhausted 78 set pc to 32767 to finish. Reaching the end
     * of code either returns to a pushed caller or finishes.
     */
    public final void execute(int ticks) {
        if (pc >= codeLength && !waiting) {
            return;
        } else {
            clock += ticks;
        }
        if (waiting) {
            // A timer ends only once the clock is strictly past waitUntil. Example: opcode 2 with
            // argument 5 at clock 40 sets 90, so a clock of 90 still waits and 91 clears it.
            if (waitUntil != 0 && waitUntil < clock) {
                waitUntil = 0;
            }
            if (waitIdA >= 0 && !Game.isActorMoving(waitIdA)) {
                waitIdA = -1;
            }
            if (waitIdB >= 0 && Game.isActorIdle(waitIdB)) {
                waitIdB = -1;
            }
            if (waitFlag && !Game.isBusy()) {
                waitFlag = false;
            }
            // waiting drops only when all four conditions are clear, and the interpreter then runs
            // within this same call.
            if (waitUntil == 0 && waitIdA < 0 && waitIdB < 0 && !waitFlag) {
                waiting = false;
            }
        }
        if (!waiting) {
            ScriptRunner runner = this;
            int next;
            interpret:
            while (true) {
                int more = 1;
                if (runner.pc < runner.codeLength) {
                    switch (runner.code[runner.pc]) {
                        case 0:
                            // Yield: the next call resumes at the following word.
                            next = runner.pc + 1;
                            break interpret;
                        case 1:
                            Game.debugTick();
                            runner.waiting = false;
                            // 32767 is at or past any codeLength, so the script ends. Frames
                            // pushed by opcode 49 are not resumed, because the stack is only
                            // popped inside this loop.
                            next = 32767;
                            break interpret;
                        case 2: {
                            Game.debugRead();
                            runner.waiting = true;
                            // Timed wait in units of ten ticks, so argument 5 at clock 40 gives
                            // 90. Argument 0 at clock 0 gives waitUntil 0, which counts as no
                            // timer.
                            runner.waitUntil = runner.clock + runner.code[runner.pc + 1] * 10;
                            runner.pc += 2;
                            continue;
                        }
                        case 3:
                            Game.debugTick();
                            runner.waiting = false;
                            // Ends the run in the same way as opcode 1.
                            next = 32767;
                            break interpret;
                        case 4: {
                            Game.debugTick();
                            int val;
                            // An argument of 1000 or more reads a local variable, and smaller
                            // values are literals. Example: 4 1002 1005 copies vars[5] into
                            // vars[2], while 4 1002 7 stores 7.
                            if ((val = runner.code[runner.pc + 2]) >= 1000) {
                                val = runner.vars[val - 1000];
                            }
                            runner.vars[runner.code[runner.pc + 1] - 1000] = val;
                            runner.pc += 3;
                            continue;
                        }
                        case 5:
                            Game.debugTick();
                            // Increments the local variable given as 1000 to 1007.
                            runner.vars[runner.code[runner.pc + 1] - 1000]++;
                            runner.pc += 2;
                            continue;
                        case 6: {
                            Game.debugTick();
                            int val;
                            // Layout: 6 var op value skip. On a failed test the skip count is
                            // added before the fixed 5, so it counts words after the instruction.
                            // Example at pc 50 with skip 7: failure leads to pc 62 and success to
                            // 55.
                            if ((val = runner.code[runner.pc + 3]) >= 1000) {
                                val = runner.vars[val - 1000];
                            }
                            if (!compare(runner.vars[runner.code[runner.pc + 1] - 1000], runner.code[runner.pc + 2], val)) {
                                runner.pc += runner.code[runner.pc + 4];
                            }
                            runner.pc += 5;
                            continue;
                        }
                        case 7: {
                            Game.debugTick();
                            int val;
                            if ((val = runner.code[runner.pc + 2]) >= 1000) {
                                // The destination word is a plain index (0 to 7) into sharedVars.
                                // A source of 1000 or more still names sharedVars[source - 1000].
                                val = sharedVars[val - 1000];
                            }
                            sharedVars[runner.code[runner.pc + 1]] = val;
                            runner.pc += 3;
                            continue;
                        }
                        case 8:
                            Game.debugTick();
                            // Increments the shared variable at a plain index.
                            sharedVars[runner.code[runner.pc + 1]]++;
                            runner.pc += 2;
                            continue;
                        case 9: {
                            Game.debugTick();
                            int val;
                            // Same layout and skip rule as opcode 6, applied to shared variables.
                            if ((val = runner.code[runner.pc + 3]) >= 1000) {
                                val = sharedVars[val - 1000];
                            }
                            if (!compare(sharedVars[runner.code[runner.pc + 1]], runner.code[runner.pc + 2], val)) {
                                runner.pc += runner.code[runner.pc + 4];
                            }
                            runner.pc += 5;
                            continue;
                        }
                        case 10:
                            Game.debugTick();
                            // Argument -1 clears all eight shared variables, and any other
                            // argument clears one.
                            if (runner.code[runner.pc + 1] == -1) {
                                int val2 = 0;
                                while (true) {
                                    if (val2 < sharedVars.length) {
                                        sharedVars[val2] = 0;
                                        val2++;
                                    } else {
                                        break;
                                    }
                                }
                            } else {
                                sharedVars[runner.code[runner.pc + 1]] = 0;
                            }
                            runner.pc += 2;
                            continue;
                        case 11: {
                            Game.debugWrite();
                            short id;
                            // Jump: the current code is replaced by script id, while target,
                            // selection and the call stack stay. setTarget's resetFlags also
                            // restarts the clock and drops pending waits. An id of -1 only steps
                            // over the argument.
                            if ((id = runner.code[runner.pc + 1]) != -1) {
                                runner.setTarget(id, true, true);
                                continue;
                            } else {
                                runner.pc += 2;
                                continue;
                            }
                        }
                        case 12: {
                            short id;
                            if ((id = runner.code[runner.pc + 1]) >= 0) {
                                // Steps over first: on the player's runner startEvent replaces
                                // the code, and any other runner goes on with its own.
                                runner.pc += 2;
                                Game.startEvent(id, -1);
                                continue;
                            } else {
                                runner.pc += 2;
                                continue;
                            }
                        }
                        case 13: {
                            Game.debugTick();
                            // Draws from randomRange between the first two arguments and stores
                            // the result in the variable named by the third.
                            short id = runner.code[runner.pc + 1];
                            short id2 = runner.code[runner.pc + 2];
                            // val2 counts down, so at most five draws are made and the fifth is
                            // accepted even if it repeats lastResult. The opcode takes four words
                            // through the shared pc += 4 below.
                            int val2 = 4;
                            // Retry a few times to avoid repeating the previous value
                            while (true) {
                                int res;
                                if ((res = Game.randomRange(id, id2)) != runner.lastResult || val2-- <= 0) {
                                    runner.lastResult = res;
                                    runner.vars[runner.code[runner.pc + 3] - 1000] = res;
                                    break;
                                }
                            }
                            break;
                        }
                        case 14: {
                            Game.debugTick();
                            Actor proc;
                            // Moves this runner's actor toward attributes. A negative result
                            // switches the actor to mode 1 and calls planPath with -1, and on
                            // runner kind 0 it also sends message 0, 11, 12, 0.
                            if ((proc = Game.actors[runner.scriptType < 21 ? runner.scriptType : 0]) != null && proc.moveTowards(runner.attributes[0], runner.attributes[1], runner.attributes[2]) < 0) {
                                proc.setMode(1);
                                proc.planPath(-1, 0);
                                if (runner.scriptType == 0) {
                                    Game.sendMessage(0, 11, 12, 0);
                                }
                            }
                            runner.pc++;
                            continue;
                        }
                        case 15: {
                            // loadOperands resolves the operand word, and operands[2] is its actor
                            // index, which is -1 for operands that are not actors. The branch is
                            // skipped when the moving state differs from the expected 0 or 1.
                            runner.loadOperands(runner.code[runner.pc + 1]);
                            short id = runner.operands[2];
                            Game.debugRead();
                            if (!compare(Game.isActorMoving(id) ? 1 : 0, 4, runner.code[runner.pc + 2])) {
                                runner.pc += runner.code[runner.pc + 3];
                            }
                            runner.pc += 4;
                            continue;
                        }
                        case 16: {
                            runner.loadOperands(runner.code[runner.pc + 1]);
                            short id = runner.operands[2];
                            Game.debugRead();
                            // A non-actor operand gives -1, so nothing is awaited. waiting is
                            // still set, and the next execute clears it.
                            runner.waitIdA = (byte) id;
                            runner.waiting = true;
                            runner.pc += 2;
                            continue;
                        }
                        case 17: {
                            runner.loadOperands(runner.code[runner.pc + 1]);
                            short id = runner.operands[2];
                            short id2 = runner.code[runner.pc + 2];
                            Game.debugWrite();
                            // Plays animation id2 on the actor. A non-zero third argument also
                            // waits until that actor is idle.
                            Game.playAnimation(id, id2);
                            if (runner.code[runner.pc + 3] != 0) {
                                runner.waitIdB = (byte) id;
                                runner.waiting = true;
                            }
                            runner.pc += 4;
                            continue;
                        }
                        case 18: {
                            runner.loadOperands(runner.code[runner.pc + 1]);
                            short id = runner.operands[2];
                            Game.debugRead();
                            // Waits until the actor is idle, without playing anything.
                            runner.waitIdB = (byte) id;
                            runner.waiting = true;
                            runner.pc += 2;
                            continue;
                        }
                        case 19: {
                            runner.loadOperands(runner.code[runner.pc + 1]);
                            short id = runner.operands[2];
                            int val;
                            if ((val = runner.code[runner.pc + 3]) >= 1000) {
                                val = runner.vars[val - 1000];
                            }
                            // The value is shifted left 8 bits before it is stored, so 3 becomes
                            // 768. This opcode leaves the switch and takes four words through the
                            // shared pc += 4.
                            Game.setActorValue(id, runner.code[runner.pc + 2], val << 8);
                            Game.debugFlush();
                            break;
                        }
                        case 21: {
                            Game.debugRead();
                            // Stalls on this word while canInteract(selectedId) holds, testing
                            // again on each execute, and moves on once it is false.
                            if (!Game.canInteract(runner.selectedId)) {
                                runner.pc++;
                                continue;
                            }
                            next = runner.pc;
                            break interpret;
                        }
                        case 22: {
                            int val;
                            if ((val = runner.code[runner.pc + 1]) >= 1000) {
                                val = runner.vars[val - 1000];
                            }
                            Game.debugWrite();
                            // Applies effect val, which is a literal or a variable, with a flag
                            // taken from the second argument.
                            Game.applyEffect(val, runner.code[runner.pc + 2] != 0);
                            runner.pc += 3;
                            continue;
                        }
                        case 23: {
                            int val;
                            if ((val = runner.code[runner.pc + 1]) >= 1000) {
                                val = runner.vars[val - 1000];
                            }
                            Game.debugRead();
                            // Stalls on this word while checkCondition holds. A false result steps
                            // past both words.
                            if (!Game.checkCondition(val)) {
                                runner.pc += 2;
                                continue;
                            }
                            next = runner.pc;
                            break interpret;
                        }
                        case 24: {
                            runner.loadOperands(runner.code[runner.pc + 1]);
                            short id = runner.operands[2];
                            Game.debugRead();
                            // Removes the operand's actor.
                            Game.removeActor(id);
                            runner.pc += 2;
                            continue;
                        }
                        case 25: {
                            runner.loadOperands(runner.code[runner.pc + 1]);
                            short id = runner.operands[2];
                            Game.debugRead();
                            // Branches on whether the operand's actor is present, tested for
                            // equality with the expected word.
                            if (!compare(Game.isActorPresent(id) ? 1 : 0, 4, runner.code[runner.pc + 2])) {
                                runner.pc += runner.code[runner.pc + 3];
                            }
                            runner.pc += 4;
                            continue;
                        }
                        case 26:
                            Game.debugTick();
                            // Refreshes the scene; the opcode is a single word.
                            Game.refreshScene();
                            runner.pc++;
                            continue;
                        case 27: {
                            runner.loadOperands(runner.code[runner.pc + 1]);
                            short id = runner.operands[2];
                            runner.loadOperands(runner.code[runner.pc + 2]);
                            // The first operand gives the actor index to move, and the second
                            // gives the destination slot (operands[1]).
                            short id2 = runner.operands[1];
                            Game.debugWrite();
                            Actor proc;
                            if (id2 >= 0 && (proc = Game.actorAt(id)) != null) {
                                proc.resetPath(0);
                                byte attr = 0;
                                // Path attributes come from the target's scriptAttr only when this
                                // runner's own actor is present. Kinds 21 and up always use 0.
                                if (runner.scriptType < 21 && Game.isActorPresent(runner.scriptType)) {
                                    attr = Game.scriptAttr(runner.target);
                                }
                                if (proc.planPath(id2, attr)) {
                                    // Up to four attempts are made. Each attempt resolves the
                                    // planned cell, records it as selection and attributes, and
                                    // moves. A negative move result replans toward the cell and
                                    // retries, while a non-negative one sets val to 0 so that
                                    // --val ends the loop. A failed resolveCell also uses up an
                                    // attempt.
                                    int val = 4;
                                    do {
                                        short cell = proc.pathTarget();
                                        byte spot = proc.pathCell();
                                        byte[] cellAttrs = Game.cellAttrs;
                                        byte val2;
                                        byte val3;
                                        byte val4;
                                        if (Game.resolveCell(cell, spot, cellAttrs, attr)) {
                                            val2 = cellAttrs[0];
                                            val3 = cellAttrs[1];
                                            val4 = cellAttrs[2];
                                            runner.selectedId = Game.selectionFor(cell);
                                            runner.attributes[0] = val2;
                                            runner.attributes[1] = val3;
                                            runner.attributes[2] = val4;
                                            if (proc.moveTowards(val2, val3, val4) < 0) {
                                                proc.planPath(-1, 0);
                                                proc.planPath(cell, 0);
                                            } else {
                                                val = 0;
                                            }
                                        }
                                    } while (--val > 0);
                                }
                            }
                            runner.pc += 3;
                            continue;
                        }
                        case 28: {
                            Game.debugWrite();
                            runner.loadOperands(runner.code[runner.pc + 1]);
                            short id = runner.operands[1];
                            runner.loadOperands(runner.code[runner.pc + 2]);
                            short id2 = runner.operands[1];
                            // Manhattan distance between the two slots. The sum is taken before
                            // the shift because + binds tighter than >>. Example: dx of 3<<16 and
                            // dy of 2<<16 give 5.
                            int dist = Math.abs(Game.posX[id] - Game.posX[id2]) + Math.abs(Game.posY[id] - Game.posY[id2]) >> 16;
                            int limit;
                            if ((limit = runner.code[runner.pc + 4]) >= 1000) {
                                limit = runner.vars[limit - 1000];
                            }
                            // Layout: 28 a b op limit skip, six words in all. A limit of 1000 or
                            // more reads a variable.
                            if (!compare(dist, runner.code[runner.pc + 3], limit)) {
                                runner.pc += runner.code[runner.pc + 5];
                            }
                            runner.pc += 6;
                            continue;
                        }
                        case 29: {
                            Game.debugWrite();
                            // Sets the stage and ends the run in the same way as opcode 1.
                            Game.setStage(runner.code[runner.pc + 1]);
                            runner.waiting = false;
                            next = 32767;
                            break interpret;
                        }
                        case 30: {
                            Game.debugWrite();
                            // Compares Game.currentStage with a literal, using the operator word.
                            if (!compare(Game.currentStage, runner.code[runner.pc + 1], runner.code[runner.pc + 2])) {
                                runner.pc += runner.code[runner.pc + 3];
                            }
                            runner.pc += 4;
                            continue;
                        }
                        case 31: {
                            Game.randomInt(0, 4);
                            Game.debugWrite();
                            // Branches on whether a draw from randomInt(0, 4) equals the argument.
                            if (!compare(Game.randomInt(0, 4), 4, runner.code[runner.pc + 1])) {
                                runner.pc += runner.code[runner.pc + 2];
                            }
                            runner.pc += 3;
                            continue;
                        }
                        case 32:
                            // Only runner kinds 0 and 22 grant the reward. Other kinds just step
                            // over the argument.
                            if (runner.scriptType == 0 || runner.scriptType == 22) {
                                short id = runner.code[runner.pc + 1];
                                Game.debugRead();
                                Game.grantReward(id);
                            }
                            runner.pc += 2;
                            continue;
                        case 33: {
                            short id = runner.code[runner.pc + 1];
                            Game.debugRead();
                            // Skips only when progressLevel is below the argument and the kind is
                            // 0 or 22. Other kinds always fall through.
                            if (!compare(Game.progressLevel, 1, id) && (runner.scriptType == 0 || runner.scriptType == 22)) {
                                runner.pc += runner.code[runner.pc + 2];
                            }
                            runner.pc += 3;
                            continue;
                        }
                        case 34: {
                            Game.debugRead();
                            Game.enableFeature(runner.code[runner.pc + 1]);
                            runner.pc += 2;
                            continue;
                        }
                        case 35: {
                            Game.debugRead();
                            Game.disableFeature(runner.code[runner.pc + 1]);
                            runner.pc += 2;
                            continue;
                        }
                        case 36: {
                            short id = runner.code[runner.pc + 1];
                            runner.loadOperands(runner.code[runner.pc + 2]);
                            short id2 = runner.operands[0];
                            short id3 = runner.operands[1];
                            Game.debugWrite();
                            // The property receives both the raw id and the slot of the second
                            // operand. Property 4 also calls updateSlot with that slot.
                            Game.setProperty(id, id2, id3);
                            if (id == 4) {
                                Game.updateSlot(id3);
                            }
                            runner.pc += 3;
                            continue;
                        }
                        case 37: {
                            Game.debugWrite();
                            // Sends message 0 with the two argument words.
                            Game.sendMessage(0, runner.code[runner.pc + 1], runner.code[runner.pc + 2], 0);
                            runner.pc += 3;
                            continue;
                        }
                        case 40: {
                            // Random timed wait: the randomRange result times ten ticks from now.
                            int res = Game.randomRange(runner.code[runner.pc + 1], runner.code[runner.pc + 2]);
                            Game.debugRead();
                            runner.waiting = true;
                            runner.waitUntil = runner.clock + res * 10;
                            runner.pc += 3;
                            continue;
                        }
                        case 41:
                            Game.debugTick();
                            runner.waiting = true;
                            // Waits until Game.isBusy is false.
                            runner.waitFlag = true;
                            runner.pc++;
                            continue;
                        case 42: {
                            Game.debugTick();
                            short id;
                            // Negative ids go to the camera unchanged, and other ids are converted
                            // with slotOf.
                            if ((id = runner.code[runner.pc + 1]) < 0) {
                                Game.setCameraTarget(id);
                            } else {
                                Game.setCameraTarget(Game.slotOf(id));
                            }
                            runner.pc += 2;
                            continue;
                        }
                        case 44: {
                            runner.loadOperands(runner.code[runner.pc + 1]);
                            short id = runner.operands[2];
                            Game.debugRead();
                            if (!compare(Game.isActorVisible(id) ? 1 : 0, 4, runner.code[runner.pc + 2])) {
                                runner.pc += runner.code[runner.pc + 3];
                            }
                            runner.pc += 4;
                            continue;
                        }
                        case 45: {
                            runner.loadOperands(runner.code[runner.pc + 1]);
                            short id = runner.operands[1];
                            Game.debugRead();
                            // Branches on whether the operand's slot is the controlled slot.
                            if (!compare(Game.getControlledSlot() == id ? 1 : 0, 4, runner.code[runner.pc + 2])) {
                                runner.pc += runner.code[runner.pc + 3];
                            }
                            runner.pc += 4;
                            continue;
                        }
                        case 46: {
                            // Any pending item is consumed first. The flag word then sets both
                            // arguments of setDialogMode, which are on when the word is above 0.
                            if (Game.hasPending()) {
                                Game.consumePending();
                            }
                            Game.debugWrite();
                            boolean on;
                            Game.setDialogMode(on = runner.code[runner.pc + 1] > 0, on);
                            runner.pc += 2;
                            continue;
                        }
                        case 47:
                            Game.debugTick();
                            // Because of &&, consumePending is called only when something is
                            // pending, and the value is 1 only when it also returns true. The
                            // branch skips when that value differs from the expected word.
                            if (!compare(Game.hasPending() && Game.consumePending() ? 1 : 0, 4, runner.code[runner.pc + 1])) {
                                runner.pc += runner.code[runner.pc + 2];
                            }
                            runner.pc += 3;
                            continue;
                        case 48: {
                            runner.loadOperands(runner.code[runner.pc + 1]);
                            short id = runner.operands[2];
                            int val;
                            if ((val = runner.code[runner.pc + 2]) >= 1000) {
                                val = runner.vars[val - 1000];
                            }
                            // For direction, values below 4 are used as given, 4 takes
                            // attributes[2] and 5 takes its reverse. Values above 5 also take
                            // attributes[2].
                            if (val >= 4) {
                                byte attr2 = runner.attributes[2];
                                if (val == 5) {
                                    attr2 = Game.reverseDirection(attr2);
                                }
                                val = attr2;
                            }
                            Game.debugWrite();
                            Game.actorAt(id).setDirection(val);
                            runner.pc += 3;
                            continue;
                        }
                        case 49: {
                            Game.debugWrite();
                            short id;
                            if ((id = runner.code[runner.pc + 1]) >= 0) {
                                // Push the current script so it resumes after the called one ends
                                if (runner.savedCodes == null) {
                                    runner.stackDepth = 0;
                                    runner.savedCodes = new short[8][];
                                    runner.savedLengths = new short[8];
                                    runner.savedPcs = new int[8];
                                    runner.savedClocks = new int[8];
                                }
                                runner.savedCodes[runner.stackDepth] = runner.code;
                                runner.savedLengths[runner.stackDepth] = runner.codeLength;
                                // Storing pc + 2 makes the caller resume after this two-word call.
                                // The clock is saved so that a return can restore it.
                                runner.savedPcs[runner.stackDepth] = runner.pc + 2;
                                runner.savedClocks[runner.stackDepth] = runner.clock;
                                runner.stackDepth++;
                                // The called script runs with the same target and selection.
                                runner.setTarget(id, true, true);
                                continue;
                            } else {
                                runner.pc += 2;
                                continue;
                            }
                        }
                        case 50: {
                            runner.loadOperands(runner.code[runner.pc + 1]);
                            short id = runner.operands[2];
                            runner.loadOperands(runner.code[runner.pc + 2]);
                            short id2 = runner.operands[2];
                            // Like the compare-based tests, this skip is taken when the test
                            // fails, that is, when the distance is not below the third argument.
                            if (Game.distanceBetween(id, id2) >= runner.code[runner.pc + 3]) {
                                runner.pc += runner.code[runner.pc + 4];
                            }
                            runner.pc += 5;
                            continue;
                        }
                        case 51:
                            // Sets switch code[pc+1] to code[pc+2].
                            Game.setSwitch(runner.code[runner.pc + 1], runner.code[runner.pc + 2]);
                            runner.pc += 3;
                            continue;
                        case 52:
                            // Opcodes 52 and 53 set a flag in group 0 or group 1 respectively.
                            Game.setFlag(0, runner.code[runner.pc + 1]);
                            runner.pc += 2;
                            continue;
                        case 53:
                            Game.setFlag(1, runner.code[runner.pc + 1]);
                            runner.pc += 2;
                            continue;
                        case 54:
                            // Skips unless this is runner kind 0 with a selection for which
                            // isHandled reports false for the target. The skip count follows the
                            // opcode directly, so the instruction is two words.
                            if (runner.selectedId == -1 || runner.scriptType != 0 || Game.isHandled(runner.selectedId, runner.target)) {
                                runner.pc += runner.code[runner.pc + 1];
                            }
                            runner.pc += 2;
                            continue;
                        case 55:
                            Game.debugTick();
                            // Changes to screen 13 and ends the run in the same way as opcode 1.
                            Game.changeScreen(13, 0);
                            runner.waiting = false;
                            next = 32767;
                            break interpret;
                        case 56: {
                            Game.debugRead();
                            // Branches on a Game flag, tested for equality with the expected word.
                            if (!compare(Game.isFlagSet(runner.code[runner.pc + 1]) ? 1 : 0, 4, runner.code[runner.pc + 2])) {
                                runner.pc += runner.code[runner.pc + 3];
                            }
                            runner.pc += 4;
                            continue;
                        }
                        case 57: {
                            runner.loadOperands(runner.code[runner.pc + 1]);
                            short id = runner.operands[2];
                            short id2 = runner.code[runner.pc + 2];
                            Game.debugWrite();
                            // Sets the actor's state with -1 as the third argument.
                            Game.setActorState(id, id2, -1);
                            runner.pc += 3;
                            continue;
                        }
                        case 58: {
                            runner.loadOperands(runner.code[runner.pc + 1]);
                            short id = runner.operands[2];
                            short id2 = runner.code[runner.pc + 2];
                            Game.debugWrite();
                            Game.setActorAnim(id, id2);
                            runner.pc += 3;
                            continue;
                        }
                        case 59: {
                            Game.debugRead();
                            // Plays the sound with both extra arguments set to 0.
                            Game.playSound(runner.code[runner.pc + 1], 0, 0);
                            runner.pc += 2;
                            continue;
                        }
                        case 60: {
                            Game.debugRead();
                            // Branches on whether the item is held.
                            if (!compare(Game.hasItem(runner.code[runner.pc + 1]) ? 1 : 0, 4, runner.code[runner.pc + 2])) {
                                runner.pc += runner.code[runner.pc + 3];
                            }
                            runner.pc += 4;
                            continue;
                        }
                        case 61: {
                            boolean on = runner.code[runner.pc + 1] != 0;
                            Game.debugRead();
                            // The input lock changes only when it differs from the requested
                            // state. The HUD is always set to the opposite, so on hides it.
                            if (!Game.isInputLocked() && on) {
                                Game.setInputLocked(true);
                            } else if (Game.isInputLocked() && !on) {
                                Game.setInputLocked(false);
                            }
                            Game.setHudVisible(!on);
                            runner.pc += 2;
                            continue;
                        }
                        case 62:
                            Game.debugTick();
                            Game.showOverlay();
                            runner.pc++;
                            continue;
                        case 63:
                            Game.debugTick();
                            Game.hideOverlay();
                            runner.pc++;
                            continue;
                        case 64:
                            Game.debugTick();
                            // Opens dialog 9 with fixed arguments.
                            Game.openDialog(9, -1002, 1);
                            runner.pc++;
                            continue;
                        case 65: {
                            runner.loadOperands(runner.code[runner.pc + 1]);
                            short id = runner.operands[2];
                            runner.loadOperands(runner.code[runner.pc + 2]);
                            short id2 = runner.operands[1];
                            Game.debugRead();
                            Actor proc;
                            // Unlike opcode 27, this places the actor directly on the resolved
                            // cell, with attribute 0 and in a single try.
                            if (id2 >= 0 && (proc = Game.actorAt(id)) != null && proc.planPath(id2, 0)) {
                                short cell = proc.pathTarget();
                                byte spot = proc.pathCell();
                                byte[] cellAttrs = Game.cellAttrs;
                                if (Game.resolveCell(cell, spot, cellAttrs, 0)) {
                                    proc.placeAt(cellAttrs[0], cellAttrs[1], cellAttrs[2]);
                                }
                            }
                            runner.pc += 3;
                            continue;
                        }
                        case 66: {
                            runner.loadOperands(runner.code[runner.pc + 1]);
                            short id = runner.operands[2];
                            Game.debugRead();
                            Actor proc = Game.actorAt(id);
                            // Angle in degrees mapped to quarter turns
                            int turns = 0;
                            switch (runner.code[runner.pc + 2]) {
                                case 90:
                                    turns = 1;
                                    break;
                                case 180:
                                    turns = 2;
                                    break;
                                case 270:
                                    turns = 3;
                                    break;
                                default:
                                    break;
                            }
                            proc.setDirection(Game.rotateDirection(proc.direction, turns));
                            runner.pc += 3;
                            continue;
                        }
                        case 67: {
                            runner.loadOperands(runner.code[runner.pc + 1]);
                            short id = runner.operands[1];
                            Game.debugRead();
                            // Branches on the slot not being blocked.
                            if (!compare(!Game.isSlotBlocked(id) ? 1 : 0, 4, runner.code[runner.pc + 2])) {
                                runner.pc += runner.code[runner.pc + 3];
                            }
                            runner.pc += 4;
                            continue;
                        }
                        case 68: {
                            Game.debugWrite();
                            Game.setTile(runner.code[runner.pc + 1], runner.code[runner.pc + 2]);
                            runner.pc += 3;
                            continue;
                        }
                        case 69: {
                            Game.debugRead();
                            Game.loadArea(runner.code[runner.pc + 1]);
                            runner.pc += 2;
                            continue;
                        }
                        case 70: {
                            short id = runner.code[runner.pc + 1];
                            Game.debugRead();
                            if (id < 0) {
                                Game.setCameraTarget(id);
                            } else {
                                // A non-negative argument is resolved as an operand. The camera
                                // then targets its slot and jumps to that slot's position.
                                runner.loadOperands(id);
                                Game.setCameraTarget(runner.operands[1]);
                                Game.setCameraPosition(Game.posX[runner.operands[1]], Game.posY[runner.operands[1]]);
                            }
                            runner.pc += 2;
                            continue;
                        }
                        case 71: {
                            runner.loadOperands(runner.code[runner.pc + 1]);
                            short id = runner.operands[1];
                            short id2 = runner.operands[2];
                            runner.loadOperands(runner.code[runner.pc + 2]);
                            short id3 = runner.operands[1];
                            Game.debugRead();
                            Actor proc;
                            // Turns the first operand's actor toward the second operand's slot,
                            // measured from the first operand's slot.
                            if (id3 >= 0 && (proc = Game.actorAt(id2)) != null) {
                                proc.setDirection(Game.directionBetween(id, id3));
                            }
                            runner.pc += 3;
                            continue;
                        }
                        case 72: {
                            // Stores the selection in a local variable, where the argument is 1000
                            // to 1007.
                            int val = runner.code[runner.pc + 1] - 1000;
                            Game.debugRead();
                            runner.vars[val] = runner.selectedId;
                            runner.pc += 2;
                            continue;
                        }
                        case 73: {
                            int val = runner.code[runner.pc + 1] - 1000;
                            Game.debugRead();
                            // Stores attributes[2], the remembered direction, in a local variable.
                            runner.vars[val] = runner.attributes[2];
                            runner.pc += 2;
                            continue;
                        }
                        case 74: {
                            runner.loadOperands(runner.code[runner.pc + 1]);
                            short id = runner.operands[1];
                            short id2 = runner.operands[2];
                            runner.loadOperands(runner.code[runner.pc + 2]);
                            short id3 = runner.operands[1];
                            Game.debugRead();
                            Actor proc;
                            if (id3 >= 0 && (proc = Game.actorAt(id2)) != null) {
                                // Same as opcode 71 but reversed, so the actor faces away.
                                proc.setDirection(Game.reverseDirection(Game.directionBetween(id, id3)));
                            }
                            runner.pc += 3;
                            continue;
                        }
                        case 75:
                            // Plays variant code[pc+1], with the second argument drawn by
                            // randomInt(scriptType, 0).
                            Game.playVariant(runner.code[runner.pc + 1], Game.randomInt(runner.scriptType, 0));
                            runner.pc += 2;
                            continue;
                        case 76: {
                            runner.loadOperands(runner.code[runner.pc + 1]);
                            short id = runner.operands[2];
                            Game.debugWrite();
                            // Shows the operand's actor when the flag word is above 0 and hides it
                            // otherwise.
                            Game.actorAt(id).setVisible(runner.code[runner.pc + 2] > 0);
                            runner.pc += 3;
                            continue;
                        }
                        case 77: {
                            Game.debugRead();
                            // The argument is 1-based, so 1 sets unlockedFlags[0].
                            Game.unlockedFlags[runner.code[runner.pc + 1] - 1] = true;
                            runner.pc += 2;
                            continue;
                        }
                        case 78: {
                            Game.debugTick();
                            boolean finished = true;
                            // While attempts remain and a selection was saved, the saved selection
                            // is resolved to a slot. If Game.isSlotFree accepts that slot,
                            // startScript replaces the code with the remembered target there, and
                            // pc must not advance. Otherwise pc steps past this word.
                            if (runner.repeatCount-- > 0) {
                                if (runner.savedSelection != -1) {
                                    runner.loadOperands(runner.savedSelection);
                                    short id;
                                    if (Game.isSlotFree(id = runner.operands[1])) {
                                        // The retry is used up once the saved target starts.
                                        runner.startScript(runner.pendingTarget, id, (byte) 0, (byte) 0, (byte) -1);
                                        runner.pendingTarget = -1;
                                        finished = false;
                                    }
                                }
                                if (finished) {
                                    runner.pc++;
                                }
                                continue;
                            } else {
                                // When the attempts are used up, the runner's actor is set to
                                // state 0, the remembered target is dropped, and the run ends like
                                // opcode 1.
                                Game.actors[runner.scriptType < 21 ? runner.scriptType : 0].setState(0);
                                runner.pendingTarget = -1;
                                runner.waiting = false;
                                next = 32767;
                                break interpret;
                            }
                        }
                        case 79: {
                            runner.loadOperands(runner.code[runner.pc + 1]);
                            short id = runner.operands[1];
                            Game.debugWrite();
                            Game.setSlotEnabled(id, runner.code[runner.pc + 2] > 0);
                            runner.pc += 3;
                            continue;
                        }
                        case 80: {
                            runner.loadOperands(runner.code[runner.pc + 1]);
                            short id = runner.operands[2];
                            runner.loadOperands(runner.code[runner.pc + 3]);
                            short id2 = runner.operands[2];
                            // Compares the actor indices of two operands using the operator in the
                            // middle word. The instruction is five words including the skip.
                            if (!compare(id, runner.code[runner.pc + 2], id2)) {
                                runner.pc += runner.code[runner.pc + 4];
                            }
                            runner.pc += 5;
                            continue;
                        }
                        case 81: {
                            runner.loadOperands(runner.code[runner.pc + 1]);
                            short id = runner.operands[2];
                            Game.debugWrite();
                            // Sets the operand actor's speed to the literal argument.
                            Game.actorAt(id).setSpeed(runner.code[runner.pc + 2]);
                            runner.pc += 3;
                            continue;
                        }
                        case 82: {
                            Game.debugRead();
                            // Moves the given actor to layer 21 and makes it Game.focusedActor for
                            // the current stage. startScript does not wait on the focused actor.
                            Game.actors[runner.code[runner.pc + 1]].setLayer(21);
                            Game.focusedActor = (byte) runner.code[runner.pc + 1];
                            Game.focusStage = Game.currentStage;
                            runner.pc += 2;
                            continue;
                        }
                        case 83: {
                            Game.debugRead();
                            // Returns the focused actor to layer 48 and clears focus.
                            Game.actors[Game.focusedActor].setLayer(48);
                            Game.focusedActor = -1;
                            Game.focusStage = -1;
                            runner.pc++;
                            continue;
                        }
                        case 84: {
                            Game.debugRead();
                            // Branches on stopRequested, which lets a script react to
                            // setSuspended(true).
                            if (!compare(runner.stopRequested ? 1 : 0, 4, runner.code[runner.pc + 1])) {
                                runner.pc += runner.code[runner.pc + 2];
                            }
                            runner.pc += 3;
                            continue;
                        }
                        case 85: {
                            runner.loadOperands(runner.code[runner.pc + 1]);
                            short id = runner.operands[2];
                            // Marks the Game.props entry at the operand's actor index.
                            Game.props[id].flagged = true;
                            runner.pc += 2;
                            continue;
                        }
                        case 86: {
                            runner.loadOperands(runner.code[runner.pc + 1]);
                            short id = runner.operands[2];
                            Game.debugRead();
                            boolean res = false;
                            // Sub-test 0 is hasArrived and 1 is isBlocked. Any other value gives 0
                            // before the equality test.
                            switch (runner.code[runner.pc + 2]) {
                                case 0:
                                    res = Game.actorAt(id).hasArrived();
                                    break;
                                case 1:
                                    res = Game.actorAt(id).isBlocked();
                                    break;
                                default:
                                    break;
                            }
                            if (!compare(res ? 1 : 0, 4, runner.code[runner.pc + 3])) {
                                runner.pc += runner.code[runner.pc + 4];
                            }
                            runner.pc += 5;
                            continue;
                        }
                        case 87: {
                            Game.debugRead();
                            int val;
                            // Argument 5 matches any non-negative current mode, because it is
                            // replaced with the mode itself. The comparison then tests equality
                            // with the expected word, and the instruction takes four words through
                            // the shared pc += 4.
                            if ((val = runner.code[runner.pc + 1]) == 5 && Game.currentMode >= 0) {
                                val = Game.currentMode;
                            }
                            if (!compare(Game.currentMode == val ? 1 : 0, 4, runner.code[runner.pc + 2])) {
                                runner.pc += runner.code[runner.pc + 3];
                            }
                            break;
                        }
                        default:
                            continue;
                    }
                    // Reached only by opcodes that break from the switch (13, 19 and 87), all of
                    // which are four words long.
                    runner.pc += 4;
                    continue;
                } else if (runner.pc >= runner.codeLength && !runner.waiting) {
                    // Return to the calling script if one was pushed
                    if (runner.stackDepth > 0) {
                        runner.stackDepth--;
                        runner.code = runner.savedCodes[runner.stackDepth];
                        runner.codeLength = runner.savedLengths[runner.stackDepth];
                        runner.pc = runner.savedPcs[runner.stackDepth];
                        // The caller's clock is restored, discarding the ticks counted while the
                        // called script ran.
                        runner.clock = runner.savedClocks[runner.stackDepth];
                        more = 0;
                    } else {
                        more = 1;
                    }
                }
                // Reached only at the end of code. The loop exits unless a caller frame was just
                // restored, in which case it continues in the caller. A wait that is still pending
                // also exits here, leaving pc at the end.
                if (more != 0) {
                    next = runner.pc;
                    break;
                }
            }
            // next is pc + 1 after a yield, the same word after a stall or at the end, or 32767 to
            // finish.
            pc = next;
            if (pc >= codeLength && !waiting) {
                Game.debugRead();
                // Only real targets report a result, and only from runner kind 0. Scripts with
                // flag 2 save progress first, and sendResult then receives the selection and
                // target. Builtin negative targets are just cleared.
                if (target >= 0) {
                    if (scriptType == 0) {
                        if (Game.hasScriptFlag(target, 2)) {
                            Game.saveProgress();
                        }
                        Game.sendResult(0, selectedId, target, 0, 0);
                    }
                }
                // Cleared on every finish, so getTarget reports -1 from now on.
                target = -1;
                Game.debugRead();
                // A suspension request takes effect here, once the script has ended.
                if (stopRequested) {
                    clearTarget();
                    return;
                }
            }
        }
    }

    // op: 0 >, 1 >=, 2 <, 3 <=, 4 ==, 5 !=
    private static boolean compare(int value, int op, int other) {
        switch (op) {
            case 0:
                return value > other;
            case 1:
                return value >= other;
            case 2:
                return value < other;
            case 3:
                return value <= other;
            case 4:
                return value == other;
            case 5:
                return value != other;
            // Any other operator code fails, so a conditional that uses it always takes its skip.
            default:
                return false;
        }
    }

    // Operands 1000-1007 refer to local variables; values below 21 are actor indices
    private void loadOperands(int index) {
        // All three outputs stay -1 for codes 21 to 999 other than 30, 32 and 33.
        int actorIndex = -1;
        int slot = -1;
        int rawId = -1;
        // A variable reference is replaced once by its value, and that value is then classified
        // like a literal. Literals from 1008 up are not variables.
        if (index >= 1000 && index < 1008) {
            index = vars[index - 1000];
        }
        // Values below 21, including negatives, are actor indices, and the slot is actorSlotBase
        // higher. Example: index 3 with an actorSlotBase of 100 gives slot 103.
        if (index < 21) {
            slot = (actorIndex = (rawId = index)) + Game.actorSlotBase;
        } else if (index < 1000) {
            switch (index) {
                // Code 30 is this runner's own actor, chosen by runner kind.
                case 30:
                    byte type = scriptType;
                    slot = (actorIndex = (rawId = type)) + Game.actorSlotBase;
                    break;
                // Code 32 treats selectedId as an actor index, while code 33 treats it as a slot
                // id and keeps its low 12 bits.
                case 32:
                    short sel = selectedId;
                    slot = (actorIndex = (rawId = sel)) + Game.actorSlotBase;
                    break;
                case 33:
                    slot = ((rawId = selectedId) & 4095);
                    actorIndex = -1;
                    break;
                default:
                    break;
            }
        } else {
            // Values from 1000 up, after substitution, are slot ids masked to 12 bits, with no
            // actor. Example: 5000 & 4095 gives 904.
            slot = ((rawId = index) & 4095);
            actorIndex = -1;
        }
        operands[0] = (short) rawId;
        operands[1] = (short) slot;
        operands[2] = (short) actorIndex;
    }

    /**
     * Linear scan for the current target in flaggedIds. Because that table holds -1, a runner with
     * no target counts as flagged.
     */
    public final boolean isFlagged() {
        int length = flaggedIds.length;
        while (--length >= 0) {
            if (flaggedIds[length] == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when the target appears in excludedIds, and true otherwise, including for no
     * target.
     */
    public final boolean isNotExcluded() {
        int length = excludedIds.length;
        while (--length >= 0) {
            if (excludedIds[length] == target) {
                return false;
            }
        }
        return true;
    }

    static {
        sharedVars = new int[8];
        flaggedIds = new short[]{-1, 28, 30};
        excludedIds = new short[]{467, 463, 466, 462, 461, 464, 465};
        // fallbackIds holds the same ids as excludedIds but in its own array, so changing one
        // array does not affect the other.
        fallbackIds = new short[]{467, 463, 466, 462, 461, 464, 465};
    }
}
