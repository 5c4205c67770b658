/**
 * One roaming map object: its record id, idle and alert modes, the hero box around it and its
 * stand, walk and special animations; a value of -1 marks an unset animation.
 */
public final class MenuLayout extends StateSnapshot
{
    int otherId;
    byte idleMode = 0;
    byte alertMode = 0;
    short boxOffsetX = 0;
    short boxOffsetY = 0;
    short boxWidth = 0;
    short boxHeight = 0;
    short specialLeftAnim = -1;
    short standDownAnim = -1;
    short standLeftAnim = -1;
    short standRightAnim = -1;
    short walkUpAnim = -1;
    short walkLeftAnim = -1;
    short walkDownAnim = -1;
    short walkRightAnim = -1;
    short standUpAnim = -1;
    short specialRightAnim = -1;
}
