/*
 * Trap of kind 45 that draws its view image as a grid of tiles through a Camera. That grid is
 * columns by rows, clipped to a tileWidth by tileHeight window. initShape settles the tile size,
 * shifts the origin point, registers the area with the canvas and builds the TileLayer, in that
 * order. Each update sets or advances the camera time, and paint draws at point 0. Point 0 is
 * either taken as is or mapped to the screen through the world camera.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.GraphicsUtil;
import app.core.Rect;
import app.tilemap.Camera;
import app.tilemap.TileLayer;
import game.GameCanvas;
import game.actor.Sprite;

public class ImageTileLayer extends Trap {
	
	private short columns, rows, fadeInTime, fadeOutTime, scaleX, alpha;
	private boolean repeatX, repeatY, fixedPosition;
	private short tileWidth, tileHeight;
	private Camera tilemap;
	private TileLayer tileLayer;
	
	public ImageTileLayer() {
		kind = 45;
		state = 0;
	}
	
	public void readState(DataInputStream in) throws IOException {
		super.readState(in);
		columns = in.readShort();
		rows = in.readShort();
		fadeInTime = in.readShort();
		fadeOutTime = in.readShort();
		scaleX = in.readShort();
		alpha = in.readShort();
		repeatX = in.readBoolean();
		repeatY = in.readBoolean();
		fixedPosition = in.readBoolean();
		tileWidth = in.readShort();
		tileHeight = in.readShort();
	}
	
	public void initShape() {
		computeTileSize();
		resetLayout();
		adjustOrigin();
		moveToPivot();
		registerArea();
		buildTilemap();
	}
	
	private void computeTileSize() {
		// A negative size means the image's own width or height is used. Otherwise, unless locked,
		// the width is rounded with alignUp and the height with alignDown.
		if (tileWidth < 0) {
			tileWidth = (short)view.image.getWidth();
		}
		else if (!locked) {
			tileWidth = (short)Sprite.world.alignUp(tileWidth);
		}
		if (tileHeight < 0) {
			tileHeight = (short)view.image.getHeight();
		}
		else if (!locked) {
			tileHeight = (short)Sprite.world.alignDown(tileHeight);
		}
	}
	
	private void adjustOrigin() {
		// Raises point 0 by one tileHeight before moveToPivot; paint later uses point 0 as the
		// top-left of the clip.
		points[0][1] -= tileHeight;
	}
	
	private void registerArea() {
		Rect rect = new Rect(0, 0, tileWidth, tileHeight);
		GameCanvas.register(rect);
	}
	
	private void buildTilemap() {
		tilemap = new Camera(0, 0, tileWidth, tileHeight);
		tilemap.setScaleX(scaleX);
		// The alpha value read from the stream is what is passed as the camera's Y scale.
		tilemap.setScaleY(alpha);
		tilemap.setFollowX(repeatX);
		tilemap.setFollowY(repeatY);
		Image image = view.image;
		tileLayer = new TileLayer();
		tileLayer.setTileWidth(image.getWidth());
		tileLayer.setTileHeight(image.getHeight());
		// Every cell of the columns by rows grid is set to 1, and the tile set holds a single
		// image, so the grid repeats that one image.
		short[][] tileset = new short[columns][rows];
		for (int col = 0; col < columns; ++col) {
			for (int row = 0; row < rows; ++row) {
				tileset[col][row] = 1;
			}
		}
		tileLayer.setTiles(new Image[] { image }, tileset);
		tileLayer.attachCamera(tilemap);
		// The camera is made a listener of the world camera only when it repeats along at least
		// one axis.
		if (repeatX || repeatY) {
			Sprite.world.getCamera().addListener(tilemap);
		}
	}
	
	protected void onAfterUpdate() {
		// The two times are independent: a nonzero fadeInTime sets the time on every update, and a
		// nonzero fadeOutTime then advances it.
		if (fadeInTime != 0) {
			tilemap.setTime(fadeInTime);
		}
		if (fadeOutTime != 0) {
			tilemap.advanceTime(fadeOutTime);
		}
	}
	
	public void paint(Graphics g) {
		tileLayer.tick();
		int px = points[0][0];
		int py = points[0][1];
		// With fixedPosition the raw point is used as screen coordinates; otherwise it goes
		// through the world camera.
		if (!fixedPosition) {
			Camera cam = Sprite.world.getCamera();
			px = cam.toScreenX(points[0][0]);
			py = cam.toScreenY(points[0][1]);
		}
		// The graphics state is saved and restored so that the narrowed clip does not affect later
		// painting.
		GraphicsUtil.saveState(g);
		g.clipRect(px, py, tileWidth, tileHeight);
		tileLayer.draw(g, px, py);
		GraphicsUtil.restore(g);
	}
	
	public boolean isFixedPosition() {
		return fixedPosition;
	}
	
}
