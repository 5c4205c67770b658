/**
 * A pending change to one placed sprite of a map, recorded by the scripts and kept in the save.
 * loadMap applies it when that map loads. The -1 defaults and a visible sprite leave the
 * sprite's definition, picture and visibility unchanged when only a move is recorded.
 */
public final class MapTrigger {
    short entity;
    short target;
    byte kind = -1;
    short valueD = -1;
    short valueC = -1;
    boolean isMove;
    short slotE;
    short posX;
    short posY;
    short valueH = -1;
    boolean valueB2 = true;
    byte flagB;
}
