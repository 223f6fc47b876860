package wt.tools.profiler;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

public final class ProfilerServerHelper {

    private static final Logger logger = LogR.getLogger(ProfilerServerHelper.class.getName());

    private ProfilerServerHelper() {
    }

    public static void regProfilingOperation(ProfilingKey key, ProfilingListener listener) {
        AdapterListMap.getInstance().regProfOperation(key, listener);
    }

    public static void repProfilingData(ProfilingKey key, Object source, int cost, Object data) {
        if (key == null || !AdapterListMap.getInstance().isEnabled(key) || !logger.isInfoEnabled())
            return;
        logger.info(key.getDispName() + '\t' + source + '\t' + key.getCostName() + '=' + cost + '\t' +
                    key.getDataName() + '=' + data);
    }
}
