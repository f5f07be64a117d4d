package calendar;

import db.Request;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TreeSet;

import web.HTMLWriter;
import web.Util;

/**
 * Class for generating HTML for a calendar in month view
 * mode.  Calendars are generated static consisting of
 * dates and events within a month.
 */
public class MonthView extends CalendarView {

    private static final String[] s_dow_names = {"Sunday", "Monday", "Tuesday", "Wednesday", 
                                                 "Thursday", "Friday", "Saturday"};

    /**
     * Constructor.
     * @param name           Name to use as id for calendar HTML Objects
     * @param state          CalendarState encapsulating state of this calendar
     * @param request        Request object generating the page
     */
    public MonthView(String name, CalendarState state, Request request) {
        super(name, state, request);
    }

    /**
     * Builds the HTML representation of a particular day's
     * events.
     * @param events         Controlled events for the calendar
     * @param c              Current date under generation
     * @param request        Request generating this calendar
     * @return HTML of the day's events.
     */
    private String buildDayEvents(TreeSet<Event> events, Calendar c, Request request) {
        StringBuilder day_events = new StringBuilder();

        if (events.size() > 0) {
            Event event = events.first();
            while (event.occursOn(c)) {
                EventProvider event_provider = event.getEventProvider();
                day_events.append("<div class=\"event ");
                day_events.append(event_provider.getName().replace(' ', '_'));
                day_events.append("_event\"");
                String on_click = event_provider.getEventEditJS(event, request);
                StringBuilder style = new StringBuilder();
                if (on_click != null) {
                    day_events.append(" onclick=\"");
                    day_events.append(on_click);
                    day_events.append('\"');
                } else
                    style.append("cursor:auto;");
                String color = event.getColor();
                if (color != null)
                    if (m_printer_friendly)
                        style.append("border:black solid 1px;");
                    else {
                        style.append("background-color:");
                        style.append(color);
                    }
                if (style.length() > 0) {
                    day_events.append(" style=\"");
                    day_events.append(style);
                    day_events.append('\"');
                }
                day_events.append('>');
                if (event_provider != m_state.getMainEventProvider() && event_provider.showCheckBox()) {
                    day_events.append("<div class=\"other_calendar_label\">");
                    day_events.append(event_provider.getDisplayName());
                    day_events.append(" Calendar</div>");
                }
                event_provider.appendEvent(event, day_events, true, request);
                day_events.append("</div>");
                events.remove(event);
                if (events.size() == 0)
                    break;
                event = events.first();
            }
        }
        return day_events.toString();
    }

    /**
     * Helper method for write() which opens a row for a week of
     * the month whose first day is passed in via the date c.
     *
     * @param c Date whose week a row is being opened for.
     * @param request Request generating this calendar
     * @exception IOException On error writing to client
     */
    private void weekRowOpen(Calendar c, Request request) throws IOException {
        HTMLWriter writer = request.writer;

        writer.tagOpen("tr");
        if (allowViewSwitching()) {
            writer.write("<td>");
            writer.aOnClick(Integer.toString(c.get(Calendar.WEEK_OF_YEAR)),
                            "cal_go(c_(this),'" + buildWeekOffsetURL(c, 0, request).toString() + "&view=" + CalendarView.View.WEEK + "')");
            writer.write("</td>");
        }
    }

    /**
     * Renders the calendar as HTML to the HTMLWriter from the
     * request parameter
     * @param request Request to write HTML to
     */
    void write(Request request) throws IOException {
        Calendar c = m_state.newCalendar();
        EventProvider main_event_provider = m_state.getMainEventProvider();
        Calendar today = request.newCalendar();
        HTMLWriter writer = request.writer;

        c.set(Calendar.DAY_OF_MONTH, 1);
        Calendar next_month = (Calendar) c.clone();
        next_month.add(Calendar.MONTH, 1);
        boolean contains_today = Util.diffDays(c, today) >= 0 && Util.diffDays(today, next_month) > 0;

        writer.setAttribute("style", "margin:0 auto;width:100%;");
        int mark = writer.tagOpen("table");
        headRowOpen(request);
        writeMonthControl(c, request);
        writer.br();
        writeYearControl(c, request);
        if (!m_printer_friendly) {
            if (!contains_today) {
                writer.br();
                writer.aButtonOnClick("today", "cal_go(c_(this),'" + 
                        buildYearOffsetURL(today, 0, request).toString() + "')");
            }
        }
        headRowClose(request);
        writer.write("<tr><td colspan=\"2\" style=\"padding-top:5px\">");
        writer.write("<table border=\"1\" class=\"month_view\"><tr>");
        if (allowViewSwitching())
            writer.write("<td style=\"width:10px\"><font size=\"-1\">week</font></td>");
        for (int i = 0; i < 7; i++)
            writer.tag("th", s_dow_names[i]);
        writer.write("</tr>");
        /* pad out the first row with empty columns to align the first of the month with its DOW */
        int num_days = c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek();
        for (int i = 0; i < num_days; i++) {
            if (i == 0)
                weekRowOpen(c, request);
            writer.write("<td class=\"non_day\">&nbsp;</td>");
        }
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);
        
