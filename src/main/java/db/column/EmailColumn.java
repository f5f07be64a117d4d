package db.column;

/* A column of email addresses. */
public class EmailColumn extends ColumnBase
	{
	public EmailColumn(String name)
		{
		super(name);
		}


	@Override
	protected String getInputType(int type)
		{ return "email"; }
	}
