/**
 * One column of a path, holding its layer count and the units spawned along it.
 */
public final class Column {

    short spriteId;
    byte layer;
    boolean blocked;
    byte cost;
    AnimStep[] units;

    public Column() {
        blocked = false;
        cost = 0;
    }
}
