package db.column;

/* A column shown as its SQL type suggests. */
public class Column extends ColumnBase
	{
	public Column(String name)
		{
		super(name);
		}
	}
