package wt.util;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public final class CallInfoUtil {

   private static final String[] ITEM_NAMES = { "CallType", "Call", "Target", "IdInTarget", "ElapsedSeconds" };
   private static final CompositeType CALL_INFO_TYPE;

   static {
      try {
         CALL_INFO_TYPE = new CompositeType("CallInfo", "Outgoing call the thread is blocked in", ITEM_NAMES,
               new String[] { "Type of call", "Method or operation called", "Server called", "Id of the call in the server called", "Seconds since the call started" },
               new OpenType<?>[] { SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.DOUBLE });
      } catch (OpenDataException e) {
         throw new ExceptionInInitializerError(e);
      }
   }

   private CallInfoUtil() {
   }

   public static CompositeType getCallInfoType() {
      return CALL_INFO_TYPE;
   }

   public static CompositeData getCompositeData(CallInfo info) throws OpenDataException {
      if (info == null)
         return null;
      Object target = info.getTarget();
      return new CompositeDataSupport(CALL_INFO_TYPE, ITEM_NAMES, new Object[] { info.callType, info.call,
            (target != null) ? target.toString() : null, (info.idInTarget != null) ? info.idInTarget.toString() : null,
            Double.valueOf((System.nanoTime() - info.startNanos) / 1.0e9) });
   }
}
