/*
 * Declares the management interface of a server manager MBean that tracks its method servers,
 * proxies their MBeans into the server manager's MBeanServer and fans operations out to them.
 * Attributes report the method servers, their JMX service URLs and which ones are not proxied.
 * Operations act at the scope named in each method: local method servers, method servers across
 * the cluster, one server manager or all server managers. Diagnostic operations dump, email or
 * send MBean data, logs and stack traces. Three notification type constants, each built from the
 * interface's class name plus a suffix, let listeners match added, removed and failed-connection
 * events.
 */
package wt.manager.jmx;

import java.io.IOException;
import java.util.Map;

import javax.management.AttributeList;
import javax.management.ObjectName;

import org.xml.sax.SAXException;

import wt.jmx.annotations.MBeanOperationImpact;
import wt.jmx.core.mbeans.SelfEmailingMBean;

/**
 * Manages the proxying of method server MBeans to the server manager
 * MBean Server.
 *
 * <em>Note that '<code>MProxy</code>' stands for '<code>Method server
 * Proxy</code>', <strong>not</strong> '<code>Manager Proxy</code>'.</em>
 */

public interface MethodServerMProxyMBean extends SelfEmailingMBean 
{	
	// --------------------------------------------------------------------------------
	// CONSTANTS
	// --------------------------------------------------------------------------------

	/** Notification type that announces a method server has been added */
	public static final String METHOD_SERVER_ADDED_NOTIF 
	= MethodServerMProxyMBean.class.getName() + ".methodServer.added";

	/** Notification type that announces a method server has been removed */
	public static final String METHOD_SERVER_REMOVED_NOTIF 
	= MethodServerMProxyMBean.class.getName() + ".methodServer.removed";

	/** 
	 * Notification type that announces a JMX connection to a method server's JMX server failed
	 */
	public static final String METHOD_SERVER_JMX_CONN_FAILED_NOTIF
	= MethodServerMProxyMBean.class.getName() + ".methodServer.jmxConnectionFailed";

	// --------------------------------------------------------------------------------
	// ATTRIBUTES
	// --------------------------------------------------------------------------------

	boolean isProxyingMethodServerMBeansByDefault();

    /**
     * Pairs with isProxyingMethodServerMBeansByDefault to form one read-write boolean attribute;
     * the bundle describes the setter under a key with the boolean type appended.
     */
    public void setProxyingMethodServerMBeansByDefault(boolean proxying);

	public int getMethodServerCount();

	public int getExpectedMethodServerCount();

	/**
	 * Per the bundle text, these are display names, while getMethodServerJmxServiceUrls returns
	 * the URLs of those servers' JMX servers.
	 */
	public String[] getMethodServers();

	public String[] getMethodServerJmxServiceUrls();

	/**
	 * Gets the display names of method servers whose MBeans are not
	 * currently proxied.
	 * 
	 * @return display names of unproxied method servers
	 */
	public String[] getUnproxiedMethodServers();

	// --------------------------------------------------------------------------------
	// OPERATIONS
	// --------------------------------------------------------------------------------

	@MBeanOperationImpact(0)
	public void proxyAllMethodServersMBeans()
	throws IOException;

	/**
	 * Counterpart of proxyAllMethodServersMBeans; unlike that method, this one declares no checked
	 * exception.
	 */
	@MBeanOperationImpact(1)
	public void disconnectAllMethodServersMBeanProxies();

	// add the results string into an array
	@MBeanOperationImpact(0)
	public String [] dumpMBeansForThisServerManager () 
	throws SAXException;

	// param1: filter, param2: includeValues (true | false)
	@MBeanOperationImpact(0)
	public byte[] dumpMBeansForThisServerManagerToGzippedBytes(String filter, boolean includeValues) 
	throws IOException, SAXException;

	/**
	 * The three dump-to-file operations differ in scope: the cluster node, this server manager, or
	 * all server managers. Each takes the full path of the target file and declares Exception.
	 */
	@MBeanOperationImpact(0)
	public void dumpAllMBeansToFileForClusterNode(String fullPathName) 
	throws Exception;

	@MBeanOperationImpact(0)
	public void dumpMBeansToFileForThisServerManager(String fullPathName)
	throws Exception;

	// param: full path to file
	@MBeanOperationImpact(0)
	public void dumpAllMBeansToFileFromAllServerManagers(String fullPathName) 
	throws Exception;

	/**
	 * Takes no path or address, so where the stack traces are written is left to the
	 * implementation.
	 */
	@MBeanOperationImpact(0)
	public void dumpFullStackTraceToFileForAllServers();

	// param1: emailAddress, param2: subject
	@MBeanOperationImpact(0)
	public void emailMBeansForThisServerManager(String emailAddress, String subject) 
	throws IOException, SAXException;

