/*
 * Shows an animated loading screen while weather data is fetched into one 320-byte record of the
 * LOCAL_REC record store. getData fills data, saves it and clears LOADING; run, on its own thread,
 * repaints every SLEEP ms until five frames have passed and LOADING is false. Errors set
 * DATA_ERROR and errorMessage, which make paint show the text instead of the animation. Record
 * layout: bytes 0–1 launch count, 2–5 id, 6–7 random, 8–319 the downloaded bytes.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 読み込み画面
 * @see Canvas,Runnable
 */
public class Opening extends Canvas implements Runnable {
	Image title1;
	Image title2;
	Image title3;
	Image[] globes;
	Image copyright;
	/**
	 * Cycles 0–3 in run; paint uses it as the globe frame and as the dot count.
	 */
	int globePointer;
	static final String DIR = "/png/";
	volatile boolean LOADING = true;
	boolean DATA_ERROR = false;
	boolean ERROR_DISPLAY = false;
	static final long SLEEP = 100;
	String errorMessage;

	static final String LOCAL_REC = "tenki";
	static final int DATA_LENGTH = 320;
	byte[] data = new byte[DATA_LENGTH];
	/**
	 * 43,200,000 ms, that is 12 hours; a stored date newer than this skips the download.
	 */
	static final int MIN_TIME_CHANGE = 1000 * 60 * 60 * 12;
	String url = "http://weather.example/s/w?t=1&v=1&c=0&";

	public Opening() {
		globePointer = 0;
		LOADING = true;
		try {
			title1 = Image.createImage(DIR + "world.png");
			title2 = Image.createImage(DIR + "wide.png");
			title3 = Image.createImage(DIR + "weather.png");
			globes = new Image[4];
			globes[0] = Image.createImage(DIR + "kyu_1.png");
			globes[1] = Image.createImage(DIR + "kyu_2.png");
			globes[2] = Image.createImage(DIR + "kyu_3.png");
			globes[3] = Image.createImage(DIR + "kyu_4.png");
			copyright = Image.createImage(DIR + "copyright.png");
		} catch (Exception ee) {
		}
	}

	/**
	 * 現在の時刻を取得します(UTC)
	 * @return	現在の時刻
	 */
	long getDate() {
		return System.currentTimeMillis();
	}

	/**
	 * ランダムな4桁の数を取得します
	 * @return	ランダムな4桁の数
	 */
	short getFourDigitRandom() {
		// The remainder lies in -9999..9999, so it fits a short; negating gives 0..9999, which may
		// have fewer than four digits.
		short result = (short) (new Random().nextInt() % 10000);
		if (result < 0) {
			result *= -1;
		}
		return result;
	}

