package wt.fv;

import java.util.HashMap;
import java.util.List;

import javax.management.openmbean.CompositeData;

public interface FvMountValidatorMBean {

   String NOT_VALID_MOUNT_NOTIF_TYPE = FvMountValidator.class.getName() + ".notValidMount";

   HashMap validateMountOnThisMethodServer(List minfos, Long mountValidationStartedTime) throws Exception;

   String getLoggerName();

   String getLoggerLevel();

   void setLoggerLevel(String level);

   void resetFvMountValidationStatistics();

   CompositeData getOverAllFvMountValidationStatus() throws Exception;

   CompositeData getOverAllFvMountValidationStatus(boolean forceRefreFromCache) throws Exception;

   CompositeData getFvMountValidationStatus(String siteURLString, boolean forceRefreFromCache) throws Exception;

   int getFvMountValidationIntervalSeconds();

   void setFvMountValidationIntervalSeconds(int seconds) throws Exception;

   long getFvMountValidationNotificationIntervalHour();

   void setFvMountValidationNotificationIntervalHour(long newVal);
}
