package db.column;

import db.Request;
import db.SelectRenderer;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import web.HTMLWriter;

/* How a column of a view definition is labelled, filled in and shown. */
public abstract class ColumnBase
	{
	private String m_default_value;
	private String m_display_name;
	private boolean m_is_hidden;
	private boolean m_is_read_only;
	private boolean m_is_required;
	protected String m_name;
	private SelectRenderer m_renderer;
	private boolean m_show_on_add_form = true;
	private boolean m_show_previous_values_dropdown;


	public ColumnBase(String name)
		{
		m_name = name;
		}


	public String getDefaultValue(Request request)
		{ return m_default_value; }


	public String getDisplayName()
		{ return m_display_name != null ? m_display_name : m_name.replace('_', ' ').trim(); }


	protected String getInputType(int type)
	// Return the type of the input for a column of the SQL type.
		{ return type == Types.DATE ? "date" : type == Types.TIME ? "time" : "text"; }


	public String getName()
		{ return m_name; }


	public boolean isHidden()
		{ return m_is_hidden; }


	public boolean isReadOnly()
		{ return m_is_read_only; }


	public boolean isRequired()
		{ return m_is_required; }


	public ColumnBase setDefaultValue(String default_value)
		{ m_default_value = default_value; return this; }


	public ColumnBase setDisplayName(String display_name)
		{ m_display_name = display_name; return this; }


	public ColumnBase setInputAndValueRenderers(SelectRenderer renderer, boolean set_default_value)
	// Show the column as a select of the renderer, and its values as their texts.  The renderer's first value becomes the default if set_default_value.
		{
		m_renderer = renderer;
		if (set_default_value)
			m_default_value = renderer.getFirstValue();
		return this;
		}


	public ColumnBase setIsHidden(boolean is_hidden)
		{ m_is_hidden = is_hidden; return this; }


	public ColumnBase setIsReadOnly(boolean is_read_only)
		{ m_is_read_only = is_read_only; return this; }


	public ColumnBase setIsRequired(boolean is_required)
		{ m_is_required = is_required; return this; }


	public ColumnBase setShowOnAddForm(boolean show_on_add_form)
		{ m_show_on_add_form = show_on_add_form; return this; }


	public ColumnBase setShowPreviousValuesDropdown(boolean show_previous_values_dropdown)
	// Offer the values the table already holds in the column.
		{ m_show_previous_values_dropdown = show_previous_values_dropdown; return this; }


	public boolean showOnAddForm()
		{ return m_show_on_add_form; }


	public void writeInput(String value, int type, String table, Request request)
		throws IOException
	// Write the input, whose id and name are the column's name: the renderer's select, or else an input for the SQL type.
		{
		HTMLWriter writer = request.writer;
		if (m_renderer != null)
			{
			m_renderer.writeInput(m_name, value, request);
			return;
			}
		if (type == Types.BIT || type == Types.BOOLEAN)
			{
			// an unchecked box posts nothing, so the hidden input after it posts false
			writer.checkbox(m_name, "", "t".equals(value) || "true".equals(value), false);
			writer.hiddenInput(m_name, "false");
			return;
			}
		if (type == Types.DATE && value != null && value.indexOf('/') != -1)
			{
			// M/D/YYYY, as the calendar's add button gives the date
			String[] parts = value.split("/");
			value = String.format("%s-%02d-%02d", parts[2], Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
			}
		writer.write("<input class=\"form-control\" type=\"" + getInputType(type) + "\" id=\"" + m_name + "\" name=\"" + m_name + "\" value=\"" + HTMLWriter.escapeHTML(value == null ? "" : value) + "\"" + (m_show_previous_values_dropdown ? " list=\"" + m_name + "_list\">" : ">"));
		if (m_show_previous_values_dropdown)
			try (PreparedStatement statement = request.db.prepare("SELECT DISTINCT " + m_name + " FROM " + table + " WHERE " + m_name + " IS NOT NULL ORDER BY 1"); ResultSet rs = statement.executeQuery())
				{
				writer.write("<datalist id=\"" + m_name + "_list\">");
				while (rs.next())
					writer.write("<option value=\"" + HTMLWriter.escapeHTML(rs.getString(1)) + "\">");
				writer.write("</datalist>");
				}
			catch (SQLException e) { throw new RuntimeException(e); }
		}


	public void writeValue(String value, Request request)
		throws IOException
	// Write the value as text, the renderer's text for it if there is a renderer.
		{
		if (value != null)
			request.writer.write(HTMLWriter.escapeHTML(m_renderer != null ? m_renderer.getText(value) : value));
		}
	}
