package web;

import db.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Select
	{
	private String m_name;
	private String m_on_change;
	private List<SelectOption> m_options = new ArrayList<SelectOption>();
	private String m_select_func_name;
	private SelectOption m_selected_option;


	public Select(String name, String[] options)
		{
		m_name = name;
		for (String option : options)
			m_options.add(new SelectOption(option, option));
		}


	public Select addFirstOption(String text, String value)
		{
		m_options.add(0, new SelectOption(text, value));
		return this;
		}


	public Select setOnChange(String on_change)
		{ m_on_change = on_change; return this; }


	public Select setSelectedOption(String text, String value)
	// Select the option of that value.  It is added when the options lack it.
		{
		m_selected_option = value == null ? null : new SelectOption(text, value);
		return this;
		}


	public Select setSelectFuncName(String select_func_name)
	// Name a function, set on the top window, that selects the selected option again.
		{ m_select_func_name = select_func_name; return this; }


	public void write(Request request)
		throws IOException
	// Write the select.  Pending writer attributes go on the select.
		{
		HTMLWriter writer = request.writer;
		writer.setAttribute("name", m_name);
		if (m_on_change != null)
			writer.setAttribute("onchange", m_on_change);
		writer.tagOpen("select");
		boolean found = false;
		for (SelectOption option : m_options)
			found |= writeOption(option, writer);
		if (!found && m_selected_option != null)
			writeOption(m_selected_option, writer);
		writer.tagClose();
		if (m_select_func_name != null && m_selected_option != null)
			writer.javascript("top." + m_select_func_name + "=function(){var s=document.getElement('select[name=" + m_name + "]');if(s)s.value='" + HTMLWriter.escapeJavascriptString(m_selected_option.getValue()) + "'}");
		}


	private boolean writeOption(SelectOption option, HTMLWriter writer)
		throws IOException
	// Write the option and return true if it is the selected one.
		{
		boolean selected = m_selected_option != null && m_selected_option.getValue().equals(option.getValue());
		if (selected)
			writer.setAttribute("selected", "selected");
		writer.setAttribute("value", option.getValue());
		writer.tag("option", HTMLWriter.escapeHTML(option.getText()));
		return selected;
		}
	}
