package wt.ixb.parallelImport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

import wt.facade.ixb.staging.IxbReadRepository;
import wt.ixb.importPreprocessor.ImportBatch;
import wt.ixb.publicforapps.ImportExecutor;
import wt.ixb.publicforapps.Importer;
import wt.log4j.LogR;
import wt.util.WTException;

public class ImportEngineImpl implements ImportEngine {

	private static final Logger logger = LogR.getLogger(ImportEngineImpl.class.getName());

	private final IxRespositoryStream stream;
	private final ImportExecutor executor;
	private final boolean multithreaded;
	private final CompleteCallback callback;
	private final AtomicBoolean stopped;
	private final List<Throwable> failures;

	public ImportEngineImpl(IxRespositoryStream stream, ImportExecutor executor, boolean multithreaded, CompleteCallback callback,
			AtomicBoolean stopped, List<Throwable> failures) {
		this.stream = stream;
		this.executor = executor;
		this.multithreaded = multithreaded;
		this.callback = callback;
		this.stopped = stopped != null ? stopped : new AtomicBoolean();
		this.failures = failures;
	}

	@Override
	public Boolean call() throws Exception {
		boolean ok;
		if (multithreaded) {
			List<Callable<Boolean>> workers = new ArrayList<Callable<Boolean>>();
			for (int i = 0, n = Math.max(1, executor.getNoOfThreads()); i < n; i++) {
				workers.add(this::importBatches);
			}
			ExecutionResultIfc result = executor.submitMainImportTasks(workers);
			ok = result.isSuccessful();
			for (Throwable t : result.getFailures()) {
				fail(t);
			}
		}
		else {
			try {
				ok = executor.executeTask(this::importBatches);
			}
			catch (WTException e) {
				fail(e);
				ok = false;
			}
		}
		if (callback != null) {
			callback.completeCallBack(this);
		}
		return ok;
	}

	private void fail(Throwable t) throws WTException {
		if (failures != null) {
			synchronized (failures) {
				failures.add(t);
			}
		}
		executor.addError(t instanceof WTException ? (WTException) t : new WTException(t));
	}

	private Boolean importBatches() throws WTException {
		ImportBatch batch;
		while (!stopped.get() && (batch = stream.getDispatcher().nextBatch()) != null) {
			IxbReadRepository repository = batch.getRepository();
			Importer importer = executor.getImporter(repository);
			importer.importIxbDocuments(repository, !importer.isPreviewOnly());
			if (logger.isDebugEnabled()) {
				logger.debug("Import batch done, " + stream.getIndicator().getPercentComplete() + "% of the stream imported");
			}
		}
		return Boolean.TRUE;
	}

	@Override
	public void stop() throws WTException {
		stopped.set(true);
	}
}
