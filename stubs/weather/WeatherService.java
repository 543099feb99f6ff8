/*
 * Stand-in for the weather service that Widgets.getWeather asks (its fixed address is gone). A
 * small HTTP server that the JVM's proxy setting (http.proxyHost/http.proxyPort) points that
 * request at: it answers "...?weather=CITY" with the XML reply the code reads, built from the
 * city's entry in its own data file, cities.xml. Run: java weather.WeatherService PORT DATAFILE.
 */
package weather;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class WeatherService {
	public static HttpServer start(int port, String dataFile) throws Exception {
		final Document data = new SAXReader().read(new File(dataFile));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery(), city = "";
			for (String item : query == null ? new String[0] : query.split("&"))
				if (item.startsWith("weather="))
					city = URLDecoder.decode(item.substring(8), "utf-8");
			Element weather = null;
			for (Object o : data.getRootElement().elements("weather"))
				if (city.equalsIgnoreCase(((Element) o).attributeValue("city")))
					weather = (Element) o;
			String body = "<?xml version=\"1.0\"?><xml_api_reply version=\"1\">"
					+ (weather == null ? "<weather><problem_cause data=\"\"/></weather>" : weather.asXML()) + "</xml_api_reply>";
			byte[] bytes = body.getBytes("utf-8");
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(weather == null ? 404 : 200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1]);
	}
}
