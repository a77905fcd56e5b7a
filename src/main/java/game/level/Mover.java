/*
 * Advances a position one step per step() call. It handles three motions: a straight slide along x
 * or y whose per-step speed changes by a fixed acceleration, an orbit around a centre by a fixed
 * angle step, and a countdown that only sets finished. The factories reuse the same fields for
 * each mode. startX holds the angle or the duration, startY the radius, endX/endY the orbit
 * centre, stepX the speed or the angle step, and stepY the acceleration. Slides and countdowns
 * stop at finished; an orbit never sets it.
 */
package game.level;

import app.core.MathUtil;
import app.core.Point;

public class Mover {
  private boolean finished;
  private boolean increasing;
  private boolean decreasing;
  private byte mode;
  private short startX;
  private short startY;
  private short endX;
  private short endY;
  private short posX;
  private short posY;
  private short stepX;
  private short stepY;
  private short angle;

  private Mover() {}

  /**
   * A mode is set only when the endpoints share y (mode 1) or x (mode 2); otherwise mode stays 0
   * and step does nothing. The direction comes from the endpoints and not from the signs of the
   * increments. For example, start 0, end -10, incX 3, incY 1 gives stepX -3 and stepY -1.
   */
  public static Mover createLinear(short startX, short startY, short endX, short endY, short incX, short incY) {
    Mover m = new Mover();
    m.startX = startX;
    m.startY = startY;
    m.endX = endX;
    m.endY = endY;
    m.posX = startX;
    m.posY = startY;
    short absX = (short) Math.abs(incX);
    short absY = (short) Math.abs(incY);
    if (startY == endY) {
      m.mode = 1;
      if (endX >= startX) {
        m.stepX = absX;
        m.stepY = absY;
      } else {
        m.stepX = (short) -absX;
        m.stepY = (short) -absY;
      }
    } else if (startX == endX) {
      m.mode = 2;
      if (endY > startY) {
        m.stepX = absX;
        m.stepY = absY;
      } else {
        m.stepX = (short) -absX;
        m.stepY = (short) -absY;
      }
    }
    return m;
  }

  public static Mover createTimed(short startAngle, short centerX, short centerY, short radius, short angleStep) {
    Mover m = new Mover();
    m.mode = 3;
    m.startX = startAngle;
    m.startY = radius;
    m.angle = startAngle;
    m.endX = centerX;
    m.endY = centerY;
    m.stepX = angleStep;
    return m;
  }

  public static Mover createDelay(short duration) {
    Mover m = new Mover();
    m.mode = 4;
    m.startX = duration;
    return m;
  }

  public void step() {
    if (finished)
      return;
    switch (mode) {
    case 1:
      stepLinearX();
      break;
    case 2:
      stepLinearY();
      break;
    case 3:
      stepOrbit();
      break;
    case 4:
      stepDelay();
      break;
    default:
      break;
    }
  }

  /**
   * Example: start 0, end 10, stepX 3, stepY 1 gives positions 3, then 7, then 12. The 12 is
   * clamped to 10, and finished is set on the third step.
   */
  private void stepLinearX() {
    posX += stepX;
    stepX += stepY;
    if (endX >= startX) {
      if (posX >= endX) {
        posX = endX;
        finished = true;
      }
    } else if (posX <= endX) {
      posX = endX;
      finished = true;
    }
  }

  /**
   * increasing and decreasing describe only the latest step and are cleared first. A step that
   * lands on the same y leaves both false.
   */
  private void stepLinearY() {
    short prevY = posY;
    posY += stepX;
    stepX += stepY;
    increasing = false;
    decreasing = false;
    if (posY > prevY)
      increasing = true;
    else if (posY < prevY)
      decreasing = true;
    if (endY >= startY) {
      if (posY >= endY) {
        posY = endY;
        finished = true;
      }
    } else if (posY <= endY) {
      posY = endY;
      finished = true;
    }
  }

  /**
   * One wrap keeps the angle in 0..359 only while the step's magnitude is below 360. The position
   * is recomputed from the centre and radius each time, so rounding does not accumulate.
   */
  private void stepOrbit() {
    angle += stepX;
    if (angle >= 360)
      angle -= 360;
    else if (angle < 0)
      angle += 360;
    Point pt = pointOnCircle(endX, endY, startY, angle);
    posX = (short) pt.x;
    posY = (short) pt.y;
  }

  /**
   * A duration of 3 finishes on the third step. A duration of 0 or less finishes on the first
   * step.
   */
  private void stepDelay() {
    startX--;
    if (startX <= 0) {
      startX = 0;
      finished = true;
    }
  }

  // Point at the given angle on a circle around (cx, cy), computed in fixed point.
  public static Point pointOnCircle(int cx, int cy, int radius, int degrees) {
    long idx = MathUtil.toIndex(degrees);
    long dx = radius * MathUtil.cosOf(idx);
    long dy = radius * MathUtil.sinOf(idx);
    long fx = MathUtil.toFixed(cx) + dx;
    // y subtracts the sine term, so positive angles move up on a screen whose y grows downward.
    long fy = MathUtil.toFixed(cy) - dy;
    int x = (int) MathUtil.fromFixed(fx);
    int y = (int) MathUtil.fromFixed(fy);
    return new Point(x, y);
  }

  public boolean isFinished() {
    return finished;
  }

  public short getX() {
    return posX;
  }

  public byte getMode() {
    return mode;
  }

  public short getY() {
    return posY;
  }

  public boolean isIncreasing() {
    return increasing;
  }
}
