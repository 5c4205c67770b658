/**
 * TileData类，游戏地图的场景数据。
 * TileData
 */
public final class TileData
{
    /**
     * 方块类型
     */
    byte type;

    /**
     * 标志
     */
    byte flags;

    /**
     * TileID
     */
    short[] tileIds;

    /**
     * tile 属性
     */
    short[] tileAttrs;

    /**
     * 颜色
     */
    short[] colors;

    /*
     * 数据
     */
    byte[] data;
}
