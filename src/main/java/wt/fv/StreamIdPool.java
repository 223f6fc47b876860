package wt.fv;

import wt.fc.SequencePool;
import wt.util.WTException;

public final class StreamIdPool {

	private static final SequencePool POOL = new SequencePool(StreamIdPool.class);

	private StreamIdPool() {
	}

	public static long getStreamId() throws WTException {
		return POOL.next();
	}
}
