package wt.epm.navigator.relationship;

public enum NavigateAnnotationMode {
	ANNOTATED
}
