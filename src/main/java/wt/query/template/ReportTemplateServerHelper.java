package wt.query.template;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Locale;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import wt.fc.QueryResult;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.services.ManagerService;
import wt.session.SessionContext;
import wt.session.SessionMgr;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.xml.jaxp.JAXPFactories;
import wt.util.xml.xpath.XPathFactory;
import wt.util.xml.xslt.DOMXMLSource;
import wt.util.xml.xslt.XMLSource;

/**
 * The ReportTemplateServerHelper class provides utilities to the server.
 */
public class ReportTemplateServerHelper
{
	/**
	 * Logger
	 */
	private static final Logger logger = LogR.getLogger("wt.query.template");

	/**
	 * Register the ReportTemplate related listeners.
	 */
	public static void registerListeners(ManagerService manager)
	{
		// register listeners of the ReportTemplateViewHelper
		ReportTemplateViewHelper.registerListeners(manager);

		// register listeners of the ReportCriteriaHelper
		ReportCriteriaHelper.registerListeners(manager);
	}

	/**
	 * Get the input QML with any contained ReportView elements merged.
	 * 
	 * @return The input QML with any contained ReportView elements merged.
	 */
	@SuppressWarnings("unchecked")
	public static DOMXMLSource getMergedQml(ReportTemplate reportTemplate, DOMXMLSource qml)
			throws WTException, TransformerConfigurationException, TransformerException, SAXException
	{
		// get DOM Document
		Node source = qml.getNode();

		// check for any ReportView elements
		Boolean test = (Boolean) XPathFactory.createNewFactoryInstance().newXPath("boolean(//reportView)").evaluate(source);
		// boolean(//reportView) is true when any reportView element exists at any depth. Without
		// one, the input object is returned unchanged.
		if (test.booleanValue())
		{
			// get XSL Templates ready
			MergeStylesheetHolder holder = MergeStylesheetHolder.getInstance();
			// The compiled Templates are shared. A Transformer must not be shared between threads,
			// so each call creates its own.
			Templates templates = holder.getTemplates();
			Transformer transformer = templates.newTransformer();

			// set the Transformer params
			transformer.setParameter("topReportTemplate", reportTemplate);

			// transform the sources
			DOMResult result = new DOMResult();
			// The merge is written to text and parsed back through convertToDOM, so the caller
			// gets a fresh DOM independent of the input node.
			StringWriter buffer = new StringWriter();
			transformer.transform(new DOMSource(source), new StreamResult(buffer));

			String string = buffer.toString();

			// The guard avoids building the large concatenated string unless debug logging is on.
			if (logger.isDebugEnabled())
			{
				logger.debug("getMergedQml(): result=" + string);
			}

			qml = ReportTemplateHelper.convertToDOM(ReportTemplateHelper.convertToReader(string));
		}
		return qml;
	}

	/**
	 * Get the input QML with any contained ReportView elements merged.
	 *
	 * @return The input QML with any contained ReportView elements merged.
	 */
	public static DOMXMLSource getMergedQml(DOMXMLSource qml)
			throws WTException, TransformerConfigurationException, TransformerException, SAXException
	{
		// create a TEMPORARY ReportTemplate and use it to complete the work
		ReportTemplate reportTemplate = ReportTemplate.newReportTemplate();

		// This template only serves as the topReportTemplate stylesheet parameter. It gets a name
		// and the exchange container so it resembles a real one.
		try
		{
			reportTemplate.setName("Temporary Report");
			reportTemplate.setContainer(WTContainerHelper.getExchangeRef().getReferencedContainer());
		} catch (WTPropertyVetoException e)
		{
			// A veto from the setters surfaces as a WTException, matching the declared throws.
			throw new WTException(e);
		}

		return getMergedQml(reportTemplate, qml);
	}

	/**
	 * Get the input QML with any contained ReportView elements merged.
	 * 
	 * @return The input QML with any contained ReportView elements merged.
	 */
	public static DOMXMLSource getMergedQml(ReportTemplate reportTemplate)
			throws WTException, TransformerConfigurationException, TransformerException, SAXException
	{
		// The template's stored xml is used. For a new-QML template this is the placeholder
		// document.
		XMLSource xmlSource = reportTemplate.getXMLSource();
		DOMXMLSource returnValue = ReportTemplateHelper.convertToDOM(xmlSource);
		return getMergedQml(reportTemplate, returnValue);
	}

	/**
	 * Extract a string representation of the specified Node.
	 */
	private static String toString(Node node) throws TransformerConfigurationException, TransformerException
	{
		// the serializer and its output
		Transformer serializer;
		StringWriter writer = new StringWriter();
		StreamResult streamResult = new StreamResult(writer);

		// Create a transformer
		serializer = new JAXPFactories().getTransformerFactory().newTransformer();

		// Transform the DOM to a string
		serializer.transform(new DOMSource(node), streamResult);

		// convert the result set to a readable string
		String string = writer.toString();

		// return
		return string;
	}