	/**
	 * The email operations take an address and a subject and, like the file dumps, come in
	 * this-server-manager, all-server-manager and cluster-node scopes.
	 */
	@MBeanOperationImpact(0)
	public void emailAllMBeansFromAllServerManagers(String emailAddress, String subject) 
	throws Exception;
	
	@MBeanOperationImpact(0)
	public void emailAllMBeansForClusterNode(String emailAddress, String subject)
	throws Exception;

	/**
	 * The three send-to-support operations mirror the email ones but take a numeric ticketId and a
	 * free-text description instead of an address and a subject.
	 */
	@MBeanOperationImpact(0)
	public void sendThisServerManagersMBeansToSuppport(long ticketId, String description) 
	throws Exception;

	@MBeanOperationImpact(0)
	public void sendAllMBeansForClusterNodeToSuppport(long ticketId, String description) 
	throws Exception;

	@MBeanOperationImpact(0)
	public void sendAllServerManagersMBeansToSuppport(long ticketId, String description) 
	throws Exception;

	@MBeanOperationImpact(0)
	public void sendLogsDirsFromAllServerManagersToSupport(long ticketId, String description, 
			int maxAgeDays, int maxFiles, String optionalLogDirs ) 
	throws Exception;

	/**
	 * Shares maxAgeDays, maxFiles and optionalLogDirs with
	 * sendLogsDirsFromAllServerManagersToSupport, adds a compress flag, and takes an address and
	 * subject in place of ticketId and description.
	 */
	@MBeanOperationImpact(0)
	public void emailLogsDirsFromAllServerManagers(String emailAddress, String subject, boolean compress, 
			int maxAgeDays, int maxFiles, String optionalLogDirs )
			throws Exception;

	/**
	 * loggerName names the logger. Per the bundle, level is one of ALL, TRACE, DEBUG, INFO, WARN,
	 * ERROR, FATAL or OFF, or is left blank. The three setLevel operations differ only in which
	 * servers they reach.
	 */
	@MBeanOperationImpact(1)
	public void setLevelInAllLocalMethodServers(String loggerName, String level) 
	throws Exception;

	@MBeanOperationImpact(1)
	public void setLevelInAllClusterMethodServers(String loggerName, String level) 
	throws Exception;

	@MBeanOperationImpact(1)
	public void setLevelInAllServerManagers(String loggerName, String level) 
	throws Exception;

	// String param is service name. (e.g. "MethodServer"). If service name blank or null will default to "MethodServer"
	@MBeanOperationImpact(1)
    public void startServer(String serviceName) throws Exception;

	/**
	 * asyncRestart chooses between returning at once and waiting for the whole restart to finish.
	 * Per the bundle, timeout is in milliseconds and a value of zero or less means an unlimited
	 * wait, so 30000 allows each method server 30 seconds. The outcome comes back as a String.
	 */
	@MBeanOperationImpact(1)
    public String restartAllLocalMethodServers(boolean asyncRestart, long timeout) 
    throws Exception;

	@MBeanOperationImpact(1)
    public String restartAllClusterMethodServers(boolean asyncRestart, long timeout) 
    throws Exception;

	/**
	 * These set a named property to newValue at local, cluster or all-server-manager scope; they
	 * return nothing and declare Exception.
	 */
	@MBeanOperationImpact(1)
    public void setPropertyInAllLocalMethodServers(String propertyName, String newValue) 
    throws Exception;

	@MBeanOperationImpact(1)
    public void setPropertyInAllClusterMethodServers(String propertyName, String newValue) 
    throws Exception;

	@MBeanOperationImpact(1)
    public void setPropertyInAllServerManagers(String propertyName, String newValue) 
    throws Exception;

	/**
	 * The two booleans choose whether thread numbers and stack traces are added to the emailed
	 * active method contexts.
	 */
	@MBeanOperationImpact(0)
    public void emailActiveMethodContexts(String emailAddress, String subject, boolean includeThreadNumbers, boolean includeStackTraces) 
    throws Exception;

    /**
     *
     * @param queryName - mbean objectName filter, e.g. wt.manager:* to return all mbeans in the wt.manager domain
     * @param attrNames - attribute names to report on 
     * @return map of results per method server
     */
	@MBeanOperationImpact(0)
	public Map <String,Object> getAttributesFromAllLocalMethodServers(ObjectName queryName, String[] attrNames);

	/**
	 * Takes the same inputs as the local variant. For example, queryName wt.manager:* with
	 * attrNames {"Name"} asks each method server for that attribute of every matching MBean, with
	 * results gathered per method server.
	 */
	@MBeanOperationImpact(0)
	public Map <String,Object> getAttributesFromAllClusterMethodServers(ObjectName queryName, String[] attrNames);

	/**
	 * Targets one server manager by serverName, so it returns an AttributeList directly instead of
	 * a map and declares Exception.
	 */
	@MBeanOperationImpact(0)
	public AttributeList getAttributesFromServerManager(String serverName, ObjectName queryName, String[] attrNames)
	throws Exception;

