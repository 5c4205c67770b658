/**
 * One mixed animation, holding its id, tick count, primary step and the units spawned along it.
 */
public final class Column {

    short mixId;
    byte duration;
    boolean multiStep;
    byte mainStep;
    AnimStep[] units;

    public Column() {
        multiStep = false;
        mainStep = 0;
    }
}
