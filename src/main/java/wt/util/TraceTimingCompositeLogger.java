/*
 * Forwards each begin and end timing entry to every contained TraceTimingLogger, and merges or
 * sets property maps across them. As a CopyOnWriteArrayList, each loop runs over a snapshot, so
 * loggers may be added or removed during a call.
 */
package wt.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * {@link TraceTimingLogger} that forwards each call to all loggers it contains and merges their property maps.
 */
public class TraceTimingCompositeLogger extends CopyOnWriteArrayList<TraceTimingLogger> implements TraceTimingLogger {

    @Override
    public void addBeginEntry(String methodname, String arg1, Object arg2) {
        for (TraceTimingLogger logger : this) {
            logger.addBeginEntry(methodname, arg1, arg2);
        }
    }

    @Override
    public void addEndEntry(String methodname, String arg1, Object arg2) {
        for (TraceTimingLogger logger : this) {
            logger.addEndEntry(methodname, arg1, arg2);
        }
    }


    @Override
    public Map getPropertyMap() {
        HashMap mergedProperties = new HashMap();
        for (TraceTimingLogger logger : this) {
            Map propertyMap;
            // Null maps are skipped; on duplicate keys the logger later in the list wins.
            if ((propertyMap = logger.getPropertyMap()) != null) {
                mergedProperties.putAll(propertyMap);
            }
        }
        return mergedProperties;
    }

    @Override
    public void setPropertyMap(Map propertyMap) throws WTPropertyVetoException {
        // If one logger throws WTPropertyVetoException, the loggers after it are not set.
        for (TraceTimingLogger logger : this) {
            logger.setPropertyMap(propertyMap);
        }
    }
}
