package wt.dataservice;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wt.util.WTProperties;

/**
 * A set of contants representing properties loaded from a properties file.
 * 
 */
public class DSProperties extends WTProperties
{
	
	public static final String JDBC_DRIVER_NAME = "wt.pom.jdbc.driver";
	public static final String JDBC_URL_NAME = "wt.pom.jdbc.url";
	public static final String IMPLICIT_TRANSACTIONS_NAME = "wt.pom.implicitTransactions";
	public static final String LOST_CONNECTION_CODES_NAME = "wt.pom.lostConnectionCodes";
	public static final String RECOVERABLE_CONNECTION_CODES_NAME = "wt.pom.recoverableConnectionCodes";
	public static final String SERVICE_NAME = "";
	public static final String JDBC_DRIVER;
	public static final String JDBC_URL;
	public static final String JDBC_HOST;
	public static final String JDBC_PORT;
	public static final String JDBC_SERVICE;
	public static final String JDBC_DATABASE;
	
	/**
	 * The database user.
	 * <P>Read from wt.pom.dbUser.
	 */
	public static final String DB_USER;
	
	/**
	 * The database user's password.
	 * <P>Read from wt.pom.dbPassword and looked up in the key store when
	 * that is available.
	 */
	public static final String DB_PASSWORD;
	public static final String DB_SCHEMA_USER;
	
	/**
	 * The database upgrader user.
	 * <P>Read from wt.pom.dbUpgraderUser.
	 */
	public static final String DB_UPGRADER_USER;
	
	/**
	 * The database upgrader user's password.
	 * <P>Read from wt.pom.dbUpgraderPassword, in the same way as 
	 * {@link #DB_PASSWORD}.
	 */
	public static final String DB_UPGRADER_PASSWORD;
	
	public static final String DB_CONNECTION_PROPERTIES_NAME_LIST;
	public static final String DB_CONNECTION_PROPERTIES_VALUE_LIST;
	
	/**
	 * The DBMS engine name.
	 * <P>Read from wt.db.dataStore, "Oracle" by default.
	 */
	public static final String DATASTORE;
	
	public static final boolean DB_CLUSTER;
	
	/**
	 * Name of the XML file containing any user defined functions for this 
	 * Datastore.
	 */
	public static final String USER_DEFINED_FUNCTIONS_FILE_NAME;
	
	private DSProperties(Properties parentProps)
	{
		super(parentProps);
	}
	
	public static Properties getProperties(boolean isServerSet) throws IOException
	{
		Properties parentProps = WTProperties.getLocalProperties();
		Properties props = new DSProperties(parentProps);
		// Only the server set reads the file named by wt.pom.properties, resolved against the
		// working directory. The stream is closed after loading.
		if (isServerSet)
			{
			String propsFileName =
				parentProps.getProperty("wt.pom.properties", "db.properties");
			java.io.File propsFile = new java.io.File(propsFileName);
			InputStream inStream = propsFile.isFile()
				? new BufferedInputStream(new FileInputStream(propsFile))
				: DSProperties.class.getResourceAsStream("/" + propsFile.getName());
			try
				{
				props.load(inStream);
				}
			finally
				{
				if (inStream != null)
					{
					inStream.close();
					}
				}
			}
		return props;
	}

	private static String getProperty(Properties props, boolean isServerSet, 
		String key, String defalt)
	{
		if (isServerSet)
		{
			return props.getProperty(key, defalt);
		}
		else
		{
			return defalt;
		}
	}

	private static String getPasswordProperty(Properties props, boolean isServerSet, 
		String key)
	{
		String pw = null;
		if (isServerSet)
		{
			pw = props.getProperty(key);
		}
		// A stored value is first treated as a key-store alias. If the key-store class or its
		// lookup is unavailable, the raw value is kept.
		if (pw != null)
		{
			// look for entry in the key store and use that password
			try
			{
				Class ksClass = Class.forName("wt.dataservice.DSPropertiesServer");
				Method method = ksClass.getMethod("getKeyStoreValue", String.class);
				pw = (String)method.invoke(null, pw);
			}
			catch (Exception ignore)
			{
				// ignore - will use unencrypted password
			}
		}
		return pw;
	}
	
