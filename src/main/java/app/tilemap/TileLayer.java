package app.tilemap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Layer of image tiles whose camera is wrapped into one tile, so the grid repeats seamlessly.
 */
public class TileLayer extends TileBase {
    private Image[] images;
    private short[][] ids;

    public void setTileWidth(int w) {
        // Keeps the other dimension as it is.
        setTileSize(w, tileHeight);
    }

    public void setTileHeight(int h) {
        setTileSize(tileWidth, h);
    }

    /** Sets the images and the 1-based image ids, indexed [column][row]; 0 is empty. */
    public void setTiles(Image[] images, short[][] ids) {
        this.images = images;
        this.ids = ids;
        // Indexed [column][row], so ids.length is the column count; ids must not be empty.
        setSize(ids.length, ids[0].length);
    }

    public void attachCamera(Camera camera) {
        setViewport(camera);
    }

    /** Wraps the camera into one tile; called once per frame. */
    public void tick() {
        followTile();
    }

    public void draw(Graphics g, int x, int y) {
        paintAt(g, x, y);
    }

    protected void paintTile(Graphics g, int col, int row, int x, int y) {
        // Ids are 1-based: id 1 draws images[0], and 0 draws nothing.
        int id = ids[col][row];
        if (id != 0) {
            // (x, y) is the cell's top-left corner.
            g.drawImage(images[id - 1], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
