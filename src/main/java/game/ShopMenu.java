/*
 * Runs the in-game shop screen. It builds a fixed item list for a shop type, works out each item's
 * ownership status from the player's data, and steps a small state machine on each update: 1
 * browsing, 2 info, 3 message, 4 buy question, 5 countdown and 6 success. Key presses become
 * numbered commands fired on the canvas confirm and cancel buttons. The public methods onConfirm,
 * showInfo, startCountdown and setStateIdle move the machine on. loadImages must run before
 * initItems, which copies two of its tiles and hides the star, and paint draws the list, dialog
 * and countdown from the same shared arrays.
 */
package game;

import app.core.ArrayUtil;
import app.core.DataSource;
import app.core.GameFlags;
import app.core.Globals;
import app.core.GraphicsUtil;
import app.core.ResourceLoader;
import app.core.SpriteAnimation;
import app.core.TextFont;
import app.core.TileCell;
import app.input.KeyMap;
import game.actor.MapData;
import game.actor.PlayerData;
import game.board.CircularFlags;
import game.board.Command;
import game.board.PieceMover;
import game.level.ActionTrigger;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 商店菜单系统 - 处理游戏中商店界面的显示与交互
 * 包含道具列表展示、购买确认、使用效果等功能
 */
public class ShopMenu {

    // ======== 单例 ========
    private static ShopMenu instance;

    // ======== 图形资源 ========
    private TileCell shopButton;
    /**
     * Template tile for item icons; initItems gives each row its own TileCell built from it, so
     * loadImages must have filled it first.
     */
    private TileCell propIconButton;
    /**
     * Template for the per-row status and price button. Columns 0, 2 and 4 are still frames, and
     * 1, 3 and 5 are the transitions chosen in updateItemButton.
     */
    private TileCell propUseButton;
    /**
     * Item description strip, created with a count taken from the price table's length and drawn
     * by price-table slot.
     */
    private TextFont propDescFont;
    private Image shopArrowImage;
    private Image newBadgeImage;
    private TextFont priceFont;
    private Image coinImage;
    /**
     * One-shot star animation shown over the cursor row after a purchase or equip; drawStar hides
     * it after its last row.
     */
    private TileCell starButton;

    // ======== 状态机 ========
    private byte state;

    // ======== 菜单控件 ========
    private PieceMover choiceMenu;
    /**
     * Holds the cursor, the visible window (getStart to getEnd) and a flag for each row; six rows
     * are visible, matching the six backgrounds drawn in drawItems.
     */
    private CircularFlags itemList;

    // ======== 道具数据 ========
    private int[] itemIds;
    /**
     * Base icon column for each row, from getItemFrame; setItemState adds one for the highlighted
     * row.
     */
    private byte[] itemFrames;
    /**
     * Price-table slot for each row, used as the description frame in drawItems.
     */
    private byte[] itemIconIndex;
    private short[] itemPrices;
    // 1 未拥有, 2 当前使用中, 3 已拥有但未使用
    private byte[] itemStatus;
    /**
     * Status from before the latest refresh, kept so updateItemButton can pick a transition
     * animation.
     */
    private byte[] itemPrevStatus;
    private TileCell[] itemIcons;
    private TileCell[] itemPriceButtons;

    // ======== 确认框计时 ========
    private byte countdown;
    /**
     * Set by startCountdown: true makes the finished countdown buy the item, false equips it.
     */
    private boolean removeMode;
    /**
     * Average completion over the saved records, read once in each initItems call; buying ITEM_13
     * needs it at 100.
     */
    private int totalProgress;

    // ======== 初始化 ========

    private ShopMenu() {}

    /**
     * Lazily creates the single shared instance on first call.
     */
    public static ShopMenu getInstance() {
        if (instance == null) {
            instance = new ShopMenu();
        }
        return instance;
    }

    // ======== 图片加载 ========

