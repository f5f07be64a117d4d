/*
 * Stores one kind of dated event in its own database table and serves it to calendar views, edit
 * forms, iCalendar export and nightly email reminders. Setters and JSON fields must be set before
 * init, which uses them to choose the table's columns and to create or reshape the tables. init
 * then registers the instance in a static name-keyed map that getInstance reads. One-off events
 * are fetched by a date-range SQL query. Repeating events are fetched once and expanded day by day
 * in Java with Event.occursOn and hasEndedBy. Filter column pairs are added to every events query,
 * to the reminders query and, as hidden defaults, to the event form.
 */
package calendar;

import db.AccessPolicy;
import db.DBConnection;
import db.Form;
import db.JDBCColumn;
import db.JDBCTable;
import db.JSONField;
import db.Module;
import db.NameValuePairs;
import db.OneToMany;
import db.Options;
import db.Person;
import db.Query;
import db.RecordOwnerAccessPolicy;
import db.RelationshipDef;
import db.Request;
import db.RoleAccessPolicy;
import db.Roles;
import db.SelectRenderer;
import db.Site;
import db.View;
import db.ViewDef;
import db.ViewState;
import db.column.Column;
import db.column.ColumnBase;
import db.column.EmailColumn;
import db.column.LookupColumn;

import email.Mail;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.util.UidGenerator;

import web.AdminTask;
import web.HTMLWriter;
import web.SelectOption;
import web.Table;
import web.Util;

