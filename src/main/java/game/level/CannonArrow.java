/*
 * Shows an animated arrow at a world position over a cannon. loadSprites builds two shared sprite
 * templates from one resource bundle. reset gives each instance its own TileCell copied from the
 * template chosen by mode, and setState turns a state code into a column and an orientation for
 * that copy. paint converts the position to screen coordinates through the world camera, draws the
 * copy there and advances its row. loadSprites must run before reset, and reset before setState or
 * paint, because those later calls use sprite directly.
 */
package game.level;

import app.core.DataSource;
import app.core.ResourceLoader;
import app.core.SpriteAnimation;
import app.core.TileCell;
import app.tilemap.Camera;
import game.actor.Sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Arrow indicator drawn over a cannon, using either the shoot or the rotate sprite sheet.
public class CannonArrow {
  /**
   * Template shared by every arrow in mode 0; reset copies it so that instances do not share frame
   * state.
   */
  private static TileCell cannonShootSprite;
  private static TileCell cannonRotateSprite;
  /**
   * Set only by reset, and only for modes 0, 1 and 2; any other mode leaves it null.
   */
  private TileCell sprite;
  private byte mode;
  private boolean visible;
  private short posX;
  private short posY;

  public CannonArrow(byte mode) {
    this.mode = mode;
  }

  public static void loadSprites() {
    ResourceLoader loader = new ResourceLoader("/r12", false);
    SpriteAnimation animation = null;
    Image image = null;
    // Entries pair up as image then animation data, so data[0]/data[1] build the shoot template
    // and data[2]/data[3] build the rotate one.
    String[] paths = new String[] {
      "cannonShootArrow.png", "cannonShootArrow.sprite", "cannonRotateArrow.png",
      "cannonRotateArrow.sprite"
    };
    DataSource[] data = loader.loadAll(paths);
    // The null checks keep templates that already exist on a repeated call, although the bundle is
    // still loaded each time.
    if (cannonShootSprite == null) {
      image = data[0].getImage();
      animation = new SpriteAnimation(data[1]);
      cannonShootSprite = new TileCell(image, animation);
    }
    if (cannonRotateSprite == null) {
      image = data[2].getImage();
      animation = new SpriteAnimation(data[3]);
      cannonRotateSprite = new TileCell(image, animation);
    }
  }

  /**
   * After this, loadSprites has to run again before any reset that needs a template.
   */
  public static void unloadSprites() {
    cannonShootSprite = null;
    cannonRotateSprite = null;
  }

  /**
   * Modes 1 and 2 share the rotate sheet and differ only in how setState maps states. Every mode
   * ends visible, even one that leaves sprite unset.
   */
  public void reset() {
    switch (mode) {
    case 0:
      sprite = new TileCell(cannonShootSprite);
      break;
    case 1:
    case 2:
      sprite = new TileCell(cannonRotateSprite);
      break;
    default:
      break;
    }
    show();
  }

  public void setPosition(int x, int y) {
    // The short cast wraps any coordinate outside the short range.
    posX = (short) x;
    posY = (short) y;
  }

  public void setState(byte state) {
    switch (mode) {
    case 0:
      setStateZero(state);
      break;
    case 1:
      setStateOne(state);
      break;
    case 2:
      setStateTwo(state);
      break;
    default:
      break;
    }
  }

  public void show() {
    visible = true;
  }

  public void hide() {
    visible = false;
  }

  /**
   * The row advances on each visible paint, so the animation speed follows the paint rate.
   */
  public void paint(Graphics g) {
    if (!visible)
      return;
    Camera cam = Sprite.world.getCamera();
    int px = cam.toScreenX(posX);
    int py = cam.toScreenY(posY);
    sprite.drawAt(g, px, py);
    sprite.advanceRow();
  }

  /**
   * For example, state 5 gives column 2 with orientation 2, and state 3 gives column 0 with
   * orientation 2. States 2 and 4 and any unlisted code fall back to column 0 with orientation 0.
   */
  private void setStateZero(byte state) {
    int frame = 0;
    int dir = 0;
    switch (state) {
    case 1:
      frame = 1;
      break;
    case 3:
      dir = 2;
      break;
    case 4:
      break;
    case 5:
      frame = 2;
      dir = 2;
      break;
    case 6:
      frame = 2;
      break;
    case 2:
    default:
      break;
    }
    sprite.setColumn(frame);
    sprite.setOrientation(dir);
  }

  /**
   * Only state 3 changes the orientation here, giving column 7 with orientation 1. State 1 gives
   * the same column 0 as the default.
   */
  private void setStateOne(byte state) {
    int frame = 0;
    int dir = 0;
    switch (state) {
    case 1:
      break;
    case 3:
      frame = 7;
      dir = 1;
      break;
    case 4:
      frame = 6;
      break;
    case 5:
      frame = 4;
      break;
    case 6:
      frame = 2;
      break;
    case 2:
    default:
      break;
    }
    sprite.setColumn(frame);
    sprite.setOrientation(dir);
  }

  /**
   * Here it is state 4 that sets orientation 1, with column 6, while state 3 gives column 7
   * unflipped. This is the reverse of mode 1.
   */
  private void setStateTwo(byte state) {
    int frame = 0;
    int dir = 0;
    switch (state) {
    case 1:
      frame = 1;
      break;
    case 3:
      frame = 7;
      break;
    case 4:
      frame = 6;
      dir = 1;
      break;
    case 5:
      frame = 5;
      break;
    case 6:
      frame = 3;
      break;
    case 2:
    default:
      break;
    }
    sprite.setColumn(frame);
    sprite.setOrientation(dir);
  }
}
