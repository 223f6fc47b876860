package wt.ixb.publicforapps;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.collections.CollectionUtils;

import wt.content.ContentItem;
import wt.delta.DeltaManager;
import wt.delta.DeltaType;
import wt.events.summary.ExportSummaryEvent;
import wt.facade.dataops.objectcol.BaseCollectionGraph;
import wt.facade.ixb.IxbCommonHelper;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.IxbHndCommonHelper;
import wt.facade.ixb.profile.ProfilePoint;
import wt.facade.ixb.verification.VerificationDataCollectorFactory;
import wt.fc.BinaryLink;
import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryKey;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.inf.container.WTContainerRef;
import wt.ixb.clientAccess.StandardIXBService;
import wt.ixb.lock.Locker;
import wt.ixb.objectset.WTHashSet;
import wt.ixb.publicforapps.ContentFilterIfc.ContentFilterValue;
import wt.ixb.publicforapps.contextData.ExportContextData;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.ixb.publicforapps.filter.GlobalContentFilterIfc;
import wt.ixb.publicforhandlers.ClassExporter;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.ixbResource;
import wt.ixb.tuner.ExportActionTuner;
import wt.ixb.verification.ExpObjectCountVerificationDataCollector;
import wt.notify.Notifiable;
import wt.pom.Transaction;
import wt.type.TypedUtilityServiceHelper;
import wt.ufid.FederatableServerHelper;
import wt.util.WTException;
import wt.util.WTProperties;

public class Exporter extends ExpImporter<ExportContextData> {

	/**
	 * Resource bundle used for ixb log messages.
	 */
	private static final String IXBRESOURCE = ixbResource.class.getName();

	private final ApplicationExportHandler applicationExportHandler;
	private final Set<Object> implicitExportList = new HashSet<>(); //contains list of objects for export
	private Set<Object> updateForImplicitExportList; //used to create next batch of objects for export
	private final Set<Long> ignoredObjectList = new HashSet<>();

	/**
	 * Map of StreamID <---> Zip location (or name).
	 */
	private Map<Long, String> streamIdMap = Collections.synchronizedMap(new HashMap<Long, String>());

	private GlobalContentFilterIfc globalContentFilter;
	private WTKeyedMap selectedObjContentFilterMap;
	/**
	 * Export counters.
	 */
	private int countObjectsToBeExported;
	private int countObjectsWithoutHandler;
	private int countObjectsSkipped;
	private int countObjectsReallyExported;

	private int countBusinessObjects;
	private int countContentFiles;
	private final Map<String, Long> countBusinessObjectsByType = new HashMap<String, Long>();

	protected ExportActionTuner expActionTuner;
	private final WTContainerRef sourceContainer;
	private boolean exportContentAsURL;

	private final CommonAttributeCollector commonAttributeCollector = new CommonAttributeCollector();
	private boolean doExportCommonAttributes = false;

	//non-positive configured values fall back to 1
	private static int numThreads = 1;
	private static int numObjPerThread = 1;

	private static final String FILENAME_INVALID_CHARACTERS = "\\/:*?\"<>|";
	private static final int FILENAME_MAX_LENGTH = 200;

	public Locker locker = new Locker();

	//these static block performs multi threaded exporter related initialisation
	static {
		try {
			WTProperties properties = WTProperties.getLocalProperties();
			numThreads = (int) properties.getProperty("wt.ixb.export.maxThreads", 1);
			// Zero or negative settings are forced to 1. This keeps the division and modulo in
			// getThreadsRequired safe from divide-by-zero.
			numThreads = numThreads <= 0 ? 1 : numThreads;

			numObjPerThread = (int) properties.getProperty("wt.ixb.export.objPerThreadGuidance", 1);
			numObjPerThread = numObjPerThread <=0 ? 1 : numObjPerThread;
		} catch (IOException ioe) {
			// Failing to read properties makes class initialization fail, so no Exporter can be
			// created.
			throw new ExceptionInInitializerError(ioe);
		}
	}

	public Locker getLocker() {
		return this.locker;
	}

	public static String getInvalidCharactersNotAllowedInFileName() {
		return FILENAME_INVALID_CHARACTERS;
	}

	public static int getFileNameMaxLength() {
		return FILENAME_MAX_LENGTH;
	}

	public Map<Long, String> getStreamIdMap() {
		return this.streamIdMap;
	}

	public void setStreamIdMap(Map<Long, String> streamIdMap) {
		this.streamIdMap = streamIdMap;

	}

	public void addIntoImplicitExportList(Object obj) {
		/*
		 *If updateForImplicitExportList is null then putting obj, in the implicitExportList
		 *directly as doExport would not be used otherwise but directly updateForImplicitExportList
		 *should be used. implicitExportList is used to avoid export in doExport method so
		 *if doExport is not used directly implicitExportList is not required.
		 */
		if (this.updateForImplicitExportList == null) {
			this.implicitExportList.add(obj);
		}

		//Checking for obj if it is not present in implicitExportList then only putting in it.
		else if (!this.implicitExportList.contains(obj)) {
			this.implicitExportList.add(obj);
			this.updateForImplicitExportList.add(obj);
		}
	}

	/**
	 * Calling all tool and attribute handlers for finalization of export
	 * (post processing).
	 */
	public void finalizeExport() throws WTException {
		this.finalizeExport(false);
	}

