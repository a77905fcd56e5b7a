package app.text;

/**
 * Handed to ChoiceMenu.open by the menu's owner; it has no members.
 */
public interface Callback
{
}