    public void loadImages() {
        // Requests all thirteen resources on every call, but only fields that are still null take
        // their data, so a second call without releaseImages keeps the existing objects. The
        // dataSrcs indices follow the order of the name array, each png before its sprite.
        ResourceLoader loader = new ResourceLoader("/r12", false);
        DataSource[] dataSrcs = loader.loadAll(new String[]{
            "shop.png", "shop.sprite",
            "propIcon.png", "propIcon.sprite",
            "propUseCase.png", "propUseCase.sprite",
            "propDsc.png",
            "shopArrow.png",
            "new.png",
            "priceNums.png",
            "g.png",
            "star.png", "star.sprite"
        });

        if (shopButton == null) {
            Image img = dataSrcs[0].getImage();
            SpriteAnimation sprite = new SpriteAnimation(dataSrcs[1]);
            shopButton = new TileCell(img, sprite);
        }

        if (propIconButton == null) {
            Image img = dataSrcs[2].getImage();
            SpriteAnimation sprite = new SpriteAnimation(dataSrcs[3]);
            propIconButton = new TileCell(img, sprite);
        }

        if (propUseButton == null) {
            Image img = dataSrcs[4].getImage();
            SpriteAnimation sprite = new SpriteAnimation(dataSrcs[5]);
            propUseButton = new TileCell(img, sprite);
        }

        if (propDescFont == null) {
            Image img = dataSrcs[6].getImage();
            propDescFont = TextFont.create(img, PriceTable.values.length, 1);
        }

        if (shopArrowImage == null) {
            shopArrowImage = dataSrcs[7].getImage();
        }

        if (newBadgeImage == null) {
            newBadgeImage = dataSrcs[8].getImage();
        }

        if (priceFont == null) {
            Image img = dataSrcs[9].getImage();
            priceFont = TextFont.create(img, 1, 10);
        }

        if (coinImage == null) {
            coinImage = dataSrcs[10].getImage();
        }

        if (starButton == null) {
            Image img = dataSrcs[11].getImage();
            SpriteAnimation sprite = new SpriteAnimation(dataSrcs[12]);
            starButton = new TileCell(img, sprite);
        }
    }

    public void releaseImages() {
        // The item arrays are dropped as well, through clearItems, so both loadImages and
        // initItems must run again before the shop is used.
        shopButton = null;
        propIconButton = null;
        propUseButton = null;
        propDescFont = null;
        shopArrowImage = null;
        newBadgeImage = null;
        priceFont = null;
        coinImage = null;
        starButton = null;
        clearItems();
    }

    private void clearItems() {
        // Images stay loaded here, so exitShop can leave the shop and a later initItems can
        // rebuild the list without reloading; choiceMenu is dropped too, so initItems creates and
        // positions a new one.
        choiceMenu = null;
        itemList = null;
        itemIds = null;
        itemFrames = null;
        itemIconIndex = null;
        itemPrices = null;
        itemPrevStatus = null;
        itemStatus = null;
        itemIcons = null;
        itemPriceButtons = null;
    }

    // ======== 道具初始化 ========

    public void initItems(byte shopType) {
        // Type 0 lists all thirteen items, types 1 and 3 the same first four, and types 2 and 4
        // other subsets; the order here is the on-screen order.
        if (shopType == 0) {
            itemIds = new int[13];
            itemIds[0] = MapData.ITEM_1;
            itemIds[1] = MapData.ITEM_2;
            itemIds[2] = MapData.ITEM_3;
            itemIds[3] = MapData.ITEM_4;
            itemIds[4] = MapData.ITEM_5;
            itemIds[5] = MapData.ITEM_10;
            itemIds[6] = MapData.ITEM_6;
            itemIds[7] = MapData.ITEM_11;
            itemIds[8] = MapData.ITEM_7;
            itemIds[9] = MapData.ITEM_12;
            itemIds[10] = MapData.ITEM_8;
            itemIds[11] = MapData.ITEM_13;
            itemIds[12] = MapData.ITEM_9;
        } else if (shopType == 1) {
            itemIds = new int[4];
            itemIds[0] = MapData.ITEM_1;
            itemIds[1] = MapData.ITEM_2;
            itemIds[2] = MapData.ITEM_3;
            itemIds[3] = MapData.ITEM_4;
        } else if (shopType == 2) {
            itemIds = new int[4];
            itemIds[0] = MapData.ITEM_5;
            itemIds[1] = MapData.ITEM_8;
            itemIds[2] = MapData.ITEM_10;
            itemIds[3] = MapData.ITEM_11;
        } else if (shopType == 3) {
            itemIds = new int[4];
            itemIds[0] = MapData.ITEM_1;
            itemIds[1] = MapData.ITEM_2;
            itemIds[2] = MapData.ITEM_3;
            itemIds[3] = MapData.ITEM_4;
        } else if (shopType == 4) {
            itemIds = new int[6];
            itemIds[0] = MapData.ITEM_6;
            itemIds[1] = MapData.ITEM_7;
            itemIds[2] = MapData.ITEM_9;
            itemIds[3] = MapData.ITEM_10;
            itemIds[4] = MapData.ITEM_12;
            itemIds[5] = MapData.ITEM_13;
        }

        // Every per-row array below is sized by this count and uses the same row index as
        // itemList.
        int count = itemIds.length;
        itemList = new CircularFlags(count, 6);
        itemFrames = new byte[count];
        itemIcons = new TileCell[count];

        for (int i = 0; i < count; i++) {
            int id = itemIds[i];
            // Example: ITEM_1 maps to frame 7 in getItemFrame, which gives base column (7-1)*2 =
            // 12.
            itemFrames[i] = (byte) getItemFrame(id);
            itemIcons[i] = new TileCell(propIconButton);
        }

        // Highlights the cursor row; this needs itemFrames and itemIcons, which are filled above.
        initItemStates();

        itemIconIndex = new byte[count];
        for (int i = 0; i < count; i++) {
            int id = itemIds[i];
            itemIconIndex[i] = (byte) getItemSlot(id);
        }

        itemPrices = new short[count];
        for (int i = 0; i < count; i++) {
            // Example: ITEM_10 sits in slot 12 and ITEM_11 in slot 9, so the price and description
            // follow the slot, not the list position.
            int slot = getItemSlot(itemIds[i]);
            itemPrices[i] = PriceTable.values[slot];
        }

        itemPrevStatus = new byte[count];
        itemStatus = new byte[count];
        itemPriceButtons = new TileCell[count];

        for (int i = 0; i < count; i++) {
            // Starting both status arrays at 1 gives refreshItemStatus a defined previous value on
            // its first pass.
            itemPrevStatus[i] = 1;
            itemStatus[i] = 1;
            itemPriceButtons[i] = new TileCell(propUseButton);
        }

        // Passing true makes every button jump straight to its still frame instead of playing a
        // transition. The star is then hidden and the machine starts in the browse state.
        refreshAll(true);
        hideStar();
        setStateIdle();

        // The menu is created and positioned only when clearItems has dropped it; reverseX runs on
        // every call.
        if (choiceMenu == null) {
            choiceMenu = new PieceMover();
            choiceMenu.setPosition(GameFlags.MENU_X, GameFlags.MENU_Y - 27);
        }
        choiceMenu.reverseX();

        totalProgress = GameCanvas.averageCompletion(GameCanvas.loadRecords(GameScene.saveSlotName));

        GameScene.getInstance().setState((byte) 7);
    }

