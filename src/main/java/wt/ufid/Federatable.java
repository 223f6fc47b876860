package wt.ufid;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

public interface Federatable extends Persistable
{
	FederatableInfo getFederatableInfo();

	void setFederatableInfo(FederatableInfo federatableInfo) throws WTPropertyVetoException;
}
