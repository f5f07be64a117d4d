package calendar;

import db.JDBCTable;
import db.Request;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.TreeSet;

import web.Dropdown;
import web.HTMLWriter;
import web.Select;
import web.URLStringBuilder;

/**
 * An abstract class for rendering a calendar in a web page in various styles.
 */
public abstract class CalendarView {
  /**
   * Specifies the supported styles of CalendarView.
   */
  public enum View {
    /**
     * The day view show appointments for a single day broken down by time, and optionally grouped by an additional
     * attribute like location.
     */
    DAY,
    
    /**
     * The list view shows appointments in a paged list.
     */
    LIST,
    
    /**
     * The month view shows appointments for and individual month in a traditional month grid.
     */
    MONTH,
    
    /**
     * The today view is a special for of day view that only shows today's appointments.
     */
    TODAY,
    
    /**
     * The week view is a special form of day view that shows appointments for a single week.
     */
    WEEK};
  
  private boolean m_allow_view_switching = true;
  
  /**
   * Defines the name of the component used to instantiate this CalendarView.
   */
  protected String m_name;
  
  /**
   * Indicates that the calendar should be rendered in a printer frindly form.
   */
  protected boolean m_printer_friendly;
  
  /**
   * Stores CalendarView display state data.
   */
  protected CalendarState m_state;
  
  /**
   * Caches state data needed and constructs the CalendarView object.  
   * @param name This should be set to the name of the component invoking the calendar.
   * @param state This should be set CalendarState object storing the state of this calendar instance.
   * @param request This should be set to the current servlet request.
   */
  CalendarView(String name, CalendarState state, Request request) {
    m_name = name;
    m_state = state;
    // When the calendar has a menu, the calendar last picked from the dropdown (stored in the
    // session by headRowOpen) replaces the requested one, and its own CalendarState is used.
    if (m_state.getMenu() != null) {
      name = (String)request.getSessionAttribute(m_state.getMenuName() + ":calendar");
      if (name != null && !m_name.equals(name)) {
        m_name = name;
        m_state = (CalendarState)request.getOrCreateState(CalendarState.class, m_name);
      }
    }
    // Runs after the swap above so the request parameters update whichever state is actually
    // displayed.
    m_state.readRequest(request);
    m_state.readOtherEventProvidersCookie(request);
    m_printer_friendly = "yes".equals(request.getParameter("printer_friendly"));
    String datehours = request.getCookieValue("datehours");
    // A change in the datehours cookie discards every cached CalendarState and the hours_adjust
    // attribute. The state passed in is then given request.newCalendar() as its date and stored
    // again.
    if (datehours != null && !datehours.equals(request.getSessionAttribute("datehours"))) {
      request.setSessionAttribute("datehours", datehours);
      request.removeSessionAttributes("CalendarState:");
      request.removeSessionAttribute("hours_adjust");
      state.setDate(request.newCalendar());
      // Must come after removeSessionAttributes, which would otherwise also delete this state.
      request.setSessionAttribute("CalendarState:" + state.getName(), state);
    }
  }
  
  /**
   * Indicates that the calendar style can be switched using the controls provided by the calendar.
   */
  protected boolean allowViewSwitching() {
    // All three must hold; printer-friendly mode always hides the view buttons.
    if (m_allow_view_switching && m_state.getMainEventProvider().allowViewSwitching() && !m_printer_friendly) return true;
    return false;
  }
  
  /**
   * Constructs a URL addressing a particular day, the specified number of days before or after a base date. 
   * @param base This should be set Java Calendar specifying the base date for the URL.
   * @param num_days This should be set to the number of days after the base date to go to.  It may be 0 to
   * indicate the base date should be used, negative to indicate a date before the base date.
   * @param request This should be set to the current servlet request.
   */
  protected URLStringBuilder buildDayOffsetURL(Calendar base, int num_days, Request request) {
    // Cloned so that add() does not move the caller's base date.
    Calendar offset_date = (Calendar)base.clone();
    offset_date.add(Calendar.DATE, num_days);
    URLStringBuilder url = newURL(request);
    url.set("day", offset_date.get(Calendar.DATE));
    // Calendar.MONTH is zero-based (January is 0), so every "month" URL value is zero-based;
    // cal_add adds 1 before building its m/d/y date.
    url.set("month", offset_date.get(Calendar.MONTH));
    url.set("year", offset_date.get(Calendar.YEAR));
    return url;
  }
  
