package wt.util.jmx;

import com.ptc.windchill.structconf.GetPropertiesDefaultValues;
import com.ptc.windchill.structconf.GetPropertyValues;
import com.ptc.windchill.structconf.StructConfManager;
import com.ptc.windchill.structconf.StructConfManagerCommand;
import com.ptc.windchill.structconf.xconf.Paths;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

import wt.httpgw.WTContextBeanHandler;
import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.XMLDumper;
import wt.jmx.core.mbeans.Emailer;
import wt.jmx.core.mbeans.FileViewer;
import wt.log4j.Log4jUtilities;
import wt.log4j.LogR;
import wt.manager.jmx.MethodServerMProxy;

public abstract class AbstractPropertiesManager extends FileViewer implements AbstractPropertiesManagerMBean {
	/**
	 * This resolves to the package path plus the file name, for example
	 * "wt/util/jmx/cmpClusterPropsAsHtml.xsl".
	 */
	private static final String DEFAULT_CMP_CLUSTER_PROPS_XSLT_STYLESHEET =
		AbstractPropertiesManager.class.getPackage().getName().replace('.', '/') +
		"/cmpClusterPropsAsHtml.xsl";
	private String cmpClusterPropsStylesheet = DEFAULT_CMP_CLUSTER_PROPS_XSLT_STYLESHEET;
	
	private static final String DEFAULT_CMP_DEFAULT_PROP_VALUE_XSLT_STYLESHEET =
		AbstractPropertiesManager.class.getPackage().getName().replace('.', '/') +
		"/cmpDefPropValuesAsHtml.xsl";
	private String cmpDefPropValuesStylesheet = DEFAULT_CMP_DEFAULT_PROP_VALUE_XSLT_STYLESHEET;
	
	private static final ObjectName METHOD_SERVER_MPROXY_OBJECT_NAME =
			MBeanRegistry.createObjectName(MethodServerMProxy.OBJECT_NAME_PROPS);
	
	protected final static ResourceBundle RESOURCE = 
		ResourceBundle.getBundle(jmxResource.class.getName());
	protected final Logger logger;
	// Lazily initialized command that supplies the default property values.
	private GetPropertiesDefaultValues defaultValuesCommand = null;
	/**
	 * Default constructor assumes site.xconf is in $WT_HOME.
	 * @throws NotCompliantMBeanException
	 */
	public AbstractPropertiesManager() throws NotCompliantMBeanException {
		// If wt.home is unset, java.io.File treats the null parent as absent and the path becomes
		// the relative "site.xconf".
		this(AbstractPropertiesManagerMBean.class, 
			 new File(MBeanUtilities.getProperties().getProperty("wt.home"), "site.xconf"));
	}
	
	public AbstractPropertiesManager(File siteXConfFile) throws NotCompliantMBeanException {
		this(AbstractPropertiesManagerMBean.class, siteXConfFile);
	}
	
	/**
	 * Constructor that allows subclasses to register their own MBean interface.
	 * @param mbeanInterface
	 * @param siteXConfFile
	 * @throws NotCompliantMBeanException
	 */
	public AbstractPropertiesManager(Class mbeanInterface, File siteXConfFile)
							throws NotCompliantMBeanException {
		super(mbeanInterface, siteXConfFile);
		// The logger is named after PropertiesManager, not the runtime class, so getLogLevel and
		// setLogLevel act on that one logger for every subclass.
		logger = LogR.getLogger(PropertiesManager.class.getName());
	}
	
	@Override
	public String getLogger() {
		return logger.getName();
	}
	
	@Override
    public String getLogLevel() {
		return Log4jUtilities.getLevelAsString(logger);
	}
	
	@Override
    public void setLogLevel(String level) {
		Log4jUtilities.setLoggerLevel(logger, level);
	}

	@Override
	public String getCmpClusterPropsStyleSheet() {
		return cmpClusterPropsStylesheet;
	}

	@Override
	public void setCmpClusterPropsStyleSheet(String stylesheetPath) {
		cmpClusterPropsStylesheet = stylesheetPath;
	}

	@Override
	public String getCmpDefaultPropValuesStylesheet() {
		return cmpDefPropValuesStylesheet;
	}

	@Override
	public void setCmpDefaultPropValuesStylesheet(String stylesheetPath) {
		cmpDefPropValuesStylesheet = stylesheetPath;
	}