	@MBeanOperationImpact(0)
	public Map <String,Object> getAttributesFromAllServerManagers(ObjectName queryName, String[] attrNames);

	/**
	 * These are the write counterparts of the attribute getters: attrs holds the name/value pairs
	 * to apply to MBeans matching queryName, at the scope in the method name.
	 */
	@MBeanOperationImpact(1)
	public Map <String,Object> setAttributesInAllLocalMethodServers(ObjectName queryName, AttributeList attrs);

	@MBeanOperationImpact(1)
	public Map <String,Object> setAttributesInAllClusterMethodServers(ObjectName queryName, AttributeList attrs);

	@MBeanOperationImpact(1)
	public AttributeList setAttributesInServerManager(String serverName, ObjectName queryName, AttributeList attrs)
	throws Exception;

	@MBeanOperationImpact(1)
	public Map <String,Object> setAttributesInAllServerManagers(ObjectName queryName, AttributeList attrs);

	/**
	 * methodName is the operation to call on MBeans matching queryName. params holds its arguments
	 * and sig the matching type names, in the same order, laid out as javax.management invoke
	 * calls take them.
	 */
	@MBeanOperationImpact(1)
	public Map<String,Object> invokeInAllLocalMethodServers(ObjectName queryName, String methodName, Object[] params, String[] sig);

	/**
	 * Same signature as invokeInAllLocalMethodServers; only the name and the impact annotation
	 * value differ, so callers choose a variant by name.
	 */
	@MBeanOperationImpact(0)
	public Map<String,Object> invokeInfoOpInAllLocalMethodServers(ObjectName queryName, String methodName, Object[] params, String[] sig);

	/**
	 * Reaches a single local method server rather than all of them, yet still returns a map.
	 */
	@MBeanOperationImpact(1)
	public Map<String,Object> invokeInOneLocalMethodServer(ObjectName queryName, String methodName, Object[] params, String[] sig);

	@MBeanOperationImpact(0)
	public Map<String,Object> invokeInfoOpInOneLocalMethodServer(ObjectName queryName, String methodName, Object[] params, String[] sig);

	@MBeanOperationImpact(1)
	public Map<String,Object> invokeInAllClusterMethodServers(ObjectName queryName, String methodName, Object[] params, String[] sig);

	@MBeanOperationImpact(0)
	public Map<String,Object> invokeInfoOpInAllClusterMethodServers(ObjectName queryName, String methodName, Object[] params, String[] sig);

	/**
	 * The single-server-manager forms return the bare Object result and declare Exception, while
	 * the all-server-manager forms collect results in a map.
	 */
	@MBeanOperationImpact(1)
	public Object invokeInServerManager(String serverName, ObjectName queryName, String methodName, Object[] params, String[] sig)
	throws Exception;

	@MBeanOperationImpact(1)
	public Map<String,Object> invokeInAllServerManagers(ObjectName queryName, String methodName, Object[] params, String[] sig);

	@MBeanOperationImpact(0)
	public Object invokeInfoOpInServerManager(String serverName, ObjectName queryName, String methodName, Object[] params, String[] sig)
	throws Exception;

	@MBeanOperationImpact(0)
	public Map<String,Object> invokeInfoOpInAllServerManagers(ObjectName queryName, String methodName, Object[] params, String[] sig);

	/**
	 * Takes an array of query names, so one call can cover several MBean patterns.
	 */
	@MBeanOperationImpact(0)
	public Map<String,Object> invokeInfoOpsInAllServerManagers(ObjectName[] queryNames, String methodName, Object[] params, String[] sig);

	/**
	 * Three-argument overload of the method below, without the compressed flag. Both take the
	 * server manager name, a remote MBean name and an absolute file path, and both return a
	 * String.
	 */
	@MBeanOperationImpact(0)
	public String fetchFileFromServerManager(String serverManagerName, ObjectName remoteMBeanObjectName, String absoluteFilePath) 
	throws Exception; 

	@MBeanOperationImpact(0)
	public String fetchFileFromServerManager(String serverManagerName, ObjectName remoteMBeanObjectName, 
			String absoluteFilePath, boolean compressed) 
	throws Exception; 

	/**
	 * Searches for files under absoluteStartDir that match wildcardSearchPattern, with
	 * includeSubdirs choosing whether subdirectories are searched, across server managers reached
	 * through queryNames. maxRows, rowsToReturn, sortOrder, orderBy and minFileSize shape the
	 * results; the interface leaves their exact meaning to the implementation.
	 */
	@MBeanOperationImpact(0)
	public Map<String,Object> searchFilesAsStreamingMapInAllServerManagers(ObjectName[] queryNames, 
			String absoluteStartDir, String wildcardSearchPattern, boolean includeSubdirs, 
			int maxRows, int rowsToReturn, String sortOrder, int orderBy, int minFileSize );
}