    private void initItemStates() {
        // Gives the cursor row state 2 (highlighted) and every other row state 1; it runs after
        // each cursor move, so the old highlight is cleared.
        int cursorIndex = itemList.getCursor();
        int size = itemList.getSize();
        for (int i = 0; i < size; i++) {
            setItemState(i, i == cursorIndex ? (byte) 2 : (byte) 1);
        }
    }

    private void setItemState(int index, byte state) {
        // Example: a row with base column 12 shows column 13 when highlighted and 12 otherwise.
        int column = itemFrames[index];
        if (state == 2) {
            column++;
        }
        itemIcons[index].setColumn(column);
    }

    private void updateItemButton(int index, byte prev, byte next, boolean init) {
        // With init, or when the status is unchanged, the still frame is 0, 2 or 4 for status 1, 2
        // or 3. A change picks a transition: 1 to 2 gives 1, 2 to 3 gives 3, and 3 to 2 gives 5.
        // Any other change, such as 2 to 1, leaves frame 0. drawItems later swaps each transition
        // frame for its still frame.
        int frame = 0;
        if (init) {
            if (next == 1) frame = 0;
            else if (next == 2) frame = 2;
            else if (next == 3) frame = 4;
        } else {
            if (prev == next) {
                if (next == 1) frame = 0;
                else if (next == 2) frame = 2;
                else if (next == 3) frame = 4;
            } else {
                if (prev == 1 && next == 2) frame = 1;
                else if (prev == 2 && next == 3) frame = 3;
                else if (prev == 3 && next == 2) frame = 5;
            }
        }
        itemPriceButtons[index].setColumn(frame);
    }