	/**
	 * Holder of a lazy-loaded, static instance of the MergeStylesheet templates.
	 */
	private static final class MergeStylesheetHolder
	{
		/**
		 * Holder idiom: this block runs on the first getInstance call, so the stylesheet is
		 * compiled on the first merge. A failure leaves the holder class unusable for the rest of
		 * the JVM.
		 */
		static
		{
			try
			{
				_instance = new MergeStylesheetHolder();
			} catch (Exception e)
			{
				logger.error("Failed to create MergeStylesheetHolder instance", e);
				throw new ExceptionInInitializerError(e);
			}
		}

		/**
		 * Holder of the singleton instance.
		 */
		private static final MergeStylesheetHolder _instance;

		/**
		 * Get the instance.
		 *
		 * @return The instance.
		 */
		static MergeStylesheetHolder getInstance()
		{
			return _instance;
		}

		/**
		 * The Templates object.
		 */
		private final Templates templates;

		/**
		 * Instantiate a MergeStylesheetHolder.
		 *
		 * @throws TransformerConfigurationException if the stylesheet cannot be compiled
		 * @throws URISyntaxException if the stylesheet location is not a valid URI
		 */
		private MergeStylesheetHolder() throws TransformerConfigurationException, URISyntaxException
		{
			super();
			TransformerFactory transformerFactory = (new JAXPFactories()).getTransformerFactory();

			// compile the merge stylesheet found next to this class
			Source src = new StreamSource(MergeStylesheetHolder.class.getResource("mergeReportViews.xsl").toURI().toString());
			templates = transformerFactory.newTemplates(src);
		}

		/**
		 * Get the Templates object.
		 *
		 * @return The Templates object.
		 */
		Templates getTemplates()
		{
			return templates;
		}
	}

	/**
	 * Get the location of the qml.dtd file as a URI value.
	 * 
	 * @return The location of the qml.dtd file.
	 */
	public static String getQmlDTDFileURI() throws IOException
	{
		// Example: with wt.home=/opt/wt this yields file:/opt/wt/codebase/wt/query/qml/qml.dtd. If
		// wt.home is unset, the path resolves from the file-system root.
		File file = new File(WTProperties.getLocalProperties().getProperty("wt.home"), File.separator + "codebase" + File.separator + "wt" + File.separator
				+ "query" + File.separator + "qml" + File.separator + "qml.dtd");
		return file.toURI().toString();
	}

	//----------------------------------------------------------------
	// ReportTemplate methods for look-ups
	//----------------------------------------------------------------

	/**
	 * Get the path of the container in which the ReportTemplate is a member.
	 *
	 * @param reportTemplate The non-null ReportTemplate for which the container URL is desired.
	 * @return The external form of the URL that describes the path to the container.
	 * @throws WTException if the container path cannot be determined.
	 * @see wt.inf.container.WTContainerHelper
	 */
	public static String getContainerPath(ReportTemplate reportTemplate) throws WTException
	{
		return WTContainerHelper.getContainerPath(reportTemplate.getContainerReference()).getExternalForm();
	}

	/**
	 * Get the ReportTemplate given the specified <code>reportId</code> and <code>containerURI</code>.
	 * If a <code>reportTemplate</code> is given, the lookup executes as its modifier, or as its creator if no
	 * modifier is assigned; otherwise the current session principal is used.
	 *
	 * @param reportTemplate The ReportTemplate whose owner is used for the lookup; may be null.
	 * @param reportId     The identification name for the ReportTemplate.
	 * @param containerURI The URI location of the ReportTemplate container.
	 * @return The ReportTemplate found; null, if none exists.
	 * @throws WTException if the lookup fails.
	 * @see SessionMgr
	 */
	public static ReportTemplate getReportTemplate(ReportTemplate reportTemplate, String reportId, String containerURI) throws WTException
	{
		// prime the ownerName to be used to seek a set of ReportTemplate instances to evaluate
		String ownerName = null;
		if (reportTemplate != null)
		{
			WTPrincipalReference modifier = reportTemplate.getModifier();
			// A modifier counts as absent when it is null or has no assigned object id. The
			// creator name is used instead.
			ownerName = (modifier != null && !modifier.getObjectId().isNotAssigned()) ? modifier.getName() : reportTemplate.getCreatorName();
		}

		// seek the report template
		return getReportTemplate(ownerName, reportId, containerURI);
	}

	/**
	 * Get the ReportTemplate given the specified <code>reportId</code> and <code>containerURI</code>.  If a
	 * <code>principalName</code> is given, the lookup runs with that principal set in a new session context, and the
	 * previous context is restored afterwards; otherwise the current session context is used.
	 *
	 * @param principalName The name of the principal to execute as; may be null.
	 * @param reportId      The identification name for the ReportTemplate.
	 * @param containerURI  The URI location of the ReportTemplate container.
	 * @return The ReportTemplate found; null, if none exists.
	 * @throws WTException if the lookup fails.
	 * @see SessionMgr
	 */
	private static ReportTemplate getReportTemplate(String principalName, String reportId, String containerURI) throws WTException
	{
		ReportTemplate returnValue = null;

		if (principalName != null)
		{
			// The context returned here is put back in finally, so the principal switch never
			// outlives the lookup, even on exception.
			SessionContext context = SessionContext.newContext();
			try
			{
				SessionMgr.setPrincipal(principalName);

				// seek the ReportTemplate
				returnValue = getReportTemplate(reportId, containerURI);
			} finally
			{
				SessionContext.setContext(context);
			}
		} else
		{
			// seek the ReportTemplate
			returnValue = getReportTemplate(reportId, containerURI);
		}
		return returnValue;
	}

