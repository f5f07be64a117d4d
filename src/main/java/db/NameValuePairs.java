/*
 * Insertion order is kept, so insert's column list and update's SET list line up with the values
 * in the same order.
 */
package db;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class NameValuePairs
	{
	Map<String,Object> m_pairs = new LinkedHashMap<String,Object>();


	public NameValuePairs set(String name, String value)
		{ m_pairs.put(name, value); return this; }


	/**
	 * Stores only the date of the Calendar's instant as a java.sql.Date.
	 */
	public NameValuePairs setDate(String name, Calendar date)
		{ m_pairs.put(name, new java.sql.Date(date.getTimeInMillis())); return this; }
	}
