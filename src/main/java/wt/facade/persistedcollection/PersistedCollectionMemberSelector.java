package wt.facade.persistedcollection;

import java.io.Serializable;

public class PersistedCollectionMemberSelector implements Serializable {
	private static final long serialVersionUID = 1;
}
