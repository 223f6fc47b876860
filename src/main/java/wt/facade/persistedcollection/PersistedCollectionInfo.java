package wt.facade.persistedcollection;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;

public class PersistedCollectionInfo implements Serializable {
	private static final long serialVersionUID = 1;

	private PersistedCollectionState state = PersistedCollectionState.CHECKED_IN;

	private PersistedCollectionDeleteAction memberDeleteAction = PersistedCollectionDeleteAction.REMOVE;

	public static PersistedCollectionInfo newPersistedCollectionInfo() {
		return new PersistedCollectionInfo();
	}

	public PersistedCollectionState getState() {
		return state;
	}

	public PersistedCollectionDeleteAction getMemberDeleteAction() {
		return memberDeleteAction;
	}

	public void setMemberDeleteAction(PersistedCollectionDeleteAction memberDeleteAction,
									  PersistedCollectionHolder holder) throws WTPropertyVetoException {
		this.memberDeleteAction = memberDeleteAction;
	}
}
