package wt.epm.familytable.validate.config;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import wt.pds.StatementParameter;
import wt.pds.StatementParameterFactory;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * The settings of the family table validation: the online configuration is the properties under
 * {@code wt.epm.familytable.validate.online.} (a check's name, then its value), handed to the
 * validation procedures as one array of {@code name=value} entries.
 */
public final class ConfigHelper
{
	private static final String ONLINE_PREFIX = "wt.epm.familytable.validate.online.";

	private ConfigHelper()
	{
	}

	public static Properties getOnlineConfig() throws WTException
	{
		Properties config = new Properties();
		try
		{
			Properties properties = WTProperties.getLocalProperties();
			for (String name : properties.stringPropertyNames())
			{
				if (name.startsWith(ONLINE_PREFIX))
					config.setProperty(name.substring(ONLINE_PREFIX.length()), properties.getProperty(name));
			}
		}
		catch (IOException e)
		{
			throw new WTException(e);
		}
		return config;
	}

	public static StatementParameter getPLSQLStruct(Properties config) throws WTPropertyVetoException, SQLException
	{
		Map<String, String> sorted = new TreeMap<String, String>();
		for (String name : config.stringPropertyNames())
			sorted.put(name, config.getProperty(name));
		Object[] entries = new Object[sorted.size()];
		int i = 0;
		for (Map.Entry<String, String> entry : sorted.entrySet())
			entries[i++] = entry.getKey() + "=" + entry.getValue();
		return StatementParameterFactory.getInstance().newArrayStatementParameter("TABLE_OF_VARCHAR2", entries);
	}
}
