package wt.epm.supportingdata;

import wt.fc.Persistable;

public interface EPMSupportingDataHolder extends Persistable {
}
