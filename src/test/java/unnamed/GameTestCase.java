/*
 * Gives each instruction test a known starting state and small helpers around the static Game
 * fields. resetGame runs before every test and replaces the map, actor, slot, flag and item
 * arrays. load packs script lists into Game.scriptCode and Game.scriptOffsets in the header layout
 * the runners read. start, finish and tick drive the runners through Game.update, actor and object
 * place things in posX and posY, and randomGives swaps Game.random for a fixed sequence. Game's
 * fields are static and shared by all tests, so a field that resetGame does not restore, such as
 * progressLevel, features or props, keeps what an earlier test left in it.
 */
package unnamed;

import java.util.Random;

import org.junit.Before;

/**
 * Resets the static game state before each test: an empty 8 by 8 area, no actors, idle runners.
 */
public abstract class GameTestCase {
    @Before
    public void resetGame() {
        // Width 8 and 64 zero tiles make isWalkable see eight rows of open floor.
        Game.mapWidth = 8;
        Game.tiles = new byte[64];
        // New arrays drop actors and positions left by earlier tests. The runners array is created
        // once in Game's static block, so it is kept and its runners are reset in place below.
        Game.actors = new Actor[21];
        Game.posX = new int[85];
        Game.posY = new int[85];
        Game.disabledSlots = new boolean[85];
        Game.flags = new boolean[256];
        Game.switches = new int[256];
        Game.items = new boolean[256];
        Game.pendingItem = -1;
        Game.handledCount = 0;
        Game.focusedActor = -1;
        Game.currentMode = -1;
        Game.dialogMode = false;
        Game.inputLocked = false;
        // Replaces any Random subclass that randomGives installed in an earlier test.
        Game.random = new Random();
        for (int i = 0; i < Game.runners.length; i++) {
            Game.runners[i].resetAll();
            Game.runners[i].clearSelection();
        }
    }

    /**
     * Loads scripts 0, 1, ..., each given as {flags, attr, body...}.
     */
    static void load(int[]... scripts) {
        // Each script needs its length plus one: the two given header values, the body length that
        // load adds, then the body. For example, script(0, 0, 53, 1) becomes 0, 0, 2, 53, 1.
        int size = 0;
        for (int i = 0; i < scripts.length; i++) {
            size += scripts[i].length + 1;
        }
        Game.scriptCode = new short[size];
        Game.scriptOffsets = new short[scripts.length];
        int at = 0;
        for (int i = 0; i < scripts.length; i++) {
            int[] script = scripts[i];
            // Offsets are cast to short, so the total size must stay below 32768.
            Game.scriptOffsets[i] = (short) at;
            Game.scriptCode[at] = (short) script[0];
            Game.scriptCode[at + 1] = (short) script[1];
            Game.scriptCode[at + 2] = (short) (script.length - 2);
            for (int j = 2; j < script.length; j++) {
                // Element j goes to at + 1 + j, so script[2] lands at at + 3, just after the three
                // header values.
                Game.scriptCode[at + 1 + j] = (short) script[j];
            }
            at += script.length + 1;
        }
    }

    /**
     * Returns its arguments as they are, so each call site reads as one script.
     */
    static int[] script(int... flagsAttrBody) {
        return flagsAttrBody;
    }

    /**
     * Uses the same trailing zeros and -1 that Game.startEvent passes.
     */
    static void start(int runner, int id, int cell) {
        Game.runners[runner].startScript((short) id, (short) cell, (byte) 0, (byte) 0, (byte) -1);
    }

    /**
     * Runs Game.update until the runner's target is -1 and returns the ticks it took.
     */
    static int finish(int runner) {
        int ticks = 0;
        // The cap of 1000 ends the loop for a script that never finishes, and 1000 is then
        // returned. The count includes the update in which the target became -1.
        while (Game.runners[runner].getTarget() != -1 && ticks < 1000) {
            Game.update(1);
            ticks++;
        }
        return ticks;
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            Game.update(1);
        }
    }

    /**
     * placeAt also sets the destination to the same tile, so the new actor starts out not moving
     * and facing up.
     */
    static Actor actor(int n, int x, int y) {
        Actor actor = Game.actors[n] = new Actor(n);
        actor.placeAt(x, y, 0);
        return actor;
    }

    /**
     * Places object slot at tile x, y and returns its cell.
     */
    static int object(int slot, int x, int y) {
        // Object slots are 0 to 63, and a slot number serves directly as its cell.
        Game.posX[slot] = x << 16;
        Game.posY[slot] = y << 16;
        return slot;
    }

    static int tileX(int n) {
        return Game.posX[Game.actorSlotBase + n] >> 16;
    }

    static int tileY(int n) {
        return Game.posY[Game.actorSlotBase + n] >> 16;
    }

    /**
     * Makes Game.random give values in turn, whatever the bound.
     */
    static void randomGives(final int... values) {
        // Only nextInt(int) is overridden, which is what Game.randomRange and Game.randomInt call.
        // Values cycle and ignore the bound: randomGives(4, 4, 6) yields 4, 4, 6, 4, and so on.
        Game.random = new Random() {
            int next;

            @Override
            public int nextInt(int bound) {
                return values[next++ % values.length];
            }
        };
    }
}
