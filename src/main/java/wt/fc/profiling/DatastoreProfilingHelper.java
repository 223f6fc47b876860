package wt.fc.profiling;

public final class DatastoreProfilingHelper {

   public static final String BIND_PARAMETER_LOGGING_ENABLE = "wt.fc.profiling.bindParameterLoggingEnable";

   private DatastoreProfilingHelper() {
   }
}
