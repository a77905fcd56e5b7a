package app.core;

import javax.microedition.lcdui.Graphics;

public class Rect{
    //x坐标
    public int x;
    //y坐标
    public int y;
    //宽
    public int width;
    //高
    public int height;

    /**
     * 构造边界为0，0，0，0的矩形
     */
    public Rect() {
        this(0, 0, 0, 0);
    }

    /**
     * 设置边界的构造函数
     *
     * @param x      起始位置的 x 坐标
     * @param y      起始位置的 y 坐标
     * @param width  矩形域的宽度
     * @param height 矩形域的高度
     */
    public Rect(int x, int y, int width, int height) {
        // 设置整个边界
        setBounds(x, y, width, height);
    }

    /**
     * 以给定点为起点的构造函数
     *
     * @param p 矩形的起点
     * @param width  矩形域的宽度
     * @param height 矩形域的高度
     */
    public Rect(Point p, int width, int height) {
        this(p.x, p.y, width, height);
    }

    /**
     * 由两个对角点构造矩形
     *
     * @param x1 第一个角的 x 坐标
     * @param y1 第一个角的 y 坐标
     * @param x2 第二个角的 x 坐标
     * @param y2 第二个角的 y 坐标
     */
    public static Rect fromCorners(int x1, int y1, int x2, int y2) {
        // Width and height come out non-negative whatever the order of the corners.
        int x = x1, width = 0;

        int y = y1, height = 0;

        // 获取宽度
        if (x2 >= x1) {
            x = x1;
            width = x2 - x1;
        } else {
            x = x2;
            width = x1 - x2;
        }

        // 获取高度
        if (y2 >= y1) {
            y = y1;
            height = y2 - y1;
        } else {
            y = y2;
            height = y1 - y2;
        }

        // 初始化矩形
        return (new Rect(x, y, width, height));
    }

