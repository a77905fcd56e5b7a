/*
 * Runs the title sequence and the exit prompts as a state machine: update handles input and
 * timers, and paint does the drawing. Built from a flag, it shows the game logo for 1.5 s and may
 * ask whether to enable sound. It then plays a scripted animation of logo images in three slots
 * and ends in STATE_FINISH, after restoring Globals.targetFrameTime and releasing images. Built
 * from a Rect, it starts in STATE_EXIT and shows text prompts whose keys launch the website, fire
 * a canvas button or exit. A single waitMillis timer serves every timed state.
 */
package game.board;

import app.core.DataSource;
import app.core.GameFlags;
import app.core.Globals;
import app.core.GraphicsUtil;
import app.core.PlatformLauncher;
import app.core.Rect;
import app.core.ResourceLoader;
import app.input.KeyMap;
import game.GameCanvas;
import game.GameMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class TitleScreen {

    /**
     * State codes that both update and paint switch on; STATE_LOGO and STATE_FINISH have no update
     * work.
     */
    public static final byte STATE_LOGO = 1;
    public static final byte STATE_SOUND_PROMPT = 2;
    public static final byte STATE_GAME = 3;
    public static final byte STATE_FINISH = 4;
    public static final byte STATE_EXIT = 5;
    public static final byte STATE_CANCEL = 6;
    public static final byte STATE_OPEN = 7;

    /**
     * Vertical pixel offsets added to the row's center y for ordinary images; for example,
     * pitches[0] draws 16 px below center.
     */
    private short[] pitches = {16, 14, 5, 1, -3, -2, 2};
    /**
     * For image 5 these values pick a picture instead of an offset: accents[0] draws logo51,
     * accents[1] logoImages[5], accents[2] logo52, and accents[3] draws nothing.
     */
    private short[] accents = {18, 15, -2, 0};

    // Each row: three (image, offset) pairs followed by the row's duration in ms.
    private short[][] script = {
        {2, pitches[6], 0, pitches[6], 1, pitches[6], 500},
        {2, pitches[2], 0, pitches[2], 1, pitches[2], defaultLevel},
        {2, pitches[1], 0, pitches[1], 1, pitches[1], defaultLevel},
        {2, pitches[0], 0, pitches[0], 1, pitches[0], defaultLevel, 2},
        {-1, accents[0], -1, accents[0], -1, accents[0], defaultLevel},
        {-1, accents[0], 5, accents[0], -1, accents[0], defaultLevel},
        {-1, accents[0], 5, accents[1], -1, accents[0], defaultLevel},
        {-1, accents[0], 5, accents[2], -1, accents[0], defaultLevel},
        {-1, accents[0], 5, accents[3], -1, accents[0], defaultLevel},
        {-1, accents[0], 5, accents[0], -1, accents[0], defaultLevel},
        {-1, accents[0], 5, accents[1], 5, accents[0], defaultLevel, 1},
        {-1, accents[0], 5, accents[2], 5, accents[1], defaultLevel},
        {5, accents[0], 5, accents[3], 5, accents[2], defaultLevel},
        {5, accents[1], 5, accents[0], 5, accents[3], defaultLevel},
        {5, accents[2], 5, accents[1], 5, accents[0], defaultLevel},
        {5, accents[3], 5, accents[2], 5, accents[1], defaultLevel},
        {5, accents[0], 5, accents[3], 5, accents[2], defaultLevel},
        {5, accents[1], 5, accents[0], 5, accents[3], defaultLevel},
        {5, accents[2], 2, pitches[0], 5, accents[0], defaultLevel},
        {5, accents[3], 2, pitches[1], 5, accents[1], defaultLevel},
        {5, accents[0], 2, pitches[2], 5, accents[2], defaultLevel},
        {5, accents[1], 2, pitches[3], 5, accents[3], defaultLevel},
        {5, accents[2], 2, pitches[4], 5, accents[0], defaultLevel},
        {5, accents[3], 2, pitches[5], 5, accents[1], defaultLevel},
        {3, pitches[0], 2, pitches[6], 5, accents[2], defaultLevel},
        {3, pitches[1], 2, pitches[6], 5, accents[3], defaultLevel},
        {3, pitches[2], 2, pitches[6], 5, accents[0], defaultLevel},
        {3, pitches[3], 2, pitches[6], 5, accents[1], defaultLevel},
        {3, pitches[4], 2, pitches[6], 5, accents[2], defaultLevel},
        {3, pitches[5], 2, pitches[6], 5, accents[3], defaultLevel},
        {3, pitches[6], 2, pitches[6], 4, pitches[0], defaultLevel},
        {3, pitches[6], 2, pitches[6], 4, pitches[1], defaultLevel},
        {3, pitches[6], 2, pitches[6], 4, pitches[2], defaultLevel},
        {3, pitches[6], 2, pitches[6], 4, pitches[6], 1000}
    };

    /**
     * Set by the sound prompt: true when FIRE_ALT was chosen and the music was started.
     */
    public boolean soundEnabled = false;

    /**
     * True loads the prompt images and sends the logo to the sound prompt; false goes straight to
     * the script.
     */
    private boolean fromMenu;
    private byte state;
    private Image logoImage;
    private Image yesImage;
    private Image noImage;
    private Image yesNoImage;
    private Image lineImage;
    private Image logo51Image;
    private Image logo52Image;
    private Image backgroundImage;
    /**
     * Indexed by a script row's image code 0 to 5; loaded by loadGameImages from logo0.png to
     * logo5.png.
     */
    private Image[] logoImages;

    private Player player;
    /**
     * Globals.targetFrameTime as captured by saveVolume, written back when the script ends.
     */
    private int savedLevel;
    /**
     * Value forced into Globals.targetFrameTime while the script plays. It also serves as the usual
     * row duration in ms.
     */
    private static short defaultLevel = 40;

    /**
     * State for waitMillis. One timer serves the logo hold and every script row, which works
     * because only one timed state runs at a time.
     */
    private boolean timerStarted = false;
    private long timerStart;
    private int timerDuration;
    private int scriptIndex = 0;
    /**
     * Box of the three animation slots, set by initLayout.
     */
    private Rect layout;
    private boolean assetsLoaded;
    private boolean fullAssetsLoaded;

    /**
     * Three lines drawn centered in menuBox on the exit prompt.
     */
    private static final String[] menuTexts = {
        "\u4f60\u786e\u5b9a\u8981\u8bbf\u95ee",
        "\u6e38\u620f\u9891\u9053",
        "\u5e76\u9000\u51fa\u6e38\u620f\u5417\uff1f"
    };

    /**
     * Single line for the cancel confirmation.
     */
    private static final String[] confirmTexts = {"\u786e\u8ba4\u9000\u51fa"};

    /**
     * Three lines for the channel screen; the last one starts with a newline character.
     */
    private static final String[] channelTexts = {
        "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f",
        "\u5c3d\u5728\u6e38\u620f\u9891\u9053",
        "\nportal.example"
    };

    /**
     * Area the menu text is centered in, set by setMenuBox.
     */
    public Rect menuBox;
    /**
     * Loaded lazily by loadLastImage and drawn behind the prompt texts when present.
     */
    private Image lastImage;

    /**
     * The logos load before the first paint because STATE_LOGO paints logoImage at once.
     */
    public TitleScreen(boolean fromMenu) {
        this.fromMenu = fromMenu;
        loadLogos();
        initLayout();
        setState(STATE_LOGO);
    }

    // Places the slot row over the background for each known screen size.
    private void initLayout() {
        int w = 156;
        int h = 112;
        int x;
        int y;

        // Each case offsets a fixed point from the screen center. For example, cases 10, 11 and 13
        // with centerX 120 and centerY 160 give x 42 and y 95.
        switch (GameFlags.screenType) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
                x = 9 + GameFlags.centerX - 88;
                y = 58 + GameFlags.centerY - 110;
                break;
            case 8:
                x = 26 + GameFlags.centerX - 104;
                y = 36 + GameFlags.centerY - 104;
                break;
            case 10:
            case 11:
            case 13:
                x = 42 + GameFlags.centerX - 120;
                y = 95 + GameFlags.centerY - 160;
                break;
            case 12:
                x = 82 + GameFlags.centerX - 160;
                y = 58 + GameFlags.centerY - 120;
                break;
            default:
                // Shift binds after minus, so this centers the box: a width of 240 gives (240 -
                // 156) >> 1 = 42.
                x = GameFlags.width - w >> 1;
                y = GameFlags.height - h >> 1;
                break;
        }

        layout = new Rect(x, y, w, h);
    }

    private void loadLogos() {
        if (!assetsLoaded) {
            ResourceLoader loader = new ResourceLoader("/r0", false);

            // Only paintYesNo draws the prompt images, and onLogoShown enters the sound prompt
            // only when fromMenu is true.
            if (fromMenu) {
                DataSource[] sources = loader.loadAll(new String[]{"gameLogo.png", "yes.png", "no.png", "yesorno.png", "line.png"});
                logoImage = sources[0].getImage();
                yesImage = sources[1].getImage();
                noImage = sources[2].getImage();
                yesNoImage = sources[3].getImage();
                lineImage = sources[4].getImage();
            } else {
                DataSource[] sources = loader.loadAll(new String[]{"gameLogo.png"});
                logoImage = sources[0].getImage();
            }
            assetsLoaded = true;
        }
    }

    private void loadGameImages() {
        // The guard limits saveVolume to one call. A second call would overwrite savedLevel with
        // defaultLevel, and restoreVolume could not bring back the earlier value.
        if (!fullAssetsLoaded) {
            ResourceLoader loader = new ResourceLoader("/r0", false);

            String[] names = new String[6];
            logoImages = new Image[6];

            for (int i = 0; i < names.length; i++) {
                names[i] = new StringBuffer().append("logo").append(i).append(".png").toString();
            }

            DataSource[] logos = loader.loadAll(names);
            for (int i = 0; i < logos.length; i++) {
                logoImages[i] = logos[i].getImage();
            }

            DataSource[] bg = loader.loadAll(new String[]{"bg.png", "logo51.png", "logo52.png"});
            backgroundImage = bg[0].getImage();
            logo51Image = bg[1].getImage();
            logo52Image = bg[2].getImage();

            saveVolume();
            fullAssetsLoaded = true;
        }
    }

    /**
     * Called when the script ends. Closing the player drops the music, so stopMusic and
     * isMusicPlaying then see null.
     */
    private void releaseImages() {
        logoImage = null;
        backgroundImage = null;
        logoImages = null;
        logo51Image = null;
        logo52Image = null;

        if (player != null) {
            player.close();
            player = null;
        }
    }

    /**
     * realize and prefetch ready the player so that playMusic can start it. setLevel(60) is on
     * VolumeControl's 0 to 100 scale. Exceptions are printed and not rethrown, so the title flow
     * goes on.
     */
    private void startMusic() {
        try {
            ResourceLoader loader = new ResourceLoader("/r0", false);
            player = loader.load("sound.mid").openPlayer();
            player.realize();
            player.prefetch();

            VolumeControl volume = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(60);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when startMusic produced no player.
     */
    public void playMusic() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopMusic() {
        try {
            // Stop is only issued to a running player.
            if (player != null && player.getState() == Player.STARTED) {
                player.stop();
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    public boolean isMusicPlaying() {
        if (player != null && player.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    private void saveVolume() {
        savedLevel = Globals.targetFrameTime;
        Globals.targetFrameTime = defaultLevel;
    }

    private void restoreVolume() {
        Globals.targetFrameTime = savedLevel;
    }

    /**
     * Call it repeatedly with the same delay. The first call arms the timer and returns false.
     * Later calls return true once delay ms have passed and disarm it, so the next call starts a
     * new wait. While it is armed the argument is ignored.
     */
    private boolean waitMillis(int delay) {
        if (!timerStarted) {
            timerStart = System.currentTimeMillis();
            timerDuration = delay;
            timerStarted = true;
        } else if (System.currentTimeMillis() - timerStart >= timerDuration) {
            timerStarted = false;
            return true;
        }
        return false;
    }

    private void drawLogo(Graphics g) {
        g.drawImage(logoImage, GameFlags.centerX, GameFlags.centerY, 3);
    }

    public void setState(byte newState) {
        state = newState;
        switch (state) {
            default:
                break;
        }
    }

    /**
     * Input polling and script timing run here; the logo hold is timed from paint instead.
     */
    public void update() {
        switch (state) {
            case STATE_SOUND_PROMPT:
                checkSoundChoice();
                break;
            case STATE_GAME:
                playScript();
                break;
            case STATE_EXIT:
                handleExitPrompt();
                break;
            case STATE_CANCEL:
                handleCancel();
                break;
            case STATE_OPEN:
                handleOpen();
                break;
        }
    }

    public void paint(Graphics g) {
        switch (state) {
            case STATE_LOGO:
                paintLogo(g);
                // Timing runs from paint, so the 1.5 s hold counts from the first painted frame.
                onLogoShown();
                break;
            case STATE_SOUND_PROMPT:
                paintPrompt(g);
                break;
            case STATE_GAME:
                paintScript(g);
                break;
            case STATE_EXIT:
                paintExit(g);
                break;
            case STATE_CANCEL:
                paintConfirm(g);
                break;
            case STATE_OPEN:
                paintChannels(g);
                break;
        }
    }

    private void onLogoShown() {
        if (waitMillis(1500)) {
            if (fromMenu) {
                setState(STATE_SOUND_PROMPT);
            } else {
                // Both this branch and checkSoundChoice load the game images before STATE_GAME,
                // because paintScript draws backgroundImage on its first frame.
                loadGameImages();
                setState(STATE_GAME);
            }
        }
    }

    private void paintLogo(Graphics g) {
        GraphicsUtil.clear(g);
        drawLogo(g);
    }

    private void checkSoundChoice() {
        // The FIRE_ALT choice also starts the music and sets soundEnabled. The soft-key choice enters
        // the script silently.
        if (Globals.input.isDown(KeyMap.FIRE_ALT) || GameCanvas.getInstance().isKeyPressed(KeyMap.FIRE_ALT)) {
            soundEnabled = true;
            loadGameImages();
            startMusic();
            playMusic();
            setState(STATE_GAME);
        } else {
            if (Globals.input.isDown(KeyMap.SOFT_KEYS) || GameCanvas.getInstance().isKeyPressed(KeyMap.SOFT_KEYS)) {
                soundEnabled = false;
                loadGameImages();
                setState(STATE_GAME);
            }
        }
    }

    private void paintPrompt(Graphics g) {
        GraphicsUtil.clear(g);
        drawLogo(g);
        paintYesNo(g);
    }

    /**
     * Lays out from the bottom edge up: yes and no sit on baseY, the tiled line sits lineGap above
     * the no image, and the prompt sits promptGap above the line. For example, a height of 320, a
     * no height of 20 and a line height of 2 give baseY 318, yesNoY 294 and promptY 288.
     */
    private void paintYesNo(Graphics g) {
        int margin = 2;
        int lineGap = 4;
        int promptGap = 4;
        int leftX = margin;
        int rightX = GameFlags.width - margin;
        int baseY = GameFlags.height - margin;
        int yesNoY = baseY - noImage.getHeight() - lineGap;
        int promptY = yesNoY - lineImage.getHeight() - promptGap;

        // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT; mirrored swaps the sides that yes
        // and no take.
        if (GameFlags.mirrored) {
            g.drawImage(yesImage, rightX, baseY, 40);
            g.drawImage(noImage, leftX, baseY, 36);
        } else {
            g.drawImage(yesImage, leftX, baseY, 36);
            g.drawImage(noImage, rightX, baseY, 40);
        }

        // Tiles for as long as the next tile's left edge is inside the width, so the last tile may
        // pass the right edge.
        for (int x = 0; x * lineImage.getWidth() < GameFlags.width; x++) {
            g.drawImage(lineImage, x * lineImage.getWidth(), yesNoY, 36);
        }

        g.drawImage(yesNoImage, GameFlags.centerX, promptY, 33);
    }

    /**
     * Each row holds for its seventh value in ms, counted from the first update that sees it: row
     * 0 lasts 500, most rows 40 and the last 1000. Rows advance only on update calls, so a row
     * lasts at least its value. After the last row the state changes in the same call, so
     * paintScript never indexes past the end.
     */
    private void playScript() {
        if (waitMillis(script[scriptIndex][6])) {
            scriptIndex++;
        }
        if (scriptIndex >= script.length) {
            setState(STATE_FINISH);
            restoreVolume();
            releaseImages();
        }
    }

    private void paintScript(Graphics g) {
        GraphicsUtil.clear(g);
        g.drawImage(backgroundImage, GameFlags.centerX, GameFlags.centerY, 3);
        paintScriptRow(g);
    }

    /**
     * Splits layout into thirds and centers an image in each: with a width of 156, x is layout x
     * plus 26, 78 and 130. The columns come in (image, value) pairs, and image -1 leaves the slot
     * empty.
     */
    private void paintScriptRow(Graphics g) {
        int y = layout.centerY();
        int anchor = 3;

        for (int i = 0; i < 3; i++) {
            int x = layout.getX() + layout.getWidth() / 6 + i * (layout.getWidth() / 3);

            if (script[scriptIndex][i * 2] != -1) {
                if (script[scriptIndex][i * 2] == 5) {
                    // All zero, so image-5 pictures sit at the slot center.
                    int[] xOffsets = {0, 0, 0};
                    if (script[scriptIndex][i * 2 + 1] == accents[0]) {
                        g.drawImage(logo51Image, x + xOffsets[i], y, anchor);
                    } else if (script[scriptIndex][i * 2 + 1] == accents[1]) {
                        // The image code here is 5, so this draws logoImages[5] at the row center
                        // with no offset.
                        g.drawImage(logoImages[script[scriptIndex][i * 2]], x, y, anchor);
                    } else if (script[scriptIndex][i * 2 + 1] == accents[2]) {
                        g.drawImage(logo52Image, x + xOffsets[i], y, anchor);
                    }
                } else {
                    // Image 2 with pitches[6] draws logo2.png 2 px below the row center.
                    g.drawImage(logoImages[script[scriptIndex][i * 2]], x, script[scriptIndex][i * 2 + 1] + y, anchor);
                }
            }
        }
    }

    public boolean isFinishedState() {
        if (state == STATE_FINISH) {
            return true;
        }
        return false;
    }

    private void openWebsite() {
        String url = "http://portal.example/?from=game";
        if (url != null) {
            PlatformLauncher.getInstance().launch(GameMidlet.getInstance(), url);
        }
    }

    /**
     * Stacks the lines with lineSpacing between them and centers the block on area's center
     * horizontally; the vertical start uses area.height alone. For example, 3 lines of height 16
     * with spacing 2 total 52, so an area height of 200 puts the tops at 74, 92 and 110. Anchor 17
     * is TOP|HCENTER.
     */
    public static void drawCenteredLines(Graphics g, String[] lines, Rect area, int lineHeight, int lineSpacing) {
        int lineCount = lines.length;
        int totalHeight = lineCount * (lineHeight + lineSpacing) - lineSpacing;
        int startY = area.height - totalHeight >> 1;
        int centerX = area.centerX();
        int currentY = startY;

        for (int i = 0; i < lineCount; i++) {
            GraphicsUtil.drawString(g, lines[i], centerX, currentY, 17);
            currentY += lineHeight + lineSpacing;
        }
    }

    private void drawMenu(Graphics g, String[] lines) {
        // Read before setFont(2), so the lines are spaced by the height of the font active on
        // entry.
        int lineHeight = GraphicsUtil.fontHeight;
        int spacing = 2;
        GraphicsUtil.setFont(2);
        GraphicsUtil.setBackground(15790136);
        GraphicsUtil.setTextColor(8402984);
        drawCenteredLines(g, lines, menuBox, lineHeight, spacing);
        // Font 0 is put back for later drawing; the background and text colors stay as set.
        GraphicsUtil.setFont(0);
    }

    public void setMenuBox(Rect area) {
        menuBox = new Rect(area);
    }

    /**
     * Loads last.png once; a call after releaseLastImage loads it again.
     */
    public void loadLastImage() {
        if (lastImage == null) {
            ResourceLoader loader = new ResourceLoader("/r0", false);
            lastImage = loader.load("last.png").getImage();
        }
    }

    public void releaseLastImage() {
        lastImage = null;
    }

    private void drawLastImage(Graphics g) {
        if (lastImage != null) {
            g.drawImage(lastImage, GameFlags.centerX, GameFlags.centerY, 3);
        }
    }

    /**
     * Prompt-only screen that starts at STATE_EXIT without loading logos or layout, so the logo
     * and script states need the other constructor.
     */
    public TitleScreen(Rect area) {
        setMenuBox(area);
        setState(STATE_EXIT);
    }

    /**
     * Shared by the FIRE_ALT branch of the exit and channel prompts.
     */
    public void openAndExit() {
        openWebsite();
        GameCanvas.getInstance().exitGame();
    }

    /**
     * FIRE_ALT launches and exits; the soft keys fire the canvas cancel button with id 9 and leave
     * the state unchanged here.
     */
    private void handleExitPrompt() {
        if (Globals.input.isDown(KeyMap.FIRE_ALT) || GameCanvas.getInstance().isKeyPressed(KeyMap.FIRE_ALT)) {
            openAndExit();
        } else {
            if (Globals.input.isDown(KeyMap.SOFT_KEYS) || GameCanvas.getInstance().isKeyPressed(KeyMap.SOFT_KEYS)) {
                GameCanvas.getInstance().cancelButton.fireId(9);
            }
        }
    }

    private void paintExit(Graphics g) {
        GraphicsUtil.clear(g);
        drawLastImage(g);
        drawMenu(g, menuTexts);
        // The exit and channel screens pass the pairs (1,1) and (2,2); the confirm screen swaps
        // the second values.
        GameCanvas.getInstance().paintSoftKeys(g, (byte) 1, (byte) 1);
        GameCanvas.getInstance().paintSoftKeys(g, (byte) 2, (byte) 2);
    }

    private void handleCancel() {
        // KEY_A or KEY_C fires cancel with 9, while KEY_B, FIRE or KEY_5 fires confirm with 36.
        if (Globals.input.isDown(KeyMap.KEY_A | KeyMap.KEY_C) || GameCanvas.getInstance().isKeyPressed(KeyMap.FIRE_ALT)) {
            GameCanvas.getInstance().cancelButton.fireId(9);
        } else if (Globals.input.isDown(KeyMap.KEY_B | KeyMap.FIRE | KeyMap.KEY_5) || GameCanvas.getInstance().isKeyPressed(KeyMap.SOFT_KEYS)) {
            GameCanvas.getInstance().confirmButton.fireId(36);
        }
    }

    private void paintConfirm(Graphics g) {
        GraphicsUtil.clear(g);
        drawMenu(g, confirmTexts);
        GameCanvas.getInstance().paintSoftKeys(g, (byte) 1, (byte) 2);
        GameCanvas.getInstance().paintSoftKeys(g, (byte) 2, (byte) 1);
    }

    /**
     * FIRE_ALT launches and exits; the soft keys exit without launching.
     */
    private void handleOpen() {
        if (Globals.input.isDown(KeyMap.FIRE_ALT) || GameCanvas.getInstance().isKeyPressed(KeyMap.FIRE_ALT)) {
            openAndExit();
        } else {
            if (Globals.input.isDown(KeyMap.SOFT_KEYS) || GameCanvas.getInstance().isKeyPressed(KeyMap.SOFT_KEYS)) {
                GameCanvas.getInstance().exitGame();
            }
        }
    }

    private void paintChannels(Graphics g) {
        GraphicsUtil.clear(g);
        drawLastImage(g);
        drawMenu(g, channelTexts);
        GameCanvas.getInstance().paintSoftKeys(g, (byte) 1, (byte) 1);
        GameCanvas.getInstance().paintSoftKeys(g, (byte) 2, (byte) 2);
    }
}
