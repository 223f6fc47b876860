package wt.log4j;

import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.RepositorySelector;
import org.apache.log4j.spi.RootLogger;

/**
 * Class <code>Log4jRepositorySelector</code> allows to create and use isolated
 * groups of loggers. When installed, using {@link #install()}, the JNDI name
 * <code>logging-context</code> is taken as the logging context and selects the
 * logger repository used when configuring and logging.
 */
public final class Log4jRepositorySelector implements RepositorySelector
{
    /**
     * The repository that <code>LogManager</code> held before
     * <code>install()</code>. It is used as-is when there is no logging
     * context.
     */
    private static final LoggerRepository originalDefaultRepository = LogManager
            .getLoggerRepository();
    /**
     * Private lock token passed to LogManager.setRepositorySelector; only a caller holding this
     * same object can replace the selector afterwards.
     */
    private static final Object GUARD = new Object();

    /**
     * Created eagerly so install() and getInstance() always hand out the same selector and the
     * same context map.
     */
    private static final Log4jRepositorySelector instance = new Log4jRepositorySelector();
    /**
     * Volatile so a thread other than the installer sees the flag once install() has passed the
     * class loader check.
     */
    private static volatile boolean installAttempted;

    /**
     * Guarded by synchronizing on the map itself; a plain HashMap is not safe for concurrent get
     * and put.
     */
    private final Map<String, LoggerRepository> loggingContextToRepositoryMap = new HashMap<String, LoggerRepository>();

    /**
     * Installs the singleton instance of this class as the repository selector
     * of <code>LogManager</code>. If there is no logging context then the
     * original repository is used.
     */
    public static void install()
    {
        ClassLoader contextClassLoader = Thread.currentThread()
                .getContextClassLoader();

        /*
         * Nothing to do when this class and log4j are loaded by the context
         * class loader itself.
         */
        if (Log4jRepositorySelector.class.getClassLoader() == contextClassLoader
                && LoggerRepository.class.getClassLoader() == contextClassLoader)
        {
            return;
        }
        // Set before the selector call, so it stays true even when another guard already holds
        // LogManager and the call throws.
        installAttempted = true;
        try
        {
            /*
             * Using the guard prevents others from replacing this selector.
             */
            LogManager.setRepositorySelector(instance, GUARD);
        }
        catch (Exception ex)
        {
            /*
             * Ignored; a selector is already installed with another guard.
             */
        }
    }

    /**
     * @return - accessor for singleton instance of this
     * <code>RepositorySelector</code>
     */
    public static Log4jRepositorySelector getInstance()
    {
        return instance;
    }

    /**
     * Tells whether <code>install()</code> went past its class loader check.
     */
    static boolean triedToInstall()
    {
        return installAttempted;
    }

    /**
     * @return - the logging context name for the current application, provided
     * that there is one and it's specified with a JNDI name of 'foo' in
     * <code>web.xml</code> as follows:
     *
     *     {@code
     *     <env-entry>
     *         <env-entry-name>logging-context</env-entry-name>
     *         <env-entry-value>foo</env-entry-value>
     *         <env-entry-type>java.lang.String</env-entry-type>
     *     </env-entry>
     *     }
     */
    public static String getRepositoryName()
    {
        try
        {
            InitialContext ic = new InitialContext();
            // Each call does a fresh JNDI lookup, so the result follows whichever component's
            // java:comp/env is current on the calling thread.
            return (String) ic.lookup("java:comp/env/logging-context");
        }
        catch (NamingException ex)
        {
            // A missing entry or absent naming context makes the caller fall back to the original
            // default repository.
            return null;
        }
    }

    /*
     * This is a private constructor to ensure that the class is never
     * instantiated other than as a singleton.
     */
    private Log4jRepositorySelector()
    {
    }

    /**
     * Called by LogManager for every logger lookup, so each call pays for the JNDI lookup above.
     */
    public LoggerRepository getLoggerRepository()
    {
        return getLoggerRepository(getRepositoryName());
    }

    /**
     * Maps a logging context to its own <code>Hierarchy</code>, created on
     * first use. Null is mapped to the original default repository.
     *
     * @param loggingContext - logging context or null
     * @return the logging hierarchy (or repository) to which logs should be sent.
     */
    public LoggerRepository getLoggerRepository(String loggingContext)
    {
        if (loggingContext == null)
        {
            return originalDefaultRepository;
        }
        LoggerRepository /* Hierarchy */repository;

        // Get and put sit under one lock so two threads asking for a new context cannot each
        // create a separate Hierarchy.
        synchronized (loggingContextToRepositoryMap)
        {
            repository = loggingContextToRepositoryMap.get(loggingContext);
            if (repository == null)
            {
                repository = createNewRepository();
                loggingContextToRepositoryMap.put(loggingContext, repository);
            }
        }
        return repository;
    }

    /**
     * Removes the context's hierarchy and returns it, or null when none was mapped; a later
     * getLoggerRepository for the same name builds a fresh one. Null still yields the original
     * default repository, which is never removed.
     */
    public LoggerRepository detachRepository(String loggingContext)
    {
        if (loggingContext == null)
        {
            return originalDefaultRepository;
        }
        LoggerRepository /* Hierarchy */ repository;

        synchronized (loggingContextToRepositoryMap)
        {
            repository = loggingContextToRepositoryMap.remove(loggingContext);
        }
        return repository;
    }

    static LoggerRepository createNewRepository()
    {
        // The root logger starts at Level.ALL, so a new context logs everything until it is
        // configured.
        return new Hierarchy(new RootLogger(Level.ALL));
    }

    public static LoggerRepository getOriginalDefaultRepository()
    {
        return originalDefaultRepository;
    }

}
