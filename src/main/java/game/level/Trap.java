/*
 * Base for level objects drawn as sprites. readState loads the settings and a jagged point list,
 * and empty hooks such as readExtra, initShape, onAfterUpdate, handleAction and writeExtra let
 * subclasses add behaviour. update runs once per frame for objects that are not removed, are
 * visible and are running, and advances the view's row according to state. Movement goes through a
 * Path that buildPath or initPath creates from the points. updateFromPath steps the Path and
 * places the sprite at its position. pause, resume and applyAction control the running flag that
 * update checks.
 */
package game.level;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.core.Point;
import app.core.Rect;
import app.draw.SpeedTable;
import game.actor.Sprite;

import javax.microedition.lcdui.Graphics;

// Level object positioned by a list of points, optionally moving along a path.
public class Trap extends Sprite {
  /**
   * Holds the speed after SpeedTable converts the raw value from data.
   */
  public short speed2;
  public boolean boosted;
  protected byte state;
  protected short kind;
  /**
   * Stored one below the value read, so a raw 0 becomes -1, which getTargetIndex takes to mean the
   * view's current tile.
   */
  protected short targetIndex;
  protected short pivotIndex;
  /**
   * Each row's length comes from the data, and the helpers use entries 0 and 1 as x and y.
   */
  protected short[][] points;
  protected boolean enabled;
  protected boolean running = true;
  protected short anchor;
  protected boolean reversed;
  /**
   * When set, shiftPoints leaves the points as they were read or given.
   */
  protected boolean locked;
  protected boolean looping;
  protected Path path;

  public Trap() {
    phase = 6;
  }

  // Reads the object's settings and point list from level data.
  public void readState(DataInputStream in) throws IOException {
    // The read order is fixed by the data format, so reordering breaks loading. height comes first
    // and also serves as the id returned by getId.
    height = in.readShort();
    width = in.readShort();
    anchor = in.readShort();
    locked = in.readBoolean();
    targetIndex = (short) (in.readShort() - 1);
    boosted = in.readBoolean();
    speed2 = (short) SpeedTable.speedFor(in.readShort());
    reversed = in.readBoolean();
    enabled = in.readBoolean();
    visible = in.readBoolean();
    short n = in.readShort();
    points = new short[n][];
    for (int i = 0; i < n; i++) {
      short n2 = in.readShort();
      points[i] = new short[n2];
      for (int j = 0; j < n2; j++)
        points[i][j] = in.readShort();
    }
    pivotIndex = in.readShort();
    looping = in.readBoolean();
  }

  public void readExtra(DataInputStream in) throws IOException {
  }

  public void initShape() {
  }

  public void onReset() {
  }

  protected void onStateChanged(byte newState, byte newFacing) {
  }

  public void update() {
    if (isRemoved())
      return;
    if (!isVisible())
      return;
    if (!isRunning())
      return;
    // Clearing ready first lets onAfterUpdate mark the frame as handled. The final advance is then
    // skipped when ready is set, for states 3 and 4 (which have already advanced), and for kind
    // 28. As a result, update itself advances the row at most once per call.
    setReady(false);
    if (state == 3) {
      view.advanceRow();
      clearCurrentTile();
    } else if (state == 4) {
      view.advanceRow();
      markCurrent();
    }
    onAfterUpdate();
    if (state != 3 && state != 4 && kind != 28)
      if (!isReady() && view != null)
        view.advanceRow();
  }

  public void paint(Graphics g) {
    super.paint(g);
  }

  protected void onAfterUpdate() {
  }

  public void onRemove() {
  }

  public short getKind() {
    return kind;
  }

  /** The state machine step, kept in the sprite's stance. */
  public byte getState() {
    return getStance();
  }

  /** The collision mode 0/2/3/4 read by the sprite scans and Mover. */
  public byte getStatus() {
    return state;
  }

  public short getType() {
    return kind;
  }

  public short getId() {
    return getHeight();
  }

  /** One-way objects do not block negative moves. */
  public boolean isOneWay() {
    return reversed;
  }

  public Rect getBounds() {
    return getHitBox();
  }

  /** Ladder hooks; only FlagStep (kind 36) answers them. */
  public void attach(Sprite sp) {
  }

  public boolean canEnterUp(Sprite sp) {
    return false;
  }

  public boolean canEnterDown(Sprite sp) {
    return false;
  }

  public boolean isEnabled() {
    return enabled;
  }

  protected int offsetBy(int value) {
    // With anchor 1 the value is unchanged; anchor 3 adds 2.
    return value + anchor - 1;
  }

  public void resume() {
    running = true;
  }

  public void pause() {
    running = false;
  }

  public boolean isRunning() {
    return running;
  }

  protected void requestState(byte s) {
    moveWhenReady(s);
  }

  protected void runAction(byte s) {
    moveWhenReady(s);
  }

  protected void applyPhase(byte stance, byte facing) {
    setStanceAndFacing(stance, facing);
  }

  protected int getAction(int value) {
    return offsetBy(value);
  }

  protected void resetLayout() {
    alignBottomLeft();
  }

  /** Sets the hit box from frame i of the view, -1 meaning the current frame. */
  protected void setTargetIndex(int i) {
    clearTileAt(i);
  }

  protected void initLayout() {
    clearTileAt(targetIndex);
  }

  protected void tickEffect() {
    updateFromPath();
  }

  protected boolean matchesPoint(int index) {
    return getCellX() == points[index][0] && getCellY() == points[index][1];
  }

  protected void alignBottomLeft() {
    shiftPoints(0, world.viewHeight());
  }

  protected void alignBottomCenter() {
    shiftPoints(world.viewWidth() / 2, world.viewHeight());
  }

