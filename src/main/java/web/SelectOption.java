/*
 * Holds the shown text and the submitted value of one option in a select list.
 */
package web;

public class SelectOption
	{
	private String m_text;
	private String m_value;


	public SelectOption(String text, String value)
		{
		m_text = text;
		m_value = value;
		}


	public String getText()
		{ return m_text; }


	public String getValue()
		{ return m_value; }
	}