    private void refreshItemStatus() {
        // Recomputes each row's status from its item category (item.cols), saving the old status
        // first. Category 3 always gives 1. Categories 4, 5 and 7 give 2 when the owned item is
        // the one in use and 3 when it is owned but not in use. Category 6 gives only 1 or 2, from
        // the purchase record of the item's main tile in the save data.
        ItemTable table = ItemTable.getInstance();
        PlayerData playerData = ResourceManager.getInstance().level;
        int size = itemList.getSize();

        for (int i = 0; i < size; i++) {
            int id = itemIds[i];
            MapData item = table.getItem(id);
            itemPrevStatus[i] = itemStatus[i];
            itemStatus[i] = 1;

            switch (item.cols) {
                case 3:
                    itemStatus[i] = 1;
                    break;
                case 4:
                    if (!playerData.isCarrying(id)) {
                        itemStatus[i] = 1;
                    } else {
                        int carried = playerData.getCarried();
                        itemStatus[i] = (carried == id) ? (byte) 2 : (byte) 3;
                    }
                    break;
                case 5:
                    if (!playerData.hasEquipped(id)) {
                        itemStatus[i] = 1;
                    } else {
                        int weapon = playerData.getWeapon();
                        itemStatus[i] = (weapon == id) ? (byte) 2 : (byte) 3;
                    }
                    break;
                case 6:
                    int tile = item.getMainTile();
                    if (!SaveData.getInstance().isPurchased(tile)) {
                        itemStatus[i] = 1;
                    } else {
                        itemStatus[i] = 2;
                    }
                    break;
                case 7:
                    // Category 7 also sets the row flag from useKey, and drawItems draws a box
                    // over rows whose flag is false; this call repeats on every refresh.
                    boolean isNew = playerData.useKey(id);
                    itemList.setFlag(i, isNew);

                    if (!playerData.hasItem(id)) {
                        itemStatus[i] = 1;
                    } else {
                        int currentId = playerData.getCostume();
                        itemStatus[i] = (currentId == id) ? (byte) 2 : (byte) 3;
                    }
                    break;
            }
        }
    }

    private void updateAllButtons(boolean init) {
        int size = itemList.getSize();
        for (int i = 0; i < size; i++) {
            updateItemButton(i, itemPrevStatus[i], itemStatus[i], init);
        }
    }

    private void refreshAll(boolean init) {
        // The order matters: statuses must be recomputed before the buttons read them.
        refreshItemStatus();
        updateAllButtons(init);
    }

    // ======== 查找道具槽位 ========

    private static int getItemSlot(int id) {
        // Maps an id to its price-table slot. ITEM_10 breaks the sequence with 12, so ITEM_11 to
        // ITEM_13 take 9 to 11; an id that matches none gives slot 0.
        int idx = 0;
        if (id == MapData.ITEM_1) idx = 0;
        else if (id == MapData.ITEM_2) idx = 1;
        else if (id == MapData.ITEM_3) idx = 2;
        else if (id == MapData.ITEM_4) idx = 3;
        else if (id == MapData.ITEM_5) idx = 4;
        else if (id == MapData.ITEM_6) idx = 5;
        else if (id == MapData.ITEM_7) idx = 6;
        else if (id == MapData.ITEM_8) idx = 7;
        else if (id == MapData.ITEM_9) idx = 8;
        else if (id == MapData.ITEM_10) idx = 12;
        else if (id == MapData.ITEM_11) idx = 9;
        else if (id == MapData.ITEM_12) idx = 10;
        else if (id == MapData.ITEM_13) idx = 11;
        return idx;
    }

    private static int getItemFrame(int id) {
        // Each icon frame spans two columns, plain and highlighted, so frame number n gives column
        // (n-1)*2. For example, ITEM_5 with 1 gives column 0, and ITEM_10 with 13 gives 24.
        int idx = 0;
        if (id == MapData.ITEM_1) idx = 7;
        else if (id == MapData.ITEM_2) idx = 8;
        else if (id == MapData.ITEM_3) idx = 9;
        else if (id == MapData.ITEM_4) idx = 6;
        else if (id == MapData.ITEM_5) idx = 1;
        else if (id == MapData.ITEM_6) idx = 2;
        else if (id == MapData.ITEM_7) idx = 3;
        else if (id == MapData.ITEM_8) idx = 4;
        else if (id == MapData.ITEM_9) idx = 5;
        else if (id == MapData.ITEM_10) idx = 13;
        else if (id == MapData.ITEM_11) idx = 10;
        else if (id == MapData.ITEM_12) idx = 11;
        else if (id == MapData.ITEM_13) idx = 12;
        return (idx - 1) * 2;
    }

    // ======== 星形动画 ========

    private void showStarAnim() {
        // Restarts the star from its first column; drawStar then plays it once.
        starButton.setVisible(true);
        starButton.setColumn(0);
    }

    private void hideStar() {
        starButton.setVisible(false);
    }

    private boolean isStarVisible() {
        return starButton.isVisible();
    }

    private void drawStar(Graphics g, int x, int y) {
        // Each paint draws one row and advances to the next; after the last row the star hides
        // itself, so the animation plays once for each showStarAnim.
        if (isStarVisible()) {
            starButton.drawAt(g, x, y);
            if (starButton.isLastRow()) {
                hideStar();
            } else {
                starButton.advanceRow();
            }
        }
    }

    // ======== 主更新 ========

