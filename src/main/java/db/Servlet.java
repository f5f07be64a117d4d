package db;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import signin.SignIn;

import web.AdminTask;
import web.HTMLWriter;
import web.Table;

/* Turns each request into a Request and hands it on by the first part of its path: db to the
 * framework's commands, admin to the admin page, signin to sign-in, a module's name to the module,
 * nothing to the page, and anything else to the site's files. */
public class Servlet extends HttpServlet
	{
	protected Site m_site;


	public Servlet(Site site)
		{
		m_site = site;
		}


	private void handleDBRequest(Request request, HttpServletRequest http_request)
		throws IOException
	// Store session attributes, save a form, or write a form or the rows of a view definition.
		{
		String command = request.getParameter("db_cmd");
		if ("set_session_attribute".equals(command))
			{
			for (String name : Collections.list(http_request.getParameterNames()))
				if (!name.equals("db_cmd"))
					request.setSessionAttribute(name, request.getParameter(name));
			return;
			}
		View view = m_site.newView(request.getParameter("db_view_def"), request);
		if (command != null)
			request.writer.write(view.save(command));
		else
		if (view.getMode() == View.Mode.LIST)
			view.writeRows(null, null);
		else
			view.newEditForm().write();
		}


	private void runAdminTask(Module module, Method method, Request request)
		throws IOException, ReflectiveOperationException
	// Run the task with the text inputs that its annotation names, a table for its output and the request.  A Calendar is null: every date.
		{
		String[] input_names = method.getAnnotation(AdminTask.class).value();
		Class<?>[] parameter_types = method.getParameterTypes();
		Object[] arguments = new Object[parameter_types.length];
		Table table = new Table(request.writer).addClass("table");
		int input = 0;
		for (int i=0; i<parameter_types.length; i++)
			if (parameter_types[i] == String.class)
				arguments[i] = request.getParameter(input_names[input++]);
			else
			if (parameter_types[i] == Table.class)
				arguments[i] = table;
			else
			if (parameter_types[i] == Request.class)
				arguments[i] = request;
		method.invoke(Modifier.isStatic(method.getModifiers()) ? null : module, arguments);
		table.close();
		}


	@Override
	protected void service(HttpServletRequest http_request, HttpServletResponse http_response)
		throws IOException, ServletException
		{
		http_request.setCharacterEncoding("UTF-8");
		String path = http_request.getPathInfo() == null ? "" : http_request.getPathInfo().substring(1);
		Module module = m_site.getModule(path);
		if (module == null && !path.equals("") && !path.equals("db") && !path.equals("admin") && !path.equals("signin"))
			{
			getServletContext().getNamedDispatcher("default").forward(http_request, http_response);
			return;
			}
		http_response.setContentType("text/html;charset=UTF-8");
		Request request = new Request(http_request, http_response, m_site);
		try
			{
			if (module != null)
				module.handleRequest(request);
			else
			if (path.equals("db"))
				handleDBRequest(request, http_request);
			else
			if (path.equals("admin"))
				writeAdminPage(request, http_response);
			else
			if (path.equals("signin"))
				SignIn.signIn(request.getUser(), http_request, http_response);
			else
				writePage(request);
			}
		catch (RuntimeException e)
			{
			e.printStackTrace(System.out);
			if (!http_response.isCommitted())
				{
				http_response.reset();
				http_response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
				}
			}
		finally
			{
			request.close();
			}
		}


	private void writeAdminPage(Request request, HttpServletResponse http_response)
		throws IOException
	// For administrators: a form for each @AdminTask of the modules, one for nightly(), and the output of the one chosen.
		{
		if (!request.isUserAdministrator())
			{
			http_response.sendError(HttpServletResponse.SC_FORBIDDEN, "administrators only");
			return;
			}
		HTMLWriter writer = request.writer;
		String task = request.getParameter("task");
		writer.write("<!DOCTYPE html><html><head><title>Admin</title></head><body><h3>Admin tasks</h3>");
		if ("nightly".equals(task))
			{
			m_site.nightly();
			writer.write("<p>nightly done</p>");
			}
		writer.write("<form method=\"post\"><input type=\"hidden\" name=\"task\" value=\"nightly\"><button>nightly</button></form>");
		for (Module module : m_site.m_modules)
			{
			Method[] methods = module.getClass().getMethods();
			Arrays.sort(methods, Comparator.comparing(Method::getName));
			for (Method method : methods)
				if (method.isAnnotationPresent(AdminTask.class))
					{
					String name = module.getName() + "." + method.getName();
					writer.write("<form method=\"post\">");
					writer.hiddenInput("task", name);
					for (String input_name : method.getAnnotation(AdminTask.class).value())
						writer.write(input_name + " <input name=\"" + input_name + "\"> ");
					writer.write("<button>" + HTMLWriter.escapeHTML(name) + "</button></form>");
					if (name.equals(task))
						try
							{
							runAdminTask(module, method, request);
							writer.write("<p>" + HTMLWriter.escapeHTML(name) + " done</p>");
							}
						catch (ReflectiveOperationException e)
							{
							throw new RuntimeException(e instanceof InvocationTargetException ? e.getCause() : e);
							}
					}
			}
		writer.write("</body></html>");
		}


	protected void writePage(Request request)
		throws IOException
	// Write the page at the context root.  The start overrides it.
		{
		}
	}
