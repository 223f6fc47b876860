package wt.facade.persistedcollection;

import java.io.Serializable;

public class PersistedCollectionMembership implements Serializable {
	private static final long serialVersionUID = 1;
}
