package wt.ixb.publicforapps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import wt.facade.ixb.staging.IxbReadRepository;
import wt.ixb.parallelImport.ExecutionResultIfc;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.method.MethodContext;
import wt.pom.concurrent.ExecutorServiceFactory;
import wt.util.WTException;

public class ParallelImportExecutor extends ImportExecutor {

	private final Importer importer;
	private final boolean shareConnection;
	private final Set<Throwable> errors = new LinkedHashSet<Throwable>();
	private ExecutorService service;

	public ParallelImportExecutor(Importer importer, IxbReadRepository repository, ImportContext context) {
		this(importer, repository, context, false);
	}

	protected ParallelImportExecutor(Importer importer, IxbReadRepository repository, ImportContext context, boolean shareConnection) {
		super(repository, context);
		this.importer = importer;
		this.shareConnection = shareConnection;
	}

	@Override
	public void initializeContentImport() throws WTException {
		importer.initializeContentImporter();
	}

	@Override
	public Importer getImporter(IxbReadRepository repository) throws WTException {
		return importer;
	}

	@Override
	public <K> K executeTask(Callable<K> task) throws WTException {
		try {
			return task.call();
		}
		catch (WTException e) {
			throw e;
		}
		catch (Exception e) {
			throw new WTException(e);
		}
	}

	@Override
	public int getNoOfThreads() throws WTException {
		return IxbHndHelper.getNoOfThreads(importer);
	}

	@Override
	public ExecutionResultIfc submitMainImportTasks(Collection<Callable<Boolean>> tasks) throws WTException, Exception {
		List<Future<Boolean>> futures = new ArrayList<Future<Boolean>>();
		for (Callable<Boolean> task : tasks) {
			futures.add(pool().submit(inContext(task)));
		}
		List<Throwable> failures = new ArrayList<Throwable>();
		boolean ok = true;
		for (Future<Boolean> future : futures) {
			try {
				ok &= Boolean.TRUE.equals(future.get());
			}
			catch (ExecutionException e) {
				failures.add(e.getCause());
			}
		}
		return result(ok, failures);
	}

	private <K> Callable<K> inContext(final Callable<K> task) {
		final MethodContext parent = MethodContext.getContext();
		return new Callable<K>() {
			public K call() throws Exception {
				MethodContext.getContext().putAll(parent);
				return task.call();
			}
		};
	}

	private synchronized ExecutorService pool() throws WTException {
		if (service == null) {
			try {
				service = ExecutorServiceFactory.getDefault().newExecutorService(Math.max(1, getNoOfThreads()), shareConnection);
			}
			catch (WTException e) {
				throw e;
			}
			catch (Exception e) {
				throw new WTException(e);
			}
		}
		return service;
	}

	static ExecutionResultIfc result(final boolean ok, final List<Throwable> failures) {
		return new ExecutionResultIfc() {
			public boolean isSuccessful() {
				return ok && failures.isEmpty();
			}

			public List<Throwable> getFailures() {
				return failures;
			}
		};
	}

	@Override
	public synchronized void addError(WTException e) throws WTException {
		errors.add(e);
	}

	@Override
	public synchronized Set<Throwable> getError() {
		return new LinkedHashSet<Throwable>(errors);
	}

	@Override
	public synchronized void cleanAllServices() throws WTException {
		if (service != null) {
			service.shutdown();
			service = null;
		}
		errors.clear();
	}
}
