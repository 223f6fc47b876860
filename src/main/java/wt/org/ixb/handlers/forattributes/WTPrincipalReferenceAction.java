package wt.org.ixb.handlers.forattributes;

public enum WTPrincipalReferenceAction {
	CLEAR_ATTRIBUTE,
	SKIP_ATTRIBUTE_IMPORT
}
