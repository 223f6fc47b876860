package wt.fedInfra.collaboration;

public class CollaborationInfo extends _CollaborationInfo {

	static final long serialVersionUID = 1;
}
