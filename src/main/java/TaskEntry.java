/**
 * One task record. When its start, middle or end event completes, the task entity on the owner
 * map switches to the matching animation. linkState holds the task state and starts at -1; name
 * and label start empty, because the loader appends to them char by char.
 */
public final class TaskEntry {
    /**
     * A byte, so task states must fit in -128..127; -1 is the state before any is set.
     */
    byte linkState = -1;
    short linkOwner;
    short linkEntity;
    short linkFrom;
    short linkTo;
    short linkEnd;
    short onStart;
    short onTo;
    short onEnd;
    String name = "";
    String label = "";
}