  /**
   * Constructs a URL addressing a particular month, the specified number of months before or after a given date.
   * @param base This should be set Java Calendar specifying the base date for the URL.
   * @param num_months This should be set to the number of months after the base date to go to.  It may be 0 to
   * indicate the base date should be used, negative to indicate a month before the base date.
   * @param request This should be set to the current servlet request.
   */
  protected URLStringBuilder buildMonthOffsetURL(Calendar base, int num_months, Request request) {
    Calendar offset_date = (Calendar)base.clone();
    // Calendar.add clamps the day, so Jan 31 plus one month gives the last day of February; the
    // day is replaced by 1 below anyway.
    offset_date.add(Calendar.MONTH, num_months);
    URLStringBuilder url = newURL(request);
    url.set("day", "1");
    url.set("month", offset_date.get(Calendar.MONTH));
    url.set("year", offset_date.get(Calendar.YEAR));
    return url;
  }
  
  /**
   * Constructs a URL addressing a particular week, the specified number of weeks before or after a given date.
   * @param base This should be set Java Calendar specifying the base date for the URL.
   * @param num_weeks This should be set to the number of weeks after the base date to go to.  It may be 0 to
   * indicate the base date should be used, negative to indicate a week before the base date.
   * @param request This should be set to the current servlet request.
   */
  protected URLStringBuilder buildWeekOffsetURL(Calendar base, int num_weeks, Request request) {
    Calendar offset_date = (Calendar)base.clone();
    offset_date.add(Calendar.DATE, num_weeks * 7);
    URLStringBuilder url = newURL(request);
    // Steps back to the Sunday of the week, since DAY_OF_WEEK is 1 for Sunday. A Wednesday the
    // 10th has DAY_OF_WEEK 4, so the URL day is 10 - 3 = 7.
    url.set("day", offset_date.get(Calendar.DATE) - (offset_date.get(Calendar.DAY_OF_WEEK) - 1));
    url.set("month", offset_date.get(Calendar.MONTH));
    url.set("year", offset_date.get(Calendar.YEAR));
    return url;
  }
  
  /**
   * Constructs a URL addressing a particular year, the specified number of years before or after a given date.
   * @param base This should be set Java Calendar specifying the base date for the URL.
   * @param num_years This should be set to the number of years after the base date to go to.  It may be 0 to
   * indicate the base date should be used, negative to indicate a year before the base date.
   * @param request This should be set to the current servlet request.
   */
  protected URLStringBuilder buildYearOffsetURL(Calendar base, int num_years, Request request) {
    Calendar offset_date = (Calendar)base.clone();
    offset_date.add(Calendar.YEAR, num_years);
    URLStringBuilder url = newURL(request);
    url.set("day", "1");
    url.set("month", offset_date.get(Calendar.MONTH));
    url.set("year", offset_date.get(Calendar.YEAR));
    return url;
  }
  
  /**
   * Constructs the HTML close of the calendar control row above the main grid.
   */
  protected void headRowClose(Request request) throws IOException {
    HTMLWriter writer = request.writer;
    writer.write("</div></td></tr>");
  }
  
