/*
 * Collects query parameters in the order they were first set, then appends them URL-encoded as
 * UTF-8 to a base URL.
 */
package web;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class URLStringBuilder
	{
	private String m_base;
	/**
	 * Setting a name again replaces its value but keeps its first position, as LinkedHashMap does.
	 */
	private Map<String,String> m_parameters = new LinkedHashMap<String,String>();


	public URLStringBuilder(String base)
		{
		m_base = base;
		}


	public URLStringBuilder set(String name, int value)
		{ return set(name, Integer.toString(value)); }


	public URLStringBuilder set(String name, String value)
		{ m_parameters.put(name, value); return this; }


	@Override
	public String toString()
	// Return the base followed by the encoded query.
		{
		StringBuilder url = new StringBuilder(m_base);
		// The first parameter gets '?' and later ones '&', so set("a",1) then set("b","x y") gives
		// base?a=1&b=x+y.
		char separator = '?';
		for (Map.Entry<String,String> parameter : m_parameters.entrySet())
			{
			url.append(separator).append(URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
			separator = '&';
			}
		return url.toString();
		}
	}
