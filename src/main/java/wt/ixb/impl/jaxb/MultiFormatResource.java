package wt.ixb.impl.jaxb;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.ixb.impl.jaxb.MultiFormatResource")
public final class MultiFormatResource extends WTListResourceBundle {
   @RBEntry("The data exchange format registry could not be read.")
   public static final String MULTIFORMAT_DOCUMENT_INITIALIZATION_FAILURE = "MULTIFORMAT_DOCUMENT_INITIALIZATION_FAILURE";

   @RBEntry("The data exchange format \"{0}\" is registered more than once.")
   public static final String DUPLICATE_FORMATS_FOUND = "DUPLICATE_FORMATS_FOUND";

   @RBEntry("The data exchange format \"{0}\" has more than one protocol with the same name.")
   public static final String MULTIPLE_COMMON_PROTOCOLS_FOUND = "MULTIPLE_COMMON_PROTOCOLS_FOUND";

   @RBEntry("The data exchange format \"{0}\" has more than one default protocol.")
   public static final String MULTIPLE_DEFAULT_PROTOCOLS_FOUND = "MULTIPLE_DEFAULT_PROTOCOLS_FOUND";

   @RBEntry("No default protocol was found for the data exchange format \"{0}\".")
   public static final String DEFAULT_PROTOCOL_NOT_FOUND = "DEFAULT_PROTOCOL_NOT_FOUND";

   @RBEntry("No configuration was found for the data exchange format \"{0}\".")
   public static final String CONFIGURATION_INFORMATION_NOT_FOUND = "CONFIGURATION_INFORMATION_NOT_FOUND";

   @RBEntry("No specification was found for the data exchange format \"{0}\".")
   public static final String SPECIFICATION_INFORMATION_NOT_FOUND = "SPECIFICATION_INFORMATION_NOT_FOUND";

   @RBEntry("No JAXB package was found for the data exchange format \"{0}\".")
   public static final String JAXB_PACKAGE_CAN_NOT_BE_FOUND = "JAXB_PACKAGE_CAN_NOT_BE_FOUND";

   @RBEntry("No JAXB schema declaration was found for the data exchange format \"{0}\".")
   public static final String JAXB_SCHEMA_DECLARATION_CAN_NOT_BE_FOUND = "JAXB_SCHEMA_DECLARATION_CAN_NOT_BE_FOUND";

   @RBEntry("No export file name was found for the data exchange format \"{0}\".")
   public static final String EXPORT_FILE_NAME_NOT_FOUND = "EXPORT_FILE_NAME_NOT_FOUND";

   @RBEntry("No mapping file was found for the data exchange format \"{0}\".")
   public static final String MAPPING_FILE_CAN_NOT_BE_FOUND = "MAPPING_FILE_CAN_NOT_BE_FOUND";

   @RBEntry("No import mapping file was found for the data exchange format \"{0}\".")
   public static final String IMPORT_MAPPING_FILE_NOT_FOUND = "IMPORT_MAPPING_FILE_NOT_FOUND";

   @RBEntry("No export mapping file was found for the data exchange format \"{0}\".")
   public static final String EXPORT_MAPPING_FILE_NOT_FOUND = "EXPORT_MAPPING_FILE_NOT_FOUND";

   @RBEntry("No export configuration was found for the data exchange format \"{0}\".")
   public static final String EXPORT_CONFIGURATION_NOT_FOUND = "EXPORT_CONFIGURATION_NOT_FOUND";

   @RBEntry("No mapping schema information was found for the data exchange format \"{0}\".")
   public static final String NO_MAPPING_SCHEMA_INFORMATION = "NO_MAPPING_SCHEMA_INFORMATION";

   @RBEntry("No application protocol schema information was found for the data exchange format \"{0}\".")
   public static final String NO_AP_SCHEMA_INFORMATION = "NO_AP_SCHEMA_INFORMATION";
}
