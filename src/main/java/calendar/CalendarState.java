/*
 * Keeps one named calendar's settings (shown date, category and location filters, view mode, list
 * size) and gathers events from a main provider plus extra providers into sets supplied by the
 * caller. Extra providers sit in a list that runs parallel to a list of show flags, so index i in
 * each refers to the same provider. readRequest updates this state from request parameters and
 * saves changed show flags to a cookie, which readOtherEventProvidersCookie reads back. Before an
 * extra provider is queried, the request's CalendarState stored under that provider's name
 * receives this state's category, location, month and year.
 */
package calendar;

import calendar.CalendarView.View;
import db.Request;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import web.HTMLWriter;
import web.Table;
import web.Util;

public class CalendarState {
	
	private String m_category;
	private int m_day;
	private int m_list_view_num_events = 10;
	private String m_location;
	private EventProvider m_main_event_provider;
	private String [] m_menu;
	private String m_menu_name;
	/**
	 * Holds the Calendar.MONTH value, which counts from zero, as setDate(Calendar) stores it; the
	 * month request parameter is stored as parsed, so it must use the same base.
	 */
	private int m_month;
	private String m_name;
	/**
	 * Appended together with m_other_event_providers_show by addEventProvider, so both lists stay
	 * the same length.
	 */
	private List<EventProvider> m_other_event_providers = new ArrayList<EventProvider>();
	private List<Boolean> m_other_event_providers_show = new ArrayList<Boolean>();
	/**
	 * When false, the cookie is ignored and no checkboxes are written.
	 */
	private boolean m_show_check_boxes = true;
	private boolean m_split_by_location;
	private View m_view;
	private int m_year;

	public CalendarState(String name, EventProvider event_provider, Request request) {
		assert name != null : "CalendarState() name is null";
		assert event_provider != null : "CalendarState() event_provider is null";
		m_name = name;
		m_main_event_provider = event_provider;
		// Starts on the date given by the request's calendar until readRequest or setDate changes
		// it.
		setDate(request.newCalendar());
	}

	/**
	 * Always includes the main provider, but takes only the extra providers that have no checkbox,
	 * whatever their show flag is.
	 */
	void addAllEvents(ArrayList<Event> events, Request request) {
		m_main_event_provider.addAllEvents(events, request);
		for (int i=0; i < m_other_event_providers.size(); i++) {
			EventProvider event_provider = m_other_event_providers.get(i);
			if (!event_provider.showCheckBox()) {
				event_provider.addAllEvents(events, request);
			}
		}
	}
	
	public void addEventProvider(EventProvider event_provider, boolean show) {
		// Null providers are dropped from both lists, so indexes stay aligned.
		if (event_provider != null) { 
			m_other_event_providers.add(event_provider);
			m_other_event_providers_show.add(show);
		}
	}

