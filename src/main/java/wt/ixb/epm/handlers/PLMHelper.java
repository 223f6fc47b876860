package wt.ixb.epm.handlers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import wt.epm.EPMAuthoringAppType;
import wt.epm.EPMDocument;
import wt.epm.query.Query;
import wt.epm.query.QueryException;
import wt.epm.structure.EPMMemberLink;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMResource;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.EPMWorkspace;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.identity.IdentityFactory;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.EPMImportContextData;
import wt.ixb.publicforapps.contextData.ImportContextData;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

/**
 * PLM specific helper methods for the PLM importer framework
 */
public class PLMHelper {

	private static final EPMLogger logger = EPMLogger.getLogger(PLMHelper.class);
	private static boolean VERBOSE = false;

	//IXB parameters
	private static String DEFAULT_HETEROGENEOUS_AUTH_APP = "WINDCHILL";

	// wt.properties properties
	protected static final String ASSEMBLY_TYPE = "wt.ixb.import.plms.assemblySoftType";
	protected static final String CADMODULE_TYPE = "wt.ixb.import.plms.cadModuleSoftType";

	private static String assemblyType;

	static {
		// Any failure while reading properties aborts class initialization, so PLMHelper cannot be
		// used at all afterwards.
		try {
			final WTProperties prop = WTProperties.getLocalProperties();
			VERBOSE = prop.getProperty("wt.ixb.handlers.debug", false);
			assemblyType = prop.getProperty(ASSEMBLY_TYPE);
		}
		catch (Throwable e) {
			System.err.println("PLMHelper : Error reading " + "wt.ixb.handlers.debug" + "/" + ASSEMBLY_TYPE + " properties");
			e.printStackTrace(System.err);
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Returns all WCU entries indexed by name, and their corresponding
	 * wt.epm.structure.EPMMemberLink link objects.
	 *
	 * @param doc
	 * @throws QueryException
	 */
	public static Map<String, EPMMemberLink> getMemberLinks(EPMDocument doc) throws QueryException {

		final String linkQuery =
				"select link" +
				" from wt.epm.structure.EPMMemberLink link " +
				" where link.aid=" + PersistenceHelper.getObjectIdentifier(doc).getId();
		final Query query = new Query(linkQuery);
		final List<EPMMemberLink> linkList = (List) query.executeList("link");
		// ConcurrentHashMap rejects null keys, so links without a name must be skipped. When
		// several links share a name, the last one returned wins; validateComponentNames reports
		// such duplicates.
		Map<String, EPMMemberLink> links = new ConcurrentHashMap<String, EPMMemberLink>(linkList.size());
		for (EPMMemberLink link : linkList)
			if (link.getName() != null) //surprisingly it can be null in some places
				links.put(link.getName(), link);
		return links;
	}

	public static void validateComponentNames(Collection<EPMDocument> objs) throws WTException {
		final Map<ObjectIdentifier, Persistable> oids = EPMHelper.indexById(objs);
		// This trace-only dump costs an extra query over all links of the documents. It runs only
		// when trace logging is on and does not affect validation.
		if (logger.isTraceEnabled()) {
			final Query query = new Query("select link.aid, link.name, link.bid, link.id from wt.epm.structure.EPMMemberLink link where link.aid in (:docs) " +
					"order by link.aid, link.name, link.bid, link.id ");
			query.setParam("docs", objs);
			final QueryResult result = query.execute();
			if (result.size() > 0) {
				logger.trace("validateComponentNames - " + result.size() + " links found for " + EPMLogHelper.toString(objs));
				logger.trace("[parent, name, child, link]");
				while (result.hasMoreElements()) {
					final Object[] values = (Object[]) result.nextElement();
					logger.trace(EPMLogHelper.toString(values));
				}
			}
		}

		// Groups links by parent and name and keeps only groups with more than one link, so each
		// row is one duplicated name under one parent. If there are no rows, the method returns
		// normally.
		final Query query = new Query("select link.aid, link.name, count(link) from wt.epm.structure.EPMMemberLink link where link.aid in (:docs) " +
				"group by link.aid, link.name having count(link) > 1");
		query.setParam("docs", objs);
		final QueryResult result = query.execute();
		if (result.size() > 0) {
			final Map<EPMDocument, List<String>> wcuNames = new HashMap<>(objs.size()); //keep each name once for doc
			while (result.hasMoreElements()) {
				final Object[] values = (Object[]) result.nextElement();
				final Number aid = (Number) values[0];
				final String name = (String) values[1];
				// Rebuilds the parent's identifier from the raw id column so the document can be
				// found in the index built from objs.
				final EPMDocument doc = (EPMDocument) oids.get(ObjectIdentifier.newObjectIdentifier(EPMDocument.class, aid.longValue()));
				List<String> names = wcuNames.get(doc);
				if (names == null) {
					names = new ArrayList<>();
					wcuNames.put(doc, names);
				}
				names.add(name);
			}
			final Collection<WTMessage> msgs = new ArrayList<WTMessage>(wcuNames.size());
			for (Map.Entry<EPMDocument, List<String>> e : wcuNames.entrySet()) {
				final String id;
				final String nms;
				// Message "323" takes a single name and "322" takes the bracketed list of names.
				// For example, names [A, B] become "[A, B]".
				if (e.getValue().size() == 1) { // No need to use array objects as values but String[] does not have toString()
					id = "323";
					nms = e.getValue().iterator().next();
				}
				else {
					id = "322";
					nms = Arrays.toString(e.getValue().toArray());
				}
				final Object[] args = new Object[] {IdentityFactory.getDisplayIdentity(e.getKey()), nms };
				final WTMessage msg = new WTMessage(
						EPMResource.class.getName(),
						id,
						args);
				msgs.add(msg);
			}
			final String message = ""; //this message is only needed to use the exception as it is a WTMessage[] array
			// Every document with duplicate names is reported in a single exception, one WTMessage
			// per document.
			throw new WTException(message, msgs.toArray());
		}
	}


	/**
	 * Returns true unless the authoring app type of the downloaded document is
	 * "wt.epm.EPMAuthoringAppType.WINDCHILL".
	 *
	 * @return Boolean
	 * @throws WTException
	 */
	public static boolean isHomogeneous(Importer importer) throws WTException {
		return !isHeterogeneous(importer);
	}


	public static boolean isHeterogeneous(Importer importer) throws WTException {


		// Windchill as authoring app -> Heterogeneous
		String appName = getAuthoringAppName(importer);
		// getAuthoringAppName maps a missing application to "WINDCHILL", so an import with no
		// authoring application counts as heterogeneous.
		return DEFAULT_HETEROGENEOUS_AUTH_APP.equals(appName);

	}

	/**
	 * Checks if there is a predecessor to the current version and its iteration of the PLM
	 * document.
	 *
	 * @param epmDocument Document that is being processed.
	 * @return false if PLM Document has a predecessor; true otherwise.
	 */
	public static boolean isNew(EPMDocument epmDocument) {

		final ObjectReference predecessor = epmDocument.getIterationInfo().getPredecessor();
		// A predecessor reference that exists but has no key is also treated as having no
		// predecessor.
		return predecessor == null || predecessor.getKey() == null;
	}



	/**
	 * Returns true unless the operation type is either
	 * "wt.ixb.publicforapps.contextdata.EPMImportContextdata.OperationType.CREATE_IN_PERSONAL_CONTEXT"
	 * or
	 * "wt.ixb.publicforapps.contextdata.EPMImportContextdata.OperationType.UPDATE_IN_PERSONAL_CONTEXT".
	 *
	 * @return Boolean
	 * @throws WTException
	 */
	public static boolean isPublicContext(Importer importer) throws WTException {

		return !isPersonalContext(importer);
	}


	/**
	 * Returns true if the operation type is either
	 * "wt.ixb.publicforapps.contextdata.EPMImportContextdata.OperationType.CREATE_IN_PERSONAL_CONTEXT"
	 * or
	 * "wt.ixb.publicforapps.contextdata.EPMImportContextdata.OperationType.UPDATE_IN_PERSONAL_CONTEXT".
	 *
	 * @return Boolean
	 * @throws WTException
	 */
	public static boolean isPersonalContext(Importer importer) throws WTException {

		// get current import context data
		EPMImportContextData context = getContext(importer);
		// getContext casts without checking, so a context that is not EPMImportContextData throws
		// ClassCastException here. isPLMImport checks the type first and returns false instead.
		EPMImportContextData.OperationType opType = context.getOperationType();

		return EPMImportContextData.OperationType.CREATE_IN_PERSONAL_CONTEXT.equals(opType)
				|| EPMImportContextData.OperationType.UPDATE_IN_PERSONAL_CONTEXT.equals(opType);
	}


	/**
	 * Gets current EPM import context data.
	 *
	 * @param importer
	 * @return context
	 *
	 * @throws WTException
	 */
	private static EPMImportContextData getContext(Importer importer) throws WTException {

		// get current import context data
		ImportContextData contextData = importer.getContextData();

		// we should get EPMImportContextData subclass of ImportContextData
		return (EPMImportContextData)contextData;
	}


	/**
	 * Retrieves authoring app. type from context data.
	 *
	 * In case where the authoring app. is not available (null),
	 * "WINDCHILL" is returned.
	 *
	 * @param importer
	 * @return authoring app. name
	 * @throws WTException
	 */
	protected static String getAuthoringAppName(Importer importer) throws WTException {

		// get authoring application from context data
		EPMImportContextData contextData = getContext(importer);
		String authoringAppName = contextData.getAuthoringApplication();

		if(authoringAppName == null) {
			// by default, consider Windchill app.
			authoringAppName = "WINDCHILL";
		}

		return authoringAppName;
	}


	/**
	 * Retrieves EPMAuthoringAppType type from context data.
	 *
	 * In case where the authoring app. is not available (null),
	 * "wt.epm.EPMAuthoringAppType.WINDCHILL" is returned.
	 *
	 * @param importer
	 * @return authoring app. type
	 * @throws WTException
	 */
	public static EPMAuthoringAppType getAuthoringApplication(Importer importer) throws WTException {

		String appName = getAuthoringAppName(importer);
		// The name passed here is never null, because "WINDCHILL" stands in for a missing
		// application.
		EPMAuthoringAppType appType = EPMAuthoringAppType.toEPMAuthoringAppType(appName);
		return appType;
	}

	public static EPMWorkspace getWorkspace(Importer importer) throws WTException {
		final EPMWorkspace workspace = getContext(importer).getWorkspace();
		// Logging only: a null workspace is returned to the caller unchanged.
		if(workspace == null)
			logger.debug("getWorkspace: null");
		else
			logger.debug("getWorkspace: Name=" + workspace.getName() + ", " + workspace.getPrincipalReference() + ", " + PersistenceHelper.getObjectIdentifier(workspace));
		return workspace;
	}

	public static boolean isPLMImport(Importer importer) throws WTException {

		// Any other context type, or any other operation type, makes this false.
		final ImportContextData context = importer.getContextData();
		// Only CREATE_IN_PUBLIC_CONTEXT, CREATE_IN_PERSONAL_CONTEXT, UPDATE_IN_PERSONAL_CONTEXT, UPDATE_IN_PUBLIC_CONTEXT are valid
		if (context instanceof EPMImportContextData) {
			final EPMImportContextData contextData = (EPMImportContextData) context;
			final EPMImportContextData.OperationType operationType = contextData.getOperationType();
			return EPMImportContextData.OperationType.CREATE_IN_PUBLIC_CONTEXT.equals(operationType)
					|| EPMImportContextData.OperationType.UPDATE_IN_PUBLIC_CONTEXT.equals(operationType)
					|| EPMImportContextData.OperationType.CREATE_IN_PERSONAL_CONTEXT.equals(operationType)
					|| EPMImportContextData.OperationType.UPDATE_IN_PERSONAL_CONTEXT.equals(operationType);
		}
		return false;
	}

	public static IxbElement updateAuthoringApplication(IxbElement de, Importer importer) throws WTException {
		final String authoringApplication = de.getValue("authoringApplication");
		final String autAppName = getAuthoringAppName(importer);
		// autAppName is never null, so the comparison is safe even when the element has no
		// authoringApplication value. The element is changed in place and the same instance is
		// returned.
		if (!autAppName.equals(authoringApplication)) {
			de.setValue("authoringApplication", autAppName);
			logger.debug("updateAuthoringApplication: Changed from " + authoringApplication + " to " + autAppName);
		}
		return de;
	}

	/**
	 * Retries reading the property when it was absent at class load. Read errors are ignored here
	 * and surface as the "not configured" exception.
	 */
	public static String getAssemblyType() throws WTException {
		try {
			if (assemblyType == null) {
				final WTProperties prop =  WTProperties.getLocalProperties();
				assemblyType = prop.getProperty(ASSEMBLY_TYPE);
			}
		}
		catch (Exception e) {
			//do nothing
		}
		if (assemblyType == null)
			throw new WTException("Design assembly type is not configured correctly");
		return assemblyType;
	}

	public static boolean isVerbose() {
		return VERBOSE;
	}
}