    /**
     * 复制构造函数
     *
     * @param rect 要复制的边界
     */
    public Rect(Rect rect) {
        this(rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * 矩形边框设置
     *
     * @param x      起始位置的x坐标
     * @param y      起始位置的y坐标
     * @param width  矩形域的宽度
     * @param height 矩形域的高度
     */
    public void setBounds(int x, int y, int width, int height) {
        // 分配边界
        this.x = x;

        this.y = y;

        this.width = width;

        this.height = height;
    }

    /**
     * 设定另外一个矩形边界
     *
     * @param rect 取复制的边界
     */
    public void copyFrom(Rect rect) {
        // 设置边界
        setBounds(rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * 指定x坐标的取值函数
     *
     * @return 左侧上方顶点的x位置
     */
    public int getX() {
        return x;
    }

    /**
     * 指定边界宽度的取值函数
     *
     * @return 宽度
     */
    public int getWidth() {
        return width;
    }

    /**
     * 指定边界高度的取值函数
     *
     * @return 高度
     */
    public int getHeight() {
        return height;
    }

    /**
     * 移动边界
     *
     * @param xOffset 水平移动偏移量
     * @param yOffset 垂直移动偏移量
     */
    public void translate(int xOffset, int yOffset) {
        x += xOffset;
        y += yOffset;
    }

    /**
     * 判断是否相交
     *
     * @param rect 用来跟另一个矩形相交
     * @return 如果传入的矩形边界与本边界相交, 则返回true; 否则返回false
     */
    public boolean intersects(Rect rect) {
        return ArrayUtil.rectsIntersect(x, y, width, height, rect.x, rect.y,
                rect.width, rect.height);
    }

    /**
     * 返回相交的边界，作为一个新的矩形边界
     *
     * @param rect 用来与另一个矩形相交的矩形
     * @return 包含两个矩形交点的矩形边框
     */
    public Rect intersection(Rect rect) {
        // 计算上下界
        int x1 = Math.max(x, rect.x);

        int y1 = Math.max(y, rect.y);

        // Disjoint rectangles give a negative width or height; hasNegativeSize detects that.
        int x2 = Math.min(x + width, rect.x + rect.width);

        int y2 = Math.min(y + height, rect.y + rect.height);

        // 构建相交边界
        return new Rect(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * 按给定的变换参数转换矩形
     *
     * @param transform 变换参数
     */
    public void transform(int transform) {
        // 转换边界
        int newX, newY, newWidth, newHeight;

        newX = x;
        newY = y;
        newWidth = width;
        newHeight = height;

        // Cases 0 to 7 match the eight orientations; 4 to 7 swap the axes, so width and height
        // swap. Unknown values leave the rectangle unchanged.
        switch (transform) {
            case 0:
                newX = x;
                newY = y;
                newWidth = width;
                newHeight = height;
                break;

            case 1:
                newX = x;
                newY = -(y + height);
                newWidth = width;
                newHeight = height;
                break;

            case 2:
                newX = -(x + width);
                newY = y;
                newWidth = width;
                newHeight = height;
                break;

            case 3:
                newX = -(x + width);
                newY = -(y + height);
                newWidth = width;
                newHeight = height;
                break;

            case 4:
                newX = y;
                newY = x;
                newWidth = height;
                newHeight = width;
                break;

            case 5:
                newX = -(y + height);
                newY = x;
                newWidth = height;
                newHeight = width;
                break;

            case 6:
                newX = y;
                newY = -(x + width);
                newWidth = height;
                newHeight = width;
                break;

            case 7:
                newX = -(y + height);
                newY = -(x + width);
                newWidth = height;
                newHeight = width;
                break;
        }

        // 应用新转换
        setBounds(newX, newY, newWidth, newHeight);
    }

    /**
     * 检查是否有负尺寸
     *
     * @return 如果尺寸为负值，则为 true，否则为 false
     */
    public boolean hasNegativeSize() {
        // True for an empty intersection result.
        return (width < 0 || height < 0);
    }

    //比较两个对象
    public boolean equals(Object obj) {
        //比较引用地址
        if (this == obj)
            return true;
        //比较对象是否为空
        if (obj == null)
            return false;
        //比较类是否一致
        if (getClass() != obj.getClass())
            return false;

        //类型转换
        Rect other = (Rect) obj;

        return (x == other.x && y == other.y && width == other.width && height == other.height);
    }

    /**
     * 作为实心矩形绘制
     *
     * @param graph 渲染上下文
     * @param xOffset  原始x位置
     * @param yOffset  原始y位置
     */
    public void fillAt(Graphics graph, int xOffset, int yOffset) {
        // 填充矩形
        graph.fillRect(x + xOffset, y + yOffset, width, height);
    }

    /** Same as fillAt. */
    public void draw(Graphics graph, int xOffset, int yOffset) {
        fillAt(graph, xOffset, yOffset);
    }

    /**
     * x的纵轴中位数
     *
     * @return 纵轴中心的 x 坐标
     */
    public int centerX() {
        // Shift by one halves the size rounding toward negative infinity.
        return x + (width >> 1);
    }

    /**
     * y的横轴中位数
     *
     * @return 横轴中心的 y 坐标
     */
    public int centerY() {
        return y + (height >> 1);
    }

    /**
     * 获取顶边沿的矩形边界
     *
     * @return 顶边的边界
     */
    public Rect topEdge() {
        return new Rect(x, y, width, 0);
    }

    /**
     * 获取底部边沿的矩形边界
     *
     * @return 底边的边框
     */
    public Rect bottomEdge() {
        return new Rect(x, y + height, width, 0);
    }

    /**
     * 获取左边沿的矩形边界
     *
     * @return 左边边框
     */
    public Rect leftEdge() {
        return new Rect(x, y, 0, height);
    }

    /**
     * 获取右边沿的矩形边界
     *
     * @return 右边的边框
     */
    public Rect rightEdge() {
        return new Rect(x + width, y, 0, height);
    }

    /**
     * 获取紧邻上边缘外侧的矩形边界
     *
     * @return 边界位于上方
     */
    public Rect aboveEdge() {
        // Sits one pixel outside the edge, so it does not intersect this rectangle.
        return new Rect(x, y - 1, width, 0);
    }

    /**
     * 获取紧邻下边缘外侧的矩形边界
     *
     * @return 边框位于下方
     */
    public Rect belowEdge() {
        return new Rect(x, y + height + 1, width, 0);
    }

    /**
     * 获取紧邻左边缘外侧的矩形边界
     *
     * @return 左边界
     */
    public Rect leftNeighbor() {
        return new Rect(x - 1, y, 0, height);
    }

    /**
     * 获取紧邻右边缘外侧的矩形边界
     *
     * @return 右侧边框
     */
    public Rect rightNeighbor() {
        return new Rect(x + width + 1, y, 0, height);
    }

    /**
     * 测试边界是否严格位于左边
     *
     * @param bounds 用于测试的边界
     * @return 如果边界位于左侧，则测试为真
     */
    public boolean isLeftOf(Rect bounds) {
        // 检查是否位于左侧
        return (!intersects(bounds) && (x + width < bounds.x));
    }

    /**
     * 测试边界是否严格位于右边
     *
     * @param bounds 用于测试的边界
     * @return 如果边界位于右侧，则测试为真
     */
    public boolean isRightOf(Rect bounds) {
        // 检查是否位于右侧
        return (!intersects(bounds) && (x > bounds.x + bounds.width));
    }
}
