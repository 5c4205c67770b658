/**
 * Cursor, scroll and focus values for a menu; a value of -1 marks an unset field.
 */
public final class MenuLayout extends StateSnapshot
{
    int frameCount;
    byte cursorRow = 0;
    byte cursorCol = 0;
    short scrollOffset = 0;
    short pageSize = 0;
    short leftMargin = 0;
    short topMargin = 0;
    short rowHeight = -1;
    short columnWidth = -1;
    short selectedItem = -1;
    short hoverItem = -1;
    short firstVisible = -1;
    short lastVisible = -1;
    short focusId = -1;
    short previousFocus = -1;
    short nextFocus = -1;
    short lastAction = -1;
}
