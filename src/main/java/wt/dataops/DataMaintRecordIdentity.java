package wt.dataops;

import wt.fc.IdentificationObject;

public abstract class DataMaintRecordIdentity extends IdentificationObject {

	static final long serialVersionUID = 1;
}
