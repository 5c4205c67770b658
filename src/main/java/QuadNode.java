/**
 * QuadNode类，A*寻路的节点，主要用于敌人在地图格子上寻路。
 * QuadNode
 */
final class QuadNode
{
    /**
     * 父节点
     */
    QuadNode parent;
    
    /*
     * 相邻节点
     */
    QuadNode[] children = new QuadNode[4];
    
    /**
     * 总代价
     */
    int totalCost;
    
    /**
     * 估计代价
     */
    int estimate;
    
    /**
    * 已走代价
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
    * 类构造函数，设置节点坐标。
    * @param x 横向位置
    * @param y 纵向位置
    */
    public QuadNode(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
}
