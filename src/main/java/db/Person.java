/*
 * Roles are read once, with the connection given to the constructor, so later changes to
 * user_roles don't show on an existing object. The email is read again on each call, with whatever
 * connection the caller passes.
 */
package db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/* A row of the people table, with the roles given to it in user_roles. */
public class Person
	{
	private int m_id;
	private Set<String> m_roles = new HashSet<String>();


	public Person(int id, DBConnection db)
		{
		m_id = id;
		try (PreparedStatement statement = db.prepare("SELECT role FROM user_roles WHERE people_id=?", id); ResultSet rs = statement.executeQuery())
			{
			while (rs.next())
				m_roles.add(rs.getString(1));
			}
		catch (SQLException e) { throw new RuntimeException(e); }
		}


	public String getEmail(DBConnection db)
		{
		try (PreparedStatement statement = db.prepare("SELECT email FROM people WHERE id=?", m_id); ResultSet rs = statement.executeQuery())
			{
			// Null when no people row has this id.
			return rs.next() ? rs.getString(1) : null;
			}
		catch (SQLException e) { throw new RuntimeException(e); }
		}


	public int getId()
		{ return m_id; }


	boolean hasRole(String role)
		{ return m_roles.contains(role); }


	public boolean isAdministrator()
		{ return hasRole("administrator"); }
	}
