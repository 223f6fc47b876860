/*
 * Renders an HTML table of the product instances that belong to a product configuration, a part or
 * a part master, and also returns those instances as a Group of Element rows. A request enters
 * through getProductInstancesTable, which stores the "action" parameter as the context action.
 * handleRequest then resolves the "oid" parameter into the context object and streams the template
 * that getTemplate picks for that action, passing this processor to the template's process call.
 * productInstancesTable reads the context action and context object set in those earlier steps, so
 * it must run after them. It sorts the instances by serial number and writes a header followed by
 * one printTableRow row per instance, with links built by addLink.
 */
package wt.enterprise;

import com.infoengine.object.factory.Att;
import com.infoengine.object.factory.Element;
import com.infoengine.object.factory.Group;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.accessResource;
import wt.configuration.ConfigurationHelper;
import wt.configuration.ConfigurationManageable;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.htmlutil.HTMLTemplate;
import wt.htmlutil.HtmlUtil;
import wt.httpgw.GatewayServletHelper;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.LanguagePreference;
import wt.introspection.WTIntrospector;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTProductConfiguration;
import wt.part.WTProductInstance2;
import wt.part.WTProductInstanceMaster;
import wt.query.QueryCollationKeyFactory;
import wt.util.HTMLEncoder;
import wt.util.LocalizableMessage;
import wt.util.SortedEnumeration;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

public class ProductInstancesProcessor extends BasicTemplateProcessor {
	/**
	 * When true, every path prints trace lines to standard output; the value comes from
	 * wt.enterprise.verbose in the static block.
	 */
	private static boolean VERBOSE = false;
	private static final String RESOURCE = "wt.enterprise.enterpriseResource";
	/**
	 * Milliseconds added to the current time for the "expires" header, so 60000 makes the page
	 * expire one minute after it is served; 0 sends no header.
	 */
	private static int PAGE_EXPIRATION = 0;
	private static String CODEBASE = "";
	static {
		// Any failure while reading the properties becomes an ExceptionInInitializerError, so the
		// class fails to load and each later use of it throws NoClassDefFoundError.
		try {
			WTProperties properties = WTProperties.getLocalProperties();
			VERBOSE = properties
					.getProperty("wt.enterprise.verbose", false);
			CODEBASE = properties.getProperty("wt.server.codebase", "");
			PAGE_EXPIRATION = properties.getProperty(
					"wt.enterprise.PartUsesPageExpiration", 0);
		} catch (Throwable throwable) {
			Object aobj[] = { ProductInstancesProcessor.class.getName() };
			System.err.println(WTMessage.getLocalizedMessage(
					"wt.enterprise.enterpriseResource", enterpriseResource.ERROR_INITIALIZING, aobj));
			throwable.printStackTrace(System.err);
			throw new ExceptionInInitializerError(throwable);
		}
	} 

	private DecimalFormat quantityFormat = (DecimalFormat) NumberFormat
			.getInstance(WTContext.getContext().getLocale());

	/**
	 * Static entry point that builds a new processor for each request, so the context action and
	 * context object are never shared between requests. It sets the expiry header, stores the
	 * action and delegates to handleRequest.
	 */
	public static void getProductInstancesTable(HTTPRequest request,
			HTTPResponse response) throws WTException {
		ProductInstancesProcessor urlparams = new ProductInstancesProcessor();

		if (VERBOSE) {
			System.out.println("Entering "
					+ "ProductInstancesProcessor.URLTemplateAction()...");
			System.out.println("\nhandleRequest : " + "PAGE_EXPIRATION = "
					+ PAGE_EXPIRATION + "\n");
		}
		// The header is only set for a non-zero expiry, and it is set before any body is written.
		if (PAGE_EXPIRATION != 0)
			response.setDateHeader("expires", System.currentTimeMillis()
					+ PAGE_EXPIRATION);
		try {
			// The action value becomes the context action that the template lookup reads.
			String s = urlparams.parameterValue(request.splitQueryString(),
					"action");
			urlparams.setContextAction(s);
			if (VERBOSE)
				System.out.println("action is: " + s);
			urlparams.handleRequest(request, response);
		} catch (WTException wtexception) {
			// The response is marked as a bad request before the exception is rethrown, so both
			// the caller and the client see the failure.
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			throw wtexception;
		}
	}

