package game;

import app.core.GameFlags;
import app.core.GraphicsUtil;
import app.core.Globals;
import app.core.Rect;
import app.input.KeyMap;
import app.text.ChoiceMenu;
import app.text.Marquee;
import app.text.TextBlock;
import app.text.TextRenderer;
import app.text.TypewriterText;

import javax.microedition.lcdui.Graphics;

/**
 * Screen text: the scrolling text area (help, about, story, credits), the message dialog, boxes
 * and screen shades, and the dialogue text styles.
 */
public class MessageBox {
	private static final int BOX_COLOR = 0x2B1B0E;
	private static final int BORDER_COLOR = 0xF0F038;
	private static MessageBox instance;

	public TextBlock menuHelpText;
	public TextBlock gameHelpText;
	public TextBlock aboutText;
	public TextBlock storyText;
	public Wrapper menuWrapper;
	public Wrapper gameWrapper;
	public Wrapper aboutWrapper;
	public Wrapper storyWrapper;
	/** Scrolls the credits text. */
	public Marquee scroller;
	/** Dialogue text styles: plain speech, the speaker's name, a highlighted line. */
	public TypewriterText textStyle;
	public TypewriterText nameStyle;
	public TypewriterText highlightStyle;

	private TextRenderer renderer;
	private TextRenderer dialogRenderer;
	private TextBlock content;
	private Rect area;
	private int scroll;
	private TextBlock message;
	private int ticks;

	public static MessageBox getInstance() {
		if (instance == null) {
			instance = new MessageBox();
		}
		return instance;
	}

	public void init() {
		menuWrapper = new Wrapper();
		// Wrapper has no fields, so one instance serves all four.
		gameWrapper = menuWrapper;
		aboutWrapper = menuWrapper;
		storyWrapper = menuWrapper;
		scroller = new Marquee();
		renderer = new TextRenderer();
		dialogRenderer = new TextRenderer();
		// White outlined text on dark grey, like the dialogue styles.
		dialogRenderer.setColor(0xFFFFFF);
		dialogRenderer.setBackColor(0x393939);
		dialogRenderer.setStyle((byte) 1);
		textStyle = newStyle(0xFFFFFF);
		nameStyle = newStyle(0xF0F038);
		highlightStyle = newStyle(0x80E0FF);
	}

	private static TypewriterText newStyle(int color) {
		TypewriterText style = new TypewriterText();
		style.setColor(color);
		style.setBackColor(0x393939);
		style.setStyle((byte) 1);
		return style;
	}

	/** Fills the screen with color at alpha percent. */
	public static void drawBox(Graphics g, int color, int alpha) {
		drawBox(g, 0, 0, GameFlags.width, GameFlags.height, color, alpha, false);
	}

	public static void dimScreen(Graphics g, int color, int alpha) {
		drawBox(g, color, alpha);
	}

	public static void drawShade(Graphics g, int color, int alpha) {
		drawBox(g, color, alpha);
	}

	/** Fills a rect with color at alpha percent; outline also draws its border solid. */
	public static void drawBox(Graphics g, int x, int y, int w, int h, int color, int alpha, boolean outline) {
		// the host's drawRGB does not clip, so the fill is cut to the screen (a sliding box starts off it)
		int left = Math.max(x, 0);
		// Cut to the screen. For example, x -10 and w 50 give left 0 and 40 pixels. A box wholly
		// off screen gives 0 and draws nothing.
		int[] row = new int[Math.max(Math.min(x + w, GameFlags.width) - left, 0)];
		// Percent to alpha byte: 80 gives 204.
		int argb = (alpha * 255 / 100) << 24 | (color & 0xFFFFFF);
		for (int i = 0; i < row.length; i++) {
			row[i] = argb;
		}
		// Starts at -y to skip rows above the screen and stops at its bottom. For example, y -5
		// starts at row 5.
		for (int i = Math.max(-y, 0); i < h && y + i < GameFlags.height && row.length > 0; i++) {
			// One row array is reused for every line and blended through its alpha.
			g.drawRGB(row, 0, row.length, left, y + i, row.length, 1, true);
		}
		if (outline) {
			g.setColor(color);
			// The border is solid and uses w - 1 and h - 1 so it stays inside the box.
			g.drawRect(x, y, w - 1, h - 1);
		}
	}

