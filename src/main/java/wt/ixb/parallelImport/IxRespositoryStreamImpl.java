/*
 * Keeps an ordered list of import batches over one read repository. It hands out the head batch as
 * the current one and removes finished batches, locking on the list for both. It also exposes a
 * dispatcher built around this stream and a status indicator that is created on first request.
 */
package wt.ixb.parallelImport;

import java.util.ArrayList;
import java.util.List;

import wt.facade.ixb.staging.IxbReadRepository;
import wt.ixb.importPreprocessor.ImportBatch;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

public class IxRespositoryStreamImpl implements IxRespositoryStream {

	private Dispatcher dispatcher = new DispatcherImpl(this);
	private StatusIndicator statusIndicator;

	private IxbReadRepository repo;
	private List<ImportBatch> batchs;
	long initialSize;
	ImportBatch currentLayer;

	private Importer resImporter;

	public IxRespositoryStreamImpl(IxbReadRepository repo, List<? extends ImportBatch> batchs) throws WTException {
		this.repo = repo;
		this.initialSize = repo.getRepositorySize();
		// Copies the caller's list, so removals here leave it untouched. The copy is also the lock
		// object for the batch methods below.
		this.batchs = new ArrayList<ImportBatch>(batchs);
	}

	@Override
	public long getSize() throws WTException {
		return this.repo.getRepositorySize();
	}

	@Override
	public StatusIndicator getIndicator() throws WTException {
		if (statusIndicator == null) {
			statusIndicator = new StatusIndicatorImpl(this);
		}
		return this.statusIndicator;
	}

	@Override
	public ImportBatch getCurrentImportBatch() {
		// The first remaining batch is the current one. Returns null once every batch has been
		// removed, which is exactly the test isEmpty uses.
		synchronized (batchs) {
			if (batchs.size() > 0) {
				return batchs.get(0);
			}
			return null;
		}
	}

	@Override
	public void removeImportBatch(ImportBatch batch) throws WTException {
		synchronized (batchs) {
			batchs.remove(batch);
		}
	}

	@Override
	public boolean isEmpty() throws WTException {
		return getCurrentImportBatch() == null;
	}

	@Override
	public Dispatcher getDispatcher() {
		return dispatcher;
	}

	@Override
	public Importer getImporter() {
		return this.resImporter;
	}

	@Override
	public IxbReadRepository getFullRepository() {
		return this.repo;
	}

	@Override
	public List<ImportBatch> getAllImportBatches() {
		// Hands back the internal list itself, not a copy.
		return this.batchs;
	}
}
