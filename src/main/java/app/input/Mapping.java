package app.input;

/**
 * One registered key: its code, its bit and whether the code is a game action.
 */
public class Mapping
{
	public int keyCode;
	public long bit;
	public boolean gameAction;
}