	public void finalizeExport(boolean createManifest) throws WTException {
		// Worked example: 100 to be exported, 5 without a handler and 3 skipped gives 92 really
		// exported.
		this.countObjectsReallyExported =
			this.countObjectsToBeExported - this.countObjectsWithoutHandler - this.countObjectsSkipped;

		LogHelper.userLog("32", Integer.toString(this.countObjectsReallyExported), 50);

		collectExpObjCountVeriData();

		boolean needToFinishIxbLogEnv = false;

		try {
			needToFinishIxbLogEnv = LogHelper.startIxbLogEnvironment(applicationExportHandler);

			// Implicit objects are exported before the handler and attribute managers finalize, so
			// their exports are included in what gets finalized.
			finalizeImplicitExportList();
			this.ixbHandlersManager.finalizeExport();
			this.attributeExporterImporterManager.finalizeExport();

			finalizeAdditionalInfo(createManifest);
		} catch (WTException e) {
			LogHelper.devExc(e, "finalizeExport");
		} finally {
			IxbHndHelper.finishIxbLocalProperties();

			LogHelper.finishIxbLogEnvironment(needToFinishIxbLogEnv);
			this.locker.clearLockMap();
		}
	}


	/*
	 * Calling storeDocument of applicationExportHandler after tuning if tuning is enabled
	 * else directly calling storeDocument of applicationExportHandler.
	 * Skipping Export is not required is set in tuner and this method is returning null.
	 * Callers should handle null value.
	 */
	public String storeDocument(IxbDocument ixbDocument) throws WTException {
		String handle = null;
		if (getContextData().isEnableTuning()) {
			//Check whether the document can be handled by an external command
			if(IxbHelper.canBeHandledByExternal(ixbDocument)) {
				handle = IxbHelper.storeByExternal(ixbDocument, tuner, applicationExportHandler);
				if (handle == null) {
					this.increasecountObjectsSkipped();
				}
			}
			else {
				//Continue
				ixbDocument = tuner.tuneXMLFile(ixbDocument);
				if (ixbDocument == null) { //Skipping Export is not required is set in tuner
					this.increasecountObjectsSkipped();
				}
				else{
					//use dtd declared within XML if present
					String tunedDtd = IxbCommonHelper.STANDARD_DTD;
					IxbElement tunedDtdEntry = ixbDocument.getElement("newDtd");
					if (tunedDtdEntry != null) {
						// An element named newDtd overrides the standard DTD. An empty value falls
						// back to the standard DTD. The element is always removed before storing,
						// so it never reaches the stored document.
						tunedDtd = ixbDocument.getValue("newDtd");
						if (tunedDtd == null) {
							tunedDtd = IxbCommonHelper.STANDARD_DTD;
						}
						ixbDocument.removeChildElement(tunedDtdEntry);
					}

					handle = this.applicationExportHandler.storeDocument(ixbDocument, tunedDtd);
				}
			}
		}
		else {
			handle = this.applicationExportHandler.storeDocument(ixbDocument);
		}
		return handle;
	}

	/**
	 * Exports the object using the exporter's dtd.
	 *
	 * @param obj
	 * @throws WTException
	 */
	public void doExport(Object obj) throws WTException {
		doExport(obj, dtd);
	}

	public void doExport(Object obj, String dtd) throws WTException {
		boolean cacheHasBeenCleaned = false;
		// Only persistable objects, references and query keys get prepareForExport/resetHandlers
		// around the call. Anything else is exported without handler preparation.
		boolean isWTList = (obj instanceof Persistable) || (obj instanceof WTReference) || (obj instanceof QueryKey);
		WTList objectAsList = new WTArrayList();
		if (isWTList) {
			objectAsList.add(obj);
			prepareForExport(objectAsList);
			cacheHasBeenCleaned = true;
		}
		doExport(obj, dtd, "default");
		if(cacheHasBeenCleaned) {
			resetHandlers(objectAsList);
		}
	}


	public void doExport(BaseCollectionGraph graph) throws WTException {
		doExport((WTCollection)graph);
	}

	public void doExport(WTCollection collection) throws WTException {

		devLog("Exporting Collection");
		if (collection != null) {
			WTHashSet set = new WTHashSet(dtd);
			set.addAll(collection);
			doExport(set);
		}
	}

	public void doExport(Collection objToExport) throws WTException {

		devLog("Exporting HashSet");
		WTHashSet collectionToExport=null;
		if (objToExport instanceof WTHashSet) {
			collectionToExport = (WTHashSet) objToExport;
		} else {
			collectionToExport = new WTHashSet(dtd);
			collectionToExport.addAll(objToExport);
		}
		int objectCount = collectionToExport.size();
		int threadsRequired = getThreadsRequired(objectCount);

		if (collectionToExport.isEmpty()) {
			devLog("Collection has no elements");
		} else {
			devLog("Collection size : " + collectionToExport.size());
			// Sub-collections are visited one priority group at a time, so groups are handed out
			// in priority order. With threads, the exports themselves run later, when the job list
			// is executed.
			Iterator iter = collectionToExport.samePriorityCollectionIterator();

			CountDownLatch latchForJobs = null;
			LinkedList<SimpleExportImportJob<Object>> jobList = new LinkedList<>();

			while(iter.hasNext()){
				wt.fc.collections.WTHashSet aCollection = (wt.fc.collections.WTHashSet) iter.next();
				LinkedList<Object> listToExport = new LinkedList<>(aCollection.persistableCollection());
				latchForJobs = doExport(listToExport,jobList,latchForJobs,threadsRequired);
			}
			// A non-null latch means at least one sub-collection was split into jobs. Those jobs
			// run only here, after every priority group has been visited.
			if(latchForJobs!=null){
				//Run the jobs distributed to worker threads.
				MultiThreadIXHelper.executeJobList(this, jobList, threadsRequired, null);
			}

			devLog("Exporting Collection Complete");
		}
	}

