package wt.log4j.jmx;

import java.io.File;

import javax.management.Attribute;
import javax.management.AttributeList;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class TSVLayout extends Layout
{
	private String headerFile;
	private String initialHeaders;
	private boolean headerNeeded = true;

	public void setHeaderFile(String headerFile)
	{
		this.headerFile = headerFile;
	}

	public void setInitialHeaders(String initialHeaders)
	{
		this.initialHeaders = initialHeaders;
	}

	@Override
	public void activateOptions()
	{
		headerNeeded = headerFile == null || new File(headerFile).length() == 0;
	}

	@Override
	public String getHeader()
	{
		return (headerNeeded && initialHeaders != null) ? initialHeaders + LINE_SEP : null;
	}

	@Override
	public String format(LoggingEvent event)
	{
		Object message = event.getMessage();
		StringBuilder line = new StringBuilder();
		if (message instanceof AttributeList)
		{
			AttributeList row = (AttributeList) message;
			if (initialHeaders == null)
			{
				for (int i = 0; i < row.size(); i++)
					line.append(i == 0 ? "" : "\t").append(field(((Attribute) row.get(i)).getValue()));
			}
			else
			{
				String[] columns = initialHeaders.split("\t", -1);
				for (int i = 0; i < columns.length; i++)
				{
					line.append(i == 0 ? "" : "\t");
					for (Object attribute : row)
						if (columns[i].equals(((Attribute) attribute).getName()))
						{
							line.append(field(((Attribute) attribute).getValue()));
							break;
						}
				}
			}
		}
		else
			line.append(field(message));
		return line.append(LINE_SEP).toString();
	}

	private static String field(Object value)
	{
		return (value == null) ? "" : value.toString().replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
	}

	@Override
	public boolean ignoresThrowable()
	{
		return false;
	}
}
