package wt.tools.profiler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import wt.util.WTException;

public final class AdapterListMap {

    private static final AdapterListMap INSTANCE = new AdapterListMap();

    private final Map<String,ProfilingListener> listeners = new ConcurrentHashMap<String,ProfilingListener>();
    private final Map<String,Boolean> enabled = new ConcurrentHashMap<String,Boolean>();

    private AdapterListMap() {
    }

    public static AdapterListMap getInstance() {
        return INSTANCE;
    }

    public void regProfOperation(ProfilingKey key, ProfilingListener listener) {
        listeners.put(key.getDispName(), listener);
    }

    public void setEnabled(String dispName, boolean state) throws WTException {
        final ProfilingListener listener = listeners.get(dispName);
        if (listener == null)
            return;
        listener.setEnabled(state);
        enabled.put(dispName, Boolean.valueOf(state));
    }

    public boolean isEnabled(ProfilingKey key) {
        return Boolean.TRUE.equals(enabled.get(key.getDispName()));
    }
}
