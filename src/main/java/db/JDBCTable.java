/*
 * Holds a table's columns, either as read from the database or as a definition. The two ALTER
 * TABLE methods bring the live table in line with a definition and keep this list matching the
 * changes.
 */
package db;

import java.util.ArrayList;
import java.util.List;

public class JDBCTable
	{
	/**
	 * When DBConnection.getTable() finds no columns, it returns null rather than an empty table.
	 */
	List<JDBCColumn> m_columns = new ArrayList<JDBCColumn>();
	private String m_name;


	/**
	 * For definitions passed as table_def, whose name is never used.
	 */
	public JDBCTable()
		{
		}


	JDBCTable(String name)
		{
		m_name = name;
		}


	public JDBCTable add(JDBCColumn column)
		{
		m_columns.add(column);
		return this;
		}


	public JDBCTable createMissingColumns(JDBCTable table_def, DBConnection db)
	// Add the columns of the definition that this table lacks.
		{
		for (JDBCColumn column : table_def.m_columns)
			if (getColumn(column.getName()) == null)
				{
				db.execute("ALTER TABLE " + m_name + " ADD COLUMN " + column.getDefinition());
				m_columns.add(column);
				}
		return this;
		}


	public JDBCTable dropExtraColumns(JDBCTable table_def, DBConnection db)
	// Drop the columns, other than id, that the definition lacks.
		{
		// Iterates over a copy because the loop removes from m_columns.
		for (JDBCColumn column : new ArrayList<JDBCColumn>(m_columns))
			if (!column.getName().equals("id") && table_def.getColumn(column.getName()) == null)
				{
				db.execute("ALTER TABLE " + m_name + " DROP COLUMN " + column.getName());
				m_columns.remove(column);
				}
		return this;
		}


	public JDBCColumn getColumn(String name)
		{
		// An exact, case-sensitive name match; the first match wins.
		for (JDBCColumn column : m_columns)
			if (column.getName().equals(name))
				return column;
		return null;
		}
	}
