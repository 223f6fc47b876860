package wt.epm.util;

@SuppressWarnings("serial")
public class EPMResolutionType extends _EPMResolutionType {

	protected EPMResolutionType() {}

	public static final EPMResolutionType UNDO_CHECKOUT = toEPMResolutionType("UNDO_CHECKOUT");
	public static final EPMResolutionType REMOVE_FROM_WORKSPACE_AND_DELETE = toEPMResolutionType("REMOVE_FROM_WORKSPACE_AND_DELETE");
	public static final EPMResolutionType REMOVE_FROM_WORKSPACE_AND_REMOVE_SHARE = toEPMResolutionType("REMOVE_FROM_WORKSPACE_AND_REMOVE_SHARE");
	public static final EPMResolutionType DELETE_NEW_OBJECT_IN_WORKSPACE = toEPMResolutionType("DELETE_NEW_OBJECT_IN_WORKSPACE");
	public static final EPMResolutionType SKIP_DOCUMENT_AND_CONTINUE = toEPMResolutionType("SKIP_DOCUMENT_AND_CONTINUE");
	public static final EPMResolutionType CONTINUE_WITHOUT_UPDATING_PLACEMENT = toEPMResolutionType("CONTINUE_WITHOUT_UPDATING_PLACEMENT");
	public static final EPMResolutionType ALLOW_NONLATEST_ITERATION_CHECKOUT = toEPMResolutionType("ALLOW_NONLATEST_ITERATION_CHECKOUT");
	public static final EPMResolutionType ADD_LATEST_COMPATIBLE_TO_WS = toEPMResolutionType("ADD_LATEST_COMPATIBLE_TO_WS");
	public static final EPMResolutionType WORKSPACE_SUBSTITUTE_EXISTING_OBJECT = toEPMResolutionType("WORKSPACE_SUBSTITUTE_EXISTING_OBJECT");
	public static final EPMResolutionType MERGE_INTO_NONCOMPATIBLE_FT = toEPMResolutionType("MERGE_INTO_NONCOMPATIBLE_FT");
	public static final EPMResolutionType FIND_MODEL_FOR_DRAWING = toEPMResolutionType("FIND_MODEL_FOR_DRAWING");
	public static final EPMResolutionType DO_NOT_ADD_TO_WS = toEPMResolutionType("DO_NOT_ADD_TO_WS");
	public static final EPMResolutionType DISCARD_WTPART_CHANGES = toEPMResolutionType("DISCARD_WTPART_CHANGES");
}
