/*
 * Starts the web site: reads the settings file, builds the site with three calendar modules,
 * serves it through Jetty, and schedules the site's nightly work. Each request for a page reaches
 * writePage(), which writes the first calendar's month view. Each calendar's session state gets a
 * menu of the calendars the first time the state is created.
 */
package app;

import calendar.CalendarState;
import calendar.CalendarView;
import calendar.EventProvider;

import db.AccessPolicy;
import db.DBConnection;
import db.RecordOwnerAccessPolicy;
import db.Request;
import db.Servlet;
import db.Site;

import java.io.FileReader;
import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.ee10.servlet.DefaultServlet;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;

import signin.SignIn;

import web.HTMLWriter;

/* The start: the site of the settings file with its calendars, served by Jetty. */
public class Main extends Servlet
	{
	/**
	 * Each name is one given to an EventProvider in start(). Index 0 is the calendar shown on the
	 * page, and index 1 is added to it as an extra provider.
	 */
	private static final String[] s_calendars = {"Events", "Holidays", "Rooms"};


	public Main(Site site)
		{
		super(site);
		}


	public static void main(String[] args)
		throws Exception
		{
		Properties settings = new Properties();
		// The first argument names the settings file, and without one it is site.properties in the
		// working folder.
		try (FileReader reader = new FileReader(args.length > 0 ? args[0] : "site.properties"))
			{
			settings.load(reader);
			}
		// join() blocks until the server stops, so main only returns at shutdown.
		start(settings).join();
		}


	public static Server start(Properties settings)
		throws Exception
	// Build the site with its calendars and people, serve it on the settings' port, and run nightly() after each midnight.
		{
		Site site = new Site(settings);
		DBConnection db = new DBConnection(site);
		// Uses its own connection, closed before the modules are added.
		SignIn.seed(db);
		db.close();
		site.addModule(new EventProvider("Events")
			.setAccessPolicy(new AccessPolicy())
			.setAllowViewSwitching(true)
			.setEventsCanRepeat(true)
			.setEventsHaveCategory(true)
			.setEventsHaveColor(true)
			.setEventsHaveEndTime(true)
			.setEventsHaveStartTime(true)
			.setLocationsTable("locations")
			.setSupportRegistrations(true)
			.setSupportReminders(site));
		site.addModule(new EventProvider("Holidays")
			.setAccessPolicy(new RecordOwnerAccessPolicy(true, true, true, false))
			.setAllowViewSwitching(true)
			.setColor("#d9edf7")
			.setEventsAreOwned(true)
			.setEventsCanRepeat(true));
		site.addModule(new EventProvider("Rooms")
			.setAllowViewSwitching(true)
			.setEventsAreOwned(true)
			.setEventsHaveEndTime(true)
			.setEventsHaveStartTime(true)
			.setRole("rooms"));
		// A missing or non-numeric port setting throws NumberFormatException here, before the
		// server is built.
		Server server = new Server(Integer.parseInt(settings.getProperty("port")));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setBaseResourceAsString(settings.getProperty("base_folder"));
		context.addServlet(new ServletHolder("default", DefaultServlet.class), "/");
		ServletHolder javascript = new ServletHolder(DefaultServlet.class);
		javascript.setInitParameter("baseResource", "/usr/share/javascript");
		javascript.setInitParameter("pathInfoOnly", "true");
		// Debian links the glyphicon fonts in from another folder
		javascript.setInitParameter("allowSymlinks", "true");
		context.addServlet(javascript, "/javascript/*");
		context.addServlet(new ServletHolder(new Main(site)), "/*");
		server.setHandler(context);
		server.start();
		ScheduledExecutorService nightly = Executors.newSingleThreadScheduledExecutor();
		// toMinutes() truncates, so the +1 puts the first run just after midnight. At 22:15:40 the
		// gap is 1h44m20s, which gives 104+1 = 105 minutes, so the first run is at 00:00:40 and
		// later runs follow every 1440 minutes.
		nightly.scheduleAtFixedRate(site::nightly, Duration.between(LocalDateTime.now(), LocalDate.now().plusDays(1).atStartOfDay()).toMinutes() + 1, 24 * 60, TimeUnit.MINUTES);
		return server;
		}


	@Override
	protected void writePage(Request request)
		throws IOException
	// Write the page with the first calendar.  The calendars get the menu of those shown on it, and the first the others over it, when their states are new.
		{
		HTMLWriter writer = request.writer;
		String context = request.getContext();
		writer.write("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Calendar</title>"
			+ "<link rel=\"stylesheet\" href=\"" + context + "/javascript/bootstrap/css/bootstrap.min.css\">"
			+ "<script src=\"" + context + "/javascript/mootools/mootools.js\"></script>"
			+ "<script src=\"" + context + "/site.js\"></script>"
			+ "<style>.event{cursor:pointer;margin:2px 0;padding:1px 3px;background-color:#eee}.today{background-color:#fcf8e3}.non_day{background-color:#f5f5f5}.month_view{width:100%}</style>"
			+ "</head><body class=\"container\">");
		CalendarView view = CalendarView.getInstance(s_calendars[0], CalendarView.View.MONTH, request);
		// Keeps only the calendars whose provider says it shows on the menu, in s_calendars order.
		String[] menu = Arrays.stream(s_calendars).filter(name -> EventProvider.getInstance(name, request.site).showOnMenu()).toArray(String[]::new);
		for (String name : s_calendars)
			{
			CalendarState state = (CalendarState)request.getOrCreateState(CalendarState.class, name);
			// A null menu marks a state created for this session just now. The setup therefore
			// runs once per session and calendar, and doesn't overwrite later changes.
			if (state.getMenu() == null)
				{
				state.setMenu("calendars", menu);
				// Only the first calendar gets the second calendar's events added over its own.
				if (name.equals(s_calendars[0]))
					state.addEventProvider(EventProvider.getInstance(s_calendars[1], request.site), false);
				}
			}
		view.writeComponent(request);
		writer.write("</body></html>");
		}
	}
