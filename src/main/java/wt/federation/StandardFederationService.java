package wt.federation;

import com.infoengine.SAK.Task;
import com.infoengine.object.factory.Att;
import com.infoengine.object.factory.Element;
import com.infoengine.object.factory.Group;
import com.infoengine.util.IEException;
import com.infoengine.util.UrlEncoder;
import com.ptc.core.meta.type.common.TypeInstance;
import com.ptc.core.util.feedback.common.FeedbackSpec;
import com.ptc.windchill.keystore.WTKeyStoreUtil;

import java.beans.PropertyChangeEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jms.JMSException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.helpers.ParserFactory;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.method.MethodContext;
import wt.method.MethodContextId;
import wt.method.MethodFeedback;
import wt.method.RemoteAccess;
import wt.org.AttributeHolder;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.pom.ObjectIsStaleException;
import wt.pom.Transaction;
import wt.pom.UniquenessException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.MethodArgument;
import wt.queue.ProcessingQueue;
import wt.queue.QueueEntry;
import wt.queue.QueueHelper;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.ufid.Ufid;
import wt.ufid.UfidException;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * The standard implementation of the <code>FederationService</code> interface.
 * 
 * @see Federated
 * @see FederationService
 */

@SuppressWarnings("deprecation")
public class StandardFederationService extends StandardManager
							    implements FederationService, FederationServiceSvr, java.io.Serializable
{
	private static final String RESOURCE = "wt.federation.federationResource";
	private static final String CLASSNAME = StandardFederationService.class.getName();

	// Action() defines
	private static final int ARGV_NAME  = 0;
	private static final int ARGV_VALUE = 1;

	private static final String AUTH_PROPERTY_PREFIX = "wt.federation.defaultAuthorization.";
	private static final String CMD_DELEGATE_FEEDBACK_EMIT_TASK_DEFAULT = "wt/federation/CmdDelegateFeedbackEmit.xml";
	private static final String EVENT_PROPERTY_PREFIX = "wt.federation.event.";
	private static final String FFI_SEPARATOR = "@#@";

	// Properties used to locate information in the methods context or on the Task Dispatcher.
	private static final String TASK_DISPATCHER_ACTION = "action";
	private static final String TASK_DISPATCHER_CLIMBER = "climber";
	private static final String TASK_DISPATCHER_GROUP_IN = "groups";
	private static final String TASK_DISPATCHER_GROUP_OUT_NAME = "output";
	private static final String TASK_DISPATCHER_GROUP_OUT = "group_out";
	private static final String TASK_DISPATCHER_GROUP_VDB = "group_vdb";
	private static final String TASK_DISPATCHER_ID_META_ATTR = "idmetaattr";
	private static final String TASK_DISPATCHER_PARAM = "params";
	private static final String TASK_DISPATCHER_TASKSURL = "tasksURL";
	private static final String TASK_DISPATCHER_TASK_DEFAULT = "wt/federation/TaskDispatcher.xml";
	private static final String TASK_DISPATCHER_TYPE_META_ATTR = "typemetaattr";
	private static final String TYPE_HIERARCHY_CLIMBER_DEFAULT;

	private static String credentialsMapper;
	private static String credentialsFiles;
	private static String credentialsTTL;
	private static Properties federationProperties;
	private static String keyAlgorithm;
	private static String keyPassword;
	private static String keyProvider;
	private static String keystorePassword;
	private static String keystorePath;
	private static String keystoreProvider;
	private static String keystoreType;
	private static String iePropertyResource;
	private static String ieVMName;
	private static String namingServiceName;
	private static String proxyRefreshQueueName; 
	private static long   proxyRefreshQueueInterval; 
	private static String SAXDriver;
	private static String secureProtocol;
	private static String startupTask;
	private static String taskCodebase;
	private static String compilerClassPath;
	private static String taskRoot;
	private static String taskSignerPassword;
	private static String trustAlgorithm;
	private static String trustProvider;
	private static int    CHUNK_SIZE = 1048576;
	private static String CMD_DELEGATE_FEEDBACK_EMIT_TASK = null;
	private static boolean LISTENERS_ENABLED;
	private static String TASK_DISPATCHER_TASK = null;
	private static String TASKS_ROOT_LDAP_URL = null;  // composite of ldap URL + ie tasks root, e.g., ldap://infoengine-server/o=infoengine/oa=TEMPLATES
	private static String TASK_SIGNER;
	private static boolean VERBOSE;

	/** The key in the method context for the federation feedback id */
	public static final String FEDERATED_FEEDBACK_ID_KEY = "FEDERATED_FEEDBACK_ID";
	
	/** The key in the method context for the feedback spec */
	public static final String FEEDBACK_SPEC_KEY = "FEEDBACK_SPEC_OBJECT";
	
	/** The attribute name for the context id in the Info*Engine task parameters. */
	public static final String TASK_EMIT_EVENT_CONTEXT_ID_ATT = "fficontextid";
	public static final String TASK_EMIT_EVENT_FEEDBACK_ATT = "feedbackobject";
	
	/** The group name for the Info*Engine task parameters. */
	public static final String TASK_EMIT_EVENT_GROUP_NAME = "eventdata";
		
	/** The attribute name for the VM name in the Info*Engine task parameters. */
	public static final String TASK_EMIT_EVENT_VMNAME_ATT = "ffivmname";

	/** The properties object encapsulating the wt.properties file. */
	private static final WTProperties WTPROPS;
	///////////////////
	// Static Initializers
	///////////////////
	static
	{
		try
		{
			WTPROPS = WTProperties.getLocalProperties();
			CHUNK_SIZE = WTPROPS.getProperty("wt.clients.util.fileupload.chunkSize", CHUNK_SIZE);
			LISTENERS_ENABLED = WTPROPS.getProperty("wt.federation.eventListeners.enabled", false);
			VERBOSE = WTPROPS.getProperty("wt.federation.verbose", false);
			proxyRefreshQueueName     = WTPROPS.getProperty("wt.federation.proxyRefreshQueue", "ProxyRefresh" );
			proxyRefreshQueueInterval = WTPROPS.getProperty("wt.federation.defaultProxyRefreshQueueInterval", 60 );
			queueInterlock = new String(RESOURCE);
			SAXDriver = WTPROPS.getProperty("wt.federation.SAXDriver", "org.apache.xerces.parsers.SAXParser");
			iePropertyResource = WTPROPS.getProperty("wt.federation.ie.propertyResource", System.getProperty("propFile")); //InfoEngine.properties resource
			ieVMName = WTPROPS.getProperty("wt.federation.ie.VMName", System.getProperty("myName", "WTAdapter"));
			namingServiceName = WTPROPS.getProperty("wt.federation.ie.namingService", System.getProperty("namingServiceName", "namingService"));
			taskCodebase = WTPROPS.getProperty("wt.federation.taskCodebase");
			compilerClassPath = WTPROPS.getProperty("wt.federation.task.compiler.classpath");
			taskRoot = WTPROPS.getProperty("wt.federation.taskRootDirectory");
			startupTask = WTPROPS.getProperty("wt.federation.task.startup");
			credentialsMapper = WTPROPS.getProperty("wt.federation.task.mapCredentials");
			credentialsFiles = WTPROPS.getProperty("wt.federation.mapCredentials.files");
			credentialsTTL = WTPROPS.getProperty("wt.federation.ie.cache.credentials.TTL");
			TASK_DISPATCHER_TASK = WTPROPS.getProperty("wt.federation.task.taskDispatcher", TASK_DISPATCHER_TASK_DEFAULT);
			CMD_DELEGATE_FEEDBACK_EMIT_TASK = WTPROPS.getProperty("wt.federation.task.CmdDelegateFeedbackEmit", CMD_DELEGATE_FEEDBACK_EMIT_TASK_DEFAULT);
			TYPE_HIERARCHY_CLIMBER_DEFAULT = WTPROPS.getProperty("wt.federation.task.TypeHierarchyClimber", "com.ptc.core.adapter.server.impl.WindchillTypeHierarchy");
			federationProperties = new Properties();
			String propertyFile = WTPROPS.getProperty("wt.federation.properties");
			if (propertyFile != null)
			{
				try (FileInputStream stream = new FileInputStream(propertyFile))
				{
					federationProperties.load(stream);
				}
			}

			TASK_SIGNER = federationProperties.getProperty( "wt.federation.security.task.signer");
			if (TASK_SIGNER != null)
			{
				taskSignerPassword = federationProperties.getProperty( "wt.federation.security.task." + UrlEncoder.encode(TASK_SIGNER, "UTF-8") + ".password");
			}
			
			keyAlgorithm = federationProperties.getProperty( "wt.federation.security.key.algorithm");
			keyPassword = federationProperties.getProperty( "wt.federation.security.key.password");
			keyProvider = federationProperties.getProperty( "wt.federation.security.key.provider");
			keystorePassword = federationProperties.getProperty( "wt.federation.security.keystore.password");
			keystorePath = federationProperties.getProperty( "wt.federation.security.keystore.path");
			keystoreProvider = federationProperties.getProperty( "wt.federation.security.keystore.provider");
			keystoreType = federationProperties.getProperty( "wt.federation.security.keystore.type");
			secureProtocol = federationProperties.getProperty( "wt.federation.security.protocol");
			trustAlgorithm = federationProperties.getProperty( "wt.federation.security.trust.algorithm");
			trustProvider = federationProperties.getProperty( "wt.federation.security.trust.provider");
		}
		catch (Throwable t)
		{
			t.printStackTrace(System.err);
			throw new ExceptionInInitializerError(t);
		}
	}

	/** The last known domain of the local repository, resolved on first use */
	public static String LOCAL_DOMAIN = null;

	public static boolean infoEngineInitialized = false;
	
	///////////////////
	// Methods
	///////////////////
	/**
	 * Returns the conceptual class name the same way every time
	 * regardless of which concrete class is actually used.  This is
	 * used mostly so you can register listeners for events generated
	 * by the Manager without regard to which concrete sub class is
	 * used.
	 * 
	 * @return the class name (this is the only legal value)
	 */
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}
	
	/**
	 * Lock guarding the lookup and insertion of proxy refresh queue entries.
	 */
	public static String queueInterlock;

	public static Hashtable streamRegistry = new Hashtable();
	
	/**
	 * This callback is called after <code>StandardManager</code> has been
	 * fully initialized.  Initialization consists primarily of
	 * related to event registration.
	 * @throws ManagerException wrapping an exception to fail startup
	 */
	protected void performStartupProcess() throws ManagerException
    {
		// First register the listeners.
		ManagerService manager = getManagerService();
		if (LISTENERS_ENABLED)
		{
			WTProperties props;
			try
			{
				props = WTProperties.getLocalProperties();
			}
			catch(Exception e)
			{
				System.out.println( "StandardFederationService: unable to get WTProperties");
				e.printStackTrace();
				throw new ManagerException(this, e);
			}
			try
			{
				Enumeration properties = props.propertyNames();
				int prefixLen = EVENT_PROPERTY_PREFIX.length();
				while (properties.hasMoreElements())
				{
					String property = (String)properties.nextElement();
					if (property.startsWith(EVENT_PROPERTY_PREFIX))
					{
						String value = props.getProperty(property);
						String event = property.substring(prefixLen);
						
						// Each wt.federation.event.<name> property names a delegate class; the
						// text after the prefix is the event, and a class that fails to load or
						// instantiate stops startup.
						Class eventClass = Class.forName(value);
						Method newInstance = eventClass.getMethod("newInstance", new Class[] { String.class } );
						BasicEventDelegate delegate = (BasicEventDelegate)newInstance.invoke(null, new Object[] { getConceptualClassname() } );
						String eventKey = delegate.generateEventKey(event);
						manager.addEventListener(delegate, eventKey);
						if (VERBOSE) System.out.println( "StandardFederationService: registered " + value + " for " + event + " (" + eventKey + ")");
					}
				}
			}
			catch(Exception e)
			{
				System.out.println( "StandardFederationService: failed to resolve event delegate");
				e.printStackTrace();
				throw new ManagerException(this, e);
			}
		}
		else if (VERBOSE) System.out.println( "StandardFederationService: event listeners disabled");
		
		try
		{
			initInfoEngineProperties();

			// Store a composite of ldap URL + ie tasks root, e.g., ldap://infoengine-server/o=infoengine/oa=TEMPLATES
			TASKS_ROOT_LDAP_URL = com.infoengine.au.NamingService.getDirectoryProvider() + com.infoengine.au.NamingService.getSearchBase();
		
			// run the configured startup tasks
			if ((startupTask != null) && !"".equals(startupTask))
			{
				WTPrincipal admin;
				// Startup tasks need an administrator to run as; during installation there is
				// none, so they are skipped.
				if ((admin = SessionHelper.manager.getAdministrator()) != null)
				{
					String username = (admin instanceof WTUser) ? ((WTUser)admin).getAuthenticationName() : admin.getName();
					String[] taskURIs = startupTask.split(",");
					for (int i = 0; i < taskURIs.length; i++)
					{
						String taskURI = taskURIs[i];
						if (VERBOSE) System.out.printf("Running I*E Startup Task '%s'\n",taskURI);
						TaskRunner task = new TaskRunner(taskURI, username);
						task.start();
					}
				}
				else
				{
					System.out.println(CLASSNAME + ": administrator is null (ok if installation).  Startup tasks not executed: " + startupTask);
				}
			}
		}
		catch (IEException e)
		{
			// If this is a JMSException, it can be ignored. Otherwise, the IE Exception
			// must be re-thrown.
			Throwable x = e.getNestedThrowable();
			// A JMS failure only disables Command Delegate Feedback, so startup goes on; any other
			// Info*Engine error fails startup.
			if (x instanceof JMSException)
			{
				if (VERBOSE)
				{
					System.out.print (CLASSNAME + ".performStartupProcess() - caught IEException.\n" +
					                      "The nested exception is: " + x + ".\n" + 
										  "The most likely cause is no Messaging Service is started.\n" +
										  "This is a non-fatal condition. The only consequence is\n" +
										  "that Command Delegate Feedback is disabled. The stack\n" +
										  "trace follows.\n");
					e.printStackTrace();
				}
			}
			else
			{
				e.printStackTrace();
				throw new ManagerException( this, e );
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new ManagerException( this, e );
		}
    }
	
	/**
	 * Performs a manual refresh on a Federated proxy object.
	 * @param federated the proxy to refresh
	 * @return the refreshed proxy
	 * @throws FederationServicesException
	 */
	public static Federated refreshProxy(Federated federated) throws FederationServicesException
	{
		try
		{
			Federated federated2 = (Federated)PersistenceServerHelper.manager.restore((Persistable)federated, false, false, false);
			if (VERBOSE) System.out.println( "StandardFederationService.refreshProxy: " + federated2 + " with source " + federated2.getSourceObjectId() + " of " + federated2.getServiceId() );
			if (!FederationServerHelper.isStale(federated2))
			{
				if (VERBOSE) System.out.println( "StandardFederationService.refreshProxy: " + federated2 + " with source " + federated2.getSourceObjectId() + " of " + federated2.getServiceId() + " already refreshed");
				return federated2;
			}
			
			federated2.refresh();
			return federated2;
		}
		catch(Exception ex)
		{
			if (ex instanceof FederationServicesException) throw (FederationServicesException)ex;
			throw new FederationServicesException(ex);
		}
	}
	
	/**
	 * Enqueued refresh call.
	 * @param objectId the ObjectIdentifier for the proxy to refresh
	 * @return the refreshed proxy
	 * @throws FederationServicesException
	 */
	public static Federated refreshProxy(ObjectIdentifier objectId) throws FederationServicesException
	{
		try
		{
			Federated federated = (Federated)PersistenceServerHelper.manager.restore(objectId, false);
			if (VERBOSE) System.out.println( "StandardFederationService.refreshProxy: " + federated + " with source " + federated.getSourceObjectId() + " of " + federated.getServiceId() );
			if (!FederationServerHelper.isStale(federated))
			{
				if (VERBOSE) System.out.println( "StandardFederationService.refreshProxy: " + federated + " with source " + federated.getSourceObjectId() + " of " + federated.getServiceId() + " already refreshed");
				return federated;
			}
			
			federated.refresh();
			return federated;
		}
		catch(Exception ex)
		{
			if (ex instanceof FederationServicesException) throw (FederationServicesException)ex;
			throw new FederationServicesException(ex);
		}
	}
	
	/**
	 * Default constructor.  This constructor calls
	 * <tt>initialize()</tt>.
	 * 
	 * @return an instance of <code>StandardFederationService</code>
	 * @throws WTException wrapping an exception if <tt>initialize()</tt> fails
	 */
	public static StandardFederationService newStandardFederationService()
	throws WTException
	{
		StandardFederationService instance = new StandardFederationService();
		instance.initialize();
		return(instance);
	}
	
	/**
	 * Creates and persists a proxy to a Federated source object.
	 * @param federated the proxy to be persisted
	 * @return the persistent proxy
	 */
	public Federated createProxy(Federated federated) throws FederationServicesException, WTException
	{
		try
		{
			FederatedService service = federated.getService();
			if (service == null) return federated;
			if (VERBOSE) System.out.println( "StandardFederationService.createProxy: " + federated + " with source " + federated.getSourceObjectId() + " of " + federated.getServiceId());
				
			// Determine proxy refresh and expiration values
			service.refreshObject(federated);
			long curtime = System.currentTimeMillis();

			long interval = service.getProxyRefreshInterval();
			// An interval of -1 stores -1 as the time instead of curtime - 1.
			if (interval == -1)
				federated.setRefreshTime(-1L);
			else
				federated.setRefreshTime(curtime + interval);
				
			interval = service.getProxyExpirationInterval();
			if (interval == -1)
				federated.setExpirationTime(-1L);
			else
				federated.setExpirationTime(curtime + interval);
			
			// Insert this proxy
			if ((federated instanceof Persistable) && !PersistenceHelper.isPersistent((Persistable)federated))
			{
				// not already persistent, insert it now
				PersistenceServerHelper.manager.insert((Persistable)federated);
				if (VERBOSE) System.out.println( "StandardFederationService.createProxy: created " + federated + " with source " + federated.getSourceObjectId() + " of " + federated.getServiceId() );
			}
			else if (VERBOSE)
			{
				System.out.println( "StandardFederationService.createProxy: not created (already Persistent) "
									+ federated + " with source " + federated.getSourceObjectId()
									+ " of " + federated.getServiceId() );
			}
		}
		catch (ObjectIsStaleException e)
		{
			if (VERBOSE) System.out.println( "StandardFederationService.createProxy: not created (concurrent update detected) " + federated + " with source " + federated.getSourceObjectId() + " of " + federated.getServiceId() );
		}
		catch(Exception e)
		{
			if (e instanceof FederationServicesException) throw (FederationServicesException)e;
			throw new FederationServicesException(e);
		}
		
		return federated;
	}
	
	private boolean isLocalUfid(String ufid) throws WTException
	{
		if(ufid == null)
		{
			return false;
		}
		if(LOCAL_DOMAIN == null)
		{
			Repository local = FederatableServerHelper.getLocalRepository();
			LOCAL_DOMAIN = (local != null) ? local.getLastKnownDomain() : null;
		}
		if(LOCAL_DOMAIN == null)
		{
			return false;
		}
		int ufidAtIndex = ufid.lastIndexOf('@');
		boolean isLocal =  (ufidAtIndex != -1)
				? LOCAL_DOMAIN.equals(ufid.substring(ufidAtIndex + 1)) : false;
		return isLocal;
	}
	
	public Group doAction(String action, Object[][] argv, FeedbackSpec fs) throws FederationServicesException, WTException
	{
		Task task = null;
		PipeDescriptor descriptor = null;
		PipeDescriptor outputDescriptor = null;
		
		if (action == null) throw new FederationServicesException(RESOURCE, federationResource.MISSING_PARAMETER, new Object[] { TASK_DISPATCHER_ACTION });

		try
		{
			task = new Task(TASK_DISPATCHER_TASK);
			String climber = null;
			if(argv != null)
			{
				for (int k = 0; k < argv.length; k++)
				{
					// Rejects rows that lack a value slot at ARGV_VALUE.
					if (argv[k].length <= ARGV_VALUE) throw new FederationServicesException(RESOURCE, federationResource.ARGUMENT_INCOMPLETE, new Object[] { "argv[" + k + ']' });
	
					if (argv[k][ARGV_NAME] instanceof String)
					{
						String argvName = (String)argv[k][ARGV_NAME];
						if (argvName.length() < 1) throw new FederationServicesException(RESOURCE, federationResource.ARGUMENT_NAME_EMPTY, new Object[] { "argv[" + k + ']' });
						
						if (argvName.equals("$INPUT_PIPE") || argvName.equals("$OUTPUT_PIPE"))
						{
							String descriptorId = (String)argv[k][ARGV_VALUE];
							descriptor = (PipeDescriptor)streamRegistry.get(descriptorId);
							if (descriptor == null) throw new FederationServicesException(RESOURCE, federationResource.STREAM_NOT_FOUND, new Object[] { descriptorId });
							
							// Both pipe names begin with "$", so the second character decides the
							// direction: "$INPUT_PIPE" feeds the task, and "$OUTPUT_PIPE" receives
							// its output.
							if (argvName.startsWith("$I"))
							{
								com.infoengine.object.IeMultipartInputStream inputStream = new com.infoengine.object.IeMultipartInputStream();
								inputStream.setInputStream(descriptor.inputStream);
								task.setInputStream(inputStream);
							}
							else
							{
								task.setOutputStream(new com.infoengine.object.IeMultipartOutputStream(descriptor.outputStream));
								// Marks this thread as the pipe's writer so readBytes keeps
								// waiting for output until the finally block clears it.
								descriptor.owningThread = Thread.currentThread();
								outputDescriptor = descriptor;
							}
						}
						else
						{
							if (   (argv[k][ARGV_VALUE] instanceof Element)
								|| (argv[k][ARGV_VALUE] instanceof Element []))
							{
								Group group = new Group(argvName);
								if (argv[k][ARGV_VALUE] instanceof Element)
									group.addElement((Element)argv[k][ARGV_VALUE]);
								else
								{
									Element[] elementArray = (Element[])argv[k][ARGV_VALUE];
									if (elementArray.length < 1) throw new FederationServicesException(RESOURCE, federationResource.ARGUMENT_ARRAY_EMPTY, new Object[] { "argv[" + k + ']', "Element" });
									for (int i = 0; i < elementArray.length; i++)
										group.addElement(elementArray[i]);
								}
								task.addParam(TASK_DISPATCHER_GROUP_IN, group.getName());
								task.addGroup(group);
							}
							else if (   (argv[k][ARGV_VALUE] instanceof TypeInstance)
								|| (argv[k][ARGV_VALUE] instanceof TypeInstance[]))
							{
								Group group = new Group(argvName);
								if (argv[k][ARGV_VALUE] instanceof TypeInstance)
									group.addElement((TypeInstance)argv[k][ARGV_VALUE]);
								else
								{
									TypeInstance[] instances = (TypeInstance[])argv[k][ARGV_VALUE];
									if (instances.length < 1) throw new FederationServicesException(RESOURCE, federationResource.ARGUMENT_ARRAY_EMPTY, new Object[] { "argv[" + k + ']', "TypeInstance" });
									for (int i = 0; i < instances.length; i++)
										group.addElement(instances[i]);
								}
								task.addParam(TASK_DISPATCHER_GROUP_IN, group.getName());
								task.addGroup(group);
							}
							else if (argv[k][ARGV_VALUE] instanceof Group)
							{
								Group group = (Group)argv[k][ARGV_VALUE];
								if (argvName.equals("$GROUP"))
									task.addParam(TASK_DISPATCHER_GROUP_VDB, group.getName()); // input group is the VDB
								else
								{
									task.addParam(TASK_DISPATCHER_GROUP_IN, group.getName());
									// Only the first Group that is not "$GROUP" and whose first
									// element yields a climber sets it; later groups never
									// override it.
									if(climber == null)
									{
										Element element = group.getElementAt(0);
										if(element != null)
										{
											String ufid = element.getUfid();
											// A UFID in the local domain uses the built-in type
											// hierarchy climber; a remote one uses the property
											// keyed by the text after its last '@', or none if
											// that property is unset.
											if(ufid != null && isLocalUfid(ufid))
											{
												climber = TYPE_HIERARCHY_CLIMBER_DEFAULT;
											}
											else if(ufid != null)
											{
												int ufidAtIndex = ufid.lastIndexOf('@');
												if(ufidAtIndex != -1)
												{
													climber = WTPROPS.getProperty("wt.federation.task.climber." + ufid.substring(ufidAtIndex + 1), null);
												}
											}
										}
									}
								}
								task.addGroup(group);
							}
							else if (   (argv[k][ARGV_VALUE] instanceof Boolean) || (argv[k][ARGV_VALUE] instanceof Byte)
									 || (argv[k][ARGV_VALUE] instanceof Character) || (argv[k][ARGV_VALUE] instanceof Double)
									 || (argv[k][ARGV_VALUE] instanceof Float) || (argv[k][ARGV_VALUE] instanceof Integer)
									 || (argv[k][ARGV_VALUE] instanceof Long) || (argv[k][ARGV_VALUE] instanceof Short)
									 || (argv[k][ARGV_VALUE] instanceof String))
							{
								task.addParam(TASK_DISPATCHER_PARAM, argvName + '=' + argv[k][ARGV_VALUE].toString());
							}
							else if (argv[k][ARGV_VALUE] != null)
								throw new FederationServicesException(RESOURCE, federationResource.ARGUMENT_VALUE_TYPE, new Object [] { "argv[" + k + ']', argv[k][ARGV_VALUE].getClass().getName() });
							else
								throw new FederationServicesException(RESOURCE, federationResource.ARGUMENT_VALUE_MISSING, new Object [] { "argv[" + k + ']' });
						}
					}
					else if (argv[k][ARGV_NAME] != null)
						throw new FederationServicesException(RESOURCE, federationResource.ARGUMENT_NAME_TYPE, new Object [] { "argv[" + k + ']', "String" });
					else
						throw new FederationServicesException(RESOURCE, federationResource.ARGUMENT_NAME_MISSING, new Object [] { "argv[" + k + ']' });
				}
			}

			// At least one group must have been added by argv, otherwise the Task Dispatcher has
			// nothing to work on.
			if(task.getGroup(null) == null)
			{
				throw new FederationServicesException(RESOURCE, federationResource.NO_GROUP, new Object [] { "argv" });
			}
			
			task.addParam(TASK_DISPATCHER_ACTION, action);
			task.addParam(TASK_DISPATCHER_TYPE_META_ATTR, "com.infoengine.object.type");
			task.addParam(TASK_DISPATCHER_ID_META_ATTR, "com.infoengine.object.id");

			task.addParam(TASK_DISPATCHER_PARAM, TASK_DISPATCHER_GROUP_OUT + '=' + TASK_DISPATCHER_GROUP_OUT_NAME);
			// Add a default parameter of "tasksURL" to the Task Dispatcher, the root URL
			// used to locate other Info*Engine tasks.
			task.addParam(TASK_DISPATCHER_TASKSURL, TASKS_ROOT_LDAP_URL);
			
			if (climber != null)
			{
				task.addParam(TASK_DISPATCHER_CLIMBER, climber);
			}
			
			// NOTE: The following code is for Command Delegate Feedback.
			String ffi = null;
			MethodContext methodContext = MethodContext.getContext();
			if (methodContext != null) 
			{
				String vmName = com.infoengine.au.NamingService.getVMName(); 
				if (vmName != null)
				{
					// The feedback id is the method context id and the VM name joined by
					// FFI_SEPARATOR; sendFeedback splits it on the first separator to route
					// feedback back to this context.
					ffi  = methodContext.mbean.getId() + FFI_SEPARATOR + vmName;
					methodContext.put(FEDERATED_FEEDBACK_ID_KEY, ffi);
					task.setServerAttribute(FEDERATED_FEEDBACK_ID_KEY, ffi);
				}
				else
				{
					if (VERBOSE) System.out.println(CLASSNAME + ".doAction() - No VM Name. Cannot create a Federated Feedback Id.");
				}
				
				if (fs != null)
				{
					methodContext.put(FEEDBACK_SPEC_KEY, fs);
					Group serverGroup =	task.getServerGroup();
					// The feedback spec goes on the first element of the server group, where the
					// task reads its server attributes.
					Element serverAttrsElem = serverGroup.getElementAt(0);// Get Server Attr element
					serverAttrsElem.addAtt(new Att(FEEDBACK_SPEC_KEY, fs));
				}
			}
			else if (VERBOSE)
			{
				System.out.println( CLASSNAME + ".doAction() - No Method Context. Cannot create a Federated Feedback Id.");
			}
			
			// Set the calling client username in the Task object.
			String username = null;
			WTPrincipal currentPrincipal = SessionHelper.manager.getPrincipal();
			if (currentPrincipal instanceof WTUser)
			{
				username = ((WTUser)currentPrincipal).getAuthenticationName();
			}
			else
			{
				username = currentPrincipal.getName();
			}

			if (VERBOSE)
			{
				System.out.println( CLASSNAME + ".doAction() - username: " + username );
			}
			
			// set the language of the client into the I*E task...
			Locale locale = WTContext.getContext().getLocale();
			if (locale != null)
			{
				// replace "_" with "-" to form Internet Language Code
				String personLocale = locale.toString().replace('_', '-');
				task.setServerAttribute("accept-language", personLocale);
				
				if (VERBOSE)
				{
					System.out.println( CLASSNAME + ".doAction() - language: " + personLocale );
				}
			}

			// With a task signer configured, the username is set together with the signer
			// identity, whose password setInfoEngineProperties places in the keystore system
			// properties.
			if (TASK_SIGNER != null)
				task.setUsername(username, TASK_SIGNER);
			else
				task.setUsername(username);
				
			if (VERBOSE)
			{
				// Show the FFI associated with this call to doAction()
				System.out.println (CLASSNAME + ".doAction() - FFI: <" + ffi + '>');
				System.out.println (CLASSNAME + ".doAction() - feedbackSpec: " + fs );
				if (fs != null)
				{
					System.out.println (CLASSNAME + ".doAction() - feedbackSpec KEY: <" + fs.getKey() + '>');
				}
				System.out.println (CLASSNAME + ".doAction() - invoking Task Dispatcher task.");
			}
			task.invoke();
			return(task.getGroup(TASK_DISPATCHER_GROUP_OUT_NAME));
		}
		catch(FederationServicesException e)
		{
			throw(e);
		}
		catch(Exception e)
		{
			if (VERBOSE) 
			{
				System.out.println( new StringBuilder().append(CLASSNAME).append(".doAction() caught exception. ")
						.append("The stack trace follows.").toString());
				e.printStackTrace();
			}
			throw(new FederationServicesException(e));
		}
		finally
		{
			// Free up the I/O stream information so it can be reused, if necessary, and wake a
			// reader that waits for this task's output.
			if (outputDescriptor != null)
			{
				synchronized(outputDescriptor.buffer.buffer)
				{
					outputDescriptor.owningThread = null;
					outputDescriptor.buffer.buffer.notifyAll();
				}
			}
		}
	}

	/**
	 * Executes a find objects query on all registered services.
	 * @param spec the query specification
	 * @return a QueryResult of Federated objects
	 */
	public QueryResult findObjects(QuerySpec spec)
	throws FederationServicesException, WTException
	{
		return(findObjects(spec, FederationServerHelper.service.getAllServiceObjects(), false));
	}
	
	/**
	 * Executes a find objects query on a named service.
	 * @param spec the query specification
	 * @param service the name of the FederatedService to query
	 * @return a QueryResult of Federated objects
	 */
	public QueryResult findObjects(QuerySpec spec, String service)
	throws FederationServicesException, WTException
	{
		return(findObjects(spec, getServiceObjects(new String[] { service, }), false));
	}
	
	/**
	 * Executes a find objects query on a set of named services.
	 * @param spec the query specification
	 * @param services the names of the FederatedServices to query
	 * @return a QueryResult of Federated objects
	 */
	public QueryResult findObjects(QuerySpec spec, String[] services)
	throws FederationServicesException, WTException
	{
		return(findObjects(spec, getServiceObjects(services), false));
	}

	/**
	 * Executes a find objects query on a set of named services.
	 * @param spec the query specification
	 * @param services the names of the FederatedServices to query
	 * @param localToo if true, also searches Persistents that are not proxies for
	 * Federated objects
	 * @return a QueryResult of Federated objects
	 */
	public QueryResult findObjects(QuerySpec spec, String[] services, boolean localToo)
	throws FederationServicesException, WTException
	{
		return(findObjects(spec, getServiceObjects(services), localToo));
	}

	/**
	 * Executes a find objects query on a set of services.
	 * @param spec the query specification
	 * @param enumeration an enumeration of zero or more FederatedService objects
	 * @param localToo if true, also searches Persistents that are not proxies for
	 * Federated objects
	 * @return a QueryResult of Federated objects
	 */
	public QueryResult findObjects(QuerySpec spec, Enumeration enumeration, boolean localToo)
	throws FederationServicesException, WTException
	{
		try
		{
			// With no services and no local search, the database is not queried at all.
			if (((enumeration == null) || !enumeration.hasMoreElements()) && !localToo)
			{
				return new QueryResult();
			}
			
			// Run the hybrid local/remote query.
			// First search the db:
			QueryResult queryResult = PersistenceHelper.manager.find(spec);
			
			// Temporarily store Objects in Hashtable - vectors entries keyed by service ID.
			Hashtable objectList = new Hashtable();
			
			// Store each Federated object in the correct vector (local non-proxies are kept only if requested).
			ObjectVector localObjects = new ObjectVector();
			while (queryResult.hasMoreElements())
			{
				Object obj = queryResult.nextElement();
				if (obj instanceof Federated)
				{
					ServiceIdentifier serviceID = ((Federated)obj).getServiceId();
					Vector vec = (Vector)objectList.get(serviceID);
					if (vec == null)
					{
						objectList.put(serviceID, vec = new Vector());
					}
					vec.addElement(obj);
				}
				else if (localToo) localObjects.addElement(obj);
			}
			
			QueryResult finalResult = new QueryResult(localObjects);
			if (enumeration == null) return finalResult;
			
			// Now for the other remote servers.
			while (enumeration.hasMoreElements())
			{
				FederatedService fedService = (FederatedService)enumeration.nextElement();
			
				if (VERBOSE) System.out.println( "StandardFederationService.findObjects: query " + fedService.getServiceName());
				QueryResult remoteResultofA = fedService.findObjects(spec);
				if ((remoteResultofA == null) || (remoteResultofA.size() == 0)) continue;
				
				// A copy, so that the swaps below do not shift the elements remoteResultofA walks.
				ObjectVector remoteObjects = new ObjectVector(new Vector(remoteResultofA.getObjectVector().getVector()));
				String className = fedService.getClass().getName();
				String serviceName = fedService.getServiceName();
				ServiceIdentifier serviceID = ServiceIdentifier.newServiceIdentifier(className, serviceName);
				Vector vec = (Vector)objectList.get(serviceID);
				if (vec == null)
				{
					// If there's no doubt, append object vector to the final result,
					// otherwise go through it again and removeElement( ) doubles.
					finalResult.appendObjectVector(remoteObjects);
					continue;
				}
				
				// Check remote object's source against source of the doubles.
				int size = vec.size();
				// For each remote result that has a stored proxy with the same source id, the
				// remote object is swapped for the stored proxy, so callers get the persisted
				// copy.
				while (remoteResultofA.hasMoreElements())
				{
					Federated f1 = (Federated)remoteResultofA.nextElement();
					String sourceObjectId = f1.getSourceObjectId();
					Federated f2 = null;
					for (int a = 0; a < size; a++)
					{
						if (sourceObjectId.equals(((Federated)vec.elementAt(a)).getSourceObjectId()))
						{
							f2 = (Federated)vec.elementAt(a);
							break;
						}
					}
					if (f2 != null)
					{
						if (VERBOSE) System.out.println( "StandardFederationService.findObjects: query replacing duplicate: " + f2 );
						remoteObjects.removeElement(f1);
						remoteObjects.addElement(f2);
					}
				}
				
				// Add distinct remote objects to final result.
				finalResult.appendObjectVector(remoteObjects);
			}
			
			return(finalResult);
		}
		catch(Exception e)
		{
			if (e instanceof FederationServicesException) throw (FederationServicesException)e;
			throw new FederationServicesException(e);
		}

	}

	/**
	 * Executes a find objects query on all registered services.
	 * @param roleAClass the class passed on to each service
	 * @param roleAObject the role A object
	 * @param linkClassName the link class name
	 * @param roleBClass the role B object
	 * @return a QueryResult of Persistent objects
	 */
	public QueryResult findObjects(Class roleAClass, Persistable roleAObject, String linkClassName, Persistable roleBClass)
	throws FederationServicesException, WTException
	{
		return(findObjects(roleAClass, roleAObject, linkClassName, roleBClass, FederationServerHelper.service.getAllServiceObjects()));
	}
	
	/**
	 * Executes a find objects query on a set of services.
	 * @param roleAClass the class passed on to each service
	 * @param roleAObject the role A object
	 * @param linkClassName the link class name
	 * @param roleBClass the role B object
	 * @param enumeration an enumeration of zero or more FederatedService objects
	 * @return a QueryResult of Persistent objects
	 */
	public QueryResult findObjects(Class roleAClass, Persistable roleAObject, String linkClassName, Persistable roleBClass, Enumeration enumeration)
	throws FederationServicesException, WTException
	{
		QueryResult queryResult = new QueryResult();
		if (enumeration == null) return queryResult;

		while (enumeration.hasMoreElements())
		{
			FederatedService fedService = (FederatedService)enumeration.nextElement();
		
			if (VERBOSE) System.out.println( "StandardFederationService.findObjects: query " + fedService.getServiceName());
			try
			{
				QueryResult result = fedService.findObjects(roleAClass, roleAObject, linkClassName, roleBClass);
				if ((result == null) || !result.hasMoreElements()) continue;
					
				ObjectVector objects = result.getObjectVector();
				objects = findPersistables(objects);
				queryResult.appendObjectVector(objects);
			}
			catch (Exception ignore)
			{
				// Ignore the exception and loop for the next service
				ignore.printStackTrace(System.out);
			}
		}
		return(queryResult);
	}
	
	/**
	 * Returns a list of names for all registered services.
	 * @return a String[] of service names
	 */
	public String[] getAllServices()
	throws FederationServicesException, WTException
	{
		QueryResult queryResult;
		try
		{
			// Execute a query on all FederatedServices.
			QuerySpec serviceQuerySpec = new QuerySpec(FederatedService.class);
			queryResult = PersistenceHelper.manager.find(serviceQuerySpec);
		}
		catch(Exception e)
		{
			if (e instanceof FederationServicesException) throw(FederationServicesException)e;
			throw(new FederationServicesException(e));
		}

		// Retrieve the names for each service.
		String[] serviceNames = new String[queryResult.size()];
		int i = 0;
		while (queryResult.hasMoreElements())
		{
			FederatedService fedService = (FederatedService)queryResult.nextElement();
			// The array is sized from the result count, so it relies on the result yielding
			// exactly that many services.
			serviceNames[i++] = fedService.getServiceName();
		}
		
		return(serviceNames);
	}
	
	/**
	 * Returns a list of names for all services that support navigation of the
	 * specified Persistent class.
	 * @param persistentClassName the class name of the corresponding Persistent object
	 * @return a String[] of service names
	 */
	public String[] getNavigableServices(String persistentClassName)
	throws FederationServicesException, WTException
	{
		try
		{
			// Determine the Persistent class to be navigated.
			Class persistentClass = Class.forName(persistentClassName);
			
			// Execute a query on all FederatedServices.
			QuerySpec serviceQuerySpec = new QuerySpec(FederatedService.class);
			QueryResult queryResult = PersistenceHelper.manager.find(serviceQuerySpec);

			// Retrieve the names for each service that support navigation of the source object.
			Vector serviceVector = new Vector();
			while (queryResult.hasMoreElements())
			{
				FederatedService fedService = (FederatedService)queryResult.nextElement();
				if (fedService.isNavigationSupported(persistentClass))
					serviceVector.addElement(fedService.getServiceName());
			}
			
			int serviceVectorSize = serviceVector.size();
			String serviceNameArray[] = new String[serviceVectorSize];
			if(serviceVectorSize != 0)
				serviceVector.copyInto(serviceNameArray);
					
			return(serviceNameArray);
		}
		catch(Exception e)
		{
			if (e instanceof FederationServicesException) throw(FederationServicesException)e;
			throw(new FederationServicesException(e));
		}
	}
	
	/**
	 * Finds the persistent instance for a non-persistent proxy, using
	 * the persistent source object ID and the <code>ServiceIdentifier</code>.
	 * @see Federated#getServiceId()
	 * @param proxy the Federated object
	 * @return the persistent instance, null if not found
	 */
	public Persistable getPersistentInstance(Federated proxy)
	throws FederationServicesException, WTException
	{
		try
		{
			Persistable persistent = null;
			
			Class persistentClass = proxy.getClass();
			QuerySpec querySpec = new QuerySpec(persistentClass);
			try
			{
				// If the query cannot be limited to this exact class, null is returned as if no
				// instance were found.
				querySpec.setDescendantQuery(false);
			}
			catch(WTPropertyVetoException e)
			{
				return(persistent);
			}

			// Query on source object ID.
			SearchCondition searchCondition = new SearchCondition(persistentClass, "sourceObjectId", "=", proxy.getSourceObjectId());
			querySpec.appendWhere(searchCondition);
			querySpec.appendAnd();
			
			// Query on Service Class Name.
			searchCondition = new SearchCondition(persistentClass, "serviceId.className", "=", proxy.getServiceId().getClassName());
			querySpec.appendWhere(searchCondition);
			querySpec.appendAnd();

			// Query on Service Name.
			searchCondition = new SearchCondition(persistentClass, "serviceId.serviceName", "=", proxy.getServiceId().getServiceName());
			querySpec.appendWhere(searchCondition);

			QueryResult result = PersistenceServerHelper.manager.query(querySpec);
			// Zero or several matches both give null; only a single match is treated as the
			// persistent instance.
			if ((result != null) && (result.size() == 1))
			{
				persistent = (Persistable)result.nextElement();
				if (VERBOSE) System.out.println( "StandardFederationService.getPersistentInstance: " + proxy + " has same source as " + persistent + ", source = " + proxy.getSourceObjectId());
			}
			return(persistent);
		}
		catch(Exception e)
		{
			if (e instanceof FederationServicesException) throw (FederationServicesException)e;
			throw(new FederationServicesException(e));
		}
	}
	
	/**
	 * Returns a list of names for all services that support querying of the
	 * specified Persistent class.
	 * @param persistentClassName the class name of the corresponding Persistent object
	 * @return a String[] of service names
	 */
	public String[] getQueryableServices(String persistentClassName)
	throws FederationServicesException, WTException
	{
		try
		{
			// Determine which Persistent class is being queried.
			Class persistentClass = Class.forName(persistentClassName);
			
			// Execute a query on all FederatedServices.
			QuerySpec serviceQuerySpec = new QuerySpec(FederatedService.class);
			QueryResult queryResult=PersistenceHelper.manager.find(serviceQuerySpec);

			// Retrieve the names for each service that support querying of the target class.
			Vector serviceVector = new Vector();
			while (queryResult.hasMoreElements())
			{
				FederatedService fedService = (FederatedService)queryResult.nextElement();
				if (fedService.isQuerySupported(persistentClass))
					serviceVector.addElement(fedService.getServiceName()); 	
			}		
			
			int serviceVectorSize = serviceVector.size();
			String serviceNameArray[] = new String[serviceVectorSize];
			if(serviceVectorSize != 0)
				serviceVector.copyInto(serviceNameArray);			
					
			return(serviceNameArray);
		}
		catch(Exception e)
		{
			if (e instanceof FederationServicesException) throw(FederationServicesException)e;
			throw(new FederationServicesException(e));
		}
	}
	
	/**
	 * Determine which FederatedService a persistable proxy is associated with
	 * @param proxy the Persistable proxy
	 * @return the FederatedService associated with the proxy, null if not found
	 */
	public FederatedService getService(Federated proxy)
	throws FederationServicesException, WTException
	{
		try
		{
			FederatedService service = null;
			ServiceIdentifier serviceId = proxy.getServiceId();
			
			Class serviceClass = Class.forName(serviceId.getClassName());
			QuerySpec querySpec = new QuerySpec(serviceClass);
			querySpec.appendWhere(new SearchCondition(serviceClass, "serviceName", "=", serviceId.getServiceName()));
			QueryResult result = PersistenceHelper.manager.find(querySpec);
			if ((result != null) && result.hasMoreElements())
				service = (FederatedService)result.nextElement();
			return(service);
		}
		catch(Exception e)
		{
			if (e instanceof FederationServicesException) throw (FederationServicesException)e;
			throw(new FederationServicesException(e));
		}
	}

	/**
	 * Executes a query on all registered services.
	 * @param persistent the proxy
	 * @param roleString the role to query
	 * @param clientSuppliedClass the class specifying which subclass to query
	 * @param isRead the protected operation
	 * @return the results of the query as a QueryResult
	 */
	public QueryResult navigate(Persistable persistent, String roleString, Class clientSuppliedClass, boolean isRead)
	throws FederationServicesException, WTException
	{
		return(navigate(persistent, roleString, clientSuppliedClass, isRead, FederationServerHelper.service.getAllServiceObjects()));
	}
	
	/**
	 * Executes a query on a set of services.
	 * @param persistent the proxy
	 * @param roleString the role to query
	 * @param clientSuppliedClass the class specifying which subclass to query
	 * @param isRead the protected operation
	 * @param enumeration an enumeration of zero or more FederatedService objects
	 * @return the results of the query as a QueryResult
	 */
	public QueryResult navigate(Persistable persistent, String roleString, Class clientSuppliedClass, boolean isRead, Enumeration enumeration)
	throws FederationServicesException, WTException
	{
		QueryResult queryResult = new QueryResult();
		if (enumeration == null) return queryResult;

		while (enumeration.hasMoreElements())
		{
			FederatedService fedService = (FederatedService)enumeration.nextElement();
		
			if (VERBOSE) System.out.println( "StandardFederationService.navigate: query " + fedService.getServiceName());
			try
			{
				QueryResult result = fedService.navigate(persistent, roleString, clientSuppliedClass, isRead);
				if ((result == null) || !result.hasMoreElements()) continue;
				
				ObjectVector objects = result.getObjectVector();
				objects = findPersistables(objects);
				queryResult.appendObjectVector(objects);
			}
			catch (Exception ignore)
			{
				// Ignore the exception and loop for the next service
				ignore.printStackTrace (System.out);
			}
		}
		return(queryResult);
	}
	
	/**
	 * Executes a find objects query on all registered services.
	 * @param persistent the proxy
	 * @param roleString the role to query
	 * @param querySpec the query criteria
	 * @param isRead the protected operation
	 * @return the results of the query as a QueryResult
	 */
	public QueryResult navigate(Persistable persistent, String roleString, QuerySpec querySpec, boolean isRead)
	throws FederationServicesException, WTException
	{
		return(navigate(persistent, roleString, querySpec, isRead, FederationServerHelper.service.getAllServiceObjects()));
	}

	/**
	 * Executes a find objects query on a set of services.
	 * @param persistent the proxy
	 * @param roleString the role to query
	 * @param querySpec the query criteria
	 * @param isRead the protected operation
	 * @param enumeration an enumeration of zero or more FederatedService objects
	 * @return the results of the query as a QueryResult
	 */
	public QueryResult navigate(Persistable persistent, String roleString, QuerySpec querySpec, boolean isRead, Enumeration enumeration)
	throws FederationServicesException, WTException
	{
		QueryResult queryResult = new QueryResult();
		if (enumeration == null) return queryResult;
		
		while (enumeration.hasMoreElements())
		{
			FederatedService fedService = (FederatedService)enumeration.nextElement();
		
			if (VERBOSE) System.out.println( "StandardFederationService.navigate: query " + fedService.getServiceName());
			try
			{
				QueryResult result = fedService.navigate(persistent, roleString, querySpec, isRead);
				if ((result == null) || !result.hasMoreElements()) continue;
				
				ObjectVector objects = result.getObjectVector();
				queryResult.appendObjectVector(objects);
			}
			catch (Exception ignore)
			{
				// Ignore the exception and loop for the next service
				ignore.printStackTrace (System.out);
			}
		}
		return(queryResult);
	}
	
	/**
	 * Executes an HTTP call on a remote Info*Engine server to invoke an
	 * Info*Engine-based "get" operation, via a declarative Info*Engine task.
	 * @param urlString the Info*Engine server task URL
	 * @return a Vector containing zero or more maps of key/value objects
	 */
	public Vector retrieveInfoEngineObjects(String urlString)
	throws FederationServicesException, WTException
	{
		try
		{
			if (VERBOSE) System.out.println( "StandardFederationService.retrieveInfoEngineObjects: URL=" + urlString);
			InputStream inputStream = invokeInfoEngineTemplate(urlString);
			Vector vector;
			try
			{
				InputSource inputSource = new InputSource(inputStream);
				Parser parser = ParserFactory.makeParser(SAXDriver);
				// Never resolve external entities referenced by the remote response.
				parser.setEntityResolver(new EntityResolver()
				{
					public InputSource resolveEntity(String publicId, String systemId)
					{
						return new InputSource(new StringReader(""));
					}
				});
				SAXElementHandler handler = new SAXElementHandler();
				parser.setDocumentHandler(handler);
				parser.setErrorHandler(handler);
				parser.parse(inputSource);
				vector = handler.getObjects();
			}
			finally
			{
				inputStream.close();
			}
			if (vector == null) return new Vector();

			// Need to check for status element and retrieve error string!
			int vsize = vector.size();
			// The list is walked backwards so that removeElementAt(i) does not shift elements that
			// have not been checked yet.
			if (VERBOSE) System.out.println( "StandardFederationService.retrieveInfoEngineObjects: " + vsize + " objects returned from I*E");
			int sCounter=0;
			for (int i=vsize-1; i>=0; i--)
			{
				Hashtable ht = (Hashtable)vector.elementAt(i);
				Vector ghV = (Vector)ht.get(".GROUP");
				String group = null;
				if (ghV!= null)
				{
					int gSize = ghV.size();
					for (int g=0; g<gSize; g++)
					{
						group = (String)ghV.elementAt(g);
						if ((group != null) && group.equals("status")) 
							break;
						else 
							group = null;
					}
					if (group != null)
					{
						Vector vecV = (Vector)ht.get("STATUS");
						// Any status other than "0" fails the whole call; status elements that
						// report success are removed so only data objects are returned.
						if ((vecV != null) && (vecV.size() > 0) && !((String)vecV.elementAt(0)).equals("0"))
							throw new FederationServicesException(null, "wt.federation.federationResource", federationResource.REMOTE_STATUS_ERROR, new Object[] { urlString, (String)vecV.elementAt(0) });
						vector.removeElementAt(i);
						sCounter++;
					}
				}
			}
			if (VERBOSE) System.out.println( "StandardFederationService.retrieveInfoEngineObjects: " + sCounter + " status objects detected, " + (vsize-sCounter) + " objects returned to caller");
			return(vector);
		}
		catch(Exception e)
		{
			if (e instanceof FederationServicesException) throw (FederationServicesException)e;
			throw(new FederationServicesException(e));
		}
	}
	
	/**
	 * Persists a Federated object.
	 * @param federated the object to persist
	 * @return the persisted object
	 */
	public Federated storeProxy(Federated federated)
	throws FederationServicesException, WTException
	{
		if (VERBOSE) System.out.println( "StandardFederationService.storeProxy: " + federated + " with source " + federated.getSourceObjectId() + " of " + federated.getServiceId());
		SessionContext sctx = SessionContext.newContext();
		try
		{
			// The store runs as administrator, and the caller's session context is put back in the
			// finally block.
			SessionHelper.manager.setAdministrator();
			((Persistable)federated).checkAttributes();
			return (Federated)PersistenceHelper.manager.store((Persistable)federated);
		}
		catch(Exception ex)
		{
			if (ex instanceof FederationServicesException) throw (FederationServicesException)ex;
			throw new FederationServicesException(ex);
		}
		finally
		{
			SessionContext.setContext(sctx);
		}
	}
	
	/**
	 * Copies all properties from one Externalizable object into another.
	 * @param source the source Externalizable object
	 * @param target the target Externalizable object
	 */
	public void syncObjects(Externalizable source, Externalizable target)
	throws FederationServicesException, WTException
	{
		if (VERBOSE)
			System.out.println("StandardFederationService.syncObjects: \n"
				+ "    " + source + " with source " + ((Federated)source).getSourceObjectId() + " --->\n"
				+ "    " + target + " with source " + ((Federated)target).getSourceObjectId() + " of " + ((Federated)source).getServiceId());

		try
		{
			// Copies state by writing the source's externalized form and reading it into the
			// target, so both must use the same field order.
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(stream);
			source.writeExternal(out);
			out.flush();

			byte[] array = stream.toByteArray();
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(array));
			target.readExternal(in);
		}
		catch(Exception e)
		{
			if (e instanceof FederationServicesException) throw (FederationServicesException)e;
			throw(new FederationServicesException(e));
		}
	}
	
	public void storeUfid(Federatable src, String value, String containerName)
		throws UfidException, WTException, IEException
	{
		Repository rep = FederatableServerHelper.getRepository(containerName);

		// A repository missing for this container name is created and stored before the UFID is
		// assigned to it.
		if ( rep == null ){
			Repository tmp = Repository.newRepository(containerName,"windchill adapter",containerName);
			rep = (Repository)PersistenceHelper.manager.store(tmp);
		}
		
		Ufid tmp_ufid = new Ufid(value,rep);
		FederatableServerHelper.service.assignAndStoreUfid(src,tmp_ufid);
	}

	public Ufid getUfid(Federatable fed)
		throws WTException
	{
		return(FederatableServerHelper.service.getUfid(fed));
	}

	public Federatable getLocalObject(String value, String containerName)
		throws WTException
	{
		Repository rep = FederatableServerHelper.getRepository(containerName);

		if ( rep == null ) return(null);
		
		Ufid tmp_ufid = new Ufid(value, rep);
		return(FederatableServerHelper.service.findCorrespondingObject(tmp_ufid));
	}

	/**
	 * Performs an implicit refresh on a proxy if it is stale.  If it
	 * has expired, a blocking refresh call will be performed,
	 * otherwise a refresh will be enqueued.
	 * @param persistent the proxy to refresh if stale
	 * @returns the valid proxy
	 */
	public Persistable checkFreshness(Persistable persistent)
	throws FederationServicesException
	{
		// A stale proxy that has also expired is refreshed at once and the refreshed copy is
		// returned; a stale one that has not expired is returned as is, with a refresh queued for
		// later.
		if ((persistent instanceof Federated)
		 && FederationServerHelper.isStale((Federated)persistent))
		{
			if (FederationServerHelper.hasExpired((Federated)persistent))
			{
				persistent = (Persistable)refreshProxy((Federated)persistent);
			}
			else
			{
				enqueueRefreshRequest((Federated)persistent);
			}
		}
		return persistent;
	}
	
	/**
	 * Performs <code>checkFreshness()</code> on an entire QueryResult.
	 * @param queryResult the query results which may need to be refreshed
	 * @return a QueryResult with any necessary refreshes performed
	 */
	public QueryResult checkFreshness(QueryResult queryResult)
	throws FederationServicesException
	{
		if (queryResult == null) return(queryResult);
		ObjectVector objV = new ObjectVector();
		while (queryResult.hasMoreElements())
		{
			Persistable object = (Persistable)queryResult.nextElement();
			objV.addElement(checkFreshness(object));
		}
		return(new QueryResult(objV));
	}
	
	/**
	 * Enqueues a refresh request for the proxy onto the proxy refresh queue,
	 * so the object will be refreshed at a later time.
	 * @param federated the proxy to refresh
	 */
	protected void enqueueRefreshRequest(Federated federated)
	throws FederationServicesException
	{
		if (VERBOSE) System.out.println( "StandardFederationService.enqueueRefreshRequest: " + federated + " with source " + federated.getSourceObjectId() + " of " + federated.getServiceId());

		SessionContext sctx = SessionContext.newContext();
		try
		{
			// Perform all queue operations as Administrator.
			WTPrincipal requestor = SessionHelper.manager.getAdministrator();
			// With no administrator, as during installation, the refresh is silently skipped.
			if (requestor == null) return;
			SessionHelper.manager.setAdministrator();
			ProcessingQueue queue = QueueHelper.manager.getQueue(proxyRefreshQueueName);
			if (queue == null)
			{
				// If the queue doesn't exist, create a new one.
				if (VERBOSE) System.out.println( "StandardFederationService.enqueueRefreshRequest: create queue " + proxyRefreshQueueName);
				// Another server may create the queue at the same moment; on a stale or uniqueness
				// failure the queue that won is fetched instead.
				try
				{
					queue = QueueHelper.manager.createQueue(proxyRefreshQueueName);
				}
				catch(ObjectIsStaleException oise)
				{
					queue = QueueHelper.manager.getQueue(proxyRefreshQueueName);
				}
				catch(UniquenessException oje)
				{
					queue = QueueHelper.manager.getQueue(proxyRefreshQueueName);
				}
			}
			
			// If the queue is not currently running, start it.
			if (!QueueHelper.manager.isActive(queue))
			{
				if (VERBOSE) System.out.println( "StandardFederationService.enqueueRefreshRequest: start queue " + proxyRefreshQueueName);
				QueueHelper.manager.setInterval(queue, proxyRefreshQueueInterval);
				QueueHelper.manager.startQueue(queue);
			}
			
			// Enqueue the request to refresh the proxy within a database transaction.
			ObjectIdentifier id = PersistenceHelper.getObjectIdentifier((Persistable)federated);
			Transaction tx = new Transaction();
			boolean entryAdded = false;
			try
			{
				tx.start();
				synchronized(queueInterlock)
				{
					boolean match = false;
					Enumeration enumeration = QueueHelper.manager.queueEntries(queue, "READY");
					// The queue scan and the insert run under the shared interlock so two threads
					// cannot both find no entry and add the same refresh twice.
					while (enumeration.hasMoreElements() && !match)
					{
						QueueEntry entry = (QueueEntry)enumeration.nextElement();
						Vector args = entry.getArgs();
						if (args.size() == 1)
						{
							ObjectIdentifier qryObj = (ObjectIdentifier)((MethodArgument)args.elementAt(0)).getArg();
							match = id.equals(qryObj);
						}
					}
					if (!match)
					{
						// There are no entries in the queue for this object, so add one.
						final Class ARG_CLASSES[] = new Class[] { wt.fc.ObjectIdentifier.class };
						final Object ARG_VALUES[] = new Object[] { id };
						entryAdded = true;
						queue.addEntry(requestor, "refreshProxy", CLASSNAME, ARG_CLASSES, ARG_VALUES);
						if (VERBOSE) System.out.println( "StandardFederationService.enqueueRefreshRequest: added entry to queue for " + federated + " with source " + federated.getSourceObjectId() + " of " + federated.getServiceId() );
					}
					else if (VERBOSE)
					{
							System.out.println( "StandardFederationService.enqueueRefreshRequest: refresh request already queued for " + federated + " with source " + federated.getSourceObjectId() + " of " + federated.getServiceId() );
					}
					tx.commit();
					tx = null;
				}
			}
			finally
			{
				if (tx != null)
				{
					// Reached only when commit did not finish; an added entry is rolled back,
					// otherwise the transaction, which wrote nothing, is committed.
					if (entryAdded) tx.rollback();
					else tx.commit();
				}
			}
		}
		catch(Exception e)
		{
			System.err.println( "StandardFederationService.enqueueRefreshRequest: unable to enqueue refresh request for " + federated + " with source " + federated.getSourceObjectId() + " of " + federated.getServiceId());
			throw(new FederationServicesException(e));
		}
		finally
		{
			// Restore the session context.
			SessionContext.setContext(sctx);
		}
	}
	
	public InputStream executeHTTPRequest(String requestMethod, String urlString, String parameters)
	throws FederationServicesException
	{
		try
		{
			if (parameters == null) return(executeHTTPRequest(requestMethod, urlString, null, null));
			return(executeHTTPRequest(requestMethod, urlString, "application/x-www-form-urlencoded", parameters.getBytes("UTF8")));
		}
		catch(Exception e)
		{
			throw(new FederationServicesException(e));
		}
	}
	
	/**
	 * Performs the actual HTTP request to a remote Info*Engine server for
	 * an Info*Engine declarative task.
	 * @param requestMethod the HTTP request method.
	 * @param urlString the Info*Engine task URL
	 * @param contentType the Content-Type header (for POST operations only)
	 * @param bytes the task parameter body (for POST operations only)
	 * @return an input stream corresponding to the Info*Engine task response.
	 */
	public InputStream executeHTTPRequest(String requestMethod, String urlString, String contentType, byte[] bytes)
	throws FederationServicesException
	{
		URLConnection urlConnection = null;
		String DEFAULT_ACCEPT_LANGUAGE  = "en_us";
		int length = 0;
		if (bytes != null) { length = bytes.length; }
		
		try
		{
			if (VERBOSE)
			{
				// Dump the request information.
				System.out.println ("StandardFederationService.executeHTTPRequest called with:");
				System.out.println ("    request method = " + requestMethod);
				System.out.println ("               URL = " + urlString);
				System.out.println ("      content type = " + contentType);
				System.out.println ("      content length = " + length + " (0x" + Integer.toHexString(length) + ")");
			}
			URL url = new URL(urlString);
			urlConnection = url.openConnection();
			String authorization = getAuthorization(url);
			// Set the accept-language
			String server_locale = (String) SessionContext.getContext().get("ACCEPT_LANGUAGE");
			String acceptLanguage;
			if (VERBOSE) System.out.println( "StandardFederationService.executeHTTPRequest setting language to: " + server_locale );
			if (server_locale == null) 
			{
				acceptLanguage = DEFAULT_ACCEPT_LANGUAGE;
			    System.out.println( "StandardFederationService.executeHTTPRequest using default language of: " + DEFAULT_ACCEPT_LANGUAGE  );
			}
			else
			{
				Vector accept = wt.httpgw.LanguagePreference.getAcceptLanguagePreferences(server_locale);
				// The first preference from the session's ACCEPT_LANGUAGE header is used; without
				// one the request goes out as en_us.
				if (VERBOSE) System.out.println( "StandardFederationService.executeHTTPRequest using preference: " + accept.elementAt(0));
				acceptLanguage = (String) accept.elementAt(0);
			}			
			urlConnection.setRequestProperty("Accept-Language", acceptLanguage);

			if (bytes != null)
			{
				if (contentType != null) urlConnection.setRequestProperty("Content-Type", contentType);
				urlConnection.setRequestProperty("Content-Length", "" + length);
				urlConnection.setDoOutput(true);
			}

			urlConnection.setDoInput(true);
			
			if (authorization != null)
				urlConnection.setRequestProperty("Authorization", authorization);
				
			// The body is written only after every header is set, because opening the output
			// stream sends the request headers.
			if (bytes != null)
			{
				OutputStream out = urlConnection.getOutputStream();
				out.write(bytes);
				out.close();
			}
			
			InputStream retStream = urlConnection.getInputStream();
			
			return(retStream);
		}
		catch(Exception e)
		{
			if (e instanceof FederationServicesException) throw (FederationServicesException)e;
			throw(new FederationServicesException(e));
		}
	}

	/**
	 * Returns a query result containing all services registered to this server.
	 * The results may be of any FederatedService class.
	 * @return a QueryResult of FederatedService objects
	 */
	public QueryResult getAllServiceObjects()
	throws FederationServicesException
	{
		try
		{
			// Execute a query on all FederatedServices.
			QuerySpec querySpec = new QuerySpec(FederatedService.class);
			QueryResult queryResult = PersistenceHelper.manager.find(querySpec);
			if (queryResult == null) { queryResult = new QueryResult(); }
			return(queryResult);
		}
		catch(Exception e)
		{
			if (e instanceof FederationServicesException) throw (FederationServicesException)e;
			throw(new FederationServicesException(e));
		}
	}
	
	/**
	 * Get a Properties object, used by Federation to retrieve server configuration information.
	 * <p>
	 * The Properties map is loaded from the federation properties file,
	 * defined by the property "wt.federation.properties".
	 * @return the implementation of Properties used by Federation
	 */
	public Properties getFederationProperties( )
	{
		return federationProperties;
    }

	/**
	 * Retrieves the FeedbackSpec object in the current method context. If the
	 * object is not found, this method returns null.
	 * @return the FeedbackSpec object in the current method context.
	 * @exception FederationServicesException This exception is thrown if 
	 * something goes wrong while trying to retrieve the FeedbackSpec object.
	 */
	public FeedbackSpec getFeedbackSpec() throws FederationServicesException
	{
		FeedbackSpec fs = null;
		
		try 
		{
			// Get the FeedbackSpec key and value from the method context.
			MethodContext methodContext = MethodContext.getContext();
			if (methodContext != null)
			{
				fs = (FeedbackSpec) methodContext.get(FEEDBACK_SPEC_KEY);
				if (VERBOSE)
				{
					System.out.println( CLASSNAME + ".getFeedbackSpec() - FeedbackSpec: "
					                    + fs);
					if (fs != null)
					{
						System.out.println (CLASSNAME + ".getFeedbackSpec() - FeedbackSpec KEY: <" + fs.getKey() + '>');
					}
				}
			}
			else if (VERBOSE)
			{
				System.out.println(new StringBuilder().append(CLASSNAME).append(".getFeedbackSpec() - No method context found. ")
						.append("Cannot retrieve the FeedbackSpec object.").toString());
			}
		} 
		catch (Exception e) 
		{
			if (VERBOSE)
			{
				System.out.println(new StringBuilder().append(CLASSNAME).append(".getFeedbackSpec() caught exception. ")
						.append("The stack trace follows.").toString());
				e.printStackTrace();
			}
			throw new FederationServicesException(e);
		}
		
		return fs;
	}	// getFeedbackSpec()

	/**
	 * Invokes a named Info*Engine declarative task, using the default Info*Engine
	 * server for the current service.
	 * @param urlString the declarative task URL
	 * @return an InputStream containing the results of the task
	 */
	public InputStream invokeInfoEngineTemplate(String urlString)
	throws FederationServicesException
	{
		return(invokeInfoEngineTemplate(urlString, null));
	}
	
	/**
	 * Invokes a named Info*Engine declarative task.
	 * @param urlString the declarative task URL
	 * @param params a Hashtable of name/value pairs to submit to the task
	 * @return an InputStream containing the results of the task
	 */
	public InputStream invokeInfoEngineTemplate(String urlString, Hashtable params)
	throws FederationServicesException
	{
		try
		{
			if (VERBOSE) System.out.println( "StandardFederationService.invokeInfoEngineTemplate: URL=" + urlString);
			if ((params != null) && (params.size() > 0))
			{
				StringBuffer paramString = new StringBuffer();
				Enumeration paramNames = params.keys();
				while (paramNames.hasMoreElements())
				{
					String paramName = (String)paramNames.nextElement();
					Object obj = params.get(paramName);
					paramString.append(wt.httpgw.WTURLEncoder.encode(paramName));
					paramString.append('=');
					if (obj instanceof Vector)
					{
						Vector values = (Vector) obj;
						Enumeration iter = values.elements();
						while (iter.hasMoreElements())
						{
							paramString.append(wt.httpgw.WTURLEncoder.encode((String)iter.nextElement()));
							if (iter.hasMoreElements())
							{
								paramString.append('&');
								paramString.append(wt.httpgw.WTURLEncoder.encode(paramName));
								paramString.append('=');
							}
						}
					}
					else paramString.append(wt.httpgw.WTURLEncoder.encode((String)obj));
					// Builds a form body such as a=1&a=2&b=x; a Vector value repeats its name once
					// for each element.
					if (paramNames.hasMoreElements()) paramString.append('&');
				}
				return(executeHTTPRequest("POST", urlString, paramString.toString()));
			}
			return(executeHTTPRequest("GET", urlString, null));
		}
		catch(Exception e)
		{
			if (e instanceof FederationServicesException) throw (FederationServicesException)e;
			throw(new FederationServicesException(e));
		}
	}
	
	/**
	 * Executes a manual refresh on the specified Federated object by
	 * retrieving its current state from the source object and refreshing
	 * the service-managed fields.
	 * @param federated the object to refresh
	 */
	public void refresh(Federated federated)
	throws FederationServicesException
	{
		try
		{
			FederatedService service = federated.getService();
			if (service == null) return;
			if (VERBOSE) System.out.println( "StandardFederationService.refresh: " + federated + " with source " + federated.getSourceObjectId() + " of " + federated.getServiceId());
			service.refreshObject(federated);
			long curtime = System.currentTimeMillis();
			
			long interval = service.getProxyRefreshInterval();
			if (interval == -1)
				federated.setRefreshTime(-1L);
			else
				federated.setRefreshTime(curtime + interval);
			
			interval = service.getProxyExpirationInterval();
			if (interval == -1)
				federated.setExpirationTime(-1L);
			else
				federated.setExpirationTime(curtime + interval);
		
			if (!(federated instanceof Persistable) || !PersistenceHelper.isPersistent((Persistable)federated))
			{
				if (VERBOSE) System.out.println( "StandardFederationService.refresh: not updated (not Persistent) " + federated + " with source " + federated.getSourceObjectId() + " of " + federated.getServiceId() );
				return;
			}
			else
			{
				PersistenceServerHelper.manager.update((Persistable)federated);
				if (VERBOSE) System.out.println( "StandardFederationService.refresh: updated " + federated + " with source " + federated.getSourceObjectId() + " of " + federated.getServiceId() );
			}
		}
		catch (ObjectIsStaleException e)
		{
			if (VERBOSE) System.out.println( "StandardFederationService.refresh: not updated (concurrent update detected) " + federated + " with source " + federated.getSourceObjectId() + " of " + federated.getServiceId() );
		}
		catch(Exception e)
		{
			if (e instanceof FederationServicesException) throw (FederationServicesException)e;
			throw(new FederationServicesException(e));
		}
	}
	
	/**
	 * Executes a manual refresh on the specified Federated object if it
	 * is stale.
	 * @param federated the object to refresh
	 */
	public void refreshIfStale(Federated federated)
	throws FederationServicesException
	{
		if (FederationServerHelper.isStale(federated))
			refresh(federated);
	}

    /**
     * Sends a feedback object to the client that started the current
     * federated action, by invoking the Command Delegate Feedback emit task.
     *
     * @param feedbackObject the feedback object to send
     */
	public void sendFeedback(MethodFeedback feedbackObject)
	throws FederationServicesException
	{
		if (feedbackObject == null)
		{
			throw new FederationServicesException(RESOURCE, federationResource.MISSING_PARAMETER, new Object [] { "feedbackObject" });
		}
		
		try 
		{
			// Get the Context ID and VM from the ThreadLocal object.
			MethodContext methodContext = MethodContext.getContext();
			if (methodContext != null)
			{
				String ffi  = (String) methodContext.get(FEDERATED_FEEDBACK_ID_KEY);
				if (ffi != null)
				{
					Task task = new Task(CMD_DELEGATE_FEEDBACK_EMIT_TASK);
					Group group = new Group(TASK_EMIT_EVENT_GROUP_NAME);
					Element element = new Element();
					// The id is split at the first FFI_SEPARATOR into context id and VM name,
					// which is the reverse of how doAction joins them.
					int fficontextidPos = ffi.indexOf(FFI_SEPARATOR);
					element.addAtt(new Att(TASK_EMIT_EVENT_CONTEXT_ID_ATT, ffi.substring(0, fficontextidPos).trim()));
					element.addAtt(new Att(TASK_EMIT_EVENT_VMNAME_ATT, ffi.substring(fficontextidPos+FFI_SEPARATOR.length()).trim()));
					element.getNode().setMetaValue(TASK_EMIT_EVENT_FEEDBACK_ATT, feedbackObject);
					group.addElement(element);
					task.addGroup(group);
					if (VERBOSE) System.out.println(CLASSNAME + ".sendFeedback() - Invoking CmdDelegateFeedbackEmit task.");
					task.invoke();
				}
				else if (VERBOSE)
				{
					System.out.println(new StringBuilder().append(CLASSNAME).append(".sendFeedback() - No FFI found in context. ")
							.append("Cannot send feedback object to the client.").toString());
				}
			}
			else if (VERBOSE)
			{
				System.out.println(new StringBuilder().append(CLASSNAME).append(".sendFeedback() - No context found. ")
						.append("Cannot send feedback object to the client.").toString());
			}
		} 
		catch (Exception e) 
		{
			if (VERBOSE)
			{
				System.out.println(new StringBuilder().append(CLASSNAME).append(".sendFeedback() caught exception. ")
						.append("The stack trace follows.").toString());
				e.printStackTrace();
			}
			throw new FederationServicesException(e);
		}
	}	// sendFeedback()
		

	/** 
	 * Retrieves the Basic Authorization for a specified URL from the 
	 * user's attributes.
	 * @param url The URL to find Authorization for
	 * @return String The Basic Authorization String, null if not found 
	*/
	private static String getAuthorization(URL url)
	throws WTException
	{
		WTPrincipal wtUser = (WTPrincipal)SessionContext.getContext().get("wt.session.principal");
		String host = url.getHost();
		String userName = null;
		if (wtUser != null) { userName = wtUser.getName(); }

	    // Principals that are not WTUser, or have no name, fall back to the per-host credentials
	    // in the federation properties.
	    if ((userName == null) || !(wtUser instanceof WTUser))
		{
			return(getDefaultAuthorization(host));
		}

		if (host == null) return null;
			
		AttributeHolder attrs = ((WTUser)wtUser).getAttributes();
		if (attrs == null) return getDefaultAuthorization(host);
		
		Enumeration e = attrs.getValues("windchillCredentials");
		if (e == null) return getDefaultAuthorization(host);

		String auth = null;
		while (e.hasMoreElements()) 
		{ 
			// Each credential has the form host:scheme:uid:password
			String cred = (String)e.nextElement(); 
			StringTokenizer st = new StringTokenizer(cred, ":");

			// Each credential is host:scheme:uid:password; only an entry whose host matches this
			// one, ignoring case, and whose scheme is basic is used, and the first match wins.
			if (host.equalsIgnoreCase(st.nextToken()) && st.nextToken().equalsIgnoreCase("basic")) 
			{
				auth = "Basic " + FederationHelper.encodeBase64((st.nextToken() + ":" + st.nextToken()).getBytes());
				break;
			}
		}
		if (auth != null) return auth;

		return getDefaultAuthorization(host);
	}

	/** 
	 * Obtains the Basic Authorization for a specified URL from the 
	 * default user credentials as defined on the source's property
	 * resource.
	 * @param urlHost The host.domain name of the target host
	 * @return String The Basic Authorization String, null not found 
	*/
	private static String getDefaultAuthorization (String urlHost)
	throws WTException
	{
		try 
		{
			if (urlHost == null) return null;
			String uidPw = federationProperties.getProperty(AUTH_PROPERTY_PREFIX + urlHost);
			String plainText = null;
			if (uidPw == null)
			{
				System.out.println("StandardFederationService.getDefaultAuthorization: logging in with Anonymous user due to no credentials exist");
				return null;
			}
			else
			{
				plainText = WTKeyStoreUtil.decryptProperty(AUTH_PROPERTY_PREFIX + urlHost, uidPw, (String) WTProperties.getLocalProperties().getProperty("wt.home" ));
                StringTokenizer st = new StringTokenizer(plainText, ":");			
				// The decrypted value must hold uid:password; any further colon-separated fields
				// are dropped.
				if (st.countTokens() < 2) throw new FederationServicesException(RESOURCE, federationResource.INVALID_CREDENTIALS, null);
				String uid = st.nextToken();
				String pw = st.nextToken();
                plainText = uid + ":" + pw;
			}
			return "Basic " + FederationHelper.encodeBase64(plainText.getBytes());
		} 
		catch (Exception e) 
		{
			if (e instanceof WTException)
				throw ((WTException)e);
			else 
				throw new WTException(e);
		}
	}

	private static ObjectVector findPersistables(ObjectVector vector) 
	throws FederationServicesException
	{
		try
		{
			ObjectVector nuObjV = new ObjectVector();
			Enumeration en = vector.elements();
			while (en.hasMoreElements())
			{
				Object obj = en.nextElement();
				// Federated proxies are replaced by their stored instance when one exists; links
				// have each nonpersistent proxy role resolved where possible.
				if ((obj instanceof Persistable) && (obj instanceof Federated))
				{
					Persistable pers = (Persistable)FederationHelper.service.getPersistentInstance((Federated)obj);
					if (pers != null) { nuObjV.addElement(pers); }
					else { nuObjV.addElement(obj); }
				}
				else if (obj instanceof ObjectToObjectLink)
				{
					// Some objects within an object-to-object link may be Persistent,
					// so the non-proxied objects should be resolved.
					if (((ObjectToObjectLink)obj).isRoleANonpersistentProxy())
					{
						Persistable pers = (Persistable)FederationHelper.service.getPersistentInstance((Federated)((ObjectToObjectLink)obj).getRoleAObject());
						if (pers != null)
						{
							((ObjectToObjectLink)obj).setRoleAObject(pers);
						}
					}
					
					if (((ObjectToObjectLink)obj).isRoleBNonpersistentProxy())
					{
						Persistable pers = (Persistable)FederationHelper.service.getPersistentInstance((Federated)((ObjectToObjectLink)obj).getRoleBObject());
						if (pers != null)
						{
							((ObjectToObjectLink)obj).setRoleBObject(pers);
						}
					}
					
					nuObjV.addElement(obj);
				}
				else nuObjV.addElement(obj);
			}
			return nuObjV;
		}
		catch(Exception e)
		{
			if (e instanceof FederationServicesException) throw (FederationServicesException)e;
			throw(new FederationServicesException(e));
		}
	}
	
	/** 
	 * Retrieves the list of service objects for the specified service names.
	 * @param services The array of services to find
	 * @return QueryResult The queryResult/Enumeration of FederatedService objects
	 */
	public QueryResult getServiceObjects(String[] services)
	throws FederationServicesException
	{
		try
		{
			// Returns null rather than an empty result; findObjects handles a null enumeration by
			// returning only local results.
			if ((services == null) || (services.length == 0)) return null;
			QuerySpec  spec = new QuerySpec(FederatedService.class);
			spec.appendWhere(new SearchCondition(FederatedService.class, "serviceName", services, false));
			return PersistenceHelper.manager.find(spec);
		}
		catch(Exception ex)
		{
			if (ex instanceof FederationServicesException) throw (FederationServicesException)ex;
			throw new FederationServicesException(ex);
		}
	}
	
	
	/**
	 * Initializes the Info*Engine naming service and configuration once.
	 * <p>
	 * The Info*Engine VM name and naming service name are taken from the
	 * properties <tt>wt.federation.ie.VMName</tt> and
	 * <tt>wt.federation.ie.namingService</tt>, falling back to the
	 * system properties <tt>myName</tt> and <tt>namingServiceName</tt>.
	 */	
	public static void initInfoEngineProperties() throws Exception
	{
		// Runs once; a naming service already created elsewhere is reused, and a missing property
		// resource still marks initialization done.
		if (infoEngineInitialized)
		{
			return;
		}
		else if (com.infoengine.au.NamingService.getInstance() != null)
		{
			if (VERBOSE) System.out.printf("StandardFederationService: Info*Engine naming service already initialized, skipping initialization.\n");
			if (ieVMName != null && com.infoengine.au.NamingService.getVMName() == null)
				com.infoengine.au.NamingService.setVMName(ieVMName);
			infoEngineInitialized = true;
			return;
		}
		else if (iePropertyResource != null)
		{
			if (ieVMName != null)
				com.infoengine.au.NamingService.setVMName(ieVMName);
            com.infoengine.au.NamingService.newInstance(namingServiceName, iePropertyResource);
            com.infoengine.au.NamingService.setGlobalProperties();
			setInfoEngineProperties();
	
			if (com.infoengine.log.LogWriter.log.getServiceName() == null)
				com.infoengine.log.LogWriter.setLog(new com.infoengine.log.LogWriter(System.getProperty(ieVMName + ".logFile", ieVMName + ".log"), ieVMName));
			
			// Reapply the Info*Engine configuration whenever the properties are reloaded.
			WTProperties.getLocalProperties().addSetPropertyChangeListener(new java.beans.PropertyChangeListener()
			{
	            public void propertyChange(PropertyChangeEvent evt)
	            {
	            	if(evt != null)
	            	{
	            		String propertyName = evt.getPropertyName();
	            		// A change event without a property name marks a full reload, which
	            		// reapplies the Info*Engine system properties.
	            		if(propertyName == null)
	            		{
	            			setInfoEngineProperties();
	            		}
	            	}
	            }
	    	});
			
			WTPreferenceBasedCredentialsMappingProvider.register();
			
			if (VERBOSE) { 
				System.out.println ("StandardFederationService: Info*Engine naming service initialized from " + com.infoengine.au.NamingService.getPropertySource()); 
				System.out.println ("StandardFederationService: Info*Engine VM name: " + com.infoengine.au.NamingService.getVMName());
				System.out.println ("StandardFederationService: Info*Engine Naming Service: " + namingServiceName);
				System.out.println ("StandardFederationService: Info*Engine task root directory: " + System.getProperty("com.infoengine.taskProcessor.templateRoot","<undefined>" ));
				System.out.println ("StandardFederationService: Info*Engine task codebase directory: " + System.getProperty("com.infoengine.taskProcessor.codebase", "<undefined>" ));
				System.out.println ("StandardFederationService: Info*Engine credentials mapper: " + System.getProperty("com.infoengine.credentialsMapper", "<undefined>" ));
			}
		}
		else
		{
			System.out.println ("StandardFederationService: wt.federation.ie.propertyResource is not defined"); 
		}
		
		infoEngineInitialized = true;
	}	// initInfoEngineProperties()

	/**
	* Sets a number of Info*Engine properties based on the current particular I*E, WT and Federation
	* properties set. This method is separated from the method initInfoEngineProperties() to allow dynamic
	* property mapping should one or more of the properties change after Info*Engine has been initialized.
	*/
	public static void setInfoEngineProperties()
	{
		if (VERBOSE)
		{
			System.out.println ("StandardFederationService: Applying Info*Engine Configuration");
		}
			
		// System properties are set only for configured values; settings that were never
		// configured are left unchanged.
		if (taskRoot != null)				System.setProperty ("com.infoengine.taskProcessor.templateRoot", taskRoot);
		if (taskCodebase != null)			System.setProperty ("com.infoengine.taskProcessor.codebase", taskCodebase);
		if (compilerClassPath != null)		System.setProperty ("com.infoengine.compiler.classpath", compilerClassPath);
		if (credentialsMapper != null)		System.setProperty ("com.infoengine.credentialsMapper", credentialsMapper);
		if (credentialsFiles != null)		System.setProperty ("com.infoengine.credentialsFiles", credentialsFiles);
		if (credentialsTTL != null)			System.setProperty ("com.infoengine.credentialsTimeToLive", credentialsTTL);
		if (taskSignerPassword != null)
		{
			if (TASK_SIGNER != null)
				System.setProperty ("com.infoengine.keystore." + UrlEncoder.encode(TASK_SIGNER, "UTF-8") + ".password", taskSignerPassword);
		}
		if (keystorePassword != null)		System.setProperty ("com.infoengine.keystore.password", keystorePassword);
		if (keystorePath != null)			System.setProperty ("com.infoengine.keystore.path", keystorePath);
		if (keystoreProvider != null)		System.setProperty ("com.infoengine.keystore.provider", keystoreProvider);
		if (keystoreType != null)			System.setProperty ("com.infoengine.keystore.type", keystoreType);
		if (keyAlgorithm != null)			System.setProperty ("com.infoengine.security.key.algorithm", keyAlgorithm);
		if (keyPassword != null)			System.setProperty ("com.infoengine.security.key.password", keyPassword);
		if (keyProvider != null)			System.setProperty ("com.infoengine.security.key.provider", keyProvider);
		if (secureProtocol != null)			System.setProperty ("com.infoengine.security.protocol", secureProtocol);
		if (trustAlgorithm != null)			System.setProperty ("com.infoengine.security.trust.algorithm", trustAlgorithm);
		if (trustProvider != null)			System.setProperty ("com.infoengine.security.trust.provider", trustProvider);
	}	// setInfoEngineProperties()

	/**
	 * Delivers a Command Delegate Feedback event to the method context it
	 * belongs to, if that context lives in this VM.
	 */
	public static void commandDelegateFeedbackHandler(Group eventInfo)
	{
		try
		{
			String	FFIVMName = (String)eventInfo.getAttributeValue(0, TASK_EMIT_EVENT_VMNAME_ATT);
			String	serverVMName = null;
			
			if (FFIVMName == null)
			{
				System.out.println (new StringBuilder().append(CLASSNAME).append(".commandDelegateFeedbackHandler() - No Server VM Name ")
						.append("found in the event message data. Cannot send feedback object to the client.").toString());
				return;
			}
			else
			{
				serverVMName = com.infoengine.au.NamingService.getVMName();
				if (serverVMName != null) serverVMName = serverVMName.trim();
			}
			
			if (serverVMName == null)
			{
				System.out.println (new StringBuilder().append(CLASSNAME).append(".commandDelegateFeedbackHandler() - No Server VM Name ")
						.append("found. Cannot send feedback object to the client.").toString());
				return;
			}
			
			// Make sure the FFI VM name is the same as the Server VM name.
			if ( FFIVMName.compareTo(serverVMName) == 0 )
			{
				String contextId = (String)eventInfo.getAttributeValue(0, TASK_EMIT_EVENT_CONTEXT_ID_ATT);
				MethodContextId ffiContextId = MethodContextId.parse (contextId);
				MethodContext methodContext = MethodContext.getContext(ffiContextId);
				
				if (methodContext != null)
				{
					MethodFeedback mf = (MethodFeedback) (eventInfo.getElementAt(0).getNode().getMetaValue(TASK_EMIT_EVENT_FEEDBACK_ATT));
					methodContext.sendFeedback (mf);
				}
				else if (VERBOSE)
				{
					System.out.println (new StringBuilder().append(CLASSNAME).append(".commandDelegateFeedbackHandler() - No ")
							.append("Method Context found for FFI Context Id: <").append(ffiContextId)
							.append(">. Cannot send feedback object to the client.").toString());
				}
			}
			else if (VERBOSE)
			{
				System.out.println (new StringBuilder().append(CLASSNAME).append(".commandDelegateFeedbackHandler() - FFI VM Name: <")
						.append(FFIVMName).append('>')
						.append(" doesn't match Server VM Name: <").append(serverVMName).append(">.")
						.append(" Ignoring Command Delegate Feedback Event.").toString());
			}
		}
		catch (Exception e)
		{
			System.out.println (new StringBuilder().append(CLASSNAME).append(".commandDelegateFeedbackHandler() caught exception while ")
					.append("trying to process a Command Delegate Feedback event. The stack trace follows.").toString());
			e.printStackTrace ();
		}
		return;
	}	// commandDelegateFeedbackHandler()
	 
	
	/**
	 * Read side of an in-memory pipe; reads block until the paired output stream writes or the
	 * buffer is closed.
	 */
	private class CircularInputStream extends java.io.InputStream
	{
		private CircularBuffer buffer;

		public CircularInputStream(CircularBuffer buffer)
		{
			this.buffer = buffer;
		}
		
		public int read() throws java.io.IOException
		{
			return buffer.get();
		}
	}

	
	/**
	 * Write side of an in-memory pipe; writes block while the shared buffer is full, and close()
	 * marks end of stream for the reader.
	 */
	private class CircularOutputStream extends java.io.OutputStream
	{
		private CircularBuffer buffer;

		public CircularOutputStream(CircularBuffer buffer)
		{
			this.buffer = buffer;
		}
		
		public void write(int b) throws java.io.IOException
		{
			buffer.put((byte)(b & 0xff));
		}
		
		public void close() throws java.io.IOException
		{
			buffer.close();
		}
	}

	
	/**
	 * Fixed-size ring buffer shared by one pipe's input and output streams; both ends synchronize
	 * on the byte array itself.
	 */
	private class CircularBuffer
	{
		private byte[] buffer;
		private boolean closed = false;
		private int free;
		private int in;
		private int out;

		public CircularBuffer()
		{
			buffer = new byte[8192];
			// One slot is always left unused so that in == out can only mean empty; with 8192
			// bytes the buffer holds at most 8191 before put() blocks.
			free = buffer.length - 1;
			in = 0;
			out = 0;
		}
		
		public int get()
		{
			synchronized(buffer)
			{
				// Waits until a writer adds data; a closed, drained buffer returns -1 as end of
				// stream instead of waiting.
				while (in == out)
				{
					if (closed) return -1;
					
					try
					{
						buffer.wait();
					}
					/* Should not cause an issue, may just block up the client a while */
					catch(InterruptedException e) { }
				}
				
				int ret = buffer[out++];
				if (out >= buffer.length) out = 0;
				free++;
				try {
					buffer.notify();
				}
				/* Since it was holding it above, shouldn't happen */
				catch(IllegalMonitorStateException e) {
					e.printStackTrace();
				}
				// Masks to 0..255 so a stored byte of 0xFF is not returned as -1, which callers
				// read as end of stream.
				return ret & 0xff;
			}
		}
		
		public void put(byte value)
		{
			synchronized(buffer)
			{
				// Blocks the writer while the buffer is full; it wakes only when get() frees a
				// slot.
				while (free < 1)
				{
					try
					{
						buffer.wait();
					}
					/* Should not cause an issue, may just block up the server a while */
					catch(InterruptedException e) { }
				}
				
				buffer[in++] = value;
				if (in >= buffer.length) in = 0;
				free--;
				
				try {
					buffer.notify();
				}
				/* Since it was holding it above, shouldn't happen */
				catch(IllegalMonitorStateException e) {
					e.printStackTrace();
				}
			}
		}
		
		public boolean isEmpty()
		{
			synchronized(buffer)
			{
				return in == out;
			}
		}
		
		/**
		 * The flag is set before the monitor is taken, and a single notify wakes one waiting
		 * reader so it can see closed and return -1.
		 */
		public void close()
		{
			closed = true;
			synchronized(buffer)
			{
				try {
					buffer.notify();
				}
				/* Since it was holding it above, shouldn't happen */
				catch(IllegalMonitorStateException e) {
					e.printStackTrace();
				}
			}
		}

		public boolean isClosed()
		{
			return closed;
		}
	}

	
	/**
	 * Registry entry for one pipe. owningThread is set while a task writes to the output side, and
	 * readBytes uses it to tell a finished writer from one that is still producing.
	 */
	private class PipeDescriptor
	{
		public CircularBuffer buffer = null;
		public CircularInputStream inputStream = null;
		public CircularOutputStream outputStream = null;
		public volatile Thread owningThread = null;

		public PipeDescriptor(CircularBuffer buffer, CircularInputStream input, CircularOutputStream output)
		{
			this.buffer = buffer;
			inputStream = input;
			outputStream = output;
		}
		
		public void close() throws java.io.IOException
		{
			buffer.close();
		}
	}
	
	
	/**
	 * Remote entry points that let a client feed or drain a pipe by its registry key in chunks,
	 * while doAction connects the other end to an Info*Engine task.
	 */
	public static class RMIStreamHandler implements RemoteAccess
	{
		///////////////////
		// Fields
		///////////////////
		
		private static StandardFederationService instance = new StandardFederationService();
		private static long seqNo = 0;
		private static final SecureRandom random = new SecureRandom();

		///////////////////
		// Methods
		///////////////////

		public static synchronized String createPipe() throws java.io.IOException
		{
			// The key joins the current time with a counter that increments under the class lock,
			// so two pipes created in the same millisecond still get distinct keys, and a random
			// part, so a key cannot be guessed from them.
			String ret = "pipe." + System.currentTimeMillis() + '.' + (++seqNo) + '.' + Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
			CircularBuffer buf = instance.new CircularBuffer();
			CircularInputStream in = instance.new CircularInputStream(buf);
			CircularOutputStream out = instance.new CircularOutputStream(buf);
			streamRegistry.put(ret, instance.new PipeDescriptor(buf, in, out));
			if (VERBOSE) System.out.println("StandardFederationService$RMIStreamHandler created " + ret);
			return ret;
		}
		
		public static void closePipe(String key) throws java.io.IOException
		{
			PipeDescriptor descriptor = (PipeDescriptor) streamRegistry.get(key);
			if (descriptor == null) return;
			
			// Close failures are ignored so the entry is always removed from the registry.
			try {descriptor.close(); } catch (Throwable thr) {}
			streamRegistry.remove(key);
			if (VERBOSE) System.out.println("StandardFederationService$RMIStreamHandler closed " + key);
		}
		
		public static void writeBytes(String key, byte[] buffer) throws java.io.IOException
		{
			PipeDescriptor descriptor = (PipeDescriptor) streamRegistry.get(key);
			// An unknown or already closed key is reported as FileNotFoundException.
			if (descriptor == null) throw new FileNotFoundException(key);
			
			for(int i = 0; i < buffer.length; i++)
				descriptor.buffer.put(buffer[i]);
				
			if (VERBOSE) System.out.println("StandardFederationService$RMIStreamHandler wrote " + buffer.length + " bytes to " + key);
		}

		public static byte[] readBytes(String key) throws java.io.IOException
		{
			PipeDescriptor descriptor = (PipeDescriptor) streamRegistry.get(key);
			if (descriptor == null) throw new FileNotFoundException(key);
			
			byte[] buffer = new byte[CHUNK_SIZE];
			int value, cnt=0;
			int threshold = CHUNK_SIZE / 4;

			// Stops while at least a quarter of CHUNK_SIZE is still unused, so a read returns at
			// most three quarters of a chunk; with the default 1048576 that is 786432 bytes per
			// call.
			while(cnt+threshold < buffer.length)
			{
				// While the buffer is empty, the read waits for the owning task's output or its
				// end. An empty buffer with no owning thread means no task is writing, so the
				// read returns what it has instead of blocking in get() forever.
				synchronized(descriptor.buffer.buffer)
				{
					while (descriptor.buffer.isEmpty() && descriptor.owningThread != null && !descriptor.buffer.isClosed())
					{
						try
						{
							descriptor.buffer.buffer.wait();
						}
						catch(InterruptedException e) { }
					}
				}
				if (descriptor.buffer.isEmpty() && descriptor.owningThread == null)
					break;
					
				value = descriptor.buffer.get();
				if (value == -1) break;
				buffer[cnt++] = (byte) value;
			}
			
			if (VERBOSE) System.out.println("StandardFederationService$RMIStreamHandler returning " + cnt + " bytes from " + key);
			// The array is trimmed to the bytes actually read, so a caller can tell the size from
			// the length; an empty array is returned when nothing was available.
			if (cnt < buffer.length)
			{
				byte[] rebuffer = new byte[cnt];
				if (cnt > 0)
					System.arraycopy(buffer, 0, rebuffer, 0, cnt);
				buffer = rebuffer;
			}
			return buffer;
		}
	}
	
	private class TaskRunner extends Thread
	{
		private String uri;
		private String username;
		
		public TaskRunner (String uri, String username)
		{
			this.uri = uri;
			this.username = username;
		}
		
		/**
		 * Exceptions are printed and swallowed, so a failing startup task never affects the
		 * service or the other tasks.
		 */
		public void run()
		{
			try
			{
				Task task = new Task(uri);
				if (username != null)
					task.setUsername(username);
				if (VERBOSE) System.out.println ("StandardFederationService: invoke " + uri + " as user " + username);
				task.invoke();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	//
	//       Locking/unlocking objects in a container
	//
	
	
	/**
	 * Lock the specified group of objects in a container.
	 * 
	 * @param collection A WTCollection instance containing objects to lock.
	 * @param container The container to lock the objects in
	 * @param locker The locker role
	 * @param delegate An optional reference to a delegate object
	 * @param username An optional username to use instead of the principal
	 *      
	 * @throws WTException
	 * @throws WTPropertyVetoException
	 *      
	 * @return A WTCollection of objects that the user could lock
	 */
	public WTCollection lock( WTCollection collection, Repository container, LockerRole locker, ObjectReference delegate, String username ) 
		throws WTException, WTPropertyVetoException
	{
		FederationLockUtil lckr = new FederationLockUtil(collection, container, locker, delegate, username);
		lckr.setManagerService(getManagerService());
		return(lckr.lock());
	}

	
	/**
	 * Lock the specified objects, optionally as the given user.
	 * 
	 * @throws WTException
	 * @throws WTPropertyVetoException
	 */
	public WTCollection lock( WTCollection collection, Repository container, String username ) throws WTException, WTPropertyVetoException {
		return(lock(collection, container, null, null, username));
	}

	
	/**
	 * Lock the specified objects by acting on behalf of the current principal
	 * 
	 * @throws WTException
	 * @throws WTPropertyVetoException
	 *  
	 * @return A WTCollection of objects that the user could lock.
	 */
	public WTCollection lock( WTCollection collection, Repository container ) throws WTException, WTPropertyVetoException {
		return(lock(collection, container, null, null, null));
	}
	
	/**
	 * Unlock the specified objects in a container.
	 * 
	 * @throws WTException
	 * @throws WTPropertyVetoException
	 * 
	 * @return A WTCollection of the objects that were unlocked.
	 */
	public WTCollection unlock( WTCollection collection, Repository container ) throws WTException, WTPropertyVetoException {
		FederationUnlockUtil lckr = new FederationUnlockUtil( collection, container );
		lckr.setManagerService(getManagerService());
		return(lckr.unlock());
	}

}	// StandardFederationService.java
