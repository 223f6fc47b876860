/*
 * Sends federated method calls to a remote method server as SOAP RPC through a cached connector
 * factory. A static initializer reads server properties once: endpoint, user agent, log level,
 * retry interval and, when signing is on, keystore settings from a second properties file. Each
 * instance binds to one URL in init and reuses a factory from the shared per-URL table. Each
 * instance also keeps its own connection spec and SchemaUtils, which the setters keep in step.
 * doAction checks and rewrites the caller's name/value pairs through verifyInput, builds parallel
 * name and value arrays, opens a connection for that one call and returns the reply as a Group.
 */
package wt.federation;

import com.infoengine.connector.DataAccessObject;
import com.infoengine.connector.IeConnectionSpec;
import com.infoengine.connector.IeManagedConnectionFactory;
import com.infoengine.object.factory.Element;
import com.infoengine.object.factory.Group;
import com.infoengine.schema.client.SchemaUtils;
import com.infoengine.soap.RPCHandler;
import com.infoengine.soap.util.IESOAPUtils;
import com.infoengine.util.Base64;
import com.ptc.core.meta.type.common.TypeInstance;
import com.ptc.core.util.feedback.common.FeedbackSpec;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import javax.resource.cci.ConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import wt.util.WTException;
import wt.util.WTProperties;

public class RPCHelper extends DataAccessObject {

	/**
	 * Connection factories keyed by endpoint URL and shared by all instances; entries are added
	 * under a lock on the table and never removed here.
	 */
	private static Hashtable factories = new Hashtable(1);

	private static final String CLIMBER = "climber";
	private static final String PARM_GRINS = "com.infoengine.soap.rpc.group_in";
	private static final String PARM_VDBINS = "com.infoengine.soap.rpc.group_vdb";
	private static final String PARM_CLIMBER = "com.infoengine.soap.rpc.climber";
	private static final String PARM_RMETA = "com.infoengine.soap.rpc.response.renderMeta";
	private static final String DEFAULT_CLIMBER = "com.ptc.core.adapter.server.impl.WindchillTypeHierarchy";
	private static final String RETURN_UNTUNNELLED = "com.infoengine.soap.rpc.return.untunnelled";

	private static final String SOAP_CLASS = "";
	private static String USER_AGENT = "InfoEngine-JCA/DCA";
	/**
	 * Indexes into each parms row: the name sits at 0 and the value at 1.
	 */
	private static final int ARG_NAME = 0;
	private static final int ARG_VALUE = 1;
	private static final String RESOURCE = "wt.federation.federationResource";
	private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	private static String ENDPOINT;
	private static String CONNECTOR_LOG_LEVEL;
	private static boolean RENDER_META;
	
	/**
	 * Set once by the static block but public and mutable. init reads this flag and the keystore
	 * fields below only when it builds a new factory, so a later change has no effect on a URL
	 * whose factory is already cached.
	 */
	public static boolean SIGN_REQUESTS = false;

	public static String KEYSTORE_TYPE;
	public static String KEYSTORE_PACKAGE_PROVIDER;
	public static String KEYSTORE_FILENAME;
	public static String KEYSTORE_PASS;
	public static String PRIVATEKEY_ALIAS;
	public static String PRIVATEKEY_PASS;
	public static String CERTIFICATE_ALIAS;
	public static String SIGNATUREMETHOD_URI;

	private static boolean SERVER_SIDE_SAX = true;

	/**
	 * Reflective handles to the SOAP (de)serializer, looked up once and handed to the base class
	 * by both constructors.
	 */
	private static Method SOAP_SERIALIZER = null;
	private static Method SOAP_DESERIALIZER = null;
	/**
	 * Per-instance request settings (user, password, locale, impersonated user, extra properties),
	 * passed to every getConnection call.
	 */
	private IeConnectionSpec cxSpec = null;
	private ConnectionFactory cxFactory = null;
	private SchemaUtils schemaUtils = null;
	/**
	 * Default of 60000 ms, which the static block replaces with the dispatcher's configured bind
	 * retry interval.
	 */
	private static long BAD_RETRY_INTERVAL = 60000; // defaults to 1 minute

