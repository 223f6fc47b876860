/*
 * Runs an import through an import engine, with static factories choosing a serial, parallel or
 * multithreaded single-transaction subclass. Either execute method first lets the subclass set up
 * content import, then builds an engine that takes this executor and calls it once. The list form
 * builds a CompositeImportEngine and maps the repository to it. The stream form builds an
 * ImportEngineImpl instead. Subclasses supply threading, task submission, error collection and
 * service cleanup, while getCache keeps one old-to-new object map in the shared ImportContext.
 */
package wt.ixb.publicforapps;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.staging.IxbArtifactIXStatus;
import wt.facade.ixb.staging.IxbArtifactType;
import wt.facade.ixb.staging.IxbOldVsNewMappable;
import wt.facade.ixb.staging.IxbReadRepository;
import wt.fc.ObjectReference;
import wt.ixb.clientAccess.ImportEngineRepositoryMap;
import wt.ixb.parallelImport.CompleteCallback;
import wt.ixb.parallelImport.CompositeImportEngine;
import wt.ixb.parallelImport.ExecutionResultIfc;
import wt.ixb.parallelImport.ImportEngine;
import wt.ixb.parallelImport.ImportEngineImpl;
import wt.ixb.parallelImport.ImportObjectInfo;
import wt.ixb.parallelImport.IxRespositoryStream;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.util.WTException;
import wt.util.WTProperties;

public abstract class ImportExecutor {
	/**
	 * Read once when the class loads, from wt.ixb.import.noOfParallelImportPaths with a default of
	 * 4, and passed to every CompositeImportEngine as its bucket size.
	 */
	private static final int BUCKET_SIZE;
	static {
		try {
			BUCKET_SIZE = WTProperties.getLocalProperties().getProperty("wt.ixb.import.noOfParallelImportPaths", 4);
		} catch (Throwable throwable) { throw new ExceptionInInitializerError(throwable); }
	}
    ImportExecutor excutionUnit;
	protected ImportEngine engine = null;
	private IxbReadRepository repository;
	private ImportContext importContext;

	protected ImportExecutor(IxbReadRepository repository, ImportContext contxt) {
		this.repository = repository;
		this.importContext = contxt;
	}
	
	public IxbReadRepository getRepository() {
		return repository;
	}

	public static ImportExecutor newSerialExcutor(Importer importer, IxRespositoryStream ixRepoStream, ImportContext ctx) throws WTException {
		return new SerialImportExecutor(importer, ixRepoStream, ctx);
	}

	public static ImportExecutor newParallelExcutor(Importer importer, IxbReadRepository repository, ImportContext ctx) throws Exception {
		return new ParallelImportExecutor(importer, repository, ctx);
	}
	
	public static ImportExecutor newMultiTreadedExcutor(Importer importer, IxRespositoryStream ixbStream, ImportContext ctx) throws WTException {
			return new MultiThreadedSingleTxnExecutor(importer, ixbStream, ctx);
	}

	public void execute(List<PriorityTransactionRepositories> oids, IxbReadRepository repository, boolean multithreaded) throws WTException,
			Exception {
		// A null or empty list does nothing: content import is not initialized and the engine
		// field keeps its earlier value.
		if (oids != null && oids.size() >= 1) {
			// Subclass setup in initializeContentImport runs before the engine exists, so it is
			// done before the engine is called.
			final CompleteCallback cb = prepareExecution();
			
			
			engine = new CompositeImportEngine(oids, this, multithreaded, cb, BUCKET_SIZE);
			// The repository is mapped to this engine in ImportEngineRepositoryMap before
			// engine.call() starts.
			ImportEngineRepositoryMap.put(repository, engine);
			engine.call();

		}
	}

	private CompleteCallback prepareExecution() throws WTException {
		initializeContentImport();
		return getCompleteCallback();
	}

	public abstract void initializeContentImport() throws WTException;

