package calendar;

import db.FormHook;
import db.OneToMany;
import db.Query;
import db.Request;
import db.View;
import db.ViewDef;

import java.io.IOException;

/**
 * Extended view definition class for events.
 */

public class EventViewDef extends ViewDef implements FormHook {

    private boolean m_support_registrations;

    /**
     * Constructor.
     * @param name          Name of the view definition.
     */
    public EventViewDef(String name, boolean support_registrations) {
        super(name);
        m_support_registrations = support_registrations;
        addFormHook(this);
    }

    /**
     * Called after the writing of each form by the ViewDef.  Adds the javascript to toggle the
     * visibility of the end date select when repeat changes.
     * @param view The view being rendered
     * @param mode The mode the form is in (see View.Mode)
     * @param printer_friendly True if the form should lack javascript and form elements
     * @param request The request currently being processed
     */
    public void after(View view, View.Mode mode, boolean printer_friendly, Request request) throws IOException {
        request.writer.javascript("var r=$('repeat');if(r)$('end_date_row').style.display=r.selectedIndex==0?'none':null;");
    }

    /**
     * Per the ViewDef interface method specification, returns a new
     * View object for this view definition.  If registrations are
     * supported and the event has register_people set, then also adds
     * a related table named &lt;name&gt;_registrations.
     *
     * @param request  Request object from which the new object can gather information.
     */
    public View newView(Request request) {
        View view = super.newView(request);
        if (m_support_registrations && 
            (request.getParameter("db_relationship") == null || view.getMode() != View.Mode.ADD_FORM) &&
            request.db.lookupBoolean(new Query("register_people", m_from, "id=" + view.getKeyValue())))
            view.addRelationship(new OneToMany(m_name + "_registrations"));
        return view;
    }
}
