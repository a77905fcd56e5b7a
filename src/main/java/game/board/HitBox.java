/*
 * Collision box for a board object: a base rectangle placed by an anchor and an offset, with
 * helpers that test it against a GridView's cells or against another HitBox. The placed rectangle
 * is computed lazily and cached until a setter marks it dirty, and every strip getter starts from
 * it. The find methods return the first nonzero side mask among the grid cells under a strip. The
 * probe methods sweep an edge strip by a requested move and shorten the move to stop at the first
 * blocking cell. The slideTo methods do the same against one other box.
 */
package game.board;

import app.core.Rect;
import game.GridView;

public final class HitBox {
    /**
     * Set by any change that affects the placed rectangle and cleared only in getComputedRect.
     */
    private boolean dirty;
    private int offsetX;
    private int offsetY;
    private int anchor;
    private Rect baseRect;
    private Rect cachedRect;

    public HitBox() {
        baseRect = new Rect();
        cachedRect = new Rect();
    }

    /**
     * The offset setters mark the box dirty only when the value actually changes; setAnchor and
     * setBounds always mark it.
     */
    public void setOffsetX(int q) {
        if (offsetX != q) {
            offsetX = q;
            markDirty();
        }
    }
    
    public void setOffsetY(int q) {
        if (offsetY != q) {
            offsetY = q;
            markDirty();
        }
    }

