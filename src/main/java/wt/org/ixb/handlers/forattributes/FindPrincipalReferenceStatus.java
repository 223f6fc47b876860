package wt.org.ixb.handlers.forattributes;

public enum FindPrincipalReferenceStatus {
	FOUND,
	ACTION,
	PRINCIPAL_NOT_SPECIFIED,
	SECURED_INFORMATION,
	USER_NOT_FOUND,
	PARTICIPANT_NOT_FOUND
}
