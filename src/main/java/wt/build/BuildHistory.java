package wt.build;

import wt.fc.BinaryLink;

public interface BuildHistory extends BinaryLink {

	BuildSource getBuiltBy();

	BuildTarget getBuilt();
}
