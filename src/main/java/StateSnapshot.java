public class StateSnapshot {

    short posX;
    byte facingDir;
    short posY;
    byte moveDir;
    short targetX;
    byte animIndex;
    byte animFrame;
    byte animTick;

    /**
     * A y position and move direction of -1 mark the snapshot as unset.
     */
    public StateSnapshot() {
        posX = 0;
        facingDir = 0;
        posY = -1;
        moveDir = -1;
        targetX = -1;
    }

    /**
     * Copies the position and direction, but always resets the animation state to 0.
     */
    public StateSnapshot(StateSnapshot copy) {
        posX = copy.posX;
        facingDir = copy.facingDir;
        posY = copy.posY;
        moveDir = copy.moveDir;
        targetX = copy.targetX;
        animIndex = 0;
        animFrame = 0;
        animTick = 0;
    }
}
