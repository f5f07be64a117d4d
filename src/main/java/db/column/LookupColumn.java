/*
 * Shows a key column as a select of another table's rows, with each row's id as the value and its
 * display columns joined by spaces as the text. writeValue looks up the one row by id to show its
 * text. On insert, View.save takes getDefaultValue, which can be the signed-in person's id.
 * setFilter narrows the rows the select offers.
 */
package db.column;

import db.Request;
import db.SelectRenderer;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import web.HTMLWriter;

/* A key to a row of another table, shown as that row's display columns. */
public class LookupColumn extends ColumnBase
	{
	private boolean m_default_to_user_id;
	/**
	 * SQL inserted into concat_ws, so first,last shows a person as their first and last names with
	 * a space between.
	 */
	private String m_display_columns;
	private String m_filter;
	private String m_table;


	public LookupColumn(String column, String table, String display_columns)
		{
		super(column);
		m_table = table;
		m_display_columns = display_columns;
		}


	@Override
	public String getDefaultValue(Request request)
		{
		// With no one signed in, the plain default set on the column is used.
		if (m_default_to_user_id && request.getUser() != null)
			return Integer.toString(request.getUser().getId());
		return super.getDefaultValue(request);
		}


	public ColumnBase setDefaultToUserId()
	// Make the person adding the row the default.
		{ m_default_to_user_id = true; return this; }


	public ColumnBase setFilter(String filter)
	// Offer only the rows matching the where clause, all if it is null.
		{ m_filter = filter; return this; }


	@Override
	public void writeInput(String value, int type, String table, Request request)
		throws IOException
		{
		List<String> texts = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		// An optional column gets an empty first choice; View.save turns that empty value into
		// null.
		if (!isRequired())
			{
			texts.add("");
			values.add("");
			}
		// ORDER BY 2 sorts the choices by their displayed text.
		try (PreparedStatement statement = request.db.prepare("SELECT id,concat_ws(' '," + m_display_columns + ") FROM " + m_table + (m_filter == null ? "" : " WHERE " + m_filter) + " ORDER BY 2"); ResultSet rs = statement.executeQuery())
			{
			while (rs.next())
				{
				values.add(rs.getString(1));
				texts.add(rs.getString(2));
				}
			}
		catch (SQLException e) { throw new RuntimeException(e); }
		// The renderer marks the current value as selected and uses the column's name as the
		// select's id and name.
		new SelectRenderer(texts.toArray(new String[texts.size()]), values.toArray(new String[values.size()])).writeInput(m_name, value, request);
		}


	@Override
	public void writeValue(String value, Request request)
		throws IOException
		{
		if (value == null)
			return;
		try (PreparedStatement statement = request.db.prepare("SELECT concat_ws(' '," + m_display_columns + ") FROM " + m_table + " WHERE id=?", value); ResultSet rs = statement.executeQuery())
			{
			// An id that matches no row writes nothing.
			if (rs.next())
				request.writer.write(HTMLWriter.escapeHTML(rs.getString(1)));
			}
		catch (SQLException e) { throw new RuntimeException(e); }
		}
	}
