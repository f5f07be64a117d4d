/*
 * Renders a calendar grid as an HTML table covering one day, or a Sunday-based run of days, with
 * optional navigation controls. write fetches the events for the range from the shared
 * CalendarState, buckets them per day with gather, and sizes the time axis with getMinuteBounds.
 * It then emits an all-day row and a timed row, where each timed event becomes an absolutely
 * positioned div scaled at one pixel per minute. Several helpers move the shared `from` Calendar
 * forward and then back, so the order of those steps matters.
 */
package calendar;

import db.Request;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import web.HTMLWriter;
import web.SelectOption;
import web.Table;
import web.Util;

public class DaysView extends CalendarView {
  /**
   * Number of day columns shown; 1 selects the single-day layout, any other value the week layout.
   */
  private int m_num_days;
  /**
   * When false, the header row, the day-name row and the trailing controls row are all left out.
   */
  private boolean m_write_controls;
  
  public DaysView(String name, int num_days, boolean write_controls, 
      CalendarState state, Request in) {
    super(name, state, in);
    m_num_days = num_days;
    m_write_controls = write_controls;
  }
  
  /**
   * Adds to day_events each event in events that occurs on the day of start, and returns true if
   * any of them has no start time. The end argument is not read.
   */
  private boolean gather(Calendar start, Calendar end, Set<Event> events, 
      List<Event> day_events) {
    Event event;
    boolean has_all_day_events = false;
    
    Iterator<Event> i = events.iterator();
    while (i.hasNext()) {
      event = i.next();
      if (event.occursOn(start)) {
        day_events.add(event);
        if (!event.hasStartTime())
          has_all_day_events = true;
      }
    }
    return has_all_day_events;
  }
  
  /**
   * Finds the earliest start minute and the latest end minute of the timed events, then widens
   * them to half-hour boundaries. Example: events 9:40–10:40 and 9:10–10:10 give 550 and 640,
   * which round to {540, 660}. With no timed events the result is {1440, 0}, and writeTimes then
   * prints nothing.
   */
  private int[] getMinuteBounds(Set<Event> events, Calendar start, 
      Calendar end) {
    Event event;
    Calendar event_end, event_start;
    int bound_start = 1440, bound_end = 0, event_start_minutes, 
        event_end_minutes, num_days, diff_days, minute_of_hour;
    
    Iterator<Event> i = events.iterator();
    while (i.hasNext()) {
      event = i.next();
      if (!event.hasStartTime())
        continue;
      num_days = 0;
      // The span is recomputed for each event, because start is moved forward while a day is
      // searched for.
      diff_days = Util.diffDays(start, end);
      // Walks forward to the first day in the range on which the event occurs, and only that day's
      // times are counted.
      for (int j = 0; j <= diff_days; j++) {
        if (event.occursOn(start)) {
          event_start = event.getStartDate();
          event_start_minutes = Util.minuteOfDay(event_start);
          if (event_start_minutes < bound_start)
            bound_start = event_start_minutes;
          event_end = event.getEndTime();
          if (event_end != null)
            event_end_minutes = Util.minuteOfDay(event_end);
          else
            event_end_minutes = event_start_minutes + 30;
          if (event_end_minutes > bound_end)
            bound_end = event_end_minutes;
          // Moves start back by the days it advanced, so the next event searches from the
          // beginning of the range.
          start.add(Calendar.DATE, -num_days);
          break;
        }
        else {
          start.add(Calendar.DATE, 1);
          num_days++;
        }
      }
    }
    
    // Rounds the start down to the half hour: 580 (9:40) loses 10 to become 570, and 550 (9:10)
    // loses 10 to become 540.
    minute_of_hour = bound_start % 60;
    if (minute_of_hour != 0)
      bound_start -= (minute_of_hour >= 30) ? minute_of_hour - 30 : minute_of_hour;
    
    // Rounds the end up to the half hour: 640 becomes 660 and 610 becomes 630, while a value
    // already on :30 is left unchanged.
    minute_of_hour = bound_end % 60;
    if (minute_of_hour != 0) {
      if (minute_of_hour > 30)
        bound_end += 60 - minute_of_hour;
      else if (minute_of_hour < 30)
        bound_end += 30 - minute_of_hour;
    }
    
    return new int[] {bound_start, bound_end};
  }
  
