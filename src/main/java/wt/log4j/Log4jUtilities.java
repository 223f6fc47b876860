package wt.log4j;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

public final class Log4jUtilities {

    private Log4jUtilities() {
    }

    public static void putStringInMDC(String key, String value) {
        putStringInMDC(key, value, MDC.getContext());
    }

    @SuppressWarnings("unchecked")
    public static void putStringInMDC(String key, String value, Hashtable mdc) {
        if (value == null) {
            if (mdc != null)
                mdc.remove(key);
            else
                MDC.remove(key);
        }
        else if (mdc != null)
            mdc.put(key, value);
        else
            MDC.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public static Map getMDCCopy(Hashtable mdc) {
        return (mdc == null ? null : new HashMap(mdc));
    }

    @SuppressWarnings("unchecked")
    public static void revertMDC(Map prevMDCMap, Hashtable mdc) {
        if (mdc == null)
            mdc = MDC.getContext();
        if (mdc == null)
            return;
        mdc.clear();
        if (prevMDCMap != null)
            mdc.putAll(prevMDCMap);
    }

    public static String getLevelAsString(Logger logger) {
        final Level level = logger.getLevel();
        return (level == null ? null : level.toString());
    }

    public static void setLoggerLevel(Logger logger, String levelString) {
        if (levelString == null || levelString.trim().length() == 0 || "null".equalsIgnoreCase(levelString.trim()))
            logger.setLevel(null);
        else
            logger.setLevel(Level.toLevel(levelString.trim(), logger.getLevel()));
    }
}
