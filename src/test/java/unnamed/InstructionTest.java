package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * One test for each family of instructions, run as the game runs them.
 */
public class InstructionTest extends GameTestCase {
    /**
     * The timeout fails the test rather than hanging it if a jump or call loops.
     */
    @Test(timeout = 5000)
    public void jumpsAndCallsReturnToTheCaller() {
        // A single update is expected to run script 0 through its calls into the others and to end
        // the runner. Flags 1, 2 and 3 must be set on the way, and the path that sets flag 9 must
        // be skipped.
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
        // A target of -1 is what finish waits for, so it marks the runner as done.
        assertEquals(-1, Game.runners[1].getTarget());
        // A caller that ends on a wait after the call returns finishes once the wait is over.
        start(1, 3, -1);
        // 52 is also what a lone wait of 5 takes in waitsEndWhenTheirConditionClears, so the call
        // into script 4 adds no ticks.
        assertEquals(52, finish(1));
        assertTrue(Game.isFlagSet(4));
    }

    @Test
    public void displayAndSoundInstructionsReachTheStandIns() {
        // Two areas give the script an area 1 to load, which the second group of asserts checks by
        // reference.
        Game.areas = new byte[][]{new byte[64], new byte[64]};
        actor(1, 2, 3);
        // Fixes the variant that the second update expects in Game.soundVariant.
        randomGives(2);
        // sceneRefreshes is never reset and counts across tests, so only the increase is checked.
        int refreshes = Game.sceneRefreshes;
        load(script(0, 0, 22, 7, 1, 26, 37, 40, 41, 42, 2, 59, 8, 61, 1, 62, 64, 68, 9, 1, 0,
                42, -5, 61, 0, 63, 69, 1, 75, 4, 53, 1, 0,
                70, 1, 55, 53, 2));
        start(3, 0, -1);
        // Each of the three updates advances the script one stretch further, and each group of
        // asserts below checks one stretch.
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
        // Index 9 is tile x 1, y 1 on the 8-wide map.
        assertEquals(1, Game.tiles[9]);

        Game.update(1);
        assertEquals(-5, Game.cameraTarget);
        assertFalse(Game.isInputLocked());
        assertTrue(Game.hudVisible);
        assertFalse(Game.overlayVisible);
        // Compares references: the area 1 array itself is now the map.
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
        // Props and features survive resetGame, so the test sets the starting values it checks
        // against.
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
        // 4101 is 4096 plus 5, a selection of object slot 5, and slotOf(4101) = 4101 & 4095 = 5
        // matches the updated slot below.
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
        // 4101 selects object slot 5, which the first instruction disables, as asserted after two
        // ticks.
        load(script(0, 0, 79, 4101, 0, 67, 4101, 0, 2, 53, 1, 45, 0, 1, 2, 53, 2, 45, 1, 1, 2, 53, 9,
                54, 2, 53, 3, 21, 53, 4), script(0, 0, 54, 2, 53, 5));
        actor(0, 3, 1);
        // Cell 6 is object slot 6 at 4, 1, the tile just right of actor 0.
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
        // Disabling slot 6 makes canInteract false for the runner's selection of that slot, which
        // ends the wait.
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
        // By distanceBetween, actors 0 and 1 are 2 tiles apart, and actors 0 and 2 are 5 plus 4,
        // so 9, apart.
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

    @Test
    public void localAndSharedVariables() {
        // The repeated 4 makes the second draw match the first, so the next value, 6, is the one
        // expected in 1005.
        randomGives(4, 4, 6);
        load(script(0, 0, 4, 1000, 5, 4, 1001, 1000, 5, 1001, 6, 1001, 4, 6, 2, 53, 1,
                6, 1000, 0, 1001, 2, 53, 2, 6, 1000, 9, 0, 2, 53, 3,
                7, 2, 9, 10, -1, 7, 0, 3, 8, 0, 7, 1, 1000, 10, 0,
                72, 1002, 73, 1003, 6, 1002, 4, -1, 2, 53, 4, 6, 1003, 4, 2, 2, 53, 5,
                13, 0, 9, 1004, 13, 0, 9, 1005, 6, 1004, 4, 4, 2, 53, 6, 6, 1005, 4, 6, 2, 53, 7),
                script(0, 0, 9, 1, 4, 4, 2, 53, 8, 9, 0, 4, 0, 2, 53, 9, 9, 2, 4, 0, 2, 53, 10));
        // Game.update runs runners by index, so runner 1 writes its shared values before runner 2
        // reads them in the same update.
        Game.runners[1].startScript((short) 0, (short) -1, (byte) 0, (byte) 0, (byte) 2);
        start(2, 1, -1);
        Game.update(1);
        assertTrue(Game.isFlagSet(1));
        assertFalse(Game.isFlagSet(2));
        // An unknown compare op takes its skip.
        assertFalse(Game.isFlagSet(3));
        assertTrue(Game.isFlagSet(4));
        assertTrue(Game.isFlagSet(5));
        // 13 draws again rather than repeat its last value.
        assertTrue(Game.isFlagSet(6));
        assertTrue(Game.isFlagSet(7));
        // Runner 2 sees the shared values runner 1 wrote.
        assertTrue(Game.isFlagSet(8));
        assertTrue(Game.isFlagSet(9));
        assertTrue(Game.isFlagSet(10));
    }

    @Test
    public void waitsEndWhenTheirConditionClears() {
        load(script(0, 0, 2, 5, 0, 53, 1), script(0, 0, 40, 2, 2, 0, 53, 2), script(0, 0, 16, 1, 0, 53, 3),
                script(0, 0, 17, 1, 5, 1, 0, 53, 4), script(0, 0, 18, 1, 0, 53, 5), script(0, 0, 41, 0, 53, 6));
        // Actor 1 at 1, 1, with the default speed 64.
        Actor actor = actor(1, 1, 1);
        // A wait of 5 ends once the clock, 1 when it starts, passes 51.
        start(2, 0, -1);
        assertEquals(52, finish(2));
        start(2, 1, -1);
        assertEquals(22, finish(2));
        // At speed 64 Actor.update moves 64 << 8 = 16384, a quarter tile, each tick, so the 4
        // tiles to x 5 take the 16 ticks expected next.
        actor.moveTowards(5, 1, -1);
        start(2, 2, -1);
        assertEquals(16, finish(2));
        start(2, 3, -1);
        // 11 fits the tick that starts anim 5 plus the 10 ticks that playAnimation gives it, which
        // Actor.update counts down before the runners run.
        assertEquals(11, finish(2));
        assertEquals(5, actor.anim);

        // A non-zero state makes Game.isActorIdle false even when the actor is still.
        actor.setState(1);
        start(2, 4, -1);
        tick(3);
        assertFalse(Game.isFlagSet(5));
        actor.setState(0);
        Game.update(1);
        assertTrue(Game.isFlagSet(5));
        // dialogMode is what Game.isBusy reports.
        Game.setDialogMode(true, false);
        start(2, 5, -1);
        tick(3);
        assertFalse(Game.isFlagSet(6));
        Game.setDialogMode(false, false);
        Game.update(1);
        assertTrue(Game.isFlagSet(6));
    }

    @Test
    public void movement() {
        load(script(0, 0, 14, 15, 30, 1, 2, 53, 1, 16, 30, 0, 86, 30, 0, 1, 2, 53, 2, 86, 30, 7, 0, 2, 53, 3,
                27, 2, 4101, 65, 3, 4101),
                script(0, 0, 14, 86, 30, 1, 1, 2, 53, 4));
        actor(0, 1, 1);
        actor(1, 1, 1);
        actor(2, 1, 4);
        actor(3, 6, 6);
        object(5, 4, 4);
        // The trailing arguments 3, 1 and 2 match the tile x 3 and facing 2 that actor 1 ends
        // with.
        Game.runners[1].startScript((short) 0, (short) -1, (byte) 3, (byte) 1, (byte) 2);
        Game.update(1);
        assertTrue(Game.isFlagSet(1));
        finish(1);
        assertEquals(3, tileX(1));
        assertEquals(2, Game.actors[1].direction);
        assertTrue(Game.isFlagSet(2));
        // 86 with an unknown subtest tests false.
        assertTrue(Game.isFlagSet(3));
        // 27 sends actor 2 to the spot of slot 5 nearest to it; 65 puts actor 3 on its nearest.
        assertEquals(4101, Game.runners[1].selectedId);
        // Slot 5 is at 4, 4. For actor 2 at 1, 4 the nearest walkable spot is spot 3 at 3, 4, 2
        // tiles away, which is 8 quarter-tile ticks, ending facing reverseDirection(3) = 1. For
        // actor 3 at 6, 6, spots 1 (5, 4) and 2 (4, 5) are both 3 away. findCell keeps the first
        // strictly nearer spot, so spot 1 wins, with facing 3.
        tick(8);
        assertEquals(3, tileX(2));
        assertEquals(4, tileY(2));
        assertEquals(1, Game.actors[2].direction);
        assertEquals(5, tileX(3));
        assertEquals(4, tileY(3));
        assertEquals(3, Game.actors[3].direction);

        // Index 45 is tile x 5, y 5, made a wall before runner 0 starts with arguments 5, 5.
        Game.setTile(5 * 8 + 5, 1);
        Game.runners[0].startScript((short) 1, (short) -1, (byte) 5, (byte) 5, (byte) 0);
        Game.update(1);
        assertTrue(Game.isFlagSet(4));
        assertEquals(11, Game.message);
        assertEquals(1, Game.actors[0].mode);
    }

    @Test
    public void facing() {
        actor(1, 2, 2);
        actor(2, 5, 2);
        actor(3, 0, 7);
        actor(4, 2, 0);
        actor(5, 1, 2);
        load(script(0, 0, 48, 1, 2, 48, 2, 5, 48, 3, 7, 66, 1, 90, 66, 2, 45, 71, 4, 1, 71, 4, 25, 74, 5, 2));
        Game.runners[1].startScript((short) 0, (short) -1, (byte) 0, (byte) 0, (byte) 1);
        Game.update(1);
        assertEquals(3, Game.actors[1].direction);
        assertEquals(3, Game.actors[2].direction);
        // 48 with an argument above 5 takes attributes[2].
        assertEquals(1, Game.actors[3].direction);
        assertEquals(2, Game.actors[4].direction);
        assertEquals(3, Game.actors[5].direction);
    }

    @Test
    public void actorLookAndPresence() {
        // focusStage is expected to take the current stage, 3.
        Game.currentStage = 3;
        Actor one = actor(1, 1, 1);
        Actor two = actor(2, 2, 2);
        load(script(0, 0, 17, 1, 5, 0, 19, 1, 2, 3, 4, 1000, 2, 19, 1, 3, 1000, 57, 1, 4, 58, 2, 6,
                76, 2, 0, 44, 2, 0, 2, 53, 1, 81, 1, 128, 82, 2, 0,
                83, 24, 2, 25, 2, 0, 2, 53, 2, 25, 1, 0, 2, 53, 3));
        start(1, 0, -1);
        Game.update(1);
        assertEquals(5, one.anim);
        assertEquals(10, one.animTicks);
        assertEquals(768, one.values[2]);
        assertEquals(512, one.values[3]);
        assertEquals(4, one.state);
        assertEquals(6, two.anim);
        assertTrue(Game.isFlagSet(1));
        // 128 is twice the default speed of 64 set in Actor's constructor.
        assertEquals(128, one.speed);
        assertEquals(21, two.layer);
        assertEquals(2, Game.focusedActor);
        assertEquals(3, Game.focusStage);
        Game.update(1);
        // 48 is the layer Actor's constructor gives, so the second update restores it.
        assertEquals(48, two.layer);
        assertEquals(-1, Game.focusedActor);
        // Game.removeActor nulls the entry, so the actor counts as absent.
        assertFalse(Game.isActorPresent(2));
        assertTrue(Game.isFlagSet(2));
        assertFalse(Game.isFlagSet(3));
    }

    @Test
    public void stageModeAndProgress() {
        // progressLevel is not reset by resetGame.
        Game.progressLevel = 0;
        Game.currentStage = 3;
        Game.currentMode = 2;
        load(script(0, 0, 32, 5, 33, 5, 2, 53, 1, 33, 6, 2, 53, 2, 30, 4, 3, 2, 53, 3,
                87, 5, 1, 2, 53, 4, 87, 1, 1, 2, 53, 5, 29, 7, 53, 6),
                script(0, 0, 32, 5, 33, 99, 2, 53, 7, 87, 5, 0, 2, 53, 8));
        start(0, 0, -1);
        Game.update(1);
        assertEquals(5, Game.progressLevel);
        assertTrue(Game.isFlagSet(1));
        assertFalse(Game.isFlagSet(2));
        assertTrue(Game.isFlagSet(3));
        assertTrue(Game.isFlagSet(4));
        assertFalse(Game.isFlagSet(5));
        assertEquals(7, Game.currentStage);
        assertFalse(Game.isFlagSet(6));
        // Other runners neither gain progress nor branch on it; 5 is no mode when none is set.
        Game.currentMode = -1;
        start(1, 1, -1);
        Game.update(1);
        // Still 5, so script 1's grant of 5 on runner 1 added nothing.
        assertEquals(5, Game.progressLevel);
        assertTrue(Game.isFlagSet(7));
        assertTrue(Game.isFlagSet(8));
    }

    @Test
    public void itemsAndDialog() {
        Game.items[3] = true;
        Game.pendingItem = 3;
        load(script(0, 0, 60, 3, 1, 2, 53, 1, 60, 4, 1, 2, 53, 2, 47, 1, 2, 53, 3, 47, 1, 2, 53, 4, 46, 1, 0,
                46, 0));
        start(0, 0, -1);
        Game.update(1);
        assertTrue(Game.isFlagSet(1));
        assertFalse(Game.isFlagSet(2));
        assertTrue(Game.isFlagSet(3));
        // Game.consumePending takes item 3 out and clears the pending item.
        assertFalse(Game.hasItem(3));
        assertFalse(Game.isFlagSet(4));
        assertTrue(Game.isBusy());
        assertTrue(Game.isInputLocked());
        // A second pending item for the update that runs the rest of the script.
        Game.items[5] = true;
        Game.pendingItem = 5;
        Game.update(1);
        assertFalse(Game.hasItem(5));
        assertFalse(Game.hasPending());
        assertFalse(Game.isBusy());
        assertFalse(Game.isInputLocked());
    }

    @Test
    public void randomBranch() {
        // The first draw gives 0 and the second gives 2, and these decide the two branches that
        // flags 1 and 2 record.
        randomGives(0, 2);
        load(script(0, 0, 31, 2, 2, 53, 1, 31, 1, 2, 53, 2));
        start(1, 0, -1);
        Game.update(1);
        assertTrue(Game.isFlagSet(1));
        assertFalse(Game.isFlagSet(2));
    }
}
