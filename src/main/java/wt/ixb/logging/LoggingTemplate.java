package wt.ixb.logging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;

import wt.facade.ixb.logging.Loggable;
import wt.util.WTException;

/**
 * A simple logger that logs data and creates error logs. Can be extended
 * for specific cases of logging.
 * 
 */
public class LoggingTemplate implements LoggingIfc
{
    /**
     * The name of the operation as a String obtained from the 
     * getCanonicalName method of {@link Class}
     */
    protected String operationName;
    
    /**
     * {@link List} of identities to be logged for this {@link LoggingTemplate}
     */
    protected List<String> identityList = new ArrayList<String>(); 
    /**
     * {@link LoggingTemplate} parent of this {@link LoggingTemplate}.
     */
    protected LoggingTemplate parent;
    /**
     * integer level of the {@link LoggingTemplate} from the initial parent (level 1)
     */
    protected int loggerLevel;
    
    /**
     * Constructor used to create children Ix*Logger objects for the parent with the name of the operation to be performed
     * @param opName {@link String} name of operation
     * @param parent {@link LoggingTemplate} parent logger
     */
    protected LoggingTemplate(String opName, LoggingTemplate parent)
	{
		this.parent = parent;
		operationName = opName;
		initIdList();
	}
    
    /**
     * Constructor used by the parent logger object that starts the first child log 
     * @param operationName {@link Class} whose canonical name is the name of the operation
     */
    public LoggingTemplate(Class operationName)
    {
    	// The canonical name is null for anonymous and local classes, which would put a null
    	// identity into the list.
    	this.operationName = operationName.getCanonicalName();
		initIdList();
    }

  	public LoggingIfc getLogger(String opName)
    {
        return new LoggingTemplate(opName, this);
    }

    public void info(String message) throws WTException
    {
        List<String> lst = new ArrayList<String>();
        lst.add(message);
        doLog(lst, Severity.INFO);
    }

    public void warn(String message) throws WTException
    {
        List<String> lst = new ArrayList<String>();
        lst.add(message);
        doLog(lst, Severity.WARNING);
    }

    public void error(String message) throws WTException
    {
        List<String> lst = new ArrayList<String>();
        lst.add(message);
        doLog(lst, Severity.ERROR);
    }

    public void logStartTime(String message) throws WTException
    {
        List<String> lst = new ArrayList<String>();
        lst.add(message);
        lst.add("START");
        doLog(lst, Severity.INFO);
    }

    public void logEndTime(String message) throws WTException
    {
        List<String> lst = new ArrayList<String>();
        lst.add(message);
        lst.add("END");
        doLog(lst, Severity.INFO);
    }

    public void close() throws WTException
    {
        List<String> lst = new ArrayList<String>();
        lst.add("COMPLETE LOGGING");
        doLog(lst, Severity.INFO);
    }

    public void logData(Map<String, Object> dataMap, String bundleName, String msgKey, Object[] params) throws WTException
    {
        if(dataMap != null)
        {
            logMap(dataMap);
        }
    }

    protected List<String> getIdentifiersList()
    {
        List<String> lst = new ArrayList<String>();
        lst.addAll(identityList);
        return lst;
    }

    /**
     * Logs the {@link List} provided using the {@link Severity} specified
     * @param lst {@link List} of values to be logged
     * @param sev {@link Severity} of the log
     * @throws WTException
     */
    protected void doLog(List<String> lst, Severity sev) throws WTException
    {
        // Passes itself as the source, so the renderer can prepend this logger's identity columns.
        getRenderer().addLog(getLevelFromSeverity(sev), lst, this);
    }
    
    /**
     * Logs the {@link Map} provided using the {@link Severity} specified
     * @param map {@link Map} of values to be logged
     * @param sev {@link Severity} of the log
     * @throws WTException
     */
    protected void doLog(Map<String, Object> map, Severity sev) throws WTException
    {
        getRenderer().addLog(getLevelFromSeverity(sev), map, this);
    }

    /**
     * Returns a {@link Loggable} from the {@link List} provided
     * @param lst {@link List} to be turned into a {@link Loggable}
     * @return loggable object of {@link List}
     */
    protected Loggable getLoggable(List<String> lst)
    {
        Loggable loggable = new LoggableImpl(lst, this, null);
        return loggable;
    }
    
