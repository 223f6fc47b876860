package wt.ixb.logging;

public interface LoggableAction {

	enum LocatableObjectType {
		OBJECT_TO_DELETE, OBJECT_SKIPPED, OBJECT_NOT_FOUND, OBJECT_NOT_ACCESSIBLE
	}
}