	/**
	 * サーバから天気情報を取得します。
	 */
	public void getData() {
		RecordStore rs = null;
		// ローカル読み込み
		boolean LOCAL_EXISTS = false;
		int localSeq = 0;
		int localId = 0;
		int localRandom = 0;
		int offset = 0;
		long localDate = 0;
		try {
			// rsの取得
			String[] recordStores = RecordStore.listRecordStores();
			if (recordStores != null)
				for (int i = 0; i < recordStores.length; i++)
					if (recordStores[i].equals(LOCAL_REC)) {
						LOCAL_EXISTS = true;
						break;
					}
			if (LOCAL_EXISTS) {
				rs = RecordStore.openRecordStore(LOCAL_REC, false);
				data = rs.getRecord(1);
				rs.closeRecordStore();
				localSeq = BU.bytes2Short(data, offset);
				rs = null;
				offset += 2;
			} else {
				// First launch creates record 1 so that later setRecord(1, ...) calls have a
				// target; data stays zero-filled, so localSeq stays 0.
				rs = RecordStore.openRecordStore(LOCAL_REC, true);
				rs.addRecord(WeatherInfo.binaryData, 0, DATA_LENGTH);
				rs.closeRecordStore();
				rs = null;
			}
			if (localSeq > 0) {
				// 起動2回目以後
				localId = BU.bytes2Int(data, offset);
				offset += 4;
				localRandom = BU.bytes2Short(data, offset);
				offset += 2;
				offset += 4; // timeStamp;
				// Bytes 12–19, filled by the previous download, hold a time that is compared in
				// milliseconds with the current clock.
				localDate = BU.bytes2Long(data, offset);
				offset += 8;
				if (getDate() - localDate < MIN_TIME_CHANGE ) {
					// アクセスしない
					BU.short2Bytes((short) (localSeq + 1), data, 0);
					rs = RecordStore.openRecordStore(LOCAL_REC, false);
					rs.setRecord(1, data, 0, DATA_LENGTH);
					rs.closeRecordStore();
					LOADING = false;
					return;
				}
			} else {
				// 起動1回目
				localId = (int) getDate();
				if (localId < 0)
					localId *= -1;
				localRandom = getFourDigitRandom();
			}
			// データを読み込み
			url += "id=" + localId + "."
					+ localRandom;
			url += "&q=" + localSeq;
			HttpConnection connection = (HttpConnection)Connector.open(url,
					Connector.READ);

			InputStream is = null;
			// Reads until all 312 bytes have come, as the stream may deliver them in parts; fewer
			// is treated as a connection error.
			int result = 0;
			try {
				is = connection.openInputStream();
				int n;
				while (result < DATA_LENGTH - 8
						&& (n = is.read(data, 8 + result, DATA_LENGTH - 8 - result)) > 0)
					result += n;
			} finally {
				if (is != null)
					is.close();
				connection.close();
			}
			// Throwing here skips the save below and lands in the IOException handler.
			if (result != DATA_LENGTH - 8) {
				throw new IOException("Incorrect Data Format");
			}

			// Bytes 0–7 are outside the read, so the header is written here: the incremented
			// count, the id and the random value.
			BU.short2Bytes((short) (localSeq + 1), data, 0);
			BU.int2Bytes(localId, data, 2);
			BU.short2Bytes((short) localRandom, data, 6);

			rs = RecordStore.openRecordStore(LOCAL_REC, false);
			rs.setRecord(1, data, 0, DATA_LENGTH);
			rs.closeRecordStore();
		} catch (RecordStoreException ex) {
			// ERROR MESSAGE
			errorMessage = "Error reading\nfrom MMC\ncard.\n\nUsing old data....";
			DATA_ERROR = true;
		} catch (IOException ex) {
			// ERROR MESSAGE
			errorMessage = "Error connecting\nto weather\nnews.\n\nUsing old data....";
			DATA_ERROR = true;
		} catch (Exception ex) {
			// ERROR MESSAGE
			errorMessage = "Error reading\nnew weather\ninfo.\n\nUsing old data....";
			DATA_ERROR = true;
		}
		LOADING = false;
	}

	/**
	 * スレッド処理
	 */
	public void run() {
		int i = 0;
		// Runs at least five frames, about half a second, and keeps going while getData is still
		// loading.
		while (i < 5 || LOADING) {
			if (DATA_ERROR) {
				ERROR_DISPLAY = true;
			}
			repaint();
			i++;
			globePointer = (globePointer == 3) ? 0 : globePointer + 1;
			try {
				Thread.sleep(SLEEP);
			} catch (Exception e) {
			}
		}
		if (DATA_ERROR) {
			// DISPLAY ERROR
			ERROR_DISPLAY = true;
			// After an error, four more repaints, about 400 ms, keep the message on screen before
			// the thread ends.
			int j = 0;
			while (j < 4) {
				repaint();
				j++;
				try {
					Thread.sleep(SLEEP);
				} catch (Exception e) {
				}
			}
		} else {
			return;
		}
	}

	/**
	 * 表示処理
	 * @param g 書くグラフィックス領域
	 */
	public void paint(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_SMALL));
		if (!ERROR_DISPLAY) {
			String ld = "Loading";
			for (int i = 0; i < globePointer; i++)
				ld += ".";
			g.drawString(ld + "    ", 1, 1, Graphics.TOP | Graphics.LEFT);
			g.drawImage(globes[globePointer], 50, 25,
						   Graphics.HCENTER | Graphics.TOP);
			g.drawImage(title1, 50, 15,
						   Graphics.HCENTER | Graphics.TOP);
			g.drawImage(title2, 50, 35,
						   Graphics.HCENTER | Graphics.TOP);
			g.drawImage(title3, 50, 55,
						   Graphics.HCENTER | Graphics.TOP);
			g.drawImage(copyright, 50, 70,
						   Graphics.HCENTER | Graphics.TOP);
		} else {
			// Clears a white area before the black error text is drawn.
			g.setGrayScale(0xff);
			g.fillRect(1, 1, 100, 79);
			g.setGrayScale(0x00);
			WeatherCanvas.drawLines(g, errorMessage, 0, Integer.MAX_VALUE);
		}
	}

}