	/** 
	 * If the properties file can be read the constants are filled from it,
	 * otherwise they take their default values.
	 */
	static
	{
		Properties props;
		boolean isServerSet = false;
		// If the properties file cannot be loaded, only local properties are used. In that case
		// getProperty returns defaults for every wt.pom key.
		try
			{
			props = getProperties(true);
			isServerSet = true;
			}
		catch (Exception ex)
			{
			try
				{
				props = getProperties(false);
				}
			catch (IOException ex2)
				{
				props = new Properties();
				}
			}

		DATASTORE = 
					props.getProperty("wt.db.dataStore", "Oracle").trim();
					
		DB_CLUSTER = props.getProperty("wt.db.dbCluster", "false").trim().equalsIgnoreCase("True");
		
		// The datastore instance supplies its defaults for the driver and URL. DATASTORE must
		// therefore be set before this point.
		Datastore ds = DataServiceFactory.getDatastore(DATASTORE);
		JDBC_DRIVER = 
			getProperty(props, isServerSet, "wt.pom.jdbc.driver", 
				ds.getPropertyDefault("wt.pom.jdbc.driver", ""));
		JDBC_URL =
			getProperty(props, isServerSet, "wt.pom.jdbc.url", 
				ds.getPropertyDefault("wt.pom.jdbc.url", ""));
		String tempSvcName = 
			getProperty(props, isServerSet, "wt.pom.serviceName", SERVICE_NAME);

		String tempHost = "";
		String tempPort = "";
		String tempService = "";
		String tempDatabaseName = "";
		if(ds instanceof Oracle)
			{
			// The Oracle service name is read as host:port:service. Missing parts stay empty.
			String[] args = tempSvcName.split(":");
			int numOf = (null == args ? 0 : args.length);
			if(numOf > 0)
				{
				tempHost = args[0].trim();
				}
			if(numOf > 1)
				{
				tempPort = args[1].trim();
				}
			if(numOf > 2)
				{
				tempService = args[2].trim();
				}
			tempDatabaseName = "";
			}
		else if(ds instanceof SQLServer)
			{
			try
				{
				// The SQL Server form is //host\instance:port;key=value. The instance goes to the
				// service, and the value goes to the database only when the key is databaseName.
				// Any text that does not match leaves every part empty.
				Pattern pattern = 
					Pattern.compile("//(.*)\\\\(.*):(\\d*);(.*)=(.*)");
				Matcher matcher = pattern.matcher(tempSvcName);
				int numOfGroups = 0;
				if (matcher.matches())
					{
					numOfGroups = matcher.groupCount();
					}
      			
				if (numOfGroups > 0)
					{
					tempHost = matcher.group(1).trim();
					tempService = matcher.group(2).trim();
					tempPort = matcher.group(3).trim();
					//The group 4 will have databaseName
					String theKey = matcher.group(4).trim();
					if(theKey.equalsIgnoreCase("databaseName"))
						{
						tempDatabaseName = matcher.group(5).trim();
						}
					}
				}
			catch(Exception ex)
				{
				}
			}

		String tmp = 
			getProperty(props, isServerSet, "wt.pom.jdbc.host", "").trim();
		// Explicit host, port, service and database settings override the parts parsed from the
		// service name.
		JDBC_HOST = tmp.length() == 0 ? tempHost : tmp;
		tmp = 
			getProperty(props, isServerSet, "wt.pom.jdbc.port", "").trim();
		JDBC_PORT = tmp.length() == 0 ? tempPort : tmp;
		tmp = 
			getProperty(props, isServerSet, "wt.pom.jdbc.service", "").trim();
		JDBC_SERVICE = tmp.length() == 0 ? tempService : tmp;
		tmp =
			getProperty(props, isServerSet, "wt.pom.jdbc.database", "").trim();
		JDBC_DATABASE = tmp.length() == 0 ? tempDatabaseName : tmp;
		
		DB_USER = 
			getProperty(props, isServerSet, "wt.pom.dbUser", null);
		DB_PASSWORD = 
			getPasswordProperty(props, isServerSet, "wt.pom.dbPassword");
		DB_UPGRADER_USER = 
			getProperty(props, isServerSet, "wt.pom.dbUpgraderUser", null);
		DB_UPGRADER_PASSWORD = 
			getPasswordProperty(props, isServerSet, "wt.pom.dbUpgraderPassword");
		// The schema user falls back to DB_USER, so that must be assigned first.
		DB_SCHEMA_USER = getProperty(props, isServerSet, "wt.pom.dbSchemaUser", DB_USER);
		DB_CONNECTION_PROPERTIES_NAME_LIST = 
			getProperty(props, isServerSet, "wt.pom.dbConnectionPropertiesNameList", "");
		DB_CONNECTION_PROPERTIES_VALUE_LIST =
			getProperty(props, isServerSet, "wt.pom.dbConnectionPropertiesValueList", "");
		USER_DEFINED_FUNCTIONS_FILE_NAME =
			getProperty(props, isServerSet, "wt.pom.userDefinedFunctionsFileName",
				"userDefinedFunctions.xml");
	}
}