public class EventProvider extends Module
	{
	/**
	 * Registry keyed by m_name and shared by every instance in the JVM. add() fills it during
	 * init, and remove() takes a provider out. A second provider with the same name replaces the
	 * first.
	 */
	protected static Map<String,EventProvider> s_event_providers = new HashMap<String,EventProvider>();

	/**
	 * Stored values of the repeat column and the choices in its dropdown. The queries test for
	 * "never" to split one-off rows from repeating ones, and the form hides the end date row when
	 * index 0 is chosen. newVEvent matches these exact strings to build iCalendar rules, so
	 * renaming an entry affects stored data, queries and export.
	 */
	private static final String[] s_repeat_periods = {
		"never",
		"every day",
		"every week",
		"every other week",
		"every month (same week and day)",
		"every month (same date)",
		"every 2 months",
		"every 3 months",
		"every 4 months",
		"every 6 months",
		"every year",
		"every 2 years"
		};

	@JSONField
	private boolean m_support_reminders;

	@JSONField
	private String m_daily_start_time = "8:00";
	@JSONField
	private String m_daily_end_time = "17:30";
	@JSONField
	private int m_daily_resolution = 30;
	private boolean m_allow_view_switching;
	private boolean m_show_on_menu = true;
	private boolean m_show_check_box = true;
	@JSONField
	private String m_color;
	private AccessPolicy m_access_policy;

	/**
	 * The constructor derives this from the provider name, and setEventsTable can override it.
	 * init creates no tables when it is null.
	 */
	@JSONField
	protected String m_events_table;

	/**
	 * When set, init adds a link column to this table to the event definition. It is not read
	 * anywhere else here.
	 */
	private String m_one_table;

	@JSONField
	protected boolean m_events_have_event = true;
	@JSONField
	private boolean m_events_are_owned;
	@JSONField
	protected String m_locations_table;
	/**
	 * Built by init only when m_locations_table is set. newViewDef and both event queries test it
	 * for null to decide whether location filtering and the location column apply.
	 */
	protected Options m_locations;

	@JSONField
	private boolean m_events_have_start_time;
	@JSONField
	private boolean m_events_have_end_time;
	@JSONField
	private boolean m_events_have_color;
	@JSONField
	private boolean m_events_have_category;
	@JSONField
	private boolean m_events_can_repeat;

	@JSONField
	protected String m_role;
	/**
	 * Passed to the Event constructor in readEvent to choose which columns make up an event.
	 */
	protected String[] m_event_columns;
	protected boolean m_one_event_per_day;
	@JSONField
	protected boolean m_support_registrations;
	/**
	 * Flat list of alternating entries: index i is a column name and i+1 its value, as
	 * addFilterColumn appends them. Each value is pasted into SQL as written, so a text value must
	 * carry its own quotes.
	 */
	private List<String> m_filter_columns = new ArrayList<String>();
	/**
	 * Appended to the table definition in init after the built-in columns, so they must be added
	 * before init runs.
	 */
	private List<JDBCColumn> m_additional_columns = new ArrayList<JDBCColumn>();


	public EventProvider(String name)
		{
		super(name);
		// Example: "Staff Meetings!" loses its punctuation runs to give "Staff Meetings", is
		// lowercased, and has its space replaced, yielding "staff_meetings_events".
		m_events_table = name.replaceAll("\\p{Punct}+","").toLowerCase().replace(' ','_') + "_events";
		}


	protected static void add(EventProvider event_provider) { s_event_providers.put(event_provider.m_name, event_provider); }


	public void addAllEvents(ArrayList<Event> events, Request request)
	// Get all events (including repeating events).
		{
		// Repeating rows are returned once as stored and are not expanded into occurrences. No
		// category or location names are gathered.
		ResultSet rs = request.db.select("SELECT * FROM " + m_events_table);
		try
			{
			while (rs.next())
				events.add(readEvent(rs, null, null, request));
			rs.getStatement().close();
			}
		catch (SQLException e) { request.abort(e); }
		}


	public EventProvider addColumn(JDBCColumn column)
		{
		m_additional_columns.add(column);
		return this;
		}


	/**
	 * One-off rows come from selectEvents with no limit. Each day from `from` up to, but not
	 * including, `to` is then checked against every repeating event. Example: with from on a
	 * Monday and to on the following Monday, seven days are checked. Categories and locations
	 * collect the distinct names seen along the way.
	 */
	public void addEvents(Set<Event> events, Calendar from, Calendar to, CalendarState state, Set<String> categories, Set<String> locations, Request request)
	// Add the events between the given from and to dates, including the repeating events.
		{
		// Both bounds go through Util.clearTime before they build the date strings and drive the
		// day loop below.
		Util.clearTime(from);
		Util.clearTime(to);
		// A limit of 0 means no LIMIT and no ORDER BY in the query.
		ResultSet rs = selectEvents(from, to, 0, state, request);
		if (rs != null)
			try
				{
				while (rs.next())
					events.add(readEvent(rs, categories, locations, request));
				rs.getStatement().close();
				}
			catch (SQLException e) { throw new RuntimeException(e); }
		if (m_events_can_repeat)
			{
			List<Event> repeating_events = selectRepeatingEvents(from, to, state, categories, locations, request);
			if (repeating_events != null)
				{
				// Works on a copy so the caller's `from` is not advanced by the loop.
				Calendar c = (Calendar)from.clone();
				while (c.before(to))
					{
					addRepeatingEvents(events, repeating_events, c);
					c.add(Calendar.DAY_OF_MONTH, 1);
					}
				}
			}
		}


	/**
	 * Both the name and the value are used in SQL WHERE clauses exactly as given. The value is
	 * also the hidden default on the add form, so new events fall within the filtered set.
	 */
	public EventProvider addFilterColumn(String name, String value)
		{
		m_filter_columns.add(name);
		m_filter_columns.add(value);
		return this;
		}


	/**
	 * Each match is added as a clone with its repeat cleared and its start set to c. The added
	 * copy therefore behaves as a one-off on that day, while the repeating source stays unchanged
	 * for the following days.
	 */
	protected void addRepeatingEvents(Set<Event> events, List<Event> repeating_events, Calendar c)
	// Add the repeating events on the given date.
		{
		for (int i=0; i<repeating_events.size(); i++)
			{
			Event repeating_event = repeating_events.get(i);
			if (!repeating_event.hasEndedBy(c) && repeating_event.occursOn(c))
				{
				Event event;
				try { event = (Event)repeating_event.clone(); } catch (CloneNotSupportedException e) { throw new RuntimeException(e); }
				event.setRepeat(null);
				event.setStartDate(c);
				events.add(event);
				}
			}
		}


	public boolean allowViewSwitching()
		{ return m_allow_view_switching; }


	/**
	 * Writes an HTML fragment. When a time is shown or a location exists, a span holding the time
	 * range and location comes first, followed by a break and indent. Empty event text becomes
	 * &nbsp; so the entry still has visible content.
	 */
	public void appendEvent(Event event, StringBuilder s, boolean show_time, Request request)
	// Append the event to the calendar.
		{
		SelectOption location = event.getLocation();
		if ((show_time && event.hasStartTime()) || location != null)
			{
			s.append("<span class=\"calendar_time_location\">");
			if (show_time && event.hasStartTime())
				{
				Util.appendTimeRange(event.m_start, event.m_end_time, s);
				s.append(' ');
				}
			if (location != null)
				{
				s.append(location.getText());
				s.append(' ');
				}
			s.append("</span><br />&nbsp;&nbsp;");
			}
		String event_text = event.getEventText();
		if (event_text != null && event_text.length() > 0) s.append(event_text); else s.append("&nbsp;");
		}


	@AdminTask({"table","date"})
	public static void deleteEventsBefore(String events_table, String date, Request request)
	// Delete events before the given date.  This task is useful for cleaning up the table.
		{
		// The repeat test only applies when the table has a repeat column, which init adds only
		// for repeating providers.
		boolean supports_repeat = request.db.getTable(events_table).getColumn("repeat") != null;
		StringBuilder where = new StringBuilder();
		// With a repeat column the clause keeps one-off rows dated before `date` and repeating
		// rows whose end_date is before it. Repeating rows with a NULL end_date never match,
		// because a comparison with NULL is not true in SQL. The date string is inserted as given,
		// so it must be in a form the database compares with date columns.
		if (supports_repeat)
			where.append("(repeat='never' AND ");
		where.append("date<'");
		where.append(date);
		where.append("'");
		if (supports_repeat)
			{
			where.append(") OR (repeat<>'never' AND ");
			where.append("end_date<'");
			where.append(date);
			where.append("')");
			}
		request.db.delete(events_table, where.toString());
		}


	public AccessPolicy getAccessPolicy()
		{ return m_access_policy; }


	public String getColor()
		{ return m_color; }


	/**
	 * Example: "Meetings" gives "meetings calendar", while "Staff Calendar" becomes "staff
	 * calendar" with nothing appended.
	 */
	public String getCrumb()
	// Return the event type in lower case (usually the plural event type).
		{
		String crumb = m_name.toLowerCase();
		if (!crumb.endsWith("calendar"))
			crumb += " calendar";
		return crumb;
		}


	public String getDailyEndTime()
		{ return m_daily_end_time; }


	public int getDailyResolution()
		{ return m_daily_resolution; }


	public String getDailyStartTime()
		{ return m_daily_start_time; }


	public String getDayCSSClass(Calendar c, Calendar today)
		{
		// A difference of zero days marks the cell as today.
		if (Util.diffDays(c, today) == 0) return "today";
		return "day";
		}


	public String getEventCrumb()
	// Return the event type in lower case (usually the single event type).
		{
		return "event";
		}


	/**
	 * Returns null when nobody is logged in. It returns a cal_edit call when there is no access
	 * policy, the policy shows edit buttons, or the user is an administrator. Both names are
	 * escaped for a JavaScript string literal, and the event id is inserted as is.
	 */
	protected String getEventEditJS(Event event, Request request)
		{
		Person user = request.getUser();
		if (user == null) return null;
		if (m_access_policy == null || m_access_policy.showEditButtons(request) || user.isAdministrator())
			return "cal_edit(this,'" + HTMLWriter.escapeJavascriptString(m_name) + "','" + HTMLWriter.escapeJavascriptString(m_display_name) + "'," + event.getID() + ")";
		return null;
		}


	public static EventProvider getInstance(String name, Site site)
		{
		// Slashes are removed before lookup, so a name such as "/meetings/" finds the provider
		// registered as "meetings". A miss is logged with a stack trace and null is returned, so
		// callers must handle null.
		EventProvider event_provider = s_event_providers.get(name.replaceAll("/", ""));
		if (event_provider == null)
			{
			site.log("event provider \"" + name + "\" not found in EventProvider.getInstance()");
			new Throwable().printStackTrace(System.out);
			}
		return event_provider;
		}


	public Options getLocations()
		{ return m_locations; }


	@Override
	public boolean handleRequest(Request request)
	// Handle all the requests to this event provider.
		throws IOException
		{
		// The superclass gets first claim on the request.
		if (super.handleRequest(request)) return true;
		String toggle = request.getParameter("toggle");
		// A toggle request only updates the calendar state from the request parameters. It then
		// replies with a script that re-shows the element with the given id, or passes null when
		// no id is given.
		if (toggle != null)
			{
			CalendarState state = (CalendarState)request.getOrCreateState(CalendarState.class, m_name);
			state.readRequest(request);
			String id = request.getParameter("id");
			request.writer.write("cal_go($('" + (id == null ? "null" : HTMLWriter.escapeJavascriptString(id)) + "'))");
			return true;
			}
		// A "state" parameter lets the request work with a state object other than the provider's
		// own.
		String state_name = request.getParameter("state");
		if (state_name == null) state_name = m_name;
		CalendarState state = (CalendarState)request.getOrCreateState(CalendarState.class, state_name);
		View.Mode mode = request.getEnum("db_mode", View.Mode.class);
		// List mode or no mode writes the calendar. Any other mode writes the event form through
		// the provider that the state returns for m_name.
		if (mode == null || mode == View.Mode.LIST)
			CalendarView.getInstance(m_name, state.getName(), state.getView(), request).write(request);
		else
			state.getEventProvider(m_name).writeEventForm(state, request);
		return true;
		}


	/**
	 * Marks days[diffDays(from, date)] for each day that has an event, so days[0] is `from` and
	 * the array must cover every day in the range. The bounds are used as given and are not passed
	 * through clearTime here.
	 */
	public void hasEvents(boolean[] days, Calendar from, Calendar to, CalendarState state, Request request)
	// Indicate this provider has events from the given start to the given end date.
		{
		Calendar c = Calendar.getInstance();
		ResultSet rs = selectEvents(from, to, 0, state, request);
		if (rs != null)
			try
				{
				while (rs.next())
					{
					c.setTime(rs.getDate("date"));
					days[Util.diffDays(from, c)] = true;
					}
				rs.getStatement().close();
				}
			catch (SQLException e) { throw new RuntimeException(e); }
		if (m_events_can_repeat)
			{
			List<Event> repeating_events = selectRepeatingEvents(from, to, state, null, null, request);
			if (repeating_events != null)
				{
				// The same Calendar is reused: it was used for row dates above and is reset to
				// `from` here.
				c.setTimeInMillis(from.getTimeInMillis());
				while (c.before(to))
					{
					for (int i=0; i<repeating_events.size(); i++)
						{
						Event repeating_event = repeating_events.get(i);
						if (!repeating_event.hasEndedBy(c) && repeating_event.occursOn(c))
							days[Util.diffDays(from, c)] = true;
						}
					c.add(Calendar.DAY_OF_MONTH, 1);
					}
				}
			}
		}


	/**
	 * Columns are added in a fixed order according to the feature flags. Then createMissingColumns
	 * and dropExtraColumns make the live table match the definition. A column whose flag is off at
	 * startup is therefore dropped along with its data.
	 */
	public void init(Site site, DBConnection db)
		{
		if (m_events_table != null)
			{
			JDBCTable table_def = new JDBCTable()
				.add(new JDBCColumn("date", Types.DATE));
			if (m_events_are_owned)
				table_def.add(new JDBCColumn("_owner_", "people").setOnDeleteSetNull(true));
			if (m_events_can_repeat)
				table_def
					.add(new JDBCColumn("repeat", Types.VARCHAR, 0))
					.add(new JDBCColumn("end_date", Types.DATE));
			if (m_events_have_category)
				table_def.add(new JDBCColumn("category", Types.VARCHAR, 0));
			if (m_events_have_color)
				table_def.add(new JDBCColumn("color", Types.VARCHAR, 0));
			if (m_events_have_end_time)
				table_def.add(new JDBCColumn("end_time", Types.TIME));
			if (m_events_have_event)
				table_def.add(new JDBCColumn("event", Types.VARCHAR, 0));
			if (m_locations_table != null)
				{
				// The queries refer to this link as <locations table>_id.
				table_def.add(new JDBCColumn(m_locations_table).setOnDeleteSetNull(true));
				db.createTable(m_locations_table, "text VARCHAR(30)");
				// Location names are read ordered by text, and editing is allowed.
				m_locations = new Options(new Query("*",m_locations_table,null,"text"),true,site).setAllowEditing(true);
				site.addObjects(m_locations);
				}
			if (m_events_have_start_time)
				table_def.add(new JDBCColumn("start_time", Types.TIME));
			if (m_one_table != null)
				table_def.add(new JDBCColumn(m_one_table));
			if (m_support_registrations)
				table_def.add(new JDBCColumn("register_people", Types.BOOLEAN));
			table_def.add(new JDBCColumn("_timestamp_", Types.TIMESTAMP));
			for (JDBCColumn column : m_additional_columns)
				table_def.add(column);
			db.getTable(m_events_table, true)
				.createMissingColumns(table_def, db)
				.dropExtraColumns(table_def, db);
			// The date index serves the date-range queries in selectEvents and
			// selectRepeatingEvents.
			db.createIndex(m_events_table, "date");
			if (m_support_registrations)
				db.createManyTable(m_events_table, m_events_table + "_registrations", "person INTEGER");
			if (m_support_reminders)
				{
				// Each reminder row links to one event and stores its day offset, note, recipient,
				// owner and the day it was last sent. sendReminders relies on last_sent.
				table_def = new JDBCTable()
					.add(new JDBCColumn(m_events_table))
					.add(new JDBCColumn("num_days",Types.INTEGER))
					.add(new JDBCColumn("note",Types.VARCHAR))
					.add(new JDBCColumn("email",Types.VARCHAR,60))
					.add(new JDBCColumn("last_sent",Types.DATE))
					.add(new JDBCColumn("_owner_","people"));
				db.getTable(m_events_table + "_reminders", true)
					.createMissingColumns(table_def, db)
					.dropExtraColumns(table_def, db);
				}
			}
		// Registration happens even when no events table is configured.
		add(this);
		if (m_role != null)
			{
			Roles.addRole(m_role, db);
			// This replaces any policy set earlier through setAccessPolicy.
			setAccessPolicy(new RoleAccessPolicy(m_role,true,true,true,false));
			}
		}


	/**
	 * With no date, every reminder is listed. With a date, only reminders whose event occurs on
	 * that date shifted by the negated num_days are listed. A heading row with the provider name
	 * comes before the first listed row, and each row shows the eight selected columns.
	 */
	@AdminTask
	public void listReminders(Calendar date, Table table, Request request)
	// List all the reminders.  This task is helpful for testing the reminders.
		{
		String reminders_table = m_events_table + "_reminders";
		ResultSet rs;
		try
			{
			rs = request.db.select
				(
				reminders_table + ".id," + reminders_table + ".note,event,repeat,end_date,num_days,email,date",
				reminders_table + " JOIN " + m_events_table + " ON (" + m_events_table + ".id=" + reminders_table + "." + m_events_table + "_id)",
				null
				);
			boolean first = true;
			while (rs.next())
				{
				int num_days = rs.getInt(6);
				if (date != null) date.add(Calendar.DATE, -num_days);
				if (date == null || new Event(this,rs,null,request).occursOn(date))
					{
					if (first)
						{
						table.tr().td(8);
						request.writer.write(m_name);
						first = false;
						}
					table.tr();
					for (int i=1; i<=8; i++)
						table.td(rs.getString(i));
					}
				if (date != null) date.add(Calendar.DATE, num_days);
				}
			rs.getStatement().close();
			}
		catch (Exception e) { request.abortAlert(e); }
		}


	/**
	 * Counts one-off rows from c, limited to target_max and ordered by date. If fewer than
	 * target_max are found, it adds one for each repeating event that still has an occurrence.
	 * Repeating events are added without a cap, which is why the result can exceed the target.
	 */
	public int maxEvents(int target_max, Calendar c, CalendarState state, Request request)
	// Return the max number of events starting from the given date that the state's category and location let through.  The number returned might exceed the given max.
		{
		int max_events = 0;
		ResultSet rs = selectEvents(c, null, target_max, state, request);
		try
			{
			while (rs.next())
				max_events++;
			rs.getStatement().close();
			}
		catch (SQLException e) { throw new RuntimeException(e); }
		if (max_events < target_max && m_events_can_repeat)
			{
			List<Event> repeating_events = selectRepeatingEvents(c, null, state, null, null, request);
			if (repeating_events != null)
				for (Event repeating_event : repeating_events)
					{
					// one with an end date counts only if it comes round again by then
					Calendar day = (Calendar)c.clone();
					// The walk runs only for events with an end date. It stops at the first day
					// the event occurs or the day it has ended.
					while (repeating_event.getEndDate() != null && !repeating_event.hasEndedBy(day) && !repeating_event.occursOn(day))
						day.add(Calendar.DATE, 1);
					if (!repeating_event.hasEndedBy(day))
						max_events++;
					}
			}
		return max_events;
		}


	/**
	 * Dispatches on the view name. The provider name gets the event view, the locations table name
	 * gets the location list, and the names with "_registrations" or "_reminders" get those
	 * tables. Any other name returns null. The view names use m_name, while the tables behind them
	 * use m_events_table.
	 */
	public ViewDef newViewDef(String name, Site site)
		{
		if (name.equals(m_name))
			{
			ViewDef view_def = new EventViewDef(m_name,m_support_registrations);
			if (m_access_policy != null)
				view_def.setAccessPolicy(m_access_policy);
			view_def.setDialogModes(new View.Mode[] {View.Mode.ADD_FORM,View.Mode.EDIT_FORM,View.Mode.READ_ONLY_FORM})
				.setFrom(m_events_table)
				.setRecordName("Event");
			// Form columns appear in the order they are added here. Hidden filter columns come
			// first, then date, times, text and repeat, and so on, with the timestamp last.
			ArrayList<String> column_names_form = new ArrayList<String>();
			for (int i=0; i<m_filter_columns.size(); i+=2)
				{
				column_names_form.add(m_filter_columns.get(i));
				view_def.setColumn
					(
					new Column(m_filter_columns.get(i)).setDefaultValue(m_filter_columns.get(i+1))
						.setIsHidden(true)
					);
				}
			column_names_form.add("date");
			view_def.setColumn(new Column("date").setIsRequired(true));
			if (m_events_have_start_time)
				column_names_form.add("start_time");
			if (m_events_have_end_time)
				column_names_form.add("end_time");
			if (m_events_have_event)
				{
				column_names_form.add("event");
				view_def.setColumn(new Column("event").setIsRequired(true));
				}
			if (m_events_can_repeat)
				{
				column_names_form.add("repeat");
				view_def.setColumn
					(
					new Column("repeat")
						.setInputAndValueRenderers(new SelectRenderer(s_repeat_periods).setOnChange("$('end_date_row').style.display=this.selectedIndex==0?'none':null;return false"),true)
					);
				column_names_form.add("end_date");
				}
			if (m_events_have_category)
				{
				column_names_form.add("category");
				view_def.setColumn(new Column("category").setShowPreviousValuesDropdown(true));
				}
			if (m_locations != null)
				{
				column_names_form.add(m_locations_table + "_id");
				view_def.setColumn(m_locations.newColumn(m_locations_table + "_id").setDisplayName("location"));
				}
			if (m_events_have_color)
				column_names_form.add("color");
			if (m_support_registrations)
				{
				column_names_form.add("register_people");
				view_def.setColumn(new Column("register_people").setDisplayName("allow people to register for this " + getEventCrumb()));
				}
			if (m_support_reminders)
				view_def.addRelationshipDef(new OneToMany(m_name + "_reminders").setSpanFormCols(false));
			// Owner-based access is used only when no other policy exists. The owner defaults to
			// the current user and stays read-only unless a role is configured.
			if (m_events_are_owned)
				{
				if (m_access_policy == null)
					view_def.setAccessPolicy(new RecordOwnerAccessPolicy(true,true,true,false));
				column_names_form.add("_owner_");
				LookupColumn owner_column = (LookupColumn)((LookupColumn)(new LookupColumn("_owner_", "people", "first,last").setDisplayName("posted by"))).setDefaultToUserId();
				if (m_role == null)
					owner_column.setIsReadOnly(true);
				view_def.setColumn(owner_column);
				}
			column_names_form.add("_timestamp_");
			view_def.setColumn
				(
				new Column("_timestamp_").setDisplayName("added").setIsReadOnly(true).setShowOnAddForm(false)
				);
			view_def.setColumnNamesForm(column_names_form.toArray(new String[column_names_form.size()]));
			return view_def;
			}
		if (name.equals(m_locations_table))
			{
			return m_locations.newViewDef(name,site)
				.setDefaultOrderBy("text")
				.setDialogModes(new View.Mode[] {View.Mode.ADD_FORM,View.Mode.EDIT_FORM,View.Mode.READ_ONLY_FORM})
				.setRecordName("Location")
				.setColumn(new Column("text").setDisplayName("location"));
			}
		if (name.equals(m_name + "_registrations"))
			{
			return new ViewDef(name)
				.setDialogModes(new View.Mode[] {View.Mode.ADD_FORM,View.Mode.EDIT_FORM,View.Mode.READ_ONLY_FORM})
				.setFrom(m_events_table + "_registrations")
				.setRecordName("Registration")
				.setColumn(new LookupColumn("person","people","first,last").setFilter(site.getPeopleFilter()));
			}
		if (name.equals(m_name + "_reminders"))
			{
			RecordOwnerAccessPolicy access_policy = new RecordOwnerAccessPolicy(true,true,true,false);
			return new ViewDef(name)
				.setDialogModes(new View.Mode[] {View.Mode.ADD_FORM,View.Mode.EDIT_FORM,View.Mode.READ_ONLY_FORM})
				.setFrom(m_events_table + "_reminders")
				.setAccessPolicy(access_policy)
				.setRecordName("Reminder")
				.setColumnNamesForm(new String[] {"num_days","note","email"})
				.setColumnNamesTable(new String[] {"_owner_","num_days"})
				.setColumn(new EmailColumn("email") { public String getDefaultValue(Request request) { return request.getUser().getEmail(request.db); } }.setDisplayName("send to").setIsRequired(true) )
				// Note that if num_days or last_sent fields are changed, then the name and indexes in SQL in sendReminders() must be changed accordingly.
				.setColumn
					(
					new Column("num_days")
						.setDisplayName("when")
						.setInputAndValueRenderers
							(
							new SelectRenderer
								(
								new String[] {"on the day","one day before","two days before","three days before","one week before","two weeks before","three weeks before"},
								new String[] {"0","-1","-2","-3","-7","-14","-21"}
								),
							false
							)
					)
				.setColumn(access_policy.getColumn("person",site));
			}
		return null;
		}


	public void nightly(Site site, DBConnection db)
		{
		// A new Mail is built for each nightly run.
		if (m_support_reminders)
			sendReminders(new Mail(site), db);
		}


	public boolean oneEventPerDay()
	// Return true if there can only be one event per day.
		{ return m_one_event_per_day; }


	protected Event readEvent(ResultSet rs, Set<String> categories, Set<String> locations, Request request)
	// Read the event.  If the categories and locations parameters are non null, then gather the unique category and locations names.
		{
		// Category and location names are trimmed and gathered into the given sets. If reading the
		// category column throws, for example because the table has no such column, the
		// SQLException is ignored and no category is recorded.
		Event event = new Event(this, rs, m_event_columns, request);
		if (categories != null)
			{
			String category = null;
			try
				{
				category = rs.getString("category");
				if (category != null) category = category.trim();
				}
			catch (SQLException e) {}
			if (category != null && !categories.contains(category))
				categories.add(category);
			}
		if (locations != null)
			{
			SelectOption location = event.getLocation();
			if (location != null)
				{
				String text = location.getText();
				if (text != null && !locations.contains(text))
					locations.add(text);
				}
			}
		return event;
		}


	@Override
	public void remove(Site site, DBConnection db)
		{
		// The provider leaves the registry first, so getInstance stops finding it before its
		// location options and base module are removed.
		s_event_providers.remove(m_name);
		if (m_locations != null)
			m_locations.remove(site, db);
		super.remove(site, db);
		}


	/**
	 * `date >= from` is always applied. `date < to` is added only when `to` is given, so a null
	 * `to` leaves the range open. A positive num_events sorts by date and limits the row count,
	 * which maxEvents uses.
	 */
	private ResultSet selectEvents(Calendar from, Calendar to, int num_events, CalendarState state, Request request)
	// Return the non repeating events between the given dates, matching the given query.
		{
		Query q = new Query("*", m_events_table,"date>='" + Util.dateString(from) + "'",num_events > 0 ? "date" : null);
		if (to != null)
			q.andWhere("date<'" + Util.dateString(to) + "'");
		for (int i=0; i<m_filter_columns.size(); i+=2)
			q.andWhere(m_filter_columns.get(i) + "=" + m_filter_columns.get(i+1));
		// A category of "All" or null means no category filter.
		if (m_events_have_category && state.getCategory() != null && !state.getCategory().equals("All"))
			q.andWhere("category='" + DBConnection.escape(state.getCategory()) + "'");
		String location = state.getLocation();
		if (m_locations != null && location != null && !location.equals("All"))
			{
			// The chosen location name is looked up to its id. A name that is not found yields -1.
			int location_id = request.db.lookupInt(m_locations_table,"id","text='"+DBConnection.escape(location)+"'",-1);
			q.andWhere(m_locations_table + "_id=" + location_id);
			}
		// When repeating is supported, only one-off rows are returned here, and
		// selectRepeatingEvents handles the rest.
		if (m_events_can_repeat)
			q.andWhere("repeat='never'");
		if (num_events > 0)
			q.setLimit(num_events);
		return request.db.select(q.toString());
		}


	/**
	 * Selects repeating rows that start before `to`, when `to` is given, and whose end_date is
	 * null or on or after `from`. A series starting on or after `to` is excluded. Returns null
	 * when no rows match, and every caller checks for that.
	 */
	private ArrayList<Event> selectRepeatingEvents(Calendar from, Calendar to, CalendarState state, Set<String> categories, Set<String> locations, Request request)
	// Return the repeating events between the from date and the to date, matching the given query.
		{
		try
			{
			StringBuilder where = new StringBuilder();
			if (to != null)
				{
				where.append("date<'");
				where.append(Util.dateString(to));
				where.append("' AND ");
				}
			where.append("(end_date ISNULL OR end_date>='");
			where.append(Util.dateString(from));
			where.append("')");
			Query q = new Query("*", m_events_table, where.toString(), null);
			for (int i=0; i<m_filter_columns.size(); i+=2)
				q.andWhere(m_filter_columns.get(i) + "=" + m_filter_columns.get(i+1));
			if (m_events_have_category && state != null && state.getCategory() != null && !state.getCategory().equals("All"))
				q.andWhere("category='" + DBConnection.escape(state.getCategory()) + "'");
			String location = state.getLocation();
			if (m_locations != null && location != null && !location.equals("All"))
				{
				int location_id = request.db.lookupInt(m_locations_table,"id","text='"+DBConnection.escape(location)+"'", -1);
				q.andWhere(m_locations_table + "_id=" + location_id);
				}
			q.andWhere("repeat<>'never'");
			ResultSet rs = request.db.select(q.toString());
			// isBeforeFirst is false for an empty result, which is what lets this method return
			// null instead of an empty list.
			if (rs.isBeforeFirst())
				{
				ArrayList<Event> repeating_events = new ArrayList<Event>();
				while (rs.next())
					repeating_events.add(readEvent(rs, categories, locations, request));
				rs.getStatement().close();
				return repeating_events;
				}
			rs.getStatement().close();
			}
		catch (SQLException e) { throw new RuntimeException(e); }
		return null;
		}


	/**
	 * The wording follows the sign of num_days. A negative value says the event is due on today
	 * minus num_days, which is a future date. Example: -3 gives the date three days ahead. Zero
	 * says the event is today, and a positive value names a past date. An empty or null recipient
	 * sends nothing.
	 */
	private void sendReminder(Mail mail, String recipient, Event event, String note, int num_days)
		{
		if (recipient == null || recipient.length() == 0)
			return;
		StringBuilder message = new StringBuilder("This is a reminder that the event \"");
		message.append(event.getEventText());
		message.append('"');
		if (num_days < 0)
			message.append(" is due to occur on ");
		else
		if (num_days == 0)
			message.append(" will occur today");
		else
			message.append(" occurred on ");
		if (num_days != 0)
			{
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DATE, -num_days);
			message.append(DateFormat.getDateInstance(DateFormat.LONG).format(c.getTime()));
			}
		if (event.hasStartTime())
			{
			message.append(" at ");
			// The time comes from the event's start date, so it is included only for events that
			// have a start time.
			message.append(DateFormat.getTimeInstance(DateFormat.SHORT).format(event.getStartDate().getTime()));
			}
		message.append('.');
		if (note != null && note.length() > 0)
			{
			message.append("\n\n");
			message.append(note);
			}
		mail.send(recipient, getDisplayName() + " event reminder", message.toString(), false);
		}


	/**
	 * Handles one reminder row at a time. Each row is dropped once its event has ended, and a
	 * one-off reminder is dropped after the day it fires. A repeating reminder instead gets
	 * last_sent set to today so it is not sent twice on the same day. Deletions wait until the
	 * result set is closed and still run after an exception.
	 */
	private void sendReminders(Mail mail, DBConnection db)
		{
		ArrayList<String> delete_ids = new ArrayList<String>();
		String reminders_table = m_events_table + "_reminders";
		ResultSet rs = null;
		try
			{
			Calendar reminder_date = Calendar.getInstance();
			StringBuilder where = new StringBuilder();
			// Filter pairs are joined with AND, and the clause stays empty when no filters exist.
			for (int i=0; i<m_filter_columns.size(); i+=2)
				{
				if (i > 0) where.append(" AND ");
				where.append(m_filter_columns.get(i));
				where.append("=");
				where.append(m_filter_columns.get(i+1));
				}
			StringBuilder columns = new StringBuilder();
			columns.append(reminders_table); columns.append(".id,"); columns.append(reminders_table); columns.append(".last_sent,"); columns.append(reminders_table);
			columns.append(".note,email,num_days,date,event,repeat,end_date");
			if (m_events_have_start_time)
				columns.append(",start_time");
			rs = db.select
				(
				columns.toString(),
				reminders_table + " JOIN " + m_events_table + " ON (" + m_events_table + ".id=" + reminders_table + "." + m_events_table + "_id)",
				where.toString()
				);
			Calendar calendar = Calendar.getInstance();
			while (rs.next())
				{
				int num_days_value = rs.getInt("num_days");
				reminder_date.add(Calendar.DATE, -num_days_value);
				Event event_object = new Event(this, calendar, null);
				event_object.load(rs, null, null);
				if (event_object.hasEndedBy(reminder_date))
					delete_ids.add(rs.getString("id"));
				else
				if (event_object.occursOn(reminder_date))
					{
					boolean send = false;
					Date last_sent_date = rs.getDate("last_sent");
					if (last_sent_date == null)
						send = true;
					else
						{
						Calendar c = Calendar.getInstance();
						c.setTime(last_sent_date);
						// A mail goes out unless last_sent already falls on today.
						if (Util.dateCompare(c, Calendar.getInstance()) != 0)
							send = true;
						}
					if (send)
						sendReminder(mail, rs.getString("email"), event_object, rs.getString("note"), num_days_value);
					if (!event_object.isRepeating())
						delete_ids.add(rs.getString("id"));
					else
						{
						NameValuePairs name_value_pairs = new NameValuePairs();
						name_value_pairs.setDate("last_sent", Calendar.getInstance());
						db.update(reminders_table, name_value_pairs, "id=" + rs.getString("id"));
						}
					}
				reminder_date.add(Calendar.DATE, num_days_value);
				}
			}
		catch (Exception e)
			{
			System.out.println("EventProvider.sendReminders");
			e.printStackTrace(System.out);
			}
		finally
			{
			if (rs != null)
				try { rs.getStatement().close(); } catch (SQLException e) {}
			}
		for (String pk : delete_ids)
			db.delete(reminders_table, "id=" + pk);
		}


	public EventProvider setAccessPolicy(AccessPolicy access_policy)
		{ m_access_policy = access_policy; return this; }


	public EventProvider setAllowViewSwitching(boolean allow_view_switching)
		{ m_allow_view_switching = allow_view_switching; return this; }


	public EventProvider setColor(String color)
		{ m_color = color; return this; }


	public EventProvider setEventColumns(String[] event_columns)
		{m_event_columns = event_columns; return this; }


	public EventProvider setEventsAreOwned(boolean events_are_owned)
		{ m_events_are_owned = events_are_owned; return this; }


	public EventProvider setEventsCanRepeat(boolean events_can_repeat)
		{ m_events_can_repeat = events_can_repeat; return this; }


	public EventProvider setEventsHaveCategory(boolean events_have_category)
		{ m_events_have_category = events_have_category; return this; }


	public EventProvider setEventsHaveColor(boolean events_have_color)
		{ m_events_have_color = events_have_color; return this; }


	public EventProvider setEventsHaveEndTime(boolean events_have_end_time)
		{ m_events_have_end_time = events_have_end_time; return this; }


	public EventProvider setEventsHaveEvent(boolean events_have_event)
		{ m_events_have_event = events_have_event; return this; }

	public EventProvider setLocationsTable(String locations_table)
		{ m_locations_table = locations_table; return this; }

	public EventProvider setEventsHaveStartTime(boolean events_have_start_time)
		{ m_events_have_start_time = events_have_start_time; return this; }


	public EventProvider setEventsTable(String events_table)
		{ m_events_table = events_table; return this; }

	public EventProvider setOneEventPerDay(boolean one_event_per_day)
		{ m_one_event_per_day = one_event_per_day; return this; }


	public EventProvider setOneTable(String one_table)
		{ m_one_table = one_table; return this; }


	public EventProvider setRole(String role)
		{ this.m_role = role; return this; }


	public EventProvider setShowCheckBox(boolean show_check_box)
		{ m_show_check_box = show_check_box; return this; }


	public EventProvider setShowOnMenu(boolean show_on_menu)
		{ m_show_on_menu = show_on_menu; return this; }


	public EventProvider setSupportRegistrations(boolean support_registrations)
		{ m_support_registrations = support_registrations; return this; }


	public EventProvider setSupportReminders(Site site)
	/* Enable reminders, which are sent by nightly(). */
		{
		m_support_reminders = true;
		return this;
		}


	/**
	 * Returns true unless an access policy exists and denies the add button. null is passed as the
	 * policy's first argument.
	 */
	public boolean showAddButton(Request request)
		{
		if (m_access_policy != null && !m_access_policy.showAddButton(null,request)) return false;
		return true;
		}


	public boolean showCheckBox()
		{ return m_show_check_box; }


	public boolean showOnMenu()
		{ return m_show_on_menu; }


	public boolean supportsReminders()
		{ return m_support_reminders; }


	public void writeControls(boolean printer_friendly, Request request)
		throws IOException
	/* Write the calendar controls.  Override this method to add additional controls. */
		{
		}


	public void writeEventForm(CalendarState state, Request request)
		throws IOException
		{
		// Non-administrators see only reminders they own in the event form's reminder list. This
		// assumes a user is logged in.
		if (m_support_reminders && !request.isUserAdministrator())
			ViewState.setBaseFilter(m_name + "_reminders", "_owner_=" + request.getUser().getId(), request);
		View view = request.site.newView(m_name, request);
		Form form = view.newEditForm();
		// An edit form is downgraded to read-only when the policy denies editing this row.
		if (view.getMode() == View.Mode.EDIT_FORM && m_access_policy != null && !m_access_policy.showEditButtonForRow(view, request))
			form.setMode(View.Mode.READ_ONLY_FORM);
		form.write();
		}


	/**
	 * Returns null when the event has no text or when re-encoding or rule parsing fails, and
	 * writeICS skips null. Timed events get a DateTime start, plus a duration of getLength minutes
	 * when the length is positive. Untimed events get a date-only start.
	 */
	private static VEvent newVEvent(Event event, UidGenerator uid_generator)
	// Create the iCalendar VEvent for the given event.
		{
		String event_text = event.getEventText();
		if (event_text == null) return null;
		// Each UTF-8 byte of the text becomes one char. The bytes that reach the file then depend
		// on the writer's encoding.
		try { event_text = new String(event_text.getBytes("UTF-8"),"ISO-8859-1"); } catch (UnsupportedEncodingException e) { return null; }
		Calendar start_date = event.getStartDate();
		VEvent vevent;
		if (event.hasStartTime())
			{
			int length = event.getLength();
			if (length > 0)
				vevent = new VEvent(new DateTime(start_date.getTime()), new Dur(0,0,length,0), event_text);
			else
				vevent = new VEvent(new DateTime(start_date.getTime()), event_text);
			}
		else
			vevent = new VEvent(new net.fortuna.ical4j.model.Date(start_date.getTime()), event_text);
		PropertyList event_properties = vevent.getProperties();
		event_properties.add(uid_generator.generateUid());
		if (event.isRepeating())
			{
			String repeat = event.getRepeat();
			String frequency;
			// Order matters. endsWith("week") covers both "every week" and "every other week", and
			// any entry containing "year" is yearly. Same-week-and-day monthly uses BYDAY, and
			// every other entry is plain monthly. The intervals are set below.
			if (repeat.equals("every day"))
				frequency = "DAILY";
			else
			if (repeat.endsWith("week"))
				frequency = "WEEKLY";
			else
			if (repeat.indexOf("year") != -1)
				frequency = "YEARLY";
			else
			if (repeat.equals("every month (same week and day)"))
				{
				int day_of_week = start_date.get(Calendar.DAY_OF_WEEK);
				// Example: a start on the third Tuesday gives DAY_OF_WEEK_IN_MONTH 3 and the rule
				// "MONTHLY;BYDAY=3TU".
				frequency = "MONTHLY;BYDAY=" + start_date.get(Calendar.DAY_OF_WEEK_IN_MONTH) + ((day_of_week == Calendar.MONDAY) ? "MO" : (day_of_week == Calendar.TUESDAY) ? "TU" :
					(day_of_week == Calendar.WEDNESDAY) ? "WE" : (day_of_week == Calendar.THURSDAY) ? "TH" : (day_of_week == Calendar.FRIDAY) ? "FR" :
					(day_of_week == Calendar.SATURDAY) ? "SA" : "SU");
				}
			else
				frequency = "MONTHLY";
			Recur recur;
			try { recur = new Recur("FREQ=" + frequency); } catch (ParseException e) { return null; }
			Date end_date = event.getEndDate();
			if (end_date != null)
				{
				if (event.hasStartTime())
					recur.setUntil(new DateTime(end_date.getTime() + (start_date.get(Calendar.HOUR_OF_DAY) * 60 * 60 *1000) + (start_date.get(Calendar.MINUTE) * 60 * 1000)));
				else
					recur.setUntil(new net.fortuna.ical4j.model.Date(end_date.getTime()));
				}
			// Example: "every 2 months" is MONTHLY with interval 2. Entries not listed here keep
			// the default interval.
			if (repeat.equals("every other week") || repeat.equals("every 2 months") || repeat.equals("every 2 years"))
				recur.setInterval(2);
			else
			if (repeat.equals("every 3 months"))
				recur.setInterval(3);
			else
			if (repeat.equals("every 4 months"))
				recur.setInterval(4);
			else
			if (repeat.equals("every 6 months"))
				recur.setInterval(6);
			event_properties.add(new RRule(recur));
			}
		return vevent;
		}


	@AdminTask
	public void writeICS(Request request)
	/* Write an .ics file containing all the events. */
		{
		// The file is written to calendars/ under the base file path, named after the provider
		// with spaces replaced by underscores.
		String file_path = request.getBaseFilePath().append("calendars").append((m_name + ".ics").replace(' ', '_')).toString();
		try (FileWriter fw = new FileWriter(file_path))
			{
			fw.write("BEGIN:VCALENDAR\r\nPRODID:");
			fw.write(m_name);
			fw.write("\r\nVERSION:2.0\r\nCALSCALE:GREGORIAN\r\n");
			ArrayList<Event> events = new ArrayList<Event>();
			CalendarState state = (CalendarState)request.getOrCreateState(CalendarState.class, m_name);
			// Events come through the calendar state. Repeating events are loaded once each, as
			// addAllEvents here does, and newVEvent exports them with an RRULE rather than as
			// separate occurrences.
			state.addAllEvents(events, request);
			UidGenerator uid_generator = new UidGenerator(m_name);
			VEvent vevent;
			for (Event event : events)
				{
				vevent = newVEvent(event, uid_generator);
				if (vevent != null)
					fw.write(vevent.toString());
				}
			// Header and footer lines use CRLF, the line ending iCalendar requires.
			// try-with-resources closes the file even when writing fails.
			fw.write("END:VCALENDAR\r\n");
			}
		catch (IOException e)
			{
			request.abort(e);
			}
		}
	}
