package wt.fc.profiling;

import java.util.HashMap;

import wt.tools.profiler.AdapterListMap;
import wt.tools.profiler.ProfilingKeyAdapter;
import wt.tools.profiler.ProfilingListener;
import wt.util.TraceTimingHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * This profiling key records the SQL execution time through an
 * SQLExecutionTimeProfilingLogger, with bind parameter logging enabled.
 */
public class SQLProfilingKey extends ProfilingKeyAdapter implements ProfilingListener {

   public final static String PROFILING_EXECUTION_TIME = "Execution Time";
   public final static String PROFILING_ROW_COUNT = "Row Count";
   public final static String PROFILING_BIND_PARAMETERS = "Bind Parameters";

   private static final String PROFILING_DISPLAY_NAME = "SQL";

   // Volatile so that other threads see the current value.
   private transient volatile SQLExecutionTimeProfilingLogger logger = null;

   /**
    * The volatile field lets getInstance read it without locking; before register is called it
    * returns null.
    */
   private static volatile SQLProfilingKey instance = null;

   static public SQLProfilingKey getInstance() {
      return instance;
   }

   /**
    * Synchronized so that concurrent calls create and register only one instance with the adapter
    * list.
    */
   static public synchronized void register() {
      if (instance == null) {
         instance = new SQLProfilingKey ();
         AdapterListMap.getInstance().regProfOperation (instance, instance);
      }
   }

   private SQLProfilingKey() {
      setDispName (PROFILING_DISPLAY_NAME);
      setCostName (PROFILING_EXECUTION_TIME);
      setDataName (PROFILING_BIND_PARAMETERS);
   }

   public boolean isEnabled() {
      return logger != null;
   }

   /**
    * Synchronized so that two threads enabling at once cannot both see a null logger and register
    * two loggers.
    */
   public synchronized void setEnabled (boolean isEnabled) throws WTException {
      if (isEnabled) {
         // Create and register the logger only once
         if (logger == null) {
            logger = new SQLExecutionTimeProfilingLogger ();

            // start logging bind parameters as well.
            HashMap map = new HashMap();
            map.put(DatastoreProfilingHelper.BIND_PARAMETER_LOGGING_ENABLE, Boolean.TRUE);
            // The logger is handed a reference back to this key through its property map.
            map.put(AbstractProfilingLogger.PROFILING_KEY, this);
            try {
               logger.setPropertyMap(map);
            }
            catch (WTPropertyVetoException wtpve) {
               throw new WTException (wtpve);
            }

            // Registered only after its properties are set, so the logger never runs without bind
            // parameter logging.
            TraceTimingHelper.addInstance (logger);
         }
      } else {
         if (logger != null) {
            TraceTimingHelper.removeInstance (logger);
            // Cleared after removal so isEnabled reports false and a later enable builds a fresh
            // logger.
            logger = null;
         }
      }
   }
}
