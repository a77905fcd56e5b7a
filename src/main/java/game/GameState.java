package game;

import game.board.Command;
import game.board.Listener;

/**
 * The shared button listener: once a button's animation ends, it runs the action for the button's
 * event id.
 */
public class GameState extends Listener {
	/**
	 * getInstance and getListener return this same object.
	 */
	private static GameState instance = new GameState();

	/** Set when a button animation starts; GameCanvas skips its updates until the event has run. */
	public boolean busy;

	public static GameState getInstance() {
		return instance;
	}

	public static GameState getListener() {
		return instance;
	}

	public void handle(Command event) {
		// Cleared before the action, so updates resume and an action that sets it again keeps it
		// set.
		busy = false;
		GameCanvas canvas = GameCanvas.getInstance();
		// Types with no case do nothing.
		switch (event.type) {
		case 1:
			canvas.enableSound();
			break;
		case 2:
			canvas.mute();
			break;
		case 3:
		// 3 and 4 have the same action.
		case 4:
			canvas.closeBoard();
			break;
		case 5:
			canvas.closeOptions();
			break;
		case 6:
			canvas.startSelectedLevel();
			break;
		case 7:
			canvas.enterSelectedStage();
			break;
		case 9:
			canvas.showMainMenu();
			break;
		case 10:
			GameScene.getInstance().dialogBox.exitToMenu();
			break;
		case 11:
			GameScene.getInstance().dialogBox.exitToScreen();
			break;
		case 12:
			ShopMenu.getInstance().startCountdown(true);
			break;
		case 13:
			ShopMenu.getInstance().setStateIdle();
			break;
		case 14:
			// args[0] 1 pays for the item, 0 only equips it.
			ShopMenu.getInstance().startCountdown(event.args[0] == 1);
			break;
		case 15:
			ShopMenu.getInstance().onConfirm();
			break;
		case 16:
			ShopMenu.getInstance().updateMenu();
			break;
		case 17:
			canvas.selectMainMenuItem();
			break;
		case 18:
			canvas.selectPauseMenuItem();
			break;
		case 19:
			canvas.closePauseMenu(event.args[0] == 1);
			break;
		case 20:
			canvas.loadSelectedSave();
			break;
		case 21:
			canvas.previousMenuHelpPage();
			break;
		case 22:
			canvas.nextMenuHelpPage();
			break;
		case 23:
			canvas.previousGameHelpPage();
			break;
		case 24:
			canvas.nextGameHelpPage();
			break;
		case 25:
			canvas.scrollStagePrevious();
			break;
		case 26:
			canvas.scrollStageNext();
			break;
		case 27:
			canvas.openPauseMenu();
			break;
		case 28:
			GameScene.getInstance().openMap();
			break;
		case 29:
			GameScene.getInstance().setState((byte) 2);
			break;
		case 30:
			// The story ends by starting the chapter and stage given in args.
			GameScene.getInstance().startStage(event.args[0], event.args[1]);
			break;
		case 31:
			canvas.confirmDeleteSave();
			break;
		case 32:
			canvas.resumeGame();
			break;
		case 33:
			// Yes to "back to the main menu?": closes the pause menu with its item run.
			canvas.closePauseMenu(true);
			break;
		case 34:
			// Only clears the exit prompt flag.
			canvas.confirmingExit = false;
			break;
		case 36:
			canvas.exitGame();
			break;
		default:
			break;
		}
	}
}
