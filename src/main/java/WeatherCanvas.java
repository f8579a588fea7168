import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * 天気画面
 * @see Canvas,Runnable
 */
public class WeatherCanvas extends Canvas implements Runnable {
	static final long PAGE_SLEEP = 2000;
	/**
	 * The weather text starts after the 20-byte header of the record.
	 */
	static final int TEXT_START = 20;
	String text;
	int lines;
	int rows;
	int firstLine = 0;

	public WeatherCanvas() {
		byte[] data = WeatherInfo.binaryData;
		try {
			RecordStore rs = RecordStore.openRecordStore(Opening.LOCAL_REC, false);
			data = rs.getRecord(1);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		// The server sends ISO-8859-1: each byte is one char, up to the first 0 byte.
		StringBuffer sb = new StringBuffer();
		for (int i = TEXT_START; i < data.length && data[i] != 0; i++) {
			sb.append((char) (data[i] & 0xff));
		}
		text = sb.toString();
	}

	/**
	 * Draws the lines of text, split by '\n', one under another from the top left.
	 * @param first	the first line drawn
	 * @param count	how many lines are drawn at most
	 * @return	how many lines text has
	 */
	static int drawLines(Graphics g, String text, int first, int count) {
		int line = 0;
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			if (line >= first && line < first + count) {
				g.drawString(text.substring(start, end), 1,
						1 + (line - first) * g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			line++;
			start = end + 1;
		}
		return line;
	}

	/**
	 * スレッド処理: turns to the next screenful when the lines don't fit on one.
	 */
	public void run() {
		while (true) {
			try {
				Thread.sleep(PAGE_SLEEP);
			} catch (Exception e) {
			}
			if (lines > rows) {
				firstLine = (firstLine + rows < lines) ? firstLine + rows : 0;
				repaint();
			}
		}
	}

	/**
	 * 表示処理
	 * @param g 書くグラフィックス領域
	 */
	public void paint(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_SMALL));
		g.setGrayScale(0xff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setGrayScale(0x00);
		rows = (getHeight() - 1) / g.getFont().getHeight();
		lines = drawLines(g, text, firstLine, rows);
	}
}