	static {
		// Any failure other than a VirtualMachineError is printed and rethrown as
		// ExceptionInInitializerError, so a bad configuration makes the class fail to load instead
		// of leaving some settings unset.
		try {
			SOAP_SERIALIZER = IESOAPUtils.class.getMethod("objectToElement",
					new Class[] { String.class, Object.class, SOAPElement.class, SOAPMessage.class });

			SOAP_DESERIALIZER = IESOAPUtils.class.getMethod("deserialize", new Class[] { SOAPMessage.class });

			WTProperties props = null;
			try {
				props = WTProperties.getServerProperties();
			} catch (IOException e) {
				e.printStackTrace(System.err);
				// A server properties read failure falls back to empty properties, so every
				// setting below takes its default value.
				props = new WTProperties(new Properties());
			}

			RENDER_META = props.getProperty("wt.federation.rpc.renderMeta", true);
			USER_AGENT = props.getProperty("wt.federation.rpc.userAgent", USER_AGENT);
			CONNECTOR_LOG_LEVEL = props.getProperty("wt.federation.rpc.connector.logLevel");
			SERVER_SIDE_SAX = props.getProperty("wt.federation.rpc.serverSideSax", true);
			SIGN_REQUESTS = props.getProperty("wt.federation.rpc.connector.signRequests", false);

			if (SIGN_REQUESTS) {
				// Signing settings come from the separate file named by wt.federation.properties.
				// If that property is absent, nothing is loaded, every keystore field stays null,
				// and init passes none of them to the factory.
				Properties props2 = new Properties();
				String filePath = props.getProperty("wt.federation.properties");
				if (filePath != null) {
					try (FileInputStream is = new FileInputStream(filePath)) {
						props2.load(is);
					}
				}
				KEYSTORE_TYPE = props2.getProperty("wt.federation.security.keystore.type");
				KEYSTORE_PACKAGE_PROVIDER = props2.getProperty("wt.federation.security.keystore.provider");
				KEYSTORE_FILENAME = props2.getProperty("wt.federation.security.keystore.path");
				KEYSTORE_PASS = props2.getProperty("wt.federation.security.keystore.password");
				PRIVATEKEY_ALIAS = props2.getProperty("wt.federation.rpc.connector.privateKeyAlias");
				PRIVATEKEY_PASS = props2.getProperty("wt.federation.rpc.connector.privateKeyPassword");
				CERTIFICATE_ALIAS = props2.getProperty("wt.federation.rpc.connector.certificateAlias");
				SIGNATUREMETHOD_URI = props2.getProperty("wt.federation.rpc.connector.signatureMethodURI");
			}

			BAD_RETRY_INTERVAL = SimpleTaskDispatcherConfig.getBindRetryInterval();

			// Without an explicit wt.federation.rpc.endpoint, the dispatcher's connector URL is
			// used; the no-arg constructor binds to this value.
			ENDPOINT =
					props.getProperty("wt.federation.rpc.endpoint", SimpleTaskDispatcherConfig.getConnectorURL());
		} catch (Throwable t) {
			if (t instanceof VirtualMachineError) {
				throw (VirtualMachineError) t;
			}

			t.printStackTrace(System.err);
			throw new ExceptionInInitializerError(t);
		}
	}

	/**
	 * Connect to specified federated method server.
	 *
	 * @param urlString
	 *            The JNDI URL of the federated server.
	 *
	 * @exception WTException
	 *                Unable to create an InfoEngine ConnectionFactory for the target federated
	 *                server.
	 */
	public RPCHelper(final String urlString) throws WTException {
		super(null, null, null);

		// The serializer and deserializer are given to the base class before init binds the helper
		// to a URL.
		setSerializeMethod(SOAP_SERIALIZER);
		setDeserializeMethod(SOAP_DESERIALIZER);

		init(urlString);
	}

	/**
	 * Connect to default federated method server.
	 *
	 * @exception WTException
	 *                Unable to create an InfoEngine ConnectionFactory for the target federated
	 *                server.
	 */
	public RPCHelper() throws WTException {
		super(null, null, null);

		setSerializeMethod(SOAP_SERIALIZER);
		setDeserializeMethod(SOAP_DESERIALIZER);

		init(ENDPOINT);
	}

