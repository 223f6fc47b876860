package wt.wait;

import java.util.concurrent.ConcurrentHashMap;

public class WaitService {

	private static final ConcurrentHashMap<String, String> LOCKS = new ConcurrentHashMap<String, String>();

	public static String getLockObj(String name) {
		return LOCKS.computeIfAbsent(name, k -> new String(k));
	}

	public static void notifyOn(Object lock) {
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	public static void waitOn(Object lock, long millis) throws InterruptedException {
		synchronized (lock) {
			lock.wait(millis);
		}
	}
}
