package wt.pom;

import wt.pds.SQLDatabasePds;

public class DataServicesRegistry
{
	public static final String DEFAULT = "DEFAULT";

	private static final DataServicesRegistry defaultRegistry = new DataServicesRegistry();
	private static final SQLDatabasePds defaultPds = new SQLDatabasePds();

	public static DataServicesRegistry getDefault()
	{
		return defaultRegistry;
	}

	public SQLDatabasePds getPdsFor(String name) throws UnsupportedPDSException
	{
		if (!DEFAULT.equals(name))
			throw new UnsupportedPDSException("wt.pom.pomResource", pomResource.DB_UNSUPPORTED, new Object[] { name });
		return defaultPds;
	}
}