	protected LinkedList<Object> prepareAndExport(WTCollection collectionToExport) throws WTException {
		// Each thread records its own working set here, so getDeltaObjectsToBeExported returns the
		// collection for the calling thread. The entry is removed at the end. If an export throws,
		// the entry stays behind.
		threadedExportData.put(Thread.currentThread(), new WTArrayList(collectionToExport));
		prepareForExport(collectionToExport);
		boolean isIncremental = false;
		// The export counts as incremental only if the delta manager reports a non-empty UNCHANGED
		// list. In that case only NEW and CHANGED objects that are also in the collection are
		// exported.
		if (deltaManager != null) {
			WTCollection deltaCollection = deltaManager.getDeltaListManager().get(DeltaType.UNCHANGED);
			if(deltaCollection != null && !deltaCollection.isEmpty()) {
				isIncremental = true;
			}
		}

		LinkedList<Object> listToExport = getObjectsTobeExported(collectionToExport, isIncremental);
		for (Object aListToExport : listToExport) {
			doExport(aListToExport, dtd, "default");
		}
		// Deflate and reset happen only after every object in this batch is exported. Handlers
		// prepared for the batch stay valid throughout.
		collectionToExport.deflate();
		resetHandlers(collectionToExport);
		threadedExportData.remove(Thread.currentThread());
		return listToExport;
	}

	private final Map<Thread, WTCollection> threadedExportData = new ConcurrentHashMap<Thread, WTCollection>();

	public Map<Thread, WTCollection> getThreadedExportData() {
		return threadedExportData;
	}

	private WTCollection getObjectsFromDelta() throws WTException {
		WTCollection deltaObjects = new WTArrayList();
		if(deltaManager != null) {
			WTCollection newDelta = deltaManager.getDeltaListManager().get(DeltaType.NEW);
			if (newDelta != null) {
				deltaObjects.addAll(newDelta);
			}
			WTCollection changedDelta = deltaManager.getDeltaListManager().get(DeltaType.CHANGED);
			if (changedDelta != null) {
				deltaObjects.addAll(changedDelta);
			}
		}
		return deltaObjects;
	}

	/**
	 * doExport core functionality encapsulated here, updated to check number of objects in each sub collection and dispatching jobs to threads.
	 */
	private CountDownLatch doExport(LinkedList<Object> listToExport,
									LinkedList<SimpleExportImportJob<Object>> jobList,
									CountDownLatch latchForJobs,int threadsRequired) throws WTException {

		// Work goes to worker threads only when more than one thread is required and a transaction
		// is active. Otherwise the list is prepared and exported inline on the current thread.
		if(threadsRequired > 1 && Transaction.getCurrentTransaction() != null) {
			latchForJobs = MultiThreadIXHelper.distributeObjectsToProcess(jobList, listToExport, latchForJobs, threadsRequired);
		} else {
			prepareAndExport(new wt.fc.collections.WTHashSet(listToExport));
		}
		return latchForJobs;
	}

	/**
	 * If no class handler exists for the object, skips it with a log message. If the
	 * object is a link to an object in <code>ignoredObjectList</code>, logs a message and
	 * skips it. Otherwise calls <code>ClassExporter.exportObject(obj, this)</code>.
	 *
	 * @param obj Object to export.
	 * @throws WTException
	 */
	public void doExport(Object obj, String dtd, String targetExternalId) throws WTException {
		boolean needToFinishIxbLogEnv = false;
		String jarName= null, status ="";
		String objIdentity = null;
		getContextData().setCurrentObject(obj);
		try {
			needToFinishIxbLogEnv = LogHelper.startIxbLogEnvironment(applicationExportHandler);

			// The counter is incremented before the handler lookup. Objects without a handler and
			// ignored objects are then subtracted back out in finalizeExport.
			increasecountObjectsToBeExported();
			String className = obj.getClass().getName();
			ClassExporter ixbClassHandler = this.ixbHandlersManager.getClassExporter(className, dtd, targetExternalId);

			if(obj instanceof Persistable)
				objIdentity = IxbHndHelper.getDisplayIdentityForIxb(obj);
			else
				objIdentity = obj.toString();

			LogHelper.userLog("24", objIdentity , 10);
			logExport(jarName, objIdentity, status,null, IXBRESOURCE, null,null);


			if (ixbClassHandler == null) {
				logExport(jarName, objIdentity, "Warning",null, IXBRESOURCE, ixbResource.NO_EXPORT_HANDLER,new String[]{className,objIdentity});
				increasecountObjectsWithoutHandler();
			}
			else if (shouldObjectBeIgnored(obj)) {
				increasecountObjectsSkipped();
				objIdentity = IxbHndHelper.getDisplayIdentityForIxb(obj);
				LogHelper.userLog("107", objIdentity);
				logExport(jarName,objIdentity , "Warning",null, IXBRESOURCE, ixbResource.OBJECT_IGNORED_FOR_EXPORT, new String[]{objIdentity});

			}
			else {
				try (ProfilePoint pp = ProfilePoint.profileAction( "ProfAction_" + ixbClassHandler.getClass().getName()+ "_exportObject");){
					ixbClassHandler.exportObject(obj, this);
				}
				/*
				 * This check made because binary link objects should not considered as
				 * business objects while export.
				 */
				if(!(obj instanceof BinaryLink)){
					increaseBusinessObjectTypeCount(obj);
				}
				applicationExportHandler.finalizeStore();
				commonAttributeCollector.MergeAttributes();

				/**
				 * logging for chunking
				 */
				if ((null != jarName)  && (applicationExportHandler instanceof ApplicationExportHandlerForChunk)) {
					String chunkJarName = ((ApplicationExportHandlerForChunk)applicationExportHandler).getJarFile().getName();
					logExport(chunkJarName, objIdentity, "Chunkcontent",null, IXBRESOURCE, "export_to_chunk_file", new String[]{objIdentity,chunkJarName});
				}
				if( IxbCommonHelper.isSummaryEventContext() &&  obj instanceof Notifiable){
					Notifiable notifiable = (Notifiable)obj;
					ExportSummaryEvent summary=ExportSummaryEvent.getSummaryEvent();
					summary.contribute(notifiable);
				}
				logExport(jarName, objIdentity,"Success" ,null, IXBRESOURCE, "object_export_success",new String[]{objIdentity});
			}
		} catch (WTException e) {
			logExport(jarName, objIdentity,"Error", null,IXBRESOURCE, "object_export_error",new String[]{objIdentity});
			LogHelper.devExc(e, "doExport obj=" + obj + ", targetDTD=" + dtd + ", targetElem=" + targetExternalId +'.');
		} finally {
			LogHelper.finishIxbLogEnvironment(needToFinishIxbLogEnv);
			// The current object is cleared on every path, so a later export never sees a stale
			// value.
			getContextData().setCurrentObject(null);
		}
	}

