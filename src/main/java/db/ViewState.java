package db;

public class ViewState
	{
	static String getBaseFilter(String view_def_name, Request request)
		{ return (String)request.getSessionAttribute("ViewState:" + view_def_name); }


	public static void setBaseFilter(String view_def_name, String where, Request request)
	// Show only the rows matching the where clause when the view definition lists rows.
		{ request.setSessionAttribute("ViewState:" + view_def_name, where); }
	}
