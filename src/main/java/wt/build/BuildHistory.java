package wt.build;

import wt.fc.BinaryLink;
import wt.util.WTPropertyVetoException;

public interface BuildHistory extends BinaryLink {

	BuildSource getBuiltBy();

	BuildTarget getBuilt();

	void setBuiltBy(BuildSource builtBy) throws WTPropertyVetoException;
}