	/**
	 * Get the ReportTemplate given the specified <code>reportId</code> and <code>containerURI</code>.
	 *
	 * @param reportId     The identification name for the ReportTemplate.
	 * @param containerURI The URI location of the ReportTemplate container.
	 * @return The ReportTemplate found; null, if none exists.
	 * @throws WTException if the container cannot be resolved or the query fails.
	 * @see wt.query.template.ReportTemplateQueryHelper
	 */
	private static ReportTemplate getReportTemplate(String reportId, String containerURI) throws WTException
	{
		// locate the intended container and query the report template within that container
		WTContainerRef container = WTContainerHelper.service.getByPath(containerURI);
		return ReportTemplateQueryHelper.find(reportId, container, false);
	}

	//----------------------------------------------------------------
	// ReportTemplate methods
	//----------------------------------------------------------------

	/**
	 * Create a ReportTemplate from a QML document on the system classpath.  The XML is set with access enforcement
	 * turned off.
	 *
	 * @param name The qualified name of the QML document on the classpath.
	 * @return The new ReportTemplate.
	 * @throws RuntimeException if the document cannot be read or set.
	 */
	public static ReportTemplate getReportTemplate(String name) {
		try {
			String qmlString = getQmlString(name);

			ReportTemplate returnValue = null;

			// create the ReportTemplate and set the qml
			returnValue = ReportTemplate.newReportTemplate();

			// This returns the previous enforcement setting, which is restored in finally even
			// when setXml vetoes. The template's own wt.access.enforce check is not affected.
			boolean currentEnforce = SessionServerHelper.manager.setAccessEnforced(false);
			try {
				returnValue.setXml(qmlString);
			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			} finally {
				SessionServerHelper.manager.setAccessEnforced(currentEnforce);
			}

			return returnValue;
		} catch (WTException e) {
			// Only the message is carried over, so the original exception and its stack trace are
			// lost.
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Get a String containing the content of a QML document as derived from the specified name.
	 *
	 * @param name The non-null qualified name of the QML document on the classpath.
	 * @return A String containing the content of the QML document.
	 * @throws WTException if the document cannot be read.
	 */
	private static String getQmlString(String name) throws WTException {
		try {
			// load the template
			InputStream resourceAsStream = null;
			BufferedInputStream bufferedInputStream = null;
			Reader reader = null;
			try {
				// The system class loader is used, so name is a classpath path without a leading
				// slash. A missing resource gives null, and the first read then fails with an
				// IOException that is reported as WTException.
				resourceAsStream = ClassLoader.getSystemResourceAsStream(name);

				// we should only wrap the resource stream with a buffered stream if it isn't already buffered
				if (resourceAsStream instanceof BufferedInputStream || resourceAsStream instanceof ByteArrayInputStream) {
					// These stream types already serve reads from memory, so no extra buffer is
					// added.
					bufferedInputStream = null;
				} else {
					bufferedInputStream = new BufferedInputStream(resourceAsStream);
				}

				// The content is decoded as UTF-8 whatever encoding the XML declaration names.
				reader = new InputStreamReader(bufferedInputStream == null ? resourceAsStream : bufferedInputStream, "UTF-8");
				StringWriter writer = new StringWriter();
				int b;
				while ((b = reader.read()) != -1) {
					writer.write(b);
				}
				String returnValue = writer.toString();
				return returnValue;
			} finally {
				// close the reader and its child streams
				if (reader != null) {
					// Closing the reader closes the wrapped streams. The direct close below still
					// releases the resource if the reader was never created.
					reader.close();
				}
				if (resourceAsStream != null) {
					resourceAsStream.close();
				}
			}
		} catch (IOException e) {
			throw new WTException(e);
		}
	}

	//----------------------------------------------------------------
	// doQuery methods
	//----------------------------------------------------------------
	/**
	 * Perform the query represented by the input <code>reportTemplate</code> using the specified values and locale.
	 *
	 * @param reportTemplate                 The ReportTemplate that contains the QML used to search.
	 * @param substitutableAttributeValueMap The substitutable attribute names and values to bind when searching.
	 * @param userLocale                     The locale to use when searching.
	 * @return The QueryResult that contains the searchable data resulting from the query.
	 * @throws WTException if a problem occurs with the execution of the query.
	 */
	@SuppressWarnings("unchecked")
	public static QueryResult doQuery(final ReportTemplate reportTemplate, final Hashtable substitutableAttributeValueMap, final Locale userLocale)
			throws WTException
	{
		// The map and locale are passed through as given. Binding and execution happen in
		// ReportTemplateHelper.
		return ReportTemplateHelper.generateResults(reportTemplate, substitutableAttributeValueMap, userLocale);
	}
}
