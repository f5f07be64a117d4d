package db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class Site
	{
	List<Module> m_modules = new ArrayList<Module>();
	List<Object> m_objects = new ArrayList<Object>();
	private Properties m_settings;


	public Site(Properties settings)
	// Make the site of the settings and the tables of its people and their roles.
		{
		m_settings = settings;
		DBConnection db = new DBConnection(this);
		db.createTable("people", "first VARCHAR,last VARCHAR,email VARCHAR,user_name VARCHAR UNIQUE");
		db.createTable("roles", "role VARCHAR UNIQUE");
		db.createTable("user_roles", "people_id INTEGER REFERENCES people ON DELETE CASCADE,role VARCHAR");
		db.close();
		}


	public Site addModule(Module module)
	// Add the module and let it make its tables.
		{
		DBConnection db = new DBConnection(this);
		try
			{
			module.init(this, db);
			}
		finally
			{
			db.close();
			}
		m_modules.add(module);
		return this;
		}


	public void addObjects(Object... objects)
		{ Collections.addAll(m_objects, objects); }


	public Module getModule(String name)
		{
		for (Module module : m_modules)
			if (module.getName().equals(name))
				return module;
		return null;
		}


	public String getPeopleFilter()
	// Return the where clause of the people that may be picked, or null for all.
		{ return m_settings.getProperty("people_filter"); }


	public String getSetting(String name)
		{ return m_settings.getProperty(name); }


	ViewDef getViewDef(String name)
	// Return the view definition of that name as a module answers for it, or null.
		{
		for (Module module : m_modules)
			{
			ViewDef view_def = module.newViewDef(name, this);
			if (view_def != null)
				return view_def;
			}
		return null;
		}


	public void log(String message)
		{ System.out.println(message); }


	public View newView(String name, Request request)
		{
		ViewDef view_def = getViewDef(name);
		return view_def == null ? null : view_def.newView(request);
		}


	public void nightly()
	// Run every module's nightly().
		{
		DBConnection db = new DBConnection(this);
		try
			{
			for (Module module : m_modules)
				module.nightly(this, db);
			}
		finally
			{
			db.close();
			}
		}
	}
