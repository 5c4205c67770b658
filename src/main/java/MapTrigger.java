/**
 * A pending change to one placed sprite of a map, recorded by the scripts and kept in the save.
 * loadMap applies it when that map loads. The -1 defaults and a visible sprite leave the
 * sprite's definition, picture and visibility unchanged when only a move is recorded.
 */
public final class MapTrigger {
    /**
     * The change is applied only when this map loads; target names the placed sprite on it.
     */
    short mapId;
    short target;
    byte picKind = -1;
    short picId = -1;
    short defId = -1;
    boolean isMove;
    short destMap;
    short posX;
    short posY;
    short hintAnim = -1;
    boolean visible = true;
    byte flagB;
}
