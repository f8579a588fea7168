/*
 * Runs the Weather MIDlet headless in MicroEmulator, with its HTTP fetch routed by the JVM proxy
 * settings to a local WeatherServer that serves a temp file's text and modification date. Each
 * test writes that file, launches, waits for the new WeatherCanvas through screen(), then checks
 * the shown text, the lines the server printed to the captured output, and the record read at
 * fixed offsets: sequence short at 0, id int at 2, random short at 6, seconds int at 8, date long
 * at 12.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/**
 * Launches the MIDlet in MicroEmulator against the weather server stand-in, reached through the
 * JVM's HTTP proxy settings.
 */
public class WeatherTest {

	/**
	 * Used to date the file one hour or thirteen hours back, on either side of the twelve-hour
	 * refetch limit.
	 */
	static final long HOUR = 60 * 60 * 1000;
	File file;
	HttpServer server;
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	PrintStream stdout = System.out;
	Weather weather;
	/**
	 * The canvas screen() last returned, so its next call waits for a newer one.
	 */
	WeatherCanvas last;

	@Before
	public void startServer() throws Exception {
		file = File.createTempFile("weather", ".txt");
		// Port 0 lets the system pick a free port, which the proxy port below then names.
		server = WeatherServer.start(0, file);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		// From here the server's "id=... q=..." lines go into out, until stopServer restores
		// stdout.
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void stopServer() {
		System.setOut(stdout);
		server.stop(0);
		file.delete();
	}

	void writeWeather(String text, long date) throws Exception {
		OutputStream os = new FileOutputStream(file);
		os.write(text.getBytes("ISO-8859-1"));
		os.close();
		// The server sends this modification time as the weather's date.
		file.setLastModified(date);
	}

	void launch() {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Weather"});
		// Later tests call startApp on this same MIDlet to act as a second launch over the kept
		// record.
		weather = (Weather) MIDletBridge.getCurrentMIDlet();
	}

	static byte[] record() throws Exception {
		RecordStore rs = RecordStore.openRecordStore(Opening.LOCAL_REC, false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return data;
	}

	/**
	 * A launch sets a new weather screen on its own thread, and Display.setCurrent takes effect on
	 * the emulator's event thread, so this waits for both.
	 */
	WeatherCanvas screen() throws Exception {
		// Polls at most 50 times, 100 ms apart, about five seconds in all.
		for (int i = 0; i < 50 && (weather.wc == last
				|| Display.getDisplay(weather).getCurrent() != weather.wc); i++) {
			Thread.sleep(100);
		}
		assertSame(weather.wc, Display.getDisplay(weather).getCurrent());
		return last = weather.wc;
	}

	String shown() throws Exception {
		return screen().text;
	}

	String requests() {
		String s = out.toString();
		// Clearing means each call returns only what was printed since the call before.
		out.reset();
		return s;
	}

	@Test
	public void firstLaunchFetchesStoresAndShowsTheWeather() throws Exception {
		// Whole seconds, so the modification time read back still equals the long at offset 12
		// where the file system keeps no milliseconds.
		long date = System.currentTimeMillis() / 1000 * 1000;
		writeWeather("Tokyo sunny\nParis rain\n", date);
		launch();
		assertEquals("Tokyo sunny\nParis rain\n", shown());
		byte[] data = record();
		assertEquals(1, BU.bytes2Short(data, 0));
		int id = BU.bytes2Int(data, 2);
		short random = BU.bytes2Short(data, 6);
		// The id and random number come from the record, so the request must carry them; q=0
		// matches the sequence of the all-zero first record.
		assertTrue(requests().contains("id=" + id + "." + random + " q=0"));
		assertEquals((int) (date / 1000), BU.bytes2Int(data, 8));
		assertEquals(date, BU.bytes2Long(data, 12));
	}

	@Test
	public void firstLaunchReturnsAtOnceAndTakesAnAnswerThatComesInParts() throws Exception {
		final CountDownLatch fetching = new CountDownLatch(1);
		server.removeContext("/s/w");
		server.createContext("/s/w", exchange -> {
			// The answer is the record less its 8-byte head, with the text at 12, after the zero
			// int and long.
			byte[] answer = new byte[Opening.DATA_LENGTH - 8];
			System.arraycopy("Tokyo sunny\n".getBytes(), 0, answer, 12, 12);
			exchange.sendResponseHeaders(200, answer.length);
			// Sends 100 bytes, then holds the rest until the test counts down, so the MIDlet must
			// read the answer in two parts.
			exchange.getResponseBody().write(answer, 0, 100);
			exchange.getResponseBody().flush();
			try {
				fetching.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			exchange.getResponseBody().write(answer, 100, answer.length - 100);
			exchange.close();
		});
		launch();
		// No screen yet proves launch returned while the fetch still waited.
		assertNull(weather.wc);
		fetching.countDown();
		assertEquals("Tokyo sunny\n", shown());
	}

	@Test
	public void weatherScreenTurnsPagesAndBackToTheFirst() throws Exception {
		String text = "";
		for (int i = 0; i < 20; i++) {
			text += "City " + i + "\n";
		}
		writeWeather(text, System.currentTimeMillis());
		launch();
		WeatherCanvas screen = screen();
		// Half a period: the first paint has set lines and rows, but run has not turned yet.
		Thread.sleep(WeatherCanvas.PAGE_SLEEP / 2);
		assertEquals(20, screen.lines);
		// Between 10 and 19 rows gives exactly two pages.
		assertTrue(screen.rows < 20 && screen.rows * 2 >= 20);
		assertEquals(0, screen.firstLine);
		Thread.sleep(WeatherCanvas.PAGE_SLEEP);
		assertEquals(screen.rows, screen.firstLine);
		Thread.sleep(WeatherCanvas.PAGE_SLEEP);
		// With, say, 12 rows: 0, then 12 since 12 < 20, then 24 >= 20 wraps to 0.
		assertEquals(0, screen.firstLine);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		writeWeather("Tokyo sunny\n", System.currentTimeMillis());
		launch();
		weather.commandAction(weather.exitCommand, screen());
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Weather);
	}

	@Test
	public void launchWithinTwelveHoursOnlyRaisesTheSequence() throws Exception {
		writeWeather("Tokyo sunny\n", System.currentTimeMillis() - HOUR);
		launch();
		screen();
		byte[] before = record();
		requests();
		// One hour old, so no request is made and only the sequence rises.
		weather.startApp();
		screen();
		assertEquals("", requests());
		byte[] after = record();
		assertEquals(2, BU.bytes2Short(after, 0));
		// Setting the sequence back to 1 lets the remaining bytes be compared whole.
		BU.short2Bytes((short) 1, after, 0);
		assertArrayEquals(before, after);
	}

	@Test
	public void launchAfterTwelveHoursFetchesAgain() throws Exception {
		writeWeather("Tokyo sunny\n", System.currentTimeMillis() - 13 * HOUR);
		launch();
		screen();
		byte[] before = record();
		requests();
		writeWeather("Tokyo rain\n", System.currentTimeMillis());
		weather.startApp();
		screen();
		byte[] after = record();
		// q=1 is the sequence before this launch; id and random stay the same.
		assertTrue(requests().contains("id=" + BU.bytes2Int(before, 2) + "."
				+ BU.bytes2Short(before, 6) + " q=1"));
		assertEquals(2, BU.bytes2Short(after, 0));
		assertEquals(BU.bytes2Int(before, 2), BU.bytes2Int(after, 2));
		assertEquals(BU.bytes2Short(before, 6), BU.bytes2Short(after, 6));
		assertEquals("Tokyo rain\n", shown());
	}

	@Test
	public void serverDownOrShortAnswerKeepsTheOldRecord() throws Exception {
		writeWeather("Tokyo sunny\n", System.currentTimeMillis() - 13 * HOUR);
		launch();
		screen();
		byte[] before = record();
		int port = server.getAddress().getPort();
		server.stop(0);
		Opening opening = new Opening();
		opening.getData();
		// With the server stopped the fetch fails and the record stays as it was.
		assertEquals("Error connecting\nto weather\nnews.\n\nUsing old data....", opening.errorMessage);
		assertArrayEquals(before, record());
		// The error screen draws the message's last line, "Using old data....", under the other four.
		opening.ERROR_DISPLAY = true;
		Image image = Image.createImage(100, 80);
		opening.paint(image.getGraphics());
		// The message's fifth line starts below four lines of font height.
		int top = 1 + 4 * Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
		int[] rgb = new int[100 * (80 - top)];
		image.getRGB(rgb, 0, 100, 0, top, 100, 80 - top);
		boolean drawn = false;
		for (int i = 0; i < rgb.length; i++) {
			// A blue byte under 0x80 marks a dark pixel, so some text was drawn.
			drawn |= (rgb[i] & 0xff) < 0x80;
		}
		assertTrue(drawn);

		// The same port, since the proxy properties still name it.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/s/w", exchange -> {
			// Only 100 zero bytes: too short, so the old record must be kept.
			exchange.sendResponseHeaders(200, 100);
			exchange.getResponseBody().write(new byte[100]);
			exchange.close();
		});
		server.start();
		opening = new Opening();
		opening.getData();
		assertEquals("Error connecting\nto weather\nnews.\n\nUsing old data....", opening.errorMessage);
		assertArrayEquals(before, record());
		weather.startApp();
		assertEquals("Tokyo sunny\n", shown());
	}
}
