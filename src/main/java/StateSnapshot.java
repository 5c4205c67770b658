public class StateSnapshot {

    short typeId;
    byte kind;
    short recordId;
    byte picKind;
    short picId;
    byte frameIndex;
    byte loopCount;
    byte animTick;

    /**
     * A recordId, picKind and picId of -1 mark the snapshot as unset.
     */
    public StateSnapshot() {
        typeId = 0;
        kind = 0;
        recordId = -1;
        picKind = -1;
        picId = -1;
    }

    /**
     * Copies the type, kind, record and picture, but always resets the animation state to 0.
     */
    public StateSnapshot(StateSnapshot copy) {
        typeId = copy.typeId;
        kind = copy.kind;
        recordId = copy.recordId;
        picKind = copy.picKind;
        picId = copy.picId;
        frameIndex = 0;
        loopCount = 0;
        animTick = 0;
    }
}
