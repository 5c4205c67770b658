/**
 * MenuConfig类，用于管理游戏中的菜单相关配置。
 * MenuConfig
 */
public final class MenuConfig {
    /** 
     * 标题
     */
    public String title = "";

    /**
     * 当前页数
     */
    public int[] counts = new int[26];

    /**
     * 页码A
     */
    public int[] slotsA = new int[26];

    /**
     * 页码B
     */
    public int[] slotsB = new int[26];

    /*
     * 主菜单项数量
     */
    int itemCount = 8;

    /**
     * 菜单列表
     */
    static final String[] menuLabels = new String[]{
        /*开始游戏*/   "\u5f00\u59cb\u6e38\u620f", 
        /*继续游戏*/   "\u7ee7\u7eed\u6e38\u620f",
        /*读取进度*/   "\u8bfb\u53d6\u8fdb\u5ea6", 
        /*更多游戏*/   "\u66f4\u591a\u6e38\u620f",
        /*声音设置*/   "\u58f0\u97f3\u8bbe\u7f6e", 
        /*关于我们*/   "\u5173\u4e8e\u6211\u4eec", 
        /*游戏说明*/   "\u6e38\u620f\u8bf4\u660e", 
        /*退出游戏*/   "\u9000\u51fa\u6e38\u620f", 
        /*结束标记*/ ""};
    
    /**
     * 加载提示
     */
    public String tipText = "";

    /*
     * 槽位
     */
    public String[] slots = new String[4];

    /**
     * 名称
     */
    public String[] names = new String[2];

    /**
     * 预载编号
     */
    public int[] pictureIds = null;

    /**
     * 图标动画编号
     */
    public int[] iconAnimIds = null;

    /**
     * 下标C
     */
    public int[] indexC = null;
}
