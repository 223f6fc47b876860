package wt.access.agreement;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.access.agreement.agreementResource")
public final class agreementResource extends WTListResourceBundle {

	@RBEntry("Agreements are not enabled, so an authorization agreement cannot be created.")
	public static final String AGREEMENTS_CANNOT_BE_INITIALIZED = "AGREEMENTS_CANNOT_BE_INITIALIZED";

	@RBEntry("Cabinet of the authorization agreements")
	public static final String AGREEMENT_CABINET_DESCRIPTION = "AGREEMENT_CABINET_DESCRIPTION";

	@RBEntry("The administrative domain \"{0}\" does not exist in the context \"{1}\".")
	public static final String ADMIN_DOMAIN_DOES_NOT_EXIST = "ADMIN_DOMAIN_DOES_NOT_EXIST";

	@RBEntry("The document \"{0}\" cannot be deleted: it is the authorization document of the agreement \"{1}\".")
	public static final String CANNOT_DELETE_AGREEMENT_AUTHORIZATION_DOCUMENTS = "CANNOT_DELETE_AGREEMENT_AUTHORIZATION_DOCUMENTS";

	@RBEntry("Some objects are already authorized by the agreement with another version range.")
	public static final String DUPLICATE_MASTER_REFERENCE = "DUPLICATE_MASTER_REFERENCE";

	@RBEntry("The \"{0}\" parameter is not a persistent agreement.")
	public static final String NON_PERSISTENT_AGREEMENT_PARAMETER = "NON_PERSISTENT_AGREEMENT_PARAMETER";

	@RBEntry("The \"{0}\" parameter is not a persistent document.")
	public static final String NON_PERSISTENT_DOCUMENT_PARAMETER = "NON_PERSISTENT_DOCUMENT_PARAMETER";

	@RBEntry("The \"{0}\" parameter holds a principal that is not persistent.")
	public static final String NON_PERSISTENT_PRINCIPAL_PARAMETER = "NON_PERSISTENT_PRINCIPAL_PARAMETER";

	@RBEntry("The \"{0}\" parameter holds a principal that is neither a user nor a group.")
	public static final String NON_SUPPORTED_PRINCIPAL_PARAMETER = "NON_SUPPORTED_PRINCIPAL_PARAMETER";

	@RBEntry("The \"{0}\" parameter is a working copy.")
	public static final String WORKING_DOCUMENT_PARAMETER = "WORKING_DOCUMENT_PARAMETER";

	@RBEntry("A context based agreement cannot authorize individual objects.")
	public static final String AUTH_OBJECT_NOT_ALLOWED_FOR_CONTEXT_AGREEMENT = "AUTH_OBJECT_NOT_ALLOWED_FOR_CONTEXT_AGREEMENT";

	@RBEntry("An agreement can only be stored in the agreement cabinet.")
	public static final String INVALID_AGREEMENT_LOCATION = "INVALID_AGREEMENT_LOCATION";

	@RBEntry("Invalid value of the authorized object attribute \"{0}\".")
	public static final String INVALID_AUTHORIZED_OBJECT_ATTRIBUTE_VALUE = "INVALID_AUTHORIZED_OBJECT_ATTRIBUTE_VALUE";

	@RBEntry("The start of the revision range is after its end.")
	public static final String INVALID_REVISION_RANGE_REFERENCE = "INVALID_REVISION_RANGE_REFERENCE";

	@RBEntry("The revision series \"{1}\" of the object does not match the series \"{0}\" of the agreement.")
	public static final String SERIES_UNMATCHED = "SERIES_UNMATCHED";
}
