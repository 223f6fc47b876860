package wt.ixb.logging;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.facade.ixb.logging.Loggable;
import wt.fedInfra.logging.FedInfraLogAppender;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * The implementation of interface {@link LogRenderer}. Converts the input logs into a collection of
 * key-value pairs and generates the CSV output from the collection. Default storage of
 * log files is the IXBExpImp folder under the wt.logs.dir directory and the name of the log
 * will be the instance's random UUID followed by .csv. Default log directory can be changed by
 * passing the new location via property: wt.ixb.logDirectory
 */
public class CSVRenderer implements LogRenderer
{
    private File uniqueFile; // log file
    /**
     * Each instance gets its own logger name, so appenders added by one renderer never write into
     * another's file.
     */
    private final String uuid = UUID.randomUUID().toString(); // generate a unique random key and
                                                              // associate this key with log file.
                                                              // second purpose - giving every instance
                                                              // its own uniquely named Logger.
    
    private final Logger logger = Logger.getLogger(CSVRenderer.class.getCanonicalName().concat("$").concat(uuid)); // logger for entries

    // Keys for message lines.
    public static final String ERROR = "Error";
    public static final String WARNING = "Warning";
    public static final String RESOLUTIONCONFLICTTYPE = "Resolution/conflictType";
    public static final String RESOLUTIONNAME = "Resolution/name";
    public static final String RESOLUTIONREFID = "Resolution/refId";
    public static final String MAPPING = "Mapping";
    public static final String COMPARISON = "Comparison";
    public static final String GENERAL = "General";
    public static final String EXPORTOBJECT = "ExportObject";
    public static final String EXPORTLINK = "ExportLink";
    public static final String SUCCESS = "Success";
    public static final String CHUNK = "Chunk";
    public static final String CHUNKCONTENT = "Chunkcontent";
    public static final String EXPORTPARAMETERS = "ExportParameters";
    public static final String DEV_MESSAGE = "DevMessage";
    public static final String CONFLICT = "Conflict";
    //Keys for attributes
    public static final String REFID = "refId";
    public static final String MESSAGE = "message";
    public static final String RESOLUTIONS = "resolutions";
    public static final String IDENTITY = "identity";
    public static final String CONFLICTTYPE = "conflictType";
    public static final String NAME = "name";
    public static final String ATTR = "attribute";
    public static final String DISPLAY = "display";
    public static final String TO = "to";
    public static final String FROM = "from";
    public static final String OLDVALUE = "oldValue";
    public static final String NEWVALUE = "newValue";
    public static final String ID = "id";
    public static final String ROLEAREF = "roleARef";
    public static final String ROLEBREF = "roleBRef";
    public static final String LOCAL_REF = "localRef";
    public static final String LOCAL_IDENTITY = "localIdentity";
    public static final String CAUSE = "cause";
    public static final String STACK_TRACE = "stackTrace";
    /**
     * Has the same value as STACK_TRACE, so both keys address one column.
     */
    public static final String STACKTRACE = "stackTrace";
    public static final String CHUNKREF = "chunkRef";
    public static final String CONTENTIDENTITY = "contentIdentity";
    public static final String IMPORT_PARAMS = "ImportParameters";
    public static final String IMPORT_OBJECT = "ImportObject";
    public static final String IMPORT_LINK = "ImportLink";
    public static final String SOURCEREPOSITORY = "sourceRepository";
    public static final String LOCALREPOSITORY = "localRepository";
    public static final String WINDCHILL_VERSION = "windchill-version";
    public static final String FORMAT = "format";
    public static final String SEEDNAME = "seedName";
    public static final String FILEEXTENSION = "fileExtension";
    public static final String CONTENTFILTER = "contentFilter";
    public static final String ACTIONNAME = "actionName";
    public static final String LOCALE = "Locale";
    public static final String MODE = "mode";
    public static final String CONTEXT = "context";
    public static final String CONTEXT_MAPPING = "contextMapping";
    public static final String LOG_EXTENSION = ".csv";
    public static final String SYNCINFO = "SyncInfo";
    
    private static final String LOG_DIR;

    static
    {
        try
        {
            WTProperties wtProps = WTProperties.getLocalProperties();
            // The property default is computed eagerly and is built from wt.logs.dir and dir.sep
            // even when wt.ixb.logDirectory is set.
            LOG_DIR = wtProps.getProperty("wt.ixb.logDirectory", wtProps.getProperty("wt.logs.dir") + wtProps.getProperty("dir.sep") + "IXBExpImp");
            File logDir = new File(LOG_DIR);
            // The result of mkdirs is ignored; a directory that cannot be created shows up only
            // when the appender opens its file.
            if(!logDir.exists())
                logDir.mkdirs();
        }
        catch(IOException ex)
        {
            // A failure to read properties makes the class unusable for the rest of the JVM's
            // life.
            throw new ExceptionInInitializerError(ex);
        }
    }
    
    /**
     * Calls initializeFile method to associate this class's logger with its file.
     */
    public CSVRenderer()
    {
        initializeFile();
    }

