/**
 * TileData类，游戏地图的场景数据。
 * TileData
 */
public final class TileData
{
    /**
     * 方块类型
     */
    byte moveX;

    /**
     * 标志
     */
    byte moveY;

    /**
     * TileID
     */
    short[] clipIds;

    /**
     * tile 属性
     */
    short[] clipXs;

    /**
     * 颜色
     */
    short[] clipYs;

    /*
     * 数据
     */
    byte[] transforms;
}