  /**
   * Constructs HTML tags opening the calendar control row above the main grid.
   */
  protected void headRowOpen(Request request) throws IOException {
    HTMLWriter writer = request.writer;
    writer.write("<tr><td colspan=\"2\" align=\"center\">");
    String[] menu_calendars = m_state.getMenu();
    if (menu_calendars != null && !m_printer_friendly) {
      String session_attribute_name = m_state.getMenuName() + ":calendar";
      String current_calendar = (String)request.getSessionAttribute(session_attribute_name);
      // With nothing chosen yet the first menu entry is current, so the menu must not be empty.
      if (current_calendar == null) current_calendar = menu_calendars[0];
      writer.setAttribute("style", "float:left;text-align:left;");
      Dropdown dropdown = new Dropdown(EventProvider.getInstance(current_calendar, request.site).getDisplayName(), null, writer).open();
      String encoded_calendar;
      String crumb;
      for (String calendar : menu_calendars) {
        // The current calendar is the dropdown's label, so it is left out of the list; null
        // entries are skipped.
        if (calendar != null && !calendar.equals(current_calendar)) {
          encoded_calendar = HTMLWriter.escapeJavascriptString(calendar);
          // The crumb is the lowercased name with " calendar" appended unless already present,
          // e.g. "Rooms" becomes "rooms calendar".
          crumb = encoded_calendar.toLowerCase();
          if (!crumb.endsWith("calendar")) crumb += " calendar";
          dropdown.aOnClick(
            EventProvider.getInstance(calendar, request.site).getDisplayName(),
              "c_(this).setCrumb('" + crumb + "');" +
              "var c=c_(this);" +
              "XHR_post('" + request.getContext() + "/db'," +
                "'db_cmd=set_session_attribute&" + URLEncoder.encode(session_attribute_name, "UTF-8") + "=" + URLEncoder.encode(encoded_calendar, "UTF-8") + "',"+
                "function(t){"+
                  "cal_go(c,context+'/" + URLEncoder.encode(encoded_calendar, "UTF-8") + "')" +
                "}" +
              ")");
        }
      }
      dropdown.close();
    }
    if (allowViewSwitching()) {
      writer.write("<div style=\"float:right;\" class=\"btn-group\">");
      View view = m_state.getView();
      // A null view is shown as month, matching the month fallback in getInstance.
      if (view == null || view == View.MONTH) {
        writer.setAttribute("class", "btn btn-default active");
        writer.aOnClick("month", null);
      }
      else {
        writer.setAttribute("class", "btn btn-default");
        // Appending "&view=" directly relies on newURL always setting "state", so the URL already
        // has a query string.
        writer.aOnClick("month", "cal_go(c_(this),'" + newURL(request).toString() + "&view=" + View.MONTH + "')");
      }
      if (view == View.WEEK) {
        writer.setAttribute("class", "btn btn-default active");
        writer.aOnClick("week", null);
      }
      else {
        writer.setAttribute("class", "btn btn-default");
        writer.aOnClick("week", "cal_go(c_(this),'" + newURL(request).toString() + "&view=" + View.WEEK + "')");
      }
      if (view == View.DAY) {
        writer.setAttribute("class", "btn btn-default active");
        writer.aOnClick("day", null);
      }
      else {
        writer.setAttribute("class", "btn btn-default");
        writer.aOnClick("day", "cal_go(c_(this),'" + newURL(request).toString() + "&view=" + View.DAY + "')");
      }
      if (view == View.LIST) {
        writer.setAttribute("class", "btn btn-default active");
        writer.aOnClick("list", null);
      }
      else {
        writer.setAttribute("class", "btn btn-default");
        writer.aOnClick("list", "cal_go(c_(this),'" + newURL(request).toString() + "&view=" + View.LIST + "')");
      }
      writer.write("</div>");
    }
    // This div, the td and the tr stay open; headRowClose must be called to close them.
    writer.write("<div style=\"display:inline-block;\">");
  }
  
  /**
   * Creates a new CalendarView object for named component configured with the state found in the current servlet session.
   * This is a conveince method for calling getInstance(String,String,View,Request) passing the same string for both name
   * and state name.
   * 
   * @param name This should be set tothe name of the calling component.
   * @param default_view This should be set to the default style for the Calendar view.
   * @param request This should be set to the current servlet request.
   */
  public static CalendarView getInstance(String name, View default_view, Request request) {
    return getInstance(name, name, default_view, request);
  }
  
