package unnamed;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Random;

/**
 * Static game state and the rules that scripts run against. Slots index posX and posY: 0 to 63 are
 * the area's objects, actorSlotBase plus n is actor n. Directions are 0 up, 1 right, 2 down and 3
 * left.
 */
public final class Game {
    public static final int actorSlotBase = 64;
    public static final int invalidCell = -1;
    public static final int[] stepX = {0, 1, 0, -1};
    public static final int[] stepY = {-1, 0, 1, 0};
    /**
     * Positions of every slot in 16.16 fixed-point tiles.
     */
    public static int[] posX = new int[85];
    public static int[] posY = new int[85];
    public static Actor[] actors = new Actor[21];
    public static Prop[] props = new Prop[21];
    public static ScriptRunner[] runners = new ScriptRunner[21];
    public static boolean[] disabledSlots = new boolean[85];
    public static int controlledActor = 0;

    // Map
    public static byte[] tiles = new byte[0];
    public static int mapWidth = 1;
    public static byte[][] areas;
    public static byte[] cellAttrs = new byte[3];

    /**
     * Each script starts at its offset with a header [flags, attr, body length].
     */
    public static short[] scriptCode;
    public static short[] scriptOffsets;
    /**
     * -3 walks to attributes[0] and [1] and ends unless it arrived; -4 waits and retries
     * instruction 78.
     */
    public static short[][] builtinScripts = {
        {14, 16, 30, 0, 86, 30, 0, 0, 1, 1},
        {2, 5, 0, 78, 11, -2}
    };

    public static byte currentStage;
    public static int currentMode = -1;
    public static int progressLevel;
    public static byte focusedActor = -1;
    public static byte focusStage = -1;
    public static boolean[] unlockedFlags = new boolean[32];
    public static boolean[] flags = new boolean[256];
    public static int[] switches = new int[256];
    public static boolean[] features = new boolean[256];
    public static int[] properties = new int[16];
    public static boolean[] items = new boolean[256];
    /**
     * The item the player uses, or -1 for none.
     */
    public static int pendingItem = -1;
    public static boolean dialogMode;
    public static boolean inputLocked;
    /**
     * Reported (selection, target) pairs, each packed as selection << 16 | target.
     */
    public static int[] handled = new int[16];
    public static int handledCount;
    public static String saveFile = "progress.sav";
    public static Random random = new Random();

    static {
        for (int i = 0; i < runners.length; i++) {
            runners[i] = new ScriptRunner(i);
            props[i] = new Prop();
        }
    }

