package wt.org.electronicIdentity;

import wt.fc.Persistable;

public interface ElectronicallySignable extends Persistable {
}
