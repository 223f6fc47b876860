package wt.fc.profiling;

import wt.fc.jmx.AbstractTraceTimingLogger;
import wt.tools.profiler.ProfilerServerHelper;
import wt.tools.profiler.ProfilingKey;

public abstract class AbstractProfilingLogger extends AbstractTraceTimingLogger {

   public static final String PROFILING_KEY = "wt.fc.profiling.profilingKey";

   protected void report(final Object source, final int cost, final Object data) {
      ProfilerServerHelper.repProfilingData((ProfilingKey) getPropertyMap().get(PROFILING_KEY), source, cost, data);
   }
}
