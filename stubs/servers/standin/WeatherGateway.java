/*
 * Stand-in for the weather gateway, which this machine cannot reach. An HTTP server on this
 * machine that answers /wwo-premium-json?location=... from a small table of observations, in the
 * JSON shape of the premium weather service; an unknown location gets the service's error answer.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class WeatherGateway {

	/** An observation: the current temperature and condition, then min, max and condition of four days. */
	private static final Map<String, Object[]> OBSERVATIONS = new LinkedHashMap<>();

	static {
		OBSERVATIONS.put("aarhus", new Object[] {4, "Light rain", 1, 6, "Overcast", 2, 7, "Light rain", 0, 4, "Sunny", -1, 3, "Cloudy"});
		OBSERVATIONS.put("copenhagen", new Object[] {5, "Partly cloudy", 2, 7, "Partly cloudy", 3, 8, "Rain", 1, 5, "Fog", 0, 4, "Sunny"});
		OBSERVATIONS.put("london", new Object[] {9, "Fog", 6, 11, "Fog", 7, 12, "Drizzle", 5, 10, "Cloudy", 4, 9, "Sunny"});
		OBSERVATIONS.put("new york", new Object[] {-2, "Snow", -5, 0, "Snow", -4, 1, "Cloudy", -6, -1, "Sunny", -3, 2, "Overcast"});
	}

	/** Where each place of the table is, as latitude and longitude. */
	private static final Map<String, double[]> POSITIONS = new LinkedHashMap<>();

	static {
		POSITIONS.put("aarhus", new double[] {56.16, 10.20});
		POSITIONS.put("copenhagen", new double[] {55.68, 12.57});
		POSITIONS.put("london", new double[] {51.51, -0.13});
		POSITIONS.put("new york", new double[] {40.71, -74.01});
	}

	private final HttpServer server;
	/** How many weather requests the gateway has answered. */
	public final AtomicInteger requests = new AtomicInteger();

	private WeatherGateway() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/wwo-premium-json", this::answer);
		server.start();
	}

	/** Starts a gateway on a free port of this machine and points the app at it. */
	public static WeatherGateway start() {
		try {
			WeatherGateway gateway = new WeatherGateway();
			System.setProperty("weather.gateway.url", "http://127.0.0.1:" + gateway.server.getAddress().getPort());
			return gateway;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		requests.incrementAndGet();
		String query = exchange.getRequestURI().getRawQuery();
		String location = "";
		for (String parameter : query == null ? new String[0] : query.split("&")) {
			if (parameter.startsWith("location=")) {
				location = URLDecoder.decode(parameter.substring("location=".length()), StandardCharsets.UTF_8.name());
			}
		}
		Object[] observation = OBSERVATIONS.get(place(location));
		String json = observation == null
				? "{\"data\":{\"error\":[{\"msg\":\"Unable to find any matching weather location to the query submitted!\"}]}}"
				: toJson(observation);
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The place of the table that a query names: by its name, or by coordinates within half a degree. */
	private static String place(String location) {
		String[] parts = location.split(",");
		try {
			double latitude = Double.parseDouble(parts[0].trim());
			double longitude = Double.parseDouble(parts[1].trim());
			for (Map.Entry<String, double[]> position : POSITIONS.entrySet()) {
				if (Math.abs(position.getValue()[0] - latitude) < 0.5 && Math.abs(position.getValue()[1] - longitude) < 0.5) {
					return position.getKey();
				}
			}
			return null;
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			return parts[0].trim().toLowerCase(Locale.ROOT);
		}
	}

	private static String toJson(Object[] o) {
		StringBuilder json = new StringBuilder("{\"data\":{\"current_condition\":[{")
				.append("\"temp_C\":\"").append(o[0]).append("\",\"temp_F\":\"").append(fahrenheit((Integer) o[0]))
				.append("\",\"weatherDesc\":[{\"value\":\"").append(o[1]).append("\"}]}],\"weather\":[");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Calendar day = Calendar.getInstance();
		for (int i = 0; i < 4; i++) {
			int min = (Integer) o[2 + 3 * i];
			int max = (Integer) o[3 + 3 * i];
			json.append(i == 0 ? "" : ",").append("{\"date\":\"").append(dateFormat.format(day.getTime()))
					.append("\",\"mintempC\":\"").append(min).append("\",\"maxtempC\":\"").append(max)
					.append("\",\"mintempF\":\"").append(fahrenheit(min)).append("\",\"maxtempF\":\"").append(fahrenheit(max))
					.append("\",\"hourly\":[{\"weatherDesc\":[{\"value\":\"").append(o[4 + 3 * i]).append("\"}]}]}");
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		return json.append("]}}").toString();
	}

	private static long fahrenheit(int celsius) {
		return Math.round(celsius * 9 / 5.0 + 32);
	}
}
