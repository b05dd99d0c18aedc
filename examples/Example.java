import java.io.File;

import unnamed.Actor;
import unnamed.Game;

/**
 * The player walks up to an NPC that is busy with an animation, waits for it, both turn to face
 * each other, and the script runs. Its finish saves the progress and records the result.
 */
public class Example {
    public static void main(String[] args) {
        // A 6 by 4 area with a wall tile at 2, 2.
        Game.mapWidth = 6;
        Game.tiles = new byte[6 * 4];
        Game.tiles[2 * 6 + 2] = 1;
        // Script 0: header [flags 2 = save when done, attr 0 = any spot, body length 4], then set
        // flag 7 and grant 3 progress.
        Game.scriptCode = new short[]{2, 0, 4, 53, 7, 32, 3};
        Game.scriptOffsets = new short[]{0};

        Game.actors[0] = new Actor(0);
        Game.actors[1] = new Actor(1);
        Game.actors[0].placeAt(1, 1, 2);
        Game.actors[1].placeAt(4, 1, 2);
        Game.playAnimation(1, 3);

        Game.runners[0].startScript((short) 0, (short) (Game.actorSlotBase + 1), (byte) 0, (byte) 0, (byte) -1);
        int ticks = 0;
        while (Game.runners[0].getTarget() != -1 && ticks < 1000) {
            Game.update(1);
            ticks++;
        }

        int slot = Game.actorSlotBase;
        System.out.println("after " + ticks + " ticks the player stands on tile " + (Game.posX[slot] >> 16) + ", "
                + (Game.posY[slot] >> 16) + " facing " + Game.actors[0].direction + "; the NPC faces "
                + Game.actors[1].direction);
        System.out.println("flag 7: " + Game.isFlagSet(7) + ", progress: " + Game.progressLevel
                + ", result recorded: " + Game.isHandled(1, 0) + ", saved: " + new File(Game.saveFile).exists());
    }
}
