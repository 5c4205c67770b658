/**
 * Where and how one enemy unit is placed: its template, map, facing, pixel target and timer.
 */
public final class MoveOrder {
    short unitType;
    short mapId;
    short direction;
    /**
     * These are pixels, not tiles: a tile's centre is tile * 16 + 8.
     */
    short targetX;
    short targetY;
    short timer;
    short index;
}
