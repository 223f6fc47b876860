package wt.facade.persistedcollection;

import wt.util.WTException;

public class PersistedCollectionException extends WTException {
	private static final long serialVersionUID = 1;

	public PersistedCollectionException(String resource, String key, Object[] params) {
		super(resource, key, params);
	}
}
