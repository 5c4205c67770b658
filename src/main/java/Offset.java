/**
 * Holds a step direction, start point and visibility for one moving item. The constructor turns a
 * direction code from 0 to 15 into small x and y steps. For example, 0 gives (0, 1), 8 gives (0,
 * -1) and 12 gives (1, 0), while the codes in between mix steps of 1 and 2, such as 1 giving (-1,
 * 2). Only code 4 uses distance, giving (-distance, 0), so distance 5 gives (-5, 0). Any other
 * code leaves both steps at 0. Drift starts at 0 and step at 1, and start position and visibility
 * are stored as given.
 */
public final class Offset {

    public int offsetX;
    public int offsetY;
    public int driftX;
    public int driftY;
    public int startX;
    public int startY;
    public int step;
    public boolean visible;

    public Offset(int id, int dir, int distance, int startX, int startY, boolean visible) {
        this.offsetX = 0;
        this.offsetY = 0;
        this.driftX = 0;
        this.driftY = 0;
        this.startX = startX;
        this.startY = startY;
        this.visible = visible;
        this.step = 1;
        switch (dir) {
            case 0: {
                this.offsetX = 0;
                this.offsetY = 1;
                break;
            }
            case 1: {
                this.offsetX = -1;
                this.offsetY = 2;
                break;
            }
            case 2: {
                this.offsetX = -1;
                this.offsetY = 1;
                break;
            }
            case 3: {
                this.offsetX = -2;
                this.offsetY = 1;
                break;
            }
            case 4: {
                this.offsetX = distance * -1;
                this.offsetY = 0;
                break;
            }
            case 5: {
                this.offsetX = -2;
                this.offsetY = -1;
                break;
            }
            case 6: {
                this.offsetX = -1;
                this.offsetY = -1;
                break;
            }
            case 7: {
                this.offsetX = -1;
                this.offsetY = -2;
                break;
            }
            case 8: {
                this.offsetX = 0;
                this.offsetY = -1;
                break;
            }
            case 9: {
                this.offsetX = 1;
                this.offsetY = -2;
                break;
            }
            case 10: {
                this.offsetX = 1;
                this.offsetY = -1;
                break;
            }
            case 11: {
                this.offsetX = 2;
                this.offsetY = -1;
                break;
            }
            case 12: {
                this.offsetX = 1;
                this.offsetY = 0;
                break;
            }
            case 13: {
                this.offsetX = 2;
                this.offsetY = 1;
                break;
            }
            case 14: {
                this.offsetX = 1;
                this.offsetY = 1;
                break;
            }
            case 15: {
                this.offsetX = 1;
                this.offsetY = 2;
                break;
            }
        }
    }
}
