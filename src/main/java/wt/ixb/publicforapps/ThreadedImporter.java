package wt.ixb.publicforapps;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import wt.ixb.publicforhandlers.LogHelper;
import wt.method.MethodContext;
import wt.util.WTException;

public class ThreadedImporter<D> implements Callable {

	private final Importer importer;
	private final LinkedList<SimpleExportImportJob<D>> jobs;
	private final boolean importing;
	private final CountDownLatch countDownLatch;
	private final Map<Object, Object> mcMap;

	public ThreadedImporter(Importer importer, LinkedList<SimpleExportImportJob<D>> jobs, Boolean importing, CountDownLatch countDownLatch,
			Map<Object, Object> mcMap) {
		this.importer = importer;
		this.jobs = jobs;
		this.importing = importing == null || importing;
		this.countDownLatch = countDownLatch;
		this.mcMap = mcMap;
	}

	@Override
	public Object call() throws WTException {
		boolean done = false;
		int processed = 0;
		MethodContext.getContext().putAll(mcMap);
		try {
			for (SimpleExportImportJob<D> job : jobs) {
				try {
					if (job.getWaitLatch() != null) {
						job.getWaitLatch().await();
					}
					importer.importIxbDocuments(job.getJobs(), importing);
				}
				catch (InterruptedException e) {
					throw new WTException(e);
				}
				finally {
					if (job.getCurrentLatch() != null) {
						job.getCurrentLatch().countDown();
					}
					processed++;
				}
				LogHelper.threadLog(ThreadedImporter.class.getSimpleName() + ": " + Thread.currentThread().getName() + ":\t  Number of object/s processed = "
						+ job.getJobs().size());
			}
			done = true;
		}
		finally {
			if (!done) {
				for (SimpleExportImportJob<D> rest : jobs.subList(processed, jobs.size())) {
					if (rest.getCurrentLatch() != null) {
						rest.getCurrentLatch().countDown();
					}
				}
			}
			LogHelper.finishIxbLogEnvironment(false);
			countDownLatch.countDown();
		}
		return done;
	}
}