    public void update() {
        // The menu direction gates the shop: 1 runs the state machine, 2 keeps moving the menu
        // with argument 1, and 3 moves it with argument 0 and leaves the shop once the direction
        // reaches 0.
        switch (choiceMenu.getDirection()) {
            case 1:
                handleState();
                break;
            case 2:
                choiceMenu.updateTarget(true, (byte) 1);
                break;
            case 3:
                choiceMenu.updateTarget(true, (byte) 0);
                if (choiceMenu.getDirection() == 0) {
                    exitShop();
                }
                break;
        }
    }

    // ======== 状态处理 ========

    private void handleState() {
        // State 5 ignores keys and only counts down; states 2, 3 and 6 react to confirm alone.
        switch (state) {
            case 1:
                handleNav();
                break;
            case 2:
                handleInfoKeys();
                break;
            case 3:
                handleMessageKeys();
                break;
            case 4:
                handleBuyQuestionKeys();
                break;
            case 5:
                updateCountdown();
                break;
            case 6:
                handleSuccessMessage();
                break;
        }
    }

    // ======== 列表导航 ========

    private void handleNav() {
        // Up and down move the cursor and re-highlight the rows; each returns early, so one pass
        // never also handles confirm.
        if (Globals.keys.isPressed(KeyMap.UP_ALT)) {
            itemList.seekPrevious();
            initItemStates();
            return;
        }
        if (Globals.keys.isPressed(KeyMap.DOWN_ALT)) {
            itemList.seekNext();
            initItemStates();
            return;
        }
        // Confirm fires command 15 and the soft keys fire 16; the resulting actions run through
        // the canvas buttons, not in this method.
        if (Globals.keys.isPressed(KeyMap.FIRE_ALT)
                || GameCanvas.getInstance().isKeyPressed(KeyMap.FIRE_ALT)) {
            GameCanvas.getInstance().confirmButton.fireId(15);
        } else if (Globals.keys.isPressed(KeyMap.SOFT_KEYS)
                || GameCanvas.getInstance().isKeyPressed(KeyMap.SOFT_KEYS)) {
            GameCanvas.getInstance().cancelButton.fireId(16);
        }
    }

    // ======== 购买逻辑 ========

    public void onConfirm() {
        // The price comes from the item's slot. Each check ends in askBuy (state 4), showMessage
        // (state 3) or showSuccess (state 6); a category outside 3 to 7 leaves the state
        // unchanged.
        int cursorIndex = itemList.getCursor();
        int id = itemIds[cursorIndex];
        MapData item = ItemTable.getInstance().getItem(id);
        int slot = getItemSlot(id);
        short price = PriceTable.values[slot];

        switch (item.cols) {
            case 3:
                buyItem(price);
                break;
            case 4:
                buyAngelRing(price);
                break;
            case 5:
                buyKeyItem(price);
                break;
            case 6:
                buyPropItem(price);
                break;
            case 7:
                buyOutfit(price);
                break;
        }
    }

    public void updateMenu() {
        choiceMenu.stepDownGap();
    }

    // ======== 状态切换 ========

    private void exitShop() {
        // Only the item data is cleared and the images stay loaded. The scene returns to state 2,
        // and the level skill with id 10, if present, is applied with 1.
        clearItems();
        GameScene.getInstance().setState((byte) 2);

        ActionTrigger skill = LevelData.getInstance().findSkill((byte) 10);
        if (skill != null) {
            skill.apply(1);
        }
    }

    private void askBuy() {
        MessageBox mb = MessageBox.getInstance();
        mb.show("您确定要购买这个吗？");
        // State 4 waits for confirm, which fires command 12, or for cancel, which fires 13.
        state = 4;
    }

    private boolean canAfford(int price) {
        PlayerData player = ResourceManager.getInstance().level;
        int gold = player.getGold();
        // Integer division gives 0 when the price is above the gold, so this is gold >= price
        // for a positive price; a zero price would throw ArithmeticException.
        int quantity = gold / price;
        return quantity >= 1;
    }

    private void showMessage(String text) {
        MessageBox.getInstance().show(text);
        // State 3 accepts only confirm, which fires command 13, the same id that the buy
        // question's cancel uses.
        state = 3;
    }

    public void showInfo(String text) {
        MessageBox.getInstance().show(text);
        // State 2 answers confirm with command 14 carrying argument 1.
        state = 2;
    }

    private void showSuccess(String text) {
        MessageBox.getInstance().show(text);
        // State 6 answers confirm with command 14 carrying argument 0, unlike the info state's 1.
        state = 6;
    }

    // ======== 各类型购买实现 ========

