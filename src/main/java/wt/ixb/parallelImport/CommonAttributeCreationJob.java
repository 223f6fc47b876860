package wt.ixb.parallelImport;

import java.util.concurrent.Callable;

public class CommonAttributeCreationJob<K> implements Callable<K> {

	private final Callable<K> task;

	public CommonAttributeCreationJob(Callable<K> task) {
		this.task = task;
	}

	public K call() throws Exception {
		return task.call();
	}
}