	private void logExport(String jarName,String exportObjId, String status,Map<String, String> params, String logKey, String message,String[] args ) throws WTException {
		if (jarName!=null) {
			LogHelper.userLog(status, null, logKey, message,args);
		}
	}

	@Override
	public void logMessage(String message1, String message2, Object[] message3)	throws WTException {
		applicationExportHandler.storeLogMessage(message1, message2, message3, 200);

	}

	@Override
	public void logMessage(String message1, String message2, Object[] message3,	int limit) throws WTException {
		applicationExportHandler.storeLogMessage(message1, message2, message3, limit);
	}
	/**
	 * @param ieh the application specific export handler
	 * @param sourceContainerRef the source container of the Exporter
	 * @param dtd dtd to use during export
	 * @param elem the element storing some further export information. Not mandatory.
	 * @throws WTException
	 */
	Exporter(ApplicationExportHandler ieh,
			WTContainerRef sourceContainerRef,
			String dtd,
			IxbElement elem)
	throws WTException {
		this(ieh, sourceContainerRef, dtd, elem, null, "Export_NoAction");
	}

	/**
	 * Creates a new Exporter instance
	 *
	 * @param elemWithAdditionalInfo the element storing further export information
	 * @param toBeTunedIxbzipped file passed to the export action tuner
	 * @param tunerCommandName tuner command name
	 * @throws WTException
	 */
	Exporter(ApplicationExportHandler applicationExportHandler,
			WTContainerRef sourceContainerRef,
			String dtd,
			IxbElement elemWithAdditionalInfo,
			File toBeTunedIxbzipped,
			String tunerCommandName)
	throws WTException {
		super("export", elemWithAdditionalInfo);
		this.sourceContainer = sourceContainerRef;
		this.applicationExportHandler = applicationExportHandler;
		this.dtd = dtd;
		this.expImpContextData = new ExportContextData();
		this.expActionTuner = new ExportActionTuner(toBeTunedIxbzipped, tunerCommandName);
	}

	/**
	 * Creates a new Exporter instance
	 *
	 * @param exportDirFile the export directory; its absolute path is passed to the superclass
	 * @param tuningCommandFile file passed to the export action tuner
	 * @param tunerCommandName tuner command name
	 * @throws WTException
	 */
	Exporter(ApplicationExportHandler applicationExportHandler,
			WTContainerRef sourceContainerRef,
			String dtd,
			File exportDirFile,
			File tuningCommandFile,
			String tunerCommandName)
	throws WTException {
		super("export", exportDirFile == null ? null : exportDirFile.getAbsolutePath());
		this.sourceContainer = sourceContainerRef;
		this.applicationExportHandler = applicationExportHandler;
		this.dtd = dtd;
		this.expImpContextData = new ExportContextData();
		this.expActionTuner = new ExportActionTuner(tuningCommandFile, tunerCommandName);
	}

	/**
	 * Check for whether the object will be really exported. Return
	 * <code>true</code> if a class exporter exists for the object's class.
	 */
	public boolean objectWillBeReallyExported(Object object) throws WTException {
		String className = object.getClass().getName();
		ClassExporter ixbClassHandler =
			this.ixbHandlersManager.getClassExporter(
					className, this.dtd,
					"default");
		return (ixbClassHandler != null);
	}

	/**
	 * Exports all the objects stored in implicitExportList, then repeatedly exports
	 * the objects that were added to updateForImplicitExportList during the previous
	 * round, until no new objects are added.
	 * @throws WTException
	 */
	private void finalizeImplicitExportList() throws WTException {
		try {
			//This updateForImplicitExportList contains implicit export objects for next level.

			updateForImplicitExportList = new HashSet<>();

			//Exporting implicit export object list
			Iterator iterator = new HashSet<>(implicitExportList).iterator();
			// The export runs level by level. Exporting one round may call
			// addIntoImplicitExportList, which puts only unseen objects into the next round's set.
			// The loop ends on the first round that adds nothing, so an object is never queued
			// twice.
			while (true) {
				while (iterator.hasNext()) {
					doExport(iterator.next(), dtd, "default");
				}

				//if new objects are added to implicit export list , export them too
				if (updateForImplicitExportList.isEmpty()) {
					return;
				}
				implicitExportList.addAll(updateForImplicitExportList);
				// The iterator is taken from the previous round's set before the field is swapped
				// for a fresh one. Additions during this round therefore go to the new set and do
				// not disturb the iteration.
				iterator = updateForImplicitExportList.iterator();
				updateForImplicitExportList = new HashSet<>();
			}
		}catch (WTException e) {
			LogHelper.devExc(e, "finalizeImplicitExportList");
		}
	}

