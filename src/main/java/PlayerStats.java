/**
 * PlayerStats类，存放地图游走物体的状态，如精灵下标、原位、模式、朝向、动作、步长等信息。
 * PlayerStats
 */
public final class PlayerStats
{
    /**
     * 精灵下标
     */
    short entityIndex = 0;

    /**
     * 原位横坐标
     */
    short homeX = 0;

    /**
     * 原位纵坐标
     */
    short homeY = 0;

    /**
     * 模式
     */
    byte mode = 0;

    /**
     * 朝向
     */
    byte direction = 6;

    /**
     * 动作
     */
    byte motion = 0;

    /**
     * 移动速度
     */
    byte speed = 6;

    /**
     * 横向步长
     */
    byte stepX = 0;

    /**
     * 纵向步长
     */
    byte stepY = 0;
}
