/**
 * The animation table in parallel arrays, one entry per animation id. frames[i] lists the frame
 * ids of animation i, and loops is -1 for an animation that loops forever.
 */
public final class AnimationTable {
    short[] frameA;
    byte[] loops;
    short[] frameB;
    short[] frameC;
    short[][] frames;
    short[] speeds;
    short[] delays;
}