  /**
   * Emits the whole view. from is the state's current date, moved back to Sunday for multi-day
   * views; to is from plus m_num_days. The opening table mark lets tagsCloseTo close every tag
   * opened here, including any opened inside the helpers.
   */
  void write(Request in) throws IOException {
    int height, i, mark;
    int[] minute_bounds;
    Calendar today;
    Iterator<List<Event>> it;
    Calendar from = m_state.newCalendar();
    HTMLWriter out = in.writer;
    if (m_num_days != 1)
      from.add(Calendar.DATE, -(from.get(Calendar.DAY_OF_WEEK) - 1));
    Calendar to = (Calendar)from.clone();
    to.add(Calendar.DATE, m_num_days);
    
    // A TreeSet orders events by Event.compareTo, and events that compare equal are kept only
    // once.
    Set<Event> events = new TreeSet<Event>();
    TreeSet<String> categories = new TreeSet<String>();
    TreeSet<String> locations = new TreeSet<String>();
    m_state.addEvents(events, categories, locations, from, to, in);
    
    List<Event> day_events;
    List<List<Event>> days_events = new ArrayList<List<Event>>();
    boolean has_all_day_events = false;
    if (events.size() > 0) {
      // Builds one list per displayed day, in column order, then rewinds from so later steps start
      // at the first day again.
      for (i = 0; i < m_num_days; i++) {
        day_events = new ArrayList<Event>();
        has_all_day_events |= gather(from, to, events, day_events);
        days_events.add(day_events);
        from.add(Calendar.DATE, 1);
      }
      from.add(Calendar.DATE, -m_num_days);
    }
    
    out.setAttribute("style", "margin:0 auto;");
    mark = out.tagOpen("table");
    
    if (m_write_controls) {
      headRowOpen(in);
      if (m_num_days == 1)
        writeDayControl(from, in);
      else
        writeWeekControl(from, in);
      if (!m_printer_friendly) {
        today = in.newCalendar();
        i = Util.diffDays(from, today);
        // The Today button appears only when today is not among the shown days: any nonzero offset
        // in day view, or an offset outside 0..6 in week view.
        if (m_num_days == 1 ? i != 0 : i < 0 || i > 6) {
          out.br();
          out.aButtonOnClick("today", new StringBuilder("cal_go(c_(this),'").
              append(buildDayOffsetURL(today, 0, in).toString()).
              append("')").toString());
        }
      }
      headRowClose(in);
      // colspan 2 matches the two cells that the controls header row appears to span.
      out.write("<tr><td colspan=\"2\">");
    }
    else
      out.write("<tr><td>");
    
    if (events.size() > 0) {      
      // from is moved and then restored inside getMinuteBounds, and the grid height is one pixel
      // per minute.
      minute_bounds = getMinuteBounds(events, from, to);
      height = minute_bounds[1] - minute_bounds[0];
      
      Table table = new Table(out).addClass("days_view");
      
      // A day-name header row, with a blank corner cell above the time labels; each name links to
      // that day's single-day view unless the page is printer friendly.
      if (m_write_controls && m_num_days != 1) {
        table.td("&nbsp;");
        for (i = 0; i < m_num_days; i++) {
          out.setAttribute("style", "text-align:center");
          table.td();
          if (!m_printer_friendly)
            out.aOnClickOpen(new StringBuilder("cal_go(c_(this),'").
                append(buildDayOffsetURL(from, 0, in).toString()).append("&view=").
                append(View.DAY).append("')").toString());
          out.write(new SimpleDateFormat("EEEEE M/d/y").format(from.getTime()));
          if (!m_printer_friendly)
            out.tagClose();
          from.add(Calendar.DATE, 1);
        }
        // Restores from after the header loop advanced it once per column.
        from.add(Calendar.DATE, -m_num_days);
      }
      
      // The all-day row is written only if some day has an event without a start time. It has one
      // cell per day, and empty days get a non-breaking space.
      if (has_all_day_events) {
        table.tr();
        out.setAttribute("style", "text-align:right;padding-right:5px;");
        table.td("all day");
        it = days_events.iterator();
        while (it.hasNext()) {
          day_events = it.next();
          out.setAttribute("valign", "top");
          out.setAttribute("class", "all_day");
          table.td();
          writeAllDayEvents(day_events, in);
        }
      }
      
      table.tr();
      out.setAttribute("valign", "top");
      table.td();
      writeTimes(minute_bounds[0], minute_bounds[1], height, out);
      
      it = days_events.iterator();
      while (it.hasNext()) {
        day_events = it.next();
        out.setAttribute("valign", "top");
        table.td();
        // Columns are 300px wide in day view and 150px in week view. The location list is passed
        // only when the state splits events by location.
        writeDayEvents(day_events, minute_bounds[0], minute_bounds[1], height, 
            m_num_days == 1 ? 300 : 150, m_state.splitByLocation() ?
            new ArrayList<String>(locations) : null, in);
      }
      
      table.close();
    }
    out.write("</td></tr>");
    
    if (m_write_controls)
      writeControlsRow(categories, locations, in);
    
    out.tagsCloseTo(mark);
  }
  
