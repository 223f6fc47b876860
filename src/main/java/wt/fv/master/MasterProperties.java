package wt.fv.master;

import wt.util.WTProperties;

public class MasterProperties extends WTProperties
{
    public static final String PROPERTY_PREFIX = "wt.fv.master.";

    public static boolean VERBOSE;

    public static String SUPPORTED_BROWSERS;

    public static int ADHOC_CACHING_FLAG;

    public static boolean REPLICA_TO_REPLICA_CACHING;

    public static int MAX_URL_CNTR;

    static
    {
        try
        {
            WTProperties p = WTProperties.getServerProperties();
            VERBOSE                    = p.getProperty(PROPERTY_PREFIX + "verbose", false);
            SUPPORTED_BROWSERS         = p.getProperty(PROPERTY_PREFIX + "supportedBrowsers", "");
            ADHOC_CACHING_FLAG         = p.getProperty(PROPERTY_PREFIX + "adhocCaching", 0);
            REPLICA_TO_REPLICA_CACHING = p.getProperty(PROPERTY_PREFIX + "replicaToReplicaCaching", false);
            MAX_URL_CNTR               = p.getProperty(PROPERTY_PREFIX + "maxUrlCounter", 1000);
        }
        catch(Throwable t)
        {
            throw new ExceptionInInitializerError(t);
        }
    }

    private MasterProperties() {
        super(null);
    }
}
