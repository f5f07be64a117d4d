/*
 * Serves one view definition for one request, reading the mode and row key from the db_mode and
 * db_key_value parameters. The servlet makes it through ViewDef.newView, then calls save when a
 * command is posted, writeRows in LIST mode, or newEditForm otherwise. save checks the view
 * definition's access policy before it changes any row, and writeRows and save both read the
 * definition's package fields. dialogJS builds the javascript behind the edit and add buttons that
 * writeRows writes.
 */
package db;

import db.column.ColumnBase;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import web.HTMLWriter;
import web.Table;
import web.URLStringBuilder;

/* A view definition at work for a request: the row the request names, in the mode it asks for. */
public class View
	{
	/**
	 * LIST makes the servlet write rows; every other mode makes it write a form.
	 */
	public enum Mode { ADD_FORM, EDIT_FORM, READ_ONLY_FORM, LIST }

	private String m_key_value;
	private Mode m_mode;
	List<RelationshipDef> m_relationships;
	Request m_request;
	ViewDef m_view_def;


	View(ViewDef view_def, Request request)
		{
		m_view_def = view_def;
		m_request = request;
		m_mode = request.getEnum("db_mode", Mode.class);
		m_key_value = request.getParameter("db_key_value");
		// A copy, so addRelationship changes this view only and not the view definition's list.
		m_relationships = new ArrayList<RelationshipDef>(view_def.m_relationship_defs);
		}


	public View addRelationship(RelationshipDef relationship_def)
		{
		m_relationships.add(relationship_def);
		return this;
		}


	String dialogJS(Mode mode, String title, URLStringBuilder url)
	// Return the javascript that opens the form of the mode in a dialog, or null if the view definition does not.
		{
		if (!m_view_def.m_dialog_modes.contains(mode))
			return null;
		// The builder is changed in place, so the caller's url also carries db_view_def and
		// db_mode afterwards.
		url.set("db_view_def", m_view_def.m_name).set("db_mode", mode.toString());
		return "new Dialog({cancel:true,component:true,ok:{text:'" + (mode == Mode.ADD_FORM ? "add" : "save") + "'},title:'" + HTMLWriter.escapeJavascriptString(title) + "',url:'" + HTMLWriter.escapeJavascriptString(url.toString()) + "',owner:c_(this),width:'auto'})";
		}


	public String getKeyValue()
		{ return m_key_value; }


	public Mode getMode()
		{ return m_mode; }


	public Form newEditForm()
		{ return new Form(this, m_mode); }


	String save(String command)
	// Insert, update or delete the row as the form's command says.  Return why it was refused, or null.
		{
		AccessPolicy access_policy = m_view_def.m_access_policy;
		boolean insert = command.equals("insert");
		// Insert asks showAddButton, delete asks showDeleteButton, and any other command, such as
		// update, asks showEditButtonForRow.
		if (insert ? !access_policy.showAddButton(this, m_request) : command.equals("delete") ? !access_policy.showDeleteButton(this, m_request) : !access_policy.showEditButtonForRow(this, m_request))
			return "You may not " + command + " this " + m_view_def.getRecordName().toLowerCase() + ".";
		String table = m_view_def.m_from;
		if (command.equals("delete"))
			try (PreparedStatement statement = m_request.db.prepare("DELETE FROM " + table + " WHERE id=?", m_key_value))
				{
				statement.executeUpdate();
				}
			catch (SQLException e) { throw new RuntimeException(e); }
		else
			{
			// Walks the table's real columns, so a posted parameter that names no column is never
			// written.
			JDBCTable table_def = m_request.db.getTable(table);
			List<String> form_columns = Arrays.asList(m_view_def.getColumnNamesForm(table_def));
			NameValuePairs name_value_pairs = new NameValuePairs();
			for (JDBCColumn jdbc_column : table_def.m_columns)
				{
				String name = jdbc_column.getName();
				ColumnBase column = m_view_def.getColumn(name);
				String value = m_request.getParameter(name);
				// id is always skipped; on update a column the request did not post is skipped
				// too, so its stored value stays.
				if (name.equals("id") || value == null && !insert)
					continue;
				if (!form_columns.contains(name) || column.isHidden() || column.isReadOnly())
					{
					// what the form does not let people change: its default on insert, or else a key the add form was given
					String default_value = column.getDefaultValue(m_request);
					// On update these columns are left alone. On insert a column that is on the
					// form but hidden or read only, with no default, is skipped. A column that is
					// not on the form keeps its posted value, such as the key that the add url
					// from writeRows carries.
					if (!insert || default_value == null && form_columns.contains(name))
						continue;
					if (default_value != null)
						value = default_value;
					}
				// A blank or spaces-only value counts as missing, so it can fail the required
				// check.
				if (value != null && value.trim().length() == 0)
					value = null;
				if (value == null && column.isRequired())
					return column.getDisplayName() + " is required.";
				// On insert a null value is left out of the insert; on update it is written,
				// clearing the column.
				if (value != null || !insert)
					name_value_pairs.set(name, value);
				}
			if (insert)
				m_request.db.insert(table, name_value_pairs);
			else
				m_request.db.update(table, name_value_pairs, "id=?", m_key_value);
			}
		// Clears m_options on every Options object given to the site through addObjects, after any
		// insert, update or delete.
		for (Object object : m_request.site.m_objects)
			if (object instanceof Options)
				((Options)object).m_options = null;
		return null;
		}


	void writeRows(String key_column, String key_value)
		throws IOException
	// Write the rows, those whose key_column holds the key value if it is given, with buttons that edit and add rows.
		{
		HTMLWriter writer = m_request.writer;
		JDBCTable table_def = m_request.db.getTable(m_view_def.m_from);
		String[] column_names = m_view_def.getColumnNamesTable(table_def);
		List<String> where = new ArrayList<String>();
		// The key is bound as the only parameter, and only when key_column is given, to match the
		// prepare call below.
		if (key_column != null)
			where.add(key_column + "=?");
		// The session filter set by ViewState.setBaseFilter is joined to the key test with AND.
		String base_filter = ViewState.getBaseFilter(m_view_def.m_name, m_request);
		if (base_filter != null)
			where.add(base_filter);
		// For example, from events, key_column person_id, no filter and no order gives SELECT *
		// FROM events WHERE person_id=? ORDER BY id.
		String sql = "SELECT * FROM " + m_view_def.m_from + (where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where)) + " ORDER BY " + (m_view_def.m_default_order_by == null ? "id" : m_view_def.m_default_order_by);
		Table table = new Table(writer).addClass("table table-condensed");
		try (PreparedStatement statement = key_column == null ? m_request.db.prepare(sql) : m_request.db.prepare(sql, key_value); ResultSet rs = statement.executeQuery())
			{
			while (rs.next())
				{
				table.tr();
				for (String column_name : column_names)
					{
					table.td();
					m_view_def.getColumn(column_name).writeValue(rs.getString(column_name), m_request);
					}
				// The edit button appears only when EDIT_FORM is one of the view definition's
				// dialog modes.
				String js = dialogJS(Mode.EDIT_FORM, "Edit " + m_view_def.getRecordName(), new URLStringBuilder(m_request.getContext() + "/db").set("db_key_value", rs.getString("id")));
				if (js != null)
					{
					table.td();
					writer.aButtonOnClick("edit", js);
					}
				}
			}
		catch (SQLException e) { throw new RuntimeException(e); }
		table.close();
		URLStringBuilder url = new URLStringBuilder(m_request.getContext() + "/db");
		// The add form's url carries the key, so save can fill the key column on insert.
		if (key_column != null)
			url.set(key_column, key_value);
		String js = dialogJS(Mode.ADD_FORM, "Add " + m_view_def.getRecordName(), url);
		// The add button needs both an ADD_FORM dialog and the access policy's consent.
		if (js != null && m_view_def.m_access_policy.showAddButton(this, m_request))
			writer.aButtonOnClick("add " + m_view_def.getRecordName().toLowerCase(), js);
		}
	}
