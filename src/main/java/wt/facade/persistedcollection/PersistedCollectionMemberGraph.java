package wt.facade.persistedcollection;

import java.io.Serializable;

public class PersistedCollectionMemberGraph implements Serializable {
	private static final long serialVersionUID = 1;
}
