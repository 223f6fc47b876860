package wt.epm.workspaces;

public enum EPMPDMStatusAttribute {
	CHECKEDOUT_TO_FOLDER,
	CHECKEDOUT_TO_LOCATION
}
