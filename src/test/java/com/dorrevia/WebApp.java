/*
 * Starts the webapp in an embedded Jetty server, at most once per JVM, and gives tests plain HTTP
 * and JDBC access to it. start builds the document root by copying three source trees into ROOT
 * and points the datasource at the test database. It then records the port the server actually
 * bound. send calls start itself, so no test has to call it first. Every request goes to /main
 * with an optional session cookie, and the cookie comes back in the Response, so chained calls
 * keep one session. sql and value open a fresh connection to the same test database on each call.
 */
package com.dorrevia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The webapp as the server runs it, on a free port, with the test modules of src/test/webapp laid
 * over src/main/webapp; and plain HTTP and SQL for the tests.
 */
public class WebApp {
	/**
	 * A path relative to the working directory; file resolves module paths under it.
	 */
	public static final String ROOT = "target/testweb/";
	/**
	 * The platform's database; the tests run on this name with "_test", which bin/db makes.
	 */
	private static final String DATABASE = "jdbc:mariadb://localhost:3306/dorrevia";
	/**
	 * Zero until start has finished, so it also marks whether the server is running.
	 */
	private static int port;

	public static class Response {
		public int status;
		public String body, cookie, location;
	}

	public static synchronized void start() throws Exception {
		if (port != 0)
			return;
		// The order matters because each copy replaces existing files, so the stubs override the
		// main webapp and the test modules override both. Files left in ROOT by an earlier run are
		// not removed.
		for (String dir : new String[] { "src/main/webapp", "stubs/web", "src/test/webapp" })
			copy(Paths.get(dir), Paths.get(ROOT));
		Path env = Paths.get(ROOT, "WEB-INF/jetty-env.xml");
		// The URL only matches when it is directly followed by "<", as element text, so
		// ".../dorrevia<" becomes ".../dorrevia_test<". The file is copied afresh just before
		// this, so the suffix is never added twice.
		Files.write(env, new String(Files.readAllBytes(env), "utf-8").replace(DATABASE + "<", DATABASE + "_test<").getBytes("utf-8"));
		// Port 0 lets the OS pick a free port, which is read back from the connector after start.
		Server server = new Server(0);
		WebAppContext context = new WebAppContext(ROOT, "/");
		// EnvConfiguration and PlusConfiguration are listed so the entries in jetty-env.xml are
		// bound when the context starts.
		context.setConfigurationClasses(new String[] { "org.eclipse.jetty.webapp.WebInfConfiguration",
				"org.eclipse.jetty.webapp.WebXmlConfiguration", "org.eclipse.jetty.plus.webapp.EnvConfiguration",
				"org.eclipse.jetty.plus.webapp.PlusConfiguration", "org.eclipse.jetty.webapp.JettyWebXmlConfiguration" });
		server.setHandler(context);
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	private static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> paths = Files.walk(from)) {
			// Files.walk yields each directory before its contents, so the directory is created
			// before any copy into it.
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	public static Response get(String query, String cookie) throws Exception {
		return send(query, cookie, null, null);
	}

	public static Response post(String query, String cookie, String form) throws Exception {
		return send(query, cookie, "application/x-www-form-urlencoded", form.getBytes("utf-8"));
	}

	/**
	 * Sends to main?query, with the session cookie when not null.
	 */
	public static Response send(String query, String cookie, String contentType, byte[] body) throws Exception {
		start();
		// The query is appended as given, so callers must URL-encode it themselves, as the upload
		// test does with %7B%23.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/main?" + query).openConnection();
		// Redirects are not followed, so the 302 and Location of a sign-in stay visible to the
		// caller.
		c.setInstanceFollowRedirects(false);
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		Response r = new Response();
		r.status = c.getResponseCode();
		r.location = c.getHeaderField("Location");
		String setCookie = c.getHeaderField("Set-Cookie");
		// Only the name=value part before the first ";" is kept, and attributes such as Path are
		// dropped. When no cookie is set, the one sent is passed on.
		r.cookie = setCookie == null ? cookie : setCookie.split(";")[0];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// For a status of 400 or more, getInputStream throws, so the error stream is read instead.
		// The error stream can be null, which is why there is a check below.
		try (InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream()) {
			if (in != null) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) != -1;)
					out.write(buf, 0, n);
			}
		}
		r.body = out.toString("utf-8");
		return r;
	}

	/**
	 * Signs the user in through login.xwl and gives the session cookie.
	 */
	public static String signIn(String user, String password) throws Exception {
		// The fields are not URL-encoded, so the user and password must not contain characters
		// such as & or =.
		Response r = post("action=dorrevia/system/login.xwl", null, "username=" + user + "&password=" + password + "&target=main");
		// Only a redirect counts as success; a wrong password gets 200 with the form again.
		if (r.status != 302)
			throw new AssertionError("sign-in failed: " + r.body);
		return r.cookie;
	}

	public static Connection connect() throws Exception {
		return DriverManager.getConnection(DATABASE + "_test", "dorrevia", "dorrevia");
	}

	public static void sql(String... statements) throws Exception {
		try (Connection conn = connect(); Statement st = conn.createStatement()) {
			for (String s : statements)
				st.execute(s);
		}
	}

	/**
	 * The first column of the first row, or null.
	 */
	public static String value(String query) throws Exception {
		try (Connection conn = connect(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(query)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	public static File file(String path) {
		return new File(ROOT + path);
	}
}
