package app;

import javax.microedition.midlet.MIDlet;

/**
 * Test harness: starts MicroEmulator headless on a 240x320 screen, as its host does, with an in-memory
 * record store.
 */
public class Emulator extends MIDlet
{
	private static boolean started;

	/** Boots the host once per test JVM, with the given MIDlet class (this one by default). */
	public static synchronized void start ( String midletClass )
	{
		// Headless.main is entered only once per JVM, because every test class calls start from
		// its own setup.
		if ( !started )
		{
			started = true;
			// A 240x320 screen matches the clip the boss HUD recorder in CombatTest reports.
			org.microemu.app.Headless.main( new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", midletClass } );
		}
	}

	public static void start ()
	{
		start( Emulator.class.getName() );
	}

	protected void startApp () { }

	protected void pauseApp () { }

	protected void destroyApp ( boolean unconditional ) { }
}
