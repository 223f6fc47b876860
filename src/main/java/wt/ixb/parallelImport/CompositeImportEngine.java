package wt.ixb.parallelImport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import wt.ixb.publicforapps.ImportExecutor;
import wt.ixb.publicforapps.PriorityTransactionRepositories;
import wt.util.WTException;

public class CompositeImportEngine implements ImportEngine {

	private final List<PriorityTransactionRepositories> priorities;
	private final ImportExecutor executor;
	private final boolean multithreaded;
	private final CompleteCallback callback;
	private final int bucketSize;
	private final AtomicBoolean stopped = new AtomicBoolean();
	private final List<Throwable> failures = Collections.synchronizedList(new ArrayList<Throwable>());

	public CompositeImportEngine(List<PriorityTransactionRepositories> priorities, ImportExecutor executor, boolean multithreaded,
			CompleteCallback callback, int bucketSize) {
		this.priorities = priorities;
		this.executor = executor;
		this.multithreaded = multithreaded;
		this.callback = callback;
		this.bucketSize = Math.max(1, bucketSize);
	}

	@Override
	public Boolean call() throws Exception {
		for (PriorityTransactionRepositories priority : priorities) {
			List<IxRespositoryStream> streams = priority.getRepositories();
			for (int from = 0; from < streams.size() && !stopped.get(); from += bucketSize) {
				List<Callable<Boolean>> bucket = new ArrayList<Callable<Boolean>>();
				for (IxRespositoryStream stream : streams.subList(from, Math.min(streams.size(), from + bucketSize))) {
					bucket.add(new ImportEngineImpl(stream, executor, false, null, stopped, failures));
				}
				if (multithreaded) {
					failures.addAll(executor.submitMainImportTasks(bucket).getFailures());
				}
				else {
					for (Callable<Boolean> engine : bucket) {
						engine.call();
					}
				}
			}
			if (!failures.isEmpty()) {
				break;
			}
		}
		if (callback != null) {
			callback.completeCallBack(this);
		}
		return failures.isEmpty();
	}

	@Override
	public void stop() throws WTException {
		stopped.set(true);
	}
}
