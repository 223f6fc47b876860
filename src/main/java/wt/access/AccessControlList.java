package wt.access;

import wt.fc.Persistable;

public interface AccessControlList extends Persistable {
}
