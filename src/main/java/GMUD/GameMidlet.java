/*
 * Records itself as a static instance for later lookup, then on start builds the game core and
 * starts its thread.
 */
package GMUD;

import javax.microedition.midlet.MIDlet;

import unnamed.GameMain;

public class GameMidlet extends MIDlet{
	private static GameMidlet instance = null;
	private static GameMain core = null;
	public GameMidlet(){
		// Set first, so GetGameMidlet returns null only before construction.
		instance = this;
		GameMain.doNothing();
	}
	
	public static GameMidlet GetGameMidlet(){
		return instance;
	}
	
    public void startApp() {
		core = new GameMain();
    	GameMain.startThread();
    }

    public void pauseApp() {

    }

    public void destroyApp(boolean unconditional) {
    	notifyDestroyed();
    }

}
