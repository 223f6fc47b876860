package wt.fc.jmx;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class DatastoreMonitor {

    private static final Map<Thread,ConnectionInfo> THREAD_INFOS =
        Collections.synchronizedMap(new WeakHashMap<Thread,ConnectionInfo>());

    private DatastoreMonitor() {
    }

    public static ConnectionInfo getCurrentThreadConnectionInfo() {
        return getConnectionInfo(Thread.currentThread());
    }

    public static ConnectionInfo getConnectionInfo(Thread thread) {
        synchronized (THREAD_INFOS) {
            ConnectionInfo info = THREAD_INFOS.get(thread);
            if (info == null) {
                info = new ConnectionInfo();
                THREAD_INFOS.put(thread, info);
            }
            return info;
        }
    }
}
