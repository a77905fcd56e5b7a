/*
 * Filled four-corner trap built on Trap. Corners come either from level data, through readState
 * then initShape, which scales them to world units and widens them by one view cell, or from
 * setPoints, whose world values are stored as given. setPoints sets locked so that initShape will
 * not rescale them. Both routes recompute bounds, which serves as the hit box. paint fills the
 * quad at camera coordinates in a colour that SpeedTable picks from speed and angle.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import app.core.GraphicsUtil;
import app.core.Rect;
import app.draw.SpeedTable;
import app.tilemap.Camera;

import javax.microedition.lcdui.Graphics;

public class QuadTrap extends Trap {
  /**
   * Null until initShape or setPoints runs computeBounds.
   */
  private Rect bounds;
  private int colour;

  public QuadTrap() {
    kind = 42;
    state = 0;
  }

  public void readState(DataInputStream in) throws IOException {
    super.readState(in);
    // The angle int follows the Trap fields, and the colour uses speed2, which super.readState has
    // just set.
    int degrees = in.readInt();
    setAngle(degrees, speed2);
  }

  public void initShape() {
    // Uses points[0] to points[3], so the data must supply at least four points with two entries
    // each.
    if (!locked)
      storeScaledPoints(points[0][0], points[0][1], points[1][0], points[1][1], points[2][0], points[2][1], points[3][0],
          points[3][1]);
    computeBounds();
  }

  public void setPoints(int p1x, int p1y, int p2x, int p2y, int p3x, int p3y, int p4x, int p4y) {
    allocPoints();
    storePoints(p1x, p1y, p2x, p2y, p3x, p3y, p4x, p4y);
    locked = true;
    computeBounds();
  }

  public void setAngle(int degrees, int speed) {
    colour = SpeedTable.colourFor(speed, degrees);
    // Replaces the boosted flag that super.readState read from data.
    boosted = (speed == 100);
  }

  private void allocPoints() {
    points = new short[4][];
    for (int i = 0; i < 4; i++)
      points[i] = new short[2];
  }

  private void storePoints(int p1x, int p1y, int p2x, int p2y, int p3x, int p3y, int p4x, int p4y) {
    points[0][0] = (short) p1x;
    points[0][1] = (short) p1y;
    points[1][0] = (short) p2x;
    points[1][1] = (short) p2y;
    points[2][0] = (short) p3x;
    points[2][1] = (short) p3y;
    points[3][0] = (short) p4x;
    points[3][1] = (short) p4y;
  }

  private void storeScaledPoints(int p1x, int p1y, int p2x, int p2y, int p3x, int p3y, int p4x, int p4y) {
    // If all four inputs map to one world spot P, the result is a box from P to P plus one view
    // width and height. Corner 0 is top-left, 1 top-right, 2 bottom-left and 3 bottom-right.
    points[0][0] = (short) world.toWorldX(p1x);
    points[0][1] = (short) world.toWorldY(p1y);
    points[1][0] = (short) world.toWorldX(p2x);
    points[1][1] = (short) world.toWorldY(p2y);
    points[2][0] = (short) world.toWorldX(p3x);
    points[2][1] = (short) world.toWorldY(p3y);
    points[3][0] = (short) world.toWorldX(p4x);
    points[3][1] = (short) world.toWorldY(p4y);
    short vw = (short) world.viewWidth();
    short vh = (short) world.viewHeight();
    points[1][0] += vw;
    points[2][1] += vh;
    points[3][0] += vw;
    points[3][1] += vh;
  }

  // Axis-aligned bounding box of the four corner points.
  private void computeBounds() {
    short minX = points[0][0];
    short minY = points[0][1];
    short maxX = minX;
    short maxY = minY;
    // A single else-if per axis is enough because min and max start equal and a value cannot be
    // below one and above the other. Equal corners give zero width or height.
    for (int i = 1; i < points.length; i++) {
      short x = points[i][0];
      short y = points[i][1];
      if (x < minX)
        minX = x;
      else if (x > maxX)
        maxX = x;
      if (y < minY)
        minY = y;
      else if (y > maxY)
        maxY = y;
    }
    bounds = new Rect(minX, minY, maxX - minX, maxY - minY);
  }

  public Rect getHitBox() {
    return bounds;
  }

  public void paint(Graphics g) {
    Camera cam = world.getCamera();
    int x1 = cam.toScreenX(points[0][0]);
    int y1 = cam.toScreenY(points[0][1]);
    int x2 = cam.toScreenX(points[1][0]);
    int y2 = cam.toScreenY(points[1][1]);
    int x3 = cam.toScreenX(points[2][0]);
    int y3 = cam.toScreenY(points[2][1]);
    int x4 = cam.toScreenX(points[3][0]);
    int y4 = cam.toScreenY(points[3][1]);
    // The corners go in the order 0, 1, 3, 2, so the fill follows the box perimeter instead of
    // crossing its diagonal.
    GraphicsUtil.fillQuad(g, x1, y1, x2, y2, x4, y4, x3, y3, colour);
  }

  public boolean handleAction(int action) {
    return applyAction(action);
  }
}
