package wt.method.jmx;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

public interface MCHistogrammerMBean
{
   String getName();

   int getAutoResetIntervalSeconds();

   void setAutoResetIntervalSeconds(int resetIntervalSecs);

   boolean isLogOnReset();

   void setLogOnReset(boolean logOnReset);

   String getLoggerName();

   String getStructuredDataLoggerName();

   CompositeData getData() throws OpenDataException;

   String[] getDataAsStrings();

   void resetData();
}
