package wt.federation;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.federation.federationResource")
public final class federationResource extends WTListResourceBundle {

   @RBEntry("\"{0}\" is not a valid URL.")
   public static final String INVALID_URL = "1";

   @RBEntry("The action \"{0}\" is not supported by the service \"{1}\".")
   public static final String ACTION_NOT_SUPPORTED = "8";

   @RBEntry("Authorization for {0} failed.")
   public static final String AUTHORIZATION_FAILED = "14";

   @RBEntry("The property \"{1}\" of the service \"{0}\" is not set.")
   public static final String PROPERTY_NOT_SET = "16";

   @RBEntry("The service \"{0}\" does not support the operation \"{1}\".")
   public static final String OPERATION_NOT_APPLICABLE = "19";

   @RBEntry("An object of class {0} is a proxy and cannot be updated.")
   public static final String PROXY_UPDATE_NOT_ALLOWED = "21";

   @RBEntry("The request to {0} failed with status {1}: {2}")
   public static final String HTTP_REQUEST_FAILED = "22";

   @RBEntry("The request to {0} returned the error status {1}.")
   public static final String REMOTE_STATUS_ERROR = "23";

   @RBEntry("More than one user matches \"{0}\".")
   public static final String MULTIPLE_USERS_MATCH = "24";

   @RBEntry("The stored credentials are not of the form user:password.")
   public static final String INVALID_CREDENTIALS = "69";

   @RBEntry("The parameter \"{0}\" is missing.")
   public static final String MISSING_PARAMETER = "70";

   @RBEntry("The argument {0} must hold a name and a value.")
   public static final String ARGUMENT_INCOMPLETE = "71";

   @RBEntry("The name of the argument {0} is empty.")
   public static final String ARGUMENT_NAME_EMPTY = "72";

   @RBEntry("The name of the argument {0} must be a {1}.")
   public static final String ARGUMENT_NAME_TYPE = "73";

   @RBEntry("The argument {0} has no name.")
   public static final String ARGUMENT_NAME_MISSING = "74";

   @RBEntry("The argument {0} holds an empty {1} array.")
   public static final String ARGUMENT_ARRAY_EMPTY = "75";

   @RBEntry("The value of the argument {0} has the unsupported type {1}.")
   public static final String ARGUMENT_VALUE_TYPE = "76";

   @RBEntry("The argument {0} has no value.")
   public static final String ARGUMENT_VALUE_MISSING = "77";

   @RBEntry("{0} holds no group of elements.")
   public static final String NO_GROUP = "78";

   @RBEntry("No stream is registered under \"{0}\".")
   public static final String STREAM_NOT_FOUND = "79";

   @RBEntry("The object reference \"{0}\" cannot be resolved.")
   public static final String REFERENCE_UNRESOLVED = "102";

   @RBEntry("The object with the Ufid \"{0}\" cannot be found.")
   public static final String UFID_NOT_FOUND = "109";
}
