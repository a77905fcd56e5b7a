package app.tilemap;

import app.core.TileMath;

/**
 * Tiled layer with fixed-size cells: supplies the cell/pixel converters and a pixel size.
 */
public abstract class TileBase extends TiledLayer {
    /** Pixel size of the whole layer. */
    protected int width;
    /**
     * Pixel size is set apart from the grid's cell count.
     */
    protected int height;

    public int tileColumnAt(int column) {
        // Column 3 with 16-pixel tiles starts at x 48.
        return column * tileWidth;
    }

    public int tileRowAt(int row) {
        return row * tileHeight;
    }

    public int firstColumn(int pixelX) {
        // Rounds toward negative infinity, so pixel -1 is column -1, not 0.
        return TileMath.tileIndex(pixelX, tileWidth);
    }

    public int firstRow(int pixelY) {
        return TileMath.tileIndex(pixelY, tileHeight);
    }

    /** Sets the pixel size and resets the scroll bounds to the whole layer. */
    public void setPixelSize(int w, int h) {
        width = w;
        height = h;
        // Runs after the fields are set, so the bounds use the new size.
        reset();
    }

    /** Scroll bounds back to the whole layer. */
    public void reset() {
        setOffsets(0, 0, width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int toColumn(int x) { return firstColumn(x); }
    public int toRow(int y) { return firstRow(y); }
    public int toWorldX(int column) { return tileColumnAt(column); }
    public int toWorldY(int row) { return tileRowAt(row); }
    public int columnToX(int column) { return tileColumnAt(column); }
    public int rowToY(int row) { return tileRowAt(row); }
    public int getCellWidth() { return tileWidth; }
    public int getCellHeight() { return tileHeight; }
    public int viewWidth() { return tileWidth; }
    public int viewHeight() { return tileHeight; }
    public Camera getCamera() { return viewport; }
}