	/**
	 * Collects events one day at a time, starting at c, until the set holds num_events or the
	 * total the providers report.
	 */
	public void addEvents(Set<Event> events, Calendar c, int num_events, Request request) {
		// Summing each provider's maxEvents, counted with this state's category and location, caps
		// the goal so the day loop below can reach it; summing stops once the goal is covered.
		int max_events = m_main_event_provider.maxEvents(num_events, c, this, request);
		if (max_events < num_events) {
			for (int i=0; i < m_other_event_providers.size(); i++) {
				EventProvider event_provider = m_other_event_providers.get(i);
				if (!event_provider.showCheckBox() || m_other_event_providers_show.get(i)) {
					max_events += event_provider.maxEvents(num_events, c, this, request);
					if (max_events >= num_events)
						break;
				}
			}
		}
		// If no provider reports any event, the day loop below could never fill the set, so it
		// returns at once.
		if (max_events == 0)
			return;
		// Example: goal 10, main reports 4, one shown extra provider reports 3, so max is 7 and
		// the loop stops at 7 events.
		if (num_events > max_events) 
			num_events = max_events;
		// Clones keep the caller's c unchanged; from and to bound a one-day window that moves
		// forward together.
		Calendar from = (Calendar) c.clone();
		Calendar to = (Calendar) c.clone();
		to.add(Calendar.DAY_OF_MONTH, 1);
		// Because events is a Set, an event added again on a later day does not raise the count.
		while (events.size() < num_events) {
			m_main_event_provider.addEvents(events, from, to, this, null, null, request);
			for (int i=0; i < m_other_event_providers.size(); i++) {
				EventProvider event_provider = m_other_event_providers.get(i);
				if (!event_provider.showCheckBox() || m_other_event_providers_show.get(i)) {
					// The extra provider is queried with its own state, given this state's filters
					// and month.
					CalendarState calendar_state = (CalendarState) request.getOrCreateState(CalendarState.class, event_provider.getName());
					calendar_state.copyForOtherEventProvider(this);
					event_provider.addEvents(events, from, to, calendar_state, null, null, request);
				}
			}
			from.add(Calendar.DAY_OF_MONTH, 1);
			to.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	/**
	 * Selects providers the same way as the counting overload, but queries the whole from to range
	 * once and passes the category and location sets through.
	 */
	public void addEvents(Set<Event> events, Set<String> categories, 
		Set<String> locations, Calendar from, Calendar to, Request request) {
		m_main_event_provider.addEvents(events, from, to, this, categories, locations, request);
		for (int i=0; i < m_other_event_providers.size(); i++) {
			EventProvider event_provider = m_other_event_providers.get(i);
			if (!event_provider.showCheckBox() || m_other_event_providers_show.get(i)) {
				CalendarState calendar_state = (CalendarState) request.getOrCreateState(CalendarState.class, event_provider.getName());
				calendar_state.copyForOtherEventProvider(this);
				event_provider.addEvents(events, from, to, calendar_state, categories, locations, request);
			}
		}
	}
	
	/**
	 * Copies the filters, month and year only; the day and view keep the target's own values.
	 */
	public void copyForOtherEventProvider(CalendarState state) {
		setCategory(state.getCategory());
		setLocation(state.getLocation());
		m_month = state.m_month;
		m_year = state.m_year;
	}
	
	public String getCategory() {
		return m_category;
	}

	/**
	 * The main provider is checked first; returns null when no name matches, and name must not be
	 * null.
	 */
	public EventProvider getEventProvider(String name) {
		if (name.equals(m_main_event_provider.getName()))
			return m_main_event_provider;
		for (EventProvider event_provider : m_other_event_providers)
			if (name.equals(event_provider.getName()))
				return event_provider;
		return null;
	}
	
	public int getListViewNumEvents() {
		return m_list_view_num_events;
	}

	public String getLocation() {
		return m_location;
	}

	public EventProvider getMainEventProvider() {
		return m_main_event_provider;
	}
	
	public String [] getMenu() {
		return m_menu;
	}

	public String getMenuName() {
		return m_menu_name;
	}

	public String getName() {
		return m_name;
	}

	public View getView() {
		return m_view;
	}
	
	public boolean [] hasEvents (Calendar from, Calendar to, Request request) {
		// One slot per day, both ends included: from the 1st to the 31st gives 30 + 1 = 31 slots.
		// Only the main provider fills it, up to the day after to, as its selects stop before their end.
		boolean [] days = new boolean[Util.diffDays(from, to) + 1];
		Calendar day_after = (Calendar)to.clone();
		day_after.add(Calendar.DATE, 1);
		m_main_event_provider.hasEvents(days, from, day_after, this, request);
		return days;
	}

	public boolean hasOtherEventProviders() {
		if (m_other_event_providers.size() > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Other fields such as the time of day come from the current moment. With the default lenient
	 * Calendar, a day past the month's end rolls into the next month.
	 */
	public Calendar newCalendar() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, m_year);
		c.set(Calendar.MONTH, m_month);
		c.set(Calendar.DAY_OF_MONTH, m_day);
		return c;
	}

	public void readOtherEventProvidersCookie(Request request) {
		if (m_show_check_boxes) {
			// The cookie is keyed by this calendar's name and holds provider names joined by ':',
			// as readRequest writes it.
			String cookie = request.getCookieValue(m_name + "$other event providers");
			if (cookie != null) {
				String [] other_event_providers = cookie.split(":");
				for (int i=0; i < m_other_event_providers.size(); i++) {
					EventProvider event_provider = m_other_event_providers.get(i);
					// A provider missing from the cookie is hidden; for example, cookie "a:b"
					// shows only a and b.
					m_other_event_providers_show.set(i, event_provider != null && Util.indexOf(other_event_providers, event_provider.getName()) != -1);
				}
			}
		}
	}
	
	/**
	 * With a menu, the date parameters go to the state of each menu calendar that has a provider
	 * for the site, and this state's date is set only through that loop.
	 */
	public void readRequest(Request request) {
		if (m_menu != null) {
			for (String calendar : m_menu) {
				if (EventProvider.getInstance(calendar, request.site) != null) {
					((CalendarState) request.getOrCreateState(CalendarState.class, calendar))
						.setDate(request.getParameter("day"), request.getParameter("month"), request.getParameter("year"));
				}
			}
		} else
			setDate(request.getParameter("day"), request.getParameter("month"), request.getParameter("year"));

		String category = request.getParameter("category");
		if (category != null)
			setCategory(category);
		String location = request.getParameter("location");
		if (location != null)
			setLocation(location);
		// "all" shows every extra provider, "none" hides them all, and a provider name flips just
		// that one. The cookie is then rebuilt from every flag; for example, with a shown,
		// toggle=b saves "a:b".
		String toggle = request.getParameter("toggle");
		if (toggle != null) {
			StringBuilder other_event_providers = new StringBuilder();
			for (int i=0; i < m_other_event_providers.size(); i++) {
				String other_event_provider = m_other_event_providers.get(i).getName();
				if (toggle.equals("all")) {
					m_other_event_providers_show.set(i, true);
				} else if (toggle.equals("none")) {
					m_other_event_providers_show.set(i, false);
				} else if (toggle.equals(other_event_provider)) {
					m_other_event_providers_show.set(i, !m_other_event_providers_show.get(i));
				}
				if (m_other_event_providers_show.get(i)) {
					if (other_event_providers.length() > 0)
						other_event_providers.append(':');
					other_event_providers.append(other_event_provider);
				}
			}
			request.setCookie(m_name + "$other event providers",other_event_providers.toString(), true);
		}
		// The view changes only when the parameter maps to a View constant.
		View view = request.getEnum("view", View.class);
		if (view != null)
			m_view = view;
	}
	
	public CalendarState setCategory(String category) {
		m_category = category;
		return this;
	}

	/**
	 * A null parameter leaves its field unchanged; a value that is not a number throws
	 * NumberFormatException.
	 */
	private void setDate(String day, String month, String year) {
		if (day != null)
			m_day = Integer.parseInt(day);
		if (month != null)
			m_month = Integer.parseInt(month);
		if (year != null)
			m_year = Integer.parseInt(year);
	}

	public CalendarState setDate(Calendar date) {
		m_day = date.get(Calendar.DATE);
		m_month = date.get(Calendar.MONTH);
		m_year = date.get(Calendar.YEAR);
		return this;
	}

	public CalendarState setListViewNumEvents(int list_view_num_events) {
		m_list_view_num_events = list_view_num_events;
		return this;
	}

	public CalendarState setLocation(String location) {
		m_location = location;
		return this;
	}
	
	public CalendarState setMainEventProvider(EventProvider main_event_provider) {
		m_main_event_provider = main_event_provider;
		assert main_event_provider != null : "CalendarState.setMainEventProvider() main_event_provider is null";
		return this;
	}
	
	public CalendarState setMenu(String menu_name, String [] menu) {
		m_menu_name = menu_name;
		m_menu = menu;
		return this;
	}

	public CalendarState setShowCheckBoxes(boolean show_check_boxes) {
		m_show_check_boxes = show_check_boxes;
		return this;
	}

	public CalendarState setSplitByLocation(boolean split_by_location) {
		m_split_by_location = split_by_location;
		return this;
	}

	public CalendarState setView(View view) {
		m_view = view;
		return this;
	}
	
	public boolean splitByLocation() {
		return m_split_by_location;
	}

	@Override
	public String toString() {
		StringWriter sw = new StringWriter();
		Table table = new Table(new HTMLWriter(sw));
		try {
			table.tr().td("category").td(m_category);
			// The month is printed as stored, counting from zero.
			table.tr().td("date").td(m_month + "-" + m_day + "-" + m_year);
			table.tr().td("location").td(m_location);
			table.tr().td("name").td(m_name);
			if (m_view != null)
				table.tr().td("view").td(m_view.toString());
			table.close();
		} catch (IOException e) {
			// StringWriter output is wrapped in an unchecked exception so toString can keep its
			// signature.
			throw new RuntimeException(e);
		}
		return sw.toString();
	}
	
	/**
	 * Writes one checkbox div for each extra provider that has a checkbox. The color is taken from
	 * the provider instance registered for the site under that name.
	 */
	public void writeOtherEventProviderCheckBoxes(String calendar_name, Request request) throws IOException {
		if (!m_show_check_boxes || m_other_event_providers.size() == 0)
			return;
		int num_written = 0;
		HTMLWriter writer = request.writer;
		for (int i=0; i < m_other_event_providers.size(); i++) {
			EventProvider event_provider = m_other_event_providers.get(i);
			if (event_provider.showCheckBox()) {
				// separate checkboxes with a space, none before the first
				if (num_written++ > 0)
					writer.space();
				writer.setAttribute("class", "event checkbox");
				String color = EventProvider.getInstance(event_provider.getName(), request.site).getColor();
				if (color != null)
					writer.setAttribute("style", "display:inline-block;white-space:nowrap;padding-left:2px;background-color:" + color);
				else
					writer.setAttribute("style", "display:inline-block;white-space:nowrap;padding-left:2px;");
				writer.tagOpen("div");
				// On change, posts toggle=provider name to this calendar's URL, which readRequest
				// handles, and evaluates the script it returns.
				writer.setAttribute("onchange", "XHR_post(context+'/" + URLEncoder.encode(calendar_name, "UTF-8") 
					+ "','toggle=" + URLEncoder.encode(event_provider.getName(), "UTF-8") + "&id='+c_(this).id,function(t){eval(t)})");
				// The id uses the index in the full provider list, so ids match list positions
				// even when providers without checkboxes are skipped.
				writer.checkbox("e" + i, event_provider.getDisplayName(), m_other_event_providers_show.get(i), true);
				writer.tagClose();
			}
		}
	}
}