	/**
	 * Needs an "oid" query parameter; without one it sets status 400 and throws a WTException
	 * carrying the localized INVALID_PARAMETERS message. Otherwise it resolves the oid and stores
	 * the object as the context object that getTemplate and productInstancesTable read. It then
	 * writes the chosen template to the response stream.
	 */
	@Override
	public void handleRequest(HTTPRequest request, HTTPResponse response)
			throws WTException {
		if (VERBOSE)
			System.out.println("Entering "
					+ "ProductInstancesProcessor.handleRequest()...");
		boolean coreParams = true;
		java.lang.String oidParams = new String();
		java.lang.String oid = parameterValue(request.splitQueryString(), "oid");
		if (VERBOSE)
			System.out.println(" OID is: " + oid);
		// Only the oid is checked here; the action was already taken by the caller.
		if (oid == null) {
			coreParams = false;
			oidParams = oidParams + " oid:" + oid;
		}

		if (!coreParams) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			String mesg = WTMessage.getLocalizedMessage(
					"wt.enterprise.enterpriseResource", enterpriseResource.INVALID_PARAMETERS,
					new Object[] { oidParams });
			System.out.println(mesg);
			throw new WTException(mesg);
		}

		wt.fc.ReferenceFactory rf = new wt.fc.ReferenceFactory();
		// The oid string is turned into a reference and then into the stored object; the result is
		// cast to Persistable.
		wt.fc.Persistable obj = (wt.fc.Persistable) rf.getReference(oid)
				.getObject();
		setContextObj(obj);

