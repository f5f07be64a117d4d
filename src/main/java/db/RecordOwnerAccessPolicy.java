package db;

import db.column.ColumnBase;
import db.column.LookupColumn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/* A row's _owner_, or an administrator, may edit and delete it, each where its flag is true.  Anybody signed in may add rows; viewing needs nothing. */
public class RecordOwnerAccessPolicy extends AccessPolicy
	{
	private boolean m_delete;
	private boolean m_edit;


	public RecordOwnerAccessPolicy(boolean add, boolean edit, boolean delete, boolean view)
		{
		m_edit = edit;
		m_delete = delete;
		}


	public ColumnBase getColumn(String display_name, Site site)
	// Return the _owner_ column, which is the person adding the row.
		{
		LookupColumn column = new LookupColumn("_owner_", "people", "first,last");
		column.setFilter(site.getPeopleFilter());
		column.setDefaultToUserId();
		return column.setDisplayName(display_name);
		}


	private boolean isOwner(View view, Request request)
		{
		Person user = request.getUser();
		if (user == null)
			return false;
		if (user.isAdministrator())
			return true;
		try (PreparedStatement statement = request.db.prepare("SELECT _owner_ FROM " + view.m_view_def.m_from + " WHERE id=?", view.getKeyValue()); ResultSet rs = statement.executeQuery())
			{
			return rs.next() && rs.getInt(1) == user.getId();
			}
		catch (SQLException e) { throw new RuntimeException(e); }
		}


	@Override
	public boolean showDeleteButton(View view, Request request)
		{ return m_delete ? isOwner(view, request) : super.showDeleteButton(view, request); }


	@Override
	public boolean showEditButtonForRow(View view, Request request)
		{ return m_edit ? isOwner(view, request) : super.showEditButtonForRow(view, request); }
	}
