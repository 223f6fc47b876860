package wt.facade.ixb.profile;

import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

public final class ProfilePoint implements AutoCloseable
{
	private static final Logger LOGGER = LogR.getLogger(ProfilePoint.class.getName());
	private static final ThreadLocal<Deque<ProfilePoint>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

	private final String kind;
	private final String name;
	private final long start;
	private Throwable exception;
	private boolean closed;

	private ProfilePoint(String kind, String name) {
		this.kind = kind;
		this.name = name;
		this.start = System.nanoTime();
	}

	public static ProfilePoint profileAction(String name) {
		return open("action", name);
	}

	public static ProfilePoint profileActivity(String name) {
		return open("activity", name);
	}

	public static ProfilePoint profileActivity(String name, int count) {
		return open("activity", name + " (" + count + ")");
	}

	private static ProfilePoint open(String kind, String name) {
		ProfilePoint point = new ProfilePoint(kind, name);
		OPEN.get().push(point);
		return point;
	}

	public static void reportException(Throwable t) {
		ProfilePoint current = OPEN.get().peek();
		if (current != null && current.exception == null) {
			current.exception = t;
		}
	}

	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		Deque<ProfilePoint> open = OPEN.get();
		open.remove(this);
		if (open.isEmpty()) {
			OPEN.remove();
		}
		if (LOGGER.isDebugEnabled()) {
			long micros = (System.nanoTime() - start) / 1000L;
			LOGGER.debug(kind + " " + name + ": " + micros + " us" + (exception != null ? ", failed: " + exception : ""));
		}
	}
}
