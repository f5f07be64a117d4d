/*
 * Decides the add, delete and edit buttons by role: each flag set in the constructor swaps the
 * base AccessPolicy's answer for hasRole, and a flag left false keeps the base answer.
 */
package db;

/* Adding, editing and deleting, each where its flag is true, need the role or an administrator.  Viewing needs neither. */
public class RoleAccessPolicy extends AccessPolicy
	{
	private boolean m_add;
	private boolean m_delete;
	private boolean m_edit;
	private String m_role;


	public RoleAccessPolicy(String role, boolean add, boolean edit, boolean delete, boolean view)
		{
		m_role = role;
		m_add = add;
		m_edit = edit;
		m_delete = delete;
		}


	/**
	 * False when no one is signed in; an administrator passes whatever m_role is.
	 */
	private boolean hasRole(Request request)
		{
		Person user = request.getUser();
		return user != null && (user.isAdministrator() || user.hasRole(m_role));
		}


	@Override
	public boolean showAddButton(View view, Request request)
		{ return m_add ? hasRole(request) : super.showAddButton(view, request); }


	@Override
	public boolean showDeleteButton(View view, Request request)
		{ return m_delete ? hasRole(request) : super.showDeleteButton(view, request); }


	@Override
	public boolean showEditButtons(Request request)
		{ return m_edit ? hasRole(request) : super.showEditButtons(request); }
	}
