/*
 * The first call to url() builds one shared test site. It empties the public schema, starts
 * GreenMail on a free SMTP port, and loads site.properties with the test database, port 0 and that
 * SMTP port. It then starts the site through Main.start. get, post and sql call url() first, so
 * the site exists before any request or seed row; query does not. A get or post without a given
 * client uses a fresh cookie jar, so no session carries over between calls.
 */
package calendar;

import app.Main;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import db.Request;
import db.Servlet;
import db.Site;

import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.Properties;
import java.util.function.Function;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/* The site, started once on a free port against the emptied calendar_test database, with GreenMail as its SMTP server, and a page
 * at /try that writes what s_page returns, as a caller's start writes its page. */
public class TestSite
	{
	static GreenMail s_green_mail;
	private static String s_db_url = "jdbc:postgresql://localhost:5432/calendar_test";
	/**
	 * Set by a test before it requests /try; that page writes whatever this returns for the
	 * request.
	 */
	static Function<Request,String> s_page;
	private static String s_url;


	static String get(HttpClient client, String user, String path)
		throws Exception
		{ return send(client, user, HttpRequest.newBuilder(URI.create(url() + path))); }


	static String get(String user, String path)
		throws Exception
		{ return get(newClient(), user, path); }


	static HttpClient newClient()
	// Return a client with a session of its own.
		{ return HttpClient.newBuilder().cookieHandler(new CookieManager()).build(); }


	static String post(HttpClient client, String user, String path, String body)
		throws Exception
		{ return send(client, user, HttpRequest.newBuilder(URI.create(url() + path)).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body))); }


	static String post(String user, String path, String body)
		throws Exception
		{ return post(newClient(), user, path, body); }


	static String query(String sql)
		throws Exception
	// Return the first column of the first row, or null.
		{
		try (Connection connection = DriverManager.getConnection(s_db_url, "postgres", ""); Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql))
			{
			return rs.next() ? rs.getString(1) : null;
			}
		}


	private static String send(HttpClient client, String user, HttpRequest.Builder builder)
		throws Exception
	// Send the request, signed in as the user if there is one (the password is the user name), and return the body, or the status if it is not 200.
		{
		if (user != null)
			builder.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
		HttpResponse<String> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
		// Any other status becomes text such as "status 403", which tests compare against.
		return response.statusCode() == 200 ? response.body() : "status " + response.statusCode();
		}


	static void sql(String sql)
		throws Exception
		{
		// Starts the site first, so seeded rows are inserted after the schema is dropped rather
		// than wiped by it.
		url();
		try (Connection connection = DriverManager.getConnection(s_db_url, "postgres", ""); Statement statement = connection.createStatement())
			{
			statement.execute(sql);
			}
		}


	/**
	 * synchronized so that concurrent first calls start only one site; later calls return the
	 * cached URL.
	 */
	static synchronized String url()
		throws Exception
		{
		if (s_url == null)
			{
			try (Connection connection = DriverManager.getConnection(s_db_url, "postgres", ""); Statement statement = connection.createStatement())
				{
				// CASCADE drops everything in the public schema, so each run starts empty.
				statement.execute("DROP SCHEMA public CASCADE;CREATE SCHEMA public");
				}
			s_green_mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
			s_green_mail.start();
			Properties settings = new Properties();
			try (FileReader reader = new FileReader("site.properties"))
				{
				settings.load(reader);
				}
			settings.setProperty("db_url", s_db_url);
			// Port 0 lets the server pick a free port, which is read back from the first connector
			// below.
			settings.setProperty("port", "0");
			settings.setProperty("smtp_port", Integer.toString(s_green_mail.getSmtp().getPort()));
			Server server = Main.start(settings);
			ServletContextHandler context = (ServletContextHandler)server.getHandler();
			// m_site is private to Servlet, so reflection reads the Site from the servlet mapped
			// at /Events and shares it with the /try page.
			Field site = Servlet.class.getDeclaredField("m_site");
			site.setAccessible(true);
			// The anonymous Main subclass overrides writePage to write s_page's result as the
			// page, and it is added after the server has started.
			context.addServlet(new ServletHolder(new Main((Site)site.get(context.getServletHandler().getMappedServlet("/Events").getServletHolder().getServlet()))
				{
				@Override
				protected void writePage(Request request)
					throws IOException
					{ request.writer.write(s_page.apply(request)); }
				}), "/try");
			s_url = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
			}
		return s_url;
		}
	}
