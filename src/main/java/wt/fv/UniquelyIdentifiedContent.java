package wt.fv;

import wt.fc.Persistable;

public interface UniquelyIdentifiedContent extends Persistable {

	long getStreamId();
}
