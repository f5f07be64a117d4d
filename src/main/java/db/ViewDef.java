/*
 * Holds a table's display settings, filled in through chained setters and read through package
 * fields by View. Site.getViewDef finds a definition by asking each module, and newView gives a
 * View for each request. The name doubles as the table name until setFrom changes it. Column lists
 * fall back to the table's own columns, and unset columns to plain Column objects.
 */
package db;

import db.column.Column;
import db.column.ColumnBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* How the rows of a table are shown in forms and lists. */
public class ViewDef
	{
	/**
	 * Used until setAccessPolicy replaces it; View.save and writeRows consult it.
	 */
	AccessPolicy m_access_policy = new AccessPolicy();
	private String[] m_column_names_form;
	private String[] m_column_names_table;
	private Map<String,ColumnBase> m_columns = new HashMap<String,ColumnBase>();
	String m_default_order_by;
	/**
	 * View.dialogJS returns null for any mode not in this list, so with none set no edit or add
	 * buttons appear.
	 */
	List<View.Mode> m_dialog_modes = new ArrayList<View.Mode>();
	List<FormHook> m_form_hooks = new ArrayList<FormHook>();
	protected String m_from;
	protected String m_name;
	private String m_record_name;
	List<RelationshipDef> m_relationship_defs = new ArrayList<RelationshipDef>();


	public ViewDef(String name)
		{
		m_name = name;
		m_from = name;
		}


	public ViewDef addFormHook(FormHook form_hook)
		{
		m_form_hooks.add(form_hook);
		return this;
		}


	public ViewDef addRelationshipDef(RelationshipDef relationship_def)
		{
		m_relationship_defs.add(relationship_def);
		return this;
		}


	ColumnBase getColumn(String name)
		{
		ColumnBase column = m_columns.get(name);
		// Never returns null: a column never set gets a fresh plain Column on each call, so
		// settings made on it are not kept.
		return column != null ? column : new Column(name);
		}


	String[] getColumnNamesForm(JDBCTable table)
	// Return the form's columns: those set, or else the table's other than id and the keys.
		{
		if (m_column_names_form != null)
			return m_column_names_form;
		List<String> column_names = new ArrayList<String>();
		// For columns id, title, person_id and date, the form gets title and date.
		for (JDBCColumn column : table.m_columns)
			if (!column.getName().equals("id") && !column.getName().endsWith("_id"))
				column_names.add(column.getName());
		return column_names.toArray(new String[column_names.size()]);
		}


	String[] getColumnNamesTable(JDBCTable table)
		{ return m_column_names_table != null ? m_column_names_table : getColumnNamesForm(table); }


	String getRecordName()
		{ return m_record_name != null ? m_record_name : m_name; }


	public View newView(Request request)
		{ return new View(this, request); }


	public ViewDef setAccessPolicy(AccessPolicy access_policy)
		{ m_access_policy = access_policy; return this; }


	public ViewDef setColumn(ColumnBase column)
		{ m_columns.put(column.getName(), column); return this; }


	public ViewDef setColumnNamesForm(String[] column_names_form)
		{ m_column_names_form = column_names_form; return this; }


	public ViewDef setColumnNamesTable(String[] column_names_table)
		{ m_column_names_table = column_names_table; return this; }


	public ViewDef setDefaultOrderBy(String default_order_by)
		{ m_default_order_by = default_order_by; return this; }


	public ViewDef setDialogModes(View.Mode[] dialog_modes)
	// Set the modes whose forms the lists of rows open in dialogs.
		{ m_dialog_modes = Arrays.asList(dialog_modes); return this; }


	public ViewDef setFrom(String from)
		{ m_from = from; return this; }


	public ViewDef setRecordName(String record_name)
		{ m_record_name = record_name; return this; }
	}
