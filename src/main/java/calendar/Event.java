/*
 * Holds one calendar entry, which may repeat, built either directly or from a database row. It
 * records its start date and optional time, optional end time, repeat rule, location, color and
 * display text. occursOn decides which days the entry falls on, and timeOverlaps and getLength
 * support the side-by-side layout of a day column. compareTo gives the ordering used when events
 * are kept in sorted sets.
 */
package calendar;

import db.Options;
import db.Request;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;

import web.HTMLWriter;
import web.SelectOption;
import web.Util;

public class Event implements Cloneable, Comparable<Event> {
  private int m_id, m_owner;
  private String m_color;
  /**
   * End of the repeat range; it is read only for repeating events.
   */
  protected Date m_end_date;
  /**
   * Only the time of day from this value is used, in getLength and in overlap checks.
   */
  protected Calendar m_end_time;
  protected String m_event_text;
  private EventProvider m_event_provider;
  /**
   * Set only by setStartTime with a non-null time; events without it are treated as all-day.
   */
  private boolean m_has_start_time;
  private SelectOption m_location;
  protected String m_repeat;
  protected Calendar m_start;
  
  public Event(EventProvider event_provider, Calendar start, String event_text) {
    m_event_provider = event_provider;
    // The caller's Calendar is cloned, so changes made to it later do not move this event.
    m_start = (Calendar)start.clone();
    m_event_text = event_text;
  }
  
  public Event(EventProvider event_provider, ResultSet rs, 
      String event_columns[], Request in) {
    m_event_provider = event_provider;
    // The load step below fills in the date and time from the row.
    m_start = Calendar.getInstance();
    load(rs, event_columns, in);
  }
  
  /**
   * Only m_start gets its own copy, so calling setStartDate or setStartTime on the clone does not
   * change the original.
   */
  public Object clone() throws CloneNotSupportedException {
    Object clone = super.clone();
    ((Event)clone).m_start = (Calendar)m_start.clone();
    return clone;
  }
  
  /**
   * Orders events by start instant, then provider display name, then text (a null text sorts
   * first), then id. A zero result makes a TreeSet treat two events as one.
   */
  public int compareTo(Event event) {
    int relation;
    relation = m_start.compareTo(event.m_start);
    if (relation == 0)
      relation = m_event_provider.getDisplayName().compareTo(event.m_event_provider.getDisplayName());
    if (relation == 0) {
      if (m_event_text == null) {
        if (event.m_event_text != null)
          return -1;
      }
      else {
        if (event.m_event_text == null)
          return 1;
        relation = m_event_text.compareTo(event.m_event_text);
      }
    }
    if (relation == 0)
      relation = m_id - event.m_id;
    return relation;
  }
  
  public boolean equals(Object object) {
    if (!(object instanceof Event))
      return false;
    Event event = (Event)object;
    if (!m_start.equals(event.m_start))
      return false;
    if (m_event_text != null) {
      if (!m_event_text.equals(event.m_event_text))
        return false;
    }
    else if (event.m_event_text != null)
      return false;
    if (m_id != event.m_id)
      return false;
    return true;
  }
  
  public String getColor() {
    return m_color != null ? m_color : m_event_provider.getColor();
  }
  
  public Date getEndDate() {
    return m_end_date;
  }
  
  public Calendar getEndTime() {
    return m_end_time;
  }
  
  public EventProvider getEventProvider() {
    return m_event_provider;
  }
  
  public String getEventText() {
    return m_event_text;
  }
  
  public int getID() {
    return m_id;
  }
  
  /**
   * Minutes between the start time and the end time within the day, for example 9:00 to 10:30
   * gives 630 - 540 = 90. Returns -1 when there is no end time.
   */
  public int getLength() {
    if (m_end_time != null)
      return Util.minuteOfDay(m_end_time) - 
          Util.minuteOfDay(m_start);
    else
      return -1;
  }
  
  public SelectOption getLocation() {
    return m_location;
  }
  
  public int getOwner() {
    return m_owner;
  }
  
  public String getRepeat() {
    return m_repeat;
  }
  
  public Calendar getStartDate() {
    return m_start;
  }
  
  /**
   * A repeating event has ended once c is past its end date, and never ends if it has no end date.
   * A one-off event has ended once c is past its start date.
   */
  public boolean hasEndedBy(Calendar c) {
    if (isRepeating()) {
      if (m_end_date == null)
        return false;
      Calendar c2 = Calendar.getInstance();
      c2.setTime(m_end_date);
      if (Util.dateCompare(c, c2) > 0)
        return true;
    }
    else {
      if (Util.dateCompare(c, m_start) > 0)
        return true;
    }
    return false;
  }
  
