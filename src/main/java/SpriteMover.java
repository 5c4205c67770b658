/**
 * SpriteMover类，处理精灵动画移动相关操作。
 * SpriteMover
 */
public final class SpriteMover {
    /**
     * 当前每步移动距离（每次调用递增）
     */
    private int stepSize = 5;
    /**
     * 横向移动速度
     */
    private int dx = 0;
    /**
     * 纵向移动速度
     */
    private int dy = 0;
    /**
     * 横向位置
     */
    public int[] xPos = new int[]{0};
    /**
     * 纵向位置
     */
    public int[] yPos = new int[]{0};
    /**
     * 精灵ID
     */
    public int spriteId;
    /**
     * 是否处于激活（显示）状态
     */
    public boolean active = false;
    /**
     * 是否即将到达目标位置
     */
    private boolean arriving = false;
    /**
     * 移动方向
     */
    public byte dir;
    /**
     * 移动速度
     */
    public byte speed = 20;
    /**
     * 到达后生命恢复的百分比
     */
    public byte gainPercent = 2;
    /**
     * 到达后的恢复模式
     */
    private byte mode = 0;
    /**
     * 精灵拥有者
     */
    private GameState owner;
    

    /**
     * 类构造函数，设置相关属性值。
     * @param owner 拥有者
     * @param spriteID ID
     * @param mode 恢复模式
     */
    public SpriteMover(GameState owner, int spriteID, byte mode) {
        this.spriteId = spriteID;
        this.owner = owner;
        this.mode = mode;
    }

