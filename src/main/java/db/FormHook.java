/*
 * Work done after a form is written, given its effective mode.
 */
package db;

import java.io.IOException;

public interface FormHook
	{
	void after(View view, View.Mode mode, boolean printer_friendly, Request request) throws IOException;
	}
