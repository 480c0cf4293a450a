/*
 * Splits text on a literal character and writes strings to files as UTF-8.
 */
package com.brilalia.widget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

public class StringSplitter
{
	public static final Charset CHARSET = Charset.forName("UTF-8");

	public static String[] split(String text, char separator, int limit)
	{
		// Quoting makes regex characters literal, so '.' or '|' split as themselves; limit follows
		// String.split.
		return text.split(Pattern.quote(String.valueOf(separator)), limit);
	}

	public static void writeFile(File file, String text) throws IOException
	{
		final OutputStream out = new FileOutputStream(file);
		try
		{
			out.write(text.getBytes(CHARSET));
		}
		finally
		{
			out.close();
		}
	}
}
