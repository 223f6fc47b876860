package wt.ixb.publicforapps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import wt.facade.ixb.staging.IxbReadRepository;
import wt.ixb.parallelImport.ExecutionResultIfc;
import wt.ixb.parallelImport.IxRespositoryStream;
import wt.util.WTException;

public class SerialImportExecutor extends ImportExecutor {

	private final Importer importer;
	private final Set<Throwable> errors = new LinkedHashSet<Throwable>();

	public SerialImportExecutor(Importer importer, IxRespositoryStream stream, ImportContext context) {
		super(stream.getFullRepository(), context);
		this.importer = importer;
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
		return 1;
	}

	@Override
	public ExecutionResultIfc submitMainImportTasks(Collection<Callable<Boolean>> tasks) throws WTException, Exception {
		final List<Throwable> failures = new ArrayList<Throwable>();
		boolean ok = true;
		for (Callable<Boolean> task : tasks) {
			try {
				ok &= Boolean.TRUE.equals(task.call());
			}
			catch (Exception e) {
				failures.add(e);
			}
		}
		return ParallelImportExecutor.result(ok, failures);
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
		errors.clear();
	}
}