    private void buyItem(int price) {
        // Category 3 purchases are refused while value is already at its maximum. This is checked
        // before the gold, so with full value and no gold the player sees the full-value message.
        PlayerData player = ResourceManager.getInstance().level;
        int value = player.getValue();
        int maxValue = player.getMaxValue();
        if (value < maxValue) {
            if (canAfford(price)) {
                askBuy();
            } else {
                showMessage("您的钱不够啊。");
            }
        } else {
            showMessage("嘿，您的血量是满的！不如看看别的吧。");
        }
    }

    private void buyAngelRing(int price) {
        PlayerData player = ResourceManager.getInstance().level;
        int cursor = itemList.getCursor();
        int id = itemIds[cursor];
        byte status = itemStatus[cursor];
        // Status 1 rechecks isCarrying before asking to buy; status 3 (owned but not in use) goes
        // to the success message instead of a purchase.
        if (status == 1) {
            if (!player.isCarrying(id)) {
                if (canAfford(price)) {
                    askBuy();
                } else {
                    showMessage("您的钱不够啊。");
                }
            } else {
                showMessage("您已经有天使环了。");
            }
        } else if (status == 2) {
            showMessage("您已经购买过了。");
        } else if (status == 3) {
            showSuccess("装备天使环成功。");
        }
    }

    private void buyKeyItem(int price) {
        PlayerData player = ResourceManager.getInstance().level;
        int cursor = itemList.getCursor();
        int id = itemIds[cursor];
        byte status = itemStatus[cursor];
        // Follows the same pattern as buyAngelRing, but the ownership check uses hasEquipped.
        if (status == 1) {
            if (!player.hasEquipped(id)) {
                if (canAfford(price)) {
                    askBuy();
                } else {
                    showMessage("您的钱不够啊。");
                }
            } else {
                showMessage("您已经有这把钥匙了。");
            }
        } else if (status == 2) {
            showMessage("您已经装备了该钥匙。");
        } else if (status == 3) {
            showSuccess("装备钥匙成功。");
        }
    }

    private void buyPropItem(int price) {
        PlayerData player = ResourceManager.getInstance().level;
        int cursor = itemList.getCursor();
        int id = itemIds[cursor];
        byte status = itemStatus[cursor];
        MapData item = ItemTable.getInstance().getItem(id);
        // Category 6 status is only ever 1 or 2, so there is no status 3 branch; the purchase is
        // blocked if the main tile is already recorded as bought.
        if (status == 1) {
            int mainTile = item.getMainTile();
            if (!SaveData.getInstance().isPurchased(mainTile)) {
                if (canAfford(price)) {
                    askBuy();
                } else {
                    showMessage("您的钱不够啊。");
                }
            } else {
                showMessage("您已经购买过了。");
            }
        } else if (status == 2) {
            showMessage("您已经购买过了。");
        }
    }

    private void buyOutfit(int price) {
        PlayerData player = ResourceManager.getInstance().level;
        int cursor = itemList.getCursor();
        int id = itemIds[cursor];
        byte status = itemStatus[cursor];

        // ITEM_11 and ITEM_12 need player rows 1 and 2 to be full, and ITEM_13 needs a total
        // completion of 100. These gates run before the gold check, so a locked outfit the player
        // cannot afford shows the gate message.
        if (status == 1) {
            if (!player.hasItem(id)) {
                if (id == MapData.ITEM_11) {
                    if (!player.isRowFull(1)) {
                        showMessage("您没有收集齐安普立顿农场的三个特殊道具！");
                        return;
                    }
                } else if (id == MapData.ITEM_12) {
                    if (!player.isRowFull(2)) {
                        showMessage("您没有收集齐霍布斯小镇的三个特殊道具！");
                        return;
                    }
                } else if (id == MapData.ITEM_13) {
                    if (totalProgress < 100) {
                        showMessage("您的总完成度没有达到百分之百!");
                        return;
                    }
                }

                if (canAfford(price)) {
                    askBuy();
                } else {
                    showMessage("您的钱不够啊。");
                }
            } else {
                showMessage("您已经有这件服装了。");
            }
        } else if (status == 2) {
            showMessage("您已经购买过该服装了。");
        } else if (status == 3) {
            showSuccess("更换服装成功。");
        }
    }

    // ======== 按键处理 ========

    private void handleBuyQuestionKeys() {
        if (Globals.keys.isPressed(KeyMap.FIRE_ALT)
                || GameCanvas.getInstance().isKeyPressed(KeyMap.FIRE_ALT)) {
            GameCanvas.getInstance().confirmButton.fireId(12);
        } else if (Globals.keys.isPressed(KeyMap.SOFT_KEYS)
                || GameCanvas.getInstance().isKeyPressed(KeyMap.SOFT_KEYS)) {
            GameCanvas.getInstance().cancelButton.fireId(13);
        }
    }

