package db;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;

import signin.SignIn;

import web.FilePathStringBuilder;
import web.HTMLWriter;

public class Request
	{
	public DBConnection db;
	private HttpServletRequest m_http_request;
	private HttpServletResponse m_http_response;
	private Person m_user;
	public Site site;
	public HTMLWriter writer;


	public Request(HttpServletRequest http_request, HttpServletResponse http_response, Site site)
		throws IOException
	// Open a database connection for the request, closed by close(), and find who is signed in.
		{
		m_http_request = http_request;
		m_http_response = http_response;
		this.site = site;
		db = new DBConnection(site);
		writer = new HTMLWriter(http_response.getWriter());
		m_user = SignIn.getUser(http_request, db);
		}


	public void abort(Exception e)
	// Stop the request with the error.
		{
		throw new RuntimeException(e);
		}


	public void abortAlert(Exception e)
	// Stop the request with the error, shown to the person in an alert.
		{
		try
			{
			writer.javascript("alert('" + HTMLWriter.escapeJavascriptString(e.toString()) + "')");
			}
		catch (IOException e2) {}
		abort(e);
		}


	void close()
		{ db.close(); }


	public FilePathStringBuilder getBaseFilePath()
		{ return new FilePathStringBuilder(site.getSetting("base_folder")); }


	public String getContext()
		{ return m_http_request.getContextPath(); }


	public String getCookieValue(String name)
		{
		Cookie[] cookies = m_http_request.getCookies();
		if (cookies != null)
			for (Cookie cookie : cookies)
				if (cookie.getName().equals(URLEncoder.encode(name, StandardCharsets.UTF_8)))
					return URLDecoder.decode(cookie.getValue(), StandardCharsets.UTF_8);
		return null;
		}


	public <E extends Enum<E>> E getEnum(String name, Class<E> enum_class)
	// Return the parameter as a constant of the enum, or null when it is absent.
		{
		String value = getParameter(name);
		return value == null ? null : Enum.valueOf(enum_class, value);
		}


	public Object getOrCreateState(Class<?> state_class, String name)
	// Return the state of that class and name kept in the session.  A new one is made with the module of that name.
		{
		String attribute = state_class.getSimpleName() + ":" + name;
		Object state = getSessionAttribute(attribute);
		if (state == null)
			try
				{
				for (Constructor<?> constructor : state_class.getConstructors())
					if (constructor.getParameterCount() == 3)
						state = constructor.newInstance(name, site.getModule(name), this);
				setSessionAttribute(attribute, state);
				}
			catch (ReflectiveOperationException e) { abort(e); }
		return state;
		}


	public String getParameter(String name)
		{ return m_http_request.getParameter(name); }


	public Object getSessionAttribute(String name)
		{
		HttpSession session = m_http_request.getSession(false);
		return session == null ? null : session.getAttribute(name);
		}


	public Person getUser()
		{ return m_user; }


	public boolean isUserAdministrator()
		{ return m_user != null && m_user.isAdministrator(); }


	public Calendar newCalendar()
	// Return now, moved by the hours from this machine's clock to the browser's, which the datehours cookie holds.
		{
		Integer hours_adjust = (Integer)getSessionAttribute("hours_adjust");
		Calendar now = Calendar.getInstance();
		if (hours_adjust == null)
			{
			String datehours = getCookieValue("datehours");
			if (datehours == null)
				return now;
			hours_adjust = (Integer.parseInt(datehours) - now.get(Calendar.HOUR_OF_DAY) + 36) % 24 - 12;
			setSessionAttribute("hours_adjust", hours_adjust);
			}
		now.add(Calendar.HOUR_OF_DAY, hours_adjust);
		return now;
		}


	public void removeSessionAttribute(String name)
		{
		HttpSession session = m_http_request.getSession(false);
		if (session != null)
			session.removeAttribute(name);
		}


	public void removeSessionAttributes(String prefix)
		{
		HttpSession session = m_http_request.getSession(false);
		if (session != null)
			for (String name : Collections.list(session.getAttributeNames()))
				if (name.startsWith(prefix))
					session.removeAttribute(name);
		}


	public void setCookie(String name, String value, boolean persistent)
	// Set the cookie for the whole site, kept for a year if persistent or else until the browser closes.
		{
		Cookie cookie = new Cookie(URLEncoder.encode(name, StandardCharsets.UTF_8), URLEncoder.encode(value, StandardCharsets.UTF_8));
		cookie.setPath(getContext().length() == 0 ? "/" : getContext());
		if (persistent)
			cookie.setMaxAge(365 * 24 * 60 * 60);
		m_http_response.addCookie(cookie);
		}


	public void setSessionAttribute(String name, Object value)
		{ m_http_request.getSession().setAttribute(name, value); }
	}
