package db;

import db.column.ColumnBase;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import web.HTMLWriter;
import web.SelectOption;
import web.URLStringBuilder;

/* The rows of a table as options: the first column is the value, the second the text. */
public class Options
	{
	private boolean m_allow_editing;
	private boolean m_allow_no_selection;
	List<SelectOption> m_options;
	private Query m_query;
	private Site m_site;


	public Options(Query query, boolean allow_no_selection, Site site)
		{
		m_query = query;
		m_allow_no_selection = allow_no_selection;
		m_site = site;
		}


	public SelectOption getOptionByValue(String value)
		{
		for (SelectOption option : getOptions())
			if (option.getValue().equals(value))
				return option;
		return null;
		}


	private synchronized List<SelectOption> getOptions()
	// Return the options, read from the table when a form has changed a table since they were last read.
		{
		if (m_options == null)
			{
			List<SelectOption> options = new ArrayList<SelectOption>();
			DBConnection db = new DBConnection(m_site);
			try (ResultSet rs = db.select(m_query.toString()))
				{
				while (rs.next())
					options.add(new SelectOption(rs.getString(2), rs.getString(1)));
				rs.getStatement().close();
				}
			catch (SQLException e) { throw new RuntimeException(e); }
			finally { db.close(); }
			m_options = options;
			}
		return m_options;
		}


	public ColumnBase newColumn(String name)
	// Return a column whose input is a select of the options, with a link that edits them if editing is allowed.
		{
		return new ColumnBase(name)
			{
			@Override
			public void writeInput(String value, int type, String table, Request request)
				throws IOException
				{
				List<SelectOption> options = new ArrayList<SelectOption>(getOptions());
				if (m_allow_no_selection)
					options.add(0, new SelectOption("", ""));
				String[] texts = new String[options.size()];
				String[] values = new String[options.size()];
				for (int i=0; i<options.size(); i++)
					{
					texts[i] = options.get(i).getText();
					values[i] = options.get(i).getValue();
					}
				new SelectRenderer(texts, values).writeInput(m_name, value, request);
				if (m_allow_editing)
					request.writer.aOnClick("edit list", "new Dialog({component:true,ok:{text:'done'},title:'" + HTMLWriter.escapeJavascriptString(getDisplayName()) + "s',url:'" + HTMLWriter.escapeJavascriptString(new URLStringBuilder(request.getContext() + "/db").set("db_view_def", m_query.m_from).set("db_mode", View.Mode.LIST.toString()).toString()) + "',owner:c_(this)})");
				}


			@Override
			public void writeValue(String value, Request request)
				throws IOException
				{
				SelectOption option = getOptionByValue(value);
				if (option != null)
					request.writer.write(HTMLWriter.escapeHTML(option.getText()));
				}
			};
		}


	public ViewDef newViewDef(String name, Site site)
	// Return a view definition of the options' table.
		{
		return new ViewDef(name).setFrom(m_query.m_from);
		}


	public void remove(Site site, DBConnection db)
		{
		site.m_objects.remove(this);
		}


	public Options setAllowEditing(boolean allow_editing)
		{ m_allow_editing = allow_editing; return this; }
	}