    /*
     * (non-Javadoc)
     * @see wt.ixb.logging.LogRenderer#addLog(java.util.List)
     */
    @Override
    public synchronized void addLog(List<String> list) throws WTException
    {
        // Entries from this overload are always written at ERROR level, whatever their content.
        Loggable log = new LoggableImpl(list, ",");
        // Synchronized unlike the other overloads, so only this path is serialized on the
        // instance.
        logger.log(Level.ERROR, log);
    }

    /* (non-Javadoc)
     * @see wt.ixb.logging.LogRenderer#addLog(org.apache.log4j.Level, wt.facade.ixb.logging.Loggable, wt.facade.ixb.logging.Loggable)
     */
    @Override
    public void addLog(Level level, Loggable loggable, Loggable source)
            throws WTException
    {
    	// Only the loggable's asLog output is written; the source supplies the identity columns.
    	Loggable log = new LoggableImpl(loggable.asLog(), source, null);
       	logger.log(level, log);
    }

    /* (non-Javadoc)
     * @see wt.ixb.logging.LogRenderer#addLog(org.apache.log4j.Level, java.util.List, wt.facade.ixb.logging.Loggable)
     */
    @Override
    public void addLog(Level level, List<String> userLog, Loggable source)
            throws WTException
    {
        Loggable loggable = getLoggable(userLog, source);
        logger.log(level, loggable);
    }

    /*
     * (non-Javadoc)
     * @see wt.ixb.logging.LogRenderer#addLog(org.apache.log4j.Level, java.util.Map, wt.facade.ixb.logging.Loggable)
     */
    @Override
    public void addLog(Level level, Map<String, Object> dataMap, Loggable source) throws WTException
    {
        addLog(level, getListFromMap(dataMap), source);
    }

    /*
     * (non-Javadoc)
     * @see wt.ixb.logging.LogRenderer#writeToFile()
     */
    @Override
    public File writeToFile() throws WTException
    {
        // Returns the file the appender writes to without flushing or closing it first.
        return uniqueFile;
    }
    
    /* (non-Javadoc)
     * @see wt.ixb.logging.LogRenderer#close()
     */
    @Override
    public void close() throws IOException
    {
        // After close, the logger keeps its name but has no appender, so later entries are
        // dropped.
        logger.removeAllAppenders();
    }

    /**
     * Builds the file name and makes a call to {@link #setAppender} method to associate this
     * class logger with the file and layout of CSV. Used by the constructor.
     */
    private void initializeFile()
    {
        String fileName = LOG_DIR + File.separator + uuid + LOG_EXTENSION;
        uniqueFile = new File(fileName);
        setAppender(fileName, logger);
    }

    /**
     * Constructs an instance of a customized file appender (CSV, no-append to already existing file)
     * and adds the appender to the input logger.
     * @param fileName name of the appender file
     * @param logger logger to associate the file appender with.
     */
    private void setAppender(String fileName, Logger logger)
    {
        FileAppender fileAppender = new FedInfraLogAppender();
        fileAppender.setFile(fileName);
        // No append, so a file left from an earlier run with the same name would be overwritten;
        // the random UUID keeps names distinct.
        fileAppender.setAppend(false);
        fileAppender.setLayout(new CSVLayout("\"%d{MM-dd-yyyy HH:mm:ss}\",\"%-5p\",\"%t\",%m%n"));
        fileAppender.activateOptions();
        
        // Turning off additivity keeps CSV rows out of parent and root appenders, and Level.ALL
        // lets the level check pass everything through.
        logger.setAdditivity(false);
        logger.setLevel(Level.ALL);
        logger.addAppender(fileAppender);
    }

    /**
     * Converts a {@link Map} of string key-value pairs into a {@link List} of
     * keys each followed by its non-null value.
     * @param dataMap {@link Map} to be converted
     * @return {@link List} representing the input {@link Map}
     */
    private List<String> getListFromMap(Map<String, Object> dataMap)
    {
        Set<Map.Entry<String, Object>> keys = dataMap.entrySet();
        List<String> userMadeMap = new ArrayList<String>();
        for(Map.Entry<String, Object> entry : keys)
        {
            // Each key is followed by its value, so a null value leaves a lone key and shifts
            // later columns, e.g. {a=1,b=null,c=3} gives a,1,b,c,3.
            userMadeMap.add(entry.getKey());
            if(entry.getValue()!=null)
            {
                userMadeMap.add(entry.getValue().toString());
            }
        }
        return userMadeMap;
    }
    
    /**
     * Creates a loggable implementation using the list passed.
     * Used to create a loggable entity before sending it over to the logger for
     * appending it to the log file associated with this class logger.
     * @param list input {@link List} to be turned into a Loggable
     * @return {@link Loggable} instance of the input {@link List}
     */
    private Loggable getLoggable(List<String> list, Loggable source)
    {
        Loggable loggable = new LoggableImpl(list, source, null);
        return loggable;
    }

}
