/*
 * Draws the part of a tile grid that falls inside a Camera's view and keeps that camera within the
 * layer's scroll bounds. paintRegion turns the view's first and last pixels into column and row
 * ranges through the subclass's firstColumn and firstRow. It clamps those ranges to the grid and
 * calls paintTile once per visible cell at its screen position. The clamp and align methods move
 * the camera through setX and setY, so its listeners move too. A viewport must be set before paint
 * or any clamp or align call.
 */
package app.tilemap;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for grid-based background layers. Owns a grid of columns ×
 * rows, a tile size, scroll bounds for the viewport (minScrollX..maxScrollX
 * horizontally, minScrollY..maxScrollY vertically), and a reference
 * to a {@link Camera} used to clamp the scroll window and align to tile
 * boundaries.
 *
 * Subclasses supply tile-column/tile-row pixel conversion
 * and a paintTile hook that draws one tile at a given pixel position.
 */
public abstract class TiledLayer {
    protected int columns;
    protected int rows;

    protected int tileWidth;
    protected int tileHeight;

    protected int minScrollX;
    protected int maxScrollX;
    protected int minScrollY;
    protected int maxScrollY;

    protected Camera viewport;

    protected abstract void paintTile(Graphics g, int col, int row, int x, int y);

    protected void paintRegion(Graphics g, int camX, int camY, int camW, int camH, int screenOffsetX, int screenOffsetY) {
        int startColumn = firstColumn(camX);
        int startRow = firstRow(camY);

        // This uses the view's last pixel, not the pixel just past it.
        int endColumn = firstColumn(camX + camW - 1);
        int endRow = firstRow(camY + camH - 1);

        // With zero columns, endColumn becomes -1 and no tile is painted.
        if (startColumn < 0) startColumn = 0;
        if (startRow < 0) startRow = 0;
        if (endColumn > columns - 1) endColumn = columns - 1;
        if (endRow > rows - 1) endRow = rows - 1;

        // pre-offset for the camera view frame
        int preOffsetY = -camY + screenOffsetY;
        // Adding this to a tile's pixel position gives its screen position; for example, a tile at
        // pixel 64 with camX 50 and offset 0 paints at 14.
        int preOffsetX = -camX + screenOffsetX;

        for (int row = startRow; row <= endRow; row++) {
            int y = tileRowAt(row) + preOffsetY;
            for (int column = startColumn; column <= endColumn; column++) {
                paintTile(g, column, row, tileColumnAt(column) + preOffsetX, y);
            }
        }
    }

    public void paint(Graphics g) {
        paintRegion(g, viewport.getX(), viewport.getY(), viewport.getWidth(), viewport.getHeight(), viewport.getOffsetX(), viewport.getOffsetY());
    }

    /**
     * This paints the same view as paint, but at the caller's screen offset instead of the
     * camera's.
     */
    public void paintAt(Graphics g, int screenOffsetX, int screenOffsetY) {
        paintRegion(g, viewport.getX(), viewport.getY(), viewport.getWidth(), viewport.getHeight(), screenOffsetX, screenOffsetY);
    }
    public void setSize(int newColumns, int newRows) {
        columns = newColumns;
        rows = newRows;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    protected void setTileSize(int newTileWidth, int newTileHeight) {
        tileWidth = newTileWidth;
        tileHeight = newTileHeight;
        // The scroll bounds reset to 0..tileWidth and 0..tileHeight here, so setOffsets must
        // follow setTileSize to keep custom bounds.
        clampOffset();
    }

    public int getTileWidth() {
        return tileWidth;
    }

    public int getTileHeight() {
        return tileHeight;
    }

    /**
     * Sets the scroll bounds: minX..maxX horizontally and minY..maxY vertically.
     */
    public void setOffsets(int minX, int minY, int maxX, int maxY) {
        minScrollX = minX;
        maxScrollX = maxX;
        minScrollY = minY;
        maxScrollY = maxY;
    }

    protected void clampOffset() {
        setOffsets(0, 0, tileWidth, tileHeight);
    }

    public int getMinScrollX() {
        return minScrollX;
    }

    public int getMaxScrollX() {
        return maxScrollX;
    }

    public int getMinScrollY() {
        return minScrollY;
    }

    public int getMaxScrollY() {
        return maxScrollY;
    }

    public void setViewport(Camera camera) {
        viewport = camera;
    }

    public Camera getViewport() {
        return viewport;
    }

    public void followViewport() {
        clampX();
        clampY();
    }

    public void clampX() {
        // A view wider than maxScrollX - minScrollX gets no horizontal clamp at all.
        if (!canMoveX()) {
            return;
        }
        int x = viewport.getX();
        int w = viewport.getWidth();

        // Example: with bounds 0..320, width 240 and x 100, the right edge 340 passes 320, so x
        // becomes 80.
        if (x < minScrollX) {
            x = minScrollX;
        } else if (w <= maxScrollX && x + w > maxScrollX) {
            x = maxScrollX - w;
        }
        viewport.setX(x);
    }

    public boolean canMoveX() {
        if (viewport.getWidth() > maxScrollX - minScrollX) {
            return false;
        }
        return true;
    }

    public void clampY() {
        // Unlike clampX there is no fit check, so a view taller than maxScrollY keeps any y at or
        // above minScrollY.
        int y = viewport.getY();
        int h = viewport.getHeight();

        if (y < minScrollY) {
            y = minScrollY;
        } else if (h <= maxScrollY && y + h > maxScrollY) {
            y = maxScrollY - h;
        }
        viewport.setY(y);
    }

    // wrap the viewport position into the range of a single tile
    public void followTile() {
        alignX();
        alignY();
    }

    public void alignX() {
        // Java's % keeps the dividend's sign, so negative results are shifted up; for example, -5
        // with tile width 16 gives 11. A tile width of 0 throws ArithmeticException.
        int x = viewport.getX() % tileWidth;
        if (x < 0) {
            x += tileWidth;
        }
        // The wrap goes through setX, so listeners receive the whole jump as a delta; going from
        // 35 to 3 passes them -32 before scaling.
        viewport.setX(x);
    }

    public void alignY() {
        int y = viewport.getY() % tileHeight;
        if (y < 0) {
            y += tileHeight;
        }
        viewport.setY(y);
    }

    public abstract int tileColumnAt(int column);

    public abstract int tileRowAt(int row);

    public abstract int firstColumn(int pixelX);

    public abstract int firstRow(int pixelY);
}
