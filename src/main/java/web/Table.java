package web;

import java.io.IOException;

public class Table
	{
	private String m_class;
	private boolean m_in_cell;
	private boolean m_in_row;
	private boolean m_open;
	private HTMLWriter m_writer;


	public Table(HTMLWriter writer)
		{
		m_writer = writer;
		}


	public Table addClass(String css_class)
	// Add a class to the table.  Call it before anything is written.
		{
		m_class = m_class == null ? css_class : m_class + " " + css_class;
		return this;
		}


	public void close()
		throws IOException
		{
		if (!m_open)
			return;
		closeCell();
		if (m_in_row)
			m_writer.write("</tr>");
		m_writer.write("</table>");
		m_open = m_in_row = false;
		}


	private void closeCell()
		throws IOException
		{
		if (m_in_cell)
			m_writer.tagClose();
		m_in_cell = false;
		}


	public Table td()
		throws IOException
	// Open a cell, in a new row if none is open.  Pending writer attributes go on the cell.
		{
		if (m_in_row)
			closeCell();
		else
			tr();
		m_writer.tagOpen("td");
		m_in_cell = true;
		return this;
		}


	public Table td(int colspan)
		throws IOException
		{
		m_writer.setAttribute("colspan", Integer.toString(colspan));
		return td();
		}


	public Table td(String text)
		throws IOException
		{
		td();
		m_writer.write(text);
		return this;
		}


	public Table tr()
		throws IOException
		{
		if (!m_open)
			m_writer.write(m_class == null ? "<table>" : "<table class=\"" + m_class + "\">");
		m_open = true;
		closeCell();
		if (m_in_row)
			m_writer.write("</tr>");
		m_writer.write("<tr>");
		m_in_row = true;
		return this;
		}
	}
