package wt.build;

import wt.fc.BinaryLink;
import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

public interface BuildableLink extends BinaryLink, BuildableObject {

	BuildTarget getBuildTarget();

	void setBuildTarget(BuildTarget buildTarget) throws WTPropertyVetoException;

	Persistable getPersistable();

	void setPersistable(Persistable persistable) throws WTPropertyVetoException;
}
