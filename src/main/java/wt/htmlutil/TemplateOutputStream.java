package wt.htmlutil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Locale;

import wt.util.WTProperties;
import wt.util.WTRuntimeException;

public class TemplateOutputStream
{
	private static final String ENCODING_PROPERTY = "wt.template.encoding";
	private static final String DEFAULT_ENCODING = "UTF-8";

	public static String getEncoding(Locale locale)
	{
		try
		{
			WTProperties props = WTProperties.getLocalProperties();
			String encoding = null;
			if (locale != null)
			{
				encoding = props.getProperty(ENCODING_PROPERTY + "." + locale.toString());
				if (encoding == null)
				{
					encoding = props.getProperty(ENCODING_PROPERTY + "." + locale.getLanguage());
				}
			}
			return (encoding != null) ? encoding : props.getProperty(ENCODING_PROPERTY, DEFAULT_ENCODING);
		}
		catch (IOException e)
		{
			throw new WTRuntimeException(e);
		}
	}

	public static PrintWriter getPrintWriter(OutputStream out, Locale locale)
	{
		return new PrintWriter(new OutputStreamWriter(out, Charset.forName(getEncoding(locale))));
	}
}
