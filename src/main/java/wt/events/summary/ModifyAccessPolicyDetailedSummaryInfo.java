package wt.events.summary;

import java.io.Serializable;

import wt.lifecycle.State;
import wt.org.WTPrincipalReference;

public class ModifyAccessPolicyDetailedSummaryInfo implements Serializable {

	static final long serialVersionUID = 1;

	private String type;
	private State policyLifecycleState;
	private long permissionMask;
	private WTPrincipalReference principalRef;
	private boolean allExceptPrincipal;

	public ModifyAccessPolicyDetailedSummaryInfo(String type, State policyLifecycleState, long permissionMask,
			WTPrincipalReference principalRef, boolean allExceptPrincipal) {
		this.type = type;
		this.policyLifecycleState = policyLifecycleState;
		this.permissionMask = permissionMask;
		this.principalRef = principalRef;
		this.allExceptPrincipal = allExceptPrincipal;
	}

	public String getType() {
		return type;
	}

	public State getPolicyLifecycleState() {
		return policyLifecycleState;
	}

	public long getPermissionMask() {
		return permissionMask;
	}

	public WTPrincipalReference getPrincipalRef() {
		return principalRef;
	}

	public boolean isAllExceptPrincipal() {
		return allExceptPrincipal;
	}
}
