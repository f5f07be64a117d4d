package db;

import java.sql.Types;

public class JDBCColumn
	{
	private String m_name;
	private boolean m_on_delete_set_null;
	private String m_references;
	private int m_size;
	private int m_type;


	public JDBCColumn(String table)
		{
		this(table + "_id", table);
		}


	public JDBCColumn(String name, int type)
		{
		this(name, type, 0);
		}


	public JDBCColumn(String name, int type, int size)
		{
		m_name = name;
		m_type = type;
		m_size = size;
		}


	public JDBCColumn(String name, String table)
	// A key to the rows of the table.  Its rows go with the row they key unless setOnDeleteSetNull().
		{
		this(name, Types.INTEGER, 0);
		m_references = table;
		}


	String getDefinition()
	// Return the column's definition for CREATE TABLE and ALTER TABLE.
		{
		String type = switch (m_type)
			{
			case Types.BOOLEAN -> "BOOLEAN";
			case Types.DATE -> "DATE";
			case Types.INTEGER -> "INTEGER";
			case Types.TIME -> "TIME";
			case Types.TIMESTAMP -> "TIMESTAMP DEFAULT now()";
			default -> m_size > 0 ? "VARCHAR(" + m_size + ")" : "VARCHAR";
			};
		if (m_references != null)
			type += " REFERENCES " + m_references + " ON DELETE " + (m_on_delete_set_null ? "SET NULL" : "CASCADE");
		return m_name + " " + type;
		}


	String getName()
		{ return m_name; }


	int getType()
		{ return m_type; }


	public JDBCColumn setOnDeleteSetNull(boolean on_delete_set_null)
		{ m_on_delete_set_null = on_delete_set_null; return this; }
	}