	/**
	 * Looks up or builds the factory for urlString, then fills the inherited record factory and
	 * class name and creates this instance's own spec and SchemaUtils. Every failure except a
	 * VirtualMachineError becomes a FederationServicesException.
	 */
	private void init(final String urlString) throws WTException {
		try {
			cxFactory = (ConnectionFactory) factories.get(urlString);
			// The unlocked lookup keeps the common cached case cheap; a miss builds a fully
			// configured factory before taking the lock.
			if (cxFactory == null) {
				IeManagedConnectionFactory factory = new IeManagedConnectionFactory();
				factory.setConnectionProperty("ConnectionURL", urlString);
				// The interval is passed as a decimal string; with the default this is "60000".
				factory.setConnectionProperty("LoadBalanceRetryInterval", "" + BAD_RETRY_INTERVAL);
				factory.setConnectionProperty("UserAgent", USER_AGENT);

				if (CONNECTOR_LOG_LEVEL != null) {
					factory.setLogLevel(CONNECTOR_LOG_LEVEL);
				}
				if (SIGN_REQUESTS) {
					factory.setConnectionProperty("signRequests", "true");
					if (KEYSTORE_TYPE != null) {
						factory.setConnectionProperty("keyStoreType", KEYSTORE_TYPE);
					}
					if (KEYSTORE_PACKAGE_PROVIDER != null) {
						factory.setConnectionProperty("keyStorePackageProvider", KEYSTORE_PACKAGE_PROVIDER);
					}
					if (KEYSTORE_FILENAME != null) {
						factory.setConnectionProperty("keyStoreFilename", KEYSTORE_FILENAME);
					}
					if (KEYSTORE_PASS != null) {
						factory.setConnectionProperty("keyStorePassword", KEYSTORE_PASS);
					}
					if (PRIVATEKEY_ALIAS != null) {
						factory.setConnectionProperty("privateKeyAlias", PRIVATEKEY_ALIAS);
					}
					if (PRIVATEKEY_PASS != null) {
						factory.setConnectionProperty("privateKeyPassword", PRIVATEKEY_PASS);
					}
					if (CERTIFICATE_ALIAS != null) {
						factory.setConnectionProperty("certificateAlias", CERTIFICATE_ALIAS);
					}
					if (SIGNATUREMETHOD_URI != null) {
						factory.setConnectionProperty("signatureMethodURI", SIGNATUREMETHOD_URI);
					}
				}

				factory.setConnectionProperty("com.infoengine.soap.serverSideSax", "" + SERVER_SIDE_SAX);

				cxFactory = (ConnectionFactory) factory.createConnectionFactory();

				// Two threads can both build a factory for the same new URL. The second lookup
				// under the lock keeps whichever was stored first and drops the other, so all
				// instances for one URL share one factory.
				synchronized (factories) {
					ConnectionFactory cxf = (ConnectionFactory) factories.get(urlString);
					if (cxf != null) {
						cxFactory = cxf;
					} else {
						factories.put(urlString, cxFactory);
					}
				}
			}

			rf = cxFactory.getRecordFactory();
			className = SOAP_CLASS;

			// A fresh spec per instance keeps credentials and locale set on one helper out of
			// every other helper that shares the same factory.
			cxSpec = new IeConnectionSpec();
			schemaUtils = new SchemaUtils(cxFactory);

		} catch (Throwable t) {
			if (t instanceof VirtualMachineError) {
				throw (VirtualMachineError) t;
			}
			throw new FederationServicesException(t);
		}
	}

	/**
	 * Specifies the HTTP Authorization header value. Must be a valid Base64-encoded
	 * HTTP authentication header (i.e. only Basic Authentication is supported).
	 */
	public void setAuthorization(String auth) {
		// Credentials are cleared first, so a null header, a non-Basic header, or a decoded value
		// without a colon leaves the helper with no user or password.
		setUser(null);
		setPassword(null);

		if (auth != null && auth.toLowerCase().startsWith("basic ")) {
			// The "basic " prefix is matched case-insensitively and its six characters are dropped
			// before decoding. The split is at the first colon, so a decoded "u:p:q" gives user
			// "u" and password "p:q".
			String user_pass = Base64.decode(auth.substring(6).trim());

			if (user_pass != null) {
				int index = user_pass.indexOf(':');
				if (index != -1) {
					setUser(user_pass.substring(0, index));
					setPassword(user_pass.substring(index + 1));
				}
			}
		}
	}

	/**
	 * Specify the user name.
	 *
	 * @param user
	 *            The user name to authenticate as.
	 */
	public void setUser(final String user) {
		// Each setter writes to both the connection spec and SchemaUtils, so schema lookups run
		// with the same identity and locale as doAction.
		cxSpec.setUserName(user);
		schemaUtils.setUser(user);
	}

	/**
	 * Specify the user's password.
	 *
	 * @param password
	 *            The user's password for authentication.
	 */
	public void setPassword(final String password) {
		cxSpec.setPassword(password);
		schemaUtils.setPassword(password);
	}