  /**
   * Creates a new CalendarView object for named component configured with the state found in the current servlet session.
   *
   * @param name This should be set tothe name of the calling component.
   * @param state_name This should be set to the name of the CalendarState object holding the state of the CalendarView.
   * @param default_view This should be set to the default style for the Calendar view.
   * @param request This should be set to the current servlet request.
   */
  public static CalendarView getInstance(String name, String state_name, View default_view, Request request) {
    CalendarState state = (CalendarState)request.getOrCreateState(CalendarState.class, state_name);
    state.readRequest(request);
    View view = state.getView();
    // The default is saved in the state so later requests keep the same view without passing it
    // again.
    if (view == null) {
      view = default_view;
      state.setView(default_view);
    }
    // Any view not listed here, including a null default_view, falls through to MonthView. TODAY
    // differs from DAY only in the boolean passed to DaysView.
    if (view == View.LIST) return new ListView(name, state, request);
    if (view == View.DAY) return new DaysView(name, 1, true, state, request);
    if (view == View.TODAY) return new DaysView(name, 1, false, state, request);
    if (view == View.WEEK) return new DaysView(name, 7, true, state, request);
    // else view == View.MONTH
    return new MonthView(name, state, request);
  }
  
  /**
   * Constructs a new URLStringBuilder for the calendar configured.
   * @param request This should be set to the current servlet request.
   */
  private URLStringBuilder newURL(Request request) {
    // Every generated URL names the state so the next request finds this same CalendarState in the
    // session.
    return new URLStringBuilder(request.getContext() + "/" + m_name).set("state", m_state.getName());
  }
  
  /**
   * Specifies whether or not the calendar style can be switched using the controls provided by the calendar.
   * @param allow_view_switching This should be set to true to allow the style to be switched between day week and month,
   * and false to prevent the switching.
   */
  public CalendarView setAllowViewSwitching(boolean allow_view_switching) {
    m_allow_view_switching = allow_view_switching;
    return this;
  }

  /**
   * Sets the current date to be viewed in the calendar.
   * @param date This should be set to a Java Calendar containing the date to be viewed.
   */
  public CalendarView setDate(Calendar date) {
    m_state.setDate(date);
    return this;
  }
  
  /**
   * Enables printer friendly mode
   * @param printer_friendly This should be set to true to anble printer friendly mode, and false to disable printer friendly mode.
   */
  public CalendarView setPrinterFriendly(boolean printer_friendly) {
    m_printer_friendly = printer_friendly;
    return this;
  }
  
  /**
   * Indicates whether or not the Calendar should be split by location.
   * @param split_by_location This should be set true to split the Calendar by location, and false otherwise.
   */
  public CalendarView setSplitByLocation(boolean split_by_location) {
    m_state.setSplitByLocation(split_by_location);
    return this;
  }
  
  /**
   * Callback to be implemented by derived classes to render of the calendar in the specific style.
   */
  abstract void write(Request request) throws IOException;
  
