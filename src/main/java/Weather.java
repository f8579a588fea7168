import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Main Class
 * @see MIDlet,CommandListener
 */
public class Weather extends MIDlet implements CommandListener {

	Display display;
	Command exitCommand;
	WeatherCanvas wc;
	Opening opening;
	Thread openingThread;

	protected void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		notifyDestroyed();
	}

	protected void pauseApp() {
	}

	protected void startApp() {
		exitCommand = new Command("Exit", Command.SCREEN, 0);
		display = Display.getDisplay(this);
		new Thread() {
			public void run() {
				goGoGo();
			}
		}.start();
	}

	public void commandAction(Command c, Displayable s) {
		if (c.getLabel() == "Exit") {
			destroyApp(false);
		}
	}

	/**
	 * startApp runs this on a thread of its own, so that the system's callback returns at once.
	 * getData runs on that thread while openingThread animates. The busy wait lets the animation
	 * finish before the opening screen is dropped.
	 */
	void goGoGo() {
		opening = new Opening();
		opening.addCommand(exitCommand);
		opening.setCommandListener(this);
		openingThread = new Thread(opening);
		display.setCurrent(opening);
		openingThread.start();
		opening.getData();
		while (openingThread.isAlive()) {}
		// Opening references are cleared first so its images can be collected before WeatherCanvas
		// is built.
		openingThread = null;
		opening = null;
		System.gc();
		wc = new WeatherCanvas();
		wc.addCommand(exitCommand);
		wc.setCommandListener(this);
		display.setCurrent(wc);
		new Thread(wc).start();

	}

}
