package app.tilemap;

import app.core.GraphicsUtil;
import app.core.Point;
import app.core.TileMath;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapRenderer
{
    private Image buffer;
    private Graphics bufferGraphics;
    private int fillColor;

    /** Reference point to which buffer content is rendered */
    private int originX;
    private int originY;

    /** Offset of reference point */
    private int refOffX;
    private int refOffY;

    /** Tile size */
    private int tileWidth;
    private int tileHeight;

    /** Offset in background */
    private int shiftY;
    private int shiftX;

    /** Rows in main buffer */
    private int rows;

    /** Columns in main buffer */
    private int columns;

    // Buffer width and height
    private int bufferWidth;
    private int bufferHeight;

    /** Dirty buffer (so that a complete update is necessary) */
    private boolean dirty;

    // Debug mode: draw the buffer unwrapped and mark its seams
    private static boolean gridDebugEnabled;

    public MapRenderer(int screenWidth, int screenHeight,
        int tileWidth, int tileHeight)
    {
        // Create the buffer
        initBuffer(screenWidth, screenHeight, tileWidth, tileHeight);

        // Mark the buffer as dirty
        markDirty();
    }

    /** Initialize the buffer */
    private void initBuffer(int screenWidth, int screenHeight,
        int tileWidth, int tileHeight)
    {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;

        // One spare row and column beyond the screen so a partly scrolled view is still fully
        // covered. Example: 240 px high with 16 px tiles gives 239/16+2 = 16 rows, 256 px.
        rows = (screenHeight-1) / this.tileHeight + 2;
        columns = (screenWidth-1) / this.tileWidth + 2;

        bufferWidth = columns * this.tileWidth;
        bufferHeight = rows * this.tileHeight;

        // The buffer is sized once here; a later change of screen or tile size needs a new
        // renderer.
        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
    }

    /** Apply wrapping */
    private int wrapIndex(int index, int shift, int threshold)
    {
        // Shift is a pixel offset into the ring buffer and must stay in [0, threshold]; threshold
        // is the buffer size in pixels.
        index += shift;

        if (index > threshold)
        {
            // Check if the shift is at the bounds
            if (index - shift == threshold)
            {
                index -= threshold;
            }
            else
            {
                markDirty();
            }
        }
        else if (index < 0)
        {
            // Check if the shift is at the bounds
            if (index - shift == 0)
            {
                // From 0 a negative step wraps to threshold + step. Example: width 256, step -16
                // gives 240.
                index += threshold;
            }
            else
            {
                markDirty();
            }
        }

        return index;
    }

    /** Scroll the image */
    private void scrollTo(TiledLayer layer, int x, int y)
    {
        // Check for the dirty flag
        if (dirty)
        {
            // Plug the new origin
            originX = x;
            // After a full redraw the buffer's first pixel corresponds to this origin minus its
            // sub-tile offset.
            originY = y;

            // Compute the offset
            refOffX = TileMath.tileOffset(originX, tileWidth);
            refOffY = TileMath.tileOffset(originY, tileHeight);

            // Update the buffer
            redrawAll(layer);
        }
        else
        {
            // Check for the origin motion
            if (originX == x && originY == y)
            {
                // Do nothing
                return;
            }

            // Compute position differential
            int diffIX = TileMath.tileIndex(x, tileWidth) - TileMath.tileIndex(originX, tileWidth);
            // Motion is tracked in whole tiles; sub-tile motion only changes refOff and is handled
            // when blitting.
            int diffIY = TileMath.tileIndex(y, tileHeight) - TileMath.tileIndex(originY, tileHeight);

            // Plug the new origin
            originX = x;
            originY = y;

            // Compute the offset
            refOffX = TileMath.tileOffset(originX, tileWidth);
            refOffY = TileMath.tileOffset(originY, tileHeight);

            // Do nothing
            if (diffIX == 0 && diffIY == 0)
            {
                // Same tile cell as before, so the buffer content is still valid and only the
                // offsets moved.
                return;
            }

            // Check if the location has changed too much
            if (Math.abs(diffIX) >= columns ||
                Math.abs(diffIY) >= rows)
            {
                // Update the content from scratch
                redrawAll(layer);
                // A jump of a full buffer width or height leaves no reusable content.
                return;
            }

            // Convert differential to sub-pixels ones
            diffIX *= tileWidth;
            diffIY *= tileHeight;

            // Compute the shift
            shiftX = wrapIndex(shiftX, diffIX, bufferWidth);
            // wrapIndex may set dirty, which is checked right below, so these two calls must run
            // before that test.
            shiftY = wrapIndex(shiftY, diffIY, bufferHeight);

            // Check for the dirty flag again
            if (dirty)
            {
                // Update the content from scratch
                redrawAll(layer);
                // The shift could not be wrapped, so the partial update would write to the wrong
                // place.
                return;
            }

            // Update the content on the right
            if (diffIX > 0)
            {
                // Shift content
                Point s = toMapSpace(new Point(bufferWidth-diffIX, 0));
                // Map position of the newly exposed strip: the rightmost diffIX pixels of the view
                // after the move.
                int srcX = s.x;
                int srcY = s.y;
                // The new strip lands just behind the advanced shift, in the slot the oldest
                // column used to occupy.
                int dstX = shiftX - diffIX;

                // Shift content
                drawRegion(layer, srcX, srcY,
                    diffIX,
                    bufferHeight - shiftY,
                    dstX, shiftY);
                // The strip is split at the vertical seam: rows from shiftY to the bottom first,
                // then the remainder at the top of the buffer.
                drawRegion(layer, srcX, srcY + (bufferHeight - shiftY),
                    diffIX,
                    bufferHeight - (bufferHeight - shiftY),
                    dstX, 0);
            }
            // Update the content on the left
            else if (diffIX < 0)
            {
                // Shift content
                Point s = toMapSpace(new Point(0, 0));
                // Moving left exposes the leftmost columns of the new view, which go where the
                // shift now points.
                int srcX = s.x;
                int srcY = s.y;
                int dstX = shiftX;

                drawRegion(layer,
                    srcX, srcY,
                    -diffIX,
                    bufferHeight - shiftY,
                    dstX, shiftY);
                drawRegion(layer, srcX, srcY + (bufferHeight - shiftY),
                    -diffIX,
                    bufferHeight - (bufferHeight - shiftY),
                    dstX, 0);
            }

            // Update the content on the bottom
            if (diffIY > 0)
            {
                // Shift content
                Point s = toMapSpace(new Point(0, bufferHeight-diffIY));
                int srcX = s.x;
                int srcY = s.y;
                int dstX = shiftX;
                // Same scheme as the horizontal case, with the strip split at the horizontal seam
                // at shiftX.
                int dstY = shiftY - diffIY;

                drawRegion(layer, srcX, srcY,
                    bufferWidth - shiftX,
                    diffIY,
                    dstX, dstY);
                drawRegion(layer, srcX + (bufferWidth - shiftX), srcY,
                    bufferWidth - (bufferWidth - shiftX),
                    diffIY,
                    0, dstY);
            }
            // Update the content on the top
            else if (diffIY < 0)
            {
                // Shift content
                Point s = toMapSpace(new Point(0, 0));
                int srcX = s.x;
                int srcY = s.y;
                int dstX = shiftX;
                int dstY = shiftY;

                drawRegion(layer, srcX, srcY,
                    bufferWidth - shiftX,
                    -diffIY,
                    dstX, dstY);
                // Both horizontal and vertical strips may be redrawn in one call, since a diagonal
                // move exposes an L-shaped area.
                drawRegion(layer, srcX + (bufferWidth - shiftX), srcY,
                    bufferWidth - (bufferWidth - shiftX),
                    -diffIY,
                    0, dstY);
            }
        }
    }

    /** Paint the current map view to the target graphics context */
    public void paint(Graphics graphics, TiledLayer layer)
    {
        // Get the viewport
        Camera viewport = layer.getViewport();

        // Scroll the layer
        scrollTo(layer, viewport.getX(), viewport.getY());

        // Check if the debug grid mode is on
        if (!isGridDebugEnabled())
        {
            // Draw the wrapper from the buffer
            drawWrapped(graphics, viewport);
        }
        else
        {
            // Just draw the buffer content as a grid
            drawGrid(graphics, viewport);
        }
    }

    /** Update the content of the whole buffer */
    private void redrawAll(TiledLayer layer)
    {
        // Compute map position
        Point s = toMapSpace(new Point(0, 0));

        // Redraw the whole buffer
        drawRegion(layer, s.x, s.y, bufferWidth, bufferHeight, 0, 0);

        // Reset the shift index
        shiftX = 0;
        // A full redraw puts the buffer in unwrapped order, so the seams go back to zero.
        shiftY = 0;
        // Cleared last so drawRegion above runs with the buffer in its final state.
        dirty = false;
    }

    /** Update a single block of region */
    private void drawRegion(TiledLayer layer, int srcX, int srcY,
        int w, int h, int dstX, int dstY)
    {
        // Make sure dimensions are not zero
        if (w <= 0 || h <= 0)
        {
            // Seam splits produce zero-width pieces when the shift is 0; skipping them avoids an
            // empty clip.
            return;
        }

        // Save the buffer's graphics state
        GraphicsUtil.saveState(bufferGraphics);

        // Set the clipping area
        bufferGraphics.setClip(dstX, dstY, w, h);

        // Fill the buffer
        bufferGraphics.setColor(fillColor);
        // Cleared first so empty or transparent tiles do not keep the pixels of the tile that was
        // there before.
        bufferGraphics.fillRect(dstX, dstY, w, h);

        // Paint the region
        layer.paintRegion(bufferGraphics, srcX, srcY, w, h, dstX, dstY);

        // Restore the buffer's graphics state
        GraphicsUtil.restoreState(bufferGraphics);
    }

    /** Draw the buffer in a wrapped fashion */
    private void drawWrapped(Graphics graph, Camera viewport)
    {
        // Copied to locals so all four blocks use the same seam values.
        int locShiftX = shiftX;
        int locShiftY = shiftY;
        // The buffer is split at (shiftX, shiftY); its part from the seam to the far edge is drawn
        // first, at screen origin.
        int remW = bufferWidth - locShiftX;
        int remH = bufferHeight - locShiftY;

        // Draw the buffer in a wrapped fashion
        if (remH > 0)
        {
            if (remW > 0)
            {
                // Topleft block
                drawTileAt(graph,
                    locShiftX, locShiftY,
                    remW, remH,
                    0, 0, viewport);
            }
            // The part before the seam wraps around and is drawn to the right of the remainder.
            if (locShiftX > 0)
            {
                // Topright block
                drawTileAt(graph,
                    0, locShiftY,
                    locShiftX, remH,
                    remW, 0, viewport);
            }
        }
        // With a shift of 0 only the top-left block is drawn, which is then the whole buffer.
        if (locShiftY > 0)
        {
            if (remW > 0)
            {
                // Bottomleft block
                drawTileAt(graph,
                    locShiftX, 0,
                    remW, locShiftY,
                    0, remH, viewport);
            }
            if (locShiftX > 0)
            {
                // Bottomright block
                drawTileAt(graph,
                    0, 0,
                    locShiftX, locShiftY,
                    remW, remH, viewport);
            }
        }
    }

    /** Draw a single block of tiles */
    private void drawTileAt(Graphics graph,
        int sx, int sy, int w, int h,
        int dx, int dy, Camera viewport)
    {
        // Apply transformation to target point
        Point d = transformPoint(new Point(dx, dy), viewport);

        // Paint the block
        GraphicsUtil.drawRegion(graph, buffer,
            sx, sy, w, h, 0, d.x, d.y, 20);
    }

    /** Mark the buffer as dirty one */
    public void markDirty()
    {
        dirty = true;
    }

    /** Add the current offset to the given location */
    private Point addOffset(Point p)
    {
        int locX = p.x + originX;
        int locY = p.y + originY;
        return new Point(locX, locY);
    }

    /** Sub-tile offset */
    private Point toOffset(Point p)
    {
        int locX = p.x - refOffX;
        int locY = p.y - refOffY;
        return new Point(locX, locY);
    }

    /** Convert to rendered map space */
    private Point toMapSpace(Point p)
    {
        // The buffer starts at the origin minus its sub-tile offset, so buffer (0,0) is a tile
        // corner. Example: origin 37, tile 16, offset 5 gives map x 32.
        return addOffset(toOffset(p));
    }

    /** Convert the given point to map space */
    private Point transformPoint(Point p, Camera viewport)
    {
        // Apply map space transformation
        p = toMapSpace(p);

        // Apply camera transformation now
        int locX = viewport.toScreenX(p.x);
        int locY = viewport.toScreenY(p.y);

        return new Point(locX, locY);
    }

    /** Debug grid mode */
    public static boolean isGridDebugEnabled()
    {
        return gridDebugEnabled;
    }

    /** Draw buffer content in a grid fashion */
    private void drawGrid(Graphics graph, Camera viewport)
    {
        // Draw entire buffer (to clear the content)
        drawTileAt(graph,
                0, 0, bufferWidth, bufferHeight,
                0, 0, viewport);

        graph.setColor(0xff0000);

        // Compute start and end points in horizontal data
        Point sh = transformPoint(new Point(0, shiftY), viewport);
        Point eh = transformPoint(new Point(bufferWidth, shiftY), viewport);

        // Same for vertical data
        Point sv = transformPoint(new Point(shiftX, 0), viewport);
        Point ev = transformPoint(new Point(shiftX, bufferHeight), viewport);

        graph.drawLine(sh.x, sh.y, eh.x, eh.y);
        graph.drawLine(sv.x, sv.y, ev.x, ev.y);
    }
}
