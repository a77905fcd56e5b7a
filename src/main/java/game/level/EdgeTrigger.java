/*
 * Decides whether a mover has entered a rectangular zone. crossesEdge reports any overlap, and
 * when active is set it also requires that the previous cell lay beyond an enabled edge and that
 * the current cell is on or past it. After latch, no further entry is reported until unlatch.
 * isOutside turns true once a latched mover stops overlapping.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import app.core.Rect;
import game.actor.Mover;

// Zone that fires when a mover enters it, optionally only across selected edges.
public class EdgeTrigger {
  public boolean active;
  public boolean leftEdge;
  public boolean rightEdge;
  public boolean topEdge;
  public boolean bottomEdge;
  /**
   * setZone copies into this instance, so later changes to the caller's Rect do not move the zone,
   * while getZone hands out this live object.
   */
  private Rect zone = new Rect();
  private boolean latched;

  public EdgeTrigger() {
    active = false;
    leftEdge = true;
    rightEdge = true;
    topEdge = true;
    bottomEdge = true;
  }

  /**
   * The five flags are read in a fixed order that must match the stream layout. The zone is not
   * read here.
   */
  public void readState(DataInputStream in) throws IOException {
    active = in.readBoolean();
    leftEdge = in.readBoolean();
    rightEdge = in.readBoolean();
    topEdge = in.readBoolean();
    bottomEdge = in.readBoolean();
  }

  public void setZone(Rect zone) {
    this.zone.copyFrom(zone);
  }

  /**
   * Example: zone x=10, width=5, so minX=10 and maxX=15. With prevX=8 and curX=11, the left edge
   * fires. With prevX=12 and curX=11, the left and right tests both fail, because the mover
   * started inside.
   */
  public boolean crossesEdge(Mover mover) {
    if (latched || !mover.overlaps(zone))
      return false;
    if (!active)
      return true;
    int curX = mover.getCellX();
    int curY = mover.getCellY();
    short prevX = mover.getPrevCellX();
    short prevY = mover.getPrevCellY();
    int minX = zone.x;
    int maxX = zone.x + zone.width;
    int minY = zone.y;
    int maxY = zone.y + zone.height;
    if (leftEdge && prevX < minX && curX >= minX)
      return true;
    if (rightEdge && prevX > maxX && curX <= maxX)
      return true;
    if (topEdge && prevY < minY && curY >= minY)
      return true;
    if (bottomEdge && prevY > maxY && curY <= maxY)
      return true;
    return false;
  }

  public boolean isOutside(Mover mover) {
    return latched && !mover.overlaps(zone);
  }

  public void latch() {
    latched = true;
  }

  public void unlatch() {
    latched = false;
  }

  public Rect getZone() {
    return zone;
  }
}