  protected void alignBottomRight() {
    shiftPoints(world.viewWidth(), world.viewHeight());
  }

  protected void alignCenter() {
    shiftPoints(world.viewWidth() / 2, world.viewHeight() / 2);
  }

  protected void alignTopLeft() {
    shiftPoints(0, 0);
  }

  protected void renderAt(game.actor.Mover mover, int x, int y) {
    mover.moveTo(x);
    attackWith(mover, y, false);
  }

  protected void drawOutline(int padX, int padY) {
    int vw = world.viewWidth();
    int vh = world.viewHeight();
    int x1 = points[0][0];
    int y1 = points[0][1];
    int x2 = points[1][0];
    int y2 = points[1][1];
    // The width runs from corner 0 to the far edge of corner 1's cell and is then padded on both
    // sides. Example: x1 0, x2 32, vw 16, padX 4 gives offset -4 and width 56.
    int w = x2 - x1 + vw;
    int h = y2 - y1 + vh;
    x1 -= padX;
    y1 -= padY;
    w += padX * 2;
    h += padY * 2;
    tracker.setOffset(x1, y1);
    tracker.setBounds(0, 0, w, h);
  }

  /**
   * Returns whether running changed. Action 3 always toggles and returns true, while an unlisted
   * action changes nothing and returns false.
   */
  protected boolean applyAction(int action) {
    boolean flag = false;
    switch (action) {
    case 1:
      if (!isRunning()) {
        resume();
        flag = true;
      }
      break;
    case 2:
      if (isRunning()) {
        pause();
        flag = true;
      }
      break;
    case 3:
      if (isRunning())
        pause();
      else
        resume();
      flag = true;
      break;
    }
    return flag;
  }

  public boolean handleAction(int action) {
    return false;
  }

  /**
   * Converts each point to world units and then adds the offset. The cast to short wraps values
   * outside that range.
   */
  protected void shiftPoints(int dx, int dy) {
    if (locked)
      return;
    for (int i = 0; i < points.length; i++) {
      points[i][0] = (short) (world.toWorldX(points[i][0]) + dx);
      points[i][1] = (short) (world.toWorldY(points[i][1]) + dy);
    }
  }

  protected short scaleByWidth(short v) {
    return (short) (v * world.viewWidth());
  }

  protected void moveToPivot() {
    setCell(points[pivotIndex][0], points[pivotIndex][1]);
  }

  protected void moveTo(short radius, short degrees) {
    // The circle is centred on point 0, just as with addPathArc.
    Point p = Mover.pointOnCircle(points[0][0], points[0][1], radius, degrees);
    setCell(p.x, p.y);
  }

  protected int getTargetIndex() {
    return targetIndex == -1 ? view.getTileId() : targetIndex;
  }

  protected void updateFromPath() {
    if (path != null) {
      path.update();
      setCell(path.getX(), path.getY());
    }
  }

  // Builds a back-and-forth path over all points, starting at the pivot.
  protected void buildPath(short pauseFrames, short speed, short acceleration) {
    // The path starts at the pivot, and the loop marker comes before the segments with addLoopEnd
    // after them. The 2n-2 segments make one full there-and-back cycle. For example, 3 points with
    // pivot 0 visit indices 1, 2, 1 and 0, each followed by a pause. A single point gives no
    // segments.
    path = new Path();
    addPoint(pivotIndex);
    closePath();
    int n = 2 * points.length - 2;
    int i = pivotIndex;
    // The start direction comes from looping, turned back at the first and last index.
    boolean ascend = looping ? pivotIndex < points.length - 1 : pivotIndex == 0;
    for (int j = 0; j < n; j++) {
      if (ascend) {
        i++;
        if (i == points.length - 1)
          ascend = false;
      } else {
        i--;
        if (i == 0)
          ascend = true;
      }
      addPathPoint(i, speed, acceleration);
      addPathStep(pauseFrames);
    }
    finishPath();
  }

  /**
   * The orbit is centred on point 0, with a radius and step in the units Path.addTimed takes.
   */
  protected void initPath(short startAngle, boolean clockwise, short angleStep, short radius) {
    path = new Path();
    addPathArc(startAngle, clockwise, angleStep, radius);
  }

  protected void addPoint(int index) {
    path.setPosition(points[index][0], points[index][1]);
  }

  protected void addPathPoint(int index, short speed, short acceleration) {
    path.addLinear(points[index][0], points[index][1], speed, acceleration);
  }

  /**
   * Compared with addPathPoint, this passes 0 in the speed slot and v in the acceleration slot;
   * addPathPointY does the reverse.
   */
  protected void addPathPointX(int index, short v) {
    path.addLinear(points[index][0], points[index][1], (short) 0, v);
  }

  protected void addPathPointY(int index, short v) {
    path.addLinear(points[index][0], points[index][1], v, (short) 0);
  }

  protected void addPathArc(short startAngle, boolean clockwise, short angleStep, short radius) {
    // A clockwise arc is expressed as a negative step rather than a separate flag.
    path.addTimed(startAngle, points[0][0], points[0][1], radius, (short) (clockwise ? -angleStep : angleStep));
  }

  protected void addPathStep(short pauseFrames) {
    path.addDelay(pauseFrames);
  }

  protected void closePath() {
    // Opens the repeat block with addLoop(-1); finishPath closes it with addLoopEnd.
    path.addLoop((short) -1);
  }

  protected void finishPath() {
    path.addLoopEnd();
  }

  public short getAnchor() {
    return anchor;
  }

  public void writeExtra(DataOutputStream out) throws IOException {
  }
}
