package web;

import java.time.LocalDate;
import java.util.Calendar;

public class Util
	{
	public static void appendTimeRange(Calendar start, Calendar end, StringBuilder s)
	// Append the times of day from start to end, e.g. "9:00am-10:30am", or the start alone when there is no end.
		{
		s.append(getTime(minuteOfDay(start), true));
		if (end != null)
			s.append('-').append(getTime(minuteOfDay(end), true));
		}


	public static void clearTime(Calendar c)
	// Set the time of day to midnight.
		{
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		}


	public static int dateCompare(Calendar c1, Calendar c2)
	// Compare the days only: negative, zero or positive as c1 is before, on or after c2's day.
		{ return Integer.signum(diffDays(c2, c1)); }


	public static String dateString(Calendar c)
	// Return the date as yyyy-MM-dd for SQL.
		{ return toLocalDate(c).toString(); }


	public static int diffDays(Calendar from, Calendar to)
	// Return the number of days from one date to the other, the time of day ignored.
		{ return (int)(toLocalDate(to).toEpochDay() - toLocalDate(from).toEpochDay()); }


	public static int diffMonths(Calendar from, Calendar to)
		{ return (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12 + to.get(Calendar.MONTH) - from.get(Calendar.MONTH); }


	public static int diffYears(Calendar from, Calendar to)
		{ return to.get(Calendar.YEAR) - from.get(Calendar.YEAR); }


	public static String getTime(int minute_of_day, boolean twelve_hour)
	// Return the time of day, e.g. 810 gives "1:30pm", or "13:30" without twelve_hour.
		{
		int hour = minute_of_day / 60 % 24;
		int minute = minute_of_day % 60;
		String time = (twelve_hour ? (hour + 11) % 12 + 1 : hour) + (minute < 10 ? ":0" : ":") + minute;
		if (twelve_hour)
			time += hour < 12 ? "am" : "pm";
		return time;
		}


	public static int indexOf(String[] strings, String string)
		{
		for (int i=0; i<strings.length; i++)
			if (strings[i].equals(string))
				return i;
		return -1;
		}


	public static int minuteOfDay(Calendar c)
		{ return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE); }


	public static boolean timeOverlaps(Calendar start1, Calendar end1, Calendar start2, Calendar end2)
	// Return true if the times of day overlap.  A missing end counts as 30 minutes after the start.
		{
		int s1 = minuteOfDay(start1);
		int s2 = minuteOfDay(start2);
		int e1 = end1 == null ? s1 + 30 : minuteOfDay(end1);
		int e2 = end2 == null ? s2 + 30 : minuteOfDay(end2);
		return s1 < e2 && s2 < e1;
		}


	private static LocalDate toLocalDate(Calendar c)
		{ return LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)); }
	}