	/**
	 * Specify the locale for this request and all queries involving localized data.
	 *
	 * @param locale
	 *            To use for this request.
	 */
	public void setLocale(final Locale locale) {

		cxSpec.setLocale(locale);
		schemaUtils.setLocale(locale);
	}

	/**
	 * Specify an impersonated user for this connection.
	 *
	 * @param authUser
	 *            The authenticated user to impersonate as.
	 */
	public void setAuthUser(final Principal authUser) {
		cxSpec.setAuthUser(authUser);
		schemaUtils.setAuthUser(authUser);
	}

	/**
	 * Set a connection property to be passed on every request. Null names or
	 * values are ignored.
	 *
	 * @param name
	 *            The property name.
	 * @param value
	 *            The property value.
	 */
	public void setConnectionProperty(String name, String value) {

		if (name != null && value != null) {
			cxSpec.setProperty(name, value);
		}
	}

	/**
	 * Get a SchemaUtils instance for this connection.
	 *
	 * @returns The SchemaUtils instance unique to this connection.
	 */
	public SchemaUtils getSchemaUtils() {
		return schemaUtils;
	}

	/**
	 * Invoke the method on the target federated method server.
	 *
	 * @param action
	 *            The name of the federated method.
	 *
	 * @param parms
	 *            federated method parameters. cannot be null.
	 *
	 * @param fbState
	 *            feedback spec; not used.
	 *
	 * @exception WTException
	 *                General federated method server error.
	 */
	public Group doAction(final String action, Object[][] parms, final FeedbackSpec fbState) throws WTException {

		try {
			/*
			 * Group makeup stuff
			 */
			Vector groups = new Vector(1);
			Vector vdbgroups = new Vector(1);
			// verifyInput rewrites parms in place, so the caller's array holds group names and
			// Group objects after this call.
			verifyInput(parms, groups, vdbgroups);

			Object[][] hostParms = parms;
			boolean userClimber = false;
			Object userClimberValue = null;
			// A parameter named "climber" is renamed to the full climber key and its value kept
			// aside. If it appears more than once, the last value wins.
			for (int i = 0; i < hostParms.length; i++) {
				if (((String) hostParms[i][0]).equals(CLIMBER)) {
					userClimber = true;
					userClimberValue = hostParms[i][1];
					hostParms[i][0] = PARM_CLIMBER;
				}
			}

			/*
			 * Collect parameters into a sorted map, merging repeated names into arrays
			 */
			Map setParms = new TreeMap();
			boolean foundMulti = false;
			for (int i = 0; (hostParms != null) && (i < hostParms.length); i++) {
				/*
				 * Ignore null parms
				 */
				if (hostParms[i][1] == null) {
					// verifyInput rejects null values, so a null here is only a repeated group row
					// that verifyInput cleared after merging its elements into the first row's
					// Group.
					continue;
				}

				/*
				 * Leave out a user specified climber
				 */
				if (userClimber && PARM_CLIMBER.equals(hostParms[i][0])) {
					continue;
				}

				// Repeated names are merged. For example, rows ("k","x") and ("k","y") leave k
				// mapped to an ArrayList [x, y].
				Object currentArg = setParms.get(hostParms[i][0]);

				if (currentArg != null) {
					foundMulti = true;

					if (currentArg instanceof java.util.ArrayList) {
						((java.util.ArrayList) currentArg).add(hostParms[i][1]);
					} else {
						java.util.ArrayList multiArg = new java.util.ArrayList();
						multiArg.add(currentArg);
						multiArg.add(hostParms[i][1]);
						setParms.put(hostParms[i][0], multiArg);
					}
				} else {
					setParms.put(hostParms[i][0], hostParms[i][1]);
				}
			}

			if (foundMulti) {
				Iterator iter = setParms.keySet().iterator();
				while (iter.hasNext()) {
					Object var = iter.next();
					Object value = setParms.get(var);
					if (value instanceof java.util.ArrayList) {
						java.util.ArrayList multi = ((java.util.ArrayList) value);
						// The array's component type is taken from the first value, so [x, y]
						// becomes String[] {"x","y"}. A later value of another type makes toArray
						// throw, which the catch below wraps.
						Object[] arr = (Object[]) Array.newInstance(multi.get(0).getClass(), multi.size());
						setParms.put(var, multi.toArray(arr));
					}
				}
			}

			/*
			 * Sign the remaining parms in the map
			 */
			RPCHandler.signInput(setParms);

			/*
			 * Force untunneled xml response
			 */
			setParms.put(RETURN_UNTUNNELLED, new Boolean(true));

			// These fixed entries go in after signInput runs, so signing sees only the caller's
			// parameters. A caller climber replaces the default one; a climber whose value ended
			// up null is not sent at all.
			if (!userClimber) {
				setParms.put(PARM_CLIMBER, DEFAULT_CLIMBER);
			} else if (userClimberValue != null) {
				setParms.put(PARM_CLIMBER, userClimberValue);
			}

			setParms.put(PARM_RMETA, new Boolean(true));

			// Layout: one group-input entry per group name, then one group_vdb entry per "$GROUP"
			// name, then the map's entries in sorted key order. For 2 groups and 5 map entries,
			// both arrays have length 7.
			String[] args = new String[setParms.size() + groups.size() + vdbgroups.size()];
			Object[] values = new Object[setParms.size() + groups.size() + vdbgroups.size()];
			int ii = 0;

			for (int i = 0; i < groups.size(); i++) {
				args[ii] = PARM_GRINS;
				values[ii++] = groups.elementAt(i);
			}

			for (int i = 0; i < vdbgroups.size(); i++) {
				args[ii] = PARM_VDBINS;
				values[ii++] = vdbgroups.elementAt(i);
			}

			Iterator iter = setParms.keySet().iterator();
			while (iter.hasNext()) {
				Object var = iter.next();
				args[ii] = (String) var;
				values[ii++] = setParms.get(var);
			}

			// The connection is held in the inherited cx field only for this call, using this
			// instance's spec.
			cx = cxFactory.getConnection(cxSpec);

			Object rec = execute(action, args, values);

			// A factory Group is returned as is, a connector Group is wrapped in a factory Group,
			// and any other reply gives null.
			if ((rec != null) && (rec instanceof com.infoengine.object.factory.Group)) {
				return (Group) rec;
			} else if ((rec != null) && (rec instanceof com.infoengine.connector.Group)) {
				return (Group) new Group((com.infoengine.connector.Group) rec);
			}

			return (Group) null;
		} catch (Throwable t) {
			// WTExceptions pass through unchanged; other non-VM errors become a
			// FederationServicesException.
			if (t instanceof VirtualMachineError) {
				throw (VirtualMachineError) t;
			}

			if (t instanceof WTException) {
				throw (WTException) t;
			} else {
				throw new FederationServicesException(t);
			}
		} finally {
			// The connection is closed even when the call fails. Close errors other than
			// VirtualMachineError are dropped so they do not replace the call's own result or
			// exception. cx is cleared for the next call.
			try {
				if (cx != null) {
					cx.close();
				}
			} catch (Throwable t) {
				if (t instanceof VirtualMachineError) {
					throw (VirtualMachineError) t;
				}
			}
			cx = null;
		}
	}

