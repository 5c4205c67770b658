/**
 * The animation table in parallel arrays, one entry per animation id. widths and heights give its
 * size, offsetsX and offsetsY (less delays) place an effect drawn from it, frames[i] lists the
 * frame ids of animation i, and loops is -1 for an animation that loops forever.
 */
public final class AnimationTable {
    short[] widths;
    /**
     * A finite count is compared with an actor's loopCount to tell when the animation has ended.
     */
    byte[] loops;
    short[] heights;
    short[] offsetsX;
    short[][] frames;
    short[] offsetsY;
    short[] delays;
}
