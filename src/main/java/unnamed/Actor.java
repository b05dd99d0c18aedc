package unnamed;

/**
 * A person on the map. Its position is Game.posX and Game.posY at slot Game.actorSlotBase plus its
 * index, in 16.16 fixed-point tiles.
 */
public final class Actor {
    public byte direction;
    public int[] values;
    int slot;
    int destX;
    int destY;
    /**
     * Direction to turn to on arrival; -1 keeps the current one.
     */
    byte facing;
    boolean blocked;
    /**
     * In 1/256 tile per tick.
     */
    int speed;
    int mode;
    int state;
    int layer;
    boolean visible;
    int anim;
    int animTicks;
    short pathTarget;
    byte pathCell;

    public Actor(int index) {
        slot = Game.actorSlotBase + index;
        values = new int[8];
        facing = -1;
        speed = 64;
        layer = 48;
        visible = true;
        pathTarget = -1;
        pathCell = -1;
    }

    public void placeAt(int x, int y, int dir) {
        destX = Game.posX[slot] = x << 16;
        destY = Game.posY[slot] = y << 16;
        direction = (byte) dir;
        facing = -1;
    }

    /**
     * Returns the distance in tiles to x, y, or -1 when that tile is not walkable; the actor then
     * stops on its tile and counts as blocked.
     */
    public int moveTowards(int x, int y, int dir) {
        blocked = !Game.isWalkable(x, y);
        if (blocked) {
            stop();
            return -1;
        }
        destX = x << 16;
        destY = y << 16;
        facing = (byte) dir;
        return Math.abs((Game.posX[slot] >> 16) - x) + Math.abs((Game.posY[slot] >> 16) - y);
    }

    private void stop() {
        destX = Game.posX[slot] &= ~0xFFFF;
        destY = Game.posY[slot] &= ~0xFFFF;
        facing = -1;
    }

    /**
     * Moves along x, then y, by speed per tick, and turns to the arrival facing on arrival.
     */
    public void update(int ticks) {
        if (animTicks > 0) {
            animTicks = Math.max(animTicks - ticks, 0);
        }
        int step = speed * ticks << 8;
        int dx = Math.max(-step, Math.min(step, destX - Game.posX[slot]));
        Game.posX[slot] += dx;
        step -= Math.abs(dx);
        Game.posY[slot] += Math.max(-step, Math.min(step, destY - Game.posY[slot]));
        if (!isMoving() && facing >= 0) {
            direction = facing;
            facing = -1;
        }
    }

    boolean isMoving() {
        return Game.posX[slot] != destX || Game.posY[slot] != destY;
    }

    public boolean hasArrived() {
        return !isMoving() && !blocked;
    }

    public boolean isBlocked() {
        return blocked;
    }

    /**
     * Keeps cell and the spot of it nearest to this actor's tile; -1 clears the path. Returns
     * whether a spot was found.
     */
    public boolean planPath(int cell, int attr) {
        setPath(cell, cell == -1 ? Game.invalidCell : Game.findCell(cell, Game.posX[slot] >> 16, Game.posY[slot] >> 16, false, attr));
        return pathCell != Game.invalidCell;
    }

    public short pathTarget() {
        return pathTarget;
    }

    public byte pathCell() {
        return pathCell;
    }

    public void setPath(int cell, int spot) {
        pathTarget = (short) cell;
        pathCell = (byte) spot;
    }

    public void resetPath(int mode) {
        stop();
        setPath(-1, -1);
        this.mode = mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * A state other than 0 means the actor is busy.
     */
    public void setState(int state) {
        this.state = state;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setDirection(int direction) {
        this.direction = (byte) direction;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }
}
