package game;

import app.core.Rect;
import app.core.TextFont;

import app.tilemap.MapRenderer;
import app.tilemap.Tile;
import app.tilemap.TileMap;

import javax.microedition.lcdui.Graphics;

/**
 * Tile-map view that can hand painting and tick work to an external renderer.
 */
public class GridView extends TileMap {

	/** Optional external renderer. Null means the base map paints itself. */
	private MapRenderer painter;

	/** Creates the view; the arguments are passed on to the base map. */
	public GridView(int columns, int rows) {
		super(columns, rows);
	}

	/** Assigns tiles and sizes the render surface. */
	public void setMap(TextFont tileset, Tile[][] map) {
		this.tileset = tileset;
		this.tiles = map;

		// The map is indexed [column][row], so the row count comes from the first column. An empty
		// outer array throws here.
		int columns = tiles.length;
		int rows = tiles[0].length;
		setSize(columns, rows);
		// The pixel size follows from the tile size, for example 20 columns by 16-pixel tiles
		// gives 320 pixels of width.
		setPixelSize(columns * tileWidth, rows * tileHeight);
	}

	public void setTiles(TextFont tileset, Tile[][] map) { setMap(tileset, map); }

	/** Sets or clears the externally supplied renderer. */
	public void setPainter(MapRenderer painter) {
		this.painter = painter;
	}

	/** Sets the renderer and has it redraw for the current map. */
	public void setBackdrop(MapRenderer painter) { setPainter(painter); tick(); }

	/** Sets a tile id and has the renderer redraw its buffer. */
	public void setTile(int column, int row, int id) {
		super.setTile(column, row, id);
		tick();
	}

	/** Clamps the camera into the scroll bounds, once per frame. */
	public void update() { followViewport(); }
	public boolean isScrollable() { return canMoveX(); }
	public void setRegion(int x1, int y1, int x2, int y2) { setOffsets(x1, y1, x2, y2); }
	public void clearRegion() { reset(); }
	public int getLeft() { return getMinScrollX(); }
	public int getRight() { return getMaxScrollX(); }
	public int getTop() { return getMinScrollY(); }
	public int getBottom() { return getMaxScrollY(); }
	public int getContentWidth() { return getWidth(); }
	/** Tile size; added to a cell origin it gives the cell's far edge. */
	public int getTileWidth() { return tileWidth; }
	public int getTileHeight() { return tileHeight; }
	/** Rounds a length up to whole tiles. */
	public int alignUp(int length) { return (length + tileWidth - 1) / tileWidth * tileWidth; }
	/** Rounds a length down to whole tiles. */
	public int alignDown(int length) { return length / tileHeight * tileHeight; }
	/** Tile width, the pixels per cell of ranges stored in cells. */
	public int getScale() { return tileWidth; }

	/** Forwards the tick to the attached renderer, if any. */
	public void tick() {
		// With no renderer attached, the tick does nothing.
		if (painter != null) {
			painter.markDirty();
		}
	}

	/** Paints through the attached renderer, or with the base map when none is set. */
	public void paint(Graphics graphics) {
		if (painter != null) {
			painter.paint(graphics, this);
		} else {
			super.paint(graphics);
		}
	}

	public int getTileFlags(int column, int row, int desiredMask) { return getSideMask(column, row, desiredMask); }

	/** The cell's rect in inclusive pixel bounds. */
	private Rect cellRect(int column, int row) {
		return new Rect(tileColumnAt(column), tileRowAt(row), tileWidth - 1, tileHeight - 1);
	}

	/** Left edge of the cell, hit when moving right. */
	public Rect getCellRect(int column, int row) { return cellRect(column, row).leftEdge(); }
	/** Right edge of the cell, hit when moving left. */
	public Rect getCellRectAlt(int column, int row) { return cellRect(column, row).rightEdge(); }
	/** Top edge of the cell, hit when moving down. */
	public Rect getCellEdgeRect(int column, int row) { return cellRect(column, row).topEdge(); }
	/** Bottom edge of the cell, hit when moving up. */
	public Rect getCellEdgeRectAlt(int column, int row) { return cellRect(column, row).bottomEdge(); }

	/** Returns the bit of the desired mask that matches the tile's flag value, or 0. */
	public int getSideMask(int column, int row, int desiredMask) {
		// Flag values map to mask bits out of numeric order: 3 maps to bit 8, 4 to bit 16, 5 to
		// bit 32, 6 to bit 128 and 7 to bit 64. For example, flag 6 with mask 0xFF returns 128.
		// Only one bit is ever returned, even when the mask holds several.
		int tileId = getTileFlags(column, row);
		if ((desiredMask & 1) != 0 && tileId == 0) {
			return 1;
		}
		if ((desiredMask & 2) != 0 && tileId == 1) {
			return 2;
		}
		if ((desiredMask & 4) != 0 && tileId == 2) {
			return 4;
		}
		if ((desiredMask & 0x10) != 0 && tileId == 4) {
			return 16;
		}
		if ((desiredMask & 0x20) != 0 && tileId == 5) {
			return 32;
		}
		if ((desiredMask & 8) != 0 && tileId == 3) {
			return 8;
		}
		if ((desiredMask & 0x40) != 0 && tileId == 7) {
			return 64;
		}
		if ((desiredMask & 0x80) != 0 && tileId == 6) {
			return 128;
		}
		return 0;
	}
}
