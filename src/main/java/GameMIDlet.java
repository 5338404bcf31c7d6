/*
 * MIDlet lifecycle glue that shows the ZooCanvas screen on each start, flags it for a full redraw
 * on pause, and lets other code quit through the stored instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

	static GameMIDlet instance;
	ZooCanvas screen = new ZooCanvas(this);
	public boolean running = false;
	Thread thread;
	
	public GameMIDlet()
	{
		// Lets the static quit method reach this MIDlet.
		instance = this;
	}
	
	public void startApp()
	{
		screen.lastState = -1; 
		screen.drawState = 2;
		Display.getDisplay(this).setCurrent(screen);
	}

	public void pauseApp()
	{
		screen.needsFullRedraw = true;
	}

	public void destroyApp(boolean unconditional)
	{
	}

	public static void quit()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

}
