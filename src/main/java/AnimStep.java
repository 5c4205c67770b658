// 动画/精灵的运行时状态：type 为 0 时按图块绘制，为 1 时按精灵绘制。
public final class AnimStep {
    short        originX;
    byte         type         = 0;
    short        index;
    byte         direction    = 0;
    short        offsetX;
    short        offsetY;
    byte         layer;
    short[]      frames;
    short[]      attributes;
    byte         speed        = 1;
    boolean      visible      = false;
    boolean      flipped      = false;
    boolean      active       = false;
    byte         timer        = -100;
    ImageData[]  items;
    GameState    game;
    int          posX;
    int          posY;
    byte         row;
    byte         col;
    byte         frame;
    byte         frameCount;
    byte         step;
    byte         pause;
    byte         delay;
    boolean      moving       = false;
    boolean      initialized  = false;
    
    public AnimStep(){
    	
    }
    
    public AnimStep(GameState aGameState){
    	this.game=aGameState;
    }
    
    /**
     * Copies only the setup fields. frames, attributes and items are the same array references as
     * the source, and position and frame state stay at defaults, so init must run before draw.
     */
    public AnimStep(AnimStep anotherAnimStep){
    	this.originX=anotherAnimStep.originX;
    	this.type=anotherAnimStep.type;
    	this.index=anotherAnimStep.index;
    	this.timer=anotherAnimStep.timer;
    	this.direction=anotherAnimStep.direction;
    	this.offsetX=anotherAnimStep.offsetX;
    	this.offsetY=anotherAnimStep.offsetY;
    	this.layer=anotherAnimStep.layer;
    	this.frames=anotherAnimStep.frames;
    	this.attributes=anotherAnimStep.attributes;
    	this.speed=anotherAnimStep.speed;
    	this.visible=anotherAnimStep.visible;
    	this.flipped=anotherAnimStep.flipped;
    	this.active=anotherAnimStep.active;
    	this.items=anotherAnimStep.items;
    	this.game=anotherAnimStep.game;
    }

    /**
     * For sprites, the index is first mapped through indexOfSprite; a negative result returns with
     * nothing changed. Row and column are whole cells, e.g. posX 100 with cellWidth 16 gives col
     * 6. frameCount is cast to byte.
     */
    public final void init(int nPixelX,int nPixelY) {
    	int anIndex=this.index;
        if (this.type == 1) {
            anIndex = this.game.resolveTable(anIndex);
            if (anIndex < 0) {
                return;
            }
        }
        this.frameCount = (byte) this.game.animations.frames[anIndex].length;
        this.pause = 0;
        this.delay = 0;
        this.step = (this.frame = 0);
        this.posX = nPixelX;
        this.posY = nPixelY;

        this.row = (byte) (this.posY / this.game.tileHeight);
        this.col = (byte) (this.posX / this.game.tileWidth);
        this.moving = false;
        this.initialized = true;
    }

    /**
     * Screen position is world position minus camera. Types other than 0 and 1 draw nothing.
     */
    public final void draw() {
        int aX = this.posX - this.game.cameraX;
        int aY = this.posY - this.game.cameraY;
        if (this.type == 0) {
            this.game.drawAnimFrame(this.game.graphics, this.index, this.frame, aX, aY);
        } else if (this.type == 1) {
            this.game.drawAnimFrameAlt(this.game.graphics, this.index, this.frame, aX, aY);
        }
    }
}
