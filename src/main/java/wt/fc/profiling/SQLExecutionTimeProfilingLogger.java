package wt.fc.profiling;

public class SQLExecutionTimeProfilingLogger extends AbstractProfilingLogger {

   private static final long NANOS_PER_MILLI = 1000000L;

   protected void processEntry(final String className, final String methodName, final String sqlString, final long elapsedNanos) {
      final boolean bindParameters = Boolean.TRUE.equals(getPropertyMap().get(DatastoreProfilingHelper.BIND_PARAMETER_LOGGING_ENABLE));
      report(className + '.' + methodName, (int) (elapsedNanos / NANOS_PER_MILLI), bindParameters ? sqlString : null);
   }
}
