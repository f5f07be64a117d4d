/*
 * Tests the HTML the server renders for the Events calendar's day, week, month and list views,
 * using a one-off event and a weekly one in March 2030, plus a holiday in the Holidays calendar.
 * All rows are inserted once before any test runs. Tests that change shared provider settings
 * restore them in a finally block, and tests that need session state use a client of their own.
 */
package calendar;

import static calendar.TestSite.get;
import static calendar.TestSite.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/* The calendar's views of a one-off event on Tuesday 12 March 2030, for which people register, and one that repeats every Tuesday from the 5th. */
public class ViewsTest
	{
	/**
	 * Months are zero-based, as in java.util.Calendar, so month=2 is March.
	 */
	private static final String MARCH_2030 = "&day=1&month=2&year=2030";


	@BeforeAll
	static void addEvents()
		throws Exception
		{
		// The Recital's location id comes from a subselect on the new Aula row. The Rehearsal has
		// no location, which the location filter relies on. Equinox goes into the separate
		// holidays table.
		TestSite.sql("INSERT INTO locations (text) VALUES ('Aula');"
			+ "INSERT INTO events_events (date,repeat,event,category,start_time,end_time,locations_id,register_people) VALUES ('2030-03-12','never','Recital','Music','19:00','20:00',(SELECT id FROM locations WHERE text='Aula'),TRUE),('2030-03-05','every week','Rehearsal','Work','18:00','19:00',NULL,FALSE);"
			+ "INSERT INTO holidays_events (date,repeat,event) VALUES ('2030-03-20','never','Equinox')");
		}


	/**
	 * Counts matches by splitting on text, which is read as a regex. The -1 limit keeps trailing
	 * empty pieces, so "xRecital" splits into 2 pieces and counts 1.
	 */
	private static int count(String text, String html)
		{ return html.split(text, -1).length - 1; }


	@Test
	void booleanEventColumnReadsYesOrNo()
		throws Exception
		{
		// The provider is shared by all requests, so the column list it is given here is reset in
		// the finally block, or later tests would render only these two columns.
		EventProvider events = EventProvider.getInstance("Events", null);
		events.setEventColumns(new String[] {"event", "register_people"});
		try
			{
			// The boolean register_people column is rendered as "yes".
			assertTrue(get(null, "/Events?view=DAY&day=12&month=2&year=2030").contains("event: Recital<br />register people: yes"));
			}
		finally
			{
			events.setEventColumns(null);
			}
		}


	@Test
	void calendarOffTheMenuIsNotOffered()
		throws Exception
		{
		EventProvider rooms = EventProvider.getInstance("Rooms", null);
		// Hiding Rooms changes the shared provider, so it is shown again afterwards.
		rooms.setShowOnMenu(false);
		try
			{
			String page = get(null, "/");
			assertTrue(page.contains("calendar=Holidays"));
			assertFalse(page.contains("calendar=Rooms"));
			}
		finally
			{
			rooms.setShowOnMenu(true);
			}
		}


	@Test
	void categoryAndLocationFilterTheEvents()
		throws Exception
		{
		String work = get(null, "/Events?view=MONTH&category=Work" + MARCH_2030);
		// The Tuesdays from the 5th are the 5th, 12th, 19th and 26th, so Rehearsal appears 4 times
		// in March.
		assertEquals(4, count("Rehearsal", work));
		assertEquals(0, count("Recital", work));
		String aula = get(null, "/Events?view=MONTH&location=Aula" + MARCH_2030);
		// The Rehearsal has no location, so the Aula filter drops it.
		assertEquals(0, count("Rehearsal", aula));
		assertEquals(1, count("Recital", aula));
		}


	@Test
	void dayViewShowsTheDaysEvents()
		throws Exception
		{
		String day = get(null, "/Events?view=DAY&day=12&month=2&year=2030");
		assertEquals(1, count("Recital", day));
		assertEquals(1, count("Rehearsal", day));
		// "Re" matches both event names, so this checks that the 13th shows neither event.
		assertFalse(get(null, "/Events?view=DAY&day=13&month=2&year=2030").contains("Re"));
		}


	@Test
	void hasEventsFlagsTheLastDay()
		throws Exception
		{
		// The flags cover 1 to 12 March, one per day, so index 11 is the 12th (1 + 11).
		TestSite.s_page = request -> new CalendarState("Events", EventProvider.getInstance("Events", request.site), request).hasEvents(new GregorianCalendar(2030, Calendar.MARCH, 1), new GregorianCalendar(2030, Calendar.MARCH, 12), request)[11] ? "the 12th" : "not the 12th";
		assertEquals("the 12th", get(null, "/try"));
		}


	@Test
	void listAfterAFilterAnswers()
		{
		// If a view never answers, the test fails after ten seconds instead of blocking the run.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () ->
			{
			assertEquals(0, count("calendar_date", get(null, "/Events?view=LIST&category=Music&day=1&month=3&year=2030")));
			assertEquals(0, count("calendar_date", get(null, "/Events?view=LIST&location=Aula&day=1&month=3&year=2030")));
			});
		}


	@Test
	void listAfterARepeatingEventHasEndedAnswers()
		throws Exception
		{
		TestSite.sql("INSERT INTO events_events (date,repeat,end_date,event,category) VALUES ('2030-06-04','every week','2030-06-16','Ended series','Ended')");
		assertTimeoutPreemptively(Duration.ofSeconds(10), () ->
			{
			// From 12 June the next weekly date is the 18th, which is past the 16 June end date,
			// so nothing is listed.
			assertFalse(get(null, "/Events?view=LIST&category=Ended&day=12&month=5&year=2030").contains("Ended series"));
			String list = get(null, "/Events?view=LIST&category=Ended&day=1&month=5&year=2030");
			assertTrue(list.contains("Tuesday, June 4"));
			assertEquals(1, count("Ended series", list));
			});
		}


	@Test
	void listViewListsTheComingEvents()
		throws Exception
		{
		String list = get(null, "/Events?view=LIST&day=12&month=2&year=2030");
		assertTrue(list.contains("Tuesday, March 12"));
		// Both events fall on the 12th, and Rehearsal starts at 18:00, before Recital at 19:00.
		assertTrue(list.indexOf("Rehearsal") < list.indexOf("Recital"));
		}


	@Test
	void menuSwitchesTheCalendar()
		throws Exception
		{
		HttpClient client = TestSite.newClient();
		assertTrue(get(client, null, "/").contains(">Events <span class=\"caret\">"));
		// %3A encodes ':', so this sets the session attribute calendars:calendar to Holidays.
		post(client, null, "/db", "db_cmd=set_session_attribute&calendars%3Acalendar=Holidays");
		assertTrue(get(client, null, "/").contains(">Holidays <span class=\"caret\">"));
		}


	@Test
	void monthViewShowsOneOffAndRepeatingEvents()
		throws Exception
		{
		String month = get(null, "/Events?view=MONTH" + MARCH_2030);
		assertEquals(1, count("Recital", month));
		assertEquals(4, count("Rehearsal", month));
		// The 19:00 to 20:00 times are shown in 12-hour form, followed by the location.
		assertTrue(month.contains("7:00pm-8:00pm Aula"));
		String printable = get(null, "/Events?view=MONTH&printer_friendly=yes" + MARCH_2030);
		assertEquals(4, count("Rehearsal", printable));
		assertFalse(printable.contains("glyphicon"));
		}


	@Test
	void otherCalendarIsShownOverItWhenToggled()
		throws Exception
		{
		HttpClient client = TestSite.newClient();
		assertFalse(get(client, null, "/").contains("Equinox"));
		// The toggle answers with a script that reloads element c1 on the page.
		assertEquals("cal_go($('c1'))", post(client, null, "/Events", "toggle=Holidays&id=c1"));
		String month = get(client, null, "/Events?view=MONTH" + MARCH_2030);
		assertTrue(month.contains("Holidays Calendar</div>"));
		assertEquals(1, count("Equinox", month));
		}


	@Test
	void signedInPeopleGetTheEditHandler()
		throws Exception
		{
		// Only a signed-in user ("ann") gets the cal_edit click handler.
		assertTrue(get("ann", "/Events?view=MONTH" + MARCH_2030).contains("onclick=\"cal_edit(this,'Events','Events',"));
		assertFalse(get(null, "/Events?view=MONTH" + MARCH_2030).contains("cal_edit(this"));
		}


	@Test
	void splitWeekWithoutLocatedEventsShowsItsEvents()
		throws Exception
		{
		HttpClient client = TestSite.newClient();
		// The /try page turns on split-by-location in this client's session state for Events, so
		// the week view that follows is split.
		TestSite.s_page = request -> ((CalendarState)request.getOrCreateState(CalendarState.class, "Events")).setSplitByLocation(true).getName();
		get(client, null, "/try");
		// In the week of the 19th only the Rehearsal, which has no location, falls due. It must
		// still appear exactly once.
		assertEquals(1, count("Rehearsal", get(client, null, "/Events?view=WEEK&day=19&month=2&year=2030")));
		}


	@Test
	void weekViewShowsTheWeeksEvents()
		throws Exception
		{
		String week = get(null, "/Events?view=WEEK&day=12&month=2&year=2030");
		assertTrue(week.contains("Week 11"));
		assertEquals(1, count("Recital", week));
		assertEquals(1, count("Rehearsal", week));
		}
	}
