package wt.ixb.impl.jaxb;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.ixb.impl.jaxb.jaxbResource")
public final class jaxbResource extends WTListResourceBundle {
   @RBEntry("The mapping file is not valid: {0}")
   public static final String MAPPING_FILE_IN_VALID = "MAPPING_FILE_IN_VALID";

   @RBEntry("This method must not be called for a JAXB element.")
   public static final String METHOD_SHOULD_NOT_BE_CALLED = "METHOD_SHOULD_NOT_BE_CALLED";

   @RBEntry("The tag name is null.")
   public static final String TAG_NAME_IS_NULL = "TAG_NAME_IS_NULL";

   @RBEntry("No JAXB class can be found for tag \"{1}\" under \"{0}\".")
   public static final String JAXB_CLASS_CAN_NOT_BE_FOUND = "JAXB_CLASS_CAN_NOT_BE_FOUND";

   @RBEntry("The tag name cannot be determined for \"{0}\".")
   public static final String TAG_NAME_CAN_NOT_BE_DETERMINATED = "TAG_NAME_CAN_NOT_BE_DETERMINATED";

   @RBEntry("No suitable tag can be found for \"{0}\".")
   public static final String CAN_NOT_FIND_SUITABLE_TAG = "CAN_NOT_FIND_SUITABLE_TAG";

   @RBEntry("The object \"{0}\" cannot be found.")
   public static final String CAN_NOT_FIND_OBJECT = "CAN_NOT_FIND_OBJECT";

   @RBEntry("The link object \"{0}\" of element \"{1}\" cannot be found.")
   public static final String CAN_NOT_FIND_LINK_OBJECT = "CAN_NOT_FIND_LINK_OBJECT";

   @RBEntry("No JAXB elements were exported.")
   public static final String NO_JAXB_ELEMENTS_EXPORTED = "NO_JAXB_ELEMENTS_EXPORTED";

   @RBEntry("The data exchange format \"{0}\" is not supported.")
   public static final String UNSUPPORTED_FORMAT = "UNSUPPORTED_FORMAT";

   @RBEntry("XML validation error at line {0}: {1}")
   public static final String XML_VALIDATION_ERROR = "XML_VALIDATION_ERROR";

   @RBEntry("The attribute \"{0}\" cannot be found on \"{1}\".")
   public static final String NO_ATTRIBUTE_FOUND = "NO_ATTRIBUTE_FOUND";
}
