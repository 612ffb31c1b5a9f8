// Stand-in for the schedule server (http://schedule.example/test.php), which can't be had here.
// Start: java stubs/schedule/ScheduleServer.java [port] [data file]  (defaults: 8080, stubs/schedule.txt)
// It answers each request with {"Rates":{..},"ProvinceSchedule":{..}}, built anew from the data file,
// whose lines read "Province rate yyyy-MM-dd ..." (the open dates); the weekdays come from the dates.
package schedule;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

public class ScheduleServer {
	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "stubs/schedule.txt");
	}

	public static HttpServer start(int port, String file) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			byte[] body = answer(Files.readAllLines(Path.of(file))).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	static String answer(List<String> lines) {
		StringJoiner rates = new StringJoiner(",", "{", "}");
		StringJoiner schedule = new StringJoiner(",", "{", "}");
		for (String line : lines) {
			String[] field = line.trim().split("\\s+");
			if (field.length < 2 || field[0].startsWith("#"))
				continue;
			rates.add(quote(field[0]) + ":" + quote(field[1]));
			StringJoiner days = new StringJoiner(",", "{", "}");
			for (int i = 2; i < field.length; i++) {
				String day = LocalDate.parse(field[i]).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
				days.add(quote(String.valueOf(i - 2)) + ":" + quote(day + "," + field[i]));
			}
			schedule.add(quote(field[0]) + ":" + days);
		}
		return "{\"Rates\":" + rates + ",\"ProvinceSchedule\":" + schedule + "}";
	}

	static String quote(String text) {
		return "\"" + text + "\"";
	}
}
