package wt.epm.interfaces;

import wt.fc.Persistable;

public interface Trackable extends Persistable {
}
