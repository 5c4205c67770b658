/**
 * PlayerStats类，存放角色状态相关数据，如HP、MP、等级、攻防等级等信息。
 * PlayerStats
 */
public final class PlayerStats
{
    /**
     * HP
     */
    short entityIndex = 0;

    /**
     * 最大HP
     */
    short homeX = 0;

    /**
     * MP
     */
    short homeY = 0;

    /**
     * 等级
     */
    byte mode = 0;

    /**
     * 攻击等级
     */
    byte direction = 6;

    /**
     * 防御等级
     */
    byte motion = 0;

    /**
     * 速度等级
     */
    byte speed = 6;

    /**
     * 幸运等级
     */
    byte stepX = 0;

    /**
     * 等阶
     */
    byte stepY = 0;
}