    public void setOffset(int p, int q) {
        setOffsetX(p);
        setOffsetY(q);
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setAnchor(int a) {
        anchor = a;
        markDirty();
    }

    public void setBounds(int x, int y, int w, int h) {
        baseRect.setBounds(x, y, w, h);
        markDirty();
    }

    public Rect getBaseRect() {
        return baseRect;
    }

    public void setBaseRect(Rect r) {
        setBounds(r.x, r.y, r.width, r.height);
    }

    private void markDirty() {
        dirty = true;
    }

    private void recompute() {
        // Copies baseRect so the base is never altered, then applies the anchor before the offset.
        cachedRect = new Rect(baseRect);
        cachedRect.transform(anchor);
        cachedRect.translate(offsetX, offsetY);
    }

    public int getCenterX() {
        Rect r = getComputedRect();
        int centerX = r.x + (r.width >> 1);
        return centerX;
    }

    public int getCenterY() {
        Rect r = getComputedRect();
        int centerY = r.y + (r.height >> 1);
        return centerY;
    }

    /**
     * Returns the cached object itself, so a caller that changes it alters later results until the
     * next recompute.
     */
    public Rect getComputedRect() {
        if (dirty) {
            recompute();
            dirty = false;
        }
        return cachedRect;
    }

    /**
     * Each getter down to getBottomEdge, plus getLeftEdge and getRightEdge, passes the placed
     * rectangle through a single Rect method; Rect defines which strip is returned.
     */
    public Rect getTopRect() {
        Rect r = getComputedRect();
        r = r.leftEdge();
        return r;
    }

    public Rect getBottomRect() { 
        Rect r = getComputedRect();
        r = r.rightEdge();
        return r;
    }

    public Rect getLeftRect() {
        Rect r = getComputedRect();
        r = r.topEdge();
        return r;
    }

    public Rect getRightRect() {
        Rect r = getComputedRect();
        r = r.bottomEdge();
        return r;
    }

    public Rect getTopEdge() {
        Rect r = getComputedRect();
        r = r.leftNeighbor();
        return r;
    }

    public Rect getBottomEdge() {
        Rect r = getComputedRect();
        r = r.rightNeighbor();
        return r;
    }

    /**
     * A strip half the box height, directly above the box: y 100 with height 16 gives y 92 and
     * height 8.
     */
    public Rect getInsetRect() {
        Rect r = getComputedRect();
        int q = r.height >> 1;
        r = new Rect(r.x, r.y - q, r.width, q);
        return r;
    }

    /**
     * Covers one box height above the box plus the box itself: y 100 with height 16 gives y 84 and
     * height 32.
     */
    public Rect getOuterRect() {
        Rect r = getComputedRect();
        int q = r.height;
        r = new Rect(r.x, r.y - q, r.width, q << 1);
        return r;
    }

    /**
     * The upper half less one pixel: y 100 with height 16 gives y 100 and height 7.
     */
    public Rect getShrunkRect() {
        Rect r = getComputedRect();
        int q = r.height >> 1;
        r = new Rect(r.x, r.y, r.width, q - 1);
        return r;
    }

    /**
     * The lower half, starting one pixel past the middle: y 100 with height 16 gives y 109 and
     * height 8.
     */
    public Rect getExpandedRect() {
        Rect r = getComputedRect();
        int q = r.height >> 1;
        r = new Rect(r.x, r.y + q + 1, r.width, q);
        return r;
    }

    public Rect getLeftEdge() {
        Rect r = getComputedRect();
        r = r.aboveEdge();
        return r;
    }

    public Rect getRightEdge() {
        Rect r = getComputedRect();
        r = r.belowEdge();
        return r;
    }

    public int findTopOffset(GridView m, int edgeMask) {
        return scanFirstHit(getTopRect(), m, edgeMask);
    }

    public int findBottomOffset(GridView m, int edgeMask) {
        return scanFirstHit(getBottomRect(), m, edgeMask);
    }

    /**
     * Static so callers can scan a Rect that does not belong to a HitBox; the scan covers the
     * strip that belowEdge returns.
     */
    public static int findOffset(Rect r, GridView m, int edgeMask) {
        return scanFirstHit(r.belowEdge(), m, edgeMask);
    }

    public int findAlongRect(GridView m, int edgeMask) {
        return findOffset(getComputedRect(), m, edgeMask);
    }

    public int findAlongTop(GridView m, int edgeMask) {
        return scanFirstHit(getInsetRect(), m, edgeMask);
    }

    public int findAlongBottom(GridView m, int edgeMask) {
        return scanFirstHit(getOuterRect(), m, edgeMask);
    }

    public int findAlongCurrent(GridView m, int edgeMask) {
        return scanFirstHit(getComputedRect(), m, edgeMask);
    }

    /**
     * Returns the possibly shortened move; a move of 0 is returned unchanged. The true or false
     * flag chooses whether a blocking cell is measured with getCellRect or getCellRectAlt.
     */
    public int probeUp(int dy, GridView m, int edgeMask) {
        return sweepHorizontal(getTopEdge(), dy, m, edgeMask,
                               false);
    }

    public int probeDown(int dy, GridView m, int edgeMask) {
        return sweepHorizontal(getBottomEdge(), dy, m, edgeMask,
                               true);   
    }

    /**
     * Same as the vertical probes, but the sweep runs along y and blocking cells come from
     * getCellEdgeRect or getCellEdgeRectAlt.
     */
    public int probeLeft(int dx, GridView m, int edgeMask) {
        return sweepVertical(getLeftEdge(), dx, m, edgeMask, 
                             false);
    }

    public int probeRight(int dx, GridView m, int edgeMask) {
        return sweepVertical(getRightEdge(), dx, m, edgeMask, 
                             true);
    }

    /**
     * Clips the move against one strip of the other box, with no grid lookup; if the other box is
     * not in the swept area, the move is returned unchanged.
     */
    public int slideToTop(HitBox other, int dy) {
        return clipHorizontal(getTopEdge(), dy, other.getBottomRect());
    }

    public int slideToBottom(HitBox other, int dy) {
        return clipHorizontal(getBottomEdge(), dy, other.getTopRect());
    }

    public int slideToLeft(HitBox other, int dx) {
        return clipVertical(getLeftEdge(), dx, other.getRightRect());
    }

    public int slideToRight(HitBox other, int dx) {
        return clipVertical(getRightEdge(), dx, other.getLeftRect());
    }

    public boolean overlapsX(HitBox other) {
        return getRightEdge().intersects(other.getLeftRect());
    }

    public boolean overlapsY(HitBox other) {
        return getComputedRect().intersects(other.getComputedRect());
    }

    /**
     * Clips against the whole of the other rectangle along y and leaves a one-pixel gap.
     */
    public int measureGap(HitBox other, int dy) {
        return measureVerticalGap(getComputedRect(), dy, 
                                  other.getComputedRect());
    }

    /**
     * Turns the rectangle's corners into column and row ranges through the GridView, both ends
     * included, and scans column by column. The first nonzero mask is returned, and 0 means no
     * cell matched edgeMask.
     */
    public static int scanFirstHit(Rect r, GridView m, int edgeMask) {
        int p0 = m.toColumn(r.x);
        int q0 = m.toRow(r.y);
        int p1 = m.toColumn(r.x + r.width);
        int q1 = m.toRow(r.y + r.height);

        for(int p = p0; p <= p1; p ++) {
            for(int q = q0; q <= q1; q ++) {
                int sideMask = m.getSideMask(p, q, edgeMask);
                if (sideMask != 0)
                    return sideMask;
            }
        }
        
        return 0;
    }

    private static int sweepHorizontal(Rect r, int dy, GridView m, 
                                       int edgeMask, boolean axis) {
        Rect r2;
        int p0, q0, p1, q1;
        int p, q;
        int sideMask;

        // The move widens the strip along x, so this sweep is horizontal even though the move is
        // called dy.
        int dy_ = dy;
        // A positive move scans columns from the strip's own side outward, so the nearest blocking
        // column is found first. Setting p and q past their limits ends both loops after the first
        // hit.
        if (dy_ > 0) {
            r2 = new Rect(r.x, r.y, r.width + dy_, r.height);
            p0 = m.toColumn(r2.x);
            q0 = m.toRow(r2.y);
            p1 = m.toColumn(r2.x + r2.width);
            q1 = m.toRow(r2.y + r2.height);
            for(p = p0; p <= p1; p ++) {
                for(q = q0; q <= q1; q ++) {
                    sideMask = m.getSideMask(p, q, edgeMask);
                    if (sideMask != 0) {
                        Rect r1 = (axis)? m.getCellRect(p, q) : 
                                          m.getCellRectAlt(p, q);
                        // The original move is clipped against that cell. The result is the
                        // distance up to the cell, or the full move if the cell's rectangle does
                        // not reach into the swept area.
                        dy_ = clipHorizontal(r, dy, r1);
                        p = p1 + 1;
                        q = q1 + 1;
                    }
                }
            }
        } else if (dy_ < 0) {
            r2 = new Rect(r.x + dy_, r.y, r.width - dy_, r.height);
            p0 = m.toColumn(r2.x);
            q0 = m.toRow(r2.y);
            p1 = m.toColumn(r2.x + r2.width);
            q1 = m.toRow(r2.y + r2.height);
            // A negative move scans columns from right to left, so again the nearest one comes
            // first.
            for(p = p1; p >= p0; p --) {
                for(q = q0; q <= q1; q ++) {
                    sideMask = m.getSideMask(p, q, edgeMask);
                    if (sideMask != 0) {
                        Rect r1 = (axis)? m.getCellRect(p, q) : 
                                          m.getCellRectAlt(p, q);
                        dy_ = clipHorizontal(r, dy, r1);
                        p = p0 - 1;
                        q = q1 + 1;
                    }
                }
            }
        }
        return dy_;
    }

    private static int sweepVertical(Rect r, int dx, GridView m, 
                                     int edgeMask, boolean axis) {
        Rect r2;
        int p0, q0, p1, q1;
        int p, q;
        int sideMask;
        int dx_ = dx;
        // The same sweep along y: the strip grows in height, rows are scanned nearest first and
        // columns form the inner loop.
        if (dx_ > 0) {
            r2 = new Rect(r.x, r.y, r.width, r.height + dx_);
            p0 = m.toColumn(r2.x);
            q0 = m.toRow(r2.y);
            p1 = m.toColumn(r2.x + r2.width);
            q1 = m.toRow(r2.y + r2.height);
            for(q = q0; q <= q1; q ++) {
                for(p = p0; p <= p1; p ++) {
                    sideMask = m.getSideMask(p, q, edgeMask);
                    if (sideMask != 0) {
                        Rect r1 = (axis)? m.getCellEdgeRect(p, q) : 
                                          m.getCellEdgeRectAlt(p, q);
                        dx_ = clipVertical(r, dx, r1);
                        p = p1 + 1;
                        q = q1 + 1;
                    }
                }
            }
        } else if (dx_ < 0) {
            r2 = new Rect(r.x, r.y + dx_, r.width, r.height - dx_);
            
            p0 = m.toColumn(r2.x);
            q0 = m.toRow(r2.y);
            p1 = m.toColumn(r2.x + r2.width);
            q1 = m.toRow(r2.y + r2.height);
            for(q = q1; q >= q0; q --) {
                for(p = p0; p <= p1; p ++) {
                    sideMask = m.getSideMask(p, q, edgeMask);
                    if (sideMask != 0) {
                        Rect r1 = (axis)? m.getCellEdgeRect(p, q) : 
                                          m.getCellEdgeRectAlt(p, q);
                        dx_ = clipVertical(r, dx, r1);
                        p = p1 + 1;
                        q = q0 - 1;
                    }
                }
            }
        }
        return dx_;
    }

    private static int clipHorizontal(Rect r0,
        int dy, Rect r1) {
        Rect r2 = null;
        Rect r3 = null;
        int dy_ = dy;

        // Example: r0 at x 10 with width 8 and a move of 10 sweeps x 10 to 28. An overlap starting
        // at x 22 cuts the move to 22 - 18 = 4.
        if (dy_ > 0) {
            r2 = new Rect(r0.x, r0.y, r0.width + dy_, r0.height);
            r3 = r2.intersection(r1);
            if (!r3.hasNegativeSize())
                dy_ = r3.x - (r2.x + r0.width);
        }
        else if (dy_ < 0) {
            // Example: moving left by 10 from x 30, an overlap ending at x 26 cuts the move to 26
            // - 30 = -4.
            r2 = new Rect(r0.x + dy_, r0.y, r0.width - dy_, r0.height);
            r3 = r2.intersection(r1);
            if (!r3.hasNegativeSize())
                dy_ = r3.x + r3.width - r0.x;
        }

        return dy_;
    }

    /**
     * The same clipping along y; here dy really is the vertical move.
     */
    private static int clipVertical(Rect r0, 
        int dy, Rect r1) {
        Rect r2 = null;
        Rect r3 = null;
        int dy_ = dy;

        if (dy_ > 0) {
            r2 = new Rect(r0.x, r0.y, r0.width, r0.height + dy_);
            r3 = r2.intersection(r1);
            if (!r3.hasNegativeSize())
                dy_ = r3.y - (r2.y + r0.height);
        }
        else if (dy_ < 0) {
            r2 = new Rect(r0.x, r0.y + dy_, r0.width, r0.height - dy_);
            r3 = r2.intersection(r1);
            if (!r3.hasNegativeSize())
                dy_ = r3.y + r3.height - r0.y;
        }

        return dy_;
    }

    private static int measureVerticalGap(Rect r, int dy, 
        Rect other) {
        Rect r1 = null;
        Rect r2 = null;
        int dy_ = dy;
        // Like clipVertical but one pixel shorter: r at y 10 with height 8, a move of 10 and an
        // overlap starting at y 22 give 22 - 18 - 1 = 3.
        if (dy_ > 0) {
            r1 = new Rect(r.x, r.y, r.width, r.height + dy_);
            r2 = r1.intersection(other);
            if (r2.getWidth() >= 0 && r2.getHeight() >= 0)
                dy_ = r2.y - (r1.y + r.height) - 1;
        }
        else if (dy_ < 0) {
            r1 = new Rect(r.x, r.y + dy_, r.width, r.height - dy_);
            r2 = r1.intersection(other);
            if (r2.getWidth() >= 0 && r2.getHeight() >= 0)
                dy_ = r2.y + r2.height - r.y + 1;
        }
        return dy_;
    }

}
