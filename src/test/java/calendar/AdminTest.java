/*
 * Runs the admin page's tasks over HTTP against the test site. Each test seeds rows with
 * TestSite.sql and posts a task as the admin user. It then checks the effect in the database, the
 * GreenMail mailbox or the written calendar file.
 */
package calendar;

import static calendar.TestSite.get;
import static calendar.TestSite.post;
import static calendar.TestSite.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/* The nightly reminders and the admin tasks, run from the admin page. */
public class AdminTest
	{
	@Test
	void dueRemindersAreMailed()
		throws Exception
		{
		// Two reminders with num_days 0: a one-off event today, and a weekly event that began
		// seven days ago, so both fall on today.
		TestSite.sql("INSERT INTO events_events (date,repeat,event) VALUES (current_date,'never','Dentist'),(current_date - 7,'every week','Yoga');"
			+ "INSERT INTO events_events_reminders (events_events_id,num_days,note,email,_owner_) SELECT id,0,'bring the card','ann@localhost',1 FROM events_events WHERE event IN ('Dentist','Yoga')");
		assertTrue(post("admin", "/admin", "task=nightly").contains("nightly done"));
		// Waits up to five seconds for both mails to reach the SMTP server that TestSite started.
		assertTrue(TestSite.s_green_mail.waitForIncomingEmail(5000, 2));
		StringBuilder mail = new StringBuilder();
		for (MimeMessage message : TestSite.s_green_mail.getReceivedMessages())
			mail.append(message.getSubject()).append(GreenMailUtil.getBody(message));
		assertTrue(mail.toString().contains("Events event reminderThis is a reminder that the event \"Dentist\" will occur today."));
		assertTrue(mail.toString().contains("\"Yoga\" will occur today."));
		// After mailing, the non-repeating event's reminder is deleted, while the weekly one is
		// kept and stamped with today as last_sent.
		assertNull(query("SELECT r.id FROM events_events_reminders r JOIN events_events e ON e.id=r.events_events_id WHERE event='Dentist'"));
		assertEquals("t", query("SELECT last_sent=current_date FROM events_events_reminders r JOIN events_events e ON e.id=r.events_events_id WHERE event='Yoga'"));
		}


	@Test
	void deleteEventsBeforeDeletesOldAndEndedEvents()
		throws Exception
		{
		// Old starts before the cutoff, and Ended repeats but its end date has passed; Newer
		// starts after the cutoff and Ongoing has no end date.
		TestSite.sql("INSERT INTO holidays_events (date,repeat,end_date,event) VALUES ('1999-01-01','never',NULL,'Old'),('2000-06-01','never',NULL,'Newer'),('1999-01-01','every year','1999-12-31','Ended'),('1999-01-01','every year',NULL,'Ongoing')");
		post("admin", "/admin", "task=Holidays.deleteEventsBefore&table=holidays_events&date=2000-01-01");
		assertEquals("Newer,Ongoing", query("SELECT string_agg(event,',' ORDER BY event) FROM holidays_events WHERE date<'2001-01-01'"));
		}


	@Test
	void listRemindersListsThem()
		throws Exception
		{
		TestSite.sql("INSERT INTO events_events (date,repeat,event) VALUES ('2032-01-01','never','Gala');"
			+ "INSERT INTO events_events_reminders (events_events_id,num_days,note,email,_owner_) SELECT id,-7,'order flowers','ann@localhost',1 FROM events_events WHERE event='Gala'");
		// Cells are note, event, repeat, an empty column, day offset, address and event date.
		assertTrue(post("admin", "/admin", "task=Events.listReminders").contains("<td>order flowers</td><td>Gala</td><td>never</td><td></td><td>-7</td><td>ann@localhost</td><td>2032-01-01</td>"));
		}


	@Test
	void onlyAdministratorsGetTheAdminPage()
		throws Exception
		{
		// A user without the admin role is refused, which send reports as "status 403".
		assertEquals("status 403", get("ann", "/admin"));
		assertTrue(get("admin", "/admin").contains("Events.writeICS"));
		}


	@Test
	void writeICSWritesTheRepeatRule()
		throws Exception
		{
		TestSite.sql("INSERT INTO holidays_events (date,repeat,event) VALUES ('2031-06-21','every 2 years','Solstice')");
		assertTrue(post("admin", "/admin", "task=Holidays.writeICS").contains("Holidays.writeICS done"));
		String ics = get(null, "/calendars/Holidays.ics");
		assertTrue(ics.startsWith("BEGIN:VCALENDAR\r\nPRODID:Holidays\r\n"));
		// The repeat "every 2 years" becomes FREQ=YEARLY with INTERVAL=2, after the all-day
		// DTSTART and the SUMMARY.
		assertTrue(ics.matches("(?s).*BEGIN:VEVENT\r\n[^E]*DTSTART;VALUE=DATE:20310621\r\nSUMMARY:Solstice\r\n.*RRULE:FREQ=YEARLY;INTERVAL=2\r\nEND:VEVENT.*"));
		}
	}
