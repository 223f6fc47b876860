package wt.fc;

import wt.util.WTException;

public interface Identified extends Persistable {
	IdentificationObject getIdentificationObject() throws WTException;
}