	/**
	 * @param rootName name of the root element
	 * @return a new document with a root element of the given name
	 */
	@Deprecated
	public IxbDocument createIxbElementForExportResult(String rootName) throws WTException {
		IxbDocument ixbDocument = IxbHelper.newIxbDocument();
		ixbDocument.createRootElement(rootName);
		return ixbDocument;
	}

	public ApplicationExportHandler getApplicationExportHandler() {
		return applicationExportHandler;
	}

	public ExportActionTuner getExportActionTuner(){
		return expActionTuner;
	}

	public Set getIgnoredObjectList() {
		return ignoredObjectList;
	}

	public WTContainerRef getSourceContainerRef() {
		return sourceContainer;
	}

	private boolean shouldObjectBeIgnored(Object obj) {
		boolean shouldObjectNotBeExported = false;
		if (obj instanceof ObjectToObjectLink) {
			ObjectToObjectLink linkObj = (ObjectToObjectLink)obj;
			// A link is ignored when either role object's id is in ignoredObjectList. Role A is
			// checked first, so role B is only read when A is not ignored.
			Long idA2A2obj = PersistenceHelper.getObjectIdentifier(linkObj.getRoleAObject()).getId();
			if (ignoredObjectList.contains(idA2A2obj)) {
				shouldObjectNotBeExported = true;
			}
			else {
				Long idA2B2obj = PersistenceHelper.getObjectIdentifier(linkObj.getRoleBObject()).getId();
				if (ignoredObjectList.contains(idA2B2obj)) {
					shouldObjectNotBeExported = true;
				}
			}
		}
		return shouldObjectNotBeExported;
	}

	/**
	 * Writes the manifest and common attribute files if requested and finalizes
	 * additional info of the export handler.
	 * @param isExportFileCreatingThroughUI, true , if exported file is creating
	 * through UI
	 * @throws WTException
	 */
	private void finalizeAdditionalInfo(boolean isExportFileCreatingThroughUI) throws WTException {

		// The manifest and common attribute file are written only for exports created through the
		// UI, and only if the manifest is not skipped. The handler must then be an
		// ApplicationExportHandlerTemplate, or the cast fails.
		if(isExportFileCreatingThroughUI && !getContextData().skipManifest()) {
			File manifestFile = buildManifest((ApplicationExportHandlerTemplate)applicationExportHandler);
			if (manifestFile != null) {
				((ApplicationExportHandlerTemplate)applicationExportHandler).createManifest(manifestFile);
			}
			if(doExportCommonAttributes) {
				// The file name comes from the current time in milliseconds. Two exports in the
				// same millisecond in the save directory would share a name.
				File commonFile = new File(StandardIXBService.getSaveDirectoryOnServer(), System.currentTimeMillis() + ".common");
				//Actual Common Attribute file will be written
				IxbDocument commonAttrDoc = commonAttributeCollector.getCommonAttributeDoc();
				// The common attribute file is handed to the handler only when the document exists
				// and storing it returned non-null.
				if(commonAttrDoc != null && commonAttrDoc.store(commonFile, IxbCommonHelper.STANDARD_DTD) != null){
					((ApplicationExportHandlerTemplate)applicationExportHandler).createCommonAttributeFile(commonFile);
				}
			}
		}
		if(!getContextData().skipFinalizeAdditionalInfo()) {
			applicationExportHandler.finalizeAdditionalInfo();
		}
	}

	protected static File buildManifest(ApplicationExportHandlerTemplate exportHandler) throws WTException {
		final File manifestFile = new File(StandardIXBService.getSaveDirectoryOnServer(), System.currentTimeMillis() + ".manifest");
		Collection objectListForManifest = exportHandler.getObjectListForManifest();
		try (BufferedWriter bWriter = initializeManifest(manifestFile, exportHandler)) {

			// The header is written only when there is at least one entry, so an empty export
			// produces a manifest of header attributes only.
			if (!objectListForManifest.isEmpty()) {
				bWriter.write("List of exported objects:" + "\n" + "-------------------------");
				bWriter.newLine();
			}

			for (String entry : (Collection<String>) objectListForManifest) {
				bWriter.write(entry);
				bWriter.newLine();
			}
		} catch (IOException e) {
			// A partly written manifest is deleted before the error is raised, so no truncated
			// file is left behind.
			manifestFile.delete();
			throw new WTException(e);
		}

		return manifestFile;
	}

	private static BufferedWriter initializeManifest(File manifestFile, ApplicationExportHandlerTemplate exportHandler) throws IOException, WTException {
		FileOutputStream os = new FileOutputStream(manifestFile);
		// The manifest is always written in UTF-8. The caller's try-with-resources closes this
		// writer, which also closes the stream.
		BufferedWriter bWriter = new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
        writeConstantAttributes(bWriter, false);

		// Target version
		String targetVersion = exportHandler.getTargetVersion();
        if (null != targetVersion) {
    		bWriter.write(IxbCommonHelper.TARGET_VERSION_ATTR_NAME + "=" + targetVersion);
    		bWriter.newLine();
        }

		// Write format type.
		bWriter.write("format=" + exportHandler.getFormatType());
		bWriter.newLine();

		// Write multiple attribute
		if(exportHandler.isMultiple()) {
			bWriter.write("multiple=" + Boolean.TRUE);
			bWriter.newLine();

		}

		IXApplicationContext context = exportHandler.getIXApplicationContext();
		if (null != context) {
			bWriter.write(IxbCommonHelper.IX_APPLICATION_CONTEXT + "=" + context);
			bWriter.newLine();

		}

        bWriter.write("lastKnownRepository=" + IxbHndCommonHelper.getRepositoryXmlImage(FederatableServerHelper.getLocalRepository()));
		bWriter.newLine();
		return bWriter;
	}