    /**
     * 计算精灵朝指定位置的移动速度。
     * @param targetX 目标横坐标
     * @param targetY 目标纵坐标
     */
    public final void moveTo(int targetX, int targetY) {
        // This branch runs when the previous call's step reached the target. It resets the motion
        // state and then credits the arrival once: mode 0 raises energyGauge[1] by 1, and mode 1 raises
        // hp[1] by gainPercent% of hp[0]. Both are capped at index 0, and nothing is credited in
        // hit state 7.
        if (this.arriving) {
            // The arrival is credited on the call after the one that clipped the step to the
            // remaining distance, so a call to applyVelocity in between can move the sprite onto
            // the target.
            this.dx = 0;
            this.dy = 0;
            this.stepSize = 5;
            this.speed = 20;
            this.arriving = false;
            if (this.owner.hero.actionType != 7) {
                if (this.mode == 0) {
                    // The gauge is pre-incremented and then clamped, so a gauge at 10 of 10 goes
                    // to 11 and is set back to 10.
                    this.owner.hero.energyGauge[1] = ++this.owner.hero.energyGauge[1] > this.owner.hero.energyGauge[0] ? this.owner.hero.energyGauge[0] : this.owner.hero.energyGauge[1];
                } else if (this.mode == 1) {
                    // With gainPercent 2 and hp[0] of 250 the gain is 2 * 250 / 100 = 5, added to
                    // hp[1] and capped at 250.
                    int gain = this.gainPercent * this.owner.hero.hp[0] / 100;
                    this.owner.hero.hp[1] = this.owner.hero.hp[1] + gain > this.owner.hero.hp[0] ? this.owner.hero.hp[0] : this.owner.hero.hp[1] + gain;
                }
            }
            this.active = false;
            return;
        }
        // stepSize grows by one on each call that does not finish, so the sprite speeds up: from
        // the initial 5 the first step is 6, then 7, until an arrival resets it to 5.
        this.stepSize++;
        int distX = Math.abs(targetX - this.xPos[0]);
        int distY = Math.abs(targetY - this.yPos[0]);
        // When the sprite is already at the target, motion stops and the sprite deactivates with
        // no credit.
        if (distX == 0 && distY == 0) {
            this.dx = 0;
            this.dy = 0;
            this.stepSize = 5;
            this.arriving = false;
            this.active = false;
            return;
        }
        int step;
        // On a single axis the step is clipped to the remaining distance and arriving is set, so
        // the last step lands exactly on the target.
        if (distX == 0) {
            this.dx = 0;
            step = this.stepSize;
            if (distY < step) {
                step = distY;
                this.arriving = true;
            }
            if (targetY < this.yPos[0]) {
                this.dy = -step;
            } else {
                this.dy = step;
            }
            return;
        }
        if (distY == 0) {
            step = this.stepSize;
            if (distX < step) {
                step = distX;
                this.arriving = true;
            }
            if (targetX < this.xPos[0]) {
                this.dx = -step;
            } else {
                this.dx = step;
            }
            this.dy = 0;
            return;
        }
        // 整数平方根，求到目标的距离
        long sum = distX * distX + distY * distY;
        long root = 0L;
        for (long bit = 4611686018427387904L; bit > 0L; bit >>= 2) {
            if (sum >= root + bit) {
                sum -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        int dist = (int)root;
        // When the whole distance is shorter than the step, the remaining offsets become the
        // velocity so the next applyVelocity reaches the target; otherwise the step is split in
        // proportion. For example stepSize 6, distX 30 and distY 40 give dist 50, dx 180 / 50 = 3
        // and dy 240 / 50 = 4, truncated.
        if (dist < this.stepSize) {
            this.dx = distX;
            this.dy = distY;
            this.arriving = true;
        } else {
            this.dx = this.stepSize * distX / dist;
            this.dy = this.stepSize * distY / dist;
        }
        // Signs are applied last because the distances above are absolute.
        if (targetX < this.xPos[0]) {
            this.dx = -this.dx;
        }
        if (targetY < this.yPos[0]) {
            this.dy = -this.dy;
        }
        
    }

    /**
     * 精灵移动一步。
     */
    public final void step() {
        int moveX = 0;
        int moveY = 0;
        // dir indexes a 3 by 3 grid read row by row: 0 is top-left, 4 is the centre with no
        // movement, and 8 is bottom-right. Diagonals move two-thirds of speed on each axis, so
        // speed 20 gives 40 / 3 = 13, and a dir outside 0 to 8 also leaves the sprite where it is.
        int doubled = this.speed << 1;
        int diag = doubled / 3;
        switch (this.dir) {
            case 0: {
                moveX = -diag;
                moveY = -diag;
                break;
            }
            case 1: {
                moveX = 0;
                moveY = -this.speed;
                break;
            }
            case 2: {
                moveX = diag;
                moveY = -diag;
                break;
            }
            case 3: {
                moveX = -this.speed;
                moveY = 0;
                break;
            }
            case 4: {
                moveX = 0;
                moveY = 0;
                break;
            }
            case 5: {
                moveX = this.speed;
                moveY = 0;
                break;
            }
            case 6: {
                moveX = -diag;
                moveY = diag;
                break;
            }
            case 7: {
                moveX = 0;
                moveY = this.speed;
                break;
            }
            case 8: {
                moveX = diag;
                moveY = diag;
                break;
            }
        }
        // step moves only the first position, while draw uses every entry of xPos and yPos.
        this.xPos[0] += moveX;
        this.yPos[0] += moveY;
    }

    /**
     * 应用精灵移动速度。
     */
    public final void applyVelocity() {
        // applyVelocity uses the dx and dy set by the most recent moveTo; after an arrival or a
        // reset they are 0 and nothing moves.
        this.xPos[0] += this.dx;
        this.yPos[0] += this.dy;
    }

    /**
     * 绘制精灵。
     * @param game 游戏状态
     * @param x 横向偏移
     * @param y 纵向偏移
     */
    public final void draw(GameState game, int x, int y) {
        if (this.active) {
            // Each position draws its own animation, spriteId plus its index, at the frame given
            // by frameCounter modulo that animation's frame count, so animations cycle with the
            // game's frame counter; x and y shift every drawing.
            for (int i = 0; i < this.xPos.length; ++i) {
                game.drawAnimFrame(game.graphics, this.spriteId + i, game.frameCounter % game.animations.frames[this.spriteId + i].length, this.xPos[i] + x, this.yPos[i] + y);
            }
        }
    }

    /**
     * 判断精灵是否处于激活状态。
     * @return true表示激活,否则false。
     */
    public final boolean isActive() {
        return this.active;
    }
}
