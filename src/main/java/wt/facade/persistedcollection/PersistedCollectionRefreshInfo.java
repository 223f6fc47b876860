package wt.facade.persistedcollection;

import java.io.Serializable;

public class PersistedCollectionRefreshInfo implements Serializable {
	private static final long serialVersionUID = 1;
}