        TreeSet<Event> controlled_events = new TreeSet<Event>();
        TreeSet<String> control_categories = new TreeSet<String>();
        TreeSet<String> control_locations = new TreeSet<String>();
        m_state.addEvents(controlled_events, control_categories, control_locations, c, next_month, request);
        do {
            int day = c.get(Calendar.DAY_OF_MONTH);
            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                weekRowOpen(c, request);
            writer.write("<td class=\"");
            writer.write(main_event_provider.getDayCSSClass(c, today));
            writer.write("\" valign=\"top\" style=\"height:80px\"");
            String day_events = buildDayEvents(controlled_events, c, request);
            boolean show_add = !m_printer_friendly && main_event_provider.showAddButton(request) && 
                (!main_event_provider.oneEventPerDay() || day_events.length() == 0);
            if (show_add)
                writer.write(" onmouseout=\"$(this).getChildren('a').each(function(e){e.setStyle('visibility','hidden')})\""
                             + " onmouseover=\"$(this).getChildren('a').each(function(e){e.setStyle('visibility','visible')})\"");
            writer.write(">");
            if (show_add)
                writer.setAttribute("style", "visibility:hidden;float:right;")
                    .aButtonOnClick("add", "cal_add(this,'" +
                                    HTMLWriter.escapeJavascriptString(m_name) + "','" +
                                    HTMLWriter.escapeJavascriptString(main_event_provider.getDisplayName()) + "'," +
                                    month + "," + day + "," + year + ")");
            writer.write("<b>");
            if (allowViewSwitching())
                writer.aOnClick(Integer.toString(day), "cal_go(c_(this),'" + 
                                buildDayOffsetURL(c, 0, request).toString() + "&view=" + CalendarView.View.DAY + "\')");
            else
                writer.write(day);
            writer.write("</b>");
            if (day_events.length() > 0)
                writer.write(day_events);
            writer.write("</td>");
            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
                writer.tagClose();
            c.add(Calendar.DAY_OF_MONTH, 1);
        } while (month == c.get(Calendar.MONTH));
        /* if we added a day and it wasn't a Saturday, pad out the last row with empty columns to
         * align all the weeks properly
         */
        num_days = c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek();
        if (num_days > 0) {
            for (int i = 0; i < 7 - num_days; i++)
                writer.write("<td class=\"non_day\">&nbsp;</td>");
            writer.tagClose();
        }
        writer.write("</table></td></tr>");
        if (main_event_provider.m_events_table != null)
            writeControlsRow(control_categories, control_locations, request);
        writer.tagsCloseTo(mark);
    }

    /**
     * Writes the month and next/prior month buttons to the HTMLWriter
     * @param date Date of month being displayed, from request param
     * @param request Request generating this calendar
     */
    private void writeMonthControl(Calendar date, Request request) throws IOException {
        HTMLWriter writer = request.writer;

        if (!m_printer_friendly) {
            writer.write("<div class=\"btn-group\">");
            writer.setAttribute("style", "float:none");
            writer.buttonIconOnClick("arrow-left", "cal_go(c_(this),'" + 
                        buildMonthOffsetURL(date, -1, request).toString() + "')");
            writer.write("<button class=\"btn btn-default disabled_button\">");
        }
        writer.write("<h3 style=\"margin:0;\">");
        writer.write(new SimpleDateFormat("MMMMM").format(date.getTime()));
        writer.write("</h3>");
        if (!m_printer_friendly) {
            writer.write("</button>");
            writer.setAttribute("style", "float:none");
            writer.buttonIconOnClick("arrow-right", "cal_go(c_(this),'" + 
                        buildMonthOffsetURL(date, 1, request).toString() + "')");
            writer.write("</div>");
        }
    }

    /**
     * Writes the year and next/prior year buttons to the HTMLWriter
     * @param c Date of the year being displayed, from request param
     * @param request Request generating this calendar
     */
    private void writeYearControl(Calendar c, Request request) throws IOException {
        HTMLWriter writer = request.writer;

        if (!m_printer_friendly) {
            writer.write("<div class=\"btn-group\">");
            writer.setAttribute("style", "float:none");
            writer.buttonIconOnClick("arrow-left", "cal_go(c_(this),'" + 
                        buildYearOffsetURL(c, -1, request).toString() + "')");
            writer.write("<button class=\"btn btn-default disabled_button\">");
        }
        writer.write("<h4 style=\"margin:0;\">");
        writer.write(c.get(Calendar.YEAR));
        writer.write("</h4>");
        if (!m_printer_friendly) {
            writer.write("</button>");
            writer.setAttribute("style", "float:none");
            writer.buttonIconOnClick("arrow-right", "cal_go(c_(this),'" + 
                        buildYearOffsetURL(c, 1, request).toString() + "')");
            writer.write("</div>");
        }
    }
}
