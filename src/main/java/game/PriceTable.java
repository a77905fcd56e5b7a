package game;

/**
 * The game's fixed texts, tables and build flags.
 */
public class PriceTable {
	/** Draws each frame into an offscreen image first. */
	public static boolean useOffscreen = false;
	/** The build has music with volume control (sound prompt and volume option). */
	public static boolean hasSound = true;

	/** Shop prices, one per item slot (ShopMenu.getItemSlot). */
	public static short[] values = {50, 100, 200, 300, 500, 800, 800, 100, 1000, 1200, 2000, 2000, 3000};

	public static String[] helpPages = {
		"用方向键移动，确认键行动。",
		"收集金币，可在商店购买道具。",
		"找到出口即可过关。"
	};

	public static String aboutText = "一款横版动作冒险游戏。";

	/** The opening story; the last page is shown again with the credits. */
	public static String[] storyPages = {
		"我们的小英雄踏上了旅程，去寻找失落的宝物。",
		"旅程结束了。谢谢你的游玩！"
	};

	/** Stage names, indexed [chapter - 1][stage - 1]. */
	public static String[][] stageNames = new String[5][16];

	/** Rows {chapter, stage} of the level-select list. */
	public static byte[][] levelList = {{1, 1}, {2, 1}, {3, 1}, {4, 1}, {5, 1}};

	static {
		// Needs at least one name per chapter row; each stage name is the chapter name, a space
		// and the stage number, e.g. chapters[0] + " 3" for chapter 1 stage 3.
		String[] chapters = {"安普立顿农场", "霍布斯小镇", "第三章", "服装店", "杂货店"};
		// All 5 x 16 entries are filled, so any stage within those bounds has a name.
		for (int i = 0; i < stageNames.length; i++) {
			for (int j = 0; j < stageNames[i].length; j++) {
				stageNames[i][j] = chapters[i] + " " + (j + 1);
			}
		}
	}
}