	private CompleteCallback getCompleteCallback() {
		 // The callback does nothing when the engine completes.
		 return new CompleteCallback() {
			public void completeCallBack(final ImportEngine engine) throws Exception {
			}
		};
	}

	public void execute(IxRespositoryStream ixbJarStreams, boolean multithreaded) throws WTException,
			Exception {
		// The stream path applies the same empty-input guard but does not add the engine to
		// ImportEngineRepositoryMap.
		if (ixbJarStreams != null && !ixbJarStreams.isEmpty() ) {
			final CompleteCallback cb = prepareExecution();
			engine = new ImportEngineImpl(ixbJarStreams, this, multithreaded, cb, null, null);
			engine.call();
		}
	}

	public abstract Importer getImporter(IxbReadRepository repository) throws WTException;

	public abstract <K> K executeTask(Callable<K> paralleleleImportCommandHandler) throws WTException;

	public abstract int getNoOfThreads() throws WTException;

	public abstract ExecutionResultIfc submitMainImportTasks(Collection<Callable<Boolean>> parallelImporter) throws WTException,
			Exception;

	public abstract void addError(WTException e) throws WTException;

	public abstract Set<Throwable> getError();

	/**
	 * The cache comes from the first of three sources that applies: the context's existing cache,
	 * then a repository that implements IxbOldVsNewMappable and returns a non-null map, then a new
	 * empty map. The result is stored in the context, so later calls get the same map object.
	 */
	public final Map getCache() throws WTException {

		if (importContext.getCache() != null) {
			return importContext.getCache();
		} else if (repository instanceof IxbOldVsNewMappable) {
			Map<String, ObjectReference> map = ((IxbOldVsNewMappable) repository).getOldVsNewMap();
			if (map != null) {
				// Each entry keeps its string key and wraps its ObjectReference in an
				// ImportObjectInfo, so a source map of 3 entries gives a cache of 3 entries.
				final Map<String, ImportObjectInfo> iMap = new HashMap<String, ImportObjectInfo>();
				final Set<Map.Entry<String, ObjectReference>> entries = map.entrySet();
				for (final Map.Entry<String, ObjectReference> e : entries) {
					iMap.put(e.getKey(), new ImportObjectInfo(e.getValue()));
				}
				importContext.setCache(iMap);
				return iMap;
			}
		} 
		
		final Map<String, ImportObjectInfo> iMap = new HashMap<String, ImportObjectInfo>();
		importContext.setCache(iMap);
		return iMap;
	}

	public boolean isComplete() throws WTException {
		if (engine == null) {
			return true;
		}
		return true;
	}

	public void setStatus(Map<String, ObjectReference> newVsOldMap, boolean b) throws WTException {

	}

	public void setStatus(List<IxbDocument> oids, IxbArtifactIXStatus status) throws WTException {

	}

	public void setStatus(List<String> oids, IxbArtifactType type, IxbArtifactIXStatus status) throws WTException {

	}

	protected void setStatus(IxbReadRepository repository, List<IxbDocument> oids, IxbArtifactIXStatus status) throws WTException {
		repository.setStatus(oids, status.toString());

		// Content items belonging to the documents get the same status with type WC_CONTENT. This
		// step is skipped when no content names are found.
		List<String> contentsToSet = IxbHndHelper.getContentNamesForDocuments(oids);
		if (contentsToSet != null && !contentsToSet.isEmpty()) {
			repository.setStatus(contentsToSet, IxbArtifactType.WC_CONTENT, status);
		}
	}

	public abstract void cleanAllServices() throws WTException;

	public void finalizeImporter(Importer importer) throws WTException {
	}

	public void setOldNewObject(Importer importer, Object obj, ObjectReference oldRef) {

	}

	public Map<String, ObjectReference> getOldNewObjects(Importer importer) {
		return null;
	}

	public void saveImportBatches(IxRespositoryStream ixRepoStream) throws WTException {

	}
}