  /**
   * Writes the untimed events of one day, or a non-breaking space if there are none, so the table
   * cell is not empty.
   */
  private void writeAllDayEvents(List<Event> events, Request in) throws IOException {
    boolean at_least_one = false;
    
    Iterator<Event> it = events.iterator();
    while (it.hasNext()) {
      Event event = it.next();
      if (!event.hasStartTime()) {
        event.write(false, in);
        at_least_one = true;
      }
    }
    
    if (!at_least_one)
      in.writer.nbsp();
  }
  
  /**
   * Long-format date flanked by previous-day and next-day arrow buttons (offsets -1 and +1). The
   * arrows are omitted in printer-friendly output.
   */
  private void writeDayControl(Calendar calendar, Request in) throws IOException {
    HTMLWriter out = in.writer;
    if (!m_printer_friendly) {
      out.setAttribute("style", "margin-bottom:15px;");
      out.buttonIconOnClick("arrow-left", new StringBuilder("cal_go(c_(this),'").
          append(buildDayOffsetURL(calendar, -1, in).toString()).append("')").toString());
      out.nbsp();
    }
    out.write("<font size=\"+2\">");
    out.write(DateFormat.getDateInstance(DateFormat.LONG).format(calendar.getTime()));
    out.write("</font>");
    
    if (!m_printer_friendly) {
      out.nbsp();
      out.setAttribute("style", "margin-bottom:15px;");
      out.buttonIconOnClick("arrow-right", new StringBuilder("cal_go(c_(this),'").
          append(buildDayOffsetURL(calendar, 1, in).toString()).append("')").toString());
    }
  }
  
  /**
   * Draws one day column as a relative box, box_width wide and height pixels tall, over a
   * background grid. Each timed event is placed with top equal to its start minute minus
   * start_minutes, and with a height of its length in minutes.
   */
  private void writeDayEvents(List<Event> events, int start_minutes, 
      int end_minutes, int height, int box_width, List<String> locations, 
      Request in) throws IOException {
    String js;
    StringBuilder s = new StringBuilder();
    HTMLWriter out = in.writer;
    out.write("<div style=\"position:relative;top:8px;width:");
    out.write(box_width);
    out.write("px;height:");
    out.write(height);
    out.write("px\">");
    writeDayGrid(start_minutes, end_minutes, box_width, out);
    
    int i, j, k, minutes;
    int num_columns = 0;
    int length;
    Event event, event2;
    int width = 0;
    
    // In location mode there is one column per known location, plus one shared column for timed
    // events that have no location.
    if (m_state.splitByLocation()) {
      num_columns = locations.size();
      for (i = 0; i < events.size(); i++) {
        event = events.get(i);
        if (event.hasStartTime() && event.getLocation() == null) {
          num_columns++;
          break;
        }
      }
      // A day with no located events and no timed event without a location has no columns.
      if (num_columns > 0)
        width = box_width / num_columns;
    }
    
    for (i = 0; i < events.size(); i++) {
      event = events.get(i);
      
      if (!event.hasStartTime())
        continue;
      
      minutes = Util.minuteOfDay(event.getStartDate());
      
      length = event.getLength();
      // getLength returns -1 without an end time, so such events are drawn 30 pixels high.
      if (length < 1)
        length = 30;
      
      if (!m_state.splitByLocation()) {
        // j counts overlapping events earlier in the list and k counts all overlapping events.
        // Example: three events that all overlap in a 150px box each get width 50, and the second
        // one (j=1) is placed at left 50. Events without a start time never count as overlapping.
        j = 0;
        k = 0;
        for (int l = 0; l < events.size(); l++) {
          if (l == i)
            continue;
          event2 = events.get(l);
          if (event.timeOverlaps(event2)) {
            if (l < i)
              j++;
            k++;
          }
        }
        
        width = box_width / (k + 1);
        // k is reused from here on as the event's left offset in pixels.
        k = j * width;
      }
      else {
        SelectOption location = event.getLocation();
        if (location == null)
          k = locations.size() * width;
        else
          k = locations.indexOf(event.getLocation().getText()) * width;
      }
      
      EventProvider event_provider = event.getEventProvider();
      
      out.write("<div class=\"event ");
      out.write(event_provider.getName().replace(' ', '_'));
      out.write("_event\"");
      
      js = event_provider.getEventEditJS(event, in);
      if (js != null) {
        out.write(" onclick=\"");
        out.write(js);
        out.write("\"");
      }
      
      out.write(" style=\"font-size:9pt;overflow:hidden;width:");
      // Subtracting 18 from the width and adding 5 to the left offset leaves a gap between
      // side-by-side events.
      out.write(width - 18);
      out.write("px;left:");
      out.write(k + 5);
      out.write("px;position:absolute;top:");
      out.write(minutes - start_minutes);
      out.write("px;background-color:");
      String color = event.getColor();
      out.write(color != null ? color : "#EEEEEE");
      out.write(";height:");
      out.write(length);
      out.write("px;");
      if (js != null)
        out.write("cursor:pointer;");
      // The full event text appears as a tooltip only when the box is too small to show all of it.
      out.write("\" " +
          "onmouseover=\"if($(this).isClipped())$(this).tooltip(this.innerHTML)\" " +
          "onmouseout=\"Element.hidePopups()\">");
      s.setLength(0);
      event.getEventProvider().appendEvent(event, s, false, in);
      out.write(s.toString());
      out.write("</div>");
    }
    out.write("</div>");
  }
  
