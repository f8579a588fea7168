/**
 * 初期データ
 */
public class WeatherInfo {

	/**
	 * The record that seeds the store on the first launch: all zero, so its sequence of 0 means
	 * no weather fetched yet and its text is empty.
	 */
	static final byte[] binaryData = new byte[Opening.DATA_LENGTH];
}
