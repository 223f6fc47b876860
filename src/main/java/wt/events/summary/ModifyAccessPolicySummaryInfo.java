package wt.events.summary;

import java.io.Serializable;
import java.util.ArrayList;

public class ModifyAccessPolicySummaryInfo implements Serializable {

	static final long serialVersionUID = 1;

	private ArrayList permissionsGranted = new ArrayList();
	private ArrayList permissionsDenied = new ArrayList();
	private ArrayList permissionsAbsolutelyDenied = new ArrayList();

	public ArrayList getPermissionsGranted() {
		return permissionsGranted;
	}

	public ArrayList getPermissionsDenied() {
		return permissionsDenied;
	}

	public ArrayList getPermissionsAbsolutelyDenied() {
		return permissionsAbsolutelyDenied;
	}
}
