package db;

import java.io.IOException;

public class Module
	{
	protected String m_display_name;
	protected String m_name;


	public Module(String name)
		{
		m_name = name;
		m_display_name = name;
		}


	public String getDisplayName()
		{ return m_display_name; }


	public String getName()
		{ return m_name; }


	public boolean handleRequest(Request request)
		throws IOException
	// Answer a request to <context>/<name>.  Return false if it was not handled.
		{
		return false;
		}


	public void init(Site site, DBConnection db)
	// Called when the module is added to the site: create the tables.
		{
		}


	public ViewDef newViewDef(String name, Site site)
	// Return the view definition of that name, or null if it is not this module's.
		{
		return null;
		}


	public void nightly(Site site, DBConnection db)
	// Called once a day.
		{
		}


	public void remove(Site site, DBConnection db)
	// Called when the module is taken off the site.
		{
		site.m_modules.remove(this);
		}
	}
