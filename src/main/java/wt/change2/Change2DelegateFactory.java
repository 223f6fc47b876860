package wt.change2;

import wt.services.ac.DefaultServices;

public class Change2DelegateFactory {

	public CIDSDelegate getCIDSDelegate() {
		return (CIDSDelegate) DefaultServices.getService(ChangeAction.class, CIDSDelegate.class, null);
	}
}
