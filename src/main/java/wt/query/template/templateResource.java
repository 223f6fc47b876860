package wt.query.template;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.query.template.templateResource")
public final class templateResource extends WTListResourceBundle {

   @RBEntry("The query of the report template could not be read.")
   public static final String INVALID_QML = "0";

   @RBEntry("A report template that bypasses access control needs advanced query access.")
   public static final String BYPASS_ACCESS_CONTROL_NOT_ALLOWED = "3";

   @RBEntry("The column \"{1}\" of report template \"{0}\" cannot be removed: report template \"{2}\" uses it through its view.")
   public static final String VIEW_COLUMN_IN_USE = "20";

   @RBEntry("Report template \"{1}\" cannot be renamed to \"{0}\": other report templates use it as their view.")
   public static final String VIEW_NAME_IN_USE = "21";

   @RBEntry("Report template \"{0}\" cannot be moved from {1} to {2}: other report templates use it as their view.")
   public static final String VIEW_CONTAINER_IN_USE = "22";

   @RBEntry("The report view \"{0}\" is not in \"{1}\".")
   public static final String VIEW_NOT_FOUND = "300";

   @RBEntry("The report views {0} are not all in \"{1}\".")
   public static final String VIEWS_NOT_FOUND = "301";
}
