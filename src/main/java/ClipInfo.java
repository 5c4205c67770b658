/**
 * A source rectangle inside one picture; picId is the id of that picture.
 */
public final class ClipInfo {
    short srcX;
    short srcY;
    short srcW;
    short srcH;
    /**
     * When picture picId is not loaded, drawFrameClips skips this clip.
     */
    short picId;
}