  /**
   * Stacks bordered white cells, one per getDailyResolution minutes, from start_minutes up to
   * end_minutes, giving the background of a day column.
   */
  private void writeDayGrid(int start_minutes, int end_minutes, int box_width, 
      HTMLWriter out) throws IOException {
    for (int i = start_minutes; i < end_minutes; 
        i += m_state.getMainEventProvider().getDailyResolution())
      out.write("<div style=\"background-color:white;width:").write(box_width).
          write("px;height:").write(m_state.getMainEventProvider().
          getDailyResolution()).write("px;border:1px solid black;position:absolute;top:").
          write(i - start_minutes).write("px;\">&nbsp;</div>");
  }
  
  /**
   * Prints a time label at each resolution step and one more at the first step that reaches
   * end_minutes or goes past it. Example: 540 to 600 with resolution 30 labels 540, 570 and 600.
   * The extra 30px of height makes room for that last label.
   */
  private void writeTimes(int start_minutes, int end_minutes, int height, 
      HTMLWriter out) throws IOException {
    
    if (start_minutes >= end_minutes)
      return;
    
    int i = start_minutes;
    
    out.write("<div style=\"position:relative;width:80px;height:");
    out.write(height + 30);
    out.write("px\">");
    for (; i < end_minutes; 
        i += m_state.getMainEventProvider().getDailyResolution()) {
      out.write("<div style=\"text-align:right;width:80px;height:30px;" +
          "position:absolute;right:3px;top:");
      out.write(i - start_minutes);
      out.write("px\">");
      out.write(Util.getTime(i, true));
      out.write("</div>");
    }
    out.write("<div style=\"text-align:right;width:80px;height:30px;" +
        "position:absolute;right:3px;top:");
    out.write(i - start_minutes);
    out.write("px\">");
    out.write(Util.getTime(i, true));
    out.write("</div></div>");
  }
  
  /**
   * Shows "Week N" using the calendar's WEEK_OF_YEAR, with previous-week and next-week arrows
   * except in printer-friendly output.
   */
  private void writeWeekControl(Calendar calendar, Request in) throws IOException {
    HTMLWriter out = in.writer;
    if (!m_printer_friendly) {
      out.setAttribute("style", "margin-bottom:15px;");
      out.buttonIconOnClick("arrow-left", new StringBuilder("cal_go(c_(this),'").
          append(buildWeekOffsetURL(calendar, -1, in).toString()).append("')").toString());
      out.nbsp();
    }
    out.write("<font size=\"+2\">Week ");
    out.write(calendar.get(Calendar.WEEK_OF_YEAR));
    out.write("</font>");
    if (!m_printer_friendly) {
      out.nbsp();
      out.setAttribute("style", "margin-bottom:15px;");
      out.buttonIconOnClick("arrow-right", new StringBuilder("cal_go(c_(this),'").
          append(buildWeekOffsetURL(calendar, 1, in).toString()).append("')").toString());
    }
  }
}
