package wt.util;

import java.util.Map;

public interface TraceTimingLogger {

   public void addBeginEntry(String methodname, String arg1, Object arg2);

   public void addEndEntry(String methodname, String arg1, Object arg2);

   public Map getPropertyMap();

   public void setPropertyMap(Map propertyMap) throws WTPropertyVetoException;
}