		// print the props
		try {
			if (VERBOSE) {
				PropertyDescriptor[] pds = WTIntrospector.getClassInfo(
						obj.getClass()).getPropertyDescriptors();
				for (int i = 0; i < pds.length; i++) {
					System.out.println("prop name -> " + pds[i].getName()
							+ " of type " + pds[i].getPropertyType().getName());
				}
			}

			Vector preferences;
			// The browser's Accept-Language value is turned into an ordered Vector of preferences,
			// and getTemplate uses it to pick a localized template.
			String acceptLanguage = request
					.getProperty("cgi.http_accept_language");
			preferences = LanguagePreference
					.getAcceptLanguagePreferences(acceptLanguage);

			if (VERBOSE) {
				System.out.println("acceptLanguage -> " + acceptLanguage);
				System.out.println("preferences -> " + preferences);
				for (int i = 0; i < preferences.size(); i++) {
					System.out.println("preferences[i] -> "
							+ preferences.elementAt(i));
				}
			}

			// writting the template
			try {
				OutputStream out = response.getOutputStream();
				try {
					// The processor passes itself, so the template runs against this context
					// object and context action; any failure is wrapped in a WTException.
					getTemplate(preferences).process(out, this);
				} catch (Exception e) {
					System.out.println("Exception: " + e);
					throw new WTException(e);
				}
			} catch (IOException e) {
				System.out.println("Exception: " + e);
				throw new WTException(e);
			}

		} catch (WTException e) {
			Object[] args = { e.getLocalizedMessage() };
			System.out.println(WTMessage.getLocalizedMessage(
					"wt.enterprise.enterpriseResource", enterpriseResource.RETRIEVING_OBJECT, args));
			// Every WTException from this block is logged with the RETRIEVING_OBJECT message and
			// wrapped once more before it leaves the method.
			throw new WTException(e);
		}
	}

	/**
	 * Maps the context action to a template type: "ProductInstances" gives
	 * "ProductInstancesTable", "ALLINSTANCES" gives "AllProductInstancesTable" and "Allocate"
	 * gives "AllocateTable". Any other action leaves the type as an empty string. The factory
	 * looks up the template by context object and type, and init loads it for the given language
	 * preferences.
	 */
	public HTMLTemplate getTemplate(Vector preferences) throws WTException {
		Object theObject = null;
		String label = "";
		String templateType = "";
		if (getContextAction().equals("ProductInstances")) {
			templateType = "ProductInstancesTable";
		}
		if (getContextAction().equals("ALLINSTANCES")) {
			templateType = "AllProductInstancesTable";
		}
		if (getContextAction().equals("Allocate")) {
			templateType = "AllocateTable";
		}
		HTMLTemplate result = null;
		PartPropertiesTemplateFactory hf = null;
		try {
			hf = new PartPropertiesTemplateFactory();
			try {
				result = hf.getHTMLTemplate(getContextObj(), templateType);
			} catch (WTException e) {
				throw e;
			}

			if (VERBOSE) {
				System.out.println("  result -> " + result);
				// Debug mode on the template is only turned on together with verbose tracing.
				result.setDebug(true);
			}
			try {
				result.init(preferences);
			} catch (WTException e) {
				throw e;
			}
			if (VERBOSE) {
				System.out.println("  about to return an HTMLTemplate...");
			}
		} catch (WTException e) {
			throw e;
		}

		return result;
	}

	/**
	 * Static and independent of request state: it resolves the reference string itself. Instances
	 * are queried only for a WTProductConfiguration or a WTPart; for any other object qr stays
	 * null and an empty Group is returned. A WTException raised anywhere in the lookup or loop is
	 * caught, so the caller receives the Group holding the rows that were added before the
	 * failure.
	 */
	public static Group getProductInstances(String referenceString)
			throws WTException {

		Group productInstances = new Group();
		QueryResult qr = null;

		ObjectReference objectReference = null;
		try {
			objectReference = (ObjectReference) new ReferenceFactory()
					.getReference(referenceString);
			Persistable persistable = objectReference.getObject();

			if (persistable instanceof WTProductConfiguration) {
				qr = ConfigurationHelper.service
						.getAllInstances((WTProductConfiguration) persistable);
			}
			if (persistable instanceof WTPart) {
				qr = ConfigurationHelper.service
						.getAllInstances((ConfigurationManageable) persistable);
			}

			// Collation keys on serialNumber for the context locale sort the rows as text, not as
			// numbers; for example "SN-10" comes before "SN-9" because '1' sorts before '9'.
			Locale locale = WTContext.getContext()
					.getLocale();
			QueryCollationKeyFactory queryCollationKeyFactory = new QueryCollationKeyFactory(
					locale, "serialNumber");

			SortedEnumeration sortedEnum = null;
			if (qr != null) {
				sortedEnum = new SortedEnumeration(qr
						.getEnumeration(), queryCollationKeyFactory);
			}
			if (sortedEnum != null && sortedEnum.size() > 0) {

				while (sortedEnum.hasMoreElements()) {
					WTProductInstance2 thisInstance = (WTProductInstance2) sortedEnum.nextElement();
					if (thisInstance instanceof WTProductInstance2) {
						WTProductConfiguration thisConfig = (WTProductConfiguration) thisInstance
								.getConfiguration();
						// Each Element carries class, serialNumber, version, containerName,
						// configurationName and incorporated; productName is added only when one
						// can be found.
						Element productInstance = new Element();
						productInstance.addAtt(new Att("class", thisInstance
								.getClass().getName()));
						productInstance.addAtt(new Att("serialNumber",
								((WTProductInstance2) thisInstance)
										.getSerialNumber()));
						productInstance
								.addAtt(new Att("version", thisInstance
										.getVersionIdentifier().getValue()));
						productInstance.addAtt(new Att("containerName",
								thisInstance.getContainerName()));

						productInstance.addAtt(new Att("configurationName",
								thisConfig.getIdentity()));

						WTPart product = null;
						// If the configured version cannot be resolved, or it is not a WTPart,
						// product stays null and the productName attribute is left out instead of
						// the row being dropped.
						try {
							Persistable configured = ConfigurationHelper.service
									.getConfiguredVersionOrMaster(thisConfig);
							if (configured instanceof WTPart)
								product = (WTPart) configured;
						} catch (WTException e) {
						}
						;
						if (product != null)
							productInstance.addAtt(new Att("productName",
									product.getIdentity()));

						productInstance.addAtt(new Att("incorporated",
								((WTProductInstance2) thisInstance)
										.getIncorporatedAsString()));

						productInstances.addElement(productInstance);
					}
				}
			}
		} catch (WTException e) {
		}

		return productInstances;
	}

	/**
	 * Chooses the query from the context action. "ProductInstances" queries a configuration or a
	 * WTPart, and "ALLINSTANCES" queries all instances of a WTPartMaster. Any other action, such
	 * as "Allocate", leaves qr null, so only the header and the no-items row are written. The
	 * locale argument drives sort order, column labels and messages.
	 */
	public void productInstancesTable(Properties properties, Locale locale,
			OutputStream outstream) throws WTException {
		if (VERBOSE) {
			System.out.println("Entering " + "productInstancesTable()...");
		}
		// The check is made once here and reused for the header style and the empty-row column
		// count; printTableRow checks it again for each row.
		boolean PDMLinkInstalled = PDMLinkIsInstalled();
		QueryResult qr = null;
		Persistable persistable = (Persistable) getContextObj();
		if (getContextAction().equals("ProductInstances")) {
			if (persistable instanceof WTProductConfiguration) {
				qr = ConfigurationHelper.service
						.getAllInstances((WTProductConfiguration) persistable);
			}
			if (persistable instanceof WTPart) {
				qr = ConfigurationHelper.service
						.getAllInstances((ConfigurationManageable) persistable);
			}
		}
		if (getContextAction().equals("ALLINSTANCES")) {
			WTPartMaster part = (WTPartMaster) persistable;
			qr = ConfigurationHelper.service.getAllInstances(part);
		}
		QueryCollationKeyFactory queryCollationKeyFactory = new QueryCollationKeyFactory(
				locale, "serialNumber");
		SortedEnumeration sortedEnum = null;
		if (qr != null) {
			sortedEnum = new SortedEnumeration(qr.getEnumeration(),
					queryCollationKeyFactory);
		}
		PrintWriter pw = getPrintWriter(outstream, locale);
		ResourceBundle messages = null;
		messages = ResourceBundle.getBundle(
				"wt.enterprise.enterpriseResource", locale);

		quantityFormat.applyPattern("########0.######");

		if (PDMLinkInstalled) {
			// Layout used when PDMLink is installed: the serial-number header spans two columns
			// (icon and link), followed by version, context, configuration, product and
			// incorporated, which makes seven columns in all.
			pw.println("<Table WIDTH=\"100%\" BORDER=0 CELLPADDING=3>");
			pw.println("<TR>");
			pw.println("<TD class=\"tableTabNSel\" align=left COLSPAN=2>");
			pw.println(getDisplayName(WTProductInstanceMaster.class,
					"serialNumber", locale));
			pw.println("</TD>");

			pw.println("<TD class=\"tableTabNSel\">");
			pw.println(getDisplayName(WTProductInstance2.class, "versionInfo",
					locale));
			pw.println("</font></TD>");
			pw.println("<TD class=\"tableTabNSel\">");
			pw
					.println(WTMessage.getLocalizedMessage(
							"wt.enterprise.enterpriseResource", enterpriseResource.CONTEXT, null,
							locale));
			pw.println("</font></TD>");

			pw.println("<TD class=\"tableTabNSel\">");
			pw.println(getDisplayName(WTProductInstance2.class,
					"configurationName", locale));
			pw.println("</font></TD>");

			pw.println("<TD class=\"tableTabNSel\">");
			pw.println(getDisplayName(WTProductInstance2.class, "productName",
					locale));
			pw.println("</font></TD>");

			pw.println("<TD class=\"tableTabNSel\">");

			pw.println(getDisplayName(WTProductInstance2.class, "incorporated",
					locale));
			pw.println("</font></TD>");
			pw.println("</TR>");
		} else {
			// Layout used without PDMLink: the same columns but with no context column, which
			// makes six, and with colors taken from the t1 color keys.
			pw
					.println("<Table WIDTH=\"97%\" BORDER=0 CELLPADDING=2 CELLSPACING=2 ALIGN=CENTER>");
			// Need to set the column headers
			pw.println("<THEAD>");
			pw.println("<TR" + " BGCOLOR= \"" + getWCColor("t1-bg-col-head")
					+ "\">");
			pw.println("<TH align=left COLSPAN=2>" + "<font color=\""
					+ getWCColor("t1-f-col-head") + "\">");
			pw.println(getDisplayName(WTProductInstanceMaster.class,
					"serialNumber", locale));
			pw.println("</font></TH>");

			pw.println("<TH align=left>" + "<font color=\""
					+ getWCColor("t1-f-col-head") + "\">");
			pw.println(getDisplayName(WTProductInstance2.class, "versionInfo",
					locale));
			pw.println("</font></TH>");

			pw.println("<TH align=left>" + "<font color=\""
					+ getWCColor("t1-f-col-head") + "\">");
			pw.println(getDisplayName(WTProductInstance2.class,
					"configurationName", locale));
			pw.println("</font></TH>");

			pw.println("<TH align=left>" + "<font color=\""
					+ getWCColor("t1-f-col-head") + "\">");
			pw.println(getDisplayName(WTProductInstance2.class, "productName",
					locale));
			pw.println("</font></TH>");

			pw.println("<TH align=left>" + "<font color=\""
					+ getWCColor("t1-f-col-head") + "\">");
			pw.println(getDisplayName(WTProductInstance2.class, "incorporated",
					locale));
			pw.println("</font></TH>");
			pw.println("</TR>");
			pw.println("</THEAD>");
		}

		// Each instance is written as one row whose cells follow the header order above.
		if (sortedEnum != null && sortedEnum.size() > 0) {
			while (sortedEnum.hasMoreElements()) {
				WTProductInstance2 s = (WTProductInstance2) sortedEnum.nextElement();
				if (s instanceof WTProductInstance2) {
					printTableRow(s, pw, locale);
				}
			}
		} else {

			// The no-items cell spans the full table width, matching the header count: 2+1+1+1+1+1
			// = 7 with the context column and 6 without it.
			String numColumns = PDMLinkInstalled ? "7" : "6";
			StringBuffer tmpString = new StringBuffer();
			tmpString.append("<TR>");
			tmpString.append("<TD COLSPAN=");
			tmpString.append(numColumns);
			tmpString.append(" ALIGN=LEFT CLASS=tableRowSel>");
			tmpString.append("<IMG WIDTH=7 SRC=\"");
			// A spacer image, linked through the URL factory, indents the no-items text.
			tmpString.append(getState().getURLFactory().getHREF(
					"com/ptc/core/ui/images/sp.gif"));
			tmpString.append("\"><B>");
			// The text comes from the table resource bundle under NO_RESULTS_IN_TABLE, with "No
			// Items to Display" passed as the default.
			tmpString.append(BasicTemplateProcessor.getResourceString(
					"NO_RESULTS_IN_TABLE", locale,
					"wt.templateutil.table.tableResource",
					"No Items to Display"));
			tmpString.append("</B></TD></TR>");
			pw.println(tmpString.toString());
		}
		pw.println("</Table>");
		// The flush pushes the buffered table out to outstream before the method returns.
		pw.flush();
	}

	/**
	 * Writes one table row in the same column order and style as the header, so PDMLinkIsInstalled
	 * must answer the same here as in productInstancesTable.
	 */
	private void printTableRow(WTProductInstance2 productInstance,
			PrintWriter pw, Locale locale) {

		boolean PDMLinkInstalled = PDMLinkIsInstalled();

		if (PDMLinkInstalled) {
			pw.println("<TR class=\"tableRowSel\">");
		} else {
			pw.println("<TR bgcolor=\"" + getWCColor("t1-bg-evenrow") + "\">");
		}

		String objectIcon = "&nbsp;";
		try {
			// If the icon tag cannot be built, a non-breaking space keeps the cell in place.
			objectIcon = getObjectIconImgTag(productInstance);
		} catch (Exception e) {
			objectIcon = "&nbsp;";
		}

		WTProductConfiguration prodConfig = (WTProductConfiguration) productInstance
				.getConfiguration();

		pw.println("<TD WIDTH=3%>" + objectIcon + "</TD>");

		pw.println("<TD align=left>");
		pw.println(addLink(productInstance, locale));
		pw.println("</TD>");
		pw.println("<TD align=left>");
		pw.println(productInstance.getVersionIdentifier().getValue());
		pw.println("</TD>");

		if (PDMLinkInstalled) {
			pw.println("<TD align=left>");
			String containerName = "";
			try {
				// The container name is shown only when the user has READ access; if access is
				// denied or the check throws, the localized SECURED_INFORMATION text appears
				// instead.
				boolean allowAccess = AccessControlHelper.manager.hasAccess(
						productInstance, AccessPermission.READ);
				if (allowAccess)
					containerName = productInstance.getContainerName();
				else
					containerName = WTMessage.getLocalizedMessage(
							"wt.access.accessResource", accessResource.SECURED_INFORMATION,
							(java.lang.Object[]) null, locale);
			} catch (WTException e) {
				containerName = WTMessage.getLocalizedMessage(
						"wt.access.accessResource", accessResource.SECURED_INFORMATION,
						(java.lang.Object[]) null, locale);
			}
			pw.println(containerName);
			pw.println("</TD>");
		}
		pw.println("<TD align=left>");
		pw.println(addLink(prodConfig, locale));
		pw.println("</TD>");
		pw.println("<TD align=left>");

		// If the configured version cannot be resolved, product stays null and the cell holds only
		// a space.
		WTPart product = null;
		try {
			product = (WTPart) (ConfigurationHelper.service
					.getConfiguredVersionOrMaster(prodConfig));
		} catch (WTException e) {
		}
		;

		if (product != null) {
			if (PDMLinkInstalled) {
				// The pending-change icon is only drawn in the PDMLink layout, ahead of the
				// product link.
				pw.println(displayPendingChangeIndicator(product,
						"netmarkets/images/iconPendingChanges.gif", false));
			}
			pw.println(addLink(product, locale));
		} else {
			pw.println(" ");
		}

		pw.println("</TD>");

		pw.println("<TD align=left>");
		// A null incorporated value is written as a non-breaking space so the cell still renders.
		String incorpStr = productInstance.getIncorporatedAsString();
		if (incorpStr != null) {
			pw.println(incorpStr);
		} else
			pw.println("&nbsp;");
		pw.println("</TD>");

		pw.println("</TR>");
	}

	/**
	 * Builds an anchor to the ObjProps action of the URLTemplateAction, using an authenticated
	 * HREF that carries the object's reference string as oid. The label is the serial number for
	 * an instance. For a part or any other object it is the localized display identity, falling
	 * back to the identity. The label is HTML-encoded before it is placed in the link.
	 */
	private String addLink(wt.fc.WTObject wtObject, Locale locale) {
		String objectID = null;
		String labelStr = null;
		String additional_params = null;
		String trailObjId = HtmlUtil.createTrailObjId(wtObject);
		// An id attribute is added only when the trail object id is non-null and non-empty.
		if ((trailObjId == null) || (trailObjId.length() <= 0)) {
			additional_params = null;
		} else {
			additional_params = " id=\"" + trailObjId + "\"";
		}
		if (wtObject instanceof WTProductInstance2) {
			WTProductInstance2 instance = (WTProductInstance2) wtObject;
			labelStr = instance.getSerialNumber();
		} else if (wtObject instanceof WTPart) {
			WTPart part = (WTPart) wtObject;
			LocalizableMessage displayIdentity = part.getDisplayIdentity();
			if (displayIdentity != null) {
				labelStr = displayIdentity.getLocalizedMessage(locale);
			} else {
				displayIdentity = wtObject.getDisplayIdentity();
				if (displayIdentity != null) {
					labelStr = displayIdentity.getLocalizedMessage(locale);
				} else {
					labelStr = wtObject.getIdentity();
				}
			}
		} else {
			LocalizableMessage displayIdentity = wtObject.getDisplayIdentity();
			if (displayIdentity != null) {
				labelStr = displayIdentity.getLocalizedMessage(locale);
			} else {
				labelStr = wtObject.getIdentity();
			}
		}
		// A product configuration is always labeled by its configuration name, which replaces the
		// label chosen above.
		if (wtObject instanceof wt.part.WTProductConfiguration) {
			labelStr = ((wt.part.WTProductConfiguration) wtObject)
					.getConfigurationName();
		}
		try {
			HashMap paramHash = new HashMap();
			paramHash.put("action", "ObjProps");
			paramHash.put("oid",
					new wt.fc.ReferenceFactory().getReferenceString(wtObject));
			objectID = GatewayServletHelper.buildAuthenticatedHREF(
					getState().getURLFactory(),
					"wt.enterprise.URLProcessor", "URLTemplateAction",
					paramHash);
		} catch (WTException e) {
		}
		return HtmlUtil.createLink(objectID, additional_params,
				HTMLEncoder.encodeAndFormatForHTMLContent(labelStr));
	}
}
