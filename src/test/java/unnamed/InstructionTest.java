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
}