    /**
     * The game's tick: moves every present actor, then runs every runner.
     */
    public static void update(int ticks) {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                actors[i].update(ticks);
            }
        }
        for (int i = 0; i < runners.length; i++) {
            runners[i].execute(ticks);
        }
    }

    public static void startEvent(int id, int cell) {
        runners[0].startScript((short) id, (short) cell, (byte) 0, (byte) 0, (byte) -1);
    }

    public static byte scriptAttr(int id) {
        return id < 0 ? 0 : (byte) scriptCode[scriptOffsets[id] + 1];
    }

    public static boolean hasScriptFlag(int id, int flag) {
        return (scriptCode[scriptOffsets[id]] & flag) != 0;
    }

    // Slots and selections: a selection is an actor index below 21, or 4096 plus an object slot.

    public static short selectionFor(int cell) {
        if (cell == -1) {
            return -1;
        }
        return (short) (cell >= actorSlotBase ? cell - actorSlotBase : cell | 4096);
    }

    public static int slotOf(int id) {
        return id < 21 ? id + actorSlotBase : id & 4095;
    }

    public static int cellOwner(int cell) {
        return cell - actorSlotBase;
    }

    public static void setSlotEnabled(int slot, boolean on) {
        disabledSlots[slot] = !on;
    }

    public static boolean isSlotBlocked(int slot) {
        return disabledSlots[slot];
    }

    public static boolean canInteract(int sel) {
        return sel != -1 && !isSlotBlocked(slotOf(sel));
    }

    /**
     * Enabled, and no runner with a target of 0 or more has a selection on it.
     */
    public static boolean isSlotFree(int slot) {
        if (isSlotBlocked(slot)) {
            return false;
        }
        for (int i = 0; i < runners.length; i++) {
            ScriptRunner runner = runners[i];
            if (runner.getTarget() >= 0 && runner.selectedId != -1 && slotOf(runner.selectedId) == slot) {
                return false;
            }
        }
        return true;
    }

    public static int getControlledSlot() {
        return actorSlotBase + controlledActor;
    }

    // Directions

    public static int rotateDirection(int d, int turns) {
        return d + turns & 3;
    }

    public static byte reverseDirection(int d) {
        return (byte) (d + 2 & 3);
    }

    /**
     * The direction from slot a toward slot b along the axis on which they are further apart.
     */
    public static byte directionBetween(int a, int b) {
        int dx = posX[b] - posX[a];
        int dy = posY[b] - posY[a];
        if (Math.abs(dx) > Math.abs(dy)) {
            return (byte) (dx > 0 ? 1 : 3);
        }
        return (byte) (dy > 0 ? 2 : 0);
    }

    /**
     * Manhattan distance in whole tiles between actors a and b.
     */
    public static int distanceBetween(int a, int b) {
        int slotA = actorSlotBase + a;
        int slotB = actorSlotBase + b;
        return Math.abs((posX[slotA] >> 16) - (posX[slotB] >> 16)) + Math.abs((posY[slotA] >> 16) - (posY[slotB] >> 16));
    }

    // Map and spots: spot d of a cell is the tile next to it in direction d, faced from there.

    public static boolean isWalkable(int x, int y) {
        return x >= 0 && x < mapWidth && y >= 0 && y < tiles.length / mapWidth && tiles[y * mapWidth + x] == 0;
    }

    public static void setTile(int i, int v) {
        tiles[i] = (byte) v;
    }

    public static void loadArea(int n) {
        tiles = areas[n];
    }

    /**
     * Writes x, y and the facing of spot into out. False for a spot outside 0 to 3, or one that a
     * non-zero attr leaves out: bit d of attr allows spot d.
     */
    public static boolean resolveCell(int cell, int spot, byte[] out, int attr) {
        if (spot < 0 || spot > 3 || attr != 0 && (attr & 1 << spot) == 0) {
            return false;
        }
        out[0] = (byte) ((posX[cell] >> 16) + stepX[spot]);
        out[1] = (byte) ((posY[cell] >> 16) + stepY[spot]);
        out[2] = reverseDirection(spot);
        return true;
    }

    public static boolean isCellValid(int cell, int spot) {
        byte[] out = new byte[3];
        return resolveCell(cell, spot, out, 0) && isWalkable(out[0], out[1]);
    }

    /**
     * The allowed spot of cell nearest to tile x, y that is walkable, or any allowed spot when any
     * is true; invalidCell when there is none.
     */
    public static int findCell(int cell, int x, int y, boolean any, int attr) {
        byte[] out = new byte[3];
        int best = invalidCell;
        int bestDistance = Integer.MAX_VALUE;
        for (int spot = 0; spot < 4; spot++) {
            if (resolveCell(cell, spot, out, attr) && (any || isWalkable(out[0], out[1]))) {
                int distance = Math.abs(out[0] - x) + Math.abs(out[1] - y);
                if (distance < bestDistance) {
                    best = spot;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    // Actors

    public static Actor actorAt(int id) {
        return id >= 0 && id < actors.length ? actors[id] : null;
    }

    public static boolean isActorPresent(int id) {
        return actorAt(id) != null;
    }

    public static void removeActor(int id) {
        actors[id] = null;
    }

    public static boolean isActorMoving(int id) {
        return isActorPresent(id) && actors[id].isMoving();
    }

    /**
     * Absent, or not moving, not animating and in state 0.
     */
    public static boolean isActorIdle(int id) {
        Actor actor = actorAt(id);
        return actor == null || !actor.isMoving() && actor.animTicks == 0 && actor.state == 0;
    }

    public static boolean isActorVisible(int id) {
        return isActorPresent(id) && actors[id].visible;
    }

    /**
     * Plays anim for 10 ticks.
     */
    public static void playAnimation(int id, int anim) {
        actors[id].anim = anim;
        actors[id].animTicks = 10;
    }

    public static void setActorAnim(int id, int anim) {
        actors[id].anim = anim;
    }

    /**
     * Sets the state, and the animation when anim is 0 or more.
     */
    public static void setActorState(int id, int state, int anim) {
        actors[id].setState(state);
        if (anim >= 0) {
            actors[id].anim = anim;
        }
    }

    public static void setActorValue(int id, int key, int value) {
        actors[id].values[key] = value;
    }

    // Stage, progress, flags, switches, features and properties

    public static void setStage(int stage) {
        currentStage = (byte) stage;
    }

    public static void grantReward(int n) {
        progressLevel += n;
    }

    public static void setFlag(int value, int n) {
        flags[n] = value != 0;
    }

    public static boolean isFlagSet(int n) {
        return flags[n];
    }

    public static void setSwitch(int n, int value) {
        switches[n] = value;
    }

    public static boolean checkCondition(int n) {
        return switches[n] != 0;
    }

    public static void enableFeature(int n) {
        features[n] = true;
    }

    public static void disableFeature(int n) {
        features[n] = false;
    }

    public static void setProperty(int p, int raw, int slot) {
        properties[p] = raw;
    }

    // Items and dialog

    public static boolean hasItem(int n) {
        return items[n];
    }

    public static boolean hasPending() {
        return pendingItem != -1;
    }

    /**
     * Takes the pending item out of items and clears it; returns whether it was held.
     */
    public static boolean consumePending() {
        boolean held = items[pendingItem];
        items[pendingItem] = false;
        pendingItem = -1;
        return held;
    }

    public static void setDialogMode(boolean on, boolean lock) {
        dialogMode = on;
        inputLocked = lock;
    }

    public static boolean isBusy() {
        return dialogMode;
    }

    public static boolean isInputLocked() {
        return inputLocked;
    }

    public static void setInputLocked(boolean lock) {
        inputLocked = lock;
    }

    // Results and saving

    public static void sendResult(int kind, int sel, int target, int a, int b) {
        if (handledCount == handled.length) {
            int[] grown = new int[handledCount * 2];
            System.arraycopy(handled, 0, grown, 0, handledCount);
            handled = grown;
        }
        handled[handledCount++] = sel << 16 | target & 0xFFFF;
    }

    public static boolean isHandled(int sel, int target) {
        for (int i = 0; i < handledCount; i++) {
            if (handled[i] == (sel << 16 | target & 0xFFFF)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the progress to saveFile, which stands in for the device's record store.
     */
    public static void saveProgress() {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(saveFile))) {
            out.writeInt(progressLevel);
            out.writeByte(currentStage);
            for (int i = 0; i < flags.length; i++) {
                out.writeBoolean(flags[i]);
            }
            for (int i = 0; i < switches.length; i++) {
                out.writeInt(switches[i]);
            }
            for (int i = 0; i < items.length; i++) {
                out.writeBoolean(items[i]);
            }
            for (int i = 0; i < unlockedFlags.length; i++) {
                out.writeBoolean(unlockedFlags[i]);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Random numbers

    public static int randomRange(int lo, int hi) {
        return lo + random.nextInt(hi - lo + 1);
    }

    /**
     * From the smaller of a and b up to but not including the larger; a when they are equal.
     */
    public static int randomInt(int a, int b) {
        return a == b ? a : Math.min(a, b) + random.nextInt(Math.abs(a - b));
    }

    // Stand-ins: no screen or speaker exists here, so these keep what they were asked.
    public static int message = -1;
    public static int messageArg;
    public static int sound = -1;
    public static int soundVariant;
    public static int screen = -1;
    public static int dialog = -1;
    public static boolean hudVisible = true;
    public static boolean overlayVisible;
    public static int cameraTarget = -1;
    public static int cameraX;
    public static int cameraY;
    public static int effect = -1;
    public static int updatedSlot = -1;
    public static int sceneRefreshes;

    public static void sendMessage(int channel, int text, int arg, int f) {
        message = text;
        messageArg = arg;
    }

    public static void playSound(int n, int a, int b) {
        sound = n;
    }

    public static void playVariant(int n, int variant) {
        sound = n;
        soundVariant = variant;
    }

    public static void changeScreen(int s, int a) {
        screen = s;
    }

    public static void openDialog(int id, int text, int options) {
        dialog = id;
    }

    public static void setHudVisible(boolean visible) {
        hudVisible = visible;
    }

    public static void showOverlay() {
        overlayVisible = true;
    }

    public static void hideOverlay() {
        overlayVisible = false;
    }

    public static void setCameraTarget(int slot) {
        cameraTarget = slot;
    }

    public static void setCameraPosition(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    public static void applyEffect(int n, boolean on) {
        effect = on ? n : -1;
    }

    public static void updateSlot(int slot) {
        updatedSlot = slot;
    }

    public static void refreshScene() {
        sceneRefreshes++;
    }

    // Trace points; nothing is traced here.

    public static void debugRead() {
    }

    public static void debugWrite() {
    }

    public static void debugTick() {
    }

    public static void debugFlush() {
    }
}
