/*
 * A stand-in for the weather server, which can't be had here: a small working replacement,
 * JDK only. It answers Opening's GET /s/w with the 312 bytes that Opening stores at bytes 8-319
 * of its record: an int time stamp (FILE's last change, in seconds since 1970), the long date
 * (FILE's last change, in ms), then FILE's text in ISO-8859-1, cut to 300 bytes and padded
 * with 0 (FILE is read as UTF-8). It prints each request's id and q.
 *
 * Start: java stubs/WeatherServer.java PORT FILE
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class WeatherServer {
	static final int ANSWER_LENGTH = 312;
	static final int TEXT_LENGTH = 300;

	public static HttpServer start(int port, final File file) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/s/w", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String id = null;
				String q = null;
				for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
					if (pair.startsWith("id=")) {
						id = pair.substring(3);
					} else if (pair.startsWith("q=")) {
						q = pair.substring(2);
					}
				}
				System.out.println("id=" + id + " q=" + q);
				long date = file.lastModified();
				byte[] text = new String(Files.readAllBytes(file.toPath()), "UTF-8")
						.getBytes("ISO-8859-1");
				ByteBuffer answer = ByteBuffer.allocate(ANSWER_LENGTH);
				answer.putInt((int) (date / 1000));
				answer.putLong(date);
				answer.put(text, 0, Math.min(text.length, TEXT_LENGTH));
				exchange.sendResponseHeaders(200, ANSWER_LENGTH);
				OutputStream os = exchange.getResponseBody();
				os.write(answer.array());
				os.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Weather server on port " + args[0]);
	}
}
