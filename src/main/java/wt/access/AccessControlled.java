package wt.access;

import wt.fc.Persistable;

public interface AccessControlled extends Persistable {
}
