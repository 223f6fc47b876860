package wt.epm.ndi.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import wt.epm.util.log.EPMLogger;

/**
 * Sums the time a download spends in each named step of building its neutral data.
 */
public class NDICacheProfiler {
   private static final EPMLogger logger = EPMLogger.getLogger(NDICacheProfiler.class);

   private final Map<String, long[]> timings = new LinkedHashMap<String, long[]>();

   /** Returns the start time to hand back to {@link #stop}. */
   public long start() {
      return System.currentTimeMillis();
   }

   /** Adds the time since start to the step's total and counts one more call. */
   public void stop(String step, long start) {
      long[] t = timings.computeIfAbsent(step, k -> new long[2]);
      t[0] += System.currentTimeMillis() - start;
      t[1]++;
   }

   public void printProfileData() {
      for (Map.Entry<String, long[]> e : timings.entrySet()) {
         logger.info("NDI profile: %s: %d ms in %d calls", e.getKey(), e.getValue()[0], e.getValue()[1]);
      }
   }
}