	/** Width the credits text is wrapped to. */
	public static int getTextWidth() {
		// 8 pixels of margin on each side.
		return GameFlags.width - 16;
	}

	/** Sets the dialog message; returns it. */
	public String setText(String text) {
		// Box width minus 40 less 8 padding per side. init must have run. The text is returned as
		// given, not wrapped.
		message = menuWrapper.wrap(text, GameFlags.width - 56);
		return text;
	}

	public void show(String text) {
		setText(text);
	}

	/** Colours of the text area; style 0 plain, 1 outlined, 2 shadowed. */
	public void setColors(int fg, int bg, byte style) {
		renderer.setColor(fg);
		renderer.setBackColor(bg);
		renderer.setStyle(style);
	}

	/** Shows text in the area, from its top. */
	public void setContent(TextBlock text, Rect rect) {
		content = text;
		area = rect;
		scroll = 0;
	}

	/** Scrolls text taller than its area with up and down. */
	public void update() {
		if (Globals.keys.wasHeld(KeyMap.UP_ALT)) {
			// scroll is 0 or negative; up moves 2 pixels per frame toward the top and stops there.
			scroll = Math.min(scroll + 2, 0);
		} else if (Globals.keys.wasHeld(KeyMap.DOWN_ALT)) {
			// Area 100 with text 160 stops at -60. Text shorter than the area does not scroll.
			// setContent must have run.
			scroll = Math.max(scroll - 2, Math.min(area.height - content.getHeight(), 0));
		}
	}

	/** Paints the credits text while it scrolls, otherwise the area's text. */
	public void paintText(Graphics g) {
		// The credits replace the area's text while they have a target and are on screen.
		if (scroller.getTarget() != null && !scroller.isOffscreen()) {
			Rect b = scroller.getBounds();
			renderer.draw(g, scroller.getTarget(), b.x + b.width / 2, scroller.getPosition(), Graphics.HCENTER | Graphics.TOP);
			return;
		}
		// Saved and restored so the area clip does not reach later painting.
		GraphicsUtil.saveClip(g);
		g.clipRect(area.x, area.y, area.width, area.height);
		// 5 pixels of left padding; scroll shifts the text up.
		renderer.draw(g, content, area.x + 5, area.y + scroll, Graphics.LEFT | Graphics.TOP);
		GraphicsUtil.restoreClip(g);
	}

	/** Paints the message in a box at the screen centre. */
	public void paintDialog(Graphics g) {
		// 10 pixels of padding above and below the text.
		int h = message.getHeight() + 20;
		int y = getBoxY(h);
		paintBox(g, 20, y, GameFlags.width - 40, h);
		// setText must have run first.
		dialogRenderer.draw(g, message, GameFlags.centerX, y + 10, Graphics.HCENTER | Graphics.TOP);
	}

	/** Top of a box of height h centred on the screen. */
	public int getBoxY(int h) {
		// A box taller than the screen gets a negative y; drawBox clips its fill.
		return (GameFlags.height - h) / 2;
	}

	public void paintBox(Graphics g, int x, int y, int w, int h) {
		// 80% fill with a solid border.
		drawBox(g, x, y, w, h, BOX_COLOR, 80, false);
		g.setColor(BORDER_COLOR);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** Half the height left below top. */
	public int offsetY(int top) {
		return (GameFlags.height - top) / 2;
	}

	/** A y of the 320-pixel-high layout, scaled to the screen height. */
	public int scale(int y) {
		// Multiplies before dividing so precision is kept. On a 240-high screen, 160 gives 120.
		return y * GameFlags.height / 320;
	}

	/** Counts frames for blinking prompts. */
	public void tick() {
		ticks++;
	}

	/** On for 8 frames, off for 8. */
	public boolean isBlinkOn() {
		return ticks % 16 < 8;
	}

	/** Breaks text into lines that fit a width. */
	public static class Wrapper {
		public TextBlock wrap(String text, int width) {
			// A new menu for each call; the text takes ChoiceMenu's default font with no spacing.
			ChoiceMenu menu = new ChoiceMenu();
			menu.addRow(new String[] {text});
			// The huge height puts everything on one page. Halving it keeps height + lineSpace in
			// select from overflowing.
			menu.open(null, width, Integer.MAX_VALUE / 2);
			menu.select(0);
			// The only page, so the whole text.
			return menu.buildText();
		}
	}
}
