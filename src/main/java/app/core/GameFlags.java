package app.core;

/**
 * Static device and layout configuration: a plain 240x320 device that takes every default branch.
 */
public class GameFlags {

    public static int width = 240;
    public static int height = 320;
    /**
     * Derived once at class load; assigning width or height later leaves the centres and screen
     * sizes unchanged.
     */
    public static int centerX = width / 2;
    public static int centerY = height / 2;
    public static int screenWidth = width;
    public static int screenHeight = height;

    /** Title and pause text y. */
    public static int startY = centerY;
    /** ActionBar anchor: horizontal centre, bottom edge. */
    public static int baseX = centerX;
    public static int baseY = height;
    public static int MENU_X = centerX;
    public static int MENU_Y = height;
    public static int tileGap = 0;
    public static int spriteGap = 0;

    /** Device ids (special cases 6, 8, 9, 31 and screen types 4 to 13); 0 is none of them. */
    public static int deviceType = 0;
    /**
     * These copies are taken at load; assigning deviceType afterwards does not change DEVICE_TYPE
     * or screenType.
     */
    public static int DEVICE_TYPE = deviceType;
    public static int screenType = deviceType;

    /** Layout ids (special cases 10, 12, 13); 0 is the default layout. */
    public static int layoutId = 0;
    /**
     * These copies are taken at load; assigning layoutId afterwards does not change them.
     */
    public static int model = layoutId;
    public static int screenKind = layoutId;
    public static int layout = layoutId;

    public static boolean DEBUG = false;
    /** Vibration row in the options (volume comes with PriceTable.hasSound). */
    public static boolean extraMenus = true;
    /** Logo fade-in (GameCanvas state 24) after the intro. */
    public static boolean fadeLogo = true;
    public static boolean fancyBackground = false;
    public static boolean fastDevice = false;
    public static boolean fullGraphics = false;
    public static boolean lightEffects = false;
    public static boolean mirrored = false;
    public static boolean hasTouch = false;
    public static boolean hasNavKeys = false;
    public static boolean pauseOnHide = false;
    public static boolean softKeysSwapped = false;
    /**
     * Copies softKeysSwapped at load only.
     */
    public static boolean swapSoftKeys = softKeysSwapped;
    public static boolean altSoftKeys = false;
}
