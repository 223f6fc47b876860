package wt.epm.interfaces;

import wt.fc.Persistable;

public interface EPMDependencyMaster extends Persistable {
}
