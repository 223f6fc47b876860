/*
 * Imports business objects described by IXB XML documents: it first checks each document for
 * conflicts, then hands it to the element import handler chosen by its root tag and DTD. Documents
 * queued through doImport or doPreview are held in impList, ordered by handler import priority and
 * additional priority, and are processed by finalizeImport or finalizePreview. Repositories and
 * jar files go through importRepository or processRepository instead, and importIxbDocuments
 * groups their documents by tag and action into batches of getBatchSize. Repository imports run in
 * one Transaction that is committed only on success, while repository previews always roll back.
 * Shared state includes the conflict set, the synchronized counters, the old-to-new id table (live
 * only during a run) and per-thread ThreadedImporterData, and content may be imported by worker
 * threads fed through a queue.
 */
package wt.ixb.publicforapps;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.transform.stream.StreamSource;

import wt.content.ApplicationData;
import wt.content.ContentServerHelper;
import wt.content.Streamed;
import wt.events.KeyedEvent;
import wt.events.summary.ImportSummaryEvent;
import wt.facade.ixb.ImportEvent;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.facade.ixb.staging.IxbArtifactIXStatus;
import wt.facade.ixb.staging.IxbArtifactType;
import wt.facade.ixb.staging.IxbReadRepository;
import wt.facade.ixb.tag.DefaultIxTag;
import wt.facade.ixb.tag.IxTagRepository;
import wt.facade.ixb.tag.IxTagType;
import wt.facade.ixb.tag.IxTaggable;
import wt.fc.BinaryLink;
import wt.fc.Link;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.archive.Archiveable;
import wt.fc.collections.WTHashSet;
import wt.fedInfra.mapping.MappingHelper;
import wt.fedInfra.mapping.MappingProcessor;
import wt.identity.IdentityFactory;
import wt.inf.container.ContainerSpec;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.actor.actions.IxbActionsHelper;
import wt.ixb.archive.ArchiveHelper;
import wt.ixb.clientAccess.ExportImportFormatType;
import wt.ixb.clientAccess.IXBExpImpStatus;
import wt.ixb.clientAccess.IXBJarReader;
import wt.ixb.clientAccess.IxbJarRepository;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.conflictFramework.conflictResolution.IXConflictHelper;
import wt.ixb.impl.doc.IxbDomDocument;
import wt.ixb.logging.ImportObject;
import wt.ixb.logging.IxLoggingIfc;
import wt.ixb.logging.LoggableConflict;
import wt.ixb.logging.LoggableMapping;
import wt.ixb.logging.LoggingIfc;
import wt.ixb.parallelImport.ImportConfigrator;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.ixb.publicforapps.contextData.ImportContextData;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.imp.ExistObjConflictSet;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.ixb.publicforhandlers.imp.IXBImpConflictSet;
import wt.ixb.publicforhandlers.imp.IXBImpMultiThreadedExceptionHolder;
import wt.ixb.publicforhandlers.ixbResource;
import wt.method.MethodContext;
import wt.notify.Notifiable;
import wt.org.OrganizationServicesHelper;
import wt.org.WTOrganization;
import wt.pom.Transaction;
import wt.pom.concurrent.ExecutorServiceFactory;
import wt.preference.MultiValuedPreferenceInstance;
import wt.series.MultilevelSeries;
import wt.series.Series;
import wt.services.ManagerServiceFactory;
import wt.util.Cache;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;
import wt.vc.VersionIdentifier;

/**
 * Imports business objects from IXB documents and repositories.
 */
public class Importer extends ExpImporter <ImportContextData>{
    /**
     * Shared by all Importer instances; named sub-loggers such as "Mapping", "ImportObject",
     * "ImportLink", "Success" and "Conflict" are obtained from it with getLogger.
     */
    static IxLoggingIfc logger = LogHelper.getLogger(Importer.class);
	private static final String RESOURCE = "wt.ixb.publicforapps.publicforappsResource";
	private static final String CLASSNAME = Importer.class.getName();
	protected static final String		 CONFLICT_RESOURCE 		= "wt.ixb.publicforhandlers.imp.IXBImpConflictRB";
	public static final String IXB_RESOURCE = "wt.ixb.publicforhandlers.ixbResource";

    /**
     * Tags read by initialize from the container mapping file: each container element pairs a
     * source-container path with a target-container path.
     */
    public static final String   XML_TAG_CONTAINER          = "container";
    public static final String   XML_TAG_SOURCE_CONTAINER   = "source-container";
    public static final String   XML_TAG_TARGET_CONTAINER   = "target-container";

    /**
     * Key used by insertObjectInHashtable for documents without objectContainerPath, because a
     * Hashtable rejects null keys.
     */
    private static final String NO_CONTAINER = "NO_CONTAINER";
    private static final String FILE_NAME_CONNECT_CHAR = "_";

    /**
     * Default target container given to the constructor; its id is computed once in initialize and
     * returned by getTargetContainerId.
     */
    private WTContainerRef targetContainer = null;
    private String targetContainerId = null;
    /**
     * Maps source container paths to target WTContainerRefs; rebuilt by initialize from the
     * container mapping file and empty when no file is given.
     */
    private Hashtable htContainerMapping = null;

    /**
     * Counts the documents handled in the current phase; each phase resets it, and progress is
     * logged whenever it reaches a multiple of 10.
     */
    private long countFilesImported = 0;

    /**
     * Per-run outcome counters, changed only through the synchronized increaseCountOf... methods
     * so that worker threads can update them; they are reported at the end of doRealImport and
     * importRepository.
     */
    private        long                    countOfNewObjects        = 0;
    private        long                    countOfOldObjects        = 0;
    private        long                    countOfUpdatedObjects    = 0;
    private        long                    countOfIgnoredObjects    = 0;
    private        long                  countOfCheckedOutObjects = 0;

    /**
     * Created in initialize with the override-conflicts flag; collects conflicts from every check
     * and decides in doBatchImport whether a batch may be imported.
     */
    public IXBImpConflictSet generalConflictSet                = null;

    /**
     * Created only when more than one import thread is configured; finalizeImportExceptionCheck
     * rethrows the exception it holds.
     */
    public IXBImpMultiThreadedExceptionHolder multiThreadedException = null;

    public ExistObjConflictSet existingObjectsConflictSet = new ExistObjConflictSet();

	/**
	 * Supplies the content streams, the format type, the import status and the log message sink
	 * for this importer.
	 */
	private ApplicationImportHandler applicationImportHandler;

	/**
	 * Documents to import, nested by import priority and additional import priority.
	 */
	private Vector impList = new Vector();

    private boolean validate = false; // flag indicates whether XML files should be validated
    /**
     * Action written into each document's actionInfo/action by prepareDocForImport when no XSL
     * policy is applied; initialize sets it to "PickExistingObject" when none is given.
     */
    private String actorName = null;
    /**
     * Built from xslPolicyFileName in initializeMappingandPolicy and used by prepareDocForImport
     * when tuning is enabled; doCleaning drops it unless this is a jar-in-jar import.
     */
    private StreamSource xslPolicyFile = null;
    private String xslPolicyFileName = null;
    /**
     * Set only by the first constructor and reported by shouldPerformConflictResolution.
     */
    private boolean performConflictResolution = false;
    private String clientJarFileName = "JAR FILE";
    private static final int SMALL_JAR_SIZE = 6291456; // 6 MB
    /**
     * System id of the most recently parsed document; getImportHandler looks up handlers with it
     * first and falls back to the configured dtd.
     */
    private String dtdFromXML = null;

    /**
     * Property that overrides CACHE_SIZE in the static block; because the cache below is an
     * instance field, it is created after the static block and so uses the configured size.
     */
    private static final String MASTER_UFID_MASTERED_CACHE_SIZE_KEY_NAME = "wt.ixb.masterUfidMasteredCacheSize";
    private static final String SOURCE_VALUE = "source_value";
    private static final String MAPPED_VALUE = "mapped_value";
    private static int CACHE_SIZE = 100;
    /**
     * Bounded cache from master ufid to Mastered object, filled by cacheTheMaster and read by
     * getCachedMaster and getCachedMasterContainerRef.
     */
    private Cache masterUfidMasteredCache = new Cache(CACHE_SIZE);
    /**
     * Read from the import.detailedStatus property in initialize; when false, addDetailedStatus
     * does nothing.
     */
    private boolean detailedStatus = false;
    /**
     * Shared table handed to the XML handler, IxbHelper parsing and external tuning, so every
     * document parsed by this importer uses the same instance.
     */
    private Map<String, Object> table = new HashMap<>();

    // Federation mapping related
    private Map<String, HashSet<Object>> mappingInfoCache = new HashMap<>();
    /**
     * Built by setMappingforLastknownRepository and filled by addMappingToProcessor; the
     * common-attribute preview wraps elements with it.
     */
    private MappingProcessor processor = null;

    /**
     * holds the newly created objects to emit the Import Event
     */
    private WTHashSet newlyCreatedObjects = new WTHashSet();

    /**
     * holds the updated objects
     */
    private WTHashSet updatedObjects = new WTHashSet();

    /**
     * holds the skipped objects
     */
    private WTHashSet skippedObjects = new WTHashSet();

    /**
     * Concurrent map of per-key lock objects returned by getMasterKeyForSync.
     */
    private Map<String, Object> syncMap = new ConcurrentHashMap<>();

    /**
     * Maps old ids of imported objects to their new ids.
     */
    private Hashtable htModifiedObjects = new Hashtable();

    /**
     * Ufids of objects which are ignored on import
     */
    private Vector vIgnoredObjects = new Vector();

    /**
     * Link objects which could not be created yet
     */
    private Vector vNotCreateLinkObjects = new Vector();

    /**
     * Read from wt.load.oneTransactionBlock; when false, doRealImport runs without starting,
     * committing or rolling back its own transaction.
     */
    private static boolean ONE_TRANSACTION = true;

    /**
     * Maximum import threads; the static block forces values of zero or less to 1, and a value
     * above 1 makes initialize create the multi-threaded exception holder.
     */
    private static int    numThreads = 1;
    /**
     * Guidance for how many objects one thread should take; getThreadsRequired divides by it, so
     * the static block keeps it at least 1.
     */
    private static int    numObjPerThread = 1;
    /**
     * Base batch size; getBatchSize divides it by 100 for JAXB formats.
     */
    public static int     IMPORT_BATCH_SIZE = 10000;
	/**
	 * Number of document names in the repository passed to importRepository.
	 */
	private int		noOfobjectsToImport=0;

	/**
	 * Content file names recorded by addContentFilesImported and flushed as PROCESSED by
	 * setStatusForContentFiles.
	 */
	List<String> contentFileNames = new ArrayList<String>();

	public int getNoOfobjectsToImport() {
		return noOfobjectsToImport;
	}

    /**
     * One ThreadedImporterData per thread that has called getCurrentThreadedImporterData; the
     * per-object lifecycle flags and the container caches live there.
     */
    private Hashtable<Thread, ThreadedImporterData> htThreadToThreadedImporter = new Hashtable<>() ;

	/**
	 * Turned on by setMappingforLastknownRepository only for the PACKAGE application context;
	 * makes prepareDocForImport wrap documents for mapping.
	 */
	private boolean needMapping = false;
	/**
	 * Set when the actor name is "FederatePreview"; importRepository then rolls back instead of
	 * committing.
	 */
	private boolean previewOnly = false;
	/**
	 * Set from the previewOnly argument of the constructor that takes it, independently of
	 * previewOnly above.
	 */
	private boolean lightpreview = false;
	private boolean needContextMapping = false;
	private Logger mappingLogger = null;
	/**
	 * All containers found while gathering mappings; getAllContainers reuses it instead of
	 * querying again.
	 */
	private Set<WTContainerRef> containers = null;

    /**
     * Executor running the content importer workers; created in initializeContentImporter and shut
     * down in finalizeContentImporter.
     */
    private ExecutorService execService = null;

    /**
     * Live workers; finalizeContentImporter signals them and then clears this list.
     */
    private Vector<ContentImporter> contentImporter = new Vector<ContentImporter>();

	/**
	 * Unbounded queue shared by all content importer workers; it stays null until
	 * initializeContentImporter runs with an application context.
	 */
	private LinkedBlockingQueue<ImportContentInfo> contentImportqueue;

	/**
	 * Created with one count per worker; finalizeContentImporter waits on it before shutting the
	 * executor down.
	 */
	private CountDownLatch contentImportLatch;

	private ImportExecutor importExecutor;

	/**
	 * Worker count read from wt.ixb.import.maxContentImporterThreads, kept at least 1.
	 */
	private static int noOfContentImporterThreads = 1;

	/**
	 * Becomes true in initializeContentImporter when an application context is set, and then gates
	 * the whole parallel content path.
	 */
	private boolean useParallelContentImport = false;

	/**
	 * Verification counts per localized type, filled by increaseBusinessObjectTypeCount only when
	 * verification data collection is enabled.
	 */
	private Map<String, Long> countBusinessObjectsByType = new HashMap<>();
	private long countContentFiles = 0l;
	private long countBusinessObjects = 0l;

	/**
	 * Created lazily by setOldNewObject; null until the first call.
	 */
	private Map<String, ObjectReference> oldNewMap;

