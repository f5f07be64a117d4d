package web;

import java.io.IOException;

public class Dropdown
	{
	private String m_css_class;
	private String m_label;
	private HTMLWriter m_writer;


	public Dropdown(String label, String css_class, HTMLWriter writer)
		{
		m_label = label;
		m_css_class = css_class;
		m_writer = writer;
		}


	public Dropdown aOnClick(String text, String js)
		throws IOException
	// Add an item that runs the javascript when clicked.
		{
		m_writer.write("<li>");
		m_writer.aOnClick(text, js);
		m_writer.write("</li>");
		return this;
		}


	public void close()
		throws IOException
		{
		m_writer.write("</ul>");
		m_writer.tagClose();
		}


	public Dropdown open()
		throws IOException
	// Write the button that opens the menu on click, and open the menu.  Pending writer attributes go on the dropdown.
		{
		m_writer.setAttribute("class", m_css_class == null ? "dropdown" : "dropdown " + m_css_class);
		m_writer.tagOpen("div");
		m_writer.write("<button type=\"button\" class=\"btn btn-default dropdown-toggle\" onclick=\"this.getParent().toggleClass('open')\">");
		m_writer.write(m_label);
		m_writer.write(" <span class=\"caret\"></span></button><ul class=\"dropdown-menu\">");
		return this;
		}
	}