	private static void writeConstantAttributes(BufferedWriter bWriter, boolean jarOfJar) throws WTException, IOException {
		if (jarOfJar){
			bWriter.write(IxbCommonHelper.JAR_OF_JAR_TRUE);
		}else{
			bWriter.write(IxbCommonHelper.JAR_OF_JAR_FALSE);
		}
		bWriter.newLine();
		bWriter.write(IxbCommonHelper.WINDCHILL_VERSION_ATTR_NAME + "=" + IxbHelper.getWindchillVersion());
		bWriter.newLine();
		bWriter.write(IxbCommonHelper.STANDARD_DTD_ATTR_NAME + "=" + IxbCommonHelper.STANDARD_DTD);
		bWriter.newLine();
	}

	public int getTotalExportedObjects() {
		return this.countObjectsToBeExported - this.countObjectsWithoutHandler - this.countObjectsSkipped;
	}

	private static void devLog(String msg) {
		LogHelper.devLog("Exporter: " + msg);
	}

	/**
	 * @deprecated use {@link #getGlobleContentFilter()}
	 */
	@Deprecated
	public GlobalContentFilterIfc getContentFilter() {
		return globalContentFilter;
	}

	/**
	 * @param contentFilter
	 * @deprecated use {@link #setGlobleContentFilter(GlobalContentFilterIfc)}
	 */
	@Deprecated
	public void setContentFilter(GlobalContentFilterIfc contentFilter) {
		this.globalContentFilter = contentFilter;
	}

	public GlobalContentFilterIfc getGlobleContentFilter() {
		return globalContentFilter;
	}

	/**
	 * @param contentFilter
	 */
	public void setGlobleContentFilter(GlobalContentFilterIfc contentFilter) {
		this.globalContentFilter = contentFilter;
	}

	/**
	 * @return boolean value that indicates whether content(ApplicationData)
	 * should be exported or not, according to the global content filter.
	 * @exception
	 * <code>WTException</code>
	 */
	public boolean isExportableDataFormat(Object contentInfo)throws WTException {
		boolean returnValue = true;
		if((globalContentFilter != null) && (contentInfo != null)){
			 ContentFilterValue value = globalContentFilter.shouldExport(contentInfo);
			 returnValue = getReturnValue(value);
		}
		return returnValue;
	}

	/**
	 * Indicates whether all data formats of the referenced object should be exported.
	 * @param objectReference reference of the object being exported
	 * @return true or false
	 * @throws WTException
	 */
	public Boolean shouldExportAllDataFormats(ObjectReference objectReference)throws WTException {
		ContentFilterIfc contentFilter = null;
		ContentFilterValue shouldExport = ContentFilterValue.UNDECIDED;
		// Precedence: the object's own filter decides when it gives an answer. The global filter
		// is asked only when the object has no filter at all. A local filter that stays UNDECIDED
		// does not fall through, and the result is then true.
		if(selectedObjContentFilterMap != null && objectReference != null){
			contentFilter = (ContentFilterIfc)selectedObjContentFilterMap.get(objectReference);
			if(contentFilter != null ){
				shouldExport = contentFilter.shouldExport("ALL");
			}
		}

		// Decided by the object's own filter.
		if(shouldExport != ContentFilterValue.UNDECIDED){
			return getReturnValue(shouldExport);
		}

		//No local filter, ask the global one.
		if(contentFilter == null){
			if(globalContentFilter != null){
				shouldExport = globalContentFilter.shouldExport("ALL");
			}
		}
		return getReturnValue(shouldExport);
	}

	/**
	 * Indicates the filter decision for exporting none of the data formats of the referenced object.
	 * @param objectReference reference of the object being exported
	 * @return true or false
	 * @throws WTException
	 */
	public Boolean shouldExportNoneDataFormats(ObjectReference objectReference)throws WTException {
		ContentFilterIfc contentFilter = null;
		ContentFilterValue shouldExport = ContentFilterValue.UNDECIDED;
		if(selectedObjContentFilterMap != null && objectReference != null){
			contentFilter = (ContentFilterIfc)selectedObjContentFilterMap.get(objectReference);
			if(contentFilter != null ){
				shouldExport = contentFilter.shouldExport("NONE");
			}
		}

		// Decided by the object's own filter.
		if(shouldExport != ContentFilterValue.UNDECIDED){
			return getReturnValue(shouldExport);
		}

		//No local filter, ask the global one.
		if(contentFilter == null){
			if(globalContentFilter != null){
				shouldExport = globalContentFilter.shouldExport("NONE");
			}
		}
		return getReturnValue(shouldExport);
	}

	/**
	 * @return boolean value that indicates whether content(ApplicationData)
	 * should be exported or not.<br>
	 * In this we are passing dataFormat object with objectReference for which handler want to
	 * export the content.
	 * @exception
	 * <code>WTException</code>
	 */
	public Boolean isExportableDataFormat(String dataFormat, ObjectReference objectReference)throws WTException {
		return isExportableDataFormat(null, dataFormat, objectReference);
	}