	/* check parameters, wrap element values into groups and collect group names */
	private int verifyInput(Object[][] parms, Vector groups, Vector vdbgroups) throws WTException {
		// Groups created so far in this call, searched by name so that repeated rows add to one
		// Group.
		Vector foundGroups = new Vector(1);
		int multis = 0;

		try {
			for (int i = 0; (parms != null) && (i < parms.length); i++) {
				// Each row needs at least two slots, a non-empty String name and a non-null value;
				// otherwise a localized FederationServicesException names the offending row as
				// parms[i].
				if (parms[i].length < 2) {
					throw new FederationServicesException(RESOURCE,
							federationResource.ARGUMENT_INCOMPLETE, new Object[] { "parms[" + i + ']' });
				}

				if (parms[i][ARG_NAME] == null) {
					throw new FederationServicesException(RESOURCE,
							federationResource.ARGUMENT_NAME_MISSING, new Object[] { "parms[" + i + ']' });
				}

				if (!(parms[i][ARG_NAME] instanceof String)) {
					throw new FederationServicesException(RESOURCE,
							federationResource.ARGUMENT_NAME_TYPE,
							new Object[] { "parms[" + i + ']', "String" });
				}

				String name = (String) parms[i][ARG_NAME];
				if (name.length() < 1) {
					throw new FederationServicesException(RESOURCE,
							federationResource.ARGUMENT_NAME_EMPTY,
							new Object[] { "parms[" + i + ']' });
				}

				Object value = parms[i][ARG_VALUE];

				if (value == null) {
					throw new FederationServicesException(RESOURCE,
							federationResource.ARGUMENT_VALUE_MISSING, new Object[] { "parms[" + i + ']' });
				}

				// Single Elements and Element arrays are collected into a Group named after the
				// parameter, and an empty array is rejected.
				if (value instanceof Element || value instanceof Element[]) {
					Group gpin = findGroupIn(name, foundGroups);

					boolean groupFound = false;

					/* first instance of this group */
					if (gpin == null) {
						gpin = new Group(name);
					} else /* repeat instance of this group */ {
						groupFound = true;
					}

					if (value instanceof Element) {
						gpin.addElement((Element) value);
					} else {
						Element[] el = (Element[]) value;
						if (el.length < 1) {
							throw new FederationServicesException(RESOURCE,
									federationResource.ARGUMENT_ARRAY_EMPTY,
									new Object[] { "parms[" + i + ']', "Element" });
						}
						for (int j = 0; j < el.length; j++) {
							gpin.addElement(el[j]);
						}
					}

					parms[i][ARG_NAME] = gpin.getName();
					// Only the first row for a name carries the Group. Later rows are cleared to
					// null, so doAction skips them, and they are counted in multis.
					parms[i][ARG_VALUE] = (groupFound == true ? (Group) null : gpin);
					groups.addElement(name);
					if (groupFound == false) {
						foundGroups.addElement(gpin);
					} else {
						multis++;
					}
				} else if (value instanceof TypeInstance || value instanceof TypeInstance[]) {
					Group gpin = findGroupIn(name, foundGroups);

					boolean groupFound = false;

					/* first instance of this group */
					if (gpin == null) {
						gpin = new Group(name);
					} else /* repeat instance of this group */ {
						groupFound = true;
					}

					if (value instanceof TypeInstance) {
						gpin.addElement((TypeInstance) value);
					} else {
						TypeInstance[] typeInstanceArr = (TypeInstance[]) value;
						if (typeInstanceArr.length < 1) {
							throw new FederationServicesException(RESOURCE,
									federationResource.ARGUMENT_ARRAY_EMPTY,
									new Object[] { "parms[" + i + ']', "TypeInstance" });
						}
						for (int j = 0; j < typeInstanceArr.length; j++) {
							gpin.addElement(typeInstanceArr[j]);
						}
					}

					parms[i][ARG_NAME] = gpin.getName();
					parms[i][ARG_VALUE] = (groupFound == true ? (Group) null : gpin);
					groups.addElement(name);
					if (groupFound == false) {
						foundGroups.addElement(gpin);
					} else {
						multis++;
					}
				} else if (value instanceof Group) {
					Group pin = (Group) value;

					parms[i][ARG_NAME] = pin.getName();
					parms[i][ARG_VALUE] = pin;

					// A Group passed under the name "$GROUP" is listed as a vdb group; any other
					// Group is listed as a normal group. In both cases the row is renamed to the
					// Group's own name.
					if (name.equals("$GROUP")) {
						vdbgroups.addElement(pin.getName());
					} else {
						groups.addElement(pin.getName());
					}
				}
			}

		} catch (Throwable t) {
			if (t instanceof VirtualMachineError) {
				throw (VirtualMachineError) t;
			}

			if (t instanceof WTException) {
				throw (WTException) t;
			} else {
				throw new FederationServicesException(t);
			}
		}

		return multis;
	}

	/**
	 * Linear search by exact name. It returns null for a null name, a null or empty list, or no
	 * match.
	 */
	private Group findGroupIn(String name, Vector groups) {
		if ((name == null) || (groups == null) || (groups.size() == 0)) {
			return null;
		}

		for (int i = 0; i < groups.size(); i++) {
			Group group = (Group) groups.get(i);
			if (name.equals(group.getName())) {
				return group;
			}
		}
		return null;
	}

	private String group2xml(Group group) throws Exception {

		String xmlmessage = "";
		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;
		try {
			baos = new ByteArrayOutputStream();
			writer = new PrintWriter(new OutputStreamWriter(baos, "UTF8"));
			group.toXML(writer, true, RENDER_META);
			writer.flush();
			xmlmessage = new String(baos.toByteArray(), "UTF8");
		} finally {
			if (writer != null) {
				writer.close();
			}
			if (baos != null) {
				baos.close();
			}
		}

		if (xmlmessage.startsWith(XML_HEADER)) {
			xmlmessage = xmlmessage.substring(XML_HEADER.length());
		}
		return xmlmessage;
	}

}