    /**
     * Converts the {@link Severity} passed to {@link Level} types
     * @param sev severity to be converted
     * @return {@link Level} value of the {@link Severity} provided
     */
    protected Level getLevelFromSeverity(Severity sev)
    {
        Level level = Level.INFO;
        switch (sev)
        {
        case ERROR:
            level = Level.ERROR;
            break;
        case DEBUG:
            level = Level.DEBUG;
            break;
        case INFO:
            level = Level.INFO;
            break;
        case WARNING:
            level = Level.WARN;
            break;
        }
        return level;
    }

    protected LogRenderer getRenderer()
    {
    	LogRenderer render = MainLogHelper.getCurrentLogger();
    	if(render == null)
    	{
            render = new CSVRenderer(); 
    		MainLogHelper.setContextRenderer(render);
    	}
    	return render;
    }
    
	public List<String> asLog() {
		// Returns the live list, so callers can change this logger's identity.
		return identityList;
	}

	public Loggable fromLog(List<String> logs) {
		// Always null; logs are not parsed back here.
		return null;
	}

	public void log(Loggable loggable, Severity severity) throws WTException {
		getRenderer().addLog(getLevelFromSeverity(severity), loggable, this);
	}

	public List<String> userLog() {
		return null;
	}

	public void logException(Exception ex) throws WTException {
		LinkedHashMap<String, Object> exceptionMap = new LinkedHashMap<String, Object>();
		// A null message or cause message is stored as null, and the CSV map conversion then
		// writes the key alone.
		exceptionMap.put(CSVRenderer.MESSAGE, ex.getLocalizedMessage());
		if(ex.getCause()!=null){
		    exceptionMap.put(CSVRenderer.CAUSE, ex.getCause().getLocalizedMessage());
		}
		logMap(exceptionMap, Severity.ERROR, false);
	}

	protected void logMap(Map<String, Object> map, Severity severity, boolean breakMap) throws WTException
	{
	    if(breakMap)
	    {
    	    Iterator<Map.Entry<String,Object>> iter = map.entrySet().iterator();
    	    while(iter.hasNext())
    	    {
    	        Map.Entry<String, Object> entry = iter.next();
    	        Map<String, Object> logMap = new HashMap<String, Object>();
    	        logMap.put(entry.getKey(), entry.getValue());
    	        doLog(logMap, severity);
    	    }
	    }
	    else
	    {
	        doLog(map, severity);
	    }
	}
	/**
     * Initializes the {@link LoggingTemplate} upon creation of a {@link LoggingTemplate} object.
     * Adds the current identity to the {@link LoggingTemplate}'s identity list, and subsequently adds empty {@link String}'s
     * into the identity list until the list contains 5 identities (For proper correspondence with the CSV file).
     */
	private void initIdList()
    {
		if(parent == null)
		{
			// The field starts at 0, so a root logger is level 1.
			loggerLevel++;
		}
		else
		{
			loggerLevel = parent.loggerLevel + 1;
		}
		addIdentity();
		// Pads up to 5 identity columns so rows line up in the CSV, e.g. level 2 copies 1 parent
		// id, adds itself, then pads with 3 blanks.
		for(int i = loggerLevel; i <= 4; i++)
		{
			identityList.add("");
		}
    }

	/**
	 * Simple {@link Map} processor to log the whole {@link Map} as one single {@link Loggable}
	 * @param dataMap {@link Map} to be logged
	 * @throws WTException
	 */
	private void logMap(Map<String, Object> dataMap) throws WTException
	{
	     logMap(dataMap, Severity.INFO, false);
	}
    
    /**
     * Adds the current level's identity to the identity {@link List} and all parents' identities in turn until there are 5 Strings in total.
     * Only the current identity should be added upon the creation of a new {@link LoggingTemplate} object.
     */
    private void addIdentity()
    {
    	if(parent != null)
    	{
	    	int i = 0; //Counter for identity list of parent classes
	      	// Copying stops at the first blank, which is where the parent's padding starts, so
	      	// only real ancestor names are inherited.
	      	while(i <= 4 && i < parent.identityList.size() && !"".equals(parent.identityList.get(i)))
	       	{
	       		identityList.add(parent.identityList.get(i));
	       		i++;
	       	}
    	}
    	// Loggers nested deeper than level 5 add no name and just repeat their parent's copied
    	// identities.
    	if(loggerLevel <= 5)
    	{
        	identityList.add(operationName);
    	}
    }

}
