/*
 * Posts insert, update and delete commands to the /db endpoint as the calendar's dialogs would,
 * and reads the results back from pages and the database. An accepted command answers with an
 * empty body and a refused one with its message, so each post is compared with "" or that message.
 * Several tests check who may add or edit: owners, holders of a role, administrators and users who
 * are not signed in.
 */
package calendar;

import static calendar.TestSite.get;
import static calendar.TestSite.post;
import static calendar.TestSite.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/* Events added, edited and deleted through the calendar's forms as their dialogs send them. */
public class FormsTest
	{
	/**
	 * Posts an insert to the named calendar with repeat fixed to never, followed by the caller's
	 * extra fields.
	 */
	private static String add(String user, String calendar, String fields)
		throws Exception
		{ return post(user, "/db", "db_cmd=insert&db_view_def=" + calendar + "&repeat=never&" + fields); }


	@Test
	void addEditAndDeleteAnEvent()
		throws Exception
		{
		// The add form turns the date parameter, given month first, into the ISO date shown in its
		// input.
		assertTrue(get("ann", "/Events?date=4/2/2031&db_mode=ADD_FORM").contains("id=\"date\" name=\"date\" value=\"2031-04-02\""));
		assertEquals("", add("ann", "Events", "date=2031-04-02&event=Picnic&start_time=12:00&category=Outdoors"));
		String id = query("SELECT id FROM events_events WHERE event='Picnic'");
		// The month view takes a zero-based month, so month=3 shows April, and it needs no
		// sign-in.
		assertTrue(get(null, "/Events?view=MONTH&day=1&month=3&year=2031").contains("Picnic"));
		assertTrue(get("ann", "/Events?db_mode=EDIT_FORM&db_key_value=" + id).contains("value=\"Picnic\""));
		assertEquals("", post("ann", "/db", "db_cmd=update&db_view_def=Events&db_key_value=" + id + "&event=Big+picnic"));
		// The update sent only event, so category keeps the value given at insert.
		assertEquals("Big picnic|Outdoors", query("SELECT event||'|'||category FROM events_events WHERE id=" + id));
		assertEquals("", post("ann", "/db", "db_cmd=delete&db_view_def=Events&db_key_value=" + id));
		assertNull(query("SELECT id FROM events_events WHERE id=" + id));
		}


	@Test
	void aLocationAddedToTheListCanBeChosen()
		throws Exception
		{
		assertEquals("", post("ann", "/db", "db_cmd=insert&db_view_def=locations&text=Pavilion"));
		assertTrue(get("ann", "/db?db_view_def=locations&db_mode=LIST").contains("Pavilion"));
		String location = query("SELECT id FROM locations WHERE text='Pavilion'");
		// The location added to the list appears as an option of the add form, with its id as the
		// value.
		assertTrue(get("ann", "/Events?date=4/3/2031&db_mode=ADD_FORM").contains("<option value=\"" + location + "\">Pavilion</option>"));
		assertEquals("", add("ann", "Events", "date=2031-04-03&event=Tea&locations_id=" + location));
		// The month view shows the location before the event text.
		assertTrue(get(null, "/Events?view=MONTH&day=1&month=3&year=2031").contains("Pavilion </span><br />&nbsp;&nbsp;Tea"));
		}


	@Test
	void anEventWithoutTextIsRefused()
		throws Exception
		{
		// A single space (event=+) counts as empty text.
		assertEquals("event is required.", add("ann", "Events", "date=2031-04-04&event=+"));
		assertEquals("You may not insert this event.", add(null, "Events", "date=2031-04-04&event=Gatecrash"));
		// Neither refused post stored a row for that day.
		assertNull(query("SELECT id FROM events_events WHERE date='2031-04-04'"));
		}


	@Test
	void onlyTheOwnerEditsAnOwnedEvent()
		throws Exception
		{
		assertEquals("", add("ann", "Holidays", "date=2031-05-01&event=May+Day"));
		String id = query("SELECT id FROM holidays_events WHERE event='May Day'");
		// Another user may not update an owned event, and their edit form lacks the db_cmd field
		// that would submit it.
		assertEquals("You may not update this event.", post("bob", "/db", "db_cmd=update&db_view_def=Holidays&db_key_value=" + id + "&event=Mine"));
		assertFalse(get("bob", "/Holidays?db_mode=EDIT_FORM&db_key_value=" + id).contains("db_cmd"));
		assertTrue(get("ann", "/Holidays?db_mode=EDIT_FORM&db_key_value=" + id).contains("<td>posted by</td><td>Ann Smith</td>"));
		assertEquals("", post("ann", "/db", "db_cmd=update&db_view_def=Holidays&db_key_value=" + id + "&event=Labour+Day"));
		assertEquals("Labour Day", query("SELECT event FROM holidays_events WHERE id=" + id));
		}


	@Test
	void onlyPeopleWithTheRoleAddAndEditRoomBookings()
		throws Exception
		{
		// Gives the second user the rooms role directly in user_roles.
		TestSite.sql("INSERT INTO user_roles (people_id,role) SELECT id,'rooms' FROM people WHERE user_name='bob'");
		assertEquals("You may not insert this event.", post("ann", "/db", "db_cmd=insert&db_view_def=Rooms&date=2031-05-02&event=Meeting"));
		assertEquals("", post("bob", "/db", "db_cmd=insert&db_view_def=Rooms&date=2031-05-02&event=Meeting&start_time=9:00&end_time=10:00"));
		String id = query("SELECT id FROM rooms_events WHERE event='Meeting'");
		assertFalse(get("ann", "/Rooms?db_mode=EDIT_FORM&db_key_value=" + id).contains("db_cmd"));
		// The week view offers the role holder the edit handler with the booking's id.
		assertTrue(get("bob", "/Rooms?view=WEEK&day=2&month=4&year=2031").contains("cal_edit(this,'Rooms','Rooms'," + id + ")"));
		// An administrator's edit form submits an update.
		assertTrue(get("admin", "/Rooms?db_mode=EDIT_FORM&db_key_value=" + id).contains("value=\"update\""));
		}


	@Test
	void peopleRegisterForAnEvent()
		throws Exception
		{
		assertEquals("", add("ann", "Events", "date=2031-04-05&event=Course&register_people=on"));
		String id = query("SELECT id FROM events_events WHERE event='Course'");
		String bob = query("SELECT id FROM people WHERE user_name='bob'");
		// The registration add form lists the other user as a person who can be registered.
		assertTrue(get("ann", "/db?db_view_def=Events_registrations&db_mode=ADD_FORM&events_events_id=" + id).contains("<option value=\"" + bob + "\">Bob Jones</option>"));
		assertEquals("", post("ann", "/db", "db_cmd=insert&db_view_def=Events_registrations&events_events_id=" + id + "&person=" + bob));
		// Registrations show in a condensed table inside the event's edit form.
		assertTrue(get("ann", "/Events?db_mode=EDIT_FORM&db_key_value=" + id).contains("<b>Registrations</b><br /><table class=\"table table-condensed\"><tr><td>Bob Jones</td>"));
		}


	@Test
	void remindersAreSeenByTheirOwnerAndAdministrators()
		throws Exception
		{
		assertEquals("", add("ann", "Events", "date=2031-04-06&event=Fair"));
		String id = query("SELECT id FROM events_events WHERE event='Fair'");
		// The reminder add form prefills the signed-in user's email.
		assertTrue(get("ann", "/db?db_view_def=Events_reminders&db_mode=ADD_FORM&events_events_id=" + id).contains("value=\"ann@localhost\""));
		assertEquals("", post("ann", "/db", "db_cmd=insert&db_view_def=Events_reminders&events_events_id=" + id + "&num_days=-1&note=Ann+note&email=ann@localhost"));
		assertEquals("", post("bob", "/db", "db_cmd=insert&db_view_def=Events_reminders&events_events_id=" + id + "&num_days=0&note=Bob+note&email=bob@localhost"));
		String form = get("ann", "/Events?db_mode=EDIT_FORM&db_key_value=" + id);
		assertTrue(form.contains("<td>Ann Smith</td><td>one day before</td>"));
		// Each user sees only their own reminders on the edit form, while the admin also sees the
		// other user's; num_days 0 shows as "on the day" and -1 as "one day before".
		assertFalse(form.contains("Bob Jones"));
		assertTrue(get("admin", "/Events?db_mode=EDIT_FORM&db_key_value=" + id).contains("<td>Bob Jones</td><td>on the day</td>"));
		}
	}
