/*
 * Draws a grid as 4 by 4 pixel tiles on top of TileBase, filling one rectangle in the current
 * colour for each cell with a non-zero id. setMap sizes the layer from the GridView.
 * drawTileRegion and drawObject fill blocks of tiles through the viewport, and drawObject places a
 * sprite's block using the main scene's map view.
 */
package game;

import app.tilemap.TileBase;
import game.actor.Sprite;

import javax.microedition.lcdui.Graphics;

public class MapView extends TileBase {
    public GridView map;
    public int viewCols;
    public int viewRows;

    public MapView() {
        setTileSize(4, 4);
    }

    /**
     * The layer gets one tile per grid cell, so a 30 by 20 grid gives a 120 by 80 pixel layer.
     * viewCols and viewRows divide the grid's getWidth and getHeight by the tile size, so a width
     * of 160 gives 40.
     */
    public void setMap(GridView grid) {
        this.map = grid;
        int cols = this.map.getColumns();
        int rows = this.map.getRows();
        int pixelW = cols * this.tileWidth;
        int pixelH = rows * this.tileHeight;
        setSize(cols, rows);
        setPixelSize(pixelW, pixelH);
        this.viewCols = grid.getWidth() / this.tileWidth;
        this.viewRows = grid.getHeight() / this.tileHeight;
    }

    public void build(GridView grid) { setMap(grid); }

    protected void paintTile(Graphics graphics, int col, int row, int x, int y) {
        // Cells with id 0 are left unpainted.
        if (this.map.getTileId(col, row) != 0) {
            graphics.fillRect(x, y, this.tileWidth, this.tileHeight);
        }
    }

    public void drawTileRegion(Graphics graphics, int col, int row, int width, int height) {
        // row is the bottom of the block, which extends upward: row 10 with height 3 covers rows 8
        // to 10.
        int endRow = row - (height - 1);
        int x = tileColumnAt(col);
        int y = tileRowAt(endRow);
        int pixelW = this.tileWidth * width;
        int pixelH = this.tileHeight * height;
        this.viewport.fillRectAt(graphics, x, y, pixelW, pixelH);
    }

    public void paintMarker(Graphics graphics, Sprite sprite, int width, int height) { drawObject(graphics, sprite, width, height); }

    public void drawObject(Graphics graphics, Sprite sprite, int width, int height) {
        // The row comes from the scene's main map view: firstRow of the cell above the sprite's
        // cell.
        TileBase mapView = GameScene.getInstance().mapView;
        drawTileRegion(graphics, sprite.getTileColumn(), mapView.firstRow(sprite.getCellY() - 1), width, height);
    }
}
