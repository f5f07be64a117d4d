/*
 * Builds a file path by joining each appended name onto a starting path with the platform's
 * separator character, and returns it from toString().
 */
package web;

import java.io.File;

public class FilePathStringBuilder
	{
	private StringBuilder m_path;


	public FilePathStringBuilder(String path)
		{
		m_path = new StringBuilder(path);
		}


	public FilePathStringBuilder append(String name)
	// Append the name after a separator.
		{
		m_path.append(File.separatorChar).append(name);
		return this;
		}


	@Override
	public String toString()
		{ return m_path.toString(); }
	}