	/**
	 * @return boolean value that indicates whether content(ApplicationData)
	 * should be exported or not.<br>
	 * In this we are passing contentInfo, ObjectReference and Data format object for which handler want to
	 * export the content.
	 * @exception
	 * <code>WTException</code>
	 */
	public Boolean isExportableDataFormat(Object contentInfo, Object dataFormat, ObjectReference objectReference)throws WTException {
		Boolean dataFormatFlag = null;
		
		ContentFilterIfc contentFilter = null;
		ContentFilterValue shouldExport = ContentFilterValue.UNDECIDED;
		if(selectedObjContentFilterMap != null && objectReference != null){
			contentFilter = (ContentFilterIfc)selectedObjContentFilterMap.get(objectReference);
			// A ContentFilter is asked about the data format, and a ContentInfoHolder about the
			// content info. Either way, an UNDECIDED answer falls through to the global filter.
			if(contentFilter instanceof ContentFilter && dataFormat != null){
				shouldExport = contentFilter.shouldExport(dataFormat);
			}else if(contentFilter instanceof ContentInfoHolder && contentInfo != null){
				shouldExport = contentFilter.shouldExport(contentInfo);
			}
		}

		// Decided by the object's own filter.
		if(shouldExport != ContentFilterValue.UNDECIDED){
			return getReturnValue(shouldExport);
		}
		
		// Query for global content filter.
		if(globalContentFilter != null){
			//Construct input.
			Map<Class,Object> input = new HashMap<Class, Object>();
			// The data format is passed to the global filter only when it is a String. Other types
			// leave the input map empty.
			if(dataFormat instanceof String){
				input.put(ContentFilter.class, dataFormat);
			}  
			//Call to global filter.
			shouldExport = globalContentFilter.shouldExport(contentInfo, input);
		}

		return getReturnValue(shouldExport);
	}
	
	/**
	 * Indicates whether the content item of the referenced object should be exported.
	 * @param contentItem content item to check
	 * @param objectReference reference of the object being exported
	 * @return true or false
	 * @throws WTException
	 */
	public Boolean isExportableDataFormat(ContentItem contentItem, ObjectReference objectReference)throws WTException {
		Boolean dataFormatFlag = null;
		
		ContentFilterIfc contentFilter = null;
		ContentFilterValue shouldExport = ContentFilterValue.UNDECIDED;
		// Only the object's own ContentInfoHolder filter is consulted here, never the global
		// filter. With no such filter the result is true.
		if(selectedObjContentFilterMap != null && objectReference != null){
			contentFilter = (ContentFilterIfc)selectedObjContentFilterMap.get(objectReference);
			if(contentFilter instanceof ContentInfoHolder){
				if( contentItem != null){
					shouldExport = contentFilter.shouldExport(contentItem);
				}
			}
		}

		return getReturnValue(shouldExport);
	}

	/**
	 * Internal helper method to decide value for dataformat.
	 * Only EXCLUDED yields false.
	 */
	private static Boolean getReturnValue(ContentFilterValue value){
		Boolean result = null;
		// UNDECIDED and null both map to true. Content is withheld only on an explicit EXCLUDED.
		if(ContentFilterValue.EXCLUDED.equals(value)){
			result = Boolean.FALSE;
		}else if(ContentFilterValue.INCLUDED.equals(value)){
			result = Boolean.TRUE;
		}else{
			result = Boolean.TRUE;
		}
		return result;
	}

	public WTKeyedMap getSelectedObjContentFilterMap() {
		return selectedObjContentFilterMap;
	}

	/**
	 * @param selectedObjContentFilterMap
	 */
	public void setSelectedObjContentFilterMap(WTKeyedMap selectedObjContentFilterMap) {
		this.selectedObjContentFilterMap = selectedObjContentFilterMap;
	}

	/**
	 *
	 * @param exportContentProvider
	 */
	@Deprecated
	public void setExportContentProvider(ExportContentProvider exportContentProvider) throws WTException{
		this.getContextData().setExportContentProvider(exportContentProvider);
	}

	/**
	 * @throws WTException
	 */
	@Deprecated
	public ExportContentProvider getExportContentProvider() throws WTException{
		return this.getContextData().getExportContentProvider();
	}

	public boolean isExportContentAsURL() {
		return this.exportContentAsURL;
	}

	public void setExportContentAsURL(boolean exportContentAsURL) {
		this.exportContentAsURL = exportContentAsURL;
	}

	public static int getNumThreads() {
		return numThreads;
	}

	public static int getNumObjPerThread() {
		return numObjPerThread;
	}

	/**
	 * Decide automatically on number of threads based on number of objects
	 * and need for multi threading
	 * @param objectCount
	 * @return number of threads
	 * @throws WTException
	 */
	private int getThreadsRequired(int objectCount) throws WTException{
		IXApplicationContext context = getContextData().getIXApplicationContext();
		int threadsRequired = 1;
		// Multi-threading is only considered in the PACKAGE application context. Every other
		// context always runs on one thread, whatever the object count.
		if (!IXApplicationContext.PACKAGE.equals(context)) {
			return threadsRequired;
		} else {
			int numSubLists = objectCount / getNumObjPerThread();
			// Ceiling division: 25 objects at 10 per thread gives 2 full sub-lists plus 1 partial,
			// so 3 sub-lists. The thread count is then capped by the configured maximum.
			if(objectCount % getNumObjPerThread() != 0) {
				++numSubLists;
			}
			threadsRequired = Math.min(getNumThreads(),numSubLists);
			return threadsRequired;
		}
	}

	/**
	 * Increments the count of objects to be exported and logs progress
	 * every 10 objects.
	 */
	public synchronized void increasecountObjectsToBeExported() {
		++this.countObjectsToBeExported;
		// Progress is logged at every 10th object, for example at 10, 20 and 30.
		if (this.countObjectsToBeExported % 10 == 0) {
			LogHelper.userLog("26", Integer.toString(this.countObjectsToBeExported), 50);
		}
	}

	/**
	 * @see #increasecountObjectsToBeExported()
	 */
	public synchronized void increasecountObjectsSkipped() {
		++this.countObjectsSkipped;
	}

	/**
	 * @see #increasecountObjectsToBeExported()
	 */
	public synchronized void increasecountObjectsWithoutHandler() {
		++this.countObjectsWithoutHandler;
	}

