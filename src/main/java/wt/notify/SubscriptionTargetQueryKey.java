package wt.notify;

import java.io.Serializable;

import wt.fc.ObjectIdentifier;
import wt.fc.WTStringSet;

public class SubscriptionTargetQueryKey implements Serializable {

	static final long serialVersionUID = 1;

	private final WTStringSet events;
	private final ObjectIdentifier targetOID;
	private final long branchID;
	private final ObjectIdentifier masterOID;

	public SubscriptionTargetQueryKey(WTStringSet events, ObjectIdentifier targetOID, long branchID, ObjectIdentifier masterOID) {
		this.events = events;
		this.targetOID = targetOID;
		this.branchID = branchID;
		this.masterOID = masterOID;
	}

	public WTStringSet getEvents() {
		return events;
	}

	public ObjectIdentifier getTargetOID() {
		return targetOID;
	}

	public long getBranchID() {
		return branchID;
	}

	public ObjectIdentifier getMasterOID() {
		return masterOID;
	}

	public String toString() {
		return getClass().getName() + " - events: " + SubscriptionTargetKey.displayWTStringSet(events) + "; target: <" + targetOID + ">; branch: <" + branchID
				+ ">; master: <" + masterOID + ">";
	}
}