	@Override
	public void emailFile(String recipients, String fileName) throws IOException{
		emailTextFile(recipients, fileName, 0L, 0L);
	}
	
	@Override
	public String[] getProperty(String propName) throws Exception {
		// Secured properties are answered with the masking message before any value is read.
		if(isSecuredProperty(propName)){
			return new String[]{ propName + " = " + RESOURCE.getString("8") };
		}
		try{
			return new String[]{ propName + " = " + getPropertyValue(propName) };
		}catch(Exception ex){
			// Any lookup failure reaches the caller only as the formatted message naming the
			// property.
			throw new Exception(MBeanUtilities.formatMessage(RESOURCE.getString("0"), new Object[]{propName}));
		}
	}
	
	public String getPropertyValue(String propName) throws Exception{
		GetPropertyValues command = new GetPropertyValues();
		// A new command runs on every call, so each lookup rereads the values rather than caching
		// them as collectDefaultValues does.
		Paths.initThreadLocal(new File(MBeanUtilities.getProperties().getProperty("wt.home")));
		StructConfManager manager = new StructConfManager();
		manager.execute(new StructConfManagerCommand[]{command});
		// Returns null when propName is not among the loaded values.
		return (String) command.getPropertyValues().get(propName);
	}
	/**
	 * @return the RESOURCE bundle
	 */
	public ResourceBundle getRESOURCE() {
		return RESOURCE;
	}	
	
	@Override
	public void emailClusterPropertyComparison(String recipients) throws Exception {
		String xmlResults = generateCmpClusterPropsXml(collectClusterProperties());
		emailXmlData(recipients, RESOURCE.getString("28"), xmlResults, cmpClusterPropsStylesheet);
	}

	private void emailXmlData(String recipients, String subject, String xmlResults,
			String xslStylesheet) {
		//Email will be composed of transformed HTML if possible; else it'll be simple XML
		Emailer.SimpleTextProvider txtProvider;
		// Any transform failure, including a missing or unresolvable stylesheet, falls back to
		// sending the raw XML as text/xml.
		try{
			txtProvider = transformXml(xmlResults, xslStylesheet);
		}catch(Exception ex){
			logger.error("Error transforming XML data", ex);
			txtProvider = new Emailer.SimpleTextProvider(xmlResults, "text/xml; charset=UTF-8");
		}
		Emailer.getInstance(this, true).sendEmailToAddressesOrList(recipients, subject, txtProvider);
	}

	/**
	 * Collect properties from the cluster.
	 * @return property files collected from each node.
	 * @throws JMException
	 * @throws IOException
	 */
	private Map<String, Map<String, Map<String, String>>> collectClusterProperties()
			throws JMException, IOException {
		// Start a user session for the new connection.
		Map<String, Map<String, Map<String, String>>> propFileNodes = null;
		WTContextBeanHandler contextHandler = new WTContextBeanHandler();
		JMXConnector connector = null;
		Throwable tx = null;
		try {
			connector = JmxConnectUtil.getDefaultServerManagerLocalConnector();
		} catch (Throwable t) {
			tx = t;
			throw t;
		} finally {
			// The session is destroyed as soon as the connector is obtained or fails, and it
			// receives any throwable raised. It does not span the remote invoke.
			contextHandler.destroy(tx);
		}
		MBeanServerConnection connection = null;
		try {
			connection = connector.getMBeanServerConnection();
			// If no connection is returned, propFileNodes stays null and is returned as such.
			if (connection != null) {
				try {
					// Runs this MBean's collectProperties in every server manager. The result maps
					// each node name to that node's file-to-properties map.
					Map results = (Map) connection.invoke(
									METHOD_SERVER_MPROXY_OBJECT_NAME,
									"invokeInAllServerManagers",
									new Object[] { getObjectName(), "collectProperties",
											null, null },
									MethodServerMProxy.JMX_INVOKE_SIGNATURE);
					propFileNodes = results;
					logger.debug("Retrieved properties from " + results.size() + " cluster nodes.");
				} catch (JMException e) {
					logger.error("Failed to collect properties from cluster", e);
					throw e;
				}
			}
		} finally {
			// The connector is closed on every path. An IOException from close is rethrown and
			// takes the place of any exception from the invoke.
			try {
				connector.close();
			} catch (IOException e) {
				logger.warn("Could not close JMX connection to server manager!", e);
				throw e;
			}
		}
		return propFileNodes;
	}
	
