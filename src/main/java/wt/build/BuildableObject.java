package wt.build;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

public interface BuildableObject extends Persistable {

	BuildReference getSourceIdentification();

	void setSourceIdentification(BuildReference sourceIdentification) throws WTPropertyVetoException;
}