	/**
	 *Passes the common attribute to commonAttributeCollector.addAttribute if common attribute export is enabled.
	 */
	public void addCommonAttribute(String attrName, IxbElement ixbElement) throws WTException {
		try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_addCommonAttribute_element");) {
			if(doExportCommonAttributes) {
				commonAttributeCollector.addAttribute(attrName, ixbElement);
			}
		}
	}

	/**
	 *Creates a standalone element for the common attribute and passes it to commonAttributeCollector.addAttribute
	 *if common attribute export is enabled.
	 */
	public void addCommonAttribute(String attrName, String attrElementName,String attrValue) throws WTException {
		try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_addCommonAttribute");) {
			if(doExportCommonAttributes) {
				IxbElement ixbElement = commonAttributeCollector.createStandaloneIxbElement(attrElementName, attrValue);
				commonAttributeCollector.addAttribute(attrName, ixbElement);
			}
		}
	}

	/**
	 *Copies the given elements as foreign elements into a new root element and adds it as a common attribute
	 *if common attribute export is enabled.
	 */
	public void addCommonAttribute(String attrName, List<IxbElement> commonAttrForigelemsForAttr,String ixbDocElement) throws WTException {

		try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_addCommonAttribute_ForeignElement");) {
			// Null entries in the list are skipped. The copies are merged into one root element
			// under the given name.
			if(doExportCommonAttributes) {
				IxbElement ixbElement =  IxbHelper.newIxbDocument().createRootElement(ixbDocElement);
				for(IxbElement ixbdocments:commonAttrForigelemsForAttr){
					if(ixbdocments != null){
						ixbElement.addForeignElementByCopy(ixbdocments);
					}
				}
				addCommonAttribute(attrName, ixbElement);
			}
		}
	}

	/**
	 * Enables or disables export of common attributes.
	 */
	public void setExportCommonAttributes(boolean doExportCommonAttributes) {
		this.doExportCommonAttributes = doExportCommonAttributes;
	}

	/**
	 * Do everything that needs to be done before export starts.
	 * @param contextObject the objects to be exported.
	 * @throws WTException
	 */
	public void prepareForExport(WTCollection contextObject) throws WTException {

		this.ixbHandlersManager.prepareForExport(contextObject, this.dtd);
		this.attributeExporterImporterManager.prepareAttributeForExport(contextObject);
	}

	/**
	 * get Object to be Exported.
	 */
	private LinkedList<Object> getObjectsTobeExported(WTCollection collectionToExport, boolean isIncremental) throws WTException{
		LinkedList<Object> listToExport;
		//if it has come from delta, then filter for only those objects
		if(isIncremental) {
			WTCollection deltaObjects = getObjectsFromDelta();
			// Intersection keeps only collection members that are also in the NEW or CHANGED delta
			// lists. With an empty delta, nothing is exported.
			WTCollection temp = new WTArrayList(CollectionUtils.intersection(collectionToExport, deltaObjects));
			collectionToExport = temp;
		}
		listToExport = new LinkedList(collectionToExport.persistableCollection());
		return listToExport;
	}

	/**
	 * Clean up the handlers after export.
	 * @param contextObject the objects that were passed to prepareForExport().
	 * @throws WTException
	 */
	public void resetHandlers(WTCollection contextObject) throws WTException {

		this.ixbHandlersManager.resetHandlers(contextObject, this.dtd);
		this.attributeExporterImporterManager.resetAttrHandlers();
	}

	/**Delta information used to restrict the export to new and changed objects.
	 */
	private DeltaManager deltaManager;

	public void setDeltaManager(DeltaManager deltaManager) {
		this.deltaManager = deltaManager;

	}
	public DeltaManager getDeltaManager() {
		return deltaManager;
	}

	public WTCollection getDeltaObjectsToBeExported() {
		return threadedExportData.get(Thread.currentThread());
	}

	private void collectExpObjCountVeriData() throws WTException {
		if(getContextData().isEnableVerificationDataCollection()){
			VerificationDataCollectorFactory.getCurrentDataCollector(ExpObjectCountVerificationDataCollector.class)
				.addVerificationData(this);
		}
	}

	public int getCountObjectsReallyExported() {
		return countObjectsReallyExported;
	}

	// This shall be incremented for every business object exported.
	public int getTotalNoOfBusinessObjectsExported() {
		return countBusinessObjects;
	}

	// This shall be incremented for every content file exported.
	public synchronized void increaseCountOfContentFiles() throws WTException {
		// Content files are counted only when verification data collection is enabled. Otherwise
		// the total stays 0.
		if(getContextData().isEnableVerificationDataCollection()){
			++this.countContentFiles;
		}
	}

	public int getTotalNoOfContentFilesExported() {
		return countContentFiles;
	}

	private synchronized void increaseBusinessObjectTypeCount(Object object) throws WTException {
		if(getContextData().isEnableVerificationDataCollection()){
			String externalId = null;
			try {
				// Objects without an external type identifier are counted under their Java class
				// name.
				externalId = TypedUtilityServiceHelper.service.getExternalTypeIdentifier(object);
			} catch (RemoteException e) {
				throw new WTException(e);
			}
			String identifier = null;
			if (externalId == null) {
				identifier = object.getClass().getName();
			} else {
				identifier = externalId;
			}
			Long numberOfObjects = countBusinessObjectsByType.get(identifier);
			// increase count for the type.
			if (numberOfObjects == null) {
				countBusinessObjectsByType.put(identifier, new Long(1));
			} else {
				countBusinessObjectsByType.put(identifier, (numberOfObjects.longValue() + 1));
			}
			// increase the total count of business objects.
			countBusinessObjects++;
		}
	}

	public Map<String, Long> getNoOfBusinessObjectsExportedByType() {
		return countBusinessObjectsByType;
	}
}