  /**
   * Used to render the Calendar as an HTML component.
   */
  public void writeComponent(Request request) throws IOException {
    HTMLWriter writer = request.writer;
    writer.scriptOpen();
    writer.javascriptFunction("cal_go", "c,u",
      "c.replace(u);" +
      "if(top.select_location)top.select_location();" +
      "if(top.select_category)top.select_category();");
    // m is the zero-based month from the URLs, so m+1 gives the 1-based month for the date
    // parameter.
    writer.javascriptFunction("cal_add", "e,n,dn,m,d,y", "new Dialog({cancel:true,component:true,ok:{text:'add'},title:'Add '+dn+' Event',url:context+'/'+n+'?date='+(m+1)+'/'+d+'/'+y+'&db_mode=" + db.View.Mode.ADD_FORM + "',owner:c_(e),width:'auto'});");
    writer.javascriptFunction("cal_edit", "e,n,dn,i", "new Dialog({cancel:true,component:true,ok:{text:'save'},title:'Edit '+dn+' Event',url:context+'/'+n+'?db_key_value='+i+'&db_mode=" + db.View.Mode.EDIT_FORM + "',owner:c_(e),width:'auto'});");
    writer.scriptClose();
    writer.setAttribute("class","calendar_component");
    String id = writer.componentOpen(newURL(request).toString(), null);
    write(request);
    writer.tagClose();
    // The edit dialog is opened only for a signed-in user.
    if (request.getUser() != null) {
      String cal_edit = request.getParameter("cal_edit");
      if (cal_edit != null) {
        // cal_edit holds a quoted calendar name followed by a comma and the event key
        int last_comma = cal_edit.lastIndexOf(',');
        // Strips the quote at each end of the name. For "'Events',42", last_comma is 8 and
        // substring(1, 7) gives "Events". lastIndexOf lets the name itself contain commas. Input
        // without a comma makes the substring call throw.
        String calendar_name = cal_edit.substring(1, last_comma - 1);
        // Makes the edited event's calendar the selected menu entry, as the dropdown does.
        request.setSessionAttribute(m_state.getMenuName() + ":calendar", calendar_name);
        // The event key is everything after the last comma, with surrounding spaces trimmed.
        writer.javascript("cal_edit($('" + id + "'),'" + HTMLWriter.escapeJavascriptString(calendar_name) + "','" + HTMLWriter.escapeJavascriptString(EventProvider.getInstance(calendar_name, request.site).getDisplayName()) + "','" + HTMLWriter.escapeJavascriptString(cal_edit.substring(last_comma + 1).trim()) + "')");
      }
    }
  }
  
  /**
   * Constructs the HTML for rendering the calendar options above and below the main calendar grid.
   */
  protected void writeControlsRow(TreeSet<String> categories, TreeSet<String> locations, Request request) throws IOException {
    String table_name = m_state.getMainEventProvider().m_events_table;
    JDBCTable table = request.db.getTable(table_name);
    HTMLWriter writer = request.writer;
    writer.write("<tr><td class=\"calendar_foot\">");
    if (!m_printer_friendly) {
      // The category filter appears only when the events table has a "category" column.
      if (table.getColumn("category") != null) {
        writer.hiddenInput("name", m_name);
        Select select = new Select("category", categories.toArray(new String[categories.size()]));
        select.addFirstOption("All", "All");
        select.setSelectedOption(m_state.getCategory(), m_state.getCategory());
        select.setSelectFuncName("select_category");
        writer.write("View categories: ");
        select.setOnChange("cal_go(c_(this),'" + newURL(request).toString() + "&category='+encodeURIComponent(this.options[this.selectedIndex].text))");
        select.write(request);
        writer.space();
      }
      // The location filter appears only when the main provider reports locations.
      if (m_state.getMainEventProvider().getLocations() != null) {
        writer.hiddenInput("name", m_name);
        Select select = new Select("location", locations.toArray(new String[locations.size()]));
        select.addFirstOption("All", "All");
        select.setSelectedOption(m_state.getLocation(), m_state.getLocation());
        select.setSelectFuncName("select_location");
        writer.write("View locations: ");
        select.setOnChange("cal_go(c_(this),'" + newURL(request).toString() + "&location='+encodeURIComponent(this.options[this.selectedIndex].text))");
        select.write(request);
        writer.space();
      }
      if (m_state.hasOtherEventProviders()) {
        writer.write("<div class=\"form-inline\" style=\"padding-top:5px;\">Overlap other calendars: ");
        m_state.writeOtherEventProviderCheckBoxes(m_name, request);
        writer.write("</div>");
      }
    }
    // Called in printer-friendly mode too; the provider receives the flag and decides what to
    // write.
    m_state.getMainEventProvider().writeControls(m_printer_friendly, request);
    writer.write("</td><td align=\"right\" style=\"padding:2px\" valign=\"top\">");
    if (!m_printer_friendly) {
      URLStringBuilder url = newURL(request);
      url.set("printer_friendly", "yes");
      writer.setAttribute("title", "calendar for printing");
      // The printer-friendly URL sets printer_friendly=yes, the only value the constructor accepts
      // as true.
      writer.buttonIconOnClick("print", "window.open('" + url.toString() + "','','')");
    }
    writer.write("</td></tr>");
  }
  
}
