package app.core;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing helpers: regions, alpha lines, outlined text, a clip stack and screen fills.
 */
public class GraphicsUtil {

    public static Font defaultFont = Font.getDefaultFont();
    /**
     * Line height of the current text font, set by useFont.
     */
    public static int fontHeight;

    /**
     * fontHeight stays 0 until useFont or setFont runs, even though this font is already current.
     */
    private static Font currentFont = defaultFont;
    /**
     * By default the text is white with a black outline.
     */
    private static int textColor = 0xFFFFFF, background = 0;
    /**
     * Saved clips as int[]{x, y, w, h}, last saved on top, so save/restore pairs nest.
     */
    private static final Vector clips = new Vector();
    /**
     * (dx, dy) pairs for left, right, up and down; the outline has no diagonal copies.
     */
    private static final int[] OUTLINE = {-1, 0, 1, 0, 0, -1, 0, 1};

    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform,
                                  int x, int y, int anchor) {
        g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    /**
     * Draws the whole image with a transform (2 = mirror, 1 = flip).
     */
    public static void drawIcon(Graphics g, Image img, int x, int y, int anchor, int transform) {
        // The transforms are Sprite constants: 2 is TRANS_MIRROR and 1 is TRANS_MIRROR_ROT180, a
        // vertical flip.
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    public static void drawImageTransformed(Graphics g, Image img, int x, int y, int anchor, int transform) {
        drawIcon(g, img, x, y, anchor, transform);
    }

    /**
     * Line from x1 to x2 inclusive in an ARGB colour, alpha honoured.
     */
    public static void drawHorizontalLine(Graphics g, int x1, int x2, int y, int argb) {
        // Both ends are included: x1 10 and x2 19 give 10 pixels. x2 equal to x1 - 1 draws
        // nothing; anything further left gives a negative size and the allocation throws.
        int n = x2 - x1 + 1;
        // With scanlength n and height 1, the buffer is one row. processAlpha true blends the
        // colour instead of copying its alpha.
        g.drawRGB(line(n, argb), 0, n, x1, y, n, 1, true);
    }

    /**
     * Line from y1 to y2 inclusive in an ARGB colour, alpha honoured.
     */
    public static void drawVerticalLine(Graphics g, int x, int y1, int y2, int argb) {
        int n = y2 - y1 + 1;
        // With scanlength 1 and width 1, each entry becomes its own row, giving a column n pixels
        // tall.
        g.drawRGB(line(n, argb), 0, 1, x, y1, 1, n, true);
    }

    private static int[] line(int n, int argb) {
        // A new array is allocated on every call.
        int[] a = new int[n];
        for (int i = 0; i < n; i++) {
            a[i] = argb;
        }
        return a;
    }

    /**
     * Text in fg with a one-pixel outline in bg.
     */
    public static void drawStringOutlined(Graphics g, String s, int x, int y, int fg, int bg, int anchor) {
        // The bg copies are drawn first so the fg text covers their overlap. g's colour is fg on
        // return.
        g.setColor(bg);
        for (int i = 0; i < OUTLINE.length; i += 2) {
            g.drawString(s, x + OUTLINE[i], y + OUTLINE[i + 1], anchor);
        }
        g.setColor(fg);
        g.drawString(s, x, y, anchor);
    }

    public static void drawOutlinedString(Graphics g, String s, int x, int y, int fg, int bg, int anchor) {
        drawStringOutlined(g, s, x, y, fg, bg, anchor);
    }

    public static void drawOutlinedText(Graphics g, String s, int x, int y, int fg, int bg, int anchor) {
        drawStringOutlined(g, s, x, y, fg, bg, anchor);
    }

    public static void drawText(Graphics g, String s, int x, int y, int fg, int bg, int anchor) {
        drawStringOutlined(g, s, x, y, fg, bg, anchor);
    }

    /**
     * Text in fg with a shadow in bg one pixel down and right.
     */
    public static void drawStringShadowed(Graphics g, String s, int x, int y, int fg, int bg, int anchor) {
        // The shadow is drawn first so the text sits on top of it.
        g.setColor(bg);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(fg);
        g.drawString(s, x, y, anchor);
    }

    public static void drawCharOutlined(Graphics g, char c, int x, int y, int fg, int bg, int anchor) {
        drawStringOutlined(g, String.valueOf(c), x, y, fg, bg, anchor);
    }

    public static void drawCharShadowed(Graphics g, char c, int x, int y, int fg, int bg, int anchor) {
        drawStringShadowed(g, String.valueOf(c), x, y, fg, bg, anchor);
    }

    /**
     * Outlined text in the current font, text colour and background (outline) colour.
     */
    public static void drawString(Graphics g, String s, int x, int y, int anchor) {
        // g keeps currentFont and the text colour after the call.
        g.setFont(currentFont);
        drawStringOutlined(g, s, x, y, textColor, background, anchor);
    }

    public static void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor);
    }

    public static void useFont(Font f) {
        currentFont = f;
        // fontHeight changes only here, so it matches the last font passed in.
        fontHeight = f.getHeight();
    }

    /**
     * Uses the system font of the given Font style (0 = plain, the default).
     */
    public static void setFont(int style) {
        // The size is always medium; style takes Font STYLE_ bits, such as STYLE_BOLD.
        useFont(Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM));
    }

    public static Font getFont() {
        return currentFont;
    }

    public static void setTextColor(int rgb) {
        textColor = rgb;
    }

    public static void setBackground(int rgb) {
        background = rgb;
    }

    public static void saveClip(Graphics g) {
        // Clip values are relative to the current translation, so the matching restore must run
        // under the same translation.
        clips.addElement(new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
    }

    /**
     * Restores the clip of the matching (last unmatched) save.
     */
    public static void restoreClip(Graphics g) {
        // With no pending save, lastElement throws NoSuchElementException, so every restore needs
        // an earlier save.
        int[] c = (int[]) clips.lastElement();
        clips.removeElementAt(clips.size() - 1);
        g.setClip(c[0], c[1], c[2], c[3]);
    }

    public static void saveState(Graphics g) {
        saveClip(g);
    }

    public static void restoreState(Graphics g) {
        restoreClip(g);
    }

    public static void save(Graphics g) {
        saveClip(g);
    }

    public static void restore(Graphics g) {
        restoreClip(g);
    }

    public static void fillRectAt(Graphics g) {
        // Saves the clip despite its name; it pairs with paint, which restores it.
        saveClip(g);
    }

    public static void paint(Graphics g) {
        // Restores the clip saved by fillRectAt or by any other save.
        restoreClip(g);
    }

    /**
     * Fills the whole screen with rgb.
     */
    public static void fill(Graphics g, int rgb) {
        g.setColor(rgb);
        // Fills from the translated origin, so an active translation shifts the filled area.
        g.fillRect(0, 0, GameFlags.width, GameFlags.height);
    }

    public static void fillBackground(Graphics g, int rgb) {
        fill(g, rgb);
    }

    /**
     * Fills the whole screen black.
     */
    public static void clear(Graphics g) {
        fill(g, 0);
    }

    public static void clearScreen(Graphics g) {
        fill(g, 0);
    }

    /**
     * Fills the quadrilateral with corners 1-2-3-4 in order around it.
     */
    public static void fillQuad(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4,
                                int rgb) {
        g.setColor(rgb);
        // Splits the quad along the 1-3 diagonal. The two triangles cover it whenever that
        // diagonal lies inside, which holds for every convex quad.
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.fillTriangle(x1, y1, x3, y3, x4, y4);
    }

    public static void drawRect(Graphics g, Rect r) {
        // Graphics.drawRect outlines width + 1 by height + 1 pixels.
        g.drawRect(r.x, r.y, r.width, r.height);
    }

    public static void setColor(Graphics g, int rgb) {
        g.setColor(rgb);
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * Undoes any translation.
     */
    public static void resetState(Graphics g) {
        // Translating by minus the current offset returns the origin to 0, 0; the clip is not
        // touched.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * Nothing to flush: a Canvas shows the frame when paint returns.
     */
    public static void flush(Graphics g) {
    }
}
