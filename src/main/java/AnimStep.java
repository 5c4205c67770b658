// 动画/精灵的运行时状态：type 为 0 时按动画绘制，为 1 时按换色动画绘制。
public final class AnimStep {
    short        columnId;
    byte         type         = 0;
    short        index;
    byte         moveType    = 0;
    short        offsetX;
    short        offsetY;
    byte         startFrame;
    short[]      deltaX;
    short[]      deltaY;
    byte         duration        = 1;
    boolean      deferred      = false;
    boolean      heroRelative      = false;
    boolean      primary       = false;
    byte         drawLayer        = -100;
    ImageData[]  items;
    GameState    game;
    int          posX;
    int          posY;
    byte         row;
    byte         col;
    byte         frame;
    byte         frameCount;
    byte         elapsed;
    byte         loopsDone;
    byte         delay;
    boolean      finished       = false;
    boolean      justStarted  = false;
    
    public AnimStep(){
    	
    }
    
    public AnimStep(GameState aGameState){
    	this.game=aGameState;
    }
    
    /**
     * Copies only the setup fields. deltaX, deltaY and items are the same array references as
     * the source, and position and frame state stay at defaults, so init must run before draw.
     */
    public AnimStep(AnimStep anotherAnimStep){
    	this.columnId=anotherAnimStep.columnId;
    	this.type=anotherAnimStep.type;
    	this.index=anotherAnimStep.index;
    	this.drawLayer=anotherAnimStep.drawLayer;
    	this.moveType=anotherAnimStep.moveType;
    	this.offsetX=anotherAnimStep.offsetX;
    	this.offsetY=anotherAnimStep.offsetY;
    	this.startFrame=anotherAnimStep.startFrame;
    	this.deltaX=anotherAnimStep.deltaX;
    	this.deltaY=anotherAnimStep.deltaY;
    	this.duration=anotherAnimStep.duration;
    	this.deferred=anotherAnimStep.deferred;
    	this.heroRelative=anotherAnimStep.heroRelative;
    	this.primary=anotherAnimStep.primary;
    	this.items=anotherAnimStep.items;
    	this.game=anotherAnimStep.game;
    }

    /**
     * For recolours, the index is first mapped through resolveTable; a negative result returns with
     * nothing changed. Row and column are whole cells, e.g. posX 100 with tileWidth 16 gives col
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
        this.loopsDone = 0;
        this.delay = 0;
        this.elapsed = (this.frame = 0);
        this.posX = nPixelX;
        this.posY = nPixelY;

        this.row = (byte) (this.posY / this.game.tileHeight);
        this.col = (byte) (this.posX / this.game.tileWidth);
        this.finished = false;
        this.justStarted = true;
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
