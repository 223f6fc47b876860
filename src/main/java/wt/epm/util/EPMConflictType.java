package wt.epm.util;

@SuppressWarnings("serial")
public class EPMConflictType extends _EPMConflictType {

	protected EPMConflictType() {}

	public static final EPMConflictType OBJECT_IN_WORKSPACE = toEPMConflictType("OBJECT_IN_WORKSPACE");
	public static final EPMConflictType CHECKED_OUT_OBJECT_IN_WORKSPACE = toEPMConflictType("CHECKED_OUT_OBJECT_IN_WORKSPACE");
	public static final EPMConflictType NEW_OBJECT_IN_WORKSPACE = toEPMConflictType("NEW_OBJECT_IN_WORKSPACE");
	public static final EPMConflictType SHARED_OBJECT_IN_PROJECT_WORKSPACE = toEPMConflictType("SHARED_OBJECT_IN_PROJECT_WORKSPACE");
	public static final EPMConflictType NONLATEST_ITERATION_CHECKOUT = toEPMConflictType("NONLATEST_ITERATION_CHECKOUT");
	public static final EPMConflictType MORE_THAN_ONE_COMPATIBLE_FT = toEPMConflictType("MORE_THAN_ONE_COMPATIBLE_FT");
	public static final EPMConflictType WORKASPACE_ADD_EXISTING_OBJECT = toEPMConflictType("WORKASPACE_ADD_EXISTING_OBJECT");
	public static final EPMConflictType NONCOMPATIBLE_FT_IN_WORKASPACE = toEPMConflictType("NONCOMPATIBLE_FT_IN_WORKASPACE");
	public static final EPMConflictType CHECKIN_DRAWING_WITHOUT_MODEL = toEPMConflictType("CHECKIN_DRAWING_WITHOUT_MODEL");
	public static final EPMConflictType UNCHECKOUT_FT_INCOMPATIBILITY = toEPMConflictType("UNCHECKOUT_FT_INCOMPATIBILITY");
	public static final EPMConflictType RESTORE_FRAME_WITH_WTPART = toEPMConflictType("RESTORE_FRAME_WITH_WTPART");
	public static final EPMConflictType NO_IMAGE_FOR_CAD_AUTHORED_DOC_FOUND = toEPMConflictType("NO_IMAGE_FOR_CAD_AUTHORED_DOC_FOUND");
	public static final EPMConflictType UNABLE_TO_UPDATE_PLACEMENT = toEPMConflictType("UNABLE_TO_UPDATE_PLACEMENT");
}
