package wt.fv;

import wt.fc.SequencePool;
import wt.util.WTException;

public final class FileNameUSNPool {

	private static final SequencePool POOL = new SequencePool(FileNameUSNPool.class);

	private FileNameUSNPool() {
	}

	public static long getNextUniqueSequenceNumber() throws WTException {
		return POOL.next();
	}

	public static long getUniqueSequenceNumberForTargetItem(long uniqueSequenceNumber) throws WTException {
		return uniqueSequenceNumber == -1 ? getNextUniqueSequenceNumber() : uniqueSequenceNumber;
	}
}
