/**
 * TileData类，动画帧数据，由若干切片组成。
 * TileData
 */
public final class TileData
{
    /**
     * 横向位移
     */
    byte moveX;

    /**
     * 纵向位移
     */
    byte moveY;

    /**
     * ClipID
     */
    short[] clipIds;

    /**
     * 切片横向偏移
     */
    short[] clipXs;

    /**
     * 切片纵向偏移
     */
    short[] clipYs;

    /*
     * 绘制变换
     */
    byte[] transforms;
}
