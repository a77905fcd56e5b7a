/*
 * Draws and positions one animated tile whose frames come from a SpriteAnimation, rendering either
 * from a plain Image or through a TileSprite. The column picks an animation sequence and the row
 * picks a frame within it, and together they give the tile id that drives drawing and every rect,
 * point and pivot lookup. Each column keeps its own orientation, and geometry lookups first
 * transform the tile-local shape by that orientation and then shift it by the cell offset. Drawing
 * walks the tile's parts, cutting each part's region from the atlas and combining the part's own
 * transform with the cell orientation through orientationTable.
 */
package app.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileCell {

    /**
     * 坐标集
     */
    private int offsetX, offsetY;
    /**
     * 可见性
     */
    private boolean visible = true;
    /**
     * 所在列 与 帧数
     */
    private int column, row;
    /**
     * 标志
     */
    private long flags;
    /**
     * 移动与翻转标志
     */
    private boolean moved, flipped;
    /**
     * 图集
     */
    public Image image;
    /**
     * 动画贴图
     */
    public SpriteAnimation tileSet;
    /**
     * 精灵子
     */
    public TileSprite sprite;
    /**
     * 转向
     */
    private int[] orientations;
    /**
     * 精灵贴图
     */
    private boolean usesSprite;

    /**
     * 变换组合表
     */
    private static final int[][] orientationTable = {
            {0, 1, 2, 3, 4, 5, 6, 7}, {1, 0, 3, 2, 5, 4, 7, 6},
            {2, 3, 0, 1, 6, 7, 4, 5}, {3, 2, 1, 0, 7, 6, 5, 4},
            {4, 6, 5, 7, 0, 2, 1, 3}, {5, 7, 4, 6, 1, 3, 0, 2},
            {6, 4, 7, 5, 2, 0, 3, 1}, {7, 5, 6, 4, 3, 1, 2, 0},
    };

    /**
     * 变换表
     */
    private static final int[][] symmetryTable = {
            {6, 5, 2, 1}, {7, 4, 3, 0}, {4, 7, 0, 3}, {5, 6, 1, 2},
            {1, 2, 5, 6}, {0, 3, 4, 7}, {3, 0, 7, 4}, {2, 1, 6, 5},
    };

    /**
     * 构造函数
     *
     * @param i  tile图像
     * @param ani 动画
     */
    public TileCell(Image i, SpriteAnimation ani) {
        // 为简洁的分配
        image = i;
        // The animation must be set before the next step, because the default per-column
        // orientations are read from it at once; a null ani throws NullPointerException here.
        tileSet = ani;

        // 获取默认转向
        orientations = tileSet.getDefaultOrientations();

        // usesSprite selects the image branch in drawCell, and setSpriteFrame forwards only when
        // it is true.
        usesSprite = false;
    }

    /**
     * 构造函数
     *
     * @param s  相关贴图
     * @param ani 动画
     */
    public TileCell(TileSprite s, SpriteAnimation ani) {
        // 为简洁的分配
        sprite = s;
        tileSet = ani;

        // 获取默认转向
        orientations = tileSet.getDefaultOrientations();

        usesSprite = true;
    }

    /**
     * 构造函数
     *
     * @param ts tile
     */
    public TileCell(TileCell ts) {
        // 为简洁的分配
        offsetX = ts.offsetX;
        offsetY = ts.offsetY;
        visible = ts.visible;
        column = ts.column;
        row = ts.row;
        flags = ts.flags;
        moved = ts.moved;
        flipped = ts.flipped;
        image = ts.image;
        sprite = ts.sprite;
        usesSprite = ts.usesSprite;
        tileSet = ts.tileSet;

        // 重新定位数组
        int l = ts.orientations.length;
        // Only the orientations array is duplicated, so setOrientation on the copy leaves the
        // source cell alone, while image, sprite and tileSet stay shared references.
        orientations = new int[l];

        // 复制内容
        System.arraycopy(ts.orientations, 0, orientations, 0, l);
    }

    /**
     * 设置当前帧
     *
     * @param index 帧索引
     */
    public void setSpriteFrame(int index) {
        // 只适用于精灵实例
        if (usesSprite) {
            // In image mode this call does nothing and raises no error.
            sprite.setFrame(index);
        }
    }

    /**
     * 设置 TileCell 的坐标
     *
     * @param x x坐标
     * @param y y坐标
     */
    public void setOffset(int x, int y) {
        // 设置偏移量
        offsetX = x;
        offsetY = y;
    }

    /**
     * 设置 TileCell 的 x轴坐标
     *
     * @param x x坐标
     */
    public void setOffsetX(int x) {
        // 设置偏移量
        offsetX = x;
    }

    /**
     * 设置 TileCell 的 y轴坐标
     *
     * @param y y坐标
     */
    public void setOffsetY(int y) {
        // 设置偏移量
        offsetY = y;
    }

    /**
     * 移动 TileCell 的坐标
     *
     * @param dx x轴位移
     * @param dy y轴位移
     */
    public void moveBy(int dx, int dy) {
        // Relative move, unlike setOffset, so repeated calls accumulate.
        offsetX += dx;
        offsetY += dy;
    }

    /**
     * 获取x坐标
     *
     * @return x坐标
     */
    public int getOffsetX() {
        return offsetX;
    }

    /**
     * 获取y坐标
     *
     * @return y坐标
     */
    public int getOffsetY() {
        return offsetY;
    }

    /**
     * 设置所在列
     *
     * @param column 所在列
     */
    public void setColumn(int column) {

        // Valid columns run from 0 to the sequence count minus one. Switching column restarts at
        // row 0 because the old row may be past the end of the new sequence, for example row 5 of
        // a column that has 3 frames.
        if (column >= 0 && column < getColumnCount()) {
            this.column = column;
            row = 0;

            moved = false;
        } else {
            // Throw out-of-range exception
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * 获取所在列
     *
     * @return 所在列
     */
    public int getColumn() {
        return column;
    }

    /**
     * 获取列数总数
     *
     * @return 列数总数
     */
    public int getColumnCount() {
        return tileSet.getSequenceCount();
    }

    /**
     * 设置所在帧数
     *
     * @param row 所在帧
     */
    public void setRow(int row) {
        // 检查是否可用
        if (row >= 0 && row < getRowsInColumn()) {
            // Assign the row
            this.row = row;

            moved = false;
        } else {
            // Throw out-of-range exception
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * 获取所在帧数
     *
     * @return 所在帧数
     */
    public int getRow() {
        return row;
    }

    /**
     * 当前状态下设置转向
     *
     * @param orientation 当前转向
     */
    public void setOrientation(int orientation) {
        // 检查是否可用
        if (orientation >= 0 && orientation <= 7) {
            // The orientation is stored under the current column, so it applies only while that
            // column is selected. Values 0 to 7 are the same cases that Rect.transform handles.
            orientations[column] = orientation;
        } else {
            // Throw invalid argument exception
            throw new IllegalArgumentException();
        }
    }

    /**
     * 获取当前状态下转向
     *
     * @return 当前转向
     */
    public int getOrientation() {
        return orientations[column];
    }

    /**
     * 下一帧
     */
    public void advanceRow() {
        // 循环到下一帧
        row = (row + 1) % getRowsInColumn();
    }

    /**
     * 是否是最后一帧
     *
     * @return 如果是最后一帧则为 true
     */
    public boolean isLastRow() {
        // With 4 frames this is true only at row 3, and with a single frame it is always true.
        return (getRow() == getRowsInColumn() - 1);
    }

    /**
     * 移到倒数第二帧
     */
    public void moveToPenultimateRow() {
        // For 5 frames this moves to row 3. With one frame or none the row is left unchanged,
        // since count - 2 would be negative.
        int count = getRowsInColumn();

        if (count > 1) {
            setRow(count - 2);
        }
    }

    /**
     * @return 贴图 id
     */
    public int getTileId() {
        // The tile id comes from the current column and row, so it changes after each setColumn,
        // setRow or advanceRow.
        return tileSet.getFrame(column, row);
    }

    /**
     * 获取帧数
     *
     * @return 帧数
     */
    public int getRowsInColumn() {
        // Counts frames in the current column only, which is the bound for setRow and the modulus
        // for advanceRow; a column with zero frames makes that modulo throw ArithmeticException.
        return tileSet.getFrameCount(column);
    }

    /**
     * 获取坐标点
     *
     * @param point 坐标点序数
     * @return 坐标点
     */
    public Point getScreenPoint(int point) {
        // 获取当前块
        int tile = getTileId();

        // 获取坐标点
        Point p = tileSet.getPoint(tile, point);

        // 施加转换
        p.transform(getOrientation());

        // 适用 TileCell 偏移量
        p.translate(offsetX, offsetY);

        // The point is mirrored or rotated around the tile origin before the offset is added;
        // adding the offset first would mirror the offset as well.
        return p;
    }

    /**
     * 获取矩形
     *
     * @param index 矩形序列
     * @return 矩形边框
     */
    public Rect getRect(int index) {
        // Uses the current tile id, while getRectAt accepts any tile but still applies the current
        // column's orientation.
        return getRectAt(getTileId(), index);
    }

    /**
     * 获取矩形
     *
     * @param tile  tile使用
     * @param index 索引
     * @return 矩形边框
     */
    public Rect getRectAt(int tile, int index) {
        // 获取矩形边界
        Rect rect = tileSet.getRect(tile, index);

        // 施加转换
        rect.transform(getOrientation());

        // 适用 TileCell 偏移量
        rect.translate(offsetX, offsetY);

        // Example: a rect with y=2 and height=3 under orientation 1 becomes y=-5 in
        // Rect.transform, and an offsetY of 100 then moves it to y=95.
        return rect;
    }

    /**
     * 获取转向
     *
     * @return 转向值
     */
    public int getRotation() {
        // 获取当前块
        int tile = getTileId();

        // 获取转向
        return tileSet.getRotation(tile);
    }

    /**
     * 获取矩形边界作为轴基点点
     *
     * @return 轴基点的边界
     */
    public Rect getPoint() {
        // Returns the current tile's pivot as a Rect, transformed and offset the same way as
        // getRect.
        return getPointAt(getTileId());
    }

    /**
     * 获取矩形边界作为枢轴点 "索引"
     *
     * @param tile 使用 的 tile
     * @return 枢轴点边界
     */
    public Rect getPointAt(int tile) {
        // 获取矩形边界
        Rect rect = tileSet.getPivot(tile);

        // 施加转换
        rect.transform(getOrientation());

        // 适用 TileCell 偏移量
        rect.translate(offsetX, offsetY);

        return rect;
    }

    /**
     * 设置"可见"属性的 TileCell
     *
     * @param visible 设置
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * 指定"可见"属性的 TileCell
     *
     * @return 如果 "可见"，则为 true，否则为 false
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * 绘制
     *
     * @param graph 绘制上下文
     * @param x        x坐标
     * @param y        y坐标
     */
    public void drawAt(Graphics graph, int x, int y) {
        // An invisible cell draws nothing, but its geometry lookups still work.
        if (visible) {
            // 绘制 Tile
            drawCell(graph, getTileId(), getOrientation(), x, y);
        }
    }

    /**
     * Draws each part of the given tile with x,y as the tile origin. The anchor 20 is TOP|LEFT in
     * MIDP Graphics, so fx,fy is each part's top-left corner.
     */
    public void drawCell(Graphics graph, int tile, int orientation, int x, int y) {
        //裁剪参数
        int tx, ty, tw, th;
        tx = graph.getClipX();
        ty = graph.getClipY();
        tw = graph.getClipWidth();
        th = graph.getClipHeight();

        // With no cell orientation, parts are drawn at their stored offsets and keep their own
        // transform.
        if (orientation == 0) {
            //获取剪辑长度
            int num = tileSet.getPartCount(tile);

            for (int i = 0; i < num; i++) {

                //获取图片帧与坐标
                int f = tileSet.getPartImage(tile, i);
                // Part offsets are relative to the tile origin x,y.
                int fx = tileSet.getPartX(tile, i) + x;
                int fy = tileSet.getPartY(tile, i) + y;
                int fo = tileSet.getPartTransform(tile, i);

                //裁切坐标与大小
                int cx = tileSet.getImageX(f);
                int cy = tileSet.getImageY(f);
                int cw = tileSet.getImageWidth(f);
                int ch = tileSet.getImageHeight(f);

                //绘制贴图
                if (!usesSprite)
                    GraphicsUtil.drawRegion(graph, image, cx, cy, cw, ch, fo, fx, fy, 20);
                else
                    sprite.drawRegion(graph, cx, cy, cw, ch, fx, fy, 20);
            }
        } else {
            //获取剪辑长度
            int num = tileSet.getPartCount(tile);

            for (int i = 0; i < num; i++) {

                //获取图片帧与坐标
                int f = tileSet.getPartImage(tile, i);
                int fx = tileSet.getPartX(tile, i) + x;
                int fy = tileSet.getPartY(tile, i) + y;
                int fo = tileSet.getPartTransform(tile, i);

                //裁切坐标与大小
                int cx = tileSet.getImageX(f);
                int cy = tileSet.getImageY(f);
                int cw = tileSet.getImageWidth(f);
                int ch = tileSet.getImageHeight(f);

                //相对坐标
                int dx = x - fx;
                // dx and dy are the part offsets negated (x - fx equals -partX), and the cases
                // below use them to mirror or rotate each part around x,y.
                int dy = y - fy;

                //映射
                int transform = orientationTable[fo][orientation];

                //转向 坐标
                switch (orientation) {
                    // Vertical flip. With y=50, partY=10 and ch=20, fy = 50 - (20 - (-10)) = 20,
                    // so the part spans 20..40, the mirror of 60..80 about y=50.
                    case 1: {
                        fy = y - (ch - dy);
                        break;
                    }
                    // Horizontal flip, computed the same way with cw along x.
                    case 2: {
                        fx = x - (cw - dx);
                        break;
                    }
                    case 3: {
                        fx = x - (cw - dx);
                        fy = y - (ch - dy);
                        break;
                    }
                    // Swaps the axes: fx = x + partY and fy = y + partX. Cases 5 to 7 also mirror,
                    // so they subtract the swapped extent (ch along x, cw along y).
                    case 4: {
                        fx = x - dy;
                        fy = y - dx;
                        break;
                    }
                    case 5: {
                        fx = x - (ch - dy);
                        fy = y - dx;
                        break;
                    }
                    case 6: {
                        fx = x - dy;
                        fy = y - (cw - dx);
                        break;
                    }
                    case 7: {
                        fx = x - (ch - dy);
                        fy = y - (cw - dx);
                        break;
                    }
                }

                //绘制贴图
                if (!usesSprite)
                    GraphicsUtil.drawRegion(graph, image, cx, cy, cw, ch, transform, fx, fy, 20);
                else
                    sprite.drawRegion(graph, cx, cy, cw, ch, fx, fy, 20);
            }
        }
    }

    /**
     * 绘制
     * @param graph 绘制上下文
     */
    public void draw(Graphics graph) {
        // Draws at the cell's own offset, which setOffset, setPosition and moveBy set.
        drawAt(graph, offsetX, offsetY);
    }

    /**
     * 帧宽 (当前 tile 的轴基点宽度)
     */
    public int getWidth() { return tileSet.getWidth(getTileId()); }

    /**
     * Each one-line method below only delegates. The first four all change the column and so reset
     * the row to 0.
     */
    public void setFrame(int c) { setColumn(c); }
    public void setFlag(int c) { setColumn(c); }
    public void setAnimation(int c) { setColumn(c); }
    public void copyFrom(int c) { setColumn(c); }
    public void animate() { advanceRow(); }
    public void update() { advanceRow(); }
    /**
     * These four all report whether the current row is the last frame of the column.
     */
    public boolean isFinished() { return isLastRow(); }
    public boolean isAnimationDone() { return isLastRow(); }
    public boolean canStep() { return isLastRow(); }
    public boolean isEmpty() { return isLastRow(); }
    /**
     * Both return the current row, and getTotal returns the frame count of the column.
     */
    public int getCount() { return getRow(); }
    public int currentIndex() { return getRow(); }
    public int getTotal() { return getRowsInColumn(); }
    public void setMapIndex(int r) { setRow(r); }
    public void resetAnimation() { setRow(0); }
    public void draw(Graphics g, int x, int y) { drawAt(g, x, y); }
    public void paint(Graphics g, int x, int y) { drawAt(g, x, y); }
    public void paintAt(Graphics g, int x, int y) { drawAt(g, x, y); }
    public void paint(Graphics g) { draw(g); }
    public void setPosition(int x, int y) { setOffset(x, y); }
    public void drawFrame(Graphics g, int t, int o, int x, int y) { drawCell(g, t, o, x, y); }
    /**
     * Takes an explicit tile id, but still applies the current orientation and offset.
     */
    public Rect getRect(int tile, int index) { return getRectAt(tile, index); }
    public Rect getFrameRect(int tile, int index) { return getRectAt(tile, index); }
    public Rect rectAt(int tile, int index) { return getRectAt(tile, index); }
    public Rect getFrameRect(int index) { return getRect(index); }
    public Point getPoint(int point) { return getScreenPoint(point); }
    public Rect getCurrentRect() { return getPoint(); }
    public void setReady(boolean v) { setVisible(v); }
}
