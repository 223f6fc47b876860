package wt.iba.value.service;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.services.StandardManager;
import wt.tools.profiler.AdapterListMap;
import wt.tools.profiler.ProfilerServerHelper;
import wt.tools.profiler.ProfilingKeyAdapter;
import wt.tools.profiler.ProfilingListener;

public class IBAServiceProfilingKey extends ProfilingKeyAdapter {

	static final long serialVersionUID = 1;

	public static final IBAServiceProfilingKey PROFILING_KEY = new IBAServiceProfilingKey();

	private volatile boolean enabled;

	private IBAServiceProfilingKey() {
		super("IBA Values", "Time (ms)", "Holders");
	}

	public boolean isEnabled() {
		return enabled || AdapterListMap.getInstance().isEnabled(this);
	}

	public static void register(StandardManager service) {
		ProfilerServerHelper.regProfilingOperation(PROFILING_KEY, new ProfilingListener() {
			public void setEnabled(boolean state) {
				PROFILING_KEY.enabled = state;
			}
		});
	}

	public static String getIBAInfo(WTCollection holders) {
		if (holders == null) {
			return "0";
		}
		Map<String, Integer> counts = new TreeMap<String, Integer>();
		for (Iterator it = holders.referenceIterator(); it.hasNext();) {
			count(counts, ((WTReference) it.next()).getReferencedClass().getName());
		}
		return holders.size() + " " + counts;
	}

	public static String getIBAInfo(WTKeyedMap holders, WTCollection sources) {
		String info = getIBAInfo(holders == null ? null : holders.wtKeySet());
		return sources == null ? info : info + " from " + getIBAInfo(sources);
	}

	private static void count(Map<String, Integer> counts, String name) {
		Integer count = counts.get(name);
		counts.put(name, count == null ? 1 : count + 1);
	}
}
