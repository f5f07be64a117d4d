package calendar;

import db.Request;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.SortedSet;
import java.util.TreeSet;

import web.HTMLWriter;
import web.Util;

/**
 * Class for generating HTML for a calendar in list view
 * mode.  Calendars are generated static consisting of
 * Dates and Events.
 */
public class ListView extends CalendarView {

    /**
     * Constructor.
     * @param name           Name to use as id for calendar HTML Objects
     * @param state          CalendarState encapsulating state of this calendar
     * @param request        Request object generating the page
     */
    public ListView(String name, CalendarState state, Request request) {
        super(name, state, request);
    }

    /**
     * Sets the maximum number of events that will be displayed in
     * list view
     * @param num_events     Maximum number
     * @return The calendar
     */
    public CalendarView setNumEvents(int num_events) {
        m_state.setListViewNumEvents(num_events);
        return this;
    }

    /**
     * Renders the calendar as HTML to the HTMLWriter from the
     * request parameter
     * @param request Request to write HTML to
     */
    void write(Request request) throws IOException {
        Calendar last_date = null;
        SortedSet<Event> controlled_events = new TreeSet<Event>();
        Calendar today = request.newCalendar();
        HTMLWriter writer = request.writer;

        writer.setAttribute("style", "margin:0 auto;width:100%;");
        writer.tagOpen("table");
        if (allowViewSwitching()) {
            headRowOpen(request);
            writer.write("<div style=\"height:40px;\">&nbsp;</div>");
            headRowClose(request);
        }
        m_state.addEvents(controlled_events, m_state.newCalendar(), m_state.getListViewNumEvents(), request);
        while (controlled_events.size() > 0) {
            Event event = controlled_events.first();
            if (last_date == null || Util.diffDays(last_date, event.getStartDate()) != 0) {
                if (last_date != null)
                    writer.write("</td></tr>");
                last_date = event.getStartDate();
                writer.write("<tr><td class=\"calendar_date\">");
                writeDateDOW(last_date, today, request);
                writer.write("</td></tr><tr><td class=\"calendar_events\">");
            }
            event.write(true, request);
            controlled_events.remove(event);
        }
        if (last_date != null)
            writer.write("</td></tr>");
        writer.tagClose();
    }

    /**
     * Writes a day of week and date string to the request's writer.
     * @param date    The date
     * @param today   Today's date, used to determine if a string "Today" or "Tomorrow" should
     * be drawn for the current days
     * @param request The request being processed
     */
    private static void writeDateDOW(Calendar date, Calendar today, Request request) throws IOException {
        long diff_days = Util.diffDays(today, date);
        if (diff_days == 0)
            request.writer.write("Today");
        else if (diff_days == 1)
            request.writer.write("Tomorrow");
        else
            request.writer.write(new SimpleDateFormat("EEEEE, MMMMM d").format(date.getTime()));
    }
}
