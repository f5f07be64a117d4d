package db;

import java.io.IOException;

/* Rows of another view definition that go with a row, written in its form. */
public abstract class RelationshipDef
	{
	protected String m_view_def_name;


	public RelationshipDef(String view_def_name)
		{
		m_view_def_name = view_def_name;
		}


	abstract void write(View view, Request request) throws IOException;
	}
