/**
 * PlayerStats类，存放角色状态相关数据，如HP、MP、等级、攻防等级等信息。
 * PlayerStats
 */
public final class PlayerStats
{
    /**
     * HP
     */
    short hp = 0;

    /**
     * 最大HP
     */
    short maxHp = 0;

    /**
     * MP
     */
    short mp = 0;

    /**
     * 等级
     */
    byte level = 0;

    /**
     * 攻击等级
     */
    byte attack = 6;

    /**
     * 防御等级
     */
    byte defense = 0;

    /**
     * 速度等级
     */
    byte speed = 6;

    /**
     * 幸运等级
     */
    byte luck = 0;

    /**
     * 等阶
     */
    byte rank = 0;
}