	/**
	 * Compose an XML document that describes the differences between aggregations of
	 * property files from different nodes of a cluster. 
	 * @param orNodesFileProps ordered map of nodes where each node maps to a property files
	 * collections, where each property files collection maps a property file name to a collection
	 * of property names and property values. 
	 * @return the XML document as a string.
 	 * @throws IllegalStateException if the comparison of cluster properties was not done first.
	 */
	private String generateCmpClusterPropsXml(Map<String, Map<String, Map<String, String>>> orNodesFileProps)
			throws IllegalStateException {
		Set<String> nodes = orNodesFileProps.keySet();
		if (nodes == null)
			throw new IllegalStateException("Property comparison has not been done.");
		StringBuilder bldr = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>");
		// With no nodes, the document is only the XML declaration, with no results element.
		if (! nodes.isEmpty()) {
			Timestamp ts = new Timestamp(System.currentTimeMillis());
			String propColName = RESOURCE.getString("27");
			String title = RESOURCE.getString("28") + '[' + MBeanUtilities.renderAsTimestampPlusTimeZone(ts) + ']';
			
			// Create top-level results element tag.
			bldr.append("<results title=\"").append(title).append("\" ");
			bldr.append("propColName=\"").append(propColName).append("\">");

			// Create <nodeNames> element tag.
			bldr.append("<nodeNames>");
			for (String node : nodes) {
				bldr.append("<nodeName>").append(node).append("</nodeName>");
			}
			bldr.append("</nodeNames>");
			
			Collection<Map<String, Map<String, String>>> clusterProps = orNodesFileProps.values();
			// The union of file names from all nodes, in sorted order.
			Set<String> pFiles = consolidatePropFiles(clusterProps);
			for (String pfile : pFiles) {
				// Create a <propertyFile> element tag.
				bldr.append("<propertyFile file=\"").append(pfile).append("\">");
				
				// Only differing properties come back. Rows follow HashMap order, not name order.
				Map<String, List<String>> props = getDifferingClusterProps(pfile, orNodesFileProps);
				Set<String> pnames = props.keySet();
				if (pnames.size() > 0) {
					for (String pn : pnames) {
						// Create a <propRow> element tag.
						bldr.append("<propRow>");
						
						bldr.append("<propName>").append(pn).append("</propName>");
						
						// Secured property values are compared but never shown.
						List<String> pvals = props.get(pn);
                        final boolean isSecuredProperty = isSecuredProperty(pn);
                        for (String pv : pvals) {
							// The secured check runs before the null check, so a secured property
							// with no value on a node still shows the secured message, not the
							// null message.
							if (isSecuredProperty) {
								pv = RESOURCE.getString("8");
							}
							if (pv == null) {
								pv = RESOURCE.getString("30");
							}
							bldr.append("<propValue>").append(escapeXml(pv)).append("</propValue>");
						}
						
						// Create a </propRow> end element tag.
						bldr.append("</propRow>");
					}
				}
				else {
					// Directly under <propertyFile> add a <noDifDetectedMsg>
					String noDifMsg = RESOURCE.getString("31");
					bldr.append("<noDifDetectedMsg>").append(noDifMsg).append("</noDifDetectedMsg>");
				}
				// Create a </propertyFile> end element tag.
				bldr.append("</propertyFile>");
			}
			//Create a </results> end element tag.
			bldr.append("</results>");
		}
		String xmlResults = bldr.toString();
		if (logger.isDebugEnabled()) {
			logger.debug("XML = [" + xmlResults + "]");
		}
		return xmlResults;
	}

	/**
	 * Build a set of all property files included in the cluster comparison. 
	 * @param clusterProps collection of property files (mapped by name) by node.
	 * @return names of all property files included in clusterProps.
	 */
	private Set<String> consolidatePropFiles(Collection<Map<String, Map<String, String>>> clusterProps) {
		Set<String> pfiles = new TreeSet<String>();
		for (Map<String, Map<String, String>> propFileColl : clusterProps) {
			pfiles.addAll(propFileColl.keySet());
		}
		return pfiles;
	}