  public boolean hasStartTime() {
    return m_has_start_time;
  }
  
  public boolean isRepeating() {
    if (m_repeat != null && !"never".equals(m_repeat))
      return true;
    return false;
  }
  
  /**
   * Copies known columns by name. Because "date" replaces the whole m_start instant, it must come
   * before "start_time" in the row for the time to survive. The location is taken from the column
   * named after the provider's locations table plus "_id". SQL errors are rethrown unchecked.
   */
  protected void load(ResultSet rs, String[] event_columns, Request in) {
    try {
      ResultSetMetaData rsmd = rs.getMetaData();
      String column;
      int i, n;
      n = rsmd.getColumnCount();
      for (i = 1; i <= n; i++) {
        column = rsmd.getColumnName(i);
        if (column.equals("color"))
          setColor(rs.getString(i));
        else if (column.equals("date"))
          m_start.setTime(rs.getDate(i));
        else if (column.equals("end_date"))
          m_end_date = rs.getDate(i);
        else if (column.equals("end_time"))
          setEndTime(rs.getTime(i));
        else if (column.equals("id"))
          m_id = rs.getInt(i);
        else if (column.equals("_owner_"))
          m_owner = rs.getInt(i);
        else if (column.equals("repeat"))
          m_repeat = rs.getString(i);
        else if (column.equals("start_time"))
          setStartTime(rs.getTime(i));
        else if (m_event_provider != null && 
            column.equals(m_event_provider.m_locations_table + "_id")) {
          Options locations = m_event_provider.getLocations();
          if (locations != null) {
            String location_id = rs.getString(i);
            if (location_id != null)
              m_location = locations.getOptionByValue(location_id);
          }
        }
      }
      setEventText(rs, event_columns, in);
    }
    catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * A one-off event occurs only on its own date. A repeating event never occurs before its start
   * date, and then matches by its repeat rule. Example: "every other week" matches 0, 14 or 28
   * days after the start. An unrecognized rule matches nothing, and the end date is not checked
   * here.
   */
  public boolean occursOn(Calendar c) {
    int relation = Util.dateCompare(c, m_start);
    if (m_repeat == null || m_repeat.equals("never"))
      if (relation == 0)
        return true;
      else
        return false;
    if (relation < 0)
      return false;
    if (m_repeat.equals("every day"))
      return true;
    if (m_repeat.equals("every week")) {
      if (c.get(Calendar.DAY_OF_WEEK) == m_start.get(Calendar.DAY_OF_WEEK))
        return true;
      else
        return false;
    }
    if (m_repeat.equals("every other week")) {
      if ((Util.diffDays(m_start, c) % 14) == 0)
        return true;
      else
        return false;
    }
    if (m_repeat.equals("every month (same week and day)")) {
      if (c.get(Calendar.DAY_OF_WEEK) == m_start.get(Calendar.DAY_OF_WEEK) && 
          c.get(Calendar.DAY_OF_WEEK_IN_MONTH) == 
          m_start.get(Calendar.DAY_OF_WEEK_IN_MONTH))
        return true;
      else
        return false;
    }
    if (m_repeat.equals("every month (same date)")) {
      if (c.get(Calendar.DAY_OF_MONTH) == m_start.get(Calendar.DAY_OF_MONTH))
        return true;
      else
        return false;
    }
    if (m_repeat.equals("every 2 months")) {
      if (c.get(Calendar.DAY_OF_MONTH) == m_start.get(Calendar.DAY_OF_MONTH) && 
          (Util.diffMonths(m_start, c) % 2) == 0)
        return true;
      else
        return false;
    }
    if (m_repeat.equals("every 3 months")) {
      if (c.get(Calendar.DAY_OF_MONTH) == m_start.get(Calendar.DAY_OF_MONTH) && 
          (Util.diffMonths(m_start, c) % 3) == 0)
        return true;
      else
        return false;
    }
    if (m_repeat.equals("every 4 months")) {
      if (c.get(Calendar.DAY_OF_MONTH) == m_start.get(Calendar.DAY_OF_MONTH) && 
          (Util.diffMonths(m_start, c) % 4) == 0)
        return true;
      else
        return false;
    }
    if (m_repeat.equals("every 6 months")) {
      if (c.get(Calendar.DAY_OF_MONTH) == m_start.get(Calendar.DAY_OF_MONTH) && 
          (Util.diffMonths(m_start, c) % 6) == 0)
        return true;
      else
        return false;
    }
    if (m_repeat.equals("every year")) {
      if (c.get(Calendar.MONTH) == m_start.get(Calendar.MONTH) && 
          c.get(Calendar.DAY_OF_MONTH) == m_start.get(Calendar.DAY_OF_MONTH))
        return true;
      else
        return false;
    }
    if (m_repeat.equals("every 2 years")) {
      if (c.get(Calendar.MONTH) == m_start.get(Calendar.MONTH) && 
          c.get(Calendar.DAY_OF_MONTH) == m_start.get(Calendar.DAY_OF_MONTH) && 
          Util.diffYears(m_start, c) % 2 == 0)
        return true;
      else
        return false;
    }
    return false;
  }
  
  public Event setColor(String color) {
    m_color = color;
    return this;
  }
  
  /**
   * A null time leaves any previous end time in place.
   */
  public Event setEndTime(Time end_time) {
    if (end_time != null) {
      m_end_time = Calendar.getInstance();
      m_end_time.setTime(end_time);
    }
    return this;
  }
  
  public Event setEventText(String event_text) {
    m_event_text = event_text;
    return this;
  }
  
  /**
   * Without event_columns the text is the "event" column as stored. Otherwise it builds one
   * "label: value" line per column, with underscores in the label turned into spaces, booleans
   * shown as yes/no, and values trimmed and HTML-escaped. Example: room_name = "A<1>" becomes
   * "room name: A&lt;1&gt;". A null value leaves only the label.
   */
  protected Event setEventText(ResultSet events, 
        String[] event_columns, Request in)
      throws SQLException {
    if (event_columns == null) {
      m_event_text = events.getString("event");
      return this;
    }
    
    ResultSetMetaData rsmd = events.getMetaData();
    StringBuilder s = new StringBuilder();
    String value;
    int i, index;
    for (i = 0; i < event_columns.length; i++) {
      if (i > 0)
        s.append("<br />");
      s.append(event_columns[i].replace('_', ' ')).append(": ");
      index = events.findColumn(event_columns[i]);
      // PostgreSQL's driver reports its boolean columns as BIT.
      if (rsmd.getColumnType(index) == Types.BOOLEAN || rsmd.getColumnType(index) == Types.BIT)
        s.append(events.getBoolean(index) ? "yes" : "no");
      else {
        value = events.getString(index);
        if (value != null)
          appendEscaped(s, value.trim());
      }
    }
    // Newlines left in the values become HTML line breaks.
    index = s.indexOf("\n");
    while (index != -1) {
      s.replace(index, index +1, "<br />");
      index = s.indexOf("\n");
    }
    m_event_text = s.toString();
    return this;
  }
  
  private static void appendEscaped(StringBuilder s, String value) {
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
      case '&': s.append("&amp;"); break;
      case '<': s.append("&lt;"); break;
      case '>': s.append("&gt;"); break;
      case '"': s.append("&quot;"); break;
      case '\'': s.append("&#39;"); break;
      default: s.append(c);
      }
    }
  }
  
  public Event setRepeat(String repeat) {
    m_repeat = repeat;
    return this;
  }
  
  /**
   * Moves the event to another day by copying only the year and day of year, so its time of day is
   * kept.
   */
  public Event setStartDate(Calendar start_date) {
    m_start.set(Calendar.YEAR, start_date.get(Calendar.YEAR));
    m_start.set(Calendar.DAY_OF_YEAR, start_date.get(Calendar.DAY_OF_YEAR));
    return this;
  }
  
  /**
   * Copies only the hour and minute onto the start, and marks the event as timed.
   */
  public Event setStartTime(Time start_time) {
    if (start_time != null) {
      Calendar c = Calendar.getInstance();
      c.setTime(start_time);
      m_start.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
      m_start.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
      m_has_start_time = true;
    }
    return this;
  }
  
  /**
   * An untimed event never overlaps. Null end times are passed through to Util.timeOverlaps as
   * they are.
   */
  public boolean timeOverlaps(Event event) {
    if (!event.m_has_start_time)
      return false;
    return Util.timeOverlaps(m_start, m_end_time, 
        event.m_start, event.m_end_time);
  }
  
  /**
   * Writes the event as a div whose class is the provider name with spaces replaced by
   * underscores. The div gets an onclick when the provider supplies edit JavaScript, and its
   * background color comes from getColor.
   */
  public void write(boolean show_time, Request in) throws IOException {
    StringBuilder s = new StringBuilder();
    HTMLWriter out = in.writer;
    out.setAttribute("class", "event " + 
        m_event_provider.getName().replace(' ', '_') + "_event");
    String on_click = m_event_provider.getEventEditJS(this, in);
    if (on_click != null)
      out.setAttribute("onclick", on_click);
    String color = getColor();
    if (color != null)
      out.setAttribute("style", "background-color:" + color);
    out.tagOpen("div");
    m_event_provider.appendEvent(this, s, show_time, in);
    out.write(s.toString());
    out.tagClose();
  }
}
