package game;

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
		setGridSize(columns, rows);
		// The pixel size follows from the tile size, for example 20 columns by 16-pixel tiles
		// gives 320 pixels of width.
		setSize(columns * tileWidth, rows * tileHeight);
	}

	/** Sets or clears the externally supplied renderer. */
	public void setPainter(MapRenderer painter) {
		this.painter = painter;
	}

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
