package wt.fc;

import wt.org.WTPrincipalReference;
import wt.util.WTException;

public class IdentityChangeHistory extends _IdentityChangeHistory
{
	static final long serialVersionUID = 1;

	public static IdentityChangeHistory newIdentityChangeHistory(ObjectReference object, String attributeName, String oldValue,
		String newValue, WTPrincipalReference principalReference) throws WTException
	{
		IdentityChangeHistory history = new IdentityChangeHistory();
		history.initialize(object, attributeName, oldValue, newValue, principalReference);
		return history;
	}

	protected void initialize(ObjectReference object, String attributeName, String oldValue, String newValue,
		WTPrincipalReference principalReference) throws WTException
	{
		super.initialize();
		this.object = object;
		this.attributeName = attributeName;
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.principalReference = principalReference;
	}
}
