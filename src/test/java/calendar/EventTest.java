/*
 * Checks Event's hasEndedBy and occursOn directly, on calendars built for days of one year, each
 * at 10:00.
 */
package calendar;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

/* The repeat rules that decide on which days an event is shown. */
public class EventTest
	{
	/**
	 * month is a zero-based Calendar constant.
	 */
	private static Calendar day(int month, int day)
		{ return new GregorianCalendar(2030, month, day, 10, 0); }


	@Test
	void endsAfterItsEndDateOrItsDay()
		{
		Event weekly = new Event(null, day(Calendar.MARCH, 5), "weekly").setRepeat("every week");
		weekly.m_end_date = day(Calendar.MARCH, 26).getTime();
		// The end date itself still counts and only the next day ends the event; a non-repeating
		// event ends the day after its own date.
		assertFalse(weekly.hasEndedBy(day(Calendar.MARCH, 26)));
		assertTrue(weekly.hasEndedBy(day(Calendar.MARCH, 27)));
		Event once = new Event(null, day(Calendar.MARCH, 5), "once");
		assertFalse(once.hasEndedBy(day(Calendar.MARCH, 5)));
		assertTrue(once.hasEndedBy(day(Calendar.MARCH, 6)));
		}


	@Test
	void repeatsOnTheDaysOfItsRule()
		{
		Event fortnightly = new Event(null, day(Calendar.MARCH, 5), "fortnightly").setRepeat("every other week");
		assertTrue(fortnightly.occursOn(day(Calendar.MARCH, 19)));
		// From the 5th, the 19th is two weeks on and matches, the 12th is one week on, and a day
		// before the start does not match.
		assertFalse(fortnightly.occursOn(day(Calendar.MARCH, 12)));
		assertFalse(fortnightly.occursOn(day(Calendar.FEBRUARY, 19)));
		Event second_tuesday = new Event(null, day(Calendar.MARCH, 12), "second Tuesday").setRepeat("every month (same week and day)");
		// Both days are Tuesdays, and the 9th is the second Tuesday of the next month; the 12th is
		// the same day of the month but not the same week and weekday.
		assertTrue(second_tuesday.occursOn(day(Calendar.APRIL, 9)));
		assertFalse(second_tuesday.occursOn(day(Calendar.APRIL, 12)));
		Event quarterly = new Event(null, day(Calendar.JANUARY, 31), "quarterly").setRepeat("every 3 months");
		// Every 3 months from the 31st matches the 31st a year later, but not the 31st two months
		// on.
		assertTrue(quarterly.occursOn(new GregorianCalendar(2031, Calendar.JANUARY, 31)));
		assertFalse(quarterly.occursOn(day(Calendar.MARCH, 31)));
		}
	}
