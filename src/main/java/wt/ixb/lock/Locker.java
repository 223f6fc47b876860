package wt.ixb.lock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class Locker {

	private final Map<Object, ReentrantLock> lockMap = new HashMap<Object, ReentrantLock>();

	public LockScopeIfc getLock(Object key) {
		final ReentrantLock lock;
		synchronized (lockMap) {
			ReentrantLock existing = lockMap.get(key);
			if (existing == null) {
				existing = new ReentrantLock();
				lockMap.put(key, existing);
			}
			lock = existing;
		}
		lock.lock();
		return new LockScopeIfc() {
			public void close() {
				lock.unlock();
			}
		};
	}

	public void clearLockMap() {
		synchronized (lockMap) {
			lockMap.clear();
		}
	}
}
