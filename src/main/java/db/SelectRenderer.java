package db;

import java.io.IOException;

import web.Select;
import web.Util;

/* Renders a column as a select of texts, each standing for a value. */
public class SelectRenderer
	{
	private String m_on_change;
	private String[] m_texts;
	private String[] m_values;


	public SelectRenderer(String[] options)
		{
		this(options, options);
		}


	public SelectRenderer(String[] texts, String[] values)
		{
		m_texts = texts;
		m_values = values;
		}


	public String getFirstValue()
		{ return m_values[0]; }


	public String getText(String value)
	// Return the text of the value, or the value if none stands for it.
		{
		int index = value == null ? -1 : Util.indexOf(m_values, value);
		return index == -1 ? value : m_texts[index];
		}


	public SelectRenderer setOnChange(String on_change)
		{ m_on_change = on_change; return this; }


	public void writeInput(String name, String value, Request request)
		throws IOException
	// Write the select, with id and name the given name.
		{
		Select select = new Select(name, new String[0]);
		for (int i=m_texts.length-1; i>=0; i--)
			select.addFirstOption(m_texts[i], m_values[i]);
		select.setSelectedOption(getText(value), value);
		select.setOnChange(m_on_change);
		request.writer.setAttribute("id", name);
		request.writer.setAttribute("class", "form-control");
		select.write(request);
		}
	}
