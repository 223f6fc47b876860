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
			private boolean held;
			private boolean released;

			public void hold() {
				held = true;
			}

			public void release() {
				while (lock.isHeldByCurrentThread())
					lock.unlock();
				released = true;
			}

			public void close() {
				if (!held && !released && lock.isHeldByCurrentThread())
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
