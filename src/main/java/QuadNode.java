/**
 * QuadNode类，作用为四叉树，主要用于游戏地图数据处理。
 * QuadNode
 */
final class QuadNode
{
    /**
     * 父节点
     */
    QuadNode parent;
    
    /*
     * 子节点
     */
    QuadNode[] children = new QuadNode[4];
    
    /**
     * 下标
     */
    int totalCost;
    
    /**
     * 宽度
     */
    int estimate;
    
    /**
    * 高度
    */
    int pathCost;
    
    /**
    * 横向位置
    */
    int x;
    
    /**
    * 纵向位置
    */
    int y;

    /**
    * 类构造函数，设置四叉树坐标。
    * @param x 横向位置
    * @param y 纵向位置
    */
    public QuadNode(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
}
