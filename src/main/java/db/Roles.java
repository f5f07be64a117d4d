package db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class Roles
	{
	public static void addRole(String role, DBConnection db)
	// Add the role to the roles that people can be given, in the user_roles table.
		{
		try (PreparedStatement statement = db.prepare("INSERT INTO roles (role) VALUES (?) ON CONFLICT DO NOTHING", role))
			{
			statement.executeUpdate();
			}
		catch (SQLException e) { throw new RuntimeException(e); }
		}
	}
