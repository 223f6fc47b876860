package wt.build;

import wt.fc.BinaryLink;
import wt.util.WTPropertyVetoException;

public interface BuildRule extends BinaryLink {

	String BUILD_SOURCE = "buildSource";

	String BUILD_TARGET = "buildTarget";

	BuildSource getBuildSource();

	BuildTarget getBuildTarget();

	void setBuildSource(BuildSource buildSource) throws WTPropertyVetoException;

	void setBuildTarget(BuildTarget buildTarget) throws WTPropertyVetoException;
}
