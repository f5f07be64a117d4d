package db;

import java.io.IOException;

import web.HTMLWriter;

/* The rows of the view definition that are keyed by <from table>_id to the form's row. */
public class OneToMany extends RelationshipDef
	{
	private boolean m_span_form_cols = true;


	public OneToMany(String view_def_name)
		{
		super(view_def_name);
		}


	public OneToMany setSpanFormCols(boolean span_form_cols)
	// Set whether the rows span the form's label and input columns, rather than sit in the input column.
		{ m_span_form_cols = span_form_cols; return this; }


	@Override
	void write(View view, Request request)
		throws IOException
		{
		View many_view = request.site.newView(m_view_def_name, request);
		String label = HTMLWriter.escapeHTML(many_view.m_view_def.getRecordName()) + "s";
		request.writer.write(m_span_form_cols ? "<tr><td colspan=\"2\"><b>" + label + "</b><br />" : "<tr><td>" + label + "</td><td>");
		many_view.writeRows(view.m_view_def.m_from + "_id", view.getKeyValue());
		request.writer.write("</td></tr>");
		}
	}
