/*
 * Loads the wt.fv.replica settings, plus two flags read under other prefixes, into static fields
 * once, when the class is first used.
 */
package wt.fv.replica;

import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTProperties;

/**
 *  This class handles Replica properties.
 */
public class ReplicaProperties extends WTProperties {
    private static final String versionID = "$Header: /Windchill/src/wt/fv/replica/ReplicaProperties.java 1 12/11/99 devuser $";
    public static final String PREFIX = "wt.fv.replica.";
    public static final boolean VERBOSE;
    public static boolean LOG_ENABLED;
    public static boolean LOG_APPEND;
    public static String LOG_FILE;
    public static boolean VERIFY_REQUESTS;
    public static int GETINTERVAL;
    
    /**
     * This initial value is replaced in the static block by wt.content.forceDownload, whose
     * default is also true.
     */
    public static boolean FORCE_DOWNLOAD = true;

    protected static final Logger replica_logger = LogR.getLogger("wt.fv.replica");

    static {
	// Any failure here prints its cause to standard error and aborts class loading with
	// ExceptionInInitializerError, so every later use of the class fails.
	try {
	    WTProperties properties = WTProperties.getServerProperties();
	
	    VERBOSE = properties.getProperty(PREFIX + "verbose", false);
	    VERIFY_REQUESTS = properties.getProperty("wt.intersvrcom.security.URLAuthentication", true);
	    GETINTERVAL = properties.getProperty( PREFIX + "getinterval", 5000 );


	    FORCE_DOWNLOAD = properties.getProperty("wt.content.forceDownload", true );

	    LOG_ENABLED = properties.getProperty(PREFIX + "log.enabled", false);
	    LOG_APPEND = properties.getProperty(PREFIX + "log.append", false);
	    LOG_FILE = properties.getProperty(PREFIX + "log.filename");

	    // Verbose mode opens the wt.fv.replica logger to all levels.
	    if (VERBOSE)
		replica_logger.setLevel(Level.ALL);
	} catch (Throwable ex) {
	    System.err.println("Error initializing " + ReplicaProperties.class.getName());
	    ex.printStackTrace(System.err);
	    throw new ExceptionInInitializerError(ex);
	}
    }

    /**
     * Private constructors leave the class usable only through its static members.
     */
    private ReplicaProperties() {
	super(null);
    }

    private ReplicaProperties(Properties properties) {
	super(properties);
    }
    
    protected static Logger getReplicaLogger()
    {
	return replica_logger;
    }
}
