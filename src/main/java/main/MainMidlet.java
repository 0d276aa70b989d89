/*
 * Serves as the MIDlet entry point. The constructor publishes the instance statically, and
 * startApp builds the GameScreen once, starts its thread and makes it current. pauseApp forwards
 * to the screen's hideNotify, and destroyApp ends the MIDlet through notifyDestroyed.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
	public static MainMidlet instance;
	
	public static final boolean isInternal = true;

	public MainMidlet() {
		instance = this;
	}

	/** 
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	protected void destroyApp(boolean unconditional) {
		exitMIDlet();
	}

	/** 
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	protected void pauseApp() {
		GameScreen.instance.hideNotify();

	}

	private static boolean started = false;

	/** 
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	protected void startApp() {
		// The platform calls startApp again after a pause, so this flag keeps later calls from
		// building a second screen and thread.
		if (!started) {
			started = true;
		} else {
			return;
		}
		Display display = Display.getDisplay(this);
		GameScreen screen = new GameScreen(this);
		screen.startThread();
		try {
			display.setCurrent(screen);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void exitMIDlet() {
		this.notifyDestroyed();
	}

}
