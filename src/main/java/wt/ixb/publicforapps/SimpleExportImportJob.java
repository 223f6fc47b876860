package wt.ixb.publicforapps;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class SimpleExportImportJob<D> {

	private final CountDownLatch waitLatch;
	private final CountDownLatch currentLatch;
	private final List<D> jobs;

	public SimpleExportImportJob(CountDownLatch waitLatch, CountDownLatch currentLatch, List<D> jobs) {
		this.waitLatch = waitLatch;
		this.currentLatch = currentLatch;
		this.jobs = jobs;
	}

	public CountDownLatch getWaitLatch() {
		return waitLatch;
	}

	public CountDownLatch getCurrentLatch() {
		return currentLatch;
	}

	public List<D> getJobs() {
		return jobs;
	}
}
