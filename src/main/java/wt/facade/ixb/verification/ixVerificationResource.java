package wt.facade.ixb.verification;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.facade.ixb.verification.ixVerificationResource")
public final class ixVerificationResource extends WTListResourceBundle {
   @RBEntry("Export Verification Report")
   public static final String REPORT_TITLE = "ReportTitle";

   @RBEntry("Summary")
   public static final String SUMMARY_DATA = "SummaryData";

   @RBEntry("Objects by Type")
   public static final String TYPE_BASED_DATA = "TypeBasedData";

   @RBEntry("Objects")
   public static final String OBJECT_BASED_DATA = "ObjectBasedData";

   @RBEntry("Objects Processed")
   public static final String OBJECTS_PROCESSED = "ObjectsProcessed";

   @RBEntry("Business Objects")
   public static final String BUSINESS_OBJECTS = "BusinessObjects";

   @RBEntry("Contents")
   public static final String CONTENTS = "Contents";

   @RBEntry("Business Objects by Type")
   public static final String BUSINESS_OBJECTS_BY_TYPE = "BusinessObjectsByType";
}
