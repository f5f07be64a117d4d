/*
 * Builds a SELECT statement from its parts: null columns become *, and a limit of 0 or less adds
 * no LIMIT.
 */
package db;

public class Query
	{
	private String m_columns;
	String m_from;
	private int m_limit;
	private String m_order_by;
	private String m_where;


	public Query(String columns, String from, String where)
		{
		this(columns, from, where, null);
		}


	public Query(String columns, String from, String where, String order_by)
		{
		m_columns = columns;
		m_from = from;
		m_where = where;
		m_order_by = order_by;
		}


	public Query andWhere(String where)
		{
		// For example, where "a=1" followed by andWhere("b=2") gives a=1 AND b=2, with no
		// parentheses added.
		m_where = m_where == null ? where : m_where + " AND " + where;
		return this;
		}


	public String getWhere()
		{ return m_where; }


	public Query setLimit(int limit)
		{ m_limit = limit; return this; }


	@Override
	public String toString()
	// Return the SELECT statement.
		{
		// For example, columns "id,name", from rooms, where x and limit 5 give SELECT id,name FROM
		// rooms WHERE x LIMIT 5.
		StringBuilder sql = new StringBuilder("SELECT ").append(m_columns == null ? "*" : m_columns).append(" FROM ").append(m_from);
		if (m_where != null)
			sql.append(" WHERE ").append(m_where);
		if (m_order_by != null)
			sql.append(" ORDER BY ").append(m_order_by);
		if (m_limit > 0)
			sql.append(" LIMIT ").append(m_limit);
		return sql.toString();
		}
	}
