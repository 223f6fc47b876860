package wt.build;

import wt.fc.BinaryLink;
import wt.fc.Persistable;

public interface BuildRule extends BinaryLink {

	String BUILD_SOURCE = "buildSource";

	String BUILD_TARGET = "buildTarget";

	Persistable getBuildSource();

	Persistable getBuildTarget();
}
