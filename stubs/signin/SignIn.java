package signin;

import db.DBConnection;
import db.Person;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;

/* A stand-in for the site's sign-in service, not the service itself: it seeds the people below and
 * signs them in by HTTP Basic authorization with the user name and password listed here. */
public class SignIn
	{
	// user name, password, first, last, email, role
	private static final String[][] s_people = {
		{"ann", "ann", "Ann", "Smith", "ann@localhost", null},
		{"bob", "bob", "Bob", "Jones", "bob@localhost", null},
		{"admin", "admin", "Ada", "Admin", "admin@localhost", "administrator"}
		};


	public static Person getUser(HttpServletRequest http_request, DBConnection db)
	// Return the person whose user name and password the request's Basic authorization carries, or null.
		{
		String authorization = http_request.getHeader("Authorization");
		if (authorization == null || !authorization.startsWith("Basic "))
			return null;
		String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
		for (String[] person : s_people)
			if (credentials.equals(person[0] + ":" + person[1]))
				try (PreparedStatement statement = db.prepare("SELECT id FROM people WHERE user_name=?", person[0]); ResultSet rs = statement.executeQuery())
					{
					return rs.next() ? new Person(rs.getInt(1), db) : null;
					}
				catch (SQLException e) { throw new RuntimeException(e); }
		return null;
		}


	public static void seed(DBConnection db)
	// Add the people, and their roles, that are missing.
		{
		for (String[] person : s_people)
			try (PreparedStatement statement = db.prepare("INSERT INTO people (user_name,first,last,email) VALUES (?,?,?,?) ON CONFLICT (user_name) DO NOTHING", person[0], person[2], person[3], person[4]))
				{
				statement.executeUpdate();
				if (person[5] != null)
					try (PreparedStatement role = db.prepare("INSERT INTO user_roles (people_id,role) SELECT id,? FROM people WHERE user_name=? AND NOT EXISTS (SELECT 1 FROM user_roles WHERE people_id=people.id AND role=?)", person[5], person[0], person[5]))
						{
						role.executeUpdate();
						}
				}
			catch (SQLException e) { throw new RuntimeException(e); }
		}


	public static void signIn(Person user, HttpServletRequest http_request, HttpServletResponse http_response)
		throws IOException
	// Ask the browser for a user name and password until they are right, then go to the page.
		{
		if (user == null)
			{
			http_response.setHeader("WWW-Authenticate", "Basic realm=\"calendar\"");
			http_response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			}
		else
			{
			http_response.setStatus(HttpServletResponse.SC_FOUND);
			http_response.setHeader("Location", http_request.getContextPath() + "/");
			}
		}
	}