    static {
        // Reads the tuning properties once per class load; any failure here becomes an
        // ExceptionInInitializerError, so the class cannot be used.
        try {
            WTProperties localProperties = WTProperties.getLocalProperties();

            ONE_TRANSACTION = localProperties.getProperty("wt.load.oneTransactionBlock", true);

            CACHE_SIZE = IxbHndHelper.getIxbProperty(MASTER_UFID_MASTERED_CACHE_SIZE_KEY_NAME, CACHE_SIZE);

            numThreads = localProperties.getProperty("wt.ixb.import.maxThreads", 1);
            // Values of zero or less are replaced by 1, so a property of 0 still gives a
            // single-threaded import.
            if ( numThreads <= 0 ) {
                numThreads = 1;
            }

            numObjPerThread = localProperties.getProperty("wt.ixb.import.objPerThreadGuidance", 1);
            if ( numObjPerThread <= 0 ){
                numObjPerThread = 1;
            }
            int buffSize = localProperties.getProperty("wt.ixb.import.batchSize", 10000); // default when not configured
    // A configured batch size of 0 or less becomes 1, so getBatchSize never returns 0.
    if (buffSize <= 0) {
                IMPORT_BATCH_SIZE = 1;
            } else {
                IMPORT_BATCH_SIZE = buffSize;
            }
            noOfContentImporterThreads = localProperties.getProperty("wt.ixb.import.maxContentImporterThreads", 1);
            if ( noOfContentImporterThreads <= 0 ){
                noOfContentImporterThreads = 1;
            }
        }catch (Throwable ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

	/**
	 * Reports whether initializeContentImporter switched on parallel content import.
	 */
	public boolean isUseParallerContentImport() {
		return useParallelContentImport;
	}

	public LinkedBlockingQueue<ImportContentInfo> getContentImportqueue() {
		return contentImportqueue;
	}

	public boolean isIgnoreSignalPersistenceOf() throws WTException {
		return getContextData().isIgnoreSignalPersistenceOf();
	}

	public void setIgnoreSignalPersistenceOf(boolean ignoreSignalPersistenceOf) throws WTPropertyVetoException, WTException {
		getContextData().setIgnoreSignalPersistenceOf(ignoreSignalPersistenceOf);
	}

    public boolean isSkipCopyForwardIBAs () throws WTException {
        return getContextData().isSkipCopyForwardIBAs();
    }

    public void setSkipCopyForwardIBAs  (boolean skipCopyForwardIBAs) throws WTPropertyVetoException, WTException {
        getContextData().setSkipCopyForwardIBAs(skipCopyForwardIBAs);
    }

	/**
	 * Sets the deferred IBA import flag for the current thread.
	 */
	public void setDeferredIBAImport( boolean isDeferredIBAImport )
	{
		// Stored per thread, so each import thread keeps its own flag.
		getCurrentThreadedImporterData().setDeferredIBAImport( isDeferredIBAImport );
	}

	/**
	 * Returns the deferred IBA import flag of the current thread.
	 */
	public boolean isDeferredIBAImport()
	{
		return getCurrentThreadedImporterData().isDeferredIBAImport();
	}

	/**
	 * Id of the object that the calling thread is currently importing; it is the key for all
	 * per-object flags such as isMustImportLifeCycle.
	 */
	public String getCurrentObjId() {
		return getCurrentThreadedImporterData().getCurrentObjId();
	}

    public void setCurrentObjId(IxbElement document) throws WTException {
        // The id is derived from the element itself, so calls on different threads do not
        // overwrite each other's current object.
        String currObjectId = IxbHndHelper.findUniqueObjectId(document);
        getCurrentThreadedImporterData().setCurrentObjId(currObjectId);
    }


	public ImportExecutor getImportExecutor() {
		return importExecutor;
	}

	public void setImportExecutor(final ImportExecutor importExecutor) {
		this.importExecutor = importExecutor;
	}

	/**
	 * Parses the stream and inserts the document into the import list.
	 *
	 * @param stream
	 * @throws WTException
	 */

	public IxbDocument doImport (InputStream     stream)
																					throws WTException

	{

		// Tells the finish call whether this call started the log environment, so a nested call
		// does not end an outer one.
		boolean logEnvironmentStarted = false;
		IxbDocument doc = null;
		try {
			logEnvironmentStarted = LogHelper.startIxbLogEnvironment (applicationImportHandler);

			// Parses with the importer-wide validate flag and the context's recover-DTD-errors
			// setting, then queues the result through doImport(IxbDocument).
			doc = IxbHelper.newIxbDocument (stream, validate, getContextData().isRecoverDTDErrors());

			doc = doImport (doc);

		}
		catch (WTException ex) {
			// The stack trace is printed here and the exception is still rethrown to the caller.
			ex.printStackTrace();
			throw ex;
		}
		finally {

			LogHelper.finishIxbLogEnvironment (logEnvironmentStarted);
		}

		return doc;
    }

	/**
	 * This method inserts Elements into impList for further import processing
	 * @param doc
	 * @throws WTException
	 */

	public IxbDocument doImport(IxbDocument doc) throws WTException {
		// Queues the document under its own root tag and returns the document that was passed in,
		// not the tuned copy placed in impList.
		boolean logEnvironmentStarted = false;
		try {
			logEnvironmentStarted = LogHelper.startIxbLogEnvironment (applicationImportHandler);
			// Sets the DTD before queuing, because insertInListForImport chooses the handler
			// through getImportHandler, which looks it up first.
			dtdFromXML = getDTDFromXML(doc);
			insertInListForImport (doc, doc.getTag());

			// Example: after the 10th and 20th queued files a progress line is logged;
			// finalizeImport logs the final count when it is not a multiple of 10.
			countFilesImported++;
			if (countFilesImported%10 == 0) {
				LogHelper.userLog("43", Long.toString(countFilesImported), 50);
			}
		}
		finally {

			LogHelper.finishIxbLogEnvironment (logEnvironmentStarted);
		}
		return doc;
	}
	/**
	 * This method takes the complete file name for IXB xml file together with its IXB node tag name.
	 * It insert Elements into impList for further import processing
	 *
	 * @param filename
	 * @param rootNodeTag
	 * @throws WTException
	 */
    public IxbDocument doImport(String filename,String rootNodeTag)
																	throws WTException
	{
		// Unlike doImport(IxbDocument), this variant returns the tuned document, or null when the
		// tuner drops it or no handler matches, and does not count the file.
		IxbDocument doc = null;
	boolean logEnvironmentStarted = false;
		try {
			logEnvironmentStarted = LogHelper.startIxbLogEnvironment (applicationImportHandler);

			// Reads the file through the application handler, retrying without validation when
			// parsing fails.
			doc = getDocumentByFileName(filename);
			dtdFromXML =getDTDFromXML (doc);
		    doc = insertInListForImport(doc,rootNodeTag);
		}
		catch (WTException ex) {
			ex.printStackTrace();
			throw ex;
		}
		finally {

			LogHelper.finishIxbLogEnvironment (logEnvironmentStarted);
		}
		return doc;
	}

	/**
	 * Finalization of import operation <br>
	 * Real importing occurs actually on this stage <br>
	 *
	 * Depends on specified conflict resolution on this step
	 * errors can occur<br>
	 *
	 * If no errors occur - modification has been written into db.
	 * @throws WTException
	 */
public void finalizeImport()throws WTException{
	// Runs the queued documents in two passes: conflicts for all of them, then the real import;
	// the finally block always winds down content import and per-run state.
	boolean logEnvironmentStarted = false;
	// A fresh id table must exist before importing, because handlers record old-to-new ids in it
	// and getElementForEndOfLink reads them while link ends are resolved.
	htModifiedObjects = new Hashtable();

	try {
		logEnvironmentStarted = LogHelper.startIxbLogEnvironment (applicationImportHandler);

		//finally log number of files imported
		if (countFilesImported%10 != 0) {
			LogHelper.userLog("43", Long.toString(countFilesImported), 50);
		}
		// Conflicts for every document are checked and finalized before any document is imported.
		doCheckConflicts ();
		doRealImport();
	}
	finally {
		// Joins the content workers even when the import failed, so no worker thread is left
		// waiting on the queue.
		finalizeContentImporter();
		getContextData().clearUfids();
		IxbHndHelper.finishIxbLocalProperties();
		// Outside a finalize run getNewIdFromOldId returns null, because the table is dropped
		// here.
		htModifiedObjects = null;
		LogHelper.finishIxbLogEnvironment (logEnvironmentStarted);
	}
}
	@Override
    	public void logMessage(String type, String key, Object[] args) throws WTException
	{
		// Forwards to the application handler with the fixed export flag 200; the four-argument
		// overload lets callers choose the flag.
		applicationImportHandler.storeLogMessage(type,key,args,200);

	}
	/**
	 * Log the message
	 *
	 * @param type
	 * @param key
	 * @param args
	 * @param exportFlag
	 * @throws WTException
	 */
	@Override
	public void logMessage(String type,String key, Object[] args, int exportFlag)
			throws WTException
	{
		// Messages are stored by the application handler rather than written directly to a log.
		applicationImportHandler.storeLogMessage(type,key,args,exportFlag);

	}
	/**
	 * Constructor with handler - extended usage.
	 *
	 * @param aapplicationImportHandler
	 * @param targetContainer
	 * @param dtd - null if xml-document has valid dtd.
	 * @param xmlDocup -  xml import document
	 * @throws WTException
	 */
	Importer (ApplicationImportHandler aapplicationImportHandler,
			  WTContainerRef               targetContainer,
			  String                       dtd,
			  IxbElement				   xmlDocup,
			  Boolean 					   bValidate,
			  Boolean					   bPerformConflictResolution,
			  Boolean					   bOverrideConflicts)
																	 throws WTException
	{
		// The XML document goes to the base class under the operation name "import"; no container
		// mapping file or actor is given, so the actor defaults in initialize.
		super ("import", xmlDocup);
		// The value passed as bPerformConflictResolution becomes the override-conflicts flag of
		// the conflict set.
		initialize (aapplicationImportHandler, targetContainer, dtd, null,null, bValidate,bPerformConflictResolution);
		// Only Boolean.TRUE turns conflict resolution on; null or FALSE leaves it off.
		performConflictResolution = Boolean.TRUE.equals(bOverrideConflicts);
	}
	   Importer(ApplicationImportHandler applicationImportHandler,
              WTContainerRef targetContainer, String dtd, String xmlDocup,
              String containerMappingFile, String actorName,
              String xslActionsPolicyFileName, Boolean validate,
              Boolean overrideConflicts) throws WTException {
       super("import", xmlDocup);
       initializeMappingandPolicy(applicationImportHandler, targetContainer, dtd,
                                  xmlDocup, containerMappingFile, actorName,
                                  xslActionsPolicyFileName, validate,
                                  overrideConflicts);
   }

	   Importer(ApplicationImportHandler applicationImportHandler,
              WTContainerRef targetContainer, String dtd, String xmlDocup,
              String containerMappingFile, String actorName,
              String xslActionsPolicyFileName, Boolean validate,
              Boolean overrideConflicts, Boolean previewOnly) throws WTException {
       super("import", xmlDocup);
       // Must be set before initialization, because only this field records the preview request of
       // this constructor.
       lightpreview = previewOnly;
       initializeMappingandPolicy(applicationImportHandler, targetContainer, dtd,
                                  xmlDocup, containerMappingFile, actorName,
                                  xslActionsPolicyFileName, validate,
                                  overrideConflicts);
   }
	   Importer(ApplicationImportHandler applicationImportHandler,
              WTContainerRef targetContainer, String dtd, IxbElement xmlDocup,
              Boolean validate, Boolean overrideConflicts) throws WTException {
       // Same as the first constructor except that performConflictResolution stays false.
       super("import", xmlDocup);
       initialize(applicationImportHandler, targetContainer, dtd, null,null, validate,
                  overrideConflicts);
   }
	   private void initializeMappingandPolicy(ApplicationImportHandler applicationImportHandler,WTContainerRef targetContainer, String dtd, String xmlDocup,
             String xslActionsPolicyFileName, String containerMappingFile, String actorName,
             Boolean validate, Boolean overrideConflicts) throws WTException
   {
       // The "FederatePreview" actor makes a repository import roll back its transaction instead
       // of committing it.
       if("FederatePreview".equals(actorName)) {
          previewOnly = true;
       }
       // Without a policy file name, xslPolicyFile stays null and prepareDocForImport writes the
       // importer's actor into each document instead.
       if(xslActionsPolicyFileName != null){
           this.xslPolicyFileName = xslActionsPolicyFileName;
           this.xslPolicyFile = new StreamSource(xslActionsPolicyFileName);
           PP("Importer constructor - xslPolicyFile :" + xslActionsPolicyFileName);
       }
       initialize (applicationImportHandler, targetContainer, dtd,containerMappingFile, actorName, validate,overrideConflicts);
   }

//Federation related initialization
	public void setMappingforLastknownRepository() throws WTException
	{
		   // Only the PACKAGE application context turns mapping on; a mapping flag already set
		   // stays set.
		   if( IXApplicationContext.PACKAGE.equals(getContextData().getIXApplicationContext()))
		   {
		this.needMapping = true;
		   }
		if (isNeedMapping()) {
			String repository =
				getLastKnownRepositoryForMapping();
			// Without a last-known repository no mapping is looked up, but a processor is still
			// built from whatever mappingInfoCache already holds.
			if (repository != null) {

				// Collecting the cached type definitions into a set queries each distinct
				// definition only once.
				Set<String> typeDefinitions = new HashSet(IxbDocumentWrapper.definitionCache.values());
				// Stored in the field so getAllContainers can reuse the set; mapping lookups cost
				// one service call per type definition per container.
				containers = getAllContainersInSystem();
				for (String typeDefinition : typeDefinitions) {
					for (WTContainerRef container : containers) {
						Object processedObj =
							MappingHelper.service.getMapping(typeDefinition, repository,
															 container,
															 null);
						// Mappings are collected per type definition, and containers without a
						// mapping add nothing.
						if (processedObj != null) {
							HashSet cache =
								mappingInfoCache.get(typeDefinition);
							if (cache == null)
								cache = new HashSet<>();
							cache.add(processedObj);
							mappingInfoCache.put(typeDefinition, cache);
						}
					}

				}
			}
			// With context mapping the processor is not bound to a container; otherwise it is
			// bound to the target container's path.
			processor =
					needContextMapping ? new MappingProcessor() : new MappingProcessor(IxbHndHelper.getPathOfContainer(targetContainer));

			addMappingToProcessor(mappingInfoCache);
		}
	}

    public void addMappingToProcessor(Map<String, HashSet<Object>> mappingCache) throws WTException {
        // Iterates over a copy of the key set and registers every mapping entry with the
        // processor.
        Iterator it = new HashSet<>(mappingCache.keySet()).iterator();
        while (it.hasNext()) {
            String mappingTypeId = (String) it.next();
            Iterator keyIt = mappingCache.get(mappingTypeId).iterator();
            while (keyIt.hasNext()) {
                Object temp = keyIt.next();

                // Only set-valued entries are read, each element being a multi-valued preference
                // instance whose key and value form one mapping.
                if (temp instanceof Set) {
                    HashSet<MultiValuedPreferenceInstance> hashSet = (HashSet<MultiValuedPreferenceInstance>) temp;
                    Iterator<MultiValuedPreferenceInstance> artifacts = hashSet.iterator();
                    while (artifacts.hasNext()) {
                        MultiValuedPreferenceInstance mArt = artifacts.next();

                        String containerPath = null;

                        String targetValue = mArt.getValueValue();

                      // Mappings stored at a container level carry that container's path, so the
                      // processor can scope them to that container.
                      WTContainer wtc = mArt.getPreferenceInstance().getWTContainer();
                               if(wtc!= null)
                                containerPath =
                                        IxbHndHelper.getPathOfContainer(newWTContainerRef(wtc));

                        // The raw value is replaced by its access-checked form, which may be a
                        // container path or the "(Secured information)" placeholder.
                        targetValue =getMVPValue(mappingTypeId, mArt.getValueValue());
                        // Context mappings are registered without a container path, so they are
                        // not scoped to one container.
                        if( mappingTypeId.equals("FederationContextMapping"))
                        containerPath = null;

                        processor.addMapping(mArt.getValueKey(), targetValue, containerPath,
                                             mappingTypeId);
                    }
                }
            }
        }
    }
	   private String getMVPValue(String mappingType,String oId)
   throws WTException {
       // Starts from the raw id so that the value is returned unchanged when it is accessible and
       // no conversion applies.
       String returnValue = oId;
       boolean isAccesable = false;
       // Lifecycle, user and security-label mappings are always accessible, owning-organization
       // mappings need the organization to resolve, and every other type needs the value to
       // resolve to a persistable.
       if(mappingType.equals("FederationLifecycleMapping"))
               isAccesable = true;
       else  if(mappingType.equals("FederationUserMapping"))
                  isAccesable = true;
          else   if(mappingType.equals("FederationSecurityLabelMapping"))
               isAccesable = true;
          else if(mappingType.equals("FederationOwningOrgMapping"))
               isAccesable = checkOrgAccess(oId);
          else  isAccesable = hasAccess(oId);

           if (isAccesable) {
               // An accessible context mapping value is an object id; it is turned into that
               // container's path, or kept as it is when the lookup gives null.
               if(mappingType.equals("FederationContextMapping")){
                      WTContainer wtc = (WTContainer)IxbHndHelper.getPersistableObj(oId);
                      if(wtc != null)
                      returnValue =
                              IxbHndHelper.getPathOfContainer(newWTContainerRef(wtc));
               }

           } else {
               // Inaccessible values are masked, so the processor maps to this text rather than to
               // the real id.
               returnValue = "(Secured information)";
           }
       return returnValue;
   }
   private boolean checkOrgAccess(String oId){
       // Returns true only when an organization is found; lookup errors are printed and count as
       // no access.
       WTOrganization org = null;
       try {
           // Only the text before the first colon is used, so "abc:1" is looked up as "abc".
           org =
                   (WTOrganization)OrganizationServicesHelper.getPrincipalByOidORDN(oId.split(":")[0]);
       } catch (WTException e) {
           e.printStackTrace();
       }

       if( org == null){
           return false;
       } else{
           return true;
       }
   }
   private boolean hasAccess(String objectIdentifier) {
      Persistable persistable = null;
      try {

          // Any failure while resolving the id, not only a null result, is treated as no access.
          persistable = IxbHndHelper.getPersistableObj(objectIdentifier);

          if (persistable == null)
              return false;
          return true;
      } catch (Exception exception) {
          return false;
      }

  }

	   private void initialize (ApplicationImportHandler applicationImportHandler,WTContainerRef targetContainer, String dtd, String containerMappingFile,
                              String actorName, Boolean validate, Boolean overrideConflicts)

											   throws WTException
   {
       // Records the default target container; documents may still be redirected through the
       // container mapping built below.
       this.targetContainer = targetContainer;
       this.targetContainerId = IxbHndHelper.getContainerId(this.targetContainer);

       // A null actor falls back to "PickExistingObject", the same default used by previewElement.
       if (actorName == null) {
           this.actorName = "PickExistingObject";
       } else {
           this.actorName = actorName;
       }

       // A fresh mapping table is created on every initialize, so mappings from an earlier setup
       // do not carry over.
       htContainerMapping = new Hashtable();
       if (containerMappingFile != null) {
           try (FileInputStream containerMappingStream = new FileInputStream(containerMappingFile)) {
               IxbElement mappingDoc = IxbHelper.newIxbDocument(containerMappingStream, false);
               if (mappingDoc != null) {
                   Enumeration e1 = mappingDoc.getElements(XML_TAG_CONTAINER);
                   while (e1.hasMoreElements()) {
                       IxbElement containerElem = (IxbElement) e1.nextElement();
                       String sourceContainerPath = containerElem.getValue(XML_TAG_SOURCE_CONTAINER);
                       String targetContainerPath = containerElem.getValue(XML_TAG_TARGET_CONTAINER);
                       PP(" initialize - container mapping : " + sourceContainerPath + " into " + targetContainerPath);
                       // Entries that lack either path are skipped; the target path is resolved
                       // through the per-thread container cache.
                       if (sourceContainerPath != null && targetContainerPath != null) {
                           WTContainerRef targetCont = getContainerRefFromPath(targetContainerPath);
                           PP("initialize - ContainerRef :" +
                              targetCont);
                           htContainerMapping.put(sourceContainerPath, targetCont);
                       }
                   }
               }
               containerMappingStream.close();
           } catch (IOException excp) {
               // An unreadable mapping file is printed and ignored, leaving the mappings read up
               // to that point.
               excp.printStackTrace();
           }
       }
       // Continues with the settings shared by every constructor.
       initialize(applicationImportHandler, dtd, validate,
                  overrideConflicts);

   }

    public void initializeContentImporter() throws WTException {

        // Parallel content import is enabled only when an application context is set; without one
        // this method does nothing.
        if ( getContextData().getIXApplicationContext() != null ) {
            useParallelContentImport = true;
        }
        if (!useParallelContentImport) {
            return;
        }
				Collection c = new ArrayList();
				// One latch count per worker, so finalizeContentImporter's await returns once
				// every worker has counted down.
				contentImportLatch = new CountDownLatch( noOfContentImporterThreads );
        contentImportqueue = new LinkedBlockingQueue< ImportContentInfo >();
        // All workers share the same queue and latch and get a back-reference to this importer.
        for ( int i = 0; i < noOfContentImporterThreads; i++ ) {
            ContentImporter impContent = new ContentImporter(contentImportqueue,
																																							 contentImportLatch, this);
            contentImporter.add(impContent);
						c.add(impContent);
				}

        // The executor is sized to the number of workers so that each worker gets its own thread.
        ExecutorServiceFactory factory = ExecutorServiceFactory.getDefault();
        try {
            execService = factory.newExecutorService(c.size(), true);
        }
        catch(Exception ex) {
            throw new WTException(ex);
        }
        // Workers start consuming the queue as soon as they are submitted.
        ExecutorServiceFactory.submitAll(execService, c);
    }
	   private void initialize (ApplicationImportHandler applicationImportHandler,
	                              String dtd,
	                              Boolean validate,
	                              Boolean overrideConflicts)

								   throws WTException
	{
		// Every failure in this block goes to LogHelper.devExc, so the rest of the setup after a
		// failing step is skipped.
		try {
		  this.dtd               = dtd;
		  this.applicationImportHandler = applicationImportHandler;
        mappingLogger          = new Logger();
		// Get flag from parameter or properties.
		if (validate != null) {
			this.validate = validate;
		}
		else {
			this.validate = IxbHndHelper.getIxbProperty("import.parser.validate", false);
		}
		boolean flag = false; // flag to override conflict warning or base on import.overrideConflicts in properties
		if (overrideConflicts != null) {
			flag = overrideConflicts;
		}
		else {
			flag = IxbHndHelper.getIxbProperty("import.overrideConflicts", false);
		}
		// The conflict set is created here, so it exists before any conflict check or
		// finalizeCheckConflicts call.
		this.generalConflictSet = new IXBImpConflictSet(flag);
		// The holder exists only for multi-threaded imports; finalizeImportExceptionCheck treats a
		// null holder as no exception.
		if (numThreads > 1) {
			this.multiThreadedException = new IXBImpMultiThreadedExceptionHolder();
		}

        // Replaces any context data, so context settings must be applied after construction.
        expImpContextData = new ImportContextData();

		// Detailed per-object status entries are written only when this property is true.
		detailedStatus = IxbHndHelper.getIxbProperty("import.detailedStatus", false);

		// Publishes partial import to the current MethodContext, where other code can read it by
		// the key "wt.ixb.import.partialimport".
		if (expImpContextData.isPartialImport()){
			MethodContext.getContext().put("wt.ixb.import.partialimport", new Boolean(true));
		}
		} catch (Exception ex) {
			LogHelper.devExc (ex, "Importer constructor");
		}
	}

	/**
	 * Imports wt object from xml input stream.
	 * Depending on parameter docValidate validates xml document
	 *
	 * @param docStream			- xml document's stream
	 * @param docValidate	 	- if true document would be validated, false - no validation.
	 *
	 * @throws WTException
	 */

	public void doImport (InputStream     docStream,
						  boolean         docValidate)
																									  throws WTException
	{
		// Unlike the other stream variants, this one parses with the docValidate argument and does
		// not pass the recover-DTD-errors setting.
		PP("METHOD wt.ixb.publicforapps.Importer.doImport (InputStream docStream, boolean validate) IS DEPRICATED. It has no 'validate' parameter now; 'validate' parameter should be supplied once for the whole Importer");
		boolean logEnvironmentStarted = false;
		try {
			logEnvironmentStarted = LogHelper.startIxbLogEnvironment (applicationImportHandler);
			// Queues the parsed document through doImport(IxbDocument), which records its DTD and
			// counts it.
			doImport (IxbHelper.newIxbDocument (docStream, docValidate));
		}
		finally {
		LogHelper.finishIxbLogEnvironment (logEnvironmentStarted);
		}
	  }

	public void finishImport()throws WTException{
		// Clearing impList and the counter after finalizing lets the same importer queue and
		// import a new set of documents.
		finalizeImport();
		impList.clear();
		countFilesImported = 0;
	}

	public  void  importFiles (Vector<String> fileNames)throws WTException{

		    // Starts the log environment with the handler through its getter and finishes it only
		    // if this call started it.
		    boolean logEnvironmentStarted = LogHelper.startIxbLogEnvironment (getApplicationImportHandler());
			try {
		
				// Conflicts for all files are checked first, so every conflict is known before
				// anything is written.
				checkConflicts(fileNames);
		
				// During an archive restore the collected conflicts are processed between the two
				// passes.
				if(ArchiveHelper.isArchiveRestoreContext(this)) {
                    IXConflictHelper.processConflicts();
                }
		
				// Each file is opened and parsed a second time for the import pass.
				doRealImport(fileNames);
			} finally {
				LogHelper.finishIxbLogEnvironment (logEnvironmentStarted);
		}
	  	
	}
	
	
	private void checkConflicts (Vector<String> fileNames)
			throws WTException {
			PP("Checking conflicts for " + fileNames.size() + " XML files");
	        for (String fileName : fileNames) {
	            PP("Checking conflicts for " + fileName);
	       		 // A file that cannot be read or parsed is logged and skipped, and the check
	       		 // continues with the next file.
	       		 try (InputStream is = getApplicationImportHandler().getContentAsInputStream(fileName)) {
						 checkConflicts((IxbDocument) IxbHelper.newIxbDocument(is, validate, getContextData().isRecoverDTDErrors()));
	       	     } catch (WTException | IOException ee) {
	    	            logXMLFileProcessingError(fileName, ee);
	        	     }
	        }
	        PP("Finished checking conflicts");
	        // Finalizes conflicts once after the last file, so conflicts can be judged across all
	        // files.
	        finalizeCheckConflicts();
				
		}
	private void doRealImport(Vector<String> fileNames)throws WTException			
	{
		// The whole file list is imported in one transaction, which is committed after the last
		// file.
		Transaction transaction = new Transaction();
		try {
			transaction.start();
			PP("Started real import of " + fileNames.size() + " XML files");
					for(String fileName: fileNames) {
						PP("Importing " + fileName);
						try (InputStream is = getApplicationImportHandler().getContentAsInputStream(fileName)) {
							IxbDocument doc = (IxbDocument) IxbHelper.newIxbDocument(is, validate, getContextData().isRecoverDTDErrors());
							// Import failures of one file are caught below and logged, so the
							// remaining files are still imported and committed.
							importElement(doc);
						} catch (WTException | IOException ee) {
							logXMLFileProcessingError(fileName, ee);
						}
					}
			PP("Finished real import");

			transaction.commit();
			// Clearing the reference marks success, so the finally block rolls back only when an
			// exception escaped before the commit.
			transaction = null;
		}
		finally {
			if (transaction != null) {
				transaction.rollback();
			}
		}
	}

	public void doPreview (InputStream     stream)
																							  throws WTException
	{
		boolean logEnvironmentStarted = false;
		try {
			logEnvironmentStarted = LogHelper.startIxbLogEnvironment (applicationImportHandler);
			// Parses the stream and queues it for preview through doPreview(IxbDocument).
			doPreview (IxbHelper.newIxbDocument (stream, validate, getContextData().isRecoverDTDErrors()));
		}
		finally {
			LogHelper.finishIxbLogEnvironment (logEnvironmentStarted);
		}
	  }

	public void doPreview(IxbDocument doc) throws WTException	{

			boolean logEnvironmentStarted = false;
			try {
				logEnvironmentStarted = LogHelper.startIxbLogEnvironment (applicationImportHandler);
				// Mirrors doImport(IxbDocument): records the DTD, queues the document and counts
				// it.
				dtdFromXML = getDTDFromXML(doc);
				insertInListForImport (doc, doc.getTag());
				countFilesImported++;
				if (countFilesImported%10 == 0) {
					LogHelper.userLog("43", Long.toString(countFilesImported), 50);
				}
			}
			finally {

				LogHelper.finishIxbLogEnvironment (logEnvironmentStarted);
			}
		}

	public void doPreview(String filename,String rootNodeTag)
																				throws WTException
	{
		boolean logEnvironmentStarted = false;
		try {
			logEnvironmentStarted = LogHelper.startIxbLogEnvironment (applicationImportHandler);
			// Like doImport(String, String) but discards the queued document; this path does not
			// count files either.
			IxbDocument doc = getDocumentByFileName(filename);
			dtdFromXML =getDTDFromXML(doc);
		    insertInListForImport(doc,rootNodeTag);
		}
		catch (WTException ex) {
			ex.printStackTrace();
			throw ex;
		}
		finally {

			LogHelper.finishIxbLogEnvironment (logEnvironmentStarted);
		}
	  }

	public void finalizePreview() throws WTException
	{
		boolean logEnvironmentStarted = false;
		// Preview handlers may record old-to-new ids, so a fresh table is created; this method
		// does not clear it afterwards.
		htModifiedObjects = new Hashtable();
		try {
			logEnvironmentStarted = LogHelper.startIxbLogEnvironment (applicationImportHandler);

			//finally log number of files imported
			if (countFilesImported%10 != 0) {
				LogHelper.userLog("43", Long.toString(countFilesImported), 50);
			}
			// Preview also runs the full conflict check first, so previewed objects carry the same
			// conflicts as a real import.
			doCheckConflicts ();
			doRealPreview();
		}
		finally {

			// Unlike finalizeImport, preview does not wind down content importers or clear ufids.
			IxbHndHelper.finishIxbLocalProperties();
			LogHelper.finishIxbLogEnvironment (logEnvironmentStarted);
		}
	}


	private void doRealPreview() throws WTException
	{
		// Counts previewed documents from zero, separately from the count kept while queuing.
		countFilesImported = 0;
		try {
			// impList holds vectors by import priority, each holding vectors by additional
			// priority; slots created by setSize are null and are skipped.
			int impListSize = impList.size();
			for (int i=0; i<impListSize; i++)
			{
				Vector vDocuments1 = (Vector)impList.get(i);
				if (vDocuments1 == null)
					continue;
				int vDocuments1Size = vDocuments1.size();
				for (int j=0; j<vDocuments1Size; j++)
				{
					Vector vDocuments2 = (Vector)vDocuments1.get(j);
					if (vDocuments2 == null)
						continue;
							int vDocuments2Size = vDocuments2.size();
							for (int k=0; k<vDocuments2Size; k++)
							{
								Object docUp = vDocuments2.get(k);
								IxbDocument doc;
								if(docUp instanceof IxbDocument){
									 doc = (IxbDocument) docUp;
								}
								else {
									LogHelper.assertValue(false);
									doc = null;
								}


								// do default things for all handlers -  do tuning, log etc.
								prepareForImport (doc);

								// Previews documents in priority order, the same order
								// doRealImport uses.
								previewElement (doc);
								countFilesImported++;
								if (countFilesImported%10 == 0) {
									LogHelper.userLog("86", Long.toString(countFilesImported), 50);
								}
							}


				}
			}
		}
		catch (Throwable t) {
			// Every Throwable is logged, then rethrown as a WTException, wrapping it when it is
			// not one already.
			if(t instanceof Exception) {
		LogHelper.devExc((Exception)t, "Import failed");
			}
			else {
				System.err.println("Import Failed:");
				t.printStackTrace();
			}
     	    if (t instanceof WTException) {
			    throw (WTException)t;
			}
			else {
			    throw new WTException(t);
			}
		}

		// Logs the final preview count even when it is a multiple of 10.
		LogHelper.userLog("86", Long.toString(countFilesImported));
	}

	public void previewElement (IxbElement value)
																throws WTException
	{
		// A missing handler is only logged, and handler failures are logged without being
		// rethrown, so one bad element does not stop the preview.
		String vTag = value.getTag();
		PP("previewElement tag=<" + vTag + ">" );
		try {
			ElementImporter importHandler = getImportHandler(vTag);
			if ( importHandler != null )
			{
				String importObjectDisplayID = importHandler.getObjectDisplayID(value, this);
				// The element's own action wins; without one the default actor name is shown.
				String actorName = value.getValue("actionInfo/action");
				if (actorName == null) {
					actorName = "PickExistingObject";
				}
				LogHelper.userLog("53", importObjectDisplayID, IxbActionsHelper.getActorDisplayName(actorName),
								  10);
				// Delegates the preview to the handler, which gets this importer as its context.
				importHandler.previewElement(value, this);
			}
			else {
				LogHelper.userLog("52", vTag, dtd, 10);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.devExc (ex, "previewElement value=" + value + ", tag=<" + vTag + ">");
		}
	}


    private void doCheckConflicts ()
								throws WTException
	{
		// Counts checked documents from zero for this pass.
		countFilesImported = 0;
		LogHelper.userLog("45");
		int impListSize = impList.size();
		for (int i=0; i<impListSize; i++)
		{
			Vector vDocuments1 = (Vector)impList.get(i);
			if (vDocuments1 == null)
				continue;
			int vDocuments1Size = vDocuments1.size();
			for (int j=0; j<vDocuments1Size; j++)
			{
				Vector vDocuments2 = (Vector)vDocuments1.get(j);
				if (vDocuments2 == null)
					continue;
							int vDocuments2Size = vDocuments2.size();
							for (int k=0; k<vDocuments2Size; k++)
							{
								Object docUp = vDocuments2.get(k);
								IxbDocument doc;
								if(docUp instanceof IxbDocument){
									 doc = (IxbDocument) docUp;
								}
								else {
									LogHelper.assertValue(false);
									doc = null;
								}
								List iDoc = new ArrayList();
								iDoc.add(doc);
								// The current object id must be set before the handlers are
								// prepared, because per-object data is keyed by it.
								setCurrentObjId(doc);
								// Handlers are prepared with a one-element list before each
								// single-document check.
								prepareForCheckConflicts(iDoc);
								checkConflicts(doc);
								// Clears the context's current object so the next document's check
								// does not see this one.
								getContextData().setCurrentObject(null);
								getContextData().setCurrentObjectId(null);
								countFilesImported++;
								if (countFilesImported%10 == 0) {
									LogHelper.userLog("46", Long.toString(countFilesImported), 50);
								}
							}

			}
		}
		// Resets the current object id once every document has been checked.
		setCurrentObjId(null);
		LogHelper.userLog("46", Long.toString(countFilesImported));

		// Finalizing after the loop lets the conflict set evaluate all queued documents together.
		finalizeCheckConflicts ();
	}

	private void doRealImport()
								throws WTException
	{
		countFilesImported = 0;
		LogHelper.userLog("47");

		// With ONE_TRANSACTION all queued documents, and the finalization that rebinds references,
		// are written in one database transaction.
		Transaction transaction = new Transaction();
		try {
			if(ONE_TRANSACTION)
				transaction.start();
				int impListSize = impList.size();
				for (int i=0; i<impListSize; i++)
				{
					Vector vDocuments1 = (Vector)impList.get(i);
					if (vDocuments1 == null)
						continue;
					int vDocuments1Size = vDocuments1.size();
					for (int j=0; j<vDocuments1Size; j++)
					{
						Vector vDocuments2 = (Vector)vDocuments1.get(j);
						if (vDocuments2 == null)
							continue;
						int vDocuments2Size = vDocuments2.size();
						for (int k=0; k<vDocuments2Size; k++)
						{
							Object docUp = vDocuments2.get(k);
							IxbDocument doc;
							if(docUp instanceof IxbDocument){
								 doc = (IxbDocument) docUp;
							}
							else {
								LogHelper.assertValue(false);
								doc = null;
							}

							// Handlers are prepared separately for every document just before it
							// is imported.
							prepareForImport (doc);
								importElement(doc);
							countFilesImported++;
							if (countFilesImported%10 == 0) {
								LogHelper.userLog("48", Long.toString(countFilesImported), 50);
							}
						}
					}
				}

				// Finalization runs before the commit, so rebound references and handler
				// finalization belong to the same transaction.
				finalizeImportFinalize();
				if(ONE_TRANSACTION)
					transaction.commit();
				// Set to null even when no transaction was started, so the finally block rolls
				// back only after a failure.
				transaction = null;

		}
		catch (Throwable t) {
        	// A user exception is logged with its own message before the generic "Import failed"
        	// entry is written.
        	if(t instanceof LogHelper.IxbUserException)
        	{
        		LogHelper.IxbUserException ex2 = (LogHelper.IxbUserException)t;
        		LogHelper.devExc(ex2, ex2.getMessage());
        	}
			if(t instanceof Exception) {
		LogHelper.devExc((Exception)t, "Import failed");
			}
			else {
				System.err.println("Import Failed:");
				t.printStackTrace();
			}
     	    // Callers always receive a WTException; other throwables are wrapped.
     	    if (t instanceof WTException) {
			    throw (WTException)t;
			}
			else {
			    throw new WTException(t);
			}
		}
		finally {
			// Rolls back only when a started transaction did not reach the commit.
			if( ONE_TRANSACTION && transaction != null ){
				transaction.rollback();
				PP("doRealImport finished with EXCEPTION! Transaction is rollbacked.");
			}
		}

		// The summary is logged only after success, because an exception leaves the method before
		// this point.
		LogHelper.userLog("48", Long.toString(countFilesImported));
		LogHelper.userLog("49", Long.toString(countOfNewObjects));
		LogHelper.userLog("50", Long.toString(countOfOldObjects));
		LogHelper.userLog("174", Long.toString(countOfUpdatedObjects));
		LogHelper.userLog("110",Long.toString(countOfIgnoredObjects));
		LogHelper.userLog("import_checkout_object",Long.toString(countOfCheckedOutObjects));

	}

	/**
	 * Check class conflict
	 *
	 * @param doc
	 * @throws WTException
	 */
	private void checkConflicts(IxbDocument doc) throws WTException   {
		// Uses the cached DTD when present; otherwise it is taken from this document.
		if(dtdFromXML == null){
			dtdFromXML = getDTDFromXML (doc);
		}
		// A DTD from another release makes LogHelper raise the cross-release user error before any
		// handler runs.
		if (IxbHelper.checkDTDConflict(dtdFromXML)) {
			LogHelper.userError("cross_release_import_not_allowed");
		}
		String vTag = doc.getTag();
		try {
			// Handler failures are logged through devExc rather than rethrown directly.
			ElementImporter importHandler = getImportHandler(vTag);
			if (importHandler != null)
			{
				LogHelper.userLog("51", importHandler.getObjectDisplayID(doc, this), 10 );

				 // The handler records its conflicts in the importer's conflict set.
				 importHandler._checkConflicts (doc, this);
			}
			else {
				LogHelper.userLog("52", vTag, dtd, 10);
			}
		}
		catch (Exception ex) {
			LogHelper.devExc (ex, "checkConflicts value=" + doc + ", tag=<" + vTag + ">");
		}
	}
	private void checkConflictsBatch(List<IxbDocument> docs) throws WTException {
		// Reads the DTD from the first document; callers pass only non-empty lists.
		if (dtdFromXML == null) {
			dtdFromXML = getDTDFromXML(docs.get(0));
		}
		if (IxbHelper.checkDTDConflict(dtdFromXML)) {
			LogHelper.userError("cross_release_import_not_allowed");
		}
		// Batches are capped at getBatchSize, so large groups are checked in several handler
		// calls.
		int batchSize = getBatchSize();
		String tag = null;
		try {
			// Documents are grouped by root tag and then by action, because one handler call
			// covers a single tag and action.
			Map<String, Map<String, List<IxbElement>>> tagActionMap = buildTagActionMap(docs);
			for (Map.Entry<String, Map<String, List<IxbElement>>> entryByTag : tagActionMap.entrySet()) {
				tag = entryByTag.getKey();
                ElementImporter importHandler = getImportHandler(tag);
				if (importHandler != null) {
					Map<String, List<IxbElement>> actionMap = entryByTag.getValue();
					for (Map.Entry<String, List<IxbElement>> entryByAction : actionMap.entrySet()) {
						String action = entryByAction.getKey();
						List<IxbElement> actionDocs = entryByAction.getValue();
						// Example: 25 documents with a batch size of 10 are checked as [0,10),
						// [10,20) and [20,25).
						for (int i = 0; i < actionDocs.size(); i += batchSize) {
							List<IxbElement> curDocs = null;
							// When the whole group fits in one batch, the list itself is passed
							// instead of a sublist view.
							if (i == 0 && actionDocs.size() <= batchSize) {
								curDocs = actionDocs;
							} else {
								curDocs = actionDocs.subList(i, Math.min(i + batchSize, actionDocs.size()));
							}
							final String importHandlerClassName = importHandler.getClass().getName();
							// Each batch is profiled under a name that contains the handler class.
							try (final ProfilePoint prof =
										 ProfilePoint.profileAction("ProfAction_" + importHandlerClassName +
																	"_Importer_checkConflictsForBatch")) {
								importHandler._checkConflicts(curDocs, this, action, tag);
							}
						}
					}

				} else {
					LogHelper.userLog("52", tag, dtd, 10);
				}
			}
		} catch (Exception ex) {
			LogHelper.devExc(ex, "checkConflicts value=" + docs + ", tag=<" + tag + ">");
		}
	}

	/**
	 * Finalizes conflict checking for class and attribute handlers.
	 *
	 * @throws WTException
	 */
	private void finalizeCheckConflicts ()
									 throws WTException
	{
		try {
			// Class handlers are finalized before attribute handlers.
			generalConflictSet.finalizeCheckConflictsForClasses(this, ixbHandlersManager.getClassHandlers());
			generalConflictSet.finalizeCheckConflictsForAttributes(this, attributeExporterImporterManager.getAttributeHandlers());
		}
		catch (Exception ex) {
			LogHelper.devExc (ex, "finalizeCheckConflicts");
		}
	}

	/**
	 * Synchronized on the importer, so callers on different threads finalize conflict messages one
	 * at a time.
	 */
	private synchronized void finalizeMessagesForCheckConflicts ()
									 throws WTException
	{
		try {
			generalConflictSet.finalizeMessagesForCheckConflicts();
		}
		catch (Exception ex) {
			LogHelper.devExc (ex, "finalizeMessagesForCheckConflicts");
		}
	}

	/**
	 * Operations to prepare objects to import actions.
	 * @param value
	 * @throws WTException
	 */

	private void prepareForImport (IxbElement value)
									throws WTException
	{
		// Prepares class handlers and then attribute handlers with a one-element list; failures
		// are only logged.
		try {
			List iDoc = new ArrayList();
			iDoc.add(value);
			ixbHandlersManager.prepareForImport(iDoc);
			attributeExporterImporterManager.prepareForImport (iDoc);
				Vector docList = null;
				try {
					docList = (Vector) impList.elementAt(50);
				}catch(ArrayIndexOutOfBoundsException e){
				LogHelper.devLog("prepareForImport: "+ e.toString());
				}
				if( docList != null){
					int docListSize = docList.size();
					for (int j=0; j<docListSize; j++)
					{
						Vector vFCImportObjects = (Vector)docList.get(j);
						if (vFCImportObjects == null)
							continue;
				}
				impList.setElementAt(docList, 50);
			}

        } catch (Exception ex) {
            LogHelper.devExc (ex, "prepareForImport");
        }
	}

	/**
	 * Returns the live vector, filled by preImportElementSteps with ufids and master ufids of
	 * elements whose action is "Ignore".
	 */
	public Vector getIgnoredObjects() {

		return vIgnoredObjects;
	}

	/**
	 * Returns the link objects which could not be created yet.
	 */
	public Vector getNotCreateLinkObjects()
	{
		return vNotCreateLinkObjects;
	}

	/**
	 * @param object
	 */
	public void addToNotCreateLinkObjects(Object object)
	{
		// Duplicate check uses equals over the whole vector, so each link object appears once.
		if (!vNotCreateLinkObjects.contains(object))
			vNotCreateLinkObjects.addElement(object);
	}

	/**
	 * Imports a single element.
	 * @throws WTException
	 */

	public void importElement (IxbElement     value)
																		throws WTException
	{
        // The result of starting the log environment is not kept, so this method does not finish
        // it.
        LogHelper.startIxbLogEnvironment (applicationImportHandler);
		// A single element is imported through the batch path with the action read from the
		// element.
		List<IxbElement> valueList = new ArrayList<>();
		valueList.add(value);
		importElements(IxbHndHelper.getActionName(value, this), value.getTag(), valueList);
	}

	public void importElements (String action, String tag, List<IxbElement> values) throws WTException {
		// The profile point is closed by hand in the outer finally, with close failures added to a
		// pending exception as suppressed, the same effect as try-with-resources.
		final ProfilePoint prof = ProfilePoint.profileAction("ProfAction_Importer_importElements");
		Throwable t = null;
		try {
			// A null list counts as empty, so no pre-import steps run for it.
			int size = values == null ? 0 : values.size();
			String vTag = tag;
			PP( "importElement tag=<" + vTag + "> + size=" + size);
			boolean isSetToFalse = false;
			try {
				// Administrative lock enforcement may be switched off for the application context;
				// the returned flag tells the finally block whether to switch it back on.
				isSetToFalse = IxbHndHelper.setIXAppCtxBasedAdministrativeLockEnforced(this, false);

				// Import flags are put in the shared transaction map when a shared transaction is
				// active, otherwise in the global map.
				Map transactionMap = getCurrentTransactionMap();
				setIgnoreReviseTransitionFlag(transactionMap);
				applyACLToNonLatestIteration(transactionMap);
				addSkipWorkFlowInitiation(transactionMap);
				// Without a handler for the tag, the elements are only logged and nothing is
				// imported.
				ElementImporter importHandler = getImportHandler(vTag);
				if (importHandler != null) {
					List<IxbDocument> docToSkip = new ArrayList<>();
					// Pre-steps run for every element first, so all ignored documents are known
					// before the handler call.
					for (int i = 0; i < size; ++i) {
						// do default things for all handlers -  do tuning, log etc.
						IxbElement value = values.get(i);
						preImportElementSteps(value, importHandler, docToSkip);
					}
					// Documents with the "Ignore" action are marked SKIPPED in the import executor
					// before the handler runs.
					setDocumentsStatus(docToSkip, IxbArtifactIXStatus.SKIPPED);
					// The handler returns one element/object pair per imported element; a null
					// result skips all post-processing.
					List<IxbHndHelper.ElementObjectPair> results = importHandler.importElements(values, this, action, tag);

					// Flushes the content files recorded while the handler ran, marking them
					// PROCESSED.
					setStatusForContentFiles();
					if (results != null) {

						// Post-steps and the success log run per imported pair, in the order the
						// handler returned them.
						for (IxbHndHelper.ElementObjectPair elementObjectPair : results) {
							postImportElementSteps(elementObjectPair
										   .object, importHandler);
							logSuccess(elementObjectPair.element, importHandler,
										   elementObjectPair.object);
						}
					}
				} else {
					LogHelper.userLog("52", vTag, dtd, 10);
				}
			} catch (LogHelper.IxbUserException ex) {
				// User exceptions are rethrown unchanged so that their message reaches the caller.
				LogHelper.devExc(ex, ex.getMessage());
				throw ex;
			} catch (Exception ex) {
				// Any other exception is logged with the tag and rethrown wrapped in a
				// WTException.
				LogHelper.devExc(ex, "importElement tag=<" + tag + ">");
				throw new WTException(ex);
			} finally {
				// Restores lock enforcement only when this call switched it off.
				if (isSetToFalse) {
					IxbHndHelper.setIXAppCtxBasedAdministrativeLockEnforced(this, true);
				}
			}
		} catch (Throwable throwable) {
			t = throwable;
			throw throwable;
		} finally {
			// The profile point is always closed, even when the import failed.
			if (prof != null) {
				if (t != null) {
					try {
						prof.close();
					} catch (Throwable throwable) {
						t.addSuppressed(throwable);
					}
				} else {
					prof.close();
				}
			}
		}

	}
	private Map getCurrentTransactionMap() throws WTException {
		// getCurrentTransaction is read twice; the shared map is used only when a shared
		// transaction is active.
		boolean transactionIsShared = Transaction.getCurrentTransaction() != null && Transaction.getCurrentTransaction().isShared();
		// use the shared map when a shared transaction is active, the global map otherwise
		return transactionIsShared ? Transaction.getSharedMap() : Transaction.getGlobalMap();
	}
	private void setIgnoreReviseTransitionFlag(Map transactionMap) throws WTException {
		// Only PACKAGE imports ask the platform to ignore revise transitions.
		if( IXApplicationContext.PACKAGE.equals(getContextData().getIXApplicationContext())) {
            transactionMap.put("IgnoreReviseTransition",true);
		}
	}
	private void applyACLToNonLatestIteration(Map transactionMap) {
        // Set for every import call, regardless of the application context.
        transactionMap.put("ApplyACLToNonLatestIter", true);
	}

	private void addSkipWorkFlowInitiation(Map transactionMap) throws WTException {
		// PACKAGE imports skip phase workflow initiation and lifecycle history creation.
		if( IXApplicationContext.PACKAGE.equals(getContextData().getIXApplicationContext())){
			transactionMap.put("SkipPhaseWorkflowInitiation", Boolean.TRUE);
			transactionMap.put("SkipLifecycleHistoryCreation", Boolean.TRUE);
		}
	}

	private void postImportElementSteps(Object resultValue, ElementImporter importHandler) throws WTException {

		final ProfilePoint prof = ProfilePoint.profileAction("ProfAction_Importer_postImportElementSteps");
		Throwable t = null;
		try {
			// Archive restores collect restored objects instead of emitting summary or import
			// events.
			if(ArchiveHelper.isArchiveRestoreContext(this)){
				if(resultValue instanceof Archiveable){
					boolean newObject = true;
					// Handlers that are not ClassExporterImporterTemplate cannot report whether an
					// object is new, so every archiveable result counts as new.
					if(importHandler instanceof ClassExporterImporterTemplate)
						newObject = ((ClassExporterImporterTemplate)importHandler).isObjectNew(resultValue);
					if(newObject){
						ArchiveHelper.addToRestoredObjectsSet((Persistable)resultValue, this);
					}
				}
			}else{
				// In a summary-event context, each notifiable result is added to the summary
				// event.
				if (IxbHelper.isSummaryEventContext()) {
					if (resultValue instanceof Notifiable) {
						ImportSummaryEvent.getSummaryEvent().contribute((Notifiable) resultValue);
					}
				}
	            // Events are collected only when the MethodContext flag is Boolean true;
	            // emitImportEvent dispatches them later.
	            Boolean doEmitEvent = (Boolean)MethodContext.getContext().get("wt.ixb.emitpostimportevent");
	            if(doEmitEvent != null && doEmitEvent){
	            	if(resultValue instanceof Notifiable){
	            	// New objects are tested before updated ones, and every other notifiable
	            	// result, including results of other handler types, goes to the skipped set.
	            	if(importHandler instanceof ClassExporterImporterTemplate  && ((ClassExporterImporterTemplate)importHandler).isObjectNew(resultValue)){
	            		synchronized (newlyCreatedObjects) {
	             		newlyCreatedObjects.add(ObjectReference.newObjectReference((Persistable)resultValue));
	            		}
	            		}else if (importHandler instanceof ClassExporterImporterTemplate  && ((ClassExporterImporterTemplate)importHandler).isUpdateObject(resultValue)) {
	            			synchronized (updatedObjects) {
	            				updatedObjects.add(ObjectReference.newObjectReference((Persistable)resultValue));
							}
	            			}else{
	            				// Each set is synchronized on itself, because post-steps may run
	            				// on several import threads.
	            				synchronized (skippedObjects) {
                                skippedObjects.add(ObjectReference.newObjectReference((Persistable)resultValue));
	            				}
	            				}
	            	  }
	            }
			}
			// Count every imported object except binary links
			if (!(resultValue instanceof BinaryLink)) {
				increaseBusinessObjectTypeCount(resultValue);
			}
            // The handler writes its own log entry for the result last.
            importHandler.outputLog(resultValue, this);
		} catch (Throwable throwable) {
			t = throwable;
			throw throwable;
		} finally {
			if (prof != null) {
				if (t != null) {
					try {
						prof.close();
					} catch (Throwable throwable) {
						t.addSuppressed(throwable);
					}
				} else {
					prof.close();
				}
			}
		}
	}

	private void preImportElementSteps(IxbElement value, ElementImporter importHandler, List<IxbDocument> docToSkip) throws WTException {
		// The action is read again per element, so mixed actions within one batch are handled
		// individually.
		String actionName = IxbHndHelper.getActionName(value, this);
		// Ignored objects are remembered by ufid and by master ufid, when present, so that later
		// references to them can be recognized.
		if (actionName.equals("Ignore")) {
			String ignoredObject = value.getValue("ObjectID/ufid");
			if(ignoredObject != null){
				vIgnoredObjects.addElement(ignoredObject);
			}
            // A master ufid is recorded as well, so references to the ignored master are found
            // too.
            String baselineMaster = value.getValue("masterUfid");
			if( baselineMaster != null) {
				vIgnoredObjects.addElement(baselineMaster);
			}
			// A wrapper is replaced by the document it wraps, so the status is set on the document
			// the repository knows.
			if(value instanceof IxbDocumentWrapper  ){
				docToSkip.add(((IxbDocumentWrapper) value).getOrginalDoc());
			}else {
				docToSkip.add((IxbDocument) value);
			}
		}

		// Every element, ignored or not, gets a progress line with its display id and action
		// display name.
		LogHelper.userLog("53", importHandler.getObjectDisplayID(value, this), IxbActionsHelper.getActorDisplayName(actionName),
							  10);
	}


	/**
	 * Import xml document given by IxbDocument object.<br>
	 * Depends on specified conflict resolution on this step
	 * errors can occur<br>
	 *
	 * If no errors occur - modification has been written into db.
	 *
	 * @param doc
	 * @throws WTException
	 */
	public void doImport (IxbElement doc)
		throws WTException
	{

		// Imports without a conflict check, post-steps or status updates; it only logs a
		// deprecation notice first.
		PP("METHOD 'doImport (IxbElement doc)' is depricated. Please use 'importElement (IxbElement doc)' instead!");

		String vTag = doc.getTag();

		PP("doImport tag=<" + vTag + ">" );
		try {
			ElementImporter importHandler = getImportHandler(vTag);
			if (importHandler != null)
            {
				// Handler failures are logged and not rethrown, so the caller does not see them.
				Object resultValue = importHandler.importElement(doc, this);

				importHandler.outputLog(resultValue, this);

			}
		}
		catch (Exception ex) {

			LogHelper.devExc (ex, "doImport value=" + doc + ", tag=<" + vTag + ">");
		}
	}


	/**
	 * Signals completion to the content importer threads and waits for them.
	 *
	 */
	private void finalizeContentImporter() throws WTException {
		// Without parallel content import there are no workers to stop.
		if (!useParallelContentImport) {
			return;
		}
		// Each worker is told that no more content will be queued.
		for (int i = 0; i < contentImporter.size(); i++) {
            contentImporter.get(i).signalImportCompletion();
        }
        // Clearing the list after copying means a later call, as when finalizeImport runs after
        // finalizeImportFinalize, signals and checks no worker again.
        List<ContentImporter> finished = new ArrayList<ContentImporter>(contentImporter);
        contentImporter.clear();
		try {
			// Waits until every worker has counted down the shared latch; an interrupt becomes a
			// WTException.
			if ( contentImportLatch != null ) {
				contentImportLatch.await();
			}
		}
		catch (InterruptedException ex) {
			LogHelper.devExc(ex, "Winding up Content Import Thread");
			throw new WTException(ex);
		}
        execService.shutdown();
        // A failure recorded by any worker is rethrown after shutdown, failing the import.
        for (ContentImporter finishedImporter : finished) {
            if (finishedImporter.getFailure() != null) {
                throw new WTException(finishedImporter.getFailure());
            }
        }
	}

	/**
	 * Import finalization.
	 *
	 */
	private void finalizeImportFinalize() throws WTException {
		// Failures in handler finalization are logged through devExc rather than rethrown
		// directly.
		try {
				ixbHandlersManager.finalizeImport();
				attributeExporterImporterManager.finalizeImport();

				// Re bind reference
				ixbRefHandlersManager.finalizeImport (this);

				// The ufids are cleared only after the reference rebinding above, which may still
				// look them up.
				getContextData().clearUfids();
		}
		catch (Exception ex) {
			LogHelper.devExc (ex, "finalizeImport");
		} finally {
			// Content workers are joined even when finalization failed.
			finalizeContentImporter();
		}
	}

	private InputStream getInputStreamFromApplicationHandler(String filename) throws WTException {
		InputStream stream;
		try {
			// Content stored as ApplicationData is streamed directly, with download events
			// skipped; other content comes from the handler's input stream.
			ApplicationData app = this.applicationImportHandler.getContentAsApplicationData(filename);
			if(app != null){
                Streamed streamed = (Streamed) app.getStreamData().getObject();
                ContentServerHelper.service.skipDownloadEvents();
				stream = streamed.retrieveStream();
			} else{
				stream = this.applicationImportHandler.getContentAsInputStream(filename);
			}
		}
		catch (Exception ex) {
			LogHelper.devExc (ex, "getInputStreamFromApplicationHandler s=<" + filename + ">");
			// Any failure is logged and yields a null stream, which the caller passes on to the
			// parser.
			stream = null;
		}
		return stream;
	}


	/**
	 * Inserts elements into impList for further import processing.<br>
	 *
	 * @param doc- XML import document
 	 * @param rootElementTag  - root tag where import handler will bw searched.
	 * @return the tuned document, or null
	 */
	private IxbDocument insertInListForImport (IxbDocument doc, String rootElementTag)
																				  throws WTException
	{
		// Stays null, and nothing is queued, when no handler matches, the tuner drops the
		// document, or an exception occurs.
		IxbDocument result = null;

		try {
			ElementImporter vh = getImportHandler(rootElementTag);
			if (vh != null) {

				// Example: priority 3 on an empty list grows impList to 4 slots, leaves slots 0 to
				// 2 null and puts a new vector in slot 3.
				int priority = vh.getImportPriority();
				if (impList.size() < priority+1)
					impList.setSize(priority+1);
				if (impList.elementAt(priority) == null)
					impList.setElementAt(new Vector(), priority);
				Vector v = (Vector)impList.elementAt(priority);
				 // The tuned document, not the input, is queued and returned.
				 result = tuner.tuneXMLFile(doc);
				// A document dropped by the tuner is logged by tag and not queued.
				if (result == null) {
					LogHelper.userLog("108",doc.getTag());
					return result;
				}
				// The additional priority is computed from the tuned document and orders documents
				// within the same import priority.
				int vPriority = vh.getAdditionalImportPriority(result);

				// The inner vector is grown the same way, leaving null slots that the processing
				// loops skip.
				if (v.size() < vPriority +  1) {
					v.setSize(vPriority + 1);
				}
				if (v.elementAt(vPriority) == null) {
					v.setElementAt(new Vector(), vPriority);
				}
				((Vector)(v.elementAt(vPriority))).addElement(result);
			}
		}
		catch (Exception ex) {
			// Failures are logged and the method returns whatever result it had at that point.
			LogHelper.devExc (ex, "insertInListForImport doc=" + doc
			      + ", rootElementTag=" + rootElementTag);
		}

		return result;
	}


	public ApplicationImportHandler getApplicationImportHandler() {
		return applicationImportHandler;
	}


	/**
	 * Returns Element import handler depended on <br>
	 * element tag and current dtd.
	 *
	 * @param tag
	 */
	public ElementImporter getImportHandler (String tag)
															   throws WTException
	{
		ElementImporter importer = null;
	    PP("Get handler by using dtdFromXML :"+dtdFromXML);
		// The document's own DTD is tried first, so mixed-release inputs find handlers registered
		// for their DTD.
		importer = ixbHandlersManager.getElementImporter (tag, dtdFromXML);
        if (importer == null) {
			PP("Get handler by using import's dtd for tag :"+tag);
		    // Falls back to the DTD given to the constructor.
		    importer = ixbHandlersManager.getElementImporter (tag, dtd);
        }
		return importer;
	}


	/**
	 * Returns xml document by its filename.
	 *
	 * @param fileName
	 */
	synchronized public  IxbDocument getDocumentByFileName(String fileName)
																			   throws WTException
    {
		// Synchronized on the importer, so documents are read through the application handler one
		// at a time.
		InputStream stream = null;
		IxbDocument result = null;
		try {
			ApplicationImportHandler applicationHandler = getApplicationImportHandler();
			// The handler is cast to ApplicationImportHandlerTemplate to get the format type.
			ExportImportFormatType type = ((ApplicationImportHandlerTemplate)applicationHandler).getFormatType();
			boolean needUseJAXB = false;
			boolean isMultiple = false;
			// Only a multi-document XML handler with a JAXB format takes the JAXB route.
			if(applicationHandler instanceof ApplicationImportHandlerForXml){
				isMultiple = ((ApplicationImportHandlerForXml)applicationHandler).isMultiple();
				if( ((ApplicationImportHandlerForXml)applicationHandler).isMultiple()  )
                {
                    if (IxbHelper.needUseJAXB(type)) {
                        needUseJAXB = true;
                    }
			}
			}
			// The shared table is handed to the handler once, then the element is built by the
			// handler itself.
			if( needUseJAXB) {
				if (((ApplicationImportHandlerForXml)applicationHandler).getTable() == null) {
					((ApplicationImportHandlerForXml)applicationHandler).setTable(table);
				}
				result =((ApplicationImportHandlerForXml)applicationHandler).getContentAsElement(fileName, validate);
			}
			else {
				// use existing flow.
				if(applicationHandler instanceof ApplicationImportHandlerForRepository && !IxbHelper.needUseJAXB(type)) {
					// Repository handlers with non-JAXB formats read the document from their jar
					// repository.
					try {
						result = ((ApplicationImportHandlerForRepository)applicationHandler).getJarRepository().getDocumentByName(fileName);
					} catch (WTException ex1) {
						// On a parse error the document is parsed again without validation.
						result = retryXMLParsingWithNoValidation(type, fileName, isMultiple, ex1);
					}
				}
				else {
					stream = getInputStreamFromApplicationHandler(fileName);
					try {
						// Other handlers parse a stream, with validation and DTD recovery taken
						// from the importer and its context.
						result = IxbHelper.newIxbDocument(type, fileName, stream, validate, isMultiple, table, getContextData().isRecoverDTDErrors());
					} catch (WTException ex1) {
						result = retryXMLParsingWithNoValidation(type, fileName, isMultiple, ex1);
					} finally {
						// The stream is always closed, including after a failed parse.
						closeQuietly(stream);
					}
				}
			}
        }
		catch (WTException ex) {
			// Any read failure is reported as a user error naming the file and then rethrown.
			LogHelper.userError("error_process_xml_file", new Object[]{fileName});
			throw ex;
		}
		return result;
    }

	/**
	 * Parses the document again without validation; rethrows the original error
	 * when the document has an import handler.
	 */
	private IxbDocument retryXMLParsingWithNoValidation(ExportImportFormatType type, String fileName, boolean isMultiple,
			WTException ex1) throws WTException {
		// A new stream is opened for the retry, because the first one has already been read.
		InputStream retryStream = getInputStreamFromApplicationHandler(fileName);
		IxbDocument result;
		try {
			// Parses without validation; a failure here propagates instead of the original error.
			result = IxbHelper.newIxbDocument(type, fileName, retryStream, false,
					isMultiple, table, getContextData().isRecoverDTDErrors());
		} finally {
			closeQuietly(retryStream);
		}
		// When the unvalidated document has an import handler, the original validation error is
		// rethrown, so only documents that no handler imports are accepted without validation.
		if (this.getImportHandler(result.getTag()) != null) {
			LogHelper.userError("error_process_xml_file", new Object[]{fileName});
			throw ex1;
		}
		return result;
	}

	/**
	 * Closes without reporting IOException; null is allowed.
	 */
	private static void closeQuietly(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Returns the DTD (system id) of the given document.
	 */
	private String getDTDFromXML(IxbDocument doc) {
		String dtdFromXML= null;

	    // A wrapper is unwrapped so the DTD comes from the parsed document it wraps.
	    if (doc instanceof IxbDocumentWrapper) {
	        IxbDocumentWrapper wrapper = (IxbDocumentWrapper) doc;
	        doc = wrapper.getOrginalDoc();
	    }

	// DOM documents carry the DTD as their system id; other documents are read through IxbHelper.
	if( doc instanceof IxbDomDocument) {
		dtdFromXML = ((IxbDomDocument) doc).getSystemId();
		PP("getDTDFromXML - Document System :"+dtdFromXML);
	}
	else {
		dtdFromXML = IxbHelper.getDTDFromExtenal(doc);
	}
		return dtdFromXML;
	}

	public boolean shouldPerformConflictResolution () {
		return performConflictResolution;
	}


	public String getActorName()
	{
		return this.actorName;
	}

	public void addToModifiedObjects(Object oldObject,
									 Object newObject)
	{
		// Null ids are ignored, so every stored pair has both ids.
		if (oldObject != null && newObject != null) {
			htModifiedObjects.put(oldObject, newObject);
		}
	}

	public Object getNewIdFromOldId(Object oldObject)
	{
		if (oldObject != null) {
			// Returns null when no run is active, because the table is null outside finalize and
			// repository imports.
			if( htModifiedObjects != null){
				return htModifiedObjects.get(oldObject);
			}
		}
		return null;
	}
	public IxbElement getElementForEndOfLink (IxbElement    endXML, String linkName)
																			throws WTException
	{
		// Rewrites the link end in place and returns the same element; a null end is returned as
		// it is.
		if(endXML == null){
			return endXML;
		}
		// The ufid is preferred; localId is used only when the end has no ufid.
		String oldId = endXML.getValue("ufid");
		if(oldId != null){
			PP("getElement ..., ufid in endXML : "+oldId+"\nTag : "+endXML.getTag());
			// Example: ufid "A" stored as replaced by "B" is rewritten to "B"; an id with no entry
			// stays unchanged.
			String newId = (String)getNewIdFromOldId(oldId);
			if(newId != null){
				endXML.setValue("ufid", newId);
				PP("getElement ..., new ufid in endXML : "+endXML.getValue("ufid")+"\nTag : "+endXML.getTag());
			}
		} else{
			// The same replacement is applied to localId when no ufid exists.
			oldId = endXML.getValue("localId");
			if(oldId != null){
				PP("getElement ..., ufid in endXML : "+oldId+"\nTag : "+endXML.getTag());
				String newId = (String)getNewIdFromOldId(oldId);
				if(newId != null){
					endXML.setValue("localId", newId);
					PP("getElement ..., new ufid in endXML : "+endXML.getValue("localId")+"\nTag : "+endXML.getTag());
				}
			}
		}
		return endXML;
	}



	public WTContainerRef getTargetContainerRef() throws WTException {
		return targetContainer;
	}

	public String getTargetContainerId() throws WTException {
		return targetContainerId;
	}

    protected ThreadedImporterData getCurrentThreadedImporterData() {
        Thread curThread = Thread.currentThread();
        // Each thread only ever inserts its own key, so creation on first use gives every thread
        // one data object.
        if( htThreadToThreadedImporter.containsKey(curThread)) {
            return htThreadToThreadedImporter.get(curThread);
        }
        ThreadedImporterData data = new ThreadedImporterData();
        htThreadToThreadedImporter.put(curThread , data);
        return data;
    }


    public void SetMustImportLifeCycle(boolean flag){
        // Per-object flags are stored under the current object id of the calling thread.
        getCurrentThreadedImporterData().getObjectImportData(getCurrentObjId()) . setMustImportLifeCycle(flag);
    }




	public boolean isMustImportLifeCycle(){
	    return getCurrentThreadedImporterData().getObjectImportData(getCurrentObjId()).isMustImportLifeCycle();
	}

	/**
	 * Returns the live mapping table from source container path to target container reference.
	 */
	public Hashtable getContainerMapping(){
		return htContainerMapping;
	}

	public void setClientJarFileName(String name) {
		clientJarFileName = name;
	}

	public void importJarFile(IXBJarReader jarReader) throws WTException {
		// Wraps the jar reader in a repository and runs the repository import.
		importRepository(new IxbJarRepository(jarReader));
	}

	public void importRepository(IxbReadRepository repository) throws WTException {
		try (final ProfilePoint prof = ProfilePoint.profileAction("ProfAction_Importer_importRepository")) {
			// A fresh old-to-new id table for this run; doCleaning drops it when the run ends.
			htModifiedObjects = new Hashtable();
			WTMessage msg = new WTMessage("wt.ixb.publicforhandlers.ixbResource", ixbResource.IMPORT_REPOSITORY, null);
			// The transaction carries a localized message naming the repository import.
			Transaction transaction = new Transaction(msg);
			countFilesImported = 0;

			LogHelper.startIxbLogEnvironment(applicationImportHandler);
			// Records the number of document names for getNoOfobjectsToImport.
			noOfobjectsToImport = repository.getDocumentNames().length;

			try {
				transaction.start();

				// Processes the repository in import mode inside the transaction.
				processRepository(repository, true);

				// Finalization, including rethrowing a worker failure, runs before the commit, so
				// a failed worker rolls back the whole import.
				finalizeimportJarFile();
				// Preview-only imports do all the work and then roll back.
				if(isPreviewOnly()){
					transaction.rollback();
				}else {
					// Events are dispatched before the commit; emitImportEvent logs dispatch
					// failures itself, so they do not stop the commit.
					Boolean doEmitEvent = (Boolean)MethodContext.getContext().get("wt.ixb.emitpostimportevent");
					if(doEmitEvent != null && doEmitEvent){
						emitImportEvent();
					}
					transaction.commit();
				}
				transaction = null;// if not null rollback is done.
			} catch (Throwable t) {
				// Errors are logged and rethrown as WTException, wrapping other throwables.
				if (t instanceof Exception) {
					LogHelper.devExc((Exception) t, "ImportJarFile failed");
				} else {
					System.err.println("ImportJarFile Failed:");
					t.printStackTrace();
				}
				if (t instanceof WTException) {
					throw (WTException) t;
				} else {
					throw new WTException(t);
				}

			} finally {
				// Cleanup runs before the rollback check, whether or not the import succeeded.
				doCleaning();
				if (transaction != null) {
					transaction.rollback();
					PP("importJarFile finished with EXCEPTION! Transaction is rollbacked.");
				}

			}

			// The summary is logged only after a successful run.
			LogHelper.userLog("48", Long.toString(countFilesImported));
			LogHelper.userLog("49", Long.toString(countOfNewObjects));
			LogHelper.userLog("50", Long.toString(countOfOldObjects));
			LogHelper.userLog("174", Long.toString(countOfUpdatedObjects));
			LogHelper.userLog("110", Long.toString(countOfIgnoredObjects));
			LogHelper.userLog("import_checkout_object", Long.toString(countOfCheckedOutObjects));
		}
	}
	public void doCleaning() throws WTException {
		htModifiedObjects = null;
		// For jar-in-jar imports the policy file is kept for the nested imports.
		if (xslPolicyFile != null && !isJarInJarImport()){
	       xslPolicyFile=null;
	    }

	}

	public void finalizeimportJarFile() throws Throwable {
		// Conflict finalization runs before import finalization, and the worker exception check
		// comes last.
		finalizeCheckConflicts ();
		finalizeImportFinalize();
		finalizeImportExceptionCheck();
	}
	public void finalizeImportExceptionCheck() throws Throwable {
		// A stored worker exception is rethrown as it is, not wrapped.
		if(multiThreadedException != null && multiThreadedException.getException() != null){
			throw multiThreadedException.getException();
		}
	}

	int getThreadsRequired(int size) {
		// Rounds up size divided by objects per thread and caps the result at the thread limit;
		// example: 25 objects, 10 per thread, limit 4 gives 3 threads, while 0 objects gives 0.
		int threads = size / getNumObjPerThread();

		if ( size % getNumObjPerThread() != 0 ){
			++threads;
		}
		return Math.min(getNumThreads(), threads);
	}

	public void emitImportEvent() throws WTException {
		try {
			// One vetoable multi-object event is dispatched per non-empty set: new, then updated,
			// then skipped objects; the sets are not cleared afterwards.
			if(newlyCreatedObjects.size() > 0){
			ImportEvent ie = new ImportEvent(ImportEvent.NEW_OBJECTS,newlyCreatedObjects);
			// GENERATE EVENT KEY
			String ekey = KeyedEvent.generateEventKey(ImportEvent.class,
													  ImportEvent.NEW_OBJECTS);
			ManagerServiceFactory managerserviceFactory = ManagerServiceFactory.getDefault();
			// The event key is generated from the ImportEvent class and the event type.
			managerserviceFactory.dispatchVetoableMultiObjectEvent(ie,ekey);
			}
		   // Updated objects get their own event with the UPDATED_OBJECTS type.
		   if(updatedObjects.size() > 0){
			ImportEvent ie = new ImportEvent(ImportEvent.UPDATED_OBJECTS,updatedObjects);
			// GENERATE EVENT KEY
			String ekey = KeyedEvent.generateEventKey(ImportEvent.class,
													  ImportEvent.UPDATED_OBJECTS);
			ManagerServiceFactory managerserviceFactory = ManagerServiceFactory.getDefault();
			managerserviceFactory.dispatchVetoableMultiObjectEvent(ie,ekey);
		   }
			// Skipped objects get their own event with the SKIPPED_OBJECTS type.
			if(skippedObjects.size() > 0){
				ImportEvent ie = new ImportEvent(ImportEvent.SKIPPED_OBJECTS,skippedObjects);
				// GENERATE EVENT KEY
				String ekey = KeyedEvent.generateEventKey(ImportEvent.class,
														  ImportEvent.SKIPPED_OBJECTS);
				ManagerServiceFactory managerserviceFactory = ManagerServiceFactory.getDefault();
				managerserviceFactory.dispatchVetoableMultiObjectEvent(ie,ekey);
			   }
		}catch (Exception exp) {
			// Dispatch failures, including vetoes, are logged and not rethrown.
			LogHelper.devExc(exp,"emitImportEvent");
		}
	}
	private void constructAndSubmitTasks(TreeMap <Integer, TreeMap<Integer,ArrayList<ArrayList < Object>>>>impMap, int size, boolean importMode) throws WTException {
		CountDownLatch threadStartSignal = null;
		LinkedList newSet = new LinkedList();

			// TreeMaps are walked in ascending priority order, and each sub-priority's batches are
			// flattened and distributed into one job list that runs at the end.
			Iterator i = impMap.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry mapEntry = (Map.Entry) i.next();
				TreeMap<Integer, ArrayList<ArrayList<Object>>> subMap =
					(TreeMap<Integer, ArrayList<ArrayList<Object>>>) mapEntry
					.getValue();

				Iterator subIter = subMap.entrySet().iterator();
				while (subIter.hasNext()) {
					Map.Entry mapEntry1 = (Map.Entry) subIter.next();
					ArrayList<ArrayList<Object>> eleList =
						(ArrayList<ArrayList<Object>>) mapEntry1.getValue();
					// The start signal returned by each distribution call is passed to the next
					// one.
					LinkedList<Object> tempList = getDataForImport(eleList);
					threadStartSignal =
							MultiThreadIXHelper.distributeObjectsToProcess(newSet,
																						   tempList,
																						   threadStartSignal,
																						   size);
				}
			}
		// Runs all collected jobs with the given thread count and mode.
		MultiThreadIXHelper.executeJobList(this, newSet, size, importMode);
	}

	private LinkedList<Object> getDataForImport(ArrayList<ArrayList<Object>> eleList) throws WTException {
		// Concatenates the batches in order into one list.
		LinkedList<Object> iterateList = new LinkedList<Object>();
			Iterator<ArrayList<Object>> itr = eleList.listIterator();
			while (itr.hasNext()) {
				ArrayList<Object> doctagWithArrMetaNode =
					itr.next();
				iterateList.addAll(doctagWithArrMetaNode);
			}
		return iterateList;
	}


	public Vector getImportFileNames(IxbReadRepository repository) throws WTException{
		// Uses the default format unless the handler reports its own, and the manifest's "format"
		// entry overrides both.
		String formatTypeString = IxbHelper.DEFAULT_EXPORT_FORMART_TYPE_NAME;
		ApplicationImportHandler applicationHandler = getApplicationImportHandler();
		if(applicationHandler instanceof ApplicationImportHandlerTemplate){
			formatTypeString =((ApplicationImportHandlerTemplate)applicationHandler).getFormatType().toString();
		}

		InputStream fileStream = null;
		BufferedReader br = null;

		try{

		      // The manifest is read line by line as UTF-8, and reading stops at the first
		      // "format" key.
		      fileStream = repository.getStreamByName(IxbHelper.JAR_MANIFEST_NAME);
			if (fileStream != null) {
					br = new BufferedReader(new InputStreamReader(fileStream, "UTF-8"));
					String s = null;
		 	while( (  s = br.readLine() ) != null ){
				   int tmpIndex = s.indexOf("=");
				// Lines without "=" or starting with "=" are skipped; "format=X" gives the key
				// "format" and the value "X".
				if(tmpIndex > 0){
				   String key = s.substring(0, tmpIndex);
				   String value = s.substring(tmpIndex + 1);
			 		if( key.equals("format")){
			 			formatTypeString = value;
			 			break;
			 		}
			 	}
		    }
            }
		}catch( Exception ex){
			// Any manifest read error is rethrown as a WTException.
			throw new WTException(ex);
		}
		finally{
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
			if (fileStream != null) {
				try {
					fileStream.close();
				} catch (IOException e) {
				}
			}
		}

		Vector<String> vFileNames = new Vector<String>();
		// JAXB formats take file names from an import list; other formats use every non-content
		// .xml file of the repository.
		if( IxbHelper.needUseJAXB(ExportImportFormatType.toExportImportFormatType(formatTypeString)))
		{
			InputStream importStream = null;
			try {
				// The list under METADATA is preferred, and the repository root is the fallback.
				importStream = repository.getStreamByName("METADATA/importList.txt");

				if( importStream == null )
					importStream = repository.getStreamByName("importList.txt");
			}
			catch (IOException ex2) {
				importStream = null;
			}
			if( importStream != null){
					try {
	                    br = new BufferedReader(new InputStreamReader(importStream, "UTF-8"));
	                String line = null;
					while((line = br.readLine()) != null){
						// Blank lines are skipped and names are trimmed.
						if (line.trim().length() > 0) {
							vFileNames.add(line.trim());
						}
						}
					} catch (IOException exception) {
						throw new WTException(exception);
					} finally {
	                    if (br != null) {
	                        try {
	                            br.close();
	                        } catch (IOException e) {
	                        }
	                    }
	                    if (importStream != null) {
	                        try {
	                        	importStream.close();
	                        } catch (IOException e) {
	                        }
	                    }
	                }
				}
				else{
					// Without an import list, an XML handler supplies all object ids, using the
					// shared table; any other handler leaves the list empty.
					if(applicationHandler instanceof ApplicationImportHandlerForXml){
						ApplicationImportHandlerForXml importHandler =(ApplicationImportHandlerForXml) applicationHandler;
						if (importHandler.getTable() == null) {
							importHandler.setTable(table);
						}
						try {
							vFileNames.addAll(importHandler.getAllObjectsId(validate));
						} catch (Exception e) {
							throw new WTException(e);
						}
					}
				}
			}
			else {
						vFileNames.addAll(repository.getNonContentFileNamesByExtension("xml"));
					}

			return vFileNames;
		}
	private void processFromObjectList( Vector doc, boolean importMode) throws WTException {
		// Process documents
		int impListSize = doc.size();
		// Walks the same three-level priority structure as impList and handles one document at a
		// time: prepare, check conflicts, then import or preview.
		for (int i = 0; i < impListSize; i++) {
			Vector vDocuments1 = (Vector) doc.get(i);
			if (vDocuments1 == null)
				continue;
			int vDocuments1Size = vDocuments1.size();
			for (int j = 0; j < vDocuments1Size; j++) {
				Vector vDocuments2 = (Vector) vDocuments1.get(j);
				if (vDocuments2 == null)
					continue;
				int vDocuments2Size = vDocuments2.size();
				for (int k = 0; k < vDocuments2Size; k++) {
					// The element is cast to IxbDocument, so this list must hold parsed documents,
					// not file names.
					IxbDocument doc1 = prepareDocForImport(((IxbDocument) vDocuments2
										.get(k)));
					// Conflicts are checked per document just before it is imported or previewed.
					checkConflictsForOneDocFromJar(doc1);
					if(importMode){
						importOneDoc(doc1);
	        		} else {
						previewOneDoc(doc1);
	            	}
					countFilesImported++;
					if (countFilesImported % 10 == 0) {
						LogHelper.userLog("48", Long.toString(countFilesImported), 50);
					}
				}
			}
		}
	}

	public void processJarFile(IXBJarReader jarReader, boolean importMode) throws WTException {
		processRepository(new IxbJarRepository(jarReader), importMode);
	}

	public void processRepository(IxbReadRepository repository, boolean importMode) throws WTException {
		try (final ProfilePoint prof = ProfilePoint.profileAction("ProfAction_Importer_processRepository")) {
			// Wall-clock start time used for the processing-time log lines.
			long start = System.currentTimeMillis();
			PP("Start Time to process jar = " + start);

			LogHelper.userLog("47");
			try {

				// The configurator receives this importer and the repository and drives the import
				// or preview in the given mode.
				ImportConfigrator im = new ImportConfigrator(repository, this);

				// mark the documents tagged as ignored before importing
				setIgnoredDocuments(repository);
				im.doImport(importMode);

				long end = System.currentTimeMillis();
				PP("End Time of jar processing = " + end);
				PP("Total processing time = " + ((end - start) / 1000) + "sec.");

			} catch (Throwable t) {
				throw t;
			}
		}
	}

	private TreeMap<Integer, TreeMap<Integer,ArrayList <ArrayList<Object>>>> getPriorityTable(Vector vFileNames) throws WTException{
			// Outer keys are import priorities, inner keys additional priorities, and each value
			// is a list of batches with at most getBatchSize entries.
			TreeMap<Integer,TreeMap<Integer,ArrayList <ArrayList<Object>>>> vjarDocuments = new TreeMap<Integer,TreeMap<Integer,ArrayList <ArrayList<Object>>>>();
			int size = getBatchSize();
			boolean addDocObjects = false;
			int vFileNamesSize = vFileNames.size();
			// When all files fit in one batch the parsed documents are stored; otherwise only
			// names are stored, which importIxbDocuments can parse again through
			// getDocumentByFileName.
			if(vFileNamesSize <= size){
				addDocObjects = true;
			}
			for (int index=0;index<vFileNamesSize;index++)
			{
				String documentName = (String)(vFileNames.elementAt(index));
				// Every file is parsed here to find its priorities, whichever form is stored.
				IxbDocument doc =getDocumentByFileName(documentName);
				dtdFromXML = getDTDFromXML(doc);
				ElementImporter vh = getImportHandler(doc.getTag());
			if (vh != null) {
				int priority1 = vh.getImportPriority();
				int priority2 = vh.getAdditionalImportPriority(doc);
				// Creates the inner map and a first empty batch on first use of a priority pair.
				if (vjarDocuments.get(priority1) == null) {
					vjarDocuments.put(priority1, new TreeMap<>());
				}
				TreeMap docMap = vjarDocuments.get(priority1);
				if (docMap.get(priority2) == null) {
					ArrayList docCollection = new ArrayList<>();
					docCollection.add(new ArrayList<>());
					docMap.put(priority2, docCollection);
				}
				ArrayList docList = (ArrayList) docMap.get(priority2);
				ArrayList lastDocList = (ArrayList) docList.get(docList.size() - 1);
				// Example: with a batch size of 2, three documents of the same priorities end up
				// as [[d1, d2], [d3]].
				if (lastDocList.size() == size) {
					lastDocList = new ArrayList<>();
					docList.add(lastDocList);
				}
				if (addDocObjects) {
					lastDocList.add(doc);
				} else {
					lastDocList.add(documentName);
				}
			} else {
				// A document without a handler is reported as a SOLUTION_NOT_FOUND conflict under
				// its localId.
				generalConflictSet.setCurrentObjectID((doc).getValue("ObjectID/localId"));
				generalConflictSet.addConflict(IXBConflictType.SOLUTION_NOT_FOUND,
											   new IXBImpConflict(
														  "wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
														  "SOLUTION_NOT_FOUND",
														  new Object[] { (doc).getValue("ObjectID/localId"), (doc).getTag() },
														  (doc).getValue("ObjectID/localId"), true), doc,
											   this, null);
			}
		}
		return vjarDocuments;
		}

    public void importIxbDocuments(IxbReadRepository repository,boolean importMode) throws WTException {
        importIxbDocuments(repository.getDocuments(), importMode);
    }
    
	protected void importIxbDocuments( List docList, boolean importMode) throws WTException {
		try (final ProfilePoint prof =
					 ProfilePoint
						 .profileActivity("ProfActivity_Importer_importIxbDocuments")) {
			// Entries may be parsed documents or file names; file names are parsed here, and other
			// entries are skipped.
			ArrayList<IxbDocument> newList = new ArrayList<>();
			for (int i = 0; i < docList.size(); i++) {
				IxbDocument doc = null;
				Object objDoc = docList.get(i);
				if (objDoc instanceof IxbDocument) {
					doc = (IxbDocument) objDoc;
				} else if (objDoc instanceof String) {
					doc = getDocumentByFileName((String) objDoc);
				} else {
					continue; // skip the list.
				}
				ElementImporter importHandler = getImportHandler(doc.getTag());

				// Links and other objects are logged to different loggers.
				if (isLink(getObjectClass(doc, importHandler))) {
					logLink(doc, importHandler);
				} else {
					logObject(doc, importHandler);
				}
				// Each document is prepared (action, unwrapping, mapping or tuning) before the
				// batch is processed.
				newList.add(prepareDocForImport(doc));
			}
			// The whole list is handled as one batch for conflict checking.
			doBatchImport(newList, importMode);
		}

	}

	private void doBatchImport(ArrayList<IxbDocument> newList, boolean importMode) throws WTException {
		try (final ProfilePoint prof = ProfilePoint.profileAction("ProfAction_Importer_doBatchImport")) {
		// Conflicts are checked for the whole list before any document is imported.
		checkConflictsForDocsFromJar(newList);
		// Any unresolved conflict stops the batch: nothing is imported or previewed and the
		// counter is not advanced.
		if (generalConflictSet.hasUnresolvedConflicts()) {
			return;
		}
		if( importMode){
			importDocBatch(newList);
		}
		else{
			// Preview runs one document at a time with its current object id set, which is reset
			// afterwards.
			for (int iter = 0; iter< newList.size();iter++) {
				IxbDocument docPrev1 = newList.get(iter);
				setCurrentObjId(docPrev1);
				previewOneDoc(docPrev1);
			}
			setCurrentObjId(null);
		}

		// The count grows by the batch size, so progress is logged only when the total lands
		// exactly on a multiple of 10; totals 7 then 14 log nothing.
		countFilesImported+=newList.size();

		if (countFilesImported%10 == 0) {
			LogHelper.userLog("48", Long.toString(countFilesImported), 50);
		}
		}

	}

	/**
	* Find the correct place in the Vector vElements to insert sElement and insert it
	* Objects in list are sorted in following order:
	* <br> first by container
	* <br> second by number in new list inside of container
	* <br> third by priority
	* <br> fourth by version and iteration id
	* @param vElements
	* @param sElement
	* @throws WTException
	*/
	private void insertExternalNameToList(Vector vElements, String vPriority, String sElement)
						throws WTException
	{
		// Inserts sElement before the first entry it does not sort after, so equal keys go before
		// existing ones.
		int index = 0;
		for (index=0; index<vElements.size(); index++)
		{
			String sTmpElement = (String)vElements.elementAt(index);
			// get rid of priority prefix
			int j = vPriority.length()+1;
			// Names start with the priority and an underscore, which are cut off; the rest is
			// "p1_p2_p3" with an optional "_versionId_iterationId_level".
			sTmpElement = sTmpElement.substring(j);
			String sElementNoPrefix = sElement.substring(j);
			// Example: after the prefix, "1_2_3" gives p1 1, p2 2 and p3 3, and the third number
			// after those would be the version level.
			StringTokenizer tokenizer = new StringTokenizer(sElementNoPrefix, "_");
			int iPosition1 = Integer.parseInt(tokenizer.nextToken());
			int iPosition2 = Integer.parseInt(tokenizer.nextToken());
			int iPosition3 = Integer.parseInt(tokenizer.nextToken());
			String vId   = null;
			String iId   = null;
			int    vLevel;
			if (tokenizer.hasMoreTokens())
			{
				vId   = tokenizer.nextToken();
				iId   = tokenizer.nextToken();
				vLevel = Integer.parseInt(tokenizer.nextToken());
			}
			tokenizer = new StringTokenizer(sTmpElement, "_");
			int iPosition1Tmp = Integer.parseInt(tokenizer.nextToken());
			int iPosition2Tmp = Integer.parseInt(tokenizer.nextToken());
			int iPosition3Tmp = Integer.parseInt(tokenizer.nextToken());
			String vIdTmp   = null;
			String iIdTmp   = null;
			int vLevelTmp;
			if (tokenizer.hasMoreTokens())
			{
				vIdTmp   = tokenizer.nextToken();
				iIdTmp   = tokenizer.nextToken();
				vLevelTmp = Integer.parseInt(tokenizer.nextToken());
			}
			// now sort
			if (iPosition2 < iPosition2Tmp)  // another container
				break;
			else if (iPosition2 == iPosition2Tmp)  // same container
			{
				// With the same second number, the smaller third number goes first; example:
				// "1_2_3" is placed before "1_2_5".
				if (iPosition3 < iPosition3Tmp)  // new number in the list is smaller
					break;
				else if (iPosition3 == iPosition3Tmp)  // same number
				{
					// With the first three numbers compared, the smaller first number goes first.
					if (iPosition1 < iPosition1Tmp)  // priority is smaller
						break;
					else if (iPosition1 == iPosition1Tmp)  // same priority
					{
						// With equal numbers, versions are compared; when either name lacks
						// version parts, the new name goes before the existing one.
						if (vId != null && iId != null && vIdTmp != null && iIdTmp != null)
						{
						// Version and iteration ids are joined as "version.iteration" to build
						// comparable series values.
						Series version = MultilevelSeries.newMultilevelSeries(VersionIdentifier.class.getName(), vId+"."+iId);
						Series versionTmp = MultilevelSeries.newMultilevelSeries(VersionIdentifier.class.getName(), vIdTmp+"."+iIdTmp);
						// The new name goes first when its version is lower than or equal to the
						// existing one.
						if (version.lessThan(versionTmp) || version.equals(versionTmp))
							break;
						}
						else
							break;
					}
				}
			}
		}

		// Appends at the end when no earlier position was found.
		if (index < vElements.size())
			vElements.insertElementAt(sElement, index);
		else
			vElements.addElement(sElement);
	}

	public void previewJarFile(IXBJarReader jarReader) throws WTException {
		previewRepository(new IxbJarRepository(jarReader));
	}

	public void previewRepository(IxbReadRepository repository) throws WTException {
		// Resets the counter and opens a fresh id table for the preview run.
		countFilesImported = 0;
		htModifiedObjects = new Hashtable();
		LogHelper.startIxbLogEnvironment(applicationImportHandler);
			Transaction transaction = new Transaction();

			try {
				// The preview runs inside a transaction that is always rolled back, so nothing it
				// does is kept.
				transaction.start();
				processRepository(repository, false);
			} finally {
				transaction.rollback();
			}

		LogHelper.userLog("86", Long.toString(countFilesImported));
		// The id table is dropped only after a preview that did not throw.
		htModifiedObjects = null;
	}

    protected void importOneDoc(IxbDocument doc) throws WTException	{

        // Handlers are prepared with the single document before it is imported.
        List newList = new ArrayList();
        newList.add(doc);
        prepareForImportProcessing(newList);
        importElement(doc);
    }

    // Imports the documents grouped by tag and action, in batches of getBatchSize().
    protected void importDocBatch( List<IxbDocument> batchList) throws WTException {

        // Batch size comes from getBatchSize, so JAXB formats use smaller batches.
        int size = getBatchSize();


        // Documents are grouped by tag and action, because importElements takes one tag and one
        // action per call.
        Map<String, Map<String, List<IxbElement>>> tagActionMap = buildTagActionMap(batchList);
        for(Map.Entry<String, Map<String, List<IxbElement>>> entryByTag : tagActionMap.entrySet()) {
            String tag = entryByTag.getKey();
            Map<String, List<IxbElement>> actionMap = entryByTag.getValue();
        for(Map.Entry<String, List<IxbElement>> entryByAction : actionMap.entrySet()) {
            String action = entryByAction.getKey();
            List<IxbElement> actionDocs = entryByAction.getValue();
            // Example: 250 documents with a batch size of 100 are imported as [0,100), [100,200)
            // and [200,250).
            for ( int i = 0; i < actionDocs.size(); i += size) {
                List<IxbElement> iterateList = null;
                // A group that fits in one batch is passed whole, without a sublist view.
                if (i == 0 && actionDocs.size() <= size) {
                    iterateList = actionDocs;
                }else {
                    iterateList =
                            actionDocs.subList(i, Math.min( i + size, actionDocs.size() ) );
                }
                // Handlers are prepared for exactly the documents of the next batch.
                prepareForImportProcessing(iterateList);
                importElements(action, tag, iterateList);
				}
			}
        }
    }

    protected Map<String, Map<String, List<IxbElement>>> buildTagActionMap(List<IxbDocument> batchList) throws WTException	{
        Map<String, Map<String, List<IxbElement>>> tagActionMap = new HashMap<>();
        
        // A null list gives an empty map.
        int size = (batchList == null) ? 0 : batchList.size();
        for (int i = 0; i < size; ++i) {
            IxbDocument doc = (IxbDocument) batchList.get( i );
            String tag = doc.getTag();
            String actionName = IxbHndHelper.getActionName(doc, this);

            // HashMaps give no defined order over tags or actions; only the documents inside one
            // list keep the order of batchList.
            Map<String, List<IxbElement>> actionMap = tagActionMap.get(tag);
            if(actionMap == null) {
                actionMap = new HashMap<>();
                tagActionMap.put(tag, actionMap);
            }
            List<IxbElement> actionDocs = actionMap.get(actionName);
            if(actionDocs == null) {
                actionDocs = new ArrayList<>();
                actionMap.put(actionName, actionDocs);
            }
            actionDocs.add(doc);
        }

        return tagActionMap;
    }

    protected void checkConflictsForOneDocFromJar(IxbDocument doc) throws WTException	{
        String actionName = "";
        // Documents with the "Ignore" action get no conflict check.
        actionName = IxbHndHelper.getActionName(doc, this);

        if (!"Ignore".equals(actionName)) {
            List iDocs = new ArrayList();
            iDocs.add(doc);
            // Handlers are prepared, the document is checked, and messages are finalized right
            // away.
            prepareForCheckConflicts(iDocs);

            	checkConflicts(doc);

            	finalizeMessagesForCheckConflicts();
            }
        }

    protected void checkConflictsForDocsFromJar(List<IxbDocument> list) throws WTException {
        List<IxbDocument> iDocs = new ArrayList<>();
        // Filters out documents whose action is "Ignore".
        for (int i = 0, size = list.size(); i < size; ++i) {
            IxbDocument doc = (IxbDocument) list.get(i);
            String actionName = IxbHndHelper.getActionName(doc, this);
            if (!"Ignore".equals(actionName)) {
                    iDocs.add(doc);
                }
            }

        // Checks run only when something is left, which also gives checkConflictsBatch a first
        // document to read the DTD from.
        if (iDocs.size() > 0) {
            prepareForCheckConflicts(iDocs);
            checkConflictsBatch(iDocs);
            finalizeMessagesForCheckConflicts();
        }
    }

    private void prepareForCheckConflicts(List<IxbDocument> newList) throws WTException {

        try {
        	// Copies into a raw list for the handler manager; preparation failures are logged, not
        	// rethrown.
        	List iDocs = new ArrayList();
        	iDocs.addAll(newList);
        	ixbHandlersManager.prepareForCheckConflicts(iDocs);
        } catch (WTException e) {
            LogHelper.devExc(e, "prepareForCheckConflicts");
        }

    }

    protected void previewOneDoc(IxbDocument doc) throws WTException	{
        // Handlers are prepared with the single document before it is previewed.
        List newList = new ArrayList();
        newList.add(doc);
        prepareForImportProcessing(newList);
        previewElement (doc);
    }

    protected IxbDocument prepareDocForImport( IxbDocument doc) throws WTException {

        boolean enableTuning = getContextData().isEnableTuning();
        // With tuning enabled and a policy file, the XSL policy writes the action and parameters
        // into the document.
        if (enableTuning && xslPolicyFile != null) {
            doc = IxbActionsHelper.writeActionAndParametersToFileXML(doc, xslPolicyFile);
        } else {
            IxbElement rootElement;
            IxbElement actionIxb;
            String documentActorParam;
            rootElement = doc.getRootElement();
            // Without a policy, the importer's actor replaces any action in the document.
            documentActorParam = this.actorName;
            actionIxb = doc.getElement("actionInfo/action");
            if (actionIxb == null) {
                rootElement.addValue("actionInfo/action", documentActorParam);
            }
            else {
                // The whole actionInfo element is removed before the action is added again;
                // example: an action of "Ignore" with actor "PickExistingObject" becomes
                // "PickExistingObject".
                rootElement.removeChildElement(doc.getElement("actionInfo"));
                rootElement.addValue("actionInfo/action", documentActorParam);
            }
        }

        // A wrapper is unwrapped so mapping or tuning starts from the parsed document.
        if (doc instanceof IxbDocumentWrapper) {
            doc = ((IxbDocumentWrapper)doc).getOrginalDoc();
        }
        if (needMapping) {
            // the wrapper is given this Importer so that handlers can apply the mappings
            doc= new IxbDocumentWrapper(doc,this,needMapping,needContextMapping,1);
        }else if (enableTuning) {
            // With tuning but no mapping, documents that external tuning supports go through it,
            // sharing the table; all others use the built-in tuner.
            if( IxbHelper.canBeHandledByExternal(doc)){
               doc = IxbHelper.tunerByExternal(doc,tuner,this.applicationImportHandler,table);
			}
           else{
               doc = tuner.tuneXMLFile(doc);
           }
        }
        return doc;
    }


	private void logMappingToXML(final IxbDocument doc) throws WTException {
		// The document must be an IxbDocumentWrapper; mapped values are compared with the values
		// of the document it wraps.
		final IxbDocument orginalDoc = ((IxbDocumentWrapper)doc).getOrginalDoc();
		String refId = doc.getValue("ObjectID/ufid");
		HashMap<String,Object> dataMap = new HashMap<>();
		String[] TagsToValidate = {"lifecycleInfo/lifecycleTemplateName",
			"lifecycleInfo/lifecycleState",
			"versionInfo/versionId",
			"folderPath","objectContainerPath"};

		HashMap<String, String> attrTags = new HashMap<>();
		attrTags.put("lifecycleInfo/lifecycleTemplateName",
					 getMappingDisplay("18"));
		attrTags.put("lifecycleInfo/lifecycleState",
					 getMappingDisplay("19"));
		attrTags.put("versionInfo/versionId",
					 getMappingDisplay("22"));
		attrTags.put("folderPath", getMappingDisplay("17"));
		attrTags.put("objectContainerPath", getMappingDisplay("CONTEXT"));

		// Only the five tags listed above are compared, and only a non-null original value that
		// differs from the mapped value is logged.
		for (String tag : TagsToValidate) {
			String orgValue = orginalDoc.getValue(tag);
			String newValue = doc.getValue(tag);
			if (orgValue != null && !orgValue.equals(newValue)) {
				dataMap.clear();
				dataMap.put("attribute", attrTags.get(tag));

				dataMap.put("to",newValue);
				dataMap.put("from",orgValue);
				dataMap.put("refId",refId);
				String[] msgParams = {attrTags.get(tag),orgValue,newValue};
				// Each change is logged with its localized attribute name, the old and new value
				// and the ufid.
				logger.getLogger("Mapping").logData(dataMap, "federation_mapping_happen",msgParams);
			}
		}
	}

	private String getMappingDisplay(String key) {
		// Uses the default locale, unlike getLocalizedMessage, which uses the IX session locale.
		return WTMessage
			.getLocalizedMessage("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
								 key, new Object[] { });
	}
	private void prepareForImportProcessing(List list) throws WTException	{
		try (final ProfilePoint prof =
					 ProfilePoint
						 .profileAction("ProfAction_Importer_prepareForImportProcessing")) {
        try {
			// Class handlers are prepared before attribute handlers; failures are logged and not
			// rethrown.
			ixbHandlersManager.prepareForImport(list);
			attributeExporterImporterManager.prepareForImport(list);
		} catch (Exception ex) {
	    	LogHelper.devExc(ex, "prepareForImportJar");
			}
		}
	}

	private void insertObjectInHashtable(Hashtable  hFolderPaths,
										 IxbDocument doc, ElementImporter importHandler)
																						  throws WTException
	{
	    // Documents are grouped by container path, and documents without one share the
	    // NO_CONTAINER group.
	    String objPath = doc.getValue("objectContainerPath");
	    if (objPath == null) {
			objPath = NO_CONTAINER;
		}
		// A new group starts with the document; otherwise the document is inserted in version
		// order.
		Vector vPath = (Vector)hFolderPaths.get(objPath);
		if (vPath == null)
		{
			vPath = new Vector();
			vPath.addElement(doc);
			hFolderPaths.put(objPath, vPath);
		}
		else
		{
			// objects are ordered by version
			int j = 0;
			for (j=0; j<vPath.size(); j++)
			{
				IxbDocument docTnp = (IxbDocument)vPath.elementAt(j);
				// Inserted before the first entry whose version is not lower, so equal versions
				// put the newer entry first.
				if (compareDocs(doc, docTnp) <= 0)
					break;
			}
			if (j < vPath.size())
				vPath.insertElementAt(doc, j);
			else
				vPath.addElement(doc);
		}
	}

	private int compareDocs(IxbDocument doc1,
							IxbDocument doc2) throws WTException {
		// Version, iteration and level must all be present for doc1 to take part in version
		// ordering.
		String vId1 = doc1.getValue("versionInfo/versionId");
		String iId1 = doc1.getValue("versionInfo/iterationId");
		Integer level1 = null;
		// The level is parsed from trimmed text, and a non-numeric level throws
		// NumberFormatException.
		if (doc1.getValue("versionInfo/versionLevel") != null) {
			level1 =
					Integer.valueOf(doc1.getValue("versionInfo/versionLevel").trim());
		}
		// A doc1 missing version data sorts first, and a doc2 missing it sorts last; the level is
		// only checked for presence.
		if (vId1 == null || iId1 == null || level1 == null)
			return -1;
		// Example: "A.1" compared with "A.2" returns -1, and equal version strings return 0.
		Series version =
			MultilevelSeries.newMultilevelSeries(VersionIdentifier.class.getName(),
												 vId1 + "." + iId1);

		String vId2 = doc2.getValue("versionInfo/versionId");
		String iId2 = doc2.getValue("versionInfo/iterationId");
		Integer level2 = null;
		if (doc2.getValue("versionInfo/versionLevel") != null) {
			level2 =
					Integer.valueOf(doc2.getValue("versionInfo/versionLevel").trim());
		}
		if (vId2 == null || iId2 == null || level2 == null)
			return 1;
		Series versionTmp =
			MultilevelSeries.newMultilevelSeries(VersionIdentifier.class.getName(),
												 vId2 + "." + iId2);
		if (version.lessThan(versionTmp))
			return -1;
		else if (version.equals(versionTmp))
			return 0;
		return 1;
	}

	private static void PP (String value) {
		// Every developer log line from this class gets the "Importer: " prefix.
		LogHelper.devLog("Importer: " + value);
	}

    public void resetThreadedImporterData() throws WTException {
        // Resets only the calling thread's data, then reinitializes the shared context data.
        ThreadedImporterData threadedImporterData = getCurrentThreadedImporterData();
        threadedImporterData.init();
	    getContextData().reinitialize();
    }



    /**
	 * Sets whether the lifecycle of the current object is imported after it is stored.
	 *
	 *@param flag boolean			flag to be shifted on
	 */
	public  void setImportLifeCycleAfterStore(boolean flag)
	{
		// Stored per object under the current object id of the calling thread.
		getCurrentThreadedImporterData().getObjectImportData(getCurrentObjId()) .setImportLifeCycleAfterStore(flag);
	}


	public boolean isImportLifeCycleAfterStore(){
		return getCurrentThreadedImporterData().getObjectImportData(getCurrentObjId()).isImportLifeCycleAfterStore();
	}

	/**
	 * Indicates that lifecycle has already been imported
	 */
	public void setLifeCycleAlreadyImported(boolean flag) {
		getCurrentThreadedImporterData().getObjectImportData(getCurrentObjId()).setLifeCycleAlreadyImported(flag);
	}
	public boolean isLifeCycleAlreadyImported  () {
		return getCurrentThreadedImporterData() .getObjectImportData(getCurrentObjId()).isLifeCycleAlreadyImported();
	}
  public  boolean isImportLifeCycleAfterStore(IxbElement    value)
																		   throws WTException
	{
		String currentObjId = IxbHndHelper.findUniqueObjectId(value);
		// Reads the flag for the object of the given element rather than the current object id.
		return getCurrentThreadedImporterData().getObjectImportData(currentObjId).isImportLifeCycleAfterStore();
	}


    public boolean isCheckTypeConstraints() throws WTException {
        return getContextData().isCheckTypeConstraints();
    }

    public boolean isIgnoreMissingRoleFailure() throws WTException {
        return getContextData().isIgnoreMissingRoleFailure();
    }

	public void setCheckTypeConstraints(boolean checkTypeConstraints) throws WTException {
		getContextData().setCheckTypeConstraints(checkTypeConstraints);
	}
	public boolean isPopulateMissingTypeAttributess() throws WTException {
		return getContextData().isPopulateMissingTypeAttributess();
    }
	public void setPopulateMissingTypeAttributess(boolean populateMissingTypeAttributess) throws WTException {
		getContextData().setPopulateMissingTypeAttributess(populateMissingTypeAttributess);
	}


	public void setIsCreateOperation(boolean createOperation){
		getCurrentThreadedImporterData().getObjectImportData(getCurrentObjId()).setCreateOperation(createOperation);
	}
    public  boolean isCreateOperation() 	{
		return getCurrentThreadedImporterData().getObjectImportData(getCurrentObjId()).isCreateOperation();
	}

    public void setMethodOfImport(String methodOfImport) throws WTException {
        getContextData().setMethodOfImport(methodOfImport);
    }

    public String getMethodOfImport() throws WTException {
	    return getContextData().getMethodOfImport();
    }

	public WTContainerRef getCachedMasterContainerRef(String masterUfid) {
		if (masterUfid != null) {
			// Returns null when the master is not cached; a cached master is cast to WTContained.
			Mastered m = (Mastered) masterUfidMasteredCache.get(masterUfid);
			if (m != null) {
				return ((WTContained)m).getContainerReference();
			}
		}
		return null;
	}

	public void cacheTheMaster(String masterUfid, Mastered m) {
		if (masterUfid != null && m!= null) {
			// Null keys or masters are ignored, and the bounded cache may drop older entries.
			masterUfidMasteredCache.put(masterUfid, m);
		}
	}
    public Mastered getCachedMaster(String masterUfid){
        if (masterUfid != null) {
            return (Mastered)masterUfidMasteredCache.get(masterUfid);
		}
		return null;
	}
    public void removeKeyFromContext(String key) {
    	// Removes the key from the inherited general context.
    	this.generalContext.remove(key);
    }

    synchronized public void increaseCountOfNewObjects() {
		// Synchronized so that counts from concurrent import threads are not lost.
		countOfNewObjects++;
	}

    synchronized public void increaseCountOfOldObjects() {
        countOfOldObjects++;
    }

    synchronized public void increaseCountOfUpdatedObjects() {
        countOfUpdatedObjects++;
    }

    synchronized public void increaseCountOfIgnoredObjects() {
        countOfIgnoredObjects++;
    }

    synchronized public void increaseCountOfCheckedOutObjects() {
        countOfCheckedOutObjects++;
    }

    @Deprecated
    public ApplicationImportHandler getAapplicationImportHandler() {
		return getApplicationImportHandler();
	}

    public static int getNumThreads () {
		return numThreads;
	}

    public static int getNumObjPerThread(){
        return numObjPerThread;
	}

    public int getBatchSize () {
		// JAXB formats get a batch size of one hundredth of IMPORT_BATCH_SIZE, but at least 1;
		// example: 10000 gives 100 and 50 gives 1.
		boolean jaxBEnabled =
			(applicationImportHandler instanceof ApplicationImportHandlerTemplate && IxbHelper.needUseJAXB(((ApplicationImportHandlerTemplate)applicationImportHandler)
								 .getFormatType()));
		if (jaxBEnabled) {
			return Math.max(1, IMPORT_BATCH_SIZE / 100);
		}
		return IMPORT_BATCH_SIZE;
	}

    public long getCountFilesImported() {
		return countFilesImported;
	}

    synchronized public void increaseCountFilesImported() {
        countFilesImported++;
    }

	synchronized public void increaseCountFilesImported(int count) {
		countFilesImported+=count;
	}
    public void setUpdateMasterAttribute(boolean flag) {
    	getCurrentThreadedImporterData().getObjectImportData(getCurrentObjId()).setUpdateMasterAttribute(flag);
    }
    public boolean isUpdateMasterAttribute () {
        return getCurrentThreadedImporterData().getObjectImportData(getCurrentObjId()).isUpdateMasterAttribute();
    }

    public  boolean isPartialImport() throws WTException {
        return getContextData().isPartialImport();
}


   public void setPartialImport(boolean partialImport) throws WTException {
        getContextData().setPartialImport(partialImport);
    }



	/**
	 * Indicates whether XML import should map values
	 *
	 * @return
	 */
    public  boolean isNeedMapping() {
        return needMapping;
    }
    public Map<String, HashSet<Object>> getMappingInfoCache()	{
        return mappingInfoCache;
    }
    public boolean isNeedContextMapping() {
        return needContextMapping;
    }
    public void setNeedContextMapping(boolean needContextMapping){
        this.needContextMapping = needContextMapping;
    }
    public boolean isJarInJarImport() {
        // The same constant serves as the MethodContext key and as the expected value.
        String jarOfJar = (String)MethodContext.getContext().get(IxbHelper.JAR_OF_JAR_TRUE);
        if(jarOfJar != null && IxbHelper.JAR_OF_JAR_TRUE.equals(jarOfJar)) {
            return true;
        }
        return false;
    }

    public boolean isPreviewOnly(){
        return previewOnly;
    }
    public boolean isLightPreview() {
        return lightpreview;
    }

	private void logObject(final IxbDocument doc, final ElementImporter importHandler) throws WTException {
		ImportObject imp = new ImportObject();
		final HashMap<String, String> dataMap = new HashMap<>();
		// The reference falls back from ufid to localId and then to an empty string.
		String refId = doc.getValue("ObjectID/ufid");
		if (refId == null) {
			refId = doc.getValue("ObjectID/localId");
		}
		if (refId == null) {
			refId = "";
		}
		imp.setId(refId);
		// The identity shown in the log comes from the handler's display id.
		imp.setIdentity(importHandler.getObjectDisplayID(doc, this));
		logger.getLogger("ImportObject").log(imp, LoggingIfc.Severity.INFO);
	}

	private void logLink (final IxbDocument doc, final ElementImporter importHandler) throws WTException {
		// The link logger receives the document together with its handler.
		logger.getLogger("ImportLink").logLink(doc, importHandler);
	}

	private void logWarning(final IxbElement resultValue, final ElementImporter importHandler) throws WTException {
		// Records a warning in the detailed status before the user warning is logged.
		addDetailedStatus(resultValue, importHandler, null,IXB_RESOURCE,"object_import_warning");
		HashMap<String, Object> hash = new HashMap<>();
		// The reference is the ufid, or the localId when there is no ufid.
		String refId = resultValue.getValue("ObjectID/ufid");
		if(refId == null) {
			refId = resultValue.getValue("ObjectID/localId");
		}
		hash.put("refId", refId);
		String id = importHandler.getObjectDisplayID(resultValue, this);
		String messageParams[] = new String[1];
		messageParams[0] = id;

		// The message is localized with the IX session locale.
		hash.put("message",  getLocalizedMessage(IXB_RESOURCE,"object_import_warning",messageParams));
		LogHelper.userWarning("Warning",hash, IXB_RESOURCE, "object_import_warning", messageParams);
	}

	private void logSuccess(final IxbElement resultValue, final ElementImporter importHandler, Object processedObject) throws WTException {
		// The detailed status is added before the success line is logged.
		addDetailedStatus(resultValue, importHandler, processedObject,IXB_RESOURCE);
		String msg = null;

		final HashMap<String, Object> loggableObj = new HashMap<>();
		String id;
		id = null;
		if (processedObject != null) {
			id = null;
			// Prefers the persisted object's identity, and falls back to the handler's display id
			// when none is found or the identity contains "WTTypeDefinition".
			if (processedObject instanceof Persistable){
				id = IxbHndHelper.getDisplayIdentityForIxb((Persistable)processedObject);
			}
			if( id == null || id.indexOf("WTTypeDefinition") > -1) {
				id = importHandler.getObjectDisplayID(resultValue, this);
			}
			String[] msgParams = { id };
			String keyForLog = null;
			// Only template handlers choose a message: objects that already existed get
			// "object_import_exist", new ones "object_import_success"; for other handlers and for
			// ignored objects both stay null.
			if (importHandler instanceof ClassExporterImporterTemplate) {
			ClassExporterImporterTemplate obj =
				(ClassExporterImporterTemplate)importHandler;
			if (obj != null && !obj.isObjectIgnored(resultValue)) {
				if (!obj.isObjectNew(processedObject)) {
					msg = getLocalizedMessage(IXB_RESOURCE, "object_import_exist",msgParams);
					keyForLog = "object_import_exist";
				} else {
					msg = getLocalizedMessage(IXB_RESOURCE, "object_import_success",msgParams);
					keyForLog = "object_import_success";
				}
			}
			}
			// The reference is the ufid, or the localId when there is no ufid.
			String refId = resultValue.getValue("ObjectID/ufid");
			if(refId == null) {
				refId = resultValue.getValue("ObjectID/localId");
			}
			loggableObj.put("refId", refId);
			loggableObj.put("message",msg);
			loggableObj.put("localRef",resultValue.getValue("ObjectID/localId"));
					loggableObj.put("localIdentity",id);
			// Logs the success entry even when no message key was chosen.
			logger.getLogger("Success").logData(loggableObj, keyForLog,msgParams);
		}
	}

	private String getLocalizedMessage(String resource, String key, String[] params)
		{
			// Messages are localized with the IX session locale.
			return WTMessage.getLocalizedMessage(resource,key,params,IxbHndHelper.getIXSessionLocale());
		}
	private static String getStrackTraceMsg(StackTraceElement[] stackTrace ) {
		// Joins the stack frames, one per line.
		StringBuffer sb = new StringBuffer();
		for (StackTraceElement clazz: stackTrace) {
			sb.append(clazz.toString());
			sb.append("\n");
		}
		return sb.toString();
	}

		/**
	 * Check whether class is link.
	 *
	 * @param clazz input class
	 * @return true if class is link
	 */
	private static boolean isLink(Class clazz) {
		if (clazz == null) return false;
		// A null class is never treated as a link.
		return Link.class.isAssignableFrom(clazz);
	}

	private static Class getObjectClass(IxbElement source, ElementImporter importer) throws WTException {
		Class ret = null;
		// The handler's class name is preferred; otherwise the text of localId before the first
		// colon is used, so "pkg.Thing:42" gives "pkg.Thing".
		String className = importer.getObjectClassName();

		if(className == null || className.isEmpty()) {
			String localId = source.getValue("ObjectID/localId");
			if(localId != null) {
				int index = localId.indexOf(":");
				if(index != -1){
					className = localId.substring(0,index);
				}
			}
		}
      	 		try {
			// Any load failure, including a null class name, yields null.
			ret = Class.forName(className);
      	 		} catch (Exception e) {
      	 		}
		return ret;
	}



	private void addDetailedStatus(final IxbElement resultValue, final ElementImporter importHandler,
							 Object returnValue,String resourceName) throws WTException {
		addDetailedStatus(resultValue, importHandler, returnValue, resourceName, null);
	}

	private void addDetailedStatus(final IxbElement resultValue, final ElementImporter importHandler,
							 Object returnValue,String resourceName,String defaultKey) throws WTException {
		// Does nothing unless detailed status is enabled.
		if(detailedStatus){
			String ufid = resultValue.getValue("ObjectID/ufid");
			if(ufid == null) {
				ufid = resultValue.getValue("ObjectID/localId");
			}
			String id = null;
			// The identity of the returned object is preferred; without one, the handler's display
			// id is used.
			if( returnValue != null){
				id =  IxbHndHelper.getDisplayIdentityForIxb(returnValue);
			} else {
				id = importHandler.getObjectDisplayID(resultValue, this);
			}
			String[] msgParams = {id};
			// A key passed in by the caller wins over the derived one.
			String keyForLog = defaultKey;
			if(keyForLog == null) {
				keyForLog = "object_import_error";
				// Template handlers map existing objects to "object_import_exist", new ignored
				// objects to "object_import_warning" and other new objects to
				// "object_import_success"; other handlers keep "object_import_error".
				if (importHandler instanceof ClassExporterImporterTemplate) {
					ClassExporterImporterTemplate obj =
							(ClassExporterImporterTemplate) importHandler;
					if (obj != null) {
						if (!obj.isObjectNew(returnValue)) {
							keyForLog = "object_import_exist";
						} else {
							if (obj.isObjectIgnored(resultValue)) {
								keyForLog = "object_import_warning";
							} else {
							keyForLog = "object_import_success";
				}
						}
					}
				}
				// A null result always ends with the warning key, whatever was chosen above.
				if (returnValue == null) {
					keyForLog = "object_import_warning";
				}
			}
			// The entry is stored under the ufid, or the localId when there is no ufid.
			addInfoToImportStatus(ufid,resourceName,keyForLog,msgParams);
		}
	}
	private void addInfoToImportStatus(String id, String resource, String key, String[] params) {
		WTMessage message = new WTMessage(resource, key, params );
		IXBExpImpStatus status = null;
		// Status is recorded only for template handlers that have an import result.
		if(applicationImportHandler instanceof ApplicationImportHandlerTemplate){
			status = ((ApplicationImportHandlerTemplate)applicationImportHandler).getImportResult();
				if(status != null){
				status.addDetailedStatus(id, message);
				}
		}
	}

	public boolean isConflictAsError() {
		return generalConflictSet.isConflictAsError();
	}

	public void setConflictAsError(boolean isConflictAsError) {
		this.generalConflictSet.setConflictAsError(isConflictAsError);
    }

    public boolean isUseContainerFromXML() throws WTException {
        return getContextData().isUseContainerFromXML();
    }

    public void setUseContainerFromXML(boolean useContainerFromManifest) throws WTException {
        getContextData().setUseContainerFromXML(useContainerFromManifest);
    }

    @Override
    public ImportContextData getContextData() throws WTException {
        // Created lazily, so callers always get a context data object.
        if (null == expImpContextData) {
            expImpContextData = new ImportContextData();
        }
        return expImpContextData;
    }

    public String getLastKnownRepositoryForMapping() throws WTException {
        // Makes sure the context data exists before it is read.
        if (null == expImpContextData) {
            getContextData();
    }
    
        String repName = null;

        if (null != expImpContextData) {
            repName = expImpContextData.getLastknownRepository();
            if (repName == null) {
                return null;
            }
            // Text after the first "|" is dropped; example: "RepoA|Prod" gives "RepoA", and a name
            // without "|" is returned unchanged.
            int prodId = repName.indexOf("|");
            if (prodId < 0) {
                return repName; // No Product Info
            }

            return repName.substring(0, prodId);
        }
        return null;
    }

    public boolean previewCommonAttrJarFile(IXBJarReader jarReader) throws WTException {
    	return previewCommonAttrFromRepository(new IxbJarRepository(jarReader));
    }

    public boolean previewCommonAttrFromRepository(IxbReadRepository repository) throws WTException {
        InputStream commonAttrStream = null;
        try {
            // The common attributes entry is read from METADATA first and from the repository root
            // second.
            commonAttrStream = repository.getStreamByName("METADATA/common_attributes");
            if (commonAttrStream == null) {
                commonAttrStream = repository.getStreamByName("common_attributes");
    }
    
            // A missing or unparseable entry returns false without checking anything.
            if (commonAttrStream == null)
                return false;

            IxbElement doc = IxbHelper.newIxbDocument(commonAttrStream, false);
            if (doc == null) {
                return false;
            }
            // Each AttributeInfo names a handler class whose attribute sets are checked one at a
            // time.
            for (Enumeration e = doc.getElements("AttributeInfo"); e.hasMoreElements();) {

                IxbElement commonAttrInfo = ((IxbElement) e.nextElement());
                String handlerClassName = commonAttrInfo.getAttribute("Handler");
                for (Enumeration b = commonAttrInfo.getElements("Attributes"); b.hasMoreElements();) {

                    // Each attribute set is wrapped with the mapping processor and mapping logger,
                    // so the preview sees mapped values.
                    IxbDocumentWrapper wrap =
                        new IxbDocumentWrapper((IxbElement)b.nextElement(), processor,
                                               mappingLogger, true, needContextMapping,1);
                    // An unknown handler class makes Class.forName throw, which is rethrown below
                    // as a WTException.
                    IxbHndHelper.checkPreviewConflictForCommonAttribute (Class.forName(handlerClassName), null, wrap, this);
                    
                }
            }
            // True means the entry was found and every attribute set was checked.
            return true;
        } catch (IOException e) {
            LogHelper.devExc(e, "importCommonAttrPreview failed");
            throw new WTException(e);
        } catch (ClassNotFoundException e) {
            LogHelper.devExc(e, "importCommonAttrPreview failed");
            throw new WTException(e);
        } finally {
            closeQuietly(commonAttrStream);
        }
    }
    

    public void logCommonAttrConflict(LoggableConflict payload) throws WTException {
        // Common-attribute conflicts are logged as warnings on the Conflict logger.
        logger.getLogger("Conflict").log(payload, LoggingIfc.Severity.WARNING);
    }

	public void writeMappingInfoToLog() throws WTException {
        // Each key is a one-entry map from mapping type to its source/mapped pair.
        Iterator<Map.Entry<HashMap<String, Map<String, Object>>, String>> iterator = mappingLogger.MappingInfo.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<HashMap<String, Map<String, Object>>, String> pair = iterator.next();
            HashMap<String, Map<String, Object>> types = pair.getKey();
            Iterator<Map.Entry<String, Map<String, Object>>> itr = types.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<String, Map<String, Object>> type = itr.next();
                IxLoggingIfc logger = Importer.logger.getLogger("Mapping");
                // Every recorded mapping becomes one INFO entry on the Mapping logger.
                LoggableMapping mapping = new LoggableMapping();

                mapping.setMappingType(type.getKey());

                Map<String, Object> nestedPair = type.getValue();
                // Mapped values are never null, because logMapping stores "" instead.
                mapping.setMappedValue(nestedPair.get(MAPPED_VALUE).toString());
                mapping.setSourceValue(nestedPair.get(SOURCE_VALUE).toString());
                logger.log(mapping, LoggingIfc.Severity.INFO);
            }
        }
    }

    private static class Logger implements IxbLogger {

        /**
         * Keys are one-entry maps compared by content, so logging the same type, source and mapped
         * value again keeps a single entry.
         */
        private HashMap<HashMap<String, Map<String, Object>>, String> MappingInfo =
            new HashMap<HashMap<String, Map<String, Object>>, String>();

        @Override
        public void logMapping(String sourceValue, String mappingValue,
                               String mappingType) {
            // Builds the pair for one mapping, turning a null mapped value into an empty string.
            Map<String, Object> curPair = new HashMap<String, Object>();
            curPair.put(SOURCE_VALUE, sourceValue);
            curPair.put(MAPPED_VALUE, mappingValue == null ? "" : mappingValue);
            addToMappingInfo(curPair, mappingType);
        }

        private void addToMappingInfo(Map<String, Object> mapping,
                                      String mappingType) {
            HashMap<String, Map<String, Object>> info =
                new HashMap<String, Map<String, Object>>();
            info.put(mappingType, mapping);
            // Synchronized on the logger, so concurrent threads can add mappings.
            synchronized (this) {
                MappingInfo.put(info, "");
            }
	    	}
    }
    public MappingProcessor getProcessor() {
        return processor;
	}

    public IxbLogger getMappingLogger() {
		return mappingLogger;
	}

	private Set<WTContainerRef> getAllContainersInSystem()
																							   throws WTException
	{
	    Set<WTContainerRef> allContainers = new HashSet<>();
	    ContainerSpec containerSpec = new ContainerSpec();

	    // Queries every container with an empty ContainerSpec and resolves each one through its
	    // path into the per-thread cache.
	    QueryResult queryResult =
		(QueryResult)WTContainerHelper.service.getContainers(containerSpec);
	    while (queryResult.hasMoreElements())
		{

			WTContainer container =
				(WTContainer)queryResult.nextElement();
			String path =
				WTContainerHelper.getPath(newWTContainerRef(container));
			// A path that cannot be resolved gives null here.
			WTContainerRef cRef = getContainerRefFromPath(path);

			newWTContainerRef(cRef.getObjectId());
			allContainers.add(cRef);
		 }
	  return allContainers;
    }
	
	public Set<WTContainerRef> getAllContainers()
																						   throws WTException
	{
		// Reuses the set gathered during mapping setup, and queries afresh when there is none.
		if (containers != null) {

			return containers;
		}
		return getAllContainersInSystem();
	}
	
	public WTContainerRef newWTContainerRef(ObjectIdentifier key) throws WTException {
	WTContainerRef containerRef = null;
        // References are cached per thread by object identifier and created on the first request.
        ThreadedImporterData data = getCurrentThreadedImporterData();
        containerRef = data .getContainerRefForKey(key);
        if( containerRef == null){
            containerRef = WTContainerRef.newWTContainerRef(key);
            data.putContainerRefForKey(key, containerRef);
		}
	return containerRef;
	}
	public WTContainerRef newWTContainerRef(WTContainer container) throws WTException {
		WTContainerRef             containerRef    = newWTContainerRef(container.getPersistInfo().getObjectIdentifier());
		// Attaches the container to the cached reference, so later lookups with the same key
		// return a reference holding it.
		containerRef.setObject(container);
		return containerRef;
	}

	public WTContainerRef getContainerRefFromPath(String path) throws WTException
	{
	    WTContainerRef containerRef = null;
	    ThreadedImporterData data = getCurrentThreadedImporterData();
	    // Failed lookups are cached as null, so an unknown path is looked up only once per thread.
	    if (data.doesContainerKeyExist(path)) {
	        containerRef = data.getContainerRefForKey(path);
	    } else {
    		try {
                containerRef = WTContainerHelper.service.getByPath(path);
                data.putContainerRefForKey(path, containerRef);
    		} catch (WTException e) {
                data.putContainerRefForKey(path, null);
    		}
    	}
    	return containerRef;
	}

    public long getCountOfIgnoredObjects() {
        return countOfIgnoredObjects;
    }

    public long getCountOfUpdatedObjects() {
        return countOfUpdatedObjects;
    }

    public long getCountOfNewObjects() {
        return countOfNewObjects;
    }

	private synchronized void increaseBusinessObjectTypeCount(Object object)
		throws WTException {
		// Counts only when verification data collection is enabled.
		if (object != null &&
			getContextData().isEnableVerificationDataCollection()) {
			// Objects are grouped by display type localized in the context locale; example: two
			// objects shown as "Part" give {"Part": 2} and a total of 2.
			String type =
				IdentityFactory.getDisplayType(object).getLocalizedMessage(WTContext.getContext()
																		   .getLocale());
			Long curCount = countBusinessObjectsByType.get(type);
			if (curCount == null) {
				countBusinessObjectsByType.put(type, 1L);
			} else {
				countBusinessObjectsByType.put(type, curCount + 1);
			}
			++countBusinessObjects;
		}
	}

	public Map<String,Long> getNoOfBusinessObjectsImportedByType() {
		return countBusinessObjectsByType;
	}


	public long getTotalNoOfContentFilesImported() {
		return countContentFiles;
	}

	public long getTotalNoOfBusinessObjectsImported() {
		return countBusinessObjects;
	}

	public void addContentFilesImported(String docName) throws WTException {
		// Names are always recorded for the status update, while the count grows only when
		// verification is enabled.
		if(docName != null){
			contentFileNames.add(docName);
		}
		if (getContextData().isEnableVerificationDataCollection()) {
			countContentFiles++;
		}
	}

	public synchronized void setStatusForContentFiles() throws WTException {

		ImportExecutor executor = this.getImportExecutor();
		// Synchronized, so the names collected across threads are flushed once and then cleared.
		if (executor != null && contentFileNames.size() > 0) {
			executor.setStatus(contentFileNames, IxbArtifactType.WC_CONTENT, IxbArtifactIXStatus.PROCESSED);
			contentFileNames.clear();
		}
	}

	public void setSkippedContents(List<String> docNames) throws WTException {
		ImportExecutor executor = this.getImportExecutor();
		// Does nothing without an executor or with an empty list.
		if (executor != null && (docNames != null) && !docNames.isEmpty()) {
			executor.setStatus(docNames, IxbArtifactType.WC_CONTENT,
							   IxbArtifactIXStatus.SKIPPED);
		  }
	   }

	public void setDocumentsStatus(List<IxbDocument> docs,  IxbArtifactIXStatus status)
						throws WTException {

		ImportExecutor executor = this.getImportExecutor();
		// Does nothing without an executor or with an empty list.
		if (executor != null && (docs != null) && !docs.isEmpty()) {
			executor.setStatus(docs, status);
		}
	}

	public void setIgnoredDocuments (IxbReadRepository repository) throws WTException {
		// Only tag repositories can hold ignore tags; other repositories are left untouched.
		if (repository instanceof IxTagRepository) {
			List<IxbDocument> ignoredDocs = new ArrayList<IxbDocument>();
			List<String> ignoreContents = new ArrayList<String>();
			IxTagRepository tagRepository = (IxTagRepository) repository;
			// Reads every taggable tagged with the IMPORT_ACTION tag "IGNORE".
			for (IxTaggable ignoredTaggable : tagRepository.getSubRepository(
					new DefaultIxTag(IxTagType.IMPORT_ACTION, "IGNORE")).getAllTaggables()) {
				if(ignoredTaggable instanceof IxbDocument){
					IxbDocument docIgnored = (IxbDocument)ignoredTaggable;
					ignoredDocs.add(docIgnored);
					List<IxbDocument> currentSingleEntry =new ArrayList<>(1);
					currentSingleEntry.add(docIgnored);
					// The content names of each ignored document are collected as well, one
					// document at a time.
					ignoreContents.addAll(IxbHndHelper.getContentNamesForDocuments(currentSingleEntry));
				}
			}
			IxbArtifactIXStatus ignored = IxbArtifactIXStatus.IGNORED;
			// Documents and their content files get the IGNORED status in separate calls.
			if(!ignoredDocs.isEmpty()){
				repository.setStatus(ignoredDocs, ignored.toString() );
			}
			if(!ignoreContents.isEmpty()){
				repository.setStatus(ignoreContents, IxbArtifactType.WC_CONTENT, ignored);
			}
		}
	}
	public Object getMasterKeyForSync(String key) {
		// computeIfAbsent returns the same lock object to every caller with the same key, even
		// when callers race.
		Object obj = syncMap.computeIfAbsent(key, k -> new Object());
		return obj;
		}

	public synchronized void setOldNewObject(Object key, ObjectReference value) {
		// Created on first use; synchronized so concurrent callers share one map.
		if(oldNewMap == null) {
			oldNewMap = new HashMap<>();
		}
		// Stored under the key's string form, so keys with equal strings share an entry.
		oldNewMap.put(key.toString(), value);
	}

	public Map<String, ObjectReference> getOldNewObject() {
		return oldNewMap;
	}

	private void logXMLFileProcessingError (String documentName, Exception ee) throws WTException
	{
        // Logs the user message and the developer exception without rethrowing.
        String message = WTMessage.getLocalizedMessage(IXB_RESOURCE, "error_process_xml_file", new Object[] { documentName });
		LogHelper.userLog ("error_process_xml_file", documentName);
		LogHelper.devExc (ee, message);	
	}
   
}