    private void handleInfoKeys() {
        if (Globals.keys.isPressed(KeyMap.FIRE_ALT)
                || GameCanvas.getInstance().isKeyPressed(KeyMap.FIRE_ALT)) {
            // Argument 1 tells this command apart from the success state's command 14 with 0.
            Command cmd = new Command(14);
            cmd.args = new int[]{1};
            GameCanvas.getInstance().confirmButton.fire(cmd);
        }
    }

    private void handleMessageKeys() {
        if (Globals.keys.isPressed(KeyMap.FIRE_ALT)
                || GameCanvas.getInstance().isKeyPressed(KeyMap.FIRE_ALT)) {
            GameCanvas.getInstance().confirmButton.fireId(13);
        }
    }

    private void handleSuccessMessage() {
        if (Globals.keys.isPressed(KeyMap.FIRE_ALT)
                || GameCanvas.getInstance().isKeyPressed(KeyMap.FIRE_ALT)) {
            Command cmd = new Command(14);
            cmd.args = new int[]{0};
            GameCanvas.getInstance().confirmButton.fire(cmd);
        }
    }

    // ======== 倒计时逻辑 ========

    public void startCountdown(boolean isRemove) {
        // Public entry to state 5; update then counts the value down and acts on the cursor row
        // when it reaches 0.
        countdown = 100;
        state = 5;
        removeMode = isRemove;
    }

    private void updateCountdown() {
        int delta = 20;
        // Example: 100, 80, 60, 40, 20, 0, so the action runs on the fifth update; the byte field
        // holds 100 without overflow.
        countdown -= delta;
        if (countdown <= 0) {
            // The item is read from the cursor only when the countdown ends, and handleState gives
            // state 5 no key handling, so the cursor stays where it was.
            int idx = itemList.getCursor();
            int id = itemIds[idx];
            if (removeMode) {
                confirmBuyInventory(id);
            } else {
                equipPropItem(id);
            }
            setStateIdle();
        }
    }

    private void drawCountdown(Graphics g) {
        // The remaining countdown is passed to drawBox, so the overlay changes as the value falls
        // from 100 toward 20.
        MessageBox.drawBox(g, 16777215, countdown);
    }

    public void setStateIdle() {
        state = 1;
    }

    private void confirmBuyInventory(int id) {
        // Derives the price from the slot again rather than reading itemPrices, fires the item
        // table entry, then takes the gold; refreshAll(false) then animates each button whose
        // status changed.
        PlayerData player = ResourceManager.getInstance().level;
        int slot = getItemSlot(id);
        short price = PriceTable.values[slot];
        ItemTable.getInstance().getEntry(id).fire();
        player.spendGold(price);
        showStarAnim();
        refreshAll(false);
    }

    private void equipPropItem(int id) {
        // Categories 4, 5 and 7 change the carried item, the weapon or the costume. Other
        // categories change nothing, yet the star and the refresh still run.
        PlayerData player = ResourceManager.getInstance().level;
        ItemTable itemTable = ItemTable.getInstance();
        MapData item = itemTable.getItem(id);
        switch (item.cols) {
            case 4:
                player.setCarriedIndex(id);
                break;
            case 5:
                player.setWeapon(id);
                break;
            case 7:
                player.changeCostume(id);
                break;
        }
        showStarAnim();
        refreshAll(false);
    }

    // ======== 渲染 ========

    public void paint(Graphics g) {
        // Painting order matters: the optional debug game view, the box backdrop, the HUD, the
        // item rows, then the dialog and soft keys, with the countdown overlay on top in state 5.
        if (GameFlags.DEBUG) {
            GameScene.getInstance().paintGame(g);
        }

        MessageBox.drawBox(g, 0, 60);

        int menuX = choiceMenu.getTargetX();
        int menuY = choiceMenu.getTargetY();
        // Device type 8 adds back the 27 pixels subtracted when initItems positioned the menu.
        if (GameFlags.DEVICE_TYPE == 8) {
            menuY = choiceMenu.getTargetY() + 27;
        }

        GameScene.getInstance().paintHud(g);
        drawItems(g, menuX, menuY);
        drawMenus(g);

        if (state == 5) {
            drawCountdown(g);
        }
    }

    private void drawMenus(Graphics g) {
        // Soft key 2 appears only in the browse and buy-question states, the two states that react
        // to the cancel keys.
        GameCanvas gc = GameCanvas.getInstance();
        MessageBox mb = MessageBox.getInstance();
        switch (state) {
            case 1:
                gc.paintSoftKeys(g, (byte) 1, (byte) 1);
                gc.paintSoftKeys(g, (byte) 2, (byte) 2);
                break;
            case 2:
            case 3:
            case 5:
            case 6:
                mb.paintDialog(g);
                gc.paintSoftKeys(g, (byte) 1, (byte) 1);
                break;
            case 4:
                mb.paintDialog(g);
                gc.paintSoftKeys(g, (byte) 1, (byte) 1);
                gc.paintSoftKeys(g, (byte) 2, (byte) 2);
                break;
        }
    }

