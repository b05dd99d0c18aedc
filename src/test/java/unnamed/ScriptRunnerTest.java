/*
 * Drives ScriptRunner through the static Game state: each test loads scripts, places actors and
 * objects, starts a runner with a selection and a target, then advances with Game.update or
 * finish. It then checks flags, tile positions, facing and the runner's target. Save, retry and
 * event tests add a save file, a blocked slot or a script-raised event to that flow, and a target
 * of -1 marks a runner that has finished.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScriptRunnerTest extends GameTestCase {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so the save
     * file written below never outlives its test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void scriptStartedByIdRunsToItsEnd() {
        // The first tick sets only flag 1 and keeps target 0, and the second sets flag 2 and drops
        // the target to -1, so this script spans two ticks.
        load(script(0, 0, 53, 1, 0, 53, 2), script(0, 0, 53, 3));
        ScriptRunner runner = Game.runners[3];
        start(3, 0, -1);
        Game.update(1);
        assertTrue(Game.isFlagSet(1));
        assertFalse(Game.isFlagSet(2));
        assertEquals(0, runner.getTarget());
        Game.update(1);
        assertTrue(Game.isFlagSet(2));
        assertEquals(-1, runner.getTarget());

        // On the finished runner, selectAndCheck(1) reports false yet still sets the target to 1.
        assertFalse(runner.selectAndCheck(1));
        assertEquals(1, runner.getTarget());
        // A runner that has a target keeps it, but loads the new script's code.
        assertTrue(runner.selectAndCheck(0));
        assertEquals(1, runner.getTarget());
        runner.select(1);
        Game.update(1);
        assertTrue(Game.isFlagSet(3));
        assertEquals(-1, runner.getTarget());
    }

    @Test
    public void playerWalksToACellWaitsForItsOwnerAndRunsTheScript() {
        load(script(0, 0, 53, 1));
        actor(0, 1, 1);
        actor(1, 4, 1);
        Game.playAnimation(1, 3);
        // The target actorSlotBase + 1 names actor 1, so the player stops beside it at (3, 1) and
        // both turn to face each other, with directions 1 and 3.
        start(0, 0, Game.actorSlotBase + 1);
        Game.update(1);
        assertTrue(Game.isActorMoving(0));
        int ticks = finish(0);
        assertEquals(3, tileX(0));
        assertEquals(1, tileY(0));
        assertEquals(1, Game.actors[0].direction);
        assertEquals(3, Game.actors[1].direction);
        assertTrue(Game.isFlagSet(1));
        // The walk of two tiles takes 8 ticks; the owner's animation holds the script until tick 10.
        assertEquals(9, ticks);
    }

    @Test
    public void spotsFollowTheScriptAttrAndTheWalls() {
        // Attr 4 allows only spot 2, below the cell.
        load(script(0, 4, 53, 1), script(0, 0, 53, 2));
        actor(0, 1, 1);
        int cell = object(5, 4, 1);
        start(0, 0, cell);
        finish(0);
        assertEquals(4, tileX(0));
        assertEquals(2, tileY(0));
        assertEquals(0, Game.actors[0].direction);
        // The spots left of and below the cell are walls, so the player takes the one above it.
        object(6, 5, 1);
        // Tiles are indexed y * 8 + x, so 12 is (4, 1), left of the cell at (5, 1), and 21 is (5,
        // 2), below it.
        Game.setTile(1 * 8 + 4, 1);
        Game.setTile(2 * 8 + 5, 1);
        Game.actors[0].placeAt(3, 1, 0);
        start(0, 1, 6);
        finish(0);
        assertEquals(5, tileX(0));
        assertEquals(0, tileY(0));
        assertTrue(Game.isFlagSet(2));
    }

    @Test
    public void actorAlreadyOnTheSpotTurnsAndRunsAtOnce() {
        load(script(0, 0, 53, 1));
        actor(0, 3, 1);
        actor(1, 4, 1);
        start(0, 0, Game.actorSlotBase + 1);
        // From (3, 1) the player already stands beside actor 1 at (4, 1), so no walk is needed and
        // finish reports 2 ticks.
        assertEquals(2, finish(0));
        assertEquals(1, Game.actors[0].direction);
        assertEquals(3, Game.actors[1].direction);
        assertTrue(Game.isFlagSet(1));
    }

    @Test
    public void finishedPlayerScriptRecordsItsResultAndSaves() throws Exception {
        File save = new File(folder.getRoot(), "progress.sav");
        Game.saveFile = save.getPath();
        Game.progressLevel = 0;
        // Script 0 has flag 2; 54 skips the 53 once the result for this selection is recorded.
        load(script(2, 0, 54, 2, 53, 1, 32, 3), script(0, 0, 53, 2));
        actor(0, 3, 1);
        int cell = object(5, 4, 1);
        start(0, 0, cell);
        finish(0);
        assertTrue(Game.isFlagSet(1));
        // The result is recorded under the cell id ORed with 4096 together with selection 0, and
        // the save file begins with the int 3.
        assertTrue(Game.isHandled(5 | 4096, 0));
        DataInputStream in = new DataInputStream(new FileInputStream(save));
        assertEquals(3, in.readInt());
        in.close();

        Game.setFlag(0, 1);
        // After Game.setFlag(0, 1), a second run of the same selection leaves flag 1 unset.
        start(0, 0, cell);
        finish(0);
        assertFalse(Game.isFlagSet(1));
        // Without flag 2 nothing is saved, and other runners report nothing.
        save.delete();
        start(0, 1, cell);
        finish(0);
        assertFalse(save.exists());
        // Runner 2 runs script 1 with selection 1 on target 4, but nothing is recorded for it.
        actor(2, 5, 5);
        start(2, 1, 4);
        finish(2);
        assertFalse(Game.isHandled(4 | 4096, 1));
    }

    @Test
    public void suspendStopsAtTheFinishAndResetsClearAtOnce() {
        // Runner 2 gets one tick into script 0 before it is suspended, and the next tick still
        // runs it to flag 1 and target -1.
        load(script(0, 0, 0, 84, 1, 2, 53, 1), script(0, 0, 0, 53, 2));
        ScriptRunner runner = Game.runners[2];
        start(2, 0, -1);
        Game.update(1);
        runner.setSuspended(true);
        Game.update(1);
        assertTrue(Game.isFlagSet(1));
        assertEquals(-1, runner.getTarget());

        start(2, 1, -1);
        Game.update(1);
        runner.setSuspended(false);
        assertEquals(-1, runner.getTarget());
        start(2, 1, -1);
        Game.update(1);
        // resetAll drops the target to -1 at once, so the next tick never reaches the 53 that
        // would set flag 2.
        runner.resetAll();
        assertEquals(-1, runner.getTarget());
        Game.update(1);
        assertFalse(Game.isFlagSet(2));

        actor(2, 1, 2);
        start(2, 1, object(5, 2, 2));
        // clearSelection sets selectedId to -1 even right after a start.
        runner.clearSelection();
        assertEquals(-1, runner.selectedId);
    }

    @Test
    public void retryStartsTheSavedScriptOnceTheSlotIsFree() {
        load(script(0, 0, 2, 20, 0, 53, 5), script(0, 0, 53, 1));
        actor(0, 1, 1);
        actor(1, 4, 3);
        int cell = object(5, 4, 4);
        // Runner 1 starts first at (4, 3) next to the cell, so the slot is taken when runner 0
        // saves its state.
        start(1, 0, cell);
        start(0, 1, cell);
        Game.runners[0].saveState();
        assertFalse(Game.isSlotFree(cell));
        // When runner 0 finishes, flag 5 from runner 1's script 0 and flag 1 from runner 0's
        // script 1 are set, and selection 1 is recorded for the cell.
        finish(0);
        assertTrue(Game.isFlagSet(5));
        assertTrue(Game.isFlagSet(1));
        assertTrue(Game.isHandled(5 | 4096, 1));
    }

    @Test
    public void retryGivesUpAfterEightTries() {
        load(script(0, 0, 53, 1));
        actor(0, 1, 1).setState(5);
        int cell = object(5, 4, 4);
        start(0, 0, cell);
        // With the slot disabled, every retry fails: 52 + 8 * 51 = 460 ticks pass before the
        // runner gives up and leaves the player idle.
        Game.setSlotEnabled(cell, false);
        Game.runners[0].saveState();
        // The first try comes after 52 ticks, each later one 51 ticks on; the ninth pass gives up.
        assertEquals(52 + 8 * 51, finish(0));
        assertFalse(Game.isFlagSet(1));
        assertTrue(Game.isActorIdle(0));
    }

    @Test
    public void flaggedAndExcludedTargets() {
        // All code words and all 468 offsets are zero, so the checks below differ only in the
        // selected id: 28 is flagged, 29 is not, and 467, the last offset index, is excluded.
        Game.scriptCode = new short[]{0, 0, 0};
        Game.scriptOffsets = new short[468];
        ScriptRunner runner = Game.runners[1];
        // Before any select, the runner already counts as flagged.
        assertTrue(runner.isFlagged());
        runner.select(28);
        assertTrue(runner.isFlagged());
        assertTrue(runner.isNotExcluded());
        runner.select(29);
        assertFalse(runner.isFlagged());
        runner.select(467);
        assertFalse(runner.isNotExcluded());
    }

    /**
     * The 5000 ms timeout fails the test rather than letting it hang.
     */
    @Test(timeout = 5000)
    public void eventsStartOnThePlayersRunner() {
        load(script(0, 0, 12, 1, 53, 9), script(0, 0, 12, -1, 53, 1), script(0, 0, 12, 1, 53, 3));
        // resetSelection(0) gives runner 0 target 0, and finishing it sets flag 1, which only
        // script 1 sets, while the 53 9 after script 0's 12 never takes effect.
        ScriptRunner.resetSelection((short) 0);
        assertEquals(0, Game.runners[0].getTarget());
        finish(0);
        assertTrue(Game.isFlagSet(1));
        assertFalse(Game.isFlagSet(9));

        // Another runner's 12 starts the event on the player's runner and goes on with its own.
        start(1, 2, -1);
        Game.update(1);
        // Runner 1's script 2 leaves runner 0 on target 1 and still sets its own flag 3.
        assertEquals(1, Game.runners[0].getTarget());
        assertTrue(Game.isFlagSet(3));
    }
}