	/**
	 * Get the properties from a property file whose values are not the same
	 * across the cluster. Each entry maps a property name to an ordered 
	 * collection of property values. Property values are ordered consistent
	 * with the corresponding node names in clusterProps.
	 * @param propFileName the user friendly name of a property file. For example the name of
	 * a property file installed under $WT_HOME/codebase.
	 * @param propNodeNames map properties files to their node name.
	 * @return the properties whose values are different.
	 */
	private Map<String, List<String>> getDifferingClusterProps(
			String propFileName,
			Map<String, Map<String, Map<String, String>>> propNodeNames
	) {
		Set<String> pnames = consolidatePropNames(propFileName, propNodeNames);
		Map<String, List<String>> props = new HashMap<String, List<String>>();
		for (String pn : pnames) {
			boolean differingPvals = false;
			List<String> pvals =  new ArrayList<String>();
			// This walks the same map's values() that the caller walks through keySet() for
			// nodeNames, so each propValue column lines up with its nodeName.
			Collection<Map<String, Map<String, String>>> props1 = propNodeNames.values();
			for (Map<String, Map<String, String>> clpfiles : props1) {
				Map<String, String> cProps = clpfiles.get(propFileName);
				String pval = (cProps == null) ? null : cProps.get(pn);
				// A property counts as differing once any later node's value is absent from the
				// values seen so far. For example, "a","a","b" across three nodes is differing,
				// and "a","a","a" is not. Every value is still added, duplicates and nulls
				// included, so the list keeps one entry per node.
				if ((pvals.size() >= 1) && ! pvals.contains(pval)) {
					differingPvals = true;
				}
				pvals.add(pval);
			}
			if (differingPvals) {
				props.put(pn, pvals);
			}
		}
		return props;
	}

	/**
	 * Collect the property names of a specific property file across all nodes in the cluster.
	 * @param propFileName the user friendly name of a property file. For example the name of
	 * a property file installed under $WT_HOME/codebase.
	 * @param propNodeNames map properties files to their node name.
	 * @return all property names in the indicated property file across all nodes included 
	 * in clusterProps.
	 */
	private Set<String> consolidatePropNames(String propFileName,
			Map<String, Map<String, Map<String, String>>> propNodeNames) {
		// Names are merged across all nodes into a sorted set. A property present on only some
		// nodes is still included.
		Set<String> pnames = new TreeSet<String>();
		Collection<Map<String, Map<String, String>>> props = propNodeNames.values();
		for (Map<String, Map<String, String>> clpfiles : props) {
			Map<String, String> cProps = clpfiles.get(propFileName);
			if (cProps == null) {
				continue;
			}
			Set<String> propNames = cProps.keySet();
			for (String pn : propNames) {
				pnames.add(pn);
			}
		}
		return pnames;
	}
	
	/**
	 * Execute an XML transform and compose a result.
	 * @param srcXML the source for the transform.
	 * @param styleSheet the local XSL stylesheet path (as a String).
	 * @return the transform's output concatenated into a string and encapsulated in a convenience wrapper.
	 */
	private Emailer.SimpleTextProvider transformXml(
			String srcXML, 
			String styleSheet
	) throws IllegalStateException, TransformerException {
		// These checks throw IllegalStateException, which emailXmlData catches to fall back to the
		// untransformed XML.
		if ((styleSheet == null) || (styleSheet.length() == 0)) {
			throw new IllegalStateException("No stylesheet specified");
		}
		URL stylesheetUrl = MBeanUtilities.getAppropriateURL(styleSheet);
		if (stylesheetUrl == null) {
			throw new IllegalStateException("Invalid path for stylesheet.");
		}
		TransformerFactory xformerFctry = XMLDumper.getTransformerFactory();
		if (xformerFctry == null) {
			throw new IllegalStateException("Could not get the xml transformer factory.");
		}
		Transformer xformer = xformerFctry.newTransformer(
				new StreamSource(stylesheetUrl.toString())
		);
		// The MIME type and encoding come from the stylesheet's output settings, so the email
		// content type follows the stylesheet.
		String mime = XMLDumper.getOutputMimeTypeWithEncoding(xformer);
		StringWriter writer = new StringWriter();
		xformer.transform(
				new StreamSource( new StringReader(srcXML)), new StreamResult(writer)
		);
		String xformedContents = writer.toString();
		if (logger.isDebugEnabled()) {
			logger.debug("Transform MIME = [" + mime + ']');
			logger.debug("Transform output = [" + xformedContents + ']');
		}
		return new Emailer.SimpleTextProvider(xformedContents, mime);
	}
	