    private void drawItems(Graphics g, int menuX, int menuY) {
        // Rows are 30 pixels apart, from a corner offset from the menu target. Example: target
        // (120, 300) gives leftCol 35 and topRow 102, so visible row 2 starts at y 162.
        int lineHeight = 30;
        int leftCol = menuX - 85;
        int topRow = menuY - 198;

        for (int i = 0; i < 6; i++) {
            // Six row backgrounds are drawn even when the list holds fewer than six items, as shop
            // types 1 to 3 do.
            shopButton.drawCell(g, 1, 0, leftCol, topRow + i * lineHeight);
        }

        shopButton.drawCell(g, 0, 0, menuX, menuY);

        int start = itemList.getStart();
        int end = itemList.getEnd();
        int cursorIndex = itemList.getCursor();

        // Only the window from getStart to getEnd is drawn; i - start is the screen row.
        for (int i = start; i <= end; i++) {
            int itemX = leftCol;
            int itemY = topRow + (i - start) * lineHeight;
            int id = itemIds[i];
            MapData item = ItemTable.getInstance().getItem(id);

            itemIcons[i].drawAt(g, itemX + 13, itemY + 23);
            // The icon advances one row on each paint, so it animates at the paint rate.
            itemIcons[i].advanceRow();

            // Anchor 17 is Graphics.TOP | Graphics.HCENTER, which centres the description at itemX
            // + 75.
            propDescFont.drawFrame(g, itemIconIndex[i], 0, itemX + 75, itemY + 7, 17);

            int btnX = itemX + 132;
            int btnY = itemY + 3;

            itemPriceButtons[i].drawAt(g, btnX, btnY);

            // 过渡动画播完后停在对应的静止帧
            boolean advance = true;
            // Example: after a purchase, a change from 1 to 2 plays column 1, and on its last row
            // the button switches to column 2 without advancing on that paint.
            int col = itemPriceButtons[i].getColumn();
            if (col == 1) {
                if (itemPriceButtons[i].isLastRow()) {
                    itemPriceButtons[i].setColumn(2);
                    advance = false;
                }
            } else if (col == 3) {
                if (itemPriceButtons[i].isLastRow()) {
                    itemPriceButtons[i].setColumn(4);
                    advance = false;
                }
            } else if (col == 5) {
                if (itemPriceButtons[i].isLastRow()) {
                    itemPriceButtons[i].setColumn(2);
                    advance = false;
                }
            }
            if (advance) {
                itemPriceButtons[i].advanceRow();
            }

            // The price, and the new badge for category 7, show only on unowned rows.
            if (itemStatus[i] == 1) {
                drawPrice(g, itemPrices[i], btnX + 2, btnY + 6);
                if (item.cols == 7) {
                    g.drawImage(newBadgeImage, itemX + 13, itemY + 10, 17);
                }
            }

            // Rows whose flag is false get a box drawn over them; refreshItemStatus sets flags
            // only for category 7 rows.
            if (!itemList.getFlag(i)) {
                MessageBox.drawBox(
                    g, leftCol + 1, topRow + (i - start) * lineHeight + 1,
                    168, 25, 0, 60, false);
            }

            // Arrows are drawn at both ends of the cursor row, 170 pixels apart.
            if (i == cursorIndex) {
                int rightCol = itemX + 170;
                int lineY = itemY + 2;
                GraphicsUtil.drawIcon(g, shopArrowImage, itemX, lineY, 24, 0);
                GraphicsUtil.drawIcon(g, shopArrowImage, rightCol, lineY, 20, 2);
            }
        }

        // The star is drawn over the cursor row, 13 pixels in and 18 down, using the same row
        // spacing as the items.
        if (isStarVisible()) {
            drawStar(g, leftCol + 13,
                topRow + (cursorIndex - start) * lineHeight + 18);
        }
    }

    private void drawPrice(Graphics g, int value, int x, int y) {
        // The coin is drawn first with anchor 20 (TOP | LEFT), then the digits from
        // ArrayUtil.toDigits 31 pixels to its right.
        g.drawImage(coinImage, x, y, 20);
        int[] digits = ArrayUtil.toDigits(value);
        priceFont.drawText(g, digits, x + 31, y, 0, 24);
    }
}
