package web;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class HTMLWriter
	{
	private static AtomicInteger s_component_id = new AtomicInteger();

	private Map<String,String> m_attributes = new LinkedHashMap<String,String>();
	private Deque<String> m_tags = new ArrayDeque<String>();
	private Writer m_writer;


	public HTMLWriter(Writer writer)
		{
		m_writer = writer;
		}


	public HTMLWriter aButtonOnClick(String text, String js)
		throws IOException
	// Write a link that looks like a button and runs the javascript when clicked.
		{
		m_attributes.putIfAbsent("class", "btn btn-default");
		return aOnClick(text, js);
		}


	public HTMLWriter aOnClick(String text, String js)
		throws IOException
	// Write a link that runs the javascript when clicked, or plain text in a link when js is null.
		{
		aOnClickOpen(js);
		write(text);
		return tagClose();
		}


	public HTMLWriter aOnClickOpen(String js)
		throws IOException
	// Open a link that runs the javascript when clicked.  tagClose() closes it.
		{
		if (js != null)
			{
			setAttribute("href", "#");
			setAttribute("onclick", js + ";return false;");
			}
		tagOpen("a");
		return this;
		}


	public HTMLWriter br()
		throws IOException
		{ return write("<br />"); }


	public HTMLWriter buttonIconOnClick(String icon, String js)
		throws IOException
	// Write a button showing the Bootstrap glyphicon that runs the javascript when clicked.
		{
		m_attributes.putIfAbsent("class", "btn btn-default");
		setAttribute("type", "button");
		setAttribute("onclick", js);
		tagOpen("button");
		write("<span class=\"glyphicon glyphicon-" + icon + "\"></span>");
		return tagClose();
		}


	public HTMLWriter checkbox(String name, String label, boolean checked, boolean inline)
		throws IOException
	// Write a check box with its label.  Pending attributes go on the check box.
		{
		write(inline ? "<label class=\"checkbox-inline\">" : "<label>");
		setAttribute("type", "checkbox");
		setAttribute("id", name);
		setAttribute("name", name);
		if (checked)
			setAttribute("checked", "checked");
		writeTag("input");
		return write(" ").write(label).write("</label>");
		}


	public String componentOpen(String url, String crumb)
		throws IOException
	// Open the element of a component, which c_() finds and replace() reloads from the url.  Return its id.
		{
		String id = "c" + s_component_id.incrementAndGet();
		setAttribute("id", id);
		setAttribute("data-url", url);
		if (crumb != null)
			setAttribute("data-crumb", crumb);
		tagOpen("div");
		return id;
		}


	public static String escapeHTML(String string)
		{ return string.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }


	public static String escapeJavascriptString(String string)
	// Escape the string for a single or double quoted javascript string, also inside an HTML attribute.
		{
		if (string == null)
			return "";
		return string.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\x22").replace("<", "\\x3C").replace("\n", "\\n").replace("\r", "\\r");
		}


	public HTMLWriter hiddenInput(String name, String value)
		throws IOException
		{
		setAttribute("type", "hidden");
		setAttribute("name", name);
		setAttribute("value", value == null ? "" : value);
		writeTag("input");
		return this;
		}


	public HTMLWriter javascript(String code)
		throws IOException
		{ return scriptOpen().write(code).scriptClose(); }


	public HTMLWriter javascriptFunction(String name, String params, String body)
		throws IOException
		{ return write("function " + name + "(" + params + "){" + body + "}"); }


	public HTMLWriter nbsp()
		throws IOException
		{ return write("&nbsp;"); }


	public HTMLWriter scriptClose()
		throws IOException
		{ return write("</script>"); }


	public HTMLWriter scriptOpen()
		throws IOException
		{ return write("<script>"); }


	public HTMLWriter setAttribute(String name, String value)
	// Set an attribute of the next tag written.
		{
		m_attributes.put(name, value);
		return this;
		}


	public HTMLWriter space()
		throws IOException
		{ return write(" "); }


	public HTMLWriter tag(String tag, String text)
		throws IOException
		{
		tagOpen(tag);
		write(text);
		return tagClose();
		}


	public HTMLWriter tagClose()
		throws IOException
		{ return write("</" + m_tags.pop() + ">"); }


	public int tagOpen(String tag)
		throws IOException
	// Write the tag with the pending attributes and return a mark for tagsCloseTo().
		{
		writeTag(tag);
		m_tags.push(tag);
		return m_tags.size() - 1;
		}


	public HTMLWriter tagsCloseTo(int mark)
		throws IOException
	// Close the tags opened since tagOpen() returned the mark, that one included.
		{
		while (m_tags.size() > mark)
			tagClose();
		return this;
		}


	public HTMLWriter write(int i)
		throws IOException
		{ return write(Integer.toString(i)); }


	public HTMLWriter write(String string)
		throws IOException
		{
		if (string != null)
			m_writer.write(string);
		return this;
		}


	private void writeTag(String tag)
		throws IOException
	// Write the start tag with the pending attributes.
		{
		m_writer.write("<" + tag);
		for (Map.Entry<String,String> attribute : m_attributes.entrySet())
			m_writer.write(" " + attribute.getKey() + "=\"" + escapeHTML(attribute.getValue()) + "\"");
		m_writer.write(">");
		m_attributes.clear();
		}
	}
