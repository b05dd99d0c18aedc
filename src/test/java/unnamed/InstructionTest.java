package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * One test for each family of instructions, run as the game runs them.
 */
public class InstructionTest extends GameTestCase {
    @Test(timeout = 5000)
    public void jumpsAndCallsReturnToTheCaller() {
        load(script(0, 0, 11, -1, 49, 1, 49, -1, 53, 1),
                script(0, 0, 53, 2, 11, 2, 53, 9),
                script(0, 0, 53, 3),
                script(0, 0, 49, 4, 2, 5),
                script(0, 0, 53, 4));
        start(1, 0, -1);
        Game.update(1);
        assertTrue(Game.isFlagSet(1));
        assertTrue(Game.isFlagSet(2));
        assertTrue(Game.isFlagSet(3));
        assertFalse(Game.isFlagSet(9));
        assertEquals(-1, Game.runners[1].getTarget());
        // A caller that ends on a wait after the call returns finishes once the wait is over.
        start(1, 3, -1);
        assertEquals(52, finish(1));
        assertTrue(Game.isFlagSet(4));
    }

    @Test
    public void displayAndSoundInstructionsReachTheStandIns() {
        Game.areas = new byte[][]{new byte[64], new byte[64]};
        actor(1, 2, 3);
        randomGives(2);
        int refreshes = Game.sceneRefreshes;
        load(script(0, 0, 22, 7, 1, 26, 37, 40, 41, 42, 2, 59, 8, 61, 1, 62, 64, 68, 9, 1, 0,
                42, -5, 61, 0, 63, 69, 1, 75, 4, 53, 1, 0,
                70, 1, 55, 53, 2));
        start(3, 0, -1);
        Game.update(1);
        assertEquals(7, Game.effect);
        assertEquals(refreshes + 1, Game.sceneRefreshes);
        assertEquals(40, Game.message);
        assertEquals(41, Game.messageArg);
        assertEquals(Game.actorSlotBase + 2, Game.cameraTarget);
        assertEquals(8, Game.sound);
        assertTrue(Game.isInputLocked());
        assertFalse(Game.hudVisible);
        assertTrue(Game.overlayVisible);
        assertEquals(9, Game.dialog);
        assertEquals(1, Game.tiles[9]);

        Game.update(1);
        assertEquals(-5, Game.cameraTarget);
        assertFalse(Game.isInputLocked());
        assertTrue(Game.hudVisible);
        assertFalse(Game.overlayVisible);
        assertTrue(Game.tiles == Game.areas[1]);
        // 75 plays a variant below the runner's type and goes on to the next instruction.
        assertEquals(4, Game.sound);
        assertEquals(2, Game.soundVariant);
        assertTrue(Game.isFlagSet(1));

        Game.update(1);
        assertEquals(Game.actorSlotBase + 1, Game.cameraTarget);
        assertEquals(2 << 16, Game.cameraX);
        assertEquals(3 << 16, Game.cameraY);
        assertEquals(13, Game.screen);
        assertFalse(Game.isFlagSet(2));
        assertEquals(-1, Game.runners[3].getTarget());
    }

    @Test(timeout = 5000)
    public void flagsSwitchesUnlocksFeaturesAndProperties() {
        Game.props[2].flagged = false;
        Game.features[11] = true;
        load(script(0, 0, 51, 5, 1, 53, 3, 52, 3, 53, 4, 56, 4, 1, 2, 53, 6, 56, 3, 1, 2, 53, 7,
                77, 1, 34, 10, 35, 11, 36, 4, 4101, 36, 3, 7, 85, 2, 53, 1, 23, 5, 53, 2));
        start(2, 0, -1);
        Game.update(1);
        assertEquals(1, Game.switches[5]);
        assertFalse(Game.isFlagSet(3));
        assertTrue(Game.isFlagSet(6));
        assertFalse(Game.isFlagSet(7));
        assertTrue(Game.unlockedFlags[0]);
        assertTrue(Game.features[10]);
        assertFalse(Game.features[11]);
        assertEquals(4101, Game.properties[4]);
        assertEquals(7, Game.properties[3]);
        assertEquals(5, Game.updatedSlot);
        // 85 takes one argument and goes on to the next instruction.
        assertTrue(Game.props[2].flagged);
        assertTrue(Game.isFlagSet(1));
        // 23 waits while the switch is set.
        Game.update(1);
        assertFalse(Game.isFlagSet(2));
        Game.setSwitch(5, 0);
        Game.update(1);
        assertTrue(Game.isFlagSet(2));
    }

    @Test(timeout = 5000)
    public void slotsAndSelection() {
        load(script(0, 0, 79, 4101, 0, 67, 4101, 0, 2, 53, 1, 45, 0, 1, 2, 53, 2, 45, 1, 1, 2, 53, 9,
                54, 2, 53, 3, 21, 53, 4), script(0, 0, 54, 2, 53, 5));
        actor(0, 3, 1);
        start(0, 0, object(6, 4, 1));
        tick(2);
        assertTrue(Game.isSlotBlocked(5));
        assertTrue(Game.isFlagSet(1));
        assertTrue(Game.isFlagSet(2));
        assertFalse(Game.isFlagSet(9));
        assertTrue(Game.isFlagSet(3));
        // 21 waits while the selection can be used.
        Game.update(1);
        assertFalse(Game.isFlagSet(4));
        Game.setSlotEnabled(6, false);
        Game.update(1);
        assertTrue(Game.isFlagSet(4));
        // 54 skips without a selection.
        start(0, 1, -1);
        Game.update(1);
        assertFalse(Game.isFlagSet(5));
    }

    @Test
    public void distanceAndActorCompare() {
        actor(0, 1, 1);
        actor(1, 3, 1);
        actor(2, 6, 5);
        load(script(0, 0, 50, 0, 1, 3, 2, 53, 1, 50, 0, 2, 3, 2, 53, 2, 28, 0, 1, 2, 3, 2, 53, 3,
                28, 0, 2, 2, 3, 2, 53, 4, 80, 30, 4, 1, 2, 53, 5, 80, 30, 4, 2, 2, 53, 6));
        start(1, 0, -1);
        Game.update(1);
        assertTrue(Game.isFlagSet(1));
        assertFalse(Game.isFlagSet(2));
        assertTrue(Game.isFlagSet(3));
        assertFalse(Game.isFlagSet(4));
        assertTrue(Game.isFlagSet(5));
        assertFalse(Game.isFlagSet(6));
    }
}
