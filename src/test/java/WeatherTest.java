import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class WeatherTest {

	Weather weather;

	@Before
	public void launch() {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Weather"});
		weather = (Weather) MIDletBridge.getCurrentMIDlet();
	}

	@Test
	public void launchShowsTheWeatherScreen() {
		assertTrue(Display.getDisplay(weather).getCurrent() instanceof WeatherCanvas);
	}

	@Test
	public void exitEndsTheMidlet() {
		weather.commandAction(weather.exitCommand, weather.wc);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Weather);
	}
}
