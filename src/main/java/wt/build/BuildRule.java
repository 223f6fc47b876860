package wt.build;

import wt.fc.BinaryLink;

public interface BuildRule extends BinaryLink {

	String BUILD_SOURCE = "buildSource";

	String BUILD_TARGET = "buildTarget";

	BuildSource getBuildSource();

	BuildTarget getBuildTarget();
}
