/*
 * Writes the HTML form for a view's row in add, edit or read-only mode; the form posts to /db.
 * Edit is lowered to read-only when the access policy refuses the row. Current values are read by
 * id, except in add mode, where they come from request parameters or column defaults. Related rows
 * and the form hooks are written after the columns.
 */
package db;

import db.column.ColumnBase;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import web.HTMLWriter;

public class Form
	{
	private View.Mode m_mode;
	private View m_view;


	Form(View view, View.Mode mode)
		{
		m_view = view;
		m_mode = mode;
		}


	public Form setMode(View.Mode mode)
		{ m_mode = mode; return this; }


	public void write()
		throws IOException
	// Write the form of the view's row: a row <column>_row for each column with its input, whose id is the column's name, then the related rows.
		{
		Request request = m_view.m_request;
		HTMLWriter writer = request.writer;
		ViewDef view_def = m_view.m_view_def;
		View.Mode mode = m_mode;
		if (mode == View.Mode.EDIT_FORM && !view_def.m_access_policy.showEditButtonForRow(m_view, request))
			mode = View.Mode.READ_ONLY_FORM;
		JDBCTable table = request.db.getTable(view_def.m_from);
		Map<String,String> values = new HashMap<String,String>();
		// An add form has no row yet, so no row is read and the key value isn't used.
		if (mode != View.Mode.ADD_FORM)
			try (PreparedStatement statement = request.db.prepare("SELECT * FROM " + view_def.m_from + " WHERE id=?", m_view.getKeyValue()); ResultSet rs = statement.executeQuery())
				{
				// When no row has that id, values stays empty and every input is written with a
				// null value.
				if (rs.next())
					for (JDBCColumn column : table.m_columns)
						values.put(column.getName(), rs.getString(column.getName()));
				}
			catch (SQLException e) { throw new RuntimeException(e); }
		List<String> column_names = Arrays.asList(view_def.getColumnNamesForm(table));
		writer.setAttribute("action", request.getContext() + "/db");
		writer.setAttribute("onsubmit", "return false");
		writer.tagOpen("form");
		// A read-only form carries no command, so submitting it changes nothing.
		if (mode != View.Mode.READ_ONLY_FORM)
			{
			writer.hiddenInput("db_cmd", mode == View.Mode.ADD_FORM ? "insert" : "update");
			writer.hiddenInput("db_view_def", view_def.m_name);
			if (mode == View.Mode.EDIT_FORM)
				writer.hiddenInput("db_key_value", m_view.getKeyValue());
			}
		for (JDBCColumn jdbc_column : table.m_columns)
			{
			String name = jdbc_column.getName();
			ColumnBase column = view_def.getColumn(name);
			String value = values.get(name);
			if (mode == View.Mode.ADD_FORM)
				{
				// the add form takes a first value from the request parameter of the column's name
				value = request.getParameter(name);
				if (value == null)
					value = column.getDefaultValue(request);
				else
				if (!column_names.contains(name))
					writer.hiddenInput(name, value);
				}
			// Outside add mode this stores the value that was just read, unchanged.
			values.put(name, value);
			}
		writer.write("<table class=\"table\">");
		for (String name : column_names)
			{
			ColumnBase column = view_def.getColumn(name);
			if (mode == View.Mode.ADD_FORM && !column.showOnAddForm())
				continue;
			if (column.isHidden())
				{
				writer.hiddenInput(name, values.get(name));
				continue;
				}
			writer.write("<tr id=\"" + name + "_row\"><td>" + HTMLWriter.escapeHTML(column.getDisplayName()) + "</td><td>");
			// Read-only columns show their value even on edit and add forms.
			if (mode == View.Mode.READ_ONLY_FORM || column.isReadOnly())
				column.writeValue(values.get(name), request);
			else
				column.writeInput(values.get(name), table.getColumn(name).getType(), view_def.m_from, request);
			writer.write("</td></tr>");
			}
		// Related rows are keyed to this row's id, so they are shown only once the row exists.
		if (mode != View.Mode.ADD_FORM)
			for (RelationshipDef relationship : m_view.m_relationships)
				relationship.write(m_view, request);
		writer.write("</table>");
		// The delete button switches db_cmd to delete and then submits through the enclosing
		// dialog's ok().
		if (mode == View.Mode.EDIT_FORM && view_def.m_access_policy.showDeleteButton(m_view, request))
			writer.write("<button type=\"button\" class=\"btn btn-danger\" onclick=\"if(confirm('Delete this " + HTMLWriter.escapeHTML(view_def.getRecordName().toLowerCase()) + "?')){this.form.db_cmd.value='delete';this.getParent('.modal').retrieve('dialog').ok()}\">delete</button>");
		writer.tagClose();
		// Hooks run after the form is closed, with the mode it was actually written in and
		// printer_friendly always false.
		for (FormHook form_hook : view_def.m_form_hooks)
			form_hook.after(m_view, mode, false, request);
		}
	}
