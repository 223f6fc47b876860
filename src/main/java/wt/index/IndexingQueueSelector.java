package wt.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import wt.queue.ProcessingQueue;

class IndexingQueueSelector {

	private final List<String> queueNames = new ArrayList<String>();
	private int next = 0;

	IndexingQueueSelector(Collection<ProcessingQueue> queues) {
		for (ProcessingQueue queue : queues) {
			queueNames.add(queue.getName());
		}
	}

	synchronized String getNext() {
		if (queueNames.isEmpty()) {
			return null;
		}
		String name = queueNames.get(next);
		next = (next + 1) % queueNames.size();
		return name;
	}
}
