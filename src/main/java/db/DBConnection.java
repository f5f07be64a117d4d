package db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class DBConnection
	{
	private Connection m_connection;


	public DBConnection(Site site)
		{
		Properties properties = new Properties();
		properties.setProperty("user", site.getSetting("db_user"));
		properties.setProperty("password", site.getSetting("db_password"));
		// lets the database turn the text of a form's inputs into the column's type
		properties.setProperty("stringtype", "unspecified");
		try
			{
			m_connection = DriverManager.getConnection(site.getSetting("db_url"), properties);
			}
		catch (SQLException e) { throw new RuntimeException(e); }
		}


	public void close()
		{
		try { m_connection.close(); } catch (SQLException e) { throw new RuntimeException(e); }
		}


	public int countRows(String table, String where)
		{ return lookupInt(table, "COUNT(*)", where, 0); }


	public void createIndex(String table, String column)
		{ execute("CREATE INDEX IF NOT EXISTS " + table + "_" + column + "_index ON " + table + " (" + column + ")"); }


	public void createManyTable(String one_table, String many_table, String columns)
	// Create the table of the rows that belong to a row of one_table, keyed by <one_table>_id.
		{ createTable(many_table, new JDBCColumn(one_table).getDefinition() + "," + columns); }


	public void createTable(String name, String columns)
	// Create the table, with an id column and the given ones, if it does not exist.
		{ execute("CREATE TABLE IF NOT EXISTS " + name + " (id SERIAL PRIMARY KEY," + columns + ")"); }


	public void delete(String table, String where)
		{ execute("DELETE FROM " + table + " WHERE " + where); }


	public static String escape(String string)
	// Escape the string for a quoted SQL literal.
		{ return string.replace("'", "''"); }


	void execute(String sql)
		{
		try (Statement statement = m_connection.createStatement())
			{
			statement.execute(sql);
			}
		catch (SQLException e) { throw new RuntimeException(sql, e); }
		}


	public JDBCTable getTable(String name)
	// Return the table with its columns, or null if there is none of that name.
		{
		JDBCTable table = new JDBCTable(name);
		try (ResultSet rs = m_connection.getMetaData().getColumns(null, null, name, null))
			{
			while (rs.next())
				table.add(new JDBCColumn(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE")));
			}
		catch (SQLException e) { throw new RuntimeException(e); }
		return table.m_columns.isEmpty() ? null : table;
		}


	public JDBCTable getTable(String name, boolean create)
		{
		if (create)
			execute("CREATE TABLE IF NOT EXISTS " + name + " (id SERIAL PRIMARY KEY)");
		return getTable(name);
		}


	int insert(String table, NameValuePairs name_value_pairs)
	// Insert a row and return its id.
		{
		List<String> marks = new ArrayList<String>();
		for (int i=0; i<name_value_pairs.m_pairs.size(); i++)
			marks.add("?");
		String sql = "INSERT INTO " + table + " (" + String.join(",", name_value_pairs.m_pairs.keySet()) + ") VALUES (" + String.join(",", marks) + ") RETURNING id";
		try (PreparedStatement statement = prepare(sql, name_value_pairs.m_pairs.values().toArray()); ResultSet rs = statement.executeQuery())
			{
			rs.next();
			return rs.getInt(1);
			}
		catch (SQLException e) { throw new RuntimeException(e); }
		}


	public boolean lookupBoolean(Query query)
	// Return the first column of the first row, or false if there is none.
		{
		try (Statement statement = m_connection.createStatement(); ResultSet rs = statement.executeQuery(query.toString()))
			{
			return rs.next() && rs.getBoolean(1);
			}
		catch (SQLException e) { throw new RuntimeException(e); }
		}


	public int lookupInt(String table, String column, String where, int default_value)
	// Return the column of the first row matching the where clause, or the default if there is none.
		{
		try (ResultSet rs = select(column, table, where))
			{
			int value = rs.next() ? rs.getInt(1) : default_value;
			rs.getStatement().close();
			return value;
			}
		catch (SQLException e) { throw new RuntimeException(e); }
		}


	public PreparedStatement prepare(String sql, Object... values)
	// Return the statement with the values set for its parameters.
		throws SQLException
		{
		PreparedStatement statement = m_connection.prepareStatement(sql);
		for (int i=0; i<values.length; i++)
			statement.setObject(i + 1, values[i]);
		return statement;
		}


	public ResultSet select(String sql)
	// Run the query.  The caller closes rs.getStatement().
		{
		try
			{
			return m_connection.createStatement().executeQuery(sql);
			}
		catch (SQLException e) { throw new RuntimeException(sql, e); }
		}


	public ResultSet select(String columns, String from, String where)
		{ return select("SELECT " + columns + " FROM " + from + (where == null || where.length() == 0 ? "" : " WHERE " + where)); }


	public void update(String table, NameValuePairs name_value_pairs, String where, Object... where_values)
	// Set the values in the rows matching the where clause, whose parameters take the where values.
		{
		List<String> sets = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>(name_value_pairs.m_pairs.values());
		for (String name : name_value_pairs.m_pairs.keySet())
			sets.add(name + "=?");
		Collections.addAll(values, where_values);
		try (PreparedStatement statement = prepare("UPDATE " + table + " SET " + String.join(",", sets) + " WHERE " + where, values.toArray()))
			{
			statement.executeUpdate();
			}
		catch (SQLException e) { throw new RuntimeException(e); }
		}
	}
