package wt.epm.familytable;

import wt.fc.Persistable;

public interface EPMFeatureContainer extends Persistable {
}
