package db;

/* Who may add, edit and delete rows.  This one lets anybody who is signed in. */
public class AccessPolicy
	{
	public boolean showAddButton(View view, Request request)
		{ return request.getUser() != null; }


	public boolean showDeleteButton(View view, Request request)
		{ return showEditButtonForRow(view, request); }


	public boolean showEditButtonForRow(View view, Request request)
		{ return showEditButtons(request); }


	public boolean showEditButtons(Request request)
		{ return request.getUser() != null; }
	}
