package app.tilemap;

import app.core.ArrayUtil;
import app.core.DataSource;
import app.core.TextFont;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class TileMap
        extends TileBase{

    /**
     * 瓷砖集
     */
    protected TextFont tileset;
    /**
     * 贴图数据
     */
    protected Tile[][] tiles;

    /**
     * 构造函数
     *
     * @param col 瓷砖宽度
     * @param row 瓷砖高度
     */
    public TileMap(int col, int row) {
        setTileSize(col, row);
    }

    /**
     * 删除数据
     */
    public void release() {
        tileset = null;
        tiles = null;
    }

    /**
     * 绘制瓷砖
     *
     * @param graph     画笔
     * @param col       瓷砖的列，应在[0,columns)范围内
     * @param row       瓷砖的行，应在[0,rows)范围内
     * @param x         绘制的x坐标
     * @param y         绘制的y坐标
     */
    protected void paintTile(Graphics graph, int col, int row, int x, int y) {

        //获得瓷砖的id
        int id = getTileId(col, row);

        //如果是空块，返回
        if (id == 0)
            return;

        //调整块id
        id--;

        // 获得视图旋转角度
        int mode = getTileRotation(col, row);

        //绘制瓷砖
        tileset.draw(graph, id, mode, x, y, 20);
    }

    /**
     * 获取块id
     *
     * @param col 贴图中的列应在[0,columns)范围内
     * @param row 贴图中的行应在[0,rows)范围内
     * @return 块 id
     */
    public int getTileId(int col, int row) {
        // Check if the content is valid or not
        if (inBounds(col, row))
        {
            // Return current ID
            return getTile(col, row).getId();
        }

        // Cells outside the map read as empty, so callers may query past the edges.
        return 0;
    }

    /**
     * 获取贴图数据转回转
     *
     * @param col 贴图中的列应在[0,columns)范围内
     * @param row 贴图中的行应在[0,rows)范围内
     * @return 贴图数据转回转的角度
     */
    public int getTileRotation(int col, int row) {
        // Check if the content is valid or not
        if (inBounds(col, row))
        {
            // Return current rotation
            return getTile(col, row).getRotation();
        }

        return 0;
    }

    /**
     * 从块中获取标志
     *
     * @param col 贴图中的列，应在[0,columns)范围内
     * @param row 贴图中的行，应在[0,rows)范围内
     * @return 贴图中指定位置的标志
     */
    public int getTileFlags(int col, int row) {
        // Check if the content is valid or not
        if (inBounds(col, row))
        {
            // Return current flags
            return getTile(col, row).getFlags();
        }

        // Out-of-range cells report no flags; setTileFlags ignores them as well.
        return 0;
    }

    /**
     * 为块设置标志
     *
     * @param col   贴图中的列，应在[0,columns)范围内
     * @param row   贴图中的行，应在[0,rows)范围内
     * @param flags 贴图中指定位置的标志。
     */
    public void setTileFlags(int col, int row, int flags) {
        //判断范围
        if (inBounds(col, row))
        {
            //设置标志
            getTile(col, row).setFlags(flags);
        }
    }

    /**
     * 设置块id，范围外忽略
     *
     * @param col 贴图中的列
     * @param row 贴图中的行
     * @param id  块 id
     */
    public void setTile(int col, int row, int id) {
        if (inBounds(col, row))
            getTile(col, row).setId(id);
    }

    /**
     * 获取贴图数据
     *
     * @param col 贴图中的列，应在[0,columns)范围内
     * @param row 贴图中的行，应在[0,rows)范围内
     * @return 返回 指定位置上的贴图
     */
    private Tile getTile(int col, int row) {
        // Indexed column first, matching the array layout from loadTiles.
        return tiles[col][row];
    }

    /**
     * 判断是否在范围内
     *
     * @param col 贴图上的列应在[0,columns)范围内
     * @param row 贴图上的行，应在[0,rows)范围内
     * @return 如果指定的位置在范围内，则返回 true，否则返回 false
     */
    private boolean inBounds(int col, int row) {
        // Check cell existence
        return (col >= 0 && col < columns && row >= 0 && row < rows);
    }

    /**
     * 从数据源中加载贴图数据
     *
     * @param source 数据源
     * @return 贴图数据
     */
    public static Tile[][][] loadTiles(DataSource source) {
        Tile[][][] t = null;

        try {
            // 读入数据
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(source.getBytes()));

            // 读入页数
            int page = dis.readInt();

            // 读入行数
            int rowCount = dis.readInt();

            // 读入列数
            int colCount = dis.readInt();

            // 初始化
            t = new Tile[page][colCount][rowCount];

            //迭代列
            for (int i = 0; i < colCount; i++) {
                for (int j = 0; j < page; j++) {

                    //迭代行
                    for (int q = 0; q < rowCount; q++) {

                        //贴图赋值
                        Tile tile = new Tile();

                        // 读入贴图数据
                        tile.read(dis);

                        t[j][i][q] = tile;
                    }
                }
            }

            // 关闭数据流
            dis.close();

            dis = null;

        } catch (IOException e) {
            // On a read error the exception is logged and the method returns the partly filled
            // array, or null if the header was not read.
            ArrayUtil.logException(e);
        }

        return t;
    }

}