	private static String escapeXml(String s) {
		return (s == null) ? null : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Used to mask values in getProperty and in both comparison reports.
	 */
	public abstract boolean isSecuredProperty(String propertyName); 
	
	@Override
	public abstract Map<String,Map<String,String>> collectProperties() throws IOException;
	
	@Override
	public abstract String[] reviewPendingChanges();
	
	@Override
	public abstract void applyPendingChanges() throws Exception;
	
	@Override
	public abstract void clearPendingChanges();

	@Override
	public void emailDefaultPropertyValueComparison(
			String recipients,
			boolean ignoreBlankDefaults
	) throws Exception {
		// Only this instance's own properties are compared here, not those of the other cluster
		// nodes.
		Map<String, Map<String, String>> colProps = collectProperties();
		Map<String, Map<String, List<String>>> colDifs = getDifferingFromDefaultProps(colProps, ignoreBlankDefaults);
		String cmpXML = generateCmpPropsDefValueXml(colDifs);
		emailXmlData(recipients, RESOURCE.getString("37"), cmpXML, cmpDefPropValuesStylesheet);
	}

	/**
	 * Compare a collection of properties with their default values.
	 * @param props a collection of properties organized by file.
	 * @param ignoreBlankDefaults whether or not to ignore properties that have blank default values.
	 * @return the subset of properties whose value does not equal its default value.
	 */
	private Map<String, Map<String, List<String>>> getDifferingFromDefaultProps(
			Map<String, Map<String, String>> props,
			boolean ignoreBlankDefaults
	)
	throws Exception {
		Map<String, Map<String, List<String>>> filesProps = new TreeMap<String, Map<String, List<String>>>();
		// An empty input yields an empty map, which becomes a declaration-only document.
		if (props.size() > 0) {
			Set<Map.Entry<String, Map<String, String>>> entries = props.entrySet();
			for (Map.Entry<String, Map<String, String>> fileProps : entries) {
				String pFile = fileProps.getKey();
				filesProps.put(pFile, getAFilesDifsFromDefaultProps(fileProps.getValue(), ignoreBlankDefaults));
			}
		}
		return filesProps;
	}
	
	/**
	 * Compare the property values of a particular file with their default
	 * values.
	 * @param props maps the property names with their property values.
	 * @param ignoreBlankDefaults whether or not to ignore properties that have blank default values.
	 * @return the properties whose values are not the same as their default values; maps the 
	 * property name against the property's current value and default value.
	 */
	private Map<String, List<String>> getAFilesDifsFromDefaultProps(
			Map<String, String> props,
			boolean ignoreBlankDefaults
	)
	throws Exception {
		if (props == null) {
			return null;
		}
		// A TreeMap keeps each file's rows sorted by property name.
		Map<String, List<String>> filesProps = new TreeMap<String,List<String>>();
		Set<String> propNames = props.keySet();
		Map<String, String> defaultValues = collectDefaultValues(propNames);
		for (String pn : propNames) {
			String defaultValue = defaultValues.get(pn);
			// With ignoreBlankDefaults, properties whose default is null or "" are left out
			// whatever their current value.
			if (ignoreBlankDefaults && ((defaultValue == null) || (defaultValue.length() == 0))) {
				continue;
			}
			boolean putProp = false;
			String currentValue = props.get(pn);
			// When blanks are not ignored, a null default is always reported. A non-null default,
			// even "", is compared with the current value. For example, default "" and current "x"
			// is reported. By this point defaultValue is never null, because both null cases were
			// handled above.
			if (!ignoreBlankDefaults && (defaultValue == null)) {
				putProp = true;
			}
			else if (! defaultValue.equals(currentValue)) {
				putProp = true;
			}
			if (putProp) {
				// Order is fixed: index 0 is the current value and index 1 is the default.
				// generateCmpPropsDefValueXml reads them back by these positions.
				List<String> propDetails = new ArrayList<String>(2);
				propDetails.add(currentValue);
				propDetails.add(defaultValue);
				filesProps.put(pn, propDetails);
			}
		}
		return filesProps;		
	}
	
	private String generateCmpPropsDefValueXml(
			Map<String, Map<String, List<String>>> props
	) throws Exception {
		final StringBuilder bldr =
			new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

		// Create top-level results element tag.
		if (! props.isEmpty()) {
			// This appends the opening results tag with its attributes. The matching end tag is
			// appended after the file loop.
			bldr.append(generateCmpPropsDefValueMetaXml());

			final String noDifMsg = RESOURCE.getString("31");
			final String securedMsg = RESOURCE.getString("8");
			final String nullValueMsg = RESOURCE.getString("30");

			// create a <propertyFile> element for each property file
			final Set<Map.Entry<String, Map<String, List<String>>>> fileProps = props.entrySet();
			for (Map.Entry<String, Map<String, List<String>>> fileProp : fileProps) {
				String pFileName = fileProp.getKey();
				bldr.append("<propertyFile file=\"").append(pFileName).append("\">");

				// build an element for each differing property of the file
				Map<String, List<String>> propDetails = fileProp.getValue();
				if (propDetails.isEmpty()) {
					// Use a noDifDetectedMsg element to indicate the match. 
					bldr.append("<noDifDetectedMsg>").append(noDifMsg).append("</noDifDetectedMsg>");
				}
				else {
					Set<Map.Entry<String, List<String>>> propNames = propDetails.entrySet();
					for (Map.Entry<String, List<String>> propName : propNames) {
						bldr.append("<propRow>");
						String pn = propName.getKey();
						bldr.append("<propName>").append(pn).append("</propName>");
						
						List<String> propValues = propName.getValue();
						String curValue = propValues.get(0);
						String defValue = propValues.get(1);
						// Secured properties mask both the current and the default value.
						if (isSecuredProperty(pn)) {
							curValue = securedMsg;
							defValue = securedMsg;
						}
						// Only a blank default is replaced with the null-value message. A null
						// current value is appended as is.
						if ((defValue == null) || (defValue.length() == 0)) {
							defValue = nullValueMsg;
						}
						bldr.append("<currentValue>").append(escapeXml(curValue)).append("</currentValue>");
						bldr.append("<defaultValue>").append(escapeXml(defValue)).append("</defaultValue>");
						bldr.append("</propRow>");
					}
				}
				bldr.append("</propertyFile>");
			}
			//Create a </results> end element tag.
			bldr.append("</results>");
		}
		String xmlResults = bldr.toString();
		if (logger.isDebugEnabled()) {
			logger.debug("XML = [" + xmlResults + "]");
		}
		return xmlResults;
	}
	
	private String generateCmpPropsDefValueMetaXml() {
		StringBuilder bldr = new StringBuilder();
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		String title = 
			RESOURCE.getString("37") + '[' + MBeanUtilities.renderAsTimestampPlusTimeZone(ts) + ']';
		bldr.append("<results title=\"").append(title).append("\" ");
		String propColName = RESOURCE.getString("27");
		bldr.append("propColName=\"").append(propColName).append("\" ");
		String curValColName = RESOURCE.getString("38");
		bldr.append("curValColName=\"").append(curValColName).append("\" ");
		String defValColName = RESOURCE.getString("39");
		bldr.append("defValColName=\"").append(defValColName).append("\">");
		return bldr.toString();
	}
	
	private Map<String, String> collectDefaultValues(Set<String> propNames) throws Exception {
		// The defaults are loaded once per instance. Later calls reuse the same command and only
		// look up the requested names.
		if (defaultValuesCommand == null) {
			defaultValuesCommand = new GetPropertiesDefaultValues();
			// The thread-local paths are set from wt.home before the manager executes, so the
			// command runs against that installation on this thread.
			Paths.initThreadLocal(new File(MBeanUtilities.getProperties().getProperty("wt.home")));
			StructConfManager manager = new StructConfManager();
			manager.execute(new StructConfManagerCommand[]{defaultValuesCommand});
		}
		return defaultValuesCommand.getDefaultValues(propNames);
	}
	
	/**
	 * Convert properties to a sorted map where values can easily be accessed.
	 * @param props the properties to convert
	 * @return the properties as a sorted map, or null if props is null
	 */
	protected Map<String,String> convertPropertiesToMap(Properties props){
		// A null props gives null. Keys from the Properties defaults list are included, since
		// propertyNames and getProperty both consult it.
		Map<String,String> vals = null;
		if(props != null){
			vals = new TreeMap<String, String>();
			for(Enumeration enumer = props.propertyNames(); enumer.hasMoreElements();){
				String propName = (String) enumer.nextElement();
				vals.put(propName, props.getProperty(propName));
			}
		}
		return vals;
	}

}
